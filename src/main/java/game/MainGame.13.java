package game;

import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import core.GameTimer;
import device.Graphics;
import device.InputState;
import device.SoundPlayer;
import geom.Point;

import com.wagame.LoveMemoriesCN.LoveMemories;

/**
 * 게임 메인 화면 SurfaceView.
 */
public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
    public static Point touchPoint;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyInput = new InputState();
    public static Graphics painter = new Graphics();
    public static GameTimer timer = new GameTimer();
    public static int menuState = 0;
    public static int playModeA = 1;
    public static int playModeB = 8;
    public static long lastNetworkTime;
    public int auxValue;
    public AdManager gameState2;
    public ProgressDialog progressDialog;
    public int cursorX3;
    public int cursorY4;
    public int speed = 1;
    public byte difficulty = 3;
    public byte stepY = 3;
    public byte[] bufferA = new byte[1];
    public byte[] bufferB = new byte[1];
    public int counter = 0;
    public boolean paused2 = false;
    public int score = 0;
    public int lives = 0;
    public int stepCount = 0;
    public int armor = 0;
    public float[] scale = {1.0f, 1.0f};
    public int holdCount = 0;
    public int score2 = 0;
    public int animTick3 = 0;
    public int offsetX2 = 0;
    public int bossCount = 0;
    public int[] keyHeld = new int[5];
    public int[] holdCounters = new int[5];
    public boolean isBusy = false;
    /**
     * Indices 0..3 are the direction keys and 4..6 the slot keys. The menu in scene 20 uses the
     * first six as its entries.
     */
    public final int[] keyCodes = {5, 3, 0, 11, 7, 1, 9};
    public DialogBox messageBox = new DialogBox();
    public boolean visible = true;
    public int bonusB2 = 0;
    /**
     * 91 tiles, of which index 0 is skipped when ownership is tallied.
     */
    public Cell[] tiles = new Cell[91];
    public int activeCount = 0;
    public SpriteState[] players = new SpriteState[3];
    public Point[] actionSlots = new Point[3];
    public SpriteState bullet = new SpriteState();
    public int state = 0;
    public int bonus = 0;
    public int currentSlot = 0;
    public int animTick2 = 0;
    public int chainLength = 0;
    public int cooldown2 = 0;
    public int[] itemIds = new int[10];
    public int[] itemValues2 = new int[10];
    public int cursorMode = 0;
    public int[] curveX = {45, 78, 95, 112, 138, 159, 175, 182, 199, 213, 233, 256, 267, 288, 311, 329};
    public byte[] buffer = new byte[20];
    public int nextScene = 0;
    public int roundCounter = 0;
    public int bonusTicks3 = 0;
    public int cursorCol2 = 0;
    public int cursorRow2 = 0;
    public SpriteState currentDeck = null;
    public int lastIndex = 0;
    public SpriteState hintCard = null;
    public int barValue2 = 0;
    public int autoSaveEnabled = 0;
    public int clockFrame = 48;
    public SurfaceHolder surfaceHolder;

    /**
     * 메뉴 씬의 상태 머신을 한 단계 진행하며, 메뉴를 빠져나갈 때 true를 반환한다.
     */
    public final boolean updateState2() {
        int i;
        int i2;
        int ticks;
        switch (this.nextScene) {
            case 0:
                for (i = 0; i < 3; i++) {
                    this.players[i].health = 0;
                }
                // Tile 0 is never counted. An owner above 0 indexes players as owner-1, so owners
                // must be 1..3.
                for (i = 1; i < 91; i++) {
                    if (this.tiles[i].owner > 0) {
                        SpriteState[] spriteStateArr = this.players;
                        Cell cell = this.tiles[i];
                        spriteStateArr[cell.owner - 1].health++;
                    }
                }
                this.cooldown2 = 0;
                for (i = 0; i < 10; i++) {
                    // -128 marks an unused slot, so no deck value should equal it.
                    this.itemIds[i] = -128;
                    this.itemValues2[i] = 0;
                }
                // 덱에 들어 있는 서로 다른 값과 각 값의 개수를 센다
                for (i = 0; i < this.currentDeck.frameCount; i++) {
                    int found = 0;
                    for (i2 = 0; i2 < 10; i2++) {
                        if (this.itemIds[i2] == this.currentDeck.offsetsY[i]) {
                            this.itemValues2[i2]++;
                            // Setting i2 to 10 ends the search after the first match, so each deck
                            // entry is counted once.
                            i2 = 10;
                            found = 1;
                        }
                    }
                    if (found == 0) {
                        int slot = this.cooldown2;
                        this.itemIds[slot] = this.currentDeck.offsetsY[i];
                        this.itemValues2[slot]++;
                        this.cooldown2 = slot + 1;
                    }
                }
                this.nextScene = 10;
                break;
            // This scene repeats the tally from scene 0 and also resets the selection and touch
            // mode, so every return from a sub-screen starts from fresh counts.
            case 10:
                this.roundCounter = 0;
                set_game_touch(5);
                this.bonusTicks3 = 0;
                for (i = 0; i < 3; i++) {
                    this.players[i].health = 0;
                }
                for (i = 1; i < 91; i++) {
                    if (this.tiles[i].owner > 0) {
                        SpriteState[] spriteStateArr = this.players;
                        Cell cell = this.tiles[i];
                        spriteStateArr[cell.owner - 1].health++;
                    }
                }
                this.cooldown2 = 0;
                for (i = 0; i < 10; i++) {
                    this.itemIds[i] = -128;
                    this.itemValues2[i] = 0;
                }
                for (i = 0; i < this.currentDeck.frameCount; i++) {
                    int found = 0;
                    for (i2 = 0; i2 < 10; i2++) {
                        if (this.itemIds[i2] == this.currentDeck.offsetsY[i]) {
                            this.itemValues2[i2]++;
                            i2 = 10;
                            found = 1;
                        }
                    }
                    if (found == 0) {
                        int slot = this.cooldown2;
                        this.itemIds[slot] = this.currentDeck.offsetsY[i];
                        this.itemValues2[slot]++;
                        this.cooldown2 = slot + 1;
                    }
                }
                this.nextScene = 20;
                break;
            case 20:
                for (i = 0; i < 6; i++) {
                    // Each of the first six key codes selects one menu entry. If several are
                    // pressed in the same frame, the highest index wins.
                    if (keyInput.isPressed(this.keyCodes[i], 2)) {
                        initTables();
                        soundPlayer.playEffect(9);
                        this.roundCounter = i;
                        this.keyHeld[0] = 1;
                    }
                }
                // The action fires on the second update after the press (the counter goes 1, then
                // 2). Menu actions therefore run one frame late.
                if (this.keyHeld[0] > 0) {
                    ticks = this.holdCounters[0] + 1;
                    this.holdCounters[0] = ticks;
                    if (ticks > 1) {
                        this.holdCounters[0] = 0;
                        this.keyHeld[0] = 0;
                        switch (this.roundCounter) {
                            case 0:
                                this.cursorCol2 = this.players[0].hitPoints;
                                this.cursorRow2 = this.players[0].speedX;
                                set_game_touch(6);
                                this.nextScene = 30;
                                break;
                            case 1:
                                initTableRow(445, 250, 50, 50);
                                this.nextScene = 40;
                                break;
                            case 2:
                                this.currentSlot = 0;
                                this.animTick2 = 0;
                                this.chainLength = 0;
                                set_game_touch(1);
                                this.nextScene = 50;
                                break;
                            case 3:
                                initTableRow(445, 250, 50, 50);
                                this.nextScene = 60;
                                break;
                            case 4:
                                // Each player's index is taken from xPos-1, so xPos must be 1..3.
                                // After the sort call, whoever is at position 0 of soundVolume
                                // gets rank 3 and position 2 gets rank 1.
                                int[] keyVolume = new int[3];
                                int[] soundVolume = new int[3];
                                int[] ranks = new int[3];
                                for (i = 0; i < 3; i++) {
                                    SpriteState player = this.players[i];
                                    player.historyCount = 0;
                                    keyVolume[i] = player.timer;
                                    soundVolume[i] = player.xPos - 1;
                                    ranks[i] = 3 - i;
                                }
                                GameTimer.sort(0, 2, keyVolume, soundVolume);
                                for (i = 0; i < 3; i++) {
                                    this.players[soundVolume[i]].historyCount = ranks[i];
                                }
                                initTableRow(445, 250, 50, 50);
                                this.nextScene = 70;
                                break;
                            case 5:
                                this.nextScene = 100;
                                break;
                        }
                    }
                }
                break;
            case 30:
                for (i = 0; i < 4; i++) {
                    if (keyInput.isPressed(this.keyCodes[i], 2)) {
                        soundPlayer.playEffect(9);
                        this.bonusTicks3 = i;
                        this.keyHeld[0] = 1;
                    }
                }
                if (this.keyHeld[0] > 0) {
                    ticks = this.holdCounters[0] + 1;
                    this.holdCounters[0] = ticks;
                    if (ticks > 1) {
                        this.holdCounters[0] = 0;
                        this.keyHeld[0] = 0;
                        if (this.bonusTicks3 == 0) {
                            // Key 0 moves up, 1 right, 2 left and 3 down, 4 pixels per step. The
                            // position is clamped to 0..limit-4.
                            this.cursorRow2 -= 4;
                            if (this.cursorRow2 <= 0) {
                                this.cursorRow2 = 0;
                            }
                        }
                        if (this.bonusTicks3 == 1) {
                            this.cursorCol2 += 4;
                            if (this.cursorCol2 >= GameTimer.limitX - 4) {
                                this.cursorCol2 = GameTimer.limitX - 4;
                            }
                        }
                        if (this.bonusTicks3 == 2) {
                            this.cursorCol2 -= 4;
                            if (this.cursorCol2 <= 0) {
                                this.cursorCol2 = 0;
                            }
                        }
                        if (this.bonusTicks3 == 3) {
                            this.cursorRow2 += 4;
                            if (this.cursorRow2 >= GameTimer.limitY - 4) {
                                this.cursorRow2 = GameTimer.limitY - 4;
                            }
                        }
                    }
                }
                this.cursorX3 = this.cursorCol2;
                this.cursorY4 = this.cursorRow2;
                moveCursor(this.cursorX3, this.cursorY4);
                if (keyInput.isPressed(this.keyCodes[4], 2)) {
                    soundPlayer.playEffect(8);
                    this.keyHeld[3] = 1;
                }
                if (this.keyHeld[3] > 0) {
                    ticks = this.holdCounters[3] + 1;
                    this.holdCounters[3] = ticks;
                    if (ticks > 1) {
                        this.holdCounters[3] = 0;
                        this.keyHeld[3] = 0;
                        set_game_touch(5);
                        // Leaving the cursor screen puts the cursor back on player 0's position
                        // before returning to scene 10.
                        this.cursorX3 = this.players[0].hitPoints;
                        this.cursorY4 = this.players[0].speedX;
                        moveCursor(this.cursorX3, this.cursorY4);
                        this.nextScene = 10;
                        break;
                    }
                }
                break;
            case 40:
                if (keyInput.isPressed(this.keyCodes[0], 2)) {
                    soundPlayer.playEffect(8);
                    this.keyHeld[3] = 1;
                }
                if (this.keyHeld[3] > 0) {
                    ticks = this.holdCounters[3] + 1;
                    this.holdCounters[3] = ticks;
                    if (ticks > 1) {
                        this.holdCounters[3] = 0;
                        this.keyHeld[3] = 0;
                        set_game_touch(5);
                        this.nextScene = 10;
                        break;
                    }
                }
                break;
            case 50:
                short s = this.currentDeck.frameCount;
                // An empty deck skips selection: a 1000 timer is started and scene 55 waits for it
                // to finish.
                if (s <= 0) {
                    GameTimer.start(1000);
                    initTables();
                    this.nextScene = 55;
                    break;
                } else if (s > 0) {
                    // Scrolling is only possible with more than three distinct values, and
                    // animTick2 stays within 0..cooldown2-3. For example, 5 distinct values allow
                    // offsets 0, 1 and 2.
                    if (this.cooldown2 - 3 > 0) {
                        if (keyInput.isPressed(this.keyCodes[1], 2)) {
                            soundPlayer.playEffect(9);
                            this.keyHeld[1] = 1;
                        }
                        if (this.keyHeld[1] > 0) {
                            ticks = this.holdCounters[1] + 1;
                            this.holdCounters[1] = ticks;
                            if (ticks > 1) {
                                this.holdCounters[1] = 0;
                                this.keyHeld[1] = 0;
                                ticks = this.animTick2 - 1;
                                this.animTick2 = ticks;
                                if (ticks <= 0) {
                                    this.animTick2 = 0;
                                }
                            }
                        }
                        if (keyInput.isPressed(this.keyCodes[2], 2)) {
                            soundPlayer.playEffect(9);
                            this.keyHeld[2] = 1;
                        }
                        if (this.keyHeld[2] > 0) {
                            ticks = this.holdCounters[2] + 1;
                            this.holdCounters[2] = ticks;
                            if (ticks > 1) {
                                this.holdCounters[2] = 0;
                                this.keyHeld[2] = 0;
                                ticks = this.animTick2 + 1;
                                this.animTick2 = ticks;
                                if (ticks > this.cooldown2 - 3) {
                                    this.animTick2 = this.cooldown2 - 3;
                                }
                            }
                        }
                    }
                    if (keyInput.isPressed(this.keyCodes[3], 2)) {
                        soundPlayer.playEffect(8);
                        this.keyHeld[3] = 1;
                    }
                    if (this.keyHeld[3] > 0) {
                        ticks = this.holdCounters[3] + 1;
                        this.holdCounters[3] = ticks;
                        if (ticks > 1) {
                            this.holdCounters[3] = 0;
                            this.keyHeld[3] = 0;
                            set_game_touch(5);
                            this.nextScene = 10;
                        }
                    }
                    i = 0;
                    // Keys 4..6 pick one of three visible slots, and the loop stops at a slot past
                    // the last distinct value. The last key pressed in range wins.
                    while (i < 3) {
                        if (keyInput.isPressed(this.keyCodes[i + 4], 2)) {
                            if (i > this.cooldown2 - 1) {
                                break;
                            }
                            this.chainLength = i;
                        }
                        i++;
                    }
                    // The selected entry is the visible slot plus the scroll offset. For example,
                    // slot 1 at offset 2 selects entry 3.
                    this.currentSlot = this.chainLength + this.animTick2;
                    break;
                }
                break;
            case 55:
                if (!GameTimer.isRunning()) {
                    this.messageBox.close();
                    this.nextScene = 100;
                    break;
                }
                break;
            case 60:
                if (keyInput.isPressed(this.keyCodes[0], 2)) {
                    soundPlayer.playEffect(8);
                    this.keyHeld[3] = 1;
                }
                if (this.keyHeld[3] > 0) {
                    ticks = this.holdCounters[3] + 1;
                    this.holdCounters[3] = ticks;
                    if (ticks > 1) {
                        this.holdCounters[3] = 0;
                        this.keyHeld[3] = 0;
                        set_game_touch(5);
                        this.nextScene = 10;
                        break;
                    }
                }
                break;
            case 70:
                if (keyInput.isPressed(this.keyCodes[0], 2)) {
                    soundPlayer.playEffect(8);
                    this.keyHeld[3] = 1;
                }
                if (this.keyHeld[3] > 0) {
                    ticks = this.holdCounters[3] + 1;
                    this.holdCounters[3] = ticks;
                    if (ticks > 1) {
                        this.holdCounters[3] = 0;
                        this.keyHeld[3] = 0;
                        set_game_touch(5);
                        this.nextScene = 10;
                        break;
                    }
                }
                break;
            case 90:
                this.nextScene = 100;
                break;
            // Returning true is the only way out of this state machine; every other scene returns
            // false.
            case 100:
                this.cursorMode = 150;
                initTables();
                touchPoint.mode = 10;
                return true;
        }
        return false;
    }

    /**
     * 네트워크 연결 여부에 따라 배너 광고의 높이와 표시 상태를 갱신한다.
     */
    public final void checkNetwork() {
        // The banner height is read on every call, so a change in gameState2.bannerHeight takes
        // effect at the next check.
        this.clockFrame = this.gameState2.bannerHeight;
        // "connectivity" is the connectivity service name. getActiveNetworkInfo returns null when
        // there is no active network, which counts as offline.
        NetworkInfo networkInfo = ((ConnectivityManager) this.gameState2.activity.getSystemService("connectivity")).getActiveNetworkInfo();
        boolean isConnected;
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            isConnected = true;
        } else {
            isConnected = false;
        }
        if (isConnected) {
            this.autoSaveEnabled = 1;
            lastNetworkTime = System.currentTimeMillis();
            Graphics.setBannerHeight(this.clockFrame);
            this.gameState2.showBannerAsync();
            return;
        }
        // When offline, the banner height is set to 0 and the banner is hidden.
        Graphics.setBannerHeight(0);
        this.gameState2.hideBannerAsync();
        this.autoSaveEnabled = 0;
    }

    /**
     * 설정 화면의 입력(배경음 켜기/끄기, 볼륨 조절)과 화면 전환 연출을 처리한다.
     */
    public final void handleState() {
        switch (this.counter) {
            case 0:
                this.counter = 10;
                InputState.setActiveKeys(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
                int[] iArr = new int[10];
                int[] iArr2 = new int[10];
                int[] iArr3 = new int[10];
                int[] iArr4 = new int[10];
                // Only entries 0 and 3..6 are set here; the other entries stay at zero size.
                iArr[0] = -Graphics.marginX;
                iArr2[0] = Graphics.marginY;
                iArr4[0] = 0;
                iArr3[0] = 0;
                iArr[3] = Graphics.originX + 160;
                iArr2[3] = Graphics.originY + 80;
                iArr3[3] = 100;
                iArr4[3] = 70;
                // Area 4 sits 220 pixels right of area 3. With originX 0, area 3 starts at 160 and
                // area 4 at 380, each 100 wide.
                iArr[4] = (iArr[3] + 200) + 20;
                iArr2[4] = iArr2[3];
                iArr3[4] = 100;
                iArr4[4] = 70;
                iArr[5] = Graphics.originX + 100;
                iArr2[5] = Graphics.originY + 275;
                iArr3[5] = 100;
                iArr4[5] = 40;
                iArr[6] = Graphics.originX + 380;
                iArr2[6] = iArr2[5];
                iArr3[6] = 100;
                iArr4[6] = 40;
                Graphics.setRects(iArr, iArr2, iArr3, iArr4);
                InputState.setTouchRects(Graphics.rectX, Graphics.rectY, Graphics.rectW, Graphics.rectH);
                return;
            case 10:
                if (keyInput.isTouched(4)) {
                    this.score2 = 0;
                    this.holdCount = 1;
                }
                if (keyInput.isTouched(5)) {
                    this.score2 = 1;
                    this.holdCount = 1;
                }
                // A touch on area 4 or 5 starts the counter at 1, and the choice takes effect once
                // it passes 3 (1, 2, 3, 4), three updates later.
                if (this.holdCount > 0) {
                    int holdTicks = this.holdCount + 1;
                    this.holdCount = holdTicks;
                    if (holdTicks > 3) {
                        // Choice 0 saves the settings and leaves via scene 90. Choice 1 goes to
                        // scene 80, which puts music and volume back from paused2, score and
                        // lives.
                        if (this.score2 == 0) {
                            saveSettings();
                            this.counter = 90;
                            soundPlayer.playEffect(9);
                            return;
                        }
                        this.counter = 80;
                        soundPlayer.playEffect(9);
                        return;
                    }
                }
                if (keyInput.isTouched(2) || keyInput.isTouched(3)) {
                    soundPlayer.playEffect(9);
                    if (keyInput.isTouched(2)) {
                        this.visible = true;
                    }
                    if (keyInput.isTouched(3)) {
                        this.visible = false;
                    }
                    if (this.visible) {
                        soundPlayer.musicEnabled = true;
                        if (this.isBusy) {
                            soundPlayer.playMusic(0, true, false);
                        } else {
                            soundPlayer.playMusic(1, true, false);
                        }
                    } else {
                        soundPlayer.stopMusic();
                        soundPlayer.musicEnabled = false;
                    }
                }
                // The slider responds only while offsetX2 is positive and bossCount is zero.
                if (this.offsetX2 > 0 && this.bossCount == 0) {
                    int touchX = InputState.touchX;
                    int touchY = InputState.touchY;
                    // 볼륨 슬라이더 영역 안을 터치했을 때만 볼륨을 바꾼다
                    boolean inside = touchX >= 0 && touchY >= 155 && touchX < 480 && touchY < 220;
                    if (inside) {
                        if (touchX < 111) {
                            touchX = 111;
                        }
                        if (touchX > 342) {
                            touchX = 342;
                        }
                        // touchX is clamped to 111..342, so stepCount runs 0..231. For example,
                        // armor 33 and a touch at x=342 give 231 / 33 = 7 as the new volume. armor
                        // must be nonzero before this runs, or the division throws.
                        this.stepCount = (touchX - 72) - 39;
                        this.difficulty = (byte) (this.stepCount / this.armor);
                        // Stream 3 is AudioManager.STREAM_MUSIC, and flags 0 change the volume
                        // without showing the system volume UI.
                        LoveMemories.audioManager.setStreamVolume(3, this.difficulty, 0);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 80:
                this.counter = 95;
                // This reapplies the music on/off state the same way the toggle above does, so
                // both paths start or stop the same track.
                this.visible = this.paused2;
                if (this.visible) {
                    soundPlayer.musicEnabled = true;
                    if (this.isBusy) {
                        soundPlayer.playMusic(0, true, false);
                    } else {
                        soundPlayer.playMusic(1, true, false);
                    }
                } else {
                    soundPlayer.stopMusic();
                    soundPlayer.musicEnabled = false;
                }
                GameTimer.optionValue = this.score;
                this.difficulty = (byte) this.lives;
                return;
            case 90:
                float[] fArr = this.scale;
                // Starting from 1.0, the scale passes 1.5 on the third update (1.2, 1.4, 1.6),
                // which ends the transition. Index 0 is used on the save path and index 1 on the
                // cancel path.
                fArr[0] = fArr[0] + 0.2f;
                if (this.scale[0] > 1.5f) {
                    this.counter = 99;
                    return;
                }
                return;
            case 95:
                fArr = this.scale;
                fArr[1] = fArr[1] + 0.2f;
                if (this.scale[1] > 1.5f) {
                    this.counter = 99;
                    return;
                }
                return;
            case 99:
                // isBusy selects both the music track and the next play mode.
                if (this.isBusy) {
                    setPlayMode(playModeA, true);
                    menuState = 10;
                } else {
                    setPlayMode(playModeB, false);
                    initTables();
                    this.cursorMode = 150;
                    touchPoint.mode = 10;
                    menuState = 20;
                }
                // Counter 100 falls through to the default case, so later calls do nothing until
                // counter is reset.
                this.counter = 100;
                return;
            default:
                return;
        }
    }

}
