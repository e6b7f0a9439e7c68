package com.wagame.LoveMemoriesCN;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.game.AdManager;
import app.game.AdsInitThread;
import app.game.MainGame;

import com.google.android.gms.ads.AdView;

/**
 * The launcher Activity. It builds the AdManager and the game view on the UI thread, feeds keys and
 * touches to MainGame.input, and maps the lifecycle onto MainGame's run modes.
 */
public class LoveMemories extends Activity {
	public static LoveMemories				instance;
	public static AudioManager				audioManager;
	public int								displayWidth;
	public int								displayHeight;
	public int								surfaceWidth;
	public int								surfaceHeight;
	public AdManager						adsManager;
	public MainGame							game;
	/**
	 * Set by onPause when the game was running, so onResume starts it again.
	 */
	boolean									wasRunning		= false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		adsManager = new AdManager();
		adsManager.activity = this;
		adsManager.enabled = true;
		RelativeLayout root = new RelativeLayout(this);
		adsManager.bannerA = new AdView(this);
		adsManager.bannerB = new AdView(this);

		game = new MainGame(this);
		adsManager.gameView = game;
		root.addView(game, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The banners lie over the top of the game, which draws its frame below the banner height.
		for (AdView banner : new AdView[] {adsManager.bannerA, adsManager.bannerB}) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			banner.setVisibility(View.GONE);
			root.addView(banner, lp);
		}
		setContentView(root);
		game.requestFocus();
		new AdsInitThread(adsManager).start();
	}


	/**
	 * Back is not passed on as key 4, which the game reads as left: it asks the game to offer the
	 * exit dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			game.exitPromptDelay = 10;
			return true;
		}
		if (keyCode < 128 && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			MainGame.input.press(keyCode, 1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode < 128 && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			MainGame.input.press(keyCode, 0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
		MainGame.input.touch((int) event.getX(), (int) event.getY(), down);
		// the options screen's volume slider follows the finger only while it is down
		game.touchDown = down ? 1 : 0;
		return true;
	}


	@Override
	protected void onPause() {
		super.onPause();
		wasRunning = game.getMode() == 2;
		game.setMode(0);
	}


	@Override
	protected void onResume() {
		super.onResume();
		if (wasRunning) {
			game.setMode(2);
		}
	}


	@Override
	protected void onDestroy() {
		MainGame.stopped = true;
		MainGame.sound.stop();
		super.onDestroy();
	}
}
