// Stand-in for GCM's InstanceID under its obfuscated name (c = getInstance, a = getToken).
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class a_2 extends InstanceID {
    a_2(Context context) {
        super(context);
    }

    public static a_2 c(Context context) {
        return new a_2(context);
    }

    public String a(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }
}
