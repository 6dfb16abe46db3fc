/*
 * Drives GalvaRexUnityActivity through its lifecycle with Robolectric, launching it through
 * GameHost as Android would. The tests check setup, deep links, permission requests, activity
 * results and network broadcasts. Messages to the game are read back with GameHost.sent as
 * "object.Method(arg)" strings, and each test asserts the whole sequence, so both extra and
 * missing messages fail.
 */
package com.galvarex;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.galvarex.wtd.play.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalvaRexUnityActivityTest
{
    /**
     * One action serves two purposes: counting registered receivers, and, with a network-type
     * extra, sending connectivity changes.
     */
    private static final Intent NETWORK_CHANGE = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

    @Test
    public void startSetsUpTheActivity() throws Exception
    {
        ActivityController<GalvaRexUnityActivity> controller = GameHost.launch(null);
        GalvaRexUnityActivity activity = controller.get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity.GetLayout(), activity.findViewById(R.id.rootLayout));
        // After setup the decor view carries the full set of immersive sticky fullscreen flags,
        // and no other flags.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals("General", activity.getSystemService(NotificationManager.class).getNotificationChannel("default").getName());
        // Exactly one receiver listens for connectivity changes while the activity lives, and
        // destroy must unregister it. A registration left behind would keep the count at 1.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(NETWORK_CHANGE).size());

        controller.destroy();
        assertEquals(0, shadowOf(activity.getApplication()).getReceiversForIntent(NETWORK_CHANGE).size());
    }

    @Test
    public void deepLinksReachTheUnityObjectOnce() throws Exception
    {
        // Launched with a deep link, the activity sends nothing until SetUnityObject names the
        // object that receives it.
        ActivityController<GalvaRexUnityActivity> controller = GameHost.launch("galvarex://open?level=2");
        assertEquals(0, GameHost.sent().size());

        controller.get().SetUnityObject("Links");
        // Pausing and resuming does not resend the link. The new intent's link goes straight to
        // Links, since the name is already set.
        controller.pause().resume();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("galvarex://shop")));
        // Setting the object again delivers OnOpenURL with an empty argument, so a link is not
        // resent once it has been delivered.
        controller.get().SetUnityObject("Links");

        assertEquals(asList("Links.OnOpenURL(galvarex://open?level=2)", "Links.OnOpenURL(galvarex://shop)", "Links.OnOpenURL()"), GameHost.sent());
    }

    @Test
    public void permissionsAreCheckedRequestedAndReported() throws Exception
    {
        GalvaRexUnityActivity activity = GameHost.launch(null).get();
        // Only CAMERA is granted, so the two checks below differ.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        String[] permissions = { CAMERA, RECORD_AUDIO };

        assertTrue(activity.IsPermissionAllowed(CAMERA));
        assertFalse(activity.IsPermissionAllowed(RECORD_AUDIO));

        activity.RequestPermissions(permissions);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // RequestPermissions uses request code 4563 and passes the array through unchanged.
        assertEquals(4563, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);

        // The listener name is set before the results arrive. With code 4563, all granted gives
        // true, while any denial or an empty result gives false. Code 1 sends nothing, so four
        // calls produce three messages.
        activity.SetPermissionsListener("Permissions");
        activity.onRequestPermissionsResult(4563, permissions, new int[] { PERMISSION_GRANTED, PERMISSION_GRANTED });
        activity.onRequestPermissionsResult(4563, permissions, new int[] { PERMISSION_GRANTED, PERMISSION_DENIED });
        activity.onRequestPermissionsResult(4563, new String[0], new int[0]);
        activity.onRequestPermissionsResult(1, permissions, new int[] { PERMISSION_GRANTED, PERMISSION_GRANTED });
        assertEquals(asList("Permissions.OnPermissionsRequestReturned(true)", "Permissions.OnPermissionsRequestReturned(false)",
                "Permissions.OnPermissionsRequestReturned(false)"), GameHost.sent());

        assertFalse(activity.ShouldShowRequestPermissionRationale(CAMERA));
        // The rationale answer follows the package manager's setting for that permission.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(activity.ShouldShowRequestPermissionRationale(CAMERA));
    }

    @Test
    public void activityResultsReachListenersInOrder() throws Exception
    {
        GalvaRexUnityActivity activity = GameHost.launch(null).get();
        List<String> calls = new ArrayList<>();
        Intent data = new Intent("result");
        // Listeners are called in the order they were added, each with the request code, the
        // result (RESULT_OK is -1) and the returned intent.
        activity.AddActivityResultListener((request, result, intent) -> calls.add("first " + request + " " + result + " " + intent.getAction()));
        activity.AddActivityResultListener((request, result, intent) -> calls.add("second " + request));

        activity.startActivityForResult(new Intent("pick"), 12);
        shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, data);

        assertEquals(asList("first 12 -1 result", "second 12"), calls);
    }

    @Test
    public void networkChangesReachTheNamedReceiver() throws Exception
    {
        GalvaRexUnityActivity activity = GameHost.launch(null).get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // The changed network is mobile and disconnected, but the active network is connected
        // Wi-Fi. IsConnected is true here, so it follows the active network, not the type named in
        // the broadcast.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        Intent mobileChange = new Intent(NETWORK_CHANGE).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE);

        // With no receiver name the first broadcast sends no message, so only the second one
        // yields "true".
        NetworkStateReceiver.SetReceiverName(null);
        broadcast(activity, mobileChange);
        NetworkStateReceiver.SetReceiverName("Network");
        broadcast(activity, mobileChange);
        assertTrue(NetworkStateReceiver.IsConnected());

        // Once the active network is disconnected, the next broadcast reports false.
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, false));
        broadcast(activity, mobileChange);
        assertFalse(NetworkStateReceiver.IsConnected());

        assertEquals(asList("Network.OnNetworkConnectivityChanged(true)", "Network.OnNetworkConnectivityChanged(false)"), GameHost.sent());
    }

    /**
     * Builds a NetworkInfo whose detailed and coarse states agree, both connected or both
     * disconnected.
     */
    private static NetworkInfo network(int type, boolean connected)
    {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private static void broadcast(Activity activity, Intent intent)
    {
        // sendBroadcast only queues delivery. Idling the main looper runs the receivers before the
        // test makes its assertions.
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
