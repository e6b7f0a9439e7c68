/*
 * Once consent information updates, starts loading a consent form when one is available and the
 * activity is set. ConsentFormLoadSuccessListener then decides whether to show the form.
 * Exceptions thrown while starting the load are dropped.
 */
package app.game;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

final public class ConsentUpdateSuccessListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    public final AdManager owner;
    public ConsentUpdateSuccessListener(AdManager manager){
        owner = manager;
    }
    @Override
    public void onConsentInfoUpdateSuccess() {
        if (owner.consentInfo.isConsentFormAvailable()){
            if( owner.activity != null ) {
                try {
                    UserMessagingPlatform.loadConsentForm(
                            owner.activity,
                            new ConsentFormLoadSuccessListener( owner ),
                            new ConsentFormLoadFailureListener( owner )
                    );
                }catch(Exception ex){
                }
            }
        }
    }
}
