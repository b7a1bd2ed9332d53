// Stand-in for Play services' LocationServices: the location Api and the fused provider (see FusedLocationProviderApi).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api(false);
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
