import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] colorTable;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] imageBuffer = new byte[273786];
    private static boolean decodeFlag;

    private static int tick = 0;
    private static int levelIndex = 0;
    private static int lastKey = -1;
    private static int lastPointer = -1;
    private static int menuIndex;
    private static int selectedRow;
    private static int frameCounter;
    private static int bonus;

    private static String[] strings = new String[526];
    private static boolean[] flags = new boolean[110];
    private static boolean[] flagsExtra = new boolean[20];

    private static Graphics backBuffer;
    private static boolean bossActive;
    private static boolean helpShown;
    private static boolean pauseShown;

    private static int[] stageScores = new int[5];
    private static int speedLevel;
    private static int coinCount;
    private static int keyCount;

    private static Sprite2[] sprites;
    private static int spriteY;
    private static int spriteFrame;

    private static int menuCursor;
    private static int menuOffset;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuGap;

    private static short[] enemyData = new short[300];

    private static boolean lightOn;

    private static int[] itemData;
    private static int elapsedTicks;
    private static int dirX;
    private static short[] heatMap;
    private static int[] commandList;
    private static short[] shortTable;
    private static int[] valueTable;
    private static int[] limitTable;
    private static int[] indexTable;
    private static byte[] byteTable;
    private static int currentIndex;
    private static byte[] bmpBuffer;
    private static byte[] kinds;
    private static int[] board;
    private static int[] bulletPositions;
    private static int[] boardStats;
    private static byte[] dataBuffer;
    private static int[] nodeRight;
    private static int spawnTimer;
    private static int comboCount2;
    private static int dirtyCount;
    private static int bitPos;
    private static int cameraAngle;
    private static int lastAngle;
    private static int targetAngle;
    private static int lastChangeTick;
    private static int angleSpeed;
    private static int startTick;
    private static int currentLevel;
    private static int energy2;
    private static int progressB;
    private static int[] activeSlots;
    private static int difficulty2;
    private static boolean animating2;
    private static int[] bulletX;
    private static int hintX;
    private static int hintY;
    private static int agility;
    private static boolean exitRequested2;
    private static int[] cameraOffsets;
    private static int[] pathCells;
    private static short[] offsetTable;

    private static int findSourceStack() {
        for (int stack = 0; stack < 3; stack++) {
            if (takeTile(stack, 11, false) == kinds[currentIndex] && bmpBuffer[currentIndex] > 0) {
                return stack;
            }
        }
        return -1;
    }

    private static int otherStack(int first, int second) {
        for (int stack = 0; stack < 3; stack++) {
            if (stack != first && stack != second) {
                return stack;
            }
        }
        return -1;
    }

    private static void moveTopTile(int from, int to) {
        placeTile(to, takeTile(from, 11, true));
    }

    private static int moveTiles(int from, int to, int count) {
        for (int n = 0; n < count; n++) {
            moveTopTile(from, to);
        }
        return max(0, count);
    }

    private static int autoMoveTo(int target) {
        int source;
        if ((source = findSourceStack()) >= 0 && source != target) {
            moveTopTile(source, target);
            return 1;
        }
        return 0;
    }

    private static void loadLevel(int level) {
        currentLevel = level;
        if (!animating2) {
            String message = replacePlaceholder(strings[253], currentLevel + 1 + "", 1);
            showMessage(message, null, 1024 + (message.length() << 7));
            energy2 += comboCount2;
            progressB += dirtyCount;
            setStat(1, currentLevel, energy2);
            drawBox(1, energy2, currentLevel);
            saveState();
        }

        fillArray(bulletPositions, 0);
        fillArray(boardStats, 0);
        resetState();
        updateCounters();
        // six bytes per level; the table used depends on the mode
        int offset = level * 6;
        if (!animating2) {
            offset += 60;
        } else if (difficulty2 == 2) {
            offset += 30;
        }

        byte normalCount = dataBuffer[offset];
        byte firstSpecialCount = dataBuffer[offset + 1];
        byte secondSpecialCount = dataBuffer[offset + 2];
        byte targetCount = dataBuffer[offset + 3];
        int total = normalCount + firstSpecialCount + secondSpecialCount;
        fillArray(nodeRight, 0);

        // scatter the special pieces over the drop order, never among the first three
        for (int n = 0; n < firstSpecialCount + secondSpecialCount; ++n) {
            int slot;
            do {
                slot = randomBelow(total);
            } while (slot < 3 || nodeRight[slot] != 0);

            // Earlier picks get frame 1679, the rest 1678.
            nodeRight[slot] = n < firstSpecialCount ? 1679 : 1678;
        }

        boardStats[12] = total;
        boardStats[14] = normalCount;
        boardStats[15] = targetCount;
        // Fall time and spawn interval are given as percentages of 5000 and 2500.
        boardStats[20] = 5000 * dataBuffer[offset + 4] / 100;
        boardStats[21] = 2500 * dataBuffer[offset + 5] / 100;
        // Fall step per unit of time; divides by zero if the level's fall percentage is 0.
        boardStats[19] = 10000000 / boardStats[20];
        cameraOffsets[8] = 0;
        cameraOffsets[7] = 0;
        updateViewport();
        // The first piece drops after a quarter of the usual interval.
        spawnTimer = boardStats[21] >> 2;
        comboCount2 = 0;
        dirtyCount = 0;
        bitPos = 1;
        startTick = elapsedTicks;
    }

    private static void refreshStats() {
        hintX = animating2 ? comboCount2 * 10 : (energy2 + comboCount2) * 10;
        hintY = animating2 ? comboCount2 : energy2 + comboCount2;
        agility = animating2 ? dirtyCount : progressB + dirtyCount;
        exitRequested2 = comboCount2 >= boardStats[15];
        int item = addMenuItem(0, strings[261]);
        itemData[item + 13 + 1] = 24;
        if (exitRequested2) {
            drawOverlay(hintX);
        }

        setPositions((elapsedTicks - startTick) / 1000, comboCount2);
    }

    private static void resetState() {
        cameraOffsets[1] = 104;
        cameraOffsets[2] = 164;
        cameraOffsets[9] = widthOf(1621);
        cameraOffsets[10] = heightOf(1621) >> 1;
        cameraOffsets[11] = 0;
        cameraOffsets[12] = 176;
        cameraOffsets[6] = 0;
        cameraOffsets[5] = 0;
        cameraOffsets[7] = 0;
        cameraAngle = 0;
        lastAngle = 0;
        targetAngle = 0;
        lastChangeTick = -1;
        angleSpeed = 0;
        boardStats[16] = 360448;
        updateCamera(true);
        layoutEntities(true);
        updateCamera(true);
    }

    private static void scheduleMove() {
        if (bitPos == 1) {
            // Each move shifts the target by one unit of 1024 in the chosen direction, held within
            // -4096..4096.
            int target = clamp(targetAngle + (dirX << 10), -4096, 4096);
            lastAngle = cameraAngle;
            targetAngle = target;
            lastChangeTick = elapsedTicks;
            angleSpeed = 400;
        }
    }

    /**
     * Advances one falling piece; returns the remaining life, or 0 once it is caught or has fallen
     * past the stack.
     */
    private static int moveEntity(int entry, int life) {
        int x = bulletPositions[entry + 7];
        // Screen y grows from 0 to 208 as the life in entry+8 runs down to 0; e.g. with
        // boardStats[20] = 2500, a life of 1250 puts the piece at y = 104.
        int y = 208 - 208 * bulletPositions[entry + 8] / boardStats[20];
        int stackX = cameraOffsets[5];
        int stackOffset = 0;
        // With pieces stacked, the catch point is the top stacked piece (slot (count-1)*9), not
        // the crane position.
        if (boardStats[4] > 0) {
            int top = (boardStats[4] - 1) * 9;
            stackX = bulletPositions[top];
            stackOffset = bulletPositions[top + 7];
        }

        int catchTop = boardStats[11] - boardStats[9];
        int catchBottom = boardStats[11] + boardStats[10];
        int dx = x - stackX;
        int distance = abs(dx);
        int kind = bulletPositions[entry + 6];
        // The horizontal test compares whole pixels: positions carry 12 fractional bits, so
        // distance >> 12 drops them.
        if (y >= catchTop && y <= catchBottom && distance >> 12 < boardStats[8]) {
            // Special pieces are never stacked; catching one removes the topmost stacked piece
            // instead (effect 3 or 4).
            if (kind == 1678) {
                removeEntity(3, 1);
                playSound(25, 1, 1);
            } else if (kind == 1679) {
                removeEntity(4, 1);
                playSound(25, 1, 1);
            } else {
                // The new piece keeps its offset relative to the stack base, so it stays where it
                // landed on the piece below.
                int newOffset = stackOffset + dx;
                int newSlot = -1;
                // Stacked slots lie below 702 (78 slots of 9 ints); past that no slot is taken and
                // newSlot stays -1.
                if (boardStats[4] + 1 < 78) {
                    for (int slot = 0; slot < 792; slot += 9) {
                        if (bulletPositions[slot + 6] == 0) {
                            bulletPositions[slot + 6] = kind;
                            bulletPositions[slot + 7] = newOffset;
                            boardStats[4]++;
                            newSlot = slot;
                            break;
                        }
                    }

                    updateCounters();
                }

                // The caught piece's current x, y and angle are copied so it appears in place
                // before layout moves it.
                bulletPositions[newSlot] = bulletPositions[entry];
                bulletPositions[newSlot + 2] = bulletPositions[entry + 2];
                bulletPositions[newSlot + 4] = bulletPositions[entry + 4];
                comboCount2++;
                spawnEnemy(entry, 0, 0);
                playSound(17, 1, 1);
            }
            life = 0;
        } else if (y >= catchBottom) {
            int drift = 0;
            int effect = 2;
            // A miss that still overlaps the stack width bounces off to the side; otherwise it
            // just falls.
            if (distance >> 12 < cameraOffsets[9] && kind != 1678 && kind != 1679) {
                drift = x < stackX ? 7 : -7;
                effect = 1;
                playSound(26, 1, 1);
            }

            spawnEnemy(entry, effect, drift);
            life = 0;
        }

        // Each coordinate pair holds current and previous values; writing both stops interpolation
        // from a stale position.
        for (int copy = 0; copy < 2; copy++) {
            bulletPositions[entry + 1 - copy] = x;
            bulletPositions[entry + 3 - copy] = y << 12;
            bulletPositions[entry + 5 - copy] = 0;
        }
        return life;
    }

    private static void updateFrame(int elapsed) {
        // Slots 702..791 hold the falling pieces, ten of them; entry+8 is their remaining life.
        for (int slot = 702; slot < 792; slot += 9) {
            int life;
            if ((life = bulletPositions[slot + 8]) > 0) {
                int remaining;
                if ((remaining = moveEntity(slot, max(0, life - elapsed))) <= 0) {
                    remaining = -1;
                    bulletPositions[slot + 6] = 0;
                }
                bulletPositions[slot + 8] = remaining;
            }
        }

        int finished = 0;
        // Spawning stops once every queued piece has dropped (boardStats[13] reaches
        // boardStats[12]) or the round is no longer in play.
        if (bitPos != 1 || boardStats[13] >= boardStats[12]) {
            int falling = 0;
            for (int slot = 702; slot < 792; slot += 9) {
                if (bulletPositions[slot + 6] != 0) {
                    falling = 1;
                    break;
                }
            }

            finished = falling == 0 ? 1 : 0;
            // the round only ends once the effect particles of types 7..10 are gone
            for (int type = 7; type <= 10; type++) {
                int found = -1;
                if (finished != 0) {
                    // Particle commands are matched by their key, 3 in the low byte with the
                    // particle type shifted left by 8.
                    int key = 3 | type << 8;
                    for (int index = 0; index < commandList.length; index += 8) {
                        if (commandList[index] == key) {
                            found = index;
                            break;
                        }
                    }
                }
                finished = finished != 0 && found == -1 ? 1 : 0;
            }
        } else if ((spawnTimer -= elapsed) <= 0) {
            // Adding the interval rather than resetting keeps the spawn rate steady when a frame
            // overshoots.
            spawnTimer += boardStats[21];
            // A zero entry in the drop order means an ordinary piece, chosen at random from six
            // frames below.
            int kind = nodeRight[boardStats[13]];

            for (int slot = 702; slot < 792; slot += 9) {
                if (bulletPositions[slot + 6] != 0) {
                    continue;
                }

                int x;
                do {
                    // Drop columns are multiples of 90112 (22 pixels in 12-bit fixed point); each
                    // new column differs from the last by at most two columns.
                    x = 90112 * (1 + randomBelow(7));
                } while (x == boardStats[16] || abs(x - boardStats[16]) > 180224);

                boardStats[16] = x;
                if (kind == 0) {
                    kind = 1626 + randomBelow(6);
                }

                bulletPositions[slot + 6] = kind;
                bulletPositions[slot + 7] = x;
                // Life covers the fall time plus one extra step (boardStats[19]), so the piece
                // starts just above the screen top.
                int life = boardStats[20] + boardStats[19];
                bulletPositions[slot + 8] = life;
                moveEntity(slot, life);
                break;
            }

            boardStats[13]++;
        }

        // The round also ends once more pieces are lost than the win target can spare.
        if ((finished | (dirtyCount > boardStats[14] - boardStats[15] ? 1 : 0)) != 0) {
            int won = comboCount2 >= boardStats[15] ? 1 : 0;
            // First pass only shows the result message; the next steps wait until the message is
            // gone.
            if (bitPos == 1) {
                bitPos = 2;
                String message = won != 0 ? strings[265] : strings[266];
                showMessage(message, null, 1024 + 128 * message.length());
            } else if (!hasMessage() && peekHistory() == 2032) {
                if (animating2) {
                    exitRequested2 = comboCount2 >= boardStats[15];
                    navigate(2033, true);
                } else if (!animating2 && won != 0 && currentLevel + 1 < 20) {
                    // The campaign has 20 levels (0..19); a win advances until the last.
                    loadLevel(++currentLevel);
                } else if (!animating2 && (won == 0 || currentLevel == 19)) {
                    drawBox(1, (energy2 + comboCount2) * 10, currentLevel);
                    setStat(1, 0, 0);
                    saveState();
                    navigate(2033, true);
                }
            }
        }

        // The catch line sits one piece height above the stack top, following the scroll offset.
        boardStats[11] = cameraOffsets[2] + (cameraOffsets[7] >> 12) - boardStats[4] * cameraOffsets[10];
        layoutEntities(false);
    }

    private static void updateViewport() {
        for (int slot = 0; slot < 792; slot += 9) {
            if (bulletPositions[slot + 6] > 0) {
                for (int field = 0; field < 6; field += 2) {
                    bulletPositions[slot + field] = clampMove(bulletPositions[slot + field], bulletPositions[slot + field + 1], 512, 512);
                }
            }
        }

        cameraAngle = lerp(lastAngle, targetAngle, elapsedTicks - lastChangeTick, angleSpeed);
        updateCamera(false);
        boardStats[5] = clampMove(boardStats[5], boardStats[6], 512, 2048);
    }

    private static void updateCamera(boolean snap) {
        // Shift binds looser than +, so this is ((right+left)>>1)<<12, the middle in 12-bit fixed
        // point.
        int center = cameraOffsets[12] + cameraOffsets[11] >> 1 << 12;
        int halfWidth = cameraOffsets[12] - cameraOffsets[11] >> 1;
        if (boardStats[4] > 0) {
            cameraAngle = clamp(cameraAngle, -4096, 4096);
        }

        // The angle spans -4096..4096, i.e. -1..1 in 12-bit fixed point, so halfWidth times it
        // spans the whole track.
        cameraOffsets[5] = center + cameraAngle * halfWidth;
        cameraOffsets[6] = center + targetAngle * halfWidth;
        cameraOffsets[7] = clampMove(cameraOffsets[7], cameraOffsets[8], 256, 1024);
        if (snap) {
            cameraOffsets[5] = cameraOffsets[6];
            cameraOffsets[7] = cameraOffsets[8];
        }

    }

    private static void removeEntity(int effect, int count) {
        // A single pass; count is not used.
        for (int pass = 0; pass < 1; ++pass) {
            for (int slot = 0; slot < 792; slot += 9) {
                // Only stacked slots below 702 are searched; falling pieces are never removed
                // here.
                if (slot >= 702) {
                    break;
                }

                // only the topmost stacked piece is removed
                if (bulletPositions[slot + 6] != 0 && bulletPositions[slot + 6 + 9] == 0) {
                    bulletPositions[slot + 6] = 0;
                    boardStats[4]--;
                    comboCount2--;
                    dirtyCount++;
                    updateCounters();
                    spawnEnemy(slot, effect, 0);
                    break;
                }
            }
        }

    }

    private static void updateCounters() {
        // Sway grows with stack height from the third piece on, capped at 11.
        int sway = clamp(boardStats[4] - 2, 0, 11);
        boardStats[6] = sway;
        boardStats[7] = 8;
        boardStats[8] = cameraOffsets[9] / 3;
        boardStats[9] = cameraOffsets[10] >> 3;
        boardStats[10] = cameraOffsets[10] >> 2;
    }

    private static void layoutEntities(boolean snap) {
        bulletX[0] = 0;
        bulletX[1] = 0;
        int lowest = Integer.MAX_VALUE;

        for (int slot = 0; slot < 792; slot += 9) {
            // A slot whose x still holds Integer.MAX_VALUE has no prior position, so both copies
            // get written.
            int copyBoth = !snap && bulletPositions[slot] != Integer.MAX_VALUE ? 0 : 1;
            int[] sway = bulletX;
            int stackCount = 0;
            // Counts the contiguous run of filled slots from the bottom, i.e. the stack height.
            for (int other = 0; other < 792 && bulletPositions[other + 6] != 0; other += 9) {
                stackCount++;
            }

            int index = slot / 9;
            int baseY = (cameraOffsets[2] << 12) + cameraOffsets[7] - index * (cameraOffsets[10] << 12);
            int baseX = cameraOffsets[5];
            int topY;
            if (index < 78 && bulletPositions[slot + 6] > 0) {
                int x = baseX + bulletPositions[slot + 7];
                int y = baseY;
                int angle = 0;
                // The two bottom pieces stay fixed; only the top boardStats[7] pieces sway, their
                // offsets adding up upward.
                if (index >= 2 && stackCount - 1 - index < boardStats[7]) {
                    int amplitude = boardStats[5];
                    // heatMap is read as a 512-entry wave, indexed by ticks with wraparound
                    // through & 0x1ff.
                    int swayX = heatMap[(elapsedTicks >> 3) + 128 & 0x1ff] * (amplitude >> 1);
                    int swayY = abs(swayX) >> 1;
                    sway[0] += swayX;
                    sway[1] += swayY;
                    // The factor 181/256 is about 1/sqrt(2).
                    x += (sway[0] << 1) / 3 * 181 >> 8;
                    int lift = sway[1] >> 4;
                    y = baseY + (mulFixed(lift, lift) * 181 >> 8);
                    angle = (-sway[0] >> 2 << 1) / 3 * 181 >> 8;
                }

                for (int copy = 0; copy < 2; copy++) {
                    bulletPositions[slot + 1 - copy] = x;
                    bulletPositions[slot + 3 - copy] = y;
                    bulletPositions[slot + 5 - copy] = angle;
                    if (copyBoth == 0) {
                        break;
                    }
                }

                topY = baseY - (cameraOffsets[10] << 12);
            } else {
                topY = Integer.MAX_VALUE;
            }

            lowest = min(lowest, topY);
        }

        if (lowest != Integer.MAX_VALUE) {
            int scrolledY = lowest - cameraOffsets[7] + cameraOffsets[8];
            int overflow;
            // Scrolls the view down so the top of the stack never rises above cameraOffsets[1]
            // pixels.
            if ((overflow = max(0, (cameraOffsets[1] << 12) - scrolledY)) > 0) {
                cameraOffsets[8] += overflow;
            }

            if (snap) {
                cameraOffsets[7] = cameraOffsets[8];
            }
        }
    }

    private static void drawCard(int backFrame, int frame, int x, int y, int tilt) {
        int width = widthOf(1621);
        boolean special = frame == 1678 || frame == 1679;
        if (special) {
            backFrame = -1;
            width = widthOf(frame);
        }

        int height = heightOf(frame);
        int left = adjustForFlags(x, width, 3);
        int top = adjustForAltFlags(y, height, 3) + (tilt >> 1);
        int extent = height + abs(tilt) >> 1;
        // Cards fully above or below the 208-pixel screen are skipped, but the off-screen marker
        // below still draws.
        if (top >= -extent && top < extent + 208) {
            int strips = abs(tilt) + 1;
            int remaining = width;
            int step = tilt < 0 ? 1 : -1;

            // drawn in vertical strips, each shifted by one pixel to show the tilt
            for (int strip = 0; strip < strips; ++strip) {
                // Splits the remaining width evenly; e.g. width 22 in 3 strips gives 7, 7, 8.
                int stripWidth = remaining / (strips - strip);
                setClip(left, 0, stripWidth, 208);
                if (backFrame != -1) {
                    drawFrame(backFrame, x, top, 3, 0);
                }

                drawFrame(frame, x, top, 3, 0);
                left += stripWidth;
                top += step;
                remaining -= stripWidth;
            }

            // Restores the full 176x208 screen clip.
            setClip(0, 0, 176, 208);
        }

        if (frame == 1679) {
            drawFrame(1611 + (elapsedTicks >> 6) % 5, x + 3, y - 34 + 3, 3, 0);
        }

        // A card above the screen top is shown as a marker at y 0.
        if (top < 0) {
            if (special) {
                drawFrame(1693, x, 0, 17, 0);
                return;
            }
            drawFrame(1692, x, 0, 17, 0);
        }
    }

    private static void spawnEnemy(int entry, int effect, int drift) {
        int x = bulletPositions[entry] >> 12;
        int y = bulletPositions[entry + 2] >> 12;
        int kind = bulletPositions[entry + 6];
        int type = -1;
        if (effect != 0) {
            if (effect == 1) {
                type = 8;
            } else if (effect == 2) {
                type = 7;
            } else if (effect == 3) {
                // x and y are packed as the high and low 16 bits of one int.
                spawnParticle(7, 1500, x << 16 & ~0xffff | y & 0xffff, 1678, 0);
                type = 9;
            } else if (effect == 4) {
                y -= cameraOffsets[10];
                type = 9;
            }
        }

        if (type != -1) {
            if (type != 9) {
                spawnParticle(type, 1500, x << 16 & ~0xffff | y & 0xffff, kind, drift);
            } else {
                for (int n = 0; n < 5; ++n) {
                    int particle = spawnParticle(type, 250, x + randomOffset(28) << 16 & ~0xffff | y + randomOffset(28) & 0xffff, 0, 0);
                    // A negative start delays each particle, staggering the burst.
                    commandList[particle + 3] = -n * 5 / 2;
                }

                for (int n = 0; n < 8; ++n) {
                    // Horizontal speed is 22..43 to the left or right.
                    int particle = spawnParticle(10, 700, x << 16 & ~0xffff | y & 0xffff, ((randomBelow(2) << 1) - 1) * 22 + randomBelow(22) << 16 & ~0xffff, 1680 + randomBelow(5));
                    commandList[particle + 3] = -n * 40;
                }
            }

        }
    }

    private static void drawBoard(int left, int top, int level, int marker, int firstCount, int secondCount, int options) {
        int rows = level / 5;
        // Partial row height in pixels; e.g. level 7 gives one full 15-pixel row plus 15*2/5 = 6.
        int partial = 15 * (level % 5) / 5;
        int height = rows * 15 + partial;
        int x = adjustForFlags(3, 11, 36);
        int y = adjustForAltFlags(201, height, 36);
        setClip(0, y, 176, height);
        int rowY = y - 15 + partial;

        for (int row = 0; row < rows + 1; ++row) {
            drawFrame(1696, x, rowY, 20, 0);
            rowY += 15;
        }

        setClip(0, 0, 176, 208);
        drawFrame(1697, x, y, 20, 0);
        drawFrame(1698, 14, 201 - (marker * 3 + 0), 6, 0);
        int firstY = y + height;

        for (int n = 0; n < firstCount; ++n) {
            drawFrame(1694, x + 5, firstY, 6, 0);
            firstY -= 3;
        }

        int secondY = y + height + 1;

        for (int n = 0; n < secondCount; ++n) {
            drawFrame(1695, x + 11, secondY, 6, 0);
            secondY -= 3;
        }

    }

    private static void clearSlots() {
        // Slots are 24 ints each, 12 in all; -2 marks a free slot.
        for (int slot = 0; slot < 288; slot += 24) {
            activeSlots[slot] = -2;
        }

    }

    private static void initSlots() {
        // -1 marks an occupied but idle slot, so initSlots leaves no slot free for allocSlot.
        for (int slot = 0; slot < 288; slot += 24) {
            for (int field = 0; field < 23; ++field) {
                activeSlots[slot + field] = 0;
            }

            activeSlots[slot] = -1;
        }

    }

    private static int allocSlot(int high, int low) {
        for (int slot = 0; slot < 288; slot += 24) {
            if (activeSlots[slot] == -2) {
                activeSlots[slot] = -1;
                // Packs two 16-bit values; low is masked so a negative low cannot touch the high
                // half.
                activeSlots[slot + 23] = high << 16 & ~0xffff | low & 0xffff;
                return slot;
            }
        }

        // Returns -1 when all 12 slots are in use.
        return -1;
    }

    private static void releaseSlot(int slot) {
        activeSlots[slot] = -1;
        activeSlots[slot + 19] = 0;
        int entry = findEntry(1, slot);
        if (entry != -1) {
            pathCells[entry] = 0;
        }

    }

}
