// Stand-in for Volley's Request (obfuscated com.a.a.n): method, URL, error listener and the hooks the queue calls.
package com.a.a;

import java.util.Map;

public abstract class n<T> {
    final int method;
    final String url;
    final p.a_2 listener;
    d retryPolicy = new d(2500, 0, 1.0F);

    public n(int method, String url, p.a_2 errorListener) {
        this.method = method;
        this.url = url;
        this.listener = errorListener;
    }

    /** setRetryPolicy: stored; the queue takes its timeout. */
    public n<T> a(d policy) {
        retryPolicy = policy;
        return this;
    }

    /** parseNetworkResponse, on the queue's thread. */
    protected abstract p<T> a(j response);

    /** deliverResponse, on the main thread. */
    protected abstract void a(Object response);

    /** getCacheEntry: the queue keeps no cache. */
    public Object g() {
        return null;
    }

    /** getParams: the POST body. */
    protected Map<String, String> n() {
        return null;
    }

    /** getPriority: stored for the caller, the queue runs requests as they come. */
    public a_2 s() {
        return a_2.NORMAL;
    }

    void deliverError(u error) {
        if (listener != null) {
            listener.a(error);
        }
    }

    public enum a_2 { LOW, NORMAL, HIGH, IMMEDIATE }
}
