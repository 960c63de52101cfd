package com.dorvivia.sharedpremium.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Favorite files, folders and users, one row per id and type. "fileid" is the file, folder or
 * owner id. The constructor does not open the database; each method opens it when called.
 */
public class FavoriteDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "favorite.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "favorite";
    private static final String[] COLUMNS = {"fileid", "type", "name", "thumb", "info", "icon"};

    /**
     * The message of the last failed add or update.
     */
    private String error = "";

    public FavoriteDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (fileid TEXT, type TEXT, name TEXT, thumb TEXT, info TEXT, " +
                "icon TEXT, PRIMARY KEY (fileid, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public boolean check(String fileid, String type) {
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE, "fileid = ? AND type = ?",
                new String[]{fileid, type}) != 0;
    }

    /**
     * Returns false and keeps the reason for getError when the row cannot be inserted, for example
     * when the id and type are already there.
     */
    public boolean add(String fileid, String type, String name, String thumb, String info, String icon) {
        try {
            getWritableDatabase().insertOrThrow(TABLE, null, values(fileid, type, name, thumb, info, icon));
            return true;
        } catch (SQLException e) {
            error = e.getMessage();
            return false;
        }
    }

    /**
     * Overwrites the row of this id and type. Returns false when there is no such row, and keeps the
     * reason for getError when the update fails.
     */
    public boolean update(String fileid, String type, String name, String thumb, String info, String icon) {
        try {
            return getWritableDatabase().update(TABLE, values(fileid, type, name, thumb, info, icon),
                    "fileid = ? AND type = ?", new String[]{fileid, type}) != 0;
        } catch (SQLException e) {
            error = e.getMessage();
            return false;
        }
    }

    /**
     * Removes every row of this id, whatever its type.
     */
    public void delete(String fileid) {
        getWritableDatabase().delete(TABLE, "fileid = ?", new String[]{fileid});
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE);
    }

    /**
     * Every row, newest first, keyed by column name: fileid, type, name, thumb, info and icon.
     */
    public ArrayList<HashMap<String, String>> list() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        Cursor cursor = getWritableDatabase().query(TABLE, COLUMNS, null, null, null, null, "rowid DESC");
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < COLUMNS.length; i++) {
                    map.put(COLUMNS[i], cursor.getString(i));
                }
                list.add(map);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public String getError() {
        return error;
    }

    private ContentValues values(String fileid, String type, String name, String thumb, String info, String icon) {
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
