package com.dorvivia.sharedpremium.adapter;

import android.support.v4.app.FragmentManager;

import com.dorvivia.sharedpremium.fragment.ListFileFragment;

import java.util.ArrayList;

/**
 * Pages the file list fragments of ListFiles, one per sort order; the tab titles are set by
 * ListFiles on its TabLayout.
 */
public class ListFilePageAdapter extends SearchPagerAdapter {

    public ListFilePageAdapter(FragmentManager fm, ArrayList<ListFileFragment> listFragment) {
        super(fm, listFragment);
    }
}
