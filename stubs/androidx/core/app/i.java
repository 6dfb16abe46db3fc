package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Stand-in for androidx's notification helpers: a builder and the big-text style over the
 * platform's Notification.Builder, for the code's branch below API 26.
 */
public class i
{
    public static class e
    {
        private final Notification.Builder builder;

        public e(Context context)
        {
            builder = new Notification.Builder(context);
        }

        public e a(boolean autoCancel)
        {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public e b(int defaults)
        {
            builder.setDefaults(defaults);
            return this;
        }

        public e d(CharSequence title)
        {
            builder.setContentTitle(title);
            return this;
        }

        public e c(CharSequence text)
        {
            builder.setContentText(text);
            return this;
        }

        public e b(String group)
        {
            builder.setGroup(group);
            return this;
        }

        public e b(boolean groupSummary)
        {
            builder.setGroupSummary(groupSummary);
            return this;
        }

        public e a(PendingIntent intent)
        {
            builder.setContentIntent(intent);
            return this;
        }

        public e e(int icon)
        {
            builder.setSmallIcon(icon);
            return this;
        }

        public e a(Bitmap icon)
        {
            builder.setLargeIcon(icon);
            return this;
        }

        public e a(c_2 style)
        {
            builder.setStyle(style.style);
            return this;
        }

        public e b(CharSequence info)
        {
            builder.setContentInfo(info);
            return this;
        }

        public e a(Uri sound)
        {
            builder.setSound(sound);
            return this;
        }

        public Notification a()
        {
            return builder.build();
        }
    }

    public static class c_2
    {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public c_2 a(CharSequence text)
        {
            style.bigText(text);
            return this;
        }
    }
}
