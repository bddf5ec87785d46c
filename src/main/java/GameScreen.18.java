import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] colorTable;
    private static int frameCounter;
    private static int lastTick;

    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int chunkLength;

    private static int tick = 0;
    private static int levelIndex = 0;
    private static int frameCount = 0;

    private static int colorIndex;
    private static int selectedIndex = -1;

    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int lives2;
    private static int currentTime;
    private static int scrollOffset;
    private static int baseTime;
    private static int averageDelta;
    private static int animTimer;
    private static byte[] configData2;
    private static short[] flags;
    private static boolean paused4;
    private static boolean musicOn;
    private static String[] labels = new String[526];
    private static int[] cooldowns = new int[20];
    private static boolean[] flags3 = new boolean[20];

    private static Graphics graphics;
    private static boolean paused5;
    private static int menuIndex;
    private static boolean dirty2;
    private static boolean inMenu;
    private static boolean dirty3;
    private static int[] slots = new int[5];
    private static int[] bonusBuffer = new int[8];
    private static int menuIndex2;
    private static int lives;
    private static int coins;
    private static int difficulty;
    private static int activeIcon;
    private static boolean active;
    private static int boundsRight;
    private static int animStep;
    private static int[] drawOrder;
    private static int animFrame2;
    private static int cameraRangeA;
    private static int animFrame3;
    private static int scrollPos;
    private static int animLimit;
    private static int barX;
    private static String currentText;
    private static int camY;
    private static int arrowX;
    private static int arrowY;
    private static int arrowW;
    private static int arrowH;
    private static int bestScore2;
    private static int activeScreenArg;
    private static boolean isTouching;
    private static boolean exitRequested;
    private static int elapsed;
    private static int[] itemData;
    private static int animFrame4;
    private static int activeSlot;
    private static int activeSlotValue;
    private static int elapsedTicks;
    private static int[] effectQueue;
    private static int indexOffset;
    private static int[] boardGrid;
    private static int[] codeLengths;
    private static int[] distances;
    private static boolean hasTarget;
    private static int counterB;
    private static int[] cursorPos2;
    private static int coinValue;
    private static int currentIndex;
    private static boolean adMode;
    private static int scrollX;
    private static int panX;
    private static int panY;
    private static int panTargetX;
    private static int panTargetY;
    private static byte introState;
    private static int[] lengths;
    private static byte[] dataBuffer;
    private static int[] splashVy;
    private static boolean animating2;
    private static int bestScore4;
    private static int[] enemyX;
    private static int[] enemyY;
    private static boolean anyChanged;
    private static boolean rightChanged;
    private static int curPosition;
    private static int prevPosition;
    private static int[] slotData;
    private static int activeBar;
    private static boolean hasSave;
    private static int mode;
    private static boolean autoPlay;
    private static int[] offsets;
    private static int[] gemY;
    private static boolean flagAM;
    private static int stageIndex;
    private static int lastScore;
    private static int remainingTime;
    private static boolean bonusShown;
    private static int baseX;
    private static int bufferCount;

    private static int panelOffsetX;

    private static int panelOffsetY;
    private static int slideOffset;
    private static int rollSpeed;
    private static int bonusTime;

    private static int focusCell;
    private static int focusIndex2;
    private static int hoverCell;
    private static int chosenLevel;
    private static int activeAction;
    private static int actionPhase;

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
                int length = enemyY.length;
                boolean saved = false;
                anyChanged = saved;
                rightChanged = saved;

                // enemyY holds (current, target) pairs, so the stride is 2 and the length is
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

                    enemyY[index] = clampMove(enemyY[index], enemyY[index + 1],
                            limitA, limitB);
                    // A pair still counts as changed while current differs from target after this
                    // frame's step. rightChanged only tracks the second pair of each group.
                    boolean changed =  enemyY[index] != enemyY[index + 1];
                    rightChanged |= isHalf != 0 && changed;
                    anyChanged |= changed;

                }

                int length1 = enemyX.length;

                // enemyX is also (current, target) pairs, eased with fixed limits for every pair.
                for (int index = 0; index < length1; index += 2) {
                    enemyX[index] = clampMove(enemyX[index], enemyX[index + 1],
                            256, 1024);
                }

                // The target is elapsed shifted left by 2. When curPosition already equals the
                // previous target, it snaps straight to the new target. That keeps a resting value
                // from trailing behind; only a position still in motion is eased towards the new
                // target.
                int target = elapsed << 2;
                if (curPosition == prevPosition) {
                    curPosition = target;
                }

                prevPosition = target;
                curPosition = clampMove(curPosition, prevPosition, 256, 16);
                break;
            }
            case 2012:

                moveCamera();

                // Both panel offsets are kept in whole pixels but eased in 20.12 fixed point: they
                // are shifted left by 12 before clampMove and right by 12 after. Shift binds
                // looser than +, so the target is (baseX + bufferCount) << 12.
                newDeltaX = clampMove(panelOffsetX << 12, baseX + bufferCount << 12,
                        1024, 4096);
                panelOffsetX = newDeltaX >> 12;
                newDeltaX = clampMove(panelOffsetY << 12, bonusTime << 12,
                        1024, 4096);
                panelOffsetY = newDeltaX >> 12;
                break;
            case 2013:
                // slotData holds 5 records of 7 ints, and int 6 of each is eased. The record at
                // index activeBar slides towards -16384 unless it is record 0. Every other record
                // returns to 0 at a faster limit.
                for (int index = 0; index < 35; index += 7) {
                    if (index / 7 == activeBar && index != 0) {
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
                    scrollX = clampMove(scrollX, coinValue << 12,
                            512, 8192);
                    // The cursor's x target is a column layout on a 176-wide screen with a fixed
                    // cell width: gap = max(0, 176 - 3*58) >> 2 = 0, so x = 0 + 29 + counterB * (0
                    // + 58). For example, counterB = 2 gives x = 145.
                    moveTowards(cursorPos2,
                            max(0, 176 - 3 * min(79, 58) >> 2)
                                    + (min(79, 58) >> 1)
                                    + counterB
                                    * (max(0, 176 - 3 * min(79, 58) >> 2)
                                    + min(79, 58)),
                            stackY(counterB) - 14, 512, 8192);
                    if (hasTarget) {
                        // introState drives the intro pan. While it is positive the pan eases
                        // towards (panTargetX, panTargetY). Reaching the target in whole pixels
                        // moves it to 2. State 2 then retargets every tile and the pan, and
                        // reaching that second target moves it to 3 and clears hasTarget.
                        if (introState > 0) {
                            panX = clampMove(panX, panTargetX << 12,
                                    512, 8192);
                            panY = clampMove(panY, panTargetY << 12,
                                    512, 8192);
                            if (panTargetX == panX >> 12 && panTargetY == panY >> 12) {
                                introState = 2;
                            }
                        }

                        if (introState == 2) {
                            panTargetX = 204;
                            panTargetY = 208 - getFontHeight(4) - 29;

                            // The loop bound uses <=, so lengths[currentIndex] + 1 cells starting
                            // at boardGrid[24] are checked. Each non-empty cell gets its sprite's
                            // x target (field 3) set to the pan target column.
                            for (int i = 0; i <= lengths[currentIndex]; i++) {
                                if (boardGrid[i + 24] > 0) {
                                    int slot = findSpriteIndex(
                                            boardGrid[i + 24]);
                                    codeLengths[slot + 3] = 204;
                                }
                            }

                            if (panTargetX == panX >> 12 && panTargetY == panY >> 12) {
                                introState = 3;
                                hasTarget = false;
                            }
                        }
                    }

                    boolean allSettled = true;

                    // codeLengths is 36 records of 6 ints: x and y in 20.12 fixed point (fields 0
                    // and 1), an active flag (field 2), and whole-pixel target x and y (fields 3
                    // and 4). Only active records move. The check compares whole pixels, so
                    // sub-pixel remainders still count as settled.
                    for (int index = 0; index < 216; index += 6) {
                        if (codeLengths[index + 2] != 0) {
                            codeLengths[index] = clampMove(
                                    codeLengths[index], codeLengths[index + 3]
                                            << 12,
                                    512, 8192);
                            codeLengths[index + 1] = clampMove(
                                    codeLengths[index + 1],
                                    codeLengths[index + 4] << 12,
                                    512, 8192);
                            if (codeLengths[index] >> 12 != codeLengths[index
                                    + 3]
                                    || codeLengths[index + 1] >> 12 != codeLengths[index
                                    + 4]) {
                                allSettled = false;
                            }
                        }
                    }

                    // adMode latches. Once every active record settles it stays true, and nothing
                    // here clears it.
                    if (adMode || allSettled) {
                        adMode = true;
                    }
                } else if (mode == 1) {
                    updateViewport();
                }
                break;
            }
        }

        // Two offsets ease towards gemY, fast while flagAM is set. Line 287 clears flagAM only
        // after both have arrived, so the fast mode lasts for exactly one trip.
        int offMax = flagAM ? 1024 : 256;
        int offMin = flagAM ? 256 : 64;
        boolean same = true;

        for (int i = 0; i < 2; i++) {
            offsets[i] = clampMove(offsets[i], gemY[i], offMax, offMin);
            same &= offsets[i] == gemY[i];
        }

        flagAM &= !same;
        int phase = peekHistory();
        if (animating2) {
            if(bestScore4 != 1){
                // Scores 3 to 9 roll the speed down to 0, and other scores roll it up to 1.0 (1 <<
                // 12). This is skipped entirely when bestScore4 is 1.
                if (lastScore >= 3 && lastScore <= 9) {
                    rollSpeed = clampMove(rollSpeed, 0, 256, 256);
                } else {
                    rollSpeed = clampMove(rollSpeed, 1 << 12, 256, 256);
                }
            }

        }


        if (phase == 2012) {
            // Inside this phase == 2012 block the tests phase != 2021 and != 2022 are always true.
            // The slide panel eases back to 0 only while no hide condition from line 308 applies.
            if (remainingTime > -2000 && lastScore != 0 && lastScore != 9
                    && lastScore != 8 && lastScore != 2 && phase != 2021 && phase != 2022 && !bonusShown) {
                slideOffset = clampMove(slideOffset, 0, 256, 512);
            }
        }

        // The condition parses as 2013, or 2012 with a hide reason, or 2021, or 2022. In each of
        // these cases the panel slides off to the left by sprite 1324's width, in fixed point.
        if (phase == 2013 || phase == 2012 && remainingTime <= -1000 || phase == 2012 && lastScore == 0
                || phase == 2012 && lastScore == 8 || phase == 2012 && bonusShown || phase == 2021 || phase == 2022) {
            slideOffset = clampMove(slideOffset, -widthOf(1324) << 12, 256, 512);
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
                if (paused4) {
                    drawBars();
                    if (difficulty == 1 && !dirty3) {


                        int diff = currentTime - animFrame4;
                        int step = 2;
                        int margin = getLayoutSize(200, 2);
                        // The highlight box grows by the margin on every side, so width and height
                        // each gain 2 * margin.
                        drawHighlight(arrowX - margin, arrowY - margin,
                                arrowW + (margin << 1), arrowH + (margin << 1),
                                1, step | 0x8000, 0, 0, diff, 0, 0);
                    }
                }
            } else if (id == 1002) {
                if (slots[menuIndex2] != 0) {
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
                if((hasSlot = slots[menuIndex2] != 0 ? 1 : 0) == 0){
                    baseY = 11;
                    rowH = 20;
                } else {
                    baseY = 88;
                    rowH = 17;
                }

                int shift = left;
                int want = id;

                int count = coins;
                int pos = 0;
                int idx = 0;

                int found;
                // The row's visible position is the count of earlier entries in bonusBuffer whose
                // state field (flags record field 2) is not 2, so hidden entries do not leave
                // gaps. found is -1 when id is not among the first coins entries.
                while (true) {
                    if (idx >= count) {
                        found = -1;
                        break;
                    }

                    int entry = bonusBuffer[idx];

                    if (flags[3259 + ((entry << 2) + 2)] != 2) {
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
                    if ((barLen = clamp(currentTime - animFrame4, base, slide))
                            < slide) {
                        baseY += 176 * (slide - barLen) / (slide - base);
                        shift = left + 1;
                        dirty2 = false;
                    }
                }

                // The flags record for an id starts at 3259 + id*4, with field 0 as the type,
                // field 1 as a config index, field 2 as the state and field 3 as a label index.
                // Type 4 fills placeholder 2 with one of two labels chosen from a config byte.
                // Type 5 leaves it empty, because a meter is drawn there instead.
                String text = labels[flags[3259 + ((id << 2) + 3)]];
                if (flags[3259
                        + (id << 2)] == 4) {
                    String inner;
                    text = replacePlaceholder(
                            inner = replacePlaceholder(labels[30], text, 1),
                            configData2[flags[3259
                                    + ((id << 2)
                                    + 1)]] == 1
                                    ? labels[9] : labels[10],
                            2);
                } else if (flags[3259 + (id << 2)] == 5) {
                    String inner;
                    text = replacePlaceholder(
                            inner = replacePlaceholder(labels[30], text, 1), "",
                            2);
                }

                int margin = getLayoutSize(300, left);
                // Only the row at cursor position lives gets the backing panel. The extra 44
                // matches the meter width drawn at line 460.
                if (id == bonusBuffer[lives]) {
                    int textW = textWidth(7, text);
                    int extra = 0;
                    if (flags[3259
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
                    if (refreshCursor2() >= 16) {
                        baseY += 14;
                    }

                    if (hasSlot == 0) {
                        if (bonusBuffer[lives] != activeSlot) {
                            refreshCursor();
                        }

                        // After the selection changes, the selected row's text eases right by half
                        // a font height over 250 ms.
                        int barLen = clamp(currentTime - activeSlotValue, 0,
                                250);
                        baseY += (getFontHeight(
                                7) >> 1) * barLen / 250;
                    }
                }

                // Subtraction binds tighter than the shift, so this is (margin - fontHeight) >> 1,
                // which centres the text vertically in the row.
                int top = y + (margin - getFontHeight(
                        7) >> 1);
                if (flags[3259 + (id << 2)] == 5) {
                    int textY = baseY - 22;
                    drawText(7, text, textY, top, rowH);
                    drawMeter(textY + (textWidth(7, text) >> 1), top, 44,
                            getFontHeight(7), configData2[1]);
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
                                    == 2023 && idx == focusIndex2 * 18) {
                                // The focused node blinks, switching every 500 ms.
                                highlight = 1 == elapsedTicks / 500 % 2;
                            }

                            drawNode(idx, x, y, true, false, highlight, true);
                        }

                        if (peekHistory() == 2023) {
                            int found = -1;

                            // splashVy is read in records of 18. Field 1 is a used flag, field 8
                            // is a state, fields 5 and 6 are x and y, and field 7 is a frame
                            // offset. Only the first locked record in state 0 is drawn, and it is
                            // drawn again for each record that matches the outer test.
                            for (int i = 0; i < 216; i += 18) {
                                if (splashVy[i + 1] == 1
                                        && splashVy[i + 8] == 1) {
                                    for (int j = 0; j < 216; j += 18) {
                                        if (splashVy[j + 1] == 1
                                                && splashVy[j + 8] == 0
                                                && isCellLocked(j)) {
                                            found = j;
                                            break;
                                        }
                                    }

                                    if (found != -1) {
                                        int sx = splashVy[found + 5] + (88
                                                + (offsets[0] >> 12));
                                        int sy = splashVy[found + 6] + (104
                                                + (offsets[1] >> 12));
                                        drawSprite(
                                                1187 + splashVy[found + 7], sx,
                                                sy, 3, 0);
                                    }
                                }
                            }
                        }
                    } else if (id >= 4217 && id < 4505) {
                        if (mode == 2 && peekHistory() >= 2031
                                && peekHistory() <= 2034) {
                            drawUnitRow(id - 4217, y);
                        } else {
                            if (peekHistory() != 2035) {
                                drawEntity(id - 4217, x, y);
                            }
                        }
                    } else if (id >= 4506 && id < 4794) {
                        if (peekHistory() == 2012 || peekHistory() == 2013) {
                            drawEntityDetails(id - 4506, x, y);
                        }
                    } else if (id >= 4795 && id < 5083) {
                        if (peekHistory() == 2013) {
                            drawEntityDetails(id - 4795, x, y);
                        }
                    } else if (id == 5084) {
                        if (peekHistory() != 2035) {
                            drawCursor(x, y);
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
                            drawNode(idx, splashVy[idx + 5],
                                    splashVy[idx + 6] + 104, true, false, false,
                                    false);
                        }
                    } else if (id == 100002) {
                        int phaseNow;
                        if ((phaseNow = peekHistory()) == 2023 || phaseNow == 2033
                                || phaseNow == 2034
                                || phaseNow >= 2021 && phaseNow <= 2022
                                || (activeAction != -1 && actionPhase > 1 ? 1 : 0) != 0
                                || (chosenLevel != -1 ? 1 : 0) != 0
                                || phaseNow == 2013) {
                            tileBackground(1007);
                        }
                    } else if (id == 100000) {
                        if (peekHistory() == 2023 && hoverCell >= 0) {
                            int sprite;
                            drawFrame(
                                    sprite = 1401
                                            + elapsedTicks / 100 % 4,
                                    splashVy[hoverCell + 5] + x, splashVy[hoverCell + 6] + y,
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
                        hasSave = isColliding();
                        if (peekHistory() >= 2021 && peekHistory() <= 2022) {
                            spawnBonus(peekHistory());
                        }
                    } else if (id == 100005) {
                        if (hasSave) {
                            resumeGame();
                        }
                    } else if (id == 100006) {
                        drawStatsPanel();
                        drawGauge();
                    }
                } else {
                    if (kind == 3000) {
                        if (id == 2) {
                            drawFrame9(5, x, y, width, height);
                        } else if (id == 3) {
                            drawFrame9(16, x, y, width, height);
                        } else if (id >= 4 && id <= 7) {
                            // A pending action forces rA to -1. A value of 0 draws a plain frame,
                            // and any other value draws the numbered frame with a pointer whose
                            // sub-frame and x position depend on rB from -2 to 2.
                            int rA = peekHistory2();
                            if (activeAction != -1) {
                                rA = -1;
                            }

                            if (rA == 0) {
                                drawFrame9(5, x, y, width, height);
                            } else {
                                int idx = id - 4;
                                int frame;
                                drawFrame9(frame = 1085 + idx * 9, x, y, width,
                                        height);
                                if ((itemData[6] != 1 || itemData[7]
                                        >> 16 == 0)
                                        && (itemData[6] != 2 || (short) itemData[7]
                                        == 0)) {
                                    int rB = peekHistory2();
                                    if (activeAction != -1) {
                                        rB = -1;
                                    }

                                    if (rB != 0) {
                                        int sub = 0;
                                        if (rB == -1) {
                                            sub = 4;
                                        } else if (rB == -2) {
                                            sub = 2;
                                        } else if (rB == 2) {
                                            sub = 5;
                                        }

                                        int shiftW = width * (rB + 2) / 4;
                                        int dy;
                                        int yy;
                                        if (abs(rB) == 2) {
                                            int hw;
                                            // When |rB| is 2 the pointer sits on top, and its x is
                                            // capped at width - 17 so the 17-wide sprite stays
                                            // inside the box.
                                            dy = min(
                                                    hw = width * (rB / 2 + 2)
                                                            / 4,
                                                    width - 10 - 7);
                                            yy = y + 2 - heightOf(1121);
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
                        + heightOf(4);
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
        int cx = anchorX(x, w, size);
        int cy2 = adjustForAltFlags(y, h, size);
        int margin;
        int half = (margin = getLayoutSize(200, 3)) >> 2;
        int bodyY = getLayoutSize(100, slots[menuIndex2]);
        setClip(0, bodyY - half, 176, 208 - max(getFontHeight(4), 26) - bodyY
                + (half << 1));
        if (slots[menuIndex2] == 0) {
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
        int left = cy2 - half;
        int top = cx - margin;
        int cornerSize = 16;
        int cw = widthOf(16);
        int ch = heightOf(16);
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
            drawTiled(19, top + cw, left, rightRem, ch);
            drawTiled(21, top + cw, farY - ch, rightRem, ch);
        }

        if (bottomRem > 0) {
            drawTiled(17, top, left + ch, cw, bottomRem);
            drawTiled(23, farX - cw, left + ch, cw, bottomRem);
            if (rightRem > 0) {
                drawTiled(20, top + cw, left + ch, rightRem, bottomRem);
            }
        }

        int labelX;
        if (slots[menuIndex2] == 0) {
            labelX = cx + 14 + 2;
        } else {
            labelX = cx - margin + 2;
        }

        if (getLayoutSize(300, 0)
                >= 16) {
            drawFrame(25, labelX, cy2 + 2, 20, 0);
        }

        setClip(savedX, savedY, savedW, savedH);
    }

    private static void refreshPauseMenu() {
        // A state value of 2 hides the entry, which matches the hidden test in the row layout.
        flags[3365] = (short) (countUnlocked() > 0 ? 0 : 2);
        flags[3369] = (short) (paused5 && (peekHistory() == 2012 && lastScore >= 7 && lastScore < 9
                || peekHistory() == 2032 || peekHistory() == 2031) ? 0 : 2);
        // When not paused, this returns to phase 1000 and resets the menu instead of opening it.
        if (!paused5) {
            int phaseCode = 1000;
            navigate(1000, true);
            resetMenu();
            return;
        }

        inMenu = true;
        exitRequested = true;
    }

    private static void setPhase(int level, int kind, int arg) {
        releaseStage(16);
        reset2();
        autoPlay = false;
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

    private static void drawSlot(int row, int kind, int col, int px, int py) {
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

        updateSlot(slotA, px, py);
        // Slots after this one unlock only when this slot's count reaches 2. A count of 0 advances
        // the slot, and a count of 1 writes its index instead.
        if (getSlotCount(slotA) >= 2) {
            int state;
            if (idxA > 0) {
                if ((state = getSlotCount(idxA)) == 0) {
                    advanceStage(idxA);
                } else if (state == 1) {
                    writeByte(indexOffset + 191, idxA);
                }
            }

            if (idxB > 0 && getSlotCount(idxB) == 0) {
                writeByte(indexOffset + 193, idxB + 1);
            }
        }
    }

    private static void registerEvents() {
        initTables();
        // The second argument is the node's draw order. The ids match the 100000-series cases in
        // dispatchEvent, so this ordering fixes which layer draws over which.
        insertNode(newImageNode(100000, 0, 0), 155000);
        insertNode(newImageNode(100001, 0, 0), 149999);
        insertNode(newImageNode(100002, 0, 0), 150000);
        insertNode(newImageNode(100003, 0, 0), 199999);
        insertNode(newImageNode(100004, 0, 0), 200000);
        insertNode(newImageNode(100005, 0, 0), 201000);
        insertNode(newImageNode(100006, 0, 0), 201001);
    }
}
