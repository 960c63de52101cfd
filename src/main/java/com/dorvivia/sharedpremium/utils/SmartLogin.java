/*
 * Asks the server for a fresh OAuth token pair and stores it. The constructor sends a JSON body of
 * {"action":"getToken"} through SmartConnection. The reply arrives in the onConnectionFinish
 * callback, which checks it, saves the token and secret through SmartPreferences, and passes an
 * error flag with a message to the LoginResponse listener. When info is true, each outcome is also
 * shown as a long toast.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartLogin {
    private final Context context;
    private SmartPreferences smartPreferences;
    /**
     * When true, showInfo shows every outcome as a toast prefixed "Update Token ". When false,
     * outcomes go only to the listener.
     */
    private final Boolean info;
    private String errorInfo;

    public SmartLogin(Context context, Boolean info) {
        this.context = context;
        this.info = info;
        smartPreferences = new SmartPreferences(context);
        // The request starts here, so the listener must be registered through setLoginResponse
        // before any result is reported. The catch in getToken also calls loginResponse.
        getToken();
    }

    /**
     * Every path through this method, including the JSON failures, ends in exactly one showInfo
     * call and one listener call with the same text.
     */
    private void getToken() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "getToken");
            SmartConnection smartConnection = new SmartConnection(context,
                    json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {

                }

                @Override
                public void onConnectionFinish(JSONObject content) {
                    try {
                        if (content != null) {
                            // getBoolean throws JSONException if "error" is missing or not a
                            // boolean, so a malformed reply lands in the catch below rather than
                            // counting as success.
                            Boolean error = content.getBoolean("error");
                            if (error) {
                                String msg = content.getString("msg");
                                showInfo("Failed, " + msg);
                                loginResponse.onConnectionFinish(true, "Failed, " + msg);
                            } else {
                                // Both keys must be present. A reply carrying only one of them
                                // counts as a failure and leaves the stored pair unchanged.
                                if (content.has("oauth_token") && content.has("oauth_token_secret")) {
                                    String oauth_token = content.getString("oauth_token");
                                    String oauth_token_secret = content.getString("oauth_token_secret");
                                    // This saves and applies the pair together, so readers of
                                    // SmartPreferences see the new token and secret at the same
                                    // time.
                                    smartPreferences.update_oauth(oauth_token, oauth_token_secret);
                                    showInfo("Success");
                                    // This is the only branch that reports error false to the
                                    // listener.
                                    loginResponse.onConnectionFinish(false, "Update token success");
                                } else {
                                    showInfo("Failed, oauth not found");
                                    loginResponse.onConnectionFinish(true, "Failed, oauth not found");
                                }
                            }
                        } else {
                            showInfo("Failed, content null");
                            loginResponse.onConnectionFinish(true, "Failed, content null");
                        }

                    } catch (JSONException e) {
                        showInfo("Failed, " + e.getMessage());
                        loginResponse.onConnectionFinish(true, "Failed, " + e.getMessage());
                    }
                }
            });
            smartConnection.execute();
        } catch (JSONException e) {
            showInfo("Failed, " + e.getMessage());
            loginResponse.onConnectionFinish(true, "Failed, " + e.getMessage());
        }
    }

    public void setLoginResponse(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;
    }

    public LoginResponse loginResponse;

    /**
     * error true means the token was not updated. message then holds the reason, for example
     * "Failed, content null".
     */
    public interface LoginResponse {
        void onConnectionFinish(boolean error, String message);
    }

    private void showInfo(String msg) {
        if (info) {
            Toast.makeText(context, "Update Token "+msg, Toast.LENGTH_LONG).show();
        }
    }
}
