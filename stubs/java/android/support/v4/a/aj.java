package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the support library's notification builder under the short names that
 * NotificationHelper calls: d is the builder, c the big text style, b_2 the big picture style.
 * Each hands on to android.app.Notification.Builder and its styles.
 */
public class aj {

    public abstract static class Style {
        abstract Notification.Style style();
    }

    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Priority. */
        public d b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Colour. */
        public d c(int color) {
            builder.setColor(color);
            return this;
        }

        /** Visibility. */
        public d d(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        /** Auto cancel. */
        public d a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Content intent. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Large icon. */
        public d a(Bitmap largeIcon) {
            builder.setLargeIcon(largeIcon);
            return this;
        }

        public d a(Style style) {
            builder.setStyle(style.style());
            return this;
        }

        /** Build. */
        public Notification a() {
            return builder.build();
        }
    }

    /** Big text style. */
    public static class c extends Style {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public c c(CharSequence bigText) {
            style.bigText(bigText);
            return this;
        }

        public c a(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        public c b(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }

        Notification.Style style() {
            return style;
        }
    }

    /** Big picture style. */
    public static class b_2 extends Style {
        private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

        public b_2 a(Bitmap picture) {
            style.bigPicture(picture);
            return this;
        }

        public b_2 a(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        public b_2 b(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }

        Notification.Style style() {
            return style;
        }
    }
}
