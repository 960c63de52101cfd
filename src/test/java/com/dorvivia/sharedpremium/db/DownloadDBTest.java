/*
 * Checks the download table through a fresh DownloadDB on the Robolectric application. The tests
 * cover a new row and its read-back maps, updates to a single row, the list of ids still
 * downloading, and the empty results for removed or unknown ids.
 */
package com.dorvivia.sharedpremium.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DownloadDBTest {
    private final DownloadDB db = new DownloadDB(RuntimeEnvironment.getApplication());

    private void add(String fileid) {
        // The arguments are, in order: id, url, file name, thumbnail, size, type, save path, mime
        // and md5. Every value is derived from the id, so the rows stay distinct.
        db.add(fileid, "http://u/" + fileid, fileid + ".mp3", "http://t/" + fileid, 1234L, "music", "/save", "audio/mpeg", "md5" + fileid);
    }

    /** ViewFiles adds a row before DOWNLOAD_START; DownloadThread, DownloadProgress and the players read it back by these keys. */
    @Test
    public void addedRowStartsDownloadingAndReadsBackUnderTheCallersKeys() {
        add("a");
        assertTrue(db.check("a"));
        HashMap<String, String> file = db.getFilePathSize("a");
        // The size is stored as a number but read back as the string "1234"; a new row starts in
        // the state DOWNLOADING.
        assertEquals(Arrays.asList("a.mp3", "/save", "1234", "DOWNLOADING", "md5a"), Arrays.asList(
                file.get("filename"), file.get("filepath"), file.get("size"), file.get("state"), file.get("md5")));
        HashMap<String, String> download = db.getDataDownload("a");
        assertEquals("http://u/a", download.get("url"));
        assertEquals("audio/mpeg", download.get("mime"));
        assertEquals("http://t/a", db.getDataForPlay("a").get("thumb"));
        // A new row's message is an empty string, not null.
        assertEquals("", db.getMsg("a"));
    }

    /** DownloadThread stores state (state, fileid) and message per id; Menu.exitApp pauses only what onProgress lists. */
    @Test
    public void updatesTouchOnlyTheirRowAndOnProgressListsOnlyDownloading() {
        add("a");
        add("b");
        db.updateState("FAILED", "a");
        db.updateMsg("a", "Invalid MD5 Checksum");
        db.updateUrl("b", "http://u/fresh");
        assertEquals("FAILED", db.getState("a"));
        assertEquals("Invalid MD5 Checksum", db.getMsg("a"));
        assertEquals("DOWNLOADING", db.getState("b"));
        assertEquals("http://u/fresh", db.getDataDownload("b").get("url"));
        // Row a is FAILED, so only b, which is still DOWNLOADING, is listed.
        assertEquals(Arrays.asList("b"), db.onProgress());
        // Download lists newest first with the keys DownloadListAdapter binds.
        assertEquals(2, db.getCount());
        // b was added last, so it comes first in the list.
        assertEquals("b.mp3", db.getDownloadList().get(0).get("filename"));
        assertEquals("a", db.getDownloadList().get(1).get("fileid"));
    }

    /** DownloadThread and DownloadListAdapter.deleteFile treat an empty map as no record; DownloadProgress reads null states. */
    @Test
    public void removedOrUnknownIdGivesEmptyMapAndNulls() {
        add("a");
        db.removeDownload("a");
        assertFalse(db.check("a"));
        assertTrue(db.getDataDownload("a").isEmpty());
        assertTrue(db.getFilePathSize("nosuch").isEmpty());
        // Single-value getters return null when there is no row, while the map getters return an
        // empty map.
        assertNull(db.getState("a"));
        assertNull(db.getMsg("nosuch"));
        assertEquals(0, db.getCount());
    }
}
