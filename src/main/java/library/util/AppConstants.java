/*
 * Holds string constants so classes share log and fragment tags by reference instead of repeating
 * literals.
 */
package library.util;

/**
 * Log tags and fragment tags shared by several classes.
 */
public class AppConstants {

    public static final String TAG = "ProviderApp";
    /**
     * Same value as TAG under another name, so both tag the same log lines.
     */
    public static final String logTag = "ProviderApp";
    public static final String LOG_TAG_REFERRAL = "referral";

    /**
     * The referral fragment's tag, under the two names its callers use.
     */
    public static final String REFERRAL_FRAGMENT = "referralFragment";
    public static final String REFERRAL_FRAGMENT_TAG = REFERRAL_FRAGMENT;
}
