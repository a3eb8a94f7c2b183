package android.support.v4.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

/**
 * Bridge for the shrunk name of the support library's NotificationCompat.
 */
public class am {

    /**
     * Bridge for the shrunk name of NotificationCompat.Builder: each call sets one field of the
     * real builder and returns this builder.
     */
    public static class d_2 extends NotificationCompat.Builder {

        public d_2(Context context) {
            super(context);
        }

        /**
         * Small icon.
         */
        public d_2 a(int icon) {
            setSmallIcon(icon);
            return this;
        }

        /**
         * Large icon. Null removes it.
         */
        public d_2 a(Bitmap icon) {
            setLargeIcon(icon);
            return this;
        }

        /**
         * Accent colour as an ARGB value.
         */
        public d_2 d(int argb) {
            setColor(argb);
            return this;
        }

        /**
         * Title.
         */
        public d_2 a(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        /**
         * Text.
         */
        public d_2 b(CharSequence text) {
            setContentText(text);
            return this;
        }

        /**
         * Sub text, the third line.
         */
        public d_2 c(CharSequence text) {
            setSubText(text);
            return this;
        }

        /**
         * Defaults, e.g. Notification.DEFAULT_ALL (-1) for sound, vibration and lights.
         */
        public d_2 b(int defaults) {
            setDefaults(defaults);
            return this;
        }

        /**
         * Priority, from -2 (minimum) to 2 (maximum).
         */
        public d_2 c(int priority) {
            setPriority(priority);
            return this;
        }

        /**
         * Intent sent when the notification is clicked.
         */
        public d_2 a(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        /**
         * An ongoing notification cannot be swiped away.
         */
        public d_2 a(boolean ongoing) {
            setOngoing(ongoing);
            return this;
        }

        /**
         * Adds an action button.
         */
        public d_2 a(int icon, CharSequence title, PendingIntent intent) {
            addAction(icon, title, intent);
            return this;
        }

        /**
         * Builds the notification.
         */
        public Notification a() {
            return build();
        }
    }
}
