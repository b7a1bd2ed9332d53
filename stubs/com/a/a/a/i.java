// Stand-in for Volley's toolbox Volley (obfuscated com.a.a.a.i): makes the request queue.
package com.a.a.a;

import android.content.Context;

import com.a.a.o;

public class i {
    /** newRequestQueue */
    public static o a(Context context) {
        return new o();
    }
}
