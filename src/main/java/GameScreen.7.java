import com.nokia.mid.sound.Sound;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  private static int[] pixelData;
  private static int pngPosition;
  private static int pngLength;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] chunkBuffer = new byte[4096];
  private static boolean pngLoaded;
  private static int pngState;
  private static byte[] resourceData = new byte[273786];
  private static int resourceOffset = 0;
  private static int resourceLength = 0;
  private static int resourceIndex = 0;
  private static int resourceStep = 1;
  private static Sound[] sounds;
  private static boolean soundActive = false;
  private static Font boldFont = Font.getFont(64, 1, 8);
  private static Font plainFont = Font.getFont(0, 0, 8);
  private static int pressedKey = -1;
  private static int releasedKey = -1;
  private static Graphics screenGraphics = null;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int cameraX;
  private static int cameraY;
  private static int targetX;
  private static int targetY;
  private static boolean repaintNeeded;
  private static int tickCount;
  private static boolean paused;
  private static int gameState;
  private static int previousState;
  private static int stateTimer;
  private static int[] boundsRect = new int[4];
  private static byte[] saveData;
  private static byte[] pixelBuf;
  private static short[] fontBase;
  private static int[] spriteTable;
  private static boolean layoutLoaded;
  private static boolean customLayout;
  private static byte languageId;
  private static boolean initialized;
  private static int loadProgress;
  private static String[] strHistoryTitle = new String[526];
  private static int[] counters = new int[20];
  private static boolean[] gameFlags = new boolean[110];
  private static boolean[] slotFlags = new boolean[20];
  private static Graphics backBuffer;
  private static boolean bossActive;
  private static boolean menuOpen;
  private static boolean dialogOpen;
  private static boolean loading;
  private static int hudTimer;
  private static boolean hudVisible;
  private static boolean touchActive;
  private static boolean shakeOn;
  private static int[] layoutSizes = new int[5];
  private static int[] layoutOffsets = new int[5];
  private static int[] unlockTable = new int[8];
  private static int layoutIndex;
  private static int health;
  private static int speedLevel;
  private static int animPhase;
  private static int[] hintData;
  private static String statusText;
  private static int enemyWave;
  private static int coinTimer;
  private static int coinValue;
  private static int keyTimer;
  private static int doorOpen;
  private static Random random;
  private static int currentTrack;
  private static int trackLoops;
  private static boolean musicPending;
  private static int[] screenStack;
  private static int menuIndex;
  private static int animStep;
  private static byte[] lightMap;
  private static boolean lightOn;
  private static int lightLevel;
  private static String[] menuItems;
  private static int[] menuActions;
  private static int recordFlag;
  private static int[] nodeCost;
  private static int[] layoutTable;
  private static boolean sunFlare;
  private static int[] skyBands;

  private static void drawString(int font, String text, int x, int y)
  {
    for (int index = 0; index < text.length(); index++)
    {
      int glyph = glyphIndex(font, text.charAt(index));
      short frame;
      if ((frame = fontBase[3385 + (fontBase[3379 + (font - 3)] + glyph)]) > 0) {
        drawFrame(frame - 1, x + pixelBuf[1290 + (fontBase[39 + (font - 3)] + glyph)], y + pixelBuf[2580 + (fontBase[45 + (font - 3)] + glyph)], 20, 0);
      }
      x += pixelBuf[0 + (fontBase[33 + (font - 3)] + glyph)];
    }
  }
  
  private static int abs(int value)
  {
    if (value < 0) {
      return -value;
    }
		return value;
  }
  
  private static int nextRandom()
  {
    if (random == null) {
      random = new Random();
    }
    return random.nextInt() & 0x7FFFFFFF;
  }
  
  private static void tileBackground(int frame)
  {
    int width = frameWidth(frame);
    int height = frameHeight(frame);
    for (int y = 0; y < 208; y += height) {
      for (int x = 0; x < 176; x += width) {
        drawFrame(frame, x, y, 20, 0);
      }
    }
  }
  
  private static void tileRegion(int frame, int left, int top, int width, int height)
  {
    int savedX = clipX;
    int savedY = clipY;
    int savedWidth = clipWidth;
    int savedHeight = clipHeight;
    setClip(left, top, width, height);
    int frameW = frameWidth(frame);
    int frameH = frameHeight(frame);
    for (int y = top; y < top + height; y += frameH) {
      for (int x = left; x < left + width; x += frameW) {
        drawFrame(frame, x, y, 20, 0);
      }
    }
    setClip(savedX, savedY, savedWidth, savedHeight);
  }
  
  // Inserts the separator between groups of three characters.
  private static String insertSeparators(String text, String separator)
  {
    StringBuffer buffer = new StringBuffer();
    int length;
    // The leading group takes length % 3 characters so every later group is exactly three wide;
    // e.g. "1234567" gives "1", "234", "567".
    int pos = (length = text.length()) % 3;
    buffer.append(text.substring(0, pos));
    for (; pos < length; pos += 3)
    {
      // No separator before the first group, which matters when the length is a multiple of three
      // and the leading group is empty.
      if (pos > 0) {
        buffer.append(separator);
      }
      buffer.append(text.substring(pos, pos + 3));
    }
    String result;
    return result = buffer.toString();
  }
  
  private static String formatNumber(int value, String separator)
  {
    // Negative values keep the minus sign inside the digit string, so the sign counts toward the
    // grouping.
    return insertSeparators(new StringBuffer().append("").append(value).toString(), separator);
  }
  
  private static int lerp(int from, int to, int step, int steps)
  {
    if (step < 0) {
      return from;
    }
		if (step > steps) {
			return to;
		}
    // Linear blend in integer math; e.g. from 0 to 100 at step 1 of 4 gives 25, and steps must not
    // be zero.
    return (from * (steps - step) + to * step) / steps;
  }
  
  private static int smoothLerp(int from, int to, int step, int unused1, int unused2)
  {
    if (step < 0) {
      return from;
    }
		if (step > 1024) {
			return to;
		}
    // Evaluates to 196608, three times 65536, so the curve below is 3t^2 - 2t^3 with t in 1/1024
    // units.
    int factor = 131072 - (-1 << 16);
    // Smoothstep weight: at step 512 the weight is 512, and at step 1024 it is 1024, so the ends
    // match the linear blend.
    return (from * (1024 - (step * (step * -128 + factor) >> 16)) + to * (step * (step * -128 + factor) >> 16)) / 1024;
  }
  
  private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int unused)
  {
    if ((x >= 176) || (x + width < 0) || (y >= 208) || (y + height < 0) || (width < 0) || (height < 0)) {
      return;
    }
    int rowStep;
    // The height is split into 52 bands in 8.8 fixed point; each band is drawn one pixel taller
    // than the step to cover rounding gaps.
    int bandHeight = ((rowStep = (height << 8) / 52) >> 8) + 1;
    int red = topColor >> 16 & 0xFF;
    int green = topColor >> 8 & 0xFF;
    int blue = topColor & 0xFF;
    // Per-band color deltas are 8.8 fixed point, so the bottom color is reached after 52 bands.
    int redStep = (((bottomColor >> 16 & 0xFF) - red << 8) / 52);
    int greenStep = (((bottomColor >> 8 & 0xFF) - green << 8) / 52);
    int blueStep = (((bottomColor & 0xFF) - blue << 8) / 52);
    int redFixed = red << 8;
    int greenFixed = green << 8;
    int blueFixed = blue << 8;
    for (int row = y << 8; row < y + height << 8; row += rowStep)
    {
      // Stop once rows pass the 208-pixel screen bottom; nothing below is visible.
      if (row >> 8 >= 208) {
        break;
      }
      // Rebuilds 0xRRGGBB from the fixed-point channels by dropping each fraction byte.
      backBuffer.setColor(redFixed << 8 & 0xFF0000 | 0xFF00 & greenFixed | blueFixed >> 8 & 0xFF);
      backBuffer.fillRect(x, row >> 8, width, bandHeight);
      redFixed += redStep;
      greenFixed += greenStep;
      blueFixed += blueStep;
    }
  }
  
  // Fixed-point helpers with 12 fractional bits.
  private static int mulFixed(int a, int b)
  {
    // Each operand loses 6 fraction bits before multiplying, so the product stays in 12-bit fixed
    // point; e.g. 4096 * 4096 gives 4096 (1.0 * 1.0).
    return (a >> 6) * (b >> 6);
  }
  
  private static int divFixed(int a, int b)
  {
    // Splits the 12-bit shift across dividend and quotient to keep the dividend from overflowing;
    // low 6 bits of the result are always zero.
    return (a << 6) / b << 6;
  }
  
  private static int clampMove(int from, int to, int factor, int extra)
  {
    int distance;
    // Proportional step toward the target; extra is a minimum speed added in the direction of
    // travel.
    int move = ((distance = to - from) >> 6) * (factor >> 6);
    int step;
    if (distance < 0)
    {
      // Return the target instead of overshooting it.
      if ((step = move - extra) < distance) {
        return to;
      }
    }
    else if ((step = move + extra) > distance) {
      return to;
    }
		return from + step;
  }
  
  private static void moveTowards(int[] position, int x, int y, int unused1, int unused2)
  {
    // Positions are kept in 12-bit fixed point, so the pixel goal is shifted up to match.
    int goalX = x << 12;
    int goalY = y << 12;
    int dx = goalX - position[0];
    int dy = goalY - position[1];
    int absX = abs(dx);
    int absY = abs(dy);
    int step;
    // Fraction of the remaining distance to move this tick: 1/8 plus a term that grows as the
    // distance shrinks; once it reaches 1.0 (4096) the position snaps to the goal.
    if (absX <= 0 && absY <= 0 || (step = 512 + divFixed(8192, absX > absY ? absX : absY)) >= 4096)
    {
      position[0] = goalX;
      position[1] = goalY;
      return;
    }
    position[0] += mulFixed(step, dx);
    position[1] += mulFixed(step, dy);
  }
  
  private static int getHalf(int packed, int index)
  {
    // Even index selects the high 16 bits, odd the low 16 bits sign-extended.
    if ((index & 0x1) == 0) {
      return packed >> 16;
    }
		return (short) packed;
  }
  
  private static int setHigh16(int packed, int value)
  {
    // The value is shifted without masking, so only its low 16 bits survive.
    return packed & 0xFFFF | value << 16;
  }

  private static int setLow16(int packed, int value)
  {
    return packed & ~0xFFFF | value & 0xFFFF;
  }
  
  private static int setHalf(int packed, int index, int value)
  {
    if ((index & 0x1) == 0) {
      return setHigh16(packed, value);
    }
		return setLow16(packed, value);
  }
  
  private static int max(int a, int b)
  {
    if (a > b) {
      return a;
    }
		return b;
  }
  
  private static int min(int a, int b)
  {
    if (a < b) {
      return a;
    }
		return b;
  }
  
  private static int clamp(int value, int low, int high)
  {
    if (value <= low) {
      return low;
    }
    if (value >= high) {
			return high;
		}
		return value;
  }
  
  private static int randomBelow(int bound)
  {
    if (bound <= 0) {
      return bound;
    }
		// Returns a value in 0..bound-1; a non-positive bound is returned unchanged.
		return nextRandom() % bound;
  }
  
  private static int randomOffset(int unused)
  {
    // Uniform in -28..28.
    return nextRandom() % 57 - 28;
  }
  
  private static int adjustForFlags(int x, int width, int anchor)
  {
    // Horizontal anchor: 1 centers and 8 right-aligns, as with the Graphics anchor constants;
    // anything else leaves x as the left edge.
    if ((anchor & 0xD) == 1) {
      x -= (width >> 1);
    } else if ((anchor & 0xD) == 8) {
      x -= width;
    }
		return x;
  }
  
  private static int adjustForAltFlags(int y, int height, int anchor)
  {
    // Vertical anchor: 2 centers and 32 bottom-aligns; anything else leaves y as the top edge.
    if ((anchor & 0x32) == 2) {
      y -= (height >> 1);
    } else if ((anchor & 0x32) == 32) {
      y -= height;
    }
		return y;
  }
  
  /**
   * Maps -1.0..1.0 in 12-bit fixed point onto a curve that accelerates over easeIn, runs linearly,
   * then decelerates over easeOut; results beyond the range are clamped to plus or minus 4096.
   */
  private static int easedValue(int value, int easeIn, int easeOut, int scale)
  {
    if (value <= -4096) {
      return -4096;
    }
    if (value >= 4096) {
      return 4096;
    }
    int sign = 1;
    if (value < 0)
    {
      value = -value;
      sign = -1;
    }
    int clamped = clamp(value, 0, 4096);
    int middle = 4096 - easeIn - easeOut;
    // Slope of the linear middle, chosen so the three pieces together reach 1.0 at the end.
    int rate = divFixed(8192, 8192 - easeIn - easeOut);
    int result = mulFixed(clamped, scale);
    if (easeIn > 0)
    {
      int half = mulFixed(easeIn, rate) / 2;
      if (clamped >= easeIn) {
        result += half;
      } else {
        int ratio = divFixed(clamped, easeIn);
				result += mulFixed(half, mulFixed(ratio, ratio));
			}
    }
    if (clamped > easeIn)
    {
      result += mulFixed(min(middle, clamped - easeIn), rate);
      int over;
      if ((over = clamped - (4096 - easeOut)) > 0)
      {
        int remaining = easeOut - over;
        int half = mulFixed(easeOut, rate) / 2;
        int ratio = divFixed(remaining, easeOut);
        result += mulFixed(half, 4096 - mulFixed(ratio, ratio));
      }
    }
    return sign * result;
  }
  
  private static void reset2()
  {
    stopSound();
    currentTrack = -1;
    musicPending = false;
  }
  
  private static void switchScreen(int track, int loops)
  {
    // Requesting the track already playing does nothing, so it is not restarted.
    if (currentTrack != track)
    {
      // Stops the current sound and clears currentTrack before the new track is stored.
      reset2();
      currentTrack = track;
      trackLoops = loops;
      redrawScreen();
    }
  }
  
  private static void enterScreen(int sound)
  {
    playSound(sound, 1, 1);
  }
  
  private static void redrawScreen()
  {
    if (currentTrack != -1) {
      playSound(currentTrack, 200, trackLoops);
    }
  }
  
  private static void drawDialog()
  {
    dispatchEvent(1000, 1001, 0, 0, 176, 208);
    if ((speedLevel == 0) && (!shakeOn))
    {
      int font = 7;
      // Each entry in the table at 3259 is four shorts: type, option index, unused here, and title
      // string index.
      int entry = unlockTable[health] << 2;
      short option = fontBase[3259 + (entry + 1)];
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(strHistoryTitle[fontBase[3259 + (entry + 3)]]);
      int width;
      if (fontBase[entry + 3259] == 4)
      {
        buffer.append(" : ");
        buffer.append(saveData[option] != 0 ? strHistoryTitle[9] : strHistoryTitle[10]);
        width = textWidth(7, buffer.toString());
      }
      else if (fontBase[entry + 3259] == 5)
      {
        buffer.append(" : ");
        int textEnd = textWidth(7, buffer.toString()) + 44 + 2 + 2;
        int arrowSize;
        // Arrow size is forced odd so the arrow has a center pixel.
        if (((arrowSize = fontSize(7) >> 1) & 0x1) == 0) {
          arrowSize++;
        }
        width = textEnd + arrowSize * 2;
      }
      else
      {
        width = textWidth(7, buffer.toString());
      }
      int boxWidth = width;
      int top = animPhase;
      int left = 88 - boxWidth / 2;
      int height = animPhase + fontSize(7) - top;
      int headerHeight = getHeaderHeight();
      // Clips away the header and the bottom bar while the box is drawn, then restores the full
      // screen.
      setClip(0, headerHeight, 176, 208 - max(fontSize(4), 26) - headerHeight);
      dispatchEvent(1000, 1002, left, top, boxWidth, height);
      setClip(0, 0, 176, 208);
    }
    hudVisible = false;
  }
  
  private static int getHeaderHeight()
  {
    if (customLayout) {
      return getLayoutSize(100, layoutSizes[layoutIndex]);
    }
    return fontSize(6) * 3 >> 1;
  }
  
  private static int getTopOffset()
  {
    return getLayoutSize(300, 0);
  }
  
  private static void handleBack(int key)
  {
    // Acts only on key 0 and when the first save flag is set; during a boss it just plays a sound.
    if ((key == 0) && (saveData[0] != 0))
    {
      if (bossActive)
      {
        int sound = 2;
        playSound(2, 1, 1);
        return;
      }
      reset2();
      sunFlare = false;
      switchScreen(4, 0);
    }
  }
  
  private static void pushFrame(int screen)
  {
    navigate(screen, true);
  }
  
  private static void navigate(int screen, boolean clearHistory)
  {
    // A cleared history starts at the bottom; otherwise the top entry is replaced.
    if (clearHistory) {
      menuIndex = 0;
    } else {
      menuIndex -= 1;
    }
    pushHistory(screen);
  }
  
  private static void pushHistory(int screen)
  {
    screenStack[(menuIndex++)] = screen;
    animStep = 0;
    resetTouch();
    refreshMenu();
    onCommand(screen, false);
  }
  
  private static void popHistory()
  {
    menuIndex -= 1;
    animStep = 0;
    resetTouch();
    refreshMenu();
    onCommand(peekHistory(), true);
  }
  
  private static int peekHistory()
  {
    // Returns -1 when the history is empty.
    if (menuIndex <= 0) {
      return -1;
    }
    return screenStack[(menuIndex - 1)];
  }
  
  private static void saveState()
  {
    if (lightOn)
    {
      // Writes only when something changed since the last save.
      saveOptions();
      writeRecord("cma", lightMap);
      lightOn = false;
    }
  }
  
  private static void resetStorage()
  {
    if (lightMap == null) {
      // Allocated once with lightLevel bytes; later calls only zero it.
      lightMap = new byte[lightLevel];
    }
    for (int i = 0; i < lightMap.length; i++) {
      lightMap[i] = 0;
    }
    selectSlot(2);
    clearSlot(0);
    selectSlot(1);
    clearSlot(0);
    fontBase[3365] = ((short)(getHintCount() > 0 ? 0 : 2));
    saveData[3] = 1;
    lightOn = true;
    saveState();
  }
  
  private static int getBit(int offset, int bit)
  {
    // Bits are numbered from the low bit of each byte, so bit 9 is bit 1 of offset + 1.
    if ((lightMap[(offset + (bit >> 3))] & 1 << (bit & 0x7)) != 0) {
      return 1;
    }
		return 0;
  }
  
  private static int readByte(int offset)
  {
    return lightMap[offset];
  }
  
  private static short readShort(int offset)
  {
    // Values are stored big-endian.
    return (short)((0xFF & lightMap[offset]) << 8 | 0xFF & lightMap[(offset + 1)]);
  }
  
  private static int readInt(int offset)
  {
    return (0xFF & lightMap[offset]) << 24 | (0xFF & lightMap[(offset + 1)]) << 16 | (0xFF & lightMap[(offset + 2)]) << 8 | 0xFF & lightMap[(offset + 3)];
  }
  
  private static void setBit(int offset, int bit, int value)
  {
    int index = offset + (bit >> 3);
    int mask = 1 << (bit & 0x7);
    lightMap[index] = ((byte)(lightMap[index] & ~mask | mask));
    lightOn = true;
  }
  
  private static void writeByte(int offset, int value)
  {
    // Only a real change marks the storage dirty, avoiding needless record writes.
    if (value != lightMap[offset])
    {
      lightMap[offset] = ((byte)value);
      lightOn = true;
    }
  }
  
  private static void writeInt(int offset, int value)
  {
    if (value != readInt(offset))
    {
      lightMap[offset] = ((byte)(value >> 24));
      lightMap[(offset + 1)] = ((byte)(value >> 16));
      lightMap[(offset + 2)] = ((byte)(value >> 8));
      lightMap[(offset + 3)] = ((byte)value);
      lightOn = true;
    }
  }
  
  // Menu entries are four slots of 19 ints each; index 6 of a slot holds its state.
  private static void initMenu()
  {
    fillArray(menuActions, 0);
    // Marks all four slots as free by setting their state to -1.
    for (int i = 6; i < 76; i += 19) {
      menuActions[i] = -1;
    }
    for (int i = 0; i < 4; i++) {
      menuItems[i] = "";
    }
    updateMenu(0, true);
  }
  
  private static void advanceStep()
  {
    if (menuActions[6] == 1)
    {
      menuActions[6] = 2;
      menuActions[9] = 0;
    }
    updateMenu(0, true);
  }
  
  private static int addMenuItem(int unused, String text)
  {
    recordFlag = 0;
    int slot = -1;
    // Takes the first free slot; returns -1 when all four are in use.
    for (int j = 0; j < 76; j += 19) {
      if (menuActions[(j + 6)] == -1)
      {
        menuActions[(j + 6)] = 0;
        slot = j;
        break;
      }
    }
    if (slot >= 0)
    {
      menuItems[(slot / 19)] = text;
      for (int j = 0; j < 19; j++) {
        menuActions[(slot + j)] = 0;
      }
      for (int j = 0; j < 4; j++) {
        nodeCost[j] = -2;
      }
      menuActions[(slot + 5)] = 0;
      initItem(slot, nodeCost, 15);
      setItemState(slot, 2);
      setItemRange(slot, 0, 1, 250, 0, 0);
      // Sets the high bit on the scale field; getItemScale masks it off with 0x7FFF.
      menuActions[(slot + 12)] |= 0x8000;
      setItemRange(slot, 1, 1, 150, 0, 0);
      menuActions[(slot + 15)] = 2;
      menuActions[(slot + 16)] = 1;
      menuActions[(slot + 13)] = -1;
      menuActions[(slot + 14)] = -1;
      // The earlier -1 is overwritten, so this field ends as 22.
      menuActions[(slot + 13)] = 22;
    }
    return slot;
  }
  
  private static void setItemState(int slot, int state)
  {
    menuActions[(slot + 12)] = state;
  }
  
  private static int getItemScale(int slot)
  {
    return getLayoutSize(200, menuActions[(slot + 12)] & 0x7FFF);
  }
  
  private static int packedPosition()
  {
    int scale = getItemScale(0);
    // Packs x and y of the item's stored origin, each reduced by the scale, into the high and low
    // halves.
    return (menuActions[17] >> 16) - scale << 16 & ~0xFFFF | (short)menuActions[17] - scale & 0xFFFF;
  }
  
  private static void initItem(int slot, int[] margins, int color)
  {
    menuActions[(slot + 4)] = color;
    for (int i = 0; i < 4; i++)
    {
      int margin;
      // -2 means use the default margin, other negatives keep the current value.
      if ((margin = margins[i]) == -2)
      {
        int defaultMargin = i < 2 ? 20 : 17;
        menuActions[(slot + i)] = defaultMargin;
      }
      else if (margin >= 0)
      {
        menuActions[(slot + i)] = margin;
      }
    }
    layoutItem(slot, slot == 0);
  }
  
  private static void copyItem(int slot, int[] margins)
  {
    for (int i = 0; i < 4; i++) {
      margins[i] = menuActions[(slot + i)];
    }
  }
  
  private static void snapshotLayout(int slot, int[] bounds)
  {
    layoutItem(slot, true);
    int[] target = bounds;
    bounds[0] = coinTimer;
    target[1] = coinValue;
    target[2] = keyTimer;
    target[3] = doorOpen;
    target[4] = enemyWave;
    layoutItem(0, true);
  }
  
  private static void setItemRange(int slot, int phase, int mode, int duration, int valueA, int valueB)
  {
    menuActions[(slot + 7)] = setHalf(menuActions[(slot + 7)], phase, mode);
    menuActions[(slot + 8)] = setHalf(menuActions[(slot + 8)], phase, duration);
    menuActions[(slot + 9)] = 0;
    if ((valueA != 0) || (valueB != 0))
    {
      menuActions[(slot + 10)] = valueA;
      menuActions[(slot + 11)] = valueB;
    }
  }
  
  private static void layoutItem(int slot, boolean draw)
  {
    if (slot < 0)
    {
      // Relayout of every slot; the recursive draw flag is false here since slot is negative.
      for (int i = 0; i < 76; i += 19) {
        layoutItem(i, slot == 0);
      }
      return;
    }
    if (menuActions[(slot + 6)] != -1)
    {
      // Item rectangle is its margins intersected with the area in skyBands (x, y, width, height).
      int top = max(menuActions[slot], skyBands[1]);
      int left = max(menuActions[(slot + 2)], skyBands[0]);
      int bottom = min(208 - menuActions[(slot + 1)], skyBands[1] + skyBands[3]);
      int right;
      int width = (right = min(176 - menuActions[(slot + 3)], skyBands[0] + skyBands[2])) - left;
      int height = bottom - top;
      if (draw)
      {
        int scale = getItemScale(slot);
        drawSprite(5, menuItems[(slot / 19)], left, top, width, height, scale, scale, menuActions[(slot + 4)], true);
        updateMenu(-1, true);
        // Stores the content origin packed as x in the high half and y in the low half.
        menuActions[(slot + 17)] = (coinTimer + scale << 16 & ~0xFFFF | coinValue + scale & 0xFFFF);
        int spare = height - (scale << 1) - enemyWave;
        int textY = coinValue + scale;
        if (spare > 0) {
          // Vertically centers the text when there is room left over.
          textY += (spare >> 1);
        }
        menuActions[(slot + 18)] = (coinTimer + scale << 16 & ~0xFFFF | textY & 0xFFFF);
      }
    }
  }
  
  private static int getProgress(boolean unused)
  {
    if (menuActions[6] > -1 && menuActions[6] != 0)
    {
      int state;
      // State 1 uses the first half of the packed fields and state 2 the second.
      int phase = (state = menuActions[6]) - 1;
      int duration;
      if ((getHalf(menuActions[7], phase) > 0) && (duration = getHalf(menuActions[8], phase)) > 0)
      {
        int elapsed = menuActions[9];
        if (state == 2) {
          // State 2 plays backwards, so progress runs from 4096 down to 0.
          elapsed = duration - elapsed;
        }
        // Returns progress in 12-bit fixed point, or -1 when no timed phase is active.
        return (elapsed << 12) / duration;
      }
    }
    return -1;
  }
  
  private static void advanceAnimation(int delta)
  {
    if (menuActions[6] > -1)
    {
      int done;
      // Loops so that after removing the head item the next one is processed in the same call.
      do
      {
        done = 1;
        if (menuActions[6] == 0)
        {
          layoutItem(0, true);
          menuActions[6] = 1;
        }
        else
        {
          int state = menuActions[6];
          int elapsed = menuActions[9] + delta;
          int mode;
          if (((mode = getHalf(menuActions[7], state - 1)) > 0) && (elapsed >= getHalf(menuActions[8], state - 1)))
          {
            // Mode 4 finishes by scrolling to the stored text position.
            if (mode == 4) {
              setScrollPosition(menuActions[18] >> 16, (short)menuActions[18]);
            }
            elapsed = 0;
            mode = 0;
            menuActions[7] = setHalf(menuActions[7], state - 1, 0);
          }
          menuActions[9] = elapsed;
          // A finished state 2 removes the head slot and shifts the rest forward.
          if ((mode == 0) && (state == 2))
          {
            // Shift the remaining entries up by one slot.
            for (int i = 19; i < 76; i++)
            {
              menuActions[(i - 19)] = menuActions[i];
              int entry = i / 19;
              menuItems[(entry - 1)] = menuItems[entry];
            }
            // Frees the last slot's state field after the shift.
            menuActions[63] = -1;
            menuItems[3] = "";
            updateMenu(0, true);
            done = menuActions[6] <= -1 ? 1 : 0;
          }
        }
      } while (done == 0);
    }
  }
  
  private static boolean isColliding()
  {
    if (menuActions[6] > -1 && menuActions[6] != 0)
    {
      int scale = getItemScale(0);
      int x = (menuActions[17] >> 16) - (scale << 1);
      int y = (short)menuActions[17] - (scale << 1);
      int width = keyTimer + (scale << 1);
      int height = doorOpen + (scale << 1);
      int state = menuActions[6];
      int mode = getHalf(menuActions[7], state - 1);
      int duration = getHalf(menuActions[8], state - 1);
      int elapsed = menuActions[9];
      return openTextView(x, y, width, height, state, menuActions[12], mode, duration, elapsed, menuActions[10], menuActions[11]);
    }
    return false;
  }
}
