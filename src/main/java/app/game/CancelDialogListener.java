/*
 * Puts the game back into scene mode 2 whenever the dialog it listens to is cancelled instead of
 * answered.
 */
package app.game;

import android.content.DialogInterface;

/**
 * 对话框取消监听器
 * 对话框被取消时切回场景模式2
 */
public final class CancelDialogListener implements DialogInterface.OnCancelListener {
    public final MainGame game;

    public CancelDialogListener(MainGame game) {
        this.game = game;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        game.setMode(2);  // 设置回场景模式2
    }
}
