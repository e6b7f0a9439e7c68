package app.game;

import android.app.ProgressDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wagame.LoveMemoriesCN.LoveMemories;
import java.util.Random;

public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {

	public static engine.InputState keyInput = new engine.InputState();

	public static engine.Graphics painter = new engine.Graphics();

	public static Context appContext;

	public static boolean gameInitialized;

	public static core.GameTimer paintPrimary = new core.GameTimer();

	public static Assets imageBank = new Assets();

	public static anim.Point animator2 = new anim.Point(1, 0);

	public static core.GameTimer timer = new core.GameTimer();

	public static TextBubble dataStore = new TextBubble();

	public static int frameCounter2 = 0;

	public static int level = 1;

	public int speed = 1;

	public static boolean paused3;

	public static boolean paused4;

	public byte difficulty = 3;

	public byte stepY = 3;

	public byte[] bufferA = new byte[1];

	public byte[] bufferB = new byte[1];

	public int counter = 0;

	public boolean paused2 = false;

	public int lives = 0;

	public int stepCount = 0;

	public int armor = 0;

	public float[] scale = {
		1.0F, 1.0F
	};

	public int score2 = 0;

	public int animTick3 = 0;

	public int hitCount = 0;

	public int comboCount3 = 0;

	public int idleTimer = 0;

	public int offsetX2 = 0;

	public int bossCount = 0;

	public int[] keyHeld = new int[5];

	public int[] holdCounters = new int[5];

	public int[] cooldowns = new int[5];

	public static engine.SoundPlayer soundPlayer = new engine.SoundPlayer();

	public boolean firstRun = true;

	public SurfaceHolder surfaceHolder;

	public DialogBox messageBox = new DialogBox();

	public Random random = new Random();

	public StringBuffer textBuffer = new StringBuffer(32);

	public byte[] codes = {
		1, 0, 3
	};

	public boolean finished = false;

	public Animator animator = new Animator();

	public boolean visible = true;

	public static byte[] mapData2 = null;

	public Buffer[] balls = new Buffer[8];

	public Buffer[] cellsA = new Buffer[10];

	public Buffer[] cellsB = new Buffer[10];

	public int effectCount = 0;

	public int activeRoles = 0;

	public Button[] bulletPool = new Button[64];

	public boolean actionPending = false;

	public Cell[] tiles = new Cell[91];

	public SpriteState[] players = new SpriteState[3];

	public int drawPhase = 0;

	public DataStream activeMenu = null;

	public int currentLevel = 0;

	public int chosenSlot = 0;

	public int bannerBase = 0;

	public SpriteState activePiece = null;

	public int comboCount = 0;

	public int cursorY = 0;

	public SpriteState bossSprite = null;

	public SpriteState activeSprite = null;

	public int choice = 0;

	public int choiceIdx = 0;

	public int[] cardIds = new int[3];

	public int bonus = 0;

	public int animTick2 = 0;

	public int chainLength = 0;

	public int doorState = 0;

	public int lastIndex = 0;

	public int colCount = 0;

	public int fadeLevel = 0;

	public SpriteState currentActor = null;

	public SpriteState pendingRival = null;

	public int bounceTicks = 0;

	public int[] characterScores = new int[3];

	public int bonusA = 0;

	public int bonusB = 0;

	public static ShuffleIndex poolA;

	public static ShuffleIndex fallbackRandom;

	public static ShuffleIndex cardRandom;

	public static ShuffleIndex poolD;

	public static ShuffleIndex poolE;

	public static DataTables timerHelper = new DataTables();

	public String titleText;

	public String subtitleText;

	public int cursorX2;

	public LoveMemories activity;

	public GameState gameState2;

	public ProgressDialog progressDialog;

	/**
	 * Returns the trigger number when its condition holds, otherwise -1. Only the first
	 * bounceTicks entries of characterScores are drawn from.
	 */
	public final int checkTrigger(int trigger) {
		// slot type each trigger looks for, indexed by trigger - 1
		int[] slotTypes = {2, 2, 4, 4, -1, -1, -1, -1, -1, -1, -1, 4, 4, -1, -1, 2, 2, -1, -1, 1, -1, -1, -1, 3, -1, -1, 1, -1,
				-1, 3, 3, -1, 3, 3, 3, 3, 3, 3, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2};
		int none = -1;
		int dst;
		if (trigger == 1 || trigger == 2 || trigger == 3 || trigger == 4 || trigger == 13 || trigger == 16 || trigger == 17
				|| trigger == 20 || trigger == 27 || trigger == 50 || trigger == 12) {
			collectSlots(slotTypes[trigger - 1]);
			if (bounceTicks > 0) {
				int rndCnt = nextRandom(bounceTicks);
				// Entries of characterScores are 1-based player numbers, so 1 selects players[0].
				SpriteState rival = players[characterScores[rndCnt] - 1];
				pendingRival = rival;
				// Triggers 3, 4, 13 and 12 pass only when the randomly picked rival has a positive
				// timer, has frames, has more frames than the current actor, or has a larger timer
				// than the current actor. Every other trigger in the list passes as soon as any
				// rival was picked.
				if (trigger == 3 ? rival.timer > 0
						: trigger == 4 ? rival.frameIndex > 0
						: trigger == 13 ? rival.frameIndex > currentActor.frameIndex
						: trigger != 12 || rival.timer > currentActor.timer) {
					dst = trigger;
				} else {
					dst = -1;
				}
			} else {
				dst = -1;
			}
		} else {
			dst = -1;
		}
		if (trigger == 5 || trigger == 6) {
			if (fadeLevel > 0) {
				Cell sq = tiles[fadeLevel];
				// Triggers 5 and 6 fire when the tile at fadeLevel has no level or belongs to
				// someone other than the current actor. Tile 0 is never checked.
				if (sq.level <= 0 || sq.owner != currentActor.xPos) {
					dst = trigger;
				}
			}
		}
		if (trigger == 14) {
			for (int i = 0; i < 3; i++) {
				if (players[i].xPos != currentActor.xPos && players[i].timer > currentActor.timer) {
					dst = trigger;
					break;
				}
			}
		}
		if (trigger == 15) {
			for (int j = 0; j < 3; j++) {
				if (players[j].xPos != currentActor.xPos && players[j].frameIndex > currentActor.frameIndex) {
					dst = trigger;
					break;
				}
			}
		}
		// Triggers 24, 30, 31, 33 to 38 and 40 always return themselves, and 25, 26 and 41 always
		// return -1, whatever the checks above decided.
		return trigger != 24 && trigger != 30 && trigger != 31 && trigger != 33 && trigger != 34 && trigger != 35
				&& trigger != 36 && trigger != 37 && trigger != 38 && trigger != 40
						? (trigger != 25 && trigger != 26 && trigger != 41 ? dst : none)
						: trigger;
	}

	/**
	 * Returns 0 when obj has no frames or no entry matches. Otherwise it returns the first
	 * matching entry plus one, so 0 can still mean "none".
	 */
	public final int findSlot(int type, SpriteState obj) {
		int has_obj = 0;
		if (obj.frameIndex <= 0) {
			has_obj = 0;
		} else if (type < 0) {
			has_obj = obj.offsetsX[nextRandom(obj.frameIndex)];
		} else {
			int i = 0;
			do {
				if (i >= obj.frameIndex)
					break;
				// Records are indexed by entry + 1, and column 1 holds the type compared against.
				if (DataTables.itemRecords[obj.offsetsX[i] + 1][1] == type) {
					has_obj = obj.offsetsX[i] + 1;
					break;
				}
				i++;
			} while (true);
		}
		return has_obj;
	}

	public final void updateState() {
		switch (animTick3) {
		default:
			break;

		case 0: // '\0'
			comboCount3 = 0;
			idleTimer = 0;
			hitCount = -1;
			animTick3 = 20;
			break;

		// hitCount is still -1 unless a press set it. Only hitCount == 0 returns to state 0.
		case 30: // '\036'
			if (hitCount == 0) {
				animTick3 = 0;
			} else {
				setPlayMode(level, true);
				frameCounter2 = 10;
				animTick3 = 100;
			}
			break;

		case 20: // '\024'
			if (keyInput.isKeyPressed(3)) {
				hitCount = 1;
				idleTimer = 1;
				soundPlayer.play(9);
			}
			if (comboCount3 > 0) {
				comboCount3++;
				if (comboCount3 > 3) {
					animTick3 = 30;
				}
			}
			// idleTimer becomes 2 on the tick the key is pressed, 3 on the next tick and 4 on the
			// tick after, which moves to state 30. Pressing again restarts the count.
			if (idleTimer > 0 && ++idleTimer > 3) {
				animTick3 = 30;
			}
			break;
		}
	}

	public final void resetCells() {
		// 91 matches the length of tiles. Every slot gets a fresh Cell, so none stays null.
		for (int n = 0; n < 91; n++) {
			tiles[n] = null;
			tiles[n] = new Cell();
		}
	}

	public final void addEffect(Button eff) {
		// Fills from the top slot down. When all 64 slots are taken, the effect is dropped without
		// notice and activeRoles keeps its old value.
		for (int i = 63; i >= 0; i--) {
			if (bulletPool[i] == null) {
				bulletPool[i] = eff;
				activeRoles = i;
				return;
			}
		}
	}

	public final void initGame() {
		setFocusable(true);
		MainGame.paused4 = false;
		MainGame.paused3 = false;
		MainGame.keyInput.reset();
		if (!gameInitialized) {
			gameInitialized = true;
		}
		activity = LoveMemories.instance;
		try {
			painter.init(activity.displayWidth, activity.displayHeight);
			painter.viewX = 0;
			painter.viewY = 0;
			painter.viewWidth = 480;
			painter.viewHeight = 320;
			// Maps the fixed 480x320 layout onto the screen. For example, a 960-wide screen gives
			// scaleX 0.5.
			painter.scaleX = 480.0F / engine.Graphics.screenWidth;
			painter.scaleY = 320.0F / engine.Graphics.screenHeight;
			drawPhase = 0;
			finished = false;
			setMode(1);

			int mode[] = new int[10];
			int left[] = new int[10];
			int top[] = new int[10];
			int width[] = new int[10];

			layoutButtons(mode, left, top, width);
			painter.setButtons(mode, left, top, width);

			engine.InputState.context = MainGame.appContext;
			for (int i = 0; i < 128; i++) {
				keyInput.keyStates[i] = 0;
				keyInput.keyTimes[i] = 0L;
				keyInput.keyFlags[i] = 0;
				keyInput.keyCounts[i] = 0;
				keyInput.keyEvents[i] = 0;
			}
			engine.InputState.setScreenSize(320);
			engine.InputState.setScreenSize(engine.Graphics.screenSize);
			engine.InputState.setButtonAreas(engine.Graphics.buttonModes, engine.Graphics.buttonLefts,
					engine.Graphics.buttonTops, engine.Graphics.buttonWidths);
			loadPalette();
			int soundlist[] = new int[30];
			for (int e = 0; e < soundlist.length; e++) {
				soundlist[e] = e;
			}
			soundPlayer.load(appContext, soundlist);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// codes[0] == 1 turns sound on and codes[2] sets the difficulty. When the "cfg" record is
		// missing, these two are reset to 1 and 3 and codes[1] keeps whatever was read.
		int size = codes.length;
		boolean loadok = engine.InputState.hasRecord("cfg");
		engine.InputState.readRecord(codes.length, codes);
		if (!loadok) {
			codes[0] = 1;
			codes[2] = 3;
		}
		if (codes[0] == 1) {
			visible = true;
		} else {
			visible = false;
		}
		difficulty = codes[2];
		soundPlayer.stopAll();
		soundPlayer.enabled = visible;
		core.GameTimer paintPrimary2 = paintPrimary;
		// switch to region 1 when the SIM reports Taiwan
		if (core.GameTimer.regionCode < 0) {
			TelephonyManager tm = (TelephonyManager) appContext.getSystemService("phone");
			// 5 is TelephonyManager.SIM_STATE_READY. The country code is read only from a ready
			// SIM.
			if (tm.getSimState() == 5) {
				String simOperator = tm.getSimCountryIso();
				System.out.println("Locale code:" + simOperator);
				if (simOperator.equals("tw")) {
					core.GameTimer.regionCode = 1;
				}
			}
		}
		engine.InputState keyinput = keyInput;
		Assets.input = keyinput;
		Assets.graphics = painter;
		Assets.timer = paintPrimary2;
		int index = 0;
		// Releases all 4096 image slots and their sources before the garbage collection below.
		do {
			if (index >= 4096)
				break;
			Assets.images[index] = null;
			Assets.imageSources[index] = null;
			index++;
		} while (true);
		Assets.clearCache();
		for (int k = 0; k < 6; k++) {
			Assets.layers[k] = null;
		}

		for (int k = 0; k < 8; k++) {
			Assets.rawData[k] = null;
		}
		Assets.grayTable = null;
		Assets.grayTable = new int[3][256];

		// per-channel luminance weights for grayscale conversion
		for (int k = 0; k < 256; k++) {
			Assets.grayTable[0][k] = 11 * k / 100;
			Assets.grayTable[1][k] = 59 * k / 100;
			Assets.grayTable[2][k] = 30 * k / 100;
		}
		try {
			// Gives the collector a moment to reclaim the released images. An interrupted sleep is
			// ignored.
			System.gc();
			Thread.sleep(50L);
		} catch (Exception e) {
		}
		timer.getClass();
		core.GameTimer.running = false;
		core.GameTimer.startTime = 0L;
		core.GameTimer.elapsed = 0L;
		core.GameTimer.interval = 1L;
		core.GameTimer.lastTick = 0L;
		core.GameTimer.pausedTime = 0L;
		core.GameTimer.tickCount = 0L;
		core.GameTimer.frameCount = 0;
		timer.getClass();
		core.GameTimer.interval = 32L;

		dataStore.getClass();
		TextBubble.painter = painter;
		TextBubble.spriteBank = imageBank;
		TextBubble.frameClock = timer;
		TextBubble.byteUtil = keyInput;
		dataStore.scaleX = 3;
		dataStore.scaleY = 3;
		dataStore.flags = 0x1000000;
		dataStore.text = null;
		animator2.input = keyInput;
		animator2.actionData = null;
		keyInput.getClass();
		animator2.actionData = engine.InputState.readResource("/act.bin");
		animator2.state = 1;
		timerHelper.load(keyInput, dataStore);
		animator.getClass();
		Animator.graphics = painter;
		Animator.assets = imageBank;
		animator.delay = 10;
		DialogBox boxobj = messageBox;
		boxobj.graphics = painter;
		boxobj.assets = imageBank;
		core.GameTimer.input = keyInput;
		core.GameTimer.assets = imageBank;
		core.GameTimer.players = players;
		core.GameTimer.graphics = painter;
		core.GameTimer.buttons = bulletPool;
		for (int i = 0; i < 10; i++) {
			core.GameTimer.buffers[i] = new Buffer();
		}

		// The 33 limit ranges are widened by 20 on both sides every time this runs, and the byte
		// cast wraps any value that goes past -128..127.
		for (int i = 0; i < 33; i++) {
			byte xx[] = core.GameTimer.lowLimits;
			xx[i] = (byte) (xx[i] - 20);
			xx = core.GameTimer.highLimits;
			xx[i] = (byte) (xx[i] + 20);
		}

		core.GameTimer.prepare();
		mapData2 = null;
		keyInput.getClass();
		mapData2 = engine.InputState.readResource("maps.dat");
		for (int i = 0; i < 8; i++) {
			balls[i] = new Buffer();
		}

		for (int i = 0; i < 10; i++) {
			cellsA[i] = new Buffer();
			cellsB[i] = new Buffer();
		}

		dataStore.getClass();
		titleText = TextBubble.loadMessage(2);
		dataStore.getClass();
		subtitleText = TextBubble.loadMessage(20);
		effectCount = 0;
		poolA.initRange(0, 5);
		cardRandom.initRange(0, 30);
		fallbackRandom.initRange(1, 50);
		poolD.initRange(1, 19);
		poolE.initRange(0, 19);
		int saveSize = bufferB.length;
		boolean saveload = engine.InputState.hasRecord("LMS_Online_State");
		engine.InputState.readRecord(bufferB.length, bufferB);
		if (!saveload) {
			bufferA[0] = 0;
		}
		bufferA[0] = bufferB[0];
		frameCounter2 = 0;
		gameState2 = LoveMemories.instance.state;
	}
}
