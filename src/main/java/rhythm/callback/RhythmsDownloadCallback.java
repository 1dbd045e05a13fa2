package rhythm.callback;

/**
 * Reports RhythmsDownloadTask: progress with the name of the rhythm being fetched, then success
 * or the failing result.
 */
public interface RhythmsDownloadCallback {

    void onSuccess();

    void onFailure(int result);

    void onProgress(int percent, String name);
}
