package game;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import platform.Graphics;
import platform.KeyInput;
import platform.SoundPlayer;
import ui.Point;
import util.WaitTimer;

/**
 * Game surface whose update() advances one frame of a state machine chosen by frameCounter2.
 * States 18, 300, 350 and 400 run their own sub-state machines in bufferIndex, battleState,
 * pendingTimer and comboCount, and each one hands control back to state 20 when it finishes.
 */
public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {

        public static SceneData scene;

        public static boolean paused4;

        public static SoundPlayer soundPlayer = new SoundPlayer();

        public static KeyInput keyInput = new KeyInput();

        public static Graphics painter = new Graphics();

        public static WaitTimer timer = new WaitTimer();

        public static TextBox dataStore = new TextBox();

        public static int frameCounter2 = 0;

        public static int level = 1;

        public static final String[] entryNames;

        public static int[] boardX;

        public static int[] boardY;

        public static ShuffleIndex poolA;

        public static final int[] lookupTable;

        public int boardWidth;
        public int boardHeight;
        public String label;
        public int cursorX2;
        public int messageId;
        public StageMap stageMap;
        public int cursorX3;
        public int cursorY4;
        public int monsterType;

        public int tick_time = 1;
        public byte setx_event = 3;

        public byte[] fighting_robot = new byte[1];
        public byte[] battlebg = new byte[1];
        public int count = 0;
        public boolean isexit = false;
        public int reboot_count = 0;

        public int room_state = 0;

        public int battle_main_count = 0;
        public float[] panelcard_text = {1.0f, 1.0f};
        public int fastRebootCount = 0;
        public int fight_count = 0;
        public int roundCount = 0;
        public int waitCount = 0;
        public int scrollCount = 0;
        public int idleCount = 0;

        /**
         * These are indexed by key slot. keyCount marks a pending press and keyStateCnt counts the
         * frames before it acts.
         */
        public int[] keyCount = new int[5];
        public int[] keyStateCnt = new int[5];
        public int[] keyCheckCnt = new int[5];
        public boolean isEvent = false;

        /**
         * The key slots are: 0 and 1 yes and no (1 also up), 2 down, 3 back, and 4 to 6 the three
         * options.
         */
        public final int[] batt_key_code = {5, 3, 0, 11, 7, 1, 9};

        public int[] iteminfo = new int[10];

        public DialogBox messageBox = new DialogBox();

        public StringBuffer textBuffer = new StringBuffer(32);

        public boolean load_over = false;

        public MenuPanel animator = new MenuPanel();

        public boolean flashFlag = true;

        public boolean in_delay = false;

        public boolean delay_state = false;

        public Buffer cursor = new Buffer();
        public int gold = 0;
        public int bombs = 0;
        public int daysLeft = 365;
        public int stage = 0;

        public int bonusA2 = 0;
        public int colCount2 = 0;
        public int bonusA3 = 0;
        public int bonusB2 = 0;

        public int bonusC = 0;
        public int enemyCount = 0;

        /**
         * A 7 by 13 grid of 91 cells.
         */
        public Cell[] tiles = new Cell[7 * 13];

        public SpriteState[] players = new SpriteState[3];

        public int activeIndex = 0;

        public Point[] actionSlots = new Point[3];

        public SpriteState bullet = new SpriteState();

        public int drawPhase = 0;

        public int[] cursorSlots = new int[3];
        public int state = 0;
        public int barValue = 0;
        public int comboCount = 0;

        public int cursorY = 0;
        public SpriteState bossSprite = null;
        public SpriteState activeSprite = null;
        public int choice = 0;
        public int choiceIdx = 0;

        public int[] cardIds = new int[3];
        public int comboCount2 = 0;
        public int blinkTimer = 0;
        public int battleState = 0;

        public int animTick = 0;
        public int currentSlot = 0;

        public int animTick2 = 0;

        public int targetSlot = 0;
        public int currentId = 0;
        public int chainLength = 0;
        public SpriteState currentPlayer = null;
        public int cooldown2 = 0;
        public int bonus2 = 0;
        public int[] itemIds = new int[10];
        public int[] itemValues2 = new int[10];
        /**
         * Confirmation frame counter shared by the item and card menus, left at 5 after each
         * confirm.
         */
        public int turnCount = 1;

        public int[] curveX = {45, 78, 95, 112, 138, 159, 175, 182, 199, 213, 233, 256, 267, 288, 311, 329};

        public int[] curveY = {0, -23, -56, -30, -15, -5, -14, -30, -50, -21, -65, -30, -10, 0, -25, -15};
        /**
         * The reset source for curveX, and baseY2 is the reset source for curveY; all four arrays
         * must stay 16 long.
         */
        public int[] levelThresholds = {45, 78, 95, 112, 138, 159, 175, 182, 199, 213, 233, 256, 267, 288, 311, 329};
        public int[] baseY2 = {0, -23, -56, -30, -15, -5, -14, -30, -50, -21, -65, -30, -10, 0, -25, -15};

        public byte[] nameBuffer = new byte[20];
        public int bufferIndex = 0;
        public int[] axisX = new int[3];
        public int[] axisY = new int[3];
        public int[] axisZ = new int[3];
        public int bonusA4 = 0;
        public final int[] emitterOffsets = {6, 8, 10};
        public int bonusB4 = 0;
        public int eventCounter = 0;
        public int pendingTimer = 0;
        public int selectedPlayer = 0;
        public int labelSlot = 0;
        public int lastKey = 0;
        public int candidateCount = 0;
        public int[] candidates = new int[2];
        public String[] textParts = new String[5];
        public int textId3 = 0;
        public int blinkFrame2 = 0;
        public int pageFlags = 0;
        public int[] moveData = new int[6];
        public int cursorIndex = 0;
        public int dropTimer = 0;
        public int pageRows = 0;
        /**
         * A fixed 28-day February, indexed by stage - 1.
         */
        public final int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        public SurfaceHolder surfaceHolder;

        /**
         * Runs one frame. Waits are done by staying in a state across calls, never by blocking, so
         * every branch has to return quickly.
         */
        public final void update() {
                boolean finished = false;

                // delayed return to mode 0
                if (pageRows != 0) {
                        // The value 10 waits one extra call as 20, and the return to mode 0 with
                        // message 1 happens on the call after that. This runs even while paused or
                        // delayed.
                        switch (pageRows) {
                                case 10:
                                        pageRows = 20;
                                        break;
                                case 20:
                                        setMode(0);
                                        uiHandler.sendEmptyMessage(1);
                                        pageRows = 0;
                                        break;
                        }
                }

                // Everything below freezes while paused or delayed, including timers that are
                // polled rather than driven.
                if (paused4 || in_delay) return;

                switch (frameCounter2) {
                        case 0:
                                clearCache();

                                // The first five entries of each static array are filled from
                                // DataTables, so each array must hold at least five.
                                for (int i = 0; i < 5; i++) {
                                        entryNames[i] = DataTables.ordinalNames[i];
                                        boardX[i] = DataTables.versionOffsets[i];
                                        boardY[i] = DataTables.versionValues[i];
                                }
                                loadSaveData();

                                // Each of the three save slots is loaded once into cursorSlots.
                                cursorSlots[0] = loadGame(0);
                                cursorSlots[1] = loadGame(1);
                                cursorSlots[2] = loadGame(2);

                                frameCounter2 = 5;
                                break;

                        case 5:
                                // The game stays here every frame until load_over becomes true.
                                if (load_over) {
                                        dropTimer = 0;
                                        cursorIndex = 0;
                                        setPlayMode(level, true);
                                        // update() has no branch for 10, so it does nothing while
                                        // frameCounter2 stays 10.
                                        frameCounter2 = 10;
                                }
                                break;

                        case 18:
                                switch (bufferIndex) { // sub-state
                                        case 0:
                                                activeIndex = 0;
                                                for (int i = 0; i < 3; i++) {
                                                        // axisY starts in identity order 0, 1, 2, and the
                                                        // shuffle below reorders it.
                                                        axisX[i] = 3 - i;
                                                        axisY[i] = i;
                                                }
                                                animator.begin(1);

                                                bufferIndex = 10;
                                                break;
                                        case 10:
                                                if (animator.isDone()) {

                                                        dataStore.textColor = painter.rgb(0xFF, 0xFF, 0xFF);
                                                        dataStore.shadowColor = painter.rgb(0, 0, 0xFA);
                                                        dataStore.setupFromId(1, 60, 98, 360, 312, 536);
                                                        MainGame.initLayout();

                                                        bufferIndex = 15;
                                                }

                                                break;

                                        case 15:
                                                if (dataStore.isHidden()) {
                                                        dataStore.reset();
                                                        bufferIndex = 20;
                                                }
                                                break;

                                        case 20: // shuffle the player order
                                                for (int i = 0; i < 3; i++)
                                                        axisZ[i] = poolA.next();

                                                // The three fresh draws from poolA are the sort
                                                // keys, and axisY is reordered along with them over
                                                // indexes 0..2. axisY must still hold the values set
                                                // in sub-state 0.
                                                WaitTimer.sortByKeys(0, 2, axisZ, axisY);
                                                timer.start(1000);
                                                bufferIndex = 21;
                                                break;

                                        case 21:
                                                if (timer.isWaiting()) break;
                                                for (int i = 0; i < 3; i++) {
                                                        // Slots are filled from the end of axisY: axisY {1,
                                                        // 0, 2} puts players 2, 0 and 1 into slots 0, 1 and
                                                        // 2. The Point objects in actionSlots must already
                                                        // exist, because the field only allocates the array.
                                                        actionSlots[i].value = players[axisY[2 - i]];
                                                }

                                                // The cursor starts at the first slot's sprite,
                                                // using its hitPoints and speedX as coordinates.
                                                cursorX3 = ((SpriteState) actionSlots[0].value).hitPoints;
                                                cursorY4 = ((SpriteState) actionSlots[0].value).speedX;
                                                moveCursor(cursorX3, cursorY4);
                                                bufferIndex = 25;
                                                break;

                                        case 25:
                                                // Two one-second waits run back to back, about two
                                                // seconds in all before play starts.
                                                timer.start(1000);
                                                bufferIndex = 30;
                                                break;
                                        case 30:
                                                if (timer.isWaiting()) break;

                                                timer.start(1000);
                                                bufferIndex = 40;
                                                break;
                                        case 40:
                                                if (timer.isWaiting()) break;
                                                bufferIndex = 80;
                                                break;

                                        case 80:
                                        case 100:
                                                // Resetting bufferIndex lets state 18 replay from
                                                // its first step next time.
                                                bufferIndex = 0;

                                                // curveX and curveY are restored from
                                                // levelThresholds and baseY2, which start with the
                                                // same values. This undoes any changes made during
                                                // the previous round.
                                                for (int i = 0; i < 16; i++) {
                                                        curveX[i] = levelThresholds[i];
                                                        curveY[i] = baseY2[i];
                                                }

                                                frameCounter2 = 20;
                                                break;
                                }

                                break;

                        case 19:
                                if (animator.isDone()) {
                                        frameCounter2 = 20;
                                }

                                break;

                        case 20:
                                // State 20 is the hub that every sub-state machine returns to.
                                stepGame();

                                break;

                        case 300:
                                switch (battleState) {
                                        case 0: // prepare
                                                animTick = 0;
                                                currentSlot = 0;
                                                animTick2 = 0;
                                                messageId = 0;
                                                currentId = 0;
                                                this.chainLength = 0;
                                                cursorIndex = 0;
                                                comboCount2 = 0;
                                                bonus2 = 0;
                                                // A frameCount outside 1..10 skips the item menu.
                                                // After a one-second wait it leaves through
                                                // set_game_touch(10), which never sets state to 100.
                                                if (currentPlayer.frameCount <= 0 || currentPlayer.frameCount > 10) {
                                                        timer.start(1000);
                                                        battleState = 55;
                                                        break;
                                                }
                                                battleState = 10;
                                                break;

                                        case 10: // group equal items and count them
                                                cooldown2 = 0;
                                                for (int i = 0; i < 10; i++) {
                                                        // -128 marks an unused entry. The tables hold 10
                                                        // entries, which is why the prepare step turns away
                                                        // a frameCount above 10.
                                                        itemIds[i] = -128;
                                                        itemValues2[i] = 0;
                                                }

                                                // Each offsetsY value either raises the count of an
                                                // equal entry already in itemIds or is appended at
                                                // cooldown2, so cooldown2 ends as the number of
                                                // distinct values. Example: offsetsY {4, 7, 4} gives
                                                // itemIds {4, 7, -128, ...}, itemValues2 {2, 1, 0,
                                                // ...} and cooldown2 2.
                                                for (int i = 0, j, new_index; i < currentPlayer.frameCount; i++) {
                                                        new_index = 0;
                                                        for (j = 0; j < 10; j++) {
                                                                if (itemIds[j] == currentPlayer.offsetsY[i]) {
                                                                        itemValues2[j]++;
                                                                        j = 10;  //jump for
                                                                        new_index = 1;
                                                                }
                                                        }

                                                        if (new_index == 0) {
                                                                itemIds[cooldown2] = currentPlayer.offsetsY[i];
                                                                itemValues2[cooldown2]++;
                                                                cooldown2++;
                                                        }
                                                }

                                                set_game_touch(1);
                                                battleState = 20;
                                                break;

                                        case 20: // set item
                                                if (currentPlayer.frameCount <= 0) {
                                                        timer.start(1000);
                                                        battleState = 55;
                                                        break;
                                                }
                                                if (currentPlayer.frameCount > 0) {
                                                        // Up and down only scroll when there are more than
                                                        // three groups. animTick2 is the offset of the first
                                                        // visible entry and stays within 0..cooldown2-3, so
                                                        // with 5 groups it ranges over 0..2.
                                                        if (cooldown2 - 3 > 0) {
                                                                if (keyInput.check(batt_key_code[1], 2)) { //UP
                                                                        soundPlayer.playEffect(9);
                                                                        keyCount[1] = 1;

                                                                }

                                                                // A press only sets keyCount. The move happens once
                                                                // keyStateCnt passes 1, which is one frame after the
                                                                // press, and both counters are then cleared.
                                                                if (keyCount[1] > 0) {
                                                                        if (++keyStateCnt[1] > 1) {
                                                                                keyStateCnt[1] = 0;
                                                                                keyCount[1] = 0;
                                                                                if (--animTick2 <= 0) {
                                                                                        animTick2 = 0;
                                                                                }
                                                                        }
                                                                }

                                                                if (keyInput.check(batt_key_code[2], 2)) { // curs down
                                                                        soundPlayer.playEffect(9);
                                                                        keyCount[2] = 1;
                                                                }

                                                                if (keyCount[2] > 0) {
                                                                        if (++keyStateCnt[2] > 1) {
                                                                                keyStateCnt[2] = 0;
                                                                                keyCount[2] = 0;
                                                                                if (++animTick2 > (cooldown2 - 3)) {
                                                                                        animTick2 = (cooldown2 - 3);
                                                                                }
                                                                        }
                                                                }
                                                        }

                                                        if (keyInput.check(batt_key_code[3], 2)) { //back
                                                                soundPlayer.playEffect(8);
                                                                keyCount[3] = 1;
                                                        }

                                                        if (keyCount[3] > 0) {
                                                                if (++keyStateCnt[3] > 1) {
                                                                        keyStateCnt[3] = 0;
                                                                        keyCount[3] = 0;

                                                                        battleState = 80;
                                                                }
                                                        }

                                                        for (int i = 0; i < 3; i++) {
                                                                if (keyInput.check(batt_key_code[i + 4], 2)) { // opt
                                                                        // An option beyond the last group ends the scan, so
                                                                        // with two groups the third option key does nothing.
                                                                        if (i > (cooldown2 - 1)) {
                                                                                break;
                                                                        }

                                                                        this.chainLength = i;
                                                                        // The first press of an option only moves the cursor
                                                                        // to it; pressing the same option again confirms it.
                                                                        if (cursorIndex == this.chainLength) {

                                                                                soundPlayer.playEffect(9);

                                                                                initTables();
                                                                                keyCount[0] = 1;
                                                                        } else {
                                                                                cursorIndex = this.chainLength;
                                                                        }
                                                                }
                                                        }

                                                        if (keyCount[0] > 0) { // opt 0
                                                                // Confirmation waits until turnCount passes 6. It
                                                                // starts at 1, so the first confirm takes six
                                                                // frames. It is then left at 5, so later confirms
                                                                // take two.
                                                                if (++turnCount > 6) {
                                                                        keyCount[0] = 0;
                                                                        turnCount = 5;

                                                                        currentSlot = this.chainLength + animTick2;
                                                                        set_game_touch(9);
                                                                        battleState = 30; //next
                                                                }
                                                        }


                                                        // This is recomputed every frame so that scrolling
                                                        // changes the selection. currentSlot indexes
                                                        // itemIds, not the visible row: option 1 with
                                                        // animTick2 at 2 selects entry 3.
                                                        currentSlot = this.chainLength + animTick2;
                                                }
                                                break;

                                        case 30: // use item
                                                for (int i = 0; i < 2; i++) {
                                                        if (keyInput.check(batt_key_code[i], 2)) { //opt yes,no
                                                                soundPlayer.playEffect(9);

                                                                animTick = i;
                                                                keyCount[0] = 1;
                                                        }
                                                }

                                                if (keyCount[0] > 0) {
                                                        if (++keyStateCnt[0] > 1) {
                                                                keyStateCnt[0] = 0;
                                                                keyCount[0] = 0; // clear
                                                                // animTick 0 is the yes key in slot 0. Any other
                                                                // answer returns to the item list without resetting
                                                                // the cursor or the scroll offset.
                                                                if (animTick == 0) {
                                                                        battleState = 40;
                                                                } else {
                                                                        animTick = 0;
                                                                        set_game_touch(1);
                                                                        battleState = 20; // set item
                                                                }
                                                        }
                                                }
                                                break;

                                        case 40: // use item

                                                // currentId is the item value itself and is used as
                                                // a row of trainerRecords. Columns 0..2 give the
                                                // outcome for each targetSlot, column 3 the gain and
                                                // column 4 the loss.
                                                currentId = itemIds[currentSlot];

                                                // targetSlot must be at least 1. The outcome 0, 1 or
                                                // 2 picks the message, and a targetSlot of 2 or 3
                                                // shifts it by 256 or 384, so targetSlot 3 with
                                                // outcome 1 gives message 507. Any other outcome
                                                // keeps messageId at 0 from the prepare step.
                                                comboCount2 = DataTables.trainerRecords[currentId][targetSlot - 1];
                                                int atr_id = (targetSlot == 2) ? 256 : ((targetSlot == 3) ? 384 : 0);

                                                switch (comboCount2) {
                                                        case 0:
                                                                messageId = atr_id + 125;
                                                                break;

                                                        case 1:
                                                                messageId = atr_id + 123;
                                                                break;

                                                        case 2:
                                                                messageId = atr_id + 124;
                                                                break;
                                                }


                                                dataStore.textColor = painter.rgb(0xFF, 0xFF, 0xFF);
                                                dataStore.shadowColor = painter.rgb(0, 0, 0xFF);

                                                dataStore.setupFromId(messageId, 22, 220, 432, 120, 536);
                                                MainGame.initLayout();
                                                battleState = 50;
                                                break;

                                        case 50: // use item
                                                if (dataStore.isHidden()) {
                                                        dataStore.reset();
                                                        // The used item is removed only after its message
                                                        // box has closed, and before the score is changed.
                                                        removeAt(currentSlot, currentPlayer);

                                                        if (comboCount2 == 1) {
                                                                bonus2 = DataTables.trainerRecords[currentId][3];
                                                                // The score index is targetSlot minus 2, so
                                                                // targetSlot 2 scores index 0. A neutral outcome
                                                                // still calls addPlayerScore, with 0.
                                                                addPlayerScore(targetSlot - 2, bonus2);
                                                        } else if (comboCount2 == 2) {
                                                                bonus2 = DataTables.trainerRecords[currentId][4];
                                                                addPlayerScore(targetSlot - 2, -bonus2);
                                                        } else {
                                                                bonus2 = 0;
                                                                addPlayerScore(targetSlot - 2, 0);
                                                        }

                                                        timer.start(1000);
                                                        battleState = 60;
                                                }
                                                break;

                                        case 55:
                                                if (timer.isWaiting())
                                                        break;

                                                battleState = 80;
                                                break;
                                        case 60:
                                                if (timer.isWaiting())
                                                        break;

                                                battleState = 90;
                                                break;

                                        case 80:
                                                set_game_touch(10);
                                                battleState = 100;
                                                break;
                                        case 90:

                                                // Only the path where an item was used sets state to
                                                // 100; the back and empty paths end through
                                                // set_game_touch(10) instead.
                                                state = 100;
                                                battleState = 100;
                                                break;

                                        case 100:
                                                finished = true;
                                                break;
                                }

                                if (finished) {
                                        frameCounter2 = 20;
                                }
                                break;

                        case 350:
                                switch (pendingTimer) {
                                        case 0: // prepare
                                                labelSlot = 0;
                                                lastKey = 0;
                                                blinkFrame2 = 0;
                                                boardHeight = 0;
                                                boardWidth = 0;
                                                textId3 = 0;
                                                pageFlags = 0;
                                                bonus2 = 0;

                                                candidateCount = 0;
                                                // Players 1 and 2 are candidates when their variant
                                                // is positive; players[0] is never one.
                                                for (int i = 0; i < 2; i++)
                                                        if (players[i + 1].variant > 0)
                                                                candidates[candidateCount++] = i + 1;

                                                // With two candidates the player is asked to pick;
                                                // with one it is taken directly.
                                                if (candidateCount > 1)
                                                {
                                                        set_game_touch(16);
                                                        pendingTimer = 5;
                                                } else
                                                {
                                                        selectedPlayer = candidates[candidateCount - 1];
                                                        pendingTimer = 6;
                                                }
                                                break;

                                        case 5:
                                                for (int i = 0; i < 2; i++) {
                                                        if (keyInput.check(batt_key_code[i], 2)) {
                                                                soundPlayer.playEffect(9);
                                                                labelSlot = i;
                                                                // keyStateCnt[0] works as a plain flag here, so the
                                                                // pick is acted on in the same frame as the key.
                                                                keyStateCnt[0] = 1;
                                                        }
                                                }

                                                if (keyStateCnt[0] > 0) {
                                                        keyStateCnt[0] = 0;
                                                        selectedPlayer = candidates[labelSlot];
                                                        pendingTimer = 6;
                                                }

                                                break;

                                        case 6:
                                                // cursor.id becomes 22 for player 1 and 23 for
                                                // player 2.
                                                cursor.id = 21 + selectedPlayer;
                                                cursor.frame = 0;
                                                // players[0].pathB is indexed by candidate minus 1,
                                                // and its value is used as a row of shapeRecords.
                                                int id = players[0].pathB[selectedPlayer - 1];

                                                monsterType = DataTables.shapeRecords[id][8];

                                                // moveData[0] and moveData[1] hold monsterType and
                                                // monsterType + 1. The random pick below indexes
                                                // them, so it must return 0 or 1. The picked value
                                                // plus 128 becomes the text id.
                                                for (int i = 0; i < 2; i++)
                                                        moveData[i] = monsterType + i;

                                                id = nextRandom(2);

                                                textId3 = moveData[id];
                                                // Both fields get the time limit in frames.
                                                // boardWidth counts down while waiting for a choice
                                                // and boardHeight keeps the start value; a record
                                                // value of 4 gives 60 frames.
                                                boardHeight = boardWidth = DataTables.encounterRecords[monsterType][1] * 15;

                                                pendingTimer = 7;
                                                break;

                                        case 7: // split the event text at its "%Q" markers, at most four parts
                                                String text = dataStore.getText(textId3 + 128);
                                                // The first pass only counts "%Q" markers. A '%' as
                                                // the last character ends the scan, and a '%'
                                                // followed by anything else stays part of the text.
                                                int partCount = 0;
                                                if (text != null) {
                                                        char[] chars = text.toCharArray();
                                                        for (int i = 0; i < chars.length; i++) {
                                                                if (chars[i] == '%') {
                                                                        if (i + 1 >= chars.length) {
                                                                                break;
                                                                        }
                                                                        if (chars[i + 1] == 'Q') {
                                                                                partCount++;
                                                                                i++;
                                                                        }
                                                                }
                                                        }
                                                }
                                                if (partCount > 4) {
                                                        partCount = 4;
                                                }
                                                // With no markers textParts is left as it was, and
                                                // the dialog below shows whatever textParts[0]
                                                // already held.
                                                if (partCount > 0) {
                                                        // Part k is the text between the end of marker k-1
                                                        // and marker k, so the text after the last marker is
                                                        // never stored. Example: "A%QB%QC" gives partCount 2
                                                        // and textParts {"A", "B"}, and "C" is dropped.
                                                        for (int part = 0; part < partCount; part++) {
                                                                String piece = null;
                                                                if (text != null) {
                                                                        char[] chars = text.toCharArray();
                                                                        int found = 0;
                                                                        int start = 0;
                                                                        for (int i = 0; i < chars.length; i++) {
                                                                                if (chars[i] == '%') {
                                                                                        if (i + 1 >= chars.length) {
                                                                                                break;
                                                                                        }
                                                                                        if (chars[i + 1] == 'Q') {
                                                                                                if (part == found) {
                                                                                                        piece = text.substring(start, i);
                                                                                                        break;
                                                                                                }
                                                                                                found++;
                                                                                                start = i + 2;
                                                                                                i++;
                                                                                        }
                                                                                }
                                                                        }
                                                                }
                                                                textParts[part] = piece;
                                                        }
                                                }
                                                animator.begin(6);
                                                pendingTimer = 10;
                                                break;

                                        case 10:
                                                if (animator.isDone()) {
                                                        animator.begin(5);
                                                        pendingTimer = 11;
                                                }
                                                break;

                                        case 11:
                                                if (animator.isDone()) {
                                                        barValue = 230;
                                                        pendingTimer = 12;
                                                }
                                                break;

                                        case 12:
                                                // barValue drops from 230 by 50 per frame (180, 130,
                                                // 80, 30) and is clamped to 0 on the fifth frame.
                                                if ((barValue -= 50) <= 0) {
                                                        barValue = 0;
                                                        pendingTimer = 15;
                                                }
                                                break;

                                        case 15:
                                                String firstPart = textParts[0];
                                                dataStore.textColor = painter.rgb(0xFF, 0xFF, 0xFF);
                                                dataStore.shadowColor = painter.rgb(0, 0, 0xFF);
                                                dataStore.setupFromText(firstPart, 24, 200, 432, 120, 536);
                                                MainGame.initLayout();
                                                pendingTimer = 16;
                                                break;

                                        case 16:
                                                if (dataStore.isHidden()) {
                                                        dataStore.reset();
                                                        set_game_touch(17);
                                                        pendingTimer = 20;
                                                }
                                                break;

                                        case 20: // count down while waiting for a choice
                                                // blinkFrame2 cycles through 0 to 4.
                                                if (++blinkFrame2 > 4) {
                                                        blinkFrame2 = 0;
                                                }

                                                // Running out of time records pageFlags 0, meaning
                                                // no answer, and the choice is scored after a
                                                // one-second wait.
                                                if (--boardWidth <= 0) {
                                                        pageFlags = 0;
                                                        timer.start(1000);
                                                        pendingTimer = 25;
                                                }

                                                for (int i = 0; i < 3; i++)
                                                {
                                                        if (keyInput.check(batt_key_code[i], 2)) {
                                                                soundPlayer.playEffect(9);
                                                                lastKey = i;
                                                                keyStateCnt[0] = 1;
                                                                initTables();
                                                        }
                                                }

                                                // A key pressed on the frame the time runs out still
                                                // counts, because this later assignment sends the
                                                // state straight to 30. pageFlags becomes 1..3 for
                                                // keys 0..2.
                                                if (keyStateCnt[0] > 0) {
                                                        pageFlags = lastKey + 1;
                                                        pendingTimer = 30;
                                                }

                                                break;

                                        case 25:
                                                if (!timer.isWaiting()) {
                                                        pendingTimer = 30;
                                                }
                                                break;

                                        case 30: // score the choice
                                                // Column pageFlags + 2 holds the result of the
                                                // answer: column 2 for no answer, and columns 3 to 5
                                                // for keys 0 to 2. Columns 6 and 7 are the win and
                                                // loss scores.
                                                int[] temps = DataTables.encounterRecords[monsterType];

                                                moveData[3] = temps[pageFlags + 2];
                                                moveData[4] = selectedPlayer + 1;
                                                int w_score = temps[6];
                                                int l_score = temps[7];
                                                // selectedPlayer 1 or 2 scores index 0 or 1.
                                                int idx = selectedPlayer + 1 - 2;
                                                // Result 0 always wins and 1 always loses. Any other
                                                // value is a player number, and the choice wins only
                                                // when it equals selectedPlayer + 1. moveData[5]
                                                // records 0 for a win and 1 for a loss.
                                                if (moveData[3] == 0)
                                                {
                                                        moveData[5] = 0;
                                                        bonus2 = w_score;
                                                        addPlayerScore(idx, w_score);
                                                } else if (moveData[3] == 1)
                                                {
                                                        moveData[5] = 1;
                                                        bonus2 = l_score;
                                                        addPlayerScore(idx, -l_score);
                                                } else {
                                                        if (moveData[3] == selectedPlayer + 1) {
                                                                moveData[5] = 0;
                                                                bonus2 = w_score;
                                                                addPlayerScore(idx, w_score);
                                                        } else {
                                                                moveData[5] = 1;
                                                                bonus2 = l_score;
                                                                addPlayerScore(idx, -l_score);
                                                        }
                                                }

                                                timer.start(1000);
                                                pendingTimer = 35;
                                                break;

                                        case 35:
                                                if (!timer.isWaiting()) {
                                                        animator.begin(6);
                                                        pendingTimer = 40;
                                                }
                                                break;

                                        case 40:
                                                if (animator.isDone()) {
                                                        animator.begin(5);
                                                        pendingTimer = 41;
                                                }
                                                break;

                                        case 41:
                                                if (animator.isDone()) {
                                                        pendingTimer = 80;
                                                }
                                                break;

                                        case 80:
                                                pendingTimer = 100;
                                                break;

                                        case 100:
                                                soundPlayer.playMusic(1, true, false);

                                                finished = true;
                                                break;
                                }

                                if (finished) {
                                        // Only this sub-state machine advances the turn before
                                        // returning to state 20.
                                        advanceTurn();
                                        frameCounter2 = 20;
                                }

                                break;

                        case 400:
                                switch (comboCount) {
                                        case 0: // prepare
                                                choice = 0;
                                                choiceIdx = 0;
                                                messageId = 0;
                                                cursorIndex = 0;
                                                blinkTimer = 0;

                                                // A non-zero variant means this sprite already took
                                                // a card, so the menu is skipped after a one-second
                                                // wait.
                                                if (activeSprite.variant == 0) {
                                                        set_game_touch(11);
                                                        comboCount = 20;
                                                } else {

                                                        timer.start(1000);
                                                        comboCount = 60;
                                                }
                                                break;

                                        case 20:
                                                if (keyInput.check(batt_key_code[3], 2)) { //back
                                                        soundPlayer.playEffect(8);
                                                        keyCount[3] = 1;
                                                }

                                                if (keyCount[3] > 0) {
                                                        if (++keyStateCnt[3] > 1) {
                                                                keyStateCnt[3] = 0;
                                                                keyCount[3] = 0;

                                                                comboCount = 80;
                                                        }
                                                }

                                                for (int i = 0; i < 3; i++) {
                                                        if (keyInput.check(batt_key_code[i + 4], 2)) { // opt
                                                                choice = i;
                                                                if (cursorIndex == choice) {

                                                                        soundPlayer.playEffect(9);

                                                                        initTables();
                                                                        keyCount[0] = 1;
                                                                } else {
                                                                        cursorIndex = choice;
                                                                }
                                                        }
                                                }

                                                if (keyCount[0] > 0) { // opt 0
                                                        if (++turnCount > 6) {
                                                                keyCount[0] = 0;
                                                                turnCount = 5;

                                                                set_game_touch(9);
                                                                comboCount = 30; //next
                                                        }
                                                }

                                                break;

                                        case 30:
                                                for (int i = 0; i < 2; i++) {
                                                        if (keyInput.check(batt_key_code[i], 2)) { //opt yes,no
                                                                soundPlayer.playEffect(9);

                                                                choiceIdx = i;
                                                                keyCount[0] = 1;
                                                        }
                                                }

                                                if (keyCount[0] > 0) {
                                                        if (++keyStateCnt[0] > 1) {
                                                                keyCount[0] = 0;
                                                                keyStateCnt[0] = 0;
                                                        }
                                                }

                                                // When keyStateCnt[0] starts at 0, the first count
                                                // above leaves it at 1, so the answer is acted on in
                                                // the same frame the key is seen.
                                                if (keyStateCnt[0] > 0)
                                                {
                                                        if (choiceIdx == 0) {
                                                                comboCount = 35;
                                                        } else {
                                                                choiceIdx = 0;
                                                                set_game_touch(11);
                                                                comboCount = 20;
                                                        }
                                                }
                                                break;

                                        case 35: // check the cost
                                                int[][] temps = DataTables.shapeRecords;
                                                int card_id = cardIds[choice];
                                                cursorX2 = card_id;
                                                // This compares bossSprite.timer with the unscaled
                                                // cost in column 3. If the timer is lower, a
                                                // one-second wait leads to the back path.
                                                if (bossSprite.timer < temps[cursorX2][3]) {
                                                        timer.start(1000);
                                                        comboCount = 45;
                                                } else {
                                                        comboCount = 40;
                                                }
                                                break;

                                        case 40: // use item
                                                card_id = cardIds[choice];
                                                cursorX2 = card_id;
                                                // act is a whole percentage: accumY 30 and accumX 40
                                                // give 75. Success needs act to reach the threshold
                                                // in column cursorY - 1.
                                                int act = activeSprite.accumY * 100 / activeSprite.accumX;

                                                comboCount2 = DataTables.shapeRecords[cursorX2][cursorY - 1];
                                                // These are the same message offsets as the item
                                                // menu: cursorY 2 adds 256 and cursorY 3 adds 384.
                                                int atr_id = (cursorY == 2) ? 256 : ((cursorY == 3) ? 384 : 0);

                                                if (act >= comboCount2) {
                                                        messageId = atr_id + 121;
                                                        blinkTimer = 1;
                                                } else {
                                                        messageId = atr_id + 122;
                                                        blinkTimer = -1;
                                                }

                                                dataStore.textColor = painter.rgb(0xFF, 0xFF, 0xFF);
                                                dataStore.shadowColor = painter.rgb(0, 0, 0xFF);

                                                dataStore.setupFromId(messageId, 22, 220, 432, 120, 536);
                                                MainGame.initLayout();
                                                comboCount = 50;
                                                break;

                                        case 45:
                                                if (timer.isWaiting()) {
                                                        break;
                                                }

                                                comboCount = 80;
                                                break;

                                        case 50: // use item
                                                if (dataStore.isHidden()) {
                                                        dataStore.reset();
                                                        if (blinkTimer > 0) {
                                                                // gold scales the deducted cost as a percentage: a
                                                                // cost of 200 with gold at 50 deducts 100.
                                                                int cost = DataTables.shapeRecords[cursorX2][3] * gold / 100;
                                                                bossSprite.timer -= cost;

                                                                // cursorY 2 or 3 stores the card in pathB slot 0 or
                                                                // 1.
                                                                bossSprite.pathB[cursorY - 2] = cursorX2;
                                                                // Marking the sprite makes the prepare step skip the
                                                                // menu for it next time.
                                                                activeSprite.variant = 1;

                                                                // Ids 32 through 40 map to typeChart rows 0 through
                                                                // 8.
                                                                if (cursorX2 >= 32 && cursorX2 <= 40) {
                                                                        DataTables.typeChart[cursorX2 - 32][2] = 1;
                                                                }

                                                                // stage is 1-based and indexes daysInMonth by stage
                                                                // - 1. Example: stage 1, bonusA2 29 and colCount2 3
                                                                // give days 4 and bonusB2 33, which rolls over to
                                                                // stage 2, day 2.
                                                                int days = 7 - colCount2;

                                                                bonusA3 = stage;
                                                                bonusB2 = bonusA2 + days;

                                                                // roll over into the next month
                                                                if (bonusB2 > daysInMonth[stage - 1]) {
                                                                        bonusA3 = stage + 1;
                                                                        bonusB2 = bonusB2 - daysInMonth[stage - 1];
                                                                }

                                                                bonusC = colCount2 + days;
                                                                if (bonusC > 7)
                                                                {
                                                                        bonusC = 7;
                                                                }
                                                        }

                                                        // This is reached on success and failure alike, so
                                                        // state becomes 100 either way once the message
                                                        // closes.
                                                        comboCount = 90;
                                                }

                                                break;

                                        case 60:
                                                if (timer.isWaiting())
                                                        break;

                                                comboCount = 80;
                                                break;

                                        case 80:
                                                set_game_touch(10);
                                                comboCount = 100;
                                                break;
                                        case 90:

                                                state = 100;
                                                comboCount = 100;
                                                break;

                                        case 100:
                                                finished = true;
                                                break;
                                }

                                if (finished) {
                                        frameCounter2 = 20;
                                }
                                break;

                        case 500:
                                if (updateBattle2()) {
                                        frameCounter2 = 20;
                                }
                                break;

                        case 600:
                                // prepareBoard runs every frame before the phase step, including
                                // the frame that finishes it.
                                prepareBoard();
                                if (tickState()) {
                                        frameCounter2 = 20;
                                }
                                break;

                        case 700:
                                prepareBoard();
                                if (updatePhase()) {
                                        frameCounter2 = 20;
                                }
                                break;

                        case 800:
                                // frameCounter2 is left unchanged here, so updateState3 runs every
                                // frame while it stays 800.
                                updateState3();
                                break;

                        case 900:
                                if (updateState2()) {
                                        frameCounter2 = 20;
                                }
                                break;

                        case 1000:
                                if (isFadeDone()) {
                                        // Play mode is re-entered the same way as at start-up,
                                        // with frameCounter2 at 10.
                                        setPlayMode(level, true);
                                        frameCounter2 = 10;
                                }
                                break;

                        case 3000:
                                if (updateGameState()) {
                                        setPlayMode(level, true);
                                        frameCounter2 = 10;
                                }

                                break;

                        case 4000:
                                handleState();
                                break;

                        case 5000:
                                updateState();
                                break;

                        case 9999:
                                if (isDone()) {
                                        setPlayMode(level, true);
                                        frameCounter2 = 10;
                                }
                                break;

                }

        }

}
