/*
 * Gathers device and app facts as static getters. Most read through UnityPlayer.currentActivity
 * and fall back to a fixed default, such as "unknown", "0.0.0", "1" or an empty string, when the
 * activity is missing or a lookup fails. getDeviceOdin1 chains the private helpers: it takes the
 * Android id from getAndroidId and turns it into a lowercase hex SHA-1, or uses the build
 * fingerprint when no id is found. The memory and tablet checks read /proc/meminfo and the screen
 * configuration.
 */
package com.galvarex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Locale;

public class Parameters
{
    // Constants
    private static final String SHA1_ALGORITHM = "SHA-1";
    private static final String CHAR_SET = "iso-8859-1";

    /**
     * Reads only the first line of /proc/meminfo, expecting the MemTotal line, then strips the
     * label and unit and parses the kB count. For example, "MemTotal: 512000 kB" gives 512000,
     * which is below 800000 and so counts as low memory. A read or parse failure leaves the total
     * at 0, which also counts as low memory.
     */
    private static boolean IsLowMemory()
    {
        boolean isLowMemory = false;
        int totalMemory = 0; // Sensible default

        try
        {
            RandomAccessFile meminfo = new RandomAccessFile("/proc/meminfo", "r");
            String meminfoContent = meminfo.readLine();
            meminfo.close();
            Log.d("ApplicationParams", "IsLowMemory() - " + meminfoContent);

            String numberText = meminfoContent.replace("MemTotal:", "").replace("kB", "").trim();
            try
            {
                totalMemory = Integer.parseInt(numberText);
            }
            catch (NumberFormatException e)
            {
                Log.d("ApplicationParams", "IsLowMemory() - error parsing: " + numberText + " switching to low_memory");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        isLowMemory = totalMemory < 800000;
        Log.d("ApplicationParams", "IsLowMemory() - is_low_memory: " + isLowMemory);

        return isLowMemory;
    }

    /**
     * A device counts as a tablet only when its screen size class is large or above and its
     * density is above low. For example, a large screen at low density is reported as not a
     * tablet. Before the activity exists, it returns false.
     */
    private static boolean IsTablet()
    {
        boolean isTablet = false;

        Activity activity = UnityPlayer.currentActivity;

        if (activity != null)
        {
            int deviceSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            Log.d("ApplicationParams", "IsTablet() - deviceSize: " + deviceSize + " Configuration.SCREENLAYOUT_SIZE_LARGE: " + Configuration.SCREENLAYOUT_SIZE_LARGE);
            isTablet = (deviceSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);

            if (isTablet)
            {
                int densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
                Log.d("ApplicationParams", "IsTablet() - DisplayMetrics.densityDpi: " + densityDpi);
                isTablet = densityDpi > DisplayMetrics.DENSITY_LOW;
            }

            Log.d("ApplicationParams", "IsTablet() - isTablet: " + isTablet);
        }
        else
        {
            Log.d("ApplicationParams", "IsTablet() - called before activity instanciated");
        }

        return isTablet;
    }

    /**
     * On any failure, such as a missing algorithm or charset, the input comes back unhashed, so
     * callers cannot assume a hex digest.
     */
    private static String SHA1(String hashString)
    {
        String result = hashString;

        try
        {
            MessageDigest sha1 = MessageDigest.getInstance(SHA1_ALGORITHM);
            sha1.update(hashString.getBytes(CHAR_SET), 0, hashString.length());

            result = convertToHex(sha1.digest());
        }
        catch (Exception e)
        {
            Log.d("ApplicationParams", "Error generating generating SHA-1" + e.toString());
        }

        return result;
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Byte 0x3F gives "3f", so a
     * 20-byte SHA-1 digest yields 40 characters.
     */
    private static String convertToHex(byte[] data)
    {
        StringBuffer buffer = new StringBuffer();
        int two_halfs = 2;

        for (int i = 0; i < data.length; i++)
        {
            // High nibble first, then low nibble
            int halfbyte = (data[i] >>> 4) & 0xF;

            for (int j = 0; j < two_halfs; j++)
            {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                {
                    buffer.append((char) ('0' + halfbyte));
                }
                else
                {
                    buffer.append((char) ('a' + (halfbyte - 10)));
                }

                // Prepares the low nibble for the second pass. The value set after the second pass
                // is never read.
                halfbyte = data[i] & 0xF;
            }
        }

        return (buffer.toString());
    }

    /**
     * Falls back to the telephony device id when the secure id is null or equals one fixed value.
     * That fallback can itself return null. An exception is logged and leaves the result at its
     * last value, which is the empty string if the first lookup threw.
     */
    public static String getAndroidId()
    {
        String result = "";

        Activity activity = UnityPlayer.currentActivity;

        if (activity != null)
        {
            try
            {
                result = Secure.getString(activity.getBaseContext().getContentResolver(), Secure.ANDROID_ID);

                if (("9774d56d682e549c".equals(result)) || (result == null))
                {
                    result = ((TelephonyManager)activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                }
            }
            catch (Exception e)
            {
                Log.d("ApplicationParams", "Error getting androidId: " + e.toString());
            }
        }

        return result;
    }

    /**
     * Uses the label the package manager reports for the current activity. It returns "unknown"
     * when the activity or its package manager is missing, or the activity is not found.
     */
    public static String getAppName()
    {
        String result = "unknown";

        Activity activity = UnityPlayer.currentActivity;

        if (activity != null)
        {
            PackageManager pm = activity.getBaseContext().getPackageManager();
            if (pm != null)
            {
                try
                {
                    ActivityInfo actInfo = pm.getActivityInfo(activity.getComponentName(), 0);
                    result = actInfo.loadLabel(pm).toString();
                }
                catch (NameNotFoundException e)
                {
                    Log.d("ApplicationParams", "Error getting app name: " + e.toString());
                }
            }
        }

        return result;
    }

    /**
     * Returns the package name, or "unknown" before the activity exists.
     */
    public static String getAppShortName()
    {
        String result = "unknown";

        Activity activity = UnityPlayer.currentActivity;

        if (activity != null)
        {
            result = activity.getBaseContext().getPackageName();
        }

        return result;
    }

    public static String getBrand()
    {
        return Build.BRAND;
    }

    /**
     * Returns versionName as reported, so a package without one gives null rather than the "0.0.0"
     * default.
     */
    public static String getBundleVersion()
    {
        String version = "0.0.0"; // Sensible default

        Activity activity = UnityPlayer.currentActivity;

        if (activity != null)
        {
            try
            {
                PackageInfo info = activity.getBaseContext().getPackageManager().getPackageInfo(activity.getBaseContext().getPackageName(), 0);
                if (info != null)
                {
                    version = info.versionName;
                }
            }
            catch (NameNotFoundException e)
            {
                Log.d("ApplicationParams", "Error getting bundle version: " + e.toString());
            }
        }

        return version;
    }

    /**
     * Same lookup as getBundleVersion, but returns the integer versionCode with a default of 1.
     */
    public static int getBundleVersionInteger()
    {
        int version = 1;

        Activity activity = UnityPlayer.currentActivity;

        if (activity != null)
        {
            try
            {
                PackageInfo info = activity.getBaseContext().getPackageManager().getPackageInfo(activity.getBaseContext().getPackageName(), 0);

                if (info != null)
                {
                    version = info.versionCode;
                }
            }
            catch (NameNotFoundException e)
            {
                Log.d("ApplicationParams", "Error getting bundle version internal: " + e.toString());
            }
        }

        return version;
    }

    /**
     * Returns the same versionCode as getBundleVersionInteger, as text, with a default of "1".
     */
    public static String getBundleVersionInternal()
    {
        String version = "1";

        Activity activity = UnityPlayer.currentActivity;

        if (activity != null)
        {
            try
            {
                PackageInfo info = activity.getBaseContext().getPackageManager().getPackageInfo(activity.getBaseContext().getPackageName(), 0);

                if (info != null)
                {
                    version = String.valueOf(info.versionCode);
                }
            }
            catch (NameNotFoundException e)
            {
                Log.d("ApplicationParams", "Error getting bundle version internal: " + e.toString());
            }
        }

        return version;
    }

    /**
     * Starts from the network operator code and switches to the SIM operator code on CDMA phones
     * whose SIM is ready. A missing activity or a service error is caught and gives the empty
     * string.
     */
    public static String getCarrier()
    {
        String result = "";
        final Activity activity = UnityPlayer.currentActivity;

        try
        {
            TelephonyManager tm = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
            {
                result = tm.getNetworkOperator();
                int phoneType = tm.getPhoneType();

                if ((phoneType == TelephonyManager.PHONE_TYPE_CDMA) && (tm.getSimState() == TelephonyManager.SIM_STATE_READY))
                {
                    result = tm.getSimOperator();
                }
            }
        }
        catch (Exception e)
        {
            Log.d("ApplicationParams", "Error getting carrier: " + e.toString());
        }

        return result;
    }

    public static String getDefaultLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String getDevice()
    {
        return Build.MODEL + " - " + Build.DEVICE;
    }

    /**
     * If hashing fails, SHA1 returns the raw Android id, so the result is not always a
     * 40-character hex string.
     */
    public static String getDeviceOdin1()
    {
        String result = getAndroidId();

        // Fingerprint
        if (result == null || result.isEmpty())
        {
            result = Build.FINGERPRINT;
        }
        // Otherwise SHA-1 of the Android id
        else
        {
            result = SHA1(result);
        }

        return result;
    }

    public static String getDeviceShort()
    {
        return Build.DEVICE;
    }

    public static String getHardware()
    {
        return Build.HARDWARE;
    }

    /**
     * Returns only the country code of the default locale, not a full locale tag.
     */
    public static String getLocale()
    {
        return Locale.getDefault().getCountry();
    }

    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static String getModel()
    {
        return Build.MODEL;
    }

    /**
     * Joins the os.version system property with the build's incremental version, separated by an
     * underscore.
     */
    public static String getOsVersion()
    {
        return System.getProperty("os.version") + "_" + Build.VERSION.INCREMENTAL;
    }

    /**
     * Returns the user-visible release string from Build.VERSION.RELEASE, not the numeric API
     * level.
     */
    public static String getSdkVersion()
    {
        return String.valueOf(Build.VERSION.RELEASE);
    }
};
