// Stand-in for Volley's ServerError (obfuscated com.a.a.s): the server answered with an error status.
package com.a.a;

public class s extends u {
    public s(j response) {
        super("HTTP " + response.a, response);
    }
}
