package com.dorvivia.sharedpremium.db;

import android.content.Context;

/**
 * Opened files and folders, one row per id and type. The constructor does not open the database;
 * each method opens it when called.
 */
public class HistoryDB extends ItemDB {

    public HistoryDB(Context context) {
        super(context, "history.db", "history");
    }

    /**
     * Callers check first: a second row for the same id and type is not inserted.
     */
    public void add(String fileid, String type, String name, String thumb, String info, String icon) {
        getWritableDatabase().insert(table, null, values(fileid, type, name, thumb, info, icon));
    }

    public void clear() {
        getWritableDatabase().delete(table, null, null);
    }
}
