/*
 * Reads a raw resource into one string using the platform default charset; line breaks are dropped
 * as the lines are joined.
 */
package library.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader {

    /**
     * Two lines "ab" and "cd" come back as "abcd".
     */
    public static String readRawResource(Context context, int resId) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(resId);
        BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
        String read = null;
        StringBuffer body = new StringBuffer();

        while ((read = input.readLine()) != null) {
            body.append(read);
        }
        input.close();

        return body.toString();
    }

}
