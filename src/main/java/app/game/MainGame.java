package app.game;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import anim.Animator;
import com.wagame.LoveMemoriesCN.LoveMemories;
import engine.Graphics;
import engine.InputState;
import engine.SoundPlayer;
import image.Bitmap2;
import java.io.InputStream;
import java.util.Random;
import render.MathUtil;
import util.GameUtil;

public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
   public static int offsetX;
   public static int offsetY;
   public static int targetX;
   public static int targetY;
   public static Context context;
   /**
    * Static fields are shared by every MainGame instance.
    */
   // Game loop
   public static GameLoopThread loopThread;
   public static int time;
   public static boolean initialized;
   // Animation flow
   public static Animator flow;
   public static boolean stopped;
   public static boolean gameMenuOpen;
   public static byte[] mapsData;
   public static GameUtil paint = new GameUtil();
   // Sound player
   public static SoundPlayer sound = new SoundPlayer();
   // Keyboard input
   public static InputState input = new InputState();
   // Graphics
   public static Graphics graphics = new Graphics();
   // Timer
   public static GameUtil gameUtil = new GameUtil();
   //image 資料庫
   public static Assets res = new Assets();
   public static Animator actionPlayer = new Animator(1, 0);
   public static TextBubble textBubble = new TextBubble();
   public static DataTables dataTables = new DataTables();
   // Screen state of the game
   public static int globalState = 0;
   public static int[] digitBuffer = new int[10];
   // Modes that open or close a screen
   public static int openMode = 1;
   public static int closeMode = 8;
   public static final int highlightColor;
   public static final int backgroundColor;
   public static final int barColor;
   public static int[] savedDaysLeft;
   public static int[] savedYear;
   public static int[] savedMonth;
   public static int[] savedDay;
   public static int[] savedWeekday;
   public static int[] savedHumanMoney;
   public static final String[] labels;
   public static int[] rankScores;
   public static int[] boardY;
   public static byte[] boardFlags;
   public static final int[] rankNumbers;
   public static byte[] rank1GlyphCols;
   public static byte[] rank2GlyphCols;
   public static byte[] rank3GlyphCols;
   public static byte[] rank4GlyphCols;
   public static byte[] rank5GlyphCols;
   public static byte[] rank1GlyphRows;
   public static byte[] rank2GlyphRows;
   public static byte[] rank3GlyphRows;
   public static byte[] rank4GlyphRows;
   public static byte[] rank5GlyphRows;
   public static String[] dialogLines;
   public static Buffer cursorHelper;
   public static ShuffleIndex playerOrderPool;
   // Shop items bought with gems
   public static ShuffleIndex giftPool;
   // Indices into randomCardIds
   public static ShuffleIndex cardRandom;
   public static ShuffleIndex chancePool;
   public static ShuffleIndex dateCardPool;
   public static final int[] randomCardIds;
   public static final int[] indexMap;
   public static int linesPerPage;
   public static int pageCount;
   public static final int[] dxTable;
   public static final int[] dyTable;
   public static final int[] dirDeltaX;
   public static final int[] dirDeltaY;
   public static final int[] backDirection;
   public static final int[] turnOffsets;
   // Base sprite frame per direction.
   public static final int[] dirFrames;
   public static long lastNetworkTime;
   public SpriteState currentSprite;
   // Shop notice text
   public String messageText;
   public String titleText;
   public LoveMemories activity;
   public String[] pageTitles;
   public int scrollPosX;
   public int scrollPosY;
   public int scrollTargetX;
   public int scrollTargetY;
   public int scrollStepX;
   public int scrollStepY;
   public int timeLeft;
   public int timeLimit;
   public String subtitleText;
   public String captionText;
   public int inviteCardId;
   public int replyMessageId;
   public AdManager adsManager;
   public ProgressDialog progressDialog;
   public int viewX;
   public int viewY;
   public String noticeText;
   public int dateQuestionRow;
   public int runMode = 1;
   // Music volume
   public byte musicVolume = 3;
   // System volume
   public byte systemVolume = 3;
   // Buffer
   public byte[] onlineState = new byte[1];
   public byte[] onlineStateRecord = new byte[1];
   // Options screen state
   public int optionsStep = 0;
   public boolean savedSoundOn = false;
   public int savedSettingValue = 0;
   public int savedVolume = 0;
   public int volumeSliderOffset = 0;
   public int volumeStepWidth = 0;
   public float[] scale = {1.0F, 1.0F};
   public int optionsConfirmTicks = 0;
   public int optionsChoice = 0;
   public int figureScreenStep = 0;
   public int hitCount = 0;
   public int leftZoomSteps = 0;
   public int rightZoomSteps = 0;
   public int touchDown = 0;
   public int bossCount = 0;
   /**
    * These are indexed by key slot. keyHeld marks a pending press and holdCounters counts the
    * frames before it acts.
    */
   // Key press record
   public int[] keyHeld = new int[5];
   // Key hold time record
   public int[] holdCounters = new int[5];
   public int[] cooldowns = new int[5];
   public boolean titleMenu = false;
   public boolean atTitle = false;
   /**
    * Index 0 confirms, 1 and 2 step the cursor back and forward, 3 cancels, and 4 to 6 pick the
    * three hand columns in state 20. Indices 0 to 5 also pick entries in states 65 and 125.
    *
    * The key slots are: 0 and 1 yes and no (1 also up), 2 down, 3 back, and 4 to 6 the three
    * options.
    *
    * Indices 0 to 2 are the option keys and index 3 is cancel.
    *
    * Only entries 0 and 1 are read here: in state 5 each selects a menu choice, in state 30 entry
    * 0 is the tap key, and in state 50 entry 1 moves right and entry 0 moves left.
    *
    * Indices 0..3 are the direction keys and 4..6 the slot keys. The menu in scene 20 uses the
    * first six as its entries.
    */
   //Keycodes
   public final int[] keyCodes = {5, 3, 0, 11, 7, 1, 9};
   public int confirmPending = 0;
   public int[] pressTicks = new int[10];
   // Execute once
   public boolean firstRun = true;
   public DialogBox messageBox = new DialogBox();
   public Random random = new Random();
   // reusable text buffer
   public StringBuffer textBuffer = new StringBuffer(32);
   public byte[] configBytes = {1, 0, 3};
   public boolean finished = false;
   public MenuPanel animator = new MenuPanel();
   public boolean soundOn = true;
   public boolean busy = false;
   public boolean readyFlag = false;
   // Selected index
   public int selectedIndex = -1;
   public Buffer cursor = new Buffer();
   public Buffer[] balls = new Buffer[8];
   public Buffer[] cellsA = new Buffer[10];
   public Buffer[] cellsB = new Buffer[10];
   public int encounterPending = 0;
   public int lastEffectSlot = 0;
   /**
    * The size 64 matches the slot loop in drawScene, which starts at 63.
    */
   //主要圖檔顯示資源池
   public Button[] effectSlots = new Button[64];
   public boolean actionPending = false;
   // Base amount that prices, fees and prizes are percentages of
   public int priceLevel = 0;
   public int landValuePercent = 0;
   public int rateTurnsLeft = 0;
   public int daysLeft = 365;
   public int calendarYear = 0;
   public int calendarMonth = 0;
   public int calendarDay = 0;
   public int calendarWeekday = 0;
   public int dateMonth = 0;
   public int dateDay = 0;
   public int dateWeekday = 0;
   public int boardTileCount = 0;
   public byte[] dayFlags = new byte[16];
   /**
    * Road-segment loops never go past index 90, the last of these 91 tiles.
    *
    * propertyTile indexes this array, so it must be below 91.
    *
    * Fixed board of 91 units, indexed by the i passed to the unit getters.
    *
    * A 7 by 13 grid of 91 cells.
    *
    * Slot loops scan indices below 91, and the rent count starts at 1.
    *
    * 91 tiles, of which index 0 is skipped when ownership is tallied.
    *
    * Entry 0 is never read, so tiles 1 to 90 are usable.
    *
    * Loops in updateChanceEvent are bounded by 91, the length of this array.
    */
   //地圖資料
   public Cell[] tiles = new Cell[91];
   public int[] frameTimes = new int[10];
   public int playerCount = 0;
   /**
    * Player ids and tile owners are 1-based, so players are read as players[id - 1].
    *
    * render reads all three entries without a null check, so each must hold a SpriteState before
    * the first frame.
    */
   public SpriteState[] players = new SpriteState[3];
   public int actionSlotCount = 0;
   public int activeIndex = 0;
   public Animator[] actionSlots = new Animator[3];
   public SpriteState bullet = new SpriteState();
   public int drawPhase = 0;
   public DataStream splashFader = null;
   public byte[] chartRecord = null;
   public int[] saveSlotSizes = new int[3];
   public int state = 0;
   public int visitedPlayerId = 0;
   public int visitMessageId = 0;
   public int visitChoice = 0;
   public int visitMessageBase = 0;
   public int[] slotValues = new int[3];
   public int portraitSlideX = 0;
   public SpriteState selectedSprite = null;
   public int inviteStep = 0;
   public int inviteHeroineId = 0;
   public SpriteState sourceSprite = null;
   public SpriteState targetSprite = null;
   public int inviteCardIndex = 0;
   public int inviteAnswer = 0;
   public int[] inviteCards = new int[3];
   public int inviteCardCount = 0;
   public int stepTimer = 0;
   public int inviteResult = 0;
   public int giftStep = 0;
   public int giftAnswer = 0;
   public int selectedItemGroup = 0;
   public int itemListScroll = 0;
   public int giftHeroineId = 0;
   public int giftItemId = 0;
   public int itemListRow = 0;
   public SpriteState giverSprite = null;
   public int itemGroupCount = 0;
   public int affectionChange = 0;
   public int[] itemGroupIds = new int[10];
   public int[] itemGroupSizes = new int[10];
   /**
    * Confirmation frame counter shared by the item and card menus, left at 5 after each
    * confirm.
    */
   public int confirmTicks = 1;
   public int panelOffset = 0;
   /**
    * Ascending thresholds, one per stage.
    */
   public int[] waveX = {45, 78, 95, 112, 138, 159, 175, 182, 199, 213, 233, 256, 267, 288, 311, 329};
   public int[] waveY = {0, -23, -56, -30, -15, -5, -14, -30, -50, -21, -65, -30, -10, 0, -25, -15};
   /**
    * These are separate arrays with the same starting values as waveX and waveY, so changing one
    * set leaves the other intact.
    *
    * The reset source for waveX, and waveY2 is the reset source for waveY; all four arrays
    * must stay 16 long.
    */
   public int[] waveX2 = {45, 78, 95, 112, 138, 159, 175, 182, 199, 213, 233, 256, 267, 288, 311, 329};
   public int[] waveY2 = {0, -23, -56, -30, -15, -5, -14, -30, -50, -21, -65, -30, -10, 0, -25, -15};
   public int stageWeather = -1;
   public int shownWeather = -1;
   public int weatherState = 0;
   /**
    * Per-particle frame for the weather effect. -1 marks an idle slot. Only the first 8 of the 20
    * entries are touched by drawPhasePanel.
    */
   public byte[] particleFrames = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   /**
    * particleX, particleY, particleDx and particleDy hold each particle's x, y and the steps added
    * to them per frame. All but particleY are bytes, so they wrap on overflow; particleY is a
    * short, so it reaches 370, where the particle goes idle.
    */
   public byte[] particleX = new byte[20];
   public short[] particleY = new short[20];
   public byte[] particleDx = new byte[20];
   public byte[] particleDy = new byte[20];
   public int openingStep = 0;
   public int[] rankValues = new int[3];
   public int[] rankPlayers = new int[3];
   public int[] rankRolls = new int[3];
   public int stageEndStep = 0;
   public int stageEndFrame = 0;
   public int stageEndOffset = 0;
   public int stageEndReason = 0;
   public int endingStep = 0;
   public int endingOffsetX = 0;
   public int endingOffsetY = 0;
   public int endingBarOffset = 0;
   public int titleLinesShown = 0;
   public int creditsScroll = 0;
   public int endingVariant = 0;
   public int titleShown = 0;
   public int endingBgFrame = 0;
   public int saveMenuStep = 0;
   public int saveMenuSlot = 0;
   public int saveMenuAnswer = 0;
   public int saveMenuMode = 0;
   public int saveMenuLastSlot = 0;
   public int infoMenuStep = 0;
   public int infoMenuEntry = 0;
   public int infoArrowKey = 0;
   public int infoViewX = 0;
   public int infoViewY = 0;
   public SpriteState infoPlayer = null;
   public int diceStep = 0;
   public int[] diceValues = new int[3];
   public int[] diceFaces = new int[3];
   public int diceSpinFrame = 0;
   public int diceCount = 0;
   public Slot[] diceSlots = new Slot[3];
   public SpriteState diceRoller = null;
   public final int[] diceSpreads = {6, 8, 10};
   public int diamondStep = 0;
   public int diamondButton = 0;
   public int beamState = 0;
   public int diamondPrice = 0;
   public int diamondMax = 0;
   public int diamondCost = 0;
   public SpriteState diamondBuyer = null;
   /**
    * cardGroupIds holds the distinct ids in the human player's hand and cardGroupSizes the count of each;
    * cardGroupCount is the number of slots in use.
    */
   public int[] cardGroupIds = new int[10];
   public int[] cardGroupSizes = new int[10];
   public int cardPhaseStep = 0;
   public int handScroll = 0;
   public int selectedCardGroup = 0;
   public int chosenCardId = 0;
   public int cardTargetType = 0;
   public int targetCandidatePick = 0;
   public int cardUserTile = 0;
   public int fixedDiceValue = 0;
   public int cardGroupCount = 0;
   public int cardTargetId = 0;
   public int cardPanelMode = 0;
   public int pickedDiceValue = 0;
   public int tileCount = 0;
   public SpriteState cardUser = null;
   public SpriteState cardTarget = null;
   public int cardListTop = 0;
   public int cardListRow = 0;
   public int handRow = 0;
   /**
    * Indexed by player id - 1, for ids 1..3.
    *
    * Indexed by racer index 0..2, the same index used for players and the per-racer arrays, so
    * all must keep length 3.
    */
   public String[] characterNames = {"\u674e\u5b50\u6770", "\u7433\u7433", "\u5289\u82e5\u83ef"};
   /**
    * Widths line up by index with characterNames.
    */
   public final int[] portraitWidths = {52, 40, 40};
   public int targetCandidateCount = 0;
   public int[] targetCandidates = new int[3];
   //배틀모드스테이트
   public int affectionStep = 0;
   public int affectionChoice = 0;
   public SpriteState affectionActor = null;
   public SpriteState affectionTarget = null;
   public int fateStep = 0;
   public int fateAmount = 0;
   public int fateKind = 0;
   public SpriteState fatePlayer = null;
   public int chanceStep = 0;
   public int chanceEventId = 0;
   public int chanceAmount = 0;
   public int chanceSegment = 0;
   public byte chanceEffect = 0;
   public SpriteState chanceSprite = null;
   public int propertyStep = 0;
   public int propertyChoice = 0;
   public int propertyTile = 0;
   public int propertyAmount = 0;
   public SpriteState landerSprite = null;
   public SpriteState ownerSprite = null;
   public int rentWaiverStatus = 0;
   public int kindCursor = 0;
   public int chosenKind = 0;
   public int rentBlinkCount = 0;
   /**
    * These are eight-pixel steps in the order right, down, left, up, which differs from the
    * dirDeltaX order.
    *
    * These values are replaced by drawScene during fund step 30.
    */
   public short[] borderCornerX = {8, 0, -8, 0};
   public short[] borderCornerY = {0, 8, 0, -8};
   /**
    * Entry i is 3 * i, so entry 5 is 15.
    *
    * Rotated in place while fund step 30 is drawn. Values above 45 would push the red channel past
    * 255.
    */
   public byte[] borderShades = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45};
   // Shop state machine
   public int shopStep = 0;
   // First visible shop item
   public int shopTopRow = 0;
   // Selected shop item
   public int shopSelection = 0;
   // 0 = buy, 1 = cancel
   public int shopChoice = 0;
   // Number of shop items
   public int shopItemTotal = 0;
   // Cursor row in shop list
   public int shopCursorRow = 0;
   // Items on sale
   public int[] shopItems = new int[20];
   // Items already bought this round
   public int[] shopBought = new int[20];
   // 0 = gold, 1 = gems
   public int shopCurrency = 0;
   // Unit that is shopping
   public SpriteState visitorSprite = null;
   public int miniGameStep = 0;
   public int miniGameChoice = 0;
   public int raceTapLimit = 0;
   public int miniGameCounter = 0;
   public int[] stackCounts = new int[3];
   public int[] raceOrder = new int[3];
   public int[] raceSteps = new int[3];
   public int[] cycleSteps = new int[3];
   public int[] cycleHoldFrames = new int[3];
   public int[] stepIntervals = new int[3];
   public int[] tickCounters = new int[3];
   public int[] intervalBases = new int[3];
   public int[] intervalRanges = new int[3];
   public int catchPayout = 0;
   public int freezeTicks = 0;
   public int shakeFrame = 0;
   public int[] caughtCounts = new int[3];
   public int miniGameKind = 0;
   public int pointerBob = 0;
   public Player catcherObject = new Player();
   public Player[] fallingItems = new Player[5];
   /**
    * Fall speed in pixels per frame, indexed by item kind, so kind must stay in 0..2.
    */
   public final int[] fallSpeeds = {6, 5, 7};
   public int[] kindAmounts = new int[3];
   public int catcherWalkFrame = 0;
   public int catcherFacing = 0;
   public int catcherMove = 0;
   public int penaltyPerItem = 0;
   public int rewardPerItem = 0;
   public int autoPayout = 0;
   public int dateStep = 0;
   public int datePartner = 0;
   public int partnerCursor = 0;
   public int answerCursor = 0;
   public int dateCandidateCount = 0;
   public int[] dateCandidates = new int[2];
   public SpriteState dateSprite = null;
   public String[] messages = new String[5];
   public int msgNum = 0;
   public int timerBlink = 0;
   public int questionAnswer = 0;
   public int[] dateRecord = new int[6];
   public int rankingStep = 0;
   public int letterIndex = 0;
   public int letterCursorX = 0;
   public int letterStepDir = 0;
   public int selectedRow = -1;
   public int base = 0;
   /**
    * One y offset per selectedIndex step 0..6. The length must stay 7 to match the cap on selectedIndex.
    */
   public int[] dropOffsetsY = {-35, -25, 5, 15, 5, 10, 15};
   public int nextValue = 0;
   public int tapCursor = 0;
   public int menuChoice = 0;
   /**
    * Starts at 2 so the first menu frame builds the hint pages.
    */
   public int helpState = 2;
   public int actionChoice = 0;
   public int exitPromptDelay = 0;
   public int exitChoiceCount = 0;
   public int chosenExit = 0;
   public int[] exitChoices = new int[4];
   public int othersOnTileCount = 0;
   /**
    * Holds up to two other players plus the current player's id, which is appended in state 35.
    */
   public short[] playersOnTile = new short[3];
   public int walkStep = 0;
   public int lostTurnStatus = 0;
   public int industryTileCount = 0;
   public int industryIncome = 0;
   /**
    * One entry per month, indexed by calendarMonth - 1. A -1 entry never equals a non-negative
    * calendarDay.
    */
   public final int[] monthEvents = {1, 14, 5, -1, -1, -1, 11, 14, 28, 10, 23, 25};
   /**
    * Month lengths start from January, and February is always 28. The twelve values sum to 365,
    * which matches the starting value of daysLeft.
    *
    * A fixed 28-day February, indexed by calendarMonth - 1.
    */
   public final int[] monthLengths = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
   public int visitCursor = 0;
   public int frameCaptureState = 0;
   public int networkConnected = 0;
   public int adBannerHeight = 48;
   public SurfaceHolder surfaceHolder;

   /**
    * Handler() with no argument binds to the Looper of the thread that constructs MainGame, so the
    * dialogs below are built there. That thread must have a Looper, as the UI thread does.
    */
   public Handler uiHandler = new Handler() {
      @Override
      public void handleMessage(Message message) {
         switch(message.what) {
         case 1:
            // ask before leaving the game
            new AlertDialog.Builder(MainGame.context).setTitle("\u96e2\u958b\u904a\u6232")
                  .setMessage("\u662f\u5426\u78ba\u5b9a\u96e2\u958b\u904a\u6232 ?")
                  .setPositiveButton("\u662f", new ExitClickListener(MainGame.this))
                  .setNegativeButton("\u5426", new ModeResetClickListener(MainGame.this))
                  .setOnCancelListener(new CancelDialogListener(MainGame.this)).show();
            message.what = 10;
            break;
         case 6:
            MainGame.this.adsManager.showBannerAsync();
            break;
         case 7:
            MainGame.this.adsManager.hideBannerAsync();
            break;
         case 8:
            // Only the dialog returned by show is kept, and it is the one message 11 dismisses. If
            // no message 8 came first, progressDialog is still null when 11 arrives.
            MainGame.this.progressDialog = new ProgressDialog(MainGame.this.activity);
            MainGame.this.progressDialog = ProgressDialog.show(MainGame.this.activity, "", "Loading...", true);
            IdleThread thread = new IdleThread();
            thread.start();
            break;
         case 11:
            MainGame.this.progressDialog.dismiss();
         }

         super.handleMessage(message);
      }
   };

   static {
      highlightColor = graphics.rgb(255, 255, 255);
      backgroundColor = graphics.rgb(0, 0, 255);
      barColor = graphics.rgb(250, 0, 0);
      savedDaysLeft = new int[3];
      savedYear = new int[3];
      savedMonth = new int[3];
      savedDay = new int[3];
      savedWeekday = new int[3];
      savedHumanMoney = new int[3];
      labels = new String[5];
      rankScores = new int[5];
      boardY = new int[5];
      boardFlags = new byte[]{0, 0, 0, 0, 0};
      rankNumbers = new int[]{1, 2, 3, 4, 5};
      rank1GlyphCols = new byte[]{10, 0, 6};
      rank2GlyphCols = new byte[]{10, 0, 6};
      rank3GlyphCols = new byte[]{10, 0, 6};
      rank4GlyphCols = new byte[]{10, 0, 6};
      rank5GlyphCols = new byte[]{10, 0, 6};
      rank1GlyphRows = new byte[]{1, 0, 0};
      rank2GlyphRows = new byte[]{1, 0, 0};
      rank3GlyphRows = new byte[]{1, 0, 0};
      rank4GlyphRows = new byte[]{1, 0, 0};
      rank5GlyphRows = new byte[]{1, 0, 0};
      dialogLines = new String[4];
      cursorHelper = new Buffer();
      playerOrderPool = new ShuffleIndex();
      giftPool = new ShuffleIndex();
      cardRandom = new ShuffleIndex();
      chancePool = new ShuffleIndex();
      dateCardPool = new ShuffleIndex();
      randomCardIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 19, 20, 21, 23, 24, 25, 29, 30, 32, 33, 34, 35, 36, 37, 39, 40};
      // This is an identity map: entry i is i for 0 to 21.
      indexMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
      linesPerPage = 0;
      pageCount = 1;
      // These are the four diagonal unit steps, in the order up-left, up-right, down-left,
      // down-right.
      dxTable = new int[]{-1, 1, -1, 1};
      dyTable = new int[]{-1, -1, 1, 1};
      // Directions 0 to 3 step up, right, left and down, with y growing downwards. backDirection
      // gives the opposite, 3 - d, so up pairs with down and right with left.
      dirDeltaX = new int[]{0, 1, -1, 0};
      dirDeltaY = new int[]{-1, 0, 0, 1};
      backDirection = new int[]{3, 2, 1, 0};
      turnOffsets = new int[]{0, 1, 3, 2};
      dirFrames = new int[]{0, 1, 2, 3};
      lastNetworkTime = 0L;
   }

   public MainGame(Context context) {
      super(context);
      // The context is stored statically before anything else, so code reading MainGame.context,
      // such as the exit dialog, uses this view's context. Each new MainGame replaces it.
      MainGame.context = context;
      initGame();
      this.surfaceHolder = this.getHolder();
      // Registering the callback lets this view receive the surface lifecycle calls it implements.
      this.surfaceHolder.addCallback(this);
      // loopThread is created last and holds this instance. It is static, so a later MainGame
      // replaces it.
      loopThread = new GameLoopThread(this);
   }

   /**
    * Only slot 7 gets a size: it is centred on the screen, with width and height both equal to the
    * screen width. Every other slot stays at zero.
    */
   public static void initLayout() {
      int[] x = new int[10];
      int[] y = new int[10];
      int[] w = new int[10];
      int[] h = new int[10];
      int screenWidth = Graphics.screenWidth;
      x[7] = screenWidth / 2;
      y[7] = Graphics.screenHeight / 2;
      h[7] = screenWidth;
      w[7] = screenWidth;
      graphics.setTouchAreas(x, y, w, h);
      // This call comes after graphics.setTouchAreas, so input receives the Graphics region arrays as
      // they stand after that call.
      input.setTouchAreas(Graphics.areaX, Graphics.areaY, Graphics.areaW, Graphics.areaH);
   }

   /**
    * Slots 0 to 8 are written, so each array needs at least nine entries. The key map is set first
    * through setInitialKeyCodes. Slots 1 to 5 are placed relative to the right edge, so they follow the
    * screen width.
    */
   public static void layoutButtons(int[] x, int[] y, int[] w, int[] h) {
      setInitialKeyCodes();
      int screenHeight = Graphics.screenHeight;
      x[0] = 67;
      y[0] = screenHeight - 100 + 15 + 18;
      h[0] = 130;
      w[0] = 130;
      int screenWidth = Graphics.screenWidth;
      x[1] = screenWidth - 42;
      y[1] = screenHeight - 143 + 15 + 28;
      w[1] = 37;
      h[1] = 47;
      x[2] = screenWidth - 115;
      y[2] = screenHeight - 68 + 15 + 16;
      w[2] = 37;
      h[2] = 43;
      x[3] = screenWidth - 195;
      y[3] = y[2];
      w[3] = 37;
      h[3] = 43;
      // Slots 6 and 8 copy slot 3's rectangle, so the three overlap exactly. Slots 4 and 5
      // likewise share one rectangle.
      x[6] = x[3];
      y[6] = y[3];
      w[6] = w[3];
      h[6] = 43;
      x[8] = x[6];
      y[8] = y[6];
      w[8] = w[6];
      h[8] = h[6];
      x[4] = screenWidth - 39;
      y[4] = 25;
      h[4] = 60;
      w[4] = 60;
      x[5] = x[4];
      y[5] = y[4];
      w[5] = 60;
      h[5] = 60;
      // Slot 7 matches the one set in initLayout.
      x[7] = screenWidth / 2;
      y[7] = screenHeight / 2;
      h[7] = screenWidth;
      w[7] = screenWidth;
   }

   public static void setInitialKeyCodes() {
      // Code 3 appears twice, at positions 4 and 7, so both entries map to the same key.
      int[] keys = new int[]{5, 7, 0, 11, 3, 1, 9, 3};
      input.setKeyCodes(keys);
   }

   public static void drawBorders() {
      drawTiledFrame(43, 72, 4, 14, 9);
      drawTiledFrame(43, 72, 220, 14, 4);
   }

   // removes the first occurrence of id from the sprite's id list, shifting the rest down
   public static void removeCard(int id, SpriteState sprite) {
      // Only the first cardCount entries of cardList are in use. When id is not among them, index
      // becomes -1 and the sprite is left unchanged, which also covers an empty list.
      int index = 0;

      while(true) {
         if(index >= sprite.cardCount) {
            index = -1;
            break;
         }

         if(sprite.cardList[index] == id) {
            break;
         }

         ++index;
      }

      if(index >= 0 && index < sprite.cardCount) {
         // Each step pulls the next entry down and zeroes its old slot, so the freed last slot
         // ends at 0. With cardList [4, 7, 9] and cardCount 3, removing 7 gives [4, 9, 0] and
         // cardCount 2.
         for(; index < sprite.cardCount - 1; ++index) {
            sprite.cardList[index] = sprite.cardList[index + 1];
            sprite.cardList[index + 1] = 0;
         }

         sprite.cardCount = (short)(sprite.cardCount - 1);
      }
   }

   public static void drawObject(Buffer part, int x, int y) {
      // A null part draws nothing.
      if(part != null) {
         int imageId = part.imageId;
         // Ids above 1000 name an animation offset by 1000, so 1005 draws animation 5 at frame
         // frameIndex. An id of exactly 1000 falls through to the image branches.
         if(imageId > 1000) {
            imageId -= 1000;
            res.drawSprite(imageId, part.frameIndex, x + part.offsetX, y + part.offsetY, part.partMode);
         } else {
            byte flags = part.flags;
            // Bit 8 is tested first, so a part with both 8 and 2 set draws its explicit source
            // rectangle and its frame index is ignored.
            if((flags & 8) != 0) {
               res.drawRegion(imageId, part.srcX, part.srcY, part.width, part.height, x + part.offsetX, part.offsetY + y, part.partMode);
            } else if((flags & 2) == 0) {
               Bitmap2 bitmap = res.getImage(imageId, part.partMode);
               Assets.graphics.drawFrame(bitmap, part.frameIndex, part.width, part.height, x + part.offsetX, y + part.offsetY);
            } else {
               // Frames are stacked vertically here. Frame 3 of a part 20 pixels high starts at
               // source y 60.
               res.drawRegion(imageId, 0, part.frameIndex * part.height, part.width, part.height, x + part.offsetX, part.offsetY + y, part.partMode);
            }
         }
      }

   }

   /**
    * Same shift as removeCard, but on giftList, bounded by giftCount and addressed by position.
    * index must not be negative, and an index at or past giftCount changes nothing. With giftList
    * [3, 5, 8] and giftCount 3, removeInventoryItemAt(0) gives [5, 8, 0] and giftCount 2.
    */
   public static void removeInventoryItemAt(int index, SpriteState sprite) {
      if(index < sprite.giftCount) {
         for(; index < sprite.giftCount - 1; ++index) {
            sprite.giftList[index] = sprite.giftList[index + 1];
            sprite.giftList[index + 1] = 0;
         }

         sprite.giftCount = (short)(sprite.giftCount - 1);
      }
   }

   public static void drawIcon(int x, int y) {
      Bitmap2 bitmap = res.getImage(3);
      // (tickCount & 3) >> 1 gives 0, 0, 1, 1 as the tick count rises, so the icon shifts right by
      // one pixel every two ticks.
      graphics.drawRegion(bitmap, 20, 0, 20, 34, x + ((3 & GameUtil.tickCount) >> 1), y);
   }

    /**
     * Only the first entry equal to item within giftCount is removed. Nothing happens when item is
     * absent.
     */
    public static void removeInventoryItem(int item, SpriteState sprite) {
        int idx = -1;
        for (int i = 0; i < sprite.giftCount; i++) {
            if (sprite.giftList[i] == item) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            removeInventoryItemAt(idx, sprite);
        }
    }


    public static void drawProgressBadge(int x, int y, SpriteState player) {
        Bitmap2 bagframe = Assets.getImage(58);
        graphics.drawImage(bagframe, x, y);

        Bitmap2 fill = Assets.getImage(59);
        // The fill height steps with the percentage: 75 and above draws the full image, and 0
        // draws no fill at all.
        int perc = percentOf(player.lovePoints, player.maxLove);
        if (perc > 100) perc = 100;
        if (perc <= 0) perc = 0;
        if (perc > 0) {
            if (perc >= 25 && perc < 50) {
                // 25-49: lower 12 rows of the fill
                graphics.drawRegion(fill, 0, 0 + 10, 24, 12, 4 + x, 11 + 4 + y);
            } else if (perc >= 50 && perc < 75) {
                // 50-74: lower 17 rows of the fill
                graphics.drawRegion(fill, 0, 0 + 5, 24, 17, 4 + x, 10 + y);
            } else if (perc >= 75 && perc <= 100) {
                // 75-100: the whole fill
                graphics.drawImage(fill, 4 + x, 5 + y);
            } else {
                // 1-24: lower 6 rows of the fill
                graphics.drawRegion(fill, 0, 0 + 16, 24, 6, 4 + x, 21 + y);
            }
        }
    }

    public static void drawScaledIcon(int x, int y, int mode, int zoom) {
        switch (mode) {
            case 0:
                // save and restore keep the scale from reaching the label drawn afterwards. Zoom 1
                // scales by 2.3 and shifts the icon by 2 px. Modes other than 0..2 draw nothing.
                Graphics.canvas.save();
                Graphics.canvas.scale(2 + zoom * 0.3F, 2 + zoom * 0.3F, x, y);
                Assets.drawSprite(1, 24, x - zoom * 2, y - zoom * 2, 0);
                Graphics.canvas.restore();
                Assets.drawSprite(8, 54, x + 19, y + 70, 0);
                break;
            case 1:
                Graphics.canvas.save();
                Graphics.canvas.scale(2 + zoom * 0.3F, 2 + zoom * 0.3F, x, y);
                Assets.drawSprite(1, 22, x - zoom * 2, y - zoom * 2, 0);
                Graphics.canvas.restore();
                Assets.drawSprite(8, 43, x + 5, y + 70, 0);
                break;
            case 2:
                Graphics.canvas.save();
                Graphics.canvas.scale(2 + zoom * 0.3F, 2 + zoom * 0.3F, x, y);
                Assets.drawSprite(1, 25, x - zoom * 2, y - zoom * 2, 0);
                Graphics.canvas.restore();
                Assets.drawSprite(8, 56, x + 10, y + 70, 0);
                break;
        }
    }


    public static void drawScrollButton(int y, int variant, int holdCount) {
        // Only holdCount of 1 or less is drawn. holdCount 1 stretches by 1.3 horizontally and 1.2 vertically.
        if (holdCount > 1) {
            return;
        }

        Bitmap2 bitmap = Assets.getImage(73 + variant);
        if (variant == 0) {
            Graphics.drawScaled(bitmap, 415, y, 0.3F * (float) holdCount + 1.0F, 1.0F + 0.2F * (float) holdCount);
        } else {
            Graphics.drawScaled(bitmap, 415, y, 0.3F * (float) holdCount + 1.0F, 1.0F + 0.2F * (float) holdCount);
        }

    }

    public static void drawCatchButton(int x, int variant, int holdCount) {
        if (holdCount > 1) {
            return;
        }
        Bitmap2 bitmap = Assets.getImage(71 + variant);
        if (variant == 0) {
            Graphics.drawScaled(bitmap, x, 128, 0.3F * (float) holdCount + 1.0F, 1.0F + 0.2F * (float) holdCount);
        } else {
            Graphics.drawScaled(bitmap, x, 128, 0.3F * (float) holdCount + 1.0F, 1.0F + 0.2F * (float) holdCount);
        }
    }

    // Draws a frame of 24-pixel tiles, width by height tiles: corners, edges, then the middle.
    public static void drawTiledFrame(int image, int x, int y, int width, int height) {

        Bitmap2 bitmap = Assets.getImage(image);
        if (bitmap == null) return;

        int imgSize = 24;
        int lastCol = width - 1;
        int lastRow = height - 1;
        int right = x + lastCol * imgSize;
        int bottom = y + lastRow * imgSize;

        graphics.drawFrame(bitmap, 0, imgSize, imgSize, x, y);               //left up
        graphics.drawFrame(bitmap, 2, imgSize, imgSize, right, y);           //right up
        graphics.drawFrame(bitmap, 6, imgSize, imgSize, x, bottom);          //left down
        graphics.drawFrame(bitmap, 8, imgSize, imgSize, right, bottom);      //right down

        int tx = x + imgSize;
        for (int j = 1; j < lastCol; j++) {
            graphics.drawFrame(bitmap, 1, imgSize, imgSize, tx, y);          //up
            graphics.drawFrame(bitmap, 7, imgSize, imgSize, tx, bottom);     //down
            tx += imgSize;
        }

        int tY = y + imgSize;
        for (int j = 1; j < lastRow; j++) {
            graphics.drawFrame(bitmap, 3, imgSize, imgSize, x, tY);          //left
            graphics.drawFrame(bitmap, 5, imgSize, imgSize, right, tY);      //right
            tY += imgSize;
        }

        tY = y + imgSize;

        for (int ti = 1; ti < lastRow; ti++) {
            tx = x + imgSize;
            for (int tj = 1; tj < lastCol; tj++) {
                graphics.drawFrame(bitmap, 4, imgSize, imgSize, tx, tY);     //mid
                tx += imgSize;
            }
            tY += imgSize;
        }
    }


    public static void drawDate(int month, int day, int weekday, int x, int y) {
        Bitmap2 bmp = Assets.getImage(11);

        drawNumber(x, y, month, 0, 0, 2);
        graphics.drawFrame(bmp, 13, 16, 26, x + 16, y);
        drawNumber(x + 50, y, day, 0, 0, 2);
        drawWeekday(x + 50 + 20 + 10, y, weekday - 1, 1);
    }

    public static void drawSmallDate(int month, int day, int weekday, int x) {
        int y = 6;
        final Bitmap2 bmp = Assets.getImage(27);
        drawNumber(x, y, month, 3, 0, 2);
        graphics.drawFrame(bmp, 13, 8, 13, x + 10, y);
        drawNumber(x + 30, y, day, 3, 0, 2);
        drawWeekday(x + 30 + 15, y, weekday - 1, 0);
    }


    /**
     * Converts target to fixed point with 8 fractional bits, so target 4 gives 1024. Moving forward,
     * the result is capped at that limit. For example, pos 1000 and step 30 give 1030, so 1024 is
     * returned. Moving backward, the limit is returned once pos + step falls to or below it. A step
     * of 0 always takes the limit branch. flags needs at least one element.
     */
    public static int computeScrollDelta(int step, short target, int pos, int axis, int flags[]) {
        int tx = target << 8;
        System.out.println("tx:" + target + ",ShiftFix:" + 8 + ",tx2:" + tx);
        int ahead;
        int bound;
        if (step > 0) {
            ahead = pos + step;
            bound = tx;
        } else if (step < 0) {
            bound = pos + step;
            ahead = tx;
        } else {
            ahead = 0;
            bound = 0;
        }
        if (ahead >= bound) {
            // the edge is reached: keep the limit and flag the axis
            if (axis == 0) {
                // Bits are OR-ed in, so flags from earlier calls stay set. Axis 0 sets bit 1 and
                // any other axis sets bit 2.
                flags[0] = flags[0] | 1;
            } else {
                flags[0] = flags[0] | 2;
            }
        } else {
            tx = pos + step;
        }
        System.out.println("fx:" + tx + ",dxy:" + flags[0]);
        return tx;
    }


    /**
     * Returns cardId itself when it occurs among the first cardCount entries of cardList, and
     * 0 otherwise. A result of 0 therefore cannot tell "absent" from a match on 0.
     */
    public static int findCard(final int cardId, SpriteState sprite) {
        int found = cardId;
        if (sprite.cardCount <= 0) {
            found = 0;
        } else {
            int i = 0;
            while (true) {
                if (i >= sprite.cardCount) {
                    found = 0;
                    break;
                }
                if (cardId == sprite.cardList[i]) {
                    break;
                }
                i++;
            }
        }
        return found;
    }


    /**
     * Both arrays need at least 3 entries. Each value picks a 10 px cell by column and row, and
     * the cells are placed 10 px apart from x = 62.
     */
    public static void drawPairedBytes(byte[] cols, byte[] rows, int y) {
        Bitmap2 bmp = Assets.getImage(56);
        for (int i = 0; i < 3; i++) {
            graphics.drawRegion(bmp, cols[i] * 10, rows[i] * 10, 10, 10, 62 + i * 10, y);
        }
    }


    /**
     * Draws up to 10 decimal digits. 0 still draws a single "0" because the loop breaks after the
     * first digit. Negative numbers produce negative frame indices.
     */
    public static void drawNumber(int x, int y, int number, int type, int suffix, int align) {
        int value = number;
        int i = 0;
        int imageId = 11;
        int w = 16;
        int h = 26;
        // split into decimal digits, lowest first
        for (int n = 0; n < 10; n++) {
            digitBuffer[i] = value % 10;
            value = value / 10;
            i++;
            if (value == 0) {
                break;
            }
        }

        // digit sheet and glyph size by type
        switch (type) {
        case 0:
            break;
        case 1:
            imageId = 12;
            break;
        case 2:
            imageId = 13;
            w = 22;
            h = 38;
            break;
        case 3:
            imageId = 27;
            w = 8;
            h = 13;
            break;
        case 4:
            imageId = 29;
            w = 11;
            h = 19;
            break;
        case 5:
            imageId = 315;
            h = 16;
            break;
        // An unknown type loads asset 0 with a zero glyph size.
        default:
            imageId = 0;
            w = 0;
            h = 0;
            break;
        }

        Bitmap2 bmp = Assets.getImage(imageId);
        int digit;
        int drawnDigits = 0;

        // Align 2 draws right to left with the lowest digit at x. For example, 305 with w 16 puts
        // 5 at x, 0 at x-16 and 3 at x-32. Any other align draws left to right from x, highest
        // digit first.
        switch (align) {
        case 2:
            for (int j = 0; j <= i - 1; j++) {
                digit = digitBuffer[j];
                graphics.drawFrame(bmp, digit, w, h, x - drawnDigits * w, y);
                drawnDigits++;
            }
            break;
        default:
            for (int j = i - 1; j >= 0; j--) {
                digit = digitBuffer[j];
                graphics.drawFrame(bmp, digit, w, h, x + drawnDigits * w, y);
                drawnDigits++;
            }
            break;
        }
        // The suffix glyph is frame 9 + suffix, which follows the ten digit frames. Suffix 5 goes
        // one glyph right of x. Other suffixes go 2 px left of the leftmost digit.
        if (suffix != 0) {
            int suffixFrame = 9 + suffix;
            if (suffix == 5) {
                graphics.drawFrame(bmp, suffixFrame, w, h, w + x, y);
            } else {
                graphics.drawFrame(bmp, suffixFrame, w, h, x - drawnDigits * w - 2, y);
            }
        }
    }


    /**
     * Callers pass a count minus one. 10 becomes base-7 "13", so 3 is drawn at x and 1 at x-12.
     */
    public static void drawWeekday(int x, int y, int number, int style) {
        int value = number;
        int digitCount = 0;
        Bitmap2 bmp;

        // split into base-7 digits, lowest first
        for (int n = 0; n < 7; n++) {
            digitBuffer[digitCount] = value % 7;
            value = value / 7;
            digitCount++;
            if (value == 0) {
                break;
            }
        }

        switch (style) {
            case 0: {
                bmp = Assets.getImage(28);

                int ti = 0;
                for (int j = 0; j <= digitCount - 1; j++) {
                    graphics.drawFrame(bmp, digitBuffer[j], 12, 14, x - ti * 12, y);
                    ti++;
                }
                // The bracket pieces sit just after the seven digit frames: 7 * 12 = 84 here, and
                // 7 * 24 = 168 in style 1.
                graphics.drawRegion(bmp, 84, 0, 6, 14, x - 3, y);
                graphics.drawRegion(bmp, 91, 0, 6, 14, x + 10, y);
                break;
            }
            case 1: {
                bmp = Assets.getImage(14);

                int ti = 0;
                for (int j = 0; j <= digitCount - 1; j++) {
                    graphics.drawFrame(bmp, digitBuffer[j], 24, 28, x - ti * 24, y);
                    ti++;
                }
                graphics.drawRegion(bmp, 168, 0, 12, 28, x - 10, y);
                graphics.drawRegion(bmp, 180, 0, 12, 28, x + 20, y);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Holds at most 10 items, counted by cardCount. When full, it returns false and stores
     * nothing. The item is cut to a byte first, so 200 is stored as -56.
     */
    public static boolean addCard(int item, SpriteState sprite) {
        short count = sprite.cardCount;
        if (count >= 10) {
            return false;
        }
        sprite.cardList[count] = (byte) item;
        sprite.cardCount = (short) (count + 1);
        return true;
    }


    public static boolean isScreenTapped() {
        if (input.isPressed(9)) {
            return true;
        }
        return false;
    }

    /**
     * A null sprite is ignored. diamondCount stays within 0..9999.
     */
    public static void addDiamonds(int amount, SpriteState sprite) {
        if (sprite == null) {
            return;
        }
        sprite.diamondCount += amount;
        if (sprite.diamondCount <= 0) {
            sprite.diamondCount = 0;
        }
        if (sprite.diamondCount >= 9999) {
            sprite.diamondCount = 9999;
        }
    }

    public static void setEffectTimer(int effectId, SpriteState sprite) {
        if (sprite == null) {
            return;
        }
        sprite.effectId = effectId;
        sprite.effectTicks = 10;
    }

    /**
     * Left cap at x, a fill slots * 34 wide, then the right cap. With 2 slots the fill spans
     * x+34..x+102 and the cap sits at x+102. The coin frame is drawn only when withCoin is exactly
     * 1.
     */
    public static void drawToolbar(int x, int y, int slots, int withCoin) {
        Bitmap2 bg = Assets.getImage(8);
        graphics.drawImage(bg, x, y);
        Graphics.fillRect(x + 34, y, slots * 34, 34, Graphics.rgb(215, 13, 49));
        Bitmap2 bmp = Assets.getImage(9);
        graphics.drawImage(bmp, x + (slots + 1) * 34, y);
        bg = Assets.getImage(3);
        if (withCoin == 1) {
            graphics.drawFrame(bg, 1, 20, 34, x + 5, y);
        }
    }

    /**
     * Only the upper bound of 99999999 is enforced, so a negative amount can take funds below 0.
     * The sprite must not be null.
     */
    public static void addCash(int amount, SpriteState sprite) {
        sprite.funds += amount;
        if (sprite.funds >= 99999999) {
            sprite.funds = 99999999;
        }
    }

    /**
     * Holds at most 10 items, counted by giftCount. When full, it returns false and stores
     * nothing.
     */
    public static boolean addInventoryItem(int item, SpriteState sprite) {
        short count = sprite.giftCount;
        if (count >= 10) {
            return false;
        }
        sprite.giftList[count] = (short) item;
        sprite.giftCount = (short) (count + 1);
        return true;
    }

    public static void addWalkOffsetX(int amount) {
        SpriteState.walkOffsetX += amount;
    }

    /**
     * whole must not be 0, or the division throws. part must stay below about 21,474,837, or part
     * * 100 overflows int. The result is clamped to 0..100, so 30 of 40 gives 75.
     */
    public static int percentOf(int part, int whole) {
        int percent = (part * 100) / whole;
        if (percent <= 0) {
            percent = 0;
        }
        return percent < 100 ? percent : 100;
    }

    /**
     * The bar has 19 middle pieces of 20 px. The fill is value * 408 / max wide, so 50 of 100
     * gives 204 px. max must not be 0. A value above max draws past the bar.
     */
    public static void drawTimeBar(int x, int y, int max, int value) {
        int barX = x + 6;
        int barY = y + 15 + 1;
        Bitmap2 bg = Assets.getImage(21);
        int piece = 0;
        graphics.drawImage(bg, barX, barY);
        int start = barX + 5 + 15;
        while (piece < 19) {
            bg = Assets.getImage(22);
            graphics.drawImage(bg, (piece * 20) + start, barY);
            piece++;
        }
        Bitmap2 bg2 = Assets.getImage(23);
        graphics.drawImage(bg2, start + (piece * 20), barY);
        Bitmap2 bmp = Assets.getImage(26);
        graphics.drawRegion(bmp, 0, 0, (value * 408) / max, 20, start - 14, barY + 6);
    }

    public static void addWalkOffsetY(int amount) {
        SpriteState.walkOffsetY += amount;
    }

    public static void drawYesNoButton(int x, int y, int variant, int holdCount) {
        // Only variant and holdCount of 0 or 1 draw anything.
        if (variant > 1 || holdCount > 1) {
            return;
        }
        Bitmap2 bitmap;
        if (holdCount == 0) {
            bitmap = Assets.getImage(81 + variant);
        } else {
            bitmap = Assets.getImage(83 + variant);
        }
        graphics.drawImage(bitmap, x, y);
    }

    /**
     * A negative index draws the default image from asset 320 instead of an entry from set.
     */
    public static void drawBubble(int set, int index, int x, int y, int style) {
        Bitmap2 bmp = Assets.getImage(320);
        if (style == 0) {
            drawToolbar(x - 20, y - 4, 2, 0);
            if (index < 0) {
                graphics.drawImage(bmp, x, y);
            } else {
                Assets.drawSprite(set, index, x, y, 0);
            }
            return;
        }
        int left = x - 30;
        int top = y - 7;
        Bitmap2 bg = Assets.getImage(76);
        graphics.drawImage(bg, left, top);
        // The wide style uses 51 px caps around a 102 px fill, so the right cap sits at left +
        // 153.
        Graphics.fillRect(left + 34 + 17, top, 102, 51, Graphics.rgb(215, 13, 49));
        bg = Assets.getImage(75);
        graphics.drawImage(bg, left + 51 + 51 + 34 + 17, top);
        if (index < 0) {
            Graphics.drawScaled(bmp, x + 25, y + 6, 1.5f, 1.5f);
            return;
        }
        Graphics.canvas.save();
        Graphics.canvas.scale(1.5f, 1.5f, x, y);
        Assets.drawSprite(set, index, x, y, 0);
        Graphics.canvas.restore();
    }

    public static void setFacing(int direction, SpriteState sprite) {
        sprite.faceDirection = (byte) direction;
    }

    public final void setPlayMode(int mode, boolean toTitle) {
        // The back key only clears gameMenuOpen and busy, leaving every other field as it was.
        if (mode == closeMode) {
            gameMenuOpen = false;
            this.busy = false;
            return;
        }

        this.titleMenu = toTitle;
        this.busy = true;
        this.helpState = 2;
        if (toTitle) {
            this.atTitle = true;
            sound.playMusic(0, true, false);
            this.setTitleTouchAreas();
            this.nextValue = 0;
        } else {
            // adManager must be non-null here. The banner is shown from its own thread.
            AdManager adManager = this.adsManager;
            if (adManager.enabled) {
                new BannerShowThread(adManager).start();
            }

            this.atTitle = false;
            gameMenuOpen = true;
            this.nextValue = 20;
            this.set_game_touch(19);
            this.tapCursor = 0;
            this.menuChoice = 0;
        }
    }


    /**
     * Two columns of three 30x30 touch areas are set at x 385 and 445. Entries 0 and 7..9 stay
     * zero.
     */
    public final void setActionPanelTouchAreas() {
        int[] xs = new int[10];
        int[] ys = new int[10];
        int[] ws = new int[10];
        int[] hs = new int[10];

        for (int i = 1; i < 4; ++i) {
            xs[i] = 385;
            ys[i] = (i - 1) * 55 + 170;
            ws[i] = 30;
            hs[i] = 30;
        }

        for (int i = 4; i < 7; ++i) {
            xs[i] = 445;
            ys[i] = (i - 4) * 55 + 170;
            ws[i] = 30;
            hs[i] = 30;
        }

        this.tapCursor = 0;
        this.confirmPending = 0;
        time = 0;
        Graphics.setTouchAreas(xs, ys, ws, hs);
        // Must follow setTouchAreas, since it copies the areas that call just set.
        InputState.setTouchAreas(Graphics.areaX, Graphics.areaY, Graphics.areaW, Graphics.areaH);
    }

    public final void beginMiniGame(int mode, int kind, SpriteState visitor) {

        if (mode == closeMode) {
            miniGameStep = 80;
            return;
        }

        this.visitorSprite = visitor;
        this.miniGameKind = kind;
        sound.playMusic(1, true, false);
        // The first record is always used, whatever the kind. The timer and its maximum both start
        // at card[1] * 15.
        int[] card = DataTables.catchGameRecords[0];
        this.timeLeft = this.timeLimit = card[1] * 15;
        this.readyFlag = true;
        int first = this.rewardPerItem = card[2];
        int second = this.penaltyPerItem = card[3];
        this.kindAmounts[0] = first;
        this.kindAmounts[1] = second;
        this.kindAmounts[2] = 0;
        this.autoPayout = 0;
        this.miniGameStep = 0;
    }

    /**
     * A tile outside the grid reads as 0. After the decrement that is -1, so the level stays 0. A
     * cell holding n > 0 gives level n - 1.
     */
    public final void scrollToTile(int tx, int ty) {
        int level = 0;
        int height;

        if (tx >= 0
                && ty >= 0
                && tx < GameUtil.mapWidth
                && ty < GameUtil.mapHeight) {
            height = GameUtil.heightMap[GameUtil.rowOffsets[ty] + tx];
        } else {
            height = 0;
        }
        if (--height >= 0) {
            level = height;
        }

        // For an in-grid tile, targetX and targetY recover tx and ty, because px is an exact
        // multiple of tileWidth. They keep the unshifted tile, while offsetX/Y get the shifted
        // point.
        int px = GameUtil.tileWidth * tx;
        offsetX = px;
        int py = GameUtil.tileHeight * ty;
        offsetY = py;
        targetX = px / GameUtil.tileWidth;
        targetY = py / GameUtil.tileHeight;
        // shift the point by the cell's level before scrolling
        GameUtil.scrollTo(offsetX = GameUtil.levelOffsetX * level + px, offsetY = py - level * GameUtil.levelOffsetY);
    }


    public final void resetAudioState() {
        this.optionsConfirmTicks = 0;
        this.optionsChoice = 0;
        this.scale[1] = 1.0F;
        this.scale[0] = 1.0F;
        this.optionsStep = 0;
        this.savedSoundOn = this.soundOn;
        this.savedSettingValue = GameUtil.settingValue;
        // With a maximum volume of 15, volumeStepWidth is 20, so
        // volume 7 gives 140, and volume at or above the maximum caps volumeSliderOffset at 300. A maximum
        // of 0 would throw.
        this.savedVolume = LoveMemories.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = LoveMemories.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.volumeStepWidth = 301 / maxVolume;
        if (this.savedVolume >= maxVolume) {
            this.volumeSliderOffset = 300;
        } else {
            this.volumeSliderOffset = this.savedVolume * this.volumeStepWidth;
        }

    }

    /**
     * Indexes outside tiles are ignored. A negative level counts as 0, and level 0 or a null
     * sprite empties the cell.
     */
    public final void setCell(int index,int level,int kind, SpriteState sprite) {
        if (index >= tiles.length || index < 0) {
            return;
        }
        if (level < 0) {
            level = 0;
        }
        Cell cell = tiles[index];
        // An emptied cell returns to layer 20 and frame 0. That is the same layer a filled cell
        // gets when its owner is 0.
        if (level == 0 || sprite == null) {
            cell.owner = 0;
            cell.level = 0;
            cell.value = 0;
            cell.style = 0;
            GameUtil.setLayer(cell.mapX, cell.mapY, 20);
            GameUtil.setObjectAt(cell.mapX, cell.mapY, 0);
            return;
        }
        // A filled cell therefore holds level 1 to 4.
        if (level >= 4) {
            level = 4;
        }
        short owner = (short) (cell.owner = sprite.roleId);
        cell.level = (byte)level;
        // Level 1 always stores kind 0, whatever kind was passed.
        if (level <= 1) {
            cell.style = 0x0;
        }
        else{
            cell.style = kind;
        }
        GameUtil.setLayer(cell.mapX, cell.mapY, owner + 20);
        // For levels 2 to 4, kind 1 uses frames 129-131, kind 2 uses 132-134 and kind 3 uses
        // 135-137, so kind 3 at level 4 shows 137. Any other kind keeps the current frame.
        if (level > 1) {
            // Each kind has its own run of frames, offset by the level
            switch (kind) {
                case 1:
                    GameUtil.setObjectAt(cell.mapX, cell.mapY, level + 127);
                    break;
                case 2:
                    GameUtil.setObjectAt(cell.mapX, cell.mapY, level + 130);
                    break;
                case 3:
                    GameUtil.setObjectAt(cell.mapX, cell.mapY, level + 133);
                    break;
            }
        }
        else {
            GameUtil.setLayer(cell.mapX, cell.mapY, cell.owner + 20);
            GameUtil.setObjectAt(cell.mapX, cell.mapY, 0);
        }
    }

    public final void beginShop(int mode,SpriteState visitor) {
        // Back only sets shopStep. visitorSprite and readyFlag keep their values.
        if (mode == closeMode) {
            shopStep = 100;
        } else {
            visitorSprite = visitor;
            readyFlag = true;
            shopStep = 0;
        }
    }

    public final void disableTouchAreas() {
        int[] codes = {5, 3, 0, 11, 7, 1, 9, 0, 0};
        input.setKeyCodes(codes);
        int[] slotsA = new int[10];
        int[] slotsB = new int[10];
        int[] slotsC = new int[10];
        int[] slotsD = new int[10];
        for (int i=0;i<10; i++) {
            slotsA[i]=-1;
            slotsB[i]=-1;
            slotsC[i]=-1;
            slotsD[i]=-1;
        }
        // painter builds its rows first because keyInput is then handed painter's row fields.
        graphics.setTouchAreas(slotsA,slotsB,slotsC,slotsD);
        input.setTouchAreas(graphics.areaX, graphics.areaY, graphics.areaW, graphics.areaH);
    }

    public final void beginEncounter(int playerId) {
        visitedPlayerId = playerId;
        visitChoice = 0;
        // playerId is 1-based: 1 to 3 pick players[0] to players[2], and any other value throws
        // ArrayIndexOutOfBoundsException.
        this.selectedSprite = this.players[playerId-1];
        res.loadAssets();
        res.releaseAssets();
        System.gc();
        state = 0;
    }

    public final void updatePositions() {
        // Both axes share one flags slot, passed with axis 0 for X and 1 for Y.
        int[] flags = new int[1];
        scrollPosX = computeScrollDelta(scrollStepX, (short)scrollTargetX, scrollPosX, 0, flags);
        scrollPosY = computeScrollDelta(scrollStepY, (short)scrollTargetY, scrollPosY, 1, flags);
        // Positions carry 8 fractional bits
        int mapX = scrollPosX >> 8;
        int mapY = scrollPosY >> 8;
        // Example: posX 4736 (18 * 256 + 128) gives map column 18.
        offsetX = mapX;
        offsetY = mapY;
        GameUtil.scrollTo(mapX, mapY);
        if ((flags[0] & 3) == 3) {
            offsetX = mapX;
            offsetY = mapY;
        }
    }


	/************************************************ Menu system ********************************************************************/

	/** Start game */
	public final boolean updateGameState()
	{
		// Menu flow runs 0 -> 12 -> 10 -> 20. It stays in 20 until handleMenuInput sets 30 on
		// Enter, then goes 30 -> 80 -> 100.
		switch (rankingStep)
		{
			// Start game
			case 0:
				selectedIndex = -1;
				base = 200;
				animator.start(1);
				rankingStep = 12;
				break;
			case 12:
				if (animator.isFinished()) rankingStep = 10;
				break;
			case 10:
				// Saved data is loaded only when no page has been chosen yet.
				if (selectedRow < 0) loadSaveData();

				animator.start(2);
				rankingStep = 20;
				break;
			case 20:
				// Slides the panel up 30 per frame from 200: 170, 140, ... 20, then -10 clamped to
				// 0, so it settles on the seventh frame.
				if ((base -= 30)<=0) base = 0;
				break;
			case 30:
				if (selectedRow >= 0)
				{
					try
					{
						// Initialize the array
						chartRecord = new byte[256];
						// Initialize file reading
						InputState.open("chart_71");

						// Write all records
						int offset=0;
						for (int i=0; i<rankScores.length; i++)
						{
							// Each int takes 4 bytes, so a rankScores of length 3 fills offsets 0..11.
							InputState.putInt(rankScores[i],chartRecord,offset);
							offset+=4;
						}
						for (int i=0; i<boardY.length; i++)
						{
							InputState.putInt(boardY[i],chartRecord,offset);
							offset+=4;
						}
						// boardFlags comes first, then each row's glyph columns followed by its glyph
						// rows, not all the columns before the rows.
						for (int i=0; i<boardFlags.length; i++) chartRecord[offset++] = boardFlags[i];
						for (int i=0; i<rank1GlyphCols.length; i++) chartRecord[offset++] = rank1GlyphCols[i];
						for (int i=0; i<rank1GlyphRows.length; i++) chartRecord[offset++] = rank1GlyphRows[i];
						for (int i=0; i<rank2GlyphCols.length; i++) chartRecord[offset++] = rank2GlyphCols[i];
						for (int i=0; i<rank2GlyphRows.length; i++) chartRecord[offset++] = rank2GlyphRows[i];
						for (int i=0; i<rank3GlyphCols.length; i++) chartRecord[offset++] = rank3GlyphCols[i];
						for (int i=0; i<rank3GlyphRows.length; i++) chartRecord[offset++] = rank3GlyphRows[i];
						for (int i=0; i<rank4GlyphCols.length; i++) chartRecord[offset++] = rank4GlyphCols[i];
						for (int i=0; i<rank4GlyphRows.length; i++) chartRecord[offset++] = rank4GlyphRows[i];
						for (int i=0; i<rank5GlyphCols.length; i++) chartRecord[offset++] = rank5GlyphCols[i];
						for (int i=0; i<rank5GlyphRows.length; i++) chartRecord[offset++] = rank5GlyphRows[i];

						// The record is saved only when the data fits in under 256 bytes. Writing
						// past index 255 throws, and the catch below skips the save.
						if (offset<chartRecord.length) InputState.writeRecord(offset, chartRecord);

						chartRecord = null;
					}
					catch (Exception error) { }
				}
				rankingStep = 80;
				break;
				//----------------------------------------------------------------------
			case 80:
				if (animator.isFinished())
				{
					animator.duration= 10;
					setPlayMode(openMode, true);
					globalState = 10;
					rankingStep = 100;
				}
				break;
				//----------------------------------------------------------------------
			case 100:
				return true;
		}

		return false;
	}

	/** Shop: list items, buy with gold or gems */
	public final boolean updateShop() {
		switch (shopStep) {
			case 0:
				shopTopRow = 0;
				shopSelection = 0;
				shopChoice = 0;
				shopCursorRow = 0;
				shopCurrency = 0;
				messageText = null;
				for (int i = 0; i < 20; i++)
					shopBought[i] = 0;
				// Customers with flag bit 2 get twenty gold items. Others get ten gold items in
				// slots 0..9 and ten gem items in slots 10..19, which is the split case 33 relies
				// on.
				if ((visitorSprite.roleFlags & 2) != 0) {
					for (int i = 0; i < 20; i++)
						shopItems[i] = randomCardIds[cardRandom.next()];
				} else {
					for (int i = 0; i < 10; i++)
						shopItems[i] = randomCardIds[cardRandom.next()];
					for (int i = 10; i < 20; i++)
						shopItems[i] = giftPool.next();
				}
				shopItemTotal = 20;
				shopStep = 10;
				break;
			case 10:
				if ((visitorSprite.roleFlags & 2) != 0) {
					// A flag-2 customer never sees the list. With fewer than 10 items it auto-buys
					// half of the time, otherwise it leaves.
					if (visitorSprite.cardCount < 10) {
						if (nextRandom(100) < 50) {
							shopStep = 60;
							break;
						}
						shopStep = 100;
						break;
					}
					shopStep = 100;
					break;
				}
				set_game_touch(1);
				shopStep = 20;
				break;
			case 20:
				// Scroll up
				if (input.isPressed(keyCodes[1], 2)) {
					sound.playEffect(9);
					keyHeld[1] = 1;
				}
				// The action fires on the frame after the press, when the hold counter first
				// passes 1.
				if (keyHeld[1] > 0 && ++holdCounters[1] > 1) {
					holdCounters[1] = 0;
					keyHeld[1] = 0;
					if (--shopTopRow <= 0) shopTopRow = 0;
				}
				// Scroll down
				if (input.isPressed(keyCodes[2], 2)) {
					sound.playEffect(9);
					keyHeld[2] = 1;
				}
				if (keyHeld[2] > 0 && ++holdCounters[2] > 1) {
					holdCounters[2] = 0;
					keyHeld[2] = 0;
					// Three rows are visible, so the top row stops at shopItemTotal - 3 (17 for 20
					// items).
					if (++shopTopRow > shopItemTotal - 3) shopTopRow = shopItemTotal - 3;
				}
				// Leave the shop
				if (input.isPressed(keyCodes[3], 2)) {
					sound.playEffect(8);
					keyHeld[3] = 1;
				}
				if (keyHeld[3] > 0 && ++holdCounters[3] > 1) {
					holdCounters[3] = 0;
					keyHeld[3] = 0;
					shopStep = 100;
				}
				// Pick a row; a second tap on the same row selects it
				for (int i = 0; i < 3; i++) {
					if (input.isPressed(keyCodes[i + 4], 2)) {
						shopCursorRow = i;
						// tapCursor starts at 0, so the first tap on row 0 selects at once. A tap
						// on any other row only moves the cursor.
						if (tapCursor == i) {
							sound.playEffect(9);
							disableTouchAreas();
							keyHeld[0] = 1;
						} else {
							tapCursor = i;
						}
					}
				}
				// The first selection waits until confirmTicks climbs from 1 past 6. After the reset
				// to 5, later selections wait two frames.
				if (keyHeld[0] > 0 && ++confirmTicks > 6) {
					keyHeld[0] = 0;
					confirmTicks = 5;
					shopSelection = shopCursorRow + shopTopRow;
					shopStep = 25;
				}
				// Recomputed every frame so the highlighted item follows both scrolling and row
				// taps.
				shopSelection = shopCursorRow + shopTopRow;
				break;
			case 25:
				// An item can be bought once per shop visit. A second pick only shows a notice.
				if (shopBought[shopSelection] == 0) {
					set_game_touch(9);
					shopStep = 30;
					break;
				}
				shopStep = 45;
				break;
			case 30:
				// Confirm or cancel
				for (int i = 0; i < 2; i++) {
					if (input.isPressed(keyCodes[i], 2)) {
						sound.playEffect(9);
						shopChoice = i;
						keyHeld[0] = 1;
					}
				}
				if (keyHeld[0] > 0 && ++holdCounters[0] > 1) {
					holdCounters[0] = 0;
					keyHeld[0] = 0;
					if (shopChoice == 0) {
						shopStep = 33;
						break;
					}
					// Cancel resets the choice so the next confirm prompt starts on "buy".
					shopChoice = 0;
					set_game_touch(1);
					shopStep = 20;
				}
				break;
			case 33:
				// First ten items cost gold, the rest gems
				if (shopSelection >= 0 && shopSelection <= 9) {
					shopCurrency = 0;
				} else {
					shopCurrency = 1;
				}
				shopStep = 35;
				break;
			case 35: {
				if (shopCurrency == 0) {
					int id = shopItems[shopSelection];
					// Price is scaled by priceLevel percent with truncation. For example, a base of
					// 199 at rate 80 gives 159.
					int price = DataTables.cardRecords[id + 1][5] * priceLevel / 100;
					// Gold must exceed the price, while gems may equal it.
					if (visitorSprite.funds > price) {
						// Currency is taken and the slot marked only after the item is accepted. A
						// refusal leads to the notice in case 40.
						if (!addCard(id, visitorSprite)) {
							shopStep = 40;
							break;
						}
						addCash(-price, visitorSprite);
						shopBought[shopSelection] = 1;
						set_game_touch(1);
						shopStep = 20;
						break;
					}
					shopStep = 50;
					break;
				}
				int id = shopItems[shopSelection];
				int price = DataTables.giftRecords[id][5];
				if (visitorSprite.diamondCount >= price) {
					if (!addInventoryItem(id, visitorSprite)) {
						shopStep = 40;
						break;
					}
					addDiamonds(-price, visitorSprite);
					shopBought[shopSelection] = 1;
					set_game_touch(1);
					shopStep = 20;
					break;
				}
				shopStep = 50;
				break;
			}
			case 40:
				messageText = "\u6b04\u4f4d\u5df2\u6eff!";
				// Every notice is shown for 1000 ms, then case 55 returns to the list.
				gameUtil.start(1000);
				shopStep = 55;
				break;
			case 45:
				messageText = "\u672c\u56de\u5df2\u8cfc\u8cb7\u904e";
				gameUtil.start(1000);
				shopStep = 55;
				break;
			case 50:
				if (shopCurrency == 0) {
					messageText = "\u91d1\u984d\u4e0d\u8db3!";
				} else {
					messageText = "\u947d\u77f3\u4e0d\u8db3!";
				}
				gameUtil.start(1000);
				shopStep = 55;
				break;
			case 55:
				if (!gameUtil.isRunning()) {
					set_game_touch(1);
					shopStep = 20;
				}
				break;
			case 60: {
				// Automatic purchases
				int missing = 10 - visitorSprite.cardCount;
				// When fewer than 3 items are missing, it tries to buy that many; otherwise it
				// tries 1 to 3. Random slots may repeat, and shopBought is not checked.
				if (missing < 3) {
					for (int j = 0; j < missing; j++) {
						int slot = nextRandom(20);
						int id = shopItems[slot];
						int price = DataTables.cardRecords[id][5] * priceLevel / 100;
						// Stops at the first item the customer cannot afford.
						if (visitorSprite.funds <= price) break;
						addCard(id, visitorSprite);
						addCash(-price, visitorSprite);
					}
				} else {
					int count = nextRandom(3) + 1;
					for (int j = 0; j < count; j++) {
						int slot = nextRandom(20);
						int id = shopItems[slot];
						int price = DataTables.cardRecords[id][5] * priceLevel / 100;
						if (visitorSprite.funds <= price) break;
						addCard(id, visitorSprite);
						addCash(-price, visitorSprite);
					}
				}
				shopStep = 100;
				break;
			}
			case 100:
				// Clears the shop flag and reports completion from this call onward.
				readyFlag = false;
				return true;
			default:
				break;
		}
		return false;
	}

	public final void placePlayersOnTiles() {
		for (int i = 0; i < playerCount; i++) {
			SpriteState p = players[i];
			GameUtil.setOccupantAt(p.tileX, p.tileY, p.roleId);
		}
		// The active unit is drawn again last, so its panel is drawn over the others.
		SpriteState active = (SpriteState) actionSlots[activeIndex].target;
		GameUtil.setOccupantAt(active.tileX, active.tileY, active.roleId);
	}

	public final void collectSlots(int type) {
		targetCandidateCount = 0;
		for (int i = 0; i < 3; i++)
			targetCandidates[i] = 0;
		// Type 1 takes all three slots, type 2 all but the active one, and type 3 only the active
		// one. Any other type leaves the count at 0.
		if (type == 1) {
			for (int i = 0; i < 3; i++) {
				SpriteState p = (SpriteState) actionSlots[i].target;
				// Units with either bit of 0x300 set are left out. Ids are packed from index 0,
				// and targetCandidateCount ends as their count.
				if ((p.statusBits & 0x300) == 0) {
					targetCandidates[targetCandidateCount] = p.roleId;
					targetCandidateCount++;
				}
			}
		} else if (type == 2) {
			for (int i = 0; i < 3; i++) {
				if (i == activeIndex)
					continue;
				SpriteState p = (SpriteState) actionSlots[i].target;
				if ((p.statusBits & 0x300) == 0) {
					targetCandidates[targetCandidateCount] = p.roleId;
					targetCandidateCount++;
				}
			}
		} else if (type == 3)
			for (int i = 0; i < 3; i++)
				if (i == activeIndex) {
					SpriteState p = (SpriteState) actionSlots[i].target;
					if ((p.statusBits & 0x300) == 0) {
						targetCandidates[targetCandidateCount] = p.roleId;
						targetCandidateCount++;
					}
				}
	}

	/***************************************************** Select button ************************************************************/
	/**
	 * Set up the menu keys and their touch areas
	 */
	public final void setTitleTouchAreas()
	{
		// Initialize buttons
		int[] codes=new int[]{5, 3, 0, 11, 7, 1, 9, 0, 0};
		// Same key order as keyCodes, followed by two zero entries.
		MainGame.input.setKeyCodes(codes);

		int[]
				xs=new int[10],
				ys=new int[10],
				ws=new int[10],
				hs=new int[10];

		// Multiple buttons
		xs[1]=390; ys[1]=10+60; ws[1]=120; hs[1]=30-0;
		// Index 0 stays zero. Rows 1..5 are 120x30 boxes at x 390, spaced 60 apart from y 70 to
		// 310.
		xs[2]=390; ys[2]=10+120;ws[2]=120;hs[2]=30-0;
		xs[3]=390; ys[3]=10+180;ws[3]=120;hs[3]=30-0;
		xs[4]=390; ys[4]=10+240;ws[4]=120;hs[4]=30-0;
		xs[5]=390; ys[5]=10+300;ws[5]=120;hs[5]=30-0;
		MainGame.graphics.setTouchAreas(xs, ys, ws, hs);
		MainGame.input.setTouchAreas(Graphics.areaX, Graphics.areaY, Graphics.areaW, Graphics.areaH);
	}


	/** Handle menu input */
	public final void handleMenuInput()
	{
		// Editing is accepted only while the panel is in state 20.
		if (rankingStep ==20)
		{
			// Move up
			if (getUp1())
			{
				letterStepDir=0;
				switch (selectedRow)
				{
					// selectedRow picks the table, and the value changes by one with byte
					// wraparound (127 + 1 gives -128).
					case 0: rank1GlyphCols[letterIndex]--;break;
					case 1: rank2GlyphCols[letterIndex]--;break;
					case 2: rank3GlyphCols[letterIndex]--;break;
					case 3: rank4GlyphCols[letterIndex]--;break;
					case 4: rank5GlyphCols[letterIndex]--;break;
					default:break;
				}
			}
			// Move down
			if (getDown1())
			{
				letterStepDir=1;
				switch (selectedRow)
				{
					case 0: rank1GlyphCols[letterIndex]++;break;
					case 1: rank2GlyphCols[letterIndex]++;break;
					case 2: rank3GlyphCols[letterIndex]++;break;
					case 3: rank4GlyphCols[letterIndex]++;break;
					case 4: rank5GlyphCols[letterIndex]++;break;
					default:break;
				}
			}
			// Move left
			if (getLeft1())
			{
				// letterIndex stays in 0..2 and letterCursorX moves with it in steps of 10, so letterCursorX
				// equals letterIndex * 10.
				if (--letterIndex<0) letterIndex=0;
				if ((letterCursorX -=10)<0) letterCursorX=0;
			}
			// Move right
			if (getRight1())
			{
				if (++letterIndex>2) letterIndex=2;
				if ((letterCursorX +=10)>20) letterCursorX=20;
			}
			// Confirm
			if (getEnter()) rankingStep =30;
		}
	}

	/** Set up the menu keys with a single touch area */
	public final void setSingleTouchArea(int x, int y, int w, int h)
	{
		// Initialize buttons
		int[] codes = new int[]{5, 3, 0, 11, 7, 1, 9, 0, 0};
		MainGame.input.setKeyCodes(codes);
		int[]
				xs=new int[10],
				ys=new int[10],
				ws=new int[10],
				hs=new int[10];

		// Only rect 1 is set, so a single touch area is active.
		xs[1]=x; ys[1]=y; ws[1]=w; hs[1]=h;
		MainGame.graphics.setTouchAreas(xs, ys, ws, hs);
		MainGame.input.setTouchAreas(Graphics.areaX, Graphics.areaY, Graphics.areaW, Graphics.areaH);
	}

	public final void advanceTurn() {
		for (int i = 0; i < 2; i++) {
			dateSprite.dateCardIds[i] = 0;
			// Units 1 and 2 are reset, and unit 0 keeps its state.
			players[i + 1].dateBooked = 0;
		}
		// These counters change once per turn with no floor or ceiling.
		rateTurnsLeft--;
		daysLeft--;
		calendarDay++;
		calendarWeekday++;
		updateCalendar();
		// Each turn starts again with the first slot and the first frame of the flow.
		activeIndex = 0;
		flow.state = 0;
	}

	
	public final void drawDateScreen()
	{
		render();
		if(dateStep == 5) {
			drawTiledFrame( 43, 96, 40, 12, 10);
			
			Assets.drawSprite(8, 8, 152, 30, 0);
			
			Graphics.canvas.save();
			// Under the 2x scale, the row spacing of 50 becomes 100 on screen, which matches the
			// cursor's partnerCursor*100 spacing.
			Graphics.canvas.scale(2.0F, 2.0F, 155, 40);
			
			for(int i=0;i<dateCandidateCount;i++){
				Assets.drawSprite(1, dateCandidates[i]-1+14, 165, i*50 + 65, 0);
				// Draw opponent image.
				Bitmap2 image = Assets.getImage(dateCandidates[i]-1+310);
				graphics.drawImage(image, 205, i*50+70);
			}
		
			Graphics.canvas.restore();
		
			// Draw cursor.
			drawIcon( 145, partnerCursor*100+105);
		}
		// The frame is chosen before Animator.update runs later in this same draw.
		if(dateStep >= 35 && dateStep < 41) {
			if(dateRecord[5] == 0) {
				cursor.frame = 6;
			} else {
				cursor.frame = 8;
			}
		}
		
		if(dateStep > 10 && dateStep < 41) {
			// Draw overlay background.
			Graphics.drawScaled(Assets.getImage(148), -80, 0, 0.8F, 1.0F);
			
			Animator.animate(cursor);
			
			if(dateStep > 11) {
				drawObject( cursor, portraitSlideX+240, 400);
			}
		}
		
		if(dateStep > 10 && dateStep <= 16) {			
			drawTiledFrame( 43, 12, 176, 19, 6);
		}
		
		if(dateStep == 20 || dateStep == 25) {
			int blink = timerBlink;
			int max = timeLimit;
			int value = timeLeft;
			
			graphics.drawImage(Assets.getImage(21), 15, 13);
			
			// Draw horizontal bar segments.
			int i;
			for(i=0;i<21;i++){
				graphics.drawImage(Assets.getImage(22), i*20+35, 13);
			}
			// After the loop i is 21, so the end cap lands at 21*20+35 = 455.
			graphics.drawImage(Assets.getImage(23), i*20+35, 13);
			
			// Fill the bar in proportion to value / max.
			graphics.drawRegion(Assets.getImage(26), 0, 0, value*400/max, 20, 71, 19);
			
			graphics.drawImage(Assets.getImage(20), 3, -3);
			graphics.drawImage(Assets.getImage(24), 421, -1);
			graphics.drawImage(Assets.getImage(25), 421, 45);
			
			// For example, value 150 gives level 10. Two-digit levels shift the number from x 37
			// to x 47.
			int level = value / 15;
				
			int numberX;
			if(level > 9) {
				numberX = 44;
			} else {
				numberX = 34;
			}
			numberX += 3;
			
			drawNumber( numberX, 21, level, 1, 0, 2);
		
			if(blink == 2) {
				graphics.drawImage(Assets.getImage(19), -3, -9);
				
				drawNumber( numberX, 11, level, 2, 0, 2);
			}
			
			drawTiledFrame( 43, 0, 152, 20, 7);
			
			drawToolbar( 24, answerCursor*50+166, 11, 1);
			
			// Only messages[1] to messages[3] are shown here.
			for(int line=0;line<3;line++){
				String textA = String.valueOf(messages[line+1]);
				
				// Draw string.
				Graphics.drawText(textA, 86, line*50+189, Graphics.rgb(255, 255, 255), Graphics.rgb(0, 0, 255));
			}
		
		}
		
		if(dateStep > 30 && dateStep < 41) {
			drawTiledFrame( 43, 0, 176, 20, 6);
			
			Graphics.drawScaled(Assets.getImage(datePartner-1+310), 220, 196, 2.0F, 2.0F);
			
			Assets.drawSprite(8, 29, 182, 255, 0);
			
			int textColor = 1;
			if(dateRecord[5] > 0) {
				textColor = 2;
			}
			drawNumber( 256+56, 256, affectionChange, 0, textColor, 2);
		}
	}
	
	public final void drawHeroineAction()
	{
		render();
		
		if(affectionStep == 20) {
			drawTiledFrame( 43, 96, 40, 12, 10);
			
			Assets.drawSprite(1, 8, 137, 27, 0);
			Assets.drawSprite(8, 4, 167, 22, 0);
			
			// Draw the characters that are not selected.
			for(int i=0;i<2;i++){
				if(i!=affectionChoice){
					Graphics.canvas.save();
					// Rows are 50 apart under the 2x scale, or 100 on screen, which matches the
					// i*100 badge and number rows.
					Graphics.canvas.scale(2.0F, 2.0F, 126, 40);
					Assets.drawSprite(1, players[i+1].roleId+12, 146, i*50 + 60, 0);
					Bitmap2 image = Assets.getImage(308 + players[i+1].roleId);
					graphics.drawImage(image, 186, i*50+55);
					Graphics.canvas.restore();
					
					drawProgressBadge( 246, i*100+118, players[i+1]);
					
					SpriteState player = players[i+1];
					drawNumber( 326, i*100+119, percentOf(player.lovePoints, player.maxLove), 0, 5, 2);
				}
			}
			// The selected character blinks.
			if((confirmTicks % 2) != 0) {
				Graphics.canvas.save();
				Graphics.canvas.scale(2.0F, 2.0F, 126, 40);
				Assets.drawSprite(1, players[affectionChoice+1].roleId+12, 146, affectionChoice*50+60, 0);
				Bitmap2 image = Assets.getImage(308 + players[affectionChoice+1].roleId);
				graphics.drawImage(image, 186, affectionChoice*50+55);
				Graphics.canvas.restore();
				
				drawProgressBadge( 246, affectionChoice*100+118, players[affectionChoice+1]);
				
				SpriteState player = players[affectionChoice+1];
				int percent = percentOf(player.lovePoints, player.maxLove);
				
				drawNumber( 326, affectionChoice*100+119, percent, 0, 5, 2);
			}				
			drawIcon( 136, affectionChoice*105+95);
			
			drawScaledIcon( 415, 220, 2, holdCounters[3]);
		}
		
		if(affectionStep == 30) {
			Graphics.fillRect(0, 130, 480, 60, Graphics.rgb(70, 20, 12));
			Assets.drawSprite(8, 33, 168, 148, 0);
		}
		
		if(affectionStep == 45) {
			drawTiledFrame( 43, 108, 112, 11, 4);
			
			Graphics.canvas.save();
			Graphics.canvas.scale(2.0F, 2.0F, 108, 112);
			
			Assets.drawSprite(1, players[affectionChoice+1].roleId+12, 133, 109, 0);
			Bitmap2 image = Assets.getImage(308 + players[affectionChoice+1].roleId);
			graphics.drawImage(image, 183, 116);
						
			Graphics.canvas.restore();
			
			Assets.drawSprite(8, 29, 158, 172, 0);
			
			// This drawing path also writes affectionChange, so state 45 sets the value that drawDateScreen
			// later prints.
			affectionChange = 2;
			
			drawNumber( 252+56, 169, 2, 0, 1, 2);
		}
	}
	
	public final boolean updateDiamondPurchase()
	{
		switch(diamondStep) {
			case 0: {
				diamondButton = 0;
				// The cost per unit is priceLevel*30, so priceLevel 5 gives 150. priceLevel must be at least 1
				// (priceLevel*30 must be non-zero) because the next line divides by it.
				diamondPrice = priceLevel*3000/100;
				beamState = 0;
				// The maximum unit count the funds can pay for. For example, funds of 700 at a
				// cost of 150 gives 4.
				diamondMax = diamondBuyer.funds/diamondPrice;
				diamondCost = 0;
				
				// If the funds cannot pay for even one unit, the choice is skipped and the state
				// only waits one second.
				if(diamondBuyer.funds < diamondPrice) {
					GameUtil.start(1000);
					diamondStep = 30;
				} else {
					set_game_touch(4);
					diamondStep = 20;
				}
				}
				break;
			
			case 20: {
				for(int i=0;i<4;i++){
					if(input.isPressed(keyCodes[i], 2)) {
						sound.playEffect(9);
						
						// Set pressed key.
						diamondButton = i;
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
				
				// This is computed before beamState changes this frame. The confirm branch does
				// not change the count, so the charge matches the count shown, e.g. 4 units at 150
				// cost 600.
				diamondCost = diamondPrice*beamState;
				if(holdCounters[0] > 0) {
					if(diamondButton == 0) {
						beamState = beamState + 1;
						// This keeps beamState within 0..diamondMax.
						if(beamState >= diamondMax) {
							beamState = diamondMax;
						}
					} else if(diamondButton == 1) {
						beamState = beamState - 1;
						if(beamState <= 0) {
							beamState = 0;
						}
					} else if(diamondButton == 2) {
						diamondBuyer.funds = diamondBuyer.funds - diamondCost;
						
						addDiamonds( beamState, diamondBuyer);
						
						diamondStep = 100;
					} else if(diamondButton == 3) {
						diamondStep = 100;
					}
				}
				}
				break;

			case 30: {
				if(!GameUtil.isRunning()) {
					diamondStep = 100;
				}
				}
				break;
	
			case 100: {
				disableTouchAreas();
				
				panelOffset = 150;
				
				// The state returns true only from here. That hands control back by setting the
				// shared flow mode.
				flow.state = 10;
				
				return true;
			}
		}
		return false;
	}
	
	public final boolean updateDiceRoll()
	{
		switch(diceStep) {
			case 0: {
                diceSpinFrame=0;
				diceCount= diceRoller.diceCount;
				// This is clamped to 1..3 because diceSlots, diceValues, diceFaces and
				// diceSpreads each hold three entries.
				if(diceCount < 1) {
					diceCount = 1;
				}
				if(diceCount > 3) {
					diceCount = 3;
				}
				
				for(int i=0;i< diceCount;i++){
					diceValues[i] = 0;
					diceFaces[i] = 0;
					diceSlots[i] = new Slot();
					diceSlots[i].dieX  = 240;
					diceSlots[i].dieY  = 110;
					if( diceRoller.faceDirection==0) {
						diceSlots[i].dieDriftX = diceSpreads[i];
					} else {
						// Any direction other than 0 uses half the spread, so 6, 8, 10 become 3,
						// 4, 5.
						diceSlots[i].dieDriftX = diceSpreads[i]>>1;
					}

					diceSlots[i].dieLiftY = -8;
				}
				
				diceStep = 5;
				}
				break;

			case 5: {
				int tileType = GameUtil.tileTypeAt( currentSprite.tileX, currentSprite.tileY);
				
				if((tileType == 7) || (tileType == 8)) {
					diceRoller.buffer.frame = dirFrames[currentSprite.faceDirection]+24;
					
					diceStep = 10;
				} else {
					currentSprite.buffer.frame = dirFrames[currentSprite.faceDirection]+4;

					if(( diceRoller.buffer.flags & 1) !=0) {
						diceStep = 10;
					}
				}
				}
				break;

            
			case 10: {
				for(int i=0;i<diceCount;i++){
					Slot slot = diceSlots[i];
					// The vertical step uses dieFallY before it grows. With dieLiftY -8 and +5 per
					// frame, the steps are -8, -3, 2, 7, which gives a rise-then-fall arc.
					int step = slot.dieLiftY + slot.dieFallY;
					if(( diceRoller.faceDirection== 0) || ( diceRoller.faceDirection== 2)) {
                        slot.dieX -= slot.dieDriftX;
					} else {
                        slot.dieX += slot.dieDriftX;
					}
                    slot.dieY += step;
					if(( diceRoller.faceDirection== 0) || ( diceRoller.faceDirection== 3)) {
                        slot.dieFallY += 5;
					} else {
                        slot.dieFallY += 3;
					}
				}
				
				int fallLimit = 40;
                if(( diceRoller.faceDirection== 2) || ( diceRoller.faceDirection== 1)) {
                    fallLimit = 30;
                }
                // All emitters advance in lockstep, so the last one decides for all. Directions 0
                // and 3 add 5 and pass 40 after 9 frames. Directions 1 and 2 add 3 and pass 30
                // after 11 frames.
                if( diceSlots[diceCount-1].dieFallY > fallLimit) {
					// The second phase restarts every emitter at a direction-specific landing
					// point, with each index offset by 22.
					for(int j=0;j< diceCount;j++){

						diceValues[j] = 0;
						diceFaces[j] = 0;
						diceSlots[j] = new Slot();
						// Start position depends on the direction.
						int direction = diceRoller.faceDirection;
						if(direction == 0) {
							diceSlots[j].dieX = 174 - j*22;
							diceSlots[j].dieY = 167;
						} else if(direction == 3) {
							diceSlots[j].dieX = j*22 + 267;
							diceSlots[j].dieY = 210;
						} else if(direction == 2) {
							diceSlots[j].dieX = 204 - j*22;
							diceSlots[j].dieY = 212;
						} else if(direction == 1) {
							diceSlots[j].dieX = j*22 + 276;
							diceSlots[j].dieY = 152;
						}
						if(direction == 0) {
							diceSlots[j].dieDriftX =diceSpreads[j];
						} else {
							diceSlots[j].dieDriftX =diceSpreads[j]>>1;
						}
					
						diceSlots[j].dieLiftY = -8;
					}
					
					diceStep = 13;
				}
				
				// Animate counter for the fire frames.
				if((++ diceSpinFrame)>1) {
					 diceSpinFrame=0;
				}
			}
				break;
            
			case 13: {
                for(int i=0;i< diceCount;i++){
					Slot slot = diceSlots[i];
					int step = slot.dieLiftY + slot.dieFallY;
                    if(( diceRoller.faceDirection== 0) || ( diceRoller.faceDirection== 2)) {
                        slot.dieX -= slot.dieDriftX;
					} else {
                        slot.dieX += slot.dieDriftX;
					}
                    slot.dieY += step;
					if(( diceRoller.faceDirection== 0) || ( diceRoller.faceDirection== 3)) {
                        slot.dieFallY += 5;
					} else {
                        slot.dieFallY += 3;
					}
				}
				
				int fallLimit = 20;
                if( diceRoller.faceDirection== 0 ) {
                    fallLimit = 12;
                }
                
                if( diceSlots[diceCount-1].dieFallY > fallLimit) {
					diceStep = 15;
				}
				
				// Animate counter for the fire frames.
				if((++ diceSpinFrame)>1) {
					 diceSpinFrame=0;
				}
			}
                break;
                
            case 15: {
				int totalValue = 0;
				for(int i=0;i< diceCount;i++){
					// A positive slowDays forces every die to 1. A positive fixedDiceValue gives
					// every die that same value. Otherwise each die is nextRandom(6)+1.
					if ( diceRoller.slowDays > 0) {
						diceValues[i] = 1;
					} else {
						if(fixedDiceValue > 0) {
							diceValues[i] = fixedDiceValue;
						} else {
							diceValues[i] = nextRandom(6)+1;
						}
					}
					// This is stored zero-based, one less than the die value.
					diceFaces[i] = diceValues[i]-1;
					totalValue += diceValues[i];
				}
				
				// The dice total is kept as a byte on the card, e.g. 3 dice of 6 give 18.
				diceRoller.stepsLeft = (byte)totalValue;
				
				diceStep = 20;
			}
				break;

			
			case 20: {
				GameUtil.start(1000);
				
				diceStep = 100;
			}
				break;
			
			
			case 100: {
				if(!GameUtil.isRunning()) {
					// Depth returns to 1 and fixedDiceValue is cleared, so a forced value applies to a
					// single roll only.
					diceRoller.diceCount = 1;
					
					fixedDiceValue = 0;
					
					diceStep = 0;
					
					readyFlag = false;
					
					return true;
				}
			}	
				break;
		}
		return false;
	}
	
	public final boolean updateSpecialEnding()	{
		switch(endingStep) {
			case 0: {
				endingOffsetY=20;
				endingOffsetX=20;
				endingBarOffset=140;
				titleLinesShown=0;
				creditsScroll=0;
				titleShown = 0;
				endingVariant = 0;
				
				int[] stats = players[0].lovePercents;
				// endingVariant is 0 when only stats[0] reaches 100 or when neither does. It is 1
				// when only stats[1] reaches 100, and 2 when both do. It later selects message
				// endingVariant+21.
				if((stats[0] >= 100) && (stats[1] < 100)) {
					endingVariant = 0;
				} else if((stats[1] >= 100) && (stats[0] < 100)) {
					endingVariant = 1;
				} else if((stats[0] >= 100) && (stats[1] >= 100)) {
					endingVariant = 2;
				}
				
				GameUtil.start(1000);
				
				sound.playEffect(5);
				
				endingStep = 2;
			} break;
		
			case 2: {
				++endingBgFrame;
				
				if(!GameUtil.isRunning()) {
					animator.start(6);
					endingStep = 3;
				}
			} break;
		
			case 3: {
				++endingBgFrame;
				
				if(animator.isFinished()) {
					animator.start(5);
					endingStep = 4;
				}
			} break;
		
			case 4: {       
				if(animator.isFinished()) {
					sound.playMusic(3, true, false);
					
					endingStep = 10;
				}
			} break;
		
		
			case 10: {
				// Starting from 20, this reaches 0 after 4 frames. endingOffsetY follows the same values.
				endingOffsetX = endingOffsetX-5;
				if(endingOffsetX <= 0) {
					endingOffsetX = 0;
					
					endingStep = 15;
				}
				
				endingOffsetY =  endingOffsetX;
			} break;
		
			case 15: {
				// endingBarOffset starts at 140, so subtracting 200 goes below zero at once and this state
				// lasts a single frame.
				if((endingBarOffset=endingBarOffset-200) <= 0) {
					endingBarOffset=0;
					
					// Adjust text color.
					textBubble.textColor=Graphics.rgb(255,255,255);
					textBubble.shadowColor=Graphics.rgb(255,255,255);
					textBubble.setupFromId(endingVariant+21, 10, 270, 480, 60, 24);
					
					initLayout();
					
					endingStep = 20;
				}
			} break;
		
			case 20: {
				if(textBubble.isEmpty()) {
					textBubble.reset();
					
					animator.start(6);
					endingStep = 25;
				}
			} break;
		
			case 25: {		
				if(animator.isFinished()) {
					initLayout();
					
					endingStep = 30;
				}
			} break;
		
			case 30: {
				// This adds 10 per frame, or 30 when isScreenTapped holds. Passing 1200 takes
				// 121 or 41 frames.
				creditsScroll=creditsScroll+10;
				
				if(titleLinesShown>0) {
					titleShown = titleLinesShown + 1;
				}
				
				if(isScreenTapped()) {
					creditsScroll= creditsScroll+20;
				}
				
				if(creditsScroll > 1200) {
					initLayout();

					endingStep= 80;
				}
			} break;
			
			case 80: {
				if(isScreenTapped()) {
					endingStep = 100;
				}
			} break;
		
			case 100:
				return true;
		}
		return false;
	}

	public final void updateEffects() {
		int life, step;

		// Walks the pool of 64 from the top down; removal is left to the second pass below.
		for (int i = 63; i >= 0; i--) {
			Button effect = effectSlots[i];
			if (effect == null)
				continue;
			// Each tick takes one from the timer, and every handled state adds it back. So the
			// timer only runs down in states the switch does not list, or in state 21. A state
			// ends the button by setting the timer to -1.
			life = --effect.life;
			// Only the low five bits of state select the step.
			step = effect.type & 0x1F;
			// bit 0 of the buffer's flags marks a finished animation
			if (life > 0) {
				switch (step) {
				case 1:
					life = ++effect.life;
					// Rises 10 per tick to -30, then tilts 10 per tick to 15 before waiting in
					// state 2. From offsetY 0 the clamp lands on the fourth tick.
					if ((effect.offsetY -= 10) < -30) {
						effect.offsetY = -30;
						if ((effect.angle += 10) > 15) {
							effect.angle = 15;
							effect.type = 2;

						}
					}
					break;
				case 2:
					life = ++effect.life;
					effect.buffer.frame = 1;
					if ((effect.buffer.flags & 1) != 0) {
						effect.life = -1;
						actionPending = false;
					}
					break;
				case 3:
					life = ++effect.life;
					// Once offsetY reaches -180, each even frame from 12 to 18 is swapped for the
					// odd one after it. From -200 the steps are -180, -160, -140, and the last is
					// clamped to -150 for state 4.
					if ((effect.offsetY += 20) >= -180) {
						Buffer buffer = effect.buffer;
						int frame = buffer.frame;
						if (frame == 12) {
							buffer.frame = 13;
						} else if (frame == 14) {
							buffer.frame = 15;
						} else if (frame == 16) {
							buffer.frame = 17;
						} else if (frame == 18) {
							buffer.frame = 19;
						}
					}
					if (effect.offsetY >= -150) {
						effect.offsetY = -150;
						effect.type = 4;
					}
					break;
				case 4:
					life = ++effect.life;
					effect.buffer.frame = 1;
					effect.offsetY = -10;
					effect.offsetX = 0;
					if ((effect.buffer.flags & 1) != 0) {
						effect.life = -1;
						actionPending = false;
					}
					break;
				case 5:
					life = ++effect.life;
					if ((effect.buffer.flags & 1) != 0) {
						effect.life = -1;
						actionPending = false;
					}
					break;
				case 7:
					life = ++effect.life;
					if ((effect.buffer.flags & 1) != 0) {
						effect.life = -1;
						actionPending = false;
					}
					break;
				case 12:
					life = ++effect.life;
					if ((effect.angle += 30) >= 180) {
						effect.angle = 180;
						effect.type = 13;
					}
					break;
				case 13:

					life = ++effect.life;
					effect.buffer.frame = 1;
					effect.offsetX = 0;
					effect.offsetY = -180;
					if ((effect.buffer.flags & 1) != 0) {
						// The finished bit is cleared before changing state, as in states 9 and
						// 10, so the next state waits for its own animation instead of ending at
						// once.
						effect.buffer.flags = 0;
						effect.type = 14;
					}
					break;
				case 14:
					life = ++effect.life;
					effect.buffer.frame = 21;
					effect.offsetX = 0;
					effect.offsetY = -190;
					if ((effect.angle -= 10) < 150) {
						effect.angle = 150;
						if ((effect.buffer.flags & 1) != 0) {
							effect.life = -1;
							actionPending = false;
						}
					}
					break;
				// States 21 and 18 end the button without clearing actionPending.
				case 21:
					// waits out the delay without holding the timer
					if (effect.delay > 0) {

						effect.delay--;
					} else {
						if ((effect.buffer.flags & 1) != 0)
							effect.life = -1;
					}
					break;
				case 18:
					life = ++effect.life;
					if ((effect.buffer.flags & 1) != 0)
						effect.life = -1;
					break;
				case 9:
					life = ++effect.life;
					if ((effect.buffer.flags & 1) != 0) {
						effect.buffer.flags = 0;
						effect.type = 10;
					}
					break;
				case 10:
					life = ++effect.life;
					effect.buffer.frame = 10;
					effect.offsetX = -5;
					effect.offsetY = -75;
					if ((effect.buffer.flags & 1) != 0) {
						effect.buffer.flags = 0;
						effect.type = 11;
					}
					break;
				case 11:
					life = ++effect.life;
					effect.buffer.frame = 11;
					effect.offsetX = -5;
					effect.offsetY = -90;
					// Swings 20 per tick down to -100 and ends there without waiting for the
					// animation.
					if ((effect.angle -= 20) < -100) {
						effect.angle = -100;
						effect.life = -1;
						actionPending = false;
					}
					break;
				default:
					break;
				}
				actionPlayer.animate(effect.buffer);
			}

		}
		// A separate pass removes every button whose timer reached zero or below and clears its
		// grid cell. This includes buttons that expired before the switch ran.
		for (int k = 0; k < 64; k++) {

			Button b = effectSlots[k];
			if (b != null && b.life <= 0) {

				GameUtil.markTile(b.x, b.y, 0);
				effectSlots[k].buffer = null;
				effectSlots[k] = null;

			}
		}
	}

	public final void drawMenus() {
		render();
		if (this.cardPhaseStep == 5) {
			drawTiledFrame(43, 72, 4, 14, 13);
			int y = 4;
			// Always draws ten rows, so randomCardIds needs at least cardListTop + 10 entries.
			for (int i = cardListTop; i < cardListTop + 10; i++) {
				res.drawSprite(61, randomCardIds[i], 212, y + 7, 0);
				y += 30;
			}
			drawIcon(182, (cardListRow - cardListTop) * 30 + 9);
			drawScrollButton(10, 0, holdCounters[1]);
			drawScrollButton(115, 1, holdCounters[2]);
			drawScaledIcon(415, 220, 2, holdCounters[3]);
		}
		int state = this.cardPhaseStep;
		// States 20, 30, 65, 67 and 125 read cardUser, which must be set, and draw nothing
		// while its flag value 2 is set.
		if ((state == 20 || state == 30) && (cardUser.roleFlags & 2) == 0) {
			drawBorders();
			// Three rows fit, so the scroll arrows appear only with four or more items.
			if (cardGroupCount - 3 > 0) {
				drawScrollButton(10, 0, holdCounters[1]);
				drawScrollButton(115, 1, holdCounters[2]);
			}
			drawScaledIcon(415, 220, 2, holdCounters[3]);
			res.drawSprite(1, 7, 120, 0, 0);
			res.drawSprite(8, 1, 148, -2, 0);
			Bitmap2 image = res.getImage(12);
			graphics.drawFrame(image, 13, 16, 26, 351, 4);
			drawNumber(335, 4, cardUser.cardCount, 1, 0, 2);
			drawNumber(385, 4, 10, 1, 0, 2);
			// blinking selection marker
			if (confirmTicks % 2 != 0) {
				drawToolbar(85, handRow * 60 + 53, 7, 1);
			}
			int y = 53;
			for (int row = 0; row < 3; row++) {
				int index = handScroll + row;
				if (index > cardGroupCount - 1) {
					break;
				}
				int rowY = y + 3;
				res.drawSprite(61, cardGroupIds[index], 203, rowY, 0);
				drawNumber(340, rowY, cardGroupSizes[handScroll + row], 0, 3, 2);
				y += 60;
			}
			// selectedCardGroup must index a filled slot of cardGroupIds.
			String name = DataTables.cardTexts[cardGroupIds[selectedCardGroup]];
			graphics.textWidth(name);
			int outlineColor = graphics.rgb(0, 0, 255);
			Graphics.textStyle = 6;
			Graphics.textStyleColor = outlineColor;
			graphics.drawWrappedText(name, 240, 0, 80, 120, 250, Graphics.rgb(255, 255, 255), 1);
		}
		if (this.cardPhaseStep == 130) {
			messageBox.draw();
		}
		if (this.cardPhaseStep == 150) {
			graphics.fillRect(0, 130, 480, 60, Graphics.rgb(70, 20, 12));
			res.drawSprite(8, 31, 165, 145, 0);
		}
		if (this.cardPhaseStep == 155) {
			messageBox.draw();
		}
		if (this.cardPhaseStep == 160) {
			drawTiledFrame(43, 144, 112, 8, 4);
			res.drawSprite(8, 47, 188, 147, 0);
		}
		int current = this.cardPhaseStep;
		if ((current == 65 || current == 67) && (cardUser.roleFlags & 2) == 0) {
			drawTiledFrame(43, 84, 16, 13, 12);
			res.drawSprite(8, 2, 152, 10, 0);
			Graphics.canvas.save();
			// Options between save and restore are drawn at double size around (134, 66). The
			// pointer below is drawn after restore, in unscaled coordinates.
			Graphics.canvas.scale(2.0F, 2.0F, 134, 66);
			for (int i = 0; i < targetCandidateCount; i++) {
				if (i != targetCandidatePick) {
					// targetCandidates are 1-based: kind 1 maps to frame 13 and image 309.
					int frame = targetCandidates[i] - 1 + 13;
					int y = i * 40;
					Assets.drawSprite(1, frame, 149, y + 71, 0);
					Bitmap2 image = res.getImage(targetCandidates[i] - 1 + 309);
					graphics.drawImage(image, 204, y + 76);
				}
			}
			// The chosen option is drawn only on odd frames, so it blinks while the others stay.
			if (confirmTicks % 2 != 0) {
				res.drawSprite(1, targetCandidates[targetCandidatePick] - 1 + 13, 149, targetCandidatePick * 40 + 71, 0);
				Bitmap2 image = res.getImage(targetCandidates[targetCandidatePick] - 1 + 309);
				graphics.drawImage(image, 204, targetCandidatePick * 40 + 76);
			}
			Graphics.canvas.restore();
			drawIcon(114, targetCandidatePick * 85 + 86);
			drawScaledIcon(415, 220, 2, holdCounters[3]);
		}
		if (this.cardPhaseStep == 90) {
			drawTiledFrame(43, 120, 76, 10, 7);
			int[] widths = { 52, 40, 40 };
			int type = cardPanelMode;
			if (type == 1) {
				Bitmap2 image = res.getImage(cardUser.roleId + 309 - 1);
				// Subtraction binds before the shift, so this centers the portrait: kind 1 gives
				// (480 - 52) >> 1 = 214. kind must be 1 to 3.
				int x = 480 - widths[cardUser.roleId - 1] >> 1;
				graphics.drawScaled(image, x, 106, 2.0F, 2.0F);
				res.drawSprite(8, 42, 215, 156, 0);
				// cardRecords entries are 1-based, hence the -1.
				res.drawSprite(61, DataTables.cardRecords[chosenCardId][0] - 1, 203, 196, 0);
			} else if (type == 2) {
				Bitmap2 image = res.getImage(cardUser.roleId + 309 - 1);
				graphics.drawScaled(image, 175, 96, 2.0F, 2.0F);
				res.drawSprite(8, 49, 285, 96, 0);
				SpriteState rival = cardTarget;
				// Without a rival, the target tile's segment (column 1 of its tileRecords row) is shown instead.
				if (rival != null) {
					Bitmap2 rivalImage = res.getImage(rival.roleId + 309 - 1);
					graphics.drawScaled(rivalImage, 175, 156, 2.0F, 2.0F);
				} else {
					res.drawSprite(63, indexMap[DataTables.tileRecords[cardTargetId][1] - 1], 155, 151, 0);
				}
				res.drawSprite(8, 42, 285, 151, 0);
				res.drawSprite(61, DataTables.cardRecords[chosenCardId][0] - 1, 203, 204, 0);
			}
		}
		if (this.cardPhaseStep == 125 && (cardUser.roleFlags & 2) == 0) {
			Bitmap2 image = res.getImage(70);
			for (int i = 0; i < 7; i++) {
				// pickedDiceValue is 1-based over seven cards 80 px apart. The chosen card is left
				// out here and drawn only on odd frames below.
				if (i + 1 != pickedDiceValue) {
					image = res.getImage(70);
					graphics.drawFrame(image, i, i * 80 + 8);
				}
			}
			if (confirmTicks % 2 != 0) {
				int card = pickedDiceValue;
				graphics.drawFrame(image, card - 1, (card - 1) * 80 + 8);
			}
		}
	}

	/**
	 * This corrects at most one overflow per call, and the month check runs before the day check.
	 * A month pushed to 13 by the day rollover stays 13 until the next call, so month must be 1 to
	 * 13 on entry.
	 */
	public final void updateCalendar() {
		if (this.calendarMonth > 12) {
			calendarYear++;
			this.calendarMonth = 1;
		}
		int days = this.monthLengths[this.calendarMonth - 1];
		// Extra days are dropped, not carried: day 35 of a 31-day month becomes day 1. February
		// always has 28 days.
		if (calendarDay > days) {
			this.calendarMonth++;
			calendarDay = 1;
		}
		// Weekdays run 1 to 7.
		if (calendarWeekday > 7) {
			calendarWeekday = 1;
		}
	}

	public final void drawDiamondPurchase() {
		Bitmap2 coinImage = res.getImage(18);
		render();
		drawTiledFrame(43, 60, 40, 15, 11);
		drawToolbar(106, 100, 0, 0);
		drawNumber(151, 105, 1, 1, 0, 2);
		graphics.drawImage(coinImage, 181, 106);
		drawToolbar(201, 100, 3, 0);
		drawNumber(346, 105, diamondPrice, 1, 0, 2);
		drawToolbar(231, 140, 2, 0);
		drawNumber(306, 145, beamState, 0, 0, 2);
		drawToolbar(196, 185, 3, 0);
		drawNumber(336, 188, diamondCost, 0, 0, 2);
		int[] imageIds = { 4, 5, 81, 82 };
		int[] xs = { 5, 90, 160, 245 };
		int[] ys = { 200, 205, 192, 192 };
		for (int i = 0; i < 4; i++) {
			Bitmap2 image = res.getImage(imageIds[i]);
			if (i == diamondButton) {
				// the selected entry pulses with the button animation
				float zoom = holdCounters[0] * 0.3F + 1.0F;
				graphics.drawScaled(image, xs[i] + 86, ys[i] + 40, zoom, zoom);
			} else {
				graphics.drawImage(image, xs[i] + 86, ys[i] + 40);
			}
		}
		Graphics.canvas.save();
		Graphics.canvas.scale(2.0F, 2.0F, 86, 40);
		res.drawSprite(1, 2, 103, 70, 0);
		res.drawSprite(1, 1, 151, 70, 0);
		res.drawSprite(1, 2, 141, 92, 0);
		Graphics.canvas.restore();
		res.drawSprite(1, 9, 150, 29, 0);
		res.drawSprite(8, 5, 180, 25, 0);
		res.drawSprite(8, 32, 192, 65, 0);
		res.drawSprite(8, 40, 116, 147, 0);
		res.drawSprite(8, 52, 116, 190, 0);
	}

	/**
	 * Returns true once, after the slide-in and the wait, and resets stageEndStep to 0 so the next
	 * call starts over.
	 */
	public final boolean updateEndSequence() {
		switch (stageEndStep) {
		case 0:
			// Running out of days takes priority over a dead first player; with neither, stageEndReason
			// keeps its old value. players[0] must be non-null while days remain.
			if (daysLeft <= 0) {
				stageEndReason = 0;
			} else if (players[0].funds <= 0) {
				stageEndReason = 1;
			}
			sound.playEffect(6);
			stageEndFrame = 0;
			stageEndOffset = -300;
			stageEndStep = 20;
			break;
		case 20:
			// From -300 the offset reaches 0 on the sixth tick, which also counts stageEndFrame to 1. It
			// then stays at 0 while stageEndFrame climbs by one per tick to 4.
			if ((stageEndOffset += 50) >= 0) {
				stageEndOffset = 0;
				if (++stageEndFrame >= 4) {
					stageEndFrame = 4;
					gameUtil.start(1000);
					stageEndStep = 80;
				}
			}
			break;
		case 80:
			if (!gameUtil.isRunning()) {
				stageEndStep = 100;
			}
			break;
		case 100:
			stageEndStep = 0;
			return true;
		default:
			break;
		}
		return false;
	}

	public final boolean updateRandomEvent() {
		switch (fateStep) {
		case 0: {
			int type;
			// Units with flag value 2 draw only the gold or item outcome, never the effect.
			if ((fatePlayer.roleFlags & 2) != 0) {
				type = nextRandom(2);
			} else {
				type = nextRandom(3);
			}
			fateKind = type;
			if (type == 0) {
				// fateAmount keeps the cash amount, scaled by priceLevel percent with integer
				// division. A roll of 2 at rate 50 gives (2 * 500 + 1000) * 50 / 100 = 1000; rate
				// 0 gives nothing.
				addCash(fateAmount = (nextRandom(7) * 500 + 1000) * priceLevel / 100, fatePlayer);
			} else if (type == 1) {
				int pick = nextRandom(31);
				// pick must stay within randomCardIds.
				if (!addCard(randomCardIds[pick], fatePlayer)) {
					fateAmount = 0;
				} else {
					fateAmount = 1;
				}
			} else if (type == 2) {
				addDiamonds(1, fatePlayer);
				fateAmount = 1;
			}
			gameUtil.start(1000);
			// Phase 30 marks a failed item gift; it then takes the same path as phase 20.
			if (fateKind == 1 && fateAmount == 0) {
				fateStep = 30;
			} else {
				fateStep = 20;
			}
			break;
		}
		case 20:
		case 30:
			if (!gameUtil.isRunning()) {
				setEffectTimer(0, fatePlayer);
				gameUtil.start(1000);
				fateStep = 100;
			}
			break;
		// fateStep stays at 100 after returning true, so it must be reset to 0 before the next
		// event.
		case 100:
			if (!gameUtil.isRunning()) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

    public final int getTileRent(int index) {
        // Only the upper bound is checked. index must be non-negative.
        if (index >= this.tiles.length) {
            return 0;
        }

        int style = this.tiles[index].style;
        int rent = this.tiles[index].price;
        int level = this.tiles[index].level;

        if (level > 0) {
            if (style <= 1) {
                rent = sumGroupValue(index);
            } else if (style == 2) {
                int levelRent = 0;

                if (index < this.tiles.length) {
                    // Grade picks a percent (grade must be 0..4 or this index throws), then a
                    // fixed 150%. Each division truncates. Base 200 at grade 3: 200*30/100 = 60,
                    // then 90.
                    levelRent = (rent * (new int[]{100, 100, 20, 30, 40})[level] / 100) * 150 / 100;

                    if (level == 2) {
                        ;
                    } else if (level == 3) {
                        // Grade 3 adds another 150%: 90 becomes 135. Grade 4 applies it twice:
                        // 200*40/100 = 80, then 120, 180 and 270.
                        levelRent = (levelRent * 150) / 100;
                    } else if (level == 4) {
                        levelRent = ((levelRent * 150) / 100 * 150) / 100;
                    }
                }

                rent = levelRent;
            } else if (style == 3) {
                // A flat 10% before the 150%, truncated first, so any base below 10 gives 0. Base
                // 200: 20, then 30. Grade 3 gives 45, grade 4 gives 45 and then 67.
                int base = (rent * 10 / 100) * 150 / 100;
                rent = (level == 3) ? (base * 150) / 100 : base;

                if (level == 4) {
                    rent = ((base * 150) / 100 * 150) / 100;
                }
            }
        } else {
            // Grade 0 or below returns -1 instead of a rent. A kind above 3 with a
            // positive grade returns tiles[index].price unchanged.
            rent = -1;
        }

        return rent;
    }

    public final int getTilePrice(int index) {
        if (index >= this.tiles.length) {
            return 0;
        }

        int style = this.tiles[index].style;
        int basePrice = this.tiles[index].price;
        int level = this.tiles[index].level;
        int price = 0;

        // Grade 0 sells at tiles[index].price, and grade 4 falls through to 0. Kinds 1..3 read levelRecords
        // rows grade, 3+grade and 6+grade, so grades 1..3 use rows 1..9. Base 200 at a rate of 50
        // gives 100.
        if (level == 0) {
            price = basePrice;
        } else if (level != 4) {
            switch (style) {
                case 1:
                    price = (basePrice * DataTables.levelRecords[level][0]) / 100;
                    break;

                case 2:
                    price = (basePrice * DataTables.levelRecords[3 + level][0]) / 100;
                    break;

                case 3:
                    price = (basePrice * DataTables.levelRecords[6 + level][0]) / 100;
                    break;

                default:
                    price = 0;
                    break;
            }
        }

        return price;
    }

    public final void drawInviteScreen() {
        render();

        if (this.inviteStep == 20) {
            drawBorders();
            drawScaledIcon(415, 220, 2, this.holdCounters[3]);
            MainGame.res.drawSprite(1, 24, 136, 5, 0);
            MainGame.res.drawSprite(8, 11, 181, 0, 0);

            // Drawn only on odd turns, so the highlight blinks.
            if (this.confirmTicks % 2 != 0) {
                drawToolbar(85, (this.inviteCardIndex * 60) + 53, 7, 1);
            }

            Graphics.canvas.save();
            // Scales by 2 around (60, 53) for the three icons only. restore() must follow, or
            // every later draw would stay doubled.
            Graphics.canvas.scale(2.0F, 2.0F, 60, 53);

            for (int i = 0; i < 3; i += 1) {
                MainGame.res.drawSprite(1, 1, 150, (i * 30) + 53, 0);
            }

            Graphics.canvas.restore();

            for (int j = 0; j < 3; j += 1) {
                // inviteCards index dateCardRecords directly but dateCardTexts as id - 1, so card ids are
                // 1-based.
                MainGame.res.drawSprite((1 * 64) + 1, DataTables.dateCardRecords[this.inviteCards[j]][0] - 1, 125, (j * 60) + 56, 0);
                // Card cost is priceLevel times a percent: priceLevel 500 at 20 costs 100.
                drawNumber(360, (j * 60) + 56, (this.priceLevel * DataTables.dateCardRecords[this.inviteCards[j]][3]) / 100, 0, 0, 2);
            }

            String text = DataTables.dateCardTexts[this.inviteCards[this.inviteCardIndex] - 1];
            graphics.textWidth(text);
            // The shadow size and colour are static and stay set for every later wrapped text
            // until changed.
            Graphics.textStyle = 6;
            Graphics.textStyleColor =
                graphics.rgb(0, 0, 255);
            graphics.drawWrappedText(text, 240, 0, 80, 120, 249, graphics.rgb(255, 255, 255), 1);
        }

        if (this.inviteStep == 30) {
            drawButtons(this.inviteAnswer);
        }

        actionPlayer.animate(cursor);

        if ((this.inviteStep >= 40) && (this.inviteStep < 80)) {
            int frame = 7;

            if (this.inviteResult <= 0) {
                frame = 1;
            }

            // Image ids are offset from inviteHeroineId 2, so inviteHeroineId must be at least 2 while inviteStep
            // is 40..79. inviteResult above 0 picks frame 7, otherwise frame 1.
            MainGame.res.drawSprite((this.inviteHeroineId - 2) + 41, frame, 240, 400, 0);
            drawTiledFrame(43, 12, 176, 19, 6);
            Bitmap2 icon = MainGame.res.getImage((this.inviteHeroineId - 2) + 310);
            graphics.drawScaled(icon, 12, 171, 1.5F, 1.5F);
        }

        if (this.inviteStep == 45) {
            MainGame.res.drawSprite(8, 61, 142, 238, 0);
        } else if (this.inviteStep == 60) {
            MainGame.res.drawSprite(8, 62, 125, 238, 0);
        }
    }

    public final int getTileValue(int index) {
        if (index >= this.tiles.length) {
            return 0;
        }

        Cell tile = this.tiles[index];

        // This getter writes back: reading a grade below 1 raises the stored grade to 1.
        if (tile.level < 1) {
            tile.level = 1;
        }

        // The "*100/100" leaves the value unchanged, so this is (100 + 50*grade)% of tile.price.
        // Grade 2, base 80: 200*80/100 = 160.
        return (tile.level * 50 + 100) * 100 / 100 * tile.price / 100;
    }

    public final void drawMenuScreen() {
            if (this.nextValue == 50) {
                if (this.atTitle) {
                    Bitmap2 background = MainGame.res.getImage(2051);
                    MainGame.graphics.drawImage(background, 0, 0);
                } else {
                    render();
                }

                drawTiledFrame(43, 120, 100, 10, 5);

                if (this.helpState > 2) {
                    // Line offset of the first page, always 0.
                    int firstLine = MainGame.linesPerPage * 0;
                    // The subtraction binds tighter than the shift, so this is (480 - width) / 2,
                    // centring the text within 480 px.
                    int titleX = 480 - MainGame.graphics.textWidth(this.pageTitles[0]) >> 1;
                    MainGame.graphics.drawText(this.pageTitles[0], titleX, 130, MainGame.graphics.rgb(255, 255, 255),
                            MainGame.graphics.rgb(0, 0, 255));
                    Graphics.textStyle = 6;
                    Graphics.textStyleColor =
                        MainGame.graphics.rgb(0, 0, 255);
                    MainGame.graphics.drawWrappedText(this.messageText, 192, firstLine, MainGame.linesPerPage, 144, 160, MainGame.graphics.rgb(255, 255, 255), 0);
                } else {
                    if (this.helpState == 2) {
                        this.messageText = TextBubble.loadMessage(3);
                        int i1 = 0;
                        MainGame.linesPerPage = 11;

                        // Count the lines of the hint text, split at "%Q" and wrapped to a width of 576.
                        if (this.messageText != null) {
                            int start = 0;
                            int next;

                            do {
                                next = this.messageText.indexOf("%Q", start);
                                int len = (next != -1 ? next : this.messageText.length()) - start;
                                int fitCount = MainGame.graphics.fitChars(start, len, this.messageText, 576);

                                if (fitCount >= 0) {
                                    // fitChars returning fitCount >= 0 means only fitCount chars fit in 576.
                                    // next is set so that start = next + 2 advances by exactly fitCount,
                                    // and the loop goes on wrapping the same segment.
                                    next = start + fitCount - 2;
                                    len = fitCount;
                                }

                                if (len >= 0) {
                                    // "%Q" is two chars, so the next segment starts two past the
                                    // marker.
                                    start = next + 2;
                                    i1++;
                                }
                            } while (next != -1);
                        }

                        // Page count is lines / linesPerPage rounded up, e.g. 23 lines at 11 per
                        // page gives 2 pages plus a remainder, so 3. It is then capped at 1 below.
                        MainGame.pageCount = i1 / MainGame.linesPerPage;

                        if ((i1 % MainGame.linesPerPage) > 0) {
                            MainGame.pageCount = MainGame.pageCount + 1;
                        }

                        if (MainGame.pageCount > 1) {
                            MainGame.pageCount = 1;
                        }

                        this.pageTitles = new String[MainGame.pageCount];

                        for (int page = 0; page < MainGame.pageCount; page++) {
                            this.pageTitles[page] = ("\u64CD\u4F5C\u8AAA\u660E <" + (page + 1) + "/" + MainGame.pageCount) + ">";
                        }
                    }

                    // Moves past the setup state so the block above runs once. helpState 2 becomes
                    // 6, and later frames take the helpState > 2 branch. The cap keeps it at 13.
                    this.helpState = this.helpState + 4;

                    if (this.helpState > 13) {
                        this.helpState = 13;
                    }
                }
            } else if (this.nextValue == 120) {
                render();
                drawTiledFrame(43, 120, 124, 10, 3);
                int i = 480 - MainGame.graphics.textWidth("Lite\u7248\u672c\u7121\u6cd5\u4f7f\u7528\u6b64\u529f\u80fd!") >> 1;
                MainGame.graphics.drawText("Lite\u7248\u672c\u7121\u6cd5\u4f7f\u7528\u6b64\u529f\u80fd!", i,
                        163, MainGame.graphics.rgb(255, 255, 255),
                        MainGame.graphics.rgb(0, 0, 255));
            } else if (this.nextValue == 61) {
                MainGame.textBubble.drawFrame(156, 118, 14, 7, 0);

                MainGame.graphics.drawText("正在連線至", (480 - MainGame.graphics.textWidth("正在連線至")) / 2, 140, MainGame.graphics.rgb(255, 255, 255), MainGame.graphics.rgb(0, 0, 0));
                MainGame.graphics.drawText("http://portal.example", (480 - MainGame.graphics.textWidth("http://portal.example")) / 2, 160,
                        MainGame.graphics.rgb(255, 255, 255), MainGame.graphics.rgb(0, 0, 0));
            } else if (this.nextValue == 65) {
                drawTiledFrame(42, 12, -20, 19, 15);

                Graphics.textStyle = 6;
                Graphics.textStyleColor =
                    MainGame.graphics.rgb(0, 0, 255);
                String text = TextBubble.loadMessage(4);
                MainGame.graphics.drawWrappedText(text, 432, 0, 30, 24, 10, MainGame.highlightColor, 1);
            } else if (this.nextValue == 70) {
                Bitmap2 frame = MainGame.res.getImage(9);
                Bitmap2 bitmap = MainGame.res.getImage(101);

                if (this.rankingStep > 10) {
                    if (this.rankingStep == 12) {
                        Bitmap2 overlay = MainGame.res.getImage(43);
                        MainGame.graphics.drawImage(overlay, 0, 0);
                    } else {
                        Bitmap2 overlay = MainGame.res.getImage(43);
                        MainGame.graphics.drawImage(overlay, 0, 0);

                        // world starts at -1, so the first frame uses offsets[0]. It then steps
                        // once per frame and stops at 6, the last index of offsets, where the
                        // board below appears.
                        if (++this.selectedIndex >= 6) {
                            this.selectedIndex = 6;
                        }

                        MainGame.graphics.drawImage(bitmap, 26, this.dropOffsetsY[this.selectedIndex] - 10);

                        if (this.selectedIndex == 6) {
                            int boardTop = 0 + 30 + this.base;

                            if (this.selectedRow >= 0) {
                                if (this.letterStepDir == 0) {
                                    switch (this.selectedRow) {
                                        case 0:
                                            // Normalizes one pair after a step down. The first
                                            // array holds 0..11 and the second counts its wraps,
                                            // so the pair runs from 0:0 to 3:3. Stepping below 0:0
                                            // wraps to 3:3, and this check must come before the
                                            // borrow below, or 0:-1 would borrow into -1.
                                            if ((this.rank1GlyphCols[this.letterIndex] < 0) && (this.rank1GlyphRows[this.letterIndex] <= 0)) {
                                                this.rank1GlyphCols[this.letterIndex] = 3;
                                                this.rank1GlyphRows[this.letterIndex] = 3;
                                            }

                                            if (this.rank1GlyphCols[this.letterIndex] < 0) {
                                                this.rank1GlyphCols[this.letterIndex] = 11;
                                                this.rank1GlyphRows[this.letterIndex] = (byte) (this.rank1GlyphRows[this.letterIndex] - 1);
                                            }
                                            break;

                                        case 1:
                                            if ((this.rank2GlyphCols[this.letterIndex] < 0) && (this.rank2GlyphRows[this.letterIndex] <= 0)) {
                                                this.rank2GlyphCols[this.letterIndex] = 3;
                                                this.rank2GlyphRows[this.letterIndex] = 3;
                                            }

                                            if (this.rank2GlyphCols[this.letterIndex] < 0) {
                                                this.rank2GlyphCols[this.letterIndex] = 11;
                                                this.rank2GlyphRows[this.letterIndex] = (byte) (this.rank2GlyphRows[this.letterIndex] - 1);
                                            }
                                            break;

                                        case 2:
                                            if ((this.rank3GlyphCols[this.letterIndex] < 0) && (this.rank3GlyphRows[this.letterIndex] <= 0)) {
                                                this.rank3GlyphCols[this.letterIndex] = 3;
                                                this.rank3GlyphRows[this.letterIndex] = 3;
                                            }

                                            if (this.rank3GlyphCols[this.letterIndex] < 0) {
                                                this.rank3GlyphCols[this.letterIndex] = 11;
                                                this.rank3GlyphRows[this.letterIndex] = (byte) (this.rank3GlyphRows[this.letterIndex] - 1);
                                            }
                                            break;

                                        case 3:
                                            if ((this.rank4GlyphCols[this.letterIndex] < 0) && (this.rank4GlyphRows[this.letterIndex] <= 0)) {
                                                this.rank4GlyphCols[this.letterIndex] = 3;
                                                this.rank4GlyphRows[this.letterIndex] = 3;
                                            }

                                            if (this.rank4GlyphCols[this.letterIndex] < 0) {
                                                this.rank4GlyphCols[this.letterIndex] = 11;
                                                this.rank4GlyphRows[this.letterIndex] = (byte) (this.rank4GlyphRows[this.letterIndex] - 1);
                                            }
                                            break;

                                        case 4:
                                            if ((this.rank5GlyphCols[this.letterIndex] < 0) && (this.rank5GlyphRows[this.letterIndex] <= 0)) {
                                                this.rank5GlyphCols[this.letterIndex] = 3;
                                                this.rank5GlyphRows[this.letterIndex] = 3;
                                            }

                                            if (this.rank5GlyphCols[this.letterIndex] < 0) {
                                                this.rank5GlyphCols[this.letterIndex] = 11;
                                                this.rank5GlyphRows[this.letterIndex] = (byte) (this.rank5GlyphRows[this.letterIndex] - 1);
                                            }
                                            break;
                                    }
                                }

                                if (this.letterStepDir == 1) {
                                    switch (this.selectedRow) {
                                        case 0:
                                            // Mirror of the step-down case: 12 carries into the
                                            // second array, and 3:4 wraps back to 0:0. Keep the
                                            // carry check first so 3:11 plus one becomes 4:0
                                            // before the wrap test sees it.
                                            if (this.rank1GlyphCols[this.letterIndex] > 11) {
                                                this.rank1GlyphRows[this.letterIndex] = (byte) (this.rank1GlyphRows[this.letterIndex] + 1);
                                                this.rank1GlyphCols[this.letterIndex] = 0;
                                            }

                                            if ((this.rank1GlyphCols[this.letterIndex] == 4) && (this.rank1GlyphRows[this.letterIndex] == 3)) {
                                                this.rank1GlyphCols[this.letterIndex] = 0;
                                                this.rank1GlyphRows[this.letterIndex] = 0;
                                            }
                                            break;

                                        case 1:
                                            if (this.rank2GlyphCols[this.letterIndex] > 11) {
                                                this.rank2GlyphRows[this.letterIndex] = (byte) (this.rank2GlyphRows[this.letterIndex] + 1);
                                                this.rank2GlyphCols[this.letterIndex] = 0;
                                            }

                                            if ((this.rank2GlyphCols[this.letterIndex] == 4) && (this.rank2GlyphRows[this.letterIndex] == 3)) {
                                                this.rank2GlyphCols[this.letterIndex] = 0;
                                                this.rank2GlyphRows[this.letterIndex] = 0;
                                            }
                                            break;

                                        case 2:
                                            if (this.rank3GlyphCols[this.letterIndex] > 11) {
                                                this.rank3GlyphRows[this.letterIndex] = (byte) (this.rank3GlyphRows[this.letterIndex] + 1);
                                                this.rank3GlyphCols[this.letterIndex] = 0;
                                            }

                                            if ((this.rank3GlyphCols[this.letterIndex] == 4) && (this.rank3GlyphRows[this.letterIndex] == 3)) {
                                                this.rank3GlyphCols[this.letterIndex] = 0;
                                                this.rank3GlyphRows[this.letterIndex] = 0;
                                            }
                                            break;

                                        case 3:
                                            if (this.rank4GlyphCols[this.letterIndex] > 11) {
                                                this.rank4GlyphRows[this.letterIndex] = (byte) (this.rank4GlyphRows[this.letterIndex] + 1);
                                                this.rank4GlyphCols[this.letterIndex] = 0;
                                            }

                                            if ((this.rank4GlyphCols[this.letterIndex] == 4) && (this.rank4GlyphRows[this.letterIndex] == 3)) {
                                                this.rank4GlyphCols[this.letterIndex] = 0;
                                                this.rank4GlyphRows[this.letterIndex] = 0;
                                            }
                                            break;

                                        case 4:
                                            if (this.rank5GlyphCols[this.letterIndex] > 11) {
                                                this.rank5GlyphRows[this.letterIndex] = (byte) (this.rank5GlyphRows[this.letterIndex] + 1);
                                                this.rank5GlyphCols[this.letterIndex] = 0;
                                            }

                                            if ((this.rank5GlyphCols[this.letterIndex] == 4) && (this.rank5GlyphRows[this.letterIndex] == 3)) {
                                                this.rank5GlyphCols[this.letterIndex] = 0;
                                                this.rank5GlyphRows[this.letterIndex] = 0;
                                            }
                                            break;
                                    }
                                }

                                // The selected row is drawn again at the same y as its fixed row
                                // below (23 + 25*row).
                                switch (this.selectedRow) {
                                    case 0:
                                        drawPairedBytes(this.rank1GlyphCols, this.rank1GlyphRows, (boardTop + 23) + (this.selectedRow * 25));
                                        break;

                                    case 1:
                                        drawPairedBytes(this.rank2GlyphCols, this.rank2GlyphRows, (boardTop + 23) + (this.selectedRow * 25));
                                        break;

                                    case 2:
                                        drawPairedBytes(this.rank3GlyphCols, this.rank3GlyphRows, (boardTop + 23) + (this.selectedRow * 25));
                                        break;

                                    case 3:
                                        drawPairedBytes(this.rank4GlyphCols, this.rank4GlyphRows, (boardTop + 23) + (this.selectedRow * 25));
                                        break;

                                    case 4:
                                        drawPairedBytes(this.rank5GlyphCols, this.rank5GlyphRows, (boardTop + 23) + (this.selectedRow * 25));
                                        break;
                                }

                                // (2 & tick) alternates the cursor frame between 0 and 2.
                                MainGame.graphics.drawFrame(frame, (2 & GameUtil.tickCount), 8, 8, this.letterCursorX + 63, (boardTop + 32) + (this.selectedRow * 26));

                            }

                            drawPairedBytes(this.rank1GlyphCols, this.rank1GlyphRows, boardTop + 23);
                            drawPairedBytes(this.rank2GlyphCols, this.rank2GlyphRows, boardTop + 48);
                            drawPairedBytes(this.rank3GlyphCols, this.rank3GlyphRows, boardTop + 73);
                            drawPairedBytes(this.rank4GlyphCols, this.rank4GlyphRows, boardTop + 98);
                            drawPairedBytes(this.rank5GlyphCols, this.rank5GlyphRows, boardTop + 123);

                            // Both tables are indexed 0..4, one entry per row.
                            for (int j = 0; j < 5; j++) {
                                drawNumber(20, (boardTop + 23) + (j * 25), MainGame.rankNumbers[j], 5, 0, 2);
                                drawNumber(151, (boardTop + 24) + (j * 25), MainGame.rankScores[j], 0, 0, 2);
                            }
                        }
                    }
                }
            } else if (this.nextValue == 20) {
                if (this.atTitle) {
                    Bitmap2 background = MainGame.res.getImage(2051);
                    MainGame.graphics.drawImage(background, 0, 0);
                    int[] normalImages = {
                            40, 45, 41, 43, 44
                    };
                    int[] highlightImages = {
                            46, 51, 47, 49, 50
                    };

                    // The compact layout shows 4 items from 60 px apart at y 48. The other layout
                    // shows 5 from y 17, using normalImages for normal and highlightImages for highlighted images.
                    if (this.firstRun) {
                        for (int item = 0; item < 4; item++) {
                            if (this.menuChoice == item) {
                                // Alpha is 255 - 100*n with n = pressTicks[menuChoice], and scale
                                // is 1 + 0.1*n. n = 1 gives alpha 155 at 1.1x. n must stay at most
                                // 2 to keep alpha non-negative (55).
                                MainGame.graphics.setAlpha(0xff - (this.pressTicks[this.menuChoice] * 100));
                                Bitmap2 bitmap1 = Assets.getImage(174 + item);
                                MainGame.graphics.drawScaled(bitmap1, 50 + 260, 48 + (item * 60), 1.0F + (this.pressTicks[this.menuChoice] * 0.1F), 1.0F + (this.pressTicks[this.menuChoice] * 0.1F));
                                // Restores full opacity so the items drawn after the selected one
                                // are not faded.
                                MainGame.graphics.setAlpha(0xff);
                            } else {
                                Bitmap2 bitmap2 = Assets.getImage(168 + item);
                                MainGame.graphics.drawImage(bitmap2, 50 + 260, 48 + (item * 60));
                            }
                        }
                    } else {
                        for (int i1 = 0; i1 < 5; i1++) {
                            if (this.menuChoice == i1) {
                                MainGame.graphics.setAlpha(0xff - (this.pressTicks[this.menuChoice] * 100));
                                Bitmap2 bitmap3 = Assets.getImage(128 + highlightImages[i1]);
                                MainGame.graphics.drawScaled(bitmap3, 50 + 260, 17 + (i1 * 60), 1.0F + (this.pressTicks[this.menuChoice] * 0.1F), 1.0F + (this.pressTicks[this.menuChoice] * 0.1F));
                                MainGame.graphics.setAlpha(0xff);
                            } else {
                                Bitmap2 bitmap2 = Assets.getImage(128 + normalImages[i1]);
                                MainGame.graphics.drawImage(bitmap2, 50 + 260, 17 + (i1 * 60));
                            }
                        }
                    }
                } else {
                    render();
                    drawTiledFrame(43, -12, 8, 21, 12);
                    int bubbleIndexes[] = {
                            1, 2, -1, 8, 7, 3, 5
                    };
                    MainGame.res.drawSprite(2, 0, 25, 0, 0);

                    // Unselected bubbles are drawn first and the selected one last so it lands on
                    // top. Only bubbleIndexes[0..3] are used, so menuChoice must be 0..3 here.
                    for (int row = 0; row < 4; row++) {
                        if (row != this.menuChoice) {
                            drawBubble(2, bubbleIndexes[row], 40, 66 + (row * 60), 0);
                        }
                    }

                    // A non-zero hold counter draws the selected bubble further left, at x 15,
                    // with the counter passed along.
                    if (this.holdCounters[0] == 0) {
                        drawBubble(2, bubbleIndexes[this.menuChoice], 40, 66 + (this.menuChoice * 60), 0);
                    } else {
                        drawBubble(2, bubbleIndexes[this.menuChoice], 15, 66 + (this.menuChoice * 60), this.holdCounters[0]);
                    }
                }
            }

    }

        /**
         * Runs one frame. Waits are done by staying in a state across calls, never by blocking, so
         * every branch has to return quickly.
         */
        public final void update() {
                boolean finished = false;

                // delayed return to mode 0
                if (exitPromptDelay != 0) {
                        // The value 10 waits one extra call as 20, and the return to mode 0 with
                        // message 1 happens on the call after that. This runs even while paused or
                        // delayed.
                        switch (exitPromptDelay) {
                                case 10:
                                        exitPromptDelay = 20;
                                        break;
                                case 20:
                                        setMode(0);
                                        uiHandler.sendEmptyMessage(1);
                                        exitPromptDelay = 0;
                                        break;
                        }
                }

                // Everything below freezes while paused or delayed, including timers that are
                // polled rather than driven.
                if (gameMenuOpen || busy) return;

                switch (globalState) {
                        case 0:
                                resetTurnOrder();

                                // The first five entries of each static array are filled from
                                // DataTables, so each array must hold at least five.
                                for (int i = 0; i < 5; i++) {
                                        labels[i] = DataTables.ordinalNames[i];
                                        rankScores[i] = DataTables.versionOffsets[i];
                                        boardY[i] = DataTables.versionValues[i];
                                }
                                loadSaveData();

                                // Each of the three save slots is loaded once into saveSlotSizes.
                                saveSlotSizes[0] = loadGame(0);
                                saveSlotSizes[1] = loadGame(1);
                                saveSlotSizes[2] = loadGame(2);

                                globalState = 5;
                                break;

                        case 5:
                                // The game stays here every frame until finished becomes true.
                                if (this.finished) {
                                        menuChoice = 0;
                                        tapCursor = 0;
                                        setPlayMode(openMode, true);
                                        // update() has no branch for 10, so it does nothing while
                                        // globalState stays 10.
                                        globalState = 10;
                                }
                                break;

                        case 18:
                                switch (openingStep) { // sub-state
                                        case 0:
                                                activeIndex = 0;
                                                for (int i = 0; i < 3; i++) {
                                                        // rankPlayers starts in identity order 0, 1, 2, and the
                                                        // shuffle below reorders it.
                                                        rankValues[i] = 3 - i;
                                                        rankPlayers[i] = i;
                                                }
                                                animator.start(1);

                                                openingStep = 10;
                                                break;
                                        case 10:
                                                if (animator.isFinished()) {

                                                        textBubble.textColor = graphics.rgb(0xFF, 0xFF, 0xFF);
                                                        textBubble.shadowColor = graphics.rgb(0, 0, 0xFA);
                                                        textBubble.setupFromId(1, 60, 98, 360, 312, 536);
                                                        MainGame.initLayout();

                                                        openingStep = 15;
                                                }

                                                break;

                                        case 15:
                                                if (textBubble.isEmpty()) {
                                                        textBubble.reset();
                                                        openingStep = 20;
                                                }
                                                break;

                                        case 20: // shuffle the player order
                                                for (int i = 0; i < 3; i++)
                                                        rankRolls[i] = playerOrderPool.next();

                                                // The three fresh draws from playerOrderPool are the sort
                                                // keys, and rankPlayers is reordered along with them over
                                                // indexes 0..2. rankPlayers must still hold the values set
                                                // in sub-state 0.
                                                GameUtil.sort(0, 2, rankRolls, rankPlayers);
                                                gameUtil.start(1000);
                                                openingStep = 21;
                                                break;

                                        case 21:
                                                if (gameUtil.isRunning()) break;
                                                for (int i = 0; i < 3; i++) {
                                                        // Slots are filled from the end of rankPlayers: rankPlayers {1,
                                                        // 0, 2} puts players 2, 0 and 1 into slots 0, 1 and
                                                        // 2. The Point objects in actionSlots must already
                                                        // exist, because the field only allocates the array.
                                                        actionSlots[i].target = players[rankPlayers[2 - i]];
                                                }

                                                // The cursor starts at the first slot's sprite,
                                                // using its tileX and tileY as coordinates.
                                                viewX = ((SpriteState) actionSlots[0].target).tileX;
                                                viewY = ((SpriteState) actionSlots[0].target).tileY;
                                                scrollToTile(viewX, viewY);
                                                openingStep = 25;
                                                break;

                                        case 25:
                                                // Two one-second waits run back to back, about two
                                                // seconds in all before play starts.
                                                gameUtil.start(1000);
                                                openingStep = 30;
                                                break;
                                        case 30:
                                                if (gameUtil.isRunning()) break;

                                                gameUtil.start(1000);
                                                openingStep = 40;
                                                break;
                                        case 40:
                                                if (gameUtil.isRunning()) break;
                                                openingStep = 80;
                                                break;

                                        case 80:
                                        case 100:
                                                // Resetting openingStep lets state 18 replay from
                                                // its first step next time.
                                                openingStep = 0;

                                                // waveX and waveY are restored from
                                                // waveX2 and waveY2, which start with the
                                                // same values. This undoes any changes made during
                                                // the previous round.
                                                for (int i = 0; i < 16; i++) {
                                                        waveX[i] = waveX2[i];
                                                        waveY[i] = waveY2[i];
                                                }

                                                globalState = 20;
                                                break;
                                }

                                break;

                        case 19:
                                if (animator.isFinished()) {
                                        globalState = 20;
                                }

                                break;

                        case 20:
                                // State 20 is the hub that every sub-state machine returns to.
                                updateTurn();

                                break;

                        case 300:
                                switch (giftStep) {
                                        case 0: // prepare
                                                giftAnswer = 0;
                                                selectedItemGroup = 0;
                                                itemListScroll = 0;
                                                replyMessageId = 0;
                                                giftItemId = 0;
                                                this.itemListRow = 0;
                                                tapCursor = 0;
                                                stepTimer = 0;
                                                affectionChange = 0;
                                                // A giftCount outside 1..10 skips the item menu.
                                                // After a one-second wait it leaves through
                                                // set_game_touch(10), which never sets state to 100.
                                                if (giverSprite.giftCount <= 0 || giverSprite.giftCount > 10) {
                                                        gameUtil.start(1000);
                                                        giftStep = 55;
                                                        break;
                                                }
                                                giftStep = 10;
                                                break;

                                        case 10: // group equal items and count them
                                                itemGroupCount = 0;
                                                for (int i = 0; i < 10; i++) {
                                                        // -128 marks an unused entry. The tables hold 10
                                                        // entries, which is why the prepare step turns away
                                                        // a giftCount above 10.
                                                        itemGroupIds[i] = -128;
                                                        itemGroupSizes[i] = 0;
                                                }

                                                // Each giftList value either raises the count of an
                                                // equal entry already in itemGroupIds or is appended at
                                                // itemGroupCount, so itemGroupCount ends as the number of
                                                // distinct values. Example: giftList {4, 7, 4} gives
                                                // itemGroupIds {4, 7, -128, ...}, itemGroupSizes {2, 1, 0,
                                                // ...} and itemGroupCount 2.
                                                for (int i = 0, j, matched; i < giverSprite.giftCount; i++) {
                                                        matched = 0;
                                                        for (j = 0; j < 10; j++) {
                                                                if (itemGroupIds[j] == giverSprite.giftList[i]) {
                                                                        itemGroupSizes[j]++;
                                                                        j = 10;  //jump for
                                                                        matched = 1;
                                                                }
                                                        }

                                                        if (matched == 0) {
                                                                itemGroupIds[itemGroupCount] = giverSprite.giftList[i];
                                                                itemGroupSizes[itemGroupCount]++;
                                                                itemGroupCount++;
                                                        }
                                                }

                                                set_game_touch(1);
                                                giftStep = 20;
                                                break;

                                        case 20: // set item
                                                if (giverSprite.giftCount <= 0) {
                                                        gameUtil.start(1000);
                                                        giftStep = 55;
                                                        break;
                                                }
                                                if (giverSprite.giftCount > 0) {
                                                        // Up and down only scroll when there are more than
                                                        // three groups. itemListScroll is the offset of the first
                                                        // visible entry and stays within 0..itemGroupCount-3, so
                                                        // with 5 groups it ranges over 0..2.
                                                        if (itemGroupCount - 3 > 0) {
                                                                if (input.isPressed(keyCodes[1], 2)) { //UP
                                                                        sound.playEffect(9);
                                                                        keyHeld[1] = 1;

                                                                }

                                                                // A press only sets keyHeld. The move happens once
                                                                // holdCounters passes 1, which is one frame after the
                                                                // press, and both counters are then cleared.
                                                                if (keyHeld[1] > 0) {
                                                                        if (++holdCounters[1] > 1) {
                                                                                holdCounters[1] = 0;
                                                                                keyHeld[1] = 0;
                                                                                if (--itemListScroll <= 0) {
                                                                                        itemListScroll = 0;
                                                                                }
                                                                        }
                                                                }

                                                                if (input.isPressed(keyCodes[2], 2)) { // curs down
                                                                        sound.playEffect(9);
                                                                        keyHeld[2] = 1;
                                                                }

                                                                if (keyHeld[2] > 0) {
                                                                        if (++holdCounters[2] > 1) {
                                                                                holdCounters[2] = 0;
                                                                                keyHeld[2] = 0;
                                                                                if (++itemListScroll > (itemGroupCount - 3)) {
                                                                                        itemListScroll = (itemGroupCount - 3);
                                                                                }
                                                                        }
                                                                }
                                                        }

                                                        if (input.isPressed(keyCodes[3], 2)) { //back
                                                                sound.playEffect(8);
                                                                keyHeld[3] = 1;
                                                        }

                                                        if (keyHeld[3] > 0) {
                                                                if (++holdCounters[3] > 1) {
                                                                        holdCounters[3] = 0;
                                                                        keyHeld[3] = 0;

                                                                        giftStep = 80;
                                                                }
                                                        }

                                                        for (int i = 0; i < 3; i++) {
                                                                if (input.isPressed(keyCodes[i + 4], 2)) { // opt
                                                                        // An option beyond the last group ends the scan, so
                                                                        // with two groups the third option key does nothing.
                                                                        if (i > (itemGroupCount - 1)) {
                                                                                break;
                                                                        }

                                                                        this.itemListRow = i;
                                                                        // The first press of an option only moves the cursor
                                                                        // to it; pressing the same option again confirms it.
                                                                        if (tapCursor == this.itemListRow) {

                                                                                sound.playEffect(9);

                                                                                disableTouchAreas();
                                                                                keyHeld[0] = 1;
                                                                        } else {
                                                                                tapCursor = this.itemListRow;
                                                                        }
                                                                }
                                                        }

                                                        if (keyHeld[0] > 0) { // opt 0
                                                                // Confirmation waits until confirmTicks passes 6. It
                                                                // starts at 1, so the first confirm takes six
                                                                // frames. It is then left at 5, so later confirms
                                                                // take two.
                                                                if (++confirmTicks > 6) {
                                                                        keyHeld[0] = 0;
                                                                        confirmTicks = 5;

                                                                        selectedItemGroup = this.itemListRow + itemListScroll;
                                                                        set_game_touch(9);
                                                                        giftStep = 30; //next
                                                                }
                                                        }


                                                        // This is recomputed every frame so that scrolling
                                                        // changes the selection. selectedItemGroup indexes
                                                        // itemGroupIds, not the visible row: option 1 with
                                                        // itemListScroll at 2 selects entry 3.
                                                        selectedItemGroup = this.itemListRow + itemListScroll;
                                                }
                                                break;

                                        case 30: // use item
                                                for (int i = 0; i < 2; i++) {
                                                        if (input.isPressed(keyCodes[i], 2)) { //opt yes,no
                                                                sound.playEffect(9);

                                                                giftAnswer = i;
                                                                keyHeld[0] = 1;
                                                        }
                                                }

                                                if (keyHeld[0] > 0) {
                                                        if (++holdCounters[0] > 1) {
                                                                holdCounters[0] = 0;
                                                                keyHeld[0] = 0; // clear
                                                                // giftAnswer 0 is the yes key in slot 0. Any other
                                                                // answer returns to the item list without resetting
                                                                // the cursor or the scroll offset.
                                                                if (giftAnswer == 0) {
                                                                        giftStep = 40;
                                                                } else {
                                                                        giftAnswer = 0;
                                                                        set_game_touch(1);
                                                                        giftStep = 20; // set item
                                                                }
                                                        }
                                                }
                                                break;

                                        case 40: // use item

                                                // giftItemId is the item value itself and is used as
                                                // a row of giftRecords. Columns 0..2 give the
                                                // outcome for each giftHeroineId, column 3 the gain and
                                                // column 4 the loss.
                                                giftItemId = itemGroupIds[selectedItemGroup];

                                                // giftHeroineId must be at least 1. The outcome 0, 1 or
                                                // 2 picks the message, and a giftHeroineId of 2 or 3
                                                // shifts it by 256 or 384, so giftHeroineId 3 with
                                                // outcome 1 gives message 507. Any other outcome
                                                // keeps replyMessageId at 0 from the prepare step.
                                                stepTimer = DataTables.giftRecords[giftItemId][giftHeroineId - 1];
                                                int messageOffset = (giftHeroineId == 2) ? 256 : ((giftHeroineId == 3) ? 384 : 0);

                                                switch (stepTimer) {
                                                        case 0:
                                                                replyMessageId = messageOffset + 125;
                                                                break;

                                                        case 1:
                                                                replyMessageId = messageOffset + 123;
                                                                break;

                                                        case 2:
                                                                replyMessageId = messageOffset + 124;
                                                                break;
                                                }


                                                textBubble.textColor = graphics.rgb(0xFF, 0xFF, 0xFF);
                                                textBubble.shadowColor = graphics.rgb(0, 0, 0xFF);

                                                textBubble.setupFromId(replyMessageId, 22, 220, 432, 120, 536);
                                                MainGame.initLayout();
                                                giftStep = 50;
                                                break;

                                        case 50: // use item
                                                if (textBubble.isEmpty()) {
                                                        textBubble.reset();
                                                        // The used item is removed only after its message
                                                        // box has closed, and before the score is changed.
                                                        removeInventoryItemAt(selectedItemGroup, giverSprite);

                                                        if (stepTimer == 1) {
                                                                affectionChange = DataTables.giftRecords[giftItemId][3];
                                                                // The score index is giftHeroineId minus 2, so
                                                                // giftHeroineId 2 scores index 0. A neutral outcome
                                                                // still calls addAffection, with 0.
                                                                addAffection(giftHeroineId - 2, affectionChange);
                                                        } else if (stepTimer == 2) {
                                                                affectionChange = DataTables.giftRecords[giftItemId][4];
                                                                addAffection(giftHeroineId - 2, -affectionChange);
                                                        } else {
                                                                affectionChange = 0;
                                                                addAffection(giftHeroineId - 2, 0);
                                                        }

                                                        gameUtil.start(1000);
                                                        giftStep = 60;
                                                }
                                                break;

                                        case 55:
                                                if (gameUtil.isRunning())
                                                        break;

                                                giftStep = 80;
                                                break;
                                        case 60:
                                                if (gameUtil.isRunning())
                                                        break;

                                                giftStep = 90;
                                                break;

                                        case 80:
                                                set_game_touch(10);
                                                giftStep = 100;
                                                break;
                                        case 90:

                                                // Only the path where an item was used sets state to
                                                // 100; the back and empty paths end through
                                                // set_game_touch(10) instead.
                                                state = 100;
                                                giftStep = 100;
                                                break;

                                        case 100:
                                                finished = true;
                                                break;
                                }

                                if (finished) {
                                        globalState = 20;
                                }
                                break;

                        case 350:
                                switch (dateStep) {
                                        case 0: // prepare
                                                partnerCursor = 0;
                                                answerCursor = 0;
                                                timerBlink = 0;
                                                timeLimit = 0;
                                                timeLeft = 0;
                                                msgNum = 0;
                                                questionAnswer = 0;
                                                affectionChange = 0;

                                                dateCandidateCount = 0;
                                                // Players 1 and 2 are candidates when their dateBooked
                                                // is positive; players[0] is never one.
                                                for (int i = 0; i < 2; i++)
                                                        if (players[i + 1].dateBooked > 0)
                                                                dateCandidates[dateCandidateCount++] = i + 1;

                                                // With two candidates the player is asked to pick;
                                                // with one it is taken directly.
                                                if (dateCandidateCount > 1)
                                                {
                                                        set_game_touch(16);
                                                        dateStep = 5;
                                                } else
                                                {
                                                        datePartner = dateCandidates[dateCandidateCount - 1];
                                                        dateStep = 6;
                                                }
                                                break;

                                        case 5:
                                                for (int i = 0; i < 2; i++) {
                                                        if (input.isPressed(keyCodes[i], 2)) {
                                                                sound.playEffect(9);
                                                                partnerCursor = i;
                                                                // holdCounters[0] works as a plain flag here, so the
                                                                // pick is acted on in the same frame as the key.
                                                                holdCounters[0] = 1;
                                                        }
                                                }

                                                if (holdCounters[0] > 0) {
                                                        holdCounters[0] = 0;
                                                        datePartner = dateCandidates[partnerCursor];
                                                        dateStep = 6;
                                                }

                                                break;

                                        case 6:
                                                // cursor.id becomes 22 for player 1 and 23 for
                                                // player 2.
                                                cursor.id = 21 + datePartner;
                                                cursor.frame = 0;
                                                // players[0].dateCardIds is indexed by candidate minus 1,
                                                // and its value is used as a row of dateCardRecords.
                                                int id = players[0].dateCardIds[datePartner - 1];

                                                dateQuestionRow = DataTables.dateCardRecords[id][8];

                                                // dateRecord[0] and dateRecord[1] hold dateQuestionRow and
                                                // dateQuestionRow + 1. The random pick below indexes
                                                // them, so it must return 0 or 1. The picked value
                                                // plus 128 becomes the text id.
                                                for (int i = 0; i < 2; i++)
                                                        dateRecord[i] = dateQuestionRow + i;

                                                id = nextRandom(2);

                                                msgNum = dateRecord[id];
                                                // Both fields get the time limit in frames.
                                                // timeLeft counts down while waiting for a choice
                                                // and timeLimit keeps the start value; a record
                                                // value of 4 gives 60 frames.
                                                timeLimit = timeLeft = DataTables.dateQuestionRecords[dateQuestionRow][1] * 15;

                                                dateStep = 7;
                                                break;

                                        case 7: // split the event text at its "%Q" markers, at most four parts
                                                String text = textBubble.loadMessage(msgNum + 128);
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
                                                // With no markers messages is left as it was, and
                                                // the dialog below shows whatever messages[0]
                                                // already held.
                                                if (partCount > 0) {
                                                        // Part k is the text between the end of marker k-1
                                                        // and marker k, so the text after the last marker is
                                                        // never stored. Example: "A%QB%QC" gives partCount 2
                                                        // and messages {"A", "B"}, and "C" is dropped.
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
                                                                messages[part] = piece;
                                                        }
                                                }
                                                animator.start(6);
                                                dateStep = 10;
                                                break;

                                        case 10:
                                                if (animator.isFinished()) {
                                                        animator.start(5);
                                                        dateStep = 11;
                                                }
                                                break;

                                        case 11:
                                                if (animator.isFinished()) {
                                                        portraitSlideX = 230;
                                                        dateStep = 12;
                                                }
                                                break;

                                        case 12:
                                                // portraitSlideX drops from 230 by 50 per frame (180, 130,
                                                // 80, 30) and is clamped to 0 on the fifth frame.
                                                if ((portraitSlideX -= 50) <= 0) {
                                                        portraitSlideX = 0;
                                                        dateStep = 15;
                                                }
                                                break;

                                        case 15:
                                                String firstPart = messages[0];
                                                textBubble.textColor = graphics.rgb(0xFF, 0xFF, 0xFF);
                                                textBubble.shadowColor = graphics.rgb(0, 0, 0xFF);
                                                textBubble.setupFromText(firstPart, 24, 200, 432, 120, 536);
                                                MainGame.initLayout();
                                                dateStep = 16;
                                                break;

                                        case 16:
                                                if (textBubble.isEmpty()) {
                                                        textBubble.reset();
                                                        set_game_touch(17);
                                                        dateStep = 20;
                                                }
                                                break;

                                        case 20: // count down while waiting for a choice
                                                // timerBlink cycles through 0 to 4.
                                                if (++timerBlink > 4) {
                                                        timerBlink = 0;
                                                }

                                                // Running out of time records questionAnswer 0, meaning
                                                // no answer, and the choice is scored after a
                                                // one-second wait.
                                                if (--timeLeft <= 0) {
                                                        questionAnswer = 0;
                                                        gameUtil.start(1000);
                                                        dateStep = 25;
                                                }

                                                for (int i = 0; i < 3; i++)
                                                {
                                                        if (input.isPressed(keyCodes[i], 2)) {
                                                                sound.playEffect(9);
                                                                answerCursor = i;
                                                                holdCounters[0] = 1;
                                                                disableTouchAreas();
                                                        }
                                                }

                                                // A key pressed on the frame the time runs out still
                                                // counts, because this later assignment sends the
                                                // state straight to 30. questionAnswer becomes 1..3 for
                                                // keys 0..2.
                                                if (holdCounters[0] > 0) {
                                                        questionAnswer = answerCursor + 1;
                                                        dateStep = 30;
                                                }

                                                break;

                                        case 25:
                                                if (!gameUtil.isRunning()) {
                                                        dateStep = 30;
                                                }
                                                break;

                                        case 30: // score the choice
                                                // Column questionAnswer + 2 holds the result of the
                                                // answer: column 2 for no answer, and columns 3 to 5
                                                // for keys 0 to 2. Columns 6 and 7 are the win and
                                                // loss scores.
                                                int[] questionRecord = DataTables.dateQuestionRecords[dateQuestionRow];

                                                dateRecord[3] = questionRecord[questionAnswer + 2];
                                                dateRecord[4] = datePartner + 1;
                                                int winScore = questionRecord[6];
                                                int lossScore = questionRecord[7];
                                                // datePartner 1 or 2 scores index 0 or 1.
                                                int playerIndex = datePartner + 1 - 2;
                                                // Result 0 always wins and 1 always loses. Any other
                                                // value is a player number, and the choice wins only
                                                // when it equals datePartner + 1. dateRecord[5]
                                                // records 0 for a win and 1 for a loss.
                                                if (dateRecord[3] == 0)
                                                {
                                                        dateRecord[5] = 0;
                                                        affectionChange = winScore;
                                                        addAffection(playerIndex, winScore);
                                                } else if (dateRecord[3] == 1)
                                                {
                                                        dateRecord[5] = 1;
                                                        affectionChange = lossScore;
                                                        addAffection(playerIndex, -lossScore);
                                                } else {
                                                        if (dateRecord[3] == datePartner + 1) {
                                                                dateRecord[5] = 0;
                                                                affectionChange = winScore;
                                                                addAffection(playerIndex, winScore);
                                                        } else {
                                                                dateRecord[5] = 1;
                                                                affectionChange = lossScore;
                                                                addAffection(playerIndex, -lossScore);
                                                        }
                                                }

                                                gameUtil.start(1000);
                                                dateStep = 35;
                                                break;

                                        case 35:
                                                if (!gameUtil.isRunning()) {
                                                        animator.start(6);
                                                        dateStep = 40;
                                                }
                                                break;

                                        case 40:
                                                if (animator.isFinished()) {
                                                        animator.start(5);
                                                        dateStep = 41;
                                                }
                                                break;

                                        case 41:
                                                if (animator.isFinished()) {
                                                        dateStep = 80;
                                                }
                                                break;

                                        case 80:
                                                dateStep = 100;
                                                break;

                                        case 100:
                                                sound.playMusic(1, true, false);

                                                finished = true;
                                                break;
                                }

                                if (finished) {
                                        // Only this sub-state machine advances the turn before
                                        // returning to state 20.
                                        advanceTurn();
                                        globalState = 20;
                                }

                                break;

                        case 400:
                                switch (inviteStep) {
                                        case 0: // prepare
                                                inviteCardIndex = 0;
                                                inviteAnswer = 0;
                                                replyMessageId = 0;
                                                tapCursor = 0;
                                                inviteResult = 0;

                                                // A non-zero dateBooked means this sprite already took
                                                // a card, so the menu is skipped after a one-second
                                                // wait.
                                                if (targetSprite.dateBooked == 0) {
                                                        set_game_touch(11);
                                                        inviteStep = 20;
                                                } else {

                                                        gameUtil.start(1000);
                                                        inviteStep = 60;
                                                }
                                                break;

                                        case 20:
                                                if (input.isPressed(keyCodes[3], 2)) { //back
                                                        sound.playEffect(8);
                                                        keyHeld[3] = 1;
                                                }

                                                if (keyHeld[3] > 0) {
                                                        if (++holdCounters[3] > 1) {
                                                                holdCounters[3] = 0;
                                                                keyHeld[3] = 0;

                                                                inviteStep = 80;
                                                        }
                                                }

                                                for (int i = 0; i < 3; i++) {
                                                        if (input.isPressed(keyCodes[i + 4], 2)) { // opt
                                                                inviteCardIndex = i;
                                                                if (tapCursor == inviteCardIndex) {

                                                                        sound.playEffect(9);

                                                                        disableTouchAreas();
                                                                        keyHeld[0] = 1;
                                                                } else {
                                                                        tapCursor = inviteCardIndex;
                                                                }
                                                        }
                                                }

                                                if (keyHeld[0] > 0) { // opt 0
                                                        if (++confirmTicks > 6) {
                                                                keyHeld[0] = 0;
                                                                confirmTicks = 5;

                                                                set_game_touch(9);
                                                                inviteStep = 30; //next
                                                        }
                                                }

                                                break;

                                        case 30:
                                                for (int i = 0; i < 2; i++) {
                                                        if (input.isPressed(keyCodes[i], 2)) { //opt yes,no
                                                                sound.playEffect(9);

                                                                inviteAnswer = i;
                                                                keyHeld[0] = 1;
                                                        }
                                                }

                                                if (keyHeld[0] > 0) {
                                                        if (++holdCounters[0] > 1) {
                                                                keyHeld[0] = 0;
                                                                holdCounters[0] = 0;
                                                        }
                                                }

                                                // When holdCounters[0] starts at 0, the first count
                                                // above leaves it at 1, so the answer is acted on in
                                                // the same frame the key is seen.
                                                if (holdCounters[0] > 0)
                                                {
                                                        if (inviteAnswer == 0) {
                                                                inviteStep = 35;
                                                        } else {
                                                                inviteAnswer = 0;
                                                                set_game_touch(11);
                                                                inviteStep = 20;
                                                        }
                                                }
                                                break;

                                        case 35: // check the cost
                                                int cardId = inviteCards[inviteCardIndex];
                                                inviteCardId = cardId;
                                                // This compares sourceSprite.funds with the unscaled
                                                // cost in column 3. If the funds are lower, a
                                                // one-second wait leads to the back path.
                                                if (sourceSprite.funds < DataTables.dateCardRecords[inviteCardId][3]) {
                                                        gameUtil.start(1000);
                                                        inviteStep = 45;
                                                } else {
                                                        inviteStep = 40;
                                                }
                                                break;

                                        case 40: // use item
                                                cardId = inviteCards[inviteCardIndex];
                                                inviteCardId = cardId;
                                                // lovePercent is a whole percentage: lovePoints 30 and maxLove 40
                                                // give 75. Success needs lovePercent to reach the threshold
                                                // in column inviteHeroineId - 1.
                                                int lovePercent = targetSprite.lovePoints * 100 / targetSprite.maxLove;

                                                stepTimer = DataTables.dateCardRecords[inviteCardId][inviteHeroineId - 1];
                                                // These are the same message offsets as the item
                                                // menu: inviteHeroineId 2 adds 256 and inviteHeroineId 3 adds 384.
                                                int messageOffset = (inviteHeroineId == 2) ? 256 : ((inviteHeroineId == 3) ? 384 : 0);

                                                if (lovePercent >= stepTimer) {
                                                        replyMessageId = messageOffset + 121;
                                                        inviteResult = 1;
                                                } else {
                                                        replyMessageId = messageOffset + 122;
                                                        inviteResult = -1;
                                                }

                                                textBubble.textColor = graphics.rgb(0xFF, 0xFF, 0xFF);
                                                textBubble.shadowColor = graphics.rgb(0, 0, 0xFF);

                                                textBubble.setupFromId(replyMessageId, 22, 220, 432, 120, 536);
                                                MainGame.initLayout();
                                                inviteStep = 50;
                                                break;

                                        case 45:
                                                if (gameUtil.isRunning()) {
                                                        break;
                                                }

                                                inviteStep = 80;
                                                break;

                                        case 50: // use item
                                                if (textBubble.isEmpty()) {
                                                        textBubble.reset();
                                                        if (inviteResult > 0) {
                                                                // priceLevel scales the deducted cost as a percentage: a
                                                                // cost of 200 with priceLevel at 50 deducts 100.
                                                                int cost = DataTables.dateCardRecords[inviteCardId][3] * priceLevel / 100;
                                                                sourceSprite.funds -= cost;

                                                                // inviteHeroineId 2 or 3 stores the card in dateCardIds slot 0 or
                                                                // 1.
                                                                sourceSprite.dateCardIds[inviteHeroineId - 2] = inviteCardId;
                                                                // Marking the sprite makes the prepare step skip the
                                                                // menu for it next time.
                                                                targetSprite.dateBooked = 1;

                                                                // Ids 32 through 40 map to specialDateCards rows 0 through
                                                                // 8.
                                                                if (inviteCardId >= 32 && inviteCardId <= 40) {
                                                                        DataTables.specialDateCards[inviteCardId - 32][2] = 1;
                                                                }

                                                                // calendarMonth is 1-based and indexes monthLengths by calendarMonth
                                                                // - 1. Example: calendarMonth 1, calendarDay 29 and calendarWeekday 3
                                                                // give days 4 and dateDay 33, which rolls over to
                                                                // calendarMonth 2, day 2.
                                                                int days = 7 - calendarWeekday;

                                                                dateMonth = calendarMonth;
                                                                dateDay = calendarDay + days;

                                                                // roll over into the next month
                                                                if (dateDay > monthLengths[calendarMonth - 1]) {
                                                                        dateMonth = calendarMonth + 1;
                                                                        dateDay = dateDay - monthLengths[calendarMonth - 1];
                                                                }

                                                                dateWeekday = calendarWeekday + days;
                                                                if (dateWeekday > 7)
                                                                {
                                                                        dateWeekday = 7;
                                                                }
                                                        }

                                                        // This is reached on success and failure alike, so
                                                        // state becomes 100 either way once the message
                                                        // closes.
                                                        inviteStep = 90;
                                                }

                                                break;

                                        case 60:
                                                if (gameUtil.isRunning())
                                                        break;

                                                inviteStep = 80;
                                                break;

                                        case 80:
                                                set_game_touch(10);
                                                inviteStep = 100;
                                                break;
                                        case 90:

                                                state = 100;
                                                inviteStep = 100;
                                                break;

                                        case 100:
                                                finished = true;
                                                break;
                                }

                                if (finished) {
                                        globalState = 20;
                                }
                                break;

                        case 500:
                                if (updateDiamondPurchase()) {
                                        globalState = 20;
                                }
                                break;

                        case 600:
                                // updateEffects runs every frame before the phase step, including
                                // the frame that finishes it.
                                updateEffects();
                                if (tickState()) {
                                        globalState = 20;
                                }
                                break;

                        case 700:
                                updateEffects();
                                if (updateHeroineAction()) {
                                        globalState = 20;
                                }
                                break;

                        case 800:
                                // globalState is left unchanged here, so updateSaveLoadMenu runs every
                                // frame while it stays 800.
                                updateSaveLoadMenu();
                                break;

                        case 900:
                                if (updateInfoScreen()) {
                                        globalState = 20;
                                }
                                break;

                        case 1000:
                                if (updateEndSequence()) {
                                        // Play mode is re-entered the same way as at start-up,
                                        // with globalState at 10.
                                        setPlayMode(openMode, true);
                                        globalState = 10;
                                }
                                break;

                        case 3000:
                                if (updateGameState()) {
                                        setPlayMode(openMode, true);
                                        globalState = 10;
                                }

                                break;

                        case 4000:
                                handleState();
                                break;

                        case 5000:
                                updateState();
                                break;

                        case 9999:
                                if (updateSpecialEnding()) {
                                        setPlayMode(openMode, true);
                                        globalState = 10;
                                }
                                break;

                }

        }

    /*
     * Draws one frame of the current screen onto the surface.
     */
    public final void drawFrame()
    {
        // A paused frame leaves the surface untouched: nothing is locked, drawn or posted.
        if (stopped) {
            return;
        }
        Graphics graphics = MainGame.graphics;
        SurfaceHolder holder = this.surfaceHolder;
        Canvas canvas;
        // Without a back buffer or a locked canvas nothing is drawn this frame. Exceptions from
        // lockCanvas are swallowed here.
        if (Graphics.canvas == null) {
            canvas = null;
        } else {
            graphics.holder = holder;

            try {
                graphics.lockedCanvas = holder.lockCanvas(null);
            } catch (Exception e) {
            }

            Canvas locked = graphics.lockedCanvas;
            if (locked != null) {
                int width = locked.getWidth();
                int height = graphics.lockedCanvas.getHeight();
                // Graphics.drawing stays true from here until the canvas is posted at the end of
                // the frame.
                Graphics.drawing = true;
                Graphics.screenCanvas = graphics.lockedCanvas;
                Graphics.screenCanvas.clipRect(0, 0, width, height);
                canvas = graphics.lockedCanvas;
            } else {
                canvas = null;
            }
        }

        if (canvas == null) {
            return;
        }

        // frameCaptureState 2 replays Graphics.savedBitmap under the new frame. It only becomes 2 after
        // the capture step at the end of a frame that started with frameCaptureState 1.
        if (frameCaptureState == 2) {
            Graphics.canvas.drawBitmap(Graphics.savedBitmap, 0.0F, 0.0F, null);
        }

        // When busy, or on screen 10, only the menu screen is drawn. Screens 0 and 6000 draw
        // nothing in this chain.
        if (!busy) {
            int state = globalState;
            if (state != 10) {
                if (state == 4000) {
                    if (atTitle) {
                        drawMenuScreen();
                    } else {
                        render();
                    }

                    Bitmap2 title = Assets.getImage(288);
                    MainGame.graphics.drawImage(title, 39, 20);
                    Bitmap2 header = Assets.getImage(298);
                    MainGame.graphics.drawImage(header, 128 - 60, 40);
                    Bitmap2 banner = Assets.getImage(287);
                    // Shift binds looser than minus, so this is (480 - width) >> 1, centred on a
                    // 480-wide screen. For example, width 200 gives x 140.
                    MainGame.graphics.drawImage(banner, 480 - banner.getWidth() >> 1, 40);
                    int[] optionX = new int[]{117, 273, 123, 258};
                    int[] optionY = new int[]{44, 44, 79, 79};
                    Bitmap2 label = Assets.getImage(289);
                    MainGame.graphics.drawImage(label, 90 - 8, 80 + 26);
                    Bitmap2 box = Assets.getImage(292);

                    // Only option positions 2 and 3 get a box. For i = 2 the box is at (123 + 39,
                    // 79 + 27) = (162, 106).
                    for (int i = 2; i < 4; ++i) {
                        MainGame.graphics.drawImage(box, optionX[i] + 29 + 10, optionY[i] + 20 + 7);
                    }

                    Bitmap2 check = Assets.getImage(293);
                    // soundOn picks which of the two boxes gets the check mark, placed 3 pixels
                    // right and 2 down inside it.
                    if (soundOn) {
                        MainGame.graphics.drawImage(check, optionX[2] + 29 + 10 + 3, optionY[2] + 20 + 7 + 2);
                    } else {
                        MainGame.graphics.drawImage(check, optionX[3] + 29 + 10 + 3, optionY[3] + 20 + 7 + 2);
                    }

                    Bitmap2 onLabel = Assets.getImage(290);
                    MainGame.graphics.drawImage(onLabel, 226 - 7, 80 + 12);
                    Bitmap2 offLabel = Assets.getImage(291);
                    MainGame.graphics.drawImage(offLabel, 363 - 10, 80 + 11);
                    Bitmap2 bar = Assets.getImage(294);
                    MainGame.graphics.drawImage(bar, 86, 80 + 90);
                    Bitmap2 slider = Assets.getImage(295);
                    // The slider x is 106 + volumeSliderOffset, so volumeSliderOffset is a pixel offset along the
                    // bar.
                    MainGame.graphics.drawImage(slider, 59 + 52 + volumeSliderOffset - 5, 80 + 86);
                    Bitmap2 leftButton = Assets.getImage(296);
                    // scale[0] and scale[1] zoom the left and right buttons independently.
                    Graphics.drawScaled(leftButton, 89, 160 + 80, scale[0], scale[0]);
                    Bitmap2 rightButton = Assets.getImage(297);
                    Graphics.drawScaled(rightButton, 309, 160 + 80, scale[1], scale[1]);
                } else if (state == 5000) {
                    Bitmap2 background = Assets.getImage(282);
                    // Centred horizontally and bottom-aligned to the 320-pixel height.
                    MainGame.graphics.drawImage(background, 480 - background.getWidth() >> 1, 320 - background.getHeight());
                    int hits = hitCount;
                    float zoom;
                    // hitCount 1 draws both figures, and a negative hitCount draws only a
                    // different right-hand image. hitCount 0 or above 1 draws just the background.
                    // Each zoom grows 0.1 per count, so leftZoomSteps = 3 gives 1.3.
                    if (hits == 1) {
                        Bitmap2 leftImage = Assets.getImage(278);
                        zoom = 1.0F + 0.1F * (float) leftZoomSteps;
                        Graphics.drawScaled(leftImage, 0, 260, zoom, zoom);
                        Bitmap2 rightImage = Assets.getImage(281);
                        zoom = 1.2F + 0.1F * (float) rightZoomSteps;
                        Graphics.drawScaled(rightImage, 340, 260, zoom, zoom);
                    } else if (hits < 0) {
                        Bitmap2 rightImage = Assets.getImage(280);
                        zoom = 1.0F + 0.1F * (float) rightZoomSteps;
                        Graphics.drawScaled(rightImage, 340, 260, zoom, zoom);
                    }
                } else if (state != 6000 && state != 0) {
                    if (state == 5) {
                        // drawPhase runs 0 to 3: set up the splash, start the ad loader, wait for
                        // the fade, then load the interstitial and finish. Case 0 and the fade
                        // below run in the same frame because splashFader is set first.
                        switch (drawPhase) {
                            case 0:
                                Log.d("SplashLogo", "from splash logo:");
                                splashFader = new DataStream();
                                DataStream.timer = 0;
                                DataStream.state = 0;
                                DataStream.flags = 0;
                                DataStream.alpha = 255;
                                ++drawPhase;
                                break;
                            case 1:
                                sound.playMusic(28, false, false);
                                if (adsManager.enabled && adsManager.active) {
                                    // AdManager.bannerLoaderRunning is static, so the loader thread starts
                                    // at most once while the flag stays set, even if the splash
                                    // runs again.
                                    if (!AdManager.bannerLoaderRunning) {
                                        AdManager.bannerLoaderRunning = true;
                                        new AdLoaderThread(adsManager).start();
                                    }
                                }
                                drawPhase = 2;
                                break;
                            case 2:
                                // Bit 1 of DataStream.flags is set by the fade once the overlay is
                                // back at full alpha. Until then this phase only waits.
                                if ((DataStream.flags & 1) != 0) {
                                    if (adsManager.enabled && !AdManager.refreshing) {
                                        AdManager.refreshing = true;
                                        new BannerLoadThread(adsManager).start();
                                    }
                                    ++drawPhase;
                                    break;
                                }
                                break;
                            case 3:
                                adsManager.loadInterstitial();
                                // Clearing splashFader skips the logo drawing below in this same
                                // frame.
                                splashFader = null;
                                finished = true;
                        }

                        if (splashFader != null) {
                            Graphics logoPainter = MainGame.graphics;
                            int width = Graphics.screenWidth;
                            int height = Graphics.screenHeight;
                            // 16777215 is 0xFFFFFF, a white fill behind the logo.
                            Graphics.fillRect(0, 0, width, height, 16777215);
                            // fade out, hold, fade in, hold
                            switch (DataStream.state) {
                                // With steps of 30 from 255, each fade takes 9 frames (255 - 9 *
                                // 30 = -15, clamped to 0), and each hold lasts 30 frames. State
                                // 100 matches no case, so the machine stops there.
                                case 0:
                                    DataStream.state = 10;
                                    DataStream.alpha = 255;
                                    break;
                                case 10:
                                    DataStream.alpha -= 30;
                                    if (DataStream.alpha <= 0) {
                                        DataStream.alpha = 0;
                                        DataStream.state = 20;
                                        DataStream.timer = 30;
                                    }
                                    break;
                                case 20:
                                    DataStream.timer -= 1;
                                    if (DataStream.timer <= 0) {
                                        DataStream.state = 30;
                                    }
                                    break;
                                case 30:
                                    DataStream.alpha += 30;
                                    if (DataStream.alpha >= 255) {
                                        DataStream.alpha = 255;
                                        DataStream.state = 35;
                                        DataStream.timer = 30;
                                        DataStream.flags |= 1;
                                    }
                                    break;
                                case 35:
                                    DataStream.timer -= 1;
                                    if (DataStream.timer <= 0) {
                                        DataStream.state = 100;
                                    }
                            }

                            Bitmap2 logo = Assets.getImage(129);
                            logoPainter.drawImage(logo, (Graphics.screenWidth - logo.getWidth()) / 2, (Graphics.screenHeight - logo.getHeight()) / 2);
                            // The overlay is drawn with DataStream.alpha. Alpha is then put back
                            // to 255 so later draws are not faded.
                            Graphics.setAlpha(DataStream.alpha);
                            logoPainter.drawImage(Assets.getImage(180), 0, 0);
                            Graphics.setAlpha(255);
                            int flags = DataStream.flags;
                            // Until bit 2 is set, this steps through DataStream.frames. A zero
                            // entry moves to the next index and restarts a 30-frame timer. A
                            // nonzero entry counts the timer down and drops back to index 0 when
                            // it runs out. Reaching index 8 sets bit 2, so frames needs at least 8
                            // entries.
                            if ((flags & 2) == 0) {
                                int frameIndex = DataStream.frameIndex;
                                if (DataStream.frames[frameIndex] == 0) {
                                    frameIndex = DataStream.frameIndex + 1;
                                    DataStream.frameIndex = frameIndex;
                                    DataStream.frameTimer = 30;
                                    if (frameIndex == 8) {
                                        DataStream.flags = flags | 2;
                                        DataStream.frameIndex = 0;
                                    }
                                } else {
                                    int frameTimer = DataStream.frameTimer;
                                    if (frameTimer > 0) {
                                        frameTimer += -1;
                                        DataStream.frameTimer = frameTimer;
                                    }

                                    if (DataStream.frameTimer == 0) {
                                        DataStream.frameIndex = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        switch (state) {
                            case 18:
                                drawOpening();
                                break;
                            case 300:
                                drawGiftScreen();
                                break;
                            case 350:
                                drawDateScreen();
                                break;
                            case 400:
                                drawInviteScreen();
                                break;
                            case 500:
                                drawDiamondPurchase();
                                break;
                            case 600:
                                drawMenus();
                                break;
                            case 700:
                                drawHeroineAction();
                                break;
                            case 800:
                                drawScreen();
                                break;
                            case 900:
                                drawInfoScreen();
                                break;
                            default:
                                // Screen 20 uses updateScreen only once ready is set. Before that,
                                // and for any other unlisted screen, it renders and draws the
                                // message box.
                                if (state == 20 && readyFlag) {
                                    updateScreen();
                                } else {
                                    render();
                                    messageBox.draw();
                                }
                                break;
                        }
                    }
                }
            } else {
                drawMenuScreen();
            }
        } else {
            drawMenuScreen();
        }

        int screen = globalState;
        if (screen == 1000) {
            int[] shakeX = new int[]{0, 0, 5, 5, 0};
            int[] shakeY = new int[]{0, -5, -5, 0, 0};
            // stageEndFrame indexes the five-entry shake tables, so it must stay within 0..4.
            if (stageEndStep > 0) {
                if (stageEndReason == 0) {
                    Bitmap2 marker = Assets.getImage(158);
                    int frame = stageEndFrame;
                    MainGame.graphics.drawImage(marker, shakeX[frame] + 102, stageEndOffset + 69 + shakeY[frame]);
                } else {
                    Bitmap2 marker = Assets.getImage(159);
                    int frame = stageEndFrame;
                    MainGame.graphics.drawImage(marker, shakeX[frame] + 105, stageEndOffset + 66 + shakeY[frame]);
                }
            }
        } else if (screen == 9999) {
            // On screen 9999, endingStep selects the scene: 1..3 draws a tiled background, 4..25 draws
            // the figures with a black bar, and above 25 draws the scrolling text.
            int phase = endingStep;
            if (phase > 0 && phase <= 3) {
                // endingBgFrame wraps back to 0 past 3, so only 0..3 are passed on.
                if (endingBgFrame > 3) {
                    endingBgFrame = 0;
                }

                Bitmap2 tile = Assets.getImage(160 + endingBgFrame);
                // The 5x5 grid of 124-pixel tiles covers 620x620, more than the 480x320 screen.
                for (int column = 0; column < 5; column++) {
                    for (int row = 0; row < 5; row++) {
                        MainGame.graphics.drawImage(tile, column * 124, row * 124);
                    }
                }
            }

            phase = endingStep;
            if (phase > 3 && phase <= 25) {
                Bitmap2 scene = Assets.getImage(149);
                Graphics.drawScaled(scene, -80, 0, 0.8F, 1.0F);
                int frame = endingVariant;
                if (frame == 0) {
                    Bitmap2 backdrop = Assets.getImage(257);
                    Graphics.drawScaled(backdrop, -28, -100, 0.8F, 0.8F);
                    Bitmap2 figure = Assets.getImage(258);
                    Graphics.drawScaled(figure, endingOffsetX + 13, endingOffsetY - 65, 0.8F, 0.8F);
                } else if (frame == 1) {
                    Bitmap2 backdrop = Assets.getImage(257);
                    Graphics.drawScaled(backdrop, -28, -100, 0.8F, 0.8F);
                    Bitmap2 figure = Assets.getImage(259);
                    Graphics.drawScaled(figure, endingOffsetX + 43, endingOffsetY - 28, 0.8F, 0.8F);
                } else if (frame == 2) {
                    Bitmap2 backdrop = Assets.getImage(260);
                    Graphics.drawScaled(backdrop, 0, -60, 0.8F, 0.8F);
                    Bitmap2 figure = Assets.getImage(258);
                    Graphics flipPainter = MainGame.graphics;
                    int drawX = endingOffsetX - 300;
                    int drawY = endingOffsetY - 40;
                    // horizontally mirrored, scaled draw clipped to 418x572
                    if (figure != null) {
                        int left = drawX + Graphics.translateX;
                        int top = drawY + Graphics.translateY;
                        if (left + 418 > 0 && top + 572 > 0 && left < Graphics.screenWidth && top < Graphics.screenHeight) {
                            // The source is capped at 418x572 and its offset stays 0. For example,
                            // a 500x400 image uses a 418x400 source.
                            int width = figure.getWidth();
                            int height = figure.getHeight();
                            int overWidth = 418 - width;
                            int clipWidth = 418;
                            if (overWidth > 0) {
                                clipWidth = 418 - overWidth;
                                if (clipWidth <= 0) {
                                    clipWidth = 0;
                                }
                            }
                            int overHeight = 572 - height;
                            int clipHeight = 572;
                            if (overHeight > 0) {
                                clipHeight = 572 - overHeight;
                                if (clipHeight <= 0) {
                                    clipHeight = 0;
                                }
                            }
                            int srcX;
                            if (0 + clipWidth >= width) {
                                srcX = width - clipWidth;
                            } else {
                                srcX = 0;
                            }
                            int srcY;
                            if (clipHeight + 0 >= height) {
                                srcY = height - clipHeight;
                            } else {
                                srcY = 0;
                            }
                            if (srcX < 0) {
                                srcX = 0;
                            }
                            if (srcY < 0) {
                                srcY = 0;
                            }
                            if (clipWidth <= width) {
                                width = clipWidth;
                            }
                            if (clipHeight <= height) {
                                height = clipHeight;
                            }
                            // growX and growY are negative ((int)(w * 0.8) - w, halved). The
                            // destination shrinks by that much on each side, giving 80% size
                            // centred on the source rectangle. Width 400 gives growX -40 and a
                            // 320-pixel-wide destination.
                            int growX = (int) (width * 0.8F) - width >> 1;
                            int growY = (int) (height * 0.8F) - height >> 1;
                            flipPainter.srcRect.set(srcX, srcY, srcX + width, srcY + height);
                            flipPainter.dstRect.set(left - growX, top - growY, left + width + growX, top + height + growY);
                            // save and restore keep the mirror from reaching later draws. Under
                            // scale(-1, 1), a destination x of d is drawn at -d.
                            Graphics.canvas.save();
                            Graphics.canvas.scale(-1.0F, 1.0F);
                            Graphics.canvas.drawBitmap(figure.bitmap, flipPainter.srcRect, flipPainter.dstRect, Graphics.bitmapPaint);
                            Graphics.canvas.restore();
                        }
                    }
                    Bitmap2 partner = Assets.getImage(259);
                    Graphics.drawScaled(partner, endingOffsetX + 200, endingOffsetY - 15, 0.8F, 0.8F);
                }
                Graphics.fillRect(0, endingBarOffset + 250, 480, 70, Graphics.rgb(0, 0, 0));
            }

            if (endingStep > 25) {
                Graphics.fillRect(0, 0, 480, 320, Graphics.rgb(0, 0, 0));
                int outline = Graphics.rgb(0, 0, 255);
                Graphics.textStyle = 6;
                Graphics.textStyleColor = outline;
                // The title rises one pixel for each unit of creditsScroll.
                int textY = 320 - creditsScroll;
                // titleLinesShown keeps the result of drawing the title. The subtitle is drawn at y 160 only
                // when that result is 0 and titleShown is nonzero.
                if ((titleLinesShown = Graphics.drawWrappedText(titleText, 480, 0, 80, 0, textY, Graphics.rgb(255, 255, 255), 1)) == 0 && titleShown != 0) {
                    int secondOutline = Graphics.rgb(0, 0, 255);
                    Graphics.textStyle = 6;
                    Graphics.textStyleColor = secondOutline;
                    Graphics.drawWrappedText(subtitleText, 480, 0, 80, 0, 160, Graphics.rgb(255, 255, 255), 1);
                }
            }
        }

        // Screen 5 skips this pass. The call after the text bubble runs on every screen, so other
        // screens draw effects twice per frame.
        if (globalState != 5) {
            animator.drawEffects();
        }

        if (!busy) {
            int current = globalState;
            // The text bubble is drawn only on these screens and never while busy.
            if (current == 20 || current == 300 || current == 350 || current == 400 || current == 9999 || current == 18) {
                TextBubble bubble = textBubble;
                int flags = bubble.flags;
                // Bit 0x1000000 hides the bubble. It is set when finished text is dismissed.
                if ((0x1000000 & flags) == 0) {
                    String text = bubble.text;
                    if (text != null) {
                        int color = bubble.textColor;
                        int shadow = bubble.shadowColor;
                        int index = bubble.pageStart;
                        int left = bubble.offsetX;
                        int baseY = bubble.offsetY;
                        // Flag 2 centres horizontally as (bufferWidth - (x + width)) >> 1, so 480
                        // - (0 + 400) gives 40. Flag 4 does the same vertically.
                        if ((flags & 2) != 0) {
                            left = Graphics.bufferWidth - (left + bubble.width) >> 1;
                        }
                        int top = (flags & 4) != 0 ? Graphics.bufferHeight - (baseY + bubble.height) >> 1 : baseY;
                        // Flag 0x20000 opens the box to full width at once.
                        if ((0x20000 & flags) != 0) {
                            bubble.cols = bubble.initialCols;
                        }
                        // Flags 0x10/0x20 and 0x40 each widen the box by 2 columns per frame up to
                        // maxColumns, so with both set it grows by 4. With 0x40 the box is
                        // recentred at 12 pixels per column.
                        if ((flags & 0x30) != 0) {
                            int columns = bubble.cols += 2;
                            int maxColumns = bubble.initialCols;
                            if (columns >= maxColumns) {
                                bubble.cols = maxColumns;
                            }
                        }
                        if ((flags & 0x40) != 0) {
                            int columns = bubble.cols += 2;
                            int maxColumns = bubble.initialCols;
                            if (columns >= maxColumns) {
                                bubble.cols = maxColumns;
                            }
                            left = Graphics.bufferWidth - bubble.cols * 12 >> 1;
                        }
                        // With 0x20 the right edge stays fixed and the box grows leftwards.
                        // maxColumns 20 with bubble.cols 10 puts it 120 pixels right of left.
                        int boxX = (flags & 0x20) != 0 ? left + (bubble.initialCols - bubble.cols) * 12 : left;
                        short paddingX = bubble.spacingX;
                        int penX = boxX + paddingX;
                        short paddingY = bubble.spacingY;
                        int penY = top + paddingY;
                        // right is the text limit: the box width minus twice paddingX. bottom
                        // leaves paddingY free at the bottom.
                        int right = bubble.width + boxX - (paddingX << 1);
                        int bottom = bubble.height + top - paddingY;
                        bubble.endTime = GameUtil.tickCount;
                        int boxFlags = bubble.flags;
                        // Flags 0x8000000 and 0x80 change only the last drawFrame argument. An
                        // unframed bubble draws the cursor at a fixed offset from its own x and y
                        // rather than from boxX.
                        if ((boxFlags & 0x8000000) == 0 && (boxFlags & 0x80) == 0) {
                            if (bubble.framed) {
                                bubble.drawFrame(boxX + 4, top, bubble.cols, bubble.rows, 1);
                            } else {
                                TextBubble.drawCursor(bubble.offsetX + bubble.width - 20, bubble.offsetY + bubble.height - 57);
                            }
                        } else if (bubble.framed) {
                            bubble.drawFrame(boxX + 4, top, bubble.cols, bubble.rows, 0);
                        } else {
                            TextBubble.drawCursor(bubble.offsetX + bubble.width - 20, bubble.offsetY + bubble.height - 57);
                        }

                        char[] chars = text.toCharArray();
                        int length = text.length();
                        // Each frame restarts at pageStart, the first character of the current
                        // page, and redraws everything up to revealIndex at once. Past revealIndex
                        // it reveals at most one new character per revealInterval frames.
                        while (true) {
                            // reveal one more character only after the delay runs out
                            if (index > bubble.revealIndex) {
                                // Zeroing the delay makes the decrement reach -1, so every
                                // remaining character is revealed in the same frame.
                                if ((bubble.flags & 0x20000) != 0) {
                                    bubble.revealDelay = 0;
                                }
                                if (--bubble.revealDelay > 0) {
                                    break;
                                }
                                bubble.revealDelay = bubble.revealInterval;
                                bubble.revealIndex = index;
                            }
                            // 0x4000000 means the page is full and waiting, which ends instant
                            // mode (0x20000). If 0x8000000 is also set, the next page starts at
                            // revealIndex with the pen back at the padded top-left. The mask
                            // 0xf3ffffff clears both 0x4000000 and 0x8000000.
                            int pageFlags = bubble.flags;
                            if ((0x4000000 & pageFlags) != 0) {
                                int cleared = pageFlags & ~0x20000;
                                bubble.flags = cleared;
                                if ((cleared & 0x8000000) != 0) {
                                    index = bubble.pageStart = bubble.revealIndex;
                                    penX = bubble.spacingX + boxX;
                                    penY = bubble.spacingY + top;
                                    bubble.startTime = bubble.endTime;
                                    bubble.flags = cleared & 0xf3ffffff;
                                }
                            }
                            int endFlags = bubble.flags;
                            // The end-of-text bit is swapped for 0x10000000 plus the instant bit
                            // 0x20000. revealIndex is pulled back to pageStart so the next frame
                            // redraws the whole last page at once.
                            if ((endFlags & 0x2000000) != 0) {
                                bubble.revealIndex = bubble.pageStart;
                                bubble.flags = 0xfdffffff & endFlags | 0x10020000;
                                break;
                            }
                            // While finished, 0x20000 is forced every frame. The text is dropped
                            // only when 0x8000000 is set and 0x200000 is clear. The mask
                            // 0xe5fdffff then clears 0x10000000, 0x8000000, 0x2000000 and 0x20000.
                            if ((0x10000000 & endFlags) != 0) {
                                int raised = 0x20000 | endFlags;
                                bubble.flags = raised;
                                if ((raised & 0x8000000) != 0 && (0x200000 & raised) == 0) {
                                    bubble.text = null;
                                    bubble.startTime = bubble.endTime;
                                    bubble.flags = (raised | 0x1000000) & 0xe5fdffff;
                                    break;
                                }
                            }
                            char ch;
                            if (index < length) {
                                ch = chars[index];
                            } else {
                                ch = '\0';
                            }
                            // Running past the text, or a literal '\0' inside it, sets the end
                            // bit. The next pass of the loop handles it and stops.
                            if (ch == '\0') {
                                bubble.flags |= 0x2000000;
                                continue;
                            }
                            // Tab, backspace and U+FEFF are skipped without drawing or moving the
                            // pen.
                            if (ch != '\t' && ch != '\b' && ch != '\ufeff') {
                                if (ch == '%') {
                                    // markup code: %N/%Q new line, %I/%T consumed once, %C colour, %P page break
                                    bubble.revealDelay = 0;
                                    // A '%' as the last character ends the loop before the end bit
                                    // is set.
                                    int codeIndex = index + 1;
                                    if (codeIndex >= length) {
                                        break;
                                    }
                                    char code = chars[codeIndex];
                                    if (code != 'N' && code != 'Q') {
                                        int skip;
                                        if (code == 'I') {
                                            // chars is a fresh copy from toCharArray, so the
                                            // lowercase rewrite never reaches bubble.text. The
                                            // next frame sees the uppercase code again.
                                            chars[codeIndex] = 'i';
                                            index += 2;
                                            char digitHigh = chars[index];
                                            char digitLow = chars[index + 1];
                                            skip = 2;
                                        } else if (code != 'i') {
                                            if (code == 'T') {
                                                chars[codeIndex] = 't';
                                                index += 2;
                                                // %T spans three characters, and its digit sets
                                                // speakerId, so "%T3" gives 3.
                                                TextBubble.speakerId = chars[index] - 48;
                                                skip = 1;
                                            } else {
                                                if (code != 't') {
                                                    if (code == 'C') {
                                                        int colorIndex = index + 2;
                                                        if (colorIndex >= length) {
                                                            break;
                                                        }
                                                        char digit = chars[colorIndex];
                                                        int paletteIndex = digit - 48;
                                                        // %C spans three characters, and its digit picks the
                                                        // same index in palette and paletteAlt, so "%C2"
                                                        // uses index 2.
                                                        color = TextBubble.palette[paletteIndex];
                                                        shadow = TextBubble.paletteAlt[paletteIndex];
                                                        index += 3;
                                                        continue;
                                                    }
                                                    if (code == 'P') {
                                                        int pauseFlags = bubble.flags;
                                                        // %P ends the page even with room left. The first
                                                        // time, it puts revealIndex just past the code and
                                                        // marks the page full. While waiting it only breaks.
                                                        if ((pauseFlags & 0x4000000) == 0) {
                                                            index += 2;
                                                            bubble.revealIndex = index;
                                                            bubble.flags = pauseFlags | 0x4000000;
                                                        }
                                                        break;
                                                    }
                                                    // Any other code is passed over with its '%'.
                                                    index += 2;
                                                    continue;
                                                }
                                                skip = 2;
                                            }
                                        } else {
                                            // %i and %t skip only the two code characters.
                                            skip = 2;
                                        }
                                        index += skip;
                                        continue;
                                    }
                                    // %N and %Q start a new line. If another line would not fit
                                    // above bottom, the page is marked full with revealIndex after
                                    // the code.
                                    penX = boxX + bubble.spacingX;
                                    int lineHeight = bubble.lineHeight;
                                    penY += lineHeight;
                                    index += 2;
                                    if (penY >= bottom - lineHeight) {
                                        bubble.revealIndex = index;
                                        bubble.flags |= 0x4000000;
                                        break;
                                    }
                                } else {
                                    int outline = bubble.outlineStyle;
                                    int drawX = Graphics.translateX + penX;
                                    int drawY = Graphics.translateY + penY;
                                    int charX = drawX + 0;
                                    int charY = drawY + Graphics.fontAscent;
                                    // Style 3 shadows below and below-right. Style 6 shadows
                                    // above, left and along the row below. Style 8 draws the glyph
                                    // at x and x+1 inside a shadow ring. Any other value draws the
                                    // plain glyph.
                                    if (outline == 3) {
                                        // Only the RGB bits of color and shadow are used; alpha
                                        // comes from Graphics.alphaMask.
                                        Graphics.textPaint.setColor(shadow & 0xffffff | Graphics.alphaMask);
                                        int shadowY = charY + 1;
                                        Graphics.drawChar(ch, charX, shadowY);
                                        Graphics.drawChar(ch, charX + 1, shadowY);
                                        Graphics.textPaint.setColor(0xffffff & color | Graphics.alphaMask);
                                        Graphics.drawChar(ch, charX, charY);
                                    } else if (outline == 6) {
                                        Graphics.textPaint.setColor(shadow & 0xffffff | Graphics.alphaMask);
                                        Graphics.drawChar(ch, charX, charY - 1);
                                        int leftX = charX - 1;
                                        Graphics.drawChar(ch, leftX, charY);
                                        int belowY = charY + 1;
                                        Graphics.drawChar(ch, leftX, belowY);
                                        Graphics.drawChar(ch, charX, belowY);
                                        Graphics.drawChar(ch, charX + 1, belowY);
                                        Graphics.textPaint.setColor(0xffffff & color | Graphics.alphaMask);
                                        Graphics.drawChar(ch, charX, charY);
                                    } else if (outline == 8) {
                                        Graphics.textPaint.setColor(shadow & 0xffffff | Graphics.alphaMask);
                                        int rightX = charX + 1;
                                        Graphics.drawChar(ch, rightX, charY);
                                        int leftX = charX - 1;
                                        Graphics.drawChar(ch, leftX, charY);
                                        int aboveY = charY - 1;
                                        Graphics.drawChar(ch, leftX, aboveY);
                                        Graphics.drawChar(ch, charX, aboveY);
                                        Graphics.drawChar(ch, charX + 2, charY);
                                        int belowY = charY + 1;
                                        Graphics.drawChar(ch, charX, belowY);
                                        Graphics.drawChar(ch, rightX, belowY);
                                        Graphics.textPaint.setColor(0xffffff & color | Graphics.alphaMask);
                                        Graphics.drawChar(ch, charX, charY);
                                        Graphics.drawChar(ch, rightX, charY);
                                    } else {
                                        Graphics.textPaint.setColor(color & 0xffffff | Graphics.alphaMask);
                                        Graphics.drawChar(ch, charX, charY);
                                    }
                                    index++;
                                    int advance = (int) Graphics.textPaint.measureText("" + ch);
                                    // If the glyph just drawn reached right, the pen moves to the
                                    // next line instead of advancing. The last glyph on a line can
                                    // therefore cross right.
                                    if (penX >= right - advance) {
                                        penX = bubble.spacingX + boxX;
                                        int lineHeight = bubble.lineHeight;
                                        penY += lineHeight;
                                        // A wrap that leaves no room for another line marks the
                                        // page full.
                                        if (penY >= bottom - lineHeight) {
                                            bubble.revealIndex = index;
                                            bubble.flags |= 0x4000000;
                                            break;
                                        }
                                    } else {
                                        penX = advance + penX;
                                    }
                                }
                            } else {
                                index++;
                            }
                        }
                    }
                }
            }
        }

        animator.drawEffects();
        // The capture runs after all drawing, so it includes the text and effects. From the next
        // frame on, frameCaptureState 2 replays it.
        if (frameCaptureState == 1) {
            Graphics.saveCanvas.drawBitmap(Graphics.frameBitmap, 0.0F, 0.0F, null);
            frameCaptureState = 2;
        }

        Graphics output = MainGame.graphics;
        // The bufferWidth x bufferHeight frame is scaled to targetWidth x targetHeight and shifted
        // down by offsetY. The black fill covers the bands the image leaves.
        if (Graphics.canvas != null && output.lockedCanvas != null) {
            output.srcRect.set(0, 0, Graphics.bufferWidth, Graphics.bufferHeight);
            int targetWidth = Graphics.targetWidth;
            int targetHeight = Graphics.targetHeight;
            int offsetY = Graphics.bannerOffset;
            output.dstRect.set(0, offsetY, targetWidth + 0, targetHeight + offsetY);
            if (Graphics.frameBitmap != null) {
                Graphics.screenCanvas.drawRGB(0, 0, 0);
                Graphics.screenCanvas.drawBitmap(Graphics.frameBitmap, output.srcRect, output.dstRect, null);
            }

            // Graphics.drawing is cleared only after this post.
            output.holder.unlockCanvasAndPost(output.lockedCanvas);
            Graphics.drawing = false;
        }

        if (networkConnected != 0) {
            // adBannerHeight takes the banner height to use as the screen offset.
            adBannerHeight = adsManager.bannerHeight;
            // Elapsed seconds are taken modulo 60, so this is true from 11 to 59 seconds after
            // lastNetworkTime. It is false for 0..10 and again for 60..70.
            if ((System.currentTimeMillis() - lastNetworkTime) / 1000L % 60L > 10L) {
                AdManager ads = adsManager;
                boolean shown = ads.enabled && ads.bannerShown;

                if (!shown) {
                    // A bannerLoadState below 3 shows the banner and shifts the screen by its
                    // height. 3 or more hides it and restores offset 0. Resetting lastNetworkTime
                    // makes the next toggle wait at least 11 seconds.
                    if (ads.bannerLoadState < 3) {
                        ads.showBannerAsync();
                        Graphics.setBannerHeight(adBannerHeight);
                    } else {
                        ads.hideBannerAsync();
                        Graphics.setBannerHeight(0);
                    }

                    lastNetworkTime = System.currentTimeMillis();
                }
            }

            AdManager ads = adsManager;
            // The offset is reapplied every frame so it follows the banner state between toggles.
            boolean showing = ads.enabled && ads.active && ads.bannerLoadState != 0 && ads.bannerVisible;

            if (showing) {
                if (ads.bannerLoadState < 3) {
                    Graphics.setBannerHeight(adBannerHeight);
                } else {
                    ads.hideBannerAsync();
                    Graphics.setBannerHeight(0);
                }
            } else {
                Graphics.setBannerHeight(0);
            }
        }
    }

	public final void drawOpening() {
		render();
		if (openingStep == 15) {
			drawTiledFrame(43, 60, 76, 15, 7);
		}
		int state = openingStep;
		if (state == 20 || state == 21) {
			drawTiledFrame(43, 144, 64, 8, 8);
			Assets.drawSprite(8, 0, 181, 54, 0);
			int[] frameIds = {21, 31, 32};
			int[] faceX = {172, 227, 272};
			for (int i = 0; i < 3; i++) {
				if (openingStep == 21) {
					// On screen 21, each level and face is placed by rankPlayers, 45 pixels apart.
					// Screen 20 uses a fixed position per index and an animated face.
					drawNumber(rankPlayers[i] * 45 + 192, 94, rankValues[i], 3, 0, 2);
					Bitmap2 bitmap = Assets.getImage(62);
					graphics.drawFrame(bitmap, rankRolls[i], 22, 22, rankPlayers[i] * 45 + 184, 114);
				} else {
					Bitmap2 bitmap = Assets.getImage(62);
					graphics.drawFrame(bitmap, nextRandom(6), 22, 22, i * 45 + 184, 114);
				}
				Assets.drawSprite(frameIds[i], 0, i * 45 + 194, 194, 0);
				Bitmap2 face = Assets.getImage(309 + i);
				graphics.drawImage(face, faceX[i], 204);
			}
		}
		if (openingStep == 30) {
			Bitmap2 bitmap = Assets.getImage(63);
			graphics.drawImage(bitmap, 169, 70);
		}
		if (openingStep == 40) {
			Bitmap2 bitmap = Assets.getImage(67);
			graphics.drawImage(bitmap, 169, 70);
		}
	}

	// 세이브 슬롯을 읽어 상태를 복원, 실패하면 0
	public final int loadGame(int slot) {
		try {
			byte[] data = new byte[4096];
			StringBuffer buffer = textBuffer;
			buffer.delete(0, buffer.length());
			textBuffer.append("save71_").append(slot);
			if (!InputState.open(textBuffer.toString())) {
				return 0;
			}
			InputState.readRecord(4096, data);
			int result = InputState.readInt(0, data);
			calendarYear = savedYear[slot] = InputState.readInt(4, data);
			calendarMonth = savedMonth[slot] = InputState.readInt(8, data);
			calendarDay = savedDay[slot] = InputState.readInt(12, data);
			calendarWeekday = savedWeekday[slot] = InputState.readInt(16, data);
			daysLeft = savedDaysLeft[slot] = InputState.readInt(20, data);
			priceLevel = InputState.readInt(24, data);
			landValuePercent = InputState.readInt(28, data);
			rateTurnsLeft = InputState.readInt(32, data);
			playerCount = InputState.readInt(36, data);
			// The save layout is fixed and must match the writer byte for byte: a 40-byte header
			// of ten ints (offsets 0 to 36), then the unit records from offset 40.
			int offset = 40;
			exitChoiceCount = 0;
			gameMenuOpen = false;
			GameUtil.reset();
			// Fresh units are created before the init calls and before the record loop fills them,
			// so no field from an earlier game carries over.
			for (int n = 2; n >= 0; n--) {
				players[n] = new SpriteState();
			}
			resetBoard();
			resetTurnOrder();
			loadMap();
			// Each unit record is 88 bytes. A type 1 unit adds 22 bytes of spells (110 in all),
			// and a type above 1 adds 16 bytes of AI fields (104 in all). Reading one field out of
			// order shifts every later offset.
			for (int n = 0; n < playerCount; n++) {
				players[n].roleId = InputState.readShort(offset, data);
				offset += 2;
				players[n].profileId = InputState.readShort(offset, data);
				offset += 2;
				players[n].tileX = InputState.readInt(offset, data);
				offset += 4;
				players[n].tileY = InputState.readInt(offset, data);
				offset += 4;
				players[n].faceDirection = InputState.readInt(offset, data);
				offset += 4;
				players[n].buffer.frame = InputState.readInt(offset, data);
				offset += 4;
				players[n].roleFlags = InputState.readInt(offset, data);
				offset += 4;
				players[n].drawFlags = InputState.readInt(offset, data);
				offset += 4;
				players[n].statusBits = InputState.readInt(offset, data);
				offset += 4;
				SpriteState player = players[n];
				player.stepsLeft = data[offset];
				offset++;
				player.startRewardFlag = data[offset];
				offset++;
				player.funds = InputState.readInt(offset, data);
				offset += 4;
				players[n].diamondCount = InputState.readInt(offset, data);
				offset += 4;
				players[n].salaryReceived = InputState.readInt(offset, data);
				offset += 4;
				players[n].cardCount = InputState.readShort(offset, data);
				offset += 2;
				for (int k = 0; k < 10; k++) {
					players[n].cardList[k] = InputState.readShort(offset, data);
					offset += 2;
				}
				for (int k = 0; k < 2; k++) {
					players[n].lovePercents[k] = InputState.readInt(offset, data);
					offset += 4;
				}
				for (int k = 0; k < 2; k++) {
					players[n].dateCardIds[k] = InputState.readInt(offset, data);
					offset += 4;
				}
				players[n].statusDays = InputState.readShort(offset, data);
				offset += 2;
				players[n].slowDays = InputState.readShort(offset, data);
				offset += 2;
				SpriteState leader = players[n];
				if (leader.roleId == 1) {
					// savedHumanMoney is updated only when the slot holds a type 1 unit.
					savedHumanMoney[slot] = leader.funds;
					leader.giftCount = InputState.readShort(offset, data);
					offset += 2;
					for (int k = 0; k < 10; k++) {
						players[n].giftList[k] = InputState.readShort(offset, data);
						offset += 2;
					}
				}
				SpriteState other = players[n];
				if (other.roleId > 1) {
					other.visitCount = InputState.readInt(offset, data);
					offset += 4;
					players[n].dateBooked = InputState.readInt(offset, data);
					offset += 4;
					players[n].maxLove = InputState.readInt(offset, data);
					offset += 4;
					players[n].lovePoints = InputState.readInt(offset, data);
					offset += 4;
				}
				Animator.animate(players[n].buffer);
			}
			activeIndex = InputState.readInt(offset, data);
			offset += 4;
			// Each party entry is 5 bytes: an int animator state, then a byte index into units.
			for (int k = 0; k < 3; k++) {
				actionSlots[k].state = InputState.readInt(offset, data);
				offset += 4;
				rankPlayers[k] = data[offset];
				offset++;
			}
			// Targets are bound only after all three order bytes are read, because each one
			// indexes units.
			for (int k = 0; k < 3; k++) {
				actionSlots[k].target = players[rankPlayers[k]];
			}
			bindAnimators();
			boardTileCount = InputState.readInt(offset, data);
			offset += 4;
			// Cells are read from index 1, so cells[0] is never loaded and boardTileCount can be at
			// most 90. Each cell takes 15 bytes: three ints and three bytes.
			for (int index = 1; index <= boardTileCount; index++) {
				tiles[index].owner = InputState.readInt(offset, data);
				offset += 4;
				tiles[index].value = InputState.readInt(offset, data);
				offset += 4;
				tiles[index].style = InputState.readInt(offset, data);
				offset += 4;
				Cell cell = tiles[index];
				byte level = cell.level = data[offset];
				offset++;
				cell.priceDays = data[offset];
				offset++;
				cell.pricePercent = data[offset];
				offset++;
				int owner = cell.owner;
				// An owner of 0 means the cell has no unit. Owner n places units[n - 1].
				if (owner > 0) {
					setCell(index, level, cell.style, players[owner - 1]);
				}
			}
			bullet.tileX = InputState.readInt(offset, data);
			offset += 4;
			bullet.tileY = InputState.readInt(offset, data);
			offset += 4;
			dateMonth = InputState.readInt(offset, data);
			offset += 4;
			dateDay = InputState.readInt(offset, data);
			offset += 4;
			// itemGroupCount is the last field, so the offset is not advanced after it.
			dateWeekday = InputState.readInt(offset, data);
			SpriteState first = players[0];
			scrollToTile(viewX = first.tileX, viewY = first.tileY);
			return result;
		} catch (Exception e) {
			return 0;
		}
	}

	public final void drawEncounter() {
		//커서재생
		Animator.animate(cursor);
		if (state >= 5 && state <= 50) {
			drawObject(cursor, portraitSlideX + 240, 400);
		}
		if (state == 80) {
			drawObject(cursor, portraitSlideX + 240, 400);
		}
		if (state < 100) {
			drawTiledFrame(43, 12, 176, 19, 6);
		}
		if (state >= 20 && state < 50) {
			int slots = TextBubble.speakerId;
			if (slots <= 0) {
				return;
			}
			Bitmap2 icon = Assets.getImage(308 + slots);
			Graphics.drawScaled(icon, 12, 171, 1.5F, 1.5F);
			int count = TextBubble.speakerId;
			// The cursor uses frame 10 only for a slot count of 2 or 3.
			if (count != 2 && count != 3) {
				cursor.frame = 0;
			} else {
				cursor.frame = 10;
			}
		}
		if (state == 50) {
			cursor.frame = 0;
			int[] iconX = {20, 75, 123};
			int i = 0;
			int shift = 0;
			while (i < 3) {
				// Unselected icons are drawn first and the selected one last, so it sits on top
				// and animates with holdCounters[0].
				if (i != visitChoice) {
					drawScaledIcon(iconX[i] + 22 + shift, 200, i, 0);
				}
				i++;
				shift += 110;
			}
			int slot = visitChoice;
			// Example for slot 1: x = 75 + 22 + 110 = 207.
			drawScaledIcon(iconX[slot] + 22 + slot * 110, 200, slot, holdCounters[0]);
		}
	}

	public final void drawButtons(int selected) {
		drawTiledFrame(43, 132, 100, 9, 5);
		Assets.drawSprite(8, 68, 190, 120, 0);
		for (int i = 0; i < 2; i++) {
			if (i == selected) {
				// Only the selected button gets the hold counter for its animation. The buttons
				// sit at x 147 and 257.
				drawYesNoButton(i * 110 + 147, 145, i, holdCounters[0]);
			} else {
				drawYesNoButton(i * 110 + 147, 145, i, 0);
			}
		}
	}

	// 점수 오름차순 정렬
	public final void sortPlayersOnTile() {
		// Each pass compares list[i] with list[i + 1] up to i = othersOnTileCount, so othersOnTileCount + 1
		// entries are sorted and othersOnTileCount must stay at 2 or below. Example: {5, 2, 3} with
		// othersOnTileCount 2 becomes {2, 3, 5}.
		for (int last = othersOnTileCount; last > 0; last--) {
			for (int i = 0; i < last; i++) {
				short[] list = playersOnTile;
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
	public final boolean updateHeroineAction() {
		switch (affectionStep) {
			case 0:
				affectionChoice = 0;
				// A unit with no action points skips the choice and ends the turn after a 1000
				// delay.
				if (affectionActor.diamondCount <= 0) {
					GameUtil.start(1000);
					affectionStep = 30;
				} else {
					set_game_touch(3);
					affectionStep = 20;
				}
				break;
			case 20:
				for (int i = 0; i < 2; i++) {
					if (input.isPressed(keyCodes[i], 2)) {
						sound.playEffect(9);
						disableTouchAreas();
						affectionChoice = i;
						confirmPending = 1;
					}
				}
				// confirmTicks starts at 1, so the first choice waits four frames. It is then left
				// at 5, so later choices move on at the next frame.
				if (confirmPending > 0 && ++confirmTicks > 4) {
					confirmTicks = 5;
					confirmPending = 0;
					affectionStep = 25;
				}
				if (input.isPressed(keyCodes[2], 2)) {
					sound.playEffect(8);
					disableTouchAreas();
					keyHeld[3] = 1;
				}
				// Cancel takes effect one frame after the press, because holdCounters[3] must pass
				// 1.
				if (keyHeld[3] > 0 && ++holdCounters[3] > 1) {
					holdCounters[3] = 0;
					keyHeld[3] = 0;
					affectionStep = 100;
				}
				break;
			case 25:
				// Choice 0 targets units[1] and choice 1 targets units[2]; the action costs one diamond.
				affectionTarget = players[affectionChoice + 1];
				addDiamonds(-1, affectionActor);
				affectionStep = 40;
				break;
			case 30:
				if (!GameUtil.isRunning()) {
					affectionStep = 100;
				}
				break;
			case 40: {
				SpriteState unit = affectionActor;
				int x = unit.tileX;
				int y = unit.tileY;
				spawnEffect(1, 9, x, y);
				GameUtil.markTile(x, y, lastEffectSlot + 1);
				affectionStep = 41;
				break;
			}
			case 41:
				// Waits until the attacker effect has finished before moving the view to the
				// defender.
				if (!actionPending) {
					SpriteState target = affectionTarget;
					scrollToTile(viewX = target.tileX, viewY = target.tileY);
					set_role_map(affectionTarget);
					SpriteState unit = affectionTarget;
					int x = unit.tileX;
					int y = unit.tileY;
					spawnEffect(20, 12, x, y);
					GameUtil.markTile(x, y, lastEffectSlot + 1);
					affectionStep = 42;
				}
				break;
			case 42:
				// The defender is refreshed on the map every frame while its effect and delay run.
				set_role_map(affectionTarget);
				if (!actionPending) {
					GameUtil.start(1000);
					affectionStep = 45;
				}
				break;
			case 45:
				set_role_map(affectionTarget);
				if (!GameUtil.isRunning()) {
					addAffection(affectionChoice, 2);
					affectionStep = 100;
				}
				break;
			// affectionStep stays at 100, so each further call returns true until it is reset
			// elsewhere.
			case 100: {
				SpriteState unit = affectionActor;
				scrollToTile(viewX = unit.tileX, viewY = unit.tileY);
				panelOffset = 150;
				flow.state = 10;
				return true;
			}
			default:
				break;
		}
		return false;
	}

    /**
     * State machine on state. It runs 0 → 5 → 10 → 20/30 → 40 → 50 → 80 → 100, then resets to 0
     * and returns true.
     */
    public final boolean updateEncounter() {
        switch (state) {
            case 0:
                visitMessageId = 0;
                cursor.id = visitedPlayerId + 20;
                cursor.frame = 0;
                for (int n = 0; n < 10; n++) {
                    frameTimes[n] = 0;
                }
                portraitSlideX = 250;
                state = 5;
                break;

            case 5:
                // portraitSlideX falls from 250 by 50 per call, so this state lasts five calls.
                if ((portraitSlideX -= 50) <= 0) {
                    portraitSlideX = 0;
                    state = 10;
                }
                break;

            case 10: {
                // Only players 2 and 3 set visitMessageBase. Any other player keeps whatever value it held
                // before.
                if (visitedPlayerId == 2) {
                    visitMessageBase = 256;
                } else if (visitedPlayerId == 3) {
                    visitMessageBase = 384;
                }
                SpriteState sprite = selectedSprite;
                int count = sprite.visitCount;
                // The first three visits show messages visitMessageBase+101 to +103 in order. After that,
                // one of the three topic entries in slotValues is picked at random.
                if (count < 3) {
                    visitMessageId = visitMessageBase + 101 + count;
                    sprite.visitCount = count + 1;
                    state = 20;
                } else {
                    // The percentage truncates and is capped at 100. Below 25 gives 0, otherwise
                    // 1, 2 or 3 per quarter. For example, 30 of 40 points is 75%, so slotValues[0] is 3
                    // and the message is visitMessageBase+107.
                    int percent = sprite.lovePoints * 100 / sprite.maxLove;
                    if (percent > 100) {
                        percent = 100;
                    }
                    slotValues[0] = percent >= 25 && percent < 50 ? 1 : percent >= 50 && percent < 75 ? 2 : percent >= 75 && percent <= 100 ? 3 : 0;
                    slotValues[1] = players[0].funds <= sprite.funds ? 4 : 5;
                    // months grouped by season
                    int season = 9;
                    // Months 11, 12 and 1 keep 9. Values outside 1 to 12 give 0.
                    if (calendarMonth == 2 || calendarMonth == 3 || calendarMonth == 4) {
                        season = 6;
                    } else if (calendarMonth == 5 || calendarMonth == 6 || calendarMonth == 7) {
                        season = 7;
                    } else if (calendarMonth == 8 || calendarMonth == 9 || calendarMonth == 10) {
                        season = 8;
                    } else if (calendarMonth != 11 && calendarMonth != 12 && calendarMonth != 1) {
                        season = 0;
                    }
                    slotValues[2] = season;
                    int pick = nextRandom(3);
                    visitMessageId = visitMessageBase + 104 + slotValues[pick];
                    state = 30;
                }
                break;
            }

            case 20:
            case 30:
                textBubble.textColor = graphics.rgb(255, 255, 255);
                textBubble.shadowColor = graphics.rgb(0, 0, 255);
                textBubble.setupFromId(visitMessageId, 22, 220, 432, 120, 536);
                inviteCardCount = 0;
                for (int n = 0; n < 3; n++) {
                    inviteCards[n] = 0;
                }
                initLayout();
                state = 40;
                break;

            case 35:
                if (textBubble.isEmpty()) {
                    textBubble.reset();
                    state = 100;
                }
                break;

            case 40:
                if (textBubble.isEmpty()) {
                    textBubble.reset();
                    // the first option that belongs to this month
                    for (int n = 0; n < 9; n++) {
                        int[] row = DataTables.specialDateCards[n];
                        if (row[1] == calendarMonth && row[2] == 0) {
                            // At most one special option is taken, and only from rows whose third
                            // column is 0.
                            inviteCards[inviteCardCount] = row[0];
                            inviteCardCount = inviteCardCount + 1;
                            break;
                        }
                    }
                    // one random option from the rows that list this month
                    int[] candidates = new int[15];
                    int found = 0;
                    for (int row = 0; row < 11; row++) {
                        for (int col = 0; col < 11; col++) {
                            int[] list = DataTables.seasonalDateCards[row];
                            if (list[col] == calendarMonth) {
                                candidates[found] = list[0];
                                found++;
                            }
                        }
                    }
                    if (found > 0) {
                        int pick = nextRandom(found);
                        inviteCards[inviteCardCount] = candidates[pick];
                        inviteCardCount = inviteCardCount + 1;
                    }
                    // the remaining slots get shuffled default options
                    for (int n = inviteCardCount; n < 3; n++) {
                        int idx = dateCardPool.next();
                        inviteCards[n] = DataTables.commonDateCards[idx];
                    }
                    set_game_touch(10);
                    state = 50;
                }
                break;

            case 50:
                for (int n = 0; n < 3; n++) {
                    if (input.isPressed(keyCodes[n], 2)) {
                        visitChoice = n;
                        holdCounters[0] = 1;
                    }
                }
                // confirmTicks starts at 1, so the first confirmation is immediate. After the reset
                // to 0, later confirmations need two ticks.
                if (holdCounters[0] > 0 && ++confirmTicks > 1) {
                    confirmTicks = 0;
                    holdCounters[0] = 0;
                    if (visitChoice == 0) {
                        SpriteState first = players[0];
                        int playerId = visitedPlayerId;
                        // When openMode equals closeMode, the sub-state starts at 80 instead of taking
                        // the current player. Either way, globalState is switched and state stays at 50.
                        if (openMode == closeMode) {
                            inviteStep = 80;
                        } else {
                            sourceSprite = first;
                            inviteHeroineId = playerId;
                            // playerId is 1-based here, so it must be between 1 and 3.
                            targetSprite = players[playerId - 1];
                            inviteStep = 0;
                        }
                        globalState = 400;
                    } else if (visitChoice == 1) {
                        SpriteState first = players[0];
                        int playerId = visitedPlayerId;
                        if (openMode == closeMode) {
                            giftStep = 80;
                        } else {
                            giverSprite = first;
                            giftHeroineId = playerId;
                            giftStep = 0;
                        }
                        globalState = 300;
                    } else if (visitChoice == 2) {
                        state = 80;
                    }
                }
                break;

            case 80:
                // portraitSlideX climbs by 50 per call and is capped at 280. Starting from 0, this takes six
                // calls.
                if ((portraitSlideX += 50) >= 280) {
                    portraitSlideX = 280;
                    state = 100;
                }
                break;

            case 100:
                state = 0;
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * State machine on propertyStep that returns true once it reaches 100. Unlike update, it does not
     * reset propertyStep, so the caller must set it back to 0 before the next use.
     */
    public final boolean updatePropertyEvent() {
        switch (propertyStep) {
            case 0: {
                kindCursor = 0;
                chosenKind = 0;
                propertyChoice = 0;
                rentWaiverStatus = 0;
                Cell slot = tiles[propertyTile];
                int owner = slot.owner;
                // A cell owned by another player leads to rent. A free or own cell at rank 1 asks
                // for a kind, rank 4 or more only shows a message, and any other rank offers an
                // upgrade.
                if (owner > 0 && landerSprite.roleId != owner) {
                    rentBlinkCount = 0;
                    propertyStep = 50;
                } else {
                    byte rank = slot.level;
                    if (rank == 1) {
                        set_game_touch(13);
                        propertyStep = 30;
                    } else if (rank >= 4) {
                        noticeText = "\u5df2\u70ba\u6700\u9ad8\u7b49\u7d1a";
                        gameUtil.start(1000);
                        propertyStep = 81;
                    } else {
                        // For example, a unit price of 2000 at priceLevel 80 costs 1600. The integer
                        // division truncates.
                        propertyAmount = getTilePrice(propertyTile) * priceLevel / 100;
                        set_game_touch(12);
                        propertyStep = 20;
                    }
                }
                break;
            }

            case 20:
                if ((landerSprite.roleFlags & 2) != 0) {
                    // Money must be strictly greater than the price, so an actor holding exactly
                    // the price is refused.
                    if (landerSprite.funds > propertyAmount) {
                        gameUtil.start(1000);
                        // A computer purchase is decided here but carried out in state 90 once the
                        // timer ends.
                        propertyStep = 90;
                    } else {
                        gameUtil.start(1000);
                        propertyStep = 80;
                    }
                } else {
                    for (int n = 0; n < 2; n++) {
                        if (input.isPressed(keyCodes[n], 2)) {
                            sound.playEffect(9);
                            // On days 7, 14, 21 and 28, every accepted key press starts a new
                            // InterstitialShowThread while ads is enabled.
                            if (calendarDay == 7 || calendarDay == 14 || calendarDay == 21 || calendarDay == 28) {
                                AdManager ads = adsManager;
                                if (ads.enabled) {
                                    new InterstitialShowThread(ads).start();
                                }
                            }
                            propertyChoice = n;
                            keyHeld[0] = 1;
                        }
                    }
                    if (keyHeld[0] > 0 && ++holdCounters[0] > 1) {
                        holdCounters[0] = 0;
                        keyHeld[0] = 0;
                        if (propertyChoice == 0) {
                            if (landerSprite.funds > propertyAmount) {
                                Cell slot = tiles[propertyTile];
                                setCell(propertyTile, slot.level + 1, slot.style, landerSprite);
                                addCash(-propertyAmount, landerSprite);
                                propertyStep = 100;
                            } else {
                                gameUtil.start(1000);
                                propertyStep = 80;
                            }
                        } else {
                            propertyChoice = 0;
                            propertyStep = 100;
                        }
                    }
                }
                break;

            case 30:
                if ((landerSprite.roleFlags & 2) != 0) {
                    // the computer picks the new kind from its odds table
                    int roll = nextRandom(100);
                    chosenKind = 1;
                    // The odds row is cumulative percentages, with columns 2, 3 and 4 ending kinds
                    // 1, 2 and 3. A roll above column 4 keeps kind 1. Rows are indexed by actor.id
                    // - 2, so a computer actor's id must be at least 2.
                    if (roll >= 0 && roll <= DataTables.computerOdds[landerSprite.roleId - 2][2]) {
                        chosenKind = 1;
                    } else {
                        int[] odds = DataTables.computerOdds[landerSprite.roleId - 2];
                        if (roll >= odds[2] + 1 && roll <= odds[3]) {
                            chosenKind = 2;
                        } else if (roll >= odds[3] + 1 && roll <= odds[4]) {
                            chosenKind = 3;
                        }
                    }
                    // The kind is stored on the cell before the money check, so it stays changed
                    // even when the purchase fails and goes to 80.
                    tiles[propertyTile].style = chosenKind;
                    propertyAmount = getTilePrice(propertyTile) * priceLevel / 100;
                    if (landerSprite.funds > propertyAmount) {
                        Cell slot = tiles[propertyTile];
                        slot.style = chosenKind;
                        setCell(propertyTile, slot.level + 1, chosenKind, landerSprite);
                        addCash(-propertyAmount, landerSprite);
                        propertyStep = 100;
                    } else {
                        gameUtil.start(1000);
                        propertyStep = 80;
                    }
                } else {
                    for (int n = 0; n < 3; n++) {
                        if (input.isPressed(keyCodes[n], 2)) {
                            sound.playEffect(9);
                            kindCursor = n;
                            holdCounters[0] = 1;
                        }
                    }
                    // The first confirmation needs several ticks. Setting confirmTicks to 5 lets
                    // every later one pass on the next tick.
                    if (holdCounters[0] > 0 && ++confirmTicks > 4) {
                        confirmTicks = 5;
                        holdCounters[0] = 0;
                        chosenKind = kindCursor + 1;
                        // The chosen kind is written to the cell before confirmation in state 40.
                        // Declining there goes back to 30 without restoring the old kind.
                        tiles[propertyTile].style = chosenKind;
                        propertyAmount = getTilePrice(propertyTile) * priceLevel / 100;
                        propertyChoice = 0;
                        set_game_touch(9);
                        propertyStep = 40;
                    }
                    if (input.isPressed(keyCodes[3], 2)) {
                        sound.playEffect(8);
                        keyHeld[3] = 1;
                    }
                    if (keyHeld[3] > 0 && ++holdCounters[3] > 1) {
                        holdCounters[3] = 0;
                        keyHeld[3] = 0;
                        propertyStep = 100;
                    }
                }
                break;

            case 40:
                for (int n = 0; n < 2; n++) {
                    if (input.isPressed(keyCodes[n], 2)) {
                        sound.playEffect(9);
                        propertyChoice = n;
                        keyHeld[0] = 1;
                    }
                }
                if (keyHeld[0] > 0 && ++holdCounters[0] > 1) {
                    holdCounters[0] = 0;
                    keyHeld[0] = 0;
                    if (propertyChoice == 0) {
                        if (landerSprite.funds > propertyAmount) {
                            Cell slot = tiles[propertyTile];
                            slot.style = chosenKind;
                            setCell(propertyTile, slot.level + 1, chosenKind, landerSprite);
                            addCash(-propertyAmount, landerSprite);
                            propertyStep = 100;
                        } else {
                            gameUtil.start(1000);
                            propertyStep = 80;
                        }
                    } else {
                        propertyChoice = 0;
                        set_game_touch(13);
                        propertyStep = 30;
                    }
                }
                break;

            case 50: {
                // Rent is settled once, on the call where rentBlinkCount reaches 5. propertyStep leaves 50 in
                // every branch, so it is not charged again.
                if (++rentBlinkCount >= 5) {
                    rentBlinkCount = 5;
                    Cell slot = tiles[propertyTile];
                    int owner = slot.owner;
                    int flags = (ownerSprite = players[owner - 1]).statusBits;
                    // The owner's status bits 0x100, 0x200 and 0x40 each waive the rent, recorded
                    // as rentWaiverStatus 1, 2 and 3 in that priority.
                    if ((flags & 0x100) != 0) {
                        rentWaiverStatus = 1;
                        gameUtil.start(1000);
                        propertyStep = 82;
                    } else if ((flags & 0x200) != 0) {
                        rentWaiverStatus = 2;
                        gameUtil.start(1000);
                        propertyStep = 82;
                    } else if ((flags & 0x40) != 0) {
                        rentWaiverStatus = 3;
                        gameUtil.start(1000);
                        propertyStep = 82;
                    } else {
                        int rent;
                        if (propertyTile < tiles.length) {
                            int kind = slot.style;
                            rent = slot.price;
                            byte rank = slot.level;
                            if (rank <= 0) {
                                rent = -1;
                            } else if (kind <= 1) {
                                rent = sumGroupValue(propertyTile);
                            } else if (kind != 2) {
                                if (kind == 3) {
                                    int base = rent * 10 / 100 * 150 / 100;
                                    // Ranks 2 and anything other than 3 take the base value, rank
                                    // 3 takes one further 150% step, and rank 4 is then
                                    // overwritten with two steps. For example, slot.price 1000
                                    // gives base 1000*10/100*150/100 = 150, so rank 3 pays 225 and
                                    // rank 4 pays 337, with each division truncating.
                                    if (rank == 2 || rank != 3) {
                                        rent = base;
                                    } else {
                                        rent = base * 150 / 100;
                                    }
                                    if (rank == 4) {
                                        rent = base * 150 / 100 * 150 / 100;
                                    }
                                }
                            } else if (propertyTile < tiles.length) {
                                // The percentage is picked by rank from {100,100,20,30,40}, so
                                // rank must be 0 to 4. For example, slot.price 1000 at rank 3 gives
                                // 1000*30/100 = 300, then *150/100 = 450.
                                rent = rent * (new int[]{100, 100, 20, 30, 40})[rank] / 100 * 150 / 100;
                                int scaled;
                                if (rank != 2) {
                                    if (rank == 3) {
                                        scaled = rent * 150 / 100;
                                    } else if (rank == 4) {
                                        scaled = rent * 150 / 100 * 150 / 100;
                                    } else {
                                        scaled = rent;
                                    }
                                } else {
                                    scaled = rent;
                                }
                                // rent grows with the number of such cells the owner holds
                                int sameKind = 0;
                                // Slot 0 is never counted. With two such cells, the 675 rent for
                                // rank 3 becomes 1350. If the count is zero, the unscaled rent
                                // from the table step stands.
                                for (int n = 1; n < 91; n++) {
                                    Cell other = tiles[n];
                                    if (other.owner == owner && other.style == 2) {
                                        sameKind++;
                                    }
                                }
                                if (sameKind > 0) {
                                    rent = scaled * sameKind;
                                }
                            } else {
                                rent = 0;
                            }
                        } else {
                            rent = 0;
                        }
                        // The owner is credited first and the lander then debited by the same
                        // priceLevel-scaled amount, so the total cash moved is zero.
                        addCash(propertyAmount = rent * priceLevel / 100, ownerSprite);
                        addCash(-propertyAmount, landerSprite);
                        gameUtil.start(1000);
                        propertyStep = 83;
                    }
                }
                // blink the owner's cells of this group
                int group = tiles[propertyTile].segment;
                int start = DataTables.segmentRecords[group][2];
                // At most ten cells are scanned, starting at the group's first index from
                // segmentRecords. The scan stops at the first cell of another group.
                for (int n = start; n < start + 10 && n < 91; n++) {
                    Cell cell = tiles[n];
                    if (cell.segment != group) {
                        return false;
                    }
                    int cellOwner = cell.owner;
                    int landedOwner = tiles[propertyTile].owner;
                    if (cellOwner == landedOwner) {
                        // Odd counts draw the tile offset by the owner id and even counts draw
                        // tile 20, so the cells alternate while rentBlinkCount climbs to 5.
                        if (rentBlinkCount % 2 != 0) {
                            GameUtil.setLayer(cell.mapX, cell.mapY, landedOwner + 20);
                        } else {
                            GameUtil.setLayer(cell.mapX, cell.mapY, 20);
                        }
                    }
                }
                return false;
            }

            case 90:
                if (!gameUtil.isRunning()) {
                    Cell slot = tiles[propertyTile];
                    setCell(propertyTile, slot.level + 1, slot.style, landerSprite);
                    addCash(-propertyAmount, landerSprite);
                    propertyStep = 100;
                }
                break;

            case 80:
            case 81:
            case 82:
            case 83:
                if (!gameUtil.isRunning()) {
                    propertyStep = 100;
                }
                break;

            case 100:
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Returns true only from state 120. miniGameStep is left at 120, so later calls keep returning
     * true until something else resets it. An unknown state returns false and never advances.
     */
    public final boolean updateMiniGame()
    {
        switch (miniGameStep)
        {
            case 0:
                for (int i = 0; i < 3; i++)
                {
                    // Start with the identity order 0,1,2. State 40 sorts it by raceSteps and then
                    // reads entry 2 as the winner, so the sort must leave the index with the
                    // highest raceSteps last.
                    raceOrder[i] = i;
                    raceSteps[i] = 0;
                    stackCounts[i] = 0;
                    cycleSteps[i] = 0;
                    cycleHoldFrames[i] = 0;
                    stepIntervals[i] = 0;
                    tickCounters[i] = 0;
                    intervalBases[i] = 0;
                    intervalRanges[i] = 0;
                    caughtCounts[i] = 0;
                }
                raceTapLimit = DataTables.raceRecords[0][0];
                miniGameCounter = 0;
                intervalBases[1] = DataTables.raceRecords[0][2];
                intervalRanges[1] = DataTables.raceRecords[0][3];
                // Only racers 1 and 2 get a step interval, fixed for the whole race. Racer 0
                // advances on key taps instead.
                stepIntervals[1] = nextRandom(intervalRanges[1]) + intervalBases[1];
                intervalBases[2] = DataTables.raceRecords[0][4];
                intervalRanges[2] = DataTables.raceRecords[0][5];
                stepIntervals[2] = nextRandom(intervalRanges[2]) + intervalBases[2];

                catcherObject.x = 240;
                catcherObject.y = 225;
                catcherObject.hitKind = -1;
                catcherObject.shownKind = 99;

                for (int i = 0; i < 5; i++)
                {
                    fallingItems[i] = new Player();
                    fallingItems[i].x = (100 + nextRandom(380));
                    fallingItems[i].y = -20;

                    // pick the item kind from the weight table
                    int roll = nextRandom(100);
                    if ((roll >= 0) &&
                            (roll <= DataTables.catchGameRecords[0][5]))
                    {
                        fallingItems[i].kind = 0;
                    }
                    else if ((roll >= DataTables.catchGameRecords[0][5] + 1) && (roll <= DataTables.catchGameRecords[0][6]))
                    {
                        fallingItems[i].kind = 1;
                    }
                    else if ((roll >= DataTables.catchGameRecords[0][6] + 1) && (roll <= DataTables.catchGameRecords[0][7]))
                    {
                        fallingItems[i].kind = 2;
                    }
                }
                catchPayout = 0;
                freezeTicks = 0;
                shakeFrame = 0;
                miniGameChoice = 0;
                catcherWalkFrame = 0;
                catcherFacing = 2;
                catcherMove = 0;
                if (miniGameKind == 0)
                {
                    set_game_touch(15);
                    miniGameStep = 5;
                }
                else
                {
                    if (DataTables.groupOffsets[1] != 0)
                    {
                        if ((visitorSprite.roleFlags & 2) != 0)
                        {
                            miniGameStep = 120;
                        }
                        else
                        {
                            miniGameStep = 7;
                        }
                    }
                    // The race path always continues at state 7 from here.
                    miniGameStep = 7;
                }
                break;

            case 5:
                // With flag bit 2 set, the fee is charged and a payout is drawn without waiting
                // for input.
                if ((visitorSprite.roleFlags & 0x2) != 0)
                {
                    // The fee is a percentage of priceLevel: 10 with a priceLevel of 5000 gives 500.
                    int fee =
                        (DataTables.catchGameRecords[0][0]
                         * priceLevel) / 100;
                    // Cash must be strictly greater than the fee. Equal cash is refused.
                    if (visitorSprite.funds > fee)
                    {
                        addCash( -fee, visitorSprite);
                        // The payout is a whole number of thousands. If nextRandom returns 2, the
                        // payout is 3000, paid in state 115 after the delay.
                        autoPayout =
                            (1 +
                             nextRandom(DataTables.catchGameRecords[0][8])) *
                            1000;
                        catchPayout = autoPayout;
                        gameUtil.start(1000);
                        miniGameStep = 115;
                    }
                    else
                    {
                        gameUtil.start(1000);
                        miniGameStep = 6;
                    }
                }
                else
                {
                    // If both keys register in one frame, the later index wins.
                    for (int i = 0; i < 2; i++)
                    {
                        if (input.isPressed(keyCodes[i], 2))
                        {
                            sound.playEffect(9);
                            miniGameChoice = i;
                            keyHeld[0] = 1;
                            disableTouchAreas();
                        }
                    }
                    if (keyHeld[0] > 0)
                    {
                        // Acts one frame after the press: the press frame brings the counter to 1,
                        // and the next frame reaches 2.
                        if (++holdCounters[0] > 1)
                        {
                            holdCounters[0] = 0;
                            keyHeld[0] = 0;
                            if (miniGameChoice == 0)
                            {
                                int fee =
                                    (DataTables.catchGameRecords[0][0]
                                     * priceLevel) / 100;
                                if (visitorSprite.funds > fee)
                                {
                                    addCash( -fee, visitorSprite);

                                    miniGameStep = 7;
                                }
                                else
                                {
                                    gameUtil.start(1000);
                                    miniGameStep = 6;
                                }
                            }
                            else
                            {
                                miniGameStep = 120;
                            }
                        }
                    }
                }
                break;

            // Reached when cash cannot cover the fee. It shows nothing further and exits after the
            // delay.
            case 6:
                if (!gameUtil.isRunning())
                {
                    miniGameStep = 120;
                }
                break;

            case 7:
                animator.start(6);

                miniGameStep ++ ;
                break;

            case 8:
                if (animator.isFinished())
                {
                    animator.start(5);
                    miniGameStep ++ ;
                }
                break;

            case 9:
                if (animator.isFinished())
                {
                    miniGameStep ++ ;
                }
                break;

            case 10:
                textBubble.textColor = Graphics.rgb(255, 255, 255);
                textBubble.shadowColor = Graphics.rgb(0, 0, 255);
                int textY = 0;
                int messageId = 0;
                // The two modes use different message ids.
                if (miniGameKind == 0)
                {
                    messageId = 16;
                    textY = 140;
                }
                else
                {
                    messageId = 17;
                    textY = 110;
                }

                textBubble.textColor = Graphics.rgb(255, 255, 255);
                textBubble.shadowColor = Graphics.rgb(0, 0, 255);
                textBubble.setupFromId(messageId, 116, textY, 240, 192, 536);

                initLayout();
                miniGameStep = 20;
                break;
            case 20:
                if (textBubble.isEmpty())
                {
                    textBubble.reset();
                    miniGameStep = 25;
                }
                break;

            case 25:
                // tickCounters[0] serves as a 20-frame lead-in counter. The state 30 loop only
                // touches indices 1 and 2, so it stays at 19.
                tickCounters[0] ++ ;
                if (tickCounters[0] > 19)
                {
                    tickCounters[0] = 19;
                    if (miniGameKind == 0)
                    {
                        set_game_touch(14);
                        miniGameStep = 50;
                    }
                    else
                    {
                        setSingleTouchArea(430, 270, 80, 80);
                        miniGameStep = 30;
                    }
                }
                break;
            case 30:
                if (input.isPressed(keyCodes[0], 2))
                {
                    sound.playEffect(9);
                    // Racer 0 moves one step per raceTapLimit+1 taps. With raceTapLimit 2, every third
                    // tap counts.
                    if (++miniGameCounter > raceTapLimit)
                    {
                        cycleSteps[0] += 1;
                        miniGameCounter = 0;
                        raceSteps[0] += 1;
                        if (cycleSteps[0] >= 4)
                        {
                            stackCounts[0] += 1;
                        }
                    }
                }

                // An AI racer steps each time its frame counter reaches stepIntervals[i]. With stepIntervals 7,
                // it steps every 7 frames.
                for (int i = 2; i > 0; i--)
                {
                    tickCounters[i] += 1;
                    if (tickCounters[i] >= stepIntervals[i])
                    {
                        tickCounters[i] = 0;
                        cycleSteps[i] += 1;
                        raceSteps[i] += 1;
                        // The fourth step counts once in stackCounts. The state 30 steps then
                        // keep counting while the next loop holds cycleSteps at 4 or more for 5
                        // frames before resetting it to 0.
                        if (cycleSteps[i] >= 4)
                        {
                            stackCounts[i] += 1;
                        }
                    }
                }

                for (int i = 0; i < 3; i++)
                {
                    if (cycleSteps[i] >= 4)
                    {
                        cycleHoldFrames[i] ++ ;
                        if (cycleHoldFrames[i] >= 5)
                        {
                            cycleSteps[i] = cycleHoldFrames[i] = 0;
                        }
                    }
                }

                // timeLeft is the remaining time in frames. The race ends when it reaches 0,
                // clamped so it never goes negative.
                timeLeft -= 1;
                if (timeLeft <= 0)
                {
                    timeLeft = 0;
                    miniGameStep = 40;
                }
                break;

            case 40:
                GameUtil.sort(0, 2, raceSteps, raceOrder);

                textBubble.textColor = Graphics.rgb(255, 255, 255);
                textBubble.shadowColor = Graphics.rgb(0, 0, 255);
                // Evaluates to priceLevel * 100.
                int prize = this.priceLevel * 10000 / 100;
                textBubble.setupFromText(
                    characterNames[raceOrder[2]] +
                    "第一名，獲得獎金$" + prize +
                    "，獲得卡片x2。", 133, 105, 216, 240, 512);

                initLayout();
                miniGameStep = 80;
                break;

            case 50:
                // hitKind 2 freezes movement. The cursor can still catch items while frozen.
                if (catcherObject.hitKind < 2)
                {
                    if (input.isHeld(keyCodes[1]))
                    {
                        sound.playEffect(9);
                        catcherMove = 1;
                        catcherFacing = 1;
                        keyHeld[2] = 1;
                        catcherWalkFrame ++ ;
                    }
                    if (input.isHeld(keyCodes[0]))
                    {
                        sound.playEffect(9);
                        catcherMove = 2;
                        catcherFacing = 2;
                        keyHeld[1] = 1;
                        catcherWalkFrame ++ ;
                    }
                    if (catcherWalkFrame > 3)
                    {
                        catcherWalkFrame = 0;
                    }
                    // catcherMove persists while either key is held. It also takes the value of the
                    // last key checked, so holding both moves left.
                    if ((!input.isHeld(keyCodes[0])) &&
                            (!input.isHeld(keyCodes[1])))
                    {
                        catcherMove = 0;
                    }

                    if (catcherMove == 1)
                    {
                        // Moves 24 px per frame while held, clamped below to 32..448.
                        catcherObject.x += 24;
                    }

                    else if (catcherMove == 2)
                    {
                        catcherObject.x -= 24;
                    }

                    if (keyHeld[1] > 0)
                    {
                        if (++holdCounters[1] > 1)
                        {
                            holdCounters[1] = 0;
                            keyHeld[1] = 0;
                        }
                    }
                    if (keyHeld[2] > 0)
                    {
                        if (++holdCounters[2] > 1)
                        {
                            holdCounters[2] = 0;
                            keyHeld[2] = 0;
                        }
                    }
                }

                if (catcherObject.x <= 32)
                {
                    catcherObject.x = 32;
                }
                if (catcherObject.x >= 448)
                {
                    catcherObject.x = 448;
                }

                if (catcherObject.hitKind == 2)
                {
                    freezeTicks += 1;
                    if (++shakeFrame > 4)
                    {
                        shakeFrame = 0;
                    }
                    // The freeze lasts catchGameRecords[0][4] * 15 frames: 4 gives 60 frames.
                    // shakeFrame cycles 0..4 meanwhile.
                    if (freezeTicks > DataTables.catchGameRecords[0][4] * 15)
                    {
                        freezeTicks = 0;
                        catcherObject.hitKind =  -1;
                    }
                }
                else
                {
                    if (catcherObject.hitKind == 0)
                    {
                        // A kind 0 or 1 catch is shown for 5 frames through shownKind. 99 means
                        // nothing is shown. hitKind is cleared so the display restarts only on a
                        // new catch.
                        catcherObject.shownKind =  catcherObject.hitKind;

                        catcherObject.hitKind =  -1;
                    }

                    if (catcherObject.hitKind == 1)
                    {
                        catcherObject.shownKind =  catcherObject.hitKind;
                        catcherObject.hitKind =  -1;
                    }
                }

                if (catcherObject.shownKind < 2)
                {
                    if (++miniGameCounter > 4)
                    {
                        miniGameCounter = 0;
                        catcherObject.shownKind = 99;
                    }
                }

                catcherObject.left = (catcherObject.x - 80);
                catcherObject.top = (catcherObject.y - 120);

                catcherObject.right = (catcherObject.x + 80);
                catcherObject.bottom = (catcherObject.y + 120);

                for (int i = 0; i < 5; i++)
                {
                    fallingItems[i].left = fallingItems[i].x;
                    fallingItems[i].top = fallingItems[i].y;

                    fallingItems[i].right = (fallingItems[i].x + 22);
                    fallingItems[i].bottom = (fallingItems[i].y + 31);

                    fallingItems[i].y += fallSpeeds[fallingItems[i].kind];

                    // bounds are offsets that are added to each sprite's position
                    boolean caught = false;
                    // This is a non-overlap test: edges that merely touch do not count as a catch.
                    if (catcherObject != fallingItems[i])
                    {
                        caught = (
                                   (fallingItems[i].x + fallingItems[i].right <=
                                    catcherObject.x + catcherObject.left) ||
                                   (fallingItems[i].y + fallingItems[i].bottom <=
                                    catcherObject.y + catcherObject.top) ||
                                   (fallingItems[i].x + fallingItems[i].left >=
                                    catcherObject.x + catcherObject.right) ||
                                   (fallingItems[i].y + fallingItems[i].top >=
                                    catcherObject.y + catcherObject.bottom)) ?
                               false :
                               true;
                    }

                    if (caught)
                    {
                        fallingItems[i].x = (100 + nextRandom(380));
                        fallingItems[i].y =  -20;
                        // The caught kind is taken before the item is re-rolled. caughtCounts is
                        // then indexed by it, which needs kind in 0..2.
                        catcherObject.hitKind = fallingItems[i].kind;

                        int roll = nextRandom(100);
                        if ((roll >= 0) &&
                                (roll <= DataTables.catchGameRecords[0][5]))
                        {
                            fallingItems[i].kind = 0;
                        }
                        else if ((roll >= DataTables.catchGameRecords[0][5] + 1) && (roll <= DataTables.catchGameRecords[0][6]))
                        {
                            fallingItems[i].kind = 1;
                        }
                        else if ((roll >= DataTables.catchGameRecords[0][6] + 1) && (roll <= DataTables.catchGameRecords[0][7]))
                        {
                            fallingItems[i].kind = 2;
                        }
                        caughtCounts[catcherObject.hitKind] += 1;
                    }
                    else if (fallingItems[i].y > 315)
                    {
                        fallingItems[i].x = (22 + nextRandom(140));
                        fallingItems[i].y =  -20;

                        int roll = nextRandom(100);
                        if ((roll >= 0) &&
                                (roll <= DataTables.catchGameRecords[0][5]))
                        {
                            fallingItems[i].kind = 0;
                        }
                        else if ((roll >= DataTables.catchGameRecords[0][5] + 1) && (roll <= DataTables.catchGameRecords[0][6]))
                        {
                            fallingItems[i].kind = 1;
                        }
                        else if ((roll >= DataTables.catchGameRecords[0][6] + 1) && (roll <= DataTables.catchGameRecords[0][7]))
                        {
                            fallingItems[i].kind = 2;
                        }
                    }
                }

                timeLeft -= 1;
                if (timeLeft <= 0)
                {
                    timeLeft = 0;
                    // Only kinds 0 and 1 affect the payout. For example, 5 good × 100 − 2 bad × 50
                    // = 400. The result can be negative, and addCash then receives a negative
                    // amount.
                    catchPayout = (caughtCounts[0] * rewardPerItem
                                + caughtCounts[1] * -penaltyPerItem);

                    addCash(catchPayout, players[0]);
                    gameUtil.start(2000);
                    miniGameStep = 60;
                }
                break;

            case 60:
                if (!gameUtil.isRunning())
                {
                    animator.start(6);
                    miniGameStep = 100;
                }
                break;

            case 80:
                if (textBubble.isEmpty())
                {
                    textBubble.reset();

                    // The winner receives raceRecords[0][6] percent of priceLevel.
                    addCash(DataTables.raceRecords[0][6] * priceLevel / 100,
                            players[raceOrder[2]]);

                    for (int i = 0; i < DataTables.raceRecords[0][7]; i++)
                    {
                        // randomCardIds must hold an entry for every value nextRandom(31) can return.
                        int randomValue = nextRandom(31);

                        addCard(randomCardIds[randomValue],
                                   players[raceOrder[2]]);
                    }
                    animator.start(6);
                    miniGameStep = 100;
                }
                break;
            case 100:
                if (animator.isFinished())
                {
                    animator.start(5);
                    readyFlag = false;
                    miniGameStep = 110;
                }
                break;

            case 110:
                if (animator.isFinished())
                {
                    miniGameStep = 120;
                }
                break;
            case 115:
                if (!gameUtil.isRunning())
                {
                    addCash(autoPayout, visitorSprite);
                    miniGameStep = 120;
                }
                break;

            case 120:
                readyFlag = false;
                // dialogLines must already exist with at least three entries, or this throws.
                dialogLines[0] = null;
                dialogLines[1] = null;
                dialogLines[2] = null;
                return true;
            }


        return false;
    }

    /**
     * 메뉴 씬의 상태 머신을 한 단계 진행하며, 메뉴를 빠져나갈 때 true를 반환한다.
     */
    public final boolean updateInfoScreen() {
        int i;
        int j;
        int ticks;
        switch (this.infoMenuStep) {
            case 0:
                for (i = 0; i < 3; i++) {
                    this.players[i].ownedTiles = 0;
                }
                // Tile 0 is never counted. An owner above 0 indexes players as owner-1, so owners
                // must be 1..3.
                for (i = 1; i < 91; i++) {
                    if (this.tiles[i].owner > 0) {
                        Cell cell = this.tiles[i];
                        this.players[cell.owner - 1].ownedTiles++;
                    }
                }
                this.itemGroupCount = 0;
                for (i = 0; i < 10; i++) {
                    // -128 marks an unused slot, so no deck value should equal it.
                    this.itemGroupIds[i] = -128;
                    this.itemGroupSizes[i] = 0;
                }
                // 덱에 들어 있는 서로 다른 값과 각 값의 개수를 센다
                for (i = 0; i < this.infoPlayer.giftCount; i++) {
                    int found = 0;
                    for (j = 0; j < 10; j++) {
                        if (this.itemGroupIds[j] == this.infoPlayer.giftList[i]) {
                            this.itemGroupSizes[j]++;
                            // Setting j to 10 ends the search after the first match, so each deck
                            // entry is counted once.
                            j = 10;
                            found = 1;
                        }
                    }
                    if (found == 0) {
                        int slot = this.itemGroupCount;
                        this.itemGroupIds[slot] = this.infoPlayer.giftList[i];
                        this.itemGroupSizes[slot]++;
                        this.itemGroupCount = slot + 1;
                    }
                }
                this.infoMenuStep = 10;
                break;
            // This scene repeats the tally from scene 0 and also resets the selection and touch
            // mode, so every return from a sub-screen starts from fresh counts.
            case 10:
                this.infoMenuEntry = 0;
                set_game_touch(5);
                this.infoArrowKey = 0;
                for (i = 0; i < 3; i++) {
                    this.players[i].ownedTiles = 0;
                }
                for (i = 1; i < 91; i++) {
                    if (this.tiles[i].owner > 0) {
                        Cell cell = this.tiles[i];
                        this.players[cell.owner - 1].ownedTiles++;
                    }
                }
                this.itemGroupCount = 0;
                for (i = 0; i < 10; i++) {
                    this.itemGroupIds[i] = -128;
                    this.itemGroupSizes[i] = 0;
                }
                for (i = 0; i < this.infoPlayer.giftCount; i++) {
                    int found = 0;
                    for (j = 0; j < 10; j++) {
                        if (this.itemGroupIds[j] == this.infoPlayer.giftList[i]) {
                            this.itemGroupSizes[j]++;
                            j = 10;
                            found = 1;
                        }
                    }
                    if (found == 0) {
                        int slot = this.itemGroupCount;
                        this.itemGroupIds[slot] = this.infoPlayer.giftList[i];
                        this.itemGroupSizes[slot]++;
                        this.itemGroupCount = slot + 1;
                    }
                }
                this.infoMenuStep = 20;
                break;
            case 20:
                for (i = 0; i < 6; i++) {
                    // Each of the first six key codes selects one menu entry. If several are
                    // pressed in the same frame, the highest index wins.
                    if (input.isPressed(this.keyCodes[i], 2)) {
                        disableTouchAreas();
                        sound.playEffect(9);
                        this.infoMenuEntry = i;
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
                        switch (this.infoMenuEntry) {
                            case 0:
                                this.infoViewX = this.players[0].tileX;
                                this.infoViewY = this.players[0].tileY;
                                set_game_touch(6);
                                this.infoMenuStep = 30;
                                break;
                            case 1:
                                setSingleTouchArea(445, 250, 50, 50);
                                this.infoMenuStep = 40;
                                break;
                            case 2:
                                this.selectedItemGroup = 0;
                                this.itemListScroll = 0;
                                this.itemListRow = 0;
                                set_game_touch(1);
                                this.infoMenuStep = 50;
                                break;
                            case 3:
                                setSingleTouchArea(445, 250, 50, 50);
                                this.infoMenuStep = 60;
                                break;
                            case 4:
                                // Each player's index is taken from roleId-1, so roleId must be 1..3.
                                // After the sort call, whoever is at position 0 of playerIndexes
                                // gets rank 3 and position 2 gets rank 1.
                                int[] funds = new int[3];
                                int[] playerIndexes = new int[3];
                                int[] ranks = new int[3];
                                for (i = 0; i < 3; i++) {
                                    SpriteState player = this.players[i];
                                    player.moneyRank = 0;
                                    funds[i] = player.funds;
                                    playerIndexes[i] = player.roleId - 1;
                                    ranks[i] = 3 - i;
                                }
                                GameUtil.sort(0, 2, funds, playerIndexes);
                                for (i = 0; i < 3; i++) {
                                    this.players[playerIndexes[i]].moneyRank = ranks[i];
                                }
                                setSingleTouchArea(445, 250, 50, 50);
                                this.infoMenuStep = 70;
                                break;
                            case 5:
                                this.infoMenuStep = 100;
                                break;
                        }
                    }
                }
                break;
            case 30:
                for (i = 0; i < 4; i++) {
                    if (input.isPressed(this.keyCodes[i], 2)) {
                        sound.playEffect(9);
                        this.infoArrowKey = i;
                        this.keyHeld[0] = 1;
                    }
                }
                if (this.keyHeld[0] > 0) {
                    ticks = this.holdCounters[0] + 1;
                    this.holdCounters[0] = ticks;
                    if (ticks > 1) {
                        this.holdCounters[0] = 0;
                        this.keyHeld[0] = 0;
                        if (this.infoArrowKey == 0) {
                            // Key 0 moves up, 1 right, 2 left and 3 down, 4 pixels per step. The
                            // position is clamped to 0..limit-4.
                            this.infoViewY -= 4;
                            if (this.infoViewY <= 0) {
                                this.infoViewY = 0;
                            }
                        }
                        if (this.infoArrowKey == 1) {
                            this.infoViewX += 4;
                            if (this.infoViewX >= GameUtil.limitX - 4) {
                                this.infoViewX = GameUtil.limitX - 4;
                            }
                        }
                        if (this.infoArrowKey == 2) {
                            this.infoViewX -= 4;
                            if (this.infoViewX <= 0) {
                                this.infoViewX = 0;
                            }
                        }
                        if (this.infoArrowKey == 3) {
                            this.infoViewY += 4;
                            if (this.infoViewY >= GameUtil.limitY - 4) {
                                this.infoViewY = GameUtil.limitY - 4;
                            }
                        }
                    }
                }
                this.viewX = this.infoViewX;
                this.viewY = this.infoViewY;
                scrollToTile(this.viewX, this.viewY);
                if (input.isPressed(this.keyCodes[4], 2)) {
                    sound.playEffect(8);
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
                        this.viewX = this.players[0].tileX;
                        this.viewY = this.players[0].tileY;
                        scrollToTile(this.viewX, this.viewY);
                        this.infoMenuStep = 10;
                        break;
                    }
                }
                break;
            case 40:
                if (input.isPressed(this.keyCodes[0], 2)) {
                    sound.playEffect(8);
                    this.keyHeld[3] = 1;
                }
                if (this.keyHeld[3] > 0) {
                    ticks = this.holdCounters[3] + 1;
                    this.holdCounters[3] = ticks;
                    if (ticks > 1) {
                        this.holdCounters[3] = 0;
                        this.keyHeld[3] = 0;
                        set_game_touch(5);
                        this.infoMenuStep = 10;
                        break;
                    }
                }
                break;
            case 50:
                short giftCount = this.infoPlayer.giftCount;
                // An empty deck skips selection: a 1000 timer is started and scene 55 waits for it
                // to finish.
                if (giftCount <= 0) {
                    GameUtil.start(1000);
                    disableTouchAreas();
                    this.infoMenuStep = 55;
                    break;
                } else if (giftCount > 0) {
                    // Scrolling is only possible with more than three distinct values, and
                    // itemListScroll stays within 0..itemGroupCount-3. For example, 5 distinct values allow
                    // offsets 0, 1 and 2.
                    if (this.itemGroupCount - 3 > 0) {
                        if (input.isPressed(this.keyCodes[1], 2)) {
                            sound.playEffect(9);
                            this.keyHeld[1] = 1;
                        }
                        if (this.keyHeld[1] > 0) {
                            ticks = this.holdCounters[1] + 1;
                            this.holdCounters[1] = ticks;
                            if (ticks > 1) {
                                this.holdCounters[1] = 0;
                                this.keyHeld[1] = 0;
                                ticks = this.itemListScroll - 1;
                                this.itemListScroll = ticks;
                                if (ticks <= 0) {
                                    this.itemListScroll = 0;
                                }
                            }
                        }
                        if (input.isPressed(this.keyCodes[2], 2)) {
                            sound.playEffect(9);
                            this.keyHeld[2] = 1;
                        }
                        if (this.keyHeld[2] > 0) {
                            ticks = this.holdCounters[2] + 1;
                            this.holdCounters[2] = ticks;
                            if (ticks > 1) {
                                this.holdCounters[2] = 0;
                                this.keyHeld[2] = 0;
                                ticks = this.itemListScroll + 1;
                                this.itemListScroll = ticks;
                                if (ticks > this.itemGroupCount - 3) {
                                    this.itemListScroll = this.itemGroupCount - 3;
                                }
                            }
                        }
                    }
                    if (input.isPressed(this.keyCodes[3], 2)) {
                        sound.playEffect(8);
                        this.keyHeld[3] = 1;
                    }
                    if (this.keyHeld[3] > 0) {
                        ticks = this.holdCounters[3] + 1;
                        this.holdCounters[3] = ticks;
                        if (ticks > 1) {
                            this.holdCounters[3] = 0;
                            this.keyHeld[3] = 0;
                            set_game_touch(5);
                            this.infoMenuStep = 10;
                        }
                    }
                    i = 0;
                    // Keys 4..6 pick one of three visible slots, and the loop stops at a slot past
                    // the last distinct value. The last key pressed in range wins.
                    while (i < 3) {
                        if (input.isPressed(this.keyCodes[i + 4], 2)) {
                            if (i > this.itemGroupCount - 1) {
                                break;
                            }
                            this.itemListRow = i;
                        }
                        i++;
                    }
                    // The selected entry is the visible slot plus the scroll offset. For example,
                    // slot 1 at offset 2 selects entry 3.
                    this.selectedItemGroup = this.itemListRow + this.itemListScroll;
                    break;
                }
                break;
            case 55:
                if (!GameUtil.isRunning()) {
                    this.messageBox.clear();
                    this.infoMenuStep = 100;
                    break;
                }
                break;
            case 60:
                if (input.isPressed(this.keyCodes[0], 2)) {
                    sound.playEffect(8);
                    this.keyHeld[3] = 1;
                }
                if (this.keyHeld[3] > 0) {
                    ticks = this.holdCounters[3] + 1;
                    this.holdCounters[3] = ticks;
                    if (ticks > 1) {
                        this.holdCounters[3] = 0;
                        this.keyHeld[3] = 0;
                        set_game_touch(5);
                        this.infoMenuStep = 10;
                        break;
                    }
                }
                break;
            case 70:
                if (input.isPressed(this.keyCodes[0], 2)) {
                    sound.playEffect(8);
                    this.keyHeld[3] = 1;
                }
                if (this.keyHeld[3] > 0) {
                    ticks = this.holdCounters[3] + 1;
                    this.holdCounters[3] = ticks;
                    if (ticks > 1) {
                        this.holdCounters[3] = 0;
                        this.keyHeld[3] = 0;
                        set_game_touch(5);
                        this.infoMenuStep = 10;
                        break;
                    }
                }
                break;
            case 90:
                this.infoMenuStep = 100;
                break;
            // Returning true is the only way out of this state machine; every other scene returns
            // false.
            case 100:
                this.panelOffset = 150;
                disableTouchAreas();
                flow.state = 10;
                return true;
        }
        return false;
    }

    /**
     * 네트워크 연결 여부에 따라 배너 광고의 높이와 표시 상태를 갱신한다.
     */
    public final void checkNetwork() {
        // The banner height is read on every call, so a change in adsManager.bannerHeight takes
        // effect at the next check.
        this.adBannerHeight = this.adsManager.bannerHeight;
        // "connectivity" is the connectivity service name. getActiveNetworkInfo returns null when
        // there is no active network, which counts as offline.
        NetworkInfo networkInfo = ((ConnectivityManager) this.adsManager.activity.getSystemService("connectivity")).getActiveNetworkInfo();
        boolean isConnected;
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            isConnected = true;
        } else {
            isConnected = false;
        }
        if (isConnected) {
            this.networkConnected = 1;
            lastNetworkTime = System.currentTimeMillis();
            Graphics.setBannerHeight(this.adBannerHeight);
            this.adsManager.showBannerAsync();
            return;
        }
        // When offline, the banner height is set to 0 and the banner is hidden.
        Graphics.setBannerHeight(0);
        this.adsManager.hideBannerAsync();
        this.networkConnected = 0;
    }

    /**
     * 설정 화면의 입력(배경음 켜기/끄기, 볼륨 조절)과 화면 전환 연출을 처리한다.
     */
    public final void handleState() {
        switch (this.optionsStep) {
            case 0:
                this.optionsStep = 10;
                InputState.setKeyCodes(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
                int[] xs = new int[10];
                int[] ys = new int[10];
                int[] ws = new int[10];
                int[] hs = new int[10];
                // Only entries 0 and 3..6 are set here; the other entries stay at zero size.
                xs[0] = -Graphics.marginX;
                ys[0] = Graphics.marginY;
                hs[0] = 0;
                ws[0] = 0;
                xs[3] = Graphics.originX + 160;
                ys[3] = Graphics.originY + 80;
                ws[3] = 100;
                hs[3] = 70;
                // Area 4 sits 220 pixels right of area 3. With originX 0, area 3 starts at 160 and
                // area 4 at 380, each 100 wide.
                xs[4] = (xs[3] + 200) + 20;
                ys[4] = ys[3];
                ws[4] = 100;
                hs[4] = 70;
                xs[5] = Graphics.originX + 100;
                ys[5] = Graphics.originY + 275;
                ws[5] = 100;
                hs[5] = 40;
                xs[6] = Graphics.originX + 380;
                ys[6] = ys[5];
                ws[6] = 100;
                hs[6] = 40;
                Graphics.setTouchAreas(xs, ys, ws, hs);
                InputState.setTouchAreas(Graphics.areaX, Graphics.areaY, Graphics.areaW, Graphics.areaH);
                return;
            case 10:
                if (input.isPressed(4)) {
                    this.optionsChoice = 0;
                    this.optionsConfirmTicks = 1;
                }
                if (input.isPressed(5)) {
                    this.optionsChoice = 1;
                    this.optionsConfirmTicks = 1;
                }
                // A touch on area 4 or 5 starts the counter at 1, and the choice takes effect once
                // it passes 3 (1, 2, 3, 4), three updates later.
                if (this.optionsConfirmTicks > 0) {
                    int holdTicks = this.optionsConfirmTicks + 1;
                    this.optionsConfirmTicks = holdTicks;
                    if (holdTicks > 3) {
                        // Choice 0 saves the settings and leaves via scene 90. Choice 1 goes to
                        // scene 80, which puts music and volume back from savedSoundOn, savedSettingValue and
                        // savedVolume.
                        if (this.optionsChoice == 0) {
                            saveSettings();
                            this.optionsStep = 90;
                            sound.playEffect(9);
                            return;
                        }
                        this.optionsStep = 80;
                        sound.playEffect(9);
                        return;
                    }
                }
                if (input.isPressed(2) || input.isPressed(3)) {
                    sound.playEffect(9);
                    if (input.isPressed(2)) {
                        this.soundOn = true;
                    }
                    if (input.isPressed(3)) {
                        this.soundOn = false;
                    }
                    if (this.soundOn) {
                        sound.enabled = true;
                        if (this.atTitle) {
                            sound.playMusic(0, true, false);
                        } else {
                            sound.playMusic(1, true, false);
                        }
                    } else {
                        sound.stop();
                        sound.enabled = false;
                    }
                }
                // The slider responds only while touchDown is positive and bossCount is zero.
                if (this.touchDown > 0 && this.bossCount == 0) {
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
                        // touchX is clamped to 111..342, so volumeSliderOffset runs 0..231. For example,
                        // volumeStepWidth 33 and a touch at x=342 give 231 / 33 = 7 as the new volume. volumeStepWidth
                        // must be nonzero before this runs, or the division throws.
                        this.volumeSliderOffset = (touchX - 72) - 39;
                        this.musicVolume = (byte) (this.volumeSliderOffset / this.volumeStepWidth);
                        // Flags 0 change the volume
                        // without showing the system volume UI.
                        LoveMemories.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.musicVolume, 0);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 80:
                this.optionsStep = 95;
                // This reapplies the music on/off state the same way the toggle above does, so
                // both paths start or stop the same track.
                this.soundOn = this.savedSoundOn;
                if (this.soundOn) {
                    sound.enabled = true;
                    if (this.atTitle) {
                        sound.playMusic(0, true, false);
                    } else {
                        sound.playMusic(1, true, false);
                    }
                } else {
                    sound.stop();
                    sound.enabled = false;
                }
                GameUtil.settingValue = this.savedSettingValue;
                this.musicVolume = (byte) this.savedVolume;
                return;
            case 90:
                float[] scales = this.scale;
                // Starting from 1.0, the scale passes 1.5 on the third update (1.2, 1.4, 1.6),
                // which ends the transition. Index 0 is used on the save path and index 1 on the
                // cancel path.
                scales[0] = scales[0] + 0.2f;
                if (this.scale[0] > 1.5f) {
                    this.optionsStep = 99;
                    return;
                }
                return;
            case 95:
                scales = this.scale;
                scales[1] = scales[1] + 0.2f;
                if (this.scale[1] > 1.5f) {
                    this.optionsStep = 99;
                    return;
                }
                return;
            case 99:
                // atTitle selects both the music track and the next play mode.
                if (this.atTitle) {
                    setPlayMode(openMode, true);
                    globalState = 10;
                } else {
                    setPlayMode(closeMode, false);
                    disableTouchAreas();
                    this.panelOffset = 150;
                    flow.state = 10;
                    globalState = 20;
                }
                // Counter 100 falls through to the default case, so later calls do nothing until
                // optionsStep is reset.
                this.optionsStep = 100;
                return;
            default:
                return;
        }
    }

	// Draws the overlay of the current scene.
	public final void drawInfoScreen() {

		render();

		int i;

		switch (infoMenuStep) {

		case 20:

			drawTiledFrame(43, 0, 16, 20, 12);

			res.drawSprite(4, 0, 209, 5, 0);

			// infoMenuEntry must be 0..5 to index x and y. Its bubble is skipped here.
			for (i = 0; i < 3; ++i)
				if (i != infoMenuEntry)
					drawBubble(4, i + 1, 62, i * 80 + 66, 0);
			for (i = 3; i < 6; ++i)
				if (i != infoMenuEntry)
					drawBubble(4, i + 1, 322, (i - 3) * 80 + 66, 0);

			final int[] x = { -130, -130, -130, 130, 130, 130 };
			final int[] y = { 0, 80, 160, 0, 80, 160 };

			// The current round is drawn after the others so it sits on top. With x and y it lands
			// where the loops would put it: 192 - 130 = 62, 66 + 80 = 146. While held it shifts 20
			// left and 2 up.
			if (holdCounters[0] == 0)
				drawBubble(4, infoMenuEntry + 1, 192 + x[infoMenuEntry], 66 + y[infoMenuEntry],
						holdCounters[0]);
			else
				drawBubble(4, infoMenuEntry + 1, 192 + x[infoMenuEntry] - 20, y[infoMenuEntry] + 64,
						holdCounters[0]);

			break;

		case 30:

			drawScaledIcon(405, 120, 2, holdCounters[3]);

			final int[] arrowX = { 20, 404, 20, 404 };
			final int[] arrowY = { 20, 20, 264, 264 };

			for (i = 0; i < 4; i++)
				if (infoArrowKey == i) {

					if (holdCounters[0] == 0)
						graphics.drawFrame(res.getImage(15), i, 56, 36, arrowX[i],
								arrowY[i]);
					else
						graphics.drawFrame(res.getImage(15 + 70), i, 84, 54, arrowX[i] - 10,
								arrowY[i] - 5);

				} else {

					// The tint is set before each getImage call for the unselected frames.
					res.tintRed = 50;
					res.tintGreen = 50;
					res.tintBlue = 50;

					graphics.drawFrame(
							res.getImage(15, 4), i, 56, 36, arrowX[i], arrowY[i]);
				}

			break;

		case 40:

			drawScaledIcon(415, 220, 2, holdCounters[3]);

			drawTiledFrame(43, 84, 40, 13, 10);

			res.drawSprite(8, 16, 167, 20, 0);

			res.drawSprite(1, 8, 137, 27, 0);

			// Every save here is paired with a restore before the next unscaled drawing.
			// Coordinates inside the pair are in 2x space around the pivot.
			Graphics.canvas.save();

			Graphics.canvas.scale(
					2.0F,

					2.0F, 84, 40);

			for (i = 0; i < 2; ++i) {

				res.drawSprite(1, players[i + 1].roleId + 12, 94, i * 48 + 65, 0);

				graphics.drawImage(
						Assets.getImage(4 * 77 + players[i + 1].roleId),
						131, i * 45 + 72);
			}

			Graphics.canvas.restore();

			for (i = 0; i < 2; i++) {

				drawProgressBadge(274, i * 90 + 110, players[1 + i]);

				drawNumber(344, i * 90 + 110, percentOf(players[1 + i].lovePoints,
						players[1 + i].maxLove), 0, 5, 2);

			}

			break;

		case 50:

			// infoPlayer must be non-null here; nothing is drawn while giftCount is 0.
			if (infoPlayer.giftCount > 0) {

				drawBorders();

				// The arrows are drawn only with four or more items, which is more than three rows
				// hold.
				if (itemGroupCount - 3 > 0) {
					drawScrollButton(10, 0, holdCounters[1]);
					drawScrollButton(115, 1, holdCounters[2]);
				}

				drawScaledIcon(415, 220, 2, holdCounters[3]);

				res.drawSprite(8, 14, 155, -2, 0);

				drawToolbar(85, itemListRow * 60 + 53, 7, 1);

				// Up to three rows of the item list, starting at itemListScroll
				for (int row = 0, rowY = 53; row < 3; ++row, rowY += 60) {
					// itemGroupCount is the item count. With itemListScroll = 2 and itemGroupCount = 4 only
					// indices 2 and 3 are drawn.
					if (itemListScroll + row > itemGroupCount - 1)
						break;
					// itemGroupIds are 1-based, so an entry of 0 would index -1.
					res.drawSprite(62, itemGroupIds[itemListScroll + row] - 1, 183, rowY + 3, 0);
					drawNumber(340, rowY + 3, itemGroupSizes[itemListScroll + row], 0, 3, 2);
				}

				// itemGroupIds[selectedItemGroup] must be 1 or more for the same reason.
				String text = DataTables.giftTexts[itemGroupIds[selectedItemGroup] - 1];

				graphics.textWidth(text);

				int outline = graphics.rgb(0, 0, 255);
				// The text style and its colour are set before drawWrappedText so the box uses them.
				Graphics.textStyle = 6;
				Graphics.textStyleColor = outline;

				graphics.drawWrappedText(text, 240, 0, 80, 120, 250, Graphics.rgb(255, 255, 255), 1);

			}

			break;

		case 55:

			graphics.fillRect(0, 130, 480, 60, Graphics.rgb(70,
					20, 12));

			res.drawSprite(8, 55, 140, 145, 0);

			break;

		case 60:

			drawScaledIcon(415, 220, 2, holdCounters[3]);

			drawTiledFrame(43, 96, 30, 12, 3);

			drawTiledFrame(43, 96, 102, 12, 8);

			Graphics.canvas.save();

			Graphics.canvas.scale(2.0F, 2.0F, 96, 30);

			for (i = 0; i < 2; ++i)
			{
				// Only players with dateBooked above 0 get a portrait or path sprite.
				if (players[i + 1].dateBooked > 0)
				{
					res.drawSprite(1, players[i + 1].roleId + 12, 126, i * 45 + 80, 0);

					graphics.drawImage(
							Assets.getImage(4 * 77 + players[i + 1].roleId),
							163, i * 48 + 73);
				}
			}

			Graphics.canvas.restore();

			// When dateMonth is past calendarMonth, the whole length of month calendarMonth is added before
			// subtracting calendarDay, so calendarMonth must be 1..12 here. With calendarMonth 1 (31), dateDay 5 and
			// calendarDay 20 this gives 5 + 31 - 20 = 16. The table has no leap year.
			int money = dateMonth > calendarMonth ? dateDay + monthLengths[calendarMonth - 1] - calendarDay
					: dateDay - calendarDay;

			res.drawSprite(1, 23, 146, 15, 0);

			res.drawSprite(8, 10, 181, 8, 0);

			res.drawSprite(8, 13, 248, 63, 0);

			res.drawSprite(8, 28, 348, 63, 0);

			for (i = 0; i < 2; ++i)
			{
				if (players[i + 1].dateBooked > 0) {
					res.drawSprite(65, players[0].dateCardIds[i] - 1, 233, i * 96 + 160, 0);
				}
			}

			final int[] dateCardIds = players[0].dateCardIds;

			// The totals are shown only when either dateCardIds entry is set; otherwise money reads 0.
			if (dateCardIds[0] > 0 || dateCardIds[1] > 0) {

				drawDate(dateMonth, dateDay, dateWeekday, 125, 65);

				drawNumber(323, 63, money, 1, 0, 2);
			} else {

				drawDate(calendarMonth, calendarDay, calendarWeekday, 125, 65);

				drawNumber(323, 63, 0, 1, 0, 2);

			}
			break;

		case 70:

			int n;

			drawScaledIcon(415, 220, 2, holdCounters[3]);

			drawTiledFrame(43, 0, 25, 20, 8);

			res.drawSprite(8, 15, 153, 5, 0);

			int columnX = 0;

			Graphics.canvas.save();

			Graphics.canvas.scale(
					2.0F,

					2.0F, 0, 35);

			// columnX steps 80 in the 2x space, which is 160 on screen, the same spacing the unscaled
			// loop below uses.
			for (i = 0; i < 3; ++i, columnX += 80) {

				res.drawSprite(1, players[i].roleId + 12, columnX + 5, 45, 0);

				graphics.drawImage(
						Assets.getImage(4 * 77 + players[i].roleId),
						columnX + 35, 50);

				res.drawSprite(1, 1, columnX + 5, 74, 0);

				res.drawSprite(1, 2, columnX + 5, 97, 0);

				res.drawSprite(1, 21, columnX + 40, 94, 0);
			}

			Graphics.canvas.restore();

			columnX = 0;

			for (i = 0; i < 3; ++i, columnX += 160) {

				graphics.drawScaled(
						Assets.getImage(51 + players[i + 0].moneyRank),
						columnX + 5, 45, 0.9F, 0.9F);

				n = players[i].funds;

				drawNumber(columnX + 140, 115, n, 0, 0, 2);

				drawNumber(columnX + 65, 161, players[i].diamondCount, 0, 0, 2);

				drawNumber(columnX + 140, 161, players[i].ownedTiles, 0, 0, 2);
			}

			break;
		}

	}

	public final void beginPropertyEvent(int mode, int index, SpriteState lander) {
		landerSprite = lander;
		propertyTile = index;
		noticeText = null;
		// 80 only when mode equals closeMode, else 0.
		propertyStep = mode == closeMode ? 80 : 0;
	}

	public final void resetTurnOrder() {
		actionSlotCount = 0;
		for (int i = 0; i < 3; i++)
			actionSlots[i] = new Animator(2, 0);
	}

	public void setMode(int mode) {

		int preState = runMode;
		runMode = mode;

		// Mode 3 is stored in runMode but changes neither sound nor input.
		if (mode == 3)
			return;

		// Pause handling

		if (preState != 2 & runMode == 2) {

			if (preState == 0) {
				if (sound.enabled) {
					sound.pausedByGame = false;
					try {
						sound.playMusic(sound.track, sound.trackLoops, true);
					} catch (Exception e) {
					}
				}
			}

			input.clear();

		} else if (runMode == 0) {
			if (sound.enabled) {
				sound.pausedByGame = true;
				sound.holdMusic();
			}
		}
	}

	public void set_game_touch(int scene) {

		int next = 1, i, j;

		// Slot 0 is never set and stays zero. Scenes with no case leave every area zero. Index 7
		// is the highest used.
		int touchRows[] = new int[10], touchCols[] = new int[10],

		touchW[] = new int[10], touchH[] = new int[10];

		confirmTicks = 1;

		// Hold state is cleared so a key held in the old scene does not carry into the new layout.
		for (i = 0; i < 5; ++i) {

			keyHeld[i] = 0;

			holdCounters[i] = 0;
		}
		switch (scene) {

		case 1:

			for (i = 2; i < 5; ++i) {
				touchCols[i] = 445;
				touchRows[i] = (i - 2) * 105 + 40;
				touchW[i] = 50;
				touchH[i] = 50;
			}

			for (i = 5; i < 8; ++i) {
				touchCols[i] = 240;
				touchRows[i] = (i - 5) * 60 + 70;
				touchW[i] = 130;
				touchH[i] = 30;
			}
			break;

		case 2:

			for (i = next; i < 4; ++i) {
				touchCols[i] = 240;
				touchRows[i] = (i - 1) * 75 + 110;
				touchW[i] = 150;
				touchH[i] = 40;
			}

			touchCols[4] = 445;
			touchRows[4] = 250;
			touchW[4] = 50;
			touchH[4] = 50;
			break;

		case 3:

			for (i = next; i < 3; ++i) {
				touchCols[i] = 240;
				touchRows[i] = (i - 1) * 100 + 125;
				touchW[i] = 150;
				touchH[i] = 60;
			}

			touchCols[3] = 445;
			touchRows[3] = 250;
			touchW[3] = 50;
			touchH[3] = 50;

			break;

		case 4:

			for (i = next; i < 5; ++i) {
				touchCols[i] = (i - 1) * 85 + 115;
				touchRows[i] = 280;
				touchW[i] = 45;
				touchH[i] = 70;
			}
			break;

		case 5:

			for (i = next; i < 4; ++i) {
				touchCols[i] = 120;
				touchRows[i] = (i - 1) * 80 + 73;
				touchW[i] = 130;
				touchH[i] = 42;
			}

			for (i = 4; i < 7; ++i) {
				touchCols[i] = 380;
				// Second column: i = 4, 5, 6 gives rows 73, 153, 233.
				touchRows[i] = (i - 1 - 3) * 80 + 73;
				touchW[i] = 130;
				touchH[i] = 42;
			}

			break;

		case 6:

			final int[] cornerCols = new int[] { 60, 430, 60, 430 };
			final int[] cornerRows = new int[] { 40, 40, 290, 290 };

			for (i = next; i < 5; ++i) {
				// Slot 1 takes table entry 0, so slots 1-4 are the four corners.
				j = i - 1;
				touchCols[i] = cornerCols[j];
				touchRows[i] = cornerRows[j];
				touchW[i] = 80;
				touchH[i] = 50;
			}

			touchCols[5] = 430;
			touchRows[5] = 160;
			touchW[5] = 80;
			touchH[5] = 50;

			break;

		case 7:

			for (i = next; i < 4; ++i) {
				touchCols[i] = 240;
				touchRows[i] = (i - 1) * 100 + 75;
				touchW[i] = 175;
				touchH[i] = 55;
			}

			touchCols[4] = 455;
			touchRows[4] = 250;
			touchW[4] = 40;
			touchH[4] = 50;
			break;

		case 8:

			for (i = next; i < 3; ++i) {
				touchCols[i] = (i - 1) * 150 + 160;
				touchRows[i] = 175;
				touchW[i] = 85;
				touchH[i] = 110;
			}

			break;

		case 9:

			for (i = next; i < 3; ++i) {
				touchCols[i] = (i - 1) * 110 + 185;
				touchRows[i] = 185;
				touchW[i] = 55;
				touchH[i] = 120;
			}
			break;

		case 10:

			for (i = next; i < 4; ++i) {
				touchCols[i] = (i - 1) * 160 + 80;
				touchRows[i] = 260;
				touchW[i] = 80;
				touchH[i] = 80;
			}
			break;

		case 11:

			for (i = 2; i < 5; ++i) {
				touchCols[i] = 445;
				touchRows[i] = (i - 2) * 105 + 40;
				touchW[i] = 50;
				touchH[i] = 50;
			}

			for (i = 5; i < 8; ++i) {
				touchCols[i] = 240;
				touchRows[i] = (i - 5) * 60 + 70;
				touchW[i] = 130;
				touchH[i] = 30;
			}

			break;

		case 12:

			for (i = next; i < 3; ++i) {
				touchCols[i] = (i - 1) * 120 + 180;
				touchRows[i] = 250;
				touchW[i] = 60;
				touchH[i] = 120;
			}
			break;

		case 13:

			for (i = next; i < 4; ++i) {
				touchCols[i] = (i - 1) * 130 + 110;
				touchRows[i] = 140;
				touchW[i] = 55;
				touchH[i] = 100;
			}

			touchCols[4] = 455;
			touchRows[4] = 250;
			touchW[4] = 40;
			touchH[4] = 50;

			break;

		case 14:

			for (i = next; i < 3; ++i) {
				touchCols[i] = (i - 1) * 405 + 40;
				touchRows[i] = 160;
				touchW[i] = 120;
				touchH[i] = 120;
			}
			break;

		case 15:

			for (i = next; i < 3; ++i) {
				touchCols[i] = (i - 1) * 110 + 190;
				touchRows[i] = 175;
				touchW[i] = 60;
				touchH[i] = 120;
			}
			break;

		case 16:

			for (i = next; i < 3; ++i) {
				touchCols[i] = 240;
				touchRows[i] = (i - 1) * 105 + 130;
				touchW[i] = 200;
				touchH[i] = 50;
			}
			break;

		case 17:

			for (i = next; i < 4; ++i) {
				touchCols[i] = 240;
				touchRows[i] = (i - 1) * 50 + 180;
				touchW[i] = 280;
				touchH[i] = 25;
			}

			break;

		case 18:

			for (i = next; i < 7; ++i) {
				touchCols[i] = (i - 1) * 80 + 40;
				touchRows[i] = 180;
				touchW[i] = 40;
				touchH[i] = 100;
			}
			break;

		case 19:

			for (i = next; i < 5; ++i) {
				touchCols[i] = 120;
				touchRows[i] = (i - 1) * 60 + 78;
				touchW[i] = 130;
				touchH[i] = 30;
			}

			break;

		case 20:

			touchCols[1] = 160;
			touchRows[1] = 157;
			touchW[1] = 70;
			touchH[1] = 45;

			touchCols[2] = 310;
			touchRows[2] = 157;
			touchW[2] = 70;
			touchH[2] = 45;

			touchCols[3] = 160;
			touchRows[3] = 237;
			touchW[3] = 70;
			touchH[3] = 45;

			touchCols[4] = 310;
			touchRows[4] = 237;
			touchW[4] = 70;
			touchH[4] = 45;

			break;

		case 21:

			touchCols[1] = 240;
			touchRows[1] = 160;
			touchW[1] = 140;
			touchH[1] = 140;

			for (i = 2; i < 5; ++i) {
				touchCols[i] = 445;
				touchRows[i] = (i - 2) * 105 + 40;
				touchW[i] = 50;
				touchH[i] = 50;
			}
			break;

		}

		graphics.setTouchAreas(touchCols, touchRows, touchW, touchH);

		// Runs after setTouchAreas so input gets the Graphics area arrays once the new layout is
		// given.
		input.setTouchAreas(Graphics.areaX, Graphics.areaY,
				Graphics.areaW, Graphics.areaH);
	}

	public void set_role_map(SpriteState player) {
		// With flag bit 1 set, 0 is passed in place of roleId.
		if ((player.statusBits & 1) != 0)
			GameUtil.setOccupantAt(player.tileX, player.tileY, 0);
		else
			GameUtil.setOccupantAt(
					player.tileX, player.tileY,
					player.roleId);

	}

	public void set_systemvol(int vol) {
		// The cast keeps the low 8 bits, so values outside -128..127 wrap.
		systemVolume = (byte) vol;
	}

    // Advances the state machine of the current player's turn by one frame.
    public final void updateTurn() {
        // Every actionSlots entry must carry a SpriteState as its data. The static flow is
        // set here so that the other methods called below act on the same player.
        SpriteState player = (SpriteState) (MainGame.flow = actionSlots[activeIndex]).target;
        currentSprite = player;
        int playerIndex = 0;
        // Once the rate turns run out, the price level and land value fall back to the month's
        // defaults. month is 1-based, so it must be at least 1 here.
        if (this.rateTurnsLeft <= 0) {
            this.rateTurnsLeft = 0;
            int month = this.calendarMonth;
            priceLevel = DataTables.monthPriceLevels[month - 1];
            landValuePercent = DataTables.monthLandValues[month - 1];
        }
        Animator turn = MainGame.flow;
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
                            owner--;
                            this.players[owner].ownedTiles++;
                        }
                    }
                    SpriteState current = currentSprite;
                    scrollToTile(viewX = current.tileX, viewY = current.tileY);
                    // The players go on their tiles, the current one last: on a shared tile the walk
                    // carries the one shown there.
                    placePlayersOnTiles();
                    // daysLeft starts at 365, so no start-tile reward is given on the first day.
                    // startRewardFlag is set in state 46 before returning to state 0, so the
                    // reward is not paid again on the rerun.
                    if (daysLeft < 365) {
                        SpriteState onTile = currentSprite;
                        if (onTile.startRewardFlag == 0 && GameUtil.tileTypeAt(onTile.tileX, onTile.tileY) == 1) {
                            int firstCard = nextRandom(31);
                            addCard(randomCardIds[firstCard], currentSprite);
                            int secondCard = nextRandom(31);
                            addCard(randomCardIds[secondCard], currentSprite);
                            addCash(20000, currentSprite);
                            dialogLines[0] = textBuffer.delete(0, 32).append("\u7372\u5f97 ").append("\u5361\u7247").append(" x 2")
                                    .toString();
                            String[] lines = dialogLines;
                            lines[1] = "\u7372\u5f97\u734e\u91d1 $20000\u5143";
                            messageBox.show(lines, 2, highlightColor, backgroundColor);
                            GameUtil.start(1000);
                            SpriteState rewarded = currentSprite;
                            rewarded.buffer.frame = dirFrames[rewarded.faceDirection];
                            MainGame.flow.state = 46;
                            break;
                        }
                    }
                    if (calendarDay == 1) {
                        SpriteState earner = currentSprite;
                        // Salary is only paid when calendarDay is 1. The pay per unit is priceLevel *
                        // 400 / 100, so a rate of 100 gives 400 per unit and 3 units give 1200.
                        // State 235 sets salaryReceived and reruns state 0, which then skips this
                        // block.
                        if (earner.salaryReceived == 0 && (industryTileCount = countIndustryTiles(earner.roleId)) > 0) {
                            GameUtil.start(1000);
                            int unitPay = priceLevel * 400 / 100;
                            addCash(industryIncome = industryTileCount * unitPay, currentSprite);
                            MainGame.flow.state = 235;
                            break;
                        }
                    }
                    SpriteState held = currentSprite;
                    // statusDays is decremented on every turn start and held at 0 once it runs
                    // out. Only the turn on which it expires relocates a player carrying bit 0x100
                    // or 0x200.
                    if (--held.statusDays <= 0) {
                        held.statusDays = 0;
                        int heldStatus = held.statusBits;
                        if ((heldStatus & 0x100) != 0) {
                            // The occupant cell of the old tile is cleared before tileX and tileY
                            // change; set_role_map then puts the player on the new one.
                            GameUtil.setOccupantAt(held.tileX, held.tileY, 0);
                            SpriteState released = currentSprite;
                            released.tileX = 19;
                            released.tileY = 29;
                            set_role_map(released);
                            released.faceDirection = 1;
                            released.buffer.frame = dirFrames[1];
                            viewX = 19;
                            viewY = 29;
                        } else if ((heldStatus & 0x200) != 0) {
                            GameUtil.setOccupantAt(held.tileX, held.tileY, 0);
                            SpriteState released = currentSprite;
                            released.tileX = 16;
                            released.tileY = 7;
                            set_role_map(released);
                            released.faceDirection = 2;
                            released.buffer.frame = dirFrames[2];
                            viewX = 16;
                            viewY = 7;
                        }
                        // 1888 is 0x760, the bits 0x400, 0x200, 0x100, 0x40 and 0x20. The three
                        // tests below use three of them.
                        currentSprite.statusBits &= InputState.invert(1888);
                    }
                    SpriteState affected = currentSprite;
                    if (--affected.slowDays <= 0) {
                        affected.slowDays = 0;
                        affected.statusBits &= InputState.invert(4096);
                    } else {
                        setEffectTimer(4096, affected);
                    }
                    SpriteState checked = currentSprite;
                    int status = checked.statusBits;
                    // Any of these three bits spends the whole turn on a one-line notice.
                    // lostTurnStatus records which bit applied (1, 2 or 3), and state 95 closes the
                    // notice after the delay and goes to state 100.
                    if ((status & 0x100) != 0) {
                        messageBox.show(dialogLines, 1, Graphics.rgb(255, 0, 0), 0);
                        GameUtil.start(1000);
                        lostTurnStatus = 1;
                        MainGame.flow.state = 95;
                        break;
                    }
                    if ((status & 0x200) != 0) {
                        messageBox.show(dialogLines, 1, Graphics.rgb(255, 0, 0), 0);
                        GameUtil.start(1000);
                        lostTurnStatus = 2;
                        MainGame.flow.state = 95;
                        break;
                    }
                    if ((status & 0x40) != 0) {
                        messageBox.show(dialogLines, 1, Graphics.rgb(255, 0, 0), 0);
                        GameUtil.start(1000);
                        lostTurnStatus = 3;
                        MainGame.flow.state = 95;
                        break;
                    }
                    // monthEvents is indexed by calendarMonth - 1. While calendarDay is not negative, a -1
                    // entry never matches, so that map has no event day.
                    if (calendarDay == monthEvents[this.calendarMonth - 1]) {
                        boolean hasPending = false;
                        for (int slot = 0; slot < 2; slot++) {
                            // Only players[0]'s pending rewards are checked, whoever's turn it is,
                            // and state 5 opens the reward screen for players[0] too.
                            if (this.players[0].dateCardIds[slot] > 0) {
                                hasPending = true;
                                break;
                            }
                        }
                        if (hasPending) {
                            MainGame.flow.state = 5;
                            break;
                        }
                        if ((currentSprite.roleFlags & 2) != 0) {
                            MainGame.flow.state = 20;
                            break;
                        }
                        confirmTicks = 1;
                        panelOffset = 150;
                        MainGame.flow.state = 10;
                        break;
                    }
                    // calendarWeekday is never reset in this method, so this branch fires only on
                    // the day the counter is exactly 7.
                    if (calendarWeekday == 7) {
                        boolean hasPending = false;
                        for (int slot = 0; slot < 2; slot++) {
                            if (this.players[0].dateCardIds[slot] > 0) {
                                hasPending = true;
                                break;
                            }
                        }
                        if (hasPending) {
                            MainGame.flow.state = 5;
                            break;
                        }
                        if ((currentSprite.roleFlags & 2) != 0) {
                            MainGame.flow.state = 20;
                            break;
                        }
                        confirmTicks = 1;
                        panelOffset = 150;
                        MainGame.flow.state = 10;
                        break;
                    }
                    if ((checked.roleFlags & 2) != 0) {
                        MainGame.flow.state = 20;
                        break;
                    }
                    confirmTicks = 1;
                    panelOffset = 150;
                    MainGame.flow.state = 10;
                    break;
                }
            case 5:
                beginDate(openMode, this.players[0]);
                globalState = 350;
                break;
            case 10:
                confirmTicks = 1;
                readyFlag = true;
                if (confirmPending == 0) {
                    // The panel slides in 20 per frame from 150: 130, 110 and so on to 10, then
                    // -10 is held at 0. The dice roll after 8 frames.
                    if ((panelOffset -= 20) <= 0) {
                        panelOffset = 0;
                        setActionPanelTouchAreas();
                    }
                    break;
                }
                // While a press is in progress and has lasted more than 5 frames, the panel slides
                // back out and stops at 150.
                if (pressTicks[actionChoice] > 5 && (panelOffset += 20) >= 150) {
                    panelOffset = 150;
                }
                break;
            case 20:
                viewX = player.tileX;
                viewY = player.tileY;
                // Status bit 4 or an empty card hand skips the card choice and goes straight to
                // the dice.
                if ((player.statusBits & 4) == 0 && player.cardCount > 0) {
                    int roll = nextRandom(100);
                    SpriteState current = currentSprite;
                    // Row id - 2 of DataTables.computerOdds is read, so a player reaching this state must
                    // have an id of at least 2. The column-1 value is the chance out of 100 to use
                    // a card instead of rolling.
                    if (roll < DataTables.computerOdds[current.roleId - 2][1]) {
                        beginCardPhase(openMode, 45, current);
                        globalState = 600;
                        break;
                    }
                    beginDiceRoll(openMode, current);
                    MainGame.flow.state = 25;
                    break;
                }
                beginDiceRoll(openMode, player);
                MainGame.flow.state = 25;
                break;
            case 23:
                {
                    int tileType = GameUtil.tileTypeAt(player.tileX, player.tileY);
                    // Tile types 7 and 8 use the frame block 24 past the facing frame, and other
                    // tiles use the plain facing frame.
                    if (tileType != 7 && tileType != 8) {
                        SpriteState current = currentSprite;
                        current.buffer.frame = dirFrames[current.faceDirection];
                    } else {
                        SpriteState current = currentSprite;
                        current.buffer.frame = dirFrames[current.faceDirection] + 24;
                    }
                    MainGame.flow.state = 35;
                    break;
                }
            case 25:
                if (updateDiceRoll()) {
                    confirmTicks = 0;
                    if ((currentSprite.roleFlags & 2) != 0) {
                        walkStep = 0;
                        MainGame.flow.state = 30;
                        break;
                    }
                    walkStep = 0;
                    MainGame.flow.state = 30;
                }
                break;
            case 30:
                {
                    // Step 0: collect the exits of the current tile, except the way back.
                    if (walkStep == 0) {
                        exitChoiceCount = 0;
                        chosenExit = 0;
                        for (int index = 0; index < 4; index++) {
                            exitChoices[index] = 0;
                            cooldowns[index] = 0;
                        }
                        int backDirection = MainGame.backDirection[currentSprite.faceDirection];
                        for (int index = 0; index < 4; index++) {
                            int turnOffset = turnOffsets[index];
                            SpriteState walker = currentSprite;
                            // Turns are relative to the current facing: the offset from turnOffsets
                            // is added and wrapped with & 3, so facing 1 with offset 3 gives (3 +
                            // 1) & 3 = 0. Only tiles with tileTypeAt greater than 0 count as
                            // exits, and the way back is never one.
                            int direction = turnOffset + walker.faceDirection & 3;
                            if (direction != backDirection && GameUtil.tileTypeAt(walker.tileX + MainGame.dirDeltaX[direction], walker.tileY + MainGame.dirDeltaY[direction]) > 0) {
                                int count = exitChoiceCount;
                                exitChoices[count] = direction;
                                exitChoiceCount = count + 1;
                            }
                        }
                        // Several exits need a choice: a human waits for input in step 1, and a
                        // player with control flag 2 picks at random in step 3. With zero or one
                        // exit the walk goes straight to step 2.
                        if (exitChoiceCount > 1) {
                            chosenExit = exitChoices[0];
                            if ((currentSprite.roleFlags & 2) != 0) {
                                walkStep = 3;
                            } else {
                                set_game_touch(20);
                                walkStep = 1;
                            }
                        } else {
                            walkStep = 2;
                        }
                    }
                    // Step 1: the player picks one of several exits.
                    if (walkStep == 1) {
                        int[] openExits = new int[4];
                        for (int index = 0; index < 4; index++) {
                            openExits[index] = 0;
                        }
                        for (int index = 0; index < exitChoiceCount; index++) {
                            openExits[exitChoices[index]] = 1;
                        }
                        // keyCodes[0] to [3] are the keys for absolute directions 0 to 3. A
                        // key only counts when that direction is one of the collected exits.
                        if (openExits[0] > 0 && input.isPressed(keyCodes[0], 2)) {
                            chosenExit = 0;
                            holdCounters[0] = 1;
                        }
                        if (openExits[1] > 0 && input.isPressed(keyCodes[1], 2)) {
                            chosenExit = 1;
                            holdCounters[0] = 1;
                        }
                        if (openExits[2] > 0 && input.isPressed(keyCodes[2], 2)) {
                            chosenExit = 2;
                            holdCounters[0] = 1;
                        }
                        if (openExits[3] > 0 && input.isPressed(keyCodes[3], 2)) {
                            chosenExit = 3;
                            holdCounters[0] = 1;
                        }
                        int[] confirm = holdCounters;
                        // After a key is accepted, confirmTicks counts up one per frame. The
                        // choice is committed on the frame it would pass 6, which is the seventh
                        // frame when starting from 0 as set in state 25.
                        if (confirm[0] > 0 && ++confirmTicks > 6) {
                            confirmTicks = 6;
                            currentSprite.faceDirection = chosenExit;
                            walkStep = 2;
                            confirm[0] = 0;
                        }
                    }
                    // Step 2: walk one tile.
                    if (walkStep == 2) {
                        SpriteState walker = currentSprite;
                        // This setup runs once per tile, while stepProgress is 0. beamState is
                        // the first non-back exit in turnOffsets order, taken from the direction
                        // already chosen, and falls back to 0 when no tile qualifies.
                        if (walker.stepProgress[0] == 0) {
                            this.beamState = 0;
                            int backDirection = MainGame.backDirection[walker.faceDirection];
                            for (int index = 0; index < 4; index++) {
                                int turnOffset = turnOffsets[index];
                                SpriteState mover = currentSprite;
                                int direction = turnOffset + mover.faceDirection & 3;
                                if (direction != backDirection && GameUtil.tileTypeAt(mover.tileX + MainGame.dirDeltaX[direction], mover.tileY + MainGame.dirDeltaY[direction]) > 0) {
                                    this.beamState = direction;
                                    break;
                                }
                            }
                            setFacing(this.beamState, currentSprite);
                            SpriteState facing = currentSprite;
                            int tileType = GameUtil.tileTypeAt(facing.tileX, facing.tileY);
                            // While walking, the frame is 8 past the facing frame, or 24 past it
                            // on tile types 7 and 8.
                            if (tileType != 7 && tileType != 8) {
                                SpriteState animated = currentSprite;
                                animated.buffer.frame = dirFrames[animated.faceDirection] + 8;
                            } else {
                                SpriteState animated = currentSprite;
                                animated.buffer.frame = dirFrames[animated.faceDirection] + 24;
                            }
                            SpriteState stepper = currentSprite;
                            stepper.stepProgress[0] = 0;
                            SpriteState.walkOffsetX = 0;
                            SpriteState.walkOffsetY = 0;
                            int stepperDirection = stepper.faceDirection;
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
                                int carried = GameUtil.occupantAt(stepper.tileX, stepper.tileY);
                                SpriteState origin = currentSprite;
                                int originX = origin.tileX;
                                int originY = origin.tileY;
                                // The ground byte is read only inside the map bounds, and 0 is
                                // used off the map. The same guard protects the overlay writes,
                                // whose offsets come from rowOffsets.
                                byte ground = originX >= 0 && originY >= 0 && originX < GameUtil.mapWidth && originY < GameUtil.mapHeight
                                        ? GameUtil.groundLayer[GameUtil.rowOffsets[originY] + originX] : (byte) 0;
                                GameUtil.setObjectAt(originX, originY, 0);
                                SpriteState leaving = currentSprite;
                                GameUtil.setOccupantAt(leaving.tileX, leaving.tileY, ground);
                                SpriteState advancing = currentSprite;
                                int oldX = advancing.tileX;
                                int chosen = this.beamState;
                                int targetObject = GameUtil.occupantAt(advancing.tileX = oldX + MainGame.dirDeltaX[chosen], advancing.tileY += MainGame.dirDeltaY[chosen]);
                                SpriteState entering = currentSprite;
                                GameUtil.setObjectAt(entering.tileX, entering.tileY, targetObject);
                                SpriteState arrived = currentSprite;
                                int arrivedX = arrived.tileX;
                                int arrivedY = arrived.tileY;
                                if (arrivedX >= 0 && arrivedY >= 0 && arrivedX < GameUtil.mapWidth && arrivedY < GameUtil.mapHeight) {
                                    GameUtil.overlayLayer[GameUtil.rowOffsets[arrivedY] + arrivedX] = (byte) (carried & 0xff);
                                }
                                GameUtil.setOccupantAt(arrivedX, arrivedY, carried);
                                SpriteState flagged = currentSprite;
                                flagged.drawFlags |= 0x200;
                                nextX = flagged.tileX;
                                nextY = flagged.tileY;
                            }
                            SpriteState heading = currentSprite;
                            int headingDirection = heading.faceDirection;
                            // For directions 0 and 1 the player's tile has not moved yet, so the
                            // target is the current tile plus the step delta. For 2 and 3 it is
                            // the tile already moved to, so both branches give the destination
                            // tile.
                            if (headingDirection == 1 || headingDirection == 0) {
                                int headingX = heading.tileX;
                                int chosen = this.beamState;
                                nextX = MainGame.dirDeltaX[chosen] + headingX;
                                nextY = heading.tileY + MainGame.dirDeltaY[chosen];
                            }
                            targetX = nextX;
                            targetY = nextY;
                            startMove(offsetX, offsetY, GameUtil.tileWidth * nextX, nextY * GameUtil.tileHeight, 18);
                            currentSprite.walkingFlag = 0;
                        }
                        int walkDirection = currentSprite.faceDirection;
                        // Only directions 0 and 1 scroll the view by hand here, moving x by 18 and
                        // y by 9 per frame in beamState's direction.
                        if (walkDirection == 0 || walkDirection == 1) {
                            addWalkOffsetX(dxTable[this.beamState] * 18);
                            addWalkOffsetY(dyTable[this.beamState] * 9);
                        }
                        SpriteState moving = currentSprite;
                        moving.walkingFlag = 1;
                        Animator.animate(moving.buffer);
                        // Each frame moves 18 units, so the step takes ceil(stepLength / 18)
                        // frames; a stepLength of 72 takes four frames.
                        currentSprite.stepProgress[0] += 18;
                        updatePositions();
                        SpriteState stepped = currentSprite;
                        int[] progress = stepped.stepProgress;
                        if (progress[0] >= GameUtil.stepLength) {
                            stepped.walkingFlag = 0;
                            progress[0] = 0;
                            // Landing clears the overlay byte written at step start and drawFlags
                            // 0x200, so a direction 2 or 3 step leaves nothing behind.
                            stepped.drawFlags &= ~0x4000;
                            SpriteState.walkOffsetX = 0;
                            SpriteState.walkOffsetY = 0;
                            int steppedDirection = stepped.faceDirection;
                            if (steppedDirection == 0 || steppedDirection == 1) {
                                int carried = GameUtil.occupantAt(stepped.tileX, stepped.tileY);
                                SpriteState origin = currentSprite;
                                int originX = origin.tileX;
                                int originY = origin.tileY;
                                byte ground = originX >= 0 && originY >= 0 && originX < GameUtil.mapWidth && originY < GameUtil.mapHeight
                                        ? GameUtil.groundLayer[GameUtil.rowOffsets[originY] + originX] : (byte) 0;
                                GameUtil.setObjectAt(originX, originY, 0);
                                SpriteState leaving = currentSprite;
                                GameUtil.setOccupantAt(leaving.tileX, leaving.tileY, ground);
                                SpriteState advancing = currentSprite;
                                int oldX = advancing.tileX;
                                int chosen = this.beamState;
                                int targetObject = GameUtil.occupantAt(advancing.tileX = oldX + MainGame.dirDeltaX[chosen], advancing.tileY += MainGame.dirDeltaY[chosen]);
                                SpriteState entering = currentSprite;
                                GameUtil.setObjectAt(entering.tileX, entering.tileY, targetObject);
                                SpriteState arrived = currentSprite;
                                GameUtil.setOccupantAt(arrived.tileX, arrived.tileY, carried);
                            }
                            SpriteState landed = currentSprite;
                            int landedX = landed.tileX;
                            int landedY = landed.tileY;
                            if (landedX >= 0 && landedY >= 0 && landedX < GameUtil.mapWidth && landedY < GameUtil.mapHeight) {
                                GameUtil.overlayLayer[GameUtil.rowOffsets[landedY] + landedX] = 0;
                            }
                            GameUtil.setObjectAt(landedX, landedY, 0);
                            SpriteState cleared = currentSprite;
                            cleared.drawFlags &= ~0x200;
                            scrollToTile(viewX = cleared.tileX, viewY = cleared.tileY);
                            SpriteState counted = currentSprite;
                            // Landing on a type 7 tile does not use up a step.
                            if (GameUtil.tileTypeAt(counted.tileX, counted.tileY) != 7) {
                                currentSprite.stepsLeft--;
                            }
                            SpriteState passing = currentSprite;
                            // Unlike the start-of-turn reward, passing a type 1 tile mid-walk does
                            // not check startRewardFlag. The break leaves the switch before the
                            // stepsLeft test below, and state 45 does that test once the delay
                            // ends.
                            if (GameUtil.tileTypeAt(passing.tileX, passing.tileY) == 1) {
                                int firstCard = nextRandom(31);
                                addCard(randomCardIds[firstCard], currentSprite);
                                int secondCard = nextRandom(31);
                                addCard(randomCardIds[secondCard], currentSprite);
                                addCash(20000, currentSprite);
                                dialogLines[0] = textBuffer.delete(0, 32).append("\u7372\u5f97 ").append("\u5361\u7247").append(" x 2")
                                        .toString();
                                String[] lines = dialogLines;
                                lines[1] = "\u7372\u5f97\u734e\u91d1 $20000\u5143";
                                messageBox.show(lines, 2, highlightColor, backgroundColor);
                                GameUtil.start(1000);
                                SpriteState rewarded = currentSprite;
                                rewarded.buffer.frame = dirFrames[rewarded.faceDirection];
                                MainGame.flow.state = 45;
                                break;
                            }
                            // Resetting to step 0 makes the next frame collect the exits of the
                            // newly landed tile.
                            walkStep = 0;
                        }
                    }
                    // Step 3: a computer player picks a random exit.
                    if (walkStep == 3) {
                        // nextRandom(exitChoiceCount) must return an index below exitChoiceCount, because only
                        // that many entries of exitChoices are filled. exitChoiceCount is at least 2
                        // here.
                        int pick = nextRandom(exitChoiceCount);
                        currentSprite.faceDirection = exitChoices[pick];
                        walkStep = 2;
                    }
                    SpriteState walker = currentSprite;
                    // This runs on every frame of the walk, but stepsLeft only drops when a tile
                    // is reached, so the walk always ends on a tile boundary.
                    if (walker.stepsLeft <= 0) {
                        walker.walkingFlag = 0;
                        // Players the walk passed over are put back on their tiles, the walker
                        // last so that it shows on a shared tile.
                        placePlayersOnTiles();
                        MainGame.flow.state = 23;
                    }
                    break;
                }
            case 35:
                {
                    // Push another player standing on the landing tile out of the way.
                    SpriteState other = null;
                    for (int index = 0; index < 3; index++) {
                        SpriteState self = currentSprite;
                        short selfId = self.roleId;
                        SpriteState candidate = this.players[index];
                        if (selfId != candidate.roleId && self.tileX == candidate.tileX && self.tileY == candidate.tileY) {
                            other = candidate;
                            break;
                        }
                    }
                    othersOnTileCount = 0;
                    for (int index = 0; index < 3; index++) {
                        SpriteState self = currentSprite;
                        short selfId = self.roleId;
                        SpriteState candidate = this.players[index];
                        short candidateId = candidate.roleId;
                        if (selfId != candidateId && (candidate.statusBits & 1) == 0 && self.tileX == candidate.tileX && self.tileY == candidate.tileY) {
                            int count = othersOnTileCount;
                            playersOnTile[count] = candidateId;
                            othersOnTileCount = count + 1;
                        }
                    }
                    // The current player's id is appended after the others found on the tile. With
                    // two players there the list is [candidateId, currentId]. With all three it fills
                    // the array of three, so at most two others may be listed.
                    short currentId = playersOnTile[othersOnTileCount] = currentSprite.roleId;
                    if (other != null && (currentId == 1 || other.roleId == 1)) {
                        encounterPending = 1;
                    }
                    if (other != null) {
                        int otherX = other.tileX;
                        int otherY = other.tileY;
                        this.beamState = 0;
                        int backDirection = MainGame.backDirection[other.faceDirection];
                        for (int index = 0; index < 4; index++) {
                            int direction = turnOffsets[index] + other.faceDirection & 3;
                            if (direction != backDirection) {
                                int[] deltaX = MainGame.dirDeltaX;
                                int nextX = deltaX[direction] + otherX;
                                int[] deltaY = MainGame.dirDeltaY;
                                if (GameUtil.tileTypeAt(nextX, deltaY[direction] + otherY) > 0) {
                                    int stop;
                                    if (GameUtil.occupantAt(deltaX[direction] + otherX, deltaY[direction] + otherY) > 0) {
                                        stop = 0;
                                    } else {
                                        stop = 1;
                                    }
                                    this.beamState = direction;
                                    setFacing(direction, other);
                                    GameUtil.setOccupantAt(other.tileX, other.tileY, 0);
                                    otherX += deltaX[direction];
                                    other.tileX = otherX;
                                    otherY += deltaY[direction];
                                    other.tileY = otherY;
                                    GameUtil.setOccupantAt(otherX, otherY, other.roleId);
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
                    MainGame.flow.state = 40;
                    break;
                }
            case 40:
                {
                    int tileType = GameUtil.tileTypeAt(player.tileX, player.tileY);
                    if (tileType == 2) {
                        beginChanceEvent(openMode, currentSprite);
                        MainGame.flow.state = 50;
                        break;
                    }
                    if (tileType == 3) {
                        beginRandomEvent(openMode, currentSprite);
                        MainGame.flow.state = 55;
                        break;
                    }
                    if (tileType == 4) {
                        beginMiniGame(openMode, 0, currentSprite);
                        MainGame.flow.state = 60;
                        break;
                    }
                    if (tileType == 5) {
                        beginShop(openMode, currentSprite);
                        MainGame.flow.state = 65;
                        break;
                    }
                    if (tileType == 6) {
                        MainGame.flow.state = 100;
                        break;
                    }
                    if (tileType == 7) {
                        MainGame.flow.state = 100;
                        break;
                    }
                    if (tileType == 8) {
                        MainGame.flow.state = 100;
                        break;
                    }
                    if (tileType == 9) {
                        MainGame.flow.state = 100;
                        break;
                    }
                    // Tile types from 21 up are properties, numbered from 1 (type 21 is property
                    // 1). Types 6 to 9, and any type not handled, go to state 100 with no event.
                    if (tileType >= 21) {
                        beginPropertyEvent(openMode, tileType - 20, currentSprite);
                        MainGame.flow.state = 70;
                        break;
                    }
                    MainGame.flow.state = 100;
                    break;
                }
            case 45:
                {
                    if (!GameUtil.isRunning()) {
                        currentSprite.startRewardFlag = 1;
                        messageBox.clear();
                        SpriteState walker = currentSprite;
                        // With no steps left the walk ends here and goes straight to state 35.
                        // State 23's frame reset is not needed because the reward already set the
                        // facing frame.
                        if (walker.stepsLeft <= 0) {
                            walker.walkingFlag = 0;
                            MainGame.flow.state = 35;
                            break;
                        }
                        MainGame.flow.state = 30;
                    }
                    break;
                }
            case 46:
                {
                    if (!GameUtil.isRunning()) {
                        currentSprite.startRewardFlag = 1;
                        messageBox.clear();
                        MainGame.flow.state = 0;
                    }
                    break;
                }
            case 50:
                if (updateChanceEvent()) {
                    MainGame.flow.state = 100;
                }
                break;
            case 55:
                if (updateRandomEvent()) {
                    MainGame.flow.state = 100;
                }
                break;
            case 60:
                if (updateMiniGame()) {
                    MainGame.flow.state = 100;
                }
                break;
            case 65:
                if (updateShop()) {
                    MainGame.flow.state = 100;
                }
                break;
            case 70:
                if (updatePropertyEvent()) {
                    MainGame.flow.state = 100;
                }
                break;
            case 75:
                {
                    // The scan covers indices 0 through othersOnTileCount, including the appended
                    // current player. It goes to state 80 only when id 1 is present and at least
                    // one other player was listed, and state 105 otherwise.
                    sortPlayersOnTile();
                    int index = 0;
                    while (true) {
                        int lastIndex = othersOnTileCount;
                        if (index > lastIndex) {
                            break;
                        }
                        if (playersOnTile[index] == 1) {
                            if (lastIndex > 0) {
                                MainGame.flow.state = 80;
                                break;
                            }
                            MainGame.flow.state = 105;
                            break;
                        }
                        MainGame.flow.state = 105;
                        index++;
                    }
                    break;
                }
            case 80:
                // Index 1 is the second entry of the list built in state 35: the current player
                // when one other was on the tile, or the second other player when there were two.
                beginEncounter(playersOnTile[1]);
                MainGame.flow.state = 90;
                break;
            case 90:
                if (updateEncounter()) {
                    MainGame.flow.state = 105;
                }
                break;
            case 95:
                {
                    if (!GameUtil.isRunning()) {
                        messageBox.clear();
                        MainGame.flow.state = 100;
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
                    player.statusBits |= 2;
                    if (player.funds <= 0) {
                        turn.state = 200;
                        break;
                    }
                    int allMoved = 1;
                    for (int index = 0; index < this.actionSlotCount; index++) {
                        SpriteState participant = (SpriteState) actionSlots[index].target;
                        int participantStatus = participant.statusBits;
                        if ((participantStatus & 1) != 0) {
                            participant.statusBits = participantStatus | 2;
                        } else if ((participantStatus & 2) == 0) {
                            allMoved = 0;
                        }
                    }
                    // The day only advances once every participant has moved. The mask of 6 covers
                    // bits 2 and 4, and the salary flag is cleared so the calendarDay == 1 payment
                    // can run again for each player.
                    if (allMoved == 1) {
                        this.rateTurnsLeft--;
                        daysLeft--;
                        calendarDay++;
                        calendarWeekday++;
                        updateCalendar();
                        for (int index = 0; index < this.actionSlotCount; index++) {
                            SpriteState participant = (SpriteState) actionSlots[index].target;
                            participant.statusBits &= InputState.invert(6);
                            participant.salaryReceived = 0;
                        }
                        // Tile event timers count down once per day, and a timer that reaches 0
                        // also clears the tile's event type. Tiles 1 to boardTileCount are visited, and
                        // index 0 is not used.
                        for (int index = 1; index <= boardTileCount; index++) {
                            Cell tile = this.tiles[index];
                            if (--tile.priceDays <= 0) {
                                tile.priceDays = 0;
                                tile.pricePercent = 0;
                            }
                        }
                    }
                    // The special ending is checked before the normal stage end. On the last
                    // stage, stageEndStep starts at 80 instead of 0.
                    if (isGoalReached()) {
                        beginSpecialEnding(openMode);
                        globalState = 9999;
                        break;
                    }
                    if (isCompleted()) {
                        if (openMode == closeMode) {
                            stageEndStep = 80;
                        } else {
                            stageEndFrame = 0;
                            stageEndStep = 0;
                        }
                        globalState = 1000;
                        break;
                    }
                    // The next player is the first one after activeIndex, wrapping modulo actionSlotCount,
                    // whose status lacks bit 1. With actionSlotCount 3 and activeIndex 2 the next index is
                    // 0. After actionSlotCount tries the loop stops even when every player has bit 1.
                    int tries = 0;
                    while (true) {
                        int count = this.actionSlotCount;
                        if (tries >= count) {
                            break;
                        }
                        int next = activeIndex = ++activeIndex % count;
                        if ((((SpriteState) actionSlots[next].target).statusBits & 1) == 0) {
                            break;
                        }
                        tries++;
                    }
                    MainGame.flow.state = 0;
                    break;
                }
            case 200:
                {
                    GameUtil.start(1000);
                    messageBox.clear();
                    MainGame.flow.state = 220;
                    break;
                }
            case 210:
                {
                    if ((player.roleFlags & 2) != 0) {
                        player.funds += 100000;
                    }
                    GameUtil.start(1000);
                    MainGame.flow.state = 215;
                    break;
                }
            case 215:
                {
                    if (!GameUtil.isRunning()) {
                        messageBox.clear();
                        MainGame.flow.state = 105;
                    }
                    break;
                }
            case 220:
                {
                    // Sell the player's tiles until the money is positive again.
                    if (!GameUtil.isRunning()) {
                        messageBox.clear();
                        int index = 1;
                        while (true) {
                            if (index <= boardTileCount) {
                                Cell tile = this.tiles[index];
                                // The tile owner holds the player id, while state 0 counts owner n
                                // into players[n - 1]. Both only agree when players[i] has id i +
                                // 1.
                                if (tile.owner != currentSprite.roleId) {
                                    index++;
                                    continue;
                                }
                                // The refund is getTileValue(tile.id) * 5 * landValuePercent / 100 in integer maths,
                                // so a value of 1000 at a landValuePercent of 10 returns 500. Tiles are
                                // sold in index order, and selling stops at the first one that
                                // lifts money above 0.
                                int refund = getTileValue(tile.id) * 5 * landValuePercent / 100;
                                setCell(this.tiles[index].id, 0, 0, currentSprite);
                                if ((currentSprite.funds += refund) <= 0) {
                                    index++;
                                    continue;
                                }
                            }
                            // The walk reaches this point either when all tiles were checked or
                            // when a sale made money positive. A player with control flag 2 who is
                            // still at 0 or below goes to state 210, which adds 100000. Anyone
                            // else goes to state 225.
                            SpriteState seller = currentSprite;
                            if (seller.funds <= 0) {
                                diceCount = 0;
                                if ((seller.roleFlags & 2) != 0) {
                                    MainGame.flow.state = 210;
                                    break;
                                }
                                MainGame.flow.state = 225;
                                break;
                            }
                            MainGame.flow.state = 105;
                            break;
                        }
                    }
                    break;
                }
            case 225:
                {
                    GameUtil.start(1000);
                    MainGame.flow.state = 230;
                    break;
                }
            case 230:
                {
                    if (!GameUtil.isRunning()) {
                        messageBox.clear();
                        // State 230 only changes globalState when isCompleted is true, and the turn
                        // state stays 230 otherwise.
                        if (isCompleted()) {
                            if (openMode == closeMode) {
                                stageEndStep = 80;
                            } else {
                                stageEndFrame = 0;
                                stageEndStep = 0;
                            }
                            globalState = 1000;
                        }
                    }
                    break;
                }
            case 235:
                {
                    if (!GameUtil.isRunning()) {
                        messageBox.clear();
                        currentSprite.salaryReceived = 1;
                        MainGame.flow.state = 0;
                    }
                    break;
                }
            default:
                break;
        }
        // State 30 animates the walker and moves the camera itself. Every other state animates the
        // current player and recentres on viewX and viewY here, using the state as it stands
        // after this frame's transition.
        if (MainGame.flow.state != 30) {
            Animator.animate(currentSprite.buffer);
            scrollToTile(viewX, viewY);
        }
        if (MainGame.flow.state != 30) {
            // The other players' sprites are animated only while nobody is walking.
            for (; playerIndex < 3; playerIndex++) {
                short currentId = currentSprite.roleId;
                SpriteState other = this.players[playerIndex];
                if (currentId != other.roleId) {
                    Animator.animate(other.buffer);
                }
            }
        }
    }

    // Card phase of a turn, driven one step per call; returns true once the phase is over.
    public final boolean tickState() {
        // Each call advances at most one state, and wait states poll timer or atTitle without
        // advancing. Paths that reach 170 without passing 120 or 155 leave the card in hand.
        switch (cardPhaseStep) {
            case 0: {
                SpriteState actor = cardUser;
                // From state 0, only player 1 holding cards gets the interactive hand list;
                // everyone else waits 1 s and the phase ends.
                if (actor.roleId == 1 && actor.cardCount > 0) {
                    // group the human player's cards into distinct ids with counts
                    cardGroupCount = 0;
                    // Slots start at -128 so an empty slot matches no card id in the scan below;
                    // this assumes no hand ever holds id -128, the lowest byte value that the
                    // (short) (byte) casts in card 13 allow. Counts start at 0 because a new slot
                    // increments its count rather than assigning 1.
                    for (int i = 0; i < 10; i++) {
                        cardGroupIds[i] = -128;
                        cardGroupSizes[i] = 0;
                    }
                    // Worked example: a hand of ids 4, 4, 7 leaves cardGroupIds = {4, 7, -128, ...},
                    // cardGroupSizes = {2, 1, 0, ...} and cardGroupCount = 2. The hand array holds 10 entries,
                    // so at most 10 distinct ids fill the 10 slots.
                    for (int i = 0; i < cardUser.cardCount; i++) {
                        int found = 0;
                        for (int j = 0; j < 10; j++) {
                            if (cardGroupIds[j] == cardUser.cardList[i]) {
                                cardGroupSizes[j]++;
                                // Setting j to 10 ends the inner scan at the first match, the same
                                // as a break, so an id is never counted twice.
                                j = 10;
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            int slot = cardGroupCount;
                            cardGroupIds[slot] = cardUser.cardList[i];
                            cardGroupSizes[slot]++;
                            cardGroupCount = slot + 1;
                        }
                    }
                    set_game_touch(1);
                    cardPhaseStep = 20;
                } else {
                    gameUtil.start(1000);
                    cardPhaseStep = 150;
                }
                return false;
            }

            case 5: {
                if (input.isPressed(keyCodes[1], 2)) {
                    sound.playEffect(9);
                    keyHeld[1] = 1;
                }
                // An arrow press acts one call later. The press sets keyHeld, the first call
                // raises holdCounters to 1, and only the second call (count above 1) moves the
                // cursor and clears both.
                if (keyHeld[1] > 0) {
                    if (++holdCounters[1] > 1) {
                        holdCounters[1] = 0;
                        keyHeld[1] = 0;
                        if (--cardListRow <= 0) {
                            cardListRow = 0;
                        }
                        // cardListRow ranges over 0..30, and cardListTop is the first of 10 visible
                        // rows. Moving above the window shifts it up by one. Reaching cardListRow =
                        // cardListTop + 10 shifts it down by one, so cardListRow 10 with cardListTop 0
                        // makes cardListTop 1.
                        if (cardListRow <= cardListTop - 1) {
                            cardListTop--;
                            if (cardListTop <= 0) {
                                cardListTop = 0;
                            }
                        }
                    }
                }
                if (input.isPressed(keyCodes[2], 2)) {
                    sound.playEffect(9);
                    keyHeld[2] = 1;
                }
                if (keyHeld[2] > 0) {
                    if (++holdCounters[2] > 1) {
                        holdCounters[2] = 0;
                        keyHeld[2] = 0;
                        if (++cardListRow >= 30) {
                            cardListRow = 30;
                        }
                        if (cardListRow >= cardListTop + 10) {
                            cardListTop++;
                        }
                    }
                }
                if (input.isPressed(keyCodes[3], 2)) {
                    sound.playEffect(8);
                    disableTouchAreas();
                    keyHeld[3] = 1;
                }
                if (keyHeld[3] > 0) {
                    if (++holdCounters[3] > 1) {
                        holdCounters[3] = 0;
                        keyHeld[3] = 0;
                        cardPhaseStep = 170;
                    }
                }
                if (input.isPressed(keyCodes[0], 2)) {
                    sound.playEffect(9);
                    disableTouchAreas();
                    keyHeld[0] = 1;
                }
                // The confirm fires only once confirmTicks has climbed past 4 over successive calls,
                // and confirmTicks is then pinned at 5.
                if (keyHeld[0] > 0 && ++confirmTicks > 4) {
                    keyHeld[0] = 0;
                    confirmTicks = 5;
                    // Ids in randomCardIds and in hands are zero-based, while chosenCardId is the one-based
                    // card number that indexes cardRecords and the per-card tables in states 60
                    // and 100. cardListRow can reach 30, so randomCardIds needs at least 31 entries.
                    chosenCardId = randomCardIds[cardListRow] + 1;
                    cardTargetType = DataTables.cardRecords[chosenCardId][1];
                    cardPhaseStep = 50;
                }
                return false;
            }

            case 20: {
                // Three hand columns are shown, so scrolling only happens with more than three
                // distinct ids. handScroll is the first visible group and is kept in
                // 0..cardGroupCount-3; with cardGroupCount 5 it ranges over 0..2.
                if (cardGroupCount - 3 > 0) {
                    if (input.isPressed(keyCodes[1], 2)) {
                        sound.playEffect(9);
                        keyHeld[1] = 1;
                    }
                    if (keyHeld[1] > 0) {
                        if (++holdCounters[1] > 1) {
                            holdCounters[1] = 0;
                            keyHeld[1] = 0;
                            if (--handScroll <= 0) {
                                handScroll = 0;
                            }
                        }
                    }
                    if (input.isPressed(keyCodes[2], 2)) {
                        sound.playEffect(9);
                        keyHeld[2] = 1;
                    }
                    if (keyHeld[2] > 0) {
                        if (++holdCounters[2] > 1) {
                            holdCounters[2] = 0;
                            keyHeld[2] = 0;
                            if (++handScroll > cardGroupCount - 3) {
                                handScroll = cardGroupCount - 3;
                            }
                        }
                    }
                }
                if (input.isPressed(keyCodes[3], 2)) {
                    sound.playEffect(8);
                    disableTouchAreas();
                    keyHeld[3] = 1;
                }
                if (keyHeld[3] > 0) {
                    if (++holdCounters[3] > 1) {
                        holdCounters[3] = 0;
                        keyHeld[3] = 0;
                        cardPhaseStep = 170;
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (input.isPressed(keyCodes[i + 4], 2)) {
                        if (i > cardGroupCount - 1) {
                            break;
                        }
                        handRow = i;
                        if (tapCursor == i) {
                            sound.playEffect(9);
                            disableTouchAreas();
                            keyHeld[0] = 1;
                        } else {
                            tapCursor = i;
                        }
                    }
                }
                // Here confirmTicks must climb past 6 before the card is taken, and it is then pinned
                // at 5.
                if (keyHeld[0] > 0 && ++confirmTicks > 6) {
                    keyHeld[0] = 0;
                    confirmTicks = 5;
                    // Columns are relative to the scroll, and selectedCardGroup is the absolute group index.
                    // Column 1 with handScroll 2 picks group 3.
                    selectedCardGroup = handRow + handScroll;
                    chosenCardId = cardGroupIds[selectedCardGroup] + 1;
                    cardTargetType = DataTables.cardRecords[chosenCardId][1];
                    cardPhaseStep = 50;
                }
                selectedCardGroup = handRow + handScroll;
                return false;
            }

            // The automatic card choice flips a coin. One branch tries findCardOfType 3 only when the
            // actor owns tile cardUserTile, then falls back to findCardOfType 1 or 6. The other branch
            // tries findCardOfType 4 only when someone else owns that tile, then falls back to findCardOfType
            // 2. A result <= 0 ends the phase with no card used.
            case 45: {
                SpriteState actor = cardUser;
                if ((actor.roleFlags & 2) != 0) {
                    if (actor.cardCount > 0) {
                        if (nextRandom(100) < 50) {
                            if (cardUserTile > 0 && tiles[cardUserTile].owner == cardUser.roleId) {
                                chosenCardId = findCardOfType(3, cardUser);
                            }
                            // These fallbacks run only while chosenCardId is still <= 0, so a positive
                            // chosenCardId on entry counts as a choice already made.
                            if (chosenCardId <= 0) {
                                if (nextRandom(100) < 50) {
                                    chosenCardId = findCardOfType(1, cardUser);
                                } else {
                                    chosenCardId = findCardOfType(6, cardUser);
                                }
                            }
                        } else {
                            if (cardUserTile > 0) {
                                int owner = tiles[cardUserTile].owner;
                                if (owner != cardUser.roleId && owner != 0) {
                                    chosenCardId = findCardOfType(4, cardUser);
                                }
                            }
                            if (chosenCardId <= 0) {
                                chosenCardId = findCardOfType(2, cardUser);
                            }
                        }
                        if (chosenCardId <= 0) {
                            cardPhaseStep = 170;
                            return false;
                        }
                        // Cards 7 to 9 need a building above level 1 on tile cardUserTile, and cards
                        // 21, 22 and 28 also need the actor to own that tile. A cardUserTile of 0
                        // counts as level 0, which keeps tiles[0] from being read. The owner test
                        // after && runs only when cardUserTile > 0.
                        if (chosenCardId > 6 && chosenCardId < 10) {
                            if ((cardUserTile > 0 ? tiles[cardUserTile].level : (byte) 0) > 1) {
                                cardTargetType = DataTables.cardRecords[chosenCardId][1];
                                cardPhaseStep = 50;
                                return false;
                            }
                            cardPhaseStep = 170;
                            return false;
                        }
                        if (chosenCardId > 20 && chosenCardId < 23) {
                            if ((cardUserTile > 0 ? tiles[cardUserTile].level : (byte) 0) > 1
                                    && tiles[cardUserTile].owner == cardUser.roleId) {
                                cardTargetType = DataTables.cardRecords[chosenCardId][1];
                                cardPhaseStep = 50;
                                return false;
                            }
                            cardPhaseStep = 170;
                            return false;
                        }
                        if (chosenCardId == 28) {
                            if ((cardUserTile > 0 ? tiles[cardUserTile].level : (byte) 0) > 1
                                    && tiles[cardUserTile].owner == cardUser.roleId) {
                                cardTargetType = DataTables.cardRecords[chosenCardId][1];
                                cardPhaseStep = 50;
                                return false;
                            }
                            cardPhaseStep = 170;
                            return false;
                        }
                        // Any other card must pass checkCardPlayable; otherwise the phase ends with the
                        // card still in hand.
                        if (checkCardPlayable(chosenCardId) > 0) {
                            cardTargetType = DataTables.cardRecords[chosenCardId][1];
                            cardPhaseStep = 50;
                            return false;
                        }
                        cardPhaseStep = 170;
                        return false;
                    }
                    cardPhaseStep = 170;
                }
                return false;
            }

            case 50: {
                cardPhaseStep = 51;
                return false;
            }

            case 51: {
                SpriteState actor = cardUser;
                int x = actor.tileX;
                int y = actor.tileY;
                spawnEffect(0, 0, x, y);
                gameUtil.markTile(x, y, lastEffectSlot + 1);
                cardPhaseStep = 52;
                return false;
            }

            case 52: {
                if (!actionPending) {
                    cardPhaseStep = 55;
                }
                return false;
            }

            case 55: {
                // cardTargetType is column 1 of the card's cardRecords row. Values 1, 2 and 6 target a
                // player, 3 and 4 target a tile, and 5 only waits. Any other value leaves cardPhaseStep
                // at 55.
                if (cardTargetType == 1 || cardTargetType == 2 || cardTargetType == 6) {
                    cardPhaseStep = 60;
                    return false;
                }
                if (cardTargetType == 3 || cardTargetType == 4) {
                    cardPhaseStep = 70;
                    return false;
                }
                if (cardTargetType == 5) {
                    gameUtil.start(1000);
                    cardPhaseStep = 160;
                }
                return false;
            }

            case 60: {
                // This table gives the target type per card, indexed by chosenCardId - 1 for cards 1
                // to 41. Types 1 and 2 let the actor choose among the candidates, and type 3 takes
                // the last candidate directly.
                int[] targetTypes = {2, -1, 2, 2, -1, -1, -1, -1, -1, -1, -1, 2, 2, -1, -1, 2, 2, -1, -1, 1, -1, -1,
                        -1, 3, -1, -1, -1, -1, -1, 3, 3, -1, 3, 3, 3, 3, 3, 3, -1, 3, -1};
                // Cards 2, 14 and 15 act on every player, so targeting is skipped and state 90
                // sends them straight to the effect.
                if (chosenCardId != 2 && chosenCardId != 14 && chosenCardId != 15) {
                    int targetType = targetTypes[chosenCardId - 1];
                    collectSlots(targetType);
                    // With no candidate, the card is still removed from the hand in state 155.
                    if (targetCandidateCount <= 0) {
                        dialogLines[0] = "\u7121\u5c0d\u8c61\u53ef\u4f7f\u7528!";
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        gameUtil.start(1000);
                        cardPhaseStep = 155;
                        return false;
                    }
                    if (targetType == 1 || targetType == 2) {
                        set_game_touch(2);
                        cardPhaseStep = 65;
                    } else if (targetType == 3) {
                        // targetCandidates hold one-based player ids, hence the - 1.
                        cardTarget = players[targetCandidates[targetCandidateCount - 1] - 1];
                        cardPhaseStep = 80;
                    }
                    return false;
                }
                cardPanelMode = 1;
                gameUtil.start(1000);
                cardPhaseStep = 90;
                return false;
            }

            case 65: {
                // When bit 2 of roleFlags is set, choices are made with nextRandom instead of keys. The
                // same test decides states 125 and 170.
                if ((cardUser.roleFlags & 2) != 0) {
                    int pick = nextRandom(targetCandidateCount);
                    cardTarget = players[targetCandidates[pick] - 1];
                    cardPhaseStep = 80;
                    return false;
                }
                // Only the first targetCandidateCount keys are live, and that is at most 3 because
                // targetCandidates has 3 entries.
                for (int i = 0; i < targetCandidateCount; i++) {
                    if (input.isPressed(keyCodes[i], 2)) {
                        sound.playEffect(9);
                        disableTouchAreas();
                        confirmPending = 1;
                        targetCandidatePick = i;
                    }
                }
                if (confirmPending > 0 && ++confirmTicks > 4) {
                    confirmTicks = 5;
                    confirmPending = 0;
                    cardPhaseStep = 67;
                }
                // Cancel goes to state 170 without using the card.
                if (input.isPressed(keyCodes[3], 2)) {
                    sound.playEffect(8);
                    disableTouchAreas();
                    keyHeld[3] = 1;
                }
                if (keyHeld[3] > 0) {
                    if (++holdCounters[3] > 1) {
                        holdCounters[3] = 0;
                        keyHeld[3] = 0;
                        cardPhaseStep = 170;
                        return false;
                    }
                }
                return false;
            }

            case 67: {
                cardTarget = players[targetCandidates[targetCandidatePick] - 1];
                cardPhaseStep = 80;
                return false;
            }

            case 70: {
                // A cardUserTile of 0 means there is no tile to target. The card then only waits 1 s
                // and the phase ends with it still in hand.
                if (cardUserTile > 0) {
                    cardPhaseStep = 80;
                    return false;
                }
                gameUtil.start(1000);
                cardPhaseStep = 160;
                return false;
            }

            // cardTargetId holds the target. It is the actor's own id with cardPanelMode 1, a rival's
            // id with cardPanelMode 2, or, with no rival, the tile id with cardPanelMode 2. State
            // 95 and the tile cards in state 120 index tiles with it, so a tile's id must equal
            // its index in tiles.
            case 80: {
                SpriteState target = cardTarget;
                if (target != null) {
                    short targetId = target.roleId;
                    short actorId = cardUser.roleId;
                    if (targetId == actorId) {
                        cardTargetId = actorId;
                        cardPanelMode = 1;
                    } else {
                        cardTargetId = targetId;
                        cardPanelMode = 2;
                    }
                } else {
                    cardTargetId = tiles[cardUserTile].id;
                    cardPanelMode = 2;
                }
                gameUtil.start(800);
                cardPhaseStep = 90;
                return false;
            }

            case 90: {
                if (!gameUtil.isRunning()) {
                    if (chosenCardId != 2 && chosenCardId != 14 && chosenCardId != 15) {
                        cardPhaseStep = 95;
                        return false;
                    }
                    cardPhaseStep = 120;
                }
                return false;
            }

            case 95: {
                SpriteState target = cardTarget;
                if (target != null) {
                    SpriteState actor = cardUser;
                    if (target.roleId == actor.roleId) {
                        viewX = actor.tileX;
                        viewY = actor.tileY;
                    } else {
                        viewX = target.tileX;
                        viewY = target.tileY;
                        // Only cards 3 and 4, which take cash and a card from the rival, call
                        // set_role_map on the target.
                        if (chosenCardId == 3 || chosenCardId == 4) {
                            set_role_map(target);
                        }
                    }
                } else {
                    Cell cell = tiles[cardTargetId];
                    viewX = cell.mapX;
                    viewY = cell.mapY;
                }
                scrollToTile(viewX, viewY);
                gameUtil.start(1000);
                cardPhaseStep = 100;
                return false;
            }

            case 100: {
                if (!gameUtil.isRunning()) {
                    // animation state to play for each card before its effect
                    int offset = (new int[]{-1, -1, 1, 1, -1, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, 5, 5, -1, -1, -1, 3,
                            3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1})[chosenCardId - 1];
                    // Worked example: chosenCardId 8 reads entry 7, which is 4, so state 104 plays.
                    // Cards 3 and 4 go to 101, 21 and 22 to 103, 7 to 9 to 104, and 16 and 17 to
                    // 105. Every -1 entry skips straight to the effect.
                    if (offset < 0) {
                        cardPhaseStep = 120;
                        return false;
                    }
                    cardPhaseStep = offset + 100;
                }
                return false;
            }

            case 101: {
                SpriteState actor = cardUser;
                scrollToTile(viewX = actor.tileX, viewY = actor.tileY);
                if (chosenCardId == 3) {
                    tileCount = 1;
                } else if (chosenCardId == 4) {
                    tileCount = 0;
                }
                // Card 3 sets direction 1 and animation type 14; card 4 sets direction 0 and type
                // 12.
                int animationType = tileCount * 2 + 12;
                SpriteState mover = cardUser;
                int x = mover.tileX;
                int y = mover.tileY;
                spawnEffect(animationType, 3, x, y);
                gameUtil.markTile(x, y, lastEffectSlot + 1);
                cardPhaseStep = 110;
                return false;
            }

            case 103: {
                Cell cell = tiles[cardTargetId];
                int tx = cell.mapX;
                int ty = cell.mapY;
                // Card 22 here, like card 9 in state 104, animates a whole road segment. It starts
                // at tile segmentRecords[segment][2] and continues while tiles share the segment,
                // covering at most 10 tiles and never past index 90. A segment whose tiles run
                // from 40 to 45 plays on 40..45.
                if (chosenCardId == 22) {
                    int segment = cell.segment;
                    int start = DataTables.segmentRecords[segment][2];
                    for (int i = start; i < start + 10 && i < 91; i++) {
                        Cell roadCell = tiles[i];
                        if (roadCell.segment != segment) {
                            break;
                        }
                        spawnEffect(4, 5, roadCell.mapX, roadCell.mapY);
                        gameUtil.markTile(tiles[i].mapX, tiles[i].mapY, lastEffectSlot + 1);
                    }
                } else {
                    spawnEffect(4, 5, tx, ty);
                    gameUtil.markTile(tx, ty, lastEffectSlot + 1);
                }
                cardPhaseStep = 110;
                return false;
            }

            case 104: {
                Cell cell = tiles[cardTargetId];
                int tx = cell.mapX;
                int ty = cell.mapY;
                if (chosenCardId == 9) {
                    int segment = cell.segment;
                    int start = DataTables.segmentRecords[segment][2];
                    for (int i = start; i < start + 10 && i < 91; i++) {
                        Cell roadCell = tiles[i];
                        if (roadCell.segment != segment) {
                            break;
                        }
                        spawnEffect(5, 5, roadCell.mapX, roadCell.mapY);
                        gameUtil.markTile(tiles[i].mapX, tiles[i].mapY, lastEffectSlot + 1);
                    }
                } else {
                    spawnEffect(5, 5, tx, ty);
                    gameUtil.markTile(tx, ty, lastEffectSlot + 1);
                }
                cardPhaseStep = 110;
                return false;
            }

            case 105: {
                if (chosenCardId == 16) {
                    // a pardon card (id 26) skips the trip to jail
                    int cardId = -1;
                    short count = cardTarget.cardCount;
                    // The 0..10 check keeps the scan inside the 10-entry hand array.
                    if (count >= 0 && count <= 10) {
                        for (int i = 0; i < cardTarget.cardCount; i++) {
                            if (cardTarget.cardList[i] + 1 == 26) {
                                cardId = 26;
                                break;
                            }
                        }
                    }
                    // A rival holding the counter card skips the move; state 120 then spends that
                    // card and reports it.
                    if (cardId >= 0) {
                        cardPhaseStep = 120;
                        return false;
                    }
                    int x = cardTarget.tileX;
                    int y = cardTarget.tileY;
                    spawnEffect(3, 7, x, y);
                    gameUtil.markTile(x, y, lastEffectSlot + 1);
                    cardPhaseStep = 106;
                    return false;
                }
                if (chosenCardId == 17) {
                    // a healing card (id 25) skips the trip to hospital
                    int cardId = -1;
                    short count = cardTarget.cardCount;
                    if (count >= 0 && count <= 10) {
                        for (int i = 0; i < cardTarget.cardCount; i++) {
                            if (cardTarget.cardList[i] + 1 == 25) {
                                cardId = 25;
                                break;
                            }
                        }
                    }
                    if (cardId >= 0) {
                        cardPhaseStep = 120;
                        return false;
                    }
                    int x = cardTarget.tileX;
                    int y = cardTarget.tileY;
                    spawnEffect(3, 7, x, y);
                    gameUtil.markTile(x, y, lastEffectSlot + 1);
                    cardPhaseStep = 106;
                }
                return false;
            }

            case 106: {
                if (!actionPending) {
                    if (chosenCardId == 16) {
                        cardPhaseStep = 107;
                        return false;
                    }
                    if (chosenCardId == 17) {
                        cardPhaseStep = 108;
                        return false;
                    }
                }
                return false;
            }

            case 107: {
                // The mark at the old position is cleared before the move and set again at the new
                // position.
                gameUtil.setOccupantAt(cardTarget.tileX, cardTarget.tileY, 0);
                SpriteState target = cardTarget;
                short id = target.roleId;
                // Each player id 1..3 has its own fixed jail position; any other id keeps its
                // position.
                if (id == 1) {
                    target.tileX = 15;
                    target.tileY = 3;
                } else if (id == 2) {
                    target.tileX = 15;
                    target.tileY = 4;
                } else if (id == 3) {
                    target.tileX = 16;
                    target.tileY = 4;
                }
                scrollToTile(viewX = target.tileX, viewY = target.tileY);
                int x = cardTarget.tileX;
                int y = cardTarget.tileY;
                spawnEffect(3, 7, x, y);
                gameUtil.markTile(x, y, lastEffectSlot + 1);
                cardPhaseStep = 109;
                return false;
            }

            case 108: {
                gameUtil.setOccupantAt(cardTarget.tileX, cardTarget.tileY, 0);
                SpriteState target = cardTarget;
                short id = target.roleId;
                // Each player id 1..3 has its own fixed hospital position; any other id keeps its
                // position.
                if (id == 1) {
                    target.tileX = 17;
                    target.tileY = 26;
                } else if (id == 2) {
                    target.tileX = 17;
                    target.tileY = 27;
                } else if (id == 3) {
                    target.tileX = 18;
                    target.tileY = 26;
                }
                scrollToTile(viewX = target.tileX, viewY = target.tileY);
                int x = cardTarget.tileX;
                int y = cardTarget.tileY;
                spawnEffect(3, 7, x, y);
                gameUtil.markTile(x, y, lastEffectSlot + 1);
                cardPhaseStep = 109;
                return false;
            }

            case 109: {
                SpriteState target = cardTarget;
                Buffer sprite = target.buffer;
                // The frame is set again on every call until atTitle clears.
                sprite.frame = dirFrames[target.faceDirection] + 20;
                actionPlayer.animate(sprite);
                if (!actionPending) {
                    cardPhaseStep = 110;
                }
                return false;
            }

            case 110: {
                if (!actionPending) {
                    messageBox.clear();
                    SpriteState actor = cardUser;
                    gameUtil.setCursor(viewX = actor.tileX, viewY = actor.tileY);
                    scrollToTile(viewX, viewY);
                    cardPhaseStep = 120;
                }
                return false;
            }

            case 120: {
                int[] record = DataTables.cardRecords[chosenCardId];
                // A value of 1 in column 2 of the card record sets bit 2 on the actor.
                if (record[2] == 1) {
                    cardUser.statusBits |= 2;
                }
                switch (chosenCardId) {
                    case 1: {
                        // a wake card (id 41) cancels the sleep
                        int cardId = -1;
                        short count = cardTarget.cardCount;
                        if (count >= 0 && count <= 10) {
                            for (int i = 0; i < cardTarget.cardCount; i++) {
                                if (cardTarget.cardList[i] + 1 == 41) {
                                    cardId = 41;
                                    break;
                                }
                            }
                        }
                        if (cardId >= 0) {
                            removeCard(cardId - 1, cardTarget);
                            dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[cardTarget.roleId - 1])
                                    .append("\u4f7f\u7528\u6e05\u9192\u5361").toString();
                            dialogLines[1] = textBuffer.delete(0, 32).append("\u514d\u9664\u660f\u7761\u3002").toString();
                            messageBox.show(dialogLines, 2, highlightColor, backgroundColor);
                            break;
                        }
                        SpriteState target = cardTarget;
                        target.statusBits |= 0x40;
                        // statusDays is stored one above the days shown, so record[3] = 2 displays
                        // 2 and stores 3.
                        target.statusDays = (short) (DataTables.cardRecords[chosenCardId][3] + 1);
                        dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[cardTarget.roleId - 1])
                                .append("\u660f\u7761").append(DataTables.cardRecords[chosenCardId][3]).append("\u5929")
                                .toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 2: {
                        int[] awakened = new int[3];
                        for (int i = 0; i < 3; i++) {
                            awakened[i] = 0;
                        }
                        int awakeCount = 0;
                        for (int i = 0; i < 3; i++) {
                            SpriteState player = players[i];
                            // Rivals with 0x100 or 0x200 set, the flags set by cards 17 and 16,
                            // are not put to sleep. Every other rival either spends a wake card or
                            // sleeps.
                            if (player.roleId != cardUser.roleId && (player.statusBits & 0x300) == 0) {
                                int cardId = -1;
                                short count = player.cardCount;
                                if (count >= 0 && count <= 10) {
                                    for (int j = 0; j < players[i].cardCount; j++) {
                                        if (players[i].cardList[j] + 1 == 41) {
                                            cardId = 41;
                                            break;
                                        }
                                    }
                                }
                                if (cardId >= 0) {
                                    SpriteState awake = players[i];
                                    awakened[awakeCount] = awake.roleId;
                                    awakeCount++;
                                    removeCard(cardId - 1, awake);
                                } else {
                                    SpriteState sleeper = players[i];
                                    sleeper.statusBits |= 0x40;
                                    sleeper.statusDays = (short) (DataTables.cardRecords[chosenCardId][3] + 1);
                                }
                            }
                        }
                        // Three players leave at most two rivals, so awakeCount is 0, 1 or 2; a
                        // count of 0 falls through to the last message.
                        if (awakeCount == 1) {
                            dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[awakened[0] - 1])
                                    .append("\u4f7f\u7528\u6e05\u9192\u5361").toString();
                            dialogLines[1] = textBuffer.delete(0, 32).append("\u514d\u9664\u660f\u7761\u3002").toString();
                            dialogLines[2] = textBuffer.delete(0, 32).append("\u5176\u4ed6\u5c0d\u624b\u660f\u7761")
                                    .append(DataTables.cardRecords[chosenCardId][3]).append("\u5929").toString();
                            messageBox.show(dialogLines, 3, highlightColor, backgroundColor);
                            break;
                        }
                        if (awakeCount == 2) {
                            dialogLines[0] = textBuffer.delete(0, 32).append(
                                    "\u5168\u90e8\u5c0d\u624b\u4f7f\u7528\u6e05\u9192\u5361").toString();
                            dialogLines[1] = textBuffer.delete(0, 32).append("\u514d\u9664\u660f\u7761\u3002").toString();
                            messageBox.show(dialogLines, 2, highlightColor, backgroundColor);
                            break;
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u5168\u90e8\u5c0d\u624b\u660f\u7761")
                                .append(DataTables.cardRecords[chosenCardId][3]).append("\u5929").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 3: {
                        int percent = record[4];
                        SpriteState target = cardTarget;
                        // Example: a target with 25000 cash and record[4] = 20 gives 5000 to the
                        // actor. A negative result is clamped, so nothing moves.
                        int amount = target.funds * percent / 100;
                        if (amount <= 0) {
                            amount = 0;
                        }
                        addCash(-amount, target);
                        addCash(amount, cardUser);
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u7372\u5f97\u73fe\u91d1$ ").append(amount)
                                .append("\u5143").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 4: {
                        SpriteState target = cardTarget;
                        short count = target.cardCount;
                        if (count > 0) {
                            // Hand entries are zero-based ids, the same form removeCard takes
                            // elsewhere as chosenCardId - 1.
                            short card = target.cardList[nextRandom(count)];
                            addCard(card, cardUser);
                            removeCard(card, cardTarget);
                            dialogLines[0] = textBuffer.delete(0, 32).append("\u7372\u5f97\u5361\u72471\u5f35").toString();
                            messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                            break;
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u7121\u5361\u7247\u53ef\u5077\u7aca").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 5: {
                        int tileIndex = cardTargetId;
                        if (tileIndex > 0) {
                            Cell cell = tiles[tileIndex];
                            int id = cell.id;
                            // Half price is scaled by difficulty, and the halving uses integer
                            // division before the scaling. For example, price 3001 with
                            // landValuePercent 120 gives 1500 * 120 / 100 = 1800. An id past the
                            // end of tiles gives price 0.
                            int price = (id >= tiles.length ? 0 : tiles[id].price) / 2 * landValuePercent / 100;
                            int owner = cell.owner;
                            SpriteState actor = cardUser;
                            if (owner != actor.roleId) {
                                // The actor's cash must exceed the price strictly. The tile's
                                // level is raised to at least 1.
                                if (actor.funds > price) {
                                    if (owner > 0) {
                                        addCash(price, cardTarget = players[owner - 1]);
                                    }
                                    addCash(-price, cardUser);
                                    Cell bought = tiles[tileIndex];
                                    SpriteState buyer = cardUser;
                                    bought.owner = buyer.roleId;
                                    byte level = bought.level;
                                    if (level <= 0) {
                                        bought.level = (byte) (level + 1);
                                    }
                                    setCell(bought.id, bought.level, bought.style, buyer);
                                    dialogLines[0] = textBuffer.delete(0, 32).append(
                                            "\u6210\u529f\u534a\u50f9\u6536\u8cfc\u6b64\u5730").toString();
                                    messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                                    break;
                                }
                                dialogLines[0] = textBuffer.delete(0, 32).append("\u73fe\u91d1\u4e0d\u8db3").toString();
                                messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                                break;
                            }
                            dialogLines[0] = textBuffer.delete(0, 32).append("\u7121\u6cd5\u4f7f\u7528").toString();
                            messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                            break;
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u7121\u6cd5\u4f7f\u7528").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 6: {
                        // auction: a random player who can pay gets the tile
                        SpriteState[] bidders = new SpriteState[3];
                        int tileIndex = cardTargetId;
                        if (tileIndex > 0) {
                            Cell cell = tiles[tileIndex];
                            int id = cell.id;
                            int price = (id >= tiles.length ? 0 : tiles[id].price) * landValuePercent / 100;
                            if (cell.owner != cardUser.roleId) {
                                int bidderCount = 0;
                                for (int i = 0; i < 3; i++) {
                                    SpriteState player = players[i];
                                    if ((player.statusBits & 1) == 0 && player.funds >= price) {
                                        bidders[bidderCount] = player;
                                        bidderCount++;
                                    }
                                }
                                if (bidderCount > 0) {
                                    addCash(-price, cardTarget = bidders[nextRandom(bidderCount)]);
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
                                        dialogLines[1] = textBuffer.delete(0, 32).append(characterNames[cardTarget.roleId - 1])
                                                .append(" \u4ee5$").append(price).append(" \u5f97\u6a19!").toString();
                                        messageBox.show(dialogLines, 2, highlightColor, backgroundColor);
                                    } else {
                                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                                "\u62cd\u8ce3\u7a7a\u5730").toString();
                                        dialogLines[1] = textBuffer.delete(0, 32).append(characterNames[cardTarget.roleId - 1])
                                                .append(" \u4ee5$").append(price).append(" \u5f97\u6a19!").toString();
                                        messageBox.show(dialogLines, 2, highlightColor, backgroundColor);
                                    }
                                    SpriteState winner = cardTarget;
                                    Cell updated = tiles[tileIndex];
                                    setCell(updated.id, updated.level, updated.style, winner);
                                    break;
                                }
                                dialogLines[0] = textBuffer.delete(0, 32).append("\u7121\u4eba\u5f97\u6a19").toString();
                                messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                                break;
                            }
                            dialogLines[0] = textBuffer.delete(0, 32).append("\u7121\u6cd5\u4f7f\u7528").toString();
                            messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                            break;
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u7121\u6cd5\u4f7f\u7528").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 7: {
                        int tileIndex = cardTargetId;
                        if (tileIndex > 0) {
                            Cell cell = tiles[tileIndex];
                            int owner = cell.owner;
                            if (owner > 0) {
                                byte level = cell.level;
                                // A tile at level 1 is left alone; only higher levels drop by one.
                                if (level > 1) {
                                    SpriteState victim = cardTarget = players[owner - 1];
                                    setCell(cell.id, level - 1, cell.style, victim);
                                    dialogLines[0] = textBuffer.delete(0, 32).append("\u62c6\u9664 ")
                                            .append(characterNames[cardTarget.roleId - 1]).append(" \u7522\u696d").toString();
                                    dialogLines[1] = textBuffer.delete(0, 32).append(
                                            "\u5efa\u7bc9\u7269\u964d\u4f4e1\u7d1a!").toString();
                                    messageBox.show(dialogLines, 2, highlightColor, backgroundColor);
                                    break;
                                }
                            }
                        }
                        dialogLines[0] = "\u6b64\u5730\u7121\u5efa\u7bc9\u7269\u53ef\u62c6\u9664!";
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 8: {
                        int tileIndex = cardTargetId;
                        if (tileIndex > 0) {
                            Cell cell = tiles[tileIndex];
                            int owner = cell.owner;
                            if (owner > 0) {
                                SpriteState victim = cardTarget = players[owner - 1];
                                cell.level = 0;
                                setCell(cell.id, 0, cell.style, victim);
                                dialogLines[0] = textBuffer.delete(0, 32).append("\u602a\u7378\u8972\u64ca ")
                                        .append(characterNames[cardTarget.roleId - 1]).append(" \u7522\u696d").toString();
                                dialogLines[1] = textBuffer.delete(0, 32).append(
                                        "\u5c07\u6b64\u5730\u5937\u5e73\u70ba\u7a7a\u5730!").toString();
                                messageBox.show(dialogLines, 2, highlightColor, backgroundColor);
                                break;
                            }
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u6b64\u70ba\u7a7a\u5730").toString();
                        dialogLines[1] = textBuffer.delete(0, 32).append(
                                "\u602a\u7378\u6c92\u8208\u8da3\u8972\u64ca\u3002").toString();
                        messageBox.show(dialogLines, 2, highlightColor, backgroundColor);
                        break;
                    }

                    case 9: {
                        // The segment comes from tileRecords for the target tile id, and every
                        // owned tile in it is set one level lower.
                        int segment = DataTables.tileRecords[cardTargetId][1];
                        int start = DataTables.segmentRecords[segment][2];
                        for (int i = start; i < start + 10 && i < 91; i++) {
                            Cell cell = tiles[i];
                            if (cell.segment == segment) {
                                int owner = cell.owner;
                                if (owner > 0) {
                                    setCell(cell.id, cell.level - 1, cell.style, players[owner - 1]);
                                }
                            }
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u6b64\u8def\u6bb5\u7684\u623f\u5c4b\u7b49\u7d1a\u4e0b\u964d1\u7d1a").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 12: {
                        SpriteState actor = cardUser;
                        int money = actor.funds;
                        SpriteState target = cardTarget;
                        actor.funds = target.funds;
                        target.funds = money;
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u548c ")
                                .append(characterNames[cardTarget.roleId - 1])
                                .append(" \u4ea4\u63db\u8eab\u4e0a\u91d1\u984d").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 13: {
                        int[] actorCards = new int[10];
                        int[] targetCards = new int[10];
                        // The swap card leaves the actor's hand first, so it is not passed to the
                        // rival. Both hands are copied out before clearing because each is rebuilt
                        // from the other's copy. The (short) (byte) casts require card ids and
                        // counts within -128..127.
                        removeCard(chosenCardId - 1, cardUser);
                        short actorCount = cardUser.cardCount;
                        for (int i = 0; i < cardUser.cardCount; i++) {
                            actorCards[i] = cardUser.cardList[i];
                        }
                        short targetCount = cardTarget.cardCount;
                        for (int i = 0; i < cardTarget.cardCount; i++) {
                            targetCards[i] = cardTarget.cardList[i];
                        }
                        cardTarget.cardCount = 0;
                        cardUser.cardCount = 0;
                        for (int i = 0; i < 10; i++) {
                            cardUser.cardList[i] = 0;
                            cardTarget.cardList[i] = 0;
                        }
                        cardUser.cardCount = (byte) targetCount;
                        for (int i = 0; i < cardUser.cardCount; i++) {
                            cardUser.cardList[i] = (byte) targetCards[i];
                        }
                        cardTarget.cardCount = (byte) actorCount;
                        for (int i = 0; i < cardTarget.cardCount; i++) {
                            cardTarget.cardList[i] = (byte) actorCards[i];
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u548c ")
                                .append(characterNames[cardTarget.roleId - 1])
                                .append(" \u4ea4\u63db\u8eab\u4e0a\u5361\u7247").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 14: {
                        int sum = 0;
                        for (int i = 0; i < 3; i++) {
                            sum += players[i].funds;
                        }
                        // Integer division drops the remainder, so totals of 10, 10 and 11 add to
                        // 31 and leave each player with 10. This assumes exactly three players.
                        int share = sum / 3;
                        for (int i = 0; i < 3; i++) {
                            players[i].funds = share;
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u6240\u6709\u4eba\u91d1\u984d\u5e73\u5747\u5206\u914d").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 15: {
                        // The used card leaves the actor's hand first, so it is not dealt again.
                        removeCard(chosenCardId - 1, cardUser);
                        int total = 0;
                        for (int i = 0; i < 3; i++) {
                            total += players[i].cardCount;
                        }
                        if (total > 0) {
                            byte[] pool = new byte[total];
                            int poolCount = 0;
                            for (int i = 0; i < 3; i++) {
                                SpriteState player = players[i];
                                for (int j = 0; j < player.cardCount; j++) {
                                    short[] cards = player.cardList;
                                    short card = cards[j];
                                    // Every held card (ids from 0) enters the pool, and every
                                    // slot is zeroed.
                                    if (card >= 0) {
                                        pool[poolCount] = (byte) card;
                                        poolCount++;
                                    }
                                    cards[j] = 0;
                                }
                                player.cardCount = 0;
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
                                    SpriteState player = players[playerIndex];
                                    player.cardList[slot] = pool[i];
                                    player.cardCount++;
                                    if (++playerIndex >= 3) {
                                        slot++;
                                        playerIndex = 0;
                                    }
                                }
                            }
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u6240\u6709\u4eba\u5361\u7247\u5e73\u5747\u5206\u914d").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 16: {
                        int cardId = -1;
                        short count = cardTarget.cardCount;
                        if (count >= 0 && count <= 10) {
                            for (int i = 0; i < cardTarget.cardCount; i++) {
                                if (cardTarget.cardList[i] + 1 == 26) {
                                    cardId = 26;
                                    break;
                                }
                            }
                        }
                        if (cardId >= 0) {
                            removeCard(cardId - 1, cardTarget);
                            dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[cardTarget.roleId - 1])
                                    .append("\u4f7f\u7528\u7279\u8d66\u5361").toString();
                            dialogLines[1] = textBuffer.delete(0, 32).append(
                                    "\u514d\u9664\u7262\u7344\u4e4b\u707d\u3002").toString();
                            messageBox.show(dialogLines, 2, highlightColor, backgroundColor);
                            break;
                        }
                        SpriteState target = cardTarget;
                        // 0x200 is the flag that card 2 checks before putting a rival to sleep.
                        target.statusBits |= 0x200;
                        target.statusDays = (short) (DataTables.cardRecords[chosenCardId][3] + 1);
                        dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[cardTarget.roleId - 1])
                                .append("\u5750\u7262").append(DataTables.cardRecords[chosenCardId][3]).append("\u5929")
                                .toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 17: {
                        int cardId = -1;
                        short count = cardTarget.cardCount;
                        if (count >= 0 && count <= 10) {
                            for (int i = 0; i < cardTarget.cardCount; i++) {
                                if (cardTarget.cardList[i] + 1 == 25) {
                                    cardId = 25;
                                    break;
                                }
                            }
                        }
                        if (cardId >= 0) {
                            removeCard(cardId - 1, cardTarget);
                            dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[cardTarget.roleId - 1])
                                    .append("\u4f7f\u7528\u6cbb\u7652\u5361").toString();
                            dialogLines[1] = textBuffer.delete(0, 32).append("\u514d\u9032\u91ab\u9662\u3002").toString();
                            messageBox.show(dialogLines, 2, highlightColor, backgroundColor);
                            break;
                        }
                        SpriteState target = cardTarget;
                        target.statusBits |= 0x100;
                        target.statusDays = (short) (DataTables.cardRecords[chosenCardId][3] + 1);
                        dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[cardTarget.roleId - 1])
                                .append("\u4f4f\u9662").append(DataTables.cardRecords[chosenCardId][3]).append("\u5929")
                                .toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 20: {
                        SpriteState target = cardTarget;
                        target.statusBits |= 0x1000;
                        // Slow is kept in slowDays, a field separate from statusDays, and is also
                        // stored one above the days shown.
                        target.slowDays = (short) (record[3] + 1);
                        dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[cardTarget.roleId - 1])
                                .append("\u9f9c\u901f\u79fb\u52d5").append(DataTables.cardRecords[chosenCardId][3])
                                .append("\u5929").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 21: {
                        int tileIndex = cardTargetId;
                        Cell cell = tiles[tileIndex];
                        byte level = cell.level;
                        // Only a tile the actor owns at level 2 or above is raised.
                        if (level > 1) {
                            int owner = cell.owner;
                            if (owner == cardUser.roleId) {
                                setCell(cell.id, level + 1, cell.style, players[owner - 1]);
                                dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[tiles[tileIndex].owner - 1])
                                        .append("\u623f\u5c4b\u5347\u7d1a").toString();
                                messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                                break;
                            }
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u623f\u5c4b\u5347\u7d1a\u7121\u6548").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 22: {
                        int segment = DataTables.tileRecords[cardTargetId][1];
                        int start = DataTables.segmentRecords[segment][2];
                        for (int i = start; i < start + 10 && i < 91; i++) {
                            Cell cell = tiles[i];
                            if (cell.segment == segment) {
                                int level = cell.level;
                                if (level > 1) {
                                    setCell(cell.id, level + 1, cell.style, players[cell.owner - 1]);
                                }
                            }
                        }
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u6b64\u8def\u6bb5\u7684\u623f\u5c4b\u7b49\u7d1a\u4e0a\u53471\u7d1a").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 24: {
                        // Card 24 leaves the hand here, before any new card is added, and is
                        // skipped by the removal after the switch.
                        removeCard(chosenCardId - 1, cardUser);
                        if ((cardUser.roleFlags & 2) != 0) {
                            int pick = nextRandom(31);
                            addCard(randomCardIds[pick], cardUser);
                            dialogLines[0] = textBuffer.delete(0, 32).append("\u5f97\u5230\u5361\u72471\u5f35").toString();
                            messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                            break;
                        }
                        // With bit 2 of roleFlags set the actor always gets a card; otherwise a coin
                        // flip chooses between a card and an inventory item.
                        if (nextRandom(2) == 0) {
                            int pick = nextRandom(31);
                            addCard(randomCardIds[pick], cardUser);
                            dialogLines[0] = textBuffer.delete(0, 32).append("\u5f97\u5230\u5361\u72471\u5f35").toString();
                            messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                            break;
                        }
                        addInventoryItem(nextRandom(50) + 1, cardUser);
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u5f97\u5230\u79ae\u72691\u500b").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    case 30:
                        cardUser.diceCount = 2;
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u672c\u56de\u5408\u4f7f\u7528\u9ab0\u5b50\u6578\u91cf\u70ba2").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    case 31:
                        // The default pick is 1; state 125 lets the actor change it before it
                        // becomes fixedDiceValue.
                        pickedDiceValue = 1;
                        break;
                    case 33:
                        fixedDiceValue = 1;
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u672c\u56de\u5408\u9ab0\u5b50\u9ede\u6578\u70ba1").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    case 34:
                        fixedDiceValue = 2;
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u672c\u56de\u5408\u9ab0\u5b50\u9ede\u6578\u70ba2").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    case 35:
                        fixedDiceValue = 3;
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u672c\u56de\u5408\u9ab0\u5b50\u9ede\u6578\u70ba3").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    case 36:
                        fixedDiceValue = 4;
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u672c\u56de\u5408\u9ab0\u5b50\u9ede\u6578\u70ba4").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    case 37:
                        fixedDiceValue = 5;
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u672c\u56de\u5408\u9ab0\u5b50\u9ede\u6578\u70ba5").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    case 38:
                        fixedDiceValue = 6;
                        dialogLines[0] = textBuffer.delete(0, 32).append(
                                "\u672c\u56de\u5408\u9ab0\u5b50\u9ede\u6578\u70ba6").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;

                    case 40: {
                        // The payout is 10000 or 20000, depending on the nextRandom(2) result.
                        int amount = (nextRandom(2) + 1) * 10000;
                        addCash(amount, cardUser);
                        dialogLines[0] = textBuffer.delete(0, 32).append("\u522e\u4e2d\u73fe\u91d1$ ").append(amount)
                                .append("\u5143").toString();
                        messageBox.show(dialogLines, 1, highlightColor, backgroundColor);
                        break;
                    }

                    default:
                        break;
                }
                // Every used card except 24, and 13 and 15 that leave it before their effect,
                // leaves the actor's hand here.
                if (chosenCardId != 24 && chosenCardId != 13 && chosenCardId != 15) {
                    SpriteState actor = cardUser;
                    if ((actor.roleFlags & 2) != 0) {
                        removeCard(chosenCardId - 1, actor);
                    } else {
                        removeCard(chosenCardId - 1, actor);
                    }
                }
                // Card 31 goes on to the dice pick instead of the two 1 s waits.
                if (chosenCardId == 31) {
                    set_game_touch(18);
                    cardPhaseStep = 125;
                    return false;
                }
                gameUtil.start(1000);
                cardPhaseStep = 130;
                return false;
            }

            case 125: {
                if ((cardUser.roleFlags & 2) != 0) {
                    fixedDiceValue = nextRandom(6) + 1;
                    messageBox.clear();
                    cardPhaseStep = 170;
                    return false;
                }
                // Keys keyCodes[0..5] pick values 1 to 6, and the pick is taken after the same
                // confirmTicks delay as the other confirms.
                for (int i = 0; i < 6; i++) {
                    if (input.isPressed(keyCodes[i], 2)) {
                        sound.playEffect(9);
                        disableTouchAreas();
                        pickedDiceValue = i + 1;
                        confirmPending = 1;
                    }
                }
                if (confirmPending > 0 && ++confirmTicks > 4) {
                    confirmTicks = 5;
                    confirmPending = 0;
                    fixedDiceValue = pickedDiceValue;
                    messageBox.clear();
                    cardPhaseStep = 170;
                }
                return false;
            }

            case 130: {
                if (!gameUtil.isRunning()) {
                    messageBox.clear();
                    gameUtil.start(1000);
                    cardPhaseStep = 140;
                }
                return false;
            }

            case 140: {
                if (!gameUtil.isRunning()) {
                    SpriteState actor = cardUser;
                    scrollToTile(viewX = actor.tileX, viewY = actor.tileY);
                    // This runs after the message has stayed 1 s and the screen another 1 s.
                    setEffectTimer(0, cardUser);
                    cardPhaseStep = 170;
                }
                return false;
            }

            case 150: {
                if (!gameUtil.isRunning()) {
                    messageBox.clear();
                    cardPhaseStep = 170;
                }
                return false;
            }

            case 155: {
                if (!gameUtil.isRunning()) {
                    messageBox.clear();
                    SpriteState actor = cardUser;
                    // The card is spent even though it found no target.
                    if ((actor.roleFlags & 2) != 0) {
                        removeCard(chosenCardId - 1, actor);
                    } else {
                        removeCard(chosenCardId - 1, actor);
                    }
                    cardPhaseStep = 170;
                }
                return false;
            }

            case 160: {
                if (!gameUtil.isRunning()) {
                    messageBox.clear();
                    cardPhaseStep = 170;
                }
                return false;
            }

            case 170: {
                // dialogLines needs at least four entries.
                dialogLines[0] = null;
                dialogLines[1] = null;
                dialogLines[2] = null;
                dialogLines[3] = null;
                placePlayersOnTiles();
                SpriteState actor = cardUser;
                // Actors with bit 2 of roleFlags get statusBits bit 4 and slot mode 20; others get
                // slot mode 10 with panelOffset 150.
                if ((actor.roleFlags & 2) != 0) {
                    actor.statusBits |= 4;
                    actionSlots[activeIndex].state = 20;
                } else {
                    panelOffset = 150;
                    actionSlots[activeIndex].state = 10;
                }
                // This is the only state that returns true.
                return true;
            }

            default:
                return false;
        }
    }

	// Adds the base value of every group member with the same owner, raised by half for each level above 1.
	public final int sumGroupValue(int index)
	{
		Cell[] properties = this.tiles;
		int length = properties.length;
		int total = 0;
		// Only an index past the end returns 0, and a negative index is not caught here.
		if (index >= length)
		{
			return 0;
		}
		Cell target = properties[index];
		int group = DataTables.tileRecords[index][1];
		int start = DataTables.segmentRecords[group][2];
		// Integer math truncates at every step: a table value of 250 gives base 50, so level 2
		// adds 75, level 3 adds 112 and level 4 adds 168.
		int base = DataTables.tileRecords[index][2] * 20 / 100;
		// At most ten slots from the group start are scanned, and the scan stops at 91, the length
		// of properties.
		for (int n = start; n < start + 10 && n < 91; n++)
		{
			Cell p = this.tiles[n];
			// The member at index counts itself when its status is 1 or less, and members with a
			// higher status add nothing.
			if (p.segment == group && p.owner == target.owner && p.style <= 1)
			{
				byte level = p.level;
				// Any level other than 2, 3 or 4 adds only the base.
				total += level == 2 ? base * 150 / 100
						: level == 3 ? base * 150 / 100 * 150 / 100 : level == 4 ? base * 150 / 100 * 150 / 100 * 150 / 100 : base;
			}
		}
		return total;
	}

	public final void drawMiniGame()
	{
		render();
		if(miniGameStep==115)
		{
			drawTiledFrame(43, 120, 112, 10, 4);
			res.drawSprite(1, 32, 130, 152, 0);
			Bitmap2 image = Assets.getImage(308 + visitorSprite.roleId);
			graphics.drawImage(image, 168, 152);
			String text = "\u7372\u5f97\u734e\u91d1$"+autoPayout;
			graphics.drawText(text, 215, 169, graphics.rgb(255,255,255), graphics.rgb(0,0,255));
		}

		if(miniGameStep==5||miniGameStep==6)
		{
			if(miniGameStep==5)
			{
				// Both the confirm panels and the cursor scene are drawn only while bit 1 of
				// visitorSprite.roleFlags is clear.
				if((visitorSprite.roleFlags & 2) == 0)
				{
					drawTiledFrame(43, 108, 28, 11, 7);
					res.drawSprite(1, 32, 160, 58, 0);

					res.drawSprite(8, 59, 198, 55, 0);

					res.drawSprite(8, 50, 160, 98, 0);

					res.drawSprite(1, 1, 253, 102, 0);
					// With a rate of 50 and a priceLevel of 300, this shows 150.
					drawNumber(303, 104, DataTables.catchGameRecords[0][0]*priceLevel/100, 3, 0, 2);
					// Only the icon chosen by miniGameChoice shows the hold count, and the other gets 0.
					if (miniGameChoice == 0)
					{
						drawYesNoButton(148, 121, 0, holdCounters[0]);
						drawYesNoButton(258, 121, 1,0);
					}
					else
					{
						drawYesNoButton(148, 121, 0,0);
						drawYesNoButton(258, 121, 1, holdCounters[0]);
					}
				}
			}
			if(miniGameStep==6)
			{
				drawTiledFrame(43, 108, 52, 11, 5);
				res.drawSprite(1, 32, 160, 82, 0);

				res.drawSprite(8, 45, 198, 79, 0);

				res.drawSprite(8, 58, 160, 117, 0);

				res.drawSprite(8, 17, 310, 118, 0);
			}
		}


		if(miniGameStep >= 9 && miniGameStep < 110)
		{
			GameUtil.drawBackground(graphics, res);
			int textY = 30;
				if(miniGameKind == 0)
				{
					if((visitorSprite.roleFlags & 2) == 0)
					{
						int suffix = catcherObject.shownKind + 1;
						int p0 = catcherObject.x;
						int p1 = catcherObject.y;
						// These tables are indexed by shakeFrame and catcherWalkFrame, so those stay
						// within 0..4 and 0..3.
						final int[] offX = {0, 0, 2, 2, 0};
						final int[] offY = {0, -2, -2, 0, 0};
						final int[] walkFrames = {40, 41, 42, 41};

				// This doubles the size around the cursor point, and the restore below must pair
				// with this save before anything else draws unscaled.
				Graphics.canvas.save();
				Graphics.canvas.scale(2.0F, 2.0F, p0, p1);

						if (catcherMove == 0)
						{
							if(catcherFacing==1) {
								Assets.drawSprite(21, 43, offX[shakeFrame] + p0, p1 + 27 + offY[shakeFrame], 1);
							}
							else
								Assets.drawSprite(21, 43, offX[shakeFrame] + p0, p1 + 27 + offY[shakeFrame], 0);
						}
						else if (catcherMove == 1)
							Assets.drawSprite(21, walkFrames[catcherWalkFrame], offX[shakeFrame] + p0, p1 + 27 + offY[shakeFrame], 1);
						else if (catcherMove == 2)
							Assets.drawSprite(21, walkFrames[catcherWalkFrame], offX[shakeFrame] + p0, p1 + 27 + offY[shakeFrame], 0);
						Graphics.canvas.restore();
						if(miniGameStep==50)
						{
							// All five enemies must be set before state 50 is drawn.
							for(int i=0;i<5;i++)
							{
								int kind = fallingItems[i].kind;
								Bitmap2 image = res.getImage(46 + kind);
								graphics.drawImage(image, fallingItems[i].x, fallingItems[i].y);
							}
							if (miniGameCounter > 0)
							{
								if (catcherObject.shownKind == 0)
									drawNumber(p0 + 30, p1 - 30 - miniGameCounter * 6, rewardPerItem, 1, suffix, 2);
								else if (catcherObject.shownKind == 1)
									drawNumber(p0 + 30, p1 - 30 - miniGameCounter * 6, penaltyPerItem, 1, suffix, 2);
							}
							drawCatchButton(15, 0, holdCounters[1]);
							drawCatchButton(406, 1, holdCounters[2]);
						}

						drawTimeBar(25,0,timeLimit,timeLeft);
						if(miniGameStep==60)
						{
							drawTiledFrame(43, 108, 40, 11, 10);
							for(int i=0;i<3;i++)
							{
								Bitmap2 image = Assets.getImage(46 + i);
								graphics.drawImage(image,138,60+45*i);

								int c=0;
								if(i==1)
									c=2;
								drawNumber(268, 65+45*i, kindAmounts[i], 0, c, 2);
								drawNumber(328, 65+45*i, caughtCounts[i], 0, 3, 2);
							}
							graphics.fillRect(113, 210, 254, 6, barColor);
							drawNumber(328, 235, Math.abs(catchPayout), 0, 0, 2);
							Bitmap2 image = res.getImage(317);
							graphics.drawImage(image, 181, 25);
				Graphics.canvas.save();
				Graphics.canvas.scale(2.0F, 2.0F, 108, 40);

				res.drawSprite(1, 1, 125, 135, 0);
				Graphics.canvas.restore();
						}
					drawPhasePanel();
					}
				}
				else
				{
					// This tiles bitmap 51 in two columns, at x 160 and 320, in 60 rows 8 px
					// apart, covering 480 px of height.
					Bitmap2 image = res.getImage(51);
					for(int i=0;i<2;i++)
					{
						for(int j=0;j<60;j++)
						{
							graphics.drawImage(image, 160*(1+i), 8*j);
						}
					}
					drawTiledFrame(41,24,224,18,4);
					drawTimeBar(24,179,timeLimit,timeLeft);
				Graphics.canvas.save();
				Graphics.canvas.scale(2.0F, 2.0F, 24, 224);

					for (int i = 0; i < 3; i++)
						res.drawSprite(14, slotValues[i] + 2, 25 + i * 85, 174, 0);
					final int[] baseX = {45, 115, 175};
					final int[] offsetX = {5, 0, 5};
					final int[] baseY = {250, 252, 250};
					for (int i = 0; i < 3; i++)
						res.drawSprite(1, i + 13, baseX[i] + offsetX[i], baseY[i] - 25, 0);
					if (miniGameStep == 30)
					{
						if (input.isPressed(keyCodes[0], 2))
							res.drawSprite(7, 1, 220, 250, 0);
						else
							res.drawSprite(7, 0, 220, 250, 0);
					}
					Graphics.canvas.restore();
					for(int i=0;i<3;i++)
					{
						Bitmap2 sprite = Assets.getImage(309 + i);
						// For slot 1 this gives x = 65 + 115 + 35 = 215.
						graphics.drawImage(sprite, 65 * i + (baseX[i] + 35), 288);
					}
					Bitmap2 icon;
					for(int i=0;i<3;i++)
					{
						icon = res.getImage(54-i);
						// Heart icons appear only once the state is past 30.
						if(miniGameStep>30)
							graphics.drawImage(icon, raceOrder[i] * 130 + 55, 230);
					}
					if(miniGameStep==30)
					{
						// While in state 30, the pointer alternates between two positions 5 px
						// apart on each draw.
						pointerBob++;
						if(pointerBob>1) pointerBob=0;
						icon = res.getImage(60);
						graphics.drawImage(icon, 408, 180+pointerBob*5);
					}
				Graphics.canvas.save();
				Graphics.canvas.scale(2.0F, 2.0F, 25, 280);
					final int[] p0 = {15, 100, 180};
					for(int j=0;j<3;j++)
						for(int i=0;i<stackCounts[j];i++)
							res.drawSprite(14, 7, p0[j] + 12, 195 - i * 3, 0);
				Graphics.canvas.restore();

				icon = res.getImage(319);
				for(int i=0;i<3;i++)
				{
					drawNumber(42+170*i, 5, stackCounts[i], 0, 0, 2);
					graphics.drawImage(icon,62+2*p0[i],0);
				}

					if(miniGameStep==80)
					{
						drawTiledFrame(43, 108, 58, 11, 6);
						icon = res.getImage(318);
						graphics.drawImage(icon, 167, 43);
					}
				}
				// States 20 and 25 overlay whichever layout miniGameKind selected.
				if(miniGameStep==20)
				{
					int p0=0;
					int imageOffset=0;
					int frameY=0;
					int y=0;
					if(miniGameKind==0)
					{
						p0=118;
						imageOffset=61;
						frameY=35;
						y=55;
					}
					else
					{
						p0=146;
						imageOffset=62;
						frameY=5;
						y=25;
					}
					drawTiledFrame(43, 108, frameY + 40, 11, 8);
					Bitmap2 image = Assets.getImage(256 + imageOffset);
					// This centres a p0-wide image in 480 px, so 118 gives x 181.
					graphics.drawImage(image, (480 - p0) >> 1, y);
				}
				if(miniGameStep==25)
				{
					int p1=0;
					if(miniGameKind==0)
					{
						p1=85;
						textY=60;
					}
					else
					{
						p1=55;
					}
					Bitmap2 image = res.getImage(63);
					// textY becomes 100 for slot 0 and 70 otherwise.
					textY += 40;
					graphics.drawImage(image, 169, textY);

					image = Assets.getImage(64 + tickCounters[0]/5);
					// This centres the image by its real width, because the picked image varies
					// with tickCounters[0] / 5.
					int p0 = (480 - image.getWidth()) >> 1;
					p1 += 60;
					graphics.drawImage(image, p0, p1);
				}
		}

	}

	/**
	 * Returns the trigger number when its condition holds, otherwise -1. Only the first
	 * targetCandidateCount entries of targetCandidates are drawn from.
	 */
	public final int checkCardPlayable(int trigger) {
		// slot type each trigger looks for, indexed by trigger - 1
		int[] slotTypes = {2, 2, 4, 4, -1, -1, -1, -1, -1, -1, -1, 4, 4, -1, -1, 2, 2, -1, -1, 1, -1, -1, -1, 3, -1, -1, 1, -1,
				-1, 3, 3, -1, 3, 3, 3, 3, 3, 3, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2};
		int none = -1;
		int result;
		if (trigger == 1 || trigger == 2 || trigger == 3 || trigger == 4 || trigger == 13 || trigger == 16 || trigger == 17
				|| trigger == 20 || trigger == 27 || trigger == 50 || trigger == 12) {
			collectSlots(slotTypes[trigger - 1]);
			if (targetCandidateCount > 0) {
				int pick = nextRandom(targetCandidateCount);
				// Entries of targetCandidates are 1-based player numbers, so 1 selects players[0].
				SpriteState rival = players[targetCandidates[pick] - 1];
				cardTarget = rival;
				// Triggers 3, 4, 13 and 12 pass only when the randomly picked rival has positive
				// funds, has cards, has more cards than the current actor, or has larger funds
				// than the current actor. Every other trigger in the list passes as soon as any
				// rival was picked.
				if (trigger == 3 ? rival.funds > 0
						: trigger == 4 ? rival.cardCount > 0
						: trigger == 13 ? rival.cardCount > cardUser.cardCount
						: trigger != 12 || rival.funds > cardUser.funds) {
					result = trigger;
				} else {
					result = -1;
				}
			} else {
				result = -1;
			}
		} else {
			result = -1;
		}
		if (trigger == 5 || trigger == 6) {
			if (cardUserTile > 0) {
				Cell tile = tiles[cardUserTile];
				// Triggers 5 and 6 fire when the tile at cardUserTile has no level or belongs to
				// someone other than the current actor. Tile 0 is never checked.
				if (tile.level <= 0 || tile.owner != cardUser.roleId) {
					result = trigger;
				}
			}
		}
		if (trigger == 14) {
			for (int i = 0; i < 3; i++) {
				if (players[i].roleId != cardUser.roleId && players[i].funds > cardUser.funds) {
					result = trigger;
					break;
				}
			}
		}
		if (trigger == 15) {
			for (int j = 0; j < 3; j++) {
				if (players[j].roleId != cardUser.roleId && players[j].cardCount > cardUser.cardCount) {
					result = trigger;
					break;
				}
			}
		}
		// Triggers 24, 30, 31, 33 to 38 and 40 always return themselves, and 25, 26 and 41 always
		// return -1, whatever the checks above decided.
		return trigger != 24 && trigger != 30 && trigger != 31 && trigger != 33 && trigger != 34 && trigger != 35
				&& trigger != 36 && trigger != 37 && trigger != 38 && trigger != 40
						? (trigger != 25 && trigger != 26 && trigger != 41 ? result : none)
						: trigger;
	}

	/**
	 * Returns 0 when sprite has no cards or no entry matches. Otherwise it returns the first
	 * matching entry plus one, so 0 can still mean "none".
	 */
	public final int findCardOfType(int type, SpriteState sprite) {
		int found = 0;
		if (sprite.cardCount <= 0) {
			found = 0;
		} else if (type < 0) {
			found = sprite.cardList[nextRandom(sprite.cardCount)];
		} else {
			int i = 0;
			do {
				if (i >= sprite.cardCount)
					break;
				// Records are indexed by entry + 1, and column 1 holds the type compared against.
				if (DataTables.cardRecords[sprite.cardList[i] + 1][1] == type) {
					found = sprite.cardList[i] + 1;
					break;
				}
				i++;
			} while (true);
		}
		return found;
	}

	public final void updateState() {
		switch (figureScreenStep) {
		default:
			break;

		case 0: // '\0'
			leftZoomSteps = 0;
			rightZoomSteps = 0;
			hitCount = -1;
			figureScreenStep = 20;
			break;

		// hitCount is still -1 unless a press set it. Only hitCount == 0 returns to state 0.
		case 30: // '\036'
			if (hitCount == 0) {
				figureScreenStep = 0;
			} else {
				setPlayMode(openMode, true);
				globalState = 10;
				figureScreenStep = 100;
			}
			break;

		case 20: // '\024'
			if (input.isPressed(3)) {
				hitCount = 1;
				rightZoomSteps = 1;
				sound.playEffect(9);
			}
			if (leftZoomSteps > 0) {
				leftZoomSteps++;
				if (leftZoomSteps > 3) {
					figureScreenStep = 30;
				}
			}
			// rightZoomSteps becomes 2 on the tick the key is pressed, 3 on the next tick and 4 on the
			// tick after, which moves to state 30. Pressing again restarts the count.
			if (rightZoomSteps > 0 && ++rightZoomSteps > 3) {
				figureScreenStep = 30;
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

	public final void addEffect(Button effect) {
		// Fills from the top slot down. When all 64 slots are taken, the effect is dropped without
		// notice and lastEffectSlot keeps its old value.
		for (int i = 63; i >= 0; i--) {
			if (effectSlots[i] == null) {
				effectSlots[i] = effect;
				lastEffectSlot = i;
				return;
			}
		}
	}

	public final void initGame() {
		setFocusable(true);
		MainGame.gameMenuOpen = false;
		MainGame.stopped = false;
		MainGame.input.clear();
		if (!initialized) {
			initialized = true;
		}
		activity = LoveMemories.instance;
		try {
			graphics.setScreenSize(activity.displayWidth, activity.displayHeight);
			graphics.viewX = 0;
			graphics.viewY = 0;
			graphics.viewWidth = 480;
			graphics.viewHeight = 320;
			// Maps the fixed 480x320 layout onto the screen. For example, a 960-wide screen gives
			// scaleX 0.5.
			graphics.scaleX = 480.0F / engine.Graphics.screenWidth;
			graphics.scaleY = 320.0F / engine.Graphics.screenHeight;
			drawPhase = 0;
			finished = false;
			setMode(1);

			int xs[] = new int[10];
			int ys[] = new int[10];
			int ws[] = new int[10];
			int hs[] = new int[10];

			layoutButtons(xs, ys, ws, hs);
			graphics.setTouchAreas(xs, ys, ws, hs);

			engine.InputState.context = MainGame.context;
			for (int i = 0; i < 128; i++) {
				input.keyStates[i] = 0;
				input.keyTimes[i] = 0L;
				input.keyFlags[i] = 0;
				input.keyCounts[i] = 0;
				input.keyEvents[i] = 0;
			}
			engine.InputState.setScreenSize(320);
			engine.InputState.setScreenSize(engine.Graphics.screenSize);
			engine.InputState.setTouchAreas(engine.Graphics.areaX, engine.Graphics.areaY,
					engine.Graphics.areaW, engine.Graphics.areaH);
			setInitialKeyCodes();
			int soundlist[] = new int[30];
			for (int e = 0; e < soundlist.length; e++) {
				soundlist[e] = e;
			}
			sound.load(context, soundlist);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// configBytes[0] == 1 turns sound on and configBytes[2] sets the music volume. When the "cfg" record is
		// missing, these two are reset to 1 and 3 and configBytes[1] keeps whatever was read.
		boolean configFound = engine.InputState.open("cfg");
		engine.InputState.readRecord(configBytes.length, configBytes);
		if (!configFound) {
			configBytes[0] = 1;
			configBytes[2] = 3;
		}
		if (configBytes[0] == 1) {
			soundOn = true;
		} else {
			soundOn = false;
		}
		musicVolume = configBytes[2];
		sound.stop();
		sound.enabled = soundOn;
		// switch to region 1 when the SIM reports Taiwan
		if (util.GameUtil.regionCode < 0) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
			// The country code is read only from a ready SIM.
			if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String simOperator = telephonyManager.getSimCountryIso();
				System.out.println("Locale code:" + simOperator);
				if (simOperator.equals("tw")) {
					util.GameUtil.regionCode = 1;
				}
			}
		}
		Assets.input = input;
		Assets.graphics = graphics;
		Assets.timer = paint;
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
		gameUtil.getClass();
		util.GameUtil.running = false;
		util.GameUtil.startTime = 0L;
		util.GameUtil.elapsed = 0L;
		util.GameUtil.tickInterval = 1L;
		util.GameUtil.lastTickTime = 0L;
		util.GameUtil.pausedTime = 0L;
		util.GameUtil.tickCount = 0;
		util.GameUtil.tickCount = 0;
		gameUtil.getClass();
		util.GameUtil.tickInterval = 32L;

		textBubble.getClass();
		TextBubble.painter = graphics;
		TextBubble.spriteBank = res;
		TextBubble.frameClock = gameUtil;
		TextBubble.keyReader = input;
		textBubble.revealDelay = 3;
		textBubble.revealInterval = 3;
		textBubble.flags = 0x1000000;
		textBubble.text = null;
		actionPlayer.input = input;
		actionPlayer.actionData = null;
		input.getClass();
		actionPlayer.actionData = engine.InputState.readResource("/act.bin");
		actionPlayer.state = 1;
		dataTables.load(input, textBubble);
		animator.getClass();
		MenuPanel.graphics = graphics;
		MenuPanel.assets = res;
		animator.duration = 10;
		DialogBox dialogBox = messageBox;
		dialogBox.graphics = graphics;
		dialogBox.assets = res;
		util.GameUtil.input = input;
		util.GameUtil.assets = res;
		util.GameUtil.players = players;
		util.GameUtil.graphics = graphics;
		util.GameUtil.buttons = effectSlots;
		for (int i = 0; i < 10; i++) {
			util.GameUtil.buffers[i] = new Buffer();
		}

		// The 33 limit ranges are widened by 20 on both sides every time this runs, and the byte
		// cast wraps any value that goes past -128..127.
		for (int i = 0; i < 33; i++) {
			byte spans[] = util.GameUtil.spanEnd;
			spans[i] = (byte) (spans[i] - 20);
			spans = util.GameUtil.spanStart;
			spans[i] = (byte) (spans[i] + 20);
		}

		util.GameUtil.prepare();
		mapsData = null;
		input.getClass();
		mapsData = engine.InputState.readResource("maps.dat");
		for (int i = 0; i < 8; i++) {
			balls[i] = new Buffer();
		}

		for (int i = 0; i < 10; i++) {
			cellsA[i] = new Buffer();
			cellsB[i] = new Buffer();
		}

		textBubble.getClass();
		titleText = TextBubble.loadMessage(2);
		textBubble.getClass();
		subtitleText = TextBubble.loadMessage(20);
		encounterPending = 0;
		playerOrderPool.initRange(0, 5);
		cardRandom.initRange(0, 30);
		giftPool.initRange(1, 50);
		chancePool.initRange(1, 19);
		dateCardPool.initRange(0, 19);
		boolean onlineStateFound = engine.InputState.open("LMS_Online_State");
		engine.InputState.readRecord(onlineStateRecord.length, onlineStateRecord);
		if (!onlineStateFound) {
			onlineState[0] = 0;
		}
		onlineState[0] = onlineStateRecord[0];
		globalState = 0;
		adsManager = LoveMemories.instance.adsManager;
	}

   public final void drawScene() {
      // This must run before the action switch, which reads flow.state and currentSprite.
      // activeIndex must index one of the three action slots.
      currentSprite = (SpriteState) (flow = actionSlots[activeIndex]).target;
      // Walks the pool from slot 63 down to 0, so a lower slot is drawn later and covers a higher
      // one. Empty slots and those with flag 0x1000 or 0x10000 are skipped.
      for (int slot = 63; slot >= 0; slot--) {
         int limit = 0;
         Button sprite = this.effectSlots[slot];
         if (sprite != null) {
            int flags = sprite.type;
            if ((flags & 0x1000) == 0) {
               int spriteX = sprite.screenX;
               int spriteY = sprite.screenY;
               if ((0x10000 & flags) == 0) {
                  if ((flags & 0x4000) != 0) {
                     // scrolling sprite: advance its visible rows
                     byte mode = sprite.scrollMode;
                     short rowHeight;
                     if (mode == 0) {
                        rowHeight = sprite.buffer.height;
                        limit = -rowHeight;
                     } else if (mode == 1) {
                        rowHeight = sprite.buffer.height;
                        // Rows needed to cover spriteY, rounded up. spriteY 50 with rows 16 high
                        // gives 3 rows plus a remainder of 2, so 4 rows.
                        int rows = spriteY / rowHeight;
                        if (spriteY % rowHeight > 0) {
                           rows++;
                        }
                        int shown = sprite.rows;
                        // Moves the start up by the rows not yet revealed, so revealed rows stay
                        // anchored at the bottom.
                        spriteY -= (rows - shown) * rowHeight;
                        // Delay counts down once per drawn frame. Once it passes zero it is pinned
                        // at 0, and one more row is revealed on every frame after that.
                        if (--sprite.delay < 0) {
                           sprite.delay = 0;
                           shown++;
                           sprite.rows = shown;
                           // The revealed count never exceeds the rows that fit.
                           if (shown > rows) {
                              sprite.rows = rows;
                           }
                        }
                        limit = -rowHeight;
                     } else if (mode == 2) {
                        if (--sprite.delay < 0) {
                           sprite.delay = 0;
                           sprite.rows++;
                        }
                        rowHeight = sprite.buffer.height;
                        // The limit rises one row height for each revealed row. spriteY 100 with 2
                        // rows of 16 gives 68. It is clamped so it never goes below -rowHeight.
                        limit = spriteY - sprite.rows * rowHeight;
                        if (limit <= -rowHeight) {
                           limit = -rowHeight;
                        }
                     }
                     // Steps upward at least once, one frame height at a time, until the position
                     // reaches the limit.
                     do {
                        spriteY -= sprite.buffer.height;
                     } while (spriteY > limit);
                  } else {
                     drawObject(sprite.buffer, spriteX + sprite.offsetX + sprite.shiftX - 10, spriteY + sprite.offsetY + sprite.shiftY - 40);
                  }
               }
            }
         }
      }
      // The overlay is skipped while openingStep is 30.
      if (openingStep != 30) {
         drawPhasePanel();
      }
      // Action panels are drawn only in screen mode 20.
      if (globalState == 20) {
         switch (flow.state) {
            case 30: {
               if (currentSprite.stepsLeft > 0) {
                  SpriteState.statusAnchorX = 308;
                  SpriteState.statusAnchorY = 244;
                  Bitmap2 icon = Assets.getImage(30);
                  graphics.drawImage(icon, 248, 124);
                  drawNumber(263, 126, currentSprite.stepsLeft, 0, 0, 2);
               }
               if (walkStep == 1) {
                  // Slot positions are indexed by the bonus value, not by n, so each value must be
                  // 0 to 3. exitChoiceCount must not exceed the four entries of exitChoices.
                  int[] slotX = {-70, 20, -75, 15};
                  int[] slotY = {-50, -50, 0, 0};
                  for (int n = 0; n < exitChoiceCount; n++) {
                     if (exitChoices[n] == chosenExit) {
                        Bitmap2 selected = Assets.getImage(15);
                        // The selected bonus is drawn only on odd confirmTicks, which makes it blink.
                        if (confirmTicks % 2 != 0) {
                           int value = exitChoices[n];
                           int x = slotX[value] + 238;
                           int y = slotY[value] + 211;
                           // (tick & 3) >> 1 gives 0, 0, 1, 1, which bobs the icon one pixel. The
                           // value also selects the 56 by 56 clip.
                           graphics.drawFrame(selected, value, 56, 56, x, ((GameUtil.tickCount & 3) >> 1) + y);
                        }
                     } else {
                        Bitmap2 normal = Assets.getImage(16);
                        int value = exitChoices[n];
                        graphics.drawFrame(normal, value, 56, 56, slotX[value] + 238, slotY[value] + 211);
                     }
                  }
               }
               break;
            }
            case 50: {
               int step = chanceStep;
               if (step >= 80 && step < 90) {
                  drawTiledFrame(43, 108, 88, 11, 6);
                  Assets.drawSprite(1, 28, 162, 98, 0);
                  // chanceEventId is 1-based into DataTables.entryRecords.
                  int slotImage = DataTables.entryRecords[this.chanceEventId - 1][0];
                  Assets.drawSprite(64, slotImage, 192, 99, 0);
                  int slotNumber = this.chanceEventId;
                  // Only slots 12 to 15 (the land events) show an extra icon: the group they hit.
                  // A group of 0 or less shows none, and higher values are 1-based into indexMap.
                  if (slotNumber == 12 || slotNumber == 13 || slotNumber == 14 || slotNumber == 15) {
                     int icon = this.chanceSegment;
                     if (icon > 0) {
                        int[] ids = MainGame.indexMap;
                        int frameId = ids[icon - 1];
                        int frameIndex = ids[icon - 1];
                        int[] size = new int[2];
                        LevelData set = Assets.getFrameSet(63, 0);
                        if (set != null) {
                           short cachedWidth = set.frameWidths[frameIndex];
                           // Zero width and zero height together mean the frame has not been
                           // measured yet. A frame whose parts really measure 0 by 0 is measured
                           // again on every draw.
                           if (cachedWidth == 0 && set.frameHeights[frameIndex] == 0) {
                              // measure the frame from its parts and cache the result
                              short[] rects = set.partRects;
                              short[] partIds = set.framePartIds[frameIndex];
                              short[] partX = set.framePartX[frameIndex];
                              short[] partY = set.framePartY[frameIndex];
                              int maxY = 0;
                              short minY = 0;
                              short minX = 0;
                              int maxX = 0;
                              int partHeight = 0;
                              int partWidth = 0;
                              for (int part = 0; part < partIds.length; part++) {
                                 int id = MathUtil.toInt(partIds[part]);
                                 // Part id 0 is skipped and does not affect the bounds.
                                 if (id > 0) {
                                    // Part ids of 128 and above refer to a loaded image at id -
                                    // 128 + 384, so id 130 loads image 386. Lower ids index rects,
                                    // which holds four shorts per entry with width at +2 and
                                    // height at +3. Id 5 gives offset 20, so width is rects[22]
                                    // and height is rects[23].
                                    if (id >= 128) {
                                       Bitmap2 partImage = Assets.getImage(MathUtil.toInt(partIds[part]) - 128 + 384, 0);
                                       if (partImage != null) {
                                          partWidth = partImage.getWidth();
                                          partHeight = partImage.getHeight();
                                       }
                                    } else {
                                       int offset = id << 2;
                                       if (offset > 0) {
                                          partWidth = MathUtil.toInt(rects[offset + 2]);
                                          offset += 3;
                                          partHeight = MathUtil.toInt(rects[offset]);
                                       }
                                    }
                                    short px = partX[part];
                                    short py = partY[part];
                                    // The first part seeds the box. Later parts only widen it.
                                    if (part == 0) {
                                       minX = px;
                                       maxX = px + partWidth;
                                       maxY = py + partHeight;
                                       minY = py;
                                    } else {
                                       if (minX > px) {
                                          minX = px;
                                       }
                                       if (minY > py) {
                                          minY = py;
                                       }
                                       int right = px + partWidth;
                                       if (maxX < right) {
                                          maxX = right;
                                       }
                                       int bottom = py + partHeight;
                                       if (maxY < bottom) {
                                          maxY = bottom;
                                       }
                                    }
                                 }
                              }
                              short[] widths = set.frameWidths;
                              int absMinX = Math.abs(minX);
                              // Width is the span of the part boxes. Parts from x = -10 to a right
                              // edge of 30 give 10 + 30 = 40. The result is cached in widths so
                              // later frames skip the measuring loop.
                              widths[frameIndex] = (short) (size[0] = Math.abs(maxX) + absMinX);
                              short[] heights = set.frameHeights;
                              int absMinY = Math.abs(minY);
                              heights[frameIndex] = (short) (size[1] = Math.abs(maxY) + absMinY);
                           } else {
                              size[0] = cachedWidth;
                              size[1] = set.frameHeights[frameIndex];
                           }
                        }
                        // Subtraction binds tighter than the shift, so this is (480 - width) / 2.
                        // A width of 40 gives x = 220. If the frame set is null, size stays 0 and
                        // x is 240.
                        Assets.drawSprite(63, frameId, 480 - size[0] >> 1, 128, 0);
                     }
                  }
               }
               // finishSave runs from inside drawing, on every frame drawn while chanceStep is 90.
               if (chanceStep == 90) {
                  finishSave();
               }
               break;
            }
            case 55: {
               int step = fateStep;
               if (step > 0 && step < 100) {
                  drawTiledFrame(43, 144, 100, 8, 5);
               }
               if (fateStep == 20) {
                  Bitmap2 portrait = Assets.getImage(308 + fatePlayer.roleId);
                  // roleId is 1-based, so id 1 reads entry 0. The portrait is centred on 480
                  // using that entry of portraitWidths as its width.
                  graphics.drawImage(portrait, 480 - portraitWidths[fatePlayer.roleId - 1] >> 1, 130);
                  Assets.drawSprite(1, 29, 184, 127, 0);
                  Assets.drawSprite(8, 51, 174, 165, 0);
                  int[] columnX = {80, 70, 90, 130, 105, 130};
                  int[] columnY = {48, 42, 48, 50, 50, 50};
                  int index = fateKind;
                  // fateKind must be 0 to 2. columnX and columnY hold the label positions in
                  // entries 0 to 2 and the value positions in entries 3 to 5.
                  int frame = (new int[]{1, 7, 2})[index];
                  int x = columnX[index] + 164;
                  Assets.drawSprite(1, frame, x, columnY[index] + 120, 0);
                  if (fateKind == 1) {
                     Assets.drawSprite(8, 44, 284, 165, 0);
                  }
                  // Value positions sit three entries after the matching label position.
                  int valueIndex = fateKind + 3;
                  drawNumber(columnX[valueIndex] + 164, 120 + columnY[valueIndex], fateAmount, 3, 0, 2);
               }
               if (fateStep == 30) {
                  Assets.drawSprite(8, 57, 186, 150, 0);
               }
               break;
            }
            case 70: {
               int step = this.propertyStep;
               // Steps 20, 81 and 90 share the same window.
               if (step == 20 || step == 81 || step == 90) {
                  drawTiledFrame(43, 108, 52, 11, 9);
               }
               int currentStep = this.propertyStep;
               if (currentStep == 20 || currentStep == 90) {
                  Cell tile = tiles[propertyTile];
                  byte level = tile.level;
                  int type = tile.style;
                  // Level 0 and level 2 or more have their own panels. Level 1 draws neither panel
                  // but still shows the amount and the buttons.
                  if (level == 0) {
                     Graphics.canvas.save();
                     // The scale doubles everything around (108, 52), so the frame at (118, 60)
                     // lands at (128, 68). save and restore keep the scale from reaching the
                     // unscaled draws after it.
                     Graphics.canvas.scale(2.0F, 2.0F, 108, 52);
                     Assets.drawSprite(1, 26, 118, 60, 0);
                     Assets.drawSprite(1, 1, 148, 107, 0);
                     Graphics.canvas.restore();
                     Assets.drawSprite(8, 53, 198, 75, 0);
                     // The tile's segment (1 to 22) is 1-based into indexMap.
                     int ownerFrame = MainGame.indexMap[tiles[propertyTile].segment - 1];
                     Assets.drawSprite(63, ownerFrame, 258, 74, 0);
                     Assets.drawSprite(8, 25, 192, 117, 0);
                  } else if (level >= 2) {
                     Graphics.canvas.save();
                     Graphics.canvas.scale(2.0F, 2.0F, 108, 52);
                     Assets.drawSprite(1, 27, 118, 60, 0);
                     Assets.drawSprite(1, 1, 148, 107, 0);
                     Graphics.canvas.restore();
                     Assets.drawSprite(8, 27, 198, 78, 0);
                     int ownerFrame = MainGame.indexMap[tiles[propertyTile].segment - 1];
                     Assets.drawSprite(63, ownerFrame, 258, 77, 0);
                     type += 21;
                     Assets.drawSprite(8, type, 178, 122, 0);
                     Assets.drawSprite(8, 18, 263, 123, 0);
                     Bitmap2 digits = Assets.getImage(55);
                     // The digit clip is level - 2, so level 2 shows clip 0.
                     graphics.drawFrame(digits, level - 2, 14, 20, 308, 122);
                  }
                  drawNumber(238, 165, this.propertyAmount, 0, 0, 1);
                  // The choice buttons are drawn only while landerSprite has flag bit 2 clear.
                  if ((landerSprite.roleFlags & 2) == 0) {
                     for (int n = 0; n < 2; n++) {
                        // Only the highlighted button receives the press counter.
                        if (n == propertyChoice) {
                           drawYesNoButton(n * 120 + 138, 197, n, holdCounters[0]);
                        } else {
                           drawYesNoButton(n * 120 + 138, 197, n, 0);
                        }
                     }
                  }
               }
               if (this.propertyStep == 30 && (landerSprite.roleFlags & 2) == 0) {
                  drawTiledFrame(43, 60, 15, 15, 8);
                  drawTiledFrame(43, 60, 207, 15, 4);
                  drawScaledIcon(415, 220, 2, holdCounters[3]);
                  Assets.drawSprite(8, 6, 152, 5, 0);
                  Graphics.canvas.save();
                  Graphics.canvas.scale(2.0F, 2.0F, 60, 15);
                  // These three tables are indexed by kindCursor, so it must be 0 to 2.
                  int[] optionX = {33, 96, 160};
                  int[] optionWidth = {17, 12, 15};
                  int[] borderX = {5, 130, 253};
                  for (int n = 0; n < 3; n++) {
                     // Unselected options are drawn on every frame. The selected one is drawn only
                     // on odd confirmTicks, so it blinks.
                     if (n != this.kindCursor) {
                        int x = 38 + optionX[n];
                        Assets.drawSprite(1, n + 34, x, optionWidth[n] + 25, 0);
                     }
                  }
                  if (confirmTicks % 2 != 0) {
                     int option = this.kindCursor;
                     int x = 38 + optionX[option];
                     Assets.drawSprite(1, option + 34, x, optionWidth[option] + 25, 0);
                  }
                  Graphics.canvas.restore();
                  for (int n = 0; n < 3; n++) {
                     Assets.drawSprite(8, n + 22, n * 125 + 78, 155, 0);
                  }
                  int borderLeft = borderX[this.kindCursor] + 68;
                  // corner positions of the animated selection border
                  short[] offsetsX = this.borderCornerX;
                  // Corner offsets are rebuilt every frame, overwriting their initial values.
                  // Afterwards offsetsX is {0, 86, 63, -6} and offsetsY is {-6, 0, 86, 63}.
                  offsetsX[0] = 0;
                  short[] offsetsY = this.borderCornerY;
                  short edgeLow = offsetsY[0] = -6;
                  short edgeHigh = offsetsX[1] = 86;
                  offsetsY[1] = 0;
                  short edgeEnd = offsetsX[2] = 63;
                  offsetsY[2] = edgeHigh;
                  offsetsX[3] = edgeLow;
                  offsetsY[3] = edgeEnd;
                  // Sixteen segments, four per side, each 23 long and 6 thick. Segments 15 to 12
                  // run along the top, 11 to 8 down the right side at x 86, 7 to 4 leftward along
                  // the bottom at y 86, and 3 to 0 up the left side at x -6.
                  for (int n = 15; n >= 0; n--) {
                     // Red is the table value times 4 plus 75. The table holds 0 to 45, giving 75
                     // to 255, so entry 45 gives exactly 255.
                     int color = Graphics.rgb((this.borderShades[n] << 2) + 75, 25, 25);
                     if (n < 16 && n >= 12) {
                        int along = (15 - n) * 23 + this.borderCornerX[0];
                        short side = this.borderCornerY[0];
                        int left = along + borderLeft;
                        int top = side + 50;
                        Graphics.fillBox(left, top, left + 23, top + 6, color);
                     }
                     if (n < 12 && n >= 8) {
                        short side = this.borderCornerX[1];
                        int along = (11 - n) * 23 + this.borderCornerY[1];
                        int left = side + borderLeft;
                        int top = along + 50;
                        Graphics.fillBox(left, top, left + 6, top + 23, color);
                     }
                     if (n < 8 && n >= 4) {
                        int along = this.borderCornerX[2] - (7 - n) * 23;
                        short side = this.borderCornerY[2];
                        int left = along + borderLeft;
                        int top = side + 50;
                        Graphics.fillBox(left, top, left + 23, top + 6, color);
                     }
                     if (n < 4) {
                        short side = this.borderCornerX[3];
                        int along = this.borderCornerY[3] - (3 - n) * 23;
                        int left = side + borderLeft;
                        int top = along + 50;
                        Graphics.fillBox(left, top, left + 6, top + 23, color);
                     }
                  }
                  // rotate the shading so the border appears to run around
                  byte last = this.borderShades[15];
                  for (int n = 14; n >= 0; n--) {
                     byte[] angleTable = this.borderShades;
                     angleTable[n + 1] = angleTable[n];
                  }
                  this.borderShades[0] = last;
                  String text = TextBubble.loadMessage(this.kindCursor + 5);
                  Graphics.textWidth(text);
                  int borderColor = Graphics.rgb(0, 0, 255);
                  // Border size and colour are static state read by drawWrappedText. They stay set
                  // after this call.
                  Graphics.textStyle = 6;
                  Graphics.textStyleColor = borderColor;
                  Graphics.drawWrappedText(text, 240, 0, 80, 120, 244, Graphics.rgb(255, 255, 255), 1);
               }
               if (this.propertyStep == 40) {
                  drawButtons(propertyChoice);
                  drawTiledFrame(43, 132, 28, 9, 3);
                  Assets.drawSprite(8, 50, 172, 50, 0);
                  Assets.drawSprite(1, 1, 252, 55, 0);
                  drawNumber(272, 56, this.propertyAmount, 3, 0, 1);
               }
               if (this.propertyStep == 80) {
                  drawTiledFrame(43, 168, 112, 6, 4);
                  Assets.drawSprite(8, 45, 187, 147, 0);
               }
               if (this.propertyStep == 81) {
                  Cell tile = tiles[propertyTile];
                  byte level = tile.level;
                  int type = tile.style;
                  Assets.drawSprite(8, type + 21, 155, 106, 0);
                  Assets.drawSprite(8, 18, 248, 107, 0);
                  Bitmap2 digits = Assets.getImage(55);
                  graphics.drawFrame(digits, level - 2, 14, 20, 298, 108);
                  int width = Graphics.textWidth(this.noticeText);
                  Graphics.drawText(this.noticeText, 480 - width >> 1, 182, highlightColor, backgroundColor);
               }
               if (this.propertyStep == 82) {
                  drawTiledFrame(43, 132, 100, 9, 5);
                  Bitmap2 portrait = Assets.getImage(308 + ownerSprite.roleId);
                  graphics.drawImage(portrait, 187, 132);
                  Assets.drawSprite(8, rentWaiverStatus + 36, 242, 130, 0);
                  Assets.drawSprite(8, 60, 169, 160, 0);
               }
               if (this.propertyStep == 83) {
                  drawTiledFrame(43, 132, 88, 9, 6);
                  int type = tiles[propertyTile].style;
                  // Types below 1 are raised to 1, so type 0 shows frame 34.
                  if (type < 1) {
                     type = 1;
                  }
                  type += 33;
                  Assets.drawSprite(8, type, 193, 128, 0);
                  Assets.drawSprite(8, 30, 168, 163, 0);
                  Bitmap2 portrait = Assets.getImage(308 + ownerSprite.roleId);
                  graphics.drawImage(portrait, 203, 165);
                  // Character 1 draws its amount 10 pixels further right. The break leaves the
                  // switch before the default placement below.
                  if (ownerSprite.roleId == 1) {
                     Assets.drawSprite(1, 1, 268, 167, 0);
                     drawNumber(288, 168, this.propertyAmount, 3, 0, 1);
                     break;
                  }
                  Assets.drawSprite(1, 1, 258, 167, 0);
                  drawNumber(278, 168, this.propertyAmount, 3, 0, 1);
               }
               break;
            }
            case 85:
               drawEncounterChoice();
               break;
            case 90:
               drawEncounter();
               break;
            case 95: {
               drawTiledFrame(43, 96, 25, 12, 3);
               Bitmap2 face = Assets.getImage(302 + currentSprite.roleId);
               graphics.drawImage(face, 116, 33);
               Bitmap2 portrait = Assets.getImage(308 + currentSprite.roleId);
               Graphics.drawScaled(portrait, 216, 35, 1.4F, 1.4F);
               Assets.drawSprite(8, lostTurnStatus + 36, 191, 62, 0);
               Assets.drawSprite(8, 46, 261, 62, 0);
               Assets.drawSprite(8, 21, 321, 62, 0);
               drawNumber(296, 61, currentSprite.statusDays, 0, 0, 2);
               break;
            }
            case 210: {
               // The dialog cases share the buffer s and dialogLines. The line count passed to
               // show must match the lines filled, and dialogLines needs at least two entries.
               dialogLines[0] = textBuffer.delete(0, 32).append("\u5411\u9280\u884c\u501f\u6b3e10\u842c\u5143").toString();
               int textColor = Graphics.rgb(255, 255, 255);
               messageBox.show(dialogLines, 1, textColor, Graphics.rgb(0, 0, 255));
               break;
            }
            case 220: {
               dialogLines[0] = textBuffer.delete(0, 32).append("\u8b8a\u8ce3\u8eab\u4e0a\u8cc7\u7522\u6c42\u73fe").toString();
               int textColor = Graphics.rgb(255, 255, 255);
               messageBox.show(dialogLines, 1, textColor, Graphics.rgb(0, 0, 255));
               break;
            }
            case 230: {
               // Clears the shared buffer before reuse. characterNames is 1-based by roleId.
               dialogLines[0] = textBuffer.delete(0, 32).append(characterNames[currentSprite.roleId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("\u6b63\u5f0f\u5ba3\u544a\u7834\u7522").toString();
               int textColor = Graphics.rgb(255, 255, 255);
               messageBox.show(dialogLines, 2, textColor, Graphics.rgb(0, 0, 255));
               break;
            }
            case 235: {
               dialogLines[0] = textBuffer.delete(0, 32).append("\u672c\u6708\u4efd\u5de5\u696d\u6536\u5165").toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("$ ").append(industryIncome).toString();
               int textColor = Graphics.rgb(255, 255, 255);
               messageBox.show(dialogLines, 2, textColor, Graphics.rgb(0, 0, 255));
               break;
            }
            default:
               break;
         }
      }
      // The top layer is drawn last, so it covers the whole scene.
      drawTopLayer();
   }

    /**
     * Draws the weather particles for the current month, then the side panel. The panel has a wide
     * layout when player.roleId is 1 and a fixed one otherwise.
     */
    public final void drawPhasePanel() {
        Animator slot = actionSlots[activeIndex];
        SpriteState player = (SpriteState) slot.target;
        int month = this.calendarMonth;
        int percent = 0;
        // weather effect chosen by the current month
        int weather;
        // Months 8 to 10 give weather 1, and months 11, 12 and 1 give 3. Every other month gives
        // 0, with no particles drawn.
        if (month != 2 && month != 3 && month != 4) {
            if (month == 8 || month == 9 || month == 10) {
                weather = 1;
            } else if (month == 11 || month == 12 || month == 1) {
                weather = 3;
            } else {
                weather = 0;
            }
        } else {
            weather = 0;
        }
        stageWeather = weather;
        // A slot in state 60 skips the whole weather pass, and particles keep their positions
        // until it leaves that state.
        if (slot.state != 60) {
            int previousWeather = this.shownWeather;
            // A weather change makes priorWeatherState -1. Live particles keep moving, but idle slots
            // are not respawned until the old weather has run out.
            if (previousWeather != weather) {
                this.weatherState = -1;
            }
            int priorWeatherState = this.weatherState;
            if (priorWeatherState != 0) {
                int fallMode;
                // Only previous weather 0 or 2 uses the three-frame drifting mode. Any other
                // previous value uses the two-frame falling mode.
                if (previousWeather != 0 && previousWeather != 2) {
                    fallMode = 1;
                } else {
                    fallMode = 0;
                }
                // Cleared here and restored below only if some particle is still active. It stays
                // 0 only when every slot is idle.
                this.weatherState = 0;
                for (int idx = 0; idx < 8; idx++) {
                    byte[] frames = this.particleFrames;
                    int value = frames[idx];
                    if (value >= 0) {
                        if (fallMode == 0) {
                            value++;
                            // Frames cycle 0, 1, 2 in drifting mode and 0, 1 in falling mode.
                            if ((frames[idx] = (byte) value) > 2) {
                                frames[idx] = 0;
                            }
                        }
                        if (fallMode == 1 && ++frames[idx] > 1) {
                            frames[idx] = 0;
                        }
                        if (this.shownWeather != 4) {
                            particleX[idx] += particleDx[idx];
                        }
                        if ((particleY[idx] += particleDy[idx]) >= 370) {
                            frames[idx] = -1;
                        }
                        this.weatherState = priorWeatherState;
                    } else if (priorWeatherState != -1) {
                        // A negative result leaves the slot idle for this frame.
                        frames[idx] = (byte) (nextRandom(4) - 1);
                        if (this.shownWeather == 4) {
                            this.particleFrames[idx] = 0;
                        }
                        if (fallMode == 0) {
                            particleX[idx] = (byte) ((nextRandom(40) << 2) + 240);
                        } else {
                            particleX[idx] = (byte) (nextRandom(16) + (idx * 11 >> 2));
                        }
                        if (fallMode == 0) {
                            particleY[idx] = (byte) (nextRandom(40) - 18 << 3);
                        } else {
                            particleY[idx] = (byte) (((nextRandom(40) << 1) + 10) * -1);
                        }
                        int step = nextRandom(2) + 1;
                        if (fallMode == 0) {
                            particleDx[idx] = (byte) (step * -1);
                        } else {
                            particleDx[idx] = 0;
                        }
                        if (this.shownWeather == 4) {
                            particleDx[idx] = (byte) (nextRandom(4) + 1);
                        }
                        particleDy[idx] = (byte) step;
                    }
                }
                // shownWeather takes the new weather only once no particle of the old one is active.
                // The assignment is skipped by short-circuit otherwise.
                if (this.weatherState == 0 && (this.shownWeather = stageWeather) >= 0) {
                    this.weatherState = 1;
                }
                Bitmap2 img = Assets.getImage(38);
                if (this.shownWeather == 2) {
                    img = Assets.getImage(38);
                }
                if (this.shownWeather == 3) {
                    img = Assets.getImage(39);
                }
                Buffer cloud = cellsB[9];
                cloud.id = 1;
                cloud.frame = 2;
                Animator.animate(cloud);
                int currentWeather = this.shownWeather;
                if (currentWeather == 0 || currentWeather == 2 || currentWeather == 3) {
                    // The strip holds three frames side by side. A missing image falls back to
                    // width 1 to keep the division defined.
                    int frameWidth = (img == null ? 1 : img.getWidth()) / 3;
                    for (int i = 0; i < 8; i++) {
                        byte frame = this.particleFrames[i];
                        if (frame >= 0) {
                            int x = particleX[i] << 1;
                            // Weather 3 draws the cloud sprite from cellsB[9] and spreads x eight
                            // times wider than the strip frames.
                            if (this.shownWeather == 3) {
                                drawObject(cellsB[9], 480 - (x << 3), particleY[i] << 1);
                            } else {
                                int frameHeight = img == null ? 1 : img.getHeight();
                                graphics.drawFrame(img, frame, frameWidth, frameHeight, 480 - x - 200, particleY[i] << 1);
                            }
                        }
                    }
                }
                if (this.shownWeather == 4) {
                    // rain streaks
                    for (int i = 0; i < 8; i++) {
                        if (this.particleFrames[i] >= 0) {
                            byte y = (byte) (particleY[i] += particleDy[i]);
                            int x = particleX[i] << 2;
                            int top = y << 2;
                            // Streak length is eight times particleDx. For example, particleDx 3 draws a
                            // 24 px line below y*4.
                            int bottom = (particleDx[i] << 3) + top;
                            Graphics.drawLine(x, top, x + 1, bottom, Graphics.rgb(250, 250, 250));
                            Graphics.drawLine(x + 1, top, x + 2, bottom, Graphics.rgb(100, 100, 100));
                        }
                    }
                }
            }
        }
        // The wide layout is shifted right by panelOffset. Both layouts index per-type tables with
        // roleId - 1, so roleId must be 1 to 3.
        if (player.roleId == 1) {
            int left = panelOffset + 349;
            Bitmap2 img = Assets.getImage(314);
            graphics.drawImage(img, left, 0);
            int labelX = left + 10;
            Assets.drawSprite(1, 0, labelX, 2, 0);
            int valueX = left + 50;
            drawSmallDate(this.calendarMonth, this.calendarDay, this.calendarWeekday, valueX);
            drawNumber(left + 65, 22, daysLeft, 5, 5, 2);
            Assets.drawSprite(1, 1, labelX, 39, 0);
            int funds = player.funds;
            // A negative funds value is drawn by magnitude with the fifth argument 2 instead of 0.
            if (funds >= 0) {
                drawNumber(panelOffset + 460, 41, funds, 3, 0, 2);
            } else {
                drawNumber(panelOffset + 460, 41, Math.abs(funds), 3, 2, 2);
            }
            int healthLabelX = left + 5;
            Assets.drawSprite(1, 21, healthLabelX, 55, 0);
            drawNumber(valueX, 61, player.ownedTiles, 3, 0, 2);
            int[] portraitX = new int[3];
            portraitX[0] = left + 20;
            portraitX[2] = portraitX[1] = left + 30;
            img = Assets.getImage(305 + player.roleId);
            short type = player.roleId;
            Graphics.drawScaled(img, portraitX[type - 1], (new int[]{72, 74, 70})[type - 1], 0.9F, 0.9F);
            Buffer icon = cellsA[0];
            icon.id = 1;
            icon.frame = 0;
            Animator.animate(icon);
            drawObject(cellsA[0], left + 70, 59);
            drawNumber(left + 110, 61, player.diamondCount, 3, 0, 2);
            img = Assets.getImage(308 + player.roleId);
            graphics.drawImage(img, left + 68, 125);
            // Left column of three item slots at a 55 px row pitch. The slot equal to actionChoice
            // gets the highlighted image 313.
            for (int i = 0; i < 3; i++) {
                if (i == actionChoice) {
                    img = Assets.getImage(313);
                    graphics.drawImage(img, left + 7, i * 55 + 142);
                } else {
                    img = Assets.getImage(312);
                    graphics.drawImage(img, left + 7 + 6, i * 55 + 148);
                }
            }
            // the selected item shakes while the slot is in state 10
            int[] shakeOffsets = new int[6];
            // The shake applies only when globalState is 20. (tick & 3) >> 1 gives 0, 0, 1, 1,
            // so the offset alternates 0 and 3 px every two ticks.
            if (globalState == 20 && slot.state == 10) {
                for (int i = 0; i < 6; i++) {
                    if (actionChoice == i) {
                        shakeOffsets[i] = ((GameUtil.tickCount & 3) >> 1) * 3;
                    } else {
                        shakeOffsets[i] = 0;
                    }
                }
            }
            img = Assets.getImage(262);
            // Each combo step fades by 50 and grows by 10%. A count of 1 gives alpha 205 and scale
            // 1.1, and a count above 5 takes alpha below zero.
            Graphics.setAlpha(255 - pressTicks[0] * 50);
            int itemX = left + 7;
            float scale = pressTicks[0] * 0.1F + 1.0F;
            Graphics.drawScaled(img, itemX + 10, shakeOffsets[0] - 3 + 145 + 10 + 0, scale, scale);
            Graphics.setAlpha(255);
            img = Assets.getImage(264);
            Graphics.setAlpha(255 - pressTicks[1] * 50);
            scale = pressTicks[1] * 0.1F + 1.0F;
            Graphics.drawScaled(img, left - 2 + 7 + 10, shakeOffsets[1] - 3 - 2 + 145 + 10 + 55, scale, scale);
            Graphics.setAlpha(255);
            img = Assets.getImage(267);
            Graphics.setAlpha(255 - pressTicks[2] * 50);
            scale = pressTicks[2] * 0.1F + 1.0F;
            Graphics.drawScaled(img, left - 3 + 7 + 10, shakeOffsets[2] - 3 - 3 + 145 + 10 + 110, scale, scale);
            Graphics.setAlpha(255);
            // Right column for items 3 to 5, 60 px to the right of the left column.
            for (int i = 3; i < 6; i++) {
                if (i == actionChoice) {
                    img = Assets.getImage(313);
                    graphics.drawImage(img, itemX + 60, (i - 3) * 55 + 142);
                } else {
                    img = Assets.getImage(312);
                    graphics.drawImage(img, left + 6 + 7 + 60, (i - 3) * 55 + 148);
                }
            }
            img = Assets.getImage(263);
            Graphics.setAlpha(255 - pressTicks[3] * 50);
            healthLabelX += 7;
            scale = pressTicks[3] * 0.1F + 1.0F;
            Graphics.drawScaled(img, healthLabelX + 60, shakeOffsets[3] - 3 - 7 + 145 + 10 + 0, scale, scale);
            Graphics.setAlpha(255);
            img = Assets.getImage(265);
            Graphics.setAlpha(255 - pressTicks[4] * 50);
            scale = pressTicks[4] * 0.1F + 1.0F;
            Graphics.drawScaled(img, left + 8 + 7 + 60, shakeOffsets[4] - 3 - 5 + 145 + 10 + 55, scale, scale);
            Graphics.setAlpha(255);
            img = Assets.getImage(266);
            Graphics.setAlpha(255 - pressTicks[5] * 50);
            scale = pressTicks[5] * 0.1F + 1.0F;
            Graphics.drawScaled(img, left + 9 + 7 + 60, -3 + shakeOffsets[5] - 2 + 145 + 10 + 110, scale, scale);
            Graphics.setAlpha(255);
        } else {
            Bitmap2 img = Assets.getImage(316);
            graphics.drawImage(img, 349, 0);
            Assets.drawSprite(1, 0, 359, 2, 0);
            drawSmallDate(this.calendarMonth, this.calendarDay, this.calendarWeekday, 399);
            drawNumber(414, 22, daysLeft, 5, 5, 2);
            Assets.drawSprite(1, 1, 359, 39, 0);
            int funds = player.funds;
            if (funds >= 0) {
                drawNumber(460, 41, funds, 3, 0, 2);
            } else {
                drawNumber(460, 41, Math.abs(funds), 3, 2, 2);
            }
            Assets.drawSprite(1, 21, 354, 55, 0);
            drawNumber(399, 61, player.ownedTiles, 3, 0, 2);
            img = Assets.getImage(305 + player.roleId);
            short type = player.roleId;
            int[] xpos = new int[]{369, 379, 379};
            int[] ypos = new int[]{72, 74, 70};
            Graphics.drawScaled(img, xpos[type - 1], ypos[type - 1], 0.9F, 0.9F);
            img = Assets.getImage(79);
            graphics.drawImage(img, 419, 59);
            Bitmap2 gauge = Assets.getImage(80);
            // Capped at 100 for the gauge only. The number drawn below uses the uncapped value.
            int ratio = percentOf(player.lovePoints, player.maxLove);
            if (ratio > 100) {
                ratio = 100;
            }
            if (ratio > 0) {
                percent = ratio;
            }
            // Four bands reveal the gauge from the bottom: 1–24 shows 3 rows, 25–49 shows 6, 50–74
            // shows 9 and 75–100 shows the whole image. Each source offset is added to y 61. For
            // example, source row 8 is drawn at 69.
            if (percent > 0) {
                if (percent >= 25 && percent < 50) {
                    graphics.drawRegion(gauge, 0, 5, 12, 6, 421, 66);
                } else if (percent >= 50 && percent < 75) {
                    graphics.drawRegion(gauge, 0, 2, 12, 9, 421, 63);
                } else if (percent >= 75 && percent <= 100) {
                    graphics.drawImage(gauge, 421, 61);
                } else {
                    graphics.drawRegion(gauge, 0, 8, 12, 3, 421, 69);
                }
            }
            drawNumber(459, 61, percentOf(player.lovePoints, player.maxLove), 3, 5, 2);
            img = Assets.getImage(308 + player.roleId);
            graphics.drawImage(img, 429, 126);
        }
    }

    /**
     * players[playerIndex + 1] must exist, so playerIndex is at most 1 with three players.
     */
    public final void addAffection(int playerIndex, int points) {
        SpriteState[] players = this.players;
        players[playerIndex + 1].lovePoints += points;
        SpriteState player = players[playerIndex + 1];
        if (player.lovePoints >= 9999) {
            player.lovePoints = 9999;
        }
        if (player.lovePoints <= 0) {
            player.lovePoints = 0;
        }
    }

    /**
     * Rows run from 1 to othersOnTileCount, so playersOnTile[0] is never read and othersOnTileCount must stay
     * below 3.
     */
    public final void drawEncounterChoice() {
        drawTiledFrame(43, 96, 40, 12, 10);
        Assets.drawSprite(8, 7, 197, 37, 0);
        for (int row = 1; row <= othersOnTileCount; row++) {
            // Title and value ids follow from the offset. An offset of 2 gives title 14 and value
            // 17.
            int titleId = playersOnTile[row] - 2 + 14;
            int rowY = (row - 1) * 40;
            Assets.drawSprite(1, titleId, 50, rowY + 60, 0);
            int valueId = playersOnTile[row] - 2 + 17;
            Assets.drawSprite(1, valueId, 85, rowY + 70, 0);
        }
        // The cursor lines up with a row when visitCursor is row - 1, because both use 40 px steps
        // from y 70.
        drawIcon(30, visitCursor * 40 + 70);
    }

    /**
     * Fills the static tables from the 256-byte record "chart_71". Any exception is swallowed, and
     * tables filled before the failure keep their new values.
     */
    public final void loadSaveData() {
        try {
            chartRecord = new byte[256];
            // With no record, the tables keep their current contents and chartRecord stays allocated.
            if (!InputState.open("chart_71")) {
                return;
            }
            byte[] readBuffer = chartRecord;
            InputState.readRecord(readBuffer.length, readBuffer);
            int i = 0;
            // no saved entries yet: fall back to the defaults
            if (InputState.readInt(0, chartRecord) <= 0) {
                for (; i < 5; i++) {
                    labels[i] = labels[i];
                    rankScores[i] = DataTables.versionOffsets[i];
                    boardY[i] = DataTables.versionValues[i];
                }
                chartRecord = null;
                return;
            }
            // Layout: rankScores as 4-byte ints, then boardY as ints, then one byte per entry of each
            // byte table in the order below. Reordering these loops or resizing a table shifts
            // every later field.
            int offset = 0;
            int j = 0;
            while (j < rankScores.length) {
                rankScores[j] = InputState.readInt(offset, chartRecord);
                offset += 4;
                j++;
            }
            j = 0;
            while (j < boardY.length) {
                boardY[j] = InputState.readInt(offset, chartRecord);
                offset += 4;
                j++;
            }
            j = 0;
            while (j < boardFlags.length) {
                boardFlags[j] = chartRecord[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < rank1GlyphCols.length) {
                rank1GlyphCols[j] = chartRecord[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < rank1GlyphRows.length) {
                rank1GlyphRows[j] = chartRecord[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < rank2GlyphCols.length) {
                rank2GlyphCols[j] = chartRecord[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < rank2GlyphRows.length) {
                rank2GlyphRows[j] = chartRecord[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < rank3GlyphCols.length) {
                rank3GlyphCols[j] = chartRecord[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < rank3GlyphRows.length) {
                rank3GlyphRows[j] = chartRecord[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < rank4GlyphCols.length) {
                rank4GlyphCols[j] = chartRecord[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < rank4GlyphRows.length) {
                rank4GlyphRows[j] = chartRecord[offset];
                offset++;
                j++;
            }
            j = 0;
            while (j < rank5GlyphCols.length) {
                rank5GlyphCols[j] = chartRecord[offset];
                offset++;
                j++;
            }
            // i is still 0 here, because only the default branch advances it.
            while (i < rank5GlyphRows.length) {
                rank5GlyphRows[i] = chartRecord[offset];
                offset++;
                i++;
            }
            chartRecord = null;
            return;
        } catch (Exception e) {}
    }

    public final void loadMap() {
        res.clearCache();
        int i;
        // All three player slots are cleared first. Slots the pool does not fill stay zeroed.
        for (i = 2; i >= 0; --i) {
            SpriteState player = this.players[i];
            player.roleId = 0;
            player.profileId = 0;
            player.drawFlags = 0;
            player.roleFlags = 0;
            player.statusBits = 0;
            player.tileX = 0;
            player.tileY = 0;
            player.faceDirection = 0;
            player.stepsLeft = 0;
            actionPlayer.reset(player.buffer);
        }

        int mapId = DataTables.statRecords[0][1];
        // Maps load only when the id changes. Id 0 keeps whatever map is loaded.
        if (GameUtil.currentMap != mapId) {
            if (mapId != 0) {
                byte[] header = new byte[22];
                byte[] sizes = new byte[8];
                byte[] typeSizes = new byte[4];
                // The map is marked not ready while the old layers are dropped, and ready again
                // only once loading ends.
                GameUtil.mapReady = false;
                GameUtil.tileData = null;
                GameUtil.layerA = null;
                GameUtil.layerB = null;
                GameUtil.layerC = null;
                GameUtil.layerD = null;
                GameUtil.layerE = null;
                GameUtil.layerF = null;
                GameUtil.layerG = null;
                GameUtil.heightMap = null;
                GameUtil.mapTypeIds = null;
                // This is set before loading, so the map counts as current whether or not the load
                // succeeds.
                GameUtil.currentMap = mapId;

                try {
                    for (i = 0; i < 128; ++i) {
                        GameUtil.tileCache[i] = null;
                    }

                    for (i = 0; i < 128; ++i) {
                        GameUtil.objectCache[i] = null;
                        GameUtil.spriteFlags[i] = 0;
                        GameUtil.spriteFrames[i] = 0;
                    }

                    GameUtil.tilData = null;
                    GameUtil.objData = null;
                    // All old bitmaps and caches are released before the large buffers below are
                    // allocated.
                    System.gc();
                    Thread.sleep(50L);
                    InputStream stream = context.getAssets().open("map/" + mapId + ".map");
                    InputState.readFully(stream, header);
                    InputState.readShort(0, header);
                    // Header bytes are signed, so any value above 127 reads as negative.
                    GameUtil.tileWidth = header[2];
                    GameUtil.tileHeight = header[3];
                    GameUtil.mapWidth = header[4];
                    GameUtil.mapHeight = header[5];
                    GameUtil.scrollX = header[6];
                    GameUtil.scrollY = header[7];
                    GameUtil.rowStride = header[8];
                    // The view fields reuse header bytes 4..7, which already fill mapWidth,
                    // mapHeight, scrollX and scrollY. So startScrollX and startScrollY equal scrollX
                    // and scrollY.
                    GameUtil.viewX = header[4];
                    GameUtil.viewY = header[5];
                    GameUtil.startScrollX = header[6];
                    GameUtil.startScrollY = header[7];
                    InputState.readFully(stream, sizes);
                    // The 8-byte block holds two lengths: the decoded size at offset 0 and the
                    // packed size at offset 4.
                    int rawSize = InputState.readInt(0, sizes);
                    int packedSize = InputState.readInt(4, sizes);
                    byte[] packed = new byte[packedSize];
                    InputState.readFully(stream, packed);
                    byte[] unpacked = new byte[rawSize];
                    int unpackedSize = InputState.decode(packed, unpacked, packedSize);
                    System.gc();
                    GameUtil.cellIndex = new int[GameUtil.mapWidth * GameUtil.mapHeight];

                    int row;
                    int col;
                    for (row = 0; row < GameUtil.mapHeight; ++row) {
                        for (col = 0; col < GameUtil.mapWidth; ++col) {
                            // Cells are 2-byte values in row-major order. On a 20-wide map, column
                            // 3 of row 2 starts at byte (2 * 20 + 3) * 2 = 86.
                            GameUtil.cellIndex[col + row * GameUtil.mapWidth] = InputState.readShort((row * GameUtil.mapWidth + col) * 2, unpacked);
                        }
                    }

                    // What is left of the decoded bytes after the 2-byte cell words is the type
                    // table. For example, 1000 bytes decoded on a 20x20 map leaves 1000 - 800 =
                    // 200 bytes. The decode result is used here, not rawSize.
                    unpackedSize -= GameUtil.mapHeight * GameUtil.mapWidth * 2;
                    GameUtil.tileData = new byte[unpackedSize];
                    System.arraycopy(unpacked, GameUtil.mapHeight * GameUtil.mapWidth * 2, GameUtil.tileData, 0, unpackedSize);
                    System.gc();
                    GameUtil.paletteA = new byte[128];
                    GameUtil.paletteB = new byte[128];
                    GameUtil.layerA = new byte[rawSize];
                    GameUtil.layerB = new byte[rawSize];
                    GameUtil.layerC = new byte[rawSize];
                    GameUtil.layerD = new byte[rawSize];
                    GameUtil.layerE = new byte[rawSize];
                    GameUtil.layerF = new byte[rawSize];
                    GameUtil.layerG = new byte[rawSize];
                    InputState.readFully(stream, typeSizes);
                    int typeCount = InputState.toUnsigned(InputState.readShort(0, typeSizes));
                    int packedTypeSize = InputState.toUnsigned(InputState.readShort(2, typeSizes));
                    packed = new byte[packedTypeSize];
                    InputState.readFully(stream, packed);
                    GameUtil.mapTypeIds = new byte[typeCount];
                    unpackedSize = InputState.decode(packed, GameUtil.mapTypeIds, packedTypeSize);
                    System.out.println("MapTypeSize:" + unpackedSize);
                    GameUtil.heightMap = new byte[typeCount];

                    for (row = 0; row < GameUtil.mapHeight; ++row) {
                        for (col = 0; col < GameUtil.mapWidth; ++col) {
                            // Each cell word indexes tileData, so every value must lie in
                            // 0..length-1. heightMap is sized by typeCount, so typeCount must be
                            // at least mapWidth * mapHeight. Any out-of-range access throws and
                            // lands in the catch below.
                            GameUtil.heightMap[col + row * GameUtil.mapWidth] = GameUtil.tileData[GameUtil.cellIndex[col + row * GameUtil.mapWidth]];
                        }
                    }

                    for (row = 0; row < 1; ++row) {
                        for (col = 0; col < GameUtil.mapWidth; ++col) {
                        }
                    }

                    stream.close();
                    GameUtil.scrollTo(GameUtil.scrollX, GameUtil.scrollY);
                    GameUtil.refreshView();
                    GameUtil.setCursor(0, 0);
                    GameUtil.mapReady = true;
                } catch (Exception e) {
                    // A failed read still marks the map ready. currentMap already holds the new
                    // id, so a later call with the same id does not try to load it again.
                    GameUtil.mapReady = true;
                }

                // The table is built only once, from the rowStride and mapHeight in force at the
                // first load. Later maps keep it. Zoom 16 and 20 rows give 0, 16, ..., 304.
                if (GameUtil.rowOffsets == null) {
                    GameUtil.rowOffsets = new int[GameUtil.mapHeight];

                    for (i = 0; i < GameUtil.mapHeight; ++i) {
                        GameUtil.rowOffsets[i] = GameUtil.rowStride * i;
                    }
                }
            }
        }

        // This runs on every call, whether or not the map was reloaded. It puts the scroll back at
        // header bytes 6 and 7 of the current map.
        GameUtil.scrollTo(GameUtil.startScrollX, GameUtil.startScrollY);
        GameUtil.refreshView();
        int poolIndex = DataTables.statRecords[0][2];
        // Each pool entry is a 2-byte op followed by a 9-byte record.
        final int poolLen = 9;
        System.out.println("poolLen:" + poolLen);
        byte[] record = new byte[poolLen];
        if (poolIndex > 0) {
            this.playerCount = 0;
            // mapsData begins with a table of 2-byte offsets indexed by poolIndex. A poolIndex of
            // 0 or less skips placing units and enemies.
            int offset = InputState.readShort(poolIndex * 2, mapsData);
            System.out.println("st:" + offset);
            System.out.println("MapsPool.length:" + mapsData.length);

            while (offset < mapsData.length) {
                short op = InputState.readShort(offset, mapsData);
                System.out.println("op:" + (int) op);
                offset += 2;
                System.out.println("off:" + offset);
                // 32767 (Short.MAX_VALUE) ends the list. Otherwise reading stops at the end of
                // mapsData.
                if (op == 32767) {
                    break;
                }

                System.arraycopy(mapsData, offset, record, 0, poolLen);
                // Only the first three records become players. Later records are still stepped
                // over by poolLen.
                if (this.playerCount < 3) {
                    SpriteState unit = this.players[this.playerCount];
                    actionPlayer.reset(unit.buffer);
                    unit.roleId = record[0];
                    System.out.println("RoleID:" + unit.roleId);
                    unit.profileId = record[1];
                    System.out.println("CapID:" + unit.profileId);
                    // Addition binds tighter than &, so this is (b + 256) & 255, which gives
                    // 0..255. For example, byte -1 becomes 255. roleId, profileId and faceDirection keep their
                    // sign.
                    unit.tileX = (short) (record[2] + 256 & 255);
                    System.out.println("CapID:" + unit.profileId);
                    unit.tileY = (short) (record[4] + 256 & 255);
                    System.out.println("CapID:" + unit.profileId);
                    unit.faceDirection = record[6];
                    System.out.println("dir:" + unit.faceDirection);
                    unit.buffer.id = record[7];
                    System.out.println("ActID:" + unit.buffer.id);
                    unit.roleFlags = record[8] + 256 & 255;
                    System.out.println("roleflag:" + unit.roleFlags);
                    unit.drawFlags = 0;
                    System.out.println("flag:" + unit.drawFlags);
                    unit.startRewardFlag = 0;
                    System.out.println("StartPrizes:" + unit.startRewardFlag);
                    // A profileId above 0 indexes profileRecords. A profileId of 0 or less leaves the type
                    // stats unset.
                    if (unit.profileId > 0) {
                        unit.funds = DataTables.profileRecords[unit.profileId][1];
                        System.out.println("StartPrizes:" + unit.startRewardFlag);
                        unit.diamondCount = DataTables.profileRecords[unit.profileId][2];
                        System.out.println("StartPrizes:" + unit.startRewardFlag);
                        unit.cardCount = (short) DataTables.profileRecords[unit.profileId][3];
                        System.out.println("StartPrizes:" + unit.startRewardFlag);
                        unit.giftCount = (short) DataTables.profileRecords[unit.profileId][4];
                        System.out.println("StartPrizes:" + unit.startRewardFlag);
                        unit.statusBits = DataTables.profileRecords[unit.profileId][5];
                        System.out.println("StartPrizes:" + unit.startRewardFlag);
                        unit.diceCount = 1;
                        System.out.println("StartPrizes:" + unit.startRewardFlag);

                        for (i = 0; i < 2; ++i) {
                            unit.lovePercents[i] = 0;
                        }

                        unit.lovePoints = 0;
                        unit.dateBooked = 0;
                        unit.visitCount = 0;
                        // Type 1 gets no maxLove from the table. Its giftList is filled from
                        // giftPool below.
                        if (unit.profileId == 1) {
                            unit.maxLove = 0;
                        } else {
                            unit.maxLove = DataTables.profileRecords[unit.profileId][6];
                            System.out.println("MaxLove:" + unit.maxLove);
                        }

                        unit.ownedTiles = 0;
                        unit.salaryReceived = 0;

                        for (i = 0; i < 200; ++i) {
                            unit.history[i] = 0;
                        }

                        // cardCount cards are drawn. cardRandom.next() must stay within randomCardIds,
                        // and the byte cast keeps only the low 8 bits.
                        for (i = 0; i < unit.cardCount; ++i) {
                            unit.cardList[i] = (byte) randomCardIds[cardRandom.next()];
                            System.out.println(i + ",Card:" + (int) unit.cardList[i]);
                        }
                    }

                    Buffer action = unit.buffer;
                    action.id = unit.roleId + 10;
                    // The signed direction from record[6] is added to the row, not assigned.
                    action.frame += unit.faceDirection;
                    actionPlayer.animate(action);
                    if (unit.profileId == 1) {
                        for (i = 0; i < unit.giftCount; ++i) {
                            unit.giftList[i] = (byte) giftPool.next();
                        }
                    }

                    // Each placed unit takes the next action slot, and there are three slots.
                    this.actionSlots[this.actionSlotCount].target = unit;
                    ++this.actionSlotCount;
                    ++this.playerCount;
                }

                System.out.println("1-off:" + offset + ",poolLen:" + poolLen);
                offset += poolLen;
                System.out.println("2-off:" + offset + ",poolLen:" + poolLen);
            }

            this.resetCells();

            for (i = 0; i < 16; ++i) {
                this.dayFlags[i] = 0;
            }

            this.boardTileCount = 0;

            // Index 0 is skipped. tiles has 91 entries, so tileRecords may have at most 91 rows.
            for (int index = 1; index < DataTables.tileRecords.length; ++index) {
                this.tiles[index].id = DataTables.tileRecords[index][0];
                this.tiles[index].segment = DataTables.tileRecords[index][1];
                this.tiles[index].price = DataTables.tileRecords[index][2];
                this.tiles[index].mapX = DataTables.tileRecords[index][3];
                this.tiles[index].mapY = DataTables.tileRecords[index][4];
                this.tiles[index].owner = 0;
                this.tiles[index].value = 0;
                this.tiles[index].style = 0;
                this.tiles[index].level = 0;
                this.tiles[index].priceDays = 0;
                this.setCell(this.tiles[index].id, 0, 0, this.players[0]);
                // A second cell is set only when group 1 has a nonzero offset.
                if (DataTables.groupOffsets[1] != 0) {
                    this.setCell(this.tiles[index].id, 1, 0, this.players[0]);
                }

                ++this.boardTileCount;
            }

        }
    }

    /**
     * A mode equal to closeMode arms an 80-tick timer. Any other mode stores the player, plays sound 2 and clears
     * the timer.
     */
    public final void beginDate(int mode, SpriteState player) {
        if (mode == closeMode) {
            this.dateStep = 80;
        } else {
            this.dateSprite = player;
            sound.playMusic(2, true, false);
            this.dateStep = 0;
        }

    }

  @Override
  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    LoveMemories memories = this.activity;
    memories.surfaceWidth = width;
    memories.surfaceHeight = height;
    graphics.setScreenSize(width, height);
    Graphics.viewX = 0;
    Graphics.viewY = 0;
    Graphics.viewWidth = 480;
    Graphics.viewHeight = 320;
    // These convert screen pixels to the fixed 480x320 view. A 960x640 screen gives 0.5.
    Graphics.scaleX = (float) 480 / Graphics.screenWidth;
    Graphics.scaleY = (float) 320 / Graphics.screenHeight;
    try {
      if (this.adsManager != null) {
        // This is cleared first so a thrown exception leaves no banner space reserved.
        Graphics.setBannerHeight(0);
        AdManager ads = this.adsManager;
        if (ads.enabled && ads.active && ads.bannerLoadState != 0 && ads.bannerVisible) {
          if (ads.bannerLoadState >= 3) {
            ads.hideBannerAsync();
            Graphics.setBannerHeight(0);
          } else {
            Graphics.setBannerHeight(this.adBannerHeight);
          }
        }
        else Graphics.setBannerHeight(0);
      }
    }
    catch (Exception localException)
    {
    }
  }

  @Override
  public final void surfaceCreated(SurfaceHolder holder)
  {
    // The thread is static, so it is created only once across surface recreations.
    if (loopThread == null) {
      this.surfaceHolder = getHolder();
      this.surfaceHolder.addCallback(this);
      loopThread = new GameLoopThread(this);
    }
    // Setting mode 2 keeps later surfaceCreated calls from starting the same thread again.
    if (getMode() == 1) {
      loopThread.start();
      setMode(2);
    }
  }

  public final void startMove(int fromX, int fromY, int toX, int toY, int speed)
  {
    int[] steps = new int[2];

    scrollTargetX = toX;
    scrollTargetY = toY;

    int mapX = targetX;
    int mapY = targetY;
    // The height is read at tileX/tileY, not at the target. A tile off the map, or one with height
    // 0 or 1, gives level 0.
    int level = ((mapX >= 0) && (mapY >= 0) && (mapX < GameUtil.mapWidth) && (mapY < GameUtil.mapHeight) ? GameUtil.heightMap[(GameUtil.rowOffsets[mapY] + mapX)] : (byte) 0) - 1;
    if (level < 0) {
      level = 0;
    }

    // raise the target by the height of the tile it stands on
    int destX = GameUtil.levelOffsetX * level + toX;
    scrollTargetX = destX;
    int destY = toY - level * GameUtil.levelOffsetY;
    scrollTargetY = destY;

    int width = Math.abs(destX - fromX);
    int height = Math.abs(destY - fromY);
    int stepX = 256;
    int stepY;
    int straightX;

    if (width == 0)
      stepY = 256;
    else {
      stepY = 0;
    }

    if (height == 0) {
      stepY = 0;
      straightX = 256;
    } else {
      straightX = 0;
    }

    // per-axis step in 8.8 fixed point, the longer axis gets 256
    if ((width > 0) && (height > 0))
    {
      int ratio;
      if (width > height)
      {
        // Here width is greater than height, so ratio is always above 256 and only the first
        // branch runs. Width 100 and height 50 give stepY 128.
        ratio = (width << 8) / height;
        if (ratio > 256) {
          stepY = (height << 8) / width;
        } else {
          stepX = ratio;
          stepY = 256;
        }
      }
      else
      {
        stepY = (height << 8) / width;
        if (stepY > 256) {
          ratio = (width << 8) / height;
          stepX = ratio;
          stepY = 256;
        }
      }
    }
    else
      stepX = straightX;

    if (destX < fromX)
      stepX = -stepX;

    if (destY < fromY)
      stepY = -stepY;

    steps[0] = stepX;
    steps[1] = stepY;
    // Moves that are mostly horizontal, with |stepY| under 128, get both steps doubled. For
    // example, width 100 and height 25 give 256,64, which becomes 512,128. A zero-length move also
    // ends up as 512,0.
    if (((stepX > 0) && (stepY > -128) && (stepY < 128)) || ((stepX < 0) && (stepY > -128) && (stepY < 128)))
    {
      steps[0] = (stepX * 2);
      steps[1] = (stepY * 2);
    }
    // Both speeds are 8.8 steps multiplied by speed. The start position is also kept in 8.8.
    this.scrollStepX = (steps[0] * speed);
    this.scrollStepY = (steps[1] * speed);
    this.scrollPosX = (fromX << 8);
    this.scrollPosY = (fromY << 8);
  }

    public final void beginCardPhase(int mode, int startStep, SpriteState sprite) {
        this.busy = false;
        this.cardUser = sprite;
        this.cardTarget = null;
        this.handScroll = 0;
        this.selectedCardGroup = 0;
        this.chosenCardId = 0;
        this.cardTargetType = 0;
        this.targetCandidatePick = 0;
        this.cardListRow = 0;
        this.cardTargetId = 0;
        this.fixedDiceValue = 0;
        this.cardGroupCount = 0;
        this.cardListTop = 0;
        this.handRow = 0;
        // Each unit of tileType beyond 20 adds one to cardUserTile: a tileType of 27 gives
        // 7, and 20 or less gives 0.
        int tileType = GameUtil.tileTypeAt(sprite.tileX, sprite.tileY);
        if (tileType > 20) {
            this.cardUserTile = tileType - 20;
        } else {
            this.cardUserTile = 0;
        }

        // Resume mode keeps the previous cursor position and uses a fixed 170-tick timer instead
        // of startStep.
        if (mode == closeMode) {
            this.cardPhaseStep = 170;
            return;
        }
        this.viewX = sprite.tileX;
        this.viewY = sprite.tileY;
        this.cardPhaseStep = startStep;
    }

    public final void moveCursor2(int keyCode, int flag) {
        // Input is cleared and that empty state is committed before keyCode is pressed, so no
        // earlier key state carries into the same update.
        input.clear();
        input.update();
        input.press(keyCode, flag);
        input.update();
    }

    public final void beginDiceRoll(int mode, SpriteState sprite) {
        this.diceRoller = sprite;
        // In resume mode diceStep starts at 80 and readyFlag is left as it is. Otherwise
        // readyFlag is set and diceStep starts at 0.
        if (mode == closeMode) {
            this.diceStep = 80;
            return;
        }
        this.readyFlag = true;
        this.diceStep = 0;
    }

    public final int nextRandom(int limit) {
        // Masking clears the sign bit, so the remainder is never negative. For example, nextInt -7
        // becomes 2147483641, and 2147483641 % 10 = 1. The result is in [0, limit), so limit must
        // be positive; a limit of 0 throws ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % limit;
    }

    public final void beginSpecialEnding(int mode) {
        if (mode == closeMode) {
            this.endingBgFrame = 80;
            return;
        }
        this.endingBgFrame = 0;
    }

    public final void beginChanceEvent(int mode, SpriteState sprite) {
        this.chanceSprite = sprite;
        if (mode == closeMode) {
            this.chanceStep = 80;
            return;
        }
        // dialogLines needs at least four entries. Only the first four are cleared, and only
        // outside resume mode.
        String[] lines = dialogLines;
        lines[0] = null;
        lines[1] = null;
        lines[2] = null;
        lines[3] = null;
        this.chanceStep = 0;
    }

    /**
     * Writes the three config bytes to "cfg": byte 0 is soundOn, byte 1 keeps its
     * current value, and byte 2 is musicVolume.
     */
    public final void saveSettings() {
        InputState.open("cfg");
        if (soundOn) {
            configBytes[0] = 1;
        } else {
            configBytes[0] = 0;
        }

        configBytes[2] = musicVolume;

        InputState.writeRecord(configBytes.length, configBytes);
    }

    public final void spawnEffect(int frame, int type, int x, int y) {
        // Only the low five bits pick the effect, so type 35 behaves like 3. Values other than 0,
        // 3, 5, 7, 9 and 12 match no case: they spawn and post nothing and leave actionPending
        // unchanged.
        int kind = type & 0x1F;
        Button effect = new Button();
        Buffer buffer;
        buffer = new Buffer();
        effect.buffer = buffer;
        switch (kind) {
            case 0 -> {
                this.actionPending = true;
                buffer.id = 2;
                buffer.frame = frame;
                Animator.animate(buffer);
                effect.x = x;
                effect.y = y;
                effect.layer = 0;
                effect.offsetX = 0;
                effect.offsetY = 0;
                effect.velocityX = 0;
                effect.velocityY = 0;
                effect.life = 99;
                effect.type = 1;
                this.addEffect(effect);
            }
            case 3 -> {
                this.actionPending = true;
                buffer.id = 2;
                buffer.frame = frame;
                Animator.animate(buffer);
                effect.x = x;
                effect.y = y;
                effect.layer = 0;
                effect.offsetX = -10;
                effect.offsetY = -260;
                effect.velocityX = 0;
                effect.velocityY = 0;
                effect.life = 99;
                effect.type = 3;
                this.addEffect(effect);
            }
            case 5 -> {
                this.actionPending = true;
                buffer.id = 2;
                buffer.frame = frame;
                Animator.animate(buffer);
                effect.x = x;
                effect.y = y;
                effect.layer = 0;
                effect.offsetX = -15;
                effect.offsetY = 0;
                effect.velocityX = 0;
                effect.velocityY = 0;
                effect.life = 99;
                effect.type = 5;
                this.addEffect(effect);
            }
            case 7 -> {
                this.actionPending = true;
                buffer.id = 2;
                buffer.frame = frame;
                Animator.animate(buffer);
                effect.x = x;
                effect.y = y;
                effect.layer = 0;
                effect.offsetX = 0;
                effect.offsetY = 50;
                effect.velocityX = 0;
                effect.velocityY = 0;
                effect.life = 99;
                effect.type = 7;
                this.addEffect(effect);
            }
            case 9 -> {
                this.actionPending = true;
                buffer.id = 2;
                buffer.frame = frame;
                Animator.animate(buffer);
                effect.x = x;
                effect.y = y;
                effect.layer = 0;
                effect.offsetX = 0;
                effect.offsetY = 0;
                effect.velocityX = 0;
                effect.velocityY = 0;
                effect.life = 99;
                effect.type = 9;
                this.addEffect(effect);
            }
            case 12 -> {
                this.actionPending = true;
                buffer.id = 2;
                buffer.frame = frame;
                Animator.animate(buffer);
                effect.x = x;
                effect.y = y;
                effect.layer = 0;
                effect.offsetX = 0;
                effect.offsetY = -210;
                effect.velocityX = 0;
                effect.velocityY = 0;
                effect.life = 99;
                effect.type = 12;
                this.addEffect(effect);
            }
        }

    }

    /**
     * Save/load slot menu, advanced one step per call. States are 0 setup, 20 slot choice, 30
     * confirm prompt, 50 save or load, 60 and 80 wait for the one-second timer, 90 start the
     * loaded game, and 100 leave, with globalState already set. Bit 0 of saveMenuMode set means saving,
     * clear means loading.
     */
    public final void updateSaveLoadMenu() {
        switch(this.saveMenuStep) {
            case 0:
                this.animator.duration = 10;
                if ((this.saveMenuMode & 1) != 0) {
                    sound.playMusic(1, true, false);
                } else {
                    sound.playMusic(0, true, false);
                    // Only the load menu reads slot sizes here. The save menu uses whatever
                    // saveSlotSizes already holds.
                    this.saveSlotSizes[0] = this.loadGame(0);
                    this.saveSlotSizes[1] = this.loadGame(1);
                    this.saveSlotSizes[2] = this.loadGame(2);
                }

                this.set_game_touch(7);
                this.saveMenuStep = 20;
                break;
            case 20:
                // The first press on a slot only highlights it. A second press on the slot that is
                // already highlighted confirms it.
                for(int slot = 0; slot < 3; ++slot) {
                    if (input.isPressed(this.keyCodes[slot], 2)) {
                        this.saveMenuSlot = slot;
                        if (this.saveMenuLastSlot == slot) {
                            sound.playEffect(9);
                            this.disableTouchAreas();
                            this.confirmPending = 1;
                        } else {
                            this.saveMenuLastSlot = slot;
                        }
                    }
                }

                // time is static and counts frames after a confirmation. The choice is
                // acted on in the fourth frame, when the count passes 3, and is then reset for the
                // next use.
                if (this.confirmPending > 0 && ++time > 3) {
                    this.confirmPending = 0;
                    time = 0;
                    // Loading an empty slot (size 0 or less) skips the prompt and returns to the
                    // slot list.
                    if ((this.saveMenuMode & 1) == 0 && this.saveSlotSizes[this.saveMenuSlot] <= 0) {
                        this.set_game_touch(7);
                    } else {
                        this.keyHeld[0] = 0;
                        this.holdCounters[0] = 0;
                        this.saveMenuAnswer = -1;
                        this.set_game_touch(8);
                        this.saveMenuStep = 30;
                    }
                }

                if (input.isPressed(this.keyCodes[3], 2)) {
                    sound.playEffect(8);
                    this.keyHeld[3] = 1;
                }

                // The back action fires on the frame after the press: the press frame raises the
                // timer to 1 and the next frame to 2, which passes the > 1 test.
                if (this.keyHeld[3] > 0) {
                    ++this.holdCounters[3];
                    if (this.holdCounters[3] > 1) {
                        this.holdCounters[3] = 0;
                        this.keyHeld[3] = 0;
                        if ((this.saveMenuMode & 1) != 0) {
                            this.setPlayMode(openMode, false);
                            globalState = 20;
                            this.saveMenuStep = 100;
                        } else {
                            this.setPlayMode(openMode, true);
                            globalState = 10;
                            this.saveMenuStep = 100;
                        }
                    }
                }
                break;
            case 30:
                // Keys 0 and 1 are the two prompt answers. Choice 0 goes on to state 50 and choice
                // 1 returns to the slot list, after the same one-frame hold as the back key.
                for(int choice = 0; choice < 2; ++choice) {
                    if (input.isPressed(this.keyCodes[choice], 2)) {
                        sound.playEffect(9);
                        this.saveMenuAnswer = choice;
                        this.keyHeld[0] = 1;
                        this.disableTouchAreas();
                    }
                }

                if (this.keyHeld[0] > 0) {
                    ++this.holdCounters[0];
                    if (this.holdCounters[0] > 1) {
                        this.holdCounters[0] = 0;
                        this.keyHeld[0] = 0;
                        if (this.saveMenuAnswer == 0) {
                            this.saveMenuStep = 50;
                        } else if ((this.saveMenuMode & 1) != 0) {
                            this.set_game_touch(7);
                            this.saveMenuStep = 20;
                        } else {
                            this.set_game_touch(7);
                            this.saveMenuStep = 20;
                        }
                    }
                }
                break;
            case 50: {
                int slot = this.saveMenuSlot;
                // Loading a slot of size 0 pauses for one second in state 60 before returning to
                // the list.
                if (this.saveSlotSizes[slot] == 0 && (this.saveMenuMode & 1) == 0) {
                    GameUtil.start(1000);
                    this.saveMenuStep = 60;
                } else if ((this.saveMenuMode & 1) != 0) {
                    try {
                        // A save record must stay under 4096 bytes. Its parts are a 40-byte
                        // header, 88 bytes per piece (plus 22 for kind 1 or 16 for kinds above 1),
                        // 19 bytes for the three points, 4 plus 15 per cell, and a 20-byte tail.
                        // For example, one kind-1 piece, two kind-2 pieces and 10 cells give 40 +
                        // 318 + 19 + 154 + 20 = 551.
                        byte[] data = new byte[4096];
                        this.textBuffer.delete(0, this.textBuffer.length());
                        // The file name is "save71_" plus the slot number, e.g. "save71_2". str is
                        // emptied first because it is reused.
                        this.textBuffer.append("save71_").append(slot);
                        InputState.open(this.textBuffer.toString());
                        // the first int is the record size, written once the layout is complete
                        InputState.putInt(0, data, 0);
                        // The slot display arrays are filled while the record is built, so the
                        // menu shows the new values even if the record is never written.
                        InputState.putInt(savedYear[slot] = this.calendarYear, data, 4);
                        InputState.putInt(savedMonth[slot] = this.calendarMonth, data, 8);
                        InputState.putInt(savedDay[slot] = this.calendarDay, data, 12);
                        InputState.putInt(savedWeekday[slot] = this.calendarWeekday, data, 16);
                        InputState.putInt(savedDaysLeft[slot] = this.daysLeft, data, 20);
                        InputState.putInt(this.priceLevel, data, 24);
                        InputState.putInt(this.landValuePercent, data, 28);
                        InputState.putInt(this.rateTurnsLeft, data, 32);
                        InputState.putInt(this.playerCount, data, 36);
                        int offset = 40;

                        // playerCount must not exceed 3, the length of players, and every entry
                        // below it must be non-null.
                        for(int index = 0; index < this.playerCount; ++index) {
                            SpriteState piece = this.players[index];
                            InputState.putShort(piece.roleId, data, offset);
                            offset += 2;
                            InputState.putShort(piece.profileId, data, offset);
                            offset += 2;
                            InputState.putInt(piece.tileX, data, offset);
                            offset += 4;
                            InputState.putInt(piece.tileY, data, offset);
                            offset += 4;
                            InputState.putInt(piece.faceDirection, data, offset);
                            offset += 4;
                            InputState.putInt(piece.buffer.frame, data, offset);
                            offset += 4;
                            InputState.putInt(piece.roleFlags, data, offset);
                            offset += 4;
                            InputState.putInt(piece.drawFlags, data, offset);
                            offset += 4;
                            InputState.putInt(piece.statusBits, data, offset);
                            offset += 4;
                            data[offset++] = piece.stepsLeft;
                            data[offset++] = piece.startRewardFlag;
                            InputState.putInt(piece.funds, data, offset);
                            offset += 4;
                            InputState.putInt(piece.diamondCount, data, offset);
                            offset += 4;
                            InputState.putInt(piece.salaryReceived, data, offset);
                            offset += 4;
                            InputState.putShort(piece.cardCount, data, offset);
                            offset += 2;

                            for(int i = 0; i < 10; ++i) {
                                InputState.putShort(piece.cardList[i], data, offset);
                                offset += 2;
                            }

                            for(int i = 0; i < 2; ++i) {
                                InputState.putInt(piece.lovePercents[i], data, offset);
                                offset += 4;
                            }

                            for(int i = 0; i < 2; ++i) {
                                InputState.putInt(piece.dateCardIds[i], data, offset);
                                offset += 4;
                            }

                            InputState.putShort(piece.statusDays, data, offset);
                            offset += 2;
                            InputState.putShort(piece.slowDays, data, offset);
                            offset += 2;
                            // Only kind 1 adds giftCount and ten giftList entries (22 bytes), and its
                            // funds are what the slot box shows. Kinds above 1 add four ints (16
                            // bytes) instead, and kind 0 adds nothing. A reader must branch on
                            // kind the same way to stay aligned.
                            if (piece.roleId == 1) {
                                savedHumanMoney[slot] = piece.funds;
                                InputState.putShort(piece.giftCount, data, offset);
                                offset += 2;

                                for(int i = 0; i < 10; ++i) {
                                    InputState.putShort(piece.giftList[i], data, offset);
                                    offset += 2;
                                }
                            }

                            if (piece.roleId > 1) {
                                InputState.putInt(piece.visitCount, data, offset);
                                offset += 4;
                                InputState.putInt(piece.dateBooked, data, offset);
                                offset += 4;
                                InputState.putInt(piece.maxLove, data, offset);
                                offset += 4;
                                InputState.putInt(piece.lovePoints, data, offset);
                                offset += 4;
                            }
                        }

                        InputState.putInt(this.activeIndex, data, offset);
                        offset += 4;

                        // All three points are always written, whatever activeIndex is. Each
                        // point's value is zeroed in memory and saved as 0. The stored byte is the
                        // owner's kind minus 1, so every owner must be a SpriteState.
                        for(int index = 0; index < 3; ++index) {
                            this.actionSlots[index].state = 0;
                            InputState.putInt(0, data, offset);
                            offset += 4;
                            data[offset++] = (byte)(((SpriteState)this.actionSlots[index].target).roleId - 1);
                        }

                        InputState.putInt(this.boardTileCount, data, offset);
                        offset += 4;

                        // Cells are stored from index 1 and index 0 is never written. With 91
                        // entries, boardTileCount can be at most 90.
                        for(int index = 1; index <= this.boardTileCount; ++index) {
                            Cell cell = this.tiles[index];
                            InputState.putInt(cell.owner, data, offset);
                            offset += 4;
                            InputState.putInt(cell.value, data, offset);
                            offset += 4;
                            InputState.putInt(cell.style, data, offset);
                            offset += 4;
                            data[offset++] = cell.level;
                            data[offset++] = cell.priceDays;
                            data[offset++] = cell.pricePercent;
                        }

                        InputState.putInt(this.bullet.tileX, data, offset);
                        offset += 4;
                        InputState.putInt(this.bullet.tileY, data, offset);
                        offset += 4;
                        InputState.putInt(this.dateMonth, data, offset);
                        offset += 4;
                        InputState.putInt(this.dateDay, data, offset);
                        offset += 4;
                        InputState.putInt(this.dateWeekday, data, offset);
                        offset += 4;
                        // The slot size takes the computed length even when the record is too long
                        // to write.
                        this.saveSlotSizes[slot] = offset;
                        // A record of 4096 bytes or more is not written. A layout that runs past
                        // the buffer end throws instead, and the empty catch absorbs it. Either
                        // way the menu moves on to state 80.
                        if (offset < 4096) {
                            InputState.putInt(offset, data, 0);
                            InputState.writeRecord(offset, data);
                        }
                    } catch (Exception e) {
                    }

                    GameUtil.start(1000);
                    this.saveMenuStep = 80;
                } else {
                    // Loading stores the size that loadGame returns, then state 90 starts the game
                    // in resume mode.
                    this.saveSlotSizes[slot] = this.loadGame(slot);
                    this.saveMenuStep = 90;
                }
                break;
            }
            case 60:
                if (!GameUtil.isRunning()) {
                    this.set_game_touch(7);
                    this.saveMenuStep = 20;
                }
                break;
            case 80:
                if (!GameUtil.isRunning()) {
                    this.setPlayMode(openMode, false);
                    globalState = 20;
                    this.saveMenuStep = 100;
                }
                break;
            case 90:
                this.checkNetwork();
                this.panelOffset = 150;
                this.setPlayMode(closeMode, false);
                this.animator.duration = 10;
                this.animator.start(1);
                sound.playMusic(1, true, false);
                globalState = 19;
                this.saveMenuStep = 100;
                break;
            default:
                break;
        }

    }

    public final void beginRandomEvent(int mode, SpriteState sprite) {
        this.fatePlayer = sprite;
        if (mode == closeMode) {
            this.fateStep = 80;
            return;
        }
        this.fateStep = 0;
    }

    public final void drawScreen() {
        GameUtil.drawBackground(graphics, res);

        for (int i = 0; i < 3; i++) {
            // Frame 42 marks the selected slot and 43 marks the others.
            int frameImage = (i == this.saveMenuSlot) ? 42 : 43;
            this.drawTiledFrame(frameImage, 60, i * 96 + 32, 15, 4);
        }

        if (this.saveMenuStep < 100) {
            // The back icon takes holdCounters[3], so it shows the press during the one-frame
            // hold.
            this.drawScaledIcon(415, 220, 2, this.holdCounters[3]);

            // Save/Load title
            int titleIndex = (this.saveMenuMode & 1) != 0 ? 0 : 1;
            Assets.drawSprite(6, titleIndex, 170, 10, 0);

            // Three slot boxes, each showing its saved data
            int yPos = 42;

            // Rows sit 98 pixels apart, 90 per slot plus the 8 added at the end of each pass,
            // giving y 42, 140 and 238. After the loop yPos is 66, so the cursor lands at
            // saveMenuSlot * 90 + 66.
            for (int slot = 0; slot < 3; slot++) {
                int rowOffset = slot * 90;
                int slotNumber = slot + 1;
                this.drawNumber(80, yPos + 25 + rowOffset, slotNumber, 0, 0, 2);

                if (this.saveSlotSizes[slot] > 0) {
                    Graphics.canvas.save();
                    // Inside the 2x scale around (60, yPos), a point (x, y) is drawn at (60 + 2(x
                    // - 60), yPos + 2(y - yPos)). That is why offsets use halfOffset, 45 per slot:
                    // for slot 1, text at (220, yPos + 49) lands at (380, yPos + 98).
                    Graphics.canvas.scale(2.0f, 2.0f, 60, yPos);

                    int halfOffset = slot * 45;
                    Assets.drawSprite(1, 13, 85, yPos + halfOffset, 0);

                    Assets.drawSprite(1, 12, 220, yPos + 4 + halfOffset, 0);
                    Assets.drawSprite(1, 1, 125, yPos + 20 + halfOffset, 0);
                    Graphics.canvas.restore();

                    Bitmap2 portrait = Assets.getImage(309);
                    graphics.drawImage(portrait, 115, yPos + 57 + rowOffset);

                    int valueY = yPos + 10 + rowOffset;
                    this.drawDate(savedMonth[slot], savedDay[slot], savedWeekday[slot], 200, valueY);

                    this.drawNumber(355, valueY, savedDaysLeft[slot], 1, 0, 2);
                    this.drawNumber(390, yPos + 43 + rowOffset, savedHumanMoney[slot], 0, 0, 2);
                } else {
                    // Empty slot text
                    Assets.drawSprite(6, 2, 192, yPos + 24 + rowOffset, 0);
                }

                yPos += 8;
            }

            // Cursor on the selected slot
            this.drawIcon(30, this.saveMenuSlot * 90 + yPos);
        }

        if (this.saveMenuStep == 30) {
            // The confirm prompt is drawn over the slot list only in state 30. Its text is entry 3
            // when saving and 4 when loading, and the chosen button gets holdCounters[0] for its
            // pressed look.
            Graphics.fillRect(0, 110, 480, 100, Graphics.rgb(70, 20, 12));
            int promptIndex = (this.saveMenuMode & 1) != 0 ? 3 : 4;

            Assets.drawSprite(6, promptIndex, 192, 123, 0);
            if (this.saveMenuAnswer == 0) {
                this.drawYesNoButton(127, 143, 0, this.holdCounters[0]);
                this.drawYesNoButton(292, 143, 1, 0);
            } else {
                this.drawYesNoButton(127, 143, 0, 0);
                this.drawYesNoButton(292, 143, 1, this.holdCounters[0]);
            }
        }

    }

    public void set_caspeed(int i) {}

    public void set_frame(int i) {}

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {}

   // 命運事件的狀態機，事件結束時回傳 true
   public final boolean updateChanceEvent() {
      // Each call advances one step: 0 goes to 10, 10 picks an event and jumps to chanceEventId + 10
      // (11 to 29), every event case goes to 80, and 110 is the end. chanceStep is not reset at
      // 110, so every later call returns true until chanceStep is set back to 0.
      boolean schedule = false;

      switch (chanceStep) {
         case 0: {
            chanceStep = 10; chanceEventId = 0; chanceAmount = 0;
            break;
         }
         case 10: {           // pick next
            chanceEventId = chancePool.next();
            // The pool value is clamped to 1..19, so the jump below always lands on one of the
            // event cases 11 to 29 and never falls into default.
            if (chanceEventId < 1) { chanceEventId = 1; }
            if (chanceEventId > 19) { chanceEventId = 19; }
            // Four 40 by 25 delay units give the message a fixed display time, then the machine
            // moves to 85 to wait for that delay to end.
            chanceStep = chanceEventId + 10;
            break;
         }
         // Any value that is not a listed state does nothing. The machine stays stuck on that
         // value until chanceStep is changed from outside.
         default: {
            break;
         }

         case 80: {
            // getClass() throws if gameUtil is null. The static GameUtil calls that follow do not
            // touch the instance.
            gameUtil.getClass();
            GameUtil.start(40 * 25);
            chanceStep = 85;
            break;
         }
         case 85: {
            gameUtil.getClass();
            // The message box is cleared only after the display delay has run out.
            if (!GameUtil.isRunning()) {
               messageBox.clear();
               // chanceEventId 9 (case 19) is the only event that hands control to the nested state
               // machine in case 90. Every other event only plays the effect chosen by
               // chanceEffect.
               if (chanceEventId == 9) {
                  beginMiniGame(openMode, 1, chanceSprite);
                  flow.state = 60;
                  chanceStep = 90;
               } else {
                  setEffectTimer(chanceEffect, chanceSprite);
                  gameUtil.getClass();
                  GameUtil.start(25 * 40);
                  chanceStep = 100;
               }
            }
            break;
         }
         case 90: {
            // This state polls updateMiniGame until it reports completion.
            if (updateMiniGame()) {
               chanceStep = 110;
            }
            break;
         }
         case 100: {
            gameUtil.getClass();
            if (!GameUtil.isRunning()) {
               chanceStep = 110;
            }
            break;
         }
         case 110: {                // 最後結束後必須返回 true
            // dialogLines must hold at least four entries. All four are cleared so no text carries
            // over into the next event.
            dialogLines[0] = null;   dialogLines[1] = null;   dialogLines[2] = null;   dialogLines[3] = null;
            // chanceSprite is cleared here. It must be set again before the next event runs,
            // since every event case dereferences it.
            chanceSprite = null;
            schedule = true;
            break;
         }
         case 11: {                   // 罰錢
            // Integer percent of priceLevel, truncated toward zero. For example, 15 * 130 / 100 = 19.
            // eventTexts is indexed by chanceEventId - 1 while eventRecords is indexed by chanceEventId, so
            // eventRecords needs a row for every id up to 19.
            chanceAmount = DataTables.eventRecords[chanceEventId][1] * priceLevel / 100;
            addCash(-chanceAmount, chanceSprite);
            // StringBuffer.delete stops at the current length, so delete(0, 32) empties any line
            // up to 32 chars. Anything longer would leave its tail in front of the new text.
            dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
            dialogLines[1] = textBuffer.delete(0, 32).append("損失 ").append(chanceAmount).append("元").toString();
            messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
            chanceEffect = 2;
            chanceStep = 80;
            break;
         }
         case 12: {                   // 入院
            // statusDays stores one more than the number shown. For example, a table value of 3
            // displays "3 天" and stores 4.
            chanceAmount = DataTables.eventRecords[chanceEventId][2] + 1;
            // Only a result above 0 counts as holding the card. A result of 0 takes the hospital
            // branch.
            if (findCard(24, chanceSprite) > 0) {
               // 沒收治癒卡
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("使用治癒卡").toString();
               dialogLines[2] = textBuffer.delete(0, 32).append("不需住院").toString();
               messageBox.showAt(dialogLines, 3, 0, highlightColor, backgroundColor);
               chanceEffect = 0;
               removeCard(24, chanceSprite);
            } else {
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("住院 ").append(chanceAmount - 1).append(" 天").toString();
               messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
               chanceEffect = 2;
               chanceSprite.statusBits |= 256;  chanceSprite.statusDays = (short)chanceAmount;
               // The old tile is marked before tileX and tileY are overwritten. After the
               // overwrite the old position is lost.
               GameUtil.setOccupantAt(chanceSprite.tileX, chanceSprite.tileY, 0);
               // Only ids 1 to 3 are moved. Any other id keeps its tile but still gets the status
               // bit and the new frame.
               switch (chanceSprite.roleId) {
                  case 1:  { chanceSprite.tileX = 0x11;  chanceSprite.tileY = 0x1A;  break; }
                  case 2:  { chanceSprite.tileX = 0x11;  chanceSprite.tileY = 0x1B;  break; }
                  case 3:  { chanceSprite.tileX = 0x12;  chanceSprite.tileY = 0x1A;  break; }
               }
               chanceSprite.buffer.frame = dirFrames[chanceSprite.faceDirection] + 20;
               actionPlayer.getClass();
               Animator.animate(chanceSprite.buffer);
               scrollToTile(viewX = chanceSprite.tileX, viewY = chanceSprite.tileY);
            }
            chanceStep = 80;
            break;
         }
         case 13: {                  // 坐牢
            chanceAmount = DataTables.eventRecords[chanceEventId][2] + 1;
            if (findCard(25, chanceSprite) > 0) {
               // 沒收特赦卡
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("使用特赦卡").toString();
               dialogLines[2] = textBuffer.delete(0, 32).append("免除坐牢").toString();
               messageBox.showAt(dialogLines, 3, 0, highlightColor, backgroundColor);
               chanceEffect = 0;
               removeCard(25, chanceSprite);
            } else {
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("坐牢 ").append(chanceAmount - 1).append(" 天").toString();
               messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
               chanceEffect = 2;
               chanceSprite.statusBits |= 512;  chanceSprite.statusDays = (short)chanceAmount;
               GameUtil.setOccupantAt(chanceSprite.tileX, chanceSprite.tileY, 0);
               switch (chanceSprite.roleId) {
                  case 1:  { chanceSprite.tileX = 0x0F;  chanceSprite.tileY = 0x03;  break; }
                  case 2:  { chanceSprite.tileX = 0x0F;  chanceSprite.tileY = 0x04;  break; }
                  case 3:  { chanceSprite.tileX = 0x10;  chanceSprite.tileY = 0x04;  break; }
               }
               chanceSprite.buffer.frame = dirFrames[chanceSprite.faceDirection] + 20;
               actionPlayer.getClass();
               Animator.animate(chanceSprite.buffer);
               scrollToTile(viewX = chanceSprite.tileX, viewY = chanceSprite.tileY);
            }
            chanceStep = 80;
            break;
         }
         case 14: {                  // 昏睡
            chanceAmount = DataTables.eventRecords[chanceEventId][2] + 1;
            if (findCard(40, chanceSprite) > 0) {
               // 沒收清醒卡
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("使用清醒卡").toString();
               dialogLines[2] = textBuffer.delete(0, 32).append("馬上酒醒").toString();
               messageBox.showAt(dialogLines, 3, 0, highlightColor, backgroundColor);
               chanceEffect = 0;
               removeCard(40, chanceSprite);
            } else {
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("昏睡 ").append(chanceAmount - 1).append(" 天").toString();
               messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
               chanceEffect = 2;
               chanceSprite.statusBits |= 0x0040;  chanceSprite.statusDays = (short)chanceAmount;
            }
            chanceStep = 80;
            break;
         }
         case 15: {                  // 獲利
            chanceAmount = DataTables.eventRecords[chanceEventId][1] * priceLevel / 100;
            addCash(chanceAmount, chanceSprite);
            dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
            dialogLines[1] = textBuffer.delete(0, 32).append("獲得 ").append(chanceAmount).append(" 元").toString();
            messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
            chanceEffect = 0;
            chanceStep = 80;
            break;
         }
         case 16: {                  // 沒收卡片
            // With no cards, nextRandom is never called and chanceEffect keeps its previous
            // value.
            short maxCards = chanceSprite.cardCount;
            if (maxCards > 0) {
               int index = nextRandom(maxCards);
               chanceEffect = 0x02;
               removeCard(chanceSprite.cardList[index], chanceSprite);
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("沒收卡片 1 張").toString();
               messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
            } else {
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("無卡片可搜").toString();
               dialogLines[2] = textBuffer.delete(0, 32).append("算你好運").toString();
               messageBox.showAt(dialogLines, 3, 0, highlightColor, backgroundColor);
            }
            chanceStep = 80;
            break;
         }
         case 17: {                  // 獲得卡片
            // randomCardIds must have an entry for every index nextRandom(31) can return.
            int index = nextRandom(31);
            chanceEffect = 0;
            // When the bag is full the card is dropped and only the message changes.
            if (addCard(randomCardIds[index], chanceSprite)) {
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("獲得卡片 1 張").toString();
            } else {
               dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("歹勢，欄位已滿").toString();
            }
            messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
            chanceStep = 80;
            break;
         }
         case 28: {                    // 搶奪卡片或禮物
            // Bit 2 of flags chooses the card branch. Without it, a gift is taken instead.
            if ((chanceSprite.roleFlags & 2) != 0) {
               short maxCards = chanceSprite.cardCount;
               if (maxCards > 0) {
                  int index = nextRandom(maxCards);
                  removeCard(chanceSprite.cardList[index], chanceSprite);
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("卡片被偷走 1 張").toString();
                  messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
               }  else {
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("沒卡片可偷").toString();
                  dialogLines[2] = textBuffer.delete(0, 32).append("歹徒不屑走掉").toString();
                  messageBox.showAt(dialogLines, 3, 0, highlightColor, backgroundColor);
               }
            } else {
               short maxGifts = chanceSprite.giftCount;
               if (maxGifts > 0) {
                  int index = nextRandom(maxGifts);
                  removeInventoryItem(chanceSprite.giftList[index], chanceSprite);
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("禮物被偷走 1 個").toString();
                  messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
               } else {
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("沒禮物可偷").toString();
                  dialogLines[2] = textBuffer.delete(0, 32).append("歹徒不屑走掉").toString();
                  messageBox.showAt(dialogLines, 3, 0, highlightColor, backgroundColor);
               }
            }
            chanceStep = 80;
            break;
         }
         case 29: {
            int[] scores = new int[2];
            int[] playerIndexes = new int[2];
            for (int j = 0; j < 2; j++) {
               // Both scores come from players[0]'s affection for the two characters. playerIndexes keeps
               // track of which character each score belongs to after sorting.
               scores[j] = players[0].lovePercents[j];
               playerIndexes[j] = j;
            }
            GameUtil.sort(0, 1, scores, playerIndexes);
            chanceAmount = DataTables.eventRecords[chanceEventId][1];
            addAffection(playerIndexes[1], -chanceAmount);
            dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
            // characterNames[0] is skipped, so playerIndexes 0 and 1 map to names 1 and 2.
            dialogLines[1] = textBuffer.delete(0, 32).append(characterNames[playerIndexes[1] + 1]).append(" 心動值下降 ").append(chanceAmount).toString();
            messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
            chanceStep = 80;
            break;
         }
         case 18: {                   // 遺失卡片或鑽石
            // The same bit chooses between losing a card and losing a diamond.
            if ((chanceSprite.roleFlags & 2) != 0) {
               short maxCards = chanceSprite.cardCount;
               if (maxCards > 0) {
                  int index = nextRandom(maxCards);
                  removeCard(chanceSprite.cardList[index], chanceSprite);
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("遺失卡片 1 張").toString();
                  messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
               } else {
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("沒卡片可偷").toString();
                  dialogLines[2] = textBuffer.delete(0, 32).append("歹徒不屑走掉").toString();
                  messageBox.showAt(dialogLines, 3, 0, highlightColor, backgroundColor);
               }
            } else {
               if (chanceSprite.diamondCount > 0) {
                  addDiamonds(-1, chanceSprite);
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("遺失鑽石 1 顆").toString();
                  messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
               } else {
                  dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
                  dialogLines[1] = textBuffer.delete(0, 32).append("沒鑽石可偷").toString();
                  dialogLines[2] = textBuffer.delete(0, 32).append("歹徒不屑走掉").toString();
                  messageBox.showAt(dialogLines, 3, 0, highlightColor, backgroundColor);
               }
            }
            chanceEffect = 1;
            chanceStep = 80;
            break;
         }
         case 19: {
            dialogLines[0] = textBuffer.delete(0, 32).append(DataTables.eventTexts[chanceEventId - 1]).toString();
            messageBox.showAt(dialogLines, 1, 0, highlightColor, backgroundColor);
            chanceStep = 80;
            break;
         }
         case 20: {             // 大家搶購
            chanceAmount = DataTables.eventRecords[chanceEventId][2] + 1;
            int rateChange = DataTables.eventRecords[chanceEventId][1];
            dialogLines[0] = textBuffer.delete(0, 32).append("物價上漲 ").append(chanceAmount - 1).append(" 回合").toString();
            messageBox.showAt(dialogLines, 1, 0, highlightColor, backgroundColor);
            // calendarMonth must be at least 1 here, or the table index is -1. The price rates are the
            // month's defaults raised by rateChange, and rateTurnsLeft holds the duration counter, one more than the
            // rounds shown.
            priceLevel = DataTables.monthPriceLevels[calendarMonth - 1] + rateChange;
            landValuePercent = DataTables.monthLandValues[calendarMonth - 1] + rateChange;
            rateTurnsLeft = chanceAmount;
            chanceEffect = 0x01;
            chanceStep = 80;
            break;
         }
         case 21: {             // 市場蕭條
            chanceAmount = DataTables.eventRecords[chanceEventId][2] + 1;
            int rateChange = DataTables.eventRecords[chanceEventId][1];
            dialogLines[0] = textBuffer.delete(0, 32).append("物價下跌 ").append(chanceAmount - 1).append(" 回合").toString();
            messageBox.showAt(dialogLines, 1, 0, highlightColor, backgroundColor);
            // This is the mirror of case 20, with the month's defaults lowered by rateChange.
            priceLevel = DataTables.monthPriceLevels[calendarMonth - 1] - rateChange;
            landValuePercent = DataTables.monthLandValues[calendarMonth - 1] - rateChange;
            rateTurnsLeft = chanceAmount;
            chanceEffect = 0x00;
            chanceStep = 80;
            break;
         }
         case 22: {                // 地價上升

            // The group is picked from 1..22. segmentRecords[group][2] is the first tile of that group.
            chanceSegment = nextRandom(22) + 1;
            int base = DataTables.segmentRecords[chanceSegment][2];
            chanceAmount = DataTables.eventRecords[chanceEventId][3];
            // The loop walks at most 10 consecutive tiles and stops at the first tile of another
            // group, or at 91, the length of tiles.
            for (int i = base; (i < base + 10) && (i < 91); i++) {
               if (tiles[i].segment != chanceSegment) { break; }
               // 同一區土地的地價變動
               tiles[i].priceDays = (byte)DataTables.eventRecords[chanceEventId][2];
               tiles[i].pricePercent = (byte)chanceAmount;
            }
            chanceEffect = -1;
            dialogLines[0] = textBuffer.delete(0, 32).append("地價上升 ").append(chanceAmount).append(" %").toString();
            messageBox.showAt(dialogLines, 1, 20, highlightColor, backgroundColor);
            chanceStep = 0x50;
            break;
         }
         case 23: {                // 地價下降

            chanceSegment = nextRandom(22) + 1;
            int base = DataTables.segmentRecords[chanceSegment][2];
            chanceAmount = DataTables.eventRecords[chanceEventId][3];
            for (int i = base; (i < base + 10) && (i < 91); i++) {
               if (tiles[i].segment != chanceSegment) { break; }
               // 同一區土地的地價變動
               tiles[i].priceDays = (byte)DataTables.eventRecords[chanceEventId][2];
               tiles[i].pricePercent = (byte)chanceAmount;
            }
            chanceEffect = -1;
            dialogLines[0] = textBuffer.delete(0, 32).append("地價下降 ").append(chanceAmount).append(" %").toString();
            messageBox.showAt(dialogLines, 1, 20, highlightColor, backgroundColor);
            chanceStep = 0x50;
            break;
         }
         case 24: {                // 房屋毀壞

            chanceSegment = nextRandom(22) + 1;
            int base = DataTables.segmentRecords[chanceSegment][2];
            for (int i = base; (i < base + 10) && (i < 91); i++) {
               if (tiles[i].segment != chanceSegment) { break; }
               // 同一區房屋等級下降一級
               scrollToTile(viewX = tiles[i].mapX, viewY = tiles[i].mapY);
               // Only levels above 1 are lowered, so a tile never drops below level 1 here. When
               // level is above 1, owner must be 1 to 3 to index players.
               if (tiles[i].level > 1) {
                  setCell(tiles[i].id, tiles[i].level - 1, tiles[i].style, players[tiles[i].owner - 1]);
               }
            }
            chanceEffect = -1;
            dialogLines[0] = textBuffer.delete(0, 32).append("房屋毀壞").toString();
            dialogLines[1] = textBuffer.delete(0, 32).append("下降1級").toString();
            messageBox.showAt(dialogLines, 2, 20, highlightColor, backgroundColor);
            chanceStep = 0x50;
            break;
         }
         case 25: {                // 等級提升
            int tileIndex;
            int found = 0;

            // 找到第一個屬於目前玩家且房屋等級為 2 或 3 的土地
            for (tileIndex = 1; tileIndex < 91; tileIndex++) {
               // Only levels 2 and 3 qualify, so an upgrade yields at most level 4.
               if (tiles[tileIndex].owner == chanceSprite.roleId && tiles[tileIndex].level > 1 && tiles[tileIndex].level < 4) {
                  // found holds the tile's own index and is then used to index tiles again, which
                  // relies on tiles[i].index == i. Tile 0 is never scanned, so a found value of 0
                  // means no match.
                  found = tiles[tileIndex].id;
                  break;
               }
            }
            if (found > 0) {
               int owner = tiles[found].owner;
               if (owner > 0) {
                  setCell(tiles[found].id, tiles[found].level + 1, tiles[found].style, players[owner - 1]);
                  chanceSegment = tiles[found].segment;
                  dialogLines[0] = textBuffer.delete(0, 32).append("地產上升1級").toString();
                  messageBox.showAt(dialogLines, 1, 20, highlightColor, backgroundColor);
               } else {
                  // cooldown is -1 whenever no group was upgraded.
                  chanceSegment = -1;
                  dialogLines[0] = textBuffer.delete(0, 32).append("無地產可升級!").toString();
                  messageBox.showAt(dialogLines, 1, 0, highlightColor, backgroundColor);
               }
            } else {
               chanceSegment = -1;
               dialogLines[0] = textBuffer.delete(0, 32).append("無地產可升級!").toString();
               messageBox.showAt(dialogLines, 1, 0, highlightColor, backgroundColor);
            }
            chanceStep = 0x50;
            break;
         }
         case 26: {                // 法院拍賣
            int tileIndex;
            int found = 0;
            // 找到第一個屬於目前玩家且蓋有房屋的土地
            for (tileIndex = 1; tileIndex < 91; tileIndex++) {
               if (tiles[tileIndex].owner == chanceSprite.roleId && tiles[tileIndex].level > 0) {
                  found = tiles[tileIndex].id;
                  break;
               }
            }
            // Cash is credited before setCell clears the tile, because getTileValue reads
            // the tile while it still has its house. For example, a cost of 2000 at
            // landValuePercent 80 pays 1600.
            if (found > 0 && tiles[found].owner > 0) {
               chanceAmount = getTileValue(found) * landValuePercent / 100;
               addCash(chanceAmount, chanceSprite);
               // 將該土地清為無主
               setCell(tiles[found].id, 0x00, 0x00, null);
               dialogLines[0] = textBuffer.delete(0, 32).append("拍賣地產").toString();
               dialogLines[1] = textBuffer.delete(0, 32).append("以籌措資金").toString();
               messageBox.showAt(dialogLines, 2, 20, highlightColor, backgroundColor);
            } else {
               dialogLines[0] = textBuffer.delete(0, 32).append("無房屋可變賣").toString();
               messageBox.showAt(dialogLines, 1, 0, highlightColor, backgroundColor);
            }
            chanceStep = 0x50;
            break;
         }
         case 27: {                    // 贈送卡片或禮物
            if ((chanceSprite.roleFlags & 2) != 0) {
               int index = nextRandom(31);
               // The result of addCard is not checked here, so the message is shown even when
               // the card was not added.
               addCard(randomCardIds[index], chanceSprite);
               dialogLines[0] = textBuffer.delete(0, 32).append("贈送卡片1張").toString();
            } else {
               // Gift ids start at 1 because of the +1.
               addInventoryItem(nextRandom(50) + 1, chanceSprite);
               dialogLines[0] = textBuffer.delete(0, 32).append("贈送禮物一個").toString();
            }
            messageBox.showAt(dialogLines, 2, 0, highlightColor, backgroundColor);
            chanceStep = 0x50;
            break;
         }
      }

      return schedule;
   }

  public final void render() {
    Graphics.fillRect(0, 0, 480, 320, Graphics.rgb(45, 134, 208));
    Bitmap2 title = Assets.getImage(150);
    // Subtraction binds tighter than the shift, so this is (480 - width) / 2, which centres the
    // title; e.g. width 300 gives x 90.
    graphics.drawImage(title, 480 - title.getWidth() >> 1, 0);

    if (GameUtil.mapReady) {
      int[] dxTable = GameUtil.dxTable;
      int[] dyTable = GameUtil.dyTable;
      byte[] spanEnd = GameUtil.spanEnd;
      byte[] spanStart = GameUtil.spanStart;
      byte[] tileData = GameUtil.tileData;
      byte[] spriteRefs = GameUtil.occupantRefs;
      byte[] iconRefs = GameUtil.iconRefs;
      byte[] messageRefs = GameUtil.effectPoolRefs;
      byte[] labelRefs = GameUtil.labelRefs;
      byte[] effectRefs = GameUtil.walkerRefs;
      int tileDataLength = tileData.length;
      int baseX = -GameUtil.offsetX0 - GameUtil.offsetX1;
      int baseY = GameUtil.offsetY0 - GameUtil.offsetY1;
      int row = GameUtil.firstRow;
      int rowStart = GameUtil.mapWidth * row;
      int rowIndex = 0;
      Bitmap2 objectImage = null;
      while (row < GameUtil.lastRow) {
        int offset = spanStart[rowIndex];
        int col = GameUtil.baseCol + offset;
        // The column and offset fall together, from baseCol + spanStart down to baseCol + spanEnd
        // for this row.
        while (col >= GameUtil.baseCol + spanEnd[rowIndex]) {
          if (col < GameUtil.mapWidth && col >= 0) {
            int cell = rowStart + col;
            int[] cellIndex = GameUtil.cellIndex;
            // Cells outside cellIndex are skipped, so partial rows at the map edge still draw
            // their in-range cells.
            if (cell < cellIndex.length && cell >= 0) {
              int start = cellIndex[cell];
              int pos = start + 1;
              int layerCount = tileData[start];
              int screenX = baseX + dxTable[GameUtil.dxBase + offset + rowIndex];
              int screenY = baseY + dyTable[GameUtil.dyBase - offset + rowIndex];
              int objectId = 0;
              int remaining = layerCount;
              int layer = 0;
              // Cell entry: layer count, then pairs of (run length, id); id 0 skips layers,
              // a negative id marks an object taken from the .obj pak
              while (remaining > 0) {
                int runLength = tileData[pos++];
                int tileId = tileData[pos++];
                if (tileId == 0) {
                  layer += runLength;
                  remaining -= runLength;
                } else {
                  while (runLength > 0) {
                    if (tileId < 0) {
                      // Adding 256 and masking gives the id byte as 0..255, so the byte -126
                      // becomes 130 and object id 2. A byte of -128 gives id 0, which draws no
                      // object.
                      int code = tileData[pos - 1] + 256 & 0xff;
                      byte objectPak = GameUtil.objPakIndex;
                      objectId = code - 128;
                      if (objectId <= 0) {
                        objectImage = null;
                      } else {
                        Bitmap2[] spriteCache = GameUtil.objectCache;
                        objectImage = spriteCache[objectId];
                        if (objectImage == null) {
                          // The pak is read on the first cache miss and kept, so later misses in
                          // any frame reuse the loaded bytes.
                          if (GameUtil.objData == null) {
                            String path = "pak/" + objectPak + ".obj";
                            GameUtil.objData = InputState.readResource(path);
                          }
                          // Entry: size, x offset, y offset, then the image bytes
                          int entry = InputState.toUnsigned(InputState.readShort(objectId << 1, GameUtil.objData));
                          if (entry == 65535) {
                            spriteCache[objectId] = null;
                          } else {
                            // Stored offsets count from byte 512, just past the offset table.
                            entry += 512;
                            int size = InputState.toUnsigned(InputState.readShort(entry, GameUtil.objData));
                            int offXPos = entry + 2;
                            GameUtil.objectOffX[objectId] = InputState.readShort(offXPos, GameUtil.objData);
                            int offYPos = offXPos + 2;
                            GameUtil.objectOffY[objectId] = InputState.readShort(offYPos, GameUtil.objData);
                            byte[] data = new byte[size];
                            System.arraycopy(GameUtil.objData, offYPos + 2, data, 0, size);
                            spriteCache[objectId] = new Bitmap2(data, 0, size);
                          }
                          objectImage = spriteCache[objectId];
                        }
                      }
                      tileId = objectId;
                    } else {
                      byte tilePak = GameUtil.tilPakIndex;
                      Bitmap2 tileImage;
                      if (tileId <= 0) {
                        tileImage = null;
                      } else {
                        Bitmap2[] tileCache = GameUtil.tileCache;
                        tileImage = tileCache[tileId];
                        if (tileImage == null) {
                          if (GameUtil.tilData == null) {
                            String path = "pak/" + tilePak + ".til";
                            GameUtil.tilData = InputState.readResource(path);
                          }
                          // Entry: size, then the image bytes
                          int entry = InputState.toUnsigned(InputState.readShort(tileId << 1, GameUtil.tilData));
                          if (entry == 65535) {
                            tileCache[tileId] = null;
                          } else {
                            entry += 512;
                            int size = InputState.toUnsigned(InputState.readShort(entry, GameUtil.tilData));
                            byte[] data = new byte[size];
                            System.arraycopy(GameUtil.tilData, entry + 2, data, 0, size);
                            Bitmap2 loaded = tileCache[tileId] = new Bitmap2(data, 0, size);
                            // Half the width is cached so the tile can be centred on screenX
                            // below; e.g. width 64 stores 32.
                            GameUtil.tileHalfWidths[tileId] = (byte) (loaded.getWidth() / 2);
                            GameUtil.tileHeights[tileId] = (byte) tileCache[tileId].getHeight();
                          }
                          tileImage = tileCache[tileId];
                        }
                      }
                      int drawX = screenX - GameUtil.tileHalfWidths[tileId];
                      // Each layer is raised by layerRise[layer], so stacked tiles sit on top of
                      // one another.
                      int drawY = screenY - GameUtil.layerRise[layer] - GameUtil.tileHeights[tileId];
                      GameUtil.graphics.drawImage(tileImage, drawX, drawY);
                    }
                    runLength--;
                    layer++;
                    remaining--;
                  }
                }
              }
              int[] rowAdvance = GameUtil.layerRise;
              // This is the height of the whole stack. Messages, sprites, markers and labels are
              // placed above it.
              int height = rowAdvance[layerCount];
              if (cell < tileDataLength) {
                if (objectId > 0) {
                  int objectX = GameUtil.objectOffX[objectId] + screenX;
                  // The object is drawn on the top layer, so its height is one layer below the
                  // stack top.
                  layerCount--;
                  int objectY = screenY - rowAdvance[layerCount] + GameUtil.objectOffY[objectId];
                  GameUtil.graphics.drawImage(objectImage, objectX, objectY);
                }
                int messageRef = messageRefs[cell];
                if (messageRef > 0) {
                  // Reference arrays are 1-based; 0 means nothing is attached to the cell.
                  messageRef--;
                  int messageY = screenY + GameUtil.drawOffsetY - height - 32;
                  Button message = GameUtil.buttons[messageRef];
                  message.screenX = screenX;
                  message.screenY = messageY;
                  drawObject(message.buffer, screenX, messageY);
                }
                int effectRef = effectRefs[cell];
                if (effectRef > 0) {
                  effectRef--;
                  SpriteState effect = GameUtil.players[effectRef];
                  SpriteState.statusAnchorX = 242;
                  SpriteState.statusAnchorY = 210;
                  if (effect.walkingFlag == 1) {
                    drawObject(effect.buffer, 242, 210);
                  } else {
                    drawObject(effect.buffer, 242, 210);
                  }
                }
                int spriteRef = spriteRefs[cell];
                if (spriteRef > 0) {
                  spriteRef--;
                  SpriteState sprite = GameUtil.players[spriteRef];
                  if (sprite != null) {
                    int spriteY = screenY + GameUtil.drawOffsetY - height - 32;
                    int attributes = sprite.drawFlags;
                    if ((attributes & 0x10) == 0) {
                      // The sprite's screen position is left in statusAnchorX/Y, and the effect
                      // calls below read it from there. When bit 0x10 is set, nothing is drawn and
                      // they keep their earlier values.
                      SpriteState.statusAnchorX = screenX;
                      SpriteState.statusAnchorY = spriteY;
                      if ((attributes & 0x200) == 0) {
                        // This records where the sprite was last drawn for its slot. Bit 0x200
                        // skips both the record and the drawing.
                        GameUtil.playerScreenX[spriteRef] = screenX;
                        GameUtil.playerScreenY[spriteRef] = spriteY;
                        if (sprite.walkingFlag == 1) {
                          drawObject(sprite.buffer, SpriteState.walkOffsetX + screenX, spriteY + SpriteState.walkOffsetY);
                        } else {
                          drawObject(sprite.buffer, screenX, spriteY);
                        }
                        if (sprite.roleId > 0) {
                          int effects = sprite.statusBits;
                          // Effects start only once globalState reaches 20. Only the first set
                          // bit counts, checked in the order 0x40, 0x100, 0x200, 0x1000.
                          if (effects != 0 && globalState >= 20) {
                            if ((effects & 0x40) != 0) {
                              int effectX = SpriteState.statusAnchorX + 4;
                              Assets.drawSprite(3, 5, effectX, SpriteState.statusAnchorY - 70, 0);
                            } else if ((effects & 0x100) != 0) {
                              Assets.drawSprite(3, 6, SpriteState.statusAnchorX, SpriteState.statusAnchorY - 55, 0);
                            } else if ((effects & 0x200) != 0) {
                              Assets.drawSprite(3, 7, SpriteState.statusAnchorX, SpriteState.statusAnchorY - 55, 0);
                            } else if ((effects & 0x1000) != 0) {
                              int effectX = SpriteState.statusAnchorX + 4;
                              Assets.drawSprite(3, 9, effectX, SpriteState.statusAnchorY - 70, 0);
                            }
                          }
                        }
                      }
                    }
                  }
                }
                if (iconRefs[cell] > 0) {
                  int markX = screenX - GameUtil.iconOffsetX;
                  int markY;
                  // On a cell with an object, the marker is raised further by iconExtraY.
                  if (objectId > 0) {
                    markY = screenY + GameUtil.iconBaseY - height + GameUtil.iconExtraY;
                  } else {
                    markY = screenY + GameUtil.iconBaseY - height;
                  }
                  markY -= 32;
                  Animator.animate(cursorHelper);
                  markX -= 2;
                  // Together with the 32 above, this puts the marker 2 px left of and 35 px above
                  // iconBaseY - height.
                  drawObject(cursorHelper, markX, markY - 3);
                }
                int labelRef = labelRefs[cell];
                if (labelRef > 0) {
                  labelRef--;
                  int labelY = screenY + GameUtil.drawOffsetY - height - 32;
                  Button label = GameUtil.buttons[labelRef];
                  // The label's position is only stored here, 10 px right of and below the cell
                  // anchor; it is not drawn in this loop.
                  label.x = screenX + 10;
                  label.y = labelY + 10;
                }
              }
            }
          }
          col--;
          offset--;
        }
        row++;
        rowIndex++;
        rowStart += GameUtil.mapWidth;
      }
    }
    // The scene is drawn after the map so it covers it.
    drawScene();
    // effectTicks works as a countdown that drops by one each render and stops at 0. A player at 1
    // reaches 0 here and is not drawn this frame.
    for (int i = 0; i < 3; i++) {
      SpriteState player = players[i];
      if (player.effectTicks > 0) {
        player.effectTicks--;
      }
    }
    for (int j = 0; j < 3; j++) {
      SpriteState player = players[j];
      if (player.effectTicks > 0) {
        SpriteState.statusAnchorX = 308;
        SpriteState.statusAnchorY = 244;
        // effectId 0, 1 and 2 choose animations 1, 2 and 3; any other value draws nothing.
        if (players[j].effectId == 0) {
          Assets.drawSprite(3, 1, 248, 124, 0);
        } else if (players[j].effectId == 1) {
          Assets.drawSprite(3, 2, 248, 124, 0);
        } else if (players[j].effectId == 2) {
          Assets.drawSprite(3, 3, 248, 124, 0);
        }
      }
    }
  }

  /**
   * Counts tiles 1 to 90 whose owner is the given owner and whose style is 3; tiles[0] is never checked.
   * Every slot from 1 to 90 must hold a Cell. The result is between 0 and 90.
   */
  public final int countIndustryTiles(int owner) {
    int k = 0;
    int j = 1;
    do {
      if (j >= 91) {
        break;
      }
      Cell tile = tiles[j];
      if (tile.owner == owner && tile.style == 3) {
        k++;
      }
      j++;
    } while (true);
    return k;
  }

	public int getMode() {
		return runMode;
	}

	public int get_systemvol() {
		return systemVolume;
	}

	public final void updateScreen() {
		// Screens are drawn only while globalState equals 20; any other value skips drawing.
		if (globalState == 20) {
			switch (flow.state) {
				case 10:
					render();
					break;
				case 25:
					render();
					if (diceStep == 10 || diceStep == 13 || diceStep == 15) {
						res.getClass();
						Bitmap2 diceImage = Assets.getImage(61);

						// diceCount must not exceed 3, the size of diceSlots and diceFaces.
						for (int i = 0; i < diceCount; i++) {
							graphics.drawFrame(diceImage, diceSpinFrame, 23, 23, diceSlots[i].dieX, diceSlots[i].dieY);
						}
					}
					if (diceStep >= 20) {
						res.getClass();
						Bitmap2 diceImage = Assets.getImage(62);

						for (int i = 0; i < diceCount; i++) {
							graphics.drawFrame(diceImage, diceFaces[i], 22, 22, diceSlots[i].dieX, diceSlots[i].dieY);
						}
					}
					break;
				case 60:
					drawMiniGame();
					break;
				case 65:
					render();
					// visitorSprite starts null and must be set before mode 65 draws any of these
					// screens.
					if (shopStep == 20 && (visitorSprite.roleFlags & 2) == 0) {

						drawBorders();
						drawScrollButton(10, 0, holdCounters[1]);
						drawScrollButton(115, 1, holdCounters[2]);
						drawScaledIcon(415, 220, 2, holdCounters[3]);

						res.getClass();
						Assets.drawSprite(1, 30, 159, 1, 0);

						res.getClass();
						Assets.drawSprite(8, 9, 209, 0, 0);

						res.getClass();
						Bitmap2 digitSheet = Assets.getImage(12);
						graphics.drawFrame(digitSheet, 13, 16, 26, 351, 4);
						drawNumber(335, 4, 20, 1, 0 , 2);
						drawNumber(385, 4, 20, 1, 0, 2);

						// Shown on odd turns only, so the highlight blinks. Its row is the
						// cursor's offset from the first visible entry: cursor 5 with first entry
						// 4 gives y = 113.
						if (confirmTicks % 2 != 0) drawToolbar(85, (shopSelection - shopTopRow) * 60 + 53, 7, 1);
						int price;
						for (int i = 0, y = 53; i < 3; y = y + 60, i++) {
							// entries 0..9 are items, the rest are trainers
							if (shopTopRow + i >= 0 && shopTopRow + i <= 9) {
								Assets.drawSprite(61, shopItems[shopTopRow + i], 130, y + 3, 0);
								// Price is the record's percentage of priceLevel, truncated: 40 percent
								// of a priceLevel of 250 is 100. The item table is read one row past the id.
								price = (DataTables.cardRecords[shopItems[shopTopRow + i] + 1][5] * priceLevel) / 100;
							} else {
								// Gift ids are drawn one frame lower but index giftRecords
								// without that offset.
								Assets.drawSprite(62, shopItems[shopTopRow + i] - 1, 130, y + 3, 0);
								price = DataTables.giftRecords[shopItems[shopTopRow + i]][5];
							}
							drawNumber(340, y + 3, price, 0, 0, 2);
						}

						Graphics.canvas.save();
						// Doubling around (60, 53) maps a dot at (150, 53 + 30k) to (240, 53 +
						// 60k), so the 30-pixel step lands on the 60-pixel rows drawn above.
						Graphics.canvas.scale(2, 2, 60, 53);

						//dots
						for (int i = 0, y = 53; i < 3; y = y + 30, i++) {
							if (shopTopRow + i >= 0 && shopTopRow + i <= 9) {
								res.getClass();
								Assets.drawSprite(1, 1, 150, y, 0);
							} else {
								res.getClass();
								Assets.drawSprite(1, 2, 150, y, 0);
							}
						}
						Graphics.canvas.restore();

						//commentary messages
						String description;
						// The description follows the highlighted entry shopSelection, not the
						// scrolled rows. Item text is indexed by id, gift text by id minus one.
						if (shopSelection >= 0 && shopSelection <= 9) {
							description = DataTables.cardTexts[shopItems[shopSelection]];
						} else {
							description = DataTables.giftTexts[shopItems[shopSelection] - 1];
						}
						Graphics.textWidth(description);
						graphics.getClass();
						int color = Graphics.rgb(0, 0, 255);

						graphics.getClass();
						Graphics.textStyle = 6;

						graphics.getClass();
						Graphics.textStyleColor = color;

						graphics.getClass();
						Graphics.drawWrappedText(description, 240, 0, 80, 120, 259, Graphics.rgb(255, 255, 255), 1);
					}
					if (shopStep == 30 && (visitorSprite.roleFlags & 2) == 0) {
						drawButtons(shopChoice);
					}
					if (shopStep == 55 && (visitorSprite.roleFlags & 2) == 0) {

						graphics.getClass();
						int w = Graphics.textWidth(messageText);
						graphics.getClass();
						Graphics.fillRect(0, 130, 480, 60, Graphics.rgb(0x46, 20, 12));
						graphics.getClass();
						int color = Graphics.rgb(255, 255, 255);
						graphics.getClass();
						// Subtraction binds before the shift, so this centers the text: a width of
						// 100 starts at 190.
						int x = (480 - w >> 1) + Graphics.translateX;
						graphics.getClass();
						int y = Graphics.translateY + 163 + Graphics.fontAscent;

						// only the color's RGB bits are used; the alpha comes from alphaMask
						graphics.getClass();
						Graphics.textPaint.setColor(color & 0xffffff | Graphics.alphaMask);
						graphics.getClass();
						Graphics.canvas.drawText(messageText, x + 0, y, Graphics.textPaint);
					}//names
					break;
			}//switch
		}//if
	}//update

	public boolean getCancel() {
		return input.isPressed(3);
	}

	public boolean getDown1() {
		// 19 to 22 are Android's D-pad key codes; each direction also accepts a second code.
		return input.isHeld(KeyEvent.KEYCODE_DPAD_DOWN) || input.isHeld(8);
	}

	public boolean getEnter() {
		return input.isPressed(5) || input.isPressed(16);
	}

	public boolean getLeft1() {
		return input.isHeld(KeyEvent.KEYCODE_DPAD_LEFT) || input.isHeld(4);
	}

	public boolean getRight1() {
		return input.isHeld(KeyEvent.KEYCODE_DPAD_RIGHT) || input.isHeld(6);
	}

	public boolean getUp1() {
		return input.isHeld(KeyEvent.KEYCODE_DPAD_UP) || input.isHeld(2);
	}

	public final void drawGiftScreen() {
		render();
		if (giftStep == 20) {
			drawBorders();

			// Only shown when there are more than three entries, more than the visible rows.
			if (itemGroupCount - 3 > 0) {
				drawScrollButton(10, 0, holdCounters[1]);
				drawScrollButton(115, 1, holdCounters[2]);
			}
			drawScaledIcon(415, 220, 2, holdCounters[3]);
			res.getClass();
			Assets.drawSprite(8, 14, 155, -2, 0);
			int groupSize;


			if (confirmTicks % 2 != 0) drawToolbar(85, itemListRow * 60 + 53, 7, 1);
			for (int row = 0, y = 53; row < 3; row++, y = y + 60) {

				// Stops early when fewer than three entries remain below itemListScroll.
				if (((itemListScroll + row) > itemGroupCount - 1)) break;

				// Item ids start at 1, so frame id minus one is drawn; an id of zero would ask for
				// frame -1.
				final int i = itemGroupIds[itemListScroll + row] - 1, rowY = y + 3;
				res.getClass();
				Assets.drawSprite(62, i, 130, rowY, 0);

				groupSize = itemGroupSizes[itemListScroll + row];

				drawNumber(340, rowY, groupSize, 0, 3, 2);
			}
			String text = DataTables.giftTexts[itemGroupIds[selectedItemGroup] - 1];//各アイテムの説明
			graphics.getClass();
			Graphics.textWidth(text);
			graphics.getClass();
			int color = Graphics.rgb(0, 0, 255);
			graphics.getClass();
			Graphics.textStyle = 6;


			graphics.getClass();
			Graphics.textStyleColor = color;

			graphics.getClass();
			Graphics.drawWrappedText(text, 240, 0, 80, 120, 250, Graphics.rgb(255, 255, 255), 1);
		}//item select
		if (giftStep == 30)
			drawButtons(giftAnswer);
		actionPlayer.getClass();
		Animator.animate(cursor);

		if (giftStep >= 40 && giftStep < 60) {

			int frame = stepTimer == 1 ? 3 * 2 : 0;
			res.getClass();
			// giftHeroineId is taken to be at least 2; giftHeroineId 2 selects sheet 41 and image 310.
			Assets.drawSprite(giftHeroineId - 2 + 41, frame, 240, 400, 0);
			drawTiledFrame(43, 12, 176, 19, 6);

			final int i = giftHeroineId - 2 + 310;
			res.getClass();
			Bitmap2 portrait = Assets.getImage(i);
			graphics.getClass();
			// 96 × 0.015625 is a scale of 1.5 on both axes.
			Graphics.drawScaled(portrait, 12, 171, 96f * 0.015625f, 96f * 0.015625f);

			if (giftStep == 55) {
				res.getClass();
				Assets.drawSprite(8, 55, 140, 238, 0);
			}
		}

		if (giftStep == 60) {
			drawTiledFrame(43, 108, 112, 11, 4);
			Graphics.canvas.save();
			Graphics.canvas.scale(2, 2, 108, 112);
			res.getClass();
			Assets.drawSprite(1, giftHeroineId - 2 + 14, 123, 110, 0);

			final int i = giftHeroineId - 2 + 310;
			res.getClass();
			Bitmap2 portrait = Assets.getImage(i);
			graphics.drawImage(portrait, 168, 114);

			Graphics.canvas.restore();
			res.getClass();
			Assets.drawSprite(8, 29, 183, 172, 0);
			final int suffix = stepTimer == 2 ? 2 : 1;
			drawNumber(298, 171, affectionChange, 0, suffix, 2);
		}
	}


	public final boolean isCompleted() {
		boolean failed = false;
		// Side effect: any completion check makes players[0] the active field.
		currentSprite = players[0];

		// Integer percentage, truncated: lovePoints 30 of maxLove 40 gives 75. A maxLove of zero throws
		// ArithmeticException here.
		players[0].lovePercents[0] = players[1].lovePoints * 100 / players[1].maxLove;
		players[0].lovePercents[1] = players[2].lovePoints * 100 / players[2].maxLove;
		// Fails when the days run out with neither ratio at 100, or at once when the funds reach
		// zero, whatever the days.
		if (daysLeft <= 0 && players[0].lovePercents[0] < 100 && players[0].lovePercents[1] < 100) {
			failed = true;
		}
		if (players[0].funds <= 0) {
			failed = true;
		}

		return failed;
	}

	public final boolean isGoalReached() {
		players[0].lovePercents[0] = percentOf(players[1].lovePoints, players[1].maxLove);
		players[0].lovePercents[1] = percentOf(players[2].lovePoints, players[2].maxLove);
		// Success needs the days used up, time left, and either ratio at 100 or more. With the
		// same ratios, this and the failure rule in isCompleted never both hold while the funds are
		// above zero.
		if (daysLeft <= 0 && players[0].funds > 0) {
			if (players[0].lovePercents[0] >= 100 || players[0].lovePercents[1] >= 100) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Per-game reset of the player state that neither loadMap nor a save record sets: the shared
	 * sprite offsets, the effect pool and, on a map already loaded, the players standing on it.
	 * Runs after the three players are created.
	 */
	public final void resetBoard() {
		SpriteState.walkOffsetX = 0;
		SpriteState.walkOffsetY = 0;
		SpriteState.statusAnchorX = 0;
		SpriteState.statusAnchorY = 0;
		for (int i = 0; i < 64; i++) {
			effectSlots[i] = null;
		}
		if (GameUtil.occupantRefs != null) {
			java.util.Arrays.fill(GameUtil.occupantRefs, (byte) 0);
		}
	}

	/**
	 * Makes a loaded party order effective: the active slot becomes the current flow, and its
	 * player the current sprite.
	 */
	public final void bindAnimators() {
		currentSprite = (SpriteState) (flow = actionSlots[activeIndex]).target;
	}

	/**
	 * Puts the three players back on the occupant layer, after one of them was pushed to another
	 * tile.
	 */
	public final void refreshOccupants() {
		for (int i = 0; i < 3; i++) {
			set_role_map(players[i]);
		}
	}

	/**
	 * The message box that drawScene's cases set up is drawn over the whole scene.
	 */
	public final void drawTopLayer() {
		messageBox.draw();
	}

	/**
	 * Drawn while chanceStep is 90. The mini-game's result overlay is drawn by drawMiniGame,
	 * so nothing more is drawn here.
	 */
	public final void finishSave() {
	}

}//main_loop_end
