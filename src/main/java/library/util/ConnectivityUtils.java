/*
 * Wraps ConnectivityManager to read the active network, and classifies a network type and subtype
 * pair as fast or slow. Callers pass the type and subtype from the NetworkInfo that getNetworkInfo
 * returns.
 */
package library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reads the active network and judges whether it is fast enough.
 */
public class ConnectivityUtils {

    /**
     * The active network, or null when there is none.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated the same as having no network.
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    /**
     * True only when an active network exists and is connected, so getNetworkInfo is then
     * non-null.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Wi-Fi is fast. Mobile is fast from 3G (UMTS/EVDO/HSPA) on, slow for GPRS, EDGE, CDMA,
     * 1xRTT, iDEN and unknown types.
     */
    public static boolean isConnectionFast(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        // Any type other than Wi-Fi and mobile, such as Ethernet or Bluetooth, counts as slow.
        if (type != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            // Subtypes not listed, including LTE and newer ones, count as fast; for example,
            // TYPE_MOBILE with NETWORK_TYPE_LTE returns true.
            default:
                return true;
        }
    }
}
