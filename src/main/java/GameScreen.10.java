import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] slotIds;
    private static int frameSlot;
    private static int scratchCount;
    private static boolean alpha;
    private static byte[] chunkTypeTRNS = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] imageBuffer = new byte[273786];
    private static byte[] frameBufferB = new byte[273786];
    private static int tick = 0;
    private static boolean[] channelActive;
    private static Player[] players;
    private static Sound[] sounds;
    private static boolean paused3 = false;
    private static int lives2;
    private static int currentTime;
    private static int cursorRow2;
    private static int scrollOffset;
    private static int cursorX;
    private static int baseTime;
    private static int[] heldKeys = new int[4];
    private static byte[] dataBytes;
    private static short[] flags;
    private static int[] config;
    private static DataInputStream resourceStream;
    private static boolean paused5;
    private static boolean finished;
    private static boolean inIntro;
    private static int selectedItem;
    private static int[] slots = new int[5];
    private static int menuIndex2;
    private static int lives;
    private static int coins;
    private static int bonusTimer;
    private static int xOffset;
    private static int animStep;
    private static int[] drawOrder;
    private static int animPhase2;
    private static boolean bounced;
    private static int scrollPos;
    private static int actionList;
    private static int animValue;
    private static int animFrame;
    private static int scrollY;
    private static int enemyCount;
    private static int arrowW;
    private static int focusIndex;
    private static int bgColor;
    private static byte[] saveData;
    private static int flagBits;
    private static boolean flagO;
    private static int[] curveTable;
    private static int[] commandList;
    private static short[] cosTable;
    private static int[] frameData;
    private static short[] layout;
    private static int lastKey;
    private static int boardY;
    private static int[] boardGrid;
    private static int[] itemIds;
    private static byte[] dictionary;
    private static byte[] levelData;
    private static byte[] pathBytes;
    private static int[] codeLengths;
    private static byte[] itemData2;
    private static int[] distances;
    private static int[] lengthOffsets;
    private static int[] cursorPos2;
    private static int[] frequencies;
    private static byte[] bmpBuffer;
    private static byte[] kinds;
    private static int[] actorList;
    private static int[] heights;
    private static int[] lengths;
    private static int[] bulletPositions;
    private static int[] boardStats;
    private static byte[] dataBuffer;
    private static int[] nodeRight;
    private static int comboCount2;
    private static int dirtyCount;
    private static int bitPos;
    private static int energy2;
    private static int progressB;
    private static int[] activeSlots;
    private static int[] buildTable;
    private static byte[] stringTable;
    private static boolean animating;
    private static byte[] levelBlob;
    private static int[] enemyTable;
    private static int[] levelUnitTypes;
    private static int[] cellTypes;
    private static int[] mapFlags;
    private static int[] mapSprite;
    private static int[] mapCost;
    private static int[] levelSpawnCount;
    private static int[] animFrames;
    private static int[] animTimers;
    private static int[] pathLengths;
    private static int[] costTable;
    private static int[] chanceTable;
    private static boolean animating2;
    private static short[] angleTable2;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] slotData;
    private static boolean confirmFlag;
    private static int[] gridSize;
    private static int activeBar;
    private static int[] bulletX;
    private static int[] bestBoard;
    private static int[] bulletSpeed;
    private static int rewardAmount;
    private static int mode;
    private static int[] cameraOffsets;
    private static int[] particleY;
    private static int[] particleVx;
    private static int[] clipRect;
    private static int[] offsets;
    private static int[] gemY;
    private static int[] barRect;
    private static boolean flagAM;
    private static int[] costTable2;
    private static int[] configData;
    private static int[] bonusTable;
    private static int[] candidateIds;
    private static int[] commandTags;
    private static int lastScore;
    private static int[] keyX;
    private static int[] frameTable;
    private static byte[] animData;
    private static int[] cursorPos;
    private static int[] itemSlots;
    private static int[] deadUnits;
    private static int[] trapY;
    private static int[] hudTop;
    private static int[] hudBottom;
    private static short[] atlasIndex;
    private static int[] atlasOffsets;
    private static byte[] bossLayout;
    private static byte[] effectTable;
    private static int[] activeMessages;
    private static int[] pathCells;
    private static int[] ladderY;
    private static int[] lastTapPos;
    private static short[] bank;
    private static int[] bankState;
    private static int bankOffset;
    private static int bankPhase;
    private static int bankMode;
    private static int[] boxY;
    private static short[] lightTable;
    private static byte[] levelCosts;
    private static int[] boardState;
    private static int[] aimBox;
    private static String[] labels2;
    private static boolean hasBonus;

    // Loads every stage whose bit is set in id and which is not loaded yet.
    private static void initStage(int id) {
        // m is the bit for stage i; a stage is loaded only once, and its bit is set only after its
        // setup and the input reset, so a throw during setup leaves it unloaded.
        for (int i = 0, m = 1; i <= 31; i++, m <<= 1) {
            if ((id & m) != 0 && (flagBits & m) == 0) {
                short v;
                // Stages 5 to 14 take their sprite group from atlasIndex, with a negative entry
                // meaning none; atlasIndex must already be set before these bits are asked for.
                if (i >= 5 && i <= 14 && (v = atlasIndex[i - 5]) >= 0)
                    loadSpriteGroup(v);
                switch (i) {
                    case 0:
                        setWorld(saveData[41]);
                        bulletX = new int[100];
                        bestBoard = new int[100];
                        bulletSpeed = new int[4];
                        commandList = new int[128];
                        curveTable = new int[30];
                        initTables();
                        registerEvents();
                        cosTable = new short[1175];
                        for (int j = 0, length = cosTable.length; j < length; j++)
                            cosTable[j] = 0;
                        // The table is zeroed first so any part the read does not reach stays
                        // zero.
                        readShortArray(config[170], config[171], config[172], cosTable);
                        cameraOffsets = new int[13];
                        particleY = new int[2];
                        offsets = new int[2];
                        gemY = new int[4];
                        particleVx = new int[4];
                        clipRect = new int[4];
                        barRect = new int[4];
                        setBounds();
                        flagAM = false;
                        // The labels are kept if they already exist, which leaves any text in them
                        // in place.
                        if (labels2 == null) {
                            labels2 = new String[3];
                            for (int j = 0; j < 3; j++)
                                labels2[j] = new String();
                        }
                        clearMessages();
                        setupStageData();
                        flags[3365] = (short) (getAuxValue() > 0 ? 0 : 2);
                        flags[3369] = (short) (paused5 && ((peekHistory() == 2012 && lastScore >= 7 && lastScore < 9) || peekHistory() == 2032 || peekHistory() == 2031) ? 0 : 2);
                        break;

                    case 1:
                        loadSpriteGroup(1);
                        loadLevelData();
                        break;

                    case 3:
                        loadSpriteGroup(3);
                        loadStrings(3);
                        loadSound(1);
                        bank = readShortArray(0, 5268, 300, (short[]) null);
                        bankState = new int[13];
                        bankOffset = -1;
                        bankPhase = 0;
                        bankMode = 0;
                        aimBox = new int[4];
                        resetState4();
                        lightTable = readShortArray(0, 9761, 514, (short[]) null);
                        levelCosts = readBlock(0, 10275, 100, (byte[]) null);
                        boardState = new int[28];
                        loadSpriteGroup(25);
                        boxY = new int[6];
                        break;

                    case 4:
                        loadSpriteGroup(24);
                        angleTable2 = readShortArray(0, 9741, 20, (short[]) null);
                        enemyY = new int[200];
                        enemyX = new int[20];
                        break;

                    case 15:
                        loadSpriteGroup(2);
                        initPositions();
                        break;

                    case 16:
                        loadSpriteGroup(11);
                        break;

                    case 17:
                        loadSpriteGroup(5);
                        pathCells = new int[100];
                        ladderY = new int[2];
                        lastTapPos = new int[2];
                        activeSlots = new int[288];
                        clearSlots();
                        buildTable = new int[216];
                        stringTable = readBlock(0, 5170, 51, (byte[]) null);
                        clearSlots2();
                        animating = false;
                        lastScore = -2;
                        initTable(trapY = new int[90], 20, 20);
                        fillEntries(trapY, 0, 8);
                        fillEntries(trapY, 1, 10);
                        hudTop = new int[26];
                        hudBottom = new int[22];
                        cursorPos = new int[6];
                        lastKey = 0;
                        boardY = 0;
                        bossLayout = new byte[12];
                        itemSlots = new int[81];
                        resetGame();
                        costTable2 = readIntArray(0, 4748, 224, (int[]) null);
                        configData = readIntArray(0, 0, 4748, (int[]) null);
                        bonusTable = readIntArray(0, 4972, 144, (int[]) null);
                        effectTable = readBlock(0, 5221, 16, (byte[]) null);
                        activeMessages = new int[6];
                        candidateIds = new int[40];
                        commandTags = new int[10];
                        deadUnits = new int[110];
                        keyX = new int[6];
                        frameTable = new int[30];
                        animData = readBlock(0, 5237, 31, (byte[]) null);
                        clearBuffers();
                        slotData = new int[35];
                        gridSize = new int[50];
                        confirmFlag = false;
                        activeBar = 0;
                        break;

                    case 18:
                        loadSpriteGroup(23);
                        boardGrid = new int[36];
                        itemIds = new int[36];
                        codeLengths = new int[216];
                        dictionary = readBlock(0, 7986, 727, (byte[]) null);
                        levelData = new byte[1440];
                        pathBytes = new byte[1440];
                        itemData2 = new byte[1440];
                        lengths = new int[40];
                        cursorPos2 = new int[2];
                        bmpBuffer = new byte[40];
                        kinds = new byte[40];
                        heights = new int[26];
                        distances = new int[40];
                        lengthOffsets = new int[40];
                        actorList = new int[2];
                        frequencies = new int[50];
                        bulletPositions = new int[792];
                        boardStats = new int[22];
                        dataBuffer = readBlock(0, 9561, 180, (byte[]) null);
                        nodeRight = new int[78];
                        bitPos = 0;
                        comboCount2 = 0;
                        dirtyCount = 0;
                        energy2 = 0;
                        progressB = 0;
                        // The bonus is applied once; in mode 1 it is used up here.
                        if (!animating2 && hasBonus) {
                            energy2 = getStatTotal(1);
                            if (mode == 1)
                                hasBonus = false;
                        }
                        levelBlob = readBlock(0, 8713, 848, (byte[]) null);
                        cellTypes = new int[100];
                        enemyTable = new int[70];
                        mapFlags = new int[80];
                        mapSprite = new int[80];
                        mapCost = new int[80];
                        pathLengths = new int[20];
                        levelSpawnCount = new int[20];
                        costTable = new int[20];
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
                        loadStrings(4);
                        break;

                    default:
                        break;
                }

                resetInput();
                clearKeys();
                flagBits |= m;
            }
        }
    }

    // Frees every stage whose bit is set in id and which is currently loaded.
    private static void releaseStage(int id) {
        // The loaded set is taken once at entry, so a stage freed by the nested call for stage 15
        // is still seen as loaded here and goes through its release a second time.
        for (int i = 0, m = 1, saved = flagBits; i <= 31; i++, m <<= 1) {
            if ((id & m) != 0 && (saved & m) != 0) {
                short v;
                if (i >= 5 && i <= 14 && (v = atlasIndex[i - 5]) >= 0)
                    unloadSpriteGroup(v);
                switch (i) {
                    case 0:
                        bulletX = null;
                        bestBoard = null;
                        bulletSpeed = null;
                        commandList = null;
                        curveTable = null;
                        cosTable = null;
                        cameraOffsets = null;
                        particleY = null;
                        offsets = null;
                        gemY = null;
                        particleVx = null;
                        clipRect = null;
                        barRect = null;
                        if (labels2 != null) {
                            labels2 = null;
                            labels2 = null;
                        }
                        frameData = null;
                        frameData = null;
                        break;

                    case 1:
                        layout = null;
                        layout = null;
                        break;

                    case 3:
                        unloadSpriteGroup(3);
                        clearStrings(3);
                        reset2();
                        // Players for the listed kinds are closed and dropped, and kind 2 only
                        // drops the Sound reference; this runs only while sound is on and channel
                        // 1 is active.
                        if (paused3) {
                            stopSoundGroup(1);
                            if (channelActive[1]) {
                                int i2;
                                byte i6;
                                for (int i3 = flags[3125], i4 = flags[3123], i1 = i3; i1 < i3 + i4; i1++) {
                                    if ((i6 = dataBytes[i1 + 3875]) == 1 || i6 == 4 || i6 == 3 || i6 == 9 || i6 == 16 || i6 == 15) {
                                        i2 = flags[i1 + 3126];
                                        if (players[i2] != null) {
                                            players[i2].close();
                                            players[i2] = null;
                                        }
                                    }
                                    if (i6 == 2) {
                                        i2 = flags[i1 + 3126];
                                        sounds[i2] = null;
                                    }
                                }
                                channelActive[1] = false;
                            }
                        }
                        releaseResources();
                        resetState4();
                        aimBox = null;
                        aimBox = null;
                        resetLevelState();
                        lightTable = null;
                        lightTable = null;
                        levelCosts = null;
                        levelCosts = null;
                        boardState = null;
                        boardState = null;
                        boxY = null;
                        boxY = null;
                        break;

                    case 4:
                        unloadSpriteGroup(24);
                        angleTable2 = null;
                        angleTable2 = null;
                        enemyY = null;
                        enemyY = null;
                        enemyX = null;
                        enemyX = null;
                        break;

                    case 15:
                        unloadSpriteGroup(2);
                        // Stage 15 also frees the stages in rewardAmount before dropping the atlas
                        // tables those stages look up.
                        releaseStage(rewardAmount);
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
                        pathCells = null;
                        pathCells = null;
                        ladderY = null;
                        ladderY = null;
                        lastTapPos = null;
                        lastTapPos = null;
                        activeSlots = null;
                        activeSlots = null;
                        buildTable = null;
                        buildTable = null;
                        stringTable = null;
                        stringTable = null;
                        costTable2 = null;
                        costTable2 = null;
                        configData = null;
                        configData = null;
                        bonusTable = null;
                        bonusTable = null;
                        candidateIds = null;
                        candidateIds = null;
                        commandTags = null;
                        commandTags = null;
                        keyX = null;
                        keyX = null;
                        frameTable = null;
                        frameTable = null;
                        animData = null;
                        animData = null;
                        cursorPos = null;
                        cursorPos = null;
                        itemSlots = null;
                        itemSlots = null;
                        deadUnits = null;
                        deadUnits = null;
                        trapY = null;
                        trapY = null;
                        hudTop = null;
                        hudTop = null;
                        hudBottom = null;
                        hudBottom = null;
                        bossLayout = null;
                        bossLayout = null;
                        effectTable = null;
                        effectTable = null;
                        activeMessages = null;
                        activeMessages = null;
                        lastScore = -1;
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
                        codeLengths = null;
                        codeLengths = null;
                        dictionary = null;
                        dictionary = null;
                        levelData = null;
                        levelData = null;
                        pathBytes = null;
                        pathBytes = null;
                        itemData2 = null;
                        itemData2 = null;
                        lengths = null;
                        lengths = null;
                        cursorPos2 = null;
                        cursorPos2 = null;
                        bmpBuffer = null;
                        bmpBuffer = null;
                        kinds = null;
                        kinds = null;
                        heights = null;
                        heights = null;
                        distances = null;
                        distances = null;
                        lengthOffsets = null;
                        lengthOffsets = null;
                        actorList = null;
                        actorList = null;
                        frequencies = null;
                        frequencies = null;
                        bulletPositions = null;
                        bulletPositions = null;
                        boardStats = null;
                        boardStats = null;
                        dataBuffer = null;
                        dataBuffer = null;
                        nodeRight = null;
                        nodeRight = null;
                        levelBlob = null;
                        levelBlob = null;
                        cellTypes = null;
                        cellTypes = null;
                        enemyTable = null;
                        enemyTable = null;
                        mapFlags = null;
                        mapFlags = null;
                        mapSprite = null;
                        mapSprite = null;
                        mapCost = null;
                        mapCost = null;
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
                        costTable = null;
                        costTable = null;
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
                flagBits &= ~m;
            }
        }
    }

    private static void applyPendingRedraw() {
        // A queued redraw waits while paused, unless the game has finished.
        if (flagO && (finished || !paused5)) {
            flagO = false;
            redrawScreen();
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
        fillArray(curveTable, 0);
        fillArray(commandList, 0);
        // Slot 0 is taken by this non-zero marker so allocSlot never returns index 0 after a
        // reset.
        commandList[0] = -559087361;
    }

    // Finds a free 8-int slot, doubling the table when it is full.
    private static int allocSlot(int id) {
        // Slots are 8 ints wide and a zero first word means free; when none is free the table is
        // doubled, copied and searched again, so the call never fails short of running out of
        // memory.
        for (int i, length; ; ) {
            length = commandList.length;
            for (i = 0; i < length; i += 8)
                if (commandList[i] == 0) {
                    commandList[i] = id;
                    return i;
                }
            int[] arr = new int[length << 1];
            fillArray(arr, 0);
            System.arraycopy(commandList, 0, arr, 0, length);
            commandList = null;
            // Any slot index handed out before stays valid, as the copy keeps the old layout at
            // the same offsets.
            commandList = arr;
        }
    }

    private static void freeSlot(int index) {
        // The node is unlinked before its words are zeroed, since removeNode may still need to
        // read them.
        removeNode(index);
        for (int i = 0; i < 8; i++)
            commandList[index + i] = 0;
    }

    private static void freeMatching(int id, int additional, boolean detectMatches) {
        for (int i = 0, length = commandList.length; i < length; i += 8)
            if (commandList[i] == id && (!detectMatches || (additional == commandList[i + 5])))
                freeSlot(i);
    }
}
