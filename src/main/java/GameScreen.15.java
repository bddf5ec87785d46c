import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] colorTable;
    private static int frameCounter;
    private static int lastTick;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] decodeBuf = new byte[273786];
    private static int layerIndex = 1;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int lives2;
    private static int currentTime;
    private static int accumulatedTime;
    private static boolean[] flags3 = new boolean[20];
    private static Graphics graphics;
    private static boolean dirty3;
    private static int animPhase;
    private static int dialogCounter;
    private static int counterAc;
    private static int energy;
    private static boolean gameOver;
    private static int animFrame2;
    private static int cameraRangeB;
    private static int cameraRangeA;
    private static int cameraSpeedA;
    private static int actionList;
    private static short[] commandQueue = new short[300];
    private static int cashAmount;
    private static int lastKey;
    private static int lastScore;
    private static int elapsedTicks;
    private static short[] sineTable;
    private static short[] frameOffsets;
    private static int bulletCount;
    private static boolean hasTarget;
    private static boolean blocked;
    private static boolean dirty;
    private static String statusText;
    private static int[] activeSlots;
    private static int[] buildTable;
    private static boolean animating;
    private static byte[] levelBlob;
    private static int currentLevel2;
    private static int levelCount;
    private static int enemyCount2;
    private static int fieldPos;
    private static int[] enemyTable;
    private static int enemyTotal;
    private static int[] levelUnitTypes;
    private static int[] cellTypes;
    private static int[] mapFlags;
    private static int[] mapSprite;
    private static int[] mapCost;
    private static int[] levelSpawnCount;
    private static int[] animFrames;
    private static int[] pathLengths;
    private static int pathIndex;
    private static int[] costTable;
    private static int[] chanceTable;
    private static int scoreBonus;
    private static int cursorRow;
    private static boolean hasSelection;
    private static int finishTimer;
    private static int colCursor;
    private static int clearCount2;
    private static int cameraX;
    private static int cameraY;
    private static int difficulty2;
    private static int[] bulletX;
    private static int[] bulletSpeed;
    private static boolean flagA;
    private static boolean flagAk;
    private static int goalCount;
    private static int fade;
    private static int remainingTime;
    private static int[] cursorPos;
    private static short[] atlasIndex;
    private static int[] atlasOffsets;
    private static int bonusFlag;

    private static void drawNode(int slot, int x, int y,
                                  boolean flash, boolean extraLevel,
                                  boolean bonusOn, boolean showLabel) {
        if (GameScreen.buildTable[slot] == -1) {
            return;
        }
        int nodeType = GameScreen.buildTable[slot + 1];
        int nodeLevel = GameScreen.buildTable[slot + 7] + (bonusOn ? 1 : 0);
        int owner = GameScreen.buildTable[slot];
        int subLevel = GameScreen.buildTable[slot + 8];
        if (extraLevel) {
            nodeLevel++;
        }
        if (nodeType == 1 && GameScreen.bonusFlag == 1 && flash) {
            drawSprite(1143, x, y + 23, 3, 0);
            drawSprite(1185, x, y + 23, 3, 0);
        }
        int flashThreshold = 1500;
        if (nodeType == 1) {
            if (nodeLevel == 1) {
                flashThreshold = 800;
            } else if (nodeLevel == 2) {
                flashThreshold = 400;
            }
        }
        int ammo = GameScreen.buildTable[slot + 13];
        int isPlayer = (owner == 1) ? 1 : 0;
        int extraVal = GameScreen.buildTable[slot + 12];
        int hp = GameScreen.buildTable[slot + 3];
        int maxHp = GameScreen.buildTable[slot + 4];
        int damageTaken = hp - maxHp;
        int bobOffset = 0;
        if (isPlayer != 0
                && ((nodeType == 1 && damageTaken > flashThreshold)
                || nodeType == 7 || nodeType == 5)) {
            int divisor = (nodeType == 7) ? 2 : 4;
            // Bob offset samples a 512-entry sine table indexed by elapsed time; the shift is 4
            // for type 7 and 2 for the others, so type 7 bobs four times faster. The sine is
            // scaled down by 2^11 and then by 181/256 (about 0.707).
            bobOffset = (GameScreen.sineTable[(maxHp << divisor) >> 3 & 511] >> 11)
                    * 181 >> 8;
        }
        if (nodeType >= 1 && nodeType <= 3) {
            if (nodeType == 1) {
                drawSprite(nodeLevel + 1175, x, y, 3, 0);
                if (subLevel > 0) {
                    drawSprite(1185, x, y, 3, 0);
                }
            }
            drawSprite(1144 + (nodeType - 1) * 3 + nodeLevel, x, y + bobOffset,
                    3, 0);
            if (nodeType == 1) {
                int turretX = x;
                int turretY = y + bobOffset;
                int barX = x;
                int barY = y + bobOffset;
                if (isPlayer != 0) {
                    if (damageTaken < flashThreshold) {
                        // Damage and remainder are scaled by 256 before dividing by the threshold,
                        // so the fraction keeps eight bits of precision before the final >> 8. For
                        // example, damageTaken 400 with threshold 800 gives 102400 * -5 / 800 >> 8
                        // = -2.
                        int fx = damageTaken << 8;
                        int fy = (flashThreshold - damageTaken) << 8;
                        turretX -= fx * -5 / flashThreshold >> 8;
                        turretY -= fx * 4 / flashThreshold >> 8;
                        barX += fy * -5 / flashThreshold >> 8;
                        barY += fy * 4 / flashThreshold >> 8;
                        extraVal = GameScreen.buildTable[slot + 14];
                    } else {
                        drawSprite(1184, barX, y + bobOffset, 3, 0);
                    }
                } else {
                    barX -= 5;
                    barY += 4;
                }
                // The current clip is saved into bulletSpeed[0..3] and restored after the clipped
                // turret draw, so later drawing in this frame keeps the caller's clip.
                if (extraVal > 0) {
                    GameScreen.bulletSpeed[0] = GameScreen.clipX;
                    GameScreen.bulletSpeed[1] = GameScreen.clipY;
                    GameScreen.bulletSpeed[2] = GameScreen.clipW;
                    GameScreen.bulletSpeed[3] = GameScreen.clipH;
                    int denominatorImg = nodeLevel + 1178;
                    // Packed x/y offset of the frame (entries of five shorts), 0 when the frame has none
                    int packedWH = 0;
                    int tableLen = GameScreen.frameOffsets.length;
                    // frameOffsets holds records of five shorts: frame id, x offset, y offset,
                    // width, height. The scan stops at the first match; packedWH stays 0 when the
                    // frame has no record.
                    for (int fi = 0; fi < tableLen; fi += 5) {
                        if (GameScreen.frameOffsets[fi] == denominatorImg) {
                            // X goes in the high 16 bits and y in the low 16 bits. The signed
                            // unpacking below (>> 16 and the short cast) recovers negative
                            // offsets.
                            packedWH = GameScreen.frameOffsets[fi + 1] << 16 & -65536
                                    | GameScreen.frameOffsets[fi + 2] & 65535;
                            break;
                        }
                    }
                    int denomX = lookupItem(1143) >> 16;
                    short denomY = (short) lookupItem(1144);
                    int clipBottom = adjustForFlags(x, denomX, 3) + (packedWH >> 16);
                    int clipTop = adjustForAltFlags(y, denomY, 3) + (short) packedWH;
                    int clipRight = clipBottom + (frameWidth(denominatorImg) - 2);
                    int left = 0;
                    int yy = clipTop;
                    // Everything above clipTop is clipped away, so the turret sprite only shows
                    // below the top edge of frame denominatorImg. The height 208 - clipTop reaches
                    // the bottom of the 176x208 screen.
                    setClip(left, yy, clipRight, 208 - clipTop);
                    drawSprite(nodeLevel + 1181, turretX, turretY, 3, 0);
                    drawBadgeAt(nodeType, extraVal, barX, barY, -1);
                    setClip(GameScreen.bulletSpeed[0],
                            GameScreen.bulletSpeed[1],
                            GameScreen.bulletSpeed[2],
                            GameScreen.bulletSpeed[3]);
                    drawFrame(denominatorImg, clipBottom, clipTop, 20, 0);
                    // Zeroing extraVal keeps the enemy branch at the end of the method from
                    // drawing the badge a second time.
                    extraVal = 0;
                }
            }
        } else if (nodeType >= 4 && nodeType <= 7) {
            if (nodeType >= 5 && nodeType <= 7) {
                drawSprite((nodeType - 5 << 1) + 1165 + nodeLevel, x, y, 3, 0);
            }
            drawSprite((nodeType - 5 << 1) + 1155 + nodeLevel, x, y + bobOffset,
                    3, 0);
            if (nodeType == 5 && owner == 3) {
                drawSprite(1274, x, y, 3, 0);
            } else if (nodeType == 6) {
                if (isPlayer != 0) {
                    drawSprite(nodeLevel + 1171, x, y, 3, 0);
                } else if (ammo > 0) {
                    int droneX = x - 5;
                    int droneY = y + 5;
                    drawSprite(nodeLevel + 1173, x, y, 3, 0);
                    drawFrame(1273, droneX, droneY, 3, 0);
                    droneY += 3;
                    if (ammo > 1) {
                        drawFrame(1273, droneX - 3, droneY, 3, 0);
                    }
                    if (ammo > 2) {
                        drawFrame(1273, droneX + 3, droneY, 3, 0);
                    }
                }
            } else if (nodeType == 7 && GameScreen.buildTable[slot] == 4) {
                drawSprite(nodeLevel + 1278, x, y, 3, 0);
                drawHealthBar(slot, x, y);
            }
        } else if (nodeType == 8) {
            int hqSprite = (!animating) ? 1161 : 1164;
            drawSprite(hqSprite, x, y, 3, 0);
        } else if (nodeType == 10) {
            drawSprite(nodeLevel + 1275, x, y, 3, 0);
        }
        if (isPlayer != 0) {
            if (nodeType == 1 || nodeType == 6) {
                // The animation frame advances every 128 ticks of maxHp and cycles through 13
                // frames starting at 1026.
                int eyeFrame = (maxHp >> 7) % 13 + 1026;
                drawFrame(eyeFrame, x, y, 3, 0);
            } else if (nodeType == 2 || nodeType == 3) {
                int numBits = countBits(GameScreen.buildTable[slot + 14]);
                int officerVal = GameScreen.buildTable[slot + 14];
                // With two or four bits set, one nibble (bits 4-7 or 12-15) is subtracted before
                // the badge is drawn. drawHealthBar reads its level from that same nibble.
                if (numBits == 2) {
                    officerVal -= (GameScreen.buildTable[slot + 14] >> 4 & 15) << 4;
                } else if (numBits == 4) {
                    officerVal -= (GameScreen.buildTable[slot + 14] >> 12 & 15) << 12;
                }
                drawBadgeAt(nodeType, officerVal, x, y, -1);
                int bladeFrame = (maxHp >> 7) % 4 + 1384;
                drawFrame(bladeFrame, x, y - 14, 3, 0);
            } else if (nodeType == 5) {
                int rotorCX = x;
                int rotorCY = y;
                // Move to the top-left corner of frame 1274 using its offset entry
                int shadowLen = GameScreen.frameOffsets.length;
                for (int fi = 0; fi < shadowLen; fi += 5) {
                    if (GameScreen.frameOffsets[fi] == 1274) {
                        int fx0 = rotorCX + GameScreen.frameOffsets[fi + 1];
                        int fy0 = rotorCY + GameScreen.frameOffsets[fi + 2];
                        fx0 -= GameScreen.frameOffsets[fi + 3] / 2;
                        fy0 -= GameScreen.frameOffsets[fi + 4] / 2;
                        rotorCX = fx0;
                        rotorCY = fy0;
                        break;
                    }
                }
                // This packs the same way as the offset table above so the coordinates can be
                // unpacked as a signed x and a short y. Each coordinate must fit in 16 bits.
                int rotorPacked = rotorCX << 16 & -65536 | rotorCY & 65535;
                int rotorSx = rotorPacked >> 16;
                short rotorSy = (short) rotorPacked;
                int bladeFrame = (maxHp >> 8) % 4 + 1405;
                drawFrame(bladeFrame, x, y, 20, 0);
                // Dividing by hp throws ArithmeticException when hp is 0. The fill height is
                // (maxHp/hp)*10 pixels, for example 100/200 gives 5.
                int hpFill = maxHp * 10 / hp;
                // The clip is reset to the full 176x208 screen afterwards, not restored to the
                // previous clip.
                setClip(0, rotorSy + 8 - hpFill, 176, hpFill);
                drawFrame(1274, rotorSx, rotorSy, 20, 0);
                setClip(0, 0, 176, 208);
            }
            if (showLabel) {
                drawHealthBar(slot, x, y);
            }
        } else if (extraVal > 0) {
            drawBadgeAt(nodeType, extraVal, x, y, -1);
        }
    }

    /**
     * Only unit types 1 to 4 get a badge; other types, or level 0 or below, draw nothing.
     */
    private static void drawBadgeAt(int unitType, int level, int x, int y, int frameOverride) {
        if (level > 0) {
            if (unitType == 1) {
                y -= 3;
            } else if (unitType == 2) {
                y -= 3;
            } else if (unitType == 3) {
                y -= 2;
            } else {
                if (unitType != 4) {
                    return;
                }
                y -= 3;
            }
            drawLeftItems(level, x, y);
        }
    }

    private static boolean hasActiveBonus() {
        // buildTable holds 12 records of 18 ints: [0] owner (-1 for an empty slot) and [1] type.
        // The method returns true if any slot holds a type-7 node owned by 1.
        for (int i = 0; i < 216; i += 18) {
            if (GameScreen.buildTable[i + 1] == 7 && GameScreen.buildTable[i] == 1) {
                return true;
            }
        }
        return false;
    }

    private static void drawHealthBar(int slot, int x, int y) {
        int unitType = GameScreen.buildTable[slot + 1];
        int frame;
        if (GameScreen.buildTable[slot + 1] == 7 && GameScreen.buildTable[slot] == 4) {
            // The bar uses eight steps, so frame is 0 to 8 when the numerator does not exceed the
            // denominator. A zero denominator throws.
            frame = 8 * GameScreen.buildTable[slot + 9]
                    / GameScreen.buildTable[slot + 10];
        } else {
            frame = 8 * GameScreen.buildTable[slot + 4]
                    / GameScreen.buildTable[slot + 3];
        }
        int healthBarFrame = 1410;
        if (unitType == 1) {
            // Each officer level owns a block of 8 bar frames; the level is taken from the low
            // nibble of slot+14 and starts at 1.
            healthBarFrame = 1456 + ((GameScreen.buildTable[slot + 14] & 15) - 1 << 3);
        } else if (unitType == 2) {
            int numBits = countBits(GameScreen.buildTable[slot + 14]);
            int officerVal = (numBits == 4)
                    ? (GameScreen.buildTable[slot + 14] >> 12 & 15)
                    : (GameScreen.buildTable[slot + 14] >> 4 & 15);
            healthBarFrame = 1418 + (officerVal - 1 << 3);
            y -= 7;
        } else if (unitType == 3) {
            y -= 7;
        }
        drawFrame(1409, x, y, 3, 0);
        drawFrame(healthBarFrame + frame, x, y, 3, 0);
    }

    private static void startLevel(int i, boolean firstLevel, int savedLevel, int savedBonus) {
        clearBuffers();
        fillArray(GameScreen.cellTypes, 0);
        fillArray(GameScreen.enemyTable, 0);
        drawStageLayout();
        GameScreen.fade = 7;
        resetState2();
        refreshSlots2();
        // remainingTime and goalCount are reset here before loadLevelData, which sets levelCount
        // and the per-unit tables.
        GameScreen.remainingTime = 10000000;
        GameScreen.goalCount = 20;
        GameScreen.enemyTotal = 0;
        GameScreen.pathIndex = 0;
        GameScreen.enemyCount2 = 0;
        GameScreen.fieldPos = 0;
        GameScreen.currentLevel2 = 0;
        GameScreen.scoreBonus = 0;
        GameScreen.hasSelection = false;
        GameScreen.finishTimer = 0;
        if (firstLevel) {
            int levelIndex = i;
            // Difficulty 2 uses the second set of five level layouts, so levels 0 to 4 map to
            // layouts 5 to 9.
            if (GameScreen.difficulty2 == 2) {
                levelIndex += 5;
            }
            loadLevelData(levelIndex);
        } else {
            // Any start other than the first loads layout 10 and then restores the saved level and
            // bonus. That restore must follow the load, because the load resets them to 0.
            loadLevelData(10);
            GameScreen.currentLevel2 = savedLevel;
            GameScreen.scoreBonus = savedBonus;
        }
        fillCellColors(GameScreen.cellTypes);
        clearEnemies();
        layoutCells();
        GameScreen.cursorPos[0] = 44;
        GameScreen.cursorPos[1] = -18;
        selectEntry(0);
        GameScreen.cursorRow = 0;
        GameScreen.colCursor = 0;
        GameScreen.clearCount2 = 0;
        initSlots();
        GameScreen.flagAk = false;
        GameScreen.flagA = false;
        initAllTiles();
        GameScreen.cameraX = 0;
        GameScreen.cameraY = 0;
    }

    private static void loadLevelData(int levelIndex) {
        int idx = 0;
        int count = 0;
        int unitIdx = 0;

        // Levels are separated by -20 markers
        while (count < levelIndex) {
            if (GameScreen.levelBlob[idx] == -20) {
                count++;
            }
            idx++;
        }

        int ptr = idx;
        do {
            // A -10 byte ends a unit's record and moves to the next unit index. Otherwise four
            // header bytes come next (path length, spawn count, cost, chance), followed by 3-byte
            // type entries ended by -1.
            if (GameScreen.levelBlob[ptr] == -10) {
                unitIdx++;
                ptr++;
            } else {
                GameScreen.pathLengths[unitIdx] = GameScreen.levelBlob[ptr];
                GameScreen.levelSpawnCount[unitIdx] = GameScreen.levelBlob[ptr + 1];
                GameScreen.costTable[unitIdx] = GameScreen.levelBlob[ptr + 2];
                GameScreen.chanceTable[unitIdx] = GameScreen.levelBlob[ptr + 3];
                ptr += 4;
                int typeIdx = 0;
                while (true) {
                    int flags = GameScreen.levelBlob[ptr];
                    // Each unit has four type slots (unitIdx << 2). More than four entries would
                    // spill into the next unit's slots.
                    GameScreen.mapFlags[(unitIdx << 2) + typeIdx] = flags;
                    int enemyType = GameScreen.levelBlob[ptr + 1];
                    GameScreen.mapSprite[(unitIdx << 2) + typeIdx] = enemyType;
                    int costVal = GameScreen.levelBlob[ptr + 2];
                    // Costs are stored in the blob as thousands, so a byte of 3 becomes 3000.
                    GameScreen.mapCost[(unitIdx << 2) + typeIdx] = costVal * 1000;
                    ptr += 3;
                    if (GameScreen.levelBlob[ptr] == -1) {
                        break;
                    }
                    typeIdx++;
                }
                // typeIdx counts the entries already written minus one, so add one to get the
                // number of types.
                GameScreen.levelUnitTypes[unitIdx] = typeIdx + 1;
                ptr++;
            }
        } while (GameScreen.levelBlob[ptr] != -20);

        // levelCount equals the number of -10 separators seen before the closing -20.
        GameScreen.levelCount = unitIdx;
    }

    private static int getUnitY(int index) {
        int y = GameScreen.enemyTable[index + 1];
        int baseY = GameScreen.enemyTable[index] >> 12;
        // Past x = 118 the unit dips along a quarter sine wave over the next 14 pixels. The angle
        // is clamped at 1024 (a quarter of a 4096 turn), so the offset stops at full amplitude.
        if (baseY > 118) {
            int angle = 4096 * (baseY - 118) / 14;
            angle = clamp(angle, 0, 1024);
            y += GameScreen.sineTable[(angle >> 3) & 511] * 42;
        }
        return y;
    }

    private static int gridX(int cellIndex) {
        int row = cellIndex / 6;
        int col = cellIndex - row * 6;
        int x = col * 21;
        // Hex grid with six cells per row: odd rows shift right by 10 pixels extra. For example,
        // cell 7 is row 1, col 1, x = 21 + 31 = 52.
        if (row % 2 == 1) {
            x += 31;
        } else {
            x += 21;
        }
        return x;
    }

    private static int gridY(int cellIndex) {
        // Rows climb upward 14 pixels each starting at -52; cell 12 gives -80.
        return -52 - cellIndex / 6 * 14;
    }

    private static void drawCell(int cellIndex, int subIndex) {
        // Cell types start at 9; this index is only valid for types of 9 and above, unlike
        // initTile, which checks for that.
        int tileType = GameScreen.cellTypes[cellIndex] - 9;
        int offset = (GameScreen.atlasOffsets[tileType] + subIndex * 5);
        short subZ = GameScreen.atlasIndex[offset + 2];
        newAnimNode(17, GameScreen.atlasIndex[offset + 4], cellIndex, subIndex, subZ);
    }

    private static void initAllTiles() {
        for (int i = 0; i < 100; i++) {
            initTile(i);
        }
    }

    private static void initTile(int cellIndex) {
        int tileType = GameScreen.cellTypes[cellIndex] - 9;
        if (tileType >= 0) {
            int offsetPos = (GameScreen.atlasOffsets[tileType]);
            GameScreen.animFrames[cellIndex] = GameScreen.atlasIndex[offsetPos];
        }
        freeMatching(4355, cellIndex, true);
    }

    private static void drawQueue() {
        // Cells are drawn from the far end of the path back to pathIndex, so nearer cells overlap
        // farther ones. Frames 0 and 1 are skipped.
        for (int i = pathLengths[currentLevel2] - 1; i >= pathIndex; i--) {
            if (animFrames[i] > 1) {
                drawSprite(animFrames[i], gridX(i), gridY(i) + 104 + (cameraX >> 12), 3, 0);
            }
        }
        drawTiled(1007, 0, 0, 176, 86);
    }

    private static void drawUnits(int y, int playerOnly) {
        tileRegion(1690, 0, y, 118, 41);
        drawFrame(1691, 118, y, 20, 0);
        int filter = playerOnly;
        if (enemyTable.length != 0) {
            // enemyTable holds 10 records of 7 ints: [0] x and [1] y in 20.12 fixed point, [4]
            // type (999999 has no badge), [5] row.
            for (int i = 0; i < 70; i += 7) {
                if (enemyTable[i + 4] > 0 && enemyTable[i + 5] == filter) {
                    int unitY = getUnitY(i);
                    drawFrame(998, enemyTable[i] >> 12, unitY >> 12, 3, 0);
                    if (enemyTable[i + 4] != 999999) {
                        drawLeftItems(enemyTable[i + 4], enemyTable[i] >> 12, enemyTable[i + 1] >> 12);
                    }
                }
            }
        }
    }

    private static void layoutCells() {
        for (int i = 0; i < 216; i += 18) {
            if (GameScreen.buildTable[i] != -1) {
                GameScreen.buildTable[i + 3] = 200;
                // Alternate slots are offset 7 pixels in x; each slot's row is 40 pixels below the
                // previous one.
                GameScreen.buildTable[i + 5] = 160 + (i / 18 % 2) * 7;
                GameScreen.buildTable[i + 6] = -18 + 40 * (i / 18);
            }
        }
        GameScreen.cursorPos[0] = 44;
        GameScreen.cursorPos[1] = -18 + 40 * cursorRow;
    }

    private static void fillCellColors(int[] array) {
        fillArray(array, 0);
        fillArray(GameScreen.bulletX, 0);
        int total = GameScreen.pathLengths[currentLevel2];
        int count = 0;
        for (int i = 0; i < GameScreen.levelUnitTypes[currentLevel2]; i++) {
            int colorKey = GameScreen.mapFlags[(GameScreen.currentLevel2 << 2) + i];
            int fillVal = GameScreen.mapSprite[(GameScreen.currentLevel2 << 2) + i];
            // A negative count is a fixed number of cells: -3 writes three cells of that color up
            // front. Non-negative values become proportional weights in bulletX.
            while (fillVal < 0) {
                array[count++] = colorKey;
                fillVal++;
            }
            GameScreen.bulletX[i << 1] = fillVal;
            GameScreen.bulletX[(i << 1) + 1] = colorKey;
        }
        // The remaining cells are shared out by weight across the unit types, then the whole path
        // is shuffled so the fixed cells are no longer grouped at the front.
        allocateProportional(array, count, total - count, GameScreen.bulletX, 10);
        shuffleRange(array, 0, total);
    }

    private static void addUnit(int i, int type) {
        int startY = 0;
        GameScreen.bulletCount = 0;
        resetState3();
        int maxHpOrRow;
        int startX;
        if (type != 999999) {
            maxHpOrRow = i / 18;
            startX = 118;
        } else {
            // Units of type 999999 take their lane from the 24-int activeSlots record and start at
            // a progress-scaled x. slot+6 over slot+5 uses 12-bit precision, and the division
            // throws if slot+5 is 0.
            maxHpOrRow = i / 24 % 3;
            startX = (GameScreen.activeSlots[i + 6] << 12) / GameScreen.activeSlots[i + 5] * 118 >> 12;
        }
        if (maxHpOrRow == 0) {
            startY = 86;
        } else if (maxHpOrRow == 1) {
            startY = 126;
        } else if (maxHpOrRow == 2) {
            startY = 166;
        }
        // No bound check: an eleventh live unit would write past the 70-int table.
        int base = GameScreen.enemyTotal * 7;
        GameScreen.enemyTable[base + 4] = type;
        GameScreen.enemyTable[base + 5] = maxHpOrRow;
        GameScreen.enemyTable[base + 3] = startY;
        GameScreen.enemyTable[base + 1] = startY << 12;
        GameScreen.enemyTable[base + 6] = GameScreen.elapsedTicks;
        GameScreen.enemyTable[base] = startX << 12;
        GameScreen.enemyTable[base + 2] = startX;
        GameScreen.enemyTotal++;
    }
}
