/*
 * Wraps DatabaseHelper so that each public call opens the database, runs one profile operation
 * (insert, fetch or count), closes it again and returns the helper's result. Callers never handle
 * the open/close pair themselves.
 */
package library.database;

import android.content.Context;

import library.model.ProviderProfile;

public class RequestStore {
    private DatabaseHelper database;

    public RequestStore(Context context) {
        database = new DatabaseHelper(context);
    }

    public long insert(ProviderProfile profile) {
        database.open();
        long ret = database.insertProfile(profile);
        database.close();
        return ret;
    }

    public ProviderProfile getRequest() {
        database.open();
        ProviderProfile ret = database.getProfile();
        database.close();
        return ret;
    }

    public int count() {
        database.open();
        int ret = database.getProfileCount();
        database.close();
        return ret;
    }

}
