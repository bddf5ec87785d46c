import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[]   colorTable;
    private static int     frameCounter;
    private static int     lastTick;
    private static byte[]  iendTag =
            "IEND".getBytes();
    private static byte[]  idatTag =
            "IDAT".getBytes();
    private static byte[]  readBuffer = new byte[4096];
    private static byte[]  imageBuffer =
            new byte[273786];
    private static int     chunkLength;
    private static byte[]  frameBufferB =
            new byte[273786];
    private static int     tick = 0;
    private static int     levelIndex = 0;
    private static int     lastKey = -1;
    private static int     currentScreen = -1;
    private static int     clipX;
    private static int     clipY;
    private static int     lives2;
    private static int     cursorRow2;
    private static int     scrollOffset;
    private static int     cursorX2;
    private static int     auxTimer;
    private static int     auxState;
    private static String[] labels =
            new String[526];
    private static boolean[] flags2 =
            new boolean[110];
    private static Graphics graphics;
    private static boolean paused5;
    private static boolean finished;
    private static Object  lock =
            new Object();
    private static int[]   slots    = new int[5];
    private static int     menuIndex2;
    private static int     dialogCounter;
    private static Sprite2[] menuItems;
    private static int     fadeAlpha;
    private static int     fadeTarget;
    private static int     bossTimer;
    private static int     xOffset;
    private static boolean actionTaken;
    private static int     yOffset;
    private static int     boundsRight;
    private static int     energy;
    private static int     cameraRangeB;
    private static int     cameraRangeA;
    private static int     bulletCount2;
    private static int     ammo;
    private static int     scrollSpeed;
    private static int     scrollTarget;
    private static int     blinkTimer;
    private static short[] commandQueue =
            new short[300];
    private static int     animFrame;
    private static int     cashAmount;
    private static int     fade;
    private static int     fadeStep;
    private static int[]   jumpIndex;
    private static int     elapsed;
    private static int[]   itemData;
    private static int     elapsedTicks;
    private static int     flagBits;
    private static int[]   effectQueue;
    private static boolean soundOn;
    private static int     indexOffset;
    private static int     lastKey2;
    private static byte[]  pathBytes;
    private static int[]   layoutSizes;
    private static boolean hasTarget;
    private static boolean blocked;
    private static boolean dirty;
    private static boolean boughtFlag;
    private static boolean redrawFlag;
    private static int[]   actorList;
    private static int[]   activeSlots;
    private static int[]   buildTable;
    private static int     currentLevel2;
    private static int     levelCount;
    private static int     enemyCount2;
    private static int     fieldPos;
    private static int[]   enemyTable;
    private static int     enemyTotal;
    private static int[]   levelUnitTypes;
    private static int[]   cellTypes;
    private static int[]   mapFlags;
    private static int[]   mapCost;
    private static int[]   levelSpawnCount;
    private static int[]   animFrames;
    private static int[]   animTimers;
    private static int[]   levelUnitTotals;
    private static int     pathIndex;
    private static int[]   costTable;
    private static int[]   chanceTable;
    private static int     spawnTimerAcc;
    private static int     nextSpawnTime;
    private static int     scoreBonus;
    private static int     cursorRow;
    private static boolean hasSelection;
    private static int     finishTimer;
    private static int     colCursor;
    private static int     cameraX;
    private static int     cameraY;
    private static String  currentText2;
    private static int     difficulty2;
    private static boolean animating2;
    private static int     cellIndex;
    private static int     bestScore4;
    private static int     cellSub;
    private static String  dialogText;
    private static String  labelB;
    private static short[] angleTable2;
    private static int     hudLeft;
    private static int     hudRight;
    private static int[]   bulletX;
    private static int[]   bulletSpeed;
    private static int     mode;
    private static boolean exitRequested2;
    private static boolean flagAk;
    private static int[]   cameraOffsets;
    private static int     lastScore;
    private static int     remainingTime;
    private static byte    dirY2;
    private static int[]   cursorPos;
    private static byte    dirX2;
    private static int[]   itemSlots;
    private static short[] atlasIndex;
    private static int[]   atlasOffsets;
    private static int[]   pathCells;
    private static int     entryIndex;
    private static short[] frameTable;

    /**
     * Moves the enemies along their lanes, resolves hits and arrivals,
     * spawns new units and advances to the next level once all units
     * of the current level are done.
     */
    private static void updateWorld(int delta) {
        cameraX = easeValue(cameraX, cameraY << 12, 256, 256);
        // Entries are 7 ints each, so the loop walks enemyTable in steps of 7 up to 7 *
        // enemyTotal; index 4 holds the state, 5 the lane, 2 the start x and 6 the start tick.
        for (int slot = 0; slot < 7 * enemyTotal; slot += 7) {
            boolean arrived;
            // A state of 999999 marks an entry moving right toward x 132; every other state moves
            // left toward x -15.
            if (enemyTable[slot + 4] != 999999) {
                // The position is interpolated over 1000 ticks from the start x to -15, then
                // shifted into 20.12 fixed point so later code can read the pixel x with >> 12.
                enemyTable[slot] = lerp(enemyTable[slot + 2], -15, elapsedTicks - enemyTable[slot + 6], 1000);
                enemyTable[slot] = enemyTable[slot] << 12;
                // A left-moving entry counts as arrived once its pixel x drops below zero.
                arrived = enemyTable[slot] >> 12 < 0;
                boolean hit = false;
                if (enemyTable[slot + 4] != 0) {
                    int lane = enemyTable[slot + 5];
                    int maxScan = 0;   // largest progress ratio so far
                    int targetK = -1;  // unit slot with that ratio
                    // Unit slots are 24 ints each and 12 of them fill 288 ints; j / 24 % 3 gives
                    // the lane, so each lane owns four slots.
                    for (int j = 0; j < 288; j += 24) {
                        if (activeSlots[j] != -1 && activeSlots[j] != -2 && lane == j / 24 % 3) {
                            // Progress is a 20.12 ratio of elapsed to total lane time; with index
                            // 6 at 500 and index 5 at 2000 it is 1024, which is a quarter of 4096.
                            int dist = (activeSlots[j + 6] << 12) / activeSlots[j + 5];
                            // Only walking units, state 2, can be hit, and the one furthest along
                            // its lane wins.
                            if (maxScan < dist && activeSlots[j] == 2) {
                                targetK = j;
                                maxScan = dist;
                            }
                        }
                    }
                    if (targetK != -1) {
                        // Scales the target's progress ratio onto the 118 pixel lane width; a
                        // ratio of 2048 gives x 59.
                        int x2 = (activeSlots[targetK + 6] << 12) / activeSlots[targetK + 5] * 118 >> 12;
                        if (enemyTable[slot] >> 12 <= x2) {
                            // State 5 sends the unit backwards, and index 13 holds how far it
                            // still has to retreat before it may walk again.
                            activeSlots[targetK] = 5;
                            activeSlots[targetK + 13] = activeSlots[targetK + 5] / costTable[currentLevel2];
                            spawnParticles(x2 - 88, (enemyTable[slot + 1] >> 12) - 104, 10000 + (2 - enemyTable[slot + 5] + 1) * 10, 7, 7, 0, 0, 0);
                            // A projectile that hits is marked -2 and removed in the pass below,
                            // so it never counts as arrived.
                            enemyTable[slot + 4] = -2;
                            playSound(17, 1, 1);
                            hit = true;
                        }
                    }
                }
                if (hit) {
                    setPositions(0, 1);
                    arrived = false;
                }
            } else {
                // Right-moving entries take 4000 ticks to cross the full 118 pixels, scaled by the
                // distance left; starting at x 14 gives 4000 * 118 / 118 = 4000.
                int remaining = 4000 * (132 - enemyTable[slot + 2]) / 118;
                enemyTable[slot] = lerp(enemyTable[slot + 2], 132, elapsedTicks - enemyTable[slot + 6], remaining);
                enemyTable[slot] = enemyTable[slot] << 12;
                arrived = abs((enemyTable[slot] >> 12) - 132) < 7;
                // An item that passes x 118 in the cursor's row is collected: it scores 5, and its
                // state is set to 0 so it is neither treated as an arrival nor removed here.
                if (enemyTable[slot + 4] == 999999 && enemyTable[slot] >> 12 > 118 && cursorRow == enemyTable[slot + 5]) {
                    enemyTable[slot + 4] = -2;
                    enemyTable[slot + 4] = 0;
                    scoreBonus += 5;
                    playSound(16, 1, 1);
                    arrived = false;
                }
            }
            int state = enemyTable[slot + 4];
            // An arrival ends the round: a right-moving entry also queues an effect at its packed
            // x/y, and any positive state shows message 2 and raises hasSelection.
            if (arrived) {
                if (state == 999999) {
                    playSound(18, 1, 1);
                    int posY = enemyPosY(slot);
                    insertNode(newNode(11, 500, enemyTable[slot] >> 12 << 16 & ~0xffff | posY >> 12 & 0xffff, 0, 0),
                            10000 + (enemyTable[slot + 5] + 1) * 10);
                    showMessage(2);
                    hasSelection = true;
                }
                if (state != 999999 && state > 0) {
                    showMessage(2);
                    playSound(18, 1, 1);
                    hasSelection = true;
                }
                enemyTable[slot + 4] = -2; // mark for removal
            }
        }
        // Release the entries marked for removal
        for (int slot = 0; slot < 7 * enemyTotal; slot += 7) {
            if (enemyTable[slot + 4] == -2) {
                shiftArray(enemyTable, enemyTable.length - slot, slot, 7);
                enemyTotal--;
                slot--;
            }
        }
        updateFrame2(delta);
        colCursor += delta;
        int utp = delta;
        // Walks the path cells from the last cell of the level down to pathIndex; only types 9 and
        // above have animation frames.
        for (int tl = levelUnitTotals[currentLevel2] - 1; tl >= pathIndex; tl--) {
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
                        if (rand == 0) drawCell(tl, 1);
                        else if (rand == 1) drawCell(tl, 2);
                    }
                }
            }
        }
        if (!flagAk) {
            showMessage(1);
            flagAk = true;
        }
        // Build entries are 18 ints each and three are checked here; an empty one gets two random
        // values from 1 to 4, packed as a low nibble and a high nibble at index 14.
        for (int tl = 0; tl < 54; tl += 18) {
            if (buildTable[tl] == 0) {
                int poidata = 0 + (randomBelow(4) + 1);
                poidata += (randomBelow(4) + 1) << 4;
                buildTable[tl] = 1;
                buildTable[tl + 14] = poidata;
            }
        }
        // Two seconds after the round ends, control moves to screen 2033.
        if (hasSelection && (finishTimer += delta) >= 2000) {
            navigate(2033, true);
        }
        refreshSlots2();
        // Spawning waits while a message is shown and then rolls a new delay of 1000 to 1999
        // ticks.
        if (!hasMessage() && (spawnTimerAcc += delta) >= nextSpawnTime) {
            boolean canSpawn = false;
            if (findFreeSlot() != -1) canSpawn = true;
            if (pathIndex < levelUnitTotals[currentLevel2] && canSpawn) {
                int cq = levelSpawnCount[currentLevel2];
                int spawned = 0;
                int fld;
                if ((fld = findFreeSlot()) != -1) {
                    // Steps by 72, which is one slot per lane group, starting at the free lane's
                    // first slot.
                    for (int aq = fld; aq < fld + cq * 3 * 24; aq += 72) {
                        for (int qwe = 0; qwe < 23; qwe++) activeSlots[aq + qwe] = 0;
                        // find the cost of the unit type on the current path cell
                        int re = 0;
                        for (int zx = 0; zx < levelUnitTypes[currentLevel2]; zx++) {
                            // The unit type costs 4 ints per level in mapFlags and mapCost; a cost
                            // of 0 or a cell type of 0 leaves the slot empty.
                            if (cellTypes[pathIndex] == mapFlags[(currentLevel2 << 2) + zx]) {
                                re = mapCost[(currentLevel2 << 2) + zx];
                                break;
                            }
                        }
                        int asd = cellTypes[pathIndex];
                        if (re != 0 && asd != 0) {
                            int iq = aq / 24 % 3 * 24;
                            // Copies index 23 from the lane's first slot so every unit in the lane
                            // shares it.
                            activeSlots[aq + 23] = activeSlots[iq + 23];
                            activeSlots[aq] = 1; // spawning
                            activeSlots[aq + 18] = asd;
                            activeSlots[aq + 5] = re;
                            activeSlots[aq + 6] = 0;
                            activeSlots[aq + 19] = 0;
                            activeSlots[aq + 21] = 0;
                            activeSlots[aq + 8] = 5000;
                            activeSlots[aq + 9] = 2000;
                            activeSlots[aq + 22] = elapsedTicks;
                            activeSlots[aq + 14] = spawned + 1;
                            updateUnitState(aq, 0, 0, 1);
                            int roll = spawned * 200;
                            int draw3 = gridY(pathIndex) + (cameraX >> 12);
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
                            activeSlots[aq + 6] = (14 * activeSlots[aq + 14] + bonus) * activeSlots[aq + 5] / 118;
                            pathIndex++;
                            spawned++;
                            // The camera target moves down 14 pixels every six path cells.
                            if (pathIndex > 0 && pathIndex % 6 == 0) cameraY += 14;
                        } else {
                            activeSlots[aq] = -1; // empty slot
                        }
                    }
                }
            }
            nextSpawnTime = randomBelow(1000) + 1000;
            spawnTimerAcc = 0;
        }
        // The level ends when all of its units are done; after the last level the index stays on
        // the final level and screen 2033 is pushed.
        if (enemyCount2 >= levelUnitTotals[currentLevel2]) {
            if (++currentLevel2 == levelCount) {
                exitRequested2 = true;
                currentLevel2--;
                pushFrame(2033);
                return;
            }
            fillArray(cellTypes, 0);
            fillArray(enemyTable, 0);
            lastScore = 7;
            resetState2();
            refreshSlots2();
            remainingTime = 10000000;
            fieldPos += enemyCount2;
            enemyCount2 = 0;
            enemyTotal = 0;
            pathIndex = 0;
            fillCellColors(cellTypes);
            clearEnemies();
            layoutCells();
            showMessage(1);
            resetGame();
            resetState3();
            cursorPos[0] = 44;
            cursorPos[1] = -18;
            selectEntry(0);
            cursorRow = 0;
            // Progress is stored only when the mode flag animating2 is off.
            if (!animating2) {
                setStat(2, currentLevel2, scoreBonus);
                drawBox(2, scoreBonus, currentLevel2);
                saveState();
            }
            initSlots();
            initAllTiles();
            cameraX = 0;
            cameraY = 0;
        }
    }

    /**
     * Handles input on the build screen: moves the cursor row or places
     * the unit held in the selected build slot.
     */
    private static void handleKey(int dt, int amp) {
        if (hasSelection) return;
        // Input acts only on screen 2032 in mode 2 and only for an entry of kind 2.
        if (peekHistory() == 2032 && mode == 2) {
            int kind = entryIndex >= 0 ? pathCells[entryIndex] : -1;
            int row = cursorRow * 18;
            if (kind != 2) return;
            if (dt == 2) {
                if (amp > 0) {
                    // Rows run from 0 to 2, each 18 ints into buildTable; a key at the edge keeps
                    // the current row or returns.
                    if (cursorRow < 2) row = (cursorRow + 1) * 18;
                } else {
                    if (cursorRow <= 0) return;
                    row = (cursorRow - 1) * 18;
                }
                if (itemSlots[0] == 0) addSlot(kind, row, 999999, 0);
                return;
            }
            if (entryIndex < 0 || pathCells[entryIndex] == 0) return;
            if (!hasMessage() && itemSlots[0] == 0) {
                int slot = row;
                // Places the unit held in the row's build slot and then clears the slot so it
                // cannot be placed twice.
                if (buildTable[slot + 12] != 0) {
                    lastKey2 = buildTable[slot + 12];
                    addUnit(slot, buildTable[slot + 12]);
                    buildTable[slot + 12] = 0;
                    buildTable[slot] = 0;
                }
            }
        }
    }

    private static void refreshSlots2() {
        // The selected entry's kind and sub index are read before the list is rebuilt, so the same
        // entry can be selected again afterward.
        boolean dis = entryIndex >= 0 && pathCells[entryIndex] != 0;
        int tp = entryIndex >= 0 ? pathCells[entryIndex] : -1;
        int ts = entryIndex >= 0 ? pathCells[entryIndex + 1] : -1;
        clearEntries();
        for (int ut = 0; ut < 216; ut += 18) {
            if (buildTable[ut] != -1) {
                addEntry(2, ut, buildTable[ut + 5], buildTable[ut + 6]);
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
        if (hasSelection) {
            return;
        }
        for (int slot = 0; slot < 288; slot += 24) {
            switch (activeSlots[slot]) {
                case 1:
                    // One second after spawning, three labels are added once, guarded by index 7;
                    // at 1300 ticks the unit starts walking.
                    if (activeSlots[slot + 22] + 1000 <= elapsedTicks && activeSlots[slot + 7] == 0) {
                        int asdf = (2 - activeSlots[slot + 14]) * 100;
                        int shift = 11 * activeSlots[slot + 14];
                        int lane = slot / 24 % 3;
                        int offsetY = 0;
                        if (lane == 0) offsetY = -18;
                        else if (lane == 1) offsetY = 22;
                        else if (lane == 2) offsetY = 62;
                        int toe = 10000 + (lane + 1) * 10 - 1;
                        addLabel(shift - 88, offsetY, randomBelow(100) + asdf, toe, 0);
                        addLabel(shift - 88, offsetY - 21, randomBelow(100) + asdf, toe, 0);
                        addLabel(shift - 88, offsetY + 21, randomBelow(100) + asdf, toe, 0);
                        activeSlots[slot + 7] = 1;
                    }
                    if (activeSlots[slot + 22] + 1300 <= elapsedTicks) {
                        activeSlots[slot] = 2;
                    }
                    break;
                case 2:
                    activeSlots[slot + 6] += delta;
                    // A unit that reaches its lane total ends the round and freezes every other
                    // slot.
                    if (activeSlots[slot + 6] >= activeSlots[slot + 5]) {
                        // unit reached the end of its lane
                        showMessage(2);
                        hasSelection = true;
                        drawUnitStats(slot, 0, 6);
                        for (int j2 = 0; j2 < 288; j2 += 24) {
                            if (activeSlots[slot] != -1 && j2 != slot) {
                                updateUnitState(j2, 0, 0, 0);
                            }
                        }
                        return;
                    }
                    int utik = activeSlots[slot + 2] + delta;
                    // Below a ratio of 1638, which is 0.4 in 12-bit fixed point, the unit uses the
                    // interval at index 9 instead of the one at index 8.
                    boolean isSlow = getDamageRatio(slot) < 1638;
                    if (isSlow && utik > activeSlots[slot + 9]) {
                        drawUnitStats(slot, 0, 3);
                        utik = 0;
                    } else if (!isSlow && utik > activeSlots[slot + 8]) {
                        drawUnitStats(slot, 0, 1);
                        utik = 0;
                    }
                    activeSlots[slot + 2] = utik;
                    break;
                case 5:
                    // Retreat runs 15 times faster than walking; going back past the start counts
                    // the unit as done and scores 5.
                    activeSlots[slot + 6] -= delta * 15;
                    activeSlots[slot + 13] -= delta * 15;
                    if (activeSlots[slot + 6] <= 0) {
                        activeSlots[slot] = -1;
                        enemyCount2++;
                        scoreBonus += 5;
                    } else if (activeSlots[slot + 13] <= 0) {
                        // After the retreat ends, the level's chance, out of 100, decides whether
                        // a right-moving item is dropped.
                        if (randomBelow(100) <= chanceTable[currentLevel2]) {
                            addUnit(slot, 999999);
                        }
                        activeSlots[slot] = 2;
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
            if (activeSlots[k] != -1 && activeSlots[k] != -2 && activeSlots[lane] != 1) {
                int str0 = activeSlots[k];
                // Adding 1 to the ratio keeps a unit at zero progress just inside the lane; the
                // result is scaled to 108 pixels.
                int valueFixed = ((activeSlots[k + 6] << 12) / activeSlots[k + 5] + 1) * 108 >> 12;
                int row = k / 24 % 3;
                if (row == 0) draw_y = 86;
                else if (row == 1) draw_y = 126;
                else if (row == 2) draw_y = 166;
                int type = activeSlots[lane + 18];
                int utsd;
                if (type - 9 < 0) {
                    utsd = 0;
                } else {
                    utsd = charWidth(atlasIndex[atlasOffsets[type - 9]]);
                }
                int atu0 = 0;
                // Sprites wider than 69 pixels are raised by the extra width.
                if (utsd > 69) atu0 = utsd - 69;
                if (str0 >= 1 && str0 < 7) {
                    drawSprite(activeSlots[k + 20], valueFixed, draw_y - atu0, false);
                }
            }
        }
    }

    private static void clearEnemies() {
        for (int jwd = 0; jwd < 288; jwd += 24) {
            activeSlots[jwd] = -1;
        }
    }

    /**
     * Picks a random lane that has no active unit and returns the
     * offset of its first slot, or -1.
     */
    private static int findFreeSlot() {
        int sz = 0;
        fillArray(bulletX, -1);
        for (int k = 0; k < 288; k += 24) {
            int lane = k / 24 % 3;
            int used = 0;
            for (int j = 0; j < 288; j += 24) {
                if (j / 24 % 3 == lane && activeSlots[j] != -1 && activeSlots[j] != -2) {
                    used++;
                }
            }
            // A lane is a candidate only when none of its four slots is in use.
            if (used == 0 && activeSlots[k] == -1) {
                bulletX[sz] = k / 24 % 3;
                sz++;
            }
        }
        // With no candidates sz is 0, and bulletX, filled with -1 above, makes the method return
        // -1.
        int ut = randomBelow(sz);
        if (bulletX[ut] != -1) {
            return bulletX[ut] * 24;
        }
        return -1;
    }

    private static void showMessage(int wer) {
        if (wer == 1) {
            String wq[] = {"" + (currentLevel2 + 1)};
            currentText2 = replacePlaceholders(labels[258], wq);
            // The message stays up for 1024 ticks plus 128 per character.
            showDialog(currentText2, null, 1024 + 128 * currentText2.length());
        }
        if (wer == 2 && !hasSelection) {
            currentText2 = labels[266];
            showDialog(currentText2, null, 1024 + 128 * currentText2.length());
        }
        playSound(15, 1, 1);
    }

    /**
     * Builds the level result menu item and stores or reports the score.
     */
    private static void layoutMenu() {
        bulletSpeed[0] = 20;
        bulletSpeed[1] = 0;
        bulletSpeed[2] = 17;
        bulletSpeed[3] = 17;
        String s1 = replacePlaceholder(labels[259], "" + buildLabel(scoreBonus), 1);
        String s2 = replacePlaceholder(s1, "" + (animating2 ? enemyCount2 : fieldPos + enemyCount2), 2);
        int i = addMenuItem(0, s2);
        itemData[i + 13 + 1] = 24;
        setItemLayout(i, bulletSpeed, 15);
        itemData[i + 15] = 1;
        if (animating2) {
            if (!hasSelection) {
                drawOverlay(scoreBonus);
                exitRequested2 = true;
                setPositions(colCursor / 1000, 0);
                return;
            }
        } else {
            drawBox(2, scoreBonus, currentLevel2);
            setStat(2, 0, 0);
            saveState();
        }
    }

    private static void addLabel(int x, int y, int delay, int order, int kind) {
        // x and y are packed into the high and low 16 bits
        insertNode(newNode(12, delay + 1000, x << 16 & ~0xffff | y & 0xffff, delay, kind), order);
    }

    private static boolean isTowerKind(int i) {
        int it = cellTypes[i];
        if (it == 15) return true;
        if (it == 16) return true;
        if (it == 17) return true;
        if (it == 18) return true;
        return false;
    }

    private static void setWorld(int world) {
        difficulty2 = world;
        // Each world starts 197 entries further along, beginning at 74.
        indexOffset = 74 + (world - 1) * 197;
    }

    private static void moveCursor(int i) {
        setCursor(i - cellIndex, 0);
    }

    private static void setCursor(int can_move, int can_stop) {
        elapsed = 0;
        int path_index = findLastActive();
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
            dialogText = labels[pr + 76];
            int day = cellIndex;
            int world = day / 10;
            int info = cellInfo(day);
            int type = info >> 16;
            short it = (short) info;
            String l1;
            int wtf;
            if (type == 2) {
                l1 = labels[86];
                wtf = 267 + (world + 1) * 7 - 1;
            } else if (type == 1) {
                l1 = replacePlaceholder(labels[85], "" + (it + 1), 2);
                wtf = it + 33;
            } else {
                l1 = replacePlaceholder(labels[84], "" + (it + 1), 2);
                wtf = it + world * 7 + 267;
            }
            if (wtf != -1) {
                l1 = replacePlaceholder(l1, labels[wtf], 1);
            }
            int value;
            if ((value = getSlotValue(day)) > 0) {
                l1 = replacePlaceholder(labels[87], l1, 1);
                l1 = replacePlaceholder(l1, buildLabel(value), 2);
            }
            labelB = l1;
        } else {
            dialogText = labels[81];
            labelB = labels[83];
        }

        bestScore4 = danger >> 16;
        cellSub = (short) danger;

        drawCursor(pr);
        buildMesh(false);
        tryStartLevel(cellIndex, 0);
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

    private static void showCardRoll() {
        if (peekHistory() == 2005 && (flagBits & 0x10) != 0) {
            int size = getLayoutSize(200, 3);
            hudLeft = 176 - (size << 1);
            hudRight = 176 + (size << 1);
            cameraOffsets[0] = getFontHeight(7) + getFontHeight(4) + (size >> 1);
            setCursor(0, 0);
            buildMesh(true);
            buildMesh(true);
            setViewport(0, 0, 650, 208);
            setClipRect(0, cameraOffsets[0], 176, 208 - cameraOffsets[0]);
            drawCursor(cellIndex / 10);
            copyPosition();
        }
    }

    private static void drawCursor(int i) {
        if ((flagBits & 0x10) != 0) {
            int index = i << 1;
            // x in the high 16 bits, y in the low 16 bits
            int data = (angleTable2[index] * 181 >> 8) - 1 << 16 & ~0xffff
                    | (angleTable2[index + 1] * 181 >> 8) + getKernOffset(i) & 0xffff;
            clampView((data >> 16) + 325, (short) data + 104);
        }
    }
}
