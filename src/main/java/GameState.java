/**
 * Holds the game's shared state as static fields, so every reader and writer sees one copy. The
 * initializers below are the values at class load.
 */
public final class GameState {
    public static int elapsed = 0;
    public static int textKeyDelay = 0;
    /**
     * One counter per row of Tables.menus, 18 in all. Reading the length loads Tables first.
     */
    public static int[] cursors = new int[Tables.menus.length];
    /**
     * This field and the others given -1 differ from Java's default of 0, so setting them to 0
     * does not restore their start state.
     */
    public static int lastKey = -1;
    public static int tick = 0;
    public static short fadeStep;
    public static boolean unsupportedKeyPressed;
    public static boolean paused;
    public static boolean soundOn;
    public static byte currentSong = -1;
    public static int recordIndex = -1;
    public static boolean gameOver;
    public static int inputIndex;
    public static short posY;
    public static byte direction;
    public static byte lives;
    public static int speed;
    public static boolean isLoading;
    public static int selectedItem = -1;
    public static boolean vibrate;
    /**
     * Music, sound effects and touch start enabled. Every other boolean here starts false.
     */
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
    public static boolean touchEnabled = true;
    public static boolean isMenu;
    public static int levelIndex;
    public static byte phase;
    public static int animFrame;
    public static byte spawnDelay;
    public static int timer;
    public static int width;
    public static int delay;
    public static int jumpCount;
    public static int maxHeight;
    public static int deathCount;
    public static byte input;
    public static int bestScore;
    public static int hitCount;
    public static int progress;
    public static byte diffLevel;
    public static byte tileType;
    public static int cursor = -1;
    public static byte flagBits;
    public static int startX;
    public static int coinCount;
    public static int energy;
    public static short lastX;
    public static short moveSpeed;
    public static short keyId = -1;
    public static short fallSpeed;
    public static boolean mirrored;
    public static boolean bossAlive;
    public static int bossIndex = -1;
    public static byte weapon;
    public static byte volume = 0;
    public static byte cameraMode = 0;
    public static int jumpTimer;
    public static int itemTimer;
    public static int bullets;
    public static int totalTime;
    public static int wave;
    public static int lineCount;
    public static int combo;
    public static int volumeLevel;
    public static boolean exitFlag;
    public static byte[] soundTable = {1, 1, 0, 0, -1, -1};
    public static byte slotCursor;
    public static byte jointIdx;
    public static SpriteItem scene;
    public static byte nodeType;
    public static boolean keyHeld;
    public static int health;
    public static int oldState;
    public static int uiState;
    public static int yCursor;
    public static int ePos;
    public static int queueSize;
    public static byte qFlag;
    public static int pulse;
    /**
     * frameTable starts null, as does scene above, until something assigns them.
     */
    public static short[] frameTable;
    public static byte sheet;
    public static byte bRow;
    public static byte aFlag;
    public static int fired;
    public static byte hitFlag;
    public static byte gravity;
    public static byte eFlag;
    public static byte keyIndex = -1;
    public static short bonus;
    public static int killCount;
    public static int offset;
    public static short iconX;
    public static short nodeX;
    public static short anchorX;
    public static short jumpY;
    public static int fallTime;
    public static int menuIndex;
    public static int xOffset;
    public static short hudX;
    public static short cellX;
    /** Handle of the repeating text scroll event, -1 when none. */
    public static int sfxHandle = -1;
    public static int idleTimer = -1;
    public static boolean dialogOpen;
    public static int levelId = -1;
    public static int previousKey = -1;
    public static boolean oFlag;
    public static boolean pFlag;
    public static boolean iFlag;
    public static int pauseTick;
    public static int touchedCell;
    /**
     * Fields below come from GameEngine's readers. The star indexes have no writer: they are the
     * control numbers the layer data gives those controls, the same in every layer that has them.
     * Layers 5, 7, 45, 46, 47 and 54: dScroll 3, hScroll 4, scrollTrack 5 (rows 0..2 and the text
     * at 0 stay free). Layer 48: t2 1, t3 2. Layer 40: ownerIndex 0, cursorHome 1, hTab 2, oTab 3.
     * Layer 59: timerTarget 0 (lives), activeTimer 1 (score).
     */
    public static int dScroll = 3;
    public static int hScroll = 4;
    public static int scrollTrack = 5;
    public static int t2 = 1;
    public static int t3 = 2;
    public static int ownerIndex = 0;
    public static int cursorHome = 1;
    public static int hTab = 2;
    public static int oTab = 3;
    public static int timerTarget = 0;
    public static int activeTimer = 1;
    public static int activeSlot = -1;
    public static int blockIndex;
    public static short cancelArg;
    public static short confirmArg;
    public static short cancelTarget = -1;
    public static short confirmTarget = -1;
    public static boolean confirmed;
    public static boolean confirmedOnce;
    public static boolean creatingProfile;
    public static boolean detailFlag;
    public static boolean dismissed;
    public static boolean dismissed2;
    /** Set when a game starts, so its first frame shows the instructions. */
    public static boolean dismissed3;
    public static boolean hasTimer;
    public static boolean linkMoved;
    public static boolean markerDirty;
    public static boolean pendingBlock;
    public static boolean platformOk;
    public static boolean queued;
    public static boolean queuedState2;
    /** One-time tips start pending. */
    public static boolean menuTipPending = true;
    public static boolean resumeFlag = true;
    public static boolean lockFlag = true;
    public static short[] listValues;
    public static Widget scrollTarget;
    public static byte detailMax;
    public static byte detailStart;
    public static byte detailTotal;
    public static byte pendingUse2;
    public static byte stageIndex;
    public static byte stageSub;
    public static byte stageSlot;
    public static byte stepCountA;
    public static byte stepCountB;
    public static byte slotIndex;
    public static byte dialogKind;
    public static byte screenType;
    public static byte screenTypeSaved;
    public static byte screenP;
    public static byte screenR;
    public static byte subMode;
    /** Layer of the placed marker, 51 and up; -10 when none is placed. */
    public static byte rotation = -10;
    public static int dialogType;
    public static int dialogX;
    public static int screenX;
    public static int screenA;
    public static int pendingLeftKey;
    public static int pendingRightKey;
    public static int pendingText;
    public static int menuId;
    public static int menuId2;
    public static int resultCode;
    public static int lookupA;
    public static int lookupB;
    public static int lookupC;
    public static int lookupD;
    public static int firstPage;
    public static int lastPage;
    public static int returnCursor;
    public static int returnMenuId;
    public static int rowTarget;
    public static int recoveryBase;
    public static int lockedValue;
    public static int loadCursor;
    public static short savedScreen;
    public static short previousScreen2;
    public static short screenId;
    public static short pendingCancel;
    public static short pendingCancelArg;
    public static short pendingConfirm;
    public static short pendingConfirmArg;
    public static short pendingKind;
    public static short pendingScreenArg;
    public static short pendingScreen = -1;
    public static int pendingSlot = -1;
    public static int pendingValue = -1;
    public static int queuedState = -1;
    /** Timer handles; -1 means none is held. slotA is the mini-game's event-81 timer. */
    public static int timerId = -1;
    public static int timerId2 = -1;
    public static int slotA = -1;
    public static int slotB = -1;
    public static int timerL = -1;
    public static int timerK = -1;
    /**
     * Today's date (day of month, month 0..11, year) and weekday 1..7, set by
     * GameCalendar.refresh. monthOffset and yearOffset shift the shown month and year.
     */
    public static int dayOfMonth;
    public static int month;
    public static int year;
    public static int weekday;
    public static int monthOffset;
    public static int yearOffset;
}
