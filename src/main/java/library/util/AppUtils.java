package library.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.homodriver.provider.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import library.RegisterActivity;
import library.net.MapRequest;

import org.json.JSONObject;

/**
 * Class containing static methods.
 */
@SuppressLint("NewApi")
public class AppUtils {

    static float scale = 1.0f;
    private static Animation spinAnimation;
    /**
     * One progress dialog and its icon are tracked at a time, shared across all activities.
     */
    private static Dialog progressDialog;
    private static ImageView progressIcon;
    private static AlertDialog alertDialog;


    /**
     * Degrees to radians, e.g. 180 becomes π and 90 becomes π/2.
     */
    private static double toRadians(double value) {
        return value * Math.PI / 180;
    }

    /**
     * Calculate distance between two geographic coordinates.
     *
     * @param lat1 Latitude of the first location.
     * @param lng1 Longitude of the first location.
     * @param lat2 Latitude of the second location.
     * @param lng2 Longitude of the second location.
     * @return Distance between two geographic coordinates in meters.
     */
    public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
        // The radius is in miles and the result is turned into meters at 1609 per mile. For two
        // points one degree of latitude apart, c is about 0.017453, which gives about 69.09 miles,
        // or about 111,171 m.
        double earthRadius = 3958.75;  // in miles
        double dLat = toRadians(lat2 - lat1);
        double dLng = toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2));
        // The atan2 form keeps c accurate when a is near 0 or near 1.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = earthRadius * c;
        int meterConversion = 1609;
        double distance = dist * meterConversion;
        // Rounds to two decimals, so 1234.5678 m is returned as 1234.57.
        return Math.round(distance * 100L) / 100.0;
    }

    /**
     * Replace comma in given string with a period.
     *
     * @param value Value which may contain comma.
     * @return Value without comma.
     */
    public static String normalizeDecimal(String value) {
        // Every comma is replaced, so "1,5" becomes "1.5". value must not be null.
        return value.replace(',', '.');
    }

    /**
     * Dismiss progress dialog if exists.
     */
    public static void dismissProgressDialog() {

        Log.i("Dialog", "Dialog removida");
        try {

            // A dialog that was created but never shown keeps its reference, and the next
            // showProgressDialog call overwrites it.
            if (null != progressDialog && progressDialog.isShowing() && progressIcon != null) {
                // The animation is stopped before the dialog goes away so it does not keep running
                // on a detached view.
                progressIcon.clearAnimation();
                progressDialog.dismiss();
                // Clearing the field makes repeated calls do nothing.
                progressDialog = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show toast for HTTP error.
     *
     * @param code     HTTP error code.
     * @param activity Instance of {@link Activity}.
     */
    public static void showHttpError(int code, Activity activity) {
        // Codes without a case below show this fallback text.
        String errorMessage = "Error";
        switch (code) {
            case 404:
                errorMessage = activity.getResources().getString(R.string.error_404);
                break;

            case 426:
                errorMessage = activity.getResources().getString(R.string.error_426);
                break;

            case 430:
                errorMessage = activity.getResources().getString(R.string.error_430);
                break;

            case 401:
                errorMessage = activity.getResources().getString(R.string.error_401);
                break;

            case 451:
                errorMessage = activity.getResources().getString(R.string.error_451);
                break;

            case 478:
                errorMessage = activity.getResources().getString(R.string.error_478);
                break;

            // 406 also opens the session-expired dialog, which logs the user out.
            case 406:
                errorMessage = activity.getResources().getString(R.string.error_406);
                showSessionExpiredDialog(activity);
                break;

            case 402:
                errorMessage = activity.getResources().getString(R.string.error_402);
                break;
            case 403:
                errorMessage = activity.getResources().getString(R.string.error_403);
                break;
            case 405:
                errorMessage = activity.getResources().getString(R.string.error_405);
                break;
            case 407:
                errorMessage = activity.getResources().getString(R.string.error_407);
                break;
            case 408:
                errorMessage = activity.getResources().getString(R.string.error_408);
                break;
            case 409:
                errorMessage = activity.getResources().getString(R.string.error_409);
                break;
            case 410:
                errorMessage = activity.getResources().getString(R.string.error_410);
                break;
            case 411:
                errorMessage = activity.getResources().getString(R.string.error_411);
                break;
            case 412:
                errorMessage = activity.getResources().getString(R.string.error_412);
                break;
            case 413:
                errorMessage = activity.getResources().getString(R.string.error_413);
                break;
            case 414:
                errorMessage = activity.getResources().getString(R.string.error_414);
                break;
            case 415:
                errorMessage = activity.getResources().getString(R.string.error_415);
                break;
            case 416:
                errorMessage = activity.getResources().getString(R.string.error_416);
                break;
            case 417:
                errorMessage = activity.getResources().getString(R.string.error_417);
                break;
            case 418:
                errorMessage = activity.getResources().getString(R.string.error_418);
                break;
            case 419:
                errorMessage = activity.getResources().getString(R.string.error_419);
                break;
            case 420:
                errorMessage = activity.getResources().getString(R.string.error_420);
                break;
        }

        // 406 and 401 get no toast. For 406 the dialog above is shown instead.
        if (code != 406
                && code != 401) {
            if (null != activity && !activity.isFinishing()) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Show dialog when session is expired and logout user.
     *
     * @param activity Instance of {@link Activity}.
     */
    public static void showSessionExpiredDialog(final Activity activity) {
        // Only one alert dialog is tracked, so any earlier one is closed before the field is
        // replaced.
        dismissAlertDialog();
        AlertDialog.Builder builder;
        // The Material alert theme exists only from API 21. Older devices get the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(activity,
                    android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        // The dialog cannot be cancelled, so the user has to press OK, and OK always logs out and
        // clears the session.
        builder.setCancelable(false)
                .setTitle(activity.getString(R.string.text_error))
                .setMessage(activity.getString(R.string.text_second_login))
                .setPositiveButton(activity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // logout reads the user id and token from preferences, so it must run
                        // before clearSession wipes them.
                        logout(activity);
                        // The screen finishes below, so logout's progress dialog goes with it.
                        dismissProgressDialog();
                        AppPreferences appPreferences = new AppPreferences(activity);
                        appPreferences.clearSession();
                        Intent intent = new Intent(activity, RegisterActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
        alertDialog = builder.create();

        // The dialog is still stored while the activity is finishing, so dismissAlertDialog can
        // still find it.
        if (!activity.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Show progress dialog.
     *
     * @param activity     Instance of {@link Activity}.
     * @param title        String title for dialog.
     * @param isCancelable Whether the dialog can be cancelled.
     */
    @SuppressLint("InflateParams")
    public static void showProgressDialog(Activity activity, String title, boolean isCancelable) {
        try {
            // Only one progress dialog exists at a time, and a new call replaces the previous one.
            AppUtils.dismissProgressDialog();

            progressDialog = new Dialog(activity, R.style.MyDialog);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Throws if the dialog has no window. The catch below then leaves the previous dialog
            // already dismissed.
            Objects.requireNonNull(progressDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.dialog_progress);

            progressIcon = (ImageView) progressDialog.findViewById(R.id.iv_dialog_progress);

            TextView titleView = (TextView) progressDialog.findViewById(R.id.tv_dialog_title);
            titleView.setText(title);
            progressDialog.setCancelable(isCancelable);

            spinAnimation = AnimationUtils.loadAnimation(activity,
                    R.anim.scale_updown);
            progressIcon.startAnimation(spinAnimation);

            // Even when it is not shown, the new dialog stays stored in progressDialog.
            if (!activity.isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Append given latitude/longitude pair to the pending locations file.
     *
     * @param context Instance of {@link Context}.
     * @param lat     Latitude.
     * @param lng     Longitude.
     * @param bat     Extra value saved with the location.
     */
    public static void savePendingLocation(Context context, String lat, String lng, String bat) {
        AppPreferences appPreferences = new AppPreferences(context);
        int counter = appPreferences.getLocationCounter();
        // One line per location, e.g. counter 7, "-23.5", "-46.6", "80" gives "7_-23.5_-46.6_80".
        String string = String.format("%d_%s_%s_%s\n", Integer.valueOf(counter), lat, lng, bat);
        try {
            // MODE_APPEND adds to the end of the file, so earlier pending lines are kept until
            // deletePendingLocations removes the file.
            FileOutputStream openFileOutput = context.
                    openFileOutput("pending_locations.txt",
                            Context.MODE_APPEND);
            try {
                openFileOutput.write(string.getBytes());
            } finally {
                openFileOutput.close();
            }
            // The counter advances only after the write succeeds, so a failed write reuses the
            // same number next time.
            appPreferences.setLocationCounter(counter + 1);
            Log.i("savedLocations_write",
                    "saved on file");
        } catch (Exception e) {
            Log.i("savedLocations_write",
                    "Not saved on file");
            e.printStackTrace();
        }
    }

    /**
     * Show error toast for Volley responses.
     *
     * @param error    Instance of {@link VolleyError}.
     * @param activity Current context for Activity.
     */
    public static void showVolleyError(VolleyError error,
                                       Activity activity) {
        try {
            String message;
            AppLog.log("TAG", error.getMessage());
            // The checks run in order, so the first type that matches picks the message, and
            // anything unmatched gets the generic text.
            if (error instanceof NetworkError) {
                message = activity.getResources()
                        .getString(R.string.error_volley_server_connection);
            } else if (error instanceof ServerError) {
                message = activity.getResources()
                        .getString(R.string.error_volley_server);
            } else if (error instanceof TimeoutError) {
                message = activity.getResources()
                        .getString(R.string.error_volley_timeout);
            } else {
                message = activity.getResources()
                        .getString(R.string.error_volley_generic);
            }
            if (!activity.isFinishing()) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Show string toast.
     *
     * @param message  String message for toast.
     * @param activity Instance of {@link Activity}.
     */
    public static void showToast(String message, Activity activity) {
        if (null != activity && !activity.isFinishing()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show Alert dialog.
     *
     * @param title           Dialog title.
     * @param alertMsgContent Dialog body text.
     * @param activity        Instance of {@link Activity}.
     */
    public static void showAlertDialog(String title,
                                       String alertMsgContent,
                                       Activity activity) {
        // Dialogs shown here are not stored in alertDialog, so dismissAlertDialog cannot close
        // them.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        if (null != title) {
            TextView textView = new TextView(activity);
            textView.setText(title);
            // Padding values are pixels, and the text size of 20 is in sp.
            textView.setPadding(10, 10, 10, 10);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(20);
            alertDialogBuilder.setCustomTitle(textView);
        }

        if (null != alertMsgContent) {
            TextView textView = new TextView(activity);
            textView.setText(alertMsgContent);
            textView.setPadding(10, 5, 2, 2);
            textView.setTextColor(Color.BLACK);
            alertDialogBuilder.setView(textView);
        }
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        if (null != activity && !activity.isFinishing()) {
            alertDialogBuilder.show();
        }
    }

    /**
     * Check if app has permission required.
     *
     * @param activity   Instance of {@link Activity}.
     * @param permission String identifier name of the permission.
     * @return True if already granted and False if not.
     */
    public static boolean hasPermission(Activity activity,
                                        String permission) {

        return activity.checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks network availability on the device.
     *
     * @param context Instance of {@link Context}.
     * @return True if network is available and false if network is not
     * available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            return false;
        }

        // True as soon as any network reports CONNECTED. A null array or no connected network
        // gives false.
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        if (null != networkInfo) {
            int length = networkInfo.length;
            for (int i = 0; i < length; i++) {
                NetworkInfo.State state = networkInfo[i].getState();
                if (state == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if given package name is installed on device.
     *
     * @param packageName    Package name of application.
     * @param packageManager Instance of {@link PackageManager}.
     * @return True if package is installed and false if not.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {

        try {
            // Flags 0 fetch the basic package info, since only whether the lookup succeeds
            // matters.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Dismiss alert dialog if exists.
     */
    public static void dismissAlertDialog() {
        // The reference is kept after dismissal, and later calls skip it because it is no longer
        // showing.
        if (null != alertDialog && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Deletes file which stores the locations that were not sent to server.
     *
     * @param context Instance of {@link Context}.
     * @return True if the file existed.
     */
    public static boolean deletePendingLocations(Context context) {
        // The file name must match the one used by savePendingLocation. The location counter is
        // not reset here.
        File fileToDelete = new File(context.getFilesDir(), "pending_locations.txt");
        if (fileToDelete.exists()) {
            fileToDelete.delete();
            // Returns true whenever the file existed before the call.
            return true;
        }
        return false;
    }

    /**
     * Check whether the passed email address is valid or not.
     *
     * @param email Email value to validate.
     * @return True if email is valid and false if not.
     */
    public static boolean isValidEmail(String email) {
        // Null and empty input return false before the regex is used.
        if (email == null || email.length() == 0) {
            return false;
        } else {
            String emailRegex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*"
                    + "@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
            Pattern pattern = Pattern.compile(emailRegex);
            Matcher matcher = pattern.matcher(email);
            return matcher.matches();
        }
    }

    /**
     * Increase saved latitude/longitude pairs counter variable value and return the new value.
     *
     * @param context Instance of {@link Context}.
     * @return Counter variable value incremented by 1.
     */
    public static int incrementLocationCounter(Context context) {
        // Stores and returns the next value, e.g. a stored 4 becomes 5.
        AppPreferences appPreferences = new AppPreferences(context);
        int counter = appPreferences.getLocationCounter();
        appPreferences.setLocationCounter(counter + 1);
        return counter + 1;
    }

    private static void logout(final Activity activity) {
        // With no network the server call is skipped, but the caller still clears the local
        // session afterwards.
        if (!isNetworkAvailable(activity)) {
            showToast(activity.getResources().
                            getString(R.string.dialog_no_inter_message),
                    activity);
        } else {
            showProgressDialog(activity, activity.getString(R.string.progress_loading), Boolean.FALSE);

            HashMap<String, String> params = new HashMap<String, String>();
            // Url.
            ApiEndpoints apiEndpoints = new ApiEndpoints(activity);
            params.put("url", apiEndpoints.logoutUrl);
            AppPreferences appPreferences = new AppPreferences(activity);
            // User's id.
            params.put("id", appPreferences.getUserId());
            // Unique token received from server.
            params.put("token", appPreferences.getToken());

            // The token is left out of the log.
            HashMap<String, String> loggedParams = new HashMap<String, String>(params);
            loggedParams.remove("token");
            Log.i("logoutParameters",
                    new JSONObject(loggedParams).toString());

            /*
             * API call to logout user when his session is expired.
             */
            MapRequest mapRequest = new MapRequest(Request.Method.POST, params,
                    24, null,
                    new Response.ErrorListener() {

                        // Errors are only logged. The user is sent to registration whatever the
                        // server answers.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            AppLog.log(AppConstants.logTag, error.getMessage());
                        }

                    }
            );
            Volley.newRequestQueue(activity).add(mapRequest);
            Bubble.hide(activity);
        }
    }
}
