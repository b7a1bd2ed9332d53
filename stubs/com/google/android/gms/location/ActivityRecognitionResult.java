// Stand-in for Play services' ActivityRecognitionResult. No platform service recognises activity, so a result only
// exists when a run or test sends one: intent.putExtra(ActivityRecognitionResult.EXTRA_RESULT, new ActivityRecognitionResult(
// new DetectedActivity(DetectedActivity.STILL))) to the service the code registered (ActivityRecognitionIntent).
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * This is Serializable where the Play services class is Parcelable. It holds only the most
 * probable activity, without the other probable activities or the time.
 */
public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final DetectedActivity mostProbableActivity;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA_RESULT) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
