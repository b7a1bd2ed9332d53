// Stand-in for Gson (obfuscated com.google.a.e): hands on to the real com.google.gson.Gson.
package com.google.a;

import com.google.gson.Gson;

public class e {
    private final Gson gson = new Gson();

    /** toJson */
    public String a(Object src) {
        return gson.toJson(src);
    }
}
