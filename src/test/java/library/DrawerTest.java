/*
 * Tests the drawer's screens against the replacement server. Each test signs the seed provider in
 * and may create finished rides through direct server calls. It then opens a screen from the
 * drawer and compares what the screen shows with what the server returns for the same account.
 * Activities are built by hand from the intents the app starts. The id and token from the login
 * let the helpers call the server as that provider.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.br.homodriver.provider.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;

import library.net.ResponseParser;

/** The drawer's screens: history, ride details, referral, information pages and profile. */
public class DrawerTest extends AppTestBase {
    /**
     * Set by signedInMap and needed by every later direct server call, so each test must call
     * signedInMap first.
     */
    private String id, token;

    /** Splash loads types and pages; the seed provider signs in as the login screen does. */
    private MapActivity signedInMap() throws Exception {
        // Building the splash screen runs its loading; the instance also serves as the Context for
        // ResponseParser.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> nextActivity() != null);
        // Consumes the splash's own start intent, so later nextActivity checks see only what the
        // test triggers.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String login = call("provider/login?email=motorista%40exemplo.com&password=123456&login_by=manual");
        // The test fails here if the server's answer cannot be parsed as a login.
        assertTrue(new ResponseParser(splash).parseLogin(login));
        id = new JSONObject(login).getString("id");
        token = new JSONObject(login).getString("token");
        // Location permissions are granted before MapActivity is built, so its setup already runs
        // with them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MapActivity.class).setup().get();
    }

    /** A ride requested by a rider and driven by the provider to completion. */
    private void finishedRide() throws Exception {
        // First the provider reports a position and becomes active. The rider's request then names
        // this provider. The remaining calls follow the trip's steps in order, from acceptance to
        // rating.
        String auth = "?id=" + id + "&token=" + token;
        call("provider/location" + auth + "&latitude=-23.5614&longitude=-46.6559");
        // togglestate is called only when checkstate does not report is_active 1. A second
        // finishedRide in the same test therefore leaves an already active provider as it is.
        if (!call("provider/checkstate" + auth).contains("\"is_active\":1")) {
            call("provider/togglestate" + auth);
        }
        String ride = auth + "&request_id=" + new JSONObject(call("rider/request?latitude=-23.5614&longitude=-46.6559"
                + "&dest_latitude=-23.5874&dest_longitude=-46.6576&provider_id=" + id)).getInt("request_id");
        call("provider/respondrequest" + ride + "&accepted=1");
        call("provider/requestproviderstarted" + ride);
        call("provider/requestproviderarrived" + ride);
        call("provider/requeststarted" + ride);
        // Two path points, at the pickup and at the destination, numbered 1 and 2.
        call("request/location" + ride + "&latitude=-23.5614&longitude=-46.6559&order=1");
        call("request/location" + ride + "&latitude=-23.5874&longitude=-46.6576&order=2");
        call("provider/requestcompleted" + ride);
        call("provider/rating" + ride + "&rating=5&comment=");
    }

    /** Opens the drawer with the action bar's menu button and clicks the entry with this title. */
    private Intent openFromDrawer(MapActivity map, String title) throws Exception {
        map.menuButton.performClick();
        ListView drawer = map.findViewById(R.id.lvDrawer);
        // Idling runs the work the menu click queued before any item is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Positions come from RegisterActivity.formItems, which must hold the drawer's entries in
        // their shown order. Every entry with the given title is clicked.
        for (int i = 0; i < RegisterActivity.formItems.size(); i++) {
            if (RegisterActivity.formItems.get(i).getTitle().equals(title)) {
                shadowOf(drawer).performItemClick(i);
            }
        }
        // The started intent is consumed and returned, so the caller can build the target activity
        // from it.
        waitFor(() -> nextActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private HistoryActivity openHistory(MapActivity map) throws Exception {
        Intent intent = openFromDrawer(map, map.getString(R.string.text_history));
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
    }

    private static View row(ListView list, int position) {
        // A fresh row with no recycled view, so its texts reflect the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    /** Picks a date in the dialog the date field opens. */
    private static void pick(Activity activity, int field, LocalDate day) {
        activity.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence the minus one.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the date-set callback to the activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void historyListsTheDaysRidesUnderTheirDayWithTheTotal() throws Exception {
        MapActivity map = signedInMap();
        finishedRide();
        finishedRide();
        HistoryActivity history = openHistory(map);
        ListView list = history.findViewById(R.id.lvHistory);
        // Two rides on one day give three rows: one day header and two rides.
        waitFor(() -> list.getAdapter().getCount() == 3);
        JSONObject server = new JSONObject(call("provider/history?id=" + id + "&token=" + token));
        // The header shows the first ten characters of the ride's date, which is the day part.
        String day = server.getJSONArray("requests").getJSONObject(0).getString("date").substring(0, 10);
        assertEquals(day, ((TextView) row(list, 0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.tvHistoryEmpty).getVisibility());
        // The total is the server's sum_provider_commission with two decimals, after a space and
        // R$; for example, 12.5 shows as " R$12.50".
        assertEquals(" R$" + new DecimalFormat("0.00").format(server.getDouble("sum_provider_commission")),
                ((TextView) history.findViewById(R.id.totalSum)).getText().toString());
    }

    @Test
    public void rideRowOpensItsDetailsAndHeaderRowOpensNothing() throws Exception {
        MapActivity map = signedInMap();
        finishedRide();
        ListView list = openHistory(map).findViewById(R.id.lvHistory);
        // One ride gives a header at position 0 and the ride at position 1.
        waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(0);
        // Clicking the header starts nothing.
        assertNull(nextActivity());
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HistoryDetailsActivity.class.getName(), intent.getComponent().getClassName());
        HistoryDetailsActivity details = Robolectric.buildActivity(HistoryDetailsActivity.class, intent).setup().get();
        JSONObject ride = new JSONObject(call("provider/history?id=" + id + "&token=" + token)).getJSONArray("requests").getJSONObject(0);
        assertEquals(ride.getString("src_address"), ((TextView) details.findViewById(R.id.tvHistoryPickupAddr)).getText().toString());
        assertEquals(ride.getString("dest_address"), ((TextView) details.findViewById(R.id.tvHistoryDestAddr)).getText().toString());
        // Each detail field is the server's value with its unit added.
        assertEquals(ride.getString("distance") + "km", ((TextView) details.findViewById(R.id.tvHistoryDistance)).getText().toString());
        assertEquals(ride.getString("time") + " mins", ((TextView) details.findViewById(R.id.tvHistoryDuration)).getText().toString());
        assertEquals("R$" + ride.getString("total"), ((TextView) details.findViewById(R.id.tvHistoryTotalCost)).getText().toString());
        ImageView mapImage = details.findViewById(R.id.ivHistoryMapBig);
        // The map image loads asynchronously, so the test waits until a bitmap appears.
        waitFor(() -> mapImage.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void datesPickedAndSearchedShowTheRidesOfThatRangeOrTheEmptyImage() throws Exception {
        MapActivity map = signedInMap();
        finishedRide();
        HistoryActivity history = openHistory(map);
        ListView list = history.findViewById(R.id.lvHistory);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Picked dates are computed in UTC.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // A range ending yesterday leaves out the ride just made, so the empty view must show and
        // the list must hide.
        pick(history, R.id.fromDateBtn, today.minusDays(3));
        pick(history, R.id.toDateBtn, today.minusDays(1));
        history.findViewById(R.id.btnSearch).performClick();
        View empty = history.findViewById(R.id.tvHistoryEmpty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        // A range of only today finds the ride again, as a header plus the ride.
        pick(history, R.id.fromDateBtn, today);
        pick(history, R.id.toDateBtn, today);
        history.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void afterTheScreenWasHiddenThePickedDateAndTheSearchResultAreShown() throws Exception {
        MapActivity map = signedInMap();
        HistoryActivity history = openHistory(map);
        waitFor(() -> history.findViewById(R.id.tvHistoryEmpty).getVisibility() == View.VISIBLE);
        // The screen is sent to the background before the ride exists and before any date is
        // picked; the picked date and the search result must still reach the views.
        history.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        finishedRide();
        LocalDate yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        pick(history, R.id.fromDateBtn, yesterday);
        // The from button shows the picked day in ISO form.
        assertEquals(yesterday.toString(), ((TextView) history.findViewById(R.id.fromDateBtn)).getText().toString());
        history.findViewById(R.id.btnSearch).performClick();
        ListView list = history.findViewById(R.id.lvHistory);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, history.findViewById(R.id.tvHistoryEmpty).getVisibility());
    }

    @Test
    public void toDateBeforeFromDateIsRefused() throws Exception {
        MapActivity map = signedInMap();
        HistoryActivity history = openHistory(map);
        waitFor(() -> history.findViewById(R.id.tvHistoryEmpty).getVisibility() == View.VISIBLE);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        pick(history, R.id.fromDateBtn, today);
        // The to date lies one day before the from date.
        pick(history, R.id.toDateBtn, today.minusDays(1));
        history.findViewById(R.id.btnSearch).performClick();
        // The refusal comes as a toast with validate_history_date.
        assertEquals(history.getString(R.string.validate_history_date), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void referralShowsCodeAndEarningsAndSharesBothStoreLinks() throws Exception {
        MapActivity map = signedInMap();
        Intent intent = openFromDrawer(map, map.getString(R.string.text_referral));
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class, intent).setup().get();
        JSONObject server = new JSONObject(call("provider/referral?id=" + id + "&token=" + token));
        TextView code = referral.findViewById(R.id.tvReferralCode);
        waitFor(() -> code.getText().length() > 0);
        assertEquals(server.getString("referral_code"), code.getText().toString());
        assertEquals("R$" + server.getString("balance_amount"),
                ((TextView) referral.findViewById(R.id.tvReferralEarn)).getText().toString());
        // The share text must hold the store address followed directly by the package id and the
        // take-look text, and must end with a space and the code.
        String store = "https://play.google.com/store/apps/details?id=";
        // The provider button shares the provider app's package id.
        referral.findViewById(R.id.btnShareProvider).performClick();
        String text = shared();
        assertTrue(text, text.contains(store + "com.br.homodriver.provider" + referral.getString(R.string.text_take_look_code)));
        assertTrue(text.endsWith(" " + server.getString("referral_code")));
        // The client button shares the other package id.
        referral.findViewById(R.id.btnShareClient).performClick();
        text = shared();
        assertTrue(text, text.contains(store + "com.br.homodriver" + referral.getString(R.string.text_take_look_code)));
        assertTrue(text.endsWith(" " + server.getString("referral_code")));
    }

    @Test
    public void referralSharesNothingWithoutItsCodeAndShowsTheCodeArrivingWhileHidden() throws Exception {
        MapActivity map = signedInMap();
        Intent intent = openFromDrawer(map, map.getString(R.string.text_referral));
        // The answer is fetched before the server stops, to be delivered by hand later.
        String answer = call("provider/referral?id=" + id + "&token=" + token);
        // Stopping the server makes the activity's own request fail, which shows a toast.
        backend.BackendServer.stop();
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class, intent).setup().get();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        referral.findViewById(R.id.btnShareProvider).performClick();
        referral.findViewById(R.id.btnShareClient).performClick();
        // Without a code, neither share button starts anything.
        assertNull(nextActivity());
        referral.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // The saved answer is delivered through onResult after the UI_HIDDEN trim, as a reply
        // arriving while the screen is hidden would be.
        referral.onResult(answer, 75);
        String code = new JSONObject(answer).getString("referral_code");
        assertEquals(code, ((TextView) referral.findViewById(R.id.tvReferralCode)).getText().toString());
        referral.findViewById(R.id.btnShareProvider).performClick();
        assertTrue(shared().endsWith(" " + code));
    }

    private static String shared() {
        // The app shares through a chooser; the chooser's EXTRA_INTENT carries the ACTION_SEND
        // intent with the text.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void informationPageOpensWithItsTitleAndContent() throws Exception {
        MapActivity map = signedInMap();
        ListView drawer = map.findViewById(R.id.lvDrawer);
        String[] titles = {map.getString(R.string.text_profile), map.getString(R.string.text_history),
                map.getString(R.string.text_referral), "Termos de uso", "Ajuda"};
        // The drawer has exactly five entries: three fixed screens, then the two pages.
        assertEquals(titles.length, drawer.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(drawer, i).findViewById(R.id.tvMenuItem)).getText().toString());
        }
        MenuDescActivity page = Robolectric.buildActivity(MenuDescActivity.class, openFromDrawer(map, "Ajuda")).setup().get();
        assertEquals("Ajuda", ((TextView) page.findViewById(R.id.tvtitle)).getText().toString());
        WebView web = page.findViewById(R.id.wvDesc);
        // getLastLoadData holds whatever the web view was last given through loadData.
        assertTrue(shadowOf(web).getLastLoadData().data.startsWith("<p>Fique online para receber corridas."));
    }

    @Test
    public void profileShowsTheProvidersProfile() throws Exception {
        MapActivity map = signedInMap();
        MenuDescActivity page = Robolectric.buildActivity(MenuDescActivity.class,
                openFromDrawer(map, map.getString(R.string.text_profile))).setup().get();
        assertEquals(map.getString(R.string.text_profile), ((TextView) page.findViewById(R.id.tvtitle)).getText().toString());
        String html = shadowOf((WebView) page.findViewById(R.id.wvDesc)).getLastLoadData().data;
        // The profile HTML must contain the seed provider's name as a heading, the email and the
        // car.
        assertTrue(html, html.contains("<h3>João Silva</h3>") && html.contains("motorista@exemplo.com")
                && html.contains("Onix ABC1D23"));
    }

    /** A ride as the server lists it, moved to another start time and pickup address. */
    private static JSONObject rideAt(JSONObject ride, String date, String address) throws Exception {
        // Copying through toString leaves the server's ride untouched, so each call starts from
        // the same ride.
        return new JSONObject(ride.toString()).put("date", date).put("src_address", address);
    }

    @Test
    public void ridesAreGroupedUnderOneHeaderPerDayNewestFirst() throws Exception {
        MapActivity map = signedInMap();
        finishedRide();
        HistoryActivity history = openHistory(map);
        ListView list = history.findViewById(R.id.lvHistory);
        waitFor(() -> list.getAdapter().getCount() == 2);
        JSONObject response = new JSONObject(call("provider/history?id=" + id + "&token=" + token));
        JSONObject ride = response.getJSONArray("requests").getJSONObject(0);
        // Three rides on two days, given oldest first; the list must put them in reverse order.
        response.put("requests", new org.json.JSONArray().put(rideAt(ride, "2026-03-09 18:00:00", "C"))
                .put(rideAt(ride, "2026-03-10 11:00:00", "B")).put(rideAt(ride, "2026-03-10 12:30:00", "A")));
        history.onResult(response.toString(), 18);
        // Expected rows: the later day's header, its rides A then B (newest first), then the
        // earlier day's header and C. Ride rows start with the pickup address and " - ".
        String[] rows = {"2026-03-10", "A - ", "B - ", "2026-03-09", "C - "};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertTrue(i + "", ((TextView) row(list, i).findViewById(android.R.id.text1)).getText().toString().startsWith(rows[i]));
        }
        // Position 3 is the earlier day's header and starts nothing; position 4 opens C.
        shadowOf(list).performItemClick(3);
        assertNull(nextActivity());
        shadowOf(list).performItemClick(4);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("C", ((library.model.HistoryItem) intent.getSerializableExtra("history_details")).getPickupAddress());
        // A second response marks only its own header rows.
        response.put("requests", new org.json.JSONArray().put(rideAt(ride, "2026-03-10 10:00:00", "D"))
                .put(rideAt(ride, "2026-03-10 11:00:00", "C")).put(rideAt(ride, "2026-03-10 12:00:00", "B"))
                .put(rideAt(ride, "2026-03-10 13:00:00", "A")));
        // Four rides on one day give one header and four rides, A to D, newest first. Position 3,
        // a header before, is now ride C and must open it.
        history.onResult(response.toString(), 18);
        assertEquals(5, list.getAdapter().getCount());
        shadowOf(list).performItemClick(3);
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("C", ((library.model.HistoryItem) intent.getSerializableExtra("history_details")).getPickupAddress());
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void searchInBrazilWithOnlyTheFromDatePickedKeepsTheShownToDate() throws Exception {
        MapActivity map = signedInMap();
        HistoryActivity history = openHistory(map);
        waitFor(() -> history.findViewById(R.id.tvHistoryEmpty).getVisibility() == View.VISIBLE);
        finishedRide();
        pick(history, R.id.fromDateBtn, LocalDate.now(ZoneOffset.UTC).minusDays(1));
        history.findViewById(R.id.btnSearch).performClick();
        ListView list = history.findViewById(R.id.lvHistory);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
    }
}
