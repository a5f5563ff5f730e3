package app.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;

import app.util.MessageFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StorageUtil {

    public static final String TAG = "n";

    /**
     * Reads files/settings/<name> under the app's private files dir. On any IOException, including
     * a missing file, it returns an empty array and never null, so callers cannot tell a missing
     * file from an empty one.
     */
    public static byte[] readFile( Context context, String name )
    {
        byte[] bytes = null;
        String path = "/settings";
        String sep = "/";
        File file = new File(context.getFilesDir(), MessageFormat.concatThree( path, sep, name ));
        try {
            FileInputStream fin = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int nRead = 0;
            // available() only sizes the initial capacity; the loop reads until -1, so the result
            // is not limited by it.
            ByteArrayOutputStream bout = new ByteArrayOutputStream( fin.available() );
            while ((nRead = fin.read(buffer)) != -1) {
                bout.write(buffer, 0, nRead);
            }
            bytes = bout.toByteArray();
            bout.close();
            fin.close();

        } catch (IOException e) {
            Logger.warn( TAG, MessageFormat.builder("failed on read file ").append( file.getName()).append(" message ").append( e.getMessage()).toString() );
            bytes = new byte[0];
        }
        return bytes;
    }

    /**
     * Looks the resource up by name in the "raw" type and decodes it with the platform default
     * charset. Returns null when no such resource exists or the read fails.
     */
    public static String readRawResource( Context context, String name )
    {
        InputStream istream = getResourceStream( context, "raw", name );
        ByteArrayOutputStream bout = null;
        if ( istream != null ) {
            bout = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int nRead = 0;
                while ((nRead = istream.read(buffer)) != -1) {
                    bout.write(buffer, 0, nRead);
                }
                bout.close();
                istream.close();
            } catch (IOException e) {
                Logger.error(TAG, "failed on read package file " + name + " message " + e.getMessage());
                // Dropping the stream makes a failed read return null instead of partial text.
                bout = null;
            }
        }
        return bout != null ? bout.toString() : null;
    }

    /**
     * The argument is ignored: every caller shares the single "app.preferences" file.
     */
    public static String getPrefsName( String name )
    {
        return "app.preferences";
    }

    /**
     * Null or empty bytes delete files/settings/<name> instead of writing it. Returns 0 after any
     * delete attempt, successful or not, and after a successful write; returns -100 only when the
     * write fails.
     */
    public static int writeFile( Context context, String name, byte[] bytes )
    {
        int res = 0;

        String path = "/settings";
        String sep = "/";
        File file = new File(context.getFilesDir(), MessageFormat.concatThree(path, sep, name));

        if ( bytes == null || bytes.length == 0 ) {
            ArrayList<File> files = new ArrayList<>();
            files.add( file);
            for ( File f : files ) {
                try {
                    String fileName = f.getName();
                    // getCanonicalFile resolves the path first and can throw IOException, which is
                    // handled below.
                    boolean result = f.getCanonicalFile().delete();
                    Logger.debug( TAG, "delete file '" + fileName + "' result " + result );
                    if ( result ) {
                        // The media scanner is notified only after the file was actually removed.
                        Intent intent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f));
                        context.sendBroadcast( intent );
                    } else {
                        break;
                    }
                } catch( IOException e ) {
                    Logger.error(TAG, MessageFormat.builder("failed on delete file '").append( f.getName() ).append("'").toString() );
                    break;
                }
            }
        } else {
            try {
                // Truncates any existing file. FileOutputStream does not create the settings
                // directory, so a missing directory ends in the catch with -100.
                FileOutputStream fout = new FileOutputStream(file);
                fout.write(bytes);
                fout.close();
            } catch (IOException e) {
                res = -100;
                Logger.error(TAG, MessageFormat.builder("failed on write file ").append( file.getName()).append(" message ").append( e.getMessage()).toString() );
            }
        }
        return res;


    }

    public static boolean isFirstTimeRun( Context context )
    {
        SharedPreferences prefs = context.getSharedPreferences( getPrefsName(null), Context.MODE_PRIVATE );
        // True until markFirstTimeRunDone has stored false.
        return prefs.getBoolean("FirstTimeRun", true);
    }

    public static void markFirstTimeRunDone( Context context )
    {
        SharedPreferences prefs = context.getSharedPreferences( getPrefsName(null), Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FirstTimeRun", false);
        // apply() updates memory at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Builds a path under external storage; nothing is created or checked here.
     */
    public static String getStorageDir( Context context )
    {
        String packageName = context.getPackageName();
        String localPath = Environment.getExternalStorageDirectory() + "/" + packageName;
        return localPath;
    }

    public static InputStream getResourceStream( Context context, String resourceClassName, String resourceName )
    {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no resource matches, which maps to a null stream.
        int id = resources.getIdentifier( resourceName, resourceClassName, context.getPackageName() );
        if ( id != 0 ) {
            return resources.openRawResource( id );
        }
        return null;
    }

    public static int savePreference( Context context, String name, String value )
    {
        SharedPreferences prefs = context.getSharedPreferences( getPrefsName(null), Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        // A null or empty value removes the key, so later reads get the caller's default.
        if ( value == null || value.length() == 0 ) {
            editor.remove( name );
        } else {
            editor.putString( name, value );
        }
        editor.apply();
        return 0;
    }

}
