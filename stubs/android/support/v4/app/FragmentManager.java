// Stand-in for the support library's FragmentManager over the platform one.
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public Fragment findFragmentById(int id) {
        // A platform fragment of another class throws ClassCastException here, while the library's
        // manager holds only its own fragments.
        return (Fragment) manager.findFragmentById(id);
    }

    public Fragment findFragmentByTag(String tag) {
        return (Fragment) manager.findFragmentByTag(tag);
    }

    public void popBackStack() {
        manager.popBackStack();
    }
}
