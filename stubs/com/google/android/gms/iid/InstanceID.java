// Stand-in for GCM's InstanceID: this install's token, made once from random UUIDs (URL-safe, [A-Za-z0-9]) and kept
// in SharedPreferences until the app's data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;

    InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    /**
     * The entity, scope and extras are ignored, so every sender and scope gets the same local
     * token, while the real call gets a token for each sender and scope from a server.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        synchronized (InstanceID.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
                prefs.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
