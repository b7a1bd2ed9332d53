package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.br.homodriver.provider.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends AppTestBase {
    @Test
    public void loadsTypesPagesAndSettingsThenOpensSignIn() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> nextActivity() != null);
        assertEquals(RegisterActivity.class, nextActivity());
        assertNotNull(RegisterActivity.formFields);
        assertTrue(((TextView) controller.get().findViewById(R.id.tvtext)).getText().toString().endsWith("%"));
    }
}
