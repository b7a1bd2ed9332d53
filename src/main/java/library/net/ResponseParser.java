/*
 * Turns JSON replies from the server, from a directions service and from a bundled raw resource
 * into model objects, simple values and stored settings for the provider side of the app. Each
 * parse method builds a JSONObject from the text and usually checks its "success" flag. It copies
 * fields across and falls back to "", 0, -1, false, null or the caller's list when the text is
 * empty or a required key is missing. Many methods also write to AppPreferences, so the order in
 * which replies are parsed decides which stored values remain. parseCurrentRequest and
 * parseIncomingRequest hand the request object to parseRequest, and the short boolean helpers at
 * the end forward to the success and activity checks.
 */
package library.net;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.br.homodriver.provider.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import library.RegisterActivity;
import library.database.RequestStore;
import library.maps.PolylineDecoder;
import library.model.Address;
import library.model.DrawerMenuItem;
import library.model.HistoryItem;
import library.model.ItemCategory;
import library.model.ProviderProfile;
import library.model.ReferralInfo;
import library.model.RegisterItem;
import library.model.RequestDetails;
import library.model.Route;
import library.model.RouteLeg;
import library.model.VehicleInfo;
import library.util.AppConstants;
import library.util.AppLog;
import library.util.AppPreferences;
import library.util.AppUtils;
import library.util.RawResourceReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	/**
	 * Sum of the history totals as a two-decimal string; stays empty until setTotalPrice runs.
	 */
	private String totalPrice = "";
	private Activity activity;
	/**
	 * Kept with a leading space added by setCurrency, so "USD" is stored as " USD".
	 */
	private String currency = "";
	/**
	 * Two-decimal sum of provider commissions, set through setProviderCommission, which
	 * parseRequestHistory calls.
	 */
	private String providerCommission = "";
	/**
	 * Settings store that many parse methods write into as a side effect; built once per parser
	 * from the same activity.
	 */
	private AppPreferences preferences;

	/**
	 * The activity supplies string and raw resources, the context for the preferences, and the
	 * target for error toasts and dialogs.
	 */
	public ResponseParser(Activity activity) {

        this.activity =activity;
		preferences = new AppPreferences(activity);

	}

	/**
	 * Copies each setting into preferences only when its key is present, so a reply that omits a
	 * key keeps the value stored earlier. Nothing is written when success is false. A value of the
	 * wrong type, such as non-numeric text for an int key, throws and skips every key after it.
	 */
	public void parsePaymentSettings(String response) {

		if (TextUtils.isEmpty(response)) {
			return;
		}

		try {
			JSONObject json = new JSONObject(response);
			if (json.getBoolean("success")) {

				if(json.has("has_categories")){
					preferences.setHasCategories(json.getInt("has_categories"));
				}

				if(json.has("distance_count_on_provider_start")){
					preferences.setDistanceCountOnProviderStart(json.getInt("distance_count_on_provider_start"));
				}

				if(json.has("visible_value_to_provider")){
					preferences.setVisibleValueToProvider(json.getInt("visible_value_to_provider"));
				}

				if(json.has("default_business_model")){
					preferences.setDefaultBusinessModel(json.getString("default_business_model"));
				}

				if(json.has("maximum_distance_without_sending_location")){
					preferences.setMaximumDistanceWithoutSendingLocation(json.getInt("maximum_distance_without_sending_location"));
				}
				if(json.has("show_provider_referral_field")){
					preferences.setProviderReferral(json.getInt("show_provider_referral_field"));
				}
				if(json.has("allow_schedule_request")){
					preferences.setAllowScheduleRequest(json.getInt("allow_schedule_request"));
				}
				if(json.has("allow_social_register")){
					preferences.setAllowSocialRegister(json.getInt("allow_social_register"));
				}
				if(json.has("show_payment_method_on_accept_request_screen")){
					preferences.setShowPaymentMethodOnAcceptRequestScreen(json.getBoolean("show_payment_method_on_accept_request_screen"));
				}

			}
		} catch (JSONException e) {
			AppLog.log("ParsePaymentSettings", "" + e);
		}

	}

	/**
	 * Returns the formatted_address of the first element of a geocoding-style "results" array; an
	 * empty array makes getJSONObject(0) throw, which yields "".
	 */
	public String parseDestination(String content) {

		if (TextUtils.isEmpty(content)) {
			return "";
		}
		try {
			JSONObject jsonObject = new JSONObject(content);
			JSONArray resultArray = jsonObject.getJSONArray("results");
			JSONObject result1 = resultArray.getJSONObject(0);
			return result1.getString("formatted_address");
		} catch (JSONException e) {
			AppLog.log("ParseDestination", "" + e);
		}
		return "";
	}
	/**
	 * Reads the bundled country list and turns each entry into "phone-code name", e.g.
	 * {"phone-code":"+55","name":"Brazil"} gives "+55 Brazil". A read or parse failure returns the
	 * entries added before it, possibly none.
	 */
	public ArrayList<String> loadCountryCodes() {
		ArrayList<String> countryCodeArrayList = new ArrayList<>();
		try {
			String jsonString = RawResourceReader.readRawResource(activity, R.raw.countrycodes);
			JSONArray jsonArray = new JSONArray(jsonString);
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject curJsonObj = jsonArray.getJSONObject(i);
				countryCodeArrayList.add(curJsonObj.getString("phone-code") + " " + curJsonObj.getString("name"));
			}
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}
		return countryCodeArrayList;
	}

	/**
	 * Refills the caller's list in place and also returns it, so the same list object stays bound
	 * to whatever shows it. Because the list is cleared first, an empty, failed or unsuccessful
	 * reply leaves it empty. A bad entry partway through keeps the items added before it.
	 */
	public ArrayList<HistoryItem> parseRequestHistory(String response,
			ArrayList<HistoryItem> historyInfoList) {
		historyInfoList.clear();

		if (TextUtils.isEmpty(response)) {
			return historyInfoList;
		}

		try {

			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean("success")) {
				JSONArray jsonArray = jsonObject.getJSONArray("requests");
				// Both sums go through setters that reformat them to two decimals, e.g. 12.5
				// becomes "12.50"; the results are read later through getProviderCommission and
				// getCurrency.
				setTotalPrice(String.valueOf(jsonObject.getDouble("sum_total")));
				setProviderCommission(String.valueOf(jsonObject.getDouble("sum_provider_commission")));

				setCurrency(jsonObject.getString("currency"));

				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject requestObject = jsonArray.getJSONObject(i);
						HistoryItem newHistoryInfo = new HistoryItem();
						newHistoryInfo.setId(requestObject.getInt("id"));
						newHistoryInfo.setStartLat(requestObject.getString("start_lat"));
						newHistoryInfo.setStartLong(requestObject.getString("start_long"));
						newHistoryInfo.setEndLat(requestObject.getString("end_lat"));
						newHistoryInfo.setEndLong(requestObject.getString("end_long"));
						newHistoryInfo.setSrcAddress(requestObject.getString("src_address"));
						newHistoryInfo.setDestAddress(requestObject.getString("dest_address"));
						newHistoryInfo.setMapUrl(requestObject.getString("map_url"));
						newHistoryInfo.setDate(requestObject.getString("date"));
						newHistoryInfo.setDistance(requestObject.getString("distance"));
						newHistoryInfo.setUnit(requestObject.getString("unit"));
						newHistoryInfo.setTime(requestObject.getString("time"));
						newHistoryInfo.setBasePrice(requestObject.getString("base_price"));
						newHistoryInfo.setDistanceCost(requestObject.getString("distance_cost"));
						newHistoryInfo.setTimeCost(requestObject.getString("time_cost"));
						newHistoryInfo.setReferralBonus(requestObject.getString("referral_bonus"));
						newHistoryInfo.setPromoBonus(requestObject.getString("promo_bonus"));
						// Per-trip amounts arrive as strings and are reformatted to two decimals
						// with the default locale's separator. A non-numeric string raises
						// NumberFormatException, which propagates to the caller because only
						// JSONException is caught here.
						newHistoryInfo.setTotal(new DecimalFormat("0.00").format(Double
								.parseDouble(requestObject.getString("total"))));
						newHistoryInfo.setProviderCommission(new DecimalFormat("0.00").format(Double
								.parseDouble(requestObject.getString("provider_commission"))));
						newHistoryInfo.setCurrency(requestObject.getString("currency"));
						// Client details come from a nested user object; if it is missing, the
						// loop stops at this entry and the earlier items are kept.
						JSONObject userObject = requestObject.getJSONObject("user");
						newHistoryInfo.setFirstName(userObject.getString("first_name"));
						newHistoryInfo.setLastName(userObject.getString("last_name"));
						newHistoryInfo.setPhone(userObject.getString("phone"));
						newHistoryInfo.setPicture(userObject.getString("picture"));
						newHistoryInfo.setEmail(userObject.getString("email"));
						newHistoryInfo.setBio(userObject.getString("bio"));
						historyInfoList.add(newHistoryInfo);

					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return historyInfoList;

	}

	/**
	 * The menu always begins with three built-in entries, profile, history and referral, with ids
	 * -1, -2 and -3. Server pages are added after them only when the reply parses and reports
	 * success, so an empty or failed reply still gives a three-item menu.
	 */
	public ArrayList<DrawerMenuItem> parsePages(
			ArrayList<DrawerMenuItem> menuItems, String response) {
		Log.i("parsePages", "parse");
		menuItems.clear();
		DrawerMenuItem profileItem = new DrawerMenuItem();
		profileItem.setId(-1);
		profileItem.setTitle(activity.getResources().getString(R.string.text_profile));
		profileItem.setContent("");
		profileItem.setIcon("");
		menuItems.add(profileItem);

		DrawerMenuItem historyItem = new DrawerMenuItem();
		historyItem.setId(-2);
		historyItem.setTitle(activity.getResources().getString(R.string.text_history));
		historyItem.setContent("");
		historyItem.setIcon("");
		menuItems.add(historyItem);

		DrawerMenuItem referralItem = new DrawerMenuItem();
		referralItem.setId(-3);
		referralItem.setTitle(activity.getResources().getString(R.string.text_referral));
		referralItem.setContent("");
		referralItem.setIcon("");
		menuItems.add(referralItem);

		if (TextUtils.isEmpty(response)) {
			return menuItems;
		}

		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean("success")) {
				// Each page needs id, title, type and icon; a missing key stops the loop and keeps
				// the pages added so far.
				JSONArray jsonArray = jsonObject.getJSONArray("informations");

				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {

						DrawerMenuItem item = new DrawerMenuItem();
						JSONObject object = jsonArray.getJSONObject(i);
						item.setId(object.getInt("id"));
						item.setTitle(object.getString("title"));
						item.setType(object.getString("type"));
						item.setIcon(object.getString("icon"));
						Log.i("parsePages", item.getType());
						// only pages meant for providers are shown
						if (item.getType().equals("both")
								|| item.getType().equals("provider")) {
							menuItems.add(item);
						} else {
							Log.i("parsePages", item.getType());

						}

					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return menuItems;

	}

	/**
	 * Fills the passed Route from a directions-style reply, walking every route and every leg.
	 * Summary fields are overwritten for each leg, so with several legs the last leg's distance,
	 * duration and endpoints remain. Steps from all legs are appended to route.getSteps() in
	 * order, and steps already in the route are kept.
	 */
	public Route parseRoute(String response, Route route) {

		try {

			JSONObject mainJson = new JSONObject(response);

			JSONArray routeArray = mainJson.getJSONArray("routes");

			for (int i = 0; i < routeArray.length(); i++) {

				JSONObject routes = routeArray.getJSONObject(i);

				if (routes != null) {

					JSONArray legArray = routes.getJSONArray("legs");

					for (int j = 0; j < legArray.length(); j++) {

						JSONObject legs = legArray.getJSONObject(j);

						route.setDistanceText(legs.getJSONObject("distance").getString(
								"text"));
						route.setDistanceValue(legs.getJSONObject("distance").getInt("value"));
						route.setDurationText(legs.getJSONObject("duration")
								.getString("text"));
						route.setDurationValue(legs.getJSONObject("duration").getInt("value"));
						route.setStartAddress(legs.getString("start_address"));
						route.setEndAddress(legs.getString("end_address"));
						route.setStartLat(legs.getJSONObject("start_location").getDouble(
								"lat"));
						route.setStartLng(legs.getJSONObject("start_location").getDouble(
								"lng"));
						route.setEndLat(legs.getJSONObject("end_location").getDouble(
								"lat"));
						route.setEndLng(legs.getJSONObject("end_location").getDouble(
								"lng"));
						JSONArray stepArray = legs.getJSONArray("steps");

						if (stepArray != null) {

							for (int k = 0; k < stepArray.length(); k++) {

								// Each step keeps its encoded polyline together with the list of
								// points PolylineDecoder produces from it.
								RouteLeg leg = new RouteLeg();

								JSONObject steps = stepArray.getJSONObject(k);

								if (steps != null) {

									leg.setHtmlInstructions(steps
											.getString("html_instructions"));
									leg.setPolyline(steps.getJSONObject("polyline")
											.getString("points"));
									leg.setStartLat(steps.getJSONObject("start_location")
											.getDouble("lat"));
									leg.setStartLng(steps.getJSONObject("start_location")
											.getDouble("lng"));
									leg.setEndLat(steps.getJSONObject("end_location")
											.getDouble("lat"));
									leg.setEndLng(steps.getJSONObject("end_location")
											.getDouble("lng"));
									PolylineDecoder polyline = new PolylineDecoder();
									leg.setPoints(polyline.decode(leg.getPolyline()));
									route.getSteps().add(leg);

								}

							}

						}

					}

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return route;

	}


	/**
	 * Maps one request object into RequestDetails plus a VehicleInfo. It reads request_data.user
	 * for the client, request_data.estimate for time, distance and provider value, and
	 * request_data.options for the vehicle. Returns null only for a null argument; otherwise it
	 * returns the object, filled as far as parsing got.
	 */
	public RequestDetails parseRequest(JSONObject jsonObject) {
		RequestDetails requestDetails = null;

		try {
			if (jsonObject != null) {
				requestDetails = new RequestDetails();

				VehicleInfo vehicleInfo = new VehicleInfo();
				// request_id and time_left_to_respond are required (getInt throws if absent) but
				// are stored only when positive, so 0 or a negative value keeps RequestDetails'
				// default.
				if (jsonObject.getInt("request_id") > 0) {
					requestDetails.setRequestId(jsonObject.getInt("request_id"));
				}
				if (jsonObject.getInt("time_left_to_respond") > 0) {
					requestDetails.setTimeLeftToRespond(jsonObject.getInt("time_left_to_respond"));
				}

				// hasValue rules out absent keys and the strings "" and "null" before getInt; any
				// value of 0 or more is stored.
				if (hasValue(jsonObject, "type_id")&& jsonObject.getInt("type_id") > (-1)) {
					requestDetails.setTypeId(jsonObject.getInt("type_id"));
				}

				if (hasValue(jsonObject, "category_name")) {
					requestDetails.setCategoryName(jsonObject
							.getString("category_name"));
				}

				if (hasValue(jsonObject, "category_id")&& jsonObject.getInt("category_id") > (-1)) {
					requestDetails.setCategoryId(jsonObject.getInt("category_id"));
				}

				if (hasValue(jsonObject, "type_name")) {
					requestDetails.setTypeName(jsonObject.getString("type_name"));
				}

				JSONObject requestData = null, userInfo = null, locationObject = null, vehicleObject = null;

				if (jsonObject.getJSONObject("request_data") != null) {
					requestData = jsonObject.getJSONObject("request_data");
				}
				if (requestData != null && hasValue(requestData, "payment_mode")) {
					requestDetails.setPaymentMode(requestData.getInt("payment_mode"));
				}


				if (requestData != null && requestData.getJSONObject("user") != null) {
					userInfo = requestData.getJSONObject("user");
				}

				if (userInfo != null && hasValue(userInfo, "name")) {
					requestDetails.setClientName(userInfo.getString("name"));
				}
				if (userInfo != null && hasValue(userInfo, "picture")) {
					requestDetails.setClientPicture(userInfo.getString("picture"));
				}

				if (userInfo != null && hasValue(userInfo, "phone")) {
					requestDetails.setClientPhone(userInfo.getString("phone"));
				}

				// The rating check uses getString instead of hasValue, so a missing rating key
				// throws and ends parsing here, while an empty string gives a rating of 0.
				if (userInfo != null
						&& !TextUtils.isEmpty(userInfo.getString("rating"))) {
					requestDetails.setClientRating((float) userInfo.getDouble("rating"));
				} else {
					requestDetails.setClientRating(0.0F);
				}

				// Client and destination coordinates are also written to preferences, replacing
				// coordinates stored earlier.
				if (userInfo != null && hasValue(userInfo, "latitude")) {
					requestDetails.setClientLatitude(userInfo.getString("latitude"));
					preferences.setUserLatitude(userInfo.getString("latitude"));
				}

				if (userInfo != null && hasValue(userInfo, "longitude")) {
					requestDetails.setClientLongitude(userInfo.getString("longitude"));
					preferences.setUserLongitude(userInfo.getString("longitude"));
				}

				if (userInfo != null && hasValue(userInfo, "dest_latitude")) {
					requestDetails.setDestLatitude(userInfo.getString("dest_latitude"));
					preferences.setDestLatitude(userInfo.getString("dest_latitude"));
				}

				if (userInfo != null && hasValue(userInfo, "dest_longitude")) {
					requestDetails.setDestLongitude(userInfo.getString("dest_longitude"));
					preferences.setDestLongitude(userInfo.getString("dest_longitude"));
				}

				if (userInfo != null && hasValue(userInfo, "src_address")) {
					requestDetails.setSrcAddress(userInfo.getString("src_address"));
				}

				if (userInfo != null && hasValue(userInfo, "dest_address")) {
					requestDetails.setDestAddress(userInfo.getString("dest_address"));
				}
				if (requestData != null
						&& requestData.getJSONObject("estimate") != null) {
					locationObject = requestData.getJSONObject("estimate");
				}

				if (locationObject != null && hasValue(locationObject, "time")) {
					requestDetails.setEstimatedTime(locationObject.getString("time"));
				}

				if (locationObject != null && hasValue(locationObject, "distance")) {
					requestDetails.setEstimatedDistance(locationObject.getString("distance"));
				}

                if (locationObject != null && hasValue(locationObject, "provider_value")) {
                    requestDetails.setEstimatedProviderValue(locationObject.getString("provider_value"));
                }

                if (requestData != null
                        && requestData.getJSONObject("options") != null) {
                    vehicleObject = requestData.getJSONObject("options");
                }

				// type_id and type are checked with has() only, unlike the vehicle fields after
				// them that go through hasValue.
				if (vehicleObject != null && vehicleObject.has("type_id")) {
					vehicleInfo.setTypeId(vehicleObject.getInt("type_id"));
				}

				if (vehicleObject != null && vehicleObject.has("type")) {
					vehicleInfo.setType(vehicleObject.getString("type"));
				}

				if (vehicleObject != null && hasValue(vehicleObject, "category")) {
					vehicleInfo.setCategory(vehicleObject.getString("category"));
				}

				if (vehicleObject != null && hasValue(vehicleObject, "vehicle_brand")) {
					vehicleInfo.setVehicleBrand(vehicleObject.getString("vehicle_brand"));
				}

				if (vehicleObject != null && hasValue(vehicleObject, "vehicle_plate")) {
					vehicleInfo.setVehiclePlate(vehicleObject.getString("vehicle_plate"));
				}

				if (vehicleObject != null && hasValue(vehicleObject, "vehicle_observations")) {
					vehicleInfo.setVehicleObservations(vehicleObject.getString("vehicle_observations"));
				}

				if (vehicleObject != null && hasValue(vehicleObject, "type_icon")) {
					vehicleInfo.setTypeIcon(vehicleObject.getString("type_icon"));
				}

				if (vehicleObject != null && hasValue(vehicleObject, "base_price_provider")) {
					vehicleInfo.setBasePriceProvider(vehicleObject.getString("base_price_provider"));
				}

				if (vehicleObject != null && hasValue(vehicleObject, "base_distance")) {
					vehicleInfo.setBaseDistance(vehicleObject.getString("base_distance"));
				}

				if (vehicleObject != null && hasValue(vehicleObject, "price_per_unit_distance")) {
					vehicleInfo.setPricePerUnitDistance(vehicleObject.getString("price_per_unit_distance"));
				}

				if (vehicleObject != null && vehicleObject.has("price_per_unit_time")) {
					vehicleInfo.setPricePerUnitTime(vehicleObject.getString("price_per_unit_time"));
				}

				// payment_type is read without a presence check; if it is missing, the exception
				// comes after the fields above are set, and the vehicle info is never attached.
				if(userInfo != null && userInfo.getInt("payment_type") >= 0){
					preferences.setPaymentType(userInfo.getInt("payment_type"));
				}
				// The vehicle info is attached last, so any exception above returns the request
				// without it.
				requestDetails.setVehicleInfo(vehicleInfo);

			}

		} catch (JSONException e) {
			// the partially filled request is returned
		}

		return requestDetails;

	}


	/**
	 * On success, stores the user id, session token, email and login method. social_unique_id is
	 * required and stored only when login_by is not "manual", ignoring case. On a failure reply,
	 * error_code is shown through AppUtils.showHttpError and false is returned. A missing key also
	 * returns false, possibly after some preferences were already written.
	 */
	public boolean parseLogin(String response) {
		if (TextUtils.isEmpty(response)) {
			return false;
		}
		try {

			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean("success")) {
				Log.i("referral", "ParseContent: id = " + jsonObject.getString("id"));
				preferences.setUserId(jsonObject.getString("id"));
				Log.i("PUT_USER_ID", jsonObject.getString("id"));
				preferences.setSessionToken(jsonObject.getString("token"));
				preferences.setEmail(jsonObject.getString("email"));
				preferences.setLoginBy(jsonObject.getString("login_by"));
				// Reads back the login method stored two lines above, so setLoginBy must run
				// before this check.
				if(!preferences.getLoginBy().equalsIgnoreCase("manual")){
					preferences.setSocialUniqueId(jsonObject.getString("social_unique_id"));
				}

                return true;

			} else {
                AppUtils.showHttpError(jsonObject.getInt("error_code"), activity);
                return false;
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return false;
	}

	// true when the key exists and holds neither an empty string nor "null"
	public boolean hasValue(JSONObject jObject, String key) {
		// Any exception while reading the key gives false.
		try {
			if (jObject != null && jObject.has(key) && jObject.getString(key) != null
					&& !jObject.getString(key).equals("")
					&& !jObject.getString(key).equals("null"))
				return true;
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Returns the value last given to setProviderCommission, or "" before any call.
	 */
	public String getProviderCommission() {
		return providerCommission;
	}


	/**
	 * Appends to the caller's list without clearing it; latitude and longitude arrive as strings
	 * and are parsed with Double.parseDouble.
	 */
	public ArrayList<LatLng> parseLocations(String response,
			ArrayList<LatLng> latLngs) {

		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean("success")) {
				JSONArray locationJsonArray = jsonObject
						.getJSONArray("locationdata");

				for (int i = 0; i < locationJsonArray.length(); i++) {
					JSONObject locationObject = locationJsonArray
							.getJSONObject(i);
					latLngs.add(new LatLng(Double.parseDouble(locationObject
							.getString("latitude")), Double
							.parseDouble(locationObject.getString("longitude"))));

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}

		return latLngs;
	}
	/**
	 * True only when the text parses and its success flag is true; a missing flag gives false.
	 * isSuccessfulResponse performs the same check.
	 */
	public boolean isSuccessful(String response) {

		if (TextUtils.isEmpty(response)) {
			return false;
		}

		try {
			JSONObject mainJson = new JSONObject(response);
			return mainJson.getBoolean("success");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;

	}

	public String getCurrency() {
		return currency;
	}

	/**
	 * Prefers error_messages, returned as its raw JSON text, so a list comes back with its
	 * brackets and quotes. Falls back to error when error_messages is absent or exactly "[]". If
	 * neither key yields a value, the exception gives "".
	 */
	public String parseErrorMessage(String response) {

		if (TextUtils.isEmpty(response)) {
			return "";
		}

		try {
            AppLog.log(AppConstants.TAG, response);
            JSONObject jsonObject = new JSONObject(response);

            String errorMsg = null;
            if (jsonObject.has("error_messages")) {
                errorMsg = jsonObject.getString("error_messages");
            }

            // an empty message list falls back to the single error field
            if (errorMsg == null || errorMsg.equalsIgnoreCase("[]")) {
                errorMsg = jsonObject.getString("error");
            }

            return errorMsg;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	public boolean isSuccessfulResponse(String response) {

		if (TextUtils.isEmpty(response)) {
			return false;
		}

		try {
			JSONObject mainJson = new JSONObject(response);
			return mainJson.getBoolean("success");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns null unless success is true. email is optional (optString gives "" when absent),
	 * while the other fields are required, and a missing one returns the partly filled profile.
	 * The referral code goes only to preferences, not onto the profile.
	 */
	public ProviderProfile parseProviderProfile(String response) {
		ProviderProfile info = null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean("success")) {
				info = new ProviderProfile();
				info.setId(jsonObject.getInt("id"));
				info.setEmail(jsonObject.optString("email"));
				info.setFirstName(jsonObject.getString("first_name"));
				info.setLastName(jsonObject.getString("last_name"));
				info.setAddress(jsonObject.getString("address"));
				info.setBio(jsonObject.getString("bio"));
				info.setZipcode(jsonObject.getString("zipcode"));
				info.setPicture(jsonObject.getString("picture"));
				info.setPhone(jsonObject.getString("phone"));
				info.setCarModel(jsonObject.getString("car_model"));
				info.setCarNumber(jsonObject.getString("car_number"));

                preferences.setReferralCode(jsonObject.getString("referral_code"));
                Log.i("referrals", "parseProviderProfile, json: "+jsonObject);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * Gives 0 for empty text, text that does not parse, or a reply without error_code, so 0 cannot
	 * be told apart from a real code of 0.
	 */
	public int parseErrorCode(String response) {

		if (TextUtils.isEmpty(response)) {
			return 0;
		}

		try {
            AppLog.log("TAG", response);
            JSONObject json = new JSONObject(response);
			if (json.has("error_code")) {
				return json.getInt("error_code");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}


	/**
	 * Returns id and saves the provider_referral flag. Because id is read first, a reply missing
	 * provider_referral still returns the id, while a failure reply gives "".
	 */
	public String parseReferralId(String response) {

		String refferalId = "";
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean("success")) {
				refferalId = jsonObject.getString("id");
                preferences.setProviderReferral(jsonObject.getInt("provider_referral"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return refferalId;
	}


	/**
	 * -1 means no request: empty text, a failure reply or a missing request_id. A found id is also
	 * saved to preferences.
	 */
	public int parseRequestId(String response) {

		if (TextUtils.isEmpty(response)) {
			return -1;
		}

		try {

			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean("success")) {
				int requestId = jsonObject.getInt("request_id");
				preferences.setRequestId(requestId);
				return requestId;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return -1;
	}


	/**
	 * is_approved is compared as text, and getString turns a numeric 1 into "1", so both the
	 * number and the string match.
	 */
	public boolean isApproved(String response) {

		if (TextUtils.isEmpty(response)) {
			return false;
		}

		try {
			JSONObject jsonObject = new JSONObject(response);

			if (jsonObject.getBoolean("success")
					&& jsonObject.getString("is_approved").equals("1")) {
				return true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}


	// 1 approved, 2 rejected, 3 under analysis, 4 suspended, 0 otherwise
	public int parseProviderStatus(String response) {

		if (TextUtils.isEmpty(response)) {
			return 0;
		}

		try {
			JSONObject object = new JSONObject(response);
			if (object.getBoolean("success")) {
                // The match is exact and case-sensitive; any other status_id maps to 0, the same
                // value used for empty or failed replies.
                switch (object.getString("status_id")) {

					case "APROVADO":
						return 1;

					case "REJEITADO":
						return 2;

					case "EM_ANALISE":
						return 3;

					case "SUSPENSO":
						return 4;

					default:
						return 0;

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}


	/**
	 * Builds a snapshot of the request in progress: trip stage, ids, timing, client details and,
	 * when present, the bill. Empty text returns null. Any other text returns an object filled as
	 * far as parsing got, because every exception, not only JSON ones, is caught at the end.
	 * Client coordinates, destination, payment type and the in-progress flag are also written to
	 * preferences.
	 */
	public RequestDetails parseRequestStatus(String response) {
		if (TextUtils.isEmpty(response)) {
			return null;
		}
		RequestDetails requestStatus = new RequestDetails();

		JSONObject object;
		try {
			object = new JSONObject(response);
			if (object.getBoolean("success")) {
				// trip stage: -1 cancelled, 1 to 5 the first step not yet done
				requestStatus.setTripStatus(0);
				JSONObject requestObject = object.getJSONObject("request");
				// The flags are tested in trip order and the first one still at 0 sets the stage;
				// e.g. provider started 1, arrived 1, is_started 0 gives 3. When every flag is 1,
				// the stage stays 0.
				if (requestObject.getInt("is_cancelled") == 1)
					requestStatus.setTripStatus(-1);
				else if (requestObject.getInt("is_provider_started") == 0)
					requestStatus.setTripStatus(1);
				else if (requestObject.getInt("is_provider_arrived") == 0)
					requestStatus.setTripStatus(2);
				else if (requestObject.getInt("is_started") == 0)
					requestStatus.setTripStatus(3);
				else if (requestObject.getInt("is_completed") == 0) {
					// Only stage 4 (started but not completed) sets the in-progress flag; this
					// method never clears it.
					preferences.setTripInProgress(true);

					requestStatus.setTripStatus(4);
				} else if (requestObject.getInt("is_user_rated") == 0) {

					requestStatus.setTripStatus(5);
				}

				if (requestObject.has("request_id")) {
					requestStatus.setRequestId(requestObject.getInt("request_id"));
				}

				// When time is missing it defaults to "0"; at stage 5 it is replaced below by the
				// bill's time.
				requestStatus.setTime(requestObject.has("time")?requestObject.getString("time"):"0");


				if (requestObject.has("confirmed_provider")) {
					requestStatus.setConfirmedProvider(requestObject.getInt("confirmed_provider"));
				}
				if (requestObject.has("current_provider")) {
					requestStatus.setCurrentProvider(requestObject.getInt("current_provider"));
				}

				// optString gives "" when start_time is absent, so the date is parsed only when
				// present; a ParseException leaves the start time unset and parsing continues.
				String timeInMillis = requestObject.optString("start_time");
				if (!TextUtils.isEmpty(timeInMillis)) {
 					try {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						// Makes the pattern read start_time as UTC wall-clock time, so setStartTime
						// receives UTC epoch milliseconds.
						formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date date = formatter.parse(timeInMillis);
						AppLog.log("TAG", "START DATE---->" + date.toString() + " month:" + date.getMonth());
						requestStatus.setStartTime(date.getTime());

					} catch (ParseException e) {
						e.printStackTrace();
					}

				}

				// payment_type is required here; if it is missing, parsing jumps to the outer
				// catch and skips the client and bill fields.
				preferences.setPaymentType(requestObject.getInt("payment_type"));


				try {
					if (requestObject.getString("dest_latitude").length() != 0) {
						preferences.setDestinationLatLng(new LatLng(requestObject
								.getDouble("dest_latitude"), requestObject
								.getDouble("dest_longitude")));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				JSONObject userObject;
				// The client object is looked up inside the request first and then at the top
				// level of the reply, so either layout is accepted.
				try {
					userObject = requestObject.getJSONObject("user");
				} catch (Exception ex) {
					userObject = object.getJSONObject("user");
				}
				// Uses name when present; otherwise it joins first_name and last_name with a
				// space, e.g. "A" and "B" give "A B".
				requestStatus.setClientName(userObject.has("name")?userObject.getString("name") : userObject.getString("first_name") + " " + userObject.getString("last_name"));
				String profilePicture = userObject.getString("picture");
				// Thumbnail URLs are rewritten to the uploads path, e.g. .../img/cache/thumb/p.jpg
				// becomes .../uploads/p.jpg; other URLs pass through unchanged.
				if(profilePicture.contains("/img/cache/thumb/")){
					profilePicture = userObject.getString("picture").replace("/img/cache/thumb/", "/uploads/");
				}
				requestStatus.setClientPicture(profilePicture);
				requestStatus.setClientPhone(userObject.getString("phone"));
				// A missing rating gives NaN, because NaN is optDouble's default.
				requestStatus.setClientRating((float) userObject.optDouble("rating"));
				requestStatus.setClientLatitude(userObject.getString("latitude"));
				requestStatus.setClientLongitude(userObject.getString("longitude"));
				preferences.setUserLatitude(userObject.getString("latitude"));
				preferences.setUserLongitude(userObject.getString("longitude"));
				if (userObject.has("dest_latitude")) {
					requestStatus.setDestLatitude(userObject.getString("dest_latitude"));
					preferences.setDestLatitude(userObject.getString("dest_latitude"));
				}
				if (userObject.has("dest_longitude")) {
					requestStatus.setDestLongitude(userObject.getString("dest_longitude"));
					preferences.setDestLongitude(userObject.getString("dest_longitude"));
				}
				if (userObject.has("src_address")) {
					requestStatus.setSrcAddress(userObject.getString("src_address"));
				}
				if (userObject.has("dest_address")) {
					requestStatus.setDestAddress(userObject.getString("dest_address"));
					preferences.setDestAddress(userObject.getString("dest_address"));

				}
				if (requestObject.has("unit")) {
					requestStatus.setUnit(requestObject.getString("unit"));
				}

				// The bill is optional; without it the cost fields keep their defaults.
				JSONObject billObject = requestObject.optJSONObject("bill");
				if (billObject != null) {
					requestStatus.setTotal(billObject.getString("total"));
					// The trip time comes from the bill only at stage 5; at the other stages the
					// request-level time set above is kept.
					if (requestStatus.getTripStatus() == 5)
						requestStatus.setTime(billObject.getString("time"));
					requestStatus.setDistance(billObject.getString("distance"));
					requestStatus.setBasePrice(billObject.getString("base_price"));
					requestStatus.setDistanceCost(billObject.getString("distance_cost"));
					requestStatus.setTimeCost(billObject.getString("time_cost"));
					requestStatus.setReferralBonus(billObject.getString("referral_bonus"));
					requestStatus.setPromoBonus(billObject.getString("promo_bonus"));
					requestStatus.setTotalFormatted(new DecimalFormat("0.00").format(Double.parseDouble(billObject.getString("total"))));
					if (billObject.has("payment_mode"))
						requestStatus.setPaymentMode(billObject.getInt("payment_mode"));

					// A missing additional-cost field is stored as "0" rather than left unset.
					requestStatus.setMinPriceAdditionalCost(billObject.has("min_price_additional_cost")?billObject.getString("min_price_additional_cost") : "0");

					if (billObject.has("price_per_unit_distance"))
						requestStatus.setPricePerUnitDistance(billObject.getString("price_per_unit_distance"));

					if (billObject.has("price_per_unit_time"))
						requestStatus.setPricePerUnitTime(billObject.getString("price_per_unit_time"));


					if (billObject.has("provider_value"))
						requestStatus.setProviderValue(billObject.getString("provider_value"));
				}

			} else {
				// An unsuccessful reply can still carry unit and destination; unit is required, so
				// without it the object returns with only its defaults.
				requestStatus.setUnit(object.getString("unit"));
				if (object.has("dest_latitude")) {
					requestStatus.setDestLatitude(object.getString("dest_latitude"));
				}
				if (object.has("dest_longitude")) {
					requestStatus.setDestLongitude(object.getString("dest_longitude"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return requestStatus;
	}

	/**
	 * Here the top-level reply is itself the request object; a request_id of -1 or a missing
	 * request_id gives null.
	 */
	public RequestDetails parseCurrentRequest(String response) {

		if (TextUtils.isEmpty(response)) {
			return null;
		}

		try {
			JSONObject jsonObject = new JSONObject(response);

			if (jsonObject.getInt("request_id")!= (-1)) {
				return parseRequest(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only the first incoming request is parsed; any others in the array are ignored. null covers
	 * empty text, a failure reply, an empty array and a request_id of -1.
	 */
	public RequestDetails parseIncomingRequest(String response) {

		if (TextUtils.isEmpty(response)) {
			return null;
		}

		try {
			JSONObject object = new JSONObject(response);
			if (object.getBoolean("success")) {
				JSONArray array = object.getJSONArray("incoming_requests");
				if (array.length() > 0) {

					JSONObject jsonObject = array.getJSONObject(0);

					if (jsonObject.getInt("request_id") != (-1)) {
						return parseRequest(jsonObject);
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns 0 when the reply fails or logoff_minimal_time is absent, empty or "null".
	 */
	public int parseLogoffMinimalTime(String response) {

		if (TextUtils.isEmpty(response)) {
			return 0;
		}

		try {

			JSONObject jsonObject = new JSONObject(response);

			if (jsonObject.getBoolean("success")
					&& hasValue(jsonObject, "logoff_minimal_time")) {
				Log.i("logoff_minimal_time", String.valueOf(jsonObject.getInt("logoff_minimal_time")));
				return jsonObject.getInt("logoff_minimal_time");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * On success, builds a profile from whichever keys are present, saves the session token and
	 * referral code in preferences, and inserts the profile through RequestStore. On a failure
	 * reply, it shows the error text as a toast and returns null.
	 */
	public ProviderProfile parseUserAndStore(String response) {

		ProviderProfile user = null;

		try {
            JSONObject object = new JSONObject(response);
            Log.i("referrals", "parseUserAndStore");
			if (object.getBoolean("success")) {

				user = new ProviderProfile();

				RequestStore requestStore = new RequestStore(activity);

				if (object.has("id")) {
					user.setId(object.getInt("id"));
				}

				if (object.has("email")) {
					user.setEmail(object.optString("email"));
				}

				if (object.has("first_name")) {
					user.setFirstName(object.getString("first_name"));
				}

				if (object.has("last_name")) {
					user.setLastName(object.getString("last_name"));
				}

				if (object.has("address")) {
					user.setAddress(object.getString("address"));
				}

				if (object.has("bio")) {
					user.setBio(object.getString("bio"));
				}
				if (object.has("zipcode")) {
					user.setZipcode(object.getString("zipcode"));
				}
				if (object.has("picture")) {
					user.setPicture(object.getString("picture"));
				}
				if (object.has("phone")) {
					user.setPhone(object.getString("phone"));
				}
				if (object.has("car_model")) {
					user.setCarModel(object.getString("car_model"));
				}

				if (object.has("car_number")) {
					user.setCarNumber(object.getString("car_number"));
				}
				if (object.has("token")) {
					preferences.setSessionToken(object.getString("token"));
				}

                if (object.has("referral_code")) {
                    user.setReferralCode(object.getString("referral_code"));
                    preferences.setReferralCode(object.getString("referral_code"));
                 }

                // The insert runs only after every field is read, so a JSON error above returns
                // the partial profile without storing it.
                requestStore.insert(user);
			} else {
                // If error is missing as well, the catch runs and null is still returned, because
                // user was never created.
                AppUtils.showToast(object.getString("error"), activity);
                Log.i("referrals", "key fail");
				return null;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return user;
	}

	/**
	 * Empty text gives null, but any other text, even an unsuccessful or unparseable reply, gives
	 * a DrawerMenuItem, possibly with no fields set.
	 */
	public DrawerMenuItem parseInformation(String response) {

        DrawerMenuItem item = new DrawerMenuItem();

		if (TextUtils.isEmpty(response)) {
			return null;
		}

		try {
			JSONObject object = new JSONObject(response);
			if (object.getBoolean("success")) {
				item.setTitle(object.getString("title"));
				item.setContent(object.getString("content"));
				item.setIcon(object.getString("icon"));

				Log.i("(ParseContent) ", item.getTitle());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Does not check success. Each field is copied only when its key exists, and a JSON error,
	 * including text that does not parse, returns null.
	 */
	public ReferralInfo parseReferralInfo(String response) {

        ReferralInfo info = null;

		try {

            JSONObject jsonObject = new JSONObject(response);
            info = new ReferralInfo();
			if (jsonObject.has("refered_user_bonus")) {
				info.setReferredUserBonus(jsonObject.getString("refered_user_bonus"));
			}
			if (jsonObject.has("referral_code")) {
				info.setReferralCode(jsonObject.getString("referral_code"));
			}
			if (jsonObject.has("total_referrals")) {
				info.setTotalReferrals(jsonObject.getString("total_referrals"));
			}
			if (jsonObject.has("balance_amount")) {
				info.setBalanceAmount(jsonObject.getString("balance_amount"));
			}
			// total_referrals fills three fields with the same text.
			if (jsonObject.has("total_referrals")) {
				info.setReferredCount(jsonObject.getString("total_referrals"));
			}
			if (jsonObject.has("total_referrals")) {
				info.setReferralCount(jsonObject.getString("total_referrals"));
			}

        } catch (JSONException e) {
            e.printStackTrace();
            info = null;
        }

        return info;
    }
    /**
     * Formats to two decimals with the default locale, e.g. "7.5" gives "7.50"; non-numeric text
     * raises NumberFormatException.
     */
    public void setTotalPrice(String totalPrice) {
        this.totalPrice = new DecimalFormat("0.00").format(Double.parseDouble(totalPrice));
        if (totalPrice == null) {
            this.totalPrice = "0.00";
        }
    }


    /**
     * Same formatting as setTotalPrice, e.g. "3" gives "3.00".
     */
    public void setProviderCommission(String providerCommission) {
        this.providerCommission = new DecimalFormat("0.00").format(Double.parseDouble(providerCommission));
        if (providerCommission == null) {
            this.providerCommission = "0.00";
        }
    }

    /**
     * The leading space separates the currency from the amount it follows, e.g. "10.00" + " USD".
     */
    public void setCurrency(String currency) {
        this.currency = " "+currency;
    }

    /**
     * True only for a successful reply whose is_active is 1; any other value, or a missing key,
     * gives false.
     */
    public boolean isProviderActive(String response) {
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")&& jsonObject.getInt("is_active") == 1) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

	/**
	 * Reads only the first leg of the first route; a reply with no routes, such as a failed
	 * lookup, gives "".
	 */
	public String parseTripDuration(String response) {

		String duration = "";

		if (TextUtils.isEmpty(response)) {
			return "";
		}

		try {

			JSONObject mainJson = new JSONObject(response);

			duration = mainJson.getJSONArray("routes")
					.getJSONObject(0).getJSONArray("legs").getJSONObject(0)
					.getJSONObject("duration").getString("text");

			return duration;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return duration;

	}

	/**
	 * The duration value is in seconds, so dividing by 60 gives fractional minutes, e.g. 930 gives
	 * 15.5; any failure gives 0.
	 */
	public double parseDurationMinutes(String response) {
		if (TextUtils.isEmpty(response)) {
			return 0;
		}

		try {

			JSONObject mainJson = new JSONObject(response);

			double durationInSeconds = mainJson.getJSONArray("routes")
					.getJSONObject(0).getJSONArray("legs").getJSONObject(0)
					.getJSONObject("duration").getDouble("value");

			return durationInSeconds / 60;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Human-readable distance of the first leg of the first route, or "" when it cannot be read.
	 */
	public String parseDistanceText(String response) {
		if (TextUtils.isEmpty(response)) {
			return "";
		}
		try {
			JSONObject mainJson = new JSONObject(response);
            return mainJson.getJSONArray("routes")
                    .getJSONObject(0).getJSONArray("legs").getJSONObject(0)
                    .getJSONObject("distance").getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * The first leg's distance value is taken as metres, so 12500 gives 12.5; any failure gives 0.
	 */
	public double parseDistanceKm(String response) {
		if (TextUtils.isEmpty(response)) {
			return 0;
		}
		try {
			JSONObject mainJson = new JSONObject(response);
			double durationInMeters = mainJson.getJSONArray("routes")
					.getJSONObject(0).getJSONArray("legs").getJSONObject(0)
					.getJSONObject("distance").getDouble("value");
			return (durationInMeters/1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}
	/**
	 * Each field is copied only when its key exists, and later keys win: the alternative names are
	 * applied last, so when both cidade and localidade appear, cidade is kept. Empty text or any
	 * JSON error gives null rather than a partial address.
	 */
	public Address parseAddress(String json) {

		if (TextUtils.isEmpty(json)) {
			return null;
		}

		Address address = new Address();

		try {
			JSONObject jsonObj = new JSONObject(json);

			if (jsonObj.has("cep")) address.setCep(jsonObj.getString("cep"));
			if (jsonObj.has("logradouro")) address.setStreet(jsonObj.getString("logradouro"));
			if (jsonObj.has("complemento")) address.setComplement(jsonObj.getString("complemento"));
			if (jsonObj.has("bairro")) address.setNeighborhood(jsonObj.getString("bairro"));
			if (jsonObj.has("localidade")) address.setCity(jsonObj.getString("localidade"));
			if (jsonObj.has("uf")) address.setState(jsonObj.getString("uf"));
			if (jsonObj.has("unidade")) address.setUnit(jsonObj.getString("unidade"));
			if (jsonObj.has("ibge")) address.setIbge(jsonObj.getString("ibge"));
			if (jsonObj.has("gia")) address.setGia(jsonObj.getString("gia"));

			// alternative field names used by another address service
			if (jsonObj.has("cidade")) address.setCity(jsonObj.getString("cidade"));
			if (jsonObj.has("endereco")) address.setStreet(jsonObj.getString("endereco"));
			if (jsonObj.has("estado")) address.setState(jsonObj.getString("estado"));

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return address;
	}


	/**
	 * True when the poll (provider/getrequests) carries an incoming request.
	 */
	public boolean hasActiveRequest(String response) {
		// Runs the full parseIncomingRequest, so a positive answer also carries parseRequest's
		// preference writes.
		return parseIncomingRequest(response) != null;
	}

	/**
	 * The provider is online: success and is_active 1.
	 */
	public boolean isAvailable(String response) {
		return isProviderActive(response);
	}

	/**
	 * Counts as applied whenever success is true; no other field is checked.
	 */
	public boolean isReferralApplied(String response) {
		return isSuccessful(response);
	}

	/**
	 * Counts as sent whenever success is true; no other field is checked.
	 */
	public boolean isPasswordResetSent(String response) {
		return isSuccessful(response);
	}

	/**
	 * The cancel push ("team" JSON with unique_id 2): the cancelled request's id with trip status
	 * -1. Null when the JSON has no request_id.
	 */
	public RequestDetails parseCancelRequest(String response) {
		// The success flag is not checked and only request_id is read; every other field keeps
		// RequestDetails' defaults.
		try {
			JSONObject jsonObject = new JSONObject(response);
			RequestDetails requestDetails = new RequestDetails();
			requestDetails.setRequestId(jsonObject.getInt("request_id"));
			requestDetails.setTripStatus(-1);
			return requestDetails;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Refills RegisterActivity.formFields from the types response (application/types) with what
	 * the type picker and the price estimate read. False unless success is true.
	 */
	public boolean parseVehicleTypes(String response) {
		// Only id is required for each type and category; the other fields fall back to "" through
		// optString, and a type without a categories array gets an empty list.
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (!jsonObject.getBoolean("success")) {
				return false;
			}
			ArrayList<RegisterItem> types = new ArrayList<>();
			JSONArray typeArray = jsonObject.getJSONArray("types");
			for (int i = 0; i < typeArray.length(); i++) {
				JSONObject typeObject = typeArray.getJSONObject(i);
				RegisterItem type = new RegisterItem();
				type.setId(typeObject.getInt("id"));
				type.setName(typeObject.optString("name"));
				type.setIcon(typeObject.optString("icon"));
				type.setIconMaps(typeObject.optString("icon_maps"));
				type.setBasePrice(typeObject.optString("base_price"));
				type.setPricePerUnitDistance(typeObject.optString("price_per_unit_distance"));
				type.setPricePerUnitTime(typeObject.optString("price_per_unit_time"));
				JSONArray categoryArray = typeObject.optJSONArray("categories");
				for (int j = 0; categoryArray != null && j < categoryArray.length(); j++) {
					ItemCategory category = new ItemCategory();
					category.setId(categoryArray.getJSONObject(j).getInt("id"));
					category.setName(categoryArray.getJSONObject(j).optString("name"));
					type.getCategories().add(category);
				}
				types.add(type);
			}
			// The list is assigned only after every type parses, so a failure partway keeps the
			// previous static list instead of leaving a half-filled one.
			RegisterActivity.formFields = types;
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
