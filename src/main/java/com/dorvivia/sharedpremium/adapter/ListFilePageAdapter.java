package com.dorvivia.sharedpremium.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorvivia.sharedpremium.fragment.ListFileFragment;

import java.util.ArrayList;

/**
 * Pages the file list fragments of ListFiles, one per sort order; the tab titles are set by
 * ListFiles on its TabLayout.
 */
public class ListFilePageAdapter extends FragmentPagerAdapter {

    private final ArrayList<ListFileFragment> listFragment;

    public ListFilePageAdapter(FragmentManager fm, ArrayList<ListFileFragment> listFragment) {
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
