/*
 * Posts to the UI thread the end of one secondary-banner showing. bannerB is hidden and its
 * visible time is added to accumulatedMs. Once that total passes 3000 ms, the counters restart and
 * a BannerLoadThread is started unless a reload is already running. The primary banner is then
 * shown again unless its last load failed.
 */
package app.game;

import android.view.View;

final public class BannerTimerThread extends Thread {
    public final AdManager owner;
    public BannerTimerThread(AdManager a) {
        this.owner = a;
    }
    @Override
    public void run() {
        super.run();
        this.owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( owner.enabled ) {
                    owner.bannerShown = false;
                    View v = owner.bannerB;
                    if( v!=null ){
                        v.setVisibility(View.GONE);
                        // Time counts only when showSecondaryBanner recorded a show after a
                        // completed load; for example, shows of 1200, 1100 and 900 ms total 3200
                        // and trigger the reload on the third.
                        if( ( owner.impressions > 0 )&&( owner.secondaryLoadState >= 2 ) ){
                            owner.accumulatedMs += (System.currentTimeMillis()-owner.lastShowTime );
                            if(owner.accumulatedMs > 3000) {
                                owner.lastShowTime = System.currentTimeMillis();
                                owner.impressions = 0;
                                owner.accumulatedMs =0;
                                if(owner.enabled && !AdManager.refreshing) {
                                    AdManager.refreshing = true;
                                    BannerLoadThread t = new BannerLoadThread(owner);
                                    t.start();
                                }
                            }
                        }
                    }
                }
                // bannerLoadState 3 means the last primary load failed, so there is nothing to
                // show.
                if( owner.bannerLoadState < 3){
                    AdManager.showBanner(owner);
                }
            }
        }
        );
    }
}
