/*
 * Static helpers for Android code running inside a Unity player: a Google Play Services check, app
 * storage paths, resource lookup by name, immersive full-screen setup and an installed-package
 * check used by a share helper. Most methods read UnityPlayer.currentActivity when they are called
 * and keep no state of their own, so a Unity activity must be current and resources resolve
 * against that activity's package. Name lookups go through Resources.getIdentifier, which returns
 * 0 for an unknown name, and the typed getters pass that 0 on to Resources.
 */
package com.galvarex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class Utilities
{
    private static final String TAG = "UnityUtilities";

    /**
     * Request code handed to the Play Services error dialog, so the dialog's outcome can be
     * recognised when it returns to the activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean DoesGooglePlayServicesExist()
    {
        // Defaults to allowing resolution, so calling this overload may put a dialog on screen.
        return DoesGooglePlayServicesExist(true);
    }
    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error still returns false,
     * even when a dialog is shown for it.
     */
    public static boolean DoesGooglePlayServicesExist(boolean allowResolution)
    {
        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        final Activity activity = UnityPlayer.currentActivity;

        final int availabilityStatus = api.isGooglePlayServicesAvailable(activity);

        if (availabilityStatus == ConnectionResult.SUCCESS)
        {
            return true;
        }

        // The dialog appears only when the error is resolvable and the caller allows it. Every
        // other case just logs, including a resolvable error with allowResolution false, and all
        // non-success paths return false.
        if (api.isUserResolvableError(availabilityStatus) && allowResolution)
        {
            api.getErrorDialog(activity,
                availabilityStatus, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
        else
        {
            Log.i(TAG,"This device does not support Google Play Services.");
        }
        return false;
    }

    public static String GetInternalStoragePath(Activity unityActivity)
    {
        // Stays empty only when an Error is thrown, because only java.lang.Error is caught. An
        // Exception, for example from a null activity, reaches the caller.
        String result = "";

        try
        {
            result = unityActivity.getApplicationContext().getFilesDir().getAbsolutePath();
        }
        catch(Error e)
        {
            Log.i("GetLocalPath: "," Error");
        }
        return result;
    }

    public static String GetExternalStoragePath(Activity unityActivity)
    {
        String result = "";

        try
        {
            String state = Environment.getExternalStorageState();

            // Read-only media also counts as available, so the returned path may not be writable.
            // Any other storage state leaves the result empty.
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            {
                result = Environment.getExternalStorageDirectory().getAbsolutePath();

                if (result.length() > 0)
                {
                    // The app-specific directory is built by hand. For example, root
                    // /storage/emulated/0 with package com.example.app gives
                    // /storage/emulated/0/Android/data/com.example.app/files/, which ends in a
                    // slash, unlike the internal path.
                    result += "/Android/data/" + unityActivity.getApplicationContext().getPackageName() + "/files/";
                }
            }
        }
        catch(Error e)
        {
            Log.i("GetExternalPath:"," Error");
        }

        return result;
    }

    /**
     * Throws ClassCastException if the current activity is not a GalvaRexUnityActivity.
     */
    public static GalvaRexUnityActivity GetActivity()
    {
        return (GalvaRexUnityActivity)UnityPlayer.currentActivity;
    }

    public static int GetResourceId(String name)
    {
        return UnityPlayer.currentActivity.getResources().getIdentifier(name, "id", UnityPlayer.currentActivity.getPackageName());
    }

    public static int GetXmlId(String name)
    {
        return UnityPlayer.currentActivity.getResources().getIdentifier(name, "xml", UnityPlayer.currentActivity.getPackageName());
    }

    public static View GetLayoutResource(LayoutInflater inflater, ViewGroup container, String name)
    {
        // With attachToRoot false the new view comes back unattached, and container only supplies
        // layout parameters.
        int id = UnityPlayer.currentActivity.getResources().getIdentifier(name, "layout", UnityPlayer.currentActivity.getPackageName());
        return inflater.inflate(id, container, false);
    }

    public static View GetChildView(View parentView, String name)
    {
        int id = UnityPlayer.currentActivity.getResources().getIdentifier(name, "id", UnityPlayer.currentActivity.getPackageName());
        return parentView.findViewById(id);
    }

    public static Drawable GetDrawableResource(String name)
    {
        Resources res = UnityPlayer.currentActivity.getResources();
        int id = res.getIdentifier(name, "drawable", UnityPlayer.currentActivity.getPackageName());
        // An unknown name gives id 0, and this call then throws Resources.NotFoundException rather
        // than returning null. The string, integer and color getters below behave the same way.
        return res.getDrawable(id);
    }

    public static String GetStringResource(String name)
    {
        Resources res = UnityPlayer.currentActivity.getResources();
        int id = res.getIdentifier(name, "string", UnityPlayer.currentActivity.getPackageName());
        return res.getString(id);
    }

    public static int GetIntResource(String name)
    {
        Resources res = UnityPlayer.currentActivity.getResources();
        int id = res.getIdentifier(name, "integer", UnityPlayer.currentActivity.getPackageName());
        return res.getInteger(id);
    }

    public static int GetColorResource(String name)
    {
        Resources res = UnityPlayer.currentActivity.getResources();
        int id = res.getIdentifier(name, "color", UnityPlayer.currentActivity.getPackageName());
        return res.getColor(id);
    }

    static void HideSystemUI(Window window, View decorView)
    {
        // Set the IMMERSIVE_STICKY flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // From KitKat on, the sticky immersive flags go on the decor view, and a listener
        // reapplies them on every visibility change, so bars that reappear are hidden again.
        // Earlier versions only get the window's fullscreen flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            decorView.setSystemUiVisibility(flags);
            decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {

                    // Anonymous classes cannot take constructor arguments, so init stores the view
                    // and flags and returns this, which lets the listener be built and registered
                    // in one expression.
                    public View.OnSystemUiVisibilityChangeListener init(View v, int f)
                    {
                        view = v;
                        uiVisibilityFlags = f;
                        return this;
                    }

                    View view;
                    int uiVisibilityFlags;
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        view.setSystemUiVisibility(uiVisibilityFlags);
                    }
                }.init(decorView, flags));
        }
        else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }
    }
    public static void SetStandardResolution(Window window)
    {
        WindowManager.LayoutParams lp = window.getAttributes();

        Display display = window.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;
    }
    /**
     * True when either of the two package names is installed. The second name is checked only when
     * the first is missing.
     */
    private static boolean IsFacebookInstalled()
    {
        if(!isAppInstalled("com.facebook.android"))
        {
            if(!isAppInstalled("com.facebook.katana"))
            {
                return false;
            }
        }
        return true;
    }
    private static void ShareToFacebook(String text, String path)
    {


        try
        {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT,text);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+path));
            shareIntent.setType("image/png");
            shareIntent.setPackage("com.facebook.katana");
            targetedShareIntents.add(shareIntent);

            // remove(0) takes the only entry as the chooser's target, which leaves the list empty,
            // so EXTRA_INITIAL_INTENTS receives an empty array.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{})
            );

            GetActivity().startActivity(chooserIntent);
        }catch (Exception e) {
            // Any failure is only printed, and the caller gets no signal.
            e.printStackTrace();
        }
    }
    private static boolean isAppInstalled(String packageName) {
        // The package manager is reached through GetActivity, so this needs a
        // GalvaRexUnityActivity to be current. NameNotFoundException for a package that is not
        // installed maps to false.
        PackageManager pm = GetActivity().getApplicationContext().getPackageManager();
        boolean app_installed;
        try {
            pm.getApplicationInfo(packageName, 0);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
