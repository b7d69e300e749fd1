/*
 * Runs a tile-map puzzle game on a 101 by 80 pixel screen: one thread loops in run, reading input,
 * advancing the numbered state that is current and repainting, while paint copies the off-screen
 * frameImage to the display. Almost all state is static, so loadLevel and resetLevel fill
 * mapTiles, the two tiled layers and the actor lists, and updateGame, movePlayer and isWalkable
 * then read and change them each frame. Scripted sequences go through a four-array command stack
 * that runScriptStep takes one entry at a time, and player input is discarded while any entry
 * remains. Best times and the score live in varValues and totalScore; saveGame writes them to
 * record 0 and the constructor reads them back through loadSave.
 */
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.TiledLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    private static final int ITEM_LIMIT = 17;
    /**
     * The screen is 101 by 80 pixels; the drawing code writes these sizes as literals instead of
     * reading these fields.
     */
    public static final int SCREEN_WIDTH = 101;
    public static final int SHOW_TIME_LIMIT = 50;
    public static final int SCREEN_HEIGHT = 80;
    private static final int PHASE_MASK = 64;
    private static final int TILE_SIZE = 16;
    public static final int NEAR_RANGE = 122;
    public static final int CENTER_X_OFFSET = 42;
    public static final int CENTER_Y_OFFSET = 32;
    public static final int CELL_SIZE = 6;
    private static final int UI_PAD = 7;
    private static final int HUD_GAP = 5;
    private static final int ACTOR_RADIUS = 35;
    private static final int SCREEN_WIDTH_ALT = 101;
    private static final int SCREEN_HEIGHT_ALT = 80;
    public static final int OVERLAY_COLOR = -16777156;
    public static final int NO_VALUE = -1;
    private static final int LOGO_DELAY = 2000;
    private static final int MENU_DELAY = 3000;
    private static final int FRAME_DELAY = 1000;
    /**
     * Target length of one play frame in milliseconds; state 6 of run sleeps off whatever part of
     * it updateGame and the repaint did not use.
     */
    private static int FRAME_TIME = 50;
    private static final int MAX_SLOTS = 10;
    private static final int STATE_INTRO = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_LEVEL_SELECT = 2;
    private static final int STATE_PLAY = 3;
    private static final int STATE_PAUSE = 4;
    private static final int STATE_WIN = 5;
    private static final int STATE_LOSE = 6;
    private static final int STATE_CUTSCENE = 7;
    private static final int STATE_TEXT = 8;
    private static final int STATE_FADE = 9;
    private static final int STATE_TITLE = 10;
    private static final int STATE_OPTIONS = 11;
    private static final int STATE_GAME_OVER = 66;
    private static final int STATE_SAVE = 77;
    private static final int STATE_LOAD = 88;
    private static final int STATE_RESULT = 99;
    public static final int CMD_NONE = 0;
    public static final int CMD_MOVE = 1;
    public static final int CMD_WAIT = 2;
    public static final int CMD_OPEN = 3;
    public static final int CMD_CLOSE = 4;
    public static final int CMD_TALK = 5;
    public static final int CMD_ATTACK = 6;
    public static final int CMD_USE = 7;
    public static final int CMD_TAKE = 8;
    public static final int CMD_DROP = 9;
    public static final int CMD_SPAWN = 10;
    public static final int CMD_SET = 11;
    public static final int CMD_SHOW = 12;
    public static final int CMD_END = 13;
    private static final int DIR_COUNT = 3;
    private static final int ACTOR_KIND_DOOR = 4;
    private static final int ACTOR_KIND_SWITCH = 6;
    private static final int ACTOR_KIND_TRIGGER = 8;
    private static final int ACTOR_KIND_ENEMY = 12;
    private static final int ACTOR_KIND_ITEM = 13;
    private static final int ACTOR_KIND_EXIT = 14;
    private static final int ACTOR_KIND_KEY = 15;
    private static final int ACTOR_KIND_GATE = 16;
    private static final int ACTOR_KIND_SIGN = 17;
    private static final int ACTOR_KIND_PLAYER = 18;
    private static final int EVT_CHANGE_DIR = 21;
    private static final int EVT_SPEAK = 22;
    private static final int EVT_SPAWN = 23;
    private static final int EVT_REMOVE = 24;
    private static final int EVT_FLAG = 25;
    private static final int EVT_WAIT = 26;
    private static final int EVT_SHAKE = 27;
    private static final int EVT_SOUND = 28;
    private static final int EVT_MOVE = 29;
    private static final int EVT_TELEPORT = 30;
    private static final int EVT_SCORE = 31;
    private static final int EVT_DOOR = 32;
    private static final int EVT_TILE = 33;
    private static final int EVT_TEXT = 34;
    private static final int EVT_CAMERA = 35;
    private static final int EVT_FADE = 36;
    private static final int EVT_END = 37;
    private static final int TILE_EMPTY_START = 50;
    private static final int TILE_FLOOR = 51;
    private static final int TILE_WALL = 52;
    private static final int TILE_DOOR = 53;
    private static final int TILE_KEY = 54;
    private static final int TILE_STAIRS = 55;
    private static final int TILE_LIMIT = 56;
    private static final int TILE_SWITCH = 57;
    private static final int TILE_SPIKE = 58;
    private static final int TILE_WATER = 59;
    private static final int TILE_HOLE = 60;
    private static final int TILE_ICE = 61;
    private static final int TILE_MARK = 62;
    private static final int TILE_GOAL = 63;
    private static final int DEFAULT_SEED = 146;
    private static String[] menuTexts;
    private static String[] levelNames;
    private static PhantomMansion midlet;
    private static Display display;
    /**
     * All drawing goes into this 101 by 80 off-screen image through frameGraphics, and paint
     * copies it to the screen with one drawImage, shifted sideways by shakeOffset.
     */
    private static Image frameImage;
    public static Graphics frameGraphics;
    private static final int ROW_HEIGHT = 25;
    private static final int LINE_SPACING = 7;
    private static final int TEXT_BOX_Y = 42;
    private static final int TEXT_BOX_PAD = 2;
    private static final int TEXT_BOX_WIDTH = 40;
    private static final int TEXT_LINE_GAP = 10;
    private static final int BORDER_SIZE = 8;
    private static final int BORDER_HALF = 8;
    private static final int MARGIN = 7;
    private static final int BUTTON_GAP = 6;
    private static final int BUTTON_HEIGHT = 23;
    private static final int BUTTON_WIDTH = 16;
    private static final int COLOR_FRAME = -16777156;
    private static final int COLOR_FRAME_ALT = -16777156;
    private static final int SPRITE_FRAMES = 4;
    private static final int ANIM_SPEED = 10;
    /**
     * Zero means no timer is armed; otherwise run calls checkTimer on every pass, and the state
     * switches to nextState once the clock passes this time.
     */
    private static long timerDeadline = 0L;
    private static long lastFrameTime;
    /**
     * HUD slide: hintTimer counts frames of rest, bobStep is the change applied to bobOffset each
     * frame (7, -7 or 0), and bobOffset, from 0 to 42, is how far the HUD images have slid onto
     * the screen.
     */
    private static int hintTimer;
    private static int bobStep;
    private static int bobOffset;
    private static int fontOffset = 0;
    /**
     * Counts frames down from 10 between increments of levelTime.
     */
    private static int timeTicks;
    /**
     * state selects the branch in run, paint and handleInput; setState copies the old value into
     * prevState so a panel can return to it, and nextState is where timers, fades and text waves
     * go when they finish.
     */
    private static int state;
    private static int prevState;
    private static int nextState;
    private static boolean repaintPending;
    /**
     * Set by pushActor when the player starts a step and cleared by moveEnemy when the enemy is
     * free to act, so the enemy answers each player step once.
     */
    public static boolean playerMoved;
    public static boolean controlsReversed;
    /**
     * Set by trigger kind 6 and cleared by trigger kind 8 and by resetLevel.
     */
    public static boolean keepWalking;
    /**
     * A previousLevel of -1 marks a new game, which makes state 5 run introScript; when level 0
     * loads after another level, the player is placed below the door linked to previousLevel.
     */
    private static int previousLevel;
    private static int currentLevel;
    /**
     * The three blocks of one level: levelData starts with width and height bytes followed by one
     * tile byte per cell, row by row; actorData has seven bytes per entry, and eventData three
     * bytes per entry after one leading byte.
     */
    private static byte[] levelData;
    private static byte[] actorData;
    private static byte[] eventData;
    private static int mapWidth;
    private static int mapHeight;
    private static final int UNUSED_LIMIT = 6;
    /**
     * Current tile of each cell at index x + mapWidth * y; setTile keeps it in step with the tiled
     * layers.
     */
    private static byte[] mapTiles;
    /**
     * One cell blinking between two tiles, driven by updateGame while tileAnimTimer counts down
     * from 6.
     */
    private static int animTileA;
    private static int animTileB;
    private static int animX;
    private static int animY;
    private static int tileAnimTimer;
    private static int levelTime;
    private static int skullsNeeded;
    private static int skullsCollected;
    /**
     * Per-level string from tutorial.dat; it is shown when the player walks up into tile 50 and
     * serves as the template for the time summary of command 101.
     */
    private static String tutorialText;
    private static int varCount = 36;
    /**
     * Level index whose entry loads endingScript; the continue option sends the player from this
     * level back to level 0.
     */
    private static int lastSlot = 1;
    private static int totalScore;
    /**
     * One best time per level index, 0 meaning not yet cleared; saveGame and loadSave write and
     * read all 36 entries.
     */
    private static int[] varValues = new int[varCount];
    /**
     * True when the first save could not be written; saveGame then returns at once, and starting a
     * new game first shows menuTexts[21].
     */
    private static boolean saveFailed;
    private static boolean hasSavedGame;
    /**
     * Becomes true on every entry to state 6, which adds the continue choice to the title menu and
     * lets continue resume the loaded level.
     */
    private static boolean continueEnabled;
    private static final int pauseFlagDummy = 30;
    // script command stack: each entry is (arg1, opcode, arg2, arg3)
    private static int[] cmdArg1Stack = new int[30];
    private static int[] cmdOpStack = new int[30];
    private static int[] cmdArg2Stack = new int[30];
    private static int[] cmdArg3Stack = new int[30];
    /**
     * Index of the top entry, -1 when empty; the top entry runs first, so loadScript stores a
     * script back to front to run it in byte order.
     */
    private static int cmdTop;
    /**
     * Frames that must pass before the next script step may run.
     */
    private static int cmdWait;
    /**
     * cameraX and cameraY are the map pixel at the top-left of the view; the camMin and camMax
     * fields bound them, and a camTargetX other than -1 makes updateGame scroll toward camTargetX
     * and camTargetY by camSpeed pixels per frame.
     */
    public static int cameraX;
    public static int cameraY;
    private static int camMinX;
    private static int camMinY;
    private static int camMaxX;
    private static int camMaxY;
    private static int camTargetX;
    private static int camTargetY;
    private static int camSpeed;
    /**
     * While true and no scroll is running, the camera is re-centred on the player after every
     * frame.
     */
    private static boolean followCamera;
    /**
     * shakeTime counts the frames of a screen shake, and shakeOffset is the sideways shift paint
     * applies during it.
     */
    private static int shakeTime;
    private static int shakeOffset;
    /**
     * While non-null, updateGame does nothing but update this actor each frame.
     */
    public static ImageOffsets targetActor;
    private static boolean actorsFrozen = false;
    /**
     * Frames during which updateGame does nothing after the blink, scroll and targetActor checks;
     * set by script command 102.
     */
    public static int pauseTimer;
    /**
     * The actor whose destination cell is marked, the pixel origin of that cell for paint, and its
     * map index, -1 when nothing is selected.
     */
    private static ImageOffsets selectedActor;
    private static int selectPixelX;
    private static int selectPixelY;
    private static int selectedIndex;
    /**
     * Lets static methods such as setProgress reach repaintNow.
     */
    private static GameCanvas instance;
    /**
     * Blocks read from res.dat: holeCells holds cell offsets, less 48, for command 109, and the
     * two scripts are byte streams in the four-byte format of loadScript.
     */
    private static byte[] holeCells;
    private static byte[] introScript;
    private static byte[] endingScript;
    private static final int MAX_LIVES = 2;
    private static final int MAX_HINTS = 10;
    private static final int MAX_LEVEL_TEXT = 18;
    /**
     * Whether the results screen adds the line about a beaten best time.
     */
    private static boolean showTimeInfo = true;
    private static int maxTextLines = 6;
    /**
     * Up to six lines for the wave text of state 88: each character has an offset in textWaves
     * that starts at a negative multiple of 8 and rises by 8 every tick until it is 0.
     */
    private static char[][] textLines = new char[maxTextLines][];
    private static int[][] textWaves = new int[maxTextLines][];
    private static int textCount = 0;
    private static final int DIR_UP_MARK = 8;
    private static final int NULL_TILE = 91;
    private static final int START_FLAG = 1;
    private static final int HUD_HEIGHT = 24;
    private static final int HUD_TOP = 52;
    private static final int HUD_ROWS = 5;
    /**
     * Tick counts that the two title blinkers step through in a cycle; each starts at index -1, so
     * its first toggle loads index 0.
     */
    private static final byte[] blinkDurations = new byte[]{1, 1, 1, 2, 3, 10};
    private static final int HUD_COLS = 6;
    private static final int HUD_OFFSET = 146;
    private static final int VOID_TILE = 32;
    private static final int HUD_WIDTH_PX = 20;
    private static final int HUD_ICON_SIZE = 19;
    private static int[] blinkIndex = new int[]{-1, -1};
    private static int[] blinkTimer = new int[]{0, 0};
    private static boolean[] blinkState = new boolean[]{false, false};
    /**
     * titleX slides from 91 down to 0; titleHold is -1 while sliding, then counts 10 ticks down
     * before the title menu opens.
     */
    private static int titleX;
    private static int titleHold;
    private static final int SPEED_BASE = 10;
    private static final int SPEED_MIN = 1;
    private static final int SPEED_MAX = 5;
    int offset = 0;
    private static final int BAR_X = 13;
    private static final int BAR_Y = 11;
    private static final int BAR_W = 11;
    private static final int BAR_H = 4;
    /**
     * Set by the map key so that paint draws the minimap over the open panel; drawMap clears it.
     */
    private static boolean minimapPending = false;
    /**
     * Minimap window: pixel origin, size in cells and first map cell shown; drawMap sets them and
     * drawActor reads them.
     */
    private static int viewX;
    private static int viewY;
    private static int viewW;
    private static int viewH;
    private static int viewTileX;
    private static int viewTileY;
    private static final int TEXT_MAX_LINES = 5;
    /**
     * Held items in order of pickup, drawn by drawSkullBar; the last entry is the one popItem
     * returns.
     */
    private static int[] itemStack = new int[5];
    private static int itemCount = 0;
    /**
     * mapLayer holds overlayLayer, which gets tiles 56 and up, and eventLayer holds baseLayer,
     * which gets the rest; paint draws eventLayer under the actors and mapLayer over them.
     */
    private static LayerManager mapLayer;
    private static LayerManager eventLayer;
    private static TiledLayer overlayLayer;
    private static TiledLayer baseLayer;
    private static final int LEVEL_COUNT = 20;
    private static BitmapFont font;
    private static final byte[] unusedPair = new byte[]{3, 11};
    public static final int MAX_FRAMES = 21;
    private static Image titleImage;
    private static Image titleBarImage;
    private static Image titleIconImage;
    private static Image titleBarFillImage;
    private static Image tileImage;
    private static Image wallTileImage;
    private static Image cursorImage;
    public static Image[] frames;
    private static Image mapTilesImage;
    private static Image actorImage;
    private static Image counterImage;
    private static Image skullImage;
    private static Image skullBarImage;
    private static Image bannerImage;
    private static Image bannerImage2;
    private static Image hudImage;
    /**
     * Map read from res.dat for command 115; that command points mapTiles at this array itself, so
     * setTile calls made after it write into initialMap.
     */
    private static byte[] initialMap;
    private static ResourceReader resourceFile;
    private static final int unusedFour = 4;
    private static final int unusedFortyThree = 43;
    private static final int unusedNinetyThree = 93;
    private static final int unusedEight = 8;
    /**
     * loadBarImage is the gradient drawn by paint in state 0, and progressValue, which runs up to
     * 64, sets how much of its 93 pixels is shown.
     */
    private static Image loadBarImage;
    private static int progressValue = 0;
    private static final int unusedTwenty = 20;
    /**
     * A fixed cycle of 20 values from 1 to 9 that nextRandom hands out in order, so the sequence
     * is the same on every run.
     */
    private static final int[] randomTable = new int[]{6, 1, 2, 7, 5, 4, 8, 5, 9, 7,
            8, 3, 4, 1, 2, 1, 9, 4, 9, 3};
    private static int randomIndex = -1;
    private static final int DOOR_MAX = 50;
    /**
     * All 50 actors are made once; entries below activeStart come from the level's actorData and
     * are searched as fixed actors, while entries from activeStart up come from eventData or
     * scripts and can be removed.
     */
    private static ImageOffsets[] actors;
    private static int actorCount = 0;
    public static int activeStart;
    private static final int SKULL_MAX = 9;
    /**
     * Typed views of the same actor objects, filled by createActor by kind and kept in step by
     * removeActor; each has its own count and capacity.
     */
    public static ImageOffsets[] skullActors;
    public static int skullCount;
    private static final int ACTOR_MAX = 50;
    public static ImageOffsets[] doorActors;
    public static int doorCount;
    private static final int TRIGGER_MAX = 25;
    public static ImageOffsets[] triggerActors;
    public static int triggerCount;
    private static final int MONSTER_MAX = 10;
    public static ImageOffsets[] monsterActors;
    public static int monsterCount;
    /**
     * The player and enemy live outside actors; hasEnemy tells whether the level's eventData
     * placed an enemy.
     */
    public static ImageOffsets player;
    public static ImageOffsets enemy;
    public static boolean hasEnemy;
    private static final int SHOW_ICON_A = 3;
    private static final int SHOW_ICON_B = 3;
    private static final int FADE_TARGET = 51;
    private static final int FADE_STEP = 40;
    /**
     * Fade bar sizes in pixels and their direction, 1 for closing and -1 for opening; stepFade
     * moves them 3 pixels per step.
     */
    private static int fadeX;
    private static int fadeY;
    private static int fadeDir;
    /**
     * Worker thread running run; stopRequested ends its loop.
     */
    Thread thread = null;
    boolean stopRequested;
    private static final int COLOR_RED = 16711680;
    private static final int COLOR_GREEN = 65280;
    private static final int COLOR_WHITE = 255;
    private static final int SND_NONE = 0;
    private static final int SND_STEP = 1;
    private static final int SND_HIT = 2;
    private static final int SND_PICK = 3;
    private static final int SND_DOOR = 4;
    private static final int SND_WIN = 5;
    private static final int SND_LOSE = 6;
    private static final int SND_MENU = 7;
    private static final int SND_SWITCH = 8;
    private static final int SND_COIN = 9;
    private static final int SND_SPELL = 10;
    private static final int SND_BOSS = 11;
    private static final int SND_TALK = 12;
    private static final int SND_ALARM = 13;
    private static final int SND_ERROR = 14;
    private static final int SND_RESERVED = 15;
    private static final int SND_ENEMY = 16;
    private static final int SND_FALL = 17;
    private static final int SND_CAST = 18;
    private static final int SND_EXIT = 19;
    private static final int MODE_NORMAL = 0;
    private static final int MODE_PUSH = 1;
    private static final int MODE_PULL = 2;
    private static final int MODE_FREE = 3;
    private static final int DIR_RIGHT = 0;
    private static final int DIR_DOWN = 1;
    private static final int DIR_LEFT = 2;
    private static final int DIR_DIAG = 3;
    private static final int ICON_A = 4;
    private static final int ICON_B = 5;
    private static final int ICON_C = 6;
    private static final int ICON_D = 7;
    private static final int ICON_E = 8;
    private static final int ICON_F = 9;
    private static final int ICON_G = 10;
    private static final int ICON_H = 11;
    private static final int ICON_I = 12;
    private static final int ICON_J = 13;
    private static final int ICON_K = 14;
    private static final int ICON_L = 15;
    private static final int ICON_M = 16;
    private static final byte[][] directions;

    static {
        // Each of the 50 actors is built once with its array index as id, and createActor and
        // removeActor only reuse them; the player and enemy get ids -1 and -2, and removeActor
        // treats -2 as the enemy.
        actors = new ImageOffsets[50];
        skullActors = new ImageOffsets[9];
        doorActors = new ImageOffsets[50];
        triggerActors = new ImageOffsets[25];
        monsterActors = new ImageOffsets[10];
        int i = 50;
        while (--i >= 0) {
            actors[i] = new ImageOffsets(i);
        }
        player = new ImageOffsets(-1);
        enemy = new ImageOffsets(-2);
        // Image.createImage with a width and height gives a mutable image, which is needed for
        // getGraphics to draw into it.
        frameImage = Image.createImage(101, 80);
        frameGraphics = frameImage.getGraphics();
        directions = new byte[][]{{0, -1}, // 0: up
                {1, 0}, // 1: right
                {0, 1}, // 2: down
                {-1, 0} // 3: left
        };
    }

    /**
     * Keeps the midlet and display, then reads record 0; without a readable record it clears
     * progress and writes a fresh save, and if that write fails, saveFailed blocks every later
     * save.
     */
    public GameCanvas(PhantomMansion midlet1, Display display1) {
        midlet = midlet1;
        display = display1;
        instance = this;
        hasSavedGame = loadSave();
        if (hasSavedGame) {
            saveFailed = false;
        } else {
            resetProgress();
            saveFailed = !saveGame();
        }
        clearTexts();
        shakeOffset = 0;
        shakeTime = 0;
        // State 0 loads the resources on the first pass of run.
        state = 0;
        repaintPending = false;
        continueEnabled = false;
    }

    /**
     * Releases the midlet and tells the platform it has ended.
     */
    public void exitGame() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Marks the cell the actor is moving into: the previous selection gets tile 52 back, and the
     * new cell is set to -1 while its pixel origin is kept for paint; e.g. nextTileX 3 and
     * nextTileY 2 give a cursor at pixels 48 and 32.
     */
    public static void selectActor(ImageOffsets actor) {
        if (selectedActor != null) {
            setTile(selectPixelX >> 4, selectPixelY >> 4, 52);
        }
        selectedActor = actor;
        int cellX = actor.nextTileX;
        int cellY = actor.nextTileY;
        selectPixelX = cellX << 4;
        selectPixelY = cellY << 4;
        selectedIndex = cellX + cellY * mapWidth;
        setTile(cellX, cellY, -1);
    }

    /**
     * Only clears the selection when this actor owns it, putting tile 52 on the actor's current
     * cell.
     */
    public static void deselectActor(ImageOffsets actor) {
        if (selectedActor == actor) {
            selectedActor = null;
            selectedIndex = -1;
            setTile(actor.tileX, actor.tileY, 52);
        }
    }

    // Executes the script command on top of the stack; returns false when the step must be repeated later.
    private static boolean runScriptStep() {
        // The entry is read but not popped here; each case either reaches the shared pop at the
        // end or handles the stack itself.
        int arg1 = cmdArg1Stack[cmdTop];
        int op = cmdOpStack[cmdTop];
        int arg2 = cmdArg2Stack[cmdTop];
        int arg3 = cmdArg3Stack[cmdTop];
        switch (op) {
            // Command 1 puts tile arg1 on cell (arg2, arg3).
            case 1:
                setTile(arg2, arg3, arg1);
                break;
            // Moves the player arg3 times in direction arg2, four frames apart; the entry stays on
            // the stack with a lower count until the last move pops it, and returning false lets
            // the rest of updateGame run in the same frame.
            case 100:
                movePlayer(arg2);
                if (--arg3 == 0) {
                    cmdTop--;
                } else {
                    cmdArg3Stack[cmdTop]--;
                }
                cmdWait = 4;
                return false;
            // Adds varValues from index 35 down to 1, index 0 being skipped by the > 0 test, and
            // splits the sum with 3600 and 60, e.g. 3725 gives 1, 2 and 5, for the tutorialText
            // template; the panel then opens in state 66.
            case 101: {
                int total = 0;
                int i = varCount;
                while (--i > 0) {
                    total += varValues[i];
                }
                int hours = total / 3600;
                int rest = total - hours * 3600;
                int minutes = rest / 60;
                int seconds = rest - minutes * 60;
                String[] reps = {"%hours%", "%minutes%", "%seconds%"};
                int[] vals = {hours, minutes, seconds};
                String studyTime = formatText(tutorialText, reps, vals);
                // Panel height fits seven lines of font height plus one pixel each, capped at the
                // 80-pixel screen.
                int height = (font.getHeight() + 1) * 7 + 1;
                if (height > 80) {
                    height = 80;
                }
                MenuPanel.open(studyTime, height, true, true);
                setState(66);
                break;
            }
            // Holds all updates for arg2 frames through pauseTimer.
            case 102:
                pauseTimer = arg2;
                break;
            // Scrolls back to the player at 6 pixels per frame, aimed 8 pixels higher than
            // clampCamera would.
            case 103:
                setCameraTarget(player.tileX, player.tileY, 6, -8);
                break;
            // Scrolls to cell (arg2, arg3) at 6 pixels per frame; updateGame does nothing else
            // until the scroll ends.
            case 104:
                setCameraTarget(arg2, arg3, 6, 0);
                break;
            case 105:
                actorsFrozen = !actorsFrozen;
                break;
            // Shakes the screen for arg2 frames.
            case 108:
                shakeTime = arg2;
                break;
            case 109: {
                boolean changed = false;
                int count = 2;
                // At most two entries of holeCells are applied per frame. arg2 is advanced in the
                // stack entry itself, so the step resumes where it stopped. Once holeCells is
                // exhausted, the loop writes nothing, and the step is popped below.
                for (; --count >= 0 && arg2 < holeCells.length; arg2++) {
                    // Each stored byte plus 48 is a map index, split by mapWidth into row and
                    // column, e.g. 50 on a 12-wide map is row 4, column 2.
                    int index = holeCells[arg2] + 48;
                    int row = index / mapWidth;
                    int col = index - mapWidth * row;
                    // The cell becomes tile 26 in mapTiles and cell 27 on baseLayer, and its
                    // overlay cell is set to 0.
                    mapTiles[index] = 26;
                    baseLayer.setCell(col, row, 27);
                    overlayLayer.setCell(col, row, 0);
                    cmdArg2Stack[cmdTop]++;
                    changed = true;
                }
                // Returning true with the entry left in place ends this frame and runs the step
                // again on the next one.
                if (changed) {
                    return true;
                }
                break;
            }
            case 110:
                // When an actor already occupies the spot, it starts to vanish and becomes
                // targetActor. The entry stays on the stack, and updateGame runs that actor until
                // targetActor is cleared before this step repeats.
                if (!tryInteract(actorById(arg2), false)) {
                    return true;
                }
                break;
            case 111: {
                // This makes every actor created after the level loaded (indices activeStart and
                // up) vanish, plus the enemy if present. It then waits 10 frames.
                int i = actorCount;
                while (true) {
                    i--;
                    if (i < activeStart) {
                        if (hasEnemy) {
                            enemy.startVanish();
                        }
                        cmdWait = 10;
                        cmdTop--;
                        return true;
                    }
                    actors[i].startVanish();
                }
            }
            // Toggles whether the camera follows the player.
            case 112:
                followCamera = !followCamera;
                break;
            case 113:
                player.setFacing(arg2);
                break;
            // Puts the player at cell (arg2, arg3).
            case 114:
                player.place(arg2, arg3, 2);
                break;
            // Swaps the whole map for initialMap and rebuilds both layers from it.
            case 115:
                mapTiles = initialMap;
                buildLayers();
                break;
            // Starts the player's fall and waits 25 frames before the next step.
            case 116:
                player.startFall();
                cmdWait = 25;
                break;
            // Same as 110 but with focus, so a vanishing or created actor becomes targetActor and
            // a placed tile blinks.
            case 120:
                if (!tryInteract(actorById(arg2), true)) {
                    return true;
                }
                break;
            default:
                break;
        }
        // Shared pop for steps finished in one frame; returning true ends updateGame for this
        // frame.
        cmdTop--;
        return true;
    }

    /**
     * Builds the command sequence for an actor's action; entries are pushed in reverse, because
     * the last pushed runs first.
     */
    public static void queueInteract(ImageOffsets actor) {
        if (actor.state == 14) {
            pushCommand(0, 110, actor.index, 0);
            return;
        }
        int fromX = actor.tileX;
        int fromY = actor.tileY;
        int toX;
        int toY;
        // The target is the actor's frame and timer cell, except for actions 3 and 67, where it is
        // the kind-10 actor whose carried equals frame; 67 is 3 plus 64, which tryInteract strips.
        if (actor.pendingKind != 3 && actor.pendingKind != 67) {
            toX = actor.frame;
            toY = actor.timer;
        } else {
            ImageOffsets linked = findActorByType(10, actor.frame);
            toX = linked.tileX;
            toY = linked.tileY;
        }
        boolean sourceVisible = isOnScreen(fromX, fromY);
        // With either end off screen the run order is: scroll to the target, wait 10 frames, act
        // with focus, wait 10 frames, scroll back to the player.
        if (!(sourceVisible && isOnScreen(toX, toY))) {
            pushCommand(6, 103, 0, 0);
            pushCommand(0, 102, 10, 0);
            pushCommand(0, 120, actor.index, 0);
            pushCommand(0, 102, 10, 0);
            pushCommand(6, 104, toX, toY);
        } else {
            pushCommand(0, 110, actor.index, 0);
        }
        // With the source also off screen, the camera first visits it and waits 10 frames; these
        // two entries go on top, so they run before the rest.
        if (!sourceVisible) {
            pushCommand(0, 102, 10, 0);
            pushCommand(6, 104, fromX, fromY);
        }
    }

    /**
     * Carries out an actor's action and stores in actor.target what runActorAction needs to undo
     * it; returns false when an occupant of the target cell was set vanishing instead, so command
     * 110 or 120 retries.
     */
    private static boolean tryInteract(ImageOffsets actor, boolean focus) {
        int value = actor.carried;
        int action = actor.pendingKind;
        int targetX = actor.frame;
        int targetY = actor.timer;
        // Values 64 and up act as their value minus 64, e.g. 67 acts as 3.
        if (action > 63) {
            action -= 64;
        }
        switch (action) {
            case 0: {
                ImageOffsets existing = findActorAt(targetX, targetY);
                if (existing != null) {
                    existing.startVanish();
                    if (focus) {
                        targetActor = existing;
                    }
                    return false;
                }
                ImageOffsets created = createActor(value, 0, targetX, targetY);
                // With no free slot, a target of -1 tells runActorAction there is nothing to
                // remove.
                if (created == null) {
                    actor.target = -1;
                    break;
                }
                created.startAppear();
                // The spawner and the spawned actor store each other's ids in savedValue.
                // runActorAction uses this link to make the spawned actor vanish, and
                // applyTrigger uses it from the other side.
                actor.target = created.index;
                created.target = actor.index;
                if (focus) {
                    targetActor = created;
                }
                break;
            }
            // Places tile value on the target cell; for values 35 and up an actor heading into
            // that cell is removed first. The old tile goes into target, and with focus the cell
            // blinks between the new and old tile.
            case 1:
                if (value >= 35) {
                    ImageOffsets existing = findActorAt(targetX, targetY);
                    if (existing != null) {
                        existing.startVanish();
                        if (focus) {
                            targetActor = existing;
                        }
                        return false;
                    }
                }
                actor.target = getTile(targetX, targetY);
                if (focus) {
                    setPendingTile(targetX, targetY, value, actor.target);
                }
                // Tile 55 becomes 54 when the counter has already reached skullsNeeded, the same
                // swap updateCounter makes once the last one is counted.
                if (value == 55 && skullsNeeded == skullsCollected) {
                    value = 54;
                }
                setTile(targetX, targetY, value);
                break;
            // Fills the connected region of the old tile, starting at the target, with value,
            // keeping the old tile for the undo.
            case 2: {
                int oldTile = getTile(targetX, targetY);
                actor.target = oldTile;
                floodFillTile(value, targetX, targetY, oldTile);
                break;
            }
            // The kind-10 actor whose carried equals frame takes this actor's timer as its frame,
            // and its old frame is kept in target.
            case 3: {
                ImageOffsets linked = findActorByType(10, targetX);
                actor.target = linked.frame;
                linked.frame = actor.timer;
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Starts a six-frame blink: updateGame shows animTileB on odd counts and animTileA on even
     * ones, so counts 5 to 0 end on animTileA.
     */
    public static void setPendingTile(int x, int y, int newTile, int oldTile) {
        animX = x;
        animY = y;
        animTileA = newTile;
        animTileB = oldTile;
        tileAnimTimer = 6;
    }

    /**
     * Undoes the action tryInteract carried out, using the value it stored in target; here
     * pendingKind is not reduced by 64, so values of 64 and up reach the default case.
     */
    public static void runActorAction(ImageOffsets actor) {
        int action = actor.pendingKind;
        int targetX = actor.frame;
        int targetY = actor.timer;
        switch (action) {
            case 0:
                if (actor.target != -1) {
                    actorById(actor.target).startVanish();
                }
                break;
            case 1: {
                int oldTile = actor.target;
                setTile(targetX, targetY, oldTile);
                // Putting back tile 54 or 55 reruns updateCounter, which redraws the count and can
                // turn tile 55 into 54.
                if (oldTile == 54 || oldTile == 55) {
                    updateCounter();
                }
                break;
            }
            case 2: {
                int current = getTile(targetX, targetY);
                floodFillTile(actor.target, targetX, targetY, current);
                break;
            }
            case 3:
                findActorByType(10, targetX).frame = actor.target;
                break;
            default:
                break;
        }
    }

    /**
     * Pushed entries run before anything already on the stack, which has 30 slots.
     */
    public static void pushCommand(int a, int op, int a2, int a3) {
        cmdTop++;
        cmdArg1Stack[cmdTop] = a;
        cmdOpStack[cmdTop] = op;
        cmdArg2Stack[cmdTop] = a2;
        cmdArg3Stack[cmdTop] = a3;
    }

    /**
     * Replaces the stack with a byte script of four-byte entries (arg1, opcode, arg2, arg3).
     * Reading from the end pushes the last entry first, so the first entry ends on top and runs
     * first; bytes are signed, so values above 127 read as negative.
     */
    public static void loadScript(byte[] bytes) {
        cmdTop = -1;
        cmdWait = 0;
        int addr = bytes.length;
        while (addr > 0) {
            cmdTop++;
            cmdArg3Stack[cmdTop] = bytes[--addr];
            cmdArg2Stack[cmdTop] = bytes[--addr];
            cmdOpStack[cmdTop] = bytes[--addr];
            cmdArg1Stack[cmdTop] = bytes[--addr];
        }
    }

    /**
     * Drops the previous level's blocks and runs the collector before reading, so old and new
     * level data need not fit in memory together.
     */
    private static void loadLevel(int levelIndex) {
        tutorialText = null;
        levelData = null;
        eventData = null;
        actorData = null;
        System.gc();
        try {
            // A missing entry or file leaves tutorialText null.
            tutorialText = ResourceReader.loadStrings("/tutorial.dat")[levelIndex];
        } catch (Exception e) {
        }
        System.gc();
        ResourceReader rr;
        int bundleIndex;
        // Levels 0 to 17 come from lvs1.dat and later ones from lvs2.dat; each level has three
        // blocks, so level 20 skips (20 - 18) * 3 = 6 blocks.
        if (levelIndex < 18) {
            rr = ResourceReader.open("/lvs1.dat");
            bundleIndex = levelIndex * 3;
        } else {
            rr = ResourceReader.open("/lvs2.dat");
            bundleIndex = (levelIndex - 18) * 3;
        }
        try {
            rr.skipBlocks(bundleIndex);
            // Block order within a level is map, events, actors.
            levelData = rr.readBlock();
            eventData = rr.readBlock();
            actorData = rr.readBlock();
            rr.close();
        } catch (Exception e) {
        }
        // The first two map bytes are width and height; the rest size mapTiles, which resetLevel
        // fills.
        mapWidth = levelData[0];
        mapHeight = levelData[1];
        mapTiles = new byte[levelData.length - 2];
        resetLevel();
    }

    /**
     * Makes fresh layers from mapTiles: a tile v up to 55 goes on baseLayer as cell v + 1, larger
     * tiles on overlayLayer as v + 1 - 56, e.g. 60 becomes overlay cell 5.
     */
    private static void buildLayers() {
        mapLayer = new LayerManager();
        eventLayer = new LayerManager();
        overlayLayer = new TiledLayer(mapWidth, mapHeight, wallTileImage, 16, 16);
        baseLayer = new TiledLayer(mapWidth, mapHeight, tileImage, 16, 16);
        int addr = 0;
        int col = 0;
        int row = 0;
        while (addr < mapTiles.length) {
            // The column wraps at mapWidth, so the data is read row by row.
            if (col >= mapWidth) {
                col = 0;
                row++;
            }
            int cell = mapTiles[addr] + 1;
            if (cell <= 56) {
                baseLayer.setCell(col, row, cell);
            } else {
                overlayLayer.setCell(col, row, cell - 56);
            }
            addr++;
            col++;
        }
        mapLayer.append(overlayLayer);
        eventLayer.append(baseLayer);
        System.gc();
    }

    /**
     * Rebuilds the loaded level from its blocks, both after loadLevel and on the restart through
     * state 8, clearing every actor list, the items and the selection.
     */
    private static void resetLevel() {
        tileAnimTimer = 0;
        actorCount = 0;
        monsterCount = 0;
        skullCount = 0;
        triggerCount = 0;
        doorCount = 0;
        activeStart = 0;
        itemCount = 0;
        hasEnemy = false;
        // Copies from levelData so the original map stays intact for the next reset.
        System.arraycopy(levelData, 2, mapTiles, 0, mapTiles.length);
        buildLayers();
        int pos = 0;
        while (pos < actorData.length) {
            // Each actor entry has seven bytes: type, x, y, then carried, pendingKind, frame and
            // timer, the last four read as unsigned.
            int sub = 0;
            int type = actorData[pos++];
            byte tx = actorData[pos++];
            byte ty = actorData[pos++];
            // Types 15 and up pack a sub value: 15 + 4 * k + sub decodes to type 15 + k, e.g. 22
            // gives type 16 with sub 3.
            if (type >= 15) {
                sub = (type - 15) % 4;
                type = 15 + (type - 15 >> 2);
            }
            ImageOffsets actor;
            // Type 15 is the player. It is not counted, and its value sets the number of skulls
            // needed for the level.
            if (type == 15) {
                actor = player;
            } else {
                actor = actors[actorCount++];
            }
            actor.spawn(tx, ty, sub, type);
            actor.carried = actorData[pos++] & 0xff;
            actor.pendingKind = actorData[pos++] & 0xff;
            actor.frame = actorData[pos++] & 0xff;
            actor.timer = actorData[pos++] & 0xff;
            if (type == 15) {
                skullsNeeded = actor.carried;
                actor.resetState();
                continue;
            }
            // activeStart ends as the number of level actors, so eventData actors created below
            // start after it.
            activeStart++;
        }
        // Level 0 shows the running total against a fixed 146 in place of the level's own count.
        if (currentLevel == 0) {
            skullsCollected = totalScore;
            skullsNeeded = 146;
        } else {
            skullsCollected = 0;
        }
        // eventData entries follow one leading byte and have three bytes: x, y, type. Decoded type
        // 16 is the enemy, kept outside the actor arrays.
        int epos = 1;
        while (epos < eventData.length) {
            byte tx = eventData[epos++];
            byte ty = eventData[epos++];
            int type = eventData[epos++];
            int sub = 0;
            if (type > 15) {
                sub = (type - 15) % 4;
                type = 15 + (type - 15 >> 2);
            }
            if (type == 16) {
                enemy.spawn(tx, ty, sub, type);
                hasEnemy = true;
                continue;
            }
            createActor(type, sub, tx, ty);
        }
        // HUD and clock restart: the HUD is hidden and slides in after 25 frames, and levelTime
        // starts at 0.
        hintTimer = 25;
        bobOffset = 0;
        bobStep = 7;
        timeTicks = 10;
        levelTime = 0;
        selectedActor = null;
        selectedIndex = -1;
        keepWalking = false;
        controlsReversed = false;
        playerMoved = false;
        // Redraws the HUD images for the fresh counts.
        drawTime();
        updateCounter();
        drawSkullBar();
        // Returning to level 0 puts the player one cell below the kind-11 actor whose carried
        // equals the level just left.
        if (currentLevel == 0 && previousLevel > 0) {
            ImageOffsets door = findActorByType(11, previousLevel);
            player.place(door.tileX, door.tileY + 1, 2);
        }
        followCamera = true;
        camTargetX = -1;
        camMinX = 0;
        camMinY = 0;
        // Limits keep the 101 by 80 view inside the map, e.g. a 20 by 10 map gives a maximum of
        // 219 and 80.
        camMaxX = (mapWidth << 4) - 101;
        camMaxY = (mapHeight << 4) - 80;
        // Offsets 42 and 32 put the player's 16-pixel tile near the middle of the view.
        clampCamera(player.pixelX - 42, player.pixelY - 32);
        targetActor = null;
        // Any script left from before is dropped.
        cmdTop = -1;
    }

    /**
     * Fades out, then state 3 shows the level name before the level loads.
     */
    public static void enterLevel(int level) {
        previousLevel = currentLevel;
        currentLevel = level;
        setFadeOut();
        nextState = 3;
    }

    /**
     * Records a clear: the first clear adds skullsNeeded to totalScore, a lower time replaces the
     * stored one, and the game saves, plays melody 6 and fades out to the results state 9.
     */
    public static void finishLevel() {
        showTimeInfo = false;
        int oldBest = varValues[currentLevel];
        if (oldBest == 0) {
            // The level's skullsNeeded is added to totalScore only on the first clear.
            totalScore += skullsNeeded;
        }
        if (oldBest == 0 || levelTime < oldBest) {
            // e.g. an old best of 120 and a time of 90 store 90 with showTimeInfo true; a first
            // clear stores the time with showTimeInfo false.
            showTimeInfo = oldBest > 0 && levelTime < oldBest;
            varValues[currentLevel] = levelTime;
        }
        saveGame();
        GameDevice.playMelody(6, 1);
        setFadeOut();
        nextState = 9;
    }

    private static void clearTexts() {
        textCount = 0;
        BitmapFont.alternateRows = false;
    }

    /**
     * Each character starts between -8 and -72 pixels, eight times a table value from 1 to 9, so
     * the letters arrive at different ticks of state 88.
     */
    private static void addText(String text) {
        int len = text.length();
        int[] array = new int[len];
        int i = len;
        while (--i >= 0) {
            array[i] = -(nextRandom() * 8);
        }
        textLines[textCount] = text.toCharArray();
        textWaves[textCount] = array;
        textCount++;
        BitmapFont.alternateRows = true;
    }

    /**
     * Main loop: checks the timer, reads input, repaints if asked, then does the work of the
     * current state; states without a case, such as 99, just keep looping until a timer or input
     * changes them.
     */
    public void run() {
        while (!stopRequested) {
            if (timerDeadline > 0L) {
                checkTimer();
            }
            handleInput();
            if (repaintPending) {
                repaintNow();
            }
            switch (state) {
                // Boot: draws the logo, loads every resource while the bar fills, then starts the
                // title slide of state 11.
                case 0:
                    loadLogoImage();
                    repaintNow();
                    loadImages();
                    clearScreen();
                    GameDevice.playMelody(13, 1);
                    titleX = 91;
                    titleHold = -1;
                    state = 11;
                    break;
                case 2:
                    repaintPending = ChoicePanel.animate();
                    break;
                // Moves to 99 first so this load runs once, and arms the two-second timer to state
                // 5 before the slow load and save.
                case 4:
                    state = 99;
                    setTimer(2000, 5);
                    loadLevel(currentLevel);
                    saveGame();
                    break;
                // Sleeps the rest of the 50 ms frame only when more than 10 ms is left, e.g. a 35
                // ms frame sleeps 15 ms.
                case 6: {
                    long l = FRAME_TIME - (System.currentTimeMillis() - lastFrameTime);
                    if (l > 10L) {
                        sleep(l);
                    }
                    lastFrameTime = System.currentTimeMillis();
                    updateGame();
                    repaintNow();
                    break;
                }
                case 11: {
                    sleep(40L);
                    // Each blinker toggles when its timer is 0 and reloads the timer from the next
                    // blinkDurations entry, wrapping after six.
                    int i = 2;
                    while (--i >= 0) {
                        if (blinkTimer[i] == 0) {
                            blinkState[i] = !blinkState[i];
                            int index = blinkIndex[i];
                            if (++index >= 6) {
                                index = 0;
                            }
                            blinkIndex[i] = index;
                            blinkTimer[i] = blinkDurations[index];
                        } else {
                            blinkTimer[i]--;
                        }
                    }
                    // The title slides left one pixel per 40 ms tick from 91 to 0, holds for 10
                    // ticks, then its images are released and the title menu opens.
                    if (titleHold >= 0) {
                        titleHold--;
                        if (titleHold < 0) {
                            titleImage = null;
                            titleBarImage = null;
                            titleBarFillImage = null;
                            showTitleMenu();
                            break;
                        }
                    } else {
                        titleX--;
                        if (titleX <= 0) {
                            titleX = 0;
                            titleHold = 10;
                            break;
                        }
                    }
                    repaintNow();
                    break;
                }
                case 66:
                    repaintPending = MenuPanel.tick();
                    break;
                // One fade step per pass; when it finishes, the state moves to nextState.
                case 77: {
                    boolean done = stepFade();
                    repaintNow();
                    if (done) {
                        setState(nextState);
                    }
                    break;
                }
                // Raises each non-zero offset by 8 every 50 ms; offsets are negative multiples of
                // 8, so each lands on 0, and when none remain the texts are cleared and nextState
                // follows.
                case 88: {
                    sleep(50L);
                    boolean finished = true;
                    int line = textCount;
                    while (--line >= 0) {
                        int[] waves = textWaves[line];
                        int k = waves.length;
                        while (--k >= 0) {
                            if (waves[k] != 0) {
                                finished = false;
                                waves[k] += 8;
                            }
                        }
                    }
                    repaintNow();
                    if (finished) {
                        clearTexts();
                        setState(nextState);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * In play, movement comes from held keys and menu actions from queued events; other states
     * take only queued events and pass them to the open panel.
     */
    private void handleInput() {
        if (state == 6) {
            // While a script runs, queued input is discarded, so keys pressed during it do nothing
            // later.
            if (cmdTop >= 0) {
                GameDevice.flushEvents();
                return;
            }
            // Held keys move only while player.state is below 3; keys 10, 11, 12 and 13 give
            // directions 0, 2, 3 and 1, which the directions table makes up, down, left and right.
            if (player.state < 3) {
                if (GameDevice.isKeyHeld(10)) {
                    movePlayer(0);
                } else if (GameDevice.isKeyHeld(11)) {
                    movePlayer(2);
                } else if (GameDevice.isKeyHeld(12)) {
                    movePlayer(3);
                } else if (GameDevice.isKeyHeld(13)) {
                    movePlayer(1);
                }
            }
            while (true) {
                int k = GameDevice.pollEvent();
                // -66 means the queue is empty; play returns here and never reaches the panel
                // handling below.
                if (k == -66) {
                    return;
                }
                switch (k) {
                    // Brings the HUD in at once by restarting its slide with no wait.
                    case 3:
                        hintTimer = 0;
                        bobOffset = 0;
                        bobStep = 7;
                        break;
                    // Opens a blank panel and sets minimapPending so paint draws the map over it.
                    case 5:
                        MenuPanel.open(" ", 80, true, false);
                        setState(66);
                        minimapPending = true;
                        break;
                    case 16:
                        showPauseMenu();
                        break;
                    default:
                        break;
                }
            }
        }
        if (!GameDevice.hasEvents()) {
            return;
        }
        int k;
        while ((k = GameDevice.pollEvent()) != -66) {
            switch (state) {
                // ChoicePanel returns item ids; the sound and vibration items switch the setting,
                // show the opposite item, and set save so the change is written after the repaint.
                case 2: {
                    boolean save = false;
                    switch (ChoicePanel.handleKey(k)) {
                        case 3:
                            setState(6);
                            break;
                        case 5:
                            GameDevice.setSoundLevel(0);
                            ChoicePanel.setOptionValue(6);
                            save = true;
                            break;
                        case 6:
                            GameDevice.setSoundLevel(1);
                            ChoicePanel.setOptionValue(5);
                            save = true;
                            break;
                        case 7:
                            GameDevice.setVibrationOn(false);
                            ChoicePanel.setOptionValue(8);
                            save = true;
                            break;
                        case 8:
                            GameDevice.setVibrationOn(true);
                            ChoicePanel.setOptionValue(7);
                            save = true;
                            break;
                        case 9:
                            setState(7);
                            break;
                        case 10:
                            enterLevel(0);
                            break;
                        case 11:
                            MenuPanel.open(menuTexts[12], 80, false, true, new int[]{0, 1});
                            setState(66);
                            break;
                        // New game: with saveFailed, a warning panel opens with state 3 stored as
                        // prevState, so closing it starts level 0; with no progress the game
                        // starts at once; otherwise a panel asks to confirm with choices 19 and
                        // 20.
                        case 13:
                            if (saveFailed) {
                                MenuPanel.open(menuTexts[21], 80, false, true);
                                resetProgress();
                                previousLevel = -1;
                                currentLevel = 0;
                                state = 3;
                                setState(66);
                                break;
                            }
                            if (!hasSavedGame && !continueEnabled) {
                                previousLevel = -1;
                                currentLevel = 0;
                                setState(3);
                                break;
                            }
                            MenuPanel.open(menuTexts[18], 80, false, true, new int[]{19, 20});
                            setState(66);
                            break;
                        case 14:
                            showTitleMenu();
                            break;
                        // Continue: with continueEnabled a level is already loaded, so state 5
                        // fades back into it, unless it is level lastSlot, which returns to level
                        // 0 through state 3 like a fresh start.
                        case 17:
                            if (continueEnabled) {
                                if (currentLevel == lastSlot) {
                                    currentLevel = 0;
                                    setState(3);
                                    break;
                                }
                                setState(5);
                                break;
                            }
                            currentLevel = 0;
                            setState(3);
                            break;
                        default:
                            break;
                    }
                    repaintNow();
                    if (save) {
                        saveGame();
                    }
                    break;
                }
                // -2 closes the panel back to the previous state, 0 exits, 1 and 20 go to the
                // title menu, and 19 confirms a new game after clearing progress.
                case 66:
                    switch (MenuPanel.handleKey(k)) {
                        case -2:
                            setState(prevState);
                            break;
                        case 0:
                            exitGame();
                            break;
                        case 1:
                        case 20:
                            showTitleMenu();
                            break;
                        case 19:
                            resetProgress();
                            previousLevel = -1;
                            currentLevel = 0;
                            setState(3);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void movePlayer(int dir) {
        // When controlsReversed is set, adding 2 modulo 4 turns right (1) into left (3) and up (0)
        // into down (2).
        if (controlsReversed) {
            dir += 2;
            if (dir > 3) {
                dir -= 4;
            }
        }
        // Any move hides the HUD and restarts its 25-frame wait.
        hintTimer = 25;
        bobStep = 7;
        bobOffset = 0;
        player.setFacing(dir);
        // Target cell from the directions table, e.g. direction 1 from (4, 6) gives (5, 6).
        int tx = player.tileX + directions[dir][0];
        int ty = player.tileY + directions[dir][1];
        // Tiles 60 to 63 on the row above the target act as locks for item types 0 to 3. A
        // matching held item is consumed and the tile becomes 59. Without a match, the move does
        // nothing, with no bump and no dialog.
        int tile = getTile(tx, ty - 1);
        if (tile >= 60 && tile <= 63) {
            int itemType = tile - 60;
            if (hasItem(itemType)) {
                removeItem(itemType);
                setTile(tx, ty - 1, 59);
                player.startCountdown(5);
                return;
            }
        } else if (!tryMove(player, dir)) {
            int dialogSteps = 0;
            String dialogText = null;
            int dialogHeight = 0;
            if (dir == 0) {
                int front = getTile(tx, ty);
                // Walking up into tile 50 shows the full-screen tutorial text.
                if (front == 50) {
                    dialogText = tutorialText;
                    dialogHeight = 80;
                } else if (front == 55) {
                    dialogSteps = skullsNeeded - skullsCollected;
                } else {
                    ImageOffsets door = actorAt(tx, ty);
                    if (door != null && door.kind == 11) {
                        dialogSteps = door.frame - skullsCollected;
                    }
                }
            }
            // A count of 1 picks the singular text and other non-zero counts the plural; the
            // height fits the wrapped lines, e.g. two lines with a font height of 9 give 10 * 2 +
            // 6 = 26.
            if (dialogSteps != 0) {
                String[] reps = {"%skulls%"};
                int[] vals = {dialogSteps};
                if (dialogSteps == 1) {
                    dialogText = formatText(menuTexts[22], reps, vals);
                } else {
                    dialogText = formatText(menuTexts[23], reps, vals);
                }
                String[] lines = font.wrap(dialogText, 99);
                dialogHeight = (1 + font.getHeight()) * lines.length + 4 + 2;
            }
            if (dialogText != null) {
                MenuPanel.open(dialogText, dialogHeight, true, true);
                setState(66);
            } else {
                // With nothing to say, the player just bumps.
                player.startBump();
            }
        }
    }

    /**
     * Starts the move only when isWalkable allows it, returning whether it did.
     */
    public static boolean tryMove(ImageOffsets who, int dir) {
        if (isWalkable(who.tileX, who.tileY, who.kind, dir, who.onBridge)) {
            pushActor(who, dir);
            return true;
        }
        return false;
    }

    /**
     * Starts who's move into the next cell; a door-list actor found there is pushed first,
     * recursively, so the chain moves together.
     */
    public static void pushActor(ImageOffsets who, int dir) {
        int x = who.tileX;
        int y = who.tileY;
        int nx = x + directions[dir][0];
        int ny = y + directions[dir][1];
        int targetTile = getTile(nx, ny);
        int aboveTile = getTile(nx, ny - 1);
        // Whether the move ends on the upper level, from the target tile, who.tile, the tile above
        // the target and who.onBridge.
        boolean isConcrete = isUpperLevel(targetTile, who.tile, aboveTile, who.onBridge);
        boolean pushedSomething = false;
        int i = doorCount;
        while (--i >= 0) {
            ImageOffsets obstacle = doorActors[i];
            if (obstacle.isAt(nx, ny, isConcrete, dir)) {
                pushActor(obstacle, dir);
                pushedSomething = true;
                break;
            }
        }
        who.startMove(dir, targetTile, isConcrete, pushedSomething);
        if (who == player) {
            playerMoved = true;
        }
    }

    /**
     * Takes one enemy step per player step, toward or away from the player's next cell; a
     * direction is used only if it does not go the wrong way on either axis and isWalkable allows
     * it.
     */
    public static void moveEnemy() {
        if (enemy.state != 0) {
            return;
        }
        playerMoved = false;
        int ex = enemy.tileX;
        int ey = enemy.tileY;
        int dx = player.nextTileX - ex;
        int dy = player.nextTileY - ey;
        int adx = dx;
        int ady = dy;
        if (adx < 0) {
            adx = -adx;
        }
        if (ady < 0) {
            ady = -ady;
        }
        int dist = adx + ady;
        boolean retreat = false;
        boolean chase = false;
        int[] dirPriority = null;
        boolean[] dirEnabled = null;
        // An enemy with value of 0 or more always moves away. Otherwise it moves toward the
        // player. When it shares the player's cell, it keeps chasing only while items are held,
        // and it stays put when it is one cell away.
        if (enemy.carried >= 0) {
            retreat = true;
        } else if (dist == 0) {
            if (itemCount > 0) {
                chase = true;
            } else {
                retreat = true;
            }
        } else {
            if (dist == 1) {
                return;
            }
            chase = true;
        }
        if (retreat) {
            // Retreat allows the directions that do not close the gap: up when the player is level
            // with or below the enemy, right when level or to the left, and so on.
            dirEnabled = new boolean[]{dy >= 0, dx <= 0, dy <= 0, dx >= 0};
            // Priorities are tried from the end: with adx above ady, retreat tries right, left,
            // up, down; otherwise up, down, right, left.
            if (adx > ady) {
                dirPriority = new int[]{2, 0, 3, 1};
            } else {
                dirPriority = new int[]{3, 1, 2, 0};
            }
        }
        if (chase) {
            // e.g. chasing with dx 3 and dy -1 uses the order down, up, left, right with only up
            // and right enabled, so the enemy first tries up.
            dirEnabled = new boolean[]{dy < 0, dx > 0, dy > 0, dx < 0};
            if (adx < ady) {
                dirPriority = new int[]{0, 2, 1, 3};
            } else {
                dirPriority = new int[]{1, 3, 0, 2};
            }
        }
        // The loop walks the priorities from last to first and returns without moving when none
        // fits.
        int i = 4;
        int dir;
        do {
            if (--i < 0) {
                return;
            }
            dir = dirPriority[i];
        } while (!dirEnabled[dir] || !isWalkable(ex, ey, 16, dir, enemy.onBridge));
        pushActor(enemy, dir);
    }

    /**
     * Decides whether an actor of kind who may step from (fromX, fromY) in direction dir. Checks
     * run in order: map bounds, the tile being left, a lock tile above the target, the target
     * tile, then any actor in the target cell; the first refusal returns false, and some cases
     * recurse to check a chained step.
     */
    public static boolean isWalkable(int fromX, int fromY, int who, int dir, boolean isConcrete) {
        int tiles = getTile(fromX, fromY);
        int tx = fromX + directions[dir][0];
        int ty = fromY + directions[dir][1];
        // Off-map targets refuse at once; for a target on row 0 the tile above reads as 59 from
        // getTile.
        if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
            int targetTile = getTile(tx, ty);
            int aboveTile = getTile(tx, ty - 1);
            boolean targetConcrete = isUpperLevel(targetTile, tiles, aboveTile, isConcrete);
            boolean isPlayer = who == 15;
            // leaving a tile with walls on some sides
            if (tiles >= 27 && tiles < 37) {
                // Tiles 27 to 36 block leaving on some sides, e.g. 29 cannot be left rightward or
                // downward.
                switch (tiles) {
                    case 27:
                    case 28:
                        if (dir == 2) {
                            return false;
                        }
                        break;
                    case 29:
                        if (dir == 1 || dir == 2) {
                            return false;
                        }
                        break;
                    case 30:
                        if (dir == 3 || dir == 2) {
                            return false;
                        }
                        break;
                    case 31:
                    case 32:
                        if (dir == 2) {
                            return false;
                        }
                        break;
                    case 33:
                        if (dir == 3) {
                            return false;
                        }
                        break;
                    case 34:
                        if (dir == 1) {
                            return false;
                        }
                        break;
                    case 35:
                    case 36:
                        if (dir == 3 || dir == 1) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            } else if (tiles != 57 && tiles != 58) {
                if (tiles == 56 && isConcrete && (dir == 0 || dir == 2)) {
                    return false;
                }
            } else if (isConcrete) {
                if (dir == 3 || dir == 1) {
                    return false;
                }
            } else if (dir == 0 || dir == 2) {
                return false;
            }
            // A lock tile from 60 to 63 above the target refuses before the target itself is
            // checked.
            if (aboveTile >= 60 && aboveTile <= 63) {
                return false;
            }
            // entering the target tile
            if (targetTile >= 27 && targetTile < 37) {
                // The mirror of the leaving rules, e.g. 29 cannot be entered moving up or left.
                switch (targetTile) {
                    case 27:
                    case 28:
                        if (dir == 0) {
                            return false;
                        }
                        break;
                    case 29:
                        if (dir == 0 || dir == 3) {
                            return false;
                        }
                        break;
                    case 30:
                        if (dir == 0 || dir == 1) {
                            return false;
                        }
                        break;
                    case 31:
                    case 32:
                        if (dir == 0) {
                            return false;
                        }
                        break;
                    case 33:
                        if (dir == 1) {
                            return false;
                        }
                        break;
                    case 34:
                        if (dir == 3) {
                            return false;
                        }
                        break;
                    case 35:
                    case 36:
                        if (dir == 1 || dir == 3) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            } else if (targetTile == 21) {
                if (dir == 3 && !isConcrete) {
                    return false;
                }
            } else if (targetTile == 22) {
                if (dir == 1 && !isConcrete) {
                    return false;
                }
            } else if (targetTile >= 59 && targetTile <= 63) {
                if (aboveTile == 59) {
                    if (dir == 1) {
                        if (tiles == 13) {
                            return isWalkable(tx, ty, who, dir, false);
                        }
                        return false;
                    }
                    if (dir == 3) {
                        if (tiles == 14) {
                            return isWalkable(tx, ty, who, dir, false);
                        }
                        return false;
                    }
                    return false;
                }
            } else if (targetTile >= 37 && targetTile <= 50) {
                if (tiles >= 59 && tiles <= 63) {
                    return false;
                }
                if (dir != 2 || !isPlayer) {
                    return false;
                }
            } else if (targetTile >= 51 && targetTile <= 53) {
                ImageOffsets door = actorAt(tx, ty);
                if (door != null) {
                    int type = door.kind;
                    if (type == 10) {
                        if (dir != 0) {
                            return false;
                        }
                        if (isPlayer) {
                            return true;
                        }
                        if (door.timer == 0) {
                            ImageOffsets exit = findActorByType(10, door.frame);
                            return isWalkable(exit.tileX, exit.tileY, who, 2, false);
                        }
                    } else if (type == 11) {
                        // A kind-11 actor stays closed until skullsCollected reaches its argA. With
                        // value above 0, it can only be entered moving up.
                        if (skullsCollected < door.frame) {
                            return false;
                        }
                        if (door.carried > 0) {
                            return dir == 0;
                        }
                    }
                }
            } else {
                // Otherwise 54 admits only upward moves, 55 none, and 26 any kind but 16 and 17.
                if (targetTile == 54) {
                    return dir == 0;
                }
                if (targetTile == 55) {
                    return false;
                }
                if (targetTile == 26) {
                    return who != 16 && who != 17;
                }
            }
            // The occupant is looked for among created actors from the top down to activeStart,
            // then the player, then the enemy; the first one isAt reports becomes kw.
            ImageOffsets kw = null;
            int i = actorCount;
            while (--i >= activeStart) {
                ImageOffsets other = actors[i];
                if (other.isAt(tx, ty, targetConcrete, dir)) {
                    kw = other;
                    break;
                }
            }
            if (kw == null && player.isAt(tx, ty, targetConcrete, dir)) {
                kw = player;
            }
            if (kw == null && hasEnemy && enemy.isAt(tx, ty, targetConcrete, dir)) {
                kw = enemy;
            }
            if (kw != null) {
                // Kinds 13 and 14 refuse any occupied cell, so a push never chains past one actor.
                if (who == 13 || who == 14) {
                    return false;
                }
                int type = kw.kind;
                int kwState = kw.state;
                // An occupant in state 3, 15 or 16 cannot be pushed.
                boolean busy = kwState == 3 || kwState == 15 || kwState == 16;
                switch (type) {
                    // A kind-13 occupant can be pushed by kinds below 18 except 16 when its own
                    // next step is walkable; kind 14 only by the player.
                    case 13:
                        if (!busy && who < 18 && who != 16) {
                            return isWalkable(tx, ty, 13, dir, targetConcrete);
                        }
                        return false;
                    case 14:
                        if (isPlayer && !busy) {
                            return isWalkable(tx, ty, 14, dir, targetConcrete);
                        }
                        return false;
                    // Kind 16 cannot walk into the player; other occupant kinds do not block at
                    // all.
                    case 15:
                        if (who == 16) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * One play frame. Earlier phases can end it early, in this order: the tile blink, a camera
     * scroll, targetActor, pauseTimer, then a script step; only when none ends it do the actors,
     * player, enemy, camera, HUD and clock update.
     */
    private static void updateGame() {
        if (shakeTime > 0) {
            shakeTime--;
            if (shakeTime == 0) {
                shakeOffset = 0;
            } else {
                // Table values 1 to 9 give a shift from -4 to 4 pixels, and the last shake frame
                // sets it back to 0.
                shakeOffset = nextRandom() - 5;
                GameDevice.vibrate(10, 200);
            }
        }
        if (tileAnimTimer > 0) {
            tileAnimTimer--;
            int tile;
            if ((tileAnimTimer & 1) > 0) {
                tile = animTileB;
            } else {
                tile = animTileA;
            }
            // Blink tiles up to 56 go on baseLayer, larger ones on overlayLayer, as in setTile.
            if (tile <= 56) {
                baseLayer.setCell(animX, animY, tile + 1);
            } else {
                overlayLayer.setCell(animX, animY, tile + 1 - 56);
            }
            return;
        }
        if (camTargetX != -1) {
            scrollCamera();
            return;
        }
        if (targetActor != null) {
            targetActor.update();
            return;
        }
        if (pauseTimer > 0) {
            pauseTimer--;
            return;
        }
        // cmdWait counts down before the step check, so a wait of 4 lets the step run on the
        // fourth frame.
        if (cmdWait > 0) {
            cmdWait--;
        }
        if (cmdTop >= 0 && cmdWait == 0 && runScriptStep()) {
            return;
        }
        if (!actorsFrozen) {
            // Door-list actors update only when not in state 0, and triggers only in states 15 and
            // 16; monsters and skulls update every frame.
            int i = doorCount;
            while (--i >= 0) {
                ImageOffsets u = doorActors[i];
                if (u.state != 0) {
                    u.update();
                }
            }
            i = monsterCount;
            while (--i >= 0) {
                monsterActors[i].update();
            }
            i = skullCount;
            while (--i >= 0) {
                skullActors[i].update();
            }
            i = triggerCount;
            while (--i >= 0) {
                ImageOffsets u = triggerActors[i];
                int uState = u.state;
                if (uState == 15 || uState == 16) {
                    u.update();
                }
            }
        }
        player.update();
        if (!actorsFrozen) {
            if (hasEnemy) {
                enemy.update();
            }
            // The enemy answers after a player step has started.
            if (playerMoved && hasEnemy) {
                moveEnemy();
            }
        }
        if (followCamera && camTargetX == -1) {
            clampCamera(player.pixelX - 42, player.pixelY - 32);
        }
        if (actorsFrozen) {
            return;
        }
        // Levels 0 and 1 have no HUD slide or clock and also skip the death check below.
        if (currentLevel < 2) {
            return;
        }
        // slide the HUD bars in and back out
        if (hintTimer > 0) {
            hintTimer--;
        } else if (bobStep != 0) {
            bobOffset += bobStep;
            if (bobOffset == 42) {
                hintTimer = 25;
                bobStep = -7;
            } else if (bobOffset == 0) {
                bobStep = 0;
            }
        }
        // player.state 6 starts the restart through state 7.
        if (player.state == 6) {
            setState(7);
            return;
        }
        // The timer counts down from 10 and adds one on the frame it is 0, so levelTime rises
        // once every 11 frames. It is capped at 999 to fit three digits.
        if (timeTicks > 0) {
            timeTicks--;
        } else {
            timeTicks = 10;
            if (levelTime < 999) {
                levelTime++;
                drawTime();
            }
        }
    }

    /**
     * Replaces oldTile with newTile in the 3 by 3 block centred on (x, y).
     */
    public static void replaceTilesAround(int x, int y, int oldTile, int newTile) {
        for (int i = x - 1; i <= x + 1; i++) {
            for (int j = y - 1; j <= y + 1; j++) {
                replaceTile(i, j, oldTile, newTile);
            }
        }
    }

    public static void replaceTile(int x, int y, int a, int i) {
        if (getTile(x, y) == a) {
            setTile(x, y, i);
        }
    }

    public static void pushItem(int i) {
        itemStack[itemCount++] = i;
        drawSkullBar();
    }

    public static void applyTrigger(ImageOffsets u) {
        switch (u.kind) {
            // Kinds 6, 7 and 8 set or clear the control flags, kind 9 counts one skull, and other
            // kinds go to the item stack. The trigger is then removed, and the actor linked
            // through savedValue gets action -1.
            case 6:
                keepWalking = true;
                break;
            case 7:
                controlsReversed = true;
                break;
            case 8:
                keepWalking = false;
                controlsReversed = false;
                break;
            case 9:
                skullsCollected++;
                updateCounter();
                break;
            default:
                pushItem(u.kind);
                break;
        }
        // The linked actor's pendingKind of -1 matches no case in tryInteract or runActorAction,
        // so its action no longer does anything.
        if (u.target != -1) {
            actorById(u.target).pendingKind = -1;
        }
        removeActor(u.index);
    }

    /**
     * Rows outside the map read as fixed tiles, 59 above the top and 37 below the bottom; x is not
     * checked, so callers keep it in range.
     */
    public static int getTile(int x, int y) {
        if (y < 0) {
            return 59;
        }
        if (y >= mapHeight) {
            return 37;
        }
        return mapTiles[x + mapWidth * y];
    }

    /**
     * Writes mapTiles and the matching layer cell: values up to 56 go on baseLayer as v + 1,
     * others on overlayLayer as v - 55, e.g. 60 becomes overlay cell 5.
     */
    public static void setTile(int x, int y, int i) {
        int index = x + mapWidth * y;
        mapTiles[index] = (byte) i;
        if (i <= 56) {
            baseLayer.setCell(x, y, i + 1);
        } else {
            overlayLayer.setCell(x, y, i + 1 - 56);
        }
    }

    /**
     * Whether a position is on the upper level: target 56 is upper when leaving tile 21 or 22 and
     * target 57 when leaving 18, otherwise the mover's level carries over; any other target is
     * upper only with tile 58 above it.
     */
    public static boolean isUpperLevel(int i, int i2, int i3, boolean flag) {
        switch (i) {
            case 56:
                if (i2 != 21 && i2 != 22) {
                    return flag;
                }
                return true;
            case 57:
                if (i2 == 18) {
                    return true;
                }
                return flag;
            case 58:
                return flag;
            default:
                return i3 == 58;
        }
    }

    /**
     * Draws a 6 by 6 minimap icon when the actor's next cell is in the window; the icon is row
     * kind of actorImage, e.g. kind 4 uses rows 24 to 29, and a kind-11 actor already reached uses
     * row 20, or row 21 in level 0 for a cleared level.
     */
    public static void drawActor(ImageOffsets actor) {
        int ax = actor.nextTileX;
        int ay = actor.nextTileY;
        if (ax >= viewTileX && ax < viewTileX + viewW && ay >= viewTileY && ay < viewTileY + viewH) {
            int actorType = actor.kind;
            int x = viewX + (ax - viewTileX) * 6;
            int y = viewY + (ay - viewTileY) * 6;
            int src = actorType * 6;
            if (actor.kind == 11 && actor.frame <= skullsCollected) {
                if (currentLevel == 0 && varValues[actor.carried] > 0) {
                    src = 126;
                } else {
                    src = 120;
                }
            }
            // Kinds outside 10 to 12 draw 3 pixels higher.
            if (actor.kind < 10 || actor.kind > 12) {
                y -= 3;
            }
            // Clipping to the window and then to the icon cell leaves one icon showing from the
            // tall image.
            frameGraphics.setClip(0, viewY, 101, 80);
            frameGraphics.clipRect(x, y, 6, 6);
            frameGraphics.drawImage(actorImage, x, y - src, 20);
        }
    }

    /**
     * Draws the pause minimap: a 13 by 11 cell window, 6 pixels per cell, around the player and
     * kept inside the map, centred when the map is smaller. Tiles below 56 go first, then actors
     * whose aboveOverlay is false, then tiles 56 and up, then the remaining actors.
     */
    private static void drawMap() {
        minimapPending = false;
        viewX = 11;
        viewY = 4;
        viewW = 13;
        viewH = 11;
        if (mapWidth < viewW) {
            // e.g. a 9-wide map gives viewX 11 + (4 * 6) / 2 = 23.
            viewX += (viewW - mapWidth) * 6 >> 1;
            viewW = mapWidth;
        }
        if (mapHeight < viewH) {
            viewY += (viewH - mapHeight) * 6 >> 1;
            viewH = mapHeight;
        }
        // The player sits 6 cells from the left and 4 from the top unless the window is clamped.
        viewTileX = player.tileX - 6;
        viewTileY = player.tileY - 4;
        if (viewTileX < 0) {
            viewTileX = 0;
        } else if (viewTileX + viewW >= mapWidth) {
            viewTileX = mapWidth - viewW;
        }
        if (viewTileY < 0) {
            viewTileY = 0;
        } else if (viewTileY + viewH >= mapHeight) {
            viewTileY = mapHeight - viewH;
        }
        int w = viewX;
        int b = viewW;
        int q = viewTileX;
        while (--b >= 0) {
            int a = viewY;
            int s = viewH;
            int i = viewTileY;
            while (--s >= 0) {
                byte x = mapTiles[q + mapWidth * i];
                if (x < 56) {
                    frameGraphics.setClip(w, a, 6, 6);
                    // A tile's high nibble picks the icon column and its low nibble the row in
                    // mapTilesImage, e.g. 37 is column 2, row 5.
                    frameGraphics.drawImage(mapTilesImage, w - (x >> 4) * 6, a - (x & 0xf) * 6, 20);
                }
                a += 6;
                i++;
            }
            w += 6;
            q++;
        }
        for (int i = 0; i < actorCount; i++) {
            ImageOffsets tar = actors[i];
            if (!tar.aboveOverlay) {
                drawActor(tar);
            }
        }
        if (!player.aboveOverlay) {
            drawActor(player);
        }
        if (hasEnemy && !enemy.aboveOverlay) {
            drawActor(enemy);
        }
        w = viewX;
        int b2 = viewW;
        q = viewTileX;
        while (--b2 >= 0) {
            int a = viewY;
            int s = viewH;
            int i = viewTileY;
            while (--s >= 0) {
                byte x = mapTiles[q + mapWidth * i];
                if (x >= 56) {
                    frameGraphics.setClip(w, a, 6, 6);
                    frameGraphics.drawImage(mapTilesImage, w - (x >> 4) * 6, a - (x & 0xf) * 6, 20);
                }
                a += 6;
                i++;
            }
            w += 6;
            q++;
        }
        for (int i = 0; i < actorCount; i++) {
            ImageOffsets tar = actors[i];
            if (tar.aboveOverlay) {
                drawActor(tar);
            }
        }
        if (player.aboveOverlay) {
            drawActor(player);
        }
        if (hasEnemy && enemy.aboveOverlay) {
            drawActor(enemy);
        }
    }

    /**
     * Removes the most recent entry equal to i and shifts later entries down to close the gap.
     */
    private static void removeItem(int i) {
        int a = itemCount;
        while (--a >= 0) {
            if (itemStack[a] == i) {
                itemCount--;
                while (a < itemCount) {
                    itemStack[a] = itemStack[++a];
                }
                break;
            }
        }
        drawSkullBar();
    }

    /**
     * Returns the most recent item, or -1 when none is held.
     */
    public static int popItem() {
        int a = -1;
        if (itemCount > 0) {
            a = itemStack[--itemCount];
            drawSkullBar();
        }
        return a;
    }

    public static boolean hasItem(int i) {
        int a = itemCount;
        while (--a >= 0) {
            if (itemStack[a] == i) {
                return true;
            }
        }
        return false;
    }

    private static void setTimer(int delayMs, int followState) {
        nextState = followState;
        timerDeadline = System.currentTimeMillis() + delayMs;
    }

    /**
     * Every change records prevState, runs the new state's entry actions, clears pending input and
     * asks for a repaint; an entry action can call setState again, so the final state may differ
     * from state2 with prevState holding the one in between.
     */
    private static void setState(int state2) {
        System.gc();
        prevState = state;
        state = state2;
        onStateEnter(state2);
        GameDevice.resetInput();
        repaintPending = true;
    }

    private static void checkTimer() {
        if (System.currentTimeMillis() > timerDeadline) {
            setState(nextState);
            timerDeadline = 0L;
        }
    }

    private static void repeatState() {
        setState(nextState);
    }

    /**
     * Entry actions. A level start runs 3 (name and best time as wave text), 88, 4 (load,
     * two-second wait), 5 (fade in, scripts), then 6 (play); a death runs 7 (fade out), 8 (reset,
     * fade in), then 6; a clear runs 9 (results), 88, then 10 (back to level 0 after three
     * seconds).
     */
    private static void onStateEnter(int i) {
        switch (i) {
            // Only levels above 0 with a stored time get the second line; otherwise it is an empty
            // line.
            case 3: {
                String text = "";
                if (currentLevel > 0) {
                    int t = varValues[currentLevel];
                    if (t > 0) {
                        String[] reps = {"%time%"};
                        int[] vals = {t};
                        text = formatText(menuTexts[27], reps, vals);
                    }
                }
                addText(levelNames[currentLevel]);
                addText(text);
                setState(88);
                // State 88 shows the wave text and then moves on to 4.
                nextState = 4;
                break;
            }
            case 5:
                setFadeIn();
                if (previousLevel == -1) {
                    // The introScript block runs as a script only on the first entry of a new game
                    // (previousLevel of -1). On level lastSlot, endingScript replaces it.
                    loadScript(introScript);
                    previousLevel = 0;
                }
                // Level lastSlot always loads endingScript, replacing any intro loaded just
                // before.
                if (currentLevel == lastSlot) {
                    loadScript(endingScript);
                }
                nextState = 6;
                break;
            case 6:
                continueEnabled = true;
                break;
            case 7:
                setFadeOut();
                nextState = 8;
                break;
            case 8:
                resetLevel();
                setFadeIn();
                nextState = 6;
                break;
            case 9: {
                addText(levelNames[currentLevel]);
                addText(menuTexts[24]);
                String[] reps = {"%time%"};
                int[] vals = {levelTime};
                addText(formatText(menuTexts[25], reps, vals));
                if (showTimeInfo) {
                    addText(" ");
                    addText(menuTexts[26]);
                    int[] bestVals = {varValues[currentLevel]};
                    addText(formatText(menuTexts[29], reps, bestVals));
                }
                setState(88);
                nextState = 10;
                break;
            }
            case 10:
                previousLevel = currentLevel;
                currentLevel = 0;
                setTimer(3000, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Four-way recursive fill: cells holding i3 become i, and the x != i test stops it when both
     * tiles are equal; recursion depth grows with the size of the region.
     */
    private static void floodFillTile(int i, int sx, int sy, int i3) {
        int x = getTile(sx, sy);
        if (x != i && x == i3) {
            setTile(sx, sy, i);
            floodFillTile(i, sx - 1, sy, i3);
            floodFillTile(i, sx + 1, sy, i3);
            floodFillTile(i, sx, sy - 1, i3);
            floodFillTile(i, sx, sy + 1, i3);
        }
    }

    /**
     * Builds the 93 by 8 gradient bar and draws the first image of res.dat full screen; res.dat
     * stays open, and loadImages must read its remaining blocks in the same order.
     */
    private static void loadLogoImage() {
        loadBarImage = Image.createImage(93, 8);
        drawGradientBar(loadBarImage.getGraphics(), 93, 8, 0, 0, -65536, -16711936);
        Image logo = null;
        try {
            resourceFile = ResourceReader.open("/res.dat");
            logo = resourceFile.readImage();
        } catch (Exception e) {
        }
        frameGraphics.setClip(0, 0, 101, 80);
        frameGraphics.drawImage(logo, 0, 0, 20);
        logo = null;
        System.gc();
    }

    private static void setProgress(int i) {
        progressValue = i;
        instance.repaintNow();
    }

    /**
     * Reads the rest of res.dat in a fixed order, then the 21 frames of res2.dat, the text tables,
     * the font and the melodies, raising progressValue as it goes; an exception stops loading
     * where it happened and is printed.
     */
    private static void loadImages() {
        try {
            tileImage = resourceFile.readImage();
            setProgress(10);
            wallTileImage = resourceFile.readImage();
            setProgress(15);
            mapTilesImage = resourceFile.readImage();
            actorImage = resourceFile.readImage();
            setProgress(20);
            cursorImage = resourceFile.readImage();
            titleIconImage = resourceFile.readImage();
            counterImage = resourceFile.readImage();
            setProgress(25);
            // The HUD images are copied into mutable 40 by 10 images, since updateCounter,
            // drawTime and drawSkullBar draw into them.
            Image iSkull = resourceFile.readImage();
            skullImage = Image.createImage(40, 10);
            skullImage.getGraphics().drawImage(iSkull, 0, 0, 20);
            Image iBar = resourceFile.readImage();
            skullBarImage = Image.createImage(40, 10);
            skullBarImage.getGraphics().drawImage(iBar, 0, 0, 20);
            bannerImage = resourceFile.readImage();
            bannerImage2 = resourceFile.readImage();
            hudImage = resourceFile.readImage();
            setProgress(30);
            holeCells = resourceFile.readBlock();
            introScript = resourceFile.readBlock();
            endingScript = resourceFile.readBlock();
            setProgress(40);
            titleImage = resourceFile.readImage();
            titleBarImage = resourceFile.readImage();
            titleBarFillImage = resourceFile.readImage();
            initialMap = resourceFile.readBlock();
            resourceFile.close();
            setProgress(40);
            frames = new Image[21];
            resourceFile = ResourceReader.open("/res2.dat");
            for (int i = 0; i < 21; i++) {
                frames[i] = resourceFile.readImage();
            }
            resourceFile.close();
            setProgress(55);
            menuTexts = ResourceReader.loadStrings("/menu.dat");
            levelNames = ResourceReader.loadStrings("/names.dat");
            font = new BitmapFont("/alpha9_c.font");
            // Precedence makes this (1 + 10 - height) >> 1, e.g. height 7 gives 2, which centres
            // digits in the 10-pixel HUD images.
            fontOffset = 1 + (10 - font.getHeight()) >> 1;
            ChoicePanel.initialize(font, menuTexts, hudImage);
            MenuPanel.setup(font, menuTexts, tileImage, frames);
            GameDevice.loadMelodies(ResourceReader.loadStrings("/s.dat"));
            setProgress(64);
        } catch (Exception ex) {
            System.out.println(ex);
        }
        resourceFile = null;
        System.gc();
    }

    /**
     * Redraws the item strip: each held item is an 8-pixel icon from row item of counterImage,
     * placed from the right, so the first item held is rightmost.
     */
    private static void drawSkullBar() {
        Graphics g = skullBarImage.getGraphics();
        g.setColor(-16777156);
        g.fillRect(0, 1, 40, 8);
        g.setClip(0, 1, 40, 8);
        int x = 40;
        for (int i = 0; i < itemCount; i++) {
            x -= 8;
            int src = itemStack[i] * 8;
            g.drawImage(counterImage, x, 1 - src, 20);
        }
    }

    protected void keyPressed(int i) {
        GameDevice.pressKey(i);
    }

    protected void keyReleased(int i) {
        GameDevice.releaseKey(i);
    }

    /**
     * serviceRepaints waits until paint has run, so frameImage is finished before this thread
     * draws into it again.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
        Thread.yield();
        repaintPending = false;
    }

    private static int nextRandom() {
        randomIndex++;
        if (randomIndex >= 20) {
            randomIndex = 0;
        }
        return randomTable[randomIndex];
    }

    /**
     * Draws the current state into frameImage, then copies it to the screen.
     */
    public void paint(Graphics g) {
        switch (state) {
            case 0:
                if (loadBarImage != null) {
                    // Scales progress 0 to 64 onto 93 pixels, e.g. progress 40 shows 58 pixels.
                    int barWidth = progressValue * 93 >> 6;
                    frameGraphics.setClip(4, 43, barWidth, 8);
                    frameGraphics.drawImage(loadBarImage, 4, 43, 20);
                }
                break;
            case 2:
                ChoicePanel.render(frameGraphics);
                break;
            case 6:
            // The world is drawn in map pixels by translating by the camera: base layer, lower
            // actors, overlay layer, upper actors; the translate is then undone for the HUD and
            // the fade.
            case 77: {
                int centerX = cameraX + 50;
                int centerY = cameraY + 40;
                frameGraphics.translate(-cameraX, -cameraY);
                // The selected cell is drawn first from a fixed part of tileImage with its actor
                // and the cursor; the clip shrinks when the cell lies partly left of or above the
                // view.
                if (selectedActor != null) {
                    int clipW = 16;
                    int clipH = 16;
                    int dx = selectPixelX - cameraX;
                    int dy = selectPixelY - cameraY;
                    if (dx < 0) {
                        clipW += dx;
                    }
                    if (dy < 0) {
                        clipH += dy;
                    }
                    frameGraphics.setClip(selectPixelX, selectPixelY, clipW, clipH);
                    frameGraphics.drawImage(tileImage, selectPixelX - 64, selectPixelY - 96, 20);
                    selectedActor.draw(frameGraphics);
                    frameGraphics.setClip(selectPixelX, selectPixelY, clipW, clipH);
                    frameGraphics.drawImage(cursorImage, selectPixelX, selectPixelY, 20);
                }
                frameGraphics.setClip(cameraX, cameraY, 101, 80);
                eventLayer.paint(frameGraphics, 0, 0);
                // Lower actors are drawn only within 122 pixels of the view centre, counted as
                // |dx| + |dy|, e.g. one 80 right and 50 down is skipped.
                for (int i = 0; i < actorCount; i++) {
                    ImageOffsets actor = actors[i];
                    if (actor != selectedActor && !actor.aboveOverlay) {
                        int dx = actor.pixelX - centerX;
                        int dy = actor.pixelY - centerY;
                        if (dx < 0) {
                            dx = -dx;
                        }
                        if (dy < 0) {
                            dy = -dy;
                        }
                        if (dx + dy < 122) {
                            actor.draw(frameGraphics);
                        }
                    }
                }
                if (!player.aboveOverlay && player != selectedActor) {
                    player.draw(frameGraphics);
                }
                if (hasEnemy && !enemy.aboveOverlay && enemy != selectedActor) {
                    enemy.draw(frameGraphics);
                }
                frameGraphics.setClip(cameraX, cameraY, 101, 80);
                mapLayer.paint(frameGraphics, 0, 0);
                for (int i = activeStart; i < actorCount; i++) {
                    ImageOffsets actor = actors[i];
                    if (actor.aboveOverlay) {
                        actor.draw(frameGraphics);
                    }
                }
                if (player.aboveOverlay) {
                    player.draw(frameGraphics);
                }
                if (hasEnemy && enemy.aboveOverlay) {
                    enemy.draw(frameGraphics);
                }
                frameGraphics.translate(cameraX, cameraY);
                frameGraphics.setClip(0, 0, 101, 80);
                // The HUD images slide in from both sides by bobOffset; at 42 the skull image sits
                // at x 0 and the skull bar at x 61.
                if (bobOffset > 0) {
                    frameGraphics.drawImage(skullImage, bobOffset - 42, 4, 20);
                    frameGraphics.drawImage(bannerImage2, bobOffset - 2, 4, 20);
                    frameGraphics.drawImage(skullBarImage, 103 - bobOffset, 66, 20);
                    frameGraphics.drawImage(bannerImage, 101 - bobOffset, 66, 20);
                }
                // The fade fills four edge bars, fadeY high and fadeX wide, closing toward the
                // middle.
                if (state == 77) {
                    frameGraphics.setColor(-16777156);
                    frameGraphics.fillRect(0, 0, 101, fadeY);
                    frameGraphics.fillRect(0, 0, fadeX, 80);
                    frameGraphics.fillRect(0, 80 - fadeY, 101, fadeY);
                    frameGraphics.fillRect(101 - fadeX, 0, fadeX, 80);
                }
                break;
            }
            // The title image follows titleX, and its bar moves one and a half times as fast, from
            // (91 * 24 >> 4) - 39 = 97 down to -39.
            case 11: {
                frameGraphics.setClip(0, 0, 101, 80);
                int x = titleX - 91;
                frameGraphics.drawImage(titleImage, x, 5, 20);
                if (titleHold < 0) {
                    if (blinkState[0]) {
                        frameGraphics.setClip(x + 146, 5, 20, 19);
                        frameGraphics.drawImage(titleBarFillImage, x + 146, 5, 20);
                    }
                    if (blinkState[1]) {
                        frameGraphics.setClip(x + 32, 5, 20, 19);
                        frameGraphics.drawImage(titleBarFillImage, x + 32, -14, 20);
                    }
                }
                frameGraphics.setClip(0, 0, 101, 80);
                int barX = (titleX * 24 >> 4) - 39;
                frameGraphics.drawImage(titleBarImage, barX, 5, 20);
                if (titleHold == 0) {
                    frameGraphics.drawImage(titleIconImage, 1, 5, 20);
                }
                break;
            }
            case 66:
                MenuPanel.paint(frameGraphics);
                if (minimapPending) {
                    drawMap();
                }
                break;
            case 88: {
                clearScreen();
                int lineHeight = font.getHeight() + 2;
                int y = 80 - lineHeight * textCount >> 1;
                for (int i = 0; i < textCount; i++) {
                    BitmapFont.charOffsets = textWaves[i];
                    font.drawAligned(frameGraphics, textLines[i], 50, y, 1);
                    y += lineHeight;
                }
                BitmapFont.charOffsets = null;
                break;
            }
            default:
                break;
        }
        // During a shake the screen is cleared first, since the shifted frame would leave one edge
        // uncovered.
        if (shakeOffset != 0) {
            g.setColor(-16777216);
            g.fillRect(0, 0, 101, 80);
        }
        g.drawImage(frameImage, shakeOffset, 0, 20);
    }

    /**
     * Clamps to the camera limits; a value below the minimum becomes 0, which is the minimum
     * resetLevel sets.
     */
    private static void clampCamera(int x, int y) {
        cameraX = (x < camMinX) ? 0
                : x > camMaxX ? camMaxX : x;
        cameraY = (y < camMinY) ? 0
                : y > camMaxY ? camMaxY : y;
    }

    /**
     * Aims so tile (tx, ty) sits where clampCamera puts the player, e.g. tile (10, 5) gives 118
     * and 48 plus yOffset, then clamps the same way.
     */
    public static void setCameraTarget(int tx, int ty, int i, int yOffset) {
        int x = (tx << 4) - 42;
        int y = (ty << 4) - 32 + yOffset;
        camTargetX = (x < camMinX) ? 0 : x > camMaxX ? camMaxX : x;
        camTargetY = (y < camMinY) ? 0 : y > camMaxY ? camMaxY : y;
        camSpeed = i;
    }

    /**
     * Moves each axis by camSpeed toward the target without overshooting; only a frame that finds
     * both axes already there sets camTargetX to -1, so arrival costs one extra frame.
     */
    private static void scrollCamera() {
        boolean reached = true;
        if (camTargetX < cameraX) {
            cameraX -= camSpeed;
            if (camTargetX > cameraX) {
                cameraX = camTargetX;
            }
            reached = false;
        }
        if (camTargetX > cameraX) {
            cameraX += camSpeed;
            if (camTargetX < cameraX) {
                cameraX = camTargetX;
            }
            reached = false;
        }
        if (camTargetY < cameraY) {
            cameraY -= camSpeed;
            if (camTargetY > cameraY) {
                cameraY = camTargetY;
            }
            reached = false;
        }
        if (camTargetY > cameraY) {
            cameraY += camSpeed;
            if (camTargetY < cameraY) {
                cameraY = camTargetY;
            }
            reached = false;
        }
        if (reached) {
            camTargetX = -1;
        }
    }

    /**
     * A tile's origin must lie from 8 pixels before the view to 8 short of its far edge, e.g. with
     * cameraX 0 columns 0 to 5 pass and column 6 at 96 does not.
     */
    private static boolean isOnScreen(int tx, int ty) {
        int x = tx << 4;
        int y = ty << 4;
        return x >= cameraX - 8 && x < cameraX + 93
                && y >= cameraY - 8 && y < cameraY + 72;
    }

    /**
     * Redraws the remaining count, shown only after level 1, marks the kind-11 actors whose
     * threshold is reached, and when the count is complete turns the last tile 55 of the map into
     * 54.
     */
    private static void updateCounter() {
        Graphics g = skullImage.getGraphics();
        g.setColor(-16777156);
        g.fillRect(7, 1, 6, 8);
        if (currentLevel > 1) {
            font.drawString(g, Integer.toString(skullsNeeded - skullsCollected), 7, fontOffset, 0);
        }
        int i = activeStart;
        while (--i >= 0) {
            ImageOffsets u = actors[i];
            // frameIndex 2 marks a reached actor leading to a level already cleared in level 0,
            // and 0 any other reached one.
            if (u.kind == 11 && u.frame <= skullsCollected) {
                if (currentLevel == 0 && varValues[u.carried] > 0) {
                    u.frameIndex = 2;
                } else {
                    u.frameIndex = 0;
                }
            }
        }
        if (skullsNeeded == skullsCollected) {
            // Searches backward for tile 55, ending at -1 when none is found; only a match above
            // index 0 is used.
            int index = mapTiles.length;
            while (--index >= 0 && mapTiles[index] != 55) {
            }
            if (index > 0) {
                int sy = index / mapWidth;
                int sx = index - mapWidth * sy;
                if (isOnScreen(sx, sy)) {
                    setTile(sx, sy, 54);
                } else {
                    // scroll to the stairs, open them, then scroll back to the player
                    loadScript(new byte[]{6, 104, (byte) sx, (byte) sy, 0, 102, 10, 0, 54, 1, (byte) sx, (byte) sy, 0, 102, 10,
                            0, 6, 103, 0, 0});
                    // Five frames pass before the first command runs.
                    cmdWait = 5;
                }
            }
        }
    }

    private static void drawTime() {
        Graphics g = skullImage.getGraphics();
        g.setColor(-16777156);
        g.fillRect(23, 1, 16, 8);
        String text = Integer.toString(levelTime);
        // The time is padded to three digits, so 7 shows as "007".
        while (text.length() < 3) {
            text = new StringBuffer().append('0').append(text).toString();
        }
        font.drawString(g, text, 23, fontOffset, 0);
    }

    /**
     * Fills the whole frame with the background colour.
     */
    private void clearScreen() {
        synchronized (this) {
            frameGraphics.setClip(0, 0, 101, 80);
            frameGraphics.setColor(-16777156);
            frameGraphics.fillRect(0, 0, 101, 80);
        }
    }

    /**
     * When not coming from the title slide, redraws the backdrop; the menu offers continue (17)
     * only when there is progress, and its height fits three text rows.
     */
    private void showTitleMenu() {
        if (state != 11) {
            clearScreen();
            int i = 10;
            while (--i >= 0) {
                frameGraphics.drawImage(titleIconImage, 50, 5, 17);
            }
        }
        int[] args;
        if (!continueEnabled && !hasSavedGame) {
            args = new int[]{13};
        } else {
            args = new int[]{17, 13};
        }
        ChoicePanel.open((1 + font.getHeight()) * 3 + 1, false, -1, args, 2, 11, false);
        setState(2);
    }

    /**
     * Pause choices: levels above 1 get items 9 and 10, every level but 1 gets the sound and
     * vibration items showing the current setting, and all end with 14; the array sizes 3, 1 and 5
     * match these counts.
     */
    private static void showPauseMenu() {
        int level;
        if (currentLevel == 0) {
            level = 3;
        } else if (currentLevel == 1) {
            level = 1;
        } else {
            level = 5;
        }
        int soundItem;
        if (GameDevice.soundLevel > 0) {
            soundItem = 5;
        } else {
            soundItem = 6;
        }
        int vibItem;
        if (GameDevice.vibrationOn) {
            vibItem = 7;
        } else {
            vibItem = 8;
        }
        int[] itemArray = new int[level];
        int argCount = 0;
        if (currentLevel > 1) {
            itemArray[argCount++] = 9;
            itemArray[argCount++] = 10;
        }
        if (currentLevel != 1) {
            itemArray[argCount++] = soundItem;
            itemArray[argCount++] = vibItem;
        }
        itemArray[argCount++] = 14;
        ChoicePanel.open((1 + font.getHeight()) * (argCount + 1) + 2 + 1, true, -1, itemArray, 2, 3, true);
        setState(2);
    }

    /**
     * This reuses the next preallocated actor. Kinds below 9 join the trigger list, kind 9 joins
     * both trigger and skull lists, kinds 10 to 14 join the door list, and higher kinds join the
     * monster list. It returns null when the actor array or that list is full.
     */
    private static ImageOffsets createActor(int kind, int sub, int tx, int ty) {
        if (actorCount >= 50) {
            return null;
        }
        ImageOffsets u = actors[actorCount++];
        if (kind < 9) {
            if (triggerCount < 25) {
                triggerActors[triggerCount++] = u;
            } else {
                // A full list gives the slot back by lowering actorCount again.
                actorCount--;
                u = null;
            }
        } else if (kind == 9) {
            if (triggerCount < 25 && skullCount < 9) {
                triggerActors[triggerCount++] = u;
                skullActors[skullCount++] = u;
            } else {
                actorCount--;
                u = null;
            }
        } else if (kind <= 14) {
            if (doorCount < 50) {
                doorActors[doorCount++] = u;
            } else {
                actorCount--;
                u = null;
            }
        } else if (monsterCount < 10) {
            monsterActors[monsterCount++] = u;
        } else {
            actorCount--;
            u = null;
        }
        if (u != null) {
            u.spawn(tx, ty, sub, kind);
        }
        return u;
    }

    // Finds the actor with the given id and swaps it to the end of the list.
    private static ImageOffsets findActor(int actorID, int listSize, ImageOffsets[] tempList) {
        ImageOffsets u = null;
        int i = listSize;
        while (--i >= 0) {
            u = tempList[i];
            if (u.index == actorID) {
                break;
            }
        }
        // Moving the found entry to the end lets the caller drop it by lowering the count; the
        // other entries change order.
        if (i != --listSize) {
            ImageOffsets tmp = tempList[i];
            tempList[i] = tempList[listSize];
            tempList[listSize] = tmp;
        }
        return u;
    }

    /**
     * Removes by id from actors and from the typed lists for its kind; id -2 only clears hasEnemy.
     */
    public static void removeActor(int i) {
        if (i == -2) {
            hasEnemy = false;
            return;
        }
        ImageOffsets removed = findActor(i, actorCount, actors);
        actorCount--;
        int type = removed.kind;
        if (type < 9) {
            findActor(i, triggerCount, triggerActors);
            triggerCount--;
        } else if (type == 9) {
            findActor(i, triggerCount, triggerActors);
            triggerCount--;
            findActor(i, skullCount, skullActors);
            skullCount--;
        } else if (type <= 14) {
            findActor(i, doorCount, doorActors);
            doorCount--;
        } else {
            findActor(i, monsterCount, monsterActors);
            monsterCount--;
        }
    }

    /**
     * Searches only the level actors below activeStart, by current cell.
     */
    public static ImageOffsets actorAt(int a, int i2) {
        int s = activeStart;
        while (--s >= 0) {
            ImageOffsets u = actors[s];
            if (u.tileX == a && u.tileY == i2) {
                return u;
            }
        }
        return null;
    }

    /**
     * Searches every live actor by id, returning null when none matches, as for the player's id
     * -1.
     */
    private static ImageOffsets actorById(int i) {
        int i2 = actorCount;
        while (--i2 >= 0) {
            ImageOffsets u = actors[i2];
            if (u.index == i) {
                return u;
            }
        }
        return null;
    }

    /**
     * Searches only created actors, by the cell they are heading to; one in state 16 counts as
     * absent.
     */
    private static ImageOffsets findActorAt(int sx, int sy) {
        int j = actorCount;
        while (--j >= activeStart) {
            ImageOffsets u = actors[j];
            if (u.nextTileX == sx && u.nextTileY == sy) {
                if (u.state == 16) {
                    return null;
                }
                return u;
            }
        }
        return null;
    }

    /**
     * Finds a level actor by kind and carried value, or null if none.
     */
    public static ImageOffsets findActorByType(int itemType, int sID) {
        int i = activeStart;
        while (--i >= 0) {
            ImageOffsets u = actors[i];
            if (u.carried == sID && u.kind == itemType) {
                return u;
            }
        }
        return null;
    }

    /**
     * Replaces the first occurrence of each placeholder, taking reps from last to first, e.g.
     * "%skulls% left" with 3 gives "3 left".
     */
    public static String formatText(String text, String[] reps, int[] vals) {
        int i = reps.length;
        while (--i >= 0) {
            text = replaceText(text, reps[i], vals[i]);
        }
        return text;
    }

    public static String replaceText(String text, String rep, int value) {
        int i = text.indexOf(rep);
        if (i > -1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(text.substring(0, i));
            buffer.append(value);
            buffer.append(text.substring(i + rep.length()));
            return buffer.toString();
        }
        return text;
    }

    /**
     * Fade in starts with bars at full size and shrinks them; fade out grows them from 0.
     */
    private static void setFadeIn() {
        fadeX = 51;
        fadeY = 40;
        fadeDir = -1;
        setState(77);
    }

    private static void setFadeOut() {
        fadeX = 0;
        fadeY = 0;
        fadeDir = 1;
        setState(77);
    }

    /**
     * Ends when fadeX reaches 0 or 51, which takes 17 steps of 3 pixels.
     */
    private static boolean stepFade() {
        fadeX += fadeDir * 3;
        fadeY += fadeDir * 3;
        return fadeX == 0 || fadeX == 51;
    }

    /**
     * Record layout in order: sound level, totalScore, level index, the 36 varValues from index 35
     * down to 0, vibration flag; any read error returns false.
     */
    private static boolean loadSave() {
        byte[] result = GameDevice.loadRecord(0);
        if (result == null) {
            return false;
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(result);
            DataInputStream saveIO = new DataInputStream(bais);
            GameDevice.setSoundLevel(saveIO.readInt());
            totalScore = saveIO.readInt();
            previousLevel = saveIO.readInt();
            int i = varCount;
            while (--i >= 0) {
                varValues[i] = saveIO.readInt();
            }
            GameDevice.setVibrationOn(saveIO.readBoolean());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Writes the same layout as loadSave; in level 0 the level just left is stored, so
     * previousLevel places the player at its door on the next start.
     */
    private static boolean saveGame() {
        if (saveFailed) {
            return false;
        }
        byte[] data;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream saveIO = new DataOutputStream(bo);
            saveIO.writeInt(GameDevice.soundLevel);
            saveIO.writeInt(totalScore);
            if (currentLevel == 0) {
                saveIO.writeInt(previousLevel);
            } else {
                saveIO.writeInt(currentLevel);
            }
            int i = varCount;
            while (--i >= 0) {
                saveIO.writeInt(varValues[i]);
            }
            saveIO.writeBoolean(GameDevice.vibrationOn);
            data = bo.toByteArray();
            saveIO.close();
            bo.close();
        } catch (Exception ex) {
            return false;
        }
        return GameDevice.saveRecord(0, data);
    }

    public static void resetProgress() {
        totalScore = 0;
        int i = varCount;
        while (--i >= 0) {
            varValues[i] = 0;
        }
    }

    /**
     * Starts the loop thread once; stopThread sets stopRequested, which run sees on its next pass,
     * and does not wait for the thread to end.
     */
    public void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            stopRequested = false;
            thread.start();
        }
    }

    public void stopThread() {
        if (thread != null) {
            stopRequested = true;
            thread = null;
        }
    }

    public void pauseGame() {
        if (state == 6) {
            showPauseMenu();
        }
    }

    /**
     * Hiding the canvas during play opens the pause menu.
     */
    public void hideNotify() {
        pauseGame();
    }

    /**
     * Fills one-pixel columns from right to left, column i taking colour i, so the leftmost column
     * gets c1.
     */
    public static void drawGradientBar(Graphics g, int width, int height, int x, int y, int c1, int c2) {
        int[][] c = interpolateColors(width, c1, c2);
        int s2 = x + (width - 1);
        int i = width;
        while (--i >= 0) {
            g.setColor(c[i][0], c[i][1], c[i][2]);
            g.fillRect(s2, y, 1, height);
            s2--;
        }
    }

    // Colours in 4-bit fixed point, running from c2 at the last index to c1 at index 0.
    private static int[][] interpolateColors(int steps, int c1, int c2) {
        int[][] colors = new int[steps][3];
        // Each channel keeps 4 fraction bits so small per-step changes add up, e.g. red 255
        // becomes 4080.
        int r = (c2 & 0xff0000) >> 12;
        int g = (c2 & 0xff00) >> 4;
        int b = (c2 & 0xff) << 4;
        int r1 = (c1 & 0xff0000) >> 12;
        int g1 = (c1 & 0xff00) >> 4;
        int b1 = (c1 & 0xff) << 4;
        // The step count is the bar width; a width of 1 would divide by zero.
        int dr = (r1 - r) / (steps - 1);
        int dg = (g1 - g) / (steps - 1);
        int db = (b1 - b) / (steps - 1);
        int i = steps;
        while (--i >= 0) {
            colors[i][0] = r >> 4;
            colors[i][1] = g >> 4;
            colors[i][2] = b >> 4;
            r += dr;
            g += dg;
            b += db;
        }
        return colors;
    }
}
