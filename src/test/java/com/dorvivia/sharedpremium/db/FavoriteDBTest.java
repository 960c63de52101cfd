/*
 * Checks the favourites table through a fresh FavoriteDB: rows are matched by id and type, listed
 * newest first and deleted by id alone. A repeated add fails and leaves an error text.
 */
package com.dorvivia.sharedpremium.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FavoriteDBTest {
    private final FavoriteDB db = new FavoriteDB(RuntimeEnvironment.getApplication());

    /** FavoriteUtils checks and updates by (id, type); Favorite lists newest first; FavoriteAdapter deletes by id. */
    @Test
    public void rowsAreKeyedByIdAndTypeListedNewestFirstAndDeletedById() {
        assertTrue(db.add("fldA1", "folder", "Music", "", "3 files", ""));
        assertTrue(db.add("alice", "user", "alice", "http://t/a", "Account id : alice", ""));
        // The same id with a different type does not match.
        assertFalse(db.check("fldA1", "file"));
        // An update keeps the row's place in the list: after the update the user row is still
        // first.
        assertTrue(db.update("fldA1", "folder", "Music 2", "", "4 files", ""));
        HashMap<String, String> first = db.list().get(0);
        assertEquals("user", first.get("type"));
        assertEquals("Account id : alice", first.get("info"));
        assertEquals("Music 2", db.list().get(1).get("name"));
        // Deleting by id alone removes the folder row and leaves one row.
        db.delete("fldA1");
        assertEquals(1, db.count());
    }

    /** FavoriteUtils.showAdd toasts getError when an add fails. */
    @Test
    public void duplicateAddFails() {
        assertTrue(db.add("mp3A1", "file", "Sunset_Drive.mp3", "", "", "music"));
        // A second add for the same id and type returns false, leaves an error text, and the first
        // row stays the only one.
        assertFalse(db.add("mp3A1", "file", "again", "", "", "music"));
        assertFalse(db.getError().isEmpty());
        assertEquals(1, db.count());
    }
}
