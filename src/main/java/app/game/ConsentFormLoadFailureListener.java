/*
 * Receives a failed consent-form load and takes no action, so no form is shown and no retry starts
 * from here.
 */
package app.game;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

final public class ConsentFormLoadFailureListener implements UserMessagingPlatform.OnConsentFormLoadFailureListener {
    public final AdManager owner;
    public ConsentFormLoadFailureListener(AdManager a){
        owner = a;
    }
    @Override
    public void onConsentFormLoadFailure(FormError formError) {
        // 加载失败时不做处理
    }
}
