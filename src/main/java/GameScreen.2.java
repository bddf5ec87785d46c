import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colorTable;
    private static int bufferPos;
    private static int pngCursor;
    private static int lastTick;
    private static boolean pngReady;
    private static byte[] ihdrChunk = "IHDR".getBytes();
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] chunkTypeTRNS = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] pageTables;
    private static boolean pageTablesLoaded = false;
    private static byte[] rowBuf = new byte[4096];
    private static byte[] outBuf = new byte[273786];
    private static int decodeWidth;
    private static boolean decodeFlag;
    private static int chunkLength;
    private static int decodeRows;
    private static byte[] frameBufferB = new byte[273786];
    private static int backBufferOffset;
    private static Image[] imageCache = new Image[1760];
    private static int[] frameModes = new int[1760];
    private static int copyLength;
    private static int soundStartTime = 0;
    private static int levelIndex = 0;
    private static int frameCount = 0;
    private static int layerIndex = 1;
    private static boolean[] channelActive;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new MusicPlayerListener();
    private static int score;
    private static Sound[] sounds;
    private static int soundCount;
    private static boolean paused3 = false;
    private static Font titleFont = Font.getFont(64, 1, 8);
    private static Font bodyFont = Font.getFont(64, 1, 0);
    private static Font fontLarge = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int selectedIndex = -1;
    private static int currentScreen = -1;
    private static Graphics lastGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int lives2;
    private static int currentTime;
    private static int accumulatedTime;
    private static int cursorRow2;
    private static boolean blinkPhase;
    private static int scrollOffset;
    private static boolean needsRedraw2;
    private static int cursorX;
    private static int baseTime;
    private static int cursorX2;
    private static int averageDelta;
    private static int animTimer;
    private static int[] heldKeys = new int[4];
    private static byte[] configData2;
    private static byte[] dataBytes;
    private static short[] frameIndexTable;
    private static int[] config;
    private static boolean initialized;
    private static boolean paused4;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[526];
    private static Graphics graphics;
    private static boolean finished;
    public static boolean paused;
    private static boolean confirmPending2;
    private static GameScreen instance;
    private static boolean inIntro;
    private static boolean dirty3;
    private static boolean showPending;
    private static int nextTickTime;

    private static void loadSpriteGroup(int group) {
        // Group g owns image slots from frameIndexTable[1353+g] up to, but not including,
        // frameIndexTable[1354+g].
        int spriteStart = frameIndexTable[group + 1353];
        if (!pageTablesLoaded) {
            try {
                openResource("p", 0L);
                // Counts are stored as unsigned bytes; adding 256 maps -1..-128 back to 255..128.
                int pageCount = resourceStream.readByte();
                if (pageCount < 0) {
                    pageCount += 256;
                }
                pageTables = new short[pageCount][];
                for (int i = 0; i < pageCount; i++) {
                    int lineCount = resourceStream.readByte();
                    if (lineCount < 0) {
                        lineCount += 256;
                    }
                    pageTables[i] = new short[lineCount];
                    // Index 0 of each page table is never read from the file and stays 0.
                    for (int j = 1; j < lineCount; j++) {
                        pageTables[i][j] = resourceStream.readShort();
                    }
                }
                pageTablesLoaded = true;
            } catch (Exception e) {
            }
        }
        // A group counts as loaded when its first slot is filled, so a group that failed partway
        // is not reloaded.
        if (imageCache[spriteStart] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            // decodeFrame returns the next free slot, which skips the slots its variants used.
            for (int i2 = spriteStart; i2 < frameIndexTable[1353 + (group + 1)]; i2 = decodeFrame(i2)) {
                tick(2, i2);
            }
            closeStream();
        } catch (Exception e2) {
        }
    }

    private static void unloadSpriteGroup(int group) {
        for (int i = frameIndexTable[group + 1353]; i < frameIndexTable[1353 + (group + 1)]; i++) {
            imageCache[i] = null;
        }
    }

    private static int decodeFrame(int frame) {
        try {
            chunkLength = resourceStream.readUnsignedShort();
            decodeRows = resourceStream.readUnsignedShort();
            decodeWidth = resourceStream.readUnsignedByte();
            // format 255 stores four bytes per pixel
            int dataSize = (decodeWidth == 255 ? chunkLength << 2 : chunkLength) * decodeRows;
            // Frame data is packed against the end of outBuf, leaving one spare byte, so the image
            // built from the front of the buffer can grow towards it. A frame larger than the
            // buffer makes this offset negative and the read fails.
            int bufPos = outBuf.length - dataSize - 1;
            readFully(bufPos, dataSize, outBuf);
            decodeFlag = false;
            backBufferOffset = bufPos;
            // keep an untouched copy for building the transformed variants
            for (int i3 = 0; i3 < dataSize; i3++) {
                frameBufferB[i3] = outBuf[i3 + bufPos];
            }
            setBufferPos(bufPos);
            imageCache[frame] = createImage(outBuf, 0, lastTick);
            // Only the low four bits hold the variant count, so a frame has at most 15 extra
            // variants.
            int logicCount = resourceStream.readByte() & 15;
            if (logicCount > 0) {
                int[] logics = new int[logicCount];
                for (int i4 = 0; i4 < logicCount; i4++) {
                    logics[i4] = resourceStream.readByte();
                }
                for (int i5 = 0; i5 < logicCount; i5++) {
                    int logic = logics[i5];
                    // The original pixels are restored before each variant so the transforms do
                    // not stack.
                    for (int i6 = 0; i6 < copyLength; i6++) {
                        outBuf[i6 + backBufferOffset] = frameBufferB[i6];
                    }
                    switch (logic) {
                        case 1:
                            flipBuffer(true, false);
                            break;
                        case 2:
                            mirrorBuffer(true, true);
                            break;
                        case 3:
                            flipBuffer(false, true);
                            break;
                        case 4:
                            mirrorBuffer(true, false);
                            break;
                        case 5:
                            mirrorBuffer(false, true);
                            break;
                        case 6:
                            flipBuffer(false, false);
                            break;
                        case 7:
                            flipBuffer(true, true);
                            break;
                    }
                    setBufferPos(backBufferOffset);
                    // Each variant goes into the slot right after the current one, so a group's
                    // slots in frameIndexTable must leave room for one entry per variant.
                    imageCache[frame + 1] = createImage(outBuf, 0, lastTick);
                    frameModes[frame] = logics[i5];
                    frame++;
                }
                // The last slot of a variant run is marked 15 to end the run.
                frameModes[frame] = 15;
            }
        } catch (Exception e) {
        }
        // The return value is the first slot after this frame and its variants, which moves the
        // caller's loop forward.
        return frame + 1;
    }

    private static void drawClipped(int frame, int x, int y, int anchor, int w, int h, int width, int height) {
        // The box is positioned with anchor 17, which centres it on x and y.
        int x2 = x - offsetX(17, w);
        int y2 = y - offsetY(17, h);
        // The 176x208 bounds are the screen size; boxes that are fully off screen are dropped.
        if (x2 >= 176 || y2 >= 208 || x2 + w < 0 || y2 + h < 0) {
            return;
        }
        int nx1 = x2;
        int ny1 = y2;
        int nx2 = x2 + w;
        int ny2 = y2 + h;
        if (nx1 < clipX) {
            nx1 = clipX;
        }
        if (ny1 < clipY) {
            ny1 = clipY;
        }
        if (nx2 > clipX + clipW) {
            nx2 = clipX + clipW;
        }
        if (ny2 > clipY + clipH) {
            ny2 = clipY + clipH;
        }
        // The box is clipped to the current clip rectangle, and applyClip restores that rectangle
        // afterwards.
        graphics.setClip(nx1, ny1, nx2 - nx1, ny2 - ny1);
        drawFrame(frame, x2, y2 - height, 0, 0);
        applyClip();
    }

    private static void drawFrame(int frame, int x, int y, int anchor, int flip) {
        int w = frameWidthOf(frame);
        int h = frameHeightOf(frame);
        // These flip modes turn the frame by a quarter, so width and height swap before the anchor
        // offset is worked out.
        if (flip == 1 || flip == 3 || flip == 6 || flip == 7) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        int x2 = x - offsetX(anchor, w);
        int y2 = y - offsetY(anchor, h);
        int mode2 = resolveFrame(frame, flip);
        graphics.drawImage(imageCache[mode2], x2, y2, 0);
    }

    private static void setSfxVolume(int volume) {
        if (sounds != null) {
            // Volume is scaled by 4 and capped at 255, so any volume of 64 or more gives full
            // gain.
            int v = volume << 2;
            if (v > 255) {
                v = 255;
            }
            for (int i = 0; i < 30; i++) {
                if (sounds[i] != null) {
                    sounds[i].setGain(v);
                }
            }
        }
        if (score != -1) {
            setMusicVolume(volume, frameIndexTable[3126 + score]);
        }
    }

    private static void setMusicVolume(int volume, int playerIndex) {
        if (players == null || players[playerIndex] == null) {
            return;
        }
        // This maps 0..64 to about 0..75 percent; for example 64*100>>6 = 100, then 100*192>>8 =
        // 75.
        int v = ((((volume * 100) >> 6) * 192) >> 8);
        if (v > 100) {
            v = 100;
        } else if (v < 0) {
            v = 0;
        }
        try {
            volumeControl = (VolumeControl) players[playerIndex].getControl("VolumeControl");
            volumeControl.setLevel(v);
        } catch (Exception e) {
        }
    }

    private static void loadSound(int group) {
        // The sound tables are made once, the first time any group is loaded.
        if (!paused3) {
            channelActive = new boolean[2];
            players = new Player[4];
            score = -1;
            sounds = new Sound[30];
            soundCount = -1;
            for (int i = 0; i < 2; i++) {
                channelActive[i] = false;
            }
            paused3 = true;
        }
        // A group already loaded is not loaded again.
        if (channelActive[group]) {
            return;
        }
        short soundStart = frameIndexTable[group + 3124];
        short soundCount2 = frameIndexTable[group + 3122];
        // Reading starts at the byte offset of the group's first sound in file "s", and sounds
        // follow one after another.
        openResource("s", config[soundStart + 5]);
        for (int i = soundStart; i < soundStart + soundCount2; i++) {
            tick(3, i);
            byte classId = dataBytes[i + 3875];
            int soundSize = config[i + 99];
            short playerId = frameIndexTable[i + 3126];
            byte[] data = new byte[soundSize];
            try {
                // The whole sound is read even when its class is not handled, so the stream stays
                // lined up with the next sound.
                readFully(0, soundSize, data);
                boolean createPlayer = false;
                String contentType = null;
                switch (classId) {
                    case 1:
                        createPlayer = true;
                        contentType = "audio/midi";
                        break;
                    case 2:
                        sounds[playerId] = new Sound(data, 1);
                        break;
                    case 3:
                        createPlayer = true;
                        contentType = "audio/x-wav";
                        break;
                    case 4:
                        createPlayer = true;
                        contentType = "audio/amr";
                        break;
                    case 9:
                        createPlayer = true;
                        contentType = "audio/mpeg";
                        break;
                    case 15:
                        createPlayer = true;
                        contentType = "audio/aac";
                        break;
                    case 16:
                        createPlayer = true;
                        contentType = "audio/mp4";
                        break;
                }
                if (createPlayer) {
                    players[playerId] = Manager.createPlayer(new ByteArrayInputStream(data, 0, soundSize), contentType);
                    // Prefetching at load time lets the sound start without delay when played.
                    players[playerId].prefetch();
                    players[playerId].addPlayerListener(playerListener);
                }
            } catch (Exception e) {
            }
        }
        channelActive[group] = true;
    }

    private static void playSound(int resourceType, int resourceIndex, int repeat) {
        byte classId = dataBytes[resourceType + 3875];
        if (configData2[0] == 0 || classId == 0) {
            return;
        }
        // A lower priority request is ignored while the current one still has time to run, which
        // is repeat times its length; a repeat of 0 or less blocks it only for an endless loop.
        if (resourceIndex < levelIndex && (layerIndex <= 0 || currentTime < soundStartTime + (layerIndex * frameCount))) {
            return;
        }
        // Only one sound plays at a time, so any playing sound is stopped first.
        stopAllSounds();
        soundStartTime = currentTime;
        levelIndex = resourceIndex;
        frameCount = config[resourceType + 52];
        layerIndex = repeat;
        short playerId = frameIndexTable[resourceType + 3126];
        if (classId == 1 || classId == 4 || classId == 3 || classId == 9 || classId == 16 || classId == 15) {
            if (score != -1) {
                stopSound(score);
            }
            try {
                setMusicVolume(configData2[1], playerId);
                if (repeat != 1) {
                    if (repeat == 0) {
                        // A repeat of 0 means loop forever, which the Player API writes as -1.
                        repeat = -1;
                    }
                    players[playerId].setLoopCount(repeat);
                }
                players[playerId].setMediaTime(0L);
                players[playerId].start();
                // A short pause after start gives the player time to begin.
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            score = resourceType;
        }
        if (classId == 2) {
            if (soundCount != -1) {
                stopSound(soundCount);
            }
            try {
                sounds[playerId].play(repeat);
            } catch (Exception e2) {
            }
            soundCount = resourceType;
        }
    }

    private static void stopSound(int resourceType) {
        short playerId = frameIndexTable[resourceType + 3126];
        byte classId = dataBytes[resourceType + 3875];
        // A sound is stopped only if it is the one tracked as playing; otherwise the call does
        // nothing.
        if ((classId == 1 || classId == 4 || classId == 3 || classId == 9 || classId == 16 || classId == 15) && resourceType == score) {
            soundStartTime = 0;
            levelIndex = 0;
            frameCount = 0;
            score = -1;
            try {
                players[playerId].stop();
            } catch (Exception e) {
            }
        }
        if (classId == 2 && resourceType == soundCount) {
            soundStartTime = 0;
            levelIndex = 0;
            frameCount = 0;
            soundCount = -1;
            try {
                sounds[playerId].stop();
            } catch (Exception e2) {
            }
        }
    }

    private static void stopSoundGroup(int group) {
        if (channelActive[group]) {
            short soundStart = frameIndexTable[group + 3124];
            short soundCount = frameIndexTable[group + 3122];
            for (int i = soundStart; i < soundStart + soundCount; i++) {
                stopSound(i);
            }
        }
    }

    private static void stopAllSounds() {
        if (paused3) {
            for (int i = 0; i < 2; i++) {
                stopSoundGroup(i);
            }
        }
    }

    private static int offsetX(int resourceType, int index) {
        // Bit 1 centres the item horizontally and bit 8 aligns it right; without either it is left
        // aligned.
        return (resourceType & 1) != 0 ? index >> 1 : (resourceType & 8) != 0 ? index : 0;
    }

    private static int offsetY(int resourceType, int index) {
        // Bit 2 centres the item vertically and bit 32 aligns it to the bottom; without either it
        // is top aligned.
        return (resourceType & 2) != 0 ? index >> 1 : (resourceType & 32) != 0 ? index : 0;
    }

    private static void drawText(int i, String text, int i2, int i3, int i4) {
        // Font ids of 3 and above are bitmap fonts, which need the anchor applied by hand.
        if ((i & 127) >= 3) {
            i2 -= offsetX(i4, textWidth(i, text));
            i3 -= offsetY(i4, getFontHeight(i));
        }
        Graphics target = graphics;
        int fontId = i & 127;
        // only change the font when the target, frame or font differs from last time
        if (lastGraphics != target || currentScreen != lives2 || selectedIndex != fontId) {
            lastGraphics = target;
            currentScreen = lives2;
            selectedIndex = fontId;
            target.setFont(getFont(fontId));
        }
        int color = graphics.getColor();
        graphics.setColor(0);
        // Flag 1024 draws a black outline by drawing the text one pixel out in each of four
        // directions before the real text.
        if ((i & 1024) != 0) {
            if ((i & 127) >= 3) {
                drawString(i & 127, text, i2 - 1, i3);
            } else {
                graphics.drawString(text, i2 - 1, i3, i4);
            }
            if ((i & 127) >= 3) {
                drawString(i & 127, text, i2, i3 - 1);
            } else {
                graphics.drawString(text, i2, i3 - 1, i4);
            }
            if ((i & 127) >= 3) {
                drawString(i & 127, text, i2 + 1, i3);
            } else {
                graphics.drawString(text, i2 + 1, i3, i4);
            }
            if ((i & 127) >= 3) {
                drawString(i & 127, text, i2, i3 + 1);
            } else {
                graphics.drawString(text, i2, i3 + 1, i4);
            }
        }
        graphics.setColor(color);
        if ((i & 127) >= 3) {
            drawString(i & 127, text, i2, i3);
        } else {
            graphics.drawString(text, i2, i3, i4);
        }
    }

    private static int textWidth(int i, String text) {
        if ((i & 127) >= 3) {
            String text2 = text;
            int resourceType = i & 127;
            int w = 0;
            for (int i3 = 0; i3 < text2.length(); i3++) {
                int i5 = indexOfChar(resourceType, text2.charAt(i3));
                // The width of a bitmap font is the sum of the advance of each glyph, stored per
                // font from frameIndexTable[30+id].
                w += dataBytes[0 + (frameIndexTable[33 + (resourceType - 3)] + i5)];
            }
            return w;
        }
        Font drawFont = getFont(i);
        return drawFont.stringWidth(text);
    }

    private static Font getFont(int font) {
        switch (font & 127) {
            case 0:
                return titleFont;
            case 1:
                return bodyFont;
            case 2:
                return fontLarge;
            case 16:
                return smallFont;
            default:
                return null;
        }
    }

    private static int getFontHeight(int resourceType) {
        if ((resourceType & 127) >= 3) {
            // Bitmap font heights are stored from dataBytes[3870] onward, indexed by id minus 3.
            return dataBytes[3870 + ((resourceType & 127) - 3)];
        }
        switch (resourceType & 127) {
            case 0:
                return titleFont.getHeight();
            case 1:
                return bodyFont.getHeight();
            case 2:
                return fontLarge.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClip(int i, int y, int x, int i2) {
        clipX = i;
        clipY = y;
        clipW = x;
        clipH = i2;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x, int i2, int x2, int y, int x3, int i3) {
        int tmp;
        // The three vertices are sorted by y so that the top, middle and bottom rows are in order.
        if (y < i2) {
            tmp = i2;
            i2 = y;
            y = tmp;
            tmp = x2;
            x2 = x;
            x = tmp;
        }
        if (i3 < y) {
            tmp = i3;
            i3 = y;
            y = tmp;
            tmp = x3;
            x3 = x2;
            x2 = tmp;
        }
        if (y < i2) {
            tmp = y;
            y = i2;
            i2 = tmp;
            tmp = x2;
            x2 = x;
            x = tmp;
        }
        // A triangle that lies fully above or below the screen is skipped.
        if (i3 < 0 || i2 > 208) {
            return;
        }
        int i5 = y - i2;
        int i6 = i3 - i2;
        int i7 = i3 - y;
        int i8 = 0;
        int y2 = 0;
        int i9 = 0;
        if (i5 != 0) {
            // Edge slopes are in 8.8 fixed point; a zero height leaves the slope at 0 to avoid
            // dividing by zero.
            i8 = ((x2 - x) << 8) / i5;
        }
        if (i6 != 0) {
            y2 = ((x3 - x) << 8) / i6;
        }
        if (i7 != 0) {
            i9 = ((x3 - x2) << 8) / i7;
        }
        int i4 = 0;
        int i10 = 0;
        for (int i11 = i2; i11 < y; i11++) {
            drawHLine(x + (i4 >> 8), i11, x + (i10 >> 8));
            i4 += i8;
            i10 += y2;
        }
        int i12 = 0;
        for (int i13 = y; i13 < i3; i13++) {
            drawHLine(x2 + (i12 >> 8), i13, x + (i10 >> 8));
            i12 += i9;
            i10 += y2;
        }
    }

    private static void resetTiming() {
        lives2 = 0;
        cursorX2 = 0;
        cursorRow2 = 0;
        accumulatedTime = 0;
        needsRedraw2 = false;
        currentTime = ((int) System.currentTimeMillis()) - animTimer;
        int i = 0;
        while (i < 4) {
            heldKeys[i] = 0;
            i++;
        }
        blinkPhase = true;
        scrollOffset = 0;
    }

    private static void updateTiming() {
        lives2++;
        baseTime = currentTime;
        cursorX = ((int) System.currentTimeMillis()) - animTimer;
        int elapsed = cursorX - baseTime;
        for (int i = 0; i < 3; i++) {
            heldKeys[i] = heldKeys[i + 1];
        }
        heldKeys[3] = cursorX;
        if (cursorX2 < 4) {
            cursorX2++;
        }
        if (cursorX2 > 1) {
            // averageDelta is the mean frame time over up to the last four timestamps.
            averageDelta = (cursorX - heldKeys[4 - cursorX2]) / (cursorX2 - 1);
        } else {
            averageDelta = 0;
        }
        // advance by the average frame time, then pull a quarter of the way towards the real clock
        cursorRow2 = currentTime;
        currentTime += averageDelta;
        // The clock moves a quarter of the way to real time; for example a 40 ms lag closes by 10
        // ms.
        currentTime += (cursorX - currentTime) >> 2;
        cursorRow2 = currentTime - cursorRow2;
        // A jump of over a second, as after a pause, counts as a 10 ms step so the game does not
        // jump ahead.
        if (elapsed < -1000 || elapsed > 1000) {
            cursorRow2 = 10;
        }
        if (cursorRow2 < 0) {
            cursorRow2 = 0;
        }
        if (finished) {
            accumulatedTime += cursorRow2;
        }
        if (currentTime - scrollOffset > 300) {
            blinkPhase = !blinkPhase;
            scrollOffset = currentTime;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", configData2);
    }

    private static void tick(int resourceType, int index) {
        if (!initialized) {
            return;
        }
        updateTiming();
        // If the clock has gone backwards, the last tick time is moved back so the next check
        // fires.
        if (nextTickTime > currentTime) {
            nextTickTime = currentTime - 1000;
        }
        // During long loads the screen is given a frame at least every 200 ms.
        if (currentTime - nextTickTime > 200) {
            waitForFrame();
            nextTickTime = currentTime;
        }
    }

    public final void hideNotify() {
        if (inIntro && !dirty3) {
            instance.keyPressed((-50) + frameIndexTable[18]);
        }
        stopAllSounds();
        if (finished) {
            resume();
        }
        paused = true;
    }

    public final void showNotify() {
        if (paused4) {
            showPending = true;
        }
        clearKeys();
        confirmPending2 = true;
        if (inIntro && !dirty3) {
            instance.keyPressed((-50) + frameIndexTable[18]);
        }
        paused = false;
    }

    private static byte[] readRecord(String url) {
        RecordStore recordStore = null;
        byte[] buffer = null;
        try {
            // Opening with false does not create the store, so a missing store returns null.
            recordStore = RecordStore.openRecordStore(url, false);
            buffer = recordStore.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e2) {
        }
        return buffer;
    }

    private static boolean writeRecord(String url, byte[] bytes) {
        RecordStore recordStore = null;
        boolean result = true;
        try {
            recordStore = RecordStore.openRecordStore(url, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(bytes, 0, bytes.length);
            byte[] data = baos.toByteArray();
            // Only record 1 is used; it is added the first time and overwritten after that.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            result = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e2) {
        }
        return result;
    }

    private static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
    }

    private static void openResource(String url, long offset) {
        try {
            tick(4, (int) offset);
            closeStream();
            DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(url).toString()));
            // skip can return fewer bytes than asked for, so it repeats until the offset is
            // reached.
            while (offset > 0) {
                offset -= dataInputStream.skip(offset);
            }
            resourceStream = dataInputStream;
        } catch (Exception e) {
        }
    }

    private static void readFully(int off, int total, byte[] data) throws IOException {
        while (total > 0) {
            // If the stream ends early, read returns -1 and this loop never finishes.
            int bytesRead = resourceStream.read(data, off, total);
            total -= bytesRead;
            off += bytesRead;
        }
    }

    private static byte[] readBlock(int blockId, int position, int size, byte[] filter) {
        byte[] result = new byte[size];
        try {
            openResource(new StringBuffer().append("b").append(blockId).toString(), position);
            readFully(0, size, result);
            closeStream();
        } catch (IOException e) {
        }
        return result;
    }

    private static int[] readIntArray(int blockId, int position, int size, int[] filter) {
        int[] intArray = new int[size >> 2];
        byte[] block = readBlock(0, position, size, (byte[]) null);
        for (int i = 0; i < size; i += 4) {
            // Four bytes are joined big-endian into one int; size should be a multiple of 4.
            intArray[i >> 2] = ((((block[i] & 255) << 24) + ((block[i + 1] & 255) << 16)) + ((block[i + 2] & 255) << 8)) + (block[i + 3] & 255);
        }
        return intArray;
    }

    private static short[] readShortArray(int size, int flags, int id, short[] existing) {
        // The existing array is used again when it holds at least id/2 shorts.
        if (existing == null || existing.length < (id >> 1)) {
            existing = new short[id >> 1];
        }
        byte[] block = readBlock(size, flags, id, (byte[]) null);
        for (int i = 0; i < id; i += 2) {
            existing[i >> 1] = (short) ((((block[i] & 255) << 8) + (block[i + 1] & 255)));
        }
        return existing;
    }

    private static void clearStrings(int resourceType) {
        for (int i = frameIndexTable[1347 + resourceType]; i < frameIndexTable[1347 + (resourceType + 1)]; i++) {
            labels[i] = null;
        }
    }
}
