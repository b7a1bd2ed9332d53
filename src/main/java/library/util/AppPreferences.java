/*
 * Wraps one private SharedPreferences file behind typed getters and setters, grouped as session,
 * referral, server settings, current request and provider position. Every setter opens its own
 * editor and calls apply(), so readers see the value at once while the disk write happens in the
 * background; consecutive setter calls are separate edits, not one. Aliases such as getToken,
 * clearRequestData or setTripInProgress only forward to the main accessor, so both names always
 * reach the same key. clearSession and clearRequest decide which values survive logout and the end
 * of a request.
 */
package library.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

/**
 * The app's stored state, in the SharedPreferences file "userData". Values that callers set under
 * one name and read under another share one key. Defaults: no request is -1, no user id or session
 * token is null, the destination address is "".
 */
public class AppPreferences {

    private static final String PREFS_NAME = "userData";

    /**
     * These key strings are what sits on the device; renaming one leaves values stored under the
     * old string unreachable after an update.
     */
    private static final String USER_ID = "user_id";
    private static final String SESSION_TOKEN = "session_token";
    private static final String EMAIL = "email";
    private static final String LOGIN_BY = "login_by";
    private static final String SOCIAL_UNIQUE_ID = "social_unique_id";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String PASSWORD = "password";
    private static final String TEMP_DATA = "temp_data";
    private static final String REFERRAL_STATUS = "referral_status";
    private static final String PROVIDER_REFERRAL = "provider_referral";
    private static final String REFERRAL_CODE = "referral_code";
    private static final String ALLOW_SOCIAL_REGISTER = "allow_social_register";
    private static final String HAS_CATEGORIES = "has_categories";
    private static final String DISTANCE_COUNT_ON_PROVIDER_START = "distance_count_on_provider_start";
    private static final String VISIBLE_VALUE_TO_PROVIDER = "visible_value_to_provider";
    private static final String DEFAULT_BUSINESS_MODEL = "default_business_model";
    private static final String MAXIMUM_DISTANCE_WITHOUT_SENDING_LOCATION = "maximum_distance_without_sending_location";
    private static final String ALLOW_SCHEDULE_REQUEST = "allow_schedule_request";
    private static final String SHOW_PAYMENT_METHOD = "show_payment_method_on_accept_request_screen";
    private static final String REQUEST_ID = "request_id";
    private static final String REQUEST_STATUS = "request_status";
    private static final String REQUEST_COMPLETED = "request_completed";
    private static final String PROVIDER_STATUS = "provider_status";
    private static final String JOB_ACTIVE = "job_active";
    private static final String TRIP_STARTED = "trip_started";
    private static final String TRIP_TIME = "trip_time";
    private static final String TRIP_DISTANCE = "trip_distance";
    private static final String UNIT = "unit";
    private static final String DEST_LATITUDE = "dest_latitude";
    private static final String DEST_LONGITUDE = "dest_longitude";
    private static final String DEST_ADDRESS = "dest_address";
    private static final String DESTINATION_CHANGED = "destination_changed";
    private static final String PICKUP_LATITUDE = "pickup_latitude";
    private static final String PICKUP_LONGITUDE = "pickup_longitude";
    private static final String PAYMENT_TYPE = "payment_type";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String SAVED_LATITUDE = "saved_latitude";
    private static final String SAVED_LONGITUDE = "saved_longitude";
    private static final String LAST_SENT_TIME = "last_sent_time";
    private static final String ACTIVE = "is_active";
    private static final String ACTIVITY_TYPE = "activity_type";
    private static final String OFFLINE_MODE = "offline_mode";
    private static final String LOCATION_COUNTER = "location_counter";
    private static final String AVAILABLE = "available";
    private static final String HAS_ACTIVE_REQUEST = "has_active_request";
    private static final String CHECKING_REQUEST_STATUS = "checking_request_status";
    private static final String STATE_CHANGING = "state_changing";
    private static final String LAST_STATE_CHECK_TIME = "last_state_check_time";
    private static final String REQUEST_SCREEN_OPEN = "request_screen_open";
    private static final String PUSH_RECEIVED = "push_received";
    private static final String WAITING_FOR_PUSH = "waiting_for_push";
    private static final String REQUEST_HANDLED = "request_handled";
    private static final String SOUND_ENABLED = "sound_enabled";
    private static final String RETRY_REQUESTED = "retry_requested";

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        // Android returns the same SharedPreferences object for the same file name within a
        // process, so every AppPreferences instance sees the others' writes immediately.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Shared by all setters. apply() updates memory now and queues the disk write, so a setter
     * never blocks on storage and reports no failure.
     */
    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    // Session

    public String getUserId() {
        // Returns null, not "", when no user id is stored, so a null check tells the two cases
        // apart.
        return prefs.getString(USER_ID, null);
    }

    public void setUserId(String userId) {
        putString(USER_ID, userId);
    }

    public String getSessionToken() {
        return prefs.getString(SESSION_TOKEN, null);
    }

    /**
     * Reads the same key as getSessionToken.
     */
    public String getToken() {
        return getSessionToken();
    }

    public void setSessionToken(String token) {
        putString(SESSION_TOKEN, token);
    }

    public void setEmail(String email) {
        putString(EMAIL, email);
    }

    public String getLoginBy() {
        // Defaults to "" rather than null, unlike the user id and session token.
        return prefs.getString(LOGIN_BY, "");
    }

    public void setLoginBy(String loginBy) {
        putString(LOGIN_BY, loginBy);
    }

    public void setSocialUniqueId(String socialUniqueId) {
        putString(SOCIAL_UNIQUE_ID, socialUniqueId);
    }

    /**
     * "" when no token was received, so it can always be sent as a request parameter.
     */
    public String getDeviceToken() {
        return prefs.getString(DEVICE_TOKEN, "");
    }

    public void setDeviceToken(String deviceToken) {
        putString(DEVICE_TOKEN, deviceToken);
    }

    public void putDeviceToken(String deviceToken) {
        setDeviceToken(deviceToken);
    }

    public void putPassword(String password) {
        putString(PASSWORD, password);
    }

    public void putTempData(String data) {
        putString(TEMP_DATA, data);
    }

    /**
     * Logout: the login data and the request state go, the device token and server settings
     * stay.
     */
    public void clearSession() {
        // One editor removes the six login keys in a single apply, and clearRequest then runs a
        // second, separate edit. The device token, referral values, server settings, provider
        // position and location counter are left as they are.
        prefs.edit().remove(USER_ID).remove(SESSION_TOKEN).remove(EMAIL).remove(LOGIN_BY)
                .remove(SOCIAL_UNIQUE_ID).remove(PASSWORD).apply();
        clearRequest();
    }

    // Referral

    public void putReferralStatus(int status) {
        putInt(REFERRAL_STATUS, status);
    }

    /**
     * 0 skips the referral step after registration.
     */
    public int getProviderReferral() {
        return prefs.getInt(PROVIDER_REFERRAL, 0);
    }

    public void setProviderReferral(int providerReferral) {
        putInt(PROVIDER_REFERRAL, providerReferral);
    }

    public void setReferralCode(String referralCode) {
        putString(REFERRAL_CODE, referralCode);
    }

    // Server settings (application/settings)

    /**
     * 0 hides the social login buttons.
     */
    public int getSocialLogin() {
        // Stored under allow_social_register by setAllowSocialRegister; getSocialLoginEnabled
        // reads the same value.
        return prefs.getInt(ALLOW_SOCIAL_REGISTER, 0);
    }

    public int getSocialLoginEnabled() {
        return getSocialLogin();
    }

    public void setAllowSocialRegister(int allow) {
        putInt(ALLOW_SOCIAL_REGISTER, allow);
    }

    public void setHasCategories(int hasCategories) {
        putInt(HAS_CATEGORIES, hasCategories);
    }

    /**
     * 0: trip time and distance restart when the ride starts; 1: when the provider starts out.
     */
    public int getServiceType() {
        // Reads the value that setDistanceCountOnProviderStart writes, which is 0 until the server
        // setting is stored.
        return prefs.getInt(DISTANCE_COUNT_ON_PROVIDER_START, 0);
    }

    public void setDistanceCountOnProviderStart(int value) {
        putInt(DISTANCE_COUNT_ON_PROVIDER_START, value);
    }

    /**
     * 0: bill without the received value; 1: with it; 2: total and received value swapped.
     */
    public int getBillDisplayMode() {
        return prefs.getInt(VISIBLE_VALUE_TO_PROVIDER, 0);
    }

    public void setVisibleValueToProvider(int value) {
        putInt(VISIBLE_VALUE_TO_PROVIDER, value);
    }

    public void setDefaultBusinessModel(String model) {
        putString(DEFAULT_BUSINESS_MODEL, model);
    }

    /**
     * Metres; a trip point farther than this from the last sent one is always uploaded.
     */
    public int getMinDistance() {
        // Defaults to 0 when the server gave no value, so any point more than 0 metres from the
        // last sent one passes. With a limit of 50, a point 60 metres away passes and one 40
        // metres away does not.
        return prefs.getInt(MAXIMUM_DISTANCE_WITHOUT_SENDING_LOCATION, 0);
    }

    public void setMaximumDistanceWithoutSendingLocation(int metres) {
        putInt(MAXIMUM_DISTANCE_WITHOUT_SENDING_LOCATION, metres);
    }

    public void setAllowScheduleRequest(int allow) {
        putInt(ALLOW_SCHEDULE_REQUEST, allow);
    }

    public boolean isPaymentModeEnabled() {
        // False until the server setting is stored, so the payment method stays hidden by default.
        return prefs.getBoolean(SHOW_PAYMENT_METHOD, false);
    }

    public void setShowPaymentMethodOnAcceptRequestScreen(boolean show) {
        putBoolean(SHOW_PAYMENT_METHOD, show);
    }

    // Current request

    /**
     * -1 when there is no current request.
     */
    public int getRequestId() {
        return prefs.getInt(REQUEST_ID, -1);
    }

    public void setRequestId(int requestId) {
        putInt(REQUEST_ID, requestId);
    }

    /**
     * Back to "no request": the id, the trip counters and flags, the client's pickup and
     * destination and the payment type are removed.
     */
    public void clearRequest() {
        // All sixteen removals share one editor and one apply, so readers never see a half-cleared
        // request; the getters then fall back to their defaults, such as -1 for the id and payment
        // mode and "0" for trip time. The unit, location counter, push, screen and state-check
        // flags, and the provider's position survive.
        prefs.edit().remove(REQUEST_ID).remove(REQUEST_STATUS).remove(REQUEST_COMPLETED)
                .remove(PROVIDER_STATUS).remove(JOB_ACTIVE).remove(TRIP_STARTED).remove(TRIP_TIME)
                .remove(TRIP_DISTANCE).remove(DEST_LATITUDE).remove(DEST_LONGITUDE)
                .remove(DEST_ADDRESS).remove(DESTINATION_CHANGED).remove(PICKUP_LATITUDE)
                .remove(PICKUP_LONGITUDE).remove(PAYMENT_TYPE).remove(HAS_ACTIVE_REQUEST).apply();
    }

    /**
     * This and clearRequestDetails both forward to clearRequest.
     */
    public void clearRequestData() {
        clearRequest();
    }

    public void clearRequestDetails() {
        clearRequest();
    }

    public void setRequestStatus(int status) {
        putInt(REQUEST_STATUS, status);
    }

    public void setRequestCompleted(boolean completed) {
        putBoolean(REQUEST_COMPLETED, completed);
    }

    public void setProviderStatus(int status) {
        putInt(PROVIDER_STATUS, status);
    }

    public void setJobActive(boolean active) {
        putBoolean(JOB_ACTIVE, active);
    }

    public boolean isTripStarted() {
        // Reads false after clearRequest; setTripInProgress writes the same key.
        return prefs.getBoolean(TRIP_STARTED, false);
    }

    public void setTripStarted(boolean started) {
        putBoolean(TRIP_STARTED, started);
    }

    public void setTripInProgress(boolean inProgress) {
        setTripStarted(inProgress);
    }

    /**
     * Trip time in minutes, as text.
     */
    public String getTripTime() {
        // The value is stored as a long and returned as decimal text: a stored 12 gives "12", and
        // nothing stored gives "0".
        return String.valueOf(prefs.getLong(TRIP_TIME, 0L));
    }

    public void setTripTime(long time) {
        putLong(TRIP_TIME, time);
    }

    public void setTime(int time) {
        // The int is widened to long and stored under the same key as setTripTime.
        setTripTime(time);
    }

    /**
     * Trip distance reported by the server.
     */
    public float getDistance() {
        // Reads 0f when nothing is stored or after clearRequest.
        return prefs.getFloat(TRIP_DISTANCE, 0f);
    }

    public void setDistance(float distance) {
        putFloat(TRIP_DISTANCE, distance);
    }

    public void setTripDistance(float distance) {
        setDistance(distance);
    }

    public String getUnit() {
        // Survives clearRequest, so the last unit stays until it is overwritten.
        return prefs.getString(UNIT, "");
    }

    public void setUnit(String unit) {
        putString(UNIT, unit);
    }

    public String getDestinationLatitude() {
        // Null until set and after clearRequest, which makes getDestinationLatLng return null.
        return prefs.getString(DEST_LATITUDE, null);
    }

    public String getDestinationLongitude() {
        return prefs.getString(DEST_LONGITUDE, null);
    }

    public void setDestLatitude(String latitude) {
        putString(DEST_LATITUDE, latitude);
    }

    public void setDestLongitude(String longitude) {
        putString(DEST_LONGITUDE, longitude);
    }

    public void setDestinationLatitude(String latitude) {
        setDestLatitude(latitude);
    }

    public void setDestinationLongitude(String longitude) {
        setDestLongitude(longitude);
    }

    /**
     * The destination coordinates as a LatLng, or null while they are unset or not numeric.
     */
    public LatLng getDestinationLatLng() {
        try {
            // Double.parseDouble throws NullPointerException for a null string and
            // NumberFormatException for text such as "abc". Either way the whole pair is dropped,
            // so a caller never gets half a position.
            return new LatLng(Double.parseDouble(getDestinationLatitude()),
                    Double.parseDouble(getDestinationLongitude()));
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    public void setDestinationLatLng(LatLng latLng) {
        // Stores each coordinate as String.valueOf text, which Double.parseDouble reads back as
        // the same double; a null argument throws before anything is written.
        setDestLatitude(String.valueOf(latLng.latitude));
        setDestLongitude(String.valueOf(latLng.longitude));
    }

    public void putDestinationLatLng(LatLng latLng) {
        setDestinationLatLng(latLng);
    }

    public String getDestinationAddress() {
        // Defaults to "", unlike the destination coordinates, which default to null.
        return prefs.getString(DEST_ADDRESS, "");
    }

    public void setDestinationAddress(String address) {
        putString(DEST_ADDRESS, address);
    }

    public void setDestAddress(String address) {
        setDestinationAddress(address);
    }

    public void putDestinationAddress(String address) {
        setDestinationAddress(address);
    }

    /**
     * True after a destination push until the job screen has taken the new destination.
     */
    public boolean isDestinationChanged() {
        // Reads the key that putHasDestination and setRequestUpdated write; clearRequest removes
        // it.
        return prefs.getBoolean(DESTINATION_CHANGED, false);
    }

    public void putHasDestination(boolean changed) {
        // Writes destination_changed, the same key that setRequestUpdated writes.
        putBoolean(DESTINATION_CHANGED, changed);
    }

    public void setRequestUpdated(boolean changed) {
        putBoolean(DESTINATION_CHANGED, changed);
    }

    public String getPickupLatitude() {
        // Filled by setUserLatitude and setUserLongitude; null until then and after clearRequest.
        return prefs.getString(PICKUP_LATITUDE, null);
    }

    public String getPickupLongitude() {
        return prefs.getString(PICKUP_LONGITUDE, null);
    }

    public void setUserLatitude(String latitude) {
        putString(PICKUP_LATITUDE, latitude);
    }

    public void setUserLongitude(String longitude) {
        putString(PICKUP_LONGITUDE, longitude);
    }

    /**
     * 0 card, 1 cash, 2 voucher; -1 unknown.
     */
    public int getPaymentMode() {
        return prefs.getInt(PAYMENT_TYPE, -1);
    }

    public void setPaymentType(int paymentType) {
        putInt(PAYMENT_TYPE, paymentType);
    }

    public void putPaymentType(int paymentType) {
        setPaymentType(paymentType);
    }

    public void setHasActiveRequest(boolean hasActiveRequest) {
        putBoolean(HAS_ACTIVE_REQUEST, hasActiveRequest);
    }

    public void setCheckingRequestStatus(boolean checking) {
        // This flag and those that follow survive both clearRequest and clearSession; only their
        // own setters change them.
        putBoolean(CHECKING_REQUEST_STATUS, checking);
    }

    public void setStateChanging(boolean changing) {
        putBoolean(STATE_CHANGING, changing);
    }

    public void setLastStateCheckTime(long time) {
        putLong(LAST_STATE_CHECK_TIME, time);
    }

    public void setRequestScreenOpen(boolean open) {
        putBoolean(REQUEST_SCREEN_OPEN, open);
    }

    public boolean isPushReceived() {
        return prefs.getBoolean(PUSH_RECEIVED, false);
    }

    public boolean isWaitingForPush() {
        return prefs.getBoolean(WAITING_FOR_PUSH, false);
    }

    public boolean isRequestHandled() {
        return prefs.getBoolean(REQUEST_HANDLED, false);
    }

    public boolean isSoundEnabled() {
        // Defaults to true, so sound stays on until false is stored.
        return prefs.getBoolean(SOUND_ENABLED, true);
    }

    public void setRetryRequested(boolean retry) {
        putBoolean(RETRY_REQUESTED, retry);
    }

    // Provider position and state

    /**
     * The provider's last position, as text; null until one is stored.
     */
    public String getLatitude() {
        return prefs.getString(LATITUDE, null);
    }

    public String getLongitude() {
        return prefs.getString(LONGITUDE, null);
    }

    public void setLatitude(String latitude) {
        // The String overloads store the text as given; the double overloads below convert first.
        putString(LATITUDE, latitude);
    }

    public void setLongitude(String longitude) {
        putString(LONGITUDE, longitude);
    }

    public void setLatitude(double latitude) {
        // String.valueOf gives the usual decimal form, so 12.5 is stored as "12.5" and getLatitude
        // returns that text.
        setLatitude(String.valueOf(latitude));
    }

    public void setLongitude(double longitude) {
        setLongitude(String.valueOf(longitude));
    }

    /**
     * The last raw fix; 0 until one is stored.
     */
    public double getSavedLatitude() {
        // Parses the stored text on every call; the "0" default yields 0.0 until saveLatitude
        // runs.
        return Double.parseDouble(prefs.getString(SAVED_LATITUDE, "0"));
    }

    public double getSavedLongitude() {
        return Double.parseDouble(prefs.getString(SAVED_LONGITUDE, "0"));
    }

    public void saveLatitude(String latitude) {
        putString(SAVED_LATITUDE, latitude);
    }

    public void saveLongitude(String longitude) {
        putString(SAVED_LONGITUDE, longitude);
    }

    public void setLastSentTime(long time) {
        putLong(LAST_SENT_TIME, time);
    }

    public boolean isActive() {
        // False until setActive(true) is called.
        return prefs.getBoolean(ACTIVE, false);
    }

    public void setActive(boolean active) {
        putBoolean(ACTIVE, active);
    }

    /**
     * The last detected activity type (DetectedActivity); -1 before any detection.
     */
    public int getSavedActivity() {
        return prefs.getInt(ACTIVITY_TYPE, -1);
    }

    public void setActivityType(int type) {
        putInt(ACTIVITY_TYPE, type);
    }

    /**
     * On unless set off: a trip point whose post fails waits in the pending file.
     */
    public boolean isOfflineMode() {
        return prefs.getBoolean(OFFLINE_MODE, true);
    }

    /**
     * Sequence number of the trip points.
     */
    public int getLocationCounter() {
        return prefs.getInt(LOCATION_COUNTER, 0);
    }

    public void setLocationCounter(int counter) {
        // Neither clearRequest nor clearSession removes this key, so the sequence carries on
        // across requests and logins.
        putInt(LOCATION_COUNTER, counter);
    }

    public int getOrder() {
        return getLocationCounter();
    }

    public void setCounter(int counter) {
        setLocationCounter(counter);
    }

    /**
     * Online: location updates start as soon as the location client connects.
     */
    public boolean isLocationUpdateEnabled() {
        // Reads the key that setAvailable writes; it is false by default, so this stays off until
        // setAvailable(true).
        return prefs.getBoolean(AVAILABLE, false);
    }

    public void setAvailable(boolean available) {
        putBoolean(AVAILABLE, available);
    }
}
