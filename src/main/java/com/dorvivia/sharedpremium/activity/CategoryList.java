/*
 * Screen that lists categories in a vertical RecyclerView, built from four resource arrays and
 * handed to CategoryListAdapter together with the "content" intent extra. The toolbar acts as the
 * action bar with an up button, and both up and back close the screen. When GlobalUtils reports no
 * connection, only the offline panel is shown and no adapter is set. Otherwise the shared
 * MainActivity.googleLibs is bound to this screen before the list is built.
 */
package com.dorvivia.sharedpremium.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.adapter.CategoryListAdapter;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.GoogleLibs;

import org.apache.commons.lang3.StringUtils;

public class CategoryList extends Menu {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.category_list);

		Resources res               = this.getResources();
		Toolbar toolbar             = (Toolbar) this.findViewById(R.id.toolbar);
		toolbar.setTitle(res.getString(R.string.categorylist_title));
		this.setSupportActionBar(toolbar);

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		GlobalUtils globalUtils     = new GlobalUtils(this);
		globalUtils.setActivity(this);

		LinearLayout noinet         = (LinearLayout) this.findViewById(R.id.noinet);
		// Hidden up front so that it appears only when the connection check below fails.
		noinet.setVisibility(LinearLayout.GONE);

		LinearLayout adView         = (LinearLayout) this.findViewById(R.id.adView);
		RecyclerView recyclerView   = (RecyclerView) this.findViewById(R.id.recyclerView);
		LinearLayoutManager linear  = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linear);
		// Nested scrolling is turned off, so the RecyclerView does not pass nested scroll events
		// to a scrolling parent.
		recyclerView.setNestedScrollingEnabled(false);

		// All four arrays are read whether or not the device is online, but they are only used
		// when an adapter is built.
		String[] categoryname = res.getStringArray(R.array.categoryname);
		int[] categoryid      = res.getIntArray(R.array.categoryid);
		String[] filetype     = res.getStringArray(R.array.filetype);
		String[] filetypeicon = res.getStringArray(R.array.filetypeicon);

		if (!globalUtils.isOnline()) {
			noinet.setVisibility(LinearLayout.VISIBLE);
		} else {
			// The instance is a static field on MainActivity and may be null; in that case these
			// calls are skipped and only the list is set up.
			GoogleLibs googleLibs = MainActivity.googleLibs;
			if (googleLibs != null && (this != null)) {
				googleLibs.setActivity(this);
				googleLibs.googleadmob(adView);
				googleLibs.LoadAds();
				googleLibs.analistycs();
				googleLibs.displayInterstitial();
			}

			Intent intent            = this.getIntent();
			// The "category" default holds only when there is no intent. An intent without a
			// "content" extra yields null, which does not equal "category", so that case also gets
			// the file title below.
			String content = "category";
			if (intent != null) {
				content = intent.getStringExtra("content");
			}

			if (!StringUtils.equals(content, "category")) {
				toolbar.setTitle(res.getString(R.string.categorylist_filetitle));
			}

			// The adapter receives the raw "content" value, so it sees the same value that chose
			// the toolbar title.
			CategoryListAdapter adapter = new CategoryListAdapter(this, categoryname, categoryid, res, content, filetype, filetypeicon);
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes this screen; every other item goes to the Menu superclass, and its
		// result is returned unchanged.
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
