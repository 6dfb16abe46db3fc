/*
 * Turns a broadcast that carries a JSON payload into a posted notification plus a group summary.
 * onReceive passes only intents flagged as local to sendNotification. That method layers settings
 * from built-in defaults, then meta-data declared for this receiver in the manifest, then payload
 * keys, with later sources winning. It chooses the message text, possibly from a localised string
 * resource, builds with the platform builder on O and later or with NotificationCompat before
 * that, and posts the result. The shared group's summary is then posted or replaced under a fixed
 * tag and id, which LocalNotifications also cancels.
 */
package com.galvarex.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver
{
    //
    // Keys used to access intent bundle data
    //
    static final String LOCAL_NOTIFICATION_EXTRA = "local_notification";
    /**
     * Intent extra holding the JSON payload string, which LocalNotifications fills when
     * scheduling. LOCAL_NOTIFICATION_EXTRA above is also the tag for posted local notifications,
     * and the keys below are read from the payload.
     */
    static final String NOTIFICATION_PAYLOAD_EXTRA = "msg";
    static final String CHANNEL_ID_KEY = "channel_id";
    static final String SMALL_ICON_KEY = "small_icon";
    static final String MESSAGE_KEY = "message";
    static final String TITLE_KEY = "title";
    static final String BADGE_NUMBER_KEY = "badge_number";
    static final String DEEP_LINK_KEY = "deep_link";
    static final String NOTIFICATION_ID_KEY = "notification_id";
    /**
     * Every notification posted here joins this group, and the summary collects them.
     */
    static final String GROUP_ID = "main_group";


    /**
     * The summary always uses this id under tag push, so each post replaces a single summary
     * rather than stacking.
     */
    static final int SUMMARY_NOTIFICATION_ID = 10000;
    /**
     * Becomes the data of the summary's content intent, so tapping the summary opens the activity
     * with this URI.
     */
    static final String SUMMARY_DEEPLINK = "/Default?id=AndroidSummaryNotification&source=local";

    private static final String TAG = "NotificationReceiver";

    public NotificationReceiver() {}

    /**
     * Targets the named activity class when it loads, and otherwise the package's launch intent. A
     * non-empty deep link becomes the intent data with ACTION_VIEW. With request code 0 and flags
     * 0, an existing PendingIntent for an equal intent is reused, and differing deep-link data
     * keeps such intents apart.
     */
    private PendingIntent BuildIntent(String activity, Context context, String packageName, String deepLink)
    {
        Intent notificationIntent;
        try
        {
            Class<?> activityClass = Class.forName(activity);
            notificationIntent = new Intent(context, activityClass);
        }
        catch (ClassNotFoundException e)
        {
            Log.d(TAG, "Failed to find class for activity: " + activity + ", using launch intent instead");

            // If we fail to find this class, just use the launch intent for the package
            PackageManager packageManager = context.getPackageManager();
            notificationIntent = packageManager.getLaunchIntentForPackage(packageName);
        }

        if (deepLink != null && !deepLink.isEmpty())
        {
            Log.d(TAG, "Received notification with deep link: " + deepLink);

            notificationIntent.setData(Uri.parse(deepLink));
            notificationIntent.setAction(Intent.ACTION_VIEW);
        }

        return PendingIntent.getActivity(context, 0, notificationIntent, 0);
    }

    /**
     * On O and later the summary gets only auto-cancel, group, summary flag, content intent, icons
     * and the caller's channel. summaryTitle, summaryMessage and defaultSettings are applied only
     * by the NotificationCompat branch.
     */
    private Notification CreateGroupSummaryNotification(Context context,
                                                          String activityClass,
                                                          boolean autoCancel,
                                                          int defaultSettings,
                                                          String summaryTitle,
                                                          String summaryMessage,
                                                          String smallIconResource,
                                                          String largeIconResource,
                                                          String channelId,
                                                          String groupId)
    {
        final Resources resources = context.getResources();
        final String packageName = context.getPackageName();

        Notification notification;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setAutoCancel(autoCancel)
                    .setGroup(groupId)
                    .setGroupSummary(true)
                    .setContentIntent(BuildIntent(activityClass, context, packageName, NotificationReceiver.SUMMARY_DEEPLINK));

            if(smallIconResource != null && !smallIconResource.isEmpty())
            {
                int smallIconId = resources.getIdentifier(smallIconResource, "drawable", packageName);
                builder.setSmallIcon(smallIconId);
            }
            else
            {
                Log.d(TAG, "A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
            }

            if(largeIconResource != null && !largeIconResource.isEmpty())
            {
                final int largeId = resources.getIdentifier(largeIconResource, "drawable", packageName);

                // The large icon is decoded only when a drawable with that name exists; otherwise
                // none is set.
                if(largeId != 0)
                {
                    builder.setLargeIcon(BitmapFactory.decodeResource(resources, largeId));
                }
            }


            notification = builder.build();
        }
        else
        {
            // This branch runs only before O, where channels do not apply, so the builder gets no
            // channel id.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(autoCancel);
            builder.setDefaults(defaultSettings);
            builder.setContentTitle(summaryTitle);
            builder.setContentText(summaryMessage);
            builder.setGroup(groupId);
            builder.setGroupSummary(true);
            builder.setContentIntent(BuildIntent(activityClass, context, packageName, NotificationReceiver.SUMMARY_DEEPLINK));

            if(smallIconResource != null && !smallIconResource.isEmpty())
            {
                int smallIconId = resources.getIdentifier(smallIconResource, "drawable", packageName);
                builder.setSmallIcon(smallIconId);
            }
            else
            {
                Log.d(TAG, "A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
            }

            if(largeIconResource != null && !largeIconResource.isEmpty())
            {
                final int largeId = resources.getIdentifier(largeIconResource, "drawable", packageName);
                if(largeId != 0)
                {
                    builder.setLargeIcon(BitmapFactory.decodeResource(resources, largeId));
                }
            }

            notification = builder.build();
        }

        return notification;
    }
    private void sendNotification(Context context, Intent intent) throws JSONException
    {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        ActivityInfo ai;
        try
        {
            final PackageManager pm = context.getPackageManager();
            // GET_META_DATA fills ai.metaData with the meta-data entries declared under this
            // receiver in the manifest. If the receiver is not registered, nothing is posted.
            ai = pm.getReceiverInfo(
                    new ComponentName(context, NotificationReceiver.class.getCanonicalName()),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package manager could not find the notification receiver");
            return;
        }

        // Built-in defaults, used when neither the manifest nor the payload overrides them.
        String activityClass = "com.galvarex.GalvaRexUnityActivity";
        String smallIconResource = null;
        String largeIconResource = null;
        String defaultChannelId = "default";

        final Bundle bundle = ai.metaData;

        if (bundle != null)
        {
            if (bundle.containsKey("activity"))
            {
                activityClass = bundle.getString("activity");
            }

            // icon sets both icons, and small_icon and large_icon are checked after it so they
            // win. For example, icon a with small_icon b gives small icon b and large icon a.
            if (bundle.containsKey("icon"))
            {
                smallIconResource = bundle.getString("icon");
                largeIconResource = smallIconResource;
            }

            if (bundle.containsKey("small_icon"))
            {
                smallIconResource = bundle.getString("small_icon");
            }

            if (bundle.containsKey("large_icon"))
            {
                largeIconResource = bundle.getString("large_icon");
            }

            if (bundle.containsKey("channel"))
            {
                defaultChannelId = bundle.getString("channel");
            }
        }

        // A malformed payload raises JSONException, which onReceive logs, and nothing is posted.
        String payload = intent.getExtras().getString(NOTIFICATION_PAYLOAD_EXTRA);

        JSONObject json = new JSONObject(payload);

        // Payload keys apply after the manifest with the same icon precedence, so the payload
        // overrides the manifest key by key.
        if (json.has("activity"))
        {
            activityClass = json.getString("activity");
        }

        if (json.has("icon"))
        {
            smallIconResource = json.getString("icon");
            largeIconResource = smallIconResource;
        }

        if (json.has("small_icon"))
        {
            smallIconResource = json.getString("small_icon");
        }

        if (json.has("large_icon"))
        {
            largeIconResource = json.getString("large_icon");
        }

        // Only the pre-O builders apply these defaults.
        int defaultSettings = Notification.DEFAULT_LIGHTS;
        if (json.has("defaults"))
        {
            defaultSettings = json.getInt("defaults");
        }

        boolean autoCancel = true;
        if (json.has("auto_clear"))
        {
            autoCancel = json.getBoolean("auto_clear");
        }

        // Without notification_id every notification uses id 1, so each one replaces the previous
        // one under the same tag.
        int notificationId = 1;
        if (json.has(NOTIFICATION_ID_KEY))
        {
            notificationId = json.getInt(NOTIFICATION_ID_KEY);
        }

        // Shown as content info only on the pre-O builder.
        String badgeNumber = "";
        if (json.has(BADGE_NUMBER_KEY))
        {
            badgeNumber = json.getString(BADGE_NUMBER_KEY);
        }

        String deepLink = null;
        if (json.has(DEEP_LINK_KEY))
        {
            deepLink = json.getString(DEEP_LINK_KEY);
        }

        // Matters only on O and later, where it should name a channel that already exists, such as
        // one created by LocalisationReceiver.
        String channelId = defaultChannelId;
        if (json.has(CHANNEL_ID_KEY))
        {
            channelId = json.getString(CHANNEL_ID_KEY);
        }

        final Resources resources = context.getResources();
        final String packageName = context.getPackageName();

        // title is required. A missing title throws JSONException and aborts the post.
        String title = json.getString(TITLE_KEY);

        String message;
        if(json.has(MESSAGE_KEY))
        {
            message = json.getString(MESSAGE_KEY);
        }
        else if(json.has("loc"))
        {
            // loc names a string resource, formatted with loc_args when present. For example, a
            // resource reading You have %1$s rewards with loc_args ["3"] gives You have 3 rewards.
            // If no resource has that name, the key itself is shown.
            message = json.getString("loc");

            final int messageId = resources.getIdentifier(message, "string", packageName);
            if (messageId != 0) // try finding the message locally
            {
                if(json.has("loc_args"))
                {
                    final JSONArray argArray = json.getJSONArray("loc_args");
                    final String[] params = new String[argArray.length()];

                    for(int i=0; i<argArray.length(); i++)
                    {
                        params[i] = argArray.getString(i);
                    }
                    message = resources.getString(messageId, (Object[])params);
                }
                else
                {
                    message = resources.getString(messageId);
                }
            }
        }
        else
        {
            // With neither message nor loc, the body is empty rather than an error.
            message = "";
        }

        PendingIntent contentIntent = BuildIntent(activityClass, context, packageName, deepLink);

        Notification notification;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // BigTextStyle shows the whole message when expanded, while setContentText gives the
            // collapsed line.
            final Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setAutoCancel(autoCancel)
                    .setContentTitle(title)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setGroup(GROUP_ID);

            if(smallIconResource != null && !smallIconResource.isEmpty())
            {
                int smallIconId = resources.getIdentifier(smallIconResource, "drawable", packageName);
                builder.setSmallIcon(smallIconId);
            }
            else
            {
                Log.d(TAG, "A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
            }

            if(largeIconResource != null && !largeIconResource.isEmpty())
            {
                final int largeId = resources.getIdentifier(largeIconResource, "drawable", packageName);

                if(largeId != 0)
                {
                    builder.setLargeIcon(BitmapFactory.decodeResource(resources, largeId));
                }
            }

            notification = builder.build();
        }
        else
        {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(autoCancel);
            builder.setDefaults(defaultSettings);
            builder.setContentTitle(title);
            final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            builder.setStyle(bigTextStyle);
            builder.setContentText(message);
            builder.setContentInfo(badgeNumber);
            builder.setContentIntent(contentIntent);
            builder.setGroup(GROUP_ID);

            if(smallIconResource != null && !smallIconResource.isEmpty())
            {
                int smallIconId = resources.getIdentifier(smallIconResource, "drawable", packageName);
                builder.setSmallIcon(smallIconId);
            }
            else
            {
                Log.d(TAG, "A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
            }

            if(largeIconResource != null && !largeIconResource.isEmpty())
            {
                final int largeId = resources.getIdentifier(largeIconResource, "drawable", packageName);
                if(largeId != 0)
                {
                    builder.setLargeIcon(BitmapFactory.decodeResource(resources, largeId));
                }
            }

            // Only the presence of the sound key matters: its value is not read, and the Uri is
            // the relative path sound.
            if (json.has("sound"))
            {
                builder.setSound(new Uri.Builder().path("sound").build());
            }

            notification = builder.build();
        }

        // The tag keeps local and push notifications apart, so the same numeric id can exist under
        // both, and cancelling must use the matching tag.
        if (intent.getBooleanExtra(LOCAL_NOTIFICATION_EXTRA, false))
        {
            notificationManager.notify(LOCAL_NOTIFICATION_EXTRA, notificationId, notification);
        }
        else
        {
            notificationManager.notify("push", notificationId, notification);
        }

        // setup group summary notification after the group has been altered
        notificationManager.notify("push", SUMMARY_NOTIFICATION_ID, CreateGroupSummaryNotification(context, activityClass, autoCancel, defaultSettings, title, message, smallIconResource, largeIconResource, channelId, GROUP_ID));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();

        // Intents without the local flag post nothing, but the result code is still set.
        if (!extras.isEmpty() && extras.getBoolean(LOCAL_NOTIFICATION_EXTRA, false))
        {
            Log.d(TAG, "Received Local Msg: " + extras.toString());

            try
            {
                sendNotification(context, intent);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "The intent's payload JSON was malformed: " + e.getMessage());
            }
        }

        // Set for every broadcast, whether or not a notification was posted.
        setResultCode(Activity.RESULT_OK);
    }

}
