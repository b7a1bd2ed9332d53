// Stand-in for the support library's FragmentManager (real and obfuscated member names) over the platform one.
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    /** beginTransaction */
    public FragmentTransaction a() {
        return beginTransaction();
    }

    public Fragment findFragmentById(int id) {
        return (Fragment) manager.findFragmentById(id);
    }

    /** findFragmentById */
    public Fragment a(int id) {
        return findFragmentById(id);
    }

    public Fragment findFragmentByTag(String tag) {
        return (Fragment) manager.findFragmentByTag(tag);
    }

    /** findFragmentByTag */
    public i a(String tag) {
        return (i) manager.findFragmentByTag(tag);
    }

    /** popBackStack */
    public void b() {
        manager.popBackStack();
    }
}
