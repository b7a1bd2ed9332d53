// Stand-in for Android-Query's ImageOptions under its obfuscated name: a = memCache, b = fileCache, e = targetWidth,
// f = fallback drawable shown when loading fails.
package com.b.b;

public class d {
    public boolean a;
    public boolean b;
    public int e;
    public int f;
}
