/*
 * Builds the full set of server endpoint URLs once per instance by joining fixed path segments
 * onto a host prefix read from the host_url string resource. The constructor must set baseUrl
 * before calling initUrls, because every field is derived from it. Inside initUrls, providerUrl
 * must be set before the provider-scoped paths that build on it. The fields are public and
 * mutable, and nothing rebuilds the derived URLs if baseUrl is changed later.
 */
package library.util;

import android.content.Context;

import com.br.homodriver.provider.R;

/*
* Stores All urls related to content loading from server.
* */
public class ApiEndpoints {

    public String baseUrl;
    Context context;

    public ApiEndpoints(Context context) {
        this.context = context;

        // This must run before initUrls. Otherwise every derived URL would start with "null", e.g.
        // "nullprovider/".
        this.baseUrl = context.getString(R.string.host_url);
        initUrls();
    }

    /**
     * Prefix for all endpoints scoped to the provider. It is itself baseUrl plus "provider/".
     */
    public String providerUrl;
    public String loginUrl;
    public String registerUrl;
    public String typesUrl;
    public String pagesUrl;
    public String pageUrl;
    public String getRequestsUrl;
    public String respondRequestUrl;
    public String locationUrl;
    public String getRequestUrl;
    public String requestInProgressUrl;
    public String requestProviderStartedUrl;

    public String requestProviderArrivedUrl;
    public String cancelRequestUrl;
    public String requestStartedUrl;
    public String requestCompletedUrl;
    public String ratingUrl;
    public String historyUrl;
    public String settingsUrl;
    public String requestPathUrl;
    public String checkStateUrl;
    public String toggleStateUrl;
    public String logoutUrl;
    public String getProviderProfileUrl;
    public String updateDeviceTokenUrl;
    public String updateUrl;
    public String postPendingLocationsFileUrl;
    public String forgotPasswordUrl;
    public String requestLocationUrl;
    public String applyReferralUrl;
    public String referralUrl;
    public String requestReceivedUrl;

    /**
     * Purpose: To build the Urls of the different web services(api's)
     */
    private void initUrls() {
        // Assigned first because the lines from loginUrl onward read it.
        providerUrl = baseUrl + "provider/";
        // The application and request-location endpoints hang directly off baseUrl, not
        // providerUrl.
        forgotPasswordUrl = baseUrl + "application/forgot-password";
        typesUrl = baseUrl + "application/types";
        pagesUrl = baseUrl + "application/pages";
        pageUrl = baseUrl + "application/page";
        settingsUrl = baseUrl + "application/settings";
        requestLocationUrl = baseUrl + "request/location";

        loginUrl = providerUrl + "login";
        registerUrl = providerUrl + "register";
        // Values ending in "?" are ready for the caller to append key=value query pairs directly.
        getRequestsUrl = providerUrl + "getrequests?";
        respondRequestUrl = providerUrl + "respondrequest";
        locationUrl = providerUrl + "location";
        getRequestUrl = providerUrl + "getrequest?";
        requestInProgressUrl = providerUrl + "requestinprogress?";
        requestProviderStartedUrl = providerUrl + "requestproviderstarted";
        requestProviderArrivedUrl = providerUrl + "requestproviderarrived";
        getProviderProfileUrl = providerUrl + "getproviderprofile?";
        requestStartedUrl = providerUrl + "requeststarted";
        requestCompletedUrl = providerUrl + "requestcompleted";
        ratingUrl = providerUrl + "rating";
        updateUrl = providerUrl + "update";
        historyUrl = providerUrl + "history?";
        requestPathUrl = providerUrl + "requestpath?";
        checkStateUrl = providerUrl + "checkstate?";
        toggleStateUrl = providerUrl + "togglestate";
        logoutUrl = providerUrl + "logout";
        updateDeviceTokenUrl = providerUrl + "updatedevicetoken";
        postPendingLocationsFileUrl = providerUrl + "postpendinglocationsfile";
        cancelRequestUrl = providerUrl + "cancelrequest?";
        applyReferralUrl = providerUrl + "apply-referral";
        referralUrl = providerUrl + "referral?";
        // The last of the provider-scoped paths; initUrls runs only from the constructor.
        requestReceivedUrl = providerUrl + "requestreceived";
    }

}
