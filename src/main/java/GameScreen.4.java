import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int colorTable[];
    private static int frameCounter;
    private static int lastTick;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int paletteIndex;
    private static int frameWidth;
    private static int frameHeight;
    private static int imageOffset;
    private static int[] frameKeys = new int[1760];
    private static int pixelOffset;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int dragX = 0;
    private static int soundCount;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int colorIndex;
    private static int selectedIndex = -1;
    private static int currentScreen = -1;
    private static int clipX;
    private static int lives2;
    private static int currentTime;
    private static int accumulatedTime;
    private static int cursorRow2;
    private static boolean blinkPhase;
    private static int cursorX;
    private static int baseTime;
    private static int animTimer;
    private static byte[] configData2;
    private static short[] flags;
    private static boolean paused4;
    private static byte byteFlag;
    private static boolean musicOn;
    private static String[] labels = new String[526];
    private static int messageIndex = 0;
    private static Graphics graphics;
    private static boolean paused5;
    private static boolean finished;
    private static GameManager gameManager;
    private static GameScreen instance;

    private static boolean dirty2;
    private static boolean inMenu;
    private static boolean inIntro;
    private static boolean dirty3;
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
    private static int visibleRows;
    private static int animPhase;
    private static int dialogCounter;
    private static int counterAc;
    private static Sprite[] sprites;
    private static boolean animating3;
    private static int animPhase2;
    private static int energy;
    private static int animFrame3;
    private static int scrollPos;
    private static int animTicks;
    private static int actionList;
    private static int ammo;
    private static int cmdLength;
    private static int cursorX3;
    private static int arrowX;
    private static int arrowY;
    private static int arrowW;
    private static int arrowH;
    private static int roundTick;
    private static int bestScore2;
    private static int scrollIndex;
    private static boolean isTouching;
    private static byte[] saveData;
    private static int hoverIndex2;
    private static int hudPhase;
    private static int animFrame4;
    private static short[] angleTable;
    private static boolean soundOn;
    private static boolean exitRequested;
    private static int[] distances;
    private static int energy2;
    private static int fieldPos;
    private static boolean animating2;
    private static int cellIndex;
    private static boolean exitPending;
    private static int nextTitle;
    private static int nextMenuId;
    private static int mode;
    private static int currentMode;
    private static boolean flagA;
    private static boolean flagAk;
    private static boolean confirmPending;
    private static int lastScore;
    private static boolean demoMode;
    private static int cursorSlot;

    /**
     * Entries whose record slot 1 equals 1 need confirming. The first call opens a confirmation
     * dialog and returns false. The command only runs when dirty3 is already set, or the entry
     * needs no confirming.
     */
    private static boolean confirmAction(int i) {
        short sA = flags[3259 + ((i << 2) + 1)];
            if (!dirty3 && sA == 1) {
                dirty3 = true;
                selectedItem = i;
                // Remembers the animation target, so confirm (11) and cancel (12) can restore it
                // with setAnimTarget(ammo).
                ammo = actionList;
                pendingText = replacePlaceholder(labels[3], labels[flags[(3259 + ((i << 2) + 3))]], 1);
                openTextView(7, "\026" + pendingText, 11, menuHeight(), 154, ((208 - max(getFontHeight(4), 26)) - menuHeight()), 0, 0, 15, false);
                setAnimTarget(-1, false);
                dialogCounter = 0;
                return false;
            }
        return true;
    }

    /**
     * Each command record is four shorts at flags[3259 + i*4]: type, argument, state, label index.
     * i2 is the action code, where 1 activates and 2/3 step a setting up or down.
     */
    private static void handleCommand(int i, int i2) {
        short sA = (flags[3259 + (i << 2)]);
        short sB = (flags[3259 + ((i << 2) + 1)]);
        if (sA == 1) {
            if (i2 == 1) {
                pushMenu(sB);
            }
        }
        if (sA == 4) {
            if (i2 == 1) {
                // Type 4 flips a boolean option stored as 0/1.
                configData2[sB] = (byte)(1 - configData2[sB]);
                saveOptions();
                if (sB == 0) {
                    stopAllSounds();
                }
                handleBack(sB);
            }
        }
        if (sA == 5) {
            if (i2 == 1) {
                adjustSetting(sB, 100);
            }
            if (i2 == 2) {
                adjustSetting(sB, 1);
            }
            if (i2 == 3) {
                adjustSetting(sB, -1);
            }

            if (sB == 0) {
                if (configData2[sB] == 0) {
                    stopAllSounds();
                }
            }
            saveOptions();
            handleBack(sB);
        }

        if (sA == 2) {
            if (i2 == 1) {
                if (confirmAction(i)) {
                    int i0 = i;
                    if (i0 == 8) {
                        inMenu = true;
                    }
                    if (i0 != 5) {
                    } else {
                        gameManager.destroyApp(false);
                    }
                    if (i0 == 10) {
                        popMenu();
                    }
                    if (i0 != 11) {
                    } else {
                        // Confirming runs the command that opened the dialog, using selectedItem.
                        // dirty3 is still true at that point, so confirmAction lets it through.
                        handleCommand(selectedItem, 1);
                        dirty3 = false;
                        setAnimTarget(ammo, false);
                    }
                    if (i0 != 12) {
                    } else {
                        dirty3 = false;
                        setAnimTarget(ammo, false);
                    }
                    if (i0 != 7) {
                    } else {
                        // Restores the volume saved in byteFlag. If that was 0, it falls back to
                        // 40, so enabling sound never leaves the volume silent.
                        configData2[1] = byteFlag;
                        if (configData2[1] == 0) {
                            configData2[1] = (40);
                        }
                        configData2[0] = 1;
                        setSfxVolume(configData2[1]);
                    }
                }
            }
        }
        if (sA == 3) {
            if (i2 == 1) {
                if (confirmAction(i)) {
                    int i0 = i;
                    switch (i0) {
                    case 20:
                        setMode(0, 0);
                        inMenu = true;
                        return;
                    case 8:
                        inMenu = true;
                        exitRequested = true;
                        isTouching = true;
                        return;
                    case 27:
                        int i1 = peekHistory();
                        if (i1 == 2012 ||
                            i1 == 2013) {
                            lastScore = (7);
                            demoMode = true;
                            startLevel();
                        }
                        if (i1 == 2032) {
                            currentMode = 10;
                            confirmPending = true;
                            if (mode == 0) {
                                if (animating2) {
                                    startGame((cellIndex / 10), true, 0, 0);
                                } else {
                                    startGame(0, false, cursorSlot, 0);
                                }
                            } else if (mode == 1) {
                                energy2 = 0;
                                flagAk = false;
                                flagA = false;
                                loadLevel(animating2
                                          ? (cellIndex / 10) : cursorSlot);
                            } else if (mode == 2) {
                                if (animating2) {
                                    startStage((cellIndex / 10), true, 0, 0);
                                } else {
                                    fieldPos = 0;
                                    startStage(0, false, cursorSlot, 0);
                                }
                            }
                        }
                        inMenu = true;
                        return;
                    case 28:
                        // Cycles saveData[73] through 0, 1, 2. The switch is left only when the
                        // value wraps back to 0.
                        int i3 = ((saveData[73]
                                  + 1) % 3);
                        writeByte(73, i3);
                        if (i3 == 0) {
                            navigate(2043, true);
                            inMenu = true;
                            break;
                        } else if (peekHistory() >= 2031 &&
                                   peekHistory() <= 2034 && !animating2) {
                            nextTitle = (9);
                        }

                        checkConnection();
                        return;
                    case 1:
                        animating2 = true;
                        inMenu = true;
                        exitPending = (false);
                        return;
                    case 22:
                        setMode(2, 0);
                        inMenu = true;
                        return;
                    case 21:
                        setMode(1, 0);
                        inMenu = true;
                        return;

                    case 9:
                        checkConnection();
                        return;
                    case 13:
                        resetStorage();
                        return;
                    case 29:
                        inMenu = true;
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
        // Each menu's record starts at flags[3173 + flags[id + 3246]]. Word 0 is the type, word 1
        // the icon, word 2 the item count, and words 3 onward are item ids, where -1 marks a
        // skipped slot.
        int i = slots[menuIndex2];
        int iA = flags[i + 3246];
        difficulty = flags[3173 + iA];
        activeIcon = flags[3173 + (iA + 1)];
        coins = 0;
        bestScore = 0;
        setAnimTarget(0, false);
        int iB = getFontHeight(7);
        if (difficulty == 5) {
            iB = getLayoutSize(300, 0);
        }
        // Visible rows are the space between the menu header and the soft-key bar, divided by the
        // row height. Example: a 26-pixel bar and a 30-pixel header on the 208-pixel screen leave
        // 152 pixels, or 9 rows of 16.
        visibleRows = ((((208 - max(getFontHeight(4), 26)) - menuHeight()) / iB));
        // Moves the scroll top until the selection (lives) falls inside the window. This runs
        // before the loop below fills bestScore.
        while (bestScore > lives) {
            bestScore--;
        }
        while (bestScore + visibleRows <= lives) {
            bestScore++;
        }

        // Recomputed because the first value was only used for clamping the scroll position.
        if (difficulty == 5) {
            visibleRows = (((((208 - max(getFontHeight(4), 26)) - menuHeight())) / getLayoutSize(300, 0)));
        } else {
            visibleRows = ((208 - max(getFontHeight(4), 26)) - menuHeight()) / getFontHeight(7);
        }

        if ((difficulty == 0) || (difficulty == 5)) {
            int iC = -1;
            for (int j = 3; j < flags[3173 + (iA + 2)] + 3; j++) {
                short sB = (flags[3173 + (iA +
                                                        j)]);
                if (sB != -1 &&
                    flags[3259 + ((sB << 2) + 2)] != 2) {
                    bonusBuffer[coins] = (sB);
                    if ((iC == -1) &&
                        flags[3259 + ((sB << 2) + 2)] == 0) {
                        iC = ((coins));
                    }
                    coins++;
                }
            }
            // If the remembered selection is not enabled (state 0), it jumps to the first enabled
            // item, when there is one.
            if (flags[3259 + ((bonusBuffer[lives] << 2) + 2)] != 0 &&
                iC > -1) {
                lives = (iC);
            }
        } else {
            if (difficulty == 1) {
                String sA = "";
                short sC = (flags[3173 + (iA + 2)]);
                short sD = (flags[3173 + (iA + 3)]);
                switch (sC) {
                case 1:
                    sA = labels[sD];
                    if (i == 3) {
                        sA += "\n\n" + labels[53];
                    }
                    break;
                }
                openTextView(7, sA, 11, menuHeight(), 154, ((208 - max(getFontHeight(4), 26)) - menuHeight()), 0, 0, 15, false);
                setAnimTarget(-1, false);
                coins++;
            } else if (difficulty == 2) {
                int j = i;
                initMenu();
                int i2 = 0;
                switch (j) {
                case 11:
                    i2 = 2042;
                    break;
                case 12:
                    i2 = 2041;
                    break;
                }
                if (i2 != 0) {
                    navigate(i2, true);
                }
            }
        }
        animFrame4 = currentTime;
        recalcLayout();
        reset();
        // Keeps the previous menu id in hoverIndex2 before hudPhase takes the new one.
        hoverIndex2 = hudPhase;
        hudPhase = i;
        if (i == 0) {
            if (soundOn) {
                if (!inIntro) {
                    int i2 = 1000;
                    navigate(i2, true);
                }
            }
        }
        updateSelection();
    }

    /**
     * slots and keyHoldDelays hold five entries each, so nesting is limited to five levels. Each
     * level's selection is saved, so popMenu can restore it.
     */
    private static void pushMenu(int mi) {
        if (menuIndex2 >= 0) {
            keyHoldDelays[menuIndex2] = (lives);
        }
        menuIndex2++;
        {
            slots[menuIndex2] = (mi);
        }
        lives = 0;
        refreshMenu();
    }

    /**
     * Must not be called at the root level, since index -1 would be out of bounds.
     */
    private static void popMenu() {
        menuIndex2--;
        lives = (keyHoldDelays[menuIndex2]);
        refreshMenu();
    }

    private static void updateSelection() {
        if ((difficulty == 0) || (difficulty == 5)) {
            int iA = getFontHeight(7);
            if (difficulty == 5) {
                iA = getLayoutSize(300, 0);
            }
            // Highlight y equals the header height plus the selection's offset within the visible
            // window.
            animPhase = ((menuHeight() + ((lives - bestScore) * iA)));
        } else {
            animPhase = -1;
        }
        if (dirty3) {
            animPhase = -1;
        }
    }

    private static void drawScrollArrows(boolean b, boolean b2) {
        boolean b3 = b2;
        boolean b4 = b;
        if (musicOn) {
            return;
        }
        int i;
        int i2;
        int i3;
        // The arrow positions come from the arrow box only when paused5 and finished are both set.
        // Otherwise they span the list area.
        if ((paused5 && (finished || !paused5))) {
            i = (arrowX + ((arrowW) / 2));
            i2 = (arrowY);
            i3 = i2 + arrowH;
        } else {
            i = ((176) / 2);
            if (difficulty == 2) {
                i2 = (arrowY);
                i3 = i2 + arrowH;
            } else {
                i2 = menuHeight();
                i3 = (208 - max(getFontHeight(4), 26));
            }
        }
        if (b4) { drawFrame(4, i, i2,
                                     32 | 1, 0);
        }
        if (b3) { drawFrame(4, i, i3,
                                     16 | 1, 2); }

    }

    private static int findKeyMapping(int i) {
        if (paused4 && angleTable == null) {
            angleTable = readShortArray(0, 7918, 68, (short[]) null);
        }
        return (-1);
    }

    /**
     * angleTable holds (key, value) pairs and is loaded lazily. It returns the paired value, or -1
     * when paused4 is off or there is no match.
     */
    private static int lookupKeyMapping(int i) {
        {
            short sA;
            search: {
                if (paused4) {
                    if (angleTable == null) {
                        angleTable = readShortArray(0, 7918, 68, (short[]) null);
                    }
                    for (int j = 0; j <
                                 angleTable.length; j += 2) {
                        if (angleTable[j] == i) {
                            sA = (angleTable[j + 1]);
                            break search;
                        }
                    }
                }
                sA = (-1);
            }
            if (sA != -1) {
                return sA;
            }
        }
        return (-1);
    }

    private static void drawSoftLabels(int leftIdx, int rightIdx) {

        if (musicOn) {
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

        if (dirty3) {
            drawDialog();
            int i = bestScore2;
            graphics.setColor(0xFFD168);
            paintLayout(7, roundTick, (i),
                              (scrollPos >> 10));
            drawScrollArrows(
                                  ((scrollIndex > 0) || (scrollPos > 0)),
                                  (scrollIndex < (cursorX3 - 1)));
            {
                drawSoftLabels(1, 2);
            }
        } else if (inIntro) {
            if ((peekHistory() != 0)) {
                // While history is non-empty, the intro screen replays a key press derived from
                // flags[18] instead of drawing.
                instance.keyPressed((flags[18] - 50));
            } else {
                drawLives(cursorRow2);

                render();
            }
            {
                drawSoftLabels(50, -1);
            }
        } else {
            dirty2 = true;
            drawDialog();
            int softLabelIdx = -1;

            int y = menuHeight();

            boolean b = false;
            boolean b2 = false;

            // The right soft key shows label 5 inside a submenu. At the root it shows 8 when
            // paused, else 7.
            int iA = 7;
            if (menuIndex2 > 0) {
                iA = 5;
            } else {
                if (paused5) {
                    iA = 8;
                }
            }

            switch (difficulty) {
            case 0:
                for (int i0 = bestScore; i0 <
                     coins && i0 - bestScore < visibleRows; i0++) {
                    int textX = ((176) / 2);

                    int iB = (bonusBuffer[i0]
                              << 2);
                    short sA = (flags[3259 + (iB)]);
                    short sF = (flags[3259 + (iB +
                                                        1)]);
                    short sG = (flags[3259 + (iB +
                                                        2)]);
                    short sW = (flags[3259 + (iB +
                                                        3)]);
                    String sH = labels[sW];
                    int j = (0xFFD168);
                    if (sA == 4) {
                        sH = sH + " : ";
                        if (configData2[sF] == 1) {
                            sH = sH + labels[9];
                        } else {
                            sH = sH + labels[10];
                        }
                    }
                    if (sA == 5) {
                        sH = sH + " : ";
                        int i6 = textWidth(7, sH);
                        // Centres text plus the 44-pixel meter as a single block. The meter starts
                        // right after the text.
                        int meterX = (((176) / 2) -
                                 (((i6 + 44) >> 1))) + i6;
                        textX = meterX - (i6 >> 1);
                        if (sF == 0) {
                            drawMeter(meterX, y, 44,
                                                      getFontHeight(7),
                                                      configData2[1]);
                        } else {
                            drawMeter(meterX, y, 44,
                                                      getFontHeight(7),
                                                      configData2[sF]);
                        }
                    }

                    if (sG == 1) {
                        j = (0x555555);
                    } else if (i0 == lives) {
                        j = (0xFFFFFF);
                        if (sA == 4) {
                            softLabelIdx = 6;
                        } else if (sA == 5) {
                            if (sF ==
                                0) {
                                // The soft-key label reflects whether the setting is currently on
                                // (10) or off (9).
                                softLabelIdx = ((configData2[1] !=
                                       0) ? 10
                                      : 9);
                            } else {
                                softLabelIdx = ((configData2[sF] !=
                                       0) ? 10
                                      : 9);
                            }
                        } else {
                            softLabelIdx = 4;
                        }
                    }

                    colorIndex = 0;
                    graphics.setColor(j);
                    drawText(7, sH, textX,
                                                  y, 16 | 1);

                    if (sA == 5 || sA == 6) {
                        if (i0 == lives) {
                            int i6 = textWidth(7, labels[flags[(3259 + (((iB >> 2)
                                                                           << 2) +
                                                                       3))]] +
                                                         ((sA == 5) ? " : "
                                          : ""));
                            {
                                int i7 = y;
                                // The arrow span covers the text, plus the meter if there is one,
                                // plus 2 pixels of padding per side.
                                int w = i6 + ((sA == 5) ? 44 : 1);
                                w += 2 + 2;

                                // Selection arrows on both sides of the highlighted entry
                                if (!musicOn) {
                                    int centerY = i7 + (getFontHeight(7) >> 1);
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

                if (bestScore > 0) {
                    b = true;
                }
                if (bestScore < coins - visibleRows) {
                    b2 = true;
                }

                drawScrollArrows(b, b2);
                drawSoftLabels(softLabelIdx,
                                      iA);
                break;
            case 1:
                graphics.setColor(0xFFD168);
                paintLayout(7, 11, arrowY, (scrollPos >> 10));
                drawScrollArrows(
                                      ((scrollIndex > 0) || (scrollPos > 0)),
                                      (scrollIndex < (cursorX3 - 1)));
                drawSoftLabels(-1, iA);
                break;
            case 2:
                drawLives(cursorRow2);
                render();
                break;
            case 5:

                {
                    for (int i = bestScore; i <
                         coins &&
                         i - bestScore < visibleRows; i++) {
                        int i3_a = (bonusBuffer[i] <<
                                              2);
                        short sA_a = (flags[3259 + (i3_a)]);
                        short sG_a = (flags[3259 +
                                                      (i3_a +
                                                       2)]);

                        if (sG_a != 1) {
                            if (i == lives) {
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

                    if (bestScore > 0) {
                        b = true;
                    }
                    if (bestScore <
                        coins - visibleRows) {
                        b2 = true;
                    }

                    drawScrollArrows(b, b2);
                    drawSoftLabels(softLabelIdx,
                                          iA);
                }
                break;
            }

        }
    }

    /**
     * Only setting 0 is handled. It drives configData2[1] through 0..64 in steps of 8, and
     * configData2[0] follows it as an on/off flag.
     */
    private static void adjustSetting(int i, int increment) {
        int i3 = 64;
        int i2 = 8;
        if (i == 0) {
            byte b = (configData2[1]);
            // Increment 100 is a toggle between silent and full volume.
            if (increment == 100) {
                if (configData2[1] > 0) {
                    configData2[1] = 0;
                } else {
                    configData2[1] = ((byte) i3);
                }
            } else if (increment > 0) {
                configData2[1] += ((byte) i2);
                // Stepping past 64 wraps to 0, and stepping below 0 wraps to 64, so the value
                // cycles.
                if (configData2[1] > i3) {
                    configData2[1] = 0;
                }
            } else {
                configData2[1] -= ((byte) i2);
                if (configData2[1] < 0) {
                    configData2[1] = ((byte) i3);
                }
            }
            if (configData2[1] == 0) {
                configData2[0] = 0;
            } else {
                configData2[0] = 1;
            }
            // handleBack(1) runs only when the value crosses between zero and non-zero, not on
            // every step.
            if ((configData2[1] == 0 && b != 0) ||
                (configData2[1]
                     != 0 && b == 0)) {
                handleBack(1);
            }
            setSfxVolume(configData2[1]);
        }
    }

    private static void drawMeter(int startX, int startY, int width, int height, int value) {

        // Segment width is kept in 8.8 fixed point so eight segments fill the meter. Example:
        // width 44 gives 44*256/8 = 1408, or 5 pixels per segment.
        int i = ((width << 8) / 8);
        int i2 = 0;

        while (i2 < 8) {
            // Maps value 0..64 onto 0..8 lit segments. Example: value 40 gives (40*8)>>6 = 5, so
            // segments 0 to 4 are lit.
            if ((((value << 3) >> 6)) > i2) {
                graphics.setColor(0xFFC44D);
            } else {
                graphics.setColor(0x0);
            }

            // Each segment is one pixel narrower than its step, leaving a gap, and is inset one
            // pixel top and bottom.
            graphics.fillRect(startX + (i2 * (i >> 8)),
                                            startY + 1, (i >> 8) -
                                            1, height - 2);

            i2++;
        }
    }

    private static void processPending(int i, int pending, int i1) {
        // With i1 == 2, it first runs with mode 0, then continues as mode 1. Pending values other
        // than 0 end the loop at once.
        while (i != -1) {
            if (i1 == 2) {
                processPending(i, pending, 0);
                i1 = 1;
            } else {

                switch (pending) {
                case 0:
                    if (i1 == 0) {
                        setObjectState((i), 1, true);
                    }
                    return;
                default:
                    return;
                }
            }
        }
    }

    private static void loadIfCached(int i) {
        if (sprites[i].trnsTag) {
            selectObject(i);
        }
    }

    /**
     * The animating3 guard makes this run at most once until the flag is cleared. forceFlush is
     * not read.
     */
    private static void flushPending(boolean forceFlush) {
        if (!animating3) {
            animating3 = true;
            if (counterAc > 0) {
                if (energy != -1) {
                    setObjectState(energy, 9, false);
                    energy = (-1);
                }

                // A cached object is selected only when no animation phase is set (animPhase2 ==
                // -1).
                if (animPhase2 == -1) {
                    int i2 = findPendingObject(0);
                    if ((i2 != -1)) {
                        loadIfCached(i2);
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
            int i3 = (dx1 << 16) / (dx1 * dx1 + dy1 * dy1);
            int i4 = (dx2 << 16) / (dx2 * dx2 + dy2 * dy2);
            {
                if (i3 == i4) {
                    return 0;
                }
                // A larger weight means the first box is nearer (or more horizontally aligned), so
                // it sorts first with -1.
                if (i3 > i4) {
                    return -1;
                }
                return 1;
            }
        }
    }

}
