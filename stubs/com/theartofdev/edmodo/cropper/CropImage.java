// Stand-in for Android-Image-Cropper's CropImage: activity(uri).a(activity) (= start) opens this stand-in's
// CropImageActivity for request code 203; getActivityResult reads its answer (ActivityResult: b() = getUri,
// c() = the error message; the error result code is 404, the one the caller checks).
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

        /** start */
        public void a(Activity activity) {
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

        /** getUri */
        public Uri b() {
            return uri;
        }

        /** getError, as its message */
        public String c() {
            return error;
        }
    }
}
