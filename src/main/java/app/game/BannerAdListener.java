/*
 * Receives primary-banner load events, recording 2 in bannerLoadState on success and 3 on failure.
 * On success it reveals bannerA only if showBanner has already asked for it through bannerVisible.
 */
package app.game;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

final public class BannerAdListener extends AdListener {
    public final AdManager owner;
    public BannerAdListener(AdManager manager){
        owner = manager;
    }
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        Log.d("GameAds", "admob banner:"+loadAdError.toString());
        owner.bannerLoadState = 3;
    }
    @Override
    public void onAdLoaded() {
        owner.bannerLoadState = 2;
        Log.d("GameAds", "admob banner loaded");
        if( owner.bannerVisible ) {
            owner.bannerA.setVisibility(View.VISIBLE);
            owner.bannerHeight = owner.getAdSize().getHeightInPixels(owner.activity);
        }
    }
}
