// Stand-in for Maps' MapsInitializer under its obfuscated name (a = initialize).
package com.google.android.gms.maps;

import android.content.Context;

public class d {
    public static int a(Context context) {
        return MapsInitializer.initialize(context);
    }
}
