/*
 * Shows one past trip that HistoryActivity passes in the "history_details" extra: pickup and
 * destination addresses, duration, distance, total cost, and a map image loaded through AQuery
 * with file and memory caching. Every view is filled once in onCreate, and this screen sends no
 * requests of its own, so onResult and onErrorResponse only close a progress dialog. A partial
 * wake lock is held for up to ten minutes or until onDestroy.
 */
package library;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.androidquery.callback.ImageOptions;
import com.br.homodriver.provider.R;

import java.text.DecimalFormat;

import library.base.BaseLocationActivity;
import library.model.HistoryItem;
import library.util.AppUtils;

public class HistoryDetailsActivity extends BaseLocationActivity implements ComponentCallbacks2, AdapterView.OnItemClickListener{
	private TextView pickupAddrText;
	private TextView destAddrText;
	private TextView distanceText;
	private TextView durationText;
	private TextView costText;
	private HistoryItem historyItem;
	private ImageView mapView;
	protected PowerManager.WakeLock wakeLock;
	private ImageOptions imageOptions;
	private com.androidquery.AQuery imageLoader;

	@SuppressLint("WakelockTimeout")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_details);
		showTitle(getString(R.string.text_history));
		menuButton.setVisibility(View.VISIBLE);
		setMenuImageRes(R.drawable.back);
		notificationButton.setVisibility(View.INVISIBLE);
		// onCreate needs this extra. Without it historyItem is null and the reads below fail.
		historyItem = (HistoryItem)getIntent().getSerializableExtra("history_details");
		imageOptions = new ImageOptions();
		imageOptions.fileCache = true;
		imageOptions.memCache=true;
		// AQuery shows this drawable when the map image cannot be loaded.
		imageOptions.fallback=R.drawable.no_items;
		imageLoader = new com.androidquery.AQuery(this);
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WAKELOCK");
		}
		if (wakeLock != null) {
			wakeLock.acquire(10*60*1000L /*10 minutes*/);
		}
		pickupAddrText = (TextView)findViewById(R.id.tvHistoryPickupAddr);
		destAddrText = (TextView)findViewById(R.id.tvHistoryDestAddr);
		distanceText = (TextView)findViewById(R.id.tvHistoryDistance);
		durationText = (TextView)findViewById(R.id.tvHistoryDuration);
		costText = (TextView)findViewById(R.id.tvHistoryTotalCost);
		mapView = (ImageView) findViewById(R.id.ivHistoryMapBig);
		pickupAddrText.setText(historyItem.getPickupAddress());
		destAddrText.setText(historyItem.getDestinationAddress());
		// The view with id pBar is shown as progress while the map image loads.
		imageLoader.id(mapView).progress(R.id.pBar).image(historyItem.getMapImageUrl(), imageOptions);
		// Duration and distance must be numeric strings, and each is shown with two decimals, so
		// "12.5" becomes "12.50 mins". A non-numeric value throws from Double.parseDouble during
		// onCreate.
		durationText.setText(String.format("%s mins",new DecimalFormat("0.00").format(Double.parseDouble(historyItem.getDuration()))));
		distanceText.setText(String.format("%s%s", new DecimalFormat("0.00").format(Double.parseDouble(historyItem.getDistance())),getString(R.string.text_distance_km)));
		// The total is shown as given after the currency, with no rounding.
		costText.setText(String.format("%s%s", historyItem.getCurrency(),historyItem.getTotal()));
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		} 
	}
	@Override
	public void onErrorResponse(VolleyError error) {
		AppUtils.showVolleyError(error, this);
		AppUtils.dismissProgressDialog();
	}

	@Override
	public void onResult(String result, int requestCode) {
		AppUtils.dismissProgressDialog();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}

	@Override
	public void onTrimMemory(int level) {
		// The views are used only in onCreate, so dropping them while the UI is hidden leaves
		// nothing here to look up again.
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			if (pickupAddrText != null) {
				pickupAddrText = null;
			}
			if (destAddrText != null) {
				destAddrText = null;
			}
			if (distanceText != null) {
				distanceText = null;
			}
			if (durationText != null) {
				durationText = null;
			}
			if (costText != null) {
				costText = null;
			}
			if (mapView != null) {
				mapView = null;
			}
		} else {
			Runtime.getRuntime().gc();
			System.gc();
		}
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
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnActionMenu:
			onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		}
	}
	/**
	 * Adds the slide-out animation to every back navigation from this screen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
