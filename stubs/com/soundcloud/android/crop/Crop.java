// Stand-in for SoundCloud android-crop's Crop: a(Intent) = getOutput, b(Intent) = getError, read from a crop result
// intent (output Uri under MediaStore.EXTRA_OUTPUT, error as a Throwable under "error"). The code never starts a
// crop with it, so there is no crop activity here.
package com.soundcloud.android.crop;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class Crop {
    public static Uri a(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    public static Throwable b(Intent result) {
        return (Throwable) result.getSerializableExtra("error");
    }
}
