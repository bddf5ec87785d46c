import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] workValues;
    private static int frameCounter;
    private static int frameLimit;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] cacheDataD = new byte[273786];
    private static int chunkLength;
    private static byte[] cacheDataCopy = new byte[273786];
    private static int baseX = 0;
    private static int baseY = 0;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static short[] fontData;
    private static boolean loadingVisible;
    private static String[] textTable = new String[526];
    private static Graphics graphics;
    private static boolean threadRunning;
    private static boolean threadPainting;
    public static boolean active;
    private static boolean suspended;
    private static int[] slots = new int[5];
    private static int scrollPos;
    private static String currentText;
    // text runs: start, length, x, y, width, height (6 shorts); negative entries are style changes
    private static short[] layoutCmds = new short[1800];
    // y offset of every laid out line
    private static short[] commandQueue = new short[300];
    // embedded images: id, x, y, height (4 shorts)
    private static short[] cmds = new short[120];
    private static int cmdLength;
    private static int imageCmdLength;
    private static int cursorY2;
    private static int cursorY;
    private static int visibleHeight;
    private static int contentHeight;
    private static int layoutId;
    private static int savedLayoutId;
    private static int linesPerPage;
    private static int pageCount;
    private static int maxScrollIndex;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedAnchorX;
    private static int savedAnchorY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int anchorX;
    private static int anchorY;
    private static int maxLineWidth;
    private static int boxFont;
    private static int scrollIndex;
    private static boolean hintShown;
    private static int[] levelValues;
    private static int pointsTotal;
    private static int elapsedTimeMs;
    private static boolean optionOn;
    private static boolean optionShown;
    private static int bonusPoints;
    private static int hitCount;
    private static int comboCount;
    private static int rewardCount;
    private static int basePoints;
    private static int extraPoints;
    private static int[] itemIcons;
    private static int itemCount;
    private static short[] slotImages;
    private static int[] slotItems;
    private static int animationId;
    private static int animationIndex;
    private static int numberOffsetX;
    private static int countOffsetX;
    private static boolean countUpDone;
    private static int iconOffsetY;

    /**
     * Lays out text into three tables: word runs and style changes in layoutCmds, line tops in
     * commandQueue, embedded images in cmds. Widths are in pixels; maxHeight only affects the last
     * scrollable start line. The text must not end inside a tag, because the tag scanner reads up
     * to ':' without a bound check.
     */
    private static void layoutText(int id, int font, String text, int maxWidth, int maxHeight, boolean save, boolean centered) {
        scrollIndex = 0;
        cursorY = 0;
        // Scrolling is stopped and reset before the tables are rebuilt, so a running scroll never
        // reads half-built line offsets.
        stopScroll();
        scrollPos = 0;
        startScroll(0, 0);
        // Truncating to int is enough here, since only differences of a few hundred milliseconds
        // are compared.
        int lastPaint = (int) System.currentTimeMillis();
        hintShown = false;
        if (save) {
            savedLayoutId = id;
            savedFont = font;
            savedWidth = maxWidth;
            savedHeight = maxHeight;
            savedText = text;
            savedCentered = centered;
        }
        layoutId = id;
        // hintShown stays false until the end of the layout, so paintLayout draws nothing while
        // the tables are inconsistent.
        currentText = null;
        currentText = text;
        visibleHeight = maxHeight;
        cmdLength = 0;
        cursorY2 = 0;
        maxLineWidth = 0;
        int cmdCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(font);
        int spaceWidth = textWidth(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        // Line 0 always starts at y 0, so commandQueue holds lineCount entries with the first
        // fixed.
        commandQueue[0] = 0;
        int lineCount = 1;
        int x = 0;
        int rightEdge = maxWidth;
        int imageCmdCount = 0;
        int leftMargin = 0;
        int rightMargin = maxWidth;
        // imageBottom is the lowest y taken by a floating image; -1 means none, and while lineY is
        // at or above it the margins stay narrowed.
        int imageBottom = -1;
        int lineImageStart = 0;
        int alignImageStart = 0;
        int wordWidth = 0;
        int lineCmdStart = 0;
        boolean alignChanged = false;
        int alignCmdStart = 0;
        int segmentStart = 0;
        int lineEnd = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // keep the loading screen alive during long layouts
            if ((!threadRunning || !threadPainting && threadRunning) && (int) (System.currentTimeMillis() - lastPaint) > 250) {
                loadingVisible = true;
                paintLoading();
                lastPaint = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            boolean newLine = false;
            boolean lineBreak = false;
            switch (ch) {
                case '\n':
                    // A hard break below a floating image pushes the next line under the image.
                    // For example, an image bottom of 40 with lineHeight 12 sets lineY to at least
                    // 28, so after adding lineHeight the next line starts at 40.
                    if (lineY < imageBottom - lineHeight) {
                        lineY = imageBottom - lineHeight;
                    }
                    imageBottom = -1;
                    newLine = true;
                    lineBreak = true;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        // tags carry a decimal argument terminated by ':'
                        int tagStart = pos - 1;
                        int value = 0;
                        // Digits are read as ASCII, '0' being 48, so "12:" gives 12. Any other
                        // character before ':' still feeds the sum.
                        for (; text.charAt(pos) != ':'; pos++) {
                            value = value * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                // Colour changes are stored as -(value + 16384), so that they sort
                                // below every font change. paintLayout tells them apart by
                                // comparing against 16383.
                                layoutCmds[cmdCount++] = (short) -(value + 1 + 16383);
                                break;
                            }
                            // Font changes are stored as -(value + 1), so that style 0 is still
                            // negative and never mistaken for a text run start.
                            layoutCmds[cmdCount++] = (short) -(value + 1);
                            spaceWidth = textWidth(font = fontForStyle(value), " ");
                            fontHeight = getFontHeight(font);
                            // A font change at the start of a segment resets the line height, so a
                            // smaller font does not inherit the previous line's height.
                            if (x == segmentStart) {
                                lineHeight = fontHeight;
                            }
                            break;
                        }
                        // The packed size holds the width in the high 16 bits and the height in
                        // the low 16 bits.
                        int size = getPackedSize(value);
                        int imageWidth = size >> 16 & 0xffff;
                        int imageHeight = size & 0xffff;
                        if (ch == '\u0019') {
                            itemX = x;
                            // An inline image that overflows wraps by rewinding to its tag. It
                            // only does so if the image could fit on an empty line; otherwise it
                            // is placed anyway, so the layout cannot loop forever.
                            if ((x += imageWidth) > rightEdge && maxWidth >= imageWidth) {
                                pos = tagStart;
                                newLine = true;
                                break;
                            }
                            cmds[imageCmdCount++] = (short) value;
                            cmds[imageCmdCount++] = (short) itemX;
                            cmds[imageCmdCount++] = (short) lineY;
                            cmds[imageCmdCount++] = (short) imageHeight;
                            if (lineHeight < imageHeight) {
                                lineHeight = imageHeight;
                            }
                            lineEnd = x;
                            if (pos == length) {
                                newLine = true;
                            }
                            break;
                        }
                        if (x == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    leftMargin = imageWidth;
                                    x = imageWidth;
                                    break;
                                case 1:
                                    {
                                        int imageLeft = maxWidth - imageWidth;
                                        itemX = imageLeft;
                                        rightMargin = imageLeft;
                                        rightEdge = imageLeft;
                                        break;
                                    }
                                case 2:
                                    itemX = (maxWidth - imageWidth) / 2;
                                    lineHeight = imageHeight;
                                    newLine = true;
                                    lineBreak = true;
                                    // A centred block image takes up whole lines. Extra line
                                    // starts are added every fontHeight below its top so that
                                    // scrolling can stop inside it.
                                    for (int offset = fontHeight; offset < imageHeight; offset += fontHeight) {
                                        commandQueue[lineCount] = (short) (lineY + offset);
                                        lineCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            segmentStart = x;
                            imageBottom = lineY + imageHeight + 2;
                            cmds[imageCmdCount++] = (short) value;
                            cmds[imageCmdCount++] = (short) itemX;
                            cmds[imageCmdCount++] = (short) lineY;
                            cmds[imageCmdCount++] = (short) imageHeight;
                            lineImageStart = imageCmdCount;
                            alignImageStart = imageCmdCount;
                            break;
                        }
                        newLine = true;
                        lineBreak = true;
                        pos = tagStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    nextAlign = ch - 20;
                    // Changing from right to left alignment in centred text, or leaving centred
                    // alignment, after content has been placed forces a new line, because the two
                    // segments cannot share the rest of the line.
                    if (centered && align == 1 && nextAlign == 0 && x > segmentStart) {
                        newLine = true;
                    }
                    if (align == 2 && nextAlign != 2 && x > segmentStart) {
                        newLine = true;
                    }
                    break;
                case ' ':
                    if (x > segmentStart) {
                        x += spaceWidth;
                    }
                    // Runs of spaces collapse into a single spaceWidth, and a space at the start
                    // of a segment adds no width.
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastBreak = -1;
                        int available = rightEdge - x;
                        boolean breakAfter = false;
                        int fullWidth = rightMargin - leftMargin;
                        // A scan to pos == length is allowed; next is -1 there and counts as a
                        // break, so the last word is measured.
                        for (; pos <= length; pos++) {
                            int next;
                            if ((next = pos == length ? -1 : (int) text.charAt(pos)) == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int width;
                                if ((width = textWidth(font, text.substring(wordStart, pos))) > available) {
                                    if (lastBreak >= 0) {
                                        pos = lastBreak;
                                        // After wrapping at an earlier break, breakAfter ends the
                                        // line once this word is placed. It only does so when the
                                        // rest of the text would fit on a fresh line.
                                        if (next == 32 && width - wordWidth < fullWidth) {
                                            breakAfter = true;
                                        }
                                        break;
                                    }
                                    // A word that would fit on a full line but not in the space
                                    // left moves to the next line unbroken.
                                    if (available < fullWidth && width < fullWidth) {
                                        pos = wordStart;
                                        newLine = true;
                                        break;
                                    }
                                    // the word alone is too wide: split it where it stops fitting
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int fitWidth = partWidth = textWidth(font, text.substring(wordStart, pos));
                                    // The loop grows the prefix until it reaches the available
                                    // width. The later pos-- keeps the last prefix that still fit.
                                    for (; partWidth < available; partWidth = textWidth(font, text.substring(wordStart, pos))) {
                                        pos++;
                                        fitWidth = partWidth;
                                    }
                                    wordWidth = fitWidth;
                                    // If not even one character fits, wrap when a full line would
                                    // take it. Otherwise one character is forced in, so the layout
                                    // always makes progress.
                                    if (wordStart == --pos) {
                                        if (partWidth < fullWidth) {
                                            newLine = true;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = textWidth(font, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                lastBreak = pos;
                                wordWidth = width;
                                if (next != 32) {
                                    // Trailing spaces before a tag or newline are trimmed, so they
                                    // do not count toward the run's width or the right alignment.
                                    for (; text.charAt(pos - 1) == ' '; pos--) {}
                                    wordWidth = pos > wordStart ? textWidth(font, text.substring(wordStart, pos)) : 0;
                                    break;
                                }
                            }
                        }
                        if (!newLine) {
                            itemX = x;
                            lineEnd = x += wordWidth;
                            layoutCmds[cmdCount++] = (short) wordStart;
                            layoutCmds[cmdCount++] = (short) (pos - wordStart);
                            layoutCmds[cmdCount++] = (short) itemX;
                            layoutCmds[cmdCount++] = (short) lineY;
                            layoutCmds[cmdCount++] = (short) wordWidth;
                            layoutCmds[cmdCount++] = (short) fontHeight;
                            if (breakAfter) {
                                newLine = true;
                            }
                            if (lineHeight < fontHeight) {
                                lineHeight = fontHeight;
                            }
                        }
                        break;
                    }
            }
            // The end of the text always closes the current line, so its alignment and vertical
            // centring are applied.
            if (pos == length) {
                newLine = true;
            }
            if (alignChanged || newLine) {
                if (maxLineWidth < x) {
                    maxLineWidth = x;
                }
                if (align != 0) {
                    // shift the finished segment right or to the centre
                    int shift = rightEdge - lineEnd;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    // Style entries are single negative shorts and text runs are 6 shorts. The
                    // walk steps accordingly, and only the x field at offset 2 is moved.
                    while (alignCmdStart < cmdCount) {
                        if (layoutCmds[alignCmdStart] >= 0) {
                            layoutCmds[alignCmdStart + 2] += shift;
                            alignCmdStart += 6;
                            continue;
                        }
                        alignCmdStart++;
                    }
                    for (; alignImageStart < imageCmdCount; alignImageStart += 4) {
                        cmds[alignImageStart + 1] += shift;
                    }
                    // After a right-aligned segment the available space ends where that segment
                    // begins, so following text cannot overlap it.
                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        x = segmentStart;
                        rightEdge = segmentStart + shift;
                    } else if (nextAlign == 1) {
                        x = lineEnd;
                    } else {
                        x = segmentStart;
                        rightEdge -= lineEnd;
                    }
                } else {
                    alignCmdStart = cmdCount;
                    alignImageStart = imageCmdCount;
                }
                segmentStart = x;
                alignChanged = false;
                align = nextAlign;
            }
            if (newLine) {
                // centre every item of the line vertically
                while (lineCmdStart < cmdCount) {
                    if (layoutCmds[lineCmdStart] >= 0) {
                        // Each run is moved down by half the difference between the line height
                        // and its own height. For example, a 10 px run on a 16 px line moves down
                        // 3.
                        layoutCmds[lineCmdStart + 3] += (lineHeight - layoutCmds[lineCmdStart + 5]) / 2;
                        lineCmdStart += 6;
                        continue;
                    }
                    lineCmdStart++;
                }
                for (; lineImageStart < imageCmdCount; lineImageStart += 4) {
                    cmds[lineImageStart + 2] += (lineHeight - cmds[lineImageStart + 3]) / 2;
                }
                lineY += lineHeight;
                lineHeight = fontHeight;
                // Once the line passes the floating image the full width is restored; until then
                // lines start from the image's margins.
                if (lineY > imageBottom) {
                    x = 0;
                    rightEdge = maxWidth;
                    leftMargin = 0;
                    rightMargin = maxWidth;
                } else {
                    x = leftMargin;
                    rightEdge = rightMargin;
                }
                segmentStart = x;
                lineEnd = x;
                commandQueue[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        // Empty lines are added until the text clears the last floating image, so the content
        // height covers it.
        while (lineY <= imageBottom) {
            lineY += fontHeight;
            commandQueue[lineCount] = (short) lineY;
            lineCount++;
        }
        contentHeight = lineY;
        cmdLength = cmdCount;
        imageCmdLength = imageCmdCount;
        cursorY = lineCount;
        // This searches backward for the first line from which the rest of the content fits within
        // maxHeight. That line becomes the scroll limit held in cursorY2, while cursorY holds the
        // line count.
        while (lineCount > 1) {
            lineCount--;
            if (commandQueue[cursorY - 1] - commandQueue[lineCount - 1] > maxHeight) {
                lineCount++;
                break;
            }
        }
        cursorY2 = lineCount;
        hintShown = true;
        loadingVisible = false;
    }

    /**
     * Draws the laid-out text with the given base font at x, y, scrolled up by offset pixels. Clip
     * and colour are restored afterwards.
     */
    private static void paintLayout(int font, int x, int y, int offset) {
        if (!hintShown) {
            return;
        }
        int color = graphics.getColor();
        int baseFont = font;
        int index = 0;
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipWidth;
        int oldClipHeight = clipHeight;
        int clipRight = oldClipX + oldClipWidth;
        int clipBottom = oldClipY + oldClipHeight;
        int top;
        // The bottom of the clip is mirrored about the anchor, so the padding above the anchor is
        // also left free below the text.
        int bottom = (top = y - 1) + boxHeight - (anchorY - boxY << 1) + 2;
        int clipLeft = oldClipX < 0 ? 0 : oldClipX;
        int clipTop = top > oldClipY ? top : oldClipY;
        // The clip never extends past x 176, the screen width used here.
        setClip(clipLeft, clipTop, (176 < clipRight ? 176 : clipRight) - clipLeft, (bottom < clipBottom ? bottom : clipBottom) - clipTop);
        while (index < cmdLength) {
            if (layoutCmds[index] >= 0) {
                int rowY;
                if ((rowY = layoutCmds[index + 3] - offset) > -layoutCmds[index + 5] && rowY <= visibleHeight) {
                    int drawY = rowY + y;
                    int drawX = x + layoutCmds[index + 2];
                    short start = layoutCmds[index];
                    drawText(font, currentText.substring(start, start + layoutCmds[index + 1]), drawX, drawY, 20);
                } else if (rowY >= 0) {
                    break;
                }
                index += 6;
                continue;
            }
            int style;
            if ((style = -layoutCmds[index] - 1) < 16383) {
                // Style 0 returns to the font that was passed in, not to a fixed font.
                font = style == 0 ? baseFont : fontForStyle(style);
            } else {
                style -= 16383;
                Graphics target = graphics;
                int newColor;
                if (style == 0) {
                    // Colour 0 restores the colour that was set before painting began.
                    newColor = color;
                } else {
                    newColor = style == 5 ? 16777215 : style == 2 ? 16777215 : 16765288;
                }
                target.setColor(newColor);
            }
            index++;
        }
        for (int cmd = 0; cmd < imageCmdLength; cmd += 4) {
            int rowY;
            if ((rowY = cmds[cmd + 2] - offset) >= -cmds[cmd + 3] && rowY < visibleHeight) {
                int drawX = x + cmds[cmd + 1];
                short kind = cmds[cmd];
                int drawY = rowY + y;
                if (kind >= 21 && kind <= 34) {
                    drawText(7, getLabel(kind - 21), boxX, drawY, 20);
                } else if (kind >= 35 && kind <= 48) {
                    int frame;
                    if ((frame = kind - 35) < 13) {
                        // Only kinds 35..47 have a frame, so kind 48 draws nothing.
                        drawFrame(frame + 1130, drawX, drawY, 20, 0);
                    }
                } else if (kind >= 51 && kind <= 60) {
                    int slot = kind - 51;
                    short image = -1;
                    int item;
                    if ((item = slotItems[slot]) >= 0) {
                        image = slotImages[item];
                    }
                    drawFrame(image, drawX, drawY, 20, 0);
                    int imageWidth = getImageWidth(image);
                    int imageHeight = getImageHeight(image);
                    drawText(7, textTable[slot + 233], drawX + imageWidth / 2, drawY + imageHeight / 2 + getFontHeight(7) / 2, 36);
                } else if (kind == 14) {
                    drawFrame(1005, drawX, drawY, 20, 0);
                } else {
                    int value = 0;
                    switch (kind) {
                        case 1:
                            {
                                int count;
                                // A row of 7-pixel dots spans the box width and is centred on the
                                // image's x.
                                int dotX = drawX - ((count = boxWidth / 7) * 7 >> 1);
                                while (count-- > 0) {
                                    drawFrame(1023, dotX, drawY, 20, 0);
                                    dotX += 7;
                                }
                                break;
                            }
                        case 2:
                            if (itemCount > 0) {
                                // Each icon appears for 2500/itemCount ms, clamped to 50..200 ms.
                                // For example, 10 items give 200 ms each, 2000 ms in total.
                                int duration = clamp(2500 / itemCount, 50, 200);
                                // animProgress returns a fixed-point fraction where 4096 means
                                // 1.0, so the right shift by 12 turns it back into a count.
                                int shown = itemCount * animProgress(0, itemCount * duration) >> 12;
                                // Rows are five icons high, each 14 pixels. For example, 7 items
                                // give 2 rows, 28 pixels.
                                int rowsHeight = (itemCount + 5 - itemCount % 5) / 5 * 14;
                                if (shown == itemCount) {
                                    countUpDone = true;
                                }
                                // countUpDone is sticky, so once a count has finished it stays
                                // complete even if the timer restarts.
                                if (countUpDone) {
                                    shown = itemCount;
                                }
                                int areaLeft = drawX - boxWidth / 3;
                                int areaWidth = (boxWidth << 1) / 3;
                                int last = visibleCount(shown, itemCount);
                                int rowStep = rowsHeight / (itemCount / (areaWidth / 21) + 1);
                                int areaRight = areaLeft + areaWidth;
                                int iconX = areaLeft;
                                int iconY = drawY + 7;
                                for (int n = 0; n <= last && n < itemCount; n++) {
                                    drawIcon(itemIcons[n], iconX, iconY);
                                    iconX += 21;
                                    if (iconX >= areaRight) {
                                        iconY += rowStep;
                                        iconX = areaLeft;
                                    }
                                }
                            }
                            break;
                        case 3:
                            {
                                int reward = 0;
                                if (itemCount > 0) {
                                    int duration = clamp(2500 / itemCount, 50, 200) * itemCount;
                                    reward = rewardCount * (countUpDone ? 4096 : animProgress(0, duration)) >> 12;
                                }
                                drawText(3, new StringBuffer().append("").append(reward).toString(), drawX + numberOffsetX, drawY, 24);
                                break;
                            }
                        case 4:
                        case 5:
                        case 6:
                            {
                                int total = 0;
                                if (kind != 5) {
                                    total = basePoints * (countUpDone ? 4096 : animProgress(200, 800)) >> 12;
                                }
                                if (kind != 4) {
                                    total += extraPoints * (countUpDone ? 4096 : animProgress(1200, 500)) >> 12;
                                }
                                if (animProgress(1200, 500) == 4096) {
                                    countUpDone = true;
                                }
                                drawText(3, formatNumber(total), drawX + numberOffsetX, drawY, 24);
                                break;
                            }
                        case 7:
                            if (kind == 7) {
                                value = pointsTotal * (countUpDone ? 4096 : animProgress(200, 800)) >> 12;
                            }
                            if (animProgress(200, 800) == 4096) {
                                countUpDone = true;
                            }
                            drawText(3, formatNumber(value), drawX + numberOffsetX, drawY, 24);
                            break;
                        case 8:
                            if (kind == 8) {
                                value = elapsedTimeMs / 1000 * (countUpDone ? 4096 : animProgress(1200, 500)) >> 12;
                            }
                            if (animProgress(1200, 500) == 4096) {
                                countUpDone = true;
                            }
                            drawText(3, new StringBuffer().append("").append(value).toString(), drawX + numberOffsetX, drawY, 24);
                            break;
                        case 9:
                            drawText(3, formatNumber(bonusPoints * (countUpDone ? 4096 : animProgress(200, 800)) >> 12), drawX + numberOffsetX, drawY, 24);
                            break;
                        case 10:
                        case 11:
                            {
                                int count = 0;
                                if (kind == 10) {
                                    count = hitCount * (countUpDone ? 4096 : animProgress(1200, 500)) >> 12;
                                }
                                if (kind == 11) {
                                    count = comboCount * (countUpDone ? 4096 : animProgress(1700, 500)) >> 12;
                                }
                                if (animProgress(1700, 500) == 4096) {
                                    countUpDone = true;
                                }
                                drawText(3, new StringBuffer().append("").append(count).toString(), drawX + countOffsetX, drawY, 24);
                                break;
                            }
                        case 12:
                            drawFrame(14, drawX, drawY + iconOffsetY, 20, 0);
                            break;
                        case 13:
                            drawFrame(15, drawX, drawY + iconOffsetY, 20, 0);
                            break;
                        case 15:
                            if (animationId != -1) {
                                drawSpriteFrame(animationId, drawX, drawY, 20, 0);
                            }
                            break;
                        case 99:
                            if (animationId != -1) {
                                int halfWidth = (getPackedAnimSize(animationIndex) >> 16) / 2;
                                int halfHeight = (short) getPackedAnimSize(animationIndex) / 2;
                                boolean special = false;
                                if (getState() == 2023) {
                                    special = true;
                                }
                                drawAnimation(animationId, drawX + halfWidth, drawY + halfHeight, false, special, false, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (rowY >= 0) {
                break;
            }
        }
        setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        graphics.setColor(color);
    }

    /**
     * Lays out text inside a padded box, then works out the page count and the final box geometry.
     * Setting save stores the result for later restoration.
     */
    private static void openTextBox(int font, String text, int x, int y, int width, int height, int paddingX, int paddingY, int alignFlags, boolean save) {
        int innerHeight = height - (paddingY << 1);
        int innerWidth = width - (paddingX << 1);
        layoutText(-1, font, text, innerWidth - 2, innerHeight, save, true);
        // At least one line per page, even when the box is shorter than a font line.
        if ((linesPerPage = innerHeight / getFontHeight(font)) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int line = 1; line < cursorY; line++) {
            // A page breaks at the line before the first one that would not fit below the current
            // page start.
            if (commandQueue[line] - commandQueue[scrollIndex] >= visibleHeight) {
                scrollIndex = line - 1;
                pageCount++;
            }
        }
        maxScrollIndex = cursorY2 - 1;
        boxX = x + paddingX;
        boxY = y + paddingY;
        boxWidth = width - (paddingX << 1);
        boxHeight = height - (paddingY << 1);
        anchorX = boxX;
        anchorY = boxY;
        int textHeight;
        if ((textHeight = contentHeight) < boxHeight) {
            // Text shorter than the box is centred vertically by the anchor; the >> 1 is applied
            // to the difference.
            anchorY += boxHeight - textHeight >> 1;
        }
        // flags: 1 and 2 shrink horizontally, 4 and 8 shrink vertically
        if (alignFlags != 0) {
            if (pageCount == 1) {
                int spareHeight = height - (paddingY << 1) - textHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((alignFlags & 4) != 0) {
                    boxY = anchorY = boxY + boxHeight - textHeight;
                    boxHeight = textHeight;
                } else if ((alignFlags & 8) != 0) {
                    anchorY = boxY;
                    boxHeight = textHeight;
                }
            }
            int spareWidth = width - (paddingX << 1) - maxLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((alignFlags & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if ((alignFlags & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        // The padding is added back, so the box fields describe the outer frame while the anchor
        // stays at the text origin.
        boxX -= paddingX;
        boxY -= paddingY;
        boxWidth += paddingX << 1;
        boxHeight += paddingY << 1;
        boxFont = font;
        // This resets the index that the page counting loop above used as scratch.
        scrollIndex = 0;
        if (save) {
            savedBoxX = boxX;
            savedBoxY = boxY;
            savedBoxWidth = boxWidth;
            savedBoxHeight = boxHeight;
            savedAnchorX = anchorX;
            savedAnchorY = anchorY;
        }
    }

    private static boolean scrollByKey(int key) {
        // Moving back while between lines first snaps to the current line. The scroll position is
        // in 1/1024 pixel units, hence the 0x3ff mask and the << 10.
        if (key == 4 && (scrollPos & 0x3ff) != 0 && !isTimeUp()) {
            startScroll(250, -(scrollPos - (commandQueue[scrollIndex] << 10)));
            return true;
        }
        // Key 2 moves forward one line and key 4 moves back. At either end the index is clamped
        // and false reports that nothing moved.
        if (key == 2 && ++scrollIndex > maxScrollIndex) {
            scrollIndex = maxScrollIndex;
            return false;
        }
        if (key == 4 && --scrollIndex < 0) {
            scrollIndex = 0;
            return false;
        }
        startScroll(250, (commandQueue[scrollIndex] << 10) - scrollPos);
        return true;
    }

    private static void moveTextBox(int newAnchorX, int newAnchorY) {
        int dx = newAnchorX - anchorX;
        int dy = newAnchorY - anchorY;
        anchorX = newAnchorX;
        anchorY = newAnchorY;
        boxX += dx;
        boxY += dy;
    }

    /**
     * Returns the position of c within the font's glyph list, or 0 when it is missing, so unknown
     * characters draw as the first glyph.
     */
    private static int indexOfChar(int font, char c) {
        // The glyph count is the gap between this font's start offset and the next font's.
        for (int i = 0; i < fontData[51 + (font + 1 - 3)] - fontData[51 + (font - 3)]; i++) {
            if (fontData[57 + (fontData[51 + (font - 3)] + i)] == c) {
                return i;
            }
        }
        return 0;
    }
}
