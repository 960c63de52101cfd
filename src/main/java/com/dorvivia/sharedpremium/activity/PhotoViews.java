/*
 * Reads the "thumbUrl" extra once in onCreate, picks a Picasso request by its prefix, and loads it
 * into the ImageView. The Picasso callback hides the progress bar whether the load succeeds or
 * fails. A missing or empty extra shows a toast and closes the activity at once.
 */
package com.dorvivia.sharedpremium.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the picture named by the "thumbUrl" extra: an http(s) URL, or the path of a verified local
 * copy.
 */
public class PhotoViews extends AppCompatActivity {

    /**
     * Kept as a field because the Picasso callback reads it after onCreate has returned.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_views);

        ImageView photoView = (ImageView) findViewById(R.id.photoView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        String thumbUrl = getIntent().getStringExtra("thumbUrl");
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            RequestCreator request;
            if (StringUtils.startsWithIgnoreCase(thumbUrl, "http")) {
                request = Picasso.with(this).load(thumbUrl);
            } else {
                request = Picasso.with(this).load(new File(thumbUrl));
            }
            request.into(photoView, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    // On a failed load the activity stays open over an empty image, unlike the
                    // missing-extra case below, which finishes.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(PhotoViews.this, getResources().getString(R.string.general_error, "load image failed"), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(this, getResources().getString(R.string.general_error, "thumbUrl null"), Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
