// Stand-in for Firebase's FirebaseApp under its obfuscated name (a = getApps, b = initializeApp): does nothing but
// remember that it was initialised.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    private static final List<a_2> apps = new ArrayList<>();

    public static List<a_2> a(Context context) {
        return apps;
    }

    public static a_2 b(Context context) {
        if (apps.isEmpty()) apps.add(new a_2());
        return apps.get(0);
    }
}
