// Stand-in for Maps' BitmapDescriptorFactory under its obfuscated name (a = fromResource).
package com.google.android.gms.maps.model;

public class b_2 {
    public static BitmapDescriptor a(int resourceId) {
        return BitmapDescriptorFactory.fromResource(resourceId);
    }
}
