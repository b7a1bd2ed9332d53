package library.net;

import com.a.a.a.e;
import com.a.a.j;
import com.a.a.l;
import com.a.a.n;
import com.a.a.p;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import library.util.AppLog;

/**
 * The "url" entry of the map supplies the target. The response goes to the callback together with
 * callbackId.
 */
public class MapRequest extends n<String> {
    private Map<String, String> params;
    private ResultCallback callback;
    private int callbackId;
    private static String TAG = "VolleyHttpRequest";


    public MapRequest(int requestMethod, Map<String, String> params, int callbackId, ResultCallback callback, p.a_2 errorListener) {
        super(requestMethod, params.get("url"), errorListener);
        // Every entry is logged, including "url", before it is removed.
        for (String key:params.keySet()){
            AppLog.log(TAG,key+"  < === >  "+params.get(key));
        }
        // This removes "url" from the caller's own map, so it is not sent as a parameter and the
        // caller sees the map changed.
        params.remove("url");
        a(new com.a.a.d(600000, 0, 1.0F));
        this.callback = callback;
        this.params = params;
        this.callbackId = callbackId;
    }

    /**
     * Parses the raw network response body as a string in the charset
     * given by its headers.
     */
    @Override
    protected p<String> a(j networkResponse) {
        try {
            String jsonString = new String(networkResponse.b,
                    e.a(networkResponse.c));
            return p.a(jsonString, g());
        } catch (UnsupportedEncodingException e) {
            return p.a(new l(e));
        }
    }

    /**
     * Hands the parsed response to the callback.
     */
    @Override
    protected void a(Object response) {deliverResponse((String)response);}protected void deliverResponse(String response) {
        // With no callback, the response is dropped.
        if (callback != null) {
            callback.onResult(response, callbackId);
        }
    }

    @Override
    protected Map<String, String> n() {
        return params;
    }

    @Override
    public n.a_2 s() {
        return a_2.HIGH;
    }

}
