/*
 * Each subclass passes its own database file and table name. SQLiteOpenHelper creates the table on
 * first open and rebuilds it on a version change. check, count and list read rows, and values
 * builds the six-column row that the subclasses insert or update.
 */
package com.dorvivia.sharedpremium.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The table FavoriteDB and HistoryDB share in shape: files, folders and users, one row per id and
 * type, each in its own database. The constructor does not open the database; each method opens it
 * when called.
 */
abstract class ItemDB extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade drop the table, which deletes every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * The order matters: list reads cursor columns by index in this order.
     */
    private static final String[] COLUMNS = {"fileid", "type", "name", "thumb", "info", "icon"};

    /**
     * Joined into the SQL text rather than bound, and set only by the subclass constructors.
     */
    protected final String table;

    ItemDB(Context context, String databaseName, String table) {
        super(context, databaseName, null, DATABASE_VERSION);
        this.table = table;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Composite key: a fileid can appear once per type, for example as a file and as a folder.
        db.execSQL("CREATE TABLE " + table + " (fileid TEXT, type TEXT, name TEXT, thumb TEXT, info TEXT, " +
                "icon TEXT, PRIMARY KEY (fileid, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }

    public boolean check(String fileid, String type) {
        // Because of the composite key, the count here is either 0 or 1.
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), table, "fileid = ? AND type = ?",
                new String[]{fileid, type}) != 0;
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), table);
    }

    /**
     * Every row, newest first, keyed by column name: fileid, type, name, thumb, info and icon.
     */
    public ArrayList<HashMap<String, String>> list() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        Cursor cursor = getWritableDatabase().query(table, COLUMNS, null, null, null, null, "rowid DESC");
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < COLUMNS.length; i++) {
                    // Every column is read as a string, so callers get the text form of each
                    // value.
                    map.put(COLUMNS[i], cursor.getString(i));
                }
                list.add(map);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * FavoriteDB and HistoryDB both use this, so their rows always carry the same six columns.
     */
    protected ContentValues values(String fileid, String type, String name, String thumb, String info, String icon) {
        ContentValues values = new ContentValues();
        values.put("fileid", fileid);
        values.put("type", type);
        values.put("name", name);
        values.put("thumb", thumb);
        values.put("info", info);
        values.put("icon", icon);
        return values;
    }
}
