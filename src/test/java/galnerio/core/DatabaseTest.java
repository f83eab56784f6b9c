/*
 * Tests a SQLite channel that opens a database file by path and replies a numeric id, which later
 * execute, query, batch and closeDatabase calls name. Every call sends one map built from
 * alternating keys and values, and SQL errors reply the code "sqlite_error" with the statement,
 * and its arguments when given, as details. Each test gets a fresh host and a database path inside
 * its own temporary folder, so no rows carry over between tests. The tests cover positional
 * arguments, batches that stop at or go past an error, read-only opening, deleting the file and
 * switching SQL logging by log level.
 */
package galnerio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.Helpers.map;

import example.FlutterHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private static final String CHANNEL = "galnerio.database";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FlutterHost host;
    private String path;

    @Before
    public void attach() {
        host = new FlutterHost();
        path = new File(folder.getRoot(), "notes.db").getPath();
    }

    /**
     * Arguments alternate key and value; an odd count makes map() read past the end of the array
     * and throw.
     */
    private FlutterHost.Reply call(String method, Object... keysAndValues) {
        return host.call(CHANNEL, method, map(keysAndValues));
    }

    private int openWithTable() {
        // The id arrives as an Integer, which the cast relies on.
        int id = (Integer) call("openDatabase", "path", path).value;
        call("execute", "id", id, "sql", "CREATE TABLE note (id INTEGER PRIMARY KEY, text TEXT, size REAL)");
        return id;
    }

    private List<?> rows(int id) {
        // Ordering by the integer primary key gives rows in insertion order, each a map from
        // column name to value.
        return (List<?>) call("query", "id", id, "sql", "SELECT text, size FROM note ORDER BY id").value;
    }

    @Test
    public void rowsInsertedWithArgumentsAreQueriedBack() {
        int id = openWithTable();
        String insert = "INSERT INTO note (text, size) VALUES (?, ?)";
        call("execute", "id", id, "sql", insert, "arguments", Arrays.asList("first", 1.5));
        // The integer 2 goes into the REAL column and comes back as 2.0, as the next assertion
        // expects.
        call("execute", "id", id, "sql", insert, "arguments", Arrays.asList("second", 2));
        assertEquals(Arrays.asList(map("text", "first", "size", 1.5), map("text", "second", "size", 2.0)), rows(id));
        // Only the row with size 2.0 is greater than 1.5.
        assertEquals(Collections.singletonList(map("text", "second")), call("query", "id", id,
                "sql", "SELECT text FROM note WHERE size > ?", "arguments", Collections.singletonList(1.5)).value);
    }

    @Test
    public void batchRepliesEachResultAndStopsAtAnErrorUnlessToldToGoOn() {
        int id = openWithTable();
        Map<String, Object> insert = map("method", "execute", "sql", "INSERT INTO note (text) VALUES (?)",
                "arguments", Collections.singletonList("a"));
        Map<String, Object> query = map("method", "query", "sql", "SELECT text FROM note");
        // Targets a table that does not exist, so this statement fails.
        Map<String, Object> bad = map("method", "execute", "sql", "INSERT INTO missing VALUES (1)");

        // Each execute has a null result and the query its rows; both inserts run before the
        // query, so it sees two "a" rows.
        Object results = call("batch", "id", id, "operations", Arrays.asList(insert, insert, query)).value;
        assertEquals(Arrays.asList(map("result", null), map("result", null),
                map("result", Arrays.asList(map("text", "a"), map("text", "a")))), results);

        FlutterHost.Reply stopped = call("batch", "id", id, "operations", Arrays.asList(insert, bad, insert));
        assertEquals("sqlite_error", stopped.code);
        assertEquals("INSERT INTO missing VALUES (1)", ((Map<?, ?>) stopped.details).get("sql"));
        // Two rows from the first batch plus the insert before the failing statement give 3: that
        // insert stays and the one after the error does not run.
        assertEquals(3, rows(id).size());

        // Going on past the error, the batch runs every statement and lists the error in its place.
        List<?> goneOn = (List<?>) call("batch", "id", id, "continueOnError", true,
                "operations", Arrays.asList(bad, insert)).value;
        // One entry per operation, the failure given as an error map in its place.
        assertEquals(2, goneOn.size());
        assertEquals("sqlite_error", ((Map<?, ?>) ((Map<?, ?>) goneOn.get(0)).get("error")).get("code"));
        assertEquals(map("result", null), goneOn.get(1));
        // The insert after the error ran, so 3 becomes 4.
        assertEquals(4, rows(id).size());
    }

    @Test
    public void readOnlyOpenQueriesButCannotWriteAndDeleteRemovesTheFile() {
        int id = openWithTable();
        call("execute", "id", id, "sql", "INSERT INTO note (text) VALUES ('kept')");
        call("closeDatabase", "id", id);
        // After closing, the id no longer names an open database.
        assertEquals("sqlite_error", call("query", "id", id, "sql", "SELECT 1").code);

        // Reopening gives a new id; the row inserted before closing is still in the file.
        int readOnly = (Integer) call("openDatabase", "path", path, "readOnly", true).value;
        assertEquals(1, rows(readOnly).size());
        assertEquals("sqlite_error", call("execute", "id", readOnly, "sql", "DELETE FROM note").code);
        call("closeDatabase", "id", readOnly);

        call("deleteDatabase", "path", path);
        assertFalse(new File(path).exists());
        // With the file deleted, a read-only open fails.
        assertEquals("sqlite_error", call("openDatabase", "path", path, "readOnly", true).code);
    }

    @Test
    public void badSqlRepliesItsCommandAndTheLogLevelSwitchesSqlLogging() {
        int id = openWithTable();
        // The error details repeat the statement and its arguments.
        FlutterHost.Reply reply = call("execute", "id", id, "sql", "INSERT INTO nowhere VALUES (?)",
                "arguments", Collections.singletonList(7));
        assertEquals("sqlite_error", reply.code);
        assertEquals(map("sql", "INSERT INTO nowhere VALUES (?)", "arguments", Collections.singletonList(7)),
                reply.details);

        // Level 1 logs each statement once under the tag "galnerio", with the database id first.
        call("setLogLevel", "logLevel", 1);
        rows(id);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("galnerio");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("[" + id + ",")
                && logs.get(0).msg.contains("SELECT text, size FROM note ORDER BY id"));
        call("setLogLevel", "logLevel", 0);
        rows(id);
        // At level 0 no further line is logged, so the count stays at 1.
        assertEquals(1, ShadowLog.getLogsForTag("galnerio").size());
    }
}
