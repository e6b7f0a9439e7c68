package game;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import anim.Animator;
import com.wagame.LoveMemoriesCN.LoveMemories;
import engine.Graphics;
import engine.KeyInput;
import engine.SoundPlayer;
import util.GameUtil;

/**
 * Main game logic (extends SurfaceView for canvas).
 */
public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
	public static Billboard mainScreen;             // Main screen
	public static Animator currentFlow;             // Animation flow
	public static SoundPlayer soundPlayer = new SoundPlayer();   // Sound player
	public static KeyInput keyInput = new KeyInput();            // Keyboard input
	public static Graphics painter = new Graphics();             // Graphics
	public static GameUtil timer = new GameUtil();               // Timer
	public static int frameCounter2 = 0;            // Animation counter
	public static int level = 1;                    // Game level
	public static int[] intsA;
	public static int[] intsB;
	public static byte[] byteTableA;
	public static byte[] byteTableB;
	public static byte[] byteTableC;
	public static byte[] byteTableD;
	public static byte[] byteTableE;
	public static byte[] ambientIds;
	public static byte[] byteTableG;
	public static byte[] byteTableH;
	public static byte[] byteTableI;
	public static byte[] byteTableJ;
	public static byte[] byteTableK;
	public static RandomPool gemPool;               // Shop items bought with gems
	public static RandomPool goldPool;              // Indices into goldItemIds
	public static final int[] goldItemIds;

	public String noticeText;                       // Shop notice text
	public LoveMemories activity;
	public String labelText;
	public int baseValue;
	public ProgressDialog progressDialog;
	public byte difficulty=3;                        // Difficulty
	public byte stepY         = 3;                   // Move speed
	public byte[] bufferA     = new byte[1];         // Buffer
	public int counter = 0;                         // Counter
	public boolean paused = false;
	public int tick = 0;
	public int offsetY = 0;
	public int[] keyHeld  = new int[5];             // Key press record
	public int[] holdCounters   = new int[5];       // Key hold time record
	public final int[] keyCodes 		//Keycodes
			=
			{5, 3, 0, 11, 7, 1, 9};
	public boolean firstRun = true;                 // Execute once
	public Files fileLoader = new Files();

	public StringBuffer textBuffer=new StringBuffer(32);

	public Transition animator = new Transition();
	public boolean inShop = false;
	public int selectedIndex = -1;                  // Selected index
	public int priceRate = 0;                       // Price in percent
	public int bombs = 0;
	public int daysLeft = 365;
	public int stepCount = 0;
	public int colCount2 = 0;
	public Entry[] entries = new Entry[91];
	public int activeCount = 0;
	public Unit[] players = new Unit[3];
	public int activeIndex = 0;
	public Animator[] actionSlots = new Animator[3];
	public Unit spareUnit = new Unit();
	public byte[] mapData = null;
	public int[] slotValues = new int[3];
	public int waitTicks = 0;
	public int menuIndex = 0;
	public int frameIndex = 0;
	public int animTick = 0;
	public int blinkTick = 1;
	public byte[] flagBytes = new byte[20];
	public int scrollY = 0;
	public int scrollX = 0;
	public int cursorPos = 0;
	public int bounceTicks = 0;
	public int[] characterScores = new int[3];
	public int bonusCount = 0;
	public int shopState = 0;                       // Shop state machine
	public int scrollOffset = 0;                    // First visible shop item
	public int selectedItem = 0;                    // Selected shop item
	public int confirmChoice = 0;                   // 0 = buy, 1 = cancel
	public int shopItemCount = 0;                   // Number of shop items
	public int cursorRow = 0;                       // Cursor row in shop list
	public int[] itemIds = new int[20];             // Items on sale
	public int[] boughtFlags = new int[20];         // Items already bought this round
	public int currencyType = 0;                    // 0 = gold, 1 = gems
	public Unit customer = null;                    // Unit that is shopping
	public int pageIndex = 0;
	public Unit pageSprite = null;
	public int gameState3 = 0;
	public int cellIndex2 = 0;
	public int cursorX5 = 0;
	public int cursorDirection = 0;
	public int pageSelection = -1;
	public int baseY = 0;
	public int lastChoice = 0;

	/************************************************ Menu system ********************************************************************/

	/** Start game */
	public final boolean updateGameState()
	{
		// Menu flow runs 0 -> 12 -> 10 -> 20. It stays in 20 until handleMenuInput sets 30 on
		// Enter, then goes 30 -> 80 -> 100.
		switch (gameState3)
		{
			// Start game
			case 0:
				selectedIndex = -1;
				baseY = 200;
				animator.start(1);
				gameState3 = 12;
				break;
			case 12:
				if (animator.isDone()) gameState3 = 10;
				break;
			case 10:
				// Saved data is loaded only when no page has been chosen yet.
				if (pageSelection < 0) loadSaveData();

				animator.start(2);
				gameState3 = 20;
				break;
			case 20:
				// Slides the panel up 30 per frame from 200: 170, 140, ... 20, then -10 clamped to
				// 0, so it settles on the seventh frame.
				if ((baseY -= 30)<=0) baseY = 0;
				break;
			case 30:
				if (pageSelection >= 0)
				{
					try
					{
						// Initialize the array
						mapData = new byte[256];
						// Initialize file reading
						KeyInput.openRecord("chart_71");

						// Write all records
						int tempValue=0;
						for (int i=0; i<intsA.length; i++)
						{
							// Each int takes 4 bytes, so an intsA of length 3 fills offsets 0..11.
							KeyInput.putInt(intsA[i],mapData,tempValue);
							tempValue+=4;
						}
						for (int i=0; i<intsB.length; i++)
						{
							KeyInput.putInt(intsB[i],mapData,tempValue);
							tempValue+=4;
						}
						// The tables are written interleaved (A, B, G, C, H, D, I, E, J,
						// ambientIds, K), not in letter order.
						for (int i=0; i<byteTableA.length; i++) mapData[tempValue++] = byteTableA[i];
						for (int i=0; i<byteTableB.length; i++) mapData[tempValue++] = byteTableB[i];
						for (int i=0; i<byteTableG.length; i++) mapData[tempValue++] = byteTableG[i];
						for (int i=0; i<byteTableC.length; i++) mapData[tempValue++] = byteTableC[i];
						for (int i=0; i<byteTableH.length; i++) mapData[tempValue++] = byteTableH[i];
						for (int i=0; i<byteTableD.length; i++) mapData[tempValue++] = byteTableD[i];
						for (int i=0; i<byteTableI.length; i++) mapData[tempValue++] = byteTableI[i];
						for (int i=0; i<byteTableE.length; i++) mapData[tempValue++] = byteTableE[i];
						for (int i=0; i<byteTableJ.length; i++) mapData[tempValue++] = byteTableJ[i];
						for (int i=0; i<ambientIds.length; i++) mapData[tempValue++] = ambientIds[i];
						for (int i=0; i<byteTableK.length; i++) mapData[tempValue++] = byteTableK[i];

						// The record is saved only when the data fits in under 256 bytes. Writing
						// past index 255 throws, and the catch below skips the save.
						if (tempValue<mapData.length) KeyInput.saveRecord(tempValue, mapData);

						mapData = null;
					}
					catch (Exception error) { }
				}
				gameState3 = 80;
				break;
				//----------------------------------------------------------------------
			case 80:
				if (animator.isDone())
				{
					animator.speed= 10;
					setPlayMode(level, true);
					frameCounter2 = 10;
					gameState3 = 100;
				}
				break;
				//----------------------------------------------------------------------
			case 100:
				return true;
		}

		return false;
	}

	/** Shop: list items, buy with gold or gems */
	public final boolean updateBattle() {
		switch (shopState) {
			case 0:
				scrollOffset = 0;
				selectedItem = 0;
				confirmChoice = 0;
				cursorRow = 0;
				currencyType = 0;
				noticeText = null;
				for (int i = 0; i < 20; i++)
					boughtFlags[i] = 0;
				// Customers with flag bit 2 get twenty gold items. Others get ten gold items in
				// slots 0..9 and ten gem items in slots 10..19, which is the split case 33 relies
				// on.
				if ((customer.flags & 2) != 0) {
					for (int i = 0; i < 20; i++)
						itemIds[i] = goldItemIds[goldPool.next()];
				} else {
					for (int i = 0; i < 10; i++)
						itemIds[i] = goldItemIds[goldPool.next()];
					for (int i = 10; i < 20; i++)
						itemIds[i] = gemPool.next();
				}
				shopItemCount = 20;
				shopState = 10;
				break;
			case 10:
				if ((customer.flags & 2) != 0) {
					// A flag-2 customer never sees the list. With fewer than 10 items it auto-buys
					// half of the time, otherwise it leaves.
					if (customer.itemCount < 10) {
						if (randomInt(100) < 50) {
							shopState = 60;
							break;
						}
						shopState = 100;
						break;
					}
					shopState = 100;
					break;
				}
				set_game_touch(1);
				shopState = 20;
				break;
			case 20:
				// Scroll up
				if (keyInput.checkKey(keyCodes[1], 2)) {
					soundPlayer.play(9);
					keyHeld[1] = 1;
				}
				// The action fires on the frame after the press, when the hold counter first
				// passes 1.
				if (keyHeld[1] > 0 && ++holdCounters[1] > 1) {
					holdCounters[1] = 0;
					keyHeld[1] = 0;
					if (--scrollOffset <= 0) scrollOffset = 0;
				}
				// Scroll down
				if (keyInput.checkKey(keyCodes[2], 2)) {
					soundPlayer.play(9);
					keyHeld[2] = 1;
				}
				if (keyHeld[2] > 0 && ++holdCounters[2] > 1) {
					holdCounters[2] = 0;
					keyHeld[2] = 0;
					// Three rows are visible, so the top row stops at shopItemCount - 3 (17 for 20
					// items).
					if (++scrollOffset > shopItemCount - 3) scrollOffset = shopItemCount - 3;
				}
				// Leave the shop
				if (keyInput.checkKey(keyCodes[3], 2)) {
					soundPlayer.play(8);
					keyHeld[3] = 1;
				}
				if (keyHeld[3] > 0 && ++holdCounters[3] > 1) {
					holdCounters[3] = 0;
					keyHeld[3] = 0;
					shopState = 100;
				}
				// Pick a row; a second tap on the same row selects it
				for (int i = 0; i < 3; i++) {
					if (keyInput.checkKey(keyCodes[i + 4], 2)) {
						cursorRow = i;
						// lastChoice starts at 0, so the first tap on row 0 selects at once. A tap
						// on any other row only moves the cursor.
						if (lastChoice == i) {
							soundPlayer.play(9);
							onItemSelected();
							keyHeld[0] = 1;
						} else {
							lastChoice = i;
						}
					}
				}
				// The first selection waits until blinkTick climbs from 1 past 6. After the reset
				// to 5, later selections wait two frames.
				if (keyHeld[0] > 0 && ++blinkTick > 6) {
					keyHeld[0] = 0;
					blinkTick = 5;
					selectedItem = cursorRow + scrollOffset;
					shopState = 25;
				}
				// Recomputed every frame so the highlighted item follows both scrolling and row
				// taps.
				selectedItem = cursorRow + scrollOffset;
				break;
			case 25:
				// An item can be bought once per shop visit. A second pick only shows a notice.
				if (boughtFlags[selectedItem] == 0) {
					set_game_touch(9);
					shopState = 30;
					break;
				}
				shopState = 45;
				break;
			case 30:
				// Confirm or cancel
				for (int i = 0; i < 2; i++) {
					if (keyInput.checkKey(keyCodes[i], 2)) {
						soundPlayer.play(9);
						confirmChoice = i;
						keyHeld[0] = 1;
					}
				}
				if (keyHeld[0] > 0 && ++holdCounters[0] > 1) {
					holdCounters[0] = 0;
					keyHeld[0] = 0;
					if (confirmChoice == 0) {
						shopState = 33;
						break;
					}
					// Cancel resets the choice so the next confirm prompt starts on "buy".
					confirmChoice = 0;
					set_game_touch(1);
					shopState = 20;
				}
				break;
			case 33:
				// First ten items cost gold, the rest gems
				if (selectedItem >= 0 && selectedItem <= 9) {
					currencyType = 0;
				} else {
					currencyType = 1;
				}
				shopState = 35;
				break;
			case 35: {
				if (currencyType == 0) {
					int id = itemIds[selectedItem];
					// Price is scaled by priceRate percent with truncation. For example, a base of
					// 199 at rate 80 gives 159.
					int price = ItemTables.goldItems[id + 1][5] * priceRate / 100;
					// Gold must exceed the price, while gems may equal it.
					if (customer.gold > price) {
						// Currency is taken and the slot marked only after the item is accepted. A
						// refusal leads to the notice in case 40.
						if (!buyGoldItem(id, customer)) {
							shopState = 40;
							break;
						}
						addGold(-price, customer);
						boughtFlags[selectedItem] = 1;
						set_game_touch(1);
						shopState = 20;
						break;
					}
					shopState = 50;
					break;
				}
				int id = itemIds[selectedItem];
				int price = ItemTables.gemItems[id][5];
				if (customer.gems >= price) {
					if (!buyGemItem(id, customer)) {
						shopState = 40;
						break;
					}
					addGems(-price, customer);
					boughtFlags[selectedItem] = 1;
					set_game_touch(1);
					shopState = 20;
					break;
				}
				shopState = 50;
				break;
			}
			case 40:
				noticeText = "\u6b04\u4f4d\u5df2\u6eff!";
				// Every notice is shown for 1000 ms, then case 55 returns to the list.
				timer.setDelay(1000);
				shopState = 55;
				break;
			case 45:
				noticeText = "\u672c\u56de\u5df2\u8cfc\u8cb7\u904e";
				timer.setDelay(1000);
				shopState = 55;
				break;
			case 50:
				if (currencyType == 0) {
					noticeText = "\u91d1\u984d\u4e0d\u8db3!";
				} else {
					noticeText = "\u947d\u77f3\u4e0d\u8db3!";
				}
				timer.setDelay(1000);
				shopState = 55;
				break;
			case 55:
				if (!timer.isWaiting()) {
					set_game_touch(1);
					shopState = 20;
				}
				break;
			case 60: {
				// Automatic purchases
				int missing = 10 - customer.itemCount;
				// When fewer than 3 items are missing, it tries to buy that many; otherwise it
				// tries 1 to 3. Random slots may repeat, and boughtFlags is not checked.
				if (missing < 3) {
					for (int j = 0; j < missing; j++) {
						int slot = randomInt(20);
						int id = itemIds[slot];
						int price = ItemTables.goldItems[id][5] * priceRate / 100;
						// Stops at the first item the customer cannot afford.
						if (customer.gold <= price) break;
						buyGoldItem(id, customer);
						addGold(-price, customer);
					}
				} else {
					int count = randomInt(3) + 1;
					for (int j = 0; j < count; j++) {
						int slot = randomInt(20);
						int id = itemIds[slot];
						int price = ItemTables.goldItems[id][5] * priceRate / 100;
						if (customer.gold <= price) break;
						buyGoldItem(id, customer);
						addGold(-price, customer);
					}
				}
				shopState = 100;
				break;
			}
			case 100:
				// Clears the shop flag and reports completion from this call onward.
				inShop = false;
				return true;
			default:
				break;
		}
		return false;
	}

	public final void drawPartyPanels() {
		for (int i = 0; i < activeCount; i++) {
			Unit p = players[i];
			GameUtil.drawPanel(p.x, p.y, p.id);
		}
		// The active unit is drawn again last, so its panel is drawn over the others.
		Unit active = (Unit) actionSlots[activeIndex].target;
		GameUtil.drawPanel(active.x, active.y, active.id);
	}

	public final void collectSlots(int type) {
		bounceTicks = 0;
		for (int i = 0; i < 3; i++)
			characterScores[i] = 0;
		// Type 1 takes all three slots, type 2 all but the active one, and type 3 only the active
		// one. Any other type leaves the count at 0.
		if (type == 1) {
			for (int i = 0; i < 3; i++) {
				Unit p = (Unit) actionSlots[i].target;
				// Units with either bit of 0x300 set are left out. Ids are packed from index 0,
				// and bounceTicks ends as their count.
				if ((p.status & 0x300) == 0) {
					characterScores[bounceTicks] = p.id;
					bounceTicks++;
				}
			}
		} else if (type == 2) {
			for (int i = 0; i < 3; i++) {
				if (i == activeIndex)
					continue;
				Unit p = (Unit) actionSlots[i].target;
				if ((p.status & 0x300) == 0) {
					characterScores[bounceTicks] = p.id;
					bounceTicks++;
				}
			}
		} else if (type == 3)
			for (int i = 0; i < 3; i++)
				if (i == activeIndex) {
					Unit p = (Unit) actionSlots[i].target;
					if ((p.status & 0x300) == 0) {
						characterScores[bounceTicks] = p.id;
						bounceTicks++;
					}
				}
	}

	/***************************************************** Select button ************************************************************/
	/**
	 * Set up the menu keys and their touch areas
	 */
	public final void initTables2()
	{
		// Initialize buttons
		int[] tempButtonArray=new int[]{5, 3, 0, 11, 7, 1, 9, 0, 0};
		// Same key order as keyCodes, followed by two zero entries.
		MainGame.keyInput.setKeys(tempButtonArray);

		int[]
				tempArray1=new int[10],
				tempArray2=new int[10],
				tempArray3=new int[10],
				tempArray4=new int[10];

		// Multiple buttons
		tempArray1[1]=390; tempArray2[1]=10+60; tempArray3[1]=120; tempArray4[1]=30-0;
		// Index 0 stays zero. Rows 1..5 are 120x30 boxes at x 390, spaced 60 apart from y 70 to
		// 310.
		tempArray1[2]=390; tempArray2[2]=10+120;tempArray3[2]=120;tempArray4[2]=30-0;
		tempArray1[3]=390; tempArray2[3]=10+180;tempArray3[3]=120;tempArray4[3]=30-0;
		tempArray1[4]=390; tempArray2[4]=10+240;tempArray3[4]=120;tempArray4[4]=30-0;
		tempArray1[5]=390; tempArray2[5]=10+300;tempArray3[5]=120;tempArray4[5]=30-0;
		MainGame.painter.setRects(tempArray1, tempArray2, tempArray3, tempArray4);
		MainGame.keyInput.setTouchAreas(Graphics.rectX, Graphics.rectY, Graphics.rectW, Graphics.rectH);
	}


	/** Handle menu input */
	public final void handleMenuInput()
	{
		// Editing is accepted only while the panel is in state 20.
		if (gameState3 ==20)
		{
			// Move up
			if (getUp1())
			{
				cursorDirection=0;
				switch (pageSelection)
				{
					// pageSelection picks the table, and the value changes by one with byte
					// wraparound (127 + 1 gives -128).
					case 0: byteTableB[cellIndex2]--;break;
					case 1: byteTableC[cellIndex2]--;break;
					case 2: byteTableD[cellIndex2]--;break;
					case 3: byteTableE[cellIndex2]--;break;
					case 4: ambientIds[cellIndex2]--;break;
					default:break;
				}
			}
			// Move down
			if (getDown1())
			{
				cursorDirection=1;
				switch (pageSelection)
				{
					case 0: byteTableB[cellIndex2]++;break;
					case 1: byteTableC[cellIndex2]++;break;
					case 2: byteTableD[cellIndex2]++;break;
					case 3: byteTableE[cellIndex2]++;break;
					case 4: ambientIds[cellIndex2]++;break;
					default:break;
				}
			}
			// Move left
			if (getLeft1())
			{
				// cellIndex2 stays in 0..2 and cursorX5 moves with it in steps of 10, so cursorX5
				// equals cellIndex2 * 10.
				if (--cellIndex2<0) cellIndex2=0;
				if ((cursorX5 -=10)<0) cursorX5=0;
			}
			// Move right
			if (getRight1())
			{
				if (++cellIndex2>2) cellIndex2=2;
				if ((cursorX5 +=10)>20) cursorX5=20;
			}
			// Confirm
			if (getEnter()) gameState3 =30;
		}
	}

	/** Set up the menu keys with a single touch area */
	public final void initTableRow(int x, int y, int w, int h)
	{
		// Initialize buttons
		int[] tempButtonArray = new int[]{5, 3, 0, 11, 7, 1, 9, 0, 0};
		MainGame.keyInput.setKeys(tempButtonArray);
		int[]
				tempArray1=new int[10],
				tempArray2=new int[10],
				tempArray3=new int[10],
				tempArray4=new int[10];

		// Only rect 1 is set, so a single touch area is active.
		tempArray1[1]=x; tempArray2[1]=y; tempArray3[1]=w; tempArray4[1]=h;
		MainGame.painter.setRects(tempArray1, tempArray2, tempArray3, tempArray4);
		MainGame.keyInput.setTouchAreas(Graphics.rectX, Graphics.rectY, Graphics.rectW, Graphics.rectH);
	}

	public final void advanceTurn() {
		for (int i = 0; i < 2; i++) {
			pageSprite.counters[i] = 0;
			// Units 1 and 2 are reset, and unit 0 keeps its state.
			players[i + 1].state = 0;
		}
		// These counters change once per turn with no floor or ceiling.
		bombs--;
		daysLeft--;
		stepCount++;
		colCount2++;
		clearTables();
		// Each turn starts again with the first slot and the first frame of the flow.
		activeIndex = 0;
		currentFlow.frame = 0;
	}
}
