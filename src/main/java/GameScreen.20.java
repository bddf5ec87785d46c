import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] pngPalette;
	private static int pngWidth;
	private static int pngHeight;
	private static byte[] chunkIend = "IEND".getBytes();
	private static byte[] chunkIdat = "IDAT".getBytes();
	private static byte[] pngInput = new byte[273786];
	private static byte[] pngOutput = new byte[273786];
	private static int pngInputPos = 0;
	private static int pngOutputPos = 0;
	private static int lastImageId = -1;
	private static int viewWidth;
	private static int viewHeight;
	private static int viewX;
	private static int viewY;
	private static int keyState;
	private static int keyPressed;
	private static int keyReleased;
	private static int[] config;
	private static boolean paused;
	private static String[] labels = new String[526];
	private static int frameCount = 0;
	private static Graphics graphics;
	private static boolean running;
	private static boolean initialized;
	private static GameMidlet midlet;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static int[] screenStack = new int[5];
	private static int screenDepth;
	private static int gameState;
	private static boolean stateChanged;
	private static int stateTimer;
	private static int keyCode;
	private static int keyFlags;
	private static int keyRepeat;
	private static short[] effectData = new short[300];
	private static short[] effectIndex = new short[120];
	private static int touchX;
	private static int touchY;
	private static int touchStartX;
	private static int touchStartY;
	private static int touchState;
	private static byte[] saveData;
	private static int[] itemData;
	private static int frameTime;
	private static short[] spriteData;
	private static int[] nodeList;
	private static int lastKey;
	private static int boardY;
	private static int[] pathCells;
	private static int[] pathCosts;
	private static int[] entryList;
	private static int[] unitSlots;
	private static int[] buildTable;
	private static int selectedBuild;
	private static int cursorNode;
	private static int hitCount;
	private static int lastCueTime;
	private static int levelCode;
	private static int levelScore;
	private static int levelBonus;
	private static short[] frameTable;
	private static int[] rectBuffer;
	private static int subMode;
	private static boolean autoPlay;
	private static int[] colorTable;
	private static int speedLevel;
	private static int stageSize;
	private static int goalCount;
	private static int goldTotal;
	private static int remainingTime;
	private static byte codeA;
	private static int lastTimeCheck;
	private static byte deliveryFlag;
	private static int deliveryTime;
	private static boolean pauseRequested;
	private static boolean halfSpeed;
	private static int[] cursorPos;
	private static byte actionByte;
	private static int[] itemSlots;
	private static int baseX;
	private static int bufferCount;
	private static int[] deadUnits;
	private static int deadCount;
	private static int idleTime2;
	private static short[] sineTable;
	private static int[] atlasOffsets;
	private static byte[] colorPool;
	private static int goalScore;
	private static int doFlag;
	private static int barOffset;
	private static int bonusTime;
	private static int expireTime;
	private static int[] activeSlots;
	private static int[] bankState;

	private static void updateFrame2(int delta) {
		refreshSlots();
		int packed;
		int type = (packed = itemSlots[0]) >> 16;
		short id = (short) packed;
		if (packed == 0) {
			actionByte = 2;
			// Idle time only builds up while no key is held; after five seconds of it, the idle
			// animation node starts and the frame ends.
			if (lastKey == 0 && (idleTime2 += delta) >= 5000) {
				resetState3();
				newAnimNode(2, 2500, 0, 0, 0);
				return;
			}
		} else if (actionByte == 2 || actionByte == 1) {
			int targetPosX = Integer.MIN_VALUE;
			int targetPosY = Integer.MIN_VALUE;
			int index;
			// If no entry is found, the target stays at Integer.MIN_VALUE, which differs from any
			// real cursor position, so the move branch below is taken with huge deltas.
			if ((index = findEntry(type, id)) != -1) {
				if (peekHistory() >= 2031 && peekHistory() <= 2034) {
					targetPosX = 44;
					targetPosY = activeSlots[index + 3];
				} else {
					int posX = activeSlots[index + 2];
					int offset;
					if (isFlagClear() && activeSlots[index] == 1) {
						int limit = activeSlots[index + 2];
						int count = 0;
						for (int i = 0; i < 288; i += 24) {
							if (unitSlots[i] != -1 && unitSlots[i] != -2
									&& (unitSlots[i + 23] >> 16) + ((isFlagClear() ? 16 : 43) * 181 >> 8) < limit) {
								count++;
							}
						}
						// Exactly three units short of the limit moves the target to the left
						// side, any other count to the right.
						offset = count == 3 ? -22 : 21;
					} else {
						offset = 0;
					}
					posX += offset;
					int buildIndex = activeSlots[index + 1];
					if (activeSlots[index] == 2 && buildTable[buildIndex + 1] == 8) {
						posX += cursorPos[0] <= buildTable[buildIndex + 5] ? -22 : 21;
					}
					targetPosX = clamp(posX, bankState[0], bankState[0] + bankState[2]);
					targetPosY = clamp(activeSlots[index + 3], bankState[1], bankState[1] + bankState[3]);
				}
			}
			// A pending move takes priority: the action on the target is only handled on a later
			// frame once the cursor sits exactly on it.
			if (cursorPos[0] != targetPosX || cursorPos[1] != targetPosY) {
				int startX = cursorPos[0];
				int startY = cursorPos[1];
				resetState3();
				int dx = targetPosX - startX;
				int dy = targetPosY - startY;
				// Squared length times four, so the 8.8 root below comes out as twice the distance
				// in 8.8 fixed point; shifting the root right by 5 then gives the pixel distance
				// times four. Large offsets can overflow int here.
				int square = dx * dx + dy * dy << 2;
				// Integer square root by Newton's method, in 8.8 fixed point
				int root = square;
				while (true) {
					// Guards the division below: a zero distance would start the iteration at
					// zero.
					if (root == 0) {
						root = 1;
					}
					int next = root + (square << 8) / root >> 1;
					// Stops once two successive estimates differ by less than one whole unit in
					// 8.8 fixed point.
					if (root - next < 256 && next - root < 256) {
						int distance = next >> 5;
						int speed = 16;
						int rating = getRating(10, 0, speedLevel);
						int targetSpeed;
						if (halfSpeed) {
							if (rating == 1) {
								speed = 10;
							} else if (rating == 2) {
								speed = 8;
							}
							targetSpeed = speed >> 1;
						} else {
							targetSpeed = rating == 1 ? 10 : rating == 2 ? 8 : 16;
						}
						// Dividing by 181 and shifting by 8 divides by about 0.707, i.e.
						// multiplies by about 1.41. Example: distance 40, target speed 16 gives 16
						// * (10240 / 181) = 16 * 56 = 896.
						int duration = targetSpeed * ((distance << 8) / 181);
						// While the history top is in 2031..2034 the move time is fixed: 200, or
						// 400 for longer moves, whatever the speed.
						if (peekHistory() >= 2031 && peekHistory() <= 2034) {
							duration = 200;
							if (distance > 40) {
								duration = 400;
							}
						}
						// Packs x in the high 16 bits and y in the low 16 bits; y is read back
						// with a short cast, so each half must fit a signed 16-bit value.
						int start = startX << 16 & ~0xffff | startY & 0xffff;
						int move = dx << 16 & ~0xffff | dy & 0xffff;
						int direction;
						// Ties go to the vertical directions: 1 and 2 are left and right, 3 and 4
						// are up and down.
						if (absValue(dx) > absValue(dy)) {
							direction = dx < 0 ? 1 : 2;
						} else {
							direction = dy < 0 ? 3 : 4;
						}
						newAnimNode(1, duration, start, move, direction);
						actionByte = 0;
						return;
					}
					root = next;
				}
			}
			if (type == 1) {
				short unit = id;
				int state;
				if ((state = unitSlots[unit]) != -1) {
					// The special key value 268435456 (bit 28) acts on any unit state except 5 and
					// 7.
					if (state != 7 && state != 5 && lastKey == 268435456) {
						lastKey = 0;
						resetState3();
						applyDamage(unit, 4);
						writeInt(29, readInt(29) + 1);
						int atlas = unitSlots[unit + 18] - 9;
						int frame = atlasOffsets[atlas];
						int halfWidth = spriteWidth(sineTable[frame]) / 2;
						for (int n = 0; n < 6; n++) {
							int rx = randomBelow(14) - 7;
							int ry = -halfWidth + randomBelow(14) - 7;
							int angle = randomBelow(4096);
							int px = (unitSlots[unit + 23] >> 16) + rx;
							int py = (short) unitSlots[unit + 23] + ry;
							int life = randomBelow(300);
							int node = newAnimNode(18, life + 800, px << 16 & ~0xffff | py & 0xffff, angle, life);
							if (isFlagClear()) {
								insertNode(node, 9999);
							} else {
								insertNode(node, 100000 + (short) unitSlots[unit + 23] + 5);
							}
						}
						enterScreen(21);
					} else {
						switch (state) {
						case 2:
							unitSlots[unit] = 3;
							unitSlots[unit + 22] = stageSize;
							applyDamage(unit, 2);
							pressKey(4);
							enterScreen(22);
							break;
						case 4:
							if (lastKey > 0) {
								for (int slot = 13; slot <= 15; slot++) {
									// The low 20 bits of lastKey hold an item mask; when they are
									// zero, only the bare bit-29 value 536870912 is matched.
									if ((lastKey & 0xfffff) != 0) {
										if (isEqual(unitSlots[unit + slot], lastKey & 0xfffff)) {
											unitSlots[unit + 11] += countBits(lastKey & 0xfffff) * 10;
											// deadUnits has no bound check here, so deadCount must
											// stay below its length.
											deadUnits[deadCount] = unitSlots[unit + slot];
											deadCount++;
											unitSlots[unit + slot] = 0;
											applyDamage(unit, 4);
											lastKey = 0;
											resetState3();
											boardY = 0;
											pressKey(3);
											if (unitSlots[unit + 18] == 18 && unitSlots[unit + 16] > 0) {
												drawUnitStats(unit, 0, 4);
												unitSlots[unit] = 2;
												unitSlots[unit + 22] = stageSize;
												unitSlots[unit + 17] = 0;
												unitSlots[unit + 16]--;
												// This break leaves only the switch, not the slot
												// loop; lastKey is already 0, so the remaining slots
												// do nothing.
												break;
											}
										}
									} else if (lastKey == 536870912 && unitSlots[unit + slot] == 536870912) {
										unitSlots[unit + slot] = 0;
										unitSlots[unit + 11] += 5;
										applyDamage(unit, 3);
										lastKey = 0;
										resetState3();
										boardY = 0;
										writeInt(33, readInt(33) + 1);
									}
								}
							}
							break;
						case 7: {
							baseX += unitSlots[unit + 11];
							bufferCount += unitSlots[unit + 12];
							int total = unitSlots[unit + 11] + unitSlots[unit + 12];
							insertNode(newAnimNode(15, 1500,
									(unitSlots[unit + 23] >> 16) + ((isFlagClear() ? 20 : 50) * 181 >> 8) << 16 & ~0xffff
									| (short) unitSlots[unit + 23] + ((isFlagClear() ? 20 : -20) * 181 >> 8) & 0xffff, total, 0),
									199999);
							unitSlots[unit + 11] = 0;
							deliveryFlag = 1;
							deliveryTime = remainingTime;
							releaseSlot(unit);
							goldTotal++;
							enterScreen(23);
							pressKey(5);
							boolean bonus = unitSlots[unit + 19] > 0;
							writeInt(17, readInt(17) + (bonus ? 2 : 1));
							break;
						}
						default:
							break;
						}
					}
				}
				// States 5 and 6 end the frame without clearing the panel entry.
				if (unitSlots[id] == 6 || unitSlots[id] == 5) {
					return;
				}
			} else {
				if (type != 2) {
					return;
				}
				if (peekHistory() == 2032 && subMode == 2) {
					short slot = id;
					// The value 999999 in the second field marks a plain selection: each build
					// record is 18 ints long, so slot / 18 is the record index.
					if (itemSlots[1] == 999999) {
						clearPanel();
						selectedBuild = slot / 18;
						insertNode(cursorNode, 10000 + (selectedBuild + 1) * 10 + 2);
						return;
					}
					insertNode(cursorNode, 10000 + (selectedBuild + 1) * 10 + 2);
					if (buildTable[slot] != 1) {
						int action = itemSlots[1];
						int op;
						if ((op = itemSlots[2]) >= 0) {
							buildTable[slot] = op;
						}
						if (op == 1) {
							applyAction(slot, false, action);
						} else if (op != 3) {
							if (op == 0) {
								applyAction(slot, true, action);
								// The cue screen repeats at most once per config[68] time units.
								if (lastCueTime + config[68] < frameTime) {
									enterScreen(16);
									lastCueTime = frameTime;
								}
								hitCount++;
							} else {
								applyAction(slot, false, 0);
							}
						}
						clearPanel();
					}
					return;
				}
				handleInput(id);
				short slot = id;
				if (buildTable[slot] == 1) {
					return;
				}
				int action = itemSlots[1];
				int op = itemSlots[2];
				drawCursor2(slot);
				if (op >= 0) {
					buildTable[slot] = op;
					navigate(buildTable[slot + 1], op);
				}
				if (op == 1) {
					applyAction(slot, false, action);
				} else if (op == 3) {
					applyAction(slot, false, action);
				} else if (op == 0) {
					applyAction(slot, true, action);
				} else {
					applyAction(slot, false, 0);
				}
			}
			clearPanel();
		}
	}

	private static void drawPanel(int offsetX, int offsetY) {
		if (peekHistory() >= 2031 && peekHistory() <= 2034) {
			offsetX = 88;
			offsetY = 104;
		}
		int x = cursorPos[0] + offsetX;
		int y = cursorPos[1] + offsetY;
		drawFrame(1008, x + 2, y + 32, 3, 0);
		for (int i = 0; i < 3; i++) {
			int off;
			if ((off = cursorPos[i + 2]) >= 0) {
				drawSpriteFrame(off, x, y, 3, 0);
			} else if (off == -2) {
				int shift;
				if (cursorPos[5] == 1) {
					shift = 0;
				} else if (cursorPos[5] == 2) {
					shift = 0;
				} else if (cursorPos[5] == 3) {
					shift = 10;
				} else {
					shift = -13;
				}
				int iconX = x + shift;
				int iconY = y - 16 + 3;
				if ((lastKey & 0xfffff) != 0) {
					drawFrame(998, iconX, iconY, 3, 0);
					drawLeftItems(lastKey, iconX, y - 16);
				} else if (lastKey == 268435456) {
					drawFrame(998, iconX, iconY, 3, 0);
					drawFrame(1273, iconX, iconY, 3, 0);
				} else if (lastKey == 536870912) {
					drawFrame(998, iconX, iconY, 3, 0);
					drawFrame(1274, iconX, iconY, 3, 0);
				}
			}
		}
	}

	private static void refreshSlots() {
		for (int off = 0; off < 216; off += 18) {
			if (buildTable[off] != -1) {
				boolean exist = false;
				for (int i = 0; i < 27; i += 3) {
					int move;
					// An item slot points at this build when its high half is type 2 and its low
					// half equals the record offset.
					if ((move = itemSlots[i]) != 0 && (move >> 16 == 2 && off == (short) move)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					int x = buildTable[off + 12];
					int y = buildTable[off + 13];
					if (buildTable[off] == 1) {
						x = buildTable[off + 14];
						y = 1;
					}
					buildTable[off + 15] = x;
					buildTable[off + 16] = y;
				}
				// Only idle records (state 0) with no queued action are flagged in field 17.
				boolean b = buildTable[off] == 0 && !exist;
				buildTable[off + 17] = b ? 1 : 0;
			}
		}
		if (itemSlots[0] == 0) {
			boardY = lastKey;
		}
	}

	private static void addSlot(int type, int id, int x, int y) {
		int packed = type << 16 & ~0xffff | id & 0xffff;
		// While the history top is in 2031..2034, only one entry (the first three ints) may be
		// queued.
		for (int i = 0; i < (peekHistory() >= 2031 && peekHistory() <= 2034 ? 3 : 27); i += 3) {
			// An identical entry already queued is not added twice; when all nine entries are
			// full, the call does nothing.
			if (itemSlots[i] == packed && itemSlots[i + 1] == x && itemSlots[i + 2] == y) {
				return;
			}
			if (itemSlots[i] == 0) {
				itemSlots[i] = packed;
				itemSlots[i + 1] = x;
				itemSlots[i + 2] = y;
				playSound(40, 1, 1);
				return;
			}
		}
	}

	private static void clearPanel() {
		// Drops the first three-int entry; the rest move forward.
		shiftArray(itemSlots, 27, 0, 3);
	}

	private static void resetGame() {
		fillArray(itemSlots, 0);
		actionByte = 2;
		resetState3();
	}

	private static void buildMenuLayout(int[] indices, int x, int y, int width, boolean mirrored) {
		boolean a = levelCode % 10 % 3 == 2;
		initTable(indices, 4, 1);
		setEntry(indices, 0, 0, 7);
		setEntry(indices, 0, 3, 7);
		setEntry(indices, 1, 0, 14);
		rectBuffer[0] = 0;
		rectBuffer[1] = a ? 1 : 4;
		rectBuffer[2] = a ? 4 : 1;
		rectBuffer[3] = 0;
		allocateWeighted(indices, 0, width, rectBuffer);
		setPair(indices, 43, 7);
	}

	private static void buildButtonLayout(int[] indices, int x, int y, int width, int sprite) {
		initTable(indices, 3, 1);
		setEntry(indices, 0, 0, spriteHeight(sprite));
		setEntry(indices, 0, 2, spriteHeight(sprite));
		setEntry(indices, 1, 0, spriteWidth(sprite));
		rectBuffer[0] = 0;
		rectBuffer[1] = 10;
		rectBuffer[2] = 0;
		allocateWeighted(indices, 0, width, rectBuffer);
		setPair(indices, x, y);
	}

	/** Draws a three-part bar: first the background, then the part filled by value out of maxValue. */
	private static void drawRowBars(int[] indices, int value, int maxValue, int x, int y, boolean mirrored) {
		int total;
		// The filled length is capped at the full bar length, so a value above maxValue cannot
		// overdraw. maxValue must not be zero.
		int maxDraw = min(total = indices[indices[6]] + indices[indices[6] + 1] + indices[indices[6] + 2],
				total * value / maxValue);
		computeBounds(indices, rectBuffer, 0, 0);
		// barOffset is in 1/4096 units of the bar height, e.g. 2048 moves the bar up by half its
		// height.
		int step = -(barOffset * (rectBuffer[1] + rectBuffer[3]) >> 12);
		fillArray(rectBuffer, 0);
		for (int pass = 0; pass < 2; pass++) {
			int u;
			if (pass == 0) {
				u = 1009;
			} else {
				u = 1013;
			}
			int drawn = 0;
			for (int i = 0; i < 3; i++) {
				int part = mirrored ? 2 - i : i;
				computeBounds(indices, rectBuffer, part, 0);
				if (pass == 1) {
					if (drawn >= maxDraw) {
						break;
					}
					int excess;
					// A negative excess means this part is only partly filled; a mirrored bar
					// trims from its left edge, so it fills from the right.
					if ((excess = maxDraw - drawn - rectBuffer[2]) < 0) {
						if (mirrored) {
							rectBuffer[0] -= excess;
						}
						rectBuffer[2] += excess;
					}
				}
				rectBuffer[1] += step;
				// Frames advance per part (1009..1011 and 1013..1015); the third frame of each set
				// is never drawn.
				if (u != 1011 && u != 1015) {
					drawTiles(u++, rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3], mirrored ? 4 : 0);
				} else {
					// The end piece reuses the first frame, flipped
					int current = u = u == 1015 ? 1013 : 1009;
					u++;
					drawTiles(current, rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3], mirrored ? 0 : 4);
				}
				drawn += rectBuffer[2];
			}
		}
	}

	private static void updateTimer() {
		// Progress is per unit of stage time in 1/4096 units; stageSize must not be zero.
		int roundProgress = (goalScore << 12) / stageSize;
		int r = stageSize / 50;
		if (remainingTime <= expireTime) {
			bonusTime = (stageSize - remainingTime) * roundProgress >> 12;
			// The next tick comes after a random number of stageSize/50 steps, from 0 to 9, less
			// 5.
			expireTime = remainingTime - r * randomBelow(10) + 5;
			playSound(39, 1, 1);
			if (remainingTime < stageSize - 3000) {
				codeA = 1;
				lastTimeCheck = remainingTime;
			}
		}
		if (remainingTime <= 0) {
			bonusTime = goalScore;
			playSound(39, 1, 1);
			codeA = 1;
		}
		// codeA clears 1500 time units after it was set by a tick.
		if (codeA == 1 && lastTimeCheck - 1500 > remainingTime) {
			codeA = 0;
		}
	}

	private static void drawScoreScreen(int a) {
		int i = 0;
		int total;
		if ((total = baseX + bufferCount) >= doFlag) {
			i = 3;
		} else if (total >= goalScore) {
			i = 2;
		}
		if (a == 2021) {
			if (i >= 2) {
				reset2();
				autoPlay = false;
				switchScreen(12, 1);
			} else {
				reset2();
				autoPlay = false;
				switchScreen(13, 1);
			}
		}
		if (a == 2021) {
			if (i >= 2) {
				drawSlot(levelCode / 10, levelScore, levelBonus, i, total);
			}
			setAuxValue(2);
			setPositions((stageSize - remainingTime) / 1000, deadCount);
			saveState();
		}
		rectBuffer[0] = 20;
		rectBuffer[1] = 0;
		rectBuffer[2] = 17;
		rectBuffer[3] = 17;
		if (a == 2021) {
			int mIdx = addMenuItemIndex(0, labels[93]);
			itemData[mIdx + 13 + 1] = 24;
			initItem(mIdx, rectBuffer, 15);
			itemData[mIdx + 5] = 1;
			return;
		}
		if (a == 2022) {
			String[] replace = { "" + goldTotal, "" + goalCount };
			int mIdx = addMenuItemIndex(0, replacePlaceholders(labels[94], replace));
			itemData[mIdx + 13 + 1] = 24;
			initItem(mIdx, rectBuffer, 15);
			itemData[mIdx + 5] = 1;
			String block;
			if ((block = buildSummary()) != null) {
				initStage(67108864);
				int rank;
				if ((rank = readInt(13)) >= getLevelLimit(0) && rank <= getLevelLimit(1)) {
					block += labels[503];
				}
				int summaryIdx = addMenuItemIndex(0, block);
				itemData[summaryIdx + 13 + 1] = 24;
				pauseRequested = true;
			}
		}
	}

	private static int packBits(int idx, int stateInfo) {
		// Nibbles 0..3 come from pool group 0, 4..7 from group 1, and 16..19 from group 8;
		// stateInfo of 4 or more also fills bits 8..15, and odd values fill bits 16..19.
		int s = pickNibble(idx, 0) | pickNibble(idx, 4) << 4;
		if (stateInfo >= 4) {
			s |= pickNibble(idx, 0) << 8 | pickNibble(idx, 4) << 12;
		}
		if (stateInfo % 2 == 1) {
			s |= pickNibble(idx, 8) << 16;
		}
		return s;
	}

	private static int pickNibble(int idx, int start) {
		int group;
		// Only starts 4 and 8 map to groups 0 and 1 with preferred colours; start 0 gives group -1
		// and always picks at random.
		if ((group = start - 4 >> 2) >= 0 && group <= 1) {
			int preferred = readPixel(colorTable, idx, 13 + (group << 1), 0);
			int chance = readPixel(colorTable, idx, 14 + (group << 1), 0);
			// Maps any positive value into 1..4, e.g. 6 becomes 2.
			int color = (preferred - 1) % 4 + 1;
			for (int i = 0; i < 4; i++) {
				if (colorPool[start + i] == color && randomBelow(100) < chance) {
					return color;
				}
			}
		}
		// Otherwise take the first non-empty entry, starting at a random position
		int first = randomBelow(4);
		for (int i = 0; i < 4; i++) {
			byte value;
			if ((value = colorPool[start + (first + i) % 4]) > 0) {
				return value;
			}
		}
		// Returns 0 when all four pool entries at this start are empty.
		return 0;
	}
}
