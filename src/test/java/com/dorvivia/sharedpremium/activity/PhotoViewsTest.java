/*
 * Tests that PhotoViews loads a picture into its photo view from either a web URL or a local file
 * path. Both are passed the same way, as the "thumbUrl" extra.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PhotoViewsTest extends AppHarness {

    /**
     * The load is asynchronous. The progress bar turning GONE is taken as the signal that loading
     * has ended.
     */
    static PhotoViews show(String thumbUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViews.class).putExtra("thumbUrl", thumbUrl);
        PhotoViews photo = Robolectric.buildActivity(PhotoViews.class, intent).setup().get();
        waitFor(() -> photo.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return photo;
    }

    /** PhotoViews shows a picture from the web and one from a local path. */
    @Test
    public void showsRemoteAndLocalPictures() throws Exception {
        PhotoViews remote = show("http://www.4shared.com/img/imgA1/512.png");
        assertNotNull(((ImageView) remote.findViewById(R.id.photoView)).getDrawable());

        // A real 40x30 PNG is written to the cache directory, so the local-path branch has an
        // actual file to decode.
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.png");
        try (FileOutputStream out = new FileOutputStream(local)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoViews photo = show(local.getPath());
        assertNotNull(((ImageView) photo.findViewById(R.id.photoView)).getDrawable());
        // Expects neither load to have raised a toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
