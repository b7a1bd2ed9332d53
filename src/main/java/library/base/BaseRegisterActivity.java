/*
 * Abstract base fragment for RegisterActivity screens that keeps a typed reference to the host
 * activity for its subclasses, which also handle clicks and request errors.
 */
package library.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.Response;

import library.RegisterActivity;

public abstract class BaseRegisterActivity extends Fragment implements View.OnClickListener, Response.ErrorListener {
    /**
     * Assigned in onCreate, so it is null in any call made before then.
     */
    protected RegisterActivity registerActivity;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // This cast throws ClassCastException unless getActivity() returns a RegisterActivity.
        registerActivity = (RegisterActivity) getActivity();
    }

    @Override
    @Deprecated
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }
}
