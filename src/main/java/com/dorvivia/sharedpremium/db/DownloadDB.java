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
 * One row per downloaded file id: where it comes from, where it goes and how far it got. The state
 * is DOWNLOADING, PAUSE, FAILED, MOVING or FINISHED, and msg holds the last failure text. The
 * constructor does not open the database, so it may be built before its context is attached; each
 * method opens it when called.
 */
public class DownloadDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "download.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "download";

    public DownloadDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (fileid TEXT PRIMARY KEY, url TEXT, filename TEXT, thumb TEXT, " +
                "size INTEGER, icon TEXT, filepath TEXT, mime TEXT, md5 TEXT, state TEXT, msg TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public boolean check(String fileid) {
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE, "fileid = ?", new String[]{fileid}) != 0;
    }

    /**
     * A new row starts as DOWNLOADING with an empty message, since it is added right before the
     * download is started. filepath is the folder; the file itself is filepath + "/" + filename.
     */
    public void add(String fileid, String url, String filename, String thumb, long size, String icon,
                    String filepath, String mime, String md5) {
        ContentValues values = new ContentValues();
        values.put("fileid", fileid);
        values.put("url", url);
        values.put("filename", filename);
        values.put("thumb", thumb);
        values.put("size", size);
        values.put("icon", icon);
        values.put("filepath", filepath);
        values.put("mime", mime);
        values.put("md5", md5);
        values.put("state", "DOWNLOADING");
        values.put("msg", "");
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void updateState(String state, String fileid) {
        update(fileid, "state", state);
    }

    public void updateMsg(String fileid, String msg) {
        update(fileid, "msg", msg);
    }

    public void updateUrl(String fileid, String url) {
        update(fileid, "url", url);
    }

    public void removeDownload(String fileid) {
        getWritableDatabase().delete(TABLE, "fileid = ?", new String[]{fileid});
    }

    /**
     * Returns null when the file id has no row.
     */
    public String getState(String fileid) {
        return getData(fileid, "state").get("state");
    }

    /**
     * Returns null when the file id has no row.
     */
    public String getMsg(String fileid) {
        return getData(fileid, "msg").get("msg");
    }

    public HashMap<String, String> getFilePathSize(String fileid) {
        return getData(fileid, "filename", "filepath", "size", "state", "md5");
    }

    public HashMap<String, String> getDataDownload(String fileid) {
        return getData(fileid, "url", "filename", "size", "filepath", "mime", "md5");
    }

    public HashMap<String, String> getDataForPlay(String fileid) {
        return getData(fileid, "filename", "thumb", "filepath", "mime");
    }

    public int getCount() {
        return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE);
    }

    /**
     * Every row, newest first, with the fields a list row shows.
     */
    public ArrayList<HashMap<String, String>> getDownloadList() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        String[] columns = {"fileid", "thumb", "mime", "filename", "filepath", "size"};
        Cursor cursor = getWritableDatabase().query(TABLE, columns, null, null, null, null, "rowid DESC");
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < columns.length; i++) {
                    map.put(columns[i], cursor.getString(i));
                }
                list.add(map);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The file ids whose state is DOWNLOADING.
     */
    public ArrayList<String> onProgress() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = getWritableDatabase().query(TABLE, new String[]{"fileid"}, "state = ?",
                new String[]{"DOWNLOADING"}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private void update(String fileid, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update(TABLE, values, "fileid = ?", new String[]{fileid});
    }

    /**
     * The given columns of the file id's row, keyed by column name; an empty map when there is no
     * such row.
     */
    private HashMap<String, String> getData(String fileid, String... columns) {
        HashMap<String, String> map = new HashMap<String, String>();
        Cursor cursor = getWritableDatabase().query(TABLE, columns, "fileid = ?", new String[]{fileid},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < columns.length; i++) {
                    map.put(columns[i], cursor.getString(i));
                }
            }
        } finally {
            cursor.close();
        }
        return map;
    }
}
