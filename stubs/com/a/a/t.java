// Stand-in for Volley's TimeoutError (obfuscated com.a.a.t): the connection or read timed out.
package com.a.a;

public class t extends u {
    public t(Throwable cause) {
        super(cause);
    }
}
