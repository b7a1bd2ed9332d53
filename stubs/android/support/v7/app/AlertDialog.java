// Stand-in for appcompat's AlertDialog: the same dialog and builder as its obfuscated name d.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends d {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends d.a_2 {
        public Builder(Context context) {
            super(context);
        }
    }
}
