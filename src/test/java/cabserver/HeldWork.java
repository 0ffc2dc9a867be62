package cabserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** What the server stand-in holds of messages and transfers, as the messaging and transfer tests read it. */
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
}
