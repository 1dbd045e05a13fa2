package app.export;

import android.net.Uri;

/** Progress and result of an export run by AudioExporter; id is the caller's row or 0. */
public interface ExportListener {
    void onExportFinished(boolean cancelled, boolean success, Uri uri, String path, String mimeType, int id);

    void onProgress(int percent, int id);
}
