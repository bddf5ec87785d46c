import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pngTable;
    private static int pngOffset;
    private static int pngLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int chunkSize;
    private static byte[] resourceData = new byte[273786];
    private static int readPosition = 0;
    private static int readMark = 0;
    private static int loadedCount = 0;
    private static int loadStep = 1;
    private static int currentResource = -1;
    private static int scrollX;
    private static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static int frameTime;
    private static boolean redrawPending;
    private static String[] texts = new String[526];
    private static boolean[] flags = new boolean[110];
    private static Graphics graphics;
    private static boolean soundAvailable;
    private static boolean soundEnabled;
    private static boolean musicOn;
    private static int menuIndex;
    private static int[] menuStack = new int[5];
    private static int posX;
    private static int posY;
    private static int targetX;
    private static int targetY;
    private static int velocityX;
    private static int velocityY;
    private static int moveTimer;
    private static int moveState;
    private static int moveDirection;
    private static int[] entityData;
    private static int currentTime;
    private static int idleTicks;
    private static int[] lookupTable;
    private static byte[] scriptBytes;
    private static byte[] saveBytes;
    private static int stageNumber;
    private static boolean storyShown;
    private static int[] textParams;
    private static int[] textPosition;
    private static boolean hudVisible;
    private static int[] textArea;
    private static short[] tileMap;
    private static String statusText;
    private static int sceneId;
    private static int sceneTime;
    private static int scriptStep;
    private static int scriptCommands;
    private static int portraitOffset;
    private static int lastCaption;
    private static int[] sceneState;
    private static boolean textInstant;
    private static int textIndent;
    private static int backdropPhase;
    private static int dialogId;
    private static int dialogTimer;
    private static int dialogState;
    private static int dialogCounter;
    private static int dialogSpeaker;
    private static boolean dialogWaiting;
    private static int dialogPages;
    private static int dialogTarget;
    private static int dialogProgress;

    private static void updateScene(int delta) {
        if (sceneId != -1) {
            sceneTime += delta;
            int command;
            // Commands run one per loop pass until the script returns -99 or isSceneBlocked()
            // holds; a blocking command stops the loop before the next command is fetched, so that
            // command is run on a later update.
            for (command = nextSceneCommand(); !isSceneBlocked() && command != -99; command = nextSceneCommand()) {
                runSceneCommand(command);
                scriptCommands++;
                scriptStep++;
            }
            // sceneState[20] is a countdown in the same units as delta, clamped at 0 so it never
            // goes negative; for example 400 with a delta of 150 becomes 250, then 100, then 0.
            if (sceneState[20] > 0) {
                int remaining;
                if ((remaining = sceneState[20] - delta) <= 0) {
                    remaining = 0;
                }
                sceneState[20] = remaining;
            }
            // -99 marks the end of the script
            if (command == -99 && !isSceneBlocked()) {
                endScene();
            }
            int elapsed = delta;
            int overlayTimer;
            // sceneState[26] only counts down while positive; a value of -1 from
            // clearOverlays(false) skips the countdown and never equals 0.
            if ((overlayTimer = sceneState[26]) > 0) {
                overlayTimer = max(0, overlayTimer - elapsed);
            }
            // When the overlay timer reaches 0, overlays alternate: if none were shown a new one
            // is picked and kept for 500, otherwise all are cleared and the next pick waits 2000.
            if (overlayTimer == 0) {
                int noOverlay = sceneState[23] == -1 && sceneState[24] == -1 && sceneState[25] == -1 ? 1 : 0;
                clearOverlays(false);
                if (noOverlay != 0) {
                    // Slot 0 only ever holds 1715, while slot 1 may hold 1716 or 1717, so
                    // hasSecond and hasThird are both read from sceneState[5].
                    int hasFirst = sceneState[0] == 1715 ? 1 : 0;
                    int hasSecond = sceneState[5] == 1716 ? 1 : 0;
                    int hasThird = sceneState[5] == 1717 ? 1 : 0;
                    if (hasFirst != 0 || hasSecond != 0 || hasThird != 0) {
                        int portrait;
                        // pick a random portrait that is currently shown
                        while (((portrait = random(3)) != 0 || hasFirst == 0) && (portrait != 1 || hasSecond == 0) && (portrait != 2 || hasThird == 0)) {}
                        // Each portrait owns three consecutive overlay images starting at 1718 +
                        // portrait * 3; for example portrait 1 picks from 1721 to 1723.
                        sceneState[portrait + 23] = 1718 + portrait * 3 + random(3);
                    }
                    overlayTimer = 500;
                } else {
                    overlayTimer = 2000;
                }
            }
            sceneState[26] = overlayTimer;
            // each slot uses five entries: image, current, target, start value, start time
            for (int slot = 0; slot < 4; slot++) {
                if (sceneState[0 + slot * 5] != -1) {
                    // A transition lasts 300 time units from its start time; after that the slot
                    // snaps to its target value.
                    if (currentTime <= sceneState[4 + slot * 5] + 300) {
                        int progress;
                        int eased = ease(progress = interpolate(sceneState[3 + slot * 5], sceneState[2 + slot * 5], currentTime - sceneState[4 + slot * 5], 300), 1365,
                                1365, 0);
                        sceneState[1 + slot * 5] = eased;
                    } else {
                        int target = sceneState[2 + slot * 5];
                        sceneState[1 + slot * 5] = target;
                        // Reaching a target of 0 frees the slot by setting its image to -1, which
                        // is how the -21, -22, -23 and -24 commands hide portraits.
                        if (target == 0) {
                            sceneState[0 + slot * 5] = -1;
                        }
                    }
                }
            }
        }
    }

    private static void runSceneCommand(int command) {
        switch (command) {
            case -62:
                // -62 and -54 do the same thing: slot 3 slides in the image stored in
                // sceneState[27].
                startSlotTransition(3, sceneState[27], 4096);
                return;
            case -61:
                startSlotTransition(2, 1334, 4096);
                return;
            case -60:
                portraitOffset = 0;
                return;
            case -59:
                portraitOffset = 2;
                return;
            case -58:
                sceneState[22] = 5;
                textIndent = imageHeight(1336);
                textInstant = false;
                return;
            case -57:
                sceneState[22] = 4;
                textIndent = imageHeight(1336);
                textInstant = false;
                return;
            case -55:
                // -55 brings in all four slots at once; the order follows -50, -51, -53, -54, so
                // slots 0 to 3.
                runSceneCommand(-50);
                runSceneCommand(-51);
                runSceneCommand(-53);
                runSceneCommand(-54);
                return;
            case -54:
                startSlotTransition(3, sceneState[27], 4096);
                return;
            case -53:
                startSlotTransition(2, 1334, 4096);
                return;
            case -52:
                runSceneCommand(-50);
                runSceneCommand(-51);
                return;
            case -51:
                startSlotTransition(1, 1084, 4096);
                return;
            case -50:
                startSlotTransition(0, 1083, 4096);
                return;
            case -39:
                sceneState[21] = 6;
                // 240008400 is six caption periods of 40001400, so drawScene cycles through
                // caption images 1727 to 1732 before the timer runs out.
                sceneState[20] = 240008400;
                sceneTime = 0;
                lastCaption = -1;
                return;
            case -38:
                sceneState[21] = 4;
                return;
            case -37:
                sceneState[21] = 5;
                sceneState[20] = 400;
                sceneTime = 0;
                return;
            case -36:
                storyShown = true;
                startStory();
                hudVisible = false;
                // The mode switch happens before sceneState[20] and sceneTime are set, so the 1200
                // countdown starts fresh in mode 4.
                switchMode(7, 0);
                if (sceneId == 1) {
                    int soundId = 24;
                    playSound(soundId, 1, 1);
                }
                sceneState[21] = 4;
                sceneState[20] = 1200;
                sceneTime = 0;
                return;
            case -35:
                sceneState[21] = 3;
                sceneState[20] = 800;
                sceneTime = 0;
                return;
            case -34:
                sceneState[21] = 2;
                sceneState[20] = 500;
                sceneTime = 0;
                return;
            case -33:
                sceneState[21] = 1;
                sceneState[20] = 2000;
                sceneTime = 0;
                // Only scene 1 plays sounds here; the -36 and -3 cases follow the same rule.
                if (sceneId == 1) {
                    int soundId = 34;
                    playSound(soundId, 1, 1);
                    return;
                }
                break;
            case -32:
                sceneState[20] = 1000;
                return;
            case -31:
                sceneState[20] = 500;
                return;
            case -26:
                // Jumps every slot straight to its target: both the start value and the current
                // value become the target, which skips the animation.
                for (int slot = 0; slot < 4; slot++) {
                    int value = sceneState[2 + slot * 5];
                    sceneState[3 + slot * 5] = value;
                    sceneState[1 + slot * 5] = value;
                }
                return;
            case -25:
                clearSlots();
                return;
            case -24:
                for (int slot = 0; slot < 2; slot++) {
                    startSlotTransition(slot, -1, 0);
                }
                return;
            case -23:
            case -22:
                startSlotTransition(1, -1, 0);
                return;
            case -21:
                startSlotTransition(0, -1, 0);
                return;
            case -14:
                sceneState[22] = 0;
                textInstant = true;
                return;
            case -13:
                sceneState[22] = 3;
                textIndent = 0;
                textInstant = false;
                return;
            case -12:
                sceneState[22] = 2;
                textIndent = 0;
                textInstant = false;
                return;
            case -11:
                sceneState[22] = 1;
                textIndent = 0;
                textInstant = false;
                return;
            case -4:
                runSceneCommand(-1);
                runSceneCommand(-2);
                return;
            case -3:
                startSlotTransition(1, 1717, 4096);
                // Runs -13 first and then sets textInstant to false again; the second write
                // repeats what -13 already did.
                runSceneCommand(-13);
                if (sceneId == 1) {
                    int soundId = 35;
                    playSound(soundId, 1, 1);
                }
                textInstant = false;
                return;
            case -2:
                startSlotTransition(1, 1716, 4096);
                runSceneCommand(-12);
                return;
            case -1:
                startSlotTransition(0, 1715, 4096);
                runSceneCommand(-11);
                return;
            default:
                {
                    // non-negative commands show the text with that index
                    int text = createText(0, texts[command]);
                    int level = stageNumber / 10;
                    // Style 5 maps to 1 on stages whose tens digit is 2 or 4 and to 2 otherwise;
                    // style 4 maps to 2; every other style is kept as is. The result is offset by
                    // 4, for example style 3 becomes 7.
                    int style = 4 + (sceneState[22] == 5 ? level != 2 && level != 4 ? 2 : 1 : sceneState[22] == 4 ? 2 : sceneState[22]);
                    int margin = textMargin(200, style);
                    getTextLayout(text, textParams);
                    // This works out to fontHeight(4) and is the fallback when no portrait is in
                    // slot 0.
                    int leftHeight = 208 - (208 - fontHeight(4));
                    if (sceneState[0] != -1) {
                        leftHeight = 2 * imageHeight(sceneState[0]) / 3;
                    }
                    int rightHeight = 208 - (208 - fontHeight(4));
                    if (sceneState[5] != -1) {
                        rightHeight = 2 * imageHeight(sceneState[5]) / 3;
                    }
                    textParams[0] = max(margin, textIndent);
                    // Without an indent, text is pushed down past two thirds of the taller lower
                    // portrait plus the margin; with an indent the vertical offset is 0.
                    textParams[1] = textIndent == 0 ? max(leftHeight, rightHeight) + margin : 0;
                    if (!textInstant) {
                        setTextLayout(text, textParams, 15);
                    }
                    setTextStyle(text, style | 0x8000);
                    entityData[text + 16] = 5;
                    entityData[text + 13 + 1] = 27;
                    break;
                }
        }
    }

    private static void startSlotTransition(int slot, int image, int target) {
        if (image != -1) {
            sceneState[0 + slot * 5] = image;
        }
        sceneState[4 + slot * 5] = currentTime;
        // The new transition starts from the previous target, not from the current eased value, so
        // interrupting a slide restarts it from where it was heading.
        sceneState[3 + slot * 5] = sceneState[2 + slot * 5];
        sceneState[2 + slot * 5] = target;
    }

    private static void drawScene() {
        if (sceneId != -1) {
            if (sceneId == 1 || sceneId == 7) {
                int mode;
                if ((mode = sceneState[21]) >= 1 && mode <= 3) {
                    int doorX = 88;
                    int gradientX = 0;
                    if (mode >= 2) {
                        // Mode 3 freezes the door at its fully opened position, which is the same
                        // as time 500 of mode 2.
                        int time = mode == 2 ? sceneTime : 500;
                        gradientX = interpolate(0, 88, time, 500);
                        doorX = interpolate(88, 132, time, 500);
                    }
                    fillGradient(gradientX, 0, 176 - gradientX, 208, 9874513, 15989425, 52);
                    drawImageLayer(1737, doorX, 208, 33, 0);
                    drawImageLayer(1733, doorX, 208, 33, 0);
                    int frame = 1734;
                    if (mode == 1 && sceneTime < 2000) {
                        // The door animates during the first 2000 units, changing frame every 128
                        // units (sceneTime >> 7) and cycling through 1734, 1735, 1736.
                        frame = 1734 + (sceneTime >> 7) % 3;
                    }
                    drawImageLayer(frame, doorX, 208, 33, 0);
                    drawImage(1738, doorX, 0, 17, 0);
                    if (mode >= 2) {
                        fillGradient(0, 0, gradientX, 208, 9851308, 15970810, 52);
                    }
                } else if (mode != 4 && mode != 5) {
                    if (mode == 6) {
                        fillGradient(0, 0, 176, 208, 9851308, 15970810, 52);
                        // Each caption period is 40001400 units: 300 for the image to slide in,
                        // 200 for the text, a long hold, then 300 before the clear and 300 to
                        // slide out.
                        int caption = sceneTime / 40001400;
                        int captionTime = sceneTime % 40001400;
                        int image;
                        int width = imageWidth(image = caption + 1727);
                        int enterX = width + 176;
                        int leaveX = -width;
                        int imageX = 54;
                        int textX = Integer.MAX_VALUE;
                        if (captionTime < 300) {
                            imageX = interpolate(enterX, 54, captionTime, 300);
                        }
                        captionTime -= 300;
                        if (captionTime >= 0) {
                            textX = interpolate(264, 54, captionTime, 200);
                        }
                        captionTime -= 200;
                        // lastCaption makes sure each caption's text is created once per period;
                        // -39 resets it to -1.
                        if (captionTime >= 0 && caption != lastCaption) {
                            lastCaption = caption;
                            int text;
                            animateText(text = createText(0, texts[caption + 165]), 0, 3, 300, 0, 0);
                            animateText(text, 1, 3, 300, 0, 0);
                            setTextStyle(text, 2);
                            placeCaption(text);
                            entityData[text + 16] = 5;
                            entityData[text + 13 + 1] = 27;
                        }
                        int exitTime;
                        // exitTime is measured from 40000300 units after the text step, so the
                        // texts are cleared first and the slide-out starts 300 units later.
                        if ((exitTime = captionTime - 40000300) >= 0) {
                            clearTexts();
                        }
                        exitTime -= 300;
                        if (exitTime >= 0 && exitTime < 300) {
                            imageX = interpolate(54, leaveX, exitTime, 300);
                            textX = interpolate(54, -264, exitTime, 300);
                        }
                        drawImage(image, imageX, 54, 3, 0);
                        if (textX != Integer.MAX_VALUE) {
                            drawText(7, texts[caption + 176], textX, 0, 20);
                        }
                    }
                } else {
                    fillGradient(0, 0, 176, 208, 1382684, 3950416, 52);
                    drawImage(1740, 88, 0, 17, 0);
                    drawImage(1739, 88, 48, 17, 0);
                    backdropPhase = 0;
                    drawBackdrop();
                }
            }
            if (sceneState[0] != -1) {
                // The offset is in 1/4096 units of the image width; -4096 + value slides a left
                // portrait from one full width offscreen, for example a value of 0 gives -width.
                drawPortrait(sceneState[0], -imageWidth(sceneState[0]) / 5, 208 + imageHeight(sceneState[0]) / 6, -4096 + sceneState[1]);
            }
            if (sceneState[5] != -1) {
                drawPortrait(sceneState[5], 176 - 4 * imageWidth(sceneState[5]) / 5, 208 + imageHeight(sceneState[5]) / 6, 4096 - sceneState[6]);
            }
            if (sceneState[10] != -1) {
                drawPortrait(sceneState[10], 0, imageHeight(sceneState[10]), -4096 + sceneState[11]);
            }
            if (sceneState[15] != -1) {
                // portraitOffset, set to 0 or 2 by commands -60 and -59, picks an alternate image
                // only for slot 3.
                drawPortrait(sceneState[15] + portraitOffset, 176 - imageWidth(sceneState[15]), imageHeight(sceneState[15]), 4096 - sceneState[16]);
            }
            int mode;
            if ((mode = sceneState[21]) >= 2 && mode <= 3) {
                int wipeX = interpolate(0, 88, mode == 2 ? sceneTime : 500, 500);
                for (int y = 0; y < 208; y += 58) {
                    drawImage(1741, wipeX, y, 17, 0);
                }
                if (mode == 3) {
                    int time = sceneTime;
                    if (time >= 600) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        return;
                    }
                    // The fade step runs from 1052 up to 1059 over 600 units, since (time << 3) /
                    // 600 stays below 8; from 600 on, the screen is filled black instead.
                    drawFade(1052 + (time << 3) / 600);
                }
                return;
            }
            if (mode == 5) {
                int time = sceneTime;
                // The clip rectangle grows over 350 units from (32,58,113,76) to the full 176x208
                // screen.
                clipTo(interpolate(32, 0, time, 350), interpolate(58, 0, time, 350), interpolate(113, 176, time, 350), interpolate(76, 208, time, 350));
                fillGradient(0, 0, 176, 208, 9851308, 15970810, 52);
                clipTo(0, 0, 176, 208);
            }
        }
    }

    private static void drawPortrait(int image, int x, int y, int offset) {
        int drawX = x + (offset * imageWidth(image) >> 12);
        drawImage(image, drawX, y, 36, 0);
        if (image == 1715 && sceneState[23] != -1) {
            drawImageLayer(sceneState[23], drawX, y, 36, 0);
            return;
        }
        if (image == 1716 && sceneState[24] != -1) {
            drawImageLayer(sceneState[24], drawX, y, 36, 0);
            return;
        }
        if (image == 1717 && sceneState[25] != -1) {
            drawImageLayer(sceneState[25], drawX, y, 36, 0);
        }
    }

    private static void placeCaption(int text) {
        if (sceneState[21] == 6 && entityData[6] > -1) {
            int margin = textMargin(200, 2);
            getTextBounds(text, textParams);
            getTextLayout(text, textPosition);
            int height = textParams[4] + (margin << 1);
            // The caption is placed no lower than 105 and is kept inside the text area height; the
            // bottom inset is what is left of the 208-pixel screen.
            int top = min(105, textArea[3] - height);
            textPosition[0] = top;
            textPosition[1] = 208 - top - height;
            setTextLayout(text, textPosition, 8);
        }
    }

    private static boolean handleSceneKey(int key) {
        if (sceneId != -1) {
            // Keys 1 and 3 skip ahead only while entityData[6] is above -1; otherwise only key 4
            // does anything, and it ends the scene.
            if (key != 1 && key != 3 || entityData[6] <= -1) {
                if (key == 4) {
                    endScene();
                }
            } else {
                // skip ahead to the end of the current caption
                clearTexts();
                int caption;
                int skipTo;
                // Rounds sceneTime up to the next caption boundary, minus 600 so the exit
                // animation still plays; the countdown is reduced by the same amount but stays at
                // least 1, so a skip never ends the scene itself.
                if (sceneState[21] == sceneState[21]
                        && ((skipTo = (caption = (sceneTime + 40001400 - 1) / 40001400) * 40001400 - 300 - 300) > sceneTime && skipTo < 240008400)) {
                    int skipped = skipTo - sceneTime;
                    sceneTime = skipTo;
                    sceneState[20] = max(1, sceneState[20] - skipped);
                }
            }
            return true;
        }
        return false;
    }

    private static int getTextShift() {
        int style;
        if ((style = sceneState[22]) == 4) {
            return -2;
        }
        if (style == 5) {
            return 2;
        }
        if (style == 1) {
            return -1;
        }
        if (style != 2 && style != 3) {
            return 0;
        }
        return 1;
    }

    private static void clearOverlays(boolean restartTimer) {
        sceneState[23] = -1;
        sceneState[24] = -1;
        sceneState[25] = -1;
        // Passing true sets the timer to 0, so the next update picks a new overlay at once; false
        // sets it to -1, which stops the overlay cycle.
        sceneState[26] = restartTimer ? 0 : -1;
    }

    private static void drawBackdrop() {
        int firstRowY;
        // backdropPhase is a 4096-based fraction; the rows drop by up to 39 pixels, reaching the
        // full drop at 80% because of the *5>>2 scaling, and the second row is always 9 pixels
        // lower.
        int secondRowY = (firstRowY = (39 * min(backdropPhase * 5 >> 2, 4096) >> 12) + 169) + 9;
        int rowY = firstRowY;
        for (int row = 0; row < 2; row++) {
            for (int x = row * -12; x < 176; x += 93) {
                drawImage(row + 1128, x, rowY, 20, 0);
            }
            rowY = secondRowY;
        }
        int shiftX = 60 * backdropPhase >> 12;
        int shiftY = 88 * backdropPhase >> 12;
        drawImage(1126, 0 - shiftX / 2, -21 - shiftY, 20, 0);
        drawImage(1127, 176 + shiftX / 2, -20 - shiftY, 24, 0);
        drawImage(1125, 188 + shiftX / 2, shiftY + 135, 24, 0);
    }

    private static void resetDialog() {
        dialogId = -1;
        dialogTimer = 0;
        dialogState = 0;
        dialogSpeaker = -1;
        dialogCounter = 0;
        dialogWaiting = false;
        dialogPages = 0;
        dialogProgress = 0;
        dialogTarget = 0;
    }

    private static void closeDialog() {
        resetDialog();
        clearEntities();
        restoreHud();
        showScreen(currentScreen(), true);
    }

    private static boolean handleDialogKey(int key) {
        if (dialogId != -1) {
            // For dialogs 24 to 33, key 4 also turns music off and saves the settings, but only
            // while sound is enabled or not available.
            if (dialogId >= 24 && dialogId <= 33 && key == 4 && (soundEnabled || !soundAvailable)) {
                idleTicks = 0;
                stopSound();
                musicOn = false;
                saveSettings();
            }
            if (key != 1 && key != 3) {
                if (key == 4) {
                    skipDialog();
                    closeDialog();
                }
            } else if (dialogId >= 24 && dialogId <= 33) {
                advanceDialog(0, true);
            } else {
                dialogProgress++;
                // Other dialogs count each key press and pass true once the single page, the
                // target page, or the last page with no entityData[25] entity is reached.
                advanceDialog(0, dialogPages == 1 || dialogProgress == dialogTarget || dialogTarget == dialogPages && entityData[25] <= -1);
            }
            return true;
        }
        return false;
    }
}
