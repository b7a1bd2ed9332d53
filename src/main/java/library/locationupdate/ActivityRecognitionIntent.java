/*
 * Takes the most probable activity from each activity-recognition result delivered by intent and
 * stores its type code through AppPreferences.setActivityType, one intent at a time on the
 * IntentService worker thread.
 */
package library.locationupdate;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import library.util.AppPreferences;

public class ActivityRecognitionIntent extends IntentService {

    private AppPreferences activityStore;

    public ActivityRecognitionIntent(){
        super("ActivityRecognitionIntent");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Built in onCreate rather than the constructor because the application context is only
        // available once the service has been created.
        activityStore = new AppPreferences(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent){
        if(ActivityRecognitionResult.hasResult(intent)){
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            if(mostProbableActivity != null) {
                int type = mostProbableActivity.getType();
                Log.i("locationtesting2", "activity: " + mostProbableActivity.getType());
                activityStore.setActivityType(type);
            }
        }
    }


}
