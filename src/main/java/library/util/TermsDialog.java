/*
 * A full-screen dialog that fetches a page by id through a Volley MapRequest as soon as it is
 * built, and fills its title and web view from the parsed answer. A missing page or a network
 * error closes it again. The dialog itself serves as both the success listener and the error
 * listener.
 */
package library.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.homodriver.provider.R;

import java.util.HashMap;

import library.model.DrawerMenuItem;
import library.net.MapRequest;
import library.net.ResponseParser;
import library.net.ResultCallback;

/**
 * Shows a server information page (application/page) with its title and HTML content, the way
 * MenuDescActivity shows pages. The int is the id of the page holding the terms. The context must
 * be an Activity.
 */
public class TermsDialog extends Dialog implements ResultCallback, Response.ErrorListener {

    private final Activity activity;
    private final TextView titleView;
    private final WebView webView;

    public TermsDialog(Context context, int pageId) {
        super(context);
        activity = (Activity) context;
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sidemenu_discript);
        if (getWindow() != null) {
            // Called after setContentView, so the dialog fills the screen instead of wrapping its
            // content.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        titleView = (TextView) findViewById(R.id.tvtitle);
        webView = (WebView) findViewById(R.id.wvDesc);

        HashMap<String, String> params = new HashMap<>();
        // The page id goes both into the query string and in as the request id; onResult ignores
        // the id it gets back.
        params.put("url", new ApiEndpoints(context).pageUrl + "?id=" + pageId);
        Volley.newRequestQueue(context).add(new MapRequest(Request.Method.GET, params, pageId, this, this));
    }

    @Override
    public void onResult(String response, int id) {
        DrawerMenuItem page = new ResponseParser(activity).parseInformation(response);
        // A missing page, or a page without content, closes the dialog instead of showing it
        // empty.
        if (page == null || page.getContent() == null) {
            dismiss();
            return;
        }
        titleView.setText(page.getTitle());
        webView.loadData(page.getContent(), "text/html; charset=utf-8", "utf-8");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The error is shown through the activity before the dialog closes.
        AppUtils.showVolleyError(error, activity);
        dismiss();
    }
}
