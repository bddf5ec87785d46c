import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] decodeBuffer;
    private static int decodeWidth;
    private static int decodeHeight;
    private static byte[] ihdrChunk = "IHDR".getBytes();
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[273786];
    private static byte[] frameBufferB = new byte[273786];
    private static int bufferLength;
    private static int checksumB = 0;
    private static int checksumA = 1;
    private static boolean[] playerLoaded;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new SoundListener();
    private static int volume;
    private static int currentTrack;
    private static Font font = Font.getFont(64, 1, 0);
    private static int frameCounter;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int currentTime;
    private static int frameDelta;
    private static byte[] configData2;
    private static byte[] dataBytes;
    private static String[] labels = new String[526];
    private static boolean isPaused;
    private static boolean isMuted = false;
    private static boolean isLoaded;
    private static int[] history = new int[5];
    private static boolean inputEnabled;
    private static int uiState;
    private static int uiSubState;
    private static boolean needsRedraw;
    private static int yOffset;
    private static int menuCursor;
    private static int boundsTop;
    private static int boundsBottom;
    private static int cameraSpeedA;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static boolean selectionMode;
    private static int animPhase2;
    private static boolean busy;
    private static boolean followSprite;
    private static boolean verticalOnly;
    private static boolean frameDrawn;
    private static int cameraRangeB;
    private static int cameraTargetY;
    private static int cameraRangeA;
    private static int cameraStartY;
    private static int spriteX;
    private static int screenAx;
    private static int screenAy;
    private static int screenAw;
    private static int screenAh;
    private static boolean cameraMoving;
    private static boolean scrollLocked;
    private static int scrollPos;
    private static int scrollStart;
    private static int animLimit;
    private static int barX;
    private static int scrollDistance;
    private static int scrollVelocity;
    private static int scrollAccumulator;
    private static int animFrame3;
    private static int animStep;
    private static String scrollContent;
    private static short[] commandQueue = new short[300];
    private static int commandCount;
    private static int commandIndex;
    private static int boardY;
    private static int[] boardState;
    private static int challengeLevel;
    private static int[] slotData;
    private static boolean confirmFlag;
    private static int activeBar;
    private static int[] bulletSpeed;
    private static int[] pairIndices;
    private static int pairIndex;

    // Keeps whichever of the current best and the new candidate lies nearer in the direction of movement.
    private static int chooseNeighbor(int dx, int dy, int x, int y, int width, int height, int candX, int candY,
            int candWidth, int candHeight, int candidate, int best) {
        // Candidates that do not extend past the current box in the direction of travel, or that
        // are not focusable, never replace the best choice.
        if (dx > 0 && candX + candWidth <= x + width || dx < 0 && candX >= x || dy > 0 && candY + candHeight <= y + height
                || dy < 0 && candY >= y || !sprites[candidate & 0xffffff].focusable) {
            return best;
        }
        if (best == -1) {
            return candidate;
        }
        int current = animPhase2;
        int currentX = screenX(current);
        int currentY = screenY(current);
        int currentWidth = sprites[current & 0xffffff].width;
        int currentHeight = sprites[current & 0xffffff].height;
        int candidateX = screenX(candidate);
        int candidateY = screenY(candidate);
        int candidateWidth = sprites[candidate & 0xffffff].width;
        int candidateHeight = sprites[candidate & 0xffffff].height;
        int bestX = screenX(best);
        int bestY = screenY(best);
        int bestWidth = sprites[best & 0xffffff].width;
        int bestHeight = sprites[best & 0xffffff].height;
        // With vertical-only navigation all x coordinates collapse to 0 and widths to 1, so only
        // vertical distance decides.
        if (verticalOnly) {
            currentX = 0;
            candidateX = 0;
            bestX = 0;
            currentWidth = 1;
            candidateWidth = 1;
            bestWidth = 1;
        }
        boolean closer;
        // Purely horizontal moves compare along x with y as the secondary axis; vertical moves do
        // the reverse; diagonal moves never pick a new candidate.
        if (dy == 0) {
            closer = compareCandidates(currentX, currentWidth, candidateX, candidateWidth, bestX, bestWidth, 0, currentY,
                    currentHeight, candidateY, candidateHeight, bestY, bestHeight) == -1;
        } else if (dx == 0) {
            closer = compareCandidates(currentY, currentHeight, candidateY, candidateHeight, bestY, bestHeight, 0, currentX,
                    currentWidth, candidateX, candidateWidth, bestX, bestWidth) == -1;
        } else {
            closer = false;
        }
        if (closer) {
            return candidate;
        }
        return best;
    }

    private static void handleNavigation(int keys) {
        if (!busy && cameraSpeedA > 0) {
            if (!inputEnabled) {
                return;
            }
            // Remembered before any selection is made here, so the first key press only
            // establishes a selection and moving or activating waits for the next press.
            boolean hadSelection = animPhase2 != -1;
            if (selectionMode && animPhase2 == -1) {
                selectObject(0);
            }
            if (!selectionMode) {
                enableSelection(true);
                if (animPhase2 == -1) {
                    initSelection(0);
                }
            }
            boolean activated = false;
            if (hadSelection) {
                if (isKeyPressed(keys, 262152)) {
                    activate(animPhase2, 0, 0);
                    activated = true;
                }
                if (!activated) {
                    int dx = 0;
                    int dy = 0;
                    // Horizontal steps are taken only while followSprite is set; vertical steps
                    // are always allowed.
                    if (isKeyPressed(keys, 131076) && followSprite) {
                        dx--;
                    }
                    if (isKeyPressed(keys, 131078) && followSprite) {
                        dx++;
                    }
                    if (isKeyPressed(keys, 131072)) {
                        dy--;
                    }
                    if (isKeyPressed(keys, 131074)) {
                        dy++;
                    }
                    if (dx != 0 || dy != 0) {
                        int best = -1;
                        int x;
                        int y;
                        int width;
                        int height;
                        if (animPhase2 != -1) {
                            x = screenX(animPhase2);
                            y = screenY(animPhase2);
                            width = sprites[animPhase2].width;
                            height = sprites[animPhase2].height;
                        } else {
                            x = 0;
                            y = 0;
                            height = 1;
                            width = 1;
                        }
                        // Every enabled sprite except the current one is offered as a candidate;
                        // the nearest in the key direction wins.
                        for (int i = 0; i < cameraSpeedA; i++) {
                            if (i != animPhase2 && sprites[i].enabled) {
                                int candX = screenX(i);
                                int candY = screenY(i);
                                int candWidth = sprites[i].width;
                                int candHeight = sprites[i].height;
                                if (verticalOnly) {
                                    best = chooseNeighbor(0, dy, 0, y, 1, height, 0, candY, 1, candHeight, i, best);
                                } else {
                                    best = chooseNeighbor(dx, dy, x, y, width, height, candX, candY, candWidth, candHeight, i, best);
                                }
                            }
                        }
                        // Only the low 24 bits are the sprite index; the high bits of a handle
                        // carry the vertical shift flags read by screenY.
                        if (best != -1) {
                            selectObject(best & 0xffffff);
                        }
                    }
                }
            }
            return;
        }
    }

    // Eased blend from one value to another over 400 ms, clamped to the range between them.
    private static int interpolate(int from, int to, int elapsed, int duration) {
        // A negative elapsed time means the motion has not begun yet, so the start value holds.
        if (elapsed < 0) {
            return from;
        }
        if (elapsed > 400) {
            return to;
        }
        // The easing curve is e = t*(2 - t/200) with t in ms: e(0)=0, e(200)=300, e(400)=400, so
        // motion starts fast and slows to a stop; the duration argument is not read and 400 is
        // fixed.
        int eased = elapsed * (-(elapsed << 8) / 400 + 512) >> 8;
        int value;
        // Integer rounding can push the blend just past either end, so the result is clamped to
        // lie between from and to whichever way round they are.
        if ((value = (from * (400 - eased) + to * eased) / 400) < (from < to ? from : to)) {
            value = from < to ? from : to;
        }
        if (value > (from > to ? from : to)) {
            value = from > to ? from : to;
        }
        return value;
    }

    private static int findSpriteById(int id) {
        for (int i = 0; i < cameraSpeedA; i++) {
            if (sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    // Moves the draw-order entry at the given position to the end, so it is drawn on top.
    private static void moveOrderToEnd(int i) {
        int temp = drawOrder[i];
        int end;
        // This loop only leaves end equal to cameraSpeedA, the count of live entries, so the entry
        // goes just past the last live one.
        for (end = i + 1; end < cameraSpeedA; end++) {}
        // Entries after position i slide down by one to fill the gap.
        for (int k = i; k < end - 1; k++) {
            drawOrder[k] = drawOrder[k + 1];
        }
        drawOrder[end - 1] = temp;
    }

    private static void reset() {
        for (int i = 0; i < cameraSpeedA; i++) {
            Sprite sprite;
            (sprite = sprites[i]).content = null;
            sprite.eventTimes = null;
            sprites[i] = null;
        }
        // The count is zeroed before the loop below, so that loop never runs and no sprite gets
        // event 6 here.
        cameraSpeedA = 0;
        animPhase2 = -1;
        if (busy) {
            for (int i = 0; i < cameraSpeedA; i++) {
                triggerEvent(i, 6, false);
            }
        }
        busy = false;
        inputEnabled = false;
        uiState = 0;
        followSprite = true;
        verticalOnly = false;
        scrollLocked = false;
        screenAx = 0;
        screenAy = 0;
        screenAw = 176;
        screenAh = 208;
        spriteX = 0;
        cameraStartY = 0;
        cameraRangeA = 0;
        cameraTargetY = 0;
        cameraRangeB = 0;
        cameraMoving = false;
        uiSubState = 0;
        // The sentinels make the first sprite's bounds replace them when the min and max are
        // taken.
        followSprite = true;
        yOffset = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        menuCursor = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
    }

    private static int anchorX(int index) {
        int width = sprites[index].width;
        // Anchor bit 4 measures from the left edge, 0x10 centres on x=88 (half of the 176-pixel
        // width), otherwise offsetX is measured back from the right edge.
        if ((sprites[index].anchor & 4) != 0) {
            return sprites[index].offsetX;
        }
        if ((sprites[index].anchor & 0x10) != 0) {
            return 88 + sprites[index].offsetX - (width >> 1);
        }
        return 176 - sprites[index].offsetX;
    }

    private static int anchorY(int index) {
        int height = sprites[index].height;
        // Anchor bit 1 measures from the top, 0x20 centres on y=104 (half of 208), otherwise
        // offsetY is measured up from the bottom edge.
        if ((sprites[index].anchor & 1) != 0) {
            return sprites[index].offsetY;
        }
        if ((sprites[index].anchor & 0x20) != 0) {
            return 104 + sprites[index].offsetY - (height >> 1);
        }
        return 208 - sprites[index].offsetY;
    }

    private static int screenX(int handle) {
        int index = handle & 0xffffff;
        // Sprites with fixedPosition ignore the camera offset and stay put on screen.
        if (!sprites[index].fixedPosition) {
            return anchorX(index) + cameraX();
        }
        return anchorX(index);
    }

    // The high bits of the handle shift the sprite up or down by four times the bounds height.
    private static int screenY(int handle) {
        int shift = 0;
        int range = boundsBottom - boundsTop;
        // Flag 0x1000000 shifts up by four times the bounds height and 0x2000000 down; if both are
        // set, the downward shift wins.
        if ((handle & 0x1000000) != 0) {
            shift = -range << 2;
        }
        if ((handle & 0x2000000) != 0) {
            shift = range << 2;
        }
        int index = handle & 0xffffff;
        if (!sprites[index].fixedPosition) {
            return anchorY(index) + cameraY() + shift;
        }
        return anchorY(index) + shift;
    }

    private static void selectObject(int objectId) {
        // Event 5 goes to the sprite losing selection and 4 to the one gaining it, only when the
        // selection really changes.
        if (animPhase2 != objectId) {
            triggerEvent(animPhase2, 5, false);
            animPhase2 = objectId;
            triggerEvent(objectId, 4, false);
        }
        if (objectId != -1) {
            // The selected sprite is moved to the end of the draw order so it is painted last, on
            // top of the rest.
            for (int i = 0; i < cameraSpeedA; i++) {
                if (drawOrder[i] == objectId) {
                    moveOrderToEnd(i);
                    return;
                }
            }
        }
    }

    private static void triggerEvent(int index, int event, boolean immediate) {
        // No events are handled while busy, or for index -1 (no selection).
        if (!busy && index >= 0) {
            // Disabled sprites still accept event 7; every other event is dropped for them.
            if (!sprites[index].enabled && event != 7) {
                return;
            }
            needsRedraw = true;
            sprites[index].state = event;
            sprites[index].stateTime = currentTime;
            // eventTimes is indexed by event - 1, so event numbers start at 1 and the array must
            // hold at least as many entries as the highest event.
            sprites[index].eventTimes[event - 1] = currentTime;
            switch (event) {
                case 1:
                    if ((sprites[index].flags & 1) != 0) {
                        int id = sprites[index].id;
                        int found = findSpriteById(id);
                        if (found < -1 || sprites[found].enabled) {
                            // These three ids reset the scene and switch screens before the
                            // challenge-level handling below runs.
                            if (id == 268435456) {
                                reset();
                                changeScreen(11, 1);
                            } else if (id == 268435457) {
                                reset();
                                changeScreen(12, 1);
                            } else if (id == 268435458) {
                                reset();
                                changeScreen(10, 1);
                            }
                            if (challengeLevel != 1 && challengeLevel != 3) {
                                if (challengeLevel == 2) {
                                    if (id != 0) {
                                        // Both ends of the current pair are -1 when no pair is
                                        // chosen.
                                        int first = pairIndex >= 0 ? pairIndices[pairIndex] : -1;
                                        int second = pairIndex >= 0 ? pairIndices[pairIndex + 1] : -1;
                                        int piece = slotData[id * 7 + 5];
                                        placePiece(first, second, piece, 3);
                                        // Each board cell uses two adjacent ints from offset 15:
                                        // the piece value and a flag set to 1.
                                        boardState[second + 15] = piece;
                                        boardState[second + 16] = 1;
                                        boardY = 0;
                                    }
                                    refreshBoard();
                                    return;
                                }
                                if (challengeLevel == 4) {
                                    selectSlot(id);
                                    refreshBoard();
                                }
                                break;
                            }
                            selectSlot(id);
                            refreshBoard();
                            return;
                        }
                    }
                    break;
                case 6:
                    return;
                case 9:
                case 10:
                    break;
                default:
                    return;
            }
            return;
        }
    }

    private static void render2() {
        // Only one draw per frame; the flag is set even when busy so later calls this frame also
        // skip.
        if (frameDrawn) {
            return;
        }
        frameDrawn = true;
        if (busy) {
            return;
        }
        // The caller's clip is saved so it can be put back once every sprite has been drawn.
        int clipX_1 = clipX;
        int clipY_1 = clipY;
        int clipW_1 = clipW;
        int clipH_1 = clipH;
        for (int i = 0; i < cameraSpeedA; i++) {
            int index = drawOrder[i];
            int id = sprites[index].id;
            int x = screenX(index);
            int y = screenY(index);
            int width = sprites[index].width;
            int height = sprites[index].height;
            if (sprites[index].visible) {
                // Camera-relative sprites are clipped to the scrolling view area, fixed ones to
                // the whole 176x208 screen.
                if (!sprites[index].fixedPosition) {
                    setClip(screenAx, screenAy, screenAw, screenAh);
                } else {
                    setClip(0, 0, 176, 208);
                }
                switch (sprites[index].type) {
                    case 0:
                        {
                            boolean targeting = animPhase2 == index;
                            activeBar = animPhase2 == -1 ? -1 : sprites[animPhase2].id;
                            if (id == 0) {
                                if (getAuxValue() == 2013) {
                                    int ax = slotData[1];
                                    int ay = slotData[2];
                                    if (challengeLevel != 1 && challengeLevel != 3) {
                                        if (challengeLevel == 2) {
                                            drawSelector(ax - 37 - 3, ay - 12 - 5, 3);
                                            flushSelector(true);
                                        }
                                    } else if (confirmFlag) {
                                        drawSelector(ax - 37 - 3, ay - 12 - 5, 3);
                                        flushSelector(true);
                                    } else {
                                        drawSelector(ax - 25 - 15, ay - 15, 1);
                                        flushSelector(true);
                                        drawSelector(ax + 25 - 15, ay - 15, 1);
                                        flushSelector(true);
                                        drawSelector(ax - 15, ay - 25 - 15, 1);
                                        flushSelector(true);
                                        drawSelector(ax - 15, ay + 25 - 15, 1);
                                        flushSelector(true);
                                        if (id == 0) {
                                            drawFrame(1311, x - 5, y - 5, 20, 0);
                                            drawFrame(1313, x + width, y - 5, 20, 0);
                                            drawFrame(1312, x - 5, y + height, 20, 0);
                                            drawFrame(1314, x + width, y + height, 20, 0);
                                            // The four-int array holds the frame box grown by one
                                            // pixel on each side, then passed to the nine-patch
                                            // draw.
                                            bulletSpeed[0] = x - 1;
                                            bulletSpeed[1] = y - 1;
                                            bulletSpeed[2] = width + 2;
                                            bulletSpeed[3] = height + 2;
                                            drawFrame9(1306, bulletSpeed[0], bulletSpeed[1], bulletSpeed[2], bulletSpeed[3]);
                                        }
                                    }
                                    if (challengeLevel != 4) {
                                        drawFrame(1301, ax, ay, 3, 0);
                                        // slot records are 7 ints long
                                        for (int slot = 0; slot < 35 && slotData[slot] != -1; slot += 7) {
                                            // With the first bar active, the fifth slot record
                                            // (slot / 7 == 4) is not drawn.
                                            if (activeBar != 0 || slot / 7 != 4) {
                                                drawCursor2(slotData[slot + 5], slotData[slot + 1],
                                                        slotData[slot + 2] + (slotData[slot + 6] >> 12));
                                            }
                                        }
                                    } else {
                                        drawFrame5(5, 71, y - 17, 35, 60);
                                        drawFrame(1350, 88, 104, 3, 0);
                                        drawString(7, labels[501], 88, 62, 33);
                                        // boardY holds either one of two marker values or a piece
                                        // value in its low 20 bits.
                                        if (boardY == 536870912) {
                                            drawFrame(1274, 88, 82, 3, 0);
                                        }
                                        if (boardY == 268435456) {
                                            drawFrame(1273, 88, 82, 3, 0);
                                        }
                                        if ((boardY & 0xfffff) != 0) {
                                            drawCursor2(boardY, 88, 82);
                                        }
                                    }
                                }
                            }
                            if (targeting) {
                                if (challengeLevel != 4) {
                                    int dat = id * 7;
                                    // At challenge level 2 the target frame is drawn 2 pixels
                                    // higher.
                                    int adjust = challengeLevel == 2 ? -2 : 0;
                                    drawFrame(1300, slotData[dat + 1], slotData[dat + 2] + adjust, 3, 0);
                                    if (id == 0) {
                                        drawFrame(1301, slotData[1], slotData[2], 3, 0);
                                        if (confirmFlag && challengeLevel == 2) {
                                            break;
                                        }
                                        int cursorX = slotData[29];
                                        int cursorY = slotData[30];
                                        if (slotData[33] > 0) {
                                            drawCursor2(slotData[33], cursorX, cursorY + (slotData[34] >> 12));
                                        }
                                        break;
                                    }
                                    drawCursor2(slotData[dat + 5], slotData[dat + 1], slotData[dat + 2] + (slotData[dat + 6] >> 12));
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        setClip(clipX_1, clipY_1, clipW_1, clipH_1);
    }

    private static int cameraX() {
        // The camera eases from its start to its target over 400 ms counted from the time stored
        // in spriteX.
        return interpolate(cameraRangeA, cameraRangeB, currentTime - spriteX, 400);
    }

    private static int cameraY() {
        return interpolate(cameraStartY, cameraTargetY, currentTime - spriteX, 400);
    }

    private static int clampX(int x) {
        if (!followSprite) {
            return cameraRangeB;
        }
        // When the bounds plus a 10-pixel margin fit inside the view at the target x, the target
        // is kept; otherwise only the overflowing side is pushed back into view.
        boolean leftfree = yOffset - 10 + cameraRangeB > screenAx;
        boolean rightfree = menuCursor + 10 + cameraRangeB < screenAx + screenAw;
        if (leftfree && rightfree) {
            return cameraRangeB;
        }
        leftfree = yOffset - 10 + x > screenAx;
        rightfree = menuCursor + 10 + x < screenAx + screenAw;
        if (leftfree && !rightfree) {
            x = screenAx - yOffset + 10;
        }
        if (!leftfree && rightfree) {
            x = screenAx + screenAw - menuCursor - 10;
        }
        return x;
    }

    private static boolean isTimeUp() {
        // True while the scroll animation is still running, i.e. the time is up only once its
        // duration has passed.
        if (barX + animLimit > currentTime) {
            return true;
        }
        return false;
    }

    private static void startScroll(int duration, int distance) {
        scrollStart = scrollPos;
        barX = currentTime;
        scrollDistance = distance;
        animLimit = duration;
        scrollVelocity = 0;
    }

    private static void addScrollVelocity(int amount) {
        scrollVelocity += amount;
        // A fling replaces any fixed-distance scroll, so the distance is cleared.
        scrollDistance = 0;
    }

    private static void clampScroll() {
        if (scrollPos < 0) {
            scrollPos = 0;
            return;
        }
        // Scroll positions are in 1/1024 units of the queue values, so the last queued value,
        // shifted left by 10, is the upper limit; commandCount must be at least 1.
        if (scrollPos > commandQueue[commandCount - 1] << 10) {
            scrollPos = commandQueue[commandCount - 1] << 10;
        }
    }

    private static void updateScroll() {
        if (scrollContent == null) {
            return;
        }
        // With duration 0 this branch is skipped, which also avoids a division by zero.
        if (barX + animLimit > currentTime && animLimit != 0) {
            // ease in and out around the middle of the scroll duration
            int half = animLimit >> 1;
            int elapsed = currentTime - barX;
            int fromMiddle = elapsed - half;
            int distance = fromMiddle < 0 ? -fromMiddle : fromMiddle;
            int remaining = half - distance;
            // Example with duration 400: half=200, at 100 ms remaining=100, eased=50, offset=-150,
            // progress=50; at 200 ms progress=200; at 300 ms progress=350.
            int eased = remaining * remaining / half;
            int offset = half - eased;
            if (fromMiddle < 0) {
                offset = -offset;
            }
            int progress = offset + half;
            // progress runs from 0 to the duration, so the position moves from scrollStart to
            // scrollStart + scrollDistance.
            scrollPos = scrollStart + progress * scrollDistance / animLimit;
            return;
        }
        if (scrollVelocity != 0) {
            scrollAccumulator += frameDelta;
            // apply friction in 10 ms steps
            while (scrollAccumulator > 10) {
                scrollStart = scrollPos += scrollVelocity;
                // Each step keeps 920/1024 (about 90%) of the velocity; below 10 in size it stops.
                if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                clampScroll();
                scrollAccumulator -= 10;
            }
        } else {
            scrollPos = scrollStart + scrollDistance;
        }
        clampScroll();
        for (int i = 0; i < commandCount; i++) {
            // Reads commandQueue[i + 1], so the queue must hold a value beyond the last counted
            // entry; the index found is the entry whose range holds the current position.
            if (commandQueue[i] <= scrollPos >> 10 && commandQueue[i + 1] > scrollPos >> 10) {
                commandIndex = i;
                return;
            }
        }
    }

    private static void setAnimTarget(int target, boolean rewind) {
        if (rewind) {
            animStep = target;
        }
        animFrame3 = target;
    }
}
