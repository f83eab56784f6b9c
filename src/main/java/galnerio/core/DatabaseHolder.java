/*
 * Keeps a database file path with its id and flags, and holds the SQLiteDatabase once open or
 * openWithCorruptionHandler has run. Before that, getDatabase and getDatabaseOrNull return null
 * and close would throw, so open must come first. The log helpers tag messages with the database
 * id and the current thread.
 */
package galnerio.core;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

class DatabaseHolder {
    final String path;
    final int databaseId;
    final boolean singleInstance;
    final int openFlags;
    boolean inTransaction;
    SQLiteDatabase database;

    DatabaseHolder(String path, int databaseId, boolean singleInstance, int openFlags) {
        this.path = path;
        this.singleInstance = singleInstance;
        this.databaseId = databaseId;
        this.openFlags = openFlags;
    }

    /**
     * SQLiteDatabase.deleteDatabase removes the file along with its journal and WAL sidecar files.
     */
    static void deleteDatabase(String path) {
        SQLiteDatabase.deleteDatabase(new File(path));
    }

    public void close() {
        database.close();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * With databaseId 3 on thread "main" with id 2, this yields "[3,main(2)] ".
     */
    String getLogPrefix() {
        return "[" + getThreadInfo() + "] ";
    }

    String getThreadInfo() {
        Thread thread = Thread.currentThread();
        return databaseId + "," + thread.getName() + "(" + thread.getId() + ")";
    }

    public SQLiteDatabase getDatabaseOrNull() {
        return database;
    }

    public void open() {
        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    /**
     * Opens read-only, and the empty handler replaces Android's default corruption handling, so a
     * corrupt file is left in place instead of being deleted.
     */
    public void openWithCorruptionHandler() {
        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase db) {
                // corruption is ignored
            }
        });
    }
}
