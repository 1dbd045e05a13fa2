/*
 * Writes export files into the app's external folder for music or documents, naming each after the
 * given name plus an extension chosen by MIME type. An instance remembers only the last file it
 * opened, so getFileUri and getFilePath must follow an open call on the same instance. Static
 * helpers report storage state, copy files and draw SVG icons from the private images folder into
 * bitmaps.
 */
package storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Export files: each one goes to the app's own external folder for its kind (music or documents),
 * named after the element and typed by MIME type; other apps read it through the FileProvider's
 * content:// Uri.
 */
public class StorageUtils {

    /**
     * extension() maps these to .mp3, .wav and .mid; TYPE_JSON and any other type get .json.
     */
    public static final String TYPE_MP3 = "audio/mpeg";
    public static final String TYPE_WAV = "audio/x-wav";
    public static final String TYPE_MIDI = "audio/midi";
    public static final String TYPE_JSON = "application/json";

    /**
     * getState returns MEDIA_MOUNTED as writable and read-only mounting as not writable; every
     * other storage state counts as unavailable.
     */
    public static final int STATE_WRITABLE = 1;
    public static final int STATE_NOT_WRITABLE = 2;
    public static final int STATE_UNAVAILABLE = 3;

    private static final int ICON_SIZE = 96;

    private final Context context;
    /**
     * Set by each open call; it stays null until one runs, so getFileUri and getFilePath need an
     * open first.
     */
    private File file;

    public StorageUtils(Context context) {
        this.context = context;
    }

    public static int getState(Context context) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) return STATE_WRITABLE;
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) return STATE_NOT_WRITABLE;
        return STATE_UNAVAILABLE;
    }

    public OutputStream openOutputStream(String name, String type) throws IOException {
        return open(Environment.DIRECTORY_MUSIC, name, type);
    }

    public OutputStream openDocumentStream(String name, String type) throws IOException {
        return open(Environment.DIRECTORY_DOCUMENTS, name, type);
    }

    private OutputStream open(String folder, String name, String type) throws IOException {
        File dir = context.getExternalFilesDir(folder);
        // Throws IOException when the system returns no folder, or when the folder neither exists
        // nor can be created.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException("No storage for " + folder);
        }
        // FileOutputStream truncates an existing file of the same name. Example: name "Song" with
        // TYPE_WAV opens Song.wav.
        file = new File(dir, name + extension(type));
        return new FileOutputStream(file);
    }

    private static String extension(String type) {
        switch (type) {
            case TYPE_MP3: return ".mp3";
            case TYPE_WAV: return ".wav";
            case TYPE_MIDI: return ".mid";
            default: return ".json";
        }
    }

    public Uri getFileUri() {
        // The authority is the package name plus ".fileprovider", and it must match a FileProvider
        // the app declares.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public String getFilePath() {
        return file.getAbsolutePath();
    }

    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at end of file; try-with-resources
            // closes both streams, even on failure.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** An instrument's downloaded icon, from the "images" folder, drawn into a square bitmap. */
    public static Bitmap loadSvgBitmap(Context context, String fileName) throws Exception {
        File dir = new ContextWrapper(context.getApplicationContext()).getDir("images", Context.MODE_PRIVATE);
        try (InputStream in = new FileInputStream(new File(dir, fileName))) {
            SVG svg = SVG.getFromInputStream(in);
            Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
            // With no viewBox, setting the width and height would crop the drawing instead of
            // scaling it. A viewBox taken from the drawing's own size makes it scale into the 96
            // by 96 bitmap.
            if (svg.getDocumentViewBox() == null) svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
            svg.setDocumentWidth(ICON_SIZE);
            svg.setDocumentHeight(ICON_SIZE);
            svg.renderToCanvas(new Canvas(bitmap));
            return bitmap;
        }
    }
}
