package game;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wagame.LoveMemoriesCN.LoveMemories;

import core.Entity;
import engine.GameTimer;
import util.Colors;
import util.Input;

public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
    public static int cameraX;
    public static int cameraY;
    public static int targetTileX;
    public static int targetTileY;
    public static GameData gameData;
    public static Entity currentTurn;
    public static Input input = new Input();
    public static Colors colors = new Colors();
    public static GameTimer gameTimer = new GameTimer();
    public static Entity animator = new Entity(1, 0);
    public static int gameMode = 0;
    public static int currentStage = 1;
    public static int lastStage = 8;
    public static final int messageColor;
    public static final int messageBackground;
    public static String[] messageLines;
    public static final int[] cardPool;
    public static final int[] scrollDx;
    public static final int[] scrollDy;
    public static final int[] dirDx;
    public static final int[] dirDy;
    public static final int[] oppositeDir;
    public static final int[] dirOrder;
    public static final int[] dirFrames;
    public SpriteState currentPlayer;
    public LoveMemories activity;
    public String statusText;
    public int tickCounter;
    public GameThread gameThread;
    public ProgressDialog progressDialog;
    public int focusX;
    public int focusY;
    public String titleText;
    public int runState = 1;
    public byte musicLevel = 3;
    public byte soundLevel = 3;
    public byte[] settingsData = new byte[1];
    public byte[] progressData = new byte[1];
    public int frameTick = 0;
    public boolean paused = false;
    public int touchX = 0;
    public int touchY = 0;
    public int touchStartX = 0;
    public int touchStartY = 0;
    public float[] scale = {1.0F, 1.0F};
    public int viewLeft = 0;
    public int viewTop = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int loadStep = 0;
    public int[] buttonStates = new int[5];
    public int[] confirmFlags = new int[5];
    public int[] arrowFlags = new int[5];
    public boolean touchActive = false;
    public boolean dragging = false;
    public final int[] directionKeys = {5, 3, 0, 11, 7, 1, 9};
    public int pressState = 0;
    public int[] pressTimes = new int[10];
    public boolean firstFrame = true;
    public MessageBox messageBox = new MessageBox();
    public StringBuffer textBuffer = new StringBuffer(32);
    public boolean soundEnabled = true;
    public boolean popupVisible = false;
    public boolean diceVisible = false;
    public int selectedItem = -1;
    public AnimatedSprite[] effectSprites = new AnimatedSprite[8];
    public AnimatedSprite[] iconSprites = new AnimatedSprite[10];
    public AnimatedSprite[] numberSprites = new AnimatedSprite[10];
    public int encounterPending = 0;
    public int salaryRate = 0;
    public int saleRate = 0;
    public int rateTurns = 0;
    public int daysLeft = 365;
    public int mapNumber = 0;
    public int dayCount = 0;
    public int eventDayCounter = 0;
    public int menuIndex = 0;
    public int menuScroll = 0;
    public int tileCount = 0;
    /**
     * Entry 0 is never read, so tiles 1 to 90 are usable.
     */
    public Cell[] tiles = new Cell[91];
    public int[] counters = new int[10];
    public SpriteState[] players = new SpriteState[3];
    public int turnCount = 0;
    public int turnIndex = 0;
    public Entity[] turnOrder = new Entity[3];
    public byte[] saveData = null;
    public int animationTick = 0;
    public int fadeLevel = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    public int cursorFrame = 0;
    public int indicatorFrame = 1;
    public int panelOffset = 0;
    public int endingTimer = 0;
    public int endingStep = 0;
    public int dragStartX = 0;
    public int dragStartY = 0;
    public int dragEndX = 0;
    public int dragEndY = 0;
    public SpriteState targetPlayer = null;
    public int popupX = 0;
    public int popupY = 0;
    public int bankruptTimer = 0;
    public int newsIndex = 0;
    public int newsTimer = 0;
    public int moveDirection = 0;
    public int pressIndex = 0;
    public int exitCount = 0;
    public int selectedDirection = 0;
    public int[] exitDirections = new int[4];
    public int playersOnTileCount = 0;
    /**
     * Holds up to two other players plus the current player's id, which is appended in state 35.
     */
    public short[] playersOnTile = new short[3];
    public int moveStep = 0;
    public int statusNotice = 0;
    public int salaryUnits = 0;
    public int salaryAmount = 0;
    /**
     * One entry per map, indexed by mapNumber - 1. A -1 entry never equals a non-negative
     * dayCount.
     */
    public final int[] eventDays = {1, 14, 5, -1, -1, -1, 11, 14, 28, 10, 23, 25};
    public SurfaceHolder surfaceHolder;

    // Advances the state machine of the current player's turn by one frame.
    public final void updateTurn() {
        // Every turnOrder entry must carry a SpriteState as its data. The static currentTurn is
        // set here so that the other methods called below act on the same player.
        SpriteState player = (SpriteState) (MainGame.currentTurn = turnOrder[turnIndex]).data;
        currentPlayer = player;
        int remainingRateTurns = this.rateTurns;
        int playerIndex = 0;
        // Once the rate turns run out, the salary and sale rates fall back to the current map's
        // defaults. mapNumber is 1-based, so it must be at least 1 here.
        if (remainingRateTurns <= 0) {
            this.rateTurns = 0;
            int[] salaryRates = DataTables.salaryRates;
            int mapNumber = this.mapNumber;
            salaryRate = salaryRates[mapNumber - 1];
            saleRate = DataTables.saleRates[mapNumber - 1];
        }
        Entity turn = MainGame.currentTurn;
        switch (turn.state) {
            case 0:
                {
                    // Owned-tile counts are rebuilt from scratch at every turn start. Tile owner n
                    // (1 to 3) counts for players[n - 1], owner 0 is nobody, and tile index 0 is
                    // skipped.
                    for (int index = 0; index < 3; index++) {
                        this.players[index].ownedTiles = 0;
                    }
                    for (int index = 1; index < 91; index++) {
                        int owner = this.tiles[index].owner;
                        if (owner > 0) {
                            SpriteState[] players = this.players;
                            owner--;
                            players[owner].ownedTiles++;
                        }
                    }
                    SpriteState current = currentPlayer;
                    centerOn(focusX = current.tileX, focusY = current.tileY);
                    // daysLeft starts at 365, so no start-tile reward is given on the first day.
                    // startRewardFlag is set in state 46 before returning to state 0, so the
                    // reward is not paid again on the rerun.
                    if (daysLeft < 365) {
                        SpriteState onTile = currentPlayer;
                        if (onTile.startRewardFlag == 0 && GameTimer.tileTypeAt(onTile.tileX, onTile.tileY) == 1) {
                            int firstCard = randomInt(31);
                            SpriteState receiver = currentPlayer;
                            addBagItem(cardPool[firstCard], receiver);
                            int secondCard = randomInt(31);
                            SpriteState secondReceiver = currentPlayer;
                            addBagItem(cardPool[secondCard], secondReceiver);
                            addCash(20000, currentPlayer);
                            messageLines[0] = textBuffer.delete(0, 32).append("\u7372\u5f97 ").append("\u5361\u7247").append(" x 2")
                                    .toString();
                            String[] lines = messageLines;
                            lines[1] = "\u7372\u5f97\u734e\u91d1 $20000\u5143";
                            messageBox.show(lines, 2, messageColor, messageBackground);
                            GameTimer.startDelay(1000);
                            SpriteState rewarded = currentPlayer;
                            rewarded.sprite.frame = dirFrames[rewarded.direction];
                            MainGame.currentTurn.state = 46;
                            break;
                        }
                    }
                    if (dayCount == 1) {
                        SpriteState earner = currentPlayer;
                        // Salary is only paid when dayCount is 1. The pay per unit is salaryRate *
                        // 400 / 100, so a rate of 100 gives 400 per unit and 3 units give 1200.
                        // State 235 sets salaryReceived and reruns state 0, which then skips this
                        // block.
                        if (earner.salaryReceived == 0 && (salaryUnits = countSalaryUnits(earner.id)) > 0) {
                            GameTimer.startDelay(1000);
                            int unitPay = salaryRate * 400 / 100;
                            addCash(salaryAmount = salaryUnits * unitPay, currentPlayer);
                            MainGame.currentTurn.state = 235;
                            break;
                        }
                    }
                    SpriteState held = currentPlayer;
                    // statusTurns is decremented on every turn start and held at 0 once it runs
                    // out. Only the turn on which it expires relocates a player carrying bit 0x100
                    // or 0x200.
                    if (--held.statusTurns <= 0) {
                        held.statusTurns = 0;
                        int heldStatus = held.status;
                        if ((heldStatus & 0x100) != 0) {
                            // The occupant cell of the old tile is cleared before tileX and tileY
                            // change; afterwards no cell is set for the new tile.
                            GameTimer.setOccupantAt(held.tileX, held.tileY, 0);
                            SpriteState released = currentPlayer;
                            released.tileX = 19;
                            released.tileY = 29;
                            released.direction = 1;
                            released.sprite.frame = dirFrames[1];
                            focusX = 19;
                            focusY = 29;
                        } else if ((heldStatus & 0x200) != 0) {
                            GameTimer.setOccupantAt(held.tileX, held.tileY, 0);
                            SpriteState released = currentPlayer;
                            released.tileX = 16;
                            released.tileY = 7;
                            released.direction = 2;
                            released.sprite.frame = dirFrames[2];
                            focusX = 16;
                            focusY = 7;
                        }
                        // 1888 is 0x760, the bits 0x400, 0x200, 0x100, 0x40 and 0x20. The three
                        // tests below use three of them.
                        currentPlayer.status &= Input.invert(1888);
                    }
                    SpriteState affected = currentPlayer;
                    if (--affected.effectTurns <= 0) {
                        affected.effectTurns = 0;
                        affected.status &= Input.invert(4096);
                    } else {
                        setEffectTimer(4096, affected);
                    }
                    SpriteState checked = currentPlayer;
                    int status = checked.status;
                    // Any of these three bits spends the whole turn on a one-line notice.
                    // statusNotice records which bit applied (1, 2 or 3), and state 95 closes the
                    // notice after the delay and goes to state 100.
                    if ((status & 0x100) != 0) {
                        messageBox.show(messageLines, 1, Colors.rgb(255, 0, 0), 0);
                        GameTimer.startDelay(1000);
                        statusNotice = 1;
                        MainGame.currentTurn.state = 95;
                        break;
                    }
                    if ((status & 0x200) != 0) {
                        messageBox.show(messageLines, 1, Colors.rgb(255, 0, 0), 0);
                        GameTimer.startDelay(1000);
                        statusNotice = 2;
                        MainGame.currentTurn.state = 95;
                        break;
                    }
                    if ((status & 0x40) != 0) {
                        messageBox.show(messageLines, 1, Colors.rgb(255, 0, 0), 0);
                        GameTimer.startDelay(1000);
                        statusNotice = 3;
                        MainGame.currentTurn.state = 95;
                        break;
                    }
                    // eventDays is indexed by mapNumber - 1. While dayCount is not negative, a -1
                    // entry never matches, so that map has no event day.
                    if (dayCount == eventDays[this.mapNumber - 1]) {
                        boolean hasPending = false;
                        for (int slot = 0; slot < 2; slot++) {
                            // Only players[0]'s pending rewards are checked, whoever's turn it is,
                            // and state 5 opens the reward screen for players[0] too.
                            if (this.players[0].pendingRewards[slot] > 0) {
                                hasPending = true;
                                break;
                            }
                        }
                        if (hasPending) {
                            MainGame.currentTurn.state = 5;
                            break;
                        }
                        if ((currentPlayer.controlFlags & 2) != 0) {
                            MainGame.currentTurn.state = 20;
                            break;
                        }
                        indicatorFrame = 1;
                        panelOffset = 150;
                        MainGame.currentTurn.state = 10;
                        break;
                    }
                    // eventDayCounter is never reset in this method, so this branch fires only on
                    // the day the counter is exactly 7.
                    if (eventDayCounter == 7) {
                        boolean hasPending = false;
                        for (int slot = 0; slot < 2; slot++) {
                            if (this.players[0].pendingRewards[slot] > 0) {
                                hasPending = true;
                                break;
                            }
                        }
                        if (hasPending) {
                            MainGame.currentTurn.state = 5;
                            break;
                        }
                        if ((currentPlayer.controlFlags & 2) != 0) {
                            MainGame.currentTurn.state = 20;
                            break;
                        }
                        indicatorFrame = 1;
                        panelOffset = 150;
                        MainGame.currentTurn.state = 10;
                        break;
                    }
                    if ((checked.controlFlags & 2) != 0) {
                        MainGame.currentTurn.state = 20;
                        break;
                    }
                    indicatorFrame = 1;
                    panelOffset = 150;
                    MainGame.currentTurn.state = 10;
                    break;
                }
            case 5:
                openRewardScreen(currentStage, this.players[0]);
                gameMode = 350;
                break;
            case 10:
                indicatorFrame = 1;
                diceVisible = true;
                if (pressState == 0) {
                    // The panel slides in 20 per frame from 150: 130, 110 and so on to 10, then
                    // -10 is held at 0. The dice roll after 8 frames.
                    if ((panelOffset -= 20) <= 0) {
                        panelOffset = 0;
                        rollDice();
                    }
                    break;
                }
                // While a press is in progress and has lasted more than 5 frames, the panel slides
                // back out and stops at 150.
                if (pressTimes[pressIndex] > 5 && (panelOffset += 20) >= 150) {
                    panelOffset = 150;
                }
                break;
            case 20:
                focusX = player.tileX;
                focusY = player.tileY;
                // Status bit 4 or an empty card hand skips the card choice and goes straight to
                // the dice.
                if ((player.status & 4) == 0 && player.cardCount > 0) {
                    int roll = randomInt(100);
                    int[][] characterStats = DataTables.characterStats;
                    SpriteState current = currentPlayer;
                    // Row id - 2 of characterStats is read, so a player reaching this state must
                    // have an id of at least 2. The column-1 value is the chance out of 100 to use
                    // a card instead of rolling.
                    if (roll < characterStats[current.id - 2][1]) {
                        openCardMenu(currentStage, 45, current);
                        gameMode = 600;
                        break;
                    }
                    startDiceAnimation(currentStage, current);
                    MainGame.currentTurn.state = 25;
                    break;
                }
                startDiceAnimation(currentStage, player);
                MainGame.currentTurn.state = 25;
                break;
            case 23:
                {
                    int tileType = GameTimer.tileTypeAt(player.tileX, player.tileY);
                    // Tile types 7 and 8 use the frame block 24 past the facing frame, and other
                    // tiles use the plain facing frame.
                    if (tileType != 7 && tileType != 8) {
                        SpriteState current = currentPlayer;
                        current.sprite.frame = dirFrames[current.direction];
                    } else {
                        SpriteState current = currentPlayer;
                        current.sprite.frame = dirFrames[current.direction] + 24;
                    }
                    MainGame.currentTurn.state = 35;
                    break;
                }
            case 25:
                if (updateDiceAnimation()) {
                    indicatorFrame = 0;
                    if ((currentPlayer.controlFlags & 2) != 0) {
                        moveStep = 0;
                        MainGame.currentTurn.state = 30;
                        break;
                    }
                    moveStep = 0;
                    MainGame.currentTurn.state = 30;
                }
                break;
            case 30:
                {
                    // Step 0: collect the exits of the current tile, except the way back.
                    if (moveStep == 0) {
                        exitCount = 0;
                        selectedDirection = 0;
                        for (int index = 0; index < 4; index++) {
                            exitDirections[index] = 0;
                            arrowFlags[index] = 0;
                        }
                        int backDirection = oppositeDir[currentPlayer.direction];
                        for (int index = 0; index < 4; index++) {
                            int turnOffset = dirOrder[index];
                            SpriteState walker = currentPlayer;
                            // Turns are relative to the current facing: the offset from dirOrder
                            // is added and wrapped with & 3, so facing 1 with offset 3 gives (3 +
                            // 1) & 3 = 0. Only tiles with tileTypeAt greater than 0 count as
                            // exits, and the way back is never one.
                            int direction = turnOffset + walker.direction & 3;
                            if (direction != backDirection && GameTimer.tileTypeAt(walker.tileX + MainGame.dirDx[direction], walker.tileY + MainGame.dirDy[direction]) > 0) {
                                int[] exits = exitDirections;
                                int count = exitCount;
                                exits[count] = direction;
                                exitCount = count + 1;
                            }
                        }
                        // Several exits need a choice: a human waits for input in step 1, and a
                        // player with control flag 2 picks at random in step 3. With zero or one
                        // exit the walk goes straight to step 2.
                        if (exitCount > 1) {
                            selectedDirection = exitDirections[0];
                            if ((currentPlayer.controlFlags & 2) != 0) {
                                moveStep = 3;
                            } else {
                                set_game_touch(20);
                                moveStep = 1;
                            }
                        } else {
                            moveStep = 2;
                        }
                    }
                    // Step 1: the player picks one of several exits.
                    if (moveStep == 1) {
                        int[] openExits = new int[4];
                        for (int index = 0; index < 4; index++) {
                            openExits[index] = 0;
                        }
                        for (int index = 0; index < exitCount; index++) {
                            openExits[exitDirections[index]] = 1;
                        }
                        // directionKeys[0] to [3] are the keys for absolute directions 0 to 3. A
                        // key only counts when that direction is one of the collected exits.
                        if (openExits[0] > 0 && input.isKeyDown(directionKeys[0], 2)) {
                            selectedDirection = 0;
                            confirmFlags[0] = 1;
                        }
                        if (openExits[1] > 0 && input.isKeyDown(directionKeys[1], 2)) {
                            selectedDirection = 1;
                            confirmFlags[0] = 1;
                        }
                        if (openExits[2] > 0 && input.isKeyDown(directionKeys[2], 2)) {
                            selectedDirection = 2;
                            confirmFlags[0] = 1;
                        }
                        if (openExits[3] > 0 && input.isKeyDown(directionKeys[3], 2)) {
                            selectedDirection = 3;
                            confirmFlags[0] = 1;
                        }
                        int[] confirm = confirmFlags;
                        // After a key is accepted, indicatorFrame counts up one per frame. The
                        // choice is committed on the frame it would pass 6, which is the seventh
                        // frame when starting from 0 as set in state 25.
                        if (confirm[0] > 0 && ++indicatorFrame > 6) {
                            indicatorFrame = 6;
                            currentPlayer.direction = selectedDirection;
                            moveStep = 2;
                            confirm[0] = 0;
                        }
                    }
                    // Step 2: walk one tile.
                    if (moveStep == 2) {
                        SpriteState walker = currentPlayer;
                        // This setup runs once per tile, while stepProgress is 0. moveDirection is
                        // the first non-back exit in dirOrder order, taken from the direction
                        // already chosen, and falls back to 0 when no tile qualifies.
                        if (walker.stepProgress[0] == 0) {
                            this.moveDirection = 0;
                            int backDirection = oppositeDir[walker.direction];
                            for (int index = 0; index < 4; index++) {
                                int turnOffset = dirOrder[index];
                                SpriteState mover = currentPlayer;
                                int direction = turnOffset + mover.direction & 3;
                                if (direction != backDirection && GameTimer.tileTypeAt(mover.tileX + MainGame.dirDx[direction], mover.tileY + MainGame.dirDy[direction]) > 0) {
                                    this.moveDirection = direction;
                                    break;
                                }
                            }
                            faceDirection(this.moveDirection, currentPlayer);
                            SpriteState facing = currentPlayer;
                            int tileType = GameTimer.tileTypeAt(facing.tileX, facing.tileY);
                            // While walking, the frame is 8 past the facing frame, or 24 past it
                            // on tile types 7 and 8.
                            if (tileType != 7 && tileType != 8) {
                                SpriteState animated = currentPlayer;
                                animated.sprite.frame = dirFrames[animated.direction] + 8;
                            } else {
                                SpriteState animated = currentPlayer;
                                animated.sprite.frame = dirFrames[animated.direction] + 24;
                            }
                            SpriteState stepper = currentPlayer;
                            stepper.stepProgress[0] = 0;
                            SpriteState.moveOffsetX = 0;
                            SpriteState.moveOffsetY = 0;
                            int stepperDirection = stepper.direction;
                            int nextY;
                            int nextX;
                            // For directions 2 and 3 the occupant and object cells are moved to
                            // the destination before the walk starts. For directions 0 and 1 the
                            // same move runs once the step completes. Either way the player ends
                            // on the landed tile, so both copies of this block must stay alike.
                            if (stepperDirection != 2 && stepperDirection != 3) {
                                nextY = 0;
                                nextX = 0;
                            } else {
                                int carried = GameTimer.objectAt(stepper.tileX, stepper.tileY);
                                SpriteState origin = currentPlayer;
                                int originX = origin.tileX;
                                int originY = origin.tileY;
                                // The ground byte is read only inside the map bounds, and 0 is
                                // used off the map. The same guard protects the overlay writes,
                                // whose offsets come from rowOffsets.
                                byte ground = originX >= 0 && originY >= 0 && originX < GameTimer.mapWidth && originY < GameTimer.mapHeight
                                        ? GameTimer.groundLayer[GameTimer.rowOffsets[originY] + originX] : (byte) 0;
                                GameTimer.setObjectAt(originX, originY, 0);
                                SpriteState leaving = currentPlayer;
                                GameTimer.setOccupantAt(leaving.tileX, leaving.tileY, ground);
                                SpriteState advancing = currentPlayer;
                                int oldX = advancing.tileX;
                                int[] deltaX = MainGame.dirDx;
                                int chosen = this.moveDirection;
                                int targetObject = GameTimer.objectAt(advancing.tileX = oldX + deltaX[chosen], advancing.tileY += MainGame.dirDy[chosen]);
                                SpriteState entering = currentPlayer;
                                GameTimer.setObjectAt(entering.tileX, entering.tileY, targetObject);
                                SpriteState arrived = currentPlayer;
                                int arrivedX = arrived.tileX;
                                int arrivedY = arrived.tileY;
                                if (arrivedX >= 0 && arrivedY >= 0 && arrivedX < GameTimer.mapWidth && arrivedY < GameTimer.mapHeight) {
                                    GameTimer.overlayLayer[GameTimer.rowOffsets[arrivedY] + arrivedX] = (byte) (carried & 0xff);
                                }
                                GameTimer.setOccupantAt(arrivedX, arrivedY, carried);
                                SpriteState flagged = currentPlayer;
                                flagged.drawFlags |= 0x200;
                                nextX = flagged.tileX;
                                nextY = flagged.tileY;
                            }
                            SpriteState heading = currentPlayer;
                            int headingDirection = heading.direction;
                            // For directions 0 and 1 the player's tile has not moved yet, so the
                            // target is the current tile plus the step delta. For 2 and 3 it is
                            // the tile already moved to, so both branches give the destination
                            // tile.
                            if (headingDirection == 1 || headingDirection == 0) {
                                int headingX = heading.tileX;
                                int[] deltaX = MainGame.dirDx;
                                int chosen = this.moveDirection;
                                nextX = deltaX[chosen] + headingX;
                                nextY = heading.tileY + MainGame.dirDy[chosen];
                            }
                            targetTileX = nextX;
                            targetTileY = nextY;
                            scrollCamera(cameraX, cameraY, GameTimer.tileWidth * nextX, nextY * GameTimer.tileHeight, 18);
                            currentPlayer.walking = 0;
                        }
                        int walkDirection = currentPlayer.direction;
                        // Only directions 0 and 1 scroll the view by hand here, moving x by 18 and
                        // y by 9 per frame in moveDirection's direction.
                        if (walkDirection == 0 || walkDirection == 1) {
                            scrollViewX(scrollDx[this.moveDirection] * 18);
                            scrollViewY(scrollDy[this.moveDirection] * 9);
                        }
                        SpriteState moving = currentPlayer;
                        moving.walking = 1;
                        Entity.animate(moving.sprite);
                        // Each frame moves 18 units, so the step takes ceil(stepLength / 18)
                        // frames; a stepLength of 72 takes four frames.
                        currentPlayer.stepProgress[0] += 18;
                        followPlayer();
                        SpriteState stepped = currentPlayer;
                        int[] progress = stepped.stepProgress;
                        if (progress[0] >= GameTimer.stepLength) {
                            stepped.walking = 0;
                            progress[0] = 0;
                            // Landing clears the overlay byte written at step start and drawFlags
                            // 0x200, so a direction 2 or 3 step leaves nothing behind.
                            stepped.drawFlags &= ~0x4000;
                            SpriteState.moveOffsetX = 0;
                            SpriteState.moveOffsetY = 0;
                            int steppedDirection = stepped.direction;
                            if (steppedDirection == 0 || steppedDirection == 1) {
                                int carried = GameTimer.objectAt(stepped.tileX, stepped.tileY);
                                SpriteState origin = currentPlayer;
                                int originX = origin.tileX;
                                int originY = origin.tileY;
                                byte ground = originX >= 0 && originY >= 0 && originX < GameTimer.mapWidth && originY < GameTimer.mapHeight
                                        ? GameTimer.groundLayer[GameTimer.rowOffsets[originY] + originX] : (byte) 0;
                                GameTimer.setObjectAt(originX, originY, 0);
                                SpriteState leaving = currentPlayer;
                                GameTimer.setOccupantAt(leaving.tileX, leaving.tileY, ground);
                                SpriteState advancing = currentPlayer;
                                int oldX = advancing.tileX;
                                int[] deltaX = MainGame.dirDx;
                                int chosen = this.moveDirection;
                                int targetObject = GameTimer.objectAt(advancing.tileX = oldX + deltaX[chosen], advancing.tileY += MainGame.dirDy[chosen]);
                                SpriteState entering = currentPlayer;
                                GameTimer.setObjectAt(entering.tileX, entering.tileY, targetObject);
                                SpriteState arrived = currentPlayer;
                                GameTimer.setOccupantAt(arrived.tileX, arrived.tileY, carried);
                            }
                            SpriteState landed = currentPlayer;
                            int landedX = landed.tileX;
                            int landedY = landed.tileY;
                            if (landedX >= 0 && landedY >= 0 && landedX < GameTimer.mapWidth && landedY < GameTimer.mapHeight) {
                                GameTimer.overlayLayer[GameTimer.rowOffsets[landedY] + landedX] = (byte) 0;
                            }
                            GameTimer.setObjectAt(landedX, landedY, 0);
                            SpriteState cleared = currentPlayer;
                            cleared.drawFlags &= ~0x200;
                            centerOn(focusX = cleared.tileX, focusY = cleared.tileY);
                            SpriteState counted = currentPlayer;
                            // Landing on a type 7 tile does not use up a step.
                            if (GameTimer.tileTypeAt(counted.tileX, counted.tileY) != 7) {
                                currentPlayer.stepsLeft--;
                            }
                            SpriteState passing = currentPlayer;
                            // Unlike the start-of-turn reward, passing a type 1 tile mid-walk does
                            // not check startRewardFlag. The break leaves the switch before the
                            // stepsLeft test below, and state 45 does that test once the delay
                            // ends.
                            if (GameTimer.tileTypeAt(passing.tileX, passing.tileY) == 1) {
                                int firstCard = randomInt(31);
                                SpriteState receiver = currentPlayer;
                                addBagItem(cardPool[firstCard], receiver);
                                int secondCard = randomInt(31);
                                SpriteState secondReceiver = currentPlayer;
                                addBagItem(cardPool[secondCard], secondReceiver);
                                addCash(20000, currentPlayer);
                                messageLines[0] = textBuffer.delete(0, 32).append("\u7372\u5f97 ").append("\u5361\u7247").append(" x 2")
                                        .toString();
                                String[] lines = messageLines;
                                lines[1] = "\u7372\u5f97\u734e\u91d1 $20000\u5143";
                                messageBox.show(lines, 2, messageColor, messageBackground);
                                GameTimer.startDelay(1000);
                                SpriteState rewarded = currentPlayer;
                                rewarded.sprite.frame = dirFrames[rewarded.direction];
                                MainGame.currentTurn.state = 45;
                                break;
                            }
                            // Resetting to step 0 makes the next frame collect the exits of the
                            // newly landed tile.
                            moveStep = 0;
                        }
                    }
                    // Step 3: a computer player picks a random exit.
                    if (moveStep == 3) {
                        // randomInt(exitCount) must return an index below exitCount, because only
                        // that many entries of exitDirections are filled. exitCount is at least 2
                        // here.
                        int pick = randomInt(exitCount);
                        currentPlayer.direction = exitDirections[pick];
                        moveStep = 2;
                    }
                    SpriteState walker = currentPlayer;
                    // This runs on every frame of the walk, but stepsLeft only drops when a tile
                    // is reached, so the walk always ends on a tile boundary.
                    if (walker.stepsLeft <= 0) {
                        walker.walking = 0;
                        MainGame.currentTurn.state = 23;
                    }
                    break;
                }
            case 35:
                {
                    // Push another player standing on the landing tile out of the way.
                    SpriteState other = null;
                    for (int index = 0; index < 3; index++) {
                        SpriteState self = currentPlayer;
                        short selfId = self.id;
                        SpriteState candidate = this.players[index];
                        if (selfId != candidate.id && self.tileX == candidate.tileX && self.tileY == candidate.tileY) {
                            other = candidate;
                            break;
                        }
                    }
                    playersOnTileCount = 0;
                    for (int index = 0; index < 3; index++) {
                        SpriteState self = currentPlayer;
                        short selfId = self.id;
                        SpriteState candidate = this.players[index];
                        short candidateId = candidate.id;
                        if (selfId != candidateId && (candidate.status & 1) == 0 && self.tileX == candidate.tileX && self.tileY == candidate.tileY) {
                            short[] onTile = playersOnTile;
                            int count = playersOnTileCount;
                            onTile[count] = candidateId;
                            playersOnTileCount = count + 1;
                        }
                    }
                    // The current player's id is appended after the others found on the tile. With
                    // two players there the list is [otherId, currentId]. With all three it fills
                    // the array of three, so at most two others may be listed.
                    short currentId = playersOnTile[playersOnTileCount] = currentPlayer.id;
                    if (other != null && (currentId == 1 || other.id == 1)) {
                        encounterPending = 1;
                    }
                    if (other != null) {
                        int otherX = other.tileX;
                        int otherY = other.tileY;
                        this.moveDirection = 0;
                        int backDirection = oppositeDir[other.direction];
                        for (int index = 0; index < 4; index++) {
                            int direction = dirOrder[index] + other.direction & 3;
                            if (direction != backDirection) {
                                int[] deltaX = MainGame.dirDx;
                                int nextX = deltaX[direction] + otherX;
                                int[] deltaY = MainGame.dirDy;
                                if (GameTimer.tileTypeAt(nextX, deltaY[direction] + otherY) > 0) {
                                    int stop;
                                    if (GameTimer.objectAt(deltaX[direction] + otherX, deltaY[direction] + otherY) > 0) {
                                        int stepX = deltaX[direction];
                                        int stepY = deltaY[direction];
                                        stop = 0;
                                    } else {
                                        stop = 1;
                                    }
                                    this.moveDirection = direction;
                                    faceDirection(direction, other);
                                    GameTimer.setOccupantAt(other.tileX, other.tileY, 0);
                                    otherX += deltaX[direction];
                                    other.tileX = otherX;
                                    otherY += deltaY[direction];
                                    other.tileY = otherY;
                                    GameTimer.setOccupantAt(otherX, otherY, other.id);
                                    refreshOccupants();
                                    if (stop != 0) {
                                        break;
                                    }
                                    // Setting index to -1 restarts the scan from the pushed
                                    // player's new tile after the loop increments it. Pushing goes
                                    // on while the tile just entered holds an object, and it stops
                                    // on the first free one. If no exit exists, other is not
                                    // moved.
                                    index = -1;
                                }
                            }
                        }
                    }
                    MainGame.currentTurn.state = 40;
                    break;
                }
            case 40:
                {
                    int tileType = GameTimer.tileTypeAt(player.tileX, player.tileY);
                    if (tileType == 2) {
                        beginChanceEvent(currentStage, currentPlayer);
                        MainGame.currentTurn.state = 50;
                        break;
                    }
                    if (tileType == 3) {
                        beginFateEvent(currentStage, currentPlayer);
                        MainGame.currentTurn.state = 55;
                        break;
                    }
                    if (tileType == 4) {
                        beginShopEvent(currentStage, 0, currentPlayer);
                        MainGame.currentTurn.state = 60;
                        break;
                    }
                    if (tileType == 5) {
                        beginNewsEvent(currentStage, currentPlayer);
                        MainGame.currentTurn.state = 65;
                        break;
                    }
                    if (tileType == 6) {
                        MainGame.currentTurn.state = 100;
                        break;
                    }
                    if (tileType == 7) {
                        MainGame.currentTurn.state = 100;
                        break;
                    }
                    if (tileType == 8) {
                        MainGame.currentTurn.state = 100;
                        break;
                    }
                    if (tileType == 9) {
                        MainGame.currentTurn.state = 100;
                        break;
                    }
                    // Tile types from 21 up are properties, numbered from 1 (type 21 is property
                    // 1). Types 6 to 9, and any type not handled, go to state 100 with no event.
                    if (tileType >= 21) {
                        beginPropertyEvent(currentStage, tileType - 20, currentPlayer);
                        MainGame.currentTurn.state = 70;
                        break;
                    }
                    MainGame.currentTurn.state = 100;
                    break;
                }
            case 45:
                {
                    if (!GameTimer.isDelaying()) {
                        currentPlayer.startRewardFlag = 1;
                        messageBox.close();
                        SpriteState walker = currentPlayer;
                        // With no steps left the walk ends here and goes straight to state 35.
                        // State 23's frame reset is not needed because the reward already set the
                        // facing frame.
                        if (walker.stepsLeft <= 0) {
                            walker.walking = 0;
                            MainGame.currentTurn.state = 35;
                            break;
                        }
                        MainGame.currentTurn.state = 30;
                    }
                    break;
                }
            case 46:
                {
                    if (!GameTimer.isDelaying()) {
                        currentPlayer.startRewardFlag = 1;
                        messageBox.close();
                        MainGame.currentTurn.state = 0;
                    }
                    break;
                }
            case 50:
                if (updateChanceEvent()) {
                    MainGame.currentTurn.state = 100;
                }
                break;
            case 55:
                if (updateFateEvent()) {
                    MainGame.currentTurn.state = 100;
                }
                break;
            case 60:
                if (updateShopEvent()) {
                    MainGame.currentTurn.state = 100;
                }
                break;
            case 65:
                if (updateNewsEvent()) {
                    MainGame.currentTurn.state = 100;
                }
                break;
            case 70:
                if (updatePropertyEvent()) {
                    MainGame.currentTurn.state = 100;
                }
                break;
            case 75:
                {
                    // The scan covers indices 0 through playersOnTileCount, including the appended
                    // current player. It goes to state 80 only when id 1 is present and at least
                    // one other player was listed, and state 105 otherwise.
                    resolveEncounter();
                    int index = 0;
                    while (true) {
                        int lastIndex = playersOnTileCount;
                        if (index > lastIndex) {
                            break;
                        }
                        if (playersOnTile[index] == 1) {
                            if (lastIndex > 0) {
                                MainGame.currentTurn.state = 80;
                                break;
                            }
                            MainGame.currentTurn.state = 105;
                            break;
                        }
                        MainGame.currentTurn.state = 105;
                        index++;
                    }
                    break;
                }
            case 80:
                // Index 1 is the second entry of the list built in state 35: the current player
                // when one other was on the tile, or the second other player when there were two.
                startEncounter(playersOnTile[1]);
                MainGame.currentTurn.state = 90;
                break;
            case 90:
                if (updateEncounter()) {
                    MainGame.currentTurn.state = 105;
                }
                break;
            case 95:
                {
                    if (!GameTimer.isDelaying()) {
                        messageBox.close();
                        MainGame.currentTurn.state = 100;
                    }
                    break;
                }
            case 100:
                // An encounter flagged in state 35 is resolved before the turn ends; otherwise the
                // turn ends directly.
                if (encounterPending == 1) {
                    turn.state = 75;
                    break;
                }
                turn.state = 105;
                break;
            case 105:
                {
                    // End of the turn: advance the day once everybody moved, then pick the next player.
                    encounterPending = 0;
                    // Bit 2 marks a player as having moved this day. Players with bit 1 are
                    // counted as moved and get bit 2 too, so they never hold back the day change.
                    player.status |= 2;
                    if (player.money <= 0) {
                        turn.state = 200;
                        break;
                    }
                    int allMoved = 1;
                    for (int index = 0; index < this.turnCount; index++) {
                        SpriteState participant = (SpriteState) turnOrder[index].data;
                        int participantStatus = participant.status;
                        if ((participantStatus & 1) != 0) {
                            participant.status = participantStatus | 2;
                        } else if ((participantStatus & 2) == 0) {
                            allMoved = 0;
                        }
                    }
                    // The day only advances once every participant has moved. The mask of 6 covers
                    // bits 2 and 4, and the salary flag is cleared so the dayCount == 1 payment
                    // can run again for each player.
                    if (allMoved == 1) {
                        this.rateTurns--;
                        daysLeft--;
                        dayCount++;
                        eventDayCounter++;
                        advanceDay();
                        for (int index = 0; index < this.turnCount; index++) {
                            SpriteState participant = (SpriteState) turnOrder[index].data;
                            participant.status &= Input.invert(6);
                            participant.salaryReceived = 0;
                        }
                        // Tile event timers count down once per day, and a timer that reaches 0
                        // also clears the tile's event type. Tiles 1 to tileCount are visited, and
                        // index 0 is not used.
                        for (int index = 1; index <= tileCount; index++) {
                            Cell tile = this.tiles[index];
                            if (--tile.eventTurns <= 0) {
                                tile.eventTurns = 0;
                                tile.eventType = 0;
                            }
                        }
                    }
                    // The special ending is checked before the normal stage end. On the last
                    // stage, endingTimer starts at 80 instead of 0.
                    if (checkSpecialEnding()) {
                        startSpecialEnding(currentStage);
                        gameMode = 9999;
                        break;
                    }
                    if (checkStageEnd()) {
                        if (currentStage == lastStage) {
                            endingTimer = 80;
                        } else {
                            endingStep = 0;
                            endingTimer = 0;
                        }
                        gameMode = 1000;
                        break;
                    }
                    // The next player is the first one after turnIndex, wrapping modulo turnCount,
                    // whose status lacks bit 1. With turnCount 3 and turnIndex 2 the next index is
                    // 0. After turnCount tries the loop stops even when every player has bit 1.
                    int tries = 0;
                    while (true) {
                        int count = this.turnCount;
                        if (tries >= count) {
                            break;
                        }
                        int next = turnIndex = ++turnIndex % count;
                        if ((((SpriteState) turnOrder[next].data).status & 1) == 0) {
                            break;
                        }
                        tries++;
                    }
                    MainGame.currentTurn.state = 0;
                    break;
                }
            case 200:
                {
                    GameTimer.startDelay(1000);
                    messageBox.close();
                    MainGame.currentTurn.state = 220;
                    break;
                }
            case 210:
                {
                    if ((player.controlFlags & 2) != 0) {
                        player.money += 100000;
                    }
                    GameTimer.startDelay(1000);
                    MainGame.currentTurn.state = 215;
                    break;
                }
            case 215:
                {
                    if (!GameTimer.isDelaying()) {
                        messageBox.close();
                        MainGame.currentTurn.state = 105;
                    }
                    break;
                }
            case 220:
                {
                    // Sell the player's tiles until the money is positive again.
                    if (!GameTimer.isDelaying()) {
                        messageBox.close();
                        int index = 1;
                        while (true) {
                            if (index <= tileCount) {
                                Cell tile = this.tiles[index];
                                // The tile owner holds the player id, while state 0 counts owner n
                                // into players[n - 1]. Both only agree when players[i] has id i +
                                // 1.
                                if (tile.owner != currentPlayer.id) {
                                    index++;
                                    continue;
                                }
                                // The refund is tileValue * 5 * saleRate / 100 in integer maths,
                                // so a value of 1000 at a saleRate of 10 returns 500. Tiles are
                                // sold in index order, and selling stops at the first one that
                                // lifts money above 0.
                                int refund = tileValue(tile.id) * 5 * saleRate / 100;
                                SpriteState seller = currentPlayer;
                                setTileOwner(this.tiles[index].id, 0, 0, seller);
                                if ((currentPlayer.money += refund) <= 0) {
                                    index++;
                                    continue;
                                }
                            }
                            // The walk reaches this point either when all tiles were checked or
                            // when a sale made money positive. A player with control flag 2 who is
                            // still at 0 or below goes to state 210, which adds 100000. Anyone
                            // else goes to state 225.
                            SpriteState seller = currentPlayer;
                            if (seller.money <= 0) {
                                bankruptTimer = 0;
                                if ((seller.controlFlags & 2) != 0) {
                                    MainGame.currentTurn.state = 210;
                                    break;
                                }
                                MainGame.currentTurn.state = 225;
                                break;
                            }
                            MainGame.currentTurn.state = 105;
                            break;
                        }
                    }
                    break;
                }
            case 225:
                {
                    GameTimer.startDelay(1000);
                    MainGame.currentTurn.state = 230;
                    break;
                }
            case 230:
                {
                    if (!GameTimer.isDelaying()) {
                        messageBox.close();
                        // State 230 only changes gameMode when checkStageEnd is true, and the turn
                        // state stays 230 otherwise.
                        if (checkStageEnd()) {
                            if (currentStage == lastStage) {
                                endingTimer = 80;
                            } else {
                                endingStep = 0;
                                endingTimer = 0;
                            }
                            gameMode = 1000;
                        }
                    }
                    break;
                }
            case 235:
                {
                    if (!GameTimer.isDelaying()) {
                        messageBox.close();
                        currentPlayer.salaryReceived = 1;
                        MainGame.currentTurn.state = 0;
                    }
                    break;
                }
            default:
                break;
        }
        // State 30 animates the walker and moves the camera itself. Every other state animates the
        // current player and recentres on focusX and focusY here, using the state as it stands
        // after this frame's transition.
        if (MainGame.currentTurn.state != 30) {
            Entity.animate(currentPlayer.sprite);
            centerOn(focusX, focusY);
        }
        if (MainGame.currentTurn.state != 30) {
            // The other players' sprites are animated only while nobody is walking.
            for (; playerIndex < 3; playerIndex++) {
                short currentId = currentPlayer.id;
                SpriteState other = this.players[playerIndex];
                if (currentId != other.id) {
                    Entity.animate(other.sprite);
                }
            }
        }
    }
}
