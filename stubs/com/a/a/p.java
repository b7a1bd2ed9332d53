// Stand-in for Volley's Response (obfuscated com.a.a.p) and its ErrorListener (p.a_2).
package com.a.a;

public class p<T> {
    public final T result;
    public final u error;

    private p(T result, u error) {
        this.result = result;
        this.error = error;
    }

    /** success; there is no cache, so the cache entry is always null. */
    public static <T> p<T> a(T result, Object cacheEntry) {
        return new p<>(result, null);
    }

    public static <T> p<T> a(u error) {
        return new p<>(null, error);
    }

    /** ErrorListener: implementers override one of the two spellings; each hands on to the other. */
    public interface a_2 {
        default void a(u error) {
            onErrorResponse(error);
        }

        default void onErrorResponse(u error) {
            a(error);
        }
    }
}
