/*
 * Posts to the UI thread a swap from the primary banner to the secondary one, showing bannerB and
 * then hiding bannerA; an exception from either call is dropped.
 */
package app.game;

final public class BannerShowThread extends Thread {
    public final AdManager owner;
    public BannerShowThread(AdManager a) {
        this.owner = a;
    }
    @Override
    public void run() {
        super.run();
        this.owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdManager.showSecondaryBanner(owner);
                    AdManager.hideBanner(owner);
                }catch(Exception ex){
                }
            }
        }
        );
    }
}
