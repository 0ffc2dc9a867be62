/*
 * Part of the stand-in for the app's server (see CabServer): the work the app sends in and
 * fetches back — form submissions and their status checks, form routing (transfers), messages,
 * work orders, timekeeping, GPS track and events, binaries and debug logs. Orders and the first
 * transfer come from data/orders.json; everything else is kept in memory from the requests.
 */
package cabserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cabserver.CabServer.Req;
import cabserver.CabServer.Resp;

import static cabserver.CabServer.error;
import static cabserver.CabServer.iso;
import static cabserver.CabServer.json;
import static cabserver.CabServer.noContent;
import static cabserver.CabServer.num;
import static cabserver.CabServer.str;

class Work {
    /** A message and, per user who sees it, whether it is read or deleted and when that changed. */
    static class Msg {
        long id;
        int senderId;
        JsonObject body;
        Map<Integer, boolean[]> state = new LinkedHashMap<>();
        Map<Integer, Long> changed = new HashMap<>();
    }

    /** A form-routing form: its submissions so far and who holds it now. */
    static class Transfer {
        JsonObject form = new JsonObject();
        int holder;
        boolean active = true;
    }

    private final CabServer server;
    private final JsonObject orders;
    final Map<Long, Msg> messages = new LinkedHashMap<>();
    final Map<Long, Transfer> transfers = new LinkedHashMap<>();
    final Map<Integer, JsonObject> timekeeping = new HashMap<>();
    final List<JsonObject> closedShifts = new ArrayList<>();
    final Map<Long, JsonObject> payments = new HashMap<>();
    long nextPaymentId = 1;
    long nextDebugId = 1;

    Work(CabServer server, JsonObject orders) {
        this.server = server;
        this.orders = orders;
        long now = server.startedAt;
        for (JsonElement e : orders.getAsJsonArray("Jobs")) {
            JsonObject job = e.getAsJsonObject();
            job.addProperty("CreatedDate", iso(now - CabServer.DAY_MS));
            job.addProperty("OrderDate", iso(now - CabServer.DAY_MS));
            job.addProperty("StartTime", iso(now + job.get("StartInMinutes").getAsLong() * 60_000L));
            job.remove("StartInMinutes");
            job.addProperty("OrderJobStatusId", job.get("OrderJobId").getAsLong() * 10 + job.get("Status").getAsInt());
            setStatus(job, job.get("Status").getAsInt(), now);
        }
        for (JsonElement e : orders.getAsJsonArray("Transfers")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject m = server.module(t.get("CompanyModuleId").getAsLong());
            Transfer tr = new Transfer();
            tr.holder = t.get("HolderUserId").getAsInt();
            tr.form.add("FormHeaderId", t.get("FormHeaderId"));
            tr.form.add("CompanyModuleId", t.get("CompanyModuleId"));
            tr.form.add("ModuleVersion", m.get("Version"));
            tr.form.addProperty("Created", iso(now - t.get("CreatedMinutesAgo").getAsLong() * 60_000L));
            JsonArray subs = new JsonArray();
            for (JsonElement se : t.getAsJsonArray("Submissions")) {
                JsonObject s = se.getAsJsonObject();
                subs.add(submission(s.get("FormStatusId").getAsLong(), server.users.get(s.get("SubmittedByUserId").getAsInt()),
                        iso(now - s.get("SubmittedMinutesAgo").getAsLong() * 60_000L), s.getAsJsonArray("FieldsValues")));
            }
            tr.form.add("Submissions", subs);
            transfers.put(t.get("FormHeaderId").getAsLong(), tr);
        }
        for (JsonElement e : server.company.getAsJsonArray("Messages")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            JsonObject recipients = new JsonObject();
            recipients.add("Users", m.remove("Users"));
            recipients.add("Groups", m.remove("Groups"));
            m.add("Recipients", recipients);
            m.addProperty("SentTime", iso(now - m.remove("SentMinutesAgo").getAsLong() * 60_000L));
            store(server.users.get(m.remove("SenderId").getAsInt()), m, now);
        }
    }

    Resp route(Req r, CabServer.User u) {
        String arg;
        if ((arg = r.match("GET", "status/*")) != null) {
            CabServer.ItemStatus st = server.statuses.get(Long.parseLong(arg));
            if (st == null || st.userId != u.id) {
                return error(404, "16", "The status record was not found");
            }
            JsonObject o = new JsonObject();
            o.addProperty("Status", st.error == null ? "Completed" : "Failed");
            o.addProperty("Error", st.error);
            o.addProperty("ErrorDetails", st.error);
            o.add("Errors", new JsonArray());
            o.add("ValidationErrors", new JsonArray());
            return json(o);
        }
        if (r.match("POST", "form/submit") != null) {
            return formSubmit(r, u);
        }
        if ((arg = r.match("POST", "form/*")) != null && arg.matches("upload(image|audio)url")
                || (arg = r.match("POST", "orders/*")) != null && arg.matches("upload(image|audio)url")
                || (arg = r.match("POST", "timekeeping/*")) != null && arg.matches("upload(image|audio)url")) {
            JsonArray ids = r.obj().getAsJsonArray("Ids");
            if (ids == null || ids.size() == 0) {
                return error(400, "17", "No binary ids were given");
            }
            return json(server.uploadUrls(r, arg.contains("image") ? "image" : "audio"));
        }
        if (r.match("POST", "form/binaries") != null) {
            JsonArray list = new JsonArray();
            for (JsonElement e : r.obj().getAsJsonArray("Binaries")) {
                JsonObject b = e.getAsJsonObject();
                String id = str(b, "BinaryId");
                if (id != null && server.blobs.containsKey(id)) {
                    String url = r.base + "/blobs/" + id;
                    JsonObject o = new JsonObject();
                    o.add("FormHeaderId", b.get("FormHeaderId"));
                    o.addProperty("BinaryId", id);
                    o.addProperty("MediumUrl", url);
                    o.addProperty("LargeUrl", url);
                    o.addProperty("OriginalUrl", url);
                    list.add(o);
                }
            }
            return list.size() > 0 ? json(list) : error(404, "46", "No binary data was found for the given ids");
        }
        if (r.match("POST", "form/activetransfers") != null) {
            return activeTransfers(r, u);
        }
        if (r.match("POST", "form/users") != null) {
            JsonObject body = r.obj();
            Set<CabServer.User> found = server.resolve(body.getAsJsonArray("UserIds"), body.getAsJsonArray("GroupIds"));
            if (found.isEmpty() && !body.has("UserIds") && !body.has("GroupIds")) {
                return error(400, "45", "No users or groups were given");
            }
            JsonArray list = new JsonArray();
            for (CabServer.User x : found) {
                if (x.id != u.id) {
                    JsonObject o = new JsonObject();
                    o.addProperty("Id", x.id);
                    o.addProperty("Name", x.name);
                    list.add(o);
                }
            }
            return json(list);
        }
        if (r.match("POST", "log") != null) {
            String id = "debug-" + u.id + "-" + (nextDebugId++) + "-" + String.valueOf(str(r.obj(), "FileName")).replaceAll("[^A-Za-z0-9._-]", "_");
            server.uploadTypes.put(id, "debug");
            JsonObject o = new JsonObject();
            o.addProperty("UrlForUploading", r.base + "/blobs/" + id);
            o.addProperty("Expiration", iso(System.currentTimeMillis() + 3600_000L));
            return json(o);
        }
        if (r.match("POST", "gps/submit") != null) {
            u.track.addAll(r.array());
            return noContent();
        }
        if (r.match("POST", "events") != null) {
            u.events.addAll(r.array());
            return noContent();
        }
        Resp resp = messages(r, u);
        if (resp == null) {
            resp = orders(r, u);
        }
        if (resp == null) {
            resp = payments(r, u);
        }
        return resp != null ? resp : timekeeping(r, u);
    }

    // ---------------------------------------------------------------------------------------
    // Forms and form routing

    private JsonObject submission(long formStatusId, CabServer.User by, String submitted, JsonArray fieldValues) {
        JsonObject s = new JsonObject();
        s.addProperty("FormStatusId", formStatusId);
        JsonObject who = new JsonObject();
        who.addProperty("Id", by.id);
        who.addProperty("Name", by.name);
        s.add("SubmittedByUser", who);
        s.addProperty("Submitted", submitted);
        s.addProperty("Declined", false);
        JsonArray pages = new JsonArray();
        JsonArray values = fieldValues != null ? fieldValues : new JsonArray();
        for (JsonElement v : values) {
            // the app sends paths without brackets ("P:1;F:2"), the data files with them
            String path = str(v.getAsJsonObject(), "Path");
            path = path != null ? path.replace("[", "") : null;
            if (path != null && path.startsWith("P:")) {
                JsonElement page = new com.google.gson.JsonPrimitive(Integer.parseInt(path.substring(2).split("[;\\]]")[0]));
                if (!pages.contains(page)) {
                    pages.add(page);
                }
            }
        }
        s.add("Pages", pages);
        s.add("FieldsValues", values);
        return s;
    }

    private Resp formSubmit(Req r, CabServer.User u) {
        JsonObject fd = r.obj();
        long cmid = num(fd, "CompanyModuleId");
        JsonObject m = server.module(cmid);
        String error = null;
        if (m == null || !u.modules.contains(cmid)) {
            error = "The module is not available for the user";
        } else if (!m.get("Type").getAsString().equals("Form") && !m.get("Type").getAsString().equals("FormRouting")) {
            error = "The module is not a form module";
        } else if (fd.has("Transfer") && fd.get("Transfer").isJsonObject()) {
            error = routeForm(u, fd, fd.getAsJsonObject("Transfer"));
        }
        if (error == null) {
            JsonObject stored = fd.deepCopy();
            stored.addProperty("SubmittedByUserId", u.id);
            server.submissions.add(stored);
        }
        return server.submitted(r, u, "form", error);
    }

    private String routeForm(CabServer.User u, JsonObject fd, JsonObject t) {
        long headerId = num(fd, "FormHeaderId");
        String action = String.valueOf(str(t, "Action"));
        Transfer tr = transfers.get(headerId);
        if (tr == null || !tr.active) {
            if (!action.equals("Transfer")) {
                return null;
            }
            tr = new Transfer();
            tr.form.addProperty("FormHeaderId", headerId);
            tr.form.add("CompanyModuleId", fd.get("CompanyModuleId"));
            tr.form.add("ModuleVersion", fd.get("ModuleVersion"));
            tr.form.add("Created", fd.get("Created"));
            tr.form.add("Submissions", new JsonArray());
            transfers.put(headerId, tr);
        } else if (tr.holder != u.id) {
            return "The form is not held by this user";
        }
        JsonArray subs = tr.form.getAsJsonArray("Submissions");
        JsonObject s = submission(num(fd, "FormStatusId"), u,
                fd.has("Submitted") ? fd.get("Submitted").getAsString() : iso(System.currentTimeMillis()), fd.getAsJsonArray("FieldValues"));
        // a resubmission replaces the declined one
        boolean resubmit = subs.size() > 0 && subs.get(subs.size() - 1).getAsJsonObject().get("Declined").getAsBoolean();
        switch (action) {
            case "Transfer":
                CabServer.User to = server.users.get((int) num(t, "ToUserId"));
                if (to == null) {
                    return "The user to transfer to is unknown";
                }
                if (resubmit) {
                    subs.remove(subs.size() - 1);
                }
                subs.add(s);
                tr.holder = to.id;
                break;
            case "Decline":
                // the declined submission is marked and the form goes back to its submitter
                JsonObject last = subs.get(subs.size() - 1).getAsJsonObject();
                last.addProperty("Declined", true);
                last.add("DeclinedByUser", s.get("SubmittedByUser"));
                last.addProperty("DeclineNotes", str(t, "Notes"));
                tr.holder = last.getAsJsonObject("SubmittedByUser").get("Id").getAsInt();
                break;
            case "Cancel":
                tr.active = false;
                break;
            default:
                if (resubmit) {
                    subs.remove(subs.size() - 1);
                }
                subs.add(s);
                tr.active = false;
        }
        return null;
    }

    private Resp activeTransfers(Req r, CabServer.User u) {
        JsonObject body = r.obj();
        JsonArray forms = new JsonArray();
        for (Transfer tr : transfers.values()) {
            if (tr.active && tr.holder == u.id) {
                forms.add(tr.form);
            }
        }
        JsonArray definitions = new JsonArray();
        if (!body.has("IncludeDefinitions") || body.get("IncludeDefinitions").getAsBoolean()) {
            for (JsonObject m : server.userModules(u, "FormRouting")) {
                boolean excluded = false;
                if (body.has("ExcludeFormDefinitions") && body.get("ExcludeFormDefinitions").isJsonArray()) {
                    for (JsonElement e : body.getAsJsonArray("ExcludeFormDefinitions")) {
                        JsonObject x = e.getAsJsonObject();
                        excluded |= num(x, "CompanyModuleId") == m.get("CompanyModuleId").getAsLong()
                                && m.get("Version").getAsString().equals(str(x, "Version"));
                    }
                }
                if (!excluded) {
                    JsonObject d = new JsonObject();
                    for (String key : new String[] {"CompanyModuleId", "Version", "Name", "Description", "Settings"}) {
                        d.add(key, m.get(key));
                    }
                    definitions.add(d);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("Forms", forms);
        o.add("FormDefinitions", definitions);
        return json(o);
    }

    // ---------------------------------------------------------------------------------------
    // Messages

    private void store(CabServer.User sender, JsonObject m, long now) {
        Msg msg = new Msg();
        msg.id = m.get("MessageId").getAsLong();
        msg.senderId = sender.id;
        msg.body = m;
        JsonObject recipients = m.getAsJsonObject("Recipients");
        for (CabServer.User x : server.resolve(recipients.getAsJsonArray("Users"), recipients.getAsJsonArray("Groups"))) {
            msg.state.put(x.id, new boolean[] {false, false});
            msg.changed.put(x.id, now);
        }
        msg.state.put(sender.id, new boolean[] {true, false});
        msg.changed.put(sender.id, now);
        messages.put(msg.id, msg);
    }

    /** The message as this user sees it: full sender and recipient objects, its type and read flag. */
    private JsonObject view(Msg msg, CabServer.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("MessageId", msg.id);
        o.add("SentTime", msg.body.get("SentTime"));
        o.add("Sender", server.userRef(server.users.get(msg.senderId)));
        JsonArray userList = new JsonArray();
        JsonArray groupList = new JsonArray();
        JsonObject recipients = msg.body.getAsJsonObject("Recipients");
        if (recipients.has("Users")) {
            recipients.getAsJsonArray("Users").forEach(id -> {
                if (server.users.containsKey(id.getAsInt())) {
                    userList.add(server.userRef(server.users.get(id.getAsInt())));
                }
            });
        }
        if (recipients.has("Groups")) {
            recipients.getAsJsonArray("Groups").forEach(id -> {
                JsonObject g = CabServer.group(server.company.getAsJsonArray("Groups"), id.getAsLong());
                if (g != null) {
                    JsonObject copy = g.deepCopy();
                    copy.remove("SubGroups");
                    groupList.add(copy);
                }
            });
        }
        JsonObject r = new JsonObject();
        r.add("Users", userList);
        r.add("Groups", groupList);
        o.add("Recipients", r);
        o.addProperty("Read", msg.state.get(u.id)[0]);
        o.add("Subject", msg.body.get("Subject"));
        o.add("Body", msg.body.get("Body"));
        o.addProperty("MessageType", msg.senderId == u.id ? "Sent" : "Incoming");
        o.addProperty("Status", "Sent");
        return o;
    }

    private Resp messages(Req r, CabServer.User u) {
        long now = System.currentTimeMillis();
        if (r.match("GET", "messages") != null) {
            long since = CabServer.parseHttp(r.header("If-Modified-Since"));
            JsonArray list = new JsonArray();
            JsonArray deleted = new JsonArray();
            JsonArray read = new JsonArray();
            JsonArray unread = new JsonArray();
            for (Msg msg : messages.values()) {
                boolean[] st = msg.state.get(u.id);
                if (st == null || msg.changed.get(u.id) < since) {
                    continue;
                }
                if (st[1]) {
                    deleted.add(msg.id);
                } else {
                    list.add(view(msg, u));
                    (st[0] ? read : unread).add(msg.id);
                }
            }
            if (since > 0 && list.size() + deleted.size() == 0) {
                return new Resp(304, null, null);
            }
            JsonObject o = new JsonObject();
            o.add("Messages", list);
            o.add("DeletedMessages", deleted);
            o.add("ReadMessages", read);
            o.add("UnreadMessages", unread);
            Resp resp = json(o);
            resp.headers.put("Last-Modified", CabServer.http(now));
            return resp;
        }
        if (r.match("POST", "messages") != null) {
            JsonArray results = new JsonArray();
            for (JsonElement e : r.array()) {
                JsonObject m = e.getAsJsonObject();
                JsonObject res = new JsonObject();
                res.add("MessageId", m.get("MessageId"));
                JsonObject recipients = m.has("Recipients") ? m.getAsJsonObject("Recipients") : new JsonObject();
                if (messages.containsKey(m.get("MessageId").getAsLong())) {
                    res.addProperty("Status", "Sent");
                } else if (server.resolve(recipients.getAsJsonArray("Users"), recipients.getAsJsonArray("Groups")).isEmpty()) {
                    res.addProperty("Status", "Failed");
                    res.addProperty("Error", "No recipients");
                    res.addProperty("ErrorDetails", "The message has no known recipients");
                } else {
                    if (!m.has("SentTime") || m.get("SentTime").isJsonNull()) {
                        m.addProperty("SentTime", iso(now));
                    }
                    m.add("Recipients", recipients);
                    store(u, m, now);
                    res.addProperty("Status", "Sent");
                }
                results.add(res);
            }
            return json(results);
        }
        String arg = r.match("POST", "messages/*");
        if (arg != null && (arg.equals("delete") || arg.equals("markasread") || arg.equals("markasunread"))) {
            for (JsonElement id : r.array()) {
                Msg msg = messages.get(id.getAsLong());
                if (msg != null && msg.state.containsKey(u.id)) {
                    msg.state.get(u.id)[arg.equals("delete") ? 1 : 0] = !arg.equals("markasunread");
                    msg.changed.put(u.id, now);
                }
            }
            return noContent();
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Work orders

    private JsonObject definition(long id) {
        for (JsonElement e : orders.getAsJsonArray("OrderDefinitions")) {
            if (e.getAsJsonObject().get("OrderDefinitionId").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject statusDefinition(JsonObject job, int index) {
        for (JsonElement e : definition(job.get("OrderDefinitionId").getAsLong()).getAsJsonArray("StatusDefinitions")) {
            if (e.getAsJsonObject().get("Index").getAsInt() == index) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private void setStatus(JsonObject job, int index, long when) {
        JsonObject st = statusDefinition(job, index);
        String type = st.get("StatusType").getAsString();
        job.addProperty("Status", index);
        job.add("StatusLabel", st.get("Label"));
        job.addProperty("StatusIsFinal", type.equals("Complete") || type.equals("Cancelled"));
        job.addProperty("ModifiedDate", iso(when));
    }

    private JsonObject job(CabServer.User u, long orderJobId) {
        for (JsonElement e : orders.getAsJsonArray("Jobs")) {
            JsonObject job = e.getAsJsonObject();
            if (job.get("OrderJobId").getAsLong() == orderJobId && job.get("AssignedUserId").getAsInt() == u.id) {
                return job;
            }
        }
        return null;
    }

    /** Moves a job to a new status; null when done, else why not. Re-sending the same status id is a no-op. */
    private String changeStatus(CabServer.User u, JsonObject job, JsonObject update, long now) {
        long statusId = num(update, "OrderJobStatusId");
        if (job.get("OrderJobStatusId").getAsLong() == statusId) {
            return null;
        }
        int index = (int) num(update, "Status");
        boolean allowed = false;
        for (JsonElement next : statusDefinition(job, job.get("Status").getAsInt()).getAsJsonArray("NextStatuses")) {
            allowed |= next.getAsInt() == index;
        }
        if (!allowed || statusDefinition(job, index) == null) {
            return "The order job cannot change from " + job.get("StatusLabel").getAsString() + " to status " + index;
        }
        setStatus(job, index, now);
        job.addProperty("OrderJobStatusId", statusId);
        job.addProperty("ModifiedByUserId", String.valueOf(u.id));
        job.add("StatusFieldValues", new JsonArray());
        return null;
    }

    private Resp orders(Req r, CabServer.User u) {
        long now = System.currentTimeMillis();
        if (r.match("GET", "orders") != null) {
            JsonArray items = new JsonArray();
            if (!server.userModules(u, "Dispatching").isEmpty()) {
                for (JsonElement d : orders.getAsJsonArray("OrderDefinitions")) {
                    JsonArray jobs = new JsonArray();
                    for (JsonElement e : orders.getAsJsonArray("Jobs")) {
                        JsonObject job = e.getAsJsonObject();
                        if (job.get("AssignedUserId").getAsInt() == u.id && !job.get("StatusIsFinal").getAsBoolean()
                                && job.get("OrderDefinitionId").equals(d.getAsJsonObject().get("OrderDefinitionId"))) {
                            JsonObject copy = job.deepCopy();
                            copy.remove("AssignedUserId");
                            jobs.add(copy);
                        }
                    }
                    JsonObject item = new JsonObject();
                    item.add("Definition", d);
                    item.add("Jobs", jobs);
                    items.add(item);
                }
            }
            JsonObject o = new JsonObject();
            o.add("Orders", items);
            return json(o);
        }
        String arg = r.match("POST", "orders/*");
        if (arg == null || !arg.matches("submit(/start|/form)?")) {
            return null;
        }
        JsonObject body = r.obj();
        JsonObject job = job(u, num(body, "OrderJobId"));
        if (job == null) {
            return server.submitted(r, u, "order", "The order job is not assigned to this user");
        }
        String error = null;
        if (arg.equals("submit/start")) {
            error = changeStatus(u, job, body, now);
        } else if (arg.equals("submit/form")) {
            if (num(body, "StatusIndex") != job.get("Status").getAsInt()) {
                error = "The status form is not for the order job's current status";
            } else {
                job.add("StatusFieldValues", body.getAsJsonObject("StatusFormData").get("Values"));
                job.addProperty("ModifiedDate", iso(now));
                job.addProperty("ModifiedByUserId", String.valueOf(u.id));
            }
        } else {
            if (body.has("Statuses") && body.get("Statuses").isJsonArray()) {
                for (JsonElement s : body.getAsJsonArray("Statuses")) {
                    if (error == null && (error = changeStatus(u, job, s.getAsJsonObject(), now)) == null
                            && s.getAsJsonObject().has("StatusFormData") && s.getAsJsonObject().get("StatusFormData").isJsonObject()) {
                        job.add("StatusFieldValues", s.getAsJsonObject().getAsJsonObject("StatusFormData").get("Values"));
                    }
                }
            }
            if (error == null && body.has("FormData") && body.get("FormData").isJsonObject()) {
                job.add("FieldValues", body.getAsJsonObject("FormData").get("Values"));
                job.addProperty("ModifiedDate", iso(now));
            }
        }
        return server.submitted(r, u, "order", error);
    }

    // ---------------------------------------------------------------------------------------
    // Timekeeping: one open shift per user; its root status holds the breaks taken in it. A crew
    // leader's crew submission applies the same rules to each member named in it.

    private JsonObject stateView(JsonObject state, String base) {
        JsonObject m = server.module(state.get("CompanyModuleId").getAsLong());
        JsonObject module = server.moduleHeader(m, base);
        module.add("Settings", m.get("Settings"));
        return module;
    }

    private Resp timekeeping(Req r, CabServer.User u) {
        if (r.match("GET", "timekeeping/state") != null) {
            JsonObject state = timekeeping.get(u.id);
            if (state == null) {
                return noContent();
            }
            JsonObject o = new JsonObject();
            o.add("TimeKeepingModule", stateView(state, r.base));
            o.add("TimekeepingState", state);
            return json(o);
        }
        String arg = r.match("POST", "timekeeping/*");
        if (arg != null && arg.matches("submit(/start|/end)?")) {
            return server.submitted(r, u, "timekeeping", applyEvent(u, r.obj(), arg));
        }
        return crew(r, u);
    }

    /** Applies one timekeeping event (mode submit, submit/start or submit/end) to the user's shift; null when done, else why not. */
    private String applyEvent(CabServer.User u, JsonObject event, String mode) {
        long cmid = num(event, "CompanyModuleId");
        JsonObject m = server.module(cmid);
        if (m == null || !u.modules.contains(cmid) || !m.get("Type").getAsString().matches("TimeKeeping|CrewTimekeeping")) {
            return "The timekeeping module is not available for " + u.name;
        }
        JsonObject def = m.getAsJsonObject("Settings").getAsJsonObject("Definition");
        int statusId = (int) num(event, "StatusId");
        boolean isRoot = def.getAsJsonObject("Root").get("StatusId").getAsInt() == statusId;
        boolean known = isRoot;
        for (JsonElement b : def.getAsJsonArray("Breaks")) {
            known |= b.getAsJsonObject().get("StatusId").getAsInt() == statusId;
        }
        if (!known) {
            return "Unknown timekeeping status " + statusId;
        }
        JsonObject state = timekeeping.get(u.id);
        JsonObject open = null;
        if (state != null) {
            for (JsonElement s : state.getAsJsonArray("Statuses")) {
                if (num(s.getAsJsonObject(), "SubmittedStatusId") == num(event, "SubmittedStatusId")) {
                    open = s.getAsJsonObject();
                }
            }
        }
        if (mode.equals("submit/start") || mode.equals("submit") && open == null) {
            if (open != null) {
                return null;
            }
            if (isRoot && state == null) {
                state = new JsonObject();
                state.addProperty("CompanyModuleId", cmid);
                state.add("ModuleVersion", m.get("Version"));
                state.add("RootSubmittedStatusId", event.get("RootSubmittedStatusId"));
                state.add("Statuses", new JsonArray());
                timekeeping.put(u.id, state);
            }
            if (state == null || isRoot && num(state, "RootSubmittedStatusId") != num(event, "RootSubmittedStatusId")) {
                return isRoot ? "A shift is already open for " + u.name : "No shift is open for " + u.name;
            }
            JsonObject s = new JsonObject();
            s.addProperty("StatusId", statusId);
            s.add("SubmittedStatusId", event.get("SubmittedStatusId"));
            s.add("Start", event.get("Time"));
            s.add("StartFieldValues", event.has("FieldValues") && event.get("FieldValues").isJsonArray() ? event.get("FieldValues") : new JsonArray());
            state.getAsJsonArray("Statuses").add(s);
            return null;
        }
        if (open == null) {
            return "The timekeeping status to end is not open for " + u.name;
        }
        open.add("End", event.get("Time"));
        open.add("EndFieldValues", event.has("FieldValues") && event.get("FieldValues").isJsonArray() ? event.get("FieldValues") : new JsonArray());
        if (isRoot) {
            closedShifts.add(state);
            timekeeping.remove(u.id);
        }
        return null;
    }

    private JsonObject crewMember(CabServer.User x, boolean leader) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", x.id);
        o.addProperty("Name", x.name);
        o.addProperty("isCrewLeader", leader);
        if (leader) {
            JsonObject p = new JsonObject();
            p.addProperty("AddMembers", true);
            p.addProperty("RemoveMembers", true);
            o.add("Permissions", p);
        }
        return o;
    }

    private Resp crew(Req r, CabServer.User u) {
        if (!r.path.startsWith("timekeeping/crew/")) {
            return null;
        }
        JsonObject settings = server.company.getAsJsonObject("CrewTimekeeping");
        if (settings == null) {
            return error(403, "59", "Crew timekeeping is not enabled");
        }
        long cmid = settings.get("CompanyModuleId").getAsLong();
        if (!u.modules.contains(cmid)) {
            return error(404, "58", "The timekeeping module was not found");
        }
        if (u.crew == null) {
            return error(403, "61", "The user is not a crew leader");
        }
        if (r.match("GET", "timekeeping/crew/state") != null) {
            JsonArray members = new JsonArray();
            JsonObject states = new JsonObject();
            for (CabServer.User x : crewOf(u)) {
                if (x != u) {
                    members.add(crewMember(x, false));
                }
                if (timekeeping.containsKey(x.id)) {
                    states.add(String.valueOf(x.id), timekeeping.get(x.id));
                }
            }
            JsonObject module = server.moduleHeader(server.module(cmid), r.base);
            module.add("Settings", server.module(cmid).get("Settings"));
            JsonArray modules = new JsonArray();
            modules.add(module);
            JsonObject o = new JsonObject();
            o.add("CrewLeader", crewMember(u, true));
            o.add("CrewMembers", members);
            o.add("CrewTimekeepingState", states);
            o.add("TimeKeepingModules", modules);
            return json(o);
        }
        if (r.match("GET", "timekeeping/crew/members/search") != null) {
            int pageIndex = Integer.parseInt(r.query.getOrDefault("page_index", "0"));
            int pageSize = Integer.parseInt(r.query.getOrDefault("page_size", "20"));
            String search = r.query.getOrDefault("search_value", "").toLowerCase(java.util.Locale.ROOT);
            if (!"fullname".equalsIgnoreCase(r.query.get("search_column"))) {
                return error(400, "66", "The search column is not valid");
            }
            if (pageIndex < 0 || pageSize <= 0) {
                return pageIndex < 0 ? error(400, "67", "Invalid page index") : error(400, "68", "Invalid page size");
            }
            List<CabServer.User> found = new ArrayList<>();
            for (CabServer.User x : server.users.values()) {
                if (x != u && !u.crew.contains(x.id) && x.modules.contains(cmid) && x.name.toLowerCase(java.util.Locale.ROOT).contains(search)) {
                    found.add(x);
                }
            }
            JsonArray list = new JsonArray();
            for (int i = pageIndex * pageSize; i < Math.min(found.size(), (pageIndex + 1) * pageSize); i++) {
                JsonObject o = new JsonObject();
                o.addProperty("Id", found.get(i).id);
                o.addProperty("Name", found.get(i).name);
                list.add(o);
            }
            return json(list);
        }
        boolean add = r.match("POST", "timekeeping/crew/members") != null;
        if (add || r.match("POST", "timekeeping/crew/members/remove") != null) {
            JsonArray ids = r.obj().getAsJsonArray("UserIds");
            if (ids == null || ids.size() == 0) {
                return error(400, "62", "No crew members were given");
            }
            for (JsonElement id : ids) {
                CabServer.User x = server.users.get(id.getAsInt());
                if (x == u) {
                    return error(400, "63", "The crew leader cannot be a crew member");
                }
                if (add && (x == null || !x.modules.contains(cmid))) {
                    return error(400, "65", "A crew member must be an active user of the timekeeping module");
                }
            }
            for (JsonElement id : ids) {
                u.crew.remove(Integer.valueOf(id.getAsInt()));
                if (add) {
                    u.crew.add(id.getAsInt());
                }
            }
            if (u.crew.size() > settings.get("MaxCrewSize").getAsInt()) {
                ids.forEach(id -> u.crew.remove(Integer.valueOf(id.getAsInt())));
                return error(400, "64", "The crew would exceed its maximum size");
            }
            return noContent();
        }
        if (r.match("POST", "timekeeping/crew/submit") != null) {
            JsonObject data = r.obj();
            StringBuilder errors = new StringBuilder();
            for (JsonElement e : data.getAsJsonArray("CrewStatuses")) {
                JsonObject cs = e.getAsJsonObject();
                CabServer.User x = server.users.get((int) num(cs, "UserId"));
                String error = x == null || !crewOf(u).contains(x) ? "User " + num(cs, "UserId") + " is not in the crew" : null;
                if (error == null) {
                    JsonObject event = new JsonObject();
                    for (String key : new String[] {"CompanyModuleId", "ModuleVersion", "StatusId", "Time", "FieldValues"}) {
                        event.add(key, data.get(key));
                    }
                    event.add("RootSubmittedStatusId", cs.get("RootSubmittedStatusId"));
                    event.add("SubmittedStatusId", cs.get("SubmittedStatusId"));
                    error = applyEvent(x, event, "submit");
                }
                if (error != null) {
                    errors.append(errors.length() > 0 ? "; " : "").append(error);
                }
            }
            return server.submitted(r, u, "crew timekeeping", errors.length() > 0 ? errors.toString() : null);
        }
        return null;
    }

    /** The crew leader and the members of the leader's crew. */
    private List<CabServer.User> crewOf(CabServer.User leader) {
        List<CabServer.User> list = new ArrayList<>();
        list.add(leader);
        leader.crew.forEach(id -> list.add(server.users.get(id)));
        return list;
    }

    // ---------------------------------------------------------------------------------------
    // Payments: the company's payment settings and the card-payment intents the app creates,
    // updates and captures (the card SDK itself is the app's own stand-in).

    Resp payments(Req r, CabServer.User u) {
        if (!r.path.startsWith("payments/")) {
            return null;
        }
        JsonObject settings = server.company.getAsJsonObject("Payments");
        if (settings == null) {
            return error(403, "36", "Mobile payments are not enabled");
        }
        if (str(settings, "AccountId") == null || str(settings, "AccountId").isEmpty()) {
            return error(403, "70", "The payment account id is empty");
        }
        if (r.match("GET", "payments/setup") != null) {
            JsonObject p = new JsonObject();
            p.add("PublishableAPIKey", settings.get("PublishableAPIKey"));
            p.add("AccountId", settings.get("AccountId"));
            JsonObject o = new JsonObject();
            o.add("PaymentsProvider", settings.get("PaymentsProvider"));
            o.add("StripeParameters", p);
            return json(o);
        }
        if (r.match("POST", "payments/stripe/connectiontoken") != null) {
            JsonObject o = new JsonObject();
            o.addProperty("Secret", "pst_" + server.newToken());
            return json(o);
        }
        if (r.match("POST", "payments/stripe/intent") != null) {
            JsonObject request = r.obj();
            if (num(request, "Amount") <= 0 || str(request, "CurrencyCode") == null) {
                return error(400, "19", "The amount and currency are required");
            }
            long id = nextPaymentId++;
            request.addProperty("UserId", u.id);
            request.addProperty("IntentId", "pi_" + id);
            request.addProperty("Captured", false);
            payments.put(id, request);
            JsonObject o = new JsonObject();
            o.addProperty("ClientSecret", "pi_" + id + "_secret_" + server.newToken().substring(0, 12));
            o.addProperty("IntentId", "pi_" + id);
            o.addProperty("PaymentId", id);
            return json(o);
        }
        String arg = r.match("PUT", "payments/stripe/intent/*");
        if (arg == null) {
            arg = r.match("POST", "payments/stripe/intent/*");
        }
        JsonObject payment = arg != null ? payments.get(Long.parseLong(arg.replace("/capture", ""))) : null;
        if (payment == null || num(payment, "UserId") != u.id) {
            return arg != null ? error(404, "14", "The payment was not found") : null;
        }
        if (payment.get("Captured").getAsBoolean()) {
            return error(400, "19", "The payment is already captured");
        }
        if (r.method.equals("PUT")) {
            r.obj().entrySet().forEach(e -> payment.add(e.getKey(), e.getValue()));
        } else if (arg.endsWith("/capture")) {
            payment.addProperty("Captured", true);
        }
        return noContent();
    }
}
