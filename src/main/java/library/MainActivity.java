/*
 * Entry screen that decides where a launched user goes. If stored preferences already hold a user
 * id, it forwards to MapActivity with an "updatePushToken" extra and finishes. Otherwise it shows
 * sign-in and register buttons, and both open RegisterActivity. In both cases onCreate first
 * starts a background request for a messaging token, which is saved to preferences when it
 * arrives, and logs a hash of each signing certificate. The static foreground flag is shared by
 * every activity here: each one sets it in onResume and clears it in onPause, so getForeground
 * reports whether one of these screens last resumed.
 */
package library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import com.br.homodriver.provider.R;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import library.gcm.GcmBroadcastHelper;
import library.util.AppLog;
import library.util.AppPreferences;
import library.util.AppUtils;

public class MainActivity extends Activity implements ComponentCallbacks2, View.OnClickListener {

    public static MediaPlayer mediaPlayer;
    public static int statusCode;
    public static int retryCount;

    /**
     * Static and written by every screen's onResume and onPause, so it reflects whichever of these
     * activities changed state last, not this instance alone.
     */
    private static boolean foreground = false;
    public static boolean getForeground() {
        return foreground;
    }

    public static void markForeground() {
        foreground = true;
    }

    public static void markBackground() {
        foreground = false;
    }

    private Button signInButton, registerButton;

    private boolean gcmRegistered = false;

    /**
     * Digests each signing certificate with the "SHA" MessageDigest algorithm and logs the Base64
     * result, one log line per signature. A failed package lookup or a missing algorithm is only
     * printed, so onCreate carries on either way.
     */
    private void logSignatureHashes() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                AppLog.log("FirstFragment", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("StaticFieldLeak")
    void registerGcm() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String gcmRegId = null;
                try {
                    InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                    gcmRegId = instanceID.getToken(GcmBroadcastHelper.SENDER_ID, "GCM");
                    gcmRegistered = true;

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Stays null when the token request threw; onPostExecute then keeps the stored token.
                return gcmRegId;
            }

            @Override
            protected void onPostExecute(String gcmRegId) {
                if (gcmRegId != null) new AppPreferences(getApplicationContext()).setDeviceToken(gcmRegId);
            }
        }.execute(null, null, null);
    }

    /**
     * The Material alert theme is available only from API 21, so older devices get the default
     * builder. Yes finishes this activity with a slide-right transition, and No just cancels the
     * dialog.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(MainActivity.this);
        }
        builder.setTitle(getString(R.string.dialog_exit_caps));
        builder.setMessage(getString(R.string.dialog_exit_text));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Back never leaves directly; the user has to confirm in the exit dialog.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();

    }

    @Override
    public void onClick(View v) {
        // Both buttons open RegisterActivity, and "isSignin" tells it whether to show only the
        // login form (true) or to put the register form on top (false).
        Intent in = new Intent(MainActivity.this, RegisterActivity.class);
        switch (v.getId()) {
            case R.id.btnFirstSignIn:
                in.putExtra("isSignin", true);
                break;
            case R.id.btnFirstRegister:
                // Only registration checks connectivity. With no network a toast appears and the
                // method returns before starting anything, so this screen stays open.
                if (!AppUtils.isNetworkAvailable(MainActivity.this)) {
                    AppUtils.showToast(getResources().getString(R.string.toast_no_internet), MainActivity.this);
                    return;
                }
                in.putExtra("isSignin", false);
                break;
        }
        startActivity(in);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Finishing here means back from RegisterActivity does not return to this screen; that
        // activity shows its own exit dialog instead.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Token request and signature logging run before the routing decision, so they happen for
        // returning and new users alike.
        registerGcm();

        logSignatureHashes();
        // A non-empty stored user id counts as an existing session. In that branch the layout is
        // never inflated, because the activity finishes at once.
        if (!TextUtils.isEmpty(new AppPreferences(MainActivity.this).getUserId())) {
            Intent inside = new Intent(MainActivity.this, MapActivity.class).putExtra("updatePushToken", true);
            startActivity(inside);
            finish();
        } else {

            setContentView(R.layout.fragment_main);
            findViewById(R.id.btnFirstSignIn).setOnClickListener(this);
            findViewById(R.id.btnFirstRegister).setOnClickListener(this);
            markForeground();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gcmRegistered) {

            gcmRegistered = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        markBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        markForeground();
    }

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            default:
                Runtime.getRuntime().gc();
                System.gc();
                break;

            case TRIM_MEMORY_UI_HIDDEN:
                if (signInButton != null) {
                    signInButton = null;
                }
                if (registerButton != null) {
                    registerButton = null;
                }
                break;

        }
    }

}
