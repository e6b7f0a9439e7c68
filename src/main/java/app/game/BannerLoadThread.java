/*
 * Reloads the secondary banner, bannerB, off the UI thread. It first waits until no interstitial
 * or primary-banner load is marked as in flight and ads init has finished or ten seconds have
 * passed. It then attaches the secondary listener once and posts the ad request to the UI thread.
 * BannerTimerThread starts it with AdManager.refreshing already set, and the posted task clears
 * that flag whether it finishes or throws.
 */
package app.game;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BaseAdView;

final public class BannerLoadThread extends Thread {
    public final AdManager owner;
    public BannerLoadThread(AdManager a) {
        this.owner = a;
    }
    @Override
    public void run() {
        super.run();
        final long startTime = System.currentTimeMillis();
        // The 10000 ms timeout relaxes only the init condition; both load states must also be off
        // 1 before the loop ends.
        while(true) {
            AdManager a = this.owner;
            if( ( a.interstitialState != 1 )
                    && ( a.bannerLoadState != 1 )
                    && ( a.initStatus >= 2 || (System.currentTimeMillis() - startTime)>=10000 ) )
            {
                break;
            }
        }
        // secondaryListenerSet ensures the listener is attached only once.
        if(!this.owner.secondaryListenerSet) {
            AdManager a = this.owner;
            BaseAdView adview = a.bannerB;
            if (adview != null) {
                a.secondaryListenerSet = true;
                adview.setAdListener(new SecondaryBannerAdListener(a));
            }
        }
        this.owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdManager a = BannerLoadThread.this.owner;
                    BaseAdView adview = a.bannerB;
                    // secondaryLoadState = 1 blocks a second reload and stops impressions being counted
                    // until the load completes. The visible-time counters restart, and the banner
                    // stays hidden unless it is meant to be shown.
                    if (adview != null && a.secondaryLoadState!=1) {
                        a.secondaryLoadState = 1;
                        AdRequest adRequest = new AdRequest.Builder().build();
                        BannerLoadThread.this.owner.bannerB.loadAd(adRequest);
                        BannerLoadThread.this.owner.impressions = 0;
                        BannerLoadThread.this.owner.accumulatedMs = 0;
                        if(!owner.bannerShown) BannerLoadThread.this.owner.bannerB.setVisibility(View.GONE);
                    }
                    // Cleared on both paths so BannerTimerThread can schedule the next reload.
                    AdManager.refreshing = false;
                }catch(Exception ex){
                    AdManager.refreshing = false;
                }
            }
        });
    }
}
