import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] dataBuffer = new byte[273786];
    private static int dataPos = 0;
    private static int dataEnd = 0;
    private static int dataMark = 0;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int gameState;
    private static String[] textCache = new String[526];
    private static Graphics graphics;
    private static boolean running;
    private static GameScreen instance;
    private static Object lock = new Object();
    private static boolean paused;
    private static int[] pendingKeys = new int[5];
    private static int keyState;
    private static int pointerX;
    private static int pointerY;
    private static int lastKey;
    private static int frameCount;
    private static boolean repaintNeeded;
    private static short[] spriteQueue = new short[300];
    private static String message;
    private static byte[] saveData;
    private static int animClock;
    private static int[] effects;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static byte[] levelData;
    private static int[] scoreTable;
    private static int[] orderTable;
    private static String statusText;
    /** 顾客数据：12 个槽位，每个 24 个 int */
    private static int[] customers;
    /** 工作台数据：12 个槽位，每个 18 个 int */
    private static int[] stations;
    private static byte[] stationSpecs;
    private static int characterIndex;
    private static short[] layoutTable;
    private static int[] customerTypes;
    private static int[] upgradeIndex;
    private static int[] upgradeEffects;
    private static int upgradeRow;
    private static int lostCustomers;
    private static int gameTime;
    private static boolean fastCooking;
    private static int[] taskQueue;

    private static void updateCustomers(int elapsed) {
        int patienceStep = elapsed;
        int bonus;
        // Patience gain per tick is elapsed time, scaled by the upgrade percentage from column 5
        // when isBonusActive holds and that value is positive; for example elapsed 100 with a
        // value of 80 gives 80.
        if (isBonusActive() && (bonus = tableValue(upgradeEffects, tableValue(upgradeIndex, upgradeRow, characterIndex == 1 ? 52 : 53, 0), 5, 0)) > 0) {
            patienceStep = elapsed * bonus / 100;
        }
        int slot = 0;
        int impatientFound;
        while (true) {
            // Customer slots are 24 ints wide and there are 12 of them, so 288 is one past the
            // last slot start; the search stops at the first match.
            if (slot >= 288) {
                impatientFound = 0;
                break;
            }
            // A customer matches only in a live slot (not -1 or -2), with type 15 in field 18 and
            // elapsed patience (field 6) under a fifth of the maximum (field 5).
            if (customers[slot] != -1 && customers[slot] != -2 && customers[slot + 18] == 15 && customers[slot + 6] < customers[slot + 5] / 5) {
                impatientFound = 1;
                break;
            }
            slot += 24;
        }
        int extraBonus;
        // When such a customer is present the same column-5 percentage is applied again, on top of
        // any scaling done above.
        if (impatientFound != 0 && (extraBonus = tableValue(upgradeEffects, tableValue(upgradeIndex, upgradeRow, characterIndex == 1 ? 52 : 53, 0), 5, 0)) > 0) {
            patienceStep = patienceStep * extraBonus / 100;
        }
        for (int c = 0; c < 288; c += 24) {
            switch (customers[c]) {
                case 1:
                case 6:
                    {
                        int arriving = customers[c] == 1 ? 1 : 0;
                        int timer;
                        // The wait in field 17 is 800 for state 1 and 1600 for state 6. The timer
                        // resets to 0 only on the transition, so any overshoot past the limit is
                        // dropped.
                        if ((timer = customers[c + 17] + elapsed) >= 800 + (arriving != 0 ? 0 : 800)) {
                            customers[c] = arriving != 0 ? 2 : 7;
                            customers[c + 22] = gameTime;
                            timer = 0;
                        }
                        customers[c + 17] = timer;
                        break;
                    }
                // Case 2 has no break, so it falls through to the state-4 handling and raises
                // event 4 as well as event 2.
                case 2:
                    {
                        notifyEvent(2);
                    }
                case 4:
                    {
                        notifyEvent(4);
                        int orderCount = 0;
                        // Fields 13 to 15 hold the order slots, and a zero means the slot is
                        // empty.
                        for (int field = 13; field <= 15; field++) {
                            if (customers[c + field] != 0) {
                                orderCount++;
                            }
                        }
                        // With no orders left the customer moves to state 5. A type-18 customer
                        // also needs field 16 to be zero first.
                        if (orderCount == 0 && (customers[c + 18] != 18 || customers[c + 16] == 0)) {
                            customers[c] = 5;
                            customers[c + 22] = gameTime;
                            showEmote(c, 0, 4);
                            if (customers[c + 19] > 0) {
                                showEmote(c, 1, 4);
                            }
                            if (customers[c + 20] == 0) {
                                spawnCustomerParticles(c, false);
                            }
                        }
                        // The level is read before and after the update so that emote 3 fires only
                        // once, when patience first drops below 1638 out of 4096 (about 40%).
                        int levelBefore = patienceLevel(c);
                        customers[c + 6] += patienceStep;
                        int levelAfter = patienceLevel(c);
                        if (levelBefore >= 1638 && levelAfter < 1638) {
                            showEmote(c, 0, 3);
                            if (customers[c + 19] > 0) {
                                showEmote(c, 1, 3);
                            }
                        }
                        // Nothing in this branch changes field 0, so a customer whose patience is
                        // used up can pass this test again on later ticks.
                        if (customers[c + 6] >= customers[c + 5]) {
                            // 耐心耗尽：顾客离开
                            customerLeft(c);
                            // Queue entries for this customer are keyed as 0x10000 combined with
                            // the slot offset. The queue holds 9 entries of 3 ints each, and only
                            // the first match is removed.
                            int taskKey = 0x10000 | c & 0xffff;
                            for (int entry = 0; entry < 27; entry += 3) {
                                if (taskQueue[entry] == taskKey) {
                                    removeFromArray(taskQueue, 27 - entry, entry, 3);
                                    break;
                                }
                            }
                            lostCustomers++;
                            spawnCustomerParticles(c, true);
                            int hasCompanion = customers[c + 19] > 0 ? 1 : 0;
                            // Stat 21 counts lost people, so a customer with a companion (field 19
                            // > 0) adds 2.
                            setStat(21, getStat(21) + (hasCompanion != 0 ? 2 : 1));
                        }
                        int moodTimer = customers[c + 2] + elapsed;
                        int lowPatience;
                        // At low patience the emote interval comes from field 9, and emote 3 is
                        // shown. Otherwise the interval is field 8 and a random emote 1 or 2 is
                        // shown. A companion picks a random seat, 0 or 1.
                        if ((lowPatience = patienceLevel(c) < 1638 ? 1 : 0) != 0 && moodTimer > customers[c + 9]) {
                            if (customers[c + 19] > 0) {
                                showEmote(c, random(2), 3);
                            } else {
                                showEmote(c, 0, 3);
                            }
                            moodTimer = 0;
                        } else if (lowPatience == 0 && moodTimer > customers[c + 8]) {
                            if (customers[c + 19] > 0) {
                                showEmote(c, random(2), 1 + random(2));
                            } else {
                                showEmote(c, 0, 1 + random(2));
                            }
                            moodTimer = 0;
                        }
                        customers[c + 2] = moodTimer;
                        break;
                    }
                case 3:
                    customers[c + 17] += elapsed;
                    // Field 7 holds the ordering time. When it runs out the customer switches to
                    // state 4 and its order is set below.
                    if (customers[c + 17] >= customers[c + 7]) {
                        customers[c] = 4;
                        customers[c + 22] = gameTime;
                        customers[c + 17] = 0;
                        int customer = c;
                        int replaced = 0;
                        int station = 0;
                        int readyDish;
                        while (true) {
                            // The first station in state 4 supplies the ready dish, found by a
                            // scan of 12 slots of 18 ints each. If no station is in that state,
                            // the dish is 0.
                            if (station >= 216) {
                                readyDish = 0;
                                break;
                            }
                            if (stations[station + 1] == 4) {
                                readyDish = stations[station + 12];
                                break;
                            }
                            station += 18;
                        }
                        int dish = readyDish;
                        int dishBits = readyDish;
                        // The dish may replace order slot 1 only when nibbles 0 and 1, or nibbles
                        // 2 and 3, are both set. Its rank must not exceed that of the current
                        // order, and a roll must pass the type's percentage in column 17.
                        if (((readyDish & 0xf) != 0 && (dishBits >> 4 & 0xf) != 0 || (dishBits >> 8 & 0xf) != 0 && (dishBits >> 12 & 0xf) != 0
                                ? 1 : 0) != 0 && orderRank(dish) <= orderRank(customers[customer + 13])
                                && random(100) < tableValue(customerTypes, customers[customer + 18] - 9, 17, 0)) {
                            customers[customer + 13] = dish;
                            replaced = 1;
                        }
                        if (replaced == 0 && customers[customer + 18] == 18) {
                            // A type-18 customer whose order was not replaced gets a packed order
                            // of kind 9, with a random variant from 1 to 4.
                            customers[customer + 13] = packOrder(9, random(4) + 1);
                        }
                        notifyEvent(3);
                    }
                    break;
                case 5:
                    customers[c + 17] += elapsed;
                    if (customers[c + 17] >= 1000) {
                        customers[c] = 6;
                        customers[c + 22] = gameTime;
                        int customer = c;
                        int rating = 0;
                        int maxPatience;
                        int percentLeft;
                        // The rating comes from the percentage of patience remaining, with a
                        // threshold of at least 80 for rating 1 down to at least 10 for rating 5.
                        // Below 10% the rating stays 0 and no tip is set. If field 5 were 0 this
                        // line would divide by zero.
                        if ((percentLeft = ((maxPatience = customers[customer + 5]) - customers[customer + 6]) * 100 / maxPatience) >= 80) {
                            rating = 1;
                        } else if (percentLeft >= 60) {
                            rating = 2;
                        } else if (percentLeft >= 40) {
                            rating = 3;
                        } else if (percentLeft >= 20) {
                            rating = 4;
                        } else if (percentLeft >= 10) {
                            rating = 5;
                        }
                        if (rating > 0) {
                            // The tip percentage is read from type columns 8 to 12, one per
                            // rating. It is applied to the base payment in field 11, so 200 at 15%
                            // gives 30 in field 12.
                            int tipPercent = tableValue(customerTypes, customers[customer + 18] - 9, 8 + (rating - 1), 0);
                            customers[customer + 12] = customers[customer + 11] * tipPercent / 100;
                        }
                        spawnCustomerParticles(c, false);
                    }
                    break;
                case 7:
                    {
                        notifyEvent(8);
                        if (random(45) == 1) {
                            int customer = c;
                            // The position is packed with x in the high 16 bits and y in the low
                            // 16 bits. Multiplying by 181 and shifting right by 8 scales an offset
                            // by about 0.707, for example 50 becomes 35.
                            int x = (customers[customer + 23] >> 16) + ((isLowRes() ? 20 : 50) * 181 >> 8);
                            int y = (short) customers[customer + 23] + ((isLowRes() ? 20 : -20) * 181 >> 8);
                            int tip = tipLevel(customer);
                            int effect = spawnEffect(13, 600,
                                    x + random(21) - 10 << 16 & ~0xffff | y + random(tip * 10) - (tip * 7 * 181 >> 8) & 0xffff,
                                    0, 0);
                            if (isLowRes()) {
                                setEffectDepth(effect, 10001);
                                // On low resolution the effect takes fixed depth 10001 and the
                                // setEffectDepth(0) below is skipped.
                                break;
                            }
                            setEffectDepth(effect, 0);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static void drawCustomer(int c, int x, int y) {
        if (customers[c] != -1 && customers[c] != -2) {
            int state;
            // A customer in state 6 whose field 20 is 0 is not drawn.
            if ((state = customers[c]) == 6 && customers[c + 20] == 0) {
                return;
            }
            if (state >= 1 && state < 6) {
                // States 2 to 5 are drawn seated, with the extra sprite 29 pixels below. The
                // companion, when there is one, is drawn first so the main customer appears over
                // it.
                boolean seated = state >= 2;
                if (customers[c + 19] > 0) {
                    drawCustomerSprite(customers[c + 21], x + ((isLowRes() ? -4 : -11) * 181 >> 8), y + ((isLowRes() ? -10 : -3) * 181 >> 8), seated);
                }
                drawCustomerSprite(customers[c + 20], x, y, seated);
            }
            return;
        }
    }

    private static void drawCustomerSprite(int sprite, int x, int y, boolean seated) {
        if (sprite != -1) {
            if (seated) {
                drawImage(1008, x, y + 29, 3, 0);
            }
            drawSpriteFrame(sprite, x, y, 3, 0);
            // Sprites 1520 to 1522 get an overlay frame from 1527 to 1530 that advances every 256
            // clock units.
            if (sprite >= 1520 && sprite <= 1522) {
                // 附加动画帧，循环 4 帧
                int frame;
                drawSpriteFrame(frame = 1527 + (animClock >> 8) % 4, x, y, 3, 0);
            }
        }
    }

    private static void drawCustomerStatus(int c, int x, int y) {
        if (customers[c] != -1 && customers[c] != -2) {
            int customer = c;
            int orderCount = 0;
            for (int field = 13; field <= 15; field++) {
                if (customers[customer + field] != 0) {
                    orderCount++;
                }
            }
            // Two order icons are laid out only with exactly two orders, a customer type other
            // than 18, and either a state past 3 or a companion.
            boolean twoOrders = orderCount == 2 && customers[customer + 18] != 18 && (customers[customer] > 3 || customers[customer + 19] > 0);
            int state;
            if ((state = customers[c]) == 1) {
                return;
            }
            if (state == 7) {
                int tip;
                if ((tip = tipLevel(c)) >= 1) {
                    drawImage(1284, x + ((isLowRes() ? 20 : 50) * 181 >> 8), y + ((isLowRes() ? 20 : -20) * 181 >> 8), 3, 0);
                }
                if (tip >= 2) {
                    drawImage(1284, x + ((isLowRes() ? 20 : 50) * 181 >> 8) + 2, y + ((isLowRes() ? 20 : -20) * 181 >> 8) + 2, 3, 0);
                }
                if (tip >= 3) {
                    drawImage(1284, x + ((isLowRes() ? 20 : 50) * 181 >> 8) - 2, y + ((isLowRes() ? 20 : -20) * 181 >> 8) + 4, 3, 0);
                }
                return;
            }
            if (state == 5) {
                int iconX = x + ((isLowRes() ? 15 : 40) * 181 >> 8);
                int iconY = y + ((isLowRes() ? 3 : -20) * 181 >> 8);
                // Eating progress maps field 17, clamped to 0..999, onto steps 0 to 8. Sprite 1376
                // marks step 1, and steps 2 to 8 use sprites 1377 to 1383.
                int progress = clamp(customers[c + 17], 0, 999) * 9 / 1000;
                drawImage(1375, iconX, iconY, 3, 0);
                if (progress >= 1) {
                    drawImage(1376, iconX, iconY, 3, 0);
                }
                if (progress >= 2) {
                    drawImage(progress + 1377 - 2, iconX, iconY, 3, 0);
                }
                return;
            }
            int barX;
            int barY;
            if (customers[c + 16] == 2) {
                barX = x + ((isLowRes() ? 16 : 43) * 181 >> 8);
                barY = y + ((isLowRes() ? 7 : -23) * 181 >> 8);
            } else {
                barX = x + ((isLowRes() ? 16 : 43) * 181 >> 8);
                barY = y + ((isLowRes() ? 12 : -23) * 181 >> 8);
            }
            if (state != 7 && state != 6) {
                // 耐心条
                int barSprite = -1;
                boolean lowRes;
                if (lowRes = isLowRes()) {
                    barSprite = twoOrders ? 1286 : 1282;
                }
                // Fill is elapsed patience as a fraction scaled to 1024. The filled part is always
                // at least a tenth of the bar height, and the remaining 90% is scaled by fill.
                int fill = (customers[c + 6] << 10) / customers[c + 5];
                int barWidth = spriteWidth(barSprite);
                int barHeight;
                int filledHeight = (barHeight = spriteHeight(barSprite)) / 10 + (fill * barHeight * 9 / 10 >> 10);
                int topY;
                int splitY = (topY = barY - (barHeight >> 1)) + barHeight - filledHeight;
                // The bar is drawn in two pieces: the empty top from barSprite, and the filled
                // bottom from barSprite+1 starting at the split row.
                drawImageRegion(barSprite, barX, topY, 17, barWidth, barHeight - filledHeight, 0, 0);
                drawImageRegion(barSprite + 1, barX, splitY, 17, barWidth, filledHeight, 0, barHeight - filledHeight);
                int dotSpacing = spriteHeight(1289) - 2;
                int elapsedPatience = customers[c + 6];
                int maxPatience = customers[c + 5];
                int halfWidth = spriteWidth(barSprite) >> 1;
                int dotShift = twoOrders && lowRes ? -8 : 0;
                for (int dot = 1; dot <= 5; dot++) {
                    int dotY = dotSpacing * (dot - 3);
                    int dotX;
                    if (dot != 1 && dot != 5) {
                        if (dot != 2 && dot != 4) {
                            dotX = halfWidth;
                        } else {
                            dotX = halfWidth - 1;
                        }
                    } else {
                        dotX = halfWidth - 3;
                    }
                    // Each of the 5 dots stands for a fifth of the maximum patience. A dot blinks
                    // for 2000 units after it is crossed, and the last dot also blinks during the
                    // final 2000.
                    int dotSprite = elapsedPatience > maxPatience / 5 * dot ? 1288 : 1289;
                    if (elapsedPatience > maxPatience / 5 * dot && elapsedPatience - maxPatience / 5 * dot < 2000 || maxPatience - elapsedPatience <= 2000 && dot == 5) {
                        if ((animClock >> 8) % 2 == 1) {
                            dotSprite = 1289;
                        } else {
                            dotSprite = 1288;
                        }
                    }
                    drawImage(dotSprite, barX + dotX, barY + dotY + dotShift, 3, 0);
                }
            }
            if (state == 2) {
                if (!twoOrders) {
                    drawImage(1285, barX, barY, 3, 0);
                    return;
                }
                drawImage(1285, orderSlotX(barX, 1, twoOrders), barY + (isLowRes() ? -9 : 0), 3, 0);
                drawImage(1285, orderSlotX(barX, 2, twoOrders), barY + (isLowRes() ? 13 : 0), 3, 0);
                return;
            }
            if (state == 3) {
                int frame = (customers[c + 17] >> 9) % 3;
                if (twoOrders) {
                    drawImage(frame + 1398, orderSlotX(barX, 1, twoOrders), barY + (isLowRes() ? -9 : 0), 3, 0);
                    drawImage(frame + 1398, orderSlotX(barX, 2, twoOrders), barY + (isLowRes() ? 13 : 0), 3, 0);
                    return;
                }
                drawImage(frame + 1398, barX, barY, 3, 0);
            } else if (state == 4) {
                // The stored change time minus the current game time is used, so dishes animate in
                // only while that difference lies strictly between 0 and 800.
                int sinceChange = customers[c + 22] - gameTime;
                int firstOrder = customers[c + 13];
                int firstX = orderSlotX(barX, 1, twoOrders);
                int firstY = orderSlotY(firstOrder, barY, 1, twoOrders);
                if (sinceChange < 800 && sinceChange > 0) {
                    drawDishAppearing(firstOrder, firstX, firstY, sinceChange);
                } else {
                    drawDish(firstOrder, firstX, firstY);
                }
                int secondOrder = customers[c + 14];
                int secondX = orderSlotX(barX, 2, twoOrders);
                int secondY = orderSlotY(secondOrder, barY, 2, twoOrders);
                if (sinceChange < 800 && sinceChange > 0) {
                    drawDishAppearing(secondOrder, secondX, secondY, sinceChange);
                } else {
                    drawDish(secondOrder, secondX, secondY);
                }
                // The value 536870912 (1 << 29) is the same marker that finishStation stores for
                // type-5 stations, and it draws sprite 1274 in the second slot.
                if (customers[c + 15] == 536870912) {
                    drawImage(1274, orderSlotX(barX, 2, twoOrders), orderSlotY(1, barY, 2, twoOrders), 3, 0);
                }
            }
            return;
        }
    }

    private static int countCustomers() {
        int count = 0;
        for (int c = 0; c < 288; c += 24) {
            if (customers[c] != -2 && customers[c] != -1) {
                count++;
            }
        }
        return count;
    }

    /** 减少已等待时间（恢复耐心），并按升级加成放大 */
    private static void restorePatience(int c, int column) {
        // The table value is converted to milliseconds, then raised by the bonus percentage from
        // the same column, so 5 with a bonus of 20 gives 6000. The result never goes below zero.
        int amount = tableValue(customerTypes, customers[c + 18] - 9, column, 0) * 1000;
        int bonus;
        if ((bonus = tableValue(upgradeEffects, tableValue(upgradeIndex, upgradeRow, characterIndex == 1 ? 52 : 53, 0), column - 2 + 2, 0)) > 0) {
            amount = amount * (bonus + 100) / 100;
        }
        customers[c + 6] = maxValue(0, customers[c + 6] - amount);
    }

    /** 剩余耐心，范围 0..4096 */
    private static int patienceLevel(int c) {
        int maxPatience;
        if ((maxPatience = customers[c + 5]) > 0) {
            // Level 4096 means no patience has been used. A maximum of 0 or less returns 0 to
            // avoid dividing by zero.
            return 4096 * (maxPatience - customers[c + 6]) / maxPatience;
        }
        return 0;
    }

    private static void spawnParticle(int delay, int x, int y, boolean flag) {
        // The particle lives for its delay plus 800. Its depth sorts by y, offset by 100000, or is
        // fixed at 9999 on low resolution.
        int effect = spawnEffect(12, delay + 800, x << 16 & ~0xffff | y & 0xffff, delay, flag ? 1 : 0);
        if (isLowRes()) {
            setEffectDepth(effect, 9999);
            return;
        }
        setEffectDepth(effect, y + 100000);
    }

    private static void spawnCustomerParticles(int c, boolean flag) {
        int x = customers[c + 23] >> 16;
        short y = (short) customers[c + 23];
        // Three particles are spread 21 pixels apart vertically, plus three more for a companion.
        // One extra particle at the tip position is added only when flag is false.
        spawnParticle(random(500), x, y - 21, flag);
        spawnParticle(random(500), x, y, flag);
        spawnParticle(random(500), x, y + 21, flag);
        if (customers[c + 19] > 0) {
            spawnParticle(random(500), x + ((isLowRes() ? -4 : -11) * 181 >> 8), y + ((isLowRes() ? -10 : -3) * 181 >> 8) - 21, flag);
            spawnParticle(random(500), x + ((isLowRes() ? -4 : -11) * 181 >> 8), y + ((isLowRes() ? -10 : -3) * 181 >> 8), flag);
            spawnParticle(random(500), x + ((isLowRes() ? -4 : -11) * 181 >> 8), y + ((isLowRes() ? -10 : -3) * 181 >> 8) + 21, flag);
        }
        if (!flag) {
            spawnParticle(0, x + ((isLowRes() ? 20 : 50) * 181 >> 8), y + ((isLowRes() ? 20 : -20) * 181 >> 8), false);
        }
    }

    private static int tipLevel(int c) {
        int total;
        // Tip level counts the base payment plus the tip: above 60 gives 3 coins, above 30 gives
        // 2, above 0 gives 1.
        if ((total = customers[c + 11] + customers[c + 12]) > 60) {
            return 3;
        }
        if (total > 30) {
            return 2;
        }
        if (total > 0) {
            return 1;
        }
        return 0;
    }

    private static void clearStations() {
        for (int s = 0; s < 216; s += 18) {
            stations[s] = -1;
        }
    }

    private static int stationSpecIndex(int type, int level) {
        int index = 0;
        if (type >= 1 && type <= 3) {
            // Types 1 to 3 use three levels each, and types 4 to 7 use two levels, starting at 27.
            // Each spec entry is 3 bytes. Any other type maps to 0.
            index = ((type - 1) * 3 + level) * 3;
        } else if (type >= 4 && type <= 7) {
            index = 27 + ((type - 4 << 1) + level) * 3;
        }
        return index;
    }

    private static int addStation(int type, int level, int x, int y) {
        int sameTypeCount = 0;
        for (int s = 0; s < 216; s += 18) {
            // Only stations already seen in state 0 before the free slot is reached are counted,
            // and that count is stored as the index among stations of the same type.
            if (stations[s] == 0 && type == stations[s + 1]) {
                sameTypeCount++;
            }
            if (stations[s] == -1) {
                for (int field = 0; field < 18; field++) {
                    stations[s + field] = 0;
                }
                stations[s] = 0;
                stations[s + 1] = type;
                stations[s + 2] = 1;
                stations[s + 3] = 1000;
                // The cooking time is taken from spec byte 1 in seconds and converted to
                // milliseconds. This overrides the default of 1000 set just above.
                stations[s + 3] = stationSpecs[stationSpecIndex(type, level) + 1] * 1000;
                stations[s + 5] = x;
                stations[s + 6] = y;
                stations[s + 7] = level;
                stations[s + 8] = sameTypeCount;
                if (type == 7) {
                    stations[s + 10] = stationSpecs[stationSpecIndex(type, level) + 2] * 1000;
                }
                // Type 6 starts in state 1 right away, except on stage 2023.
                if (type == 6 && currentStageId() != 2023) {
                    stations[s] = 1;
                    updateStationState(type, 1);
                }
                return s;
            }
        }
        return -1;
    }

    private static int stationCapacity(int type) {
        int capacity = 1;
        if (type >= 1 && type <= 3 || type == 10) {
            capacity = 2;
        }
        return capacity;
    }

    private static void updateStations(int elapsed) {
        for (int s = 0; s < 216; s += 18) {
            if (stations[s] == 1) {
                // Progress advances by elapsed time multiplied by the speed in field 2. With fast
                // cooking, anything except type 7 finishes once progress passes 200.
                stations[s + 4] += elapsed * stations[s + 2];
                if (fastCooking && stations[s + 1] != 7 && stations[s + 4] > 200) {
                    finishStation(s);
                }
                // This test runs even after the fast finish above, so one tick can call
                // finishStation twice.
                if (stations[s + 4] >= stations[s + 3]) {
                    finishStation(s);
                }
            }
            if (stations[s] == 4) {
                stations[s + 9] += elapsed;
                if (stations[s + 9] >= stations[s + 10]) {
                    finishStation(s);
                }
            }
        }
    }

    private static void finishStation(int s) {
        switch (stations[s + 1]) {
            case 1:
            case 2:
            case 3:
                stations[s + 12] = stations[s + 14];
                stations[s + 13] = 1;
                break;
            default:
                break;
        }
        stations[s + 4] = 0;
        int type;
        // Type 7 cycles from state 1 to 4 to 0 instead of going to state 3.
        if ((type = stations[s + 1]) == 7) {
            if (stations[s] == 1) {
                stations[s] = 4;
            } else if (stations[s] == 4) {
                stations[s + 9] = 0;
                stations[s] = 0;
            }
        } else {
            stations[s] = 3;
            updateStationState(type, 3);
            notifyEvent(5);
            notifyEvent(6);
            notifyEvent(7);
        }
        // These type overrides run after the state change above, so type 5 always ends in state 3
        // holding the marker dish.
        if (type == 5) {
            stations[s] = 3;
            stations[s + 12] = 536870912;
            stations[s + 13] = 1;
        }
        if (type == 6) {
            // Type-6 stations above level 0 yield 3 portions, and otherwise 2.
            int portions = stations[s + 7] > 0 ? 3 : 2;
            stations[s + 13] = portions;
        }
        int station = s;
        int stationType;
        if ((stationType = stations[station + 1]) == 3) {
            addStationEffect(stations[station + 5] - 7, stations[station + 6] - 9 - 4, stations[station + 11] + 1, 14, 9, 0, 0, 0);
        }
    }
}
