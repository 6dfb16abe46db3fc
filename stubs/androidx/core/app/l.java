package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Stand-in for androidx's notification manager: posts through the platform's NotificationManager.
 */
public class l
{
    private final NotificationManager manager;

    private l(Context context)
    {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static l a(Context context)
    {
        return new l(context);
    }

    public void a(String tag, int id, Notification notification)
    {
        manager.notify(tag, id, notification);
    }
}
