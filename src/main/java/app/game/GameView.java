package app.game;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.game.gfx.Point;
import app.game.util.GameTimer;

/**
 * 遊戲主視圖
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback  {
   public static GameTimer timer = new GameTimer();
   public static Point      currentFlow = new Point(1, 0);
   public static Point      nextFlow;
   public static int        level = 1;

   public byte             difficulty = 3;
   public byte             stepY = 3;
   public byte[]           bufferB = new byte[1];
   public int              counter = 0;
   public boolean          paused2 = false;
   public int              stepCount = 0;
   public float[]          scale = {1.0f, 1.0f};
   public int              cooldown;
   public int[]            cooldowns = new int[5];

   // ================================= 遊戲使用的物件 ==============================================
   public DialogBox        messageBox = new DialogBox();
   public StringBuffer     textBuffer = new StringBuffer(32);
   public byte[]           codes = {0x01, 0x00, 0x03};
   public static final int bgColor;
   public static final int highlightColor;
   public static final int[] cardIds2;
   public static final int[] modelIndices;
   public MenuPanel        animator = new MenuPanel();

   public SpriteState      activeField;
   public int              selectedIndex = -1;
   public int              gold = 0;
   public int              difficultyPercent = 0;
   public int              bombs = 0;
   public int              stage = 0;
   public int              bonusA3 = 0;
   /**
    * Loops in updateStage are bounded by 91, the length of this array.
    */
   public Cell[]           tiles = new Cell[91];
   /**
    * Player ids and tile owners are 1-based, so players are read as players[id - 1].
    */
   public SpriteState[]    players = new SpriteState[3];
   public int              animTick2 = 0;
   public int              chainLength = 0;
   public int              lastIndex = 0;
   public String[]         characterNames = {"李子杰", "琳琳", "劉若華"};

   public int              clearTicks = 0;
   public int              dialogId = 0;
   public int              amount = 0;
   public int              bonusA = 0;
   public byte             projectileState = 0;
   public SpriteState      clearedTarget = null;

   public static ShuffleIndex poolD;
   public static String[]  dialogLines;

   public int              cursorX2, cursorY2;
   public int              cursorX3, cursorY4;

   public Point[]          actionSlots = new Point[3];

   // 命運事件的狀態機，事件結束時回傳 true
   public final boolean updateStage() {
      // Each call advances one step: 0 goes to 10, 10 picks an event and jumps to dialogId + 10
      // (11 to 29), every event case goes to 80, and 110 is the end. clearTicks is not reset at
      // 110, so every later call returns true until clearTicks is set back to 0.
      boolean schedule = false;

      switch (clearTicks) {
         case 0: {
            clearTicks = 10; dialogId = 0; amount = 0;
            break;
         }
         case 10: {           // pick next
            dialogId = poolD.next();
            // The pool value is clamped to 1..19, so the jump below always lands on one of the
            // event cases 11 to 29 and never falls into default.
            if (dialogId < 1) { dialogId = 1; }
            if (dialogId > 19) { dialogId = 19; }
            // Four 40 by 25 delay units give the message a fixed display time, then the machine
            // moves to 85 to wait for that delay to end.
            clearTicks = dialogId + 10;
            break;
         }
         // Any value that is not a listed state does nothing. The machine stays stuck on that
         // value until clearTicks is changed from outside.
         default: {
            break;
         }

         case 80: {
            // getClass() throws if timer is null. The static GameTimer calls that follow do not
            // touch the instance.
            timer.getClass();
            GameTimer.delay(40 * 25);
            clearTicks = 85;
            break;
         }
         case 85: {
            timer.getClass();
            // The message box is cleared only after the display delay has run out.
            if (!GameTimer.isRunning()) {
               messageBox.clear();
               // dialogId 9 (case 19) is the only event that hands control to the nested state
               // machine in case 90. Every other event only plays the effect chosen by
               // projectileState.
               if (dialogId == 9) {
                  beginEvent(level, 1, clearedTarget);
                  nextFlow.x = 60;
                  clearTicks = 90;
               } else {
                  setEffectTimer(projectileState, clearedTarget);
                  timer.getClass();
                  GameTimer.delay(25 * 40);
                  clearTicks = 100;
               }
            }
            break;
         }
         case 90: {
            // This state polls runStateMachine until it reports completion.
            if (runStateMachine()) {
               clearTicks = 110;
            }
            break;
         }
         case 100: {
            timer.getClass();
            if (!GameTimer.isRunning()) {
               clearTicks = 110;
            }
            break;
         }
         case 110: {                // 最後結束後必須返回 true
            // dialogLines must hold at least four entries. All four are cleared so no text carries
            // over into the next event.
            dialogLines[0] = null;   dialogLines[1] = null;   dialogLines[2] = null;   dialogLines[3] = null;
            // clearedTarget is cleared here. It must be set again before the next event runs,
            // since every event case dereferences it.
            clearedTarget = null;
            schedule = true;
            break;
         }
         case 11: {                   // 罰錢
            // Integer percent of gold, truncated toward zero. For example, 15 * 130 / 100 = 19.
            // eventNames is indexed by dialogId - 1 while eventParams is indexed by dialogId, so
            // eventParams needs a row for every id up to 19.
            amount = DataTables.eventParams[dialogId][1] * gold / 100;
            addCash(-amount, clearedTarget);
            // StringBuffer.delete stops at the current length, so delete(0, 32) empties any line
            // up to 32 chars. Anything longer would leave its tail in front of the new text.
            dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
            dialogLines[1] = textBuffer.delete(0, 32).append("損失 ").append(amount).append("元").toString();
            messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
            projectileState = 2;
            clearTicks = 80;
            break;
         }
         case 12: {                   // 入院
            // statusDays stores one more than the number shown. For example, a table value of 3
            // displays "3 天" and stores 4.
            amount = DataTables.eventParams[dialogId][2] + 1;
            // Only a result above 0 counts as holding the card. A result of 0 takes the hospital
            // branch.
            if (findSlotIndex(24, clearedTarget) > 0) {
               // 沒收治癒卡
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("使用治癒卡").toString();
               dialogLines[2] = textBuffer.delete(0, 32).append("不需住院").toString();
               messageBox.showAt(dialogLines, 3, 0, highlightColor, bgColor);
               projectileState = 0;
               removeEntry(24, clearedTarget);
            } else {
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("住院 ").append(amount - 1).append(" 天").toString();
               messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
               projectileState = 2;
               clearedTarget.status |= 256;  clearedTarget.statusDays = (short)amount;
               // The old tile is marked before tileX and tileY are overwritten. After the
               // overwrite the old position is lost.
               GameTimer.markTile(clearedTarget.tileX, clearedTarget.tileY, 0);
               // Only ids 1 to 3 are moved. Any other id keeps its tile but still gets the status
               // bit and the new frame.
               switch (clearedTarget.id) {
                  case 1:  { clearedTarget.tileX = 0x11;  clearedTarget.tileY = 0x1A;  break; }
                  case 2:  { clearedTarget.tileX = 0x11;  clearedTarget.tileY = 0x1B;  break; }
                  case 3:  { clearedTarget.tileX = 0x12;  clearedTarget.tileY = 0x1A;  break; }
               }
               clearedTarget.sprite.frame = modelIndices[clearedTarget.model] + 20;
               currentFlow.getClass();
               Point.refresh(clearedTarget.sprite);
               moveCursor(cursorX3 = clearedTarget.tileX, cursorY4 = clearedTarget.tileY);
            }
            clearTicks = 80;
            break;
         }
         case 13: {                  // 坐牢
            amount = DataTables.eventParams[dialogId][2] + 1;
            if (findSlotIndex(25, clearedTarget) > 0) {
               // 沒收特赦卡
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("使用特赦卡").toString();
               dialogLines[2] = textBuffer.delete(0, 32).append("免除坐牢").toString();
               messageBox.showAt(dialogLines, 3, 0, highlightColor, bgColor);
               projectileState = 0;
               removeEntry(25, clearedTarget);
            } else {
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("坐牢 ").append(amount - 1).append(" 天").toString();
               messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
               projectileState = 2;
               clearedTarget.status |= 512;  clearedTarget.statusDays = (short)amount;
               GameTimer.markTile(clearedTarget.tileX, clearedTarget.tileY, 0);
               switch (clearedTarget.id) {
                  case 1:  { clearedTarget.tileX = 0x0F;  clearedTarget.tileY = 0x03;  break; }
                  case 2:  { clearedTarget.tileX = 0x0F;  clearedTarget.tileY = 0x04;  break; }
                  case 3:  { clearedTarget.tileX = 0x10;  clearedTarget.tileY = 0x04;  break; }
               }
               clearedTarget.sprite.frame = modelIndices[clearedTarget.model] + 20;
               currentFlow.getClass();
               Point.refresh(clearedTarget.sprite);
               moveCursor(cursorX3 = clearedTarget.tileX, cursorY4 = clearedTarget.tileY);
            }
            clearTicks = 80;
            break;
         }
         case 14: {                  // 昏睡
            amount = DataTables.eventParams[dialogId][2] + 1;
            if (findSlotIndex(40, clearedTarget) > 0) {
               // 沒收清醒卡
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("使用清醒卡").toString();
               dialogLines[2] = textBuffer.delete(0, 32).append("馬上酒醒").toString();
               messageBox.showAt(dialogLines, 3, 0, highlightColor, bgColor);
               projectileState = 0;
               removeEntry(40, clearedTarget);
            } else {
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("昏睡 ").append(amount - 1).append(" 天").toString();
               messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
               projectileState = 2;
               clearedTarget.status |= 0x0040;  clearedTarget.statusDays = (short)amount;
            }
            clearTicks = 80;
            break;
         }
         case 15: {                  // 獲利
            amount = DataTables.eventParams[dialogId][1] * gold / 100;
            addCash(amount, clearedTarget);
            dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
            dialogLines[1] = textBuffer.delete(0, 32).append("獲得 ").append(amount).append(" 元").toString();
            messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
            projectileState = 0;
            clearTicks = 80;
            break;
         }
         case 16: {                  // 沒收卡片
            // With no cards, nextRandom is never called and projectileState keeps its previous
            // value.
            short maxCards = clearedTarget.cardCount;
            if (maxCards > 0) {
               int index = nextRandom(maxCards);
               projectileState = 0x02;
               removeEntry(clearedTarget.cards[index], clearedTarget);
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("沒收卡片 1 張").toString();
               messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
            } else {
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("無卡片可搜").toString();
               dialogLines[2] = textBuffer.delete(0, 32).append("算你好運").toString();
               messageBox.showAt(dialogLines, 3, 0, highlightColor, bgColor);
            }
            clearTicks = 80;
            break;
         }
         case 17: {                  // 獲得卡片
            // cardIds2 must have an entry for every index nextRandom(31) can return.
            int index = nextRandom(31);
            projectileState = 0;
            // When the bag is full the card is dropped and only the message changes.
            if (addBagItem(cardIds2[index], clearedTarget)) {
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("獲得卡片 1 張").toString();
            } else {
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("歹勢，欄位已滿").toString();
            }
            messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
            clearTicks = 80;
            break;
         }
         case 28: {                    // 搶奪卡片或禮物
            // Bit 2 of flags chooses the card branch. Without it, a gift is taken instead.
            if ((clearedTarget.flags & 2) != 0) {
               short maxCards = clearedTarget.cardCount;
               if (maxCards > 0) {
                  int index = nextRandom(maxCards);
                  removeEntry(clearedTarget.cards[index], clearedTarget);
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("卡片被偷走 1 張").toString();
                  messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
               }  else {
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("沒卡片可偷").toString();
                  dialogLines[2] = textBuffer.delete(0, 32).append("歹徒不屑走掉").toString();
                  messageBox.showAt(dialogLines, 3, 0, highlightColor, bgColor);
               }
            } else {
               short maxPows = clearedTarget.giftCount;
               if (maxPows > 0) {
                  int index = nextRandom(maxPows);
                  removeSlotValue(clearedTarget.gifts[index], clearedTarget);
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("禮物被偷走 1 個").toString();
                  messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
               } else {
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("沒禮物可偷").toString();
                  dialogLines[2] = textBuffer.delete(0, 32).append("歹徒不屑走掉").toString();
                  messageBox.showAt(dialogLines, 3, 0, highlightColor, bgColor);
               }
            }
            clearTicks = 80;
            break;
         }
         case 29: {
            int[] scores = new int[2];
            int[] pids = new int[2];
            for (int pi = 0; pi < 2; pi++) {
               // Both scores come from players[0]'s affection for the two characters. pids keeps
               // track of which character each score belongs to after sorting.
               scores[pi] = players[0].affection[pi];
               pids[pi] = pi;
            }
            GameTimer.sort(0, 1, scores, pids);
            amount = DataTables.eventParams[dialogId][1];
            addPlayerScore(pids[1], -amount);
            dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
            // characterNames[0] is skipped, so pids 0 and 1 map to names 1 and 2.
            dialogLines[1] = textBuffer.delete(0, 32).append(characterNames[pids[1] + 1]).append(" 心動值下降 ").append(amount).toString();
            messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
            clearTicks = 80;
            break;
         }
         case 18: {                   // 遺失卡片或鑽石
            // The same bit chooses between losing a card and losing a diamond.
            if ((clearedTarget.flags & 2) != 0) {
               short maxCards = clearedTarget.cardCount;
               if (maxCards > 0) {
                  int index = nextRandom(maxCards);
                  removeEntry(clearedTarget.cards[index], clearedTarget);
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("遺失卡片 1 張").toString();
                  messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
               } else {
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("沒卡片可偷").toString();
                  dialogLines[2] = textBuffer.delete(0, 32).append("歹徒不屑走掉").toString();
                  messageBox.showAt(dialogLines, 3, 0, highlightColor, bgColor);
               }
            } else {
               if (clearedTarget.diamonds > 0) {
                  addScore(-1, clearedTarget);
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("遺失鑽石 1 顆").toString();
                  messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
               } else {
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("沒鑽石可偷").toString();
                  dialogLines[2] = textBuffer.delete(0, 32).append("歹徒不屑走掉").toString();
                  messageBox.showAt(dialogLines, 3, 0, highlightColor, bgColor);
               }
            }
            projectileState = 1;
            clearTicks = 80;
            break;
         }
         case 19: {
            dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventNames[dialogId - 1]).toString();
            messageBox.showAt(dialogLines, 1, 0, highlightColor, bgColor);
            clearTicks = 80;
            break;
         }
         case 20: {             // 大家搶購
            amount = DataTables.eventParams[dialogId][2] + 1;
            int r = DataTables.eventParams[dialogId][1];
            dialogLines[0] = textBuffer.delete(0, 32).append("物價上漲 ").append(amount - 1).append(" 回合").toString();
            messageBox.showAt(dialogLines, 1, 0, highlightColor, bgColor);
            // stage must be at least 1 here, or the table index is -1. The price rates are the
            // stage defaults raised by r, and bombs holds the duration counter, one more than the
            // rounds shown.
            gold = DataTables.priceRates[stage - 1] + r;
            difficultyPercent = DataTables.saleRates[stage - 1] + r;
            bombs = amount;
            projectileState = 0x01;
            clearTicks = 80;
            break;
         }
         case 21: {             // 市場蕭條
            amount = DataTables.eventParams[dialogId][2] + 1;
            int r = DataTables.eventParams[dialogId][1];
            dialogLines[0] = textBuffer.delete(0, 32).append("物價下跌 ").append(amount - 1).append(" 回合").toString();
            messageBox.showAt(dialogLines, 1, 0, highlightColor, bgColor);
            // This is the mirror of case 20, with the stage defaults lowered by r.
            gold = DataTables.priceRates[stage - 1] - r;
            difficultyPercent = DataTables.saleRates[stage - 1] - r;
            bombs = amount;
            projectileState = 0x00;
            clearTicks = 80;
            break;
         }
         case 22: {                // 地價上升

            // The group is picked from 1..22. groupInfo[group][2] is the first tile of that group.
            cooldown = nextRandom(22) + 1;
            int base = DataTables.groupInfo[cooldown][2];
            amount = DataTables.eventParams[dialogId][3];
            // The loop walks at most 10 consecutive tiles and stops at the first tile of another
            // group, or at 91, the length of tiles.
            for (int i = base; (i < base + 10) && (i < 91); i++) {
               if (tiles[i].group != cooldown) { break; }
               // 同一區土地的地價變動
               tiles[i].priceDays = (byte)DataTables.eventParams[dialogId][2];
               tiles[i].pricePercent = (byte)amount;
            }
            projectileState = -1;
            dialogLines[0] = textBuffer.delete(0, 32).append("地價上升 ").append(amount).append(" %").toString();
            messageBox.showAt(dialogLines, 1, 20, highlightColor, bgColor);
            clearTicks = 0x50;
            break;
         }
         case 23: {                // 地價下降

            cooldown = nextRandom(22) + 1;
            int base = DataTables.groupInfo[cooldown][2];
            amount = DataTables.eventParams[dialogId][3];
            for (int i = base; (i < base + 10) && (i < 91); i++) {
               if (tiles[i].group != cooldown) { break; }
               // 同一區土地的地價變動
               tiles[i].priceDays = (byte)DataTables.eventParams[dialogId][2];
               tiles[i].pricePercent = (byte)amount;
            }
            projectileState = -1;
            dialogLines[0] = textBuffer.delete(0, 32).append("地價下降 ").append(amount).append(" %").toString();
            messageBox.showAt(dialogLines, 1, 20, highlightColor, bgColor);
            clearTicks = 0x50;
            break;
         }
         case 24: {                // 房屋毀壞

            cooldown = nextRandom(22) + 1;
            int base = DataTables.groupInfo[cooldown][2];
            for (int i = base; (i < base + 10) && (i < 91); i++) {
               if (tiles[i].group != cooldown) { break; }
               // 同一區房屋等級下降一級
               moveCursor(cursorX3 = tiles[i].tileX, cursorY4 = tiles[i].tileY);
               // Only levels above 1 are lowered, so a tile never drops below level 1 here. When
               // level is above 1, owner must be 1 to 3 to index players.
               if (tiles[i].level > 1) {
                  setCell(tiles[i].index, tiles[i].level - 1, tiles[i].type, players[tiles[i].owner - 1]);
               }
            }
            projectileState = -1;
            dialogLines[0] = textBuffer.delete(0, 32).append("房屋毀壞").toString();
            dialogLines[1] = textBuffer.delete(0, 32).append("下降1級").toString();
            messageBox.showAt(dialogLines, 2, 20, highlightColor, bgColor);
            clearTicks = 0x50;
            break;
         }
         case 25: {                // 等級提升
            int s;
            int found = 0;

            // 找到第一個屬於目前玩家且房屋等級為 2 或 3 的土地
            for (s = 1; s < 91; s++) {
               // Only levels 2 and 3 qualify, so an upgrade yields at most level 4.
               if (tiles[s].owner == clearedTarget.id && tiles[s].level > 1 && tiles[s].level < 4) {
                  // found holds the tile's own index and is then used to index tiles again, which
                  // relies on tiles[i].index == i. Tile 0 is never scanned, so a found value of 0
                  // means no match.
                  found = tiles[s].index;
                  break;
               }
            }
            if (found > 0) {
               int owner = tiles[found].owner;
               if (owner > 0) {
                  setCell(tiles[found].index, tiles[found].level + 1, tiles[found].type, players[owner - 1]);
                  cooldown = tiles[found].group;
                  dialogLines[0] = textBuffer.delete(0, 32).append("地產上升1級").toString();
                  messageBox.showAt(dialogLines, 1, 20, highlightColor, bgColor);
               } else {
                  // cooldown is -1 whenever no group was upgraded.
                  cooldown = -1;
                  dialogLines[0] = textBuffer.delete(0, 32).append("無地產可升級!").toString();
                  messageBox.showAt(dialogLines, 1, 0, highlightColor, bgColor);
               }
            } else {
               cooldown = -1;
               dialogLines[0] = textBuffer.delete(0, 32).append("無地產可升級!").toString();
               messageBox.showAt(dialogLines, 1, 0, highlightColor, bgColor);
            }
            clearTicks = 0x50;
            break;
         }
         case 26: {                // 法院拍賣
            int s;
            int found = 0;
            // 找到第一個屬於目前玩家且蓋有房屋的土地
            for (s = 1; s < 91; s++) {
               if (tiles[s].owner == clearedTarget.id && tiles[s].level > 0) {
                  found = tiles[s].index;
                  break;
               }
            }
            // Cash is credited before setCell clears the tile, because getUnitUpgradeCost reads
            // the tile while it still has its house. For example, a cost of 2000 at
            // difficultyPercent 80 pays 1600.
            if (found > 0 && tiles[found].owner > 0) {
               amount = getUnitUpgradeCost(found) * difficultyPercent / 100;
               addCash(amount, clearedTarget);
               // 將該土地清為無主
               setCell(tiles[found].index, 0x00, 0x00, null);
               dialogLines[0] = textBuffer.delete(0, 32).append("拍賣地產").toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("以籌措資金").toString();
               messageBox.showAt(dialogLines, 2, 20, highlightColor, bgColor);
            } else {
               dialogLines[0] = textBuffer.delete(0, 32).append("無房屋可變賣").toString();
               messageBox.showAt(dialogLines, 1, 0, highlightColor, bgColor);
            }
            clearTicks = 0x50;
            break;
         }
         case 27: {                    // 贈送卡片或禮物
            if ((clearedTarget.flags & 2) != 0) {
               int index = nextRandom(31);
               // The result of addBagItem is not checked here, so the message is shown even when
               // the card was not added.
               addBagItem(cardIds2[index], clearedTarget);
               dialogLines[0] = textBuffer.delete(0, 32).append("贈送卡片1張").toString();
            } else {
               // Gift ids start at 1 because of the +1.
               addInventoryItem(nextRandom(50) + 1, clearedTarget);
               dialogLines[0] = textBuffer.delete(0, 32).append("贈送禮物一個").toString();
            }
            messageBox.showAt(dialogLines, 2, 0, highlightColor, bgColor);
            clearTicks = 0x50;
            break;
         }
      }

      return schedule;
   }
}
