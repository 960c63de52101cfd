/*
 * Runs a paged file search for one query and shows the results in a list, with native ads placed
 * among the rows. The search takes two network steps: getApiData sends the query, category, offset
 * and stored OAuth tokens to SmartConnection, whose reply supplies the client, URL and signature
 * that get4shared hands to Api4shared. Each reply adds rows to listitems and sorts playable files
 * into videoList, audioList and imageList. Scrolling to the bottom asks for the next page, guarded
 * by loadmore and onLoading. The floating button then opens the player, the slider or a menu that
 * offers all three.
 */
package com.dorvivia.sharedpremium.fragment;

import android.app.Dialog;
import android.content.Intent;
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
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.activity.ImageSlider;
import com.dorvivia.sharedpremium.activity.MoviePlayer;
import com.dorvivia.sharedpremium.activity.MusicPlayer;
import com.dorvivia.sharedpremium.adapter.Search4sharedAdapter;
import com.dorvivia.sharedpremium.utils.Api4shared;
import com.dorvivia.sharedpremium.utils.FacebookNative;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.SmartConnection;
import com.dorvivia.sharedpremium.utils.SmartPreferences;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads "query", "categoryid" and "position" from its arguments; without a non-empty query it only
 * shows an error and never searches.
 */
public class Search4shared extends Fragment {

    private Resources res;
    private SmartPreferences smartPreferences;
    private GlobalUtils globalUtils;
    private LinearLayout info;
    private TextView textinfo;
    private NestedScrollView nestedScrollView;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayoutManager linear;
    private FloatingActionButton menuOption;

    /**
     * Rows handed to the adapter; each map's "content" value is "files" for a search hit or
     * "adcontent" for an ad slot. It grows across pages and is only emptied when the view is made
     * again.
     */
    private ArrayList<HashMap<String, String>> listitems;
    /**
     * Playable subsets of the hits, collected across pages in the key layout that the matching
     * player or slider expects.
     */
    private ArrayList<HashMap<String, String>> videoList;
    private ArrayList<HashMap<String, String>> audioList;
    private ArrayList<HashMap<String, String>> imageList;
    /**
     * Menu for category 0 that links to video, audio and images; it is built once per view and
     * refilled by menuDialog() before each toggle.
     */
    private Dialog menuDialog;

    private String query;
    private String oauth_token;
    private String oauth_token_secret;
    /**
     * Set after a non-empty page while offset is below maxOffset; the scroll listener fetches more
     * only while it is true.
     */
    private boolean loadmore = false;
    /**
     * True from onConnectionStart until the reply is handled, so reaching the bottom again does
     * not start a second request for the same offset.
     */
    private boolean onLoading = false;
    /**
     * Offset of the next page to request; it moves in steps of 20 to match the "limit" sent with
     * each request.
     */
    private int offset = 0;
    /**
     * Offsets 0, 20, …, 200 are requested: the reply for offset 180 moves offset to 200 and keeps
     * loadmore on. The reply for 200 is then not below the limit, so loadmore turns off after 11
     * pages.
     */
    private int maxOffset = 200;
    /**
     * 0 collects video, audio and images together; 1, 2 and 3 restrict collection and the button
     * to audio, video and images respectively.
     */
    private int categoryid = 0;
    /**
     * Ad rows added so far; the check `<= 10` lets at most 11 in.
     */
    private int intAdContent = 0;

    private FacebookNative facebookNative;
    /**
     * Stays null until the ads load, so on an ad error the list is filled with no ad rows.
     */
    private NativeAdsManager nativeAds;

    /**
     * hasLoaded turns true as soon as a request is sent, and hasFinished once a page has been
     * shown; loadData starts a search only while both are false.
     */
    private boolean hasLoaded = false;
    private boolean hasFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);

        res = getResources();
        smartPreferences = new SmartPreferences(getActivity());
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
        // Scrolling is left to the NestedScrollView, whose change listener is what detects the
        // bottom of the list.
        recyclerView.setNestedScrollingEnabled(false);
        menuOption = (FloatingActionButton) view.findViewById(R.id.menuOption);
        // Stays hidden until some reply has put at least one playable file into the media lists.
        menuOption.setVisibility(View.GONE);

        listitems = new ArrayList<HashMap<String, String>>();
        videoList = new ArrayList<HashMap<String, String>>();
        audioList = new ArrayList<HashMap<String, String>>();
        imageList = new ArrayList<HashMap<String, String>>();
        // A view made again (the pager drops the views of pages it keeps off screen) starts with
        // empty lists, so its first page is fetched again.
        hasLoaded = false;
        hasFinished = false;
        offset = 0;

        menuDialog = new Dialog(getActivity());
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.menu_search);

        Bundle bundle = getArguments();
        if (bundle != null) {
            query = bundle.getString("query");
            if (query != null && !query.isEmpty()) {
                oauth_token = smartPreferences.get_oauth_token();
                oauth_token_secret = smartPreferences.get_oauth_token_secret();
                categoryid = bundle.getInt("categoryid");
                int position = bundle.getInt("position");

                if (!hasLoaded && !hasFinished) {
                    // Only the page at position 0 starts searching here; other positions wait for
                    // loadData.
                    if (position == 0) {
                        progressBar.setVisibility(View.VISIBLE);

                        // Ads are requested before the first page, and both callbacks go on to
                        // getApiData, so a failed ad load still leads to the search.
                        if (nativeAds == null) {
                            facebookNative = new FacebookNative(getActivity(), 10);
                            final NativeAdsManager fbManager = facebookNative.get();
                            fbManager.setListener(new NativeAdsManager.Listener() {
                                @Override
                                public void onAdsLoaded() {
                                    nativeAds = fbManager;
                                    getApiData();
                                }

                                @Override
                                public void onAdError(AdError adError) {
                                    getApiData();
                                }
                            });
                            fbManager.loadAds();
                        } else {
                            getApiData();
                        }
                    }
                }

                if (nestedScrollView != null) {
                    nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            View view = v.getChildAt(v.getChildCount() - 1);
                            // This is the distance from the bottom of the last child to the bottom
                            // of the visible area. For example, a child bottom of 3000 with a
                            // height of 1200 scrolled to 1800 gives 0.
                            int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));

                            // if diff is zero, then the bottom has been reached
                            if (diff == 0 && loadmore && !onLoading) {
                                // loadmore stops paging past maxOffset or after an empty page, and
                                // onLoading stops a repeat while a request is running.
                                getApiData();
                            }
                        }
                    });
                }
            } else {
                // The list stays empty and no scroll listener is set, so nothing is ever fetched
                // for this view.
                setError("query null");
            }
        } else {
            setError("bundle null");
        }
        return view;
    }

    /**
     * Same start as the position 0 path in onCreateView; after the first request, hasLoaded makes
     * further calls do nothing.
     */
    public void loadData() {
        if (!hasLoaded && !hasFinished) {
            progressBar.setVisibility(View.VISIBLE);

            if (nativeAds == null) {
                facebookNative = new FacebookNative(getActivity(), 10);
                final NativeAdsManager fbManager = facebookNative.get();
                fbManager.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
                        nativeAds = fbManager;
                        getApiData();
                    }

                    @Override
                    public void onAdError(AdError adError) {
                        getApiData();
                    }
                });
                fbManager.loadAds();
            } else {
                getApiData();
            }
        }
    }

    /**
     * Starts the first of the two network steps for the current offset; the reply flows on to
     * get4shared on success.
     */
    private void getApiData() {
        // Set before any reply arrives, so loadData called again while the first page is still
        // loading does not send it twice.
        hasLoaded = true;
        try {
            JSONObject json = new JSONObject();
            json.put("action", "searchFiles");
            json.put("query", query);
            json.put("category", categoryid);
            json.put("offset", offset);
            // Must stay equal to the step added to offset in get4shared, or pages would overlap or
            // skip files.
            json.put("limit", 20);
            json.put("oauth_token", oauth_token);
            json.put("oauth_token_secret", oauth_token_secret);

            // The JSON string built above is the request body; the reply carries what Api4shared
            // needs to make the actual search call.
            SmartConnection smartConnection = new SmartConnection(getActivity(), json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {
                    progressBar.setVisibility(View.VISIBLE);
                    onLoading = true;
                }

                @Override
                public void onConnectionFinish(JSONObject content) {
                    try {
                        String xclient = content.getString("xclient");
                        String apiurl = content.getString("apiurl");
                        String oauth = content.getString("oauth");
                        // Progress and onLoading stay as they are here; get4shared's finish
                        // handler clears them.
                        get4shared(xclient, apiurl, oauth);
                    } catch (JSONException e) {
                        progressBar.setVisibility(View.GONE);
                        onLoading = false;
                        // A failed first page says why, like the other errors below.
                        if (offset == 0) {
                            // Later pages fail silently, leaving what is already listed and
                            // letting a new scroll to the bottom retry the same offset.
                            setError(e.getMessage());
                        }
                    }
                }
            });
            smartConnection.execute();
        } catch (JSONException e) {

        }
    }

    /**
     * Second network step: runs the search call and turns each returned file into a list row, a
     * media entry and, once per page at most, an ad slot.
     */
    private void get4shared(String xclient, String apiurl, String oauth) {
        Api4shared api4shared = new Api4shared(getActivity(), apiurl, oauth, xclient, new Api4shared.ApiResponse() {
            @Override
            public void onApiStart() {
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                progressBar.setVisibility(View.GONE);
                // Cleared even for a null reply, so a later scroll to the bottom can try the same
                // offset again.
                onLoading = false;

                if (jsonData != null) {
                    try {
                        if (jsonData.has("files")) {
                            JSONArray files = jsonData.getJSONArray("files");
                            if (files.length() > 0) {
                                // Offset moves on before the rows are parsed, so a page that fails
                                // halfway through is not requested again.
                                if (offset < maxOffset) {
                                    offset = offset + 20;
                                    loadmore = true;
                                } else {
                                    loadmore = false;
                                }

                                final int fileCount = listitems.size();
                                // Picks an ad position for this page relative to the rows already
                                // listed. With 40 rows listed and a pick of 47, the ad follows the
                                // hit at index 7 of this page.
                                final int randInt = globalUtils.randInt(fileCount, (fileCount + 20));

                                for (int i = 0; i < files.length(); i++) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    JSONObject data = files.getJSONObject(i);
                                    final String id = data.getString("id");
                                    final String name = data.getString("name");
                                    final String size = data.getString("size");
                                    final String modified = data.getString("modified");
                                    final String hits = data.getString("downloads");

                                    // Files without a mimeType stay out of every media list but
                                    // are still listed.
                                    String mimeType = "";
                                    if (data.has("mimeType")) {
                                        mimeType = data.getString("mimeType");
                                    }

                                    String thumbnailUrl = "";
                                    if (data.has("thumbnailUrl") && !data.isNull("thumbnailUrl")) {
                                        thumbnailUrl = data.getString("thumbnailUrl");
                                    }

                                    String previewUrl = "";
                                    if (data.has("previewUrl") && !data.isNull("previewUrl")) {
                                        previewUrl = data.getString("previewUrl");
                                    }

                                    if (!mimeType.isEmpty()) {
                                        // Video needs a previewUrl to be played; files whose
                                        // mimeType starts with "video/" but lack one are only
                                        // listed.
                                        if (categoryid == 0 || categoryid == 2) {
                                            if (StringUtils.startsWithIgnoreCase(mimeType, "video/") && !previewUrl.isEmpty()) {
                                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                                hashMap.put("videoId", id);
                                                hashMap.put("videoUrl", previewUrl);
                                                hashMap.put("fileName", name);
                                                hashMap.put("thumbUrl", thumbnailUrl);
                                                videoList.add(hashMap);
                                            }
                                        }

                                        if (categoryid == 0 || categoryid == 1) {
                                            if (StringUtils.startsWithIgnoreCase(mimeType, "audio/") && !previewUrl.isEmpty()) {
                                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                                hashMap.put("audioID", id);
                                                hashMap.put("audioUrl", previewUrl);
                                                hashMap.put("audioTitle", name);
                                                hashMap.put("audioThumb", thumbnailUrl);
                                                audioList.add(hashMap);
                                            }
                                        }

                                        if (categoryid == 0 || categoryid == 3) {
                                            // Images need a thumbnailUrl rather than a previewUrl;
                                            // only the id and name go to the slider.
                                            if (StringUtils.startsWithIgnoreCase(mimeType, "image/") && !thumbnailUrl.isEmpty()) {
                                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                                hashMap.put("fileid", id);
                                                hashMap.put("filename", name);
                                                imageList.add(hashMap);
                                            }
                                        }
                                    }

                                    map.put("content", "files");
                                    map.put("id", id);
                                    map.put("name", name);
                                    map.put("size", size);
                                    map.put("modified", modified);
                                    map.put("mimeType", mimeType);
                                    map.put("thumbnailUrl", thumbnailUrl);
                                    map.put("hits", hits);
                                    listitems.add(map);

                                    // If the pick minus the earlier row count is outside this
                                    // page's indexes, no ad is placed for the page.
                                    if (i == randInt - fileCount) {
                                        // An ad row goes in only once ads have loaded and fewer
                                        // than 11 have been placed so far.
                                        if (nativeAds != null && intAdContent <= 10) {
                                            intAdContent = intAdContent + 1;
                                            HashMap<String, String> admap = new HashMap<String, String>();
                                            admap.put("content", "adcontent");
                                            listitems.add(admap);
                                        }
                                    }
                                }

                                // The lists hold every page so far, so the button stays shown once
                                // any page has produced a playable file.
                                if (videoList.size() != 0 || audioList.size() != 0 || imageList.size() != 0) {
                                    menuOption.setVisibility(View.VISIBLE);

                                    // Category 0 keeps the button's icon from the layout; the
                                    // other categories show the icon of their media type.
                                    if (categoryid == 2) {
                                        menuOption.setImageResource(R.drawable.ic_action_play_over_video_light);
                                    } else if (categoryid == 1) {
                                        menuOption.setImageResource(R.drawable.ic_action_play_light);
                                    } else if (categoryid == 3) {
                                        menuOption.setImageResource(R.drawable.ic_action_picture_light);
                                    }

                                    // Set again after every page, replacing the earlier listener;
                                    // the click reads the lists as they are at that moment.
                                    menuOption.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (categoryid == 2) {
                                                videoData(null);
                                            } else if (categoryid == 1) {
                                                audioData(null, null, null);
                                            } else if (categoryid == 3) {
                                                imageData(null, null, null, null);
                                            } else if (categoryid == 0) {
                                                // The menu rows are refreshed from the current lists
                                                // before the dialog is toggled open or closed.
                                                menuDialog();
                                                if (menuDialog.isShowing()) {
                                                    menuDialog.dismiss();
                                                } else {
                                                    menuDialog.show();
                                                }
                                            }
                                        }
                                    });
                                }

                                // A new adapter gets the whole accumulated list after each page,
                                // together with the ads manager, which is null when ads failed.
                                Search4sharedAdapter adapter = new Search4sharedAdapter(getActivity(), listitems, globalUtils,
                                        res, nativeAds, facebookNative);
                                recyclerView.setAdapter(adapter);
                                // Any later failure in parsing no longer replaces the list with an
                                // error message.
                                hasFinished = true;
                            } else {
                                // An empty first page means no results for the query; an empty
                                // later page only ends paging.
                                if (offset == 0) {
                                    setError(res.getString(R.string.search_notfound, query));
                                } else {
                                    loadmore = false;
                                }
                            }
                        } else {
                            if (offset == 0) {
                                setError("files not found");
                            }
                        }
                    } catch (JSONException e) {
                        // offset has already moved on when a row of the first page fails, so
                        // hasFinished tells whether anything is shown yet.
                        if (!hasFinished) {
                            setError(e.getMessage());
                        }
                    }
                }
            }
        });
        api4shared.execute();
    }

    /**
     * The calls run video, audio, image in this order because audioData reads the visibility that
     * videoData set. imageData reads both, to decide whether a separator line goes above its row.
     */
    private void menuDialog() {
        RelativeLayout contentVideo = (RelativeLayout) menuDialog.findViewById(R.id.contentVideo);
        videoData(contentVideo);
        // Separators start hidden and are shown only when a visible row sits above them.
        View lineAudio = menuDialog.findViewById(R.id.lineAudio);
        lineAudio.setVisibility(View.GONE);
        RelativeLayout contentAudio = (RelativeLayout) menuDialog.findViewById(R.id.contentAudio);
        audioData(contentVideo, lineAudio, contentAudio);
        View lineImage = menuDialog.findViewById(R.id.lineImage);
        lineImage.setVisibility(View.GONE);
        RelativeLayout contentImage = (RelativeLayout) menuDialog.findViewById(R.id.contentImage);
        imageData(contentVideo, lineImage, contentAudio, contentImage);
    }

    /**
     * With a dialog row, it shows the row and makes a tap open the player. With null, it opens the
     * player at once, or toasts when there is no video.
     */
    private void videoData(RelativeLayout contentVideo) {
        if (videoList.size() > 0) {
            try {
                if (contentVideo != null) {
                    contentVideo.setVisibility(View.VISIBLE);
                }

                // Built from the list at call time, so a row's tap plays the videos known when the
                // menu was last refreshed, not pages loaded after that.
                final JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();

                for (int i = 0; i < videoList.size(); i++) {
                    HashMap<String, String> map = videoList.get(i);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("videoId", map.get("videoId"));
                    jsonObject.put("videoUrl", map.get("videoUrl"));
                    jsonObject.put("fileName", map.get("fileName"));
                    jsonObject.put("thumbUrl", map.get("thumbUrl"));
                    array.put(jsonObject);
                }

                if (array.length() > 0) {
                    object.put("videoList", array);
                    if (contentVideo != null) {
                        contentVideo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (menuDialog.isShowing()) {
                                    menuDialog.dismiss();
                                }

                                Intent intent = new Intent(getActivity(), MoviePlayer.class);
                                intent.putExtra("videoList", object.toString());
                                // Playback starts at the first video of the list.
                                intent.putExtra("videoPosition", 0);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                            }
                        });
                    } else {
                        Intent intent = new Intent(getActivity(), MoviePlayer.class);
                        intent.putExtra("videoList", object.toString());
                        intent.putExtra("videoPosition", 0);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                } else {
                    if (contentVideo != null) {
                        contentVideo.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getActivity(), res.getString(R.string.search_playvideoerror), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                if (contentVideo != null) {
                    contentVideo.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getActivity(), res.getString(R.string.search_playvideoerror), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (contentVideo != null) {
                contentVideo.setVisibility(View.GONE);
            } else {
                Toast.makeText(getActivity(), res.getString(R.string.search_playvideoerror), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * If contentAudio is non-null, contentVideo and lineAudio must be too, since their visibility
     * is read and set here. menuDialog passes all three, and the button passes all null.
     */
    private void audioData(RelativeLayout contentVideo, View lineAudio, RelativeLayout contentAudio) {
        if (audioList.size() > 0) {
            try {
                if (contentAudio != null) {
                    // The separator shows only when the video row above is visible.
                    if (contentVideo.getVisibility() == View.VISIBLE) {
                        lineAudio.setVisibility(View.VISIBLE);
                    }
                    contentAudio.setVisibility(View.VISIBLE);
                }

                final JSONObject object = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < audioList.size(); i++) {
                    HashMap<String, String> map = audioList.get(i);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("audioID", map.get("audioID"));
                    jsonObject.put("audioUrl", map.get("audioUrl"));
                    jsonObject.put("audioTitle", map.get("audioTitle"));
                    jsonObject.put("audioThumb", map.get("audioThumb"));
                    jsonArray.put(jsonObject);
                }

                if (jsonArray.length() > 0) {
                    object.put("audioData", jsonArray);
                    if (contentAudio != null) {
                        contentAudio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (menuDialog.isShowing()) {
                                    menuDialog.dismiss();
                                }

                                Intent intent = new Intent(getActivity(), MusicPlayer.class);
                                // The list is sent under "audioList" although the JSON key inside
                                // it is "audioData".
                                intent.putExtra("audioList", object.toString());
                                intent.putExtra("audioPosition", 0);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                            }
                        });
                    } else {
                        Intent intent = new Intent(getActivity(), MusicPlayer.class);
                        intent.putExtra("audioList", object.toString());
                        intent.putExtra("audioPosition", 0);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }
                } else {
                    if (contentAudio != null) {
                        contentAudio.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getActivity(), res.getString(R.string.search_playaudioerror), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                if (contentAudio != null) {
                    contentAudio.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getActivity(), res.getString(R.string.search_playaudioerror), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (contentAudio != null) {
                contentAudio.setVisibility(View.GONE);
            } else {
                Toast.makeText(getActivity(), res.getString(R.string.search_playaudioerror), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Follows the pattern of audioData; when contentImage is non-null, the other three views must
     * be non-null as well.
     */
    private void imageData(RelativeLayout contentVideo, View lineImage, RelativeLayout contentAudio, RelativeLayout contentImage) {
        if (imageList.size() > 0) {
            try {
                if (contentImage != null) {
                    // The separator is needed when either row above it is visible.
                    if (contentVideo.getVisibility() == View.VISIBLE || contentAudio.getVisibility() == View.VISIBLE) {
                        lineImage.setVisibility(View.VISIBLE);
                    }
                    contentImage.setVisibility(View.VISIBLE);
                }

                final JSONObject object = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < imageList.size(); i++) {
                    HashMap<String, String> map = imageList.get(i);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("fileid", map.get("fileid"));
                    jsonObject.put("filename", map.get("filename"));
                    jsonArray.put(jsonObject);
                }

                if (jsonArray.length() > 0) {
                    object.put("imageData", jsonArray);
                    if (contentImage != null) {
                        contentImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (menuDialog.isShowing()) {
                                    menuDialog.dismiss();
                                }

                                Intent intent = new Intent(getActivity(), ImageSlider.class);
                                // The slider receives only ids and names; it has no position
                                // extra, unlike the two players.
                                intent.putExtra("imageList", object.toString());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                            }
                        });
                    } else {
                        Intent intent = new Intent(getActivity(), ImageSlider.class);
                        intent.putExtra("imageList", object.toString());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }

                } else {
                    if (contentImage != null) {
                        contentImage.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getActivity(), res.getString(R.string.search_playimageerror), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                if (contentImage != null) {
                    contentImage.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getActivity(), res.getString(R.string.search_playimageerror), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (contentImage != null) {
                contentImage.setVisibility(View.GONE);
            } else {
                Toast.makeText(getActivity(), res.getString(R.string.search_playimageerror), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The message replaces any earlier one; the info panel is never hidden again once this has
     * run.
     */
    private void setError(String msg) {
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }
}
