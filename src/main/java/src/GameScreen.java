import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int pixels[];
    private static int readPos;
    private static int readLimit;
    private static byte iendTag[] = "IEND".getBytes();
    private static byte chunkBuffer[] = new byte[4096];
    private static byte imageBuffer[] = new byte[273786];
    private static boolean imageReady;
    private static int imageLength;
    private static byte spareBuffer[] = new byte[273786];
    private static int bufferPos = 0;
    private static int bufferEnd = 0;
    private static int bufferMark = 0;
    private static Sound sounds[];
    private static Font font = Font.getFont(0, 0, 8);
    private static int currentSound;
    private static int pendingSound = -1;
    private static int lastSound = -1;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int lastKey;
    private static int keyRepeat;
    private static short spriteFrames[];
    private static int spriteOffsets[];
    private static byte language;
    private static boolean soundEnabled;
    private static int volume;
    private static String strings[] = new String[526];
    private static int stringCount = 0;
    private static Graphics g;
    private static boolean paused;
    public static boolean running;
    private static GameManager gm;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int frameTime;
    private static boolean needsRepaint;
    private static boolean fullRedraw;
    private static boolean overlayVisible;
    private static int gameState;
    private static int stateTimers[] = new int[5];
    private static int stateArgs[] = new int[8];
    private static int stateDepth;
    private static int tick;
    private static int lastTick;
    private static int deltaTime;
    private static int frameCount;
    private static int menuIndex;
    private static int menuCount;
    private static boolean menuOpen;
    private static int scrollY;
    private static int scrollTarget;
    private static boolean scrolling;
    private static int scrollSpeed;
    private static int menuItems[];
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyFire;
    private static boolean keySoft;
    private static int blinkTimer;
    private static short textLines[] = new short[120];
    private static String message;
    private static int recordIds[];
    private static byte saveData[];
    private static boolean saveDirty;
    private static int itemData[];
    private static int clock;
    private static short levelData[];
    private static int levelOffsets[];
    private static int rankThresholds[];
    private static int rankIndex;
    private static int statsPage;
    private static int profileOffset;
    private static short tuneNotes[];
    private static int tuneLength;
    private static int bounceOffset;
    private static int board[];
    private static int boardNext[];
    private static int boardAnim[];
    private static int boardFlags[];
    private static int score;
    private static boolean roundOver;
    private static boolean bonusRound;
    private static int comboCount;
    private static int dropTimer;
    private static int boardOrigin[];
    private static boolean roundWon;
    private static int moveCount;
    private static int targetScore;
    private static int bonusScore;
    private static int currentRow;
    private static int rowCount;
    private static boolean roundLost;
    private static boolean rowCleared;
    private static int itemTotal;
    private static int scoreFactor;
    private static int roundStartTime;
    private static byte difficulty;
    private static byte rowMarks[];
    private static byte columnMarks[];
    private static int selection[];
    private static int gameMode;
    private static short animFrames[];
    private static int slideFactor;
    private static int itemRect[];
    private static boolean hintShown;
    private static boolean hintUsed;
    private static byte musicLevel;
    private static byte vibrationLevel;
    private static int roundTicks;

    /**
     * The rank list is built in two passes. Pass 0 finds the highest rank index whose threshold
     * the total at 13 has reached. Pass 1 writes the player's own entry (index 13) first, then
     * ranks from that index down to 0, separated by strings[524].
     */
    private static void showRankList()
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = readInt(13);
        // j stays -1 when no threshold is reached, and then the list holds only entry 13.
        int j = -1;
        int k = 0;
        for(int l = 0; l < 2; l++)
        {
            if(l == 1)
            {
                appendRankEntry(stringbuffer, 13, true);
                k++;
            }
            for(int i1 = 12; i1 >= 0; i1--)
            {
                int j1 = rankThreshold(i1);
                if(l == 0)
                {
                    if(i >= j1)
                        j = max(j, i1);
                    continue;
                }
                if(i1 > j)
                    continue;
                if(k > 0)
                    stringbuffer.append(strings[524]);
                appendRankEntry(stringbuffer, i1, true);
                k++;
            }

        }

        // rankIndex is what rankProgressText uses for index 13. A value of -1 there means the
        // progress is measured toward the first pair.
        rankIndex = j;
        clearItems();
        int k1 = addLabel(0, stringbuffer.toString());
        itemData[k1 + 7] = 0;
        copyItem(k1, itemRect);
        itemRect[0] = getScrollHeight();
        setItemRect(k1, itemRect, 0);
        itemData[k1 + 16] = 2;
        itemData[k1 + 13] = -1;
        itemData[k1 + 14] = -1;
        scrollBy(0, true);
    }

    /**
     * Index 13 stands for the player's own total and gets no second tagged number. Only fixed
     * ranks below 13 get the i + 35 tag.
     */
    private static void appendRankEntry(StringBuffer stringbuffer, int i, boolean flag)
    {
        stringbuffer.append('\026');
        if(flag)
        {
            stringbuffer.append('\031');
            stringbuffer.append("" + (i + 21));
            stringbuffer.append(strings[29]);
            stringbuffer.append(strings[524]);
        }
        if(i < 13)
        {
            stringbuffer.append('\031');
            stringbuffer.append("" + (i + 35));
            stringbuffer.append(strings[29]);
            stringbuffer.append(strings[524]);
        }
        stringbuffer.append(strings[524]);
        stringbuffer.append(rankName(i));
        stringbuffer.append(strings[524]);
    }

    /**
     * Thresholds are stored as pairs, so rank i reads the even slot i * 2. Index 13 yields the
     * player's current total instead.
     */
    private static int rankThreshold(int i)
    {
        if(i < 13)
            return rankThresholds[i << 1];
        else
            return readInt(13);
    }

    // Builds the progress text of a rank, with one decimal place
    private static String rankProgressText(int i)
    {
        int nextLow = -1;
        int nextHigh = -1;
        int value;
        int low;
        int high;
        if(i < 13)
        {
            int k = i << 1;
            low = value = rankThresholds[k];
            high = rankThresholds[k + 1];
        } else
        {
            if(rankIndex < 0)
            {
                low = 0;
                high = 0;
                nextLow = rankThresholds[0];
                nextHigh = rankThresholds[1];
            } else
            {
                int k = rankIndex << 1;
                low = rankThresholds[k];
                high = rankThresholds[k + 1];
                if(rankIndex + 1 < 13)
                {
                    nextLow = rankThresholds[k + 2];
                    nextHigh = rankThresholds[k + 3];
                }
            }
            value = readInt(13);
        }
        // Text ids 520 to 523 select the wording. 520 is used when high is below 100, 521 from 100
        // upward, and 523 from 10000 upward, where the figures are also divided by 1000.
        int textId = 520;
        int highOriginal = high;
        if(high >= 100)
            textId++;
        if(highOriginal >= 10000)
        {
            textId++;
            high /= 1000;
            if(nextHigh > 0)
                nextHigh /= 1000;
        }
        if(highOriginal >= 10000)
            textId++;
        // For a fixed rank (i below 13) value equals low, so scaled = high * 10. For example, high
        // = 50 gives 500, which shows as "50" and "0".
        int span = high;
        int base = 0;
        // When a next threshold pair exists, progress is interpolated between the current pair and
        // the next one, and low is reused as the divisor span.
        if(nextHigh > high)
        {
            base = high;
            span = nextHigh - high;
            value -= low;
            low = nextLow - low;
        }
        // The multiplication is done in long so that value * span * 10 cannot overflow int before
        // the division.
        long scaled = base * 10L + (long)value * (span * 10) / low;
        int whole = (int)(scaled / 10L);
        int tenth = (int)(scaled % 10L);
        String as[] = {
            formatNumber(whole, strings[39]), "" + tenth
        };
        return replacePlaceholders(strings[textId], as);
    }

    /**
     * For index 13 this finds the first threshold still above the total. strings[517] is used when
     * exactly 1 is missing, strings[518] for larger gaps, and strings[519] once every threshold is
     * reached.
     */
    private static String rankName(int i)
    {
        if(i < 13)
            return strings[i + 504];
        int j = readInt(13);
        for(int k = 0; k < 13; k++)
        {
            int l = rankThreshold(k);
            if(j < l && l - j == 1)
                return replacePlaceholder(strings[517], "" + (l - j), 1);
            if(j < l)
                return replacePlaceholder(strings[518], "" + (l - j), 1);
        }

        return strings[519];
    }

    /**
     * The stored rank byte holds index + 1, so 0 means no rank yet. It is only ever raised, and
     * null is returned when no new rank was reached.
     */
    private static String checkNewRank()
    {
        StringBuffer stringbuffer = new StringBuffer();
        int k = readInt(13);
        int l = 12;
        while(l >= 0)
        {
            if(k < rankThreshold(l))
            {
                l--;
                continue;
            }
            int reached = l + 1;
            if(reached > saveData[profileOffset + 195])
            {
                writeByte(profileOffset + 195, reached);
                appendRankEntry(stringbuffer, l, false);
            }
            break;
        }

        String s;
        if((s = stringbuffer.toString()).length() > 0)
            return replacePlaceholder(strings[525], s, 1);
        else
            return null;
    }

    private static void showStatsPage(int i)
    {
        String s = "";
        switch(statsPage)
        {
        case 0: // '\0'
            String as[] = new String[7];
            as[0] = "" + formatDuration(readInt(5), strings[36]);
            as[1] = "" + formatValue(modeTotal(0));
            as[2] = "" + formatValue(modeTotal(1));
            as[3] = "" + countPlayed(2);
            as[4] = "100";
            as[5] = "" + countThreeMarks();
            as[6] = "70";
            s = replacePlaceholders(strings[65], as);
            break;

        case 1: // '\001'
            String as1[] = new String[6];
            as1[0] = "" + readInt(17);
            as1[1] = "" + readInt(21);
            as1[2] = "" + readInt(13);
            as1[3] = "" + readInt(25);
            as1[4] = "" + readInt(29);
            as1[5] = "" + readInt(33);
            s = replacePlaceholders(strings[66], as1);
            break;

        case 2: // '\002'
            String as2[] = new String[3];
            as2[0] = "" + formatValue(getStat(0));
            as2[1] = "" + formatValue(getStat(1));
            as2[2] = "" + formatValue(getStat(2));
            s = replacePlaceholders(strings[67], as2);
            break;
        }
        // The old label slides out in the direction opposite to the new one, whose direction is
        // the sign of i.
        if(itemData[6] > -1)
        {
            setItemRange(0, 1, 4, 250, -i, 0);
            setPauseMode();
        }
        int j = addLabel(0, s);
        itemData[j + 7] = 0;
        if(i != 0)
            setItemRange(j, 0, 4, 250, i, 0);
        itemData[j + 16] = 2;
        itemData[j + 13] = -1;
        itemData[j + 14] = -1;
        copyItem(j, itemRect);
        itemRect[0] = getScrollHeight();
        setItemRect(j, itemRect, 0);
    }

    private static void drawStatsHeader()
    {
        if(peekHistory() != 2041)
            return;
        // The header slides with the layout, using 12-bit fixed point (4096 = 1.0).
        int i = getLayoutSize(100, stateTimers[stateDepth]);
        int j = slideFactor * (i - imageHeight(6) >> 1) >> 12;
        drawText(7, replacePlaceholder(replacePlaceholder(strings[68], "" + (statsPage + 1), 1), "3", 2), 0, j, 176, 14, true);
        int l = getProgress(true);
        int k;
        if(l < 0)
            k = 0;
        else
            k = min(4096, 4096 - l << 1) * 18 >> 12;
        if(statsPage > 0)
            drawFrame(4, 9 - k, 104, 3, 3);
        if(statsPage < 2)
            drawFrame(4, k + 167, 104, 3, 1);
    }

    /**
     * Page changes are ignored while itemData[25] is set. The page is clamped to 0..2 and is only
     * rebuilt when it actually changes.
     */
    private static void changeStatsPage(int i)
    {
        if(itemData[25] > -1)
            return;
        int j;
        if((j = clamp(statsPage + i, 0, 2)) != statsPage)
        {
            statsPage = j;
            showStatsPage(i);
        }
    }

    private static int countPlayed(int i)
    {
        int j = 0;
        for(int k = 0; k < 50; k++)
        {
            if(levelMarksFor(k, true) >= 2)
                j++;
            if(levelMarksFor(k, false) >= 2)
                j++;
        }

        return j;
    }

    /**
     * Levels whose last digit is 2, 5 or 8 (j % 10 % 3 == 2) are not counted. Both profiles are
     * counted, at 74 and at 271.
     */
    private static int countThreeMarks()
    {
        int i = 0;
        for(int j = 0; j < 50; j++)
        {
            if(levelMarksFor(j, true) == 3 && j % 10 % 3 != 2)
                i++;
            if(levelMarksFor(j, false) == 3 && j % 10 % 3 != 2)
                i++;
        }

        return i;
    }

    private static void selectLevel(int i)
    {
        writeByte(41, i);
        setCurrentLevel(i);
        writeByte(profileOffset + 191, 0);
    }

    private static void flushPendingSubmission(int i)
    {
        writeByte(profileOffset + 196, i);
    }

    private static int getPendingSubmission()
    {
        return saveData[profileOffset + 196];
    }

    private static void killTitle(int i)
    {
        writeByte(profileOffset + 192, i + 1);
    }

    /**
     * Bytes 192 and 193 hold level + 1, with 0 meaning empty. Each one is consumed at most once
     * and then cleared before the menu is rebuilt.
     */
    private static void setValue()
    {
        for(int i = 192; i <= 193; i++)
        {
            int k = profileOffset + i;
            int j;
            if((j = saveData[k] - 1) >= 0 && j < 50)
            {
                recordResult(j, 1, 0);
                if(i == 192)
                    markLevelPlayed(j);
            }
            writeByte(k, 0);
        }

        initMenu();
    }

    private static int levelMarks(int i)
    {
        return saveData[profileOffset + i * 3];
    }

    /**
     * The two profile blocks are 197 bytes apart (74 and 271). Each level takes 3 bytes: a marks
     * byte followed by a best-score short.
     */
    private static int levelMarksFor(int i, boolean flag)
    {
        if(flag)
            return saveData[74 + i * 3];
        else
            return saveData[271 + i * 3];
    }

    private static int levelBest(int i)
    {
        return readShort(profileOffset + (i * 3 + 1));
    }

    /**
     * Marks are only ever raised. The best score is updated only with at least 2 marks and a
     * higher score, and the gain is added to both the profile total (+154) and the global total at
     * 9.
     */
    private static void recordResult(int i, int j, int k)
    {
        int l = levelMarks(i);
        int i1 = levelBest(i);
        int j1 = profileOffset + i * 3;
        if(j > l)
            writeByte(j1, j);
        if(j >= 2 && k > i1)
        {
            int k1 = j1 + 1;
            if(k != readShort(k1))
            {
                saveData[k1] = (byte)(k >> 8);
                saveData[k1 + 1] = (byte)k;
                saveDirty = true;
            }
            int l1 = k - i1;
            int i2 = profileOffset + 154;
            writeInt(i2, l1 + readInt(i2));
            writeInt(9, l1 + readInt(9));
        }
    }

    /**
     * Each i owns 4 bits in the bit field at +188, and j selects one of them.
     */
    private static boolean hasFlag(int i, int j)
    {
        if(readBit(profileOffset + 188, (i << 2) + j) != 0)
            return true;
        return false;
    }

    private static void setFlag(int i, int j)
    {
        writeBit(profileOffset + 188, (i << 2) + j, 1);
    }

    private static int lastPlayedLevel()
    {
        for(int i = 49; i >= 0; i--)
            if(levelMarks(i) >= 1)
                return i;

        return -1;
    }

    private static int getInitValue(int i)
    {
        return saveData[i + 43];
    }

    private static void putInitValue(int i, int j)
    {
        writeByte(i + 43, j);
    }

    private static int getStat(int i)
    {
        return readInt(46 + (i << 2));
    }

    private static void setRecord(int i, int j, int k)
    {
        writeInt(58 + (i << 2), k);
        writeByte(i + 70, j);
    }

    private static int getStatTotal(int i)
    {
        return readInt(58 + (i << 2));
    }

    private static void setInitValue(int i, int j)
    {
        int k = max(0, i);
        int l = profileOffset + 150;
        writeInt(l, k + readInt(l));
        writeInt(5, k + readInt(5));
        int i1 = profileOffset + 182;
        writeInt(i1, j + readInt(i1));
        writeInt(13, j + readInt(13));
    }

    private static int modeTotal(int i)
    {
        return readInt(74 + i * 197 + 154);
    }

    /**
     * The second byte of the pair is the higher tier and is checked first. A zero byte means that
     * tier is unset.
     */
    private static int getInitBonus(int i, int j, int k)
    {
        int l = profileOffset + (158 + (newHeight(i) + j << 1));
        byte byte0 = saveData[l];
        byte byte1 = saveData[l + 1];
        if(k >= byte1 && byte1 != 0)
            return 2;
        if(k >= byte0 && byte0 != 0)
            return 1;
        return 0;
    }

    /**
     * This maps an id to a slot in the threshold table at +158. Ids without a mapping return -1.
     */
    private static int newHeight(int i)
    {
        switch(i)
        {
        case 1: // '\001'
            return 0;

        case 2: // '\002'
            return 2;

        case 3: // '\003'
            return 4;

        case 4: // '\004'
            return 6;

        case 5: // '\005'
            return 8;

        case 6: // '\006'
            return 9;

        case 7: // '\007'
            return 10;

        case 10: // '\n'
            return 11;
        }
        return -1;
    }

    /**
     * When saveData[42] is positive, the tune is skipped and its length stays 0. A negative entry
     * adds its magnitude to the length, every other entry adds 1850, and there is a 400 lead-in.
     */
    private static void loadTune()
    {
        tuneNotes = loadShorts(0, 10479, 8, (short[])null);
        if(saveData[42] > 0)
        {
            tuneLength = 0;
            return;
        }
        tuneLength = 400;
        for(int i = 0; i < tuneNotes.length; i++)
        {
            short word0 = tuneNotes[i];
            tuneLength += word0 < 0 ? abs(word0) : 1850;
        }

        startTune(true);
    }

    /**
     * The cell value is packed in nibbles. Bits 0-3 hold the base, 4-7 the base variant, 8-11 the
     * second layer, 12-15 its variant and 16-19 the top. Each layer is drawn 8 px higher than the
     * one beneath it.
     */
    private static void renderLayout(int i, int j, int k)
    {
        int l = i & 0xf;
        int i1 = i >> 8 & 0xf;
        int j1 = i >> 4 & 0xf;
        int k1 = i >> 12 & 0xf;
        int l1 = i >> 16 & 0xf;
        if(l > 0)
            drawFrame(l - 1 + 1591, j, k, 3, 0);
        if(j1 > 0)
            drawFrame(4 * (l - 1) + (j1 - 1) + 1595, j, k, 3, 0);
        if(i1 > 0)
            drawFrame(i1 - 1 + 1351, j, k - 8, 3, 0);
        if(k1 > 0)
            drawFrame(4 * (i1 - 1) + (k1 - 1) + 1355, j, k - 8, 3, 0);
        // The top is lifted a second step only when a second layer sits under it.
        if(l1 > 0)
            if(i1 > 0)
                drawFrame((l1 - 1) + 1371, j, (k - 8) - 8, 3, 0);
            else
                drawFrame((l1 - 1) + 1371, j, k - 8, 3, 0);
    }

    /**
     * l is elapsed time. The layers appear in turn after 0, 400 and 600, and each one bounces only
     * within its first 200 units.
     */
    private static void drawCellTiles(int i, int j, int k, int l)
    {
        if(l % 200 == 0)
            bounceOffset = 12288;
        bounceOffset = mulFixed(bounceOffset = (l % 200 << 12) / 200, bounceOffset) * 3;
        int i1 = i & 0xf;
        int j1 = i >> 8 & 0xf;
        int k1 = i >> 4 & 0xf;
        int l1 = i >> 12 & 0xf;
        int i2 = i >> 16 & 0xf;
        if(i1 > 0)
            drawFrame(i1 - 1 + 1591, j, k + (l < 200 ? (bounceOffset >> 12) - 3 : 0), 3, 0);
        if(k1 > 0)
            drawFrame(4 * (i1 - 1) + (k1 - 1) + 1595, j, k + (l < 200 ? (bounceOffset >> 12) - 3 : 0), 3, 0);
        if(j1 > 0 && l > 400)
            drawFrame(j1 - 1 + 1351, j, k + (l < 600 ? (bounceOffset >> 12) - 3 : 0) - 8, 3, 0);
        if(l1 > 0 && l > 400)
            drawFrame(4 * (j1 - 1) + (l1 - 1) + 1355, j, k + (l < 600 ? (bounceOffset >> 12) - 3 : 0) - 8, 3, 0);
        if(i2 > 0)
            if(j1 > 0 && l > 600)
                drawFrame((i2 - 1) + 1371, j, (k - 8) - 8 + (l < 800 ? (bounceOffset >> 12) - 3 : 0), 3, 0);
            else
            if(j1 == 0 && l > 400)
                drawFrame((i2 - 1) + 1371, j, (k - 8) + (l < 600 ? (bounceOffset >> 12) - 3 : 0), 3, 0);
    }

    /**
     * This is true only when both cells have a base and a variant and neither has a second layer.
     */
    private static boolean isPairValid(int i, int j)
    {
        if((i & 0xf) != 0 && (i >> 4 & 0xf) != 0 && (i >> 8 & 0xf) == 0 && (j & 0xf) != 0 && (j >> 4 & 0xf) != 0 && (j >> 8 & 0xf) == 0)
            return true;
        return false;
    }

    private static int mergeColors(int i, int j)
    {
        int k = j >> 16 & 0xf;
        if(k == 0)
            k = i >> 16 & 0xf;
        // The base byte of i stays in bits 0-7, j's base byte becomes the second layer in bits
        // 8-15, and the top comes from j, falling back to i.
        j = i & 0xff | (j & 0xff) << 8 | k << 16;
        return j;
    }

    private static boolean isEqual(int i, int j)
    {
        if(i == j)
            return true;
        return false;
    }

    /**
     * This counts the nonzero nibbles among the five low nibbles.
     */
    private static int countBits(int i)
    {
        int j = 0;
        for(int k = 0; k < 5; k++)
        {
            if((i & 0xf) != 0)
                j++;
            i >>= 4;
        }

        return j;
    }

    private static int stepOffset(int i, int j, boolean flag)
    {
        if(!flag)
            return i + 1;
        if(j == 1)
            return i + (isFlagClear() ? -3 : -10);
        if(j == 2)
            return i + (isFlagClear() ? -3 : 10);
        return i;
    }

    private static int stackHeight(int i, int j, int k, boolean flag)
    {
        if(!flag)
            j++;
        else
        if(k == 1)
            j += isFlagClear() ? -9 : 0;
        else
        if(k == 2)
            j += isFlagClear() ? 13 : 0;
        // A second layer adds 1, plus 2 more with a top. A top alone adds 1.
        boolean top = (i >> 16 & 0xf) != 0;
        if((i >> 8 & 0xf) != 0)
        {
            j++;
            if(top)
                j += 2;
        } else
        if(top)
            j++;
        return j;
    }

    private static void startGame(int level, boolean fromSave, int rowPick, int roundScore)
    {
        roundTicks = 0;
        setViewport(0, 0, 176, 264);
        setClipRect(0, 0, 176, 208);
        noop();
        resetAnimations();
        itemTotal = 0;
        score = 0;
        moveCount = 0;
        roundWon = false;
        roundLost = false;
        roundOver = false;
        currentRow = 0;
        targetScore = 0;
        bonusScore = 0;
        // This is 12-bit fixed point. 176 - 174 = 2 shifts right to 0, plus 58 / 2 gives an x of
        // 29 << 12.
        boardOrigin[0] = max(0, 176 - 3 * min(79, 58) >> 2) + (min(79, 58) >> 1) << 12;
        boardOrigin[1] = min(7, max(14, 208 - imageHeight(4) - 29 - 17 - 15)) << 12;
        fillInts(board, 0);
        fillInts(boardNext, 0);
        fillInts(boardAnim, 0);
        fillBuffer(rowMarks, 0);
        fillBuffer(columnMarks, 0);
        if(fromSave)
        {
            int i = level;
            // Mode 2 uses the level slots 5 higher.
            if(gameMode == 2)
                i += 5;
            loadLevel(i);
            bonusRound = false;
            itemTotal = 0;
            // setPixel switches the active row, so the row is saved here and restored after items
            // are counted across all rows.
            int j = currentRow;
            for(int k = 0; k < rowCount; k++)
            {
                currentRow = k;
                setPixel(k);
                int l = rowItemCount();
                itemTotal += l;
            }

            currentRow = j;
            // The target is items * scoreFactor * 1000.
            targetScore = itemTotal * scoreFactor * 1000;
        } else
        {
            // The bonus round always uses level 10 and keeps the score it was given.
            bonusRound = true;
            loadLevel(10);
            currentRow = rowPick;
            comboCount = 0;
            score = roundScore;
        }
        fillInts(selection, -1);
        rowCleared = false;
        setPixel(currentRow);
        resetBoard(true);
        dropTimer = 0;
        refreshLayout();
        refreshSprites();
        hintUsed = false;
        hintShown = false;
        roundStartTime = clock;
    }
}
