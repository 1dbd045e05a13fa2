/*
 * Provides one shared SQLiteOpenHelper for a database that ships prebuilt in the app's assets
 * instead of being built by schema code. prepareDatabase copies the asset file into the app's
 * databases directory when no file is there yet, and stores the current versionCode in default
 * shared preferences under "VersionAnt". openDatabase then opens that file directly, and
 * getDatabase hands out the handle. Callers must run prepareDatabase before openDatabase, and
 * getDatabase returns null until openDatabase succeeds or after close.
 */
package database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.bridelin.rhythmcreator.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    final SharedPreferences preferences;

    /**
     * Handle opened by openDatabase, kept apart from the one SQLiteOpenHelper manages itself;
     * close resets it to null so the next openDatabase opens the file again.
     */
    private SQLiteDatabase database;

    private final String databasePath;

    private final Context context;

    // Internal application version
    private int applicationVersion;

    // Singleton instance of the DatabaseHelper
    private static DatabaseHelper instance;

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private DatabaseHelper(Context context) {
        // Version 1 is fixed and onCreate and onUpgrade are empty, so this helper never creates or
        // migrates tables; all content comes from the copied asset.
        super(context, context.getString(R.string.DBNAME), null, 1);
        this.context = context;
        // Ends in a slash, so the database file name from resources is appended directly to form
        // the full file path.
        this.databasePath = context.getApplicationInfo().dataDir + "/databases/";
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Streams the asset that has the database's name into databasePath in 1024-byte chunks,
     * overwriting any file already at that path.
     */
    private void copyDatabaseFromAssets() throws IOException {
        context.getAssets().list(databasePath);
        InputStream inputStream = context.getAssets().open(context.getString(R.string.DBNAME));
        String outputPath = databasePath + context.getString(R.string.DBNAME);

        OutputStream outputStream = new FileOutputStream(outputPath);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, so the loop stops once the whole asset is written.
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }

        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    /**
     * Creates the single instance on first use; synchronized so two threads calling at once cannot
     * build two helpers. Later calls ignore their context argument.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Use the application context, which will ensure that you
            // don't accidentally leak an Activity's context.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private boolean doesDatabaseExist() {
        File dbFile = new File(databasePath + context.getString(R.string.DBNAME));
        return dbFile.exists();
    }

    public void prepareDatabase() {
        boolean dbExist = doesDatabaseExist();
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DBHelper", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        applicationVersion = packageInfo.versionCode;
        if (!dbExist) { // if the Database doesn't exist copy it from the assets folder
            // Opening through SQLiteOpenHelper creates the databases directory and an empty file,
            // so the FileOutputStream in the copy has a directory to write into; closing right
            // after releases that file before it is overwritten.
            this.getReadableDatabase();
            this.close();
            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().setCustomKey("DBHelper", "Error 2");
                FirebaseCrashlytics.getInstance().recordException(e);
                // Error is not an Exception, so catch (Exception) blocks do not stop it and
                // startup halts instead of carrying on with an empty database file.
                throw new Error("Error copying database" + e);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("VersionAnt", applicationVersion);
            // commit writes the version synchronously on first install, while the branch for an
            // existing database uses apply, which queues the write in the background.
            editor.commit();
        } else { // Database already exists
            getSavedVersion();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("VersionAnt", applicationVersion);
            editor.apply();
        }


    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void openDatabase() throws SQLException {
        String myPath = databasePath + context.getString(R.string.DBNAME);
        if (database == null) {
            // Opens only when no handle is held, so repeated calls reuse the same connection;
            // NO_LOCALIZED_COLLATORS lets the file open without the locale metadata table Android
            // otherwise sets up.
            database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getSavedVersion() {
        // The stored version is read but not returned
        preferences.getInt("VersionAnt", -1);
        return "";
    }
}
