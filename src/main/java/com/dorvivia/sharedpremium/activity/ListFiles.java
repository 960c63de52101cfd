/*
 * Lists files either for one category or for one file type, split into three tabs sorted by last
 * upload, downloads and popularity. onCreate reads "contentType" from the intent: "category" reads
 * an int catId and titles the toolbar from the categoryname array, any other value reads a
 * "filetype" string instead. setTabPage then builds one ListFileFragment per sort order with
 * matching bundle arguments, adds a tab for each, links the ViewPager and TabLayout in both
 * directions, and reloads a fragment's data whenever its tab is selected. When offline or when no
 * intent is present, the pager and tabs are hidden and the noinet or info layout is shown instead.
 */
package com.dorvivia.sharedpremium.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.adapter.ListFilePageAdapter;
import com.dorvivia.sharedpremium.fragment.ListFileFragment;
import com.dorvivia.sharedpremium.utils.GlobalUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
* This Class will display list files by category or file type, sorted by last upload, top download and popular
**/
public class ListFiles extends Menu {

    /**
     * contentType decides which of catId or filetype is meaningful; both are set in onCreate
     * before setTabPage copies them into each fragment's arguments.
     */
    private String contentType, filetype;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LinearLayout info;
    private TextView textinfo;
    /**
     * Indexed by tab position, so a selected tab maps straight to its fragment.
     */
    private ArrayList<ListFileFragment> listFragment;
    /**
     * Defaults to 0 when the intent lacks "catId", and 0 is shown as "All Category".
     */
    private int catId;
    
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_file);

        res = getResources();
        GlobalUtils globalUtils = new GlobalUtils(this);
        if (this!=null) {
            globalUtils.setActivity(this);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.listfiles_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        final LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);
        info.setVisibility(View.GONE);

        final LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        // Looked up by catId, e.g. catId 3 gives the title "Category " followed by
        // categoryname[3].
        final String[] categoryname = res.getStringArray(R.array.categoryname);
        listFragment = new ArrayList<ListFileFragment>();

        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            // Offline, the tabs and pager are hidden along with the missing data, leaving only the
            // noinet layout.
            hideLayoutError();
        } else {
            if (this!=null) {
                MainActivity.googleLibs.setActivity(this);
                MainActivity.googleLibs.googleadmob(adView);
                MainActivity.googleLibs.LoadAds();
                MainActivity.googleLibs.analistycs();
                MainActivity.googleLibs.displayInterstitial();
            }

            final Intent intent = getIntent();
            if (intent != null) {
                contentType = intent.getStringExtra("contentType");
                // StringUtils.equals tolerates null, so an intent without "contentType" takes the
                // filetype branch.
                if (StringUtils.equals(contentType, "category")) {
                    catId = intent.getIntExtra("catId", 0);
                    String title = "Category "+categoryname[catId];
                    if (catId==0) {
                        title = "All Category";
                    }
                    toolbar.setTitle(title);
                } else {
                    filetype = intent.getStringExtra("filetype");
                    // Capitalises the first letter for the title, e.g. "video" becomes "Files
                    // Video".
                    String title = "Files "+filetype.substring(0, 1).toUpperCase() + filetype.substring(1);
                    toolbar.setTitle(title);
                }

                // Runs only after contentType and catId or filetype are set, since it copies them
                // into every fragment.
                setTabPage();
            } else {
                setError("intent null");
            }
        }
    }

    /**
     * Creates one fragment and one tab per sort order. sortOrders and title must keep the same
     * length and order, because index i is at once the tab position, the fragment's "position" and
     * its index in listFragment.
     */
    private void setTabPage() {
        // Each sort string is passed unchanged as the fragment's "sortOrder" argument.
        String[] sortOrders = {"time,desc", "downloads,desc", "popular,desc"};
        String[] title = {res.getString(R.string.listfiles_lastupload), res.getString(R.string.listfiles_topdownload), res.getString(R.string.listfiles_popular)};

        for (int i=0;i < sortOrders.length;i++) {
            Bundle bundle = new Bundle();
            bundle.putString("contentType", contentType);
            bundle.putInt("position", i);
            // Only the key that matches contentType is put in the bundle: catId for categories,
            // filetype otherwise.
            if (StringUtils.equals(contentType, "category")) {
                bundle.putInt("catId", catId);
            } else {
                bundle.putString("filetype", filetype);
            }
            bundle.putString("sortOrder", sortOrders[i]);
            ListFileFragment fragment = new ListFileFragment();
            fragment.setArguments(bundle);
            listFragment.add(fragment);

            TabLayout.Tab tab = tabLayout.newTab().setText(title[i]);
            tabLayout.addTab(tab);
        }

        // Tabs stretch to share the full width.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        ListFilePageAdapter adapter = new ListFilePageAdapter(getSupportFragmentManager(), listFragment);
        viewPager.setAdapter(adapter);
        // Swiping the pager selects the matching tab, which in turn fires onTabSelected below, so
        // both swiping and tapping reload the shown fragment; reselecting the current tab does not
        // reload.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                ListFileFragment reloadFragment = listFragment.get(tab.getPosition());
                reloadFragment.loadData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
    
    /**
     * Shows the info layout with general_error formatted around the message and hides the pager
     * and tabs; here it is reached only when the intent is null.
     */
    private void setError(String error) {
        info.setVisibility(View.VISIBLE);
        textinfo.setText(res.getString(R.string.general_error, error));
        hideLayoutError();
    }

    private void hideLayoutError() {
        viewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow closes this screen instead of navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity directly without calling the superclass handler.
        finish();
    }
}
