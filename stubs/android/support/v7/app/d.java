// Stand-in for appcompat's AlertDialog under its obfuscated name (android.support.v7.app.d): a platform AlertDialog,
// with its Builder (a_2).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class d extends android.app.AlertDialog {
    protected d(Context context) {
        super(context);
    }

    public static class a_2 {
        private final d dialog;

        public a_2(Context context) {
            dialog = new d(context);
        }

        /** setMessage */
        public a_2 b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** setCancelable */
        public a_2 a(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        /** setPositiveButton */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        /** setNegativeButton */
        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        /** create */
        public d b() {
            return dialog;
        }
    }
}
