/*
 * Drives the game at about 30 passes a second on its own thread. Each pass stamps
 * GameUtil.currentTime and bumps the global tick counter once tickInterval has elapsed. In scene
 * mode 2, when graphics are not suspended, it samples the 17 mapped keys. It then runs either the
 * busy state machine keyed by nextValue or the in-game input for text bubbles and the action menu,
 * and finally calls update, drawFrame and input.endFrame in that order. Transitions are made by
 * writing nextValue, globalState or flow.state on MainGame, which later passes and update read
 * back.
 */
package app.game;

import android.view.KeyEvent;

import anim.Animator;
import engine.Graphics;
import engine.InputState;
import engine.SoundPlayer;
import util.GameUtil;

/**
 * 游戏主循环线程，约每33毫秒处理一帧
 */
public final class GameLoopThread extends Thread {
    /**
     * Shared with UI callbacks that call setMode on the same object, so the mode read each pass
     * can change between passes.
     */
    public final MainGame game;

    public GameLoopThread(MainGame game) {
        this.game = game;
    }

    /**
     * Loops until MainGame.stopped is set, and checks it only at the top of a pass. Each pass is
     * padded to 33 ms, about 30 passes a second. A slower pass is followed straight away by the
     * next, with no catch-up.
     */
    @Override
    public final void run() {
        while (!MainGame.stopped) {
            // Taken before any work so the sleep at the end pads the whole pass, input and drawing
            // included.
            long startTime = System.currentTimeMillis();

            long now = System.currentTimeMillis();
            // GameUtil.currentTime is the one timestamp used for every key record in this pass.
            GameUtil.currentTime = now;
            // tickCount rises at most once per pass. With tickInterval 100, lastTickTime 1000 and
            // now 1101, tickCount goes up by one and lastTickTime becomes 1101. An interval
            // shorter than 33 ms still yields only one tick per pass.
            if (now - GameUtil.lastTickTime > GameUtil.tickInterval) {
                ++GameUtil.tickCount;
                GameUtil.lastTickTime = now;
            }

            // While suspended, a pass only updates the clock and sleeps: no input sampling, no
            // update and no drawing.
            if (!Graphics.suspended) {
                int sceneMode = this.game.getMode();
                // Any mode other than 2 skips input, update and drawing as well. The dialog
                // listeners switch between 2 and 3.
                if (sceneMode == 2) {
                    InputState keyInput = MainGame.input;
                    long currentTime = GameUtil.currentTime;
                    int[] keyMap = InputState.keyMap;
                    // All 17 mapped keys are recorded with one timestamp before any isPressed check
                    // in this pass, so keyMap needs at least 17 entries.
                    keyInput.record(currentTime, 0, keyInput.stateOf(keyMap[0]));
                    keyInput.record(currentTime, 1, keyInput.stateOf(keyMap[1]));
                    keyInput.record(currentTime, 2, keyInput.stateOf(keyMap[2]));
                    keyInput.record(currentTime, 3, keyInput.stateOf(keyMap[3]));
                    keyInput.record(currentTime, 4, keyInput.stateOf(keyMap[4]));
                    keyInput.record(currentTime, 5, keyInput.stateOf(keyMap[5]));
                    keyInput.record(currentTime, 6, keyInput.stateOf(keyMap[6]));
                    keyInput.record(currentTime, 7, keyInput.stateOf(keyMap[7]));
                    keyInput.record(currentTime, 8, keyInput.stateOf(keyMap[8]));
                    keyInput.record(currentTime, 9, keyInput.stateOf(keyMap[9]));
                    keyInput.record(currentTime, 10, keyInput.stateOf(keyMap[10]));
                    keyInput.record(currentTime, 11, keyInput.stateOf(keyMap[11]));
                    keyInput.record(currentTime, 12, keyInput.stateOf(keyMap[12]));
                    keyInput.record(currentTime, 13, keyInput.stateOf(keyMap[13]));
                    keyInput.record(currentTime, 14, keyInput.stateOf(keyMap[14]));
                    keyInput.record(currentTime, 15, keyInput.stateOf(keyMap[15]));
                    keyInput.record(currentTime, 16, keyInput.stateOf(keyMap[16]));

                    // Same object as this.game, held in a local for the state machine below.
                    MainGame game = this.game;
                    // busy selects the lockTimer state machine; otherwise the globalState flow
                    // below runs.
                    if (game.busy) {
                        // nextValue serves as the state. A value written by the input branches
                        // below is handled by the switch further down in the same pass, so
                        // choosing 0 at the title starts the fade at once.
                        int lockTimer = game.nextValue;
                        // lockTimer 50, 65 and 70 take over input. Menu selection runs only for
                        // other values: the titleMenu branch when lockTimer is 20 or less, the last
                        // branch otherwise.
                        if (lockTimer == 50) {
                            // 等待任意按键
                            boolean anyActive = false;
                            // Scans key codes 127 down to 0 and stops at the first one isPressed
                            // reports with argument 5, so any mapped key counts.
                            for (int key = 127; key >= 0; key--) {
                                if (MainGame.input.isPressed(key, 5)) {
                                    anyActive = true;
                                    break;
                                }
                            }
                            // With no key active, lockTimer stays at 50. The switch below has no
                            // case for 50, so the pass goes straight to update and drawing.
                            if (anyActive) {
                                SoundPlayer soundPlayer = MainGame.sound;
                                soundPlayer.playEffect(9);
                                // When titleMenu is set, track 0 plays and setTitleTouchAreas runs; otherwise track
                                // 1 plays with set_game_touch(5). Both paths resume at lockTimer
                                // 20.
                                if (game.titleMenu) {
                                    soundPlayer.playMusic(0, true, false);
                                    game.setTitleTouchAreas();
                                } else {
                                    soundPlayer.playMusic(1, true, false);
                                    game.set_game_touch(5);
                                }
                                // 20 has no switch case, so the next pass lands in the titleMenu
                                // branch or the last branch, depending on titleMenu.
                                game.nextValue = 20;
                            }
                        } else if (lockTimer == 65) {
                            // At 65 the pass waits for a screen tap, then enters the level play
                            // mode at globalState 10. nextValue itself is not changed here.
                            if (MainGame.isScreenTapped()) {
                                game.setPlayMode(MainGame.openMode, true);
                                game.setTitleTouchAreas();
                                MainGame.globalState = 10;
                            }
                        } else if (lockTimer == 70) {
                            // At 70, handleMenuInput runs first, and then switch case 70 calls
                            // updateGameState in the same pass.
                            game.handleMenuInput();
                        } else if (game.titleMenu && lockTimer <= 20) {
                            // Reads only the first four keyCodes. If several are active in one
                            // pass, the last one wins menuChoice. Pressing the slot already at
                            // tapCursor confirms it; any other press only moves the cursor.
                            for (int sceneCounter = 0; sceneCounter < 4; sceneCounter++) {
                                if (MainGame.input.isPressed(game.keyCodes[sceneCounter], 2)) {
                                    game.menuChoice = sceneCounter;
                                    if (game.tapCursor == sceneCounter) {
                                        MainGame.sound.playEffect(11);
                                        // Setting confirmPending here means the counter below
                                        // already takes its first increment in this pass.
                                        game.confirmPending = 1;
                                        game.disableTouchAreas();
                                    } else {
                                        MainGame.sound.playEffect(10);
                                        game.tapCursor = game.menuChoice;
                                    }
                                }
                            }

                            // pressTicks[menuChoice] counts passes and the action fires on the
                            // fourth increment from 0, about 132 ms at 33 ms a pass. The counter
                            // is then reset, so the next confirm starts over.
                            if (game.confirmPending > 0) {
                                int[] comboTable = game.pressTicks;
                                int selected = game.menuChoice;
                                if (++comboTable[selected] > 3) {
                                    game.confirmPending = 0;
                                    MainGame.time = 0;
                                    comboTable[selected] = 0;
                                    // Choice 0 leads to 34, then 80, which starts a new run.
                                    // Choice 1 goes to 86 only on firstRun. Choice 2 goes to 50 on
                                    // firstRun and to 86 otherwise. Choice 3 hands off to
                                    // globalState 4000.
                                    if (selected == 0) {
                                        game.checkNetwork();
                                        // panelOffset 150 is the value the action menu later
                                        // requires before a confirmed choice fires.
                                        game.panelOffset = 150;
                                        game.nextValue = 34;
                                    } else if (selected == 1) {
                                        // Without firstRun, choice 1 only resets its counter, and
                                        // nextValue keeps its value, so the menu stays up.
                                        if (game.firstRun) {
                                            game.nextValue = 86;
                                        }
                                    } else if (selected == 2) {
                                        if (game.firstRun) {
                                            // After the single touch area is set, 50 returns to
                                            // the wait-for-any-key state handled at the top of
                                            // this branch.
                                            game.setSingleTouchArea(240, 160, 240, 160);
                                            game.nextValue = 50;
                                        } else {
                                            game.nextValue = 86;
                                        }
                                    } else if (selected == 3) {
                                        game.setPlayMode(MainGame.closeMode, false);
                                        // Audio state is reset before control passes to
                                        // globalState 4000, and nextValue is left as it was.
                                        game.resetAudioState();
                                        MainGame.globalState = 4000;
                                    } else if (selected == 4) {
                                        game.setPlayMode(MainGame.closeMode, false);
                                        // Nine key codes replace the current mapping. Of the ten
                                        // touch areas, only entries 1 and 2 get a size: 100 by 100
                                        // at (75, 240) and at (405, 240). Every other entry stays
                                        // 0 in all four arrays.
                                        int[] keys = new int[]{5, 3, 0, 11, 7, 1, 9, 0, 0};
                                        InputState.setKeyCodes(keys);
                                        int[] xs = new int[10];
                                        int[] ys = new int[10];
                                        int[] ws = new int[10];
                                        int[] hs = new int[10];
                                        xs[1] = 75;
                                        ys[1] = 240;
                                        ws[1] = 100;
                                        hs[1] = 100;
                                        xs[2] = 405;
                                        ys[2] = 240;
                                        ws[2] = 100;
                                        hs[2] = 100;
                                        Graphics.setTouchAreas(xs, ys, ws, hs);
                                        // InputState takes the arrays Graphics holds after
                                        // setTouchAreas, so Graphics must be updated first.
                                        InputState.setTouchAreas(Graphics.areaX, Graphics.areaY, Graphics.areaW, Graphics.areaH);
                                        // figureScreenStep starts at 0 each time globalState 5000
                                        // is entered from here.
                                        game.figureScreenStep = 0;
                                        MainGame.globalState = 5000;
                                    }
                                }
                            }
                        } else {
                            // Each of the first four keyCodes found active starts its own
                            // BannerTimerThread when ads are enabled. With several keys active,
                            // the last one sets menuChoice.
                            for (int sceneCounter = 0; sceneCounter < 4; sceneCounter++) {
                                if (MainGame.input.isPressed(game.keyCodes[sceneCounter], 2)) {
                                    AdManager adManager = game.adsManager;
                                    if (adManager.enabled) {
                                        (new BannerTimerThread(adManager)).start();
                                    }
                                    game.disableTouchAreas();
                                    MainGame.sound.playEffect(9);
                                    game.menuChoice = sceneCounter;
                                    // keyHeld[0] arms the hold countdown below, which starts
                                    // counting in this same pass.
                                    game.keyHeld[0] = 1;
                                }
                            }

                            int[] keyHeld = game.keyHeld;
                            if (keyHeld[0] > 0) {
                                int[] holdCounters = game.holdCounters;
                                // Fires on the third increment. Counts 1 and 2 wait, and 3 exceeds
                                // 2, so the choice takes effect about 99 ms after the press.
                                if (++holdCounters[0] > 2) {
                                    holdCounters[0] = 0;
                                    keyHeld[0] = 0;
                                    int selected = game.menuChoice;
                                    // Choice 0 sets flow.state to 10, the action menu state read
                                    // in the globalState 20 block, and sets panelOffset to 150.
                                    if (selected == 0) {
                                        game.setPlayMode(MainGame.closeMode, false);
                                        game.panelOffset = 150;
                                        MainGame.flow.state = 10;
                                    } else if (selected == 1) {
                                        game.setPlayMode(MainGame.closeMode, false);
                                        // saveMenuMode 1 is the only difference from the reset in
                                        // case 90 below, which uses 0.
                                        game.saveMenuMode = 1;
                                        game.saveMenuStep = 0;
                                        game.saveMenuSlot = 0;
                                        game.saveMenuAnswer = 0;
                                        game.confirmPending = 0;
                                        MainGame.time = 0;
                                        game.saveMenuLastSlot = 0;
                                        MainGame.globalState = 800;
                                    } else if (selected == 2) {
                                        game.setPlayMode(MainGame.closeMode, false);
                                        game.resetAudioState();
                                        MainGame.globalState = 4000;
                                    } else if (selected == 3) {
                                        // menuChoice is reset to 0 before switching to the level
                                        // play mode.
                                        game.menuChoice = 0;
                                        game.setPlayMode(MainGame.openMode, true);
                                        MainGame.globalState = 10;
                                    }
                                }
                            }
                        }

                        // Reads nextValue after the branches above, so a state written there
                        // advances in the same pass.
                        switch (game.nextValue) {
                            case 0:
                                // Clears the message box once, then settles at 20, which has no
                                // case.
                                game.messageBox.clear();
                                game.nextValue = 20;
                                break;
                            // 30, 34, 86 and 100 each start animation 2 and move to a polling
                            // state that waits for isFinished: 32 then 70, 36 then 80, 88 then 90,
                            // and 110.
                            case 30:
                                game.animator.start(2);
                                game.nextValue = 32;
                                break;
                            case 32:
                                if (game.animator.isFinished()) {
                                    game.nextValue = 70;
                                }
                                break;
                            case 34:
                                game.animator.start(2);
                                game.nextValue = 36;
                                break;
                            case 36:
                                if (game.animator.isFinished()) {
                                    game.nextValue = 80;
                                }
                                break;
                            case 60:
                                // 60 only moves to 61, which delays the level start by one pass.
                                game.nextValue = 61;
                                break;
                            case 61:
                                // When titleMenu is set, the level mode starts with globalState 10;
                                // otherwise it starts with setPlayMode false and globalState 20.
                                if (game.titleMenu) {
                                    game.setPlayMode(MainGame.openMode, true);
                                    MainGame.globalState = 10;
                                    break;
                                }
                                game.setPlayMode(MainGame.openMode, false);
                                MainGame.globalState = 20;
                                break;
                            case 70:
                                // Stays at 70 until updateGameState returns true. Title music
                                // restarts only when titleMenu is set, and the state then falls
                                // back to 20.
                                if (game.updateGameState()) {
                                    if (game.titleMenu) {
                                        MainGame.sound.playMusic(0, true, false);
                                    }
                                    game.nextValue = 20;
                                }
                                break;
                            // Starts a new run. loadSaveData and resetTurnOrder run before the three
                            // players are recreated, and scrollToTile reads players[0] only after
                            // that. keyHeld, holdCounters and cooldowns need 5 entries and
                            // actionSlots needs 3.
                            case 80: {
                                // Global timing state is reset before the save data is loaded.
                                GameUtil.reset();
                                game.loadSaveData();
                                game.resetTurnOrder();

                                // Fills players[2] down to players[0], so players needs at least
                                // three entries, and every earlier player object is replaced.
                                for (int slot = 2; slot >= 0; slot--) {
                                    game.players[slot] = new SpriteState();
                                }

                                // Copies the first five entries of the three DataTables arrays
                                // into MainGame, so each source and target needs five entries.
                                for (int index = 0; index < 5; index++) {
                                    MainGame.labels[index] = DataTables.ordinalNames[index];
                                    MainGame.rankScores[index] = DataTables.versionOffsets[index];
                                    MainGame.boardY[index] = DataTables.versionValues[index];
                                }

                                game.resetBoard();
                                game.actionChoice = 0;
                                MainGame.gameMenuOpen = false;
                                game.actionSlotCount = 0;

                                for (int index = 0; index < 3; index++) {
                                    // Each actionSlots entry must already exist, because only its
                                    // state field is written here.
                                    game.actionSlots[index].state = 0;
                                }

                                // 表解包
                                game.loadMap();
                                // refreshOccupants follows loadMap, so it sees the newly loaded
                                // map.
                                game.refreshOccupants();

                                // calendarDay starts at 1, which matches the day-1 interstitial check
                                // in the flow below.
                                game.daysLeft = 365;
                                game.calendarYear = 0;
                                game.calendarMonth = 1;
                                game.calendarDay = 1;
                                game.calendarWeekday = 1;
                                // Price, land value and rate counters start at 0, and so do the
                                // separate date fields below.
                                game.priceLevel = 0;
                                game.landValuePercent = 0;
                                game.rateTurnsLeft = 0;
                                game.dateMonth = 0;
                                game.dateDay = 0;
                                game.dateWeekday = 0;

                                for (int index = 0; index < 5; index++) {
                                    game.keyHeld[index] = 0;
                                    game.holdCounters[index] = 0;
                                    game.cooldowns[index] = 0;
                                }

                                SpriteState firstPlayer = game.players[0];
                                // viewX and viewY take the new player's tileX and tileY
                                // and are passed to scrollToTile in the same step.
                                game.scrollToTile(game.viewX = firstPlayer.tileX, game.viewY = firstPlayer.tileY);

                                // readyFlag is cleared before the play mode is switched and
                                // globalState 18 takes over.
                                game.readyFlag = false;
                                game.setPlayMode(MainGame.closeMode, false);
                                // When openMode equals closeMode, no track starts and openingStep
                                // is 80. Otherwise track 1 plays, the intro is skipped and
                                // openingStep is 0.
                                if (MainGame.openMode == MainGame.closeMode) {
                                    game.openingStep = 80;
                                } else {
                                    MainGame.sound.playMusic(1, true, false);
                                    game.atTitle = false;
                                    game.openingStep = 0;
                                }

                                // nextValue is not touched in this case.
                                MainGame.globalState = 18;
                                break;
                            }
                            case 86:
                                game.animator.start(2);
                                game.nextValue = 88;
                                break;
                            case 88:
                                if (game.animator.isFinished()) {
                                    game.nextValue = 90;
                                }
                                break;
                            // Same reset as slot 1 in the hold path, except saveMenuMode is 0
                            // instead of 1.
                            case 90:
                                game.setPlayMode(MainGame.closeMode, false);
                                game.saveMenuMode = 0;
                                game.saveMenuStep = 0;
                                game.saveMenuSlot = 0;
                                game.saveMenuAnswer = 0;
                                game.confirmPending = 0;
                                MainGame.time = 0;
                                game.saveMenuLastSlot = 0;
                                MainGame.globalState = 800;
                                break;
                            case 100:
                                game.animator.start(2);
                                game.nextValue = 110;
                                break;
                            case 110:
                                if (game.animator.isFinished()) {
                                    // Once the animation ends, only the play mode changes, and
                                    // nextValue stays at 110.
                                    game.setPlayMode(MainGame.closeMode, false);
                                }
                                break;
                            case 120:
                                // Acts only while GameUtil.isRunning() is false; otherwise it
                                // stays at 120 and checks again each pass.
                                if (!GameUtil.isRunning()) {
                                    game.setPlayMode(MainGame.closeMode, false);
                                    game.panelOffset = 150;
                                    MainGame.flow.state = 10;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (!MainGame.gameMenuOpen && MainGame.globalState != 0) {
                        TextBubble bubble = MainGame.textBubble;
                        // Bit 24 (16777216) skips this input block. Codes 19/2, 20/8, 21/4 and
                        // 22/6 count as a press. Codes 5, 23 and 16, or isScreenTapped, count
                        // as a tap, and every tap is also a press.
                        if ((bubble.flags & 16777216) == 0) {
                            boolean pressed = TextBubble.keyReader.isHeld(KeyEvent.KEYCODE_DPAD_UP) || TextBubble.keyReader.isHeld(2);
                            if (TextBubble.keyReader.isHeld(KeyEvent.KEYCODE_DPAD_DOWN) || TextBubble.keyReader.isHeld(8)) {
                                pressed = true;
                            }
                            if (TextBubble.keyReader.isHeld(KeyEvent.KEYCODE_DPAD_LEFT) || TextBubble.keyReader.isHeld(4)) {
                                pressed = true;
                            }
                            if (TextBubble.keyReader.isHeld(KeyEvent.KEYCODE_DPAD_RIGHT) || TextBubble.keyReader.isHeld(6)) {
                                pressed = true;
                            }

                            boolean tapped;
                            if (TextBubble.keyReader.isPressed(5) || TextBubble.keyReader.isPressed(KeyEvent.KEYCODE_DPAD_CENTER) || TextBubble.keyReader.isPressed(16) || MainGame.isScreenTapped()) {
                                pressed = true;
                                tapped = true;
                            } else {
                                tapped = false;
                            }

                            long timeout = bubble.advanceTimeout;
                            // An advanceTimeout of 0 or less disables the timeout. Otherwise, with
                            // advanceTimeout 3000, an endTime - startTime of 3200 forces both a press
                            // and a tap.
                            if (timeout > 0L && bubble.endTime - bubble.startTime >= timeout) {
                                pressed = true;
                                tapped = true;
                            }

                            if (pressed) {
                                // Any press sets 131072 on the bubble flags.
                                bubble.flags |= 131072;
                            }

                            // Both tap rules set the same bit, 134217728, and neither rule tests
                            // it, so running them in either order gives the same flags.
                            int flags = bubble.flags;
                            if ((67108864 & flags) != 0 && tapped) {
                                bubble.flags = flags | 134217728;
                            }

                            flags = bubble.flags;
                            // With flags holding both 268435456 and 262144, this rule adds
                            // nothing. Only the 67108864 rule above can then set the bit.
                            if ((268435456 & flags) != 0 && (262144 & flags) == 0 && tapped) {
                                bubble.flags = flags | 134217728;
                            }
                        }

                        // Runs only when globalState is exactly 20. activeIndex picks the action
                        // slot that becomes flow and currentSprite.
                        if (MainGame.globalState == 20) {
                            // MainGame.flow is rebound to the active slot on every pass at state
                            // 20, so activeIndex must stay within actionSlots, which holds three
                            // entries after a new run.
                            Animator slot = game.actionSlots[game.activeIndex];
                            MainGame.flow = slot;
                            // The cast requires the slot's target to be a SpriteState.
                            game.currentSprite = (SpriteState) slot.target;
                            int flowState = slot.state;
                            // Only flow states 10 and 85 take input here. Other states leave
                            // everything to update.
                            if (flowState != 10) {
                                if (flowState == 85) {
                                    // visitCursor wraps within 0 to othersOnTileCount - 1. With othersOnTileCount
                                    // 4, up from 0 gives 3 and down from 3 gives 0.
                                    if (game.getUp1() && --game.visitCursor < 0) {
                                        game.visitCursor = game.othersOnTileCount - 1;
                                    }
                                    if (game.getDown1() && ++game.visitCursor > game.othersOnTileCount - 1) {
                                        game.visitCursor = 0;
                                    }
                                    // Enter starts an encounter with the player under the cursor
                                    // and moves the slot to state 90, which stops this input.
                                    if (game.getEnter()) {
                                        // playersOnTile is read at visitCursor + 1, so it needs
                                        // othersOnTileCount + 1 entries.
                                        game.beginEncounter(game.playersOnTile[game.visitCursor + 1]);
                                        MainGame.flow.state = 90;
                                    }
                                }
                            } else {
                                // Keys are read only while panelOffset is 0 or less. All six
                                // keyCodes are read here, and the last active key wins actionChoice.
                                if (game.panelOffset <= 0) {
                                    // Input is read only while panelOffset is 0 or less. The fire
                                    // check below waits for panelOffset to reach 150 or more.
                                    for (int sceneCounter = 0; sceneCounter < 6; sceneCounter++) {
                                        if (MainGame.input.isPressed(game.keyCodes[sceneCounter], 2)) {
                                            MainGame.sound.playEffect(9);
                                            game.actionChoice = sceneCounter;
                                            game.confirmPending = 1;
                                            game.disableTouchAreas();
                                        }
                                    }
                                }

                                if (game.confirmPending > 0) {
                                    int[] comboTable = game.pressTicks;
                                    int selected = game.actionChoice;
                                    // Fires on the fourth pass only if panelOffset is then 150 or
                                    // more. Until then the count keeps rising, and it fires on the
                                    // first pass panelOffset reaches 150.
                                    if (++comboTable[selected] > 3 && game.panelOffset >= 150) {
                                        game.confirmPending = 0;
                                        MainGame.time = 0;
                                        comboTable[selected] = 0;
                                        // Choices run from 0 to 5, and each one except 2 also
                                        // changes globalState or flow.state.
                                        if (selected == 0) {
                                            int day = game.calendarDay;
                                            // An interstitial is shown on calendarDay days 1, 7, 14,
                                            // 21 and 28, and only when ads are enabled.
                                            if (day == 1 || day == 7 || day == 14 || day == 21 || day == 28) {
                                                AdManager adManager = game.adsManager;
                                                if (adManager.enabled) {
                                                    (new InterstitialShowThread(adManager)).start();
                                                }
                                            }
                                            // The dice roll starts before flow.state becomes 25.
                                            // State 25 is neither 10 nor 85, so action input
                                            // stops.
                                            game.beginDiceRoll(MainGame.openMode, game.currentSprite);
                                            MainGame.flow.state = 25;
                                        } else if (selected == 1) {
                                            game.setPlayMode(MainGame.closeMode, false);
                                            // Takes the active slot's target, the same sprite
                                            // already stored in currentSprite this pass.
                                            game.affectionActor = (SpriteState) game.actionSlots[game.activeIndex].target;
                                            // An openMode equal to closeMode starts affectionStep
                                            // at 80, otherwise at 0. Slot 4 does the same with
                                            // diamondStep.
                                            if (MainGame.openMode == MainGame.closeMode) {
                                                game.affectionStep = 80;
                                            } else {
                                                game.affectionStep = 0;
                                            }
                                            MainGame.globalState = 700;
                                        } else if (selected == 2) {
                                            // Choice 2 only switches the play mode. globalState
                                            // stays 20 and flow.state stays 10.
                                            game.setPlayMode(MainGame.openMode, false);
                                        } else if (selected == 3) {
                                            game.setPlayMode(MainGame.closeMode, false);
                                            // The card phase starts with the active slot's target
                                            // before globalState 600 takes over.
                                            game.beginCardPhase(MainGame.openMode, 0, (SpriteState) game.actionSlots[game.activeIndex].target);
                                            MainGame.globalState = 600;
                                        } else if (selected == 4) {
                                            game.setPlayMode(MainGame.closeMode, false);
                                            game.diamondBuyer = (SpriteState) game.actionSlots[game.activeIndex].target;
                                            if (MainGame.openMode == MainGame.closeMode) {
                                                game.diamondStep = 80;
                                            } else {
                                                game.diamondStep = 0;
                                            }
                                            MainGame.globalState = 500;
                                        } else if (selected == 5) {
                                            game.setPlayMode(MainGame.closeMode, false);
                                            // The info screen is always opened on players[0],
                                            // whichever slot is active.
                                            game.infoPlayer = game.players[0];
                                            // The chained assignment zeroes infoMenuStep, then
                                            // infoArrowKey, then infoMenuEntry.
                                            game.infoMenuEntry = game.infoArrowKey = game.infoMenuStep = 0;
                                            MainGame.globalState = 900;
                                        }
                                    }
                                }
                            }
                        }

                        // Checked after the globalState 20 block. At 3000, handleMenuInput runs
                        // every pass.
                        if (MainGame.globalState == 3000) {
                            game.handleMenuInput();
                        }
                    }

                    // update and drawFrame run on every mode-2 pass, whichever branch ran above.
                    // endFrame runs only after both.
                    this.game.update();
                    this.game.drawFrame();
                    MainGame.input.endFrame();
                }
            }

            // A 12 ms pass sleeps 21 ms. A 40 ms pass skips the sleep, and the next pass starts at
            // once.
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 33L) {
                try {
                    // An interrupt is swallowed and the loop goes on, so the thread stops only
                    // through MainGame.stopped.
                    Thread.sleep(33L - elapsed);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
