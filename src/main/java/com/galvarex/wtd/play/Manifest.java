/*
 * Holds the app's custom permission name as a string constant that code can refer to.
 */
package com.galvarex.wtd.play;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE="com.galvarex.wtd.play.permission.C2D_MESSAGE";
    }
}
