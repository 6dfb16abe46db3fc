/*
 * Creates or refreshes the app's notification channels from a JSON array in the string resource
 * notification_channels. This happens whenever any broadcast reaches this receiver, or when the
 * static method is called directly. Each entry needs id and name; description is optional and
 * importance falls back to IMPORTANCE_DEFAULT. Creating a channel with an existing id updates its
 * name and description, so running this again is harmless.
 */
package com.galvarex.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.galvarex.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalisationReceiver extends BroadcastReceiver
{
    private static final String TAG = "LocalisationReceiver";
    private static final String NOTIFICATION_CHANNEL_JSON = "notification_channels";
    private static final String CHANNEL_ID = "id";
    private static final String CHANNEL_NAME = "name";
    private static final String CHANNEL_DESCRIPTION = "description";
    private static final String CHANNEL_IMPORTANCE = "importance";

    public LocalisationReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
        InitialiseNotificationChannels(context);
    }

    public static void InitialiseNotificationChannels(Context context)
    {
        // Channels aren't used before Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        try
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The string is resolved through the current Unity activity rather than the context
            // argument, so that activity must exist. An unknown resource name throws
            // Resources.NotFoundException, which the first catch handles.
            String channelData = Utilities.GetStringResource(NOTIFICATION_CHANNEL_JSON);
            JSONArray channelArray = new JSONArray(channelData);

            for (int i = 0; i < channelArray.length(); i++)
            {
                JSONObject obj = channelArray.getJSONObject(i);
                String channelId = obj.getString(CHANNEL_ID);
                String channelName = obj.getString(CHANNEL_NAME);
                // The null fallback is returned only when the key is absent, and that skips
                // setDescription below.
                String channelDescription = obj.optString(CHANNEL_DESCRIPTION, null);
                int importance = obj.optInt(CHANNEL_IMPORTANCE, NotificationManager.IMPORTANCE_DEFAULT);

                // For example, {"id":"rewards","name":"Rewards","importance":4} creates channel
                // rewards with IMPORTANCE_HIGH.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

                if (channelDescription != null)
                {
                    channel.setDescription(channelDescription);
                }

                Log.d(TAG, "Refreshing " + channelId + "channel");
                manager.createNotificationChannel(channel);
            }
        }
        catch (Resources.NotFoundException | JSONException e)
        {
            // A bad entry ends the loop, so channels after it are not created while earlier ones
            // stay.
            Log.d(TAG, "Missing or Invalid Notification Channel Data.  Check " + NOTIFICATION_CHANNEL_JSON + " string resource value");
            Log.d(TAG, Log.getStackTraceString(e));
        }
        catch (Exception e)
        {
            // Anything else, such as a null current activity, is logged and swallowed.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
}
