/*
 * Downloads one image over HTTP on a background thread. It hands the decoded Bitmap, or null, to
 * an onBitmapResponse callback on the UI thread, together with an error text. The outer task makes
 * the first attempt. If that yields null and secondBitmap is true, onPostExecute starts the inner
 * SecondConnection task, which repeats the same request once and always reports its own outcome.
 * Both tasks write the shared errorMsg field, so the callback and getError see whatever message
 * the latest failing attempt left.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SmartBitmap extends AsyncTask<Bitmap,Void,Bitmap>{

    private final Context context;
    private final onBitmapResponse bitmapResponse;
    private final String link;
    private final String userAgent;
    private String errorMsg;
    private final Boolean secondBitmap;

    /**
     * The user agent is read once, on the calling thread, and both background attempts reuse it.
     */
    public SmartBitmap(Context context, String link, Boolean secondBitmap, final onBitmapResponse bitmapResponse) {

        this.context = context;
        this.link = link;
        this.bitmapResponse = bitmapResponse;
        this.secondBitmap = secondBitmap;

        GlobalUtils globalUtils = new GlobalUtils(context);
        userAgent = globalUtils.getUA();

    }

    @Override
    protected Bitmap doInBackground(Bitmap... bitmaps) {

        // A null or empty link makes no request and returns null with errorMsg still null. With
        // secondBitmap false the callback therefore gets (null, null). With it true, the retry's
        // new URL throws and the callback gets (null, "MalformedURLException").
        if (link != null && !link.isEmpty()) {

            try {

                URL url = new URL(link);

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestProperty("User-Agent",userAgent);
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                httpURLConnection.connect();

                int status = httpURLConnection.getResponseCode();
                // getInputStream throws for error statuses such as 404. Those failures land in the
                // IOException catch with its generic text rather than in the detailed else branch.
                InputStream inputStream = httpURLConnection.getInputStream();

                if ( status == HttpURLConnection.HTTP_OK && inputStream != null ){
                    // decodeStream returns null when the bytes are not a decodable image. That
                    // also counts as a failure and can trigger the retry, with errorMsg left
                    // unchanged.
                    return BitmapFactory.decodeStream(inputStream);
                }else{
                    // Reached when the stream opens but the status is not exactly 200, for example
                    // 204. The message combines the status, the content type and the server's
                    // reason phrase on separate lines.
                    errorMsg = "Status " + status + "\n"
                            + "Content Type " + httpURLConnection.getContentType() + "\n"
                            + " Msg " + httpURLConnection.getResponseMessage();
                    return null;
                }


            } catch (MalformedURLException e) {
                // catch for URL url
                errorMsg = "MalformedURLException";
            } catch (IOException e) {
                // catch for HttpURLConnection
                errorMsg = "IOException";
            }

        }

        return null;

    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // The retry runs only on a null result. A successful first bitmap, or secondBitmap false,
        // goes straight to the callback.
        if (bitmap == null && secondBitmap){
            SecondConnection secondConnection = new SecondConnection();
            secondConnection.execute();
        }else{
            bitmapResponse.onBitmapComplete(bitmap, errorMsg);
        }

    }


    /**
     * Reads link and userAgent from the enclosing instance and repeats the first request
     * unchanged, with no delay. Its onPostExecute never starts another task, so there is at most
     * one retry.
     */
    private class SecondConnection extends AsyncTask<Bitmap,Void,Bitmap> {

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {

            try {

                URL url = new URL(link);

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestProperty("User-Agent",userAgent);
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                httpURLConnection.connect();

                int status = httpURLConnection.getResponseCode();
                InputStream inputStream = httpURLConnection.getInputStream();

                if ( status == HttpURLConnection.HTTP_OK && inputStream != null ){
                    return BitmapFactory.decodeStream(inputStream);
                }else{
                    errorMsg = "Status " + status + "\n"
                            + "Content Type " + httpURLConnection.getContentType() + "\n"
                            + " Msg " + httpURLConnection.getResponseMessage();
                    return null;
                }


            } catch (MalformedURLException e) {
                // catch for URL url
                errorMsg = "MalformedURLException";
            } catch (IOException e) {
                // catch for HttpURLConnection
                errorMsg = "IOException";
            }

            return null;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            bitmapResponse.onBitmapComplete(bitmap, errorMsg);

        }
    }






    /**
     * return error message if onPostExecute bitmap is null
     *
     * @return msg error
     */
    public String getError() {

        // Holds null until an attempt has failed, and stays null when the first attempt succeeds.
        return errorMsg;

    }


    /**
     * onBitmapComplete runs on the UI thread with either a bitmap or null, plus an error text that
     * may itself be null.
     */
    public interface onBitmapResponse{
        void onBitmapComplete(Bitmap bitmap, String error);
    }



}
