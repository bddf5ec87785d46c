import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pngPalette;
    private static int pngWidth;
    private static int pngHeight;
    private static boolean pngHasAlpha;
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] pixelBuf = new byte[273786];
    private static int pixelBufLength;
    private static byte[] outBuf = new byte[273786];
    private static Image[] frames = new Image[1760];
    private static int[] frameKeys = new int[1760];
    private static int frameCacheIndex = 0;
    private static int frameCacheStart = 0;
    private static int frameCacheEnd = 0;
    private static int frameCacheStamp = 1;
    private static boolean[] soundLoaded;
    private static Player[] soundPlayers;
    private static PlayerListener soundListener = new SoundListener();
    private static int currentSound;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font mediumFont = Font.getFont(64, 1, 0);
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static int textColor;
    private static int currentFontId = -1;
    private static int currentColor = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int gameTime;
    private static int frameDelta;
    private static boolean menuMoved;
    private static int menuMoveTime;
    private static int elapsedTime;
    private static int tickCount;
    private static int startTime;
    private static byte[] options;
    private static byte[] gameData;
    private static short[] indexTable;
    private static int[] dataOffsets;
    private static boolean initialized;
    private static boolean resourcesReady;
    private static byte savedOption;
    private static boolean showLoading;
    private static int loadingTick;
    private static DataInputStream dataIn;
    private static String[] stringCache = new String[526];
    private static int[] keyQueueCodes = new int[20];
    private static boolean[] keysDown = new boolean[110];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean keyEventReceived;
    private static Graphics graphics;
    private static boolean repaintRequested = false;
    private static boolean paintDone;
    private static boolean gameStarted;
    private static boolean gameActive;
    private static boolean loadingPaint;
    public static boolean paused;
    private static boolean needsRepaint;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastInputTime;
    private static Object lockMenu = new Object();
    private static boolean canSleep;
    private static boolean startRequested;
    private static boolean showingSplash;
    private static boolean confirmDialog;
    private static boolean splashReady;
    private static boolean menuInitialized;
    private static int menuCounter;
    private static String statusMessage;
    private static int[] menuItems = new int[8];
    private static int submenuId;
    private static int menuSelection;
    private static int menuItemCount;
    private static int menuType;
    private static int pendingMenu;
    private static int menuScrollTop;
    private static int pendingMainMenu;
    private static int pendingGameMenu;
    private static int menuVisibleRows;
    private static int pendingScreen;
    private static int dialogSelection;
    private static boolean widgetsActive;
    private static Overlay[] overlays;
    private static int overlayCount;
    private static int repeatKey;
    private static int repeatCount;
    private static int repeatTime;
    private static boolean keyConsumed;
    private static int widgetCount;
    private static Widget[] widgets;
    private static int[] widgetOrder;
    private static int focusedWidget;
    private static boolean widgetsLocked;
    private static boolean widgetDragging;
    private static int hoverWidget;
    private static boolean overlayDrawn;
    private static int scrollX;
    private static int scrollY;
    private static int prevScrollX;
    private static int prevScrollY;
    private static int scrollStartTime;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean autoScroll;
    private static int pageOffset;
    private static int textLineOffset;
    private static int textStart;
    private static int textBoxFlags;
    private static int savedTextBoxFlags;
    private static String textBoxText;
    private static int pageCount;
    private static int savedTextX;
    private static int dialogOptionCount;
    private static int savedTextY;
    private static int savedTextWidth;
    private static int savedTextHeight;
    private static String savedText;
    private static boolean savedTextFlag;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedBoxColor;
    private static int savedBoxStyle;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxColor;
    private static int boxStyle;
    private static int textAlign;
    private static int currentPage;
    private static int pendingSelection;
    private static int selectionDelay;
    private static boolean selectionPending;
    private static boolean gameEnded;
    private static int[] gameCounters;
    private static int levelScore;
    private static int totalScore;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static int saveSize;
    private static String[] infoLines;
    private static int[] levelStates;
    private static int selectedLevel;
    private static int hoveredLevel;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTimer;
    private static short[] sineTable;
    private static int[] tempValues;
    private static int[] slotItems;
    private static int[] slotCounts;
    private static boolean hintShown;
    private static boolean tutorialShown;
    private static boolean bonusShown;
    private static int[] pathXs;
    private static int[] pathYs;
    private static int animationTick;
    private static boolean mapLoaded;
    private static int mapMode;
    private static boolean transitionActive;
    private static boolean transitionDone;
    private static int transitionTarget;
    private static boolean soundEnabled;
    private static int transitionTimer;
    private static int unlockMask;
    private static boolean pathActive;
    private static int effectCount;
    private static int activeEffect;
    private static boolean effectRunning;
    private static int hintId;
    private static int hintTimer;
    private static boolean hintVisible;

    private static void loadTextGroup(int group) {
        // A loaded group is recognized by its first string being non-null; indexTable[1347 + g] to
        // [1348 + g] gives the string range of group g.
        if (stringCache[indexTable[group + 1347]] != null) {
            return;
        }
        try {
            openResource("l", dataOffsets[group + 0]);
            for (int index = indexTable[group + 1347]; index < indexTable[1347 + (group + 1)]; index++) {
                stringCache[index] = dataIn.readUTF();
            }
            closeResource();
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
        lastInputTime = (int) System.currentTimeMillis();
        boolean tooHigh;
        boolean tooLow;
        // Notify under the lock so a menu loop sleeping in lockMenu.wait wakes as soon as any key
        // is pressed.
        synchronized (lockMenu) {
            lockMenu.notifyAll();
            tooHigh = keyCode + 50 >= 110;
            tooLow = keyCode < -50;
        }
        // Codes outside -50..59 would index outside keysDown after the shift, so they are dropped.
        if (tooHigh | tooLow) {
            return;
        }
        keyEventReceived = true;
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
        // update lastInputTime or wake the sleeping loop.
        if ((keyCode + 50 >= 110) | (keyCode < -50)) {
            return;
        }
        keyEventReceived = true;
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
                if (textBoxFlags != 0) {
                    if (textBoxFlags == 0) {
                        continue;
                    }
                    boolean handled;
                    if ((textBoxFlags & 1) == 1) {
                        if (keyMatches(key, 131086)) {
                            handleTextBoxKey(4);
                            handled = true;
                        } else if (keyMatches(key, 131088)) {
                            handleTextBoxKey(2);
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
                // keyConsumed is reset before handleKey, so that handleKey can set it to stop the
                // menu and game handling below.
                keyConsumed = false;
                // Record the new key as the auto-repeat candidate, with its timer starting at the
                // current game time.
                repeatKey = key;
                repeatCount = 0;
                repeatTime = gameTime;
                handleKey(key);
                if (!keyConsumed) {
                    if (!gameActive) {
                        if (!startRequested) {
                            if (confirmDialog) {
                                if (keyMatches(key, 262162)) {
                                    playSound(1, 128, 1);
                                    selectMenuItem(11, 1);
                                }
                                if (keyMatches(key, 43)) {
                                    playSound(1, 128, 1);
                                    selectMenuItem(12, 1);
                                }
                                if (keyMatches(key, 131086) && --dialogSelection < 0) {
                                    dialogSelection = 0;
                                }
                                if (keyMatches(key, 131088) && ++dialogSelection >= dialogOptionCount - 1) {
                                    dialogSelection = dialogOptionCount - 1;
                                }
                            } else if (showingSplash) {
                                if (splashReady && keyMatches(key, 327704)) {
                                    showingSplash = false;
                                    setScene(1);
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
                                                menuMoved = true;
                                                menuMoveTime = gameTime;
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
                                                if (indexTable[3259 + ((menuItems[menuSelection] << 2) + 2)] == 0) {
                                                    step = 0;
                                                }
                                            }
                                            int item = menuItems[menuSelection];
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
                                            selectMenuItem(item, action);
                                            break;
                                        }
                                    case 2:
                                        {
                                            handleGameKey(key);
                                            if (!keyMatches(key, 131086) && !keyMatches(key, 131088)) {
                                                // In-game menu keys skip the shared back-key
                                                // handling below.
                                                continue;
                                            }
                                            menuMoved = true;
                                            menuMoveTime = gameTime;
                                            continue;
                                        }
                                    default:
                                        break;
                                }
                                if (keyMatches(key, 43)) {
                                    playSound(0, 128, 1);
                                    if (submenuId == 0) {
                                        if (gameStarted) {
                                            selectMenuItem(8, 1);
                                        } else {
                                            selectMenuItem(5, 1);
                                        }
                                    } else {
                                        selectMenuItem(10, 1);
                                    }
                                }
                            }
                        }
                    } else {
                        handleGameKey(key);
                    }
                }
            } else if (keysDown[key]) {
                keysDown[key] = false;
                keyConsumed = false;
                if (!widgetsLocked && widgetCount > 0) {
                    if (widgetsActive && focusedWidget != -1) {
                        if (keyMatches(key, 262152)) {
                            widgetAction(focusedWidget, 0, 1);
                        } else if (focusedWidget != -1 && widgets[focusedWidget].type == 1) {
                            if (keyMatches(key, 131076)) {
                                widgetAction(focusedWidget, 1, 1);
                            } else if (keyMatches(key, 131078)) {
                                widgetAction(focusedWidget, 2, 1);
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
     * serviceRepaints blocks until paint has run; paintDone tells the polling loops when it
     * finished.
     */
    private void requestRepaint() {
        paintDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        currentFontId = -1;
        // paint only draws after requestRepaint, so system-triggered repaints leave the screen
        // unchanged.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        graphics = g;
        overlayDrawn = false;
        if (loadingPaint) {
            if (showLoading) {
                String label = stringCache[18];
                // Add one to three dots, cycling with loadingTick.
                for (int dot = 0; dot < 1 + loadingTick % 3; dot++) {
                    label = label + ".";
                }
                loadingTick++;
                int textWidth;
                // The box is sized for the label with three dots plus a quarter margin, so it does
                // not change width as the dots cycle.
                int boxWidthPx = (textWidth = stringWidth(0, stringCache[18] + "...")) + (textWidth >> 2);
                int height = smallFont.getHeight();
                int top = 104 - (height >> 1) - height;
                graphics.setColor(0);
                // Dark offset rectangle drawn first acts as a drop shadow below the grey box.
                graphics.fillRect(88 - (boxWidthPx >> 1) - 1, top + 2, boxWidthPx, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(88 - (boxWidthPx >> 1), top, boxWidthPx, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(88 - (boxWidthPx >> 1), top, boxWidthPx, height << 1);
                drawString(0, label, 88 - (stringWidth(0, stringCache[18] + "...") >> 1), 104, 36);
                showLoading = false;
            } else {
                paintPending();
            }
        } else if (!gameActive) {
            paintMenu();
        } else {
            paintGame();
        }
        paintOverlays();
        paintDone = true;
    }

    /**
     * Blocks the calling thread until the loading frame has been painted; returns at once if a
     * paint is already in progress.
     */
    private static void paintLoadingFrame() {
        if (!paintDone) {
            return;
        }
        needsRepaint = false;
        loadingPaint = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintDone);
        loadingPaint = false;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    public final void run() {
        initialized = false;
        paintDone = true;
        textBoxFlags = 0;
        setTextRange(0, 0);
        pageOffset = 0;
        textStart = 0;
        textLineOffset = 0;
        textBoxText = null;
        try {
            openResource("i", 0L);
            // The "i" resource holds, in order, 3922 bytes of game data, 4675 shorts of index
            // table and 203 ints of data offsets; the read order must match this layout.
            gameData = new byte[3922];
            readBytes(0, 3922, gameData);
            indexTable = new short[4675];
            for (int n = 0; n < 4675; n++) {
                indexTable[n] = dataIn.readShort();
            }
            dataOffsets = new int[203];
            for (int n = 0; n < 203; n++) {
                dataOffsets[n] = dataIn.readInt();
            }
            closeResource();
        } catch (IOException e) {}
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            gameTime = 0;
            elapsedTime = 0;
            tickCount = 0;
            resetClock();
            // Options are rebuilt whenever the stored record is missing or not exactly 4 bytes
            // long.
            if ((options = loadRecord("ropt")) == null || options.length != 4) {
                options = new byte[4];
                for (int n = 0; n < 4; n++) {
                    options[n] = 0;
                }
                options[0] = 1;
                options[1] = 0;
            }
            // options[1] is kept in savedOption and then cleared for this session.
            options[0] = 0;
            savedOption = options[1];
            options[1] = 0;
            applyOptions(0);
            widgets = new Widget[10];
            widgetOrder = new int[10];
            widgetCount = 0;
            focusedWidget = -1;
            hoverWidget = -1;
            widgetDragging = false;
            widgetsLocked = false;
            widgetsActive = false;
            overlays = new Overlay[10];
            overlayCount = 0;
            resetOverlays(true);
            showingSplash = true;
            pendingMainMenu = -1;
            splashReady = false;
            menuInitialized = false;
            pendingMenu = -1;
            pendingGameMenu = -1;
            pendingScreen = -1;
            confirmDialog = false;
            cursorX = 0;
            cursorY = 0;
            totalScore = 0;
            levelScore = 0;
            cursorTimer = 0;
            selectedLevel = -1;
            hoveredLevel = -1;
            slotItems = new int[7];
            slotCounts = new int[7];
            fill(slotItems, -1);
            fill(slotCounts, -1);
            gameCounters = new int[16];
            tempValues = new int[4];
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
                table[n + 128 & 0x1ff] = (short) (int) (next >> 18);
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
            initTables();
            initState();
            infoLines = new String[4];
            levelStates = new int[76];
            resetGameState();
            saveData = null;
            saveDirty = false;
            saveSize = 0;
            saveSize = 468;
            unlockMask = 0;
            // Sets bits 5 to 14, giving unlockMask = 0x7FE0.
            for (int bit = 0; bit < 10; bit++) {
                unlockMask |= 1 << bit + 5;
            }
            activeEffect = -1;
            effectRunning = false;
            resetEffects();
            mapLoaded = false;
            mapMode = 0;
            setMapMode(1);
            pathActive = false;
            pathYs = null;
            pathXs = null;
            resetEffects();
            effectCount = 0;
            resetHints();
            hintId = -1;
            hintVisible = false;
            hintTimer = 0;
            animationTick = 0;
            transitionActive = false;
            transitionTarget = -1;
            transitionDone = false;
            soundEnabled = true;
            transitionTimer = 0;
            hintShown = false;
            tutorialShown = false;
            bonusShown = false;
            loadTextGroup(0);
            initialized = true;
            selectTrack(0);
            resourcesReady = true;
        }
        gameStarted = false;
        gameActive = false;
        loadingPaint = false;
        needsRepaint = false;
        showLoading = false;
        paused = false;
        enterMenu();
        resetKeys();
        while (gameThread != null) {
            canSleep = false;
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    return;
                }
            }
            updateTime();
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (textBoxFlags != 0 && (textBoxFlags & 1) != 0) {
                // Scroll speed is 48 units per unit of frameDelta, so the distance depends on the
                // frame time rather than the frame rate.
                if (isKeyDown(131086) && !isTextAnimating() && (currentPage > 0 || pageOffset > 0)) {
                    scrollText(-frameDelta * 48);
                }
                if (isKeyDown(131088) && !isTextAnimating() && currentPage < pageCount - 1) {
                    scrollText(frameDelta * 48);
                }
            }
            // Scroll the view so that the focused widget stays 10 pixels inside it.
            if (autoScroll && focusedWidget != -1 && !widgets[focusedWidget].fixed) {
                int widget;
                int left = widgetX(widget = focusedWidget) + scrollX;
                int top = widgetY(widget) + scrollY;
                int width = widgets[widget].width;
                int height = widgets[widget].height;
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
                int targetX = scrollX + dx;
                int targetY = scrollY + dy;
                int clampedX;
                // Only the X target is clamped. The animation starts from the current interpolated
                // position, not the old target.
                if ((clampedX = clampScrollX(targetX)) != scrollX || targetY != scrollY) {
                    prevScrollX = currentScrollX();
                    prevScrollY = currentScrollY();
                    scrollX = clampedX;
                    scrollY = targetY;
                    scrollStartTime = gameTime;
                }
            }
            // Key auto-repeat: first after 400 ms, then every 100 ms.
            if (!isKeyDown(repeatKey)) {
                repeatKey = 0;
            } else {
                int held;
                // The first repeat needs over 400 ms held, later ones over 100 ms; repeatTime
                // advances by the interval rather than being reset, so a slow frame fires every
                // overdue repeat in one pass instead of losing them.
                while ((held = gameTime - repeatTime) > 400 && repeatCount < 1 || held > 100 && repeatCount >= 1) {
                    handleKey(repeatKey);
                    if (repeatCount < 1) {
                        repeatTime += 400;
                    } else {
                        repeatTime += 100;
                    }
                    repeatCount++;
                }
            }
            if (gameActive) {
                boolean keepRunning;
                if (gameEnded) {
                    resetGameState();
                    beginFade(-2);
                    keepRunning = false;
                } else {
                    if (selectionPending) {
                        if (pendingSelection >= 0 && selectionDelay == 0) {
                            int selection = pendingSelection;
                            pendingSelection = -1;
                            confirmSelection(selection, 0);
                        }
                        selectionPending = false;
                    }
                    updateGame(frameDelta);
                    needsRepaint = !gameEnded;
                    if (!gameEnded) {
                        keepRunning = true;
                    } else {
                        keepRunning = false;
                    }
                }
                if (!keepRunning) {
                    if (gameThread == null) {
                        return;
                    }
                    resetClock();
                    gameStarted = false;
                    gameActive = false;
                    needsRepaint = false;
                    enterMenu();
                    resetKeys();
                }
            } else {
                boolean stayInMenu;
                if (showingSplash) {
                    if (!splashReady && !confirmDialog) {
                        prepareTransition();
                        beginIntro(2);
                        scheduleTimeout(0, true);
                        splashReady = true;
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
                    updateMenu();
                    updateMenuAnimation();
                    needsRepaint = true;
                    stayInMenu = true;
                }
                if (!stayInMenu) {
                    if (gameThread == null) {
                        return;
                    }
                    needsRepaint = false;
                    gameActive = true;
                    if (!gameStarted) {
                        loadLevelData(1);
                        setScene(2);
                        statusMessage = null;
                        resetClock();
                        gameStarted = true;
                        resetGameState();
                        startGame();
                        gameEnded = false;
                        scheduleTimeout(2000, true);
                    } else if (savedText != null) {
                        showTextBox(savedTextX, savedTextY, savedText, savedTextWidth, savedTextHeight, false, savedTextFlag);
                        boxX = savedBoxX;
                        boxY = savedBoxY;
                        boxWidth = savedBoxWidth;
                        boxHeight = savedBoxHeight;
                        boxColor = savedBoxColor;
                        boxStyle = savedBoxStyle;
                        textBoxFlags = savedTextBoxFlags;
                    }
                    resetKeys();
                }
            }
            if (gameThread == null) {
                return;
            }
            updateSounds();
            if (needsRepaint) {
                instance.requestRepaint();
                // Keep yielding until the paint has finished and no key arrived while waiting, so
                // input seen during a paint is processed before the next frame is drawn.
                do {
                    keyEventReceived = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                } while (!paintDone || keyEventReceived);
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
            if (!gameActive & canSleep & lastInputTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lockMenu) {
                    try {
                        // The wait is bounded at 10 seconds, so the loop still runs even if no key
                        // notifies lockMenu.
                        lockMenu.wait(10000L);
                    } catch (Exception e) {
                        lastInputTime = (int) System.currentTimeMillis();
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
        gameActive = false;
        enterMenu();
    }

    /**
     * While the splash is showing, the splash is shown instead of a menu; otherwise a running game
     * opens its pause menu (a pending one first) and the main menu is shown only before a game has
     * started.
     */
    private static void enterMenu() {
        if (showingSplash) {
            loadTextGroup(1);
            options[0] = 0;
            showSplash(7);
            return;
        }
        startRequested = false;
        submenuId = -1;
        if (gameStarted) {
            if (pendingGameMenu != -1) {
                openMenu(pendingGameMenu);
                pendingGameMenu = -1;
            } else {
                openMenu(2);
            }
            stopAllSounds();
            return;
        }
        selectTrack(1);
        loadTextGroup(2);
        if (!menuInitialized && !menuInitialized) {
            prepareTransition();
            beginFade(2);
            menuInitialized = true;
        }
        openMenu(0);
        if (pendingMainMenu != -1) {
            openMenu(pendingMainMenu);
            pendingMainMenu = -1;
        }
    }
}
