/*
 * Stand-in for the Huawei Mobile Services (HMS) ads service behind AdTracker. Like the AdMob
 * stand-in: no ad is ever available or shown, nothing is ever paid or rewarded, and the tracked
 * events are written to the log.
 */
package ads;

public class HmsAds extends AdMobAds {
    public HmsAds() {
        super("HMS");
    }
}
