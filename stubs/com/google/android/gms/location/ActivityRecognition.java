// Stand-in for Play services' ActivityRecognition: its Api and ActivityRecognitionApi.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class ActivityRecognition {
    public static final Api API = new Api(false);
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
