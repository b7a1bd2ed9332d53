// Stand-in for Volley's toolbox HttpHeaderParser (obfuscated com.a.a.a.e): the charset of a response.
package com.a.a.a;

import java.util.Map;

public class e {
    /** parseCharset: the Content-Type charset, else ISO-8859-1. */
    public static String a(Map<String, String> headers) {
        String type = headers == null ? null : headers.get("Content-Type");
        if (type != null) {
            for (String part : type.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        return "ISO-8859-1";
    }
}
