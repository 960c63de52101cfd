package com.dorvivia.sharedpremium.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorvivia.sharedpremium.fragment.ImageSlideFragment;

import java.util.ArrayList;

/**
 * Pages the image fragments of ImageSlider in list order.
 */
public class ImageSlideAdapter extends FragmentPagerAdapter {

    private final ArrayList<ImageSlideFragment> fragmentList;

    public ImageSlideAdapter(FragmentManager fm, ArrayList<ImageSlideFragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
