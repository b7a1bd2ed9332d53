/*
 * Shows a titled page of HTML supplied by the caller: the "content" extra is loaded into a WebView
 * and the "title" extra into a text view. The base activity supplies the header. This screen turns
 * the menu button into a back arrow and hides the notification button, and both the menu button
 * and the home item go back. Like the other screens it keeps MainActivity's foreground flag
 * current and drops its view references when its UI is hidden.
 */
package library;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.br.homodriver.provider.R;

import library.base.BaseLocationActivity;
import library.util.AppUtils;

public class MenuDescActivity extends BaseLocationActivity implements ComponentCallbacks2 {

    private WebView webView;
    private TextView titleView;

    @Override
    public void onErrorResponse(VolleyError error) {
        // Shows the Volley error to the user and closes any open progress dialog so the screen is
        // not left blocked.
        AppUtils.showVolleyError(error, MenuDescActivity.this);
        AppUtils.dismissProgressDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnActionMenu:
                onBackPressed();
                // Applied after onBackPressed so the closing screen slides out to the right.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sidemenu_discript);

        webView = (WebView) findViewById(R.id.wvDesc);
        titleView = (TextView) findViewById(R.id.tvtitle);
        // The HTML comes entirely from the launching intent's "content" extra and is declared as
        // UTF-8 text/html.
        webView.loadData(getIntent().getStringExtra("content"), "text/html; charset=utf-8", "utf-8");
        webView.setPadding(0, 0, 0, 0);
        setMenuImageRes(R.drawable.back);
        // notificationButton is inherited from BaseLocationActivity; hiding it leaves only the
        // back arrow in the header.
        notificationButton.setVisibility(View.GONE);
        titleView.setText(getIntent().getStringExtra("title"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        // Any level except TRIM_MEMORY_UI_HIDDEN just requests garbage collection. UI_HIDDEN drops
        // the WebView and title references, which are assigned only in onCreate.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            default:
                Runtime.getRuntime().gc();
                System.gc();
                break;

            case TRIM_MEMORY_UI_HIDDEN:
                if (webView != null) {
                    webView = null;
                }
                if (titleView != null) {
                    titleView = null;
                }
                break;

        }
    }

}
