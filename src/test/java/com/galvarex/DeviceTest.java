/*
 * Checks the app and device information that Parameters reports, the storage and resource lookups
 * in Utilities, the Play services check and the app's file provider. Each test first launches the
 * game activity through GameHost, and Utilities.GetActivity is shown to return that same activity.
 * The expected values come from the test app's manifest and resources and from Robolectric's
 * simulated device, and some are set up in the test just before the queries.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;

import com.galvarex.wtd.play.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
    @Test
    public void parametersAnswerFromTheAppAndDevice() throws Exception
    {
        GalvaRexUnityActivity activity = GameHost.launch(null).get();
        // The operator string and the default locale are set before querying. With Locale.FRANCE,
        // getDefaultLanguage gives the language "fr" and getLocale gives the country "FR".
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
        Locale.setDefault(Locale.FRANCE);

        assertEquals("Game", Parameters.getAppName());
        assertEquals("com.galvarex.wtd.play", Parameters.getAppShortName());
        assertEquals("1.0.0", Parameters.getBundleVersion());
        // The integer form and the internal string form of the version both give 1, while
        // getBundleVersion gives "1.0.0".
        assertEquals(1, Parameters.getBundleVersionInteger());
        assertEquals("1", Parameters.getBundleVersionInternal());
        assertEquals(Build.MODEL + " - " + Build.DEVICE, Parameters.getDevice());
        assertEquals(Build.VERSION.RELEASE, Parameters.getSdkVersion());
        assertEquals("fr", Parameters.getDefaultLanguage());
        assertEquals("FR", Parameters.getLocale());
        assertEquals("310260", Parameters.getCarrier());

        // With no Android id set the result equals Build.FINGERPRINT. Once the id "abc" is stored,
        // the result becomes a 40-digit hex value, so this method's output depends on whether an
        // id exists.
        assertEquals(Build.FINGERPRINT, Parameters.getDeviceOdin1());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        assertEquals("abc", Parameters.getAndroidId());
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Parameters.getDeviceOdin1());
    }

    @Test
    public void utilitiesFindStorageAndResources() throws Exception
    {
        GalvaRexUnityActivity activity = GameHost.launch(null).get();
        // External storage is marked as mounted before its path is asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        assertSame(activity, Utilities.GetActivity());
        assertEquals(activity.getFilesDir().getAbsolutePath(), Utilities.GetInternalStoragePath(activity));
        // The external path is the storage root plus /Android/data/<package>/files/ and ends with
        // a slash. The internal path above has no trailing slash.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.galvarex.wtd.play/files/",
                Utilities.GetExternalStoragePath(activity));
        // Lookups by name return the same ids as the generated R class. The missing names below
        // throw Resources.NotFoundException instead of returning 0.
        assertEquals(R.id.rootLayout, Utilities.GetResourceId("rootLayout"));
        assertEquals(R.xml.provider_paths, Utilities.GetXmlId("provider_paths"));
        // The "webview" layout is inflated against the activity's root layout, and GetChildView
        // finds closeText inside it by its id name.
        View webLayout = Utilities.GetLayoutResource(LayoutInflater.from(activity), activity.GetLayout(), "webview");
        assertSame(webLayout.findViewById(R.id.closeText), Utilities.GetChildView(webLayout, "closeText"));
        assertNotNull(Utilities.GetDrawableResource("notification_icon"));
        assertEquals("Game", Utilities.GetStringResource("app_name"));
        assertThrows(Resources.NotFoundException.class, () -> Utilities.GetIntResource("missing"));
        assertThrows(Resources.NotFoundException.class, () -> Utilities.GetColorResource("missing"));
    }

    @Test
    public void playServicesCheckBuildsTheDialogOnlyWhenAllowed() throws Exception
    {
        GalvaRexUnityActivity activity = GameHost.launch(null).get();

        // The no-argument form returns false and logs nothing. Passing false also returns false
        // but writes exactly one log entry under "UnityUtilities".
        assertFalse(Utilities.DoesGooglePlayServicesExist());
        assertTrue(ShadowLog.getLogsForTag("UnityUtilities").isEmpty());
        assertFalse(Utilities.DoesGooglePlayServicesExist(false));
        assertEquals(1, ShadowLog.getLogsForTag("UnityUtilities").size());

        // Once a package named com.google.android.gms is installed, the check returns true.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        assertTrue(Utilities.DoesGooglePlayServicesExist());
    }

    @Test
    public void filesShareFromTheFilesDirectory() throws Exception
    {
        GalvaRexUnityActivity activity = GameHost.launch(null).get();
        // Writes a two-byte file in a subfolder of getFilesDir to be served through the provider.
        File file = new File(activity.getFilesDir(), "shots/score.txt");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write("42".getBytes());
        }
        ContentResolver resolver = activity.getContentResolver();
        // The authority is the package name plus ".fileprovider". The "files" path segment maps to
        // getFilesDir, as the lookup of shots/score.txt shows.
        Uri uri = Uri.parse("content://com.galvarex.wtd.play.fileprovider/files/shots/score.txt");

        // The query reports the file's name and its size of 2 bytes, and the MIME type follows the
        // .txt extension.
        try (Cursor cursor = resolver.query(uri, null, null, null, null))
        {
            assertTrue(cursor.moveToFirst());
            assertEquals("score.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(2, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("text/plain", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri))
        {
            assertEquals("42", new String(in.readAllBytes()));
        }
        // A ".." segment that leaves the files directory is refused with SecurityException rather
        // than opened.
        assertThrows(SecurityException.class,
                () -> resolver.openInputStream(Uri.parse("content://com.galvarex.wtd.play.fileprovider/files/../shared_prefs/x.xml")));
    }
}
