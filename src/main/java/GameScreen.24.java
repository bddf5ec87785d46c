import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] config;
    private static int lastTick;
    private static int angle;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int chunkLength;
    private static int frameCount = 0;
    private static int itemCount = 0;
    private static int layerIndex = 1;
    private static Font titleFont = Font.getFont(64, 1, 8);
    private static int selectedIndex = -1;
    private static int currentTime;
    private static int hudPhase;
    private static byte[] configData2;
    private static int[] colorTable;
    private static boolean paused4;
    private static byte statusCode;
    private static String[] labels = new String[526];
    private static Graphics graphics;
    private static int frameCounter;
    private static int[] slots = new int[5];
    private static Sprite2[] menuItems;
    private static boolean animating3;
    private static boolean animating;
    private static int bulletListIndex;
    private static int bulletListCount;
    private static int bonusXBase;
    private static int bonusYBase;
    private static int hoverIndex2;
    private static int objectIndex;
    private static int cmaLength;
    private static int actionList;
    private static byte[] saveData;
    private static int scrollIndex;
    private static int[] itemData;
    private static int hitCount;
    private static int bossTimer;
    private static int bossHp;
    private static int elapsedTicks;
    private static int alternateSoftKey;
    private static short[] sineTable;
    private static int lastKey;
    private static int[] activeSlots;
    private static int[] buildTable;
    private static boolean animating2;
    private static int cellIndex;
    private static short[] angleTable2;
    private static boolean flagAE;
    private static boolean flagAG;
    private static int[] menuRect;
    private static int[] bulletX;
    private static int mode;
    private static int[] offsets;
    private static int collectedCount;
    private static int goldTotal;
    private static int remainingTime;
    private static boolean bossDefeated;
    private static int[] itemSlots;
    private static short[] frameTable;
    private static int iconImage;
    private static int iconExtraId;
    private static int[] aimBox;
    private static int activeAction;
    private static int actionTimer;
    private static int actionPhase;
    private static int menuCol;
    private static boolean confirmed;
    private static int iconIndex;
    private static int choiceA;
    private static int choiceB;
    private static int choiceCount;
    private static int messageStart;
    private static int messageDuration;
    private static String[] labels2;
    private static int cursorSlot;
    private static boolean selectMode;
    private static boolean hasBonus;
    private static int bonusLevel;

    /**
     * Starts the tutorial/hint action for the given id; returns true only when the action was
     * started now. Fails if configData2[3] is 0, another action is active (activeAction != -1), or
     * the action's bit 0 flag is already set, so each action starts at most once.
     */
    private static boolean tryActivate(int action)
    {
        if (configData2[3] == 0) return false;
        int list = activeAction;
        if (list != -1) return false;

        boolean valid = false;
        // cellIndex picks which set of actions can be checked. Every check below needs animating2
        // and falls back to valid = false.
        switch (cellIndex)
        {
            case 0:
                if (!animating2) valid = false;
                else
                {
                    switch (action)
                    {
                        case 0:
                        case 1:
                            valid = true;
                            break;
                        case 9:
                        case 10:
                        case 11:
                            confirmed = false;
                            valid = true;
                            break;
                        case 2:
                            if (collectedCount == 1)
                            {
                                // activeSlots holds 12 records of 24 ints (0..287), so i is always
                                // a record start and menuCol ends up as a record offset into
                                // activeSlots.
                                for (int i = 0; i < 288; i += 24)
                                {
                                    if (activeSlots[i] == 2)
                                    {
                                        menuCol = i;
                                        confirmed = true;
                                        valid = true;
                                        break;
                                    }
                                    else{ valid = false; }
                                }
                                break;
                            }
                            else {valid = false; break;}
                        case 3:
                            if (collectedCount == 1)
                            {
                                for (int i = 0; i < 288; i += 24)
                                {
                                    if (activeSlots[i] == 4)
                                    {
                                        menuCol = i;
                                        confirmed = true;
                                        valid = true;
                                        break;
                                    }
                                    else{ valid = false; }
                                }
                                break;
                            }
                            else {valid = false; break;}

                        case 4:
                            valid = false;

                            // First proves a record of type 4 exists, then points menuCol at the
                            // last buildTable record (12 records of 18 ints) whose field 1 is 1.
                            // confirmed stays as it was if none matches.
                            for (int i = 0; i < 288; i += 24)
                            {
                                if (activeSlots[i] == 4) valid = true;
                            }
                            if (valid) {
                                for (int i = 0; i < 216; i += 18)
                                {
                                    if (buildTable[i + 1] == 1)
                                    {
                                        menuCol = i;
                                        confirmed = true;
                                    }
                                }
                                valid = true;
                                break;
                            }
                            valid = false;
                            break;
                        case 5:
                            valid = false;
                            if (collectedCount >= 1) {
                                for (int i = 0; i < 288; i += 24) {
                                    for (int j = 0; j < 216; j += 18) {
                                        // Low nibbles must be equal, and the nibble at bits 8..11
                                        // must be equal unless the buildTable one is 0, which acts
                                        // as a wildcard.
                                        if (buildTable[j + 12] != 0 && activeSlots[i] == 4 && (activeSlots[i + 13] & 0xF) == (buildTable[j + 12] & 0xF) && (((activeSlots[i + 13] >> 8) & 0xF) == ((buildTable[j + 12] >> 8) & 0xF) || ((buildTable[j + 12] >> 8) & 0xF) == 0)) {
                                            valid = true;
                                        }
                                    }
                                }
                            }

                            // A goldTotal of 1 or more cancels the match found above.
                            if (goldTotal >= 1) {
                                valid = false;
                            }
                            if (!valid)
                            {
                                for (int i = 0; i < 216; i += 18)
                                {
                                    if (buildTable[i + 1] == 8)
                                    {
                                        menuCol = i;
                                        confirmed = true;
                                    }
                                }
                            }
                            // After the inversion the action is valid only when nothing matched
                            // and goldTotal is 0. menuCol is then aimed at a buildTable record
                            // with field 1 equal to 8.
                            valid = !valid;
                            break;
                        case 6:

                            valid = false;
                            for (int i = 0; i < 216; i += 18)
                            {
                                for (int j = 0; j < 288; j += 24)
                                {
                                    // i walks buildTable records (step 18) and j walks activeSlots
                                    // records (step 24), yet each is used as an index into the
                                    // other array. A change of stride here shifts which fields get
                                    // compared.
                                    if (buildTable[i + 1] == 1 && buildTable[i] == 3 && activeSlots[j] == 4 && (activeSlots[i + 13] & 0xF) == buildTable[j + 12])
                                    {
                                        valid = true;
                                    }
                                }
                            }
                            if (valid)
                            {
                                for (int i = 0; i < 216; i += 18)
                                {
                                    if (buildTable[i + 1] == 2)
                                    {
                                        menuCol = i;
                                        confirmed = true;
                                    }
                                }
                                valid = true;
                                break;
                            }
                            valid = false;
                            break;

                        case 7:
                            valid = false;
                            for (int i = 0; i < 288; i += 24)
                            {
                                for (int j = 0; j < 216; j += 18)
                                {
                                    // Unlike the other buildTable cases, menuCol is set to the
                                    // activeSlots offset i here, so initAimPoint reads it as an
                                    // activeSlots record.
                                    if (buildTable[j + 1] == 2 && buildTable[j + 12] != 0 && activeSlots[i + 13] == buildTable[j + 12])
                                    {
                                        menuCol = i;
                                        confirmed = true;
                                        valid = true;
                                    }
                                }
                            }
                            break;
                        case 8:
                            for (int i = 0; i < 288; i += 24)
                            {
                                if (activeSlots[i] == 7)
                                {
                                    menuCol = i;
                                    confirmed = true;
                                    valid = true;
                                    break;
                                }
                                else{ valid = false; }
                            }
                            break;
                        case 17:
                            valid = false;
                            for (int i = 0; i < 288; i += 24)
                            {
                                // A lastKey of 0 never matches. Only the low nibble is compared.
                                if (lastKey != 0 && (activeSlots[i + 13] & 0xF) == (lastKey & 0xF))
                                {
                                    valid = true;
                                    confirmed = false;
                                }
                            }
                            break;
                        default:
                            valid = false; break;
                    }
                }
                break;
            case 1:
                if (!animating2) valid = false;
                else
                {
                    switch (action)
                    {
                        case 18:
                            valid = false;
                            for (int i = 0; i < 288; i += 24) {
                                if (activeSlots[i + 13] != 0 && activeSlots[i] == 4) {
                                    valid = true;
                                    confirmed = false;
                                    break;
                                }
                            }
                            break;
                        case 19:
                            valid = false;
                            for (int i = 0; i < 216; i += 18) {
                                if (buildTable[i + 1] == 1 && buildTable[i] == 1 && getBit(0, 18) != 0) {
                                    valid = true;
                                    confirmed = false;
                                    break;
                                }
                            }
                            break;
                        case 20:
                            valid = false;
                            int usedSlots = 0;
                            // itemSlots is scanned in steps of 3 over 27 ints, so 9 slots are
                            // counted. At least two slots must be in use.
                            for (int i = 0; i < 27; i += 3) {
                                if (itemSlots[i] != 0) {
                                    usedSlots++;
                                }
                            }
                            if (usedSlots >= 2 && getBit(0, 19) != 0) {
                                valid = true;
                                confirmed = false;
                                break;
                            }
                            break;
                        default:
                            valid = false;
                            break;
                    }
                }
                break;
            default:
                valid = false;
                break;
        }
        // These trailing switches run for every cellIndex. They can override valid, or return
        // false early, no matter what the first switch decided.
        switch (action)
        {
            case 12: case 13:
                if (!animating2) return false;
                confirmed = false;
                valid = true;
                break;
        }
        switch (action)
        {
            case 21:
                if (!animating2) return false;
                valid = false;
                for (int i = 0; i < 288; i += 24) {
                    if(activeSlots[i] == 4) {
                        if ((countBits(activeSlots[i + 13]) > 3 || countBits(activeSlots[i + 14]) > 3)) {
                            // The record's time field must be more than 0x320 (800) ahead of
                            // remainingTime.
                            if((activeSlots[i + 22] - remainingTime) > 0x320) {
                                menuCol = i;
                                confirmed = true;
                                valid = true;
                                break;
                            }
                        }
                    }
                }
                break;
        }
        switch (action)
        {
            case 23:
                if (!animating2) return false;
                if (bossDefeated)
                {
                    confirmed = false;
                    valid = true;
                }
                break;
        }
        switch (action)
        {
            case 14: case 15: case 16:
                confirmed = false;
                valid = true;
                break;
        }

        if (valid && getBit(0, action) == 0)
        {
            // Start only when setMode(3) succeeds or the current screen is 2031..2034. Otherwise
            // nothing is marked, so a later call can try again.
            if (setMode(3) || (getCurrentScreen() >= 2031 && getCurrentScreen() <= 2034))
            {
                setBit(0, action, 1);
                activeAction = action;
                // choiceA is the number of choice labels this action will show in phase 3 (see
                // costOf).
                choiceA = costOf(action);
                // Phase 1 lasts 1500 time units before tickTimer moves it on.
                actionTimer = 1500;
                actionPhase = 1;
                iconIndex = 1083;
                resetTouch();
                alternateSoftKey = 27;
                initAimPoint();
                choiceCount = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Number of consecutive labels each action owns. tickTimer adds these up to find where an
     * action's labels begin, so all values must stay in step with the label table.
     */
    private static int costOf(int action)
    {
        switch (action)
        {
            case 14:
                return 4;
            case 16:
                return 3;
            case 23:
            case 21:
                return 2;
            case 20:
                return 2;
        }
        return 1;
    }

    private static void initAimPoint()
    {
        int x, y;
        switch (activeAction)
        {
            case 2:
            case 3:
            case 8:
            case 21:
            case 7:
                // Converts the record's packed position (x in the high 16 bits, y in the low
                // signed 16 bits) into a marker point. Offsets are scaled by 181/256, about
                // 1/sqrt2. For example, 43*181>>8 = 30.
                x = (activeSlots[menuCol + 23] >> 16) + ((((isMirrored() ? 16 : 43) * 181) >> 8));
                y = ((short) activeSlots[menuCol + 23]) + ((((isMirrored() ? 12 : -23) * 181) >> 8)) - 17;
                aimBox[0] = x;
                aimBox[1] = y;
                aimBox[2] = x;
                // aimBox[3] carries a per-kind value: 7 for sprite targets, 14 for buildTable
                // targets.
                aimBox[3] = 7;
                break;
            case 4:
            case 5:
            case 6:
                // Here menuCol is a buildTable record offset. Fields 5 and 6 hold its position.
                x = buildTable[menuCol + 5];
                y = buildTable[menuCol + 6];
                aimBox[0] = x;
                aimBox[1] = y;
                aimBox[2] = x;
                aimBox[3] = 14;
                break;
        }
    }

    /**
     * Advances the active action's phases: 1 (wait) -> 2 (150 slide in) -> 3 (choices) -> 4 (150
     * slide out) -> 5 (end). With instant set, the phase advances at once whatever the timer
     * holds.
     */
    private static void tickTimer(int delta, boolean instant)
    {
        if (activeAction == -1 || (!instant && actionTimer <= 0))
        {
            return;
        }
        actionTimer -= delta;
        if (!instant && actionTimer > 0)
        {
            return;
        }
        // Stay in the choice phase while choices remain to be shown
        if (actionPhase == 3 && choiceB < choiceA)
        {
            actionPhase--;
        }
        actionPhase++;
        actionTimer = 0;
        if (actionPhase == 2 || actionPhase == 4)
        {
            actionTimer = 150;
            if (actionPhase == 4)
            {
                restart();
            }
        }
        else if (actionPhase == 3)
        {
            bulletX[0] = 7;
            bulletX[1] = 41;
            bulletX[2] = 17;
            bulletX[3] = 17;

            // At most two choice labels are added per step into phase 3.
            int limit = min(choiceA, choiceB + 2);
            for (int i = choiceB; i < limit; i++)
            {
                int base = 0;
                // Label base = 201 + the sum of costOf for all lower action ids + choiceB. For
                // action 0 the first label is 201. Action 23 is one lower, matching its shared
                // cost with 21.
                for (int j = 0; j < activeAction; j++)
                {
                    base += costOf(j);
                }
                if (activeAction == 23) base--;
                base += 201;
                base += choiceB;

                // Labels 227 and 216 get an icon; every other label clears iconImage.
                if (base == 227)
                {
                    iconImage = 1;
                    iconExtraId = -1;
                }
                else if (base == 216)
                {
                    iconImage = 1677;
                    iconExtraId = -1;
                }
                else iconImage = -1;

                int item = addMenuItem(0, labels[base]);
                // choiceB is advanced before the next pass, which adds one to base.
                choiceB++;

                itemData[item + 16] = 5;
                initItem(item, bulletX, 15);

                setItemState(item, 0x8000 | 5);
                itemData[item + 13 + 1] = 27;
            }
        }
        else if (actionPhase == 5)
        {
            endAction();
        }
    }

    private static void drawActionBar()
    {
        if (activeAction != -1)
        {
            if (actionPhase < 4)
            {
                if (activeAction != -1 && confirmed)
                {
                    drawFrame(1006, 88 + (offsets[0] >> 12) + aimBox[0], 104 + (offsets[1] >> 12) + aimBox[1] - ((sineTable[(elapsedTicks << 2) >> 3 & 0x1ff] * 7) >> 12), 33, 0);
                }
            }

            if (actionPhase < 5)
            {
                int width = 0;
                if (actionPhase == 2 || actionPhase == 4)
                {
                    int n = actionTimer;
                    if (actionPhase == 2)
                    {
                        n = 150 - n;
                    }
                    // Scales the elapsed phase-2 time (or the remaining phase-4 time) to 0..4096.
                    // For example, with 75 of 150 that gives 2048.
                    n = 4096 * n / 150;
                    width = easedValue(n, 1365, 1365, 0);
                }
                else if (actionPhase == 3)
                {
                    width = 4096;
                }
                if (iconIndex != -1)
                {
                    // The icon is drawn offset off-screen by (4096 - width), so it slides in fully
                    // as width reaches 4096.
                    int min = -((4096 - width) * cosOf(iconIndex) >> 12);

                    drawFrame(iconIndex, min, 208, 36, 0);
                }
            }
        }
    }

    /**
     * Ids 1+ map to actions 24+: i = 9 gives action 24, and it uses labels 243+ and the number
     * 51+. 0 means nothing is started. Each action is flagged so it is shown only once.
     */
    private static void startAction(int i)
    {
        if (i == 0) return;
        i -= 9;
        int action = i + 24;
        if (getBit(0, action) == 0)
        {
            setBit(0, action, 1);
            activeAction = action;
            actionPhase = 3;

            int item = addMenuItem(0, replacePlaceholder(replacePlaceholder(labels[232], "" + labels[i + 243], 1), "" + (i + 51), 2));
            itemData[item + 13 + 1] = 24;
        }
    }

    private static void clearMessages()
    {
        messageStart = -1;
        messageDuration = -1;
        for (int i = 0; i < 3; i++)
        {
            labels2[i] = "";
        }
    }

    /**
     * Up to two non-empty lines are stored. Null or empty lines are skipped, so line 2 moves up
     * when line 1 is empty.
     */
    private static void showMessage(String messageLine1, String messageLine2, int duration)
    {
        clearMessages();
        messageStart = elapsedTicks;
        messageDuration = duration;
        int i = 0;
        if (messageLine1 != null && messageLine1.length() > 0)
        {
            labels2[i++] = messageLine1;
        }
        if (messageLine2 != null && messageLine2.length() > 0)
        {
            labels2[i++] = messageLine2;
        }
    }

    private static boolean hasMessage()
    {
        return (messageStart != -1);
    }

    private static void drawMessages()
    {
        if (hasMessage())
        {
            int age;
            // A duration of 0 or less clears the message at once; this also guards the division
            // below.
            if (((age = elapsedTicks - messageStart) > messageDuration) ||
                    (messageDuration <= 0))
            {
                clearMessages();
            }
            else
            {
                int lineCount = 0;
                for (int i = 0; i < 3; i++)
                {
                    if (labels2[i].length() == 0)
                    {
                        break;
                    }
                    lineCount++;
                }
                if (lineCount > 0)
                {
                    // progress runs from 0 to 8192 over the duration. Each character starts 128
                    // later than the one before it and takes 1024 to arrive.
                    int progress = age * 8192 / messageDuration;
                    int lineHeight = (getFontHeight(7) * 3) >> 1;
                    int y = 104 - ((lineCount - 1) * lineHeight >> 1);
                    for (int i = 0; i < lineCount; i++)
                    {
                        String string = labels2[i];
                        int length = string.length();

                        int textW = textWidth(7, string);
                        int startX = -20 - (textW >> 1);
                        int endX = 88 - (textW >> 1);
                        int fontHeight = getFontHeight(7);
                        int startY = -20 + (fontHeight >> 1);
                        int endY = y + (fontHeight >> 1);

                        // Once the last character has arrived (1024 + length*128), the whole
                        // string is drawn in one call.
                        if (progress >= 1024 + (length << 7))
                        {
                            drawText(7, string, endX, endY, 36);
                        }
                        else
                        {
                            // Each character slides in on its own, one after the other
                            for (int j = 0; j < length; j++)
                            {
                                int offset = textWidth(7, string.substring(0, j));
                                drawText(7, string.substring(j, j + 1), smoothLerp(startX + offset, endX + offset, progress - (j << 7), 1024, 1), smoothLerp(startY, endY, progress - (j << 7), 1024, 1), 36);
                            }
                        }
                        y += lineHeight;
                    }
                }
            }
        }
    }

    private static void updatePhase()
    {
        int i = mode + 70;
        // saveData[mode + 70] holds the slot reached. The saved best is only ever raised, never
        // lowered.
        cursorSlot = saveData[i];
        if (getSavedValue(mode) < cursorSlot)
        {
            setSavedValue(mode, cursorSlot);
        }
        // A pending flagAG takes priority: it is cleared and goes straight to screen 2031.
        if (flagAG)
        {
            flagAG = false;
            hasBonus = true;
            navigate(2031, true);

            return;
        }
        if (cursorSlot != 0)
        {
            selectMode = true;
            i = addMenuItem(0, labels[73]);
            itemData[i + 13] = 25;
            itemData[i + 13 + 1] = 26;
            return;
        }
        selectMode = false;
        cursorSlot = getSavedValue(mode);
    }

    private static void startLevel2()
    {
        navigate(2031, true);
    }

    private static void drawCountdown()
    {
        int dotX = currentTime >> 3;
        drawBackdrop();
        if (paused4)
        {
            drawText(7, labels[18], 88, 104, 33);
            // The number of dots cycles 1..5, changing every 32 time units.
            int dots = (currentTime >> 5) % 5;
            int x = 73;
            int y = 104 + getFontHeight(7);
            for (int k = 0; k <= dots; k++)
            {
                drawText(7, labels[31], x, y, 33);
                x += 6;
            }
        }
        else
        {

            graphics.setColor(16777215);
            // A moving marker wraps across the 176-pixel width.
            graphics.fillRect(dotX % 176, 104, 5, 6);
        }
        flagAE = true;
    }

    private static void drawMenu(int n)
    {
        String string = "";
        switch (bonusLevel)
        {
            case 0:
                string = labels[70];
                break;
            case 1:
                string = labels[71];
                break;
        }
        // itemData[6] > -1 means an earlier item exists. It is slid out first by -n.
        if (itemData[6] > -1)
        {
            setItemRange(0, 1, 4, 250, -n, 0);
            restart();
        }
        int item = addMenuItem(0, string);
        menuRect[0] = 0;
        menuRect[1] = 0;
        menuRect[2] = 17;
        menuRect[3] = 17;

        initItem(item, menuRect, 0);
        itemData[item + 16] = 2;
        itemData[item + 13] = -1;
        itemData[item + 14] = -1;
        itemData[item + 7] = 0;

        if (n != 0)
        {
            setItemRange(item, 0, 4, 250, n, 0);
        }
        itemData[item + 16] = 2;
        itemData[item + 13] = -1;
        itemData[item + 14] = -1;
        // This overwrites the -1 set just above, so field 13 ends up as 22.
        itemData[item + 13] = 21 + 1;
        itemData[item + 13 + 1] = 5;
        setItemState(item, 9);
    }

    private static void drawGauge()
    {
        int yhmaxgauge = 18;
        if (getCurrentScreen() != 2002) return;

        int remain, fill;

        if ((remain = getProgress(true)) < 0)
        {
            fill = 0;
        }
        else
        {
            // For example, remain 1024 gives min(4096, 6144) = 4096, a full 18-pixel fill. A
            // negative remain gives an empty gauge.
            remain = min(4096, 4096 - remain << 1);
            fill = remain * yhmaxgauge >> 12;
        }
        if (bonusLevel > 0)
        {
            drawFrame(4, 9 - fill, 104, 3, 3);
        }
        if (bonusLevel < 1)
        {
            drawFrame(4, 167 + fill, 104, 3, 1);
        }
    }
}
