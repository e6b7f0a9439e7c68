package app.game;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Game view holding the board, player and card-phase state.
 */
public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
    public static device.SoundPlayer soundPlayer = new device.SoundPlayer();
    public static device.InputState keyInput = new device.InputState();
    public static engine.GameTimer timer = new engine.GameTimer();
    public static anim.Point animator2 = new anim.Point(1, 0);
    public static final int highlightColor;
    public static final int bgColor;
    public static String[] dialogLines;
    public static final int[] cardIds2;
    public static int linesPerPage;
    public static final int[] identityOrder;
    public Unit activeField;
    public int cursorX2;
    public int cursorY2;
    public AdManager gameState2;
    public int cursorX3;
    public int cursorY4;
    public byte difficulty = 3;
    public byte stepY = 3;
    public byte[] bufferA = new byte[1];
    public int counter = 0;
    public boolean paused2 = false;
    public int stepCount = 0;
    public int armor = 0;
    public int score2 = 0;
    public int bossCount = 0;
    public int[] keyHeld = new int[5];
    public int[] holdCounters = new int[5];
    /**
     * Index 0 confirms, 1 and 2 step the cursor back and forward, 3 cancels, and 4 to 6 pick the
     * three hand columns in state 20. Indices 0 to 5 also pick entries in states 65 and 125.
     */
    public final int[] keyCodes = {5, 3, 0, 11, 7, 1, 9};
    public int drawCount = 0;
    public int[] comboTable = new int[10];
    public boolean firstRun = true;
    public DialogBox messageBox = new DialogBox();
    public StringBuffer textBuffer = new StringBuffer(32);
    public byte[] codes = {1, 0, 3};
    public int effectCount = 0;
    public int activeRoles = 0;
    public boolean isBusy = false;
    public int difficultyPercent = 0;
    /**
     * Road-segment loops never go past index 90, the last of these 91 tiles.
     */
    public Cell[] tiles = new Cell[91];
    public Unit[] players = new Unit[3];
    public int activeIndex = 0;
    public anim.Point[] actionSlots = new anim.Point[3];
    public Unit bullet = new Unit();
    public byte[] mapData = null;
    public int animTick2 = 0;
    public int chainLength = 0;
    public int turnCount = 1;
    public int cursorMode = 0;
    public byte[] buffer = new byte[20];
    public int bonusTicks3 = 0;
    public int lastIndex = 0;
    public int barValue2 = 0;
    /**
     * flashX holds the distinct ids in the human player's hand and flashY the count of each;
     * fadeCount is the number of slots in use.
     */
    public int[] flashX = new int[10];
    public int[] flashY = new int[10];
    public int state2 = 0;
    public int flashCount = 0;
    public int cursor3 = 0;
    public int actionId = 0;
    public int maxStep = 0;
    public int chosenIndex = 0;
    public int fadeLevel = 0;
    public int diceBonus = 0;
    public int fadeCount = 0;
    public int fadeFlags = 0;
    public int cooldownTicks = 0;
    public int chosenIndex2 = 0;
    public int direction = 0;
    public Unit currentActor = null;
    public Unit pendingRival = null;
    public int scrollBase = 0;
    public int rowCount = 0;
    public int columnIndex = 0;
    /**
     * Indexed by player id - 1, for ids 1..3.
     */
    public String[] characterNames = {"\u674e\u5b50\u6770", "\u7433\u7433", "\u5289\u82e5\u83ef"};
    public int candidateCount = 0;
    public int[] candidateIds = new int[3];
    public int bonusA = 0;
    public int[] cardIds3 = new int[20];
    public int bonusB = 0;
    public int labelSlot = 0;
    public int cursorIndex = 0;

    // Card phase of a turn, driven one step per call; returns true once the phase is over.
    public final boolean tickState() {
        // Each call advances at most one state, and wait states poll timer or isBusy without
        // advancing. Paths that reach 170 without passing 120 or 155 leave the card in hand.
        switch (state2) {
            case 0: {
                Unit actor = currentActor;
                // From state 0, only player 1 holding cards gets the interactive hand list;
                // everyone else waits 1 s and the phase ends.
                if (actor.xPos == 1 && actor.frameIndex > 0) {
                    // group the human player's cards into distinct ids with counts
                    fadeCount = 0;
                    // Slots start at -128 so an empty slot matches no card id in the scan below;
                    // this assumes no hand ever holds id -128, the lowest byte value that the
                    // (short) (byte) casts in card 13 allow. Counts start at 0 because a new slot
                    // increments its count rather than assigning 1.
                    for (int i = 0; i < 10; i++) {
                        flashX[i] = -128;
                        flashY[i] = 0;
                    }
                    // Worked example: a hand of ids 4, 4, 7 leaves flashX = {4, 7, -128, ...},
                    // flashY = {2, 1, 0, ...} and fadeCount = 2. The hand array holds 10 entries,
                    // so at most 10 distinct ids fill the 10 slots.
                    for (int i = 0; i < currentActor.frameIndex; i++) {
                        int found = 0;
                        for (int j = 0; j < 10; j++) {
                            if (flashX[j] == currentActor.offsetsX[i]) {
                                flashY[j]++;
                                // Setting j to 10 ends the inner scan at the first match, the same
                                // as a break, so an id is never counted twice.
                                j = 10;
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            int slot = fadeCount;
                            flashX[slot] = currentActor.offsetsX[i];
                            flashY[slot]++;
                            fadeCount = slot + 1;
                        }
                    }
                    set_game_touch(1);
                    state2 = 20;
                } else {
                    timer.start(1000);
                    state2 = 150;
                }
                return false;
            }

            case 5: {
                if (keyInput.isPressed(keyCodes[1], 2)) {
                    soundPlayer.play(9);
                    keyHeld[1] = 1;
                }
                // An arrow press acts one call later. The press sets keyHeld, the first call
                // raises holdCounters to 1, and only the second call (count above 1) moves the
                // cursor and clears both.
                if (keyHeld[1] > 0) {
                    if (++holdCounters[1] > 1) {
                        holdCounters[1] = 0;
                        keyHeld[1] = 0;
                        if (--rowCount <= 0) {
                            rowCount = 0;
                        }
                        // rowCount ranges over 0..30, and scrollBase is the first of 10 visible
                        // rows. Moving above the window shifts it up by one. Reaching rowCount =
                        // scrollBase + 10 shifts it down by one, so rowCount 10 with scrollBase 0
                        // makes scrollBase 1.
                        if (rowCount <= scrollBase - 1) {
                            scrollBase--;
                            if (scrollBase <= 0) {
                                scrollBase = 0;
                            }
                        }
                    }
                }
                if (keyInput.isPressed(keyCodes[2], 2)) {
                    soundPlayer.play(9);
                    keyHeld[2] = 1;
                }
                if (keyHeld[2] > 0) {
                    if (++holdCounters[2] > 1) {
                        holdCounters[2] = 0;
                        keyHeld[2] = 0;
                        if (++rowCount >= 30) {
                            rowCount = 30;
                        }
                        if (rowCount >= scrollBase + 10) {
                            scrollBase++;
                        }
                    }
                }
                if (keyInput.isPressed(keyCodes[3], 2)) {
                    soundPlayer.play(8);
                    initTables();
                    keyHeld[3] = 1;
                }
                if (keyHeld[3] > 0) {
                    if (++holdCounters[3] > 1) {
                        holdCounters[3] = 0;
                        keyHeld[3] = 0;
                        state2 = 170;
                    }
                }
                if (keyInput.isPressed(keyCodes[0], 2)) {
                    soundPlayer.play(9);
                    initTables();
                    keyHeld[0] = 1;
                }
                // The confirm fires only once turnCount has climbed past 4 over successive calls,
                // and turnCount is then pinned at 5.
                if (keyHeld[0] > 0 && ++turnCount > 4) {
                    keyHeld[0] = 0;
                    turnCount = 5;
                    // Ids in cardIds2 and in hands are zero-based, while actionId is the one-based
                    // card number that indexes itemRecords and the per-card tables in states 60
                    // and 100. rowCount can reach 30, so cardIds2 needs at least 31 entries.
                    actionId = cardIds2[rowCount] + 1;
                    maxStep = DataTables.itemRecords[actionId][1];
                    state2 = 50;
                }
                return false;
            }

            case 20: {
                // Three hand columns are shown, so scrolling only happens with more than three
                // distinct ids. flashCount is the first visible group and is kept in
                // 0..fadeCount-3; with fadeCount 5 it ranges over 0..2.
                if (fadeCount - 3 > 0) {
                    if (keyInput.isPressed(keyCodes[1], 2)) {
                        soundPlayer.play(9);
                        keyHeld[1] = 1;
                    }
                    if (keyHeld[1] > 0) {
                        if (++holdCounters[1] > 1) {
                            holdCounters[1] = 0;
                            keyHeld[1] = 0;
                            if (--flashCount <= 0) {
                                flashCount = 0;
                            }
                        }
                    }
                    if (keyInput.isPressed(keyCodes[2], 2)) {
                        soundPlayer.play(9);
                        keyHeld[2] = 1;
                    }
                    if (keyHeld[2] > 0) {
                        if (++holdCounters[2] > 1) {
                            holdCounters[2] = 0;
                            keyHeld[2] = 0;
                            if (++flashCount > fadeCount - 3) {
                                flashCount = fadeCount - 3;
                            }
                        }
                    }
                }
                if (keyInput.isPressed(keyCodes[3], 2)) {
                    soundPlayer.play(8);
                    initTables();
                    keyHeld[3] = 1;
                }
                if (keyHeld[3] > 0) {
                    if (++holdCounters[3] > 1) {
                        holdCounters[3] = 0;
                        keyHeld[3] = 0;
                        state2 = 170;
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (keyInput.isPressed(keyCodes[i + 4], 2)) {
                        if (i > fadeCount - 1) {
                            break;
                        }
                        columnIndex = i;
                        if (cursorIndex == i) {
                            soundPlayer.play(9);
                            initTables();
                            keyHeld[0] = 1;
                        } else {
                            cursorIndex = i;
                        }
                    }
                }
                // Here turnCount must climb past 6 before the card is taken, and it is then pinned
                // at 5.
                if (keyHeld[0] > 0 && ++turnCount > 6) {
                    keyHeld[0] = 0;
                    turnCount = 5;
                    // Columns are relative to the scroll, and cursor3 is the absolute group index.
                    // Column 1 with flashCount 2 picks group 3.
                    cursor3 = columnIndex + flashCount;
                    actionId = flashX[cursor3] + 1;
                    maxStep = DataTables.itemRecords[actionId][1];
                    state2 = 50;
                }
                cursor3 = columnIndex + flashCount;
                return false;
            }

            // The automatic card choice flips a coin. One branch tries findSlot 3 only when the
            // actor owns tile fadeLevel, then falls back to findSlot 1 or 6. The other branch
            // tries findSlot 4 only when someone else owns that tile, then falls back to findSlot
            // 2. A result <= 0 ends the phase with no card used.
            case 45: {
                Unit actor = currentActor;
                if ((actor.endX & 2) != 0) {
                    if (actor.frameIndex > 0) {
                        if (nextRandom(100) < 50) {
                            if (fadeLevel > 0 && tiles[fadeLevel].owner == currentActor.xPos) {
                                actionId = findSlot(3, currentActor);
                            }
                            // These fallbacks run only while actionId is still <= 0, so a positive
                            // actionId on entry counts as a choice already made.
                            if (actionId <= 0) {
                                if (nextRandom(100) < 50) {
                                    actionId = findSlot(1, currentActor);
                                } else {
                                    actionId = findSlot(6, currentActor);
                                }
                            }
                        } else {
                            if (fadeLevel > 0) {
                                int owner = tiles[fadeLevel].owner;
                                if (owner != currentActor.xPos && owner != 0) {
                                    actionId = findSlot(4, currentActor);
                                }
                            }
                            if (actionId <= 0) {
                                actionId = findSlot(2, currentActor);
                            }
                        }
                        if (actionId <= 0) {
                            state2 = 170;
                            return false;
                        }
                        // Cards 7 to 9 need a building above level 1 on tile fadeLevel, and cards
                        // 21, 22 and 28 also need the actor to own that tile. A fadeLevel of 0
                        // counts as level 0, which keeps tiles[0] from being read. The owner test
                        // after && runs only when fadeLevel > 0.
                        if (actionId > 6 && actionId < 10) {
                            if ((fadeLevel > 0 ? tiles[fadeLevel].level : (byte) 0) > 1) {
                                maxStep = DataTables.itemRecords[actionId][1];
                                state2 = 50;
                                return false;
                            }
                            state2 = 170;
                            return false;
                        }
                        if (actionId > 20 && actionId < 23) {
                            if ((fadeLevel > 0 ? tiles[fadeLevel].level : (byte) 0) > 1
                                    && tiles[fadeLevel].owner == currentActor.xPos) {
                                maxStep = DataTables.itemRecords[actionId][1];
                                state2 = 50;
                                return false;
                            }
                            state2 = 170;
                            return false;
                        }
                        if (actionId == 28) {
                            if ((fadeLevel > 0 ? tiles[fadeLevel].level : (byte) 0) > 1
                                    && tiles[fadeLevel].owner == currentActor.xPos) {
                                maxStep = DataTables.itemRecords[actionId][1];
                                state2 = 50;
                                return false;
                            }
                            state2 = 170;
                            return false;
                        }
                        // Any other card must pass checkTrigger; otherwise the phase ends with the
                        // card still in hand.
                        if (checkTrigger(actionId) > 0) {
                            maxStep = DataTables.itemRecords[actionId][1];
                            state2 = 50;
                            return false;
                        }
                        state2 = 170;
                        return false;
                    }
                    state2 = 170;
                }
                return false;
            }

            case 50: {
                state2 = 51;
                return false;
            }

            case 51: {
                Unit actor = currentActor;
                int x = actor.hitPoints;
                int y = actor.speedX;
                spawnEnemy(0, 0, x, y);
                timer.markTile(x, y, activeRoles + 1);
                state2 = 52;
                return false;
            }

            case 52: {
                if (!isBusy) {
                    state2 = 55;
                }
                return false;
            }

            case 55: {
                // maxStep is column 1 of the card's itemRecords row. Values 1, 2 and 6 target a
                // player, 3 and 4 target a tile, and 5 only waits. Any other value leaves state2
                // at 55.
                if (maxStep == 1 || maxStep == 2 || maxStep == 6) {
                    state2 = 60;
                    return false;
                }
                if (maxStep == 3 || maxStep == 4) {
                    state2 = 70;
                    return false;
                }
                if (maxStep == 5) {
                    timer.start(1000);
                    state2 = 160;
                }
                return false;
            }

            case 60: {
                // This table gives the target type per card, indexed by actionId - 1 for cards 1
                // to 41. Types 1 and 2 let the actor choose among the candidates, and type 3 takes
                // the last candidate directly.
                int[] targetTypes = {2, -1, 2, 2, -1, -1, -1, -1, -1, -1, -1, 2, 2, -1, -1, 2, 2, -1, -1, 1, -1, -1,
                        -1, 3, -1, -1, -1, -1, -1, 3, 3, -1, 3, 3, 3, 3, 3, 3, -1, 3, -1};
                // Cards 2, 14 and 15 act on every player, so targeting is skipped and state 90
                // sends them straight to the effect.
                if (actionId != 2 && actionId != 14 && actionId != 15) {
                    int targetType = targetTypes[actionId - 1];
                    collectSlots(targetType);
                    // With no candidate, the card is still removed from the hand in state 155.
                    if (candidateCount <= 0) {
                        dialogLines[0] = "\u7121\u5c0d\u8c61\u53ef\u4f7f\u7528!";
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        timer.start(1000);
                        state2 = 155;
                        return false;
                    }
                    if (targetType == 1 || targetType == 2) {
                        set_game_touch(2);
                        state2 = 65;
                    } else if (targetType == 3) {
                        // candidateIds hold one-based player ids, hence the - 1.
                        pendingRival = players[candidateIds[candidateCount - 1] - 1];
                        state2 = 80;
                    }
                    return false;
                }
                cooldownTicks = 1;
                timer.start(1000);
                state2 = 90;
                return false;
            }

            case 65: {
                // When bit 2 of endX is set, choices are made with nextRandom instead of keys. The
                // same test decides states 125 and 170.
                if ((currentActor.endX & 2) != 0) {
                    int pick = nextRandom(candidateCount);
                    pendingRival = players[candidateIds[pick] - 1];
                    state2 = 80;
                    return false;
                }
                // Only the first candidateCount keys are live, and that is at most 3 because
                // candidateIds has 3 entries.
                for (int i = 0; i < candidateCount; i++) {
                    if (keyInput.isPressed(keyCodes[i], 2)) {
                        soundPlayer.play(9);
                        initTables();
                        drawCount = 1;
                        chosenIndex = i;
                    }
                }
                if (drawCount > 0 && ++turnCount > 4) {
                    turnCount = 5;
                    drawCount = 0;
                    state2 = 67;
                }
                // Cancel goes to state 170 without using the card.
                if (keyInput.isPressed(keyCodes[3], 2)) {
                    soundPlayer.play(8);
                    initTables();
                    keyHeld[3] = 1;
                }
                if (keyHeld[3] > 0) {
                    if (++holdCounters[3] > 1) {
                        holdCounters[3] = 0;
                        keyHeld[3] = 0;
                        state2 = 170;
                        return false;
                    }
                }
                return false;
            }

            case 67: {
                pendingRival = players[candidateIds[chosenIndex] - 1];
                state2 = 80;
                return false;
            }

            case 70: {
                // A fadeLevel of 0 means there is no tile to target. The card then only waits 1 s
                // and the phase ends with it still in hand.
                if (fadeLevel > 0) {
                    state2 = 80;
                    return false;
                }
                timer.start(1000);
                state2 = 160;
                return false;
            }

            // fadeFlags holds the target. It is the actor's own id with cooldownTicks 1, a rival's
            // id with cooldownTicks 2, or, with no rival, the tile id with cooldownTicks 2. State
            // 95 and the tile cards in state 120 index tiles with it, so a tile's id must equal
            // its index in tiles.
            case 80: {
                Unit target = pendingRival;
                if (target != null) {
                    short targetId = target.xPos;
                    short actorId = currentActor.xPos;
                    if (targetId == actorId) {
                        fadeFlags = actorId;
                        cooldownTicks = 1;
                    } else {
                        fadeFlags = targetId;
                        cooldownTicks = 2;
                    }
                } else {
                    fadeFlags = tiles[fadeLevel].id;
                    cooldownTicks = 2;
                }
                timer.start(800);
                state2 = 90;
                return false;
            }

            case 90: {
                if (!timer.isRunning()) {
                    if (actionId != 2 && actionId != 14 && actionId != 15) {
                        state2 = 95;
                        return false;
                    }
                    state2 = 120;
                }
                return false;
            }

            case 95: {
                Unit target = pendingRival;
                if (target != null) {
                    Unit actor = currentActor;
                    if (target.xPos == actor.xPos) {
                        cursorX3 = actor.hitPoints;
                        cursorY4 = actor.speedX;
                    } else {
                        cursorX3 = target.hitPoints;
                        cursorY4 = target.speedX;
                        // Only cards 3 and 4, which take cash and a card from the rival, call
                        // set_role_map on the target.
                        if (actionId == 3 || actionId == 4) {
                            set_role_map(target);
                        }
                    }
                } else {
                    Cell cell = tiles[fadeFlags];
                    cursorX3 = cell.mapX;
                    cursorY4 = cell.mapY;
                }
                moveCursor(cursorX3, cursorY4);
                timer.start(1000);
                state2 = 100;
                return false;
            }

            case 100: {
                if (!timer.isRunning()) {
                    // animation state to play for each card before its effect
                    int offset = (new int[]{-1, -1, 1, 1, -1, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, 5, 5, -1, -1, -1, 3,
                            3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1})[actionId - 1];
                    // Worked example: actionId 8 reads entry 7, which is 4, so state 104 plays.
                    // Cards 3 and 4 go to 101, 21 and 22 to 103, 7 to 9 to 104, and 16 and 17 to
                    // 105. Every -1 entry skips straight to the effect.
                    if (offset < 0) {
                        state2 = 120;
                        return false;
                    }
                    state2 = offset + 100;
                }
                return false;
            }

            case 101: {
                Unit actor = currentActor;
                moveCursor(cursorX3 = actor.hitPoints, cursorY4 = actor.speedX);
                if (actionId == 3) {
                    direction = 1;
                } else if (actionId == 4) {
                    direction = 0;
                }
                // Card 3 sets direction 1 and animation type 14; card 4 sets direction 0 and type
                // 12.
                int animationType = direction * 2 + 12;
                Unit mover = currentActor;
                int x = mover.hitPoints;
                int y = mover.speedX;
                spawnEnemy(animationType, 3, x, y);
                timer.markTile(x, y, activeRoles + 1);
                state2 = 110;
                return false;
            }

            case 103: {
                Cell cell = tiles[fadeFlags];
                int tx = cell.mapX;
                int ty = cell.mapY;
                // Card 22 here, like card 9 in state 104, animates a whole road segment. It starts
                // at tile skillRecords[segment][2] and continues while tiles share the segment,
                // covering at most 10 tiles and never past index 90. A segment whose tiles run
                // from 40 to 45 plays on 40..45.
                if (actionId == 22) {
                    int segment = cell.segment;
                    int start = DataTables.skillRecords[segment][2];
                    for (int i = start; i < start + 10 && i < 91; i++) {
                        Cell roadCell = tiles[i];
                        if (roadCell.segment != segment) {
                            break;
                        }
                        spawnEnemy(4, 5, roadCell.mapX, roadCell.mapY);
                        timer.markTile(tiles[i].mapX, tiles[i].mapY, activeRoles + 1);
                    }
                } else {
                    spawnEnemy(4, 5, tx, ty);
                    timer.markTile(tx, ty, activeRoles + 1);
                }
                state2 = 110;
                return false;
            }

            case 104: {
                Cell cell = tiles[fadeFlags];
                int tx = cell.mapX;
                int ty = cell.mapY;
                if (actionId == 9) {
                    int segment = cell.segment;
                    int start = DataTables.skillRecords[segment][2];
                    for (int i = start; i < start + 10 && i < 91; i++) {
                        Cell roadCell = tiles[i];
                        if (roadCell.segment != segment) {
                            break;
                        }
                        spawnEnemy(5, 5, roadCell.mapX, roadCell.mapY);
                        timer.markTile(tiles[i].mapX, tiles[i].mapY, activeRoles + 1);
                    }
                } else {
                    spawnEnemy(5, 5, tx, ty);
                    timer.markTile(tx, ty, activeRoles + 1);
                }
                state2 = 110;
                return false;
            }

            case 105: {
                if (actionId == 16) {
                    // a pardon card (id 26) skips the trip to jail
                    int cardId = -1;
                    short count = pendingRival.frameIndex;
                    // The 0..10 check keeps the scan inside the 10-entry hand array.
                    if (count >= 0 && count <= 10) {
                        for (int i = 0; i < pendingRival.frameIndex; i++) {
                            if (pendingRival.offsetsX[i] + 1 == 26) {
                                cardId = 26;
                                break;
                            }
                        }
                    }
                    // A rival holding the counter card skips the move; state 120 then spends that
                    // card and reports it.
                    if (cardId >= 0) {
                        state2 = 120;
                        return false;
                    }
                    int x = pendingRival.hitPoints;
                    int y = pendingRival.speedX;
                    spawnEnemy(3, 7, x, y);
                    timer.markTile(x, y, activeRoles + 1);
                    state2 = 106;
                    return false;
                }
                if (actionId == 17) {
                    // a healing card (id 25) skips the trip to hospital
                    int cardId = -1;
                    short count = pendingRival.frameIndex;
                    if (count >= 0 && count <= 10) {
                        for (int i = 0; i < pendingRival.frameIndex; i++) {
                            if (pendingRival.offsetsX[i] + 1 == 25) {
                                cardId = 25;
                                break;
                            }
                        }
                    }
                    if (cardId >= 0) {
                        state2 = 120;
                        return false;
                    }
                    int x = pendingRival.hitPoints;
                    int y = pendingRival.speedX;
                    spawnEnemy(3, 7, x, y);
                    timer.markTile(x, y, activeRoles + 1);
                    state2 = 106;
                }
                return false;
            }

            case 106: {
                if (!isBusy) {
                    if (actionId == 16) {
                        state2 = 107;
                        return false;
                    }
                    if (actionId == 17) {
                        state2 = 108;
                        return false;
                    }
                }
                return false;
            }

            case 107: {
                // The mark at the old position is cleared before the move and set again at the new
                // position.
                timer.clearTile(pendingRival.hitPoints, pendingRival.speedX, 0);
                Unit target = pendingRival;
                short id = target.xPos;
                // Each player id 1..3 has its own fixed jail position; any other id keeps its
                // position.
                if (id == 1) {
                    target.hitPoints = 15;
                    target.speedX = 3;
                } else if (id == 2) {
                    target.hitPoints = 15;
                    target.speedX = 4;
                } else if (id == 3) {
                    target.hitPoints = 16;
                    target.speedX = 4;
                }
                moveCursor(cursorX3 = target.hitPoints, cursorY4 = target.speedX);
                int x = pendingRival.hitPoints;
                int y = pendingRival.speedX;
                spawnEnemy(3, 7, x, y);
                timer.markTile(x, y, activeRoles + 1);
                state2 = 109;
                return false;
            }

            case 108: {
                timer.clearTile(pendingRival.hitPoints, pendingRival.speedX, 0);
                Unit target = pendingRival;
                short id = target.xPos;
                // Each player id 1..3 has its own fixed hospital position; any other id keeps its
                // position.
                if (id == 1) {
                    target.hitPoints = 17;
                    target.speedX = 26;
                } else if (id == 2) {
                    target.hitPoints = 17;
                    target.speedX = 27;
                } else if (id == 3) {
                    target.hitPoints = 18;
                    target.speedX = 26;
                }
                moveCursor(cursorX3 = target.hitPoints, cursorY4 = target.speedX);
                int x = pendingRival.hitPoints;
                int y = pendingRival.speedX;
                spawnEnemy(3, 7, x, y);
                timer.markTile(x, y, activeRoles + 1);
                state2 = 109;
                return false;
            }

            case 109: {
                Unit target = pendingRival;
                Sprite sprite = target.buffer;
                // The frame is set again on every call until isBusy clears.
                sprite.frame = identityOrder[target.avatarIndex] + 20;
                animator2.animate(sprite);
                if (!isBusy) {
                    state2 = 110;
                }
                return false;
            }

            case 110: {
                if (!isBusy) {
                    messageBox.clear();
                    Unit actor = currentActor;
                    timer.focus(cursorX3 = actor.hitPoints, cursorY4 = actor.speedX);
                    moveCursor(cursorX3, cursorY4);
                    state2 = 120;
                }
                return false;
            }

            case 120: {
                int[] record = DataTables.itemRecords[actionId];
                // A value of 1 in column 2 of the card record sets bit 2 on the actor.
                if (record[2] == 1) {
                    currentActor.statusFlags |= 2;
                }
                switch (actionId) {
                    case 1: {
                        // a wake card (id 41) cancels the sleep
                        int cardId = -1;
                        short count = pendingRival.frameIndex;
                        if (count >= 0 && count <= 10) {
                            for (int i = 0; i < pendingRival.frameIndex; i++) {
                                if (pendingRival.offsetsX[i] + 1 == 41) {
                                    cardId = 41;
                                    break;
                                }
                            }
                        }
                        if (cardId >= 0) {
                            removeEntry(cardId - 1, pendingRival);
                            dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[pendingRival.xPos - 1])
                                    .append("\u4f7f\u7528\u6e05\u9192\u5361").toString();
                            dialogLines[1] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u514d\u9664\u660f\u7761\u3002");
                            messageBox.show(dialogLines, 2, highlightColor, bgColor);
                            break;
                        }
                        Unit target = pendingRival;
                        target.statusFlags |= 0x40;
                        // statusDays is stored one above the days shown, so record[3] = 2 displays
                        // 2 and stores 3.
                        target.statusDays = (short) (DataTables.itemRecords[actionId][3] + 1);
                        dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[pendingRival.xPos - 1])
                                .append("\u660f\u7761").append(DataTables.itemRecords[actionId][3]).append("\u5929")
                                .toString();
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 2: {
                        int[] awakened = new int[3];
                        for (int i = 0; i < 3; i++) {
                            awakened[i] = 0;
                        }
                        int awakeCount = 0;
                        for (int i = 0; i < 3; i++) {
                            Unit player = players[i];
                            // Rivals with 0x100 or 0x200 set, the flags set by cards 17 and 16,
                            // are not put to sleep. Every other rival either spends a wake card or
                            // sleeps.
                            if (player.xPos != currentActor.xPos && (player.statusFlags & 0x300) == 0) {
                                int cardId = -1;
                                short count = player.frameIndex;
                                if (count >= 0 && count <= 10) {
                                    for (int j = 0; j < players[i].frameIndex; j++) {
                                        if (players[i].offsetsX[j] + 1 == 41) {
                                            cardId = 41;
                                            break;
                                        }
                                    }
                                }
                                if (cardId >= 0) {
                                    Unit awake = players[i];
                                    awakened[awakeCount] = awake.xPos;
                                    awakeCount++;
                                    removeEntry(cardId - 1, awake);
                                } else {
                                    Unit sleeper = players[i];
                                    sleeper.statusFlags |= 0x40;
                                    sleeper.statusDays = (short) (DataTables.itemRecords[actionId][3] + 1);
                                }
                            }
                        }
                        // Three players leave at most two rivals, so awakeCount is 0, 1 or 2; a
                        // count of 0 falls through to the last message.
                        if (awakeCount == 1) {
                            dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[awakened[0] - 1])
                                    .append("\u4f7f\u7528\u6e05\u9192\u5361").toString();
                            dialogLines[1] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u514d\u9664\u660f\u7761\u3002");
                            dialogLines[2] = textBuffer.delete(0, 32).append("\u5176\u4ed6\u5c0d\u624b\u660f\u7761")
                                    .append(DataTables.itemRecords[actionId][3]).append("\u5929").toString();
                            messageBox.show(dialogLines, 3, highlightColor, bgColor);
                            break;
                        }
                        if (awakeCount == 2) {
                            dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                    "\u5168\u90e8\u5c0d\u624b\u4f7f\u7528\u6e05\u9192\u5361");
                            dialogLines[1] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u514d\u9664\u660f\u7761\u3002");
                            messageBox.show(dialogLines, 2, highlightColor, bgColor);
                            break;
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u5168\u90e8\u5c0d\u624b\u660f\u7761")
                                .append(DataTables.itemRecords[actionId][3]).append("\u5929").toString();
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 3: {
                        int percent = record[4];
                        Unit target = pendingRival;
                        // Example: a target with 25000 cash and record[4] = 20 gives 5000 to the
                        // actor. A negative result is clamped, so nothing moves.
                        int amount = target.timer * percent / 100;
                        if (amount <= 0) {
                            amount = 0;
                        }
                        addCash(-amount, target);
                        addCash(amount, currentActor);
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u7372\u5f97\u73fe\u91d1$ ").append(amount)
                                .append("\u5143").toString();
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 4: {
                        Unit target = pendingRival;
                        short count = target.frameIndex;
                        if (count > 0) {
                            // Hand entries are zero-based ids, the same form removeEntry takes
                            // elsewhere as actionId - 1.
                            short card = target.offsetsX[nextRandom(count)];
                            addBagItem(card, currentActor);
                            removeEntry(card, pendingRival);
                            dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u7372\u5f97\u5361\u72471\u5f35");
                            messageBox.show(dialogLines, 1, highlightColor, bgColor);
                            break;
                        }
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u7121\u5361\u7247\u53ef\u5077\u7aca");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 5: {
                        int tileIndex = fadeFlags;
                        if (tileIndex > 0) {
                            Cell cell = tiles[tileIndex];
                            int id = cell.id;
                            // Half price is scaled by difficulty, and the halving uses integer
                            // division before the scaling. For example, price 3001 with
                            // difficultyPercent 120 gives 1500 * 120 / 100 = 1800. An id past the
                            // end of tiles gives price 0.
                            int price = (id >= tiles.length ? 0 : tiles[id].price) / 2 * difficultyPercent / 100;
                            int owner = cell.owner;
                            Unit actor = currentActor;
                            if (owner != actor.xPos) {
                                // The actor's cash must exceed the price strictly. The tile's
                                // level is raised to at least 1.
                                if (actor.timer > price) {
                                    if (owner > 0) {
                                        addCash(price, pendingRival = players[owner - 1]);
                                    }
                                    addCash(-price, currentActor);
                                    Cell bought = tiles[tileIndex];
                                    Unit buyer = currentActor;
                                    bought.owner = buyer.xPos;
                                    byte level = bought.level;
                                    if (level <= 0) {
                                        bought.level = (byte) (level + 1);
                                    }
                                    setCell(bought.id, bought.level, bought.style, buyer);
                                    dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                            "\u6210\u529f\u534a\u50f9\u6536\u8cfc\u6b64\u5730");
                                    messageBox.show(dialogLines, 1, highlightColor, bgColor);
                                    break;
                                }
                                dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u73fe\u91d1\u4e0d\u8db3");
                                messageBox.show(dialogLines, 1, highlightColor, bgColor);
                                break;
                            }
                            dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u7121\u6cd5\u4f7f\u7528");
                            messageBox.show(dialogLines, 1, highlightColor, bgColor);
                            break;
                        }
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u7121\u6cd5\u4f7f\u7528");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 6: {
                        // auction: a random player who can pay gets the tile
                        Unit[] bidders = new Unit[3];
                        int tileIndex = fadeFlags;
                        if (tileIndex > 0) {
                            Cell cell = tiles[tileIndex];
                            int id = cell.id;
                            int price = (id >= tiles.length ? 0 : tiles[id].price) * difficultyPercent / 100;
                            if (cell.owner != currentActor.xPos) {
                                int bidderCount = 0;
                                for (int i = 0; i < 3; i++) {
                                    Unit player = players[i];
                                    if ((player.statusFlags & 1) == 0 && player.timer >= price) {
                                        bidders[bidderCount] = player;
                                        bidderCount++;
                                    }
                                }
                                if (bidderCount > 0) {
                                    addCash(-price, pendingRival = bidders[nextRandom(bidderCount)]);
                                    int owner = tiles[tileIndex].owner;
                                    if (owner > 0) {
                                        addCash(price, players[owner - 1]);
                                        setEffectTimer(1, players[tiles[tileIndex].owner - 1]);
                                    }
                                    Cell sold = tiles[tileIndex];
                                    byte level = sold.level;
                                    if (level <= 0) {
                                        sold.level = (byte) (level + 1);
                                    }
                                    // The message lines read tiles[tileIndex].owner before setCell
                                    // is called with the winner, so they name the previous owner.
                                    if (sold.owner > 0) {
                                        dialogLines[0] = textBuffer.delete(0, 32).append("\u62cd\u8ce3 ")
                                                .append(characterNames[tiles[tileIndex].owner - 1]).append(" \u7522\u696d")
                                                .toString();
                                        dialogLines[1] = textBuffer.delete(0, 32).append(characterNames[pendingRival.xPos - 1])
                                                .append(" \u4ee5$").append(price).append(" \u5f97\u6a19!").toString();
                                        messageBox.show(dialogLines, 2, highlightColor, bgColor);
                                    } else {
                                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                                "\u62cd\u8ce3\u7a7a\u5730");
                                        dialogLines[1] = textBuffer.delete(0, 32).append(characterNames[pendingRival.xPos - 1])
                                                .append(" \u4ee5$").append(price).append(" \u5f97\u6a19!").toString();
                                        messageBox.show(dialogLines, 2, highlightColor, bgColor);
                                    }
                                    Unit winner = pendingRival;
                                    Cell updated = tiles[tileIndex];
                                    setCell(updated.id, updated.level, updated.style, winner);
                                    break;
                                }
                                dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u7121\u4eba\u5f97\u6a19");
                                messageBox.show(dialogLines, 1, highlightColor, bgColor);
                                break;
                            }
                            dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u7121\u6cd5\u4f7f\u7528");
                            messageBox.show(dialogLines, 1, highlightColor, bgColor);
                            break;
                        }
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u7121\u6cd5\u4f7f\u7528");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 7: {
                        int tileIndex = fadeFlags;
                        if (tileIndex > 0) {
                            Cell cell = tiles[tileIndex];
                            int owner = cell.owner;
                            if (owner > 0) {
                                byte level = cell.level;
                                // A tile at level 1 is left alone; only higher levels drop by one.
                                if (level > 1) {
                                    Unit victim = pendingRival = players[owner - 1];
                                    setCell(cell.id, level - 1, cell.style, victim);
                                    dialogLines[0] = textBuffer.delete(0, 32).append("\u62c6\u9664 ")
                                            .append(characterNames[pendingRival.xPos - 1]).append(" \u7522\u696d").toString();
                                    dialogLines[1] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                            "\u5efa\u7bc9\u7269\u964d\u4f4e1\u7d1a!");
                                    messageBox.show(dialogLines, 2, highlightColor, bgColor);
                                    break;
                                }
                            }
                        }
                        dialogLines[0] = "\u6b64\u5730\u7121\u5efa\u7bc9\u7269\u53ef\u62c6\u9664!";
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 8: {
                        int tileIndex = fadeFlags;
                        if (tileIndex > 0) {
                            Cell cell = tiles[tileIndex];
                            int owner = cell.owner;
                            if (owner > 0) {
                                Unit victim = pendingRival = players[owner - 1];
                                cell.level = 0;
                                setCell(cell.id, 0, cell.style, victim);
                                dialogLines[0] = textBuffer.delete(0, 32).append("\u602a\u7378\u8972\u64ca ")
                                        .append(characterNames[pendingRival.xPos - 1]).append(" \u7522\u696d").toString();
                                dialogLines[1] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                        "\u5c07\u6b64\u5730\u5937\u5e73\u70ba\u7a7a\u5730!");
                                messageBox.show(dialogLines, 2, highlightColor, bgColor);
                                break;
                            }
                        }
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u6b64\u70ba\u7a7a\u5730");
                        dialogLines[1] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u602a\u7378\u6c92\u8208\u8da3\u8972\u64ca\u3002");
                        messageBox.show(dialogLines, 2, highlightColor, bgColor);
                        break;
                    }

                    case 9: {
                        // The segment comes from moveRecords for the target tile id, and every
                        // owned tile in it is set one level lower.
                        int segment = DataTables.moveRecords[fadeFlags][1];
                        int start = DataTables.skillRecords[segment][2];
                        for (int i = start; i < start + 10 && i < 91; i++) {
                            Cell cell = tiles[i];
                            if (cell.segment == segment) {
                                int owner = cell.owner;
                                if (owner > 0) {
                                    setCell(cell.id, cell.level - 1, cell.style, players[owner - 1]);
                                }
                            }
                        }
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u6b64\u8def\u6bb5\u7684\u623f\u5c4b\u7b49\u7d1a\u4e0b\u964d1\u7d1a");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 12: {
                        Unit actor = currentActor;
                        int money = actor.timer;
                        Unit target = pendingRival;
                        actor.timer = target.timer;
                        target.timer = money;
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u548c ")
                                .append(characterNames[pendingRival.xPos - 1])
                                .append(" \u4ea4\u63db\u8eab\u4e0a\u91d1\u984d").toString();
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 13: {
                        int[] actorCards = new int[10];
                        int[] targetCards = new int[10];
                        // The swap card leaves the actor's hand first, so it is not passed to the
                        // rival. Both hands are copied out before clearing because each is rebuilt
                        // from the other's copy. The (short) (byte) casts require card ids and
                        // counts within -128..127.
                        removeEntry(actionId - 1, currentActor);
                        short actorCount = currentActor.frameIndex;
                        for (int i = 0; i < currentActor.frameIndex; i++) {
                            actorCards[i] = currentActor.offsetsX[i];
                        }
                        short targetCount = pendingRival.frameIndex;
                        for (int i = 0; i < pendingRival.frameIndex; i++) {
                            targetCards[i] = pendingRival.offsetsX[i];
                        }
                        pendingRival.frameIndex = 0;
                        currentActor.frameIndex = 0;
                        for (int i = 0; i < 10; i++) {
                            currentActor.offsetsX[i] = 0;
                            pendingRival.offsetsX[i] = 0;
                        }
                        currentActor.frameIndex = (short) (byte) targetCount;
                        for (int i = 0; i < currentActor.frameIndex; i++) {
                            currentActor.offsetsX[i] = (short) (byte) targetCards[i];
                        }
                        pendingRival.frameIndex = (short) (byte) actorCount;
                        for (int i = 0; i < pendingRival.frameIndex; i++) {
                            pendingRival.offsetsX[i] = (short) (byte) actorCards[i];
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u548c ")
                                .append(characterNames[pendingRival.xPos - 1])
                                .append(" \u4ea4\u63db\u8eab\u4e0a\u5361\u7247").toString();
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 14: {
                        int sum = 0;
                        for (int i = 0; i < 3; i++) {
                            sum += players[i].timer;
                        }
                        // Integer division drops the remainder, so totals of 10, 10 and 11 add to
                        // 31 and leave each player with 10. This assumes exactly three players.
                        int share = sum / 3;
                        for (int i = 0; i < 3; i++) {
                            players[i].timer = share;
                        }
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u6240\u6709\u4eba\u91d1\u984d\u5e73\u5747\u5206\u914d");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 15: {
                        int total = 0;
                        for (int i = 0; i < 3; i++) {
                            total += players[i].frameIndex;
                        }
                        if (total > 0) {
                            byte[] pool = new byte[total];
                            int poolCount = 0;
                            for (int i = 0; i < 3; i++) {
                                Unit player = players[i];
                                for (int j = 0; j < player.frameIndex; j++) {
                                    short[] cards = player.offsetsX;
                                    short card = cards[j];
                                    // Only entries above 0 enter the pool, but every slot is
                                    // zeroed either way.
                                    if (card > 0) {
                                        pool[poolCount] = (byte) card;
                                        poolCount++;
                                    }
                                    cards[j] = 0;
                                }
                                player.frameIndex = 0;
                            }
                            // poolCount never exceeds total, so total always becomes poolCount
                            // here.
                            if (poolCount <= total) {
                                total = poolCount;
                            }
                            if (total > 0) {
                                // deal the pooled cards round-robin
                                int playerIndex = 0;
                                int slot = 0;
                                // Cards are dealt from the end of the pool to players 0, 1 and 2
                                // in turn, moving to the next hand slot after each round. Seven
                                // cards end up as 3, 2 and 2.
                                for (int i = total - 1; i >= 0; i--) {
                                    Unit player = players[playerIndex];
                                    player.offsetsX[slot] = (short) pool[i];
                                    player.frameIndex++;
                                    if (++playerIndex >= 3) {
                                        slot++;
                                        playerIndex = 0;
                                    }
                                }
                            }
                        }
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u6240\u6709\u4eba\u5361\u7247\u5e73\u5747\u5206\u914d");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 16: {
                        int cardId = -1;
                        short count = pendingRival.frameIndex;
                        if (count >= 0 && count <= 10) {
                            for (int i = 0; i < pendingRival.frameIndex; i++) {
                                if (pendingRival.offsetsX[i] + 1 == 26) {
                                    cardId = 26;
                                    break;
                                }
                            }
                        }
                        if (cardId >= 0) {
                            removeEntry(cardId - 1, pendingRival);
                            dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[pendingRival.xPos - 1])
                                    .append("\u4f7f\u7528\u7279\u8d66\u5361").toString();
                            dialogLines[1] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                    "\u514d\u9664\u7262\u7344\u4e4b\u707d\u3002");
                            messageBox.show(dialogLines, 2, highlightColor, bgColor);
                            break;
                        }
                        Unit target = pendingRival;
                        // 0x200 is the flag that card 2 checks before putting a rival to sleep.
                        target.statusFlags |= 0x200;
                        target.statusDays = (short) (DataTables.itemRecords[actionId][3] + 1);
                        dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[pendingRival.xPos - 1])
                                .append("\u5750\u7262").append(DataTables.itemRecords[actionId][3]).append("\u5929")
                                .toString();
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 17: {
                        int cardId = -1;
                        short count = pendingRival.frameIndex;
                        if (count >= 0 && count <= 10) {
                            for (int i = 0; i < pendingRival.frameIndex; i++) {
                                if (pendingRival.offsetsX[i] + 1 == 25) {
                                    cardId = 25;
                                    break;
                                }
                            }
                        }
                        if (cardId >= 0) {
                            removeEntry(cardId - 1, pendingRival);
                            dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[pendingRival.xPos - 1])
                                    .append("\u4f7f\u7528\u6cbb\u7652\u5361").toString();
                            dialogLines[1] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u514d\u9032\u91ab\u9662\u3002");
                            messageBox.show(dialogLines, 2, highlightColor, bgColor);
                            break;
                        }
                        Unit target = pendingRival;
                        target.statusFlags |= 0x100;
                        target.statusDays = (short) (DataTables.itemRecords[actionId][3] + 1);
                        dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[pendingRival.xPos - 1])
                                .append("\u4f4f\u9662").append(DataTables.itemRecords[actionId][3]).append("\u5929")
                                .toString();
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 20: {
                        Unit target = pendingRival;
                        target.statusFlags |= 0x1000;
                        // Slow is kept in slowDays, a field separate from statusDays, and is also
                        // stored one above the days shown.
                        target.slowDays = (short) (record[3] + 1);
                        dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[pendingRival.xPos - 1])
                                .append("\u9f9c\u901f\u79fb\u52d5").append(DataTables.itemRecords[actionId][3])
                                .append("\u5929").toString();
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 21: {
                        int tileIndex = fadeFlags;
                        Cell cell = tiles[tileIndex];
                        byte level = cell.level;
                        // Only a tile the actor owns at level 2 or above is raised.
                        if (level > 1) {
                            int owner = cell.owner;
                            if (owner == currentActor.xPos) {
                                setCell(cell.id, level + 1, cell.style, players[owner - 1]);
                                dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[tiles[tileIndex].owner - 1])
                                        .append("\u623f\u5c4b\u5347\u7d1a").toString();
                                messageBox.show(dialogLines, 1, highlightColor, bgColor);
                                break;
                            }
                        }
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u623f\u5c4b\u5347\u7d1a\u7121\u6548");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 22: {
                        int segment = DataTables.moveRecords[fadeFlags][1];
                        int start = DataTables.skillRecords[segment][2];
                        for (int i = start; i < start + 10 && i < 91; i++) {
                            Cell cell = tiles[i];
                            if (cell.segment == segment) {
                                int level = cell.level;
                                if (level > 1) {
                                    setCell(cell.id, level + 1, cell.style, players[cell.owner - 1]);
                                }
                            }
                        }
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u6b64\u8def\u6bb5\u7684\u623f\u5c4b\u7b49\u7d1a\u4e0a\u53471\u7d1a");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 24: {
                        // Card 24 leaves the hand here, before any new card is added, and is
                        // skipped by the removal after the switch.
                        removeEntry(actionId - 1, currentActor);
                        if ((currentActor.endX & 2) != 0) {
                            int pick = nextRandom(31);
                            addBagItem(cardIds2[pick], currentActor);
                            dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u5f97\u5230\u5361\u72471\u5f35");
                            messageBox.show(dialogLines, 1, highlightColor, bgColor);
                            break;
                        }
                        // With bit 2 of endX set the actor always gets a card; otherwise a coin
                        // flip chooses between a card and an inventory item.
                        if (nextRandom(2) == 0) {
                            int pick = nextRandom(31);
                            addBagItem(cardIds2[pick], currentActor);
                            dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u5f97\u5230\u5361\u72471\u5f35");
                            messageBox.show(dialogLines, 1, highlightColor, bgColor);
                            break;
                        }
                        addInventoryItem(nextRandom(50) + 1, currentActor);
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32, "\u5f97\u5230\u79ae\u72691\u500b");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    case 30:
                        currentActor.diceCount = 2;
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u672c\u56de\u5408\u4f7f\u7528\u9ab0\u5b50\u6578\u91cf\u70ba2");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    case 31:
                        // The default pick is 1; state 125 lets the actor change it before it
                        // becomes diceBonus.
                        chosenIndex2 = 1;
                        break;
                    case 33:
                        diceBonus = 1;
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u672c\u56de\u5408\u9ab0\u5b50\u9ede\u6578\u70ba1");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    case 34:
                        diceBonus = 2;
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u672c\u56de\u5408\u9ab0\u5b50\u9ede\u6578\u70ba2");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    case 35:
                        diceBonus = 3;
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u672c\u56de\u5408\u9ab0\u5b50\u9ede\u6578\u70ba3");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    case 36:
                        diceBonus = 4;
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u672c\u56de\u5408\u9ab0\u5b50\u9ede\u6578\u70ba4");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    case 37:
                        diceBonus = 5;
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u672c\u56de\u5408\u9ab0\u5b50\u9ede\u6578\u70ba5");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    case 38:
                        diceBonus = 6;
                        dialogLines[0] = androidx.activity.d_2.h(textBuffer, 0, 32,
                                "\u672c\u56de\u5408\u9ab0\u5b50\u9ede\u6578\u70ba6");
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;

                    case 40: {
                        // The payout is 10000 or 20000, depending on the nextRandom(2) result.
                        int amount = (nextRandom(2) + 1) * 10000;
                        addCash(amount, currentActor);
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u522e\u4e2d\u73fe\u91d1$ ").append(amount)
                                .append("\u5143").toString();
                        messageBox.show(dialogLines, 1, highlightColor, bgColor);
                        break;
                    }

                    default:
                        break;
                }
                // Every used card except 24 leaves the actor's hand here, after its effect.
                if (actionId != 24) {
                    Unit actor = currentActor;
                    if ((actor.endX & 2) != 0) {
                        removeEntry(actionId - 1, actor);
                    } else {
                        removeEntry(actionId - 1, actor);
                    }
                }
                // Card 31 goes on to the dice pick instead of the two 1 s waits.
                if (actionId == 31) {
                    set_game_touch(18);
                    state2 = 125;
                    return false;
                }
                timer.start(1000);
                state2 = 130;
                return false;
            }

            case 125: {
                if ((currentActor.endX & 2) != 0) {
                    diceBonus = nextRandom(6) + 1;
                    messageBox.clear();
                    state2 = 170;
                    return false;
                }
                // Keys keyCodes[0..5] pick values 1 to 6, and the pick is taken after the same
                // turnCount delay as the other confirms.
                for (int i = 0; i < 6; i++) {
                    if (keyInput.isPressed(keyCodes[i], 2)) {
                        soundPlayer.play(9);
                        initTables();
                        chosenIndex2 = i + 1;
                        drawCount = 1;
                    }
                }
                if (drawCount > 0 && ++turnCount > 4) {
                    turnCount = 5;
                    drawCount = 0;
                    diceBonus = chosenIndex2;
                    messageBox.clear();
                    state2 = 170;
                }
                return false;
            }

            case 130: {
                if (!timer.isRunning()) {
                    messageBox.clear();
                    timer.start(1000);
                    state2 = 140;
                }
                return false;
            }

            case 140: {
                if (!timer.isRunning()) {
                    Unit actor = currentActor;
                    moveCursor(cursorX3 = actor.hitPoints, cursorY4 = actor.speedX);
                    // This runs after the message has stayed 1 s and the screen another 1 s.
                    setEffectTimer(0, currentActor);
                    state2 = 170;
                }
                return false;
            }

            case 150: {
                if (!timer.isRunning()) {
                    messageBox.clear();
                    state2 = 170;
                }
                return false;
            }

            case 155: {
                if (!timer.isRunning()) {
                    messageBox.clear();
                    Unit actor = currentActor;
                    // The card is spent even though it found no target.
                    if ((actor.endX & 2) != 0) {
                        removeEntry(actionId - 1, actor);
                    } else {
                        removeEntry(actionId - 1, actor);
                    }
                    state2 = 170;
                }
                return false;
            }

            case 160: {
                if (!timer.isRunning()) {
                    messageBox.clear();
                    state2 = 170;
                }
                return false;
            }

            case 170: {
                // dialogLines needs at least four entries.
                dialogLines[0] = null;
                dialogLines[1] = null;
                dialogLines[2] = null;
                dialogLines[3] = null;
                drawPartyPanels();
                Unit actor = currentActor;
                // Actors with bit 2 of endX get statusFlags bit 4 and slot mode 20; others get
                // slot mode 10 with cursorMode 150.
                if ((actor.endX & 2) != 0) {
                    actor.statusFlags |= 4;
                    actionSlots[activeIndex].mode = 20;
                } else {
                    cursorMode = 150;
                    actionSlots[activeIndex].mode = 10;
                }
                // This is the only state that returns true.
                return true;
            }

            default:
                return false;
        }
    }
}
