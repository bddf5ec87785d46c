import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] colorTable;
    private static int frameCounter;

    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] outBuf = new byte[273786];
    private static int frameWidth;

    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int lastKey = -1;
    private static int lastPointer = -1;

    private static int menuIndex;
    private static int selectedRow;
    private static int bonus;
    private static int itemCount;

    private static String[] strings = new String[526];

    private static Graphics backBuffer;

    private static boolean bossActive;
    private static boolean helpShown;

    private static int spawnTimer;
    private static int ammo;
    private static int health;
    private static int shield;
    private static int gemCount;
    private static int spareCount;
    private static int GameManager;
    private static int missCount;

    private static Sprite2[] sprites;
    private static int spriteTicks;

    private static int spriteX, menuGap;
    private static int tileRow;

    private static boolean playerAlive, playerMoving, musicLoop;
    private static boolean trapActive;

    private static boolean fogOn, darkMode, lightOn;

    private static int[] menuActions;
    private static int rankCount;

    private static short[] pathNodes;
    private static int[] closedList;
    private static short[] heatMap;
    private static int[] heatValues;

    private static int[] stickX;
    private static int[] stickY;

    private static byte[] inputBuffer;
    private static byte[] inputMask;
    private static byte[] inputState;
    private static int[] inputTimes;

    private static byte[] outputBuffer;
    private static int[] outputX;
    private static int[] outputY;
    private static boolean outputReady;
    private static int outputSize;
    private static boolean rumbleOn, rumbleSoft;
    private static int rumbleTicks, rumbleLevel;

    private static int[] comboTable;
    private static int comboHits, comboTimer, comboBonus;
    private static int comboMax, comboMulti;
    private static int comboDecay;
    private static boolean hintShown;

    private static boolean hintBlink;
    private static int hintX, hintTimer, hintIndex;
    private static int[] hintColors;

    private static int scoreDigits, scoreAlpha, scoreX, scoreY;
    private static byte scoreFontId;
    private static byte[] scoreBuffer;
    private static byte[] scoreOut;

    private static String scoreLabel;
    private static int[] cloudY, cloudSpeed;
    private static boolean lightningOn;
    private static int[] ringX, ringY, ringSpeed;
    private static int sunY;
    private static boolean sunOn;
    private static int sunFlareLen;
    private static boolean moonFull;
    private static int[] cloudColors;
    private static boolean skyOn;
    private static String[] creditsLines;

    /**
     * Reads one level from inputBuffer. Levels are split by -3, and the loop skips `level` of
     * those markers first. The first byte of a level goes to hintTimer. Each round after that
     * starts with an optional time byte (only when rumbleSoft), then the target move count and a
     * time value in seconds. Its tile bytes follow, and any negative byte other than -3 ends the
     * round.
     */
    private static void parseLevel(int level) {
        int j = 0;
        int v = 0;
        int k = 0;
        // -3 separates the levels in the packed data
        while (j < level) {
            if (inputBuffer[v] == -3) {
                j++;
            }
            v++;
        }
        hintTimer = inputBuffer[v];
        v++;
        int k1 = 0;
        // Every round owns a block of 36 slots in inputMask, inputState and outputBuffer, so one
        // round can hold at most 36 tiles.
        int iLoop = v;
        do {
            // any other negative value closes a round and stores its tile count
            if (inputBuffer[iLoop] < 0) {
                cloudSpeed[k] = k1;
                k++;
                k1 = 0;
                iLoop++;
            } else {
                int i1;
                if (k1 == 0) {
                    if (rumbleSoft) {
                        // Times are stored in milliseconds: a byte of 45 becomes 45000.
                        hintColors[k] = inputBuffer[iLoop] * 1000;
                        iLoop++;
                    }
                    outputY[k] = inputBuffer[iLoop];
                    outputX[k] = inputBuffer[iLoop + 1] * 1000;
                    iLoop += 2;
                }
                i1 = inputBuffer[iLoop];
                // A two-digit byte splits into tens and units. For example 34 gives mask 3 and
                // state 4. A units digit of 0 gets a random state from 1 to 5.
                if (i1 >= 10) {
                    int k2 = i1 / 10;
                    int i3 = i1 - k2 * 10;
                    inputMask[k * 36 + k1] = (byte) k2;
                    if (i3 > 0) {
                        inputState[k * 36 + k1] = (byte) i3;
                    } else {
                        inputState[k * 36 + k1] = (byte) (randomBelow(5) + 1);
                    }
                } else if (i1 >= 0) {
                    scoreBuffer[k] = (byte) i1;
                    scoreOut[k] = (byte) (k1 + 1);
                }
                int j1 = i1;
                if (j1 > 0) {
                    int i2;
                    // The expected value keeps the units digit only when it is above 6. For
                    // example 34 is stored as 30 but 37 stays 37. Values of 10 and below are
                    // stored unchanged.
                    if ((i2 = j1 % 10) <= 6 && j1 > 10) {
                        j1 -= i2;
                    }
                    outputBuffer[k * 36 + k1] = (byte) j1;
                }
                k1++;
                iLoop++;
            }
        } while (inputBuffer[iLoop] != -3);
        // comboDecay is the number of rounds in the level. Play ends when comboMulti reaches it.
        comboDecay = k;
    }

    /**
     * Builds the starting board for a round. Tiles 1..n are first dropped at random into columns 0
     * and 1. Up to 1000 random moves then follow. After each move the board is scored with
     * countMoves against the target in outputY.
     */
    private static void arrangeTiles(int level) {
        for (int k1 = 1; k1 <= cloudSpeed[level]; k1++) {
            stickY[k1 - 1] = k1;
            inputTimes[(k1 - 1) * 6 + 2] = k1;
            byte byte0 = outputBuffer[comboMulti * 36 + (k1 - 1)];
            inputTimes[(k1 - 1) * 6 + 5] = byte0;
        }
        int ai[] = stickY;
        int nSteps = cloudSpeed[level];
        int rowStart = outputY[level];
        int nRows = nSteps;
        int returnStack[] = ai;
        fillArray(stickX, 0);
        // Each record in inputTimes is 6 ints: x and y in 20.12 fixed point, tile id, target x,
        // target y and expected value.
        for (int nStep = 0; nStep < nRows; nStep++) {
            placeTile(randomBelow(2), returnStack[nStep]);
        }

        // shuffle with random moves, keeping the layout whose move count is closest to the target
        int k = 0x7fffffff;
        for (int v = 0; v < 10; v++) {
            for (int i1 = 0; i1 < 100; i1++) {
                int k2 = -1;
                int i3 = -1;
                for (int iRow = 0; iRow < 3; iRow++) {
                    int j3;
                    if ((j3 = countFilled(iRow)) > k2) {
                        k2 = j3;
                        i3 = iRow;
                    }
                }
                int j2 = i3;
                // The source is always the fullest column. On a tie the lowest index wins, because
                // only a strictly greater count replaces it.
                int k1 = takeTile(i3, randomBelow(countFilled(j2)), true);
                int target;
                // The target column is never the source and never the column returned by
                // findMatchingSlot. The loop walks round the three columns until both rules hold.
                for (target = randomBelow(3); target == j2 || target == findMatchingSlot(); target = (target + 1) % 3) { }
                placeTile(target, k1);
                int moves;
                int l1;
                // An exact match returns at once and leaves that layout in place. Otherwise the
                // closest layout seen so far is saved in ringY.
                if ((l1 = absInt((moves = countMoves()) - rowStart)) == 0) {
                    return;
                }
                if (l1 < absInt(k - rowStart)) { System.arraycopy(stickX, 0, ringY, 0, 36); k = moves; }
            }

        }

        // No exact match was found, so the closest saved layout is restored.
        System.arraycopy(ringY, 0, stickX, 0, 36);
    }

    /**
     * stickX holds 3 columns of 12 slots at index column*12+slot. 0 means empty and tiles are
     * numbered from 1.
     */
    private static int countFilled(int iPlace) {
        int i = 0;
        for (int k = 0; k < 12; k++) {
            if (stickX[iPlace * 12 + k] > 0) {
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
            if (stickX[j] == 0) {
                stickX[j] = tile;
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
        int i1 = iPlace * 12;
        int i2 = 0;
        while (i2 + 1  < iTake && stickX[i1 + i2 + 1] > 0) {
            i2++;
        }
        int i = stickX[i1 + i2];
        if (flag) {
            shiftArray(stickX, 12 - i2, i1 + i2, 1);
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
            if (stickX[i] == iTile) {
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
        for (int i2 = 0; i2 < 216; i2 += 6)  {
            int iTile;
            if (inputTimes[i2 + 2] > 0 && (iTile = inputTimes[i2 + 2]) != findSpriteIndex(comboHits)) {
                int position;
                int iPiles = (position = findTile(iTile)) >> 16;
                int iRank = (short) position;
                // The column gap works out to 0 here, because (176 - 174) >> 2 is 0. So x = 29 +
                // column*58, for example 145 for column 2.
                inputTimes[i2 + 3] = max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + iPiles * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58));
                inputTimes[i2 + 4] = 208 - getFontHeight(4) - 29 - pathScore(iPiles, iRank);
                if (flag) {
                    inputTimes[i2] = inputTimes[i2 + 3] << 12;
                    inputTimes[i2 + 1] = inputTimes[i2 + 4] << 12;
                }
            }
        }

        int k;
        if ((k = findSpriteIndex(comboHits)) < 0) {
            return;
        } else {
            // The held tile floats above the current column instead of sitting in a stack.
            inputTimes[k + 3] = max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + rumbleLevel * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58));
            inputTimes[k + 4] = stackY(rumbleLevel) - 14 + 15;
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
            int l = stickX[nStack * 12 + k];
            int iNeighbor = stickX[nStack * 12 + k - 1];
            int j;
            int i1;
            if ((j = findTile(l)) >> 16 == (i1 = findTile(iNeighbor)) >> 16 && (short) j - 1 == (short) i1 && l != 0 && iNeighbor != 0) {
                int s4 = inputMask[comboMulti * 36 + l - 1];
                int j2 = inputMask[comboMulti * 36 + iNeighbor - 1];
                // The special tile always stacks with a step of 12.
                if (l == scoreOut[comboMulti] && scoreBuffer[comboMulti] > 0) {
                    i = 12;
                } else if (s4 <= j2) {
                    i = 17 - (((8 + 4 * (j2 - s4)) * 181) >> 8);
                } else {
                    i = 17 + (((j2 - s4) * 181) >> 8);
                }
            }
            out += i;
        }

        return out;
    }

    private static void paintBoard() {
        drawGrid(26 + (cloudColors[1] >> 12));
        drawFrame(1675, -35, 149 + (cloudColors[1] >> 12), 20, 0);
        int i2 = 0;
        while (i2 < 3)  {
            if (i2 == 2) {
                // For 2000 time units after hintIndex is set, the marker on column 2 blinks. It
                // toggles every 300 units of rankCount.
                if (hintIndex + 2000 > rankCount) {
                    if ((rankCount / 300) % 2 == 0)
                        drawFrame(1670, max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + i2 * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58)), 208 - getFontHeight(4) - 29 + (cloudColors[1] >> 12), 17, 0);
                } else {
                    drawFrame(1670, max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + i2 * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58)), 208 - getFontHeight(4) - 29 + (cloudColors[1] >> 12), 17, 0);
                }
            } else {
                drawFrame(1669, max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + i2 * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58)), 208 - getFontHeight(4) - 29 + (cloudColors[1] >> 12), 17, 0);
            }
            i2++;
        }

        if (outputReady) {
            drawFrame(1671, scoreDigits >> 12, (scoreAlpha >> 12) + (cloudColors[1] >> 12), 20, 0);
        }
        int k = 0;
        fillArray(ringX, 0);
        // Tiles are gathered row by row across all three columns, so lower rows are drawn first
        // and appear behind higher ones. The held tile (comboHits) is left out here and drawn on
        // its own later.
        for (int iRow = 0; iRow < 12; iRow++) {
            for (int x = 0; x < 3; x++) {
                if (stickX[x * 12 + iRow] != 0 ) {
                    int k1 = stickX[x * 12 + iRow];
                    if (k1 == comboHits) {
                        k1 = 0;
                    }
                    ringX[k] = k1;
                    k++;
                }
            }
        }
        for (int i = 0; i < k; i++) {
            int j = ringX[i];
            if (j == 0 || comboHits == j) continue;
            for (int i1 = 0; i1 < 216; i1 += 6) {
                if (inputTimes[i1 + 2] != j) {
                    continue;
                }
                int j1 = inputTimes[i1] >> 12;
                int k1 = (inputTimes[i1 + 1] >> 12) + (cloudColors[1] >> 12);
                if (j == scoreOut[comboMulti] && scoreBuffer[comboMulti] > 0) {
                    drawFrame(1663 + scoreBuffer[comboMulti], j1, k1, 3, 0);
                } else {
                    drawFrame(1621 + inputMask[comboMulti * 36 + j - 1] - 1, j1, k1, 3, 0);
                    drawFrame((inputMask[comboMulti * 36 + j - 1] == 1)
                            ? (1626 + inputState[comboMulti * 36 + j - 1] - 1) :
                            ((inputMask[comboMulti * 36 + j - 1] == 2)
                                    ? (1632 + inputState[comboMulti * 36 + j - 1] - 1) :
                                    ((inputMask[comboMulti * 36 + j - 1] == 3)
                                            ? (1641 + inputState[comboMulti * 36 + j - 1] - 1) :
                                            ((inputMask[comboMulti * 36 + j - 1] == 4)
                                                    ? (1649 + inputState[comboMulti * 36 + j - 1] - 1) :
                                                    ((inputMask[comboMulti * 36 + j - 1] == 5)
                                                            ? (1657 + inputState[comboMulti * 36 + j - 1] - 1)
                                                            : 0)))),
                            j1, k1, 3, 0);
                }
            }
        }

        carried:
        if (sunFlareLen == 7 && hintBlink && menuActions[6] <= -1) {
            if (comboHits > 0) {
                int iReturn;
                if ((iReturn = findSpriteIndex(comboHits)) < 0) {
                    break carried;
                }
                int i1 = inputTimes[iReturn] >> 12;
                int j1 = (inputTimes[iReturn + 1] >> 12) + (cloudColors[1] >> 12);
                if (comboHits == scoreOut[comboMulti] && scoreBuffer[comboMulti] > 0) {
                    drawFrame(1663 + scoreBuffer[comboMulti], i1, j1, 33, 0);
                } else {
                    // The held tile is drawn 17 pixels higher than its stored position.
                    drawFrame(1621 + inputMask[comboMulti * 36 + comboHits - 1] - 1, i1, j1 - 17, 3, 0);
                    drawFrame((inputMask[comboMulti * 36 + comboHits - 1] == 1)
                            ? (1626 + inputState[comboMulti * 36 + comboHits - 1] - 1) :
                            ((inputMask[comboMulti * 36 + comboHits - 1] == 2)
                                    ? (1632 + inputState[comboMulti * 36 + comboHits - 1] - 1) :
                                    ((inputMask[comboMulti * 36 + comboHits - 1] == 3)
                                            ? (1641 + inputState[comboMulti * 36 + comboHits - 1] - 1) :
                                            ((inputMask[comboMulti * 36 + comboHits - 1] == 4)
                                                    ? (1649 + inputState[comboMulti * 36 + comboHits - 1] - 1) :
                                                    ((inputMask[comboMulti * 36 + comboHits - 1] == 5)
                                                            ? (1657 + inputState[comboMulti * 36 + comboHits - 1] - 1) : 0)))), i1, j1 - 17, 3, 0);
                }
            }
            int markerX = (comboTable[0]) >> 12;
            int markerY = (comboTable[1]) >> 12;
            // The marker bobs with a value from a 512-entry table. While a tile is held, it is
            // fixed at -10 instead.
            int j2 = (pathNodes[(rankCount << 2 >> 3) & 0x1ff] * -8) >> 12;
            if (comboHits > 0) {
                j2 = -10;
            }
            drawFrame(1006, markerX, markerY + j2 + (cloudColors[1] >> 12), 33, 0);
        }
        if (!rumbleSoft) {
            drawRowBars(cloudY, hintX >> 12, comboTimer, 1009, 1013, true);
        } else {
            drawRowBars(cloudY, hintX >> 12, hintColors[comboMulti], 1009, 1013, true);
        }
        drawFrame(1668, 18, 18, 3, 0);
        if (rumbleSoft) {
            int i = getFontHeight(3);
            drawText(3, buildLabel(outputSize), 176 - (i >> 2), i >> 3, 24);
        }
    }

    private static void drawClouds() {
        buildButtonLayout(cloudY, 25, 11, 58, 1009);
    }

    /**
     * Advances the round by dt. The round-end timer fires every 1000 units. Once the countdown
     * (comboBonus against comboTimer, or against hintColors when rumbleSoft) runs out, it leaves
     * through navigate(2033) with sunOn false.
     */
    private static void updateGame(int dt) {
        if (!hintBlink) return;
        if (!moonFull) {
            if (sunY == 0) showLevelLabel(0);
            moonFull = true;
        }
        if (rumbleOn && !hintShown) {
            int cOffset = cloudSpeed[comboMulti];
            // Spreads the start delays of the particles. With 10 tiles the gap is 800 / 10 = 80,
            // capped at 150.
            int j3 = min(150, 800 / cOffset);
            for (int k2 = 1; k2 < cOffset; k2++) {
                int k3;
                if (inputMask[comboMulti * 36 + k2 - 1] > 1) {
                    k3 = (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58)) / inputMask[comboMulti * 36 + k2 - 1];
                } else {
                    k3 = max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58);
                }
                spawnParticles(max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + 2 * (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58)) - k3 / 2 - 88,
                        208 - getFontHeight(4) - 29 - pathScore(2, k2 - 1) - 104, 1, k3, 17, 0, 16, -(k2 - 1) * j3);
            }
            hintShown = true;
        }
        if (hintShown && (comboMax += dt) >= 1000) {
            comboMax = 0;
            if (!outputReady) {
                scoreFontId = 1;
                scoreX = max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58) << 1) - 14;
                scoreY = 208 - getFontHeight(4) - 29;
                // 806912 is 197 << 12, the starting x in 20.12 fixed point.
                scoreDigits = 806912;
                scoreAlpha = 208 - getFontHeight(4) - 29 << 12;
                outputReady = true;
            }
            if (rumbleSoft) {
                rumbleTicks += comboBonus;
                comboBonus = 0;
            }
        }
        if (hintShown && !outputReady && scoreFontId == 3) {
            scoreFontId = 0;
            // The last round ends the level with sunOn true. Any other round adds its target*100
            // to outputSize, takes time off the clock unless rumbleSoft, and clears the board
            // before the next round is built.
            if (comboMulti == comboDecay - 1) {
                sunOn = true;
                outputSize += outputY[comboMulti] * 100;
                setStat(0, 0, 0);
                int target = 2033;
                navigate(target, true);
            } else {
                outputSize += outputY[comboMulti] * 100;
                comboHits = 0;
                clampView(0, 0);
                hintShown = false;
                rumbleOn = false;
                if (!rumbleSoft) {
                    comboBonus = clamp(comboBonus - outputX[comboMulti], 0, comboTimer);
                }
                // The board and sprite records must be cleared before arrangeTiles, because
                // placeTile fills only empty slots.
                fillArray(stickX, 0);
                fillArray(stickY, 0);
                fillArray(inputTimes, 0);
                comboMulti++;
                if (!lightningOn) {
                    if (comboMulti == comboDecay) {
                        sunOn = true;
                        setStat(0, 0, 0);
                        int target = 2033;
                        navigate(target, true);
                    }
                }
                showLevelLabel(0);
                arrangeTiles(comboMulti);
                layoutSprites(true);
                hintBlink = false;
                int sound = 15;
                playSound(sound, 1, 1);
                refreshSprites();
                if (!lightningOn) {
                    setStat(0, comboMulti, outputSize);
                    drawBox(0, outputSize, comboMulti);
                    saveState();
                }
                hintIndex = rankCount;
            }
        }
        if (!hintShown) {
            comboBonus += dt;
        }
        if (!rumbleSoft) {
            if (comboBonus >= comboTimer) {
                sunOn = false;
                int target = 2033;
                navigate(target, true);
                return;
            }
        } else if (rumbleSoft && hintColors[comboMulti] <= comboBonus) {
            sunOn = false;
            int target = 2033;
            navigate(target, true);
        }
    }

    /**
     * A round is solved when every bottom slot of column 2 (offset 24) holds a tile whose expected
     * value matches the one stored for that position. The special tile must also match
     * scoreBuffer.
     */
    private static boolean isLevelSolved() {
        for (int j = 0; j < cloudSpeed[comboMulti]; j++) {
            int  k;
            int nStack = findSpriteIndex(k = stickX[j + 24]);
            if (k == scoreOut[comboMulti] && scoreBuffer[comboMulti] > 0 && outputBuffer[comboMulti * 36 + j] != scoreBuffer[comboMulti]) {
                return false;
            }
            // findSpriteIndex returns -1 for an empty slot, and the index read here relies on that
            // value.
            if (inputTimes[nStack + 5] != outputBuffer[comboMulti * 36 + j]) {
                return false;
            }
        }

        return true;
    }

    private static int tileImageIndex(int iTile) {
        return 1621 + inputMask[comboMulti * 36 + iTile - 1] - 1;
    }

    private static int suitImageIndex(int index) {
        index--;
        if (inputMask[comboMulti * 36 + index] == 1) {
            return 1626 + inputState[comboMulti * 36 + index] - 1;
        }
        if (inputMask[comboMulti * 36 + index] == 2) {
            return 1632 + inputState[comboMulti * 36 + index] - 1;
        }
        if (inputMask[comboMulti * 36 + index] == 3) {
            return 1641 + inputState[comboMulti * 36 + index] - 1;
        }
        if (inputMask[comboMulti * 36 + index] == 4) {
            return 1649 + inputState[comboMulti * 36 + index] - 1;
        }
        if (inputMask[comboMulti * 36 + index] == 5) {
            return 1657 + inputState[comboMulti * 36 + index] - 1;
        }
        return 0;
    }

    private static int findSpriteIndex(int index) {
        int i = 0;
        while (i < 216) {
            if (index == inputTimes[i + 2]) {
                return i;
            }
            i += 6;
        }

        return -1;
    }

    private static int stackY(int i) {
        int j = 0;
        for(int k = 0; k < 12; k++) {
            if(stickX[i * 12 + k] != 0) {
                j++;
            }
        }

        // Y of the top of a column. Each stacked tile lifts it by 17.
        return 208 - getFontHeight(4) - 29 - j * 17;
    }

    private static void showHint() {
        int i = stackY(rumbleLevel) - 14 - 28;
        // When the top of the column goes above the screen, the view scrolls down far enough to
        // show it.
        if (i < 0) {
            clampView(0, absInt(stackY(rumbleLevel) - 14 - 141));
            skyOn = true;
        } else {
            clampView(0, 0);
            skyOn = true;
        }
    }

    /**
     * With no tile held, this picks up the top tile of the current column unless a round is
     * already ending. With a tile held, it drops the tile onto the column and checks for a solve.
     * The special tile cannot be dropped onto itself.
     */
    private static void handleSelection() {
        if (comboHits == 0) {
            if (!outputReady && !rumbleOn) {
                if (comboHits == 0 && (comboHits = takeTile(rumbleLevel, 11, true)) != 0) {
                    int sound = 16;
                    playSound(sound, 1, 1);
                    layoutSprites(false);
                    showHint();
                }
            }
        } else {
            int sound = 17;
            playSound(sound, 1, 1);
            int i1;
            if ((i1 = takeTile(rumbleLevel, 11, false)) != scoreOut[comboMulti] || scoreBuffer[comboMulti] <= 0) {
                placeTile(rumbleLevel, comboHits);
                comboHits = 0;
                layoutSprites(false);
                rumbleOn = isLevelSolved();
            }
        }
    }

    private static void showLevelLabel(int iLevel) {
        int width = 0;
        int level = comboMulti + 1;
        showMessage(scoreLabel = replacePlaceholder(strings[253], new StringBuffer().append("").append(level).toString(), 1), strings[257], 1024 + 128 * scoreLabel.length());
    }

    private static void showResults() {
        if (!rumbleSoft) {
            // The score is the share of time left, scaled to 1000. For example, 15000 used of
            // 60000 gives 750.
            outputSize = (1000 * (comboTimer - comboBonus) / comboTimer);
        }
        ringSpeed[0] = 20;
        ringSpeed[1] = 0;
        ringSpeed[2] = 17;
        ringSpeed[3] = 17;
        int i;
        if (!rumbleSoft) {
            String map[] = { new StringBuffer().append("").append(outputSize).toString(), new StringBuffer().append("").append((comboTimer - comboBonus) / 1000).toString() };
            i = addMenuItem(0, replacePlaceholders(strings[254], map));
        } else {
            String map2[] = { new StringBuffer().append("").append(outputSize).toString(), new StringBuffer().append("").append(rumbleTicks / 1000).toString() };
            i = addMenuItem(0, replacePlaceholders(strings[254], map2));
            menuActions[i + 13 + 1] = 24;
        }
        initItem(i, ringSpeed, 15);
        int frameEnd = 13;
        menuActions[i + frameEnd] = 22;
        menuActions[i + frameEnd + 1] = 24;
        menuActions[i + 15] = 1;
        if (lightningOn) {
            if (comboBonus < comboTimer) {
                sunOn = true;
                drawOverlay(outputSize);
            }
        } else {
            drawBox(0, outputSize, comboMulti);
            setStat(0, 0, 0);
            saveState();
        }
        // k1 is the total tile count of all rounds played so far, including this one.
        int k1 = 0;
        for (int l1 = 0; l1 <= comboMulti; l1++) {
            k1 += cloudSpeed[l1];
        }

        setPositions(comboTimer / 1000, k1);
    }

    private static void refreshSprites() {
        for (int sprite = 0; sprite < 216; sprite += 6) {
            if (inputTimes[sprite + 2] > 0) {
                int tile;
                int iPiles = (tile = findTile(tile = inputTimes[sprite + 2])) >> 16;
                int iRank = (short) tile;
                inputTimes[sprite] = max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) + (max(0, 176 - 3 * min(79, 58) >> 2) + min(79, 58)) * iPiles << 12;
                inputTimes[sprite + 1] = ((iRank * -85) * iRank - 34) << 12;
            }
        }

        layoutSprites(false);
    }

    // counts the moves needed to solve the current layout; the board is restored afterwards
    private static int countMoves() {
        System.arraycopy(stickX, 0, ringX, 0, 36);
        int steps = 0;
        boolean flag = scoreBuffer[comboMulti] > 0;
        int j = 1;
        while (!isLevelSolved() && j <= cloudSpeed[comboMulti]) {
            boolean flag1 = flag && j < cloudSpeed[comboMulti];
            int iPiles;
            int iRank = ((iPiles = findTile(j)) >> 16);
            int key = (short) iPiles;
            // A tile already at its final place in column 2 costs nothing.
            if (iRank == 2 && key == j - 1) {
                j++;
                continue;
            }
            int dst1 = pickOtherSlot(iRank, 2);
            int dst2 = pickOtherSlot(2, dst1);

            // Counts the tiles in column 2 above the slot tile j must take. Those tiles have to
            // move off first.
            int k5 = countFilled(2) - j + 1;
            if (findMatchingSlot() == 2) k5--;

            if (k5 > 0) {
                if (flag1) steps += moveToOtherSlot(dst2);
                steps += repeatPlay(2, dst1, k5);
            }
            int emptySrc = findTile(j) >> 16;
            int dst3 = pickOtherSlot(emptySrc, 2);
            int dst4 = pickOtherSlot(emptySrc, dst3);

            // Counts the tiles stacked on top of tile j in its own column. Those tiles have to
            // move before j can.
            int k6 = countFilled(emptySrc) - key - 1;
            if (findMatchingSlot() == emptySrc) k6--;

            if (k6 > 0) {
                if (flag1) steps += moveToOtherSlot(dst4);
                steps += repeatPlay(emptySrc, dst3, k6);
            }
            int movphal = pickOtherSlot(emptySrc, 2);
            if (flag1) steps += moveToOtherSlot(movphal);
            playSlot(emptySrc, 2);
            steps++;
            j++;
        }
        System.arraycopy(ringX, 0, stickX, 0, 36);

        return steps;
    }

}
