// Stand-in for Volley's NetworkError (obfuscated com.a.a.i): no connection to the server.
package com.a.a;

public class i extends u {
    public i(Throwable cause) {
        super(cause);
    }
}
