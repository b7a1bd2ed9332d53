/*
 * Receives a request's response text with the id the caller gave that request.
 */
package library.net;

public interface ResultCallback {
    void onResult(String result, int id);
}
