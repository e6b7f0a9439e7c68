/*
 * Holds the shared state for two banner views and one interstitial ad, along with the helpers that
 * change that state on the UI thread. The helper threads and listeners read and write its public
 * fields as a common state board. initStatus reaches 2 when ads SDK initialization completes.
 * interstitialState is set to 1 while a load is in flight, 2 on load and 3 on failure, and the
 * listeners record 2 or 3 in bannerLoadState. Every show, hide and load helper returns at once
 * when enabled is false, and the primary-banner helpers also need active. The async variants start
 * a thread only to post the work through runOnUiThread, so views are changed on the UI thread.
 */
package app.game;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.wagame.LoveMemoriesCN.LoveMemories;

final public class AdManager {
	public AdView							bannerA;
	public AdView							bannerB;
	public boolean							active			= true;
	public boolean							bannerListenerSet			= false;
	public boolean							enabled;
	public boolean							initFlag		= false;
	public MainGame							gameView;
	public static boolean					bannerLoaderRunning		= false;
	/**
	 * Static, so all instances share it. BannerTimerThread sets it before starting a
	 * BannerLoadThread, and that thread's UI task clears it, so only one secondary-banner reload
	 * runs at a time.
	 */
	public static boolean					refreshing		= false;
	public LoveMemories						activity;


	public ConsentForm						consentForm;
	public ConsentInformation				consentInfo;
	/**
	 * Static guard against overlapping interstitial loads; it is cleared on load success, on load
	 * failure and on an exception while requesting.
	 */
	public static boolean					interstitialLoading	= false;

	public InterstitialAd					interstitial;
	public boolean							secondaryListenerSet		= false;
	public int								initStatus		= 0;
	public boolean							bannerVisible	= false;
	public boolean							bannerShown		= false;
	/**
	 * Holds 50 until showBanner or a primary-banner load replaces it with the adaptive size's
	 * height in pixels.
	 */
	public int								bannerHeight	= 50;
	public int								bannerLoadState	= 0;
	public int								secondaryLoadState	= 0;
	/**
	 * impressions, accumulatedMs and lastShowTime track how long bannerB has been visible;
	 * BannerTimerThread starts a reload once accumulatedMs passes 3000 ms.
	 */
	public int								impressions		= 0;
	public long								accumulatedMs	= 0;
	public long								lastShowTime	= 0;
	public int								interstitialState= 0;

	public RelativeLayout					bannerContainer = null;
	public float							screenWidth		= 0.0f;


	/**
	 * bannerVisible is set even when bannerA is still null, so BannerAdListener.onAdLoaded can
	 * reveal the banner once it loads.
	 */
	static public void showBanner(final AdManager a) {
		if(!a.enabled ) return;
		if(a.active) {
			a.bannerVisible = true;
			if (a.bannerA != null) {
				a.bannerA.setVisibility(View.VISIBLE);
				a.bannerHeight = a.getAdSize().getHeightInPixels(a.activity);
			}
		}
	}


	/**
	 * Clearing bannerVisible first keeps a banner that finishes loading later from being revealed
	 * by BannerAdListener.
	 */
	static public void hideBanner(final AdManager a) {
		if(!a.enabled) return;
		if(a.active) {
			a.bannerVisible = false;
			if (a.bannerA != null) {
				a.bannerA.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Impressions and the show timestamp are recorded only when secondaryLoadState >= 2.
	 * BannerTimerThread reads the timestamp to measure visible time.
	 */
	static public void showSecondaryBanner(final AdManager a) {
		if(!a.enabled ) return;
		// Set even without a view; BannerLoadThread reads it to leave bannerB visible after a
		// reload instead of hiding it.
		a.bannerShown = true;
		if( a.bannerB != null ) {
			a.bannerB.setVisibility(View.VISIBLE);
			if( a.secondaryLoadState >= 2 ) {
				a.impressions++;
				a.lastShowTime = System.currentTimeMillis();
			}
		}

	}


	public final void hideBannerAsync() {
		if(!enabled) return;

		if(!active) return;

		// The enabled and active checks run on the caller's thread; the new thread only posts the
		// hide to the UI thread.
		new Thread() {
			public void run() {
				activity.runOnUiThread(
						new Runnable() {
							public void run() {
								hideBanner(AdManager.this);
							}
						}
				);
			}
		}.start();
	}


	public final void showBannerAsync() {
		if(!enabled) return;

			if(!active) return;

			new Thread() {
				public void run() {
					activity.runOnUiThread(
							new Runnable() {
								public void run() {
									showBanner(AdManager.this);
								}
							}
					);
				}
			}.start();

	}


	/**
	 * Converts the display width from pixels to density-independent units, the unit the adaptive
	 * banner API takes; for example, 1080 px at density 2.75 gives a width of 392. As a side
	 * effect it stores the raw pixel width in screenWidth.
	 */
	public final AdSize getAdSize() {
		Display dp = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dmetrics = new DisplayMetrics();
		dp.getMetrics(dmetrics);
		screenWidth = dmetrics.widthPixels;
		int adWidth = (int)(screenWidth / dmetrics.density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
	}


	public final void loadInterstitial() {
		if(!enabled ) return;
		if(interstitialLoading) return;
		// The flag is set before the thread starts, so a second call made in the meantime returns
		// at once.
		interstitialLoading = true;
		new Thread() {
			public void run() {
				super.run();
				final long startTime = System.currentTimeMillis();
				// Spins until initStatus is 2 or above or 10000 ms have passed, so the load still
				// goes ahead after ten seconds if init never reports.
				while(!( initStatus >=2 || (System.currentTimeMillis() - startTime)>=10000 ) ){
				}
				activity.runOnUiThread(
						new Runnable() {
							public void run() {
								try{
									// State 1 marks the load as in flight; BannerLoadThread keeps
									// waiting while it holds.
									interstitialState=1;
									AdRequest adRequest = new AdRequest.Builder().build();
										InterstitialAd.load(activity, "ca-app-pub-0000000000000000/0000000000", adRequest,
												new InterstitialAdLoadCallback() {
													@Override
													public void onAdLoaded(InterstitialAd interstitialAd) {
														interstitial = interstitialAd;
														Log.d("GameAds", "admob Interstitial loaded");
														interstitialState=2;
														interstitialLoading = false;
														// With InterstitialCallback attached, dismissing the
														// ad switches the game view and starts the next
														// load.
														if(interstitial!=null)
															interstitial.setFullScreenContentCallback(new InterstitialCallback(AdManager.this));
													}

													@Override
													public void onAdFailedToLoad(LoadAdError loadAdError) {
														Log.i("GameAds", loadAdError.toString());
														interstitialState=3;
														interstitial = null;
														interstitialLoading = false;
													}
												});
								}catch(Exception ex){
									// Without clearing the flag here, an exception would make
									// every later call return at the interstitialLoading check.
									interstitialLoading = false;
								}
							}
						}
				);
			}
		}.start();
	}
}
