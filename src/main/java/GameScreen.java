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

// ==========================================================
// GameCanvas للرسم
// ==========================================================
public final class GameScreen extends GameCanvas implements Runnable
{

    // ----- PNG / sprite assembly -----
    private static int[] crcTable;
    private static int    crcAccum;
    private static int    outPos;           // write position in pngBuf
    private static int    pngLength;        // size of the last encoded PNG
    private static boolean hasAlpha;

    private static byte[] chunkTypeImg = "IHDR".getBytes();
    private static byte[] chunkTypePlte   = "PLTE".getBytes();
    private static byte[] chunkTypeTrns = "tRNS".getBytes();
    private static byte[] chunkTypeIend = "IEND".getBytes();
    private static byte[] chunkTypeIdat = "IDAT".getBytes();
    private static short[][] palettes;     // RGB565 colours, entry 0 unused
    private static boolean palettesLoaded = false;
    private static byte[] chunk  = new byte[4096];
    private static byte[] pngBuf    = new byte[200312];
    private static int colorFormatCode;           // 255 = RGBA, else palette index
    private static boolean isPaused;          // set when width and height are swapped
    private static int frameWidth;
    private static int frameHeight;

    private static byte[] rawPixels  = new byte[200312];
    private static int    srcPos;            // start of the raw pixels in pngBuf

    private static Image[]  sprites = new Image[161];
    private static int[]    colorTable = new int[161];       // transform tags per sprite index
    private static int    frameRowBytes;

    private static boolean[] keyStates;
    private static int    frameIndex;
    private static byte[][] dataBlocks;

    private static PlayerListener playerListener = new SoundListener();
    /** Media player for music */
    private static Player player;
    private static VolumeControl volumeControl;
    private static boolean busy     = false;

    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int textColor;
    private static int      lastFontStyle = -1;
    private static int      lastFontSize = -1;
    private static Graphics screenGraphics = null;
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

    // ----- Images (menu backgrounds, item icons, swordsman, monster) -----
    private static byte[]   flagData;
    private static byte[] assetHeaders;
    private static short[]  assetIndex;
    private static int[]    assetOffsets;
    private static boolean  drawing;
    private static boolean loading;
    private static byte  loadStage;
    private static boolean resetPending;
    private static int loadProgress;
    private static int loadTotal;
    private static int assetCount;
    private static int assetPos;
    private static int assetSize;
    private static boolean assetOpen;
    private static DataInputStream assetStream;      // sequential data stream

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
    private static boolean   needsRepaint = false;
    private static boolean saveExists;
    private static ByteArrayOutputStream pngOut;
    private static DataOutputStream      pngData;
    private static ByteArrayInputStream saveBytesIn;
    private static DataInputStream saveIn;
    private static boolean suspended;
    private static boolean hidden;
    private static boolean running;
    public static boolean exitRequested;
    private static boolean repaintNeeded;
    private static GameMidlet    midlet;
    public static Thread gameThread;
    private static GameScreen instance;

    private static int      lastKeyTime;
    private static Object   lock = new Object();

    private static boolean  boardDirty;
    private static boolean keyHandled;
    private static boolean firePressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;

    private static int mode;
    private static String statusText;
    private static int[] highScores = new int[5];
    private static int[] highLevels = new int[5];
    private static int[] settings = new int[8];
    private static int score;
    private static int lives;
    private static int level;
    private static int timeLeft;
    private static int bonus;
    private static int combo;
    private static int hitCount;
    private static int killCount;
    private static int shotCount;
    private static int coinCount;
    private static int gemCount;
    private static int stageTimer;
    private static boolean bossStage;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int mapWidth;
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
    private static boolean fading;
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
    private static int cursorX;
    private static int cursorY;
    private static int cursorBlink;
    private static int selectedItem;
    private static int itemCount;
    private static int pageIndex;
    private static int pageCount;
    private static String promptText;
    private static boolean promptVisible;
    private static int promptTimer;
    private static int animTick;
    private static int animFrame;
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
    private static Layer[] layers;
    private static int layerCount;
    private static Effect[] effects;
    private static Effect[] shots;
    private static Effect[] explosions;
    private static boolean effectsActive;
    private static Actor[] actors;
    private static Item[] items;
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
    private static int bossPhase;
    private static int[] bossTimers;
    private static int bossState;
    private static short[] pathX;
    private static short[] pathY;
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
    private static boolean bossActive;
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
    private static int ammo;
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
    private static boolean tutorialShown;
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
    private static int comboTimer;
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

    // CRC-32 over the given bytes, accumulated in crcAccum
    private static void updateCrc(byte[] data, int len)
    {
        // The table is built once, on first use, from the reflected CRC-32 polynomial.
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
            // The & 0xff is needed because data[i] is a sign-extended byte.
            crcAccum = crcTable[(crcAccum ^ data[i]) & 0xff] ^ crcAccum >>> 8;
        }
    }

    /**
     * Big-endian, as every PNG integer field is.
     */
    private static void setChunkInt(int offset, int value)
    {
        chunk[offset] = (byte) (value >> 24);
        chunk[offset + 1] = (byte) (value >>> 16);
        chunk[offset + 2] = (byte) (value >>> 8);
        chunk[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int len)
    {
        for (int i = 0; i < len; i++)
        {
            pngBuf[outPos++] = data[i];
        }
    }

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
        // CRC starts at all ones and is complemented on output, as PNG CRC-32 requires.
        crcAccum = -1;
        appendInt(len);
        appendBytes(type, 4);
        appendBytes(chunk, len);
        // The CRC covers the type and data but not the length field.
        updateCrc(type, 4);
        updateCrc(chunk, len);
        appendInt(~crcAccum);
    }

    // builds a PNG in pngBuf from the raw pixels at src, using stored (uncompressed) deflate blocks
    private static int encodePng(int src)
    {
        outPos = 0;
        // The fixed 8-byte PNG file signature.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        // isPaused is set by transposePixels and cleared by mirrorPixels and loadSprite. When it
        // is set the header swaps width and height, so a 2x3 sprite is encoded 3x2.
        int width = isPaused ? frameHeight : frameWidth;
        int height = isPaused ? frameWidth : frameHeight;
        int format = colorFormatCode;
        setChunkInt(0, width);
        setChunkInt(4, height);
        // Bit depth 8, for both the RGBA and the indexed output.
        chunk[8] = 8;
        boolean rgba = false;
        if (format == 255)
        {
            rgba = true;
        }
        // mirrorPixels and transposePixels read hasAlpha to decide between 4-byte and 1-byte
        // pixels, so it must be set here before they run.
        hasAlpha = rgba;
        if (rgba)
        {
            // Colour type 6 is truecolour with alpha.
            chunk[9] = 6;
        }
        else
        {
            // Colour type 3 is indexed, which needs the PLTE and tRNS chunks below.
            chunk[9] = 3;
        }
        chunk[10] = 0;
        chunk[11] = 0;
        chunk[12] = 0;
        writeChunk(chunkTypeImg, 13);
        if (format != 255)
        {
            // RGB565 palette entries expanded to 8 bits per channel
            for (int entry = 1; entry < palettes[format].length; entry++)
            {
                short color = palettes[format][entry];
                int red = color >> 11 & 0x1f;
                // Expands the 5-bit channel to 8 bits by repeating its top bits, so 31 becomes 248
                // + 7 = 255 and 0 stays 0. Green does the same with 6 bits, so 63 becomes 252 + 3
                // = 255.
                chunk[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = color >> 5 & 0x3f;
                chunk[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                chunk[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(chunkTypePlte, palettes[format].length * 3 + 3);
            // tRNS carries one byte, chunk[0], which still holds the top byte of the width from
            // IHDR; width comes from an unsigned short, so that byte is 0 and palette index 0 is
            // fully transparent. Writing anything else into chunk[0] before this line changes
            // that.
            writeChunk(chunkTypeTrns, 1);
        }
        // This is the offset of src past srcPos. Both callers pass srcPos itself, so it is 0, and
        // mirrorPixels and transposePixels then start at srcPos in pngBuf and at rawPixels[0].
        frameRowBytes = src - srcPos;
        // The zlib header 0x78 0xDA goes in its own IDAT; 0x78DA is 30938 = 31 * 998, which
        // satisfies the zlib check bits. PNG lets the zlib stream run across any number of IDAT
        // chunks.
        chunk[0] = 120;
        chunk[1] = -38;
        writeChunk(chunkTypeIdat, 2);
        // Adler-32 sums
        int adlerA = 1;
        int adlerB = 0;
        // Counts units, not bytes: one filter byte per row plus one unit per pixel. An indexed
        // unit is 1 byte and an RGBA unit is 4, e.g. 10x2 gives 22 units. Zero height still emits
        // one empty final block.
        int remaining = (width + 1) * height;
        int written = 0;
        do
        {
            int blockLen = remaining;
            // Caps keep a block plus its 5-byte header inside the 4096-byte chunk buffer. For
            // RGBA, 1015 units are at most 4060 bytes (+5 = 4065). For indexed data, 4087 + 5 =
            // 4092.
            if (format == 255 && blockLen > 1015)
            {
                blockLen = 1015;
            }
            else if (blockLen > 4087)
            {
                blockLen = 4087;
            }
            remaining -= blockLen;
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
                        // Source pixels are stored B, G, R, A, and are written out as R, G, B, A
                        // as PNG colour type 6 needs. Each byte is made unsigned before it enters
                        // the Adler sums.
                        int blue = pngBuf[src];
                        src++;
                        int green = pngBuf[src];
                        src++;
                        int red = pngBuf[src];
                        src++;
                        int alpha = pngBuf[src];
                        src++;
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
                        adlerA += red;
                        adlerB += adlerA;
                        // Reducing after every byte keeps both sums far below int overflow.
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
                // From here blockLen is the real byte count, which is what LEN/NLEN and the chunk
                // length need. remaining was already reduced by the unit count.
                blockLen = out;
            }
            else
            {
                for (int n = 0; n < blockLen; n++)
                {
                    int value = 0;
                    // Same filter-byte rule as the RGBA branch; indexed data is one palette index
                    // per pixel.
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
                // BFINAL set only on the last block; BTYPE bits 00 mark a stored block.
                chunk[0] = 1;
            }
            else
            {
                chunk[0] = 0;
            }
            // LEN and NLEN are little-endian, as deflate requires, unlike the big-endian PNG
            // fields. NLEN is the ones' complement of LEN.
            chunk[1] = (byte) blockLen;
            chunk[2] = (byte) (blockLen >>> 8);
            chunk[3] = (byte) (0xFFFF - blockLen);
            chunk[4] = (byte) (0xFFFF - blockLen >>> 8);
            writeChunk(chunkTypeIdat, blockLen + 5);
        } while (remaining > 0);
        // The Adler-32 trailer (B high, A low, big-endian) closes the zlib stream in its own
        // 4-byte IDAT, after every stored block.
        setChunkInt(0, (adlerB << 16) + adlerA);
        writeChunk(chunkTypeIdat, 4);
        writeChunk(chunkTypeIend, 0);
        pngLength = outPos;
        return src;
    }

    private static Image decodeImage(byte[] data, int offset, int length)
    {
        // encodePng always writes the PNG from index 0 of pngBuf, so decoding starts there.
        return Image.createImage(data, 0, length);
    }

    // copies rawPixels back into pngBuf, mirrored horizontally and/or vertically
    private static void mirrorPixels(boolean flipX, boolean flipY)
    {
        // Mirroring keeps the frame's width and height, so encodePng must not swap them.
        isPaused = false;
        int step = 1;
        int rowSkip = 0;
        int dst = srcPos + frameRowBytes;
        int src = frameRowBytes;
        if (flipX)
        {
            step = -1;
            dst += hasAlpha ? frameWidth - 1 << 2 : frameWidth - 1;
            if (!flipY)
            {
                // With flipX only, each row is written backwards. After a row dst sits one pixel
                // before the row start, and 2*width moves it to the last pixel of the next row.
                // With width 3: writes 2,1,0, dst = -1, +6 gives 5, then 5,4,3.
                rowSkip = frameWidth << 1;
            }
        }
        if (flipY)
        {
            dst += hasAlpha ? frameWidth * (frameHeight - 1) << 2 : frameWidth * (frameHeight - 1);
            if (!flipX)
            {
                // With flipY only, each row is written forwards from the bottom row. After a row
                // dst is at the start of the row below, and -2*width moves it up to the start of
                // the row above.
                rowSkip = -frameWidth << 1;
            }
        }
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
            dst += hasAlpha ? rowSkip << 2 : rowSkip;
        }
    }

    // copies rawPixels back into pngBuf with rows and columns swapped
    private static void transposePixels(boolean flipA, boolean flipB)
    {
        // The output is frameHeight wide and frameWidth tall, so encodePng must swap the header
        // dimensions.
        isPaused = true;
        // The default maps source (row r, col c) to output (row c, col r), i.e. a plain transpose.
        // colStep moves down one output row, and rowStep rewinds to the top of the next output
        // column.
        int colStep = frameHeight;
        int rowStep = -frameWidth * frameHeight + 1;
        int dst = srcPos + frameRowBytes;
        int src = frameRowBytes;
        if (flipA && flipB)
        {
            colStep = -frameHeight;
            // Both flags map (r, c) to output (row W-1-c, col H-1-r): a transpose across the other
            // diagonal.
            rowStep = frameHeight * frameWidth - 1;
            dst += hasAlpha ? frameWidth * frameHeight - 1 << 2 : frameWidth * frameHeight - 1;
        }
        else if (flipA)
        {
            // flipA alone maps (r, c) to output (row c, col H-1-r): a quarter turn clockwise. For
            // W=2, H=3, source (0,0) lands at output index 2.
            rowStep = -frameHeight * frameWidth - 1;
            dst += hasAlpha ? frameHeight - 1 << 2 : frameHeight - 1;
        }
        else if (flipB)
        {
            // flipB alone maps (r, c) to output (row W-1-c, col r): a quarter turn anticlockwise.
            rowStep = frameHeight * frameWidth + 1;
            colStep = -frameHeight;
            dst += hasAlpha ? frameHeight * (frameWidth - 1) << 2 : frameHeight * (frameWidth - 1);
        }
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
        // colorTable[i] holds the tag of the variant image stored at sprites[i+1]. A matching tag
        // returns i+1, and a tag of 15 stops the scan at i.
        int index = assetIndex[group + 61];
        if (transform != 0)
        {
            int tag;
            do
            {
                tag = colorTable[index];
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
        int index = assetIndex[group + 54];
        if (!palettesLoaded)
        {
            try
            {
                openAsset("p", 0L);
                int paletteCount;
                // readByte is signed; adding 256 gives the count as 0 to 255.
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
                    // Entry 0 is not stored in the stream and stays 0; encodePng also starts its
                    // PLTE loop at 1.
                    for (int c = 1; c < colorCount; c++)
                    {
                        palettes[p][c] = assetStream.readShort();
                    }
                }
                // Set only after every palette is read, so a failed read is retried on the next
                // call.
                palettesLoaded = true;
            }
            catch (Exception e)
            {
            }
        }
        // A non-null first image means the group is already loaded.
        if (sprites[index] != null)
        {
            return;
        }
        try
        {
            openAsset("g" + group, 0L);
            // Loads images until the first sprite index of the next group. loadSprite returns the
            // index after the variants it filled.
            for (; index < assetIndex[54 + (group + 1)]; index = loadSprite(index))
            {
                updateLoadingBar(2, index);
            }
            closeAssetStream();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    // reads one sprite and its transformed variants; returns the next free sprite index
    private static int loadSprite(int index)
    {
        try
        {
            frameWidth = assetStream.readUnsignedShort();
            frameHeight = assetStream.readUnsignedShort();
            int size = ((colorFormatCode = assetStream.readUnsignedByte()) == 255 ? frameWidth << 2 : frameWidth) * frameHeight;
            // Raw pixels go at the very end of pngBuf, so the PNG built from index 0 grows toward
            // them.
            int start = 200312 - size - 1;
            readBytes(start, size, pngBuf);
            isPaused = false;
            srcPos = start;
            // A pristine copy is kept because each transform rewrites the pixel area in pngBuf
            // before it is re-encoded.
            for (int i = 0; i < size; i++)
            {
                rawPixels[i] = pngBuf[i + start];
            }
            encodePng(start);
            sprites[index] = decodeImage(pngBuf, 0, pngLength);
            // Only the low 4 bits count, so 0 to 15 transformed variants follow the base image.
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
                    for (int i = 0; i < frameRowBytes; i++)
                    {
                        pngBuf[i + srcPos] = rawPixels[i];
                    }
                    // Cases 1, 3, 6 and 7 transpose and so swap width and height. drawSprite swaps
                    // for exactly these tags and must stay in step with this switch.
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
                    sprites[index + 1] = decodeImage(pngBuf, 0, pngLength);
                    // The tag is stored one slot before its image, matching the lookup in
                    // spriteIndex.
                    colorTable[index] = transforms[t];
                    index++;
                    t++;
                }
                // Tag 15 ends the group's variant list for spriteIndex.
                colorTable[index] = 15;
            }
        }
        catch (Exception e)
        {
        }
        // The next free sprite slot, after the base image and all its variants. If reading fails
        // part-way, the slot is skipped and its image may stay null.
        return index + 1;
    }

    private static void drawSprite(int group, int x, int y, int anchor, int transform)
    {
        int width = spriteWidth(group);
        int height = spriteHeight(group);
        // these transforms swap width and height
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7)
        {
            int swap = width;
            width = height;
            height = swap;
        }
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        int index = spriteIndex(group, transform);
        // Anchor 0 draws with the top-left corner at (left, top); the anchor offsets were already
        // applied above.
        graphics.drawImage(sprites[index], left, top, 0);
    }

    private static void setVolume(int volume)
    {
        if (player != null)
        {
            int percent;
            // Scales a 0 to 64 setting to the 0 to 100 range of VolumeControl and clamps it, e.g.
            // 32 gives 50 and 40 gives 62.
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

}
