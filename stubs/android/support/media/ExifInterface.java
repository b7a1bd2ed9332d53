// Stand-in for the support library's ExifInterface: hands on to the platform android.media.ExifInterface.
package android.support.media;

import java.io.IOException;

/**
 * Results follow the device's platform parser, not the support library's own bundled one.
 */
public class ExifInterface {
    private final android.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new android.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
