/*
 * Runs a search for the "query" intent extra across tabbed pages. There are two Google-backed
 * pages, relevance and date order, followed by one 4shared page for each category listed in
 * resources. onCreate checks connectivity and the extra, then setTabPage builds the fragments and
 * registers each through addFragment so that tab index and pager index match. It also wires the
 * pager and tabs to follow each other. Selecting a tab maps its index back to the matching
 * fragment list and asks that fragment to loadData. A missing query or no connection hides the
 * pager and tabs.
 */
package com.dorvivia.sharedpremium.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.adapter.SearchPagerAdapter;
import com.dorvivia.sharedpremium.fragment.Search4shared;
import com.dorvivia.sharedpremium.fragment.SearchGoogle;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.GoogleLibs;

import java.util.ArrayList;

public class Search extends Menu {
    private LinearLayout info;
    private TextView textinfo;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Pager pages in tab order; index i here is tab i.
     */
    private ArrayList<Fragment> listFragment;
    private ArrayList<String> listTitle;
    /**
     * Index-aligned with tabs 0 and 1.
     */
    private ArrayList<SearchGoogle> fragmentGoogle;
    /**
     * Element k belongs to tab k+2.
     */
    private ArrayList<Search4shared> fragmentSearch4shared;
    private String query;
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        res=getResources();
        GlobalUtils globalUtils=new GlobalUtils(this);
        if(this!=null)globalUtils.setActivity(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.search_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        viewPager=(ViewPager)findViewById(R.id.viewPager);
        tabLayout=(TabLayout)findViewById(R.id.tabLayout);
        listFragment=new ArrayList<Fragment>();
        listTitle=new ArrayList<String>();
        fragmentGoogle=new ArrayList<SearchGoogle>();
        fragmentSearch4shared=new ArrayList<Search4shared>();
        //layout
        LinearLayout noinet=(LinearLayout)findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);
        info=(LinearLayout)findViewById(R.id.info);
        textinfo=(TextView)findViewById(R.id.textinfo);
        info.setVisibility(View.GONE);
        //admob
        LinearLayout adView = (LinearLayout)findViewById(R.id.adView);
        // Offline, the pager and tabs are hidden and no fragments are created.
        if(!globalUtils.isOnline()){
            noinet.setVisibility(View.VISIBLE);
            //hide
            hideLayoutError();
        }else{
            //create google ads
            GoogleLibs googleLibs=MainActivity.googleLibs;
            if(this!=null){
                googleLibs.setActivity(this);
                googleLibs.googleadmob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }
            Intent intent=this.getIntent();
            if(intent!=null){
                query=intent.getStringExtra("query");
                // An empty query is treated like a missing one and shows the error panel instead
                // of tabs.
                if(query!=null && !query.isEmpty()){
                    toolbar.setTitle(res.getString(R.string.search_title_update,query));
                    setTabPage();
                }else{
                    // setError wraps this literal text in the general_error format and hides the
                    // pager and tabs.
                    setError("Query Null");
                }
            }else{
                setError("Intent Null");
            }
        }
    }

    //tab page
    private void setTabPage(){
        //for google
        Bundle bundleRelevance=new Bundle();
        bundleRelevance.putString("query",query);
        // The two Google pages differ only in sortType and position.
        bundleRelevance.putString("sortType","");
        bundleRelevance.putInt("position",0);
        //google search relevance
        SearchGoogle searchRelevance=new SearchGoogle();
        searchRelevance.setArguments(bundleRelevance);
        addFragment(searchRelevance,"Relevance");
        fragmentGoogle.add(searchRelevance);
        //for google by last update
        Bundle bundleLatest=new Bundle();
        bundleLatest.putString("query",query);
        bundleLatest.putString("sortType","&sort=date");
        bundleLatest.putInt("position",1);
        //google search latest
        SearchGoogle searchDate=new SearchGoogle();
        searchDate.setArguments(bundleLatest);
        addFragment(searchDate,"Latest");
        fragmentGoogle.add(searchDate);
        //for 4shared
        String[] categoryname = res.getStringArray(R.array.categoryname);
        // categoryid is read at the same index as categoryname, so it needs at least as many
        // entries. With three categories the pager holds five pages, and category i sits at
        // position i+2.
        int[] categoryid = res.getIntArray(R.array.categoryid);
        for(int i=0;i<categoryname.length;i++){
            Bundle bundle=new Bundle();
            bundle.putString("query",query);
            bundle.putInt("categoryid",categoryid[i]);
            bundle.putInt("position",i+2);
            Search4shared fragment=new Search4shared();
            fragment.setArguments(bundle);
            addFragment(fragment,categoryname[i]);
            //add
            fragmentSearch4shared.add(fragment);
        }
        // GRAVITY_FILL spreads the tabs across the available width.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        SearchPagerAdapter adapter=new SearchPagerAdapter(getSupportFragmentManager(),listFragment);
        // The adapter gets the same listFragment that addFragment filled, so page order equals tab
        // order.
        viewPager.setAdapter(adapter);
        //set viewpager listener
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        //set tablayout listener
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager after a tab tap; after a swipe the pager is already on that
                // page.
                viewPager.setCurrentItem(tab.getPosition());
                // Tabs 0 and 1 index fragmentGoogle directly, and any later tab subtracts 2 for
                // fragmentSearch4shared. For example, tab 4 reloads fragmentSearch4shared.get(2),
                // the third category.
                if(tab.getPosition()==0 || tab.getPosition()==1){
                    //update
                    SearchGoogle googleFr=fragmentGoogle.get(tab.getPosition());
                    googleFr.loadData();
                }else{
                    //update
                    Search4shared sharedFr=fragmentSearch4shared.get(tab.getPosition()-2);
                    sharedFr.loadData();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    //add fragment
    public void addFragment(Fragment fragment,String title){
        // Fragment, title and tab are added together so that their indices stay aligned.
        listFragment.add(fragment);
        listTitle.add(title);
        tabLayout.addTab(tabLayout.newTab().setText(title));
    }

    //set error
    private void setError(String msg){
        info.setVisibility(View.VISIBLE);
        textinfo.setText(res.getString(R.string.general_error,msg));
        //hide
        hideLayoutError();
    }

    private void hideLayoutError(){
        // Leaves only the info or noinet panel visible.
        viewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //back key
    public void onBackPressed(){
        // Back finishes without calling super.
        finish();
    }
}
