// Stand-in for Volley's VolleyError (obfuscated com.a.a.u): a failed request, with the server's response when there was one.
package com.a.a;

public class u extends Exception {
    public final j a;

    public u(String message, j response) {
        super(message);
        a = response;
    }

    public u(Throwable cause) {
        super(cause);
        a = null;
    }
}
