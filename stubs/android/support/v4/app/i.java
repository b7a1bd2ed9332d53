// Stand-in for the support library's Fragment under its obfuscated name (android.support.v4.app.i); Fragment extends it.
package android.support.v4.app;

public class i extends android.app.Fragment {
    /** isVisible */
    public boolean u() {
        return isVisible();
    }
}
