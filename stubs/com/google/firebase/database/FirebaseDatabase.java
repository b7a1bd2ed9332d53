// Stand-in for Firebase's FirebaseDatabase: does nothing.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Ignored here; Firebase turns on offline storage and throws if this is called after the
     * instance is first used.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }
}
