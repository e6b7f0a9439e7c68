/*
 * Handles a loaded consent form: it stores the form on the owner and shows it only while the
 * consent status is REQUIRED. After the user dismisses the form, a fresh form load starts with new
 * instances of both form listeners. The cycle repeats until the status is no longer REQUIRED or a
 * load fails.
 */
package app.game;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

final public class ConsentFormLoadSuccessListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    public final AdManager owner;
    public ConsentFormLoadSuccessListener( AdManager manager){
        owner = manager;
    }
    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {

		owner.consentForm = consentForm;

        if ( owner.consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED ) {
            consentForm.show(
                    owner.activity,
                    new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            // The reload is skipped when the activity has been cleared, and any
                            // exception it throws is dropped.
                            if( owner.activity != null ) {
                            try {
                            UserMessagingPlatform.loadConsentForm(
                                    owner.activity,
                                    new ConsentFormLoadSuccessListener( owner ),
                                    new ConsentFormLoadFailureListener( owner )
                            );
                        }catch(Exception ex) {
                        }}
                        }
                    }
            );
        }
    }
}
