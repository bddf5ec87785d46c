import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] colorTable;
    private static int frameCounter;
    private static int lastTick;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static boolean decodeFlag;
    private static int chunkLength;
    private static byte[] frameBufferB = new byte[273786];
    private static Image[] imageCache = new Image[1760];
    private static int levelIndex = 0;
    private static int score;
    private static int getSlotValue;
    private static int currentScreen = -1;
    private static int clipY;
    private static int clipH;
    private static int lives;
    private static int currentTime;
    private static int cursorRow2;
    private static boolean blinkPhase;
    private static int cursorX;
    private static int baseTime;
    private static int cursorX2;
    private static int averageDelta;
    private static int animTimer;
    private static short[] flags;
    private static boolean paused4;
    private static int bonus;
    private static String[] labels = new String[526];
    private static int messageIndex = 0;
    private static Graphics graphics;
    private static boolean paused5;
    private static boolean finished;
    private static int selectedItem;
    private static String pendingText;
    private static int[] slots = new int[5];
    private static int[] bonusBuffer = new int[8];
    private static int menuIndex2;
    private static int lives2;
    private static int difficulty;
    private static int activeIcon;
    private static int bonusTimer;
    private static int colCount;
    private static int pendingCount;
    private static int fadeAlpha;
    private static int fadeTarget;
    private static int xOffset;
    private static int animStep;
    private static int energy;
    private static int cameraRangeB;
    private static int aimAngle;
    private static int hoverIndex;
    private static int scrollPos;
    private static int animTicks;
    private static int barX;
    private static int barY;
    private static int hitCount;
    private static int animValue;
    private static int comboCount;
    private static int cursorX3;
    private static int coinCount;
    private static int elapsedMs;
    private static int bonusTimer2;
    private static int boardTop;
    private static int boardLeft;
    private static int fade;
    private static int arrowY;
    private static int arrowH;
    private static int roundTick;
    private static int bestScore2;
    private static int focusIndex;
    private static int scrollIndex;
    private static int activeScreen;
    private static int elapsed;
    private static byte[] saveData;
    private static int cmaLength;
    private static int[] itemData;
    private static int activeSlot;
    private static int activeSlotValue;
    private static int elapsedTicks;
    private static int tickBudget;
    private static int lastKeyCode;
    private static int bestScore3;
    private static int defaultSoftKey;
    private static int alternateSoftKey;
    private static int flagBits;
    private static short[] sineTable;
    private static int[] clipBounds;
    private static boolean soundOn;
    private static boolean flagN;
    private static byte[] levelData;
    private static byte[] itemData2;
    private static byte[] bmpBuffer;
    private static String statusText;
    private static int[] activeSlots;
    private static int[] buildTable;
    private static String currentText2;
    private static int bestScore4;
    private static String dialogText;
    private static short[] angleTable2;
    private static int nextMenuId;
    private static int[] bulletSpeed;
    private static int mode;
    private static boolean autoPlay;
    private static int currentMode;
    private static int[] cameraOffsets;
    private static int stageIndex;
    private static int bonusCount;
    private static int goalCount;
    private static int collectedCount;
    private static int lastScore;
    private static int remainingTime;
    private static int bonusCounter;
    private static byte dirY2;
    private static int spawnDelay;
    private static boolean bonusShown;
    private static boolean endShown;
    private static boolean demoMode;
    private static boolean gameOver2;
    private static boolean bossDefeated;
    private static int distance;
    private static boolean hasSave2;
    private static boolean flagAU;
    private static int baseX;
    private static int bufferCount;
    private static int[] hudTop;
    private static int doorKeys;
    private static int doFlag;
    private static byte[] effectTable;
    private static boolean hasGoalNear;
    private static int bonusTime;
    private static short[] bank;
    private static int bankOffset;
    private static int chosenLevel;
    private static int fadeStep;
    private static int activeAction;
    
    // 按过渡效果调整精灵位置与尺寸后绘制；0x8000 标志在前 500 内加抖动
    private static boolean drawScaledSprite(int x, int y, int width, int height, int direction, int sprite, int effect, int duration, int elapsedTime, int startCenter, int startSize) {
        // The low 15 bits select the sprite; bit 0x8000 only requests the jitter below and is
        // never passed on to the draw call.
        int i = sprite & 0x7FFF;
        boolean done = true;
        

        // While effect is above zero, duration must be above zero, because the progress below
        // divides by it.
        if (effect > 0) {
            // Direction 2 runs the transition backwards, so progress falls from full to zero as
            // time passes.
            if (direction == 2) {
                elapsedTime = duration - elapsedTime;
            }
            done = false;
            // Progress is 10-bit fixed point, 0..1024. For example, 250 of 1000 ms gives 256, so a
            // 64-wide sprite is scaled to 16.
            int j = (elapsedTime << 10) / duration;
            // The centre is kept so that scaling grows or shrinks the sprite about its middle, not
            // its top-left corner.
            int k = x + (width >> 1);
            int m = y + (height >> 1);
            
            // Effects 1 and 2 return false, meaning the transition is still running; effects 3 and
            // 4 report done at once.
            if (effect == 1) {
                width = width * j >> 10;
                height = height * j >> 10;
                x = k - (width >> 1);
                y = m - (height >> 1);
            } else if (effect == 2) {
                // startCenter and startSize each pack two values: the high 16 bits hold x or
                // width, and the low 16 bits, sign-extended by the short cast, hold y or height.
                int i1 = startCenter >> 16;
                int i2 = (short)startCenter;
                int i3 = startSize >> 16;
                int i4 = (short)startSize;
                // Centre and size are interpolated linearly from the packed start values to the
                // target rectangle. Position is then rebuilt from the interpolated centre.
                int n = i1 + ((k - i1) * j >> 10);
                int i6 = i2 + ((m - i2) * j >> 10);
                int i7 = i3 + ((width - i3) * j >> 10);
                int i8 = i4 + ((height - i4) * j >> 10);
                x = n - (i7 >> 1);
                y = i6 - (i8 >> 1);
                width = i7;
                height = i8;
            } else if (effect == 3) {
                done = true;
            } else if (effect == 4) {
                // Effect 4 uses remaining time, so the horizontal offset shrinks from
                // startCenter*176 down to 0. At half time with startCenter 1 the offset is 88.
                int i5 = (duration - elapsedTime << 10) / duration;
                i5 = startCenter * 176 * i5 >> 10;
                x += i5;
                // The scroll position is shifted by the same offset, so the view moves with the
                // sprite.
                setScrollPosition((itemData[18] >> 16) + i5, (short)itemData[18]);
                done = true;
            }
        } else if ((sprite & 0x8000) != 0 && 
            elapsedTime < 500) {
            // Jitter amplitude decays linearly over the first 500 ms and is then scaled by
            // 181/256. At elapsed 0, (500>>5)=15 becomes 10.
            int i5 = 500 - elapsedTime >> 5;
            i5 = i5 * 181 >> 8;
            // The sine index advances twice per millisecond and wraps at 512 entries. Adding 128,
            // a quarter turn, gives the cosine used for the height change.
            int k = sineTable[elapsedTime << 4 >> 3 & 0x1FF] * i5 >> 12;
            int m = sineTable[(elapsedTime << 4 >> 3) + 128 & 0x1FF] * i5 >> 12;
            width += k;
            height += m;
            // Half of each size change is taken off the position, so the jitter stays centred.
            x -= k >> 1;
            y -= m >> 1;
        } 
        dispatchEvent(3000, i, x, y, width, height);
        return done;
    }

    private static void drawStatusBar() {
        // Clipping only happens for mode 3, and it needs a non-zero total k.
        if (itemData[6] > -1 && itemData[6] != 0) {
            int i = itemData[6];
            int j = unpackField(itemData[7], i - 1);
            int k = unpackField(itemData[8], i - 1);
            if (j == 3) {
                int m = itemData[9];
                if (i == 2) {
                    // Mode 2 measures the remaining part instead of the elapsed part.
                    m = k - m;
                }
                // The clip height is the visible share of the bar: arrowH*m/k. For example, m 30
                // of k 60 shows half of arrowH.
                setClip(0, 
                    arrowY, 
                    176, 
                    arrowH * m / k);
            } 
            graphics.setColor(16777215);
            paintLayout(focusIndex, 
                roundTick, 
                bestScore2, 
                scrollPos >> 10);
            // Scroll arrows are shown only in mode 0. Up is enabled when not at the start; down is
            // enabled before the last page.
            if (j == 0) {
                drawScrollArrows((
                    scrollIndex > 0 || scrollPos > 0), 
                    scrollIndex < cursorX3 - 1);
            }
            if (j == 3) {
                // Restores the full 176x208 clip, so later drawing is not cut off by the bar clip.
                setClip(0, 0, 176, 208);
            }
        } 
    }

    private static int computeProgress(int start, int length) {
        // Only state 1 with a valid range yields progress; anything else reports 0.
        if (itemData[6] == 1 && 
            start >= 0 && length > 0) {
            int j = itemData[9];
            // Clamping keeps the result within 0..4096. For example, start 100, length 200 and
            // value 150 give 2048.
            j = clamp(j, start, start + length);
            j -= start;
            return 4096 * j / length;
        } 
        return 0;
    }

    private static int getMenuValue(int menu, int side) {
        // Side 0 takes the default soft key and any other side takes the alternate. A slot value
        // of -1 keeps that fallback.
        int j = (side == 0) ? defaultSoftKey : alternateSoftKey;
        if (itemData[6] != -1) {
            // When itemData[15] is 1, the fallback is cleared to -1, so only an explicit slot
            // value can set the key.
            if (itemData[15] == 1)
                j = -1; 
            int k = itemData[side + 13];
            // On side 0, value 22 is hidden until the last page is reached.
            if (side == 0 && k == 22 && scrollIndex < cursorX3 - 1)
                k = -1; 
            if (k != -1) {
                j = k;
            }
        } 
        return j;
    }

    private static int getMenuSlot(int menu, int side) {
        return itemData[side + 13];
    }

    private static void syncActiveSlot() {
        activeSlot = bonusBuffer[lives2];
        activeSlotValue = currentTime;
    }

    private static void loadCmaData() {
        // Only runs when flagBits is zero. It loads the stored record once and keeps it across
        // calls.
        if (flagBits == 0) {
            if (saveData == null)
                saveData = readRecord("cma"); 
            // A stored record whose length differs from cmaLength is dropped and the storage is
            // reset rather than read.
            if (saveData != null && saveData.length != cmaLength) {
                saveData = null;
                saveData = null;
            } 
            if (saveData == null)
                resetStorage(); 
            initStage(1);
            soundOn = true;
        } 
    }

    // 每帧更新，帧间隔上限为 400，之后以 20 为步长做固定步更新
    private static void runFrame(int delta) {
        if (flagN) {
            int j = 0;
            resetState();
            if (lastScore != -1 && 
                bankOffset >= 0 && 
                peekHistory() != 2035) {
                prepareBank();
                drawSprites2(hudTop, 43, 7, isFlagClear() ? 58 : 88, true);
                if (lastScore >= 6 && lastScore < 9) {
                    layoutHud();
                    drawBadgeAt2();
                    syncPosition();
                }
                // offsets[1] is measured with the widest duration, 999999, so the field width does
                // not change as the value shrinks.
                int[] offsets = cameraOffsets;
                offsets[1] = textWidth(5, formatDuration(999999, labels[37]));
                offsets[2] = getFontHeight(5);
                resetState3();
                // activeSlots holds records of 24 ints, 12 in all. -1 and -2 mark entries that are
                // skipped.
                for (int m = 0; m < 288; m += 24) {
                    if (activeSlots[m] != -1 && activeSlots[m] != -2) {
                        int n = m;
                        freeMatching(771, n, true);
                        updateUnitState(m, 0, 0, 0);
                    } 
                } 
            } 
            int i;
            // i holds the top of history for the checks that follow. Later checks call peekHistory
            // again because the calls above may change it.
            if ((i = peekHistory()) == 2013 && (
                finished || !paused5)) {
                layoutMenu2();
            }
            if (i == 2005) {
                showCardRoll();
            } else if (peekHistory() >= 2031 && peekHistory() <= 2034) {
                if (mode == 0)
                    layoutSprites(true); 
                if (mode == 1)
                    initAltMode(); 
                if (mode == 2) {
                    layoutCells();
                } else if (mode == 0) {
                    resetPanel();
                } 
            } else if (i == 2042) {
                buildMenuText();
            } 
            initAimPoint();
            if (chosenLevel != -1)
                drawPanel(0); 
            if (finished || !paused5) {
                layoutItem(-1, false);
                layoutItem(0, true);
            } 
            // The block above runs only once after flagN is set, and it is cleared here.
            flagN = false;
        } 
        checkPending();
        // Capping delta at 400 ms keeps a long stall from making timers and the fixed-step loop
        // jump ahead in one frame.
        delta = min(delta, 400);
        if (bestScore3 > 0) {
            // A held key repeats every 200 ms after the first delay runs out. Releasing the key,
            // or having no key stored, resets the repeat.
            if (lastKeyCode != -1 && 
                isKeyHeld(lastKeyCode)) {
                if ((bestScore3 -= delta) <= 0) {
                    handleInput3(lastKeyCode);
                    bestScore3 = 200;
                } 
            } else {
                resetInput();
            } 
        } 
        elapsedTicks += delta;
        elapsed += delta;
        int i = peekHistory();
        // k keeps the capped delta, so updates after the switch use it even where delta is
        // reassigned.
        int k = delta, m = i;
        // A queued menu is opened at most once per frame, then the queue is cleared.
        if (nextMenuId > 0) {
            int menuId;
            showMenu(menuId = nextMenuId, true);
            initMenu();
            nextMenuId = 0;
        } 
        switch (i = peekHistory()) {
            case 2012:
                if (activeAction == -1) 
                {
                    delta = k;
                    if (demoMode) {
                        lastScore = 3;
                        demoMode = false;
                    } 
                    int j;
                    switch (lastScore) {
                        case 0:
                            if (chosenLevel == -1) {
                                elapsed = 0;
                                lastScore = 1;
                            } 
                            j = 1;
                            break;
                        case 1:
                            if (elapsed < 1400) {
                                // Fades over 1400 ms: j falls from 4096 to 0 before easing. At 700
                                // ms it is 2048. fadeStep is the complement.
                                j = 4096 - (elapsed << 12) / 1400;
                                j = easedValue(j, 2048, 2048, 
                                        16);
                                setOffset(mulFixed(getTransparency(), j), 
                                    j);
                                fadeStep = 4096 - j;
                                j = 1;
                            } else {
                                setOffset(0, 0);
                                lastScore = 3;
                                j = 0;
                            } 
                            break;
                        case 2:
                            if (chosenLevel == -1)
                                lastScore = 3; 
                            j = 1;
                            break;
                        case 3:
                            setOffset(0, 0);
                            if (activeAction != -1) {
                                j = 1;
                                break;
                            } 
                            if (!hasSave2 && 
                                lookupEffect() != -1) {
                                // Maps effect 1..3 to label 107..109 and effect 4..7 to label
                                // 110..113. Any other value leaves iRef at -1.
                                int iRef = -1;
                                bulletSpeed[0] = 0;
                                bulletSpeed[1] = 0;
                                bulletSpeed[2] = 12;
                                bulletSpeed[3] = 12;
                                int effect = lookupEffect();
                                if (effect >= 1 && effect <= 3) {
                                    iRef = 107 + (effect - 1);
                                } else if (effect >= 4 && effect <= 7) {
                                    iRef = 110 + (effect - 4);
                                } 
                                if (effect == 3) {
                                    int i1 = 0;

                                    // effectTable holds pairs of a stage number and an effect
                                    // code. Only the first pair with code 3 decides whether label
                                    // 99 is used.
                                    int l = effectTable.length;
                                    int n = 0;
                                    while (n < l) {
                                        if (effectTable[n + 1] != 3) {
                                            n += 2;
                                            continue;
                                        } 
                                        i1 = (effectTable[n] == stageIndex + 1) ? 1 : 0;
                                        break;
                                    } 
                                    if (i1 != 0)
                                        iRef = 99; 
                                } 
                                int i2 = 0;
                                int n = 0;
                                // buildTable holds 12 records of 18 ints, and the effect code sits
                                // at offset 1. When there is no match, i2 stays 0.
                                while (n < 216) {
                                    if (effect == buildTable[n + 1]) {
                                        i2 = n;
                                        break;
                                    } 
                                    n += 18;
                                } 
                                setPendingAction(i2, effect, 0);
                                String str = labels[iRef];
                                String[] arrayOfString = new String[1];
                                arrayOfString[0] = "" + str;
                                String message = replacePlaceholders(labels[95], arrayOfString);
                                int i3 = addMenuItem(0, message);
                                flagAU = true;
                                itemData[i3 + 13 + 1] = 24;
                                // hasSave2 lets this announcement appear only once, until the flag
                                // is cleared elsewhere.
                                hasSave2 = true;
                                j = 1;
                                break;
                            } 
                            if (itemData[6] > -1 || 
                                itemData[25] > -1) {
                                j = 1;
                                break;
                            } 
                            if (activeAction == -1 && !bonusShown) {
                                addMessage(0);
                                lastScore = 7;
                                drawBadgeAt2();
                                // flags[3369] becomes 0 when paused5 is set in one of the listed
                                // screen states, and 2 otherwise. The same rule is repeated after
                                // lastScore becomes 9.
                                flags[3369] = (short)(
                                        paused5 && ((
                                        peekHistory() == 2012 && lastScore >= 7 && lastScore < 9) || 
                                        peekHistory() == 2032 || 
                                        peekHistory() == 2031) ? 0 : 2);
                            } 
                            j = 0;
                            break;
                        default:
                            j = 0;
                            break;
                    } 
                    // The label lets the bonus start below leave the level update early, skipping
                    // the idle and boss timers for that frame.
                    levelUpdate:
                    if (j == 0) {
                        loadLevelData();
                        tryActivate(0);
                        tryActivate(1);
                        tryActivate(21);
                        tryActivate(22);
                        tryActivate(23);
                        tryActivate(18);
                        tryActivate(19);
                        tryActivate(20);
                        tryActivate(17);
                        if (bestScore4 == 2 && 
                            !endShown && !isGameOver()) {
                            endShown = true;
                            reset2();
                            autoPlay = false;
                            switchScreen(9, 0);
                        } else if (!endShown && !isGameOver() && (
                            peekHistory() < 2031 || peekHistory() > 2034)) {
                            endShown = true;
                            reset2();
                            autoPlay = false;
                            switchScreen(8, 0);
                        } 
                        updateFrame2(delta);
                        refreshSlots();
                        bonusCount += delta;
                        remainingTime -= delta;
                        // Screens 2031..2034 are excluded throughout, so the level clock and goals
                        // do not advance while they are on top.
                        if ((peekHistory() < 2031 || peekHistory() > 2034) && 
                            remainingTime <= 0) {
                            if (lastScore == 7) {
                                if (!gameOver2) {
                                    gameOver2 = true;
                                    int i1 = 45;
                                    playSound(45, 1, 1);
                                } 
                                tryActivate(11);
                            } 
                            // The timer is held at zero and state 8 is entered. The sound for
                            // state 7 plays only once because of gameOver2.
                            remainingTime = 0;
                            lastScore = 8;
                        } 
                        int n = baseX + 
                            bufferCount;
                        if (peekHistory() < 2031 || peekHistory() > 2034) {
                            // The higher threshold, doFlag, is checked first, so only one goal
                            // message is raised per frame.
                            if (n >= doFlag) {
                                tryActivate(10);
                                addMessage(4);
                            } else if (n >= doorKeys) {
                                tryActivate(9);
                                addMessage(3);
                            } 
                        }
                        hasGoalNear = hasMessage();
                        // The level ends either after time-out or on reaching the goal, but only
                        // when no entities remain active and at least 1000 ms have been gathered
                        // in bonusCounter.
                        if ((peekHistory() < 2031 || peekHistory() > 2034) && ((
                                lastScore == 8 && countActiveEntities() == 0) || ((
                                collectedCount == goalCount || n >= doFlag) && 
                                !hasGoalNear && countActiveEntities() == 0)) && (bonusCounter += delta) >= 1000) {
                            bonusCounter = 0;
                            lastScore = 9;
                            flags[3369] = (short)(paused5 && ((
                                    peekHistory() == 2012 && lastScore >= 7 && lastScore < 9) || 
                                    peekHistory() == 2032 || 
                                    peekHistory() == 2031) ? 0 : 2);
                            if (n >= doorKeys) {
                                if (!bonusShown &&
                                    tryStartByCell(false)) {
                                    bonusShown = true;
                                } 
                                if (chosenLevel == -1)
                                    pushFrame(2021); 
                            } else {
                                pushFrame(2014);
                            } 
                        } 
                        if (lastScore == 7 && (
                            peekHistory() < 2031 || peekHistory() > 2034))
                            updateCommandQueue(); 
                        if ((peekHistory() < 2031 || peekHistory() > 2034) && 
                            bestScore4 == 2) {
                            tryActivate(13);
                            updateTimer();
                            if (dirY2 == 1 && spawnDelay - 1500 > remainingTime)
                                dirY2 = 0; 
                            if (n >= doorKeys)
                                addMessage(1); 
                            if (bonusTime >= doorKeys)
                                addMessage(2); 
                            if (n >= doorKeys && !hasGoalNear) {
                                if (!bonusShown &&
                                    tryStartByCell(false)) {
                                    bonusShown = true;
                                    break levelUpdate;
                                } 
                                if (chosenLevel == -1)
                                    pushFrame(2021); 
                            } else if (bonusTime >= doorKeys && !hasGoalNear) {
                                pushFrame(2014);
                            } 
                        } 
                        if (peekHistory() < 2031 || peekHistory() > 2034) {
                            // distance counts up to 11000 ms after the boss falls, then resets and
                            // opens screen 37 once.
                            if (bossDefeated && (distance += delta) >= 11000) {
                                distance = 0;
                                bossDefeated = false;
                                enterScreen(37);
                            } 
                            tickIdle(delta);
                        } 
                    } 
                    // Entities and timers only update in states 7 and 8.
                    if (lastScore != 7 && lastScore != 8)
                        break; 
                    updateEntities(k);
                    updateTimers(k);
                    break;
                } 
                break;
            case 2023:
                advanceMoveTimer(k);
                break;
            case 2032:
                updateMenu();
                if (currentMode == 7 && 
                    itemData[6] <= -1 && chosenLevel == -1 && activeAction == -1)
                    if (mode == 0) {
                        updateGame(k);
                    } else if (mode == 1) {
                        updateFrame(k);
                    } else {
                        updateEnemies(k);
                        updateTimers(k);
                        updateWorld(k);
                    }  
                break;
            case 2033:
                handleSelect();
                break;
        } 
        tickTimer(k, false);
        tick(k);
        if (i != 2013)
            updateNodes(k); 
        advanceAnimation(k);
        // Fixed 20 ms steps. Leftover time carries over, so the budget may go negative. For
        // example, delta 50 runs 3 steps and leaves -10.
        for (tickBudget += delta; tickBudget > 0; tickBudget -= 20)
            updateState(peekHistory()); 
    }
}
