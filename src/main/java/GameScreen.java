import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int bufferPos;
    private static int frameCounter;
    private static int lastTick;
    private static boolean paused2;
    private static byte[] ihdrChunk = "IHDR".getBytes();
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] chunkTypeTRNS = "tRNS".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static int[] colorTable;
    private static short[][] pageTables;
    private static boolean pageTablesLoaded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[273786];
    private static int decodeWidth;
    private static boolean decodeFlag;
    private static int chunkLength;
    private static int decodeRows;
    private static byte[] frameBufferB = new byte[273786];
    private static int backBufferOffset;
    private static Image[] imageCache = new Image[1760];
    private static int[] frameModes = new int[1760];
    private static int copyLength;
    private static int tick = 0;
    private static int levelIndex = 0;
    private static int frameCount = 0;
    private static int layerIndex = 1;
    private static boolean[] channelActive;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new MusicPlayerListener();
    private static int score;
    private static Sound[] sounds;
    private static int getSlotValue;
    private static boolean paused3 = false;
    private static Font boldSmallFont = Font.getFont(64, 1, 8);
    private static Font boldMediumFont = Font.getFont(64, 1, 0);
    private static Font boldLargeFont = Font.getFont(64, 1, 16);
    private static Font plainSmallFont = Font.getFont(0, 0, 8);
    private static int colorIndex;
    private static int selectedIndex = -1;
    private static int currentScreen = -1;
    private static Graphics lastGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int lives2;
    private static int currentTime;
    private static int accumulatedTime;
    private static int cursorRow2;
    private static boolean blinkPhase;
    private static int scrollOffset;
    private static boolean needsRedraw2;
    private static int cursorX;
    private static int baseTime;
    private static int cursorX2;
    private static int averageDelta;
    private static int animTimer;
    private static int[] heldKeys = new int[4];
    private static byte[] configData2;
    private static byte[] dataBytes;
    private static short[] flags;
    private static int[] config;
    private static boolean initialized;
    private static boolean paused4;
    private static byte byteFlag;
    private static boolean musicOn;
    private static int bonus;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[526];
    private static int[] cooldowns = new int[20];
    private static boolean[] flags2 = new boolean[110];
    private static boolean[] flags3 = new boolean[20];
    private static int messageIndex = 0;
    private static boolean hasPointer;
    private static Graphics graphics;
    private static boolean hasBackground = false;
    private static boolean clampEnabled;
    private static boolean paused5;
    private static boolean finished;
    private static boolean hasBackground2;
    public static boolean paused;
    private static boolean confirmPending2;
    private static GameManager gameManager;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int menuIndex;
    private static Object lock = new Object();
    private static boolean dirty2;
    private static boolean inMenu;
    private static boolean inIntro;
    private static boolean dirty3;
    private static boolean introShown;
    private static boolean defeat;
    private static int selectedItem;
    private static String pendingText;
    private static int[] slots = new int[5];
    private static int[] keyHoldDelays = new int[5];
    private static int[] bonusBuffer = new int[8];
    private static int menuIndex2;
    private static int lives;
    private static int coins;
    private static int difficulty;
    private static int activeIcon;
    private static int bestScore;
    private static int bonusTimer;
    private static int colCount;
    private static int spareCount;
    private static int animPhase;
    private static int dialogCounter;
    private static boolean active;
    private static Sprite2[] menuItems;
    private static int fadeAlpha;
    private static int fadeTarget;
    private static int bossTimer;
    private static int xOffset;
    private static boolean actionTaken;
    private static int yOffset;
    private static int boundsRight;
    private static int boundsTop;
    private static int animStep;
    private static int stepCounter;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static boolean animating3;
    private static int animPhase2;
    private static boolean alarm;
    private static boolean bounced;
    private static boolean collected;
    private static boolean dropped;
    private static int energy;
    private static boolean gameOver;
    private static int animFrame2;
    private static int cameraRangeB;
    private static int cameraRangeA;
    private static int cameraSpeedA;
    private static int bulletCount2;
    private static int aimAngle;
    private static int hoverIndex;
    private static int cursor;
    private static int animFrame3;
    private static boolean isLoaded;
    private static boolean followSprite;
    private static int scrollPos;
    private static int animTicks;
    private static int animLimit;
    private static int barX;
    private static int lastCommand;
    private static int barY;
    private static int hitCount;
    private static int actionList;
    private static int ammo;
    private static int animValue;
    private static int cmdLength;
    private static int comboCount;
    private static String currentText;
    private static short[] layoutCmds = new short[1800];
    private static short[] commandQueue = new short[300];
    private static short[] bulletStates = new short[120];
    private static int cursorX3;
    private static int cursorY;
    private static int coinCount;
    private static int contentHeight;
    private static int animFrame;
    private static int elapsedMs;
    private static int bonusTimer2;
    private static int scrollY;
    private static int cashAmount;
    private static int gridSize2;
    private static int boardTop;
    private static int camY;
    private static int playerX;
    private static int enemyCount;
    private static int boardLeft;
    private static int bulletCount;
    private static int savedOriginX;
    private static int fade;
    private static int arrowX;
    private static int arrowY;
    private static int arrowW;
    private static int arrowH;
    private static int roundTick;
    private static int bestScore2;
    private static int bonus2;
    private static int focusIndex;
    private static int scrollIndex;
    private static String caption;
    private static boolean isFinished;
    private static boolean hintShown;
    private static Random random;
    private static int activeScreen;
    private static int activeScreenArg;
    private static boolean isTouching;
    private static boolean exitRequested;
    private static int[] jumpIndex;
    private static int bgColor;
    private static int elapsed;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static int cmaLength;
    private static String[] itemLabels;
    private static int[] itemData;
    private static int hoverIndex2;
    private static int hudPhase;
    private static int animFrame4;
    private static int activeSlot;
    private static int activeSlotValue;
    private static int elapsedTicks;
    private static int tickBudget;
    private static int lastKeyCode;
    private static int dirX;
    private static int dirY;
    private static int bestScore3;
    private static int defaultSoftKey;
    private static int alternateSoftKey;
    private static short[] angleTable;
    private static int flagBits;
    private static short[] sineTable;
    private static int[] clipBounds;
    private static int[] effectQueue;
    private static int[] bounds;
    private static boolean soundOn;
    private static boolean soundPending;
    private static boolean soundMuted;
    private static int[] curveTable;
    private static int[] commandList;
    private static short[] cosTable;
    private static int[] frameData;
    private static int activeLevel;
    private static int menuMode;
    private static int indexOffset;
    private static short[] layout;
    private static int budget;
    private static int lastKey;
    private static int boardY;
    private static int angleStep;
    private static int[] boardGrid;
    private static int[] itemIds;
    private static byte[] dictionary;
    private static byte[] levelData;
    private static byte[] pathBytes;
    private static int[] codeLengths;
    private static byte[] itemData2;
    private static int[] distances;
    private static int[] lengthOffsets;
    private static boolean hasTarget;
    private static int baseBonus;
    private static boolean blocked;
    private static boolean dirty;
    private static int bonusTotal;
    private static int counterB;
    private static int[] cursorPos2;
    private static boolean boughtFlag;
    private static int elapsedA;
    private static int timeLimit;
    private static int coinValue;
    private static int tickAccum;
    private static int currentIndex;
    private static int indexLimit;
    private static boolean hasFocus;
    private static boolean adMode;
    private static int scrollX;
    private static int totalScore;
    private static int levelNumber;
    private static int lastEventTick;
    private static int[] frequencies;
    private static int panX;
    private static int panY;
    private static int panTargetX;
    private static int panTargetY;
    private static byte introState;
    private static byte[] bmpBuffer;
    private static byte[] kinds;
    private static String statusText;
    private static int[] actorList;
    private static int[] heights;
    private static int[] lengths;
    private static int[] bulletPositions;
    private static int[] boardStats;
    private static byte[] dataBuffer;
    private static int[] nodeRight;
    private static int spawnTimer;
    private static int comboCount2;
    private static int dirtyCount;
    private static int bitPos;
    private static int cameraAngle;
    private static int lastAngle;
    private static int targetAngle;
    private static int lastChangeTick;
    private static int angleSpeed;
    private static int startTick;
    private static int currentLevel;
    private static int energy2;
    private static int progressB;
    private static int[] activeSlots;
    private static int[] buildTable;
    private static byte[] stringTable;
    private static boolean animating;
    private static byte[] levelBlob;
    private static int currentLevel2;
    private static int levelCount;
    private static int enemyCount2;
    private static int fieldPos;
    private static int[] enemyTable;
    private static int enemyTotal;
    private static int[] levelUnitTypes;
    private static int[] cellTypes;
    private static int[] mapFlags;
    private static int[] mapSprite;
    private static int[] mapCost;
    private static int[] levelSpawnCount;
    private static int[] animFrames;
    private static int[] animTimers;
    private static int[] pathLengths;
    private static int pathIndex;
    private static int[] costTable;
    private static int[] chanceTable;
    private static int spawnTimerAcc;
    private static int nextSpawnTime;
    private static int scoreBonus;
    private static int cursorRow;
    private static int lastSelect;
    private static boolean hasSelection;
    private static int finishTimer;
    private static int colCursor;
    private static int clearCount2;
    private static int cameraX;
    private static int cameraY;
    private static int nextReward;
    private static int difficulty2;
    private static String currentText2;
    private static int cellIndex;
    private static boolean animating2;
    private static int bestScore4;
    private static int cellSub;
    private static String dialogText;
    private static String labelB;
    private static boolean needsRedraw;
    private static short[] angleTable2;
    private static int[] enemyX;
    private static int[] enemyY;
    private static boolean anyChanged;
    private static boolean rightChanged;
    private static int hudLeft;
    private static int hudRight;
    private static int curPosition;
    private static int prevPosition;
    private static int challengeLevel;
    private static int selectedKind;
    private static int selectedEntry;
    private static int[] slotData;
    private static boolean confirmFlag;
    private static int[] gridSize;
    private static int activeBar;
    private static boolean hasSave;
    private static boolean saveLoaded;
    private static boolean saveChecked;
    private static int scaleFactor;
    private static boolean exitPending;
    private static int nextTitle;
    private static boolean titleShown;
    private static int nextMenuId;
    private static int[] bulletX;
    private static int[] bestBoard;
    private static int[] bulletSpeed;
    private static int rewardAmount;
    private static int mode;
    private static int modeReturn;
    private static int hintX;
    private static int hintY;
    private static int agility;
    private static boolean exitRequested2;
    private static boolean autoPlay;
    private static int currentMode;
    private static boolean menuLocked;
    private static boolean menuOpen;
    private static boolean confirmPending;
    private static int[] cameraOffsets;
    private static int[] particleY;
    private static int[] particleVx;
    private static int[] clipRect;
    private static int[] offsets;
    private static int[] gemY;
    private static int[] barRect;
    private static boolean costsLoaded;
    private static int[] costTable2;
    private static int[] configData;
    private static int[] bonusTable;
    private static int stageIndex;
    private static int stageSize;
    private static int bonusCount;
    private static int goalCount;
    private static int collectedCount;
    private static int goldTotal;
    private static int dropCount;
    private static int clearCount;
    private static int[] candidateIds;
    private static int[] commandTags;
    private static int lastScore;
    private static int remainingTime;
    private static int bonusCounter;
    private static byte codeByte;
    private static int lastTimeCheck;
    private static byte dirY2;
    private static int spawnDelay;
    private static boolean bonusShown;
    private static boolean endShown;
    private static boolean demoMode;
    private static boolean gameOver2;
    private static boolean pauseRequested;
    private static int[] keyX;
    private static int[] frameTable;
    private static byte[] animData;
    private static boolean bossDefeated;
    private static int distance;
    private static int idleTime;
    private static boolean hasSave2;
    private static boolean hintPending;
    private static int lastBonus;
    private static int[] cursorPos;
    private static byte actionByte;
    private static int[] itemSlots;
    private static int baseX;
    private static int bufferCount;
    private static int[] deadUnits;
    private static int deadCount;
    private static int idleTime2;
    private static int[] trapY;
    private static int[] hudTop;
    private static int[] hudBottom;
    private static short[] atlasIndex;
    private static int[] atlasOffsets;
    private static byte[] bossLayout;
    private static int bonusLevels;
    private static int effectX;
    private static int doFlag;
    private static int effectY;
    private static int effectFrame;
    private static int effectTimer;
    private static int effectCount;
    private static byte[] effectTable;
    private static boolean hasGoalNear;
    private static String helpText;
    private static int[] activeMessages;
    private static int messageType;
    private static int bonusTime;
    private static int expireTime;
    private static boolean inputReady;
    private static int[] pathCells;
    private static int[] ladderY;
    private static int[] lastTapPos;
    private static int entryIndex;
    private static short[] bank;
    private static int[] bankState;
    private static int bankOffset;
    private static int bonusFlag;
    private static int bankPhase;
    private static int bankMode;
    private static int[] boxY;
    private static int iconImage;
    private static int iconExtraId;
    private static int lastCount;
    private static int lastBest;
    private static boolean allowInput;
    private static int focusCell;
    private static int focusIndex2;
    private static boolean isMoving;
    private static int moveTicks;
    private static byte[] boardData;
    private static int hoverCell;
    private static boolean moveReady;
    private static boolean moveLocked;
    private static boolean isBlocked;
    private static short[] lightTable;
    private static int chosenLevel;
    private static int chosenCount;
    private static int levelPos;
    private static int frameStep;
    private static int levelCounter;
    private static int lastLevel;
    private static boolean levelLoaded;
    private static byte[] levelCosts;
    private static int[] boardState;
    private static boolean ended;
    private static int pendingReward;
    private static int fadeStep;
    private static int[] aimBox;
    private static int activeAction;
    private static int actionTimer;
    private static int actionPhase;
    private static int menuCol;
    private static boolean confirmed;
    private static int iconIndex;
    private static int choiceA;
    private static int choiceB;
    private static int choiceCount;
    private static int messageStart;
    private static int messageDuration;
    private static String[] labels2;
    private static int cursorSlot;
    private static boolean selectMode;
    private static boolean hasBonus;
    private static int nextTickTime;
    private static int bonusLevel;
    private static int doubleBonus;

    // CRC-32 over the given bytes; the table is built on first use.
    private static void updateCrc(byte[] buffer, int length) {
        // The lookup table is built once, on the first call, and kept for every later CRC. It uses
        // the reflected polynomial 0xEDB88320, which is the CRC-32 that PNG chunks require.
        if (colorTable == null) {
            colorTable = new int[256];
            for (int index = 0; index < 256; index++) {
                int value = index;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        value = 0xEDB88320 ^ (value >>> 1);
                    } else {
                        value >>>= 1;
                    }
                }
                colorTable[index] = value;
            }
        }
        // bufferPos holds the running CRC across calls, so a chunk's type and its data can be fed
        // in separately. The caller seeds it with -1 and complements it at the end.
        for (int index = 0; index < length; index++) {
            bufferPos = colorTable[(bufferPos ^ buffer[index]) & 255] ^ (bufferPos >>> 8);
        }
    }

    /**
     * Stores the value big-endian, as PNG requires, at readBuffer[position..position+3]. For
     * example, 0x00000140 becomes 00 00 01 40. The cast to byte discards the sign bits that the
     * first shift carries in.
     */
    private static void putInt(int position, int value) {
        readBuffer[position] = (byte) (value >> 24);
        readBuffer[position + 1] = (byte) (value >>> 16);
        readBuffer[position + 2] = (byte) (value >>> 8);
        readBuffer[position + 3] = (byte) value;
    }

    /**
     * frameCounter is the write cursor into imageBuffer, where the PNG being built accumulates.
     * Nothing here checks the capacity of imageBuffer.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int index = 0; index < length; index++) {
            imageBuffer[frameCounter++] = data[index];
        }
    }

    /**
     * Appends the value big-endian at the write cursor and advances the cursor by 4.
     */
    private static void appendInt(int value) {
        imageBuffer[frameCounter++] = (byte) (value >> 24);
        imageBuffer[frameCounter++] = (byte) (value >>> 16);
        imageBuffer[frameCounter++] = (byte) (value >>> 8);
        imageBuffer[frameCounter++] = (byte) value;
    }

    // Writes one PNG chunk (length, type, data from readBuffer, CRC).
    private static void writeChunk(byte[] type, int length) {
        // Seeding the CRC with all ones and complementing it at the end is the PNG CRC convention.
        // The CRC covers the type and the data but not the length.
        bufferPos = -1;
        appendInt(length);
        appendBytes(type, 4);
        // The chunk data must already be in readBuffer[0..length), so callers fill readBuffer
        // before each call.
        appendBytes(readBuffer, length);
        updateCrc(type, 4);
        updateCrc(readBuffer, length);
        appendInt(~bufferPos);
    }

    // Builds a PNG from the raw pixels at the given offset, using stored
    // (uncompressed) deflate blocks; returns the offset past the pixels read.
    private static int getStat(int index) {
        // Restarts output at the start of imageBuffer. Any PNG built earlier there is overwritten,
        // so it must be consumed first.
        frameCounter = 0;
        appendBytes(new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A}, 8);
        // When decodeFlag is set, the pixels were stored transposed by copyFrameRotated, so width
        // and height swap. For example, a 3-wide, 2-tall source becomes a 2-wide, 3-tall image.
        int width = decodeFlag ? decodeRows : chunkLength;
        int height = decodeFlag ? chunkLength : decodeRows;
        int mode = decodeWidth;
        putInt(0, width);
        putInt(4, height);
        // IHDR layout is width, height, bit depth 8, color type, then compression, filter and
        // interlace all 0. Color type 6 is RGBA and 3 is palette-indexed.
        readBuffer[8] = 8;
        // paused2 records whether pixels are 4 bytes (RGBA) or 1 byte (an index). copyFrame and
        // copyFrameRotated later rely on this to size their steps.
        paused2 = mode == 0xFF;
        if (paused2) {
            readBuffer[9] = 6;
        } else {
            readBuffer[9] = 3;
        }
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(ihdrChunk, 13);
        // Only the indexed mode writes PLTE and tRNS, and pageTables[mode] supplies the colors.
        // Both chunks are written from readBuffer, so the palette must be complete before its
        // writeChunk call.
        if (mode != 0xFF) {
            // RGB565 palette entries expanded to 8 bits per channel
            for (int index2 = 1; index2 < pageTables[mode].length; index2++) {
                short color = pageTables[mode][index2];
                int r = (color >> 11) & 0x1F;
                // Copying the top bits into the low bits scales 5 or 6 bits to the full 0..255
                // range. For example, r = 31 gives 248 + 7 = 255, and g = 63 gives 252 + 3 = 255.
                readBuffer[index2 * 3] = (byte) ((r << 3) + (r >> 2));
                int g = (color >> 5) & 0x3F;
                readBuffer[(index2 * 3) + 1] = (byte) ((g << 2) + (g >> 4));
                int b = color & 0x1F;
                readBuffer[(index2 * 3) + 2] = (byte) ((b << 3) + (b >> 2));
            }
            writeChunk(plteChunk, (pageTables[mode].length * 3) + 3);
            // tRNS sends the single byte now in readBuffer[0]. That byte sets the alpha of palette
            // index 0 only, and every other index stays opaque.
            writeChunk(chunkTypeTRNS, 1);
        }
        // Records where the pixel data starts relative to backBufferOffset, so copyFrame can later
        // write back to the same place.
        copyLength = index - backBufferOffset;
        // These two bytes are the zlib header. They go in their own IDAT chunk, which PNG allows
        // because the decoder joins all IDAT data into one stream.
        readBuffer[0] = 120;
        readBuffer[1] = -38;
        writeChunk(idatTag, 2);
        // Adler-32 sums
        int a = 1;
        int b = 0;
        // Each scanline starts with one filter byte (0, no filter), so a row takes width+1
        // positions. That is why a position where scanIndex % remaining is 0 emits a 0 and reads
        // no pixel.
        int remaining = width + 1;
        int scanLength = remaining * height;
        int scanIndex = 0;
        do {
            // Block sizes are chosen so that 5 header bytes plus the payload fit in the 4096-byte
            // readBuffer. RGBA counts positions rather than bytes: 1015 positions × 4 = 4060, plus
            // 5 = 4065. Indexed data is one byte per position: 4087 + 5 = 4092.
            int length = mode == 0xFF ? (scanLength > 1015 ? 1015 : scanLength) : (scanLength > 4087 ? 4087 : scanLength);
            scanLength -= length;
            int writeIndex;
            if (mode == 0xFF) {
                writeIndex = 0;
                int pixelIndex = 0;
                while (pixelIndex < length) {
                    int d = 0;
                    if (scanIndex % remaining != 0) {
                        // source pixels are stored as B, G, R, A
                        int blue = imageBuffer[index];
                        index++;
                        int green = imageBuffer[index];
                        index++;
                        int red = imageBuffer[index];
                        index++;
                        int alpha = imageBuffer[index];
                        index++;
                        // Java bytes are signed, so negative values are brought back into 0..255
                        // before they feed the checksum.
                        if (alpha < 0) alpha += 256;
                        if (red < 0) red += 256;
                        if (green < 0) green += 256;
                        if (blue < 0) blue += 256;
                        readBuffer[writeIndex + 5] = (byte) red;
                        a += red;
                        b += a;
                        // Reducing both sums after every byte keeps them far below int overflow.
                        // 65521 is the Adler-32 modulus.
                        a %= 65521;
                        b %= 65521;
                        writeIndex++;
                        readBuffer[writeIndex + 5] = (byte) green;
                        a += green;
                        b += a;
                        a %= 65521;
                        b %= 65521;
                        writeIndex++;
                        readBuffer[writeIndex + 5] = (byte) blue;
                        a += blue;
                        b += a;
                        a %= 65521;
                        b %= 65521;
                        writeIndex++;
                        d = alpha;
                    }
                    scanIndex++;
                    readBuffer[writeIndex + 5] = (byte) d;
                    if (d < 0) {
                        d += 256;
                    }
                    a += d;
                    b += a;
                    a %= 65521;
                    b %= 65521;
                    pixelIndex++;
                    writeIndex++;
                }
                // For RGBA, the block's byte count becomes the bytes actually written, which is up
                // to 4 per position. The cap was counted in positions.
                length = writeIndex;
            } else {
                writeIndex = 0;
                while (writeIndex < length) {
                    int d = 0;
                    if (scanIndex % remaining != 0) {
                        d = imageBuffer[index];
                        index++;
                    }
                    scanIndex++;
                    readBuffer[writeIndex + 5] = (byte) d;
                    if (d < 0) {
                        d += 256;
                    }
                    a += d;
                    b += a;
                    a %= 65521;
                    b %= 65521;
                    writeIndex++;
                }
            }
            // The first header byte marks the final stored block (1) or not (0), with block type
            // 00 meaning stored and uncompressed. The last block is the one that uses up
            // scanLength.
            if (scanLength == 0) {
                readBuffer[0] = 1;
            } else {
                readBuffer[0] = 0;
            }
            // A stored block header is LEN then NLEN, each little-endian, with NLEN = 65535 - LEN.
            // For example, LEN 4087 gives F7 0F 08 F0.
            readBuffer[1] = (byte) length;
            readBuffer[2] = (byte) (length >>> 8);
            readBuffer[3] = (byte) (65535 - length);
            readBuffer[4] = (byte) ((65535 - length) >>> 8);
            writeChunk(idatTag, length + 5);
        } while (scanLength > 0);
        // The Adler-32 trailer is big-endian (b << 16) + a and goes in a separate 4-byte IDAT
        // chunk.
        putInt(0, (b << 16) + a);
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        // lastTick holds the total PNG length in imageBuffer. The return value is the source
        // offset just past the last pixel consumed.
        lastTick = frameCounter;
        return index;
    }

    private static Image createImage(byte[] data, int offset, int length) {
        // The offset argument is ignored, and decoding always starts at data[0]. This matches
        // getStat, which writes its PNG from index 0.
        return Image.createImage(data, 0, length);
    }

    // Copies the pixels back into imageBuffer, mirrored as requested.
    private static void copyFrame(boolean flipX, boolean flipY) {
        // The output is in row order, so getStat must not swap the dimensions. This clears the
        // flag that copyFrameRotated sets.
        decodeFlag = false;
        int step = 1;
        int lineStep = 0;
        // Pixels go back to the slot in imageBuffer where getStat read them, and are taken from
        // the same relative offset in frameBufferB.
        int dstIndex = backBufferOffset + copyLength;
        int srcIndex = copyLength;
        if (flipX) {
            step = -1;
            // Offsets are counted in pixels and multiplied by 4 when paused2 marks RGBA data. With
            // flipX, each row is written right to left, starting from its last pixel.
            dstIndex += paused2 ? (chunkLength - 1) << 2 : chunkLength - 1;
            if (!flipY) {
                // With flipX only, a row ends one pixel before its own start. Adding 2 × width
                // lands on the last pixel of the next row. For example, width 3 starting at 2 ends
                // at -1, and -1 + 6 = 5.
                lineStep = chunkLength << 1;
            }
        }
        if (flipY) {
            dstIndex += paused2 ? (decodeRows - 1) * chunkLength << 2 : (decodeRows - 1) * chunkLength;
            if (!flipX) {
                // With flipY only, writing starts on the last row, and after each row the cursor
                // is one row past it. Subtracting 2 × width moves it to the start of the row
                // above.
                lineStep = -chunkLength << 1;
            }
        }
        // With both flips, the step of -1 walks the whole buffer backwards without a break, so
        // lineStep stays 0.
        for (int y = 0; y < decodeRows; y++) {
            for (int x = 0; x < chunkLength; x++) {
                imageBuffer[dstIndex] = frameBufferB[srcIndex];
                if (paused2) {
                    imageBuffer[dstIndex + 1] = frameBufferB[srcIndex + 1];
                    imageBuffer[dstIndex + 2] = frameBufferB[srcIndex + 2];
                    imageBuffer[dstIndex + 3] = frameBufferB[srcIndex + 3];
                    dstIndex += step << 2;
                    srcIndex += 4;
                } else {
                    dstIndex += step;
                    srcIndex++;
                }
            }
            dstIndex += paused2 ? lineStep << 2 : lineStep;
        }
    }

    // Copies the pixels back into imageBuffer transposed, mirrored as requested.
    private static void copyFrameRotated(boolean flipX, boolean flipY) {
        // The output is transposed, so getStat must swap width and height for the next PNG built
        // from it.
        decodeFlag = true;
        // Each source pixel in a row moves down one column of the output, whose row width is
        // decodeRows. columnStep undoes the walk down the column and moves to the next column. For
        // example, with chunkLength 3 and decodeRows 2, the cursor moves +2, +2, +2, then -6 + 1.
        int rowStep = decodeRows;
        int columnStep = -chunkLength * decodeRows + 1;
        int dstIndex = backBufferOffset + copyLength;
        int srcIndex = copyLength;
        // Each combination of flips changes the starting corner and the signs of rowStep and
        // columnStep. All offsets scale by 4 for RGBA, just as in copyFrame.
        if (flipX && flipY) {
            rowStep = -decodeRows;
            columnStep = (decodeRows * chunkLength) - 1;
            dstIndex += paused2 ? (chunkLength * decodeRows) - 1 << 2 : (chunkLength * decodeRows) - 1;
        } else if (flipX) {
            columnStep = (-decodeRows * chunkLength) - 1;
            dstIndex += paused2 ? (decodeRows - 1) << 2 : decodeRows - 1;
        } else if (flipY) {
            columnStep = (decodeRows * chunkLength) + 1;
            rowStep = -decodeRows;
            dstIndex += paused2 ? decodeRows * (chunkLength - 1) << 2 : decodeRows * (chunkLength - 1);
        }
        for (int y = 0; y < decodeRows; y++) {
            for (int x = 0; x < chunkLength; x++) {
                imageBuffer[dstIndex] = frameBufferB[srcIndex];
                if (paused2) {
                    imageBuffer[dstIndex + 1] = frameBufferB[srcIndex + 1];
                    imageBuffer[dstIndex + 2] = frameBufferB[srcIndex + 2];
                    imageBuffer[dstIndex + 3] = frameBufferB[srcIndex + 3];
                    dstIndex += rowStep << 2;
                    srcIndex += 4;
                } else {
                    dstIndex += rowStep;
                    srcIndex++;
                }
            }
            dstIndex += paused2 ? columnStep << 2 : columnStep;
        }
    }

    // A mode value of 15 ends the frame list of a handle.
    private static int findFrameIndex(int vHandleId, int mode) {
        // flags entries from index 1380 onward hold each handle's first position in frameModes and
        // imageCache. Mode 0 returns that first frame directly, without scanning.
        int nextIndex = flags[vHandleId + 1380];
        if (mode == 0) {
            return nextIndex;
        }
        // Scans the handle's mode list until the terminator 15. The scan relies on every list
        // ending in 15, because it has no other bound.
        while (true) {
            int value = frameModes[nextIndex];
            if (value == 15) {
                break;
            }
            nextIndex++;
            // Returns the index just after the matching mode entry, not the index of the match
            // itself. If no entry matches, the result is the index of the terminator.
            if (value == mode) {
                return nextIndex;
            }
        }
        return nextIndex;
    }

    private static int getFrameHeight(int vHandleId) {
        // Size is taken from the handle's first frame, so other frames of the same handle are
        // assumed to match it.
        int frameIndex = findFrameIndex(vHandleId, 0);
        return imageCache[frameIndex].getHeight();
    }

    private static int getFrameWidth(int vHandleId) {
        int frameIndex = findFrameIndex(vHandleId, 0);
        return imageCache[frameIndex].getWidth();
    }
}
