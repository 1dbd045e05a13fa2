/*
 * Stand-in for the Google Mobile Ads (AdMob) service behind AdTracker. No ad is ever available or
 * shown, no listener or callback is ever called (so nothing is ever paid or rewarded), and the
 * tracked events are written to the log.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.download.DownloadCallback;

public class AdMobAds implements AdTracker {
    final String service;

    public AdMobAds() {
        this("AdMob");
    }

    AdMobAds(String service) {
        this.service = service;
    }

    private void log(String what) {
        Log.i("Ads", service + ": " + what);
    }

    @Override public void init(Context context) { log("init"); }
    @Override public void setMessage(String message) { }
    @Override public void setAdUnitId(String adUnitId) { }
    @Override public void load() { log("no ad to load"); }
    @Override public void loadAd() { log("no ad to load"); }
    @Override public void loadAd(Context context) { log("no ad to load"); }
    @Override public void prepare(Context context) { }
    @Override public void prepareAd(Activity activity) { }
    @Override public boolean isAdAvailable(Context context) { return false; }
    @Override public void show(Activity activity) { log("no ad to show"); }
    @Override public boolean showAd(Activity activity) { log("no ad to show"); return false; }
    @Override public void setCloseListener(adevents.AdCloseListener listener) { }
    @Override public void setAdCloseListener(adcallbacks.AdCloseListener listener) { }
    @Override public void setDownloadCallback(DownloadCallback callback) { }

    @Override
    public void trackEvent(String event, String category, String label) {
        log(event + " " + category + " " + label);
    }

    @Override
    public void trackItemEvent(String event, String category, String type, String item) {
        log(event + " " + category + " " + type + " " + item);
    }

    @Override
    public void trackElementEvent(String event, String category, String type, String item, String state) {
        log(event + " " + category + " " + type + " " + item + " " + state);
    }

    @Override
    public void logEvent(String event, String category, String type, String item) {
        log(event + " " + category + " " + type + " " + item);
    }

    @Override public void onPause(Activity activity) { }
    @Override public void onResume(Activity activity) { }
    @Override public void onDestroy(Activity activity) { }
}
