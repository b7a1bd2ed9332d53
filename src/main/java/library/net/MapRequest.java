/*
 * A Volley string request whose URL travels inside the parameter map under the key "url". The
 * constructor takes the URL out, logs every entry and keeps the rest as form parameters. The body
 * is decoded in the charset given by the response headers and passed to the ResultCallback with
 * the caller's callbackId, so one callback can tell its requests apart.
 */
package library.net;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import library.util.AppLog;

public class MapRequest extends Request<String> {
    private Map<String, String> params;
    private ResultCallback callback;
    private int callbackId;
    private static String TAG = "VolleyHttpRequest";


    public MapRequest(int requestMethod, Map<String, String> params, int callbackId, ResultCallback callback, Response.ErrorListener errorListener) {
        // The URL is read before the key is removed below. The map passed in is changed in place
        // and loses its "url" entry.
        super(requestMethod, params.get("url"), errorListener);
        for (String key:params.keySet()){
            AppLog.log(TAG,key+"  < === >  "+params.get(key));
        }
        params.remove("url");
        // Each attempt may take up to 600000 ms (10 min), with Volley's default retry count and
        // backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(600000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.callback = callback;
        this.params = params;
        this.callbackId = callbackId;
    }

    /**
     * Parses the raw network response body as a string in the charset
     * given by its headers.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        try {
            String jsonString = new String(networkResponse.data,
                    HttpHeaderParser.parseCharset(networkResponse.headers));
            return Response.success(jsonString, getCacheEntry());
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Hands the parsed response to the callback.
     */
    @Override
    protected void deliverResponse(String response) {
        if (callback != null) {
            callback.onResult(response, callbackId);
        }
    }

    @Override
    protected Map<String, String> getParams() {
        // The same map the caller passed in, without "url", is encoded as the request's form body.
        return params;
    }

    @Override
    public Priority getPriority() {
        // HIGH makes Volley dispatch this ahead of queued NORMAL and LOW requests.
        return Priority.HIGH;
    }

}
