package engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * Sound effects and music. Sound id N (0 to 29) is the asset file sound/N.wav (PCM WAV, or any
 * other format Android plays, keeping the name); a missing or unplayable file is silent.
 *
 * One id space serves both: playEffect plays an id as a short effect (SoundPool, loaded by
 * load), playMusic plays it as the one current track (MediaPlayer, streamed from the file). The
 * game plays 0, 1, 2, 3 and 28 as tracks and 5, 6, 8, 9, 10, 11 as effects. Both go to the music
 * stream, whose volume the game sets.
 */
final public class SoundPlayer {
	/** sound on; while false nothing is played */
	public boolean		enabled		= true;
	/** set by MainGame when the game pauses and continues */
	public boolean		pausedByGame;
	/** id and loop flag of the current track */
	public int			track		= -1;
	public boolean		trackLoops;

	Context				context;
	SoundPool			pool;
	/** SoundPool sample of each id, 0 when it has none */
	int[]				samples		= new int[0];
	MediaPlayer			music;
	/** true while the current track is held by resume */
	boolean				held;

	/**
	 * Loads the sounds ids as effects.
	 */
	public void load(Context ctx, int[] ids) {
		context = ctx;
		AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
		int count = 0;
		for (int id : ids) {
			if (id >= count) {
				count = id + 1;
			}
		}
		samples = new int[count];
		for (int id : ids) {
			try {
				AssetFileDescriptor fd = ctx.getAssets().openFd("sound/" + id + ".wav");
				samples[id] = pool.load(fd, 1);
				fd.close();
			} catch (Exception e) {
				samples[id] = 0;
			}
		}
	}

	/**
	 * Plays sound id once as an effect.
	 */
	public void playEffect(int id) {
		if (!enabled || pool == null || id < 0 || id >= samples.length || samples[id] == 0) {
			return;
		}
		pool.play(samples[id], 1.0F, 1.0F, 1, 0, 1.0F);
	}

	/**
	 * Makes sound id the current track, looping when loop is true, in place of the one before.
	 * With resume true, a held track of the same id continues where it was held instead of
	 * starting again.
	 */
	public synchronized void playMusic(int id, boolean loop, boolean resume) {
		if (resume && held && id == track && music != null) {
			held = false;
			if (enabled) {
				music.start();
			}
			return;
		}
		track = id;
		trackLoops = loop;
		if (!enabled) {
			return;
		}
		stop();
		MediaPlayer player = new MediaPlayer();
		try {
			AssetFileDescriptor fd = context.getAssets().openFd("sound/" + id + ".wav");
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			player.setLooping(loop);
			player.prepare();
			player.start();
			music = player;
		} catch (Exception e) {
			player.release();
		}
	}

	/**
	 * Called when the game pauses: holds the current track where it is, for playMusic(track,
	 * trackLoops, true) to continue it.
	 */
	public synchronized void holdMusic() {
		if (music != null && !held) {
			try {
				music.pause();
			} catch (Exception e) {
			}
			held = true;
		}
	}

	/**
	 * Stops the current track.
	 */
	public synchronized void stop() {
		held = false;
		if (music != null) {
			try {
				music.stop();
			} catch (Exception e) {
			}
			music.release();
			music = null;
		}
	}
}
