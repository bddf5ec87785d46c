import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] dataInts;
    private static int stateCode;
    private static int stateArg;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuf = new byte[4096];
    private static byte[] imageBuf = new byte[273786];
    private static int readOffset = 0;
    private static int readLength = 0;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int itemCount;
    private static int selectedIndex;
    private static int scrollPos;
    private static String[] texts = new String[526];
    private static boolean[] flags = new boolean[20];
    private static Graphics graphics;
    private static boolean soundOn;
    private static int hudState;
    private static boolean pausedFlag;
    private static boolean inputLocked;
    private static int itemIndex;
    private static int[] keyStates = new int[5];
    private static int levelNumber;
    private static int timer;
    private static short[] shortBuf = new short[1800];
    private static short[] useCmds = new short[300];
    private static int animState;
    private static int animTime;
    private static String[] labels;
    private static int activeCount;
    private static short[] shortTable;
    private static short[] sineTable;
    private static int[] clipRect;
    private static int[] intBuf;
    private static int[] offsetBuf;
    private static int[] layerOffsets;
    // Node records of 8 ints: type | kind << 8, priority, next, x, y, param0, param1, param2.
    private static int[] nodes;
    private static short[] frameOverrides;
    private static int[] rowOffsets;
    private static int finishedCount;
    private static boolean opening;
    private static int[] cellTypes;
    private static int[] cellValues;
    private static int[] rowHeights;
    private static int[] cameraPos;
    private static int gameMode;
    private static int[] cursorPos;
    private static short[] cellAnimData;
    private static int[] cellAnimIndex;
    private static int[] spawnArea;

    // Links the node into the draw list, ordered by priority.
    private static void insertNode(int node, int priority) {
        // A priority of 0 or less leaves the node unlisted; drawNodes then draws it in its second
        // pass, after all listed nodes.
        if (priority > 0) {
            // A nonzero priority marks the node as already linked, so it is removed first to avoid
            // appearing twice in the list.
            if (nodes[node + 1] != 0) {
                unlinkNode(node);
            }
            int newPriority = priority;
            int inserted = node;
            int prev = 0;
            int cur;
            // Using >= places the node after existing nodes of equal priority, so equal priorities
            // draw in insertion order.
            for (cur = nodes[2]; cur > 0 && newPriority >= nodes[cur + 1]; cur = nodes[prev + 2]) {
                prev = cur;
            }
            nodes[inserted + 2] = cur;
            // When prev is 0 this writes the list head in record 0, which is why record 0 is never
            // used as a real node.
            nodes[prev + 2] = inserted;
            nodes[inserted + 1] = newPriority;
        }
    }

    private static void unlinkNode(int node) {
        int prev = 0;
        for (int cur = nodes[2]; cur > 0; cur = nodes[cur + 2]) {
            if (cur == node) {
                nodes[prev + 2] = nodes[cur + 2];
                return;
            }
            // The list head lives in the link field of the record at index 0, so prev = 0 means
            // the node was first; an unlisted node leaves the list unchanged.
            prev = cur;
        }
    }

    private static int addSpriteNode(int frame, int x, int y, int anchor, int reserved) {
        int node = allocNode(1);
        nodes[node + 3] = anchorX(x, frameWidth(frame), anchor);
        nodes[node + 4] = anchorY(y, frameHeight(frame), anchor);
        nodes[node + 5] = frame;
        nodes[node + 7] = 0;
        return node;
    }

    private static int addTextNode(int textId, int x, int y) {
        int node = allocNode(2);
        nodes[node + 3] = x;
        nodes[node + 4] = y;
        nodes[node + 5] = textId;
        return node;
    }

    private static int addAnimNode(int kind, int duration, int param0, int param1, int param2) {
        int node = allocNode(3 | kind << 8);
        nodes[node + 3] = 0;
        nodes[node + 4] = max(1, duration);
        nodes[node + 5] = param0;
        nodes[node + 6] = param1;
        nodes[node + 7] = param2;
        return node;
    }

    private static void drawNodes(int originX, int originY) {
        int x = originX;
        int y = originY;
        int layer = 0;
        int layerStart = layerOffsets[0];
        for (int node = nodes[2]; node != 0; node = nodes[node + 2]) {
            int priority = nodes[node + 1];
            // layerOffsets holds triples of start priority, x offset and y offset; a start of 0 or
            // less ends the table. Each triple whose start is reached moves the origin for this
            // and all later nodes.
            for (; layerStart > 0 && priority >= layerStart; layerStart = layerOffsets[layer]) {
                x = originX + layerOffsets[layer + 1];
                y = originY + layerOffsets[layer + 2];
                layer += 3;
            }
            drawNode(node, x, y);
        }
        int length = nodes.length;
        // Nodes with a type set but priority 0 are not in the list; they are drawn last, at the
        // origin of the last layer reached.
        for (int node = 0; node < length; node += 8) {
            if (nodes[node] != 0 && nodes[node + 1] == 0) {
                drawNode(node, x, y);
            }
        }
    }

    private static void drawNode(int node, int offsetX, int offsetY) {
        int x = nodes[node + 3] + offsetX;
        int y = nodes[node + 4] + offsetY;
        int type;
        if ((type = nodes[node] & 0xff) == 1) {
            int frame;
            if ((frame = nodes[node + 5]) != -1) {
                int repeat;
                if ((repeat = nodes[node + 6]) == 0) {
                    drawFrame(frame, x, y, 20, nodes[node + 7]);
                    return;
                }
                int width = frameWidth(frame);
                int height = frameHeight(frame);
                // A nonzero param1 packs a tile count as columns << 16 | rows; for example
                // 0x00030002 draws three columns by two rows.
                int columns = repeat >> 16;
                short rows = (short) repeat;
                int transform = nodes[node + 7];
                int rowY = y;
                for (int row = 0; row < rows; row++) {
                    int colX = x;
                    for (int col = 0; col < columns; col++) {
                        drawFrame(frame, colX, rowY, 20, transform);
                        colX += width;
                    }
                    rowY += height;
                }
            }
            return;
        }
        if (type == 4) {
            // param0 packs the rectangle as width << 16 | height, and param2 of -1 selects an
            // outline instead of a fill.
            int rectW = nodes[node + 5] >> 16;
            short rectH = (short) nodes[node + 5];
            int color = nodes[node + 6];
            int fill = nodes[node + 7];
            graphics.setColor(color);
            if (fill != -1) {
                graphics.fillRect(x, y, rectW, rectH);
                return;
            }
            graphics.drawRect(x, y, rectW, rectH);
        } else {
            if (type == 2) {
                drawTextBox(2000, nodes[node + 5], x, y, -1, -1);
                return;
            }
            if (type == 3) {
                int kind = nodes[node] >> 8;
                int elapsed = nodes[node + 3];
                int duration = nodes[node + 4];
                int progress = elapsed;
                int animKind = kind;
                int animNode = node;
                // Camera coordinates are fixed point with 12 fractional bits; 88 and 104 place the
                // world origin on screen.
                int baseX = 88 + (cameraPos[0] >> 12);
                int baseY = 104 + (cameraPos[1] >> 12);
                int param0 = nodes[animNode + 5];
                int param1 = nodes[animNode + 6];
                int param2 = nodes[animNode + 7];
                if (animKind >= 7 && animKind <= 10) {
                    int total = duration;
                    int step = progress;
                    int extra = param2;
                    int data = param1;
                    short startY = (short) param0;
                    // param0 packs position as x << 16 | y, with y read back as a signed short.
                    int cardX = param0 >> 16;
                    int cardKind = animKind;
                    if (animKind != 8 && cardKind != 7) {
                        if (cardKind == 9) {
                            if (step >= 0) {
                                drawFrame(1616 + step * 5 / total, cardX, startY, 3, 0);
                                return;
                            }
                        } else if (cardKind == 10) {
                            drawFrame(extra, cardX + (data >> 16) * step / total, startY + (7 * (step - 100) * (step - 100) >> 16), 3, 0);
                        }
                        return;
                    }
                    int cardY;
                    if (cardKind == 8) {
                        cardX -= (extra << 2) * step / total;
                        int fromQuarter;
                        // Kind 8 follows a parabola whose lowest point is a quarter of the way
                        // through; with total 400 and step 100 the term is 0, giving startY - 19.
                        cardY = startY + (156 * ((fromQuarter = step - (total >> 2)) * fromQuarter >> 9) / total - 19);
                    } else {
                        cardY = startY + step * 156 / total;
                    }
                    if (data == 1678) {
                        cardY -= (frameHeight(1678) << 1) / 3;
                    }
                    drawCard(1621, data, cardX, cardY, extra * step / total);
                } else {
                    switch (animKind) {
                        case 4:
                        case 5:
                            if (progress >= 0) {
                                drawFrame(progress * 13 / duration + 1039, baseX + param0, baseY + param1, 3, 0);
                                return;
                            }
                            return;
                        case 6:
                            {
                                int originX = param0 >> 16;
                                short originY = (short) param0;
                                // Divides by param1 - 1, so a count of 1 would throw an
                                // ArithmeticException.
                                int spacing = 17 / (param1 - 1);
                                for (int particle = 0; particle < param1; particle++) {
                                    int start;
                                    // Each particle restarts every 3500 ms, staggered evenly
                                    // across the cycle by its index.
                                    for (start = particle * 3500 / param1; start + 3500 < progress; start += 3500) {}
                                    int age;
                                    if ((age = progress - start) >= 0 && age < 3500) {
                                        int phase = age / 100;
                                        int partY = originY - (phase * 181 >> 8);
                                        // The sine table has 512 entries scaled by 4096, so
                                        // masking with 0x1ff wraps the angle and >> 12 gives about
                                        // -1 to 1.
                                        int partX = originX - 8 + (particle * spacing * 181 >> 8) + (3 * sineTable[age >> 3 & 0x1ff] >> 12);
                                        if (phase >= 5) {
                                            // Frames rise through phases 0 to 4 and fall back as
                                            // the 35-phase life ends, so the sprite fades out
                                            // symmetrically.
                                            phase = min(35 - phase, 4);
                                        }
                                        drawFrame(phase + 1393, baseX + partX, baseY + partY, 3, 0);
                                    }
                                }
                                return;
                            }
                        case 11:
                            {
                                int total = duration;
                                int step = progress;
                                short originY = (short) param0;
                                int originX = param0 >> 16;
                                int spread = clamp(step * 10, 0, total);
                                drawFrame(1686, originX - (sineTable[192] >> 12) * 3 * spread / total, originY - (sineTable[64] >> 12) * 3 * spread / total,
                                        3, 0);
                                short midY = originY;
                                int midX = originX - (sineTable[320] >> 12) * 3 * spread / total;
                                int lowY = originY - (sineTable[192] >> 12) * 3 * spread / total;
                                drawFrame(1687, midX, midY, 3, 0);
                                drawFrame(1688, originX - (sineTable[0] >> 12) * 3 * spread / total, lowY - (sineTable[384] >> 12) * 3 * spread / total,
                                        3, 0);
                                return;
                            }
                        case 12:
                            {
                                int firstFrame;
                                if (param2 == 0) {
                                    firstFrame = 1067;
                                } else {
                                    firstFrame = 1075;
                                }
                                // Progress before param1 is a delay; the shift divides by duration
                                // - param1, so those must differ.
                                int shift = (progress - param1) * 7 / (duration - param1);
                                if (progress >= param1) {
                                    int frameX = (param0 >> 16) + (88 + (cameraPos[0] >> 12));
                                    int frameY = (short) param0 + (104 + (cameraPos[1] >> 12));
                                    if (shift <= 7) {
                                        drawFrame(firstFrame + shift, frameX, frameY, 3, 0);
                                        return;
                                    }
                                }
                                return;
                            }
                        case 13:
                            {
                                int shift = progress * 6 / duration;
                                int frameX = (param0 >> 16) + (88 + (cameraPos[0] >> 12));
                                int frameY = (short) param0 + (104 + (cameraPos[1] >> 12));
                                if (shift <= 6) {
                                    drawFrame(shift + 1450, frameX, frameY, 3, 0);
                                    return;
                                }
                                return;
                            }
                        case 14:
                            {
                                int frameX = (param0 >> 16) + (88 + (cameraPos[0] >> 12));
                                int frameY = (short) param0 + (104 + (cameraPos[1] >> 12));
                                int shift = (progress - param1) * 10 / (duration - param1);
                                if (!opening) {
                                    if (shift <= 3) {
                                        drawSprite(shift + 1161, frameX, frameY, 3, 0);
                                        return;
                                    }
                                    return;
                                }
                                if (shift <= 2) {
                                    drawSprite(shift + 1162, frameX, frameY, 3, 0);
                                    return;
                                }
                                return;
                            }
                        case 15:
                            drawText(4, numberText(param1),
                                    (3 * sineTable[progress << 1 >> 3 & 0x1ff] >> 12) + (param0 >> 16) + (88 + (cameraPos[0] >> 12)),
                                    progress * -15 / duration + (short) param0 + (104 + (cameraPos[1] >> 12)), 33);
                            return;
                        case 16:
                            if (currentScreen() == 2012 && gameMode != 0 && gameMode != 1) {
                                int frameCount = param2 >> 16;
                                short anchor = (short) param2;
                                int frameIndex = progress * frameCount / duration;
                                int frameX = (param0 >> 16) + (88 + (cameraPos[0] >> 12));
                                int frameY = (short) param0 + (104 + (cameraPos[1] >> 12));
                                if (frameIndex < frameCount) {
                                    drawFrame(param1 + frameIndex, frameX, frameY, anchor, 0);
                                    return;
                                }
                                return;
                            }
                            break;
                        case 18:
                            break;
                        default:
                            return;
                    }
                    // Kinds 16 outside the puzzle screen and 18 reach here and draw a rising,
                    // fading frame once progress passes param2.
                    if (progress >= param2) {
                        drawFrame(-progress * 5 / duration + 1392,
                                (3 * sineTable[(progress << 1) + param1 >> 3 & 0x1ff] >> 12) + (param0 >> 16) + (88 + (cameraPos[0] >> 12)),
                                progress * -15 / duration + (short) param0 + (104 + (cameraPos[1] >> 12)), 3, 0);
                    }
                }
            }
        }
    }

    private static void updateNodes(int delta) {
        int length = nodes.length;
        for (int node = 0; node < length; node += 8) {
            int type;
            if ((type = nodes[node] & 0xff) == 3) {
                int duration = nodes[node + 4];
                // Elapsed time is clamped to the duration so the done test and frame math never
                // overshoot.
                int elapsed = min(nodes[node + 3] + delta, duration);
                nodes[node + 3] = elapsed;
                int kindValue = nodes[node] >> 8;
                int total = duration;
                int step = elapsed;
                int kind = kindValue;
                int current = node;
                int done = step >= total ? 1 : 0;
                int param0 = nodes[current + 5];
                int param1 = nodes[current + 6];
                int param2 = nodes[current + 7];
                if (kind >= 7 && kind <= 10) {
                    if (done != 0) {
                        int card = param1;
                        if ((kind == 8 || kind == 7) && card != 1679 && card != 1678) {
                            // Only kinds 7 and 8 with cards other than 1678 and 1679 count as
                            // finished.
                            finishedCount++;
                        }
                    }
                } else if (kind == 16) {
                    if (done != 0) {
                        // Kind 16 loops: resetting elapsed keeps it from reaching the free test
                        // below.
                        nodes[current + 3] = 0;
                    }
                } else if (kind == 1) {
                    int posX = (param0 >> 16) + (param1 >> 16) * step / total;
                    int posY = (short) param0 + (short) param1 * step / total;
                    cursorPos[0] = posX;
                    cursorPos[1] = posY;
                    if (done != 0) {
                        endCursorAnim();
                    } else {
                        setCursorFrame(param2, nodes[current + 3] / 100);
                    }
                } else if (kind == 2) {
                    if (done != 0) {
                        endCursorAnim();
                    } else {
                        int fade = step * 12 / total;
                        int remaining;
                        // The fade runs 0 to 2 in, flickers between 3 and 4 in the middle, and
                        // counts back 2 to 0 at the end.
                        if ((remaining = 12 - fade) < 3) {
                            fade = remaining;
                        } else if (fade >= 3) {
                            fade = 3 + (fade & 1);
                        }
                        setCursorFrame(5, fade);
                    }
                } else if (kind == 3) {
                    int tileX = param0 >> 16;
                    short tileY = (short) param0;
                    if (done != 0) {
                        initTile(tileX, tileY);
                    } else {
                        int mode = 0;
                        if (param2 > 1) {
                            mode = param2 * step / total;
                        }
                        rearrangeTile(tileX, tileY, param1, mode);
                    }
                } else if (kind == 17) {
                    if (done != 0) {
                        finishCell(param0);
                    } else {
                        int mode = 0;
                        if (param2 > 1) {
                            mode = param2 * step / total;
                        }
                        int cellMode = mode;
                        int cellStep = param1;
                        int cell = param0;
                        int cellType;
                        if ((cellType = cellTypes[cell]) >= 9) {
                            int base = cellAnimIndex[cellType - 9] + cellStep * 5;
                            int value = cellAnimData[base] + interpolateCell(cellType, cellMode, cellAnimData[base + 2], cellAnimData[base + 1], cellAnimData[base + 3]);
                            cellValues[cell] = value;
                        }
                    }
                } else if (kind == 5 && done != 0 && activeCount + total < spawnArea[5]) {
                    int respawn = current;
                    int spawnX = spawnArea[0] + random(spawnArea[2]);
                    int spawnY = spawnArea[1] + random(spawnArea[3]);
                    nodes[respawn + 5] = spawnX;
                    nodes[respawn + 6] = spawnY;
                    nodes[respawn + 3] = 0;
                }
                // Nodes whose type word is negative are not freed here even when finished.
                if (nodes[node + 3] == nodes[node + 4] && nodes[node] > 0) {
                    freeSlot(node);
                }
            }
        }
    }

    // Reads one value of a record from a packed table: bits, then bytes, shorts, ints and int arrays.
    private static int readPackedValue(int[] data, int record, int index, int subIndex) {
        if (index == -1000) {
            return 0;
        }
        int bitCount = data[0];
        int byteCount = data[1];
        int shortCount = data[2];
        int intCount = data[3];
        int arrayCount = data[4];
        int remaining = record;
        int[] table = data;
        int arrays = data[4];
        int pos = 6;
        while (true) {
            int left = remaining;
            remaining = left - 1;
            if (left <= 0) {
                break;
            }
            // Records before the wanted one are skipped by their fixed part, then each
            // length-prefixed array in turn.
            pos += table[5];
            for (int arr = 0; arr < arrays; arr++) {
                int len = table[pos++];
                pos += len;
            }
        }
        int bitsStart = pos;
        if (index < bitCount) {
            // Bits are packed most significant first, 32 per int; bit 0 is the top bit of the
            // first word.
            if ((data[bitsStart + (index >> 5)] & 1 << 31 - (index & 0x1f)) != 0) {
                return 1;
            }
            return 0;
        }
        int byteIndex = index - bitCount;
        int bytesStart = bitsStart + (bitCount + 31 >> 5);
        if (byteIndex < byteCount) {
            // Bytes are packed four per int, high byte first, and sign-extended; byte 1 of
            // 0x12345678 gives 0x34.
            return data[bytesStart + (byteIndex >> 2)] << ((byteIndex & 3) << 3) >> 24;
        }
        int shortIndex = byteIndex - byteCount;
        int shortsStart = bytesStart + (byteCount + 3 >> 2);
        if (shortIndex < shortCount) {
            // Shorts are two per int, high half first, and sign-extended.
            return data[shortsStart + (shortIndex >> 1)] << ((shortIndex & 1) << 4) >> 16;
        }
        int intIndex = shortIndex - shortCount;
        int intsStart = shortsStart + (shortCount + 1 >> 1);
        if (intIndex < intCount) {
            return data[intsStart + intIndex];
        }
        int arrayIndex = intIndex - intCount;
        int arrayPos = intsStart + intCount;
        for (int arr = 0; arr < arrayCount; arr++) {
            int len = data[arrayPos++];
            if (arr == arrayIndex) {
                // subIndex is not bounds-checked against the array length.
                return data[arrayPos + subIndex];
            }
            arrayPos += len;
        }
        return 0;
    }

    private static int readPackedBits(int[] data, int record, int index, int count) {
        // Returns -1 when the range runs past the bit fields; bits are read with the first one
        // most significant.
        if (index + count > data[0]) {
            return -1;
        }
        int bits = 0;
        for (int k = 0; k < count; k++) {
            bits = bits << 1 | readPackedValue(data, record, index + k, 0);
        }
        return bits;
    }

    // Returns width << 16 | height of the frame.
    private static int frameSize(int frame) {
        int length = frameOverrides.length;
        for (int k = 0; k < length; k += 5) {
            if (frameOverrides[k] == frame) {
                // Override records are five shorts: frame, dx, dy, width, height; a match takes
                // precedence over the frame's own size.
                return frameOverrides[k + 3] << 16 & ~0xffff | frameOverrides[k + 4] & 0xffff;
            }
        }
        return frameWidth(frame) << 16 & ~0xffff | frameHeight(frame) & 0xffff;
    }

    private static void drawSprite(int frame, int x, int y, int anchor, int reserved) {
        if (frame >= 0) {
            int length = frameOverrides.length;
            for (int k = 0; k < length; k += 5) {
                if (frameOverrides[k] == frame) {
                    short dx = frameOverrides[k + 1];
                    short dy = frameOverrides[k + 2];
                    short width = frameOverrides[k + 3];
                    short height = frameOverrides[k + 4];
                    int drawX = x + dx;
                    int drawY = y + dy;
                    // Anchor bits follow Graphics: 8 is RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER;
                    // the override box is then drawn from its top-left.
                    if ((anchor & 0xd) == 8) {
                        drawX -= width;
                    } else if ((anchor & 0xd) == 1) {
                        drawX -= width / 2;
                    }
                    if ((anchor & 0x32) == 32) {
                        drawY -= height;
                    } else if ((anchor & 0x32) == 2) {
                        drawY -= height / 2;
                    }
                    drawFrame(frame, drawX, drawY, 20, 0);
                    return;
                }
            }
            drawFrame(frame, x, y, anchor, 0);
        }
    }

    // Draws a nine-part panel: corners, tiled edges and tiled center.
    private static void drawPanel(int base, int x, int y, int width, int height) {
        int leftW = frameWidth(base + 1);
        int rightW = frameWidth(base + 7);
        int topH = frameHeight(base + 3);
        int bottomH = frameHeight(base + 5);
        int borderW = leftW + rightW;
        int borderH = topH + bottomH;
        int innerW = width - borderW;
        int innerH = height - borderH;
        // When the panel is smaller than its borders, it keeps its center and shrinks to border
        // size with an empty interior.
        if (innerW < 0) {
            x += innerW >> 1;
            innerW = 0;
            width = borderW;
        }
        if (innerH < 0) {
            y += innerH >> 1;
            innerH = 0;
            height = borderH;
        }
        drawFrame(base, x, y, 20, 0);
        // Anchors 24, 36 and 40 pin each corner frame by its own outer edges, so corners of any
        // size line up.
        drawFrame(base + 6, x + width, y, 24, 0);
        drawFrame(base + 2, x, y + height, 36, 0);
        drawFrame(base + 8, x + width, y + height, 40, 0);
        tileFrame(base + 3, x + leftW, y, innerW, frameHeight(base + 3));
        tileFrame(base + 1, x, y + topH, frameWidth(base + 1), innerH);
        tileFrame(base + 7, x + width - rightW, y + topH, frameWidth(base + 7), innerH);
        tileFrame(base + 5, x + leftW, y + height - bottomH, innerW, frameHeight(base + 5));
        tileFrame(base + 4, x + leftW, y + topH, innerW, innerH);
    }

    // Tiles the frame over the area, clipped to the current clip rectangle.
    private static void fillFrameArea(int frame, int x, int y, int width, int height) {
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipW;
        int savedH = clipH;
        clipRect[0] = savedX;
        clipRect[1] = savedY;
        clipRect[2] = savedW;
        clipRect[3] = savedH;
        for (int axis = 0; axis < 2; axis++) {
            int start = axis == 0 ? x : y;
            int size = axis == 0 ? width : height;
            int overflow;
            // Intersects the current clip with the area on each axis; the loop handles x and then
            // y through clipRect indices.
            if ((overflow = clipRect[axis] + clipRect[axis + 2] - (start + size)) > 0) {
                clipRect[axis + 2] -= overflow;
            }
            int underflow;
            if ((underflow = start - clipRect[axis]) > 0) {
                clipRect[axis] += underflow;
                clipRect[axis + 2] -= underflow;
            }
        }
        // Nothing is drawn when the intersection is empty, but the saved clip is always restored.
        if (clipRect[2] > 0 && clipRect[3] > 0) {
            setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            int frameW = frameWidth(frame);
            int frameH = frameHeight(frame);
            for (int rowY = y; rowY < y + height; rowY += frameH) {
                for (int colX = x; colX < x + width; colX += frameW) {
                    drawFrame(frame, colX, rowY, 20, 0);
                }
            }
        }
        setClip(savedX, savedY, savedW, savedH);
    }

    // Draws text, scrolling it in a loop when it is wider than the screen.
    private static void drawScrollingText(int font, String text, int x, int y, int reserved, int margin, boolean centered) {
        int textW = textWidth(font, text);
        int loopGap = 0;
        // 176 is the screen width; text that fits with both margins is drawn once without
        // scrolling.
        if (x + textW + (margin << 1) <= 176) {
            drawText(font, text, x + (centered ? (176 - textW) / 2 : 0), y, 20);
            return;
        }
        int scrollX = margin;
        int cycle;
        // Each 5 s cycle holds still for 1 s, then scrolls one text width plus an 11 pixel gap
        // over 4 s.
        if ((cycle = animTime % 5000) >= 1000) {
            int scrollTime = cycle - 1000;
            loopGap = textW + 11;
            scrollX = margin - loopGap * (scrollTime % 4000) / 4000;
        }
        drawText(font, text, scrollX + x, y, 20);
        int secondX;
        // A second copy follows at the gap distance so the text appears to wrap around.
        if (loopGap > 0 && (secondX = scrollX + loopGap) < 176) {
            drawText(font, text, secondX + x, y, 20);
        }
    }

    private static void loadRowOffsets() {
        // rowHeights holds 13 pairs; even slots become cumulative offsets, so rows of height 10,
        // 12 give offsets 10 and 22.
        System.arraycopy(rowOffsets = readIntArray(0, 10375, 104, (int[]) null), 0, rowHeights, 0, 26);
        for (int row = 0; row < 13; row++) {
            int sum = 0;
            for (int k = 0; k <= row; k++) {
                sum += rowHeights[k << 1];
            }
            rowOffsets[row << 1] = sum;
        }
    }
}
