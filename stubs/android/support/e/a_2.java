// Stand-in for the support library's ExifInterface (obfuscated android.support.e.a_2): hands on to
// android.media.ExifInterface.
package android.support.e;

import android.media.ExifInterface;

import java.io.IOException;

public class a_2 {
    private final ExifInterface exif;

    public a_2(String filename) throws IOException {
        exif = new ExifInterface(filename);
    }

    /** getAttributeInt */
    public int a(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
