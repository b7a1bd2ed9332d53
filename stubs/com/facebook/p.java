// Stand-in for Facebook's GraphRequest under its obfuscated name: a(token, c_2) = newMeRequest, a(Bundle) =
// setParameters, c_2 = GraphJSONObjectCallback.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class p extends GraphRequest {
    p(a_2 token, GraphJSONObjectCallback callback) {
        super(token, callback);
    }

    public static p a(a_2 token, final c_2 callback) {
        return new p(token, new GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                callback.a(object, (s) response);
            }
        });
    }

    public void a(Bundle parameters) {
        setParameters(parameters);
    }

    public interface c_2 {
        void a(JSONObject object, s response);
    }
}
