// Stand-in for the support library's NotificationCompat under its obfuscated name (android.support.v4.app.z):
// the builder (c_2) and big-text style (b_2) build a platform Notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class z {
    public static class c_2 {
        private final Notification.Builder builder;

        public c_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** setSmallIcon */
        public c_2 a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setLargeIcon */
        public c_2 a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** setContentTitle */
        public c_2 a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public c_2 b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setWhen */
        public c_2 a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** setAutoCancel */
        public c_2 a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setContentIntent */
        public c_2 a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setStyle */
        public c_2 a(b_2 style) {
            builder.setStyle(style.style);
            return this;
        }

        public c_2 setStyle(b_2 style) {
            return a(style);
        }

        public c_2 addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        /** build */
        public Notification a() {
            return builder.build();
        }
    }

    public static class b_2 {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** bigText */
        public b_2 a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
