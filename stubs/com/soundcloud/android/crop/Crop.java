// Stand-in for SoundCloud android-crop's Crop: getOutput and getError read a crop result intent (output Uri under
// MediaStore.EXTRA_OUTPUT, error as a Throwable under "error"). The code never starts a crop with it, so there is no
// crop activity here.
package com.soundcloud.android.crop;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class Crop {
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra("error");
    }
}
