/*
 * Inflates the login layout under Robolectric and checks that its email and password fields get a
 * typeface that is set and differs from the one a plain TextView gets.
 */
package library.widget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.br.homodriver.provider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFontWidgetsTest {
    @Test
    public void inflatedWidgetsUseTheAssetFont() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.fragment_login, null);
        Typeface text = ((TextView) root.findViewById(R.id.etLoginEmail)).getTypeface();
        Typeface password = ((TextView) root.findViewById(R.id.etLoginPassword)).getTypeface();
        // A TextView built in code rather than inflated from the layout gives the baseline
        // typeface that the inflated fields must differ from.
        Typeface plain = new TextView(activity).getTypeface();
        assertNotNull(text);
        assertNotEquals(plain, text);
        assertNotEquals(plain, password);
    }
}
