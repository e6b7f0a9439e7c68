/*
 * A button callback that switches the game to scene mode 2, whichever button was pressed. The
 * dialog and button index are ignored.
 */
package app.game;

import android.content.DialogInterface;

/**
 * 模式重置点击监听器
 * 按钮回调，设置游戏模式为2
 */
public final class ModeResetClickListener implements DialogInterface.OnClickListener {
    public final MainGame game;

    public ModeResetClickListener(MainGame game) {
        this.game = game;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        game.setMode(2);  // 设置场景模式为2
    }
}
