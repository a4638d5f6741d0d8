// Stand-in for the Facebook SDK's GraphRequest: there is no Graph server here, so every request answers with an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    /**
     * The token is ignored here.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The callback runs on the main thread with no object and an error response.
     */
    public void executeAsync() {
        FacebookRequestError error = new FacebookRequestError(
                new FacebookException("Graph request /me?" + parameters.keySet() + " failed: no Graph server"));
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(null, new GraphResponse(error)));
    }
}
