package com.dorvivia.sharedpremium.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages the search result fragments in the order Search added them; the tab titles are set by
 * Search on its TabLayout. ListFilePageAdapter and ImageSlideAdapter page their lists the same way.
 */
public class SearchPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<? extends Fragment> listFragment;

    public SearchPagerAdapter(FragmentManager fm, ArrayList<? extends Fragment> listFragment) {
        super(fm);
        this.listFragment = listFragment;
    }

    @Override
    public Fragment getItem(int position) {
        return listFragment.get(position);
    }

    @Override
    public int getCount() {
        return listFragment.size();
    }
}
