// Stand-in for Facebook's GraphRequest: a "me" request answers on the main thread with the signed-in
// standin.SocialAccount of the token as the Graph API's user object (id, name, first_name, last_name, email).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import standin.SocialAccount;

public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * Parameters such as fields are ignored: the SDK returns only the fields asked for, while this
     * stub always sends all five.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SocialAccount account = token.account;
                JSONObject me = new JSONObject();
                try {
                    me.put("id", account.id).put("name", account.firstName + " " + account.lastName)
                            .put("first_name", account.firstName).put("last_name", account.lastName).put("email", account.email);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
