/*
 * Shows the signed-in user's trip history as a list grouped under day headers, with a from/to date
 * filter and a total line. onCreate builds the views and both date pickers, sends a first history
 * request, and sets the range fields to the last seven days. requestHistory and
 * requestHistoryBetweenDates each queue a Volley GET with request code 18. onResult parses the
 * reply into items, sorts them newest first, and rebuilds rows with a header before each day's
 * trips. The rows list and the separatorPositions set are shared with the adapter and with
 * onItemClick, so header indexes must stay in step with rows.
 */
package library;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.homodriver.provider.R;
import com.hb.views.PinnedSectionListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeSet;

import library.adapter.HistoryAdapter;
import library.base.BaseLocationActivity;
import library.model.HistoryItem;
import library.net.MapRequest;
import library.net.ResponseParser;
import library.net.ResultCallback;
import library.util.ApiEndpoints;
import library.util.AppLog;
import library.util.AppPreferences;
import library.util.AppUtils;

/**
 * Passed as both listeners to every MapRequest it queues, and listens for list taps to open a
 * trip.
 */
public class HistoryActivity extends BaseLocationActivity implements ComponentCallbacks2, AdapterView.OnItemClickListener, ResultCallback {



	private AppPreferences session;

	private RequestQueue requestQueue;
	private PinnedSectionListView listView;
	private ImageView emptyView;
	private HistoryAdapter adapter;
	/**
	 * Parsed trips from the last successful reply, sorted newest first; rows is what the list
	 * shows.
	 */
	private ArrayList<HistoryItem> items;
	/**
	 * One parser serves three uses: it checks a reply for success, parses the history, and holds
	 * the commission and currency used for the total line.
	 */
	private ResponseParser fareSummary;
	/**
	 * Holds only the "url" key. It is rebuilt for each request and cleared in onTrimMemory.
	 */
	private HashMap<String, String> params;
	private TextView fromDateText;
	private TextView toDateText;
	private TextView totalSumText;
	private DatePickerDialog fromDatePicker;
	private DatePickerDialog toDatePicker;
	/**
	 * Compared when searching, so a range ending before it starts is refused. A picked date is
	 * parsed with yyyy-MM-dd, so it holds midnight of that day.
	 */
	Date fromDate;
	Date toDate;
	/**
	 * Partial wake lock taken in onCreate with a ten-minute timeout and released in onDestroy.
	 */
	protected PowerManager.WakeLock wakeLock;
	@Override
	@SuppressLint("WakelockTimeout")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		requestQueue = Volley.newRequestQueue(this);
		listView = (PinnedSectionListView) this.findViewById(R.id.lvHistory);
		emptyView = (ImageView) this.findViewById(R.id.tvHistoryEmpty);
		listView.setOnItemClickListener(HistoryActivity.this);
		items = new ArrayList<HistoryItem>();
		session = new AppPreferences(this);
		dates = new ArrayList<Date>();
		fareSummary = new ResponseParser(this);
		showTitle(getString(R.string.text_history));
		setMenuImageRes(R.drawable.back);
		notificationButton.setVisibility(View.GONE);
		rows = new ArrayList<HistoryItem>();
		// The adapter gets the same rows list and header-position set that onResult refills and
		// onItemClick reads.
		adapter = new HistoryAdapter(this, rows, separatorPositions);
		listView.setAdapter(adapter);
		Log.i("soma", "soma");
		// The calendar field is set when the instance is built, before onCreate, so these give the
		// creation day that both pickers open on.
		int MyDay = calendar.get(Calendar.DAY_OF_MONTH);
		int mymonth = calendar.get(Calendar.MONTH);
		int myyear = calendar.get(Calendar.YEAR);
		this.findViewById(R.id.btnSearch).setOnClickListener(this);
		fromDateText = (TextView) this.findViewById(R.id.fromDateBtn);
		totalSumText = (TextView) this.findViewById(R.id.totalSum);
		toDateText = (TextView) this.findViewById(R.id.toDateBtn);
		fromDateText.setOnClickListener(this);
		toDateText.setOnClickListener(this);
		toDate = new Date();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WAKELOCK");
		}
		if (wakeLock != null) {
			wakeLock.acquire(10 * 60 * 1000L /* 10 minutes */);
		}
		// This runs before the two field texts are set below, so it sees the layout's initial
		// text.
		requestHistory();
		DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {

			private String selected_date;

			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are zero-based, so March 5 arrives as month 2 and becomes
				// year-3-5, with no zero padding.
				selected_date = year + "-" + (month + 1) + "-" + day;
				@SuppressLint("SimpleDateFormat")
				DateFormat  dateFormat1=new SimpleDateFormat("yyyy-MM-dd");
				DateFormat dateFormat=null;
				DateFormat dateFormat2=null;
				// The display format depends on the device country: BR shows the day first, and
				// other countries show the year first.
				if(Locale.getDefault().getCountry().equalsIgnoreCase("BR")){
					dateFormat=new SimpleDateFormat("yyyy-mm-dd");
					dateFormat2=new SimpleDateFormat("dd-mm-yyyy");
				}
				else{
					dateFormat=new SimpleDateFormat("yyyy-mm-dd");
					dateFormat2=new SimpleDateFormat("yyyy-mm-dd");
				}
				try {
					// onTrimMemory may have dropped the views; they are found again to show the date.
					if (fromDateText == null) fromDateText = (TextView) findViewById(R.id.fromDateBtn);
					if (toDateText == null) toDateText = (TextView) findViewById(R.id.toDateBtn);
					if (totalSumText == null) totalSumText = (TextView) findViewById(R.id.totalSum);
					// One callback serves both dialogs. Only a change from the from-dialog's own
					// DatePicker counts as the start date, and anything else sets the end date.
					if(fromDatePicker != null && view == fromDatePicker.getDatePicker()){
						String shownDate=dateFormat2.format(dateFormat.parse(selected_date));
						if(fromDateText!=null){
							fromDateText.setText(shownDate);
						}
						// Refreshes the total from the last parsed summary. When there is no
						// commission, it shows the currency followed by 0.00.
						if(fareSummary.getProviderCommission()!=null&&totalSumText!=null){
							totalSumText.setText(String.format("%s%s", fareSummary.getCurrency(),fareSummary.getProviderCommission()));

						}else if(totalSumText!=null){
							totalSumText.setText(String.format("%s0.00", fareSummary.getCurrency()));
						}
						// Set after the text. If a parse throws, the catch keeps the earlier
						// fromDate.
						fromDate = dateFormat1.parse(selected_date);
					}else{
						String shownDate=dateFormat2.format(dateFormat.parse(selected_date));
						if(toDateText!=null){
							toDateText.setText(shownDate);
						}
						toDate=dateFormat1.parse(selected_date);    
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
		};

		String shownFormat = Locale.getDefault().getCountry().equalsIgnoreCase("BR") ? "dd-MM-yyyy" : "yyyy-MM-dd";
		String dateText = new SimpleDateFormat(shownFormat).format(new Date());
		Calendar myCalendar = Calendar.getInstance();
		myCalendar.setTime(new Date());
		// Calendar handles month and year rollover, so from the 3rd this lands on the 26th or so
		// of the month before.
		myCalendar.add(Calendar.DAY_OF_YEAR, -7); 
		Date dateBeforeOneWeek = myCalendar.getTime();
		// The shown day at midnight, as a picked date is.
		fromDate = new GregorianCalendar(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).getTime();
		String dateText2 = new SimpleDateFormat(shownFormat).format(dateBeforeOneWeek);
		fromDateText.setText(dateText2);
		toDateText.setText(dateText);
		long datepickerlimit = 0;
		TimePicker timePicker = new TimePicker(this);
		int cHour = 0;
		// getHour exists only from API 23, so older devices use getCurrentHour.
		if (Build.VERSION.SDK_INT < 23) {
			cHour = timePicker.getCurrentHour();
		} else {
			cHour = timePicker.getHour();
		}
		// Up to hour 12 the picker allows now plus 43200000 ms (12 h); later it allows now plus
		// 3600000 ms (1 h). For example, at 10:00 the limit is 22:00 the same day, and at 20:00 it
		// is 21:00.
		if (cHour <= 12) {
			datepickerlimit = 43200000;
		} else {
			datepickerlimit = 3600000;
		}
		// Both dialogs open on the creation day, not on the dates shown in the fields.
		fromDatePicker = new DatePickerDialog(this, callBack, myyear, mymonth,
				MyDay);
		fromDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis() + (datepickerlimit));
		toDatePicker = new DatePickerDialog(this, callBack, myyear, mymonth,
				MyDay);
		toDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis() + (datepickerlimit)); 

	}


	@Override
	public void onTrimMemory(int level) {
		// Drops view and params references while the UI is hidden. Later code looks the views up
		// again where it uses them.
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			if (adapter != null) {
				adapter = null;
			}
			if (emptyView != null) {
				emptyView = null;
			}
			if (listView != null) {
				listView = null;
			}
			if (fromDateText != null) {
				fromDateText = null;
			}
			if (totalSumText != null) {
				totalSumText = null;
			}
			if (toDateText != null) {
				toDateText = null;
			}
			if (params != null) {
				params.clear();
				params = null;
			}
		} else {
			// At other trim levels it only asks the runtime to collect garbage; both calls are
			// hints.
			Runtime.getRuntime().gc();
			System.gc();
		}
	}
	/**
	 * Builds the URL from user id and session token. It adds from_date and to_date, as the fields'
	 * raw text, unless both fields show the select-date text. When offline it shows a toast and
	 * sends nothing.
	 */
	private void requestHistory() {
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(
					getResources().getString(R.string.toast_no_internet), this);
			return;
		}

		AppUtils.showProgressDialog(this, getResources().getString(R.string.progress_getting_history), false);

		params = new HashMap<String, String>();
		if(fromDateText.getText().toString().equals(getString(R.string.text_select_date)) && toDateText.getText().toString().equals(getString(R.string.text_select_date)))
			params.put("url", new ApiEndpoints(this).historyUrl + "id" + "=" + session.getUserId() + "&" + "token" + "=" + session.getSessionToken());
		else
			params.put("url", new ApiEndpoints(this).historyUrl + "id" + "=" + session.getUserId() + "&" + "token" + "=" + session.getSessionToken()
					+ "&" + "from_date" + "=" + fromDateText.getText().toString() + "&" + "to_date" + "=" + toDateText.getText().toString());

		// May be null here, so it is created on demand.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		// Request code 18 is the only one onResult handles; it returns early for any other code.
		requestQueue.add(new MapRequest(Request.Method.GET, params,
				18, this, this));
	}

	/**
	 * Reads the shown dates back from the fields and reformats them for the URL. If parsing
	 * throws, the request is still sent with the literal text null for any date not yet converted.
	 */
	private void requestHistoryBetweenDates() {
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(
					getResources().getString(R.string.toast_no_internet), this);
			return;
		}

		AppUtils.showProgressDialog(this, getResources().getString(R.string.progress_getting_history), false);


		String shortDate = null;
		String shortDate2 = null;
		params = new HashMap<String, String>();
		// The session is recreated if it is missing, since the URL needs the user id and token.
		if(session == null)
			session = new AppPreferences(HistoryActivity.this);

		DateFormat df = null;
		DateFormat df1 = null;

		if(Locale.getDefault().getCountry().equalsIgnoreCase("BR")){
			df = new SimpleDateFormat("dd-mm-yyyy");
			df1 = new SimpleDateFormat("yyyy-mm-dd");
		}
		else{
			df = new SimpleDateFormat("yyyy-mm-dd");
			df1 = new SimpleDateFormat("yyyy-mm-dd");
		}

		try {
			// onTrimMemory may have nulled the fields, so they are found again and get their click
			// listener back.
			if(fromDateText == null){
				fromDateText = (TextView) this.findViewById(R.id.fromDateBtn);
				fromDateText.setOnClickListener(this);
			}
			Date dateObject1 = df.parse(fromDateText.getText().toString());
			shortDate = df1.format(dateObject1);

			if(toDateText == null){
				toDateText = (TextView) this.findViewById(R.id.toDateBtn);
				toDateText.setOnClickListener(this);
			}
			Date dateObject2 = df.parse(toDateText.getText().toString());
			shortDate2 = df1.format(dateObject2);

		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		params.put("url", new ApiEndpoints(this).historyUrl + "id" + "=" + session.getUserId() + "&" + "token" + "=" + session.getSessionToken()
				+ "&" + "from_date" + "=" + shortDate + "&" + "to_date" + "=" + shortDate2);

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		requestQueue.add(new MapRequest(Request.Method.GET, params,
				18, this, this));
	}

	/**
	 * Listeners
	 * 
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		// Shows the Volley error first, then closes the progress dialog that the request opened.
		AppUtils.showVolleyError(error, this);
		AppUtils.dismissProgressDialog();
	}

	@Override
	public void onResult(String result, int requestCode) {
		AppUtils.dismissProgressDialog();

		switch (requestCode) {
		case 18:



			// A failed reply leaves the earlier rows on screen.
			if (fareSummary.isSuccessful(result)) {
				// All four collections are cleared before parsing, so a new range replaces the
				// list rather than adding to it.
				rows.clear();
				items.clear();
				dates.clear();
				separatorPositions.clear();
				fareSummary.parseRequestHistory(result, items);
				// onTrimMemory may have dropped the views; they are found again to show the result.
				if (listView == null) listView = (PinnedSectionListView) findViewById(R.id.lvHistory);
				if (emptyView == null) emptyView = (ImageView) findViewById(R.id.tvHistoryEmpty);
				if (totalSumText == null) totalSumText = (TextView) findViewById(R.id.totalSum);
				if(fareSummary.getProviderCommission()!=null&&totalSumText!=null){
					totalSumText.setText(String.format("%s%s", fareSummary.getCurrency(), fareSummary.getProviderCommission()));

				}else if(totalSumText!=null){
					totalSumText.setText(String.format("%s0.00", fareSummary.getCurrency()));
				}

				try {

					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd");

					Calendar calendar = Calendar.getInstance();
					if (items == null) {
						fareSummary.parseRequestHistory(result, items);
					}

					// Sorts newest first by comparing the second item's full timestamp with the
					// first's. On the same day, 18:00:00 comes before 09:00:00. An unparseable
					// timestamp compares as equal.
					Collections.sort(items, new Comparator<HistoryItem>() {

						public int compare(HistoryItem lhs, HistoryItem rhs) {
							return compareByDate(lhs, rhs);
						}

						public int compareByDate(HistoryItem o1, HistoryItem o2) {
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							try {
								String historyDate = o1.getDate();
								String historyDate2 = o2.getDate(); 
								return dateFormat.parse(historyDate2).compareTo(dateFormat.parse(historyDate));
							} catch (java.text.ParseException e) {
								e.printStackTrace();
							}
							return 0;
						}

					});
					// Parsing with yyyy-MM-dd drops the time, so all trips on one day give equal
					// Dates. HashSet.add returns false for repeats, which lets dates hold each day
					// once, newest first.
					HashSet<Date> uniqueDates = new HashSet<Date>();

					if (items.size() > 0) {
						for (int i = 0; i < items.size(); i++) {
							AppLog.log("date", "" + items.get(i).getDate());
							if (uniqueDates.add(dateFormat.parse(items.get(i).getDate()))) {
								dates.add(dateFormat.parse(items.get(i).getDate()));
							}	
						}
					}

					if (dates.size() > 0) {
						for (int z = 0; z < dates.size(); z++) {


							// Each day gets a header row carrying only the date, with its index
							// recorded, followed by every item on that day. For two trips on day A
							// and one on an older day B, rows become [hA, a1, a2, hB, b1] and
							// separatorPositions become {0, 3}.
							calendar.setTime(dates.get(z));
							HistoryItem header = new HistoryItem();
							header.setDate(dateFormat.format(dates.get(z)));
							if (rows != null) {
								rows.add(header);

							}
							if (separatorPositions != null) {
								separatorPositions.add(rows.size() - 1);
							}
							// Scans every item for each day; the sort already placed them newest
							// first within the day.
							for (int j = 0; j < items.size(); j++) {
								Calendar calendar2 = Calendar.getInstance();
								calendar2.setTime(dateFormat.parse(items.get(j).getDate()));
								if (calendar.getTime().compareTo(calendar2.getTime()) == 0) {
									if (rows != null) {
										rows.add(items.get(j));
									}
								}
							}
						}
					}
					/*
					 * Put empty image on empty data.
					 */
					if (rows != null && items.size() > 0) {
						if (listView != null) {
							listView.setVisibility(View.VISIBLE);
						}
						if (emptyView != null) {
							emptyView.setVisibility(View.GONE);
						}

					} else {
						if (listView != null) {
							listView.setVisibility(View.GONE);
						}

						if (emptyView != null) {
							emptyView.setVisibility(View.VISIBLE);
						}
						Log.i("noHistory","noHistory");
					}
					if(rows != null && separatorPositions != null)
						adapter = new HistoryAdapter(this, rows, separatorPositions);
					if(listView != null && adapter != null)
						listView.setAdapter(adapter);

				} catch (java.text.ParseException e) {
					// A date that fails to parse stops the rebuild here, so rows may hold only the
					// days already done, and the adapter is not replaced.
					e.printStackTrace();
				}
			}
			break;



		default:
			return;
		}
		AppUtils.dismissProgressDialog();
	}

	/**
	 * Row indexes that hold day headers, kept sorted; onItemClick uses it to ignore taps on
	 * headers.
	 */
	private TreeSet<Integer> separatorPositions = new TreeSet<Integer>();
	private ArrayList<Date> dates = new ArrayList<Date>();
	private ArrayList<HistoryItem> rows = new ArrayList<HistoryItem>();

	/**
	 * onCreate reads today's date from this field; onResult uses a local of the same name.
	 */
	Calendar calendar = Calendar.getInstance();

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// Header rows carry no trip, so a tap on one does nothing.
		if (separatorPositions.contains(pos)) {
			return;
		}
		HistoryItem item = rows.get(pos);
		Intent intent = new Intent(this, HistoryDetailsActivity.class);
		// The item goes in the "history_details" extra that HistoryDetailsActivity reads with
		// getSerializableExtra.
		intent.putExtra("history_details", item);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnActionMenu:
			onBackPressed();
			break;
		case R.id.btnActionNotification:
			onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.btnSearch:
			// Before any date is picked, fromDate and toDate hold the dates the fields show.
			if(toDate!=null&&toDate.before(fromDate)){
				AppUtils.showToast(
						getResources().getString(R.string.validate_history_date), this);
			}else{
				requestHistoryBetweenDates();
			}
			break;

		case R.id.fromDateBtn:
			if(fromDatePicker != null)
				fromDatePicker.show();
			break;
		case R.id.toDateBtn:
			if(fromDatePicker != null)
				toDatePicker.show();
			break;
		default:
			break;
		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The ten-minute timeout may already have let the lock go, so it is released only while
		// still held.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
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

}
