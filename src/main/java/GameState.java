/**
 * Holds the game's shared state as static fields, so every reader and writer sees one copy. The
 * initializers below are the values at class load.
 */
public final class GameState {
    public static int elapsed = 0;
    public static int textKeyDelay = 0;
    /**
     * One counter per row of Tables.layouts, 18 in all. Reading the length loads Tables first.
     */
    public static int[] stepCounts = new int[Tables.layouts.length];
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
    public static short posX;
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
    public static short keyId;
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
    public static byte mode;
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
    public static int gTick;
}
