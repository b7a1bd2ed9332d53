// Stand-in for the support library's Fragment: a platform android.app.Fragment, so getActivity() and
// getFragmentManager() give the platform Activity and FragmentManager.
package android.support.v4.app;

/**
 * Lifecycle and state saving follow the platform's fragments, not the library's bundled ones.
 */
public class Fragment extends android.app.Fragment {
}
