/*
 * Screen listing the favorites kept in FavoriteDB through FavoriteAdapter, which also receives the
 * database, GlobalUtils and resources. The toolbar serves as the action bar with an up button, and
 * up and back both finish the screen. When offline, only the offline panel is shown. When online,
 * MainActivity's shared googleLibs is bound to this activity, and then either the list or an
 * empty-favorites message appears.
 */
package com.dorvivia.sharedpremium.activity;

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
import com.dorvivia.sharedpremium.adapter.FavoriteAdapter;
import com.dorvivia.sharedpremium.db.FavoriteDB;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.GoogleLibs;

import java.util.ArrayList;
import java.util.HashMap;

public class Favorite extends Menu  {

	private Resources res;
	/**
	 * Refers to this activity itself and is assigned first thing in onCreate, so the calls below
	 * can use it.
	 */
	private Favorite context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.favorite);
		
		context					= this;
		res						= getResources();

		GlobalUtils globalUtils	= new GlobalUtils(context);
		// One FavoriteDB instance serves both the count and list calls and is then passed to the
		// adapter.
		FavoriteDB favoriteDB	= new FavoriteDB(this);

		if (context != null) {
			globalUtils.setActivity(context);
		}

		Toolbar toolbar             = (Toolbar) this.findViewById(R.id.toolbar);
		toolbar.setTitle(res.getString(R.string.favorite_title));
		this.setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		LinearLayout noinet      = (LinearLayout) this.findViewById(R.id.noinet);
		// The offline and info panels start hidden; each is shown for exactly one outcome below.
		noinet.setVisibility(LinearLayout.GONE);

		LinearLayout info 		= (LinearLayout) this.findViewById(R.id.info);
		TextView textinfo		= (TextView) this.findViewById(R.id.textinfo);
		info.setVisibility(LinearLayout.GONE);

		LinearLayout adView		            = (LinearLayout) this.findViewById(R.id.adView);
		RecyclerView recyclerView           = (RecyclerView) this.findViewById(R.id.recyclerView);
		LinearLayoutManager linear  		= new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linear);
		recyclerView.setNestedScrollingEnabled(false);

		// Favorites are not listed at all while offline; only the offline panel appears.
		if (!globalUtils.isOnline()) {
			noinet.setVisibility(LinearLayout.VISIBLE);
		} else {
			GoogleLibs googleLibs = MainActivity.googleLibs;
			if (context != null) {
				googleLibs.setActivity(context);
				googleLibs.googleadmob(adView);
				googleLibs.LoadAds();
				googleLibs.analistycs();
				googleLibs.displayInterstitial();
			}


			// A count of 0 shows the empty message and leaves the RecyclerView without an adapter.
			if (favoriteDB.count() != 0) {
				ArrayList<HashMap<String, String>> list = favoriteDB.list();
				FavoriteAdapter adapter = new FavoriteAdapter(context, list, favoriteDB, globalUtils, res);
				recyclerView.setAdapter(adapter);
			} else {
				info.setVisibility(LinearLayout.VISIBLE);
				textinfo.setText(res.getString(R.string.favorite_empty));
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes this screen; other items go to Menu, and its result is returned.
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
