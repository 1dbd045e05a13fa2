package database;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files in one of the app's private folders: looks a file up, or downloads a zip into the
 * folder and unpacks it, its WAVs into the folder and its other files into a second folder.
 */
public class FileStore {

    public interface ProgressListener {
        void onProgress(long progress);
    }

    private final Context context;
    private final File dir;
    private String fileName;
    private long length;
    private File otherDir;
    private ProgressListener progressListener;

    public FileStore(String dir, Context context) {
        this.context = context;
        this.dir = folder(dir);
    }

    public FileStore(String dir, String zipName, long length, Context context) {
        this(dir, context);
        this.fileName = zipName;
        this.length = length;
        this.otherDir = this.dir;
    }

    private File folder(String name) {
        return new ContextWrapper(context.getApplicationContext()).getDir(name, Context.MODE_PRIVATE);
    }

    public void select(String fileName) {
        this.fileName = fileName;
    }

    /** Whether the selected file is in subPath of the folder. */
    public boolean exists(String subPath) {
        return new File(new File(dir, subPath), fileName).exists();
    }

    public void setFolder(String name) {
        otherDir = folder(name);
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Saves the stream as the zip, reporting progress from 0 to maxProgress as its bytes arrive
     * (when its length is known), then unpacks it.
     */
    public void download(InputStream stream, int maxProgress) throws IOException {
        File zip = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(zip)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = stream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                total += read;
                if (progressListener != null && length > 0) {
                    progressListener.onProgress(total * maxProgress / length);
                }
            }
        }
        unzip(zip);
    }

    private void unzip(File zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String name = new File(entry.getName()).getName();
                File target = new File(name.toLowerCase().endsWith(".wav") ? dir : otherDir, name);
                try (OutputStream out = new FileOutputStream(target)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /** Removes the downloaded zip once its files are in place. */
    public void complete() {
        new File(dir, fileName).delete();
    }
}
