import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Drawing of the current screen and dispatch of key actions to the active screen.
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] workTable;
    private static int workValue;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] imageBuffer = new byte[273786];
    private static int imageLength;
    private static byte[] inflateBuffer = new byte[273786];
    private static int readPos = 0;
    private static int writePos = 0;
    private static int stepSize = 1;
    private static boolean[] flags;
    private static int frameCount;
    private static int tickCount;
    private static int stateTimer;
    private static int pendingScreen = -1;
    private static int rngState;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean soundEnabled;
    private static int loadStep;
    private static int loadTotal;
    private static int cursorX;
    private static int cursorY;
    private static short[] keyTable;
    private static boolean vibrationEnabled;
    private static boolean dataLoaded;
    private static String[] labels = new String[526];
    private static int labelCount = 0;
    private static Graphics graphics;
    private static boolean sessionActive;
    private static boolean exitAllowed;
    private static boolean running;
    private static GameScreen instance;
    private static int frameDelay;
    private static boolean paused2;
    private static int lastTick;
    private static int[] screenHistory = new int[5];
    private static int menuX;
    private static int menuY;
    private static int menuSelection;
    private static boolean menuVisible;
    private static boolean menuLocked;
    private static int menuScroll;
    private static boolean menuDirty;
    private static int textOffset;
    private static int textWidth;
    private static int valKey;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static short[] buildChar = new short[300];
    private static int nextKey;
    private static int worldSize;
    private static int locale;
    private static int scrollLimit;
    private static int lastVisibleLine;
    private static int callbackId;
    private static boolean soundMuted;
    private static boolean musicMuted;
    private static int[] saveSlots;
    private static int creditsTime;
    private static byte[] levelStates;
    private static int[] popups;
    private static int popupTimer;
    private static int popupCount;
    private static int lastKeyCode;
    private static int pagerX;
    private static int pagerY;
    private static int pressTimer;
    private static int lastScore;
    private static int entryIndex;
    private static short[] sineTable;
    private static int[] overlayData;
    private static int progressOffset;
    private static short[] creditLines;
    private static int creditsDuration;
    private static int[] particleData;
    private static int[] timers;
    private static int callbackIndex;
    private static int elapsedA;
    private static boolean boardReady;
    private static int[] particles;
    private static int[] gameState;
    private static int score;
    private static int targetScore;
    private static int bonusScore;
    private static int[] buildTable;
    private static boolean needsRedraw2;
    private static int selectedLevel;
    private static int difficulty;
    private static int playMode;
    private static String panelTitle;
    private static String panelText;
    private static int[] groupPositions;
    private static int[] nodePositions;
    private static boolean hintShown;
    private static boolean skipSelectionLayer;
    private static int titleWidth;
    private static int panelWidth;
    private static int animTick;
    private static int returnCode;
    private static int[] popupBounds;
    private static int subMode;
    private static int gamePhase;
    private static int[] layout;
    private static int[] scrollOffsets;
    private static int battleState;
    private static String statusText;
    private static int[] cellTable;
    private static int[] cursorPos;
    private static int[] targetPos;
    private static int hoverCell;
    private static int cursorWidth;
    private static int nextWorldIdx;
    private static boolean isSwitching;
    private static int activePopup;
    private static int pageIndex;
    private static int worldCursor;

    private static void render() {
        int screen = peekHistory();
        setClipArea(0, 0, 176, 208);
        if (screen == 0) {
            // Scrolling credits: negative entries are pauses, others are line images.
            clearScreen();
            if (creditsTime < creditsDuration) {
                int lineStart = 0;
                for (int line = 0; line < creditLines.length; line++) {
                    int elapsed = creditsTime - lineStart;
                    short entry = creditLines[line];
                    int amplitude = 208;
                    if (entry < 0) {
                        lineStart += pauseDuration(entry);
                    } else {
                        if (elapsed >= 0 && elapsed < 2250) {
                            int offset = 0;
                            // Entry phase: the first 400 ms eases the line in from below, then 250
                            // ms of damped bounce whose amplitude falls from 6 to 3 pixels.
                            if (elapsed < 650) {
                                if (elapsed < 400) {
                                    offset = easeValue(-4096 + (elapsed << 12) / 400, 0, 1024, 256);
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
                                offset = easeValue((elapsed << 12) / 400, 2048, 0, 128);
                            }
                            // The offset is a 12-bit fixed-point fraction scaled by the amplitude;
                            // with the default amplitude of 208, an offset of -4096 puts the line
                            // one screen height above centre.
                            int y = 104 + (amplitude * offset >> 12);
                            // Entries with the top bit set take their slot in the timing but draw
                            // nothing.
                            if ((entry & 0x8000) == 0) {
                                drawFrame(entry, 88, y, 3, 0);
                                if (popups[6] > -1) {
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
                instance.keyPressed(keyTable[18] - 50);
            }
        } else {
            if (screen == 2005) {
                // Level map: five groups of ten levels arranged on rings.
                int originX = -(scrollOffsets[0] >> 12) + 325;
                int originY = -(scrollOffsets[1] >> 12) + 104 + layout[0];
                int slide = timerValue(200, 3);
                int bgX = originX - 325;
                int bgY = originY - 104;
                graphics.setColor(4595203);
                if (bgX > 0) {
                    graphics.fillRect(0, bgY, bgX, 208 - bgY);
                }
                if (bgY > layout[0]) {
                    graphics.fillRect(0, layout[0], 176, layout[0] - bgY + 1);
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
                int stateIndex = progressOffset;
                int selectedGroup = selectedLevel / 10;
                int lastLevel = lastUnlockedLevel();
                int groupIndex = 0;
                int nodeBase = 0;
                for (int group = 0; group < 5; group++) {
                    // A group is unlocked when its index is at most the group of the last unlocked
                    // level, e.g. last level 23 unlocks groups 0 to 2.
                    boolean unlocked = group <= lastLevel / 10;
                    int groupX = originX + (groupPositions[groupIndex] >> 12);
                    int groupY = originY + (groupPositions[groupIndex + 2] >> 12);
                    boolean selected = group == selectedGroup;
                    boolean plain = skipSelectionLayer || !selected;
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
                                int angle = nodePositions[node];
                                int radius = nodePositions[node + 2] >> 12;
                                // Adding 128 to the sine index gives a quarter-turn offset,
                                // turning the sine table into cosine for the horizontal
                                // coordinate.
                                int nodeX = centerX + (sineTable[(angle >> 3) + 128 & 0x1ff] * radius >> 12);
                                int nodeY = centerY + (sineTable[angle >> 3 & 0x1ff] * radius >> 12);
                                // Nodes above the ring centre count as behind it and nodes at or
                                // below it as in front.
                                if (nodeY < centerY && drawBack || nodeY >= centerY && drawFront) {
                                    byte levelState = levelStates[state];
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
                if (activePopup == -1 && selectedUnlocked) {
                    int base = selectedGroup << 2;
                    int markerY = originY + (groupPositions[base + 2] >> 12) + 45 + groupOffsetY(selectedGroup) - 4;
                    int markerX = originX + (groupPositions[base] >> 12) - 1;
                    // The sine term lies in -4096..4096, so the bounce ranges from 0 to 2 pixels.
                    int bounce = 4096 + sineTable[animTick >> 3 & 0x1ff] << 1 >> 12;
                    drawFrame(1699, markerX, markerY - bounce, 33, 0);
                    if (!hintShown && levelType(selectedLevel) == 1) {
                        drawFrame(1700, markerX, markerY + (bounce >> 1), 17, 0);
                    }
                }
                drawPanel(16, 176 - panelWidth >> 1, -slide, panelWidth, slide + layout[0]);
                int textX = 176 - titleWidth >> 1;
                drawString(7, panelTitle, textX, 0, 20);
                int titleHeight = getFontHeight(7);
                drawWrappedString(4, panelText, textX, titleHeight, 176, 0, false);
                if (activePopup == -1 && popups[6] <= -1) {
                    int arrowY = layout[0] + (208 - getFontHeight(4) - layout[0] >> 1);
                    if (selectedLevel > 0) {
                        drawFrame(4, 9, arrowY, 3, 3);
                    }
                    // The right arrow shows while there is a further unlocked level or another
                    // group to move to, even if that group is locked.
                    if (selectedLevel < lastLevel || selectedLevel / 10 < 4) {
                        drawFrame(4, 167, arrowY, 3, 1);
                    }
                }
            } else if (peekHistory() >= 2031 && peekHistory() <= 2034) {
                if (subMode == 0) {
                    paintBoard();
                } else if (subMode == 1) {
                    drawGrid(56 + (layout[7] >> 2 >> 12));
                    int markerX = layout[5] >> 12;
                    int markerY = layout[2] + (layout[7] >> 12);
                    if (gameState[4] > 0) {
                        markerX = particles[0] >> 12;
                        markerY = particles[2] >> 12;
                    }
                    drawFrame(1685, markerX, markerY + 10, 3, 0);
                    // The particle array is read in 9-int records (x, y and z at 0, 2 and 4, life
                    // at 6); 792 covers 88 records. Only records with positive life are drawn.
                    for (int p = 0; p < 792; p += 9) {
                        int life = particles[p + 6];
                        if (life > 0) {
                            drawCard(1621, life, particles[p] >> 12, particles[p + 2] >> 12, particles[p + 4] >> 12);
                        }
                    }
                    if (peekHistory() == 2032) {
                        if (!needsRedraw2) {
                            int fontHeight = getFontHeight(3);
                            drawString(3, buildLabel((score + bonusScore) * 10), 176 - (fontHeight >> 2), fontHeight >> 3, 24);
                        }
                        drawBoard(3, 201, gameState[14], gameState[15], score, targetScore, 36);
                    }
                } else {
                    fillGradient(0, 0, 176, 69, 3950416, 1382684, 52);
                    graphics.setColor(1382684);
                    graphics.fillRect(0, 69, 176, 139);
                }
            } else if (screen == 2042) {
                drawTiled(1000, 1001, 0, 0, 176, 208);
            } else if (screen == 2035) {
                clearScreen();
                drawString(7, labels[72], 88, 69 - getFontHeight(7), 17);
                drawString(6, labels[33 + subMode], 88, 5, 17);
                drawPanel(5, 44, 69, 88, 69);
                drawString(6, "" + (pageIndex + 1) + " / " + (storedValue(subMode + 43) + 1), 88, 97, 17);
                if (pageIndex > 0) {
                    drawFrame(4, 44, 104, 10, 3);
                }
                if (pageIndex < lastPage(subMode)) {
                    drawFrame(4, 132, 104, 6, 1);
                }
            } else if (screen == 2041) {
                drawTiled(1000, 1001, 0, 0, 176, 208);
            } else if (screen == 2002) {
                clearScreen();
                drawWorldEntry();
            } else if (screen == 2043) {
                clearScreen();
            }
            drawOverlay((scrollOffsets[0] >> 12) + 88, (scrollOffsets[1] >> 12) + 104);
        }
        if (screen != 0) {
            drawSoftKeys(softKeyLabel(0, 0), softKeyLabel(0, 1));
        }
    }

    private static void handleInput3(int keyCode) {
        boolean repeat = false;
        lastKeyCode = keyCode;
        // Directions are mapped to -1, 0 or 1 on each axis; a direction key starts a repeat timer
        // so holding it keeps moving.
        pagerX = isKey(keyCode, 131076) ? -1 : isKey(keyCode, 131078) ? 1 : 0;
        pagerY = isKey(keyCode, 131072) ? -1 : isKey(keyCode, 131074) ? 1 : 0;
        pressTimer = 0;
        if (isKey(keyCode, 44)) {
            handleInput(3);
        } else if (isKey(keyCode, 43)) {
            handleInput(4);
        } else if (isKey(keyCode, 131084)) {
            handleInput(1);
        } else if (pagerX != 0 || pagerY != 0) {
            handleInput(2);
            repeat = true;
        }
        if (repeat) {
            pressTimer = timerValue(1000, 1);
        }
    }

    // Actions: 1 select, 2 move, 3 secondary, 4 back, 99 pointer release.
    private static void handleInput(int action) {
        // An open popup gets the first chance at the action; only an unconsumed action reaches the
        // screen handlers below.
        if (popups[6] > -1) {
            boolean consumed;
            if (popups[6] > -1 && popups[6] != 0) {
                if (action == 1 || action == 3 && softKeyAction(0, 0) != -1) {
                    int popupType = popups[6];
                    if (popupType == 1) {
                        int pending = popups[7] >> 16;
                        // The high half of the popup word holds a pending step; finishing that
                        // step takes priority over paging, and step 4 restores the saved scroll
                        // position packed as high and low 16-bit halves.
                        if (pending != 0) {
                            popups[7] = setHigh16(popups[7], 0);
                            pressTimer = 0;
                            if (pending == 4) {
                                setScrollPosition(popups[18] >> 16, (short) popups[18]);
                            }
                        } else if (action == 1 && callbackId < nextKey - 1) {
                            // Page forward to the last line that still fits on screen.
                            int line = callbackId + 1;
                            while (line < worldSize) {
                                if (buildChar[line] - buildChar[callbackId] <= locale && line <= lastVisibleLine) {
                                    line++;
                                    continue;
                                }
                                line--;
                                if (callbackId != line) {
                                    callbackId = line;
                                } else {
                                    callbackId++;
                                }
                                animateTo(500, (buildChar[callbackId] << 10) - valKey);
                                break;
                            }
                            pressTimer = 0;
                        } else {
                            dispatchPopupAction(action);
                        }
                    } else if (popupType == 2) {
                        popups[7] = setLow16(popups[7], 0);
                        pressTimer = 0;
                    }
                    pressTimer = 0;
                    consumed = true;
                } else if (action == 4 && softKeyAction(0, 1) != -1) {
                    dispatchPopupAction(action);
                    consumed = true;
                } else if ((popups[16] & 1) == 1) {
                    pressTimer = 0;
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
        if (!handledByOverlay(action) && !handledByMenu(action)) {
            if (screen == 2012) {
                // While the battle state is 0 to 3, all input on this screen is ignored.
                if (battleState == 3 || battleState == 0 || battleState == 1 || battleState == 2) {
                    return;
                }
                if (action == 2) {
                    moveToNearest(pagerX, pagerY);
                    return;
                }
                if (action == 1) {
                    handleSelection();
                    return;
                }
                if (action == 3) {
                    resetGame();
                    return;
                }
                if (action == 4 && (exitAllowed || !sessionActive)) {
                    pressTimer = 0;
                    reset();
                    paused2 = false;
                    resume();
                    return;
                }
            } else if (screen == 2023) {
                if (action == 2 && popups[6] <= -1) {
                    moveToNearest(pagerX, pagerY);
                    return;
                }
                if (action != 4) {
                    int firstLabel = -1;
                    int secondLabel = -1;
                    if (!isSwitching) {
                        // A pointer release selects a cell only when it was released on a
                        // non-empty cell and the cursor has settled exactly on its target.
                        if (action == 99) {
                            if (hoverCell >= 0 && cellTable[hoverCell] != 0 && cursorPos[0] >> 12 == targetPos[0]
                                    && cursorPos[1] >> 12 == targetPos[1]) {
                                nextWorldIdx = (hoverCell >= 0 ? cellTable[hoverCell + 1] : -1) / 18;
                            } else {
                                nextWorldIdx = -1;
                            }
                        }
                        boolean confirm = action == 1 || action == 3 || action == 99;
                        // A confirm opens the dialog only when no cell is already being confirmed,
                        // so cursorWidth works as the guard against opening it twice.
                        if (confirm && cursorWidth == -1 && nextWorldIdx != -1 && !isSwitching) {
                            cursorWidth = nextWorldIdx * 18;
                            int cell = buildTable[cursorWidth + 1];
                            int variant = buildTable[cursorWidth + 7];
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
                            setPendingAction(cursorWidth, cell, variant + 1);
                            String first = labels[firstLabel];
                            String second = labels[secondLabel];
                            String[] args = {first, second};
                            int item = addMenuItem(0, replacePlaceholders(labels[97], args));
                            popups[item + 13 + 1] = 7;
                            int[] bounds = popupBounds;
                            bounds[0] = 62;
                            bounds[1] = 107;
                            bounds[2] = 52;
                            bounds[3] = 22;
                            setItemRange(item, 1, 2, 250, 0, 0);
                            // The popup grows from an inset rectangle toward its full bounds over
                            // 250 ms.
                            int inset = timerValue(200, 2);
                            // Position and size are packed as high/low 16-bit halves.
                            setItemRange(item, 0, 2, 250,
                                    popupBounds[0] + inset << 16 & ~0xffff | popupBounds[1] + inset & 0xffff,
                                    popupBounds[2] - inset * 2 << 16 & ~0xffff | popupBounds[3] - inset * 2 & 0xffff);
                            popups[item + 12] |= 0x8000;
                        }
                    }
                    return;
                }
                if (exitAllowed || !sessionActive) {
                    pressTimer = 0;
                    reset();
                    paused2 = false;
                    resume();
                    return;
                }
            } else {
                if (screen == 2005) {
                    int previousLevel = selectedLevel;
                    int previousGroup = selectedLevel / 10;
                    moveLevelCursor(pagerX, pagerY);
                    // Moving to another group plays a different sound from moving within a group.
                    if (selectedLevel != previousLevel) {
                        if (selectedLevel / 10 != previousGroup) {
                            playSound(19);
                        } else {
                            playSound(2);
                        }
                    }
                    if (action != 1 && action != 3) {
                        if (action == 4) {
                            saveValue(progressOffset + 191, selectedLevel);
                            goBack();
                        }
                    } else {
                        // Levels past the last unlocked one show a locked message instead of
                        // starting.
                        if (selectedLevel <= lastUnlockedLevel()) {
                            saveValue(progressOffset + 191, selectedLevel);
                            // Level types 2 and 3 first show a requirement message rather than
                            // starting straight away.
                            if (levelType(selectedLevel) != 2 && levelType(selectedLevel) != 3) {
                                startLevel(selectedLevel / 10, difficulty, playMode);
                                return;
                            }
                            boolean special = levelType(selectedLevel) == 3;
                            String message;
                            if (difficulty == 0) {
                                message = replaceArg(replaceArg(labels[88], special ? labels[90] : labels[91], 1),
                                        buildLabel(levelRequirement(selectedLevel)), 2);
                            } else {
                                message = replaceArg(labels[89], buildLabel(levelRequirement(selectedLevel)), 2);
                            }
                            int item = addMenuItem(0, message);
                            popups[item + 13 + 1] = 7;
                            return;
                        }
                        if (popups[6] <= -1) {
                            int item = addMenuItem(0, labels[82]);
                            popups[item + 15] = 1;
                            return;
                        }
                    }
                    return;
                }
                if (screen == 2013) {
                    if (action == 4) {
                        closeDialog();
                        return;
                    }
                } else {
                    if (screen == 2002) {
                        if (action == 2) {
                            int direction = pagerX;
                            int target;
                            // The world cursor is clamped to 0..1, and it scrolls only when it
                            // actually changes and no second-layer popup is open.
                            if (popups[25] <= -1 && (target = clamp(worldCursor + direction, 0, 1)) != worldCursor) {
                                worldCursor = target;
                                scrollWorld(direction);
                            }
                        }
                        return;
                    }
                    if (screen == 2035) {
                        if (action == 2) {
                            int direction = pagerX;
                            if (direction < 0 && pageIndex > 0) {
                                pageIndex--;
                            }
                            int last = lastPage(subMode);
                            if (direction > 0 && pageIndex < last) {
                                pageIndex++;
                            }
                            return;
                        }
                        if (action != 1 && action != 3) {
                            if (action == 4 && popups[6] <= -1) {
                                returnCode = 9;
                                goBack();
                                return;
                            }
                        } else if (popups[6] <= -1) {
                            confirmPauseMenu();
                            return;
                        }
                    } else if (screen == 2041) {
                        if (action == 2) {
                            moveSelection(pagerX);
                            return;
                        }
                        if (action == 4) {
                            goBack();
                            return;
                        }
                    } else if (screen == 2032) {
                        if (popups[6] > -1 || popups[25] > -1) {
                            dismissPopups();
                        }
                        if (gamePhase == 7) {
                            if (subMode == 0) {
                                if (action == 2) {
                                    int direction = pagerX;
                                    boolean moved = false;
                                    if (direction > 0 && callbackIndex < 2) {
                                        callbackIndex++;
                                        moved = true;
                                    } else if (direction < 0 && callbackIndex > 0) {
                                        callbackIndex--;
                                        moved = true;
                                    }
                                    if (moved && elapsedA > 0) {
                                        int sprite = findSpriteIndex(elapsedA);
                                        // Places the sprite over the chosen one of three columns:
                                        // the column width is min(79, 58) and the gaps are what
                                        // remains of the 176-pixel screen width split four ways.
                                        particleData[sprite + 3] = max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1)
                                                + callbackIndex * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58));
                                        particleData[sprite + 4] = stackY(callbackIndex) - 14;
                                    }
                                    showHint();
                                    layoutSprites(false);
                                    return;
                                }
                                if (action == 1 || action == 3) {
                                    confirmSlot();
                                    return;
                                }
                                if (action == 4 && (exitAllowed || !sessionActive)) {
                                    pressTimer = 0;
                                    reset();
                                    paused2 = false;
                                    resume();
                                    return;
                                }
                            } else if (subMode == 1) {
                                if (action != 4) {
                                    scheduleMove();
                                    return;
                                }
                                if (exitAllowed || !sessionActive) {
                                    pressTimer = 0;
                                    reset();
                                    paused2 = false;
                                    resume();
                                    return;
                                }
                            } else if (subMode == 2) {
                                if (action == 2) {
                                    moveToNearest(pagerX, pagerY);
                                    handleKey(action, pagerY);
                                    return;
                                }
                                if (action == 1 || action == 3) {
                                    handleKey(action, 0);
                                    return;
                                }
                                if (action == 4 && (exitAllowed || !sessionActive)) {
                                    pressTimer = 0;
                                    reset();
                                    paused2 = false;
                                    resume();
                                    return;
                                }
                            }
                        }
                    } else if (screen == 2042 && action == 4) {
                        goBack();
                    }
                }
            }
        }
    }

    private static void resetTouch() {
        // Setting both to -1 marks that no touch is in progress.
        lastScore = -1;
        entryIndex = -1;
    }

    private static void resetInput() {
        lastKeyCode = -1;
        pagerX = 0;
        pagerY = 0;
        pressTimer = 0;
    }
}
