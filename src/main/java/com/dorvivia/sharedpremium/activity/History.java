/*
 * Shows the stored history entries from HistoryDB as a vertical list, with banner, interstitial
 * and (for longer lists) native ads, and lets the user clear them. onCreate hides the
 * no-connection layout, the info layout and the clear button, then shows exactly one outcome: the
 * offline notice, the empty-history message, or the list with the clear button. With 10 or more
 * entries the adapter is attached only after the native ads manager reports back: on success with
 * ad rows interleaved, on error with the plain list. clearHistory asks for confirmation, empties
 * the database and relaunches this activity so onCreate rebuilds the empty state.
 */
package com.dorvivia.sharedpremium.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.adapter.HistoryAdapter;
import com.dorvivia.sharedpremium.db.HistoryDB;
import com.dorvivia.sharedpremium.utils.FacebookNative;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
* This Class will display history
**/
public class History extends Menu {

    /**
     * Holds this activity so the anonymous click and ad listeners, and the dialog builder, can
     * reach it.
     */
    private Context context;
    /**
     * Created in onCreate and used there for count() and list(), and again by clearHistory() to
     * wipe all entries.
     */
    private HistoryDB historyDB;
    private Resources res;
    /**
     * Assigned only in the branch for 10 or more entries.
     */
    private FacebookNative facebookNative;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        context = this;
        historyDB = new HistoryDB(this);
        res = getResources();
        GlobalUtils globalUtils = new GlobalUtils(context);
        if (this!=null) {
            globalUtils.setActivity(this);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.history_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // These three layouts and the clear button start hidden so that only the branch chosen
        // below makes one of them visible.
        final LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);
        final LinearLayout info = (LinearLayout) findViewById(R.id.info);
        final TextView textinfo = (TextView) findViewById(R.id.textinfo);
        info.setVisibility(View.GONE);

        final LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        final LinearLayoutManager linear = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);

        final FloatingActionButton clearHistory = (FloatingActionButton) findViewById(R.id.clearHistory);
        clearHistory.setVisibility(View.GONE);

        // Offline, only the noinet layout is shown: no ads are requested and the RecyclerView gets
        // no adapter.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
        } else {
            if (this!=null) {
                // The static MainActivity.googleLibs object is given this activity and the adView
                // container before its load, analistycs and interstitial calls run.
                MainActivity.googleLibs.setActivity(this);
                MainActivity.googleLibs.googleadmob(adView);
                MainActivity.googleLibs.LoadAds();
                MainActivity.googleLibs.analistycs();
                MainActivity.googleLibs.displayInterstitial();
            }

            // A non-zero count shows the clear button and the list; zero falls through to the
            // empty-history message.
            if (historyDB.count() != 0) {
                clearHistory.setVisibility(View.VISIBLE);
                clearHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearHistory();
                    }
                });

                // Read once and captured by both ad listener callbacks, so each one builds its
                // adapter from the same snapshot.
                final ArrayList<HashMap<String, String>> list = historyDB.list();

                // Native ads are requested only for 10 or more entries, since an ad row follows
                // every 10th. With fewer, the adapter gets a null ads manager, and facebookNative
                // has not been assigned yet.
                if (historyDB.count() >= 10) {
                    facebookNative = new FacebookNative(this, 10);
                    final NativeAdsManager fbManager = facebookNative.get();
                    fbManager.setListener(new NativeAdsManager.Listener() {
                        @Override
                        public void onAdsLoaded() {
                            // insert an ad entry after every 10 items
                            final ArrayList<HashMap<String, String>> historyList = new ArrayList<HashMap<String, String>>();
                            for (int i = 0; i < list.size(); i++) {
                                HashMap<String, String> map = list.get(i);
                                historyList.add(map);
                                // The ad row itself counts toward historyList.size(), so with 25
                                // entries ads are inserted when the size reaches 10 and 20, that
                                // is after entry 10 and after entry 19, giving 27 rows in all.
                                if (historyList.size() % 10==0) {
                                    HashMap<String, String> admap = new HashMap<String, String>();
                                    admap.put("content", "ads");
                                    historyList.add(admap);
                                }
                            }

                            HistoryAdapter adapter = new HistoryAdapter(context, historyList, fbManager, facebookNative);
                            recyclerView.setAdapter(adapter);
                        }

                        @Override
                        public void onAdError(AdError adError) {
                            // On ad failure the unmodified list is used, so no ad rows appear,
                            // though fbManager is still passed to the adapter.
                            HistoryAdapter adapter = new HistoryAdapter(context, list, fbManager, facebookNative);
                            recyclerView.setAdapter(adapter);
                        }
                    });
                    // Called after setListener so that the load result reaches the callbacks
                    // above; until one of them fires, the RecyclerView has no adapter.
                    fbManager.loadAds();
                } else {
                    HistoryAdapter adapter = new HistoryAdapter(context, list, null, facebookNative);
                    recyclerView.setAdapter(adapter);
                }
            } else {
                info.setVisibility(View.VISIBLE);
                textinfo.setText(res.getString(R.string.history_empty));
            }
        }
    }

    /**
     * Confirmation dialog for wiping the history: "yes" clears and restarts, the neutral button
     * only dismisses.
     */
    private void clearHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.history_clearnotif));
        builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                historyDB.clear();

                // restart the activity to show the empty history
                finish();
                // Reuses the intent that started this activity, so the new instance starts the
                // same way but now finds a count of 0.
                Intent intent = getIntent();
                startActivity(intent);
            }
        });

        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        // The dialog is not shown while the activity is finishing, as its window may already be
        // going away.
        if (!isFinishing()) {
            alert.show();
        }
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
