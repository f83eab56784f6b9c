/*
 * Runs a script of host calls as a Robolectric test. Each non-blank line that does not start with
 * "#" is dispatched on its first word to the host: a listener, a platform view, a JavaScript
 * bridge call, a timed wait, or otherwise a method call on a named channel. Between lines the only
 * state kept is the last method call's reply value, which is pasted as text into later lines. JSON
 * arguments go through fromJson before being sent, so the channel receives maps, lists and nulls
 * rather than org.json types.
 */
package example;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: attaches every plug-in as the host does, then runs the calls file named by the
 * "calls" property (example/calls.txt by default) line by line and prints what comes back. $REPLY
 * in a line stands for the value of the last reply.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        FlutterHost host = new FlutterHost();
        System.out.println("attached " + host.plugins.size() + " plug-ins");
        Object lastReply = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            // Substitution runs before the blank and comment test, and String.valueOf turns a null
            // reply into "null". For example, after a reply of 1, the argument {"id":$REPLY}
            // becomes {"id":1}.
            line = line.trim().replace("$REPLY", String.valueOf(lastReply));
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A limit of four words keeps everything after the third word as one js argument, so
            // "js name method a b" gives words[3] = "a b". A keyword line with too few words fails
            // the test with an index error.
            final String[] words = line.split(" ", 4);
            switch (words[0]) {
                case "listen":
                    // The words array is final so the listener lambda can capture it and print the
                    // channel name with each event.
                    host.listen(words[1], event -> System.out.println("event " + words[1] + ": " + event));
                    break;
                case "view":
                    host.view(words[1], Integer.parseInt(words[2]));
                    break;
                case "js":
                    host.js(words[1], words[2], words.length > 3 ? words[3] : "");
                    break;
                case "wait":
                    // The condition never holds, so this only keeps the main looper running for
                    // the given number of milliseconds.
                    host.waitFor(() -> false, Long.parseLong(words[1]));
                    break;
                default: {
                    // Any other first word is taken as a channel name. The limit of three keeps a
                    // JSON argument whole even when it contains spaces.
                    String[] call = line.split(" ", 3);
                    final String label = call[0] + " " + call[1];
                    Object argument = call.length > 2 ? fromJson(new JSONTokener(call[2]).nextValue()) : null;
                    FlutterHost.Reply reply = host.call(call[0], call[1], argument,
                            done -> System.out.println(label + ": " + done));
                    // This is stored even when no reply has come, in which case it is null and a
                    // later $REPLY becomes "null".
                    lastReply = reply.value;
                    if (!reply.done) {
                        System.out.println(label + ": no reply yet");
                    }
                }
            }
        }
    }

    /**
     * As Dart's codec gives them: objects as maps, arrays as lists, null as null.
     */
    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL is org.json's marker for JSON null and becomes Java null. Strings,
        // numbers and booleans pass through as org.json parsed them.
        return json == JSONObject.NULL ? null : json;
    }
}
