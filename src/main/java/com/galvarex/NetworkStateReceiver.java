/*
 * Reports network connectivity to Unity. IsConnected answers on demand from the active network.
 * onReceive runs for each connectivity broadcast, works out whether the device is connected and
 * sends "true" or "false" to the game object named through SetReceiverName. That name is static
 * and shared by every receiver instance. Until it is set, the result is only logged.
 */
package com.galvarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NetworkStateReceiver extends BroadcastReceiver
{
    private static String receiverName = null;

    /**
     * Returns false whenever the context, the connectivity service or the active network info is
     * missing, so "no network" and "cannot check" look the same.
     */
    public static boolean IsConnected()
    {
        Context context = UnityPlayer.currentActivity.getBaseContext();
        if (context != null)
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null)
            {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null)
                {
                    return info.isConnected();
                }
            }
        }

        return false;
    }

    public static void SetReceiverName(String name)
    {
        receiverName = name;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Becomes true if the network named in the intent is connected. The active network is
        // checked only when that first check did not give true.
        boolean sendData = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null)
        {
            // Try to get the network info of the type indicated by the intent.
            int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
            if (networkType != -1)
            {
                NetworkInfo networkInfo = cm.getNetworkInfo(networkType);

                if (networkInfo != null)
                {
                    // Does network info agree?
                    sendData = networkInfo.isConnected();
                }
            }

            if (!sendData)
            {
                NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                if (activeNetworkInfo != null)
                {
                    // Is active connected?
                    sendData = activeNetworkInfo.isConnected();
                }
            }
        }

        Log.d("NetworkConnectivity", "Sending: " + sendData + " Receiver: " + receiverName);

        if(receiverName != null)
        {
            UnityPlayer.UnitySendMessage(receiverName, "OnNetworkConnectivityChanged", sendData ? "true" : "false");
        }
    }
}
