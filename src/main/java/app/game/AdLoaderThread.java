/*
 * Waits on a background thread until the interstitial and secondary loads are not at state 1 and
 * init status has reached 2 or ten seconds have passed. It then attaches a banner listener at most
 * once and posts a banner load to the UI thread. The UI task marks bannerLoadState 1 before
 * loadAd, hides the banner when bannerVisible is false, and clears AdManager.bannerLoaderRunning
 * at the end even if the load throws.
 */
package app.game;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BaseAdView;

/**
 * 广告加载线程
 * 等待广告状态就绪（最多约10秒），然后加载横幅广告
 */
public final class AdLoaderThread extends Thread {
    public final AdManager game;

    public AdLoaderThread(AdManager game) {
        this.game = game;
    }

    @Override
    public final void run() {
        super.run();

        long startTime = System.currentTimeMillis();

        // 等待广告状态就绪
        while (true) {
            // The loop spins without sleeping, and the ten-second limit only relaxes the
            // initStatus test, so either load state stuck at 1 keeps it spinning past the timeout.
            if (game.interstitialState != 1 &&
                    game.secondaryLoadState != 1 &&
                    (game.initStatus >= 2 || System.currentTimeMillis() - startTime >= 10000L)) {
                break;
            }
        }

        // 设置横幅广告监听器
        if (game.active && !game.bannerListenerSet) {
            BaseAdView banner = game.bannerA;
            if (banner != null) {
                // bannerListenerSet is set before the listener is attached, so a later run skips this block
                // unless bannerListenerSet is cleared again.
                game.bannerListenerSet = true;
                banner.setAdListener(new BannerAdListener(game));
            }
        }

        // 在UI线程加载横幅广告
        game.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // bannerLoadState 1 blocks a second load request while one is already in
                    // flight.
                    if (game.bannerA != null && game.bannerLoadState != 1) {
                        game.bannerLoadState = 1;
                        AdRequest request = new AdRequest.Builder().build();
                        game.bannerA.loadAd(request);
                        if (!game.bannerVisible) {
                            AdManager.hideBanner(game);
                        }
                    }
                } catch (Exception e) {
                    // 捕获所有异常
                }
                AdManager.bannerLoaderRunning = false;
            }
        });
    }
}
