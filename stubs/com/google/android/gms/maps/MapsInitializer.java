// Stand-in for Maps' MapsInitializer: nothing to load; answers success (0).
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
