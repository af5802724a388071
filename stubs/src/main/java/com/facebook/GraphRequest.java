// Stand-in for the Facebook Android SDK's GraphRequest, because Facebook's service cannot be
// reached here. A /me request is answered by the stand-in account (StandInAccount) for the current
// access token, with the "fields" asked for; a token that is not the current one gets an error and
// no object. The callback runs on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.StandInAccount;

import org.json.JSONObject;

public class GraphRequest {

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

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = executeMe();
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    private GraphResponse executeMe() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !current.getToken().equals(accessToken.getToken())) {
            return new GraphResponse(null, "invalid or expired access token");
        }
        if (!StandInAccount.ID.equals(accessToken.getUserId())) {
            return new GraphResponse(null, "unknown user " + accessToken.getUserId());
        }
        return new GraphResponse(StandInAccount.me(parameters.getString("fields"), accessToken.getPermissions()), null);
    }
}
