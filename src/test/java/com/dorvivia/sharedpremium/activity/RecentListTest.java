/*
 * Checks that a file opened in ViewFiles is listed first by RecentList. RecentList is reached
 * through menu item 4, and its row reopens the same file id.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RecentListTest extends AppHarness {

    /** A file viewed in ViewFiles comes back first in the menu's recent list, and its row opens it again. */
    @Test
    public void viewedFileComesBackInRecentList() {
        MainActivity main = login();
        Intent view = new Intent(main, ViewFiles.class).putExtra("fileid", "imgA3");
        ViewFiles viewed = Robolectric.buildActivity(ViewFiles.class, view).setup().get();
        TextView title = viewed.findViewById(R.id.title);
        // Waits until ViewFiles has filled in the file's title before the recent list is opened.
        waitFor(() -> title.getText().length() > 0);

        // Item 4 is RecentList in the menubar order that MenuTest checks.
        shadowOf(main).clickMenuItem(4);
        RecentList recent = follow(main, RecentList.class);
        RecyclerView rows = recent.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() > 0);
        View row = rows.getChildAt(0);
        assertEquals(title.getText().toString(), ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Only the type line and the "Size : " prefix are checked. The size value itself is not.
        assertTrue(((TextView) row.findViewById(R.id.info)).getText().toString().startsWith("File type : image/png\nSize : "));

        // The row's ripple view carries the click that reopens the file.
        tap(row.findViewById(R.id.rippleview));
        Intent again = shadowOf(recent).getNextStartedActivity();
        assertEquals(ViewFiles.class.getName(), again.getComponent().getClassName());
        assertEquals("imgA3", again.getStringExtra("fileid"));
    }
}
