/*
 * Shows one tab of a paged list of files from the 4shared REST API, picked either by category id
 * or by file type and sorted as the fragment's arguments say. onCreateView reads those arguments.
 * The tab at position 0 starts loading at once, and other tabs fetch nothing until loadData is
 * called. Before the first page, a native ads manager is asked for ads, and getData runs whether
 * they load or fail. Each getData call requests 20 files at the current offset, appends them (plus
 * at most one ad row) to listitems and sets a new adapter over the whole list. Scrolling to the
 * very bottom fetches the next page while loadmore is set and no request is running; offset,
 * loadmore, onLoading, hasLoaded and hasFinished are shared by all these paths.
 */
package com.dorvivia.sharedpremium.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.adapter.ListFilesAdapter;
import com.dorvivia.sharedpremium.utils.FacebookNative;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.SmartFileList;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFileFragment extends Fragment {

    /**
     * Rows handed to the adapter, both file rows and ad rows, each a string map whose "content"
     * value tells them apart; the list only grows while this view lives.
     */
    private ArrayList<HashMap<String, String>> listitems;
    private Resources res;
    private GlobalUtils globalUtils;

    private LinearLayout info;
    private TextView textinfo;
    private RecyclerView recyclerView;
    private LinearLayoutManager linear;
    private ProgressBar progressBar;
    private NestedScrollView nestedScrollView;

    private FacebookNative facebookNative;
    private NativeAdsManager nativeAds;
    /**
     * Count of ad rows added so far; because it is checked against 10 before each increment, at
     * most 11 ad rows are added.
     */
    private int intAdContent = 0;

    /**
     * hasLoaded turns true as soon as getData starts, and hasFinished turns true once a non-empty
     * page has been shown; loadData does nothing when either is set.
     */
    private boolean hasLoaded = false;
    private boolean hasFinished = false;

    private String contentType;
    private String sortOrder;
    private String filetype;
    private int catId;

    /**
     * Offset of the next page to request; it moves on by 20 after each non-empty page until it
     * reaches maxOffset.
     */
    private int offset = 0;
    private int maxOffset = 500;
    /**
     * loadmore lets a scroll to the bottom fetch another page; onLoading is true from the start of
     * a request until its response, so scroll events during a request start nothing.
     */
    private boolean loadmore = false;
    private boolean onLoading = false;

    /**
     * Tab index from the arguments; only position 0 loads from onCreateView.
     */
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.list_files_fragment, container, false);

        res = getResources();

        globalUtils = new GlobalUtils(getActivity());
        globalUtils.setActivity(getActivity());

        info = (LinearLayout)view.findViewById(R.id.info);
        info.setVisibility(View.GONE);

        textinfo = (TextView)view.findViewById(R.id.textinfo);

        nestedScrollView = (NestedScrollView)view.findViewById(R.id.nestedScrollView);
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        linear = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        // With nested scrolling off, the outer NestedScrollView does the scrolling, which is why
        // the end-of-list check listens on it rather than on the RecyclerView.
        recyclerView.setNestedScrollingEnabled(false);

        Bundle bundle = this.getArguments();

        listitems = new ArrayList<>();
        // A view made again (the pager drops the views of pages it keeps off screen) starts with
        // an empty list, so its first page is fetched again.
        hasLoaded = false;
        hasFinished = false;
        offset = 0;

        if(bundle != null){

            contentType = bundle.getString("contentType");
            sortOrder = bundle.getString("sortOrder");
            // A category tab reads catId (0 if absent), and any other content type reads filetype;
            // getData builds its query from whichever one was read.
            if(StringUtils.equals(contentType,"category")){
                catId = bundle.getInt("catId", 0);
            }else{
                filetype = bundle.getString("filetype");
            }
            position = bundle.getInt("position", 0);

            if(!hasLoaded && !hasFinished){
                // Ads are requested before the first page so the first adapter can get the
                // manager. onAdsLoaded keeps the manager, onAdError leaves nativeAds null, and
                // both go on to getData.
                if(position == 0){
                    if(nativeAds == null){
                        progressBar.setVisibility(View.VISIBLE);
                        facebookNative = new FacebookNative(getActivity(), 10);
                        final NativeAdsManager fbManager = facebookNative.get();
                        fbManager.setListener(new NativeAdsManager.Listener() {
                            @Override
                            public void onAdsLoaded() {
                                nativeAds = fbManager;
                                getData();
                            }

                            @Override
                            public void onAdError(AdError adError) {
                                getData();
                            }

                        });
                        fbManager.loadAds();
                    }else{
                        getData();
                    }
                }
            }

            if(nestedScrollView != null){

                nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                        View view = v.getChildAt(v.getChildCount()-1);

                        // The last child is the scrolled content, and diff is how far its bottom
                        // lies below the visible bottom edge. For example, content bottom 3000,
                        // view height 1200 and scrollY 1800 give 0, which is the very end, and
                        // only then is a page fetched.
                        int diff = (view.getBottom()-(v.getHeight()+v.getScrollY()));

                        if (diff == 0){

                            if(loadmore){
                                if(!onLoading){
                                    getData();
                                }
                            }

                        }

                    }
                });

            }

        }else{

            // Without arguments, nothing is fetched and no scroll listener is set; only the error
            // panel shows.
            setError(res.getString(R.string.general_error, "Bundle Null"));

        }

        return view;
    }

    /**
     * Starts the first load for a tab that onCreateView did not load, going through the ad request
     * first if no ad manager is held yet; once getData has run, the hasLoaded guard makes further
     * calls do nothing.
     */
    public void loadData(){

        if(!hasLoaded && !hasFinished){
            progressBar.setVisibility(View.VISIBLE);
            if(nativeAds == null){
                facebookNative = new FacebookNative(getActivity(), 10);
                final NativeAdsManager fbManager = facebookNative.get();
                fbManager.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
                        nativeAds = fbManager;
                        getData();
                    }

                    @Override
                    public void onAdError(AdError adError) {
                        getData();
                    }

                });
                fbManager.loadAds();
            }else{
                getData();
            }
        }

    }

    public void getData(){

        // Set before the request goes out, so that loadData can't start a second first load while
        // this one is running.
        hasLoaded = true;

        String url;

        // For example, a category tab with catId 5 at offset 40 asks for category=5, its sort
        // order, limit 20 and offset 40; the values go into the query as they are.
        if(StringUtils.equals(contentType, "category")) {
            url = "http://www.4shared.com/web/rest/v1_1/files.json?category=" + catId + "&sort=" + sortOrder + "&limit=20&offset=" + offset;
        }else{
            url = "http://www.4shared.com/web/rest/v1_1/files.json?type=" + filetype + "&sort=" + sortOrder + "&limit=20&offset=" + offset;
        }

        SmartFileList smartFileList = new SmartFileList(getActivity(), url, new SmartFileList.ListResponse() {
            @Override
            public void onConnectionStart() {
                progressBar.setVisibility(View.VISIBLE);
                onLoading = true;
            }

            @Override
            public void onConnectionFinish(JSONObject content) {

                progressBar.setVisibility(View.GONE);
                onLoading = false;

                try{
                    if(content != null){
                        // An error response shows only on the first page. On later pages it is
                        // dropped and loadmore stays as it was, so the next scroll to the bottom
                        // asks for the same offset again.
                        if(content.has("error")){
                            String msg = content.getString("msg");
                            if(offset == 0){
                                setError(res.getString(R.string.general_error, msg));
                            }
                        }else{
                            if(content.has("files")){
                                JSONArray files = content.getJSONArray("files");

                                if(files.length() > 0){

                                    // Paging stops at maxOffset. A page fetched at 480 moves
                                    // offset to 500 and keeps loadmore; the page at 500 leaves
                                    // offset alone and clears loadmore, so at most 26 pages are
                                    // fetched.
                                    if(offset < maxOffset){
                                        offset = offset + 20;
                                        loadmore = true;
                                    }else{
                                        loadmore = false;
                                    }

                                    int fileCount = listitems.size();
                                    // randInt minus fileCount picks the index in this page after
                                    // which one ad row goes in. For example, 40 rows and a draw of
                                    // 47 put the ad after the 8th new file, at list index 48. A
                                    // draw that lands at or past this page's length adds no ad.
                                    int randInt = globalUtils.randInt(fileCount, fileCount+20);

                                    for(int i = 0; i < files.length(); i++){

                                        HashMap<String, String> map = new HashMap<String, String>();

                                        JSONObject data = files.getJSONObject(i);

                                        String id = data.getString("id");
                                        String name = data.getString("name");
                                        String size = data.getString("size");
                                        String modified = data.getString("modified");
                                        String hits = data.getString("downloads");
                                        // mimeType and thumbnailUrl are optional and default to an
                                        // empty string, and the thumbnail also stays empty when it
                                        // is JSON null. The other fields are required, and a
                                        // missing one throws into the catch below.
                                        String mimeType="";
                                            if(data.has("mimeType")){
                                            mimeType = data.getString("mimeType");
                                        }
                                        String thumbnailUrl="";
                                        if(data.has("thumbnailUrl") && !data.isNull("thumbnailUrl")){
                                            thumbnailUrl = data.getString("thumbnailUrl");
                                        }

                                        map.put("content","files");
                                        map.put("id", id);
                                        map.put("name", name);
                                        map.put("size", size);
                                        map.put("modified", modified);
                                        map.put("mimeType", mimeType);
                                        map.put("thumbnailUrl", thumbnailUrl);
                                        map.put("hits", hits);

                                        listitems.add(map);

                                        if(i==(randInt-fileCount)){
                                            // Ad rows are added only when the ads loaded, since
                                            // nativeAds is null otherwise.
                                            if(nativeAds != null){
                                                if(intAdContent <= 10){
                                                    intAdContent++;
                                                    HashMap<String, String> admap = new HashMap<String, String>();
                                                    admap.put("content","adcontent");
                                                    listitems.add(admap);
                                                }
                                            }
                                        }

                                    }

                                    // A new adapter over the full list is set after every page, so
                                    // the whole list is handed over again each time.
                                    ListFilesAdapter adapter = new ListFilesAdapter(getActivity(), listitems, res, globalUtils, nativeAds, facebookNative);
                                    recyclerView.setAdapter(adapter);

                                    hasFinished = true;

                                }else{
                                    // An empty first page shows the error panel; an empty later
                                    // page just ends paging.
                                    if(offset == 0){
                                        setError(res.getString(R.string.general_error, "Files is empty in this Tab"));
                                    }else{
                                        loadmore = false;
                                    }
                                }
                            }else{
                                if(offset == 0){
                                    setError(res.getString(R.string.general_error, "Files is empty in this Tab"));
                                }else{
                                    loadmore = false;
                                }
                            }
                        }
                    }else{
                        // A null response shows only on the first page; on later pages it is
                        // ignored and loadmore is left unchanged.
                        if(offset == 0){
                            setError(res.getString(R.string.general_error, "content Null"));
                        }
                    }

                }catch (JSONException e){
                    // offset has already moved on when a file of the first page fails, so
                    // hasFinished tells whether anything is shown yet.
                    if(!hasFinished){
                        setError(res.getString(R.string.general_error, e.getMessage()));
                    }
                }

            }
        });
        smartFileList.execute();

    }

    /**
     * Shows the info panel with the message and leaves the list as it is.
     */
    private void setError(String msg){

        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);

    }

}
