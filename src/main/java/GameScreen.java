import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.DirectUtils;

public final class GameScreen extends GameCanvas implements Runnable
{


    // ----- PNG / sprite assembly -----
    private static int[] crcTable;
    /**
     * Running CRC register. writeChunk sets it to -1 before each chunk and writes its complement
     * after the data, as PNG's CRC-32 requires.
     */
    private static int    crcAccum;
    private static int    outPos;           // write position in pngBuf
    private static int    pngLength;        // size of the last encoded PNG
    /**
     * Set by encodePng from the colour format. mirrorPixels and transposePixels read it to move
     * four bytes per pixel instead of one.
     */
    private static boolean hasAlpha;

    /**
     * The five PNG chunk type names. writeChunk copies four bytes of each into the output and
     * feeds the same bytes into the CRC.
     */
    private static byte[] chunkTypeImg = "IHDR".getBytes();
    private static byte[] chunkTypePlte   = "PLTE".getBytes();
    private static byte[] chunkTypeTrns = "tRNS".getBytes();
    private static byte[] chunkTypeIend = "IEND".getBytes();
    private static byte[] chunkTypeIdat = "IDAT".getBytes();
    /**
     * Filled once by loadSpriteGroup from asset "p". Palette p has as many entries as its size
     * byte says, but entry 0 is never read from the stream and stays 0.
     */
    private static short[][] palettes;     // RGB565 colours, entry 0 unused
    private static boolean palettesLoaded = false;
    /**
     * Scratch area for one chunk's data. Stored deflate blocks are capped at 4087 palette bytes,
     * or at 1015 RGBA positions of at most four bytes each (4060 bytes), so the data plus the
     * 5-byte block header stays within these 4096 bytes.
     */
    private static byte[] chunk  = new byte[4096];
    /**
     * Holds both the encoded PNG, written from index 0, and the raw pixels of the sprite being
     * loaded, which loadSprite places at the very end. The two regions share the array, so a
     * sprite's PNG has to stay shorter than the start of its raw pixels.
     */
    private static byte[] pngBuf    = new byte[200312];
    private static int colorFormatCode;           // 255 = RGBA, else palette index
    private static boolean transposed;          // set when width and height are swapped
    /**
     * Pixel size of the sprite being loaded. loadSprite reads it, and encodePng and both pixel
     * copy routines use it.
     */
    private static int frameWidth;
    private static int frameHeight;

    /**
     * Untouched copy of the current sprite's pixels. Every variant is rebuilt from this copy, so
     * one transform never stacks on the one before.
     */
    private static byte[] rawPixels  = new byte[200312];
    private static int    srcPos;            // start of the raw pixels in pngBuf

    /**
     * Decoded images by image index. A group's images run from assetIndex[54 + group] up to
     * assetIndex[55 + group], each base image followed by its variants.
     */
    private static Image[]  sprites = new Image[161];
    private static int[]    variantTags = new int[161];       // [i] = transform tag of the variant at sprites[i+1]; 15 ends the list
    /**
     * Distance from srcPos to the first pixel that encodePng was told to read. The transform
     * routines start reading rawPixels and writing pngBuf at this offset.
     */
    private static int    pixelOffset;

    /**
     * One flag per sound section. loadSoundSection sets a flag after reading its whole section, so
     * each section is read from asset "s" only once.
     */
    private static boolean[] soundSectionLoaded;
    /**
     * Asset entry index of the sound started last, or -1 when none. stopPlayer and
     * stopSectionSound test it.
     */
    private static int    playingSound;
    private static byte[][] dataBlocks;

    /**
     * One shared listener object, added to every new Player in startPlayer.
     */
    private static PlayerListener playerListener = new SoundListener();
    /** Player of the sound entry started last (MIDI, WAV, AMR, AAC or a tone sequence) */
    private static Player player;
    private static VolumeControl volumeControl;
    /**
     * Guards the lazy creation of the sound arrays in loadSoundSection. stopPlayer and
     * stopSectionSound return at once until it is set.
     */
    private static boolean soundInitialized     = false;

    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Device font id 0, which is also what font code 1024 (id 0 with the outline bit) draws with.
     */
    private static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int textColor;
    /**
     * Together with lastFontGraphics and lastFontKey, remembers the last setFont call so that
     * drawText can skip repeated calls.
     */
    private static int      lastFontTick = -1;
    private static int      lastFontSize = -1;
    private static Graphics lastFontGraphics = null;
    private static int screenWidth;
    private static int screenHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int      screenRotation;
    private static int scrollX;
    private static boolean fullScreen;
    private static int scrollY;
    private static boolean soundOn;
    private static int musicVolume;
    private static int currentTrack;
    private static int nextTrack;
    private static int keyCode;
    private static int keyRepeat;
    private static int[] softKeyCodes = new int[4];

    // ----- Settings record, asset index tables, loading state, asset stream -----
    private static byte[]   flagData;
    /**
     * First 26 bytes of asset "i", read by run before the short and int tables. It holds the
     * bitmap font tables and the sound entry types.
     */
    private static byte[] assetHeaders;
    /**
     * 331 shorts from asset "i", used as several fixed tables: 49 on label sections, 54 on sprite
     * group bounds, 61 on sprite id to image index, 173 and 175 sound section counts and starts,
     * 177 on sound slots, 198 on screen records, 243 on screen to record, 251 on four-short menu
     * items. Key lists sit at offsets that the packed key codes name. Entries 253 and 281 are
     * rewritten at run time.
     */
    private static short[]  assetIndex;
    /**
     * 688 ints from asset "i". Index 0 is the label stream offset, entries from 4 are sound stream
     * offsets, entries from 25 are sound entry sizes, and from 46 on there are (section, offset,
     * length) triples for the level layouts.
     */
    private static int[]    assetOffsets;
    /**
     * False until run has loaded the first labels. throttleFrame, and so every openAsset, paints
     * the loading screen only once it is true.
     */
    private static boolean  loadingScreenReady;
    private static boolean loading;
    /**
     * The volume level kept from the stored settings while flagData[1] is forced to zero at
     * start-up. Item 6 copies it back.
     */
    private static byte  savedVolume;
    private static boolean resetPending;
    private static int loadProgress;
    private static int loadTotal;
    private static int assetCount;
    private static int assetPos;
    private static int assetSize;
    private static boolean assetOpen;
    private static DataInputStream assetStream;      // sequential data stream

    /**
     * The 84 text strings of asset "l". loadLabels reads all of them together on first need.
     */
    private static String[] labels = new String[84];
    private static boolean textLoaded = false;
    private static boolean menuActive;
    private static int menuSelection;
    private static int[] menuItems = new int[20];
    private static boolean[] eventFlags = new boolean[114];
    private static boolean[] unlockedStages = new boolean[20];
    private static int currentStage = 0;
    private static boolean stageCleared;

    private static Graphics  graphics;   // drawing target
    /**
     * Set by requestRepaint and consumed by paint, which clears it on entry.
     */
    private static boolean   needsRepaint = false;
    private static boolean saveExists;
    private static ByteArrayOutputStream pngOut;
    private static DataOutputStream      pngData;
    private static ByteArrayInputStream saveBytesIn;
    private static DataInputStream saveIn;
    private static boolean suspended;
    private static boolean hidden;
    private static boolean running;
    /**
     * Set by hideNotify and cleared by showNotify and by run. While it is set, the game loop only
     * sleeps.
     */
    public static boolean paused;
    /**
     * Request from the update code for a paint at the end of the current loop pass. run clears it
     * after that paint completes, and waitForPaint clears it as well.
     */
    private static boolean repaintNeeded;
    /**
     * Owner passed to the constructor. quitApp calls its destroyApp.
     */
    private static S    midlet;
    /**
     * Created by the constructor. Setting it to null, as shutdown does, makes run return at its
     * next check.
     */
    public static Thread gameThread;
    /**
     * The single canvas. Static code uses it to call repaint and to queue synthetic key events.
     */
    private static GameScreen instance;

    /**
     * Time of the last key press, cut to int milliseconds. run idles on lock once this is more
     * than ten seconds old.
     */
    private static int      lastKeyTime;
    /**
     * keyPressed notifies this object, which wakes the game thread from its idle wait.
     */
    private static Object   lock = new Object();

    /**
     * Set by the menu actions that start or resume play. updateMenu then returns false and run
     * enters the game view; until then, menu keys are ignored.
     */
    private static boolean  leaveMenuPending;
    private static boolean keyHandled;
    private static boolean firePressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;

    /**
     * Item whose action waits for the confirmation dialog. Item 11 (yes) runs it.
     */
    private static int confirmItem;
    private static String statusText;
    private static int[] highScores = new int[5];
    private static int[] highLevels = new int[5];
    private static int[] settings = new int[8];
    private static int score;
    private static int lives;
    private static int prevTimeMs;
    private static int timeLeft;
    private static int bonus;
    /**
     * Kind of the current menu screen, taken from its record: 0 and 5 are lists, 1 is a text page,
     * and 2 is drawn only for screen 5, the level grid.
     */
    private static int screenKind;
    private static int hitCount;
    private static int killCount;
    private static int shotCount;
    private static int coinCount;
    private static int gemCount;
    private static int stageTimer;
    private static boolean bossStage;
    private static int cameraX;
    /**
     * Menu list scroll in pixels with 10 fraction bits.
     */
    private static int listScrollY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * The value of dragLine when the current drag on a text page started. updateMenu adds the
     * whole rows dragged to it.
     */
    private static int dragStartLine;
    private static int mapHeight;
    private static int tileCols;
    private static int tileRows;
    private static int tileSize;
    private static int viewCols;
    private static int viewRows;
    private static boolean mapLoaded;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static boolean flashOn;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeLevel;
    private static boolean inGameView;
    private static String messageText;
    private static short[] mapTiles = new short[1200];
    private static short[] mapObjects = new short[200];
    private static short[] mapTriggers = new short[80];
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int dialogLine;
    private static int dialogPage;
    private static int dialogTimer;
    private static int dialogSpeaker;
    private static int timerSampleCount;
    /**
     * Milliseconds since startTime, unsmoothed, as sampled by the last updateTimer.
     */
    private static int rawTimeMs;
    private static int cursorBlink;
    private static int selectedItem;
    /**
     * Screen that showMenu pushes on top of the main menu the next time it builds the menu, or -1
     * for none.
     */
    private static int pendingMenuScreen;
    private static int dragLine;
    /**
     * Number of pages openTextBox counted for the current text. A dialog pages through them with
     * the left and right key lists.
     */
    private static int pageCount;
    private static String promptText;
    private static boolean promptVisible;
    private static int promptTimer;
    private static int animTick;
    /**
     * Counts updateTimer calls. drawText uses it so that the font is set again at least once per
     * tick.
     */
    private static int frameTick;
    private static int frameDelay;
    private static int frameTime;
    private static int lastFrameTime;
    private static int fps;
    private static int fpsCounter;
    private static int fpsTimer;
    private static boolean slowMotion;
    private static int[] randomTable;
    private static int randomIndex;
    private static Random random;
    private static int playerX;
    private static int playerY;
    private static int playerDir;
    private static int playerSpeed;
    private static int playerState;
    private static int playerHp;
    private static int playerMaxHp;
    private static int[] playerStats;
    private static int[] playerItems;
    private static int playerFrame;
    private static int playerAnimTimer;
    private static int invincibleTimer;
    private static int attackTimer;
    private static int jumpTimer;
    private static int jumpHeight;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int[] spawnType;
    private static Animation[] layers;
    private static int layerCount;
    private static Pickup[] effects;
    private static Pickup[] shots;
    private static Pickup[] explosions;
    private static boolean effectsActive;
    /**
     * Board actors: index 0 is the creature, 1 is the block cursor, and in challenge mode 2 is an
     * extra hidden actor.
     */
    private static Actor[] actors;
    private static Cell[] items;
    private static int actorCount;
    private static int pickupCount;
    private static int effectCount;
    private static int explosionCount;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int waveNumber;
    private static int waveTimer;
    private static int enemiesLeft;
    private static int bossHp;
    private static int bossMaxHp;
    private static int[] bossPattern;
    private static int textDragStep;
    private static int[] bossTimers;
    private static int bossState;
    private static short[] pathX;
    private static short[] pathRows;
    private static short[] pathTimes;
    private static short[] pathFlags;
    private static int pathLength;
    private static int pathIndex;
    private static int targetX;
    private static int targetY;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    private static boolean textDragActive;
    private static boolean[] actorVisible;
    private static int visibleCount;
    private static int hitTimer;
    private static boolean hitPause;
    private static boolean[] itemTaken;
    private static int[] scoreTable;
    private static int[] bonusTable;
    private static int bonusTimer;
    private static Actor hero;
    private static int heroTargetX;
    private static int heroTargetY;
    private static int heroOffsetX;
    private static int heroOffsetY;
    private static int weaponLevel;
    private static int weaponTimer;
    private static boolean weaponReady;
    private static int avgFrameMs;
    private static boolean shieldOn;
    private static boolean magnetOn;
    private static boolean doubleScore;
    private static boolean speedUp;
    private static boolean slowEnemies;
    private static boolean freezeOn;
    private static int powerTimer;
    private static int powerType;
    private static boolean gameOver;
    private static int gameOverTimer;
    private static int continueCount;
    private static int continueTimer;
    private static boolean victory;
    private static int victoryTimer;
    private static String playerName;
    private static boolean nameEntered;
    private static Actor leader;
    private static Actor follower;
    private static int[] followerX;
    private static int[] followerY;
    private static boolean followerActive;
    private static int followDelay;
    private static int followIndex;
    private static boolean tutorialDone;
    private static int tutorialStep;
    private static boolean cheatMode;
    private static int cheatIndex;
    private static int cheatTimer;
    private static boolean demoMode;
    private static boolean recording;
    private static int demoTimer;
    private static int demoIndex;
    private static int demoLength;
    private static Actor lockedTarget;
    private static boolean targetLocked;
    private static int lockTimer;
    private static int screenTitleLabel;
    private static int comboBest;
    private static int stageTime;
    private static int bestTime;
    private static int totalTime;
    private static boolean newRecord;
    private static int rankIndex;
    private static int rankScore;
    private static int rankTimer;
    private static int endingTimer;
    private static boolean endingShown;
    private static boolean creditsShown;
    private static boolean optionsChanged;
    private static boolean saveNeeded;
    private static int[] timerSamples = new int[4];
    private static boolean pointerEventPending = false;
    private static int touchStartX;
    private static int touchStartY;
    private static byte[][] soundData;
    /**
     * Device font id 1.
     */
    private static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Device font id 2.
     */
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Device font id 16, the only small font.
     */
    private static Font bodyFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Font id drawText set last. paint resets it to -1, so the first text drawn in every paint
     * sets its font.
     */
    private static int lastFontKey = -1;
    private static int touchX;
    private static int touchY;
    /**
     * Smoothed game time in milliseconds since startTime. Animations, timers and scrolling use it
     * or the frameDelta derived from it.
     */
    private static int currentTimeMs;
    /**
     * Flips every 300 ms of smoothed time. Moving the selection sets it true and restarts its
     * timing, so the highlight shows at once after a move.
     */
    private static boolean blinkPhase;
    private static boolean animating;

    /**
     * Wall clock in int milliseconds when run started. All game times count from it.
     */
    private static int startTime;
    /**
     * Smoothed milliseconds between this tick and the last. It is never negative, and it is 10
     * after a clock jump of more than a second.
     */
    private static int frameDelta;
    private static int accumulatedTime;
    private static int blinkToggleTime;
    /**
     * Events queued by the key and pointer callbacks, stored as key + 50, with the press or
     * release flag in keyQueueFlags. processKeys drains them once per loop pass.
     */
    private static int[] keyQueue = new int[20];
    /**
     * Held state per shifted key slot. Press and release events from the queue set and clear it.
     */
    private static boolean[] keyDown = new boolean[GameScreen.KEY_SLOTS];
    private static boolean[] keyQueueFlags = new boolean[20];
    private static int keyQueueLength = 0;
    /**
     * Set by every key callback. After a paint, run keeps yielding for as long as this keeps being
     * set.
     */
    private static boolean inputReceived;

    /**
     * Smoothed time of the last loading-screen paint made by throttleFrame.
     */
    private static int lastThrottleTime;

    /**
     * True from start-up until the splash is left with a key from the list 393253. While it is
     * set, hideNotify and showNotify queue a key press and showMenu loads the menu assets.
     */
    private static boolean inIntro;
    /**
     * A confirmation dialog is open over the menu. Its keys only page through the text, confirm
     * (item 11) or cancel (item 12).
     */
    private static boolean isDialog;

    /**
     * True between pointerDragged and pointerReleased. updateMenu uses it to drag text pages by
     * whole rows.
     */
    private static boolean dragging;
    private static int dragDelta;

	/**
	 * Size of keyDown: after the +50 shift it covers key codes -50 to 63.
	 */
	private static final short KEY_SLOTS = 114;
	/**
	 * Set once sprite group 0 is loaded. Before that, the loading screen draws plain rectangles
	 * instead of sprites.
	 */
	private static boolean firstSpritesLoaded;
	/**
	 * Set while layoutText waits for a paint. paint then shows only the small loading box, and the
	 * scroll arrows and soft key labels are not drawn.
	 */
	private static boolean layoutBusy;
	/**
	 * Counts loading-box paints and drives the one to three trailing dots.
	 */
	private static int loadingDots;
	/**
	 * True for the one processKeys pass that follows a pointer callback. updateMenu then hit-tests
	 * the list rows even when no key is held.
	 */
	private static boolean pointerEventThisPass;
	/**
	 * True when the last requested paint has finished. waitForPaint and the game loop spin until
	 * paint sets it.
	 */
	private static boolean paintDone;
	/**
	 * A level has been set up and not yet torn down. While it is set, the menu shown is the
	 * in-game menu.
	 */
	private static boolean gameSessionActive;
	/**
	 * Makes paint draw the loading screen. waitForPaint sets it only for the length of its wait.
	 */
	private static boolean isLoading;
	/**
	 * Set by updateMenu once the splash sequence has begun. Only after that can the dismiss key
	 * leave the intro.
	 */
	private static boolean splashStarted;
	/**
	 * Menu screen ids. screenStackTop indexes the top and is -1 when the stack is empty.
	 */
	private static int screenStack[] = new int[5];
	/**
	 * Item ids of the rows of the current list screen, in display order.
	 */
	private static int itemSlots[] = new int[8];
	/**
	 * Index of the current screen in screenStack, or -1.
	 */
	private static int screenStackTop;
	/**
	 * Selected row of the current list screen.
	 */
	private static int activeSlot;
	private static int listRowCount;
	private static int visibleRows;
	/**
	 * Set when a held touch has moved at least 5 px in a list. The release is then not treated as
	 * a tap, and every release in the menus clears it.
	 */
	private static boolean hasScroll;
	private static int dialogPageIndex;
	/**
	 * Text scroll offset in pixels with 10 fraction bits. A right shift by 10 gives the pixel row
	 * that drawLayout starts from.
	 */
	private static int scrollPos;
	/**
	 * Bit 0 allows key paging, bit 1 touch dragging and bit 2 the arrow zones. -1 sets every bit
	 * and is used for text pages and dialogs.
	 */
	private static int scrollMode;
	/**
	 * scrollPos when a text drag started. textDragLastY holds the previous touch y of that drag.
	 */
	private static int textDragStartScroll;
	private static int textDragLastY;
	/**
	 * Screen rectangle of the current text box including its margins, as openTextBox sized it.
	 * moveTextOrigin shifts it along with the text.
	 */
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	/**
	 * Loading animation phase, 0 to 2, advanced on each loading paint.
	 */
	private static int splashFrame;
	/**
	 * Left offset of the red block in the loading bar that is drawn before any sprites exist.
	 */
	private static int progressOffset;
	/**
	 * The 60 board cells made by initCells and set up by buildLevel.
	 */
	private static Cell[] cells;
	/**
	 * Step of the in-game turn. setTurnState enters each state, and the game loop, the key
	 * handling and drawScene act on its value.
	 */
	private static int turnState;
	private static boolean isPanelOpen;
	/**
	 * Pixel scroll of the level grid, driven either by a drag or by gridScrollTween.
	 */
	private static int gridScrollY;
	private static int gridScrollStart;
	private static int gridCursorColumn;
	/**
	 * Touch y where a grid drag started, or -1 when no drag is in progress.
	 */
	private static int gridDragStartY;
	private static boolean gridScrollBarShown;
    private static int animTick2;
    /**
     * Set by renderFrame when a normal menu screen was drawn. run only idles on the lock when it
     * is set.
     */
    private static boolean menuDrawn;
    /**
     * Set once showMenu has made its one-time start decision. Until then, code that asks for the
     * current screen treats it as screen 0 instead of reading screenStack.
     */
    private static boolean hasItems;
    private static String currentItemText;

    /**
     * First list row in view, kept so that activeSlot stays within the visible window.
     */
    private static int scrollOffset;
    /**
     * Screen that showMenu pushes instead of screen 2 the next time the in-game menu opens, or -1.
     */
    private static int pendingGameMenuScreen;

    /**
     * listScrollY at the moment the current list drag began.
     */
    private static int anchorY;
    /**
     * Fling speed of the list in fixed point per 10 ms step. It keeps 920/1024 of itself each step
     * and stops below 10.
     */
    private static int listScrollVelocity;

    /**
     * Time not yet spent on list fling steps, in milliseconds.
     */
    private static int scrollAccum;

    /**
     * Position from which the current timed text scroll or fling is measured. updateScroll adds
     * scrollDistance to it.
     */
    private static int scrollStart;
    private static int scrollStartTime;
    private static int scrollDistance;
    private static int scrollTimeAccum;

    /**
     * Set whenever scrollPos moves. A text page draws its scroll bar in that paint and clears the
     * flag.
     */
    private static boolean scrollChanged;
    /**
     * scrollMode as it was before a confirmation dialog opened. Items 11 and 12 restore it.
     */
    private static int scrollModeBeforeDialog;
    /**
     * Mode last set with asDefault. run restores it when the game view comes back.
     */
    private static int defaultMode;
    private static boolean textDragged;

    /**
     * Text of the last layoutText call. While it is null, updateScroll does nothing.
     */
    private static String layoutString;

    /**
     * Number of lines the text can scroll to. The last of them shows the end of the text at the
     * bottom of the view.
     */
    private static int scrollLineCount;

    /**
     * With savedFont, savedWidth, savedHeight, savedText and savedCentered, the arguments of the
     * last layoutText called with remember, replayed by run when the game view returns.
     */
    private static int savedStyle;

    private static int lastScrollLine;

    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    /**
     * First line at the scroll position. updateScroll sets it and scrollByKey moves it.
     */
    private static int currentLine;
    private static int[] statLabelIds;
    private static int[] statValues;
    /**
     * Animation tables read from asset block 0 on first use and kept across sessions.
     */
    private static int[] standAnimData;
    private static int[] moveAnimData;
    private static int[] openCellAnimData;
    /**
     * Animations added by addAnimation, indexed by the id it returns. releaseAnimations empties
     * the array when a session ends.
     */
    private static Animation[] animations;
    private static int animationCount;
    /**
     * Level layouts of the three worlds, 70 each. The first buildLevel fills their data.
     */
    private static Pickup[] layoutsA;
    private static Pickup[] layoutsB;
    private static Pickup[] layoutsC;
    private static boolean layoutsLoaded;

    /**
     * Cells of the next breadth-first level. bfsWave holds the level being processed.
     */
    private static int[] bfsQueue;
    private static int[] bfsWave;
    /**
     * Random decoration choices, 0 to 3, for the pieces along each side of the board border.
     */
    private static short[] borderTopFrames;
    private static short[] borderBottomFrames;
    private static short[] borderLeftFrames;
    private static short[] borderRightFrames;
    /**
     * Sub-step of turn state 9: 0 is idle, 1 flashes the open neighbours, 2 leaves them lit.
     */
    private static int phase;
    /**
     * Per direction 0 to 5, whether the creature's neighbour that way is on the board and free or
     * a state-1 cell. setPhase(1) fills it.
     */
    private static boolean[] directionOpen;
    private static int phaseTimer;
    private static int phaseTick;
    private static boolean directionsLit;
    /**
     * Tutorial steps: shown flags, the next step or -1, and label ids 80 to 83.
     */
    private static boolean[] tutorialShown;
    private static int[] tutorialNext;
    private static int[] tutorialLabel;
    private static int tutorialIndex;
    /**
     * Tween actor whose position gives the message box origin. A new message slides in by moving
     * it.
     */
    private static Actor messageSlideTween;
    /**
     * Progress of the two modes. saveState stores these.
     */
    private static int normalWorld;
    private static int normalLevel;
    private static int challengeLevel;
    private static int challengeWorld;
    private static int challengeLosses;
    private static int challengeWins;

    private static boolean gameStarted;
    /**
     * 0 when started by startNormalMode, 1 when started by startChallengeMode.
     */
    private static int gameMode;
    /**
     * Set by initGame and cleared when a session ends. Together with gameStarted it lets start-up
     * offer to continue.
     */
    private static boolean sessionValid;
    private static boolean boardReady;
    /**
     * Cell the creature moves to next, or -1 when chooseNextCell found no route.
     */
    private static int targetCell;

    /**
     * Turn state entered when the creature's animation in state 5 reaches its last frame.
     */
    private static int nextStep;
    private static int stateTimer;
    /**
     * Text of the current message. The game loop lays it out again when relayoutMessage is set.
     */
    private static String hintText;
    /**
     * Set on each menu pass so that the message is laid out again when the game view returns.
     */
    private static boolean relayoutMessage;
    /**
     * Animated actors that drawLayout draws at the places of text icons 2 and 3.
     */
    private static Actor loseIconSprite;
    private static Actor winIconSprite;

    private static int[] loseIconAnimData;
    private static int[] winIconAnimData;
    /**
     * Set when a challenge is started from the grid. buildLevel then begins with turn state 0, and
     * finishing that message clears it.
     */
    private static boolean showChallengeIntro;
    private static int bulletX;
    private static boolean gridDragging;
    private static boolean gridScrollSettled;
    private static int gridCursorRow;
    private static Actor gridScrollTween;
    /**
     * 18 rows of four cover all 70 levels.
     */
    private static int gridRowCount;
    /**
     * Mode chosen for the grid: 0 starts normal play, 1 starts a challenge.
     */
    private static int gridGameMode;
    private static int gridWorld;
    private static boolean hasChoice;

    /**
     * Set by item 9. The next game-loop pass in the game view then ends the session instead of
     * updating it.
     */
    private static boolean exitOnNext;
    private static boolean introSkipped;
    /**
     * activeSlot of each screen level, saved by pushScreen and restored by popScreen.
     */
    private static int[] savedSlots = new int[5];
    private static int scrollDuration;
    /**
     * Fling speed of the text in fixed point per 10 ms step.
     */
    private static int scrollVelocity;
    /**
     * Y of the top of each laid-out text line. One more entry than the line count holds the bottom
     * of the text.
     */
    private static short[] lineOffsets = new short[200];
    /**
     * Top-left of the text inside the current box. moveTextOrigin moves it.
     */
    private static int textX;
    private static int textY;
    /**
     * Whether the grid cursor has passed its rest delay and blinks. cursorBlinkOn and blinkPeriod
     * drive the blinking.
     */
    private static boolean isBlinking;
    private static boolean cursorBlinkOn;
    private static int blinkTimer;
    private static int blinkPeriod;
    /**
     * Current splash step and the time left on it.
     */
    private static int splashStep;
    private static int splashTimer;
    /**
     * Rectangle around the scroll arrows that also bounds the touches handlePointer accepts.
     * drawScrollArrows and drawMessageBox set it.
     */
    private static int boundLeft;
    private static int boundRight;
    private static int boundTop;
    private static int boundBottom;
    /**
     * Whether the up and down arrows were drawn last. The arrow hit tests require them.
     */
    private static boolean hasTopZone;
    private static boolean hasBottomZone;
    private static int frameCount;
    private static boolean isShown;
    private static boolean isPainted;
    /**
     * Words as six shorts each (start, length, x, y, width, height). A single negative short is a
     * font or colour code.
     */
    private static short[] layoutWords = new short[1200];
    /**
     * Icons as four shorts each: kind, x, y, height.
     */
    private static short[] layoutIcons = new short[80];
    private static int layoutWordCount;
    private static int layoutIconCount;
    /**
     * Number of lineOffsets entries written by the last layout.
     */
    private static int lineCount;
    /**
     * Height of the text view. drawLayout skips words below it and layoutText limits scrolling by
     * it.
     */
    private static int viewHeight;
    /**
     * Total laid-out text height. openTextBox uses it to centre short text.
     */
    private static int textHeight;
    private static int layoutStyle;
    private static int linesPerPage;
    /**
     * Widest finished line of the last layout. openTextBox shrinks the box to it.
     */
    private static int maxLineWidth;
    private static int boxFont;
    /**
     * Set only after a layout has completed. drawLayout draws nothing before that.
     */
    private static boolean layoutReady;
    /**
     * Mersenne Twister state made by seedMt. buildLevel releases it after each use.
     */
    private static int[] mtState;
    private static int mtIndex;
    private static Random rng;
    /**
     * Statistics that buildStatsText shows and saveState stores.
     */
    private static int totalBlocked;
    private static int normalWins;
    private static int normalLosses;
    private static int challengeRounds;
    /**
     * Highest open level per world, starting at 1. Winning a normal level raises it.
     */
    private static int bestLevel0;
    private static int bestLevel1;
    private static int bestLevel2;
   private static int flags;
   private static ByteArrayOutputStream recordOut;
   private static DataOutputStream recordData;
   private static ByteArrayInputStream recordIn;
   private static DataInputStream recordInput;
   /**
    * Animation ids from initGame for the creature's move and for entering a state-1 cell.
    */
   private static int moveAnimId;
   private static int openCellAnimation;
   private static int cellCount;
   private static int gridOriginX;
   private static int gridOriginY;
   private static int gridWidth;
   private static int gridHeight;
   /**
    * Cell size in pixels, set by initGame from the board size.
    */
   private static int cellWidth;
   private static int cellHeight;
   /**
    * Length of the breadth-first queue being filled.
    */
   private static int bfsQueueLength;
   private static int processCount;
   /**
    * Number of decoration pieces along the top and bottom, and along the sides, of the border.
    */
   private static int borderPiecesAcross;
   private static int borderPiecesDown;
   /**
    * Board rectangle used for the border decoration.
    */
   private static int gridLeft;
   private static int gridRight;
   private static int gridTop;
   private static int gridBottom;
   /**
    * Direction 0 to 5 of the arrow shown beside the creature in challenge choices.
    */
   private static int selectedDirection;
   /**
    * When set, drawScene draws the direction arrow beside the creature.
    */
   private static boolean hasSelection;
   /**
    * Cell the player blocked this turn. drawScene lifts its overlay while state 6 runs.
    */
   private static int blockedCell;
    private static int colorCount;

    // ----- Level setup: stand animation, tile frame bases, message and tutorial flags -----
    private static int standAnimId;
    /**
     * First tile frame of the current world. Each cell adds a variation of 0 to 2 to it.
     */
    private static int tileFrameBase;
    private static int tileShadeBase;
    private static int hazardFrameBase;
    /**
     * Which optional messages and tutorial steps the next turn states show. buildLevel sets them
     * per mode.
     */
    private static boolean showLevelIntro;
    private static boolean showGoalHint;
    private static boolean showTurnHint;
    private static boolean showTutorial;
    private static boolean showMoveTutorial;
    /**
     * Turn state entered after the move tutorial: 10 in normal mode, 9 in challenge mode.
     */
    private static int stateAfterTutorial;
    private static boolean roundActive;

    // CRC-32 over the given bytes, accumulated in crcAccum
    private static void updateCrc(byte[] data, int len)
    {
        // The table is built on the first call: each byte value goes through eight shift steps
        // with the reflected CRC-32 polynomial 0xedb88320.
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int value = n;
                for (int bit = 0; bit < 8; bit++)
                {
                    if ((value & 1) != 0)
                    {
                        value = 0xedb88320 ^ value >>> 1;
                    }
                    else
                    {
                        value >>>= 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        for (int i = 0; i < len; i++)
        {
            // Table-driven step: the low byte of the register xored with the data byte picks the
            // entry, and that entry is xored with the register shifted right by 8.
            crcAccum = crcTable[(crcAccum ^ data[i]) & 0xff] ^ crcAccum >>> 8;
        }
    }

    /**
     * Stores a big-endian int in chunk, as PNG header fields and the Adler-32 trailer need. A
     * signed first shift is harmless because the byte cast keeps only the low 8 bits.
     */
    private static void setChunkInt(int offset, int value)
    {
        chunk[offset] = (byte) (value >> 24);
        chunk[offset + 1] = (byte) (value >>> 16);
        chunk[offset + 2] = (byte) (value >>> 8);
        chunk[offset + 3] = (byte) value;
    }

    /**
     * Copies len bytes to pngBuf at outPos and advances outPos past them.
     */
    private static void appendBytes(byte[] data, int len)
    {
        for (int i = 0; i < len; i++)
        {
            pngBuf[outPos++] = data[i];
        }
    }

    /**
     * Appends a big-endian int at outPos, used for chunk lengths and CRCs.
     */
    private static void appendInt(int value)
    {
        pngBuf[outPos++] = (byte) (value >> 24);
        pngBuf[outPos++] = (byte) (value >>> 16);
        pngBuf[outPos++] = (byte) (value >>> 8);
        pngBuf[outPos++] = (byte) value;
    }

    // writes a PNG chunk: length, type, data from chunk[], CRC
    private static void writeChunk(byte[] type, int len)
    {
        // The CRC covers the type and the data but not the length field.
        crcAccum = -1;
        appendInt(len);
        appendBytes(type, 4);
        appendBytes(chunk, len);
        updateCrc(type, 4);
        updateCrc(chunk, len);
        // PNG stores the complement of the final register.
        appendInt(~crcAccum);
    }

    // builds a PNG in pngBuf from the raw pixels at src, using stored (uncompressed) deflate blocks
    private static int encodePng(int src)
    {
        // Output always starts at index 0 of pngBuf, so the previous PNG has to be decoded before
        // the next encode.
        outPos = 0;
        // The fixed eight-byte PNG signature.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        // transposed is set by transposePixels and cleared by mirrorPixels and loadSprite. When it
        // is set the header swaps width and height, so a 2x3 sprite is encoded 3x2.
        int width = transposed ? frameHeight : frameWidth;
        // IHDR is width, height, bit depth, colour type, then compression, filter and interlace,
        // all written into chunk.
        int height = transposed ? frameWidth : frameHeight;
        int format = colorFormatCode;
        setChunkInt(0, width);
        setChunkInt(4, height);
        // Bit depth 8 for both formats: one byte per palette index or per RGBA channel.
        chunk[8] = 8;
        boolean rgba = false;
        if (format == 255)
        {
            rgba = true;
        }
        hasAlpha = rgba;
        if (rgba)
        {
            // Colour type 6, truecolour with alpha.
            chunk[9] = 6;
        }
        else
        {
            // Colour type 3, indexed colour with a PLTE chunk.
            chunk[9] = 3;
        }
        // Compression 0, filter method 0 and no interlace, the only combination used.
        chunk[10] = 0;
        chunk[11] = 0;
        chunk[12] = 0;
        // IHDR data is always 13 bytes.
        writeChunk(chunkTypeImg, 13);
        if (format != 255)
        {
            // RGB565 palette entries expanded to 8 bits per channel
            for (int entry = 1; entry < palettes[format].length; entry++)
            {
                // Palette entry e goes to chunk[e * 3], the slot PNG gives palette index e.
                short color = palettes[format][entry];
                int red = color >> 11 & 0x1f;
                // Expanding 5 bits to 8 copies the top bits into the bottom, so 31 gives 248 + 7 =
                // 255 and 0 stays 0.
                chunk[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = color >> 5 & 0x3f;
                // Green has 6 bits: 63 gives 252 + 3 = 255.
                chunk[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                chunk[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(chunkTypePlte, palettes[format].length * 3 + 3);
            // chunk[0] still holds the top byte of the width, which is 0 because widths come from
            // readUnsignedShort. So palette index 0 becomes fully transparent and all later
            // entries stay opaque.
            writeChunk(chunkTypeTrns, 1);
        }
        // Relative start of the pixels. The transform routines that run after this encode read it.
        pixelOffset = src - srcPos;
        // The two-byte zlib header goes in an IDAT chunk of its own. The stored blocks and the
        // checksum follow in further IDAT chunks, which a decoder joins into one stream.
        chunk[0] = 120;
        chunk[1] = -38;
        writeChunk(chunkTypeIdat, 2);
        // Adler-32 sums
        int adlerA = 1;
        int adlerB = 0;
        // Each row is one filter byte plus width samples, so a 10x4 image has (10 + 1) * 4 = 44
        // positions. For RGBA, a sample position is a whole four-byte pixel.
        int remaining = (width + 1) * height;
        int written = 0;
        do
        {
            int blockLen = remaining;
            // Caps a block so its bytes fit in chunk after the 5-byte header: 1015 RGBA positions
            // are at most 4060 bytes.
            if (format == 255 && blockLen > 1015)
            {
                blockLen = 1015;
            }
            else if (blockLen > 4087)
            {
                blockLen = 4087;
            }
            remaining -= blockLen;
            // RGBA path: count tracks positions, and out counts the bytes actually written.
            if (format == 255)
            {
                int out = 0;
                int count = 0;
                while (count < blockLen)
                {
                    int value = 0;
                    // the first byte of each row is the filter type (0)
                    if (written % (width + 1) != 0)
                    {
                        // Source pixels are stored blue, green, red, alpha, while PNG wants red,
                        // green, blue, alpha, so the channels are reordered on the way.
                        int blue = pngBuf[src];
                        src++;
                        int green = pngBuf[src];
                        src++;
                        int red = pngBuf[src];
                        src++;
                        int alpha = pngBuf[src];
                        src++;
                        // Java bytes are signed. Adding 256 gives 0 to 255, the values the Adler
                        // sums need.
                        if (alpha < 0)
                        {
                            alpha += 256;
                        }
                        if (red < 0)
                        {
                            red += 256;
                        }
                        if (green < 0)
                        {
                            green += 256;
                        }
                        if (blue < 0)
                        {
                            blue += 256;
                        }
                        chunk[out + 5] = (byte) red;
                        // Adler-32 over the uncompressed bytes: A is the byte sum plus 1, and B is
                        // the sum of the A values, both modulo 65521. Reducing after every byte
                        // keeps both from overflowing.
                        adlerA += red;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        out++;
                        chunk[out + 5] = (byte) green;
                        adlerA += green;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        out++;
                        chunk[out + 5] = (byte) blue;
                        adlerA += blue;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        out++;
                        // The alpha byte is the fourth byte of the pixel. Filter positions leave
                        // value at 0.
                        value = alpha;
                    }
                    written++;
                    chunk[out + 5] = (byte) value;
                    if (value < 0)
                    {
                        value += 256;
                    }
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                    count++;
                    out++;
                }
                // From here on blockLen is the byte count for the stored block header, not the
                // position count.
                blockLen = out;
            }
            else
            {
                // Palette path: one byte per position, with 0 for each row's filter byte.
                for (int n = 0; n < blockLen; n++)
                {
                    int value = 0;
                    if (written % (width + 1) != 0)
                    {
                        value = pngBuf[src];
                        src++;
                    }
                    written++;
                    chunk[n + 5] = (byte) value;
                    if (value < 0)
                    {
                        value += 256;
                    }
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                }
            }
            // stored block header: final flag, LEN, NLEN
            if (remaining == 0)
            {
                // Bit 0 set marks the final block. The two type bits stay 00, meaning stored.
                chunk[0] = 1;
            }
            else
            {
                chunk[0] = 0;
            }
            // LEN in little-endian order, then NLEN, its ones' complement. For example, LEN 44
            // gives bytes 2C 00, and NLEN gives D3 FF.
            chunk[1] = (byte) blockLen;
            chunk[2] = (byte) (blockLen >>> 8);
            chunk[3] = (byte) (0xFFFF - blockLen);
            // Subtraction binds tighter than the shift, so this is the high byte of NLEN.
            chunk[4] = (byte) (0xFFFF - blockLen >>> 8);
            writeChunk(chunkTypeIdat, blockLen + 5);
        } while (remaining > 0);
        // The Adler-32 value B * 65536 + A, big-endian, ends the zlib stream.
        setChunkInt(0, (adlerB << 16) + adlerA);
        writeChunk(chunkTypeIdat, 4);
        writeChunk(chunkTypeIend, 0);
        // Length of the finished PNG, which decodeImage is given.
        pngLength = outPos;
        // Returns the source position just past the last pixel byte read.
        return src;
    }

    private static Image decodeImage(byte[] data, int offset, int length)
    {
        // Decodes the PNG held at the start of the given array.
        return Image.createImage(data, 0, length);
    }

    // copies rawPixels back into pngBuf, mirrored horizontally and/or vertically
    private static void mirrorPixels(boolean flipX, boolean flipY)
    {
        // The output keeps the source's width and height, so encodePng must not swap them.
        transposed = false;
        // dst walks pngBuf in pixel units, scaled by four for RGBA. step is +1 or -1 within a row,
        // and rowSkip moves dst to the next row's first pixel after each row.
        int step = 1;
        int rowSkip = 0;
        int dst = srcPos + pixelOffset;
        int src = pixelOffset;
        if (flipX)
        {
            step = -1;
            // Starts at the last pixel of the first row. The shift binds after the subtraction, so
            // for RGBA it is (width - 1) * 4.
            dst += hasAlpha ? frameWidth - 1 << 2 : frameWidth - 1;
            if (!flipY)
            {
                // Trace with width 3: dst starts at 2 and steps down to -1 across the row, and
                // adding 6 gives 5, the end of the next row.
                rowSkip = frameWidth << 1;
            }
        }
        if (flipY)
        {
            // Starts at the first pixel of the last row.
            dst += hasAlpha ? frameWidth * (frameHeight - 1) << 2 : frameWidth * (frameHeight - 1);
            if (!flipX)
            {
                // After a forward row, dst sits at the start of the row below. Subtracting twice
                // the width moves it to the start of the row above.
                rowSkip = -frameWidth << 1;
            }
        }
        // With both flips rowSkip stays 0, because stepping backwards through a row already ends
        // on the last pixel of the row above.
        for (int row = 0; row < frameHeight; row++)
        {
            for (int col = 0; col < frameWidth; col++)
            {
                pngBuf[dst] = rawPixels[src];
                if (hasAlpha)
                {
                    pngBuf[dst + 1] = rawPixels[src + 1];
                    pngBuf[dst + 2] = rawPixels[src + 2];
                    pngBuf[dst + 3] = rawPixels[src + 3];
                    dst += step << 2;
                    src += 4;
                }
                else
                {
                    dst += step;
                    src++;
                }
            }
            // The row adjustment is scaled by four for RGBA pixels.
            dst += hasAlpha ? rowSkip << 2 : rowSkip;
        }
    }

    // copies rawPixels back into pngBuf with rows and columns swapped
    private static void transposePixels(boolean flipX, boolean flipY)
    {
        // encodePng will swap width and height, because the output is frameHeight wide and
        // frameWidth tall.
        transposed = true;
        // Output rows are frameHeight pixels long, so the next source column moves dst one output
        // row down (colStep = H). rowStep undoes the W column steps and moves one output column
        // on. For W=2, H=3, source (1,0) lands at output index 1.
        int colStep = frameHeight;
        int rowStep = -frameWidth * frameHeight + 1;
        int dst = srcPos + pixelOffset;
        int src = pixelOffset;
        if (flipX && flipY)
        {
            colStep = -frameHeight;
            rowStep = frameHeight * frameWidth - 1;
            // Maps (r, c) to output (row W-1-c, col H-1-r), the transpose across the other
            // diagonal. For W=2, H=3, source (0,0) lands at the last index, 5.
            dst += hasAlpha ? frameWidth * frameHeight - 1 << 2 : frameWidth * frameHeight - 1;
        }
        else if (flipX)
        {
            // flipX alone maps (r, c) to output (row c, col H-1-r): a quarter turn clockwise. For
            // W=2, H=3, source (0,0) lands at output index 2.
            rowStep = -frameHeight * frameWidth - 1;
            dst += hasAlpha ? frameHeight - 1 << 2 : frameHeight - 1;
        }
        else if (flipY)
        {
            // flipY alone maps (r, c) to output (row W-1-c, col r): a quarter turn anticlockwise.
            rowStep = frameHeight * frameWidth + 1;
            colStep = -frameHeight;
            dst += hasAlpha ? frameHeight * (frameWidth - 1) << 2 : frameHeight * (frameWidth - 1);
        }
        // The source is read row by row, so only dst jumps.
        for (int row = 0; row < frameHeight; row++)
        {
            for (int col = 0; col < frameWidth; col++)
            {
                pngBuf[dst] = rawPixels[src];
                if (hasAlpha)
                {
                    pngBuf[dst + 1] = rawPixels[src + 1];
                    pngBuf[dst + 2] = rawPixels[src + 2];
                    pngBuf[dst + 3] = rawPixels[src + 3];
                    dst += colStep << 2;
                    src += 4;
                }
                else
                {
                    dst += colStep;
                    src++;
                }
            }
            dst += hasAlpha ? rowStep << 2 : rowStep;
        }
    }

    // index of the sprite image for a group and transform; tag 15 ends the group's variants
    private static int spriteIndex(int group, int transform)
    {
        // variantTags[i] holds the tag of the variant image stored at sprites[i+1]. A matching tag
        // returns i+1, and a tag of 15 stops the scan at i.
        int index = assetIndex[group + 61];
        // A transform of 0 always gives the base image.
        if (transform != 0)
        {
            int tag;
            do
            {
                tag = variantTags[index];
                if (tag == 15)
                {
                    return index;
                }
                index++;
            } while (tag != transform);
            return index;
        }
        return index;
    }

    private static int spriteHeight(int group)
    {
        // Measures the base image. drawSprite swaps the sizes itself for transforms that turn the
        // sprite.
        int index = spriteIndex(group, 0);
        return sprites[index].getHeight();
    }

    private static int spriteWidth(int group)
    {
        int index = spriteIndex(group, 0);
        return sprites[index].getWidth();
    }

    private static void loadSpriteGroup(int group)
    {
        // A group counts as loaded once its first image exists.
        int index = assetIndex[group + 54];
        // Palettes are loaded once, on the first group: a count byte, then per palette a size byte
        // followed by size - 1 RGB565 shorts.
        if (!palettesLoaded)
        {
            try
            {
                openAsset("p", 0L);
                int paletteCount;
                // readByte is signed, so 256 is added to give counts from 0 to 255.
                if ((paletteCount = assetStream.readByte()) < 0)
                {
                    paletteCount += 256;
                }
                palettes = new short[paletteCount][];
                for (int p = 0; p < paletteCount; p++)
                {
                    int colorCount;
                    if ((colorCount = assetStream.readByte()) < 0)
                    {
                        colorCount += 256;
                    }
                    palettes[p] = new short[colorCount];
                    for (int c = 1; c < colorCount; c++)
                    {
                        palettes[p][c] = assetStream.readShort();
                    }
                }
                // Set only after a complete read. A failed read leaves it false, so the next group
                // tries again.
                palettesLoaded = true;
            }
            catch (Exception e)
            {
            }
        }
        // A loaded group returns here after the palette check.
        if (sprites[index] != null)
        {
            return;
        }
        try
        {
            // Each group is a separate resource named "g" followed by the group number.
            openAsset("g" + group, 0L);
            // loadSprite returns the next free image index, so the loop steps past each base image
            // and its variants until it reaches the group's end.
            for (; index < assetIndex[54 + (group + 1)]; index = loadSprite(index))
            {
                // Lets the loading screen repaint, at most once every 250 ms, while a large group
                // loads.
                throttleFrame(2, index);
            }
            closeAssetStream();
        }
        catch (Exception e)
        {
        }
    }

    // reads one sprite and its transformed variants; returns the next free sprite index
    private static int loadSprite(int index)
    {
        try
        {
            // Per sprite the stream holds width and height as unsigned shorts, a format byte (255
            // for four-byte pixels, else a palette number), the pixel bytes, a byte whose low four
            // bits count the variants, and one transform code per variant.
            frameWidth = assetStream.readUnsignedShort();
            frameHeight = assetStream.readUnsignedShort();
            // Byte size: four per pixel for RGBA, one for palette pixels. A 16x8 palette sprite is
            // 128 bytes, and the same size in RGBA is 512.
            int size = ((colorFormatCode = assetStream.readUnsignedByte()) == 255 ? frameWidth << 2 : frameWidth) * frameHeight;
            // The pixels go at the very end of pngBuf, leaving the front for the PNG output.
            int start = 200312 - size - 1;
            readFully(start, size, pngBuf);
            transposed = false;
            srcPos = start;
            // Kept so that each variant can start from the untouched pixels after an earlier
            // transform has rewritten pngBuf.
            for (int i = 0; i < size; i++)
            {
                rawPixels[i] = pngBuf[i + start];
            }
            // The base image uses the pixels as read, unswapped.
            encodePng(start);
            sprites[index] = decodeImage(pngBuf, 0, pngLength);
            // The mask limits the variant count to 0 to 15.
            int variantCount = assetStream.readByte() & 0xf;
            if (variantCount > 0)
            {
                int[] transforms = new int[variantCount];
                for (int t = 0; t < variantCount; t++)
                {
                    transforms[t] = assetStream.readByte();
                }
                int t = 0;
                while (t < variantCount)
                {
                    int transform = transforms[t];
                    for (int i = 0; i < pixelOffset; i++)
                    {
                        pngBuf[i + srcPos] = rawPixels[i];
                    }
                    // Codes 1, 3, 6 and 7 go through transposePixels and swap the sides, which
                    // matches drawSprite's size swap; 2, 4 and 5 mirror.
                    switch (transform)
                    {
                        case 1:
                            transposePixels(true, false);
                            break;
                        case 2:
                            mirrorPixels(true, true);
                            break;
                        case 3:
                            transposePixels(false, true);
                            break;
                        case 4:
                            mirrorPixels(true, false);
                            break;
                        case 5:
                            mirrorPixels(false, true);
                            break;
                        case 6:
                            transposePixels(false, false);
                            break;
                        case 7:
                            transposePixels(true, true);
                            break;
                        default:
                            break;
                    }
                    encodePng(srcPos);
                    // Variants fill the image slots right after the base, and variantTags[index]
                    // names the one at sprites[index + 1].
                    sprites[index + 1] = decodeImage(pngBuf, 0, pngLength);
                    // The tag is the transform code that drawSprite later asks for.
                    variantTags[index] = transforms[t];
                    index++;
                    t++;
                }
                // The terminator sits at the slot after the last variant, so spriteIndex stops
                // there on an unknown transform.
                variantTags[index] = 15;
            }
        }
        catch (Exception e)
        {
        }
        // Next free index: one past the base for a plain sprite, one past the last variant
        // otherwise. A base at 10 with two variants fills 10, 11 and 12 and returns 13.
        return index + 1;
    }

    private static void drawSprite(int group, int x, int y, int anchor, int transform)
    {
        // The anchor is resolved here from the measured image size, and the image is then drawn
        // with anchor 0.
        int width = spriteWidth(group);
        int height = spriteHeight(group);
        // these transforms swap width and height
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7)
        {
            int swap = width;
            width = height;
            height = swap;
        }
        // For HCENTER | VCENTER at (120, 216), a 40x20 sprite gets its top-left at (100, 206).
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        int index = spriteIndex(group, transform);
        // Anchor 0 places the image by its top-left corner.
        graphics.drawImage(sprites[index], left, top, 0);
    }

    private static void setVolume(int volume)
    {
        // Without a player there is nothing to adjust. The level is applied again when the next
        // player starts.
        if (player != null)
        {
            int percent;
            // volume is on the 0 to 64 scale of flagData[1]. Multiplying by 100 and shifting right
            // by 6 gives percent (64 gives 100, 32 gives 50), and the * 256 >> 8 step leaves that
            // value as it is.
            if ((percent = (volume * 100 >> 6) * 256 >> 8) > 100)
            {
                percent = 100;
            }
            else if (percent < 0)
            {
                percent = 0;
            }
            (volumeControl = (VolumeControl) player.getControl("VolumeControl")).setLevel(percent);
        }
    }

    private static void loadSoundSection(int sectionIndex) {
        // The first call sets up six sound slots and two section flags. Later calls reuse them.
        if (!soundInitialized) {
            player = null;
            playingSound = -1;
            soundSectionLoaded = new boolean[2];
            soundData = new byte[6][];
            soundInitialized = true;
        }
        // A section is read only once.
        if (soundSectionLoaded[sectionIndex]) {
            return;
        }
        // assetIndex[175 + s] is the first entry of section s and assetIndex[173 + s] its entry
        // count. Each entry's type is in assetHeaders[entry + 4] and its size in
        // assetOffsets[entry + 25]. The section's data starts at stream offset assetOffsets[start
        // + 4] of asset "s".
        short start = assetIndex[sectionIndex + 175];
        short count = assetIndex[sectionIndex + 173];
        try {
            openAsset("s", assetOffsets[start + 4]);
            int i = start;
            while (i < start + count) {
                // Keeps the loading screen painted while sounds load.
                throttleFrame(3, i);
                byte type = assetHeaders[i + 4];
                int size = assetOffsets[i + 25];
                // Only sound types are kept, each in the slot named by assetIndex. Other entries
                // are skipped in a loop, because skip may consume fewer bytes than asked.
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 11:
                    case 15: {
                        short slot = assetIndex[i + 177];
                        soundData[slot] = new byte[size];
                        // The whole entry is read into its slot. A failure part way leaves the
                        // section unmarked, so a later call reads it again.
                        readFully(0, size, soundData[slot]);
                        break;
                    }
                    default: {
                        long remaining = size;
                        while (remaining > 0L) {
                            remaining -= assetStream.skip(remaining);
                        }
                        break;
                    }
                }
                ++i;
            }
            soundSectionLoaded[sectionIndex] = true;
        } catch (Exception e) {
        }
    }

    private static void stopSectionSound(int sectionIndex) {
        if (!soundInitialized) {
            return;
        }
        // Section 1 is checked: the player stops only if the entry playing lies in that section's
        // range, and other sounds keep playing.
        int index = 1;
        if (soundSectionLoaded[index]) {
            short start = assetIndex[index + 175];
            short count = assetIndex[index + 173];
            // start <= playingSound < start + count.
            if (start <= playingSound && start + count > playingSound) {
                stopPlayer();
            }
        }
    }

    private static void startPlayer(int slot, String mimeType, int loops) {
        // Any earlier player is closed first, so at most one plays at a time.
        stopPlayer();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), mimeType);
            player.prefetch();
            player.addPlayerListener(playerListener);
            // The volume comes from the stored 0 to 64 level and is set once the player is
            // prefetched.
            setVolume(flagData[1]);
            // A loop count of 1 keeps the default single play, 0 becomes -1 (repeat without end),
            // and other counts are passed on. Every caller here passes 1.
            if (loops != 1) {
                if (loops == 0) {
                    loops = -1;
                }
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    private static void playSoundEvent(int index, int extra) {
        byte type = assetHeaders[index + 4];
        // Nothing plays while flagData[0], the sound switch, is 0, or for an entry of type 0.
        if (flagData[0] == 0 || type == 0) {
            return;
        }
        stopPlayer();
        // assetIndex[177 + entry] names the soundData slot that loadSoundSection filled for this
        // entry.
        short slot = assetIndex[index + 177];
        switch (type) {
            case 1: {
                startPlayer(slot, "audio/midi", 1);
                break;
            }
            case 3: {
                startPlayer(slot, "audio/x-wav", 1);
                break;
            }
            case 4: {
                startPlayer(slot, "audio/amr", 1);
                break;
            }
            case 11: {
                try {
                    // Tone sequences go through the device tone player. It is only realized before
                    // the ToneControl takes the sequence bytes and the player starts.
                    player = Manager.createPlayer("device://tone");
                    player.realize();

                    ToneControl toneCtrl = (ToneControl) player.getControl("ToneControl");
                    toneCtrl.setSequence(soundData[slot]);
                    GameScreen.setVolume(flagData[1]);
                    player.start();
                } catch (Exception e) {}
                break;
            }
            case 15: {
                startPlayer(slot, "audio/aac", 1);
            }
        }
        // Recorded so that stopPlayer and stopSectionSound know what is playing.
        playingSound = index;
    }

    private static void stopPlayer() {
        // Without soundInitialized, loadSoundSection has never run, so there is no player state to touch.
        if (playingSound == -1 || !soundInitialized) {
            return;
        }
        try {
            player.stop();
            player.close();
        } catch (Exception e) {
        }
        // playingSound of -1 marks that nothing is playing, so the next stopPlayer returns early.
        player = null;
        playingSound = -1;
    }

    private static int anchorOffsetX(int anchor, int width) {
        // HCENTER and RIGHT (VCENTER and BOTTOM in anchorOffsetY) give the offset; LEFT, TOP or no
        // bit give 0.
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return height;
        }
        return 0;
    }

    /**
     * font packs a font id in its low 7 bits and an outline flag in bit 0x400. Ids of 3 and above
     * are bitmap fonts drawn glyph by glyph; 0 to 2 and 16 are device fonts. The 1024 used
     * throughout is device font 0 with an outline.
     */
    private static void drawText(int font, String text, int x, int y, int anchor) {
        if (text == null) {
            text = "";
        }
        // drawBitmapText does not handle anchors, so for bitmap fonts the anchor is applied here
        // to x and y.
        if ((font & 0x7f) >= 3) {
            x -= anchorOffsetX(anchor, measureText(font, text));
            y -= anchorOffsetY(anchor, getFontHeight(font));
        }
        int fontId = font & 0x7f;
        // setFont is skipped while the Graphics, the font and frameTick are unchanged. Because
        // frameTick advances in updateTimer, the font is set again at least once per tick.
        if (lastFontGraphics != graphics || lastFontTick != frameTick || lastFontKey != fontId) {
            lastFontGraphics = graphics;
            lastFontTick = frameTick;
            lastFontKey = fontId;
            graphics.setFont(getFont(fontId));
        }
        // The outline is drawn in black at the four one-pixel offsets first, then the text in the
        // caller's colour on top, and the caller's colour is kept.
        int color = graphics.getColor();
        graphics.setColor(0);
        if ((font & 0x400) != 0) {
            if ((font & 0x7f) >= 3) {
                drawBitmapText(font & 0x7f, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawBitmapText(font & 0x7f, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawBitmapText(font & 0x7f, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawBitmapText(font & 0x7f, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        // The caller's colour is restored before the main text is drawn.
        graphics.setColor(color);
        if ((font & 0x7f) >= 3) {
            drawBitmapText(font & 0x7f, text, x, y);
        } else {
            graphics.drawString(text, x, y, anchor);
        }
    }

    private static int measureText(int font, String text) {
        // Bitmap width is the sum of the advance widths of the glyphs.
        if ((font & 0x7f) >= 3) {
            int fontId = font & 127;
            int width = 0;
            for (int idx = 0; idx < text.length(); ++idx) {
                char c = text.charAt(idx);
                int glyph = glyphIndex(fontId, c);
                // assetHeaders[fontId - 3] is the first glyph entry of that font. Each glyph's
                // advance width sits one byte after its entry index.
                int glyphEntry = assetHeaders[fontId - 3] + glyph;
                width += assetHeaders[1 + glyphEntry];
            }
            return width;
        }
        // Device fonts measure with stringWidth.
        Font measureFont = getFont(font);
        return measureFont.stringWidth(text);
    }

    private static Font getFont(int font) {
        // Only ids 0, 1, 2 and 16 name a device font. Other ids give null.
        switch (font &= 0x7f) {
            case 0: {
                return textFont;
            }
            case 1: {
                return bodyFont;
            }
            case 2: {
                return boldFont;
            }
            case 16: {
                return bodyFont2;
            }
        }
        return null;
    }

    private static int getFontHeight(int font) {
        // Bitmap font heights are bytes in assetHeaders from index 4 on, one per font from id 3.
        if ((font &= 0x7f) >= 3) {
            return assetHeaders[4 + (font - 3)];
        }
        switch (font) {
            case 0: {
                return textFont.getHeight();
            }
            case 1: {
                return bodyFont.getHeight();
            }
            case 2: {
                return boldFont.getHeight();
            }
            case 16: {
                return bodyFont2.getHeight();
            }
        }
        // Unknown ids give -1.
        return -1;
    }

    private static void setClipRect(int x, int y, int width, int height) {
        // The clip is kept in fields because Graphics has no clip stack. Callers copy these fields
        // to restore the clip afterwards.
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void resetClock() {
        // Restarts the smoothing. The next updateTimer then has only one sample, so avgFrameMs is
        // 0 and time moves only by the quarter catch-up.
        frameTick = 0;
        timerSampleCount = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        animating = false;
        // The smoothed time restarts at real time, so the first frameDelta is small.
        currentTimeMs = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; ++i) {
            timerSamples[i] = 0;
        }
        blinkPhase = true;
        blinkToggleTime = 0;
    }

    // Advances the smoothed frame clock using the average of the last samples.
    private static void updateTimer() {
        // frameTick advances once per call. drawText relies on that to refresh its font.
        ++frameTick;
        prevTimeMs = currentTimeMs;
        rawTimeMs = (int) System.currentTimeMillis() - startTime;
        // Real time minus the old smoothed time, used only to detect clock jumps.
        int delta = rawTimeMs - prevTimeMs;
        // Keeps the last four real times, oldest first.
        for (int i = 0; i < 3; ++i) {
            timerSamples[i] = timerSamples[i + 1];
        }
        timerSamples[3] = rawTimeMs;
        if (timerSampleCount < 4) {
            ++timerSampleCount;
        }
        if (timerSampleCount > 1) {
            // Average frame time over the known samples. With four samples of 1000, 1030, 1060 and
            // 1100, it is (1100 - 1000) / 3 = 33 ms.
            avgFrameMs = (rawTimeMs - timerSamples[4 - timerSampleCount]) / (timerSampleCount - 1);
        } else {
            avgFrameMs = 0;
        }
        // frameDelta briefly holds the old smoothed time so that the step can be taken as a
        // difference below.
        frameDelta = currentTimeMs;
        currentTimeMs += avgFrameMs;
        // Shift binds looser than minus, so this closes a quarter of the gap to real time. For
        // example, smoothed time 1040 and real time 1100 adds 15, giving 1055.
        currentTimeMs += rawTimeMs - currentTimeMs >> 2;
        // The step is the new smoothed time minus the old one.
        frameDelta = currentTimeMs - frameDelta;
        // A jump in real time of more than a second in either direction counts as a single 10 ms
        // frame.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        // accumulatedTime grows only while the game view is shown.
        if (inGameView) {
            accumulatedTime += frameDelta;
        }
        // blinkPhase flips at most once per call, after more than 300 ms.
        if (currentTimeMs - blinkToggleTime > 300) {
            blinkPhase = !blinkPhase;
            blinkToggleTime = currentTimeMs;
        }
    }

    private static void saveSettings() {
        // The four setting bytes go to record store "ropt".
        writeRecord("ropt", flagData);
    }

    /**
     * Does nothing unless loadingScreenReady is set. It advances the clock and calls waitForPaint at most
     * once per 250 ms of smoothed time.
     */
    private static void throttleFrame(int stage, int index) {
        if (!loadingScreenReady) {
            return;
        }
        updateTimer();
        // If time has gone backwards, the last paint time is moved a second earlier so that the
        // next check paints at once.
        if (lastThrottleTime > currentTimeMs) {
            lastThrottleTime = currentTimeMs - 1000;
        }
        // Paints at most every 250 ms of smoothed time.
        if (currentTimeMs - lastThrottleTime > 250) {
            waitForPaint();
            lastThrottleTime = currentTimeMs;
        }
    }

    public final void hideNotify() {
        // During the intro without a dialog, a press of the key stored in assetIndex[27] is
        // queued; keyPressed adds 50 back, so the queued slot is that entry itself.
        if (inIntro && !isDialog) {
            instance.keyPressed(assetIndex[27] - 50);
        }
        // Sound stops while the canvas is hidden.
        stopPlayer();
        // Leaving the game view here means the in-game menu is showing when the canvas returns.
        if (inGameView) {
            returnToMenu();
        }
        paused = true;
    }

    public final void showNotify() {
        // Keys that were held when the canvas was hidden would otherwise stay down.
        resetInput();
        repaintNeeded = true;
        if (inIntro && !isDialog) {
            instance.keyPressed(assetIndex[27] - 50);
        }
        paused = false;
    }

    private static boolean isTouchOnLeftSoftKey() {
        // getFontHeight(1024) masks to font 0. A tap counts only below y 396 and left of the
        // centre line 120 minus two text-font heights. With a 16 px font, that means x < 88.
        if (touchY > 396 && touchX < 120 - (getFontHeight(1024) << 1)) {
            return true;
        }
        return false;
    }

    private static boolean isTouchOnRightSoftKey() {
        // The mirror of the left test: x beyond 120 plus two text-font heights, in the bottom bar.
        if (touchY > 396 && touchX > 120 + (getFontHeight(1024) << 1)) {
            return true;
        }
        return false;
    }

    private static byte[] readRecord(String name) {
        // Returns record 1 of the named store, or null when the store does not exist or cannot be
        // read. The store is closed either way.
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;
        try {
            // The store is created if it is missing.
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            // An empty store gets its first record through addRecord. Otherwise record 1 is
            // replaced.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // false means opening or writing failed. The close is tried either way.
        return ok;
    }

    private static void clearRecordStores() {
        // Deletes every record store of the suite, settings ("ropt") and progress ("foo")
        // included, and then exits.
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when there are no stores.
        for (int i = 0; names != null && i < names.length; ++i) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
            }
        }
        GameScreen.quitApp();
    }

    private static void closeAssetStream() {
        if (assetStream != null) {
            try {
                assetStream.close();
            } catch (Exception e) {
            }
            assetStream = null;
        }
    }

    private static void openAsset(String name, long offset) {
        try {
            // Also gives the loading screen a chance to repaint.
            throttleFrame(4, (int) offset);
            closeAssetStream();
            // Opens the class resource "/" plus name. If this fails, assetStream stays null after
            // the close above.
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            long remaining = offset;
            // skip may consume fewer bytes than asked, so it is repeated until offset bytes are
            // gone.
            while (remaining > 0L) {
                remaining -= stream.skip(remaining);
            }
            assetStream = stream;
        } catch (Exception e) {
        }
    }

    // Reads exactly length bytes from the open asset stream into buffer.
    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        // read may return fewer bytes than asked, so the loop continues until length bytes have
        // arrived.
        while (length > 0) {
            int read = assetStream.read(buffer, offset, length);
            offset += read;
            length -= read;
        }
    }

    private static byte[] loadAssetBlock(int sectionIndex, int sectionOffset, int sectionLength, byte[] outputBuffer) {
        // Reads length bytes at offset from asset "b" plus the section number into a new array. If
        // reading fails part way, the array comes back with its unread tail left zero.
        byte[] result = new byte[sectionLength];
        try {
            GameScreen.openAsset("b".concat(String.valueOf(sectionIndex)), sectionOffset);
            GameScreen.readFully(0, sectionLength, result);
            GameScreen.closeAssetStream();
        } catch (IOException err) {
        }
        return result;
    }

    private static int[] readIntBlock(int sectionIndex, int sectionOffset, int sectionLength, int[] outputArray) {
        // The length must be a multiple of four. 112 bytes give 28 ints.
        int count = sectionLength >> 2;
        int[] result = new int[count];
        byte[] data = GameScreen.loadAssetBlock(0, sectionOffset, sectionLength, null);
        int index = 0;
        while (index < sectionLength) {
            // Big-endian, each byte masked to 0 to 255 before shifting.
            result[index >> 2] =
                    ((data[index] & 0xFF) << 24) +
                            ((data[index + 1] & 0xFF) << 16) +
                            ((data[index + 2] & 0xFF) << 8) +
                            (data[index + 3] & 0xFF);
            index += 4;
        }
        return result;
    }

    private static void loadLabels(int sectionIndex) {
        // Tests the label that assetIndex[49 + section] names. If that one is null, all 84 labels
        // are read again at once.
        if (labels[assetIndex[sectionIndex + 49]] != null) return;

        try {
            // The label strings start at stream offset assetOffsets[0] and are read as modified
            // UTF-8 with readUTF.
            openAsset("l", assetOffsets[0]);
            for (int i = 0; i < 84; i++) {
                labels[i] = assetStream.readUTF();
            }
            closeAssetStream();
        } catch (Exception ex) {
        }
    }

    private static String replacePlaceholder(String text, String replacement, int index) {
        // Only the first occurrence of %index is replaced. "Level %1 of %2" with "5" for index 1
        // gives "Level 5 of %2".
        String placeholder = new StringBuffer("%").append(index).toString();
        int pos = text.indexOf(placeholder);
        // With no placeholder, the text comes back unchanged.
        if (pos == -1) return text;

        return new StringBuffer()
                .append(text.substring(0, pos))
                .append(replacement)
                .append(text.substring(pos + placeholder.length(), text.length()))
                .toString();
    }

    private static String formatString(String template, String[] args) {
        // Replaces %1, %2 and so on in turn. With args {"5", "70"}, "Level %1 of %2" becomes
        // "Level 5 of 70".
        String result = template;
        for (int i = 0; i < args.length; i++) {
            result = replacePlaceholder(result, args[i], i + 1);
        }
        return result;
    }

    public final void pointerDragged(int x, int y) {
        // dragDelta is positive when the finger has moved up from where it pressed.
        dragging = true;
        dragDelta = touchStartY - y;
        touchX = x;
        touchY = y;
        pointerEventPending = true;
    }

    public final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        touchStartX = x;
        touchStartY = y;
        pointerEventPending = true;
        dragDelta = 0;
        // Touches on the 240x432 screen are queued as key 47, which processKeys sees as slot 97
        // after the +50 shift. Slot 97 is the touch key throughout.
        if (touchX >= 0 && touchX < 240 && touchY >= 0 && touchY < 432) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        touchX = x;
        touchY = y;
        pointerEventPending = true;
        dragging = false;
        dragDelta = 0;
        // The release of a touch is queued as a release of slot 97.
        if (touchX >= 0 && touchX < 240 && touchY >= 0 && touchY < 432) {
            keyReleased(47);
        }
    }

    private static void resetInput() {
        // Drops queued events and held keys, and marks the touch as absent with -1 so that touch
        // hit tests fail until the next press.
        keyQueueLength = 0;
        for (int i = 0; i < KEY_SLOTS; ++i) {
            keyDown[i] = false;
        }
        touchX = -1;
        touchY = -1;
        touchStartX = -1;
        touchStartY = -1;
    }

    public final void keyPressed(int key) {
        // Recording the time and notifying the lock wakes the game thread if it idles.
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }
        int tooHigh = 0;
        // Keys are stored shifted by +50, so only codes -50..63 fit the 114-entry keyDown range,
        // e.g. -6 is stored as 44. Anything outside is dropped.
        if (key + 50 >= KEY_SLOTS) {
            tooHigh = 1;
        }
        int tooLow = 0;
        if (key < -50) {
            tooLow = 1;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        inputReceived = true;
        // A queue holding 19 or more events is cleared, dropping everything not yet processed, so
        // the index stays below the 20 slots.
        if (keyQueueLength >= 19) {
            resetInput();
        }
        // Stored shifted, so the slot indexes keyDown directly.
        GameScreen.keyQueue[keyQueueLength] = key + 50;
        GameScreen.keyQueueFlags[keyQueueLength] = true;
        ++keyQueueLength;
    }

    public final void keyReleased(int key) {
        // Releases take the same range check and queue as presses, with a false flag.
        int tooHigh = 0;
        if (key + 50 >= KEY_SLOTS) {
            tooHigh = 1;
        }
        int tooLow = 0;
        if (key < -50) {
            tooLow = 1;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        inputReceived = true;
        if (keyQueueLength >= 19) {
            resetInput();
        }
        GameScreen.keyQueue[keyQueueLength] = key + 50;
        GameScreen.keyQueueFlags[keyQueueLength] = false;
        ++keyQueueLength;
    }

	/**
	 * Drains the queued events and empties the queue. keyQueueFlags[i] is true for a press and
	 * false for a release. Every queued key must be below KEY_SLOTS because it indexes keyDown.
	 */
	private static void processKeys() {
		// A pointer callback since the last pass sets pointerEventThisPass for this pass only.
		if (pointerEventPending) {
			pointerEventPending = false;
			// pointerEventThisPass is true for exactly one pass after pointerEventPending was set.
			pointerEventThisPass = true;
		} else {
			pointerEventThisPass = false;
		}
		// Events are applied in the order they arrived, so a press and its release within one
		// frame both take effect.
		for (int i = 0; i < keyQueueLength; i++) {
			int key = keyQueue[i];
			// Presses set keyDown first, so isKeyHeld sees the key during this pass.
			if (keyQueueFlags[i]) {
				keyDown[key] = true;
				// Text scrolling gets the first look at each press.
				if (scrollMode != 0) {
					boolean handled = false;
					// Bit 0 of scrollMode enables left/right paging, and bit 1 enables tap
					// handling on key 97. A key handled here skips all later handling.
					if ((scrollMode & 1) == 1) {
						//left
						if (keyMatches(key, 196629)) {
							// Key 4 moves up a line and 2 down, as scrollByKey defines.
							scrollByKey(4);
							handled = true;
						}
						//right
						else if (keyMatches(key, 196632)) {
							scrollByKey(2);
							handled = true;
						}
					}
					// A touch inside the text box starts a drag unless it lands on a scroll arrow.
					if (!handled && (scrollMode & 2) == 2 && keyMatches(key, 97)) {
						textDragActive = false;
						//check range valid
						if (touchX > boxX && touchY > boxY && touchX < boxX + boxWidth && touchY < boxY + boxHeight) {
							if (!isOnDownArrow() && !isOnUpArrow())
								textDragActive = true;
							// The start values are recorded for any touch in the box, even one on
							// an arrow.
							textDragStartScroll = scrollPos;
							textDragLastY = touchY;
						}
					}
					if (handled)
						continue;
				}
				// Menus: dialog keys, intro keys, or the current screen kind's keys.
				if (!inGameView) {
					// Keys are ignored while the menu is about to hand over to the game.
					if (leaveMenuPending)
						continue;
					// In a dialog, the list 262171 confirms through item 11 and 196639 cancels
					// through item 12.
					if (isDialog) {
						if (keyMatches(key, 262171))
							activateItem(11, 1);
						if (keyMatches(key, 196639))
							activateItem(12, 1);
						// Left and right page through the dialog within 0 to pageCount - 1.
						if (keyMatches(key, 196629)) {
							dialogPageIndex--;
							if (dialogPageIndex < 0)
								dialogPageIndex = 0;
						}
						if (keyMatches(key, 196632)) {
							dialogPageIndex++;
							if (dialogPageIndex >= pageCount - 1)
								dialogPageIndex = pageCount - 1;
						}
					} else if (inIntro) {
						// Only after the splash has started can a key from list 393253 leave the
						// intro for the menu.
						if (splashStarted && keyMatches(key, 393253)) {
							inIntro = false;
							showMenu();
							resetInput();
						}
					} else {
						// List screens move the selection. The grid screen has keys of its own.
						switch (screenKind) {
							case 0:
							case 5: {
								// The list 196629 moves the selection one row up and 196632 one
								// row down.
								int direction = 0;
								if (keyMatches(key, 196629))
									direction = -1;
								if (keyMatches(key, 196632))
									direction = 1;
								// Keeps stepping, wrapping at both ends, until it reaches a slot
								// whose asset entry is zero. listRowCount must be above zero.
								while (direction != 0) {
									blinkPhase = true;
									blinkToggleTime = currentTimeMs;
									activeSlot += direction;
									if (activeSlot < 0)
										activeSlot = listRowCount - 1;
									if (activeSlot >= listRowCount)
										activeSlot = 0;
									// listScrollY carries 10 fraction bits. With row spacing 20 and
									// slot 3, listScrollY becomes 60 << 10 = 61440, and 61440 / 20 >>
									// 10 gives top row 3.
									int top = listScrollY / getRowSpacing() >> 10;
									int bottom = top + visibleRows;
									if (activeSlot <= top)
										listScrollY = activeSlot * getRowSpacing() << 10;
									if (activeSlot >= bottom)
										listScrollY = (activeSlot - visibleRows + 1) * getRowSpacing() << 10;
									short slotId = assetIndex[251 + ((itemSlots[activeSlot] << 2) + 2)];
									if (slotId == 0)
										direction = 0;
								}
								// The selected item's action runs with code 1, 2 or 3 depending on
								// the list matched: 1 activates, while 2 and 3 step a slider up or
								// down.
								int itemId = itemSlots[activeSlot];
								if (keyMatches(key, 262171) ||
										keyMatches(key, 196651) ||
										keyMatches(key, 196654)) {
									int counts = 1;
									if (keyMatches(key, 262171)) {
									} else if (keyMatches(key, 196651)) {
										counts = 2;
									} else if (keyMatches(key, 196654))
										counts = 3;
									activateItem(itemId, counts);
								}
								break;
							}
							case 2: {
								// Grid keys apply only on screen 5.
								if (screenStack[screenStackTop] == 5) {
									gridKeys: {
										boolean up = keyMatches(key, 196608);
										boolean down = keyMatches(key, 196611);
										boolean left = keyMatches(key, 196614);
										boolean right = keyMatches(key, 196617);
										if (up || down || left || right) {
											// The labeled break skips the cursor move when
											// scrollToCursorRow reports true.
											if (scrollToCursorRow())
												break gridKeys;
											restartBlinkDelay();
										}
										if (up)
											moveCursorUp();
										else if (down)
											moveCursorDown();
										else if (left) {
											// Left from column 0 wraps to column 3 of the row
											// above.
											if (gridCursorColumn > 0)
												gridCursorColumn--;
											else {
												gridCursorColumn = 3;
												moveCursorUp();
											}
										} else if (right) {
											int level = selectedLevel();
											// Moving right from column 3, or from level 70, wraps
											// to column 0 of the next row.
											if (gridCursorColumn < 3 && level != 70)
												gridCursorColumn++;
											else {
												gridCursorColumn = 0;
												moveCursorDown();
											}
										}
										// The back list 196626 pops the grid screen, restarts the
										// blink delay and clears input.
										if (keyMatches(key, 196626)) {
											popScreen();
											restartBlinkDelay();
											resetInput();
										}
										// A touch starts a possible drag of the grid.
										if (keyMatches(key, 97)) {
											gridDragStartY = touchY;
											gridScrollStart = gridScrollY;
											gridScrollBarShown = true;
										}
									}
								}
								// Screen kind 2 always continues here, so the 196639 check below
								// serves only the list screens. The two row lists also restart the
								// blink phase.
								if (!keyMatches(key, 196629) && !keyMatches(key, 196632))
									continue;
								blinkPhase = true;
								blinkToggleTime = currentTimeMs;
								continue;
							}
							default:
								break;
						}
						// With the stack at its root, 196639 activates item 8 while a game is
						// running and item 4 otherwise. On deeper screens it activates item 10.
						if (keyMatches(key, 196639)) {
							if (screenStackTop == 0) {
								if (gameSessionActive)
									activateItem(8, 1);
								else
									activateItem(4, 1);
							} else {
								activateItem(10, 1);
							}
						}
					}
				} else {
					// In the game view, the lists 196626 (the in-game menu key) and 262156
					// (message OK) are tried first. When either one handles the key, nothing else
					// sees it.
					if (!(keyMatches(key, 196626) && handleSoftKey()) &&
							!(keyMatches(key, 262156) && skipMessage())) {
						switch (turnState) {
							case 4:
							case 5:
							case 6:
							case 10: {
								// In the choice states, the cursor actor 1 moves over the board.
								// Directions 0 and 3 are up and down the column, 1 and 2 lead to
								// the next column, and 4 and 5 to the previous one.
								Actor cursor = actors[1];
								int target = -1;
								if (keyMatches(key, 196608)) {
									target = 0;
								}
								if (keyMatches(key, 196611)) {
									target = 3;
								}
								// Four single key slots pick the diagonal directions 1, 2, 4 and 5
								// directly.
								if (keyMatches(key, 101)) {
									target = 1;
								}
								if (keyMatches(key, 107)) {
									target = 2;
								}
								if (keyMatches(key, 105)) {
									target = 4;
								}
								if (keyMatches(key, 99)) {
									target = 5;
								}
								// The direction for left and right depends on whether the cursor's
								// cell is shifted half a cell down: left gives 4 or 5, right gives 2
								// or 1.
								int rowShift = cells[cursor.cell].shifted ? 1 : 0;
								if (keyMatches(key, 196614)) {
									target = rowShift + 4;
								} else if (keyMatches(key, 196617)) {
									target = 2 - rowShift;
								}
								if (target >= 0) {
									// Wrap is on, so the cursor can leave one edge and come back
									// in on the opposite one.
									placeActorOnCell(cursor, neighborCell(cursor.cell, target, true));
								}
								break;
							}
							default:
								break;
						}
						switch (turnState) {
							case 4: {
								// In state 4, the list 131088 blocks the cell under the cursor.
								if (keyMatches(key, 131088)) {
									blockCell(actors[1].cell);
								}
								break;
							}
							case 9: {
								// In state 9, right and up step the arrow one way round and left
								// and down the other. advanceSelection skips closed directions.
								int direction = 0;
								if (keyMatches(key, 196617)) {
									direction = 1;
								}
								if (keyMatches(key, 196608)) {
									direction = 1;
								}
								if (keyMatches(key, 196614)) {
									direction = -1;
								}
								if (keyMatches(key, 196611)) {
									direction = -1;
								}
								advanceSelection(direction);
								if (keyMatches(key, 131088)) {
									// 131088 makes the creature move to the cell the arrow points
									// at.
									chooseMoveTarget(findSelectedCell(), actors[0].cell);
								}
								break;
							}
							default:
								break;
						}
						// Any key other than a touch makes the choice marker visible again.
						if (!keyMatches(key, 97)) {
							isPanelOpen = true;
							if (turnState == 4) {
								startCellChoice(true);
							} else if (turnState == 9) {
								startCellChoice(false);
							}
						}
					}
				}
			} else if (keyDown[key]) {
				// Releases only count for keys that were held, so a stray release does nothing.
				keyDown[key] = false;
				if (!inGameView) {
					// On the grid screen, any release except the 196639 list goes to
					// gridKeyReleased.
					if (screenKind == 2 && !keyMatches(key, 196639)) {
						if (screenStack[screenStackTop] == 5) {
							gridKeyReleased(key);
						}
					}
					if (!hasScroll && keyMatches(key, 97)) {
						// Taps on the up and down arrows become a press and release of 58 or 59.
						if (scrollMode == 0 &&
								(screenKind == 0 || screenKind == 5)) {
							if (isOnUpArrow()) {
								instance.keyPressed(58);
								instance.keyReleased(58);
								continue;
							}
							if (isOnDownArrow()) {
								instance.keyPressed(59);
								instance.keyReleased(59);
								continue;
							}
						}
						// touches on the bottom strip act as soft keys
						if (touchY > 396 && (!handleTouch() || isDialog)) {
							// Taps left of the centre gap become a press and release of 62. Taps
							// right of it queue only a press of 63.
							if (touchX < 120 - getFontHeight(1024)) {
								instance.keyPressed(62);
								instance.keyReleased(62);
							} else if (touchX > 120 + getFontHeight(1024)) {
								instance.keyPressed(63);
							}
							// On list screens without text scrolling, a tap in the bar may also
							// hit a slider arrow zone.
							if (scrollMode == 0 && screenKind != 2) {
								if (isTouchInZone(1))
									instance.keyPressed(61);
								if (isTouchInZone(0))
									instance.keyPressed(60);
							}
						} else if (isTouchInZone(1)) {
							// Zone 1 is the right slider arrow (61) and zone 0 the left one (60).
							instance.keyPressed(61);
						} else if (isTouchInZone(0)) {
							instance.keyPressed(60);
						} else if (!isDialog && (screenKind == 0 || screenKind == 5) && handleTouch()) {
							// A tap on a selectable list row queues the key in assetIndex[27], the
							// first entry of the list 262171, so the tap acts like that select
							// key.
							instance.keyPressed(assetIndex[27] - 50);
							continue;
						}
						// Screen kind 4 treats every tap as that select key.
						if (screenKind == 4) {
							instance.keyPressed(assetIndex[27] - 50);
						}
					}
					// hasScroll is cleared on every release in the menus.
					hasScroll = false;
				} else {
					// In the game view, releases are touches on the board, the message box or the
					// soft keys.
					handlePointer(key);
				}
			}
		}
		// Every queued event has been applied, so the queue starts empty for the next frame.
		keyQueueLength = 0;
	}

	// codes of 0x10000 and above name a list in assetIndex: length in the high half, start in the low half
	private static boolean isKeyHeld(int code) {
		if (code >= 0x10000) {
			for (int idx = 0; idx < (code >> 16); idx++) {
				short val = assetIndex[(code & 0xFFFF) + idx];
				// Entries at or above KEY_SLOTS are skipped because keyDown has only KEY_SLOTS slots.
				if (val < KEY_SLOTS && keyDown[val])
					return true;
			}
			return false;
		}
		if (code < KEY_SLOTS) {
			return keyDown[code];
		}
		return false;
	}

	private static boolean keyMatches(int key, int code) {
		// A code below 0x10000 is a single slot; a larger one is a list, as in isKeyHeld. 196629
		// is 0x30015: three slots starting at assetIndex[21].
		if (code < 0x10000)
			return key == code;
		for (int idx = 0; idx < (code >> 16); idx++) {
			if (assetIndex[(code & 0xFFFF) + idx] == key)
				return true;
		}
		return false;
	}

	private void requestRepaint() {
		// paintDone is cleared first, so waitForPaint sees only the completion of this paint.
		paintDone = false;
		needsRepaint = true;
		// serviceRepaints has the pending paint done before returning, so paintDone is normally
		// set on return.
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		// drawText's font cache must not trust a setFont made on another Graphics.
		lastFontKey = -1;
		// Unrequested paints draw nothing and leave paintDone unchanged.
		if (!needsRepaint)
			return;
		// Each request allows one paint.
		needsRepaint = false;
		DirectUtils.getDirectGraphics(g);
		// Static drawing code uses this Graphics until the next paint.
		graphics = g;
		// Loading paints come from waitForPaint.
		if (isLoading) {
			// While a text layout waits, only a small box with the loading label and one to three
			// dots is drawn.
			if (layoutBusy) {
				String loadingText = labels[18];
				// loadingDots % 3 is 0 to 2, so one to three dots are added.
				for (int i = 0; i < 1 + (loadingDots % 3); i++)
					loadingText = new StringBuffer().append(loadingText).append('.').toString();
				loadingDots++;
				int textWidth = measureText(0, new StringBuffer().append(labels[18]).append("...").toString());
				// Box width is the label with three dots plus a quarter. For 80 px of text, the
				// box is 100 px wide.
				int width = textWidth + (textWidth >> 2);
				int fontHeight = textFont.getHeight();
				// The box is two font heights tall. With a 16 px font it spans y 192 to 224, and
				// the text's bottom sits at 216.
				int posY = 216 - (fontHeight >> 1) - fontHeight;
				graphics.setColor(0);
				// A black shadow is drawn one pixel left and two down, then the grey box and a
				// white frame.
				graphics.fillRect(120 - (width >> 1) - 1, posY + 2, width, fontHeight << 1);
				graphics.setColor(7829367);
				graphics.fillRect(120 - (width >> 1), posY, width, fontHeight << 1);
				graphics.setColor(16777215);
				graphics.drawRect(120 - (width >> 1), posY, width, fontHeight << 1);
				// The text is placed as if it had three dots, so it does not shift as the dots
				// change.
				drawText(0, loadingText, 120 -
						(measureText(0, new StringBuffer().append(labels[18]).append("...").toString()) >> 1),
						216, Graphics.BOTTOM | Graphics.LEFT);
				// The wait in layoutText is over once this box has been drawn.
				layoutBusy = false;
			} else {
				// splashFrame cycles 0, 1, 2 on successive loading paints.
				if (splashFrame >= 0 && splashFrame < 3) {
					splashFrame++;
					if (splashFrame >= 3)
						splashFrame = 0;
				} else splashFrame = 0;
				// Before the first sprites exist, a plain dark fill replaces the menu background.
				if (!firstSpritesLoaded) {
					graphics.setColor(15467);
					graphics.fillRect(0, 0, 240, 432);
				} else {
					clearScreen();
					graphics.setColor(16449387);
					drawText(1024, labels[18], 120, 206, Graphics.BOTTOM | Graphics.HCENTER);
				}
				// Sprite 1 moves between three spots next to sprite 0 as splashFrame changes.
				if (firstSpritesLoaded) {
					int posX = 55;
					int posY = 216;
					drawSprite(0, posX, posY, Graphics.TOP | Graphics.LEFT, 0);
					switch (splashFrame) {
						case 0:
							posX += 37;
							posY += 23;
							break;
						case 1:
							posX += 97;
							posY += 24;
							break;
						case 2:
							posX += 63;
							posY += 37;
							break;
						default:
							break;
					}
					drawSprite(1, posX, posY, Graphics.BOTTOM | Graphics.HCENTER, 0);
				} else {
					// Before sprites exist, a red 15 px block steps along a 160 px bar. It takes
					// positions 0 to 150, and the clip trims the last one to 10 px.
					graphics.setColor(16777215);
					graphics.fillRect(38, 224, 164, 20);
					setClipRect(40, 226, 160, 16);
					graphics.setColor(16711680);
					graphics.fillRect(40 + progressOffset, 226, 15, 16);
					setClipRect(0, 0, 240, 432);
					progressOffset += 15;
					if (progressOffset > 160)
						progressOffset = 0;
				}
			}
		} else if (!inGameView) {
			// Menus, dialogs and the intro.
			renderFrame();
		} else {
			// The board and its messages.
			drawScene();
		}
		// Set only at the end of a paint that drew, which the waits rely on.
		paintDone = true;
	}

	// shows the loading screen and waits until it has been painted
	private static void waitForPaint() {
		// Returns at once while a paint is still pending, so it never stacks a second request.
		if (!paintDone)
			return;
		// This paint replaces the loop's own paint request.
		repaintNeeded = false;
		isLoading = true;
		// Paints the loading screen through the normal request path.
		instance.requestRepaint();
		// Yields until paint sets paintDone. isLoading stays set only for the length of this wait.
		do {
			try {
				Thread.yield();
			} catch (Exception e) {
			}
		} while (!paintDone);
		// Later paints draw the menu or the game again.
		isLoading = false;
	}

    public final void run() {
        // Keeps throttleFrame from painting while the index tables load.
        loadingScreenReady = false;

        // Starting with true lets the first waitForPaint request a paint.
        paintDone = true;

        scrollMode = 0;
        // Cancels any timed text scroll. A null layoutString keeps updateScroll idle until a text
        // is laid out.
        startTimedScroll(0, 0);
        scrollPos = 0;
        scrollTimeAccum = 0;
        scrollStartTime = 0;
        layoutString = null;

        try {
            // Asset "i" holds, in order, 26 header bytes, 331 shorts and 688 ints: the tables that
            // every later loader indexes.
            openAsset("i", 0L);
            assetHeaders = new byte[26];
            readFully(0, 26, assetHeaders);
            assetIndex = new short[331];

            for (int index = 0; index < 331; index++) {
                assetIndex[index] = assetStream.readShort();
            }

            assetOffsets = new int[688];

            for (int index = 0; index < 688; index++) {
                assetOffsets[index] = assetStream.readInt();
            }

            closeAssetStream();
        } catch (IOException ex) {
        }

        // loadingScreenReady is still false here, so this start-up block always runs.
        if (!loadingScreenReady) {
            // All game times are counted from this moment.
            startTime = (int) System.currentTimeMillis();
            currentTimeMs = 0;
            rawTimeMs = 0;
            prevTimeMs = 0;
            resetClock();

            // Settings are four bytes: [0] the sound switch, [1] the level from 0 to 64, and [3]
            // set once a session has ended. A missing or wrongly sized record starts with sound on
            // and level 0.
            if ((flagData = readRecord("ropt")) == null || flagData.length != 4) {
                flagData = new byte[4];

                for (int index = 0; index < 4; index++) {
                    flagData[index] = 0;
                }

                flagData[0] = 1;
                flagData[1] = 0;
            }

            // Sound stays off at start-up whatever was stored. Item 6 turns it on with the stored
            // level.
            flagData[0] = 0;
            // The stored level is kept in savedVolume while slot 1 is zeroed. Item 6 later copies it
            // back.
            savedVolume = flagData[1];
            flagData[1] = 0;
            // Section 0 holds the sounds read at start-up. Section 1 is read when a game starts.
            loadSoundSection(0);
            // The intro comes first. showMenu loads the menu sprites and labels while inIntro is
            // set.
            inIntro = true;
            pendingMenuScreen = -1;
            splashStarted = false;
            hasItems = false;
            screenTitleLabel = -1;
            pendingGameMenuScreen = -1;
            isDialog = false;
            listScrollY = 0;
            anchorY = 0;
            hasScroll = false;
            listScrollVelocity = 0;
            scrollAccum = 0;
            introSkipped = true;
            // Statistics start at zero and loadState replaces them once the intro begins.
            resetStats();
            statLabelIds = new int[5];
            statLabelIds[0] = 45;
            statLabelIds[1] = 46;
            statLabelIds[2] = 47;
            statLabelIds[3] = 48;
            statLabelIds[4] = 49;
            statValues = new int[5];
            statValues[0] = 0;
            statValues[1] = 0;
            statValues[2] = 0;
            statValues[3] = 0;
            statValues[4] = 0;
            animationCount = 0;
            // Room for 20 animations. Each session adds five and releaseAnimations clears them
            // when it ends.
            animations = new Animation[20];
            tutorialIndex = -1;
            tutorialShown = new boolean[4];

            for (int index = 0; index < 4; index++) {
                tutorialShown[index] = false;
            }

            tutorialNext = new int[4];
            tutorialLabel = new int[4];
            tutorialLabel[0] = 80;
            tutorialLabel[1] = 81;
            tutorialLabel[2] = 82;
            tutorialLabel[3] = 83;
            tutorialNext[0] = -1;
            tutorialNext[1] = -1;
            tutorialNext[2] = -1;
            tutorialNext[3] = -1;
            // The message slide tween exists before any message is shown.
            messageSlideTween = new Actor();
            clearActor(messageSlideTween);
            layoutsLoaded = false;
            // The 210 layout holders are made now, and their data is loaded on the first level.
            layoutsA = new Pickup[70];
            layoutsB = new Pickup[70];
            layoutsC = new Pickup[70];

            for (short slot = 0; slot < 70; slot++) {
                layoutsA[slot] = new Pickup();
                layoutsB[slot] = new Pickup();
                layoutsC[slot] = new Pickup();
            }

            // Every world starts with level 1 open until loadState reads saved progress.
            resetProgress();
            gameStarted = false;
            sessionValid = false;
            normalWorld = 0;
            challengeWorld = 0;
            normalLevel = 1;
            challengeLevel = 1;
            gameMode = 0;
            challengeLosses = 0;
            challengeWins = 0;
            // 18 rows of four hold the 70 levels.
            gridRowCount = 18;
            bulletX = 0;
            gridScrollY = 0;
            gridCursorColumn = 0;
            gridCursorRow = 0;
            gridScrollStart = 0;
            gridDragging = false;
            gridScrollBarShown = false;
            gridScrollTween = new Actor();
            clearActor(gridScrollTween);
            gridDragStartY = -1;
            loseIconAnimData = null;
            winIconAnimData = null;
            relayoutMessage = false;
            showChallengeIntro = false;
            standAnimData = null;
            moveAnimData = null;
            openCellAnimData = null;
            // Label section 0 includes labels[18], the loading text.
            loadLabels(0);
            // From here on, openAsset and the loaders repaint the loading screen.
            loadingScreenReady = true;
            // paint draws sprites 0 and 1 once firstSpritesLoaded is set.
            loadSpriteGroup(0);
            firstSpritesLoaded = true;
        }

        // The loop starts in the menus with no game session.
        gameSessionActive = false;
        inGameView = false;
        isLoading = false;
        repaintNeeded = false;
        layoutBusy = false;
        paused = false;
        // With inIntro set, showMenu loads the menu assets and passes item 6 through
        // checkItemAccess.
        showMenu();
        resetInput();

        gameLoop:
        while (true) {
            // shutdown clears gameThread, and the loop returns at any of these checks.
            if (gameThread == null) {
                return;
            }

            // renderFrame sets this again if it draws a normal menu during the pass.
            menuDrawn = false;

            do {
                // Each pass advances the clock, applies input, updates scrolling, updates the
                // board or the menu, moves the text scroll, and then paints.
                if (!paused) {
                    // The clock runs first so that every later step uses this frame's frameDelta.
                    updateTimer();
                    // Input is applied before the state updates that read it.
                    processKeys();

                    if (gameThread == null) {
                        return;
                    }

                    // Text scrolling driven by held keys and touches runs every pass while
                    // scrollMode is non-zero.
                    if (scrollMode != 0) {
                        // Bit 0 of scrollMode enables key scrolling. Bit 1 (value 2) enables touch
                        // dragging, and bit 2 (value 4) adds the edge zones.
                        if ((scrollMode & 1) != 0) {
                            // Holding 196629 adds -frameDelta * 48 of velocity while the text is
                            // not at its top. A 30 ms frame adds 1440, about 1.4 px per 10 ms
                            // step.
                            if (isKeyHeld(196629) && !isTimedScrollRunning() && (currentLine > 0 || scrollPos > 0)) {
                                addScrollVelocity(-frameDelta * 48);
                            }

                            // Holding 196632 scrolls down only while the first visible line is
                            // before the last scroll line.
                            if (isKeyHeld(196632) && !isTimedScrollRunning() && currentLine < scrollLineCount - 1) {
                                addScrollVelocity(frameDelta * 48);
                            }
                        }

                        if ((scrollMode & 2) != 0) {
                            // A touch held on a visible arrow scrolls like the keys and ends any
                            // text drag.
                            if ((scrollMode & 4) != 0 && isKeyHeld(97) && (isOnUpArrow() || isOnDownArrow()) && !textDragActive) {
                                if (isOnUpArrow() && (currentLine > 0 || scrollPos > 0)) {
                                    addScrollVelocity(-frameDelta * 48);
                                }

                                if (isOnDownArrow() && currentLine < scrollLineCount - 1) {
                                    addScrollVelocity(frameDelta * 48);
                                }

                                textDragActive = false;
                            } else if (isKeyHeld(97) && textDragActive) {
                                // The drag in pixels is turned into fixed point and added to
                                // textDragStartScroll.
                                scrollPos = textDragStartScroll + (touchStartY - touchY << 10);
                                // The drag cannot move the text past either end.
                                clampScrollPos();
                                scrollStart = scrollPos;
                                scrollDistance = 0;
                                // textDragStep keeps this frame's movement so that the release can
                                // turn it into a fling.
                                textDragStep = textDragLastY - touchY;
                                textDragLastY = touchY;
                                textDragged = true;
                                scrollChanged = true;
                            } else if (textDragged) {
                                // The last frame's pixel step, turned into fixed point, becomes
                                // the fling velocity.
                                addScrollVelocity(textDragStep << 10);
                                textDragged = false;
                            }
                        }
                    }

                    // The game view updates actors and the turn unless exitOnNext asks for the
                    // session to end.
                    if (inGameView) {
                        int handled;

                        if (!exitOnNext) {
                            // Actors move and animate first, then the message box follows its
                            // slide tween.
                            for (short slot = 0; slot < actorCount; slot++) {
                                advanceActor(actors[slot]);
                            }

                            advanceActor(messageSlideTween);
                            moveTextOrigin(messageSlideTween.x, messageSlideTween.y);

                            // A message laid out while a menu was showing is laid out again once
                            // the game view returns.
                            if (relayoutMessage) {
                                if (isMessageState() && hintText != null) {
                                    showMessage(hintText, false);
                                }

                                relayoutMessage = false;
                            }

                            // Turn states that advance on their own, without input.
                            switch (turnState) {
                                case 5:
                                    Actor sprite = actors[0];

                                    // animState packs the animation index in its high 16 bits and
                                    // the frame number in its low 16 bits, so 0x00030002 means
                                    // animation 3, frame 2.
                                    int animIndex = sprite.animState >> 16;
                                    int frameNo = sprite.animState & 0xFFFF;
                                    int atLastFrame = 0;

                                    // The turn moves on to nextStep only when the last frame is
                                    // showing and the sprite's frameTimer is zero.
                                    if (frameNo == animations[animIndex].frameCount - 1 && sprite.frameTimer == 0) {
                                        atLastFrame = 1;
                                    }

                                    // State 5 goes on only after the animation started on entry
                                    // has played out.
                                    if (atLastFrame != 0) {
                                        setTurnState(nextStep);
                                    }
                                    break;

                                case 6:
                                    // Once the countdown ends, turn state 7 follows if the creature
                                    // has a target cell, and turn state 11 follows otherwise.
                                    if ((stateTimer -= frameDelta) <= 0) {
                                        stateTimer = 0;

                                        if (targetCell >= 0) {
                                            setTurnState(7);
                                        } else {
                                            setTurnState(11);
                                        }
                                    }
                                    break;

                                case 9:
                                    // Phase 1 toggles the open neighbours' highlight every 200 ms.
                                    // After nine toggles, phase 2 leaves them lit.
                                    if (phase == 1) {
                                        if ((phaseTimer -= frameDelta) <= 0) {
                                            directionsLit = !directionsLit;
                                            phaseTick++;
                                            phaseTimer = 200;
                                            setDirectionCellsLit(directionsLit);
                                        }

                                        if (phaseTick >= 9) {
                                            setPhase(2);
                                        }
                                    }
                                    break;

                                case 10:
                                    // State 10 waits for the move to finish and then for
                                    // stateTimer, 200 ms from entry. A state-1 cell leads to state
                                    // 12, any other cell back to state 2.
                                    if (isMoveFinished(actors[0]) && (stateTimer -= frameDelta) <= 0) {
                                        stateTimer = 0;

                                        if (isExitCell(cells[targetCell])) {
                                            setTurnState(12);
                                        } else {
                                            setTurnState(2);
                                        }
                                    }
                                    break;

                                case 11:
                                    // States 11 and 12 only animate their icon until OK is
                                    // pressed.
                                    stepAnimation(winIconSprite);
                                    break;

                                case 12:
                                    stepAnimation(loseIconSprite);
                            }

                            // The board redraws every pass.
                            repaintNeeded = true;
                            handled = 1;
                        } else {
                            handled = 0;
                        }

                        // The session ends: board arrays are freed, settings and progress stored,
                        // section 1 sound stopped, and the main menu shown.
                        if (handled == 0) {
                            if (gameThread == null) {
                                return;
                            }

                            // Border decoration is chosen again for the next session.
                            borderTopFrames = null;
                            borderBottomFrames = null;
                            borderLeftFrames = null;
                            borderRightFrames = null;

                            // Actors and cells are dropped, and initCells makes them afresh.
                            for (short slot = 0; slot < actors.length; slot++) {
                                actors[slot] = null;
                            }

                            actors = null;

                            for (short slot = 0; slot < cells.length; slot++) {
                                cells[slot] = null;
                            }

                            cells = null;
                            bfsQueue = null;
                            bfsWave = null;
                            // Setting this flag before saveSettings stores it, so showMenu and
                            // updateMenu no longer start the first level automatically.
                            flagData[3] = 1;
                            saveSettings();
                            // Cleared before saveState so that the next start-up does not offer to
                            // continue an ended session.
                            sessionValid = false;
                            // Stores progress with sessionValid now false.
                            saveState();
                            boardReady = false;
                            directionOpen = null;
                            // All animation ids become invalid, and initGame adds them again.
                            releaseAnimations();
                            stopSectionSound(1);
                            // Continue is offered again if a game was ever started.
                            updateContinueItem();
                            resetClock();
                            gameSessionActive = false;
                            inGameView = false;
                            repaintNeeded = false;
                            showMenu();
                            resetInput();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }

                        // updateMenu returned false, so the game view takes over.
                        repaintNeeded = false;
                        inGameView = true;

                        // The order matters: enterGame loads the world's sprites, initCells makes
                        // the cells that initGame and buildLevel fill, and initBoardBorder needs
                        // the grid size set in initGame.
                        if (!gameSessionActive) {
                            currentItemText = null;
                            resetClock();
                            gameSessionActive = true;
                            // enterGame uses getCurrentWorld, so the mode and world must already
                            // be chosen.
                            enterGame();
                            loadSoundSection(1);
                            exitOnNext = false;
                            initCells();
                            initGame();
                            buildLevel();
                            hasChoice = false;
                            // Picks new random border decoration for this session.
                            initBoardBorder();
                        } else if (savedText != null) {
                            // Coming back from the in-game menu, the message is laid out again
                            // from the remembered arguments and its scroll mode is restored.
                            layoutText(savedStyle, savedFont, savedText, savedWidth, savedHeight, false, savedCentered);
                            scrollMode = defaultMode;
                        }

                        // Keys pressed in the menu must not act on the board.
                        resetInput();
                    }

                    if (gameThread == null) {
                        return;
                    }

                    // The text scroll moves after the updates above have possibly started or reset
                    // it.
                    updateScroll();

                    if (repaintNeeded) {
                        // The paint is requested and then waited for.
                        instance.requestRepaint();

                        // inputReceived is cleared before each yield. Anything that sets it during
                        // the yield, or a false paintDone, forces another round before the loop
                        // continues.
                        do {
                            inputReceived = false;

                            try {
                                Thread.yield();
                            } catch (Exception ex) {
                            }
                        } while (!paintDone || inputReceived);

                        // The request has been served.
                        repaintNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }

                        try {
                            Thread.yield();
                        } catch (Exception ex) {
                        }
                    }

                    // Idling is allowed only when a normal menu screen was drawn this pass.
                    boolean idle = !inGameView && menuDrawn;
                    boolean timeout = false;

                    // Times are compared as int milliseconds, truncated like lastKeyTime.
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                        timeout = true;
                    }

                    // Outside gameplay and without input for ten seconds: block until woken or timed out
                    if (idle && timeout) {
                        // The wait blocks the game thread until a key press notifies the lock.
                        synchronized (lock) {
                            try {
                                // keyPressed's notifyAll ends the wait early. Otherwise it lasts
                                // ten seconds.
                                lock.wait(10000L);
                            } catch (Exception ex) {
                                // An interrupted wait restarts the ten-second count.
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }

                    // Restarting the outer loop clears menuDrawn. The sleep below is reached only
                    // while paused is set.
                    continue gameLoop;
                }

                // While paused is set, nothing is updated and the thread polls every 100 ms
                // until gameThread is cleared.
                try {
                    // Checks four times a second whether the pause has ended.
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } while (gameThread != null);

            // Reached when gameThread was cleared during a pause.
            return;
        }
    }

    public static void shutdown() {
        // Clearing gameThread makes run return at its next check.
        gameThread = null;
        stopPlayer();
        // Settings are saved from the thread that calls shutdown.
        saveSettings();
    }

    private static void quitApp() {
        // Ends the application through the owner.
        midlet.destroyApp(false);
    }

    private static void returnToMenu() {
        // gameSessionActive stays set, so showMenu builds the in-game menu.
        stopPlayer();
        inGameView = false;
        showMenu();
    }

    private static void showMenu() {
        // In the intro, the menu sprites and labels are loaded and item 6, which switches sound
        // on, goes through checkItemAccess so that a confirmation box can ask first.
        if (inIntro) {
            loadSpriteGroup(1);
            loadLabels(1);
            // The sound switch stays off until that question is answered.
            flagData[0] = 0;
            checkItemAccess(6);
        } else {
            leaveMenuPending = false;
            // The stack is rebuilt from empty each time.
            screenStackTop = -1;
            // The in-game menu opens at pendingGameMenuScreen if one is set, else at screen 2.
            if (gameSessionActive) {
                if (pendingGameMenuScreen != -1) {
                    pushScreen(pendingGameMenuScreen);
                    pendingGameMenuScreen = -1;
                } else {
                    pushScreen(2);
                }

                // Sound stops while the in-game menu is open.
                stopPlayer();
            } else {
                loadLabels(2);
                // The first time only: continue a saved game, start level 1 of world 0 on a first
                // run (flagData[3] still 0), or just show the menu.
                if (!hasItems) {
                    hasChoice = false;
                    gridWorld = 0;
                    gridGameMode = 0;
                    // Continuing re-enters the saved mode and leaves the menu at once.
                    if (canContinue()) {
                        reenterMode();
                        leaveMenuPending = true;
                    } else if (flagData[3] == 0) {
                        // A first run goes straight into world 0, level 1.
                        startNormalMode(0, 1);
                        leaveMenuPending = true;
                    } else {
                        // Otherwise the Continue row only reflects whether a game was started.
                        updateContinueItem();
                    }

                    hasItems = true;
                }

                // The main menu is always the root of this stack.
                pushScreen(0);
                // A screen requested earlier is pushed over the main menu.
                if (pendingMenuScreen != -1) {
                    pushScreen(pendingMenuScreen);
                    pendingMenuScreen = -1;
                }
            }
        }
    }

    private static boolean updateMenu() {
        // The intro keeps the loop in the menus until it is left.
        if (inIntro) {
            // On the first intro pass, progress is loaded. The splash runs only when nothing can
            // be continued and a session has ended before; otherwise a press of the assetIndex[27]
            // key is queued at once.
            if (!splashStarted && !isDialog) {
                loadState();
                if (!canContinue() && flagData[3] != 0) {
                    showSplashStep(0);
                } else {
                    instance.keyPressed(assetIndex[27] - 50);
                }

                splashStarted = true;
            }

            // The intro screen redraws every pass.
            repaintNeeded = true;
            return true;
        } else if (leaveMenuPending) {
            // A pending hand-over ends the menu at once.
            return false;
        } else {
            int rowHeight;
            int drag;

            // A held touch scrolls the list once it becomes a drag, or selects a row otherwise.
            if (isKeyHeld(97)) {
                rowHeight = getFontHeight(1024);

                if ((drag = touchStartY - touchY) <= -5 || drag >= 5 || hasScroll) {
                    if (!hasScroll) {
                        anchorY = listScrollY;
                    }

                    // listScrollY and related scroll values are fixed point with 10 fractional bits,
                    // so a drag of 12 pixels adds 12288. listScrollVelocity keeps this frame's change and
                    // is later reused as fling momentum.
                    listScrollVelocity = anchorY + (drag << 10) - listScrollY;
                    // Scrolling stops once the last visibleRows rows fill the view. With 10 rows, 6
                    // visible and 20-pixel rows, the limit is 80 pixels, or 81920.
                    if ((listScrollY = anchorY + (drag << 10)) > (listRowCount - visibleRows) * rowHeight << 10) {
                        listScrollY = (listRowCount - visibleRows) * rowHeight << 10;
                    }

                    if (listScrollY < 0) {
                        listScrollY = 0;
                    }

                    hasScroll = true;
                }

                if (hasScroll) {
                    // This keeps activeSlot inside the visible rows. It first moves down to the
                    // first row whose top is not above the view, then back up until the row's
                    // bottom fits within visibleRows rows.
                    while (activeSlot * rowHeight << 10 < listScrollY) {
                        activeSlot++;
                    }

                    while (((activeSlot + 1) * rowHeight << 10) - listScrollY > visibleRows * rowHeight << 10) {
                        activeSlot--;
                    }
                } else {
                    handleTouch();
                }
            } else if (pointerEventThisPass) {
                handleTouch();
            }

            if (!hasScroll && !isKeyHeld(97) && listScrollVelocity != 0) {
                scrollAccum += frameDelta;

                while (scrollAccum > 10) {
                    listScrollY += listScrollVelocity;
                    if ((listScrollVelocity = listScrollVelocity * 920 >> 10) > -10 && listScrollVelocity < 10) {
                        listScrollVelocity = 0;
                    }

                    rowHeight = getFontHeight(1024);

                    if (listScrollY > (listRowCount - visibleRows) * rowHeight << 10) {
                        listScrollY = (listRowCount - visibleRows) * rowHeight << 10;
                    }

                    if (listScrollY < 0) {
                        listScrollY = 0;
                    }

                    scrollAccum -= 10;
                }
            }

            int shift;

            if (!dragging) {
                dragStartLine = dragLine;
            } else if (screenKind == 1) {
                // While dragging, dragLine is set to the start value in dragStartLine plus the drag in
                // whole rows, held between 0 and lastScrollLine.
                shift = dragDelta / getFontHeight(1024);

                if ((dragLine = dragStartLine + shift) < 0) {
                    dragLine = 0;
                    dragStartLine = 0;
                }

                if (dragLine > lastScrollLine) {
                    dragLine = lastScrollLine;
                    dragStartLine = lastScrollLine;
                }
            }

            // scrollOffset is moved so that activeSlot lies between scrollOffset and scrollOffset + visibleRows - 1.
            for (; scrollOffset > activeSlot; scrollOffset--) {
            }

            while (scrollOffset + visibleRows <= activeSlot) {
                scrollOffset++;
            }

            measureListArea();
            relayoutMessage = true;
            int screen = 0;

            if (hasItems) {
                screen = screenStack[screenStackTop];
            }

            if (screen == 5) {
                // A gridDragStartY of -1 means no drag is in progress. Without one, gridScrollY follows
                // gridScrollTween until its move ends.
                if (gridDragStartY != touchY && gridDragStartY != -1) {
                    gridDragging = true;
                    gridScrollY = gridScrollStart + (gridDragStartY - touchY);
                    int clamped = 0;

                    if (gridScrollY >= 0) {
                        clamped = gridScrollY;
                    }

                    gridScrollY = clamped;
                    // gridScrollY is held between 0 and (gridRowCount - 7) times a seventh of the play
                    // height. With gridRowCount 18 and the top offset of 140 that is 11 * 36 = 396.
                    gridScrollY = clamped <= (gridRowCount - 7) * ((392 - getTopOffset()) / 7) ? gridScrollY : (gridRowCount - 7) * ((392 - getTopOffset()) / 7);
                } else {
                    advanceActor(gridScrollTween);
                    if (!gridScrollSettled || !isMoveFinished(gridScrollTween)) {
                        gridScrollY = gridScrollTween.y;
                    }

                    if (isMoveFinished(gridScrollTween)) {
                        gridScrollSettled = true;
                    }
                }
            }

            repaintNeeded = true;
            return true;
        }
    }

    private static boolean handleTouch() {
        int px = touchX;
        int py = touchY;
        if (px >= 0 && px < 240 && py >= getTopOffset() && py < 392) {
            int rowHeight = getFontHeight(1024);

            if (py + rowHeight < getTopOffset()) {
                return false;
            } else {
                int worldY;
                int row;
                short state;

                // Each item owns four shorts in assetIndex starting at 251 + item * 4: type,
                // argument, a state that must be zero for the row to be selectable, and a label
                // index. Item 5 uses entries 271 to 274. worldY turns the fixed-point listScrollY back
                // into pixels before the row is found.
                if ((row = ((worldY = py + (listScrollY >> 10)) - getTopOffset()) / rowHeight) >= 0 && row < listRowCount && worldY - getTopOffset() > 0 && (state = assetIndex[251 + ((itemSlots[row] << 2) + 2)]) == 0) {
                    activeSlot = row;
                    if (assetIndex[251 + (itemSlots[row] << 2)] == 5 && itemSlots[row] == 5) {
                        if (isKeyHeld(97)) {
                            int labelWidth;
                            // A label and a 60-pixel slider are centred together on the 240-pixel
                            // width, and sliderX is the slider's left edge. With labelWidth 100: 120
                            // - (160 >> 1) + 100 = 140, so the slider spans 140 to 199.
                            int sliderX = 120 - ((labelWidth = measureText(1024, new StringBuffer().append(labels[assetIndex[251 + ((itemSlots[row] << 2) + 3)]]).append(" : ").toString())) + 60 >> 1) + labelWidth;
                            byte oldVolume;
                            int newVolume = oldVolume = flagData[1];
                            if (touchX >= sliderX - labelWidth && touchX < sliderX) {
                                newVolume = 0;
                            } else if (touchX >= sliderX && touchX < sliderX + 60) {
                                newVolume = ((touchX - sliderX << 3) / 60 + 1) << 3;
                            }

                            // The volume is applied only when the level really changes, not on
                            // every frame the key is held.
                            if (newVolume != oldVolume) {
                                flagData[1] = (byte) newVolume;
                                adjustVolume(0, 0);
                            }
                        }

                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Items whose argument is 1 first open a confirmation box and return false, so the caller does
     * nothing yet. scrollMode is saved so items 11 and 12 can restore it.
     */
    private static boolean checkItemAccess(int item) {
        short arg = assetIndex[251 + ((item << 2) + 1)];
        if (!isDialog && arg == 1) {
            isDialog = true;
            confirmItem = item;
            scrollModeBeforeDialog = scrollMode;
            currentItemText = replacePlaceholder(labels[3], labels[assetIndex[251 + ((item << 2) + 3)]], 1);
            openTextBox(1024, new StringBuffer("\u0016").append(currentItemText).toString(), 30, getTopOffset(), 180, 392 - getTopOffset(), 22, 22, 15, false);
            setScrollMode(-1, false);
            dialogPageIndex = 0;
            return false;
        } else {
            return true;
        }
    }

    private static void activateItem(int item, int action) {
        short type = assetIndex[251 + (item << 2)];
        short arg = assetIndex[251 + ((item << 2) + 1)];
        if (type == 1 && action == 1) {
            pushScreen(arg);
        }

        if (type == 4 && action == 1) {
            flagData[arg] = (byte) (1 - flagData[arg]);
            saveSettings();
            // Toggling slot 0 either way also stops the player.
            if (arg == 0) {
                stopPlayer();
            }
        }

        if (type == 5) {
            if (action == 1) {
                adjustVolume(arg, 100);
            }

            if (action == 2) {
                adjustVolume(arg, 1);
            }

            if (action == 3) {
                adjustVolume(arg, -1);
            }

            if (arg == 0 && flagData[arg] == 0) {
                stopPlayer();
            }

            saveSettings();
        }

        if (type == 2 && action == 1 && checkItemAccess(item)) {
            if (item == 8) {
                leaveMenuPending = true;
            }

            if (item == 4) {
                quitApp();
            }

            if (item == 10) {
                popScreen();
            }

            if (item == 11) {
                activateItem(confirmItem, 1);
                isDialog = false;
                setScrollMode(scrollModeBeforeDialog, false);
            }

            if (item == 12) {
                isDialog = false;
                setScrollMode(scrollModeBeforeDialog, false);
            }

            if (item == 7) {
                clearRecordStores();
            }

            if (item == 6) {
                flagData[1] = savedVolume;
                if (flagData[1] == 0) {
                    flagData[1] = 64;
                }

                flagData[0] = 1;
                setVolume(flagData[1]);
            }
        }

        if (type == 3 && action == 1 && checkItemAccess(item)) {
            switch (item) {
                case 0:
                    reenterMode();
                    leaveMenuPending = true;
                    break;

                case 1:
                    gridGameMode = 0;
                    pushScreen(7);
                    break;

                case 7:
                    gameStarted = false;
                    resetProgress();
                    resetStats();
                    tutorialIndex = -1;
                    for (int slot = 0; slot < 4; slot++) {
                        tutorialShown[slot] = false;
                    }

                    saveState();
                    // Entry 253 is the state slot of item 0 (251 + 0 * 4 + 2). Setting it to 2
                    // leaves that row out of the list.
                    assetIndex[253] = 2;
                    break;

                case 14:
                    gridGameMode = 1;
                    pushScreen(7);
                    break;

                case 16:
                    gridWorld = 0;
                    pushScreen(5);
                    break;

                case 17:
                    gridWorld = 1;
                    pushScreen(5);
                    break;

                case 18:
                    gridWorld = 2;
                    pushScreen(5);
            }

            if (item == 9) {
                leaveMenuPending = true;
                exitOnNext = true;
            }
        }
    }

    private static void buildScreen() {
        int screen = screenStack[screenStackTop];
        short record = assetIndex[screen + 243];

        screenKind = assetIndex[record + 198];
        screenTitleLabel = assetIndex[198 + (record + 1)];

        listRowCount = 0;
        scrollOffset = 0;
        setScrollMode(0, false);

        int rowHeight = getFontHeight(1024);
        // Number of whole rows that fit in the list area. With the top offset of 140 and a row
        // height of 22, 252/22 gives 11 rows.
        visibleRows = (392 - getTopOffset()) / rowHeight;

        anchorY = 0;
        listScrollY = 0;
        hasScroll = false;
        if (activeSlot >= visibleRows) {
            // Scrolls so the selected row is the last visible one. listScrollY carries 10 fractional
            // bits: slot 13 of 11 visible rows at 22 px gives 3*22 = 66 px, stored as 67584.
            listScrollY = (activeSlot - visibleRows + 1) * rowHeight << 10;
        }

        // Keeps activeSlot inside the window scrollOffset..scrollOffset+visibleRows-1.
        while (scrollOffset > activeSlot) {
            scrollOffset--;
        }
        while (scrollOffset + visibleRows <= activeSlot) {
            scrollOffset++;
        }

        visibleRows = (392 - getTopOffset()) / getFontHeight(1024);
        switch (screenKind) {
            case 0:
            case 5:
                // collect the visible items; jump to the first enabled one if the selection is not enabled
                int firstEnabled = -1;
                // The screen record at 198+record holds the kind, screenTitleLabel, the entry count and
                // then the item ids. Each item is four shorts at 251+id*4: type, value, state and
                // label.
                for (int entry = 3; entry < assetIndex[198 + (record + 2)] + 3; ++entry) {
                    short itemId = assetIndex[198 + (record + entry)];
                    if (itemId == -1 || assetIndex[251 + ((itemId << 2) + 2)] == 2)
                        continue;

                    itemSlots[listRowCount] = itemId;
                    if (firstEnabled == -1 && assetIndex[251 + ((itemId << 2) + 2)] == 0) {
                        firstEnabled = listRowCount;
                    }
                    ++listRowCount;
                }

                if (assetIndex[251 + ((itemSlots[activeSlot] << 2) + 2)] != 0 && firstEnabled > -1)
                    activeSlot = firstEnabled;

                break;
            case 1:
                String text = "";
                short textKind = assetIndex[198 + (record + 2)];
                short textId = assetIndex[198 + (record + 3)];
                switch (textKind) {
                    case 1:
                        text = labels[textId];
                        if (screen == 3) {
                            text += "\n\n" + labels[36];
                        }

                        break;

                    case 3:
                        // Kind 3 builds the text from generator textId rather than a label.
                        // Generator 0 gives the stats text.
                        if (textId < 256) {
                            StringBuffer sb = new StringBuffer();
                            switch (textId) {
                                case 0:
                                    sb.append(buildStatsText());
                                    break;
                            }
                            text = sb.toString();
                            break;
                        }

                        break;
                }
                openTextBox(1024, text, 30, getTopOffset(), 180, 392 - getTopOffset(), 0, 0, 15, false);
                setScrollMode(-1, false);
                dragLine = 0;
                ++listRowCount;

                break;
            case 2:
                if (screen == 5) {
                    resetInput();
                    restartBlinkDelay();
                    scrollToCursorRow();
                }
                break;

            default:
                break;
        }
        switch (screen) {
            case 0:
                updateContinueItem();
                assetIndex[281] = 0;
                break;

            case 2:
                assetIndex[281] = 2;
                break;

            default:
                break;
        }

        measureListArea();
    }

    private static void pushScreen(int screen) {
        // screenStackTop is -1 while the stack is empty, so there is no selection to save then.
        if (screenStackTop >= 0) {
            savedSlots[screenStackTop] = activeSlot;
        }
        ++screenStackTop;
        // screenStack holds 5 levels, so nesting deeper than 5 screens runs past the array.
        screenStack[screenStackTop] = screen;
        activeSlot = 0;
        buildScreen();
    }

    private static void popScreen() {
        // Needs screenStackTop of at least 1, or savedSlots is read at -1.
        --screenStackTop;
        activeSlot = savedSlots[screenStackTop];
        buildScreen();
    }

    private static int getRowSpacing() {
        if (screenKind != 0 && screenKind != 5) {
            return 0;
        }

        return getFontHeight(1024);
    }

    private static boolean isTouchInZone(int zone) {
        boolean left = false;
        boolean right = false;

        boolean up = false;
        boolean down = false;

        if (screenTitleLabel != -1) {
            int item = itemSlots[activeSlot];
            short type = assetIndex[251 + (item << 2)];

            if (touchY <= 396 && (type == 5 || type == 6)) {
                if (touchX >= -6 && touchX <= 30) {
                    left = true;
                }

                if (touchX >= 210 && touchX <= 246) {
                    right = true;
                }
            }
        }

        if (touchY > 396 && touchX > 120 - (getFontHeight(1024) >> 1) && touchX < 120 + (getFontHeight(1024) >> 1)) {
            if (touchY < 414) {
                up = true;
            }
            if (touchY > 414) {
                down = true;
            }
        }

        if (zone == 0 && left) {
            return true;
        }
        if (zone == 1 && right) {
            return true;
        }
        if (zone == 2 && up) {
            return true;
        }
        if (zone == 3 && down) {
            return true;
        }
        return false;
    }

    private static void measureListArea() {
        if (screenKind == 0 || screenKind == 5) {
            getFontHeight(1024);
            if (screenKind == 5) {
                getFontHeight(1024);
            }
            getTopOffset();
        }
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (layoutBusy) {
            return;
        }

        if (!isDialog && (screenKind == 0 || screenKind == 5)) {
            boundLeft = 8;
            boundRight = 232;
            boundTop = 125;
            boundBottom = 414;
        }

        int upY = boundTop;
        int downY = boundBottom;

        int screen = 0;
        if (hasItems) {
            screen = screenStack[screenStackTop];
        }

        if (screen == 0) {
            upY = 130;
        }

        if (showUp)
            drawSprite(2, 120, upY, Graphics.TOP | Graphics.HCENTER, 0);
        if (showDown)
            drawSprite(3, 120, downY, Graphics.BOTTOM | Graphics.HCENTER, 0);

        hasTopZone = showUp;
        hasBottomZone = showDown;
    }

    private static void drawScrollBar(int start, int visible, int total) {
        graphics.setColor(0xFCD600);

        int trackLength = 392 - getTopOffset() - 10;
        // Maps a span onto the scroll track, which is the list area less 10 px. start is the thumb
        // start, visible the visible part and total the whole, all in one unit, and total must not
        // be zero. With the track of 242, start=100, visible=200 and total=400, the thumb starts
        // 60 px down and is 121 px long.
        int thumbTop = trackLength * start / total;
        int length = trackLength * visible / total;
        int exact = trackLength * visible % total == 0 ? 1 : 0;
        int thumbLength = length + (1 - exact);

        graphics.fillArc(228, getTopOffset() + thumbTop, 10, 10, 0, 360);
        graphics.fillArc(228, getTopOffset() + thumbTop + thumbLength, 10, 10, 0, 360);

        graphics.fillRect(228, getTopOffset() + thumbTop + 5, 10, thumbLength);
    }

    private static void drawOptionLabels(int leftLabel, int rightLabel) {
        if (layoutBusy) {
            return;
        }

        if (drawSoftKeyIcon(true, leftLabel))
            leftLabel = -1;
        if (drawSoftKeyIcon(false, rightLabel)) {
            rightLabel = -1;
        }
        animTick2 = 0;
        boolean leftTouched = false;
        boolean rightTouched = false;
        if (touchY > 396 && touchY < 432) {
            if (touchX < 120 - getFontHeight(1024))
                leftTouched = true;
            else if (touchX > 120 + getFontHeight(1024))
                rightTouched = true;
        }
        graphics.setColor(255 << 16 | 255 << 8 | 255);
        if (leftTouched) {
            graphics.setColor(0xFAFF6B);
        }
        if (leftLabel != -1) {
            drawText(1024, labels[leftLabel], 3, 431, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.setColor(255 << 16 | 255 << 8 | 255);
        if (rightTouched) {
            graphics.setColor(0xFAFF6B);
        }
        if (rightLabel != -1) {
            drawText(1024, labels[rightLabel], 237, 431, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static void renderFrame() {
        setClipRect(0, 0, 240, 432);

        if (isDialog) {
            drawScreen();

            graphics.setColor(0xFAFF6B);

            drawLayout(1024, textX, textY, scrollPos >> 10);

            boolean canScrollUp = currentLine > 0 || scrollPos > 0;
            boolean canScrollDown = currentLine < scrollLineCount - 1;

            drawScrollArrows(canScrollUp, canScrollDown);
            drawOptionLabels(1, 2);

            return;
        }

        if (inIntro) {
            if (isSplashPending()) {
                graphics.setColor(0x003C6B);
                graphics.fillRect(0, 0, 240, 432);
            } else {
                // splashTimer counts down in the same units as frameDelta. When it runs out, state 0
                // advances and state 1 sends a key press.
                splashTimer -= frameDelta;
                if (splashTimer <= 0) {
                    switch (splashStep) {
                        case 0:
                            showSplashStep(1);
                            break;

                        case 1:
                            instance.keyPressed(assetIndex[27] - 50);
                            break;
                    }
                }
                switch (splashStep) {
                    case 0: {
                        // vertical gradient, 8.8 fixed-point colour channels
                        int red = (150 << 8);
                        int green = (227 << 8);
                        int blue = (255 << 8);

                        for (int y = 0; y < 432 << 8; y += 4 << 8) {
                            graphics.setColor(red << 8 & 0xff0000 | green & 0xff00 | blue >> 8 & 0xff);
                            graphics.fillRect(0, y >> 8, 240, 5);
                            red -= 315;
                            green -= 142;
                            blue -= 80;
                        }

                        drawSprite(37, 120, 216, Graphics.HCENTER | Graphics.VCENTER, 0);
                        break;
                    }

                    case 1:
                        clearScreen();
                        drawSprite(36, 120, 251, Graphics.HCENTER | Graphics.VCENTER, 0);
                        drawSprite(35, 120, 6, Graphics.TOP | Graphics.HCENTER, 0);
                        break;
                }
            }
            drawOptionLabels(34, -1);

            return;
        }

        menuDrawn = true;
        drawScreen();

        int rowY = getTopOffset() - (listScrollY >> 10);
        int leftLabel = -1;

        int rightLabel;

        // The right label depends on stack depth, then on gameSessionActive.
        if (screenStackTop > 0)
            rightLabel = 5;
        else if (gameSessionActive)
            rightLabel = 8;
        else
            rightLabel = 7;
        switch (screenKind) {
            case 0: {
                int oldClipX = clipX;
                int oldClipY = clipY;
                int oldClipWidth = clipWidth;
                int oldClipHeight = clipHeight;

                setClipRect(0, getTopOffset(), 240, 392 - getTopOffset() + 1);
                for (int row = 0; row < listRowCount; row++) {
                    int entry = itemSlots[row] << 2;
                    short type = assetIndex[entry + 251];
                    short valueIndex = assetIndex[251 + (entry + 1)];
                    short state = assetIndex[251 + (entry + 2)];
                    short labelId = assetIndex[251 + (entry + 3)];
                    String text = labels[labelId];
                    int color = 0xFAFF6B;
                    if (type == 4) {
                        String prefix = text + " : ";
                        if (flagData[valueIndex] == 1) {
                            text = prefix + labels[9];
                        } else {
                            text = prefix + labels[10];
                        }
                    }
                    int labelX = 120;
                    if (type == 5) {
                        text += " : ";
                        int textWidth = measureText(1024, text);
                        int barsX = 120 - (textWidth + 60 >> 1) + textWidth;
                        labelX = barsX - (textWidth >> 1);

                        if (valueIndex == 0) {
                            drawVolumeBars(barsX, rowY, 60, getFontHeight(1024), flagData[1]);
                        } else {
                            drawVolumeBars(barsX, rowY, 60, getFontHeight(1024), flagData[valueIndex]);
                        }
                    }
                    if (state == 1) {
                        color = 0x555555;
                    } else if (row == activeSlot) {
                        color = 0xFAFF6B;
                        if (type == 4) {
                            leftLabel = 6;
                        } else if (type == 5) {
                            if (valueIndex == 0) {
                                leftLabel = 9 + (flagData[1] == 0 ? 0 : 1);
                            } else {
                                leftLabel = 9 + (flagData[valueIndex] == 0 ? 0 : 1);
                            }
                        } else {
                            leftLabel = 4;
                        }
                    }
                    animTick2 = 0;
                    graphics.setColor(color);
                    drawText(1024, text, labelX, rowY, Graphics.TOP | Graphics.HCENTER);
                    // Arrows flank only the selected slider or type 6 row.
                    if ((type == 5 || type == 6) && row == activeSlot) {
                        if (!layoutBusy) {
                            int arrowY = rowY + (getFontHeight(1024) >> 1);
                            drawSprite(4, 30, arrowY, Graphics.RIGHT | Graphics.VCENTER, 0);
                            drawSprite(5, 210, arrowY, Graphics.LEFT | Graphics.VCENTER, 0);
                        }
                    }
                    rowY += getFontHeight(1024);
                }

                setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                boolean canScrollUp = false;
                if (listScrollY > 0)
                    canScrollUp = true;
                boolean canScrollDown = false;
                // The down arrow shows until listScrollY reaches one less than the largest scroll,
                // (rows beyond the window)*row height in fixed point.
                if (listScrollY < ((listRowCount - visibleRows) * getRowSpacing() << 10) - 1)
                    canScrollDown = true;
                drawScrollArrows(canScrollUp, canScrollDown);
                drawOptionLabels(leftLabel, rightLabel);

                return;
            }

            case 1: {
                graphics.setColor(0xFAFF6B);
                drawLayout(1024, 30, boxY, scrollPos >> 10);

                if (scrollChanged) {
                    // Drawn once per request: position scrollPos, visible the area height,
                    // total the last line break plus that height.
                    drawScrollBar(scrollPos, 392 - getTopOffset() << 10,
                            (lineOffsets[scrollLineCount - 1] << 10) + (392 - getTopOffset() << 10));
                    scrollChanged = false;
                }

                boolean canScrollUp = false;
                if (currentLine > 0 || scrollPos > 0)
                    canScrollUp = true;
                boolean canScrollDown = false;
                if (currentLine < scrollLineCount - 1)
                    canScrollDown = true;
                drawScrollArrows(canScrollUp, canScrollDown);
                drawOptionLabels(-1, rightLabel);

                return;
            }

            case 2: {
                if (screenStack[screenStackTop] == 5) {
                    drawBackdrop(false);

                    // Grid cells are 45 px wide from x 30, centred at +22. Rows are a seventh of
                    // the list area, centred and shifted up by gridScrollY, and only drawn inside the
                    // area.
                    int cellX = 30 + gridCursorColumn * 45 + 22;
                    int cellY = getTopOffset() + gridCursorRow * ((392 - getTopOffset()) / 7) + ((392 - getTopOffset()) / 7 >> 1) - gridScrollY;
                    if (cellY >= getTopOffset() && cellY <= getTopOffset() + (392 - getTopOffset()))
                        drawSprite(20, cellX, cellY, Graphics.HCENTER | Graphics.VCENTER, 0);

                    drawGrid();

                    // cursor starts blinking once the blink delay has run out
                    if (!isBlinking) {
                        blinkTimer -= frameDelta;
                        if (blinkTimer <= 0) {
                            isBlinking = true;
                            cursorBlinkOn = true;
                            blinkPeriod = 200;
                        }
                    } else {
                        blinkPeriod -= frameDelta;
                        if (blinkPeriod <= 0) {
                            cursorBlinkOn = !cursorBlinkOn;
                            blinkPeriod += 200;
                        }
                    }

                    int cursorX = 30 + gridCursorColumn * 45 + 22;
                    int cursorY = getTopOffset() + gridCursorRow * ((392 - getTopOffset()) / 7) + ((392 - getTopOffset()) / 7 >> 1) - gridScrollY;
                    if (isBlinking && cursorBlinkOn && cursorY >= getTopOffset() && cursorY <= getTopOffset() + (392 - getTopOffset()))
                        drawSprite(21, cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER, 0);

                    int gridLeftLabel = -1;
                    if (isLevelUnlocked(selectedLevel(), gridWorld)) {
                        gridLeftLabel = 4;
                    }
                    if (gridScrollBarShown) {
                        drawScrollBar(gridScrollY, 55, (gridRowCount - 7) * ((392 - getTopOffset()) / 7) + 55);
                    }
                    drawOptionLabels(gridLeftLabel, 5);
                }
                break;
            }

            case 5: {
                int oldClipX = clipX;
                int oldClipY = clipY;
                int oldClipWidth = clipWidth;
                int oldClipHeight = clipHeight;

                setClipRect(0, getTopOffset(), 240, 392 - getTopOffset() + 1);
                for (int row = 0; row < listRowCount; row++) {
                    int entry = itemSlots[row] << 2;
                    short type = assetIndex[entry + 251];
                    short state = assetIndex[251 + (entry + 2)];
                    if (state != 1 && row == activeSlot) {
                        if (type != 4 && type != 5) {
                            leftLabel = 4;
                        } else {
                            leftLabel = 6;
                        }
                    }
                    short labelId = assetIndex[251 + (entry + 3)];
                    graphics.setColor(0xFAFF6B);
                    drawText(1024, labels[labelId], 120, rowY, Graphics.TOP | Graphics.HCENTER);
                    if (state == 1) {
                        int markerX = 120 - (measureText(1024, labels[labelId]) >> 1) - 12;
                        int markerY = rowY + (getFontHeight(1024) >> 1);
                        drawSprite(11, markerX, markerY, Graphics.RIGHT | Graphics.VCENTER, 0);
                        drawSprite(11, 240 - markerX, markerY, Graphics.LEFT | Graphics.VCENTER, 0);
                    }
                    rowY += getFontHeight(1024);
                }

                setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                boolean canScrollUp = false;
                if (listScrollY > 0)
                    canScrollUp = true;
                boolean canScrollDown = false;
                if (listScrollY < ((listRowCount - visibleRows) * getRowSpacing() << 10) - 1)
                    canScrollDown = true;
                drawScrollArrows(canScrollUp, canScrollDown);
                drawOptionLabels(leftLabel, rightLabel);

                return;
            }

            default:
                break;
        }
    }

    /**
     * left selects the left side (anchor BOTTOM | LEFT) or the right side (BOTTOM | RIGHT).
     * Returns true only when an icon was drawn, so the caller drops its text.
     */
    private static boolean drawSoftKeyIcon(boolean left, int label) {
        int icon = -1;
        if (firstSpritesLoaded) {
            icon = softKeyIconFrame(label);
        }
        if (icon == -1)
            return false;

        int anchor = left ? Graphics.BOTTOM | Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT;

        // the pressed variant of the icon follows the normal one
        int pressedIcon = softKeyIconFrame(label);
        if (pressedIcon >= 0) {
            pressedIcon++;
        }

        boolean pressed = false;

        if (isKeyHeld(97)) {
            int hitX = 0;
            if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) != Graphics.LEFT)
                hitX = 204;
            int hitY = 0;
            if ((anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) != Graphics.TOP)
                hitY = 396;

            if (touchX >= hitX && touchY >= hitY && touchX < hitX + 36 && touchY < hitY + 36)
                pressed = true;
        }

        int x = 2;
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == Graphics.RIGHT) {
            x = 238;
        }

        drawSprite((pressed && pressedIcon != -1) ? pressedIcon : icon, x, 430, anchor, 0);

        return true;
    }

    private static void adjustVolume(int channel, int step) {
        switch (channel) {
            case 0:
                if (step == 100) {
                    if (flagData[1] > 0)
                        flagData[1] = 0;
                    else
                        flagData[1] = 64;
                } else if (step > 0) {
                    flagData[1] += 8;
                    if (flagData[1] > 64)
                        flagData[1] = 0;
                } else if (step < 0) {
                    flagData[1] -= 8;
                    if (flagData[1] < 0)
                        flagData[1] = 64;
                }
                if (flagData[1] == 0)
                    flagData[0] = 0;
                else
                    flagData[0] = 1;

                setVolume(flagData[1]);
                break;
        }
    }

    private static void drawVolumeBars(int x, int y, int width, int height, int level) {
        // Bar pitch in 8.8 fixed point. With width=60, the pitch is 1920, so each bar is 7 px with
        // 6 px filled and 1 px gap, and 8 bars take 56 px.
        int pitch = (width << 8) / 8;
        for (int bar = 0; bar < 8; bar++) {
            // The level 0..64 becomes the lit bar count level/8, so 24 lights 3 bars.
            if (((level << 3) >> 6) > bar)
                graphics.setColor(-1);
            else
                graphics.setColor(0xFF444444);
            graphics.fillRect(x + bar * (pitch >> 8), y + 1, (pitch >> 8) - 1, height - 2);
        }
    }

    private static boolean isTimedScrollRunning() {
        boolean running = false;
        // Still moving until currentTimeMs reaches the start time plus scrollDuration.
        if (scrollStartTime + scrollDuration > currentTimeMs)
            running = true;

        return running;
    }

    private static void startTimedScroll(int duration, int distance) {
        // Starts an eased scroll by distance (1/1024 px) over duration ms from scrollPos, and
        // stops any fling.
        scrollStart = scrollPos;
        scrollStartTime = currentTimeMs;
        scrollDistance = distance;
        scrollDuration = duration;
        scrollVelocity = 0;
    }

    private static void addScrollVelocity(int velocity) {
        // Adds to the fling velocity. scrollDistance is cleared so that no earlier timed-scroll
        // distance is added once the fling stops.
        scrollVelocity += velocity;
        scrollDistance = 0;
    }

    private static void clampScrollPos() {
        // Keeps scrollPos between 0 and the last line break in fixed point. With no lines (scrollLineCount
        // 0), only the lower bound applies.
        if (scrollPos < 0)
            scrollPos = 0;
        else if (scrollLineCount > 0 && scrollPos > lineOffsets[scrollLineCount - 1] << 10)
            scrollPos = lineOffsets[scrollLineCount - 1] << 10;
    }

    // Advances the text scroll position, either along an eased timed move or by decaying velocity.
    private static void updateScroll() {
        if (layoutString == null) {
            return;
        }
        if (scrollStartTime + scrollDuration > currentTimeMs && scrollDuration != 0) {
            int offset;
            int distanceFromMid = (offset = currentTimeMs - scrollStartTime - (scrollDuration >> 1)) < 0 ? -offset : offset;
            int remaining;
            int eased = (remaining = (scrollDuration >> 1) - distanceFromMid) * remaining / (scrollDuration >> 1);
            int progress = (scrollDuration >> 1) - eased;
            if (offset < 0) {
                progress = -progress;
            }
            int position = progress + (scrollDuration >> 1);
            scrollPos = scrollStart + position * scrollDistance / scrollDuration;
            scrollChanged = true;
            return;
        }
        if (scrollVelocity != 0) {
            scrollTimeAccum += frameDelta;
            while (scrollTimeAccum > 10) {
                scrollStart = scrollPos += scrollVelocity;
                if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                clampScrollPos();
                scrollTimeAccum -= 10;
            }
            scrollChanged = true;
        } else {
            scrollPos = scrollStart + scrollDistance;
        }
        clampScrollPos();
        for (int line = 0; line < scrollLineCount; line++) {
            if (lineOffsets[line] <= scrollPos >> 10 && lineOffsets[line + 1] > scrollPos >> 10) {
                currentLine = line;
                return;
            }
        }
    }

    private static void setScrollMode(int mode, boolean asDefault) {
        if (asDefault) {
            // asDefault also records the mode as the default, while scrollMode always changes.
            defaultMode = mode;
        }
        scrollMode = mode;
    }

    // Breaks the text into words, style codes and inline icons, filling layoutWords, layoutIcons and lineOffsets.
    private static void layoutText(int style, int font, String text, int width, int height, boolean remember, boolean centered) {
        currentLine = 0;
        lineCount = 0;
        scrollPos = 0;
        startTimedScroll(0, 0);
        int lastServiceTime = (int) System.currentTimeMillis();
        layoutReady = false;
        if (remember) {
            savedStyle = style;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        layoutStyle = style;
        layoutString = text;
        viewHeight = height;
        layoutWordCount = 0;
        scrollLineCount = 0;
        maxLineWidth = 0;
        int wordPos = 0;
        int charPos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineHeight = getFontHeight(font);
        int spaceWidth = measureText(font, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        lineOffsets[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        int rightEdge = width;
        int iconPos = 0;
        int leftMargin = 0;
        int rightMargin = width;
        int floatBottom = -1;
        int iconVStart = 0;
        int iconHStart = 0;
        int wordWidth = 0;
        int wordVStart = 0;
        int alignChanged = 0;
        int wordHStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (charPos < length) {
            // keep the screen serviced while a long text is being laid out
            if ((!isShown || !isPainted) && (int) (System.currentTimeMillis() - lastServiceTime) > 250) {
                layoutBusy = true;
                waitForPaint();
                lastServiceTime = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(charPos);
            charPos++;
            int lineBreak = 0;
            switch (ch) {
                case '\n':
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    lineBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        int codeStart = charPos - 1;
                        int code = 0;
                        for (; text.charAt(charPos) != ':'; charPos++) {
                            code = code * 10 + (text.charAt(charPos) - 48);
                        }
                        charPos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                layoutWords[wordPos++] = (short) -(code + 1 + 16383);
                                break;
                            }
                            layoutWords[wordPos++] = (short) -(code + 1);
                            font = 1024;
                            spaceWidth = measureText(1024, " ");
                            lineHeight = getFontHeight(1024);
                            if (cursorX == lineStartX) {
                                rowHeight = lineHeight;
                            }
                            break;
                        }
                        int iconSize;
                        int iconWidth = (iconSize = code == 2 ? 2818091 : code == 3 ? 2818091 : 0) >> 16 & (char) -1;
                        int iconHeight = iconSize & (char) -1;
                        if (ch == '\u0019') {
                            itemX = cursorX;
                            if ((cursorX += iconWidth) > rightEdge && width >= iconWidth) {
                                charPos = codeStart;
                                lineBreak = 1;
                                cursorX -= iconWidth;
                                break;
                            }
                            layoutIcons[iconPos++] = (short) code;
                            layoutIcons[iconPos++] = (short) itemX;
                            layoutIcons[iconPos++] = (short) lineY;
                            layoutIcons[iconPos++] = (short) iconHeight;
                            if (rowHeight < iconHeight) {
                                rowHeight = iconHeight;
                            }
                            lineEndX = cursorX;
                            if (charPos == length) {
                                lineBreak = 1;
                            }
                            break;
                        }
                        if (cursorX == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    leftMargin = iconWidth;
                                    cursorX = iconWidth;
                                    break;
                                case 1:
                                    {
                                        int leftEdge = width - iconWidth;
                                        itemX = leftEdge;
                                        rightMargin = leftEdge;
                                        rightEdge = leftEdge;
                                        break;
                                    }
                                case 2:
                                    itemX = (width - iconWidth) / 2;
                                    rowHeight = iconHeight;
                                    lineBreak = 1;
                                    for (int rowOffset = lineHeight; rowOffset < iconHeight; rowOffset += lineHeight) {
                                        lineOffsets[lineIndex] = (short) (lineY + rowOffset);
                                        lineIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = cursorX;
                            floatBottom = lineY + iconHeight + 2;
                            layoutIcons[iconPos++] = (short) code;
                            layoutIcons[iconPos++] = (short) itemX;
                            layoutIcons[iconPos++] = (short) lineY;
                            layoutIcons[iconPos++] = (short) iconHeight;
                            iconVStart = iconPos;
                            iconHStart = iconPos;
                            break;
                        }
                        lineBreak = 1;
                        charPos = codeStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    break;
                case ' ':
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; charPos < length && text.charAt(charPos) == ' '; charPos++) {}
                    break;
                default:
                    {
                        charPos--;
                        int wordStart = charPos;
                        int lastFit = -1;
                        int available = rightEdge - cursorX;
                        int breakAfter = 0;
                        int marginWidth = rightMargin - leftMargin;
                        for (; charPos <= length; charPos++) {
                            int nextChar;
                            if ((nextChar = charPos == length ? -1 : text.charAt(charPos)) == 32 || nextChar == 10 || nextChar == 9
                                    || nextChar >= 19 && nextChar <= 28 || nextChar == -1) {
                                int segmentWidth;
                                if ((segmentWidth = measureText(font, text.substring(wordStart, charPos))) > available) {
                                    if (lastFit >= 0) {
                                        charPos = lastFit;
                                        if (nextChar == 32 && segmentWidth - wordWidth < marginWidth) {
                                            breakAfter = 1;
                                        }
                                        break;
                                    }
                                    if (available < marginWidth && segmentWidth < marginWidth) {
                                        charPos = wordStart;
                                        lineBreak = 1;
                                        break;
                                    }
                                    // the word is wider than a line: split it where it stops fitting
                                    charPos = wordStart + 1;
                                    int partWidth;
                                    int fittedWidth = partWidth = measureText(font, text.substring(wordStart, charPos));
                                    for (; partWidth < available; partWidth = measureText(font, text.substring(wordStart, charPos))) {
                                        charPos++;
                                        fittedWidth = partWidth;
                                    }
                                    wordWidth = fittedWidth;
                                    if (wordStart == --charPos) {
                                        if (partWidth < marginWidth) {
                                            lineBreak = 1;
                                            break;
                                        }
                                        charPos++;
                                        wordWidth = measureText(font, text.substring(wordStart, charPos));
                                    }
                                    break;
                                }
                                lastFit = charPos;
                                wordWidth = segmentWidth;
                                if (nextChar != 32) {
                                    for (; text.charAt(charPos - 1) == ' '; charPos--) {}
                                    int trimmedWidth = 0;
                                    if (charPos > wordStart) {
                                        trimmedWidth = measureText(font, text.substring(wordStart, charPos));
                                    }
                                    wordWidth = trimmedWidth;
                                    break;
                                }
                            }
                        }
                        if (lineBreak == 0) {
                            itemX = cursorX;
                            lineEndX = cursorX += wordWidth;
                            layoutWords[wordPos++] = (short) wordStart;
                            layoutWords[wordPos++] = (short) (charPos - wordStart);
                            layoutWords[wordPos++] = (short) itemX;
                            layoutWords[wordPos++] = (short) lineY;
                            layoutWords[wordPos++] = (short) wordWidth;
                            layoutWords[wordPos++] = (short) lineHeight;
                            if (breakAfter != 0) {
                                lineBreak = 1;
                            }
                            if (rowHeight < lineHeight) {
                                rowHeight = lineHeight;
                            }
                        }
                        break;
                    }
            }
            if (charPos == length) {
                lineBreak = 1;
            }
            if (alignChanged != 0 || lineBreak != 0) {
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
                }
                // shift the finished run horizontally for right or centre alignment
                if (align != 0) {
                    int shift = rightEdge - lineEndX;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (wordHStart < wordPos) {
                        if (layoutWords[wordHStart] >= 0) {
                            layoutWords[wordHStart + 2] += shift;
                            wordHStart += 6;
                            continue;
                        }
                        wordHStart++;
                    }
                    for (; iconHStart < iconPos; iconHStart += 4) {
                        layoutIcons[iconHStart + 1] += shift;
                    }
                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        cursorX = lineStartX;
                        rightEdge = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    wordHStart = wordPos;
                    iconHStart = iconPos;
                }
                lineStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (lineBreak != 0) {
                // centre the items of the finished line vertically within its height
                while (wordVStart < wordPos) {
                    if (layoutWords[wordVStart] >= 0) {
                        layoutWords[wordVStart + 3] += (rowHeight - layoutWords[wordVStart + 5]) / 2;
                        wordVStart += 6;
                        continue;
                    }
                    wordVStart++;
                }
                for (; iconVStart < iconPos; iconVStart += 4) {
                    layoutIcons[iconVStart + 2] += (rowHeight - layoutIcons[iconVStart + 3]) / 2;
                }
                lineY += rowHeight;
                rowHeight = lineHeight;
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    leftMargin = 0;
                    rightMargin = width;
                } else {
                    cursorX = leftMargin;
                    rightEdge = rightMargin;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineOffsets[lineIndex] = (short) lineY;
                lineIndex++;
            }
        }
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            lineOffsets[lineIndex] = (short) lineY;
            lineIndex++;
        }
        textHeight = lineY;
        layoutWordCount = wordPos;
        layoutIconCount = iconPos;
        lineCount = lineIndex;
        while (lineIndex > 1) {
            lineIndex--;
            if (lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }
        scrollLineCount = lineIndex;
        layoutReady = true;
        layoutBusy = false;
    }

    // Draws the laid-out text and icons clipped to the text box, starting at the given scroll offset.
    private static void drawLayout(int font, int x, int y, int scroll) {
        if (!layoutReady) {
            return;
        }
        int savedColor = graphics.getColor();
        int baseFont = font;
        int pos = 0;
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipWidth;
        int oldClipHeight = clipHeight;
        int oldClipRight = oldClipX + oldClipWidth;
        int oldClipBottom = oldClipY + oldClipHeight;
        int top;
        int bottom = (top = y - 1) + boxHeight - (textY - boxY << 1) + 2;
        int clipLeft = oldClipX < 0 ? 0 : oldClipX;
        int clipTop = top > oldClipY ? top : oldClipY;
        setClipRect(clipLeft, clipTop, (240 < oldClipRight ? 240 : oldClipRight) - clipLeft, (bottom < oldClipBottom ? bottom : oldClipBottom) - clipTop);
        while (pos < layoutWordCount) {
            if (layoutWords[pos] >= 0) {
                int relY;
                if ((relY = layoutWords[pos + 3] - scroll) > -layoutWords[pos + 5] && relY <= viewHeight) {
                    int drawY = relY + y;
                    int drawX = x + layoutWords[pos + 2];
                    short start = layoutWords[pos];
                    drawText(font, layoutString.substring(start, start + layoutWords[pos + 1]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else if (relY >= 0) {
                    break;
                }
                pos += 6;
                continue;
            }
            int code;
            if ((code = -layoutWords[pos] - 1) < 16383) {
                font = code == 0 ? baseFont : 1024;
            } else {
                code -= 16383;
                int newColor;
                if (code == 0) {
                    newColor = savedColor;
                } else {
                    int mappedColor = 16777215;
                    if (code == 1) {
                        mappedColor = 16449387;
                    } else if (code == 2) {
                        mappedColor = 16777215;
                    }
                    newColor = mappedColor;
                }
                graphics.setColor(newColor);
            }
            pos++;
        }
        for (int iconPos = 0; iconPos < layoutIconCount; iconPos += 4) {
            int relY;
            if ((relY = layoutIcons[iconPos + 2] - scroll) >= -layoutIcons[iconPos + 3] && relY < viewHeight) {
                int drawX = x + layoutIcons[iconPos + 1];
                short kind = layoutIcons[iconPos];
                int drawY = relY + y;
                if (kind == 2) {
                    drawX += 21;
                    drawY += 43;
                    drawElement(drawX, drawY, loseIconSprite.drawMode, loseIconSprite.animState, loseIconSprite.frameTimer);
                } else if (kind == 3) {
                    drawX += 21;
                    drawY += 43;
                    drawElement(drawX, drawY, winIconSprite.drawMode, winIconSprite.animState, winIconSprite.frameTimer);
                }
            } else if (relY >= 0) {
                break;
            }
        }
        setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        graphics.setColor(savedColor);
    }

    // Lays out the text for a box and computes the box geometry and page counts.
    private static void openTextBox(int style, String text, int x, int y, int width, int height, int marginX, int marginY, int flags, boolean remember) {
        int innerHeight = height - (marginY << 1);
        int innerWidth = 180 - (marginX << 1);
        int font = 1024;
        layoutText(-1, font, text, innerWidth - 2, innerHeight, remember, true);
        if ((linesPerPage = innerHeight / getFontHeight(font)) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int line = 1; line < lineCount; line++) {
            if (lineOffsets[line] - lineOffsets[currentLine] >= viewHeight) {
                currentLine = line - 1;
                pageCount++;
            }
        }
        lastScrollLine = scrollLineCount - 1;
        boxX = marginX + 30;
        boxY = y + marginY;
        boxWidth = 180 - (marginX << 1);
        boxHeight = height - (marginY << 1);
        textX = boxX;
        textY = boxY;
        int contentHeight;
        if ((contentHeight = textHeight) < boxHeight) {
            textY += boxHeight - contentHeight >> 1;
        }
        if (pageCount == 1) {
            int spareHeight = height - (marginY << 1) - contentHeight;
            boxY += spareHeight >> 1;
            boxHeight -= spareHeight;
        }
        int spareWidth = 180 - (marginX << 1) - maxLineWidth;
        boxX += spareWidth >> 1;
        boxWidth -= spareWidth;
        boxX -= marginX;
        boxY -= marginY;
        boxWidth += marginX << 1;
        boxHeight += marginY << 1;
        boxFont = 1024;
        currentLine = 0;
    }

    private static boolean scrollByKey(int key) {
        if (key == 4 && (scrollPos & 0x3ff) != 0 && !isTimedScrollRunning()) {
            startTimedScroll(250, -(scrollPos - (lineOffsets[currentLine] << 10)));
            return true;
        }
        if (key == 2 && ++currentLine > lastScrollLine) {
            currentLine = lastScrollLine;
            return false;
        }
        if (key == 4 && --currentLine < 0) {
            currentLine = 0;
            return false;
        }
        startTimedScroll(250, (lineOffsets[currentLine] << 10) - scrollPos);
        return true;
    }

    private static void moveTextOrigin(int newTextX, int newTextY) {
        int dx = newTextX - textX;
        int dy = newTextY - textY;
        textX = newTextX;
        textY = newTextY;
        boxX += dx;
        boxY += dy;
    }

    // Finds the glyph index of a character in the given bitmap font.
    private static int glyphIndex(int font, char ch) {
        for (int index = 0; index < assetHeaders[3 + (font + 1 - 3)] - assetHeaders[3 + (font - 3)]; index++) {
            if (assetHeaders[4 + (assetHeaders[3 + (font - 3)] + index)] == ch) {
                return index;
            }
        }
        return 0;
    }

    private static void drawBitmapText(int font, String text, int x, int y) {
        for (int pos = 0; pos < text.length(); pos++) {
            int glyph = glyphIndex(font, text.charAt(pos));
            byte spriteIndex;
            if ((spriteIndex = assetHeaders[26 + (assetHeaders[25 + (font - 3)] + glyph)]) > 0) {
                drawSprite(spriteIndex - 1, x + assetHeaders[2 + (assetHeaders[1 + (font - 3)] + glyph)], y + assetHeaders[3 + (assetHeaders[2 + (font - 3)] + glyph)], Graphics.TOP | Graphics.LEFT, 0);
            }
            x += assetHeaders[1 + (assetHeaders[font - 3] + glyph)];
        }
    }

    // Mersenne Twister style seeding.
    private static void seedMt(int seed) {
        (mtState = new int[624])[0] = seed;
        mtIndex = 1;
        while (mtIndex < 624) {
            mtState[mtIndex] = 1812433253 * (mtState[mtIndex - 1] ^ mtState[mtIndex - 1] >> 30) + mtIndex;
            mtIndex++;
        }
    }

    private static int nextMtRandom() {
        int[] mag = new int[2];
        mag[1] = -1727483681;
        if (mtIndex >= 624) {
            int kk;
            for (kk = 0; kk < 227; kk++) {
                int y = mtState[kk] & 0x80000000 | mtState[kk + 1] & 0x7fffffff;
                mtState[kk] = mtState[kk + 397] ^ y >> 1 ^ mag[y & 1];
            }
            for (; kk < 623; kk++) {
                int y = mtState[kk] & 0x80000000 | mtState[kk + 1] & 0x7fffffff;
                mtState[kk] = mtState[kk - 227] ^ y >> 1 ^ mag[y & 1];
            }
            int y = mtState[623] & 0x80000000 | mtState[0] & 0x7fffffff;
            mtState[623] = mtState[396] ^ y >> 1 ^ mag[y & 1];
            mtIndex = 0;
        }
        int y = mtState[mtIndex++];
        y ^= y >> 11;
        y ^= y << 7 & 0x9d2c5680;
        y ^= y << 15 & 0xefc60000;
        return y ^ y >> 18;
    }

    private static int nextRandom() {
        if (rng == null) {
            rng = new Random();
        }
        return rng.nextInt() & 0x7fffffff;
    }

    private static void resetStats() {
        totalBlocked = 0;
        normalWins = 0;
        normalLosses = 0;
        challengeRounds = 0;
    }

    // Builds the results text: a rank chosen from the weighted score, then one line per statistic.
    private static String buildStatsText() {
        int total = normalWins + normalLosses;
        int percent = 0;
        if (total != 0) {
            // With no wins or losses, the percentage is 0 rather than a division by zero.
            percent = normalWins * 100 / total;
        }
        statValues[0] = totalBlocked;
        statValues[1] = normalWins;
        statValues[2] = normalLosses;
        statValues[3] = percent;
        statValues[4] = challengeRounds;
        StringBuffer buffer = new StringBuffer();
        // Wins weigh 25 and losses weigh 5. For example, 300 blocked cells, 20 wins and 10 losses
        // give 850, which is rank 2.
        int score = totalBlocked + normalWins * 25 + normalLosses * 5;
        buffer.append(labels[50]);
        int rank = 0;
        if (score > 7000) {
            rank = 7;
        } else if (score > 5000) {
            rank = 6;
        } else if (score > 3500) {
            rank = 5;
        } else if (score > 2000) {
            rank = 4;
        } else if (score > 1000) {
            rank = 3;
        } else if (score > 500) {
            rank = 2;
        } else if (score > 100) {
            rank = 1;
        }
        // Ranks 0 to 7 map to labels[51] through labels[58].
        buffer.append(labels[rank + 51]);
        for (int stat = 0; stat < 5; stat++) {
            buffer.append(replacePlaceholder(labels[statLabelIds[stat]], new StringBuffer().append(statValues[stat]).toString(), 1));
            buffer.append("\n");
        }
        return buffer.toString();
    }

    private static void resetProgress() {
        bestLevel0 = 1;
        bestLevel1 = 1;
        bestLevel2 = 1;
    }

   private static int bestLevelOfWorld()
   {
      switch (gridWorld)
      {
         case 0: return bestLevel0;
         case 1: return bestLevel1;
         case 2: return bestLevel2;
      }
      return 0;
   }

   private static boolean isLevelUnlocked(int level, int world)
   {
      // Compares level with the limit that gridWorld selects. world is not read.
      return level <= bestLevelOfWorld();
   }

   private static void saveState() {
      try {
         recordOut = new ByteArrayOutputStream ();
         recordData = new DataOutputStream (recordOut);
         recordData.writeShort (bestLevel0);
         recordData.writeShort (bestLevel1);
         recordData.writeShort (bestLevel2);
         recordData.writeBoolean (gameStarted);
         recordData.writeByte (gameMode);
         // writeByte keeps only the low 8 bits and readByte sign-extends, so these world, level and
         // count values must stay within -128..127 to load back unchanged.
         recordData.writeByte (normalWorld);
         recordData.writeByte (normalLevel);
         recordData.writeByte (challengeWorld);
         recordData.writeByte (challengeLevel);
         recordData.writeByte (challengeLosses);
         recordData.writeByte (challengeWins);
         recordData.writeInt (totalBlocked);
         recordData.writeInt (normalWins);
         recordData.writeInt (normalLosses);
         recordData.writeInt (challengeRounds);
         recordData.writeBoolean (sessionValid);
         for (int step=0; step<4; step++)
            recordData.writeBoolean (tutorialShown[step]);
         byte recData[] = recordOut.toByteArray ();
         recordOut = null;
         recordData = null;
         writeRecord ("foo", recData);
      } catch (Exception err) {}
   }

   private static void loadState()
   {
      byte recData[];
      if ((recData = readRecord ("foo")) != null)
      {
         try
         {
            recordIn = new ByteArrayInputStream (recData);
            recordInput = new DataInputStream (recordIn);
            bestLevel0 = recordInput.readShort ();
            bestLevel1 = recordInput.readShort ();
            bestLevel2 = recordInput.readShort ();
            gameStarted = recordInput.readBoolean ();
            gameMode = recordInput.readByte ();
            normalWorld = recordInput.readByte();
            normalLevel = recordInput.readByte();
            challengeWorld = recordInput.readByte();
            challengeLevel = recordInput.readByte();
            challengeLosses = recordInput.readByte();
            challengeWins = recordInput.readByte();
            totalBlocked = recordInput.readInt ();
            normalWins = recordInput.readInt ();
            normalLosses = recordInput.readInt ();
            challengeRounds = recordInput.readInt();
            sessionValid = recordInput.readBoolean ();
            for (int step=0; step<4; step++)
               tutorialShown[step] = recordInput.readBoolean();
            recordIn = null;
            recordInput = null;
         } catch (Exception err) {}
      }


      // Whatever the record held, each limit ends up at least 1, so bestLevelOfWorld returns 1 or
      // more for worlds 0 to 2.
      if (bestLevel0 <= 0) bestLevel0 = 1;
      if (bestLevel1 <= 0) bestLevel1 = 1;
      if (bestLevel2 <= 0) bestLevel2 = 1;
   }

   private static void resetActor (Actor actor)
   {
      clearActor(actor);
      actor.state = 1;
      actor.drawMode = 1;
   }

   private static void placeActorOnCell (Actor actor, int cellIndex)
   {
      actor.cell = cellIndex;
      actor.x = cells[cellIndex].screenX;
      actor.y = cells[cellIndex].screenY;
   }

   // Picks the neighbouring cell the actor should move to next, or -1 if none is reachable.
   private static int chooseNextCell (Actor actor)
   {
      computeCellCosts();
      int bestCell = -1;
      for (int direction = 0; direction < 6; direction++) {
         int neighborIndex;
         Cell neighbor;
         if ((neighborIndex = neighborCell(actor.cell, direction, false)) >= 0 && ((neighbor = cells[neighborIndex]).state == 1
               || isFreeCell(neighbor) && (bestCell == -1 || neighbor.distance < cells[bestCell].distance
                     && (neighbor.pathCount > 1 || cells[bestCell].pathCount == 0)))) {
            bestCell = neighborIndex;
         }
      }
      if (bestCell < 0 || cells[bestCell].distance == 666) {
         bestCell = -1;
      }
      return bestCell;
   }

   private static void moveActorToCell (Actor actor, int cellIndex, boolean animate)
   {
      actor.cell = cellIndex;
      short targetX = cells[cellIndex].screenX;
      // Actors stand 7 units below the cell centre on both the animated and the instant path.
      // placeActorOnCell places them at the centre without this offset.
      short targetY = (short)(cells[cellIndex].screenY + 7);
      if (animate) {
         beginMove(actor, targetX, targetY, 350);
         // Entering a cell with state 1 plays openCellAnimation instead of moveAnimId.
         if (cells[cellIndex].state != 1) {
            startActorAnimation(actor, moveAnimId);
            return;
         }
         startActorAnimation(actor, openCellAnimation);
      } else {
         actor.x = targetX;
         actor.y = targetY;
      }
   }

   static void clearActor (Actor actor)
   {
      actor.state = 0;
      actor.visible = true;
      actor.cell = 0;
      actor.animState = 0;
      actor.frameTimer = 0;
      actor.x = 0;
      actor.y = 0;
   }

   static void advanceActor (Actor actor)
   {
      if (actor.drawMode == 4) {
         stepAnimation(actor);
      }

      if (actor.moving == 1) {
         actor.moveTime += frameDelta;
         if (actor.moveTime >= actor.moveDuration) {
            actor.moveTime = actor.moveDuration;
            actor.moving = 0;
         }
         actor.x = (short)(actor.startX + actor.velX * actor.moveTime >> 10);
         actor.y = (short)(actor.startY + actor.velY * actor.moveTime >> 10);
      }

   }

   private static void startActorAnimation (Actor actor, int animationId)
   {
      actor.drawMode = 4;
      actor.animState = animationId << 16;
      int animationIndex = actor.animState >> 16;
      actor.frameTimer = animations[animationIndex].durations[0];
   }

   // Starts a linear move in 10-bit fixed point towards the target over moveDuration.
   private static void beginMove (Actor actor, int targetX, int targetY, int moveDuration)
   {
      int deltaX = targetX - actor.x;
      int deltaY = targetY - actor.y;
      actor.velX = (deltaX << 10) / moveDuration;
      actor.velY = (deltaY << 10) / moveDuration;
      actor.startX = actor.x << 10;
      actor.startY = actor.y << 10;
      actor.moveTime = 0;
      actor.moveDuration = moveDuration;
      actor.moving = 1;
   }

   private static boolean isMoveFinished (Actor actor)
   {
      boolean isDone;
      if (actor.moving == 0) {
         isDone = true;
      } else {
         isDone = false;
      }

      return isDone;
   }

   static void releaseAnimations ()
   {
      for (int animIndex = 0; animIndex < animationCount; ++animIndex) {
         animations[animIndex].frames = null;
         animations[animIndex].durations = null;
         animations[animIndex] = null;
      }

      animationCount = 0;
   }

   // animData: loop flag, anchor kind, then pairs of (frame, duration).
   private static short addAnimation (int animData[])
   {
      Animation animation = new Animation();
      animation.loops = (animData[0] != 0);
      int anchor = 0;
      switch(animData[1])
      {
         case 0:
            anchor = Graphics.HCENTER | Graphics.VCENTER;
            break;
         case 1:
            anchor = Graphics.BOTTOM | Graphics.HCENTER;
            break;
      }
      animation.anchor = anchor;
      animation.frameCount = (short)((animData.length - 2) >> 1);
      animation.frames = new short[animation.frameCount];
      animation.durations = new short[animation.frameCount];
      for (int frame = 0; frame < animation.frameCount; ++frame) {
         animation.frames[frame] = (short)animData[2 + (frame << 1)];
         animation.durations[frame] = (short)animData[2 + (frame << 1) + 1];
      }

      animations[animationCount] = animation;
      return (short)(++animationCount - 1);
   }

   // animState holds the animation id in the upper 16 bits and the frame in the lower 16 bits.
   private static void stepAnimation (Actor actor)
   {
      actor.frameTimer -= frameDelta;
      if (actor.frameTimer <= 0) {
         int animationId = actor.animState >> 16;
         int animationFrame;
         if ((animationFrame = actor.animState & 0xffff) == animations[animationId].frameCount - 1) {
            if (!animations[animationId].loops) {
               actor.frameTimer = 0;
               return;
            }

            animationFrame = 0;
         } else {
            ++animationFrame;
         }

         actor.animState &= ~0xffff;
         actor.animState |= animationFrame;
         actor.frameTimer += animations[animationId].durations[animationFrame];
      }

   }

   private static void positionCell (Cell cell)
   {
      int offsetX = (cellWidth >> 1) + (cell.column * cellWidth);
      int offsetY = (cell.shifted?cellHeight:(cellHeight >> 1)) + (cell.row * cellHeight);
      cell.screenX = (short)(gridOriginX + offsetX);
      cell.screenY = (short)(gridOriginY + offsetY);
   }

   private static boolean isFreeCell (Cell cell)
   {
      boolean occupied = false;
      if (actors[0].cell == cell.index) {
         occupied = true;
      }

      if (cell.state == 0 && !occupied) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isExitCell (Cell cell)
   {
      boolean isExit;
      if (cell.state == 1) {
         isExit = true;
      } else {
         isExit = false;
      }

      return isExit;
   }

   private static void initCells ()
   {
      gridOriginX = 0;
      gridOriginY = 0;
      actorCount = 0;
      actors = new Actor[5];
      cellCount = 60;
      cells = new Cell[cellCount];

      for (short cellIndex = 0; cellIndex < cells.length; ++cellIndex) {
         cells[cellIndex] = new Cell ();
      }

      bfsQueue = new int[50];
      bfsWave = new int[50];
   }

   private static void registerActor (Actor actor)
   {
      actors[actorCount] = actor;
      ++actorCount;
   }

   // Index of the cell next to baseCellIndex in the given direction (0..5). Without wrap,
   // a step off the board gives -1; with wrap, it comes back in on the opposite edge.
   private static int neighborCell(int baseCellIndex, int direction, boolean wrap)
   {
      int neighborCellIndex = -1;
      int column = cells[baseCellIndex].column;
      int row = cells[baseCellIndex].row;
      boolean shifted = cells[baseCellIndex].shifted;

      if (!wrap)
      {
         if (column == 0 && (direction == 5 || direction == 4)
               || column == 6 && (direction == 1 || direction == 2)
               || row == 0 && shifted && direction == 0
               || row == 7 && shifted && direction == 3
               || row == 0 && !shifted && (direction == 5 || direction == 0 || direction == 1)
               || row == 8 && !shifted && (direction == 4 || direction == 3 || direction == 2))
            return -1;
      }
      else
      {
         boolean isEdge = true;
         int wrapRow = -1, wrapColumn = -1;

         if (column == 0 && (direction == 5 || direction == 4))
         {
            wrapRow = row;
            wrapColumn = 6;
         }
         else if (column == 6 && (direction == 1 || direction == 2))
         {
            wrapRow = row;
            wrapColumn = 0;
         }
         else if (row == 0 && shifted && direction == 0)
         {
            wrapRow = 7;
            wrapColumn = column;
         }
         else if (row == 7 && shifted && direction == 3)
         {
            wrapRow = 0;
            wrapColumn = column;
         }
         else if (row == 0 && !shifted && (direction == 5 || direction == 0 || direction == 1))
         {
            wrapRow = 8;
            wrapColumn = column;
         }
         else if (row == 8 && !shifted && (direction == 4 || direction == 3 || direction == 2))
         {
            wrapRow = 0;
            wrapColumn = column;
         }
         else
            isEdge = false;

         if (isEdge)
         {
            return cellIndexAt(wrapColumn, wrapRow);
         }
      }

      switch (direction) {
         case 0:
            neighborCellIndex = baseCellIndex - 1;
            break;
         case 1:
            neighborCellIndex = baseCellIndex + 8;
            break;
         case 2:
            neighborCellIndex = baseCellIndex + 9;
            break;
         case 3:
            neighborCellIndex = baseCellIndex + 1;
            break;
         case 4:
            neighborCellIndex = baseCellIndex - 8;
            break;
         case 5:
            neighborCellIndex = baseCellIndex - 9;
            break;
      }

      if (wrap) {
         if (neighborCellIndex < 0)
            neighborCellIndex += cellCount;
         if (neighborCellIndex >= cellCount)
            neighborCellIndex -= cellCount;
      } else if (neighborCellIndex < 0 || neighborCellIndex >= cellCount) {
         neighborCellIndex = -1;
      }

      return neighborCellIndex;
   }

   private static void enqueueCell (int cellIndex)
   {
      bfsQueue[bfsQueueLength] = cellIndex;
      ++bfsQueueLength;
   }

   // Breadth-first spread from every cell with state 1: distance is the step count to the
   // nearest such cell, pathCount grows with the number of routes reaching a cell.
   private static void computeCellCosts()
   {
      bfsQueueLength = 0;
      processCount = 0;

      for (int cellIndex = 0; cellIndex < cellCount; ++cellIndex) {
         cells[cellIndex].queued = false;
         if (cells[cellIndex].state == 1) {
            cells[cellIndex].distance = 0;
            cells[cellIndex].pathCount = 2;
            enqueueCell(cellIndex);
         } else {
            cells[cellIndex].distance = 666;
            cells[cellIndex].pathCount = 0;
         }
      }

      while (bfsQueueLength > 0) {
         processCount = bfsQueueLength;

         // The current level is copied into bfsWave so that enqueueCell can refill bfsQueue with the
         // next level while this one is processed.
         for (int queueIndex = 0; queueIndex < bfsQueueLength; ++queueIndex) {
            bfsWave[queueIndex] = bfsQueue[queueIndex];
         }

         bfsQueueLength = 0;

         for (int queueIndex = 0; queueIndex < processCount; ++queueIndex) {
            Cell sourceCell;
            if ((sourceCell = cells[bfsWave[queueIndex]]).distance != 666) {

               for (int dir = 0; dir < 6; ++dir) {
                  int neighborIndex;
                  if ((neighborIndex = neighborCell(sourceCell.index, dir, false)) >= 0) {
                     if (cells[neighborIndex].distance > sourceCell.distance + 1) {
                        cells[neighborIndex].distance = sourceCell.distance + 1;
                     }

                     if (sourceCell.pathCount > 1) {
                        ++cells[neighborIndex].pathCount;
                     }

                     if (isFreeCell(cells[neighborIndex]) && !cells[neighborIndex].queued) {
                        enqueueCell(neighborIndex);
                        cells[neighborIndex].queued = true;
                     }
                  }
               }
            }
         }
      }

   }

   // Columns come in pairs of 17 cells: 9 in the even column, 8 in the odd one.
   private static int cellIndexAt (int column, int row)
   {
      int pairIndex = column >> 1;

      int isOddColumn = 0;
      if ((column & 1) != 0) {
         isOddColumn = 1;
      }

      return pairIndex * 17 + (isOddColumn != 0?9:0) + row;
   }

   private static void drawScene ()
   {
      int backgroundFrame = 81;
      switch (getCurrentWorld())
      {
         case 0: backgroundFrame = 109; break;
         case 1: backgroundFrame = 81;  break;
         case 2: backgroundFrame = 95;  break;
      }
      drawSprite(backgroundFrame, 0, 0, Graphics.TOP | Graphics.LEFT, 0);

      int baseIndex = 77;
      int cornerFrame = 76;
      switch (getCurrentWorld())
      {
         case 0: baseIndex = 105; cornerFrame = 104; break;
         case 1: baseIndex = 77;  cornerFrame = 76;  break;
         case 2: baseIndex = 91;  cornerFrame = 90;  break;
      }

      // For a non-negative grid height, borderPiecesDown is at least 0, so the divisor is at least 1.
      // Example: a height of 260 gives borderPiecesDown 5 and a spacing of 260 / 6 = 43.
      int spacing = (gridBottom - gridTop) / (borderPiecesDown + 1);
      for (int i = 1; i <= borderPiecesDown; ++i) {
         int yOffset = gridTop + i * spacing;
         drawSprite(baseIndex + borderRightFrames[i - 1], gridRight, yOffset, Graphics.LEFT | Graphics.VCENTER, 0);
         drawSprite(baseIndex + borderLeftFrames[i - 1], gridLeft, yOffset, Graphics.RIGHT | Graphics.VCENTER, 4);
      }

      int columnSpacing = (gridRight - gridLeft) / (borderPiecesAcross + 1);
      for (int i = 1; i <= borderPiecesAcross; ++i) {
         int xOffset = gridLeft + i * columnSpacing;
         drawSprite(baseIndex + borderTopFrames[i - 1], xOffset, gridTop, Graphics.BOTTOM | Graphics.HCENTER, 3);
         drawSprite(baseIndex + borderBottomFrames[i - 1], xOffset, gridBottom, Graphics.TOP | Graphics.HCENTER, 1);
      }

      drawSprite(cornerFrame, gridRight, gridTop, Graphics.HCENTER | Graphics.VCENTER, 0);
      drawSprite(cornerFrame, gridLeft, gridTop, Graphics.HCENTER | Graphics.VCENTER, 4);
      drawSprite(cornerFrame, gridRight, gridBottom, Graphics.HCENTER | Graphics.VCENTER, 5);
      drawSprite(cornerFrame, gridLeft, gridBottom, Graphics.HCENTER | Graphics.VCENTER, 6);

      for (int cellIndex = 0; cellIndex < cells.length; ++cellIndex)
      {
         Cell cell = cells[cellIndex];
         int icon = cell.lit?cell.altIcon:cell.baseIcon;

         drawSprite(icon, cell.screenX, cell.screenY, Graphics.HCENTER | Graphics.VCENTER, 0);

         if (cell.overlayIcon >= 0)
         {
            int lift = 0;
            // The lift applies only to the cell just blocked, while turnState is 6. Everywhere
            // else, short-circuiting leaves lift at 0. The formula gives 0.32 per unit: stateTimer
            // 1000 yields 224, and values below 300 are held at 0.
            if (cellIndex == blockedCell && turnState == 6 && (lift = (stateTimer - 300) * 224 / 7 / 100) < 0)
               lift = 0;
            drawSprite(cell.overlayIcon, cell.screenX, cell.screenY - lift, Graphics.HCENTER | Graphics.VCENTER, 0);
         }
      }

      for (int actorIndex = 0; actorIndex < actorCount; ++actorIndex)
      {
         if (actors[actorIndex].visible && actors[actorIndex].drawMode != 1)
            drawElement(actors[actorIndex].x, actors[actorIndex].y, actors[actorIndex].drawMode, actors[actorIndex].animState, actors[actorIndex].frameTimer);
         else if (actors[actorIndex].visible && actors[actorIndex].drawMode == 1)
         {
            if (actorIndex == 1)
            {
               // Bobbing offset that rises and falls over 800 time units.
               int bob;
               // currentTimeMs % 800 * 28 / 800 runs from 0 to 27. Values above 14 are mirrored, so
               // the offset climbs to 14 and falls back. Example: currentTimeMs 600 gives 21, which
               // is mirrored to 7.
               if ((bob = currentTimeMs % 800 * 28 / 800) > 14)
                  bob = 28 - bob;
               drawSprite(39, actors[1].x, actors[1].y - bob, Graphics.BOTTOM | Graphics.HCENTER, 0);
               if (isFreeCell(cells[actors[1].cell]))
               {
                  int blink = 0;
                  if (bob < 7)
                     blink = 1;
                  drawSprite(blink + 42, actors[1].x, actors[1].y, Graphics.TOP | Graphics.HCENTER, 0);
               }
            }
         }
      }

      int toolCell;
      if (hasSelection && (toolCell = neighborCell(actors[0].cell, selectedDirection, false)) >= 0) {
         short toolX = cells[toolCell].screenX;
         int toolY = cells[toolCell].screenY;
         int toolFrame = -1;
         int toolAnchor = -1;
         int toolTransform = 0;
         switch (selectedDirection)
         {
            case 0: toolFrame = 40;
                    toolAnchor = Graphics.TOP | Graphics.HCENTER;
                    toolY -= 7;
                    break;
            case 1: toolFrame = 41;
                    toolAnchor = Graphics.TOP | Graphics.RIGHT;
                    break;
            case 2: toolTransform = 5;
                    toolFrame = 41;
                    toolAnchor = Graphics.BOTTOM | Graphics.RIGHT;
                    break;
            case 3: toolTransform = 5;
                    toolFrame = 40;
                    toolAnchor = Graphics.BOTTOM | Graphics.HCENTER;
                    break;
            case 4: toolTransform = 6;
                    toolFrame = 41;
                    toolAnchor = Graphics.BOTTOM | Graphics.LEFT;
                    break;
            case 5: toolTransform = 4;
                    toolFrame = 41;
                    toolAnchor = Graphics.TOP | Graphics.LEFT;
                    break;
         }

         drawSprite(toolFrame, toolX, toolY, toolAnchor, toolTransform);
      }

      switch (turnState)
      {
         case 0:
         case 1:
         case 2:
         case 3:
         case 7:
         case 8:
         case 11:
         case 12:
         case 13:
         case 14:
         {
            // While a game session is active but the game view is not shown (a menu is open over
            // it), the message box is skipped.
            if (!inGameView && gameSessionActive)
               break;
            dimBoard();
            drawMessageBox(true);
            graphics.setColor(0xffffff);
            // scrollPos is held in 10-bit fixed point, and the shift converts it to whole
            // units.
            drawLayout(boxFont, textX, textY, scrollPos >> 10);
            boolean drawLeft = false;
            if (currentLine > 0 || scrollPos > 0)
               drawLeft = true;

            boolean drawRight = false;
            if (currentLine < scrollLineCount - 1)
               drawRight = true;

            drawScrollArrows(drawLeft, drawRight);
            drawOptionLabels(31, -1);
            int titleLabel = -1;
            if (turnState == 1 && gameMode == 0)
            {
               switch (getCurrentWorld())
               {
                  case 0: titleLabel=28; break;
                  case 1: titleLabel=29; break;
                  case 2: titleLabel=30; break;
               }
            } else if (turnState == 0)
            {
               titleLabel=22;
            } else if (turnState == 3 || turnState == 8)
            {
               titleLabel=79;
            }
            if (titleLabel >= 0)
            {
               drawText(1024, labels[titleLabel], 120, 27, Graphics.TOP | Graphics.HCENTER);
            }
            break;
         }
         default:
            break;
      }

      if (inGameView || !gameSessionActive)
         drawOptionLabels(-1, 32);
   }

   private static void drawElement (int xPos, int yPos, short elementType, int elementData, int drawFlags)
   {
      switch (elementType)
      {
         case 0:
         {
            int width  = elementData >> 16;
            int height = elementData & 0xffff;
            graphics.setColor(drawFlags);
            graphics.drawRect(xPos-(width >> 1), yPos-(height >> 1), width, height);
            return;
         }
         case 2:  return;
         case 3:  drawSprite(elementData, xPos, yPos, drawFlags, 0);
                  return;
         case 4:
         {
            int animationIndex = elementData >> 16;
            short animationFrame = animations[animationIndex].frames[elementData & 0xffff];
            int anchor = animations[animationIndex].anchor;
            if (animationFrame >= 0)
               drawSprite(animationFrame, xPos, yPos, anchor, 0);
            break;
         }
         default:
            break;
      }
   }

   private static void initBoardBorder()
   {
      gridLeft = gridOriginX;
      gridRight = gridOriginX + gridWidth;
      gridTop = gridOriginY;
      gridBottom = gridOriginY + gridHeight;
      int height = gridBottom - gridTop;
      int width = gridRight - gridLeft;
      // There is one decoration per full 52 units. A width of 240 gives borderPiecesAcross 4, and a
      // remainder under 52 adds none.
      borderPiecesDown = height / 52;
      borderPiecesAcross = width / 52;
      borderTopFrames = new short[borderPiecesAcross];
      borderBottomFrames = new short[borderPiecesAcross];
      borderLeftFrames = new short[borderPiecesDown];
      borderRightFrames = new short[borderPiecesDown];

      for (int i = 0; i < borderPiecesAcross; ++i) {
         borderTopFrames[i] = (short)(nextRandom() % 4);
         borderBottomFrames[i] = (short)(nextRandom() % 4);
      }

      for (int i = 0; i < borderPiecesDown; ++i) {
         borderLeftFrames[i] = (short)(nextRandom() % 4);
         borderRightFrames[i] = (short)(nextRandom() % 4);
      }

   }

   private static void playLevelStartSound ()
   {
      byte firstSound = 5;
      // Gives a sound event of 5 to 8 in world 0 and 9 to 12 otherwise, assuming a non-negative
      // random value.
      if (getCurrentWorld() != 0) firstSound=9;
      playRandomSound(firstSound, 4);
   }

   private static void playRandomSound(int firstEvent, int eventCount)
   {
      playSoundEvent (firstEvent + (nextRandom() % eventCount), 1);
   }

    private static void setPhase(int next) {
        phase = next;
        switch (next) {
            case 0:
                setDirectionCellsLit(false);
                hasSelection = false;
                break;
            case 1: {
                phaseTick = 0;
                phaseTimer = 200;
                directionsLit = false;
                // A direction counts as open when its neighbour is on the board and is free or
                // an exit. The result stays in directionOpen until the next entry into phase 1, and
                // setDirectionCellsLit reads it from there.
                for (int dir = 0; dir < 6; dir++) {
                    int neighbor = neighborCell(actors[0].cell, dir, false);
                    boolean open = false;
                    if (neighbor >= 0 && (isFreeCell(cells[neighbor]) || isExitCell(cells[neighbor]))) {
                        open = true;
                    }
                    directionOpen[dir] = open;
                }
                int selected;
                if ((selected = findSelectedCell()) >= 0 && !isFreeCell(cells[selected]) && !isExitCell(cells[selected])) {
                    advanceSelection(1);
                }
                break;
            }
            case 2:
                setDirectionCellsLit(true);
                break;
            default:
                break;
        }
        resetInput();
    }

    private static void setDirectionCellsLit(boolean lit) {
        for (int dir = 0; dir < 6; dir++) {
            int neighbor;
            if ((neighbor = neighborCell(actors[0].cell, dir, false)) >= 0 && directionOpen[dir]) {
                cells[neighbor].lit = lit;
            }
        }
    }

    private static void advanceSelection(int delta) {
        int tries = 0;
        if (delta != 0) {
            do {
                selectedDirection += delta;
                if (selectedDirection < 0) selectedDirection += 6;
                if (selectedDirection >= 6) selectedDirection -= 6;
                tries++;
            } while (!directionOpen[selectedDirection] && tries < 6);
        }
    }

    private static int findSelectedCell() {
        int from = actors[0].cell;
        int target;
        if ((target = neighborCell(from, selectedDirection, false)) == -1) {
            advanceSelection(1);
            target = neighborCell(from, selectedDirection, false);
        }
        return target;
    }

    private static boolean showTutorialStep(int step) {
        int selected = -1;
        search: {
            if (tutorialShown[step]) {
                // Already shown: look along the later steps for the first one not shown yet.
                do {
                    if (tutorialNext[step] == -1) {
                        break search;
                    }
                    step++;
                } while (tutorialShown[step]);
                selected = step;
            } else {
                selected = step;
            }
        }
        if (selected != -1) {
            tutorialIndex = selected;
            tutorialShown[selected] = true;
            showMessage(labels[tutorialLabel[tutorialIndex]], true);
        }
        return selected != -1;
    }

    private static boolean showNextTutorialStep() {
        int next;
        if ((next = tutorialNext[tutorialIndex]) != -1) {
            return showTutorialStep(next);
        }
        return false;
    }

    private static void reenterMode() {
        if (gameMode == 0) {
            startNormalMode(normalWorld, normalLevel);
            return;
        }
        if (gameMode == 1) {
            startChallengeMode(challengeWorld, challengeLevel, false);
        }
    }

    private static void startNormalMode(int world, int level) {
        gameMode = 0;
        gameStarted = true;
        normalWorld = world;
        normalLevel = level;
    }

    private static void startChallengeMode(int world, int level, boolean resetScore) {
        gameStarted = true;
        gameMode = 1;
        challengeWorld = world;
        challengeLevel = level;
        if (resetScore) {
            challengeLosses = 0;
            challengeWins = 0;
        }
    }

    private static void advanceLevel() {
        if (gameMode == 0) {
            normalLevel++;
            return;
        }
        if (gameMode == 1) {
            challengeLevel++;
        }
    }

    private static int getCurrentLevel() {
        int level = -1;
        if (gameMode == 0) {
            level = normalLevel;
        } else if (gameMode == 1) {
            level = challengeLevel;
        }
        return level;
    }

    private static int getCurrentWorld() {
        int world = -1;
        if (gameMode == 0) {
            world = normalWorld;
        } else if (gameMode == 1) {
            world = challengeWorld;
        }
        return world;
    }

    private static boolean canContinue() {
        return gameStarted && sessionValid;
    }

    private static void initGame() {
        sessionValid = true;
        showLevelIntro = true;
        showGoalHint = true;
        showTurnHint = true;
        stateAfterTutorial = -1;
        boardReady = false;
        turnState = -1;
        blockedCell = 0;
        targetCell = 0;
        stateTimer = 0;
        roundActive = true;
        hintText = null;

        Actor creature = new Actor();
        clearActor(creature);
        creature.state = 2;

        if (standAnimData == null) {
            standAnimData = readIntBlock(0, 0, 112, null);
        }
        standAnimId = addAnimation(standAnimData);
        if (moveAnimData == null) {
            moveAnimData = readIntBlock(0, 152, 88, null);
        }
        moveAnimId = addAnimation(moveAnimData);
        if (openCellAnimData == null) {
            openCellAnimData = readIntBlock(0, 240, 88, null);
        }
        openCellAnimation = addAnimation(openCellAnimData);

        startActorAnimation(creature, standAnimId);
        registerActor(creature);

        Actor blockCursor = new Actor();
        resetActor(blockCursor);
        registerActor(blockCursor);
        if (gameMode == 1) {
            Actor extra = new Actor();
            resetActor(extra);
            registerActor(extra);
            extra.visible = false;
        }

        // selectedDirection starts at 0 again.
        selectedDirection = 0;
        phaseTimer = 0;
        phaseTick = 0;
        directionsLit = false;
        hasSelection = false;
        directionOpen = new boolean[6];
        setPhase(0);

        if (loseIconAnimData == null) {
            loseIconAnimData = readIntBlock(0, 152, 88, null);
            // Element 0 of the lose icon data is set to 1 once, on the first load. Later calls
            // reuse the stored array unchanged.
            loseIconAnimData[0] = 1;
        }
        if (winIconAnimData == null) {
            winIconAnimData = readIntBlock(0, 112, 40, null);
        }
        short loseIconAnim = addAnimation(loseIconAnimData);
        short winIconAnim = addAnimation(winIconAnimData);

        loseIconSprite = new Actor();
        winIconSprite = new Actor();
        clearActor(loseIconSprite);
        clearActor(winIconSprite);
        startActorAnimation(loseIconSprite, loseIconAnim);
        startActorAnimation(winIconSprite, winIconAnim);

        boardReady = true;
        // Board size and position.
        gridWidth = 224;
        gridHeight = 392;
        cellWidth = gridWidth / 7;
        cellHeight = gridHeight / 9;
        gridOriginX = (240 - gridWidth) >> 1;
        gridOriginY = 8 + ((408 - gridHeight) >> 1);
        for (int i = 0; i < cellCount; i++) {
            positionCell(cells[i]);
        }
        moveActorToCell(actors[0], actors[0].cell, false);
        // The block cursor's pixel position is copied straight from its cell, with no move
        // animation.
        int cursorCell = actors[1].cell;
        actors[1].x = cells[cursorCell].screenX;
        actors[1].y = cells[cursorCell].screenY;
    }

    private static void enterGame() {
        loadLabels(3);
        loadSpriteGroup(2);
        loadWorldFrames();
    }

    private static void loadWorldFrames() {
        switch (getCurrentWorld()) {
            case 0:
                loadSpriteGroup(5);
                return;
            case 1:
                loadSpriteGroup(3);
                return;
            case 2:
                loadSpriteGroup(4);
                break;
            default:
                break;
        }
    }

    private static void buildLevel() {
        saveState();
        int variant = 0;
        switch (getCurrentWorld()) {
            case 0: variant = 2; break;
            case 1: variant = 0; break;
            case 2: variant = 1; break;
            default: break;
        }

        switch (variant) {
            case 0:
                tileFrameBase = 70;
                hazardFrameBase = 82;
                break;
            case 1:
                tileFrameBase = 84;
                hazardFrameBase = 96;
                break;
            case 2:
                tileFrameBase = 98;
                hazardFrameBase = 110;
                break;
            default:
                break;
        }

        switch (variant) {
            case 0: tileShadeBase = 73; break;
            case 1: tileShadeBase = 87; break;
            case 2: tileShadeBase = 101; break;
            default: break;
        }

        seedMt(getCurrentLevel());

        for (short index = 0; index < cells.length; index++) {
            Cell cell = cells[index];
            cell.index = index;
            cell.lit = false;
            cell.screenX = 0;
            cell.screenY = 0;
            cell.state = 0;
            int variation = nextMtRandom() % 3;
            cell.baseIcon = tileFrameBase + variation;
            cell.altIcon = tileShadeBase + variation;
            cell.overlayIcon = -1;
            // Every 17 cells form two columns: the first 9 an even column, the last 8 the odd
            // column after it, shifted half a cell.
            int columnPair = index / 17;
            int indexInPair;
            if ((indexInPair = index % 17) < 9) {
                cell.shifted = false;
                cell.column = columnPair * 2;
                cell.row = indexInPair;
            } else {
                cell.shifted = true;
                cell.column = columnPair * 2 + 1;
                cell.row = indexInPair - 9;
            }
            positionCell(cell);
        }
        mtState = null;

        for (int i = 0; i < cellCount; i++) {
            Cell cell = cells[i];
            cell.state = 0;
            cell.overlayIcon = -1;
        }

        int level = getCurrentLevel();
        int world = getCurrentWorld();

        if (!layoutsLoaded) {
            for (int set = 0; set < 70; set++) {
                layoutsA[set].data = loadAssetBlock(assetOffsets[46 + (set + 4) * 3],
                        assetOffsets[46 + ((set + 4) * 3 + 1)], assetOffsets[46 + ((set + 4) * 3 + 2)],
                        null);
                layoutsB[set].data = loadAssetBlock(assetOffsets[46 + (set + 74) * 3],
                        assetOffsets[46 + ((set + 74) * 3 + 1)], assetOffsets[46 + ((set + 74) * 3 + 2)],
                        null);
                layoutsC[set].data = loadAssetBlock(assetOffsets[46 + (set + 144) * 3],
                        assetOffsets[46 + ((set + 144) * 3 + 1)], assetOffsets[46 + ((set + 144) * 3 + 2)],
                        null);
            }
            layoutsLoaded = true;
        }

        int layoutIndex = level - 1;
        byte[] layout;
        switch (world) {
            case 0: layout = layoutsA[layoutIndex].data; break;
            case 1: layout = layoutsB[layoutIndex].data; break;
            case 2: layout = layoutsC[layoutIndex].data; break;
            default: layout = null; break;
        }

        // Layout: [start cell, block count, hazard count, block cells..., hazard cells...]
        byte startCell = layout[0];
        byte blockedCount = layout[1];
        byte hazardCount = layout[2];
        int cursor = 3;

        // Reseeding with the level number again means the block frames come out the same every
        // time this level is built.
        seedMt(getCurrentLevel());
        for (int n = 0; n < blockedCount; n++) {
            Cell cell = cells[layout[n + 3]];
            cell.state = 2;
            cell.overlayIcon = 44 + nextMtRandom() % 3;
            // cursor ends at 3 + blockedCount, which is where the hazard cell list begins.
            cursor++;
        }

        for (int n = 0; n < hazardCount; n++) {
            Cell cell = cells[layout[cursor + n]];
            cell.state = 1;
            cell.overlayIcon = hazardFrameBase + nextMtRandom() % 2;
        }
        mtState = null;

        moveActorToCell(actors[0], startCell, false);
        playLevelStartSound();

        if (gameMode == 0) {
            showLevelIntro = true;
            showGoalHint = false;
            showTurnHint = false;
            stateAfterTutorial = 10;
            showMoveTutorial = false;
            showTutorial = true;
        } else if (gameMode == 1) {
            showLevelIntro = true;
            showGoalHint = true;
            showTurnHint = true;
            stateAfterTutorial = 9;
            showTutorial = true;
            showMoveTutorial = true;
        }

        int creatureCell = actors[0].cell;
        int cursorCell = -1;
        // The block cursor starts on the first free neighbour in direction order 0 to 5. If there
        // is none it gets -1.
        for (int dir = 0; dir < 6; dir++) {
            int neighbor;
            if ((neighbor = neighborCell(creatureCell, dir, false)) >= 0 && isFreeCell(cells[neighbor])) {
                cursorCell = neighbor;
                break;
            }
        }
        placeActorOnCell(actors[1], cursorCell);

        if (showChallengeIntro && gameMode == 1) {
            setTurnState(0);
            return;
        }
        setTurnState(1);
    }

    private static void setTurnState(int state) {
        if (turnState == 9) {
            setPhase(0);
        }
        turnState = state;
        setScrollMode(0, true);
        switch (state) {
            case 0:
                showMessage(labels[23], true);
                break;
            case 1: {
                startActorAnimation(actors[0], standAnimId);
                if (!showLevelIntro) {
                    setTurnState(2);
                    break;
                }
                if (gameMode == 0) {
                    // "70" is the number of levels.
                    String[] args = {new StringBuffer().append(getCurrentLevel()).toString(), "70"};
                    showMessage(formatString(labels[59], args), true);
                    break;
                }
                if (gameMode == 1) {
                    String[] args = {new StringBuffer().append(getCurrentLevel()).toString(),
                            new StringBuffer().append(challengeWins).toString(),
                            new StringBuffer().append(challengeLosses).toString()};
                    showMessage(formatString(labels[60], args), true);
                }
                break;
            }
            case 2:
                startActorAnimation(actors[0], standAnimId);
                if (!showGoalHint) {
                    setTurnState(3);
                    break;
                }
                showMessage(labels[61], true);
                break;
            case 3:
                if (!showTutorial) {
                    setTurnState(4);
                    break;
                }
                if (!showTutorialStep(0)) {
                    setTurnState(4);
                }
                break;
            case 4:
                startCellChoice(true);
                break;
            case 5:
                startActorAnimation(actors[0], moveAnimId);
                hideMarkers();
                break;
            case 6: {
                stateTimer = 400;
                // A newly blocked cell gets its frame from nextRandom, not from the level seed,
                // so this frame can change from one play to the next.
                Cell cell = cells[blockedCell];
                cell.state = 2;
                cell.overlayIcon = 44 + nextRandom() % 3;
                totalBlocked++;
                targetCell = chooseNextCell(actors[0]);
                playRandomSound(13, 3);
                break;
            }
            case 7:
                if (!showTurnHint) {
                    setTurnState(8);
                    break;
                }
                showMessage(labels[62], true);
                break;
            case 8:
                if (!showMoveTutorial) {
                    setTurnState(stateAfterTutorial);
                    break;
                }
                if (!showTutorialStep(2)) {
                    setTurnState(9);
                }
                break;
            case 9:
                startCellChoice(false);
                setPhase(1);
                break;
            case 10:
                stateTimer = 200;
                hideMarkers();
                moveActorToCell(actors[0], targetCell, true);
                break;
            case 11: {
                // won
                playRandomSound(16, 3);
                Actor creature = actors[0];
                creature.drawMode = 3;
                creature.animState = 48;
                creature.frameTimer = 33;
                if (gameMode == 0) {
                    normalWins++;
                } else if (gameMode == 1) {
                    challengeRounds++;
                }
                if (gameMode == 0) {
                    int reached = normalLevel + 1;
                    switch (normalWorld) {
                        case 0:
                            if (reached > bestLevel0) bestLevel0 = reached;
                            break;
                        case 1:
                            if (reached > bestLevel1) bestLevel1 = reached;
                            break;
                        case 2:
                            if (reached > bestLevel2) bestLevel2 = reached;
                            break;
                        default:
                            break;
                    }
                }
                if (gameMode == 1) {
                    challengeWins++;
                }
                saveState();
                StringBuffer buffer = new StringBuffer();
                if (gameMode == 0) {
                    buffer.append(labels[65]);
                    if (getCurrentLevel() != 70) {
                        buffer.append(labels[66 + nextRandom() % 4]);
                    }
                } else {
                    buffer.append(labels[63]);
                }
                showMessage(buffer.toString(), true);
                break;
            }
            case 12: {
                // lost
                playRandomSound(19, 2);
                if (gameMode == 0) {
                    normalLosses++;
                } else if (gameMode == 1) {
                    challengeRounds++;
                }
                if (gameMode == 1) {
                    challengeLosses++;
                }
                saveState();
                StringBuffer buffer = new StringBuffer();
                if (gameMode == 0) {
                    buffer.append(labels[70]);
                    buffer.append(labels[71 + nextRandom() % 6]);
                } else {
                    buffer.append(labels[64]);
                }
                showMessage(buffer.toString(), true);
                break;
            }
            case 13:
                showMessage(labels[78], true);
                break;
            case 14:
                showMessage(labels[77], true);
                break;
            default:
                break;
        }
        resetInput();
    }

    private static void handlePointer(int key) {
        boolean onText = false;
        // Only key 97 counts as a touch. If the touch lands on message text, skipping the
        // message takes priority over everything below.
        if (keyMatches(key, 97) && isTouchOnText()) {
            onText = true;
        }
        if (onText && skipMessage()) {
            return;
        }
        boolean onSoftKey = false;
        if (keyMatches(key, 97) && isTouchOnRightSoftKey()) {
            onSoftKey = true;
        }
        boolean inBounds = false;
        if (keyMatches(key, 97)) {
            if (touchX >= boundLeft && touchX <= boundRight && touchY >= boundTop && touchY <= boundBottom) {
                inBounds = true;
            }
        }
        if ((onSoftKey || inBounds) && handleSoftKey()) {
            return;
        }

        int touchedCell = -1;
        switch (turnState) {
            case 4:
            case 9:
                if (keyMatches(key, 97)) {
                    // The touch point as a board cell; odd columns sit half a cell lower.
                    int localX = touchX - gridOriginX;
                    int localY = touchY - gridOriginY;
                    int result = -1;
                    if (localX >= 0 && localX <= gridWidth && localY >= 0 && localY <= gridHeight) {
                        int column;
                        if (((column = localX / cellWidth) & 1) != 0
                                && (localY -= cellHeight >> 1) >= cellHeight << 3) {
                            result = -1;
                        } else {
                            int found = cellIndexAt(column, localY / cellHeight);
                            // cellIndexAt results outside 0 to cellCount - 1 count as no cell.
                            result = found <= cellCount - 1 && found >= 0 ? found : -1;
                        }
                    }
                    touchedCell = result;
                }
                break;
            default:
                break;
        }

        switch (turnState) {
            case 4:
                if (touchedCell >= 0) {
                    blockCell(touchedCell);
                    clearTouch();
                }
                return;
            case 9:
                if (touchedCell >= 0) {
                    chooseMoveTarget(touchedCell, actors[0].cell);
                    clearTouch();
                }
                break;
            default:
                break;
        }
    }

    private static boolean skipMessage() {
        boolean handled = true;
        switch (turnState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
                finishMessage();
                resetInput();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    // ----- the constructor and the menu screen -----

    public GameScreen(S owner)
    {
        // Key events are needed, so they are not suppressed.
        super(false);
        instance = this;
        midlet = owner;
        setFullScreenMode(true);
        // S starts the thread; run() does all other initialisation.
        gameThread = new Thread(this);
    }

    // Top of the area of menu lists, text pages and the level grid, which runs down to 392 above
    // the soft key bar; the screen title and the up arrow sit above it.
    private static int getTopOffset()
    {
        return 140;
    }

    // The menu background.
    private static void clearScreen()
    {
        graphics.setColor(0x003C6B);
        graphics.fillRect(0, 0, 240, 432);
        graphics.setColor(0x001E36);
        graphics.fillRect(0, 396, 240, 36);
    }

    // Background and title of the current menu screen; a dialog also gets its box, whose edges the
    // scroll arrows use.
    private static void drawScreen()
    {
        clearScreen();
        if (screenTitleLabel >= 0 && screenTitleLabel < 84)
        {
            graphics.setColor(0xFAFF6B);
            drawText(1024, labels[screenTitleLabel], 120, 110, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // the selected row of a list stands on a blinking bar
        if (!isDialog && (screenKind == 0 || screenKind == 5))
        {
            int y = getTopOffset() - (listScrollY >> 10) + activeSlot * getRowSpacing();
            graphics.setColor(blinkPhase ? 0x2A6FB0 : 0x164A7C);
            setClipRect(0, getTopOffset(), 240, 392 - getTopOffset());
            graphics.fillRect(20, y, 200, getRowSpacing());
            setClipRect(0, 0, 240, 432);
        }
        if (isDialog)
        {
            drawMessageBox(true);
        }
    }

    // Soft key labels are drawn as text: no label has an icon frame.
    private static int softKeyIconFrame(int label)
    {
        return -1;
    }

    // The start-up splash runs only once the sound question is answered.
    private static boolean isSplashPending()
    {
        return !splashStarted;
    }

    // Shows the given splash step for two seconds.
    private static void showSplashStep(int step)
    {
        splashStep = step;
        splashTimer = 2000;
    }

    // Continue (item 0) is offered only when a game was started.
    private static void updateContinueItem()
    {
        assetIndex[253] = (short) (gameStarted ? 0 : 2);
    }

    // A touch on the up arrow that drawScrollArrows drew last; the list or text then scrolls up.
    private static boolean isOnUpArrow()
    {
        int y = boundTop;
        if (!hasItems || screenStack[screenStackTop] == 0)
        {
            y = 130;
        }
        return hasTopZone && touchX >= 100 && touchX < 140 && touchY >= y - 10 && touchY < y + spriteHeight(2) + 10;
    }

    // A touch on the down arrow; the list or text then scrolls down.
    private static boolean isOnDownArrow()
    {
        return hasBottomZone && touchX >= 100 && touchX < 140 && touchY >= boundBottom - spriteHeight(3) - 10 && touchY < boundBottom + 10;
    }

    // ----- in-game messages -----

    // Lays text out in the message box over the board; a fresh message slides in from the right.
    private static void showMessage(String text, boolean fresh)
    {
        hintText = text;
        openTextBox(1024, text, 30, 60, 180, 300, 10, 10, 15, true);
        // keys, dragging and the arrow zones scroll a long message
        setScrollMode(7, true);
        messageSlideTween.x = (short) textX;
        messageSlideTween.y = (short) textY;
        messageSlideTween.moving = 0;
        if (fresh)
        {
            messageSlideTween.x += 240;
            beginMove(messageSlideTween, textX, textY, 250);
        }
    }

    // States whose message drawScene shows.
    private static boolean isMessageState()
    {
        return turnState >= 0 && turnState <= 3 || turnState == 7 || turnState == 8 || turnState >= 11;
    }

    // A touch on the message box, or on the left soft key where OK is drawn.
    private static boolean isTouchOnText()
    {
        return isMessageState() && (touchX >= boxX && touchX < boxX + boxWidth && touchY >= boxY && touchY < boxY + boxHeight || isTouchOnLeftSoftKey());
    }

    // OK on a message: the turn moves on.
    private static void finishMessage()
    {
        switch (turnState)
        {
            case 0:
                showChallengeIntro = false;
                setTurnState(1);
                break;
            case 1:
            case 2:
            case 7:
                setTurnState(turnState + 1);
                break;
            case 3:
                if (!showNextTutorialStep())
                {
                    setTurnState(4);
                }
                break;
            case 8:
                if (!showNextTutorialStep())
                {
                    setTurnState(stateAfterTutorial);
                }
                break;
            case 11:
            case 12:
                // A lost normal level is played again; otherwise the next level follows, and after
                // the last one the end messages.
                if (turnState == 12 && gameMode == 0)
                {
                    buildLevel();
                }
                else if (getCurrentLevel() >= 70)
                {
                    setTurnState(14);
                }
                else
                {
                    advanceLevel();
                    buildLevel();
                }
                break;
            case 14:
                setTurnState(13);
                break;
            default:
                break;
        }
    }

    // Dims the board behind a message with dark lines.
    private static void dimBoard()
    {
        graphics.setColor(0);
        for (int y = 0; y < 396; y += 2)
        {
            graphics.drawLine(0, y, 239, y);
        }
    }

    // The box of a message or dialog; its edges place the scroll arrows and bound the touches of
    // handlePointer.
    private static void drawMessageBox(boolean framed)
    {
        graphics.setColor(0x001E36);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        if (framed)
        {
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        }
        boundLeft = boxX;
        boundRight = boxX + boxWidth;
        boundTop = boxY;
        boundBottom = boxY + boxHeight;
    }

    // ----- the turn -----

    // The player blocks a free cell; the creature then takes its turn.
    private static void blockCell(int cell)
    {
        if (!isFreeCell(cells[cell]))
        {
            return;
        }
        blockedCell = cell;
        placeActorOnCell(actors[1], cell);
        nextStep = 6;
        setTurnState(5);
    }

    // Challenge: the creature moves to an open neighbour that the player chose.
    private static void chooseMoveTarget(int cell, int fromCell)
    {
        if (cell < 0)
        {
            return;
        }
        for (int dir = 0; dir < 6; dir++)
        {
            if (directionOpen[dir] && neighborCell(fromCell, dir, false) == cell)
            {
                selectedDirection = dir;
                targetCell = cell;
                setTurnState(10);
                return;
            }
        }
    }

    // Shows the marker of the current choice: the cursor on a free cell, or the direction arrow.
    private static void startCellChoice(boolean blocking)
    {
        if (!blocking)
        {
            hasSelection = true;
            return;
        }
        Actor cursor = actors[1];
        cursor.visible = true;
        for (int dir = 0; dir < 6 && !isFreeCell(cells[cursor.cell]); dir++)
        {
            int neighbor = neighborCell(actors[0].cell, dir, false);
            if (neighbor >= 0 && isFreeCell(cells[neighbor]))
            {
                placeActorOnCell(cursor, neighbor);
            }
        }
    }

    // The markers are hidden while the creature acts.
    private static void hideMarkers()
    {
        actors[1].visible = false;
        hasSelection = false;
    }

    // A touch chose the cell: the key cursor is no longer in use.
    private static void clearTouch()
    {
        isPanelOpen = false;
        touchX = -1;
        touchY = -1;
    }

    // The right soft key opens the in-game menu. A touch counts in the soft key bar, or on the
    // message of state 13, which OK does not close; board taps are left to the board.
    private static boolean handleSoftKey()
    {
        if (!isKeyHeld(196626) && touchY <= 396 && turnState != 13)
        {
            return false;
        }
        returnToMenu();
        return true;
    }

    // ----- the level grid (menu screen 5) -----

    // 1-based level under the cursor.
    private static int selectedLevel()
    {
        return gridCursorRow * 4 + gridCursorColumn + 1;
    }

    private static void moveCursorUp()
    {
        if (--gridCursorRow < 0)
        {
            gridCursorRow = gridRowCount - 1;
        }
        if (selectedLevel() > 70)
        {
            gridCursorColumn = 69 - gridCursorRow * 4;
        }
        scrollToCursorRow();
    }

    private static void moveCursorDown()
    {
        if (++gridCursorRow >= gridRowCount)
        {
            gridCursorRow = 0;
        }
        if (selectedLevel() > 70)
        {
            gridCursorColumn = 69 - gridCursorRow * 4;
        }
        scrollToCursorRow();
    }

    // Scrolls the grid so that the cursor row is in view; true when it had to. A row cut by less
    // than half counts as in view, as a scroll can end a pixel short.
    private static boolean scrollToCursorRow()
    {
        int rowHeight = (392 - getTopOffset()) / 7;
        int scroll;
        if (gridCursorRow * rowHeight < gridScrollY - (rowHeight >> 1))
        {
            scroll = gridCursorRow * rowHeight;
        }
        else if ((gridCursorRow + 1) * rowHeight > gridScrollY + 7 * rowHeight + (rowHeight >> 1))
        {
            scroll = (gridCursorRow - 6) * rowHeight;
        }
        else
        {
            return false;
        }
        gridScrollTween.x = 0;
        gridScrollTween.y = (short) gridScrollY;
        beginMove(gridScrollTween, 0, scroll, 200);
        gridScrollSettled = false;
        gridDragStartY = -1;
        return true;
    }

    // The cursor blinks once it has rested a second.
    private static void restartBlinkDelay()
    {
        isBlinking = false;
        blinkTimer = 1000;
    }

    // Releases on the grid: the end of a drag, a tap on a cell, or select.
    private static void gridKeyReleased(int key)
    {
        if (keyMatches(key, 97))
        {
            boolean dragged = gridDragging;
            gridDragStartY = -1;
            gridDragging = false;
            if (dragged)
            {
                gridScrollTween.y = (short) gridScrollY;
                gridScrollSettled = true;
                return;
            }
            int rowHeight = (392 - getTopOffset()) / 7;
            if (touchX < 30 || touchX >= 210 || touchY < getTopOffset() || touchY >= 392)
            {
                return;
            }
            int column = (touchX - 30) / 45;
            int row = (touchY - getTopOffset() + gridScrollY) / rowHeight;
            if (row * 4 + column + 1 > 70)
            {
                return;
            }
            if (column != gridCursorColumn || row != gridCursorRow)
            {
                gridCursorColumn = column;
                gridCursorRow = row;
                restartBlinkDelay();
                return;
            }
        }
        else if (!keyMatches(key, 262171) && !keyMatches(key, 131088))
        {
            return;
        }
        if (isLevelUnlocked(selectedLevel(), gridWorld))
        {
            if (gridGameMode == 0)
            {
                startNormalMode(gridWorld, selectedLevel());
            }
            else
            {
                startChallengeMode(gridWorld, selectedLevel(), true);
                showChallengeIntro = true;
            }
            leaveMenuPending = true;
        }
    }

    // The panel behind the level grid.
    private static void drawBackdrop(boolean framed)
    {
        graphics.setColor(0x001E36);
        graphics.fillRect(30, getTopOffset(), 180, 392 - getTopOffset());
        if (framed)
        {
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(30, getTopOffset(), 180, 392 - getTopOffset());
        }
    }

    // The 70 levels of the chosen world, four a row; locked levels are grey.
    private static void drawGrid()
    {
        int rowHeight = (392 - getTopOffset()) / 7;
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipWidth;
        int oldClipHeight = clipHeight;
        setClipRect(0, getTopOffset(), 240, 392 - getTopOffset());
        for (int level = 1; level <= 70; level++)
        {
            int x = 30 + (level - 1) % 4 * 45 + 22;
            int y = getTopOffset() + (level - 1) / 4 * rowHeight + (rowHeight >> 1) - gridScrollY;
            if (y + rowHeight < getTopOffset() || y - rowHeight > 392)
            {
                continue;
            }
            graphics.setColor(isLevelUnlocked(level, gridWorld) ? 0xFAFF6B : 0x555555);
            graphics.drawRect(x - 20, y - (rowHeight >> 1) + 2, 40, rowHeight - 4);
            drawText(1024, String.valueOf(level), x, y - (getFontHeight(1024) >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
}
