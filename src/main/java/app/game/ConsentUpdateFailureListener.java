/*
 * Receives a failed consent-information update and does nothing, so no consent form is loaded
 * after such a failure.
 */
package app.game;

import com.google.android.ump.ConsentInformation;

final public class ConsentUpdateFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {

    public final AdManager owner;

    public ConsentUpdateFailureListener(AdManager manager){
        owner = manager;
    }

    @Override
    public void onConsentInfoUpdateFailure(com.google.android.ump.FormError formError) {
        // 更新失败时不做处理
    }
}
