package androidx.core.a;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for androidx's context helpers: the permission check, done by the platform.
 */
public class a_2
{
    public static int a(Context context, String permission)
    {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
