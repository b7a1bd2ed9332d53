// Stand-in for Android-Image-Cropper's CropImage: activity(uri).start(activity) opens this stand-in's
// CropImageActivity for request code 203; getActivityResult reads its answer (ActivityResult.getError gives the
// error message, which the caller shows as text; the error result code is 404, the one the caller checks).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class CropImage {
    static final int REQUEST_CODE = 203;
    static final int RESULT_ERROR = 404;
    static final String EXTRA_ERROR = "error";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data.getData(), data.getStringExtra(EXTRA_ERROR));
    }

    public static class ActivityBuilder {
        private final Uri uri;

        ActivityBuilder(Uri uri) {
            this.uri = uri;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(activity, CropImageActivity.class).setData(uri), REQUEST_CODE);
        }
    }

    public static class ActivityResult {
        private final Uri uri;
        private final String error;

        ActivityResult(Uri uri, String error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public String getError() {
            return error;
        }
    }
}
