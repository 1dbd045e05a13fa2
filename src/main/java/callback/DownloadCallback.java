package callback;

/**
 * Reports a catalog list fetch (onFinished: 0 new items stored, 1 nothing new, 2 failed) and a
 * download of an item's sounds (progress, completion or error of the row at index).
 */
public interface DownloadCallback {

    void onProgress(int percent, int index);

    void onComplete(int index, int type);

    void onError(int index, int type);

    void onFinished(int status);
}
