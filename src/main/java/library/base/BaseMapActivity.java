/*
 * Abstract base fragment for screens hosted by MapActivity. In onCreate it keeps the host activity
 * and builds preferences and a response parser on it, so every subclass shares those while it
 * handles clicks, request errors and ResultCallback results.
 */
package library.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.Response;

import library.MapActivity;
import library.net.ResponseParser;
import library.net.ResultCallback;
import library.util.AppPreferences;

public abstract class BaseMapActivity extends Fragment implements View.OnClickListener, Response.ErrorListener, ResultCallback {
    protected MapActivity mapActivity;
    protected AppPreferences settings;
    protected ResponseParser helper;
    private String tag = null;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // This cast throws ClassCastException unless getActivity() returns a MapActivity. Subclasses can use
        // these fields only after this method runs.
        mapActivity = (MapActivity) getActivity();
        // Both helpers take the host activity as their context.
        settings = new AppPreferences(mapActivity);
        helper = new ResponseParser(mapActivity);

    }

    /**
     * Passes straight through to the Fragment implementation.
     */
    @Override
    @Deprecated
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }
}
