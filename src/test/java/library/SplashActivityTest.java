/*
 * Checks the splash screen's load chain. It fetches vehicle types, pages and settings from the
 * backend and saves images and the push sound into the app's files directory. It also fills the
 * static lists that the registration and drawer screens read, then opens the registration screen.
 * Failure paths are driven by stopping the backend or marking the network as disconnected, then
 * pressing a button on the dialog that appears. The last two tests feed prepared answer strings
 * straight into DataLoadTask to see how it treats failed, empty or partial type lists.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import backend.BackendServer;

import com.br.homodriver.provider.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import library.model.DrawerMenuItem;
import library.util.AppPreferences;
import library.util.DataLoadTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashActivityTest extends AppTestBase {
    @Test
    public void loadsTypesPagesAndSettingsThenOpensSignIn() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // The next started activity signals that the whole chain has finished, including the file
        // downloads checked below.
        waitFor(() -> nextActivity() != null);
        assertEquals(RegisterActivity.class, nextActivity());
        SplashActivity splash = controller.get();
        assertEquals("Carro", RegisterActivity.formFields.get(0).getName());
        assertFalse(RegisterActivity.formFields.get(0).getCategories().isEmpty());
        assertTrue(new File(splash.getFilesDir(), "type_car.png").length() > 0);
        assertTrue(new File(splash.getFilesDir(), "type_car_map.png").length() > 0);
        assertTrue(new File(splash.getFilesDir(), "audioPush.wav").length() > 0);
        // Five drawer items in a fixed order, compared as ids through the helper below.
        assertEquals(List.of(-1, -2, -3, 1, 2), ids(RegisterActivity.formItems));
        assertEquals(1, new AppPreferences(splash).getProviderReferral());
        // While loading, the progress text shows a percentage.
        assertTrue(((TextView) splash.findViewById(R.id.tvtext)).getText().toString().endsWith("%"));
    }

    @Test
    public void serverDownShowsErrorDialogWhoseRetryLoadsOnceTheServerIsBack() throws Exception {
        BackendServer.stop();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.connection_error), shadowOf(dialog).getTitle().toString());
        // Restarted before the retry press so that the retried load finds the server up.
        BackendServer.start(BackendServer.DEFAULT_PORT);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> nextActivity() != null);
        assertEquals(RegisterActivity.class, nextActivity());
    }

    @Test
    public void errorDialogExitClosesTheScreen() throws Exception {
        BackendServer.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the work posted by the exit click run before the finishing flag is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(nextActivity());
    }

    @Test
    public void noNetworkAsksToRetryBeforeAnyRequest() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        shadowOf(active).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Read without a wait because the connectivity check happens during setup, before any
        // request reaches the server.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.internet_conn_error_title), shadowOf(dialog).getTitle().toString());
        shadowOf(active).setConnectionStatus(NetworkInfo.State.CONNECTED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> nextActivity() != null);
        assertEquals(RegisterActivity.class, nextActivity());
    }

    @Test
    public void failedOrEmptyTypeListStillLoadsPagesAndSettings() throws Exception {
        String pages = call("application/pages");
        String settings = call("application/settings");
        for (String types : new String[]{"{\"success\":false}", ""}) {
            // Built without setup so the splash does not start its own load; the layout is set by
            // hand to supply the progress bar and text that the task updates.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
            splash.setContentView(R.layout.splash);
            // Cleared so the check below proves that this run rebuilt the list.
            RegisterActivity.formItems = null;
            new DataLoadTask(splash, (ProgressBar) splash.findViewById(R.id.progressBar),
                    (TextView) splash.findViewById(R.id.tvtext)).execute((Object[]) new String[]{types, pages, settings});
            waitFor(() -> shadowOf(splash).getNextStartedActivity() != null);
            // A failed answer and an empty string both leave no types, yet the drawer items and
            // the push sound are still produced.
            assertTrue(RegisterActivity.formFields.isEmpty());
            assertEquals(List.of(-1, -2, -3, 1, 2), ids(RegisterActivity.formItems));
            assertTrue(new File(splash.getFilesDir(), "audioPush.wav").exists());
        }
        // Read once after the loop, since both runs load the same settings answer.
        assertEquals(1, new AppPreferences(RuntimeEnvironment.getApplication()).getProviderReferral());
    }

    @Test
    public void typeWithIncompleteCategoryDropsItAndTheTypesAfterIt() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        splash.setContentView(R.layout.splash);
        // The second type has a category holding only an id, and a third type follows it.
        String types = "{\"success\":true,\"types\":[{\"id\":1,\"name\":\"A\"},"
                + "{\"id\":2,\"name\":\"B\",\"categories\":[{\"id\":5}]},{\"id\":3,\"name\":\"C\"}]}";
        new DataLoadTask(splash, (ProgressBar) splash.findViewById(R.id.progressBar),
                (TextView) splash.findViewById(R.id.tvtext)).execute((Object[]) new String[]{types, "", ""});
        waitFor(() -> shadowOf(splash).getNextStartedActivity() != null);
        // Only the first type is kept: the incomplete category drops its own type and every type
        // after it.
        assertEquals(1, RegisterActivity.formFields.size());
        // With empty page and settings answers the drawer holds three items, against five when the
        // real pages answer is loaded.
        assertEquals(3, RegisterActivity.formItems.size());
    }

    /**
     * Reduces drawer items to their ids so that whole lists compare with one equals.
     */
    private static List<Integer> ids(List<DrawerMenuItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (DrawerMenuItem item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
