// Stand-in for Play services' ConnectionResult under its obfuscated name; the results GoogleApiClient reports are of this class.
package com.google.android.gms.common;

public class b_2 extends ConnectionResult {
}
