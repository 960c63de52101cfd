package com.dorvivia.sharedpremium.db;

import android.content.Context;
import android.database.SQLException;

/**
 * Favorite files, folders and users, one row per id and type. "fileid" is the file, folder or
 * owner id. The constructor does not open the database; each method opens it when called.
 */
public class FavoriteDB extends ItemDB {

    /**
     * The message of the last failed add or update.
     */
    private String error = "";

    public FavoriteDB(Context context) {
        super(context, "favorite.db", "favorite");
    }

    /**
     * Returns false and keeps the reason for getError when the row cannot be inserted, for example
     * when the id and type are already there.
     */
    public boolean add(String fileid, String type, String name, String thumb, String info, String icon) {
        try {
            getWritableDatabase().insertOrThrow(table, null, values(fileid, type, name, thumb, info, icon));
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
            return getWritableDatabase().update(table, values(fileid, type, name, thumb, info, icon),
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
        getWritableDatabase().delete(table, "fileid = ?", new String[]{fileid});
    }

    public String getError() {
        return error;
    }
}
