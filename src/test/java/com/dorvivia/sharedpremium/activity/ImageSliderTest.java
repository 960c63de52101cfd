/*
 * Exercises ImageSlider, a ViewPager that shows one picture per page. It is fed either by the
 * intent ViewFolderTest.menu builds from a folder's image menu, or by a hand-written imageList
 * JSON extra. Pages are fragments of a FragmentPagerAdapter, and a page counts as loaded once its
 * ImageView holds a drawable. StubServers.setAppServerError makes the app server answer with an
 * error, which the retry test uses to break the first page's load.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServers;

public class ImageSliderTest extends AppHarness {

    static View page(ViewPager pager, int position) {
        // Returns the view of the fragment that the adapter gives for that position. It can be
        // null before that fragment has laid out its view.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    static boolean loaded(View page) {
        // A null page counts as not loaded, so waitFor keeps polling instead of throwing.
        return page != null && ((ImageView) page.findViewById(R.id.imageView)).getDrawable() != null;
    }

    /** A folder's image menu opens the slider; the first page and each selected page load their own picture. */
    @Test
    public void folderImagesSlide() {
        ViewFolder folder = ViewFolderTest.open("http://www.4shared.com/folder/fldA3/Pictures.html");
        ImageSlider slider = Robolectric.buildActivity(ImageSlider.class, ViewFolderTest.menu(folder, R.id.contentImage)).setup().get();
        ViewPager pager = slider.findViewById(R.id.viewPager);
        // The folder fldA3 yields six pictures, one page each.
        assertEquals(6, pager.getAdapter().getCount());
        waitFor(() -> loaded(page(pager, 0)));
        assertEquals("Sunset Beach.jpg", ((TextView) page(pager, 0).findViewById(R.id.imageName)).getText().toString());

        pager.setCurrentItem(3);
        waitFor(() -> loaded(page(pager, 3)));
        assertEquals("Family Dinner.jpg", ((TextView) page(pager, 3).findViewById(R.id.imageName)).getText().toString());
        ImageView image = page(pager, 3).findViewById(R.id.imageView);
        // The picture is decoded to a bitmap 512 pixels wide.
        assertEquals(512, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** A page that failed shows the error under its name; selected again, it loads and shows its name alone. */
    @Test
    public void failedPageRetriesWhenSelectedAgain() {
        ViewFolder folder = ViewFolderTest.open("http://www.4shared.com/folder/fldA3/Pictures.html");
        Intent intent = ViewFolderTest.menu(folder, R.id.contentImage);
        // The error is set after the folder opened and the menu intent was built, so only the
        // slider's own load fails.
        StubServers.setAppServerError("Server busy, try later");
        ImageSlider slider = Robolectric.buildActivity(ImageSlider.class, intent).setup().get();
        ViewPager pager = slider.findViewById(R.id.viewPager);
        TextView name = page(pager, 0).findViewById(R.id.imageName);
        // The error text is appended to the name after a newline, so the newline marks the
        // failure.
        waitFor(() -> name.getText().toString().contains("\n"));
        assertEquals("Sunset Beach.jpg\n" + slider.getString(R.string.general_error, "Server busy, try later"), name.getText().toString());

        StubServers.setAppServerError(null);
        // Moving to page 1 and back reselects page 0, which starts its load again now that the
        // server answers.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        waitFor(() -> loaded(page(pager, 0)));
        assertEquals("Sunset Beach.jpg", name.getText().toString());
    }

    /** A list without usable entries closes the slider with a toast. */
    @Test
    public void emptyListClosesWithAToast() {
        // The only entry has an empty fileid, so the list has no usable entries.
        Intent intent = new Intent().putExtra("imageList", "{\"imageData\":[{\"fileid\":\"\",\"filename\":\"x.jpg\"}]}");
        ImageSlider slider = Robolectric.buildActivity(ImageSlider.class, intent).setup().get();
        assertTrue(slider.isFinishing());
        assertEquals(slider.getString(R.string.general_error, "List Image 0"), ShadowToast.getTextOfLatestToast());
    }
}
