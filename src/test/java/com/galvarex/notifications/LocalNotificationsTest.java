/*
 * Tests local notifications from scheduling to display. LocalNotifications sets alarms whose
 * PendingIntents target NotificationReceiver, and the receiver posts a notification built from a
 * JSON payload. Tests either fire a scheduled alarm or send the receiver's broadcast directly.
 * They then read alarms back from the AlarmManager shadow and posted notifications, by tag and id,
 * from the NotificationManager shadow.
 */
package com.galvarex.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.galvarex.GalvaRexUnityActivity;
import com.galvarex.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest
{
    private GalvaRexUnityActivity activity;
    private LocalNotifications notifications;
    private AlarmManager alarms;
    private NotificationManager shown;

    @Before
    public void start() throws Exception
    {
        // The activity is launched before Initialise, and Initialise must report success.
        activity = GameHost.launch(null).get();
        notifications = new LocalNotifications();
        assertTrue(notifications.Initialise());
        alarms = activity.getSystemService(AlarmManager.class);
        shown = activity.getSystemService(NotificationManager.class);
    }

    private Intent alarmIntent(ScheduledAlarm alarm)
    {
        // Recovers the Intent wrapped in an alarm's PendingIntent so its data and extras can be
        // checked.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** Delivers a broadcast as Android does, with the notification's flag and payload. */
    private void receive(String payload, boolean local)
    {
        // An explicit intent to NotificationReceiver carrying both extras. Idling the looper runs
        // the receiver before the test returns.
        activity.sendBroadcast(new Intent(activity, NotificationReceiver.class)
                .putExtra(NotificationReceiver.LOCAL_NOTIFICATION_EXTRA, local)
                .putExtra(NotificationReceiver.NOTIFICATION_PAYLOAD_EXTRA, payload));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Notification notification)
    {
        // getCharSequence returns null when there is no text extra, so this throws
        // NullPointerException for a notification without text.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void scheduleSetsOneAlarmPerIdWithTheUnescapedMessage()
    {
        // The delay is in seconds and counted from the current time, so the trigger must fall
        // between before and after plus the delay in milliseconds. For example, 3600 s gives
        // 3,600,000 ms.
        long before = System.currentTimeMillis();
        notifications.ScheduleNotification(-1, 7, 60L, "first");
        notifications.ScheduleNotification(-1, 7, 3600L, "caf\\u00e9 \\u2764");
        // With a first argument of 2 instead of -1, the alarm's data carries notificationId=2 even
        // though the second argument is 7.
        notifications.ScheduleNotification(2, 7, 120L, "offset");
        long after = System.currentTimeMillis();

        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The order of scheduled alarms is not relied on; each alarm is identified by the suffix
        // of its data string.
        ScheduledAlarm seven = alarmIntent(scheduled.get(0)).getDataString().endsWith("=7") ? scheduled.get(0) : scheduled.get(1);
        ScheduledAlarm two = seven == scheduled.get(0) ? scheduled.get(1) : scheduled.get(0);
        assertTrue(seven.triggerAtTime >= before + 3600000L && seven.triggerAtTime <= after + 3600000L);
        assertEquals("caf\u00e9 \u2764", alarmIntent(seven).getStringExtra("msg"));
        assertEquals(NotificationReceiver.class.getName(), alarmIntent(seven).getComponent().getClassName());
        assertTrue(two.triggerAtTime >= before + 120000L && two.triggerAtTime <= after + 120000L);
        assertEquals("galvarex://notify?notificationId=2", alarmIntent(two).getDataString());
    }

    @Test
    public void cancelRemovesAlarmsAndShownNotifications()
    {
        for (int id = 1; id <= 3; id++)
        {
            // Schedules ids 1 to 3 at 1, 2 and 3 seconds, each with a JSON payload naming its own
            // id.
            notifications.ScheduleNotification(-1, id, 1000L * id, "{\"title\":\"T\",\"notification_id\":" + id + "}");
        }
        receive("{\"title\":\"T\",\"notification_id\":1}", true);
        receive("{\"title\":\"T\",\"notification_id\":2}", true);

        // Cancelling id 1 removes both its shown notification (tag "local_notification") and its
        // alarm, leaving notification 2 and the other two alarms.
        notifications.CancelNotification(1);
        assertNull(shadowOf(shown).getNotification("local_notification", 1));
        assertNotNull(shadowOf(shown).getNotification("local_notification", 2));
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // Cancelling all clears every alarm and every posted notification.
        notifications.CancelAllNotifications();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, shadowOf(shown).size());
    }

    @Test
    public void alarmPostsTheNotificationAndItsSummary() throws Exception
    {
        notifications.ScheduleNotification(-1, 4, 1000L,
                "{\"title\":\"Reward\",\"message\":\"Come back\",\"notification_id\":4,\"deep_link\":\"galvarex://reward\"}");
        // Sending the alarm's own PendingIntent and then idling the looper runs the receiver as a
        // fired alarm would.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(shown).getNotification("local_notification", 4);
        assertEquals("Reward", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", text(posted));
        assertEquals("default", posted.getChannelId());
        // Tapping the notification opens the game activity with ACTION_VIEW and the payload's deep
        // link as its data.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(GalvaRexUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("galvarex://reward", tap.getDataString());
        // A group summary is also posted, under tag "push" and id 10000.
        assertTrue((shadowOf(shown).getNotification("push", 10000).flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @Test
    public void receiverChoosesMessageAndChannelAndSkipsWhatItCannotPost()
    {
        // The loc key "app_name" resolves to the string resource "Game", and channel_id replaces
        // the "default" channel.
        receive("{\"title\":\"T\",\"loc\":\"app_name\",\"loc_args\":[\"3\"],\"notification_id\":1,\"channel_id\":\"offers\"}", true);
        // A loc key with no matching resource is shown as the key text itself.
        receive("{\"title\":\"T\",\"loc\":\"missing_key\",\"notification_id\":2}", true);
        // With the local flag false, nothing is posted under "push" with id 3. A payload without a
        // title is not posted either.
        receive("{\"title\":\"T\",\"message\":\"not local\",\"notification_id\":3}", false);
        receive("{\"message\":\"no title\",\"notification_id\":5}", true);

        assertEquals("Game", text(shadowOf(shown).getNotification("local_notification", 1)));
        assertEquals("offers", shadowOf(shown).getNotification("local_notification", 1).getChannelId());
        assertEquals("missing_key", text(shadowOf(shown).getNotification("local_notification", 2)));
        assertNull(shadowOf(shown).getNotification("push", 3));
        assertNull(shadowOf(shown).getNotification("local_notification", 5));
        // Counts every posted notification across all tags, so a skipped payload that was posted
        // under some other tag would change the count.
        assertEquals(3, shadowOf(shown).size());
    }

    @Test
    public void localeChangeRefreshesTheChannels()
    {
        // The channel is deleted first, so only the locale-change broadcast can bring it back,
        // with its name, description and default importance.
        shown.deleteNotificationChannel("default");

        activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationChannel channel = shown.getNotificationChannel("default");
        assertEquals("General", channel.getName());
        assertEquals("Game notifications", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
    }
}
