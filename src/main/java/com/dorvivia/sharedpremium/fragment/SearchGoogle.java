/*
 * Shows search results for the query in the fragment arguments as a list, fetched page by page
 * through GoogleConnect and mixed with native ad rows. A fetch starts from onCreateView for the
 * fragment at position 0, or from loadData otherwise. Both paths first try to load native ads and
 * then call getGoogleData, whether or not the ads arrive. Each reply appends its rows to listitems
 * and sets a fresh adapter. Scrolling to the exact bottom fetches the next page while loadmore is
 * set and no request is running, and errors show a message in the info panel.
 */
package com.dorvivia.sharedpremium.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import com.dorvivia.sharedpremium.adapter.SearchFileAdapter;
import com.dorvivia.sharedpremium.utils.FacebookNative;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.GoogleConnect;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGoogle extends Fragment {
    private GlobalUtils globalUtils;
    private Resources res;
    private LinearLayout info;
    private TextView textinfo;
    private NestedScrollView nestedScrollView;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayoutManager linear;
    private FloatingActionButton menuOption;
    private String query, sortType;
    /**
     * Set after a non-empty page while the page limit is not reached; the scroll listener fetches
     * only while it is true.
     */
    private boolean loadmore = false;
    /**
     * Index of the next page to request; it rises after each non-empty reply and stops at 4, so
     * pages 0 to 4 are the most ever fetched.
     */
    private int page = 0;
    /**
     * True from onConnect until onResult, so the scroll listener cannot start a second request
     * while one is running.
     */
    private boolean onLoading = false;
    /**
     * Set as soon as a fetch starts, so loadData and onCreateView never start the first page
     * twice.
     */
    private boolean hasLoaded = false;
    /**
     * Set once a page with results has been shown; together with hasLoaded it keeps loadData from
     * running again.
     */
    private boolean hasFinished = false;
    /**
     * Holds the ads manager only after its ads have loaded; while it is null no ad rows are added,
     * and the next first load makes a new manager.
     */
    private NativeAdsManager nativeAds;
    private FacebookNative facebookNative;
    /**
     * Result rows and ad rows in display order; each row's dataType, content or adcontent, tells
     * the adapter which kind it is.
     */
    private ArrayList<HashMap<String, String>> listitems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        res = getResources();

        globalUtils = new GlobalUtils(getActivity());
        globalUtils.setActivity(getActivity());

        info = (LinearLayout) view.findViewById(R.id.info);
        info.setVisibility(View.GONE);
        textinfo = (TextView) view.findViewById(R.id.textinfo);
        nestedScrollView = (NestedScrollView) view.findViewById(R.id.nestedScrollView);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);

        menuOption = (FloatingActionButton) view.findViewById(R.id.menuOption);
        menuOption.setVisibility(View.GONE);

        listitems = new ArrayList<>();
        // A view made again (the pager drops the views of pages it keeps off screen) starts with
        // an empty list, so its first page is fetched again.
        hasLoaded = false;
        hasFinished = false;
        page = 0;

        Bundle bundle = getArguments();
        if (bundle != null) {
            query = bundle.getString("query");
            if (query != null && !query.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
                sortType = bundle.getString("sortType");
                final int position = bundle.getInt("position");

                // Only the fragment at position 0 fetches here, and the others start through
                // loadData; the flags were just reset, so this passes for every new view at
                // position 0.
                if (!hasLoaded && !hasFinished && position == 0) {
                    // An ads manager kept from an earlier view of this fragment is reused, and the
                    // results are fetched at once.
                    if (nativeAds == null) {
                        facebookNative = new FacebookNative(getActivity(), 10);
                        final NativeAdsManager fbManager = facebookNative.get();
                        fbManager.setListener(new NativeAdsManager.Listener() {
                            @Override
                            public void onAdsLoaded() {
                                nativeAds = fbManager;
                                getGoogleData();
                            }


                            @Override
                            public void onAdError(AdError adError) {
                                // A failed ad load still fetches the results; nativeAds stays
                                // null, so this list gets no ad rows.
                                getGoogleData();
                            }
                        });
                        fbManager.loadAds();
                    } else {
                        getGoogleData();
                    }
                }

                if (nestedScrollView != null) {
                    nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            // diff is how far the last child's bottom lies below the visible
                            // bottom, e.g. a child bottom of 3000 with height 800 and scrollY 2200
                            // gives 0, the only value that triggers a fetch.
                            View view = v.getChildAt(v.getChildCount() - 1);
                            int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));

                            if (diff == 0) {
                                if (loadmore && !onLoading) {
                                    getGoogleData();
                                }
                            }
                        }
                    });
                }
            } else {
                setError("query null");
            }
        } else {
            setError("bundle null");
        }

        return view;
    }

    /**
     * Starts the first fetch for a fragment not at position 0, with the same ads-then-results
     * order as onCreateView. It does nothing once a fetch has started or a page has been shown,
     * and it needs query and the views set by onCreateView, so it must run after that.
     */
    public void loadData() {
        if (!hasLoaded && !hasFinished) {
            if (nativeAds == null) {
                facebookNative = new FacebookNative(getActivity(), 10);
                final NativeAdsManager fbManager = facebookNative.get();
                fbManager.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
                        nativeAds = fbManager;
                        getGoogleData();
                    }


                    @Override
                    public void onAdError(AdError adError) {
                        getGoogleData();
                    }
                });
                fbManager.loadAds();
            } else {
                getGoogleData();
            }
        }
    }

    /**
     * Requests page number page for query and sortType; the callback builds rows into listitems,
     * so every call appends to what earlier pages left there.
     */
    private void getGoogleData() {
        hasLoaded = true;
        GoogleConnect googleConnect = new GoogleConnect(getActivity(), query, page, sortType, globalUtils, new GoogleConnect.OnConnectResponse() {
            @Override
            public void onConnect() {
                progressBar.setVisibility(View.VISIBLE);
                onLoading = true;
            }


            @Override
            public void onResult(JSONObject jsonObject) {
                progressBar.setVisibility(View.GONE);
                onLoading = false;
                try {
                    if (jsonObject != null) {
                        if (jsonObject.has("results")) {
                            JSONArray results = jsonObject.getJSONArray("results");
                            int resultscount = results.length();

                            // An empty first page shows the not-found message; an empty later page
                            // only stops further loading.
                            if (resultscount == 0) {
                                if (page == 0) {
                                    setError(res.getString(R.string.search_notfound, query));
                                } else {
                                    loadmore = false;
                                }
                            } else {
                                // Trace: a non-empty page 3 sets page to 4 and loadmore to true; a
                                // non-empty page 4 leaves page at 4 and sets loadmore to false.
                                if (page < 4) {
                                    page++;
                                    loadmore = true;
                                } else {
                                    loadmore = false;
                                }

                                // Insert the native ad slot at a random position within this page
                                final int fileCount = listitems.size();
                                // fileCount is the full list size, earlier ad rows included, and
                                // randInt is taken from globalUtils.randInt with bounds fileCount
                                // and fileCount + 20.
                                final int randInt = globalUtils.randInt(fileCount, fileCount + 20);

                                for (int i = 0; i < resultscount; i++) {
                                    HashMap<String, String> map = new HashMap<>();
                                    JSONObject item = results.getJSONObject(i);
                                    // getString throws JSONException when a result lacks this key
                                    // or unescapedUrl; the loop then ends in the catch below, with
                                    // this page's earlier rows already in listitems.
                                    String titleNoFormatting = item.getString("titleNoFormatting");
                                    String unescapedUrl = item.getString("unescapedUrl");
                                    String thumb = "";

                                    if (item.has("richSnippet")) {
                                        JSONObject richSnippet = item.getJSONObject("richSnippet");
                                        // isNull is also true for a missing cseImage key, so only
                                        // a present, non-null image gives a thumbnail.
                                        if (!richSnippet.isNull("cseImage")) {
                                            thumb = richSnippet.getJSONObject("cseImage").getString("src");
                                        }
                                    }
                                    String filetype = globalUtils.FileType(unescapedUrl);
                                    titleNoFormatting = titleNoFormatting.replace("_", " ");

                                    map.put("dataType", "content");
                                    map.put("titleNoFormatting", titleNoFormatting);
                                    map.put("unescapedUrl", unescapedUrl);
                                    map.put("filetype", filetype);
                                    // A thumbnail whose URL contains the static host named here is
                                    // stored as empty, the same as a missing one.
                                    if (!thumb.isEmpty() && !thumb.contains("static.4shared.com")) {
                                        map.put("thumb", thumb);
                                    } else {
                                        map.put("thumb", "");
                                    }
                                    listitems.add(map);
                                    // The ad row follows the result whose index equals randInt
                                    // minus fileCount: with fileCount 10 and randInt 17 it comes
                                    // after the eighth result, at list index 18. An offset past
                                    // this page's last result gives the page no ad.
                                    if (i == randInt - fileCount) {
                                        if (nativeAds != null) {
                                            HashMap<String, String> admap = new HashMap<>();
                                            admap.put("dataType", "adcontent");
                                            listitems.add(admap);
                                        }
                                    }
                                }
                                // A new adapter over the whole list is set after each page, so the
                                // earlier rows are shown again together with the new ones.
                                SearchFileAdapter adapter = new SearchFileAdapter(getActivity(), listitems, res, globalUtils, nativeAds, facebookNative);
                                recyclerView.setAdapter(adapter);
                                hasFinished = true;
                            }
                        } else {
                            // A reply without results on a later page changes nothing: loadmore
                            // stays true, so reaching the bottom again asks for the same page.
                            if (page == 0) {
                                setError("key result not found");
                            }
                        }
                    } else {
                        if (page == 0) {
                            setError("jsonObject null");
                        }
                    }
                } catch (JSONException e) {
                    // page has already moved on when a result of the first page fails, so
                    // hasFinished tells whether anything is shown yet.
                    if (!hasFinished) {
                        setError(e.getMessage());
                    }
                }
            }
        });
        googleConnect.execute();
    }

    /**
     * Shows msg in the info panel; the list and the progress bar are left as they are.
     */
    private void setError(String msg) {
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }
}
