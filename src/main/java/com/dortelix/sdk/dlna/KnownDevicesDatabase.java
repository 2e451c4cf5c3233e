/*
 * Keeps a SQLite table of device ip/port pairs behind static methods. init must run first: it
 * creates the open helper and the in-memory map that every other method uses. Each operation opens
 * the database, works on it, then closes the helper. execute runs any SQL statement.
 * getKnownDevices copies the table's rows into the shared map and returns it.
 */
package com.dortelix.sdk.dlna;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortelix.sdk.service.ZappoTVService;

import java.util.HashMap;

/**
 * Database of known devices.
 */
public class KnownDevicesDatabase {

    /**
     * Shared static state, created by init and reused by every call.
     */
    private static DbHelper helper = null;
    private static SQLiteDatabase db = null;
    private static HashMap<String, String> knownDevices = null;

    static final Class<?> TAG = KnownDevicesDatabase.class;

    /**
     * SQLite database helper for creating and updating the known device table.
     */
    static final class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            // Database file "KnownDevices.sqlite" at schema version 3, with the default cursor
            // factory.
            super(context, "KnownDevices.sqlite", null, 3);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            try {
                // The composite key allows one row per ip/port pair; inserting the same pair again
                // fails with a constraint error.
                db.execSQL("CREATE TABLE knownDevices " +
                        "(ip VARCHAR, port VARCHAR, PRIMARY KEY (ip, port));");
            } catch (Exception e) {
                XmlUtils.getLogger(TAG).debug("Couldn't create database for known devices.", e);
            }
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static void init(ZappoTVService zappoService){
        // Creates the helper and the map only once; later calls keep the existing ones.
        if(helper == null || knownDevices == null){
            helper = new DbHelper(zappoService);
            knownDevices = new HashMap<String, String>();
        }
    }

    public static void execute(String sql){
        openDatabase();
        try {
            // SQL errors are swallowed, so callers get no sign that a statement failed.
            db.execSQL(sql);
        }
        catch (SQLException e) {
        }
        closeDatabase();
    }

    private static void openDatabase() {
        if (db == null || !db.isOpen()) {
            db = helper.getWritableDatabase();
        }
    }

    private static void closeDatabase() {
        if(db != null) {
            // Closing the helper closes its database; db is then cleared so the next openDatabase
            // gets a fresh handle.
            helper.close();
        }
        db = null;
    }

    /**
     * Reads the list of known devices from the database.
     */
    public static HashMap<String, String> getKnownDevices(){
        try {
            openDatabase();

            Cursor cursor = db.rawQuery("SELECT * FROM knownDevices", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                // Column 0 is ip and column 1 is port, as declared in onCreate. The map is keyed
                // by ip, so an ip stored with two ports keeps only the last row read. Entries
                // accumulate across calls.
                knownDevices.put(
                        cursor.getString(0),
                        cursor.getString(1)
                );

                cursor.moveToNext();
            }
            cursor.close();
        }
        catch (Exception e)
        {
            XmlUtils.getLogger(TAG).warn("Getting list of known devices from database failed");
        }
        finally
        {
            closeDatabase();
        }

        // Returns the shared map instance itself, including whatever it held before a failed read.
        return knownDevices;
    }

}
