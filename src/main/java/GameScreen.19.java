import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] colorTable;
  private static int frameCounter;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] readBuffer = new byte[4096];
  private static byte[] imageBuffer = new byte[273786];
  private static int chunkLength;
  private static byte[] frameBufferB = new byte[273786];
  private static int clipW;
  private static int lives2;
  private static int baseTime;
  private static int animTimer;
  private static boolean paused4;
  private static DataInputStream resourceStream;
  private static String[] labels = new String[526];
  private static int messageIndex = 0;
  private static boolean finished;
  private static boolean dirty2;
  private static String pendingText;
  private static int[] slots = new int[5];
  private static int animStep;
  private static int animPhase2;
  private static boolean gameOver;
  private static int cursor;
  private static short[] bulletStates = new short[120];
  private static int cmdLength;
  private static int comboCount;
  private static int cursorX3;
  private static int cursorY;
  private static int coinCount;
  private static int animFrame;
  private static int cashAmount;
  private static int gridSize2;
  private static int boardTop;
  private static int boardLeft;
  private static int fade;
  private static int bgColor;
  private static byte[] saveData;
  private static String[] itemLabels;
  private static int elapsedTicks;
  private static int lastKey;
  private static int boardY;
  private static int[] lengthOffsets;
  private static byte[] bmpBuffer;
  private static int[] actorList;
  private static int[] activeSlots;
  private static int[] buildTable;
  private static boolean animating;
  private static int bestScore4;
  private static short[] angleTable2;
  private static int challengeLevel;
  private static int[] bulletX;
  private static int[] bestBoard;
  private static boolean autoPlay;
  private static int[] cameraOffsets;
  private static int[] configData;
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
  private static byte codeA;
  private static byte dirY2;
  private static int spawnDelay;
  private static boolean bonusShown;
  private static boolean endShown;
  private static boolean demoMode;
  private static boolean gameOver2;
  private static boolean pauseRequested;
  private static int[] frameTable;
  private static byte[] animData;
  private static boolean bossDefeated;
  private static int distance;
  private static int idleTime;
  private static boolean hasSave2;
  private static int lastBonus;
  private static int[] cursorPos;
  private static byte actionByte;
  private static int baseX;
  private static int bufferCount;
  private static int[] deadUnits;
  private static int deadCount;
  private static int[] hudTop;
  private static int[] hudBottom;
  private static byte[] bossLayout;
  private static int bonusLevels;
  private static int doorKeys;
  private static int doFlag;
  private static int windowY;
  private static int windowSize;
  private static int windowLit;
  private static int windowTick;
  private static int[] activeMessages;
  private static int bonusTime;
  private static int expireTime;
  private static boolean inputReady;
  private static int[] pathCells;
  private static int[] lastTapPos;
  private static int entryIndex;
  private static int[] bankState;
  private static int fadeStep;

  private static void startLevel() {
    layoutHud();
    initMenu();
    lastScore = 6;
    clearSlots();
    clearSlots2();
    clearSlots3();
    prepareBank();
    // The offset is applied only outside demo mode and outside history states 2031 to 2034.
    if ((peekHistory() < 2031 || peekHistory() > 2034) && !demoMode) {
        setOffset(getTransparency(), 4096);
    }
    resetState2();
    lastTapPos[0] = 14;
    lastTapPos[1] = 7;
    syncPosition();
    drawSprites();
    lastKey = 0;
    boardY = 0;
    cursorPos[0] = 0;
    cursorPos[1] = 0;
    int k = 0;
    while (k < 3) {
        cursorPos[k + 2] = -1;
        k++;
    }
    actionByte = 2;
    resetGame();
    for (byte idx = 0; idx < bossLayout.length; idx++) {
        bossLayout[idx] = -1;
    }
    bonusLevels = 0;
    // Counts the set bits in the 6-bit field at offset 22; each one adds one more boss layout slot
    // beyond the base 8, up to 12 of 12 entries.
    int flags = readBits(configData, stageIndex, 22, 6);
    for (k = 0; k < 6; k++) {
        if ((flags & 1 << k) != 0) {
            bonusLevels++;
        }
    }
    for (k = 0; k < 12; k++) {
        if (k < 8 + bonusLevels) {
            // Slots cycle through values 1 to 4; the rest stay -1.
            bossLayout[k] = (byte)(k % 4 + 1);
        }
    }
    baseX = 0;
    windowY = 0;
    windowSize = 0;
    // The stage length is read in seconds and stored in milliseconds; 30 becomes 30000.
    remainingTime = stageSize = readPixel(configData, stageIndex, 59, 0) * 1000;
    bonusCount = 0;
    goalCount = readPixel(configData, stageIndex, 31, 0);
    collectedCount = 0;
    goldTotal = 0;
    dropCount = 0;
    clearCount = 0;
    bonusCounter = 0;
    doorKeys = readPixel(configData, stageIndex, 60, 0);
    doFlag = readPixel(configData, stageIndex, 61, 0);
    fillArray(candidateIds, 0);
    fillArray(commandTags, 0);
    fillArray(bulletX, 0);
    fillArray(bestBoard, 0);
    int initCount = readPixel(configData, stageIndex, 58, 0);
    int n = 0;
    for (int j = 0; j < 10; j++) {
        if (readPixel(configData, stageIndex, j + 32, 0) > 0) {
            int slotId = j;
            int rank;
            // The loop runs only while rank < 0, but rank starts positive here, so no candidate is
            // added and rank keeps the value read.
            for (rank = readPixel(configData, stageIndex, j + 32, 0);
                    rank < 0; rank++) {
                candidateIds[n++] = slotId;
            }
            // Builds (weight, id) pairs in bulletX for the proportional fill that follows.
            bulletX[j << 1] = rank;
            bulletX[(j << 1) + 1] = slotId;
        }
    }
    allocateProportional(candidateIds, n, goalCount - n, bulletX, 10);
    shuffleRange(candidateIds, 0, goalCount);
    // Move paired candidates to the end of the list
    int pairs = 0;
    int limit = goalCount;
    for (int m = 0; m < limit; m++) {
        int id = candidateIds[m];
        int rank2;
        // A candidate with a positive value at offset id + 42 is moved to the tail, up to twice
        // the count read at offset 29, so pairs can be built from the tail later.
        if ((rank2 = readPixel(configData, stageIndex, id + 42, 0)) > 0 && pairs < readPixel(configData, stageIndex, 29, 0) << 1) {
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
        bulletX[w++] = readPixel(configData, stageIndex, k + 54 - 2, 0);
        bulletX[w++] = k;
    }
    allocateProportional(bestBoard, 0, goalCount, bulletX, 4);
    shuffleRange(bestBoard, 0, goalCount);
    // Pack the kind into the top byte and the value into the low 23 bits
    for (k = 0; k < goalCount; k++) {
        int id;
        int packed = packBits(id = candidateIds[k], bestBoard[k]);
        // Builds (id + 9) << 24 | (packed & 0x7FFFFF); + binds tighter than <<, so id 0 gives kind
        // 9 in the top byte and bit 23 stays free for the marked flag.
        candidateIds[k] = id + 9 << 24 | packed & 8388607;
    }
    int pairHalf;
    // Each pair goes to a sorted random position below offset; handling the positions from highest
    // to lowest keeps the lower ones valid after each two-element insert.
    if ((pairHalf = pairLimit >> 1) > 0) {
        int offset = goalCount - pairLimit;
        for (k = 0; k < pairHalf; k++) {
            bestBoard[k] = randomBelow(offset);
        }
        sortRange(bestBoard, 0, pairHalf - 1);
        for (k = pairHalf - 1; k >= 0; k--) {
            // Both pops come from the same index, taking two consecutive tail entries, which are
            // inserted next to each other at pos.
            int popA = popAt(candidateIds, goalCount, offset);
            int popB = popAt(candidateIds, goalCount, offset);
            int pos = bestBoard[k];
            insertAt(candidateIds, goalCount, pos, popA);
            insertAt(candidateIds, goalCount, pos, popB);
            offset += 2;
            // Records 1 + pos as the pair's second index; every pair placed later in the loop lies
            // below this one, so the later tags already stored are moved up by 2.
            commandTags[k] = pos + 1;
            for (int q = k + 1; q < pairHalf; q++) {
                commandTags[q] += 2;
            }
        }
    }
    fillArray(bulletX, 0);
    int found = 0;
    int remaining = initCount;
    for (k = 0; k < goalCount; k++) {
        int kind;
        if ((kind = candidateIds[k] >> 24) == 16) {
            // Bit 23 (8388608) marks a candidate; kind 16 entries are always marked and each one
            // uses up one of the initCount marks.
            candidateIds[k] |= 8388608;
            bulletX[k] = k;
            remaining--;
        }
    }
    int paired;
    for (k = 1; k < goalCount; k++) {
        paired = 0;
        for (int q = 0; q < pairHalf; q++) {
            // Positions covered by a pair (tag and tag - 1) are never chosen for a random mark.
            if (k == commandTags[q] || k == commandTags[q] - 1) {
                paired = 1;
            }
        }
        // Maps the stored kind back to a bit position: kind 9 gives bit 1, so bit 0 of the mask is
        // never tested here.
        int bit = (candidateIds[k] >> 24) - 9 + 1;
        int mask;
        if (paired == 0 && (((mask = readBits(configData, stageIndex, 0, 10))) & 1 << bit) != 0) {
            int dup = 0;
            for (int q = 0; q < found; q++) {
                if (bulletX[q] == k) {
                    dup = 1;
                }
            }
            if (dup == 0 && bulletX[k] != -1) {
                bulletX[found] = k;
                found++;
            }
        }
    }
    shuffleRange(bulletX, 0, found);
    int marked = 0;
    for (k = 0; k < goalCount; k++) {
        int kind;
        // Stops once marked reaches remaining; if remaining is already zero or below, the ++ test
        // never matches and every eligible entry is marked.
        if (bulletX[k] != 0 && (kind = (candidateIds[bulletX[k]] >> 24) - 9 + 1) != 16) {
            candidateIds[bulletX[k]] |= 8388608;
            if (++marked == remaining) {
                break;
            }
        }
    }
    bufferCount = 0;
    fillArray(deadUnits, -1);
    deadCount = 0;
    // Expiry is set two seconds before the stage ends.
    expireTime = stageSize - 2000;
    bonusTime = 0;
    for (k = 0; k < 6; k++) {
        activeMessages[k] = -1;
    }
    clearMessages();
    inputReady = false;
    if (!demoMode) {
        tryStartByCell(true);
    }
    // Copy six-byte records until the -10 terminator
    int src = 0;
    int dst = 0;
    do {
        frameTable[dst * 6] = animData[src];
        frameTable[dst * 6 + 1] = animData[src + 1];
        frameTable[dst * 6 + 2] = animData[src + 2];
        frameTable[dst * 6 + 2 + 1] = animData[src + 3];
        frameTable[dst * 6 + 4] = animData[src + 4];
        frameTable[dst * 6 + 4 + 1] = animData[src + 5];
        dst++;
        src += 6;
    }
    while (animData[src] != -10);
    if (bestScore4 == 2) {
        reset2();
        autoPlay = false;
        switchScreen(9, 0);
        int sound = 38;
        playSound(38, 1, 1);
        endShown = true;
    } else {
        reset2();
        autoPlay = false;
        switchScreen(8, 0);
        endShown = true;
    }
    bossDefeated = false;
    distance = 0;
    idleTime = 0;
    codeA = 0;
    dirY2 = 0;
    spawnDelay = 0;
    windowLit = 0;
    windowTick = 4096;
    bonusShown = false;
    hasSave2 = false;
    fadeStep = 0;
    cameraOffsets[1] = applyAction2(5, textWidthOf(1, labels[37]));
    cameraOffsets[2] = getFontHeight(5);
    // The width depends on the flag: 58 when clear, 88 otherwise.
    buildMenuLayout(hudTop, 43, 7, isFlagClear() ? 58 : 88, true);
    buildButtonLayout(hudBottom, 43, 21, isFlagClear() ? 58 : 88, 1017);
    gameOver2 = false;
    pauseRequested = false;
  }

  private static void layoutHud() {
    int a1 = bankState[6];
    int a2 = bankState[7];
    // With the flag clear the height is 28 more than a1; otherwise both values are a1.
    setViewport(bankState[4], bankState[5],
        isFlagClear() ? a1 : a2,
        isFlagClear() ? a1 + 28 : a1);
    // Clips the 176x208 screen below a band whose height was stored in cameraOffsets[2].
    setClipRect(0, cameraOffsets[2], 176, 208 - cameraOffsets[2]);
  }

  private static void drawSprites() {
    // Saves the current selection before the entries are rebuilt, so it can be selected again
    // afterwards.
    boolean isOn = entryIndex >= 0 && pathCells[entryIndex] != 0;
    int e1 = entryIndex >= 0 ? pathCells[entryIndex] : -1;
    int e2 = entryIndex >= 0 ? pathCells[entryIndex + 1] : -1;
    clearEntries();
    // buildTable holds 12 records of 18 ints each; -1 in the first field marks an empty record.
    for (int off = 0; off < 216; off += 18) {
        if (buildTable[off] != -1) {
            addEntry(2, off, buildTable[off + 5], buildTable[off + 6]);
        }
    }
    // activeSlots holds 12 records of 24 ints; -1 and -2 both mean the record is not drawn. Field
    // 23 packs x in the high 16 bits and signed y in the low 16.
    for (int off = 0; off < 288; off += 24) {
        if (activeSlots[off] != -1 && activeSlots[off] != -2) {
            addEntry(1, off,
                (activeSlots[off + 23] >> 16) + ((isFlagClear() ? 16 : 43) * 181 >> 8),
                (short) activeSlots[off + 23] + ((isFlagClear() ? 12 : -23) * 181 >> 8));
        }
    }
    if (isOn) {
        selectEntry(findEntry(e1, e2));
    }
  }

  private static void handleInput() {
    // Input is acted on only while 2012 is on top of the history.
    if (peekHistory() != 2012) {
        return;
    }
    if (entryIndex >= 0 && pathCells[entryIndex] != 0) {
        lastBonus = elapsedTicks;
        int type = entryIndex >= 0 ? pathCells[entryIndex] : -1;
        int base = entryIndex >= 0 ? pathCells[entryIndex + 1] : -1;
        if (type == 2) {
            int cellVal;
            int op = buildTable[base + 1];
            cellVal = buildTable[base + 15];
            int cellFlag;
            // A stored value whose flag at +16 is 0 is ignored.
            if ((cellFlag = buildTable[base + 16]) == 0 && cellVal != 0) {
                cellVal = 0;
            }
            boolean moving = buildTable[base + 17] > 0;
            int cellLow;
            // The low 20 bits hold the value; the high bits 268435456 (1 << 28) and 536870912 (1
            // << 29) serve as special held markers.
            int cellKind = countBits(cellLow = cellVal & 1048575);
            int boardVal;
            int kindB = countBits((boardVal = boardY) & 1048575);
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
                if (buildTable[base + 13] == 1) {
                    if (boardVal != 268435456) {
                        addSlot(type, base, -1, 1);
                    } else {
                        addSlot(type, base, -1, 3);
                    }
                } else {
                    addSlot(type, base, -1, -1);
                }
            } else if (op == 8 && boardVal != 0) {
                challengeLevel = 4;
                pushHistory(2013);
            } else if (cellVal == 0 && op == 1) {
                challengeLevel = 1;
                pushHistory(2013);
            } else if (!moving && boardVal == 0) {
                addSlot(type, base, cellVal, 0);
                buildTable[base + 15] = 0;
                boardY = cellVal;
            } else if (cellVal == 0 && op == 5 && boardVal != 536870912 && moving) {
                addSlot(type, base, 536870912, 1);
                buildTable[base + 15] = 536870912;
                buildTable[base + 16] = 1;
            } else if (cellVal == 0 && op == 2 && (kindB == 1 || kindB == 3) && (boardVal >> 16 & 0xF) == 0) {
                challengeLevel = 1;
                pushHistory(2013);
            } else if (cellVal == 0 && op == 3 && bonusLevels > 0 && (kindB == 2 || kindB == 4)) {
                challengeLevel = 1;
                pushHistory(2013);
            } else if (cellVal != 0 && op == 2 && cellKind == 2 && kindB == 1) {
                challengeLevel = 3;
                pushHistory(2013);
            } else if (cellVal != 0 && op == 2 && kindB > 0 && isPairValid(cellLow, boardVal & 1048575)) {
                challengeLevel = 2;
                pushHistory(2013);
            } else if (cellVal != 0 && op == 4 && kindB > 0 && isPairValid(cellLow, boardVal & 1048575)) {
                challengeLevel = 2;
                pushHistory(2013);
            } else if (moving && boardVal != 0) {
                if (op == 8) {
                    addSlot(type, base, 0, 0);
                    boardY = 0;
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
                        buildTable[base + 15] = boardVal;
                        buildTable[base + 16] = 1;
                        boardY = 0;
                    }
                }
            } else {
                int sound = 41;
                playSound(41, 1, 1);
            }
        } else {
            addSlot(type, base, boardY, 0);
            // For slot kind 4, the held value is dropped if any of fields 13 to 15 matches
            // lastKey.
            if (activeSlots[base] == 4) {
                for (int k = 13; k <= 15; k++) {
                    if (isEqual(activeSlots[base + k], lastKey)) {
                        boardY = 0;
                    }
                }
            }
        }
    }
    refreshSlots();
  }

  private static void applyAction(int index, boolean flag, int value) {
    int kind = buildTable[index + 1];
    int op = buildTable[index];
    // Kinds 1 to 4 and kind 5 share the same field updates; only the lastKey handling differs.
    if (kind >= 1 && kind <= 3 || kind == 4) {
        if (op == 1) {
            buildTable[index + 14] = value;
        } else if (op == 3) {
            buildTable[index + 12] = value;
            buildTable[index + 13] = 1;
            buildTable[index + 14] = 0;
        } else if (op == 0) {
            buildTable[index + 12] = 0;
            buildTable[index + 13] = 0;
            buildTable[index + 14] = 0;
        }
        if (flag) {
            lastKey = value;
            resetState3();
            return;
        } else if (kind != 1 || op != 1) {
            lastKey = 0;
            resetState3();
            return;
        }
    } else if (kind == 5) {
        if (op == 1) {
            buildTable[index + 14] = value;
        } else if (op == 3) {
            buildTable[index + 12] = value;
            buildTable[index + 13] = 1;
            buildTable[index + 14] = 0;
        } else if (op == 0) {
            buildTable[index + 12] = 0;
            buildTable[index + 13] = 0;
            buildTable[index + 14] = 0;
        }
        if (flag && lastKey == 0) {
            lastKey = 536870912;
            resetState3();
            return;
        } else if (lastKey == 536870912) {
            lastKey = 0;
            resetState3();
            return;
        }
    } else if (kind == 6) {
        // Kind 6 works as a counter at +13: handing over the 1 << 28 marker adds one, taking it
        // removes one, and an empty counter sets the op to 1.
        if (lastKey == 268435456 && op == 3) {
            lastKey = 0;
            resetState3();
            buildTable[index + 13]++;
            return;
        } else if (lastKey != 268435456 && buildTable[index + 13] > 0) {
            lastKey = 268435456;
            resetState3();
            buildTable[index + 13]--;
            return;
        } else if (buildTable[index + 13] <= 0 && op != 1) {
            buildTable[index] = 1;
            navigate(kind, 1);
            return;
        }
    } else if (kind == 8) {
        if ((lastKey & 1048575) != 0) {
            animating = true;
            // Counter 25 is incremented only when a real value was held.
            writeInt(25, readInt(25) + 1);
            navigate(kind, 1);
        }
        lastKey = 0;
        resetState3();
        lastKey = 0;
        resetState3();
        lastKey = 0;
        resetState3();
    }
  }

}
