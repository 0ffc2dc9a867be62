package cabserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** What the server stand-in holds of the app's work (messages, transfers, shifts, payments, tracks), as the tests read it. */
public final class HeldWork {
    private HeldWork() {
    }

    /** Per user who holds the message: "read", "unread" or "deleted". */
    public static synchronized Map<Integer, String> message(CabServer server, long id) {
        Map<Integer, String> states = new LinkedHashMap<>();
        server.work.messages.get(id).state.forEach((user, st) -> states.put(user, st[1] ? "deleted" : st[0] ? "read" : "unread"));
        return states;
    }

    /** The users, other than its sender, who received a message with this subject. */
    public static synchronized Set<Integer> recipients(CabServer server, String subject) {
        Set<Integer> users = new TreeSet<>();
        for (Work.Msg msg : server.work.messages.values()) {
            if (subject.equals(msg.body.get("Subject").getAsString())) {
                msg.state.keySet().stream().filter(user -> user != msg.senderId).forEach(users::add);
            }
        }
        return users;
    }

    /** The transfer's form with its submissions, and who holds it ("Holder") and whether it is active ("Active"). */
    public static synchronized JsonObject transfer(CabServer server, long formHeaderId) {
        Work.Transfer tr = server.work.transfers.get(formHeaderId);
        JsonObject o = tr.form.deepCopy();
        o.addProperty("Holder", tr.holder);
        o.addProperty("Active", tr.active);
        return o;
    }

    /** A second transfer like the given one, under a new form header id: one the app has not seen yet. */
    public static synchronized void copyTransfer(CabServer server, long formHeaderId, long newFormHeaderId) {
        Work.Transfer copy = new Work.Transfer();
        copy.form = server.work.transfers.get(formHeaderId).form.deepCopy();
        copy.form.addProperty("FormHeaderId", newFormHeaderId);
        copy.holder = server.work.transfers.get(formHeaderId).holder;
        server.work.transfers.put(newFormHeaderId, copy);
    }

    /** The form submissions, in the order they came in. */
    public static List<JsonObject> submissions(CabServer server) {
        synchronized (server) {
            return new ArrayList<>(server.submissions);
        }
    }

    /** The users with an open shift (a clock-in and no clock-out yet). */
    public static Set<Integer> openShifts(CabServer server) {
        synchronized (server) {
            return new TreeSet<>(server.work.timekeeping.keySet());
        }
    }

    /** The shifts that ended, in the order they ended. */
    public static List<JsonObject> closedShifts(CabServer server) {
        synchronized (server) {
            return new ArrayList<>(server.work.closedShifts);
        }
    }

    /** The payment intent under this id, or null. */
    public static JsonObject payment(CabServer server, long paymentId) {
        synchronized (server) {
            JsonObject payment = server.work.payments.get(paymentId);
            return payment == null ? null : payment.deepCopy();
        }
    }

    /** The GPS points the user's device sent. */
    public static JsonArray track(CabServer server, int userId) {
        synchronized (server) {
            return server.users.get(userId).track.deepCopy();
        }
    }
}
