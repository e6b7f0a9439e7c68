/*
 * Runs the two start-up requests for ads on a worker thread. It starts Mobile Ads SDK
 * initialization, whose completion callback sets owner.initStatus to 2. It then posts a UI-thread
 * task that asks the User Messaging Platform for updated consent information.
 * ConsentUpdateSuccessListener and ConsentUpdateFailureListener handle that result and may go on
 * to load and show a consent form. loadInterstitial and BannerLoadThread wait on initStatus, so
 * they go ahead after the callback or after their own ten-second timeout.
 */
package app.game;

import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

final public class AdsInitThread extends Thread {
    public final AdManager owner;
    public AdsInitThread(AdManager a) {
        this.owner = a;
    }
    @Override
    public void run() {
        super.run();
        try {
            // initialize returns before initialization completes; the listener runs later, so
            // initStatus 2 means the SDK finished, not merely that this call returned.
            MobileAds.initialize(owner.activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d("GameAds", "MobileAds Init.");
                    owner.initStatus = 2;
                }
            });
            owner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    owner.activity = owner.activity;
                    try {
                        // The request tells the platform that the user is not under the age of
                        // consent.
                        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                                .setTagForUnderAgeOfConsent(false)
                                .build();
                        owner.consentInfo = UserMessagingPlatform.getConsentInformation(owner.activity);
                        owner.consentInfo.requestConsentInfoUpdate(
                                owner.activity,
                                params,
                                new ConsentUpdateSuccessListener(owner),
                                new ConsentUpdateFailureListener(owner)
                        );
                    }catch(Exception ex){
                    }
                }
            });
        }catch(Exception ex){
                // Status 3 also satisfies the initStatus >= 2 checks in the loaders, so they stop
                // waiting and try at once. The consent request is skipped because it comes after
                // the call that threw.
                Log.d("GameAds", "MobileAds Init Error: 3");
                owner.initStatus = 3;
                owner.initFlag = false;
        }
    }
}
