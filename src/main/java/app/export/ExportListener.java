package app.export;

import android.net.Uri;

/**
 * Progress and result of an export; id tells the exported item apart.
 */
public interface ExportListener {
    void onExportFinished(boolean cancelled, boolean success, Uri uri, String path, String mimeType, int id);
    void onProgress(int percent, int id);
}
