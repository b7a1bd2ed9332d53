// Stand-in for Play services' ConnectionResult. The only failure here is "no account signed in", which has no resolution.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getResolution() {
        return null;
    }
}
