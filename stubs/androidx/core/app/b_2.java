package androidx.core.app;

import android.app.Activity;

/**
 * Stand-in for androidx's activity helpers: permission requests and their rationale, done by the
 * platform.
 */
public class b_2
{
    public static void a(Activity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean a(Activity activity, String permission)
    {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
