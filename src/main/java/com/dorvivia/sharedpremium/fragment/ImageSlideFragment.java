package com.dorvivia.sharedpremium.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.utils.Api4shared;
import com.dorvivia.sharedpremium.utils.SmartBitmap;
import com.dorvivia.sharedpremium.utils.SmartConnection;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of ImageSlider, built from the arguments "fileid", "filename" and "position". The
 * full-size image is found the way ViewFiles finds it: server action viewFiles gives url_thumb
 * and oauth_thumb, the file API answers with a redirect, and the redirect target is the image.
 */
public class ImageSlideFragment extends Fragment {

    private Context context;
    private Resources res;
    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView imageName;

    private String fileid;
    private String filename;
    private int position;
    private Bitmap bitmap;

    private boolean hasLoaded = false;
    private boolean loadRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.image_slide_fragment, container, false);

        context = getActivity();
        res = getResources();

        imageView = (ImageView)view.findViewById(R.id.imageView);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        imageName = (TextView)view.findViewById(R.id.imageName);

        Bundle bundle = this.getArguments();

        if(bundle != null){

            fileid = bundle.getString("fileid");
            filename = bundle.getString("filename");
            position = bundle.getInt("position", 0);
            imageName.setText(filename);

            // A view made again after its page was left shows the image already loaded. A page
            // given position 0 loads as soon as it is created, since ImageSlider calls loadData
            // only on a change of page.
            if(bitmap != null){
                imageView.setImageBitmap(bitmap);
            }else if(position == 0 || loadRequested){
                loadData();
            }

        }else{
            setError("Bundle Null");
        }

        return view;
    }

    /**
     * Entry point for pages other than the first. Called before the view exists, the load waits
     * for onCreateView; once a load has started, it does nothing.
     */
    public void loadData(){
        if(progressBar == null){
            loadRequested = true;
        }else if(!hasLoaded){
            getData();
        }
    }

    private void getData(){

        // Set first so onCreateView and loadData do not start a second load. A failure clears it,
        // so selecting the page again retries.
        hasLoaded = true;

        SmartPreferences smartPreferences = new SmartPreferences(context);
        JSONObject json = new JSONObject();
        try {
            json.put("action", "viewFiles");
            json.put("fileid", fileid);
            json.put("oauth_token", smartPreferences.get_oauth_token());
            json.put("oauth_token_secret", smartPreferences.get_oauth_token_secret());
            SmartConnection smartConnection = new SmartConnection(context, json.toString(), new SmartConnection.SmartResponse() {

                @Override
                public void onConnectionStart() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onConnectionFinish(JSONObject content) {
                    try {
                        if(content.optBoolean("error")){
                            setError(content.getString("msg"));
                        }else{
                            String xclient = content.getString("xclient");
                            String url_thumb = content.getString("url_thumb");
                            String oauth_thumb = content.getString("oauth_thumb");
                            getThumbLarge(url_thumb, oauth_thumb, xclient);
                        }
                    } catch (JSONException e) {
                        setError("getData 1 " + e.getMessage());
                    }
                }
            });
            smartConnection.execute();
        } catch (JSONException e) {
            setError("getData 2 " + e.getMessage());
        }
    }

    /**
     * Asks the file API for the full-size image; its "redirectUrl" is loaded as the bitmap.
     */
    private void getThumbLarge(String url_thumb, String oauth_thumb, String xclient){
        Api4shared api4shared = new Api4shared(context, url_thumb, oauth_thumb, xclient, new Api4shared.ApiResponse() {

            @Override
            public void onApiStart() {}

            @Override
            public void onApiFinish(JSONObject jsonData) {
                if(jsonData.has("redirectUrl")){
                    SmartBitmap smartBitmap = new SmartBitmap(context, jsonData.optString("redirectUrl"), true, new SmartBitmap.onBitmapResponse() {

                        @Override
                        public void onBitmapComplete(Bitmap bitmapImage, String errorMsg) {
                            if(bitmapImage != null){
                                bitmap = bitmapImage;
                                progressBar.setVisibility(View.GONE);
                                imageName.setText(filename);
                                imageView.setImageBitmap(bitmap);
                            }else{
                                setError(errorMsg);
                            }
                        }
                    });
                    smartBitmap.execute();
                }else{
                    setError(jsonData.optString("msg"));
                }
            }
        });
        api4shared.execute();
    }

    private void setError(String msg){
        hasLoaded = false;
        progressBar.setVisibility(View.GONE);
        imageName.setText(filename + "\n" + res.getString(R.string.general_error, msg));
    }
}
