/*
 * Provides one SQLite database that ships as a zipped raw resource. On first use, getDatabase
 * extracts the archive into the app's databases directory, opens the file read-write and caches
 * the handle. It then compares the file's user version with the constructor's version: an older
 * non-zero version makes it delete and re-extract the file, and then the new version is stamped.
 * Progress and write failures are logged to Crashlytics.
 */
package lookup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BundledDatabase
{
    private SQLiteDatabase database = null;
    private String databasePath;
    private String dataDir;
    private Context context;
    private FirebaseCrashlytics logger;
    private int rawResId;
    private int version;

    BundledDatabase(Context context, String fileName, int rawFile, int version)
    {
        this.context = context;
        this.logger = FirebaseCrashlytics.getInstance();
        this.version = version;
        this.dataDir = context.getApplicationInfo().dataDir + "/databases";
        this.databasePath = this.dataDir + "/" + fileName;
        this.rawResId = rawFile;
    }

    private void copyDatabaseFromRaw() {

        try (InputStream streamIn = context.getResources().openRawResource(rawResId))
        {
            File databaseDir = new File(dataDir + "/");
            if (!databaseDir.exists())
            {
                // mkdir creates only the final databases level; the app data directory itself must
                // already exist.
                databaseDir.mkdir();
            }

            // The resource is read as a zip archive, and only its first entry is written out,
            // whatever its name. An archive with no entries fails with a RuntimeException.
            ZipInputStream zipStream = openZipEntry(streamIn);
            if (zipStream != null)
            {
                try (OutputStream streamOut = new FileOutputStream(databasePath))
                {
                    copyStream(zipStream, streamOut);
                }
            }
            else
            {
                throw new RuntimeException("Zip file does not contain an SQLite database file.");
            }

        } catch (IOException e)
        {
            // IO failures are rethrown unchecked, carrying the original stack trace, after a log
            // line that names the target path.
            RuntimeException ex = new RuntimeException("Unable to write to " + databasePath);
            logger.log("Unable to write to " + databasePath);
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        }
    }

    private static ZipInputStream openZipEntry(InputStream streamIn) throws IOException
    {
        ZipInputStream zipStream = new ZipInputStream(streamIn);
        ZipEntry ze = zipStream.getNextEntry();
        if (ze != null)
        {
            // assume the first entry is the file to read...
            Log.w("tag", "extracting file: '" + ze.getName() + "'...");
            return zipStream;
        }

        return null;
    }

    private SQLiteDatabase open()
    {
        return SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    private static void copyStream(InputStream streamIn, OutputStream streamOut) throws IOException
    {
        byte buf[] = new byte[1024];
        int len;
        // read returns -1 at the end of the stream, which ends the loop. This method closes both
        // streams itself.
        while ((len = streamIn.read(buf)) > 0)
        {
            streamOut.write(buf, 0, len);
        }
        streamOut.flush();
        streamOut.close();
        streamIn.close();
    }

    /**
     * Close the database if it is open.
     */
    public void close() {
        // The handle is kept after closing. getDatabase sees that it is not open and reopens the
        // file.
        if (database != null)
        {
            if (database.isOpen())
            {
                database.close();
            }
        }
    }

    /**
     * Synchronized so that first calls from different threads cannot both copy and open the file
     * at once.
     */
    public synchronized SQLiteDatabase getDatabase()
    {
        if (database != null)
        {
            if (database.isOpen())
            {
                logger.log("Using cached db.");
                return database;
            }
            else
            {
                database = null;
            }
        }

        logger.log("Opening db.");
        File dbfile = new File(databasePath);
        if (!dbfile.exists())
        {
            logger.log("Copying db for the first time.");
            copyDatabaseFromRaw();
        }
        database = open();


        // check db version and migrate if necessary
        int currentVersion = database.getVersion();
        if (currentVersion >= version)
        {
            logger.log("Db was opened and is up to date.");
            return database;
        }
        else
        {
            // Version 0 means the file was never stamped, so it is kept and only stamped; a fresh
            // extraction reads 0 unless the bundled file carries its own version. Any other older
            // version is deleted, re-extracted, reopened and then stamped. For example, with 1 on
            // disk and 2 requested by CityDatabase, the file is recopied and stamped 2.
            if (currentVersion != 0)
            {
                logger.log("Updating database.");
                database.close();
                SQLiteDatabase.deleteDatabase(new File(database.getPath()));
                copyDatabaseFromRaw();
                database = open();
            }

            database.setVersion(version);
        }

        logger.log("Database updated successfully.");

        return database;
    }
}
