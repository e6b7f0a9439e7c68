/*
 * Reacts to the interstitial's full-screen events. Dismissal switches the game view to mode 2 and
 * starts the next load. A failed show or a successful show clears the reference, so
 * InterstitialShowThread will not show the same ad again.
 */
package app.game;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

final public class InterstitialCallback extends FullScreenContentCallback {
    public final AdManager owner;
    public InterstitialCallback(AdManager manager){
        owner = manager;
    }
    /**
     * The game view is switched to mode 2 and the next interstitial is preloaded.
     */
    @Override
    public void onAdDismissedFullScreenContent() {
        Log.d("GameAds", "The ad was dismissed.");
		if(owner.gameView!=null) {
		    owner.gameView.setMode(2);
        }
        owner.loadInterstitial();
    }
    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.d("GameAds", "The ad failed to show.");
        owner.interstitial = null;
        // Only this failure path sets state 3, and no new load starts here; the next
        // InterstitialShowThread run starts one because the reference is null.
        owner.interstitialState = 3;
    }
    @Override
    public void onAdShowedFullScreenContent() {
        owner.interstitial = null;
        Log.d("GameAds", "The ad was shown.");
    }
}
