/*
 * Shows a full-screen, swipeable set of images described by a JSON string passed in the
 * "imageList" intent extra. onCreate parses the object's "imageData" array, turns each entry with
 * a non-empty fileid and filename into an ImageSlideFragment carrying those values plus its
 * position, and hands the fragments to ImageSlideAdapter on the ViewPager. When a page is
 * selected, its fragment's loadData() is called. A missing intent, empty extra, malformed JSON or
 * a list with no usable entry all end in setError, which shows a toast and closes the screen.
 */
package com.dorvivia.sharedpremium.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.adapter.ImageSlideAdapter;
import com.dorvivia.sharedpremium.fragment.ImageSlideFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* This class will display slide images
**/
public class ImageSlider extends AppCompatActivity {

    private ViewPager viewPager;
    private Context context;
    /**
     * Kept as a field so the page listener can look up a fragment by page index; a fragment's
     * index in this list equals its "position" argument.
     */
    private ArrayList<ImageSlideFragment> fragmentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.imageslider);

        context = this;
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        Intent intent = getIntent();
        if (intent!=null) {
            String imageList = intent.getStringExtra("imageList");
            if (imageList!=null && !imageList.isEmpty()) {

                fragmentList = new ArrayList<ImageSlideFragment>();
                try {
                    // Expected shape is an object whose "imageData" array holds objects with
                    // "fileid" and "filename" strings; a missing key makes getString throw, which
                    // aborts the whole list into setError.
                    JSONObject json = new JSONObject(imageList);
                    JSONArray array = json.getJSONArray("imageData");
                    for (int i=0;i < array.length();i++) {
                        JSONObject entry = array.getJSONObject(i);
                        String fileId = entry.getString("fileid");
                        String fileName = entry.getString("filename");
                        // Entries with an empty fileid or filename are skipped, and position is
                        // taken from the list size, so positions stay consecutive: entries A, B
                        // (empty fileid), C get positions 0 and 1.
                        if (fileId!=null && !fileId.isEmpty()) {
                            if (fileName!=null && !fileName.isEmpty()) {
                                Bundle bundle = new Bundle();
                                bundle.putString("fileid", fileId);
                                bundle.putString("filename", fileName);
                                if (fragmentList.size() > 0) {
                                    bundle.putInt("position", fragmentList.size());
                                } else {
                                    bundle.putInt("position", 0);
                                }

                                ImageSlideFragment fragment = new ImageSlideFragment();
                                fragment.setArguments(bundle);
                                fragmentList.add(fragment);
                            }
                        }
                    }

                    if (fragmentList.size() > 0) {
                        ImageSlideAdapter imageSlideAdapter = new ImageSlideAdapter(getSupportFragmentManager(), fragmentList);
                        viewPager.setAdapter(imageSlideAdapter);
                        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {
                                // The selected page index maps directly to the fragment in
                                // fragmentList.
                                ImageSlideFragment fragment = fragmentList.get(position);
                                if (fragment!=null) {
                                    fragment.loadData();
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                    } else {
                        setError("List Image 0");
                    }
                } catch (JSONException e) {
                    setError(e.getMessage());
                }
            } else {
                setError("image list null");
            }
        } else {
            setError("intent null");
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Formats general_error with the given message, shows it as a long toast, and finishes the
     * activity, so nothing after a call is expected to run.
     */
    private void setError(String message) {
        Toast.makeText(this, getResources().getString(R.string.general_error,message), Toast.LENGTH_LONG).show();
        finish();
    }
}
