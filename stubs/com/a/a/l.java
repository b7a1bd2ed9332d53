// Stand-in for Volley's ParseError (obfuscated com.a.a.l): the response could not be parsed.
package com.a.a;

public class l extends u {
    public l(Throwable cause) {
        super(cause);
    }
}
