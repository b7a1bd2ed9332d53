// Stand-in for Facebook's CallbackManager under its obfuscated name (a = onActivityResult; a_2.a() = Factory.create).
// The stand-in LoginManager hands results straight to the registered callback, so no activity result is ever
// a login result here.
package com.facebook;

import android.content.Intent;

public class e {
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class a_2 {
        public static e a() {
            return new e();
        }
    }
}
