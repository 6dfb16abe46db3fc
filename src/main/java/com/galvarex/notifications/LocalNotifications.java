/*
 * Schedules and cancels local notifications by setting AlarmManager alarms whose broadcast goes to
 * NotificationReceiver, which builds and shows each notification. Initialise must run first: it
 * fetches both system services and creates the id set, and the other methods do nothing while
 * either service is null. Each alarm is keyed by a data URI ending in its id, so different ids
 * give separate PendingIntents that can be looked up again to cancel them. The id set holds only
 * ids scheduled through this instance, and CancelAllNotifications walks it.
 */
package com.galvarex.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalNotifications
{
    /**
     * Ids scheduled through this instance and not cancelled since. A fired alarm does not remove
     * its id, and the HashSet keeps a single entry when an id is rescheduled.
     */
    private HashSet<Integer> pendingNotifications;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    private final static String TAG = "UnityLocalNotifications";

    /**
     * Intent equality compares data, so each id suffix yields its own PendingIntent even though
     * the request code is always 0.
     */
    private final static String NOTIFICATION_DATA_URI = "galvarex://notify?notificationId=";
    private final static String CHANNEL_NAME_STRING = "channel_name_";
    private final static String CHANNEL_DESC_STRING = "channel_desc_";

    public boolean Initialise()
    {
        pendingNotifications = new HashSet<>();
        alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        return alarmManager != null && notificationManager != null;
    }

    public void ScheduleNotification(int offset, int notificationId, long secondsFromNow, String message)
    {
        if (alarmManager != null && notificationManager != null)
        {
            // A non-negative offset becomes the key. For example, offset 5 with notificationId 12
            // schedules id 5, while offset -1 keeps 12.
            if (offset >= 0)
            {
                notificationId = offset;
            }

            Pattern p = Pattern.compile("\\\\u([0-9a-fA-F]{1,5})");
            Matcher m = p.matcher(message);

            final List<MatchResult> results = new ArrayList<>();

            while(m.find())
            {
                results.add(m.toMatchResult());
            }

            if(results.size() > 0)
            {
                final StringBuilder sb = new StringBuilder(message);

                Collections.reverse(results);

                for(MatchResult result : results)
                {
                    final String replacement = String.valueOf(Character.toChars(Integer.parseInt(result.group(1), 16)));
                    sb.replace(result.start(), result.end(), replacement);
                }

                message = sb.toString();
            }

            final Context context = UnityPlayer.currentActivity.getApplicationContext();

            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.setData(Uri.parse(NOTIFICATION_DATA_URI + notificationId));
            intent.putExtra(NotificationReceiver.LOCAL_NOTIFICATION_EXTRA, true);
            intent.putExtra(NotificationReceiver.NOTIFICATION_PAYLOAD_EXTRA, message);

            // FLAG_UPDATE_CURRENT means rescheduling an id swaps the stored message into the
            // existing PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            pendingNotifications.add(notificationId);

            // 1000L keeps the product in long, so 3600 seconds becomes 3,600,000 ms added to
            // wall-clock now. An RTC alarm does not wake a sleeping device.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + secondsFromNow * 1000L, pendingIntent);

            Log.d(TAG, "Scheduled Notification " + notificationId);
        }
    }

    public void CancelNotification(int offset)
    {
        if (alarmManager != null && notificationManager != null)
        {
            final Context context = UnityPlayer.currentActivity.getApplicationContext();

            Intent intent = new Intent(context, NotificationReceiver.class);

            pendingNotifications.remove(offset);

            intent.setData(Uri.parse(NOTIFICATION_DATA_URI + offset));

            // FLAG_NO_CREATE returns null when no matching alarm intent exists. An unknown id then
            // skips the alarm cancel but still clears any shown notification.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

            if (pendingIntent != null)
            {
                alarmManager.cancel(pendingIntent);

                Log.d(TAG, "Canceled Nofitification " + offset);
            }

            // Uses the same tag that NotificationReceiver uses when it posts local notifications.
            notificationManager.cancel(NotificationReceiver.LOCAL_NOTIFICATION_EXTRA, offset);
        }
    }

    public void CancelAllNotifications()
    {
        if (alarmManager != null && notificationManager != null)
        {
            final Context context = UnityPlayer.currentActivity.getApplicationContext();

            Intent intent = new Intent(context, NotificationReceiver.class);

            // cancel summary
            notificationManager.cancel("push", NotificationReceiver.SUMMARY_NOTIFICATION_ID);

            // Counts only alarms actually found. Ids whose alarms already fired still have their
            // shown notifications cancelled.
            int canceled = 0;

            for (Integer id : pendingNotifications)
            {
                intent.setData(Uri.parse(NOTIFICATION_DATA_URI + id));

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

                if (pendingIntent != null)
                {
                    alarmManager.cancel(pendingIntent);

                    canceled++;
                }

                notificationManager.cancel(NotificationReceiver.LOCAL_NOTIFICATION_EXTRA, id);
            }

            pendingNotifications.clear();

            Log.d(TAG, "Canceled " + canceled + " Notifications");
        }
    }
}
