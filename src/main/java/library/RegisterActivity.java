/*
 * Hosts the login and registration fragments. onCreate starts the same background token request as
 * MainActivity. A user with a stored id is forwarded to MapActivity and the activity finishes.
 * Otherwise LoginFragment is shown, RegisterFragment is added on top when the "isSignin" extra is
 * false, and the callback manager is created that onActivityResult forwards results to. Back and
 * the home item pop the register fragment while it is visible and otherwise ask to confirm exit,
 * and the foreground flag and trim handling follow the other screens.
 */
package library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.br.homodriver.provider.R;
import com.facebook.CallbackManager;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.ArrayList;

import library.base.BaseLocationActivity;
import library.feedback.LoginFragment;
import library.feedback.RegisterFragment;
import library.gcm.GcmBroadcastHelper;
import library.model.DrawerMenuItem;
import library.model.RegisterItem;
import library.util.AppPreferences;
import library.util.AppUtils;

public class RegisterActivity extends BaseLocationActivity implements ComponentCallbacks2 {
    public static ArrayList<RegisterItem> formFields;
    public static ArrayList<DrawerMenuItem> formItems;
    /**
     * Created only in onCreate's non-forwarding branch; onActivityResult hands every activity
     * result to it after the base class.
     */
    public CallbackManager callbackManager;
    private Button primaryButton, secondaryButton;
    public android.support.v7.app.ActionBar supportActionBar;

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, RegisterActivity.this);
        AppUtils.dismissProgressDialog();
    }

    public void showExitDialog() {
        AlertDialog.Builder builder;
        // The Material alert theme exists only from API 21, so older devices use the default
        // builder. Yes finishes with a slide-right transition, and No cancels the dialog.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(RegisterActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(RegisterActivity.this);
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
        // Skipped once the activity is finishing, so no dialog is shown on a screen that is
        // closing.
        if(!isFinishing())
        builder.show();
    }

    private boolean gcmRegistered = false;

    @SuppressLint("StaticFieldLeak")
    void registerGcm() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String gcmRegId = null;
                try {
                    InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                    // Stays null if this throws; onPostExecute then keeps the stored token.
                    gcmRegId = instanceID.getToken(GcmBroadcastHelper.SENDER_ID, "GCM");
                    gcmRegistered = true;

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return gcmRegId;
            }

            @Override
            protected void onPostExecute(String gcmRegId) {
                // Saved on the main thread; a null token leaves the previously stored one in
                // preferences.
                if (gcmRegId != null) new AppPreferences(getApplicationContext()).setDeviceToken(gcmRegId);
            }
        }.execute(null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("result", "RegisterActivity");

        callbackManager.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onBackPressed() {
        // If a fragment exists under the tag "registerFragment" and its isVisible() check is true, back
        // pops the back stack. Otherwise the exit dialog appears.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("registerFragment");
        if (fragment != null && fragment.isVisible()) {
            getSupportFragmentManager().popBackStack();
        } else {
            showExitDialog();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The notification button acts as back here, so it follows the same pop-or-exit-dialog
            // rule.
            case R.id.btnActionNotification:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        supportActionBar = this.getSupportActionBar();
        registerGcm();
        // A stored user id means this screen is skipped entirely, so no fragment or callback
        // manager is set up in that branch.
        if (!TextUtils.isEmpty(new AppPreferences(RegisterActivity.this).getUserId())) {
            Intent inside = new Intent(RegisterActivity.this, MapActivity.class).putExtra("updatePushToken", true);
            startActivity(inside);
            finish();
        } else {
            showFragment(new LoginFragment(), true, "loginFragment", false);
            // MainActivity's register button asks for the register form (isSignin false).
            if (!getIntent().getBooleanExtra("isSignin", true)) {
                // The tag "registerFragment" must match the lookup in onBackPressed for back to
                // pop this form.
                showFragment(new RegisterFragment(), true, "registerFragment", false);
            }
            callbackManager = CallbackManager.Factory.create();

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
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item routes through onBackPressed, so it also pops the register form or shows
        // the exit dialog.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.markBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.markForeground();
    }

    @Override
    public void onTrimMemory(int level) {
        // Every level other than TRIM_MEMORY_UI_HIDDEN only requests garbage collection. UI_HIDDEN
        // clears the two button references.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            default:
                Runtime.getRuntime().gc();
                System.gc();
                break;

            case TRIM_MEMORY_UI_HIDDEN:
                if (primaryButton != null) {
                    primaryButton = null;
                }
                if (secondaryButton != null) {
                    secondaryButton = null;
                }
                break;

        }
    }
}
