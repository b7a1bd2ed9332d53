// Stand-in for Play services' Scope (an OAuth scope added to a GoogleApiClient); it only carries its URI.
package com.google.android.gms.common.api;

public class Scope {
    public final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
