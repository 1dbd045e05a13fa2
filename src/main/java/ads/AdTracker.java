package ads;

import android.app.Activity;
import android.content.Context;

import app.download.DownloadCallback;

/**
 * An ad service and its event log, as the screens use it: interstitial and rewarded ads for users
 * without the pro version, and tracked user events.
 */
public interface AdTracker {
    String CATEGORY = "Library";
    String EVENT_ACTION = "Action";
    String CATEGORY_EXPORT = "Export";

    void init(Context context);

    void setMessage(String message);

    void setAdUnitId(String adUnitId);

    void load();

    void loadAd();

    void loadAd(Context context);

    void prepare(Context context);

    void prepareAd(Activity activity);

    boolean isAdAvailable(Context context);

    void show(Activity activity);

    /** Returns false when no ad was shown. */
    boolean showAd(Activity activity);

    void setCloseListener(adevents.AdCloseListener listener);

    void setAdCloseListener(adcallbacks.AdCloseListener listener);

    void setDownloadCallback(DownloadCallback callback);

    void trackEvent(String event, String category, String label);

    void trackItemEvent(String event, String category, String type, String item);

    void trackElementEvent(String event, String category, String type, String item, String state);

    void logEvent(String event, String category, String type, String item);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onDestroy(Activity activity);
}
