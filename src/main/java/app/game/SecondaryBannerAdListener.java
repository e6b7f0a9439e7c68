package app.game;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * Listener of the secondary banner (bannerB), attached by BannerLoadThread. secondaryLoadState is 1
 * while that banner loads.
 */
final public class SecondaryBannerAdListener extends AdListener {
    public final AdManager owner;
    public SecondaryBannerAdListener(AdManager manager){
        owner = manager;
    }
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        Log.d("GameAds", "admob banner2:"+loadAdError.toString());
        // Any value but 1 lets the other loads go on; impressions still count only from 2.
        owner.secondaryLoadState = 3;
    }
    @Override
    public void onAdLoaded() {
        // From 2 on, impressions are counted. A banner that is already meant to be shown is shown
        // again, which counts it now that it has loaded.
        owner.secondaryLoadState = 2;
        Log.d("GameAds", "admob banner2 loaded");
        if( owner.bannerShown ) {
            AdManager.showSecondaryBanner(owner);
        }
    }
}
