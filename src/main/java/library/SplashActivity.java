/*
 * Splash screen that downloads three server responses one after another and hands them to
 * DataLoadTask, together with the progress bar and the status label. onCreate sets up preferences,
 * Firebase, Crashlytics, the Volley queue and the views, then calls fetchConfig. Each response
 * reaches onResult, which advances the progress, stores the body and starts the next request, so
 * the three requests always run in the same order. Offline checks and Volley errors both lead to
 * showErrorDialog, whose retry button restarts the chain from the first request.
 */
package library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.homodriver.provider.R;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import library.net.MapRequest;
import library.net.ResultCallback;
import library.util.ApiEndpoints;
import library.util.AppLog;
import library.util.AppPreferences;
import library.util.AppUtils;
import library.util.ConnectivityUtils;
import library.util.DataLoadTask;

public class SplashActivity extends Activity implements ComponentCallbacks2, Response.ErrorListener, ResultCallback {

	ProgressBar		progressBar;
	TextView		statusText;
	/**
	 * Created in onCreate and created again by the retry button; every fetch method adds its
	 * request here, so it must exist before fetchConfig runs.
	 */
	private RequestQueue		requestQueue;
    private AppPreferences appPreferences;
	/**
	 * Each fetch method replaces this with a new map that holds only the endpoint under "url";
	 * onTrimMemory may clear it and set it to null while the UI is hidden.
	 */
	private HashMap<String, String> params;
	String logTag = "SplashActivity";

    /**
     * Body of the first response (tag 16), kept until the third response arrives and all three
     * bodies go to DataLoadTask.
     */
    private String vehicleTypes = "";
    /**
     * Body of the second response (tag 13); a retry overwrites it when that step succeeds again,
     * rather than clearing it first.
     */
    private String vehicleModels = "";

    private void showErrorDialog(String title, String message) {

        // A finishing activity has no window left to attach the dialog to, so the error is
        // dropped.
        if (this.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this, R.style.MyDialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);

        // The retry button rebuilds the queue and the views and resets the bar to 0 before calling
        // fetchConfig, so the chain restarts from the first request even when a later step failed.
        builder.setPositiveButton(getString(R.string.internet_conn_try_again), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {

                requestQueue = Volley.newRequestQueue(getApplicationContext());
                progressBar = (ProgressBar) findViewById(R.id.progressBar);
                statusText = (TextView) findViewById(R.id.tvtext);
                progressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress_color, null));
                progressBar.setProgress(0);

                // Records the retry in AppPreferences before the chain restarts.
                appPreferences.setRetryRequested(true);

                fetchConfig();
            }
        });

        builder.setNegativeButton(getString(R.string.exit),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        // Not cancelable, so back or an outside tap cannot dismiss it and the user must pick retry
        // or exit.
        dialog.setCancelable(false);
        dialog.show();
    }

	/**
	 * First step of the chain. Without a network it shows the error dialog and sends nothing; on a
	 * slow connection it only warns with a toast and still sends the request.
	 */
	private void fetchConfig() {

        if (!AppUtils.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.internet_conn_error_title), getString(R.string.internet_conn_error));
            return;
        }

        ConnectivityUtils.getNetworkInfo(getApplicationContext());

        if (ConnectivityUtils.isConnected(getApplicationContext())){

            NetworkInfo info = ConnectivityUtils.getNetworkInfo(getApplicationContext());

            if (!ConnectivityUtils.isConnectionFast(info.getType(),info.getSubtype())) {
                Toast.makeText(getApplicationContext(),"Sua internet est\u00e1 com uma conex\u00e3o lenta", Toast.LENGTH_LONG).show();
            }
        }

		params = new HashMap<>();
		params.put("url", new ApiEndpoints(SplashActivity.this).typesUrl);

        AppLog.log(logTag, "url");

		// 16 is the case in onResult that handles this reply; the activity acts as both the result
		// callback and the error listener.
		MapRequest request = new MapRequest(Request.Method.GET, params, 16,this,this);
		requestQueue.add(request);
	}

    /**
     * Second step, called only from onResult's case 16: requests pagesUrl and tags the reply 13.
     */
    private void fetchVehicleTypes() {

        if (!AppUtils.isNetworkAvailable(SplashActivity.this)) {
            showErrorDialog(getString(R.string.internet_conn_error_title), getString(R.string.internet_conn_error));
            return;
        }

        params = new HashMap<>();
        params.put("url", new ApiEndpoints(this).pagesUrl);
        MapRequest request = new MapRequest(Request.Method.GET, params, 13, this, this);
        requestQueue.add(request);
    }

    /**
     * Third step, called only from case 13: requests settingsUrl and tags the reply 70.
     */
    private void fetchVehicleModels() {

        if (!AppUtils.isNetworkAvailable(SplashActivity.this)) {
            showErrorDialog(getString(R.string.internet_conn_error_title), getString(R.string.internet_conn_error));
            return;
        }

        params = new HashMap<>();
        params.put("url", new ApiEndpoints(this).settingsUrl);
        MapRequest request = new MapRequest(Request.Method.GET, params, 70, this, this);
        requestQueue.add(request);
    }

	/**
	 * Logs a Base64 SHA digest of each signing certificate of this package; a failed package
	 * lookup or a missing algorithm prints the stack trace and ends the method.
	 */
	public void printKeyHashes() {

		try {

			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_SIGNATURES);

			for (Signature sig: info.signatures) {

				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(sig.toByteArray());
				Log.d("Facebook_KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();

		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {

        // A failure at any step of the chain ends in this same dialog, and its retry starts again
        // from fetchConfig.
        showErrorDialog(getString(R.string.connection_error), getString(R.string.error_volley_server_connection));
	}

	@Override
	public void onResult(String response, int type) {

		// Each case adds one to the progress and shows it as a whole-number percent: with a max of
		// 3, progress 1 gives 1/3*100 = 33.33, which "%.0f" turns into "33" and the label shows as
		// "33%".
		switch (type) {

            case 16:

                AppLog.log(logTag, "GET_VEHICLE_TYPES Response :" + response);

                progressBar.setProgress(progressBar.getProgress() + 1);

                Double progressPercentage = ((double)progressBar.getProgress() / progressBar.getMax()) * 100;
                String progressStr = String.format("%.0f", progressPercentage);
                String resultProgress = String.format("%s%%", progressStr);
                // statusText can be null after onTrimMemory, and the label update is skipped in
                // that case.
                if (statusText != null)
                    statusText.setText(resultProgress);

                vehicleTypes = response;
                fetchVehicleTypes();

                break;
            case 13:

                progressBar.setProgress(progressBar.getProgress() + 1);

                Double progressPercentage2 = ((double)progressBar.getProgress() / progressBar.getMax()) * 100;
                String progressStr2 = String.format("%.0f", progressPercentage2);
                String resultProgress2 = String.format("%s%%", progressStr2);
                if (statusText != null)
                    statusText.setText(resultProgress2);

                vehicleModels = response;
                fetchVehicleModels();

                break;
			case 70:

                progressBar.setProgress(progressBar.getProgress() + 1);

                Double progressPercentage3 = ((double)progressBar.getProgress() / progressBar.getMax()) * 100;
                String progressStr3 = String.format("%.0f", progressPercentage3);
                String resultProgress3 = String.format("%s%%", progressStr3);
                if (statusText != null)
                    statusText.setText(resultProgress3);

                // Last step: the three bodies go to DataLoadTask in request order (first, second,
                // then this response), along with the same bar and label so it can keep reporting
                // progress.
                new DataLoadTask(SplashActivity.this, progressBar, statusText).execute((Object[]) new String[]{vehicleTypes, vehicleModels, response});

                break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

        appPreferences = new AppPreferences(getApplicationContext());

        // Resets the counter in preferences each time this screen is created.
        appPreferences.setCounter(0);

        // Persistence is switched on only when a FirebaseApp already exists, and before
        // initializeApp runs for this context.
        if(!FirebaseApp.getApps(this).isEmpty()){
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        }

        FirebaseApp.initializeApp(this);

        // Enable Crashlytics
        Fabric.with(this, new Crashlytics());

		// The queue and the views must be ready before fetchConfig, which adds the first request
		// and whose responses move the bar.
		requestQueue = Volley.newRequestQueue(this);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		statusText = (TextView) findViewById(R.id.tvtext);

		progressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.progress_color,null));
		progressBar.setProgress(0);

		AppUtils.dismissProgressDialog();

		printKeyHashes();

        fetchConfig();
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

	/**
	 * When the UI is hidden, it drops the status label and the request params and returns; any
	 * other trim level only asks the runtime to collect garbage.
	 */
	@Override
	public void onTrimMemory(int level) {
		if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			/*
			  The UI is hidden: release the UI objects held here.
			*/
			if (statusText != null)
				statusText = null;

			if (params != null) {
				params.clear();
				params = null;
			}
			return;
		}
		Runtime.getRuntime().gc();
		System.gc();
	}
}
