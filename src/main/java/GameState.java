/**
 * Holds the program's shared mutable state as public static fields with no methods, so any class
 * reads and writes them directly and every other user sees a change at once. Initializers run when
 * the class is first used, and cursors is sized at that moment from Tables.menus. Fields without
 * an initializer start at Java's defaults of 0, false or null. Many handle, index and key fields
 * start at -1, and markerLayer starts at -10. No field is guarded, so each writer must keep values
 * in the range their readers use.
 */
public final class GameState {
    public static int elapsed = 0;
    public static int textKeyDelay = 0;
    /**
     * One counter per row of Tables.menus, 18 in all. Reading the length loads Tables first.
     */
    public static int[] cursors = new int[Tables.menus.length];
    public static int lastKey = -1;
    public static int tick = 0;
    public static short fadeStep;
    public static boolean unsupportedKeyPressed;
    public static boolean paused;
    public static boolean soundOn;
    /**
     * A byte, so a song number here must lie in -128..127.
     */
    public static byte currentSong = -1;
    public static int recordIndex = -1;
    public static boolean unsupportedWidth;
    public static int inputIndex;
    public static short posY;
    public static byte direction;
    public static byte lives;
    public static int speed;
    public static boolean isLoading;
    public static int selectedItem = -1;
    public static boolean vibrate;
    /**
     * Music, sound effects and touch start enabled. Every other boolean in this class starts
     * false, except the three tip flags further down.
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
    /**
     * This is a different field from SoundPlayer.volumeLevel, which starts at 2 and is the value
     * playSound tests for 0. Writing this one leaves that one unchanged.
     */
    public static int volumeLevel;
    public static boolean exitFlag;
    public static byte[] soundTable = {1, 1, 0, 0, -1, -1};
    public static byte answerChoice;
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
    public static int textScrollTimer = -1;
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
     * Layers 5, 7, 45, 46, 47 and 54: upArrow 3, downArrow 4, scrollThumb 5 (rows 0..2 and the
     * text at 0 stay free). Layer 48: messageUpArrow 1, messageDownArrow 2. Layer 40:
     * editorOption 0, editorTab 1, nameField 2, numberField 3. Layer 59: livesCell 0, scoreCell 1.
     */
    public static int upArrow = 3;
    public static int downArrow = 4;
    public static int scrollThumb = 5;
    public static int messageUpArrow = 1;
    public static int messageDownArrow = 2;
    public static int editorOption = 0;
    public static int editorTab = 1;
    public static int nameField = 2;
    public static int numberField = 3;
    public static int livesCell = 0;
    public static int scoreCell = 1;
    public static int pauseMenuId = -1;
    public static int pauseCursor;
    public static short cancelArg;
    public static short confirmArg;
    public static short cancelTarget = -1;
    public static short confirmTarget = -1;
    public static boolean confirmed;
    public static boolean dismissTimerStarted;
    public static boolean creatingProfile;
    public static boolean editorTipPending;
    public static boolean pauseAfterMessage;
    public static boolean softKeysDeferred;
    /** Set when a game starts, so its first frame shows the instructions. */
    public static boolean instructionsPending;
    public static boolean hasTimer;
    public static boolean linkMoved;
    public static boolean markerDirty;
    public static boolean planFinished;
    public static boolean platformOk;
    public static boolean interruptionQueued;
    public static boolean pauseQueued;
    /** One-time tips start pending. */
    public static boolean menuTipPending = true;
    public static boolean topicTipPending = true;
    public static boolean categoryTipPending = true;
    /**
     * Null until assigned, so a reader must run after some writer has set it.
     */
    public static short[] listValues;
    public static Widget markerTarget;
    public static byte visibleRows;
    public static byte listRow;
    public static byte listSize;
    public static byte listIndex;
    public static byte calendarWeek;
    public static byte calendarDay;
    public static byte calendarSlot;
    public static byte dayListRow;
    public static byte dayListTop;
    public static byte pageLayer;
    public static byte dialogKind;
    public static byte messageType;
    public static byte pausedMessageType;
    public static byte deferredLeftCode;
    public static byte deferredRightCode;
    public static byte subMode;
    /** Layer of the placed marker, 51 and up; -10 when none is placed. */
    public static byte markerLayer = -10;
    public static int dialogLeftKey;
    public static int dialogRightKey;
    public static int deferredLeftKey;
    public static int deferredRightKey;
    public static int pendingLeftKey;
    public static int pendingRightKey;
    public static int pendingText;
    public static int menuId;
    public static int dialogText;
    public static int messageText;
    public static int pageTitle;
    public static int pageBody;
    public static int backgroundFrame;
    public static int pageFrame;
    public static int firstPage;
    public static int lastPage;
    public static int returnCursor;
    public static int returnMenuId;
    public static int rowLayer;
    public static int listTop;
    public static int pickedDay;
    public static int loadCursor;
    public static short savedScreen;
    public static short pausedSavedScreen;
    public static short pausedScreen;
    public static short pendingCancel;
    public static short pendingCancelArg;
    public static short pendingConfirm;
    public static short pendingConfirmArg;
    public static short pendingKind;
    public static short pendingScreenArg;
    /**
     * Same type as the BaseCanvas screen fields. If its starting -1 were copied into
     * BaseCanvas.currentScreen, it would reach the default of every dispatch switch and run
     * nothing.
     */
    public static short pendingScreen = -1;
    public static int pendingSlot = -1;
    public static int presetIndex = -1;
    public static int queuedState = -1;
    /** Timer handles; -1 means none is held. roundTimer is the mini-game's event-81 timer. */
    public static int messageTimer = -1;
    public static int noticeTimer = -1;
    public static int roundTimer = -1;
    public static int slotB = -1;
    public static int repeatTimer = -1;
    public static int repeatDelayTimer = -1;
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
