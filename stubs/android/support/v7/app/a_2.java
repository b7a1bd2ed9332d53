// Stand-in for appcompat's ActionBar under its obfuscated name (android.support.v7.app.a_2), over the platform one;
// ActionBar extends it.
package android.support.v7.app;

public class a_2 {
    final android.app.ActionBar bar;

    a_2(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** show */
    public void c() {
        bar.show();
    }

    /** hide */
    public void d() {
        bar.hide();
    }
}
