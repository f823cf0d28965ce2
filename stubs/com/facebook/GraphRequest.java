// Stand-in for the Facebook Android SDK (com.facebook): sign-in never succeeds here; members as the app calls them.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * A request to the Facebook Graph API. This stand-in reaches no server: a request is only ever
 * built from a signed-in token, which is never issued here, so executeAsync sends nothing and does
 * not call back.
 */
public class GraphRequest {

    /** Receives the "me" object of newMeRequest. */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void executeAsync() {
        // No Graph API here; see the class comment.
    }
}
