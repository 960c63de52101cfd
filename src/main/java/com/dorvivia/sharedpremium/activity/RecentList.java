/*
 * Shows the server's recent-files list in a vertical RecyclerView, with native ad rows mixed in
 * among the files. onCreate lays out the screen and, only when online, starts the shared Google
 * ads and a Facebook native ads load. Whichever ad callback fires then calls getApi, so the list
 * request waits for the ad outcome. getApi sends a recentlist action through SmartConnection and
 * builds the adapter from the reply. Failures go to setError, which reuses the info panel that
 * onCreate hid.
 */
package com.dorvivia.sharedpremium.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.adapter.RecentListAdapter;
import com.dorvivia.sharedpremium.utils.FacebookNative;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.GoogleLibs;
import com.dorvivia.sharedpremium.utils.ProgressInfo;
import com.dorvivia.sharedpremium.utils.SmartConnection;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentList extends Menu {
    private Context context;
    private ProgressInfo progressInfo;
    private LinearLayout info;
    private TextView textinfo;
    /**
     * Adapter rows, each keyed by "content". A "file" row also carries fileid, name, info, thumb
     * and icon, while an "ads" row carries nothing else. Only getApi appends to it, and nothing
     * here clears it.
     */
    private ArrayList<HashMap<String,String>> list;
    private RecyclerView recyclerView;
    private Resources res;
    private FacebookNative facebookNative;
    private NativeAdsManager nativeAdsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_list);
        context=this;
        res=getResources();
        GlobalUtils globalUtils=new GlobalUtils(context);
        if(this!=null)globalUtils.setActivity(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.recentlist_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        //layout
        LinearLayout noinet=(LinearLayout)findViewById(R.id.noinet);
        // Both panels start hidden; the offline branch reveals noinet and setError reveals info.
        noinet.setVisibility(View.GONE);
        info=(LinearLayout)findViewById(R.id.info);
        textinfo=(TextView)findViewById(R.id.textinfo);
        info.setVisibility(View.GONE);
        //admob
        LinearLayout adView = (LinearLayout)findViewById(R.id.adView);
        //listview
        recyclerView=(RecyclerView)findViewById(R.id.recyclerView);
        LinearLayoutManager linear=new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linear);
        // With nested scrolling off, the RecyclerView does not dispatch nested scroll events to a
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        //progressinfo
        progressInfo=new ProgressInfo(this);
        //arraylist
        list=new ArrayList<HashMap<String, String>>();
        // Offline stops here, with no ads, no progress dialog and no request, so the list stays
        // empty behind the noinet panel.
        if(!globalUtils.isOnline()){
            noinet.setVisibility(View.VISIBLE);
        }else{
            //create google ads
            GoogleLibs googleLibs=MainActivity.googleLibs;
            // Reuses the GoogleLibs instance held statically by MainActivity, pointing it at this
            // activity before loading the banner, analytics and interstitial.
            if(this!=null){
                googleLibs.setActivity(this);
                googleLibs.googleadmob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }
            //progress info
            progressInfo.setMsg(res.getString(R.string.recentlist_getdata));
            // The dialog stays up until onConnectionFinish dismisses it, so it covers both the ad
            // load and the request.
            progressInfo.showing();
            //facebook ads
            facebookNative=new FacebookNative(this, 5);
            final NativeAdsManager fbManager=facebookNative.get();
            fbManager.setListener(new NativeAdsManager.Listener() {
                //on ads loaded
                @Override
                public void onAdsLoaded() {
                    // nativeAdsManager is assigned only here. After an ad error it stays null, and
                    // the adapter receives null.
                    nativeAdsManager=fbManager;
                    getApi();
                }
                //on ads error
                @Override
                public void onAdError(AdError adError) {
                    // A failed ad load does not block the list; the request goes out the same way.
                    getApi();
                }
            });
            //load ads
            fbManager.loadAds();

        }
    }

    //get api
    private void getApi(){
        // The request body is the single action field, sent as the string {"action":"recentlist"}.
        JSONObject json=new JSONObject();
        try{
            json.put("action","recentlist");
            SmartConnection smartConnection=new SmartConnection(context, json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart(){}
                @Override
                public void onConnectionFinish(JSONObject content) {
                    // Dismissed before parsing so that the dialog closes on every reply, including
                    // ones that fail below.
                    progressInfo.diss();
                    try{
                        // A reply without "data" leaves the screen blank, with no rows, no adapter
                        // and no message.
                        if(content.has("data")){
                            JSONArray data=content.getJSONArray("data");
                            if(data.length()!=0){
                                for(int i=0;i<data.length();i++){
                                    JSONObject object=data.getJSONObject(i);
                                    HashMap<String,String> map=new HashMap<String, String>();
                                //get data
                                String fileid=object.getString("fileid");
                                String name=object.getString("name");
                                String fileInfo=object.getString("info");
                                String thumb=object.getString("thumb");
                                String icon=object.getString("icon");
                                //content
                                map.put("content","file");
                                //set data
                                map.put("fileid",fileid);
                                map.put("name",name);
                                map.put("info",fileInfo);
                                map.put("thumb",thumb);
                                map.put("icon",icon);
                                //add
                                list.add(map);
                                //check position
                                if(i==5 || i==15 || i==25 || i==35 || i==45){
                                    HashMap<String,String> admap=new HashMap<String, String>();
                                    //content
                                    admap.put("content","ads");
                                    //add
                                    list.add(admap);
                                }
                                }
                                // The adapter is built only after the whole array is parsed, so a
                                // parse failure shows the error instead of a partial list.
                                RecentListAdapter adapter=new RecentListAdapter(context,list,nativeAdsManager,facebookNative);
                                recyclerView.setAdapter(adapter);
                            }else{
                                setError(res.getString(R.string.recentlist_empty));
                            }
                        }
                    }catch (JSONException e){
                        // Parse errors, such as a missing key in one item, show their message
                        // through the general_error format.
                        setError(res.getString(R.string.general_error,e.getMessage()));
                    }
                }
            });
            smartConnection.execute();
        }catch (JSONException e){
            // Reached only if building the request JSON fails, before any request is sent.
            setError(res.getString(R.string.general_error,e.getMessage()));
        }
    }

    //error
    private void setError(String msg){
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                // The toolbar up arrow closes this screen instead of navigating to a parent.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //back key
    public void onBackPressed(){
        // Back simply finishes, without calling super.
        finish();
    }

}
