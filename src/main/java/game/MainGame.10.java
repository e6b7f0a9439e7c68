package game;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import anim.Animator;
import engine.Graphics;
import engine.InputState;
import engine.SoundPlayer;
import gfx.Bitmap2;
import util.GameUtil;

public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
	public static GameHost host;
	public static Animator effectAnimator;
	public static boolean eventActive;
	public static SoundPlayer soundPlayer = new SoundPlayer();
	public static InputState input = new InputState();
	public static Graphics graphics = new Graphics();
	public static GameUtil gameUtil = new GameUtil();
	public static ImageBank imageBank = new ImageBank();
	public static Animator spriteAnimator = new Animator(1, 0);
	public static int[] savedDays;
	public static int[] savedGold;
	public static int[] savedScore;
	public static int[] savedStage;
	public static int[] savedPlayTime;
	public static int[] savedLeaderGold;
	public static final int[] levelTable;
	public Unit activeUnit;
	public int touchX;
	public int touchY;
	public GameThread thread;
	public ProgressDialog progressDialog;
	public int focusX;
	public int focusY;
	public int speed = 1;
	public byte soundVolume = 3;
	public byte musicVolume = 3;
	public byte[] soundFlags = new byte[1];
	public byte[] musicFlags = new byte[1];
	public int frameCount = 0;
	public boolean paused = false;
	public int touchStartX = 0;
	public int touchStartY = 0;
	public int touchEndX = 0;
	public int touchEndY = 0;
	public float[] scale = {1.0F, 1.0F};
	public int scrollX = 0;
	public int scrollY = 0;
	public int dragX = 0;
	public int dragY = 0;
	public int lastX = 0;
	public int lastY = 0;
	public int tapCount = 0;
	public int[] pressFlags = new int[5];
	public int[] holdCounters = new int[5];
	public boolean dragging = false;
	public boolean touching = false;
	public final int[] keyCodes = {5, 3, 0, 11, 7, 1, 9};
	public int selectFlag = 0;
	public boolean firstFrame = true;
	public StringBuffer strBuffer = new StringBuffer(32);
	public Sprite cursor = new Sprite();
	public int depth = 0;
	public boolean animating = false;
	public int year = 0;
	public int month = 0;
	public int day = 0;
	public int days = 365;
	public int gold = 0;
	public int score = 0;
	public int stage = 0;
	public int playTime = 0;
	public int eventIndex = 0;
	public int eventStep = 0;
	public int eventTimer = 0;
	public int cellCount = 0;
	public Cell[] cells = new Cell[91];
	public int unitCount = 0;
	public Unit[] units = new Unit[3];
	public int activeAnimator = 0;
	public Animator[] partyAnimators = new Animator[3];
	public Unit marker = new Unit();
	public byte[] mapData = null;
	public int hudState = 0;
	public int selectedSlot = 0;
	public int messageTimer = 0;
	public int cursorOffset = 0;
	public int messageId = 0;
	public int dialogState = 0;
	public int dialogTimer = 0;
	public int fadeLevel = 0;
	public int fadeSpeed = 0;
	public int shakeTimer = 0;
	public int shakeAmount = 0;
	public int selectDelay = 1;
	public int turnTimer = 0;
	public int[] barWidths = {45, 78, 95, 112, 138, 159, 175, 182, 199, 213, 233, 256, 267, 288, 311, 329};
	public int menuState = 0;
	public int[] partyLevels = new int[3];
	public int[] partyOrder = new int[3];
	public int[] partyFaces = new int[3];
	public int turnIndex = 0;
	public int battleState = 0;                //배틀모드스테이트
	public int actorIndex = 0;
	public Unit attacker = null;
	public Unit defender = null;
	public int stageIndex = 0;
	public int waveIndex = 0;
	public int bonusCount = 0;
	public int scoreCount = 0;
	public short[] scores = new short[3];
	public SurfaceHolder holder;

	public final void drawMenu() {
		drawBackground();
		if (menuState == 15) {
			drawTiledFrame(43, 60, 76, 15, 7);
		}
		int state = menuState;
		if (state == 20 || state == 21) {
			drawTiledFrame(43, 144, 64, 8, 8);
			ImageBank.drawRegion(8, 0, 181, 54, 0);
			int[] frameIds = {21, 31, 32};
			int[] faceX = {172, 227, 272};
			for (int i = 0; i < 3; i++) {
				if (menuState == 21) {
					// On screen 21, each level and face is placed by partyOrder, 45 pixels apart.
					// Screen 20 uses a fixed position per index and an animated face.
					drawNumber(partyOrder[i] * 45 + 192, 94, partyLevels[i], 3, 0, 2);
					Bitmap2 bitmap = ImageBank.getBitmap(62);
					graphics.drawFrame(bitmap, partyFaces[i], 22, 22, partyOrder[i] * 45 + 184, 114);
				} else {
					Bitmap2 bitmap = ImageBank.getBitmap(62);
					graphics.drawFrame(bitmap, animFrame(6), 22, 22, i * 45 + 184, 114);
				}
				ImageBank.drawRegion(frameIds[i], 0, i * 45 + 194, 194, 0);
				Bitmap2 face = androidx.activity.d_2.k(i, 309, imageBank);
				graphics.drawImage(face, faceX[i], 204);
			}
		}
		if (menuState == 30) {
			Bitmap2 bitmap = ImageBank.getBitmap(63);
			graphics.drawImage(bitmap, 169, 70);
		}
		if (menuState == 40) {
			Bitmap2 bitmap = ImageBank.getBitmap(67);
			graphics.drawImage(bitmap, 169, 70);
		}
	}

	// 세이브 슬롯을 읽어 상태를 복원, 실패하면 0
	public final int loadGame(int slot) {
		try {
			byte[] data = new byte[4096];
			StringBuffer buffer = strBuffer;
			buffer.delete(0, buffer.length());
			strBuffer.append("save71_").append(slot);
			if (!InputState.open(strBuffer.toString())) {
				return 0;
			}
			InputState.readBytes(4096, data);
			int result = InputState.readInt(0, data);
			gold = savedGold[slot] = InputState.readInt(4, data);
			score = savedScore[slot] = InputState.readInt(8, data);
			stage = savedStage[slot] = InputState.readInt(12, data);
			playTime = savedPlayTime[slot] = InputState.readInt(16, data);
			days = savedDays[slot] = InputState.readInt(20, data);
			year = InputState.readInt(24, data);
			month = InputState.readInt(28, data);
			day = InputState.readInt(32, data);
			unitCount = InputState.readInt(36, data);
			// The save layout is fixed and must match the writer byte for byte: a 40-byte header
			// of ten ints (offsets 0 to 36), then the unit records from offset 40.
			int offset = 40;
			bonusCount = 0;
			eventActive = false;
			GameUtil.reset();
			// Fresh units are created before the init calls and before the record loop fills them,
			// so no field from an earlier game carries over.
			for (int n = 2; n >= 0; n--) {
				units[n] = new Unit();
			}
			initUnits();
			initCells();
			initParty();
			// Each unit record is 88 bytes. A type 1 unit adds 22 bytes of spells (110 in all),
			// and a type above 1 adds 16 bytes of AI fields (104 in all). Reading one field out of
			// order shifts every later offset.
			for (int n = 0; n < unitCount; n++) {
				units[n].type = InputState.readShort(offset, data);
				offset += 2;
				units[n].variant = InputState.readShort(offset, data);
				offset += 2;
				units[n].x = InputState.readInt(offset, data);
				offset += 4;
				units[n].y = InputState.readInt(offset, data);
				offset += 4;
				units[n].level = InputState.readInt(offset, data);
				offset += 4;
				units[n].sprite.frame = InputState.readInt(offset, data);
				offset += 4;
				units[n].attack = InputState.readInt(offset, data);
				offset += 4;
				units[n].health = InputState.readInt(offset, data);
				offset += 4;
				units[n].maxHealth = InputState.readInt(offset, data);
				offset += 4;
				Unit unit = units[n];
				unit.direction = data[offset];
				offset++;
				unit.team = data[offset];
				offset++;
				unit.gold = InputState.readInt(offset, data);
				offset += 4;
				units[n].actionPoints = InputState.readInt(offset, data);
				offset += 4;
				units[n].experience = InputState.readInt(offset, data);
				offset += 4;
				units[n].itemCount = InputState.readShort(offset, data);
				offset += 2;
				for (int k = 0; k < 10; k++) {
					units[n].items[k] = InputState.readShort(offset, data);
					offset += 2;
				}
				for (int k = 0; k < 2; k++) {
					units[n].equipment[k] = InputState.readInt(offset, data);
					offset += 4;
				}
				for (int k = 0; k < 2; k++) {
					units[n].equipmentLevels[k] = InputState.readInt(offset, data);
					offset += 4;
				}
				units[n].skillLevel = InputState.readShort(offset, data);
				offset += 2;
				units[n].skillExp = InputState.readShort(offset, data);
				offset += 2;
				Unit leader = units[n];
				if (leader.type == 1) {
					// savedLeaderGold is updated only when the slot holds a type 1 unit.
					savedLeaderGold[slot] = leader.gold;
					leader.spellCount = InputState.readShort(offset, data);
					offset += 2;
					for (int k = 0; k < 10; k++) {
						units[n].spells[k] = InputState.readShort(offset, data);
						offset += 2;
					}
				}
				Unit other = units[n];
				if (other.type > 1) {
					other.aiMode = InputState.readInt(offset, data);
					offset += 4;
					units[n].aiTarget = InputState.readInt(offset, data);
					offset += 4;
					units[n].aiRange = InputState.readInt(offset, data);
					offset += 4;
					units[n].aiTimer = InputState.readInt(offset, data);
					offset += 4;
				}
				Animator.update(units[n].sprite);
			}
			activeAnimator = InputState.readInt(offset, data);
			offset += 4;
			// Each party entry is 5 bytes: an int animator state, then a byte index into units.
			for (int k = 0; k < 3; k++) {
				partyAnimators[k].state = InputState.readInt(offset, data);
				offset += 4;
				partyOrder[k] = data[offset];
				offset++;
			}
			// Targets are bound only after all three order bytes are read, because each one
			// indexes units.
			for (int k = 0; k < 3; k++) {
				partyAnimators[k].target = units[partyOrder[k]];
			}
			bindAnimators();
			cellCount = InputState.readInt(offset, data);
			offset += 4;
			// Cells are read from index 1, so cells[0] is never loaded and cellCount can be at
			// most 90. Each cell takes 15 bytes: three ints and three bytes.
			for (int index = 1; index <= cellCount; index++) {
				cells[index].owner = InputState.readInt(offset, data);
				offset += 4;
				cells[index].value = InputState.readInt(offset, data);
				offset += 4;
				cells[index].amount = InputState.readInt(offset, data);
				offset += 4;
				Cell cell = cells[index];
				byte kind = cell.kind = data[offset];
				offset++;
				cell.flagA = data[offset];
				offset++;
				cell.flagB = data[offset];
				offset++;
				int owner = cell.owner;
				// An owner of 0 means the cell has no unit. Owner n places units[n - 1].
				if (owner > 0) {
					placeUnit(index, kind, cell.amount, units[owner - 1]);
				}
			}
			marker.x = InputState.readInt(offset, data);
			offset += 4;
			marker.y = InputState.readInt(offset, data);
			offset += 4;
			eventIndex = InputState.readInt(offset, data);
			offset += 4;
			eventStep = InputState.readInt(offset, data);
			offset += 4;
			// eventTimer is the last field, so the offset is not advanced after it.
			eventTimer = InputState.readInt(offset, data);
			Unit first = units[0];
			centerOn(focusX = first.x, focusY = first.y);
			return result;
		} catch (Exception e) {
			return 0;
		}
	}

	public final void drawHud() {
		//커서재생
		Animator.update(cursor);
		if (hudState >= 5 && hudState <= 50) {
			drawSprite(cursor, cursorOffset + 240, 400);
		}
		if (hudState == 80) {
			drawSprite(cursor, cursorOffset + 240, 400);
		}
		if (hudState < 100) {
			drawTiledFrame(43, 12, 176, 19, 6);
		}
		if (hudState >= 20 && hudState < 50) {
			int slots = GameSettings.slotCount;
			if (slots <= 0) {
				return;
			}
			Bitmap2 icon = androidx.activity.d_2.k(slots, 308, imageBank);
			Graphics.drawScaled(icon, 12, 171, 1.5F, 1.5F);
			int count = GameSettings.slotCount;
			// The cursor uses frame 10 only for a slot count of 2 or 3.
			if (count != 2 && count != 3) {
				cursor.frame = 0;
			} else {
				cursor.frame = 10;
			}
		}
		if (hudState == 50) {
			cursor.frame = 0;
			int[] iconX = {20, 75, 123};
			int i = 0;
			int shift = 0;
			while (i < 3) {
				// Unselected icons are drawn first and the selected one last, so it sits on top
				// and animates with holdCounters[0].
				if (i != selectedSlot) {
					drawScaledIcon(iconX[i] + 22 + shift, 200, i, 0);
				}
				i++;
				shift += 110;
			}
			int slot = selectedSlot;
			// Example for slot 1: x = 75 + 22 + 110 = 207.
			drawScaledIcon(iconX[slot] + 22 + slot * 110, 200, slot, holdCounters[0]);
		}
	}

	public final void drawButtons(int selected) {
		drawTiledFrame(43, 132, 100, 9, 5);
		ImageBank.drawRegion(8, 68, 190, 120, 0);
		for (int i = 0; i < 2; i++) {
			if (i == selected) {
				// Only the selected button gets the hold counter for its animation. The buttons
				// sit at x 147 and 257.
				drawIconIfPresent(i * 110 + 147, 145, i, holdCounters[0]);
			} else {
				drawIconIfPresent(i * 110 + 147, 145, i, 0);
			}
		}
	}

	// 점수 오름차순 정렬
	public final void sortScores() {
		// Each pass compares list[i] with list[i + 1] up to i = scoreCount, so scoreCount + 1
		// entries are sorted and scoreCount must stay at 2 or below. Example: {5, 2, 3} with
		// scoreCount 2 becomes {2, 3, 5}.
		for (int last = scoreCount; last > 0; last--) {
			for (int i = 0; i < last; i++) {
				short[] list = scores;
				short current = list[i];
				short next = list[i + 1];
				// Only a strictly greater value swaps, so equal scores keep their order.
				if (current > next) {
					list[i] = next;
					list[i + 1] = current;
				}
			}
		}
	}

	// 전투 상태 진행, 턴이 끝나면 true
	public final boolean updateBattle() {
		switch (battleState) {
			case 0:
				actorIndex = 0;
				// A unit with no action points skips the choice and ends the turn after a 1000
				// delay.
				if (attacker.actionPoints <= 0) {
					GameUtil.startDelay(1000);
					battleState = 30;
				} else {
					set_game_touch(3);
					battleState = 20;
				}
				break;
			case 20:
				for (int i = 0; i < 2; i++) {
					if (input.isKeyPressed(keyCodes[i], 2)) {
						soundPlayer.play(9);
						clearKeys();
						actorIndex = i;
						selectFlag = 1;
					}
				}
				// selectDelay starts at 1, so the first choice waits four frames. It is then left
				// at 5, so later choices move on at the next frame.
				if (selectFlag > 0 && ++selectDelay > 4) {
					selectDelay = 5;
					selectFlag = 0;
					battleState = 25;
				}
				if (input.isKeyPressed(keyCodes[2], 2)) {
					soundPlayer.play(8);
					clearKeys();
					pressFlags[3] = 1;
				}
				// Cancel takes effect one frame after the press, because holdCounters[3] must pass
				// 1.
				if (pressFlags[3] > 0 && ++holdCounters[3] > 1) {
					holdCounters[3] = 0;
					pressFlags[3] = 0;
					battleState = 100;
				}
				break;
			case 25:
				// Choice 0 targets units[1] and choice 1 targets units[2].
				defender = units[actorIndex + 1];
				selectTarget(-1, attacker);
				battleState = 40;
				break;
			case 30:
				if (!GameUtil.isDelayRunning()) {
					battleState = 100;
				}
				break;
			case 40: {
				Unit unit = attacker;
				int x = unit.x;
				int y = unit.y;
				showEffect(1, 9, x, y);
				GameUtil.spawnEffect(x, y, depth + 1);
				battleState = 41;
				break;
			}
			case 41:
				// Waits until the attacker effect has finished before moving the view to the
				// defender.
				if (!animating) {
					Unit target = defender;
					centerOn(focusX = target.x, focusY = target.y);
					set_role_map(defender);
					Unit unit = defender;
					int x = unit.x;
					int y = unit.y;
					showEffect(20, 12, x, y);
					GameUtil.spawnEffect(x, y, depth + 1);
					battleState = 42;
				}
				break;
			case 42:
				// The defender is refreshed on the map every frame while its effect and delay run.
				set_role_map(defender);
				if (!animating) {
					GameUtil.startDelay(1000);
					battleState = 45;
				}
				break;
			case 45:
				set_role_map(defender);
				if (!GameUtil.isDelayRunning()) {
					endAction(actorIndex, 2);
					battleState = 100;
				}
				break;
			// battleState stays at 100, so each further call returns true until it is reset
			// elsewhere.
			case 100: {
				Unit unit = attacker;
				centerOn(focusX = unit.x, focusY = unit.y);
				turnTimer = 150;
				effectAnimator.state = 10;
				return true;
			}
			default:
				break;
		}
		return false;
	}
}
