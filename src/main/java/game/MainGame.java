package game;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import anim.Animator;
import com.wagame.LoveMemoriesCN.LoveMemories;
import engine.Graphics;
import engine.KeyInput;
import engine.SoundPlayer;
import image.Bitmap2;
import java.util.Random;
import util.GameUtil;

public final class MainGame extends SurfaceView implements SurfaceHolder.Callback {
   public static int offsetX;
   public static int offsetY;
   public static int targetX;
   public static int targetY;
   public static Context context;
   public static MenuScreen menuScreen;
   public static int time;
   public static boolean initialized;
   public static Animator flow;
   public static boolean started;
   public static boolean loaded;
   public static byte[] saveData;
   public static GameUtil paint = new GameUtil();
   public static SoundPlayer sound = new SoundPlayer();
   public static KeyInput input = new KeyInput();
   public static Graphics graphics = new Graphics();
   public static GameUtil gameUtil = new GameUtil();
   public static Assets res = new Assets();
   public static Animator animator2 = new Animator(1, 0);
   public static TextBubble data = new TextBubble();
   public static DataTables tabel = new DataTables();
   public static int globalState = 0;
   public static int[] digitBuffer = new int[10];
   public static int one = 1;
   public static int backKeyCode = 8;
   public static final int highlightColor;
   public static final int backgroundColor;
   public static final int barColor;
   public static int[] savedLives;
   public static int[] savedMoney;
   public static int[] savedLives2;
   public static int[] savedAmmo;
   public static int[] savedBombs;
   public static int[] savedKinds;
   public static final String[] labels;
   public static int[] boardX;
   public static int[] boardY;
   public static byte[] boardFlags;
   public static final int[] levelRewards;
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
   public static String[] dialogLines;
   public static Buffer cursorHelper;
   public static ShuffleIndex poolA;
   public static ShuffleIndex fallbackRandom;
   public static ShuffleIndex cardRandom;
   public static ShuffleIndex poolD;
   public static ShuffleIndex poolE;
   public static final int[] cardIds2;
   public static final int[] indexMap;
   public static int linesPerPage;
   public static int oneValue;
   public static final int[] dxTable;
   public static final int[] dyTable;
   public static final int[] dirDeltaX;
   public static final int[] dirDeltaY;
   public static final int[] backDirection;
   public static final int[] swapOrder;
   public static final int[] identityOrder;
   public static long lastNetworkTime;
   public SpriteState currentSprite;
   public String messageText;
   public String titleText;
   public LoveMemories activity;
   public String[] menuLines;
   public int menuX;
   public int menuY;
   public int menuWidth;
   public int menuHeight;
   public int menuRows;
   public int menuCols;
   public int dialogX;
   public int dialogY;
   public String promptText;
   public String captionText;
   public int originX;
   public int originY;
   public AdManager gameState2;
   public ProgressDialog progressDialog;
   public int viewX;
   public int viewY;
   public String nameText;
   public int selection;
   public int speed = 1;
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
                  .setPositiveButton("\u662f", new ExitConfirmListener(MainGame.this))
                  .setNegativeButton("\u5426", new ExitDeclineListener(MainGame.this))
                  .setOnCancelListener(new ExitCancelListener(MainGame.this)).show();
            message.what = 10;
            break;
         case 6:
            MainGame.this.gameState2.showBannerAsync();
            break;
         case 7:
            MainGame.this.gameState2.hideBannerAsync();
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
   public float[] scale = {1.0F, 1.0F};
   public int holdCount = 0;
   public int score2 = 0;
   public int animTick3 = 0;
   public int hitCount = 0;
   public int comboCount3 = 0;
   public int idleTimer = 0;
   public int offsetX2 = 0;
   public int bossCount = 0;
   public int[] keyHeld = new int[5];
   public int[] holdCounters = new int[5];
   public int[] cooldowns = new int[5];
   public boolean paused = false;
   public boolean isBusy = false;
   public final int[] keyCodes = {5, 3, 0, 11, 7, 1, 9};
   public int drawCount = 0;
   public int[] comboTable = new int[10];
   public boolean firstRun = true;
   public MessageBox messageBox = new MessageBox();
   public Random random = new Random();
   public StringBuffer textBuffer = new StringBuffer(32);
   public byte[] codes = {1, 0, 3};
   public boolean finished = false;
   public MenuPanel animator = new MenuPanel();
   public boolean visible = true;
   public boolean busy = false;
   public boolean readyFlag = false;
   public int selectedIndex = -1;
   public Buffer cursor = new Buffer();
   public Buffer[] balls = new Buffer[8];
   public Buffer[] cellsA = new Buffer[10];
   public Buffer[] cellsB = new Buffer[10];
   public int effectCount = 0;
   public int activeRoles = 0;
   public LiquidState[] liquids = new LiquidState[64];
   public boolean actionPending = false;
   public int gold = 0;
   public int difficultyPercent = 0;
   public int bombs = 0;
   public int daysLeft = 365;
   public int coins = 0;
   public int stage = 0;
   public int bonusA2 = 0;
   public int colCount2 = 0;
   public int bonusA3 = 0;
   public int bonusB2 = 0;
   public int bonusC = 0;
   public int enemyCount = 0;
   public byte[] dayFlags = new byte[16];
   public Cell[] tiles = new Cell[91];
   public int[] frameTimes = new int[10];
   public int activeCount = 0;
   public SpriteState[] players = new SpriteState[3];
   public int cacheIndex = 0;
   public int activeIndex = 0;
   public Animator[] actionSlots = new Animator[3];
   public SpriteState bullet = new SpriteState();
   public int drawPhase = 0;
   public DataStream activeMenu = null;
   public byte[] mapData = null;
   public int[] cursorSlots = new int[3];
   public int state = 0;
   public int currentLevel = 0;
   public int bannerX = 0;
   public int bannerY = 0;
   public int chosenSlot = 0;
   public int[] slotValues = new int[3];
   public int slotIndex = 0;
   public SpriteState selectedSprite = null;
   public int selectX = 0;
   public int selectY = 0;
   public SpriteState sourceSprite = null;
   public SpriteState targetSprite = null;
   public int moveX = 0;
   public int moveY = 0;
   public int[] stepValues = new int[3];
   public int stepIndex = 0;
   public int stepTimer = 0;
   public int stepState = 0;
   public int turnIndex = 0;
   public int turnTimer = 0;
   public int turnState = 0;
   public int roundCount = 0;
   public int roundTimer = 0;
   public int roundState = 0;
   public int eventIndex = 0;
   public SpriteState eventSprite = null;
   public int eventTimer = 0;
   public int eventState = 0;
   public int[] historyX = new int[10];
   public int[] historyY = new int[10];
   public int pageNumber = 1;
   public int pageOffset = 0;
   public int[] waveX = {45, 78, 95, 112, 138, 159, 175, 182, 199, 213, 233, 256, 267, 288, 311, 329};
   public int[] waveY = {0, -23, -56, -30, -15, -5, -14, -30, -50, -21, -65, -30, -10, 0, -25, -15};
   /**
    * These are separate arrays with the same starting values as waveX and waveY, so changing one
    * set leaves the other intact.
    */
   public int[] waveX2 = {45, 78, 95, 112, 138, 159, 175, 182, 199, 213, 233, 256, 267, 288, 311, 329};
   public int[] waveY2 = {0, -23, -56, -30, -15, -5, -14, -30, -50, -21, -65, -30, -10, 0, -25, -15};
   public int pickedIndex = -1;
   public int hoverIndex = -1;
   public int pickCount = 0;
   public byte[] buttonMap = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public byte[] bufferA2 = new byte[20];
   public byte[] buffer = new byte[20];
   public byte[] bufferC = new byte[20];
   public byte[] bufferD = new byte[20];
   public int gate = 0;
   public int[] rankValues = new int[3];
   public int[] rankTargets = new int[3];
   public int[] rankSteps = new int[3];
   public int scrollX = 0;
   public int scrollY = 0;
   public int scrollSpeed = 0;
   public int scrollTimer = 0;
   public int fadeAlpha = 0;
   public int fadeStep = 0;
   public int fadeTimer = 0;
   public int shakeX = 0;
   public int shakeY = 0;
   public int shakeTimer = 0;
   public int talkIndex = 0;
   public int talkTimer = 0;
   public int talkState = 0;
   public int choiceIndex = 0;
   public int choiceCount = 0;
   public int choiceState = 0;
   public int effectX = 0;
   public int effectY = 0;
   public int effectFrame = 0;
   public int effectTimer = 0;
   public int popupX = 0;
   public int popupY = 0;
   public int popupTimer = 0;
   public SpriteState popupSprite = null;
   public int popupState = 0;
   public int[] barValues = new int[3];
   public int[] barTargets = new int[3];
   public int barIndex = 0;
   public int barTimer = 0;
   public Beam[] beams = new Beam[3];
   public SpriteState beamSprite = null;
   public final int[] offsetsY2 = {6, 8, 10};
   public int beamX = 0;
   public int beamY = 0;
   public int beamState = 0;
   public int beamTimer = 0;
   public int beamCount = 0;
   public int beamIndex = 0;
   public SpriteState partnerSprite = null;
   public int[] pathX = new int[10];
   public int[] pathY = new int[10];
   public int pathIndex = 0;
   public int pathLength = 0;
   public int pathTimer = 0;
   public int walkX = 0;
   public int walkY = 0;
   public int walkDir = 0;
   public int walkFrame = 0;
   public int walkTimer = 0;
   public int targetTileX = 0;
   public int targetTileY = 0;
   public int tileTimer = 0;
   public int tileState = 0;
   public int tileCount = 0;
   public SpriteState leftSprite = null;
   public SpriteState rightSprite = null;
   public int dateIndex = 0;
   public int dateTimer = 0;
   public int dateState = 0;
   public String[] characterNames = {"\u674e\u5b50\u6770", "\u7433\u7433", "\u5289\u82e5\u83ef"};
   /**
    * Widths line up by index with characterNames.
    */
   public final int[] nameWidths = {52, 40, 40};
   public int characterIndex = 0;
   public int[] affection = new int[3];
   public int affectionIndex = 0;
   public int affectionTimer = 0;
   public SpriteState heartSprite = null;
   public SpriteState giftSprite = null;
   public int giftIndex = 0;
   public int giftTimer = 0;
   public int giftState = 0;
   public SpriteState shopSprite = null;
   public int shopIndex = 0;
   public int shopTimer = 0;
   public int shopState = 0;
   public int shopPage = 0;
   public byte shopMode = 0;
   public SpriteState itemSprite = null;
   public int itemIndex = 0;
   public int itemTimer = 0;
   public int itemState = 0;
   public int itemCount = 0;
   public SpriteState iconSprite = null;
   public SpriteState frameSprite = null;
   public int iconIndex = 0;
   public int iconTimer = 0;
   public int iconState = 0;
   public int iconCount = 0;
   /**
    * These are eight-pixel steps in the order right, down, left, up, which differs from the
    * dirDeltaX order.
    */
   public short[] stepDx = {8, 0, -8, 0};
   public short[] stepDy = {0, 8, 0, -8};
   /**
    * Entry i is 3 * i, so entry 5 is 15.
    */
   public byte[] layout = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45};
   public int strategy = 0;
   public int step = 0;
   public int angle = 0;
   public int costType = 0;
   public int animTick = 0;
   public int facingDir = 0;
   public int[] valueX2 = new int[20];
   public int[] valueY2 = new int[20];
   public int costType2 = 0;
   public SpriteState cacheNode4 = null;
   public int bossId = 0;
   public int trapId = 0;
   public int bossAmount = 0;
   public int trapAmount = 0;
   public int[] bulletCounts = new int[3];
   public int[] heartCounts = new int[3];
   public int[] atkValues = new int[3];
   public int[] ammoOffsets = new int[3];
   public int[] spdValues = new int[3];
   public int[] limits = new int[3];
   public int[] expValues = new int[3];
   public int[] baseValues = new int[3];
   public int[] itemValues = new int[3];
   public int saveSlot = 0;
   public int bonusTicks2 = 0;
   public int bonusFrame = 0;
   public int[] valueA = new int[3];
   public int valueC = 0;
   public int animTick2 = 0;
   public Cursor enemyInput = new Cursor();
   public Cursor[] keyRole = new Cursor[5];
   public final int[] alpha = {6, 5, 7};
   public int[] pendingKey = new int[3];
   public int activeGap = 0;
   public int bulletId = 0;
   public int cursorX2 = 0;
   public int descColCount = 0;
   public int valueF = 0;
   public int value = 0;
   public int timeLimit22 = 0;
   public int toggle = 0;
   public int valueD = 0;
   public int highRowCount = 0;
   public int valueE = 0;
   public int[] history = new int[2];
   public SpriteState chosenSprite = null;
   public String[] messages = new String[5];
   public int msgNum = 0;
   public int valueA3 = 0;
   public int groupCount = 0;
   public int[] cursorTrail = new int[6];
   public int cursorX3 = 0;
   public int cursorY2 = 0;
   public int cursorX4 = 0;
   public int cursorY4 = 0;
   public int selectedRow = -1;
   public int base = 0;
   public int[] clips = {-35, -25, 5, 15, 5, 10, 15};
   public int nextValue = 0;
   public int groupIcon2 = 0;
   public int valueF2 = 0;
   public int mainState = 2;
   public int groupCount2 = 0;
   public int valueG = 0;
   public int count2 = 0;
   public int groupTeam = 0;
   public int[] valueH = new int[4];
   public int step2 = 0;
   public short[] offsets = new short[3];
   public int bounceState3 = 0;
   public int bounceTimer = 0;
   public int bounceDuration = 0;
   public int fastMode = 0;
   public final int[] monthEvents = {1, 14, 5, -1, -1, -1, 11, 14, 28, 10, 23, 25};
   /**
    * Month lengths start from January, and February is always 28. The twelve values sum to 365,
    * which matches the starting value of daysLeft.
    */
   public final int[] fullMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
   public int days = 0;
   public int monthCounter = 0;
   public int monthIndex = 0;
   public int tileSize = 48;
   public SurfaceHolder surfaceHolder;

   static {
      highlightColor = graphics.rgb(255, 255, 255);
      backgroundColor = graphics.rgb(0, 0, 255);
      barColor = graphics.rgb(250, 0, 0);
      savedLives = new int[3];
      savedMoney = new int[3];
      savedLives2 = new int[3];
      savedAmmo = new int[3];
      savedBombs = new int[3];
      savedKinds = new int[3];
      labels = new String[5];
      boardX = new int[5];
      boardY = new int[5];
      boardFlags = new byte[]{0, 0, 0, 0, 0};
      levelRewards = new int[]{1, 2, 3, 4, 5};
      byteTableB = new byte[]{10, 0, 6};
      byteTableC = new byte[]{10, 0, 6};
      byteTableD = new byte[]{10, 0, 6};
      byteTableE = new byte[]{10, 0, 6};
      ambientIds = new byte[]{10, 0, 6};
      byteTableG = new byte[]{1, 0, 0};
      byteTableH = new byte[]{1, 0, 0};
      byteTableI = new byte[]{1, 0, 0};
      byteTableJ = new byte[]{1, 0, 0};
      byteTableK = new byte[]{1, 0, 0};
      dialogLines = new String[4];
      cursorHelper = new Buffer();
      poolA = new ShuffleIndex();
      fallbackRandom = new ShuffleIndex();
      cardRandom = new ShuffleIndex();
      poolD = new ShuffleIndex();
      poolE = new ShuffleIndex();
      cardIds2 = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 19, 20, 21, 23, 24, 25, 29, 30, 32, 33, 34, 35, 36, 37, 39, 40};
      // This is an identity map: entry i is i for 0 to 21.
      indexMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
      linesPerPage = 0;
      oneValue = 1;
      // These are the four diagonal unit steps, in the order up-left, up-right, down-left,
      // down-right.
      dxTable = new int[]{-1, 1, -1, 1};
      dyTable = new int[]{-1, -1, 1, 1};
      // Directions 0 to 3 step up, right, left and down, with y growing downwards. backDirection
      // gives the opposite, 3 - d, so up pairs with down and right with left.
      dirDeltaX = new int[]{0, 1, -1, 0};
      dirDeltaY = new int[]{-1, 0, 0, 1};
      backDirection = new int[]{3, 2, 1, 0};
      swapOrder = new int[]{0, 1, 3, 2};
      identityOrder = new int[]{0, 1, 2, 3};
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
      // menuScreen is created last and holds this instance. It is static, so a later MainGame
      // replaces it.
      menuScreen = new MenuScreen(this);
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
      graphics.setTouchRegions(x, y, w, h);
      // This call comes after setTouchRegions, so input receives the Graphics region arrays as
      // they stand after that call.
      input.setRegions(Graphics.regionX, Graphics.regionY, Graphics.regionW, Graphics.regionH);
   }

   /**
    * Slots 0 to 8 are written, so each array needs at least nine entries. The key map is set first
    * through loadPalette. Slots 1 to 5 are placed relative to the right edge, so they follow the
    * screen width.
    */
   public static void layoutButtons(int[] x, int[] y, int[] w, int[] h) {
      loadPalette();
      int screenHeight = Graphics.screenHeight;
      x[0] = 67;
      y[0] = androidx.activity.d_2.a(screenHeight, -100, 15, 18);
      h[0] = 130;
      w[0] = 130;
      int screenWidth = Graphics.screenWidth;
      x[1] = screenWidth - 42;
      y[1] = androidx.activity.d_2.a(screenHeight, -143, 15, 28);
      w[1] = 37;
      h[1] = 47;
      x[2] = screenWidth - 115;
      y[2] = androidx.activity.d_2.a(screenHeight, -68, 15, 16);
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

   public static void loadPalette() {
      // Code 3 appears twice, at positions 4 and 7, so both entries map to the same key.
      int[] keys = new int[]{5, 7, 0, 11, 3, 1, 9, 3};
      input.setKeyMap(keys);
   }

   public static void drawBorders() {
      drawTiledFrame(43, 72, 4, 14, 9);
      drawTiledFrame(43, 72, 220, 14, 4);
   }

   // removes the first occurrence of id from the sprite's id list, shifting the rest down
   public static void removeEntry(int id, SpriteState sprite) {
      // Only the first frameIndex entries of offsetsX are in use. When id is not among them, index
      // becomes -1 and the sprite is left unchanged, which also covers an empty list.
      int index = 0;

      while(true) {
         if(index >= sprite.frameIndex) {
            index = -1;
            break;
         }

         if(sprite.offsetsX[index] == id) {
            break;
         }

         ++index;
      }

      if(index >= 0 && index < sprite.frameIndex) {
         // Each step pulls the next entry down and zeroes its old slot, so the freed last slot
         // ends at 0. With offsetsX [4, 7, 9] and frameIndex 3, removing 7 gives [4, 9, 0] and
         // frameIndex 2.
         for(; index < sprite.frameIndex - 1; ++index) {
            sprite.offsetsX[index] = sprite.offsetsX[index + 1];
            sprite.offsetsX[index + 1] = 0;
         }

         sprite.frameIndex = (short)(sprite.frameIndex - 1);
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
            res.drawAnimFrame(imageId, part.frameIndex, x + part.offsetX, y + part.offsetY, part.anchor);
         } else {
            byte flags = part.flags;
            // Bit 8 is tested first, so a part with both 8 and 2 set draws its explicit source
            // rectangle and its frame index is ignored.
            if((flags & 8) != 0) {
               res.drawRegion(imageId, part.srcX, part.srcY, part.width, part.height, x + part.offsetX, part.offsetY + y, part.anchor);
            } else if((flags & 2) == 0) {
               Bitmap2 bitmap = res.getFrameImage(imageId, part.anchor);
               Assets.renderer.drawFrame(bitmap, part.frameIndex, part.width, part.height, x + part.offsetX, y + part.offsetY);
            } else {
               // Frames are stacked vertically here. Frame 3 of a part 20 pixels high starts at
               // source y 60.
               res.drawRegion(imageId, 0, part.frameIndex * part.height, part.width, part.height, x + part.offsetX, part.offsetY + y, part.anchor);
            }
         }
      }

   }

   /**
    * Same shift as removeEntry, but on offsetsY, bounded by frameCount and addressed by position.
    * index must not be negative, and an index at or past frameCount changes nothing. With offsetsY
    * [3, 5, 8] and frameCount 3, removeAt(0) gives [5, 8, 0] and frameCount 2.
    */
   public static void removeAt(int index, SpriteState sprite) {
      if(index < sprite.frameCount) {
         for(; index < sprite.frameCount - 1; ++index) {
            sprite.offsetsY[index] = sprite.offsetsY[index + 1];
            sprite.offsetsY[index + 1] = 0;
         }

         sprite.frameCount = (short)(sprite.frameCount - 1);
      }
   }

   public static void drawIcon(int x, int y) {
      Bitmap2 bitmap = res.getImage(3);
      // (tickCount & 3) >> 1 gives 0, 0, 1, 1 as the tick count rises, so the icon shifts right by
      // one pixel every two ticks.
      graphics.drawImageRegion(bitmap, 20, 0, 20, 34, x + ((3 & GameUtil.tickCount) >> 1), y);
   }
}
