/*
 * Screen listing the records stored in DownloadDB, one row each, through DownloadListAdapter,
 * which also receives the database, resources and GlobalUtils. The toolbar doubles as the action
 * bar with an up button, and up and back both finish the screen. The offline panel, info panel and
 * list share one layout. With no connection only the offline panel is shown. Otherwise
 * MainActivity's shared googleLibs is bound to this activity, and either the list or an empty-list
 * message is shown.
 */
package com.dorvivia.sharedpremium.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.adapter.DownloadListAdapter;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.GoogleLibs;

import java.util.ArrayList;
import java.util.HashMap;

public class Download extends Menu {

    /**
     * These fields are all assigned in onCreate and stay null before it runs; context and activity
     * both refer to this same instance.
     */
    private Activity activity;
    private Context context;
    private Resources res;
    private DownloadDB downloadDB;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private GlobalUtils globalUtils;
    private LinearLayout info;
    private TextView textinfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.download_list);

        context             = this;
        activity            = this;
        res                 = this.getResources();
        // A single DownloadDB instance is created here and then shared with the adapter, so the
        // list and this screen use the same database object.
        downloadDB          = new DownloadDB(this);
        toolbar             = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.downloadlist_title));
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        globalUtils = new GlobalUtils(context);
        globalUtils.setActivity(this);

        LinearLayout noinet = (LinearLayout) this.findViewById(R.id.noinet);
        noinet.setVisibility(LinearLayout.GONE);

        info                = (LinearLayout) this.findViewById(R.id.info);
        // The info panel starts hidden and is shown only for an empty download list while online.
        info.setVisibility(LinearLayout.GONE);
        textinfo            = (TextView) this.findViewById(R.id.textinfo);

        LinearLayout adView = (LinearLayout) this.findViewById(R.id.adView);
        recyclerView        = (RecyclerView) this.findViewById(R.id.recyclerView);

        LinearLayoutManager linear  = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);

        // When offline, neither the list nor the empty message is shown, even if the database
        // holds records.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(LinearLayout.VISIBLE);
        } else {
            GoogleLibs googleLibs = MainActivity.googleLibs;
            // The googleLibs calls run only when MainActivity has already created its shared
            // instance.
            if (googleLibs != null && (activity != null)) {
                googleLibs.setActivity(activity);
                googleLibs.googleadmob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }

            // A count of 0 shows the info panel with the empty text instead of building an
            // adapter, so the RecyclerView is left without one.
            if (downloadDB.getCount() != 0) {
                ArrayList<HashMap<String, String>> downloadList = downloadDB.getDownloadList();
                DownloadListAdapter adapter = new DownloadListAdapter(this, downloadList, downloadDB, res, globalUtils);
                recyclerView.setAdapter(adapter);
            } else  {
                info.setVisibility(LinearLayout.VISIBLE);
                textinfo.setText(res.getString(R.string.downloadlist_empty));
            }
        }



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen; other items are passed to Menu and its answer is
        // returned.
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                handled = true;
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
