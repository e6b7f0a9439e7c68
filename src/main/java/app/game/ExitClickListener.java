/*
 * On any dialog button, stops the shared sound player, switches to scene mode 3, then finishes the
 * hosting activity.
 */
package app.game;

import android.content.DialogInterface;

public final class ExitClickListener implements DialogInterface.OnClickListener {
    public final MainGame game;

    public ExitClickListener(MainGame game) {
        this.game = game;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainGame.sound.stop();
        this.game.setMode(3);
        this.game.activity.finish();
    }
}
