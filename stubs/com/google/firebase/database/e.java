// Stand-in for Firebase's FirebaseDatabase under its obfuscated name (a() = getInstance, a(boolean) =
// setPersistenceEnabled): does nothing.
package com.google.firebase.database;

public class e {
    private static final e INSTANCE = new e();

    public static e a() {
        return INSTANCE;
    }

    public void a(boolean enabled) {
    }
}
