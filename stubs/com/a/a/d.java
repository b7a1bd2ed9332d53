// Stand-in for Volley's DefaultRetryPolicy (obfuscated com.a.a.d): only stored; the timeout is used, no retries.
package com.a.a;

public class d {
    final int timeoutMs;
    final int maxRetries;
    final float backoff;

    public d(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        timeoutMs = initialTimeoutMs;
        maxRetries = maxNumRetries;
        backoff = backoffMultiplier;
    }
}
