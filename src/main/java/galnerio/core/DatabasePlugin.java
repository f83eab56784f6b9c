/*
 * Keeps SQLite databases open between channel calls. openDatabase registers a DatabaseHolder under
 * a counter id, and each execute, query or batch call looks that id up before touching SQL. Single
 * commands and every batch entry go through run, which logs the command, executes or queries it,
 * replies through the SqlOperation, and on success copies the operation's transaction flag onto
 * the holder. For batches, run's reply goes to a MapMethodCall, and batch then decides whether to
 * add that outcome to the result list or send it as the call's error. The log switches set by
 * setLogLevel live in static LogFlags fields, so they apply to every open database.
 */
package galnerio.core;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import galnerio.logging.LogFlags;
import galnerio.operation.MapMethodCall;
import galnerio.operation.MethodCallOperation;
import galnerio.operation.OperationMaps;
import galnerio.operation.SqlOperation;
import galnerio.operation.SqlResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves "galnerio.database": databases opened by path and then named by the id that openDatabase
 * replies. SQL errors reply "sqlite_error" with the operation's command as details.
 */
public class DatabasePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Logcat tag for the SQL log lines written in run.
     */
    static final String TAG = "galnerio";
    /**
     * Error code for failed opens, for ids with no open database and for SQL failures in run.
     */
    static final String ERROR = "sqlite_error";

    private MethodChannel channel;
    /**
     * Open databases keyed by the id replied from openDatabase. In this class, entries are removed
     * only by closeDatabase.
     */
    private final Map<Integer, DatabaseHolder> databases = new HashMap<>();
    /**
     * Pre-incremented before each open, so the first database gets id 1 and ids are not reused
     * while the plugin lives.
     */
    private int lastDatabaseId;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "galnerio.database");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // channel is assigned in onAttachedToEngine, so detaching before attaching throws
        // NullPointerException.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "openDatabase":
                openDatabase(call, result);
                break;
            case "closeDatabase": {
                // An unknown or null id removes nothing, yet the call still replies success, so
                // closing twice just replies null again.
                DatabaseHolder holder = databases.remove(call.<Integer>argument("id"));
                if (holder != null) {
                    holder.close();
                }
                result.success(null);
                break;
            }
            case "deleteDatabase":
                // The databases map is left as it is, so a holder opened on the same path stays
                // registered under its id.
                DatabaseHolder.deleteDatabase(call.argument("path"));
                result.success(null);
                break;
            case "execute":
            case "query": {
                // When getHolder returns null it has already replied the error, so nothing more is
                // sent here.
                DatabaseHolder holder = getHolder(call, result);
                if (holder != null) {
                    // A query's command is built here from the call; execute reads it from the call.
                    SqlOperation operation = call.method.equals("query")
                            ? new SqlResult(result, new SqlCommand(call.argument("sql"), call.argument("arguments")),
                            call.argument("inTransaction"))
                            : new MethodCallOperation(call, result);
                    // run replies through the operation itself, so its boolean result is not
                    // needed here.
                    run(holder, call.method, operation);
                }
                break;
            }
            case "batch": {
                DatabaseHolder holder = getHolder(call, result);
                if (holder != null) {
                    batch(holder, call, result);
                }
                break;
            }
            case "setLogLevel": {
                // The level is turned into two static flags, so from here on SQL logging follows
                // them for every database.
                int logLevel = LogLevels.getLogLevel(call);
                LogFlags.sqlLogEnabled = LogLevels.isLogEnabled(logLevel);
                LogFlags.verboseLogEnabled = LogLevels.isVerboseEnabled(logLevel);
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Read-write, created when missing; with "readOnly" true, read-only.
     */
    private void openDatabase(MethodCall call, MethodChannel.Result result) {
        // An absent or null readOnly counts as false, and so does an absent singleInstance.
        boolean readOnly = Boolean.TRUE.equals(call.argument("readOnly"));
        // The id is taken before the open is tried, so a failed open still uses one up: if the
        // first open fails, the next successful one replies 2.
        DatabaseHolder holder = new DatabaseHolder(call.argument("path"), ++lastDatabaseId,
                Boolean.TRUE.equals(call.argument("singleInstance")),
                readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.CREATE_IF_NECESSARY);
        try {
            if (readOnly) {
                holder.openWithCorruptionHandler();
            } else {
                holder.open();
            }
        } catch (SQLException e) {
            // On failure the holder is never registered, so no id is replied for it.
            result.error(ERROR, e.getMessage(), null);
            return;
        }
        // Registering before replying means a call sent as soon as the id arrives finds the
        // holder.
        databases.put(holder.databaseId, holder);
        result.success(holder.databaseId);
    }

    private DatabaseHolder getHolder(MethodCall call, MethodChannel.Result result) {
        Integer id = call.argument("id");
        DatabaseHolder holder = databases.get(id);
        if (holder == null) {
            // The message carries the id, for example "database_closed 7", or "database_closed
            // null" when the call has no id.
            result.error(ERROR, "database_closed " + id, null);
        }
        return holder;
    }

    /**
     * Runs the operations in order. With continueOnError an error entry is listed and the batch
     * goes on; without, the error is replied and the batch stops.
     */
    private void batch(DatabaseHolder holder, MethodCall call, MethodChannel.Result result) {
        boolean continueOnError = Boolean.TRUE.equals(call.argument("continueOnError"));
        // A missing operations list makes the loop below throw NullPointerException.
        List<Map<String, Object>> operations = call.argument("operations");
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> map : operations) {
            MapMethodCall operation = new MapMethodCall(map, continueOnError);
            // run has already sent success or error to the MapMethodCall; these branches only
            // decide where that outcome ends up.
            if (run(holder, operation.getMethod(), operation)) {
                operation.addSuccessTo(results);
            } else if (continueOnError) {
                operation.addErrorTo(results);
            } else {
                // Entries that ran before the failing one are not undone here, and their results
                // are not replied.
                operation.sendError(result);
                return;
            }
        }
        // One entry per operation in order: three entries give a list of three, including error
        // entries when continueOnError is set.
        result.success(results);
    }

    /**
     * Runs one command, "query" replying its rows and any other method null. Answers false after
     * replying an SQL error.
     */
    private boolean run(DatabaseHolder holder, String method, SqlOperation operation) {
        // For "query" this is the SqlCommand built in onMethodCall; for any other operation it is
        // read from that operation's arguments.
        SqlCommand command = operation.getSqlCommand();
        if (LogFlags.sqlLogEnabled) {
            // Each log line is the holder's prefix, then the SQL, then the argument list.
            Log.d(TAG, holder.getLogPrefix() + command.getSql() + " " + command.getArguments());
        }
        try {
            if ("query".equals(method)) {
                // Any method other than exactly "query" goes through execSQL and replies null, and
                // that includes batch entries.
                operation.success(query(holder.getDatabase(), command));
            } else {
                // execSQL receives the arguments as Java objects, whereas query below passes them
                // all as strings.
                holder.getDatabase().execSQL(command.getSql(), command.getArguments().toArray());
                operation.success(null);
            }
        } catch (SQLException e) {
            // The details map describes the failed operation. Returning here means its transaction
            // flag is never recorded.
            operation.error(ERROR, e.getMessage(), OperationMaps.toMap(operation));
            return false;
        }
        // Only an explicit flag changes the holder; when the flag is null the holder keeps its
        // previous state.
        if (operation.getInTransactionFlag() != null) {
            holder.inTransaction = operation.getInTransactionFlag();
        }
        return true;
    }

    /**
     * The rows as column-to-value maps. Arguments are bound as text.
     */
    private static List<Map<String, Object>> query(SQLiteDatabase database, SqlCommand command) {
        // rawQuery takes only strings, so each argument is bound through toString: 3 becomes "3",
        // and a null stays null.
        String[] arguments = new String[command.getArguments().size()];
        for (int i = 0; i < arguments.length; i++) {
            Object argument = command.getArguments().get(i);
            arguments[i] = argument == null ? null : argument.toString();
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = database.rawQuery(command.getSql(), arguments)) {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Rows are keyed by column name, so two columns with the same name keep only
                    // the later value.
                    row.put(cursor.getColumnName(i), value(cursor, i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static Object value(Cursor cursor, int column) {
        // Each cell's storage type picks the Java type: Long, Double, String or byte[];
        // FIELD_TYPE_NULL falls to the default and gives null.
        switch (cursor.getType(column)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(column);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(column);
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(column);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(column);
            default:
                return null;
        }
    }
}
