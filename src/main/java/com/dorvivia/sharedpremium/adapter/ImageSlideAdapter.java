package com.dorvivia.sharedpremium.adapter;

import android.support.v4.app.FragmentManager;

import com.dorvivia.sharedpremium.fragment.ImageSlideFragment;

import java.util.ArrayList;

/**
 * Pages the image fragments of ImageSlider in list order.
 */
public class ImageSlideAdapter extends SearchPagerAdapter {

    public ImageSlideAdapter(FragmentManager fm, ArrayList<ImageSlideFragment> fragmentList) {
        super(fm, fragmentList);
    }
}
