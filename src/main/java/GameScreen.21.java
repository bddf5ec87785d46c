import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelData;
    private static int dataOffset;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] dataBuffer = new byte[273786];
    private static Sound[] sounds;
    private static int currentScreen = -1;
    private static int key;
    private static int key2;
    private static int keyRepeat;
    private static int frameTime;
    private static boolean running;
    private static int frameDelay;
    private static String[] labels = new String[526];
    private static int sequence = 0;
    private static Graphics graphics;
    private static boolean redrawAll;
    private static boolean redrawHud;
    private static int[] slots = new int[5];
    private static int[] slotLimits = new int[5];
    private static Entity[] entities;
    private static boolean loaded;
    private static int cameraX;
    private static int cameraY;
    private static int cameraSpeedA;
    private static int cameraSpeedB;
    private static int cameraRangeA;
    private static int cameraRangeB;
    private static int playerX;
    private static int enemyCount;
    private static int hitCount;
    private static short[] enemyData = new short[300];
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int scrollX;
    private static int scrollY;
    private static int scrollPos;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int arrowW;
    private static int[] optionValues;
    private static int elapsedTicks;
    private static short[] sineTable;
    private static int[] animFrames;
    private static int[] animNodes;
    private static int[] commandList;
    private static short[] layout;
    private static int lastKey;
    private static byte[] bmpBuffer;
    private static int[] atlasOffsets;
    private static boolean bmpTransparent;
    private static int[] costTable3;
    private static byte[] zippedBmpBuffer;
    private static int[] costTable;
    private static int[] activeSlots;
    private static int[] frameTable;
    private static int playerMode;
    private static int cellIndex;
    private static String dialogText;
    private static String titleText;
    private static short[] atlasIndex;
    private static int[] bulletX;
    private static boolean gameOver;
    private static int[] costTable2;
    private static int[] configData;
    private static int[] bonusTable;
    private static int stageIndex;
    private static int bonusCount;
    private static int candidateCount;
    private static int candidateCursor;
    private static int clearCount;
    private static int[] candidateIds;
    private static int[] commandTags;
    private static int score;
    private static int remainingTime;
    private static boolean endShown;
    private static int[] keyX;
    private static int[] comboTable;
    private static boolean bossDefeated;
    private static int distance;
    private static int idleTime;
    private static int lastBonus;
    private static int baseX;
    private static int bufferCount;
    private static short[] trackData;
    private static int[] markerPositions;
    private static int doorKeys;
    private static int windowX;
    private static byte[] effectTable;
    private static boolean hasGoalNear;
    private static String helpText;
    private static int[] activeMessages;
    private static int messageType;
    private static boolean inputReady;
    private static int[] pathCells;
    private static int[] ladderY;
    private static int[] lastTapPos;
    private static int entryIndex;
    private static short[] bank;
    private static int[] bankState;
    private static int bankOffset;
    private static int bankPhase;
    private static int bankMode;

    private static void spawnNextCandidate() {
        if (candidateCursor >= candidateCount)
            return;

        // The configured spawn time is in seconds and is scaled by 1000 so it can be compared with
        // bonusCount. The candidate waits until that count reaches it.
        int spawnTime = readPixel(configData, stageIndex, 62, candidateCursor) * 1000;
        if (bonusCount < spawnTime)
            return;

        // Slots are 24 ints each; -1 marks a free slot.
        int freeSlot = -1;
        // The slot table holds 12 slots of 24 ints each, 288 in total, and a slot is free while
        // its first int is -1.
        for (int j = 0; j < 288; j += 24) {
            if (activeSlots[j] == -1) {
                freeSlot = j / 24;
                break;
            }
        }

        if (freeSlot == -1)
            return;

        // Each packed entry keeps the type in its top byte, the list in its low 23 bits, and the
        // overlap flag in bit 23.
        int entry = candidateIds[candidateCursor++];
        int type = entry >> 24;
        int list = entry & 0x7FFFFF;
        boolean overlap = (entry & 0x800000) != 0;
        int worldX = 0;
        int worldY = 0;

        // When commandTags marks this cursor, the next entry holds the position and is read
        // without advancing the cursor. clearCount then moves on to the next tag.
        if (commandTags[clearCount] == candidateCursor) {
            int next = candidateIds[candidateCursor];
            worldX = next >> 24;
            worldY = next & 0x7FFFFF;
            clearCount++;
        } else if (type == 17) {
            worldY = packIndex(8, 2);
            overlap = false;
        } else if (type == 18) {
            worldY = randomBelow(4) + 1;
            overlap = false;
        }

        for (int k = 0; k < 288; k += 24) {
            if (activeSlots[k] != -1)
                continue;

            // Only ints 0 to 22 are cleared here, so int 23 keeps whatever the previous occupant
            // left until rotate writes it.
            for (int B = 0; B < 23; B++)
                activeSlots[k + B] = 0;

            activeSlots[k] = 1;
            activeSlots[k + 18] = type;
            activeSlots[k + 13] = list;
            activeSlots[k + 14] = worldY;
            int cost = 0;

            if (activeSlots[k + 13] > 0) cost++;
            if (activeSlots[k + 14] > 0) cost++;

            // A slot gets mode 2 when both list and worldY are positive or the overlap flag is
            // set, and mode 1 otherwise.
            if (cost == 2 || overlap)
                activeSlots[k + 16] = 2;
            else
                activeSlots[k + 16] = 1;

            // For type 18, the random value from 1 to 4 becomes the mode, and the position field
            // is zeroed.
            if (type == 18) {
                activeSlots[k + 16] = worldY;
                activeSlots[k + 14] = 0;
            }

            int column = playerMode == 1 ? 52 : 53;
            int level = readPixel(configData, stageIndex, column, 0);
            // The first bonus column is a percentage discount. For example, a base of 5 with a
            // bonus of 20 gives 1000*5*80/100 = 4000.
            int value = 1000 * readPixel(costTable2, type - 9, 0, 0) * (100 - readPixel(bonusTable, level, 0, 0)) / 100;
            activeSlots[k + 5] = value;
            value = 1000 * readPixel(costTable2, type - 9, 1, 0) * readPixel(bonusTable, level, 1, 0) / 100;
            activeSlots[k + 6] = value;
            activeSlots[k + 7] = 1000 * readPixel(costTable2, type - 9, 5, 0);
            activeSlots[k + 19] = worldX;
            activeSlots[k + 21] = 0;
            activeSlots[k + 15] = overlap ? 536870912 : 0;
            activeSlots[k + 8] = 1000 * readPixel(costTable2, type - 9, 6, 0);
            activeSlots[k + 9] = 1000 * readPixel(costTable2, type - 9, 7, 0);
            activeSlots[k + 22] = remainingTime;
            rotate(k, 0, 5);

            if (activeSlots[k + 19] > 0)
                rotate(k, 1, 5);

            // Int 23 packs x in its high 16 bits and y in its low 16 bits. The offsets are
            // multiplied by 181>>8, which is about 0.707, so 16 becomes 11.
            addEntry(1, k, (activeSlots[k + 23] >> 16) + ((isFlagClear() ? 16 : 43) * 181 >> 8), (short) activeSlots[k + 23] + ((isFlagClear() ? 12 : -23) * 181 >> 8));
            playSound(20, 1, 1);
            // Only one slot is filled per call, even though the scan could find more.
            break;
        }

        registerType(type);
        registerType(worldX);
    }

    private static String getImage(int u) {
        return replacePlaceholder(labels[38], formatNumber(u, labels[39]), 1);
    }

    private static String getImage(int u, String u1) {
        // u is a count of seconds. The six digits are tens of hours, units of hours, tens of
        // minutes, units of minutes, tens of seconds and units of seconds. For example, 3725 gives
        // 0,1,0,2,0,5.
        int q = u % 60 / 10;
        int w = u / 60;
        int e = w / 60 / 10;
        int r = (w / 60) % 10;
        int t = w % 60 / 10;
        int y = w % 60 % 10;
        u = u % 60 % 10;
        return replacePlaceholders(u1, new String[]{"" + e, "" + r, "" + t, "" + y, "" + q, "" + u});
    }

    private static int findStageEffect() {
        int index = -1;
        // effectTable is stored as pairs of a 1-based stage and a value. The first match wins, and
        // the method returns -1 when there is none.
        for (int i = 0; i < effectTable.length; i += 2) {
            if (effectTable[i] == stageIndex + 1) {
                index = effectTable[i + 1];
                break;
            }
        }

        return index;
    }

    private static void drawMarker(int u, int u1, int u2) {
        int q = ladderY[0] >> 12;
        int w = ladderY[1] >> 12;

        if (u == 2023) {
            // The sine index advances half a step per tick and wraps at 512 entries. The table
            // value is scaled so the bob swings about ±7 pixels.
            drawSprite(1006, u1 + q, u2 + w - 14 + (sineTable[elapsedTicks * 4 >> 3 & 0x1FF] * 7 >> 12), 33, 0);
        } else {
            int e = 0;
            // For 200 ticks after a bonus, the sprite alternates frames every 100 ticks.
            if (elapsedTicks - lastBonus < 200) {
                e = (elapsedTicks - lastBonus) / 100;
                e %= 2;
            }
            drawSprite(1003 + e, q + u1, w + u2, 20, 0);
        }
    }

    private static void addMessage(int u) {
        // The message is ignored if it is already active. If all six entries are taken, the
        // message is still shown but not recorded.
        for (int j = 0; j < 6; j++) {
            if (activeMessages[j] == u) {
                return;
            }
        }

        for (int j = 0; j < 6; j++) {
            if (activeMessages[j] == -1) {
                activeMessages[j] = u;
                break;
            }
        }
        String q = null;
        hasGoalNear = true;
        messageType = u;
        if (u == 4)
            playSound(43, 1, 1);
        if (u == 3)
            playSound(42, 1, 1);
        if (u == 0)
            q = getImage(doorKeys);
        else if (u == 1) ;
        else if (u == 2)
            q = labels[177 + (cellIndex / 10)];
        String[] args = new String[]{q};
        helpText = replacePlaceholders(labels[u + 140], args);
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

    private static int countMatches(int index, int u) {
        int matches = 0;

        // When the history top is 2031 to 2034, the result is always 1.
        boolean x = ((peekHistory() >= 2031) && (peekHistory() <= 2034));
        if (x) return 1;

        if ((u == 1) || (u == 2) || (u == 8) || (u == 10))
            matches++;

        // This counts pairs whose stage has been reached by index+1 and whose value equals u.
        for (int j = 0; j < effectTable.length; j += 2)
            if ((index + 1 >= effectTable[j]) && (u == effectTable[j + 1]))
                matches++;

        return matches;
    }

    private static void spawnBonus(int index) {
        // Bonuses only appear when option 5 is 1 and option 6 is not negative.
        if ((optionValues[6] > -1 ? optionValues[5] : 0) != 1) return;
        int q = (packedPosition() >> 16) + arrowW;
        int w = (short) packedPosition();
        int e = baseX + bufferCount;

        if (rollChance(1500, 10) >> 12 == 1 || index == 2022) {
            if (e >= windowX)
                drawSprite(1025, q - 5, w + 3, 3, 0);
            else if (e >= doorKeys)
                drawSprite(1024, q - 5, w + 3, 3, 0);
        }

        if (rollChance(1500, 10) >> 12 == 1 && !inputReady) {
            int phase = 0;
            for (int i = 0; i < 10; i++) {
                // Ten nodes are placed on an ellipse about 28 by 25 around the point. The phase
                // step of 409, shifted right by 3, is about 51 of the 512 table entries, so ten
                // steps make roughly one turn. The +128 offset turns sine into cosine.
                int c = newAnimNode(4, 700, q + ((sineTable[((phase >> 3) + 128) & 0x1FF] * 28) >> 12) - 7 - 88, w + ((sineTable[(phase >> 3) & 0x1FF] * 25) >> 12) - 7 - 104, 0);
                insertNode(c, 200001);
                // Start delays are staggered from -400 to -40, so the nodes appear one after
                // another.
                commandList[c + 3] = -(10 - i) * 40;
                phase += 409;
            }
            // This effect runs only once until inputReady is cleared.
            inputReady = true;
        }
    }

    private static void navigate(int u, int u1) {
        if (u1 == 1) {
            if (u == 1)
                playSound(27, 1, 1);
            else if (u == 2)
                playSound(29, 1, 1);
            else if (u == 3)
                playSound(29, 1, 1);
            else if (u == 7) {
                reset2();
                gameOver = false;
                switchScreen(11, 0);
                endShown = false;
                playSound(33, 1, 1);
            } else if (u == 5)
                playSound(30, 1, 1);
            else if (u == 6) {
                if ((score >= 7) && (score < 9)) {
                    playSound(31, 1, 1);
                    return;
                }
            } else if (u == 8)
                playSound(46, 1, 1);
        } else if (u1 == 3) {
            if (u == 1)
                playSound(28, 1, 1);
            else if (u == 2)
                playSound(28, 1, 1);
            else if (u == 3)
                playSound(28, 1, 1);
            else if (u == 7) {
                playSound(33, 1, 1);
            } else if (u == 6) {
                if ((score >= 7) && (score < 9)) {
                    playSound(32, 1, 1);
                    return;
                }
            }
        }
    }

    private static void handleInput(int u) {
        int q = frameTable[u];
        int w = frameTable[u + 1];
        int e = lastKey;
        // r is the number of set bits in the low 20 bits of the last key. Bits 16 to 19 must be
        // zero for the 3- and 4-bit cases.
        int r = countBits(e & 0xFFFFF);

        if (bossDefeated) {
            int t = frameTable[u + 5];
            int y = frameTable[u + 6];

            if (w == 2) {
                if ((r == 1) || ((r == 3) && (((e >> 16) & 0x0F) == 0)))
                    spawnParticles(t - 14, y - 14, 200001, 28, 28, 0, 0, 0);
            } else if (w == 3) {
                if (((r == 2) || (r == 4)) && (((e >> 16) & 0x0F) == 0))
                    spawnParticles(t - 14, y - 14, 200001, 28, 28, 0, 0, 0);
            } else
                spawnParticles(t - 14, y - 14, 200001, 28, 28, 0, 0, 0);
        }

        if (q == 1) {

        } else if (q == 0) {

            if (w == 2) {
                if ((r == 1) || ((r == 3) && (((e >> 16) & 0x0F) == 0)))
                    pressKey(2, w);
            } else if (w == 3) {
                if (((r == 2) || (r == 4)) && (((e >> 16) & 0x0F) == 0))
                    pressKey(2, w);
            } else
                pressKey(10, 10);
        } else if (q == 3)
            pressKey(1, w);
    }

    private static void pressSpecialKey(int u) {
        pressKey(u, 9);
    }

    // The combo table holds five sequences of three key pairs; keyX tracks the progress.
    private static void pressKey(int u, int u1) {
        int filled = 0;

        for (int w = 0; w < 3; w++) {
            if (keyX[w] != 0)
                filled++;
        }

        int i;
        if ((i = keyX[0]) > 0)
            i--;

        int w, e = 0;
        // When no step is filled, w is 0 and the else branch runs, so a new sequence can only be
        // started from its first pair.
        if ((w = filled * 2) != 0
                && ((u == comboTable[(i * 6) + w] && u1 == comboTable[(i * 6) + w + 1])
                || comboTable[w] == -1)) {
            idleTime = 0;
            keyX[w / 2] = i + 1;
            boolean q = false;

            if ((keyX[0] == keyX[1]) && (keyX[1] == keyX[2])) {
                q = true;
            }

            for (int r = 0; r < 3; r++) {
                if (keyX[r] == 0)
                    q = false;
                else
                    e++;
            }

            if (q) {
                addMessage(5);
                playSound(36, 1, 1);

                if (bossDefeated) {
                    // Completing a combo again while boss mode is active takes 3500 from distance,
                    // with a floor of 0.
                    distance -= 3500;
                    if (distance < 0) distance = 0;
                }

                bossDefeated = true;
                fillArray(keyX, 0);
                idleTime = 0;
            } else if (e == 3) {
                fillArray(keyX, 0);
                idleTime = 0;
            }
        } else {
            fillArray(keyX, 0);
            for (int r = 0; r < 5 * 6; r += 6) {
                int t = comboTable[r];
                int y = comboTable[r + 1];
                if (u == t && u1 == y) {
                    keyX[0] = (r / 6) + 1;
                    idleTime = 0;
                }
            }
        }
    }

    private static void updateComboTimer(int u) {
        if (bossDefeated)
            return;
        idleTime += u;
        // A combo that has started is dropped after 2000 units without input. This timer stops
        // once boss mode is on.
        if (keyX[0] != 0 && idleTime >= 2000) {
            fillArray(keyX, 0);
            idleTime = 0;
        }
    }

    private static boolean setScoreStage(int u) {
        if (peekHistory() != 2012)
            return true;
        // On screen 2012, only 0 and 2 are accepted, and 3 only when score is non-zero. Other
        // values return false and leave score unchanged.
        if (u != 0 && u != 2) {
            if (u == 3 && score != 0) {
                score = 3;
                return true;
            }
            return false;
        }
        score = u;
        return true;
    }

    private static void loadTrackData() {
        trackData = loadShorts(0, 10487, 520, (short[]) null);
        fillArray(markerPositions = new int[10], -1);
        // The markers start at 10 and are spaced 25 apart: 10, 35, ..., 235.
        for (int i = 0; i < 10; i++)
            markerPositions[i] = 10 + i * 25;
    }

    private static int cellScale() {
        int i;
        // The result is full scale (4096) only for cell decades 0 and 2, and 0 for the rest.
        if ((i = cellIndex / 10) != 0 && i != 2)
            return 0;
        return 4096;
    }

    private static boolean canManufacture() {
        if (!isFlagClear()) {
            if (176 < bankState[7]) return true;
        } else if (176 < bankState[6]) {
            return true;
        }

        return false;
    }

    private static boolean canEquip() {
        if (isFlagClear()) {
            if (208 < bankState[7]) return true;
        } else if (208 < bankState[6]) return true;

        return false;
    }

    private static void resetState2() {
        fillArray(ladderY, 0);
        fillArray(lastTapPos, 0);
        clearEntries();
    }

    private static void clearEntries() {
        fillArray(pathCells, 0);
        entryIndex = -1;
    }

    private static void addEntry(int u, int u1, int u2, int u3) {
        int q = -1;
        int w = u3;
        int e = u2;

        // pathCells holds 25 records of 4 ints: kind, id, x, y. A kind of 0 marks a free record.
        for (int r = 0; r < 100; r += 4) {
            if ((pathCells[r] > 0)
                    && (pathCells[r + 2] == e)
                    && (pathCells[r + 3] == w)) {
                q = r;
                break;
            }
        }

        // An existing record at the same spot keeps its kind but loses its id, and the new record
        // is still added. When all 25 records are full, the add is dropped.
        if (q != -1) pathCells[q + 1] = 0;

        for (int t = 0; t < 100; t += 4) {
            if (pathCells[t] == 0) {
                pathCells[t] = u;
                pathCells[t + 1] = u1;
                pathCells[t + 2] = u2;
                pathCells[t + 3] = u3;
                return;
            }
        }
    }

    private static int findEntry(int u, int u1) {
        for (int j = 0; j < 100; j += 4) {
            if ((pathCells[j] == u) && (pathCells[j + 1] == u1)) {
                return j;
            }
        }
        return -1;
    }

    private static boolean selectEntry(int u) {
        if (u >= 0) {
            entryIndex = u;
            int j = pathCells[u + 2];
            int q = pathCells[u + 3];
            lastTapPos[0] = j;
            lastTapPos[1] = q;
            return true;
        }
        return false;
    }

    private static boolean moveToNearest(int u, int u1) {
        int[] q = bulletX;
        int j = lastTapPos[0];
        int w = lastTapPos[1];

        int e = -1;
        int t = Integer.MAX_VALUE;
        int y = Integer.MAX_VALUE;

        // A non-zero u means horizontal movement with sign u. Otherwise u1 gives the vertical
        // sign.
        boolean i = u != 0;
        boolean k = !i;

        for (int o = 0; o < 100; o += 4) {
            if (pathCells[o] == 0) continue;

            int l = pathCells[o + 2];
            int h = pathCells[o + 3];
            if ((l == j) && (h == w)) continue;

            int r = l - j;
            int z = h - w;

            int c = absValue(r);
            int b = absValue(z);
            int m = r * r + z * z;
            // The rank starts at 3. It drops by one when the candidate lies more along the axis
            // than across it, and again when the offset across is under 21. Ties are broken by
            // squared distance.
            int rank = 3;

            // Candidates in the requested direction rank better when aligned and close.
            if ((i && u * r > 0) || (k && u1 * z > 0)) {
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
            q[0] = pathCells[e + 2];
            q[1] = pathCells[e + 3];
            z = true;
        } else {
            z = false;
        }

        if (z) {
            // The chosen record is found again by its coordinates, so the first record at that
            // spot is the one selected.
            for (int o = 0; o < 100; o += 4) {
                if ((pathCells[o + 2] != bulletX[0]) || (pathCells[o + 3] != bulletX[1]))
                    continue;
                selectEntry(o);
                if (peekHistory() == 2012) {
                    boolean h = pathCells[o] == 2;

                    if (canManufacture() || !canEquip())
                        if (!h) {
                            if (!isFlagClear()) {
                                if (canManufacture()) setViewOffset(141, 0);
                            } else if (canEquip()) {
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
        ladderY[0] = lastTapPos[0] << 12;
        ladderY[1] = lastTapPos[1] << 12;
    }

    private static void moveCamera() {
        moveTowards(ladderY, lastTapPos[0], lastTapPos[1], 512, 8192);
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
        drawStageLayout();

        bankState[12] = 0;
        if (isFlagClear())
            runScript(bankState[10]);
        else
            runScript(bankState[11]);

        rebuildLayout();
    }

    private static int scoreFor(int u) {
        int q = bankState[8];
        int w = bankState[9];

        u = clamp(u, q, w);

        // Values in the top fifth of the range [q,w] return 20100. The rest map linearly onto
        // 10001 to 10100. For example, with q=0 and w=100, u=50 gives 15050.
        if (u >= q + (w - q << 2) / 5)
            return 20100;

        return 10001 + (10099 * (u - q) / (w - q));
    }
}
