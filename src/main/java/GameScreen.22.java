import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] colorTable;
   private static int frameCounter;
   private static int lastTick;
   private static byte[] iend = "IEND".getBytes();
   private static byte[] idat = "IDAT".getBytes();
   private static int chunkLength;
   private static byte[] frameBufferB = new byte[273786];
   private static int tick = 0;
   private static int levelIndex = 0;
   private static int layerIndex = 1;
   private static int colorIndex;
   private static int clipX;
   private static int clipY;
   private static int stepCount;
   private static int lives2;
   private static int cursorRow2;
   private static int scrollOffset;
   private static int animTimer;
   private static boolean paused4;
   private static boolean musicOn;
   private static String[] labels = new String[526];
   private static int messageIndex = 0;
   private static boolean paused5;
   private static boolean finished;
   public static boolean paused;
   private static int menuIndex;
   private static boolean dirty2;
   private static boolean dirty3;
   private static int selectedItem;
   private static String pendingText;
   private static int[] slots = new int[5];
   private static int menuIndex2;
   private static boolean active;
   private static int xOffset;
   private static int yOffset;
   private static int animStep;
   private static boolean animating3;
   private static boolean dropped;
   private static int animFrame3;
   private static int scrollPos;
   private static int animTicks;
   private static int animLimit;
   private static int cashAmount;
   private static int gridSize2;
   private static int boardTop;
   private static int arrowX;
   private static int arrowY;
   private static int arrowW;
   private static int arrowH;
   private static int roundTick;
   private static byte[] saveData;
   private static int[] itemStates;
   private static int bestScore3;
   private static int alternateSoftKey;
   private static boolean optionEnabled;
   private static int indexOffset;
   private static int lastKey;
   private static int boardY;
   private static int currentIndex;
   private static byte[] kinds;
   private static int[] valueTable;
   private static int currentLevel;
   private static int[] buildTable;
   private static boolean animating;
   private static int currentLevel2;
   private static boolean hasSelection;
   private static boolean animating2;
   private static int cellIndex;
   private static int bestScore4;
   private static int cellSub;
   private static boolean needsRedraw;
   private static int mode;
   private static int hintX;
   private static int hintY;
   private static int agility;
   private static boolean exitRequested2;
   private static boolean exitRequested;
   private static int currentMode;
   private static boolean choosingMode;
   private static boolean confirmPending;
   private static int stageIndex;
   private static int goldTotal;
   private static int lastScore;
   private static boolean demoMode;
   private static boolean pauseRequested;
   private static boolean backPending;
   private static int baseX;
   private static int bufferCount;
   private static int deadCount;
   private static short[] atlasIndex;
   private static int[] atlasOffsets;
   private static String helpText;
   private static int[] pathCells;
   private static int entryIndex;
   private static int iconImage;
   private static int iconExtraId;
   private static int lastCount;
   private static int valueWidth;
   private static boolean allowInput;
   private static int focusCell;
   private static int focusIndex2;
   private static boolean isMoving;
   private static int moveTicks;
   private static byte[] boardData;
   private static int suggestedCell;
   private static boolean moveReady;
   private static boolean upgradeDone;
   private static boolean isBlocked;
   private static short[] lightTable;
   private static int chosenLevel;
   private static int chosenCount;
   private static int levelPos;
   private static int frameStep;
   private static int levelCounter;
   private static boolean altSequence;
   private static byte[] levelCosts;
   private static int[] boardState;
   private static int activeAction;
   private static int cursorSlot;
   private static boolean selectMode;
   private static boolean hasBonus;
   private static int bonusLevel;
   private static int doubleBonus;

   // Packs the size of a slot as width << 16 | height.
   private static int packSlotInfo(int slot) {
      if (slot >= 21 && slot <= 34) {
         int width = textWidth(7, labelText(12));
         lastCount = width;
         return width << 16 | fontHeight(7);
      }

      int index;
      // The index < 13 test leaves slot 48 out, so only sprites 1130 to 1142 are measured and slot
      // 48 falls through to return 0.
      if (slot >= 35 && slot <= 48 && (index = slot - 35) < 13) {
         int sprite;
         return spriteWidth(sprite = index + 1130) << 16 | spriteHeight(sprite);
      }

      if (slot >= 51 && slot <= 60) {
         int entry = slot - 51;
         int atlas;
         // A negative atlas offset marks an empty entry; the slot then falls through to the later
         // checks and returns 0.
         if ((atlas = atlasOffsets[entry]) >= 0) {
            short sprite = atlasIndex[atlas];
            int width = textWidth(7, labels[entry + 233]);
            // Addition binds tighter than the shift, so the sprite and label widths are summed
            // before being packed as the width.
            return spriteWidth(sprite) + width << 16 | spriteHeight(sprite);
         }
      }

      if (slot == 14) {
         return 5570645;
      }

      switch(slot) {
      case 1:
         return 65541;
      case 2:
         // Rounds deadCount up to the next multiple of 5 and gives 14 pixels per group of five; a
         // multiple of 5 still gains a full group, e.g. 0 gives 14, 7 gives 28, 10 gives 42, with
         // width 1.
         return 0x10000 | (deadCount + 5 - deadCount % 5) / 5 * 14;
      case 3:
         return (lastCount = textWidth(3, new StringBuffer().append("").append(goldTotal).toString())) << 16 | fontHeight(3);
      case 4:
      case 5:
      case 6:
         return (lastCount = textWidth(3, formatValue(baseX + bufferCount))) << 16 | fontHeight(3);
      case 7:
      case 8:
         return lastCount << 16 | fontHeight(3);
      case 9:
         return (lastCount = textWidth(3, formatValue(hintX))) << 16 | fontHeight(3);
      case 10:
      case 11:
         return (valueWidth = textWidth(3, new StringBuffer().append("").append(maxOf(hintY, agility)).toString())) << 16 | fontHeight(3);
      case 12:
         // Width 0x25 is 37; the height grows by 2 for each doubleBonus step, e.g. doubleBonus 1
         // gives 37 by 36.
         return 0x250000 | 34 + (doubleBonus << 1);
      case 13:
         return 0x250000 | 57 + (doubleBonus << 1);
      case 15:
         if (iconImage != -1) {
            // Keeps the upper 16 bits as the width and sign-extends the low half through the short
            // cast, so a low half of 0x8000 or more turns negative and fills the upper bits too.
            return packedImageSize(iconImage) >> 16 << 16 | (short)packedImageSize(iconImage);
         }
         break;
      case 99:
         // This case tests iconImage but measures iconExtraId, so an iconExtraId of -1 with a set
         // iconImage is still measured.
         if (iconImage != -1) {
            return packedImageSize(iconExtraId) >> 16 << 16 | (short)packedImageSize(iconExtraId);
         }
         break;
      default:
         break;
      }

      return 0;
   }

   /**
    * Maps values 1 to 5 onto another index; anything else, including 0 and negatives, gives 5, the
    * same as value 2.
    */
   private static int mapDifficultyIndex(int value) {
      if (value == 5) return 3;
      if (value == 4) return 6;
      if (value == 3) return 7;
      if (value == 2) return 5;
      if (value == 1) return 4;
      return 5;
   }

   private static void setPendingAction(int image, int type, int variant) {
      // iconImage is cleared before iconExtraId changes and only set again at the end; other types
      // leave iconExtraId as it was.
      iconImage = -1;
      if (type >= 1 && type <= 3) {
         // Types 1 to 3 have three variants each from 1144, e.g. type 2 variant 1 gives 1148;
         // types 4 to 7 have two each from 1153, e.g. type 5 variant 1 gives 1156.
         iconExtraId = 1144 + (type - 1) * 3 + variant;
      } else if (type >= 4 && type <= 7) {
         iconExtraId = 1153 + (type - 4 << 1) + variant;
      } else if (type == 10) {
         iconExtraId = variant + 1275;
      }

      iconImage = image;
   }

   private static void handleKeyAction(int key) {
      int screen;
      // Back (key 4) on screens 2021, 2022, a pending back, or 2032 in mode 10 skips all screen
      // handling and goes straight to the leave path at the end.
      if ((screen = currentScreen()) != 2021 && screen != 2022 && !backPending && (screen != 2032 || currentMode != 10) || key != 4) {
         if (screen == 2033 && key == 4 && (chosenLevel == -1 || frameStep <= 1)) {
            if (finished || !paused5) {
               bestScore3 = 0;
               clearInput();
               dirty2 = false;
               leaveScreen();
            }

            return;
         }

         if (screen != 2041 && screen != 2042 && screen != 2021 && screen != 2022 && screen != 2033) {
            releaseKeys();
            backPending = false;
            boolean passOn = true;
            if (chosenLevel != -1) {
               // Script and action handlers get the key first; a true result means they used it
               // and the screen code below is skipped.
               passOn = !handleScriptKey(key);
            }

            if (activeAction != -1) {
               passOn = !handleActionKey(key);
            }

            if (!passOn) {
               return;
            }

            releaseKeys();
         }

         if (screen == 2021) {
            if (key == 3 || key == 1) {
               if (allowInput) {
                  releaseKeys();
                  switchScreen(2022, true);
                  allowInput = false;
                  return;
               }

               allowInput = true;
               return;
            }
         } else if (screen == 2022) {
            if (key == 3 || key == 1) {
               if (!allowInput) {
                  allowInput = true;
                  return;
               }

               releaseKeys();
               if (itemStates[25] <= -1) {
                  // The second bracket always holds when the first two tests hold, so this branch
                  // needs only bestScore4 2 and a cell row other than 4.
                  if (bestScore4 == 2 && cellIndex / 10 != 4 && (bestScore4 != 2 || cellIndex / 10 != 0)) {
                     if (!isStageComplete(cellIndex / 10, 3)) {
                        switchScreen(2023, true);
                        return;
                     }

                     switchScreen(2005, true);
                     return;
                  }

                  switchScreen(2005, true);
                  return;
               }

               if (pauseRequested) {
                  pauseRequested = false;
                  stopSound();
                  exitRequested = false;
                  playSound(14, 1);
                  return;
               }
            }
         } else if (screen == 2033) {
            if (mode != 2) {
               if (!allowInput) {
                  allowInput = true;
                  return;
               }

               releaseKeys();
            } else {
               releaseKeys();
            }

            if (key != 1 && key != 3) {
               if (key == 4 && chosenLevel == -1 && (finished || !paused5)) {
                  bestScore3 = 0;
                  clearInput();
                  dirty2 = false;
                  leaveScreen();
                  return;
               }
            } else {
               if (!animating2) {
                  if (!exitRequested2) {
                     currentMode = 10;
                     switchScreen(2034, true);
                     return;
                  }

                  switchScreen(2035, true);
                  return;
               }

               if (isStageComplete(cellIndex / 10, cellSub)) {
                  switchScreen(2005, true);
                  return;
               }
            }
         } else if (screen == 2014) {
            if (key == 3 || key == 1) {
               lastScore = 7;
               demoMode = true;
               switchScreen(2012, true);
               return;
            }

            if (key == 4) {
               switchScreen(2005, true);
               return;
            }
         } else if (screen == 2034) {
            if (key == 1 || key == 3) {
               if (!animating2) {
                  if (mode == 0) {
                     cursorSlot = currentIndex;
                  } else if (mode == 1) {
                     cursorSlot = currentLevel;
                  } else if (mode == 2) {
                     cursorSlot = currentLevel2;
                  }
               }

               confirmPending = true;
               choosingMode = false;
               currentMode = 10;
               switchScreen(2031, true);
               return;
            }

            if (key == 4) {
               if (!exitRequested2 && animating2) {
                  switchScreen(2005, true);
                  return;
               }

               if (!exitRequested2 && !animating2) {
                  switchScreen(2035, true);
                  return;
               }
            }
         } else if (screen == 2023) {
            if (isBlocked) {
               releaseKeys();
               switchScreen(2005, true);
            }

            // Confirm only upgrades when a cell is focused and no action is active; back clears
            // the focus.
            if (key != 1 && key != 3 || focusCell == -1 || activeAction != -1) {
               if (key == 4 && focusCell != -1) {
                  focusCell = -1;
                  releaseKeys();
               }
            } else {
               int cell = focusCell;
               int type;
               if ((type = buildTable[cell + 1]) >= 1 && type <= 3 || type == 10) {
                  // Types 1 to 3 and 10 can rise to level 2, types 4 to 7 only to level 1; other
                  // types play the effect without changing level.
                  if (buildTable[cell + 7] < 2) {
                     ++buildTable[cell + 7];
                  }
               } else if (type >= 4 && type <= 7 && buildTable[cell + 7] < 1) {
                  ++buildTable[cell + 7];
               }

               playEffect(23, 1, 1);
               if (isCellLocked(focusCell)) {
                  focusIndex2 = -1;
               }

               releaseKeys();
               spawnSprite(buildTable[focusCell + 5] - 14, buildTable[focusCell + 6] - 14, 200001, 28, 28, 0, 0, 0);
               // randomInt(35) - 17 gives an offset from -17 to 17, assuming randomInt returns 0
               // to n-1, so the extra bursts scatter around the cell centre.
               int jitter = randomInt(35) - 17;
               spawnSprite(buildTable[focusCell + 5] - 14 + jitter, buildTable[focusCell + 6] - 14 + jitter, 200001, 28, 28, 0, 0, 0);
               jitter = randomInt(35) - 17;
               spawnSprite(buildTable[focusCell + 5] - 14 + jitter, buildTable[focusCell + 6] - 14 + jitter, 200001, 28, 28, 0, 0, 0);
               jitter = randomInt(35) - 17;
               spawnSprite(buildTable[focusCell + 5] - 7 + jitter, buildTable[focusCell + 6] - 7 + jitter, 200001, 28, 28, 0, 0, 0);
               isMoving = true;
            }

            if (key == 4) {
               return;
            }
         } else if (screen == 2041) {
            if (key == 1 || key == 3) {
               selectOption(1);
               return;
            }
         } else if (screen == 2002) {
            int setting = 1 + bonusLevel;
            if (key != 1 && key != 3) {
               if (key == 4) {
                  returnToMenu();
               }

               return;
            }

            // The setting is written to save byte 41 before it is applied, so it is stored even
            // though the screen changes right after.
            writeSave(41, setting);
            applySetting(setting);
            switchScreen(2005, true);
         } else if (screen == 2005) {
            if (stageRating(cellIndex) == 2 || stageRating(cellIndex) == 3) {
               if (key == 1 || key == 3) {
                  enterStage(cellIndex / 10, bestScore4, cellSub);
                  return;
               }

               if (key == 4) {
                  releaseKeys();
                  return;
               }
            }
         } else if (screen == 2035) {
            if (selectMode) {
               if (key == 1 || key == 3) {
                  hasBonus = true;
                  switchScreen(2031, true);
                  return;
               }

               if (key == 4) {
                  hasBonus = false;
                  cursorSlot = budgetForMode(mode);
                  return;
               }
            }
         } else if (screen == 2043) {
            returnToMenu();
         }

         return;
      }

      if (finished || !paused5) {
         bestScore3 = 0;
         clearInput();
         dirty2 = false;
         leaveScreen();
      }
   }

   private static void resetBoard() {
      loadResources(4);
      saveProgress();
      // The records loaded here are read in groups of three, so the length is expected to be a
      // multiple of 3.
      int length = (boardData = loadData(0, 5116, 54, (byte[])null)).length;
      suggestedCell = -1;

      // Each record is (type, occurrence, level); the first one matching an upgradable cell is suggested.
      search:
      for(int pos = 0; pos < length; pos += 3) {
         byte type = boardData[pos];
         byte occurrence = boardData[pos + 1];
         byte level = boardData[pos + 2];
         int seen = 0;

         // buildTable holds 12 cells of 18 ints each, 216 in total; cell values are offsets into
         // the table, not cell numbers.
         for(int cell = 0; cell < 216; cell += 18) {
            // occurrence counts from 1 among cells of the same type; the record only matches when
            // the cell's next level equals its level byte.
            if (buildTable[cell + 1] == type && ++seen == occurrence && !isCellLocked(cell) && level == buildTable[cell + 7] + 1) {
               suggestedCell = cell;
               break search;
            }
         }
      }

      focusCell = -1;
      focusIndex2 = -1;
      isMoving = false;
      moveTicks = 0;
      moveReady = false;
      upgradeDone = false;
      resetUnits();
      resetEffects();
      lastKey = 0;
      boardY = 0;

      for(int cell = 0; cell < 216; cell += 18) {
         // A first field of -1 marks an unused cell, which is left out of the reset, the markers
         // and the upgradable count.
         if (buildTable[cell] != -1) {
            buildTable[cell] = 0;
            buildTable[cell + 2] = 1;
            buildTable[cell + 3] = 1000;
            buildTable[cell + 4] = 0;
            buildTable[cell + 12] = 0;
            buildTable[cell + 13] = 0;
            buildTable[cell + 14] = 0;
         }
      }

      refreshBoardView();
      selectTarget(selectionId(2, suggestedCell));
      updateLayout();
      int upgradable = 0;

      // Stops at the first upgradable cell, so upgradable is only ever 0 or 1; 0 blocks the board
      // and shows a message instead of a hint.
      for(int cell = 0; cell < 216; cell += 18) {
         if (buildTable[cell] != -1 && buildTable[cell + 1] != 8 && !isCellLocked(cell)) {
            ++upgradable;
            break;
         }
      }

      if (!(isBlocked = upgradable == 0)) {
         showHint(12);
      } else {
         showMessage(0, labels[138]);
      }

      scrollTo(0, 0);
   }

   private static void refreshBoardView() {
      boolean hasTarget = entryIndex >= 0 && pathCells[entryIndex] != 0;
      int kind = entryIndex >= 0 ? pathCells[entryIndex] : -1;
      int target = entryIndex >= 0 ? pathCells[entryIndex + 1] : -1;
      clearMarkers();

      for(int cell = 0; cell < 216; cell += 18) {
         if (buildTable[cell] != -1) {
            int type = buildTable[cell + 1];
            if (!isCellLocked(cell) && type != 8) {
               addMarker(2, cell, buildTable[cell + 5], buildTable[cell + 6]);
            }
         }
      }

      if (hasTarget) {
         selectTarget(selectionId(kind, target));
      }
   }

   private static void advanceMoveTimer(int elapsed) {
      if (isBlocked) {
         return;
      }

      refreshBoardView();
      focusIndex2 = -1;
      int kind;
      if (!isMoving && (kind = entryIndex >= 0 ? pathCells[entryIndex] : -1) == 2) {
         // Turns the cell offset into a cell number by dividing by 18, e.g. offset 54 gives cell
         // 3.
         focusIndex2 = (entryIndex >= 0 ? pathCells[entryIndex + 1] : -1) / 18;
      }

      if (isMoving && !upgradeDone) {
         // The move finishes once at least 1000 time units have built up; leftover time is
         // dropped, not carried over.
         if ((moveTicks += elapsed) >= 1000) {
            moveReady = true;
            moveTicks = 0;
         }

         if (moveReady) {
            int cell = focusCell;
            int stage = stageIndex + 1;
            // Each type slot plus the field at offset 8 owns two save bytes from indexOffset +
            // 158, holding up to two unlock stages.
            int offset = indexOffset + (158 + (typeSlot(buildTable[cell + 1]) + buildTable[cell + 8] << 1));
            int first = saveData[offset];
            int second = saveData[offset + 1];
            // Keeps the pair sorted with the smaller stage first; an empty first byte takes the
            // stage and the second is written back unchanged.
            if (first != 0) {
               if (stage >= first) {
                  second = stage;
               } else {
                  second = first;
                  first = stage;
               }
            } else {
               first = stage;
            }

            writeSave(offset, first);
            writeSave(offset + 1, second);
            // Packs the stage row and sub-stage, e.g. cellIndex 23 and cellSub 3 give 20 + 3 + 1 =
            // 24.
            int result = 10 * (cellIndex / 10) + cellSub / 2 * 3 + cellSub % 2;
            recordResult(result + 1);
            if (bestScore4 == 2) {
               markStageDone(cellIndex / 10, 3);
            } else {
               markStageDone(cellIndex / 10, cellSub);
               int counter = indexOffset + 191;
               int count = saveData[counter];
               // The counter at indexOffset + 191 grows only on the bestScore4 path other than 2.
               writeSave(indexOffset + 191, ++count);
            }

            moveReady = false;
            upgradeDone = true;
            saveProgress();
            switchScreen(2005, true);
         }
      }
   }

   private static boolean isCellLocked(int cell) {
      int stage = stageIndex + 1;
      int type;
      int levels = maxLevelFor(type = buildTable[cell + 1]);
      int slot = typeSlot(type);
      int offset = indexOffset + (158 + (slot + buildTable[cell + 8] << 1));

      for(int k = 0; k <= 1; ++k) {
         byte unlockStage;
         // Each stored unlock stage above the current stage takes one level away from the type's
         // maximum.
         if ((unlockStage = saveData[offset + k]) != 0 && unlockStage > stage) {
            --levels;
         }
      }

      int allowed = maxOf(0, levels);
      int cellType = buildTable[cell + 1];
      int cap = 2;
      // Cells in the first two rows (cellIndex below 20) are capped at level 1, others at 2.
      if (cellIndex / 10 < 2) {
         cap = 1;
      }

      int limit = minOf(allowed, minOf(maxLevelFor(cellType), cap));
      return buildTable[cell + 7] >= limit;
   }

   private static void resetLevelState() {
      chosenLevel = -1;
      levelPos = -1;
      chosenCount = 0;
      clearLevelSlots();
      boardState[20] = 0;
      boardState[21] = 0;
      boardState[22] = 0;
      levelCounter = 0;
   }

   private static void clearLevelSlots() {
      for(int slot = 0; slot < 4; ++slot) {
         // boardState holds four slots of five ints; only the first four of each are cleared, and
         // 20 to 22 are reset separately.
         boardState[0 + slot * 5] = -1;
         boardState[1 + slot * 5] = 0;
         boardState[2 + slot * 5] = 0;
         boardState[3 + slot * 5] = 0;
      }

      refreshPanels(true);
   }

   private static void startLevel(int levelNo) {
      // Levels up to 7 run only once each in order of progress; a number at or below the saved
      // best returns before any state is reset.
      if (levelNo <= 7) {
         // Only levels beyond the stored best are started.
         int offset = indexOffset + 194;
         if (levelNo > saveData[offset]) {
            writeSave(offset, levelNo);
         } else {
            return;
         }
      }

      resetLevelState();
      chosenLevel = levelNo;
      levelPos = 0;
      frameStep = 0;
      if (levelNo < 100) {
         // Skips levelNo - 1 blocks in lightTable, each ending in -99, so levelPos lands at the
         // start of the chosen level.
         for(int skipped = 0; skipped < levelNo - 1; ++skipped) {
            do {
               ++levelPos;
            } while(lightTable[levelPos - 1] != -99);
         }
      }

      // A level whose first code is already -99 is empty and is finished right away.
      if (nextLevelCode() == -99) {
         finishLevel();
      } else {
         if (levelNo <= 7) {
            beginTransition(16777216);
         }

         startScript();
         alternateSoftKey = 27;
      }
   }

   private static void finishLevel() {
      int level = chosenLevel;
      resetLevelState();
      endTransition(16777216);
      // Level 7 returns to the menu; the others resume play on the current screen.
      if (level == 7) {
         returnToMenu();
      } else {
         if (needsRedraw) {
            needsRedraw = false;
            stopSound();
            exitRequested = false;
            playSound(6, 0);
         }

         resumePlay();
         resetView();
         restoreScreen(currentScreen(), true);
      }
   }

   private static void tryStartLevel(int cell, int forcedLevel) {
      if (chosenLevel == -1) {
         int level = -1;
         if (forcedLevel <= 0) {
            // Only the first cell of each row of ten that is rated 1 starts a level, e.g. cell 30
            // starts level 5; cell 49 at rating 2 or above starts level 7.
            if (cell % 10 == 0 && stageRating(cell) == 1) {
               level = 2 + cell / 10;
            }

            if (cell == 49 && stageRating(cell) >= 2) {
               level = 7;
            }
         } else {
            level = forcedLevel;
         }

         if (level != -1) {
            startLevel(level);
         }
      }
   }

   private static boolean tryStartByCell(boolean primary) {
      if (chosenLevel != -1) {
         return false;
      } else {
         altSequence = !primary;
         int level = -1;
         if (animating2) {
            if (cellIndex % 10 == 9) {
               boardState[27] = 1336 + cellIndex / 10 * 3;
               level = primary ? 8 + cellIndex / 10 : 13 + cellIndex / 10;
            } else {
               level = 100 + cellIndex;
               // Cells with a cost of 0 for the chosen sequence have no level and refuse to start;
               // the alternate sequence reads 50 entries further on.
               if (levelCosts[level - 100 + (altSequence ? 50 : 0)] == 0) {
                  return false;
               }
            }
         }

         int choice;
         if (!primary) {
            choice = 2;
         } else {
            choice = 0;
         }

         if (confirmChoice(choice)) {
            startLevel(level);
            return true;
         } else {
            return false;
         }
      }
   }

   private static boolean hasPendingMoves() {
      boolean changed;
      // A positive boardState[20] alone counts as pending; otherwise any of the three checks can
      // make it pending.
      if (boardState[20] <= 0) {
         byte itemSix;
         if (boardState[1] == boardState[2] && boardState[6] == boardState[7]) {
            changed = false;
         } else {
            changed = true;
         }

         byte slotsChanged;
         if (changed) {
            slotsChanged = 1;
         } else {
            slotsChanged = 0;
         }

         if (itemStates[6] <= -1) {
            itemSix = 0;
         } else {
            itemSix = 1;
         }

         if (itemStates[25] <= -1) {
            changed = false;
         } else {
            changed = true;
         }

         if (slotsChanged == 0 && itemSix == 0 && !changed) {
            return false;
         } else {
            return true;
         }
      } else {
         changed = true;
         return changed;
      }
   }

   private static int nextLevelCode() {
      int base;
      if (chosenLevel < 100) {
         return lightTable[levelPos];
      } else {
         base = 0;

         // The base is the sum of costs of all earlier levels, so each level's entries follow on
         // from the ones before it.
         for(int level = 100; level < chosenLevel; ++level) {
            base += levelCosts[level - 100 + (altSequence ? 50 : 0)];
         }

         byte count = levelCosts[chosenLevel - 100 + (altSequence ? 50 : 0)];
         // A level of count n runs 2n + 4 steps: two openers, n pairs of codes, a closer and the
         // -99 end marker, e.g. count 2 gives 8 steps.
         int steps = (count << 1) + 4;
         if (frameStep == 0) {
            return -32;
         } else if (frameStep == 1) {
            if (count == 1) {
               return -50;
            } else {
               return -52;
            }
         } else if (frameStep == steps - 2) {
            return -24;
         } else if (frameStep == steps - 1) {
            return -99;
         } else {
            // Steps from 2 on form pairs; even steps alternate -11 and -12 by entry, odd steps
            // give the entry's index, offset by 302 or 406 per sequence.
            int entry = frameStep - 2 >> 1;
            if (frameStep % 2 == 0) {
               if (entry % 2 == 0) {
                  return -11;
               } else {
                  return -12;
               }
            } else if (!altSequence) {
               iconImage = 1677;
               iconExtraId = -1;
               return base + 302 + entry;
            } else {
               return base + 406 + entry;
            }
         }
      }
   }
}
