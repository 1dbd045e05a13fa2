package adcallbacks;

/**
 * What became of an ad shown by AdTracker.showAd.
 */
public interface AdCloseListener {
    void onAdClosed();

    void onAdFailed(int errorCode);

    void onAdCompleted();
}
