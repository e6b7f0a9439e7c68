package game;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import anim.Animator;
import engine.Graphics;
import engine.InputState;
import engine.SoundPlayer;
import gfx.Image;
import util.GameTimer;

/**
 * Main game view: draws the game screens and runs their state machines.
 */
public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
    public static MenuScreen menuScreen;
    public static Animator currentFlow;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyInput = new InputState();
    public static Graphics painter = new Graphics();
    public static GameTimer timer = new GameTimer();
    public static ImageBank imageBank = new ImageBank();
    public static Animator animator2 = new Animator(1, 0);
    public static GameSettings dataStore = new GameSettings();
    public static final int[] orderTable;
    // Base sprite frame per direction.
    public static final int[] identityOrder;
    public SurfaceHolder surfaceHolder;

    public int speed = 1;
    public byte difficulty = 3;
    public byte stepY = 3;
    
    public byte[] bufferA = new byte[1];
    public byte[] bufferB = new byte[1];
    
    public int counter = 0;
    public boolean paused2 = false;
    public int stepCount = 0;
    public int armor = 0;
    public int score2 = 0;
    public int hitCount = 0;
    public int comboCount3 = 0;
    public int idleTimer = 0;


    public int[] keyHeld = new int[5];
    public int[] holdCounters = new int[5];
    public final int[] keyCodes = {5, 3, 0, 11, 7, 1, 9};
    
    public int boardWidth;
    public int boardHeight;
    public Unit activeField;
    public int cursorX2;
    public int cursorY2;
    public AdManager gameState2;
    public int cursorX3;
    public String bannerText;
    
    public MenuPanel animator = new MenuPanel();
    public boolean visible = true;
    public boolean busy = false;
    public boolean ready = false;
    public Buffer cursor = new Buffer();
    public int gold = 0;
    public int coinCount = 0;
    
    public Cell[] tiles = new Cell[91];
    public Unit[] players = new Unit[3];
    public Unit bullet = new Unit();
    public int drawPhase = 0;
    
    public int chosenSlot = 0;
    public int barValue = 0;
    public int[] cursorX = new int[3];
    
    public int bannerBase = 0;
    
    public Unit activePiece = null;
    
    public int comboCount = 0;
    public int choiceIdx = 0;
    public int battleState = 0;
    public int animTick = 0;
    public int chainLength = 0;
    public int cooldown = 0;
    public int bonus2 = 0;
    public int turnCount = 1;
    public int cooldown2 = 0;
    public int accelY = 0;
    public int accelZ = 0;
    public int hitX = 0;
    public int hitY = 0;
    public int hitZ = 0;
    public int hitFlags = 0;
    public int cursorFrame = 0;
    public int hasSecondLine = 0;
    public int bgIndex = 0;
    public int characterState = 0;
    public int characterFlags = 0;
    public int diceBonus = 0;
    public int actionState = 0;
    public int[] bonuses = new int[3];
    public int[] selectedItems = new int[3];
    public int hitIndex = 0;
    public int lastIndex = 0;
    public Slot[] emitters = new Slot[3];
    public Unit hintCard = null;
    public final int[] emitterOffsets = {6, 8, 10};
    public int barValue2 = 0;
    public int colCount = 0;
    public int emitterFlags = 0;
    public int emitterState = 0;
    public int emitterIndex = 0;
    public int drawCount2 = 0;
    public Unit flashSprite = null;
    public int bonusA = 0;
    public int bonusB = 0;
    public int pendingTimer = 0;
    public int selectedPlayer = 0;
    public int labelSlot = 0;
    public int lastKey = 0;
    public int candidateCount = 0;
    public int[] candidates = new int[2];
    public String[] messages = new String[5];
    public int blinkFrame2 = 0;
    public int[] moveData = new int[6];

	
	public final void drawStage()
	{
		render();
		if(pendingTimer == 5) {
			drawTiledFrame( 43, 96, 40, 12, 10);
			
			ImageBank.drawFrame(8, 8, 152, 30, 0);
			
			Graphics.canvas.save();
			// Under the 2x scale, the row spacing of 50 becomes 100 on screen, which matches the
			// cursor's labelSlot*100 spacing.
			Graphics.canvas.scale(2.0F, 2.0F, 155, 40);
			
			for(int i1=0;i1<candidateCount;i1++){
				androidx.activity.d_2.l(i1*50, 65, imageBank, 1, candidates[i1]-1+14, 165, 0);
				// Draw opponent image.
				Image image = ImageBank.getImage(candidates[i1]-1+310);
				painter.drawImage(image, 205, i1*50+70);
			}
		
			Graphics.canvas.restore();
		
			// Draw cursor.
			drawIcon( 145, labelSlot*100+105);
		}
		// The frame is chosen before Animator.update runs later in this same draw.
		if(pendingTimer >= 35 && pendingTimer < 41) {
			if(moveData[5] == 0) {
				cursor.frame = 6;
			} else {
				cursor.frame = 8;
			}
		}
		
		if(pendingTimer > 10 && pendingTimer < 41) {
			// Draw overlay background.
			Graphics.drawScaled(ImageBank.getImage(148), -80, 0, 0.8F, 1.0F);
			
			Animator.update(cursor);
			
			if(pendingTimer > 11) {
				drawObject( cursor, bannerBase+240, 400);
			}
		}
		
		if(pendingTimer > 10 && pendingTimer <= 16) {			
			drawTiledFrame( 43, 12, 176, 19, 6);
		}
		
		if(pendingTimer == 20 || pendingTimer == 25) {
			int blink = blinkFrame2;
			int max = boardHeight;
			int value = boardWidth;
			
			painter.drawImage(ImageBank.getImage(21), 15, 13);
			
			// Draw horizontal bar segments.
			int i1;
			for(i1=0;i1<21;i1++){
				painter.drawImage(ImageBank.getImage(22), i1*20+35, 13);
			}
			// After the loop i1 is 21, so the end cap lands at 21*20+35 = 455.
			painter.drawImage(ImageBank.getImage(23), i1*20+35, 13);
			
			// Fill the bar in proportion to value / max.
			painter.drawRegion(ImageBank.getImage(26), 0, 0, value*400/max, 20, 71, 19);
			
			painter.drawImage(ImageBank.getImage(20), 3, -3);
			painter.drawImage(ImageBank.getImage(24), 421, -1);
			painter.drawImage(ImageBank.getImage(25), 421, 45);
			
			// For example, value 150 gives level 10. Two-digit levels shift the number from x 37
			// to x 47.
			int level = value / 15;
				
			int i5;
			if(level > 9) {
				i5 = 44;
			} else {
				i5 = 34;
			}
			i5 += 3;
			
			drawNumber( i5, 21, level, 1, 0, 2);
		
			if(blink == 2) {
				painter.drawImage(ImageBank.getImage(19), -3, -9);
				
				drawNumber( i5, 11, level, 2, 0, 2);
			}
			
			drawTiledFrame( 43, 0, 152, 20, 7);
			
			drawToolbar( 24, lastKey*50+166, 11, 1);
			
			// Only messages[1] to messages[3] are shown here.
			for(int line=0;line<3;line++){
				String textA = androidx.activity.d_2.i("").append(messages[line+1]).toString();
				
				// Draw string.
				Graphics.drawText(textA, 86, line*50+189, Graphics.rgb(255, 255, 255), Graphics.rgb(0, 0, 255));
			}
		
		}
		
		if(pendingTimer > 30 && pendingTimer < 41) {
			drawTiledFrame( 43, 0, 176, 20, 6);
			
			Graphics.drawScaled(ImageBank.getImage(selectedPlayer-1+310), 220, 196, 2.0F, 2.0F);
			
			ImageBank.drawFrame(8, 29, 182, 255, 0);
			
			int textColor = 1;
			if(moveData[5] > 0) {
				textColor = 2;
			}
			drawNumber( 256+56, 256, bonus2, 0, textColor, 2);
		}
	}
	
	public final void drawRoundScreen()
	{
		render();
		
		if(characterState == 20) {
			drawTiledFrame( 43, 96, 40, 12, 10);
			
			ImageBank.drawFrame(1, 8, 137, 27, 0);
			ImageBank.drawFrame(8, 4, 167, 22, 0);
			
			// Draw the characters that are not selected.
			for(int i1=0;i1<2;i1++){
				if(i1!=characterFlags){
					Graphics.canvas.save();
					// Rows are 50 apart under the 2x scale, or 100 on screen, which matches the
					// i1*100 badge and number rows.
					Graphics.canvas.scale(2.0F, 2.0F, 126, 40);
					androidx.activity.d_2.l(i1*50, 60, imageBank, 1, players[i1+1].xPos+12, 146, 0);
					Image image = androidx.activity.d_2.k(players[i1+1].xPos, 308, imageBank);
					painter.drawImage(image, 186, i1*50+55);
					Graphics.canvas.restore();
					
					drawProgressBadge( 246, i1*100+118, players[i1+1]);
					
					Unit player = players[i1+1];
					drawNumber( 326, i1*100+119, percentOf(player.accumY, player.accumX), 0, 5, 2);
				}
			}
			// The selected character blinks.
			if((turnCount % 2) != 0) {
				Graphics.canvas.save();
				Graphics.canvas.scale(2.0F, 2.0F, 126, 40);
				ImageBank.drawFrame(1, players[characterFlags+1].xPos+12, 146, characterFlags*50+60, 0);
				Image image = androidx.activity.d_2.k(players[characterFlags+1].xPos, 308, imageBank);
				painter.drawImage(image, 186, characterFlags*50+55);
				Graphics.canvas.restore();
				
				drawProgressBadge( 246, characterFlags*100+118, players[characterFlags+1]);
				
				Unit player = players[characterFlags+1];
				int value2 = percentOf(player.accumY, player.accumX);
				
				drawNumber( 326, characterFlags*100+119, value2, 0, 5, 2);
			}				
			drawIcon( 136, characterFlags*105+95);
			
			drawScaledIcon( 415, 220, 2, holdCounters[3]);
		}
		
		if(characterState == 30) {
			Graphics.fillRect(0, 130, 480, 60, Graphics.rgb(70, 20, 12));
			ImageBank.drawFrame(8, 33, 168, 148, 0);
		}
		
		if(characterState == 45) {
			drawTiledFrame( 43, 108, 112, 11, 4);
			
			Graphics.canvas.save();
			Graphics.canvas.scale(2.0F, 2.0F, 108, 112);
			
			ImageBank.drawFrame(1, players[characterFlags+1].xPos+12, 133, 109, 0);
			Image image = androidx.activity.d_2.k(players[characterFlags+1].xPos, 308, imageBank);
			painter.drawImage(image, 183, 116);
						
			Graphics.canvas.restore();
			
			ImageBank.drawFrame(8, 29, 158, 172, 0);
			
			// This drawing path also writes bonus2, so state 45 sets the value that drawStage
			// later prints.
			bonus2 = 2;
			
			drawNumber( 252+56, 169, 2, 0, 1, 2);
		}
	}
	
	public final boolean updateBattle2()
	{
		switch(barValue2) {
			case 0: {
				colCount = 0;
				// The cost per unit is gold*30, so gold 5 gives 150. Gold must be at least 1
				// (gold*30 must be non-zero) because the next line divides by it.
				emitterState = gold*3000/100;
				emitterFlags = 0;
				// The maximum unit count the timer can pay for. For example, a timer of 700 at a
				// cost of 150 gives 4.
				emitterIndex = flashSprite.timer/emitterState;
				drawCount2 = 0;
				
				// If the timer cannot pay for even one unit, the choice is skipped and the state
				// only waits one second.
				if(flashSprite.timer < emitterState) {
					GameTimer.start(1000);
					barValue2 = 30;
				} else {
					set_game_touch(4);
					barValue2 = 20;
				}
				}
				break;
			
			case 20: {
				for(int i1=0;i1<4;i1++){
					if(keyInput.isPressed(keyCodes[i1], 2)) {
						soundPlayer.play(9);
						
						// Set pressed key.
						colCount = i1;
						keyHeld[0] = 1;
					}
				}
				
				// Count key-hold time.
				if(keyHeld[0] > 0) {
					// After a press, holdCounters[0] is 1 for exactly one frame and then drops
					// back to 0. This makes each press act only once below.
					if((++holdCounters[0]) > 1) {
						holdCounters[0] = 0;
						keyHeld[0] = 0;
					}
				}
				
				// This is computed before emitterFlags changes this frame. The confirm branch does
				// not change the count, so the charge matches the count shown, e.g. 4 units at 150
				// cost 600.
				drawCount2 = emitterState*emitterFlags;
				if(holdCounters[0] > 0) {
					if(colCount == 0) {
						emitterFlags = emitterFlags + 1;
						// This keeps emitterFlags within 0..emitterIndex.
						if(emitterFlags >= emitterIndex) {
							emitterFlags = emitterIndex;
						}
					} else if(colCount == 1) {
						emitterFlags = emitterFlags - 1;
						if(emitterFlags <= 0) {
							emitterFlags = 0;
						}
					} else if(colCount == 2) {
						flashSprite.timer = flashSprite.timer - drawCount2;
						
						addScore( emitterFlags, flashSprite);
						
						barValue2 = 100;
					} else if(colCount == 3) {
						barValue2 = 100;
					}
				}
				}
				break;

			case 30: {
				if(!GameTimer.isRunning()) {
					barValue2 = 100;
				}
				}
				break;
	
			case 100: {
				initTables();
				
				cooldown2 = 150;
				
				// The state returns true only from here. That hands control back by setting the
				// shared flow mode.
				currentFlow.mode = 10;
				
				return true;
			}
		}
		return false;
	}
	
	public final boolean updateShots()
	{
		switch(actionState) {
			case 0: {
                hitIndex=0;
				lastIndex= hintCard.depth;
				// This is clamped to 1..3 because emitters, bonuses, selectedItems and
				// emitterOffsets each hold three entries.
				if(lastIndex < 1) {
					lastIndex = 1;
				}
				if(lastIndex > 3) {
					lastIndex = 3;
				}
				
				for(int i1=0;i1< lastIndex;i1++){
					bonuses[i1] = 0;
					selectedItems[i1] = 0;
					emitters[i1] = new Slot();
					emitters[i1].kind  = 240;
					emitters[i1].minLevel  = 110;
					if( hintCard.speedY==0) {
						emitters[i1].flags = emitterOffsets[i1];
					} else {
						// Any direction other than 0 uses half the spread, so 6, 8, 10 become 3,
						// 4, 5.
						emitters[i1].flags = emitterOffsets[i1]>>1;
					}

					emitters[i1].maxLevel = -8;
				}
				
				actionState = 5;
				}
				break;

			case 5: {
				int tC = GameTimer.cellAt( activeField.hitPoints, activeField.speedX);
				
				if((tC == 7) || (tC == 8)) {
					hintCard.buffer.frame = identityOrder[activeField.speedY]+24;
					
					actionState = 10;
				} else {
					activeField.buffer.frame = identityOrder[activeField.speedY]+4;

					if(( hintCard.buffer.flags & 1) !=0) {
						actionState = 10;
					}
				}
				}
				break;

            
			case 10: {
				for(int i1=0;i1<lastIndex;i1++){
					Slot slot = emitters[i1];
					// The vertical step uses value before it grows. With maxLevel -8 and +5 per
					// frame, the steps are -8, -3, 2, 7, which gives a rise-then-fall arc.
					int step = slot.maxLevel + slot.value;
					if(( hintCard.speedY== 0) || ( hintCard.speedY== 2)) {
                        slot.kind -= slot.flags;
					} else {
                        slot.kind += slot.flags;
					}
                    slot.minLevel += step;
					if(( hintCard.speedY== 0) || ( hintCard.speedY== 3)) {
                        slot.value += 5;
					} else {
                        slot.value += 3;
					}
				}
				
				int stopX = 40;
                if(( hintCard.speedY== 2) || ( hintCard.speedY== 1)) {
                    stopX = 30;
                }
                // All emitters advance in lockstep, so the last one decides for all. Directions 0
                // and 3 add 5 and pass 40 after 9 frames. Directions 1 and 2 add 3 and pass 30
                // after 11 frames.
                if( emitters[lastIndex-1].value > stopX) {
					// The second phase restarts every emitter at a direction-specific landing
					// point, with each index offset by 22.
					for(int i3=0;i3< lastIndex;i3++){

						bonuses[i3] = 0;
						selectedItems[i3] = 0;
						emitters[i3] = new Slot();
						// Start position depends on the direction.
						int direction = hintCard.speedY;
						if(direction == 0) {
							emitters[i3].kind = 174 - i3*22;
							emitters[i3].minLevel = 167;
						} else if(direction == 3) {
							emitters[i3].kind = i3*22 + 267;
							emitters[i3].minLevel = 210;
						} else if(direction == 2) {
							emitters[i3].kind = 204 - i3*22;
							emitters[i3].minLevel = 212;
						} else if(direction == 1) {
							emitters[i3].kind = i3*22 + 276;
							emitters[i3].minLevel = 152;
						}
						if(direction == 0) {
							emitters[i3].flags =emitterOffsets[i3];
						} else {
							emitters[i3].flags =emitterOffsets[i3]>>1;
						}
					
						emitters[i3].maxLevel = -8;
					}
					
					actionState = 13;
				}
				
				// Animate counter for the fire frames.
				if((++ hitIndex)>1) {
					 hitIndex=0;
				}
			}
				break;
            
			case 13: {
                for(int i1=0;i1< lastIndex;i1++){
					Slot slot = emitters[i1];
					int step = slot.maxLevel + slot.value;
                    if(( hintCard.speedY== 0) || ( hintCard.speedY== 2)) {
                        slot.kind -= slot.flags;
					} else {
                        slot.kind += slot.flags;
					}
                    slot.minLevel += step;
					if(( hintCard.speedY== 0) || ( hintCard.speedY== 3)) {
                        slot.value += 5;
					} else {
                        slot.value += 3;
					}
				}
				
				int stopX = 20;
                if( hintCard.speedY== 0 ) {
                    stopX = 12;
                }
                
                if( emitters[lastIndex-1].value > stopX) {
					actionState = 15;
				}
				
				// Animate counter for the fire frames.
				if((++ hitIndex)>1) {
					 hitIndex=0;
				}
			}
                break;
                
            case 15: {
				int totalValue = 0;
				for(int i1=0;i1< lastIndex;i1++){
					// A positive heightHint forces every die to 1. A positive diceBonus gives
					// every die that same value. Otherwise each die is nextRandom(6)+1.
					if ( hintCard.heightHint > 0) {
						bonuses[i1] = 1;
					} else {
						if(diceBonus > 0) {
							bonuses[i1] = diceBonus;
						} else {
							bonuses[i1] = nextRandom(6)+1;
						}
					}
					// This is stored zero-based, one less than the die value.
					selectedItems[i1] = bonuses[i1]-1;
					totalValue += bonuses[i1];
				}
				
				// The dice total is kept as a byte on the card, e.g. 3 dice of 6 give 18.
				hintCard.layer = (byte)totalValue;
				
				actionState = 20;
			}
				break;

			
			case 20: {
				GameTimer.start(1000);
				
				actionState = 100;
			}
				break;
			
			
			case 100: {
				if(!GameTimer.isRunning()) {
					// Depth returns to 1 and diceBonus is cleared, so a forced value applies to a
					// single roll only.
					hintCard.depth = 1;
					
					diceBonus = 0;
					
					actionState = 0;
					
					ready = false;
					
					return true;
				}
			}	
				break;
		}
		return false;
	}
	
	public final boolean updateAccel()	{
		switch(accelY) {
			case 0: {
				hitX=20;
				accelZ=20;
				hitY=140;
				hitZ=0;
				hitFlags=0;
				hasSecondLine = 0;
				cursorFrame = 0;
				
				int[] stats = players[0].stats;
				// cursorFrame is 0 when only stats[0] reaches 100 or when neither does. It is 1
				// when only stats[1] reaches 100, and 2 when both do. It later selects message
				// cursorFrame+21.
				if((stats[0] >= 100) && (stats[1] < 100)) {
					cursorFrame = 0;
				} else if((stats[1] >= 100) && (stats[0] < 100)) {
					cursorFrame = 1;
				} else if((stats[0] >= 100) && (stats[1] >= 100)) {
					cursorFrame = 2;
				}
				
				GameTimer.start(1000);
				
				soundPlayer.play(5);
				
				accelY = 2;
			} break;
		
			case 2: {
				++bgIndex;
				
				if(!GameTimer.isRunning()) {
					animator.begin(6);
					accelY = 3;
				}
			} break;
		
			case 3: {
				++bgIndex;
				
				if(animator.isFinished()) {
					animator.begin(5);
					accelY = 4;
				}
			} break;
		
			case 4: {       
				if(animator.isFinished()) {
					soundPlayer.playMusic(3, true, false);
					
					accelY = 10;
				}
			} break;
		
		
			case 10: {
				// Starting from 20, this reaches 0 after 4 frames. hitX follows the same values.
				accelZ = accelZ-5;
				if(accelZ <= 0) {
					accelZ = 0;
					
					accelY = 15;
				}
				
				hitX =  accelZ;
			} break;
		
			case 15: {
				// hitY starts at 140, so subtracting 200 goes below zero at once and this state
				// lasts a single frame.
				if((hitY=hitY-200) <= 0) {
					hitY=0;
					
					// Adjust text color.
					dataStore.textColor=Graphics.rgb(255,255,255);
					dataStore.shadowColor=Graphics.rgb(255,255,255);
					dataStore.show(cursorFrame+21, 10, 270, 480, 60, 24);
					
					initLayout();
					
					accelY = 20;
				}
			} break;
		
			case 20: {
				if(dataStore.isDone()) {
					dataStore.clear();
					
					animator.begin(6);
					accelY = 25;
				}
			} break;
		
			case 25: {		
				if(animator.isFinished()) {
					initLayout();
					
					accelY = 30;
				}
			} break;
		
			case 30: {
				// This adds 10 per frame, or 30 when isSpecialUnlocked holds. Passing 1200 takes
				// 121 or 41 frames.
				hitFlags=hitFlags+10;
				
				if(hitZ>0) {
					hasSecondLine = hitZ + 1;
				}
				
				if(isSpecialUnlocked()) {
					hitFlags= hitFlags+20;
				}
				
				if(hitFlags > 1200) {
					initLayout();

					accelY= 80;
				}
			} break;
			
			case 80: {
				if(isSpecialUnlocked()) {
					accelY = 100;
				}
			} break;
		
			case 100:
				return true;
		}
		return false;
	}
}
