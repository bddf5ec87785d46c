import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colorTable;
    private static int startIndex;
    private static int endIndex;
    // PNG chunk tags
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[273786];
    private static byte[] backBuffer = new byte[273786];
    private static int bufferLength;
    private static int readPos = 0;
    private static int writePos = 0;
    private static int frameCounter;
    private static int stateTimer;
    private static int pendingScreen = -1;
    private static int keyState;
    private static int score;
    private static int levelIndex;
    private static int messageIndex;
    private static int cursorX;
    private static int cursorY;
    private static int scrollX;
    private static int scrollY;
    private static byte[] resourceData;
    private static byte[] loadBuffer;
    private static short[] flags;
    private static boolean vibrateOn;
    private static boolean soundOn;
    private static String[] labels = new String[526];
    private static int messageCount = 0;
    private static Graphics graphics;
    private static boolean bossActive;
    private static boolean confirmDialog;
    private static int facing;
    private static boolean fadeIn;
    private static int menuIndex;
    private static String pendingText;
    private static int[] screenHistory = new int[5];
    private static int menuDepth;
    private static int difficulty;
    private static int bestScore;
    private static boolean animating2;
    private static int fadeAlpha;
    private static int bossTimer;
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static boolean bounced;
    private static int hoverIndex;
    private static int cursor;
    private static int animFrame;
    private static int scrollPos;
    private static int animTicks;
    private static int lastCommand;
    private static int barY;
    private static int actionIndex;
    private static int commandLength;
    private static int enemyCount;
    private static int arrowX;
    private static int focusIndex;
    private static int bgColor;
    private static int elapsedTime;
    private static int animStep;
    private static int messageTimer;
    private static int commandTimer;
    private static byte[] lightMap;
    private static int pendingAction;
    private static int[] itemData;
    private static int savedScore;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int pathLength;
    private static int[] offsetTable;
    private static int menuPage;
    private static int boardY;
    private static int baseBonus;
    private static boolean inputLocked;
    private static int comboCount2;
    private static int energy2;
    private static int[] splashVy;
    private static int scoreBonus;
    private static boolean lightningOn;
    private static int cellIndex;
    private static int cellSub;
    private static short[] dayColors;
    private static int[] nightX;
    private static int[] nightY;
    private static int challengeLevel;
    private static int selectedKind;
    private static int selectedEntry;
    private static int[] slotData;
    private static boolean singleRow;
    private static int[] layoutTable;
    private static boolean menuRestored;
    private static boolean resumeGame;
    private static int nextTitle;
    private static boolean ringSolid;
    private static int[] scratch;
    private static int rewardAmount;
    private static int mode;
    private static boolean levelCleared;
    private static boolean autoPlay;
    private static int currentMode;
    private static boolean roundWon;
    private static boolean roundOver;
    private static boolean confirmPending;
    private static int[] configData;
    private static int stageIndex;
    private static int lastScore;
    private static byte[] readBuffer;
    private static int bonusLevels;
    private static int[] pathCells;
    private static int entryIndex;
    private static boolean allowInput;
    private static int selectedLevel;
    private static boolean hasBonus;
    private static int bonusLevel;
    private static int endingBonus;

    // Fills the band and cell coordinate tables in 20.12 fixed point; reset also sets the start values.
    private static void buildMesh(boolean reset) {
        // Nothing is built unless bit 0x10 of pathLength is set; with it clear the nightX and
        // nightY tables keep their previous contents.
        if ((pathLength & 0x10) != 0) {
            int sIndex = 0;
            int tIndex = 0;
            // Five bands, each taking four ints in nightX and ten cells of four ints in nightY, so
            // nightX needs at least 20 entries and nightY at least 200.
            for (int band = 0; band < 5; band++) {
                int pair = band << 1;
                // 181/256 is about 0.707, so each colour pair is scaled by roughly one over root
                // two; for example 256 becomes 181.
                int sx = dayColors[pair] * 181 >> 8;
                int sy = dayColors[pair + 1] * 181 >> 8;
                // Slots 1 and 3 of each group are always rewritten; slots 0 and 2 get the same
                // values only on reset.
                nightX[sIndex + 1] = sx << 12;
                nightX[sIndex + 3] = sy << 12;
                if (reset) {
                    nightX[sIndex] = sx << 12;
                    nightX[sIndex + 2] = sy << 12;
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
                    nightY[tIndex + 1] = offset + 1024;
                    nightY[tIndex + 3] = scale << 12;
                    if (reset) {
                        // On reset slots 0 and 2 are copied from the values just written, so both
                        // copies of each cell start out equal.
                        nightY[tIndex] = nightY[tIndex + 1];
                        nightY[tIndex + 2] = nightY[tIndex + 3];
                    }
                    tIndex += 4;
                }
            }
        }
    }

    /**
     * Fixed offsets for indices 0 to 4; any other index, negative ones included, gives 0.
     */
    private static int getKernOffset(int index) {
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
    private static void layoutMenu2() {
        // pathCells is read in groups of four (type, entry, x, y) over its first 100 ints; only
        // groups of type 2 that match selectedEntry build a layout.
        for (int i1 = 0; i1 < 100; i1 += 4) {
            if (pathCells[i1] == 2 && pathCells[i1 + 1] == selectedEntry) {
                int px = pathCells[i1 + 2];
                int py = pathCells[i1 + 3];
                int kind = selectedKind;
                int pyCopy = py;
                int pxCopy = px;
                // The five slots are cleared first so that addSlot fills them from slot 0 again.
                clearSlots3();
                int cx1 = pxCopy + 88;
                int cy1 = pyCopy + 104;
                // The centre is kept within 50..126 horizontally and 50..158 vertically, measured
                // from the base point 88,104. The subtract and add-back cancel out, so bx and by1
                // end up as the clamped screen coordinates. For example, px 60 gives 148, which is
                // clamped to 126.
                int bx = clamp(cx1, 50, 126) - 88;
                int by1 = clamp(cy1, 50, 158) - 104;
                bx += 88;
                by1 += 104;
                // Kind 0 gives a large box centred on the base point plus a fixed corner box. Kind
                // 1 gives a row of three 25-pixel cells, and kind 2 adds the cells above and below
                // to make a cross of five.
                if (kind == 0) {
                    addSlot(0, 88, 104, widthOf(1350), heightOf(1350), 0);
                    addSlot(1, 16, 193, 33, 30, 0);
                } else if (kind == 1 || kind == 2) {
                    addSlot(0, bx, by1, 25, 25, 0);
                    addSlot(1, bx - 25, by1, 25, 25, 0);
                    addSlot(2, bx + 25, by1, 25, 25, 0);
                }
                if (kind == 2) {
                    addSlot(3, bx, by1 - 25, 25, 25, 0);
                    addSlot(4, bx, by1 + 25, 25, 25, 0);
                }
                // slotData holds five groups of seven ints; a group whose id is -1 is empty and is
                // skipped.
                for (int slot = 0; slot < 35; slot += 7) {
                    if (slotData[slot] != -1) {
                        int sType = slotData[slot];
                        int sX = slotData[slot + 1];
                        int sY = slotData[slot + 2];
                        int sW = slotData[slot + 3];
                        int sH = slotData[slot + 4];
                        int wTmp = sW;
                        int yTmp = sY;
                        int xTmp = sX;
                        int layer = 3;
                        int align = 5;
                        String label = "";
                        int kindCopy = sType;
                        int zero = 0;
                        int hCopy = sH;
                        int wCopy = wTmp;
                        int yCopy = yTmp;
                        int xCopy = xTmp;
                        int layer2 = 3;
                        int align2 = 5;
                        String label2 = label;
                        int type = sType;
                        Sprite sprite;
                        (sprite = new Sprite()).kind = 0;
                        sprite.type = type;
                        sprite.x = xCopy;
                        sprite.y = yCopy;
                        sprite.width = wCopy;
                        sprite.height = hCopy;
                        sprite.label = label2;
                        sprite.layer = 1;
                        sprite.align = align2;
                        sprite.values = null;
                        sprite.dirty = false;
                        boolean pinned = false;
                        int layerCopy = layer2;
                        Sprite base = sprite;
                        sprite.centerX = base.x;
                        base.centerY = base.y;
                        base.flags = layerCopy;
                        Sprite node = base;
                        int flagsNow = base.flags;
                        int alignNow = node.align;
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
                        node.x = node.centerX - (dx * node.width >> 1);
                        node.y = node.centerY - (dy * node.height >> 1);
                        sprites[spriteCount] = new Sprite();
                        // Every entry of the new table starts at Integer.MIN_VALUE.
                        sprites[spriteCount].table = new int[12];
                        for (int k = 0; k < 12; k++) {
                            sprites[spriteCount].table[k] = Integer.MIN_VALUE;
                        }
                        Sprite target = sprites[spriteCount];
                        Sprite source = base;
                        Sprite dst = target;
                        target.kind = source.kind;
                        dst.type = source.type;
                        dst.index = source.index;
                        dst.align = source.align;
                        dst.flags = source.flags;
                        dst.x = source.x;
                        dst.y = source.y;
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
                        sprites[spriteCount].pinned = pinned;
                        // Only unpinned sprites widen the bounding box; pinned here is always
                        // false, so every slot sprite widens it.
                        if (!pinned) {
                            int objX = objectX(spriteCount);
                            int objY = objectY(spriteCount);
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
                        setObjectState(k, six, false);
                        refreshLayout(0);
                    }
                }
                boolean pinnedFlag = true;
                animating2 = true;
                int unused = 0;
                int hudIndex;
                // The sprite with id 0 gets the selection if it exists.
                if ((hudIndex = indexOfId(0)) != -1) {
                    selectObject(hudIndex);
                }
                if (kind == 1) {
                    singleRow = true;
                } else {
                    singleRow = false;
                }
                int modeValue;
                // A mode value of 2 or 4 passes the stored entry value from splashVy[selectedEntry
                // + 15]. Mode 8 skips setSlotValues. Any other mode passes 0.
                if ((modeValue = splashVy[selectedEntry + 1]) != 2 && modeValue != 4) {
                    if (modeValue != 8) {
                        setSlotValues(modeValue, boardY, 0);
                    }
                } else {
                    setSlotValues(modeValue, boardY, splashVy[selectedEntry + 15]);
                }
            }
        }
    }

    private static void clearSlots3() {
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
        if (challengeLevel == 1) {
            // Slots 1 to 4 take their values from readBuffer. For kind 1 the bytes come from
            // positions 0..3, for kind 2 from 4..7 and for kind 3 from 8..11. Slot 0 is never
            // changed here.
            for (int i = 1; i < 5; i++) {
                if (kind == 1 && slotData[i * 7] != -1) {
                    int v = 0 + readBuffer[i + 0 - 1];
                    slotData[i * 7 + 5] = v;
                } else if (kind == 2 && slotData[i * 7] != -1) {
                    // For kind 2 an x of 0 stops the whole loop, so no slot gets a value.
                    if (x == 0) {
                        return;
                    }
                    byte b1 = readBuffer[i + 4 - 1];
                    int v;
                    // The byte is added at bit 12 when bits 8..11 of x are non-zero, and at bit 4
                    // otherwise. For example, byte 2 adds 0x2000 or 0x20.
                    if ((x >> 8 & 0xf) != 0) {
                        v = x + (b1 << 12);
                    } else {
                        v = x + (b1 << 4);
                    }
                    slotData[i * 7 + 5] = v;
                } else {
                    byte b1;
                    // For kind 3 a byte of -1 leaves that slot's value unchanged.
                    if (kind == 3 && slotData[i * 7] != -1 && (b1 = readBuffer[i + 8 - 1]) != -1) {
                        slotData[i * 7 + 5] = x + (b1 << 16);
                    }
                }
            }
            return;
        }
        if (challengeLevel == 3) {
            for (int i = 1; i < 5; i++) {
                int v;
                // Bits 4..7 of x are cleared and replaced with readBuffer[i + 3]. x is reassigned
                // here, so each pass starts from the previous pass's result; only its bits 4..7
                // are overwritten.
                x = (v = x - ((x >> 4 & 0xf) << 4)) + (readBuffer[i + 4 - 1] << 4);
                int value = mergeColors(y, x);
                slotData[i * 7 + 5] = value;
            }
            return;
        }
        if (challengeLevel == 2) {
            // Only slots 1 and 2 are set. The two arguments swap places in scratch on each pass,
            // so slot 1 gets mergeColors(x, y) and slot 2 gets mergeColors(y, x).
            for (int i = 1; i < 3; i++) {
                scratch[i % 2] = x;
                scratch[(i + 1) % 2] = y;
                int value = mergeColors(scratch[1], scratch[0]);
                slotData[i * 7 + 5] = value;
            }
        }
    }

    private static void updateSelection(int slot) {
        // A negative entryIndex means there is no current entry; next becomes -1 and the kind
        // passed on becomes -1 as well.
        int next = entryIndex >= 0 ? pathCells[entryIndex + 1] : -1;
        if (challengeLevel == 4) {
            applyEntry(entryIndex >= 0 ? pathCells[entryIndex] : -1, next, 0, 0);
            return;
        }
        // Slot 0 stores nothing. Any other slot writes its value and a set marker into splashVy at
        // next + 15 and next + 16.
        if (slot != 0) {
            int value = slotData[slot * 7 + 5];
            splashVy[next + 15] = value;
            splashVy[next + 16] = 1;
            applyEntry(entryIndex >= 0 ? pathCells[entryIndex] : -1, next, value, 1);
            // boardY is kept only when the entry's mode is 1.
            if (splashVy[next + 1] != 1) {
                boardY = 0;
            }
        }
    }

    private static void buildHud(int x, int y, int rows) {
        // The table is a 3-by-3 grid. The four corners get 8 each, and the middle column and
        // middle row share the remaining size.
        initTable(layoutTable, 3, 3);
        setEntry(layoutTable, 0, 0, 8);
        setEntry(layoutTable, 0, 2, 8);
        setEntry(layoutTable, 1, 0, 8);
        setEntry(layoutTable, 1, 2, 8);
        fillArray(scratch, 0);
        scratch[1] = 1;
        allocateWeighted(layoutTable, 1, 32, scratch);
        fillArray(scratch, 0);
        scratch[1] = 1;
        // Height is 25 per row plus 7. For example, 3 rows give 82.
        allocateWeighted(layoutTable, 0, rows * 25 + 7, scratch);
        setPair(layoutTable, x, y);
    }

    private static void buildTiles(boolean reset) {
        // Each grid cell registers two regions with consecutive ids starting at 1302 and 1315, so
        // at most 13 cells keep the two id ranges apart.
        int i1 = 1302;
        int i2 = 1315;
        int cols = layoutTable[4];
        int rows = layoutTable[5];
        for (int r = 0; r < cols; r++) {
            for (int c = 0; c < rows; c++) {
                computeBounds(layoutTable, scratch, r, c);
                tileRegion(i1++, scratch[0], scratch[1], scratch[2], scratch[3]);
                tileRegion(i2++, scratch[0], scratch[1], scratch[2], scratch[3]);
            }
        }
    }

    // Sets the soft keys for a command; unless firstOnly, also runs the command itself.
    private static void onCommand(int command, boolean firstOnly) {
        layoutMenu2Reset();
        clearSlots3Reset();
        // This first switch runs even when firstOnly is true, so soft keys and allowInput are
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
                allowInput = false;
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
                allowInput = false;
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
                lightningOn = false;
                flags[3313] = 0;
                initMenu();
                clearMessages();
                resetInput2();
                clearKeys2();
                // A value of 1 at byte 42 clears ringSolid and resets flags. A value above 1
                // restores mode (value - 2) and fades in. Both of these leave before the save
                // below. Any other value falls through to clear byte 42 and start the title.
                if (ringSolid) {
                    byte b1;
                    if ((b1 = lightMap[42]) == 1) {
                        ringSolid = false;
                        resetFlags2();
                        break;
                    }
                    if (b1 > 0) {
                        setMode(b1 - 2, 0);
                        fadeIn = true;
                        break;
                    }
                    ringSolid = false;
                }
                writeByte(42, 0);
                saveState3();
                initStage(67108864);
                setPaused(true);
                registerEvents2();
                savedScore = score;
                menuRestored = false;
                // A title waiting in nextTitle is shown once and then cleared to -1.
                if (nextTitle != -1) {
                    menuRestored = true;
                    pushMenu(nextTitle);
                    nextTitle = -1;
                }
                break;
            case 2000: {
                setPaused(false);
                registerEvents2();
                initMenu();
                clearMessages();
                resetState4();
                initStage(8);
                flags[3313] = 2;
                // Flag 3377 is 0 only when both bossActive and lightningOn are set; otherwise it
                // is 2.
                flags[3377] = (short) (bossActive && lightningOn ? 0 : 2);
                if (lightningOn) {
                    loadCell();
                    writeByte(42, 1);
                    saveState3();
                    if (resumeGame) {
                        int switchValue;
                        // When resuming, the stored aux value picks the screen: 1 for 2011, 2 for
                        // 2005, 3 for 2031 after restoring the mode, and 4 for 2023. Any other
                        // value calls checkConnection.
                        switch (switchValue = getAuxValue()) {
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
                                checkConnection();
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
                endingBonus = 0;
                int i3 = 8;
                // Both bonus levels are laid out once to find the smallest spare height, halved
                // and capped at 8. For example, spare heights of 27 and 19 give min(10, 6) = 6, so
                // both endings share the same margin.
                for (int i4 = 0; i4 < 2; i4++) {
                    initMenu();
                    bonusLevel = i4;
                    drawCell(0);
                    snapshotLayout(0, scratch);
                    i3 = min(i3, max(0, scratch[3] - scratch[4] - 7 >> 1));
                }
                initMenu();
                endingBonus = i3;
                bonusLevel = i2;
                drawCell(0);
                break;
            }
            case 2005:
                writeByte(42, 1);
                if (lightningOn) {
                    setAuxValue(2);
                }
                loadCell();
                reset2();
                autoPlay = false;
                initMenu();
                clearMessages();
                initFlags2(0, 1);
                initFlags();
                initStage(16);
                registerEvents2();
                processPending();
                showCardRoll();
                startGame2(0, 0);
                buildMesh(true);
                reset2();
                autoPlay = false;
                switchScreen(6, 0);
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
                    if (readPixel(configData, stageIndex, i2 + 32, 0) > 0) {
                        // Parsed as 1 << (i2 + 5): each of the ten stage entries greater than 0
                        // sets bit 5 to bit 14.
                        initStage(1 << i2 + 5);
                    }
                }
                loadBank(0);
                navigate(2012, false);
                break;
            case 2012:
                if (lightningOn) {
                    setAuxValue(1);
                    saveState3();
                }
                startLevel2();
                break;
            case 2013: {
                int i2 = pathCells[entryIndex + 1];
                int i3 = splashVy[i2 + 1];
                int i4;
                // The kind is 1 (a row) in challenge 2, or in challenge 1 when the entry mode is 3
                // and bonusLevels is 2. In every other case it is 2 (a cross). Mode 8 forces kind
                // 0.
                int i5 = (i4 = challengeLevel != 2 && (challengeLevel != 1 || i3 != 3 || bonusLevels != 2) ? 0 : 1) != 0 ? 1 : 2;
                if (i3 == 8) {
                    i5 = 0;
                }
                int i6 = i2;
                int i7 = i5;
                selectedKind = i5;
                selectedEntry = i6;
                layoutMenu2();
                enterScreen(44);
                break;
            }
            case 2014: {
                int slot = addMenuItem(0, labels[92]);
                itemData[slot + 13] = 25;
                itemData[slot + 13 + 1] = 26;
                reset2();
                autoPlay = false;
                switchScreen(13, 1);
                break;
            }
            case 2021:
            case 2022:
                clearMessages();
                drawScoreScreen(command);
                break;
            case 2023:
                initStage(65536);
                initStage(131072);
                initStage(1 << 19 + cellIndex / 10);
                loadBank(0);
                resetBoard();
                reset2();
                autoPlay = false;
                switchScreen(5, 0);
                break;
            case 2031: {
                // Flag 3369 is 0 only when bossActive is set and the previous screen was 2032,
                // 2031, or 2012 with lastScore 7 or 8; otherwise it is 2.
                flags[3369] = (short) (bossActive && (peekHistory() == 2012 && lastScore >= 7 && lastScore < 9 || peekHistory() == 2032 || peekHistory() == 2031)
                        ? 0 : 2);
                if (lightningOn) {
                    setAuxValue(3);
                    saveState3();
                } else {
                    // Without lightning, byte 42 stores 2 + mode. Command 1000 later reads that
                    // value back as mode (value - 2).
                    writeByte(42, 2 + mode);
                    saveState3();
                }
                int i2 = 0;
                registerEvents2();
                levelCleared = false;
                if (mode == 2) {
                    initStage(131072);
                }
                initStage(262144);
                if (lightningOn) {
                    if (!confirmPending) {
                        tryStartByCell(true);
                        currentMode = 0;
                    }
                } else {
                    currentMode = 3;
                    if (hasBonus) {
                        i2 = getStatTotal(mode);
                    }
                }
                if (mode == 0) {
                    if (lightningOn) {
                        startGame(cellIndex / 10, true, 0, 0);
                    } else {
                        startGame(0, false, selectedLevel, i2);
                    }
                } else if (mode == 1) {
                    roundOver = false;
                    roundWon = false;
                    loadLevel(lightningOn ? cellIndex / 10 : selectedLevel);
                } else if (mode == 2) {
                    initStage(32768);
                    initStage(33554432);
                    initStage(rewardAmount);
                    loadBank(1);
                    if (lightningOn) {
                        startLevel(cellIndex / 10, true, 0, 0);
                    } else {
                        startLevel(0, false, selectedLevel, i2);
                    }
                }
                // The screen switch happens only on the first start; autoPlay stays true until the
                // results path clears it.
                if (!autoPlay) {
                    autoPlay = true;
                    switchScreen(10, 0);
                }
                navigate(2032, false);
                break;
            }
            case 2032:
                enterScreen(15);
                break;
            case 2033:
                if (lightningOn) {
                    currentMode = 7;
                    if (levelCleared && !isFlagSet(cellIndex / 10, cellSub)) {
                        tryStartByCell(false);
                    }
                    setAuxValue(2);
                } else {
                    writeByte(42, 0);
                }
                if (levelCleared || !lightningOn) {
                    if (mode == 0) {
                        showResults();
                    } else if (mode == 1) {
                        refreshStats();
                    } else {
                        layoutMenu();
                    }
                }
                // The reward shown depends on the mode. Mode 1 gives (energy2 + comboCount2) * 10;
                // for example, 4 and 3 give 70.
                if (levelCleared && !lightningOn) {
                    int i2 = 0;
                    if (mode == 0) {
                        i2 = baseBonus;
                    } else if (mode == 1) {
                        i2 = (energy2 + comboCount2) * 10;
                    } else if (mode == 2) {
                        i2 = scoreBonus;
                    }
                    String s1;
                    int slot = addMenuItem(0, replacePlaceholder(s1 = labels[74], new StringBuffer().append("").append(i2).toString(), 1));
                    itemData[slot + 15] = 1;
                }
                if (levelCleared) {
                    autoPlay = false;
                    reset2();
                    autoPlay = false;
                    switchScreen(12, 1);
                }
                saveState3();
                currentMode = 9;
                break;
            case 2034: {
                int slot;
                if (lightningOn) {
                    slot = addMenuItem(0, labels[263]);
                } else {
                    slot = addMenuItem(0, labels[264]);
                }
                itemData[slot + 13] = 25;
                itemData[slot + 13 + 1] = 26;
                break;
            }
            case 2035:
                showMenuForMode2();
                break;
            case 2041:
                menuPage = 0;
                showMenuForMode(0);
                break;
            case 2042:
                initStage(33554432);
                registerEvents2();
                buildMenuText();
                break;
            case 2043: {
                releaseResources();
                addMenuItem(0, labels[502]);
                break;
            }
            default:
                break;
        }
        // commandTimer is reset whenever the command itself runs; a firstOnly call returns earlier
        // and leaves it unchanged.
        commandTimer = 0;
    }
}
