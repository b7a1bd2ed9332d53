// Stand-in for Volley's NetworkResponse (obfuscated com.a.a.j): status code, body and headers.
package com.a.a;

import java.util.Map;

public class j {
    public final int a;
    public final byte[] b;
    public final Map<String, String> c;

    public j(int statusCode, byte[] data, Map<String, String> headers) {
        a = statusCode;
        b = data;
        c = headers;
    }
}
