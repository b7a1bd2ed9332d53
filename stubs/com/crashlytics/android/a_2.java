// Stand-in for Crashlytics (the Fabric kit) under its obfuscated name: does nothing.
package com.crashlytics.android;

public class a_2 {
}
