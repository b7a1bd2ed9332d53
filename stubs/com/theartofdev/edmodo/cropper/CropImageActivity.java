// Stand-in for Android-Image-Cropper's CropImageActivity, with no cropping UI: decodes the image of the intent's Uri
// (ContentResolver), keeps it whole (no caller asks for an aspect ratio), saves it as JPEG into cacheDir and answers
// RESULT_OK with the file's Uri as the result data, or 404 with the error message (see CropImage.getActivityResult).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) throw new IllegalArgumentException("Not an image: " + getIntent().getData());
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(CropImage.RESULT_ERROR, new Intent().putExtra(CropImage.EXTRA_ERROR, String.valueOf(e.getMessage())));
        }
        finish();
    }
}
