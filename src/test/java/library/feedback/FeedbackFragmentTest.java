/*
 * Tests the rating screen shown after a trip ends. A ride is accepted and driven to completion
 * through server calls, then MapActivity is opened fresh so that it resumes on the feedback
 * fragment. One test fills in the stars and a comment, then checks that the server records the
 * rating, the stored request id is reset and the waiting screen returns. The other submits with no
 * stars and checks that nothing changes. Ride setup comes from JobFragmentTest, and its list of
 * opened activities is emptied after each test.
 */
package library.feedback;

import static library.feedback.JobFragmentTest.auth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.br.homodriver.provider.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import library.AppTestBase;
import library.MapActivity;
import library.util.AppPreferences;

public class FeedbackFragmentTest extends AppTestBase {

    /** A ride driven to completion on the server, with two trip points; MapActivity reopens on its rating screen. */
    private static MapActivity completedRide(AppPreferences settings, int id) throws Exception {
        // The three provider steps run first, so the ride has started before its trip points and
        // its completion are posted.
        JobFragmentTest.serverSteps(settings, id, 3);
        String ride = auth(settings) + "&request_id=" + id;
        call("request/location?" + ride + "&latitude=-23.553&longitude=-46.65");
        call("request/location?" + ride + "&latitude=-23.5505&longitude=-46.6333");
        call("provider/requestcompleted?" + ride);
        MapActivity activity = JobFragmentTest.open();
        // Waits for the view as well as the fragment, because view() reads widgets through
        // getView() and would throw while it is still null.
        waitFor(() -> feedback(activity) != null && feedback(activity).getView() != null);
        return activity;
    }

    private static FeedbackFragment feedback(MapActivity activity) {
        return (FeedbackFragment) activity.getFragmentManager().findFragmentByTag("feedbackFragment");
    }

    private static View view(MapActivity activity, int id) {
        return feedback(activity).getView().findViewById(id);
    }

    private static JSONObject request(int id) throws Exception {
        return new JSONObject(call("rider/status?request_id=" + id)).getJSONObject("request");
    }

    @After
    public void finishOpened() {
        JobFragmentTest.finishAll();
    }

    @Test
    public void showsTheTripThenSendsRatingAndCommentAndWaitsAgain() throws Exception {
        AppPreferences settings = JobFragmentTest.signedInOnline();
        int id = JobFragmentTest.acceptedRide(settings, "&name=Ana%20Lima");
        MapActivity activity = completedRide(settings, id);
        assertEquals("Ana Lima", ((TextView) view(activity, R.id.tvClientName)).getText().toString());
        // The expected text is the bill's distance from the server, then one space, then the km
        // unit string.
        assertEquals(request(id).getJSONObject("bill").getString("distance") + " " + activity.getString(R.string.text_distance_km),
                ((TextView) view(activity, R.id.tvFeedbackDistance)).getText().toString());
        ((RatingBar) view(activity, R.id.ratingFeedback)).setRating(4);
        ((EditText) view(activity, R.id.etFeedbackComment)).setText("Boa viagem");
        view(activity, R.id.tvFeedbackSubmit).performClick();
        // The switch to the waiting fragment shows that the server's answer has been handled, so
        // the toast and the stored id are checked only after it.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("userRequestFragment") != null);
        assertEquals(activity.getString(R.string.toast_feedback_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, request(id).getInt("is_user_rated"));
        // -1 is the stored request id once the finished ride has been cleared.
        assertEquals(-1, settings.getRequestId());
    }

    @Test
    public void withoutAStarNothingIsSent() throws Exception {
        AppPreferences settings = JobFragmentTest.signedInOnline();
        int id = JobFragmentTest.acceptedRide(settings, "");
        MapActivity activity = completedRide(settings, id);
        view(activity, R.id.tvFeedbackSubmit).performClick();
        assertEquals(activity.getString(R.string.text_empty_rating), ShadowToast.getTextOfLatestToast());
        // A 0 here means the server recorded no rating, so the empty-star click never reached it.
        assertEquals(0, request(id).getInt("is_user_rated"));
        assertNull(activity.getFragmentManager().findFragmentByTag("userRequestFragment"));
    }
}
