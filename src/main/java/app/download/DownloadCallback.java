package app.download;

/**
 * The result of a rewarded ad that unlocks a download.
 */
public interface DownloadCallback {
    void onStart();

    void onSuccess();

    void onError(int errorCode);
}
