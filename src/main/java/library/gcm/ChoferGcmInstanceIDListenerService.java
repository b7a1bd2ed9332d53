package library.gcm;

import android.content.Intent;
import android.util.Log;

public class ChoferGcmInstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated InstanceID token.
        Log.i("gcm token refresh", "gcm token");
        // A refreshed token reruns registration, which fetches the token and sends it to the
        // server again.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);

    }
}
