package com.galvarex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: launches the game activity as Android does, from the manifest's launcher
 * intent, and reads what the game receives through UnitySendMessage.
 */
public class GameHost
{
    @SuppressWarnings("unchecked")
    public static ActivityController<GalvaRexUnityActivity> launch(String url) throws ClassNotFoundException
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (url != null)
        {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        }
        Class<GalvaRexUnityActivity> activity = (Class<GalvaRexUnityActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /**
     * Every "gameObject.method(message)" the game has received so far.
     */
    public static List<String> sent()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
        {
            messages.add(item.msg);
        }
        return messages;
    }
}
