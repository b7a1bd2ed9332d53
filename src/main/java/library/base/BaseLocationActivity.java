/*
 * Serves as an abstract base activity that combines location tracking, a custom action bar,
 * fragment hosting and a bill dialog for completed trips. onCreate prepares the location request,
 * then builds and connects a Google Play services client. When the client connects, and the stored
 * preference allows it, fused location and activity recognition updates start. These updates are
 * delivered as PendingIntents to the LocationIntent and ActivityRecognitionIntent services, not to
 * the activity. The inflated action bar views report clicks to the subclass's onClick, fragments
 * are swapped into content_frame, and activity results started with a tag are forwarded to the
 * fragment found by that tag.
 */
package library.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.br.homodriver.provider.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.DecimalFormat;

import library.RegisterActivity;
import library.locationupdate.ActivityRecognitionIntent;
import library.locationupdate.LocationIntent;
import library.net.ResultCallback;
import library.util.AppPreferences;
import library.util.AppUtils;
import library.widget.MyFontButton;

/**
 * Base activity hosting the fragments, the custom action bar and the location updates
 */
@SuppressLint("NewApi")
public abstract class BaseLocationActivity extends AppCompatActivity implements OnClickListener, Response.ErrorListener, ResultCallback {
    /**
     * The public views here and the image buttons below are assigned in onCreate from the inflated
     * custom action bar. Until then, or if no layout inflater was found, they are null, and
     * methods such as showTitle, setMenuImage and hideNotificationButton use them without a null
     * check.
     */
    public TextView title;
    public TextView paymentStatus;
    public MyFontButton infoButton;
    public String text;
    /**
     * minPriceCost and the other bill strings further down hold the amounts formatted by the most
     * recent showBillDialog call. Each call clears them first.
     */
    private String minPriceCost;
    private AppPreferences settings;
    /**
     * Built by requestLocationPermissions. startLocationUpdates hands it to the fused provider, so
     * it must exist before the client connects and updates are requested.
     */
    private LocationRequest locationRequest;
    protected ActionBar actionBar;
    /**
     * Created by buildApiClient and connected in onCreate. Each location method checks it for null
     * and for a live connection before using it.
     */
    private GoogleApiClient apiClient;
    /**
     * fragmentIndex and fragmentTag choose the fragment that onActivityResult forwards results to.
     * A positive index is looked up by id first; otherwise a non-empty tag is looked up by tag.
     */
    private int fragmentIndex = 0;
    private String fragmentTag = null;
    public ImageButton notificationButton;
    public ImageButton menuButton;
    public ImageButton editProfileButton;
    private String basePrice;
    private String total;
    private String distanceCost;
    private String timeCost;
    private String referralBonus;
    private String promoBonus;
    private String receivedValue;

    /**
     * Request the location permissions or, when they are granted,
     * create the request parameters to get the location of the user
     */
    protected void requestLocationPermissions() {
        // All three permissions, account access included, are requested under the shared request
        // code 79 unless already held. The request parameters are set up either way, so updates
        // can start once the permissions are granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.GET_ACCOUNTS},
                    79);
        }
        // Updates are requested every 5000 ms. The fastest interval lets them arrive as often as
        // every 2000 ms when fixes are available sooner.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(2000);
        locationRequest.setPriority(100);
    }

    /**
     * Hide the option notification button
     */
    public void hideNotificationButton() {
        // Throws NullPointerException if onCreate did not assign the button.
        notificationButton.setVisibility(View.GONE);
    }

    /**
     * Create the API client to get the user location
     */
    protected synchronized void buildApiClient() {
        // Both the activity recognition and location APIs are registered on one client. Only a
        // successful connection triggers any work; suspension and failure are ignored, so updates
        // start only after a later successful connect.
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }

                    @Override
                    public void onConnected(Bundle arg0) {
                        // Reads settings, which onCreate assigns just after connect() is first
                        // called. Updates start here only when the stored preference enables them;
                        // otherwise a caller must invoke startLocationUpdates later.
                        if (settings.isLocationUpdateEnabled()) {
                            startLocationUpdates();
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(ConnectionResult arg0) {
                    }
                })
                .addApi(ActivityRecognition.API)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Start the location and activity recognition updates
     */
    public void startLocationUpdates() {
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                // The location PendingIntent targets the LocationIntent service with request code
                // 0. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent of the same identity,
                // so each fix goes to that service instead of this activity.
                Intent locationIntent = new Intent(this, LocationIntent.class);
                PendingIntent locationPendingIntent = PendingIntent.getService(this, 0, locationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                            79);
                    // Nothing is registered until a later call finds the permissions granted.
                    return;
                }
                // Uses the locationRequest built by requestLocationPermissions. That method must
                // have run before this call, as it does in onCreate.
                LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, locationPendingIntent);


                // Activity recognition gets its own PendingIntent with request code 1, so it stays
                // distinct from the location one, and asks for detections every 5000 ms.
                Intent activityRecognitionIntent = new Intent(this, ActivityRecognitionIntent.class);
                PendingIntent requestActivityRecognitionPendingIntent = PendingIntent.getService(this, 1, activityRecognitionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(this.apiClient, 5000, requestActivityRecognitionPendingIntent);
            }
        }
    }

    /**
     * Stop the location and activity recognition updates
     */
    public void stopLocationUpdates() {
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                // Rebuilds PendingIntents with the same service classes and request codes used by
                // startLocationUpdates. The removals match the registrations only while these stay
                // in step with that method.
                Intent locationIntent = new Intent(this, LocationIntent.class);
                PendingIntent locationPendingIntent = PendingIntent.getService(this, 0, locationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, locationPendingIntent);

                Intent activityRecognitionIntent = new Intent(this, ActivityRecognitionIntent.class);
                PendingIntent requestActivityRecognitionPendingIntent = PendingIntent.getService(this, 1, activityRecognitionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(this.apiClient, requestActivityRecognitionPendingIntent);
            }
        }
    }

    /**
     * Get the last location detected
     *
     * @return the last location
     */
    public Location getLastLocation() {
        // Returns null in several cases: the client is missing or not connected, permissions are
        // missing (they are requested first), or the fused provider has no last location yet.
        // Callers must handle null.
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    return LocationServices.FusedLocationApi.getLastLocation(apiClient);
                } else {
                    // The grant arrives asynchronously, so this call still returns null and the
                    // caller has to ask again later.
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION},
                            79);
                }
            }
        }
        return null;
    }

    /**
     * Navigate to RegisterActivity Activity
     */
    protected void navigateToRegister() {
        // Starting RegisterActivity and then calling finish() removes this activity from the back
        // stack, so Back from registration does not return here. The slide animations make the new
        // screen enter from the left.
        Intent mainIntent = new Intent(this, RegisterActivity.class);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
        finish();
    }

    /**
     * Cancel all the notifications of the app
     */
    public void cancelNotifications() {
        // getSystemService can return null, in which case nothing is cancelled.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Show the bill summary dialog of the completed trip
     *
     * @param payment                1 cash, 0 card, otherwise voucher
     * @param current_fare_text      base price
     * @param modified_fare_text     total price
     * @param tempDistanceCost       distance price
     * @param tempTimeCost           time price
     * @param tempTotalText          not shown
     * @param tempOtherCostText      not shown
     * @param tempReferralBonusText  referral bonus
     * @param tempPromoBonusText     promo bonus
     * @param tempDistanceCostText   price per mile
     * @param tempTimeCostText       price per hour
     * @param tempReceivedValueText  received value
     * @param tempMinimumCostPerHour minimum price cost
     */

    public void showBillDialog(int payment, String current_fare_text,
                               String modified_fare_text, String tempDistanceCost,
                               String tempTimeCost, String tempTotalText, String tempOtherCostText,
                               String tempReferralBonusText, String tempPromoBonusText,
                               String tempDistanceCostText, String tempTimeCostText,
                               String tempReceivedValueText, String tempMinimumCostPerHour) {
        // Bill values are stored in fields. They are cleared first, so if parsing fails with
        // anything other than NumberFormatException, the dialog shows no values of a previous call.
        basePrice = total = distanceCost = timeCost = referralBonus = promoBonus = receivedValue = minPriceCost = null;
        // The translucent, title-less theme and the transparent window background let bill_layout
        // draw its own frame over the current screen.
        final Dialog dialog = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.bill_layout);
        // Both formatters use the pattern 0.00 with the default locale. For example, "12.5"
        // becomes "12.50" and "7" becomes "7.00", and a locale with a comma separator prints a
        // comma instead.
        final DecimalFormat df = new DecimalFormat("0.00");
        final DecimalFormat df1 = new DecimalFormat("0.00");
        // payment 1 shows the cash label and icon. 0 shows the card label and any other value the
        // voucher label, both with the card icon. In every case the minimum price row starts
        // visible and may be hidden further down.
        if (payment == 1) {
            ((TextView) dialog.findViewById(R.id.tvPaymentStatus))
                    .setText(getString(R.string.text_type_cash));
            ((TextView) dialog.findViewById(R.id.tvPaymentStatus))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.cash, 0, 0, 0);
            ((TextView) dialog.findViewById(R.id.tvPaymentStatus))
                    .setCompoundDrawablePadding(5);
            dialog.findViewById(R.id.llMinPriceCost).setVisibility(View.VISIBLE);
        } else {
            if (payment == 0)
                ((TextView) dialog.findViewById(R.id.tvPaymentStatus))
                        .setText(getString(R.string.text_type_card));
            else
                ((TextView) dialog.findViewById(R.id.tvPaymentStatus))
                        .setText(getString(R.string.text_type_voucher));
            ((TextView) dialog.findViewById(R.id.tvPaymentStatus))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.card, 0, 0, 0);
            ((TextView) dialog.findViewById(R.id.tvPaymentStatus))
                    .setCompoundDrawablePadding(5);
            dialog.findViewById(R.id.llMinPriceCost).setVisibility(View.VISIBLE);
        }
        // All eight amounts are parsed in one try block. The first amount that throws
        // NumberFormatException skips the rest, and all of them are then processed again through
        // the normalization path below.
        try {
            basePrice = String.valueOf(df.format(Double
                    .parseDouble(current_fare_text)));
            total = String.valueOf(df.format(Double
                    .parseDouble(modified_fare_text)));
            distanceCost = String.valueOf(df.format(Double
                    .parseDouble(tempDistanceCost)));
            timeCost = String.valueOf(df.format(Double
                    .parseDouble(tempTimeCost)));
            referralBonus = String.valueOf(df.format(Double
                    .parseDouble(tempReferralBonusText)));
            promoBonus = String.valueOf(df.format(Double
                    .parseDouble(tempPromoBonusText)));
            receivedValue = String.valueOf(df.format(Double
                    .parseDouble(tempReceivedValueText)));
            minPriceCost = String.valueOf(df.format(Double
                    .parseDouble(tempMinimumCostPerHour)));
        } catch (NumberFormatException nfe) {
            // The parameters are overwritten with their AppUtils.normalizeDecimal forms. As a
            // result, the zero checks further down parse these normalized strings, not the raw
            // input.
            current_fare_text = AppUtils.normalizeDecimal(current_fare_text);
            modified_fare_text = AppUtils.normalizeDecimal(modified_fare_text);
            tempDistanceCost = AppUtils
                    .normalizeDecimal(tempDistanceCost);
            tempTimeCost = AppUtils.normalizeDecimal(tempTimeCost);
            tempReferralBonusText = AppUtils
                    .normalizeDecimal(tempReferralBonusText);
            tempPromoBonusText = AppUtils
                    .normalizeDecimal(tempPromoBonusText);
            tempMinimumCostPerHour = AppUtils
                    .normalizeDecimal(tempMinimumCostPerHour);
            tempReceivedValueText = AppUtils
                    .normalizeDecimal(tempReceivedValueText);

            // Only on this path are null per-mile and per-hour rates replaced with "0.00". On the
            // normal path a null rate stays null, and its label is skipped below.
            if (tempDistanceCostText == null) {
                tempDistanceCostText = "0.00";
            } else {
                tempDistanceCostText = AppUtils
                        .normalizeDecimal(tempDistanceCostText);
            }
            if (tempTimeCostText == null) {
                tempTimeCostText = "0.00";
            } else {
                tempTimeCostText = AppUtils
                        .normalizeDecimal(tempTimeCostText);
            }

            // Same formatting as in the try block, now applied to the normalized strings, so this
            // second pass fills the bill fields.
            basePrice = String.valueOf(df.format(Double.parseDouble(current_fare_text)));
            total = String.valueOf(df.format(Double.parseDouble(modified_fare_text)));
            distanceCost = String.valueOf(df.format(Double.parseDouble(tempDistanceCost)));
            timeCost = String.valueOf(df.format(Double.parseDouble(tempTimeCost)));
            referralBonus = String.valueOf(df.format(Double.parseDouble(tempReferralBonusText)));
            promoBonus = String.valueOf(df.format(Double.parseDouble(tempPromoBonusText)));
            receivedValue = String.valueOf(df.format(Double.parseDouble(tempReceivedValueText)));
            minPriceCost = String.valueOf(df.format(Double.parseDouble(tempMinimumCostPerHour)));

        } catch (Exception e) {
            // Other failures, such as a null amount reaching Double.parseDouble, are only logged.
            // Fields not assigned by then stay null, and their TextViews show empty text.
            e.printStackTrace();
        }

        // Display mode 1 shows only the received value. Its label and amount take over the base
        // price row, every other cost row and its image view is hidden, and the total line shows
        // the received value too.
        if (settings.getBillDisplayMode() == 1) {
            ((TextView) dialog.findViewById(R.id.tvBasePriceText)).setText(getString(R.string.text_received_value));
            ((TextView) dialog.findViewById(R.id.tvBasePrice)).setText(receivedValue);

            dialog.findViewById(R.id.llDistCost).setVisibility(View.GONE);
            dialog.findViewById(R.id.iv2).setVisibility(View.GONE);

            dialog.findViewById(R.id.llTimeCost).setVisibility(View.GONE);
            dialog.findViewById(R.id.iv3).setVisibility(View.GONE);

            dialog.findViewById(R.id.llMinPriceCost).setVisibility(View.GONE);
            dialog.findViewById(R.id.iv4).setVisibility(View.GONE);

            dialog.findViewById(R.id.llReferralBonus).setVisibility(View.GONE);
            dialog.findViewById(R.id.iv5).setVisibility(View.GONE);

            dialog.findViewById(R.id.llPromoBonus).setVisibility(View.GONE);
            dialog.findViewById(R.id.iv6).setVisibility(View.GONE);

            dialog.findViewById(R.id.llProviderReceivedValue).setVisibility(View.GONE);
            ((TextView) dialog.findViewById(R.id.tvTotal1)).setText(receivedValue);
        } else {
            // In modes other than 1, each cost is listed, and a row whose amount parses to zero is
            // hidden. For example, a time cost of "0" or "0.00" hides llTimeCost and iv3.
            if (Double.parseDouble(current_fare_text) == 0) {
                dialog.findViewById(R.id.llBasePrice).setVisibility(View.GONE);
                dialog.findViewById(R.id.iv1).setVisibility(View.GONE);
            }
            if (Double.parseDouble(tempDistanceCost) == 0) {
                dialog.findViewById(R.id.llDistCost).setVisibility(View.GONE);
                dialog.findViewById(R.id.iv2).setVisibility(View.GONE);
            }
            if (Double.parseDouble(tempTimeCost) == 0) {
                dialog.findViewById(R.id.llTimeCost).setVisibility(View.GONE);
                dialog.findViewById(R.id.iv3).setVisibility(View.GONE);
            }
            if (Double.parseDouble(tempMinimumCostPerHour) == 0) {
                dialog.findViewById(R.id.llMinPriceCost).setVisibility(View.GONE);
                dialog.findViewById(R.id.iv4).setVisibility(View.GONE);
            }
            if (Double.parseDouble(tempReferralBonusText) == 0) {
                dialog.findViewById(R.id.llReferralBonus).setVisibility(View.GONE);
                dialog.findViewById(R.id.iv5).setVisibility(View.GONE);
            }
            if (Double.parseDouble(tempPromoBonusText) == 0) {
                dialog.findViewById(R.id.llPromoBonus).setVisibility(View.GONE);
            }
            if (Double.parseDouble(tempMinimumCostPerHour) == 0) {
                dialog.findViewById(R.id.llMinPriceCost).setVisibility(View.GONE);
            }
            ((TextView) dialog.findViewById(R.id.tvBasePrice)).setText(basePrice);
            // The per-mile rate is shown as the payment unit, the rate formatted with two decimals
            // and the per-mile text. For example, "2.5" gives the unit, then "2.50", then the
            // suffix.
            if (tempDistanceCostText != null) {
                ((TextView) dialog
                        .findViewById(R.id.tvBillDistancePerMile))
                        .setText(String
                                .format("%s%s %s",
                                        getResources()
                                                .getString(
                                                        R.string.payment_unit),
                                        String.valueOf(df1
                                                .format(Double
                                                        .parseDouble(tempDistanceCostText))),
                                        getResources()
                                                .getString(
                                                        R.string.text_cost_per_mile)));

            }
            // Built the same way as the per-mile label, with the per-hour text as suffix.
            if (tempTimeCostText != null) {
                ((TextView) dialog.findViewById(R.id.tvBillTimePerHour))
                        .setText(String
                                .format("%s%s %s",
                                        getResources()
                                                .getString(
                                                        R.string.payment_unit),
                                        String.valueOf(df1
                                                .format(Double
                                                        .parseDouble(tempTimeCostText))),
                                        getResources()
                                                .getString(
                                                        R.string.text_cost_per_hour)));

            }

            ((TextView) dialog.findViewById(R.id.tvDis1)).setText(distanceCost);
            ((TextView) dialog.findViewById(R.id.tvTime1)).setText(timeCost);
            ((TextView) dialog.findViewById(R.id.tvTotal1)).setText(total);
            ((TextView) dialog.findViewById(R.id.tvReferralBonus)).setText(referralBonus);
            ((TextView) dialog.findViewById(R.id.tvPromoBonus)).setText(promoBonus);
            ((TextView) dialog.findViewById(R.id.tvMinPriceCost)).setText(minPriceCost);
            // Mode 0 also hides the provider received value row and iv6.
            if (settings.getBillDisplayMode() == 0) {
                dialog.findViewById(R.id.iv6).setVisibility(View.GONE);
                dialog.findViewById(R.id.llProviderReceivedValue).setVisibility(View.GONE);
            }
            // Mode 2 swaps the labels. The provider row shows the total, and the bottom total line
            // is relabelled and shows the received value.
            if (settings.getBillDisplayMode() == 2) {
                ((TextView) dialog.findViewById(R.id.tvProviderReceivedValueText)).setText(getString(R.string.text_total));
                ((TextView) dialog.findViewById(R.id.tvProviderReceivedValue)).setText(total);

                ((TextView) dialog.findViewById(R.id.tvTotalText)).setText(getString(R.string.text_received_value));
                ((TextView) dialog.findViewById(R.id.tvTotal1)).setText(receivedValue);
            }
        }

        Button btn_close = (Button) dialog
                .findViewById(R.id.btnBillDialogClose);
        // The close button dismisses the dialog, and setCancelable(true) below also lets the Back
        // key dismiss it.
        btn_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * These overrides only pass through to the superclass. Unlike the WithTag variants, they leave
     * fragmentTag and fragmentIndex unchanged, so a result still goes to the fragment named by the
     * last tag set.
     */
    @Override
    @Deprecated
    @SuppressLint("RestrictedApi")
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    @Deprecated
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    public void startActivityForResultWithTag(Intent intent, int requestCode,
                                              String tag) {
        // Setting the tag and zeroing the index before starting makes onActivityResult find the
        // target fragment by this tag.
        fragmentTag = tag;
        fragmentIndex = 0;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    @Deprecated
    public void startIntentSenderForResult(IntentSender intent, int requestCode,
                                           Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @Override
    @Deprecated
    @SuppressLint("RestrictedApi")
    public void startIntentSenderForResult(IntentSender intent, int requestCode,
                                           Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    public void startIntentSenderForResultWithTag(IntentSender intent, int requestCode,
                                                  Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, String tag)
            throws IntentSender.SendIntentException {
        // Same result routing as startActivityForResultWithTag, for requests started from an
        // IntentSender.
        fragmentTag = tag;
        fragmentIndex = 0;
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Replaces whatever fragment is in content_frame and registers the new one under the given
     * tag. Nothing happens once the activity is finishing.
     */
    public void showFragment(Fragment fragment, boolean toBack, String tag, boolean fromTop) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!(this.isFinishing())) {
            if (fragmentManager != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // fromTop sets slide animations for entering and leaving, plus the reverse slides
                // used when the back stack pops this transaction.
                if (fromTop) {
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                }
                // With toBack, the transaction is pushed onto the back stack under the tag, so
                // Back restores the previous fragment.
                if (toBack) {
                    fragmentTransaction.addToBackStack(tag);
                }
                fragmentTransaction.replace(R.id.content_frame, fragment, tag);
                // commitAllowingStateLoss avoids the IllegalStateException that a plain commit
                // throws after the activity state was saved. The cost is that this change can be
                // lost if the activity is recreated.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Lets a fragment become the result target when the activity was started without a WithTag
     * method.
     */
    public void setFragmentTag(String tag) {
        fragmentIndex = 0;
        fragmentTag = tag;
    }

    /**
     * Empty by default; subclasses override it to receive ResultCallback results.
     */
    @Override
    public void onResult(String result, int requestCode) {
    }

    public void showTitle(String title1) {
        title.setText(title1);
    }

    public void setMenuImage(int drawable) {
        menuButton.setImageResource(drawable);
    }

    /**
     * Same effect as setMenuImage.
     */
    public void setMenuImageRes(int res) {
        menuButton.setImageResource(res);
    }

    public void setNotificationImage(int drawable) {
        notificationButton.setImageResource(drawable);
    }

    /**
     * Results are not passed to super here. They reach only the fragment chosen by fragmentIndex
     * or fragmentTag and are dropped when neither finds one. The tag stays set afterwards, so
     * later results keep going to the same fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = null;
        if (fragmentIndex > 0) {
            fragment = getSupportFragmentManager().findFragmentById(fragmentIndex);
        } else if (fragmentTag != null && !fragmentTag.equalsIgnoreCase("")) {
            fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        }
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestLocationPermissions runs before buildApiClient, so locationRequest exists before
        // any onConnected callback can call startLocationUpdates.
        requestLocationPermissions();
        buildApiClient();
        apiClient.connect();
        // getSupportActionBar returns null when the theme provides no action bar, and the inflater
        // lookup below dereferences it.
        actionBar = getSupportActionBar();
        settings = new AppPreferences(this);

        LayoutInflater inflator = (LayoutInflater) actionBar.getThemedContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflator != null) {
            // Inflated without a parent; the action bar sizes it through the layout params passed
            // to setCustomView.
            View v = inflator.inflate(R.layout.custom_action_bar, null);
            // Sets the slide animation for this activity's entrance.
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
            notificationButton = (ImageButton) v
                    .findViewById(R.id.btnActionNotification);
            notificationButton.setOnClickListener(this);
            title = (TextView) v.findViewById(R.id.tvTitle);
            title.setOnClickListener(this);
            infoButton = (MyFontButton) v.findViewById(R.id.btnActionInfo);
            infoButton.setOnClickListener(this);
            menuButton = (ImageButton) v.findViewById(R.id.btnActionMenu);
            menuButton.setOnClickListener(this);
            editProfileButton = (ImageButton) v
                    .findViewById(R.id.btnEditProfile);
            // Looked up in the action bar view. The bill dialog finds its own view with this id
            // inside the dialog, so the two are separate views.
            paymentStatus = (TextView) v.findViewById(R.id.tvPaymentStatus);

            try {
                // Only DISPLAY_SHOW_CUSTOM is turned on within the mask, which also switches the
                // title and home display off and leaves the custom view alone in the bar.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                        ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

                actionBar.setCustomView(v, new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

                // After setCustomView, the custom view's parent is expected to be the Toolbar.
                // Clearing its insets and padding lets the view span the full width. If the parent
                // has another type, the cast throws and the catch only logs it.
                Toolbar parent = (Toolbar) v.getParent();
                parent.setContentInsetsAbsolute(0, 0);
                parent.setPadding(0, 0, 0, 0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Connects again only if the client is still not connected at the end of onCreate.
        if (apiClient != null) {
            if (!apiClient.isConnected()) {
                apiClient.connect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client goes with the activity that connected it.
        apiClient.disconnect();
    }

}
