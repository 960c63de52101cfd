package com.dorvivia.sharedpremium.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryDBTest {
    private final HistoryDB db = new HistoryDB(RuntimeEnvironment.getApplication());

    /** HistoryUtils adds on every visit: one row per (id, type), listed newest first for History; its clear empties it. */
    @Test
    public void sameIdAndTypeIsStoredOnceAndClearEmptiesTheList() {
        db.add("mp3A1", "file", "Sunset_Drive.mp3", "", "mp3", "music");
        db.add("fldA1", "folder", "Music", "", "3 files", "");
        db.add("mp3A1", "file", "Sunset_Drive.mp3", "", "mp3", "music");
        assertEquals(2, db.count());
        assertEquals("folder", db.list().get(0).get("type"));
        assertEquals("mp3", db.list().get(1).get("info"));
        db.clear();
        assertEquals(0, db.count());
    }
}
