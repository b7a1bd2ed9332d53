// Stand-in for the support library's FragmentActivity: a platform Activity whose support fragment manager is
// the platform one.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    /**
     * Builds a new wrapper on each call, while the library returns one manager per activity.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
