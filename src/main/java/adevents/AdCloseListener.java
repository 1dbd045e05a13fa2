package adevents;

/**
 * What became of an ad shown by AdTracker.show.
 */
public interface AdCloseListener {
    void onAdClosed();

    void onAdStatus(int status);

    void onAdFailed();
}
