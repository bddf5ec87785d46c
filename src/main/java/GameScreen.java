import com.nokia.mid.sound.Sound;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int crcValue;
    private static int pngWritePos;
    private static int pngLength;
    private static boolean rgbaPixels;
    private static byte[] ihdrChunk = "IHDR".getBytes();
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] chunkTypeTRNS = "tRNS".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static int[] crcTable;
    private static short[][] pageTables;
    private static boolean pageTablesLoaded = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[273786];
    private static int pixelFormat;
    private static boolean frameTransposed;
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] originalPixels = new byte[273786];
    private static int backBufferOffset;
    private static Image[] imageCache = new Image[1760];
    private static int[] frameModes = new int[1760];
    private static int copyLength;
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int soundDuration = 0;
    private static int soundRepeat = 1;
    private static boolean[] soundGroupLoaded;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static int currentMediaSound;
    private static Sound[] sounds;
    private static int currentNokiaSound;
    private static boolean soundTablesReady = false;
    private static Font boldSmallFont = Font.getFont(64, 1, 8);
    private static Font boldMediumFont = Font.getFont(64, 1, 0);
    private static Font boldLargeFont = Font.getFont(64, 1, 16);
    private static Font plainSmallFont = Font.getFont(0, 0, 8);
    private static int colorIndex;
    private static int lastFontId = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int frameNumber;
    private static int currentTime;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean blinkPhase;
    private static int lastBlinkTime;
    private static boolean needsRedraw2;
    private static int realTime;
    private static int baseTime;
    private static int timestampCount;
    private static int averageDelta;
    private static int clockOrigin;
    private static int[] recentTimestamps = new int[4];
    private static byte[] settings;
    private static byte[] dataBytes;
    private static short[] indexTable;
    private static int[] dataOffsets;
    private static boolean initialized;
    private static boolean resourcesReady;
    private static byte savedVolume;
    private static boolean showLoadingBox;
    private static int loadingDots;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[526];
    private static int[] keyQueueCodes = new int[20];
    private static boolean[] keysDown = new boolean[110];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean keyArrived;
    private static Graphics graphics;
    private static boolean repaintRequested = false;
    private static boolean paintFinished;
    private static boolean sessionStarted;
    private static boolean inGame;
    private static boolean loadingPaint;
    public static boolean paused;
    private static boolean needsRepaint;
    private static GameMidlet gameManager;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object lock = new Object();
    private static boolean sleepAllowed;
    private static boolean startRequested;
    private static boolean inIntro;
    private static boolean confirmOpen;
    private static boolean introShown;
    private static boolean menuInitialized;
    private static int selectedItem;
    private static String pendingText;
    private static int[] menuStack = new int[5];
    private static int[] savedSelections = new int[5];
    private static int[] menuCommands = new int[8];
    private static int menuDepth;
    private static int menuSelection;
    private static int menuItemCount;
    private static int menuType;
    private static int activeIcon;
    private static int menuScrollTop;
    private static int queuedMenu;
    private static int queuedPauseMenu;
    private static int menuVisibleRows;
    private static int selectedRowY;
    private static int dialogSelection;
    private static boolean active;
    private static Overlay[] overlaySlots;
    private static int overlayCount;
    private static int repeatKey;
    private static int repeatCount;
    private static int repeatBaseTime;
    private static boolean actionTaken;
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static boolean focusInitialized;
    private static int focusedSprite;
    private static boolean spritesLocked;
    private static boolean horizontalNav;
    private static boolean verticalOnlyNav;
    private static boolean dropped;
    private static int pendingSprite;
    private static boolean spritesDrawn;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraStartX;
    private static int cameraStartY;
    private static int cameraMoveTime;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean followFocus;
    private static boolean followSprite;
    private static int scrollPos;
    private static int scrollStart;
    private static int scrollDuration;
    private static int scrollStartTime;
    private static int scrollDistance;
    private static int scrollVelocity;
    private static int frictionTime;
    private static int textKeyMode;
    private static int savedTextKeyMode;
    private static int animValue;
    private static int cmdLength;
    private static int imageCmdLength;
    private static String currentText;
    private static short[] layoutCmds = new short[1800];
    private static short[] lineTops = new short[300];
    private static short[] layoutImages = new short[120];
    private static int scrollLineCount;
    private static int textLineCount;
    private static int textViewHeight;
    private static int contentHeight;
    private static int layoutId;
    private static int savedLayoutId;
    private static int linesPerPage;
    private static int textPageCount;
    private static int lastScrollLine;
    private static int savedTextFont;
    private static int savedTextWidth;
    private static int savedTextHeight;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedOriginX;
    private static int savedOriginY;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textOriginX;
    private static int textOriginY;
    private static int contentWidth;
    private static int textBoxFont;
    private static int scrollIndex;
    private static String caption;
    private static boolean savedTextCentered;
    private static boolean layoutReady;
    private static Random random;
    private static int musicTrack;
    private static int musicLoops;
    private static boolean musicRestartPending;
    private static boolean exitRequested;
    private static int[] screenHistory;
    private static int historyDepth;
    private static int elapsed;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static int cmaLength;
    private static String[] itemLabels;
    private static int[] itemData;
    private static int previousMenuId;
    private static int currentMenuId;
    private static int menuOpenTime;
    private static int activeSlot;
    private static int activeSlotTime;
    private static int elapsedTicks;
    private static int tickBudget;
    private static int lastKeyCode;
    private static int dirX;
    private static int dirY;
    private static int keyRepeatTimer;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static short[] softKeyIcons;
    private static int loadedStages;
    private static short[] sineTable;
    private static int[] defaultMargins;
    private static int[] effectQueue;
    private static int[] bounds;
    private static boolean progressLoaded;
    private static boolean relayoutPending;
    private static boolean musicPending;
    private static int[] layerOffsets;
    private static int[] sceneNodes;
    private static short[] frameOverrides;
    private static int[] rankThresholds;
    private static int rankIndex;
    private static int statsPage;
    private static int profileOffset;
    private static short[] creditLines;
    private static int creditsDuration;
    private static int heldItem;
    private static int pendingHeldItem;
    private static int layerBounce;
    private static int[] boardGrid;
    private static int[] itemIds;
    private static byte[] puzzleLevels;
    private static byte[] tileSizes;
    private static byte[] tileDecorations;
    private static int[] tileRecords;
    private static byte[] tileValues;
    private static int[] roundBonusTimes;
    private static int[] roundParMoves;
    private static boolean carrierActive;
    private static int puzzleScore;
    private static boolean boardSolved;
    private static boolean puzzleQuickPlay;
    private static int totalTimeUsed;
    private static int cursorColumn;
    private static int[] columnCursorPos;
    private static boolean boughtFlag;
    private static int heldTile;
    private static int timeLimit;
    private static int timeUsed;
    private static int tickAccum;
    private static int currentRound;
    private static int roundCount;
    private static boolean roundFinishing;
    private static boolean tilesSettled;
    private static int timeBarValue;
    private static int totalMoves;
    private static int secondsPerMove;
    private static int roundStartTick;
    private static int[] roundTimeLimits;
    private static int carrierX;
    private static int carrierY;
    private static int carrierTargetX;
    private static int carrierTargetY;
    private static byte carrierPhase;
    private static byte[] specialTileValues;
    private static byte[] specialTileIds;
    private static String statusText;
    private static int[] actorList;
    private static int[] timeBarLayout;
    private static int[] roundTileCounts;
    private static int[] pieceRecords;
    private static int[] boardStats;
    private static byte[] catchLevels;
    private static int[] dropSpecials;
    private static int spawnTimer;
    private static int caughtCount;
    private static int missedCount;
    private static int catchPhase;
    private static int stackBasePos;
    private static int stackBaseFrom;
    private static int stackBaseTarget;
    private static int lastChangeTick;
    private static int stackMoveTime;
    private static int startTick;
    private static int currentLevel;
    private static int earlierCatches;
    private static int earlierMisses;
    private static int[] customerRecords;
    private static int[] stationRecords;
    private static byte[] stationSpecs;
    private static boolean itemDiscarded;
    private static byte[] levelBlob;
    private static int laneLevel;
    private static int levelCount;
    private static int servedCount;
    private static int earlierServed;
    private static int[] thrownItems;
    private static int thrownCount;
    private static int[] levelUnitTypes;
    private static int[] cellTypes;
    private static int[] levelCustomerTypes;
    private static int[] levelTypeWeights;
    private static int[] levelWalkTimes;
    private static int[] levelSpawnCount;
    private static int[] animFrames;
    private static int[] animTimers;
    private static int[] pathLengths;
    private static int pathIndex;
    private static int[] pushBackDivisors;
    private static int[] chanceTable;
    private static int spawnTimerAcc;
    private static int nextSpawnTime;
    private static int scoreBonus;
    private static int cursorRow;
    private static int playerNode;
    private static boolean roundLost;
    private static int finishTimer;
    private static int playTime;
    private static int appliedActions;
    private static int queueScroll;
    private static int queueScrollTarget;
    private static int lastCueSoundTime;
    private static int profileNumber;
    private static String roundMessage;
    private static int cellIndex;
    private static boolean careerMode;
    private static int mapCellKind;
    private static int cellSub;
    private static String mapTitle;
    private static String mapDescription;
    private static boolean sceneTrackSwitched;
    private static short[] ringPositions;
    private static int[] ringCenters;
    private static int[] ringNodes;
    private static boolean anyChanged;
    private static boolean ringRadiusMoving;
    private static int hudLeft;
    private static int titlePanelWidth;
    private static int bouncePhase;
    private static int bounceTarget;
    private static int popupMode;
    private static int selectedKind;
    private static int selectedEntry;
    private static int[] slotData;
    private static boolean optionsInRow;
    private static int[] gridSize;
    private static int focusedOption;
    private static boolean panelSettled;
    private static boolean pendingMenuOpened;
    private static boolean saveChecked;
    private static int scaleFactor;
    private static boolean resumeCareer;
    private static int pendingMenu;
    private static boolean resumeCheckPending;
    private static int nextMenuId;
    private static int[] scratchInts;
    private static int[] bestBoard;
    private static int[] scratchRect;
    private static int gameStageMask;
    private static int mode;
    private static int modeReturn;
    private static int resultScore;
    private static int resultHits;
    private static int resultMisses;
    private static boolean miniGameWon;
    private static boolean gameTrackPlaying;
    private static int currentMode;
    private static boolean menuLocked;
    private static boolean roundIntroShown;
    private static boolean restartPending;
    private static int[] cameraOffsets;
    private static int[] particleY;
    private static int[] cameraBounds;
    private static int[] clipRect;
    private static int[] offsets;
    private static int[] cameraTarget;
    private static int[] popupArea;
    private static boolean cameraFastEase;
    private static int[] customerTypes;
    private static int[] configData;
    private static int[] bonusTable;
    private static int stageIndex;
    private static int stageDuration;
    private static int dayElapsed;
    private static int customerCount;
    private static int customersSpawned;
    private static int customersPaid;
    private static int customersLost;
    private static int pairCursor;
    private static int[] candidateIds;
    private static int[] pairPositions;
    private static int shiftPhase;
    private static int remainingTime;
    private static int dayEndTimer;
    private static byte rivalTickActive;
    private static int rivalTickTime;
    private static byte paymentFlag;
    private static int paymentTime;
    private static boolean closingSceneStarted;
    private static boolean shiftMusicStarted;
    private static boolean restartingDay;
    private static boolean timeUpPlayed;
    private static boolean newRankPending;
    private static int[] comboProgress;
    private static int[] comboTable;
    private static byte[] comboData;
    private static boolean comboBonusOn;
    private static int comboBonusTime;
    private static int idleTime;
    private static boolean stationIntroShown;
    private static boolean hintPending;
    private static int lastConfirmTime;
    private static int[] chefState;
    private static byte walkState;
    private static int[] actionQueue;
    private static int earnedPay;
    private static int earnedTips;
    private static int[] servedCakes;
    private static int servedCakeCount;
    private static int chefIdleTime;
    private static int[] trapY;
    private static int[] hudTop;
    private static int[] hudBottom;
    private static short[] atlasIndex;
    private static int[] atlasOffsets;
    private static byte[] ingredientPool;
    private static int toppingCount;
    private static int goalMoney;
    private static int expertMoney;
    private static int shownMoney;
    private static int shownRivalMoney;
    private static int hudSlideX;
    private static int hudLift;
    private static byte[] stationIntros;
    private static boolean messageShowing;
    private static String helpText;
    private static int[] activeMessages;
    private static int messageType;
    private static int rivalMoney;
    private static int nextRivalTick;
    private static boolean sparkleShown;
    private static int[] hotspots;
    private static int[] markerPos;
    private static int[] markerTarget;
    private static int entryIndex;
    private static short[] bank;
    private static int[] bankState;
    private static int bankOffset;
    private static int bonusFlag;
    private static int bankPhase;
    private static int bankMode;
    private static int[] sparkleRect;
    private static int iconImage;
    private static int iconExtraId;
    private static int valueWidth;
    private static int countWidth;
    private static boolean countUpDone;
    private static int focusCell;
    private static int hoveredStation;
    private static boolean upgradeBought;
    private static int upgradeTimer;
    private static byte[] upgradeSuggestions;
    private static int suggestedStation;
    private static boolean upgradeTimeUp;
    private static boolean upgradeSaved;
    private static boolean isBlocked;
    private static short[] sceneScripts;
    private static int activeScene;
    private static int sceneTime;
    private static int scriptPos;
    private static int sceneStep;
    private static int portraitVariant;
    private static int lastCaption;
    private static boolean postLevelScene;
    private static byte[] sceneLineCounts;
    private static int[] sceneState;
    private static boolean skipTextLayout;
    private static int textIndent;
    private static int fadeStep;
    private static int[] aimBox;
    private static int activeAction;
    private static int actionTimer;
    private static int actionPhase;
    private static int hintTarget;
    private static boolean hintHasTarget;
    private static int hintPortrait;
    private static int hintLabelTotal;
    private static int hintLabelsShown;
    private static int hintKeyPresses;
    private static int messageStart;
    private static int messageDuration;
    private static String[] messageLines;
    private static int cursorSlot;
    private static boolean resumeAsked;
    private static boolean resumeSaved;
    private static int lastLoadFrame;
    private static int profileCursor;
    private static int profileMargin;

    // CRC-32 over the given bytes; the table is built on first use.
    private static void updateCrc(byte[] buffer, int length) {
        // The lookup table is built once, on the first call, and kept for every later CRC. It uses
        // the reflected polynomial 0xEDB88320, which is the CRC-32 that PNG chunks require.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int index = 0; index < 256; index++) {
                int value = index;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        value = 0xEDB88320 ^ (value >>> 1);
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[index] = value;
            }
        }
        // crcValue holds the running CRC across calls, so a chunk's type and its data can be fed
        // in separately. The caller seeds it with -1 and complements it at the end.
        for (int index = 0; index < length; index++) {
            crcValue = crcTable[(crcValue ^ buffer[index]) & 255] ^ (crcValue >>> 8);
        }
    }

    /**
     * Stores the value big-endian, as PNG requires, at chunkBuffer[position..position+3]. For
     * example, 0x00000140 becomes 00 00 01 40. The cast to byte discards the sign bits that the
     * first shift carries in.
     */
    private static void putInt(int position, int value) {
        chunkBuffer[position] = (byte) (value >> 24);
        chunkBuffer[position + 1] = (byte) (value >>> 16);
        chunkBuffer[position + 2] = (byte) (value >>> 8);
        chunkBuffer[position + 3] = (byte) value;
    }

    /**
     * pngWritePos is the write cursor into imageBuffer, where the PNG being built accumulates.
     * Nothing here checks the capacity of imageBuffer.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int index = 0; index < length; index++) {
            imageBuffer[pngWritePos++] = data[index];
        }
    }

    /**
     * Appends the value big-endian at the write cursor and advances the cursor by 4.
     */
    private static void appendInt(int value) {
        imageBuffer[pngWritePos++] = (byte) (value >> 24);
        imageBuffer[pngWritePos++] = (byte) (value >>> 16);
        imageBuffer[pngWritePos++] = (byte) (value >>> 8);
        imageBuffer[pngWritePos++] = (byte) value;
    }

    // Writes one PNG chunk (length, type, data from chunkBuffer, CRC).
    private static void writeChunk(byte[] type, int length) {
        // Seeding the CRC with all ones and complementing it at the end is the PNG CRC convention.
        // The CRC covers the type and the data but not the length.
        crcValue = -1;
        appendInt(length);
        appendBytes(type, 4);
        // The chunk data must already be in chunkBuffer[0..length), so callers fill chunkBuffer
        // before each call.
        appendBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        appendInt(~crcValue);
    }

    // Builds a PNG from the raw pixels at the given offset, using stored
    // (uncompressed) deflate blocks; returns the offset past the pixels read.
    private static int buildPng(int index) {
        // Restarts output at the start of imageBuffer. Any PNG built earlier there is overwritten,
        // so it must be consumed first.
        pngWritePos = 0;
        appendBytes(new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A}, 8);
        // When frameTransposed is set, the pixels were stored transposed by copyFrameRotated, so width
        // and height swap. For example, a 3-wide, 2-tall source becomes a 2-wide, 3-tall image.
        int width = frameTransposed ? frameHeight : frameWidth;
        int height = frameTransposed ? frameWidth : frameHeight;
        int mode = pixelFormat;
        putInt(0, width);
        putInt(4, height);
        // IHDR layout is width, height, bit depth 8, color type, then compression, filter and
        // interlace all 0. Color type 6 is RGBA and 3 is palette-indexed.
        chunkBuffer[8] = 8;
        // rgbaPixels records whether pixels are 4 bytes (RGBA) or 1 byte (an index). copyFrame and
        // copyFrameRotated later rely on this to size their steps.
        rgbaPixels = mode == 0xFF;
        if (rgbaPixels) {
            chunkBuffer[9] = 6;
        } else {
            chunkBuffer[9] = 3;
        }
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(ihdrChunk, 13);
        // Only the indexed mode writes PLTE and tRNS, and pageTables[mode] supplies the colors.
        // Both chunks are written from chunkBuffer, so the palette must be complete before its
        // writeChunk call.
        if (mode != 0xFF) {
            // RGB565 palette entries expanded to 8 bits per channel
            for (int index2 = 1; index2 < pageTables[mode].length; index2++) {
                short color = pageTables[mode][index2];
                int r = (color >> 11) & 0x1F;
                // Copying the top bits into the low bits scales 5 or 6 bits to the full 0..255
                // range. For example, r = 31 gives 248 + 7 = 255, and g = 63 gives 252 + 3 = 255.
                chunkBuffer[index2 * 3] = (byte) ((r << 3) + (r >> 2));
                int g = (color >> 5) & 0x3F;
                chunkBuffer[(index2 * 3) + 1] = (byte) ((g << 2) + (g >> 4));
                int b = color & 0x1F;
                chunkBuffer[(index2 * 3) + 2] = (byte) ((b << 3) + (b >> 2));
            }
            writeChunk(plteChunk, (pageTables[mode].length * 3) + 3);
            // tRNS sends the single byte now in chunkBuffer[0]. That byte sets the alpha of palette
            // index 0 only, and every other index stays opaque.
            writeChunk(chunkTypeTRNS, 1);
        }
        // Records where the pixel data starts relative to backBufferOffset, so copyFrame can later
        // write back to the same place.
        copyLength = index - backBufferOffset;
        // These two bytes are the zlib header. They go in their own IDAT chunk, which PNG allows
        // because the decoder joins all IDAT data into one stream.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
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
            // chunkBuffer. RGBA counts positions rather than bytes: 1015 positions × 4 = 4060, plus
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
                        chunkBuffer[writeIndex + 5] = (byte) red;
                        a += red;
                        b += a;
                        // Reducing both sums after every byte keeps them far below int overflow.
                        // 65521 is the Adler-32 modulus.
                        a %= 65521;
                        b %= 65521;
                        writeIndex++;
                        chunkBuffer[writeIndex + 5] = (byte) green;
                        a += green;
                        b += a;
                        a %= 65521;
                        b %= 65521;
                        writeIndex++;
                        chunkBuffer[writeIndex + 5] = (byte) blue;
                        a += blue;
                        b += a;
                        a %= 65521;
                        b %= 65521;
                        writeIndex++;
                        d = alpha;
                    }
                    scanIndex++;
                    chunkBuffer[writeIndex + 5] = (byte) d;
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
                    chunkBuffer[writeIndex + 5] = (byte) d;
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
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            // A stored block header is LEN then NLEN, each little-endian, with NLEN = 65535 - LEN.
            // For example, LEN 4087 gives F7 0F 08 F0.
            chunkBuffer[1] = (byte) length;
            chunkBuffer[2] = (byte) (length >>> 8);
            chunkBuffer[3] = (byte) (65535 - length);
            chunkBuffer[4] = (byte) ((65535 - length) >>> 8);
            writeChunk(idatTag, length + 5);
        } while (scanLength > 0);
        // The Adler-32 trailer is big-endian (b << 16) + a and goes in a separate 4-byte IDAT
        // chunk.
        putInt(0, (b << 16) + a);
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        // pngLength holds the total PNG length in imageBuffer. The return value is the source
        // offset just past the last pixel consumed.
        pngLength = pngWritePos;
        return index;
    }

    private static Image createImage(byte[] data, int offset, int length) {
        // The offset argument is ignored, and decoding always starts at data[0]. This matches
        // buildPng, which writes its PNG from index 0.
        return Image.createImage(data, 0, length);
    }

    // Copies the pixels back into imageBuffer, mirrored as requested.
    private static void copyFrame(boolean flipX, boolean flipY) {
        // The output is in row order, so buildPng must not swap the dimensions. This clears the
        // flag that copyFrameRotated sets.
        frameTransposed = false;
        int step = 1;
        int lineStep = 0;
        // Pixels go back to the slot in imageBuffer where buildPng read them, and are taken from
        // the same relative offset in originalPixels.
        int dstIndex = backBufferOffset + copyLength;
        int srcIndex = copyLength;
        if (flipX) {
            step = -1;
            // Offsets are counted in pixels and multiplied by 4 when rgbaPixels marks RGBA data. With
            // flipX, each row is written right to left, starting from its last pixel.
            dstIndex += rgbaPixels ? (frameWidth - 1) << 2 : frameWidth - 1;
            if (!flipY) {
                // With flipX only, a row ends one pixel before its own start. Adding 2 × width
                // lands on the last pixel of the next row. For example, width 3 starting at 2 ends
                // at -1, and -1 + 6 = 5.
                lineStep = frameWidth << 1;
            }
        }
        if (flipY) {
            dstIndex += rgbaPixels ? (frameHeight - 1) * frameWidth << 2 : (frameHeight - 1) * frameWidth;
            if (!flipX) {
                // With flipY only, writing starts on the last row, and after each row the cursor
                // is one row past it. Subtracting 2 × width moves it to the start of the row
                // above.
                lineStep = -frameWidth << 1;
            }
        }
        // With both flips, the step of -1 walks the whole buffer backwards without a break, so
        // lineStep stays 0.
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                imageBuffer[dstIndex] = originalPixels[srcIndex];
                if (rgbaPixels) {
                    imageBuffer[dstIndex + 1] = originalPixels[srcIndex + 1];
                    imageBuffer[dstIndex + 2] = originalPixels[srcIndex + 2];
                    imageBuffer[dstIndex + 3] = originalPixels[srcIndex + 3];
                    dstIndex += step << 2;
                    srcIndex += 4;
                } else {
                    dstIndex += step;
                    srcIndex++;
                }
            }
            dstIndex += rgbaPixels ? lineStep << 2 : lineStep;
        }
    }

    // Copies the pixels back into imageBuffer transposed, mirrored as requested.
    private static void copyFrameRotated(boolean flipX, boolean flipY) {
        // The output is transposed, so buildPng must swap width and height for the next PNG built
        // from it.
        frameTransposed = true;
        // Each source pixel in a row moves down one column of the output, whose row width is
        // frameHeight. columnStep undoes the walk down the column and moves to the next column. For
        // example, with frameWidth 3 and frameHeight 2, the cursor moves +2, +2, +2, then -6 + 1.
        int rowStep = frameHeight;
        int columnStep = -frameWidth * frameHeight + 1;
        int dstIndex = backBufferOffset + copyLength;
        int srcIndex = copyLength;
        // Each combination of flips changes the starting corner and the signs of rowStep and
        // columnStep. All offsets scale by 4 for RGBA, just as in copyFrame.
        if (flipX && flipY) {
            rowStep = -frameHeight;
            columnStep = (frameHeight * frameWidth) - 1;
            dstIndex += rgbaPixels ? (frameWidth * frameHeight) - 1 << 2 : (frameWidth * frameHeight) - 1;
        } else if (flipX) {
            columnStep = (-frameHeight * frameWidth) - 1;
            dstIndex += rgbaPixels ? (frameHeight - 1) << 2 : frameHeight - 1;
        } else if (flipY) {
            columnStep = (frameHeight * frameWidth) + 1;
            rowStep = -frameHeight;
            dstIndex += rgbaPixels ? frameHeight * (frameWidth - 1) << 2 : frameHeight * (frameWidth - 1);
        }
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                imageBuffer[dstIndex] = originalPixels[srcIndex];
                if (rgbaPixels) {
                    imageBuffer[dstIndex + 1] = originalPixels[srcIndex + 1];
                    imageBuffer[dstIndex + 2] = originalPixels[srcIndex + 2];
                    imageBuffer[dstIndex + 3] = originalPixels[srcIndex + 3];
                    dstIndex += rowStep << 2;
                    srcIndex += 4;
                } else {
                    dstIndex += rowStep;
                    srcIndex++;
                }
            }
            dstIndex += rgbaPixels ? columnStep << 2 : columnStep;
        }
    }

    // A mode value of 15 ends the frame list of a handle.
    private static int findFrameIndex(int vHandleId, int mode) {
        // indexTable entries from index 1380 onward hold each handle's first position in frameModes and
        // imageCache. Mode 0 returns that first frame directly, without scanning.
        int nextIndex = indexTable[vHandleId + 1380];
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

    private static void loadSpriteGroup(int group) {
        // Group g owns image slots from indexTable[1353+g] up to, but not including,
        // indexTable[1354+g].
        int spriteStart = indexTable[group + 1353];
        if (!pageTablesLoaded) {
            try {
                openResource("p", 0L);
                // Counts are stored as unsigned bytes; adding 256 maps -1..-128 back to 255..128.
                int pageCount = resourceStream.readByte();
                if (pageCount < 0) {
                    pageCount += 256;
                }
                pageTables = new short[pageCount][];
                for (int i = 0; i < pageCount; i++) {
                    int lineCount = resourceStream.readByte();
                    if (lineCount < 0) {
                        lineCount += 256;
                    }
                    pageTables[i] = new short[lineCount];
                    // Index 0 of each page table is never read from the file and stays 0.
                    for (int j = 1; j < lineCount; j++) {
                        pageTables[i][j] = resourceStream.readShort();
                    }
                }
                pageTablesLoaded = true;
            } catch (Exception e) {
            }
        }
        // A group counts as loaded when its first slot is filled, so a group that failed partway
        // is not reloaded.
        if (imageCache[spriteStart] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            // decodeFrame returns the next free slot, which skips the slots its variants used.
            for (int slotIndex = spriteStart; slotIndex < indexTable[1353 + (group + 1)]; slotIndex = decodeFrame(slotIndex)) {
                tick(2, slotIndex);
            }
            closeStream();
        } catch (Exception e2) {
        }
    }

    private static void unloadSpriteGroup(int group) {
        for (int i = indexTable[group + 1353]; i < indexTable[1353 + (group + 1)]; i++) {
            imageCache[i] = null;
        }
    }

    private static int decodeFrame(int frame) {
        try {
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            pixelFormat = resourceStream.readUnsignedByte();
            // format 255 stores four bytes per pixel
            int dataSize = (pixelFormat == 255 ? frameWidth << 2 : frameWidth) * frameHeight;
            // Frame data is packed against the end of imageBuffer, leaving one spare byte, so the image
            // built from the front of the buffer can grow towards it. A frame larger than the
            // buffer makes this offset negative and the read fails.
            int bufPos = imageBuffer.length - dataSize - 1;
            readFully(bufPos, dataSize, imageBuffer);
            frameTransposed = false;
            backBufferOffset = bufPos;
            // keep an untouched copy for building the transformed variants
            for (int i3 = 0; i3 < dataSize; i3++) {
                originalPixels[i3] = imageBuffer[i3 + bufPos];
            }
            buildPng(bufPos);
            imageCache[frame] = createImage(imageBuffer, 0, pngLength);
            // Only the low four bits hold the variant count, so a frame has at most 15 extra
            // variants.
            int logicCount = resourceStream.readByte() & 15;
            if (logicCount > 0) {
                int[] logics = new int[logicCount];
                for (int i4 = 0; i4 < logicCount; i4++) {
                    logics[i4] = resourceStream.readByte();
                }
                for (int variantIndex = 0; variantIndex < logicCount; variantIndex++) {
                    int logic = logics[variantIndex];
                    // The original pixels are restored before each variant so the transforms do
                    // not stack.
                    for (int i6 = 0; i6 < copyLength; i6++) {
                        imageBuffer[i6 + backBufferOffset] = originalPixels[i6];
                    }
                    switch (logic) {
                        case 1:
                            copyFrameRotated(true, false);
                            break;
                        case 2:
                            copyFrame(true, true);
                            break;
                        case 3:
                            copyFrameRotated(false, true);
                            break;
                        case 4:
                            copyFrame(true, false);
                            break;
                        case 5:
                            copyFrame(false, true);
                            break;
                        case 6:
                            copyFrameRotated(false, false);
                            break;
                        case 7:
                            copyFrameRotated(true, true);
                            break;
                    }
                    buildPng(backBufferOffset);
                    // Each variant goes into the slot right after the current one, so a group's
                    // slots in indexTable must leave room for one entry per variant.
                    imageCache[frame + 1] = createImage(imageBuffer, 0, pngLength);
                    frameModes[frame] = logics[variantIndex];
                    frame++;
                }
                // The last slot of a variant run is marked 15 to end the run.
                frameModes[frame] = 15;
            }
        } catch (Exception e) {
        }
        // The return value is the first slot after this frame and its variants, which moves the
        // caller's loop forward.
        return frame + 1;
    }

    private static void drawClipped(int frame, int x, int y, int anchor, int w, int h, int width, int height) {
        // The box is positioned with anchor 17, which centres it on x and y.
        int x2 = x - offsetX(17, w);
        int y2 = y - offsetY(17, h);
        // The 176x208 bounds are the screen size; boxes that are fully off screen are dropped.
        if (x2 >= 176 || y2 >= 208 || x2 + w < 0 || y2 + h < 0) {
            return;
        }
        int nx1 = x2;
        int ny1 = y2;
        int nx2 = x2 + w;
        int ny2 = y2 + h;
        if (nx1 < clipX) {
            nx1 = clipX;
        }
        if (ny1 < clipY) {
            ny1 = clipY;
        }
        if (nx2 > clipX + clipW) {
            nx2 = clipX + clipW;
        }
        if (ny2 > clipY + clipH) {
            ny2 = clipY + clipH;
        }
        // The box is clipped to the current clip rectangle, and applyClip restores that rectangle
        // afterwards.
        graphics.setClip(nx1, ny1, nx2 - nx1, ny2 - ny1);
        drawFrame(frame, x2, y2 - height, 0, 0);
        applyClip();
    }

    private static void drawFrame(int frame, int x, int y, int anchor, int flip) {
        int w = getFrameWidth(frame);
        int h = getFrameHeight(frame);
        // These flip modes turn the frame by a quarter, so width and height swap before the anchor
        // offset is worked out.
        if (flip == 1 || flip == 3 || flip == 6 || flip == 7) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        int x2 = x - offsetX(anchor, w);
        int y2 = y - offsetY(anchor, h);
        int mode2 = findFrameIndex(frame, flip);
        graphics.drawImage(imageCache[mode2], x2, y2, 0);
    }

    private static void setSfxVolume(int volume) {
        if (sounds != null) {
            // Volume is scaled by 4 and capped at 255, so any volume of 64 or more gives full
            // gain.
            int v = volume << 2;
            if (v > 255) {
                v = 255;
            }
            for (int i = 0; i < 30; i++) {
                if (sounds[i] != null) {
                    sounds[i].setGain(v);
                }
            }
        }
        if (currentMediaSound != -1) {
            setMusicVolume(volume, indexTable[3126 + currentMediaSound]);
        }
    }

    private static void setMusicVolume(int volume, int playerIndex) {
        if (players == null || players[playerIndex] == null) {
            return;
        }
        // This maps 0..64 to about 0..75 percent; for example 64*100>>6 = 100, then 100*192>>8 =
        // 75.
        int v = ((((volume * 100) >> 6) * 192) >> 8);
        if (v > 100) {
            v = 100;
        } else if (v < 0) {
            v = 0;
        }
        try {
            volumeControl = (VolumeControl) players[playerIndex].getControl("VolumeControl");
            volumeControl.setLevel(v);
        } catch (Exception e) {
        }
    }

    private static void loadSound(int group) {
        // The sound tables are made once, the first time any group is loaded.
        if (!soundTablesReady) {
            soundGroupLoaded = new boolean[2];
            players = new Player[4];
            currentMediaSound = -1;
            sounds = new Sound[30];
            currentNokiaSound = -1;
            for (int i = 0; i < 2; i++) {
                soundGroupLoaded[i] = false;
            }
            soundTablesReady = true;
        }
        // A group already loaded is not loaded again.
        if (soundGroupLoaded[group]) {
            return;
        }
        short soundStart = indexTable[group + 3124];
        short soundCount2 = indexTable[group + 3122];
        // Reading starts at the byte offset of the group's first sound in file "s", and sounds
        // follow one after another.
        openResource("s", dataOffsets[soundStart + 5]);
        for (int i = soundStart; i < soundStart + soundCount2; i++) {
            tick(3, i);
            byte classId = dataBytes[i + 3875];
            int soundSize = dataOffsets[i + 99];
            short playerId = indexTable[i + 3126];
            byte[] data = new byte[soundSize];
            try {
                // The whole sound is read even when its class is not handled, so the stream stays
                // lined up with the next sound.
                readFully(0, soundSize, data);
                boolean createPlayer = false;
                String contentType = null;
                switch (classId) {
                    case 1:
                        createPlayer = true;
                        contentType = "audio/midi";
                        break;
                    case 2:
                        sounds[playerId] = new Sound(data, 1);
                        break;
                    case 3:
                        createPlayer = true;
                        contentType = "audio/x-wav";
                        break;
                    case 4:
                        createPlayer = true;
                        contentType = "audio/amr";
                        break;
                    case 9:
                        createPlayer = true;
                        contentType = "audio/mpeg";
                        break;
                    case 15:
                        createPlayer = true;
                        contentType = "audio/aac";
                        break;
                    case 16:
                        createPlayer = true;
                        contentType = "audio/mp4";
                        break;
                }
                if (createPlayer) {
                    players[playerId] = Manager.createPlayer(new ByteArrayInputStream(data, 0, soundSize), contentType);
                    // Prefetching at load time lets the sound start without delay when played.
                    players[playerId].prefetch();
                    players[playerId].addPlayerListener(playerListener);
                }
            } catch (Exception e) {
            }
        }
        closeStream();
        soundGroupLoaded[group] = true;
    }

    private static void playSound(int resourceType, int resourceIndex, int repeat) {
        byte classId = dataBytes[resourceType + 3875];
        if (settings[0] == 0 || classId == 0) {
            return;
        }
        // A lower priority request is ignored while the current one still has time to run, which
        // is repeat times its length; a repeat of 0 or less blocks it only for an endless loop.
        if (resourceIndex < soundPriority && (soundRepeat <= 0 || currentTime < soundStartTime + (soundRepeat * soundDuration))) {
            return;
        }
        // Only one sound plays at a time, so any playing sound is stopped first.
        stopAllSounds();
        soundStartTime = currentTime;
        soundPriority = resourceIndex;
        soundDuration = dataOffsets[resourceType + 52];
        soundRepeat = repeat;
        short playerId = indexTable[resourceType + 3126];
        if (classId == 1 || classId == 4 || classId == 3 || classId == 9 || classId == 16 || classId == 15) {
            if (currentMediaSound != -1) {
                stopSound(currentMediaSound);
            }
            try {
                setMusicVolume(settings[1], playerId);
                if (repeat != 1) {
                    if (repeat == 0) {
                        // A repeat of 0 means loop forever, which the Player API writes as -1.
                        repeat = -1;
                    }
                    players[playerId].setLoopCount(repeat);
                }
                players[playerId].setMediaTime(0L);
                players[playerId].start();
                // A short pause after start gives the player time to begin.
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            currentMediaSound = resourceType;
        }
        if (classId == 2) {
            if (currentNokiaSound != -1) {
                stopSound(currentNokiaSound);
            }
            try {
                sounds[playerId].play(repeat);
            } catch (Exception e2) {
            }
            currentNokiaSound = resourceType;
        }
    }

    private static void stopSound(int resourceType) {
        short playerId = indexTable[resourceType + 3126];
        byte classId = dataBytes[resourceType + 3875];
        // A sound is stopped only if it is the one tracked as playing; otherwise the call does
        // nothing.
        if ((classId == 1 || classId == 4 || classId == 3 || classId == 9 || classId == 16 || classId == 15) && resourceType == currentMediaSound) {
            soundStartTime = 0;
            soundPriority = 0;
            soundDuration = 0;
            currentMediaSound = -1;
            try {
                players[playerId].stop();
            } catch (Exception e) {
            }
        }
        if (classId == 2 && resourceType == currentNokiaSound) {
            soundStartTime = 0;
            soundPriority = 0;
            soundDuration = 0;
            currentNokiaSound = -1;
            try {
                sounds[playerId].stop();
            } catch (Exception e2) {
            }
        }
    }

    private static void stopSoundGroup(int group) {
        if (soundGroupLoaded[group]) {
            short soundStart = indexTable[group + 3124];
            short soundCount = indexTable[group + 3122];
            for (int i = soundStart; i < soundStart + soundCount; i++) {
                stopSound(i);
            }
        }
    }

    private static void stopAllSounds() {
        if (soundTablesReady) {
            for (int i = 0; i < 2; i++) {
                stopSoundGroup(i);
            }
        }
    }

    private static int offsetX(int resourceType, int index) {
        // Bit 1 centres the item horizontally and bit 8 aligns it right; without either it is left
        // aligned.
        return (resourceType & 1) != 0 ? index >> 1 : (resourceType & 8) != 0 ? index : 0;
    }

    private static int offsetY(int resourceType, int index) {
        // Bit 2 centres the item vertically and bit 32 aligns it to the bottom; without either it
        // is top aligned.
        return (resourceType & 2) != 0 ? index >> 1 : (resourceType & 32) != 0 ? index : 0;
    }

    private static void drawText(int i, String text, int x, int y, int align) {
        // Font ids of 3 and above are bitmap fonts, which need the anchor applied by hand.
        if ((i & 127) >= 3) {
            x -= offsetX(align, textWidth(i, text));
            y -= offsetY(align, getFontHeight(i));
        }
        Graphics target = graphics;
        int fontId = i & 127;
        // only change the font when the target, frame or font differs from last time
        if (lastGraphics != target || lastFontFrame != frameNumber || lastFontId != fontId) {
            lastGraphics = target;
            lastFontFrame = frameNumber;
            lastFontId = fontId;
            target.setFont(getFont(fontId));
        }
        int color = graphics.getColor();
        graphics.setColor(0);
        // Flag 1024 draws a black outline by drawing the text one pixel out in each of four
        // directions before the real text.
        if ((i & 1024) != 0) {
            if ((i & 127) >= 3) {
                drawString(i & 127, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, align);
            }
            if ((i & 127) >= 3) {
                drawString(i & 127, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, align);
            }
            if ((i & 127) >= 3) {
                drawString(i & 127, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, align);
            }
            if ((i & 127) >= 3) {
                drawString(i & 127, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, align);
            }
        }
        graphics.setColor(color);
        if ((i & 127) >= 3) {
            drawString(i & 127, text, x, y);
        } else {
            graphics.drawString(text, x, y, align);
        }
    }

    private static int textWidth(int i, String text) {
        if ((i & 127) >= 3) {
            String text2 = text;
            int resourceType = i & 127;
            int w = 0;
            for (int i3 = 0; i3 < text2.length(); i3++) {
                int glyphIndex = indexOfChar(resourceType, text2.charAt(i3));
                // The width of a bitmap font is the sum of the advance of each glyph, stored per
                // font from indexTable[30+id].
                w += dataBytes[0 + (indexTable[33 + (resourceType - 3)] + glyphIndex)];
            }
            return w;
        }
        Font drawFont = getFont(i);
        return drawFont.stringWidth(text);
    }

    private static Font getFont(int font) {
        switch (font & 127) {
            case 0:
                return boldSmallFont;
            case 1:
                return boldMediumFont;
            case 2:
                return boldLargeFont;
            case 16:
                return plainSmallFont;
            default:
                // Bitmap fonts draw themselves; the phone takes setFont(null) as the default font, the emulator needs it named.
                return Font.getDefaultFont();
        }
    }

    private static int getFontHeight(int resourceType) {
        if ((resourceType & 127) >= 3) {
            // Bitmap font heights are stored from dataBytes[3870] onward, indexed by id minus 3.
            return dataBytes[3870 + ((resourceType & 127) - 3)];
        }
        switch (resourceType & 127) {
            case 0:
                return boldSmallFont.getHeight();
            case 1:
                return boldMediumFont.getHeight();
            case 2:
                return boldLargeFont.getHeight();
            case 16:
                return plainSmallFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClip(int i, int y, int x, int height) {
        clipX = i;
        clipY = y;
        clipW = x;
        clipH = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x, int y1, int x2, int y, int x3, int y3) {
        int tmp;
        // The three vertices are sorted by y so that the top, middle and bottom rows are in order.
        if (y < y1) {
            tmp = y1;
            y1 = y;
            y = tmp;
            tmp = x2;
            x2 = x;
            x = tmp;
        }
        if (y3 < y) {
            tmp = y3;
            y3 = y;
            y = tmp;
            tmp = x3;
            x3 = x2;
            x2 = tmp;
        }
        if (y < y1) {
            tmp = y;
            y = y1;
            y1 = tmp;
            tmp = x2;
            x2 = x;
            x = tmp;
        }
        // A triangle that lies fully above or below the screen is skipped.
        if (y3 < 0 || y1 > 208) {
            return;
        }
        int topHeight = y - y1;
        int fullHeight = y3 - y1;
        int bottomHeight = y3 - y;
        int topSlope = 0;
        int y2 = 0;
        int bottomSlope = 0;
        if (topHeight != 0) {
            // Edge slopes are in 8.8 fixed point; a zero height leaves the slope at 0 to avoid
            // dividing by zero.
            topSlope = ((x2 - x) << 8) / topHeight;
        }
        if (fullHeight != 0) {
            y2 = ((x3 - x) << 8) / fullHeight;
        }
        if (bottomHeight != 0) {
            bottomSlope = ((x3 - x2) << 8) / bottomHeight;
        }
        int topOffset = 0;
        int longOffset = 0;
        for (int upperRow = y1; upperRow < y; upperRow++) {
            drawHLine(x + (topOffset >> 8), upperRow, x + (longOffset >> 8));
            topOffset += topSlope;
            longOffset += y2;
        }
        int bottomOffset = 0;
        for (int lowerRow = y; lowerRow < y3; lowerRow++) {
            drawHLine(x2 + (bottomOffset >> 8), lowerRow, x + (longOffset >> 8));
            bottomOffset += bottomSlope;
            longOffset += y2;
        }
    }

    private static void resetTiming() {
        frameNumber = 0;
        timestampCount = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        needsRedraw2 = false;
        currentTime = ((int) System.currentTimeMillis()) - clockOrigin;
        int i = 0;
        while (i < 4) {
            recentTimestamps[i] = 0;
            i++;
        }
        blinkPhase = true;
        lastBlinkTime = 0;
    }

    private static void updateTiming() {
        frameNumber++;
        baseTime = currentTime;
        realTime = ((int) System.currentTimeMillis()) - clockOrigin;
        int elapsed = realTime - baseTime;
        for (int i = 0; i < 3; i++) {
            recentTimestamps[i] = recentTimestamps[i + 1];
        }
        recentTimestamps[3] = realTime;
        if (timestampCount < 4) {
            timestampCount++;
        }
        if (timestampCount > 1) {
            // averageDelta is the mean frame time over up to the last four timestamps.
            averageDelta = (realTime - recentTimestamps[4 - timestampCount]) / (timestampCount - 1);
        } else {
            averageDelta = 0;
        }
        // advance by the average frame time, then pull a quarter of the way towards the real clock
        frameDelta = currentTime;
        currentTime += averageDelta;
        // The clock moves a quarter of the way to real time; for example a 40 ms lag closes by 10
        // ms.
        currentTime += (realTime - currentTime) >> 2;
        frameDelta = currentTime - frameDelta;
        // A jump of over a second, as after a pause, counts as a 10 ms step so the game does not
        // jump ahead.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame) {
            accumulatedTime += frameDelta;
        }
        if (currentTime - lastBlinkTime > 300) {
            blinkPhase = !blinkPhase;
            lastBlinkTime = currentTime;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", settings);
    }

    private static void tick(int resourceType, int index) {
        if (!initialized) {
            return;
        }
        updateTiming();
        // If the clock has gone backwards, the last tick time is moved back so the next check
        // fires.
        if (lastLoadFrame > currentTime) {
            lastLoadFrame = currentTime - 1000;
        }
        // During long loads the screen is given a frame at least every 200 ms.
        if (currentTime - lastLoadFrame > 200) {
            paintLoadingFrame();
            lastLoadFrame = currentTime;
        }
    }

    public final void hideNotify() {
        if (inIntro && !confirmOpen) {
            instance.keyPressed((-50) + indexTable[18]);
        }
        stopAllSounds();
        if (inGame) {
            returnToMenu();
        }
        paused = true;
    }

    public final void showNotify() {
        if (resourcesReady) {
            introShown = true;
        }
        resetKeys();
        needsRepaint = true;
        if (inIntro && !confirmOpen) {
            instance.keyPressed((-50) + indexTable[18]);
        }
        paused = false;
    }

    private static byte[] readRecord(String url) {
        RecordStore recordStore = null;
        byte[] buffer = null;
        try {
            // Opening with false does not create the store, so a missing store returns null.
            recordStore = RecordStore.openRecordStore(url, false);
            buffer = recordStore.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e2) {
        }
        return buffer;
    }

    private static boolean writeRecord(String url, byte[] bytes) {
        RecordStore recordStore = null;
        boolean result = true;
        try {
            recordStore = RecordStore.openRecordStore(url, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(bytes, 0, bytes.length);
            byte[] data = baos.toByteArray();
            // Only record 1 is used; it is added the first time and overwritten after that.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            result = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e2) {
        }
        return result;
    }

    private static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
    }

    private static void openResource(String url, long offset) {
        try {
            tick(4, (int) offset);
            closeStream();
            DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(url).toString()));
            // skip can return fewer bytes than asked for, so it repeats until the offset is
            // reached.
            while (offset > 0) {
                offset -= dataInputStream.skip(offset);
            }
            resourceStream = dataInputStream;
        } catch (Exception e) {
        }
    }

    private static void readFully(int off, int total, byte[] data) throws IOException {
        while (total > 0) {
            // If the stream ends early, read returns -1 and this loop never finishes.
            int bytesRead = resourceStream.read(data, off, total);
            total -= bytesRead;
            off += bytesRead;
        }
    }

    private static byte[] readBlock(int blockId, int position, int size, byte[] filter) {
        byte[] result = new byte[size];
        try {
            openResource(new StringBuffer().append("b").append(blockId).toString(), position);
            readFully(0, size, result);
            closeStream();
        } catch (IOException e) {
        }
        return result;
    }

    private static int[] readIntArray(int blockId, int position, int size, int[] filter) {
        int[] intArray = new int[size >> 2];
        byte[] block = readBlock(blockId, position, size, (byte[]) null);
        for (int i = 0; i < size; i += 4) {
            // Four bytes are joined big-endian into one int; size should be a multiple of 4.
            intArray[i >> 2] = ((((block[i] & 255) << 24) + ((block[i + 1] & 255) << 16)) + ((block[i + 2] & 255) << 8)) + (block[i + 3] & 255);
        }
        return intArray;
    }

    private static short[] readShortArray(int size, int flags, int id, short[] existing) {
        // The existing array is used again when it holds at least id/2 shorts.
        if (existing == null || existing.length < (id >> 1)) {
            existing = new short[id >> 1];
        }
        byte[] block = readBlock(size, flags, id, (byte[]) null);
        for (int i = 0; i < id; i += 2) {
            existing[i >> 1] = (short) ((((block[i] & 255) << 8) + (block[i + 1] & 255)));
        }
        return existing;
    }

    private static void clearStrings(int resourceType) {
        for (int i = indexTable[1347 + resourceType]; i < indexTable[1347 + (resourceType + 1)]; i++) {
            labels[i] = null;
        }
    }

    private static void loadTextGroup(int group) {
        // A loaded group is recognized by its first string being non-null; indexTable[1347 + g] to
        // [1348 + g] gives the string range of group g.
        if (labels[indexTable[group + 1347]] != null) {
            return;
        }
        try {
            openResource("l", dataOffsets[group + 0]);
            for (int index = indexTable[group + 1347]; index < indexTable[1347 + (group + 1)]; index++) {
                labels[index] = resourceStream.readUTF();
            }
            closeStream();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Only the first occurrence of the marker is replaced. "%1" would also match the start of
     * "%10".
     */
    private static String replaceParam(String text, String value, int index) {
        String marker = "%" + index;
        int pos;
        if ((pos = text.indexOf(marker)) == -1) {
            return text;
        }
        return text.substring(0, pos) + value + text.substring(pos + marker.length(), text.length());
    }

    /**
     * values[0] replaces %1, values[1] replaces %2, and so on.
     */
    private static String replaceParams(String text, String[] values) {
        for (int n = 0; n < values.length; n++) {
            text = replaceParam(text, values[n], n + 1);
        }
        return text;
    }

    private static void resetKeys() {
        keyQueueSize = 0;
        for (int n = 0; n < 110; n++) {
            keysDown[n] = false;
        }
    }

    // Key codes are shifted by 50 so that negative soft-key codes fit into the 110-entry table.
    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        boolean tooHigh;
        boolean tooLow;
        // Notify under the lock so a menu loop sleeping in lock.wait wakes as soon as any key
        // is pressed.
        synchronized (lock) {
            lock.notifyAll();
            tooHigh = keyCode + 50 >= 110;
            tooLow = keyCode < -50;
        }
        // Codes outside -50..59 would index outside keysDown after the shift, so they are dropped.
        if (tooHigh | tooLow) {
            return;
        }
        keyArrived = true;
        // The queue holds 20 entries; once 19 are pending it is cleared along with all held keys,
        // dropping unprocessed input instead of overflowing.
        if (keyQueueSize >= 19) {
            resetKeys();
        }
        keyCode += 50;
        keyQueueCodes[keyQueueSize] = keyCode;
        keyQueuePressed[keyQueueSize] = true;
        keyQueueSize++;
    }

    public final void keyReleased(int keyCode) {
        // keyReleased applies the same range check and overflow rule as keyPressed, but does not
        // update lastKeyTime or wake the sleeping loop.
        if ((keyCode + 50 >= 110) | (keyCode < -50)) {
            return;
        }
        keyArrived = true;
        if (keyQueueSize >= 19) {
            resetKeys();
        }
        keyCode += 50;
        keyQueueCodes[keyQueueSize] = keyCode;
        keyQueuePressed[keyQueueSize] = false;
        keyQueueSize++;
    }

    /**
     * Runs on the game thread and replays queued press and release events in order; the queue is
     * cleared at the end, so events added during the loop past keyQueueSize are lost.
     */
    private static void processKeys() {
        for (int n = 0; n < keyQueueSize; n++) {
            int key = keyQueueCodes[n];
            if (keyQueuePressed[n]) {
                keysDown[key] = true;
                if (textKeyMode != 0) {
                    if (textKeyMode == 0) {
                        continue;
                    }
                    boolean handled;
                    if ((textKeyMode & 1) == 1) {
                        if (keyMatches(key, 131086)) {
                            scrollByKey(4);
                            handled = true;
                        } else if (keyMatches(key, 131088)) {
                            scrollByKey(2);
                            handled = true;
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                    if (handled) {
                        continue;
                    }
                }
                // actionTaken is reset before handleNavigation, so that handleNavigation can set it to stop the
                // menu and game handling below.
                actionTaken = false;
                // Record the new key as the auto-repeat candidate, with its timer starting at the
                // current game time.
                repeatKey = key;
                repeatCount = 0;
                repeatBaseTime = currentTime;
                handleNavigation(key);
                if (!actionTaken) {
                    if (!inGame) {
                        if (!startRequested) {
                            if (confirmOpen) {
                                if (keyMatches(key, 262162)) {
                                    playSound(1, 128, 1);
                                    handleCommand(11, 1);
                                }
                                if (keyMatches(key, 43)) {
                                    playSound(1, 128, 1);
                                    handleCommand(12, 1);
                                }
                                if (keyMatches(key, 131086) && --dialogSelection < 0) {
                                    dialogSelection = 0;
                                }
                                if (keyMatches(key, 131088) && ++dialogSelection >= textPageCount - 1) {
                                    dialogSelection = textPageCount - 1;
                                }
                            } else if (inIntro) {
                                if (introShown && keyMatches(key, 327704)) {
                                    inIntro = false;
                                    clearStrings(1);
                                    enterMenu();
                                    resetKeys();
                                }
                            } else {
                                switch (menuType) {
                                    case 0:
                                    case 5:
                                        {
                                            int step = 0;
                                            if (keyMatches(key, 131086)) {
                                                step = -1;
                                                playSound(2, 128, 1);
                                            }
                                            if (keyMatches(key, 131088)) {
                                                step = 1;
                                                playSound(2, 128, 1);
                                            }
                                            // Move on, wrapping around, until an entry with a zero flag is reached.
                                            while (step != 0) {
                                                blinkPhase = true;
                                                lastBlinkTime = currentTime;
                                                // Moving past either end wraps to the other end of
                                                // the menu.
                                                if ((menuSelection += step) < 0) {
                                                    menuSelection = menuItemCount - 1;
                                                }
                                                if (menuSelection >= menuItemCount) {
                                                    menuSelection = 0;
                                                }
                                                // Stop only on an entry whose flag in indexTable is
                                                // zero; if no entry has a zero flag, this loop never
                                                // ends.
                                                if (indexTable[3259 + ((menuCommands[menuSelection] << 2) + 2)] == 0) {
                                                    step = 0;
                                                }
                                            }
                                            int item = menuCommands[menuSelection];
                                            if (!keyMatches(key, 262162) && !keyMatches(key, 131101) && !keyMatches(key, 131103)) {
                                                break;
                                            }
                                            int action = 1;
                                            if (keyMatches(key, 262162)) {
                                                playSound(1, 128, 1);
                                            } else if (keyMatches(key, 131101)) {
                                                action = 2;
                                            } else if (keyMatches(key, 131103)) {
                                                action = 3;
                                            }
                                            handleCommand(item, action);
                                            break;
                                        }
                                    case 2:
                                        {
                                            handleKeyCode(key);
                                            if (!keyMatches(key, 131086) && !keyMatches(key, 131088)) {
                                                // In-game menu keys skip the shared back-key
                                                // handling below.
                                                continue;
                                            }
                                            blinkPhase = true;
                                            lastBlinkTime = currentTime;
                                            continue;
                                        }
                                    default:
                                        break;
                                }
                                if (keyMatches(key, 43)) {
                                    playSound(0, 128, 1);
                                    if (menuDepth == 0) {
                                        if (sessionStarted) {
                                            handleCommand(8, 1);
                                        } else {
                                            handleCommand(5, 1);
                                        }
                                    } else {
                                        handleCommand(10, 1);
                                    }
                                }
                            }
                        }
                    } else {
                        handleKeyCode(key);
                    }
                }
            } else if (keysDown[key]) {
                keysDown[key] = false;
                actionTaken = false;
                if (!spritesLocked && spriteCount > 0) {
                    if (active && focusedSprite != -1) {
                        if (keyMatches(key, 262152)) {
                            activateWidget(focusedSprite, 0, 1);
                        } else if (focusedSprite != -1 && sprites[focusedSprite].kind == 1) {
                            if (keyMatches(key, 131076)) {
                                activateWidget(focusedSprite, 1, 1);
                            } else if (keyMatches(key, 131078)) {
                                activateWidget(focusedSprite, 2, 1);
                            }
                        }
                    }
                }
            }
        }
        keyQueueSize = 0;
    }

    // A binding below 65536 is a single key; otherwise the high 16 bits hold the number of keys
    // and the low 16 bits their offset in indexTable.
    private static boolean isKeyDown(int binding) {
        // Single-key bindings of 110 or more never match, because keysDown has only 110 entries.
        if (binding < 65536) {
            if (binding < 110) {
                return keysDown[binding];
            }
        } else {
            // Example: binding 0x30010 checks three keys, stored at indexTable[16], [17] and [18].
            for (int n = 0; n < binding >> 16; n++) {
                short key;
                if ((key = indexTable[(binding & 0xffff) + n]) < 110 && keysDown[key]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * key is the shifted code; a binding below 65536 must equal it exactly.
     */
    private static boolean keyMatches(int key, int binding) {
        if (binding < 65536) {
            if (key == binding) {
                return true;
            }
            return false;
        }
        for (int n = 0; n < binding >> 16; n++) {
            if (indexTable[(binding & 0xffff) + n] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * serviceRepaints blocks until paint has run; paintFinished tells the polling loops when it
     * finished.
     */
    private void requestRepaint() {
        paintFinished = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        lastFontId = -1;
        // paint only draws after requestRepaint, so system-triggered repaints leave the screen
        // unchanged.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        graphics = g;
        spritesDrawn = false;
        if (loadingPaint) {
            if (showLoadingBox) {
                String label = labels[18];
                // Add one to three dots, cycling with loadingDots.
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    label = label + ".";
                }
                loadingDots++;
                int textWidth;
                // The box is sized for the label with three dots plus a quarter margin, so it does
                // not change width as the dots cycle.
                int boxWidthPx = (textWidth = textWidth(0, labels[18] + "...")) + (textWidth >> 2);
                int height = boldSmallFont.getHeight();
                int top = 104 - (height >> 1) - height;
                graphics.setColor(0);
                // Dark offset rectangle drawn first acts as a drop shadow below the grey box.
                graphics.fillRect(88 - (boxWidthPx >> 1) - 1, top + 2, boxWidthPx, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(88 - (boxWidthPx >> 1), top, boxWidthPx, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(88 - (boxWidthPx >> 1), top, boxWidthPx, height << 1);
                drawText(0, label, 88 - (textWidth(0, labels[18] + "...") >> 1), 104, 36);
                showLoadingBox = false;
            } else {
                drawLoadingScreen();
            }
        } else if (!inGame) {
            renderFrame();
        } else {
            render();
        }
        drawWidgets();
        paintFinished = true;
    }

    /**
     * Blocks the calling thread until the loading frame has been painted; returns at once if a
     * paint is already in progress.
     */
    private static void paintLoadingFrame() {
        if (!paintFinished) {
            return;
        }
        needsRepaint = false;
        loadingPaint = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintFinished);
        loadingPaint = false;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        super(false);
        gameManager = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    public final void run() {
        initialized = false;
        paintFinished = true;
        textKeyMode = 0;
        startScroll(0, 0);
        scrollPos = 0;
        scrollDuration = 0;
        scrollStart = 0;
        currentText = null;
        try {
            openResource("i", 0L);
            // The "i" resource holds, in order, 3922 bytes of game data, 4675 shorts of index
            // table and 203 ints of data offsets; the read order must match this layout.
            dataBytes = new byte[3922];
            readFully(0, 3922, dataBytes);
            indexTable = new short[4675];
            for (int n = 0; n < 4675; n++) {
                indexTable[n] = resourceStream.readShort();
            }
            dataOffsets = new int[203];
            for (int n = 0; n < 203; n++) {
                dataOffsets[n] = resourceStream.readInt();
            }
            closeStream();
        } catch (IOException e) {}
        if (!initialized) {
            clockOrigin = (int) System.currentTimeMillis();
            currentTime = 0;
            realTime = 0;
            baseTime = 0;
            resetTiming();
            // Options are rebuilt whenever the stored record is missing or not exactly 4 bytes
            // long.
            if ((settings = readRecord("ropt")) == null || settings.length != 4) {
                settings = new byte[4];
                for (int n = 0; n < 4; n++) {
                    settings[n] = 0;
                }
                settings[0] = 1;
                settings[1] = 0;
            }
            // settings[1] is kept in savedVolume and then cleared for this session.
            settings[0] = 0;
            savedVolume = settings[1];
            settings[1] = 0;
            onOptionChanged(0);
            sprites = new Sprite[10];
            drawOrder = new int[10];
            spriteCount = 0;
            focusedSprite = -1;
            pendingSprite = -1;
            horizontalNav = false;
            spritesLocked = false;
            active = false;
            overlaySlots = new Overlay[10];
            overlayCount = 0;
            resetOverlays(true);
            inIntro = true;
            queuedMenu = -1;
            introShown = false;
            menuInitialized = false;
            activeIcon = -1;
            queuedPauseMenu = -1;
            selectedRowY = -1;
            confirmOpen = false;
            menuOpenTime = 0;
            activeSlot = 0;
            elapsed = 0;
            historyDepth = 0;
            activeSlotTime = 0;
            previousMenuId = -1;
            currentMenuId = -1;
            effectQueue = new int[7];
            bounds = new int[7];
            fillArray(effectQueue, -1);
            fillArray(bounds, -1);
            screenHistory = new int[16];
            defaultMargins = new int[4];
            // Fixed-point sine table (4096 = 1.0) with 512 entries, built by recurrence.
            short[] table = new short[512];
            // Seeds are the two previous samples scaled by 2^30, so the loop fills indices
            // 130..255, which lie one quarter past the peak stored at index 128.
            long previous = 1073741824L;
            long current = 1073660973L;
            table[128] = 4096;
            table[129] = 4095;
            for (int n = 2; n < 128; n++) {
                // Chebyshev recurrence sin(k+1) = 2cos(1)·sin(k) − sin(k−1) in 30-bit fixed point;
                // the multiplier is 2cos of one step, and the shift by 18 brings 2^30 down to the
                // 4096 scale.
                long next = (current * 2147321946L >> 30) - previous;
                table[n + 128 & 0x1ff] = (short) (next >> 18);
                previous = current;
                current = next;
            }
            // Mirror the first quarter into indices 256..384 by negation, so the table stays
            // antisymmetric around the zero crossing.
            for (int n = 127; n >= 0; n--) {
                table[384 - n & 0x1ff] = (short) -table[n + 128 & 0x1ff];
            }
            // Fill the remaining half as the negation of the first half; the mask 0x1ff keeps
            // every index inside the 512 entries.
            for (int n = 255; n > 0; n--) {
                table[n + 384 & 0x1ff] = (short) -table[n + 128 & 0x1ff];
            }
            sineTable = table;
            loadSpriteGroup(0);
            initState();
            itemLabels = new String[4];
            itemData = new int[76];
            clearPopups();
            saveData = null;
            saveDirty = false;
            cmaLength = 0;
            cmaLength = 468;
            gameStageMask = 0;
            // Sets bits 5 to 14, giving gameStageMask = 0x7FE0.
            for (int bit = 0; bit < 10; bit++) {
                gameStageMask |= 1 << bit + 5;
            }
            messageType = -1;
            sparkleShown = false;
            resetCounters();
            roundLost = false;
            profileNumber = 0;
            useProfile(1);
            miniGameWon = false;
            sceneNodes = null;
            layerOffsets = null;
            resetCounters();
            hudLift = 0;
            resetHints();
            activeAction = -1;
            hintHasTarget = false;
            actionTimer = 0;
            rankIndex = 0;
            saveChecked = false;
            pendingMenu = -1;
            resumeCareer = false;
            resumeCheckPending = true;
            nextMenuId = 0;
            progressLoaded = false;
            relayoutPending = false;
            musicPending = false;
            loadTextGroup(0);
            initialized = true;
            loadSound(0);
            resourcesReady = true;
        }
        sessionStarted = false;
        inGame = false;
        loadingPaint = false;
        needsRepaint = false;
        showLoadingBox = false;
        paused = false;
        enterMenu();
        resetKeys();
        while (gameThread != null) {
            sleepAllowed = false;
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    return;
                }
            }
            updateTiming();
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (textKeyMode != 0 && (textKeyMode & 1) != 0) {
                // Scroll speed is 48 units per unit of frameDelta, so the distance depends on the
                // frame time rather than the frame rate.
                if (isKeyDown(131086) && !isScrolling() && (scrollIndex > 0 || scrollPos > 0)) {
                    addScrollVelocity(-frameDelta * 48);
                }
                if (isKeyDown(131088) && !isScrolling() && scrollIndex < scrollLineCount - 1) {
                    addScrollVelocity(frameDelta * 48);
                }
            }
            // Scroll the view so that the focused widget stays 10 pixels inside it.
            if (followFocus && focusedSprite != -1 && !sprites[focusedSprite].fixedPosition) {
                int widget;
                int left = anchorX(widget = focusedSprite) + cameraTargetX;
                int top = anchorY(widget) + cameraTargetY;
                int width = sprites[widget].width;
                int height = sprites[widget].height;
                int dx = 0;
                int dy = 0;
                if (left + width + 10 > viewX + viewWidth) {
                    dx = viewX + viewWidth - left - width - 10;
                }
                if (top + height + 10 > viewY + viewHeight) {
                    dy = viewY + viewHeight - top - height - 10;
                }
                // The left and top checks come last and win, so a widget larger than the view is
                // aligned by its left and top edges.
                if (left - 10 < viewX) {
                    dx = viewX - left + 10;
                }
                if (top - 10 < viewY) {
                    dy = viewY - top + 10;
                }
                int targetX = cameraTargetX + dx;
                int targetY = cameraTargetY + dy;
                int clampedX;
                // Only the X target is clamped. The animation starts from the current interpolated
                // position, not the old target.
                if ((clampedX = clampX(targetX)) != cameraTargetX || targetY != cameraTargetY) {
                    cameraStartX = cameraX();
                    cameraStartY = cameraY();
                    cameraTargetX = clampedX;
                    cameraTargetY = targetY;
                    cameraMoveTime = currentTime;
                }
            }
            // Key auto-repeat: first after 400 ms, then every 100 ms.
            if (!isKeyDown(repeatKey)) {
                repeatKey = 0;
            } else {
                int held;
                // The first repeat needs over 400 ms held, later ones over 100 ms; repeatBaseTime
                // advances by the interval rather than being reset, so a slow frame fires every
                // overdue repeat in one pass instead of losing them.
                while ((held = currentTime - repeatBaseTime) > 400 && repeatCount < 1 || held > 100 && repeatCount >= 1) {
                    handleNavigation(repeatKey);
                    if (repeatCount < 1) {
                        repeatBaseTime += 400;
                    } else {
                        repeatBaseTime += 100;
                    }
                    repeatCount++;
                }
            }
            if (inGame) {
                boolean keepRunning;
                if (exitRequested) {
                    clearPopups();
                    releaseStage(-2);
                    keepRunning = false;
                } else {
                    if (musicRestartPending) {
                        if (musicTrack >= 0 && musicLoops == 0) {
                            int selection = musicTrack;
                            musicTrack = -1;
                            playMusic(selection, 0);
                        }
                        musicRestartPending = false;
                    }
                    runFrame(frameDelta);
                    needsRepaint = !exitRequested;
                    if (!exitRequested) {
                        keepRunning = true;
                    } else {
                        keepRunning = false;
                    }
                }
                if (!keepRunning) {
                    if (gameThread == null) {
                        return;
                    }
                    resetTiming();
                    sessionStarted = false;
                    inGame = false;
                    needsRepaint = false;
                    enterMenu();
                    resetKeys();
                }
            } else {
                boolean stayInMenu;
                if (inIntro) {
                    if (!introShown && !confirmOpen) {
                        loadCmaData();
                        initStage(2);
                        navigate(0, true);
                        introShown = true;
                    }
                    needsRepaint = true;
                    stayInMenu = true;
                } else if (startRequested) {
                    stayInMenu = false;
                } else {
                    // Keep the selection inside the visible window of menuVisibleRows rows.
                    while (menuScrollTop > menuSelection) {
                        menuScrollTop--;
                    }
                    while (menuScrollTop + menuVisibleRows <= menuSelection) {
                        menuScrollTop++;
                    }
                    updateScroll();
                    updateSelection();
                    needsRepaint = true;
                    stayInMenu = true;
                }
                if (!stayInMenu) {
                    if (gameThread == null) {
                        return;
                    }
                    needsRepaint = false;
                    inGame = true;
                    if (!sessionStarted) {
                        unloadSpriteGroup(1);
                        clearStrings(2);
                        pendingText = null;
                        resetTiming();
                        sessionStarted = true;
                        clearPopups();
                        startGame();
                        exitRequested = false;
                        navigate(2000, true);
                    } else if (caption != null) {
                        layoutText(savedLayoutId, savedTextFont, caption, savedTextWidth, savedTextHeight, false, savedTextCentered);
                        textBoxX = savedBoxX;
                        textBoxY = savedBoxY;
                        textBoxWidth = savedBoxWidth;
                        textBoxHeight = savedBoxHeight;
                        textOriginX = savedOriginX;
                        textOriginY = savedOriginY;
                        textKeyMode = savedTextKeyMode;
                    }
                    resetKeys();
                }
            }
            if (gameThread == null) {
                return;
            }
            startPendingMusic();
            if (needsRepaint) {
                instance.requestRepaint();
                // Keep yielding until the paint has finished and no key arrived while waiting, so
                // input seen during a paint is processed before the next frame is drawn.
                do {
                    keyArrived = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                } while (!paintFinished || keyArrived);
                needsRepaint = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e) {}
            }
            // Outside the game, sleep after 10 seconds without input until a key wakes the loop.
            if (!inGame & sleepAllowed & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        // The wait is bounded at 10 seconds, so the loop still runs even if no key
                        // notifies lock.
                        lock.wait(10000L);
                    } catch (Exception e) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        // Clearing gameThread is how the loop is stopped; it checks for null at several points and
        // returns.
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void returnToMenu() {
        stopAllSounds();
        inGame = false;
        enterMenu();
    }

    /**
     * While the splash is showing, the splash is shown instead of a menu; otherwise a running game
     * opens its pause menu (a pending one first) and the main menu is shown only before a game has
     * started.
     */
    private static void enterMenu() {
        if (inIntro) {
            loadTextGroup(1);
            settings[0] = 0;
            confirmAction(7);
            return;
        }
        startRequested = false;
        menuDepth = -1;
        if (sessionStarted) {
            if (queuedPauseMenu != -1) {
                pushMenu(queuedPauseMenu);
                queuedPauseMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadSound(1);
        loadTextGroup(2);
        if (!menuInitialized && !menuInitialized) {
            loadCmaData();
            releaseStage(2);
            menuInitialized = true;
        }
        pushMenu(0);
        if (queuedMenu != -1) {
            pushMenu(queuedMenu);
            queuedMenu = -1;
        }
    }

    /**
     * Entries whose record slot 1 equals 1 need confirming. The first call opens a confirmation
     * dialog and returns false. The command only runs when confirmOpen is already set, or the entry
     * needs no confirming.
     */
    private static boolean confirmAction(int i) {
        short arg = indexTable[3259 + ((i << 2) + 1)];
            if (!confirmOpen && arg == 1) {
                confirmOpen = true;
                selectedItem = i;
                // Remembers the animation target, so confirm (11) and cancel (12) can restore it
                // with setAnimTarget(savedTextKeyMode).
                savedTextKeyMode = textKeyMode;
                pendingText = replaceParam(labels[3], labels[indexTable[(3259 + ((i << 2) + 3))]], 1);
                openTextBox(7, "\026" + pendingText, 11, getHeaderHeight(), 154, ((208 - max(getFontHeight(4), 26)) - getHeaderHeight()), 0, 0, 15, false);
                setAnimTarget(-1, false);
                dialogSelection = 0;
                return false;
            }
        return true;
    }

    /**
     * Each command record is four shorts at indexTable[3259 + i*4]: type, argument, state, label index.
     * actionCode is the action code, where 1 activates and 2/3 step a setting up or down.
     */
    private static void handleCommand(int i, int actionCode) {
        short cmdType = (indexTable[3259 + (i << 2)]);
        short arg = (indexTable[3259 + ((i << 2) + 1)]);
        if (cmdType == 1) {
            if (actionCode == 1) {
                pushMenu(arg);
            }
        }
        if (cmdType == 4) {
            if (actionCode == 1) {
                // Type 4 flips a boolean option stored as 0/1.
                settings[arg] = (byte)(1 - settings[arg]);
                saveOptions();
                if (arg == 0) {
                    stopAllSounds();
                }
                onOptionChanged(arg);
            }
        }
        if (cmdType == 5) {
            if (actionCode == 1) {
                adjustSetting(arg, 100);
            }
            if (actionCode == 2) {
                adjustSetting(arg, 1);
            }
            if (actionCode == 3) {
                adjustSetting(arg, -1);
            }

            if (arg == 0) {
                if (settings[arg] == 0) {
                    stopAllSounds();
                }
            }
            saveOptions();
            onOptionChanged(arg);
        }

        if (cmdType == 2) {
            if (actionCode == 1) {
                if (confirmAction(i)) {
                    int cmdId = i;
                    if (cmdId == 8) {
                        startRequested = true;
                    }
                    if (cmdId != 5) {
                    } else {
                        gameManager.destroyApp(false);
                    }
                    if (cmdId == 10) {
                        popMenu();
                    }
                    if (cmdId != 11) {
                    } else {
                        // Confirming runs the command that opened the dialog, using selectedItem.
                        // confirmOpen is still true at that point, so confirmAction lets it through.
                        handleCommand(selectedItem, 1);
                        confirmOpen = false;
                        setAnimTarget(savedTextKeyMode, false);
                    }
                    if (cmdId != 12) {
                    } else {
                        confirmOpen = false;
                        setAnimTarget(savedTextKeyMode, false);
                    }
                    if (cmdId != 7) {
                    } else {
                        // Restores the volume saved in savedVolume. If that was 0, it falls back to
                        // 40, so enabling sound never leaves the volume silent.
                        settings[1] = savedVolume;
                        if (settings[1] == 0) {
                            settings[1] = (40);
                        }
                        settings[0] = 1;
                        setSfxVolume(settings[1]);
                    }
                }
            }
        }
        if (cmdType == 3) {
            if (actionCode == 1) {
                if (confirmAction(i)) {
                    int cmdId = i;
                    switch (cmdId) {
                    case 20:
                        setMode(0, 0);
                        startRequested = true;
                        return;
                    case 8:
                        startRequested = true;
                        relayoutPending = true;
                        musicRestartPending = true;
                        return;
                    case 27:
                        int screenId = peekHistory();
                        if (screenId == 2012 ||
                            screenId == 2013) {
                            shiftPhase = (7);
                            restartingDay = true;
                            startLevel();
                        }
                        if (screenId == 2032) {
                            currentMode = 10;
                            restartPending = true;
                            if (mode == 0) {
                                if (careerMode) {
                                    startGame((cellIndex / 10), true, 0, 0);
                                } else {
                                    startGame(0, false, cursorSlot, 0);
                                }
                            } else if (mode == 1) {
                                earlierCatches = 0;
                                roundIntroShown = false;
                                menuLocked = false;
                                loadLevel(careerMode
                                          ? (cellIndex / 10) : cursorSlot);
                            } else if (mode == 2) {
                                if (careerMode) {
                                    startLevel((cellIndex / 10), true, 0, 0);
                                } else {
                                    earlierServed = 0;
                                    startLevel(0, false, cursorSlot, 0);
                                }
                            }
                        }
                        startRequested = true;
                        return;
                    case 28:
                        // Cycles saveData[73] through 0, 1, 2. The switch is left only when the
                        // value wraps back to 0.
                        int next = ((saveData[73]
                                  + 1) % 3);
                        writeByte(73, next);
                        if (next == 0) {
                            navigate(2043, true);
                            startRequested = true;
                            break;
                        } else if (peekHistory() >= 2031 &&
                                   peekHistory() <= 2034 && !careerMode) {
                            pendingMenu = (9);
                        }

                        refreshPauseMenu();
                        return;
                    case 1:
                        careerMode = true;
                        startRequested = true;
                        resumeCareer = (false);
                        return;
                    case 22:
                        setMode(2, 0);
                        startRequested = true;
                        return;
                    case 21:
                        setMode(1, 0);
                        startRequested = true;
                        return;

                    case 9:
                        refreshPauseMenu();
                        return;
                    case 13:
                        resetStorage();
                        return;
                    case 29:
                        startRequested = true;
                        nextMenuId = ((2005));
                        break;
                    case 26:
                        resetFlags();
                        return;
                    }
                }
            }
        }
    }

    private static void refreshMenu() {
        // Each menu's record starts at indexTable[3173 + indexTable[id + 3246]]. Word 0 is the type, word 1
        // the icon, word 2 the item count, and words 3 onward are item ids, where -1 marks a
        // skipped slot.
        int i = menuStack[menuDepth];
        int base = indexTable[i + 3246];
        menuType = indexTable[3173 + base];
        activeIcon = indexTable[3173 + (base + 1)];
        menuItemCount = 0;
        menuScrollTop = 0;
        setAnimTarget(0, false);
        int rowHeight = getFontHeight(7);
        if (menuType == 5) {
            rowHeight = getLayoutSize(300, 0);
        }
        // Visible rows are the space between the menu header and the soft-key bar, divided by the
        // row height. Example: a 26-pixel bar and a 30-pixel header on the 208-pixel screen leave
        // 152 pixels, or 9 rows of 16.
        menuVisibleRows = ((((208 - max(getFontHeight(4), 26)) - getHeaderHeight()) / rowHeight));
        // Moves the scroll top until the selection (menuSelection) falls inside the window. This runs
        // before the loop below fills menuScrollTop.
        while (menuScrollTop > menuSelection) {
            menuScrollTop--;
        }
        while (menuScrollTop + menuVisibleRows <= menuSelection) {
            menuScrollTop++;
        }

        // Recomputed because the first value was only used for clamping the scroll position.
        if (menuType == 5) {
            menuVisibleRows = (((((208 - max(getFontHeight(4), 26)) - getHeaderHeight())) / getLayoutSize(300, 0)));
        } else {
            menuVisibleRows = ((208 - max(getFontHeight(4), 26)) - getHeaderHeight()) / getFontHeight(7);
        }

        if ((menuType == 0) || (menuType == 5)) {
            int firstEnabled = -1;
            for (int j = 3; j < indexTable[3173 + (base + 2)] + 3; j++) {
                short cmdId = (indexTable[3173 + (base +
                                                        j)]);
                if (cmdId != -1 &&
                    indexTable[3259 + ((cmdId << 2) + 2)] != 2) {
                    menuCommands[menuItemCount] = (cmdId);
                    if ((firstEnabled == -1) &&
                        indexTable[3259 + ((cmdId << 2) + 2)] == 0) {
                        firstEnabled = ((menuItemCount));
                    }
                    menuItemCount++;
                }
            }
            // If the remembered selection is not enabled (state 0), it jumps to the first enabled
            // item, when there is one.
            if (indexTable[3259 + ((menuCommands[menuSelection] << 2) + 2)] != 0 &&
                firstEnabled > -1) {
                menuSelection = (firstEnabled);
            }
        } else {
            if (menuType == 1) {
                String text = "";
                short sC = (indexTable[3173 + (base + 2)]);
                short labelId = (indexTable[3173 + (base + 3)]);
                switch (sC) {
                case 1:
                    text = labels[labelId];
                    if (i == 3) {
                        text += "\n\n" + labels[53];
                    }
                    break;
                }
                openTextBox(7, text, 11, getHeaderHeight(), 154, ((208 - max(getFontHeight(4), 26)) - getHeaderHeight()), 0, 0, 15, false);
                setAnimTarget(-1, false);
                menuItemCount++;
            } else if (menuType == 2) {
                int j = i;
                clearPopups();
                int screenId = 0;
                switch (j) {
                case 11:
                    screenId = 2042;
                    break;
                case 12:
                    screenId = 2041;
                    break;
                }
                if (screenId != 0) {
                    navigate(screenId, true);
                }
            }
        }
        menuOpenTime = currentTime;
        syncActiveSlot();
        resetWidgets();
        // Keeps the previous menu id in previousMenuId before currentMenuId takes the new one.
        previousMenuId = currentMenuId;
        currentMenuId = i;
        if (i == 0) {
            if (progressLoaded) {
                if (!inIntro) {
                    int screenId = 1000;
                    navigate(screenId, true);
                }
            }
        }
        updateSelection();
    }

    /**
     * menuStack and savedSelections hold five entries each, so nesting is limited to five levels. Each
     * level's selection is saved, so popMenu can restore it.
     */
    private static void pushMenu(int mi) {
        if (menuDepth >= 0) {
            savedSelections[menuDepth] = (menuSelection);
        }
        menuDepth++;
        {
            menuStack[menuDepth] = (mi);
        }
        menuSelection = 0;
        refreshMenu();
    }

    /**
     * Must not be called at the root level, since index -1 would be out of bounds.
     */
    private static void popMenu() {
        menuDepth--;
        menuSelection = (savedSelections[menuDepth]);
        refreshMenu();
    }

    private static void updateSelection() {
        if ((menuType == 0) || (menuType == 5)) {
            int rowHeight = getFontHeight(7);
            if (menuType == 5) {
                rowHeight = getLayoutSize(300, 0);
            }
            // Highlight y equals the header height plus the selection's offset within the visible
            // window.
            selectedRowY = ((getHeaderHeight() + ((menuSelection - menuScrollTop) * rowHeight)));
        } else {
            selectedRowY = -1;
        }
        if (confirmOpen) {
            selectedRowY = -1;
        }
    }

    private static void drawScrollArrows(boolean b, boolean down) {
        boolean showDown = down;
        boolean showUp = b;
        if (showLoadingBox) {
            return;
        }
        int i;
        int top;
        int bottom;
        // The arrow positions come from the arrow box only when sessionStarted and inGame are both set.
        // Otherwise they span the list area.
        if ((sessionStarted && (inGame || !sessionStarted))) {
            i = (textBoxX + ((textBoxWidth) / 2));
            top = (textBoxY);
            bottom = top + textBoxHeight;
        } else {
            i = ((176) / 2);
            if (menuType == 2) {
                top = (textBoxY);
                bottom = top + textBoxHeight;
            } else {
                top = getHeaderHeight();
                bottom = (208 - max(getFontHeight(4), 26));
            }
        }
        if (showUp) { drawFrame(4, i, top,
                                     32 | 1, 0);
        }
        if (showDown) { drawFrame(4, i, bottom,
                                     16 | 1, 2); }

    }

    private static int findKeyMapping(int i) {
        if (resourcesReady && softKeyIcons == null) {
            softKeyIcons = readShortArray(0, 7918, 68, (short[]) null);
        }
        return (-1);
    }

    /**
     * softKeyIcons holds (key, value) pairs and is loaded lazily. It returns the paired value, or -1
     * when resourcesReady is off or there is no match.
     */
    private static int lookupKeyMapping(int i) {
        {
            short mapped;
            search: {
                if (resourcesReady) {
                    if (softKeyIcons == null) {
                        softKeyIcons = readShortArray(0, 7918, 68, (short[]) null);
                    }
                    for (int j = 0; j <
                                 softKeyIcons.length; j += 2) {
                        if (softKeyIcons[j] == i) {
                            mapped = (softKeyIcons[j + 1]);
                            break search;
                        }
                    }
                }
                mapped = (-1);
            }
            if (mapped != -1) {
                return mapped;
            }
        }
        return (-1);
    }

    private static void drawSoftLabels(int leftIdx, int rightIdx) {

        if (showLoadingBox) {
            return;
        }

        int leftButtonIdx = -1;
        int rightButtonIdx = -1;

        // The upper half of a label id, if set, names the icon to draw instead of text
        if (leftIdx != -1 && (leftIdx >>
                              16) != 0) {
            // The stored icon number is offset by one, so a zero upper half means "no icon".
            leftButtonIdx = ((leftIdx >>
                                                    16) - 1);
        }
        if (rightIdx != -1 &&
            (rightIdx >> 16) != 0) {
            rightButtonIdx = ((rightIdx >>
                                                     16) - 1);
        }

        if (leftButtonIdx == -1) {
            leftButtonIdx = lookupKeyMapping(leftIdx & 0xffff);
        }
        if (rightButtonIdx == -1) {
            rightButtonIdx = lookupKeyMapping(rightIdx & 0xffff);
        }

        if (leftButtonIdx != -1) {
            findKeyMapping(leftIdx & 0xffff);
            drawFrame(leftButtonIdx, 1, 207, 32 |
                      4, 0);
            // A label drawn as an icon is cleared so its text is not drawn as well.
            leftIdx = -1;
        }
        if (rightButtonIdx != -1) {
            findKeyMapping(rightIdx & 0xffff);
            drawFrame(rightButtonIdx, 175,
                           207, 32 | 8, 0);
            rightIdx = -1;
        }

        int highlightColor = (0xFFD168);
        colorIndex = 0;
        graphics.setColor(highlightColor);

        {
            if (leftIdx != -1) {
                drawText(4, labels[leftIdx], 2, 207,
                             32 | 4);
            }
            if (rightIdx != -1) {
                drawText(4, labels[rightIdx],
                                              174,
                                              207, 32 | 8);
            }
        }
    }

    private static void renderFrame() {
        setClip(0, 0, (176), (208));

        if (confirmOpen) {
            drawMenuBackground();
            int i = textOriginY;
            graphics.setColor(0xFFD168);
            paintLayout(7, textOriginX, (i),
                              (scrollPos >> 10));
            drawScrollArrows(
                                  ((scrollIndex > 0) || (scrollPos > 0)),
                                  (scrollIndex < (scrollLineCount - 1)));
            {
                drawSoftLabels(1, 2);
            }
        } else if (inIntro) {
            if ((peekHistory() != 0)) {
                // While history is non-empty, the intro screen replays a key press derived from
                // indexTable[18] instead of drawing.
                instance.keyPressed((indexTable[18] - 50));
            } else {
                runFrame(frameDelta);

                render();
            }
            {
                drawSoftLabels(50, -1);
            }
        } else {
            sleepAllowed = true;
            drawMenuBackground();
            int softLabelIdx = -1;

            int y = getHeaderHeight();

            boolean b = false;
            boolean moreBelow = false;

            // The right soft key shows label 5 inside a submenu. At the root it shows 8 when
            // paused, else 7.
            int rightLabel = 7;
            if (menuDepth > 0) {
                rightLabel = 5;
            } else {
                if (sessionStarted) {
                    rightLabel = 8;
                }
            }

            switch (menuType) {
            case 0:
                for (int item = menuScrollTop; item <
                     menuItemCount && item - menuScrollTop < menuVisibleRows; item++) {
                    int textX = ((176) / 2);

                    int base = (menuCommands[item]
                              << 2);
                    short cmdType = (indexTable[3259 + (base)]);
                    short arg = (indexTable[3259 + (base +
                                                        1)]);
                    short state = (indexTable[3259 + (base +
                                                        2)]);
                    short labelId = (indexTable[3259 + (base +
                                                        3)]);
                    String rowText = labels[labelId];
                    int j = (0xFFD168);
                    if (cmdType == 4) {
                        rowText = rowText + " : ";
                        if (settings[arg] == 1) {
                            rowText = rowText + labels[9];
                        } else {
                            rowText = rowText + labels[10];
                        }
                    }
                    if (cmdType == 5) {
                        rowText = rowText + " : ";
                        int labelWidth = textWidth(7, rowText);
                        // Centres text plus the 44-pixel meter as a single block. The meter starts
                        // right after the text.
                        int meterX = (((176) / 2) -
                                 (((labelWidth + 44) >> 1))) + labelWidth;
                        textX = meterX - (labelWidth >> 1);
                        if (arg == 0) {
                            drawMeter(meterX, y, 44,
                                                      getFontHeight(7),
                                                      settings[1]);
                        } else {
                            drawMeter(meterX, y, 44,
                                                      getFontHeight(7),
                                                      settings[arg]);
                        }
                    }

                    if (state == 1) {
                        j = (0x555555);
                    } else if (item == menuSelection) {
                        j = (0xFFFFFF);
                        if (cmdType == 4) {
                            softLabelIdx = 6;
                        } else if (cmdType == 5) {
                            if (arg ==
                                0) {
                                // The soft-key label reflects whether the setting is currently on
                                // (10) or off (9).
                                softLabelIdx = ((settings[1] !=
                                       0) ? 10
                                      : 9);
                            } else {
                                softLabelIdx = ((settings[arg] !=
                                       0) ? 10
                                      : 9);
                            }
                        } else {
                            softLabelIdx = 4;
                        }
                    }

                    colorIndex = 0;
                    graphics.setColor(j);
                    drawText(7, rowText, textX,
                                                  y, 16 | 1);

                    if (cmdType == 5 || cmdType == 6) {
                        if (item == menuSelection) {
                            int labelWidth = textWidth(7, labels[indexTable[(3259 + (((base >> 2)
                                                                           << 2) +
                                                                       3))]] +
                                                         ((cmdType == 5) ? " : "
                                          : ""));
                            {
                                int rowY = y;
                                // The arrow span covers the text, plus the meter if there is one,
                                // plus 2 pixels of padding per side.
                                int w = labelWidth + ((cmdType == 5) ? 44 : 1);
                                w += 2 + 2;

                                // Selection arrows on both sides of the highlighted entry
                                if (!showLoadingBox) {
                                    int centerY = rowY + (getFontHeight(7) >> 1);
                                    int halfHeight = getFontHeight(7) >> 1;
                                    int halfWidth = w >> 1;
                                    int leftX = 88 - halfWidth;
                                    int rightX = halfWidth + 88;
                                    // The arrow size is forced to an odd value, so the triangle
                                    // tip sits on a whole pixel row.
                                    int arrowSize = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                                    int clamped = 0;
                                    if (leftX - arrowSize < 0) {
                                        leftX = arrowSize;
                                        clamped = 1;
                                    }
                                    if (rightX + arrowSize >= 176) {
                                        rightX = 176 - arrowSize;
                                        clamped = 1;
                                    }
                                    // Arrows pushed to the screen edge only show on the blink phase
                                    if (clamped == 0 || blinkPhase) {
                                        graphics.setColor(0xFFD168);
                                        fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowSize, centerY,
                                                leftX - 1, centerY + halfHeight);
                                        fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowSize, centerY,
                                                rightX + 1, centerY + halfHeight);
                                    }
                                }
                            }
                        }
                    }

                    y += getFontHeight(7);
                }

                if (menuScrollTop > 0) {
                    b = true;
                }
                if (menuScrollTop < menuItemCount - menuVisibleRows) {
                    moreBelow = true;
                }

                drawScrollArrows(b, moreBelow);
                drawSoftLabels(softLabelIdx,
                                      rightLabel);
                break;
            case 1:
                graphics.setColor(0xFFD168);
                paintLayout(7, 11, textBoxY, (scrollPos >> 10));
                drawScrollArrows(
                                      ((scrollIndex > 0) || (scrollPos > 0)),
                                      (scrollIndex < (scrollLineCount - 1)));
                drawSoftLabels(-1, rightLabel);
                break;
            case 2:
                runFrame(frameDelta);
                render();
                break;
            case 5:

                {
                    for (int i = menuScrollTop; i <
                         menuItemCount &&
                         i - menuScrollTop < menuVisibleRows; i++) {
                        int i3_a = (menuCommands[i] <<
                                              2);
                        short sA_a = (indexTable[3259 + (i3_a)]);
                        short sG_a = (indexTable[3259 +
                                                      (i3_a +
                                                       2)]);

                        if (sG_a != 1) {
                            if (i == menuSelection) {
                                if (sA_a == 4 ||
                                    sA_a ==
                                    5) {
                                    softLabelIdx = 6;
                                } else {
                                    softLabelIdx = 4;
                                }
                            }
                        }

                        dispatchEvent(1100, (i3_a >>
                                                               2),
                                              (176) / 2, y,
                                              0, 0);
                        y += getLayoutSize(300, 0);
                    }

                    if (menuScrollTop > 0) {
                        b = true;
                    }
                    if (menuScrollTop <
                        menuItemCount - menuVisibleRows) {
                        moreBelow = true;
                    }

                    drawScrollArrows(b, moreBelow);
                    drawSoftLabels(softLabelIdx,
                                          rightLabel);
                }
                break;
            }

        }
    }

    /**
     * Only setting 0 is handled. It drives settings[1] through 0..64 in steps of 8, and
     * settings[0] follows it as an on/off flag.
     */
    private static void adjustSetting(int i, int increment) {
        int maxVolume = 64;
        int stepSize = 8;
        if (i == 0) {
            byte b = (settings[1]);
            // Increment 100 is a toggle between silent and full volume.
            if (increment == 100) {
                if (settings[1] > 0) {
                    settings[1] = 0;
                } else {
                    settings[1] = ((byte) maxVolume);
                }
            } else if (increment > 0) {
                settings[1] += stepSize;
                // Stepping past 64 wraps to 0, and stepping below 0 wraps to 64, so the value
                // cycles.
                if (settings[1] > maxVolume) {
                    settings[1] = 0;
                }
            } else {
                settings[1] -= stepSize;
                if (settings[1] < 0) {
                    settings[1] = ((byte) maxVolume);
                }
            }
            if (settings[1] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
            }
            // onOptionChanged(1) runs only when the value crosses between zero and non-zero, not on
            // every step.
            if ((settings[1] == 0 && b != 0) ||
                (settings[1]
                     != 0 && b == 0)) {
                onOptionChanged(1);
            }
            setSfxVolume(settings[1]);
        }
    }

    private static void drawMeter(int startX, int startY, int width, int height, int value) {

        // Segment width is kept in 8.8 fixed point so eight segments fill the meter. Example:
        // width 44 gives 44*256/8 = 1408, or 5 pixels per segment.
        int i = ((width << 8) / 8);
        int segmentIndex = 0;

        while (segmentIndex < 8) {
            // Maps value 0..64 onto 0..8 lit segments. Example: value 40 gives (40*8)>>6 = 5, so
            // segments 0 to 4 are lit.
            if ((((value << 3) >> 6)) > segmentIndex) {
                graphics.setColor(0xFFC44D);
            } else {
                graphics.setColor(0x0);
            }

            // Each segment is one pixel narrower than its step, leaving a gap, and is inset one
            // pixel top and bottom.
            graphics.fillRect(startX + (segmentIndex * (i >> 8)),
                                            startY + 1, (i >> 8) -
                                            1, height - 2);

            segmentIndex++;
        }
    }

    private static void activateWidget(int i, int pending, int runMode) {
        // With runMode == 2, it first runs with mode 0, then continues as mode 1. Pending values other
        // than 0 end the loop at once.
        while (i != -1) {
            if (runMode == 2) {
                activateWidget(i, pending, 0);
                runMode = 1;
            } else {

                switch (pending) {
                case 0:
                    if (runMode == 0) {
                        triggerEvent((i), 1, true);
                    }
                    return;
                default:
                    return;
                }
            }
        }
    }

    private static void selectIfFocusable(int i) {
        if (sprites[i].focusable) {
            selectObject(i);
        }
    }

    /**
     * The focusInitialized guard makes this run at most once until the flag is cleared. forceFlush is
     * not read.
     */
    private static void initFocus(boolean forceFlush) {
        if (!focusInitialized) {
            focusInitialized = true;
            if (spriteCount > 0) {
                if (pendingSprite != -1) {
                    triggerEvent(pendingSprite, 9, false);
                    pendingSprite = (-1);
                }

                // A cached object is selected only when no animation phase is set (focusedSprite ==
                // -1).
                if (focusedSprite == -1) {
                    int spriteIndex = findSpriteById(0);
                    if ((spriteIndex != -1)) {
                        selectIfFocusable(spriteIndex);
                    }
                }
            }
        }
    }

    // Compares the inverse distances from a box centre to two other box centres
    private static int compareDistance(int x, int w, int x1, int w1, int x2, int w2, int ignored, int y, int h,
                                       int y1, int h1, int y2, int h2) {
        int dx1 = x + (w >> 1) - (x1 + (w1 >> 1)) < 0 ? -(x + (w >> 1) - (x1 + (w1 >> 1)))
                : x + (w >> 1) - (x1 + (w1 >> 1));
        int dx2 = x + (w >> 1) - (x2 + (w2 >> 1)) < 0 ? -(x + (w >> 1) - (x2 + (w2 >> 1)))
                : x + (w >> 1) - (x2 + (w2 >> 1));
        int dy1 = y + (h >> 1) - (y1 + (h1 >> 1)) < 0 ? -(y + (h >> 1) - (y1 + (h1 >> 1)))
                : y + (h >> 1) - (y1 + (h1 >> 1));
        int dy2 = y + (h >> 1) - (y2 + (h2 >> 1)) < 0 ? -(y + (h >> 1) - (y2 + (h2 >> 1)))
                : y + (h >> 1) - (y2 + (h2 >> 1));
        {
            // Weighs dx over squared distance, scaled by 65536, so the result shrinks with
            // distance. Example: dx=3, dy=4 gives (3<<16)/25 = 7864. Identical centres give a zero
            // divisor and throw ArithmeticException.
            int weight1 = (dx1 << 16) / (dx1 * dx1 + dy1 * dy1);
            int weight2 = (dx2 << 16) / (dx2 * dx2 + dy2 * dy2);
            {
                if (weight1 == weight2) {
                    return 0;
                }
                // A larger weight means the first box is nearer (or more horizontally aligned), so
                // it sorts first with -1.
                if (weight1 > weight2) {
                    return -1;
                }
                return 1;
            }
        }
    }

    // Keeps whichever of the current best and the new candidate lies nearer in the direction of movement.
    private static int chooseNeighbor(int dx, int dy, int x, int y, int width, int height, int candX, int candY,
            int candWidth, int candHeight, int candidate, int best) {
        // Candidates that do not extend past the current box in the direction of travel, or that
        // are not focusable, never replace the best choice.
        if (dx > 0 && candX + candWidth <= x + width || dx < 0 && candX >= x || dy > 0 && candY + candHeight <= y + height
                || dy < 0 && candY >= y || !sprites[candidate & 0xffffff].solid) {
            return best;
        }
        if (best == -1) {
            return candidate;
        }
        int current = focusedSprite;
        int currentX = screenX(current);
        int currentY = screenY(current);
        int currentWidth = sprites[current & 0xffffff].width;
        int currentHeight = sprites[current & 0xffffff].height;
        int candidateX = screenX(candidate);
        int candidateY = screenY(candidate);
        int candidateWidth = sprites[candidate & 0xffffff].width;
        int candidateHeight = sprites[candidate & 0xffffff].height;
        int bestX = screenX(best);
        int bestY = screenY(best);
        int bestWidth = sprites[best & 0xffffff].width;
        int bestHeight = sprites[best & 0xffffff].height;
        // With vertical-only navigation all x coordinates collapse to 0 and widths to 1, so only
        // vertical distance decides.
        if (verticalOnlyNav) {
            currentX = 0;
            candidateX = 0;
            bestX = 0;
            currentWidth = 1;
            candidateWidth = 1;
            bestWidth = 1;
        }
        boolean closer;
        // Purely horizontal moves compare along x with y as the secondary axis; vertical moves do
        // the reverse; diagonal moves never pick a new candidate.
        if (dy == 0) {
            closer = compareDistance(currentX, currentWidth, candidateX, candidateWidth, bestX, bestWidth, 0, currentY,
                    currentHeight, candidateY, candidateHeight, bestY, bestHeight) == -1;
        } else if (dx == 0) {
            closer = compareDistance(currentY, currentHeight, candidateY, candidateHeight, bestY, bestHeight, 0, currentX,
                    currentWidth, candidateX, candidateWidth, bestX, bestWidth) == -1;
        } else {
            closer = false;
        }
        if (closer) {
            return candidate;
        }
        return best;
    }

    private static void handleNavigation(int keys) {
        if (!spritesLocked && spriteCount > 0) {
            if (!active) {
                return;
            }
            // Remembered before any selection is made here, so the first key press only
            // establishes a selection and moving or activating waits for the next press.
            boolean hadSelection = focusedSprite != -1;
            if (focusInitialized && focusedSprite == -1) {
                selectObject(0);
            }
            if (!focusInitialized) {
                initFocus(true);
                if (focusedSprite == -1) {
                    selectIfFocusable(0);
                }
            }
            boolean activated = false;
            if (hadSelection) {
                if (keyMatches(keys, 262152)) {
                    activateWidget(focusedSprite, 0, 0);
                    activated = true;
                }
                if (!activated) {
                    int dx = 0;
                    int dy = 0;
                    // Horizontal steps are taken only while horizontalNav is set; vertical steps
                    // are always allowed.
                    if (keyMatches(keys, 131076) && horizontalNav) {
                        dx--;
                    }
                    if (keyMatches(keys, 131078) && horizontalNav) {
                        dx++;
                    }
                    if (keyMatches(keys, 131072)) {
                        dy--;
                    }
                    if (keyMatches(keys, 131074)) {
                        dy++;
                    }
                    if (dx != 0 || dy != 0) {
                        int best = -1;
                        int x;
                        int y;
                        int width;
                        int height;
                        if (focusedSprite != -1) {
                            x = screenX(focusedSprite);
                            y = screenY(focusedSprite);
                            width = sprites[focusedSprite].width;
                            height = sprites[focusedSprite].height;
                        } else {
                            x = 0;
                            y = 0;
                            height = 1;
                            width = 1;
                        }
                        // Every enabled sprite except the current one is offered as a candidate;
                        // the nearest in the key direction wins.
                        for (int i = 0; i < spriteCount; i++) {
                            if (i != focusedSprite && sprites[i].enabled) {
                                int candX = screenX(i);
                                int candY = screenY(i);
                                int candWidth = sprites[i].width;
                                int candHeight = sprites[i].height;
                                if (verticalOnlyNav) {
                                    best = chooseNeighbor(0, dy, 0, y, 1, height, 0, candY, 1, candHeight, i, best);
                                } else {
                                    best = chooseNeighbor(dx, dy, x, y, width, height, candX, candY, candWidth, candHeight, i, best);
                                }
                            }
                        }
                        // Only the low 24 bits are the sprite index; the high bits of a handle
                        // carry the vertical shift flags read by screenY.
                        if (best != -1) {
                            selectObject(best & 0xffffff);
                        }
                    }
                }
            }
            return;
        }
    }

    // Eased blend from one value to another over 400 ms, clamped to the range between them.
    private static int interpolate(int from, int to, int elapsed, int duration) {
        // A negative elapsed time means the motion has not begun yet, so the start value holds.
        if (elapsed < 0) {
            return from;
        }
        if (elapsed > 400) {
            return to;
        }
        // The easing curve is e = t*(2 - t/200) with t in ms: e(0)=0, e(200)=300, e(400)=400, so
        // motion starts fast and slows to a stop; the duration argument is not read and 400 is
        // fixed.
        int eased = elapsed * (-(elapsed << 8) / 400 + 512) >> 8;
        int value;
        // Integer rounding can push the blend just past either end, so the result is clamped to
        // lie between from and to whichever way round they are.
        if ((value = (from * (400 - eased) + to * eased) / 400) < (from < to ? from : to)) {
            value = from < to ? from : to;
        }
        if (value > (from > to ? from : to)) {
            value = from > to ? from : to;
        }
        return value;
    }

    private static int findSpriteById(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    // Moves the draw-order entry at the given position to the end, so it is drawn on top.
    private static void moveOrderToEnd(int i) {
        int temp = drawOrder[i];
        int end;
        // This loop only leaves end equal to spriteCount, the count of live entries, so the entry
        // goes just past the last live one.
        for (end = i + 1; end < spriteCount; end++) {}
        // Entries after position i slide down by one to fill the gap.
        for (int k = i; k < end - 1; k++) {
            drawOrder[k] = drawOrder[k + 1];
        }
        drawOrder[end - 1] = temp;
    }

    private static void resetWidgets() {
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite;
            (sprite = sprites[i]).values = null;
            sprite.eventTimes = null;
            sprites[i] = null;
        }
        // The count is zeroed before the loop below, so that loop never runs and no sprite gets
        // event 6 here.
        spriteCount = 0;
        focusedSprite = -1;
        if (spritesLocked) {
            for (int i = 0; i < spriteCount; i++) {
                triggerEvent(i, 6, false);
            }
        }
        spritesLocked = false;
        active = false;
        overlayCount = 0;
        horizontalNav = true;
        verticalOnlyNav = false;
        followSprite = false;
        viewX = 0;
        viewY = 0;
        viewWidth = 176;
        viewHeight = 208;
        cameraMoveTime = 0;
        cameraStartY = 0;
        cameraStartX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        followFocus = false;
        repeatKey = 0;
        // The sentinels make the first sprite's bounds replace them when the min and max are
        // taken.
        horizontalNav = true;
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
    }

    private static int anchorX(int index) {
        int width = sprites[index].width;
        // Anchor bit 4 measures from the left edge, 0x10 centres on x=88 (half of the 176-pixel
        // width), otherwise offsetX is measured back from the right edge.
        if ((sprites[index].anchor & 4) != 0) {
            return sprites[index].offsetX;
        }
        if ((sprites[index].anchor & 0x10) != 0) {
            return 88 + sprites[index].offsetX - (width >> 1);
        }
        return 176 - sprites[index].offsetX;
    }

    private static int anchorY(int index) {
        int height = sprites[index].height;
        // Anchor bit 1 measures from the top, 0x20 centres on y=104 (half of 208), otherwise
        // offsetY is measured up from the bottom edge.
        if ((sprites[index].anchor & 1) != 0) {
            return sprites[index].offsetY;
        }
        if ((sprites[index].anchor & 0x20) != 0) {
            return 104 + sprites[index].offsetY - (height >> 1);
        }
        return 208 - sprites[index].offsetY;
    }

    private static int screenX(int handle) {
        int index = handle & 0xffffff;
        // Sprites with fixedPosition ignore the camera offset and stay put on screen.
        if (!sprites[index].fixedPosition) {
            return anchorX(index) + cameraX();
        }
        return anchorX(index);
    }

    // The high bits of the handle shift the sprite up or down by four times the bounds height.
    private static int screenY(int handle) {
        int shift = 0;
        int range = boundsBottom - boundsTop;
        // Flag 0x1000000 shifts up by four times the bounds height and 0x2000000 down; if both are
        // set, the downward shift wins.
        if ((handle & 0x1000000) != 0) {
            shift = -range << 2;
        }
        if ((handle & 0x2000000) != 0) {
            shift = range << 2;
        }
        int index = handle & 0xffffff;
        if (!sprites[index].fixedPosition) {
            return anchorY(index) + cameraY() + shift;
        }
        return anchorY(index) + shift;
    }

    private static void selectObject(int objectId) {
        // Event 5 goes to the sprite losing selection and 4 to the one gaining it, only when the
        // selection really changes.
        if (focusedSprite != objectId) {
            triggerEvent(focusedSprite, 5, false);
            focusedSprite = objectId;
            triggerEvent(objectId, 4, false);
        }
        if (objectId != -1) {
            // The selected sprite is moved to the end of the draw order so it is painted last, on
            // top of the rest.
            for (int i = 0; i < spriteCount; i++) {
                if (drawOrder[i] == objectId) {
                    moveOrderToEnd(i);
                    return;
                }
            }
        }
    }

    private static void triggerEvent(int index, int event, boolean immediate) {
        // No events are handled while busy, or for index -1 (no selection).
        if (!spritesLocked && index >= 0) {
            // Disabled sprites still accept event 7; every other event is dropped for them.
            if (!sprites[index].enabled && event != 7) {
                return;
            }
            actionTaken = true;
            sprites[index].state = event;
            sprites[index].stateTime = currentTime;
            // eventTimes is indexed by event - 1, so event numbers start at 1 and the array must
            // hold at least as many entries as the highest event.
            sprites[index].eventTimes[event - 1] = currentTime;
            switch (event) {
                case 1:
                    if ((sprites[index].flags & 1) != 0) {
                        int id = sprites[index].id;
                        int found = findSpriteById(id);
                        if (found < -1 || sprites[found].enabled) {
                            // These three ids reset the scene and switch screens before the
                            // challenge-level handling below runs.
                            if (id == 268435456) {
                                resetWidgets();
                                handleCommand(11, 1);
                            } else if (id == 268435457) {
                                resetWidgets();
                                handleCommand(12, 1);
                            } else if (id == 268435458) {
                                resetWidgets();
                                handleCommand(10, 1);
                            }
                            if (popupMode != 1 && popupMode != 3) {
                                if (popupMode == 2) {
                                    // With no pair chosen there is no board cell to write.
                                    if (id != 0 && entryIndex >= 0) {
                                        int first = hotspots[entryIndex];
                                        int second = hotspots[entryIndex + 1];
                                        int piece = slotData[id * 7 + 5];
                                        addSlot(first, second, piece, 3);
                                        // Each board cell uses two adjacent ints from offset 15:
                                        // the piece value and a flag set to 1.
                                        stationRecords[second + 15] = piece;
                                        stationRecords[second + 16] = 1;
                                        pendingHeldItem = 0;
                                    }
                                    popHistory();
                                    return;
                                }
                                if (popupMode == 4) {
                                    updateSelection(id);
                                    popHistory();
                                }
                                break;
                            }
                            updateSelection(id);
                            popHistory();
                            return;
                        }
                    }
                    break;
                case 6:
                    return;
                case 9:
                case 10:
                    break;
                default:
                    return;
            }
            return;
        }
    }

    private static void drawWidgets() {
        // Only one draw per frame; the flag is set even when busy so later calls this frame also
        // skip.
        if (spritesDrawn) {
            return;
        }
        spritesDrawn = true;
        if (spritesLocked) {
            return;
        }
        // The caller's clip is saved so it can be put back once every sprite has been drawn.
        int clipX_1 = clipX;
        int clipY_1 = clipY;
        int clipW_1 = clipW;
        int clipH_1 = clipH;
        for (int i = 0; i < spriteCount; i++) {
            int index = drawOrder[i];
            int id = sprites[index].id;
            int x = screenX(index);
            int y = screenY(index);
            int width = sprites[index].width;
            int height = sprites[index].height;
            if (sprites[index].visible) {
                // Camera-relative sprites are clipped to the scrolling view area, fixed ones to
                // the whole 176x208 screen.
                if (!sprites[index].fixedPosition) {
                    setClip(viewX, viewY, viewWidth, viewHeight);
                } else {
                    setClip(0, 0, 176, 208);
                }
                switch (sprites[index].kind) {
                    case 0:
                        {
                            boolean targeting = focusedSprite == index;
                            focusedOption = focusedSprite == -1 ? -1 : sprites[focusedSprite].id;
                            if (id == 0) {
                                if (peekHistory() == 2013) {
                                    int ax = slotData[1];
                                    int ay = slotData[2];
                                    if (popupMode != 1 && popupMode != 3) {
                                        if (popupMode == 2) {
                                            layoutOptionBox(ax - 37 - 3, ay - 12 - 5, 3);
                                            drawOptionBox(true);
                                        }
                                    } else if (optionsInRow) {
                                        layoutOptionBox(ax - 37 - 3, ay - 12 - 5, 3);
                                        drawOptionBox(true);
                                    } else {
                                        layoutOptionBox(ax - 25 - 15, ay - 15, 1);
                                        drawOptionBox(true);
                                        layoutOptionBox(ax + 25 - 15, ay - 15, 1);
                                        drawOptionBox(true);
                                        layoutOptionBox(ax - 15, ay - 25 - 15, 1);
                                        drawOptionBox(true);
                                        layoutOptionBox(ax - 15, ay + 25 - 15, 1);
                                        drawOptionBox(true);
                                        if (id == 0) {
                                            drawFrame(1311, x - 5, y - 5, 20, 0);
                                            drawFrame(1313, x + width, y - 5, 20, 0);
                                            drawFrame(1312, x - 5, y + height, 20, 0);
                                            drawFrame(1314, x + width, y + height, 20, 0);
                                            // The four-int array holds the frame box grown by one
                                            // pixel on each side, then passed to the nine-patch
                                            // draw.
                                            scratchRect[0] = x - 1;
                                            scratchRect[1] = y - 1;
                                            scratchRect[2] = width + 2;
                                            scratchRect[3] = height + 2;
                                            drawNinePatch(1306, scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3]);
                                        }
                                    }
                                    if (popupMode != 4) {
                                        drawFrame(1301, ax, ay, 3, 0);
                                        // slot records are 7 ints long
                                        for (int slot = 0; slot < 35 && slotData[slot] != -1; slot += 7) {
                                            // With the first bar active, the fifth slot record
                                            // (slot / 7 == 4) is not drawn.
                                            if (focusedOption != 0 || slot / 7 != 4) {
                                                drawDish(slotData[slot + 5], slotData[slot + 1],
                                                        slotData[slot + 2] + (slotData[slot + 6] >> 12));
                                            }
                                        }
                                    } else {
                                        drawNinePatch(5, 71, y - 17, 35, 60);
                                        drawFrame(1350, 88, 104, 3, 0);
                                        drawText(7, labels[501], 88, 62, 33);
                                        // pendingHeldItem holds either one of two marker values or a piece
                                        // value in its low 20 bits.
                                        if (pendingHeldItem == 536870912) {
                                            drawFrame(1274, 88, 82, 3, 0);
                                        }
                                        if (pendingHeldItem == 268435456) {
                                            drawFrame(1273, 88, 82, 3, 0);
                                        }
                                        if ((pendingHeldItem & 0xfffff) != 0) {
                                            drawDish(pendingHeldItem, 88, 82);
                                        }
                                    }
                                }
                            }
                            if (targeting) {
                                if (popupMode != 4) {
                                    int dat = id * 7;
                                    // At challenge level 2 the target frame is drawn 2 pixels
                                    // higher.
                                    int adjust = popupMode == 2 ? -2 : 0;
                                    drawFrame(1300, slotData[dat + 1], slotData[dat + 2] + adjust, 3, 0);
                                    if (id == 0) {
                                        drawFrame(1301, slotData[1], slotData[2], 3, 0);
                                        if (optionsInRow && popupMode == 2) {
                                            break;
                                        }
                                        int cursorX = slotData[29];
                                        int cursorY = slotData[30];
                                        if (slotData[33] > 0) {
                                            drawDish(slotData[33], cursorX, cursorY + (slotData[34] >> 12));
                                        }
                                        break;
                                    }
                                    drawDish(slotData[dat + 5], slotData[dat + 1], slotData[dat + 2] + (slotData[dat + 6] >> 12));
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        setClip(clipX_1, clipY_1, clipW_1, clipH_1);
    }

    private static int cameraX() {
        // The camera eases from its start to its target over 400 ms counted from the time stored
        // in cameraMoveTime.
        return interpolate(cameraStartX, cameraTargetX, currentTime - cameraMoveTime, 400);
    }

    private static int cameraY() {
        return interpolate(cameraStartY, cameraTargetY, currentTime - cameraMoveTime, 400);
    }

    private static int clampX(int x) {
        if (!horizontalNav) {
            return cameraTargetX;
        }
        // When the bounds plus a 10-pixel margin fit inside the view at the target x, the target
        // is kept; otherwise only the overflowing side is pushed back into view.
        boolean leftfree = boundsLeft - 10 + cameraTargetX > viewX;
        boolean rightfree = boundsRight + 10 + cameraTargetX < viewX + viewWidth;
        if (leftfree && rightfree) {
            return cameraTargetX;
        }
        leftfree = boundsLeft - 10 + x > viewX;
        rightfree = boundsRight + 10 + x < viewX + viewWidth;
        if (leftfree && !rightfree) {
            x = viewX - boundsLeft + 10;
        }
        if (!leftfree && rightfree) {
            x = viewX + viewWidth - boundsRight - 10;
        }
        return x;
    }

    private static boolean isScrolling() {
        // True while the scroll animation is still running, i.e. the time is up only once its
        // duration has passed.
        if (scrollStartTime + scrollDuration > currentTime) {
            return true;
        }
        return false;
    }

    private static void startScroll(int duration, int distance) {
        scrollStart = scrollPos;
        scrollStartTime = currentTime;
        scrollDistance = distance;
        scrollDuration = duration;
        scrollVelocity = 0;
    }

    private static void addScrollVelocity(int amount) {
        scrollVelocity += amount;
        // A fling replaces any fixed-distance scroll, so the distance is cleared.
        scrollDistance = 0;
    }

    private static void clampScroll() {
        if (scrollPos < 0) {
            scrollPos = 0;
            return;
        }
        // Scroll positions are in 1/1024 units of the queue values, so the last queued value,
        // shifted left by 10, is the upper limit; scrollLineCount must be at least 1.
        if (scrollPos > lineTops[scrollLineCount - 1] << 10) {
            scrollPos = lineTops[scrollLineCount - 1] << 10;
        }
    }

    private static void updateScroll() {
        if (currentText == null) {
            return;
        }
        // With duration 0 this branch is skipped, which also avoids a division by zero.
        if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
            // ease in and out around the middle of the scroll duration
            int half = scrollDuration >> 1;
            int elapsed = currentTime - scrollStartTime;
            int fromMiddle = elapsed - half;
            int distance = fromMiddle < 0 ? -fromMiddle : fromMiddle;
            int remaining = half - distance;
            // Example with duration 400: half=200, at 100 ms remaining=100, eased=50, offset=-150,
            // progress=50; at 200 ms progress=200; at 300 ms progress=350.
            int eased = remaining * remaining / half;
            int offset = half - eased;
            if (fromMiddle < 0) {
                offset = -offset;
            }
            int progress = offset + half;
            // progress runs from 0 to the duration, so the position moves from scrollStart to
            // scrollStart + scrollDistance.
            scrollPos = scrollStart + progress * scrollDistance / scrollDuration;
            return;
        }
        if (scrollVelocity != 0) {
            frictionTime += frameDelta;
            // apply friction in 10 ms steps
            while (frictionTime > 10) {
                scrollStart = scrollPos += scrollVelocity;
                // Each step keeps 920/1024 (about 90%) of the velocity; below 10 in size it stops.
                if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                clampScroll();
                frictionTime -= 10;
            }
        } else {
            scrollPos = scrollStart + scrollDistance;
        }
        clampScroll();
        for (int i = 0; i < scrollLineCount; i++) {
            // Reads lineTops[i + 1], so the queue must hold a value beyond the last counted
            // entry; the index found is the entry whose range holds the current position.
            if (lineTops[i] <= scrollPos >> 10 && lineTops[i + 1] > scrollPos >> 10) {
                scrollIndex = i;
                return;
            }
        }
    }

    private static void setAnimTarget(int target, boolean rewind) {
        if (rewind) {
            savedTextKeyMode = target;
        }
        textKeyMode = target;
    }

    /**
     * Lays out text into three tables: word runs and style changes in layoutCmds, line tops in
     * lineTops, embedded images in layoutImages. Widths are in pixels; maxHeight only affects the last
     * scrollable start line. The text must not end inside a tag, because the tag scanner reads up
     * to ':' without a bound check.
     */
    private static void layoutText(int id, int font, String text, int maxWidth, int maxHeight, boolean save, boolean centered) {
        scrollIndex = 0;
        textLineCount = 0;
        // Scrolling is stopped and reset before the tables are rebuilt, so a running scroll never
        // reads half-built line offsets.
        stopScroll();
        scrollPos = 0;
        startScroll(0, 0);
        // Truncating to int is enough here, since only differences of a few hundred milliseconds
        // are compared.
        int lastPaint = (int) System.currentTimeMillis();
        layoutReady = false;
        if (save) {
            savedLayoutId = id;
            savedTextFont = font;
            savedTextWidth = maxWidth;
            savedTextHeight = maxHeight;
            caption = text;
            savedTextCentered = centered;
        }
        layoutId = id;
        // layoutReady stays false until the end of the layout, so paintLayout draws nothing while
        // the tables are inconsistent.
        currentText = null;
        currentText = text;
        textViewHeight = maxHeight;
        cmdLength = 0;
        scrollLineCount = 0;
        contentWidth = 0;
        int cmdCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(font);
        int spaceWidth = textWidth(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        // Line 0 always starts at y 0, so lineTops holds lineCount entries with the first
        // fixed.
        lineTops[0] = 0;
        int lineCount = 1;
        int x = 0;
        int rightEdge = maxWidth;
        int imageCmdCount = 0;
        int leftMargin = 0;
        int rightMargin = maxWidth;
        // imageBottom is the lowest y taken by a floating image; -1 means none, and while lineY is
        // at or above it the margins stay narrowed.
        int imageBottom = -1;
        int lineImageStart = 0;
        int alignImageStart = 0;
        int wordWidth = 0;
        int lineCmdStart = 0;
        boolean alignChanged = false;
        int alignCmdStart = 0;
        int segmentStart = 0;
        int lineEnd = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // keep the loading screen alive during long layouts
            if ((!sessionStarted || !inGame && sessionStarted) && (int) (System.currentTimeMillis() - lastPaint) > 250) {
                showLoadingBox = true;
                paintLoadingFrame();
                lastPaint = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            boolean newLine = false;
            boolean lineBreak = false;
            switch (ch) {
                case '\n':
                    // A hard break below a floating image pushes the next line under the image.
                    // For example, an image bottom of 40 with lineHeight 12 sets lineY to at least
                    // 28, so after adding lineHeight the next line starts at 40.
                    if (lineY < imageBottom - lineHeight) {
                        lineY = imageBottom - lineHeight;
                    }
                    imageBottom = -1;
                    newLine = true;
                    lineBreak = true;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        // tags carry a decimal argument terminated by ':'
                        int tagStart = pos - 1;
                        int value = 0;
                        // Digits are read as ASCII, '0' being 48, so "12:" gives 12. Any other
                        // character before ':' still feeds the sum.
                        for (; text.charAt(pos) != ':'; pos++) {
                            value = value * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                // Colour changes are stored as -(value + 16384), so that they sort
                                // below every font change. paintLayout tells them apart by
                                // comparing against 16383.
                                layoutCmds[cmdCount++] = (short) -(value + 1 + 16383);
                                break;
                            }
                            // Font changes are stored as -(value + 1), so that style 0 is still
                            // negative and never mistaken for a text run start.
                            layoutCmds[cmdCount++] = (short) -(value + 1);
                            spaceWidth = textWidth(font = fontForStyle(value), " ");
                            fontHeight = getFontHeight(font);
                            // A font change at the start of a segment resets the line height, so a
                            // smaller font does not inherit the previous line's height.
                            if (x == segmentStart) {
                                lineHeight = fontHeight;
                            }
                            break;
                        }
                        // The packed size holds the width in the high 16 bits and the height in
                        // the low 16 bits.
                        int size = packSlotInfo(value);
                        int imageWidth = size >> 16 & 0xffff;
                        int imageHeight = size & 0xffff;
                        if (ch == '\u0019') {
                            itemX = x;
                            // An inline image that overflows wraps by rewinding to its tag. It
                            // only does so if the image could fit on an empty line; otherwise it
                            // is placed anyway, so the layout cannot loop forever.
                            if ((x += imageWidth) > rightEdge && maxWidth >= imageWidth) {
                                pos = tagStart;
                                newLine = true;
                                break;
                            }
                            layoutImages[imageCmdCount++] = (short) value;
                            layoutImages[imageCmdCount++] = (short) itemX;
                            layoutImages[imageCmdCount++] = (short) lineY;
                            layoutImages[imageCmdCount++] = (short) imageHeight;
                            if (lineHeight < imageHeight) {
                                lineHeight = imageHeight;
                            }
                            lineEnd = x;
                            if (pos == length) {
                                newLine = true;
                            }
                            break;
                        }
                        if (x == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    leftMargin = imageWidth;
                                    x = imageWidth;
                                    break;
                                case 1:
                                    {
                                        int imageLeft = maxWidth - imageWidth;
                                        itemX = imageLeft;
                                        rightMargin = imageLeft;
                                        rightEdge = imageLeft;
                                        break;
                                    }
                                case 2:
                                    itemX = (maxWidth - imageWidth) / 2;
                                    lineHeight = imageHeight;
                                    newLine = true;
                                    lineBreak = true;
                                    // A centred block image takes up whole lines. Extra line
                                    // starts are added every fontHeight below its top so that
                                    // scrolling can stop inside it.
                                    for (int offset = fontHeight; offset < imageHeight; offset += fontHeight) {
                                        lineTops[lineCount] = (short) (lineY + offset);
                                        lineCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            segmentStart = x;
                            imageBottom = lineY + imageHeight + 2;
                            layoutImages[imageCmdCount++] = (short) value;
                            layoutImages[imageCmdCount++] = (short) itemX;
                            layoutImages[imageCmdCount++] = (short) lineY;
                            layoutImages[imageCmdCount++] = (short) imageHeight;
                            lineImageStart = imageCmdCount;
                            alignImageStart = imageCmdCount;
                            break;
                        }
                        newLine = true;
                        lineBreak = true;
                        pos = tagStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    nextAlign = ch - 20;
                    // Changing from right to left alignment in centred text, or leaving centred
                    // alignment, after content has been placed forces a new line, because the two
                    // segments cannot share the rest of the line.
                    if (centered && align == 1 && nextAlign == 0 && x > segmentStart) {
                        newLine = true;
                    }
                    if (align == 2 && nextAlign != 2 && x > segmentStart) {
                        newLine = true;
                    }
                    break;
                case '\u0017':
                case '\u0018':
                case '\u001a':
                    break;
                case '\t':
                case ' ':
                    if (x > segmentStart) {
                        x += spaceWidth;
                    }
                    // Runs of spaces collapse into a single spaceWidth, and a space at the start
                    // of a segment adds no width.
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastBreak = -1;
                        int available = rightEdge - x;
                        boolean breakAfter = false;
                        int fullWidth = rightMargin - leftMargin;
                        // A scan to pos == length is allowed; next is -1 there and counts as a
                        // break, so the last word is measured.
                        for (; pos <= length; pos++) {
                            int next;
                            if ((next = pos == length ? -1 : (int) text.charAt(pos)) == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int width;
                                if ((width = textWidth(font, text.substring(wordStart, pos))) > available) {
                                    if (lastBreak >= 0) {
                                        pos = lastBreak;
                                        // After wrapping at an earlier break, breakAfter ends the
                                        // line once this word is placed. It only does so when the
                                        // rest of the text would fit on a fresh line.
                                        if (next == 32 && width - wordWidth < fullWidth) {
                                            breakAfter = true;
                                        }
                                        break;
                                    }
                                    // A word that would fit on a full line but not in the space
                                    // left moves to the next line unbroken.
                                    if (available < fullWidth && width < fullWidth) {
                                        pos = wordStart;
                                        newLine = true;
                                        break;
                                    }
                                    // the word alone is too wide: split it where it stops fitting
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int fitWidth = partWidth = textWidth(font, text.substring(wordStart, pos));
                                    // The loop grows the prefix until it reaches the available
                                    // width. The later pos-- keeps the last prefix that still fit.
                                    for (; partWidth < available; partWidth = textWidth(font, text.substring(wordStart, pos))) {
                                        pos++;
                                        fitWidth = partWidth;
                                    }
                                    wordWidth = fitWidth;
                                    // If not even one character fits, wrap when a full line would
                                    // take it. Otherwise one character is forced in, so the layout
                                    // always makes progress.
                                    if (wordStart == --pos) {
                                        if (partWidth < fullWidth) {
                                            newLine = true;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = textWidth(font, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                lastBreak = pos;
                                wordWidth = width;
                                if (next != 32) {
                                    // Trailing spaces before a tag or newline are trimmed, so they
                                    // do not count toward the run's width or the right alignment.
                                    for (; text.charAt(pos - 1) == ' '; pos--) {}
                                    wordWidth = pos > wordStart ? textWidth(font, text.substring(wordStart, pos)) : 0;
                                    break;
                                }
                            }
                        }
                        if (!newLine) {
                            itemX = x;
                            lineEnd = x += wordWidth;
                            layoutCmds[cmdCount++] = (short) wordStart;
                            layoutCmds[cmdCount++] = (short) (pos - wordStart);
                            layoutCmds[cmdCount++] = (short) itemX;
                            layoutCmds[cmdCount++] = (short) lineY;
                            layoutCmds[cmdCount++] = (short) wordWidth;
                            layoutCmds[cmdCount++] = (short) fontHeight;
                            if (breakAfter) {
                                newLine = true;
                            }
                            if (lineHeight < fontHeight) {
                                lineHeight = fontHeight;
                            }
                        }
                        break;
                    }
            }
            // The end of the text always closes the current line, so its alignment and vertical
            // centring are applied.
            if (pos == length) {
                newLine = true;
            }
            if (alignChanged || newLine) {
                if (contentWidth < x) {
                    contentWidth = x;
                }
                if (align != 0) {
                    // shift the finished segment right or to the centre
                    int shift = rightEdge - lineEnd;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    // Style entries are single negative shorts and text runs are 6 shorts. The
                    // walk steps accordingly, and only the x field at offset 2 is moved.
                    while (alignCmdStart < cmdCount) {
                        if (layoutCmds[alignCmdStart] >= 0) {
                            layoutCmds[alignCmdStart + 2] += shift;
                            alignCmdStart += 6;
                            continue;
                        }
                        alignCmdStart++;
                    }
                    for (; alignImageStart < imageCmdCount; alignImageStart += 4) {
                        layoutImages[alignImageStart + 1] += shift;
                    }
                    // After a right-aligned segment the available space ends where that segment
                    // begins, so following text cannot overlap it.
                    if (align == 1) {
                        contentWidth = rightEdge;
                        x = segmentStart;
                        rightEdge = segmentStart + shift;
                    } else if (nextAlign == 1) {
                        x = lineEnd;
                    } else {
                        x = segmentStart;
                        rightEdge -= lineEnd;
                    }
                } else {
                    alignCmdStart = cmdCount;
                    alignImageStart = imageCmdCount;
                }
                segmentStart = x;
                alignChanged = false;
                align = nextAlign;
            }
            if (newLine) {
                // centre every item of the line vertically
                while (lineCmdStart < cmdCount) {
                    if (layoutCmds[lineCmdStart] >= 0) {
                        // Each run is moved down by half the difference between the line height
                        // and its own height. For example, a 10 px run on a 16 px line moves down
                        // 3.
                        layoutCmds[lineCmdStart + 3] += (lineHeight - layoutCmds[lineCmdStart + 5]) / 2;
                        lineCmdStart += 6;
                        continue;
                    }
                    lineCmdStart++;
                }
                for (; lineImageStart < imageCmdCount; lineImageStart += 4) {
                    layoutImages[lineImageStart + 2] += (lineHeight - layoutImages[lineImageStart + 3]) / 2;
                }
                lineY += lineHeight;
                lineHeight = fontHeight;
                // Once the line passes the floating image the full width is restored; until then
                // lines start from the image's margins.
                if (lineY > imageBottom) {
                    x = 0;
                    rightEdge = maxWidth;
                    leftMargin = 0;
                    rightMargin = maxWidth;
                } else {
                    x = leftMargin;
                    rightEdge = rightMargin;
                }
                segmentStart = x;
                lineEnd = x;
                lineTops[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        // Empty lines are added until the text clears the last floating image, so the content
        // height covers it.
        while (lineY <= imageBottom) {
            lineY += fontHeight;
            lineTops[lineCount] = (short) lineY;
            lineCount++;
        }
        contentHeight = lineY;
        cmdLength = cmdCount;
        imageCmdLength = imageCmdCount;
        textLineCount = lineCount;
        // This searches backward for the first line from which the rest of the content fits within
        // maxHeight. That line becomes the scroll limit held in scrollLineCount, while textLineCount holds the
        // line count.
        while (lineCount > 1) {
            lineCount--;
            if (lineTops[textLineCount - 1] - lineTops[lineCount - 1] > maxHeight) {
                lineCount++;
                break;
            }
        }
        scrollLineCount = lineCount;
        layoutReady = true;
        showLoadingBox = false;
    }

    /**
     * Draws the laid-out text with the given base font at x, y, scrolled up by offset pixels. Clip
     * and colour are restored afterwards.
     */
    private static void paintLayout(int font, int x, int y, int offset) {
        if (!layoutReady) {
            return;
        }
        int color = graphics.getColor();
        int baseFont = font;
        int index = 0;
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipW;
        int oldClipHeight = clipH;
        int clipRight = oldClipX + oldClipWidth;
        int clipBottom = oldClipY + oldClipHeight;
        int top;
        // The bottom of the clip is mirrored about the anchor, so the padding above the anchor is
        // also left free below the text.
        int bottom = (top = y - 1) + textBoxHeight - (textOriginY - textBoxY << 1) + 2;
        int clipLeft = oldClipX < 0 ? 0 : oldClipX;
        int clipTop = top > oldClipY ? top : oldClipY;
        // The clip never extends past x 176, the screen width used here.
        setClip(clipLeft, clipTop, (176 < clipRight ? 176 : clipRight) - clipLeft, (bottom < clipBottom ? bottom : clipBottom) - clipTop);
        while (index < cmdLength) {
            if (layoutCmds[index] >= 0) {
                int rowY;
                if ((rowY = layoutCmds[index + 3] - offset) > -layoutCmds[index + 5] && rowY <= textViewHeight) {
                    int drawY = rowY + y;
                    int drawX = x + layoutCmds[index + 2];
                    short start = layoutCmds[index];
                    drawText(font, currentText.substring(start, start + layoutCmds[index + 1]), drawX, drawY, 20);
                } else if (rowY >= 0) {
                    break;
                }
                index += 6;
                continue;
            }
            int style;
            if ((style = -layoutCmds[index] - 1) < 16383) {
                // Style 0 returns to the font that was passed in, not to a fixed font.
                font = style == 0 ? baseFont : fontForStyle(style);
            } else {
                style -= 16383;
                Graphics target = graphics;
                int newColor;
                if (style == 0) {
                    // Colour 0 restores the colour that was set before painting began.
                    newColor = color;
                } else {
                    newColor = style == 5 ? 16777215 : style == 2 ? 16777215 : 16765288;
                }
                target.setColor(newColor);
            }
            index++;
        }
        for (int cmd = 0; cmd < imageCmdLength; cmd += 4) {
            int rowY;
            if ((rowY = layoutImages[cmd + 2] - offset) >= -layoutImages[cmd + 3] && rowY < textViewHeight) {
                int drawX = x + layoutImages[cmd + 1];
                short kind = layoutImages[cmd];
                int drawY = rowY + y;
                if (kind >= 21 && kind <= 34) {
                    drawText(7, rankProgressText(kind - 21), textBoxX, drawY, 20);
                } else if (kind >= 35 && kind <= 48) {
                    int frame;
                    if ((frame = kind - 35) < 13) {
                        // Only kinds 35..47 have a frame, so kind 48 draws nothing.
                        drawFrame(frame + 1130, drawX, drawY, 20, 0);
                    }
                } else if (kind >= 51 && kind <= 60) {
                    int slot = kind - 51;
                    short image = -1;
                    int item;
                    if ((item = atlasOffsets[slot]) >= 0) {
                        image = atlasIndex[item];
                    }
                    drawFrame(image, drawX, drawY, 20, 0);
                    int imageWidth = getFrameWidth(image);
                    int imageHeight = getFrameHeight(image);
                    drawText(7, labels[slot + 233], drawX + imageWidth / 2, drawY + imageHeight / 2 + getFontHeight(7) / 2, 36);
                } else if (kind == 14) {
                    drawFrame(1005, drawX, drawY, 20, 0);
                } else {
                    int value = 0;
                    switch (kind) {
                        case 1:
                            {
                                int count;
                                // A row of 7-pixel dots spans the box width and is centred on the
                                // image's x.
                                int dotX = drawX - ((count = textBoxWidth / 7) * 7 >> 1);
                                while (count-- > 0) {
                                    drawFrame(1023, dotX, drawY, 20, 0);
                                    dotX += 7;
                                }
                                break;
                            }
                        case 2:
                            if (servedCakeCount > 0) {
                                // Each icon appears for 2500/servedCakeCount ms, clamped to 50..200 ms.
                                // For example, 10 items give 200 ms each, 2000 ms in total.
                                int duration = clamp(2500 / servedCakeCount, 50, 200);
                                // computeProgress returns a fixed-point fraction where 4096 means
                                // 1.0, so the right shift by 12 turns it back into a count.
                                int shown = servedCakeCount * computeProgress(0, servedCakeCount * duration) >> 12;
                                // Rows are five icons high, each 14 pixels. For example, 7 items
                                // give 2 rows, 28 pixels.
                                int rowsHeight = (servedCakeCount + 5 - servedCakeCount % 5) / 5 * 14;
                                if (shown == servedCakeCount) {
                                    countUpDone = true;
                                }
                                // countUpDone is sticky, so once a count has finished it stays
                                // complete even if the timer restarts.
                                if (countUpDone) {
                                    shown = servedCakeCount;
                                }
                                int areaLeft = drawX - textBoxWidth / 3;
                                int areaWidth = (textBoxWidth << 1) / 3;
                                int last = visibleCount(shown, servedCakeCount);
                                int rowStep = rowsHeight / (servedCakeCount / (areaWidth / 21) + 1);
                                int areaRight = areaLeft + areaWidth;
                                int iconX = areaLeft;
                                int iconY = drawY + 7;
                                for (int n = 0; n <= last && n < servedCakeCount; n++) {
                                    drawIcon(servedCakes[n], iconX, iconY);
                                    iconX += 21;
                                    if (iconX >= areaRight) {
                                        iconY += rowStep;
                                        iconX = areaLeft;
                                    }
                                }
                            }
                            break;
                        case 3:
                            {
                                int reward = 0;
                                if (servedCakeCount > 0) {
                                    int duration = clamp(2500 / servedCakeCount, 50, 200) * servedCakeCount;
                                    reward = customersPaid * (countUpDone ? 4096 : computeProgress(0, duration)) >> 12;
                                }
                                drawText(3, new StringBuffer().append("").append(reward).toString(), drawX + valueWidth, drawY, 24);
                                break;
                            }
                        case 4:
                        case 5:
                        case 6:
                            {
                                int total = 0;
                                if (kind != 5) {
                                    total = earnedPay * (countUpDone ? 4096 : computeProgress(200, 800)) >> 12;
                                }
                                if (kind != 4) {
                                    total += earnedTips * (countUpDone ? 4096 : computeProgress(1200, 500)) >> 12;
                                }
                                if (computeProgress(1200, 500) == 4096) {
                                    countUpDone = true;
                                }
                                drawText(3, formatValue(total), drawX + valueWidth, drawY, 24);
                                break;
                            }
                        case 7:
                            if (kind == 7) {
                                value = rankIndex * (countUpDone ? 4096 : computeProgress(200, 800)) >> 12;
                            }
                            if (computeProgress(200, 800) == 4096) {
                                countUpDone = true;
                            }
                            drawText(3, formatValue(value), drawX + valueWidth, drawY, 24);
                            break;
                        case 8:
                            if (kind == 8) {
                                value = statsPage / 1000 * (countUpDone ? 4096 : computeProgress(1200, 500)) >> 12;
                            }
                            if (computeProgress(1200, 500) == 4096) {
                                countUpDone = true;
                            }
                            drawText(3, new StringBuffer().append("").append(value).toString(), drawX + valueWidth, drawY, 24);
                            break;
                        case 9:
                            drawText(3, formatValue(resultScore * (countUpDone ? 4096 : computeProgress(200, 800)) >> 12), drawX + valueWidth, drawY, 24);
                            break;
                        case 10:
                        case 11:
                            {
                                int count = 0;
                                if (kind == 10) {
                                    count = resultHits * (countUpDone ? 4096 : computeProgress(1200, 500)) >> 12;
                                }
                                if (kind == 11) {
                                    count = resultMisses * (countUpDone ? 4096 : computeProgress(1700, 500)) >> 12;
                                }
                                if (computeProgress(1700, 500) == 4096) {
                                    countUpDone = true;
                                }
                                drawText(3, new StringBuffer().append("").append(count).toString(), drawX + countWidth, drawY, 24);
                                break;
                            }
                        case 12:
                            drawFrame(14, drawX, drawY + profileMargin, 20, 0);
                            break;
                        case 13:
                            drawFrame(15, drawX, drawY + profileMargin, 20, 0);
                            break;
                        case 15:
                            if (iconImage != -1) {
                                drawSprite(iconImage, drawX, drawY, 20, 0);
                            }
                            break;
                        case 99:
                            if (iconImage != -1) {
                                int halfWidth = (frameSize(iconExtraId) >> 16) / 2;
                                int halfHeight = (short) frameSize(iconExtraId) / 2;
                                boolean special = false;
                                if (peekHistory() == 2023) {
                                    special = true;
                                }
                                drawNode(iconImage, drawX + halfWidth, drawY + halfHeight, false, special, false, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (rowY >= 0) {
                break;
            }
        }
        setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        graphics.setColor(color);
    }

    /**
     * Lays out text inside a padded box, then works out the page count and the final box geometry.
     * Setting save stores the result for later restoration.
     */
    private static void openTextBox(int font, String text, int x, int y, int width, int height, int paddingX, int paddingY, int alignFlags, boolean save) {
        int innerHeight = height - (paddingY << 1);
        int innerWidth = width - (paddingX << 1);
        layoutText(-1, font, text, innerWidth - 2, innerHeight, save, true);
        // At least one line per page, even when the box is shorter than a font line.
        if ((linesPerPage = innerHeight / getFontHeight(font)) < 1) {
            linesPerPage = 1;
        }
        textPageCount = 1;
        for (int line = 1; line < textLineCount; line++) {
            // A page breaks at the line before the first one that would not fit below the current
            // page start.
            if (lineTops[line] - lineTops[scrollIndex] >= textViewHeight) {
                scrollIndex = line - 1;
                textPageCount++;
            }
        }
        lastScrollLine = scrollLineCount - 1;
        textBoxX = x + paddingX;
        textBoxY = y + paddingY;
        textBoxWidth = width - (paddingX << 1);
        textBoxHeight = height - (paddingY << 1);
        textOriginX = textBoxX;
        textOriginY = textBoxY;
        int textHeight;
        if ((textHeight = contentHeight) < textBoxHeight) {
            // Text shorter than the box is centred vertically by the anchor; the >> 1 is applied
            // to the difference.
            textOriginY += textBoxHeight - textHeight >> 1;
        }
        // flags: 1 and 2 shrink horizontally, 4 and 8 shrink vertically
        if (alignFlags != 0) {
            if (textPageCount == 1) {
                int spareHeight = height - (paddingY << 1) - textHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    textBoxY += spareHeight >> 1;
                    textBoxHeight -= spareHeight;
                } else if ((alignFlags & 4) != 0) {
                    textBoxY = textOriginY = textBoxY + textBoxHeight - textHeight;
                    textBoxHeight = textHeight;
                } else if ((alignFlags & 8) != 0) {
                    textOriginY = textBoxY;
                    textBoxHeight = textHeight;
                }
            }
            int spareWidth = width - (paddingX << 1) - contentWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                textBoxX += spareWidth >> 1;
                textBoxWidth -= spareWidth;
            } else if ((alignFlags & 1) != 0) {
                textBoxX += spareWidth >> 1;
                textBoxWidth -= spareWidth >> 1;
            } else if ((alignFlags & 2) != 0) {
                textBoxWidth -= spareWidth >> 1;
            }
        }
        // The padding is added back, so the box fields describe the outer frame while the anchor
        // stays at the text origin.
        textBoxX -= paddingX;
        textBoxY -= paddingY;
        textBoxWidth += paddingX << 1;
        textBoxHeight += paddingY << 1;
        textBoxFont = font;
        // This resets the index that the page counting loop above used as scratch.
        scrollIndex = 0;
        if (save) {
            savedBoxX = textBoxX;
            savedBoxY = textBoxY;
            savedBoxWidth = textBoxWidth;
            savedBoxHeight = textBoxHeight;
            savedOriginX = textOriginX;
            savedOriginY = textOriginY;
        }
    }

    private static boolean scrollByKey(int key) {
        // Moving back while between lines first snaps to the current line. The scroll position is
        // in 1/1024 pixel units, hence the 0x3ff mask and the << 10.
        if (key == 4 && (scrollPos & 0x3ff) != 0 && !isScrolling()) {
            startScroll(250, -(scrollPos - (lineTops[scrollIndex] << 10)));
            return true;
        }
        // Key 2 moves forward one line and key 4 moves back. At either end the index is clamped
        // and false reports that nothing moved.
        if (key == 2 && ++scrollIndex > lastScrollLine) {
            scrollIndex = lastScrollLine;
            return false;
        }
        if (key == 4 && --scrollIndex < 0) {
            scrollIndex = 0;
            return false;
        }
        startScroll(250, (lineTops[scrollIndex] << 10) - scrollPos);
        return true;
    }

    private static void moveTextBox(int newAnchorX, int newAnchorY) {
        int dx = newAnchorX - textOriginX;
        int dy = newAnchorY - textOriginY;
        textOriginX = newAnchorX;
        textOriginY = newAnchorY;
        textBoxX += dx;
        textBoxY += dy;
    }

    /**
     * Returns the position of c within the font's glyph list, or 0 when it is missing, so unknown
     * characters draw as the first glyph.
     */
    private static int indexOfChar(int font, char c) {
        // The glyph count is the gap between this font's start offset and the next font's.
        for (int i = 0; i < indexTable[51 + (font + 1 - 3)] - indexTable[51 + (font - 3)]; i++) {
            if (indexTable[57 + (indexTable[51 + (font - 3)] + i)] == c) {
                return i;
            }
        }
        return 0;
    }

  private static void drawString(int font, String text, int x, int y)
  {
    for (int index = 0; index < text.length(); index++)
    {
      int glyph = indexOfChar(font, text.charAt(index));
      short frame;
      if ((frame = indexTable[3385 + (indexTable[3379 + (font - 3)] + glyph)]) > 0) {
        drawFrame(frame - 1, x + dataBytes[1290 + (indexTable[39 + (font - 3)] + glyph)], y + dataBytes[2580 + (indexTable[45 + (font - 3)] + glyph)], 20, 0);
      }
      x += dataBytes[0 + (indexTable[33 + (font - 3)] + glyph)];
    }
  }
  
  private static int abs(int value)
  {
    if (value < 0) {
      return -value;
    }
		return value;
  }
  
  private static int nextRandom()
  {
    if (random == null) {
      random = new Random();
    }
    return random.nextInt() & 0x7FFFFFFF;
  }
  
  private static void tileBackground(int frame)
  {
    int width = getFrameWidth(frame);
    int height = getFrameHeight(frame);
    for (int y = 0; y < 208; y += height) {
      for (int x = 0; x < 176; x += width) {
        drawFrame(frame, x, y, 20, 0);
      }
    }
  }
  
  private static void tileRegion(int frame, int left, int top, int width, int height)
  {
    int savedX = clipX;
    int savedY = clipY;
    int savedWidth = clipW;
    int savedHeight = clipH;
    setClip(left, top, width, height);
    int frameW = getFrameWidth(frame);
    int frameH = getFrameHeight(frame);
    for (int y = top; y < top + height; y += frameH) {
      for (int x = left; x < left + width; x += frameW) {
        drawFrame(frame, x, y, 20, 0);
      }
    }
    setClip(savedX, savedY, savedWidth, savedHeight);
  }
  
  // Inserts the separator between groups of three characters.
  private static String insertSeparators(String text, String separator)
  {
    StringBuffer buffer = new StringBuffer();
    int length;
    // The leading group takes length % 3 characters so every later group is exactly three wide;
    // e.g. "1234567" gives "1", "234", "567".
    int pos = (length = text.length()) % 3;
    buffer.append(text.substring(0, pos));
    for (; pos < length; pos += 3)
    {
      // No separator before the first group, which matters when the length is a multiple of three
      // and the leading group is empty.
      if (pos > 0) {
        buffer.append(separator);
      }
      buffer.append(text.substring(pos, pos + 3));
    }
    String result;
    return result = buffer.toString();
  }
  
  private static String formatNumber(int value, String separator)
  {
    // Negative values keep the minus sign inside the digit string, so the sign counts toward the
    // grouping.
    return insertSeparators(new StringBuffer().append("").append(value).toString(), separator);
  }
  
  private static int lerp(int from, int to, int step, int steps)
  {
    if (step < 0) {
      return from;
    }
		if (step > steps) {
			return to;
		}
    // Linear blend in integer math; e.g. from 0 to 100 at step 1 of 4 gives 25, and steps must not
    // be zero.
    return (from * (steps - step) + to * step) / steps;
  }
  
  private static int smoothLerp(int from, int to, int step, int unused1, int unused2)
  {
    if (step < 0) {
      return from;
    }
		if (step > 1024) {
			return to;
		}
    // Evaluates to 196608, three times 65536, so the curve below is 3t^2 - 2t^3 with t in 1/1024
    // units.
    int factor = 131072 - (-1 << 16);
    // Smoothstep weight: at step 512 the weight is 512, and at step 1024 it is 1024, so the ends
    // match the linear blend.
    return (from * (1024 - (step * (step * -128 + factor) >> 16)) + to * (step * (step * -128 + factor) >> 16)) / 1024;
  }
  
  private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int unused)
  {
    if ((x >= 176) || (x + width < 0) || (y >= 208) || (y + height < 0) || (width < 0) || (height < 0)) {
      return;
    }
    int rowStep;
    // The height is split into 52 bands in 8.8 fixed point; each band is drawn one pixel taller
    // than the step to cover rounding gaps.
    int bandHeight = ((rowStep = (height << 8) / 52) >> 8) + 1;
    int red = topColor >> 16 & 0xFF;
    int green = topColor >> 8 & 0xFF;
    int blue = topColor & 0xFF;
    // Per-band color deltas are 8.8 fixed point, so the bottom color is reached after 52 bands.
    int redStep = (((bottomColor >> 16 & 0xFF) - red << 8) / 52);
    int greenStep = (((bottomColor >> 8 & 0xFF) - green << 8) / 52);
    int blueStep = (((bottomColor & 0xFF) - blue << 8) / 52);
    int redFixed = red << 8;
    int greenFixed = green << 8;
    int blueFixed = blue << 8;
    for (int row = y << 8; row < y + height << 8; row += rowStep)
    {
      // Stop once rows pass the 208-pixel screen bottom; nothing below is visible.
      if (row >> 8 >= 208) {
        break;
      }
      // Rebuilds 0xRRGGBB from the fixed-point channels by dropping each fraction byte.
      graphics.setColor(redFixed << 8 & 0xFF0000 | 0xFF00 & greenFixed | blueFixed >> 8 & 0xFF);
      graphics.fillRect(x, row >> 8, width, bandHeight);
      redFixed += redStep;
      greenFixed += greenStep;
      blueFixed += blueStep;
    }
  }
  
  // Fixed-point helpers with 12 fractional bits.
  private static int mulFixed(int a, int b)
  {
    // Each operand loses 6 fraction bits before multiplying, so the product stays in 12-bit fixed
    // point; e.g. 4096 * 4096 gives 4096 (1.0 * 1.0).
    return (a >> 6) * (b >> 6);
  }
  
  private static int divFixed(int a, int b)
  {
    // Splits the 12-bit shift across dividend and quotient to keep the dividend from overflowing;
    // low 6 bits of the result are always zero.
    return (a << 6) / b << 6;
  }
  
  private static int clampMove(int from, int to, int factor, int extra)
  {
    int distance;
    // Proportional step toward the target; extra is a minimum speed added in the direction of
    // travel.
    int move = ((distance = to - from) >> 6) * (factor >> 6);
    int step;
    if (distance < 0)
    {
      // Return the target instead of overshooting it.
      if ((step = move - extra) < distance) {
        return to;
      }
    }
    else if ((step = move + extra) > distance) {
      return to;
    }
		return from + step;
  }
  
  private static void moveTowards(int[] position, int x, int y, int unused1, int unused2)
  {
    // Positions are kept in 12-bit fixed point, so the pixel goal is shifted up to match.
    int goalX = x << 12;
    int goalY = y << 12;
    int dx = goalX - position[0];
    int dy = goalY - position[1];
    int absX = abs(dx);
    int absY = abs(dy);
    int step;
    // Fraction of the remaining distance to move this tick: 1/8 plus a term that grows as the
    // distance shrinks; once it reaches 1.0 (4096) the position snaps to the goal.
    if (absX <= 0 && absY <= 0 || (step = 512 + divFixed(8192, absX > absY ? absX : absY)) >= 4096)
    {
      position[0] = goalX;
      position[1] = goalY;
      return;
    }
    position[0] += mulFixed(step, dx);
    position[1] += mulFixed(step, dy);
  }
  
  private static int getHalf(int packed, int index)
  {
    // Even index selects the high 16 bits, odd the low 16 bits sign-extended.
    if ((index & 0x1) == 0) {
      return packed >> 16;
    }
		return (short) packed;
  }
  
  private static int setHigh16(int packed, int value)
  {
    // The value is shifted without masking, so only its low 16 bits survive.
    return packed & 0xFFFF | value << 16;
  }

  private static int setLow16(int packed, int value)
  {
    return packed & ~0xFFFF | value & 0xFFFF;
  }
  
  private static int setHalf(int packed, int index, int value)
  {
    if ((index & 0x1) == 0) {
      return setHigh16(packed, value);
    }
		return setLow16(packed, value);
  }
  
  private static int max(int a, int b)
  {
    if (a > b) {
      return a;
    }
		return b;
  }
  
  private static int min(int a, int b)
  {
    if (a < b) {
      return a;
    }
		return b;
  }
  
  private static int clamp(int value, int low, int high)
  {
    if (value <= low) {
      return low;
    }
    if (value >= high) {
			return high;
		}
		return value;
  }
  
  private static int randomBelow(int bound)
  {
    if (bound <= 0) {
      return bound;
    }
		// Returns a value in 0..bound-1; a non-positive bound is returned unchanged.
		return nextRandom() % bound;
  }
  
  private static int randomOffset(int unused)
  {
    // Uniform in -28..28.
    return nextRandom() % 57 - 28;
  }
  
  private static int alignX(int x, int width, int anchor)
  {
    // Horizontal anchor: 1 centers and 8 right-aligns, as with the Graphics anchor constants;
    // anything else leaves x as the left edge.
    if ((anchor & 0xD) == 1) {
      x -= (width >> 1);
    } else if ((anchor & 0xD) == 8) {
      x -= width;
    }
		return x;
  }
  
  private static int alignY(int y, int height, int anchor)
  {
    // Vertical anchor: 2 centers and 32 bottom-aligns; anything else leaves y as the top edge.
    if ((anchor & 0x32) == 2) {
      y -= (height >> 1);
    } else if ((anchor & 0x32) == 32) {
      y -= height;
    }
		return y;
  }
  
  /**
   * Maps -1.0..1.0 in 12-bit fixed point onto a curve that accelerates over easeIn, runs linearly,
   * then decelerates over easeOut; results beyond the range are clamped to plus or minus 4096.
   */
  private static int easedValue(int value, int easeIn, int easeOut, int scale)
  {
    if (value <= -4096) {
      return -4096;
    }
    if (value >= 4096) {
      return 4096;
    }
    int sign = 1;
    if (value < 0)
    {
      value = -value;
      sign = -1;
    }
    int clamped = clamp(value, 0, 4096);
    int middle = 4096 - easeIn - easeOut;
    // Slope of the linear middle, chosen so the three pieces together reach 1.0 at the end.
    int rate = divFixed(8192, 8192 - easeIn - easeOut);
    int result = mulFixed(clamped, scale);
    if (easeIn > 0)
    {
      int half = mulFixed(easeIn, rate) / 2;
      if (clamped >= easeIn) {
        result += half;
      } else {
        int ratio = divFixed(clamped, easeIn);
				result += mulFixed(half, mulFixed(ratio, ratio));
			}
    }
    if (clamped > easeIn)
    {
      result += mulFixed(min(middle, clamped - easeIn), rate);
      int over;
      if ((over = clamped - (4096 - easeOut)) > 0)
      {
        int remaining = easeOut - over;
        int half = mulFixed(easeOut, rate) / 2;
        int ratio = divFixed(remaining, easeOut);
        result += mulFixed(half, 4096 - mulFixed(ratio, ratio));
      }
    }
    return sign * result;
  }
  
  private static void stopMusic()
  {
    stopAllSounds();
    musicTrack = -1;
    musicRestartPending = false;
  }
  
  private static void playMusic(int track, int loops)
  {
    // Requesting the track already playing does nothing, so it is not restarted.
    if (musicTrack != track)
    {
      // Stops the current sound and clears musicTrack before the new track is stored.
      stopMusic();
      musicTrack = track;
      musicLoops = loops;
      startMusic();
    }
  }
  
  private static void playSoundOnce(int sound)
  {
    playSound(sound, 1, 1);
  }
  
  private static void startMusic()
  {
    if (musicTrack != -1) {
      playSound(musicTrack, 200, musicLoops);
    }
  }
  
  private static void drawMenuBackground()
  {
    dispatchEvent(1000, 1001, 0, 0, 176, 208);
    if ((menuType == 0) && (!confirmOpen))
    {
      int font = 7;
      // Each entry in the table at 3259 is four shorts: type, option index, unused here, and title
      // string index.
      int entry = menuCommands[menuSelection] << 2;
      short option = indexTable[3259 + (entry + 1)];
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(labels[indexTable[3259 + (entry + 3)]]);
      int width;
      if (indexTable[entry + 3259] == 4)
      {
        buffer.append(" : ");
        buffer.append(settings[option] != 0 ? labels[9] : labels[10]);
        width = textWidth(7, buffer.toString());
      }
      else if (indexTable[entry + 3259] == 5)
      {
        buffer.append(" : ");
        int textEnd = textWidth(7, buffer.toString()) + 44 + 2 + 2;
        int arrowSize;
        // Arrow size is forced odd so the arrow has a center pixel.
        if (((arrowSize = getFontHeight(7) >> 1) & 0x1) == 0) {
          arrowSize++;
        }
        width = textEnd + arrowSize * 2;
      }
      else
      {
        width = textWidth(7, buffer.toString());
      }
      int boxWidth = width;
      int top = selectedRowY;
      int left = 88 - boxWidth / 2;
      int height = selectedRowY + getFontHeight(7) - top;
      int headerHeight = getHeaderHeight();
      // Clips away the header and the bottom bar while the box is drawn, then restores the full
      // screen.
      setClip(0, headerHeight, 176, 208 - max(getFontHeight(4), 26) - headerHeight);
      dispatchEvent(1000, 1002, left, top, boxWidth, height);
      setClip(0, 0, 176, 208);
    }
    sleepAllowed = false;
  }
  
  private static int getHeaderHeight()
  {
    if (resourcesReady) {
      return getLayoutSize(100, menuStack[menuDepth]);
    }
    return getFontHeight(6) * 3 >> 1;
  }
  
  private static int getMenuRowHeight()
  {
    return getLayoutSize(300, 0);
  }
  
  private static void onOptionChanged(int key)
  {
    // Acts only on key 0 and when the first save flag is set; during a game (sessionStarted) it just plays a sound.
    if ((key == 0) && (settings[0] != 0))
    {
      if (sessionStarted)
      {
        int sound = 2;
        playSound(2, 1, 1);
        return;
      }
      stopMusic();
      gameTrackPlaying = false;
      playMusic(4, 0);
    }
  }
  
  private static void goToScreen(int screen)
  {
    navigate(screen, true);
  }
  
  private static void navigate(int screen, boolean clearHistory)
  {
    // A cleared history starts at the bottom; otherwise the top entry is replaced.
    if (clearHistory) {
      historyDepth = 0;
    } else {
      historyDepth -= 1;
    }
    pushHistory(screen);
  }
  
  private static void pushHistory(int screen)
  {
    screenHistory[(historyDepth++)] = screen;
    elapsed = 0;
    resetSoftKeys();
    resetWidgets();
    onCommand(screen, false);
  }
  
  private static void popHistory()
  {
    historyDepth -= 1;
    elapsed = 0;
    resetSoftKeys();
    resetWidgets();
    onCommand(peekHistory(), true);
  }
  
  private static int peekHistory()
  {
    // Returns -1 when the history is empty.
    if (historyDepth <= 0) {
      return -1;
    }
    return screenHistory[(historyDepth - 1)];
  }
  
  private static void saveState()
  {
    if (saveDirty)
    {
      // Writes only when something changed since the last save.
      saveOptions();
      writeRecord("cma", saveData);
      saveDirty = false;
    }
  }
  
  private static void resetStorage()
  {
    if (saveData == null) {
      // Allocated once with cmaLength bytes; later calls only zero it.
      saveData = new byte[cmaLength];
    }
    for (int i = 0; i < saveData.length; i++) {
      saveData[i] = 0;
    }
    selectProfile(2);
    queueUnlock(0);
    selectProfile(1);
    queueUnlock(0);
    indexTable[3365] = ((short)(getCareerResume() > 0 ? 0 : 2));
    settings[3] = 1;
    saveDirty = true;
    saveState();
  }
  
  private static int getBit(int offset, int bit)
  {
    // Bits are numbered from the low bit of each byte, so bit 9 is bit 1 of offset + 1.
    if ((saveData[(offset + (bit >> 3))] & 1 << (bit & 0x7)) != 0) {
      return 1;
    }
		return 0;
  }
  
  private static int readByte(int offset)
  {
    return saveData[offset];
  }
  
  private static short readShort(int offset)
  {
    // Values are stored big-endian.
    return (short)((0xFF & saveData[offset]) << 8 | 0xFF & saveData[(offset + 1)]);
  }
  
  private static int readInt(int offset)
  {
    return (0xFF & saveData[offset]) << 24 | (0xFF & saveData[(offset + 1)]) << 16 | (0xFF & saveData[(offset + 2)]) << 8 | 0xFF & saveData[(offset + 3)];
  }
  
  private static void setBit(int offset, int bit, int value)
  {
    int index = offset + (bit >> 3);
    int mask = 1 << (bit & 0x7);
    saveData[index] = ((byte)(saveData[index] & ~mask | mask));
    saveDirty = true;
  }
  
  private static void writeByte(int offset, int value)
  {
    // Only a real change marks the storage dirty, avoiding needless record writes.
    if (value != saveData[offset])
    {
      saveData[offset] = ((byte)value);
      saveDirty = true;
    }
  }
  
  private static void writeInt(int offset, int value)
  {
    if (value != readInt(offset))
    {
      saveData[offset] = ((byte)(value >> 24));
      saveData[(offset + 1)] = ((byte)(value >> 16));
      saveData[(offset + 2)] = ((byte)(value >> 8));
      saveData[(offset + 3)] = ((byte)value);
      saveDirty = true;
    }
  }
  
  // Menu entries are four slots of 19 ints each; index 6 of a slot holds its state.
  private static void clearPopups()
  {
    fillArray(itemData, 0);
    // Marks all four slots as free by setting their state to -1.
    for (int i = 6; i < 76; i += 19) {
      itemData[i] = -1;
    }
    for (int i = 0; i < 4; i++) {
      itemLabels[i] = "";
    }
    setAnimTarget(0, true);
  }
  
  private static void closePopup()
  {
    if (itemData[6] == 1)
    {
      itemData[6] = 2;
      itemData[9] = 0;
    }
    setAnimTarget(0, true);
  }
  
  private static int addPopup(int unused, String text)
  {
    previousMenuId = 0;
    int slot = -1;
    // Takes the first free slot; returns -1 when all four are in use.
    for (int j = 0; j < 76; j += 19) {
      if (itemData[(j + 6)] == -1)
      {
        itemData[(j + 6)] = 0;
        slot = j;
        break;
      }
    }
    if (slot >= 0)
    {
      itemLabels[(slot / 19)] = text;
      for (int j = 0; j < 19; j++) {
        itemData[(slot + j)] = 0;
      }
      for (int j = 0; j < 4; j++) {
        defaultMargins[j] = -2;
      }
      itemData[(slot + 5)] = 0;
      initItem(slot, defaultMargins, 15);
      setItemStyle(slot, 2);
      setItemTransition(slot, 0, 1, 250, 0, 0);
      // Sets the high bit on the scale field; getItemPadding masks it off with 0x7FFF.
      itemData[(slot + 12)] |= 0x8000;
      setItemTransition(slot, 1, 1, 150, 0, 0);
      itemData[(slot + 15)] = 2;
      itemData[(slot + 16)] = 1;
      itemData[(slot + 13)] = -1;
      itemData[(slot + 14)] = -1;
      // The earlier -1 is overwritten, so this field ends as 22.
      itemData[(slot + 13)] = 22;
    }
    return slot;
  }
  
  private static void setItemStyle(int slot, int state)
  {
    itemData[(slot + 12)] = state;
  }
  
  private static int getItemPadding(int slot)
  {
    return getLayoutSize(200, itemData[(slot + 12)] & 0x7FFF);
  }
  
  private static int packedPosition()
  {
    int scale = getItemPadding(0);
    // Packs x and y of the item's stored origin, each reduced by the scale, into the high and low
    // halves.
    return (itemData[17] >> 16) - scale << 16 & ~0xFFFF | (short)itemData[17] - scale & 0xFFFF;
  }
  
  private static void initItem(int slot, int[] margins, int color)
  {
    itemData[(slot + 4)] = color;
    for (int i = 0; i < 4; i++)
    {
      int margin;
      // -2 means use the default margin, other negatives keep the current value.
      if ((margin = margins[i]) == -2)
      {
        int defaultMargin = i < 2 ? 20 : 17;
        itemData[(slot + i)] = defaultMargin;
      }
      else if (margin >= 0)
      {
        itemData[(slot + i)] = margin;
      }
    }
    layoutItem(slot, slot == 0);
  }
  
  private static void getItemMargins(int slot, int[] margins)
  {
    for (int i = 0; i < 4; i++) {
      margins[i] = itemData[(slot + i)];
    }
  }
  
  private static void snapshotLayout(int slot, int[] bounds)
  {
    layoutItem(slot, true);
    int[] target = bounds;
    bounds[0] = textBoxX;
    target[1] = textBoxY;
    target[2] = textBoxWidth;
    target[3] = textBoxHeight;
    target[4] = contentHeight;
    layoutItem(0, true);
  }
  
  private static void setItemTransition(int slot, int phase, int mode, int duration, int valueA, int valueB)
  {
    itemData[(slot + 7)] = setHalf(itemData[(slot + 7)], phase, mode);
    itemData[(slot + 8)] = setHalf(itemData[(slot + 8)], phase, duration);
    itemData[(slot + 9)] = 0;
    if ((valueA != 0) || (valueB != 0))
    {
      itemData[(slot + 10)] = valueA;
      itemData[(slot + 11)] = valueB;
    }
  }
  
  private static void layoutItem(int slot, boolean draw)
  {
    if (slot < 0)
    {
      // Relayout of every slot; the recursive draw flag is false here since slot is negative.
      for (int i = 0; i < 76; i += 19) {
        layoutItem(i, slot == 0);
      }
      return;
    }
    if (itemData[(slot + 6)] != -1)
    {
      // Item rectangle is its margins intersected with the area in popupArea (x, y, width, height).
      int top = max(itemData[slot], popupArea[1]);
      int left = max(itemData[(slot + 2)], popupArea[0]);
      int bottom = min(208 - itemData[(slot + 1)], popupArea[1] + popupArea[3]);
      int right;
      int width = (right = min(176 - itemData[(slot + 3)], popupArea[0] + popupArea[2])) - left;
      int height = bottom - top;
      if (draw)
      {
        int scale = getItemPadding(slot);
        openTextBox(5, itemLabels[(slot / 19)], left, top, width, height, scale, scale, itemData[(slot + 4)], true);
        setAnimTarget(-1, true);
        // Stores the content origin packed as x in the high half and y in the low half.
        itemData[(slot + 17)] = (textBoxX + scale << 16 & ~0xFFFF | textBoxY + scale & 0xFFFF);
        int spare = height - (scale << 1) - contentHeight;
        int textY = textBoxY + scale;
        if (spare > 0) {
          // Vertically centers the text when there is room left over.
          textY += (spare >> 1);
        }
        itemData[(slot + 18)] = (textBoxX + scale << 16 & ~0xFFFF | textY & 0xFFFF);
      }
    }
  }
  
  private static int getProgress(boolean unused)
  {
    if (itemData[6] > -1 && itemData[6] != 0)
    {
      int state;
      // State 1 uses the first half of the packed fields and state 2 the second.
      int phase = (state = itemData[6]) - 1;
      int duration;
      if ((getHalf(itemData[7], phase) > 0) && (duration = getHalf(itemData[8], phase)) > 0)
      {
        int elapsed = itemData[9];
        if (state == 2) {
          // State 2 plays backwards, so progress runs from 4096 down to 0.
          elapsed = duration - elapsed;
        }
        // Returns progress in 12-bit fixed point, or -1 when no timed phase is active.
        return (elapsed << 12) / duration;
      }
    }
    return -1;
  }
  
  private static void advanceAnimation(int delta)
  {
    if (itemData[6] > -1)
    {
      int done;
      // Loops so that after removing the head item the next one is processed in the same call.
      do
      {
        done = 1;
        if (itemData[6] == 0)
        {
          layoutItem(0, true);
          itemData[6] = 1;
        }
        else
        {
          int state = itemData[6];
          int elapsed = itemData[9] + delta;
          int mode;
          if (((mode = getHalf(itemData[7], state - 1)) > 0) && (elapsed >= getHalf(itemData[8], state - 1)))
          {
            // Mode 4 finishes by scrolling to the stored text position.
            if (mode == 4) {
              moveTextBox(itemData[18] >> 16, (short)itemData[18]);
            }
            elapsed = 0;
            mode = 0;
            itemData[7] = setHalf(itemData[7], state - 1, 0);
          }
          itemData[9] = elapsed;
          // A finished state 2 removes the head slot and shifts the rest forward.
          if ((mode == 0) && (state == 2))
          {
            // Shift the remaining entries up by one slot.
            for (int i = 19; i < 76; i++)
            {
              itemData[(i - 19)] = itemData[i];
              int entry = i / 19;
              itemLabels[(entry - 1)] = itemLabels[entry];
            }
            // Frees the last slot's state field after the shift.
            itemData[63] = -1;
            itemLabels[3] = "";
            setAnimTarget(0, true);
            done = itemData[6] <= -1 ? 1 : 0;
          }
        }
      } while (done == 0);
    }
  }
  
  private static boolean drawPopupFrame()
  {
    if (itemData[6] > -1 && itemData[6] != 0)
    {
      int scale = getItemPadding(0);
      int x = (itemData[17] >> 16) - (scale << 1);
      int y = (short)itemData[17] - (scale << 1);
      int width = textBoxWidth + (scale << 1);
      int height = textBoxHeight + (scale << 1);
      int state = itemData[6];
      int mode = getHalf(itemData[7], state - 1);
      int duration = getHalf(itemData[8], state - 1);
      int elapsed = itemData[9];
      return drawScaledSprite(x, y, width, height, state, itemData[12], mode, duration, elapsed, itemData[10], itemData[11]);
    }
    return false;
  }

    
    // 按过渡效果调整精灵位置与尺寸后绘制；0x8000 标志在前 500 内加抖动
    private static boolean drawScaledSprite(int x, int y, int width, int height, int direction, int sprite, int effect, int duration, int elapsedTime, int startCenter, int startSize) {
        // The low 15 bits select the sprite; bit 0x8000 only requests the jitter below and is
        // never passed on to the draw call.
        int i = sprite & 0x7FFF;
        boolean done = true;
        

        // While effect is above zero, duration must be above zero, because the progress below
        // divides by it.
        if (effect > 0) {
            // Direction 2 runs the transition backwards, so progress falls from full to zero as
            // time passes.
            if (direction == 2) {
                elapsedTime = duration - elapsedTime;
            }
            done = false;
            // Progress is 10-bit fixed point, 0..1024. For example, 250 of 1000 ms gives 256, so a
            // 64-wide sprite is scaled to 16.
            int j = (elapsedTime << 10) / duration;
            // The centre is kept so that scaling grows or shrinks the sprite about its middle, not
            // its top-left corner.
            int k = x + (width >> 1);
            int m = y + (height >> 1);
            
            // Effects 1 and 2 return false, meaning the transition is still running; effects 3 and
            // 4 report done at once.
            if (effect == 1) {
                width = width * j >> 10;
                height = height * j >> 10;
                x = k - (width >> 1);
                y = m - (height >> 1);
            } else if (effect == 2) {
                // startCenter and startSize each pack two values: the high 16 bits hold x or
                // width, and the low 16 bits, sign-extended by the short cast, hold y or height.
                int fromX = startCenter >> 16;
                int fromY = (short)startCenter;
                int fromWidth = startSize >> 16;
                int fromHeight = (short)startSize;
                // Centre and size are interpolated linearly from the packed start values to the
                // target rectangle. Position is then rebuilt from the interpolated centre.
                int n = fromX + ((k - fromX) * j >> 10);
                int centerY = fromY + ((m - fromY) * j >> 10);
                int newWidth = fromWidth + ((width - fromWidth) * j >> 10);
                int newHeight = fromHeight + ((height - fromHeight) * j >> 10);
                x = n - (newWidth >> 1);
                y = centerY - (newHeight >> 1);
                width = newWidth;
                height = newHeight;
            } else if (effect == 3) {
                done = true;
            } else if (effect == 4) {
                // Effect 4 uses remaining time, so the horizontal offset shrinks from
                // startCenter*176 down to 0. At half time with startCenter 1 the offset is 88.
                int i5 = (duration - elapsedTime << 10) / duration;
                i5 = startCenter * 176 * i5 >> 10;
                x += i5;
                // The scroll position is shifted by the same offset, so the view moves with the
                // sprite.
                moveTextBox((itemData[18] >> 16) + i5, (short)itemData[18]);
                done = true;
            }
        } else if ((sprite & 0x8000) != 0 && 
            elapsedTime < 500) {
            // Jitter amplitude decays linearly over the first 500 ms and is then scaled by
            // 181/256. At elapsed 0, (500>>5)=15 becomes 10.
            int i5 = 500 - elapsedTime >> 5;
            i5 = i5 * 181 >> 8;
            // The sine index advances twice per millisecond and wraps at 512 entries. Adding 128,
            // a quarter turn, gives the cosine used for the height change.
            int k = sineTable[elapsedTime << 4 >> 3 & 0x1FF] * i5 >> 12;
            int m = sineTable[(elapsedTime << 4 >> 3) + 128 & 0x1FF] * i5 >> 12;
            width += k;
            height += m;
            // Half of each size change is taken off the position, so the jitter stays centred.
            x -= k >> 1;
            y -= m >> 1;
        } 
        dispatchEvent(3000, i, x, y, width, height);
        return done;
    }

    private static void drawStatusBar() {
        // Clipping only happens for mode 3, and it needs a non-zero total k.
        if (itemData[6] > -1 && itemData[6] != 0) {
            int i = itemData[6];
            int j = getHalf(itemData[7], i - 1);
            int k = getHalf(itemData[8], i - 1);
            if (j == 3) {
                int m = itemData[9];
                if (i == 2) {
                    // Mode 2 measures the remaining part instead of the elapsed part.
                    m = k - m;
                }
                // The clip height is the visible share of the bar: textBoxHeight*m/k. For example, m 30
                // of k 60 shows half of textBoxHeight.
                setClip(0, 
                    textBoxY, 
                    176, 
                    textBoxHeight * m / k);
            } 
            graphics.setColor(16777215);
            paintLayout(textBoxFont, 
                textOriginX, 
                textOriginY, 
                scrollPos >> 10);
            // Scroll arrows are shown only in mode 0. Up is enabled when not at the start; down is
            // enabled before the last page.
            if (j == 0) {
                drawScrollArrows((
                    scrollIndex > 0 || scrollPos > 0), 
                    scrollIndex < scrollLineCount - 1);
            }
            if (j == 3) {
                // Restores the full 176x208 clip, so later drawing is not cut off by the bar clip.
                setClip(0, 0, 176, 208);
            }
        } 
    }

    private static int computeProgress(int start, int length) {
        // Only state 1 with a valid range yields progress; anything else reports 0.
        if (itemData[6] == 1 && 
            start >= 0 && length > 0) {
            int j = itemData[9];
            // Clamping keeps the result within 0..4096. For example, start 100, length 200 and
            // value 150 give 2048.
            j = clamp(j, start, start + length);
            j -= start;
            return 4096 * j / length;
        } 
        return 0;
    }

    private static int getSoftKey(int menu, int side) {
        // Side 0 takes the default soft key and any other side takes the alternate. A slot value
        // of -1 keeps that fallback.
        int j = (side == 0) ? leftSoftKey : rightSoftKey;
        if (itemData[6] != -1) {
            // When itemData[15] is 1, the fallback is cleared to -1, so only an explicit slot
            // value can set the key.
            if (itemData[15] == 1)
                j = -1; 
            int k = itemData[side + 13];
            // On side 0, value 22 is hidden until the last page is reached.
            if (side == 0 && k == 22 && scrollIndex < scrollLineCount - 1)
                k = -1; 
            if (k != -1) {
                j = k;
            }
        } 
        return j;
    }

    private static int getPopupSoftKey(int menu, int side) {
        return itemData[side + 13];
    }

    private static void syncActiveSlot() {
        activeSlot = menuCommands[menuSelection];
        activeSlotTime = currentTime;
    }

    private static void loadCmaData() {
        // Only runs when loadedStages is zero. It loads the stored record once and keeps it across
        // calls.
        if (loadedStages == 0) {
            if (saveData == null)
                saveData = readRecord("cma"); 
            // A stored record whose length differs from cmaLength is dropped and the storage is
            // reset rather than read.
            if (saveData != null && saveData.length != cmaLength) {
                saveData = null;
                saveData = null;
            } 
            if (saveData == null)
                resetStorage(); 
            initStage(1);
            progressLoaded = true;
        } 
    }

    // 每帧更新，帧间隔上限为 400，之后以 20 为步长做固定步更新
    private static void runFrame(int delta) {
        if (relayoutPending) {
            int j = 0;
            resetWidgets();
            if (shiftPhase != -1 && 
                bankOffset >= 0 && 
                peekHistory() != 2035) {
                prepareBank();
                layoutMoneyBar(hudTop, 43, 7, isPortrait() ? 58 : 88, true);
                if (shiftPhase >= 6 && shiftPhase < 9) {
                    layoutHud();
                    refreshDayEntries();
                    syncPosition();
                }
                // offsets[1] is measured with the widest duration, 999999, so the field width does
                // not change as the value shrinks.
                int[] offsets = cameraOffsets;
                offsets[1] = textWidth(5, formatValue(999999, labels[37]));
                offsets[2] = getFontHeight(5);
                resetChefPose();
                // customerRecords holds records of 24 ints, 12 in all. -1 and -2 mark entries that are
                // skipped.
                for (int m = 0; m < 288; m += 24) {
                    if (customerRecords[m] != -1 && customerRecords[m] != -2) {
                        int n = m;
                        freeMatching(771, n, true);
                        setCustomerFrame(m, 0, 0, 0);
                    } 
                } 
            } 
            int i;
            // i holds the top of history for the checks that follow. Later checks call peekHistory
            // again because the calls above may change it.
            if ((i = peekHistory()) == 2013 && (
                inGame || !sessionStarted)) {
                layoutOptionSlots();
            }
            if (i == 2005) {
                setupMapView();
            } else if (peekHistory() >= 2031 && peekHistory() <= 2034) {
                if (mode == 0)
                    layoutSprites(true); 
                if (mode == 1)
                    resetState(); 
                if (mode == 2) {
                    layoutCells();
                } else if (mode == 0) {
                    layoutTimeBar();
                } 
            } else if (i == 2042) {
                showRankList();
            } 
            initAimPoint();
            if (activeScene != -1)
                placeCaption(0); 
            if (inGame || !sessionStarted) {
                layoutItem(-1, false);
                layoutItem(0, true);
            } 
            // The block above runs only once after relayoutPending is set, and it is cleared here.
            relayoutPending = false;
        } 
        startPendingMusic();
        // Capping delta at 400 ms keeps a long stall from making timers and the fixed-step loop
        // jump ahead in one frame.
        delta = min(delta, 400);
        if (keyRepeatTimer > 0) {
            // A held key repeats every 200 ms after the first delay runs out. Releasing the key,
            // or having no key stored, resets the repeat.
            if (lastKeyCode != -1 && 
                isKeyDown(lastKeyCode)) {
                if ((keyRepeatTimer -= delta) <= 0) {
                    handleKeyCode(lastKeyCode);
                    keyRepeatTimer = 200;
                } 
            } else {
                resetInput();
            } 
        } 
        elapsedTicks += delta;
        elapsed += delta;
        int i = peekHistory();
        // k keeps the capped delta, so updates after the switch use it even where delta is
        // reassigned.
        int k = delta, m = i;
        // A queued menu is opened at most once per frame, then the queue is cleared.
        if (nextMenuId > 0) {
            int menuId;
            navigate(menuId = nextMenuId, true);
            clearPopups();
            nextMenuId = 0;
        } 
        switch (i = peekHistory()) {
            case 2012:
                if (activeAction == -1) 
                {
                    delta = k;
                    if (restartingDay) {
                        shiftPhase = 3;
                        restartingDay = false;
                    } 
                    int j;
                    switch (shiftPhase) {
                        case 0:
                            if (activeScene == -1) {
                                elapsed = 0;
                                shiftPhase = 1;
                            } 
                            j = 1;
                            break;
                        case 1:
                            if (elapsed < 1400) {
                                // Fades over 1400 ms: j falls from 4096 to 0 before easing. At 700
                                // ms it is 2048. fadeStep is the complement.
                                j = 4096 - (elapsed << 12) / 1400;
                                j = easedValue(j, 2048, 2048, 
                                        16);
                                setOffset(mulFixed(getViewHeight(), j), 
                                    j);
                                fadeStep = 4096 - j;
                                j = 1;
                            } else {
                                setOffset(0, 0);
                                shiftPhase = 3;
                                j = 0;
                            } 
                            break;
                        case 2:
                            if (activeScene == -1)
                                shiftPhase = 3; 
                            j = 1;
                            break;
                        case 3:
                            setOffset(0, 0);
                            if (activeAction != -1) {
                                j = 1;
                                break;
                            } 
                            if (!stationIntroShown && 
                                findStageEffect() != -1) {
                                // Maps effect 1..3 to label 107..109 and effect 4..7 to label
                                // 110..113. Any other value leaves iRef at -1.
                                int iRef = -1;
                                scratchRect[0] = 0;
                                scratchRect[1] = 0;
                                scratchRect[2] = 12;
                                scratchRect[3] = 12;
                                int effect = findStageEffect();
                                if (effect >= 1 && effect <= 3) {
                                    iRef = 107 + (effect - 1);
                                } else if (effect >= 4 && effect <= 7) {
                                    iRef = 110 + (effect - 4);
                                } 
                                if (effect == 3) {
                                    int i1 = 0;

                                    // stationIntros holds pairs of a stage number and an effect
                                    // code. Only the first pair with code 3 decides whether label
                                    // 99 is used.
                                    int l = stationIntros.length;
                                    int n = 0;
                                    while (n < l) {
                                        if (stationIntros[n + 1] != 3) {
                                            n += 2;
                                            continue;
                                        } 
                                        i1 = (stationIntros[n] == stageIndex + 1) ? 1 : 0;
                                        break;
                                    } 
                                    if (i1 != 0)
                                        iRef = 99; 
                                } 
                                int recordOffset = 0;
                                int n = 0;
                                // stationRecords holds 12 records of 18 ints, and the effect code sits
                                // at offset 1. When there is no match, recordOffset stays 0.
                                while (n < 216) {
                                    if (effect == stationRecords[n + 1]) {
                                        recordOffset = n;
                                        break;
                                    } 
                                    n += 18;
                                } 
                                setPopupIcon(recordOffset, effect, 0);
                                String str = labels[iRef];
                                String[] arrayOfString = new String[1];
                                arrayOfString[0] = "" + str;
                                String message = replaceParams(labels[95], arrayOfString);
                                int popup = addPopup(0, message);
                                hintPending = true;
                                itemData[popup + 13 + 1] = 24;
                                // stationIntroShown lets this announcement appear only once, until the flag
                                // is cleared elsewhere.
                                stationIntroShown = true;
                                j = 1;
                                break;
                            } 
                            if (itemData[6] > -1 || 
                                itemData[25] > -1) {
                                j = 1;
                                break;
                            } 
                            if (activeAction == -1 && !closingSceneStarted) {
                                addMessage(0);
                                shiftPhase = 7;
                                refreshDayEntries();
                                // indexTable[3369] becomes 0 when sessionStarted is set in one of the listed
                                // screen states, and 2 otherwise. The same rule is repeated after
                                // shiftPhase becomes 9.
                                indexTable[3369] = (short)(
                                        sessionStarted && ((
                                        peekHistory() == 2012 && shiftPhase >= 7 && shiftPhase < 9) || 
                                        peekHistory() == 2032 || 
                                        peekHistory() == 2031) ? 0 : 2);
                            } 
                            j = 0;
                            break;
                        default:
                            j = 0;
                            break;
                    } 
                    // The label lets the bonus start below leave the level update early, skipping
                    // the idle and combo bonus timers for that frame.
                    levelUpdate:
                    if (j == 0) {
                        isMessageBusy();
                        tryActivate(0);
                        tryActivate(1);
                        tryActivate(21);
                        tryActivate(22);
                        tryActivate(23);
                        tryActivate(18);
                        tryActivate(19);
                        tryActivate(20);
                        tryActivate(17);
                        if (mapCellKind == 2 && 
                            !shiftMusicStarted && !hasActiveBonus()) {
                            shiftMusicStarted = true;
                            stopMusic();
                            gameTrackPlaying = false;
                            playMusic(9, 0);
                        } else if (!shiftMusicStarted && !hasActiveBonus() && (
                            peekHistory() < 2031 || peekHistory() > 2034)) {
                            shiftMusicStarted = true;
                            stopMusic();
                            gameTrackPlaying = false;
                            playMusic(8, 0);
                        } 
                        updateChef(delta);
                        refreshSlots();
                        dayElapsed += delta;
                        remainingTime -= delta;
                        // Screens 2031..2034 are excluded throughout, so the level clock and goals
                        // do not advance while they are on top.
                        if ((peekHistory() < 2031 || peekHistory() > 2034) && 
                            remainingTime <= 0) {
                            if (shiftPhase == 7) {
                                if (!timeUpPlayed) {
                                    timeUpPlayed = true;
                                    int i1 = 45;
                                    playSound(45, 1, 1);
                                } 
                                tryActivate(11);
                            } 
                            // The timer is held at zero and state 8 is entered. The sound for
                            // state 7 plays only once because of timeUpPlayed.
                            remainingTime = 0;
                            shiftPhase = 8;
                        } 
                        int n = earnedPay + 
                            earnedTips;
                        if (peekHistory() < 2031 || peekHistory() > 2034) {
                            // The higher threshold, expertMoney, is checked first, so only one goal
                            // message is raised per frame.
                            if (n >= expertMoney) {
                                tryActivate(10);
                                addMessage(4);
                            } else if (n >= goalMoney) {
                                tryActivate(9);
                                addMessage(3);
                            } 
                        }
                        messageShowing = hasMessage();
                        // The level ends either after time-out or on reaching the goal, but only
                        // when no entities remain active and at least 1000 ms have been gathered
                        // in dayEndTimer.
                        if ((peekHistory() < 2031 || peekHistory() > 2034) && ((
                                shiftPhase == 8 && countCustomers() == 0) || ((
                                customersSpawned == customerCount || n >= expertMoney) && 
                                !messageShowing && countCustomers() == 0)) && (dayEndTimer += delta) >= 1000) {
                            dayEndTimer = 0;
                            shiftPhase = 9;
                            indexTable[3369] = (short)(sessionStarted && ((
                                    peekHistory() == 2012 && shiftPhase >= 7 && shiftPhase < 9) || 
                                    peekHistory() == 2032 || 
                                    peekHistory() == 2031) ? 0 : 2);
                            if (n >= goalMoney) {
                                if (!closingSceneStarted &&
                                    tryStartCellScene(false)) {
                                    closingSceneStarted = true;
                                } 
                                if (activeScene == -1)
                                    goToScreen(2021); 
                            } else {
                                goToScreen(2014);
                            } 
                        } 
                        if (shiftPhase == 7 && (
                            peekHistory() < 2031 || peekHistory() > 2034))
                            spawnNextCandidate(); 
                        if ((peekHistory() < 2031 || peekHistory() > 2034) && 
                            mapCellKind == 2) {
                            tryActivate(13);
                            updateRivalMoney();
                            if (paymentFlag == 1 && paymentTime - 1500 > remainingTime)
                                paymentFlag = 0; 
                            if (n >= goalMoney)
                                addMessage(1); 
                            if (rivalMoney >= goalMoney)
                                addMessage(2); 
                            if (n >= goalMoney && !messageShowing) {
                                if (!closingSceneStarted &&
                                    tryStartCellScene(false)) {
                                    closingSceneStarted = true;
                                    break levelUpdate;
                                } 
                                if (activeScene == -1)
                                    goToScreen(2021); 
                            } else if (rivalMoney >= goalMoney && !messageShowing) {
                                goToScreen(2014);
                            } 
                        } 
                        if (peekHistory() < 2031 || peekHistory() > 2034) {
                            // comboBonusTime counts up to 11000 ms after a combo, then resets and
                            // opens screen 37 once.
                            if (comboBonusOn && (comboBonusTime += delta) >= 11000) {
                                comboBonusTime = 0;
                                comboBonusOn = false;
                                playSoundOnce(37);
                            } 
                            updateComboTimer(delta);
                        } 
                    } 
                    // Entities and timers only update in states 7 and 8.
                    if (shiftPhase != 7 && shiftPhase != 8)
                        break; 
                    updateCustomers(k);
                    updateStations(k);
                    break;
                } 
                break;
            case 2023:
                updateUpgradeShop(k);
                break;
            case 2032:
                updateMiniGamePhase();
                if (currentMode == 7 && 
                    itemData[6] <= -1 && activeScene == -1 && activeAction == -1)
                    if (mode == 0) {
                        updateGame(k);
                    } else if (mode == 1) {
                        updateFrame(k);
                    } else {
                        updateEnemies(k);
                        updateStations(k);
                        updateWorld(k);
                    }  
                break;
            case 2033:
                updateMiniGameResults();
                break;
        } 
        tickTimer(k, false);
        updateScene(k);
        if (i != 2013)
            updateNodes(k); 
        advanceAnimation(k);
        // Fixed 20 ms steps. Leftover time carries over, so the budget may go negative. For
        // example, delta 50 runs 3 steps and leaves -10.
        for (tickBudget += delta; tickBudget > 0; tickBudget -= 20)
            updateState(peekHistory()); 
    }

    private static void render() {
        int screen = peekHistory();
        setClip(0, 0, 176, 208);
        if (screen == 0) {
            // Scrolling credits: negative entries are pauses, others are line images.
            clearScreen();
            if (elapsed < creditsDuration) {
                int lineStart = 0;
                for (int line = 0; line < creditLines.length; line++) {
                    int elapsed = GameScreen.elapsed - lineStart;
                    short entry = creditLines[line];
                    int amplitude = 208;
                    if (entry < 0) {
                        lineStart += abs(entry);
                    } else {
                        if (elapsed >= 0 && elapsed < 2250) {
                            int offset = 0;
                            // Entry phase: the first 400 ms eases the line in from below, then 250
                            // ms of damped bounce whose amplitude falls from 6 to 3 pixels.
                            if (elapsed < 650) {
                                if (elapsed < 400) {
                                    offset = easedValue(-4096 + (elapsed << 12) / 400, 0, 1024, 256);
                                } else {
                                    int bounceTime = elapsed - 400;
                                    // The phase is in 1/4096 units over 250 ms; shifting by 3
                                    // indexes the 512-entry sine table, so one bounce covers a
                                    // full sine period.
                                    int phase = (bounceTime << 12) / 250;
                                    offset = -sineTable[phase >> 3 & 0x1ff];
                                    amplitude = 6 - bounceTime * 3 / 250;
                                }
                            }
                            // Shifting by 1850 measures the exit from the moment the next line
                            // starts; an exit ease runs for the first 400 ms after that, while the
                            // line is still inside its 2250 ms window.
                            elapsed -= 1850;
                            if (elapsed > 0 && elapsed < 400) {
                                offset = easedValue((elapsed << 12) / 400, 2048, 0, 128);
                            }
                            // The offset is a 12-bit fixed-point fraction scaled by the amplitude;
                            // with the default amplitude of 208, an offset of -4096 puts the line
                            // one screen height above centre.
                            int y = 104 + (amplitude * offset >> 12);
                            // Entries with the top bit set take their slot in the timing but draw
                            // nothing.
                            if ((entry & 0x8000) == 0) {
                                drawFrame(entry, 88, y, 3, 0);
                                if (itemData[6] > -1) {
                                    drawActivePopup();
                                }
                            }
                        }
                        // Each visible line starts 1850 ms after the previous one, so up to two
                        // lines overlap during the 400 ms exit.
                        lineStart += 1850;
                    }
                }
            } else {
                // Once the credits have run their full duration, a synthetic key press is fed back
                // through the key handler to leave the screen.
                instance.keyPressed(indexTable[18] - 50);
            }
        } else {
            if (screen == 2005) {
                // Level map: five groups of ten levels arranged on rings.
                int originX = -(offsets[0] >> 12) + 325;
                int originY = -(offsets[1] >> 12) + 104 + cameraOffsets[0];
                int slide = getLayoutSize(200, 3);
                int bgX = originX - 325;
                int bgY = originY - 104;
                graphics.setColor(4595203);
                if (bgX > 0) {
                    graphics.fillRect(0, bgY, bgX, 208 - bgY);
                }
                if (bgY > cameraOffsets[0]) {
                    graphics.fillRect(0, cameraOffsets[0], 176, bgY - cameraOffsets[0] + 1);
                }
                drawFrame(1713, bgX, bgY, 20, 0);
                bgX += 325;
                drawFrame(1714, bgX, bgY, 20, 0);
                bgX += 325;
                if (bgX < 176) {
                    graphics.fillRect(bgX, bgY, 176 - bgX, 208 - bgY);
                }
                // The background is two 325-pixel-wide frames side by side, so any area left of,
                // right of, above or below them is filled with the solid colour instead of showing
                // stale pixels.
                bgY += 208;
                if (bgY < 208) {
                    graphics.fillRect(0, bgY, 176, 208 - bgY);
                }
                int stateIndex = profileOffset;
                int selectedGroup = cellIndex / 10;
                int lastLevel = lastPlayedLevel();
                int groupIndex = 0;
                int nodeBase = 0;
                for (int group = 0; group < 5; group++) {
                    // A group is unlocked when its index is at most the group of the last unlocked
                    // level, e.g. last level 23 unlocks groups 0 to 2.
                    boolean unlocked = group <= lastLevel / 10;
                    int groupX = originX + (ringCenters[groupIndex] >> 12);
                    int groupY = originY + (ringCenters[groupIndex + 2] >> 12);
                    boolean selected = group == selectedGroup;
                    boolean plain = ringRadiusMoving || !selected;
                    // The selected group draws its back and front nodes in separate passes.
                    int passes = plain ? 2 : 3;
                    for (int pass = 0; pass < passes; pass++) {
                        if (pass == 1) {
                            drawFrame(unlocked ? group + 1708 : 1707, groupX, groupY + 24, 33, 0);
                        } else if (unlocked) {
                            boolean drawBack = plain || pass < 2;
                            boolean drawFront = plain || pass == 2;
                            int centerX = groupX - 1;
                            int centerY = groupY + groupOffsetY(group);
                            int node = nodeBase;
                            int state = stateIndex;
                            for (int level = 0; level < 10; level++) {
                                int angle = ringNodes[node];
                                int radius = ringNodes[node + 2] >> 12;
                                // Adding 128 to the sine index gives a quarter-turn offset,
                                // turning the sine table into cosine for the horizontal
                                // coordinate.
                                int nodeX = centerX + (sineTable[(angle >> 3) + 128 & 0x1ff] * radius >> 12);
                                int nodeY = centerY + (sineTable[angle >> 3 & 0x1ff] * radius >> 12);
                                // Nodes above the ring centre count as behind it and nodes at or
                                // below it as in front.
                                if (nodeY < centerY && drawBack || nodeY >= centerY && drawFront) {
                                    byte levelState = saveData[state];
                                    int frame = 1701;
                                    int badge = -1;
                                    if (levelState >= 1) {
                                        frame++;
                                        // Every third level and every tenth level get extra frame
                                        // increments, giving them a distinct node look.
                                        if (level % 3 != 2) {
                                            frame++;
                                        }
                                        if ((level + 1) % 10 == 0) {
                                            frame++;
                                        }
                                        if (levelState >= 2) {
                                            if (level % 10 % 3 == 2) {
                                                badge = 1706;
                                            } else {
                                                badge = 1705 + (levelState - 2);
                                            }
                                        }
                                    }
                                    drawFrame(frame, nodeX, nodeY, 3, 0);
                                    if (badge != -1) {
                                        drawFrame(badge, nodeX, nodeY, 3, 0);
                                    }
                                }
                                // Per node the positions table holds four ints (angle at 0, radius
                                // at +2) and the state table three bytes, so each group advances
                                // 40 ints and 30 bytes.
                                node += 4;
                                state += 3;
                            }
                        }
                    }
                    stateIndex += 30;
                    nodeBase += 40;
                    groupIndex += 4;
                }
                boolean selectedUnlocked = selectedGroup <= lastLevel / 10;
                if (activeScene == -1 && selectedUnlocked) {
                    int base = selectedGroup << 2;
                    int markerY = originY + (ringCenters[base + 2] >> 12) + 45 + groupOffsetY(selectedGroup) - 4;
                    int markerX = originX + (ringCenters[base] >> 12) - 1;
                    // The sine term lies in -4096..4096, so the bounce ranges from 0 to 2 pixels.
                    int bounce = 4096 + sineTable[bouncePhase >> 3 & 0x1ff] << 1 >> 12;
                    drawFrame(1699, markerX, markerY - bounce, 33, 0);
                    if (!anyChanged && levelType(cellIndex) == 1) {
                        drawFrame(1700, markerX, markerY + (bounce >> 1), 17, 0);
                    }
                }
                drawNinePatch(16, 176 - titlePanelWidth >> 1, -slide, titlePanelWidth, slide + cameraOffsets[0]);
                int textX = 176 - hudLeft >> 1;
                drawText(7, mapTitle, textX, 0, 20);
                int titleHeight = getFontHeight(7);
                drawScrollingText(4, mapDescription, textX, titleHeight, 176, 0, false);
                if (activeScene == -1 && itemData[6] <= -1) {
                    int arrowY = cameraOffsets[0] + (208 - getFontHeight(4) - cameraOffsets[0] >> 1);
                    if (cellIndex > 0) {
                        drawFrame(4, 9, arrowY, 3, 3);
                    }
                    // The right arrow shows while there is a further unlocked level or another
                    // group to move to, even if that group is locked.
                    if (cellIndex < lastLevel || cellIndex / 10 < 4) {
                        drawFrame(4, 167, arrowY, 3, 1);
                    }
                }
            } else if (peekHistory() >= 2031 && peekHistory() <= 2034) {
                if (mode == 0) {
                    paintBoard();
                } else if (mode == 1) {
                    drawGrid(56 + (cameraOffsets[7] >> 2 >> 12));
                    int markerX = cameraOffsets[5] >> 12;
                    int markerY = cameraOffsets[2] + (cameraOffsets[7] >> 12);
                    if (boardStats[4] > 0) {
                        markerX = pieceRecords[0] >> 12;
                        markerY = pieceRecords[2] >> 12;
                    }
                    drawFrame(1685, markerX, markerY + 10, 3, 0);
                    // The particle array is read in 9-int records (x, y and z at 0, 2 and 4, life
                    // at 6); 792 covers 88 records. Only records with positive life are drawn.
                    for (int p = 0; p < 792; p += 9) {
                        int life = pieceRecords[p + 6];
                        if (life > 0) {
                            drawCard(1621, life, pieceRecords[p] >> 12, pieceRecords[p + 2] >> 12, pieceRecords[p + 4] >> 12);
                        }
                    }
                    if (peekHistory() == 2032) {
                        if (!careerMode) {
                            int fontHeight = getFontHeight(3);
                            drawText(3, formatValue((caughtCount + earlierCatches) * 10), 176 - (fontHeight >> 2), fontHeight >> 3, 24);
                        }
                        drawBoard(3, 201, boardStats[14], boardStats[15], caughtCount, missedCount, 36);
                    }
                } else {
                    fillGradient(0, 0, 176, 69, 3950416, 1382684, 52);
                    graphics.setColor(1382684);
                    graphics.fillRect(0, 69, 176, 139);
                }
            } else if (screen == 2042) {
                dispatchEvent(1000, 1001, 0, 0, 176, 208);
            } else if (screen == 2035) {
                clearScreen();
                drawText(7, labels[72], 88, 69 - getFontHeight(7), 17);
                drawText(6, labels[33 + mode], 88, 5, 17);
                drawNinePatch(5, 44, 69, 88, 69);
                drawText(6, "" + (cursorSlot + 1) + " / " + (readByte(mode + 43) + 1), 88, 97, 17);
                if (cursorSlot > 0) {
                    drawFrame(4, 44, 104, 10, 3);
                }
                if (cursorSlot < getBestQuickLevel(mode)) {
                    drawFrame(4, 132, 104, 6, 1);
                }
            } else if (screen == 2041) {
                dispatchEvent(1000, 1001, 0, 0, 176, 208);
            } else if (screen == 2002) {
                clearScreen();
                drawWorldEntry();
            } else if (screen == 2043) {
                clearScreen();
            }
            drawNodes((offsets[0] >> 12) + 88, (offsets[1] >> 12) + 104);
        }
        if (screen != 0) {
            drawSoftLabels(getSoftKey(0, 0), getSoftKey(0, 1));
        }
    }

    private static void handleKeyCode(int keyCode) {
        boolean repeat = false;
        lastKeyCode = keyCode;
        // Directions are mapped to -1, 0 or 1 on each axis; a direction key starts a repeat timer
        // so holding it keeps moving.
        dirX = keyMatches(keyCode, 131076) ? -1 : keyMatches(keyCode, 131078) ? 1 : 0;
        dirY = keyMatches(keyCode, 131072) ? -1 : keyMatches(keyCode, 131074) ? 1 : 0;
        keyRepeatTimer = 0;
        if (keyMatches(keyCode, 44)) {
            handleInput(3);
        } else if (keyMatches(keyCode, 43)) {
            handleInput(4);
        } else if (keyMatches(keyCode, 131084)) {
            handleInput(1);
        } else if (dirX != 0 || dirY != 0) {
            handleInput(2);
            repeat = true;
        }
        if (repeat) {
            keyRepeatTimer = getLayoutSize(1000, 1);
        }
    }

    // Actions: 1 select, 2 move, 3 secondary, 4 back, 99 pointer release.
    private static void handleInput(int action) {
        // An open popup gets the first chance at the action; only an unconsumed action reaches the
        // screen handlers below.
        if (itemData[6] > -1) {
            boolean consumed;
            if (itemData[6] > -1 && itemData[6] != 0) {
                if (action == 1 || action == 3 && getPopupSoftKey(0, 0) != -1) {
                    int popupType = itemData[6];
                    if (popupType == 1) {
                        int pending = itemData[7] >> 16;
                        // The high half of the popup word holds a pending step; finishing that
                        // step takes priority over paging, and step 4 restores the saved scroll
                        // position packed as high and low 16-bit halves.
                        if (pending != 0) {
                            itemData[7] = setHigh16(itemData[7], 0);
                            keyRepeatTimer = 0;
                            if (pending == 4) {
                                moveTextBox(itemData[18] >> 16, (short) itemData[18]);
                            }
                        } else if (action == 1 && scrollIndex < scrollLineCount - 1) {
                            // Page forward to the last line that still fits on screen.
                            int line = scrollIndex + 1;
                            while (line < textLineCount) {
                                if (lineTops[line] - lineTops[scrollIndex] <= textViewHeight && line <= lastScrollLine) {
                                    line++;
                                    continue;
                                }
                                line--;
                                if (scrollIndex != line) {
                                    scrollIndex = line;
                                } else {
                                    scrollIndex++;
                                }
                                startScroll(500, (lineTops[scrollIndex] << 10) - scrollPos);
                                break;
                            }
                            keyRepeatTimer = 0;
                        } else {
                            handleKeyAction(action);
                        }
                    } else if (popupType == 2) {
                        itemData[7] = setLow16(itemData[7], 0);
                        keyRepeatTimer = 0;
                    }
                    keyRepeatTimer = 0;
                    consumed = true;
                } else if (action == 4 && getPopupSoftKey(0, 1) != -1) {
                    handleKeyAction(action);
                    consumed = true;
                } else if ((itemData[16] & 1) == 1) {
                    keyRepeatTimer = 0;
                    consumed = true;
                } else {
                    consumed = false;
                }
            } else {
                consumed = false;
            }
            if (consumed) {
                return;
            }
        }
        int screen = peekHistory();
        if (!handleSceneKey(action) && !handleDialogKey(action)) {
            if (screen == 2012) {
                // While the battle state is 0 to 3, all input on this screen is ignored.
                if (shiftPhase == 3 || shiftPhase == 0 || shiftPhase == 1 || shiftPhase == 2) {
                    return;
                }
                if (action == 2) {
                    moveToNearest(dirX, dirY);
                    return;
                }
                if (action == 1) {
                    handleInput();
                    return;
                }
                if (action == 3) {
                    resetChefActions();
                    return;
                }
                if (action == 4 && (inGame || !sessionStarted)) {
                    keyRepeatTimer = 0;
                    resetInput();
                    sleepAllowed = false;
                    returnToMenu();
                    return;
                }
            } else if (screen == 2023) {
                if (action == 2 && itemData[6] <= -1) {
                    moveToNearest(dirX, dirY);
                    return;
                }
                if (action != 4) {
                    int firstLabel = -1;
                    int secondLabel = -1;
                    if (!upgradeBought) {
                        // A pointer release selects a cell only when it was released on a
                        // non-empty cell and the cursor has settled exactly on its target.
                        if (action == 99) {
                            if (entryIndex >= 0 && hotspots[entryIndex] != 0 && markerPos[0] >> 12 == markerTarget[0]
                                    && markerPos[1] >> 12 == markerTarget[1]) {
                                hoveredStation = (entryIndex >= 0 ? hotspots[entryIndex + 1] : -1) / 18;
                            } else {
                                hoveredStation = -1;
                            }
                        }
                        boolean confirm = action == 1 || action == 3 || action == 99;
                        // A confirm opens the dialog only when no cell is already being confirmed,
                        // so focusCell works as the guard against opening it twice.
                        if (confirm && focusCell == -1 && hoveredStation != -1 && !upgradeBought) {
                            focusCell = hoveredStation * 18;
                            int cell = stationRecords[focusCell + 1];
                            int variant = stationRecords[focusCell + 7];
                            if (cell >= 1 && cell <= 3) {
                                // Each cell type maps to a pair of label indices; types 1 to 3
                                // have two variants each, so the variant is added to twice the
                                // type offset.
                                firstLabel = 114 + (cell - 1 << 1) + variant;
                                secondLabel = 124 + (cell - 1 << 1) + variant;
                            } else if (cell >= 4 && cell <= 7) {
                                firstLabel = 120 + (cell - 4);
                                secondLabel = 130 + (cell - 4);
                            } else if (cell == 10) {
                                firstLabel = variant + 134;
                                secondLabel = variant + 136;
                            }
                            setPopupIcon(focusCell, cell, variant + 1);
                            String first = labels[firstLabel];
                            String second = labels[secondLabel];
                            String[] args = {first, second};
                            int item = addPopup(0, replaceParams(labels[97], args));
                            itemData[item + 13 + 1] = 7;
                            int[] bounds = scratchRect;
                            bounds[0] = 62;
                            bounds[1] = 107;
                            bounds[2] = 52;
                            bounds[3] = 22;
                            setItemTransition(item, 1, 2, 250, 0, 0);
                            // The popup grows from an inset rectangle toward its full bounds over
                            // 250 ms.
                            int inset = getLayoutSize(200, 2);
                            // Position and size are packed as high/low 16-bit halves.
                            setItemTransition(item, 0, 2, 250,
                                    scratchRect[0] + inset << 16 & ~0xffff | scratchRect[1] + inset & 0xffff,
                                    scratchRect[2] - inset * 2 << 16 & ~0xffff | scratchRect[3] - inset * 2 & 0xffff);
                            itemData[item + 12] |= 0x8000;
                        }
                    }
                    return;
                }
                if (inGame || !sessionStarted) {
                    keyRepeatTimer = 0;
                    resetInput();
                    sleepAllowed = false;
                    returnToMenu();
                    return;
                }
            } else {
                if (screen == 2005) {
                    int previousLevel = cellIndex;
                    int previousGroup = cellIndex / 10;
                    setCursor(dirX, dirY);
                    // Moving to another group plays a different sound from moving within a group.
                    if (cellIndex != previousLevel) {
                        if (cellIndex / 10 != previousGroup) {
                            playSoundOnce(19);
                        } else {
                            playSoundOnce(2);
                        }
                    }
                    if (action != 1 && action != 3) {
                        if (action == 4) {
                            writeByte(profileOffset + 191, cellIndex);
                            refreshPauseMenu();
                        }
                    } else {
                        // Levels past the last unlocked one show a locked message instead of
                        // starting.
                        if (cellIndex <= lastPlayedLevel()) {
                            writeByte(profileOffset + 191, cellIndex);
                            // Level types 2 and 3 first show a requirement message rather than
                            // starting straight away.
                            if (levelType(cellIndex) != 2 && levelType(cellIndex) != 3) {
                                setPhase(cellIndex / 10, mapCellKind, cellSub);
                                return;
                            }
                            boolean special = levelType(cellIndex) == 3;
                            String message;
                            if (mapCellKind == 0) {
                                message = replaceParam(replaceParam(labels[88], special ? labels[90] : labels[91], 1),
                                        formatValue(levelRequirement(cellIndex)), 2);
                            } else {
                                message = replaceParam(labels[89], formatValue(levelRequirement(cellIndex)), 2);
                            }
                            int item = addPopup(0, message);
                            itemData[item + 13 + 1] = 7;
                            return;
                        }
                        if (itemData[6] <= -1) {
                            int item = addPopup(0, labels[82]);
                            itemData[item + 15] = 1;
                            return;
                        }
                    }
                    return;
                }
                if (screen == 2013) {
                    if (action == 4) {
                        popHistory();
                        return;
                    }
                } else {
                    if (screen == 2002) {
                        if (action == 2) {
                            int direction = dirX;
                            int target;
                            // The world cursor is clamped to 0..1, and it scrolls only when it
                            // actually changes and no second-layer popup is open.
                            if (itemData[25] <= -1 && (target = clamp(profileCursor + direction, 0, 1)) != profileCursor) {
                                profileCursor = target;
                                showProfileName(direction);
                            }
                        }
                        return;
                    }
                    if (screen == 2035) {
                        if (action == 2) {
                            int direction = dirX;
                            if (direction < 0 && cursorSlot > 0) {
                                cursorSlot--;
                            }
                            int last = getBestQuickLevel(mode);
                            if (direction > 0 && cursorSlot < last) {
                                cursorSlot++;
                            }
                            return;
                        }
                        if (action != 1 && action != 3) {
                            if (action == 4 && itemData[6] <= -1) {
                                queuedMenu = 9;
                                refreshPauseMenu();
                                return;
                            }
                        } else if (itemData[6] <= -1) {
                            startQuickPlayFresh();
                            return;
                        }
                    } else if (screen == 2041) {
                        if (action == 2) {
                            changeStatsPage(dirX);
                            return;
                        }
                        if (action == 4) {
                            refreshPauseMenu();
                            return;
                        }
                    } else if (screen == 2032) {
                        if (itemData[6] > -1 || itemData[25] > -1) {
                            closePopup();
                        }
                        if (currentMode == 7) {
                            if (mode == 0) {
                                if (action == 2) {
                                    int direction = dirX;
                                    boolean moved = false;
                                    if (direction > 0 && cursorColumn < 2) {
                                        cursorColumn++;
                                        moved = true;
                                    } else if (direction < 0 && cursorColumn > 0) {
                                        cursorColumn--;
                                        moved = true;
                                    }
                                    if (moved && heldTile > 0) {
                                        int sprite = findSpriteIndex(heldTile);
                                        // Places the sprite over the chosen one of three columns:
                                        // the column width is min(79, 58) and the gaps are what
                                        // remains of the 176-pixel screen width split four ways.
                                        tileRecords[sprite + 3] = max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1)
                                                + cursorColumn * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58));
                                        tileRecords[sprite + 4] = stackY(cursorColumn) - 14;
                                    }
                                    scrollToStackTop();
                                    layoutSprites(false);
                                    return;
                                }
                                if (action == 1 || action == 3) {
                                    handleSelection();
                                    return;
                                }
                                if (action == 4 && (inGame || !sessionStarted)) {
                                    keyRepeatTimer = 0;
                                    resetInput();
                                    sleepAllowed = false;
                                    returnToMenu();
                                    return;
                                }
                            } else if (mode == 1) {
                                if (action != 4) {
                                    scheduleMove();
                                    return;
                                }
                                if (inGame || !sessionStarted) {
                                    keyRepeatTimer = 0;
                                    resetInput();
                                    sleepAllowed = false;
                                    returnToMenu();
                                    return;
                                }
                            } else if (mode == 2) {
                                if (action == 2) {
                                    moveToNearest(dirX, dirY);
                                    handleKey(action, dirY);
                                    return;
                                }
                                if (action == 1 || action == 3) {
                                    handleKey(action, 0);
                                    return;
                                }
                                if (action == 4 && (inGame || !sessionStarted)) {
                                    keyRepeatTimer = 0;
                                    resetInput();
                                    sleepAllowed = false;
                                    returnToMenu();
                                    return;
                                }
                            }
                        }
                    } else if (screen == 2042 && action == 4) {
                        refreshPauseMenu();
                    }
                }
            }
        }
    }

    private static void resetSoftKeys() {
        // Setting both to -1 marks that no touch is in progress.
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    private static void resetInput() {
        lastKeyCode = -1;
        dirX = 0;
        dirY = 0;
        keyRepeatTimer = 0;
    }

    // Loads every stage whose bit is set in id and which is not loaded yet.
    private static void initStage(int id) {
        // m is the bit for stage i; a stage is loaded only once, and its bit is set only after its
        // setup and the input reset, so a throw during setup leaves it unloaded.
        for (int i = 0, m = 1; i <= 31; i++, m <<= 1) {
            if ((id & m) != 0 && (loadedStages & m) == 0) {
                short v;
                // Stages 5 to 14 take their sprite group from atlasIndex, with a negative entry
                // meaning none; atlasIndex must already be set before these bits are asked for.
                if (i >= 5 && i <= 14 && (v = atlasIndex[i - 5]) >= 0)
                    loadSpriteGroup(v);
                switch (i) {
                    case 0:
                        useProfile(saveData[41]);
                        scratchInts = new int[100];
                        bestBoard = new int[100];
                        scratchRect = new int[4];
                        sceneNodes = new int[128];
                        layerOffsets = new int[30];
                        initTables();
                        registerEvents();
                        frameOverrides = new short[1175];
                        for (int j = 0, length = frameOverrides.length; j < length; j++)
                            frameOverrides[j] = 0;
                        // The table is zeroed first so any part the read does not reach stays
                        // zero.
                        readShortArray(dataOffsets[170], dataOffsets[171], dataOffsets[172], frameOverrides);
                        cameraOffsets = new int[13];
                        particleY = new int[2];
                        offsets = new int[2];
                        cameraTarget = new int[4];
                        cameraBounds = new int[4];
                        clipRect = new int[4];
                        popupArea = new int[4];
                        setBounds();
                        cameraFastEase = false;
                        // The labels are kept if they already exist, which leaves any text in them
                        // in place.
                        if (messageLines == null) {
                            messageLines = new String[3];
                            for (int j = 0; j < 3; j++)
                                messageLines[j] = new String();
                        }
                        clearMessages();
                        loadRowOffsets();
                        indexTable[3365] = (short) (getCareerResume() > 0 ? 0 : 2);
                        indexTable[3369] = (short) (sessionStarted && ((peekHistory() == 2012 && shiftPhase >= 7 && shiftPhase < 9) || peekHistory() == 2032 || peekHistory() == 2031) ? 0 : 2);
                        break;

                    case 1:
                        loadSpriteGroup(1);
                        loadIntroSequence();
                        break;

                    case 3:
                        loadSpriteGroup(3);
                        loadTextGroup(3);
                        loadSound(1);
                        bank = readShortArray(0, 5268, 300, (short[]) null);
                        bankState = new int[13];
                        bankOffset = -1;
                        bankPhase = 0;
                        bankMode = 0;
                        aimBox = new int[4];
                        resetDialog();
                        sceneScripts = readShortArray(0, 9761, 514, (short[]) null);
                        sceneLineCounts = readBlock(0, 10275, 100, (byte[]) null);
                        sceneState = new int[28];
                        loadSpriteGroup(25);
                        sparkleRect = new int[6];
                        break;

                    case 4:
                        loadSpriteGroup(24);
                        ringPositions = readShortArray(0, 9741, 20, (short[]) null);
                        ringNodes = new int[200];
                        ringCenters = new int[20];
                        break;

                    case 15:
                        loadSpriteGroup(2);
                        loadAnimAtlas();
                        break;

                    case 16:
                        loadSpriteGroup(11);
                        break;

                    case 17:
                        loadSpriteGroup(5);
                        hotspots = new int[100];
                        markerPos = new int[2];
                        markerTarget = new int[2];
                        customerRecords = new int[288];
                        clearSlots();
                        stationRecords = new int[216];
                        stationSpecs = readBlock(0, 5170, 51, (byte[]) null);
                        clearStations();
                        itemDiscarded = false;
                        shiftPhase = -2;
                        initTable(trapY = new int[90], 20, 20);
                        fillEntries(trapY, 0, 8);
                        fillEntries(trapY, 1, 10);
                        hudTop = new int[26];
                        hudBottom = new int[22];
                        chefState = new int[6];
                        heldItem = 0;
                        pendingHeldItem = 0;
                        ingredientPool = new byte[12];
                        actionQueue = new int[81];
                        resetChefActions();
                        customerTypes = readIntArray(0, 4748, 224, (int[]) null);
                        configData = readIntArray(0, 0, 4748, (int[]) null);
                        bonusTable = readIntArray(0, 4972, 144, (int[]) null);
                        stationIntros = readBlock(0, 5221, 16, (byte[]) null);
                        activeMessages = new int[6];
                        candidateIds = new int[40];
                        pairPositions = new int[10];
                        servedCakes = new int[110];
                        comboProgress = new int[6];
                        comboTable = new int[30];
                        comboData = readBlock(0, 5237, 31, (byte[]) null);
                        clearBuffers();
                        slotData = new int[35];
                        gridSize = new int[50];
                        optionsInRow = false;
                        focusedOption = 0;
                        break;

                    case 18:
                        loadSpriteGroup(23);
                        boardGrid = new int[36];
                        itemIds = new int[36];
                        tileRecords = new int[216];
                        puzzleLevels = readBlock(0, 7986, 727, (byte[]) null);
                        tileSizes = new byte[1440];
                        tileDecorations = new byte[1440];
                        tileValues = new byte[1440];
                        roundTileCounts = new int[40];
                        columnCursorPos = new int[2];
                        specialTileValues = new byte[40];
                        specialTileIds = new byte[40];
                        timeBarLayout = new int[26];
                        roundBonusTimes = new int[40];
                        roundParMoves = new int[40];
                        actorList = new int[2];
                        roundTimeLimits = new int[50];
                        pieceRecords = new int[792];
                        boardStats = new int[22];
                        catchLevels = readBlock(0, 9561, 180, (byte[]) null);
                        dropSpecials = new int[78];
                        catchPhase = 0;
                        caughtCount = 0;
                        missedCount = 0;
                        earlierCatches = 0;
                        earlierMisses = 0;
                        // The bonus is applied once; in mode 1 it is used up here.
                        if (!careerMode && resumeSaved) {
                            earlierCatches = savedQuickScore(1);
                            if (mode == 1)
                                resumeSaved = false;
                        }
                        levelBlob = readBlock(0, 8713, 848, (byte[]) null);
                        cellTypes = new int[100];
                        thrownItems = new int[70];
                        levelCustomerTypes = new int[80];
                        levelTypeWeights = new int[80];
                        levelWalkTimes = new int[80];
                        pathLengths = new int[20];
                        levelSpawnCount = new int[20];
                        pushBackDivisors = new int[20];
                        chanceTable = new int[20];
                        levelUnitTypes = new int[20];
                        animFrames = new int[100];
                        animTimers = new int[100];
                        break;

                    case 19:
                        loadSpriteGroup(6);
                        break;

                    case 20:
                        loadSpriteGroup(7);
                        break;

                    case 21:
                        loadSpriteGroup(8);
                        break;

                    case 22:
                        loadSpriteGroup(9);
                        break;

                    case 23:
                        loadSpriteGroup(10);
                        break;

                    case 24:
                        loadSpriteGroup(25);
                        break;

                    case 25:
                        loadSpriteGroup(22);
                        break;

                    case 26:
                        loadSpriteGroup(4);
                        loadTextGroup(4);
                        break;

                    default:
                        break;
                }

                resetInput();
                resetKeys();
                loadedStages |= m;
            }
        }
    }

    // Frees every stage whose bit is set in id and which is currently loaded.
    private static void releaseStage(int id) {
        // The loaded set is taken once at entry, so a stage freed by the nested call for stage 15
        // is still seen as loaded here and goes through its release a second time.
        for (int i = 0, m = 1, saved = loadedStages; i <= 31; i++, m <<= 1) {
            if ((id & m) != 0 && (saved & m) != 0) {
                short v;
                if (i >= 5 && i <= 14 && (v = atlasIndex[i - 5]) >= 0)
                    unloadSpriteGroup(v);
                switch (i) {
                    case 0:
                        scratchInts = null;
                        bestBoard = null;
                        scratchRect = null;
                        sceneNodes = null;
                        layerOffsets = null;
                        frameOverrides = null;
                        cameraOffsets = null;
                        particleY = null;
                        offsets = null;
                        cameraTarget = null;
                        cameraBounds = null;
                        clipRect = null;
                        popupArea = null;
                        if (messageLines != null) {
                            messageLines = null;
                            messageLines = null;
                        }
                        rankThresholds = null;
                        rankThresholds = null;
                        break;

                    case 1:
                        creditLines = null;
                        creditLines = null;
                        break;

                    case 3:
                        unloadSpriteGroup(3);
                        unloadSpriteGroup(25);
                        clearStrings(3);
                        stopMusic();
                        // Players for the listed kinds are closed and dropped, and kind 2 only
                        // drops the Sound reference; this runs only while sound is on and channel
                        // 1 is active.
                        if (soundTablesReady) {
                            stopSoundGroup(1);
                            if (soundGroupLoaded[1]) {
                                int soundId;
                                byte soundKind;
                                for (int firstSound = indexTable[3125], i4 = indexTable[3123], i1 = firstSound; i1 < firstSound + i4; i1++) {
                                    if ((soundKind = dataBytes[i1 + 3875]) == 1 || soundKind == 4 || soundKind == 3 || soundKind == 9 || soundKind == 16 || soundKind == 15) {
                                        soundId = indexTable[i1 + 3126];
                                        if (players[soundId] != null) {
                                            players[soundId].close();
                                            players[soundId] = null;
                                        }
                                    }
                                    if (soundKind == 2) {
                                        soundId = indexTable[i1 + 3126];
                                        sounds[soundId] = null;
                                    }
                                }
                                soundGroupLoaded[1] = false;
                            }
                        }
                        releaseResources();
                        resetDialog();
                        aimBox = null;
                        aimBox = null;
                        resetSceneState();
                        sceneScripts = null;
                        sceneScripts = null;
                        sceneLineCounts = null;
                        sceneLineCounts = null;
                        sceneState = null;
                        sceneState = null;
                        sparkleRect = null;
                        sparkleRect = null;
                        break;

                    case 4:
                        unloadSpriteGroup(24);
                        ringPositions = null;
                        ringPositions = null;
                        ringNodes = null;
                        ringNodes = null;
                        ringCenters = null;
                        ringCenters = null;
                        break;

                    case 15:
                        unloadSpriteGroup(2);
                        // Stage 15 also frees the stages in gameStageMask before dropping the atlas
                        // tables those stages look up.
                        releaseStage(gameStageMask);
                        atlasIndex = null;
                        atlasIndex = null;
                        atlasOffsets = null;
                        atlasOffsets = null;
                        break;

                    case 16:
                        unloadSpriteGroup(11);
                        break;

                    case 17:
                        unloadSpriteGroup(5);
                        hotspots = null;
                        hotspots = null;
                        markerPos = null;
                        markerPos = null;
                        markerTarget = null;
                        markerTarget = null;
                        customerRecords = null;
                        customerRecords = null;
                        stationRecords = null;
                        stationRecords = null;
                        stationSpecs = null;
                        stationSpecs = null;
                        customerTypes = null;
                        customerTypes = null;
                        configData = null;
                        configData = null;
                        bonusTable = null;
                        bonusTable = null;
                        candidateIds = null;
                        candidateIds = null;
                        pairPositions = null;
                        pairPositions = null;
                        comboProgress = null;
                        comboProgress = null;
                        comboTable = null;
                        comboTable = null;
                        comboData = null;
                        comboData = null;
                        chefState = null;
                        chefState = null;
                        actionQueue = null;
                        actionQueue = null;
                        servedCakes = null;
                        servedCakes = null;
                        trapY = null;
                        trapY = null;
                        hudTop = null;
                        hudTop = null;
                        hudBottom = null;
                        hudBottom = null;
                        ingredientPool = null;
                        ingredientPool = null;
                        stationIntros = null;
                        stationIntros = null;
                        activeMessages = null;
                        activeMessages = null;
                        shiftPhase = -1;
                        slotData = null;
                        slotData = null;
                        gridSize = null;
                        gridSize = null;
                        break;

                    case 18:
                        unloadSpriteGroup(23);
                        boardGrid = null;
                        boardGrid = null;
                        itemIds = null;
                        itemIds = null;
                        tileRecords = null;
                        tileRecords = null;
                        puzzleLevels = null;
                        puzzleLevels = null;
                        tileSizes = null;
                        tileSizes = null;
                        tileDecorations = null;
                        tileDecorations = null;
                        tileValues = null;
                        tileValues = null;
                        roundTileCounts = null;
                        roundTileCounts = null;
                        columnCursorPos = null;
                        columnCursorPos = null;
                        specialTileValues = null;
                        specialTileValues = null;
                        specialTileIds = null;
                        specialTileIds = null;
                        timeBarLayout = null;
                        timeBarLayout = null;
                        roundBonusTimes = null;
                        roundBonusTimes = null;
                        roundParMoves = null;
                        roundParMoves = null;
                        actorList = null;
                        actorList = null;
                        roundTimeLimits = null;
                        roundTimeLimits = null;
                        pieceRecords = null;
                        pieceRecords = null;
                        boardStats = null;
                        boardStats = null;
                        catchLevels = null;
                        catchLevels = null;
                        dropSpecials = null;
                        dropSpecials = null;
                        levelBlob = null;
                        levelBlob = null;
                        cellTypes = null;
                        cellTypes = null;
                        thrownItems = null;
                        thrownItems = null;
                        levelCustomerTypes = null;
                        levelCustomerTypes = null;
                        levelTypeWeights = null;
                        levelTypeWeights = null;
                        levelWalkTimes = null;
                        levelWalkTimes = null;
                        pathLengths = null;
                        pathLengths = null;
                        levelUnitTypes = null;
                        levelUnitTypes = null;
                        animFrames = null;
                        animFrames = null;
                        animTimers = null;
                        animTimers = null;
                        levelSpawnCount = null;
                        levelSpawnCount = null;
                        pushBackDivisors = null;
                        pushBackDivisors = null;
                        chanceTable = null;
                        chanceTable = null;
                        break;

                    case 19:
                        unloadSpriteGroup(6);
                        break;

                    case 20:
                        unloadSpriteGroup(7);
                        break;

                    case 21:
                        unloadSpriteGroup(8);
                        break;

                    case 22:
                        unloadSpriteGroup(9);
                        break;

                    case 23:
                        unloadSpriteGroup(10);
                        break;

                    case 24:
                        unloadSpriteGroup(25);
                        break;

                    case 25:
                        unloadSpriteGroup(22);
                        break;

                    case 26:
                        unloadSpriteGroup(4);
                        clearStrings(4);
                        break;

                    default:
                        break;
                }

                // The bit is cleared last, so a nested release inside a case still finds this
                // stage loaded.
                loadedStages &= ~m;
            }
        }
    }

    private static void startPendingMusic() {
        // Queued music waits while paused, unless inGame is set.
        if (musicPending && (inGame || !sessionStarted)) {
            musicPending = false;
            startMusic();
        }
    }

    private static void fillArray(int[] arr, int value) {
        for (int i = 0, length = arr.length; i < length; i++)
            arr[i] = value;
    }

    // Always clears to zero; the second argument is not used.
    private static void clearBytes(byte[] arr, int value) {
        for (int i = 0, length = arr.length; i < length; i += 1)
            arr[i] = 0;
    }

    // Spreads amount entries over dst in proportion to the (weight, value) pairs in prop.
    private static void allocateProportional(int[] dst, int idx, int amount, int[] prop, int propLen) {
        int i, j, k, length, val, total;
        // The first pass sums the positive weights and the second writes the runs; pairs with
        // weight zero or below are skipped in both, so they get no entries.
        for (i = 0, length = propLen << 1, total = 0; i <= 1; i++)
            for (j = 0; j < length; j += 2)
                if ((val = prop[j]) > 0) {
                    if (i == 0)
                        total += val;
                    else {
                        // Each share is taken from what is left, so rounding losses fall to the
                        // last positive weight and exactly amount entries are written in all; e.g.
                        // amount 10 over weights 1,1,1 gives 3, then 7*1/2=3, then 4*1/1=4.
                        k = amount * val / total;
                        for (int n = 0; n < k; n++)
                            dst[idx++] = prop[j + 1];
                        // Shrinking total and amount together keeps the last positive weight's
                        // divisor equal to its own weight, so it takes the whole remainder and
                        // total is never zero while a weight is pending.
                        total -= val;
                        amount -= k;
                    }
                }
    }

    private static void shuffleRange(int[] arr, int start, int end) {
        int i, val;
        // Stops one short of end, since the last element has nowhere left to swap; start itself
        // can be picked, so an element may stay in place.
        for (; start < end - 1; start++) {
            // This relies on nextRandom returning a non-negative value, or the index would fall
            // below start.
            i = start + nextRandom() % (end - start);
            val = arr[start];
            arr[start] = arr[i];
            arr[i] = val;
        }
    }

    // In-place quicksort of arr[l..r].
    private static void sortRange(int[] arr, int l, int r) {
        int i, j, val;
        // Recurses only on the left part and loops on the right, so the right side takes no stack.
        while (l < r) {
            i = l + 1;
            j = r;
            val = arr[l];
            while (true) {
                // The bounds checks on i and j keep the scan inside [l, r] when every element is
                // on one side of the pivot.
                while (i <= r && arr[i] <= val)
                    i++;
                while (j > l && arr[j] > val)
                    j--;
                if (i >= j)
                    break;
                int tmp = arr[i];
                arr[i] = arr[j];
                arr[j] = tmp;
            }
            // j ends on the last element not greater than the pivot, so swapping the pivot there
            // leaves it in its final place.
            arr[l] = arr[j];
            arr[j] = val;
            sortRange(arr, l, j - 1);
            l = j + 1;
        }
    }

    // Shifts the length entries from start left by shift and zeroes the freed tail.
    private static void shiftArray(int[] arr, int length, int start, int shift) {
        if (shift > 0) {
            // A shift not smaller than length makes kept zero or negative, so the copy is skipped
            // and the whole range is zeroed.
            int kept = length - shift;
            for (int i = 0; i < kept; i++)
                arr[start + i] = arr[start + i + shift];
            for (int i = kept; i < length; i++)
                arr[start + i] = 0;
        }
    }

    private static int popAt(int[] arr, int length, int index) {
        int value = arr[index];
        shiftArray(arr, length, index, 1);
        return value;
    }

    private static void insertAt(int[] arr, int length, int index, int value) {
        int shift = 1;
        int last = index + shift - 1;
        // The last slot of the first length entries is dropped to make room, so callers must not
        // count on it being kept.
        for (int i = length - 1; i > last; i--)
            arr[i] = arr[i - 1];
        for (int i = last; i >= index; i--)
            arr[i] = 0;
        arr[index] = value;
    }

    // Layout table: [0..1] origin, [2..3] totals, [4..5] cell counts,
    // [6..7] start of the sizes, [8..9] start of the positions.
    private static void initTable(int[] v, int x, int y) {
        fillArray(v, 0);
        v[4] = x;
        v[5] = y;
        v[6] = 10;
        v[7] = x + 10;
        v[8] = x + 10 + y;
        // With x 20 and y 20 this gives sizes at 10 and 30 and positions at 50 and 70, so the
        // table needs at least 10 + 2*(x+y) ints; trapY's 90 matches exactly.
        v[9] = 10 + (x << 1) + y;
    }

    // Recomputes the positions and totals of both axes from the sizes.
    private static void updateOffsets(int[] i) {
        int x, y;
        for (y = 0; y < 2; y++) {
            x = i[y + 4];
            // Positions are a running sum of sizes starting at zero, and the axis total is the
            // last position plus the last size; e.g. sizes 8,8,8 give positions 0,8,16 and total
            // 24.
            i[i[y + 8]] = 0;
            // Each axis needs at least one cell, since x of zero would read index -1 when the
            // total is taken.
            for (int j = 1; j < x; j++)
                i[i[y + 8] + j] = i[i[y + 8] + (j - 1)] + i[i[y + 6] + (j - 1)];
            i[0 + (y + 2)] = i[i[y + 8] + (x - 1)] + i[i[y + 6] + (x - 1)];
        }
    }

    private static void setEntry(int[] i, int x, int y, int idk) {
        // Every single change recomputes all positions, so a batch of edits is cheaper through
        // fillEntries or allocateWeighted.
        i[i[x + 6] + y] = idk;
        updateOffsets(i);
    }

    private static void fillEntries(int[] i, int x, int idk) {
        for (int idx = i[x + 4]; idx != 0; )
            i[i[x + 6] + (--idx)] = idk;
        updateOffsets(i);
    }

    // Distributes y over the cells of axis x by weight; zero-weight cells keep their size.
    private static void allocateWeighted(int[] i, int x, int y, int[] z) {
        int rem = 0, used;
        int amount = i[x + 4];
        // Fixed cells are subtracted first so only the remaining space is shared out; if all
        // weights are zero, rem stays zero but the second loop writes nothing.
        for (int j = 0; j < amount; j++)
            if (z[j] == 0)
                y -= i[i[x + 6] + j];
            else
                rem += z[j];
        for (int j = 0; j < amount; j++)
            if (z[j] > 0) {
                // As in the proportional fill, each weighted cell takes its share of what is left,
                // so the weighted sizes add up exactly to y minus the fixed sizes; e.g. y 100 over
                // weights 1,3 gives 25 then 75.
                used = y * z[j] / rem;
                rem -= z[j];
                y -= used;
                i[i[x + 6] + j] = used;
            }
        updateOffsets(i);
    }

    private static void setPair(int[] arr, int start, int amount) {
        arr[0] = start;
        arr[1] = amount;
    }

    private static void computeBounds(int[] arr, int[] dst, int x, int y) {
        // Fills dst with x, y, width and height of cell (x, y): the origin plus the cell's
        // position, then the cell's sizes on each axis.
        dst[0] = arr[0] + arr[arr[8] + x];
        dst[1] = arr[1] + arr[arr[9] + y];
        dst[2] = arr[arr[6] + x];
        dst[3] = arr[arr[7] + y];
    }

    private static void initTables() {
        fillArray(layerOffsets, 0);
        fillArray(sceneNodes, 0);
        // Slot 0 is taken by this non-zero marker so allocSlot never returns index 0 after a
        // reset.
        sceneNodes[0] = -559087361;
    }

    // Finds a free 8-int slot, doubling the table when it is full.
    private static int allocSlot(int id) {
        // Slots are 8 ints wide and a zero first word means free; when none is free the table is
        // doubled, copied and searched again, so the call never fails short of running out of
        // memory.
        for (int i, length; ; ) {
            length = sceneNodes.length;
            for (i = 0; i < length; i += 8)
                if (sceneNodes[i] == 0) {
                    sceneNodes[i] = id;
                    return i;
                }
            int[] arr = new int[length << 1];
            fillArray(arr, 0);
            System.arraycopy(sceneNodes, 0, arr, 0, length);
            sceneNodes = null;
            // Any slot index handed out before stays valid, as the copy keeps the old layout at
            // the same offsets.
            sceneNodes = arr;
        }
    }

    private static void freeSlot(int index) {
        // The node is unlinked before its words are zeroed, since unlinkNode may still need to
        // read them.
        unlinkNode(index);
        for (int i = 0; i < 8; i++)
            sceneNodes[index + i] = 0;
    }

    private static void freeMatching(int id, int additional, boolean detectMatches) {
        for (int i = 0, length = sceneNodes.length; i < length; i += 8)
            if (sceneNodes[i] == id && (!detectMatches || (additional == sceneNodes[i + 5])))
                freeSlot(i);
    }

    // sceneNodes: node records of 8 ints: type | kind << 8, priority, next, x, y, param0, param1, param2.
    // Links the node into the draw list, ordered by priority.
    private static void insertNode(int node, int priority) {
        // A priority of 0 or less leaves the node unlisted; drawNodes then draws it in its second
        // pass, after all listed nodes.
        if (priority > 0) {
            // A nonzero priority marks the node as already linked, so it is removed first to avoid
            // appearing twice in the list.
            if (sceneNodes[node + 1] != 0) {
                unlinkNode(node);
            }
            int newPriority = priority;
            int inserted = node;
            int prev = 0;
            int cur;
            // Using >= places the node after existing nodes of equal priority, so equal priorities
            // draw in insertion order.
            for (cur = sceneNodes[2]; cur > 0 && newPriority >= sceneNodes[cur + 1]; cur = sceneNodes[prev + 2]) {
                prev = cur;
            }
            sceneNodes[inserted + 2] = cur;
            // When prev is 0 this writes the list head in record 0, which is why record 0 is never
            // used as a real node.
            sceneNodes[prev + 2] = inserted;
            sceneNodes[inserted + 1] = newPriority;
        }
    }

    private static void unlinkNode(int node) {
        int prev = 0;
        for (int cur = sceneNodes[2]; cur > 0; cur = sceneNodes[cur + 2]) {
            if (cur == node) {
                sceneNodes[prev + 2] = sceneNodes[cur + 2];
                return;
            }
            // The list head lives in the link field of the record at index 0, so prev = 0 means
            // the node was first; an unlisted node leaves the list unchanged.
            prev = cur;
        }
    }

    private static int addSpriteNode(int frame, int x, int y, int anchor, int reserved) {
        int node = allocSlot(1);
        sceneNodes[node + 3] = alignX(x, getFrameWidth(frame), anchor);
        sceneNodes[node + 4] = alignY(y, getFrameHeight(frame), anchor);
        sceneNodes[node + 5] = frame;
        sceneNodes[node + 7] = 0;
        return node;
    }

    private static int addTextNode(int textId, int x, int y) {
        int node = allocSlot(2);
        sceneNodes[node + 3] = x;
        sceneNodes[node + 4] = y;
        sceneNodes[node + 5] = textId;
        return node;
    }

    private static int addAnimNode(int kind, int duration, int param0, int param1, int param2) {
        int node = allocSlot(3 | kind << 8);
        sceneNodes[node + 3] = 0;
        sceneNodes[node + 4] = max(1, duration);
        sceneNodes[node + 5] = param0;
        sceneNodes[node + 6] = param1;
        sceneNodes[node + 7] = param2;
        return node;
    }

    private static void drawNodes(int originX, int originY) {
        int x = originX;
        int y = originY;
        int layer = 0;
        int layerStart = layerOffsets[0];
        for (int node = sceneNodes[2]; node != 0; node = sceneNodes[node + 2]) {
            int priority = sceneNodes[node + 1];
            // layerOffsets holds triples of start priority, x offset and y offset; a start of 0 or
            // less ends the table. Each triple whose start is reached moves the origin for this
            // and all later nodes.
            for (; layerStart > 0 && priority >= layerStart; layerStart = layerOffsets[layer]) {
                x = originX + layerOffsets[layer + 1];
                y = originY + layerOffsets[layer + 2];
                layer += 3;
            }
            drawNode(node, x, y);
        }
        int length = sceneNodes.length;
        // Nodes with a type set but priority 0 are not in the list; they are drawn last, at the
        // origin of the last layer reached.
        for (int node = 0; node < length; node += 8) {
            if (sceneNodes[node] != 0 && sceneNodes[node + 1] == 0) {
                drawNode(node, x, y);
            }
        }
    }

    private static void drawNode(int node, int offsetX, int offsetY) {
        int x = sceneNodes[node + 3] + offsetX;
        int y = sceneNodes[node + 4] + offsetY;
        int type;
        if ((type = sceneNodes[node] & 0xff) == 1) {
            int frame;
            if ((frame = sceneNodes[node + 5]) != -1) {
                int repeat;
                if ((repeat = sceneNodes[node + 6]) == 0) {
                    drawFrame(frame, x, y, 20, sceneNodes[node + 7]);
                    return;
                }
                int width = getFrameWidth(frame);
                int height = getFrameHeight(frame);
                // A nonzero param1 packs a tile count as columns << 16 | rows; for example
                // 0x00030002 draws three columns by two rows.
                int columns = repeat >> 16;
                short rows = (short) repeat;
                int transform = sceneNodes[node + 7];
                int rowY = y;
                for (int row = 0; row < rows; row++) {
                    int colX = x;
                    for (int col = 0; col < columns; col++) {
                        drawFrame(frame, colX, rowY, 20, transform);
                        colX += width;
                    }
                    rowY += height;
                }
            }
            return;
        }
        if (type == 4) {
            // param0 packs the rectangle as width << 16 | height, and param2 of -1 selects an
            // outline instead of a fill.
            int rectW = sceneNodes[node + 5] >> 16;
            short rectH = (short) sceneNodes[node + 5];
            int color = sceneNodes[node + 6];
            int fill = sceneNodes[node + 7];
            graphics.setColor(color);
            if (fill != -1) {
                graphics.fillRect(x, y, rectW, rectH);
                return;
            }
            graphics.drawRect(x, y, rectW, rectH);
        } else {
            if (type == 2) {
                dispatchEvent(2000, sceneNodes[node + 5], x, y, -1, -1);
                return;
            }
            if (type == 3) {
                int kind = sceneNodes[node] >> 8;
                int elapsed = sceneNodes[node + 3];
                int duration = sceneNodes[node + 4];
                int progress = elapsed;
                int animKind = kind;
                int animNode = node;
                // Camera coordinates are fixed point with 12 fractional bits; 88 and 104 place the
                // world origin on screen.
                int baseX = 88 + (offsets[0] >> 12);
                int baseY = 104 + (offsets[1] >> 12);
                int param0 = sceneNodes[animNode + 5];
                int param1 = sceneNodes[animNode + 6];
                int param2 = sceneNodes[animNode + 7];
                if (animKind >= 7 && animKind <= 10) {
                    int total = duration;
                    int step = progress;
                    int extra = param2;
                    int data = param1;
                    short startY = (short) param0;
                    // param0 packs position as x << 16 | y, with y read back as a signed short.
                    int cardX = param0 >> 16;
                    int cardKind = animKind;
                    if (animKind != 8 && cardKind != 7) {
                        if (cardKind == 9) {
                            if (step >= 0) {
                                drawFrame(1616 + step * 5 / total, cardX, startY, 3, 0);
                                return;
                            }
                        } else if (cardKind == 10) {
                            drawFrame(extra, cardX + (data >> 16) * step / total, startY + (7 * (step - 100) * (step - 100) >> 16), 3, 0);
                        }
                        return;
                    }
                    int cardY;
                    if (cardKind == 8) {
                        cardX -= (extra << 2) * step / total;
                        int fromQuarter;
                        // Kind 8 follows a parabola whose lowest point is a quarter of the way
                        // through; with total 400 and step 100 the term is 0, giving startY - 19.
                        cardY = startY + (156 * ((fromQuarter = step - (total >> 2)) * fromQuarter >> 9) / total - 19);
                    } else {
                        cardY = startY + step * 156 / total;
                    }
                    if (data == 1678) {
                        cardY -= (getFrameHeight(1678) << 1) / 3;
                    }
                    drawCard(1621, data, cardX, cardY, extra * step / total);
                } else {
                    switch (animKind) {
                        case 4:
                        case 5:
                            if (progress >= 0) {
                                drawFrame(progress * 13 / duration + 1039, baseX + param0, baseY + param1, 3, 0);
                                return;
                            }
                            return;
                        case 6:
                            {
                                int originX = param0 >> 16;
                                short originY = (short) param0;
                                // Divides by param1 - 1, so a count of 1 would throw an
                                // ArithmeticException.
                                int spacing = 17 / (param1 - 1);
                                for (int particle = 0; particle < param1; particle++) {
                                    int start;
                                    // Each particle restarts every 3500 ms, staggered evenly
                                    // across the cycle by its index.
                                    for (start = particle * 3500 / param1; start + 3500 < progress; start += 3500) {}
                                    int age;
                                    if ((age = progress - start) >= 0 && age < 3500) {
                                        int phase = age / 100;
                                        int partY = originY - (phase * 181 >> 8);
                                        // The sine table has 512 entries scaled by 4096, so
                                        // masking with 0x1ff wraps the angle and >> 12 gives about
                                        // -1 to 1.
                                        int partX = originX - 8 + (particle * spacing * 181 >> 8) + (3 * sineTable[age >> 3 & 0x1ff] >> 12);
                                        if (phase >= 5) {
                                            // Frames rise through phases 0 to 4 and fall back as
                                            // the 35-phase life ends, so the sprite fades out
                                            // symmetrically.
                                            phase = min(35 - phase, 4);
                                        }
                                        drawFrame(phase + 1393, baseX + partX, baseY + partY, 3, 0);
                                    }
                                }
                                return;
                            }
                        case 11:
                            {
                                int total = duration;
                                int step = progress;
                                short originY = (short) param0;
                                int originX = param0 >> 16;
                                int spread = clamp(step * 10, 0, total);
                                drawFrame(1686, originX - (sineTable[192] * 3 * spread / total >> 12), originY - (sineTable[64] * 3 * spread / total >> 12),
                                        3, 0);
                                short midY = originY;
                                int midX = originX - (sineTable[320] * 3 * spread / total >> 12);
                                int lowY = originY - (sineTable[192] * 3 * spread / total >> 12);
                                drawFrame(1687, midX, lowY, 3, 0);
                                drawFrame(1688, originX - (sineTable[0] * 3 * spread / total >> 12), midY - (sineTable[384] * 3 * spread / total >> 12),
                                        3, 0);
                                return;
                            }
                        case 12:
                            {
                                int firstFrame;
                                if (param2 == 0) {
                                    firstFrame = 1067;
                                } else {
                                    firstFrame = 1075;
                                }
                                // Progress before param1 is a delay; the shift divides by duration
                                // - param1, so those must differ.
                                int shift = (progress - param1) * 7 / (duration - param1);
                                if (progress >= param1) {
                                    int frameX = (param0 >> 16) + (88 + (offsets[0] >> 12));
                                    int frameY = (short) param0 + (104 + (offsets[1] >> 12));
                                    if (shift <= 7) {
                                        drawFrame(firstFrame + shift, frameX, frameY, 3, 0);
                                        return;
                                    }
                                }
                                return;
                            }
                        case 13:
                            {
                                int shift = progress * 6 / duration;
                                int frameX = (param0 >> 16) + (88 + (offsets[0] >> 12));
                                int frameY = (short) param0 + (104 + (offsets[1] >> 12));
                                if (shift <= 6) {
                                    drawFrame(shift + 1450, frameX, frameY, 3, 0);
                                    return;
                                }
                                return;
                            }
                        case 14:
                            {
                                int frameX = (param0 >> 16) + (88 + (offsets[0] >> 12));
                                int frameY = (short) param0 + (104 + (offsets[1] >> 12));
                                int shift = (progress - param1) * 10 / (duration - param1);
                                if (!itemDiscarded) {
                                    if (shift <= 3) {
                                        drawSprite(shift + 1161, frameX, frameY, 3, 0);
                                        return;
                                    }
                                    return;
                                }
                                if (shift <= 2) {
                                    drawSprite(shift + 1162, frameX, frameY, 3, 0);
                                    return;
                                }
                                return;
                            }
                        case 15:
                            drawText(4, formatValue(param1),
                                    (3 * sineTable[progress << 1 >> 3 & 0x1ff] >> 12) + (param0 >> 16) + (88 + (offsets[0] >> 12)),
                                    progress * -15 / duration + (short) param0 + (104 + (offsets[1] >> 12)), 33);
                            return;
                        case 16:
                            if (peekHistory() == 2012 && shiftPhase != 0 && shiftPhase != 1) {
                                int frameCount = param2 >> 16;
                                short anchor = (short) param2;
                                int frameIndex = progress * frameCount / duration;
                                int frameX = (param0 >> 16) + (88 + (offsets[0] >> 12));
                                int frameY = (short) param0 + (104 + (offsets[1] >> 12));
                                if (frameIndex < frameCount) {
                                    drawFrame(param1 + frameIndex, frameX, frameY, anchor, 0);
                                    return;
                                }
                                return;
                            }
                            break;
                        case 18:
                            break;
                        default:
                            return;
                    }
                    // Kinds 16 outside the puzzle screen and 18 reach here and draw a rising,
                    // fading frame once progress passes param2.
                    if (progress >= param2) {
                        drawFrame(-progress * 5 / duration + 1392,
                                (3 * sineTable[(progress << 1) + param1 >> 3 & 0x1ff] >> 12) + (param0 >> 16) + (88 + (offsets[0] >> 12)),
                                progress * -15 / duration + (short) param0 + (104 + (offsets[1] >> 12)), 3, 0);
                    }
                }
            }
        }
    }

    private static void updateNodes(int delta) {
        int length = sceneNodes.length;
        for (int node = 0; node < length; node += 8) {
            int type;
            if ((type = sceneNodes[node] & 0xff) == 3) {
                int duration = sceneNodes[node + 4];
                // Elapsed time is clamped to the duration so the done test and frame math never
                // overshoot.
                int elapsed = min(sceneNodes[node + 3] + delta, duration);
                sceneNodes[node + 3] = elapsed;
                int kindValue = sceneNodes[node] >> 8;
                int total = duration;
                int step = elapsed;
                int kind = kindValue;
                int current = node;
                int done = step >= total ? 1 : 0;
                int param0 = sceneNodes[current + 5];
                int param1 = sceneNodes[current + 6];
                int param2 = sceneNodes[current + 7];
                if (kind >= 7 && kind <= 10) {
                    if (done != 0) {
                        int card = param1;
                        if ((kind == 8 || kind == 7) && card != 1679 && card != 1678) {
                            // Only kinds 7 and 8 with cards other than 1678 and 1679 count as
                            // finished.
                            missedCount++;
                        }
                    }
                } else if (kind == 16) {
                    if (done != 0) {
                        // Kind 16 loops: resetting elapsed keeps it from reaching the free test
                        // below.
                        sceneNodes[current + 3] = 0;
                    }
                } else if (kind == 1) {
                    int posX = (param0 >> 16) + (param1 >> 16) * step / total;
                    int posY = (short) param0 + (short) param1 * step / total;
                    chefState[0] = posX;
                    chefState[1] = posY;
                    if (done != 0) {
                        endChefAnim();
                    } else {
                        setChefFrame(param2, sceneNodes[current + 3] / 100);
                    }
                } else if (kind == 2) {
                    if (done != 0) {
                        endChefAnim();
                    } else {
                        int fade = step * 12 / total;
                        int remaining;
                        // The fade runs 0 to 2 in, flickers between 3 and 4 in the middle, and
                        // counts back 2 to 0 at the end.
                        if ((remaining = 12 - fade) < 3) {
                            fade = remaining;
                        } else if (fade >= 3) {
                            fade = 3 + (fade & 1);
                        }
                        setChefFrame(5, fade);
                    }
                } else if (kind == 3) {
                    int tileX = param0 >> 16;
                    short tileY = (short) param0;
                    if (done != 0) {
                        endCustomerPose(tileY, tileX);
                    } else {
                        int mode = 0;
                        if (param2 > 1) {
                            mode = param2 * step / total;
                        }
                        setCustomerFrame(tileY, tileX, param1, mode);
                    }
                } else if (kind == 17) {
                    if (done != 0) {
                        initTile(param0);
                    } else {
                        int mode = 0;
                        if (param2 > 1) {
                            mode = param2 * step / total;
                        }
                        int cellMode = mode;
                        int cellStep = param1;
                        int cell = param0;
                        int cellType;
                        if ((cellType = cellTypes[cell]) >= 9) {
                            int base = atlasOffsets[cellType - 9] + cellStep * 5;
                            int value = atlasIndex[base] + animFrameIndex(cellType, cellMode, atlasIndex[base + 2], atlasIndex[base + 1], atlasIndex[base + 3]);
                            animFrames[cell] = value;
                        }
                    }
                } else if (kind == 5 && done != 0 && elapsedTicks + total < sparkleRect[5]) {
                    int respawn = current;
                    int spawnX = sparkleRect[0] + randomBelow(sparkleRect[2]);
                    int spawnY = sparkleRect[1] + randomBelow(sparkleRect[3]);
                    sceneNodes[respawn + 5] = spawnX;
                    sceneNodes[respawn + 6] = spawnY;
                    sceneNodes[respawn + 3] = 0;
                }
                // Nodes whose type word is negative are not freed here even when finished.
                if (sceneNodes[node + 3] == sceneNodes[node + 4] && sceneNodes[node] > 0) {
                    freeSlot(node);
                }
            }
        }
    }

    // Reads one value of a record from a packed table: bits, then bytes, shorts, ints and int arrays.
    private static int readPackedValue(int[] data, int record, int index, int subIndex) {
        if (index == -1000) {
            return 0;
        }
        int bitCount = data[0];
        int byteCount = data[1];
        int shortCount = data[2];
        int intCount = data[3];
        int arrayCount = data[4];
        int remaining = record;
        int[] table = data;
        int arrays = data[4];
        int pos = 6;
        while (true) {
            int left = remaining;
            remaining = left - 1;
            if (left <= 0) {
                break;
            }
            // Records before the wanted one are skipped by their fixed part, then each
            // length-prefixed array in turn.
            pos += table[5];
            for (int arr = 0; arr < arrays; arr++) {
                int len = table[pos++];
                pos += len;
            }
        }
        int bitsStart = pos;
        if (index < bitCount) {
            // Bits are packed most significant first, 32 per int; bit 0 is the top bit of the
            // first word.
            if ((data[bitsStart + (index >> 5)] & 1 << 31 - (index & 0x1f)) != 0) {
                return 1;
            }
            return 0;
        }
        int byteIndex = index - bitCount;
        int bytesStart = bitsStart + (bitCount + 31 >> 5);
        if (byteIndex < byteCount) {
            // Bytes are packed four per int, high byte first, and sign-extended; byte 1 of
            // 0x12345678 gives 0x34.
            return data[bytesStart + (byteIndex >> 2)] << ((byteIndex & 3) << 3) >> 24;
        }
        int shortIndex = byteIndex - byteCount;
        int shortsStart = bytesStart + (byteCount + 3 >> 2);
        if (shortIndex < shortCount) {
            // Shorts are two per int, high half first, and sign-extended.
            return data[shortsStart + (shortIndex >> 1)] << ((shortIndex & 1) << 4) >> 16;
        }
        int intIndex = shortIndex - shortCount;
        int intsStart = shortsStart + (shortCount + 1 >> 1);
        if (intIndex < intCount) {
            return data[intsStart + intIndex];
        }
        int arrayIndex = intIndex - intCount;
        int arrayPos = intsStart + intCount;
        for (int arr = 0; arr < arrayCount; arr++) {
            int len = data[arrayPos++];
            if (arr == arrayIndex) {
                // subIndex is not bounds-checked against the array length.
                return data[arrayPos + subIndex];
            }
            arrayPos += len;
        }
        return 0;
    }

    private static int readPackedBits(int[] data, int record, int index, int count) {
        // Returns -1 when the range runs past the bit fields; bits are read with the first one
        // most significant.
        if (index + count > data[0]) {
            return -1;
        }
        int bits = 0;
        for (int k = 0; k < count; k++) {
            bits = bits << 1 | readPackedValue(data, record, index + k, 0);
        }
        return bits;
    }

    // Returns width << 16 | height of the frame.
    private static int frameSize(int frame) {
        int length = frameOverrides.length;
        for (int k = 0; k < length; k += 5) {
            if (frameOverrides[k] == frame) {
                // Override records are five shorts: frame, dx, dy, width, height; a match takes
                // precedence over the frame's own size.
                return frameOverrides[k + 3] << 16 & ~0xffff | frameOverrides[k + 4] & 0xffff;
            }
        }
        return getFrameWidth(frame) << 16 & ~0xffff | getFrameHeight(frame) & 0xffff;
    }

    private static void drawSprite(int frame, int x, int y, int anchor, int reserved) {
        if (frame >= 0) {
            int length = frameOverrides.length;
            for (int k = 0; k < length; k += 5) {
                if (frameOverrides[k] == frame) {
                    short dx = frameOverrides[k + 1];
                    short dy = frameOverrides[k + 2];
                    short width = frameOverrides[k + 3];
                    short height = frameOverrides[k + 4];
                    int drawX = x + dx;
                    int drawY = y + dy;
                    // Anchor bits follow Graphics: 8 is RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER;
                    // the override box is then drawn from its top-left.
                    if ((anchor & 0xd) == 8) {
                        drawX -= width;
                    } else if ((anchor & 0xd) == 1) {
                        drawX -= width / 2;
                    }
                    if ((anchor & 0x32) == 32) {
                        drawY -= height;
                    } else if ((anchor & 0x32) == 2) {
                        drawY -= height / 2;
                    }
                    drawFrame(frame, drawX, drawY, 20, 0);
                    return;
                }
            }
            drawFrame(frame, x, y, anchor, 0);
        }
    }

    // Draws a nine-part panel: corners, tiled edges and tiled center.
    private static void drawNinePatch(int base, int x, int y, int width, int height) {
        int leftW = getFrameWidth(base + 1);
        int rightW = getFrameWidth(base + 7);
        int topH = getFrameHeight(base + 3);
        int bottomH = getFrameHeight(base + 5);
        int borderW = leftW + rightW;
        int borderH = topH + bottomH;
        int innerW = width - borderW;
        int innerH = height - borderH;
        // When the panel is smaller than its borders, it keeps its center and shrinks to border
        // size with an empty interior.
        if (innerW < 0) {
            x += innerW >> 1;
            innerW = 0;
            width = borderW;
        }
        if (innerH < 0) {
            y += innerH >> 1;
            innerH = 0;
            height = borderH;
        }
        drawFrame(base, x, y, 20, 0);
        // Anchors 24, 36 and 40 pin each corner frame by its own outer edges, so corners of any
        // size line up.
        drawFrame(base + 6, x + width, y, 24, 0);
        drawFrame(base + 2, x, y + height, 36, 0);
        drawFrame(base + 8, x + width, y + height, 40, 0);
        fillFrameArea(base + 3, x + leftW, y, innerW, getFrameHeight(base + 3));
        fillFrameArea(base + 1, x, y + topH, getFrameWidth(base + 1), innerH);
        fillFrameArea(base + 7, x + width - rightW, y + topH, getFrameWidth(base + 7), innerH);
        fillFrameArea(base + 5, x + leftW, y + height - bottomH, innerW, getFrameHeight(base + 5));
        fillFrameArea(base + 4, x + leftW, y + topH, innerW, innerH);
    }

    // Tiles the frame over the area, clipped to the current clip rectangle.
    private static void fillFrameArea(int frame, int x, int y, int width, int height) {
        drawTiles(frame, x, y, width, height, 0);
    }

    private static void drawTiles(int frame, int x, int y, int width, int height, int flip) {
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipW;
        int savedH = clipH;
        clipRect[0] = savedX;
        clipRect[1] = savedY;
        clipRect[2] = savedW;
        clipRect[3] = savedH;
        for (int axis = 0; axis < 2; axis++) {
            int start = axis == 0 ? x : y;
            int size = axis == 0 ? width : height;
            int overflow;
            // Intersects the current clip with the area on each axis; the loop handles x and then
            // y through clipRect indices.
            if ((overflow = clipRect[axis] + clipRect[axis + 2] - (start + size)) > 0) {
                clipRect[axis + 2] -= overflow;
            }
            int underflow;
            if ((underflow = start - clipRect[axis]) > 0) {
                clipRect[axis] += underflow;
                clipRect[axis + 2] -= underflow;
            }
        }
        // Nothing is drawn when the intersection is empty, but the saved clip is always restored.
        if (clipRect[2] > 0 && clipRect[3] > 0) {
            setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            int frameW = getFrameWidth(frame);
            int frameH = getFrameHeight(frame);
            for (int rowY = y; rowY < y + height; rowY += frameH) {
                for (int colX = x; colX < x + width; colX += frameW) {
                    drawFrame(frame, colX, rowY, 20, flip);
                }
            }
        }
        setClip(savedX, savedY, savedW, savedH);
    }

    // Draws text, scrolling it in a loop when it is wider than the screen.
    private static void drawScrollingText(int font, String text, int x, int y, int reserved, int margin, boolean centered) {
        int textW = textWidth(font, text);
        int loopGap = 0;
        // 176 is the screen width; text that fits with both margins is drawn once without
        // scrolling.
        if (x + textW + (margin << 1) <= 176) {
            drawText(font, text, x + (centered ? (176 - textW) / 2 : 0), y, 20);
            return;
        }
        int scrollX = margin;
        int cycle;
        // Each 5 s cycle holds still for 1 s, then scrolls one text width plus an 11 pixel gap
        // over 4 s.
        if ((cycle = elapsed % 5000) >= 1000) {
            int scrollTime = cycle - 1000;
            loopGap = textW + 11;
            scrollX = margin - loopGap * (scrollTime % 4000) / 4000;
        }
        drawText(font, text, scrollX + x, y, 20);
        int secondX;
        // A second copy follows at the gap distance so the text appears to wrap around.
        if (loopGap > 0 && (secondX = scrollX + loopGap) < 176) {
            drawText(font, text, secondX + x, y, 20);
        }
    }

    private static void loadRowOffsets() {
        // scratchInts (scratch) holds 13 pairs; even slots become cumulative offsets, so rows of height 10,
        // 12 give offsets 10 and 22.
        System.arraycopy(rankThresholds = readIntArray(0, 10375, 104, (int[]) null), 0, scratchInts, 0, 26);
        for (int row = 0; row < 13; row++) {
            int sum = 0;
            for (int k = 0; k <= row; k++) {
                sum += scratchInts[k << 1];
            }
            rankThresholds[row << 1] = sum;
        }
    }

    /**
     * Reads one level from puzzleLevels. Levels are split by -3, and the loop skips `level` of
     * those markers first. The first byte of a level goes to secondsPerMove. Each round after that
     * starts with an optional time byte (only when puzzleQuickPlay), then the target move count and a
     * time value in seconds. Its tile bytes follow, and any negative byte other than -3 ends the
     * round.
     */
    private static void parseLevel(int level) {
        int j = 0;
        int v = 0;
        int k = 0;
        // -3 separates the levels in the packed data
        while (j < level) {
            if (puzzleLevels[v] == -3) {
                j++;
            }
            v++;
        }
        secondsPerMove = puzzleLevels[v];
        v++;
        int tileIndex = 0;
        // Every round owns a block of 36 slots in tileSizes, tileDecorations and tileValues, so one
        // round can hold at most 36 tiles.
        int iLoop = v;
        do {
            // any other negative value closes a round and stores its tile count
            if (puzzleLevels[iLoop] < 0) {
                roundTileCounts[k] = tileIndex;
                k++;
                tileIndex = 0;
                iLoop++;
            } else {
                int code;
                if (tileIndex == 0) {
                    if (puzzleQuickPlay) {
                        // Times are stored in milliseconds: a byte of 45 becomes 45000.
                        roundTimeLimits[k] = puzzleLevels[iLoop] * 1000;
                        iLoop++;
                    }
                    roundParMoves[k] = puzzleLevels[iLoop];
                    roundBonusTimes[k] = puzzleLevels[iLoop + 1] * 1000;
                    iLoop += 2;
                }
                code = puzzleLevels[iLoop];
                // A two-digit byte splits into tens and units. For example 34 gives mask 3 and
                // state 4. A units digit of 0 gets a random state from 1 to 5.
                if (code >= 10) {
                    int tileMask = code / 10;
                    int tileState = code - tileMask * 10;
                    tileSizes[k * 36 + tileIndex] = (byte) tileMask;
                    if (tileState > 0) {
                        tileDecorations[k * 36 + tileIndex] = (byte) tileState;
                    } else {
                        tileDecorations[k * 36 + tileIndex] = (byte) (randomBelow(5) + 1);
                    }
                } else if (code >= 0) {
                    specialTileValues[k] = (byte) code;
                    specialTileIds[k] = (byte) (tileIndex + 1);
                }
                int expectedValue = code;
                if (expectedValue > 0) {
                    int unitsDigit;
                    // The expected value keeps the units digit only when it is above 6. For
                    // example 34 is stored as 30 but 37 stays 37. Values of 10 and below are
                    // stored unchanged.
                    if ((unitsDigit = expectedValue % 10) <= 6 && expectedValue > 10) {
                        expectedValue -= unitsDigit;
                    }
                    tileValues[k * 36 + tileIndex] = (byte) expectedValue;
                }
                tileIndex++;
                iLoop++;
            }
        } while (puzzleLevels[iLoop] != -3);
        // roundCount is the number of rounds in the level. Play ends when currentRound reaches it.
        roundCount = k;
    }

    /**
     * Builds the starting board for a round. Tiles 1..n are first dropped at random into columns 0
     * and 1. Up to 1000 random moves then follow. After each move the board is scored with
     * countMoves against the target in roundParMoves.
     */
    private static void arrangeTiles(int level) {
        for (int tileId = 1; tileId <= roundTileCounts[level]; tileId++) {
            itemIds[tileId - 1] = tileId;
            tileRecords[(tileId - 1) * 6 + 2] = tileId;
            byte byte0 = tileValues[currentRound * 36 + (tileId - 1)];
            tileRecords[(tileId - 1) * 6 + 5] = byte0;
        }
        int ai[] = itemIds;
        int nSteps = roundTileCounts[level];
        int rowStart = roundParMoves[level];
        int nRows = nSteps;
        int returnStack[] = ai;
        fillArray(boardGrid, 0);
        // Each record in tileRecords is 6 ints: x and y in 20.12 fixed point, tile id, target x,
        // target y and expected value.
        for (int nStep = 0; nStep < nRows; nStep++) {
            placeTile(randomBelow(2), returnStack[nStep]);
        }

        // shuffle with random moves, keeping the layout whose move count is closest to the target
        int k = 0x7fffffff;
        for (int v = 0; v < 10; v++) {
            for (int i1 = 0; i1 < 100; i1++) {
                int maxCount = -1;
                int fullestColumn = -1;
                for (int iRow = 0; iRow < 3; iRow++) {
                    int filled;
                    if ((filled = countFilled(iRow)) > maxCount) {
                        maxCount = filled;
                        fullestColumn = iRow;
                    }
                }
                int sourceColumn = fullestColumn;
                // The source is always the fullest column. On a tie the lowest index wins, because
                // only a strictly greater count replaces it.
                int tileId = takeTile(fullestColumn, randomBelow(countFilled(sourceColumn)), true);
                int target;
                // The target column is never the source and never the column returned by
                // findSourceStack. The loop walks round the three columns until both rules hold.
                for (target = randomBelow(3); target == sourceColumn || target == findSourceStack(); target = (target + 1) % 3) { }
                placeTile(target, tileId);
                int moves;
                int gap;
                // An exact match returns at once and leaves that layout in place. Otherwise the
                // closest layout seen so far is saved in bestBoard.
                if ((gap = abs((moves = countMoves()) - rowStart)) == 0) {
                    return;
                }
                if (gap < abs(k - rowStart)) { System.arraycopy(boardGrid, 0, bestBoard, 0, 36); k = moves; }
            }

        }

        // No exact match was found, so the closest saved layout is restored.
        System.arraycopy(bestBoard, 0, boardGrid, 0, 36);
    }

    /**
     * boardGrid holds 3 columns of 12 slots at index column*12+slot. 0 means empty and tiles are
     * numbered from 1.
     */
    private static int countFilled(int iPlace) {
        int i = 0;
        for (int k = 0; k < 12; k++) {
            if (boardGrid[iPlace * 12 + k] > 0) {
                i++;
            }
        }

        return i;
    }

    /**
     * Puts the tile in the lowest empty slot of the column. A full column drops the tile silently.
     */
    private static void placeTile(int iPlace, int tile) {
        int j = iPlace * 12;
        int i = 0;
        while (i < 12)  {
            if (boardGrid[j] == 0) {
                boardGrid[j] = tile;
                return;
            }
            i++;
            j++;
        }
    }

    /**
     * Returns the tile at slot iTake-1 of the column, or the top tile if the stack is shorter.
     * Callers pass 11 to get the top. With flag set, the tile is also removed and the slots above
     * it shift down.
     */
    private static int takeTile(int iPlace, int iTake, boolean flag) {
        int base = iPlace * 12;
        int slot = 0;
        while (slot + 1  < iTake && boardGrid[base + slot + 1] > 0) {
            slot++;
        }
        int i = boardGrid[base + slot];
        if (flag) {
            shiftArray(boardGrid, 12 - slot, base + slot, 1);
        }
        return i;
    }

    // returns the column in the high half and the row in the low half
    private static int findTile(int iTile) {
        int i = 0;
        int posReg;
        do {
            if (i >= 36) {
                posReg = -1;
                break;
            }
            if (boardGrid[i] == iTile) {
                posReg = i;
                break;
            }
            i++;
        } while (true);
        int position = posReg;

        if (position != -1) {
            return position / 12 << 16 & 0xffff0000 | position % 12 & 0xffff;
        } else {
            return 0;
        }
    }

    /**
     * Sets the target position of each tile from its column and row. With flag set, the drawn
     * position (20.12 fixed point) jumps straight to the target.
     */
    private static void layoutSprites(boolean flag) {
        for (int entry = 0; entry < 216; entry += 6)  {
            int iTile;
            if (tileRecords[entry + 2] > 0 && (iTile = tileRecords[entry + 2]) != heldTile) {
                int position;
                int iPiles = (position = findTile(iTile)) >> 16;
                int iRank = (short) position;
                // The column gap works out to 0 here, because (176 - 174) >> 2 is 0. So x = 29 +
                // column*58, for example 145 for column 2.
                tileRecords[entry + 3] = max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + iPiles * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58));
                tileRecords[entry + 4] = 208 - getFontHeight(4) - 29 - pathScore(iPiles, iRank);
                if (flag) {
                    tileRecords[entry] = tileRecords[entry + 3] << 12;
                    tileRecords[entry + 1] = tileRecords[entry + 4] << 12;
                }
            }
        }

        int k;
        if ((k = findSpriteIndex(heldTile)) < 0) {
            return;
        } else {
            // The held tile floats above the current column instead of sitting in a stack.
            tileRecords[k + 3] = max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + cursorColumn * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58));
            tileRecords[k + 4] = stackY(cursorColumn) - 14 + 15;
            return;
        }
    }

    /**
     * Adds up the vertical offset of each tile in a column. The offset depends on how the tile's
     * mask compares with the mask of the tile below. 181/256 is about 0.707. Equal masks give 17 -
     * 5 = 12. A mask one higher gives 17 + (-181 >> 8) = 16.
     */
    private static int pathScore(int nStack, int nCards) {
        int i = 0;
        int out = 0;
        for (int k = 1; k <= nCards; k++) {
            int l = boardGrid[nStack * 12 + k];
            int iNeighbor = boardGrid[nStack * 12 + k - 1];
            int j;
            int neighborPos;
            if ((j = findTile(l)) >> 16 == (neighborPos = findTile(iNeighbor)) >> 16 && (short) j - 1 == (short) neighborPos && l != 0 && iNeighbor != 0) {
                int tileSize = tileSizes[currentRound * 36 + l - 1];
                int neighborSize = tileSizes[currentRound * 36 + iNeighbor - 1];
                // The special tile always stacks with a step of 12.
                if (l == specialTileIds[currentRound] && specialTileValues[currentRound] > 0) {
                    i = 12;
                } else if (tileSize <= neighborSize) {
                    i = 17 - (((8 + 4 * (neighborSize - tileSize)) * 181) >> 8);
                } else {
                    i = 17 + (((neighborSize - tileSize) * 181) >> 8);
                }
            }
            out += i;
        }

        return out;
    }

    private static void paintBoard() {
        drawGrid(26 + (offsets[1] >> 12));
        drawFrame(1675, -35, 149 + (offsets[1] >> 12), 20, 0);
        int column = 0;
        while (column < 3)  {
            if (column == 2) {
                // For 2000 time units after roundStartTick is set, the marker on column 2 blinks. It
                // toggles every 300 units of elapsedTicks.
                if (roundStartTick + 2000 > elapsedTicks) {
                    if ((elapsedTicks / 300) % 2 == 0)
                        drawFrame(1670, max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + column * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58)), 208 - getFontHeight(4) - 29 + (offsets[1] >> 12), 17, 0);
                } else {
                    drawFrame(1670, max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + column * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58)), 208 - getFontHeight(4) - 29 + (offsets[1] >> 12), 17, 0);
                }
            } else {
                drawFrame(1669, max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + column * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58)), 208 - getFontHeight(4) - 29 + (offsets[1] >> 12), 17, 0);
            }
            column++;
        }

        if (carrierActive) {
            drawFrame(1671, carrierX >> 12, (carrierY >> 12) + (offsets[1] >> 12), 20, 0);
        }
        int k = 0;
        fillArray(scratchInts, 0);
        // Tiles are gathered row by row across all three columns, so lower rows are drawn first
        // and appear behind higher ones. The held tile (heldTile) is left out here and drawn on
        // its own later.
        for (int iRow = 0; iRow < 12; iRow++) {
            for (int x = 0; x < 3; x++) {
                if (boardGrid[x * 12 + iRow] != 0 ) {
                    int k1 = boardGrid[x * 12 + iRow];
                    if (k1 == heldTile) {
                        k1 = 0;
                    }
                    scratchInts[k] = k1;
                    k++;
                }
            }
        }
        for (int i = 0; i < k; i++) {
            int j = scratchInts[i];
            if (j == 0 || heldTile == j) continue;
            for (int i1 = 0; i1 < 216; i1 += 6) {
                if (tileRecords[i1 + 2] != j) {
                    continue;
                }
                int j1 = tileRecords[i1] >> 12;
                int k1 = (tileRecords[i1 + 1] >> 12) + (offsets[1] >> 12);
                if (j == specialTileIds[currentRound] && specialTileValues[currentRound] > 0) {
                    drawFrame(1663 + specialTileValues[currentRound], j1, k1, 3, 0);
                } else {
                    drawFrame(1621 + tileSizes[currentRound * 36 + j - 1] - 1, j1, k1, 3, 0);
                    drawFrame((tileSizes[currentRound * 36 + j - 1] == 1)
                            ? (1626 + tileDecorations[currentRound * 36 + j - 1] - 1) :
                            ((tileSizes[currentRound * 36 + j - 1] == 2)
                                    ? (1632 + tileDecorations[currentRound * 36 + j - 1] - 1) :
                                    ((tileSizes[currentRound * 36 + j - 1] == 3)
                                            ? (1641 + tileDecorations[currentRound * 36 + j - 1] - 1) :
                                            ((tileSizes[currentRound * 36 + j - 1] == 4)
                                                    ? (1649 + tileDecorations[currentRound * 36 + j - 1] - 1) :
                                                    ((tileSizes[currentRound * 36 + j - 1] == 5)
                                                            ? (1657 + tileDecorations[currentRound * 36 + j - 1] - 1)
                                                            : 0)))),
                            j1, k1, 3, 0);
                }
            }
        }

        carried:
        if (currentMode == 7 && tilesSettled && itemData[6] <= -1) {
            if (heldTile > 0) {
                int iReturn;
                if ((iReturn = findSpriteIndex(heldTile)) < 0) {
                    break carried;
                }
                int i1 = tileRecords[iReturn] >> 12;
                int j1 = (tileRecords[iReturn + 1] >> 12) + (offsets[1] >> 12);
                if (heldTile == specialTileIds[currentRound] && specialTileValues[currentRound] > 0) {
                    drawFrame(1663 + specialTileValues[currentRound], i1, j1, 33, 0);
                } else {
                    // The held tile is drawn 17 pixels higher than its stored position.
                    drawFrame(1621 + tileSizes[currentRound * 36 + heldTile - 1] - 1, i1, j1 - 17, 3, 0);
                    drawFrame((tileSizes[currentRound * 36 + heldTile - 1] == 1)
                            ? (1626 + tileDecorations[currentRound * 36 + heldTile - 1] - 1) :
                            ((tileSizes[currentRound * 36 + heldTile - 1] == 2)
                                    ? (1632 + tileDecorations[currentRound * 36 + heldTile - 1] - 1) :
                                    ((tileSizes[currentRound * 36 + heldTile - 1] == 3)
                                            ? (1641 + tileDecorations[currentRound * 36 + heldTile - 1] - 1) :
                                            ((tileSizes[currentRound * 36 + heldTile - 1] == 4)
                                                    ? (1649 + tileDecorations[currentRound * 36 + heldTile - 1] - 1) :
                                                    ((tileSizes[currentRound * 36 + heldTile - 1] == 5)
                                                            ? (1657 + tileDecorations[currentRound * 36 + heldTile - 1] - 1) : 0)))), i1, j1 - 17, 3, 0);
                }
            }
            int markerX = (columnCursorPos[0]) >> 12;
            int markerY = (columnCursorPos[1]) >> 12;
            // The marker bobs with a value from a 512-entry table. While a tile is held, it is
            // fixed at -10 instead.
            int bob = (sineTable[(elapsedTicks << 2 >> 3) & 0x1ff] * -8) >> 12;
            if (heldTile > 0) {
                bob = -10;
            }
            drawFrame(1006, markerX, markerY + bob + (offsets[1] >> 12), 33, 0);
        }
        if (!puzzleQuickPlay) {
            drawRowBars(timeBarLayout, timeBarValue >> 12, timeLimit, 1009, 1013, true);
        } else {
            drawRowBars(timeBarLayout, timeBarValue >> 12, roundTimeLimits[currentRound], 1009, 1013, true);
        }
        drawFrame(1668, 18, 18, 3, 0);
        if (puzzleQuickPlay) {
            int i = getFontHeight(3);
            drawText(3, formatValue(puzzleScore), 176 - (i >> 2), i >> 3, 24);
        }
    }

    private static void layoutTimeBar() {
        layoutBar(timeBarLayout, 25, 11, 58, 1009);
    }

    /**
     * Advances the round by dt. The round-end timer fires every 1000 units. Once the countdown
     * (timeUsed against timeLimit, or against roundTimeLimits when puzzleQuickPlay) runs out, it leaves
     * through navigate(2033) with miniGameWon false.
     */
    private static void updateGame(int dt) {
        if (!tilesSettled) return;
        if (!roundIntroShown) {
            if (mode == 0) showLevelLabel(0);
            roundIntroShown = true;
        }
        if (boardSolved && !roundFinishing) {
            int cOffset = roundTileCounts[currentRound];
            // Spreads the start delays of the particles. With 10 tiles the gap is 800 / 10 = 80,
            // capped at 150.
            int delayStep = min(150, 800 / cOffset);
            for (int k2 = 1; k2 < cOffset; k2++) {
                int width;
                if (tileSizes[currentRound * 36 + k2 - 1] > 1) {
                    width = (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58)) / tileSizes[currentRound * 36 + k2 - 1];
                } else {
                    width = max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58);
                }
                spawnParticles(max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + 2 * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58)) - width / 2 - 88,
                        208 - getFontHeight(4) - 29 - pathScore(2, k2 - 1) - 104, 1, width, 17, 0, 16, -(k2 - 1) * delayStep);
            }
            roundFinishing = true;
        }
        if (roundFinishing && (tickAccum += dt) >= 1000) {
            tickAccum = 0;
            if (!carrierActive) {
                carrierPhase = 1;
                carrierTargetX = max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58) << 1) - 14;
                carrierTargetY = 208 - getFontHeight(4) - 29;
                // 806912 is 197 << 12, the starting x in 20.12 fixed point.
                carrierX = 806912;
                carrierY = 208 - getFontHeight(4) - 29 << 12;
                carrierActive = true;
            }
            if (puzzleQuickPlay) {
                totalTimeUsed += timeUsed;
                timeUsed = 0;
            }
        }
        if (roundFinishing && !carrierActive && carrierPhase == 3) {
            carrierPhase = 0;
            // The last round ends the level with miniGameWon true. Any other round adds its target*100
            // to puzzleScore, takes time off the clock unless puzzleQuickPlay, and clears the board
            // before the next round is built.
            if (currentRound == roundCount - 1) {
                miniGameWon = true;
                puzzleScore += roundParMoves[currentRound] * 100;
                saveQuickProgress(0, 0, 0);
                int target = 2033;
                navigate(target, true);
            } else {
                puzzleScore += roundParMoves[currentRound] * 100;
                heldTile = 0;
                clampView(0, 0);
                roundFinishing = false;
                boardSolved = false;
                if (!puzzleQuickPlay) {
                    timeUsed = clamp(timeUsed - roundBonusTimes[currentRound], 0, timeLimit);
                }
                // The board and sprite records must be cleared before arrangeTiles, because
                // placeTile fills only empty slots.
                fillArray(boardGrid, 0);
                fillArray(itemIds, 0);
                fillArray(tileRecords, 0);
                currentRound++;
                if (!careerMode) {
                    if (currentRound == roundCount) {
                        miniGameWon = true;
                        saveQuickProgress(0, 0, 0);
                        int target = 2033;
                        navigate(target, true);
                    }
                }
                showLevelLabel(0);
                arrangeTiles(currentRound);
                layoutSprites(true);
                tilesSettled = false;
                int sound = 15;
                playSound(sound, 1, 1);
                refreshSprites();
                if (!careerMode) {
                    saveQuickProgress(0, currentRound, puzzleScore);
                    recordQuickPlayBest(0, puzzleScore, currentRound);
                    saveState();
                }
                roundStartTick = elapsedTicks;
            }
        }
        if (!roundFinishing) {
            timeUsed += dt;
        }
        if (!puzzleQuickPlay) {
            if (timeUsed >= timeLimit) {
                miniGameWon = false;
                int target = 2033;
                navigate(target, true);
                return;
            }
        } else if (puzzleQuickPlay && roundTimeLimits[currentRound] <= timeUsed) {
            miniGameWon = false;
            int target = 2033;
            navigate(target, true);
        }
    }

    /**
     * A round is solved when every bottom slot of column 2 (offset 24) holds a tile whose expected
     * value matches the one stored for that position. The special tile must also match
     * specialTileValues.
     */
    private static boolean isLevelSolved() {
        for (int j = 0; j < roundTileCounts[currentRound]; j++) {
            int  k;
            int nStack = findSpriteIndex(k = boardGrid[j + 24]);
            if (k == specialTileIds[currentRound] && specialTileValues[currentRound] > 0 && tileValues[currentRound * 36 + j] != specialTileValues[currentRound]) {
                return false;
            }
            // findSpriteIndex returns -1 for an empty slot, and the index read here relies on that
            // value.
            if (tileRecords[nStack + 5] != tileValues[currentRound * 36 + j]) {
                return false;
            }
        }

        return true;
    }

    private static int tileImageIndex(int iTile) {
        return 1621 + tileSizes[currentRound * 36 + iTile - 1] - 1;
    }

    private static int suitImageIndex(int index) {
        index--;
        if (tileSizes[currentRound * 36 + index] == 1) {
            return 1626 + tileDecorations[currentRound * 36 + index] - 1;
        }
        if (tileSizes[currentRound * 36 + index] == 2) {
            return 1632 + tileDecorations[currentRound * 36 + index] - 1;
        }
        if (tileSizes[currentRound * 36 + index] == 3) {
            return 1641 + tileDecorations[currentRound * 36 + index] - 1;
        }
        if (tileSizes[currentRound * 36 + index] == 4) {
            return 1649 + tileDecorations[currentRound * 36 + index] - 1;
        }
        if (tileSizes[currentRound * 36 + index] == 5) {
            return 1657 + tileDecorations[currentRound * 36 + index] - 1;
        }
        return 0;
    }

    private static int findSpriteIndex(int index) {
        int i = 0;
        while (i < 216) {
            if (index == tileRecords[i + 2]) {
                return i;
            }
            i += 6;
        }

        return -1;
    }

    private static int stackY(int i) {
        int j = 0;
        for(int k = 0; k < 12; k++) {
            if(boardGrid[i * 12 + k] != 0) {
                j++;
            }
        }

        // Y of the top of a column. Each stacked tile lifts it by 17.
        return 208 - getFontHeight(4) - 29 - j * 17;
    }

    private static void scrollToStackTop() {
        int i = stackY(cursorColumn) - 14 - 28;
        // When the top of the column goes above the screen, the view scrolls down far enough to
        // show it.
        if (i < 0) {
            clampView(0, abs(stackY(cursorColumn) - 14 - 141));
            cameraFastEase = true;
        } else {
            clampView(0, 0);
            cameraFastEase = true;
        }
    }

    /**
     * With no tile held, this picks up the top tile of the current column unless a round is
     * already ending. With a tile held, it drops the tile onto the column and checks for a solve.
     * The special tile cannot be dropped onto itself.
     */
    private static void handleSelection() {
        if (heldTile == 0) {
            if (!carrierActive && !boardSolved) {
                if (heldTile == 0 && (heldTile = takeTile(cursorColumn, 11, true)) != 0) {
                    int sound = 16;
                    playSound(sound, 1, 1);
                    layoutSprites(false);
                    scrollToStackTop();
                }
            }
        } else {
            int sound = 17;
            playSound(sound, 1, 1);
            int topTile;
            if ((topTile = takeTile(cursorColumn, 11, false)) != specialTileIds[currentRound] || specialTileValues[currentRound] <= 0) {
                placeTile(cursorColumn, heldTile);
                heldTile = 0;
                layoutSprites(false);
                boardSolved = isLevelSolved();
            }
        }
    }

    private static void showLevelLabel(int iLevel) {
        int width = 0;
        int level = currentRound + 1;
        showMessage(statusText = replaceParam(labels[253], new StringBuffer().append("").append(level).toString(), 1), labels[257], 1024 + 128 * statusText.length());
    }

    private static void showResults() {
        if (!puzzleQuickPlay) {
            // The score is the share of time left, scaled to 1000. For example, 15000 used of
            // 60000 gives 750.
            puzzleScore = (1000 * (timeLimit - timeUsed) / timeLimit);
        }
        scratchRect[0] = 20;
        scratchRect[1] = 0;
        scratchRect[2] = 17;
        scratchRect[3] = 17;
        int i;
        if (!puzzleQuickPlay) {
            String map[] = { new StringBuffer().append("").append(puzzleScore).toString(), new StringBuffer().append("").append((timeLimit - timeUsed) / 1000).toString() };
            i = addPopup(0, replaceParams(labels[254], map));
        } else {
            String map2[] = { new StringBuffer().append("").append(puzzleScore).toString(), new StringBuffer().append("").append(totalTimeUsed / 1000).toString() };
            i = addPopup(0, replaceParams(labels[254], map2));
            itemData[i + 13 + 1] = 24;
        }
        initItem(i, scratchRect, 15);
        int frameEnd = 13;
        itemData[i + frameEnd] = 22;
        itemData[i + frameEnd + 1] = 24;
        itemData[i + 15] = 1;
        if (careerMode) {
            if (timeUsed < timeLimit) {
                miniGameWon = true;
                completeMiniGameCell(puzzleScore);
            }
        } else {
            recordQuickPlayBest(0, puzzleScore, currentRound);
            saveQuickProgress(0, 0, 0);
            saveState();
        }
        // totalTiles is the total tile count of all rounds played so far, including this one.
        int totalTiles = 0;
        for (int round = 0; round <= currentRound; round++) {
            totalTiles += roundTileCounts[round];
        }

        addPlayTotals(timeLimit / 1000, totalTiles);
    }

    private static void refreshSprites() {
        for (int sprite = 0; sprite < 216; sprite += 6) {
            if (tileRecords[sprite + 2] > 0) {
                int tile;
                int iPiles = (tile = findTile(tile = tileRecords[sprite + 2])) >> 16;
                int iRank = (short) tile;
                tileRecords[sprite] = max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58)) * iPiles << 12;
                tileRecords[sprite + 1] = ((iRank * -85) * iRank - 34) << 12;
            }
        }

        layoutSprites(false);
    }

    // counts the moves needed to solve the current layout; the board is restored afterwards
    private static int countMoves() {
        System.arraycopy(boardGrid, 0, scratchInts, 0, 36);
        int steps = 0;
        boolean flag = specialTileValues[currentRound] > 0;
        int j = 1;
        while (!isLevelSolved() && j <= roundTileCounts[currentRound]) {
            boolean flag1 = flag && j < roundTileCounts[currentRound];
            int iPiles;
            int iRank = ((iPiles = findTile(j)) >> 16);
            int key = (short) iPiles;
            // A tile already at its final place in column 2 costs nothing.
            if (iRank == 2 && key == j - 1) {
                j++;
                continue;
            }
            int dst1 = otherStack(iRank, 2);
            int dst2 = otherStack(2, dst1);

            // Counts the tiles in column 2 above the slot tile j must take. Those tiles have to
            // move off first.
            int blockers = countFilled(2) - j + 1;
            if (findSourceStack() == 2) blockers--;

            if (blockers > 0) {
                if (flag1) steps += autoMoveTo(dst2);
                steps += moveTiles(2, dst1, blockers);
            }
            int emptySrc = findTile(j) >> 16;
            int dst3 = otherStack(emptySrc, 2);
            int dst4 = otherStack(emptySrc, dst3);

            // Counts the tiles stacked on top of tile j in its own column. Those tiles have to
            // move before j can.
            int covering = countFilled(emptySrc) - key - 1;
            if (findSourceStack() == emptySrc) covering--;

            if (covering > 0) {
                if (flag1) steps += autoMoveTo(dst4);
                steps += moveTiles(emptySrc, dst3, covering);
            }
            int movphal = otherStack(emptySrc, 2);
            if (flag1) steps += autoMoveTo(movphal);
            moveTopTile(emptySrc, 2);
            steps++;
            j++;
        }
        System.arraycopy(scratchInts, 0, boardGrid, 0, 36);

        return steps;
    }

    private static int findSourceStack() {
        for (int stack = 0; stack < 3; stack++) {
            if (takeTile(stack, 11, false) == specialTileIds[currentRound] && specialTileValues[currentRound] > 0) {
                return stack;
            }
        }
        return -1;
    }

    private static int otherStack(int first, int second) {
        for (int stack = 0; stack < 3; stack++) {
            if (stack != first && stack != second) {
                return stack;
            }
        }
        return -1;
    }

    private static void moveTopTile(int from, int to) {
        placeTile(to, takeTile(from, 11, true));
    }

    private static int moveTiles(int from, int to, int count) {
        for (int n = 0; n < count; n++) {
            moveTopTile(from, to);
        }
        return max(0, count);
    }

    private static int autoMoveTo(int target) {
        int source;
        if ((source = findSourceStack()) >= 0 && source != target) {
            moveTopTile(source, target);
            return 1;
        }
        return 0;
    }

    private static void loadLevel(int level) {
        currentLevel = level;
        if (!careerMode) {
            String message = replaceParam(labels[253], currentLevel + 1 + "", 1);
            showMessage(message, null, 1024 + (message.length() << 7));
            earlierCatches += caughtCount;
            earlierMisses += missedCount;
            saveQuickProgress(1, currentLevel, earlierCatches);
            recordQuickPlayBest(1, earlierCatches * 10, currentLevel);
            saveState();
        }

        fillArray(pieceRecords, 0);
        fillArray(boardStats, 0);
        resetState();
        updateCounters();
        // six bytes per level; the table used depends on the mode
        int offset = level * 6;
        if (!careerMode) {
            offset += 60;
        } else if (profileNumber == 2) {
            offset += 30;
        }

        byte normalCount = catchLevels[offset];
        byte firstSpecialCount = catchLevels[offset + 1];
        byte secondSpecialCount = catchLevels[offset + 2];
        byte targetCount = catchLevels[offset + 3];
        int total = normalCount + firstSpecialCount + secondSpecialCount;
        fillArray(dropSpecials, 0);

        // scatter the special pieces over the drop order, never among the first three
        for (int n = 0; n < firstSpecialCount + secondSpecialCount; ++n) {
            int slot;
            do {
                slot = randomBelow(total);
            } while (slot < 3 || dropSpecials[slot] != 0);

            // Earlier picks get frame 1679, the rest 1678.
            dropSpecials[slot] = n < firstSpecialCount ? 1679 : 1678;
        }

        boardStats[12] = total;
        boardStats[14] = normalCount;
        boardStats[15] = targetCount;
        // Fall time and spawn interval are given as percentages of 5000 and 2500.
        boardStats[20] = 5000 * catchLevels[offset + 4] / 100;
        boardStats[21] = 2500 * catchLevels[offset + 5] / 100;
        // Fall step per unit of time; divides by zero if the level's fall percentage is 0.
        boardStats[19] = 10000000 / boardStats[20];
        cameraOffsets[8] = 0;
        cameraOffsets[7] = 0;
        updateViewport();
        // The first piece drops after a quarter of the usual interval.
        spawnTimer = boardStats[21] >> 2;
        caughtCount = 0;
        missedCount = 0;
        catchPhase = 1;
        startTick = elapsedTicks;
    }

    private static void refreshStats() {
        resultScore = careerMode ? caughtCount * 10 : (earlierCatches + caughtCount) * 10;
        resultHits = careerMode ? caughtCount : earlierCatches + caughtCount;
        resultMisses = careerMode ? missedCount : earlierMisses + missedCount;
        miniGameWon = caughtCount >= boardStats[15];
        int item = addPopup(0, labels[261]);
        itemData[item + 13 + 1] = 24;
        if (miniGameWon) {
            completeMiniGameCell(resultScore);
        }

        addPlayTotals((elapsedTicks - startTick) / 1000, caughtCount);
    }

    private static void resetState() {
        cameraOffsets[1] = 104;
        cameraOffsets[2] = 164;
        cameraOffsets[9] = getFrameWidth(1621);
        cameraOffsets[10] = getFrameHeight(1621) >> 1;
        cameraOffsets[11] = 0;
        cameraOffsets[12] = 176;
        cameraOffsets[6] = 0;
        cameraOffsets[5] = 0;
        cameraOffsets[7] = 0;
        stackBasePos = 0;
        stackBaseFrom = 0;
        stackBaseTarget = 0;
        lastChangeTick = -1;
        stackMoveTime = 0;
        boardStats[16] = 360448;
        updateCamera(true);
        layoutEntities(true);
        updateCamera(true);
    }

    private static void scheduleMove() {
        if (catchPhase == 1) {
            // Each move shifts the target by one unit of 1024 in the chosen direction, held within
            // -4096..4096.
            int target = clamp(stackBaseTarget + (dirX << 10), -4096, 4096);
            stackBaseFrom = stackBasePos;
            stackBaseTarget = target;
            lastChangeTick = elapsedTicks;
            stackMoveTime = 400;
        }
    }

    /**
     * Advances one falling piece; returns the remaining life, or 0 once it is caught or has fallen
     * past the stack.
     */
    private static int moveEntity(int entry, int life) {
        int x = pieceRecords[entry + 7];
        // Screen y grows from 0 to 208 as the life in entry+8 runs down to 0; e.g. with
        // boardStats[20] = 2500, a life of 1250 puts the piece at y = 104.
        int y = 208 - 208 * pieceRecords[entry + 8] / boardStats[20];
        int stackX = cameraOffsets[5];
        int stackOffset = 0;
        // With pieces stacked, the catch point is the top stacked piece (slot (count-1)*9), not
        // the crane position.
        if (boardStats[4] > 0) {
            int top = (boardStats[4] - 1) * 9;
            stackX = pieceRecords[top];
            stackOffset = pieceRecords[top + 7];
        }

        int catchTop = boardStats[11] - boardStats[9];
        int catchBottom = boardStats[11] + boardStats[10];
        int dx = x - stackX;
        int distance = abs(dx);
        int kind = pieceRecords[entry + 6];
        // The horizontal test compares whole pixels: positions carry 12 fractional bits, so
        // distance >> 12 drops them.
        if (y >= catchTop && y <= catchBottom && distance >> 12 < boardStats[8]) {
            // Special pieces are never stacked; catching one removes the topmost stacked piece
            // instead (effect 3 or 4).
            if (kind == 1678) {
                removeEntity(3, 1);
                playSound(25, 1, 1);
            } else if (kind == 1679) {
                removeEntity(4, 1);
                playSound(25, 1, 1);
            } else {
                // The new piece keeps its offset relative to the stack base, so it stays where it
                // landed on the piece below.
                int newOffset = stackOffset + dx;
                int newSlot = -1;
                // Stacked slots lie below 702 (78 slots of 9 ints); past that no slot is taken and
                // newSlot stays -1.
                if (boardStats[4] + 1 < 78) {
                    for (int slot = 0; slot < 792; slot += 9) {
                        if (pieceRecords[slot + 6] == 0) {
                            pieceRecords[slot + 6] = kind;
                            pieceRecords[slot + 7] = newOffset;
                            boardStats[4]++;
                            newSlot = slot;
                            break;
                        }
                    }

                    updateCounters();
                }

                // The caught piece's current x, y and angle are copied so it appears in place
                // before layout moves it; a piece caught on a full stack has no slot to copy into.
                if (newSlot >= 0) {
                    pieceRecords[newSlot] = pieceRecords[entry];
                    pieceRecords[newSlot + 2] = pieceRecords[entry + 2];
                    pieceRecords[newSlot + 4] = pieceRecords[entry + 4];
                }
                caughtCount++;
                spawnPieceEffect(entry, 0, 0);
                playSound(17, 1, 1);
            }
            life = 0;
        } else if (y >= catchBottom) {
            int drift = 0;
            int effect = 2;
            // A miss that still overlaps the stack width bounces off to the side; otherwise it
            // just falls.
            if (distance >> 12 < cameraOffsets[9] && kind != 1678 && kind != 1679) {
                drift = x < stackX ? 7 : -7;
                effect = 1;
                playSound(26, 1, 1);
            }

            spawnPieceEffect(entry, effect, drift);
            life = 0;
        }

        // Each coordinate pair holds current and previous values; writing both stops interpolation
        // from a stale position.
        for (int copy = 0; copy < 2; copy++) {
            pieceRecords[entry + 1 - copy] = x;
            pieceRecords[entry + 3 - copy] = y << 12;
            pieceRecords[entry + 5 - copy] = 0;
        }
        return life;
    }

    private static void updateFrame(int elapsed) {
        // Slots 702..791 hold the falling pieces, ten of them; entry+8 is their remaining life.
        for (int slot = 702; slot < 792; slot += 9) {
            int life;
            if ((life = pieceRecords[slot + 8]) > 0) {
                int remaining;
                if ((remaining = moveEntity(slot, max(0, life - elapsed))) <= 0) {
                    remaining = -1;
                    pieceRecords[slot + 6] = 0;
                }
                pieceRecords[slot + 8] = remaining;
            }
        }

        int finished = 0;
        // Spawning stops once every queued piece has dropped (boardStats[13] reaches
        // boardStats[12]) or the round is no longer in play.
        if (catchPhase != 1 || boardStats[13] >= boardStats[12]) {
            int falling = 0;
            for (int slot = 702; slot < 792; slot += 9) {
                if (pieceRecords[slot + 6] != 0) {
                    falling = 1;
                    break;
                }
            }

            finished = falling == 0 ? 1 : 0;
            // the round only ends once the effect particles of types 7..10 are gone
            for (int type = 7; type <= 10; type++) {
                int found = -1;
                if (finished != 0) {
                    // Particle commands are matched by their key, 3 in the low byte with the
                    // particle type shifted left by 8.
                    int key = 3 | type << 8;
                    for (int index = 0; index < sceneNodes.length; index += 8) {
                        if (sceneNodes[index] == key) {
                            found = index;
                            break;
                        }
                    }
                }
                finished = finished != 0 && found == -1 ? 1 : 0;
            }
        } else if ((spawnTimer -= elapsed) <= 0) {
            // Adding the interval rather than resetting keeps the spawn rate steady when a frame
            // overshoots.
            spawnTimer += boardStats[21];
            // A zero entry in the drop order means an ordinary piece, chosen at random from six
            // frames below.
            int kind = dropSpecials[boardStats[13]];

            for (int slot = 702; slot < 792; slot += 9) {
                if (pieceRecords[slot + 6] != 0) {
                    continue;
                }

                int x;
                do {
                    // Drop columns are multiples of 90112 (22 pixels in 12-bit fixed point); each
                    // new column differs from the last by at most two columns.
                    x = 90112 * (1 + randomBelow(7));
                } while (x == boardStats[16] || abs(x - boardStats[16]) > 180224);

                boardStats[16] = x;
                if (kind == 0) {
                    kind = 1626 + randomBelow(6);
                }

                pieceRecords[slot + 6] = kind;
                pieceRecords[slot + 7] = x;
                // Life covers the fall time plus one extra step (boardStats[19]), so the piece
                // starts just above the screen top.
                int life = boardStats[20] + boardStats[19];
                pieceRecords[slot + 8] = life;
                moveEntity(slot, life);
                break;
            }

            boardStats[13]++;
        }

        // The round also ends once more pieces are lost than the win target can spare.
        if ((finished | (missedCount > boardStats[14] - boardStats[15] ? 1 : 0)) != 0) {
            int won = caughtCount >= boardStats[15] ? 1 : 0;
            // First pass only shows the result message; the next steps wait until the message is
            // gone.
            if (catchPhase == 1) {
                catchPhase = 2;
                String message = won != 0 ? labels[265] : labels[266];
                showMessage(message, null, 1024 + 128 * message.length());
            } else if (!hasMessage() && peekHistory() == 2032) {
                if (careerMode) {
                    miniGameWon = caughtCount >= boardStats[15];
                    navigate(2033, true);
                } else if (!careerMode && won != 0 && currentLevel + 1 < 20) {
                    // The campaign has 20 levels (0..19); a win advances until the last.
                    loadLevel(++currentLevel);
                } else if (!careerMode && (won == 0 || currentLevel == 19)) {
                    recordQuickPlayBest(1, (earlierCatches + caughtCount) * 10, currentLevel);
                    saveQuickProgress(1, 0, 0);
                    saveState();
                    navigate(2033, true);
                }
            }
        }

        // The catch line sits one piece height above the stack top, following the scroll offset.
        boardStats[11] = cameraOffsets[2] + (cameraOffsets[7] >> 12) - boardStats[4] * cameraOffsets[10];
        layoutEntities(false);
    }

    private static void updateViewport() {
        for (int slot = 0; slot < 792; slot += 9) {
            if (pieceRecords[slot + 6] > 0) {
                for (int field = 0; field < 6; field += 2) {
                    pieceRecords[slot + field] = clampMove(pieceRecords[slot + field], pieceRecords[slot + field + 1], 512, 512);
                }
            }
        }

        stackBasePos = lerp(stackBaseFrom, stackBaseTarget, elapsedTicks - lastChangeTick, stackMoveTime);
        updateCamera(false);
        boardStats[5] = clampMove(boardStats[5], boardStats[6], 512, 2048);
    }

    private static void updateCamera(boolean snap) {
        // Shift binds looser than +, so this is ((right+left)>>1)<<12, the middle in 12-bit fixed
        // point.
        int center = cameraOffsets[12] + cameraOffsets[11] >> 1 << 12;
        int halfWidth = cameraOffsets[12] - cameraOffsets[11] >> 1;
        if (boardStats[4] > 0) {
            stackBasePos = clamp(stackBasePos, -4096, 4096);
        }

        // The angle spans -4096..4096, i.e. -1..1 in 12-bit fixed point, so halfWidth times it
        // spans the whole track.
        cameraOffsets[5] = center + stackBasePos * halfWidth;
        cameraOffsets[6] = center + stackBaseTarget * halfWidth;
        cameraOffsets[7] = clampMove(cameraOffsets[7], cameraOffsets[8], 256, 1024);
        if (snap) {
            cameraOffsets[5] = cameraOffsets[6];
            cameraOffsets[7] = cameraOffsets[8];
        }

    }

    private static void removeEntity(int effect, int count) {
        // A single pass; count is not used.
        for (int pass = 0; pass < 1; ++pass) {
            for (int slot = 0; slot < 792; slot += 9) {
                // Only stacked slots below 702 are searched; falling pieces are never removed
                // here.
                if (slot >= 702) {
                    break;
                }

                // only the topmost stacked piece is removed
                if (pieceRecords[slot + 6] != 0 && pieceRecords[slot + 6 + 9] == 0) {
                    pieceRecords[slot + 6] = 0;
                    boardStats[4]--;
                    caughtCount--;
                    missedCount++;
                    updateCounters();
                    spawnPieceEffect(slot, effect, 0);
                    break;
                }
            }
        }

    }

    private static void updateCounters() {
        // Sway grows with stack height from the third piece on, capped at 11.
        int sway = clamp(boardStats[4] - 2, 0, 11);
        boardStats[6] = sway;
        boardStats[7] = 8;
        boardStats[8] = cameraOffsets[9] / 3;
        boardStats[9] = cameraOffsets[10] >> 3;
        boardStats[10] = cameraOffsets[10] >> 2;
    }

    private static void layoutEntities(boolean snap) {
        scratchInts[0] = 0;
        scratchInts[1] = 0;
        int lowest = Integer.MAX_VALUE;

        for (int slot = 0; slot < 792; slot += 9) {
            // A slot whose x still holds Integer.MAX_VALUE has no prior position, so both copies
            // get written.
            int copyBoth = !snap && pieceRecords[slot] != Integer.MAX_VALUE ? 0 : 1;
            int[] sway = scratchInts;
            int stackCount = 0;
            // Counts the contiguous run of filled slots from the bottom, i.e. the stack height.
            for (int other = 0; other < 792 && pieceRecords[other + 6] != 0; other += 9) {
                stackCount++;
            }

            int index = slot / 9;
            int baseY = (cameraOffsets[2] << 12) + cameraOffsets[7] - index * (cameraOffsets[10] << 12);
            int baseX = cameraOffsets[5];
            int topY;
            if (index < 78 && pieceRecords[slot + 6] > 0) {
                int x = baseX + pieceRecords[slot + 7];
                int y = baseY;
                int angle = 0;
                // The two bottom pieces stay fixed; only the top boardStats[7] pieces sway, their
                // offsets adding up upward.
                if (index >= 2 && stackCount - 1 - index < boardStats[7]) {
                    int amplitude = boardStats[5];
                    // sineTable is read as a 512-entry wave, indexed by ticks with wraparound
                    // through & 0x1ff.
                    int swayX = sineTable[(elapsedTicks >> 3) + 128 & 0x1ff] * (amplitude >> 1);
                    int swayY = abs(swayX) >> 1;
                    sway[0] += swayX;
                    sway[1] += swayY;
                    // The factor 181/256 is about 1/sqrt(2).
                    x += (sway[0] << 1) / 3 * 181 >> 8;
                    int lift = sway[1] >> 4;
                    y = baseY + (mulFixed(lift, lift) * 181 >> 8);
                    angle = (-sway[0] >> 2 << 1) / 3 * 181 >> 8;
                }

                for (int copy = 0; copy < 2; copy++) {
                    pieceRecords[slot + 1 - copy] = x;
                    pieceRecords[slot + 3 - copy] = y;
                    pieceRecords[slot + 5 - copy] = angle;
                    if (copyBoth == 0) {
                        break;
                    }
                }

                topY = baseY - (cameraOffsets[10] << 12);
            } else {
                topY = Integer.MAX_VALUE;
            }

            lowest = min(lowest, topY);
        }

        if (lowest != Integer.MAX_VALUE) {
            int scrolledY = lowest - cameraOffsets[7] + cameraOffsets[8];
            int overflow;
            // Scrolls the view down so the top of the stack never rises above cameraOffsets[1]
            // pixels.
            if ((overflow = max(0, (cameraOffsets[1] << 12) - scrolledY)) > 0) {
                cameraOffsets[8] += overflow;
            }

            if (snap) {
                cameraOffsets[7] = cameraOffsets[8];
            }
        }
    }

    private static void drawCard(int backFrame, int frame, int x, int y, int tilt) {
        int width = getFrameWidth(1621);
        boolean special = frame == 1678 || frame == 1679;
        if (special) {
            backFrame = -1;
            width = getFrameWidth(frame);
        }

        int height = getFrameHeight(frame);
        int left = alignX(x, width, 3);
        int top = alignY(y, height, 3) + (tilt >> 1);
        int extent = height + abs(tilt) >> 1;
        // Cards fully above or below the 208-pixel screen are skipped, but the off-screen marker
        // below still draws.
        if (top >= -extent && top < extent + 208) {
            int strips = abs(tilt) + 1;
            int remaining = width;
            int step = tilt < 0 ? 1 : -1;

            // drawn in vertical strips, each shifted by one pixel to show the tilt
            for (int strip = 0; strip < strips; ++strip) {
                // Splits the remaining width evenly; e.g. width 22 in 3 strips gives 7, 7, 8.
                int stripWidth = remaining / (strips - strip);
                setClip(left, 0, stripWidth, 208);
                if (backFrame != -1) {
                    drawFrame(backFrame, x, top, 3, 0);
                }

                drawFrame(frame, x, top, 3, 0);
                left += stripWidth;
                top += step;
                remaining -= stripWidth;
            }

            // Restores the full 176x208 screen clip.
            setClip(0, 0, 176, 208);
        }

        if (frame == 1679) {
            drawFrame(1611 + (elapsedTicks >> 6) % 5, x + 3, y - 34 + 3, 3, 0);
        }

        // A card above the screen top is shown as a marker at y 0.
        if (top < 0) {
            if (special) {
                drawFrame(1693, x, 0, 17, 0);
                return;
            }
            drawFrame(1692, x, 0, 17, 0);
        }
    }

    private static void spawnPieceEffect(int entry, int effect, int drift) {
        int x = pieceRecords[entry] >> 12;
        int y = pieceRecords[entry + 2] >> 12;
        int kind = pieceRecords[entry + 6];
        int type = -1;
        if (effect != 0) {
            if (effect == 1) {
                type = 8;
            } else if (effect == 2) {
                type = 7;
            } else if (effect == 3) {
                // x and y are packed as the high and low 16 bits of one int.
                addAnimNode(7, 1500, x << 16 & ~0xffff | y & 0xffff, 1678, 0);
                type = 9;
            } else if (effect == 4) {
                y -= cameraOffsets[10];
                type = 9;
            }
        }

        if (type != -1) {
            if (type != 9) {
                addAnimNode(type, 1500, x << 16 & ~0xffff | y & 0xffff, kind, drift);
            } else {
                for (int n = 0; n < 5; ++n) {
                    int particle = addAnimNode(type, 250, x + randomOffset(28) << 16 & ~0xffff | y + randomOffset(28) & 0xffff, 0, 0);
                    // A negative start delays each particle, staggering the burst.
                    sceneNodes[particle + 3] = -n * 5 / 2;
                }

                for (int n = 0; n < 8; ++n) {
                    // Horizontal speed is 22..43 to the left or right.
                    int particle = addAnimNode(10, 700, x << 16 & ~0xffff | y & 0xffff, ((randomBelow(2) << 1) - 1) * 22 + randomBelow(22) << 16 & ~0xffff, 1680 + randomBelow(5));
                    sceneNodes[particle + 3] = -n * 40;
                }
            }

        }
    }

    private static void drawBoard(int left, int top, int level, int marker, int firstCount, int secondCount, int options) {
        int rows = level / 5;
        // Partial row height in pixels; e.g. level 7 gives one full 15-pixel row plus 15*2/5 = 6.
        int partial = 15 * (level % 5) / 5;
        int height = rows * 15 + partial;
        int x = alignX(3, 11, 36);
        int y = alignY(201, height, 36);
        setClip(0, y, 176, height);
        int rowY = y - 15 + partial;

        for (int row = 0; row < rows + 1; ++row) {
            drawFrame(1696, x, rowY, 20, 0);
            rowY += 15;
        }

        setClip(0, 0, 176, 208);
        drawFrame(1697, x, y, 20, 0);
        drawFrame(1698, 14, 201 - (marker * 3 + 0), 6, 0);
        int firstY = y + height;

        for (int n = 0; n < firstCount; ++n) {
            drawFrame(1694, x + 5, firstY, 6, 0);
            firstY -= 3;
        }

        int secondY = y + height + 1;

        for (int n = 0; n < secondCount; ++n) {
            drawFrame(1695, x + 11, secondY, 6, 0);
            secondY -= 3;
        }

    }

    private static void clearSlots() {
        // Slots are 24 ints each, 12 in all; -2 marks a free slot.
        for (int slot = 0; slot < 288; slot += 24) {
            customerRecords[slot] = -2;
        }

    }

    private static void initSlots() {
        // -1 marks an occupied but idle slot, so initSlots leaves no slot free for allocSlot.
        for (int slot = 0; slot < 288; slot += 24) {
            for (int field = 0; field < 23; ++field) {
                customerRecords[slot + field] = 0;
            }

            customerRecords[slot] = -1;
        }

    }

    private static int allocSlot(int high, int low) {
        for (int slot = 0; slot < 288; slot += 24) {
            if (customerRecords[slot] == -2) {
                customerRecords[slot] = -1;
                // Packs two 16-bit values; low is masked so a negative low cannot touch the high
                // half.
                customerRecords[slot + 23] = high << 16 & ~0xffff | low & 0xffff;
                return slot;
            }
        }

        // Returns -1 when all 12 slots are in use.
        return -1;
    }

    private static void releaseSlot(int slot) {
        customerRecords[slot] = -1;
        customerRecords[slot + 19] = 0;
        int entry = findEntry(1, slot);
        if (entry != -1) {
            hotspots[entry] = 0;
        }

    }

    private static void updateCustomers(int elapsed) {
        int patienceStep = elapsed;
        int bonus;
        // Patience gain per tick is elapsed time, scaled by the upgrade percentage from column 5
        // when isBonusActive holds and that value is positive; for example elapsed 100 with a
        // value of 80 gives 80.
        if (hasActiveBonus() && (bonus = readPackedValue(bonusTable, readPackedValue(configData, stageIndex, profileNumber == 1 ? 52 : 53, 0), 5, 0)) > 0) {
            patienceStep = elapsed * bonus / 100;
        }
        int slot = 0;
        int impatientFound;
        while (true) {
            // Customer slots are 24 ints wide and there are 12 of them, so 288 is one past the
            // last slot start; the search stops at the first match.
            if (slot >= 288) {
                impatientFound = 0;
                break;
            }
            // A customer matches only in a live slot (not -1 or -2), with type 15 in field 18 and
            // elapsed patience (field 6) under a fifth of the maximum (field 5).
            if (customerRecords[slot] != -1 && customerRecords[slot] != -2 && customerRecords[slot + 18] == 15 && customerRecords[slot + 6] < customerRecords[slot + 5] / 5) {
                impatientFound = 1;
                break;
            }
            slot += 24;
        }
        int extraBonus;
        // When such a customer is present the same column-5 percentage is applied again, on top of
        // any scaling done above.
        if (impatientFound != 0 && (extraBonus = readPackedValue(bonusTable, readPackedValue(configData, stageIndex, profileNumber == 1 ? 52 : 53, 0), 5, 0)) > 0) {
            patienceStep = patienceStep * extraBonus / 100;
        }
        for (int c = 0; c < 288; c += 24) {
            switch (customerRecords[c]) {
                case 1:
                case 6:
                    {
                        int arriving = customerRecords[c] == 1 ? 1 : 0;
                        int timer;
                        // The wait in field 17 is 800 for state 1 and 1600 for state 6. The timer
                        // resets to 0 only on the transition, so any overshoot past the limit is
                        // dropped.
                        if ((timer = customerRecords[c + 17] + elapsed) >= 800 + (arriving != 0 ? 0 : 800)) {
                            customerRecords[c] = arriving != 0 ? 2 : 7;
                            customerRecords[c + 22] = remainingTime;
                            timer = 0;
                        }
                        customerRecords[c + 17] = timer;
                        break;
                    }
                // Case 2 has no break, so it falls through to the state-4 handling and raises
                // event 4 as well as event 2.
                case 2:
                    {
                        tryActivate(2);
                    }
                case 4:
                    {
                        tryActivate(4);
                        int orderCount = 0;
                        // Fields 13 to 15 hold the order slots, and a zero means the slot is
                        // empty.
                        for (int field = 13; field <= 15; field++) {
                            if (customerRecords[c + field] != 0) {
                                orderCount++;
                            }
                        }
                        // With no orders left the customer moves to state 5. A type-18 customer
                        // also needs field 16 to be zero first.
                        if (orderCount == 0 && (customerRecords[c + 18] != 18 || customerRecords[c + 16] == 0)) {
                            customerRecords[c] = 5;
                            customerRecords[c + 22] = remainingTime;
                            showEmote(c, 0, 4);
                            if (customerRecords[c + 19] > 0) {
                                showEmote(c, 1, 4);
                            }
                            if (customerRecords[c + 20] == 0) {
                                spawnCustomerParticles(c, false);
                            }
                        }
                        // The level is read before and after the update so that emote 3 fires only
                        // once, when patience first drops below 1638 out of 4096 (about 40%).
                        int levelBefore = patienceLevel(c);
                        customerRecords[c + 6] += patienceStep;
                        int levelAfter = patienceLevel(c);
                        if (levelBefore >= 1638 && levelAfter < 1638) {
                            showEmote(c, 0, 3);
                            if (customerRecords[c + 19] > 0) {
                                showEmote(c, 1, 3);
                            }
                        }
                        // Nothing in this branch changes field 0, so a customer whose patience is
                        // used up can pass this test again on later ticks.
                        if (customerRecords[c + 6] >= customerRecords[c + 5]) {
                            // 耐心耗尽：顾客离开
                            customerLeft(c);
                            // Queue entries for this customer are keyed as 0x10000 combined with
                            // the slot offset. The queue holds 9 entries of 3 ints each, and only
                            // the first match is removed.
                            int taskKey = 0x10000 | c & 0xffff;
                            for (int entry = 0; entry < 27; entry += 3) {
                                if (actionQueue[entry] == taskKey) {
                                    shiftArray(actionQueue, 27 - entry, entry, 3);
                                    break;
                                }
                            }
                            customersLost++;
                            spawnCustomerParticles(c, true);
                            int hasCompanion = customerRecords[c + 19] > 0 ? 1 : 0;
                            // Stat 21 counts lost people, so a customer with a companion (field 19
                            // > 0) adds 2.
                            writeInt(21, readInt(21) + (hasCompanion != 0 ? 2 : 1));
                        }
                        int moodTimer = customerRecords[c + 2] + elapsed;
                        int lowPatience;
                        // At low patience the emote interval comes from field 9, and emote 3 is
                        // shown. Otherwise the interval is field 8 and a random emote 1 or 2 is
                        // shown. A companion picks a random seat, 0 or 1.
                        if ((lowPatience = patienceLevel(c) < 1638 ? 1 : 0) != 0 && moodTimer > customerRecords[c + 9]) {
                            if (customerRecords[c + 19] > 0) {
                                showEmote(c, randomBelow(2), 3);
                            } else {
                                showEmote(c, 0, 3);
                            }
                            moodTimer = 0;
                        } else if (lowPatience == 0 && moodTimer > customerRecords[c + 8]) {
                            if (customerRecords[c + 19] > 0) {
                                showEmote(c, randomBelow(2), 1 + randomBelow(2));
                            } else {
                                showEmote(c, 0, 1 + randomBelow(2));
                            }
                            moodTimer = 0;
                        }
                        customerRecords[c + 2] = moodTimer;
                        break;
                    }
                case 3:
                    customerRecords[c + 17] += elapsed;
                    // Field 7 holds the ordering time. When it runs out the customer switches to
                    // state 4 and its order is set below.
                    if (customerRecords[c + 17] >= customerRecords[c + 7]) {
                        customerRecords[c] = 4;
                        customerRecords[c + 22] = remainingTime;
                        customerRecords[c + 17] = 0;
                        int customer = c;
                        int replaced = 0;
                        int station = 0;
                        int readyDish;
                        while (true) {
                            // The first station in state 4 supplies the ready dish, found by a
                            // scan of 12 slots of 18 ints each. If no station is in that state,
                            // the dish is 0.
                            if (station >= 216) {
                                readyDish = 0;
                                break;
                            }
                            if (stationRecords[station + 1] == 4) {
                                readyDish = stationRecords[station + 12];
                                break;
                            }
                            station += 18;
                        }
                        int dish = readyDish;
                        int dishBits = readyDish;
                        // The dish may replace order slot 1 only when nibbles 0 and 1, or nibbles
                        // 2 and 3, are both set. Its rank must not exceed that of the current
                        // order, and a roll must pass the type's percentage in column 17.
                        if (((readyDish & 0xf) != 0 && (dishBits >> 4 & 0xf) != 0 || (dishBits >> 8 & 0xf) != 0 && (dishBits >> 12 & 0xf) != 0
                                ? 1 : 0) != 0 && countNibbles(dish) <= countNibbles(customerRecords[customer + 13])
                                && randomBelow(100) < readPackedValue(customerTypes, customerRecords[customer + 18] - 9, 17, 0)) {
                            customerRecords[customer + 13] = dish;
                            replaced = 1;
                        }
                        if (replaced == 0 && customerRecords[customer + 18] == 18) {
                            // A type-18 customer whose order was not replaced gets a packed order
                            // of kind 9, with a random variant from 1 to 4.
                            customerRecords[customer + 13] = packOrder(9, randomBelow(4) + 1);
                        }
                        tryActivate(3);
                    }
                    break;
                case 5:
                    customerRecords[c + 17] += elapsed;
                    if (customerRecords[c + 17] >= 1000) {
                        customerRecords[c] = 6;
                        customerRecords[c + 22] = remainingTime;
                        int customer = c;
                        int rating = 0;
                        int maxPatience;
                        int percentLeft;
                        // The rating comes from the percentage of patience remaining, with a
                        // threshold of at least 80 for rating 1 down to at least 10 for rating 5.
                        // Below 10% the rating stays 0 and no tip is set. If field 5 were 0 this
                        // line would divide by zero.
                        if ((percentLeft = ((maxPatience = customerRecords[customer + 5]) - customerRecords[customer + 6]) * 100 / maxPatience) >= 80) {
                            rating = 1;
                        } else if (percentLeft >= 60) {
                            rating = 2;
                        } else if (percentLeft >= 40) {
                            rating = 3;
                        } else if (percentLeft >= 20) {
                            rating = 4;
                        } else if (percentLeft >= 10) {
                            rating = 5;
                        }
                        if (rating > 0) {
                            // The tip percentage is read from type columns 8 to 12, one per
                            // rating. It is applied to the base payment in field 11, so 200 at 15%
                            // gives 30 in field 12.
                            int tipPercent = readPackedValue(customerTypes, customerRecords[customer + 18] - 9, 8 + (rating - 1), 0);
                            customerRecords[customer + 12] = customerRecords[customer + 11] * tipPercent / 100;
                        }
                        spawnCustomerParticles(c, false);
                    }
                    break;
                case 7:
                    {
                        tryActivate(8);
                        if (randomBelow(45) == 1) {
                            int customer = c;
                            // The position is packed with x in the high 16 bits and y in the low
                            // 16 bits. Multiplying by 181 and shifting right by 8 scales an offset
                            // by about 0.707, for example 50 becomes 35.
                            int x = (customerRecords[customer + 23] >> 16) + ((isPortrait() ? 20 : 50) * 181 >> 8);
                            int y = (short) customerRecords[customer + 23] + ((isPortrait() ? 20 : -20) * 181 >> 8);
                            int tip = tipLevel(customer);
                            int effect = addAnimNode(13, 600,
                                    x + randomBelow(21) - 10 << 16 & ~0xffff | y + randomBelow(tip * 10) - (tip * 7 * 181 >> 8) & 0xffff,
                                    0, 0);
                            if (isPortrait()) {
                                insertNode(effect, 10001);
                                // On low resolution the effect takes fixed depth 10001 and the
                                // setEffectDepth(0) below is skipped.
                                break;
                            }
                            insertNode(effect, 0);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static void drawCustomer(int c, int x, int y) {
        if (customerRecords[c] != -1 && customerRecords[c] != -2) {
            int state;
            // A customer in state 6 whose field 20 is 0 is not drawn.
            if ((state = customerRecords[c]) == 6 && customerRecords[c + 20] == 0) {
                return;
            }
            if (state >= 1 && state < 6) {
                // States 2 to 5 are drawn seated, with the extra sprite 29 pixels below. The
                // companion, when there is one, is drawn first so the main customer appears over
                // it.
                boolean seated = state >= 2;
                if (customerRecords[c + 19] > 0) {
                    drawCustomerSprite(customerRecords[c + 21], x + ((isPortrait() ? -4 : -11) * 181 >> 8), y + ((isPortrait() ? -10 : -3) * 181 >> 8), seated);
                }
                drawCustomerSprite(customerRecords[c + 20], x, y, seated);
            }
            return;
        }
    }

    private static void drawCustomerSprite(int sprite, int x, int y, boolean seated) {
        if (sprite != -1) {
            if (seated) {
                drawFrame(1008, x, y + 29, 3, 0);
            }
            drawSprite(sprite, x, y, 3, 0);
            // Sprites 1520 to 1522 get an overlay frame from 1527 to 1530 that advances every 256
            // clock units.
            if (sprite >= 1520 && sprite <= 1522) {
                // 附加动画帧，循环 4 帧
                int frame;
                drawSprite(frame = 1527 + (elapsedTicks >> 8) % 4, x, y, 3, 0);
            }
        }
    }

    private static void drawCustomerStatus(int c, int x, int y) {
        if (customerRecords[c] != -1 && customerRecords[c] != -2) {
            int customer = c;
            int orderCount = 0;
            for (int field = 13; field <= 15; field++) {
                if (customerRecords[customer + field] != 0) {
                    orderCount++;
                }
            }
            // Two order icons are laid out only with exactly two orders, a customer type other
            // than 18, and either a state past 3 or a companion.
            boolean twoOrders = orderCount == 2 && customerRecords[customer + 18] != 18 && (customerRecords[customer] > 3 || customerRecords[customer + 19] > 0);
            int state;
            if ((state = customerRecords[c]) == 1) {
                return;
            }
            if (state == 7) {
                int tip;
                if ((tip = tipLevel(c)) >= 1) {
                    drawFrame(1284, x + ((isPortrait() ? 20 : 50) * 181 >> 8), y + ((isPortrait() ? 20 : -20) * 181 >> 8), 3, 0);
                }
                if (tip >= 2) {
                    drawFrame(1284, x + ((isPortrait() ? 20 : 50) * 181 >> 8) + 2, y + ((isPortrait() ? 20 : -20) * 181 >> 8) + 2, 3, 0);
                }
                if (tip >= 3) {
                    drawFrame(1284, x + ((isPortrait() ? 20 : 50) * 181 >> 8) - 2, y + ((isPortrait() ? 20 : -20) * 181 >> 8) + 4, 3, 0);
                }
                return;
            }
            if (state == 5) {
                int iconX = x + ((isPortrait() ? 15 : 40) * 181 >> 8);
                int iconY = y + ((isPortrait() ? 3 : -20) * 181 >> 8);
                // Eating progress maps field 17, clamped to 0..999, onto steps 0 to 8. Sprite 1376
                // marks step 1, and steps 2 to 8 use sprites 1377 to 1383.
                int progress = clamp(customerRecords[c + 17], 0, 999) * 9 / 1000;
                drawFrame(1375, iconX, iconY, 3, 0);
                if (progress >= 1) {
                    drawFrame(1376, iconX, iconY, 3, 0);
                }
                if (progress >= 2) {
                    drawFrame(progress + 1377 - 2, iconX, iconY, 3, 0);
                }
                return;
            }
            int barX;
            int barY;
            if (customerRecords[c + 16] == 2) {
                barX = x + ((isPortrait() ? 16 : 43) * 181 >> 8);
                barY = y + ((isPortrait() ? 7 : -23) * 181 >> 8);
            } else {
                barX = x + ((isPortrait() ? 16 : 43) * 181 >> 8);
                barY = y + ((isPortrait() ? 12 : -23) * 181 >> 8);
            }
            if (state != 7 && state != 6) {
                // 耐心条
                int barSprite = -1;
                boolean lowRes;
                if (lowRes = isPortrait()) {
                    barSprite = twoOrders ? 1286 : 1282;
                }
                // Fill is elapsed patience as a fraction scaled to 1024. The filled part is always
                // at least a tenth of the bar height, and the remaining 90% is scaled by fill.
                int fill = (customerRecords[c + 6] << 10) / customerRecords[c + 5];
                int barWidth = getFrameWidth(barSprite);
                int barHeight;
                int filledHeight = (barHeight = getFrameHeight(barSprite)) / 10 + (fill * barHeight * 9 / 10 >> 10);
                int topY;
                int splitY = (topY = barY - (barHeight >> 1)) + barHeight - filledHeight;
                // The bar is drawn in two pieces: the empty top from barSprite, and the filled
                // bottom from barSprite+1 starting at the split row.
                drawClipped(barSprite, barX, topY, 17, barWidth, barHeight - filledHeight, 0, 0);
                drawClipped(barSprite + 1, barX, splitY, 17, barWidth, filledHeight, 0, barHeight - filledHeight);
                int dotSpacing = getFrameHeight(1289) - 2;
                int elapsedPatience = customerRecords[c + 6];
                int maxPatience = customerRecords[c + 5];
                int halfWidth = getFrameWidth(barSprite) >> 1;
                int dotShift = twoOrders && lowRes ? -8 : 0;
                for (int dot = 1; dot <= 5; dot++) {
                    int dotY = dotSpacing * (dot - 3);
                    int dotX;
                    if (dot != 1 && dot != 5) {
                        if (dot != 2 && dot != 4) {
                            dotX = halfWidth;
                        } else {
                            dotX = halfWidth - 1;
                        }
                    } else {
                        dotX = halfWidth - 3;
                    }
                    // Each of the 5 dots stands for a fifth of the maximum patience. A dot blinks
                    // for 2000 units after it is crossed, and the last dot also blinks during the
                    // final 2000.
                    int dotSprite = elapsedPatience > maxPatience / 5 * dot ? 1288 : 1289;
                    if (elapsedPatience > maxPatience / 5 * dot && elapsedPatience - maxPatience / 5 * dot < 2000 || maxPatience - elapsedPatience <= 2000 && dot == 5) {
                        if ((elapsedTicks >> 8) % 2 == 1) {
                            dotSprite = 1289;
                        } else {
                            dotSprite = 1288;
                        }
                    }
                    drawFrame(dotSprite, barX + dotX, barY + dotY + dotShift, 3, 0);
                }
            }
            if (state == 2) {
                if (!twoOrders) {
                    drawFrame(1285, barX, barY, 3, 0);
                    return;
                }
                drawFrame(1285, stepOffset(barX, 1, twoOrders), barY + (isPortrait() ? -9 : 0), 3, 0);
                drawFrame(1285, stepOffset(barX, 2, twoOrders), barY + (isPortrait() ? 13 : 0), 3, 0);
                return;
            }
            if (state == 3) {
                int frame = (customerRecords[c + 17] >> 9) % 3;
                if (twoOrders) {
                    drawFrame(frame + 1398, stepOffset(barX, 1, twoOrders), barY + (isPortrait() ? -9 : 0), 3, 0);
                    drawFrame(frame + 1398, stepOffset(barX, 2, twoOrders), barY + (isPortrait() ? 13 : 0), 3, 0);
                    return;
                }
                drawFrame(frame + 1398, barX, barY, 3, 0);
            } else if (state == 4) {
                // The stored change time minus the current game time is used, so dishes animate in
                // only while that difference lies strictly between 0 and 800.
                int sinceChange = customerRecords[c + 22] - remainingTime;
                int firstOrder = customerRecords[c + 13];
                int firstX = stepOffset(barX, 1, twoOrders);
                int firstY = stackHeight(firstOrder, barY, 1, twoOrders);
                if (sinceChange < 800 && sinceChange > 0) {
                    drawDishAppearing(firstOrder, firstX, firstY, sinceChange);
                } else {
                    drawDish(firstOrder, firstX, firstY);
                }
                int secondOrder = customerRecords[c + 14];
                int secondX = stepOffset(barX, 2, twoOrders);
                int secondY = stackHeight(secondOrder, barY, 2, twoOrders);
                if (sinceChange < 800 && sinceChange > 0) {
                    drawDishAppearing(secondOrder, secondX, secondY, sinceChange);
                } else {
                    drawDish(secondOrder, secondX, secondY);
                }
                // The value 536870912 (1 << 29) is the same marker that finishStation stores for
                // type-5 stations, and it draws sprite 1274 in the second slot.
                if (customerRecords[c + 15] == 536870912) {
                    drawFrame(1274, stepOffset(barX, 2, twoOrders), stackHeight(1, barY, 2, twoOrders), 3, 0);
                }
            }
            return;
        }
    }

    private static int countCustomers() {
        int count = 0;
        for (int c = 0; c < 288; c += 24) {
            if (customerRecords[c] != -2 && customerRecords[c] != -1) {
                count++;
            }
        }
        return count;
    }

    /** 减少已等待时间（恢复耐心），并按升级加成放大 */
    private static void restorePatience(int c, int column) {
        // The table value is converted to milliseconds, then raised by the bonus percentage from
        // the same column, so 5 with a bonus of 20 gives 6000. The result never goes below zero.
        int amount = readPackedValue(customerTypes, customerRecords[c + 18] - 9, column, 0) * 1000;
        int bonus;
        if ((bonus = readPackedValue(bonusTable, readPackedValue(configData, stageIndex, profileNumber == 1 ? 52 : 53, 0), column - 2 + 2, 0)) > 0) {
            amount = amount * (bonus + 100) / 100;
        }
        customerRecords[c + 6] = max(0, customerRecords[c + 6] - amount);
    }

    /** 剩余耐心，范围 0..4096 */
    private static int patienceLevel(int c) {
        int maxPatience;
        if ((maxPatience = customerRecords[c + 5]) > 0) {
            // Level 4096 means no patience has been used. A maximum of 0 or less returns 0 to
            // avoid dividing by zero.
            return 4096 * (maxPatience - customerRecords[c + 6]) / maxPatience;
        }
        return 0;
    }

    private static void spawnParticle(int delay, int x, int y, boolean flag) {
        // The particle lives for its delay plus 800. Its depth sorts by y, offset by 100000, or is
        // fixed at 9999 on low resolution.
        int effect = addAnimNode(12, delay + 800, x << 16 & ~0xffff | y & 0xffff, delay, flag ? 1 : 0);
        if (isPortrait()) {
            insertNode(effect, 9999);
            return;
        }
        insertNode(effect, y + 100000);
    }

    private static void spawnCustomerParticles(int c, boolean flag) {
        int x = customerRecords[c + 23] >> 16;
        short y = (short) customerRecords[c + 23];
        // Three particles are spread 21 pixels apart vertically, plus three more for a companion.
        // One extra particle at the tip position is added only when flag is false.
        spawnParticle(randomBelow(500), x, y - 21, flag);
        spawnParticle(randomBelow(500), x, y, flag);
        spawnParticle(randomBelow(500), x, y + 21, flag);
        if (customerRecords[c + 19] > 0) {
            spawnParticle(randomBelow(500), x + ((isPortrait() ? -4 : -11) * 181 >> 8), y + ((isPortrait() ? -10 : -3) * 181 >> 8) - 21, flag);
            spawnParticle(randomBelow(500), x + ((isPortrait() ? -4 : -11) * 181 >> 8), y + ((isPortrait() ? -10 : -3) * 181 >> 8), flag);
            spawnParticle(randomBelow(500), x + ((isPortrait() ? -4 : -11) * 181 >> 8), y + ((isPortrait() ? -10 : -3) * 181 >> 8) + 21, flag);
        }
        if (!flag) {
            spawnParticle(0, x + ((isPortrait() ? 20 : 50) * 181 >> 8), y + ((isPortrait() ? 20 : -20) * 181 >> 8), false);
        }
    }

    private static int tipLevel(int c) {
        int total;
        // Tip level counts the base payment plus the tip: above 60 gives 3 coins, above 30 gives
        // 2, above 0 gives 1.
        if ((total = customerRecords[c + 11] + customerRecords[c + 12]) > 60) {
            return 3;
        }
        if (total > 30) {
            return 2;
        }
        if (total > 0) {
            return 1;
        }
        return 0;
    }

    private static void clearStations() {
        for (int s = 0; s < 216; s += 18) {
            stationRecords[s] = -1;
        }
    }

    private static int stationSpecIndex(int type, int level) {
        int index = 0;
        if (type >= 1 && type <= 3) {
            // Types 1 to 3 use three levels each, and types 4 to 7 use two levels, starting at 27.
            // Each spec entry is 3 bytes. Any other type maps to 0.
            index = ((type - 1) * 3 + level) * 3;
        } else if (type >= 4 && type <= 7) {
            index = 27 + ((type - 4 << 1) + level) * 3;
        }
        return index;
    }

    private static int addStation(int type, int level, int x, int y) {
        int sameTypeCount = 0;
        for (int s = 0; s < 216; s += 18) {
            // Only stations already seen in state 0 before the free slot is reached are counted,
            // and that count is stored as the index among stations of the same type.
            if (stationRecords[s] == 0 && type == stationRecords[s + 1]) {
                sameTypeCount++;
            }
            if (stationRecords[s] == -1) {
                for (int field = 0; field < 18; field++) {
                    stationRecords[s + field] = 0;
                }
                stationRecords[s] = 0;
                stationRecords[s + 1] = type;
                stationRecords[s + 2] = 1;
                stationRecords[s + 3] = 1000;
                // The cooking time is taken from spec byte 1 in seconds and converted to
                // milliseconds. This overrides the default of 1000 set just above.
                stationRecords[s + 3] = stationSpecs[stationSpecIndex(type, level) + 1] * 1000;
                stationRecords[s + 5] = x;
                stationRecords[s + 6] = y;
                stationRecords[s + 7] = level;
                stationRecords[s + 8] = sameTypeCount;
                if (type == 7) {
                    stationRecords[s + 10] = stationSpecs[stationSpecIndex(type, level) + 2] * 1000;
                }
                // Type 6 starts in state 1 right away, except on stage 2023.
                if (type == 6 && peekHistory() != 2023) {
                    stationRecords[s] = 1;
                    playStationSound(type, 1);
                }
                return s;
            }
        }
        return -1;
    }

    private static int stationCapacity(int type) {
        int capacity = 1;
        if (type >= 1 && type <= 3 || type == 10) {
            capacity = 2;
        }
        return capacity;
    }

    private static void updateStations(int elapsed) {
        for (int s = 0; s < 216; s += 18) {
            if (stationRecords[s] == 1) {
                // Progress advances by elapsed time multiplied by the speed in field 2. With fast
                // cooking, anything except type 7 finishes once progress passes 200.
                stationRecords[s + 4] += elapsed * stationRecords[s + 2];
                if (comboBonusOn && stationRecords[s + 1] != 7 && stationRecords[s + 4] > 200) {
                    finishStation(s);
                }
                // This test runs even after the fast finish above, so one tick can call
                // finishStation twice.
                if (stationRecords[s + 4] >= stationRecords[s + 3]) {
                    finishStation(s);
                }
            }
            if (stationRecords[s] == 4) {
                stationRecords[s + 9] += elapsed;
                if (stationRecords[s + 9] >= stationRecords[s + 10]) {
                    finishStation(s);
                }
            }
        }
    }

    private static void finishStation(int s) {
        switch (stationRecords[s + 1]) {
            case 1:
            case 2:
            case 3:
                stationRecords[s + 12] = stationRecords[s + 14];
                stationRecords[s + 13] = 1;
                break;
            default:
                break;
        }
        stationRecords[s + 4] = 0;
        int type;
        // Type 7 cycles from state 1 to 4 to 0 instead of going to state 3.
        if ((type = stationRecords[s + 1]) == 7) {
            if (stationRecords[s] == 1) {
                stationRecords[s] = 4;
            } else if (stationRecords[s] == 4) {
                stationRecords[s + 9] = 0;
                stationRecords[s] = 0;
            }
        } else {
            stationRecords[s] = 3;
            playStationSound(type, 3);
            tryActivate(5);
            tryActivate(6);
            tryActivate(7);
        }
        // These type overrides run after the state change above, so type 5 always ends in state 3
        // holding the marker dish.
        if (type == 5) {
            stationRecords[s] = 3;
            stationRecords[s + 12] = 536870912;
            stationRecords[s + 13] = 1;
        }
        if (type == 6) {
            // Type-6 stations above level 0 yield 3 portions, and otherwise 2.
            int portions = stationRecords[s + 7] > 0 ? 3 : 2;
            stationRecords[s + 13] = portions;
        }
        int station = s;
        int stationType;
        if ((stationType = stationRecords[station + 1]) == 3) {
            spawnParticles(stationRecords[station + 5] - 7, stationRecords[station + 6] - 9 - 4, stationRecords[station + 11] + 1, 14, 9, 0, 0, 0);
        }
    }

    private static void drawNode(int slot, int x, int y,
                                  boolean flash, boolean extraLevel,
                                  boolean bonusOn, boolean showLabel) {
        if (stationRecords[slot] == -1) {
            return;
        }
        int nodeType = stationRecords[slot + 1];
        int nodeLevel = stationRecords[slot + 7] + (bonusOn ? 1 : 0);
        int owner = stationRecords[slot];
        int subLevel = stationRecords[slot + 8];
        if (extraLevel) {
            nodeLevel++;
        }
        if (nodeType == 1 && bonusFlag == 1 && flash) {
            drawSprite(1143, x, y + 23, 3, 0);
            drawSprite(1185, x, y + 23, 3, 0);
        }
        int flashThreshold = 1500;
        if (nodeType == 1) {
            if (nodeLevel == 1) {
                flashThreshold = 800;
            } else if (nodeLevel == 2) {
                flashThreshold = 400;
            }
        }
        int ammo = stationRecords[slot + 13];
        int isPlayer = (owner == 1) ? 1 : 0;
        int extraVal = stationRecords[slot + 12];
        int hp = stationRecords[slot + 3];
        int maxHp = stationRecords[slot + 4];
        int damageTaken = hp - maxHp;
        int bobOffset = 0;
        if (isPlayer != 0
                && ((nodeType == 1 && damageTaken > flashThreshold)
                || nodeType == 7 || nodeType == 5)) {
            int divisor = (nodeType == 7) ? 2 : 4;
            // Bob offset samples a 512-entry sine table indexed by elapsed time; the shift is 4
            // for type 7 and 2 for the others, so type 7 bobs four times faster. The sine is
            // scaled down by 2^11 and then by 181/256 (about 0.707).
            bobOffset = (sineTable[(maxHp << divisor) >> 3 & 511] >> 11)
                    * 181 >> 8;
        }
        if (nodeType >= 1 && nodeType <= 3) {
            if (nodeType == 1) {
                drawSprite(nodeLevel + 1175, x, y, 3, 0);
                if (subLevel > 0) {
                    drawSprite(1185, x, y, 3, 0);
                }
            }
            drawSprite(1144 + (nodeType - 1) * 3 + nodeLevel, x, y + bobOffset,
                    3, 0);
            if (nodeType == 1) {
                int turretX = x;
                int turretY = y + bobOffset;
                int barX = x;
                int barY = y + bobOffset;
                if (isPlayer != 0) {
                    if (damageTaken < flashThreshold) {
                        // Damage and remainder are scaled by 256 before dividing by the threshold,
                        // so the fraction keeps eight bits of precision before the final >> 8. For
                        // example, damageTaken 400 with threshold 800 gives 102400 * -5 / 800 >> 8
                        // = -2.
                        int fx = damageTaken << 8;
                        int fy = (flashThreshold - damageTaken) << 8;
                        turretX -= fx * -5 / flashThreshold >> 8;
                        turretY -= fx * 4 / flashThreshold >> 8;
                        barX += fy * -5 / flashThreshold >> 8;
                        barY += fy * 4 / flashThreshold >> 8;
                        extraVal = stationRecords[slot + 14];
                    } else {
                        drawSprite(1184, barX, y + bobOffset, 3, 0);
                    }
                } else {
                    barX -= 5;
                    barY += 4;
                }
                // The current clip is saved into scratchRect[0..3] and restored after the clipped
                // turret draw, so later drawing in this frame keeps the caller's clip.
                if (extraVal > 0) {
                    scratchRect[0] = clipX;
                    scratchRect[1] = clipY;
                    scratchRect[2] = clipW;
                    scratchRect[3] = clipH;
                    int denominatorImg = nodeLevel + 1178;
                    // Packed x/y offset of the frame (entries of five shorts), 0 when the frame has none
                    int packedWH = 0;
                    int tableLen = frameOverrides.length;
                    // frameOffsets holds records of five shorts: frame id, x offset, y offset,
                    // width, height. The scan stops at the first match; packedWH stays 0 when the
                    // frame has no record.
                    for (int fi = 0; fi < tableLen; fi += 5) {
                        if (frameOverrides[fi] == denominatorImg) {
                            // X goes in the high 16 bits and y in the low 16 bits. The signed
                            // unpacking below (>> 16 and the short cast) recovers negative
                            // offsets.
                            packedWH = frameOverrides[fi + 1] << 16 & -65536
                                    | frameOverrides[fi + 2] & 65535;
                            break;
                        }
                    }
                    int denomX = frameSize(1143) >> 16;
                    short denomY = (short) frameSize(1144);
                    int clipBottom = alignX(x, denomX, 3) + (packedWH >> 16);
                    int clipTop = alignY(y, denomY, 3) + (short) packedWH;
                    int clipRight = clipBottom + (getFrameWidth(denominatorImg) - 2);
                    int left = 0;
                    int yy = clipTop;
                    // Everything above clipTop is clipped away, so the turret sprite only shows
                    // below the top edge of frame denominatorImg. The height 208 - clipTop reaches
                    // the bottom of the 176x208 screen.
                    setClip(left, yy, clipRight, 208 - clipTop);
                    drawSprite(nodeLevel + 1181, turretX, turretY, 3, 0);
                    drawBadgeAt(nodeType, extraVal, barX, barY, -1);
                    setClip(scratchRect[0],
                            scratchRect[1],
                            scratchRect[2],
                            scratchRect[3]);
                    drawFrame(denominatorImg, clipBottom, clipTop, 20, 0);
                    // Zeroing extraVal keeps the enemy branch at the end of the method from
                    // drawing the badge a second time.
                    extraVal = 0;
                }
            }
        } else if (nodeType >= 4 && nodeType <= 7) {
            if (nodeType >= 5 && nodeType <= 7) {
                drawSprite((nodeType - 5 << 1) + 1165 + nodeLevel, x, y, 3, 0);
            }
            drawSprite((nodeType - 5 << 1) + 1155 + nodeLevel, x, y + bobOffset,
                    3, 0);
            if (nodeType == 5 && owner == 3) {
                drawSprite(1274, x, y, 3, 0);
            } else if (nodeType == 6) {
                if (isPlayer != 0) {
                    drawSprite(nodeLevel + 1171, x, y, 3, 0);
                } else if (ammo > 0) {
                    int droneX = x - 5;
                    int droneY = y + 5;
                    drawSprite(nodeLevel + 1173, x, y, 3, 0);
                    drawFrame(1273, droneX, droneY, 3, 0);
                    droneY += 3;
                    if (ammo > 1) {
                        drawFrame(1273, droneX - 3, droneY, 3, 0);
                    }
                    if (ammo > 2) {
                        drawFrame(1273, droneX + 3, droneY, 3, 0);
                    }
                }
            } else if (nodeType == 7 && stationRecords[slot] == 4) {
                drawSprite(nodeLevel + 1278, x, y, 3, 0);
                drawHealthBar(slot, x, y);
            }
        } else if (nodeType == 8) {
            int hqSprite = (!itemDiscarded) ? 1161 : 1164;
            drawSprite(hqSprite, x, y, 3, 0);
        } else if (nodeType == 10) {
            drawSprite(nodeLevel + 1275, x, y, 3, 0);
        }
        if (isPlayer != 0) {
            if (nodeType == 1 || nodeType == 6) {
                // The animation frame advances every 128 ticks of maxHp and cycles through 13
                // frames starting at 1026.
                int eyeFrame = (maxHp >> 7) % 13 + 1026;
                drawFrame(eyeFrame, x, y, 3, 0);
            } else if (nodeType == 2 || nodeType == 3) {
                int numBits = countNibbles(stationRecords[slot + 14]);
                int officerVal = stationRecords[slot + 14];
                // With two or four bits set, one nibble (bits 4-7 or 12-15) is subtracted before
                // the badge is drawn. drawHealthBar reads its level from that same nibble.
                if (numBits == 2) {
                    officerVal -= (stationRecords[slot + 14] >> 4 & 15) << 4;
                } else if (numBits == 4) {
                    officerVal -= (stationRecords[slot + 14] >> 12 & 15) << 12;
                }
                drawBadgeAt(nodeType, officerVal, x, y, -1);
                int bladeFrame = (maxHp >> 7) % 4 + 1384;
                drawFrame(bladeFrame, x, y - 14, 3, 0);
            } else if (nodeType == 5) {
                int rotorCX = x;
                int rotorCY = y;
                // Move to the top-left corner of frame 1274 using its offset entry
                int shadowLen = frameOverrides.length;
                for (int fi = 0; fi < shadowLen; fi += 5) {
                    if (frameOverrides[fi] == 1274) {
                        int fx0 = rotorCX + frameOverrides[fi + 1];
                        int fy0 = rotorCY + frameOverrides[fi + 2];
                        fx0 -= frameOverrides[fi + 3] / 2;
                        fy0 -= frameOverrides[fi + 4] / 2;
                        rotorCX = fx0;
                        rotorCY = fy0;
                        break;
                    }
                }
                // This packs the same way as the offset table above so the coordinates can be
                // unpacked as a signed x and a short y. Each coordinate must fit in 16 bits.
                int rotorPacked = rotorCX << 16 & -65536 | rotorCY & 65535;
                int rotorSx = rotorPacked >> 16;
                short rotorSy = (short) rotorPacked;
                int bladeFrame = (maxHp >> 8) % 4 + 1405;
                drawFrame(bladeFrame, x, y, 20, 0);
                // Dividing by hp throws ArithmeticException when hp is 0. The fill height is
                // (maxHp/hp)*10 pixels, for example 100/200 gives 5.
                int hpFill = maxHp * 10 / hp;
                // The clip is reset to the full 176x208 screen afterwards, not restored to the
                // previous clip.
                setClip(0, rotorSy + 8 - hpFill, 176, hpFill);
                drawFrame(1274, rotorSx, rotorSy, 20, 0);
                setClip(0, 0, 176, 208);
            }
            if (showLabel) {
                drawHealthBar(slot, x, y);
            }
        } else if (extraVal > 0) {
            drawBadgeAt(nodeType, extraVal, x, y, -1);
        }
    }

    /**
     * Only unit types 1 to 4 get a badge; other types, or level 0 or below, draw nothing.
     */
    private static void drawBadgeAt(int unitType, int level, int x, int y, int frameOverride) {
        if (level > 0) {
            if (unitType == 1) {
                y -= 3;
            } else if (unitType == 2) {
                y -= 3;
            } else if (unitType == 3) {
                y -= 2;
            } else {
                if (unitType != 4) {
                    return;
                }
                y -= 3;
            }
            drawDish(level, x, y);
        }
    }

    private static boolean hasActiveBonus() {
        // stationRecords holds 12 records of 18 ints: [0] owner (-1 for an empty slot) and [1] type.
        // The method returns true if any slot holds a type-7 node owned by 1.
        for (int i = 0; i < 216; i += 18) {
            if (stationRecords[i + 1] == 7 && stationRecords[i] == 1) {
                return true;
            }
        }
        return false;
    }

    private static void drawHealthBar(int slot, int x, int y) {
        int unitType = stationRecords[slot + 1];
        int frame;
        if (stationRecords[slot + 1] == 7 && stationRecords[slot] == 4) {
            // The bar uses eight steps, so frame is 0 to 8 when the numerator does not exceed the
            // denominator. A zero denominator throws.
            frame = 8 * stationRecords[slot + 9]
                    / stationRecords[slot + 10];
        } else {
            frame = 8 * stationRecords[slot + 4]
                    / stationRecords[slot + 3];
        }
        int healthBarFrame = 1410;
        if (unitType == 1) {
            // Each officer level owns a block of 8 bar frames; the level is taken from the low
            // nibble of slot+14 and starts at 1.
            healthBarFrame = 1456 + ((stationRecords[slot + 14] & 15) - 1 << 3);
        } else if (unitType == 2) {
            int numBits = countNibbles(stationRecords[slot + 14]);
            int officerVal = (numBits == 4)
                    ? (stationRecords[slot + 14] >> 12 & 15)
                    : (stationRecords[slot + 14] >> 4 & 15);
            healthBarFrame = 1418 + (officerVal - 1 << 3);
            y -= 7;
        } else if (unitType == 3) {
            y -= 7;
        }
        drawFrame(1409, x, y, 3, 0);
        drawFrame(healthBarFrame + frame, x, y, 3, 0);
    }

    private static void startLevel(int i, boolean firstLevel, int savedLevel, int savedBonus) {
        clearBuffers();
        fillArray(cellTypes, 0);
        fillArray(thrownItems, 0);
        addStageNodes();
        shiftPhase = 7;
        resetSelection();
        refreshStationEntries();
        // remainingTime and customerCount are reset here before loadLevelData, which sets levelCount
        // and the per-unit tables.
        remainingTime = 10000000;
        customerCount = 20;
        thrownCount = 0;
        pathIndex = 0;
        servedCount = 0;
        earlierServed = 0;
        laneLevel = 0;
        scoreBonus = 0;
        roundLost = false;
        finishTimer = 0;
        if (firstLevel) {
            int levelIndex = i;
            // Difficulty 2 uses the second set of five level layouts, so levels 0 to 4 map to
            // layouts 5 to 9.
            if (profileNumber == 2) {
                levelIndex += 5;
            }
            loadLevelData(levelIndex);
        } else {
            // Any start other than the first loads layout 10 and then restores the saved level and
            // bonus. That restore must follow the load, because the load resets them to 0.
            loadLevelData(10);
            laneLevel = savedLevel;
            scoreBonus = savedBonus;
        }
        fillCellColors(cellTypes);
        clearEnemies();
        layoutCells();
        chefState[0] = 44;
        chefState[1] = -18;
        selectEntry(0);
        cursorRow = 0;
        playTime = 0;
        appliedActions = 0;
        initSlots();
        roundIntroShown = false;
        menuLocked = false;
        initAllTiles();
        queueScroll = 0;
        queueScrollTarget = 0;
    }

    private static void loadLevelData(int levelIndex) {
        int idx = 0;
        int count = 0;
        int unitIdx = 0;

        // Levels are separated by -20 markers
        while (count < levelIndex) {
            if (levelBlob[idx] == -20) {
                count++;
            }
            idx++;
        }

        int ptr = idx;
        do {
            // A -10 byte ends a unit's record and moves to the next unit index. Otherwise four
            // header bytes come next (path length, spawn count, cost, chance), followed by 3-byte
            // type entries ended by -1.
            if (levelBlob[ptr] == -10) {
                unitIdx++;
                ptr++;
            } else {
                pathLengths[unitIdx] = levelBlob[ptr];
                levelSpawnCount[unitIdx] = levelBlob[ptr + 1];
                pushBackDivisors[unitIdx] = levelBlob[ptr + 2];
                chanceTable[unitIdx] = levelBlob[ptr + 3];
                ptr += 4;
                int typeIdx = 0;
                while (true) {
                    int flags = levelBlob[ptr];
                    // Each unit has four type slots (unitIdx << 2). More than four entries would
                    // spill into the next unit's slots.
                    levelCustomerTypes[(unitIdx << 2) + typeIdx] = flags;
                    int enemyType = levelBlob[ptr + 1];
                    levelTypeWeights[(unitIdx << 2) + typeIdx] = enemyType;
                    int costVal = levelBlob[ptr + 2];
                    // Costs are stored in the blob as thousands, so a byte of 3 becomes 3000.
                    levelWalkTimes[(unitIdx << 2) + typeIdx] = costVal * 1000;
                    ptr += 3;
                    if (levelBlob[ptr] == -1) {
                        break;
                    }
                    typeIdx++;
                }
                // typeIdx counts the entries already written minus one, so add one to get the
                // number of types.
                levelUnitTypes[unitIdx] = typeIdx + 1;
                ptr++;
            }
        } while (levelBlob[ptr] != -20);

        // levelCount equals the number of -10 separators seen before the closing -20.
        levelCount = unitIdx;
    }

    private static int getUnitY(int index) {
        int y = thrownItems[index + 1];
        int baseY = thrownItems[index] >> 12;
        // Past x = 118 the unit dips along a quarter sine wave over the next 14 pixels. The angle
        // is clamped at 1024 (a quarter of a 4096 turn), so the offset stops at full amplitude.
        if (baseY > 118) {
            int angle = 4096 * (baseY - 118) / 14;
            angle = clamp(angle, 0, 1024);
            y += sineTable[(angle >> 3) & 511] * 42;
        }
        return y;
    }

    private static int gridX(int cellIndex) {
        int row = cellIndex / 6;
        int col = cellIndex - row * 6;
        int x = col * 21;
        // Hex grid with six cells per row: odd rows shift right by 10 pixels extra. For example,
        // cell 7 is row 1, col 1, x = 21 + 31 = 52.
        if (row % 2 == 1) {
            x += 31;
        } else {
            x += 21;
        }
        return x;
    }

    private static int gridY(int cellIndex) {
        // Rows climb upward 14 pixels each starting at -52; cell 12 gives -80.
        return -52 - cellIndex / 6 * 14;
    }

    private static void playCellAnim(int cellIndex, int subIndex) {
        // Cell types start at 9; this index is only valid for types of 9 and above, unlike
        // initTile, which checks for that.
        int tileType = cellTypes[cellIndex] - 9;
        int offset = (atlasOffsets[tileType] + subIndex * 5);
        short subZ = atlasIndex[offset + 2];
        addAnimNode(17, atlasIndex[offset + 4], cellIndex, subIndex, subZ);
    }

    private static void initAllTiles() {
        for (int i = 0; i < 100; i++) {
            initTile(i);
        }
    }

    private static void initTile(int cellIndex) {
        int tileType = cellTypes[cellIndex] - 9;
        if (tileType >= 0) {
            int offsetPos = (atlasOffsets[tileType]);
            animFrames[cellIndex] = atlasIndex[offsetPos];
        }
        freeMatching(4355, cellIndex, true);
    }

    private static void drawQueue() {
        // Cells are drawn from the far end of the path back to pathIndex, so nearer cells overlap
        // farther ones. Frames 0 and 1 are skipped.
        for (int i = pathLengths[laneLevel] - 1; i >= pathIndex; i--) {
            if (animFrames[i] > 1) {
                drawSprite(animFrames[i], gridX(i), gridY(i) + 104 + (queueScroll >> 12), 3, 0);
            }
        }
        fillFrameArea(1007, 0, 0, 176, 86);
    }

    private static void drawUnits(int y, int playerOnly) {
        tileRegion(1690, 0, y, 118, 41);
        drawFrame(1691, 118, y, 20, 0);
        int filter = playerOnly;
        if (thrownItems.length != 0) {
            // thrownItems holds 10 records of 7 ints: [0] x and [1] y in 20.12 fixed point, [4]
            // type (999999 has no badge), [5] row.
            for (int i = 0; i < 70; i += 7) {
                if (thrownItems[i + 4] > 0 && thrownItems[i + 5] == filter) {
                    int unitY = getUnitY(i);
                    drawFrame(998, thrownItems[i] >> 12, unitY >> 12, 3, 0);
                    if (thrownItems[i + 4] != 999999) {
                        drawDish(thrownItems[i + 4], thrownItems[i] >> 12, thrownItems[i + 1] >> 12);
                    }
                }
            }
        }
    }

    private static void layoutCells() {
        for (int i = 0; i < 216; i += 18) {
            if (stationRecords[i] != -1) {
                stationRecords[i + 3] = 200;
                // Alternate slots are offset 7 pixels in x; each slot's row is 40 pixels below the
                // previous one.
                stationRecords[i + 5] = 160 + (i / 18 % 2) * 7;
                stationRecords[i + 6] = -18 + 40 * (i / 18);
            }
        }
        chefState[0] = 44;
        chefState[1] = -18 + 40 * cursorRow;
    }

    private static void fillCellColors(int[] array) {
        fillArray(array, 0);
        fillArray(scratchInts, 0);
        int total = pathLengths[laneLevel];
        int count = 0;
        for (int i = 0; i < levelUnitTypes[laneLevel]; i++) {
            int colorKey = levelCustomerTypes[(laneLevel << 2) + i];
            int fillVal = levelTypeWeights[(laneLevel << 2) + i];
            // A negative count is a fixed number of cells: -3 writes three cells of that color up
            // front. Non-negative values become proportional weights in scratchInts.
            while (fillVal < 0) {
                array[count++] = colorKey;
                fillVal++;
            }
            scratchInts[i << 1] = fillVal;
            scratchInts[(i << 1) + 1] = colorKey;
        }
        // The remaining cells are shared out by weight across the unit types, then the whole path
        // is shuffled so the fixed cells are no longer grouped at the front.
        allocateProportional(array, count, total - count, scratchInts, 10);
        shuffleRange(array, 0, total);
    }

    private static void addUnit(int i, int type) {
        int startY = 0;
        heldItem = 0;
        resetChefPose();
        int maxHpOrRow;
        int startX;
        if (type != 999999) {
            maxHpOrRow = i / 18;
            startX = 118;
        } else {
            // Units of type 999999 take their lane from the 24-int customerRecords record and start at
            // a progress-scaled x. slot+6 over slot+5 uses 12-bit precision, and the division
            // throws if slot+5 is 0.
            maxHpOrRow = i / 24 % 3;
            startX = (customerRecords[i + 6] << 12) / customerRecords[i + 5] * 118 >> 12;
        }
        if (maxHpOrRow == 0) {
            startY = 86;
        } else if (maxHpOrRow == 1) {
            startY = 126;
        } else if (maxHpOrRow == 2) {
            startY = 166;
        }
        // No bound check: an eleventh live unit would write past the 70-int table.
        int base = thrownCount * 7;
        thrownItems[base + 4] = type;
        thrownItems[base + 5] = maxHpOrRow;
        thrownItems[base + 3] = startY;
        thrownItems[base + 1] = startY << 12;
        thrownItems[base + 6] = elapsedTicks;
        thrownItems[base] = startX << 12;
        thrownItems[base + 2] = startX;
        thrownCount++;
    }

    /**
     * Moves the enemies along their lanes, resolves hits and arrivals,
     * spawns new units and advances to the next level once all units
     * of the current level are done.
     */
    private static void updateWorld(int delta) {
        queueScroll = clampMove(queueScroll, queueScrollTarget << 12, 256, 256);
        // Entries are 7 ints each, so the loop walks thrownItems in steps of 7 up to 7 *
        // thrownCount; index 4 holds the state, 5 the lane, 2 the start x and 6 the start tick.
        for (int slot = 0; slot < 7 * thrownCount; slot += 7) {
            boolean arrived;
            // A state of 999999 marks an entry moving right toward x 132; every other state moves
            // left toward x -15.
            if (thrownItems[slot + 4] != 999999) {
                // The position is interpolated over 1000 ticks from the start x to -15, then
                // shifted into 20.12 fixed point so later code can read the pixel x with >> 12.
                thrownItems[slot] = lerp(thrownItems[slot + 2], -15, elapsedTicks - thrownItems[slot + 6], 1000);
                thrownItems[slot] = thrownItems[slot] << 12;
                // A left-moving entry counts as arrived once its pixel x drops below zero.
                arrived = thrownItems[slot] >> 12 < 0;
                boolean hit = false;
                if (thrownItems[slot + 4] != 0) {
                    int lane = thrownItems[slot + 5];
                    int maxScan = 0;   // largest progress ratio so far
                    int targetK = -1;  // unit slot with that ratio
                    // Unit slots are 24 ints each and 12 of them fill 288 ints; j / 24 % 3 gives
                    // the lane, so each lane owns four slots.
                    for (int j = 0; j < 288; j += 24) {
                        if (customerRecords[j] != -1 && customerRecords[j] != -2 && lane == j / 24 % 3) {
                            // Progress is a 20.12 ratio of elapsed to total lane time; with index
                            // 6 at 500 and index 5 at 2000 it is 1024, which is a quarter of 4096.
                            int dist = (customerRecords[j + 6] << 12) / customerRecords[j + 5];
                            // Only walking units, state 2, can be hit, and the one furthest along
                            // its lane wins.
                            if (maxScan < dist && customerRecords[j] == 2) {
                                targetK = j;
                                maxScan = dist;
                            }
                        }
                    }
                    if (targetK != -1) {
                        // Scales the target's progress ratio onto the 118 pixel lane width; a
                        // ratio of 2048 gives x 59.
                        int x2 = (customerRecords[targetK + 6] << 12) / customerRecords[targetK + 5] * 118 >> 12;
                        if (thrownItems[slot] >> 12 <= x2) {
                            // State 5 sends the unit backwards, and index 13 holds how far it
                            // still has to retreat before it may walk again.
                            customerRecords[targetK] = 5;
                            customerRecords[targetK + 13] = customerRecords[targetK + 5] / pushBackDivisors[laneLevel];
                            spawnParticles(x2 - 88, (thrownItems[slot + 1] >> 12) - 104, 10000 + (2 - thrownItems[slot + 5] + 1) * 10, 7, 7, 0, 0, 0);
                            // A projectile that hits is marked -2 and removed in the pass below,
                            // so it never counts as arrived.
                            thrownItems[slot + 4] = -2;
                            playSound(17, 1, 1);
                            hit = true;
                        }
                    }
                }
                if (hit) {
                    addPlayTotals(0, 1);
                    arrived = false;
                }
            } else {
                // Right-moving entries take 4000 ticks to cross the full 118 pixels, scaled by the
                // distance left; starting at x 14 gives 4000 * 118 / 118 = 4000.
                int remaining = 4000 * (132 - thrownItems[slot + 2]) / 118;
                thrownItems[slot] = lerp(thrownItems[slot + 2], 132, elapsedTicks - thrownItems[slot + 6], remaining);
                thrownItems[slot] = thrownItems[slot] << 12;
                arrived = abs((thrownItems[slot] >> 12) - 132) < 7;
                // An item that passes x 118 in the cursor's row is collected: it scores 5, and its
                // state is set to 0 so it is neither treated as an arrival nor removed here.
                if (thrownItems[slot + 4] == 999999 && thrownItems[slot] >> 12 > 118 && cursorRow == thrownItems[slot + 5]) {
                    thrownItems[slot + 4] = -2;
                    thrownItems[slot + 4] = 0;
                    scoreBonus += 5;
                    playSound(16, 1, 1);
                    arrived = false;
                }
            }
            int state = thrownItems[slot + 4];
            // An arrival ends the round: a right-moving entry also queues an effect at its packed
            // x/y, and any positive state shows message 2 and raises roundLost.
            if (arrived) {
                if (state == 999999) {
                    playSound(18, 1, 1);
                    int posY = getUnitY(slot);
                    insertNode(addAnimNode(11, 500, thrownItems[slot] >> 12 << 16 & ~0xffff | posY >> 12 & 0xffff, 0, 0),
                            10000 + (thrownItems[slot + 5] + 1) * 10);
                    showMessage(2);
                    roundLost = true;
                }
                if (state != 999999 && state > 0) {
                    showMessage(2);
                    playSound(18, 1, 1);
                    roundLost = true;
                }
                thrownItems[slot + 4] = -2; // mark for removal
            }
        }
        // Release the entries marked for removal
        for (int slot = 0; slot < 7 * thrownCount; slot += 7) {
            if (thrownItems[slot + 4] == -2) {
                shiftArray(thrownItems, thrownItems.length - slot, slot, 7);
                thrownCount--;
                slot -= 7;
            }
        }
        updateChef(delta);
        playTime += delta;
        int utp = delta;
        // Walks the path cells from the last cell of the level down to pathIndex; only types 9 and
        // above have animation frames.
        for (int tl = pathLengths[laneLevel] - 1; tl >= pathIndex; tl--) {
            int ut;
            if ((ut = cellTypes[tl] - 9) >= 0) {
                int toik = atlasOffsets[ut];
                animTimers[tl] += utp;
                // About once per second an idle cell has a 1 in 10 chance each of drawing variant
                // 1 or variant 2.
                if (animTimers[tl] > 1000) {
                    animTimers[tl] = 0;
                    if (animFrames[tl] == atlasIndex[toik]) {
                        int rand = randomBelow(10);
                        if (rand == 0) playCellAnim(tl, 1);
                        else if (rand == 1) playCellAnim(tl, 2);
                    }
                }
            }
        }
        if (!roundIntroShown) {
            showMessage(1);
            roundIntroShown = true;
        }
        // Build entries are 18 ints each and three are checked here; an empty one gets two random
        // values from 1 to 4, packed as a low nibble and a high nibble at index 14.
        for (int tl = 0; tl < 54; tl += 18) {
            if (stationRecords[tl] == 0) {
                int poidata = 0 + (randomBelow(4) + 1);
                poidata += (randomBelow(4) + 1) << 4;
                stationRecords[tl] = 1;
                stationRecords[tl + 14] = poidata;
            }
        }
        // Two seconds after the round ends, control moves to screen 2033.
        if (roundLost && (finishTimer += delta) >= 2000) {
            navigate(2033, true);
        }
        refreshStationEntries();
        // Spawning waits while a message is shown and then rolls a new delay of 1000 to 1999
        // ticks.
        if (!hasMessage() && (spawnTimerAcc += delta) >= nextSpawnTime) {
            boolean canSpawn = false;
            if (findFreeSlot() != -1) canSpawn = true;
            if (pathIndex < pathLengths[laneLevel] && canSpawn) {
                int cq = levelSpawnCount[laneLevel];
                int spawned = 0;
                int fld;
                if ((fld = findFreeSlot()) != -1) {
                    // Steps by 72, which is one slot per lane group, starting at the free lane's
                    // first slot.
                    for (int aq = fld; aq < fld + cq * 3 * 24; aq += 72) {
                        for (int qwe = 0; qwe < 23; qwe++) customerRecords[aq + qwe] = 0;
                        // find the cost of the unit type on the current path cell
                        int re = 0;
                        for (int zx = 0; zx < levelUnitTypes[laneLevel]; zx++) {
                            // The unit type costs 4 ints per level in levelCustomerTypes and levelWalkTimes; a cost
                            // of 0 or a cell type of 0 leaves the slot empty.
                            if (cellTypes[pathIndex] == levelCustomerTypes[(laneLevel << 2) + zx]) {
                                re = levelWalkTimes[(laneLevel << 2) + zx];
                                break;
                            }
                        }
                        int asd = cellTypes[pathIndex];
                        if (re != 0 && asd != 0) {
                            int iq = aq / 24 % 3 * 24;
                            // Copies index 23 from the lane's first slot so every unit in the lane
                            // shares it.
                            customerRecords[aq + 23] = customerRecords[iq + 23];
                            customerRecords[aq] = 1; // spawning
                            customerRecords[aq + 18] = asd;
                            customerRecords[aq + 5] = re;
                            customerRecords[aq + 6] = 0;
                            customerRecords[aq + 19] = 0;
                            customerRecords[aq + 21] = 0;
                            customerRecords[aq + 8] = 5000;
                            customerRecords[aq + 9] = 2000;
                            customerRecords[aq + 22] = elapsedTicks;
                            customerRecords[aq + 14] = spawned + 1;
                            setCustomerFrame(aq, 0, 0, 1);
                            int roll = spawned * 200;
                            int draw3 = gridY(pathIndex) + (queueScroll >> 12);
                            addLabel(gridX(pathIndex) - 88, draw3 - 21, randomBelow(100) + roll, 1001, 1);
                            addLabel(gridX(pathIndex) - 88, draw3, randomBelow(100) + roll, 1001, 1);
                            addLabel(gridX(pathIndex) - 88, draw3 + 21, randomBelow(100) + roll, 1001, 1);
                            initTile(pathIndex);
                            int bonus = 0;
                            if (spawned == 1) {
                                if (isTowerKind(pathIndex - 1)) bonus += 9;
                            } else if (spawned == 2) {
                                if (isTowerKind(pathIndex - 2)) bonus += 9;
                                if (isTowerKind(pathIndex - 1)) bonus += 9;
                            }
                            // The start progress is an offset of 14 pixels per spawn order, plus 9
                            // for each tower cell just before it, converted to lane time over 118
                            // pixels.
                            customerRecords[aq + 6] = (14 * customerRecords[aq + 14] + bonus) * customerRecords[aq + 5] / 118;
                            pathIndex++;
                            spawned++;
                            // The camera target moves down 14 pixels every six path cells.
                            if (pathIndex > 0 && pathIndex % 6 == 0) queueScrollTarget += 14;
                        } else {
                            customerRecords[aq] = -1; // empty slot
                        }
                    }
                }
            }
            nextSpawnTime = randomBelow(1000) + 1000;
            spawnTimerAcc = 0;
        }
        // The level ends when all of its units are done; after the last level the index stays on
        // the final level and screen 2033 is pushed.
        if (servedCount >= pathLengths[laneLevel]) {
            if (++laneLevel == levelCount) {
                miniGameWon = true;
                laneLevel--;
                goToScreen(2033);
                return;
            }
            fillArray(cellTypes, 0);
            fillArray(thrownItems, 0);
            shiftPhase = 7;
            resetSelection();
            refreshStationEntries();
            remainingTime = 10000000;
            earlierServed += servedCount;
            servedCount = 0;
            thrownCount = 0;
            pathIndex = 0;
            fillCellColors(cellTypes);
            clearEnemies();
            layoutCells();
            showMessage(1);
            resetChefActions();
            resetChefPose();
            chefState[0] = 44;
            chefState[1] = -18;
            selectEntry(0);
            cursorRow = 0;
            // Progress is stored only when the mode flag careerMode is off.
            if (!careerMode) {
                saveQuickProgress(2, laneLevel, scoreBonus);
                recordQuickPlayBest(2, scoreBonus, laneLevel);
                saveState();
            }
            initSlots();
            initAllTiles();
            queueScroll = 0;
            queueScrollTarget = 0;
        }
    }

    /**
     * Handles input on the build screen: moves the cursor row or places
     * the unit held in the selected build slot.
     */
    private static void handleKey(int dt, int amp) {
        if (roundLost) return;
        // Input acts only on screen 2032 in mode 2 and only for an entry of kind 2.
        if (peekHistory() == 2032 && mode == 2) {
            int kind = entryIndex >= 0 ? hotspots[entryIndex] : -1;
            int row = cursorRow * 18;
            if (kind != 2) return;
            if (dt == 2) {
                if (amp > 0) {
                    // Rows run from 0 to 2, each 18 ints into stationRecords; a key at the edge keeps
                    // the current row or returns.
                    if (cursorRow < 2) row = (cursorRow + 1) * 18;
                } else {
                    if (cursorRow <= 0) return;
                    row = (cursorRow - 1) * 18;
                }
                if (actionQueue[0] == 0) addSlot(kind, row, 999999, 0);
                return;
            }
            if (entryIndex < 0 || hotspots[entryIndex] == 0) return;
            if (!hasMessage() && actionQueue[0] == 0) {
                int slot = row;
                // Places the unit held in the row's build slot and then clears the slot so it
                // cannot be placed twice.
                if (stationRecords[slot + 12] != 0) {
                    heldItem = stationRecords[slot + 12];
                    addUnit(slot, stationRecords[slot + 12]);
                    stationRecords[slot + 12] = 0;
                    stationRecords[slot] = 0;
                }
            }
        }
    }

    private static void refreshStationEntries() {
        // The selected entry's kind and sub index are read before the list is rebuilt, so the same
        // entry can be selected again afterward.
        boolean dis = entryIndex >= 0 && hotspots[entryIndex] != 0;
        int tp = entryIndex >= 0 ? hotspots[entryIndex] : -1;
        int ts = entryIndex >= 0 ? hotspots[entryIndex + 1] : -1;
        clearEntries();
        for (int ut = 0; ut < 216; ut += 18) {
            if (stationRecords[ut] != -1) {
                addEntry(2, ut, stationRecords[ut + 5], stationRecords[ut + 6]);
            }
        }
        if (dis) {
            selectEntry(findEntry(tp, ts));
        }
    }

    /**
     * Updates the unit slots: spawning, walking/attacking and dying.
     */
    private static void updateEnemies(int delta) {
        if (roundLost) {
            return;
        }
        for (int slot = 0; slot < 288; slot += 24) {
            switch (customerRecords[slot]) {
                case 1:
                    // One second after spawning, three labels are added once, guarded by index 7;
                    // at 1300 ticks the unit starts walking.
                    if (customerRecords[slot + 22] + 1000 <= elapsedTicks && customerRecords[slot + 7] == 0) {
                        int asdf = (2 - customerRecords[slot + 14]) * 100;
                        int shift = 11 * customerRecords[slot + 14];
                        int lane = slot / 24 % 3;
                        int offsetY = 0;
                        if (lane == 0) offsetY = -18;
                        else if (lane == 1) offsetY = 22;
                        else if (lane == 2) offsetY = 62;
                        int toe = 10000 + (lane + 1) * 10 - 1;
                        addLabel(shift - 88, offsetY, randomBelow(100) + asdf, toe, 0);
                        addLabel(shift - 88, offsetY - 21, randomBelow(100) + asdf, toe, 0);
                        addLabel(shift - 88, offsetY + 21, randomBelow(100) + asdf, toe, 0);
                        customerRecords[slot + 7] = 1;
                    }
                    if (customerRecords[slot + 22] + 1300 <= elapsedTicks) {
                        customerRecords[slot] = 2;
                    }
                    break;
                case 2:
                    customerRecords[slot + 6] += delta;
                    // A unit that reaches its lane total ends the round and freezes every other
                    // slot.
                    if (customerRecords[slot + 6] >= customerRecords[slot + 5]) {
                        // unit reached the end of its lane
                        showMessage(2);
                        roundLost = true;
                        showEmote(slot, 0, 6);
                        for (int entry = 0; entry < 288; entry += 24) {
                            if (customerRecords[entry] != -1 && entry != slot) {
                                setCustomerFrame(entry, 0, 0, 0);
                            }
                        }
                        return;
                    }
                    int utik = customerRecords[slot + 2] + delta;
                    // Below a ratio of 1638, which is 0.4 in 12-bit fixed point, the unit uses the
                    // interval at index 9 instead of the one at index 8.
                    boolean isSlow = patienceLevel(slot) < 1638;
                    if (isSlow && utik > customerRecords[slot + 9]) {
                        showEmote(slot, 0, 3);
                        utik = 0;
                    } else if (!isSlow && utik > customerRecords[slot + 8]) {
                        showEmote(slot, 0, 1);
                        utik = 0;
                    }
                    customerRecords[slot + 2] = utik;
                    break;
                case 5:
                    // Retreat runs 15 times faster than walking; going back past the start counts
                    // the unit as done and scores 5.
                    customerRecords[slot + 6] -= delta * 15;
                    customerRecords[slot + 13] -= delta * 15;
                    if (customerRecords[slot + 6] <= 0) {
                        customerRecords[slot] = -1;
                        servedCount++;
                        scoreBonus += 5;
                    } else if (customerRecords[slot + 13] <= 0) {
                        // After the retreat ends, the level's chance, out of 100, decides whether
                        // a right-moving item is dropped.
                        if (randomBelow(100) <= chanceTable[laneLevel]) {
                            addUnit(slot, 999999);
                        }
                        customerRecords[slot] = 2;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the units of one lane, positioned by their progress ratio.
     */
    private static void drawEnemies(int lane, int draw_y) {
        for (int k = lane; k < 288; k += 72) {
            if (customerRecords[k] != -1 && customerRecords[k] != -2 && customerRecords[k] != 1) {
                int str0 = customerRecords[k];
                // Adding 1 to the ratio keeps a unit at zero progress just inside the lane; the
                // result is scaled to 108 pixels.
                int valueFixed = ((customerRecords[k + 6] << 12) / customerRecords[k + 5] + 1) * 108 >> 12;
                int row = k / 24 % 3;
                if (row == 0) draw_y = 86;
                else if (row == 1) draw_y = 126;
                else if (row == 2) draw_y = 166;
                int type = customerRecords[k + 18];
                int utsd;
                if (type - 9 < 0) {
                    utsd = 0;
                } else {
                    utsd = getFrameWidth(atlasIndex[atlasOffsets[type - 9]]);
                }
                int atu0 = 0;
                // Sprites wider than 69 pixels are raised by the extra width.
                if (utsd > 69) atu0 = utsd - 69;
                if (str0 >= 1 && str0 < 7) {
                    drawCustomerSprite(customerRecords[k + 20], valueFixed, draw_y - atu0, false);
                }
            }
        }
    }

    private static void clearEnemies() {
        for (int jwd = 0; jwd < 288; jwd += 24) {
            customerRecords[jwd] = -1;
        }
    }

    /**
     * Picks a random lane that has no active unit and returns the
     * offset of its first slot, or -1.
     */
    private static int findFreeSlot() {
        int sz = 0;
        fillArray(scratchInts, -1);
        for (int k = 0; k < 288; k += 24) {
            int lane = k / 24 % 3;
            int used = 0;
            for (int j = 0; j < 288; j += 24) {
                if (j / 24 % 3 == lane && customerRecords[j] != -1 && customerRecords[j] != -2) {
                    used++;
                }
            }
            // A lane is a candidate only when none of its four slots is in use.
            if (used == 0 && customerRecords[k] == -1) {
                scratchInts[sz] = k / 24 % 3;
                sz++;
            }
        }
        // With no candidates sz is 0, and scratchInts, filled with -1 above, makes the method return
        // -1.
        int ut = randomBelow(sz);
        if (scratchInts[ut] != -1) {
            return scratchInts[ut] * 24;
        }
        return -1;
    }

    private static void showMessage(int wer) {
        if (wer == 1) {
            String wq[] = {"" + (laneLevel + 1)};
            roundMessage = replaceParams(labels[258], wq);
            // The message stays up for 1024 ticks plus 128 per character.
            showMessage(roundMessage, null, 1024 + 128 * roundMessage.length());
        }
        if (wer == 2 && !roundLost) {
            roundMessage = labels[266];
            showMessage(roundMessage, null, 1024 + 128 * roundMessage.length());
        }
        playSound(15, 1, 1);
    }

    /**
     * Builds the level result menu item and stores or reports the score.
     */
    private static void showLaneResults() {
        scratchRect[0] = 20;
        scratchRect[1] = 0;
        scratchRect[2] = 17;
        scratchRect[3] = 17;
        String withScore = replaceParam(labels[259], "" + formatValue(scoreBonus), 1);
        String message = replaceParam(withScore, "" + (careerMode ? servedCount : earlierServed + servedCount), 2);
        int i = addPopup(0, message);
        itemData[i + 13 + 1] = 24;
        initItem(i, scratchRect, 15);
        itemData[i + 15] = 1;
        if (careerMode) {
            if (!roundLost) {
                completeMiniGameCell(scoreBonus);
                miniGameWon = true;
                addPlayTotals(playTime / 1000, 0);
                return;
            }
        } else {
            recordQuickPlayBest(2, scoreBonus, laneLevel);
            saveQuickProgress(2, 0, 0);
            saveState();
        }
    }

    private static void addLabel(int x, int y, int delay, int order, int kind) {
        // x and y are packed into the high and low 16 bits
        insertNode(addAnimNode(12, delay + 1000, x << 16 & ~0xffff | y & 0xffff, delay, kind), order);
    }

    private static boolean isTowerKind(int i) {
        int it = cellTypes[i];
        if (it == 15) return true;
        if (it == 16) return true;
        if (it == 17) return true;
        if (it == 18) return true;
        return false;
    }

    private static void useProfile(int world) {
        profileNumber = world;
        // Each world starts 197 entries further along, beginning at 74.
        profileOffset = 74 + (world - 1) * 197;
    }

    private static void moveCursor(int i) {
        setCursor(i - cellIndex, 0);
    }

    private static void setCursor(int can_move, int can_stop) {
        elapsed = 0;
        int path_index = lastPlayedLevel();
        // Each group of 10 cells is one world; can_stop moves a whole world at a time.
        int am = cellIndex + can_move + can_stop * 10;
        int reachas = path_index / 10;
        // Moving past the last active cell jumps to the next world's first cell, but never to a
        // cell before the last active one.
        if (am > path_index && reachas < 4) {
            int step = can_move != 0 ? can_move : can_stop;
            int amc;
            if ((amc = 10 * clamp(cellIndex / 10 + step, 0, 4)) < path_index) {
                amc = path_index;
            }
            cellIndex = amc;
        } else {
            cellIndex = clamp(am, 0, path_index);
        }
        int pr = cellIndex / 10;
        int danger = cellInfo(cellIndex);
        if (cellIndex <= path_index) {
            mapTitle = labels[pr + 76];
            int day = cellIndex;
            int world = day / 10;
            int info = cellInfo(day);
            int type = info >> 16;
            short it = (short) info;
            String description;
            int wtf;
            if (type == 2) {
                description = labels[86];
                wtf = 267 + (world + 1) * 7 - 1;
            } else if (type == 1) {
                description = replaceParam(labels[85], "" + (it + 1), 2);
                wtf = it + 33;
            } else {
                description = replaceParam(labels[84], "" + (it + 1), 2);
                wtf = it + world * 7 + 267;
            }
            if (wtf != -1) {
                description = replaceParam(description, labels[wtf], 1);
            }
            int value;
            if ((value = levelBest(day)) > 0) {
                description = replaceParam(labels[87], description, 1);
                description = replaceParam(description, formatValue(value), 2);
            }
            mapDescription = description;
        } else {
            mapTitle = labels[81];
            mapDescription = labels[83];
        }

        mapCellKind = danger >> 16;
        cellSub = (short) danger;

        focusWorld(pr);
        buildMesh(false);
        tryStartStoryScene(cellIndex, 0);
    }

    /**
     * Returns the cell kind in the high 16 bits and its sub index in the low 16 bits.
     */
    private static int cellInfo(int i) {
        int col;
        // Column 9 is the last cell of a world, kind 2; otherwise every third column is kind 1
        // with sub index col / 3, and the rest are kind 0 numbered 0 to 5.
        if ((col = i % 10) == 9) {
            return 131072;
        }
        if (col % 3 == 2) {
            return 0x10000 | col / 3 & 0xffff;
        } else {
            return 0 | (col / 3 << 1) + col % 3 & 0xffff;
        }
    }

    private static void setupMapView() {
        if (peekHistory() == 2005 && (loadedStages & 0x10) != 0) {
            int size = getLayoutSize(200, 3);
            hudLeft = 176 - (size << 1);
            titlePanelWidth = 176 + (size << 1);
            cameraOffsets[0] = getFontHeight(7) + getFontHeight(4) + (size >> 1);
            setCursor(0, 0);
            buildMesh(true);
            buildMesh(true);
            setViewport(0, 0, 650, 208);
            setClipRect(0, cameraOffsets[0], 176, 208 - cameraOffsets[0]);
            focusWorld(cellIndex / 10);
            copyPosition();
        }
    }

    private static void focusWorld(int i) {
        if ((loadedStages & 0x10) != 0) {
            int index = i << 1;
            // x in the high 16 bits, y in the low 16 bits
            int data = (ringPositions[index] * 181 >> 8) - 1 << 16 & ~0xffff
                    | (ringPositions[index + 1] * 181 >> 8) + groupOffsetY(i) & 0xffff;
            clampView((data >> 16) + 325, (short) data + 104);
        }
    }

    // Quick-play resume pending: set on the title when save byte 42 > 1, consumed by setupQuickPlayStart (2035).
    private static boolean quickResume;

    // Fills the band and cell coordinate tables in 20.12 fixed point; reset also sets the start values.
    private static void buildMesh(boolean reset) {
        // Nothing is built unless bit 0x10 of loadedStages is set; with it clear the ringCenters and
        // ringNodes tables keep their previous contents.
        if ((loadedStages & 0x10) != 0) {
            int sIndex = 0;
            int tIndex = 0;
            // Five bands, each taking four ints in ringCenters and ten cells of four ints in ringNodes, so
            // ringCenters needs at least 20 entries and ringNodes at least 200.
            for (int band = 0; band < 5; band++) {
                int pair = band << 1;
                // 181/256 is about 0.707, so each colour pair is scaled by roughly one over root
                // two; for example 256 becomes 181.
                int sx = ringPositions[pair] * 181 >> 8;
                int sy = ringPositions[pair + 1] * 181 >> 8;
                // Slots 1 and 3 of each group are always rewritten; slots 0 and 2 get the same
                // values only on reset.
                ringCenters[sIndex + 1] = sx << 12;
                ringCenters[sIndex + 3] = sy << 12;
                if (reset) {
                    ringCenters[sIndex] = sx << 12;
                    ringCenters[sIndex + 2] = sy << 12;
                }
                sIndex += 4;
                int shift = 0;
                int scale = 3;
                // Only the band holding cellIndex (cellIndex / 10) uses scale 45 and shifts its
                // cells so the chosen cell sits at offset zero; the other bands use scale 3 with
                // no shift. For example, cellIndex 23 picks band 2 with shift 3.
                if (band == cellIndex / 10) {
                    scale = 45;
                    shift = cellIndex % 10;
                }
                for (int cell = 0; cell < 10; cell++) {
                    // A step of 4096/11 per cell in 20.12 fixed point. With shift 3, cell 3 gives
                    // 0, cell 4 gives -372 and cell 2 gives 372, before the constant 1024 is
                    // added.
                    int offset = -4096 * (cell - shift) / 11;
                    ringNodes[tIndex + 1] = offset + 1024;
                    ringNodes[tIndex + 3] = scale << 12;
                    if (reset) {
                        // On reset slots 0 and 2 are copied from the values just written, so both
                        // copies of each cell start out equal.
                        ringNodes[tIndex] = ringNodes[tIndex + 1];
                        ringNodes[tIndex + 2] = ringNodes[tIndex + 3];
                    }
                    tIndex += 4;
                }
            }
        }
    }

    /**
     * Fixed offsets for indices 0 to 4; any other index, negative ones included, gives 0.
     */
    private static int groupOffsetY(int index) {
        if (index == 0) {
            return -11;
        }
        if (index == 1) {
            return -11;
        }
        if (index == 2) {
            return -13;
        }
        if (index == 3) {
            return -13;
        }
        if (index == 4) {
            return -18;
        }
        return 0;
    }

    // Builds the selection sprites around the chosen path entry.
    private static void layoutOptionSlots() {
        // hotspots is read in groups of four (type, entry, x, y) over its first 100 ints; only
        // groups of type 2 that match selectedEntry build a layout.
        for (int i1 = 0; i1 < 100; i1 += 4) {
            if (hotspots[i1] == 2 && hotspots[i1 + 1] == selectedEntry) {
                int px = hotspots[i1 + 2];
                int py = hotspots[i1 + 3];
                int kind = selectedKind;
                int pyCopy = py;
                int pxCopy = px;
                // The five slots are cleared first so that addSlot fills them from slot 0 again.
                clearOptionSlots();
                int rawX = pxCopy + 88;
                int rawY = pyCopy + 104;
                // The centre is kept within 50..126 horizontally and 50..158 vertically, measured
                // from the base point 88,104. The subtract and add-back cancel out, so bx and boxY
                // end up as the clamped screen coordinates. For example, px 60 gives 148, which is
                // clamped to 126.
                int bx = clamp(rawX, 50, 126) - 88;
                int boxY = clamp(rawY, 50, 158) - 104;
                bx += 88;
                boxY += 104;
                // Kind 0 gives a large box centred on the base point plus a fixed corner box. Kind
                // 1 gives a row of three 25-pixel cells, and kind 2 adds the cells above and below
                // to make a cross of five.
                if (kind == 0) {
                    addSlot(0, 88, 104, getFrameWidth(1350), getFrameHeight(1350), 0);
                    addSlot(1, 16, 193, 33, 30, 0);
                } else if (kind == 1 || kind == 2) {
                    addSlot(0, bx, boxY, 25, 25, 0);
                    addSlot(1, bx - 25, boxY, 25, 25, 0);
                    addSlot(2, bx + 25, boxY, 25, 25, 0);
                }
                if (kind == 2) {
                    addSlot(3, bx, boxY - 25, 25, 25, 0);
                    addSlot(4, bx, boxY + 25, 25, 25, 0);
                }
                // slotData holds five groups of seven ints; a group whose id is -1 is empty and is
                // skipped.
                for (int slot = 0; slot < 35; slot += 7) {
                    if (slotData[slot] != -1) {
                        int sType = slotData[slot];
                        int slotX = slotData[slot + 1];
                        int slotY = slotData[slot + 2];
                        int slotW = slotData[slot + 3];
                        int slotH = slotData[slot + 4];
                        int wTmp = slotW;
                        int yTmp = slotY;
                        int xTmp = slotX;
                        int layer = 3;
                        int align = 5;
                        String label = "";
                        int kindCopy = sType;
                        int zero = 0;
                        int hCopy = slotH;
                        int wCopy = wTmp;
                        int yCopy = yTmp;
                        int xCopy = xTmp;
                        int layer2 = 3;
                        int align2 = 5;
                        String label2 = label;
                        int type = sType;
                        Sprite sprite;
                        (sprite = new Sprite()).kind = 0;
                        sprite.id = type;
                        sprite.offsetX = xCopy;
                        sprite.offsetY = yCopy;
                        sprite.width = wCopy;
                        sprite.height = hCopy;
                        sprite.label = label2;
                        sprite.layer = 1;
                        sprite.anchor = align2;
                        sprite.values = null;
                        sprite.dirty = false;
                        boolean pinned = false;
                        int layerCopy = layer2;
                        Sprite base = sprite;
                        sprite.centerX = base.offsetX;
                        base.centerY = base.offsetY;
                        base.flags = layerCopy;
                        Sprite node = base;
                        int flagsNow = base.flags;
                        int alignNow = node.anchor;
                        int dx = 0;
                        int dy = 0;
                        // When align bit 0x10 is clear, flag bits 8 and 1 set a horizontal factor
                        // of 2 or 1, and align bit 8 flips its sign. When bit 0x10 is set, flag
                        // bits 4 and 8 choose +1 or -1 instead. The later test wins whenever two
                        // bits are set.
                        if ((alignNow & 0x10) == 0) {
                            if ((flagsNow & 8) != 0) {
                                dx = 2;
                            }
                            if ((flagsNow & 1) != 0) {
                                dx = 1;
                            }
                            if ((alignNow & 8) != 0) {
                                dx = -dx;
                            }
                        } else {
                            if ((flagsNow & 4) != 0) {
                                dx = 1;
                            }
                            if ((flagsNow & 8) != 0) {
                                dx = -1;
                            }
                        }
                        if ((alignNow & 0x20) == 0) {
                            if ((flagsNow & 0x20) != 0) {
                                dy = 2;
                            }
                            if ((flagsNow & 2) != 0) {
                                dy = 1;
                            }
                            if ((alignNow & 2) != 0) {
                                dy = -dy;
                            }
                        } else {
                            if ((flagsNow & 0x10) != 0) {
                                dy = 1;
                            }
                            if ((flagsNow & 0x20) != 0) {
                                dy = -1;
                            }
                        }
                        // With flags 3 and align 5, both dx and dy come out as 1, so x and y move
                        // back by half the width and height, turning the centre into the top-left
                        // corner. For example, a 25-wide box at centre 88 starts at 76.
                        node.offsetX = node.centerX - (dx * node.width >> 1);
                        node.offsetY = node.centerY - (dy * node.height >> 1);
                        sprites[spriteCount] = new Sprite();
                        // Every entry of the new table starts at Integer.MIN_VALUE.
                        sprites[spriteCount].eventTimes = new int[12];
                        for (int k = 0; k < 12; k++) {
                            sprites[spriteCount].eventTimes[k] = Integer.MIN_VALUE;
                        }
                        Sprite target = sprites[spriteCount];
                        Sprite source = base;
                        Sprite dst = target;
                        target.kind = source.kind;
                        dst.id = source.id;
                        dst.index = source.index;
                        dst.anchor = source.anchor;
                        dst.flags = source.flags;
                        dst.offsetX = source.offsetX;
                        dst.offsetY = source.offsetY;
                        dst.width = source.width;
                        dst.height = source.height;
                        dst.label = source.label;
                        dst.layer = source.layer;
                        dst.dirty = source.dirty;
                        // The values array is copied element by element, so the stored sprite
                        // never shares it with the temporary one.
                        if (source.values == null) {
                            dst.values = null;
                        } else {
                            dst.values = new int[source.values.length];
                            for (int k = 0; k < source.values.length; k++) {
                                dst.values[k] = source.values[k];
                            }
                        }
                        sprites[spriteCount].index = spriteCount;
                        sprites[spriteCount].parent = -1;
                        sprites[spriteCount].visible = true;
                        sprites[spriteCount].enabled = true;
                        sprites[spriteCount].solid = true;
                        sprites[spriteCount].focusable = false;
                        // Every existing drawOrder entry moves up one place and the new sprite
                        // goes in at position 0. This needs drawOrder to have room for spriteCount
                        // + 1 entries.
                        for (int k = spriteCount - 1; k >= 0; k--) {
                            drawOrder[k + 1] = drawOrder[k];
                        }
                        drawOrder[0] = spriteCount;
                        sprites[spriteCount].fixedPosition = pinned;
                        // Only unpinned sprites widen the bounding box; pinned here is always
                        // false, so every slot sprite widens it.
                        if (!pinned) {
                            int objX = anchorX(spriteCount);
                            int objY = anchorY(spriteCount);
                            int right = objX + base.width;
                            int bottom = objY + base.height;
                            if (objX < boundsLeft) {
                                boundsLeft = objX;
                            }
                            if (objY < boundsTop) {
                                boundsTop = objY;
                            }
                            if (right > boundsRight) {
                                boundsRight = right;
                            }
                            if (bottom > boundsBottom) {
                                boundsBottom = bottom;
                            }
                        }
                        // spriteCount is incremented before the state and layout calls, so k is
                        // the index of the sprite just added.
                        int k = ++spriteCount - 1;
                        int six = 6;
                        int idx = k;
                        triggerEvent(k, six, false);
                        refreshLayout(0);
                    }
                }
                boolean pinnedFlag = true;
                active = true;
                int unused = 0;
                int hudIndex;
                // The sprite with id 0 gets the selection if it exists.
                if ((hudIndex = findSpriteById(0)) != -1) {
                    selectObject(hudIndex);
                }
                if (kind == 1) {
                    optionsInRow = true;
                } else {
                    optionsInRow = false;
                }
                int modeValue;
                // A mode value of 2 or 4 passes the stored entry value from stationRecords[selectedEntry
                // + 15]. Mode 8 skips setSlotValues. Any other mode passes 0.
                if ((modeValue = stationRecords[selectedEntry + 1]) != 2 && modeValue != 4) {
                    if (modeValue != 8) {
                        setSlotValues(modeValue, pendingHeldItem, 0);
                    }
                } else {
                    setSlotValues(modeValue, pendingHeldItem, stationRecords[selectedEntry + 15]);
                }
            }
        }
    }

    private static void clearOptionSlots() {
        for (int i = 0; i < 35; i++) {
            slotData[i] = -1;
        }
    }

    // Stores a slot in the first free group of seven entries.
    private static void addSlot(int id, int x, int y, int w, int h, int v) {
        // Scans the five groups of seven and fills the first one whose id is -1. If all five are
        // in use the call does nothing.
        for (int i = 0; i < 35; i += 7) {
            if (slotData[i] == -1) {
                slotData[i] = id;
                slotData[i + 1] = x;
                slotData[i + 2] = y;
                slotData[i + 3] = w;
                slotData[i + 4] = h;
                // The value field (+5) and the last field (+6) always start at 0.
                slotData[i + 5] = 0;
                slotData[i + 6] = 0;
                return;
            }
        }
    }

    private static void setSlotValues(int kind, int x, int y) {
        if (popupMode == 1) {
            // Slots 1 to 4 take their values from ingredientPool. For kind 1 the bytes come from
            // positions 0..3, for kind 2 from 4..7 and for kind 3 from 8..11. Slot 0 is never
            // changed here.
            for (int i = 1; i < 5; i++) {
                if (kind == 1 && slotData[i * 7] != -1) {
                    int v = 0 + ingredientPool[i + 0 - 1];
                    slotData[i * 7 + 5] = v;
                } else if (kind == 2 && slotData[i * 7] != -1) {
                    // For kind 2 an x of 0 stops the whole loop, so no slot gets a value.
                    if (x == 0) {
                        return;
                    }
                    byte ingredient = ingredientPool[i + 4 - 1];
                    int v;
                    // The byte is added at bit 12 when bits 8..11 of x are non-zero, and at bit 4
                    // otherwise. For example, byte 2 adds 0x2000 or 0x20.
                    if ((x >> 8 & 0xf) != 0) {
                        v = x + (ingredient << 12);
                    } else {
                        v = x + (ingredient << 4);
                    }
                    slotData[i * 7 + 5] = v;
                } else {
                    byte ingredient;
                    // For kind 3 a byte of -1 leaves that slot's value unchanged.
                    if (kind == 3 && slotData[i * 7] != -1 && (ingredient = ingredientPool[i + 8 - 1]) != -1) {
                        slotData[i * 7 + 5] = x + (ingredient << 16);
                    }
                }
            }
            return;
        }
        if (popupMode == 3) {
            for (int i = 1; i < 5; i++) {
                int v;
                // Bits 4..7 of x are cleared and replaced with ingredientPool[i + 3]. x is reassigned
                // here, so each pass starts from the previous pass's result; only its bits 4..7
                // are overwritten.
                x = (v = x - ((x >> 4 & 0xf) << 4)) + (ingredientPool[i + 4 - 1] << 4);
                int value = mergeColors(y, x);
                slotData[i * 7 + 5] = value;
            }
            return;
        }
        if (popupMode == 2) {
            // Only slots 1 and 2 are set. The two arguments swap places in scratchInts on each pass,
            // so slot 1 gets mergeColors(x, y) and slot 2 gets mergeColors(y, x).
            for (int i = 1; i < 3; i++) {
                scratchInts[i % 2] = x;
                scratchInts[(i + 1) % 2] = y;
                int value = mergeColors(scratchInts[1], scratchInts[0]);
                slotData[i * 7 + 5] = value;
            }
        }
    }

    private static void updateSelection(int slot) {
        // A negative entryIndex means there is no current entry; next becomes -1 and the kind
        // passed on becomes -1 as well.
        int next = entryIndex >= 0 ? hotspots[entryIndex + 1] : -1;
        if (popupMode == 4) {
            addSlot(entryIndex >= 0 ? hotspots[entryIndex] : -1, next, 0, 0);
            return;
        }
        // Slot 0, or no current entry, stores nothing. Any other slot writes its value and a set
        // marker into stationRecords at next + 15 and next + 16.
        if (slot != 0 && entryIndex >= 0) {
            int value = slotData[slot * 7 + 5];
            stationRecords[next + 15] = value;
            stationRecords[next + 16] = 1;
            addSlot(hotspots[entryIndex], next, value, 1);
            // pendingHeldItem is kept only when the entry's mode is 1.
            if (stationRecords[next + 1] != 1) {
                pendingHeldItem = 0;
            }
        }
    }

    private static void layoutOptionBox(int x, int y, int rows) {
        // The table is a 3-by-3 grid. The four corners get 8 each, and the middle column and
        // middle row share the remaining size.
        initTable(gridSize, 3, 3);
        setEntry(gridSize, 0, 0, 8);
        setEntry(gridSize, 0, 2, 8);
        setEntry(gridSize, 1, 0, 8);
        setEntry(gridSize, 1, 2, 8);
        fillArray(scratchInts, 0);
        scratchInts[1] = 1;
        allocateWeighted(gridSize, 1, 32, scratchInts);
        fillArray(scratchInts, 0);
        scratchInts[1] = 1;
        // Height is 25 per row plus 7. For example, 3 rows give 82.
        allocateWeighted(gridSize, 0, rows * 25 + 7, scratchInts);
        setPair(gridSize, x, y);
    }

    private static void drawOptionBox(boolean reset) {
        // Each grid cell registers two regions with consecutive ids starting at 1302 and 1315, so
        // at most 13 cells keep the two id ranges apart.
        int firstFrame = 1302;
        int secondFrame = 1315;
        int cols = gridSize[4];
        int rows = gridSize[5];
        for (int r = 0; r < cols; r++) {
            for (int c = 0; c < rows; c++) {
                computeBounds(gridSize, scratchInts, r, c);
                tileRegion(firstFrame++, scratchInts[0], scratchInts[1], scratchInts[2], scratchInts[3]);
                tileRegion(secondFrame++, scratchInts[0], scratchInts[1], scratchInts[2], scratchInts[3]);
            }
        }
    }

    // Sets the soft keys for a command; unless firstOnly, also runs the command itself.
    private static void onCommand(int command, boolean firstOnly) {
        resetSoftKeys();
        markCountUpDone();
        // This first switch runs even when firstOnly is true, so soft keys and countUpDone are
        // always updated before any command runs.
        switch (command) {
            case 2005:
                rightSoftKey = 5;
                leftSoftKey = 20;
                break;
            case 2012:
                rightSoftKey = 24;
                break;
            case 2013:
                leftSoftKey = 22;
                rightSoftKey = 5;
                break;
            case 2014:
                leftSoftKey = 22;
                rightSoftKey = 5;
                break;
            case 2021:
            case 2022:
                countUpDone = false;
                break;
            case 2023:
                leftSoftKey = 22;
                rightSoftKey = 24;
                break;
            case 2031:
                leftSoftKey = 22;
                break;
            case 2032:
                rightSoftKey = 24;
                break;
            case 2033:
                countUpDone = false;
                break;
            case 2035:
                leftSoftKey = 22;
                rightSoftKey = 5;
                break;
            case 2041:
                rightSoftKey = 5;
                break;
            case 2042:
                rightSoftKey = 5;
                break;
            default:
                break;
        }
        if (firstOnly) {
            return;
        }
        switch (command) {
            case 1000:
                careerMode = false;
                indexTable[3313] = 0;
                clearPopups();
                clearMessages();
                resetInput();
                resetKeys();
                // A value of 1 at byte 42 clears resumeCheckPending and resets flags. A value above 1
                // restores mode (value - 2) and sets quickResume. Both of these leave before the save
                // below. Any other value falls through to clear byte 42 and start the title.
                if (resumeCheckPending) {
                    byte resumeValue;
                    if ((resumeValue = saveData[42]) == 1) {
                        resumeCheckPending = false;
                        resetFlags();
                        break;
                    }
                    if (resumeValue > 0) {
                        setMode(resumeValue - 2, 0);
                        quickResume = true;
                        break;
                    }
                    resumeCheckPending = false;
                }
                writeByte(42, 0);
                saveState();
                initStage(67108864);
                setPaused(true);
                registerEvents();
                menuOpenTime = currentTime;
                pendingMenuOpened = false;
                // A title waiting in pendingMenu is shown once and then cleared to -1.
                if (pendingMenu != -1) {
                    pendingMenuOpened = true;
                    pushMenu(pendingMenu);
                    pendingMenu = -1;
                }
                break;
            case 2000: {
                setPaused(false);
                registerEvents();
                clearPopups();
                clearMessages();
                resetDialog();
                initStage(8);
                indexTable[3313] = 2;
                // Flag 3377 is 0 only when both sessionStarted and careerMode are set; otherwise it
                // is 2.
                indexTable[3377] = (short) (sessionStarted && careerMode ? 0 : 2);
                if (careerMode) {
                    loadCell();
                    writeByte(42, 1);
                    saveState();
                    if (resumeCareer) {
                        int switchValue;
                        // When resuming, the stored aux value picks the screen: 1 for 2011, 2 for
                        // 2005, 3 for 2031 after restoring the mode, and 4 for 2023. Any other
                        // value calls checkConnection.
                        switch (switchValue = getCareerResume()) {
                            case 1: {
                                int i2 = 2011;
                                navigate(2011, true);
                                break;
                            }
                            case 2: {
                                int i2 = 2005;
                                navigate(2005, true);
                                break;
                            }
                            case 3: {
                                setMode(cellSub, cellIndex / 10);
                                int i2 = 2031;
                                navigate(2031, true);
                                break;
                            }
                            case 4: {
                                int i2 = 2023;
                                navigate(2023, true);
                                break;
                            }
                            default:
                                refreshPauseMenu();
                                break;
                        }
                        break;
                    }
                    int i2 = 2002;
                    navigate(2002, true);
                    break;
                }
                int i2 = 2035;
                navigate(2035, true);
                break;
            }
            case 2002: {
                int i2 = readByte(41) - 1;
                profileMargin = 0;
                int i3 = 8;
                // Both bonus levels are laid out once to find the smallest spare height, halved
                // and capped at 8. For example, spare heights of 27 and 19 give min(10, 6) = 6, so
                // both endings share the same margin.
                for (int i4 = 0; i4 < 2; i4++) {
                    clearPopups();
                    profileCursor = i4;
                    showProfileName(0);
                    snapshotLayout(0, scratchInts);
                    i3 = min(i3, max(0, scratchInts[3] - scratchInts[4] - 7 >> 1));
                }
                clearPopups();
                profileMargin = i3;
                profileCursor = i2;
                showProfileName(0);
                break;
            }
            case 2005:
                writeByte(42, 1);
                if (careerMode) {
                    setCareerResume(2);
                }
                loadCell();
                stopMusic();
                gameTrackPlaying = false;
                clearPopups();
                clearMessages();
                tryStartStoryScene(0, 1);
                resetCounters();
                initStage(16);
                registerEvents();
                applyQueuedUnlocks();
                setupMapView();
                setOffset(0, 0);
                buildMesh(true);
                stopMusic();
                gameTrackPlaying = false;
                playMusic(6, 0);
                break;
            case 2011:
                initStage(32768);
                initStage(65536);
                initStage(131072);
                initStage(33554432);
                // The shift binds looser than +, so this is 1 << (19 + band), one bit per band
                // starting at bit 19.
                initStage(1 << 19 + cellIndex / 10);
                for (int i2 = 0; i2 < 10; i2++) {
                    if (readPackedValue(configData, stageIndex, i2 + 32, 0) > 0) {
                        // Parsed as 1 << (i2 + 5): each of the ten stage entries greater than 0
                        // sets bit 5 to bit 14.
                        initStage(1 << i2 + 5);
                    }
                }
                loadBank(0);
                navigate(2012, false);
                break;
            case 2012:
                if (careerMode) {
                    setCareerResume(1);
                    saveState();
                }
                startLevel();
                break;
            case 2013: {
                int i2 = hotspots[entryIndex + 1];
                int i3 = stationRecords[i2 + 1];
                int i4;
                // The kind is 1 (a row) in challenge 2, or in challenge 1 when the entry mode is 3
                // and toppingCount is 2. In every other case it is 2 (a cross). Mode 8 forces kind
                // 0.
                int optionKind = (i4 = popupMode != 2 && (popupMode != 1 || i3 != 3 || toppingCount != 2) ? 0 : 1) != 0 ? 1 : 2;
                if (i3 == 8) {
                    optionKind = 0;
                }
                int entryId = i2;
                int kindCopy = optionKind;
                selectedKind = optionKind;
                selectedEntry = entryId;
                layoutOptionSlots();
                playSoundOnce(44);
                break;
            }
            case 2014: {
                int slot = addPopup(0, labels[92]);
                itemData[slot + 13] = 25;
                itemData[slot + 13 + 1] = 26;
                stopMusic();
                gameTrackPlaying = false;
                playMusic(13, 1);
                break;
            }
            case 2021:
            case 2022:
                clearMessages();
                showDayResults(command);
                break;
            case 2023:
                initStage(65536);
                initStage(131072);
                initStage(1 << 19 + cellIndex / 10);
                loadBank(0);
                setupUpgradeShop();
                stopMusic();
                gameTrackPlaying = false;
                playMusic(5, 0);
                break;
            case 2031: {
                // Flag 3369 is 0 only when sessionStarted is set and the previous screen was 2032,
                // 2031, or 2012 with shiftPhase 7 or 8; otherwise it is 2.
                indexTable[3369] = (short) (sessionStarted && (peekHistory() == 2012 && shiftPhase >= 7 && shiftPhase < 9 || peekHistory() == 2032 || peekHistory() == 2031)
                        ? 0 : 2);
                if (careerMode) {
                    setCareerResume(3);
                    saveState();
                } else {
                    // Without lightning, byte 42 stores 2 + mode. Command 1000 later reads that
                    // value back as mode (value - 2).
                    writeByte(42, 2 + mode);
                    saveState();
                }
                int i2 = 0;
                registerEvents();
                miniGameWon = false;
                if (mode == 2) {
                    initStage(131072);
                }
                initStage(262144);
                if (careerMode) {
                    if (!restartPending) {
                        tryStartCellScene(true);
                        currentMode = 0;
                    }
                } else {
                    currentMode = 3;
                    if (resumeSaved) {
                        i2 = savedQuickScore(mode);
                    }
                }
                if (mode == 0) {
                    if (careerMode) {
                        startGame(cellIndex / 10, true, 0, 0);
                    } else {
                        startGame(0, false, cursorSlot, i2);
                    }
                } else if (mode == 1) {
                    roundIntroShown = false;
                    menuLocked = false;
                    loadLevel(careerMode ? cellIndex / 10 : cursorSlot);
                } else if (mode == 2) {
                    initStage(32768);
                    initStage(33554432);
                    initStage(gameStageMask);
                    loadBank(1);
                    if (careerMode) {
                        startLevel(cellIndex / 10, true, 0, 0);
                    } else {
                        startLevel(0, false, cursorSlot, i2);
                    }
                }
                // The screen switch happens only on the first start; gameTrackPlaying stays true until the
                // results path clears it.
                if (!gameTrackPlaying) {
                    gameTrackPlaying = true;
                    playMusic(10, 0);
                }
                navigate(2032, false);
                break;
            }
            case 2032:
                playSoundOnce(15);
                break;
            case 2033:
                if (careerMode) {
                    currentMode = 7;
                    if (miniGameWon && !hasFlag(cellIndex / 10, cellSub)) {
                        tryStartCellScene(false);
                    }
                    setCareerResume(2);
                } else {
                    writeByte(42, 0);
                }
                if (miniGameWon || !careerMode) {
                    if (mode == 0) {
                        showResults();
                    } else if (mode == 1) {
                        refreshStats();
                    } else {
                        showLaneResults();
                    }
                }
                // The reward shown depends on the mode. Mode 1 gives (earlierCatches + caughtCount) * 10;
                // for example, 4 and 3 give 70.
                if (miniGameWon && !careerMode) {
                    int i2 = 0;
                    if (mode == 0) {
                        i2 = puzzleScore;
                    } else if (mode == 1) {
                        i2 = (earlierCatches + caughtCount) * 10;
                    } else if (mode == 2) {
                        i2 = scoreBonus;
                    }
                    String template;
                    int slot = addPopup(0, replaceParam(template = labels[74], new StringBuffer().append("").append(i2).toString(), 1));
                    itemData[slot + 15] = 1;
                }
                if (miniGameWon) {
                    gameTrackPlaying = false;
                    stopMusic();
                    gameTrackPlaying = false;
                    playMusic(12, 1);
                }
                saveState();
                currentMode = 9;
                break;
            case 2034: {
                int slot;
                if (careerMode) {
                    slot = addPopup(0, labels[263]);
                } else {
                    slot = addPopup(0, labels[264]);
                }
                itemData[slot + 13] = 25;
                itemData[slot + 13 + 1] = 26;
                break;
            }
            case 2035:
                setupQuickPlayStart();
                break;
            case 2041:
                statsPage = 0;
                showStatsPage(0);
                break;
            case 2042:
                initStage(33554432);
                registerEvents();
                showRankList();
                break;
            case 2043: {
                releaseResources();
                addPopup(0, labels[502]);
                break;
            }
            default:
                break;
        }
        // elapsed is reset whenever the command itself runs; a firstOnly call returns earlier
        // and leaves it unchanged.
        elapsed = 0;
    }

    /**
     * Per-frame easing for the screen identified by code (2005, 2012, 2013, 2023, 2032). Every
     * value here is eased with clampMove(current, target, a, b), never assigned, so calling it
     * once per frame produces the animation. After the switch the shared offset, roll speed and
     * slide panel are eased whatever the code.
     */
    private static void updateState(int code) {
        int newDeltaX;
        switch (code) {
            case 2005: {
                int length = ringNodes.length;
                boolean saved = false;
                anyChanged = saved;
                ringRadiusMoving = saved;

                // ringNodes holds (current, target) pairs, so the stride is 2 and the length is
                // assumed even. For index % 4 > 0, that is the second pair of each group of four
                // ints, the faster limits 512/1024 are used in place of 256/16.
                for (int index = 0; index < length; index += 2) {
                    int limitA = 256;
                    int limitB = 16;
                    int isHalf = index % 4 > 0 ? 1 : 0;
                    if (isHalf != 0) {
                        limitA = 512;
                        limitB = 1024;
                    }

                    ringNodes[index] = clampMove(ringNodes[index], ringNodes[index + 1],
                            limitA, limitB);
                    // A pair still counts as changed while current differs from target after this
                    // frame's step. ringRadiusMoving only tracks the second pair of each group.
                    boolean changed =  ringNodes[index] != ringNodes[index + 1];
                    ringRadiusMoving |= isHalf != 0 && changed;
                    anyChanged |= changed;

                }

                int length1 = ringCenters.length;

                // ringCenters is also (current, target) pairs, eased with fixed limits for every pair.
                for (int index = 0; index < length1; index += 2) {
                    ringCenters[index] = clampMove(ringCenters[index], ringCenters[index + 1],
                            256, 1024);
                }

                // The target is elapsed shifted left by 2. When bouncePhase already equals the
                // previous target, it snaps straight to the new target. That keeps a resting value
                // from trailing behind; only a position still in motion is eased towards the new
                // target.
                int target = elapsed << 2;
                if (bouncePhase == bounceTarget) {
                    bouncePhase = target;
                }

                bounceTarget = target;
                bouncePhase = clampMove(bouncePhase, bounceTarget, 256, 16);
                break;
            }
            case 2012:

                moveCamera();

                // Both panel offsets are kept in whole pixels but eased in 20.12 fixed point: they
                // are shifted left by 12 before clampMove and right by 12 after. Shift binds
                // looser than +, so the target is (earnedPay + earnedTips) << 12.
                newDeltaX = clampMove(shownMoney << 12, earnedPay + earnedTips << 12,
                        1024, 4096);
                shownMoney = newDeltaX >> 12;
                newDeltaX = clampMove(shownRivalMoney << 12, rivalMoney << 12,
                        1024, 4096);
                shownRivalMoney = newDeltaX >> 12;
                break;
            case 2013:
                // slotData holds 5 records of 7 ints, and int 6 of each is eased. The record at
                // index focusedOption slides towards -16384 unless it is record 0. Every other record
                // returns to 0 at a faster limit.
                for (int index = 0; index < 35; index += 7) {
                    if (index / 7 == focusedOption && index != 0) {
                        slotData[index + 6] = clampMove(slotData[index + 6],
                                -16384, 256, 256);
                    } else {
                        slotData[index + 6] = clampMove(slotData[index + 6], 0,
                                256, 1024);
                    }
                }
                break;
            case 2023:
                if (focusCell == -1) {
                    moveCamera();
                }
                break;
            case 2032: {
                if (mode == 0) {
                    timeBarValue = clampMove(timeBarValue, timeUsed << 12,
                            512, 8192);
                    // The cursor's x target is a column layout on a 176-wide screen with a fixed
                    // cell width: gap = max(0, 176 - 3*58) >> 2 = 0, so x = 0 + 29 + cursorColumn * (0
                    // + 58). For example, cursorColumn = 2 gives x = 145.
                    moveTowards(columnCursorPos,
                            max(0, 176 - 3 * min(79, 58) >> 2)
                                    + (min(79, 58) >> 1)
                                    + cursorColumn
                                    * (max(0, 176 - 3 * min(79, 58) >> 2)
                                    + min(79, 58)),
                            stackY(cursorColumn) - 14, 512, 8192);
                    if (carrierActive) {
                        // carrierPhase drives the intro pan. While it is positive the pan eases
                        // towards (carrierTargetX, carrierTargetY). Reaching the target in whole pixels
                        // moves it to 2. State 2 then retargets every tile and the pan, and
                        // reaching that second target moves it to 3 and clears carrierActive.
                        if (carrierPhase > 0) {
                            carrierX = clampMove(carrierX, carrierTargetX << 12,
                                    512, 8192);
                            carrierY = clampMove(carrierY, carrierTargetY << 12,
                                    512, 8192);
                            if (carrierTargetX == carrierX >> 12 && carrierTargetY == carrierY >> 12) {
                                carrierPhase = 2;
                            }
                        }

                        if (carrierPhase == 2) {
                            carrierTargetX = 204;
                            carrierTargetY = 208 - getFontHeight(4) - 29;

                            // The loop bound uses <=, so roundTileCounts[currentRound] + 1 cells starting
                            // at boardGrid[24] are checked. Each non-empty cell gets its sprite's
                            // x target (field 3) set to the pan target column.
                            for (int i = 0; i <= roundTileCounts[currentRound]; i++) {
                                if (boardGrid[i + 24] > 0) {
                                    int slot = findSpriteIndex(
                                            boardGrid[i + 24]);
                                    tileRecords[slot + 3] = 204;
                                }
                            }

                            if (carrierTargetX == carrierX >> 12 && carrierTargetY == carrierY >> 12) {
                                carrierPhase = 3;
                                carrierActive = false;
                            }
                        }
                    }

                    boolean allSettled = true;

                    // tileRecords is 36 records of 6 ints: x and y in 20.12 fixed point (fields 0
                    // and 1), an active flag (field 2), and whole-pixel target x and y (fields 3
                    // and 4). Only active records move. The check compares whole pixels, so
                    // sub-pixel remainders still count as settled.
                    for (int index = 0; index < 216; index += 6) {
                        if (tileRecords[index + 2] != 0) {
                            tileRecords[index] = clampMove(
                                    tileRecords[index], tileRecords[index + 3]
                                            << 12,
                                    512, 8192);
                            tileRecords[index + 1] = clampMove(
                                    tileRecords[index + 1],
                                    tileRecords[index + 4] << 12,
                                    512, 8192);
                            if (tileRecords[index] >> 12 != tileRecords[index
                                    + 3]
                                    || tileRecords[index + 1] >> 12 != tileRecords[index
                                    + 4]) {
                                allSettled = false;
                            }
                        }
                    }

                    // tilesSettled latches. Once every active record settles it stays true, and nothing
                    // here clears it.
                    if (tilesSettled || allSettled) {
                        tilesSettled = true;
                    }
                } else if (mode == 1) {
                    updateViewport();
                }
                break;
            }
        }

        // Two offsets ease towards cameraTarget, fast while cameraFastEase is set. Line 287 clears cameraFastEase only
        // after both have arrived, so the fast mode lasts for exactly one trip.
        int offMax = cameraFastEase ? 1024 : 256;
        int offMin = cameraFastEase ? 256 : 64;
        boolean same = true;

        for (int i = 0; i < 2; i++) {
            offsets[i] = clampMove(offsets[i], cameraTarget[i], offMax, offMin);
            same &= offsets[i] == cameraTarget[i];
        }

        cameraFastEase &= !same;
        int phase = peekHistory();
        if (careerMode) {
            if(mapCellKind != 1){
                // Scores 3 to 9 roll the speed down to 0, and other scores roll it up to 1.0 (1 <<
                // 12). This is skipped entirely when mapCellKind is 1.
                if (shiftPhase >= 3 && shiftPhase <= 9) {
                    hudLift = clampMove(hudLift, 0, 256, 256);
                } else {
                    hudLift = clampMove(hudLift, 1 << 12, 256, 256);
                }
            }

        }


        if (phase == 2012) {
            // Inside this phase == 2012 block the tests phase != 2021 and != 2022 are always true.
            // The slide panel eases back to 0 only while no hide condition from line 308 applies.
            if (remainingTime > -1000 && shiftPhase != 0 && shiftPhase != 9
                    && shiftPhase != 8 && shiftPhase != 2 && phase != 2021 && phase != 2022 && !closingSceneStarted) {
                hudSlideX = clampMove(hudSlideX, 0, 256, 512);
            }
        }

        // The condition parses as 2013, or 2012 with a hide reason, or 2021, or 2022. In each of
        // these cases the panel slides off to the left by sprite 1324's width, in fixed point.
        if (phase == 2013 || phase == 2012 && remainingTime <= -1000 || phase == 2012 && shiftPhase == 0
                || phase == 2012 && shiftPhase == 8 || phase == 2012 && closingSceneStarted || phase == 2021 || phase == 2022) {
            hudSlideX = clampMove(hudSlideX, -getFrameWidth(1324) << 12, 256, 512);
        }

    }

    /**
     * Draw callback for scene nodes. kind selects the family: 1000 is the header and body, 1100 is
     * menu rows, 2000 is game layer ids, and 3000 is framed boxes. id selects the item within that
     * family.
     */
    private static void dispatchEvent(int kind, int id, int x, int y, int width, int height) {
        int left;
        if (kind == 1000) {
            if (id == 1001) {
                drawHeader();
                if (resourcesReady) {
                    drawBars();
                    if (menuType == 1 && !confirmOpen) {


                        int diff = currentTime - menuOpenTime;
                        int step = 2;
                        int margin = getLayoutSize(200, 2);
                        // The highlight box grows by the margin on every side, so width and height
                        // each gain 2 * margin.
                        drawScaledSprite(textBoxX - margin, textBoxY - margin,
                                textBoxWidth + (margin << 1), textBoxHeight + (margin << 1),
                                1, step | 0x8000, 0, 0, diff, 0, 0);
                    }
                }
            } else if (id == 1002) {
                if (menuStack[menuDepth] != 0) {
                    drawPanel(x, y, width, height, 20);
                }
            }
        } else {
            if (kind == 1100) {
                // 菜单项绘制
                left = 0;

                // Rows start lower and sit closer together (88/17) when the current menu has a
                // slot, and higher and farther apart (11/20) when it does not.
                int hasSlot;
                int baseY;
                int rowH;
                if((hasSlot = menuStack[menuDepth] != 0 ? 1 : 0) == 0){
                    baseY = 11;
                    rowH = 20;
                } else {
                    baseY = 88;
                    rowH = 17;
                }

                int shift = left;
                int want = id;

                int count = menuItemCount;
                int pos = 0;
                int idx = 0;

                int found;
                // The row's visible position is the count of earlier entries in menuCommands whose
                // state field (indexTable record field 2) is not 2, so hidden entries do not leave
                // gaps. found is -1 when id is not among the first menuItemCount entries.
                while (true) {
                    if (idx >= count) {
                        found = -1;
                        break;
                    }

                    int entry = menuCommands[idx];

                    if (indexTable[3259 + ((entry << 2) + 2)] != 2) {
                        if (want == entry) {
                            found = pos;
                            break;
                        }
                        pos++;
                    }

                    idx++;
                }

                int hit = found;

                if (found >= 0) {
                    int base;
                    // Each visible row starts its slide-in 100 ms after the one before it and
                    // takes 200 ms. For example, row 1 runs from 100 to 300. Halfway through (t =
                    // 200) it is still offset by 176 * 100/200 = 88 px.
                    int slide = (base = hit * 100) + 200;
                    int barLen;
                    if ((barLen = clamp(currentTime - menuOpenTime, base, slide))
                            < slide) {
                        baseY += 176 * (slide - barLen) / (slide - base);
                        shift = left + 1;
                        sleepAllowed = false;
                    }
                }

                // The indexTable record for an id starts at 3259 + id*4, with field 0 as the type,
                // field 1 as a config index, field 2 as the state and field 3 as a label index.
                // Type 4 fills placeholder 2 with one of two labels chosen from a config byte.
                // Type 5 leaves it empty, because a meter is drawn there instead.
                String text = labels[indexTable[3259 + ((id << 2) + 3)]];
                if (indexTable[3259
                        + (id << 2)] == 4) {
                    String inner;
                    text = replaceParam(
                            inner = replaceParam(labels[30], text, 1),
                            settings[indexTable[3259
                                    + ((id << 2)
                                    + 1)]] == 1
                                    ? labels[9] : labels[10],
                            2);
                } else if (indexTable[3259 + (id << 2)] == 5) {
                    String inner;
                    text = replaceParam(
                            inner = replaceParam(labels[30], text, 1), "",
                            2);
                }

                int margin = getLayoutSize(300, left);
                // Only the row at cursor position menuSelection gets the backing panel. The extra 44
                // matches the meter width drawn at line 460.
                if (id == menuCommands[menuSelection]) {
                    int textW = textWidth(7, text);
                    int extra = 0;
                    if (indexTable[3259
                            + (id << 2)] == 5) {
                        extra = 44;
                    }

                    if (hasSlot == 0) {
                        extra += getFontHeight(7) >> 1;
                    }

                    int total = textW + extra;
                    int drawY = baseY;
                    if (hasSlot == 0 && shift == 0) {
                        getLayoutSize(200, 3);
                        if (baseY
                                > 0) {
                            int shiftAmt = baseY;
                            drawY -= shiftAmt;
                            total += shiftAmt;
                        }
                    }

                    drawPanel(drawY, y, total, margin, rowH);
                    if (getMenuRowHeight() >= 16) {
                        baseY += 14;
                    }

                    if (hasSlot == 0) {
                        if (menuCommands[menuSelection] != activeSlot) {
                            syncActiveSlot();
                        }

                        // After the selection changes, the selected row's text eases right by half
                        // a font height over 250 ms.
                        int barLen = clamp(currentTime - activeSlotTime, 0,
                                250);
                        baseY += (getFontHeight(
                                7) >> 1) * barLen / 250;
                    }
                }

                // Subtraction binds tighter than the shift, so this is (margin - fontHeight) >> 1,
                // which centres the text vertically in the row.
                int top = y + (margin - getFontHeight(
                        7) >> 1);
                if (indexTable[3259 + (id << 2)] == 5) {
                    int textY = baseY - 22;
                    drawText(7, text, textY, top, rowH);
                    drawMeter(textY + (textWidth(7, text) >> 1), top, 44,
                            getFontHeight(7), settings[1]);
                } else {
                    drawText(7, text, baseY, top, rowH);
                }
            } else {
                if (kind == 2000) {
                    // The id ranges map to arrays by offset: 4000 to 4215 are 216 board nodes, and
                    // 4217 and up, 4506 and up, and 4795 and up are 288 entity ids each. Phase
                    // 2035 hides most layers.
                    if (id >= 4000 && id < 4216) {
                        int idx = id - 4000;
                        if (peekHistory() != 2035) {
                            boolean highlight = false;
                            if (peekHistory()
                                    == 2023 && idx == hoveredStation * 18) {
                                // The focused node blinks, switching every 500 ms.
                                highlight = 1 == elapsedTicks / 500 % 2;
                            }

                            drawNode(idx, x, y, true, false, highlight, true);
                        }

                        if (peekHistory() == 2023) {
                            int found = -1;

                            // stationRecords is read in records of 18. Field 1 is a used flag, field 8
                            // is a state, fields 5 and 6 are x and y, and field 7 is a frame
                            // offset. Only the first locked record in state 0 is drawn, and it is
                            // drawn again for each record that matches the outer test.
                            for (int i = 0; i < 216; i += 18) {
                                if (stationRecords[i + 1] == 1
                                        && stationRecords[i + 8] == 1) {
                                    for (int j = 0; j < 216; j += 18) {
                                        if (stationRecords[j + 1] == 1
                                                && stationRecords[j + 8] == 0
                                                && isStationMaxed(j)) {
                                            found = j;
                                            break;
                                        }
                                    }

                                    if (found != -1) {
                                        int sx = stationRecords[found + 5] + (88
                                                + (offsets[0] >> 12));
                                        int sy = stationRecords[found + 6] + (104
                                                + (offsets[1] >> 12));
                                        drawSprite(
                                                1187 + stationRecords[found + 7], sx,
                                                sy, 3, 0);
                                    }
                                }
                            }
                        }
                    } else if (id >= 4217 && id < 4505) {
                        if (mode == 2 && peekHistory() >= 2031
                                && peekHistory() <= 2034) {
                            drawEnemies(id - 4217, y);
                        } else {
                            if (peekHistory() != 2035) {
                                drawCustomer(id - 4217, x, y);
                            }
                        }
                    } else if (id >= 4506 && id < 4794) {
                        if (peekHistory() == 2012 || peekHistory() == 2013) {
                            drawCustomerStatus(id - 4506, x, y);
                        }
                    } else if (id >= 4795 && id < 5083) {
                        if (peekHistory() == 2013) {
                            drawCustomerStatus(id - 4795, x, y);
                        }
                    } else if (id == 5084) {
                        if (peekHistory() != 2035) {
                            drawPanel(x, y);
                        }
                    } else if (id == 5145) {
                        // The test peekHistory() != 2035 is always true once the value equals
                        // 2032.
                        if (peekHistory() == 2032 && peekHistory() != 2035) {
                            drawQueue();
                        }
                    } else if (id >= 5086 && id <= 5089) {
                        if (peekHistory() >= 2031 && peekHistory() <= 2034) {
                            drawUnits(y, 2 - (id - 5086));
                        }
                    } else if (id >= 5090 && id <= 5144) {
                        int idx = id - 5090;
                        if (peekHistory()
                                >= 2031 && peekHistory() <= 2034
                                && mode == 2) {
                            drawNode(idx, stationRecords[idx + 5],
                                    stationRecords[idx + 6] + 104, true, false, false,
                                    false);
                        }
                    } else if (id == 100002) {
                        int phaseNow;
                        if ((phaseNow = peekHistory()) == 2023 || phaseNow == 2033
                                || phaseNow == 2034
                                || phaseNow >= 2021 && phaseNow <= 2022
                                || (activeAction != -1 && actionPhase > 1 ? 1 : 0) != 0
                                || (activeScene != -1 ? 1 : 0) != 0
                                || phaseNow == 2013) {
                            tileBackground(1007);
                        }
                    } else if (id == 100000) {
                        if (peekHistory() == 2023 && suggestedStation >= 0) {
                            int sprite;
                            drawFrame(
                                    sprite = 1401
                                            + elapsedTicks / 100 % 4,
                                    stationRecords[suggestedStation + 5] + x, stationRecords[suggestedStation + 6] + y,
                                    3, 0);
                        }
                    } else if (id == 100001) {
                        drawStatus(peekHistory(), 1, x, y);
                        drawMessages();
                    } else if (id == 100003) {
                        drawStatus(peekHistory(), 2, x, y);
                        drawActionBar();
                        drawScene();
                    } else if (id == 100004) {
                        panelSettled = drawPopupFrame();
                        if (peekHistory() >= 2021 && peekHistory() <= 2022) {
                            spawnBonus(peekHistory());
                        }
                    } else if (id == 100005) {
                        if (panelSettled) {
                            drawStatusBar();
                        }
                    } else if (id == 100006) {
                        drawStatsHeader();
                        drawProfileArrows();
                    }
                } else {
                    if (kind == 3000) {
                        if (id == 2) {
                            drawNinePatch(5, x, y, width, height);
                        } else if (id == 3) {
                            drawNinePatch(16, x, y, width, height);
                        } else if (id >= 4 && id <= 7) {
                            // A pending action forces textShift to -1. A value of 0 draws a plain frame,
                            // and any other value draws the numbered frame with a pointer whose
                            // sub-frame and x position depend on pointerShift from -2 to 2.
                            int textShift = getTextShift();
                            if (activeAction != -1) {
                                textShift = -1;
                            }

                            if (textShift == 0) {
                                drawNinePatch(5, x, y, width, height);
                            } else {
                                int idx = id - 4;
                                int frame;
                                drawNinePatch(frame = 1085 + idx * 9, x, y, width,
                                        height);
                                if ((itemData[6] != 1 || itemData[7]
                                        >> 16 == 0)
                                        && (itemData[6] != 2 || (short) itemData[7]
                                        == 0)) {
                                    int pointerShift = getTextShift();
                                    if (activeAction != -1) {
                                        pointerShift = -1;
                                    }

                                    if (pointerShift != 0) {
                                        int sub = 0;
                                        if (pointerShift == -1) {
                                            sub = 4;
                                        } else if (pointerShift == -2) {
                                            sub = 2;
                                        } else if (pointerShift == 2) {
                                            sub = 5;
                                        }

                                        int shiftW = width * (pointerShift + 2) / 4;
                                        int dy;
                                        int yy;
                                        if (abs(pointerShift) == 2) {
                                            int hw;
                                            // When |pointerShift| is 2 the pointer sits on top, and its x is
                                            // capped at width - 17 so the 17-wide sprite stays
                                            // inside the box.
                                            dy = min(
                                                    hw = width * (pointerShift / 2 + 2)
                                                            / 4,
                                                    width - 10 - 7);
                                            yy = y + 2 - getFrameHeight(1121);
                                        } else {
                                            yy = y + height - 2;
                                            dy = max(shiftW, 17);
                                        }

                                        drawFrame(idx + 1121, x + dy, yy, 17,
                                                sub);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Layout sizes in pixels, looked up by kind and sub. Any pair not listed returns 0.
     */
    private static int getLayoutSize(int kind, int sub) {
        if (kind == 100) {
            if (sub == 0) {
                return 78 - getFontHeight(
                        6);
            } else {
                int val;
                return (val = getFontHeight(6)) + max(val >> 1, 3)
                        + getFrameHeight(4);
            }
        } else if (kind == 200) {
            if (sub == 2) {
                return 7;
            } else if (sub == 3) {
                return 7;
            } else if (sub >= 4 && sub <= 7) {
                return 7;
            } else if (sub == 9) {
                return 2;
            }
        } else if (kind == 300) {
            return 0 + getFontHeight(7);
        } else if (kind == 1000 && sub == 1) {
            if (peekHistory() == 2032 && mode == 1) {
                return 200;
            } else {
                return 600;
            }
        }

        return 0;
    }

    /**
     * Draws a 9-slice panel from sprites 16 to 24 inside a clip limited to the body area. The
     * caller's clip is saved and put back at the end, so callers see no change.
     */
    private static void drawPanel(int x, int y, int w, int h, int size) {
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipW;
        int savedH = clipH;
        int cx = alignX(x, w, size);
        int cy = alignY(y, h, size);
        int margin;
        int half = (margin = getLayoutSize(200, 3)) >> 2;
        int bodyY = getLayoutSize(100, menuStack[menuDepth]);
        setClip(0, bodyY - half, 176, 208 - max(getFontHeight(4), 26) - bodyY
                + (half << 1));
        if (menuStack[menuDepth] == 0) {
            cx -= margin;
            w += margin;
        }

        if (getLayoutSize(300, 0)
                >= 16) {
            w += 7;
            margin += 7;
        }

        int right = h + (half << 1);
        int bottom = w + (margin << 1);
        int left = cy - half;
        int top = cx - margin;
        int cornerSize = 16;
        int cw = getFrameWidth(16);
        int ch = getFrameHeight(16);
        int rightRem = bottom - (cw << 1);
        int bottomRem = right - (ch << 1);
        // When the box is smaller than its two corners, it grows to the corner size and is shifted
        // back by half the shortfall, so it stays centred.
        if (rightRem < 0) {
            top += rightRem / 2;
            rightRem = 0;
            bottom = cw << 1;
        }

        if (bottomRem < 0) {
            left += bottomRem / 2;
            bottomRem = 0;
            right = ch << 1;
        }

        int farX = top + bottom;
        int farY = left + right;
        drawFrame(16, top, left, 20, 0);
        drawFrame(22, farX - cw, left, 20, 0);
        drawFrame(18, top, farY - ch, 20, 0);
        drawFrame(24, farX - cw, farY - ch, 20, 0);
        if (rightRem > 0) {
            fillFrameArea(19, top + cw, left, rightRem, ch);
            fillFrameArea(21, top + cw, farY - ch, rightRem, ch);
        }

        if (bottomRem > 0) {
            fillFrameArea(17, top, left + ch, cw, bottomRem);
            fillFrameArea(23, farX - cw, left + ch, cw, bottomRem);
            if (rightRem > 0) {
                fillFrameArea(20, top + cw, left + ch, rightRem, bottomRem);
            }
        }

        int labelX;
        if (menuStack[menuDepth] == 0) {
            labelX = cx + 14 + 2;
        } else {
            labelX = cx - margin + 2;
        }

        if (getLayoutSize(300, 0)
                >= 16) {
            drawFrame(25, labelX, cy + 2, 20, 0);
        }

        setClip(savedX, savedY, savedW, savedH);
    }

    private static void refreshPauseMenu() {
        // A state value of 2 hides the entry, which matches the hidden test in the row layout.
        indexTable[3365] = (short) (getCareerResume() > 0 ? 0 : 2);
        indexTable[3369] = (short) (sessionStarted && (peekHistory() == 2012 && shiftPhase >= 7 && shiftPhase < 9
                || peekHistory() == 2032 || peekHistory() == 2031) ? 0 : 2);
        // When not paused, this returns to phase 1000 and resets the menu instead of opening it.
        if (!sessionStarted) {
            int phaseCode = 1000;
            navigate(1000, true);
            popMenu();
            return;
        }

        startRequested = true;
        exitRequested = true;
    }

    private static void setPhase(int level, int kind, int arg) {
        releaseStage(16);
        stopMusic();
        gameTrackPlaying = false;
        int phaseCode;
        if (kind == 0) {
            // Stages are numbered 7 per level. kind 2 picks the last stage of the level, (level +
            // 1) * 7 - 1.
            stageIndex = level * 7 + arg;
            phaseCode = 2011;
            navigate(2011, true);
        } else if (kind == 1) {
            setMode(arg, level);
            phaseCode = 2031;
            navigate(2031, true);
        } else if (kind == 2) {
            stageIndex = (level + 1) * 7 - 1;
            phaseCode = 2011;
            navigate(2011, true);
        }
    }

    private static void recordCellResult(int row, int kind, int col, int px, int py) {
        int slotA = -1;
        int idxA = -1;
        int idxB = -1;
        if (kind == 0) {
            // Slots are numbered 10 per row. idxA is the slot after slotA, and when it falls on
            // position 2 of a group of three, idxB also points at slotA + 2.
            if ((idxA = (slotA = row * 10 + col / 2 * 3 + col % 2)
                    + 1) % 10 % 3 == 2) {
                idxB = slotA + 2;
            }
        } else if (kind == 1) {
            slotA = row * 10 + (col + 1) * 3 - 1;
        } else if (kind == 2) {
            slotA = 10 * (row + 1) - 1;
            if (row + 1 < 5) {
                idxA = 10 * (row + 1);
            }
        }

        recordResult(slotA, px, py);
        // Slots after this one unlock only when this slot's count reaches 2. A count of 0 advances
        // the slot, and a count of 1 writes its index instead.
        if (levelMarks(slotA) >= 2) {
            int state;
            if (idxA > 0) {
                if ((state = levelMarks(idxA)) == 0) {
                    queueUnlock(idxA);
                } else if (state == 1) {
                    writeByte(profileOffset + 191, idxA);
                }
            }

            if (idxB > 0 && levelMarks(idxB) == 0) {
                writeByte(profileOffset + 193, idxB + 1);
            }
        }
    }

    private static void registerEvents() {
        initTables();
        // The second argument is the node's draw order. The ids match the 100000-series cases in
        // dispatchEvent, so this ordering fixes which layer draws over which.
        insertNode(addTextNode(100000, 0, 0), 155000);
        insertNode(addTextNode(100001, 0, 0), 149999);
        insertNode(addTextNode(100002, 0, 0), 150000);
        insertNode(addTextNode(100003, 0, 0), 199999);
        insertNode(addTextNode(100004, 0, 0), 200000);
        insertNode(addTextNode(100005, 0, 0), 201000);
        insertNode(addTextNode(100006, 0, 0), 201001);
    }

  private static void startLevel() {
    layoutHud();
    clearPopups();
    shiftPhase = 6;
    clearSlots();
    clearStations();
    clearOptionSlots();
    prepareBank();
    // The offset is applied only outside demo mode and outside history states 2031 to 2034.
    if ((peekHistory() < 2031 || peekHistory() > 2034) && !restartingDay) {
        setOffset(getViewHeight(), 4096);
    }
    resetSelection();
    markerTarget[0] = 14;
    markerTarget[1] = 7;
    syncPosition();
    refreshDayEntries();
    heldItem = 0;
    pendingHeldItem = 0;
    chefState[0] = 0;
    chefState[1] = 0;
    int k = 0;
    while (k < 3) {
        chefState[k + 2] = -1;
        k++;
    }
    walkState = 2;
    resetChefActions();
    for (byte idx = 0; idx < ingredientPool.length; idx++) {
        ingredientPool[idx] = -1;
    }
    toppingCount = 0;
    // Counts the set bits in the 6-bit field at offset 22; each one adds one more ingredientPool slot
    // beyond the base 8, up to 12 of 12 entries.
    int flags = readPackedBits(configData, stageIndex, 22, 6);
    for (k = 0; k < 6; k++) {
        if ((flags & 1 << k) != 0) {
            toppingCount++;
        }
    }
    for (k = 0; k < 12; k++) {
        if (k < 8 + toppingCount) {
            // Slots cycle through values 1 to 4; the rest stay -1.
            ingredientPool[k] = (byte)(k % 4 + 1);
        }
    }
    earnedPay = 0;
    shownMoney = 0;
    shownRivalMoney = 0;
    // The stage length is read in seconds and stored in milliseconds; 30 becomes 30000.
    remainingTime = stageDuration = readPackedValue(configData, stageIndex, 59, 0) * 1000;
    dayElapsed = 0;
    customerCount = readPackedValue(configData, stageIndex, 31, 0);
    customersSpawned = 0;
    customersPaid = 0;
    customersLost = 0;
    pairCursor = 0;
    dayEndTimer = 0;
    goalMoney = readPackedValue(configData, stageIndex, 60, 0);
    expertMoney = readPackedValue(configData, stageIndex, 61, 0);
    fillArray(candidateIds, 0);
    fillArray(pairPositions, 0);
    fillArray(scratchInts, 0);
    fillArray(bestBoard, 0);
    int initCount = readPackedValue(configData, stageIndex, 58, 0);
    int n = 0;
    for (int j = 0; j < 10; j++) {
        if (readPackedValue(configData, stageIndex, j + 32, 0) > 0) {
            int slotId = j;
            int rank;
            // The loop runs only while rank < 0, but rank starts positive here, so no candidate is
            // added and rank keeps the value read.
            for (rank = readPackedValue(configData, stageIndex, j + 32, 0);
                    rank < 0; rank++) {
                candidateIds[n++] = slotId;
            }
            // Builds (weight, id) pairs in scratchInts for the proportional fill that follows.
            scratchInts[j << 1] = rank;
            scratchInts[(j << 1) + 1] = slotId;
        }
    }
    allocateProportional(candidateIds, n, customerCount - n, scratchInts, 10);
    shuffleRange(candidateIds, 0, customerCount);
    // Move paired candidates to the end of the list
    int pairs = 0;
    int limit = customerCount;
    for (int m = 0; m < limit; m++) {
        int id = candidateIds[m];
        int rank2;
        // A candidate with a positive value at offset id + 42 is moved to the tail, up to twice
        // the count read at offset 29, so pairs can be built from the tail later.
        if ((rank2 = readPackedValue(configData, stageIndex, id + 42, 0)) > 0 && pairs < readPackedValue(configData, stageIndex, 29, 0) << 1) {
            // Shifts the rest of the list down over slot m; m is then decremented so the element
            // that slid into m is examined too.
            shiftArray(candidateIds, limit - m, m, 1);
            int[] candidates2 = candidateIds;
            limit--;
            candidates2[limit] = id;
            pairs++;
            m--;
        }
    }
    // Rounded down to an even number so the tail splits into whole pairs.
    int pairLimit = pairs & 65534;
    int w = 0;
    for (k = 2; k <= 5; k++) {
        // Weights for kinds 2 to 5 come from offsets 54 to 57.
        scratchInts[w++] = readPackedValue(configData, stageIndex, k + 54 - 2, 0);
        scratchInts[w++] = k;
    }
    allocateProportional(bestBoard, 0, customerCount, scratchInts, 4);
    shuffleRange(bestBoard, 0, customerCount);
    // Pack the kind into the top byte and the value into the low 23 bits
    for (k = 0; k < customerCount; k++) {
        int id;
        int packed = createOrder(id = candidateIds[k], bestBoard[k]);
        // Builds (id + 9) << 24 | (packed & 0x7FFFFF); + binds tighter than <<, so id 0 gives kind
        // 9 in the top byte and bit 23 stays free for the marked flag.
        candidateIds[k] = id + 9 << 24 | packed & 8388607;
    }
    int pairHalf;
    // Each pair goes to a sorted random position below offset; handling the positions from highest
    // to lowest keeps the lower ones valid after each two-element insert.
    if ((pairHalf = pairLimit >> 1) > 0) {
        int offset = customerCount - pairLimit;
        for (k = 0; k < pairHalf; k++) {
            bestBoard[k] = randomBelow(offset);
        }
        sortRange(bestBoard, 0, pairHalf - 1);
        for (k = pairHalf - 1; k >= 0; k--) {
            // Both pops come from the same index, taking two consecutive tail entries, which are
            // inserted next to each other at pos.
            int popA = popAt(candidateIds, customerCount, offset);
            int popB = popAt(candidateIds, customerCount, offset);
            int pos = bestBoard[k];
            insertAt(candidateIds, customerCount, pos, popA);
            insertAt(candidateIds, customerCount, pos, popB);
            offset += 2;
            // Records 1 + pos as the pair's second index; every pair placed later in the loop lies
            // below this one, so the later tags already stored are moved up by 2.
            pairPositions[k] = pos + 1;
            for (int q = k + 1; q < pairHalf; q++) {
                pairPositions[q] += 2;
            }
        }
    }
    fillArray(scratchInts, 0);
    int found = 0;
    int remaining = initCount;
    for (k = 0; k < customerCount; k++) {
        int kind;
        if ((kind = candidateIds[k] >> 24) == 16) {
            // Bit 23 (8388608) marks a candidate; kind 16 entries are always marked and each one
            // uses up one of the initCount marks.
            candidateIds[k] |= 8388608;
            scratchInts[k] = k;
            remaining--;
        }
    }
    int paired;
    for (k = 1; k < customerCount; k++) {
        paired = 0;
        for (int q = 0; q < pairHalf; q++) {
            // Positions covered by a pair (tag and tag - 1) are never chosen for a random mark.
            if (k == pairPositions[q] || k == pairPositions[q] - 1) {
                paired = 1;
            }
        }
        // Maps the stored kind back to a bit position: kind 9 gives bit 1, so bit 0 of the mask is
        // never tested here.
        int bit = (candidateIds[k] >> 24) - 9 + 1;
        int mask;
        if (paired == 0 && (((mask = readPackedBits(configData, stageIndex, 0, 10))) & 1 << bit) != 0) {
            int dup = 0;
            for (int q = 0; q < found; q++) {
                if (scratchInts[q] == k) {
                    dup = 1;
                }
            }
            if (dup == 0 && scratchInts[k] != -1) {
                scratchInts[found] = k;
                found++;
            }
        }
    }
    shuffleRange(scratchInts, 0, found);
    int marked = 0;
    for (k = 0; k < customerCount; k++) {
        int kind;
        // Stops once marked reaches remaining; if remaining is already zero or below, the ++ test
        // never matches and every eligible entry is marked.
        if (scratchInts[k] != 0 && (kind = candidateIds[scratchInts[k]] >> 24) != 16) {
            candidateIds[scratchInts[k]] |= 8388608;
            if (++marked == remaining) {
                break;
            }
        }
    }
    earnedTips = 0;
    fillArray(servedCakes, -1);
    servedCakeCount = 0;
    // Expiry is set two seconds before the stage ends.
    nextRivalTick = stageDuration - 2000;
    rivalMoney = 0;
    for (k = 0; k < 6; k++) {
        activeMessages[k] = -1;
    }
    clearMessages();
    sparkleShown = false;
    if (!restartingDay) {
        tryStartCellScene(true);
    }
    // Copy six-byte records until the -10 terminator
    int src = 0;
    int dst = 0;
    do {
        comboTable[dst * 6] = comboData[src];
        comboTable[dst * 6 + 1] = comboData[src + 1];
        comboTable[dst * 6 + 2] = comboData[src + 2];
        comboTable[dst * 6 + 2 + 1] = comboData[src + 3];
        comboTable[dst * 6 + 4] = comboData[src + 4];
        comboTable[dst * 6 + 4 + 1] = comboData[src + 5];
        dst++;
        src += 6;
    }
    while (comboData[src] != -10);
    if (mapCellKind == 2) {
        stopMusic();
        gameTrackPlaying = false;
        playMusic(9, 0);
        int sound = 38;
        playSound(38, 1, 1);
        shiftMusicStarted = true;
    } else {
        stopMusic();
        gameTrackPlaying = false;
        playMusic(8, 0);
        shiftMusicStarted = true;
    }
    comboBonusOn = false;
    comboBonusTime = 0;
    idleTime = 0;
    rivalTickActive = 0;
    paymentFlag = 0;
    paymentTime = 0;
    hudSlideX = 0;
    hudLift = 4096;
    closingSceneStarted = false;
    stationIntroShown = false;
    fadeStep = 0;
    cameraOffsets[1] = textWidth(5, formatValue(999999, labels[37]));
    cameraOffsets[2] = getFontHeight(5);
    // The width depends on the flag: 58 when clear, 88 otherwise.
    layoutMoneyBar(hudTop, 43, 7, isPortrait() ? 58 : 88, true);
    layoutBar(hudBottom, 43, 21, isPortrait() ? 58 : 88, 1017);
    timeUpPlayed = false;
    newRankPending = false;
  }

  private static void layoutHud() {
    int worldW = bankState[6];
    int worldH = bankState[7];
    // With the flag clear the width is worldW and the height 28 more than worldH; otherwise the width is
    // worldH and the height worldW.
    setViewport(bankState[4], bankState[5],
        isPortrait() ? worldW : worldH,
        isPortrait() ? worldH + 28 : worldW);
    // Clips the 176x208 screen below a band whose height was stored in cameraOffsets[2].
    setClipRect(0, cameraOffsets[2], 176, 208 - cameraOffsets[2]);
  }

  private static void refreshDayEntries() {
    // Saves the current selection before the entries are rebuilt, so it can be selected again
    // afterwards.
    boolean isOn = entryIndex >= 0 && hotspots[entryIndex] != 0;
    int savedType = entryIndex >= 0 ? hotspots[entryIndex] : -1;
    int savedEntry = entryIndex >= 0 ? hotspots[entryIndex + 1] : -1;
    clearEntries();
    // stationRecords holds 12 records of 18 ints each; -1 in the first field marks an empty record.
    for (int off = 0; off < 216; off += 18) {
        if (stationRecords[off] != -1) {
            addEntry(2, off, stationRecords[off + 5], stationRecords[off + 6]);
        }
    }
    // customerRecords holds 12 records of 24 ints; -1 and -2 both mean the record is not drawn. Field
    // 23 packs x in the high 16 bits and signed y in the low 16.
    for (int off = 0; off < 288; off += 24) {
        if (customerRecords[off] != -1 && customerRecords[off] != -2) {
            addEntry(1, off,
                (customerRecords[off + 23] >> 16) + ((isPortrait() ? 16 : 43) * 181 >> 8),
                (short) customerRecords[off + 23] + ((isPortrait() ? 12 : -23) * 181 >> 8));
        }
    }
    if (isOn) {
        selectEntry(findEntry(savedType, savedEntry));
    }
  }

  private static void handleInput() {
    // Input is acted on only while 2012 is on top of the history.
    if (peekHistory() != 2012) {
        return;
    }
    if (entryIndex >= 0 && hotspots[entryIndex] != 0) {
        lastConfirmTime = elapsedTicks;
        int type = entryIndex >= 0 ? hotspots[entryIndex] : -1;
        int base = entryIndex >= 0 ? hotspots[entryIndex + 1] : -1;
        if (type == 2) {
            int cellVal;
            int op = stationRecords[base + 1];
            cellVal = stationRecords[base + 15];
            int cellFlag;
            // A stored value whose flag at +16 is 0 is ignored.
            if ((cellFlag = stationRecords[base + 16]) == 0 && cellVal != 0) {
                cellVal = 0;
            }
            boolean moving = stationRecords[base + 17] > 0;
            int cellLow;
            // The low 20 bits hold the value; the high bits 268435456 (1 << 28) and 536870912 (1
            // << 29) serve as special held markers.
            int cellKind = countNibbles(cellLow = cellVal & 1048575);
            int boardVal;
            int kindB = countNibbles((boardVal = pendingHeldItem) & 1048575);
            int opCopy;
            int boardCopy;
            if (op == 7) {
                if (moving) {
                    addSlot(type, base, -1, 1);
                }
                return;
            }
            if (op == 6) {
                if (kindB != 0 || boardVal == 536870912) {
                    return;
                }
                if (stationRecords[base + 13] == 1) {
                    if (boardVal != 268435456) {
                        addSlot(type, base, -1, 1);
                    } else {
                        addSlot(type, base, -1, 3);
                    }
                } else {
                    addSlot(type, base, -1, -1);
                }
            } else if (op == 8 && boardVal != 0) {
                popupMode = 4;
                pushHistory(2013);
            } else if (cellVal == 0 && op == 1) {
                popupMode = 1;
                pushHistory(2013);
            } else if (!moving && boardVal == 0) {
                addSlot(type, base, cellVal, 0);
                stationRecords[base + 15] = 0;
                pendingHeldItem = cellVal;
            } else if (cellVal == 0 && op == 5 && boardVal != 536870912 && moving) {
                addSlot(type, base, 536870912, 1);
                stationRecords[base + 15] = 536870912;
                stationRecords[base + 16] = 1;
            } else if (cellVal == 0 && op == 2 && (kindB == 1 || kindB == 3) && (boardVal >> 16 & 0xF) == 0) {
                popupMode = 1;
                pushHistory(2013);
            } else if (cellVal == 0 && op == 3 && toppingCount > 0 && (kindB == 2 || kindB == 4)) {
                popupMode = 1;
                pushHistory(2013);
            } else if (cellVal != 0 && op == 2 && cellKind == 2 && kindB == 1) {
                popupMode = 3;
                pushHistory(2013);
            } else if (cellVal != 0 && op == 2 && kindB > 0 && isPairValid(cellLow, boardVal & 1048575)) {
                popupMode = 2;
                pushHistory(2013);
            } else if (cellVal != 0 && op == 4 && kindB > 0 && isPairValid(cellLow, boardVal & 1048575)) {
                popupMode = 2;
                pushHistory(2013);
            } else if (moving && boardVal != 0) {
                if (op == 8) {
                    addSlot(type, base, 0, 0);
                    pendingHeldItem = 0;
                } else {
                    opCopy = op;
                    boardCopy = boardVal;
                    // Check whether the held value fits this cell's kind
                    boolean allowed;
                    // A held value in the low 20 bits fits ops 1 to 4; the 1 << 28 marker fits
                    // only op 6, and the 1 << 29 marker fits only op 5.
                    if ((boardVal & 1048575) != 0) {
                        allowed = opCopy >= 1 && opCopy <= 3 || opCopy == 4;
                    } else {
                        allowed = boardCopy == 268435456  ? opCopy == 6 : (boardCopy == 536870912 && opCopy == 5) ? true : false;
                    }
                    if (allowed) {
                        addSlot(type, base, boardVal, 3);
                        stationRecords[base + 15] = boardVal;
                        stationRecords[base + 16] = 1;
                        pendingHeldItem = 0;
                    }
                }
            } else {
                int sound = 41;
                playSound(41, 1, 1);
            }
        } else {
            addSlot(type, base, pendingHeldItem, 0);
            // For slot kind 4, the held value is dropped if any of fields 13 to 15 matches
            // heldItem.
            if (customerRecords[base] == 4) {
                for (int k = 13; k <= 15; k++) {
                    if (isEqual(customerRecords[base + k], heldItem)) {
                        pendingHeldItem = 0;
                    }
                }
            }
        }
    }
    refreshSlots();
  }

  private static void applyAction(int index, boolean flag, int value) {
    int kind = stationRecords[index + 1];
    int op = stationRecords[index];
    // Kinds 1 to 4 and kind 5 share the same field updates; only the heldItem handling differs.
    if (kind >= 1 && kind <= 3 || kind == 4) {
        if (op == 1) {
            stationRecords[index + 14] = value;
        } else if (op == 3) {
            stationRecords[index + 12] = value;
            stationRecords[index + 13] = 1;
            stationRecords[index + 14] = 0;
        } else if (op == 0) {
            stationRecords[index + 12] = 0;
            stationRecords[index + 13] = 0;
            stationRecords[index + 14] = 0;
        }
        if (flag) {
            heldItem = value;
            resetChefPose();
            return;
        } else if (kind != 1 || op != 1) {
            heldItem = 0;
            resetChefPose();
            return;
        }
    } else if (kind == 5) {
        if (op == 1) {
            stationRecords[index + 14] = value;
        } else if (op == 3) {
            stationRecords[index + 12] = value;
            stationRecords[index + 13] = 1;
            stationRecords[index + 14] = 0;
        } else if (op == 0) {
            stationRecords[index + 12] = 0;
            stationRecords[index + 13] = 0;
            stationRecords[index + 14] = 0;
        }
        if (flag && heldItem == 0) {
            heldItem = 536870912;
            resetChefPose();
            return;
        } else if (heldItem == 536870912) {
            heldItem = 0;
            resetChefPose();
            return;
        }
    } else if (kind == 6) {
        // Kind 6 works as a counter at +13: handing over the 1 << 28 marker adds one, taking it
        // removes one, and an empty counter sets the op to 1.
        if (heldItem == 268435456 && op == 3) {
            heldItem = 0;
            resetChefPose();
            stationRecords[index + 13]++;
            return;
        } else if (heldItem != 268435456 && stationRecords[index + 13] > 0) {
            heldItem = 268435456;
            resetChefPose();
            stationRecords[index + 13]--;
            return;
        } else if (stationRecords[index + 13] <= 0 && op != 1) {
            stationRecords[index] = 1;
            playStationSound(kind, 1);
            return;
        }
    } else if (kind == 8) {
        if ((heldItem & 1048575) != 0) {
            itemDiscarded = true;
            // Counter 25 is incremented only when a real value was held.
            writeInt(25, readInt(25) + 1);
            playStationSound(kind, 1);
        }
        heldItem = 0;
        resetChefPose();
        heldItem = 0;
        resetChefPose();
        heldItem = 0;
        resetChefPose();
    }
  }

	private static void updateChef(int delta) {
		refreshSlots();
		int packed;
		int type = (packed = actionQueue[0]) >> 16;
		short id = (short) packed;
		if (packed == 0) {
			walkState = 2;
			// Idle time only builds up while no key is held; after five seconds of it, the idle
			// animation node starts and the frame ends.
			if (heldItem == 0 && (chefIdleTime += delta) >= 5000) {
				resetChefPose();
				addAnimNode(2, 2500, 0, 0, 0);
				return;
			}
		} else if (walkState == 2 || walkState == 1) {
			int targetPosX = Integer.MIN_VALUE;
			int targetPosY = Integer.MIN_VALUE;
			int index;
			// If no entry is found, the target stays at Integer.MIN_VALUE, which differs from any
			// real cursor position, so the move branch below is taken with huge deltas.
			if ((index = findEntry(type, id)) != -1) {
				if (peekHistory() >= 2031 && peekHistory() <= 2034) {
					targetPosX = 44;
					targetPosY = hotspots[index + 3];
				} else {
					int posX = hotspots[index + 2];
					int offset;
					if (isPortrait() && hotspots[index] == 1) {
						int limit = hotspots[index + 2];
						int count = 0;
						for (int i = 0; i < 288; i += 24) {
							if (customerRecords[i] != -1 && customerRecords[i] != -2
									&& (customerRecords[i + 23] >> 16) + ((isPortrait() ? 16 : 43) * 181 >> 8) < limit) {
								count++;
							}
						}
						// Exactly three units short of the limit moves the target to the left
						// side, any other count to the right.
						offset = count == 3 ? -22 : 21;
					} else {
						offset = 0;
					}
					posX += offset;
					int buildIndex = hotspots[index + 1];
					if (hotspots[index] == 2 && stationRecords[buildIndex + 1] == 8) {
						posX += chefState[0] <= stationRecords[buildIndex + 5] ? -22 : 21;
					}
					targetPosX = clamp(posX, bankState[0], bankState[0] + bankState[2]);
					targetPosY = clamp(hotspots[index + 3], bankState[1], bankState[1] + bankState[3]);
				}
			}
			// A pending move takes priority: the action on the target is only handled on a later
			// frame once the cursor sits exactly on it.
			if (chefState[0] != targetPosX || chefState[1] != targetPosY) {
				int startX = chefState[0];
				int startY = chefState[1];
				resetChefPose();
				int dx = targetPosX - startX;
				int dy = targetPosY - startY;
				// Squared length times four, so the 8.8 root below comes out as twice the distance
				// in 8.8 fixed point; shifting the root right by 5 then gives the pixel distance
				// times four. Large offsets can overflow int here.
				int square = dx * dx + dy * dy << 2;
				// Integer square root by Newton's method, in 8.8 fixed point
				int root = square;
				while (true) {
					// Guards the division below: a zero distance would start the iteration at
					// zero.
					if (root == 0) {
						root = 1;
					}
					int next = root + (square << 8) / root >> 1;
					// Stops once two successive estimates differ by less than one whole unit in
					// 8.8 fixed point.
					if (root - next < 256 && next - root < 256) {
						int distance = next >> 5;
						int speed = 16;
						int rating = upgradeTier(10, 0, stageIndex);
						int targetSpeed;
						if (comboBonusOn) {
							if (rating == 1) {
								speed = 10;
							} else if (rating == 2) {
								speed = 8;
							}
							targetSpeed = speed >> 1;
						} else {
							targetSpeed = rating == 1 ? 10 : rating == 2 ? 8 : 16;
						}
						// Dividing by 181 and shifting by 8 divides by about 0.707, i.e.
						// multiplies by about 1.41. Example: distance 40, target speed 16 gives 16
						// * (10240 / 181) = 16 * 56 = 896.
						int duration = targetSpeed * ((distance << 8) / 181);
						// While the history top is in 2031..2034 the move time is fixed: 200, or
						// 400 for longer moves, whatever the speed.
						if (peekHistory() >= 2031 && peekHistory() <= 2034) {
							duration = 200;
							if (distance > 40) {
								duration = 400;
							}
						}
						// Packs x in the high 16 bits and y in the low 16 bits; y is read back
						// with a short cast, so each half must fit a signed 16-bit value.
						int start = startX << 16 & ~0xffff | startY & 0xffff;
						int move = dx << 16 & ~0xffff | dy & 0xffff;
						int direction;
						// Ties go to the vertical directions: 1 and 2 are left and right, 3 and 4
						// are up and down.
						if (abs(dx) > abs(dy)) {
							direction = dx < 0 ? 1 : 2;
						} else {
							direction = dy < 0 ? 3 : 4;
						}
						addAnimNode(1, duration, start, move, direction);
						walkState = 0;
						return;
					}
					root = next;
				}
			}
			if (type == 1) {
				short unit = id;
				int state;
				if ((state = customerRecords[unit]) != -1) {
					// The special key value 268435456 (bit 28) acts on any unit state except 5 and
					// 7.
					if (state != 7 && state != 5 && heldItem == 268435456) {
						heldItem = 0;
						resetChefPose();
						restorePatience(unit, 4);
						writeInt(29, readInt(29) + 1);
						int atlas = customerRecords[unit + 18] - 9;
						int frame = atlasOffsets[atlas];
						int halfWidth = getFrameWidth(atlasIndex[frame]) / 2;
						for (int n = 0; n < 6; n++) {
							int rx = randomBelow(14) - 7;
							int ry = -halfWidth + randomBelow(14) - 7;
							int angle = randomBelow(4096);
							int px = (customerRecords[unit + 23] >> 16) + rx;
							int py = (short) customerRecords[unit + 23] + ry;
							int life = randomBelow(300);
							int node = addAnimNode(18, life + 800, px << 16 & ~0xffff | py & 0xffff, angle, life);
							if (isPortrait()) {
								insertNode(node, 9999);
							} else {
								insertNode(node, 100000 + (short) customerRecords[unit + 23] + 5);
							}
						}
						playSoundOnce(21);
					} else {
						switch (state) {
						case 2:
							customerRecords[unit] = 3;
							customerRecords[unit + 22] = remainingTime;
							restorePatience(unit, 2);
							pressSpecialKey(4);
							playSoundOnce(22);
							break;
						case 4:
							if (heldItem > 0) {
								for (int slot = 13; slot <= 15; slot++) {
									// The low 20 bits of heldItem hold an item mask; when they are
									// zero, only the bare bit-29 value 536870912 is matched.
									if ((heldItem & 0xfffff) != 0) {
										if (isEqual(customerRecords[unit + slot], heldItem & 0xfffff)) {
											customerRecords[unit + 11] += countNibbles(heldItem & 0xfffff) * 10;
											// servedCakes has no bound check here, so servedCakeCount must
											// stay below its length.
											servedCakes[servedCakeCount] = customerRecords[unit + slot];
											servedCakeCount++;
											customerRecords[unit + slot] = 0;
											restorePatience(unit, 4);
											heldItem = 0;
											resetChefPose();
											pendingHeldItem = 0;
											pressSpecialKey(3);
											if (customerRecords[unit + 18] == 18 && customerRecords[unit + 16] > 0) {
												showEmote(unit, 0, 4);
												customerRecords[unit] = 2;
												customerRecords[unit + 22] = remainingTime;
												customerRecords[unit + 17] = 0;
												customerRecords[unit + 16]--;
												// This break leaves only the switch, not the slot
												// loop; heldItem is already 0, so the remaining slots
												// do nothing.
												break;
											}
										}
									} else if (heldItem == 536870912 && customerRecords[unit + slot] == 536870912) {
										customerRecords[unit + slot] = 0;
										customerRecords[unit + 11] += 5;
										restorePatience(unit, 3);
										heldItem = 0;
										resetChefPose();
										pendingHeldItem = 0;
										writeInt(33, readInt(33) + 1);
									}
								}
							}
							break;
						case 7: {
							earnedPay += customerRecords[unit + 11];
							earnedTips += customerRecords[unit + 12];
							int total = customerRecords[unit + 11] + customerRecords[unit + 12];
							insertNode(addAnimNode(15, 1500,
									(customerRecords[unit + 23] >> 16) + ((isPortrait() ? 20 : 50) * 181 >> 8) << 16 & ~0xffff
									| (short) customerRecords[unit + 23] + ((isPortrait() ? 20 : -20) * 181 >> 8) & 0xffff, total, 0),
									199999);
							customerRecords[unit + 11] = 0;
							paymentFlag = 1;
							paymentTime = remainingTime;
							releaseSlot(unit);
							customersPaid++;
							playSoundOnce(23);
							pressSpecialKey(5);
							boolean bonus = customerRecords[unit + 19] > 0;
							writeInt(17, readInt(17) + (bonus ? 2 : 1));
							break;
						}
						default:
							break;
						}
					}
				}
				// States 5 and 6 end the frame without clearing the panel entry.
				if (customerRecords[id] == 6 || customerRecords[id] == 5) {
					return;
				}
			} else {
				if (type != 2) {
					return;
				}
				if (peekHistory() == 2032 && mode == 2) {
					short slot = id;
					// The value 999999 in the second field marks a plain selection: each build
					// record is 18 ints long, so slot / 18 is the record index.
					if (actionQueue[1] == 999999) {
						dropQueuedAction();
						cursorRow = slot / 18;
						insertNode(playerNode, 10000 + (cursorRow + 1) * 10 + 2);
						return;
					}
					insertNode(playerNode, 10000 + (cursorRow + 1) * 10 + 2);
					if (stationRecords[slot] != 1) {
						int action = actionQueue[1];
						int op;
						if ((op = actionQueue[2]) >= 0) {
							stationRecords[slot] = op;
						}
						if (op == 1) {
							applyAction(slot, false, action);
						} else if (op != 3) {
							if (op == 0) {
								applyAction(slot, true, action);
								// The cue sound repeats at most once per dataOffsets[68] time units.
								if (lastCueSoundTime + dataOffsets[68] < elapsedTicks) {
									playSoundOnce(16);
									lastCueSoundTime = elapsedTicks;
								}
								appliedActions++;
							} else {
								applyAction(slot, false, 0);
							}
						}
						dropQueuedAction();
					}
					return;
				}
				recordStationAction(id);
				short slot = id;
				if (stationRecords[slot] == 1) {
					return;
				}
				int action = actionQueue[1];
				int op = actionQueue[2];
				faceStation(slot);
				if (op >= 0) {
					stationRecords[slot] = op;
					playStationSound(stationRecords[slot + 1], op);
				}
				if (op == 1) {
					applyAction(slot, false, action);
				} else if (op == 3) {
					applyAction(slot, false, action);
				} else if (op == 0) {
					applyAction(slot, true, action);
				} else {
					applyAction(slot, false, 0);
				}
			}
			dropQueuedAction();
		}
	}

	private static void drawPanel(int offsetX, int offsetY) {
		if (peekHistory() >= 2031 && peekHistory() <= 2034) {
			offsetX = 88;
			offsetY = 104;
		}
		int x = chefState[0] + offsetX;
		int y = chefState[1] + offsetY;
		drawFrame(1008, x + 2, y + 32, 3, 0);
		for (int i = 0; i < 3; i++) {
			int off;
			if ((off = chefState[i + 2]) >= 0) {
				drawSprite(off, x, y, 3, 0);
			} else if (off == -2) {
				int shift;
				if (chefState[5] == 1) {
					shift = 0;
				} else if (chefState[5] == 2) {
					shift = 0;
				} else if (chefState[5] == 3) {
					shift = 10;
				} else {
					shift = -13;
				}
				int iconX = x + shift;
				int iconY = y - 16 + 3;
				if ((heldItem & 0xfffff) != 0) {
					drawFrame(998, iconX, iconY, 3, 0);
					drawDish(heldItem, iconX, y - 16);
				} else if (heldItem == 268435456) {
					drawFrame(998, iconX, iconY, 3, 0);
					drawFrame(1273, iconX, iconY, 3, 0);
				} else if (heldItem == 536870912) {
					drawFrame(998, iconX, iconY, 3, 0);
					drawFrame(1274, iconX, iconY, 3, 0);
				}
			}
		}
	}

	private static void refreshSlots() {
		for (int off = 0; off < 216; off += 18) {
			if (stationRecords[off] != -1) {
				boolean exist = false;
				for (int i = 0; i < 27; i += 3) {
					int move;
					// An item slot points at this build when its high half is type 2 and its low
					// half equals the record offset.
					if ((move = actionQueue[i]) != 0 && (move >> 16 == 2 && off == (short) move)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					int x = stationRecords[off + 12];
					int y = stationRecords[off + 13];
					if (stationRecords[off] == 1) {
						x = stationRecords[off + 14];
						y = 1;
					}
					stationRecords[off + 15] = x;
					stationRecords[off + 16] = y;
				}
				// Only idle records (state 0) with no queued action are flagged in field 17.
				boolean b = stationRecords[off] == 0 && !exist;
				stationRecords[off + 17] = b ? 1 : 0;
			}
		}
		if (actionQueue[0] == 0) {
			pendingHeldItem = heldItem;
		}
	}

	private static void addSlot(int type, int id, int x, int y) {
		int packed = type << 16 & ~0xffff | id & 0xffff;
		// While the history top is in 2031..2034, only one entry (the first three ints) may be
		// queued.
		for (int i = 0; i < (peekHistory() >= 2031 && peekHistory() <= 2034 ? 3 : 27); i += 3) {
			// An identical entry already queued is not added twice; when all nine entries are
			// full, the call does nothing.
			if (actionQueue[i] == packed && actionQueue[i + 1] == x && actionQueue[i + 2] == y) {
				return;
			}
			if (actionQueue[i] == 0) {
				actionQueue[i] = packed;
				actionQueue[i + 1] = x;
				actionQueue[i + 2] = y;
				playSound(40, 1, 1);
				return;
			}
		}
	}

	private static void dropQueuedAction() {
		// Drops the first three-int entry; the rest move forward.
		shiftArray(actionQueue, 27, 0, 3);
	}

	private static void resetChefActions() {
		fillArray(actionQueue, 0);
		walkState = 2;
		resetChefPose();
	}

	private static void layoutMoneyBar(int[] indices, int x, int y, int width, boolean mirrored) {
		boolean a = cellIndex % 10 % 3 == 2;
		initTable(indices, 4, 1);
		setEntry(indices, 0, 0, 7);
		setEntry(indices, 0, 3, 7);
		setEntry(indices, 1, 0, 14);
		scratchInts[0] = 0;
		scratchInts[1] = a ? 1 : 4;
		scratchInts[2] = a ? 4 : 1;
		scratchInts[3] = 0;
		allocateWeighted(indices, 0, width, scratchInts);
		setPair(indices, 43, 7);
	}

	private static void layoutBar(int[] indices, int x, int y, int width, int sprite) {
		initTable(indices, 3, 1);
		setEntry(indices, 0, 0, getFrameHeight(sprite));
		setEntry(indices, 0, 2, getFrameHeight(sprite));
		setEntry(indices, 1, 0, getFrameWidth(sprite));
		scratchInts[0] = 0;
		scratchInts[1] = 10;
		scratchInts[2] = 0;
		allocateWeighted(indices, 0, width, scratchInts);
		setPair(indices, x, y);
	}

	/** Draws a three-part bar: first the background, then the part filled by value out of maxValue. */
	private static void drawRowBars(int[] indices, int value, int maxValue, int x, int y, boolean mirrored) {
		int total;
		// The filled length is capped at the full bar length, so a value above maxValue cannot
		// overdraw. maxValue must not be zero.
		int maxDraw = min(total = indices[indices[6]] + indices[indices[6] + 1] + indices[indices[6] + 2],
				total * value / maxValue);
		computeBounds(indices, scratchInts, 0, 0);
		// shownMoney is in 1/4096 units of the bar height, e.g. 2048 moves the bar up by half its
		// height.
		int step = -(shownMoney * (scratchInts[1] + scratchInts[3]) >> 12);
		fillArray(scratchInts, 0);
		for (int pass = 0; pass < 2; pass++) {
			int tileFrame;
			if (pass == 0) {
				tileFrame = 1009;
			} else {
				tileFrame = 1013;
			}
			int drawn = 0;
			for (int i = 0; i < 3; i++) {
				int part = mirrored ? 2 - i : i;
				computeBounds(indices, scratchInts, part, 0);
				if (pass == 1) {
					if (drawn >= maxDraw) {
						break;
					}
					int excess;
					// A negative excess means this part is only partly filled; a mirrored bar
					// trims from its left edge, so it fills from the right.
					if ((excess = maxDraw - drawn - scratchInts[2]) < 0) {
						if (mirrored) {
							scratchInts[0] -= excess;
						}
						scratchInts[2] += excess;
					}
				}
				scratchInts[1] += step;
				// Frames advance per part (1009..1011 and 1013..1015); the third frame of each set
				// is never drawn.
				if (tileFrame != 1011 && tileFrame != 1015) {
					drawTiles(tileFrame++, scratchInts[0], scratchInts[1], scratchInts[2], scratchInts[3], mirrored ? 4 : 0);
				} else {
					// The end piece reuses the first frame, flipped
					int current = tileFrame = tileFrame == 1015 ? 1013 : 1009;
					tileFrame++;
					drawTiles(current, scratchInts[0], scratchInts[1], scratchInts[2], scratchInts[3], mirrored ? 0 : 4);
				}
				drawn += scratchInts[2];
			}
		}
	}

	private static void updateRivalMoney() {
		// Progress is per unit of stage time in 1/4096 units; stageDuration must not be zero.
		int roundProgress = (goalMoney << 12) / stageDuration;
		int r = stageDuration / 50;
		if (remainingTime <= nextRivalTick) {
			rivalMoney = (stageDuration - remainingTime) * roundProgress >> 12;
			// The next tick comes after a random number of stageDuration/50 steps, from 5 to 14.
			nextRivalTick = remainingTime - r * (randomBelow(10) + 5);
			playSound(39, 1, 1);
			if (remainingTime < stageDuration - 3000) {
				rivalTickActive = 1;
				rivalTickTime = remainingTime;
			}
		}
		if (remainingTime <= 0) {
			rivalMoney = goalMoney;
			playSound(39, 1, 1);
			rivalTickActive = 1;
		}
		// rivalTickActive clears 1500 time units after it was set by a tick.
		if (rivalTickActive == 1 && rivalTickTime - 1500 > remainingTime) {
			rivalTickActive = 0;
		}
	}

	private static void showDayResults(int a) {
		int i = 0;
		int total;
		if ((total = earnedPay + earnedTips) >= expertMoney) {
			i = 3;
		} else if (total >= goalMoney) {
			i = 2;
		}
		if (a == 2021) {
			if (i >= 2) {
				stopMusic();
				gameTrackPlaying = false;
				playMusic(12, 1);
			} else {
				stopMusic();
				gameTrackPlaying = false;
				playMusic(13, 1);
			}
		}
		if (a == 2021) {
			if (i >= 2) {
				recordCellResult(cellIndex / 10, mapCellKind, cellSub, i, total);
			}
			setCareerResume(2);
			addPlayTotals((stageDuration - remainingTime) / 1000, servedCakeCount);
			saveState();
		}
		scratchInts[0] = 20;
		scratchInts[1] = 0;
		scratchInts[2] = 17;
		scratchInts[3] = 17;
		if (a == 2021) {
			int mIdx = addPopup(0, labels[93]);
			itemData[mIdx + 13 + 1] = 24;
			initItem(mIdx, scratchInts, 15);
			itemData[mIdx + 5] = 1;
			return;
		}
		if (a == 2022) {
			String[] replace = { "" + customersPaid, "" + customerCount };
			int mIdx = addPopup(0, replaceParams(labels[94], replace));
			itemData[mIdx + 13 + 1] = 24;
			initItem(mIdx, scratchInts, 15);
			itemData[mIdx + 5] = 1;
			String block;
			if ((block = checkNewRank()) != null) {
				initStage(67108864);
				int rank;
				if ((rank = readInt(13)) >= rankThreshold(0) && rank <= rankThreshold(1)) {
					block += labels[503];
				}
				int summaryIdx = addPopup(0, block);
				itemData[summaryIdx + 13 + 1] = 24;
				newRankPending = true;
			}
		}
	}

	private static int createOrder(int idx, int stateInfo) {
		// Nibbles 0..3 come from pool group 0, 4..7 from group 1, and 16..19 from group 8;
		// stateInfo of 4 or more also fills bits 8..15, and odd values fill bits 16..19.
		int s = pickIngredient(idx, 0) | pickIngredient(idx, 4) << 4;
		if (stateInfo >= 4) {
			s |= pickIngredient(idx, 0) << 8 | pickIngredient(idx, 4) << 12;
		}
		if (stateInfo % 2 == 1) {
			s |= pickIngredient(idx, 8) << 16;
		}
		return s;
	}

	private static int pickIngredient(int idx, int start) {
		int group;
		// Only starts 4 and 8 map to groups 0 and 1 with preferred colours; start 0 gives group -1
		// and always picks at random.
		if ((group = start - 4 >> 2) >= 0 && group <= 1) {
			int preferred = readPackedValue(customerTypes, idx, 13 + (group << 1), 0);
			int chance = readPackedValue(customerTypes, idx, 14 + (group << 1), 0);
			// Maps any positive value into 1..4, e.g. 6 becomes 2.
			int color = (preferred - 1) % 4 + 1;
			for (int i = 0; i < 4; i++) {
				if (ingredientPool[start + i] == color && randomBelow(100) < chance) {
					return color;
				}
			}
		}
		// Otherwise take the first non-empty entry, starting at a random position
		int first = randomBelow(4);
		for (int i = 0; i < 4; i++) {
			byte value;
			if ((value = ingredientPool[start + (first + i) % 4]) > 0) {
				return value;
			}
		}
		// Returns 0 when all four pool entries at this start are empty.
		return 0;
	}

    private static void spawnNextCandidate() {
        if (customersSpawned >= customerCount)
            return;

        // The configured spawn time is in seconds and is scaled by 1000 so it can be compared with
        // dayElapsed. The candidate waits until that count reaches it.
        int spawnTime = readPackedValue(configData, stageIndex, 62, customersSpawned) * 1000;
        if (dayElapsed < spawnTime)
            return;

        // Slots are 24 ints each; -1 marks a free slot.
        int freeSlot = -1;
        // The slot table holds 12 slots of 24 ints each, 288 in total, and a slot is free while
        // its first int is -1.
        for (int j = 0; j < 288; j += 24) {
            if (customerRecords[j] == -1) {
                freeSlot = j / 24;
                break;
            }
        }

        if (freeSlot == -1)
            return;

        // Each packed entry keeps the type in its top byte, the list in its low 23 bits, and the
        // overlap flag in bit 23.
        int entry = candidateIds[customersSpawned++];
        int type = entry >> 24;
        int list = entry & 0x7FFFFF;
        boolean overlap = (entry & 0x800000) != 0;
        int worldX = 0;
        int worldY = 0;

        // When pairPositions marks this cursor, the next entry holds the companion (type and order);
        // it is read and the cursor moves past it. pairCursor then moves on to the next tag.
        if (pairPositions[pairCursor] == customersSpawned) {
            int next = candidateIds[customersSpawned++];
            worldX = next >> 24;
            worldY = next & 0x7FFFFF;
            pairCursor++;
        } else if (type == 17) {
            worldY = packOrder(8, 2);
            overlap = false;
        } else if (type == 18) {
            worldY = randomBelow(4) + 1;
            overlap = false;
        }

        for (int k = 0; k < 288; k += 24) {
            if (customerRecords[k] != -1)
                continue;

            // Only ints 0 to 22 are cleared here, so int 23 keeps whatever the previous occupant
            // left until rotate writes it.
            for (int B = 0; B < 23; B++)
                customerRecords[k + B] = 0;

            customerRecords[k] = 1;
            customerRecords[k + 18] = type;
            customerRecords[k + 13] = list;
            customerRecords[k + 14] = worldY;
            int cost = 0;

            if (customerRecords[k + 13] > 0) cost++;
            if (customerRecords[k + 14] > 0) cost++;

            // A slot gets mode 2 when both list and worldY are positive or the overlap flag is
            // set, and mode 1 otherwise.
            if (cost == 2 || overlap)
                customerRecords[k + 16] = 2;
            else
                customerRecords[k + 16] = 1;

            // For type 18, the random value from 1 to 4 becomes the mode, and the position field
            // is zeroed.
            if (type == 18) {
                customerRecords[k + 16] = worldY;
                customerRecords[k + 14] = 0;
            }

            int column = profileNumber == 1 ? 52 : 53;
            int level = readPackedValue(configData, stageIndex, column, 0);
            // The first bonus column is a percentage discount. For example, a base of 5 with a
            // bonus of 20 gives 1000*5*80/100 = 4000.
            int value = 1000 * readPackedValue(customerTypes, type - 9, 0, 0) * (100 - readPackedValue(bonusTable, level, 0, 0)) / 100;
            customerRecords[k + 5] = value;
            value = 1000 * readPackedValue(customerTypes, type - 9, 1, 0) * readPackedValue(bonusTable, level, 1, 0) / 100;
            customerRecords[k + 6] = value;
            customerRecords[k + 7] = 1000 * readPackedValue(customerTypes, type - 9, 5, 0);
            customerRecords[k + 19] = worldX;
            customerRecords[k + 21] = 0;
            customerRecords[k + 15] = overlap ? 536870912 : 0;
            customerRecords[k + 8] = 1000 * readPackedValue(customerTypes, type - 9, 6, 0);
            customerRecords[k + 9] = 1000 * readPackedValue(customerTypes, type - 9, 7, 0);
            customerRecords[k + 22] = remainingTime;
            showEmote(k, 0, 5);

            if (customerRecords[k + 19] > 0)
                showEmote(k, 1, 5);

            // Int 23 packs x in its high 16 bits and y in its low 16 bits. The offsets are
            // multiplied by 181>>8, which is about 0.707, so 16 becomes 11.
            addEntry(1, k, (customerRecords[k + 23] >> 16) + ((isPortrait() ? 16 : 43) * 181 >> 8), (short) customerRecords[k + 23] + ((isPortrait() ? 12 : -23) * 181 >> 8));
            playSound(20, 1, 1);
            // Only one slot is filled per call, even though the scan could find more.
            break;
        }

        startAction(type);
        startAction(worldX);
    }

    private static String formatValue(int amount) {
        return replaceParam(labels[38], formatNumber(amount, labels[39]), 1);
    }

    private static String formatValue(int secs, String template) {
        // secs is a count of seconds. The six digits are tens of hours, units of hours, tens of
        // minutes, units of minutes, tens of seconds and units of seconds. For example, 3725 gives
        // 0,1,0,2,0,5.
        int secondTens = secs % 60 / 10;
        int w = secs / 60;
        int e = w / 60 / 10;
        int r = (w / 60) % 10;
        int t = w % 60 / 10;
        int y = w % 60 % 10;
        secs = secs % 60 % 10;
        return replaceParams(template, new String[]{"" + e, "" + r, "" + t, "" + y, "" + secondTens, "" + secs});
    }

    private static int findStageEffect() {
        int index = -1;
        // stationIntros is stored as pairs of a 1-based stage and a value. The first match wins, and
        // the method returns -1 when there is none.
        for (int i = 0; i < stationIntros.length; i += 2) {
            if (stationIntros[i] == stageIndex + 1) {
                index = stationIntros[i + 1];
                break;
            }
        }

        return index;
    }

    private static void drawMarker(int screen, int x, int y) {
        int markerX = markerPos[0] >> 12;
        int w = markerPos[1] >> 12;

        if (screen == 2023) {
            // The sine index advances half a step per tick and wraps at 512 entries. The table
            // value is scaled so the bob swings about ±7 pixels.
            drawSprite(1006, x + markerX, y + w - 14 + (sineTable[elapsedTicks * 4 >> 3 & 0x1FF] * 7 >> 12), 33, 0);
        } else {
            int e = 0;
            // For 200 ticks after a bonus, the sprite alternates frames every 100 ticks.
            if (elapsedTicks - lastConfirmTime < 200) {
                e = (elapsedTicks - lastConfirmTime) / 100;
                e %= 2;
            }
            drawSprite(1003 + e, markerX + x, w + y, 20, 0);
        }
    }

    private static void addMessage(int type) {
        // The message is ignored if it is already active. If all six entries are taken, the
        // message is still shown but not recorded.
        for (int j = 0; j < 6; j++) {
            if (activeMessages[j] == type) {
                return;
            }
        }

        for (int j = 0; j < 6; j++) {
            if (activeMessages[j] == -1) {
                activeMessages[j] = type;
                break;
            }
        }
        String param = null;
        messageShowing = true;
        messageType = type;
        if (type == 4)
            playSound(43, 1, 1);
        if (type == 3)
            playSound(42, 1, 1);
        if (type == 0)
            param = formatValue(goalMoney);
        else if (type == 1) ;
        else if (type == 2)
            param = labels[177 + (cellIndex / 10)];
        String[] args = new String[]{param};
        helpText = replaceParams(labels[type + 140], args);
        // The display time grows with the text: 128 per character plus 1024.
        showMessage(helpText, null, (helpText.length() << 7) + 1024);
    }

    private static boolean isMessageBusy() {
        if (hasMessage()) return true;
        for (int j = 0; j < 6; j++) {
            if (messageType != activeMessages[j]) continue;
            // Only message 5 is cleared once shown, so it can be raised again. Other types stay
            // recorded.
            if (messageType == 5)
                activeMessages[j] = -1;
        }
        return false;
    }

    private static int countMatches(int index, int kind) {
        int matches = 0;

        // When the history top is 2031 to 2034, the result is always 1.
        boolean x = ((peekHistory() >= 2031) && (peekHistory() <= 2034));
        if (x) return 1;

        if ((kind == 1) || (kind == 2) || (kind == 8) || (kind == 10))
            matches++;

        // This counts pairs whose stage has been reached by index+1 and whose value equals kind.
        for (int j = 0; j < stationIntros.length; j += 2)
            if ((index + 1 >= stationIntros[j]) && (kind == stationIntros[j + 1]))
                matches++;

        return matches;
    }

    private static void spawnBonus(int index) {
        // Bonuses only appear when option 5 is 1 and option 6 is not negative.
        if ((itemData[6] > -1 ? itemData[5] : 0) != 1) return;
        int x = (packedPosition() >> 16) + textBoxWidth;
        int w = (short) packedPosition();
        int e = earnedPay + earnedTips;

        if (computeProgress(1500, 10) >> 12 == 1 || index == 2022) {
            if (e >= expertMoney)
                drawSprite(1025, x - 5, w + 3, 3, 0);
            else if (e >= goalMoney)
                drawSprite(1024, x - 5, w + 3, 3, 0);
        }

        if (computeProgress(1500, 10) >> 12 == 1 && !sparkleShown) {
            int phase = 0;
            for (int i = 0; i < 10; i++) {
                // Ten nodes are placed on an ellipse about 28 by 25 around the point. The phase
                // step of 409, shifted right by 3, is about 51 of the 512 table entries, so ten
                // steps make roughly one turn. The +128 offset turns sine into cosine.
                int c = addAnimNode(4, 700, x + ((sineTable[((phase >> 3) + 128) & 0x1FF] * 28) >> 12) - 7 - 88, w + ((sineTable[(phase >> 3) & 0x1FF] * 25) >> 12) - 7 - 104, 0);
                insertNode(c, 200001);
                // Start delays are staggered from -400 to -40, so the nodes appear one after
                // another.
                sceneNodes[c + 3] = -(10 - i) * 40;
                phase += 409;
            }
            // This effect runs only once until sparkleShown is cleared.
            sparkleShown = true;
        }
    }

    private static void playStationSound(int type, int state) {
        if (state == 1) {
            if (type == 1)
                playSound(27, 1, 1);
            else if (type == 2)
                playSound(29, 1, 1);
            else if (type == 3)
                playSound(29, 1, 1);
            else if (type == 7) {
                stopMusic();
                gameTrackPlaying = false;
                playMusic(11, 0);
                shiftMusicStarted = false;
                playSound(33, 1, 1);
            } else if (type == 5)
                playSound(30, 1, 1);
            else if (type == 6) {
                if ((shiftPhase >= 7) && (shiftPhase < 9)) {
                    playSound(31, 1, 1);
                    return;
                }
            } else if (type == 8)
                playSound(46, 1, 1);
        } else if (state == 3) {
            if (type == 1)
                playSound(28, 1, 1);
            else if (type == 2)
                playSound(28, 1, 1);
            else if (type == 3)
                playSound(28, 1, 1);
            else if (type == 7) {
                playSound(33, 1, 1);
            } else if (type == 6) {
                if ((shiftPhase >= 7) && (shiftPhase < 9)) {
                    playSound(32, 1, 1);
                    return;
                }
            }
        }
    }

    private static void recordStationAction(int station) {
        int state = stationRecords[station];
        int w = stationRecords[station + 1];
        int e = heldItem;
        // r is the number of set bits in the low 20 bits of the last key. Bits 16 to 19 must be
        // zero for the 3- and 4-bit cases.
        int r = countNibbles(e & 0xFFFFF);

        if (comboBonusOn) {
            int t = stationRecords[station + 5];
            int y = stationRecords[station + 6];

            if (w == 2) {
                if ((r == 1) || ((r == 3) && (((e >> 16) & 0x0F) == 0)))
                    spawnParticles(t - 14, y - 14, 200001, 28, 28, 0, 0, 0);
            } else if (w == 3) {
                if (((r == 2) || (r == 4)) && (((e >> 16) & 0x0F) == 0))
                    spawnParticles(t - 14, y - 14, 200001, 28, 28, 0, 0, 0);
            } else
                spawnParticles(t - 14, y - 14, 200001, 28, 28, 0, 0, 0);
        }

        if (state == 1) {

        } else if (state == 0) {

            if (w == 2) {
                if ((r == 1) || ((r == 3) && (((e >> 16) & 0x0F) == 0)))
                    pressKey(2, w);
            } else if (w == 3) {
                if (((r == 2) || (r == 4)) && (((e >> 16) & 0x0F) == 0))
                    pressKey(2, w);
            } else
                pressKey(10, 10);
        } else if (state == 3)
            pressKey(1, w);
    }

    private static void pressSpecialKey(int action) {
        pressKey(action, 9);
    }

    // The combo table holds five sequences of three key pairs; comboProgress tracks the progress.
    private static void pressKey(int action, int target) {
        int filled = 0;

        for (int w = 0; w < 3; w++) {
            if (comboProgress[w] != 0)
                filled++;
        }

        int i;
        if ((i = comboProgress[0]) > 0)
            i--;

        int w, e = 0;
        // When no step is filled, w is 0 and the else branch runs, so a new sequence can only be
        // started from its first pair.
        if ((w = filled * 2) != 0
                && ((action == comboTable[(i * 6) + w] && target == comboTable[(i * 6) + w + 1])
                || comboTable[(i * 6) + w] == -1)) {
            idleTime = 0;
            comboProgress[w / 2] = i + 1;
            boolean completed = false;

            if ((comboProgress[0] == comboProgress[1]) && (comboProgress[1] == comboProgress[2])) {
                completed = true;
            }

            for (int r = 0; r < 3; r++) {
                if (comboProgress[r] == 0)
                    completed = false;
                else
                    e++;
            }

            if (completed) {
                addMessage(5);
                playSound(36, 1, 1);

                if (comboBonusOn) {
                    // Completing a combo again while the combo bonus is on takes 3500 from comboBonusTime,
                    // with a floor of 0.
                    comboBonusTime -= 3500;
                    if (comboBonusTime < 0) comboBonusTime = 0;
                }

                comboBonusOn = true;
                fillArray(comboProgress, 0);
                idleTime = 0;
            } else if (e == 3) {
                fillArray(comboProgress, 0);
                idleTime = 0;
            }
        } else {
            fillArray(comboProgress, 0);
            for (int r = 0; r < 5 * 6; r += 6) {
                int t = comboTable[r];
                int y = comboTable[r + 1];
                if (action == t && target == y) {
                    comboProgress[0] = (r / 6) + 1;
                    idleTime = 0;
                }
            }
        }
    }

    private static void updateComboTimer(int delta) {
        if (comboBonusOn)
            return;
        idleTime += delta;
        // A combo that has started is dropped after 2000 units without input. This timer stops
        // once the combo bonus is on.
        if (comboProgress[0] != 0 && idleTime >= 2000) {
            fillArray(comboProgress, 0);
            idleTime = 0;
        }
    }

    private static boolean setScoreStage(int phase) {
        if (peekHistory() != 2012)
            return true;
        // On screen 2012, only 0 and 2 are accepted, and 3 only when shiftPhase is non-zero. Other
        // values return false and leave shiftPhase unchanged.
        if (phase != 0 && phase != 2) {
            if (phase == 3 && shiftPhase != 0) {
                shiftPhase = 3;
                return true;
            }
            return false;
        }
        shiftPhase = phase;
        return true;
    }

    private static void loadAnimAtlas() {
        atlasIndex = readShortArray(0, 10487, 520, (short[]) null);
        fillArray(atlasOffsets = new int[10], -1);
        // The markers start at 10 and are spaced 25 apart: 10, 35, ..., 235.
        for (int i = 0; i < 10; i++)
            atlasOffsets[i] = 10 + i * 25;
    }

    private static int cellScale() {
        int i;
        // The result is full scale (4096) only for cell decades 0 and 2, and 0 for the rest.
        if ((i = cellIndex / 10) != 0 && i != 2)
            return 0;
        return 4096;
    }

    private static boolean isWorldWide() {
        if (!isPortrait()) {
            if (176 < bankState[7]) return true;
        } else if (176 < bankState[6]) {
            return true;
        }

        return false;
    }

    private static boolean isWorldTall() {
        if (isPortrait()) {
            if (208 < bankState[7]) return true;
        } else if (208 < bankState[6]) return true;

        return false;
    }

    private static void resetSelection() {
        fillArray(markerPos, 0);
        fillArray(markerTarget, 0);
        clearEntries();
    }

    private static void clearEntries() {
        fillArray(hotspots, 0);
        entryIndex = -1;
    }

    private static void addEntry(int entryKind, int entryId, int entryX, int entryY) {
        int match = -1;
        int w = entryY;
        int e = entryX;

        // hotspots holds 25 records of 4 ints: kind, id, x, y. A kind of 0 marks a free record.
        for (int r = 0; r < 100; r += 4) {
            if ((hotspots[r] > 0)
                    && (hotspots[r + 2] == e)
                    && (hotspots[r + 3] == w)) {
                match = r;
                break;
            }
        }

        // An existing record at the same spot keeps its kind but loses its id, and the new record
        // is still added. When all 25 records are full, the add is dropped.
        if (match != -1) hotspots[match + 1] = 0;

        for (int t = 0; t < 100; t += 4) {
            if (hotspots[t] == 0) {
                hotspots[t] = entryKind;
                hotspots[t + 1] = entryId;
                hotspots[t + 2] = entryX;
                hotspots[t + 3] = entryY;
                return;
            }
        }
    }

    private static int findEntry(int kind, int id) {
        for (int j = 0; j < 100; j += 4) {
            if ((hotspots[j] == kind) && (hotspots[j + 1] == id)) {
                return j;
            }
        }
        return -1;
    }

    private static boolean selectEntry(int entry) {
        if (entry >= 0) {
            entryIndex = entry;
            int j = hotspots[entry + 2];
            int y = hotspots[entry + 3];
            markerTarget[0] = j;
            markerTarget[1] = y;
            return true;
        }
        return false;
    }

    private static boolean moveToNearest(int stepX, int stepY) {
        int[] result = scratchInts;
        int j = markerTarget[0];
        int w = markerTarget[1];

        int e = -1;
        int t = Integer.MAX_VALUE;
        int y = Integer.MAX_VALUE;

        // A non-zero stepX means horizontal movement with sign stepX. Otherwise stepY gives the vertical
        // sign.
        boolean i = stepX != 0;
        boolean k = !i;

        for (int o = 0; o < 100; o += 4) {
            if (hotspots[o] == 0) continue;

            int l = hotspots[o + 2];
            int h = hotspots[o + 3];
            if ((l == j) && (h == w)) continue;

            int r = l - j;
            int z = h - w;

            int c = abs(r);
            int b = abs(z);
            int m = r * r + z * z;
            // The rank starts at 3. It drops by one when the candidate lies more along the axis
            // than across it, and again when the offset across is under 21. Ties are broken by
            // squared distance.
            int rank = 3;

            // Candidates in the requested direction rank better when aligned and close.
            if ((i && stepX * r > 0) || (k && stepY * z > 0)) {
                boolean better = (rank < t) || ((rank == t) && (m < y));

                if ((i && b <= c) || (k && c <= b)) {
                    rank--;
                    better |= (rank < t) || ((rank == t) && (m < y));

                    if ((i && b < 21) || (k && c < 21)) {
                        rank--;
                        better |= (rank < t) || ((rank == t) && (m < y));
                    }
                }

                if (better) {
                    t = rank;
                    y = m;
                    e = o;
                }
            }
        }

        boolean z;

        if (e != -1) {
            result[0] = hotspots[e + 2];
            result[1] = hotspots[e + 3];
            z = true;
        } else {
            z = false;
        }

        if (z) {
            // The chosen record is found again by its coordinates, so the first record at that
            // spot is the one selected.
            for (int o = 0; o < 100; o += 4) {
                if ((hotspots[o + 2] != scratchInts[0]) || (hotspots[o + 3] != scratchInts[1]))
                    continue;
                selectEntry(o);
                if (peekHistory() == 2012) {
                    boolean h = hotspots[o] == 2;

                    if (isWorldWide() || !isWorldTall())
                        if (!h) {
                            if (!isPortrait()) {
                                if (isWorldWide()) setViewOffset(141, 0);
                            } else if (isWorldTall()) {
                                setViewOffset(0, 141);
                            }
                        } else {
                            setViewOffset(0, 0);
                        }

                }

                return true;
            }
        }
        return false;
    }

    private static void syncPosition() {
        markerPos[0] = markerTarget[0] << 12;
        markerPos[1] = markerTarget[1] << 12;
    }

    private static void moveCamera() {
        moveTowards(markerPos, markerTarget[0], markerTarget[1], 512, 8192);
    }

    private static void resetCounters() {
        bankOffset = -1;
        bankPhase = 0;
        bankMode = 0;
    }

    private static void releaseResources() {
        bank = null;
        bank = null;
        bankState = null;
        bankState = null;
        if (bankOffset != -1) {
            registerEvents();
            bankOffset = -1;
        }
    }

    private static void loadBank(int bankIndex) {
        bankOffset = 0;
        int bankCount = bankIndex;
        for (int i = 0; i < bankCount; i++) {
            // Each bank entry is 10 header shorts followed by two lists of triples, and each list
            // ends with -1.
            bankOffset += 4 + 6;
            for (int j = 0; j < 2; j++) {
                while (bank[bankOffset] != -1)
                    bankOffset += 3;
                bankOffset++;
            }
        }

        for (int i = 0; i < 4 + 6; i++)
            bankState[i] = bank[bankOffset + i] * 181 >> 8;

        int j = bankOffset + 4 + 6;
        bankState[11] = j;
        while (bank[j] != -1)
            j += 3;
        j += 1;
        bankState[10] = j;

        bankState[12] = -1;

        prepareBank();
        setOffset(0, 0);
    }

    private static void prepareBank() {
        registerEvents();
        addStageNodes();

        bankState[12] = 0;
        if (isPortrait())
            placeStageLayout(bankState[10]);
        else
            placeStageLayout(bankState[11]);

        rebuildLayout();
    }

    private static int depthPriority(int y) {
        int low = bankState[8];
        int w = bankState[9];

        y = clamp(y, low, w);

        // Values in the top fifth of the range [low,w] return 20100. The rest map linearly onto
        // 10001 to 10100. For example, with low=0 and w=100, y=50 gives 15050.
        if (y >= low + (w - low << 2) / 5)
            return 20100;

        return 10001 + (10099 * (y - low) / (w - low));
    }

   // Packs the size of a slot as width << 16 | height.
   private static int packSlotInfo(int slot) {
      if (slot >= 21 && slot <= 34) {
         int width = textWidth(7, rankProgressText(12));
         valueWidth = width;
         return width << 16 | getFontHeight(7);
      }

      int index;
      // The index < 13 test leaves slot 48 out, so only sprites 1130 to 1142 are measured and slot
      // 48 falls through to return 0.
      if (slot >= 35 && slot <= 48 && (index = slot - 35) < 13) {
         int sprite;
         return getFrameWidth(sprite = index + 1130) << 16 | getFrameHeight(sprite);
      }

      if (slot >= 51 && slot <= 60) {
         int entry = slot - 51;
         int atlas;
         // A negative atlas offset marks an empty entry; the slot then falls through to the later
         // checks and returns 0.
         if ((atlas = atlasOffsets[entry]) >= 0) {
            short sprite = atlasIndex[atlas];
            int width = textWidth(7, labels[entry + 233]);
            // Addition binds tighter than the shift, so the sprite and label widths are summed
            // before being packed as the width.
            return getFrameWidth(sprite) + width << 16 | getFrameHeight(sprite);
         }
      }

      if (slot == 14) {
         return 5570645;
      }

      switch(slot) {
      case 1:
         return 65541;
      case 2:
         // Rounds servedCakeCount up to the next multiple of 5 and gives 14 pixels per group of five; a
         // multiple of 5 still gains a full group, e.g. 0 gives 14, 7 gives 28, 10 gives 42, with
         // width 1.
         return 0x10000 | (servedCakeCount + 5 - servedCakeCount % 5) / 5 * 14;
      case 3:
         return (valueWidth = textWidth(3, new StringBuffer().append("").append(customersPaid).toString())) << 16 | getFontHeight(3);
      case 4:
      case 5:
      case 6:
         return (valueWidth = textWidth(3, formatValue(earnedPay + earnedTips))) << 16 | getFontHeight(3);
      case 7:
      case 8:
         return valueWidth << 16 | getFontHeight(3);
      case 9:
         return (valueWidth = textWidth(3, formatValue(resultScore))) << 16 | getFontHeight(3);
      case 10:
      case 11:
         return (countWidth = textWidth(3, new StringBuffer().append("").append(max(resultHits, resultMisses)).toString())) << 16 | getFontHeight(3);
      case 12:
         // Width 0x25 is 37; the height grows by 2 for each profileMargin step, e.g. profileMargin 1
         // gives 37 by 36.
         return 0x250000 | 34 + (profileMargin << 1);
      case 13:
         return 0x250000 | 57 + (profileMargin << 1);
      case 15:
         if (iconImage != -1) {
            // Keeps the upper 16 bits as the width and sign-extends the low half through the short
            // cast, so a low half of 0x8000 or more turns negative and fills the upper bits too.
            return frameSize(iconImage) >> 16 << 16 | (short)frameSize(iconImage);
         }
         break;
      case 99:
         // This case tests iconImage but measures iconExtraId, so an iconExtraId of -1 with a set
         // iconImage is still measured.
         if (iconImage != -1) {
            return frameSize(iconExtraId) >> 16 << 16 | (short)frameSize(iconExtraId);
         }
         break;
      default:
         break;
      }

      return 0;
   }

   /**
    * Maps values 1 to 5 onto another index; anything else, including 0 and negatives, gives 5, the
    * same as value 2.
    */
   private static int mapDifficultyIndex(int value) {
      if (value == 5) return 3;
      if (value == 4) return 6;
      if (value == 3) return 7;
      if (value == 2) return 5;
      if (value == 1) return 4;
      return 5;
   }

   private static void setPopupIcon(int image, int type, int variant) {
      // iconImage is cleared before iconExtraId changes and only set again at the end; other types
      // leave iconExtraId as it was.
      iconImage = -1;
      if (type >= 1 && type <= 3) {
         // Types 1 to 3 have three variants each from 1144, e.g. type 2 variant 1 gives 1148;
         // types 4 to 7 have two each from 1153, e.g. type 5 variant 1 gives 1156.
         iconExtraId = 1144 + (type - 1) * 3 + variant;
      } else if (type >= 4 && type <= 7) {
         iconExtraId = 1153 + (type - 4 << 1) + variant;
      } else if (type == 10) {
         iconExtraId = variant + 1275;
      }

      iconImage = image;
   }

   private static void handleKeyAction(int key) {
      int screen;
      // Back (key 4) on screens 2021, 2022, a pending back, or 2032 in mode 10 skips all screen
      // handling and goes straight to the leave path at the end.
      if ((screen = peekHistory()) != 2021 && screen != 2022 && !hintPending && (screen != 2032 || currentMode != 10) || key != 4) {
         if (screen == 2033 && key == 4 && (activeScene == -1 || sceneStep <= 1)) {
            if (inGame || !sessionStarted) {
               keyRepeatTimer = 0;
               resetInput();
               sleepAllowed = false;
               popHistory();
            }

            return;
         }

         if (screen != 2041 && screen != 2042 && screen != 2021 && screen != 2022 && screen != 2033) {
            closePopup();
            hintPending = false;
            boolean passOn = true;
            if (activeScene != -1) {
               // Script and action handlers get the key first; a true result means they used it
               // and the screen code below is skipped.
               passOn = !handleSceneKey(key);
            }

            if (activeAction != -1) {
               passOn = !handleDialogKey(key);
            }

            if (!passOn) {
               return;
            }

            closePopup();
         }

         if (screen == 2021) {
            if (key == 3 || key == 1) {
               if (countUpDone) {
                  closePopup();
                  navigate(2022, true);
                  countUpDone = false;
                  return;
               }

               countUpDone = true;
               return;
            }
         } else if (screen == 2022) {
            if (key == 3 || key == 1) {
               if (!countUpDone) {
                  countUpDone = true;
                  return;
               }

               closePopup();
               if (itemData[25] <= -1) {
                  // With mapCellKind 2 the bracket reduces to a cell row other than 0, so this branch
                  // needs a final shift (mapCellKind 2) in cell rows 1 to 3.
                  if (mapCellKind == 2 && cellIndex / 10 != 4 && (mapCellKind != 2 || cellIndex / 10 != 0)) {
                     if (!hasFlag(cellIndex / 10, 3)) {
                        navigate(2023, true);
                        return;
                     }

                     navigate(2005, true);
                     return;
                  }

                  navigate(2005, true);
                  return;
               }

               if (newRankPending) {
                  newRankPending = false;
                  stopMusic();
                  gameTrackPlaying = false;
                  playMusic(14, 1);
                  return;
               }
            }
         } else if (screen == 2033) {
            if (mode != 2) {
               if (!countUpDone) {
                  countUpDone = true;
                  return;
               }

               closePopup();
            } else {
               closePopup();
            }

            if (key != 1 && key != 3) {
               if (key == 4 && activeScene == -1 && (inGame || !sessionStarted)) {
                  keyRepeatTimer = 0;
                  resetInput();
                  sleepAllowed = false;
                  popHistory();
                  return;
               }
            } else {
               if (!careerMode) {
                  if (!miniGameWon) {
                     currentMode = 10;
                     navigate(2034, true);
                     return;
                  }

                  navigate(2035, true);
                  return;
               }

               if (hasFlag(cellIndex / 10, cellSub)) {
                  navigate(2005, true);
                  return;
               }
            }
         } else if (screen == 2014) {
            if (key == 3 || key == 1) {
               shiftPhase = 7;
               restartingDay = true;
               navigate(2012, true);
               return;
            }

            if (key == 4) {
               navigate(2005, true);
               return;
            }
         } else if (screen == 2034) {
            if (key == 1 || key == 3) {
               if (!careerMode) {
                  if (mode == 0) {
                     cursorSlot = currentRound;
                  } else if (mode == 1) {
                     cursorSlot = currentLevel;
                  } else if (mode == 2) {
                     cursorSlot = laneLevel;
                  }
               }

               restartPending = true;
               menuLocked = false;
               currentMode = 10;
               navigate(2031, true);
               return;
            }

            if (key == 4) {
               if (!miniGameWon && careerMode) {
                  navigate(2005, true);
                  return;
               }

               if (!miniGameWon && !careerMode) {
                  navigate(2035, true);
                  return;
               }
            }
         } else if (screen == 2023) {
            if (isBlocked) {
               closePopup();
               navigate(2005, true);
            }

            // Confirm only upgrades when a cell is focused and no action is active; back clears
            // the focus.
            if (key != 1 && key != 3 || focusCell == -1 || activeAction != -1) {
               if (key == 4 && focusCell != -1) {
                  focusCell = -1;
                  closePopup();
               }
            } else {
               int cell = focusCell;
               int type;
               if ((type = stationRecords[cell + 1]) >= 1 && type <= 3 || type == 10) {
                  // Types 1 to 3 and 10 can rise to level 2, types 4 to 7 only to level 1; other
                  // types play the effect without changing level.
                  if (stationRecords[cell + 7] < 2) {
                     ++stationRecords[cell + 7];
                  }
               } else if (type >= 4 && type <= 7 && stationRecords[cell + 7] < 1) {
                  ++stationRecords[cell + 7];
               }

               playSound(23, 1, 1);
               if (isStationMaxed(focusCell)) {
                  hoveredStation = -1;
               }

               closePopup();
               spawnParticles(stationRecords[focusCell + 5] - 14, stationRecords[focusCell + 6] - 14, 200001, 28, 28, 0, 0, 0);
               // randomBelow(35) - 17 gives an offset from -17 to 17, assuming randomBelow returns 0
               // to n-1, so the extra bursts scatter around the cell centre.
               int jitter = randomBelow(35) - 17;
               spawnParticles(stationRecords[focusCell + 5] - 14 + jitter, stationRecords[focusCell + 6] - 14 + jitter, 200001, 28, 28, 0, 0, 0);
               jitter = randomBelow(35) - 17;
               spawnParticles(stationRecords[focusCell + 5] - 14 + jitter, stationRecords[focusCell + 6] - 14 + jitter, 200001, 28, 28, 0, 0, 0);
               jitter = randomBelow(35) - 17;
               spawnParticles(stationRecords[focusCell + 5] - 7 + jitter, stationRecords[focusCell + 6] - 7 + jitter, 200001, 28, 28, 0, 0, 0);
               upgradeBought = true;
            }

            if (key == 4) {
               return;
            }
         } else if (screen == 2041) {
            if (key == 1 || key == 3) {
               changeStatsPage(1);
               return;
            }
         } else if (screen == 2002) {
            int setting = 1 + profileCursor;
            if (key != 1 && key != 3) {
               if (key == 4) {
                  returnToMenu();
               }

               return;
            }

            // The setting is written to save byte 41 before it is applied, so it is stored even
            // though the screen changes right after.
            writeByte(41, setting);
            useProfile(setting);
            navigate(2005, true);
         } else if (screen == 2005) {
            if (levelMarks(cellIndex) == 2 || levelMarks(cellIndex) == 3) {
               if (key == 1 || key == 3) {
                  setPhase(cellIndex / 10, mapCellKind, cellSub);
                  return;
               }

               if (key == 4) {
                  closePopup();
                  return;
               }
            }
         } else if (screen == 2035) {
            if (resumeAsked) {
               if (key == 1 || key == 3) {
                  resumeSaved = true;
                  navigate(2031, true);
                  return;
               }

               if (key == 4) {
                  resumeSaved = false;
                  cursorSlot = getBestQuickLevel(mode);
                  return;
               }
            }
         } else if (screen == 2043) {
            returnToMenu();
         }

         return;
      }

      if (inGame || !sessionStarted) {
         keyRepeatTimer = 0;
         resetInput();
         sleepAllowed = false;
         popHistory();
      }
   }

   private static void setupUpgradeShop() {
      setCareerResume(4);
      saveState();
      // The records loaded here are read in groups of three, so the length is expected to be a
      // multiple of 3.
      int length = (upgradeSuggestions = readBlock(0, 5116, 54, (byte[])null)).length;
      suggestedStation = -1;

      // Each record is (type, occurrence, level); the first one matching an upgradable cell is suggested.
      search:
      for(int pos = 0; pos < length; pos += 3) {
         byte type = upgradeSuggestions[pos];
         byte occurrence = upgradeSuggestions[pos + 1];
         byte level = upgradeSuggestions[pos + 2];
         int seen = 0;

         // stationRecords holds 12 cells of 18 ints each, 216 in total; cell values are offsets into
         // the table, not cell numbers.
         for(int cell = 0; cell < 216; cell += 18) {
            // occurrence counts from 1 among cells of the same type; the record only matches when
            // the cell's next level equals its level byte.
            if (stationRecords[cell + 1] == type && ++seen == occurrence && !isStationMaxed(cell) && level == stationRecords[cell + 7] + 1) {
               suggestedStation = cell;
               break search;
            }
         }
      }

      focusCell = -1;
      hoveredStation = -1;
      upgradeBought = false;
      upgradeTimer = 0;
      upgradeTimeUp = false;
      upgradeSaved = false;
      clearSlots();
      resetChefActions();
      heldItem = 0;
      pendingHeldItem = 0;

      for(int cell = 0; cell < 216; cell += 18) {
         // A first field of -1 marks an unused cell, which is left out of the reset, the markers
         // and the upgradable count.
         if (stationRecords[cell] != -1) {
            stationRecords[cell] = 0;
            stationRecords[cell + 2] = 1;
            stationRecords[cell + 3] = 1000;
            stationRecords[cell + 4] = 0;
            stationRecords[cell + 12] = 0;
            stationRecords[cell + 13] = 0;
            stationRecords[cell + 14] = 0;
         }
      }

      refreshUpgradeEntries();
      selectEntry(findEntry(2, suggestedStation));
      syncPosition();
      int upgradable = 0;

      // Stops at the first upgradable cell, so upgradable is only ever 0 or 1; 0 blocks the board
      // and shows a message instead of a hint.
      for(int cell = 0; cell < 216; cell += 18) {
         if (stationRecords[cell] != -1 && stationRecords[cell + 1] != 8 && !isStationMaxed(cell)) {
            ++upgradable;
            break;
         }
      }

      if (!(isBlocked = upgradable == 0)) {
         tryActivate(12);
      } else {
         addPopup(0, labels[138]);
      }

      setViewOffset(0, 0);
   }

   private static void refreshUpgradeEntries() {
      boolean hasTarget = entryIndex >= 0 && hotspots[entryIndex] != 0;
      int kind = entryIndex >= 0 ? hotspots[entryIndex] : -1;
      int target = entryIndex >= 0 ? hotspots[entryIndex + 1] : -1;
      clearEntries();

      for(int cell = 0; cell < 216; cell += 18) {
         if (stationRecords[cell] != -1) {
            int type = stationRecords[cell + 1];
            if (!isStationMaxed(cell) && type != 8) {
               addEntry(2, cell, stationRecords[cell + 5], stationRecords[cell + 6]);
            }
         }
      }

      if (hasTarget) {
         selectEntry(findEntry(kind, target));
      }
   }

   private static void updateUpgradeShop(int elapsed) {
      if (isBlocked) {
         return;
      }

      refreshUpgradeEntries();
      hoveredStation = -1;
      int kind;
      if (!upgradeBought && (kind = entryIndex >= 0 ? hotspots[entryIndex] : -1) == 2) {
         // Turns the cell offset into a cell number by dividing by 18, e.g. offset 54 gives cell
         // 3.
         hoveredStation = (entryIndex >= 0 ? hotspots[entryIndex + 1] : -1) / 18;
      }

      if (upgradeBought && !upgradeSaved) {
         // The move finishes once at least 1000 time units have built up; leftover time is
         // dropped, not carried over.
         if ((upgradeTimer += elapsed) >= 1000) {
            upgradeTimeUp = true;
            upgradeTimer = 0;
         }

         if (upgradeTimeUp) {
            int cell = focusCell;
            int stage = stageIndex + 1;
            // Each type slot plus the field at offset 8 owns two save bytes from profileOffset +
            // 158, holding up to two unlock stages.
            int offset = profileOffset + (158 + (upgradeSlot(stationRecords[cell + 1]) + stationRecords[cell + 8] << 1));
            int first = saveData[offset];
            int second = saveData[offset + 1];
            // Keeps the pair sorted with the smaller stage first; an empty first byte takes the
            // stage and the second is written back unchanged.
            if (first != 0) {
               if (stage >= first) {
                  second = stage;
               } else {
                  second = first;
                  first = stage;
               }
            } else {
               first = stage;
            }

            writeByte(offset, first);
            writeByte(offset + 1, second);
            // Packs the stage row and sub-stage, e.g. cellIndex 23 and cellSub 3 give 20 + 3 + 1 =
            // 24.
            int result = 10 * (cellIndex / 10) + cellSub / 2 * 3 + cellSub % 2;
            recordResult(result + 1, 1, 0);
            if (mapCellKind == 2) {
               setFlag(cellIndex / 10, 3);
            } else {
               setFlag(cellIndex / 10, cellSub);
               int counter = profileOffset + 191;
               int count = saveData[counter];
               // The counter at profileOffset + 191 grows only on the mapCellKind path other than 2.
               writeByte(profileOffset + 191, ++count);
            }

            upgradeTimeUp = false;
            upgradeSaved = true;
            saveState();
            navigate(2005, true);
         }
      }
   }

   private static boolean isStationMaxed(int cell) {
      int stage = stageIndex + 1;
      int type;
      int levels = stationCapacity(type = stationRecords[cell + 1]);
      int slot = upgradeSlot(type);
      int offset = profileOffset + (158 + (slot + stationRecords[cell + 8] << 1));

      for(int k = 0; k <= 1; ++k) {
         byte unlockStage;
         // Each stored unlock stage above the current stage takes one level away from the type's
         // maximum.
         if ((unlockStage = saveData[offset + k]) != 0 && unlockStage > stage) {
            --levels;
         }
      }

      int allowed = max(0, levels);
      int cellType = stationRecords[cell + 1];
      int cap = 2;
      // Cells in the first two rows (cellIndex below 20) are capped at level 1, others at 2.
      if (cellIndex / 10 < 2) {
         cap = 1;
      }

      int limit = min(allowed, min(stationCapacity(cellType), cap));
      return stationRecords[cell + 7] >= limit;
   }

   private static void resetSceneState() {
      activeScene = -1;
      scriptPos = -1;
      sceneTime = 0;
      clearPortraitSlots();
      sceneState[20] = 0;
      sceneState[21] = 0;
      sceneState[22] = 0;
      portraitVariant = 0;
   }

   private static void clearPortraitSlots() {
      for(int slot = 0; slot < 4; ++slot) {
         // sceneState holds four slots of five ints; only the first four of each are cleared, and
         // 20 to 22 are reset separately.
         sceneState[0 + slot * 5] = -1;
         sceneState[1 + slot * 5] = 0;
         sceneState[2 + slot * 5] = 0;
         sceneState[3 + slot * 5] = 0;
      }

      clearOverlays(true);
   }

   private static void startLevel(int levelNo) {
      // Levels up to 7 run only once each in order of progress; a number at or below the saved
      // best returns before any state is reset.
      if (levelNo <= 7) {
         // Only levels beyond the stored best are started.
         int offset = profileOffset + 194;
         if (levelNo > saveData[offset]) {
            writeByte(offset, levelNo);
         } else {
            return;
         }
      }

      resetSceneState();
      activeScene = levelNo;
      scriptPos = 0;
      sceneStep = 0;
      if (levelNo < 100) {
         // Skips levelNo - 1 blocks in sceneScripts, each ending in -99, so scriptPos lands at the
         // start of the chosen level.
         for(int skipped = 0; skipped < levelNo - 1; ++skipped) {
            do {
               ++scriptPos;
            } while(sceneScripts[scriptPos - 1] != -99);
         }
      }

      // A level whose first code is already -99 is empty and is finished right away.
      if (nextSceneCode() == -99) {
         endScene();
      } else {
         if (levelNo <= 7) {
            initStage(16777216);
         }

         startScript();
         rightSoftKey = 27;
      }
   }

   private static void endScene() {
      int level = activeScene;
      resetSceneState();
      releaseStage(16777216);
      // Level 7 returns to the menu; the others resume play on the current screen.
      if (level == 7) {
         returnToMenu();
      } else {
         if (sceneTrackSwitched) {
            sceneTrackSwitched = false;
            stopMusic();
            gameTrackPlaying = false;
            playMusic(6, 0);
         }

         resetSoftKeys();
         resetWidgets();
         onCommand(peekHistory(), true);
         // On the map the cursor is set again: a location's scene held back by this one (scene 2
         // behind scene 1 on the first map entry) starts now.
         setupMapView();
      }
   }

   private static void tryStartStoryScene(int cell, int forcedLevel) {
      if (activeScene == -1) {
         int level = -1;
         if (forcedLevel <= 0) {
            // Only the first cell of each row of ten that is rated 1 starts a level, e.g. cell 30
            // starts level 5; cell 49 at rating 2 or above starts level 7.
            if (cell % 10 == 0 && levelMarks(cell) == 1) {
               level = 2 + cell / 10;
            }

            if (cell == 49 && levelMarks(cell) >= 2) {
               level = 7;
            }
         } else {
            level = forcedLevel;
         }

         if (level != -1) {
            startLevel(level);
         }
      }
   }

   private static boolean tryStartCellScene(boolean primary) {
      if (activeScene != -1) {
         return false;
      } else {
         postLevelScene = !primary;
         int level = -1;
         if (careerMode) {
            if (cellIndex % 10 == 9) {
               sceneState[27] = 1336 + cellIndex / 10 * 3;
               level = primary ? 8 + cellIndex / 10 : 13 + cellIndex / 10;
            } else {
               level = 100 + cellIndex;
               // Cells with a cost of 0 for the chosen sequence have no level and refuse to start;
               // the alternate sequence reads 50 entries further on.
               if (sceneLineCounts[level - 100 + (postLevelScene ? 50 : 0)] == 0) {
                  return false;
               }
            }
         }

         int choice;
         if (!primary) {
            choice = 2;
         } else {
            choice = 0;
         }

         if (setScoreStage(choice)) {
            startLevel(level);
            return true;
         } else {
            return false;
         }
      }
   }

   private static boolean isSceneBlocked() {
      boolean changed;
      // A positive sceneState[20] alone counts as pending; otherwise any of the three checks can
      // make it pending.
      if (sceneState[20] <= 0) {
         byte itemSix;
         if (sceneState[1] == sceneState[2] && sceneState[6] == sceneState[7]) {
            changed = false;
         } else {
            changed = true;
         }

         byte slotsChanged;
         if (changed) {
            slotsChanged = 1;
         } else {
            slotsChanged = 0;
         }

         if (itemData[6] <= -1) {
            itemSix = 0;
         } else {
            itemSix = 1;
         }

         if (itemData[25] <= -1) {
            changed = false;
         } else {
            changed = true;
         }

         if (slotsChanged == 0 && itemSix == 0 && !changed) {
            return false;
         } else {
            return true;
         }
      } else {
         changed = true;
         return changed;
      }
   }

   private static int nextSceneCode() {
      int base;
      if (activeScene < 100) {
         return sceneScripts[scriptPos];
      } else {
         base = 0;

         // The base is the sum of costs of all earlier levels, so each level's entries follow on
         // from the ones before it.
         for(int level = 100; level < activeScene; ++level) {
            base += sceneLineCounts[level - 100 + (postLevelScene ? 50 : 0)];
         }

         byte count = sceneLineCounts[activeScene - 100 + (postLevelScene ? 50 : 0)];
         // A level of count n runs 2n + 4 steps: two openers, n pairs of codes, a closer and the
         // -99 end marker, e.g. count 2 gives 8 steps.
         int steps = (count << 1) + 4;
         if (sceneStep == 0) {
            return -32;
         } else if (sceneStep == 1) {
            if (count == 1) {
               return -50;
            } else {
               return -52;
            }
         } else if (sceneStep == steps - 2) {
            return -24;
         } else if (sceneStep == steps - 1) {
            return -99;
         } else {
            // Steps from 2 on form pairs; even steps alternate -11 and -12 by entry, odd steps
            // give the entry's index, offset by 302 or 406 per sequence.
            int entry = sceneStep - 2 >> 1;
            if (sceneStep % 2 == 0) {
               if (entry % 2 == 0) {
                  return -11;
               } else {
                  return -12;
               }
            } else if (!postLevelScene) {
               iconImage = 1677;
               iconExtraId = -1;
               return base + 302 + entry;
            } else {
               return base + 406 + entry;
            }
         }
      }
   }

    private static void updateScene(int delta) {
        if (activeScene != -1) {
            sceneTime += delta;
            int command;
            // Commands run one per loop pass until the script returns -99 or isSceneBlocked()
            // holds; a blocking command stops the loop before the next command is fetched, so that
            // command is run on a later update.
            for (command = nextSceneCode(); !isSceneBlocked() && command != -99; command = nextSceneCode()) {
                runSceneCommand(command);
                sceneStep++;
                scriptPos++;
            }
            // sceneState[20] is a countdown in the same units as delta, clamped at 0 so it never
            // goes negative; for example 400 with a delta of 150 becomes 250, then 100, then 0.
            if (sceneState[20] > 0) {
                int remaining;
                if ((remaining = sceneState[20] - delta) <= 0) {
                    remaining = 0;
                }
                sceneState[20] = remaining;
            }
            // -99 marks the end of the script
            if (command == -99 && !isSceneBlocked()) {
                endScene();
            }
            int elapsed = delta;
            int overlayTimer;
            // sceneState[26] only counts down while positive; a value of -1 from
            // clearOverlays(false) skips the countdown and never equals 0.
            if ((overlayTimer = sceneState[26]) > 0) {
                overlayTimer = max(0, overlayTimer - elapsed);
            }
            // When the overlay timer reaches 0, overlays alternate: if none were shown a new one
            // is picked and kept for 500, otherwise all are cleared and the next pick waits 2000.
            if (overlayTimer == 0) {
                int noOverlay = sceneState[23] == -1 && sceneState[24] == -1 && sceneState[25] == -1 ? 1 : 0;
                clearOverlays(false);
                if (noOverlay != 0) {
                    // Slot 0 only ever holds 1715, while slot 1 may hold 1716 or 1717, so
                    // hasSecond and hasThird are both read from sceneState[5].
                    int hasFirst = sceneState[0] == 1715 ? 1 : 0;
                    int hasSecond = sceneState[5] == 1716 ? 1 : 0;
                    int hasThird = sceneState[5] == 1717 ? 1 : 0;
                    if (hasFirst != 0 || hasSecond != 0 || hasThird != 0) {
                        int portrait;
                        // pick a random portrait that is currently shown
                        while (((portrait = randomBelow(3)) != 0 || hasFirst == 0) && (portrait != 1 || hasSecond == 0) && (portrait != 2 || hasThird == 0)) {}
                        // Each portrait owns three consecutive overlay images starting at 1718 +
                        // portrait * 3; for example portrait 1 picks from 1721 to 1723.
                        sceneState[portrait + 23] = 1718 + portrait * 3 + randomBelow(3);
                    }
                    overlayTimer = 500;
                } else {
                    overlayTimer = 2000;
                }
            }
            sceneState[26] = overlayTimer;
            // each slot uses five entries: image, current, target, start value, start time
            for (int slot = 0; slot < 4; slot++) {
                if (sceneState[0 + slot * 5] != -1) {
                    // A transition lasts 300 time units from its start time; after that the slot
                    // snaps to its target value.
                    if (elapsedTicks <= sceneState[4 + slot * 5] + 300) {
                        int progress;
                        int eased = easedValue(progress = interpolate(sceneState[3 + slot * 5], sceneState[2 + slot * 5], elapsedTicks - sceneState[4 + slot * 5], 300), 1365,
                                1365, 0);
                        sceneState[1 + slot * 5] = eased;
                    } else {
                        int target = sceneState[2 + slot * 5];
                        sceneState[1 + slot * 5] = target;
                        // Reaching a target of 0 frees the slot by setting its image to -1, which
                        // is how the -21, -22, -23 and -24 commands hide portraits.
                        if (target == 0) {
                            sceneState[0 + slot * 5] = -1;
                        }
                    }
                }
            }
        }
    }

    private static void runSceneCommand(int command) {
        switch (command) {
            case -62:
                // -62 and -54 do the same thing: slot 3 slides in the image stored in
                // sceneState[27].
                startSlotTransition(3, sceneState[27], 4096);
                return;
            case -61:
                startSlotTransition(2, 1334, 4096);
                return;
            case -60:
                portraitVariant = 0;
                return;
            case -59:
                portraitVariant = 2;
                return;
            case -58:
                sceneState[22] = 5;
                textIndent = getFrameHeight(1336);
                skipTextLayout = false;
                return;
            case -57:
                sceneState[22] = 4;
                textIndent = getFrameHeight(1336);
                skipTextLayout = false;
                return;
            case -55:
                // -55 brings in all four slots at once; the order follows -50, -51, -53, -54, so
                // slots 0 to 3.
                runSceneCommand(-50);
                runSceneCommand(-51);
                runSceneCommand(-53);
                runSceneCommand(-54);
                return;
            case -54:
                startSlotTransition(3, sceneState[27], 4096);
                return;
            case -53:
                startSlotTransition(2, 1334, 4096);
                return;
            case -52:
                runSceneCommand(-50);
                runSceneCommand(-51);
                return;
            case -51:
                startSlotTransition(1, 1084, 4096);
                return;
            case -50:
                startSlotTransition(0, 1083, 4096);
                return;
            case -39:
                sceneState[21] = 6;
                // 240008400 is six caption periods of 40001400, so drawScene cycles through
                // caption images 1727 to 1732 before the timer runs out.
                sceneState[20] = 240008400;
                sceneTime = 0;
                lastCaption = -1;
                return;
            case -38:
                sceneState[21] = 4;
                return;
            case -37:
                sceneState[21] = 5;
                sceneState[20] = 400;
                sceneTime = 0;
                return;
            case -36:
                sceneTrackSwitched = true;
                stopMusic();
                gameTrackPlaying = false;
                // The mode switch happens before sceneState[20] and sceneTime are set, so the 1200
                // countdown starts fresh in mode 4.
                playMusic(7, 0);
                if (activeScene == 1) {
                    int soundId = 24;
                    playSound(soundId, 1, 1);
                }
                sceneState[21] = 4;
                sceneState[20] = 1200;
                sceneTime = 0;
                return;
            case -35:
                sceneState[21] = 3;
                sceneState[20] = 800;
                sceneTime = 0;
                return;
            case -34:
                sceneState[21] = 2;
                sceneState[20] = 500;
                sceneTime = 0;
                return;
            case -33:
                sceneState[21] = 1;
                sceneState[20] = 2000;
                sceneTime = 0;
                // Only scene 1 plays sounds here; the -36 and -3 cases follow the same rule.
                if (activeScene == 1) {
                    int soundId = 34;
                    playSound(soundId, 1, 1);
                    return;
                }
                break;
            case -32:
                sceneState[20] = 1000;
                return;
            case -31:
                sceneState[20] = 500;
                return;
            case -26:
                // Jumps every slot straight to its target: both the start value and the current
                // value become the target, which skips the animation.
                for (int slot = 0; slot < 4; slot++) {
                    int value = sceneState[2 + slot * 5];
                    sceneState[3 + slot * 5] = value;
                    sceneState[1 + slot * 5] = value;
                }
                return;
            case -25:
                clearPortraitSlots();
                return;
            case -24:
                for (int slot = 0; slot < 2; slot++) {
                    startSlotTransition(slot, -1, 0);
                }
                return;
            case -23:
            case -22:
                startSlotTransition(1, -1, 0);
                return;
            case -21:
                startSlotTransition(0, -1, 0);
                return;
            case -14:
                sceneState[22] = 0;
                skipTextLayout = true;
                return;
            case -13:
                sceneState[22] = 3;
                textIndent = 0;
                skipTextLayout = false;
                return;
            case -12:
                sceneState[22] = 2;
                textIndent = 0;
                skipTextLayout = false;
                return;
            case -11:
                sceneState[22] = 1;
                textIndent = 0;
                skipTextLayout = false;
                return;
            case -4:
                runSceneCommand(-1);
                runSceneCommand(-2);
                return;
            case -3:
                startSlotTransition(1, 1717, 4096);
                // Runs -13 first and then sets skipTextLayout to false again; the second write
                // repeats what -13 already did.
                runSceneCommand(-13);
                if (activeScene == 1) {
                    int soundId = 35;
                    playSound(soundId, 1, 1);
                }
                skipTextLayout = false;
                return;
            case -2:
                startSlotTransition(1, 1716, 4096);
                runSceneCommand(-12);
                return;
            case -1:
                startSlotTransition(0, 1715, 4096);
                runSceneCommand(-11);
                return;
            default:
                {
                    // non-negative commands show the text with that index
                    int text = addPopup(0, labels[command]);
                    int level = cellIndex / 10;
                    // Style 5 maps to 1 on stages whose tens digit is 2 or 4 and to 2 otherwise;
                    // style 4 maps to 2; every other style is kept as is. The result is offset by
                    // 4, for example style 3 becomes 7.
                    int style = 4 + (sceneState[22] == 5 ? level != 2 && level != 4 ? 2 : 1 : sceneState[22] == 4 ? 2 : sceneState[22]);
                    int margin = getLayoutSize(200, style);
                    getItemMargins(text, scratchInts);
                    // This works out to getFontHeight(4) and is the fallback when no portrait is in
                    // slot 0.
                    int leftHeight = 208 - (208 - getFontHeight(4));
                    if (sceneState[0] != -1) {
                        leftHeight = 2 * getFrameHeight(sceneState[0]) / 3;
                    }
                    int rightHeight = 208 - (208 - getFontHeight(4));
                    if (sceneState[5] != -1) {
                        rightHeight = 2 * getFrameHeight(sceneState[5]) / 3;
                    }
                    scratchInts[0] = max(margin, textIndent);
                    // Without an indent, text is pushed down past two thirds of the taller lower
                    // portrait plus the margin; with an indent the vertical offset is 0.
                    scratchInts[1] = textIndent == 0 ? max(leftHeight, rightHeight) + margin : 0;
                    if (!skipTextLayout) {
                        initItem(text, scratchInts, 15);
                    }
                    setItemStyle(text, style | 0x8000);
                    itemData[text + 16] = 5;
                    itemData[text + 13 + 1] = 27;
                    break;
                }
        }
    }

    private static void startSlotTransition(int slot, int image, int target) {
        if (image != -1) {
            sceneState[0 + slot * 5] = image;
        }
        sceneState[4 + slot * 5] = elapsedTicks;
        // The new transition starts from the previous target, not from the current eased value, so
        // interrupting a slide restarts it from where it was heading.
        sceneState[3 + slot * 5] = sceneState[2 + slot * 5];
        sceneState[2 + slot * 5] = target;
    }

    private static void drawScene() {
        if (activeScene != -1) {
            if (activeScene == 1 || activeScene == 7) {
                int mode;
                if ((mode = sceneState[21]) >= 1 && mode <= 3) {
                    int doorX = 88;
                    int gradientX = 0;
                    if (mode >= 2) {
                        // Mode 3 freezes the door at its fully opened position, which is the same
                        // as time 500 of mode 2.
                        int time = mode == 2 ? sceneTime : 500;
                        gradientX = interpolate(0, 88, time, 500);
                        doorX = interpolate(88, 132, time, 500);
                    }
                    fillGradient(gradientX, 0, 176 - gradientX, 208, 9874513, 15989425, 52);
                    drawSprite(1737, doorX, 208, 33, 0);
                    drawSprite(1733, doorX, 208, 33, 0);
                    int frame = 1734;
                    if (mode == 1 && sceneTime < 2000) {
                        // The door animates during the first 2000 units, changing frame every 128
                        // units (sceneTime >> 7) and cycling through 1734, 1735, 1736.
                        frame = 1734 + (sceneTime >> 7) % 3;
                    }
                    drawSprite(frame, doorX, 208, 33, 0);
                    drawFrame(1738, doorX, 0, 17, 0);
                    if (mode >= 2) {
                        fillGradient(0, 0, gradientX, 208, 9851308, 15970810, 52);
                    }
                } else if (mode != 4 && mode != 5) {
                    if (mode == 6) {
                        fillGradient(0, 0, 176, 208, 9851308, 15970810, 52);
                        // Each caption period is 40001400 units: 300 for the image to slide in,
                        // 200 for the text, a long hold, then 300 before the clear and 300 to
                        // slide out.
                        int caption = sceneTime / 40001400;
                        int captionTime = sceneTime % 40001400;
                        int image;
                        int width = getFrameWidth(image = caption + 1727);
                        int enterX = width + 176;
                        int leaveX = -width;
                        int imageX = 54;
                        int textX = Integer.MAX_VALUE;
                        if (captionTime < 300) {
                            imageX = interpolate(enterX, 54, captionTime, 300);
                        }
                        captionTime -= 300;
                        if (captionTime >= 0) {
                            textX = interpolate(264, 54, captionTime, 200);
                        }
                        captionTime -= 200;
                        // lastCaption makes sure each caption's text is created once per period;
                        // -39 resets it to -1.
                        if (captionTime >= 0 && caption != lastCaption) {
                            lastCaption = caption;
                            int text;
                            setItemTransition(text = addPopup(0, labels[caption + 165]), 0, 3, 300, 0, 0);
                            setItemTransition(text, 1, 3, 300, 0, 0);
                            setItemStyle(text, 2);
                            placeCaption(text);
                            itemData[text + 16] = 5;
                            itemData[text + 13 + 1] = 27;
                        }
                        int exitTime;
                        // exitTime is measured from 40000300 units after the text step, so the
                        // texts are cleared first and the slide-out starts 300 units later.
                        if ((exitTime = captionTime - 40000300) >= 0) {
                            clearPopups();
                        }
                        exitTime -= 300;
                        if (exitTime >= 0 && exitTime < 300) {
                            imageX = interpolate(54, leaveX, exitTime, 300);
                            textX = interpolate(54, -264, exitTime, 300);
                        }
                        drawFrame(image, imageX, 54, 3, 0);
                        if (textX != Integer.MAX_VALUE) {
                            drawText(7, labels[caption + 176], textX, 0, 20);
                        }
                    }
                } else {
                    fillGradient(0, 0, 176, 208, 1382684, 3950416, 52);
                    drawFrame(1740, 88, 0, 17, 0);
                    drawFrame(1739, 88, 48, 17, 0);
                    fadeStep = 0;
                    drawBackdrop();
                }
            }
            if (sceneState[0] != -1) {
                // The offset is in 1/4096 units of the image width; -4096 + value slides a left
                // portrait from one full width offscreen, for example a value of 0 gives -width.
                drawPortrait(sceneState[0], -getFrameWidth(sceneState[0]) / 5, 208 + getFrameHeight(sceneState[0]) / 6, -4096 + sceneState[1]);
            }
            if (sceneState[5] != -1) {
                drawPortrait(sceneState[5], 176 - 4 * getFrameWidth(sceneState[5]) / 5, 208 + getFrameHeight(sceneState[5]) / 6, 4096 - sceneState[6]);
            }
            if (sceneState[10] != -1) {
                drawPortrait(sceneState[10], 0, getFrameHeight(sceneState[10]), -4096 + sceneState[11]);
            }
            if (sceneState[15] != -1) {
                // portraitVariant, set to 0 or 2 by commands -60 and -59, picks an alternate image
                // only for slot 3.
                drawPortrait(sceneState[15] + portraitVariant, 176 - getFrameWidth(sceneState[15]), getFrameHeight(sceneState[15]), 4096 - sceneState[16]);
            }
            int mode;
            if ((mode = sceneState[21]) >= 2 && mode <= 3) {
                int wipeX = interpolate(0, 88, mode == 2 ? sceneTime : 500, 500);
                for (int y = 0; y < 208; y += 58) {
                    drawFrame(1741, wipeX, y, 17, 0);
                }
                if (mode == 3) {
                    int time = sceneTime;
                    if (time >= 600) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        return;
                    }
                    // The fade step runs from 1052 up to 1059 over 600 units, since (time << 3) /
                    // 600 stays below 8; from 600 on, the screen is filled black instead.
                    tileBackground(1052 + (time << 3) / 600);
                }
                return;
            }
            if (mode == 5) {
                int time = sceneTime;
                // The clip rectangle grows over 350 units from (32,58,113,76) to the full 176x208
                // screen.
                setClip(interpolate(32, 0, time, 350), interpolate(58, 0, time, 350), interpolate(113, 176, time, 350), interpolate(76, 208, time, 350));
                fillGradient(0, 0, 176, 208, 9851308, 15970810, 52);
                setClip(0, 0, 176, 208);
            }
        }
    }

    private static void drawPortrait(int image, int x, int y, int offset) {
        int drawX = x + (offset * getFrameWidth(image) >> 12);
        drawFrame(image, drawX, y, 36, 0);
        if (image == 1715 && sceneState[23] != -1) {
            drawSprite(sceneState[23], drawX, y, 36, 0);
            return;
        }
        if (image == 1716 && sceneState[24] != -1) {
            drawSprite(sceneState[24], drawX, y, 36, 0);
            return;
        }
        if (image == 1717 && sceneState[25] != -1) {
            drawSprite(sceneState[25], drawX, y, 36, 0);
        }
    }

    private static void placeCaption(int text) {
        if (sceneState[21] == 6 && itemData[6] > -1) {
            int margin = getLayoutSize(200, 2);
            snapshotLayout(text, scratchInts);
            getItemMargins(text, bestBoard);
            int height = scratchInts[4] + (margin << 1);
            // The caption is placed no lower than 105 and is kept inside the text area height; the
            // bottom inset is what is left of the 208-pixel screen.
            int top = min(105, popupArea[3] - height);
            bestBoard[0] = top;
            bestBoard[1] = 208 - top - height;
            initItem(text, bestBoard, 8);
        }
    }

    private static boolean handleSceneKey(int key) {
        if (activeScene != -1) {
            // Keys 1 and 3 skip ahead only while itemData[6] is above -1; otherwise only key 4
            // does anything, and it ends the scene.
            if (key != 1 && key != 3 || itemData[6] <= -1) {
                if (key == 4) {
                    endScene();
                }
            } else {
                // skip ahead to the end of the current caption
                clearPopups();
                int caption;
                int skipTo;
                // Rounds sceneTime up to the next caption boundary, minus 600 so the exit
                // animation still plays; the countdown is reduced by the same amount but stays at
                // least 1, so a skip never ends the scene itself.
                if (sceneState[21] == sceneState[21]
                        && ((skipTo = (caption = (sceneTime + 40001400 - 1) / 40001400) * 40001400 - 300 - 300) > sceneTime && skipTo < 240008400)) {
                    int skipped = skipTo - sceneTime;
                    sceneTime = skipTo;
                    sceneState[20] = max(1, sceneState[20] - skipped);
                }
            }
            return true;
        }
        return false;
    }

    private static int getTextShift() {
        int style;
        if ((style = sceneState[22]) == 4) {
            return -2;
        }
        if (style == 5) {
            return 2;
        }
        if (style == 1) {
            return -1;
        }
        if (style != 2 && style != 3) {
            return 0;
        }
        return 1;
    }

    private static void clearOverlays(boolean restartTimer) {
        sceneState[23] = -1;
        sceneState[24] = -1;
        sceneState[25] = -1;
        // Passing true sets the timer to 0, so the next update picks a new overlay at once; false
        // sets it to -1, which stops the overlay cycle.
        sceneState[26] = restartTimer ? 0 : -1;
    }

    private static void drawBackdrop() {
        int firstRowY;
        // fadeStep is a 4096-based fraction; the rows drop by up to 39 pixels, reaching the
        // full drop at 80% because of the *5>>2 scaling, and the second row is always 9 pixels
        // lower.
        int secondRowY = (firstRowY = (39 * min(fadeStep * 5 >> 2, 4096) >> 12) + 169) + 9;
        int rowY = firstRowY;
        for (int row = 0; row < 2; row++) {
            for (int x = row * -12; x < 176; x += 93) {
                drawFrame(row + 1128, x, rowY, 20, 0);
            }
            rowY = secondRowY;
        }
        int shiftX = 60 * fadeStep >> 12;
        int shiftY = 88 * fadeStep >> 12;
        drawFrame(1126, 0 - shiftX / 2, -21 - shiftY, 20, 0);
        drawFrame(1127, 176 + shiftX / 2, -20 - shiftY, 24, 0);
        drawFrame(1125, 188 + shiftX / 2, shiftY + 135, 24, 0);
    }

    private static void resetDialog() {
        activeAction = -1;
        actionTimer = 0;
        actionPhase = 0;
        hintPortrait = -1;
        hintTarget = 0;
        hintHasTarget = false;
        hintLabelTotal = 0;
        hintKeyPresses = 0;
        hintLabelsShown = 0;
    }

    private static void closeDialog() {
        resetDialog();
        resetSoftKeys();
        resetWidgets();
        onCommand(peekHistory(), true);
    }

    private static boolean handleDialogKey(int key) {
        if (activeAction != -1) {
            // For dialogs 24 to 33, key 4 also clears the key repeat and input state and leaves
            // the screen (popHistory), as handleKeyAction does on Back, but only while
            // inGame is set or sessionStarted is not.
            if (activeAction >= 24 && activeAction <= 33 && key == 4 && (inGame || !sessionStarted)) {
                keyRepeatTimer = 0;
                resetInput();
                sleepAllowed = false;
                popHistory();
            }
            if (key != 1 && key != 3) {
                if (key == 4) {
                    skipDialog();
                    closeDialog();
                }
            } else if (activeAction >= 24 && activeAction <= 33) {
                tickTimer(0, true);
            } else {
                hintKeyPresses++;
                // Other dialogs count each key press and pass true once the single page, the
                // target page, or the last page with no itemData[25] entity is reached.
                tickTimer(0, hintLabelTotal == 1 || hintKeyPresses == hintLabelsShown || hintLabelsShown == hintLabelTotal && itemData[25] <= -1);
            }
            return true;
        }
        return false;
    }

    // Set when the loading screen (drawLoadingScreen) has been drawn; nothing reads it.
    private static boolean loadingDrawn;

    /**
     * Starts the tutorial/hint action for the given id; returns true only when the action was
     * started now. Fails if settings[3] is 0, another action is active (activeAction != -1), or
     * the action's bit 0 flag is already set, so each action starts at most once.
     */
    private static boolean tryActivate(int action)
    {
        if (settings[3] == 0) return false;
        int list = activeAction;
        if (list != -1) return false;

        boolean valid = false;
        // cellIndex picks which set of actions can be checked. Every check below needs careerMode
        // and falls back to valid = false.
        switch (cellIndex)
        {
            case 0:
                if (!careerMode) valid = false;
                else
                {
                    switch (action)
                    {
                        case 0:
                        case 1:
                            valid = true;
                            break;
                        case 9:
                        case 10:
                        case 11:
                            hintHasTarget = false;
                            valid = true;
                            break;
                        case 2:
                            if (customersSpawned == 1)
                            {
                                // customerRecords holds 12 records of 24 ints (0..287), so i is always
                                // a record start and hintTarget ends up as a record offset into
                                // customerRecords.
                                for (int i = 0; i < 288; i += 24)
                                {
                                    if (customerRecords[i] == 2)
                                    {
                                        hintTarget = i;
                                        hintHasTarget = true;
                                        valid = true;
                                        break;
                                    }
                                    else{ valid = false; }
                                }
                                break;
                            }
                            else {valid = false; break;}
                        case 3:
                            if (customersSpawned == 1)
                            {
                                for (int i = 0; i < 288; i += 24)
                                {
                                    if (customerRecords[i] == 4)
                                    {
                                        hintTarget = i;
                                        hintHasTarget = true;
                                        valid = true;
                                        break;
                                    }
                                    else{ valid = false; }
                                }
                                break;
                            }
                            else {valid = false; break;}

                        case 4:
                            valid = false;

                            // First proves a record of type 4 exists, then points hintTarget at the
                            // last stationRecords record (12 records of 18 ints) whose field 1 is 1.
                            // hintHasTarget stays as it was if none matches.
                            for (int i = 0; i < 288; i += 24)
                            {
                                if (customerRecords[i] == 4) valid = true;
                            }
                            if (valid) {
                                for (int i = 0; i < 216; i += 18)
                                {
                                    if (stationRecords[i + 1] == 1)
                                    {
                                        hintTarget = i;
                                        hintHasTarget = true;
                                    }
                                }
                                valid = true;
                                break;
                            }
                            valid = false;
                            break;
                        case 5:
                            valid = false;
                            if (customersSpawned >= 1) {
                                for (int i = 0; i < 288; i += 24) {
                                    for (int j = 0; j < 216; j += 18) {
                                        // Low nibbles must be equal, and the nibble at bits 8..11
                                        // must be equal unless the stationRecords one is 0, which acts
                                        // as a wildcard.
                                        if (stationRecords[j + 12] != 0 && customerRecords[i] == 4 && (customerRecords[i + 13] & 0xF) == (stationRecords[j + 12] & 0xF) && (((customerRecords[i + 13] >> 8) & 0xF) == ((stationRecords[j + 12] >> 8) & 0xF) || ((stationRecords[j + 12] >> 8) & 0xF) == 0)) {
                                            valid = true;
                                        }
                                    }
                                }
                            }

                            // A customersPaid of 1 or more cancels the match found above.
                            if (customersPaid >= 1) {
                                valid = false;
                            }
                            if (!valid)
                            {
                                for (int i = 0; i < 216; i += 18)
                                {
                                    if (stationRecords[i + 1] == 8)
                                    {
                                        hintTarget = i;
                                        hintHasTarget = true;
                                    }
                                }
                            }
                            // After the inversion the action is valid when nothing matched or
                            // customersPaid is 1 or more. hintTarget is then aimed at a stationRecords record
                            // with field 1 equal to 8.
                            valid = !valid;
                            break;
                        case 6:

                            valid = false;
                            for (int i = 0; i < 216; i += 18)
                            {
                                for (int j = 0; j < 288; j += 24)
                                {
                                    // i walks stationRecords records (step 18) and j walks customerRecords
                                    // records (step 24); the customer's low nibble is compared
                                    // with the station's product (field 12).
                                    if (stationRecords[i + 1] == 1 && stationRecords[i] == 3 && customerRecords[j] == 4 && (customerRecords[j + 13] & 0xF) == stationRecords[i + 12])
                                    {
                                        valid = true;
                                    }
                                }
                            }
                            if (valid)
                            {
                                for (int i = 0; i < 216; i += 18)
                                {
                                    if (stationRecords[i + 1] == 2)
                                    {
                                        hintTarget = i;
                                        hintHasTarget = true;
                                    }
                                }
                                valid = true;
                                break;
                            }
                            valid = false;
                            break;

                        case 7:
                            valid = false;
                            for (int i = 0; i < 288; i += 24)
                            {
                                for (int j = 0; j < 216; j += 18)
                                {
                                    // Unlike the other stationRecords cases, hintTarget is set to the
                                    // customerRecords offset i here, so initAimPoint reads it as an
                                    // customerRecords record.
                                    if (stationRecords[j + 1] == 2 && stationRecords[j + 12] != 0 && customerRecords[i + 13] == stationRecords[j + 12])
                                    {
                                        hintTarget = i;
                                        hintHasTarget = true;
                                        valid = true;
                                    }
                                }
                            }
                            break;
                        case 8:
                            for (int i = 0; i < 288; i += 24)
                            {
                                if (customerRecords[i] == 7)
                                {
                                    hintTarget = i;
                                    hintHasTarget = true;
                                    valid = true;
                                    break;
                                }
                                else{ valid = false; }
                            }
                            break;
                        case 17:
                            valid = false;
                            for (int i = 0; i < 288; i += 24)
                            {
                                // A heldItem of 0 never matches. Only the low nibble is compared.
                                if (heldItem != 0 && (customerRecords[i + 13] & 0xF) == (heldItem & 0xF))
                                {
                                    valid = true;
                                    hintHasTarget = false;
                                }
                            }
                            break;
                        default:
                            valid = false; break;
                    }
                }
                break;
            case 1:
                if (!careerMode) valid = false;
                else
                {
                    switch (action)
                    {
                        case 18:
                            valid = false;
                            for (int i = 0; i < 288; i += 24) {
                                if (customerRecords[i + 13] != 0 && customerRecords[i] == 4) {
                                    valid = true;
                                    hintHasTarget = false;
                                    break;
                                }
                            }
                            break;
                        case 19:
                            valid = false;
                            for (int i = 0; i < 216; i += 18) {
                                if (stationRecords[i + 1] == 1 && stationRecords[i] == 1 && getBit(0, 18) != 0) {
                                    valid = true;
                                    hintHasTarget = false;
                                    break;
                                }
                            }
                            break;
                        case 20:
                            valid = false;
                            int usedSlots = 0;
                            // actionQueue is scanned in steps of 3 over 27 ints, so 9 slots are
                            // counted. At least two slots must be in use.
                            for (int i = 0; i < 27; i += 3) {
                                if (actionQueue[i] != 0) {
                                    usedSlots++;
                                }
                            }
                            if (usedSlots >= 2 && getBit(0, 19) != 0) {
                                valid = true;
                                hintHasTarget = false;
                                break;
                            }
                            break;
                        default:
                            valid = false;
                            break;
                    }
                }
                break;
            default:
                valid = false;
                break;
        }
        // These trailing switches run for every cellIndex. They can override valid, or return
        // false early, no matter what the first switch decided.
        switch (action)
        {
            case 12: case 13:
                if (!careerMode) return false;
                hintHasTarget = false;
                valid = true;
                break;
        }
        switch (action)
        {
            case 21:
                if (!careerMode) return false;
                valid = false;
                for (int i = 0; i < 288; i += 24) {
                    if(customerRecords[i] == 4) {
                        if ((countNibbles(customerRecords[i + 13]) > 3 || countNibbles(customerRecords[i + 14]) > 3)) {
                            // The record's time field must be more than 0x320 (800) ahead of
                            // remainingTime.
                            if((customerRecords[i + 22] - remainingTime) > 0x320) {
                                hintTarget = i;
                                hintHasTarget = true;
                                valid = true;
                                break;
                            }
                        }
                    }
                }
                break;
        }
        switch (action)
        {
            case 23:
                if (!careerMode) return false;
                if (comboBonusOn)
                {
                    hintHasTarget = false;
                    valid = true;
                }
                break;
        }
        switch (action)
        {
            case 14: case 15: case 16:
                hintHasTarget = false;
                valid = true;
                break;
        }

        if (valid && getBit(0, action) == 0)
        {
            // Start only when setScoreStage(3) succeeds or the current screen is 2031..2034. Otherwise
            // nothing is marked, so a later call can try again.
            if (setScoreStage(3) || (peekHistory() >= 2031 && peekHistory() <= 2034))
            {
                setBit(0, action, 1);
                activeAction = action;
                // hintLabelTotal is the number of choice labels this action will show in phase 3 (see
                // hintLabelCount).
                hintLabelTotal = hintLabelCount(action);
                // Phase 1 lasts 1500 time units before tickTimer moves it on.
                actionTimer = 1500;
                actionPhase = 1;
                hintPortrait = 1083;
                resetSoftKeys();
                rightSoftKey = 27;
                initAimPoint();
                hintKeyPresses = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Number of consecutive labels each action owns. tickTimer adds these up to find where an
     * action's labels begin, so all values must stay in step with the label table.
     */
    private static int hintLabelCount(int action)
    {
        switch (action)
        {
            case 14:
                return 4;
            case 16:
                return 3;
            case 23:
            case 21:
                return 2;
            case 20:
                return 2;
        }
        return 1;
    }

    private static void initAimPoint()
    {
        int x, y;
        switch (activeAction)
        {
            case 2:
            case 3:
            case 8:
            case 21:
            case 7:
                // Converts the record's packed position (x in the high 16 bits, y in the low
                // signed 16 bits) into a marker point. Offsets are scaled by 181/256, about
                // 1/sqrt2. For example, 43*181>>8 = 30.
                x = (customerRecords[hintTarget + 23] >> 16) + ((((isPortrait() ? 16 : 43) * 181) >> 8));
                y = ((short) customerRecords[hintTarget + 23]) + ((((isPortrait() ? 12 : -23) * 181) >> 8)) - 17;
                aimBox[0] = x;
                aimBox[1] = y;
                aimBox[2] = x;
                // aimBox[3] carries a per-kind value: 7 for sprite targets, 14 for stationRecords
                // targets.
                aimBox[3] = 7;
                break;
            case 4:
            case 5:
            case 6:
                // Here hintTarget is a stationRecords record offset. Fields 5 and 6 hold its position.
                x = stationRecords[hintTarget + 5];
                y = stationRecords[hintTarget + 6];
                aimBox[0] = x;
                aimBox[1] = y;
                aimBox[2] = x;
                aimBox[3] = 14;
                break;
        }
    }

    /**
     * Advances the active action's phases: 1 (wait) -> 2 (150 slide in) -> 3 (choices) -> 4 (150
     * slide out) -> 5 (end). With instant set, the phase advances at once whatever the timer
     * holds.
     */
    private static void tickTimer(int delta, boolean instant)
    {
        if (activeAction == -1 || (!instant && actionTimer <= 0))
        {
            return;
        }
        actionTimer -= delta;
        if (!instant && actionTimer > 0)
        {
            return;
        }
        // Stay in the choice phase while choices remain to be shown
        if (actionPhase == 3 && hintLabelsShown < hintLabelTotal)
        {
            actionPhase--;
        }
        actionPhase++;
        actionTimer = 0;
        if (actionPhase == 2 || actionPhase == 4)
        {
            actionTimer = 150;
            if (actionPhase == 4)
            {
                closePopup();
            }
        }
        else if (actionPhase == 3)
        {
            scratchInts[0] = 7;
            scratchInts[1] = 41;
            scratchInts[2] = 17;
            scratchInts[3] = 17;

            // At most two choice labels are added per step into phase 3.
            int limit = min(hintLabelTotal, hintLabelsShown + 2);
            for (int i = hintLabelsShown; i < limit; i++)
            {
                int base = 0;
                // Label base = 201 + the sum of hintLabelCount for all lower action ids + hintLabelsShown. For
                // action 0 the first label is 201. Action 23 is one lower, matching its shared
                // cost with 21.
                for (int j = 0; j < activeAction; j++)
                {
                    base += hintLabelCount(j);
                }
                if (activeAction == 23) base--;
                base += 201;
                base += hintLabelsShown;

                // Labels 227 and 216 get an icon; every other label clears iconImage.
                if (base == 227)
                {
                    iconImage = 1;
                    iconExtraId = -1;
                }
                else if (base == 216)
                {
                    iconImage = 1677;
                    iconExtraId = -1;
                }
                else iconImage = -1;

                int item = addPopup(0, labels[base]);
                // hintLabelsShown is advanced before the next pass, which adds one to base.
                hintLabelsShown++;

                itemData[item + 16] = 5;
                initItem(item, scratchInts, 15);

                setItemStyle(item, 0x8000 | 5);
                itemData[item + 13 + 1] = 27;
            }
        }
        else if (actionPhase == 5)
        {
            closeDialog();
        }
    }

    private static void drawActionBar()
    {
        if (activeAction != -1)
        {
            if (actionPhase < 4)
            {
                if (activeAction != -1 && hintHasTarget)
                {
                    drawFrame(1006, 88 + (offsets[0] >> 12) + aimBox[0], 104 + (offsets[1] >> 12) + aimBox[1] - ((sineTable[(elapsedTicks << 2) >> 3 & 0x1ff] * 7) >> 12), 33, 0);
                }
            }

            if (actionPhase < 5)
            {
                int width = 0;
                if (actionPhase == 2 || actionPhase == 4)
                {
                    int n = actionTimer;
                    if (actionPhase == 2)
                    {
                        n = 150 - n;
                    }
                    // Scales the elapsed phase-2 time (or the remaining phase-4 time) to 0..4096.
                    // For example, with 75 of 150 that gives 2048.
                    n = 4096 * n / 150;
                    width = easedValue(n, 1365, 1365, 0);
                }
                else if (actionPhase == 3)
                {
                    width = 4096;
                }
                if (hintPortrait != -1)
                {
                    // The icon is drawn offset off-screen by (4096 - width), so it slides in fully
                    // as width reaches 4096.
                    int min = -((4096 - width) * getFrameWidth(hintPortrait) >> 12);

                    drawFrame(hintPortrait, min, 208, 36, 0);
                }
            }
        }
    }

    /**
     * Ids 1+ map to actions 24+: i = 9 gives action 24, and it uses labels 243+ and the number
     * 51+. 0 means nothing is started. Each action is flagged so it is shown only once.
     */
    private static void startAction(int i)
    {
        if (i == 0) return;
        i -= 9;
        int action = i + 24;
        if (getBit(0, action) == 0)
        {
            setBit(0, action, 1);
            activeAction = action;
            actionPhase = 3;

            int item = addPopup(0, replaceParam(replaceParam(labels[232], "" + labels[i + 243], 1), "" + (i + 51), 2));
            itemData[item + 13 + 1] = 24;
        }
    }

    private static void clearMessages()
    {
        messageStart = -1;
        messageDuration = -1;
        for (int i = 0; i < 3; i++)
        {
            messageLines[i] = "";
        }
    }

    /**
     * Up to two non-empty lines are stored. Null or empty lines are skipped, so line 2 moves up
     * when line 1 is empty.
     */
    private static void showMessage(String messageLine1, String messageLine2, int duration)
    {
        clearMessages();
        messageStart = elapsedTicks;
        messageDuration = duration;
        int i = 0;
        if (messageLine1 != null && messageLine1.length() > 0)
        {
            messageLines[i++] = messageLine1;
        }
        if (messageLine2 != null && messageLine2.length() > 0)
        {
            messageLines[i++] = messageLine2;
        }
    }

    private static boolean hasMessage()
    {
        return (messageStart != -1);
    }

    private static void drawMessages()
    {
        if (hasMessage())
        {
            int age;
            // A duration of 0 or less clears the message at once; this also guards the division
            // below.
            if (((age = elapsedTicks - messageStart) > messageDuration) ||
                    (messageDuration <= 0))
            {
                clearMessages();
            }
            else
            {
                int lineCount = 0;
                for (int i = 0; i < 3; i++)
                {
                    if (messageLines[i].length() == 0)
                    {
                        break;
                    }
                    lineCount++;
                }
                if (lineCount > 0)
                {
                    // progress runs from 0 to 8192 over the duration. Each character starts 128
                    // later than the one before it and takes 1024 to arrive.
                    int progress = age * 8192 / messageDuration;
                    int lineHeight = (getFontHeight(7) * 3) >> 1;
                    int y = 104 - ((lineCount - 1) * lineHeight >> 1);
                    for (int i = 0; i < lineCount; i++)
                    {
                        String string = messageLines[i];
                        int length = string.length();

                        int textW = textWidth(7, string);
                        int startX = -20 - (textW >> 1);
                        int endX = 88 - (textW >> 1);
                        int fontHeight = getFontHeight(7);
                        int startY = -20 + (fontHeight >> 1);
                        int endY = y + (fontHeight >> 1);

                        // Once the last character has arrived (1024 + length*128), the whole
                        // string is drawn in one call.
                        if (progress >= 1024 + (length << 7))
                        {
                            drawText(7, string, endX, endY, 36);
                        }
                        else
                        {
                            // Each character slides in on its own, one after the other
                            for (int j = 0; j < length; j++)
                            {
                                int offset = textWidth(7, string.substring(0, j));
                                drawText(7, string.substring(j, j + 1), smoothLerp(startX + offset, endX + offset, progress - (j << 7), 1024, 1), smoothLerp(startY, endY, progress - (j << 7), 1024, 1), 36);
                            }
                        }
                        y += lineHeight;
                    }
                }
            }
        }
    }

    private static void setupQuickPlayStart()
    {
        int i = mode + 70;
        // saveData[mode + 70] holds the slot reached. The saved best is only ever raised, never
        // lowered.
        cursorSlot = saveData[i];
        if (getBestQuickLevel(mode) < cursorSlot)
        {
            setBestQuickLevel(mode, cursorSlot);
        }
        // A pending quickResume takes priority: it is cleared and goes straight to screen 2031.
        if (quickResume)
        {
            quickResume = false;
            resumeSaved = true;
            navigate(2031, true);

            return;
        }
        if (cursorSlot != 0)
        {
            resumeAsked = true;
            i = addPopup(0, labels[73]);
            itemData[i + 13] = 25;
            itemData[i + 13 + 1] = 26;
            return;
        }
        resumeAsked = false;
        cursorSlot = getBestQuickLevel(mode);
    }

    private static void startMiniGame()
    {
        navigate(2031, true);
    }

    private static void drawLoadingScreen()
    {
        int dotX = currentTime >> 3;
        drawBackdrop();
        if (resourcesReady)
        {
            drawText(7, labels[18], 88, 104, 33);
            // The number of dots cycles 1..5, changing every 32 time units.
            int dots = (currentTime >> 5) % 5;
            int x = 73;
            int y = 104 + getFontHeight(7);
            for (int k = 0; k <= dots; k++)
            {
                drawText(7, labels[31], x, y, 33);
                x += 6;
            }
        }
        else
        {

            graphics.setColor(16777215);
            // A moving marker wraps across the 176-pixel width.
            graphics.fillRect(dotX % 176, 104, 5, 6);
        }
        loadingDrawn = true;
    }

    private static void showProfileName(int n)
    {
        String string = "";
        switch (profileCursor)
        {
            case 0:
                string = labels[70];
                break;
            case 1:
                string = labels[71];
                break;
        }
        // itemData[6] > -1 means an earlier item exists. It is slid out first by -n.
        if (itemData[6] > -1)
        {
            setItemTransition(0, 1, 4, 250, -n, 0);
            closePopup();
        }
        int item = addPopup(0, string);
        scratchRect[0] = 0;
        scratchRect[1] = 0;
        scratchRect[2] = 17;
        scratchRect[3] = 17;

        initItem(item, scratchRect, 0);
        itemData[item + 16] = 2;
        itemData[item + 13] = -1;
        itemData[item + 14] = -1;
        itemData[item + 7] = 0;

        if (n != 0)
        {
            setItemTransition(item, 0, 4, 250, n, 0);
        }
        itemData[item + 16] = 2;
        itemData[item + 13] = -1;
        itemData[item + 14] = -1;
        // This overwrites the -1 set just above, so field 13 ends up as 22.
        itemData[item + 13] = 21 + 1;
        itemData[item + 13 + 1] = 5;
        setItemStyle(item, 9);
    }

    private static void drawProfileArrows()
    {
        int yhmaxgauge = 18;
        if (peekHistory() != 2002) return;

        int remain, fill;

        if ((remain = getProgress(true)) < 0)
        {
            fill = 0;
        }
        else
        {
            // For example, remain 1024 gives min(4096, 6144) = 4096, a full 18-pixel fill. A
            // negative remain gives an empty gauge.
            remain = min(4096, 4096 - remain << 1);
            fill = remain * yhmaxgauge >> 12;
        }
        if (profileCursor > 0)
        {
            drawFrame(4, 9 - fill, 104, 3, 3);
        }
        if (profileCursor < 1)
        {
            drawFrame(4, 167 + fill, 104, 3, 1);
        }
    }

    /**
     * The rank list is built in two passes. Pass 0 finds the highest rank index whose threshold
     * the total at 13 has reached. Pass 1 writes the player's own entry (index 13) first, then
     * ranks from that index down to 0, separated by labels[524].
     */
    private static void showRankList()
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = readInt(13);
        // j stays -1 when no threshold is reached, and then the list holds only entry 13.
        int j = -1;
        int k = 0;
        for(int l = 0; l < 2; l++)
        {
            if(l == 1)
            {
                appendRankEntry(stringbuffer, 13, true);
                k++;
            }
            for(int tier = 12; tier >= 0; tier--)
            {
                int minTotal = rankThreshold(tier);
                if(l == 0)
                {
                    if(i >= minTotal)
                        j = max(j, tier);
                    continue;
                }
                if(tier > j)
                    continue;
                if(k > 0)
                    stringbuffer.append(labels[524]);
                appendRankEntry(stringbuffer, tier, true);
                k++;
            }

        }

        // rankIndex is what rankProgressText uses for index 13. A value of -1 there means the
        // progress is measured toward the first pair.
        rankIndex = j;
        clearPopups();
        int popup = addPopup(0, stringbuffer.toString());
        itemData[popup + 7] = 0;
        getItemMargins(popup, scratchRect);
        scratchRect[0] = getHeaderHeight();
        initItem(popup, scratchRect, 0);
        itemData[popup + 16] = 2;
        itemData[popup + 13] = -1;
        itemData[popup + 14] = -1;
        setAnimTarget(0, true);
    }

    /**
     * Index 13 stands for the player's own total and gets no second tagged number. Only fixed
     * ranks below 13 get the i + 35 tag.
     */
    private static void appendRankEntry(StringBuffer stringbuffer, int i, boolean flag)
    {
        stringbuffer.append('\026');
        if(flag)
        {
            stringbuffer.append('\031');
            stringbuffer.append("" + (i + 21));
            stringbuffer.append(labels[29]);
            stringbuffer.append(labels[524]);
        }
        if(i < 13)
        {
            stringbuffer.append('\031');
            stringbuffer.append("" + (i + 35));
            stringbuffer.append(labels[29]);
            stringbuffer.append(labels[524]);
        }
        stringbuffer.append(labels[524]);
        stringbuffer.append(rankName(i));
        stringbuffer.append(labels[524]);
    }

    /**
     * Thresholds are stored as pairs, so rank i reads the even slot i * 2. Index 13 yields the
     * player's current total instead.
     */
    private static int rankThreshold(int i)
    {
        if(i < 13)
            return rankThresholds[i << 1];
        else
            return readInt(13);
    }

    // Builds the progress text of a rank, with one decimal place
    private static String rankProgressText(int i)
    {
        int nextLow = -1;
        int nextHigh = -1;
        int value;
        int low;
        int high;
        if(i < 13)
        {
            int k = i << 1;
            low = value = rankThresholds[k];
            high = rankThresholds[k + 1];
        } else
        {
            if(rankIndex < 0)
            {
                low = 0;
                high = 0;
                nextLow = rankThresholds[0];
                nextHigh = rankThresholds[1];
            } else
            {
                int k = rankIndex << 1;
                low = rankThresholds[k];
                high = rankThresholds[k + 1];
                if(rankIndex + 1 < 13)
                {
                    nextLow = rankThresholds[k + 2];
                    nextHigh = rankThresholds[k + 3];
                }
            }
            value = readInt(13);
        }
        // Text ids 520 to 523 select the wording. 520 is used when high is below 100, 521 from 100
        // upward, and 523 from 10000 upward, where the figures are also divided by 1000.
        int textId = 520;
        int highOriginal = high;
        if(high >= 100)
            textId++;
        if(highOriginal >= 10000)
        {
            textId++;
            high /= 1000;
            if(nextHigh > 0)
                nextHigh /= 1000;
        }
        if(highOriginal >= 10000)
            textId++;
        // For a fixed rank (i below 13) value equals low, so scaled = high * 10. For example, high
        // = 50 gives 500, which shows as "50" and "0".
        int span = high;
        int base = 0;
        // When a next threshold pair exists, progress is interpolated between the current pair and
        // the next one, and low is reused as the divisor span.
        if(nextHigh > high)
        {
            base = high;
            span = nextHigh - high;
            value -= low;
            low = nextLow - low;
        }
        // The multiplication is done in long so that value * span * 10 cannot overflow int before
        // the division.
        long scaled = base * 10L + (long)value * (span * 10) / low;
        int whole = (int)(scaled / 10L);
        int tenth = (int)(scaled % 10L);
        String as[] = {
            formatNumber(whole, labels[39]), "" + tenth
        };
        return replaceParams(labels[textId], as);
    }

    /**
     * For index 13 this finds the first threshold still above the total. labels[517] is used when
     * exactly 1 is missing, labels[518] for larger gaps, and labels[519] once every threshold is
     * reached.
     */
    private static String rankName(int i)
    {
        if(i < 13)
            return labels[i + 504];
        int j = readInt(13);
        for(int k = 0; k < 13; k++)
        {
            int l = rankThreshold(k);
            if(j < l && l - j == 1)
                return replaceParam(labels[517], "" + (l - j), 1);
            if(j < l)
                return replaceParam(labels[518], "" + (l - j), 1);
        }

        return labels[519];
    }

    /**
     * The stored rank byte holds index + 1, so 0 means no rank yet. It is only ever raised, and
     * null is returned when no new rank was reached.
     */
    private static String checkNewRank()
    {
        StringBuffer stringbuffer = new StringBuffer();
        int k = readInt(13);
        int l = 12;
        while(l >= 0)
        {
            if(k < rankThreshold(l))
            {
                l--;
                continue;
            }
            int reached = l + 1;
            if(reached > saveData[profileOffset + 195])
            {
                writeByte(profileOffset + 195, reached);
                appendRankEntry(stringbuffer, l, false);
            }
            break;
        }

        String s;
        if((s = stringbuffer.toString()).length() > 0)
            return replaceParam(labels[525], s, 1);
        else
            return null;
    }

    private static void showStatsPage(int i)
    {
        String s = "";
        switch(statsPage)
        {
        case 0: // '\0'
            String as[] = new String[7];
            as[0] = "" + formatValue(readInt(5), labels[36]);
            as[1] = "" + formatValue(profileTotal(0));
            as[2] = "" + formatValue(profileTotal(1));
            as[3] = "" + countPlayed(2);
            as[4] = "100";
            as[5] = "" + countThreeMarks();
            as[6] = "70";
            s = replaceParams(labels[65], as);
            break;

        case 1: // '\001'
            String counts[] = new String[6];
            counts[0] = "" + readInt(17);
            counts[1] = "" + readInt(21);
            counts[2] = "" + readInt(13);
            counts[3] = "" + readInt(25);
            counts[4] = "" + readInt(29);
            counts[5] = "" + readInt(33);
            s = replaceParams(labels[66], counts);
            break;

        case 2: // '\002'
            String stats[] = new String[3];
            stats[0] = "" + formatValue(getStat(0));
            stats[1] = "" + formatValue(getStat(1));
            stats[2] = "" + formatValue(getStat(2));
            s = replaceParams(labels[67], stats);
            break;
        }
        // The old label slides out in the direction opposite to the new one, whose direction is
        // the sign of i.
        if(itemData[6] > -1)
        {
            setItemTransition(0, 1, 4, 250, -i, 0);
            closePopup();
        }
        int j = addPopup(0, s);
        itemData[j + 7] = 0;
        if(i != 0)
            setItemTransition(j, 0, 4, 250, i, 0);
        itemData[j + 16] = 2;
        itemData[j + 13] = -1;
        itemData[j + 14] = -1;
        getItemMargins(j, scratchRect);
        scratchRect[0] = getHeaderHeight();
        initItem(j, scratchRect, 0);
    }

    private static void drawStatsHeader()
    {
        if(peekHistory() != 2041)
            return;
        // The header slides with the layout, using 12-bit fixed point (4096 = 1.0).
        int i = getLayoutSize(100, menuStack[menuDepth]);
        int j = scaleFactor * (i - getFontHeight(6) >> 1) >> 12;
        drawScrollingText(7, replaceParam(replaceParam(labels[68], "" + (statsPage + 1), 1), "3", 2), 0, j, 176, 14, true);
        int l = getProgress(true);
        int k;
        if(l < 0)
            k = 0;
        else
            k = min(4096, 4096 - l << 1) * 18 >> 12;
        if(statsPage > 0)
            drawFrame(4, 9 - k, 104, 3, 3);
        if(statsPage < 2)
            drawFrame(4, k + 167, 104, 3, 1);
    }

    /**
     * Page changes are ignored while itemData[25] is set. The page is clamped to 0..2 and is only
     * rebuilt when it actually changes.
     */
    private static void changeStatsPage(int i)
    {
        if(itemData[25] > -1)
            return;
        int j;
        if((j = clamp(statsPage + i, 0, 2)) != statsPage)
        {
            statsPage = j;
            showStatsPage(i);
        }
    }

    private static int countPlayed(int i)
    {
        int j = 0;
        for(int k = 0; k < 50; k++)
        {
            if(levelMarksFor(k, true) >= 2)
                j++;
            if(levelMarksFor(k, false) >= 2)
                j++;
        }

        return j;
    }

    /**
     * Levels whose last digit is 2, 5 or 8 (j % 10 % 3 == 2) are not counted. Both profiles are
     * counted, at 74 and at 271.
     */
    private static int countThreeMarks()
    {
        int i = 0;
        for(int j = 0; j < 50; j++)
        {
            if(levelMarksFor(j, true) == 3 && j % 10 % 3 != 2)
                i++;
            if(levelMarksFor(j, false) == 3 && j % 10 % 3 != 2)
                i++;
        }

        return i;
    }

    private static void selectProfile(int i)
    {
        writeByte(41, i);
        useProfile(i);
        writeByte(profileOffset + 191, 0);
    }

    private static void setCareerResume(int i)
    {
        writeByte(profileOffset + 196, i);
    }

    private static int getCareerResume()
    {
        return saveData[profileOffset + 196];
    }

    private static void queueUnlock(int i)
    {
        writeByte(profileOffset + 192, i + 1);
    }

    /**
     * Bytes 192 and 193 hold level + 1, with 0 meaning empty. Each one is consumed at most once
     * and then cleared before the menu is rebuilt.
     */
    private static void applyQueuedUnlocks()
    {
        for(int i = 192; i <= 193; i++)
        {
            int k = profileOffset + i;
            int j;
            if((j = saveData[k] - 1) >= 0 && j < 50)
            {
                recordResult(j, 1, 0);
                if(i == 192)
                    markLevelPlayed(j);
            }
            writeByte(k, 0);
        }

        clearPopups();
    }

    private static int levelMarks(int i)
    {
        return saveData[profileOffset + i * 3];
    }

    /**
     * The two profile blocks are 197 bytes apart (74 and 271). Each level takes 3 bytes: a marks
     * byte followed by a best-score short.
     */
    private static int levelMarksFor(int i, boolean flag)
    {
        if(flag)
            return saveData[74 + i * 3];
        else
            return saveData[271 + i * 3];
    }

    private static int levelBest(int i)
    {
        return readShort(profileOffset + (i * 3 + 1));
    }

    /**
     * Marks are only ever raised. The best score is updated only with at least 2 marks and a
     * higher score, and the gain is added to both the profile total (+154) and the global total at
     * 9.
     */
    private static void recordResult(int i, int j, int k)
    {
        int l = levelMarks(i);
        int prevBest = levelBest(i);
        int levelOffset = profileOffset + i * 3;
        if(j > l)
            writeByte(levelOffset, j);
        if(j >= 2 && k > prevBest)
        {
            int scoreOffset = levelOffset + 1;
            if(k != readShort(scoreOffset))
            {
                saveData[scoreOffset] = (byte)(k >> 8);
                saveData[scoreOffset + 1] = (byte)k;
                saveDirty = true;
            }
            int improvement = k - prevBest;
            int totalOffset = profileOffset + 154;
            writeInt(totalOffset, improvement + readInt(totalOffset));
            writeInt(9, improvement + readInt(9));
        }
    }

    /**
     * Each i owns 4 bits in the bit field at +188, and j selects one of them.
     */
    private static boolean hasFlag(int i, int j)
    {
        if(getBit(profileOffset + 188, (i << 2) + j) != 0)
            return true;
        return false;
    }

    private static void setFlag(int i, int j)
    {
        setBit(profileOffset + 188, (i << 2) + j, 1);
    }

    private static int lastPlayedLevel()
    {
        for(int i = 49; i >= 0; i--)
            if(levelMarks(i) >= 1)
                return i;

        return -1;
    }

    private static int getBestQuickLevel(int i)
    {
        return saveData[i + 43];
    }

    private static void setBestQuickLevel(int i, int j)
    {
        writeByte(i + 43, j);
    }

    private static int getStat(int i)
    {
        return readInt(46 + (i << 2));
    }

    private static void saveQuickProgress(int i, int j, int k)
    {
        writeInt(58 + (i << 2), k);
        writeByte(i + 70, j);
    }

    private static int savedQuickScore(int i)
    {
        return readInt(58 + (i << 2));
    }

    private static void addPlayTotals(int i, int j)
    {
        int k = max(0, i);
        int l = profileOffset + 150;
        writeInt(l, k + readInt(l));
        writeInt(5, k + readInt(5));
        int servedOffset = profileOffset + 182;
        writeInt(servedOffset, j + readInt(servedOffset));
        writeInt(13, j + readInt(13));
    }

    private static int profileTotal(int i)
    {
        return readInt(74 + i * 197 + 154);
    }

    /**
     * The second byte of the pair is the higher tier and is checked first. A zero byte means that
     * tier is unset.
     */
    private static int upgradeTier(int i, int j, int k)
    {
        int l = profileOffset + (158 + (upgradeSlot(i) + j << 1));
        byte byte0 = saveData[l];
        byte byte1 = saveData[l + 1];
        if(k >= byte1 && byte1 != 0)
            return 2;
        if(k >= byte0 && byte0 != 0)
            return 1;
        return 0;
    }

    /**
     * This maps an id to a slot in the threshold table at +158. Ids without a mapping return -1.
     */
    private static int upgradeSlot(int i)
    {
        switch(i)
        {
        case 1: // '\001'
            return 0;

        case 2: // '\002'
            return 2;

        case 3: // '\003'
            return 4;

        case 4: // '\004'
            return 6;

        case 5: // '\005'
            return 8;

        case 6: // '\006'
            return 9;

        case 7: // '\007'
            return 10;

        case 10: // '\n'
            return 11;
        }
        return -1;
    }

    /**
     * When saveData[42] is positive, the tune is skipped and its length stays 0. A negative entry
     * adds its magnitude to the length, every other entry adds 1850, and there is a 400 lead-in.
     */
    private static void loadIntroSequence()
    {
        creditLines = readShortArray(0, 10479, 8, (short[])null);
        if(saveData[42] > 0)
        {
            creditsDuration = 0;
            return;
        }
        creditsDuration = 400;
        for(int i = 0; i < creditLines.length; i++)
        {
            short word0 = creditLines[i];
            creditsDuration += word0 < 0 ? abs(word0) : 1850;
        }

        restartIntroTimer(true);
    }

    /**
     * The cell value is packed in nibbles. Bits 0-3 hold the base, 4-7 the base variant, 8-11 the
     * second layer, 12-15 its variant and 16-19 the top. Each layer is drawn 8 px higher than the
     * one beneath it.
     */
    private static void drawDish(int i, int j, int k)
    {
        int l = i & 0xf;
        int secondLayer = i >> 8 & 0xf;
        int baseVariant = i >> 4 & 0xf;
        int secondVariant = i >> 12 & 0xf;
        int topLayer = i >> 16 & 0xf;
        if(l > 0)
            drawFrame(l - 1 + 1591, j, k, 3, 0);
        if(baseVariant > 0)
            drawFrame(4 * (l - 1) + (baseVariant - 1) + 1595, j, k, 3, 0);
        if(secondLayer > 0)
            drawFrame(secondLayer - 1 + 1351, j, k - 8, 3, 0);
        if(secondVariant > 0)
            drawFrame(4 * (secondLayer - 1) + (secondVariant - 1) + 1355, j, k - 8, 3, 0);
        // The top is lifted a second step only when a second layer sits under it.
        if(topLayer > 0)
            if(secondLayer > 0)
                drawFrame((topLayer - 1) + 1371, j, (k - 8) - 8, 3, 0);
            else
                drawFrame((topLayer - 1) + 1371, j, k - 8, 3, 0);
    }

    /**
     * l is elapsed time. The layers appear in turn after 0, 400 and 600, and each one bounces only
     * within its first 200 units.
     */
    private static void drawDishAppearing(int i, int j, int k, int l)
    {
        if(l % 200 == 0)
            layerBounce = 12288;
        layerBounce = mulFixed(layerBounce = (l % 200 << 12) / 200, layerBounce) * 3;
        int baseLayer = i & 0xf;
        int secondLayer = i >> 8 & 0xf;
        int baseVariant = i >> 4 & 0xf;
        int secondVariant = i >> 12 & 0xf;
        int topLayer = i >> 16 & 0xf;
        if(baseLayer > 0)
            drawFrame(baseLayer - 1 + 1591, j, k + (l < 200 ? (layerBounce >> 12) - 3 : 0), 3, 0);
        if(baseVariant > 0)
            drawFrame(4 * (baseLayer - 1) + (baseVariant - 1) + 1595, j, k + (l < 200 ? (layerBounce >> 12) - 3 : 0), 3, 0);
        if(secondLayer > 0 && l > 400)
            drawFrame(secondLayer - 1 + 1351, j, k + (l < 600 ? (layerBounce >> 12) - 3 : 0) - 8, 3, 0);
        if(secondVariant > 0 && l > 400)
            drawFrame(4 * (secondLayer - 1) + (secondVariant - 1) + 1355, j, k + (l < 600 ? (layerBounce >> 12) - 3 : 0) - 8, 3, 0);
        if(topLayer > 0)
            if(secondLayer > 0 && l > 600)
                drawFrame((topLayer - 1) + 1371, j, (k - 8) - 8 + (l < 800 ? (layerBounce >> 12) - 3 : 0), 3, 0);
            else
            if(secondLayer == 0 && l > 400)
                drawFrame((topLayer - 1) + 1371, j, (k - 8) + (l < 600 ? (layerBounce >> 12) - 3 : 0), 3, 0);
    }

    /**
     * This is true only when both cells have a base and a variant and neither has a second layer.
     */
    private static boolean isPairValid(int i, int j)
    {
        if((i & 0xf) != 0 && (i >> 4 & 0xf) != 0 && (i >> 8 & 0xf) == 0 && (j & 0xf) != 0 && (j >> 4 & 0xf) != 0 && (j >> 8 & 0xf) == 0)
            return true;
        return false;
    }

    private static int mergeColors(int i, int j)
    {
        int k = j >> 16 & 0xf;
        if(k == 0)
            k = i >> 16 & 0xf;
        // The base byte of i stays in bits 0-7, j's base byte becomes the second layer in bits
        // 8-15, and the top comes from j, falling back to i.
        j = i & 0xff | (j & 0xff) << 8 | k << 16;
        return j;
    }

    private static boolean isEqual(int i, int j)
    {
        if(i == j)
            return true;
        return false;
    }

    /**
     * This counts the nonzero nibbles among the five low nibbles.
     */
    private static int countNibbles(int i)
    {
        int j = 0;
        for(int k = 0; k < 5; k++)
        {
            if((i & 0xf) != 0)
                j++;
            i >>= 4;
        }

        return j;
    }

    private static int stepOffset(int i, int j, boolean flag)
    {
        if(!flag)
            return i + 1;
        if(j == 1)
            return i + (isPortrait() ? -3 : -10);
        if(j == 2)
            return i + (isPortrait() ? -3 : 10);
        return i;
    }

    private static int stackHeight(int i, int j, int k, boolean flag)
    {
        if(!flag)
            j++;
        else
        if(k == 1)
            j += isPortrait() ? -9 : 0;
        else
        if(k == 2)
            j += isPortrait() ? 13 : 0;
        // A second layer adds 1, plus 2 more with a top. A top alone adds 1.
        boolean top = (i >> 16 & 0xf) != 0;
        if((i >> 8 & 0xf) != 0)
        {
            j++;
            if(top)
                j += 2;
        } else
        if(top)
            j++;
        return j;
    }

    private static void startGame(int level, boolean fromSave, int rowPick, int roundScore)
    {
        paymentTime = 0;
        setViewport(0, 0, 176, 264);
        setClipRect(0, 0, 176, 208);
        setOffset(0, 0);
        registerEvents();
        totalMoves = 0;
        puzzleScore = 0;
        heldTile = 0;
        boughtFlag = false;
        roundFinishing = false;
        boardSolved = false;
        currentRound = 0;
        timeLimit = 0;
        timeUsed = 0;
        // This is 12-bit fixed point. 176 - 174 = 2 shifts right to 0, plus 58 / 2 gives an x of
        // 29 << 12.
        columnCursorPos[0] = max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) << 12;
        columnCursorPos[1] = min(7, max(14, 208 - getFontHeight(4) - 29 - 17 - 15)) << 12;
        fillArray(boardGrid, 0);
        fillArray(itemIds, 0);
        fillArray(tileRecords, 0);
        clearBytes(specialTileValues, 0);
        clearBytes(specialTileIds, 0);
        if(fromSave)
        {
            int i = level;
            // Mode 2 uses the level slots 5 higher.
            if(profileNumber == 2)
                i += 5;
            puzzleQuickPlay = false;
            parseLevel(i);
            totalMoves = 0;
            // arrangeTiles switches the active row, so the row is saved here and restored after items
            // are counted across all rows.
            int j = currentRound;
            for(int k = 0; k < roundCount; k++)
            {
                currentRound = k;
                arrangeTiles(k);
                int l = countMoves();
                totalMoves += l;
            }

            currentRound = j;
            // The target is items * secondsPerMove * 1000.
            timeLimit = totalMoves * secondsPerMove * 1000;
        } else
        {
            // The bonus round always uses level 10 and keeps the score it was given.
            puzzleQuickPlay = true;
            parseLevel(10);
            currentRound = rowPick;
            totalTimeUsed = 0;
            puzzleScore = roundScore;
        }
        fillArray(actorList, -1);
        tilesSettled = false;
        arrangeTiles(currentRound);
        layoutSprites(true);
        cursorColumn = 0;
        scrollToStackTop();
        refreshSprites();
        roundIntroShown = false;
        menuLocked = false;
        roundStartTick = elapsedTicks;
    }

    private static void initState() {
        // No resource stage is loaded yet (loadCmaData loads the global stage only while this is
        // 0), and no music track is chosen: -1, as stopMusic leaves it, so a resume finds no track
        // to restart.
        loadedStages = 0;
        musicTrack = -1;
        musicLoops = 0;
    }

    private static void resetOverlays(boolean release) {
        // release also drops the overlay objects; the count is cleared either way.
        if (release) {
            for (int i = 0; i < overlaySlots.length; i++) {
                overlaySlots[i] = null;
            }
        }
        overlayCount = 0;
    }

    private static void resetHints() {
        // No story scene is running. updateScene runs on every frame from the intro on, and any
        // activeScene other than -1 reads the scene scripts, which stage 3 loads only later
        // (resetSceneState cannot run here: sceneState does not exist yet).
        activeScene = -1;
        scriptPos = -1;
        sceneTime = 0;
        portraitVariant = 0;
        // No tutorial hint is showing.
        resetDialog();
    }

    private static void startGame() {
        // A new session from the main menu starts clean: a retry or restart of an earlier
        // session (restartPending skips the level's scene on 2031, restartingDay restarts a day) must
        // not carry over.
        restartPending = false;
        restartingDay = false;
    }

    private static void restartIntroTimer(boolean fromStart) {
        // Screen 0 times its logo sequence by elapsed against creditsDuration.
        if (fromStart) {
            elapsed = 0;
        }
    }
    // Mini-game phase machine on 2032: 0 (career, after the cell's opening scene was started),
    // 3 (quick play) and 10 (restart) become 7 (playing) once no scene, hint or popup is up.
    private static void updateMiniGamePhase() {
        if (currentMode != 0 && currentMode != 3 && currentMode != 10) {
            return;
        }
        if (activeScene != -1 || activeAction != -1 || itemData[6] > -1) {
            return;
        }
        restartPending = false;
        currentMode = 7;
    }

    // Per-frame update of the results screen 2033: a lost career mini-game shows no results, so
    // it goes on to the retry question (2034) once nothing is left on screen.
    private static void updateMiniGameResults() {
        if (currentMode == 9 && careerMode && !miniGameWon
                && activeScene == -1 && activeAction == -1 && itemData[6] <= -1) {
            currentMode = 10;
            navigate(2034, true);
        }
    }

    // sessionStarted is the game-session flag: off on the title, on once play has started.
    private static void setPaused(boolean onTitle) {
        sessionStarted = !onTitle;
    }

    // Continue the career: career mode, resume from the saved point (2000 reads it through
    // getCareerResume), and leave the menu so the session starts.
    private static void resetFlags() {
        careerMode = true;
        resumeCareer = true;
        startRequested = true;
    }

    // Selects mini-game m (0 stack, 1 catch, 2 lanes); 2031 starts it at world / page level.
    private static void setMode(int m, int world) {
        mode = m;
    }

    // Restores the map cursor of the profile (byte +191) and the cell's kind, sub index and stage.
    private static void loadCell() {
        cellIndex = saveData[profileOffset + 191];
        int info = cellInfo(cellIndex);
        mapCellKind = info >> 16;
        cellSub = (short) info;
        if (mapCellKind == 0) {
            stageIndex = cellIndex / 10 * 7 + cellSub;
        } else if (mapCellKind == 2) {
            stageIndex = (cellIndex / 10 + 1) * 7 - 1;
        }
    }

    // Re-fits the widget camera after a widget was added: starting from where it is now, it
    // moves to x, pushed back so the widget bounds stay inside the view.
    private static void refreshLayout(int x) {
        int target = clampX(x);
        cameraStartX = cameraX();
        cameraStartY = cameraY();
        cameraTargetX = target;
        cameraMoveTime = currentTime;
    }

    // Screen entry: results screens (2021, 2022, 2033) clear it until their count-up is done.
    private static void markCountUpDone() {
        countUpDone = true;
    }

    // 2035 select: start quick play fresh at page cursorSlot (not the saved game).
    private static void startQuickPlayFresh() {
        resumeSaved = false;
        startMiniGame();
    }

    // 1 = open but not cleared yet (the map marks it), 0 = cleared. No level of the save or of b0
    // carries a money requirement, so the locked types 2 and 3 never come up.
    private static int levelType(int level) {
        if (levelMarks(level) == 1) {
            return 1;
        }
        return 0;
    }

    // Money the level asks for: the goal of its day (0 for a mini-game cell).
    private static int levelRequirement(int level) {
        int info = cellInfo(level);
        int kind = info >> 16;
        int world = level / 10;
        if (kind == 0) {
            return readPackedValue(configData, world * 7 + (short) info, 60, 0);
        }
        if (kind == 2) {
            return readPackedValue(configData, (world + 1) * 7 - 1, 60, 0);
        }
        return 0;
    }

    // Puts the map cursor on a newly unlocked level.
    private static void markLevelPlayed(int level) {
        cellIndex = level;
        writeByte(profileOffset + 191, level);
    }

    // Quick play: best score of the mini-game (46 + 4 * mode) and best page reached (43 + mode).
    private static void recordQuickPlayBest(int m, int score, int level) {
        if (score > getStat(m)) {
            writeInt(46 + (m << 2), score);
        }
        if (level > getBestQuickLevel(m)) {
            setBestQuickLevel(m, level);
        }
    }

    // Career mini-game won: the cell is cleared (marks 2, best score, next unlocks) and its
    // flag set, so its closing scene plays only once and 2033 returns to the map.
    private static void completeMiniGameCell(int score) {
        recordCellResult(cellIndex / 10, 1, cellSub, 2, score);
        setFlag(cellIndex / 10, cellSub);
    }

    // On-screen window the world is seen through (x, y, width, height), set by setClipRect.
    private static int[] viewClip = new int[4];

    // The layout flag: true for the portrait layout (world width bankState[6], compact offsets),
    // false when the canvas is wider than tall and the scene is laid out rotated.
    private static boolean isPortrait() {
        return instance.getWidth() <= instance.getHeight();
    }

    // World bounds the camera may show: cameraBounds holds x, y, width and height.
    private static void setViewport(int x, int y, int width, int height) {
        cameraBounds[0] = x;
        cameraBounds[1] = y;
        cameraBounds[2] = width;
        cameraBounds[3] = height;
    }

    private static void setClipRect(int x, int y, int width, int height) {
        viewClip[0] = x;
        viewClip[1] = y;
        viewClip[2] = width;
        viewClip[3] = height;
    }

    // Camera target (cameraTarget, 20.12) that centres world point (x, y) in the clip window, kept inside
    // the viewport; offsets ease towards it in updateState.
    private static void clampView(int x, int y) {
        cameraTarget[0] = clamp(x - (viewClip[2] >> 1), cameraBounds[0], cameraBounds[0] + cameraBounds[2] - viewClip[2]) << 12;
        cameraTarget[1] = clamp(y - (viewClip[3] >> 1), cameraBounds[1], cameraBounds[1] + cameraBounds[3] - viewClip[3]) << 12;
    }

    // Pans the scene so that the part x, y pixels right of and below the viewport origin shows;
    // scene nodes are drawn at their position plus offsets, so the target is negative.
    private static void setViewOffset(int x, int y) {
        cameraTarget[0] = -min(x, max(0, cameraBounds[2] - viewClip[2])) << 12;
        cameraTarget[1] = -min(y, max(0, cameraBounds[3] - viewClip[3])) << 12;
    }

    // Snaps the camera to its target.
    private static void copyPosition() {
        offsets[0] = cameraTarget[0];
        offsets[1] = cameraTarget[1];
    }

    // Slide-in distance of the scene: the height of the clip window.
    private static int getViewHeight() {
        return viewClip[3];
    }

    // Puts the camera (and its target) at the rest position moved down by offset pixels;
    // fraction (4096 = the whole slide) is what is left of the slide-in, which the caller also
    // turns into fadeStep.
    private static void setOffset(int offset, int fraction) {
        offsets[0] = cameraTarget[0] = 0;
        offsets[1] = cameraTarget[1] = offset << 12;
    }

    // The popup area used by layoutItem and placeCaption: the whole screen.
    private static void setBounds() {
        popupArea[0] = 0;
        popupArea[1] = 0;
        popupArea[2] = 176;
        popupArea[3] = 208;
    }

    // Per-level lists of the day and mini-game 2 that nothing else resets at a start.
    private static void clearBuffers() {
        fillArray(actionQueue, 0);
        fillArray(comboProgress, 0);
        fillArray(candidateIds, 0);
        fillArray(pairPositions, 0);
        fillArray(servedCakes, -1);
        servedCakeCount = 0;
        fillArray(activeMessages, -1);
    }
    // Chef frames (chefState[2] body): per facing 1 left, 2 right, 3 up, 4 down a block of five,
    // standing then four walk steps; 1460 empty-handed, 1480 carrying; 1500..1504 the idle turn.
    // Rebuilds the chef's layers from the facing in chefState[5] and the held item in heldItem,
    // restarts the idle timer and drops a running idle animation (kind 2 nodes, 3 | 2 << 8).
    private static void resetChefPose() {
        chefIdleTime = 0;
        freeMatching(515, 0, false);
        int dir = chefState[5];
        if (dir < 1 || dir > 4) {
            dir = 4;
        }
        setChefPose((heldItem != 0 ? 1480 : 1460) + (dir - 1) * 5);
    }

    // chefState[2..4] are the layers drawPanel draws in turn: a frame, -2 for the held item, -1 none.
    private static void setChefPose(int body) {
        chefState[2] = body;
        chefState[3] = heldItem != 0 ? -2 : -1;
        chefState[4] = -1;
    }

    // End of a walk (kind 1) or of the idle animation (kind 2). After a walk the chef stands on
    // the queued target, so updateChef may act on it on its next call.
    private static void endChefAnim() {
        if (walkState == 0) {
            walkState = 1;
        }
        resetChefPose();
    }

    // dir 1..4: walk step (frame = ms / 100, four steps a cycle) facing dir; dir 5: idle frame 0..4.
    private static void setChefFrame(int dir, int frame) {
        if (dir == 5) {
            setChefPose(1500 + frame);
            return;
        }
        chefState[5] = dir;
        setChefPose((heldItem != 0 ? 1480 : 1460) + (dir - 1) * 5 + 1 + (frame & 3));
    }

    // Turns the chef towards the station record he is about to use.
    private static void faceStation(int slot) {
        int dx = stationRecords[slot + 5] - chefState[0];
        chefState[5] = dx < 0 ? 1 : dx > 0 ? 2 : 3;
        resetChefPose();
    }

    // Plays animation record `emote` of the customer's type on seat 0 (main) or 1 (companion) of
    // record c: 1, 2 idle variants, 3 impatient, 4 eating; 5 (arrival) plays the base record 0 and
    // 6 (lost) the impatient one. The kind-3 node carries seat << 16 | c, as runFrame frees it.
    private static void showEmote(int c, int seat, int emote) {
        int type = customerRecords[c + 18] - 9;
        if (type >= 0) {
            int record = emote == 5 ? 0 : emote == 6 ? 3 : emote;
            int key = seat << 16 | c;
            freeMatching(771, key, true);
            int base = atlasOffsets[type] + record * 5;
            addAnimNode(3, atlasIndex[base + 4], key, record, atlasIndex[base + 2]);
            setCustomerFrame(c, seat, record, 0);
        }
    }

    // Sets the sprite of seat `seat` of customer record c (field 20 + seat) to step `step` of
    // animation record `record` of its type.
    private static void setCustomerFrame(int c, int seat, int record, int step) {
        int type = customerRecords[c + 18] - 9;
        if (type >= 0) {
            int base = atlasOffsets[type] + record * 5;
            customerRecords[c + 20 + seat] = atlasIndex[base] + animFrameIndex(type + 9, step, atlasIndex[base + 2], atlasIndex[base + 1], atlasIndex[base + 3]);
        }
    }

    // End of a kind-3 animation: the seat goes back to the type's standing frame (record 0).
    private static void endCustomerPose(int c, int seat) {
        int type = customerRecords[c + 18] - 9;
        if (type >= 0) {
            customerRecords[c + 20 + seat] = atlasIndex[atlasOffsets[type]];
        }
    }

    // Frame offset of step `step` in an atlas record of `count` frames; a nonzero pingPong (record
    // short 1) runs the frames forward and back, otherwise they repeat.
    private static int animFrameIndex(int type, int step, short count, short pingPong, short hold) {
        if (count <= 1) {
            return 0;
        }
        if (pingPong != 0) {
            int period = count - 1 << 1;
            int pos = step % period;
            return pos < count ? pos : period - pos;
        }
        return step % count;
    }

    // Patience ran out: the customer walks out. The seat becomes free (-1) and its tap target
    // goes, as in releaseSlot, but fields 19 (companion) and 23 (position) stay for the caller.
    private static void customerLeft(int c) {
        customerRecords[c] = -1;
        freeMatching(771, c, true);
        freeMatching(771, 1 << 16 | c, true);
        int entry = findEntry(1, c);
        if (entry != -1) {
            hotspots[entry] = 0;
        }
    }

    // Order of a special customer type (type index, as createOrder): variant 1..4 is order kind
    // 2..5 (one tier, with topping, two tiers, two tiers with topping).
    private static int packOrder(int typeIndex, int variant) {
        return createOrder(typeIndex, variant + 1);
    }

    // Sparkles (kind 4, frames 1039..1051) at random points of the rectangle x, y, w, h (world
    // coordinates) at draw priority `priority`; `count` of them (0: by area), starting after
    // -delay ms plus a random stagger. repeatTime > 0 makes them kind 5, respawning in the
    // rectangle (sparkleRect) for that many ms.
    private static void spawnParticles(int x, int y, int priority, int w, int h, int repeatTime, int count, int delay) {
        int kind = 4;
        if (repeatTime > 0) {
            sparkleRect[0] = x;
            sparkleRect[1] = y;
            sparkleRect[2] = w;
            sparkleRect[3] = h;
            sparkleRect[5] = elapsedTicks + repeatTime;
            kind = 5;
        }
        if (count <= 0) {
            count = 4 + (w * h >> 7);
        }
        for (int i = 0; i < count; i++) {
            int node = addAnimNode(kind, 700, x + randomBelow(w), y + randomBelow(h), 0);
            sceneNodes[node + 3] = delay - randomBelow(400);
            insertNode(node, priority);
        }
    }
    private static void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    private static void drawActivePopup() {
        // The frame is drawn first; the text only once the frame reports it is open.
        if (drawPopupFrame()) {
            drawStatusBar();
        }
    }

    /**
     * Mini-game backdrop: a 69-pixel sky gradient ending at the horizon y, and below it a dark
     * floor with grid lines 16 pixels apart. y follows the board's camera.
     */
    private static void drawGrid(int y) {
        graphics.setColor(3950416);
        if (y > 69) {
            graphics.fillRect(0, 0, 176, y - 69);
        }
        fillGradient(0, y - 69, 176, 69, 3950416, 1382684, 52);
        if (y < 208) {
            graphics.setColor(1382684);
            graphics.fillRect(0, y, 176, 208 - y);
            graphics.setColor(3950416);
            int lineY = y;
            while (lineY < 0) {
                lineY += 16;
            }
            for (; lineY < 208; lineY += 16) {
                graphics.drawLine(0, lineY, 175, lineY);
            }
            for (int lineX = 8; lineX < 176; lineX += 16) {
                graphics.drawLine(lineX, max(0, y), lineX, 207);
            }
        }
    }

    /**
     * Profile choice (2002): the title backdrop behind the profile card and its arrows, which are
     * drawn by the popup and the 100006 layer.
     */
    private static void drawWorldEntry() {
        fillGradient(0, 0, 176, 208, 1382684, 3950416, 52);
        drawFrame(1740, 88, 0, 17, 0);
        int step = fadeStep;
        fadeStep = 0;
        drawBackdrop();
        fadeStep = step;
    }

    /**
     * One served cake in the results count-up: a plate with the cake on it, in a 21 x 14 cell
     * whose top-left corner is x, y.
     */
    private static void drawIcon(int unit, int x, int y) {
        int centerX = x + 10;
        int centerY = y + 7;
        drawFrame(998, centerX, centerY + 3, 3, 0);
        if ((unit & 0xfffff) != 0) {
            drawDish(unit, centerX, centerY);
        } else if (unit == 268435456) {
            drawFrame(1273, centerX, centerY + 3, 3, 0);
        } else if (unit == 536870912) {
            drawFrame(1274, centerX, centerY + 3, 3, 0);
        }
    }

    /**
     * Menu backdrop, drawn even before the frames are loaded: the title gradient. It also sets
     * scaleFactor, the header's opening over the first 200 ms of a menu (4096 = open).
     */
    private static void drawHeader() {
        scaleFactor = (clamp(currentTime - menuOpenTime, 0, 200) << 12) / 200;
        fillGradient(0, 0, 176, 208, 1382684, 3950416, 52);
    }

    /**
     * Menu decorations once the frames are loaded: the bottom strips and corner pictures of the
     * title backdrop, the logo over the main menu's tall header, and the menu title in the other
     * menus' header (list screens 2041/2042 draw their own header).
     */
    private static void drawBars() {
        int step = fadeStep;
        fadeStep = 0;
        drawBackdrop();
        fadeStep = step;
        if (menuStack[menuDepth] == 0) {
            drawFrame(1740, 88, 0, 17, 0);
            drawFrame(1739, 88, 48, 17, 0);
        } else if (menuType != 2 && activeIcon >= 0) {
            int header = getHeaderHeight();
            drawText(6, labels[activeIcon], 88, scaleFactor * (header - getFontHeight(6) >> 1) >> 12, 17);
        }
    }

    /**
     * Per-screen layers of the scene: layer 1 lies under the dimming layer, layer 2 over it. x and
     * y are the scene origin on screen.
     */
    private static void drawStatus(int screen, int layer, int x, int y) {
        if (layer == 1) {
            // The highlight on the selected station or table.
            if (entryIndex >= 0 && (screen == 2023 || screen == 2012 && shiftPhase == 7)) {
                drawMarker(screen, x, y);
            }
            return;
        }
        if (screen == 2012) {
            if (shiftPhase <= 1) {
                // Before and during the intro pan the title decorations slide away (fadeStep).
                drawBackdrop();
            }
            // The top panel: it slides left off screen (hudSlideX) and up while hudLift is
            // above 0. Money against the expert goal on the first bar, the rival against the goal
            // on the second (final shifts), and the clock.
            int slide = hudSlideX >> 12;
            int lift = hudLift * (getFrameHeight(1324) + 7) >> 12;
            drawFrame(1324, slide, -lift, 20, 0);
            drawText(3, formatValue(shownMoney), slide + 21, 7 - lift, 17);
            setPair(hudTop, 43 + slide, 7 - lift);
            drawRowBars(hudTop, shownMoney, max(1, expertMoney), 0, 0, false);
            if (mapCellKind == 2) {
                setPair(hudBottom, 43 + slide, 21 - lift);
                drawRowBars(hudBottom, shownRivalMoney, max(1, goalMoney), 0, 0, false);
            }
            int seconds = (max(0, remainingTime) + 999) / 1000;
            drawText(5, formatValue(seconds, labels[37]), 47 + slide + hudTop[2], 7 - lift, 20);
        } else if (screen == 2032 && mode == 2) {
            int fontHeight = getFontHeight(3);
            drawText(3, formatValue(scoreBonus), 176 - (fontHeight >> 2), fontHeight >> 3, 24);
        }
    }

    /**
     * Starts a scene layout: drops the scene nodes of the last layout (ids 4000 to 5145; the HUD
     * layers stay) and adds the player. The lane game (mode 2 on 2031-2034) has no bank list: its
     * three ovens are added here, once, with the waiting queue, and per lane the customers, the
     * counter and the oven, ordered by lane (the player is re-ordered by lane when it moves).
     */
    private static void addStageNodes() {
        int length = sceneNodes.length;
        for (int node = 8; node < length; node += 8) {
            if ((sceneNodes[node] & 0xff) == 2 && sceneNodes[node + 5] >= 4000 && sceneNodes[node + 5] <= 5145) {
                freeSlot(node);
            }
        }
        if (peekHistory() >= 2031 && peekHistory() <= 2034) {
            if (mode == 2) {
                // Stations left from a bakery day are replaced; the ovens of a running game stay.
                boolean ovens = stationRecords[54] == -1;
                for (int s = 0; s < 54; s += 18) {
                    ovens &= stationRecords[s] != -1 && stationRecords[s + 1] == 1;
                }
                if (!ovens) {
                    clearStations();
                    for (int row = 0; row < 3; row++) {
                        addStation(1, 0, 160 + row % 2 * 7, -18 + 40 * row);
                    }
                }
                insertNode(addTextNode(5145, 0, 0), 10001);
                for (int row = 0; row < 3; row++) {
                    int order = 10000 + (row + 1) * 10;
                    insertNode(addTextNode(4217 + row * 24, 0, 0), order);
                    insertNode(addTextNode(5086 + 2 - row, 0, -18 + 40 * row), order + 1);
                    insertNode(addTextNode(5090 + row * 18, 0, 0), order + 1);
                }
                playerNode = addTextNode(5084, 0, 0);
                insertNode(playerNode, 10000 + (cursorRow + 1) * 10 + 2);
            }
            return;
        }
        playerNode = addTextNode(5084, 0, 0);
    }

    /**
     * Lays out the bank list at pos: (kind, x, y) triples up to -1, in the header's units. Kind 0
     * is a table (a customer record), kinds 1 to 10 a station of that type, present only once the
     * stage has introduced it (countMatches), at the level its upgrades give for this stage. The
     * n-th table and the n-th station keep their records, so a relayout only moves them.
     */
    private static void placeStageLayout(int pos) {
        int table = 0;
        int station = 0;
        for (int i = pos; bank[i] != -1; i += 3) {
            int kind = bank[i];
            int x = bank[i + 1] * 181 >> 8;
            int y = bank[i + 2] * 181 >> 8;
            if (kind == 0) {
                if (table < 288) {
                    if (customerRecords[table] == -2) {
                        allocSlot(x, y);
                    } else {
                        customerRecords[table + 23] = x << 16 & ~0xffff | y & 0xffff;
                    }
                    table += 24;
                }
            } else {
                // Earlier triples of the same kind that are placed count as its earlier stations.
                int same = 0;
                for (int j = pos; j < i; j += 3) {
                    if (bank[j] == kind) {
                        same++;
                    }
                }
                if (same < countMatches(stageIndex, kind) && station < 216) {
                    if (stationRecords[station] == -1) {
                        int level = 0;
                        if (upgradeSlot(kind) >= 0) {
                            level = upgradeTier(kind, same, stageIndex);
                        }
                        addStation(kind, level, x, y);
                    } else {
                        stationRecords[station + 5] = x;
                        stationRecords[station + 6] = y;
                    }
                    station += 18;
                }
            }
            bankState[12]++;
        }
    }

    /**
     * Adds the nodes of the laid-out stations and tables, ordered by depth (depthPriority of their y):
     * station, customer, and the customer's status over the scene (4506) and over the dimming
     * layer of 2013 (4795). The player goes in front of the scene.
     */
    private static void rebuildLayout() {
        if (peekHistory() >= 2031 && peekHistory() <= 2034) {
            return;
        }
        for (int s = 0; s < 216; s += 18) {
            if (stationRecords[s] != -1) {
                insertNode(addTextNode(4000 + s, stationRecords[s + 5], stationRecords[s + 6]), depthPriority(stationRecords[s + 6]));
            }
        }
        for (int c = 0; c < 288; c += 24) {
            if (customerRecords[c] != -2) {
                int x = customerRecords[c + 23] >> 16;
                short y = (short) customerRecords[c + 23];
                insertNode(addTextNode(4217 + c, x, y), depthPriority(y));
                insertNode(addTextNode(4506 + c, x, y), 140000 + y);
                insertNode(addTextNode(4795 + c, x, y), 150001 + y);
            }
        }
        insertNode(playerNode, 20099);
    }

    /**
     * A scene starts: the texts and any hint still showing are dropped, and the speaker and
     * caption state start afresh.
     */
    private static void startScript() {
        clearPopups();
        resetDialog();
        resetKeys();
        textIndent = 0;
        skipTextLayout = false;
        lastCaption = -1;
        iconImage = -1;
    }

    /** Back on a hint: its texts go at once, without the slide-out, with their inline icon. */
    private static void skipDialog() {
        clearPopups();
        iconImage = -1;
    }
    private static void stopScroll() {
        // Cancel a running eased scroll or fling; the position stays where it is.
        scrollStart = scrollPos;
        scrollDistance = 0;
        scrollDuration = 0;
        scrollVelocity = 0;
        frictionTime = 0;
    }

    private static int fontForStyle(int style) {
        // Styles 1..5 name the bitmap fonts 3..7, as colour styles 1..5 name colours; paintLayout
        // handles style 0 itself as the base font.
        return style + 2;
    }

    private static int visibleCount(int shown, int total) {
        // Index of the last icon revealed so far: shown icons of total, -1 while none is shown.
        return (shown < total ? shown : total) - 1;
    }
}
