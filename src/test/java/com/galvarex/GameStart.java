package com.galvarex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game activity with Robolectric as its host (with -Durl=... as a deep link), does what
 * the game's scripts do at start, and prints what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart
{
    @Test
    public void start() throws ClassNotFoundException
    {
        GalvaRexUnityActivity activity = GameHost.launch(System.getProperty("url")).get();

        activity.SetUnityObject("DeepLinks");
        NetworkStateReceiver.SetReceiverName("Network");
        new AndroidStore().Init(true, "Store");

        System.out.println("The game received:");
        for (String message : GameHost.sent())
        {
            System.out.println("  " + message);
        }
    }
}
