/*
 * Registers this device for GCM on IntentService's worker thread. The handler fetches an
 * InstanceID token for the configured sender id and saves it in AppPreferences. It then posts the
 * token to the backend with the stored user id and session token. It subscribes the token to the
 * "global" topic and finally broadcasts REGISTER_GCM with RESULT_OK. Any failure along the way is
 * only logged, and no failure broadcast is sent.
 */
package library.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import library.util.AppLog;
import library.util.AppPreferences;
import library.util.ApiEndpoints;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Service used for registering GCM
 */
public class RegistrationIntentService extends IntentService {

    /**
     * List of gcm topic subscriptions
     */
    private static final String[] TOPICS = {"global"};

    /**
     * The name passed to IntentService names its worker thread.
     */
    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Make a call to backend to register device.
     * @param token Existing GCM registration id for device.
     */
    private String sendTokenToServer(String token) {
        // Returns the response body, or "" when anything throws. BasicResponseHandler throws for
        // status 300 and above, so such a reply also yields "", which the caller treats as
        // failure.
        String string = "";
        try {
            HttpParams localHttpParams = new BasicHttpParams();
            // Both limits are 100000 ms, i.e. 100 s for connecting and 100 s of read inactivity.
            HttpConnectionParams.setConnectionTimeout(localHttpParams, 100000);
            HttpConnectionParams.setSoTimeout(localHttpParams, 100000);
            HttpClient MyClient = new DefaultHttpClient(localHttpParams);
            BasicResponseHandler Handler = new BasicResponseHandler();
            ApiEndpoints apiEndpoints = new ApiEndpoints(getApplicationContext());
            HttpPost httppost = new HttpPost(apiEndpoints.updateDeviceTokenUrl);

            List<NameValuePair> params = new ArrayList<>();
            // Sent form-urlencoded as id, token (the session token) and device_token (the GCM
            // token).
            params.add(new BasicNameValuePair("id", new AppPreferences(getApplicationContext()).getUserId()));
            params.add(new BasicNameValuePair("token", new AppPreferences(getApplicationContext()).getSessionToken()));
            params.add(new BasicNameValuePair("device_token", token));
            httppost.setEntity(new UrlEncodedFormEntity(params));

            string = MyClient.execute(httppost, Handler);
            AppLog.log("TAG", "location send Response2:::" + string);
            return string;
        } catch (Exception e) {
            e.printStackTrace();
            return string;
        }
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered with it in this process get
     * it. "result" holds Activity.RESULT_OK, which is -1.
     */
    private void broadcastResult(String regId, int result) {
        Intent intent = new Intent("app.urbanmobility.provider.REGISTER_GCM");
        intent.putExtra("result", result);
        intent.putExtra("regid", regId);
        System.out.println("sending broad cast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Subscribes the token to the gcm topics.
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        // Each name gets the "/topics/" prefix; with TOPICS = {"global"}, the token joins
        // "/topics/global".
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on network I/O, which is allowed here because onHandleIntent runs
            // off the main thread.
            String token = instanceID.getToken(GcmBroadcastHelper.SENDER_ID, "GCM", null);
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            // The token is saved locally before the server call. When the call fails, the throw
            // below skips subscription and the success broadcast.
            appPreferences.putDeviceToken(token);
            Log.i("RegIntentService", "GCM Registration Token received");
            // An empty body, whether from an exception or an empty reply, counts as a failed
            // upload.
            if (sendTokenToServer(token).isEmpty()) {
                throw new IOException("Device token not sent");
            }
            // Subscribe to topic channels
            subscribeTopics(token);
            broadcastResult(token, Activity.RESULT_OK);
        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
        }
    }
}
