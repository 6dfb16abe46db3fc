package androidx.core.a;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for androidx's file provider. It serves, read only, the files under the files-path roots
 * that its android.support.FILE_PROVIDER_PATHS meta-data names, at
 * content://authority/root name/path inside the root.
 */
public class b_2 extends ContentProvider
{
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";
    private static final String[] COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    private final Map<String, File> roots = new HashMap<>();

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        super.attachInfo(context, info);

        try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS))
        {
            if (parser == null)
            {
                throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
            }

            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                if (type == XmlPullParser.START_TAG && "files-path".equals(parser.getName()))
                {
                    File root = new File(context.getFilesDir(), parser.getAttributeValue(null, "path"));
                    roots.put(parser.getAttributeValue(null, "name"), root.getCanonicalFile());
                }
            }
        }
        catch (IOException | XmlPullParserException e)
        {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS, e);
        }
    }

    /**
     * The first path segment names the root; the rest must stay inside it.
     */
    private File getFileForUri(Uri uri)
    {
        String path = uri.getPath();
        int split = path == null ? -1 : path.indexOf('/', 1);
        File root = split < 0 ? null : roots.get(path.substring(1, split));

        if (root == null)
        {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }

        File file = new File(root, path.substring(split + 1));
        try
        {
            file = file.getCanonicalFile();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        if (!file.getPath().startsWith(root.getPath() + File.separator))
        {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }

        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        File file = getFileForUri(uri);
        String[] columns = projection == null ? COLUMNS : projection;
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i]))
            {
                row[i] = file.getName();
            }
            else if (OpenableColumns.SIZE.equals(columns[i]))
            {
                row[i] = file.length();
            }
        }

        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        if (!"r".equals(mode))
        {
            throw new SecurityException("Files are shared read only");
        }

        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("No external deletes");
    }
}
