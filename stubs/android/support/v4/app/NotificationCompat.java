// Stand-in for the support library's NotificationCompat: the same builder and style as its obfuscated name z.
package android.support.v4.app;

import android.content.Context;

public class NotificationCompat extends z {
    public static class Builder extends z.c_2 {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }

    public static class BigTextStyle extends z.b_2 {
    }
}
