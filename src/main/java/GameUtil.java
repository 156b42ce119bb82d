import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameUtil extends Game {

	private static void removePieceType(int typeId) {
		// A negative id clears nothing and plays no sound.
		if (typeId < 0) {
			return;
		}

		playSound(21);

		for(int j = FIRST_SPAWN_ROW; j < GRID_HEIGHT; j++) {
			for(int i = 0; i < GRID_WIDTH; i++) {
				if(board[i][j] != null && board[i][j].typeId == typeId) {
					// The stagger delay grows with i+j, so pieces clear in a diagonal wave. Cell
					// (0,10) has delay 0 and cell (7,19) has 16*stepDelay. The coordinates are the
					// centre of the cell.
					spawnEffect(boardLeft + i * cellWidth + (cellWidth >> 1), boardTop + (j - FIRST_SPAWN_ROW) * cellHeight + (cellWidth >> 1), 4115, 16, 0, 999999, 0, (i + j - FIRST_SPAWN_ROW) * stepDelay);
					hitCell(i, j, true, (i + j - FIRST_SPAWN_ROW) * stepDelay);
					board[i][j].setRunPose(true);
				}
			}
		}

	}

	/**
	 * Returns 1000 for a visible cell that still has hit points, otherwise 0. Cells off the board
	 * are ignored. With hitOverride 0 one point is removed at once. Any other value is stored in
	 * pendingHits and the points stay unchanged.
	 */
	static int hitCounter(int x, int y, int hitOverride) {
		if (x >= GRID_WIDTH || x < 0 || y >= GRID_HEIGHT || y < FIRST_SPAWN_ROW) {
			return 0;
		}

		int hit = 0;

		if (hitPoints[x][y - FIRST_SPAWN_ROW] > 0) {
			hit += 1000;
			if (hitOverride == 0) {
				hitPoints[x][y - FIRST_SPAWN_ROW]--;
				if (cellSprites[x][y - FIRST_SPAWN_ROW] != null) {
					if (hitPoints[x][y - FIRST_SPAWN_ROW] == 0) {
						cellSprites[x][y - FIRST_SPAWN_ROW].setAnimation(7, 1);
						playSound(23);
					} else if (hitPoints[x][y - FIRST_SPAWN_ROW] == 1) {
						cellSprites[x][y - FIRST_SPAWN_ROW].setAnimation(27, 1);
						playSound(22);
					} else if (hitPoints[x][y - FIRST_SPAWN_ROW] == 2) {
						cellSprites[x][y - FIRST_SPAWN_ROW].setAnimation(1, -1);
					}
				}
			} else {
				pendingHits[x][y - FIRST_SPAWN_ROW] = hitOverride;
			}
		}
		return hit;
	}


	/**
	 * board[x][y] must be non-null because it is read without a check. Neighbours are looked at
	 * only inside the visible rows 10-19.
	 */
	static boolean spreadSelection(int x, int y) {
		if (!board[x][y].hasFlag(4)) {
			return false;
		}

		boolean cleared = false;
		if (x < 7) {
			if (board[x + 1][y] != null && board[x + 1][y].hasFlag(1024)) {
				clearCell(x + 1, y);
				cleared = true;
			}
		}
		if (x > 0) {
			if (board[x - 1][y] != null && board[x - 1][y].hasFlag(1024)) {
				clearCell(x - 1, y);
				cleared = true;
			}
		}
		if (y < 19) {
			if (board[x][y + 1] != null && board[x][y + 1].hasFlag(1024)) {
				clearCell(x, y + 1);
				cleared = true;
			}
		}
		if (y > FIRST_SPAWN_ROW) {
			if (board[x][y - 1] != null && board[x][y - 1].hasFlag(1024)) {
				clearCell(x, y - 1);
				cleared = true;
			}
		}

		return cleared;
	}


	/**
	 * Moves or creates pieces to fill empty cells in one column and returns true if anything
	 * started falling. Rows 10-19 are the visible board and rows 0-9 a hidden buffer above it. The
	 * scan runs bottom-up so each gap takes the nearest piece above it. A negative hitPoints value
	 * marks a blocked cell that is never filled.
	 */
	private static boolean settleColumn(int column, boolean allowDiagonal) {
		boolean settled = false;

		for (int line = 19; line >= 0; line--) {
			if (board[column][line] != null || (line >= FIRST_SPAWN_ROW && hitPoints[column][line - FIRST_SPAWN_ROW] < 0)) {
				continue;
			}

			boolean filled = false;
			int slideDown = -1;
			int lastLine = line;

			for (int y = line - 1; y >= 0; y--) {
				if (board[column][y] == null || (board[column][y].phase != 1
															  && board[column][y].phase != 0
															  && board[column][y].phase != 4)) {
					continue;
				}

				// A piece already in phase 1 is falling, so the search stops without filling this
				// gap. Any other phase besides 0 and 4 is skipped and the search looks higher.
				if (board[column][y].phase != 1) {
					// a spawner piece fills the gap below it with new pieces
					if (board[column][y].unitKind == 14) {
						int rarity = board[column][y].subType;
						int fromLine = y;
						int toLine = line;
						int amount = line - fromLine;

						boolean spawned = false;

						for (int i = 0; i < amount; i++) {
							if (toLine - i >= FIRST_SPAWN_ROW && hitPoints[column][toLine - i - FIRST_SPAWN_ROW] < 0) {
								continue;
							}

							if (rarity < 0) {
								boolean rareAvailable = true;

								for(int k = 0; k < NUM_GOALS; k++) {
									if (goals[k * NUM_BONUS_PROP] == BONUS_DESTROY_YELLOW_100 && bonusCounter + countUnitKind(15) >= goals[k * NUM_BONUS_PROP + BONUS_GOAL]) {
										rareAvailable = false;
										break;
									}
								}

								if (countUnitKind(15) < rareChance && rareAvailable) {
									board[column][toLine - i] = allocateUnit(36);
								} else if (countUnitKind(10) < commonChance) {
									board[column][toLine - i] = allocateUnit(23);
								} else {
									board[column][toLine - i] = allocateUnit(6);
								}
							} else {
								short row = readField(53 + stageIndex, entryIndex, rarity + 7);
								int slot = randomInt(0, 100);
								short kind = 0;

								// pick a piece kind from the row's weighted table
								if (slot <= readField(65, row, 9)) {
									kind = readField(65, row, 8);
								} else if ((slot -= readField(65, row, 9)) <= readField(65, row, 11)) {
									kind = readField(65, row, 10);
								} else if ((slot -= readField(65, row, 11)) <= readField(65, row, 13)) {
									kind = readField(65, row, 12);
								} else if ((slot -= readField(65, row, 13)) <= readField(65, row, 15)) {
									kind = readField(65, row, 14);
								}

								short seed = readField(65, row, 7);
								// A row's seed replaces typeCount only for this one pick and is
								// restored afterwards.
								int savedTypeCount = typeCount;

								if (seed > 0) {
									typeCount = seed;
								}

								switch (kind) {
									case 0: board[column][toLine - i] = allocateUnit(6); break;
									case 1: board[column][toLine - i] = allocateUnit(7); break;
									case 2: board[column][toLine - i] = allocateUnit(8); break;
									case 3:
										if (randomInt(0, 2) == 0) {
											board[column][toLine - i] = allocateUnit(7);
										} else {
											board[column][toLine - i] = allocateUnit(8);
										}
										break;
									case 4: board[column][toLine - i] = allocateUnit(10); break;
									case 5: board[column][toLine - i] = allocateUnit(43); break;
									case 6:
										int pick = randomInt(0, 3);
										if (pick == 0) {
											board[column][toLine - i] = allocateUnit(7);
										} else if (pick == 1) {
											board[column][toLine - i] = allocateUnit(8);
										} else if (pick == 2) {
											board[column][toLine - i] = allocateUnit(9);
										}
										break;
									case 7: board[column][toLine - i] = allocateUnit(36); break;
									case 8: board[column][toLine - i] = allocateUnit(27); break;
									case 9: board[column][toLine - i] = allocateUnit(26); break;
									case 10: board[column][toLine - i] = allocateUnit(25); break;
									case 11: board[column][toLine - i] = allocateUnit(23); break;
									case 12:
										short low = readField(65, row, 16);
										short high = readField(65, row, 17);
										board[column][toLine - i] = allocateUnit(27);
										board[column][toLine - i].value = randomInt(low, high);
										break;
									case 13: board[column][toLine - i] = allocateUnit(6); break;
									case 14: board[column][toLine - i] = allocateUnit(6); break;
									case 15: board[column][toLine - i] = allocateUnit(6); break;
									case 17: board[column][toLine - i] = allocateUnit(6); break;
									case 18: board[column][toLine - i] = allocateUnit(6); break;
									case 20: board[column][toLine - i] = allocateUnit(54); break;
									case 21: board[column][toLine - i] = allocateUnit(55); break;
									case 22: board[column][toLine - i] = allocateUnit(56); break;
									case 23: board[column][toLine - i] = allocateUnit(0); break;
									case 24: board[column][toLine - i] = allocateUnit(1); break;
									case 25: board[column][toLine - i] = allocateUnit(2); break;
									case 26: board[column][toLine - i] = allocateUnit(3); break;
									case 27: board[column][toLine - i] = allocateUnit(4); break;
									case 28: board[column][toLine - i] = allocateUnit(5); break;
									default:
										break;
								}

								typeCount = savedTypeCount;
							}

							// New pieces start amount rows up, at the spawner's height, and drop
							// into place. For example, with the spawner at y=5 and the gap at
							// line=8, amount=3 and each piece is offset by -3*cellHeight.
							board[column][toLine - i].setOffsetY(-amount * cellHeight);
							board[column][toLine - i].phase = 1;

							spawned = true;
						}

						settled = spawned;
						filled = spawned;
					} else if (board[column][y].hasFlag(1)) {
						// A fixed piece (flag 1) cannot fall. The cells below it are filled
						// diagonally instead.
						slideDown = y + 1;
					} else {
						board[column][line] = board[column][y];
						board[column][y] = null;
						// The offset keeps the piece drawn where it was, so it animates down.
						// Moving from y=5 to line=8 gives (-8+5)*cellHeight = -3*cellHeight.
						board[column][line].setOffsetY((-line + y) * cellHeight);
						board[column][line].phase = 1;
						settled = true;
						filled = true;
					}
				}

				break;
			}

			// below a fixed piece, pull a piece in diagonally from a neighbouring column
			if (slideDown > 0 && allowDiagonal) {
				for (int slideLine = slideDown; slideLine <= lastLine; slideLine++) {
					int y = slideLine;
					boolean didSlideDiagonal = false;

					// Only rows below 11 take diagonal pieces, so nothing slides across the edge
					// of the hidden buffer; blocked cells take none.
					if (board[column][y] == null && y > FIRST_SPAWN_ROW && hitPoints[column][y - FIRST_SPAWN_ROW] >= 0) {
						int neighbourColumn = column + direction;
						int aboveLine;

						if ((aboveLine = y - 1) >= 0) {
							GameUnit unit;
							if (neighbourColumn < GRID_WIDTH && neighbourColumn >= 0 && (unit = board[neighbourColumn][aboveLine]) != null
									&& (unit.phase == 0 || unit.phase == 4)
									&& !unit.hasFlag(1)) {
								board[column][y] = unit;
								board[column][y].offsetY = -cellHeight;
								board[column][y].offsetX = cellWidth * direction;
								board[column][y].phase = 1;
								board[neighbourColumn][aboveLine] = null;
								didSlideDiagonal = true;
							}

							// The side given by direction is tried first, then the other side. The
							// second flip puts direction back, and a successful slide flips it
							// once more, so the next search starts on the opposite side.
							flipDirection();
							neighbourColumn = column + direction;

							if (!didSlideDiagonal && neighbourColumn < GRID_WIDTH && neighbourColumn >= 0 && (unit = board[neighbourColumn][aboveLine]) != null
									&& (unit.phase == 0 || unit.phase == 4)
									&& !unit.hasFlag(1)) {
								board[column][y] = unit;
								board[column][y].offsetY = -cellHeight;
								board[column][y].offsetX = cellWidth * direction;
								board[column][y].phase = 1;
								board[neighbourColumn][aboveLine] = null;
								didSlideDiagonal = true;
							}

							flipDirection();
						}

						if (didSlideDiagonal) {
							flipDirection();
						}
					}

					if (!didSlideDiagonal) {
						continue;
					}

					settled = true;
					break;
				}

				// The scan resumes at the fixed piece's row and moves up past it.
				line = slideDown;
			}

			// Hidden-row gaps that nothing fills get a new piece at once, with no fall offset or
			// phase set.
			if (!filled && line < FIRST_SPAWN_ROW) {
				board[column][line] = allocateUnit(6);
			}
		}

		return settled;
	}

	private static void flipDirection() {
		if (direction == 1) {
			direction = -1;
		} else {
			direction = 1;
		}
	}

	/**
	 * Only the visible rows 10-19 are counted.
	 */
	private static int countUnitKind(int kind) {
		int pieces = 0;

		for (int j = 0; j < GRID_WIDTH; j++) {
			for(int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
				if (board[j][i] != null && board[j][i].unitKind == kind) {
					pieces++;
				}
			}
		}

		return pieces;
	}

	/**
	 * True when every visible piece is resting in phase 0 with flag 0x4000 clear. The hidden rows
	 * are not checked.
	 */
	static boolean allSettled() {
		for (int x = 0; x < GRID_WIDTH; x++) {
			for (int y = FIRST_SPAWN_ROW; y < GRID_HEIGHT; y++) {
				if (board[x][y] == null) {
					continue;
				}
				if (board[x][y].phase == 0 && (board[x][y].flags & 0x4000) == 0) {
					continue;
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * A lane holding -1 is empty.
	 */
	private static boolean hasFilledLane() {
		for (int i = 0; i < lanes.length; i++) {
			if (lanes[i] != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * There are two modes. With tutorialMode and activeOffer set, selection draws from altItemCounts:
	 * selecting takes one and deselecting or switching gives it back. Otherwise selection uses
	 * itemCounts and heldIndex, and an empty lane calls showDialog when isIapEnabled().
	 */
	private static void toggleUnitSelection(int lane) {
		if (lanes[lane] < 0) return;

		short originX = -1;
		short originY = -1;
		int unitIndex = lanes[lane];

		if (selectedAction == -1) {
			boolean exclude = false;
			for (int i = 0; i < excludedLanes.length; i++) {
				if (unitIndex == excludedLanes[i]) {
					exclude = true;
					break;
				}
			}
			if (exclude) {
				if (itemCounts[unitIndex] == 0 && isIapEnabled()) {
					playSound(70);
				}
			} else if (itemCounts[unitIndex] <= 0) {
				if (tutorialMode && (scriptPos == 544 || scriptPos == 331 || scriptPos == 433)) {
					playSound(73);
				} else if (isIapEnabled()) {
					if (tutorialMode && (scriptPos == 562 || scriptPos == 326)) {
						playSound(73);
					} else if (isIapEnabled()) {
						playSound(70);
					}
				}
			} else {
				playSound(73);
			}
		} else {
			playSound(73);
		}

		if (tutorialMode && activeOffer != -1) {
			if (selectedAction == -1 && altItemCounts[unitIndex] > 0) {
				originX = readField(19, 86 + lane * 10, 2);
				originY = readField(19, 86 + lane * 10, 3);
				selectedAction = lanes[lane];
				altItemCounts[unitIndex]--;
				stockIndex = unitIndex;
				activeOffer = -1;
			} else if (selectedAction == lanes[lane]) {
				selectedAction = -1;
				altItemCounts[unitIndex]++;
				cursorState = -1;
				cursorTicks = 0;
			} else if (selectedAction != -1 && selectedAction != lanes[lane]) {
				altItemCounts[selectedAction]++;

				if (altItemCounts[unitIndex] > 0) {
					selectedAction = lanes[lane];
					originX = readField(19, 86 + lane * 10, 2);
					originY = readField(19, 86 + lane * 10, 3);
					altItemCounts[selectedAction]--;
					activeOffer = -1;
				}
			}
		} else if (itemCounts[unitIndex] <= 0 && isIapEnabled()) {
			selectedAction = -1;
			showDialog(6, true, true, true, lane + 21, null, null);
		} else if (selectedAction == -1 && itemCounts[unitIndex] > 0) {
			originX = readField(19, 86 + lane * 10, 2);
			originY = readField(19, 86 + lane * 10, 3);
			selectedAction = lanes[lane];
			heldIndex = unitIndex;
		} else if (selectedAction == lanes[lane]) {
			if (tutorialMode && scriptId == 10 && difficulty == 3) {
				showMessage("HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA ");
				return;
			}
			selectedAction = -1;
			heldIndex = -1;
			cursorState = -1;
			cursorTicks = 0;
		} else if (selectedAction != -1 && selectedAction != lanes[lane]) {
			if (itemCounts[unitIndex] > 0) {
				selectedAction = lanes[lane];
				originX = readField(19, 86 + lane * 10, 2);
				originY = readField(19, 86 + lane * 10, 3);
				heldIndex = unitIndex;
			} else {
				if (isIapEnabled()) {
					showDialog(6, true, true, true, lane + 21, null, null);
				}
				selectedAction = -1;
				heldIndex = -1;
			}
		}

		if (selectedAction == 11 || selectedAction == 4) {
			playSound(73);
		}

		// originX and originY stay at -1 unless a selection was made, so the effect plays only
		// when a unit was picked.
		if (originX >= 0 && originY >= 0) {
			spawnEffect(originX, originY, 13, 385, 0, 999999, 0, 0, 1);
		}

	}

	/**
	 * Sets each of the four lane buttons. A lane whose level is below the required one is always
	 * disabled. Otherwise a lane is disabled only when its unit has no target and ignorePower is
	 * false.
	 */
	static void updateButtons(boolean ignorePower) {
		for (int lane = 0; lane < 4; lane++) {
			laneEnabled[lane] = true;

			int unitIndex = lanes[lane];

			// An empty lane (-1) skips the level check and falls to the default case, which
			// enables it.
			if (unitIndex >= 0 && level < requiredLevel[unitIndex]) {
				laneEnabled[lane] = false;

				continue;
			}

			boolean enabled = false;

			switch (unitIndex) {
				case 3:
					for (int y = FIRST_SPAWN_ROW; y < GRID_HEIGHT; y++) {
						for(int x = 0; x < GRID_WIDTH; x++)
							if(remainingCells > 0 && hitPoints[x][y - FIRST_SPAWN_ROW] > 0) {
								enabled = true;
							}
					}
					break;

				case 5:
					for (int y = 0; y < GRID_HEIGHT; y++) {
						for (int x = 0; x < GRID_WIDTH; x++) {
							if ((board[x][y] != null
									&& board[x][y].unitKind == 6
										&& (board[x][y].flags & 0x10) != 0)
										|| remainingCells > 0) {
								enabled = true;
							}
						}
					}
					break;

				case 8:
					for (int y = 0; y < GRID_HEIGHT; y++) {
						for(int x = 0; x < GRID_WIDTH; x++)
							if(board[x][y] != null && board[x][y].hasFlag(512) && board[x][y].value < 99) {
								enabled = true;
							}
					}
					break;

				case 9:
					for (int y = 0; y < GRID_HEIGHT; y++) {
						for (int x = 0; x < GRID_WIDTH; x++) {
							if (board[x][y] != null && board[x][y].hasFlag(128)
									&& !board[x][y].hasFlag(16)) {
								enabled = true;
							}
						}
					}

					// moveBudget overrides any target found above.
					if (moveBudget > 0) {
						enabled = false;
					}

					break;

				case 10:
					if (focusId < 0) {
						enabled = true;
					}
					break;

				case 12:
					for (int y = 0; y < GRID_HEIGHT; y++) {
						for (int x = 0; x < GRID_WIDTH; x++) {
							if (board[x][y] != null && board[x][y].hasFlag(128)
									&& board[x][y].hasFlag(16)) {
								enabled = true;
							}
						}
					}
					break;

				case 13:
					for (int y = 0; y < GRID_HEIGHT; y++) {
						for (int x = 0; x < GRID_WIDTH; x++) {
							if (board[x][y] != null && board[x][y].hasFlag(8)) {
								enabled = true;
							}
						}
					}
					break;

				case 14:
					// The lane is enabled only once the board has come to rest and no spawns are
					// pending.
					if (allSettled() && pendingSpawns == 0) {
						enabled = true;
					} else {
						enabled = false;
					}
					break;
				default:
					enabled = true;
					break;
			}

			if ((!enabled && !ignorePower)) {
				laneEnabled[lane] = false;
			}
		}

		for (int lane = 0; lane < 4; lane++) {
			if (laneEnabled[lane]) {
				// With scriptId 14, lane 0 is always shown disabled.
				if (scriptId == 14 && lane == 0) {
					writeField(19, 84, 8, 0);
					writeField(19, 88, 8, 0);
				} else {
					// Each lane's button ids are 10 apart, starting at 84 and 88.
					writeField(19, 84 + lane * 10, 8, 1);
					writeField(19, 88 + lane * 10, 8, 1);
				}
			} else {
				writeField(19, 84 + lane * 10, 8, 0);
				writeField(19, 88 + lane * 10, 8, 0);
			}
		}
	}

    /**
     * Utility helpers for cell scanning, card activation, and item use.
     */
    /**
     * Resolves the pending card or item action for a tap at column x, row y. Rows index board
     * directly and hitPoints from row 10, so y - 10 is the hitPoints row. Hover is cleared even
     * when the action is refused.
     */
    private static void handleCellAction(int x, int y) {
        Game.selectedX = -1; Game.selectedY = -1;
        if (Game.scriptId >= 0) {
            // A refused tile event returns before anything else, so the action stays pending and
            // no charge is spent.
            if (!passesScriptTap()) return;
        }
        Game.roundDirty = true;

        switch (Game.selectedAction) {

            case 0:
            case 1:
            case 2:
                Game.selectedAction = -1;
                break;

            case 3: {
                Game.playSound(78);
                // spawnSlots holds (x, y) pairs: pair k sits at 2k and 2k + 1. Resetting to -1
                // marks every pair unfilled.
                for (int i = 0; i < Game.spawnSlots.length; i++) Game.spawnSlots[i] = -1;
                for (int i = 0; i < 3; i++) {
                    boolean searching = true;
                    // A cell is drawn up to 500 times. If every draw is rejected, searching stays
                    // true and pair i stays -1, so no effect or hit fires for it.
                    for (int j = 0; searching && j < 500; j++) {
                        boolean rejected = false;
                        int rx = Game.randomInt(0, GRID_WIDTH);
                        int ry = Game.randomInt(FIRST_SPAWN_ROW, GRID_HEIGHT);
                        for (int k = 0; k < 3; k++) {
                            if (Game.spawnSlots[k << 1] == rx && Game.spawnSlots[(k << 1) + 1] == ry) { rejected = true; break; }
                            // With remainingCells > 0, only cells whose hitPoints entry is positive
                            // are accepted.
                            if (Game.remainingCells > 0 && Game.hitPoints[rx][ry - FIRST_SPAWN_ROW] <= 0) { rejected = true; break; }
                        }
                        // An accepted cell is stored and sets searching to false, which ends the
                        // search for this pair.
                        if (rejected) { searching = true; } else { Game.spawnSlots[i << 1] = rx; Game.spawnSlots[(i << 1) + 1] = ry; searching = false; }
                    }
                    if (!searching) {
                        int px = Game.boardLeft + Game.spawnSlots[i << 1] * Game.cellWidth + (Game.cellWidth >> 1);
                        int py = Game.boardTop + (Game.spawnSlots[(i << 1) + 1] - FIRST_SPAWN_ROW) * Game.cellHeight + (Game.cellWidth >> 1);
                        if (Game.spawnSlots[i << 1] >= 0) {
                            Game.spawnEffect(px, py, 4116, Game.randomInt(2, 4), 0, 1500000, 0, 0);
                            Game.hitCell(Game.spawnSlots[i << 1], Game.spawnSlots[(i << 1) + 1], true, 1500);
                        }
                    }
                }
                Game.selectedAction = -1;
                break;
            }

            case 4:
                if (Game.aimActive) {
                    int px = Game.boardLeft + x * Game.cellWidth + (Game.cellWidth >> 1);
                    int py = Game.boardTop + (y - FIRST_SPAWN_ROW) * Game.cellHeight + (Game.cellWidth >> 1);
                    int side;
                    // The side is 1 on the left half of the screen and 2 on the right half.
                    if (px < (Game.getScreenWidth() >> 1)) side = 1;
                    else side = 2;

                    if (Game.board[x][y] == null && Game.hitPoints[x][y - FIRST_SPAWN_ROW] > 0) {
                        Game.hitCell(x, y, false, 0);
                        Game.spawnEffect(px, py, 4121, side, 0, 999999, 0, 0, 0, 27);
                    } else {
                        // Returning here leaves the action pending and the charge unspent, so the
                        // player can tap another cell.
                        if (Game.board[x][y] == null || !Game.board[x][y].hasFlag(32)) return;
                        Game.spawnEffect(px, py, 4121, side, 0, 999999, 0, 0, 0, 27);
                        // Flag 32768 is cleared before the hit, as it is in case 13.
                        if (Game.board[x][y].hasFlag(32768)) Game.board[x][y].removeFlags(32768);
                        // Types 6, 7 and 8 get the extra false argument and a 250 delay.
                        if (Game.board[x][y].unitKind == 7 || Game.board[x][y].unitKind == 8 || Game.board[x][y].unitKind == 6) Game.hitCell(x, y, false, 250, false);
                        else Game.hitCell(x, y, false, 0);
                        Game.pendingCost = 0;
                    }

                    Game.selectedAction = -1;
                }
                break;

            case 5: {
                Game.playSound(73);
                for (int i = 0; i < Game.spawnSlots.length; i++) Game.spawnSlots[i] = -1;
                for (int i = 0; i < 3; i++) {
                    boolean searching = true;
                    for (int j = 0; searching && j < 500; j++) {
                        boolean rejected = false;
                        int rx = Game.randomInt(0, GRID_WIDTH);
                        int ry = Game.randomInt(FIRST_SPAWN_ROW, GRID_HEIGHT);
                        for (int k = 0; k < 3; k++) {
                            if (Game.spawnSlots[k << 1] == rx && Game.spawnSlots[(k << 1) + 1] == ry) { rejected = true; break; }
                            // only cells with a flagged type-6 unit or an open slot are accepted
                            if ((Game.board[rx][ry] == null || Game.board[rx][ry].unitKind != 6 || !Game.board[rx][ry].hasFlag(16))
                                    && (Game.remainingCells <= 0 || Game.hitPoints[rx][ry - FIRST_SPAWN_ROW] <= 0)) { rejected = true; break; }
                        }
                        if (rejected) { searching = true; } else { Game.spawnSlots[i << 1] = rx; Game.spawnSlots[(i << 1) + 1] = ry; searching = false; }
                    }
                    if (!searching) {
                        int px = Game.boardLeft + Game.spawnSlots[i << 1] * Game.cellWidth + (Game.cellWidth >> 1);
                        int py = Game.boardTop + (Game.spawnSlots[(i << 1) + 1] - FIRST_SPAWN_ROW) * Game.cellHeight + (Game.cellWidth >> 1);
                        int side = 0;
                        // The side picks a quadrant: 0 is top-left, 1 top-right, 2 bottom-left and
                        // 3 bottom-right.
                        if (py > (Game.viewHeight >> 1)) side += 2;
                        if (px > (Game.viewWidth >> 1)) side++;
                        if (Game.spawnSlots[i << 1] >= 0) {
                            Game.spawnEffect(px, py, 4127, side, 0, 999999, 0, 0);
                            if (Game.board[Game.spawnSlots[i << 1]][Game.spawnSlots[(i << 1) + 1]] != null
                                    && Game.board[Game.spawnSlots[i << 1]][Game.spawnSlots[(i << 1) + 1]].unitKind == 6) {
                                Game.hitCell(Game.spawnSlots[i << 1], Game.spawnSlots[(i << 1) + 1], true, 500, false);
                            } else {
                                Game.hitCell(Game.spawnSlots[i << 1], Game.spawnSlots[(i << 1) + 1], true, 500);
                            }
                        }
                    }
                }
                Game.selectedAction = -1;
                break;
            }

            case 6: {
                int firstColumn = -1, secondColumn = -1, thirdColumn = -1;
                // This needs at least three columns with a hitPoints entry of 0 or more. These
                // loops have no attempt limit, unlike the 500-draw searches above.
                while (firstColumn < 0) {
                    int candidate = Game.randomInt(0, GRID_WIDTH), openCells = 0;
                    for (int m = 0; m < Game.hitPoints[candidate].length; m++) if (Game.hitPoints[candidate][m] >= 0) openCells++;
                    if (openCells > 0) firstColumn = candidate;
                }
                while (secondColumn == firstColumn || secondColumn < 0) {
                    int candidate = Game.randomInt(0, GRID_WIDTH), openCells = 0;
                    for (int m = 0; m < Game.hitPoints[candidate].length; m++) if (Game.hitPoints[candidate][m] >= 0) openCells++;
                    if (openCells > 0) secondColumn = candidate;
                }
                while (thirdColumn == secondColumn || thirdColumn == firstColumn || thirdColumn < 0) {
                    int candidate = Game.randomInt(0, GRID_WIDTH), openCells = 0;
                    for (int m = 0; m < Game.hitPoints[candidate].length; m++) if (Game.hitPoints[candidate][m] >= 0) openCells++;
                    if (openCells > 0) thirdColumn = candidate;
                }
                Game.playSound(34);
                clearVisited();
                for (int row = FIRST_SPAWN_ROW; row < GRID_HEIGHT; row++) {
                    // The three columns start 0, 300 and 600 apart, and each row adds effectSpacing.
                    // For example, row 15 of the second column gets 300 + 5 * effectSpacing.
                    if (Game.board[firstColumn][row] != null && (Game.board[firstColumn][row].unitKind == 7 || Game.board[firstColumn][row].unitKind == 8 || Game.board[firstColumn][row].unitKind == 6)) Game.hitCell(firstColumn, row, true, 0 + Game.effectSpacing * Math.abs(row - FIRST_SPAWN_ROW), false);
                    else Game.hitCell(firstColumn, row, true, 0 + Game.effectSpacing * Math.abs(row - FIRST_SPAWN_ROW));
                }
                for (int row = FIRST_SPAWN_ROW; row < GRID_HEIGHT; row++) {
                    if (Game.board[secondColumn][row] != null && (Game.board[secondColumn][row].unitKind == 7 || Game.board[secondColumn][row].unitKind == 8 || Game.board[secondColumn][row].unitKind == 6)) Game.hitCell(secondColumn, row, true, 300 + Game.effectSpacing * Math.abs(row - FIRST_SPAWN_ROW), false);
                    else Game.hitCell(secondColumn, row, true, 300 + Game.effectSpacing * Math.abs(row - FIRST_SPAWN_ROW));
                }
                for (int row = FIRST_SPAWN_ROW; row < GRID_HEIGHT; row++) {
                    if (Game.board[thirdColumn][row] != null && (Game.board[thirdColumn][row].unitKind == 7 || Game.board[thirdColumn][row].unitKind == 8 || Game.board[thirdColumn][row].unitKind == 6)) Game.hitCell(thirdColumn, row, true, 600 + Game.effectSpacing * Math.abs(row - FIRST_SPAWN_ROW), false);
                    else Game.hitCell(thirdColumn, row, true, 600 + Game.effectSpacing * Math.abs(row - FIRST_SPAWN_ROW));
                }
                int markerX = Game.boardLeft + firstColumn * Game.cellWidth + (Game.cellWidth >> 1);
                int markerY = Game.boardTop + (Game.cellWidth >> 1);
                // Markers on the top row use the same 0, 300 and 600 offsets as their columns.
                Game.addMarker(markerX, markerY, 0);
                Game.addMarker(Game.boardLeft + secondColumn * Game.cellWidth + (Game.cellWidth >> 1), markerY, 300);
                Game.addMarker(Game.boardLeft + thirdColumn * Game.cellWidth + (Game.cellWidth >> 1), markerY, 600);
                Game.selectedAction = -1;
                break;
            }

            case 7:
                Game.selectedAction = -1;
                break;

            case 8:
                Game.playSound(64);
                advanceGrowth();
                Game.selectedAction = -1;
                break;

            case 9:
                Game.moveBudget = 5;
                Game.selectedAction = -1;
                Game.playSound(35);
                for (int py = 0; py < GRID_HEIGHT; py++) {
                    for (int px = 0; px < GRID_WIDTH; px++) {
                        // Only units with flag 128 and without flag 16 change pose.
                        if (Game.board[px][py] != null && Game.board[px][py].hasFlag(128) && !Game.board[px][py].hasFlag(16)) {
                            Game.board[px][py].updatePose(true);
                        }
                    }
                }
                break;

            case 10:
                Game.selectedAction = -1;
                // A value of -1 means unset, so repeated use keeps the first tick.
                if (Game.savedTick == -1) {
                    Game.savedTick = Game.currentTick();
                }
                break;

            case 11: {
                if (!Game.aimActive) break;
                // A unit already carrying flag 32768 counts as empty and cannot be marked again.
                boolean empty = Game.board[x][y] == null || Game.board[x][y].hasFlag(32768);
                if (!empty && (Game.board[x][y].hasFlag(8) || Game.board[x][y].unitKind == 1)) {
                    Game.board[x][y].addFlags(32768);
                    Game.playSound(79);
                    Game.selectedAction = -1;
                    break;
                }
                // A tap that marks nothing returns with the action still pending and the charge
                // unspent.
                return;
            }

            case 12: {
                Game.spawnEffect(Game.getScreenWidth() >> 1, Game.getScreenHeight() >> 1, 4132, 0, 0, 999999, 0, 0);
                for (int sy = 0; sy < GRID_HEIGHT; sy++) {
                    for (int sx = 0; sx < GRID_WIDTH; sx++) {
                        if (Game.board[sx][sy] != null && Game.board[sx][sy].hasFlag(128) && Game.board[sx][sy].hasFlag(16))
                            Game.hitCell(sx, sy, true, 1000, false);
                    }
                }
                Game.selectedAction = -1;
                break;
            }

            case 13: {
                Game.playSound(73);
                boolean hasHorse = false;
                for (int vy = 0; vy < GRID_HEIGHT; vy++) {
                    for (int vx = 0; vx < GRID_WIDTH; vx++) {
                        if (Game.board[vx][vy] != null && Game.board[vx][vy].hasFlag(8)) hasHorse = true;
                    }
                }
                if (hasHorse) {
                    Game.spawnEffect(Game.getScreenWidth() >> 1, Game.getScreenHeight() >> 1, 4130, 0, 0, 999999, 0, 0);
                    for (int vy = 0; vy < GRID_HEIGHT; vy++) {
                        for (int vx = 0; vx < GRID_WIDTH; vx++) {
                            if (Game.board[vx][vy] != null && Game.board[vx][vy].hasFlag(8)) {
                                if (Game.board[vx][vy].hasFlag(32768)) Game.board[vx][vy].removeFlags(32768);
                                Game.hitCell(vx, vy, true, 1200);
                            }
                        }
                    }
                    // With no flag-8 unit, the action stays pending and every slot of kind 13
                    // among the first four is disabled. The charge is still spent.
                    Game.selectedAction = -1;
                } else {
                    for (int lane = 0; lane < 4; lane++) {
                        if (Game.lanes[lane] == 13) Game.laneEnabled[lane] = false;
                    }
                }
                break;
            }
            case 14:
                Game.spawnEffect(Game.getScreenWidth() >> 1, Game.getScreenHeight(), 4131, 1, 0, 1500000, 0, 0);
                Game.isBossStage = true;
                Game.selectedAction = -1;
                break;
        }

        // Each resolved tap spends one charge. Resetting heldIndex to -1 keeps a later call from
        // spending it again. Charges have no lower bound here.
        if (Game.heldIndex >= 0) {
            int charges = Game.itemCounts[Game.heldIndex];
            charges--;
            Game.itemCounts[Game.heldIndex] = charges;
            Game.heldIndex = -1;
        }
        Game.lastTab = -1;
        Game.pendingCount = 0;
    }

    /**
     * Adds 5 to the value of each unit with flag 512, capped at 99. For example, 97 becomes 99,
     * not 102. Units without flag 1 also return to their idle pose.
     */
    static void advanceGrowth() {
        for (int iy = 0; iy < GRID_HEIGHT; iy++) {
            for (int ix = 0; ix < GRID_WIDTH; ix++) {
                if (Game.board[ix][iy] != null && Game.board[ix][iy].hasFlag(512)) {
                    Game.board[ix][iy].value += 5;
                    if (Game.board[ix][iy].value > 99) Game.board[ix][iy].value = 99;
                    if (!Game.board[ix][iy].hasFlag(1)) {
                        Game.board[ix][iy].setIdlePose(false);
                    }
                }
            }
        }
    }

    /**
     * Frame-driven processing that settles the board after a move.
     */
    static final int SCREEN_INTRO           = 1;
    static final int SCREEN_PLAY            = 2;

    static final int NUM_GOALS                                          = 3;

    // Board size; rows below FIRST_SPAWN_ROW are not part of the visible play field.
    static final int GRID_WIDTH                                         = 8;
    /**
     * Visible rows are 10 to 19 and are drawn at (row - FIRST_SPAWN_ROW) * cellHeight.
     */
    static final int GRID_HEIGHT                                        = 20;
    static final int FIRST_SPAWN_ROW                                    = 10;

    // Bonus properties.
    static final int BONUS_GOAL                                         = 1;  
    static final int BONUS_COUNT                                        = 2;
    /**
     * goals holds NUM_GOALS * NUM_BONUS_PROP entries, one triple per slot: type, then target at
     * BONUS_GOAL, then progress at BONUS_COUNT.
     */
    static final int NUM_BONUS_PROP                                     = 3;

        // Bonuses available.
        static final int BONUS_DESTROY_YELLOW_100                       = 0;
        /**
         * These values are goal slot types stored at goals[slot * NUM_BONUS_PROP].
         */
        static final int BONUS_MATCH_XTAL_1                             = 1;
        static final int BONUS_MATCH_XTAL_2                             = 2;
        static final int BONUS_MATCH_XTAL_3                             = 3;
        static final int BONUS_ELIMINATE_XTALS                          = 4;
        static final int BONUS_ELIMINATE_XTALS_1                        = 5;
        static final int BONUS_ELIMINATE_XTALS_2                        = 6;
        static final int BONUS_ELIMINATE_XTALS_3                        = 7;
        static final int BONUS_COLLECT_ANCIENTS                         = 8;
        static final int BONUS_FREE_ANCIENTS                            = 9;
        static final int BONUS_SOMETHING_COOL                           = 10;
        static final int BONUS_BURNING_VENGEANCE                        = 11;
        static final int BONUS_AVALANCHE                                = 12;

    static final int ROUND_END1                                         = 1;
    
    /**
     * BB_ values index counters.
     */
    static final int BB_GEMS_COLLECTED                                  = 0;
    static final int BB_BLOCKS_REMOVED                                  = 1;
    static final int BB_RECT_REMOVED                                    = 2;
    static final int BB_STAR_REMOVED                                    = 3;
    static final int BB_COMBINE_ALL                                     = 4;
    static final int BB_BURNING_VENGEANCE                               = 5;
    static final int BB_CLEAR_YELLOW                                    = 6;
    static final int BB_AVALANCHE                                       = 7;
    static final int BB_SOMETHING_COOL                                  = 8;

    /**
     * Indexes into moveData for the current swap. SWAP_COMBO_TYPE 0 marks a swap without a combo.
     */
    static final int SWAP_ITEM1_COL = 0;
    static final int SWAP_ITEM1_ROW = 1;
    static final int SWAP_ITEM2_COL = 2;
    static final int SWAP_ITEM2_ROW = 3;
    static final int SWAP_TIME_LEFT = 4;
    static final int SWAP_COMBO_TYPE = 5;

    /* ************************************** */
    /* Gameplay update frame
    /* ************************************** */
    
    static void updateBoard() {
        // Runs once per frame and advances timers by frameDelta. The steps run in order: swap,
        // cell timers, phase pass, settle, combinations, end-of-move effects and sounds. Each step
        // reads the state the one before it left.
        int prevScore = score;
        
        if (currentScreen == SCREEN_PLAY) {
            topSprite.update(frameDelta);
            if (frames[25] != null) {
                bottomSprite.update(frameDelta);
            }
        }
        
        // This runs every frame before any swap handling. It resets phases 4 and 5 to 0 and sets
        // animation 1 on idle kind 12 pieces.
        for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
            for (int j = 0; j < GRID_WIDTH; j++) {
                if (board[j][i] != null) {
                    if (board[j][i].unitKind == 12 && board[j][i].isIdle()) {
                        board[j][i].animation = 1;
                        board[j][i].holdFrames = -1;
                    }
                    if (board[j][i].phase == 4 || board[j][i].phase == 5) {
                        board[j][i].phase = 0;
                    }
                }
            }
        }
                                  
        // The check is requested only when score is strictly above goldTier1.
        if ((score > goldTier1) && (scriptId >= 0) && (waitMode == 12)) {
            needsCheck = true;
        }
        
        setLevelTier(score);

        // Detect end of round.
        if (roundEnding && (scriptId == -1)) {
            roundEnding = false;
            roundOver = true;
            roundPhase = ROUND_END1;
        }

        // *************************************************************************
        // Swap tiles with other tiles or with wilds 
        // *************************************************************************
        if (moveData[SWAP_TIME_LEFT] > 0) {
            int col1 = moveData[SWAP_ITEM1_COL];
            int col2 = moveData[SWAP_ITEM2_COL];
            int row1 = moveData[SWAP_ITEM1_ROW];
            int row2 = moveData[SWAP_ITEM2_ROW];
            
            // The time is subtracted before countdown is read, so the first frame of a swap
            // already shows the swap partly advanced.
            moveData[SWAP_TIME_LEFT] -= frameDelta;
            int countdown = moveData[SWAP_TIME_LEFT];
            if ((board[col1][row1] != null) && (board[col2][row2] != null)) {
                if (countdown <= swapDuration) {
                    // While countdown is at most swapDuration the offset shrinks to zero as
                    // countdown runs out. Above that it grows with returnDuration - countdown. offsetX
                    // carries the column difference and offsetY the row difference. Example:
                    // cellWidth 40, swapDuration 200, a one-column swap at countdown 50 gives
                    // 1*40*50/200 = 10.
                    board[col1][row1].offsetX = (col2 - col1) * cellWidth * (countdown) / swapDuration;
                    board[col2][row2].offsetX = (col1 - col2) * cellWidth * (countdown) / swapDuration;
                    board[col1][row1].offsetY = (row2 - row1) * cellWidth * (countdown) / swapDuration;
                    board[col2][row2].offsetY = (row1 - row2) * cellWidth * (countdown) / swapDuration;
                } else {
                    board[col1][row1].offsetX = (col2 - col1) * cellWidth * (returnDuration - countdown) / swapDuration;
                    board[col2][row2].offsetX = (col1 - col2) * cellWidth * (returnDuration - countdown) / swapDuration;
                    board[col1][row1].offsetY = (row2 - row1) * cellWidth * (returnDuration - countdown) / swapDuration;
                    board[col2][row2].offsetY = (row1 - row2) * cellWidth * (returnDuration - countdown) / swapDuration;
                }
            }
            if (moveData[SWAP_TIME_LEFT] <= 0) {
                if (board[col1][row1] != null) {
                    // Phase 4 set here lasts only until the next frame. The scan at the top of
                    // updateBoard turns phases 4 and 5 back into 0.
                    board[col1][row1].phase = 4; 
                    board[col1][row1].offsetX = 0;
                    board[col1][row1].offsetY = 0;
                }
                
                if (board[col2][row2] != null) {
                    board[col2][row2].phase = 4; 
                    board[col2][row2].offsetX = 0;
                    board[col2][row2].offsetY = 0;
                }
                
                // A valid swap
                if (moveData[SWAP_COMBO_TYPE] != 0) {
                    spreadFromCell(col1, row1, spreadStep);
                    spreadFromCell(col2, row2, spreadStep);
                    
                    // Flag 32768 is cleared both before and after strike(), so neither swapped
                    // cell keeps it after a valid swap, even if strike() sets it again.
                    board[col1][row1].removeFlags(32768);
                    board[col2][row2].removeFlags(32768);
                    
                    board[col1][row1].strike();
                    board[col2][row2].strike();
                    
                    if (board[col1][row1].hasFlag(32768)) {
                        board[col1][row1].removeFlags(32768);
                    }

                    if (board[col2][row2].hasFlag(32768)) {
                        board[col2][row2].removeFlags(32768);
                    }

                    // Award the score
                    int points;
                    // Score comes from both cells' hitCounter results. The label sits at their
                    // midpoint: row1 + row2 - 20 removes FIRST_SPAWN_ROW once for each row.
                    // Example: rows 12 and 13 give (25 - 20) * cellHeight >> 1, so 2.5 cell
                    // heights plus half a cell.
                    points = hitCounter(col1, row1, 0) + hitCounter(col2, row2, 0);

                    // Add final score to the player
                    score += points;
                        
                    // Show the points between the two swapped cells
                    placeDigitSprites(points, boardLeft + ((col1 + col2) * cellWidth >> 1) + (cellWidth >> 1), 
                                boardTop + ((row1 + row2 - 20) * cellHeight >> 1) + (cellHeight >> 1), 250, 5);
                    
                    spreadSelection(col1, row1);
                    spreadSelection(col2, row2);
                } else if (!hasMatches()) {
                    playSound(45);
                }
                
                // A valid wild combination.
                switch (moveData[SWAP_COMBO_TYPE]) {
                    case 1: {
                        // The combo type comes from the first cell. If that cell yields -1, the
                        // second cell is used.
                        int comboType = getObjectId(col1, row1);
                        
                        if (comboType == -1) {
                            comboType = getObjectId(col2, row2);
                        }

                        if (board[col1][row1] != null) {
                            if (board[col1][row1].unitKind == 5) {
                                spawnEffect(boardLeft + col1 * cellWidth + (cellWidth >> 1), boardTop + (row1 - FIRST_SPAWN_ROW) * 
                                            cellHeight + (cellWidth >> 1), 4115, 19, 0, 999999, 0, 0);
                            }
                        }
                        if (board[col2][row2] != null) {
                            if (board[col2][row2].unitKind == 5) {
                                spawnEffect(boardLeft + col2 * cellWidth + (cellWidth >> 1), boardTop + (row2 - FIRST_SPAWN_ROW) * 
                                            cellHeight + (cellWidth >> 1), 4115, 19, 0, 999999, 0, 0);
                            }
                        }

                        counters[BB_RECT_REMOVED]++;
                        
                        for (int i = 0; i < NUM_GOALS; i++) {
                            // The goal slot type sits at goals[i * 3], its target at +1 and its
                            // progress at +2. The sound plays when BB_BLOCKS_REMOVED equals this
                            // slot's target, and sleep then blocks the thread running the update
                            // for 500 ms.
                            if ((goals[i * NUM_BONUS_PROP] == BONUS_ELIMINATE_XTALS_2) && (counters[BB_RECT_REMOVED] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
                                playSound(58);
                                
                                try {
                                    Thread.sleep(500);
                                } catch(Exception e) {}
                            }
                        }
                        
                        if (comboType >= 0) {
                            removePieceType(comboType);
                        }
                        
                        break;
                    }
                    case 2: {
                        int tempX = boardLeft + col1 * cellWidth + (cellWidth >> 1);
                        int tempY = boardTop + (row1 - FIRST_SPAWN_ROW) * cellHeight + (cellWidth >> 1);
                        spawnEffect(tempX, tempY, 4110, 1, 0, 999999, 0, 0);
                        spawnEffect(tempX, tempY, 4110, 0, 0, 999999, 0, 0);
                        counters[BB_STAR_REMOVED]++;
                        // A case 2 combo counts as two gems collected.
                        counters[BB_GEMS_COLLECTED] += 2;
                        playSound(19);
                        
                        flashColumn(col1, row1, false, 0);
                        flashRow(col1, row1, false, 0);
                        
                        for (int i = 0; i < NUM_GOALS; i++) {
                            if ((goals[i * NUM_BONUS_PROP] == BONUS_ELIMINATE_XTALS_3) && (counters[BB_STAR_REMOVED] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
                                playSound(58);
                                
                                try {
                                    Thread.sleep(500);
                                } catch(Exception e) {}
                            }
                        }
                        
                        break;
                    }
                    case 3: {
                        int tempX = boardLeft + col1 * cellWidth + (cellWidth >> 1);
                        int tempY = boardTop + (row1 - FIRST_SPAWN_ROW) * cellHeight + (cellHeight >> 1);
                        int comboType = getObjectId(col1, row1);

                        if (comboType >= 0) {
                            spawnEffect(tempX, tempY, 4109, 2, 1, 999999, 0, 0);
                            spawnEffect(tempX, tempY, comboType + 65535, 0, 0, 999999, 0, 0);
                        }

                        spawnEffect(tempX - cellWidth, tempY, 4110, 0, 0, 999999, 0, 50, 0, 19);
                        spawnEffect(tempX, tempY, 4110, 0, 0, 999999, 0, 0);
                        spawnEffect(tempX + cellWidth, tempY, 4110, 0, 0, 999999, 0, 50);

                        spawnEffect(tempX, tempY - cellHeight, 4110, 1, 0, 999999, 0, 550, 0, 19);
                        spawnEffect(tempX, tempY, 4110, 1, 0, 999999, 0, 500);
                        spawnEffect(tempX, tempY + cellHeight, 4110, 1, 0, 999999, 0, 550);
                        counters[BB_COMBINE_ALL]++;
                        counters[BB_GEMS_COLLECTED]++;
                        // In this case BB_BLOCKS_REMOVED rises before the goal loop below, so that
                        // loop already sees the new count.
                        counters[BB_BLOCKS_REMOVED]++;
                        
                        // The columns flash at 0 and 50 ms and the rows at 500 and 550 ms, so the
                        // horizontal sweep follows the vertical one.
                        flashColumn(col1 - 1, row1, false, 0);
                        flashColumn(col1, row1, false, 50);
                        flashColumn(col1 + 1, row1, false, 0);

                        flashRow(col1, row1 - 1,false, 500);
                        flashRow(col1, row1, false, 550);
                        flashRow(col1, row1 + 1,false, 500);
                                                
                        for (int i = 0; i < NUM_GOALS; i++) {
                            if ((goals[i * NUM_BONUS_PROP] == BONUS_COLLECT_ANCIENTS) && (counters[BB_COMBINE_ALL] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
                                playSound(58);
                                
                                try {
                                    Thread.sleep(500);
                                } catch(Exception e) {}
                            }
                        }
                        
                        break;
                    }
                    case 4: {
                        counters[BB_CLEAR_YELLOW]++;
                        counters[BB_BLOCKS_REMOVED] += 2;
                        
                        int left = col1 - 2;
                        int right = col1 + 2;
                        int top = row1 - 2;
                        int bottom = row1 + 2;
                        
                        clearVisited();
                        
                        // The 5x5 square runs from col1 - 2 to col1 + 2. Near an edge these
                        // coordinates go past the board and reach hitCell as they are.
                        for (int i = left; i <= right; i++) {
                            for (int j = top; j <= bottom; j++) {
                                hitCell(i, j, false, GameUnit.defaultDelay);
                            }
                        }
                        
                        spawnEffect(boardLeft + col1 * cellWidth + (cellWidth >> 1), boardTop + (row1 - FIRST_SPAWN_ROW) * cellHeight + (cellWidth >> 1),
                                    4109, 1, 0, 999999, 0, 0, 0, 19);
                        
                        // Both swapped cells get flag 16384 and phase 4. Phase 4 becomes 0 on the
                        // next frame, and the fire pass further down only strikes flagged pieces
                        // at phase 0. That makes them explode after the first frame in which the
                        // queue is idle.
                        board[col1][row1].stage = 1;
                        board[col1][row1].phase = 4;
                        board[col1][row1].updatePose(true);
                        board[col1][row1].addFlags(16384);
                        board[col1][row1].timeout = 1000;
                        
                        board[col2][row2].stage = 1;
                        board[col2][row2].phase = 4;
                        board[col2][row2].updatePose(true);
                        board[col2][row2].addFlags(16384);
                        board[col2][row2].timeout = 1000;
                        
                        for (int i = 0; i < NUM_GOALS; i++) {
                            if ((goals[i * NUM_BONUS_PROP] == BONUS_SOMETHING_COOL) && (counters[BB_CLEAR_YELLOW] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
                                playSound(58);
                                
                                try {
                                    Thread.sleep(500);
                                } catch(Exception e) {}
                            }
                        }
                        break;
                    }
                    case 5: {
                        int comboType = getObjectId(col1, row1);
                        
                        if (comboType == -1) {
                            comboType = getObjectId(col2, row2);
                        }

                        counters[BB_AVALANCHE]++;

                        if (board[col1][row1] != null) {
                            if (board[col1][row1].unitKind == 5) {
                                spawnEffect(boardLeft + col1 * cellWidth + (cellWidth >> 1), boardTop + (row1 - FIRST_SPAWN_ROW) * 
                                            cellHeight + (cellWidth >> 1), 4115, 20, 0, 999999, 0, 0);
                            }
                        }
                        if (board[col2][row2] != null) {
                            if (board[col2][row2].unitKind == 5) {
                                spawnEffect(boardLeft + col2 * cellWidth + (cellWidth >> 1), boardTop + (row2 - FIRST_SPAWN_ROW) * 
                                            cellHeight + (cellWidth >> 1), 4115, 20, 0, 999999, 0, 0);
                            }
                        }

                        for (int i = 0; i < NUM_GOALS; i++) {
                            if ((goals[i * NUM_BONUS_PROP] == BONUS_BURNING_VENGEANCE) && (counters[BB_AVALANCHE] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
                                playSound(58);

                                try {
                                    Thread.sleep(500);
                                } catch(Exception e) {}
                            }
                        }

                        if (comboType >= 0) {
                            playSound(87);

                            // Flash every piece of the combo type, then every piece of its paired type.
                            for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                                for (int j = 0; j < GRID_WIDTH; j++) {
                                    if (board[j][i] != null && board[j][i].typeId == comboType) {
                                        spawnEffect(boardLeft + j * cellWidth + (cellWidth >> 1), boardTop + (i - FIRST_SPAWN_ROW) * 
                                                    cellHeight + (cellWidth >> 1), 4115, 16, 0, 999999, 0, 
                                                    (j + i - FIRST_SPAWN_ROW) * stepDelay);
                                        // The delay grows along anti-diagonals: visible row plus
                                        // column, times stepDelay. Example: stepDelay 30, column
                                        // 2, row 12 gives (2 + 2) * 30 = 120.
                                        hitCell(j, i, true, (j + i - FIRST_SPAWN_ROW) * stepDelay);
                                        board[j][i].setRunPose(true);
                                    }
                                }
                            }

                            int pairedType = nextPieceType(comboType);

                            for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                                for (int j = 0; j < GRID_WIDTH; j++) {
                                    if (board[j][i] != null && board[j][i].typeId == pairedType) {
                                        spawnEffect(boardLeft + j * cellWidth + (cellWidth >> 1), boardTop + (i - FIRST_SPAWN_ROW) * 
                                                    cellHeight + (cellWidth >> 1), 4115, 16, 0, 999999, 0, 
                                                    (j + i - FIRST_SPAWN_ROW + 20) * stepDelay);
                                        board[j][i].setRunPose(true);
                                        hitCell(j, i, true, (j + i - FIRST_SPAWN_ROW + 20) * stepDelay);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 6: {
                        int comboType = getObjectId(col1, row1);
                        
                        if (comboType == -1) {
                            comboType = getObjectId(col2, row2);
                        }

                        if (board[col1][row1] != null) {
                            if (board[col1][row1].unitKind == 5) {
                                spawnEffect(boardLeft + col1 * cellWidth + (cellWidth >> 1), boardTop + (row1 - FIRST_SPAWN_ROW) * 
                                            cellHeight + (cellWidth >> 1), 4115, 20, 0, 999999, 0, 0);
                            }
                        }
                        if (board[col2][row2] != null) {
                            if (board[col2][row2].unitKind == 5) {
                                spawnEffect(boardLeft + col2 * cellWidth + (cellWidth >> 1), boardTop + (row2 - FIRST_SPAWN_ROW) * 
                                            cellHeight + (cellWidth >> 1), 4115, 20, 0, 999999, 0, 0);
                            }
                        }

                        if (comboType == -1) comboType = nextPieceType(-1);
                        if (comboType >= 0) {
                            counters[BB_BURNING_VENGEANCE]++;

                            // Do the counters
                            counters[BB_RECT_REMOVED]++;

                            for (int i = 0; i < NUM_GOALS; i++) {
                                if ((goals[i * NUM_BONUS_PROP] == BONUS_FREE_ANCIENTS) && (counters[BB_BURNING_VENGEANCE] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
                                    playSound(58);

                                    try {
                                        Thread.sleep(500);
                                    } catch(Exception e) {}
                                }
                            }
                        
                            int targetId = comboType;

                            if (comboType == -1) {
                                targetId = nextPieceType(comboType);
                            }

                            playSound(87);

                            // Traverse the grid and mark every piece of the target type for merging
                            for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                                for (int j = 0; j < GRID_WIDTH; j++) {
                                    if (board[j][i] != null) {
                                        if (board[j][i].typeId == targetId) {
                                            if (board[j][i].unitKind != 1) {
                                                board[j][i].startAnimation(0 + board[j][i].typeId, 0, true);
                                            } else {
                                                // In endless mode kind 1 pieces feed deferredScore at
                                                // value * 1000 instead of going through addScore.
                                                if (endless) {
                                                    deferredScore += (board[j][i].value * 1000);
                                                } else {
                                                    addScore(board[j][i].value, false, 300);
                                                }
                                            }

                                            board[j][i].setRunPose(true);
                                        
                                            if (randomInt(0, 2) == 0) {
                                                board[j][i].unitKind = 3;
                                            } else {
                                                board[j][i].unitKind = 2;
                                            }
                                            
                                            // Phase 10 hands the piece to the timed sequence
                                            // further down. When its staggered timeout runs out it
                                            // moves to phase 2 with 2000, then strikes and
                                            // activates. flags is zeroed before 38 is added, so
                                            // only those bits remain.
                                            board[j][i].phase = 10;
                                            board[j][i].flags = 0;
                                            board[j][i].effect = null;
                                            board[j][i].addFlags(38);
                                            board[j][i].stage = 1;
                                            board[j][i].timeout = (i + j - FIRST_SPAWN_ROW) * stepDelay;
                                            spawnEffect(boardLeft + j * cellWidth + (cellWidth >> 1), boardTop + (i - FIRST_SPAWN_ROW) * 
                                                        cellHeight + (cellWidth >> 1), 4115, 16, 0, 
                                                        999999, 0, (i + j - FIRST_SPAWN_ROW) * stepDelay);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 7: {
                        counters[BB_SOMETHING_COOL]++;
                        
                        for (int i = 0; i < NUM_GOALS; i++) {
                            if ((goals[i * NUM_BONUS_PROP] == BONUS_AVALANCHE) && (counters[BB_SOMETHING_COOL] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
                                playSound(58);
                            }
                        }               
                                    
                        playSound(21);
                                    
                        for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                            for (int j = 0; j < GRID_WIDTH; j++) {
                                if (board[j][i] != null) {
                                    if (board[j][i].typeId >= 0) {
                                        hitCell(j, i, true, (i - FIRST_SPAWN_ROW + j) * 50);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                
                if ((moveData[SWAP_COMBO_TYPE] != 0) && (scriptId >= 0)) {
                    // A valid combo with a pending column marks the board dirty, so the settle and
                    // combination passes run.
                    boardDirty = true;
                }
            }
        }

        // Detect cell effects countdown and issue effects when they expire
        for (int i = 0; i < GRID_WIDTH; i++) {
            for (int j = 0; j < FIRST_SPAWN_ROW; j++) {
                // pendingHits, cellSprites and hitPoints use hidden-row index j. The board cell they
                // match is row j + FIRST_SPAWN_ROW.
                if (pendingHits[i][j] != 0) {
                    pendingHits[i][j] -= frameDelta;

                    if (pendingHits[i][j] <= 0) {
                        // Clamping to 0 keeps the != 0 check from handling this timer again.
                        pendingHits[i][j] = 0;
                        hitCounter(i, j + FIRST_SPAWN_ROW, 0);
                                        
                        // Add final score to the player
                        int points = board[i][j + FIRST_SPAWN_ROW] != null ? board[i][j + FIRST_SPAWN_ROW].extraB : 0;
                        score += points;
                        if (points != 0) board[i][j + FIRST_SPAWN_ROW].extraB = 0;
                    }
                }

                if (cellSprites[i][j] != null) {
                    cellSprites[i][j].update(frameDelta);
                    if (cellSprites[i][j].isFinished() && (hitPoints[i][j] > 0)) {
                        // The effect fires with the count minus one, and only while the count is
                        // positive.
                        cellSprites[i][j].setAnimation(0 + hitPoints[i][j] - 1, -1);
                    }
                }
            }
        }

        // The phase pass covers hidden rows as well as visible ones.
        if (currentScreen > SCREEN_INTRO) {
            for (int i = 0; i < GRID_HEIGHT; i++) {
                for (int j = 0; j < GRID_WIDTH; j++) {
                    if ((board[j][i] != null) && (board[j][i].phase == 10)) {
                        board[j][i].timeout -= frameDelta;
                        if (board[j][i].timeout <= 0) {
                            board[j][i].setRunPose(true);
                            // After phase 10 expires the piece waits 2000 in phase 2 before it
                            // strikes.
                            board[j][i].timeout = 2000;
                            board[j][i].phase = 2;
                        }
                    } else if ((board[j][i] != null) && (board[j][i].phase == 2)) {
                        board[j][i].timeout -= frameDelta;
                        if (board[j][i].timeout <= 0) {
                            spreadSelection(j, i);         
                            spreadFromCell(j, i, spreadStep);           
                            board[j][i].strike();
                            activateCell(j, i);
                        
                            // Add final score to the player
                            score += board[j][i].extraA;
                            board[j][i].extraA = 0;
                                    
                            // Kind 6 pieces play sound 36 when they strike, except after a case 2
                            // combo.
                            if ((board[j][i].unitKind == 6) && (moveData[SWAP_COMBO_TYPE] != 2)) {
                                playSound(36);
                            }
                        }
                    } else if ((board[j][i] != null) && (board[j][i].phase == 11)) {
                        board[j][i].phase = 4;
                    } else if ((board[j][i] != null) && (board[j][i].phase == 3)) {
                        board[j][i].timeout -= frameDelta;
                        if (board[j][i].timeout <= 0) {
                            if (board[j][i].stage <= 0) {
                                // Phase -1 is written before the slot is cleared. needsSettle then
                                // makes the next settle pass fill the gap.
                                board[j][i].phase = -1;
                                board[j][i] = null;
                                needsSettle = true;
                            } else {
                                board[j][i].phase = 4;
                            }
                        }
                    }
                    
                    // 0x40000 and 262144 are the same bit, so the flag tested is the one cleared.
                    if ((board[j][i] != null) && ((board[j][i].flags & 0x40000) != 0) && (board[j][i].phase == 0)) {
                        board[j][i].phase = 4;
                        board[j][i].removeFlags(262144);
                    }
                    
                    if (board[j][i] != null) {
                        board[j][i].updatePhysics();
                    }
                }
            }
        }   

        // Identify movement vs fixed state.
        idleNow = !allSettled();
        if (isBoardDirty()) {
            needsSettle = true;
        }
                        
        // Advance stuff until the board is stabilized.
        if ((needsSettle && (currentScreen >= SCREEN_PLAY) && allSettled()) || (isBoardDirty())) {
            // Settle the columns until nothing moves any more.
            int movement;
            // multiplier restarts at zero for each settle.
            multiplier = 0;
            movement = 1;
            
            // Each pass settles every column with false and then with true. The loop repeats until
            // a full pass reports no movement, so it ends only once settleColumn returns false for
            // all columns.
            while (movement != 0) {
                movement = 0;
                for (int i = 0; i < GRID_WIDTH; i++) {
                    if (settleColumn(i, false)) {
                        movement++;
                    }
                }
                        
                for (int i = 0; i < GRID_WIDTH; i++) {
                    if (settleColumn(i, true)) {
                        movement++;
                    }
                }
            }
            needsSettle = false;
        }
        
        // Check if combinations must be scheduled or not.
        if (isBoardDirty()) {
            boolean matchesFound;
            
            // matchesFound takes the result of hasMatches(). Every later step in this block is
            // skipped while it is true.
            if (matchesFound = hasMatches()) {
                flushMarks();
            }
            
            // scratch is allocated on first use and then reused.
            if (scratch == null) {
                scratch = new int[GRID_WIDTH][GRID_HEIGHT];
            }
            
            // Release a decor that has a kind 15 piece right on top of it.
            for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                for (int j = 0; j < GRID_WIDTH; j++) {
                    if ((board[j][i] != null) && (board[j][i].unitKind == 15) && board[j][i].phase != 3) {
                        if (i + 1 < GRID_HEIGHT && board[j][i + 1] != null && board[j][i + 1].unitKind == 12) {
                            board[j][i].strike();
                            
                            board[j][i + 1].animation = 1;
                            board[j][i + 1].holdFrames = 1;
                            board[j][i + 1].frame = 0;
                            // Each release adds a fixed 10000, shown at the released cell.
                            score += 10000;
                            
                            placeDigitSprites(10000, boardLeft + (j * cellWidth) + (cellWidth >> 1), 
                                              boardTop + (i - FIRST_SPAWN_ROW) * cellHeight + (cellHeight >> 1),
                                              0, 0);
                            
                            playSound(24);
                            
                            bonusCounter++;
                            
                            for (int m = 0; m < NUM_GOALS; m++) {
                                if ((goals[m * NUM_BONUS_PROP] == BONUS_DESTROY_YELLOW_100) && (bonusCounter == goals[m * NUM_BONUS_PROP + BONUS_GOAL])) {
                                    playSound(58);
                                    
                                    try {
                                        Thread.sleep(500);
                                    } catch(Exception e) {}
                                }
                            }
                        }
                    }
                }
            }

            if (hasTargets) {
                remainingCells = 0;
                
                for (int i = 0; i < GRID_WIDTH; i++) {
                    for (int j = 0; j < FIRST_SPAWN_ROW; j++) {
                        if (hitPoints[i][j] > 0) {
                            remainingCells++;
                        }
                    }
                }
                
                if (remainingCells == 0 && roundOver == false && canProceed()) {
                    roundEnding = true;
                    playSound(58);
                }
            }
            
            // goals[0] < 0 means the first slot is unused and the goal refresh is skipped
            // entirely.
            if (goals[0] >= 0) {
                for (int m = 0; m < NUM_GOALS; m++) {
                    switch (goals[m * NUM_BONUS_PROP]) {
                        case BONUS_DESTROY_YELLOW_100: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = bonusCounter; break;
                        // Each goal type reads its own counter. Some counters are named
                        // differently from the goal types that read them, such as
                        // BONUS_SOMETHING_COOL reading BB_CLEAR_YELLOW.
                        case BONUS_MATCH_XTAL_1: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = killCounts[tierIndex[0]]; break;
                        case BONUS_MATCH_XTAL_2: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = killCounts[tierIndex[1]]; break;
                        case BONUS_MATCH_XTAL_3: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = killCounts[tierIndex[2]]; break;
                        case BONUS_ELIMINATE_XTALS: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_GEMS_COLLECTED]; break;
                        case BONUS_ELIMINATE_XTALS_1: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_BLOCKS_REMOVED]; break;
                        case BONUS_ELIMINATE_XTALS_2: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_RECT_REMOVED]; break;
                        case BONUS_ELIMINATE_XTALS_3: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_STAR_REMOVED]; break;
                        case BONUS_COLLECT_ANCIENTS: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_COMBINE_ALL]; break;
                        case BONUS_FREE_ANCIENTS: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_BURNING_VENGEANCE]; break;
                        case BONUS_SOMETHING_COOL: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_CLEAR_YELLOW]; break;
                        case BONUS_BURNING_VENGEANCE: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_AVALANCHE]; break;
                        case BONUS_AVALANCHE: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_SOMETHING_COOL]; break;
                    }
                    
                    if (goals[m * NUM_BONUS_PROP + BONUS_COUNT] > goals[m * NUM_BONUS_PROP + BONUS_GOAL]) {
                        // Progress is clamped to the target, so a slot never reports more than it
                        // needs.
                        goals[m * NUM_BONUS_PROP + BONUS_COUNT] = goals[m * NUM_BONUS_PROP + BONUS_GOAL];
                    }
                }
                
                boolean goalsMet = true;
                for (int m = 0; m < NUM_GOALS; m++) {
                    // A negative slot type marks an unused slot. Every used slot must reach its
                    // target before the round can end.
                    if ((goals[m * NUM_BONUS_PROP] >= 0) && (goals[m * NUM_BONUS_PROP + BONUS_COUNT] < goals[m * NUM_BONUS_PROP + BONUS_GOAL])) {
                        goalsMet = false;
                    }
                }
                
                if (canProceed() == false) {
                    goalsMet = false;
                }
                
                if (goalsMet == true) {
                    roundEnding = true;
                }
            }
            
            boolean bombCondition = false;
            
            // Fire the scheduled pieces that are at rest.
            if (matchesFound == false && canRaise(false)) {
                for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                    for (int j = 0; j < GRID_WIDTH; j++) {
                        if ((board[j][i] != null) && board[j][i].hasFlag(16384)) {
                            if (board[j][i].phase == 0) {
                                bombCondition = true;

                                spreadSelection(j, i);
                                spreadFromCell(j, i, spreadStep);
                                board[j][i].strike();
                                activateCell(j, i);
                            }
                        }
                    }
                }
            }

            // Damage every unshielded piece resting on a kind 13 piece.
            if ((isBoardDirty()) && (!matchesFound) && (stageOne == false) && (bombCondition == false)) {
                stageOne = true;
                
                for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                    for (int j = 0; j < GRID_WIDTH; j++) {
                        // The kind 13 piece sits at row i + 1 under row i. Pieces with flag 1 are
                        // skipped.
                        if (i + 1 < GRID_HEIGHT && board[j][i] != null && board[j][i + 1] != null && (board[j][i + 1].unitKind == 13)) {
                            if (board[j][i].hasFlag(1) == false) {
                                board[j][i].applyDamage(999);
                            }
                        }
                    }
                }
            }

            // Swap type and variant of the flagged pieces.
            if ((isBoardDirty()) && (!matchesFound) && (stageTwo == false) && (stageOne == true) && (bombCondition == false)) {
                topSprite.setAnimation(0, 1);
                stageTwo = true;
                
                for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                                            
                    for (int j = 0; j < GRID_WIDTH; j++) {
                        if ((board[j][i] != null) && (board[j][i].hasFlag(256)) && (board[j][i].phase == 0)) {
                            int previousType = board[j][i].typeId;
                            board[j][i].typeId = board[j][i].variant;
                            board[j][i].variant = previousType;
                            // Phase 11 is turned into 4 by the phase pass on the next frame, which
                            // then resets to 0 the frame after.
                            board[j][i].phase = 11;
                            if (board[j][i].hasFlag(512)) {
                                board[j][i].startAnimation(20, 0, true);
                            } else {
                                board[j][i].startAnimation(0 + board[j][i].typeId, 0, true);
                                board[j][i].stepBackward();
                            }
                        }
                    }
                    
                }
            } 
        }
         
        // Once the board has settled, update goal progress and run the end-of-move effects.
        if (allSettled() && spellsDone == false) {
            for (int m = 0; m < NUM_GOALS; m++) {
                switch (goals[m * NUM_BONUS_PROP]) {
                    case BONUS_DESTROY_YELLOW_100: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = bonusCounter; break;
                    case BONUS_MATCH_XTAL_1: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = killCounts[tierIndex[0]]; break;
                    case BONUS_MATCH_XTAL_2: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = killCounts[tierIndex[1]]; break;
                    case BONUS_MATCH_XTAL_3: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = killCounts[tierIndex[2]]; break;
                    case BONUS_ELIMINATE_XTALS: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_GEMS_COLLECTED]; break;
                    case BONUS_ELIMINATE_XTALS_1: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_BLOCKS_REMOVED]; break;
                    case BONUS_ELIMINATE_XTALS_2: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_RECT_REMOVED]; break;
                    case BONUS_ELIMINATE_XTALS_3: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_STAR_REMOVED]; break;
                    case BONUS_COLLECT_ANCIENTS: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_COMBINE_ALL]; break;
                    case BONUS_FREE_ANCIENTS: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_BURNING_VENGEANCE]; break;
                    case BONUS_SOMETHING_COOL: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_CLEAR_YELLOW]; break;
                    case BONUS_BURNING_VENGEANCE: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_AVALANCHE]; break;
                    case BONUS_AVALANCHE: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = counters[BB_SOMETHING_COOL]; break;
                }
                                            
                if (goals[m * NUM_BONUS_PROP + BONUS_COUNT] > goals[m * NUM_BONUS_PROP + BONUS_GOAL]) {
                    goals[m * NUM_BONUS_PROP + BONUS_COUNT] = goals[m * NUM_BONUS_PROP + BONUS_GOAL];
                }
            }
            
            if (blocked == false && moveBudget <= 0) {
                if (markGrid == null) {
                    markGrid = new int[GRID_WIDTH][GRID_HEIGHT];
                }

                int seeds = 0;

                // -1: excluded, 1: seed, 3: shielded, 0: free.
                for (int i = 0; i < GRID_HEIGHT; i++) {
                    for (int j = 0; j < GRID_WIDTH; j++) {
                        int cellMark = 0;

                        if (i < FIRST_SPAWN_ROW) {
                            cellMark = -1;
                        } else  if (board[j][i] == null) {
                            cellMark = -1;
                        } else if (board[j][i].hasFlag(128)) {
                            cellMark = 1;
                            seeds++;
                        } else if (!board[j][i].hasFlag(2)) {
                            cellMark = -1;
                        } else if (board[j][i].unitKind == 15) {
                            cellMark = -1;
                        } else if (board[j][i].hasFlag(8)) {
                            cellMark = 3;
                        }
                        
                        markGrid[j][i] = cellMark;
                    }
                }

                if (seeds > 0) {
                    // seeds now counts candidates. Only cells marked 1 spread, so a new 2 never
                    // spreads further. A cell next to two seeds is counted once because it must
                    // still be 0.
                    seeds = 0;

                    // Mark the free direct neighbors of every seed.
                    for (int i = 0; i < GRID_HEIGHT; i++) {
                        for (int j = 0; j < GRID_WIDTH; j++) {
                            if (markGrid[j][i] == 1) {
                                if ((j + 1 < GRID_WIDTH) && (markGrid[j + 1][i] == 0)) {
                                    markGrid[j + 1][i] = 2;
                                    seeds++;
                                }
                                
                                if ((j - 1 >= 0) && (markGrid[j - 1][i] == 0)) {
                                    markGrid[j - 1][i] = 2;
                                    seeds++;
                                }

                                if ((i + 1 < GRID_HEIGHT) && (markGrid[j][i + 1] == 0)) {
                                    markGrid[j][i + 1] = 2; 
                                    seeds++;
                                }
                                
                                // Upward spread stops at FIRST_SPAWN_ROW, so no candidate is taken
                                // from the hidden rows.
                                if ((i - 1 >= FIRST_SPAWN_ROW) && (markGrid[j][i - 1] == 0)) {
                                    markGrid[j][i - 1] = 2;
                                    seeds++;
                                }
                            }
                        }
                    }
                }

                // Without free neighbors, fall back to the shielded ones.
                if (seeds == 0) {
                    for (int i = 0; i < GRID_HEIGHT; i++) {
                        for (int j = 0; j < GRID_WIDTH; j++) {
                            if (markGrid[j][i] == 1) {
                                if ((j + 1 < GRID_WIDTH) && (markGrid[j + 1][i] == 3)) {
                                    markGrid[j + 1][i] = 2;
                                    seeds++;
                                }
                                
                                if ((j - 1 >= 0) && (markGrid[j - 1][i] == 3)) {
                                    markGrid[j - 1][i] = 2;
                                    seeds++;
                                }

                                if ((i + 1 < GRID_HEIGHT) && (markGrid[j][i + 1] == 3)) {
                                    markGrid[j][i + 1] = 2; 
                                    seeds++;
                                }
                                
                                if ((i - 1 >= FIRST_SPAWN_ROW) && (markGrid[j][i - 1] == 3)) {
                                    markGrid[j][i - 1] = 2;
                                    seeds++;
                                }
                            }
                        }
                    }
                }

                // Convert one of the marked cells, picked at random.
                if (seeds > 0) {
                    int choice = randomInt(0, seeds);
                    int candidate = 0;
        
                    // Candidates are numbered in row-major order, and the one whose number equals
                    // choice becomes a kind 7 piece with typeId -1.
                    for (int row = 0; row < GRID_HEIGHT; row++) {
                        for (int col = 0; col < GRID_WIDTH; col++) {
                            if (markGrid[col][row] == 2) {
                                if (choice == candidate) {
                                    board[col][row].unitKind = 7;
                                    board[col][row].typeId = -1;
                                    board[col][row].flags = 0;
                                    board[col][row].value = 0;
                                    board[col][row].stage = 1;
                                    board[col][row].addFlags(1201);
                                    board[col][row].startAnimation(13, 8, true);
                                    playSound(29);
                                }
                                candidate++;
                            }
                        }
                    }
                }
            }
            
            // While moveBudget is positive no conversion happens, and each settled move takes one
            // off it.
            if (moveBudget > 0) {
                moveBudget--;
                for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                    for (int j = 0; j < GRID_WIDTH; j++) {
                        if (board[j][i] != null) {
                            if (board[j][i].hasFlag(128) && (!board[j][i].hasFlag(16))) {
                                board[j][i].updatePose(true);
                            }
                        }
                    }
                }
            }
            // blocked suppresses the conversion for a single settled move only.
            blocked = false;
            
            // Check end of game conditions.
            if (goals[0] >= 0) {
                boolean goalsMet = true;
                
                for (int m = 0; m < NUM_GOALS; m++) {
                    if ((goals[m * NUM_BONUS_PROP] >= 0) && (goals[m * NUM_BONUS_PROP + BONUS_COUNT] < goals[m * NUM_BONUS_PROP + BONUS_GOAL])) {
                        goalsMet = false;
                    }
                }
                
                if (canProceed() == false) {
                    goalsMet = false;
                }
                
                if (goalsMet == true) {
                    roundEnding = true;
                }
            }

            for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                for (int j = 0; j < GRID_WIDTH; j++) {
                    if ((board[j][i] != null) && board[j][i].hasFlag(512)) {
                        // Flag 512 pieces count value down once per settled move. Reaching zero
                        // ends the round unless it is already ending or over.
                        board[j][i].value--;
                        board[j][i].updatePose(true);
                        
                        if ((board[j][i].value <= 0) && (roundEnding == false) && (roundOver == false)) {
                            playSound(19);
                            levelReady = true;
                            roundOver = true;
                        
                            spawnEffect(boardLeft + j * cellWidth + (cellWidth >> 1), boardTop + (i - FIRST_SPAWN_ROW) * 
                                        cellHeight + (cellWidth >> 1), 4109, 4, 0, 999999, 0, 0);

                            int moveBy = spreadStep;
                            int tileX = j;
                            int tileY = i;
                            
                            // Push every cell away from this tile.
                            for (int row = FIRST_SPAWN_ROW; row < GRID_HEIGHT; row++) {
                                for (int col = 0; col < GRID_WIDTH; col++) {
                                    int xDelta = 0;
                                    int yDelta = 0;
                                    
                                    // Every cell moves by spreadStep away from the tile on each axis,
                                    // and cells in the same column or row get 0 on that axis.
                                    // Example: tile at column 3, row 14, spreadStep 4; the cell at
                                    // column 1, row 16 gets (-4, +4).
                                    if (col < tileX) {
                                        xDelta = -moveBy;
                                    } else if (col > tileX) {
                                        xDelta = moveBy;
                                    }
                                    
                                    if (row < tileY) {
                                        yDelta = -moveBy;
                                    } else if (row > tileY) {
                                        yDelta = moveBy;
                                    }
                                    
                                    nudgeCell(col, row, xDelta, yDelta);
                                }
                            }
                        
                        }
                    }
                }
            }

            findMove();
            // spellsDone latches this end-of-move block so it runs once per settle until it is
            // cleared elsewhere.
            spellsDone = true;
        } 
        
        if (hasTargets) {
            remainingCells = 0;
                
            for (int i = 0; i < GRID_WIDTH; i++) {
                for (int j = 0; j < FIRST_SPAWN_ROW; j++) {
                    if (hitPoints[i][j] > 0) {
                        remainingCells++;
                    }
                }
            }

            // remainingCells counts hidden-row cells whose count is still positive, and zero of
            // them ends the round.
            if (remainingCells == 0 && roundOver == false && canProceed()) {
                roundEnding = true;
                playSound(58);
                
                try {
                    Thread.sleep(500);
                } catch(Exception e) {}
            }
        }
        
        // With no targets, no goals and not endless, the round ends as soon as canProceed()
        // allows it.
        if (hasTargets == false && endless == false && goals[0] < 0 && canProceed() == true) {
            roundEnding = true;
                
            if (shouldAlert() == true) {
                playSound(58);
            }
        }       
        
        // prevScore is taken at the start of the frame, so the sound plays only on the frame the
        // score first reaches goldTier1.
        if ((prevScore < goldTier1) && (goldTier1 <= (score))) {
            playSound(58);
                
            try {
                Thread.sleep(500);
            } catch(Exception e) {}
        }
        
        // Play a sound tier picked from the accumulated scoreBonus.
        if (allSettled() && scoreBonus > 0) {
            int soundTier = 0;
            
            if (scoreBonus > 2) {
                soundTier = 1;
            }

            if (scoreBonus > 5) {
                soundTier = 2;
            }

            if (soundTier == 0) {
                if (scoreBonus > 2) {
                    if (soundIndexA > 2) {
                        soundIndexA = 0;
                    }
                    if (isSoundPlaying(10)) {
                        DialogScreen.close();
                    }
                    playSound(10 + soundIndexA++);
                }
            } else if (soundTier == 1) {
                // Each index is reset when above 2 before use and post-incremented, so it cycles
                // through 0, 1, 2.
                if (soundIndexB > 2) {
                    soundIndexB = 0;
                }
                if (isSoundPlaying(13)) {
                    DialogScreen.close();
                }
                playSound(13 + soundIndexB++);
            } else {
                if (soundIndexC > 2) {
                    soundIndexC = 0;
                }
                if (isSoundPlaying(16)) {
                    DialogScreen.close();
                }
                playSound(16 + soundIndexC++);
            }
                    
            // Both counters are cleared only on a frame in which the board has settled.
            scoreBonus = 0;
            resetCounter = 0;
        }
    }

    /**
     * Extending Game lets these static helpers use its fields and methods without qualification.
     */
    static void placeDigitSprites(int number, int x, int y, int duration, int depth) {
        // The code below dereferences digitSprites, so initDigitSprites is called first when it is
        // still null.
        if (digitSprites == null) {
            initDigitSprites();
        }
        // depth is given to every digit sprite, and negative values are clamped to 0.
        if (depth < 0) {
            depth = 0;
        }
        if (Game.digitBuffer == null) {
            Game.digitBuffer = new int[5];
        }
        for (int i = 0; i < Game.digitBuffer.length; i++) {
            Game.digitBuffer[i] = 0;
        }
        // split the value into decimal digits, skipping leading zeros
        int divisor = Game.power(10, Game.digitBuffer.length);
        int i = 0;
        int digits = 0;
        // With a five-entry buffer the divisor starts at 100000, so each pass takes one decimal
        // digit, highest first. Significant digits end up in the last `digits` entries. For
        // example, 307 gives {0,0,3,0,7} with digits = 3. Only the low five digits of larger
        // values appear, and 0 gives digits = 0, so nothing is drawn.
        while (i < Game.digitBuffer.length) {
            int digit;
            if ((digit = number % divisor / (divisor / 10)) != 0) {
                Game.digitBuffer[i] = digit;
                digits++;
            } else if (digits > 0) {
                Game.digitBuffer[i] = digit;
                digits++;
            }
            i++;
            divisor /= 10;
        }
        // find a run of free sprite slots long enough for all digits
        int slot = -1;
        // A run must hold `digits` consecutive sprites. A slot counts as busy only if its sprite
        // exists, is visible and still has timer ticks left. If no run is found, slot stays -1 and
        // the number is not drawn.
        for (int start = 0; start < digitSprites.length - digits; start++) {
            slot = start;
            for (int idx = 0; idx < digits; idx++) {
                if (digitSprites[start + idx] != null && !digitSprites[start + idx].isFinished()
                        && Game.digitTimers[start + idx] > 0) {
                    slot = -1;
                    // Moves start to the busy slot; the loop's start++ then resumes just past it,
                    // since no run containing that slot can succeed.
                    start += idx;
                    break;
                }
            }
            if (slot != -1) {
                break;
            }
        }
        int leftShift = 0;
        if (slot != -1) {
            int widthSum;
            if (digits % 2 == 0) {
                if (digits == 2) {
                    leftShift = digitSprites[slot].frame.getFrameSize(Game.digitBuffer[Game.digitBuffer.length - digits], 0, null, 0, -1)[0];
                } else if (digits == 4) {
                    widthSum = digitSprites[slot].frame.getFrameSize(Game.digitBuffer[Game.digitBuffer.length - digits], 0, null, 0, -1)[0];
                    leftShift = widthSum + digitSprites[slot].frame.getFrameSize(Game.digitBuffer[Game.digitBuffer.length - digits + 1], 0, null, 0, -1)[0];
                }
            } else if (digits == 3) {
                widthSum = digitSprites[slot].frame.getFrameSize(Game.digitBuffer[Game.digitBuffer.length - digits], 0, null, 0, -1)[0];
                leftShift = widthSum + (digitSprites[slot].frame.getFrameSize(Game.digitBuffer[Game.digitBuffer.length - digits + 1], 0, null, 0, -1)[0] / 2);
            } else if (digits == 5) {
                widthSum = digitSprites[slot].frame.getFrameSize(Game.digitBuffer[Game.digitBuffer.length - digits], 0, null, 0, -1)[0];
                widthSum += digitSprites[slot].frame.getFrameSize(Game.digitBuffer[Game.digitBuffer.length - digits + 1], 0, null, 0, -1)[0];
                leftShift = widthSum + (digitSprites[slot].frame.getFrameSize(Game.digitBuffer[Game.digitBuffer.length - digits + 2], 0, null, 0, -1)[0] / 2);
                // keep the number away from the screen edges
                if (Math.abs(x + leftShift - getScreenWidth()) < 10) {
                    // Increasing leftShift moves the number left, away from the right edge.
                    // Decreasing it moves the number right.
                    leftShift += 10;
                } else if (Math.abs(x - leftShift) < 10) {
                    leftShift -= 10;
                }
            }
            int advance = 0;
            int target = slot;
            // The loop covers only the significant digits at the end of the buffer and places them
            // left to right. Each one advances by its own frame width and takes its size from the
            // slot's animation. Every digit is shifted left by leftShift and lowered by half the
            // animation height.
            for (i = Game.digitBuffer.length - digits; i < Game.digitBuffer.length; i++) {
                int[] size = digitSprites[slot].frame.getFrameSize(Game.digitBuffer[i], 0, null, 0, -1);
                int half = digitSprites[slot].frame.getHeight() / 2;
                digitSprites[target].depth = depth;
                digitSprites[target].setAnimation(Game.digitBuffer[i], 1);
                Sprite sprite;
                (sprite = digitSprites[target]).x = x + advance - leftShift;
                sprite.y = y + half;
                advance += size[0];
                // duration becomes the slot's timer, and the slot stays reserved while the timer is
                // above zero.
                Game.digitTimers[target] = duration;
                target++;
            }
        }
    }

    /**
     * Each of the eight neighbours is nudged by `missing` in the direction away from the centre.
     * Diagonals move on both axes, and the centre cell itself is untouched.
     */
    static void spreadFromCell(int x, int y, int missing) {
        nudgeCell(x-1, y-1, -missing, -missing);
        nudgeCell(x, y-1, 0, -missing);
        nudgeCell(x+1, y-1, missing, -missing);
        nudgeCell(x-1, y, -missing, 0);
        nudgeCell(x+1, y, missing, 0);
        nudgeCell(x-1, y+1, -missing, missing);
        nudgeCell(x, y+1, 0, missing);
        nudgeCell(x+1, y+1, missing, missing);
    }

    private static void advanceUnits() {
        for (int row = FIRST_SPAWN_ROW; row < GRID_HEIGHT; row++) {
            for (int col = 0; col < GRID_WIDTH; col++) {
                if (board[col][row] != null && board[col][row].hasFlag(4)) {
                    board[col][row].typeId = nextPieceType(-1);
                    if (board[col][row].hasFlag(512)) {
                        board[col][row].setAnimation(frames[17], 0);
                    } else if (board[col][row].hasFlag(65536)) {
                        board[col][row].setAnimation(frames[29], 0);
                    } else {
                        board[col][row].startAnimation(board[col][row].typeId, 0, true);
                        board[col][row].stepBackward();
                    }
                }
            }
        }
        // reroll tiles until they no longer form a line of three
        boolean found = true;
        // Rerolling happens only after every flagged tile has a new type. Checking lines during
        // the first pass would compare against neighbours that have not changed yet. The while
        // loop repeats until hasLineOfThree is false, so it does not end if every type the
        // randomizer returns completes a line.
        for (int row = FIRST_SPAWN_ROW; row < GRID_HEIGHT; row++) {
            for (int col = 0; col < GRID_WIDTH; col++) {
                if (board[col][row] != null && board[col][row].hasFlag(4)) {
                    found = true;
                    while (found) {
                        int currentType = getObjectId(col, row);
                        if (!(found = hasLineOfThree(col, row))) {
                            continue;
                        }
                        board[col][row].typeId = nextPieceType(currentType);
                        if (board[col][row].hasFlag(512)) {
                            board[col][row].setAnimation(frames[17], 0);
                        } else if (board[col][row].hasFlag(65536)) {
                            board[col][row].setAnimation(frames[29], 0);
                        } else {
                            board[col][row].startAnimation(board[col][row].typeId, 0, true);
                            board[col][row].stepBackward();
                        }
                    }
                }
            }
        }
    }

    private static boolean tryBuildAt(int col, int row) {
        // Columns 0 to 7 and rows 10 to 19 are the same cell range advanceUnits walks. Anything
        // outside it, or an empty cell, is rejected.
        if (col >= 0 && col < GRID_WIDTH && row >= FIRST_SPAWN_ROW && row < GRID_HEIGHT) {
            if (board[col][row] == null) {
                return false;
            }
            if (board[col][row].value > 0) {
                return false;
            }
            if (board[col][row].hasFlag(8)) {
                return false;
            }
            if (board[col][row].hasFlag(1)) {
                return false;
            }
            if (board[col][row].hasFlag(4096)) {
                return false;
            }
            if (board[col][row].unitKind == 15) {
                return false;
            }
            if (board[col][row].unitKind == 17) {
                return false;
            }
            if (board[col][row].unitKind == 10) {
                return false;
            }
            board[col][row].flags = 0;
            board[col][row].addFlags(38);
            board[col][row].stage = 1;
            board[col][row].unitKind = 1;
            // lockTicks of 3 makes further calls on this cell return false until the lock runs
            // out. A build starts at most once per cell per lock period.
            board[col][row].value = 3;
            board[col][row].updatePose(true);
            board[col][row].phase = 5;
            return true;
        }
        return false;
    }

    static void finishRound(boolean victory) {
        scheduleSwitch(7, false, true);
        clearEffects();
        resultTimer = 0;
        // The key lock is cleared before updateControls runs, because a lost round sets
        // keyLockMask and isFlipped again there. Swapping the order would leave the keys unlocked
        // after a loss.
        keyLockMask = 0;
        isFlipped = false;
        actionPending = false;
        roundOver = true;

        // Winning needs both canProceed() and the target score. A won round below goldTier1 is
        // handled as a loss for records, controls and banners.
        boolean granted = canProceed() && score >= goldTier1;
        updateControls(granted);

        DialogScreen.close();
        stopSoundIfPlaying(58);
        if (!isLayerOpen(22)) {
            needsRedraw = true;
        }
        if (granted) {
            int levelIndex = firstIndexOf(stageIndex) + stageOffset;
            if (levelTier > bestStars[levelIndex]) {
                bestStars[levelIndex] = levelTier;
                saveFullHeader();
            }
            // Raises a negative best bonus to 0, so a passed level never keeps a value below zero.
            if (0 > bestBonus[levelIndex]) {
                bestBonus[levelIndex] = 0;
            }
            if (score > bestScores[levelIndex]) {
                bestScores[levelIndex] = score;
            }

            if (!exceedsFirstCount(levelIndex)) {
                // Progress advances only when the finished level is the newest unlocked one.
                // Replaying an earlier level never unlocks more.
                if (levelIndex == cursorIndex - 1) {
                    cursorIndex++;
                    unlockedStages++;
                    unlockedSlots++;
                    labelHintPending = true;
                }
                if (bonusStage && unlockGateEnabled) {
                    advanceUnlockStage();
                }
            } else if (!statsDisabled) {
                // slotTable holds two entries per episode, and the first is the episode's
                // starting level. Each level in the episode steps the layout column by 4. For
                // example, a start of 5 and stageOffset 7 give column 19 + (2 << 2) = 27.
                rankFlags[readField(53 + stageIndex, 0,
                        19 + ((stageOffset - slotTable[stageIndex << 1]) << 2))]++;
            }

            showResult(1, false, true);
        } else {
            showResult(2, false, true);
        }
        // Runs after both outcomes, after the record fields above have been updated.
        saveFullHeader();

        if (granted) {
            resultBanner.setAnimation(1, -1);
            short bannerX = readField(22, 13, 2);
            short bannerY = readField(22, 13, 3);
            Sprite banner;
            (banner = resultBanner).x = bannerX;
            banner.y = bannerY;
        } else {
            resultBanner.setAnimation(2, -1);
            short bannerX = readField(22, 87, 2);
            short bannerY = readField(22, 87, 3);
            Sprite banner;
            (banner = resultBanner).x = bannerX;
            banner.y = bannerY;
        }
        roundsPlayed++;
        if (checkKeyAction(2) && bonusBanner != null) {
            bonusBanner.setImage(frames[13]);
            bonusBanner.setAnimation(428, -1);
        }
        if (bonusBanner != null) {
            short bannerX;
            short bannerY;
            if (bonusStage) {
                bannerX = readField(22, 205, 2);
                bannerY = readField(22, 205, 3);
            } else {
                bannerX = readField(22, 204, 2);
                bannerY = readField(22, 204, 3);
            }
            Sprite banner;
            (banner = bonusBanner).x = bannerX;
            banner.y = bannerY;
        }
    }

    private static void updateControls(boolean granted) {
        // Flags and texts on screen 22 are cleared first, so nothing from the previous result
        // carries over. Win and loss then set the same elements to opposite values.
        clearLayer(22);
        clearLayer(22);
        if (granted) {
            writeField(22, 199, 18, 0);
            writeField(22, 199, 8, 1);
            writeField(22, 68, 18, 0);
            writeField(22, 68, 9, 1);
            writeField(22, 35, 18, 0);
            writeField(22, 35, 9, 1);
            writeField(22, 113, 18, 1);
            writeField(22, 113, 9, 0);
            writeField(22, 109, 18, 1);
            writeField(22, 109, 9, 0);
            writeField(22, 117, 18, 1);
        } else {
            keyLockMask = 0xffff;
            isFlipped = true;
            writeField(22, 199, 18, 1);
            writeField(22, 199, 8, 0);
            writeField(22, 68, 18, 1);
            writeField(22, 68, 9, 0);
            writeField(22, 35, 18, 1);
            writeField(22, 35, 9, 0);
            writeField(22, 72, 18, 1);
            writeField(22, 113, 18, 0);
            writeField(22, 113, 9, 1);
            writeField(22, 109, 18, 0);
            writeField(22, 109, 9, 1);
            writeField(22, 117, 18, 0);
        }
    }

    private static void updateTierIcons(boolean passLevel) {
        if (bonusStage) {
            if (passLevel) {
                Game.drawLayoutElement(22, 23);
                Game.drawLayoutElement(22, 27);
            } else {
                Game.drawLayoutElement(22, 26);
            }
        } else {
            // Tier thresholds are 1200, 1700 and 2200, and a tier also needs levelTier > i. Element 17
            // + i is always shown on a pass, and element 20 + i is added only when the tier is
            // reached.
            for (int i = 0; i < 3; i++) {
                if (passLevel) {
                    boolean reached = laneClock > 1200 + (500 * i);
                    // A tier counts as new only when this round's points carried the total across
                    // its threshold. Its sound therefore plays once, not on every later result.
                    // For example, with threshold 1700, total 1750 and gain 100, the previous
                    // total was 1650, so sound 38 plays.
                    boolean newTier = laneClock > 1200 + (500 * i) && laneClock - frameDelta <= 1200 + (500 * i);
                    if (levelTier > i && reached) {
                        Game.drawLayoutElement(22, i + 17);
                        if (newTier) {
                            if (i == 0) {
                                Game.playSound(37);
                            } else if (i == 1) {
                                Game.playSound(38);
                            } else if (i == 2) {
                                Game.playSound(39);
                            }
                        }
                        Game.drawLayoutElement(22, i + 20);
                    } else if (levelTier <= i || !reached) {
                        Game.drawLayoutElement(22, i + 17);
                    }
                } else {
                    Game.drawLayoutElement(22, 90 + i);
                }
            }
        }
    }

    private static void drawGoalPanel() {
        boolean done = false;
        if (hasTargets) {
            if (remainingCells > 0) {
                Game.drawLayoutElement(19, 180);
                Game.writeField(19, 183, 13, 0);
                Game.drawText(Game.getText(108), 19, 183);
            } else {
                Game.drawLayoutElement(19, 181);
                Game.writeField(19, 182, 13, 0);
                Game.drawText(Game.getText(108), 19, 182);
            }
            done = true;
        } else {
            for (int i = 0; i < NUM_GOALS && !done; i++) {
                // Each goal is a triple: type, target, progress. The loop stops at the first goal
                // of type 0 or above, so at most one goal line is shown. Type 0 shows the singular
                // text when the target is 1. A positive type is complete only when every
                // positive-type goal has reached its target.
                if (goals[i * NUM_BONUS_PROP] == 0) {
                    if (goals[i * NUM_BONUS_PROP + BONUS_COUNT] == goals[i * NUM_BONUS_PROP + BONUS_GOAL]) {
                        Game.drawLayoutElement(19, 181);
                        if (goals[i * NUM_BONUS_PROP + BONUS_GOAL] == 1) {
                            Game.drawText(Game.getText(109), 19, 182);
                        } else {
                            Game.drawText(Game.formatText(Game.getText(110), "" + goals[i * NUM_BONUS_PROP + BONUS_GOAL]), 19, 182);
                        }
                    } else {
                        Game.drawLayoutElement(19, 180);
                        if (goals[i * NUM_BONUS_PROP + BONUS_GOAL] == 1) {
                            Game.drawText(Game.getText(109), 19, 183);
                        } else {
                            Game.drawText(Game.formatText(Game.getText(110), "" + goals[i * NUM_BONUS_PROP + BONUS_GOAL]), 19, 183);
                        }
                    }
                    done = true;
                } else if (goals[i * NUM_BONUS_PROP] > 0) {
                    boolean allReached = true;
                    for (int j = 0; j < NUM_GOALS; j++) {
                        if (goals[j * NUM_BONUS_PROP] > 0 && goals[j * NUM_BONUS_PROP + BONUS_COUNT] < goals[j * NUM_BONUS_PROP + BONUS_GOAL]) {
                            allReached = false;
                        }
                    }
                    if (allReached) {
                        Game.drawLayoutElement(19, 181);
                        Game.setElementTextId(111, 19, 182);
                    } else {
                        Game.drawLayoutElement(19, 180);
                        Game.setElementTextId(111, 19, 183);
                    }
                    done = true;
                }
            }
        }

        if (hasTimer) {
            done = true;
            Game.drawLayoutElement(19, 184);
            Game.drawLayoutElement(19, 186);
            Game.drawText(Game.formatText(Game.getText(565), formatNumber(tipCount)), 19, 185);
        }

        // The score line uses a different element pair when a goal, move or bonus line is also
        // shown.
        if (done) {
            if (score >= goldTier1) {
                Game.drawLayoutElement(19, 173);
                Game.drawText(Game.formatText(Game.getText(107), "" + goldTier1), 19, 174);
            } else {
                Game.drawLayoutElement(19, 172);
                Game.drawText(Game.formatText(Game.getText(107), "" + goldTier1), 19, 175);
            }
        } else {
            if (score >= goldTier1) {
                Game.drawLayoutElement(19, 177);
                Game.drawText(Game.formatText(Game.getText(107), "" + goldTier1), 19, 178);
            } else {
                Game.drawLayoutElement(19, 176);
                Game.drawText(Game.formatText(Game.getText(107), "" + goldTier1), 19, 179);
            }
        }
    }

    private static void drawResultGoals(boolean granted) {
        boolean done = false;
        if (granted) {
            if (hasTargets) {
                Game.drawLayoutElement(22, 61);
                Game.drawText(Game.getText(108), 22, 62);
                done = true;
            } else {
                for (int i = 0; i < NUM_GOALS && !done; i++) {
                    // Type -1 marks an unused goal slot, and it is skipped.
                    if (goals[i * NUM_BONUS_PROP] != -1) {
                        if (goals[i * NUM_BONUS_PROP] == 0) {
                            Game.drawLayoutElement(22, 61);
                            if (goals[i * NUM_BONUS_PROP + BONUS_GOAL] > 1) {
                                Game.drawText(Game.formatText(Game.getText(110), "" + goals[i * NUM_BONUS_PROP + BONUS_GOAL]), 22, 62);
                            } else {
                                Game.drawText(Game.formatText(Game.getText(109), "" + goals[i * NUM_BONUS_PROP + BONUS_GOAL]), 22, 62);
                            }
                            done = true;
                        } else if (goals[i * NUM_BONUS_PROP] > 0) {
                            Game.drawLayoutElement(22, 61);
                            Game.setElementTextId(111, 22, 62);
                            done = true;
                        }
                    }
                }
            }

            if (hasTimer) {
                done = true;
                Game.drawLayoutElement(22, 64);
                Game.drawLayoutElement(22, 66);
                Game.drawText(Game.formatText(Game.getText(565), formatNumber(tipCount)), 22, 65);
            }

            if (done) {
                Game.drawLayoutElement(22, 53);
                Game.drawText(Game.formatText(Game.getText(107), "" + goldTier1), 22, 54);
            } else {
                Game.drawLayoutElement(22, 57);
                Game.drawText(Game.formatText(Game.getText(107), "" + goldTier1), 22, 58);
            }
        } else {
            if (hasTargets) {
                if (remainingCells > 0) {
                    Game.drawLayoutElement(22, 101);
                    Game.writeField(22, 104, 13, 0);
                    Game.drawText(Game.getText(108), 22, 104);
                } else {
                    Game.drawLayoutElement(22, 102);
                    Game.writeField(22, 103, 13, 0);
                    Game.drawText(Game.getText(108), 22, 103);
                }
                done = true;
            } else {
                for (int i = 0; i < NUM_GOALS && !done; i++) {
                    if (goals[i * NUM_BONUS_PROP] == 0) {
                        if (bonusCounter == goals[i * NUM_BONUS_PROP + BONUS_GOAL]) {
                            Game.drawLayoutElement(22, 102);
                            Game.drawText(Game.formatText(Game.getText(110), "" + goals[i * NUM_BONUS_PROP + BONUS_GOAL]), 22, 103);
                        } else {
                            Game.drawLayoutElement(22, 101);
                            Game.drawText(Game.formatText(Game.getText(110), "" + goals[i * NUM_BONUS_PROP + BONUS_GOAL]), 22, 104);
                        }
                        done = true;
                    } else if (goals[i * NUM_BONUS_PROP] > 0) {
                        boolean allReached = true;
                        for (int j = 0; j < NUM_GOALS; j++) {
                            if (goals[j * NUM_BONUS_PROP] > 0 && goals[j * NUM_BONUS_PROP + BONUS_COUNT] < goals[j * NUM_BONUS_PROP + BONUS_GOAL]) {
                                allReached = false;
                            }
                        }
                        if (allReached) {
                            Game.drawLayoutElement(22, 102);
                            Game.setElementTextId(111, 22, 103);
                        } else {
                            Game.drawLayoutElement(22, 101);
                            Game.setElementTextId(111, 22, 104);
                        }
                        done = true;
                    }
                }
            }

            if (hasTimer) {
                done = true;
                Game.drawLayoutElement(22, 105);
                Game.drawLayoutElement(22, 107);
                Game.drawText(Game.formatText(Game.getText(565), formatNumber(tipCount)), 22, 106);
            }

            if (done) {
                if (score >= goldTier1) {
                    Game.writeField(22, 95, 13, 1);
                    Game.drawLayoutElement(22, 94);
                    Game.drawText(Game.formatText(Game.getText(107), "" + goldTier1), 22, 95);
                } else {
                    Game.writeField(22, 96, 13, 1);
                    Game.drawLayoutElement(22, 93);
                    Game.drawText(Game.formatText(Game.getText(107), "" + goldTier1), 22, 96);
                }
            } else if (score >= goldTier1) {
                Game.drawLayoutElement(22, 98);
                Game.drawText(Game.formatText(Game.getText(107), "" + goldTier1), 22, 99);
            } else {
                Game.drawLayoutElement(22, 97);
                Game.drawText(Game.formatText(Game.getText(107), "" + goldTier1), 22, 100);
            }
        }
    }

    private static void resetBoardState() {
        // Raises resultTimer to at least 1501 and never lowers it.
        if (resultTimer < 1501) {
            resultTimer = 1501;
        }
        keyLockMask = 0xffff;
        isFlipped = true;
        writeField(22, 68, 18, 0);
        writeField(22, 35, 18, 0);
        writeField(22, 199, 18, 1);
        writeField(22, 199, 8, 0);
        stopSoundIfPlaying(71);
        // Sounds 37 to 39 are the tier sounds started by updateTierIcons.
        stopSoundIfPlaying(37);
        stopSoundIfPlaying(38);
        stopSoundIfPlaying(39);
        clearEffects();
    }

	static void drawFrame() {
		if (visible) {
			// A full repaint is composed into boardImage and then rendered. Otherwise the last composed
			// boardImage is just rendered again.
			if (needsRedraw) {
				setRenderTarget(boardImage);
				if (state == 26) {
					renderItem(19, 0, 0, 0);
				}
				int gridY = 1;
				do {
					if (gridY >= 13)
						break;
					// Rows 1..12 and columns 1..10 keep every gridX±1 and gridY±1 inside the 12x14
					// solid grid. The -2 in the screen position maps grid index 2 to boardLeft/boardTop.
					for (int gridX = 1; gridX < 11; gridX++) {
						int neighbours = 0;
						int x = boardLeft + cellWidth * (gridX - 2);
						int y = boardTop + cellHeight * (gridY - 2);
						// A solid cell always gets frame 3, plus one overlay chosen by its right
						// and lower neighbours. The four cases cover every combination.
						if (solid[gridX][gridY]) {
							tileSets[1].paintFrame(graphics, 3, x, y, 0);
							if (solid[gridX + 1][gridY] && solid[gridX][gridY + 1]) {
								tileSets[1].paintFrame(graphics, 0, x, y, 0);
								continue;
							}
							if (solid[gridX][gridY + 1] && !solid[gridX + 1][gridY]) {
								tileSets[1].paintFrame(graphics, 1, x, y, 0);
								continue;
							}
							if (solid[gridX + 1][gridY] && !solid[gridX][gridY + 1]) {
								tileSets[1].paintFrame(graphics, 2, x, y, 0);
							} else if (!solid[gridX + 1][gridY] && !solid[gridX][gridY + 1]) {
								tileSets[1].paintFrame(graphics, 50, x, y, 0);
							}
							continue;
						}
						// neighbour bits: 0x80 top-left, 0x40 top, 0x20 top-right, 0x10 left,
						// 0x08 right, 0x04 bottom-left, 0x02 bottom, 0x01 bottom-right
						if (solid[gridX - 1][gridY - 1])
							neighbours += 128;
						if (solid[gridX][gridY - 1])
							neighbours += 64;
						if (solid[gridX + 1][gridY - 1])
							neighbours += 32;
						if (solid[gridX - 1][gridY])
							neighbours += 16;
						if (solid[gridX + 1][gridY])
							neighbours += 8;
						if (solid[gridX - 1][gridY + 1])
							neighbours += 4;
						if (solid[gridX][gridY + 1])
							neighbours += 2;
						if (solid[gridX + 1][gridY + 1])
							neighbours++;
						int mask;
						// The four orthogonal bits together are 0x5A (0x40 top, 0x10 left, 0x08
						// right, 0x02 bottom). The three-sided masks below are tried only while
						// mask is still 0, so at most one of these five frames is drawn.
						if ((neighbours & 0x5a) == 90) {
							tileSets[1].paintFrame(graphics, 11, x, y, 0);
							mask = 0x5a;
						} else {
							mask = 0;
						}
						if (mask == 0 && (neighbours & 0x52) == 82) {
							tileSets[1].paintFrame(graphics, 9, x, y, 0);
							mask = 82;
						}
						if (mask == 0 && (neighbours & 0x1a) == 26) {
							tileSets[1].paintFrame(graphics, 13, x, y, 0);
							mask = 26;
						}
						if (mask == 0 && (neighbours & 0x58) == 88) {
							tileSets[1].paintFrame(graphics, 15, x, y, 0);
							mask = 88;
						}
						if (mask == 0 && (neighbours & 0x4a) == 74) {
							tileSets[1].paintFrame(graphics, 35, x, y, 0);
							mask = 74;
						}
						// Corner pairs come next: right+bottom (0x0A), top+right (0x48),
						// left+bottom (0x12) and top+left (0x50). Each match ANDs remaining down to
						// the bits that pair does not cover, so a diagonal next to a drawn pair does
						// not get its own piece as well.
						if (mask == 0) {
							int remaining = neighbours;
							if ((neighbours & 0xa) == 10) {
								tileSets[1].paintFrame(graphics, 17, x, y, 0);
								remaining &= 0xd0;
							}
							if ((remaining & 0x48) == 72) {
								tileSets[1].paintFrame(graphics, 18, x, y, 0);
								remaining &= 0x16;
							}
							if ((remaining & 0x12) == 18) {
								tileSets[1].paintFrame(graphics, 37, x, y, 0);
								remaining &= 0x68;
							}
							if ((remaining & 0x50) == 80) {
								tileSets[1].paintFrame(graphics, 38, x, y, 0);
								remaining &= 0xb;
							}
							// Single edges are drawn only when no corner pair matched. Each edge
							// clears itself and its two adjacent diagonals. For example, top
							// clears 0x80|0x40|0x20 by keeping 0x1F.
							if (remaining == neighbours) {
								if ((remaining & 0x40) == 64) {
									tileSets[1].paintFrame(graphics, 8, x, y, 0);
									remaining &= 0x1f;
								}
								if ((remaining & 8) == 8) {
									tileSets[1].paintFrame(graphics, 6, x, y, 0);
									remaining &= 0xd6;
								}
								if ((remaining & 2) == 2) {
									tileSets[1].paintFrame(graphics, 5, x, y, 0);
									remaining &= 0xf8;
								}
								if ((remaining & 0x10) == 16) {
									tileSets[1].paintFrame(graphics, 34, x, y, 0);
									remaining &= 0x6b;
								}
							}
							// Whatever diagonal bits survive the clearing above each add one small
							// corner frame.
							if ((remaining & 1) == 1)
								tileSets[1].paintFrame(graphics, 4, x, y, 0);
							if ((remaining & 4) == 4)
								tileSets[1].paintFrame(graphics, 33, x, y, 0);
							if ((remaining & 0x20) == 32)
								tileSets[1].paintFrame(graphics, 7, x, y, 0);
							if ((remaining & 0x80) == 128)
								tileSets[1].paintFrame(graphics, 49, x, y, 0);
						}
					}
					gridY++;
				} while (true);
				if (hasBonus) {
					drawLayoutElement(19, 14);
					drawLayoutElement(19, 16);
					drawLayoutElement(19, 15);
					drawLayoutElement(19, 65);
					if (hasFilledLane() && lastTab == -1) {
						drawLayoutElement(19, 52);
						drawLayoutElement(19, 54);
					}
				}
				if (hasSlotItems) {
					drawLayoutElement(19, 72);
				} else {
					drawLayoutElement(19, 75);
				}
				if (isTimed) {
					setElementTextId(99, 19, 2);
				} else {
					setElementTextId(100, 19, 2);
				}
				boolean hasGoal = false;
				for (int i = 0; i < NUM_GOALS; i++) {
					if (goals[i * NUM_BONUS_PROP] > -1) {
						hasGoal = true;
						break;
					}
				}
				short labelY = readField(19, 70, 3);
				if (!hasGoal && !hasTargets) {
					drawString(formatText(getText(126), formatNumber(goldTier1)), 19, 157, 0, -labelY, false);
				} else if (hasSlotItems) {
					drawString(formatText(getText(126), formatNumber(goldTier1)), 19, 139, 0, -labelY, false);
				} else {
					drawString(formatText(getText(126), formatNumber(goldTier1)), 19, 157, 0, -labelY, false);
				}
				if (hasTargets) {
					if (iconSprites[0].frame != null)
						;
				} else {
					for (int i = 0; i < NUM_GOALS; i++) {
						if (goals[i * NUM_BONUS_PROP] != -1 && iconSprites[i].frame != null && iconSprites[i].marker != -1)
							paintSprite(iconSprites[i]);
					}
				}
				if (hasFilledLane()) {
					drawLayoutElement(19, 52);
					drawLayoutElement(19, 54);
					drawLayoutElement(19, 55);
				}
				setRenderTarget(nextLayer);
				renderState(graphics, boardImage, 0, 0);
				// Cleared last, so the next frame only re-renders until something sets it again.
				needsRedraw = false;
			} else {
				renderState(graphics, boardImage, 0, 0);
			}
		}
	}

static void buildCollisionMap()
    {
        // The grid has a two-cell empty border on every side; every cell inside it is solid.
        if(solid == null)
            solid = new boolean[12][14];
        for(int j = 0; j < 14; j++)
        {
            for(int i = 0; i < 12; i++)
                if(j == 0 || j == 1 || j == 12 || j == 13 || i == 0 || i == 1 || i == 10 || i == 11)
                    solid[i][j] = false;
                else
                if(hitPoints[i - 2][j - 2] < 0)
                    solid[i][j] = false;
                else
                    solid[i][j] = true;

        }

    }
static void setLevelTier(int points)
    {
        // checkKeyAction(2) runs on every path,
        // and its result is ignored.
        if(points >= goldTier3)
        {
            checkKeyAction(2);
            levelTier = 3;
        }
        else
        if(points >= goldTier2)
        {
            checkKeyAction(2);
            levelTier = 2;
        }
        else
        if(points >= goldTier1)
        {
            checkKeyAction(2);
            levelTier = 1;
        }
        else
        {
            checkKeyAction(2);
            levelTier = 0;
        }
    }

private static int pickVariant(int kind)
    {
        int variant = -1;
        switch(kind)
        {
        case 0:
            // 0 picks a random variant via randomInt(2, 5) and 1 always gives 5. Any other input
            // returns -1.
            variant = randomInt(2, 5);
            break;
        case 1:
            variant = 5;
            break;
        default:
            break;
        }
        return variant;
    }
   
private static void drawStatusPanel()
    {
        if(!checkKeyAction(1))
        {
            writeField(22, 187, 8, 380);
            writeField(22, 188, 8, 380);
        }
        if(!isIapEnabled())
        {
            writeField(22, 187, 8, 450);
            writeField(22, 188, 8, 451);
            renderItem(22, 186, 0, 0);
            drawString(formatNumber(scrollPos), 22, 189, 0, 0, false);
            drawEntry(22, 197, false, 0, 0);
            drawString(formatNumber(scrollPos), 22, 198, 0, 0, false);
        }
        if(checkKeyAction(3))
        {
            if(lives == 8)
            {
                writeField(22, 191, 8, 399);
                writeField(22, 192, 8, 399);
            } else
            {
                resetAttr(22, 191, 8);
                resetAttr(22, 192, 8);
            }
            if(lives == 8)
            {
                renderItem(22, 190, 0, 0);
                writeField(22, 191, 8, 399);
                writeField(22, 192, 8, 399);
                writeField(22, 190, 8, 0);
            } else
            {
                renderItem(22, 190, 0, 0);
            }
            // The countdown runs 1,800,000 ms, which is 30 minutes, from lastTime. Once that has
            // elapsed, the value passed to formatDuration is negative.
            long l = System.currentTimeMillis() - lastTime;
            if(lives < maxLives)
            {
                drawString(formatDuration(1800000L - l), 22, 194, 0, 0, false);
            }
            else
            {
                drawLayoutElement(22, 195);
            }
            drawString((new StringBuffer()).append("").append(lives).toString(), 22, 193, 0, 0, false);
        }
    }

static void addToCounter(int key, int val)
{
    // Out-of-range keys are ignored, and countersDirty is set only when a counter changed.
    if(key >= 0 && key < itemCounts.length) {
        itemCounts[key] += val;
        countersDirty = true;
    }

}
/**
 * Rows 35..54 of table 47 are scanned. The first row whose column 1 equals itemId returns its
 * column 6, and -1 means no match.
 */
static int findItemSlot(int itemId)
    {
        int row;
        for(row = 0; row < 20; row++)
        {
            short id = readField(47, row + 35, 1);
            if(id == itemId)
                break;
        }

        if(row < 20)
            return readField(47, row + 35, 6);
        else
            return -1;
    }

public static void resetProgress()
    {
        cursorIndex = 1;
        roundCount = 1;
        lastRound = -1;
        // Slot 0 of the history starts at 0 and the other 137 at -1. The three arrays are
        // reallocated on every reset.
        bestBonus = new int[138];
        bestStars = new int[138];
        bestScores = new int[138];
        bestBonus[0] = 0;
        for(int j = 1; j < 138; j++)
            bestBonus[j] = -1;

        pageMode = 0;
        lastTime = System.currentTimeMillis();
        maxLives = 5;
        lives = 5;
        // itemCounts and counterBackup are allocated once and reused. Only itemCounts and extraData
        // are refilled, and counterBackup keeps its contents.
        if(itemCounts == null)
            itemCounts = new int[15];
        for(int i = 0; i < 15; i++)
            itemCounts[i] = clampLevel(0);

        if(counterBackup == null)
            counterBackup = new int[15];
        if(extraData == null)
            extraData = new byte[41 - 2];
        for(int k = 0; k < extraData.length; k++)
            extraData[k] = 0;

    }

static void clearCache(int bank, boolean keepFrames) {    	
    	if (frameCache == null && soundCache == null)
    		return;
	    // With keepFrames set, frames are kept and only sounds are released. Each entry is nulled
	    // before its array is dropped.
	    if (!keepFrames && frameCache[bank] != null) {
	        for (int k = 0; k < frameCache[bank].length; k++)
	        	frameCache[bank][k] = null;
	        frameCache[bank] = null;
	    }
    	if (soundCache[bank] != null) {
    		for (int j = 0; j < soundCache[bank].length; j++)
    			soundCache[bank][j] = null;
    		soundCache[bank] = null;
    	} 
    }

static void loadIfMissing(int bank)
    {
        if(frameCache[bank] != null) {
            return;
        } else {
            loadSpriteSet(bank);
            return;
        }
    }
    

static void updateCameraOffset(boolean eased)
    {
        int progress = 0;
        if(eased)
        {
            // With eased set, progress is piecewise and meets at the joins: progress=5 at elapsed
            // 2025, progress=-10 at 2075, and progress=300 at 2300. Before 2000, progress is negative.
            if(2075L < elapsed)
                progress = ((int)elapsed - 2000 - 75) * 310 / 225 - 10;
            else
            if(2025L < elapsed && elapsed <= 2075L)
                progress = 5 + ((int)elapsed - 2000 - 25) * -15 / 50;
            else
            if(elapsed > 0L)
                progress = ((int)elapsed - 2000) * 5 / 25;
        } else
        {
            progress = 300 - (int)elapsed;
        }
        // cameraOffset = progress*-500/300, with integer truncation. For example, progress=150
        // gives -250. The offset is written only for elapsed in (0,300] or (6500,7000]. Between
        // those ranges, and at elapsed <= 0, it keeps its previous value.
        if((long)6500 < elapsed && elapsed <= (long)7000)
        {
            cameraOffset = progress * -500 / 300;
            return;
        }
        if(elapsed > 300L && elapsed <= (long)6500)
            return;
        if(elapsed > 0L)
            cameraOffset = progress * -500 / 300;
    }
  
static boolean canProceed() {
		// autoPlay returns before any check and leaves waiting untouched.
		if(autoPlay) return true;

		boolean passed = true;
		if (hasTargets && remainingCells != 0) {
			passed = false;
		}
		if (locked) {
			passed = false;
		}
		// A slot is active when its first entry is >= 0. It blocks while its second entry exceeds
		// its third.
		for (int i = 0; i < NUM_GOALS; i++) {
			if (goals[i * NUM_BONUS_PROP] >= 0 && goals[i * NUM_BONUS_PROP + BONUS_GOAL] > goals[i * NUM_BONUS_PROP + BONUS_COUNT])
				passed = false;
		}
		if (score < goldTier1) {
			passed = false;
		}
		// waiting is cleared only when every check passed.
		if (passed)
			waiting = false;
		return passed;
	}
static void drawEntities(boolean markedOnly)
    {
        if(!boardActive)
            return;
        // cellSprites are drawn bottom row first, and board row j maps to cellSprites row j-10.
        for(int j = 19; j >= FIRST_SPAWN_ROW; j--)
        {
            for(int i = 0; i < GRID_WIDTH; i++)
                if(cellSprites[i][j - FIRST_SPAWN_ROW] != null && (!markedOnly || containsTile(i, j - FIRST_SPAWN_ROW)))
                    cellSprites[i][j - FIRST_SPAWN_ROW].draw();

        }

        // Units are drawn in passes by footprint 0..9. Within each pass they go from the bottom
        // row (19) up, so later passes paint over earlier ones. Units with flag 0x40 are never
        // drawn here.
        for(int footprint = 0; footprint <= 9; footprint++)
        {
        	int row = 19;

        	for(; row >= FIRST_SPAWN_ROW; row--)
        	{
        		int col = 0;
                for(;col < GRID_WIDTH; col++)
                {
                    if(board[col][row] == null || (board[col][row].flags & 0x40) != 0 || board[col][row].getFootprint() != footprint)
                        continue;
                    if(markedOnly && !containsTile(col, row - FIRST_SPAWN_ROW))
                        continue;
                    boolean shown = false;
                    boolean clipped = false;
                    int centerX = boardLeft + col * cellWidth + (cellWidth >> 1);
                    int centerY = boardTop + (row - FIRST_SPAWN_ROW) * cellHeight + (cellWidth >> 1);
                    if(board[col][row].unitKind == 14)
                    {
                        shown = true;
                    } else
                    if(board[col][row].phase == 1 && board[col][row].offsetX == 0)
                    {
                        // The unit is shown if either half-cell point above or below its shifted
                        // centre lands on a walkable tile. Kind 14 is always shown.
                        boolean aboveWalkable = isWalkable(centerX, (centerY + board[col][row].offsetY) - (cellHeight >> 1));
                        boolean belowWalkable = isWalkable(centerX, centerY + board[col][row].offsetY + (cellHeight >> 1));
                        if(aboveWalkable || belowWalkable)
                            shown = true;
                        if(!aboveWalkable && belowWalkable)
                        {
                            int tileRow = toTileY(centerY + board[col][row].offsetY + (cellWidth >> 1));
                            int clipTop = boardTop + tileRow * cellHeight;
                            setClip(graphics, 0, clipTop, getScreenWidth(), cellHeight);
                            clipped = true;
                        } else
                        if(aboveWalkable)
                        {
                            int tileRow = toTileY(centerY + board[col][row].offsetY - (cellWidth >> 1));
                            int clipTop = boardTop + tileRow * cellHeight;
                            if(!belowWalkable)
                            {
                                setClip(graphics, 0, clipTop, getScreenWidth(), cellHeight);
                                clipped = true;
                            } else
                            if(tileRow == 0)
                            {
                                setClip(graphics, 0, clipTop, getScreenWidth(), 2 * cellHeight);
                                clipped = true;
                            }
                        }
                        board[col][row].setOrigin(boardLeft + col * cellWidth, boardTop + (row - FIRST_SPAWN_ROW) * cellHeight);
                        int underRow;
                        if((underRow = findUnitAbove(col, row)) != -1 && board[col][row].phase == 1 && board[col][row].originY + board[col][row].offsetY <= board[col][underRow].originY && row >= underRow)
                            shown = false;
                        boolean kind14Found = false;
                        int scanRow = 0;
                        for(scanRow = row; scanRow >= 0 && board[col][scanRow] != null; scanRow--)
                            if(board[col][scanRow].unitKind == 14)
                            {
                                int kind14Top = boardTop + (scanRow - FIRST_SPAWN_ROW) * cellHeight;
                                if(centerY + board[col][row].offsetY <= kind14Top || centerY + board[col][row].offsetY <= kind14Top + (cellHeight >> 1))
                                {
                                    kind14Found = true;
                                    centerY = kind14Top;
                                    break;
                                }
                            }

                        if(kind14Found)
                        {
                            setClip(graphics, 0, centerY, getScreenWidth(), 2 * cellHeight);
                            clipped = true;
                        }
                    } else
                    {
                        shown = isWalkable(centerX, centerY);
                    }
                    board[col][row].setOrigin(boardLeft + col * cellWidth, boardTop + (row - FIRST_SPAWN_ROW) * cellHeight);
                    if(shown)
                    {
                        board[col][row].draw();
                        if((board[col][row].flags & 0x800) != 0)
                            frames[8].drawAnimation(graphics, 0, 0, boardLeft + cellWidth * col + (cellWidth >> 1), boardTop + cellHeight * (row - FIRST_SPAWN_ROW) + (cellHeight >> 1), 0);
                        else
                        if((board[col][row].flags & 0x2000) != 0 && (board[col][row].flags & 0x200) == 0)
                            frames[9].drawAnimation(graphics, 0, 0, boardLeft + cellWidth * col + (cellWidth >> 1), boardTop + cellHeight * (row - FIRST_SPAWN_ROW) + (cellHeight >> 1), 0);
                        if((board[col][row].flags & 0x100) != 0 && currentScreen == 2)
                        {
                            cursorSprite.x = boardLeft + cellWidth * col + (cellWidth >> 1);
                            cursorSprite.y = boardTop + cellHeight * (row - FIRST_SPAWN_ROW) + (cellHeight >> 1);
                            cursorSprite.draw();
                        }
                        if((board[col][row].flags & 0x8000) != 0 && currentScreen == 2)
                        {
                            targetSprite.x = boardLeft + cellWidth * col + (cellWidth >> 1) + board[col][row].offsetX;
                            targetSprite.y = boardTop + cellHeight * (row - FIRST_SPAWN_ROW) + (cellHeight >> 1) + board[col][row].offsetY;
                            targetSprite.draw();
                        }
                        // Kind 7 drops its effect and marker once drawn.
                        if(board[col][row].unitKind == 7)
                        {
                            board[col][row].effect = null;
                            board[col][row].marker = null;
                        }
                    }
                    // clipped records that a narrowed drawTile call was made for this unit, so the
                    // full-grid call follows its drawing.
                    if(clipped)
                        setClip(graphics, 0, 0, getScreenWidth(), getScreenHeight());
                }

            }

        }

        // A pending update is raised only when cell and target are both set and waitMode is
        // non-negative and not 5.
        if(waitMode >= 0 && cellX != -1 && cellY != -1 && destX != -1 && destY != -1 && waitMode != 5)
            pendingUpdate = true;
        if(waitMode == 10)
        {
            int x = boardLeft + cellWidth * cellX + (cellWidth >> 1);
            int y = boardTop + cellHeight * cellY;
            if(scriptPos == 334)
            {
                writeField(37, 24, 8, 145);
                drawEntry(37, 24, false, x, y);
            }
        }
        if(GameUnit.sharedEffect != null && selectedX != -1 && selectedY != -1)
            GameUnit.sharedEffect.draw();
    }
    
    private static int toTileY(int y)
    {
        return (y - boardTop) / cellWidth;
    }

private static boolean isWalkable(int x, int y)
    {
        // Both axes divide by cellWidth. Java division truncates toward zero, so points up to
        // cellWidth-1 pixels left of or above the board still map to index 0.
        int col = (x - boardLeft) / cellWidth;
        int row = (y - boardTop) / cellWidth;
        if(col < 0 || col >= GRID_WIDTH)
            return false;
        if(row < 0 || row >= 10)
            return false;
        if(hitPoints[col][row] == -1)
            return false;
        return true;
    }

    
private static boolean containsTile(int col, int row)
    {
        for(int k = 0; k < markerX.length; k++)
            if(markerX[k] == col && markerY[k] == row)
                return true;

        return false;
    }
    
/**
 * Only columns 0..7 and rows 10..19 are valid. Anything outside, empty, without flag 4, or shifted
 * more than one cell vertically yields -1.
 */
static int getObjectId(int col, int row)
    {
        if(col < 0 || col >= GRID_WIDTH)
            return -1;
        if(row < FIRST_SPAWN_ROW || row >= GRID_HEIGHT)
            return -1;
        if(board[col][row] == null)
            return -1;
        if(!board[col][row].hasFlag(4))
            return -1;
        if(Math.abs(board[col][row].offsetY) > cellWidth)
            return -1;
        else
            return board[col][row].typeId;
    }
    
    
private static boolean isOccupied(int col, int row)
    {
        if(col < 0 || col >= GRID_WIDTH)
            return false;
        if(row < FIRST_SPAWN_ROW || row >= GRID_HEIGHT)
            return false;
        if(board[col][row] == null)
            return false;
        if(board[col][row].hasFlag(2))
            return true;
        return false;
    }

    // Looks in rows 10-19 for a move that completes a line of three; the cells go to hintCells.
    private static boolean findMove() {
        int row;
        boolean found = false;
        for (int i = 0; i < hintCells.length; i++) {
            hintCells[i] = -1;
        }
        for (row = FIRST_SPAWN_ROW; row < GRID_HEIGHT; row++) {
            for (int col = 0; col < GRID_WIDTH; col++) {
                int type;
                if ((type = getObjectId(col, row)) < 0 || !isOccupied(col, row)) {
                    continue;
                }
                hintCells[0] = col;
                hintCells[1] = row;
                if (getObjectId(col + 1, row) == type && isOccupied(col + 1, row)) {
                    hintCells[2] = col + 1;
                    hintCells[3] = row;
                    // The first pass needs two equal, occupied neighbours at col and col+1. The
                    // third cell is taken from around col+2, and only when col+2 is occupied.
                    // Later hits overwrite earlier ones, so the row+1 candidate wins over row-1,
                    // and row-1 wins over col+3.
                    if (isOccupied(col + 2, row)) {
                        if (getObjectId(col + 3, row) == type && isOccupied(col + 3, row)) {
                            hintCells[4] = col + 3;
                            hintCells[5] = row;
                            found = true;
                        }
                        if (getObjectId(col + 2, row-1) == type && isOccupied(col + 2, row - 1)) {
                            hintCells[4] = col + 2;
                            hintCells[5] = row - 1;
                            found = true;
                        }
                        if (getObjectId(col + 2, row+1) == type && isOccupied(col + 2, row + 1)) {
                            hintCells[4] = col + 2;
                            hintCells[5] = row + 1;
                            found = true;
                        }
                    }
                    // found is never true on entering a cell, because every hit returns at once.
                    // Entries 4 and 5 are written only on a hit.
                    if (found) {
                        return true;
                    }
                    if (isOccupied(col - 1, row)) {
                        if (getObjectId(col - 2, row) == type && isOccupied(col - 2, row)) {
                            hintCells[4] = col - 2;
                            hintCells[5] = row;
                            found = true;
                        }
                        if (getObjectId(col - 1, row-1) == type && isOccupied(col - 1, row - 1)) {
                            hintCells[4] = col - 1;
                            hintCells[5] = row - 1;
                            found = true;
                        }
                        if (getObjectId(col - 1, row+1) == type && isOccupied(col - 1, row + 1)) {
                            hintCells[4] = col - 1;
                            hintCells[5] = row + 1;
                            found = true;
                        }
                    }
                    if (found) {
                        return true;
                    }
                    continue;
                }
                // Split pattern: col and col+2 match and col+1 is occupied. The third cell must
                // come from directly above or below col+1.
                if (getObjectId(col + 2, row) != type) {
                    continue;
                }
                hintCells[2] = col + 2;
                hintCells[3] = row;
                if (isOccupied(col + 1, row)) {
                    if (getObjectId(col + 1, row - 1) == type && isOccupied(col + 1, row - 1)) {
                        hintCells[4] = col + 1;
                        hintCells[5] = row - 1;
                        found = true;
                    }
                    if (getObjectId(col + 1, row + 1) == type && isOccupied(col + 1, row + 1)) {
                        hintCells[4] = col + 1;
                        hintCells[5] = row + 1;
                        found = true;
                    }
                    if (found) {
                        return true;
                    }
                }
            }
        }
        // The second pass does the same checks down a column, with rows standing in for columns.
        // It runs only if no horizontal move exists, so horizontal moves always take priority.
        for (row = FIRST_SPAWN_ROW; row < GRID_HEIGHT; row++) {
            for (int col = 0; col < GRID_WIDTH; col++) {
                int type;
                if ((type = getObjectId(col, row)) < 0 || !isOccupied(col, row)) {
                    continue;
                }
                hintCells[0] = col;
                hintCells[1] = row;
                if (getObjectId(col, row+1) == type && isOccupied(col, row + 1)) {
                    hintCells[2] = col;
                    hintCells[3] = row + 1;
                    if (isOccupied(col, row+2)) {
                        if (getObjectId(col, row+3) == type && isOccupied(col, row + 3)) {
                            hintCells[4] = col;
                            hintCells[5] = row + 3;
                            found = true;
                        }
                        if (getObjectId(col-1, row+2) == type && isOccupied(col - 1, row + 2)) {
                            hintCells[4] = col - 1;
                            hintCells[5] = row + 2;
                            found = true;
                        }
                        if (getObjectId(col+1, row+2) == type && isOccupied(col + 1, row + 2)) {
                            hintCells[4] = col + 1;
                            hintCells[5] = row + 2;
                            found = true;
                        }
                    }
                    if (found) {
                        return true;
                    }
                    if (isOccupied(col, row-1)) {
                        if (getObjectId(col, row-2) == type && isOccupied(col, row - 2)) {
                            hintCells[4] = col;
                            hintCells[5] = row - 2;
                            found = true;
                        }
                        if (getObjectId(col-1, row-1) == type && isOccupied(col - 1, row - 1)) {
                            hintCells[4] = col - 1;
                            hintCells[5] = row - 1;
                            found = true;
                        }
                        if (getObjectId(col+1, row-1) == type && isOccupied(col + 1, row - 1)) {
                            hintCells[4] = col + 1;
                            hintCells[5] = row - 1;
                            found = true;
                        }
                    }
                    if (found) {
                        return true;
                    }
                    continue;
                }
                if (getObjectId(col, row + 2) != type) {
                    continue;
                }
                hintCells[2] = col;
                hintCells[3] = row + 2;
                if (isOccupied(col, row+1)) {
                    if (getObjectId(col - 1, row+1) == type && isOccupied(col - 1, row + 1)) {
                        hintCells[4] = col - 1;
                        hintCells[5] = row + 1;
                        found = true;
                    }
                    if (getObjectId(col + 1, row+1) == type && isOccupied(col + 1, row + 1)) {
                        hintCells[4] = col + 1;
                        hintCells[5] = row + 1;
                        found = true;
                    }
                    if (found) {
                        return true;
                    }
                }
            }
        }
        // On failure every entry is -1, so callers can test any entry for "no move".
        for (int i = 0; i < hintCells.length; i++) {
            hintCells[i] = -1;
        }
        return false;
    }

    // Stores the entry in the first free slot (slots of five, 0 marks a free one).
    static void queueEffect(int kind, int x, int y, int value, int delay) {
        for (int slot = 0; slot < effectQueue.length; slot += 5) {
            if (effectQueue[slot] == 0) {
                effectQueue[slot] = kind;
                effectQueue[slot + 1] = x;
                effectQueue[slot + 2] = y;
                effectQueue[slot + 3] = value;
                effectQueue[slot + 4] = delay;
                return;
            }
        }
    }

    static void collectCell(int col, int row) {
        if (board[col][row] == null || !board[col][row].hasFlag(16)) {
            return;
        }
        // pendingFlash is raised only in state 10 during a combo. pendingSave is raised for any
        // combo.
        if (comboIndex >= 0 && currentScreen == 10) {
            pendingFlash = true;
        }
        if (board[col][row].hasFlag(16)) {
            board[col][row].strike();
            score += 75;
            // The digits are centred on the cell. row - FIRST_SPAWN_ROW turns a board row (10..19)
            // into a screen row, so with boardLeft 8 and cellWidth 20, col 2 gives x = 8 + 40 + 10 = 58.
            placeDigitSprites(75, boardLeft + col * cellWidth + (cellWidth >> 1), boardTop + (row - FIRST_SPAWN_ROW) * cellHeight + (cellHeight >> 1), 250, board[col][row].typeId);
            if (comboIndex >= 0) {
                pendingSave = true;
            }
        }
    }

    private static void clearCell(int col, int row) {
        if (board[col][row] == null || !board[col][row].hasFlag(1024)) {
            return;
        }
        if (comboIndex >= 0 && currentScreen == 10) {
            pendingFlash = true;
        }
        if (board[col][row].hasFlag(1024)) {
            board[col][row].strike();
            if (comboIndex >= 0) {
                pendingSave = true;
            }
        }
    }

    /**
     * Indexed [col][row] and allocated on first use.
     */
    static void clearVisited() {
        if (visited == null) {
            visited = new boolean[GRID_WIDTH][GRID_HEIGHT];
        }
        for (int row = 0; row < GRID_HEIGHT; row++) {
            for (int col = 0; col < GRID_WIDTH; col++) {
                visited[col][row] = false;
            }
        }
    }

    /**
     * Coordinates off the 8x20 board are ignored, so callers may pass neighbours of edge cells.
     * Only resting cells are pushed: both offsets zero and neither flag 1 nor flag 16384. Each
     * velocity is clamped to ±maxSpeed.
     */
    private static void nudgeCell(int col, int row, int dv, int dh) {
        if (col >= 0 && col < GRID_WIDTH) {
            if (row >= 0 && row < GRID_HEIGHT) {
                if (board[col][row] != null && !board[col][row].hasFlag(1) && !board[col][row].hasFlag(16384) && board[col][row].offsetX == 0 && board[col][row].offsetY == 0) {
                    board[col][row].velocityX += dv;
                    if (board[col][row].velocityX > maxSpeed) {
                        board[col][row].velocityX = maxSpeed;
                    }
                    if (board[col][row].velocityX < -maxSpeed) {
                        board[col][row].velocityX = -maxSpeed;
                    }
                    board[col][row].velocityY += dh;
                    if (board[col][row].velocityY > maxSpeed) {
                        board[col][row].velocityY = maxSpeed;
                    }
                    if (board[col][row].velocityY < -maxSpeed) {
                        board[col][row].velocityY = -maxSpeed;
                    }
                }
            }
        }
    }

    static void activateCell(int col, int row) {
        int i;
        int x = boardLeft + col * cellWidth + (cellWidth >> 1);
        int y = boardTop + (row - FIRST_SPAWN_ROW) * cellHeight + (cellWidth >> 1);
        // A cell in phase 5 or carrying flag 32768 is not activated again.
        if (board[col][row].phase == 5 || board[col][row].hasFlag(32768)) {
            return;
        }
        switch (board[col][row].unitKind) {
            case 2:
                counters[BB_GEMS_COLLECTED]++;
                flashRow(col, row, true, 0);
                hitCounter(col, row, 0);
                spawnEffect(x, y, 4110, 1, 0, 999999, 0, 0);
                for (i = 0; i < NUM_GOALS; ++i) {
                    // goals holds groups of three ints: a kind, then a count compared against
                    // counters[BB_GEMS_COLLECTED]. Each match plays sound 58 and blocks the
                    // calling thread for 500 ms.
                    if (goals[i * NUM_BONUS_PROP] != BONUS_ELIMINATE_XTALS || counters[BB_GEMS_COLLECTED] != goals[i * NUM_BONUS_PROP + BONUS_GOAL]) continue;
                    playSound(58);
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                }
                break;
            case 3:
                counters[BB_GEMS_COLLECTED]++;
                flashColumn(col, row, true, 0);
                hitCounter(col, row, 0);
                spawnEffect(x, y, 4110, 0, 0, 999999, 0, 0);
                for (i = 0; i < NUM_GOALS; ++i) {
                    if (goals[i * NUM_BONUS_PROP] != BONUS_ELIMINATE_XTALS || counters[BB_GEMS_COLLECTED] != goals[i * NUM_BONUS_PROP + BONUS_GOAL]) continue;
                    playSound(58);
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                }
                break;
            case 4:
                hitCounter(col, row, 0);
                x = boardLeft + col * cellWidth + (cellWidth >> 1);
                y = boardTop + (row - FIRST_SPAWN_ROW) * cellHeight + (cellWidth >> 1);
                // The first activation sets flag 16384, so a second activation takes the else
                // branch and does not count again. Both paths queue flashes on all eight
                // neighbours.
                if (!board[col][row].hasFlag(16384)) {
                    spawnEffect(x, y, 4109, 0, 0, 999999, 0, 0, 0, 19);
                    counters[BB_BLOCKS_REMOVED]++;
                    board[col][row].stage = 1;
                    board[col][row].phase = 4;
                    board[col][row].addFlags(16384);
                    board[col][row].updatePose(true);
                    board[col][row].timeout = 1000;
                    for (i = 0; i < NUM_GOALS; ++i) {
                        if (goals[i * NUM_BONUS_PROP] != BONUS_ELIMINATE_XTALS_1 || counters[BB_BLOCKS_REMOVED] != goals[i * NUM_BONUS_PROP + BONUS_GOAL]) continue;
                        playSound(58);
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    spawnEffect(x, y, 4109, 3, 0, 999999, 0, 0, 0, 19);
                }
                hitCell(col - 1, row - 1, false, GameUnit.defaultDelay);
                hitCell(col, row - 1, false, GameUnit.defaultDelay);
                hitCell(col + 1, row - 1, false, GameUnit.defaultDelay);
                hitCell(col - 1, row, false, GameUnit.defaultDelay);
                hitCell(col + 1, row, false, GameUnit.defaultDelay);
                hitCell(col - 1, row + 1, false, GameUnit.defaultDelay);
                hitCell(col, row + 1, false, GameUnit.defaultDelay);
                hitCell(col + 1, row + 1, false, GameUnit.defaultDelay);
                break;
            case 5:
                counters[BB_RECT_REMOVED]++;
                hitCounter(col, row, 0);
                spawnEffect(x, y, 4115, 16, 0, 999999, 0, GameUnit.cycleTicks);
                removePieceType(nextPieceType(-1));
                for (i = 0; i < NUM_GOALS; ++i) {
                    if (goals[i * NUM_BONUS_PROP] != BONUS_FREE_ANCIENTS || counters[BB_BLOCKS_REMOVED] != goals[i * NUM_BONUS_PROP + BONUS_GOAL]) continue;
                    playSound(58);
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                }
        }
    }

    /**
     * The start cell itself is not queued. Each other cell waits delay + effectSpacing * distance,
     * e.g. effectSpacing 50 at distance 3 adds 150.
     */
    private static void flashRow(int col, int row, boolean withSound, int delay) {
        if (withSound) {
            playSound(19);
        }
        clearVisited();
        int c = col + 1;
        while (c < GRID_WIDTH) {
            hitCell(c, row, true, delay + effectSpacing * Math.abs(col - c));
            ++c;
        }
        c = col - 1;
        while (c >= 0) {
            hitCell(c, row, true, delay + effectSpacing * Math.abs(col - c));
            --c;
        }
    }

    /**
     * Upward the flashes stop at row 10, the first board row drawn. Downward they run to row 19.
     */
    private static void flashColumn(int col, int row, boolean withSound, int delay) {
        if (withSound) {
            playSound(19);
        }
        clearVisited();
        int r = row + 1;
        while (r < GRID_HEIGHT) {
            hitCell(col, r, true, delay + effectSpacing * Math.abs(row - r));
            ++r;
        }
        r = row - 1;
        while (r >= FIRST_SPAWN_ROW) {
            hitCell(col, r, true, delay + effectSpacing * Math.abs(row - r));
            --r;
        }
    }

    /**
     * This is a sliding window of nine bytes, newest at index 8. The oldest byte at index 0 is
     * dropped, so historyBuf needs at least 9 entries.
     */
    static void pushHistory(byte value) {
        int i = 0;
        while (i < 8) {
            historyBuf[i] = historyBuf[i + 1];
            ++i;
        }
        historyBuf[8] = value;
    }

    static void resumeGame() {
        if (inputLocked) {
            return;
        }
        leavePause(0);
    }

    // true moves the value 20 towards zero without crossing it, false adds 60.
    static void adjustSlider(boolean settle) {
        // Example: 50 becomes 30, while 10 would become -10 and is clamped to 0.
        if (settle) {
            short value = readField(7, 36, 16);
            int next = 0;
            if (value > 0) {
                next = value - 20;
            } else if (value < 0) {
                next = value + 20;
            }
            if (value < 0 && next > 0 || value > 0 && next < 0) {
                next = 0;
            }
            writeField(7, 36, 16, next);
            return;
        }
        writeField(7, 36, 16, readField(7, 36, 16) + 60);
    }

    /**
     * Screen 26 shows three items, any other screen four. Item i owns fields 21 + 6i upward.
     * Unselected items shift fields +1, +2 and +5, the selected item shifts only its base field,
     * and every shift is half of field (8,43,6).
     */
    static void layoutMenu() {
        int itemCount;
        int inGame = state == 26 ? 1 : 0;
        int shift = inGame != 0 ? readField(8, 43, 6) / 2 : 0;
        int selected = TileScreen.screenMode - 6;
        itemCount = inGame != 0 ? 3 : 4;
        int i = 0;
        while (i < itemCount) {
            if (selected != i) {
                drawEntry(8, 22 + i * 6, false, shift, 0);
                drawEntry(8, 23 + i * 6, false, shift, 0);
                drawEntry(8, 26 + i * 6, false, shift, 0);
            }
            ++i;
        }
        short field25 = getDefaultAttr(8, 25, 2);
        short field37 = getDefaultAttr(8, 37, 2);
        short field24 = getDefaultAttr(8, 24, 2);
        short field36 = getDefaultAttr(8, 36, 2);
        writeField(8, 25, 2, field25 + shift);
        writeField(8, 37, 2, field37 + shift);
        writeField(8, 24, 2, field24 + shift);
        writeField(8, 36, 2, field36 + shift);
        if (inGame != 0) {
            writeField(8, 43, 8, 0);
        } else {
            writeField(8, 43, 8, 1);
        }
        drawEntry(8, 21 + selected * 6, false, shift, 0);
        drawLayoutElement(8, 25);
        drawLayoutElement(8, 37);
        drawLayoutElement(8, 43);
        drawLayoutElement(8, 45);
    }

    static void enterMenuScreen() {
        Sprite sprite;
        hideLayer(20);
        hideLayer(23);
        menuOpen = false;
        needsRedraw = true;
        resetBoard();
        showLayer(20);
        if (!slotsReady) {
            loadSlotTable();
        }
        stopAllSounds();
        slideA = 300;
        rangeMax = 300;
        needsRedraw = true;
        // Exactly one of elements 0 and 1 is made visible, depending on URL support.
        if (isUrlSupported()) {
            writeField(20, 0, 11, 1);
            writeField(20, 1, 11, 0);
        } else {
            writeField(20, 0, 11, 0);
            writeField(20, 1, 11, 1);
        }
        short x = readField(20, 4, 2);
        short y = readField(20, 4, 3);
        (sprite = statusSprite).x = x;
        sprite.y = y;
        clearButtonPresses(20);
    }

    /**
     * getAppProperty returns null for an absent property, so the caught exception gives false.
     * Only values longer than five characters count as supported.
     */
    static boolean isUrlSupported() {
        try {
            int length = midlet.getAppProperty("URL-SUPPORT").length();
            if (length > 5) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    static void startGame() {
        // Runs at most once while started stays true. The calling thread is blocked for 600 ms
        // after sound 73 starts, and an interrupt only cuts that wait short.
        if (started) {
            return;
        }
        Frame.prepare();
        playSound(73);
        try {
            Thread.sleep(600L);
        } catch (InterruptedException e) {
        }
        started = true;
        loadPending = true;
        reloadRequested = true;
        flags[12] = 0;
        slideC = 0;
        dirtyFlag = true;
        setNextState(26);
    }

    static void showHighScores() {
        drawGame();
        renderItem(23, 2, 0, 0);
    }

    /**
     * Each timer counts down by the frame time and never goes below 0.
     */
    static void tickTimers() {
        if ((slideA -= frameDelta) < 0) {
            slideA = 0;
        }
        if ((slideB -= frameDelta) < 0) {
            slideB = 0;
        }
        if ((slideC -= frameDelta) < 0) {
            slideC = 0;
        }
    }

    static void tickSecondaryTimers() {
        if ((timerB -= frameDelta) < 0) {
            timerB = 0;
        }
        if ((timerC -= frameDelta) < 0) {
            timerC = 0;
        }
    }

    /**
     * Piecewise easing with an overshoot, using max = rangeMax = 300. The value goes 0→4 over
     * 0..75, 4→-10 over 75..125, then -10→300 over 125..300. For example, slide 300 gives
     * 310*175/175-10 = 300. This requires rangeMax != 125.
     */
    static void computeLevelOffset(boolean twoAxes) {
        int bound;
        int max;
        if (twoAxes) {
            max = rangeMax;
            bound = rangeMax + 10;
            if (125 < slideA) {
                offsetX = bound * (slideA - 125) / (max - 125) - 10;
            } else if (75 < slideA && slideA <= 125) {
                offsetX = -14 * (slideA - 75) / 50 + 4;
            } else if (slideA >= 0 && slideA <= 75) {
                offsetX = 4 * slideA / 75;
            }
            // offsetY changes only for slideB >= 0. tickTimers floors it at 0, so one branch
            // always applies.
            if (125 < slideB) {
                offsetY = bound * (slideB - 125) / (max - 125) - 10;
                return;
            }
            if (75 < slideB && slideB <= 125) {
                offsetY = -14 * (slideB - 75) / 50 + 4;
                return;
            }
            if (slideB >= 0 && slideB <= 75) {
                offsetY = 4 * slideB / 75;
                return;
            }
        } else {
            // With rangeEnd 300 the bound is 275. slideC 300..275 moves the offset 0→-10, then
            // 275..0 moves it -10→rangeMax. This requires rangeEnd != 25.
            max = rangeMax;
            bound = rangeEnd - 25;
            int end = rangeEnd;
            if (bound < slideC) {
                offsetX = 10 * (slideC - bound) / (end - bound) - 10;
                return;
            }
            if (slideC >= 0) {
                offsetX = (-10 - max) * slideC / bound + max;
            }
        }
    }

    /**
     * first: timerB 300→300, 75→-10, 25→5, 0→0. Otherwise: timerC 300→0, 275→-10, 0→300. The ends
     * of neighbouring pieces agree, so the curve has no jump.
     */
    static void computeSecondaryOffset(boolean first) {
        if (first) {
            if (75 < timerB) {
                offsetX = 310 * (timerB - 75) / 225 - 10;
                return;
            }
            if (25 < timerB && timerB <= 75) {
                offsetX = -15 * (timerB - 25) / 50 + 5;
                return;
            }
            if (timerB >= 0 && timerB <= 25) {
                offsetX = 5 * timerB / 25;
            }
        } else {
            if (275 < timerC) {
                offsetX = 10 * (timerC - 275) / 25 - 10;
                return;
            }
            if (timerC >= 0) {
                offsetX = -310 * timerC / 275 + 300;
            }
        }
    }

    static void updateOffset(boolean active, boolean first) {
        if (active) {
            computeSecondaryOffset(first);
        } else {
            offsetX = 0;
        }
    }

    static void paintSprite(Sprite sprite) {
        int x = sprite.x;
        int y = sprite.y;
        // Clip bounds are inclusive on both edges.
        if (clipEnabled) {
            if (x < clipX || x > clipX + clipW) {
                return;
            }
            if (y < clipY || y > clipY + clipH) {
                return;
            }
        }
        sprite.x = x;
        sprite.y = y;
        sprite.draw();
        // The entry position is written back after render, so the sprite keeps the position it had
        // before drawing.
        sprite.x = x;
        sprite.y = y;
    }

    /**
     * Every call creates and loads all 75 sprites again. Timer -1 lets a particle advance straight
     * away.
     */
    private static void initDigitSprites() {
        if (digitTimers == null) {
            digitTimers = new int[75];
        }
        if (digitSprites == null) {
            digitSprites = new Sprite[75];
        }
        int i = 0;
        while (i < 75) {
            digitSprites[i] = new Sprite();
            digitSprites[i].setImage(imageData[11]);
            digitTimers[i] = -1;
            ++i;
        }
    }

    static void updateDigitSprites() {
        if (digitSprites == null) {
            initDigitSprites();
        }
        int i = 0;
        while (i < digitSprites.length) {
            // A positive timer delays the particle: it counts down to 0 before advance runs. A
            // timer of 0 or less means the particle advances every frame.
            if (digitSprites[i] != null && digitTimers[i] <= 0) {
                digitSprites[i].update(frameDelta);
            } else if (digitTimers[i] > 0) {
                digitTimers[i] = digitTimers[i] - frameDelta;
                if (digitTimers[i] < 0) {
                    digitTimers[i] = 0;
                }
            }
            ++i;
        }
    }

    static void clearDigitTimers() {
        if (digitTimers != null) {
            int i = 0;
            while (i < 75) {
                // Zero lets every particle advance on the next update.
                digitTimers[i] = 0;
                ++i;
            }
        }
    }

    /**
     * Checks the six three-cell windows that contain (col,row), three in its row and three in its
     * column. A negative id never starts a match.
     */
    private static boolean hasLineOfThree(int col, int row) {
        boolean found = false;
        int type;
        if ((type = getObjectId(col, row)) >= 0) {
            if (type == getObjectId(col - 1, row) && type == getObjectId(col - 2, row)) {
                found = true;
            } else if (type == getObjectId(col - 1, row) && type == getObjectId(col + 1, row)) {
                found = true;
            } else if (type == getObjectId(col + 1, row) && type == getObjectId(col + 2, row)) {
                found = true;
            } else if (type == getObjectId(col, row - 1) && type == getObjectId(col, row - 2)) {
                found = true;
            } else if (type == getObjectId(col, row - 1) && type == getObjectId(col, row + 1)) {
                found = true;
            } else if (type == getObjectId(col, row + 1) && type == getObjectId(col, row + 2)) {
                found = true;
            }
        }
        return found;
    }

    // A negative seed uses the current time.
    static void seedRandom(int seed) {
        // Builds 1000 values from randomInt(0, 7) and restarts reading at index 0. A seed of 0 or
        // more makes the sequence repeatable.
        randomBytes = new byte[1000];
        if (seed >= 0) {
            setSeed(seed);
        } else {
            setSeed(System.currentTimeMillis());
        }
        int i = 0;
        while (i < randomBytes.length) {
            randomBytes[i] = (byte) randomInt(0, 7);
            ++i;
        }
        randomIndex = 0;
    }

    // Takes the next free unit after the cursor and prepares it for the given kind.
    private static GameUnit allocateUnit(int kind) {

        for (int i = 1; i < unitPool.length; i++) {

            // Starts one slot after the cursor and wraps modulo 200. The cursor's own slot is
            // checked last, never first, because i starts at 1.
            int idx = (unitCursor + i) % 200;

            // phase -1 marks a free slot. Reset and phase 0 happen before setState so the new kind
            // is applied to a cleared unit.
            if (unitPool[idx].phase == -1) {

                unitCursor = idx;
                unitPool[unitCursor].reset();
                unitPool[unitCursor].phase = 0;

                // If setState leaves unitKind at -1, the slot is freed again (phase -1) and null
                // is returned. The cursor still stays on that slot.
                unitPool[unitCursor].setState(kind);

                if (unitPool[unitCursor].unitKind == -1) {
                    unitPool[unitCursor].phase = -1;
                    return null;
                }

                return unitPool[unitCursor];
            }
        }

        return null;
    }

    private static int getTile(int col, int row) {
        // The cell comes from stageIndex and stageOffset. col and row only index inside that cell's
        // tile grid.
        int cell = firstIndexOf(stageIndex) + stageOffset;

        byte width = mapWidths[cell];
        byte height = mapHeights[cell];

        // Any coordinate outside the cell's width or height returns 34 instead of reading
        // mapCells.
        if (col >= width || row >= height) return 34;

        // Masks the signed byte to 0..255, so byte -1 reads as 255.
        return mapCells[cell][col + row * width] & 255;
    }

    private static void drawTimer(boolean skip) {
        if (!clockRunning) {
            return;
        }
        if (!skip) {
            short top = readField(19, 70, 3);
            if (!skip && hasSlotItems && (faceAnim != -1 || panelOffset >= -panelHeight)) {
                pauseGame();
            }
            if (isTimed) {
                // Bit 256 of the clock toggles every 256 ms. Below 10000 ms left, or with comboCount
                // below 5, the number alternates between styles 3 and 4.
                if (roundTimer < 10000 && (System.currentTimeMillis() & 256) != 0) {
                    drawText(roundTimer / 1000 + "", 19, 4);
                } else {
                    drawText(roundTimer / 1000 + "", 19, 3);
                }
            } else {
                // A negative comboCount is stored back as 0 before display.
                if (comboCount < 0) {
                    comboCount = 0;
                }
                if (comboCount < 5 && (System.currentTimeMillis() & 256) != 0) {
                    drawText(comboCount + "", 19, 4);
                } else {
                    drawText(comboCount + "", 19, 3);
                }
            }
            drawCounters(top);
            if (score >= goldTier1) {
                drawText(formatNumber(score), 19, 64, 0, 0);
                return;
            }
            drawText(formatNumber(score), 19, 67, 0, 0);
        }
    }

    private static void drawCounters(int scrollY) {
        if (hasTargets) {

            if (remainingCells <= 0) {

                if (hasSlotItems) {

                    drawEntry(19, 133, false, 0, -scrollY);

                } else {

                    drawEntry(19, 134, false, 0, -scrollY);

                }

            } else if (hasSlotItems) {

                drawText(
                        remainingCells + "",
                        19,
                        130,
                        0,
                        -scrollY
                );

            } else if (hasTargets) {

                drawText(
                        remainingCells + "",
                        19,
                        131,
                        0,
                        -scrollY
                );

            } else {

                drawText(
                        remainingCells + "",
                        19,
                        132,
                        0,
                        -scrollY
                );

            }

            if (iconSprites[0].frame != null) {
                short spriteX = readField(19, 137, 2);
                int spriteY = readField(19, 136, 3) - scrollY;
                // iconSprites[0] is repositioned only when the level has no booster lanes. With
                // lanes it is drawn at its existing position.
                if (!hasSlotItems && hasTargets) {
                    Sprite sprite = iconSprites[0];
                    sprite.x = spriteX;
                    sprite.y = spriteY;
                }
                paintSprite(iconSprites[0]);
            }

        } else {

            for (int k = 0; k < NUM_GOALS; k++) {

                // Each slot uses three entries: [k*3] is -1 when unused, and [k*3+1] and [k*3+2]
                // are compared. When they are equal, the done sprite 133+k is shown. Otherwise the
                // difference is drawn with 130+k, for example 5 - 2 shows "3".
                if (goals[k * NUM_BONUS_PROP] != -1) {

                    boolean unfinished = false;

                    if (goals[k * NUM_BONUS_PROP + BONUS_COUNT] == goals[k * NUM_BONUS_PROP + BONUS_GOAL]) {

                        drawEntry(19, k + 133, false, 0, -scrollY);

                    } else {

                        unfinished = true;

                    }

                    if (unfinished) {

                        drawText(
                                (goals[k * NUM_BONUS_PROP + BONUS_GOAL] - goals[k * NUM_BONUS_PROP + BONUS_COUNT]) + "",
                                19,
                                k + 130,
                                0,
                                -scrollY
                        );

                    }
                }
            }
        }
        boolean anyGoalSet = false;
        int k = 0;
        // anyGoalSet becomes true if any of the three slots is in use (first entry above -1).
        while (true) {
            if (k >= NUM_GOALS) {
                break;
            } else if (goals[k * NUM_BONUS_PROP] > -1) {
                anyGoalSet = true;
                break;
            } else {
                k++;
            }
        }
        if (!anyGoalSet && !hasTargets) {
            if (score >= goldTier1) {
                drawEntry(19, 159, false, 0, -scrollY);
            } else {
                drawEntry(19, 158, false, 0, -scrollY);
            }
        } else if (score >= goldTier1) {
            if (hasSlotItems) {
                drawEntry(19, 141, false, 0, -scrollY);
            } else {
                drawEntry(19, 159, false, 0, -scrollY);
            }
        } else if (hasSlotItems) {
            drawEntry(19, 140, false, 0, -scrollY);
        } else {
            drawEntry(19, 158, false, 0, -scrollY);
        }
    }

    static boolean tryBeginAction(int key, int duration) {
        // A repeat of the held key is refused while its timer runs. Keys 243 and 508 clear the
        // lock and the timer first, so they always start.
        if (key == pendingEvent && keyTimer > 0)
            return false;

        if (key == 243 || key == 508) {
            keyLock = false;
            keyTimer = 0;
        }

        if (keyTimer <= 0) {

            pendingEvent = key;
            pendingEvent = key;
            keyTimer = duration;

            if (key == 243 || key == 508) {
                // For keys 243 and 508 the anchor is set to the negated HUD x at the moment the
                // action starts.
                cameraOffset = -getScreenWidth();
            }

            return true;
        }

        return false;
    }

    private static void markTierReached(int index) {
        int required = 0;

        // Index 0..2 selects goldTier1..goldTier3. Any other index leaves required at 0, which every
        // non-negative score meets.
        switch (index) {

            case 0:
                required = goldTier1;
                break;

            case 1:
                required = goldTier2;
                break;

            case 2:
                required = goldTier3;
                break;
        }

        if (score >= required) {

            // Copies the positions from layout entries 30+index and 33+index into fields 10 and 11
            // of item 21+index.
            short x = layouts[19][index + 30][1];
            short y = layouts[19][index + 33][1];

            writeField(19, index + 21, 10, x);
            writeField(19, index + 21, 11, y);
        }
    }

    private static void writeTierMarkerPos(int slot, int pos) {
        // Each slot writes pos into items 40+4*slot to 43+4*slot, for example slot 1 into 44..47.
        // Fields 16 and 15 alternate.
        switch (slot) {
            case 0:
                writeField(19, 42, 16, pos);
                writeField(19, 43, 15, pos);
                writeField(19, 40, 16, pos);
                writeField(19, 41, 15, pos);
                break;

            case 1:
                writeField(19, 46, 16, pos);
                writeField(19, 47, 15, pos);
                writeField(19, 44, 16, pos);
                writeField(19, 45, 15, pos);
                break;

            case 2:
                writeField(19, 50, 16, pos);
                writeField(19, 51, 15, pos);
                writeField(19, 48, 16, pos);
                writeField(19, 49, 15, pos);
                break;
        }
    }

    static void markReachedTiers() {
        if (bonusStage) {
            if (score >= goldTier1) {
                writeField(19, 21, 10, readField(19, 38, 1));
                writeField(19, 21, 11, readField(19, 39, 1));
            }
            return;
        }
        markTierReached(0);
        markTierReached(1);
        markTierReached(2);
    }

    private static void drawPanel() {
        if (currentScreen >= 7) {
            return;
        }
        short left = readField(19, 18, 2);
        short width = readField(19, 18, 6);
        // Bar position is x + width*score/goldTier3, so goldTier3 must be non-zero. For example, x 10,
        // width 100, goldTier3 2000 and score 500 give 35.
        int fillEnd = left + ((width * score) / goldTier3);
        setClip(graphics, 0, 0, fillEnd, getScreenHeight());
        drawLayoutElement(19, 17);
        setClip(graphics, 0, 0, getScreenWidth(), getScreenHeight());
        int markerPos = left + ((width * score) / goldTier3);
        // The marker is clamped to the bar end once score passes goldTier3.
        if (score > goldTier3) {
            markerPos = left + width;
        }
        drawEntry(19, 20, false, markerPos, 0);
        if (bonusStage) {
            drawLayoutElement(19, 21);
            if (goalIndex == 0) {
                if (score >= goldTier1) {
                    drawLayoutElement(19, 50);
                    drawText(goldTier1 + "", 19, 51);
                } else {
                    drawLayoutElement(19, 48);
                    drawText(goldTier1 + "", 19, 49);
                }
            }
        } else {
            renderItem(19, 21, 0, 0);
            renderItem(19, 22, 0, 0);
            renderItem(19, 23, 0, 0);
            // Any non-zero hintMode hides the goal text and sets goalIndex to -1.
            if (hintMode != 0) {
                goalIndex = -1;
            } else if (goalIndex == 0) {
                if (score >= goldTier1) {
                    drawLayoutElement(19, 42);
                    drawText(goldTier1 + "", 19, 43);
                } else {
                    drawLayoutElement(19, 40);
                    drawText(goldTier1 + "", 19, 41);
                }
            } else if (goalIndex == 1) {
                if (score >= goldTier2) {
                    drawLayoutElement(19, 46);
                    drawText(goldTier2 + "", 19, 47);
                } else {
                    drawLayoutElement(19, 44);
                    drawText(goldTier2 + "", 19, 45);
                }
            } else if (goalIndex == 2) {
                if (score >= goldTier3) {
                    drawLayoutElement(19, 50);
                    drawText(goldTier3 + "", 19, 51);
                } else {
                    drawLayoutElement(19, 48);
                    drawText(goldTier3 + "", 19, 49);
                }
            }
        }
        setClip(graphics, 0, 0, getScreenWidth(), getScreenHeight());
    }

    static void updateResult() {
        if (state != -1 && state != 1 && lastTick != 0 && cooldown <= 0) {
            // Energy is capped at 131070, twice the 65535 "full" mark. With frameDelta 16 it gains
            // 688 per tick, so it fills in about 96 ticks.
            energy += 43 * frameDelta;
            if (energy > 131070) {
                energy = 131070;
            }
        }
        setVisible(22, !paused);
        setVisible(15, !paused);
        boolean passed = canProceed() && score >= goldTier1;
        int input = getInput(22);
        if (pollInput() == 19 && !paused) {
            if (passed) {
                input = 33;
            } else {
                input = 0;
            }
        }
        if (checkKeyAction(3)) {
            enableButton(22, 190);
        } else {
            disableButton(22, 190);
        }
        checkKeyAction(1);
        cooldown -= frameDelta;
        // True only on the tick where cooldown crosses from positive to zero or below, so the
        // final flag and the reward start fire once.
        if (cooldown <= 0 && cooldown + frameDelta > 0 && passed) {
            flagFinal = true;
            if (checkKeyAction(3)) {
                rewardAnimating = true;
                playSound(80);
                rewardProgress = 0;
            }
        }
        // Edge test: energy was below 65535 before this tick's gain and is at or above it now.
        if (checkKeyAction(2) && cooldown <= 0 && energy >= 65535 && energy - (43 * frameDelta) < 65535 && passed) {
            rewardAnimating = true;
            playSound(80);
            rewardProgress = 0;
        }
        laneClock += frameDelta;
        if (laneTimers == null) {
            laneTimers = new int[3];
        }
        for (int lane = 0; lane < 3; lane++) {
            laneTimers[lane] -= frameDelta;
            if (laneTimers[lane] < 0) {
                laneTimers[lane] = 0;
            }
        }
        for (int lane = 0; lane < 3; lane++) {
            if (passed) {
                // Lanes start one after another, lane i at laneClock > 1200 + 500*i (1200, 1700,
                // 2200). justStarted is true only on the tick the clock crosses that mark, so the
                // 200 timer is armed once.
                boolean started = laneClock > 1200 + (lane * 500);
                boolean justStarted = laneClock > 1200 + (lane * 500) && laneClock - frameDelta <= (lane * 500) + 1200;
                if (levelTier > lane && started) {
                    if (justStarted) {
                        laneTimers[lane] = 200;
                    }
                    if (laneTimers[lane] < 0) {
                        continue;
                    } else {
                        int availPixels = laneSpan;
                        int availPixels2 = laneSpan;
                        int offsetForX = 0;
                        if (75 < laneTimers[lane]) {
                            // Lane offset curve over the 200-tick timer: 0 at t=0, up to 5 at
                            // t=25, down to -10 at t=75, then rising linearly from -10 toward
                            // laneSpan. laneSpan must not be 75 or this divides by zero.
                            offsetForX = (((availPixels2 - (-10)) * (laneTimers[lane] - 75)) / (availPixels - 75)) - 10;
                        } else if (25 < laneTimers[lane] && laneTimers[lane] <= 75) {
                            // Middle segment: t=75 gives 50*-15/50+5 = -10, and t=26 gives 5 - 0 =
                            // 5, so it joins both neighbouring segments.
                            offsetForX = ((laneTimers[lane] - 25) * (-15)) / 50 + 5;
                        } else if (0 <= laneTimers[lane] && laneTimers[lane] <= 25) {
                            offsetForX = (5 * laneTimers[lane]) / 25;
                        }
                        int dx = 0;
                        if (lane == 0) {
                            // Lane 0 moves left and lane 2 moves right by 1.5 times the offset,
                            // for example 10 becomes -15 or 15. Lane 1 keeps its x.
                            dx = (offsetForX * -300) / 200;
                        } else if (lane == 2) {
                            dx = (offsetForX * 300) / 200;
                        }
                        int laneX = dx + getDefaultAttr(22, lane + 20, 2);
                        int availPixels3 = laneSpan;
                        int availPixels4 = laneSpan;
                        int offsetForY = 0;
                        if (75 < laneTimers[lane]) {
                            offsetForY = (((availPixels4 - (-10)) * (laneTimers[lane] - 75)) / (availPixels3 - 75)) - 10;
                        } else if (25 < laneTimers[lane] && laneTimers[lane] <= 75) {
                            offsetForY = ((laneTimers[lane] - 25) * (-15)) / 50 + 5;
                        } else if (0 <= laneTimers[lane] && laneTimers[lane] <= 25) {
                            offsetForY = (5 * laneTimers[lane]) / 25;
                        }
                        // Every lane moves vertically by -1.5 times the offset, whatever its
                        // index.
                        int laneY = ((offsetForY * -300) / 200) + getDefaultAttr(22, lane + 20, 3);
                        writeField(22, lane + 20, 2, laneX);
                        writeField(22, lane + 20, 3, laneY);
                    }
                    // Resets the lane once less than one frame of its timer is left.
                    if (laneTimers[lane] > 0 && laneTimers[lane] - frameDelta < 0) {
                        loadSlot(22, lane + 20);
                    }
                }
            }
        }
        if (rewardAnimating && auState == 0) {
            if (checkKeyAction(3)) {
                short startX = readField(22, 204, 2);
                short startY = readField(22, 204, 3);
                short endX = readField(22, 203, 2);
                short endY = readField(22, 203, 3);
                int x = interpolate(startX, endX, rewardProgress);
                int y = interpolate(startY, endY, rewardProgress);
                cursorSprite.x = x;
                cursorSprite.y = y;
                spawnEffect(x + randomInt(-17, 18), y, 13, 299, 0, 10000, 1, 0, 2);
                // Progress runs from 0 to 65535 as the interpolation fraction. With frameDelta 16
                // it adds 1120 per tick, so it finishes in about 59 ticks.
                rewardProgress += frameDelta * 70;
                if (rewardProgress > 65535) {
                    rewardProgress = 65535;
                    rewardAnimating = false;
                    spawnEffect(endX, endY, 14, 10, 0, 10000, 1, 0, 2);
                    if (!cheatMode) {
                        restoreLives(1);
                    }
                    rewardDone = true;
                }
            } else if (checkKeyAction(2)) {
                short startX = readField(22, 5, 2);
                short startY = readField(22, 5, 3);
                short endX = readField(22, 6, 2);
                short endY = readField(22, 6, 3);
                int x = interpolate(startX, endX, rewardProgress);
                int y = interpolate(startY, endY, rewardProgress);
                cursorSprite.x = x;
                cursorSprite.y = y;
                spawnEffect(x + randomInt(-17, 18), y, 13, 299, 0, 10000, 1, 0, 2);
                rewardProgress += frameDelta * 70;
                if (rewardProgress > 65535) {
                    rewardProgress = 65535;
                    rewardAnimating = false;
                    spawnEffect(endX, endY, 14, 10, 0, 10000, 1, 0, 2);
                    rewardDone = true;
                    if (!isIapEnabled() && !cheatMode) {
                        // The reward path credits levelTier here and sets rewardDone, so the state
                        // 0 and 33 branches below skip their own credit.
                        bonusPoints = clampScore(bonusPoints + levelTier);
                    }
                }
            }
        }
        if (refreshPending) {
            refreshLayout(passed);
            refreshPending = false;
        }
        // Runs whenever the side of 65535 that energy is on differs from isFlipped.
        if ((energy >= 65535 && !isFlipped) || (energy < 65535 && isFlipped)) {
            resetBoardState();
            int cell = firstIndexOf(stageIndex) + stageOffset;
            if (exceedsFirstCount(cell) && passed && !cheatMode) {
                showDialog(12, true, true, true, 53, null, null);
                playSound(40);
            }
        }
        switch (input) {
            case 0:
                setBusy(false);
                if (passed) {
                    facing = 0;
                    int cell = firstIndexOf(stageIndex) + stageOffset;
                    if (!exceedsFirstCount(cell) && !bonusStage) {
                        // Steps to the next row. It moves to the next column when the new cell is
                        // an end cell, or when grouping wraps at the last column before the next
                        // group and the cell starts a group.
                        stageOffset++;
                        int nextCell = firstIndexOf(stageIndex) + stageOffset;
                        if ((unlockGateEnabled && stageIndex == nextGroup() - 1 && isGroupStart(nextCell)) || exceedsFirstCount(nextCell)) {
                            stageIndex++; stageOffset = 0;
                        }
                    }
                } else {
                    facing = 2;
                }
                returnScreen = currentScreen;
                if (passed) {
                    animDelay = 10;
                } else {
                    animDelay = 18;
                }
                DialogScreen.close();
                clearLevel();
                cooldown = -1000;
                rewardAnimating = false;
                // Guarded by rewardDone so levelTier is not added to bonusPoints twice in one
                // round.
                if (!rewardDone) {
                    if (!checkKeyAction(2) && passed) {
                        restoreLives(1);
                    }
                    if (!isIapEnabled() && currentStage == stageCount - 1) {
                        bonusPoints = clampScore(bonusPoints + levelTier);
                    }
                }
                setNextState(4);
                break;
            case 4:
                setBusy(true);
                try {
                    // Blocks the calling thread for 600 ms before saving.
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                }
                saveFullHeader();
                ready = true;
                setNextState(31);
                return;
            // State 47 consumes the -90 action and then runs the state 33 handling.
            case 47:
                consumeKeyAction(-90);
                // falls through
            case 33:
                setBusy(true);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                }
                if (passed) {
                    int cell = firstIndexOf(stageIndex) + stageOffset;
                    if (stageIndex == 6 && stageOffset == 17 && !cheatMode) {
                        hasLevelFlag = true;
                    }
                    if (!exceedsFirstCount(cell)) {
                        stageOffset++;
                    }
                    returnScreen = currentScreen;
                    facing = 0;
                    animDelay = 18;
                    clearLevel();
                    cooldown = -1000;
                    rewardAnimating = false;
                    if (!rewardDone) {
                        if (!checkKeyAction(2)) {
                            restoreLives(1);
                        }
                        if (!isIapEnabled() && currentStage == stageCount - 1) {
                            bonusPoints = clampScore(bonusPoints + levelTier);
                        }
                    }
                    setNextState(4);
                    return;
                }
                break;
            case 63:
                if (stateTime > 1200) {
                    resetBoardState();
                    return;
                }
                break;
            case 138:
                if (lives != 8) {
                    selectedItem = 0;
                    pendingTab = 2;
                    setBusy(true);
                    setNextState(22);
                    return;
                }
                break;
            case 139:
                return;
        }
    }

    static void updateMenu() {
        int i;
        int j;
        setVisible(19, !paused);
        int i2 = getInput(19);
        // On screen 19, state 10 is forced whenever button 248 on screen 23 is not held.
        if (pollInput() == 19 && !isButtonDown(23, 248)) {
            i2 = 10;
        }
        // The threshold is 10 with rank 4 or more, otherwise 5. It is used both for comboCount and
        // for flagged grid values.
        if (rank >= 4) {
            i = 10;
        } else {
            i = 5;
        }
        // alertLevel is only raised here. If the game is untimed and comboCount is at or above the
        // threshold, the previous level stays.
        if (isTimed) {
            alertLevel = 1;
        } else if (comboCount < i) {
            alertLevel = 2;
        }
        boolean z = false;
        // Scans rows 10..19 across columns 0..7 (board[column][row]) for a cell with flag 512 and a
        // value below the threshold. The scan stops at the first match.
        for (int i3 = 10; i3 < 20 && !z; i3++) {
            for (int i4 = 0; i4 < 8 && !z; i4++) {
                if (board[i4][i3] != null && board[i4][i3].hasFlag(512) && board[i4][i3].value < i) {
                    z = true;
                }
            }
        }
        if (z && isTimed) {
            alertLevel = 3;
        } else if (z) {
            alertLevel = 4;
        }
        if (alertSprite == null) {
            alertSprite = new Sprite();
        }
        switch (alertLevel) {
            case 3:
                alertSprite.setImage(palette[2]);
                alertSprite.setAnimation(9, -1);
                short spriteX = readField(19, 195, 2);
                short spriteX2 = readField(19, 195, 3);
                alertSprite.x = spriteX;
                alertSprite.y = spriteX2;
                break;
            case 4:
                alertSprite.setImage(palette[2]);
                alertSprite.setAnimation(9, -1);
                short spriteX3 = readField(19, 195, 2);
                short spriteX4 = readField(19, 195, 3);
                alertSprite.x = spriteX3;
                alertSprite.y = spriteX4;
                break;
        }
        alertOn = z;
        switch (i2) {
            case 9:
                if (inTutorial) {
                    playSound(73);
                    if (trialVersion) {
                        showMessage(1, true, true, false, true, 71, 436, 553);
                        return;
                    }
                    // The text id is rank + 22, capped at 30 once rank reaches 9.
                    if (!isTipSeen(j = (rank < 9 ? rank + 22 : 30))) {
                        showTip(j);
                        markTipSeen(j);
                    } else {
                        j = rank < 9 ? rank + 22 : 30;
                    }
                    if (!isTipSeen(j)) {
                        showTip(j);
                        markTipSeen(j);
                        return;
                    }
                    endTips();
                    return;
                } else if (consumeKeyAction(-100)) {
                    playSound(63);
                    isReady = false;
                    scheduleSwitch(2, false, false);
                    // Continue adds 10 or 15 seconds (roundTimer is in milliseconds) and 5 or 10
                    // to comboCount, depending on whether rank is 4 or more.
                    int i6 = rank >= 4 ? 10 : 5;
                    int i7 = rank >= 4 ? 15 : 10;
                    roundTimer = clampScore((i7 * 1000) + roundTimer);
                    comboCount = clampScore(comboCount + i6);
                    boolean z2 = false;
                    for (int i8 = 10; i8 < 20 && !z2; i8++) {
                        for (int i9 = 0; i9 < 8 && !z2; i9++) {
                            if (board[i9][i8] != null && board[i9][i8].hasFlag(512) && board[i9][i8].value < i6) {
                                z2 = true;
                            }
                        }
                    }
                    if (z2) {
                        advanceGrowth();
                    }
                    matchStreak = 0;
                    continueOffered = false;
                    roundOver = false;
                    timerVisible = true;
                    clockRunning = true;
                    countersVisible = true;
                    resumeDelay = 2000;
                    return;
                } else {
                    return;
                }
            case 10:
                playSound(73);
                setBusy(true);
                try {
                    Thread.sleep(500);
                } catch (Exception e2) {
                }
                lastButton = -1;
                scheduleSwitch(6, false, false);
                timerVisible = true;
                clockRunning = true;
                return;
            default:
                return;
        }
    }

	/**
	 * Runs the board logic for one frame: special tiles, move detection, timers,
	 * input handling, the end of a round and cell selection.
	 */
	static void updateRound() {
	    // While paused nothing advances, and a queued slot selection waits.
	    if (Game.paused) return;

	    boolean handledInput = false;

	    // Apply a slot selection queued from the previous frame
	    if (Game.pendingSlot != -1) {
	        // A pendingSlot that matches no slot id stays queued and is tried again next frame.
	        for (int i = 0; i < Game.lanes.length; i++) {
	            if (Game.lanes[i] == Game.pendingSlot) {
	                toggleUnitSelection(i);
	                Game.pendingSlot = -1;
	                break;
	            }
	        }
	    }

	    // Place queued special tiles on the board, spaced by the tick timer
	    if (allSettled() && !Game.gameOver) {
	        // chargeDelay is shared by all active entries. The first entry that finds it at 0 or
	        // below resets it to 200, and every other active entry in the same frame then
	        // subtracts frameDelta again. With n active entries and frameDelta 20, it falls by
	        // n*20 per frame.
	        for (int i = 0; i < Game.unitSelected.length; i++) {
	            if (Game.unitSelected[i]) {
	                if (Game.chargeDelay <= 0) {
	                    switch (Game.unitIds[i]) {
	                        case 0:
	                            if (Game.rowBombs > 0) {
	                                int x = 0, y = 0;
	                                boolean placed = false;
	                                // Up to 200 random tries. The effect is spawned at the last
	                                // tried cell and the counter is still decremented even if no
	                                // try succeeded. The ranges match the board loops: columns
	                                // 0-7, cell rows 10-19.
	                                for (int j = 0; !placed && j < 200; j++) {
	                                    x = Game.randomInt(0, GRID_WIDTH);
	                                    y = Game.randomInt(FIRST_SPAWN_ROW, GRID_HEIGHT);
	                                    placed = Game.tryPlace(x, y, Game.randomInt(2, 5));
	                                }
	                                // The effect is centred on the cell. With boardLeft 0, cellWidth
	                                // 40 and x 3, the x position is 0 + 120 + 20 = 140. The screen
	                                // row is y - 10.
	                                Game.spawnEffect(
	                                    Game.boardLeft + x * Game.cellWidth + (Game.cellWidth >> 1),
	                                    Game.boardTop + (y - FIRST_SPAWN_ROW) * Game.cellHeight + (Game.cellWidth >> 1),
	                                    14, 10, 0, 999999, 0, 0);
	                                Game.rowBombs--;
	                            } else Game.unitSelected[i] = false;
	                            break;

	                        case 1:
	                            if (Game.colBombs > 0) {
	                                int x = 0, y = 0;
	                                boolean placed = false;
	                                for (int j = 0; !placed && j < 200; j++) {
	                                    x = Game.randomInt(0, GRID_WIDTH);
	                                    y = Game.randomInt(FIRST_SPAWN_ROW, GRID_HEIGHT);
	                                    placed = Game.tryPlace(x, y, 5);
	                                }
	                                Game.spawnEffect(
	                                    Game.boardLeft + x * Game.cellWidth + (Game.cellWidth >> 1),
	                                    Game.boardTop + (y - FIRST_SPAWN_ROW) * Game.cellHeight + (Game.cellWidth >> 1),
	                                    14, 10, 0, 999999, 0, 0);
	                                Game.colBombs--;
	                            } else Game.unitSelected[i] = false;
	                            break;

	                        case 7:
	                            if (Game.nukeCount > 0) {
	                                int x = 0, y = 0;
	                                boolean placed = false;
	                                for (int j = 0; !placed && j < 200; j++) {
	                                    x = Game.randomInt(0, GRID_WIDTH);
	                                    y = Game.randomInt(FIRST_SPAWN_ROW, GRID_HEIGHT);
	                                    // This value is drawn and discarded, so each try uses the
	                                    // same number of random draws as in case 0.
	                                    Game.randomInt(2, 5);
	                                    // An accepted cell must be non-null, have value <= 0, and
	                                    // carry none of flags 8, 1, 4096 and 65536.
	                                    placed = x >= 0 && x < GRID_WIDTH && y >= FIRST_SPAWN_ROW && y < GRID_HEIGHT
	                                            && Game.board[x][y] != null && !Game.board[x][y].hasFlag(8)
	                                            && Game.board[x][y].value <= 0
	                                            && !Game.board[x][y].hasFlag(1)
	                                            && !Game.board[x][y].hasFlag(4096)
	                                            && !Game.board[x][y].hasFlag(65536);
	                                    // Only a cell with typeId >= 0 is replaced. The new sprite
	                                    // keeps the old typeId so colour checks still see it.
	                                    if (placed && Game.board[x][y].typeId >= 0) {
	                                        int typeId = Game.board[x][y].typeId;
	                                        Game.board[x][y] = allocateUnit(57);
	                                        Game.board[x][y].addFlags(131072);
	                                        Game.board[x][y].typeId = typeId;
	                                    }
	                                }
	                                Game.playSound(86);
	                                Game.spawnEffect(
	                                    Game.boardLeft + x * Game.cellWidth + (Game.cellWidth >> 1),
	                                    Game.boardTop + (y - FIRST_SPAWN_ROW) * Game.cellHeight + (Game.cellWidth >> 1),
	                                    14, 10, 0, 999999, 0, 0);
	                                Game.nukeCount--;
	                            } else Game.unitSelected[i] = false;
	                            break;

	                        case 2:
	                            if (Game.bigBombs > 0) {
	                                int x = 0, y = 0;
	                                boolean placed = false;
	                                // Reseeding from the clock changes every later randomInt
	                                // result, not just this placement.
	                                Game.setSeed(System.currentTimeMillis());
	                                for (int j = 0; !placed && j < 200; j++) {
	                                    x = Game.randomInt(0, GRID_WIDTH);
	                                    y = Game.randomInt(FIRST_SPAWN_ROW, GRID_HEIGHT);
	                                    placed = tryBuildAt(x, y);
	                                }
	                                Game.spawnEffect(
	                                    Game.boardLeft + x * Game.cellWidth + (Game.cellWidth >> 1),
	                                    Game.boardTop + (y - FIRST_SPAWN_ROW) * Game.cellHeight + (Game.cellWidth >> 1),
	                                    14, 10, 0, 999999, 0, 0);
	                                Game.bigBombs--;
	                            } else Game.unitSelected[i] = false;
	                            break;

	                        case 10: { // Target color selector
	                            // This kind is one-shot: it deactivates on its first run.
	                            Game.unitSelected[i] = false;
	                            Game.selectedAction = -1;
	                            if (Game.targetColor == -1) {
	                                Game.targetColor = Game.nextTypeId();
	                                boolean found = false;
	                                // A colour is picked again until at least one board cell
	                                // carries it.
	                                do {
	                                    for (int j = FIRST_SPAWN_ROW; j < GRID_HEIGHT; j++) {
	                                        for (int k = 0; k < GRID_WIDTH; k++) {
	                                            if (Game.board[k][j] != null && Game.board[k][j].typeId == Game.targetColor) {
	                                                Game.board[k][j].updatePose(false);
	                                                found = true;
	                                            }
	                                        }
	                                    }
	                                    if (!found) Game.targetColor = Game.nextTypeId();
	                                } while (!found);
	                            }
	                            break;
	                        }
	                    }
	                    Game.chargeDelay = 200;
	                } else {
	                    Game.chargeDelay -= Game.frameDelta;
	                }
	                handledInput = false;
	            }
	        }
	    }

	    // Look for a possible move: a pair of equal tiles and a third one that can be moved next to it
	    boolean matchFound = false;

	    // Pass 1: horizontal runs
	    for (int y = FIRST_SPAWN_ROW; !matchFound && y < GRID_HEIGHT; y++) {
	        for (int x = 0; x < GRID_WIDTH; x++) {
	            int id = getObjectId(x, y);
	            if (id < 0) continue;

	            // Pattern: a pair at x and x+1, with a third equal tile that can move into x+2 or
	            // x-1. For a pair at columns 2 and 3 in row 12, the candidates are (5,12), (4,11)
	            // and (4,13), provided (4,12) is occupied.
	            if (getObjectId(x + 1, y) == id) {
	                // third tile to the right of the pair
	                if ((getObjectId(x + 3, y) == id && isOccupied(x + 3, y)
	                        || getObjectId(x + 2, y - 1) == id && isOccupied(x + 2, y - 1)
	                        || getObjectId(x + 2, y + 1) == id && isOccupied(x + 2, y + 1)) && isOccupied(x + 2, y)) {
	                    // The break leaves only the column loop. The row loop stops through its
	                    // !matchFound condition.
	                    matchFound = true; break;
	                }
	                // third tile to the left of the pair
	                if ((getObjectId(x - 2, y) == id && isOccupied(x - 2, y)
	                        || getObjectId(x - 1, y - 1) == id && isOccupied(x - 1, y - 1)
	                        || getObjectId(x - 1, y + 1) == id && isOccupied(x - 1, y + 1)) && isOccupied(x - 1, y)) {
	                    matchFound = true; break;
	                }
	            } else if (getObjectId(x + 2, y) == id
	                    && (getObjectId(x + 1, y - 1) == id && isOccupied(x + 1, y - 1)
	                    || getObjectId(x + 1, y + 1) == id && isOccupied(x + 1, y + 1)) && isOccupied(x + 1, y)) {
	                // gap between two equal tiles
	                matchFound = true; break;
	            }
	        }
	    }

	    // Pass 2: vertical runs
	    for (int y = FIRST_SPAWN_ROW; !matchFound && y < GRID_HEIGHT; y++) {
	        for (int x = 0; x < GRID_WIDTH; x++) {
	            int id = getObjectId(x, y);
	            if (id < 0) continue;

	            // Same patterns as pass 1 with the axes swapped.
	            if (getObjectId(x, y + 1) == id) {
	                // third tile below the pair
	                if ((getObjectId(x, y + 3) == id && isOccupied(x, y + 3)
	                        || getObjectId(x - 1, y + 2) == id && isOccupied(x - 1, y + 2)
	                        || getObjectId(x + 1, y + 2) == id && isOccupied(x + 1, y + 2)) && isOccupied(x, y + 2)) {
	                    matchFound = true; break;
	                }
	                // third tile above the pair
	                if ((getObjectId(x, y - 2) == id && isOccupied(x, y - 2)
	                        || getObjectId(x - 1, y - 1) == id && isOccupied(x - 1, y - 1)
	                        || getObjectId(x + 1, y - 1) == id && isOccupied(x + 1, y - 1)) && isOccupied(x, y - 1)) {
	                    matchFound = true; break;
	                }
	            } else if (getObjectId(x, y + 2) == id
	                    && (getObjectId(x - 1, y + 1) == id && isOccupied(x - 1, y + 1)
	                    || getObjectId(x + 1, y + 1) == id && isOccupied(x + 1, y + 1)) && isOccupied(x, y + 1)) {
	                // gap between two equal tiles
	                matchFound = true; break;
	            }
	        }
	    }

	    // Pass 3: two neighbouring tiles reported by hasTile
	    for (int y = FIRST_SPAWN_ROW; !matchFound && y < GRID_HEIGHT; y++) {
	        for (int x = 0; x < GRID_WIDTH; x++) {
	            // Any two orthogonally adjacent cells reported by hasTile count as a possible
	            // move.
	            if (Game.hasTile(x, y)
	                    && (Game.hasTile(x, y + 1) || Game.hasTile(x, y - 1)
	                    || Game.hasTile(x - 1, y) || Game.hasTile(x + 1, y))) {
	                matchFound = true;
	                break;
	            }
	        }
	    }

	    // Pass 4: a kind 5 tile next to a movable tile
	    for (int y = FIRST_SPAWN_ROW; !matchFound && y < GRID_HEIGHT; y++) {
	        for (int x = 0; x < GRID_WIDTH; x++) {
	            // A movable kind 5 cell next to any occupied tile with id >= 0 counts as a move,
	            // because the swap code accepts a kind 5 cell without a line check.
	            if (Game.board[x][y] != null && Game.board[x][y].hasFlag(2) && Game.board[x][y].unitKind == 5) {
	                if (getObjectId(x, y + 1) >= 0 && isOccupied(x, y + 1)
	                        || getObjectId(x, y - 1) >= 0 && isOccupied(x, y - 1)
	                        || getObjectId(x + 1, y) >= 0 && isOccupied(x + 1, y)
	                        || getObjectId(x - 1, y) >= 0 && isOccupied(x - 1, y)) {
	                    matchFound = true;
	                    break;
	                }
	            }
	        }
	    }

	    Game.hasMatch = matchFound;
	    // matchStreak counts consecutive no-move rounds. Any frame with a move resets it.
	    if (matchFound) Game.matchStreak = 0;

	    // Clearing and shifting of the board
	    if (Game.clearing) {
	        if (Game.clearTimer > 0) {
	            for (int y = FIRST_SPAWN_ROW; y < GRID_HEIGHT; y++) {
	                for (int x = 0; x < GRID_WIDTH; x++) {
	                    // Columns start stepping one after another, left to right. Column 0 steps
	                    // once clearTimer drops below 1100, and column 7 once it drops below 400.
	                    if (Game.clearTimer < 1200 - (x + 1) * 100
	                            && Game.board[x][y] != null
	                            && Game.board[x][y].hasFlag(4)) {
	                        Game.board[x][y].stepForward();
	                    }
	                }
	            }
	        } else {
	            // On the first frame only the sound plays and the 1200 countdown starts. Stepping
	            // begins on the next frame.
	            Game.playSound(83);
	            Game.clearTimer = 1200;
	        }

	        Game.clearTimer -= Game.frameDelta;
	        if (Game.clearTimer <= 0) {
	            // advanceUnits runs once, when the sweep countdown ends, and then clearing stops.
	            advanceUnits();
	            Game.clearTimer = 0;
	            Game.clearing = false;
	        }
	    } else if (allSettled() && (!Game.gameOver && !Game.hasMatch && Game.spellsDone && !Game.roundOver || Game.clearTimer != 0)) {
	        if (Game.clearTimer == 0) {
	            Game.playSound(83);
	            for (int y = FIRST_SPAWN_ROW; y < GRID_HEIGHT; y++) {
	                for (int x = 0; x < GRID_WIDTH; x++) {
	                    if (Game.board[x][y] != null && Game.board[x][y].hasFlag(4)) {
	                        Game.board[x][y].stepForward();
	                    }
	                }
	            }
	            Game.clearTimer = 500;
	            if (!Game.clearing) tryBeginAction(147, 2000);
	            Game.clearing = false;
	            Game.matchStreak++;
	            // The tenth consecutive no-move board ends the round with levelReady set.
	            if (Game.matchStreak == 10) {
	                Game.levelReady = true;
	                Game.roundOver = true;
	            }
	        } else {
	            Game.clearTimer -= Game.frameDelta;
	            if (Game.clearTimer <= 0) {
	                advanceUnits();
	                Game.clearTimer = 0;
	            }
	        }
	    }

	    // Menu icon visual
	    if (Game.drawMode != 0) {
	        // Menu states 2 to 8 draw with last argument 1, and state 0 draws with 0. Any other
	        // state draws no icon.
	        if (Game.drawMode == 3 || Game.drawMode == 4 || Game.drawMode == 2 || Game.drawMode == 7
	                || Game.drawMode == 8 || Game.drawMode == 6 || Game.drawMode == 5) {
	            if (Game.hasSlotItems) Game.writeField(19, 72, 18, 1);
	            else Game.writeField(19, 75, 18, 1);
	        }
	    } else {
	        if (Game.hasSlotItems) Game.writeField(19, 72, 18, 0);
	        else Game.writeField(19, 75, 18, 0);
	    }

	    // Bonus score display timer
	    if (Game.bonusCount != 0) {
	        // One queued bonus is paid out every 600 ms. A bonusCount of 3 moves 3 to comboCount
	        // over about 1800 ms.
	        Game.bonusTimer -= Game.frameDelta;
	        if (Game.bonusTimer < 0) {
	            Game.comboCount++;
	            Game.spawnEffect(Game.readField(19, 1, 2), Game.readField(19, 1, 3), 14, 6, 0, 10000, 0, 0, 2);
	            Game.bonusTimer = 600;
	            Game.bonusCount--;
	        }
	    }

	    int input = Game.getInput(19);

	    // Input handling
	    int key;
	    // key 19 from pollInput becomes the start request 65 only when unpaused, with currentScreen not
	    // 5 and scriptId < 0.
	    if ((key = Game.pollInput()) == 19 && !Game.paused && Game.currentScreen != 5 && Game.scriptId < 0) {
	        input = 65;
	    }

	    // handledInput is taken from input before the key 24 remap below, so a remapped key 24 does
	    // not change it.
	    if (input != 65) {
	        handledInput = !isInputBlocked();
	    }

	    if (key == 24 && !Game.paused) {
	        input = 65;
	    }

	    // State queue - wait for the specific key
	    if (Game.waitMode == 8 && input != 65) {
	        // While waitMode is 8, any key other than tutorialTarget (or 65) is swallowed. The
	        // matching key clears the wait.
	        if (Game.tutorialTarget != input) input = -1;
	        else {
	            Game.waitMode = 0;
	            Game.tutorialTarget = -1;
	            Game.scriptAdvance = true;
	        }
	    }

	    // With scriptId 10 only key 106 passes. The focusId check below runs after this one and can
	    // still turn key 19 into 65.
	    if (Game.scriptId == 10 && input != 106) {
	        input = -1;
	    }

	    if (key == 19 && !Game.paused && Game.focusId <= 0) {
	        input = 65;
	    }

	    if (Game.tutorialTarget == 153 && input == 153) {
	        Game.scriptAdvance = true;
	    }

	    if (input == 65) {
	        startGame();
	    } else if (!Game.roundOver && !Game.inMenu && Game.currentScreen == 2 && allSettled() && Game.hasSlotItems && handledInput
	            && (Game.drawMode != 4 || Game.waitMode != 3)) {
	        // Keys 106 to 110 toggle slots 0 to 4. Other keys are ignored here.
	        switch (input) {
	            case 106: toggleUnitSelection(0); break;
	            case 107: toggleUnitSelection(1); break;
	            case 108: toggleUnitSelection(2); break;
	            case 109: toggleUnitSelection(3); break;
	            case 110: toggleUnitSelection(4); break;
	        }
	    }

	    // Tab switching
	    switch (input) {
	        case 78:
	            // Pressing the key of the open tab closes it (lastTab -1). Any other tab key opens
	            // its tab.
	            if (Game.lastTab == 0) { Game.setTabActive(false); Game.lastTab = -1; }
	            else { Game.setTabActive(true); Game.lastTab = 0; }
	            break;
	        case 79:
	            if (Game.lastTab == 1) { Game.setTabActive(false); Game.lastTab = -1; }
	            else { Game.setTabActive(true); Game.lastTab = 1; }
	            break;
	        case 80:
	            if (Game.lastTab == 2) { Game.setTabActive(false); Game.lastTab = -1; }
	            else { Game.setTabActive(true); Game.lastTab = 2; }
	            break;
	    }

	    // Timer countdown
	    if (Game.focusId <= 0) {
	        if ((Game.scriptId < 0 || Game.timerEnabled) && !Game.roundOver) {
	            if (Game.isTimed) {
	                int lastTimer = Game.roundTimer;
	                Game.roundTimer -= Game.frameDelta;
	                // Integer division by 5999 makes the warning fire on the frame the timer drops
	                // below 5999. For example, 6010 to 5990 gives 1 then 0. Going from 12000 to
	                // 11990 gives 2 then 1 and does not fire.
	                if (lastTimer / 5999 != 0 && Game.roundTimer / 5999 == 0) {
	                    Game.timeWarning = true;
	                }
	            }
	            // Elapsed counters advance only while the round clock runs.
	            Game.elapsedFrames += Game.frameDelta;
	            Game.elapsedMs += Game.frameDelta;
	        }
	        if (Game.roundTimer < 0) {
	            // The clamp makes the roundTimer == 0 test below exact.
	            Game.roundTimer = 0;
	            if (Game.currentScreen == 2) Game.timeUp = true;
	        }
	        // A round ends when a timed round reaches 0, or when an untimed round has no combos
	        // left.
	        if (allSettled() && !Game.gameOver && (Game.isTimed && Game.roundTimer == 0 || !Game.isTimed && Game.comboCount <= 0)) {
	            if (Game.currentScreen == 2 && !Game.roundOver) {
	                Game.idleCounter = 0;
	                Game.roundTimer = 0;
	                if (!canProceed() && (Game.fastMode || Game.goals[0] >= 0)) {
	                    Game.roundOver = true;
	                    Game.endReason = 0;
	                    // The screen switches at once only if clearDelay has already run out.
	                    // Otherwise the countdown in the round-over block does it.
	                    if (Game.clearDelay <= 0) {
	                        scheduleSwitch(0x05, false, false);
	                        Game.resetBoard();
	                        resetInterface();
	                    }
	                } else {
	                    Game.roundOver = true;
	                    Game.endReason = 1;
	                }
	            }
	        }
	    }

	    // Round over
	    endRound:
	    if (Game.roundOver && Game.currentScreen != 5 && allSettled()) {
	        if (canProceed()) {
	            Game.idleCounter = 0;
	            // endShown limits the end message, sound stop and screen change to the first frame
	            // of the round-over state.
	            if (!Game.endShown) {
	                Game.endShown = true;
	                tryBeginAction(243, 7000);
	                Game.flashTab(19, 57);
	                stopAllSounds();
	                DialogScreen.close();
	                DialogScreen.close();
	                // This sleeps on the frame thread, so the whole frame stalls for 50 ms.
	                try { Thread.sleep(50L); } catch (Exception ignored) { }
	                Game.setScreen(6);
	            }
	            // While pendingEvent is 243, the rest of the block, including the clearDelay
	            // countdown, is skipped.
	            if (Game.pendingEvent == 243) {
	                break endRound;
	            }

	            // Only the first flag 8 cell is activated per frame. The break also skips the
	            // clearDelay countdown, so any remaining ones go off one per frame.
	            if (Game.hasMoves() && !Game.spawning) {
	                // Activate the first cell carrying flag 8
	                for (int y = FIRST_SPAWN_ROW; y < GRID_HEIGHT; y++) {
	                    for (int x = 0; x < GRID_WIDTH; x++) {
	                        if (Game.board[x][y] != null && Game.board[x][y].hasFlag(8)) {
	                            Game.board[x][y].removeFlags(32768);
	                            spreadFromCell(x, y, Game.spreadStep);
	                            Game.board[x][y].strike();
	                            activateCell(x, y);
	                            if (tryBeginAction(Game.randomInt(141, 144), 750)) {
	                                short sx = Game.readField(19, 59, 2);
	                                short sy = Game.readField(19, 59, 3);
	                                short angle = Game.readField(19, 59, 6);
	                                Game.spawnEffect(sx, sy, angle, Game.randomInt(164, 166), 0, 1000, 1, 0);
	                                Game.spawnEffect(sx, sy, angle, Game.randomInt(166, 172), 0, 1000, 1, 0);
	                                Game.spawnEffect(sx, sy, angle, Game.randomInt(172, 178), 0, 1000, 1, 0);
	                                Game.spawnEffect(sx, sy, angle, Game.randomInt(172, 178), 0, 1000, 1, 0);
	                                Game.spawnEffect(sx, sy, angle, Game.randomInt(172, 178), 0, 1000, 1, 0);
	                            }
	                            break endRound;
	                        }
	                    }
	                }
	            } else if (Game.comboCount > 0 || Game.extraTurns > 0) {
	                Game.spawning = true;
	                int spawnCount = 0;

	                if (Game.comboCount > 0) {
	                    if (Game.fastMode) {
	                        Game.playSound(82);
	                        int prev = Game.comboCount;
	                        Game.score += 3000 * Game.comboCount;
	                        Game.comboCount = 0;
	                        spawnCount = prev * 3;
	                    } else {
	                        Game.playSound(82);
	                        Game.comboCount--;
	                        Game.score += 3000;
	                    }
	                }
	                // extraTurns can drop below zero here. The tests use > 0 and <= 0.
	                Game.extraTurns--;

	                boolean done = false;
	                int attempts = 0;
	                int confettiCount = 0;
	                boolean sfxPlayed = true;

	                // The loop runs until one cell is accepted and, in fast mode, every spawn is
	                // used. The 2000-try cap ends it early and drops the remaining spawns.
	                while (!done || spawnCount > 0) {
	                    int sx = Game.randomInt(0, GRID_WIDTH);
	                    int sy = Game.randomInt(FIRST_SPAWN_ROW, GRID_HEIGHT);

	                    // A usable cell has flags 4 and 2 but not flag 8.
	                    if (Game.board[sx][sy] != null && !Game.board[sx][sy].hasFlag(8)
	                            && Game.board[sx][sy].hasFlag(4)
	                            && Game.board[sx][sy].hasFlag(2)) {

	                        if (Game.fastMode) {
	                            Game.effectFlag = true;
	                            if (sfxPlayed) {
	                                sfxPlayed = false;
	                                Game.playSound(78);
	                            }
	                            int px = Game.boardLeft + sx * Game.cellWidth + (Game.cellWidth >> 1);
	                            int py = Game.boardTop + (sy - FIRST_SPAWN_ROW) * Game.cellHeight + (Game.cellWidth >> 1);
	                            if (spawnCount > 0) spawnCount--;
	                            if (spawnCount % 3 == 0 && confettiCount < 5) {
	                                // The last argument scales with the spawns still left. For 12
	                                // spawns, the first gets 11*30 = 330 and the last gets 0.
	                                Game.spawnEffect(px + Game.cellWidth, py, 4116, Game.randomInt(2, 4), 0, 999999, 0, spawnCount * 30);
	                                confettiCount++;
	                            } else {
	                                Game.spawnEffect(px + Game.cellWidth, py, 4116, Game.randomInt(2, 4), 0, 999999, 0, spawnCount * 30);
	                            }
	                            flashColumn(sx, sy, true, 1300 + spawnCount * 30);
	                        } else {
	                            Game.tryPlace(sx, sy, Game.randomInt(2, 4));
	                        }
	                        done = true;
	                    }

	                    if (++attempts == 2000) {
	                        done = true;
	                        spawnCount = 0;
	                    }
	                }

	                if (Game.comboCount <= 0 && Game.extraTurns <= 0) {
	                    Game.spawning = false;
	                }
	                // While combos are being paid out, the clearDelay countdown below does not
	                // run.
	                break endRound;
	            }
	        }
	        // Count down before switching to the next screen
	        Game.clearDelay -= Game.frameDelta;
	        if (Game.clearDelay < 0) Game.clearDelay = 0;
	        if (Game.clearDelay <= 0) {
	            // If the round cannot proceed, the board is reset. Screen 5 is chosen only when
	            // isIapEnabled is true and the level is not ready.
	            if (canProceed()) {
	                scheduleSwitch(0x06, false, false);
	                saveFullHeader();
	            } else {
	                if (isIapEnabled()) {
	                    if (!Game.levelReady) {
	                        scheduleSwitch(0x05, false, false);
	                    } else {
	                        scheduleSwitch(0x06, false, false);
	                    }
	                } else {
	                    scheduleSwitch(0x06, false, false);
	                }
	                Game.resetBoard();
	                resetInterface();
	            }
	        }
	        Game.redrawA = true;
	        Game.redrawB = true;
	    }

	    // Hint flash and guidance
	    if (allSettled() && !Game.gameOver && Game.scriptId < 0) {
	        // The hint fires once, on the frame hintTimer crosses 2500: 2490 + 20 reaches 2510.
	        // hintTimer is reset to 0 only when a move is found.
	        if (Game.hintTimer < 2500 && Game.hintTimer + Game.frameDelta >= 2500) {
	            Game.hintSprite.setAnimation(0, 1);
	            // hintCells holds three x,y pairs, and the first x is negative when no cell is
	            // set.
	            if (findMove() && Game.hintCells[0] >= 0) {
	                Game.board[Game.hintCells[0]][Game.hintCells[1]].setStandPose(1);
	                Game.board[Game.hintCells[2]][Game.hintCells[3]].setStandPose(1);
	                Game.board[Game.hintCells[4]][Game.hintCells[5]].setStandPose(1);
	                Game.hintTimer = 0;
	            }
	        }
	        Game.hintTimer += Game.frameDelta;
	    }

	    // Reset the pose of the selected cell
	    if (GameUnit.sharedEffect != null && Game.selectedX != -1 && Game.selectedY != -1
	            && Game.board[Game.selectedX][Game.selectedY] != null
	            && Game.board[Game.selectedX][Game.selectedY].hasFlag(2)) {
	        Game.board[Game.selectedX][Game.selectedY].updatePose(false);
	    }

	    // Kill lines
	    if (Game.scriptId >= 0) {
	        if (allSettled() && !Game.gameOver) {
	            int markerCount = 0;
	            for (int i = 0; i < Game.markerX.length; i++) {
	                // Entries are counted only when both coordinates are set. markerY holds screen
	                // rows, hence the +10 below.
	                if (Game.markerX[i] != -1 && Game.markerY[i] != -1) markerCount++;
	            }
	            if (markerCount <= 5) {
	                // Only direction 1 gives the stand pose. Values 0 and 2 give action pose 3.
	                int direction = Game.randomInt(0, 3);
	                for (int i = 0; i < Game.markerX.length; i++) {
	                    int sx = Game.markerX[i];
	                    int sy = Game.markerY[i];
	                    if (sx == -1 || sy == -1) continue;
	                    if (Game.board[sx][sy + FIRST_SPAWN_ROW].isAtEnd()) {
	                        if (direction == 1) Game.board[sx][sy + FIRST_SPAWN_ROW].setStandPose(2);
	                        else Game.board[sx][sy + FIRST_SPAWN_ROW].setActionPose(3);
	                    }
	                }
	            } else {
	                for (int i = 0; i < Game.markerX.length; i++) {
	                    int sx = Game.markerX[i];
	                    int sy = Game.markerY[i];
	                    if (sx == -1 || sy == -1) continue;
	                    if (Game.board[sx][sy + FIRST_SPAWN_ROW].isAtEnd()) {
	                        Game.board[sx][sy + FIRST_SPAWN_ROW].setActionPose(-1);
	                    }
	                }
	            }
	        }
	        Game.jumpDelay -= Game.frameDelta;
	        if (Game.jumpDelay < 0) Game.jumpDelay = 0;

	        if (Game.needsReset) {
	            resetObjectStates();
	            Game.needsReset = false;
	        }
	    }

	    // Cell selection and swapping
	    selection:
	    if (!Game.roundOver && (allSettled() || Game.lockTimer <= 0) && handledInput) {
	        // Selection runs only with handledInput, once the board has settled or lockTimer has
	        // run out.
	        Game.idleCounter = 0;
	        if (Game.hasSlotItems) updateSideSlots();
	        updateButtons(false);

	        key = Game.getInput(19);
	        if (key == 153) {
	            // This blocks the frame thread for 300 ms.
	            try { Thread.sleep(300L); } catch (InterruptedException ignored) { }
	            if (hasFilledLane()) Game.playSound(73, false);
	            if (Game.scriptId == 10 && Game.slideDirection == 1) {
	                // Leaving here skips the whole board scan for this frame.
	                break selection;
	            }
	            Game.slideDirection = 1;
	            Game.slideOffset = 0;
	        } else if (key == 154 && Game.scriptId != 14 && Game.scriptId != 10 && Game.scriptId != 16 && Game.scriptId != 17) {
	            if (hasFilledLane()) Game.playSound(73, false);
	            if (Game.focusId != 10366) {
	                Game.slideDirection = -1;
	                Game.slideOffset = 0;
	            }
	        }

	        for (int y = FIRST_SPAWN_ROW; y < GRID_HEIGHT; y++) {
	            for (int x = 0; x < GRID_WIDTH; x++) {
	                int boardPx = Game.boardLeft + Game.cellWidth * x;
	                int boardPy = Game.boardTop + Game.cellHeight * (y - FIRST_SPAWN_ROW);
	                boolean hit = Game.hitsCursor(boardPx, boardPy, Game.cellWidth - 1, Game.cellHeight - 1);
	                boolean pressed = Game.isPressedInside(boardPx, boardPy, Game.cellWidth - 1, Game.cellHeight - 1);
	                if (!hit && !pressed) continue;

	                if (hit && Game.board[x][y] != null && Game.selectedAction == -1) {
	                    if (Game.board[x][y].hasFlag(2)) {
	                        GameUnit.sharedEffect.setAnimation(0, -1);
	                    } else {
	                        GameUnit.sharedEffect.setAnimation(1, -1);
	                    }
	                    // The animation offsets are included so the effect follows a cell that is
	                    // mid-swap.
	                    int cy = Game.board[x][y].originY + Game.board[x][y].offsetY + (Game.cellHeight >> 1);
	                    int cx = Game.board[x][y].originX + Game.board[x][y].offsetX + (Game.cellWidth >> 1);
	                    if (passesScriptWait(x, y) && Game.board[x][y].hasFlag(2)) {
	                        GameUnit.sharedEffect.x = cx;
	                        GameUnit.sharedEffect.y = cy;
	                    }
	                }

	                // A cell can take part only if it has flag 2, passesScriptWait accepts it, no action
	                // is selected, and no swap animation is running (moveData[SWAP_TIME_LEFT] > 0).
	                if (Game.board[x][y] == null || !passesScriptWait(x, y) || !Game.board[x][y].hasFlag(2)
	                        || Game.selectedAction != -1 || x < 0 || y < 0 || Game.moveData[SWAP_TIME_LEFT] > 0) {
	                    continue;
	                }

	                // The first tap selects a cell, tapping it again deselects it, a tap on an
	                // orthogonal neighbour tries a swap, and any other tap moves the selection.
	                if (Game.selectedX == -1 && hit) {
	                    Game.selectedX = x;
	                    Game.selectedY = y;
	                } else if (Game.selectedX == x && Game.selectedY == y && hit) {
	                    Game.selectedX = -1;
	                    Game.selectedY = -1;
	                } else if (y == Game.selectedY && Math.abs(Game.selectedX - x) == 1
	                        || x == Game.selectedX && Math.abs(Game.selectedY - y) == 1) {
	                    // the cell is next to the selected one: try to swap them
	                    if (Game.selectedX != -1) {
	                        // The cells are exchanged in the array before any check, so
	                        // hasLineOfThree and the kind tests below see the board as it would be
	                        // after the move; a refused move is undone further down.
	                        GameUnit previous = Game.board[Game.selectedX][Game.selectedY];
	                        Game.board[Game.selectedX][Game.selectedY] = Game.board[x][y];
	                        Game.board[x][y] = previous;
	                        Game.comboTimer = 0;
	                        boolean swapped = false;
	                        // A swap involving a kind 5 cell, or two flag 8 cells, skips the
	                        // line-of-three test, but it still stands only if the combination
	                        // table gives a nonzero result. Otherwise it is undone like any other
	                        // refused swap.
	                        if (Game.board[Game.selectedX][Game.selectedY].hasFlag(8)
	                                && Game.board[x][y].hasFlag(8)
	                                || Game.board[Game.selectedX][Game.selectedY].unitKind == 5
	                                || Game.board[x][y].unitKind == 5) {
	                            Game.board[x][y].phase = 6;
	                            Game.board[Game.selectedX][Game.selectedY].phase = 6;
	                            Game.moveData[SWAP_ITEM1_COL] = x;
	                            Game.moveData[SWAP_ITEM1_ROW] = y;
	                            Game.moveData[SWAP_ITEM2_COL] = Game.selectedX;
	                            Game.moveData[SWAP_ITEM2_ROW] = Game.selectedY;
	                            // The remaining swap time starts one frame short because this
	                            // frame already counts toward the animation.
	                            Game.moveData[SWAP_TIME_LEFT] = Game.swapDuration - Game.frameDelta;
	                            // The table is symmetric in the two kinds. For example, 5 with 5
	                            // gives 7, 2 with 3 gives 2, 4 with 4 gives 4, and any pair not
	                            // listed gives 0.
	                            int kindA = Game.board[x][y].unitKind;
	                            int kindB = Game.board[Game.selectedX][Game.selectedY].unitKind;
	                            // combination of the two special kinds
	                            Game.moveData[SWAP_COMBO_TYPE] = kindA == 5 && kindB == 1 ? 1
	                                    : kindA == 1 && kindB == 5 ? 1
	                                    : kindA == 5 && kindB == 10 ? 1
	                                    : kindA == 10 && kindB == 5 ? 1
	                                    : kindA == 5 && kindB == 17 ? 1
	                                    : kindA == 17 && kindB == 5 ? 1
	                                    : kindA == 5 && kindB == 2 ? 6
	                                    : kindA == 2 && kindB == 5 ? 6
	                                    : kindA == 3 && kindB == 5 ? 6
	                                    : kindA == 5 && kindB == 3 ? 6
	                                    : kindA == 4 && kindB == 2 ? 3
	                                    : kindA == 2 && kindB == 4 ? 3
	                                    : kindA == 3 && kindB == 4 ? 3
	                                    : kindA == 4 && kindB == 3 ? 3
	                                    : kindA == 3 && kindB == 2 ? 2
	                                    : kindA == 2 && kindB == 3 ? 2
	                                    : kindA == 3 && kindB == 3 ? 2
	                                    : kindA == 2 && kindB == 2 ? 2
	                                    : kindA == 5 && kindB == 4 ? 5
	                                    : kindA == 4 && kindB == 5 ? 5
	                                    : kindA == 4 && kindB == 4 ? 4
	                                    : kindA == 5 && kindB == 5 ? 7
	                                    : 0;
	                            if (Game.moveData[SWAP_COMBO_TYPE] != 0) {
	                                swapped = true;
	                                // A frame longer than swapDuration would leave no time. It is
	                                // replaced with 50 so the animation still runs.
	                                if (Game.moveData[SWAP_TIME_LEFT] < 0) Game.moveData[SWAP_TIME_LEFT] = 50;
	                                // immediate pixel offset for swap animation
	                                int colA = Game.moveData[SWAP_ITEM1_COL], colB = Game.moveData[SWAP_ITEM2_COL];
	                                int rowA = Game.moveData[SWAP_ITEM1_ROW], rowB = Game.moveData[SWAP_ITEM2_ROW];
	                                int timeLeft = Game.moveData[SWAP_TIME_LEFT];
	                                if (Game.board[colA][rowA] != null && Game.board[colB][rowB] != null) {
	                                    // Because the array swap is already done, each cell is
	                                    // drawn shifted toward its partner's slot (its former
	                                    // place), and the shift shrinks to 0 as timeLeft runs down. With
	                                    // cellWidth 40, swapDuration 200, timeLeft 150 and the partner one
	                                    // column to the right, offsetX is 40*150/200 = 30 and the
	                                    // partner gets -30.
	                                    if (timeLeft <= Game.swapDuration) {
	                                        Game.board[colA][rowA].offsetX = (colB - colA) * Game.cellWidth * timeLeft / Game.swapDuration;
	                                        Game.board[colB][rowB].offsetX = (colA - colB) * Game.cellWidth * timeLeft / Game.swapDuration;
	                                        Game.board[colA][rowA].offsetY = (rowB - rowA) * Game.cellWidth * timeLeft / Game.swapDuration;
	                                        Game.board[colB][rowB].offsetY = (rowA - rowB) * Game.cellWidth * timeLeft / Game.swapDuration;
	                                    } else {
	                                        Game.board[colA][rowA].offsetX = (colB - colA) * Game.cellWidth * (Game.returnDuration - timeLeft) / Game.swapDuration;
	                                        Game.board[colB][rowB].offsetX = (colA - colB) * Game.cellWidth * (Game.returnDuration - timeLeft) / Game.swapDuration;
	                                        Game.board[colA][rowA].offsetY = (rowB - rowA) * Game.cellWidth * (Game.returnDuration - timeLeft) / Game.swapDuration;
	                                        Game.board[colB][rowB].offsetY = (rowA - rowB) * Game.cellWidth * (Game.returnDuration - timeLeft) / Game.swapDuration;
	                                    }
	                                }
	                                Game.refreshSwap();
	                                Game.spellsDone = false;
	                                Game.stageOne = false;
	                                Game.stageTwo = false;
	                                // At exactly 5 combos a swap also places the hint sprite,
	                                // starts action 508 and waits for awaitingSwap.
	                                if (Game.comboCount == 5) {
	                                    Game.awaitingSwap = true;
	                                    short hintX = Game.readField(19, 125, 2);
	                                    short hintY = Game.readField(19, 125, 3);
	                                    Game.infoSprite.x = hintX;
	                                    Game.infoSprite.y = hintY;
	                                    tryBeginAction(508, 2500);
	                                    Game.flashTab(19, 57);
	                                }
	                            }
	                        } else if (hasLineOfThree(x, y) || hasLineOfThree(Game.selectedX, Game.selectedY)) {
	                            // An ordinary swap stands when either moved cell completes a line
	                            // of three.
	                            swapped = true;
	                            Game.board[x][y].phase = 6;
	                            Game.board[Game.selectedX][Game.selectedY].phase = 6;
	                            Game.moveData[SWAP_ITEM1_COL] = x;
	                            Game.moveData[SWAP_ITEM1_ROW] = y;
	                            Game.moveData[SWAP_ITEM2_COL] = Game.selectedX;
	                            Game.moveData[SWAP_ITEM2_ROW] = Game.selectedY;
	                            Game.moveData[SWAP_TIME_LEFT] = Game.swapDuration - Game.frameDelta;
	                            Game.moveData[SWAP_COMBO_TYPE] = 0;
	                            if (Game.moveData[SWAP_TIME_LEFT] <= 0) Game.moveData[SWAP_TIME_LEFT] = Game.swapDuration;
	                            Game.refreshSwap();
	                            Game.spellsDone = false;
	                            Game.stageOne = false;
	                            Game.stageTwo = false;
	                            if (Game.comboCount == 5) {
	                                Game.awaitingSwap = true;
	                                short hintX = Game.readField(19, 125, 2);
	                                short hintY = Game.readField(19, 125, 3);
	                                Game.infoSprite.x = hintX;
	                                Game.infoSprite.y = hintY;
	                                tryBeginAction(508, 2500);
	                                Game.flashTab(19, 57);
	                            }
	                        }
	                        // The swap is refused: cells go back to their old slots, and the
	                        // return animation uses returnDuration instead of swapDuration.
	                        if (!swapped) {
	                            // no match: swap back and play the return animation
	                            Game.board[x][y] = Game.board[Game.selectedX][Game.selectedY];
	                            Game.board[Game.selectedX][Game.selectedY] = previous;
	                            Game.board[x][y].phase = 7;
	                            Game.board[Game.selectedX][Game.selectedY].phase = 7;
	                            Game.moveData[SWAP_ITEM1_COL] = x;
	                            Game.moveData[SWAP_ITEM1_ROW] = y;
	                            Game.moveData[SWAP_ITEM2_COL] = Game.selectedX;
	                            Game.moveData[SWAP_ITEM2_ROW] = Game.selectedY;
	                            Game.moveData[SWAP_TIME_LEFT] = Game.returnDuration - Game.frameDelta;
	                            Game.moveData[SWAP_COMBO_TYPE] = 0;
	                            // A frame longer than returnDuration would leave no return time,
	                            // so the full duration is used instead.
	                            if (Game.moveData[SWAP_TIME_LEFT] < 0) Game.moveData[SWAP_TIME_LEFT] = Game.returnDuration;
	                        }
	                        // immediate pixel offset
	                        int colA = Game.moveData[SWAP_ITEM1_COL], colB = Game.moveData[SWAP_ITEM2_COL];
	                        int rowA = Game.moveData[SWAP_ITEM1_ROW], rowB = Game.moveData[SWAP_ITEM2_ROW];
	                        int timeLeft = Game.moveData[SWAP_TIME_LEFT];
	                        if (Game.board[colA][rowA] != null && Game.board[colB][rowB] != null) {
	                            if (timeLeft <= Game.swapDuration) {
	                                Game.board[colA][rowA].offsetX = (colB - colA) * Game.cellWidth * timeLeft / Game.swapDuration;
	                                Game.board[colB][rowB].offsetX = (colA - colB) * Game.cellWidth * timeLeft / Game.swapDuration;
	                                Game.board[colA][rowA].offsetY = (rowB - rowA) * Game.cellWidth * timeLeft / Game.swapDuration;
	                                Game.board[colB][rowB].offsetY = (rowA - rowB) * Game.cellWidth * timeLeft / Game.swapDuration;
	                            } else {
	                                Game.board[colA][rowA].offsetX = (colB - colA) * Game.cellWidth * (Game.returnDuration - timeLeft) / Game.swapDuration;
	                                Game.board[colB][rowB].offsetX = (colA - colB) * Game.cellWidth * (Game.returnDuration - timeLeft) / Game.swapDuration;
	                                Game.board[colA][rowA].offsetY = (rowB - rowA) * Game.cellWidth * (Game.returnDuration - timeLeft) / Game.swapDuration;
	                                Game.board[colB][rowB].offsetY = (rowA - rowB) * Game.cellWidth * (Game.returnDuration - timeLeft) / Game.swapDuration;
	                            }
	                        }
	                        Game.selectedX = -1;
	                        Game.selectedY = -1;
	                    }
	                } else if (hit) {
	                    Game.selectedX = x;
	                    Game.selectedY = y;
	                }
	            }
	        }
	    }

	    // awaitingSwap is cleared once the board settles and the round cannot proceed.
	    if (allSettled() && handledInput && Game.awaitingSwap && !canProceed()) {
	        Game.awaitingSwap = false;
	        Game.scheduleTimer(2500);
	    }
	    if (Game.roundOver && Game.slideDirection == -1) {
	        updateSideSlots();
	    }

	    if (Game.selectedAction != -1) {
	        // These actions need no target cell and run once per frame with (-1, -1). The rest
	        // scan the board.
	        if (Game.selectedAction != 3 && Game.selectedAction != 5 && Game.selectedAction != 13
	                && Game.selectedAction != 14 && Game.selectedAction != 6
	                && Game.selectedAction != 9 && Game.selectedAction != 10
	                && Game.selectedAction != 12 && Game.selectedAction != 8) {
	            // per cell selection mode
	            cellScan: for (int y = FIRST_SPAWN_ROW; y < GRID_HEIGHT; y++) {
	                for (int x = 0; x < GRID_WIDTH; x++) {
	                    int boardPx = Game.boardLeft + Game.cellWidth * x;
	                    int boardPy = Game.boardTop + Game.cellHeight * (y - FIRST_SPAWN_ROW);
	                    boolean hit   = Game.hitsCursor(boardPx, boardPy, Game.cellWidth - 1, Game.cellHeight - 1);
	                    boolean pressed = Game.isPressedInside (boardPx, boardPy, Game.cellWidth - 1, Game.cellHeight - 1);
	                    boolean released = Game.isReleasedInside (boardPx, boardPy, Game.cellWidth - 1, Game.cellHeight - 1);
	                    if (!hit && !pressed && !released) continue;

	                    if (Game.cursorSprite == null) {
	                        // The cursor sprite is created on first use and kept afterwards.
	                        Game.cursorSprite = new Sprite();
	                        Game.cursorSprite.setImage(Game.frames[14]);
	                        Game.cursorSprite.setAnimation(10, 1);
	                    }
	                    // hitPoints is indexed by screen row (y - 10). -1 marks a cell the action
	                    // cannot target.
	                    if (Game.hitPoints[x][y - FIRST_SPAWN_ROW] != -1) {
	                        int cx = Game.boardLeft + Game.cellWidth * x + (Game.cellWidth >> 1);
	                        int cy = Game.boardTop + (Game.cellHeight * (y - FIRST_SPAWN_ROW) + (Game.cellHeight >> 1));
	                        Game.cursorSprite.x = cx;
	                        Game.cursorSprite.y = cy;
	                        Game.cursorSprite.update(Game.frameDelta);
	                        // Restarting frame 10 when it finishes keeps the cursor animation
	                        // looping.
	                        if (Game.cursorSprite.isFinished()) Game.cursorSprite.setAnimation(10, 1);

	                        boolean validTarget = false;
	                        if (passesScriptTap()) {
	                            switch (Game.selectedAction) {
	                                case 4:
	                                    // Action 4 targets an empty cell with a positive flag, or
	                                    // a cell with flag 32. Action 11 targets a cell with flag
	                                    // 8 or kind 1 that lacks flag 32768.
	                                    validTarget = Game.board[x][y] == null && Game.hitPoints[x][y - FIRST_SPAWN_ROW] > 0
	                                            || Game.board[x][y] != null && Game.board[x][y].hasFlag(32);
	                                    break;
	                                case 11:
	                                    validTarget = Game.board[x][y] != null && !Game.board[x][y].hasFlag(32768)
	                                            && (Game.board[x][y].hasFlag(8)
	                                            || Game.board[x][y].unitKind == 1);
	                                    break;
	                            }
	                        }
	                        // aimActive is only ever set here, never cleared.
	                        if (validTarget) Game.aimActive = true;
	                    }

	                    if (Game.tapReleased) {
	                        if (Game.scriptId >= 0 && Game.markerX[0] != -1 && Game.markerY[0] != -1
	                                && (x != Game.markerX[0] || y - FIRST_SPAWN_ROW != Game.markerY[0])
	                                && !Game.isReleasedInside(Game.boardLeft + Game.cellWidth * Game.markerX[0],
	                                Game.boardTop + Game.cellHeight * Game.markerY[0],
	                                Game.cellWidth - 1, Game.cellHeight - 1)) {
	                            break cellScan;
	                        }
	                        if (Game.hitPoints[x][y - FIRST_SPAWN_ROW] != -1) {
	                            handleCellAction(x, y);
	                        }
	                    }
	                }
	            }
	        } else {
	            handleCellAction(-1, -1);
	        }
	    }

	    // Every path except the paused return reaches this call. The labelled breaks leave only
	    // their own blocks.
	    finishFrame();
	}

    /**
     * Slides the side slots in. On the first frame, attribute 2 of 56 and of 79 to 120 is pushed
     * out by slideDistance. Each frame then pulls it back by slideSpeed, which starts at 1 and
     * grows by 20. With slideDistance 100 the offset runs 1, 22, 63, and the next step would reach
     * 124, so the slide ends there.
     */
    private static void updateSideSlots() {
        if (slideOffset == 0) {
            writeField(19, 56, 2, getDefaultAttr(19, 56, 2) + slideDistance);
            for (int i = 79; i <= 120; i++) {
                writeField(19, i, 2, getDefaultAttr(19, i, 2) + slideDistance);
            }
            slideSpeed = 1;
        }
        if ((slideDirection == 1 && slideOffset < slideDistance) || (slideDirection == -1 && slideOffset > -slideDistance)) {
            boolean done = false;
            // A step that would overshoot is not applied. Positions snap to their defaults
            // instead, so the slide ends exactly on them.
            if ((slideOffset + slideSpeed) > slideDistance) {
                done = true;
            }
            if (!done) {
                writeField(19, 55, 8, 1);
                writeField(19, 55, 12, 0);
                writeField(19, 72, 8, 1);
                writeField(19, 21, 8, 1);
                writeField(19, 22, 8, 1);
                writeField(19, 23, 8, 1);
            } else {
                writeField(19, 55, 8, 0);
                writeField(19, 21, 8, 0);
                writeField(19, 22, 8, 0);
                writeField(19, 23, 8, 0);
                writeField(19, 72, 8, 0);
                writeField(19, 120, 8, 1);
            }
            writeField(19, 56, 2, done ? getDefaultAttr(19, 56, 2) : readField(19, 56, 2) - slideSpeed * slideDirection);
            for (int i = 79; i <= 120; i++) {
                writeField(19, i, 2, done ? getDefaultAttr(19, i, 2) : readField(19, i, 2) - slideSpeed * slideDirection);
            }
            slideOffset += slideSpeed * slideDirection;
            slideSpeed += 20;
            // Clamping keeps the slide condition from firing again once the distance is covered.
            if (slideOffset >= slideDistance) {
                slideOffset = slideDistance;
            }
        }
        // Slot s uses 84, 85 and 88 plus s * 10, so slot 2 uses 104, 105 and 108. Empty slots
        // still get their sprite updated.
        for (int slot = 0; slot < 4; slot++) {
            int item = lanes[slot];
            if (item >= 0) {
                Frame frame = frames[readField(41, item, 6)];
                if (slotSprites[slot].frame != frame) {
                    slotSprites[slot].setImage(frame);
                }
                if (slotFlipped[slot]) {
                    // flip is 0 for a flipped slot and 1 otherwise.
                    slotSprites[slot].flip = 0;
                } else {
                    slotSprites[slot].flip = 1;
                }
                if (selectedAction == item) {
                    short anim = readField(41, item, 8);
                    if (anim != -1) {
                        slotSprites[slot].setAnimation(anim, -1);
                        short x = readField(19, 85 + (slot * 10), 2);
                        short y = readField(19, 85 + (slot * 10), 3);
                        Sprite sprite = slotSprites[slot];
                        sprite.y = y;
                        sprite.x = x;
                    }
                } else if ((!tutorialMode && itemCounts[item] > 0) || (tutorialMode && altItemCounts[item] > 0 && activeOffer != -1)) {
                    writeField(19, 84 + (slot * 10), 8, 1);
                    writeField(19, 88 + (slot * 10), 9, slotFlipped[slot] ? 1 : 0);
                    short anim = readField(41, item, 8);
                    if (anim != -1) {
                        slotSprites[slot].setAnimation(anim, -1);
                        short x = readField(19, 85 + (slot * 10), 2);
                        short y = readField(19, 85 + (slot * 10), 3);
                        Sprite sprite = slotSprites[slot];
                        sprite.y = y;
                        sprite.x = x;
                    }
                } else {
                    writeField(19, 84 + (slot * 10), 8, 1);
                    writeField(19, 84 + (slot * 10), 9, 1);
                    writeField(19, 88 + (slot * 10), 9, slotFlipped[slot] ? 1 : 0);
                    short anim = readField(41, item, 8);
                    if (anim != -1) {
                        slotSprites[slot].setAnimation(anim, -1);
                        short x = readField(19, 85 + (slot * 10), 2);
                        short y = readField(19, 85 + (slot * 10), 3);
                        Sprite sprite = slotSprites[slot];
                        sprite.y = y;
                        sprite.x = x;
                    }
                }
            }
            slotSprites[slot].update(frameDelta);
        }
    }

    static void setupRoundHud() {
        setSeed(System.currentTimeMillis());
        // A sceneIndex of -1 asks for the next scene, and specialScene always forces scene 7.
        if (sceneIndex == -1) {
            if (specialScene) {
                sceneIndex = 7;
            } else {
                // When the order is used up, a new order of three different scenes is drawn. The
                // first must differ from the previous last, so no scene repeats across the
                // boundary. The loops end only if randomInt(3, 6) can yield a value not already
                // taken.
                if (scenePos == sceneOrder.length - 1) {
                    // pick a new order of three distinct scenes
                    setSeed(System.currentTimeMillis());
                    int first = randomInt(3, 6);
                    while (true) {
                        if (first != sceneOrder[2]) {
                            break;
                        }
                        first = randomInt(3, 6);
                    }
                    sceneOrder[0] = first;
                    int second = randomInt(3, 6);
                    while (true) {
                        if (second != sceneOrder[0]) {
                            break;
                        }
                        second = randomInt(3, 6);
                    }
                    sceneOrder[1] = second;
                    int third = randomInt(3, 6);
                    while (true) {
                        if (third != sceneOrder[0] && third != sceneOrder[1]) {
                            break;
                        }
                        third = randomInt(3, 6);
                    }
                    sceneOrder[2] = third;
                    scenePos = 0;
                } else {
                    scenePos++;
                }
                sceneIndex = sceneOrder[scenePos];
            }
        }
        selectScene(sceneIndex);
        int selection = activeOffer;
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (readField(53 + stageIndex, entryIndex, i + 32) != -1) {
                count++;
            }
        }
        // With no entries, count becomes -1, so the search below ends at once.
        if (count == 0) {
            count = -1;
        }
        boolean found = false;
        int index = 0;
        while (true) {
            if (index < count) {
                if (readField(53 + stageIndex, entryIndex, index + 32) == selection) {
                    found = true;
                    break;
                }
                index++;
            } else {
                break;
            }
        }
        // A selection matching one of the entry's options (attributes 32 to 34) is cleared.
        if (found) {
            activeOffer = -1;
        }
        refreshFlag = 1;
        hasSlotItems = false;
        int slot = 0;
        while (true) {
            if (slot >= lanes.length) {
                break;
            } else if (lanes[slot] != -1) {
                hasSlotItems = true;
                break;
            } else {
                slot++;
            }
        }
        short scrollY = readField(19, 70, 3);
        if (hasSlotItems) {
            // Attribute 8 of 84 + i * 10 and 88 + i * 10 (84, 94, 104, 114 and 88, 98, 108, 118)
            // is set together.
            for (int i = 0; i < 4; i++) {
                writeField(19, 84 + (i * 10), 8, 1);
                writeField(19, 88 + (i * 10), 8, 1);
            }
            updateSideSlots();
            writeField(19, 72, 8, 1);
            writeField(19, 75, 8, 0);
        } else {
            for (int i = 0; i < 4; i++) {
                writeField(19, 84 + (i * 10), 8, 0);
                writeField(19, 88 + (i * 10), 8, 0);
            }
            writeField(19, 72, 8, 0);
            writeField(19, 75, 8, 1);
        }
        boolean useSingle = false;
        if (hasTargets) {
            useSingle = true;
        }
        if (useSingle) {
            short x = readField(19, 136, 2);
            int y = readField(19, 136, 3) - scrollY;
            iconSprites[0].setImage(frames[27]);
            iconSprites[0].setAnimation(7, -1);
            iconSprites[0].x = x;
            iconSprites[0].y = y;
        } else {
            for (int i = 0; i < NUM_GOALS; i++) {
                // goals holds three values per icon. The first is the type, and -1 leaves
                // the icon untouched.
                int type = goals[i * NUM_BONUS_PROP];
                if (type != -1) {
                    short x = readField(19, i + 136, 2);
                    int y = readField(19, i + 136, 3) - scrollY;
                    iconSprites[i].y = y;
                    iconSprites[i].x = x;
                    iconSprites[i].setImage(frames[27]);
                    // Types 1 to 3 take their animation from rewardAnims. Any type outside 0 to 12
                    // gets the frame but no new animation.
                    switch (type) {
                        case 0:
                            iconSprites[i].setAnimation(11, -1);
                            break;
                        case 1:
                            iconSprites[i].setAnimation(rewardAnims[0], -1);
                            break;
                        case 2:
                            iconSprites[i].setAnimation(rewardAnims[1], -1);
                            break;
                        case 3:
                            iconSprites[i].setAnimation(rewardAnims[2], -1);
                            break;
                        case 4:
                            iconSprites[i].setAnimation(9, -1);
                            break;
                        case 5:
                            iconSprites[i].setAnimation(8, -1);
                            break;
                        case 6:
                            iconSprites[i].setAnimation(10, -1);
                            break;
                        case 7:
                            iconSprites[i].setAnimation(15, -1);
                            break;
                        case 8:
                            iconSprites[i].setAnimation(14, -1);
                            break;
                        case 9:
                            iconSprites[i].setAnimation(16, -1);
                            break;
                        case 10:
                            iconSprites[i].setAnimation(13, -1);
                            break;
                        case 11:
                            iconSprites[i].setAnimation(17, -1);
                            break;
                        case 12:
                            iconSprites[i].setAnimation(18, -1);
                            break;
                    }
                }
            }
        }
        // Attribute 3 is reset to its default before the scroll offset is applied, so the offset
        // does not pile up frame after frame.
        resetAttr(19, 75, 3);
        resetAttr(19, 76, 3);
        resetAttr(19, 77, 3);
        resetAttr(19, 1, 3);
        resetAttr(19, 56, 3);
        resetAttr(19, 2, 3);
        resetAttr(19, 4, 3);
        resetAttr(19, 3, 3);
        resetAttr(19, 129, 3);
        offsetAttr(19, 75, 3, -scrollY);
        offsetAttr(19, 76, 3, -scrollY);
        offsetAttr(19, 77, 3, -scrollY);
        offsetAttr(19, 1, 3, -scrollY);
        offsetAttr(19, 2, 3, -scrollY);
        offsetAttr(19, 4, 3, -scrollY);
        offsetAttr(19, 3, 3, -scrollY);
        offsetAttr(19, 129, 3, -scrollY);
        if (bonusStage) {
            // A goldTier3 of 0 hides markers 21 to 23 and skips the division below.
            if (goldTier3 != 0) {
                writeField(19, 21, 8, 1);
                writeField(19, 22, 8, 0);
                writeField(19, 23, 8, 0);
                short left = readField(19, 18, 2);
                int width = readField(19, 18, 6);
                // Values under 100 get 20 extra. With left 10, width 200, value 50 and goldTier3
                // 200, the marker lands at 10 + 50 + 20 = 80.
                int padding = goldTier1 < 100 ? 20 : 0;
                int pos = left + ((goldTier1 * width) / goldTier3) + padding;
                short startId = readField(19, 36, 1);
                short endId = readField(19, 37, 1);
                writeField(19, 21, 10, startId);
                writeField(19, 21, 11, endId);
                // Centres marker 21 on pos by subtracting half its width (attribute 6).
                writeField(19, 21, 2, pos - (readField(19, 21, 6) >> 1));
                writeField(19, indexOfValue(19, startId), 2, pos);
                writeField(19, indexOfValue(19, endId), 2, pos);
                writeField(19, 39, 2, pos);
                writeField(19, 38, 2, pos);
                writeTierMarkerPos(2, pos);
                return;
            }
            writeField(19, 21, 8, 0);
            writeField(19, 22, 8, 0);
            writeField(19, 23, 8, 0);
            return;
        }
        writeField(19, 21, 8, 1);
        writeField(19, 22, 8, 1);
        writeField(19, 23, 8, 1);
        placeTierMarker(0);
        placeTierMarker(1);
        placeTierMarker(2);
    }

    /**
     * Places stat marker index (0 to 2) along the bar, and goldTier3 must not be 0. Index 2 uses
     * goldTier3 itself, so it lands at left + width, plus 20 when goldTier3 is under 100.
     */
    private static void placeTierMarker(int index) {
        short left = readField(19, 18, 2);
        int width = readField(19, 18, 6);
        int value = 0;
        switch (index) {
            case 0:
                value = goldTier1;
                break;
            case 1:
                value = goldTier2;
                break;
            case 2:
                value = goldTier3;
                break;
        }
        int padding = value < 100 ? 20 : 0;
        int pos = left + ((value * width) / goldTier3) + padding;
        short startId = readField(19, index + 24, 1);
        short endId = readField(19, index + 27, 1);
        writeField(19, index + 21, 10, startId);
        writeField(19, index + 21, 11, endId);
        writeField(19, index + 21, 2, pos - (readField(19, 21, 6) >> 1));
        writeField(19, indexOfValue(19, startId), 2, pos);
        writeField(19, indexOfValue(19, endId), 2, pos);
        writeField(19, index + 33, 2, pos);
        writeField(19, index + 30, 2, pos);
        writeTierMarkerPos(index, pos);
    }

    private static void resetInterface() {
        writeField(19, 166, 18, 0);
        writeField(19, 170, 18, 0);
        writeField(19, 166, 8, 1);
        writeField(19, 170, 8, 1);
        writeField(19, 72, 18, 1);
        stopAllSounds();
        DialogScreen.close();
        playSound(67);
        drawMode = 0;
    }

    /**
     * Each requested fade lasts 300 units of frameDelta, and fadeTime keeps the last duration set.
     */
    static void scheduleSwitch(int screen, boolean fadeOut, boolean fadeIn) {
        pendingScreen = screen;
        if (fadeOut) {
            fading = true;
            fadeOutTime = 300;
            fadeTime = 300;
        }
        if (fadeIn) {
            fadeInTime = 300;
            fadeTime = 300;
        }
    }

    /**
     * The screen changes only once fadeOutTime drops below zero, not when it reaches zero. With
     * 300 and frames of 100 it reads 200, 100, 0, then -100, so the switch happens on the fourth
     * call. Fade-in counts down only after the pending screen is taken, so it always starts after
     * the switch.
     */
    static void updateTransitionTimers() {
        int remaining = fadeOutTime - frameDelta;
        fadeOutTime = remaining;
        if (remaining < 0) {
            fadeOutTime = 0;
            if (pendingScreen >= 0) {
                fading = false;
                currentScreen = pendingScreen;
                pendingScreen = -1;
            }
        }
        if (pendingScreen == -1) {
            int remainingIn = fadeInTime - frameDelta;
            fadeInTime = remainingIn;
            if (remainingIn < 0) {
                fadeInTime = 0;
            }
        }
    }

    /**
     * Returns the first element of the screen whose attribute 1 equals value, or -1.
     */
    static int indexOfValue(int screen, int value) {
        for (int i = 0; i < layouts[screen].length; i++) {
            if (value == readField(screen, i, 1)) {
                return i;
            }
        }
        return -1;
    }

    static int getMenuAction(int x, int y) {
        int tile = getTile(x, y);
        int chapterIndex = stageIndex;
        int base = stageOffset;
        int mapIndex = base + firstIndexOf(chapterIndex);
        int action = 0;
        byte width = mapWidths[mapIndex];
        byte height = mapHeights[mapIndex];
        if (x < width && y < height) {
            // The action is the high byte of the cell, stored row by row: in a 10-wide map, (3, 2)
            // reads cell 23. Outside the map it stays 0.
            action = mapCells[mapIndex][(y * width) + x] >> 8;
        }
        // Tiles outside 0 to 58 give -1 whatever the cell holds.
        if (tile >= 59 || tile < 0) {
            return -1;
        }
        switch (tile) {
            case 11:
                return -2;
            case 12:
            case 13:
            case 34:
            case 53:
                return -1;
            case 46:
                return 3;
            default:
                return action;
        }
    }

    static void flushPendingUpdate() {
        // Runs only while bufferFlag's bits are set in dirtyFlags. bufferFlag ^ -1 is its
        // complement, so only those bits are cleared.
        if ((dirtyFlags & bufferFlag) == 0) {
            return;
        }
        setRenderTarget(screenBuffer);
        renderState(graphics, backImage, 0, 0);
        dirtyFlags &= bufferFlag ^ -1;
        clearScreens();
    }

    static void drawSpellIcons(int[] coords, int first, int group, int count, int originX, int originY) {
        int half = coords.length >> 1;
        for (int i = 0; i < count; i++) {
            // coords holds x,y pairs, and the last count points are used. With two icons the pair
            // is swapped: with six points they take points 5 and 4 instead of 4 and 5.
            int point = (half - count) + i;
            if (count == 2) {
                point = i == 0 ? point + 1 : point - 1;
            }
            int xIndex = point << 1;
            int yIndex = (point << 1) + 1;
            int x = originX + coords[xIndex];
            int y = originY + coords[yIndex];
            int index = first + slotTable[group << 1] + i;
            // Each entry's key sits at attribute 17 + 4 * i. Only entries whose item index is
            // below cursorIndex are drawn.
            if (findItemIndex(group, readField(group + 53, 0, 17 + (i << 2))) <= cursorIndex - 1) {
                boolean unlocked = isUnlocked(group);
                boolean ranked = rankFlags[rankOf(index)] == 1;
                int cost = scoreThresholds[sumSecondCounts(group) + i];
                if (bonusPoints >= cost) {
                    if (index == hoverIndex) {
                        drawEntry(14, 52, false, x, y);
                    } else {
                        if (focusIndex == index) {
                            writeField(14, 35, 9, 1);
                        } else {
                            writeField(14, 35, 9, 0);
                        }
                        drawEntry(14, 35, false, x, y);
                    }
                    // Pointer tests run in scaled space: at scalePercent 150, 200 becomes 300.
                    int scaledX = ((originX + coords[xIndex]) * scalePercent) / 100;
                    int scaledY = ((originY + coords[yIndex]) * scalePercent) / 100;
                    // Shown once, only while touchX and touchY are both -1. Clearing
                    // iconHintPending keeps it from showing again.
                    if (iconHintPending && touchX == -1 && touchY == -1 && hitTest(scaledX, scaledY, scaledX, scaledY, getPointerX(), getPointerY())) {
                        spawnEffect(scaledX, scaledY, 7, 2, 0, 999999, 0, 0, 1);
                        iconHintPending = false;
                    }
                    drawSlotStars(first + slotTable[group << 1] + i, group, originX + coords[xIndex], originY + coords[yIndex]);
                } else {
                    drawEntry(14, 24, false, x, y);
                }
                if (unlocked && !ranked) {
                    drawEntry(14, 64, false, x, y);
                    // Progress never reads above the cost: bonusPoints 750 with cost 500 shows 500 of
                    // 500.
                    int shown = Math.min(bonusPoints, cost);
                    drawText(formatText(getText(125), new String[]{formatNumber(shown), formatNumber(cost)}), 14, 65, x, y);
                }
            }
        }
    }

    /**
     * A group is unlocked once the group of cursorIndex is at or past it.
     */
    static boolean isUnlocked(int group) {
        return groupOf(cursorIndex) >= group;
    }

    static void drawSpellLabels(int[] coords, int first, int group, int originX, int originY) {
        // Slots are drawn from 5 down to 0, so lower slots paint over higher ones where they
        // overlap.
        for (int i = 5; i >= 0; i--) {
            int xIndex = (i % 6) << 1;
            int yIndex = ((i % 6) << 1) + 1;
            if (first + i < cursorIndex) {
                boolean pressed = false;
                if (first + i == hoverIndex) {
                    drawEntry(14, 50, false, originX + coords[xIndex], originY + coords[yIndex]);
                    pressed = true;
                }
                if (!pressed) {
                    // The focused look also needs selectionTimer of at least 65535.
                    if (focusIndex == first + i && selectionTimer >= 65535) {
                        drawEntry(14, 47, false, originX + coords[xIndex], originY + coords[yIndex]);
                    } else {
                        drawEntry(14, 48, false, originX + coords[xIndex], originY + coords[yIndex]);
                    }
                }
                // The label hint goes on the second-to-last reached slot, once.
                if (labelHintPending && cursorIndex - 2 == first + i) {
                    spawnEffect(((originX + coords[xIndex]) * scalePercent) / 100, ((originY + coords[yIndex]) * scalePercent) / 100, 7, 0, 0, 999999, 0, 0, 1);
                    labelHintPending = false;
                }
                // The label number is one-based and each page adds six. Slot 2 on page 1 with no
                // earlier groups shows 9.
                int number = sumFirstCounts(group) + i + 1 + (6 * pageMode);
                int textX = originX + coords[xIndex];
                int textY = originY + coords[yIndex];
                int ones = number % 10;
                int tens = number / 10 % 10;
                int hundreds = number / 100 % 10;
                // Only four decimal digits are taken, so numbers are expected below 10000.
                int thousands = number / 1000 % 10;
                // decimal digits of the number without leading zeros
                int[] digits;
                if (thousands != 0) {
                    digits = new int[]{thousands, hundreds, tens, ones};
                } else if (hundreds != 0) {
                    digits = new int[]{hundreds, tens, ones};
                } else if (tens != 0) {
                    digits = new int[]{tens, ones};
                } else {
                    digits = new int[]{ones};
                }
                // horizontal offset that centres the digits on the slot
                int offset = 0;
                Frame font = frames[11];
                // The offset moves the text left so its middle falls on the slot. One digit moves
                // by half its width, two by the first digit's width, three by the first digit plus
                // half the second.
                if (digits.length % 2 == 0) {
                    if (digits.length == 2) {
                        offset = font.getFrameInfo(2 + digits[0], null, 0, -1)[0];
                    }
                } else if (digits.length == 3) {
                    offset = font.getFrameInfo(2 + digits[0], null, 0, -1)[0] + (font.getFrameInfo(2 + digits[1], null, 0, -1)[0] / 2);
                } else if (digits.length == 1) {
                    offset = font.getFrameInfo(2 + digits[0], null, 0, -1)[0] / 2;
                }
                int advance = 0;
                for (int d = 0; d < digits.length; d++) {
                    // Digit d is font frame d + 2.
                    int[] info = font.getFrameInfo(digits[d] + 2, null, 0, -1);
                    int halfHeight = font.getHeight() / 2;
                    writeField(14, 34, 7, digits[d] + 2);
                    drawEntry(14, 34, false, (textX - offset) + advance, textY + halfHeight);
                    advance += info[0];
                }
                drawSlotStars(first + i, group, originX + coords[xIndex], originY + coords[yIndex]);
            } else {
                drawEntry(14, 17, false, originX + coords[xIndex], originY + coords[yIndex]);
            }
        }
    }

    static void drawSpellTooltips(int group, int count, int originX, int originY) {
        for (int i = 0; i < count; i++) {
            int cost = scoreThresholds[sumSecondCounts(group) + i];
            int itemIndex = findItemIndex(group, readField(group + 53, 0, 17 + (i << 2)));
            boolean available = true;
            if (bonusPoints < cost || itemIndex >= cursorIndex) {
                available = false;
            }
            if (available) {
                int total = 0;
                // total sums the cost of every entry up to and including this one; nothing reads it.
                int end = sumSecondCounts(group) + i + 1;
                for (int j = 0; j < end; j++) {
                    total += scoreThresholds[j];
                }
                // bonusPoints lies below the next entry's cost
                if (end == scoreThresholds.length || bonusPoints < scoreThresholds[end]) {
                    int element = i + 95;
                    if (element != -1) {
                        int[] spots = getFrameSet(readField(14, element, 6)).getFrameInfo(readField(14, element, 7), null, 0, -1);
                        int spotCount = spots.length >> 1;
                        for (int j = 0; j < spotCount; j++) {
                            int xIndex = j << 1;
                            int yIndex = (j << 1) + 1;
                            if (animTime == 0) {
                                drawEntry(14, 87, false, originX + spots[xIndex], originY + spots[yIndex]);
                            } else {
                                // Spot j stops drawing once animTime passes (spotCount - j) * 1300
                                // / spotCount, so the last spot goes first. With 4 spots the
                                // limits are 1300, 975, 650 and 325. The effect fires only on the
                                // frame whose step crosses a limit.
                                if (animTime < ((spotCount - j) * 1300) / spotCount && animTime + frameDelta >= ((spotCount - j) * 1300) / spotCount) {
                                    flashTab(14, 88);
                                }
                                if (animTime < ((spotCount - j) * 1300) / spotCount) {
                                    drawEntry(14, 88, false, originX + spots[xIndex], originY + spots[yIndex]);
                                }
                            }
                        }
                    }
                } else {
                    int[] spots;
                    int element = i + 95;
                    // For any other entry, every spot is drawn in its steady look, element 87,
                    // with no timing.
                    if (element != -1 && (spots = getFrameSet(readField(14, element, 6)).getFrameInfo(readField(14, element, 7), null, 0, -1)) != null) {
                        for (int j = 0; j < (spots.length >> 1); j++) {
                            drawEntry(14, 87, false, originX + spots[j << 1], originY + spots[(j << 1) + 1]);
                        }
                    }
                }
            }
        }
    }

    /** bestStars[index]가 0보다 크면 종류 프레임(39~45)과 개수 프레임을 그린다. */
    private static void drawSlotStars(int index, int group, int x, int y) {
        int stars = bestStars[index];
        // The slot right after the selection takes its kind frame straight from 39 + group and
        // skips the switch.
        if (index == focusIndex + 1) {
            if (stars > 0) {
                drawEntry(14, 39 + group, false, x, y);
                drawEntry(14, stars + 35, false, x, y);
            }
            return;
        }
        // Groups 0..6 give kind frames 39..45; any other group falls back to 39. The count frame is
        // count + 35, so count 1 uses frame 36.
        switch (group) {
            case 0:
                if (stars > 0) {
                    drawEntry(14, 39, false, x, y);
                    drawEntry(14, stars + 35, false, x, y);
                }
                break;
            case 1:
                if (stars > 0) {
                    drawEntry(14, 40, false, x, y);
                    drawEntry(14, stars + 35, false, x, y);
                }
                break;
            case 2:
                if (stars > 0) {
                    drawEntry(14, 41, false, x, y);
                    drawEntry(14, stars + 35, false, x, y);
                }
                break;
            case 3:
                if (stars > 0) {
                    drawEntry(14, 42, false, x, y);
                    drawEntry(14, stars + 35, false, x, y);
                }
                break;
            case 4:
                if (stars > 0) {
                    drawEntry(14, 43, false, x, y);
                    drawEntry(14, stars + 35, false, x, y);
                }
                break;
            case 5:
                if (stars > 0) {
                    drawEntry(14, 44, false, x, y);
                    drawEntry(14, stars + 35, false, x, y);
                }
                break;
            case 6:
                if (stars > 0) {
                    drawEntry(14, 45, false, x, y);
                    drawEntry(14, stars + 35, false, x, y);
                }
                break;
            default:
                if (stars > 0) {
                    drawEntry(14, 39, false, x, y);
                    drawEntry(14, stars + 35, false, x, y);
                }
                break;
        }
    }

    /* =============================================================
     * === 그룹/슬롯 계산
     * === 각 그룹(0..6)은 slotTable에 두 구간의 개수를 쌍으로 가진다:
     * ===  - [g << 1]      : 첫 구간 개수
     * ===  - [(g << 1) + 1]: 둘째 구간 개수
     * ===========================================================*/

    static void loadSlotTable() {
        // Allocated once and reused, so a reload overwrites the same array in place.
        if (slotTable == null) {
            slotTable = new int[7 << 1]; // 그룹마다 [첫 구간 개수, 둘째 구간 개수]
        }
        for (int g = 0; g < 7; g++) {
            short firstCount = readField(53 + g, 0, 15);                     // 첫 구간 개수
            int secondCount = 0;                                           // 둘째 구간 개수
            // The second count is how many of columns 16, 20 and 24 in row 0 are positive, so it
            // is always 0..3.
            if (readField(53 + g, 0, 16) > 0) secondCount += 1;
            if (readField(53 + g, 0, 20) > 0) secondCount += 1;
            if (readField(53 + g, 0, 24) > 0) secondCount += 1;
            slotTable[g << 1] = firstCount;
            slotTable[(g << 1) + 1] = secondCount;
        }
    }

    /** 전체 index가 속한 그룹 인덱스 반환. 못찾으면 -1 */
    static int groupOf(int worldIdx) {
        int base = 0;
        for (int g = 0; g < 7; g++) {
            int firstCount = slotTable[g << 1];
            int secondCount = slotTable[(g << 1) + 1];
            int span = firstCount + secondCount;
            // Groups sit back to back, each spanning its first plus second count. With spans 7
            // then 3, worldIdx 8 is group 1, offset 1. Negative or too large indices fall through
            // to -1.
            if (base <= worldIdx && worldIdx < base + span) return g;
            base += span;
        }
        return -1;
    }

    /** 그룹 내부 오프셋(두 구간을 모두 포함한 오프셋). 못찾으면 worldIdx 반환 */
    static int offsetInGroup(int worldIdx) {
        int base = 0;
        for (int g = 0; g < 7; g++) {
            int firstCount = slotTable[g << 1];
            int secondCount = slotTable[(g << 1) + 1];
            int span = firstCount + secondCount;
            if (base <= worldIdx && worldIdx < base + span) {
                return worldIdx - base;
            }
            base += span;
        }
        // Not-found returns worldIdx unchanged, unlike groupOf which returns -1.
        return worldIdx;
    }

    /** 그룹의 시작 전체 인덱스 */
    static int firstIndexOf(int g) {
        // Equals the sum of the spans of all groups before g; g = 0 gives 0.
        return sumFirstCounts(g) + sumSecondCounts(g);
    }

    /** 이전 그룹들의 첫 구간 개수 합 */
    static int sumFirstCounts(int g) {
        int sum = 0;
        for (int i = 0; i < g; i++) sum += slotTable[i << 1];
        return sum;
    }

    /** 이전 그룹들의 둘째 구간 개수 합 */
    private static int sumSecondCounts(int g) {
        int sum = 0;
        for (int i = 0; i < g; i++) sum += slotTable[(i << 1) + 1];
        return sum;
    }

    /** 앞선 그룹들의 둘째 구간 개수 + 그룹 안에서 앞쪽의 exceedsFirstCount 칸 수 */
    static int rankOf(int worldIdx) {
        // A worldIdx outside every group gives g = -1; sumSecondCounts(-1) sums nothing and the
        // offset is worldIdx itself.
        int g = groupOf(worldIdx);
        int base = sumSecondCounts(g);
        int off = offsetInGroup(worldIdx);
        int rank = base;
        for (int i = off - 1; i >= 0; i--) {
            if (exceedsFirstCount(i)) rank++;
        }
        return rank;
    }

    /** 조건을 만족하는 동안 커서를 앞으로 옮기고(최대 137), 바뀌면 prevCursorIndex 갱신 */
    static void advanceCursor() {
        int prev = cursorIndex;
        // Tests the slot before the cursor, so the cursor stops just after the first slot that
        // fails the check.
        while (exceedsFirstCount(cursorIndex - 1)) {
            cursorIndex++;
            // 137 is the highest cursor value kept.
            if (cursorIndex >= 138) {
                cursorIndex = 137;
                break;
            }
        }
        // Also clamps a cursor that was already 138 or more when the loop never ran.
        if (cursorIndex >= 138) {
            cursorIndex = 137;
        }
        // prevCursorIndex changes only when the cursor moved, and then points at the slot just
        // before it.
        if (cursorIndex != prev) {
            prevCursorIndex = cursorIndex - 1;
        }
    }

    /** 그룹 내 오프셋이 첫 그룹의 첫 구간 개수를 넘는가 */
    static boolean exceedsFirstCount(int worldIdx) {
        int off = offsetInGroup(worldIdx);
        // off + 1 > slotTable[0] means off >= group 0's first count; with slotTable[0] = 5,
        // offsets 5 and up give true, whatever group worldIdx is in.
        return (off + 1) > slotTable[0];
    }

    /** 커서 위치 기준의 다음 그룹 번호(최대 7) */
    static int nextGroup() {
        int g = groupOf(cursorIndex);
        int off = offsetInGroup(cursorIndex);
        if (g >= 0 && off == slotTable[g << 1]) {
            return (g + 2 <= 7) ? g + 2 : 7;
        } else {
            return (g + 1 <= 7) ? g + 1 : 7;
        }
    }

    /** 현재 점수가 도달한 단계에 해당하는 둘째 구간 칸의 전체 인덱스. 없으면 -1 */
    static int findPositionForScore() {
        int level = -1;

        // level is the i where scoreThresholds[i] <= bonusPoints < scoreThresholds[i+1], or the last
        // i when bonusPoints reaches the last one. With ascending {100,300,600}, 350 gives 1,
        // 700 gives 2, 50 leaves -1.
        for (int i = 0; i < scoreThresholds.length; i++) {
            if (bonusPoints < scoreThresholds[i]) continue;
            if (i < scoreThresholds.length - 1 && bonusPoints < scoreThresholds[i + 1]) {
                level = i;
                break;
            }
            if (i == scoreThresholds.length - 1) {
                level = i;
                break;
            }
        }
        if (level != -1) {
            int topIndex = -1;
            int rankCounter = 0;
            // Walks the groups in order; topIndex starts at -1 and gains each group's first count,
            // then steps once per second-region slot, so it lands on world indices. With slotTable
            // {3,2,4,1}, levels 0 and 1 give 3 and 4, level 2 gives 9, matching absoluteSlotIndex.
            for (int i = 0; i < (slotTable.length >> 1); i++) {
                // Once rankCounter passes level, the remaining groups add nothing; a level beyond
                // the total second-region slots returns -1.
                if (rankCounter <= level) {
                    topIndex += slotTable[i << 1];
                    for (int k = 0; k < slotTable[(i << 1) + 1]; k++) {
                        rankCounter++;
                        topIndex++;
                        if (rankCounter - 1 == level) return topIndex;
                    }
                }
            }
        }
        return -1;
    }

    /** 그룹 데이터에서 명령 406 중 itemId와 맞는 항목의 전체 인덱스. 없으면 -1 */
    private static int findItemIndex(int group, int itemId) {
        // localIdx counts only the command-406 rows that did not match, so the result is the group
        // start plus the matching row's rank among 406 rows. Column 0 holds the command, column 1
        // the item id.
        int localIdx = 0;
        for (int i = 0; i < layouts[53 + group].length; i++) {
            if (readField(53 + group, i, 0) == 406) {
                if (readField(53 + group, i, 1) == itemId) {
                    return firstIndexOf(group) + localIdx;
                } else {
                    localIdx++;
                }
            }
        }
        return -1;
    }

    /** 첫 구간들만 센 번호 i를 전체 인덱스로 변환. 없으면 -1 */
    static int toCompactIndex(int i) {
        // i counts first-region slots from 1 (count < i <= end) and off starts at -1, so i = 1
        // maps to world 0. With slotTable {3,2,4,...}, i 1..3 give 0..2 and i 4 gives 5, the start
        // of group 1. i <= 0 returns -1.
        int off = -1;
        int count = 0;
        // Only groups 0..5 are scanned, so slots of group 6 return -1.
        for (int g = 0; g < 6; g++) {
            int firstCount = slotTable[(g << 1) + 0];
            int secondCount = slotTable[(g << 1) + 1];
            int start = count;
            int end = count + firstCount;
            if (count < i && i <= end) {
                return off + (i - start);
            }
            count += firstCount;
            off += firstCount + secondCount;
        }
        return -1;
    }

    /** index가 어떤 그룹의 "시작"인지 확인 */
    static boolean isGroupStart(int i) {
        int base = 0;
        for (int g = 0; g <= 6; g++) {
            if (i - base == 0) return true;
            base += slotTable[(g << 1) + 0] + slotTable[(g << 1) + 1];
        }
        return false;
    }

    /** 플레이어 상태 → selectMode 매핑 */
    static void updateSelectMode() {
        // The first matching branch wins; if none matches, selectMode keeps its old value.
        if (isPointerIdle(0)) {
            selectMode = 0;
        } else if (isPointerDragging(1) && isPointerPressed(0)
                || isPointerDragging(0) && isPointerPressed(1)
                || isPointerDragging(0) && isPointerDragging(1)) {
            selectMode = 6;
        } else if (isPointerDragging(0) && isPointerIdle(1)) {
            selectMode = 4;
        } else if (isPointerReleased(0) || isPointerReleased(1)) {
            selectMode = 3;
        } else if (isPointerPressed(0) && !selectLocked) {
            selectMode = 2;
        } else if (getReadyCount() == 1) {
            selectMode = 1;
        }
    }

    /** 선택 입력을 받을 수 있는 상태인지 */
    static boolean isIdle() {
        return state != -1
                && state != 1
                && lastTick != 0L
                && slideX == 0
                && slideY == 0
                && resumeReady;
    }

    /** hudFlags 비트 2가 켜져 있으면 레이어 7을 그린 뒤 화면 갱신 */
    static void drawHud() {
        if ((hudFlags & 0x02) != 0) drawLayoutElement(7, 10);
        for (int i = 0; i < 5; i++) {
            if ((hudFlags & 0x02) != 0) drawLayoutElement(7, 37 + i);
        }
        // rowTotal must be nonzero while bit 2 is set, or the modulo throws ArithmeticException.
        if ((hudFlags & 0x02) != 0) drawLayoutElement(7, 42 + TileScreen.pageIndex % TileScreen.rowTotal);
        // The screen is redrawn whether or not the flag is set.
        TileScreen.drawScreen();
    }

    /** 터치 위치로 칸 선택/진입 처리 */
    static void handleSelection() {
        if (screenState == 7
                || screenState == 5) {
            // 선택 좌표 초기화
            int hitA = -1;
            int hitB = -1;
            int touchA = -1;
            int touchB = -1;
            // 상태에 따라 터치 좌표를 채움
            if (selectMode == 2 || selectMode == 1) {
                touchA = getPointerX();
                touchB = getPointerY();
            } else if (selectMode == 3 && !inputBlocked) {
                hitA = getPointerX();
                hitB = getPointerY();
            }
            int boundaryGroup = nextGroup();
            int g = currentGroup;
            int splitIndex = slotTable[g << 1]; // 첫 구간 길이

            // 첫 구간(페이지당 6칸)
            for (int i = 0 + pageMode * 6; i < 6 + pageMode * 6 && firstIndexOf(g) + i < cursorIndex; i++) {
                if (hitTestCell(i, touchA, touchB)) {
                    hoverIndex = absoluteIndex(g, i);
                    continue;
                }
                if (hitTestCell(i, hitA, hitB)) {
                    if (unlockGateEnabled && g == boundaryGroup - 1 && i == 0) {
                        int abs = absoluteIndex(g, i);
                        // A first tap only selects; a second tap on the selected cell acts on it.
                        if (focusIndex == abs) {
                            setSelectionChanged(true);
                            unlockRequested = true;
                            stageIndex = groupOf(focusIndex);
                            stageOffset = offsetInGroup(focusIndex);
                            if (checkKeyAction(5)) {
                                checkWorldUnlock();
                                return;
                            }
                            int g2 = stageIndex;
                            // Unlocks when bonusPoints reaches the value in column 39 of row 0 of the
                            // group's table.
                            boolean bP = readField(53 + g2, 0, 39) <= bonusPoints;
                            if (bP) {
                                resetNewWorld();
                                return;
                            }
                            boolean alarmDisplayed = unlockPending || isAlarmShown();
                            if (!alarmDisplayed) {
                                // unlockPending is set before the thread starts.
                                unlockPending = true;
                                unlockRequested = false;
                                short price = readField(53 + g2, 0, 39);
                                new Thread(new AlarmTask(new String[]{bonusPoints + "", price + ""})).start();
                            }
                            return;
                        } else {
                            focusIndex = firstIndexOf(g) + i;
                            setSelectionChanged(true);
                            selectionTimer = 0;
                        }
                    } else {
                        int abs = absoluteIndex(g, i);
                        // stageIndex and stageOffset are set before prepareStage and
                        // setNextState run.
                        if (focusIndex == abs) {
                            setSelectionChanged(true);
                            stageIndex = g;
                            stageOffset = i;
                            transitionId = 31;
                            transitionStart = tickCounter;
                            transitionStep = 0;
                            prepareStage();
                            setNextState(4);
                            return;
                        } else {
                            focusIndex = firstIndexOf(g) + i;
                            setSelectionChanged(true);
                            selectionTimer = 0;
                        }
                    }
                }
            }

            // 둘째 구간은 pageMode == 1 일 때만 검사
            int shutters = slotTable[(g << 1) + 1];
            if (pageMode == 1) {
                for (int j = 0; j < shutters; j++) {
                    if (hitTestTop(g, j, touchA, touchB)) {
                        hoverIndex = firstIndexOf(g) + splitIndex + j;
                        continue;
                    }
                    if (hitTestTop(g, j, hitA, hitB)) {
                        int abs = absoluteSlotIndex(g, j);
                        if (focusIndex == abs) {
                            setSelectionChanged(true);
                            stageIndex = g;
                            stageOffset = splitIndex + j;
                            transitionId = 31;
                            transitionStart = tickCounter;
                            transitionStep = 0;
                            // This path changes state without calling prepareStage.
                            setNextState(4);
                            return;
                        } else {
                            focusIndex = firstIndexOf(g) + splitIndex + j;
                            setSelectionChanged(true);
                            selectionTimer = 0;
                        }
                    }
                }
            }
        }
    }

    /** 그룹/오프셋을 전체 인덱스로 환산 */
    private static int absoluteIndex(int g, int i) {
        int acc = 0;
        // Same value as firstIndexOf(g) + i.
        for (int x = 0; x < g; x++) acc += slotTable[x << 1] + slotTable[(x << 1) + 1];
        acc += i;
        return acc;
    }

    /** 그룹/둘째 구간 오프셋 → 전체 인덱스 (첫 구간 뒤에 붙임) */
    private static int absoluteSlotIndex(int g, int offset) {
        int acc = 0;
        for (int x = 0; x < g; x++) acc += slotTable[x << 1] + slotTable[(x << 1) + 1];
        // 둘째 구간 시작 오프셋
        int firstCount = slotTable[g << 1];
        acc += firstCount + offset;
        return acc;
    }

    /** 둘째 구간 칸의 터치 판정 (그룹/오프셋 기반) */
    private static boolean hitTestTop(int g, int offset, int x, int y) {
        // Movement over 5 on either axis counts as a drag, not a tap.
        if (Math.abs(dragDeltaX) > 5 || Math.abs(dragDeltaY) > 5) return false;

        // 보드 프레임 선택
        int element = 92;
        if (pageMode == 2) element = 94;
        else if (pageMode == 1) element = 93;

        Frame frame = getFrameSet(readField(14, element, 6));
        short frameId = readField(14, element, 7);
        short boardX = readField(14, element, 2);
        short boardY = readField(14, element, 3);
        short baseX = readField(14, 54, 2);
        short baseY = readField(14, 54, 3);
        short cellW = readField(14, 54, 6);
        short cellH = readField(14, 54, 7);

        int[] positions = frame.getFrameInfo(frameId, null, 0, -1);

        // 해당 칸이 열리는 점수 기준
        int threshold = scoreThresholds[sumSecondCounts(g) + offset];

        // Positions are read from the end of the list: with 4 pairs, offset 0 uses pair 3 and
        // offset 3 uses pair 0.
        int pair = positions == null ? 0 : (positions.length >> 1) - offset - 1;

        if (positions != null && bonusPoints >= threshold) {
            int left = baseX + (boardX + positions[pair << 1]);
            int top = baseY + (boardY + positions[(pair << 1) + 1]);

            // scalePercent is a percentage; with 150, an x of 40 becomes 60. Integer division
            // truncates.
            left = left * scalePercent / 100;
            top = top * scalePercent / 100;
            int scaledW = cellW * scalePercent / 100;
            int scaledH = cellH * scalePercent / 100;

            // Bounds are inclusive, so a width of w accepts w + 1 pixels.
            if (x >= left && x <= left + scaledW && y >= top && y <= top + scaledH) {
                return true;
            }
        }
        return false;
    }

    /** 페이지 내 첫 구간 칸(slot % 6)의 터치 판정 */
    private static boolean hitTestCell(int slot, int x, int y) {
        if (Math.abs(dragDeltaX) > 5 || Math.abs(dragDeltaY) > 5) return false;
        if (slideX != 0 || slideY != 0 || inputBlocked) return false;
        if (x < 0 || y < 0) return false;

        // 보드 프레임 선택(pageMode로 결정)
        int element = 0x5C;
        if (pageMode == 2) element = 0x5E;
        else if (pageMode == 1) element = 0x5D;

        Frame frame = getFrameSet(readField(14, element, 6));
        short frameId = readField(14, element, 7);        // 사용 프레임
        short boardX = readField(14, element, 2);        // 그리기 오프셋 x
        short boardY = readField(14, element, 3);        // 그리기 오프셋 y
        short baseX = readField(14, 54, 2);      // 기본 x
        short baseY = readField(14, 54, 3);      // 기본 y
        short cellW = readField(14, 54, 6);        // 칸 폭
        short cellH = readField(14, 54, 7);        // 칸 높이

        int[] positions = frame.getFrameInfo(frameId, null, 0, -1);
        if (positions == null) return false;
        int pairCount = positions.length >> 1;
        // slot % 6 makes the index page-relative; cells past the frame's position count never
        // hit.
        if (pairCount <= (slot % 6)) return false;

        int left = baseX + (boardX + positions[(slot % 6) << 1]);
        int top = baseY + (boardY + positions[((slot % 6) << 1) + 1]);

        left = left * scalePercent / 100;
        top = top * scalePercent / 100;
        int scaledW = cellW * scalePercent / 100;
        int scaledH = cellH * scalePercent / 100;

        return (x >= left && x <= left + scaledW && y >= top && y <= top + scaledH);
    }

    static String formatClock(long time) {
        Date now = new Date();
        now.setTime(time);

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(now);
        // The hour is read but not used; only minutes and seconds are shown, such as "05:07", or
        // "05 : 07 " when languageIndex is 2.
        cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        String clockText = "";
        if (Game.languageIndex == 2) {
            clockText = (minute > 9 ? "" : "0") + minute + " : " + (second > 9 ? "" : "0") + second + " ";
        } else {
            clockText = (minute > 9 ? "" : "0") + minute + ":" + (second > 9 ? "" : "0") + second;
        }
        return clockText;
    }

    static String formatDuration(long millis) {
        // 3,725,000 ms gives 01:02:05. Hours are not capped, so 100 hours prints as 100.
        int second = (int)(millis / 1000) % 60;
        int minute = (int)((millis / (1000 * 60)) % 60);
        int hour = (int)(millis / (1000 * 60 * 60));

        String clockText = "";
        if (Game.languageIndex == 2) {
            clockText = (hour > 9 ? "" : "0") + hour + " : " + (minute > 9 ? "" : "0") + minute + " : " + (second > 9 ? "" : "0") + second + " ";
        } else {
            clockText = (hour > 9 ? "" : "0") + hour + ":" + (minute > 9 ? "" : "0") + minute + ":" + (second > 9 ? "" : "0") + second;
        }
        return clockText;
    }

    /* =========================
     * === 스크립트 진행 제어
     * ========================= */

    /** 스크립트 상태를 초기화하고 scriptId번 스크립트의 시작 줄을 찾는다 */
    private static void resetScript() {
        jumpPending = -1;
        jumpDelay = 0;
        jumpLine = -1;
        returnLine = -1;
        lastChoice = -1;
        waitMode = 0;
        dialogOpen = false;
        dialogClosing = false;
        speakerId = -1;
        scriptMode = 0;
        messageIndex = 0;
        messageLength = 0;
        messageScroll = 0;
        messageTimer = 0;
        portraitId = 0;
        scriptStart = 0;
        scriptPos = 0;
        targetId = -1;
        currentCommand = -1;
        commandArg = -1;
        commandArgExtra = -1;
        skipRequested = false;
        endRequested = false;

        // A negative scriptId stops after clearing: scriptPos stays 0 and scriptAdvance is not
        // set.
        if (scriptId < 0) return;

        int scriptIndex = -1;
        // scriptStart becomes the row of the scriptId-th command 410 in table 37, counted from 0;
        // with no such row it stays 0.
        for (int i = 0; i < layouts[37].length; i++) {
            if (getCellType(37, i) == 410) {
                scriptIndex++;
                if (scriptId == scriptIndex) {
                    scriptStart = i;
                }
            }
        }
        scriptPos = scriptStart;
        scriptAdvance = true;
        scriptRedraw = true;
        for (int i = 0; i < markerX.length; i++) {
            markerX[i] = -1;
            markerY[i] = -1;
        }
        // Fast-forward keeps its current speed.
        if (!fastForward) {
            scriptSpeed = 1;
        }
    }

    /** 한 프레임 동안 스크립트 대기/명령/보상을 처리. 입력을 소비했으면 true */
    static boolean updateScript() {
        // scriptPos is incremented before runScript below, so the run resumes at jumpLine + 1.
        if (jumpPending >= 0 && jumpDelay <= 0) {
            jumpPending = -1;
            returnLine = scriptPos - 1;
            scriptPos = jumpLine;
            scriptAdvance = true;
        }
        if (!scriptPaused && waitMode == 4) {
            waitTimer -= frameDelta;
            if (waitTimer <= 0) {
                waitTimer = 0;
                scriptAdvance = true;
            }
        }
        if (scriptMode == 6) {
            stageCleared = true;
        }
        // While waiting, markers, focus and object states are cleared every frame; the wait ends
        // only when everything has settled and no actions are pending.
        if (!scriptPaused && waitMode == 5) {
            if (waitMode == 5) {
                for (int i = 0; i < markerX.length; i++) {
                    markerX[i] = -1;
                    markerY[i] = -1;
                }
                focusX = -1;
                focusY = -1;
                focusWidth = -1;
                focusHeight = -1;
                resetObjectStates();
            }
            if (allSettled()
                    && pendingActions == 0) {
                scriptAdvance = true;
            } else {
                scriptAdvance = false;
            }
        }
        if (currentCommand == 433) {
            commandTimer -= frameDelta;
            // Strictly below zero, so a timer landing exactly on 0 waits one more frame.
            if (commandTimer < 0) {
                commandTimer = 0;
                // commandArg 0 and 1 place object types 2 and 5, 2 builds at the tile, 10 requests
                // the end.
                switch (commandArg) {
                    case 0: {
                        getSlotIndex(commandArg);
                        tryPlace(cellX, cellY + FIRST_SPAWN_ROW, 2);
                        spawnEffect(boardLeft + cellX * cellWidth + (cellWidth >> 1),
                                boardTop + cellY * cellHeight + (cellWidth >> 1),
                                14, 10,
                                0, 999999, 0, 0);
                        break;
                    }
                    case 1: {
                        getSlotIndex(commandArg);
                        tryPlace(cellX, cellY + FIRST_SPAWN_ROW, 5);
                        spawnEffect(boardLeft + cellX * cellWidth + (cellWidth >> 1),
                                boardTop + cellY * cellHeight + (cellWidth >> 1),
                                14, 10,
                                0, 999999, 0, 0);
                        break;
                    }
                    case 2: {
                        tryBuildAt(cellX, cellY + FIRST_SPAWN_ROW);
                        spawnEffect(boardLeft + cellX * cellWidth + (cellWidth >> 1),
                                boardTop + cellY * cellHeight + (cellWidth >> 1),
                                14, 10,
                                0, 999999, 0, 0);
                        break;

                    }
                    case 10: {
                        endRequested = true;
                        break;
                    }
                    default:
                        break;
                }
                scriptAdvance = true;
            }
        }
        // waitMode 9 holds while remainingCount is 1 or less.
        if (waitMode == 9
                && remainingCount <= 1) {
            scriptAdvance = false;
        } else if (waitMode == 9) {
            scriptAdvance = true;
        }
        if (scriptAdvance) {
            scriptAdvance = false;
            waitMode = 0;
            if (scriptId >= 0) {
                scriptPos++;
                scriptEnded = runScript();
                if (scriptEnded) {
                    // Each reward slot rises by 1 in hard mode and 3 otherwise before clamping;
                    // level 4 becomes 5 or 7. Only the first slot goes through isValidSlot, the
                    // others are checked only against -1.
                    if (isValidSlot(rewardSlotFirst)) {
                        int count = itemCounts[rewardSlotFirst];
                        if (isTutorialMode()) {
                            count++;
                        } else {
                            count += 3;
                        }
                        itemCounts[rewardSlotFirst] = clampLevel(count);
                    }
                    if (rewardSlotSecond != -1) {
                        int count = itemCounts[rewardSlotSecond];
                        if (isTutorialMode()) {
                            count++;
                        } else {
                            count += 3;
                        }
                        itemCounts[rewardSlotSecond] = clampLevel(count);
                    }
                    if (rewardSlotThird != -1) {
                        int count = itemCounts[rewardSlotThird];
                        if (isTutorialMode()) {
                            count++;
                        } else {
                            count += 3;
                        }
                        itemCounts[rewardSlotThird] = clampLevel(count);
                    }
                    if (rewardSlotFourth != -1) {
                        int count = itemCounts[rewardSlotFourth];
                        if (isTutorialMode()) {
                            count++;
                        } else {
                            count += 3;
                        }
                        itemCounts[rewardSlotFourth] = clampLevel(count);
                    }
                    // Cleared after applying, so each reward is granted once.
                    scriptId = -1;
                    tutorialDone = true;
                    saveFullHeader();
                    rewardSlotFirst = -1;
                    rewardSlotSecond = -1;
                    rewardSlotThird = -1;
                    rewardSlotFourth = -1;
                    scriptMode = 0;
                    waitMode = 0;
                }
            }
        } else if (!scriptAdvance
                && isReleasedInside(0, 0, getScreenWidth(), getScreenHeight())) {
            // A tap anywhere only dismisses waitMode 1, playing sound 73.
            if (waitMode == 1) {
                playSound(73, false);
                waitMode = 0;
                scriptAdvance = true;
                messageIndex = -1;
                return true;
            }
        }
        // Command 413 consumes input every frame while a target is set; the move ends when
        // moveUnit returns true.
        if (currentCommand == 413 && destX != -1) {
            if (!scriptAdvance
                    && moveUnit(cellX, cellY, destX, destY)) {
                cellX = -1;
                cellY = -1;
                destX = -1;
                destY = -1;
                scriptAdvance = true;
            }
            return true;
        }
        // Waits 1, 4 and 5 consume input until they end.
        if (!scriptAdvance
                && (waitMode == 1
                || waitMode == 4
                || waitMode == 5)) {
            return true;
        }
        return false;
    }

    /**
     * Static helpers that drive script 37 and handle sound loading, menu screens and entity resets,
     * all through the shared state in Game.
     */
    // Steps through script 37 from the current position; returns true once the script has run out.
    private static boolean runScript() {
        if (Game.scriptPos >= Game.layouts[37].length) {
            return true;
        }
        Game.currentCommand = Game.getCellType(37, Game.scriptPos);
        // Every case that returns ends the call here. Only opcodes 6 and 413 break out to the
        // shared record loading after the switch.
        switch (Game.currentCommand) {
            case 6:
                Game.inputLocked = true;
                // A match copies the highlight and clears tutorialTarget. A later visit then
                // matches only if column 13 holds -1 or a 411 row sets a new target.
                if (Game.tutorialTarget == Game.readField(37, Game.scriptPos, 13)) {
                    Game.focusX = Game.readField(37, Game.scriptPos, 2);
                    Game.focusY = Game.readField(37, Game.scriptPos, 3);
                    Game.focusWidth = Game.readField(37, Game.scriptPos, 6);
                    Game.focusHeight = Game.readField(37, Game.scriptPos, 7);
                    Game.tutorialTarget = -1;
                    break;
                }
                Game.focusX = -1;
                Game.focusY = -1;
                Game.focusWidth = -1;
                Game.focusHeight = -1;
                break;

            case 410:
                return true;

            case 411:
                Game.cellX = Game.readField(37, Game.scriptPos, 7);
                Game.cellY = Game.readField(37, Game.scriptPos, 8);
                Game.destX = Game.readField(37, Game.scriptPos, 10);
                Game.destY = Game.readField(37, Game.scriptPos, 11);
                // The target is cleared before the state is read. Only state 8 sets a new one, so
                // every other state leaves no target pending.
                Game.tutorialTarget = -1;
                Game.waitMode = Game.readField(37, Game.scriptPos, 6);
                if (Game.waitMode == 8) {
                    Game.tutorialTarget = Game.readField(37, Game.scriptPos, 9);
                    // Targets 100, 101 and 102 each rebuild board 15 with a different one of 68,
                    // 74 and 80 as the wall. Target 102 leaves 99 and 103 alone, and any other
                    // target changes nothing.
                    if (Game.tutorialTarget == 100) {
                        Game.hideItem(15, 99);
                        Game.hideItem(15, 103);
                        Game.showItem(15, 68);
                        Game.setLink(15, 74);
                        Game.setLink(15, 80);
                    } else if (Game.tutorialTarget == 101) {
                        Game.hideItem(15, 99);
                        Game.hideItem(15, 103);
                        Game.setLink(15, 68);
                        Game.showItem(15, 74);
                        Game.setLink(15, 80);
                    } else if (Game.tutorialTarget == 102) {
                        Game.setLink(15, 68);
                        Game.setLink(15, 74);
                        Game.showItem(15, 80);
                    }
                }
                // State 0 keeps input locked as it was.
                if (Game.waitMode != 0) {
                    Game.inputLocked = false;
                }
                if (Game.waitMode == 4) {
                    // Column 12 is scaled by 10, so a stored 5 gives a waitTimer of 50.
                    Game.waitTimer = 10 * Game.readField(37, Game.scriptPos, 12);
                }
                if (Game.waitMode == 14) {
                    Game.mode14 = 2;
                }
                // A 1 in column 13 chains straight into the next row in this same call. Otherwise
                // the call returns and waits with scriptPos unchanged.
                if (Game.readField(37, Game.scriptPos, 13) == 1) {
                    Game.scriptPos++;
                    // Each chained row adds a stack frame, so long runs of 411, 412, 416 and 417
                    // rows deepen the recursion.
                    return runScript();
                }
                return false;

            case 412:
                int rx = Game.readField(37, Game.scriptPos, 7);
                int ry = Game.readField(37, Game.scriptPos, 8);
                // Kind 4 stores a spawn point in the first slot whose x and y are both -1. If no
                // slot is free, the point is dropped.
                if (Game.readField(37, Game.scriptPos, 6) == 4) {
                    // A pending spawn replaces the script's coordinates with the ones commitSpawn
                    // leaves in spawnX and spawnY.
                    if (Game.pendingSpawn) {
                        Game.commitSpawn();
                        rx = Game.spawnX;
                        ry = Game.spawnY;
                        Game.pendingSpawn = false;
                    }
                    for (int i = 0; i < Game.markerX.length; i++) {
                        if (Game.markerX[i] == -1 && Game.markerY[i] == -1) {
                            Game.markerX[i] = rx;
                            Game.markerY[i] = ry;
                            break;
                        }
                    }
                }
                Game.drawMode = Game.readField(37, Game.scriptPos, 6);
                if (Game.drawMode == 6) {
                    // Kind 6 takes its four values from the row found by the value in column 9,
                    // not from the current row.
                    int k = indexOfValue(37, Game.readField(37, Game.scriptPos, 9));
                    Game.savedClipX = Game.readField(37, k, 2);
                    Game.savedClipY = Game.readField(37, k, 3);
                    Game.savedClipW = Game.readField(37, k, 6);
                    Game.savedClipH = Game.readField(37, k, 7);
                }
                // Kind 0 clears the current record and icon so the next shared load starts from
                // nothing.
                if (Game.drawMode == 0) {
                    Game.focusId = -1;
                    Game.selectedSlot = -1;
                    Game.badgeElementId = -1;
                    Game.iconType = -1;
                    Game.altSlot = -1;
                }
                Game.scriptPos++;
                return runScript();

            case 413:
                break;

            case 416:
                // Only sub-kinds 0, 2, 3, 9, 11 and 13 have an effect. All the others just advance
                // to the next row.
                switch (Game.readField(37, Game.scriptPos, 6)) {
                    case 0:
                        resetObjectStates();
                        break;

                    case 1:
                        break;

                    case 10:
                    case 4:
                        break;

                    case 2:
                        Game.xFlag = false;
                        break;

                    case 3:
                        Game.zFlag = true;
                        break;

                    case 6:
                    case 7:
                        break;

                    case 13:
                        Game.yFlag = true;
                        break;

                    case 9:
                        Game.runEvent(5);
                        break;

                    case 12:
                        break;

                    case 5:
                        break;

                    case 11:
                        prepareBoard();
                        break;
                }
                Game.scriptPos++;
                return runScript();

            case 417:
                // The step's start, kind and count are recorded, then rows are skipped without
                // running them up to the next 418.
                Game.stepStart = Game.scriptPos;
                Game.stepKind = Game.readField(37, Game.scriptPos, 6);
                Game.stepCount = Game.readField(37, Game.scriptPos, 7);
                boolean stop = false;
                boolean endStep = false;
                do {
                    Game.scriptPos++;
                    // Hitting a 410 row or the end of the script before any 418 finishes the
                    // script.
                    if (Game.scriptPos >= Game.layouts[37].length || Game.getCellType(37, Game.scriptPos) == 410) {
                        stop = true;
                    } else if (Game.getCellType(37, Game.scriptPos) == 418) {
                        endStep = true;
                    }
                } while (!stop && !endStep);
                if (stop) {
                    // didn't find anything!
                    return true;
                }
                // Execution resumes on the row after the 418.
                Game.scriptPos++;
                return runScript();

            case 418:
                // Returns to resumePos and clears the step, so a 418 reached by normal flow ends
                // the loop body.
                Game.scriptPos = Game.resumePos;
                Game.stepKind = -1;
                Game.stepStart = -1;
                Game.stepCount = 0;
                return false;

            case 419:
                Game.stepKind = -1;
                Game.stepStart = -1;
                Game.stepCount = 0;
                return false;

            case 433:
                Game.cellX = Game.readField(37, Game.scriptPos, 6);
                Game.cellY = Game.readField(37, Game.scriptPos, 7);
                // Column 9 is scaled by 100, so a stored 3 gives a delay of 300.
                Game.commandTimer = 100 * Game.readField(37, Game.scriptPos, 9);
                Game.commandArg = Game.readField(37, Game.scriptPos, 8);
                Game.inputLocked = false;
                return false;

            case 434:
                Game.actionType = Game.readField(37, Game.scriptPos, 6);
                Game.inputLocked = true;
                // Only action types 0, 10 and 2 rebuild the slot indexes.
                if (Game.actionType == 0 || Game.actionType == 10 || Game.actionType == 2) {
                    initSlotIndexes();
                }
                return false;

            case 437:
                // Writes this row's columns 7 and 8 into row 23 of the script itself, so later
                // reads of row 23 see the new values.
                Game.writeField(37, 23, 8, Game.readField(37, Game.scriptPos, 8));
                Game.writeField(37, 23, 7, Game.readField(37, Game.scriptPos, 7));
                Game.lastCmdPos = Game.scriptPos;
                Game.inputLocked = true;
                return false;

            default:
                return false;
        }

        // Tutorial rules keyed by labels[0] and by column 6, tutorialTarget or scriptPos pick the
        // next jump, 40 or 73. Without in-app purchase, 10303 overwrites column 6 with -1 in the
        // script, so the shared block below loads -1 into focusId.
        if (Game.tutorialMode && Game.labels[0].equals("7") && Game.readField(37, Game.scriptPos, 6) == 10301) {
            Game.playSound(40);
        } else if (Game.tutorialMode && Game.labels[0].equals("8") && Game.readField(37, Game.scriptPos, 6) == 10304) {
            Game.playSound(40);
        } else if (Game.tutorialMode && Game.labels[0].equals("7") && Game.readField(37, Game.scriptPos, 6) == 10303) {
            if (!isIapEnabled()) {
                Game.writeField(37, Game.scriptPos, 6, -1);
            }
        } else if (Game.tutorialMode && Game.labels[0].equals("7") && Game.readField(37, Game.scriptPos, 6) == 10302) {
            Game.playSound(40);
        } else if (!(Game.tutorialMode & Game.labels[0].equals("8")) || Game.tutorialTarget != 33) {
            if (!(Game.tutorialMode & Game.labels[0].equals("10")) || Game.tutorialTarget != 101 && Game.tutorialTarget != 33) {
                if (!(Game.tutorialMode & Game.labels[0].equals("14")) || Game.tutorialTarget != 33) {
                    if (!(Game.tutorialMode & Game.labels[0].equals("44")) || Game.scriptPos != 544) {
                        // The default jump to 73 happens only when a record was already current.
                        // focusId is tested here, before it is overwritten below. Rows 334, 335 and
                        // 433 under tag "7" are excluded when in-app purchase is off.
                        if ((isIapEnabled() || !Game.labels[0].equals("7") || Game.scriptPos != 335 && Game.scriptPos != 334 && Game.scriptPos != 433) && Game.focusId != -1) {
                            if (Game.tutorialMode && Game.labels[0].equals("12") && Game.readField(37, Game.scriptPos, 6) == 10366
                                    || Game.tutorialMode && Game.labels[0].equals("10") && Game.readField(37, Game.scriptPos, 6) == 10360
                                    || Game.tutorialMode && Game.labels[0].equals("44") && Game.readField(37, Game.scriptPos, 6) == 10373
                                    || Game.tutorialMode & Game.labels[0].equals("14") && Game.tutorialTarget == 33) {
                                Game.playSound(40);
                            } else {
                                Game.playSound(73);
                            }
                        }
                    }
                }
            }
        }
        // prevKind must be saved before focusId is overwritten from this row.
        Game.prevKind = Game.focusId;
        Game.focusId = Game.readField(37, Game.scriptPos, 6);
        Game.paintMode = Game.readField(37, Game.scriptPos, 12);
        Game.badgeElementId = Game.readField(37, Game.scriptPos, 11);
        Game.selectedSlot = Game.readField(37, Game.scriptPos, 10);
        Game.iconType = Game.readField(37, Game.scriptPos, 13);
        Game.altSlot = Game.readField(37, Game.scriptPos, 15);
        Game.loadSlot(37, indexOfValue(37, Game.selectedSlot));
        Game.loadSlot(37, indexOfValue(37, Game.badgeElementId));
        // The icon sprite is created once and reused by later rows.
        if (Game.iconType != -1) {
            if (Game.iconSprite == null) {
                Game.iconSprite = new Sprite();
            }
            short iconSlot = Game.readField(37, Game.scriptPos, 14);
            int pos = -1;
            if (iconSlot != -1) {
                pos = indexOfValue(37, iconSlot);
            }
            // If column 14 is -1 or its row is not found, the sprite keeps its old position and
            // image. Icon types outside 0 to 9 move the sprite but keep its previous image.
            if (pos != -1) {
                short px = Game.readField(37, pos, 2);
                short py = Game.readField(37, pos, 3);
                Game.iconSprite.x = px;
                Game.iconSprite.y = py;
                switch (Game.iconType) {
                    case 0:
                        Game.iconSprite.setImage(Game.frames[0]);
                        Game.iconSprite.setAnimation(19, -1);
                        break;

                    case 1:
                        Game.iconSprite.setImage(Game.frames[4]);
                        Game.iconSprite.setAnimation(28, -1);
                        break;

                    case 2:
                        Game.iconSprite.setImage(Game.frames[20]);
                        Game.iconSprite.setAnimation(0, -1);
                        break;

                    case 3:
                        Game.iconSprite.setImage(Game.frames[10]);
                        Game.iconSprite.setAnimation(0, -1);
                        break;

                    case 4:
                        Game.iconSprite.setImage(Game.frames[8]);
                        Game.iconSprite.setAnimation(0, -1);
                        break;

                    case 5:
                        Game.iconSprite.setImage(Game.frames[16]);
                        Game.iconSprite.setAnimation(0, -1);
                        break;

                    case 6:
                        Game.iconSprite.setImage(Game.frames[7]);
                        Game.iconSprite.setAnimation(0, -1);
                        break;

                    case 7:
                        Game.iconSprite.setImage(Game.frames[9]);
                        Game.iconSprite.setAnimation(0, -1);
                        break;

                    case 8:
                        Game.iconSprite.setImage(Game.frames[13]);
                        Game.iconSprite.setAnimation(0, -1);
                        break;

                    case 9:
                        Game.iconSprite.setImage(Game.frames[17]);
                        Game.iconSprite.setAnimation(0, -1);
                        break;
                }
            }
        }
        // Input is unlocked only if column 9 is 1. Otherwise it keeps the lock state set earlier.
        if (Game.readField(37, Game.scriptPos, 9) == 1) {
            Game.inputLocked = false;
        }
        return false;
    }

    /**
     * States 0, 6, 7, 10 and 12 always pass. State 3 passes when either hit test touches the
     * current cell, and state 14 runs the two-tap toggle logic. The board is indexed with the
     * caller's x and y, not with cellX and cellY.
     */
    private static boolean passesScriptWait(int x, int y) {
        if (Game.waitMode == 0 || Game.waitMode == 12 || Game.waitMode == 6 || Game.waitMode == 10) {
            return true;
        }
        if (Game.waitMode == 3) {
            boolean justPressed = false;
            boolean pressed = false;
            // Pixel origin of the cell: with boardLeft 8, cellWidth 16 and cellX 3 this gives 56.
            int left = Game.boardLeft + Game.cellWidth * Game.cellX;
            int top = Game.boardTop + Game.cellHeight * Game.cellY;
            justPressed = Game.hitsCursor(left, top, Game.cellWidth - 1, Game.cellHeight - 1);
            pressed = Game.isPressedInside(left, top, Game.cellWidth - 1, Game.cellHeight - 1);
            if (justPressed || pressed) {
                return true;
            }
        } else {
            if (Game.waitMode == 14) {
                boolean justPressed = false;
                boolean trigger = false;
                boolean pressed = false;
                int left = Game.boardLeft + Game.cellWidth * Game.cellX;
                int top = Game.boardTop + Game.cellHeight * Game.cellY;
                justPressed = Game.hitsCursor(left, top, Game.cellWidth - 1, Game.cellHeight - 1);
                pressed = Game.isPressedInside(left, top, Game.cellWidth - 1, Game.cellHeight - 1);
                // A hit on the source cell counts only while nothing is selected.
                if (Game.selectedX != -1 || Game.selectedY != -1) {
                    justPressed = false;
                    pressed = false;
                }
                // Set rather than flipped: updateRound asks twice per tap, and the hand then moves
                // on to the destination.
                if (justPressed) {
                    Game.sourceTapped = true;
                    trigger = true;
                }
                if (pressed) {
                    trigger = true;
                }
                left = Game.boardLeft + Game.cellWidth * Game.destX;
                top = Game.boardTop + Game.cellHeight * Game.destY;
                justPressed = Game.hitsCursor(left, top, Game.cellWidth - 1, Game.cellHeight - 1);
                pressed = Game.isPressedInside(left, top, Game.cellWidth - 1, Game.cellHeight - 1);
                // A hit on the destination counts only while the selection is at cellX, cellY +
                // 10.
                if (Game.selectedX != Game.cellX || Game.selectedY != Game.cellY + FIRST_SPAWN_ROW) {
                    justPressed = false;
                    pressed = false;
                }
                if (justPressed) {
                    Game.destinationToggle = !Game.destinationToggle;
                    trigger = true;
                }
                if (pressed) {
                    trigger = true;
                }
                // Completing the step returns the state to 0, clears both tap flags and locks input
                // until the script moves on.
                if ((justPressed || pressed) && Game.board[x][y] != null && Game.board[x][y].phase == 0 && (Game.mode14 == 0 && justPressed || trigger)) {
                    Game.waitMode = 0;
                    Game.sourceTapped = false;
                    Game.destinationToggle = false;
                    Game.inputLocked = true;
                    trigger = true;
                }
                return trigger;
            }
            if (Game.waitMode == 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every state except 3 passes. In state 3, isReleasedInside takes priority over a plain hit and
     * also ends the state.
     */
    private static boolean passesScriptTap() {
        boolean passed = false;
        if (Game.waitMode == 3) {
            boolean justPressed = false;
            boolean pressed = false;
            int left = Game.boardLeft + Game.cellWidth * Game.cellX;
            int top = Game.boardTop + Game.cellHeight * Game.cellY;
            justPressed = Game.hitsCursor(left, top, Game.cellWidth - 1, Game.cellHeight - 1);
            pressed = Game.isPressedInside(left, top, Game.cellWidth - 1, Game.cellHeight - 1);
            if (Game.isReleasedInside(left, top, Game.cellWidth - 1, Game.cellHeight - 1)) {
                Game.waitMode = 0;
                Game.sourceTapped = false;
                Game.destinationToggle = false;
                Game.inputLocked = true;
                passed = true;
            } else if (justPressed || pressed) {
                passed = true;
            }
            return passed;
        }
        return true;
    }

    /**
     * Scans board rows 18 down to 10 and columns 0 to 7, so board must be at least 8 by 19. Cells
     * of types 1, 6, 11, 15, 20 and 24 are hidden.
     */
    private static void resetObjectStates() {
        for (int y = 18; y >= FIRST_SPAWN_ROW; y--) {
            for (int x = 0; x < GRID_WIDTH; x++) {
                if (Game.board[x][y] != null) {
                    int type = Game.board[x][y].getAnimation();
                    Game.cellX = -1;
                    Game.cellY = -1;
                    Game.destX = -1;
                    Game.destY = -1;
                    switch (type) {
                        case 1:
                        case 6:
                        case 11:
                        case 15:
                        case 20:
                        case 24:
                            Game.board[x][y].updatePose(true);
                            break;
                    }
                }
            }
        }
    }

    static int getStatValue(int statId) {
        // Reads column 10 of table 40.
        return Game.readField(40, statId, 10);
    }

    public static boolean isWalkableType(int type) {
        return type == 0 || type == 3 || type == 4 || type == 5 || type == 7 || type == 8;
    }

    /**
     * Frame is reset first. Then every non-null entry in the four tables is reset to state 0, and
     * a null sprites table is skipped.
     */
    public static void resetAllEntities() {
        Frame.reset();
        Frame.setFrame(Game.frameCode);
        for (int i = 0; i < Game.entityIds.length; i++) {
            if (Game.entities[Game.entityIds[i]] != null) {
                Game.entities[Game.entityIds[i]].reset();
                Game.entities[Game.entityIds[i]].setState(0);
            }
        }
        for (int i = 0; i < Game.spriteIds.length; i++) {
            if (Game.spriteEntities != null && Game.spriteEntities[Game.spriteIds[i]] != null) {
                Game.spriteEntities[Game.spriteIds[i]].reset();
                Game.spriteEntities[Game.spriteIds[i]].setState(0);
            }
        }
        for (int i = 0; i < Game.effectIds.length; i++) {
            if (Game.effects[Game.effectIds[i]] != null) {
                Game.effects[Game.effectIds[i]].reset();
                Game.effects[Game.effectIds[i]].setState(0);
            }
        }
        for (int i = 0; i < Game.panelIds.length; i++) {
            if (Game.panels[Game.panelIds[i]] != null) {
                Game.panels[Game.panelIds[i]].reset();
                Game.panels[Game.panelIds[i]].setState(0);
            }
        }
    }

    /**
     * The array is dropped entirely, and loadMenuScreen allocates a new one on demand.
     */
    public static void clearScreens() {
        if (Game.menuScreens != null) {
            for (int i = 0; i < Game.menuScreens.length; i++) {
                Game.menuScreens[i] = null;
            }
            Game.menuScreens = null;
        }
    }

    /**
     * Entities are reset before the bank is loaded. Only slot 0 is filled, from table 53 +
     * currentGroup, so currentGroup 2 reads table 55.
     */
    public static void loadMenuScreen() {
        resetAllEntities();
        Game.loadResource("/5");
        if (Game.menuScreens == null) {
            Game.menuScreens = new Frame[2];
        }
        Game.menuScreens[0] = Game.loadFrame(Game.readField(53 + Game.currentGroup, 0, 7), false, false, false);
        Game.finishLoad();
    }

    /**
     * Closes the frame but keeps the array for reuse.
     */
    public static void releaseMenuScreen() {
        if (Game.menuScreens != null && Game.menuScreens[0] != null) {
            Game.menuScreens[0].close();
            Game.menuScreens[0] = null;
        }
    }

    /**
     * Ids not in idList are allowed. A listed id is allowed only if its position, not its value,
     * appears in blockedIds.
     */
    static boolean isAllowedId(int id) {
        int position = -1;
        for (int i = 0; i < Game.idList.length; i++) {
            if (id == Game.idList[i]) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            return true;
        }
        for (int i = 0; i < Game.blockedIds.length; i++) {
            if (position == Game.blockedIds[i]) {
                return true;
            }
        }
        return false;
    }

    static boolean containsId(int id) {
        for (int i = 0; i < Game.spawnIds.length; i++) {
            if (id == Game.spawnIds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys 0, 3, 4 and 5 need in-app purchase enabled, and key 2 needs it disabled. Key 1 and
     * every other key give false.
     */
    public static boolean checkKeyAction(int key) {
        switch (key) {
            case 0:
                return isIapEnabled();
            case 1:
                return false;
            case 2:
                return !isIapEnabled();
            case 3:
                return isIapEnabled();
            case 4:
                return isIapEnabled();
            case 5: {
                return isIapEnabled();
            }
        }
        return false;
    }

    static void initLevel() {
        scriptRedraw=false; targetColor=-1;
        if(cellCounts[level]>0) levelHasCells=true; else levelHasCells=false;
        if(needSave) { saveFullHeader(); needSave=false; }
        resetAllEntities(); selectedAction=-1; moveCount=0;
        resetTimer(15); roundOver=false;
        int boundaryGroup=nextGroup();
        bonusStage=false; stageIndex=groupOf(level);
        if(unlockGateEnabled && stageIndex==boundaryGroup-1 && isGroupStart(level)) {
            bonusStage=true;
            // stageOffset is first set to the raw field from the previous stage's row, then
            // replaced by offsetInGroup of that value.
            stageOffset=offsetInGroup(stageOffset=readField(53+(stageIndex-1),0,28+unlockStage));
            entryIndex=firstIndexOf(stageIndex)+stageOffset;
        }
        int matchCount=-1;
        firstFlag=true; secondFlag=true; flagO=false; counterA=0; counterB=0;
        topSprite=new Sprite(); topSprite.setImage(frames[28]); topSprite.setAnimation(0,1);
        if(frames[25]!=null){bottomSprite=new Sprite();bottomSprite.setImage(frames[25]);bottomSprite.setAnimation(0,-1);}
        animTick=0; cellSprites=new Sprite[GRID_WIDTH][FIRST_SPAWN_ROW]; remainingCells=0;
        if(hitPoints==null) hitPoints=new int[GRID_WIDTH][FIRST_SPAWN_ROW]; hasTargets=false;
        for(int iy=0;iy<FIRST_SPAWN_ROW;iy++)
            for(int ix=0;ix<GRID_WIDTH;ix++) {
                hitPoints[ix][iy]=getMenuAction(ix,iy+FIRST_SPAWN_ROW);
                if(hitPoints[ix][iy]>0){remainingCells++;hasTargets=true;}
            }
        pendingHits=new int[GRID_WIDTH][FIRST_SPAWN_ROW]; buildCollisionMap();
        int leftCol=-1,rightCol=-1,bottomRow=-1;
        // A value of 0 counts toward the board extent here, but remainingCells only counts values
        // above 0.
        for(int ix=0;ix<GRID_WIDTH;ix++) for(int iy=0;iy<FIRST_SPAWN_ROW;iy++) if(hitPoints[ix][iy]>=0&&leftCol==-1) leftCol=ix;
        for(int ix=7;ix>=0;ix--) for(int iy=0;iy<FIRST_SPAWN_ROW;iy++) if(hitPoints[ix][iy]>=0&&rightCol==-1) rightCol=ix;
        // Rows are scanned from the bottom, so bottomRow is the lowest row holding any value other
        // than -1.
        for(int iy=9;iy>=0;iy--) for(int ix=0;ix<GRID_WIDTH;ix++) if(hitPoints[ix][iy]!=-1&&bottomRow==-1) bottomRow=iy;
        // Boards reaching the last row (9) use half the top margin, except for the levels listed
        // here.
        if(bottomRow>=9&&level!=108&&level!=70&&level!=37&&(level!=59||unlockStage!=1)) boardTop=boardTopBase>>1; else boardTop=boardTopBase;
        // Centers the occupied columns by moving half a cell per empty column. With occupied
        // columns 1 to 5 and cellWidth 40, this is +(8-5-1)*20 = +40 and -1*20, a net +20.
        boardLeft=boardLeftBase; boardLeft+=(GRID_WIDTH-rightCol-1)*(cellWidth>>1); boardLeft-=leftCol* (cellWidth>>1);
        for(int iy=0;iy<FIRST_SPAWN_ROW;iy++)
            for(int ix=0;ix<GRID_WIDTH;ix++)
                if(hitPoints[ix][iy]>0) { cellSprites[ix][iy]=new Sprite(); cellSprites[ix][iy].setImage(frames[10]);
                    // Each sprite is placed at the center of its cell.
                    cellSprites[ix][iy].x=boardLeft+ix*cellWidth+(cellWidth>>1); cellSprites[ix][iy].y=boardTop+iy*cellHeight+(cellHeight>>1);
                    cellSprites[ix][iy].setAnimation(hitPoints[ix][iy]-1, -1); }
        initDigitSprites(); hoverIndex=-1;
        if(cursorSprite==null) cursorSprite=new Sprite();
        clearLayer(15); clearLayer(22); clearLayer(19);
        slotValues=new int[6];
        for(int i=0;i<slotValues.length;i++) slotValues[i]=-1;
        goals=new int[NUM_GOALS*NUM_BONUS_PROP]; flagC=false; tutorialMode=false;
        readyA=true; readyB=true; readyC=true; readyD=true; readyE=true;
        randomInt(10,100); randomInt(10,100);
        entryIndex=-1;
        // matchCount starts at -1, so the first entry with attribute 406 matches stageOffset 0. If
        // no entry matches, entryIndex stays -1.
        for(int i=0;i<layouts[53+stageIndex].length;i++) {
            if(getCellType(53+stageIndex,i)==406){ matchCount++; if(matchCount==stageOffset){entryIndex=i;break;} }
        }
        slotTimers=new int[7]; counters=new int[9]; spawnCount=0; boardActive=true; boardLocked=false; boardPaused=false;
        lastUsedSlot=-1; lastUsedA=-1; lastUsedB=-1; lastUsedC=-1; goldTier1=0;
        if(bonusStage) goldTier1=goldTier2=goldTier3=readField(53+stageIndex,entryIndex,20)*100;
        else { nextLevel=readField(53+stageIndex,entryIndex,24);
            // The value read above is kept only on the last level when isFinal is false; otherwise
            // it is -1.
            if(level<levelCount-1) nextLevel=-1; else if(isFinal) nextLevel=-1;
            hasTimer=false; resetScript(); resetScript();
            goldTier1=readField(53+stageIndex,entryIndex,19)*100;
            goldTier2=readField(53+stageIndex,entryIndex,20)*100;
            goldTier3=readField(53+stageIndex,entryIndex,21)*100; }
        stats=new int[6]; statTotal=0; statLeft=0; statRight=0; statExtra=0; dirty=true; selectedSlot=-1;
        goals[0]=readField(53+stageIndex,entryIndex,26);
        goals[1]=readField(53+stageIndex,entryIndex,27);
        goals[3]=readField(53+stageIndex,entryIndex,28);
        goals[4]=readField(53+stageIndex,entryIndex,29);
        goals[6]=readField(53+stageIndex,entryIndex,30);
        goals[7]=readField(53+stageIndex,entryIndex,31);
        // Slots 2, 5 and 8 are not read from level data and always start at 0.
        goals[5]=0; goals[8]=0; goals[2]=0;
        if(iconSprites==null) iconSprites=new Sprite[NUM_GOALS];
        for(int i=0;i<NUM_GOALS;i++){ if(iconSprites[i]==null) iconSprites[i]=new Sprite(); iconSprites[i].setImage(null);}
        int lvIdx=firstIndexOf(stageIndex)+stageOffset;
        if(bonusStage) labels[0]=""+(unlockStage+1);
        else if(exceedsFirstCount(lvIdx)) labels[0]=""+(rankOf(lvIdx)+1);
        else labels[0]=""+(sumFirstCounts(stageIndex)+stageOffset+1);
        counterC=0; counterD=0; flagX=false; animating=false; initBuffers();
        selectedX=-1; selectedY=-1; flagX=false; flagY=false; frameCount=0;
        board=new GameUnit[GRID_WIDTH][GRID_HEIGHT]; scratch=new int[GRID_WIDTH][GRID_HEIGHT];
        // board was just recreated empty, so every board position is counted here.
        countTileTypes();
        // The limit is stored in milliseconds (field 23 times 1000). When field 6 is 1, the raw
        // seconds go to comboCount and the level runs untimed, so the display shows -1.
        isTimed=true; roundTimer=readField(53+stageIndex,entryIndex,23)*1000;
        if(readField(53+stageIndex,entryIndex,6)==1) { comboCount=readField(53+stageIndex,entryIndex,23); isTimed=false; }
        if(isTimed) timerDisplay=roundTimer/1000; else timerDisplay=-1;
        timeUp=false; if(nextLevel<0) timerValue=-1;
        int tableValue; loadType(tableValue=typeTable[firstIndexOf(stageIndex)+stageOffset]); typeWeightValue=typeWeight(tableValue);
        updateScript(); spawnDelay=2500; spawnInterval=2000; spawnTimer=0;
        initAuxUnits();
        hintShown=false; hintDelay=2000; rowBombs=3; colBombs=3; bigBombs=3; nukeCount=3; chargeDelay=200;
        if(slotStates==null) slotStates=new int[6];
        for(int i=0;i<6;i++) slotStates[i]=-1;
        if(!isUnlocked(15)) lostFlag=true;
        tutorialShown=false; pendingTaps=0; pendingDrags=0; refreshToolbar(); paused=false; score=0; scoreBonus=0; bonusCount=0;
    }

    // Counts the empty board positions whose tile is one of the special kinds.
    private static void countTileTypes() {
        rareChance=0; commonChance=0;
        for(int iy=0;iy<GRID_HEIGHT;iy++) for(int ix=0;ix<GRID_WIDTH;ix++){
            if(board[ix][iy]==null){ int tile=getTile(ix,iy);
                switch(tile) {
                    case 23: case 25: case 26: case 27:
                    case 56: case 55: commonChance++; break;
                    case 36: rareChance++; break;
                    default: break; } } }
    }

    static void prepareBoard() {
        int matchCount=-1; entryIndex=-1;
        for(int i=0;i<layouts[53+stageIndex].length;i++) if(getCellType(53+stageIndex,i)==406){matchCount++;if(matchCount==stageOffset){entryIndex=i;break;}}
        // Seeded before any nextPieceType call, so the rerolls below follow from this level entry.
        seedRandom(readField(53+stageIndex,entryIndex,14));
        // A zero or negative type count falls back to 5.
        typeCount=readField(53+stageIndex,entryIndex,22); if(typeCount<=0) typeCount=5;
        unitPool=new GameUnit[200]; for(int i=0;i<200;i++){unitPool[i]=new GameUnit();}
        // Shift the existing units up by two rows, dropping the ones that fall off the top.
        for(int iy=0;iy<GRID_HEIGHT;iy++) for(int ix=0;ix<GRID_WIDTH;ix++){
            // Rows are scanned upward, so a unit moved to iy-2 lands in a row already visited and
            // is never moved twice; units in rows 0 to 2 are dropped and marked with phase -1.
            if(board[ix][iy]!=null){ if(iy<=2){ board[ix][iy].phase=-1; board[ix][iy]=null;} else { board[ix][iy-2]=board[ix][iy]; board[ix][iy]=null; } }
        }
        for(int iz=0;iz<GRID_HEIGHT;iz++) for(int ix=0;ix<GRID_WIDTH;ix++){
            if(board[ix][iz]==null){ int tile; if((tile=getTile(ix,iz))==-1) board[ix][iz]=null; else board[ix][iz]=allocateUnit(tile); }
        }
        // Reroll units that already form a line; after too many rerolls the whole scan starts again.
        boolean restart=true;
        // Setting restart stops the rerolls in the inner loop; the rest of the for loops then run
        // without rerolling, and the while loop scans again from the start.
        while(restart) {
            restart=false;
            for(int iz=0;iz<GRID_HEIGHT;iz++) for(int ix=0;ix<GRID_WIDTH;ix++) if(board[ix][iz]!=null&&board[ix][iz].hasFlag(4)) {
                boolean inLine=true; int rerolls=0;
                while(inLine&&!restart){
                    int objectId=getObjectId(ix,iz);
                    if(inLine=hasLineOfThree(ix,iz)){
                        board[ix][iz].typeId=nextPieceType(objectId);
                        if(board[ix][iz].unitKind!=10&&board[ix][iz].unitKind!=17) board[ix][iz].startAnimation(0+board[ix][iz].typeId,0,true);
                        board[ix][iz].updatePose(true); if((++rerolls)>10) restart=true; } } }
        }
        for(int iy=0;iy<FIRST_SPAWN_ROW;iy++) for(int ix=0;ix<GRID_WIDTH;ix++){
            if(board[ix][iy]==null) board[ix][iy]=allocateUnit(6);
            if(board[ix][iy]!=null&&board[ix][iy].phase!=0&&!board[ix][iy].hasFlag(1)) {
                // Units start above the board and are staggered by column. With cellHeight 32,
                // column 3 starts at -(32<<3)-30 = -286. Units in phase 0 or with flag 1 keep
                // their position.
                board[ix][iy].phase=1; board[ix][iy].offsetY=-(cellHeight<<3)-ix*10; } }
        for(int iy=0;iy<FIRST_SPAWN_ROW;iy++) for(int ix=0;ix<GRID_WIDTH;ix++){
            // Units in rows 10 to 19 with flag 2048 turn the matching cell in rows 0 to 9 into a
            // value 3 cell with a sprite.
            if(board[ix][iy+FIRST_SPAWN_ROW]!=null&&board[ix][iy+FIRST_SPAWN_ROW].hasFlag(2048)){ hitPoints[ix][iy]=3;
                if(cellSprites[ix][iy]==null) cellSprites[ix][iy]=new Sprite();
                cellSprites[ix][iy].setImage(frames[10]);
                cellSprites[ix][iy].x=boardLeft+ix*cellWidth+(cellWidth>>1); cellSprites[ix][iy].y=boardTop+iy*cellHeight+(cellHeight>>1); }
        }
        // Recounted because the step above may have added cells.
        remainingCells=0; hasTargets=false;
        for(int iy=0;iy<FIRST_SPAWN_ROW;iy++) for(int ix=0;ix<GRID_WIDTH;ix++) if(hitPoints[ix][iy]>0){remainingCells++;hasTargets=true;}
        setupRoundHud();
        if((hasTargets&&frames[21]==null)||frames[32]==null) { loadResource("/1");
            if(hasTargets&&frames[21]==null) frames[21]=loadSprite(21,-1,true,true);
            // frames[32] is loaded only when some type id is 5. Otherwise it stays null, and this
            // block runs again on the next call.
            if(frames[32]==null) for(int i=0;i<lanes.length;i++){ if(lanes[i]==5){ frames[32]=loadSprite(32,-1,true,true); break;} }
            if(frames[35]==null) frames[35]=loadSprite(35,-1,true,true);
            finishLoad(); }
    }

    static void tick() {
        // Nothing else runs on a frame where updateScript reports true.
        if(updateScript()) return; int u=-1;
        if(!rewardAnimating&&!transitionEnding){
            setVisible(15, !paused); setVisible(22, !paused); u=getInput(15);
            if(pollInput()==19&&!paused) u=0; }
        // During tutorial step 8, any input other than the tutorial target is dropped.
        if(waitMode==8&&pollInput()!=19){ if(tutorialTarget!=u) u=-1; else { waitMode=0; tutorialTarget=-1; scriptAdvance=true; scriptRedraw=true;
                writeField(15,110,9,0); writeField(15,110,8,0); writeField(15,114,9,0); writeField(15,114,8,0);
                writeField(15,118,9,0); writeField(15,118,8,0); } }
        updateUnitSlots();
        if(activeDialog==-1){ int i5=u; updateUnitSlots();
            switch(i5) {
                // The break inside the if leaves the switch, so the full message only shows when
                // the slot is full.
                case 97: if(canUseSlots) { int slot; int typ=slotTypeOf(slot=unitIds[0]);
                        if(!isSlotFull(typ)){ showSlotFull(typ); lastSlot=slot; playSound(73); openSlotShop(typ); break; } showSlotFullMessage(); } break;
                case 98: if(canUseSlots) { int slot; int typ=slotTypeOf(slot=unitIds[1]);
                        if(!isSlotFull(typ)){ showSlotFull(typ); lastSlot=slot; playSound(73); openSlotShop(typ); break; } showSlotFullMessage(); } break;
                case 99: if(canUseSlots) { int slot; int typ=slotTypeOf(slot=unitIds[2]);
                        if(!isSlotFull(typ)){ showSlotFull(typ); lastSlot=slot; playSound(73); openSlotShop(typ); break; } showSlotFullMessage(); } break;
                case 100: if(!unitSelected[0]) { int slotID=unitIds[0];
                        if(tutorialMode&&activeOffer!=-1){ altItemCounts[slotID]--; lastUsedA=slotID; }
                        else { itemCounts[slotID]--; unitSelected[0]=true; }
                        // labels[0] holds the 1-based level label set in initLevel, compared here
                        // as text.
                        if(tutorialMode&&labels[0].equals("7")) unitSelected[0]=true;
                        if(tutorialMode&&labels[0].equals("14")) unitSelected[0]=true;
                        if(lastCode==496) playSound(40); else playSound(64);
                        flashTab(15,89); }
                    break;
                case 101: if(!unitSelected[1]) { int slotID=unitIds[1];
                        if(tutorialMode&&activeOffer!=-1){ altItemCounts[slotID]--; lastUsedB=slotID; }
                        else { itemCounts[slotID]=clampLevel(itemCounts[slotID]-1); unitSelected[1]=true; }
                        if(lastCode==503) playSound(40); else playSound(64); flashTab(15,93); }
                    break;
                case 102: if(!unitSelected[2]) { unitSelected[2]=true; int slotID=unitIds[2];
                        if(tutorialMode&&activeOffer!=-1){ altItemCounts[slotID]--; lastUsedC=slotID; }
                        else itemCounts[slotID]--;
                        playSound(64); flashTab(15,97); }
                    break;
                case 103: if(!paused) playSound(70); showDialog(6,false,true,true,21,null,null); break;
                case 104: if(!paused) playSound(70); showDialog(6,false,true,true,22,null,null); break;
                case 105: if(!paused) playSound(70); showDialog(6,false,true,true,23,null,null); break;
                // Gives the item back to the same pool the use took it from: altItemCounts while an
                // offer is active in slot mode, itemCounts otherwise.
                case 111: unitSelected[0]=false; { int slotID=unitIds[0];
                        if(tutorialMode&&activeOffer!=-1) altItemCounts[slotID]++; else itemCounts[slotID]++; }
                        if(!paused) playSound(65); break;
                case 112: unitSelected[1]=false; { int slotID=unitIds[1];
                        if(tutorialMode&&activeOffer!=-1) altItemCounts[slotID]++; else itemCounts[slotID]++; }
                        if(!paused) playSound(65); break;
                case 113: unitSelected[2]=false; { int slotID=unitIds[2];
                        if(tutorialMode&&activeOffer!=-1) altItemCounts[slotID]++; else itemCounts[slotID]++; }
                        if(!paused) playSound(65); break;
                default: break;
            } }
        if(rewardAnimating){ int txx=readField(15,41,2), tyy=readField(15,41,3),
                tx=readField(15,42,2), ty=readField(15,42,3),
                cx=interpolate(txx,tx,rewardProgress),cy=interpolate(tyy,ty,rewardProgress);
            cursorSprite.x=cx; cursorSprite.y=cy; spawnEffect(cx+randomInt(-17,18),cy,13,299,0,10000,1,0);
            rewardProgress+=frameDelta*70;
            // Progress is clamped to 65535, then a 500 ending delay starts. Starting from 2000, it
            // takes 63535/70, or about 908 units of frameDelta.
            if(rewardProgress>65535){rewardProgress=65535;rewardAnimating=false;transitionEnding=true;transitionTimer=500; writeField(15,33,10,readField(15,36,1));} }
        if(transitionEnding) { if((transitionTimer-=frameDelta)<0) {  saveFullHeader();
            // levelDelay is set only when a next level exists.
            if(nextLevel>=0){ scheduleSwitch(1,true,true); levelDelay=1500; scriptAdvance=true; }
            else{ scheduleSwitch(1,true,true); saveFullHeader(); } transitionEnding=false; } }
        switch(u) {
            // Before leaving, one stock is restored for each slot still marked used.
            case 0: for(int i=0;i<unitSelected.length;i++) { if(unitSelected[i]){int s=unitIds[i]; if(tutorialMode&&activeOffer!=-1) altItemCounts[s]++; else itemCounts[s]++;} }
                cursorPos=0; returnScreen=currentScreen; transitionId=18; setNextState(4); setBusy(false); break;
            case 138: if(lives!=8){ setBusy(true); selectedItem=0; pendingTab=2; setNextState(22); } break;
            case 51: case 52: case 53: setBusy(true); break;
            case 33: readyB=true; readyC=true; if(checkKeyAction(3)){ tickTimer();
                    // lastTime is recorded only when a life is lost from the full count.
                    boolean ok; if(lives<1) ok=false; else { if(lives==maxLives)lastTime=System.currentTimeMillis(); lives--; ok=true; }
                    // The transition starts at 2000, not 0.
                    if(ok){playSound(80);rewardAnimating=true;rewardProgress=2000; cursorSprite.setImage(frames[13]); cursorSprite.setAnimation(298,-1);
                        Sprite b=cursorSprite; int cx=readField(15,41,2),cy=readField(15,41,3); b.x=cx; b.y=cy;
                        writeField(19,56,3,-cameraOffset);}
                    else { if(!paused)playSound(67); showDialog(5,true,true,true,18,null,null); fromDialog=true; } }
                else{ playSound(69); transitionEnding=true; transitionTimer=250; } break;
            default: break;
        } finishFrame();
    }

    private static void updateUnitSlots()
    {
        if(paused)
        {
            return;
        }
        cooldownTimer -= frameDelta;
        // The timer is held at zero, never negative.
        if(cooldownTimer < 0)
        {
            cooldownTimer = 0;
        }
        // The layer refresh waits until the game is neither busy nor locked, and the flag stays
        // set, so it is retried on a later tick.
        if(pendingReset && !busy && !locked)
        {
            hideLayer(15);
            showLayer(15);
            hideLayer(22);
            showLayer(22);
            pendingReset = false;
        }
        for(int j = 0; j < unitIds.length; j++)
        {
            int unitId = unitIds[j];
            if(unitId >= 0)
            {
                boolean selected = unitSelected[j];
                // While a unit is active, a unit whose count has run out is shown as selected.
                if(activeOffer != -1 && altItemCounts[unitId] == 0)
                {
                    selected = true;
                }
                // Each slot owns its own run of items in layer 15, strided so the three slots
                // never overlap; for example, slot 2 uses 62, 80, 94, 107, 118 and 127, with its
                // position cell at 66.
                hideItem(15, 123 + (j << 1));
                if(itemCounts[unitId] <= 0 && (!tutorialMode || altItemCounts[unitId] <= 0 || activeOffer == -1) || selected)
                {
                    if(selected)
                    {
                        hideItem(15, 86 + (j << 2));
                        hideItem(15, 68 + (j * 6));
                        hideItem(15, 50 + (j * 6));
                        showItem(15, 99 + (j << 2));
                        showItem(15, 110 + (j << 2));
                    } else
                    {
                        hideItem(15, 68 + (j * 6));
                        hideItem(15, 99 + (j << 2));
                        hideItem(15, 110 + (j << 2));
                        showItem(15, 50 + (j * 6));
                        showItem(15, 86 + (j << 2));
                    }
                } else
                {
                    hideItem(15, 86 + (j << 2));
                    showItem(15, 99 + (j << 2));
                    if(!unitSelected[j])
                    {
                        hideItem(15, 50 + (j * 6));
                        hideItem(15, 110 + (j << 2));
                        showItem(15, 68 + (j * 6));
                    } else
                    {
                        hideItem(15, 68 + (j * 6));
                        showItem(15, 110 + (j << 2));
                    }
                }
                short slotX = Game.readField(15, 54 + (j * 6), 2);
                short slotY = Game.readField(15, 54 + (j * 6), 3);
                short animation = Game.readField(41, unitId, 8);
                short frameId = Game.readField(41, unitId, 6);
                Frame frame = frames[frameId];
                unitSprites[j].setImage(frame);
                unitSprites[j].x = slotX;
                unitSprites[j].y = slotY;
                unitSprites[j].setAnimation(animation + 1, -1);
                unitAux[j] = Game.readField(47, unitTypes[unitId], 14);
            } else {
                hideItem(15, 68 + (j * 6));
                hideItem(15, 50 + (j * 6));
                hideItem(15, 86 + (j << 2));
                hideItem(15, 99 + (j << 2));
                hideItem(15, 110 + (j << 2));
                showItem(15, 123 + (j << 1));
                if(unitId == -1)
                {
                    // An empty slot shows a fallback id, starting at the slot index and stepping
                    // past any id already held by this or an earlier slot; for example, slot 1
                    // with unitIds {1, -1, -1} shows id 2.
                    unitId = j;
                    for(int j2 = 0; j2 <= j; j2++)
                    {
                        if(unitId == unitIds[j2])
                        {
                            unitId++;
                        }
                    }

                    // Fallback id 3 is skipped and shown as 7.
                    if(unitId == 3)
                    {
                        unitId = 7;
                    }
                }
                if(labels[0].equals("8") && j == 2)
                {
                    unitId = 0;
                }
                short slotX = Game.readField(15, 54 + (j * 6), 2);
                short slotY = Game.readField(15, 54 + (j * 6), 3);
                short animation = Game.readField(41, unitId, 8);
                short frameId = Game.readField(41, unitId, 6);
                Frame frame = frames[frameId];
                unitSprites[j].setImage(frame);
                unitSprites[j].x = slotX;
                unitSprites[j].y = slotY;
                unitSprites[j].setAnimation(animation + 1, -1);
                unitSprites[j].frameIndex = 1;
            }
            // This runs for filled and empty slots alike, using the id picked above, and when
            // funds are short it overrides the visuals just chosen with the locked look.
            if(unitId >= 0 && spendable < unitCosts[unitId])
            {
                hideItem(15, 68 + (j * 6));
                hideItem(15, 50 + (j * 6));
                hideItem(15, 86 + (j << 2));
                hideItem(15, 99 + (j << 2));
                hideItem(15, 110 + (j << 2));
                showItem(15, 123 + (j << 1));
                int lockedId = unitId;
                if(lockedId == -1)
                {
                    lockedId = j;
                    for(int k1 = 0; k1 <= j; k1++)
                    {
                        if(lockedId == unitIds[k1])
                        {
                            lockedId++;
                        }
                    }

                    if(lockedId == 3)
                    {
                        lockedId = 7;
                    }
                }
                short slotX = Game.readField(15, 54 + (j * 6), 2);
                short slotY = Game.readField(15, 54 + (j * 6), 3);
                short animation = Game.readField(41, lockedId, 8);
                short frameId = Game.readField(41, lockedId, 6);
                Frame frame = frames[frameId];
                unitSprites[j].setImage(frame);
                unitSprites[j].x = slotX;
                unitSprites[j].y = slotY;
                unitSprites[j].setAnimation(animation + 1, -1);
                unitSprites[j].frameIndex = 1;
            }
        }

    }

    private static void drawStatusPanel2()
    {
        if(menuOpen)
        {
            menuOpen = false;
        }
        drawLayoutElement(15, 0);
        drawLayoutElement(15, 1);
        drawLayoutElement(15, 4);
        drawLayoutElement(15, 6);
        if(!isIapEnabled())
        {
            writeField(15, 135, 8, 432);
            writeField(15, 136, 8, 432);
            renderItem(15, 134, 0, 0);
            drawString(formatNumber(scrollPos), 15, 137, 0, 0, false);
        }
        if(checkKeyAction(3))
        {
            if(lives != 8 && !tutorialMode)
            {
                resetAttr(15, 129, 8);
                resetAttr(15, 130, 8);
            } else
            {
                writeField(15, 129, 8, 449);
                writeField(15, 130, 8, 449);
            }
            if(lives == 8)
            {
                writeField(15, 129, 8, 399);
                writeField(15, 130, 8, 399);
            } else
            {
                writeField(15, 128, 8, 1);
            }
            renderItem(15, 128, 0, 0);
            long sinceLastLife = System.currentTimeMillis() - lastTime;
            if(lives < maxLives)
            {
                // time left of a 30-minute window
                drawString(formatDuration((int)(1800000L - sinceLastLife)), 15, 132, 0, 0, false);
            } else
            {
                drawLayoutElement(15, 133);
            }
            drawString("" + lives, 15, 131, 0, 0, false);
        }
        refreshPanels();
        drawStatusMessage();
        initAuxUnits();
        paintSprite(titleSprite);
        drawStarIcons();
        if(!isIapEnabled())
        {
            writeField(15, 34, 8, 381);
            writeField(15, 35, 8, 382);
            writeField(15, 36, 8, 383);
        }
        if(checkKeyAction(3))
        {
            renderItem(15, 33, 0, 0);
        } else
        {
            renderItem(15, 43, 0, 0);
        }
        int stage = stageIndex;
        int offset = stageOffset;
        // Combines stage and offset into one flat level index for exceedsFirstCount.
        int levelIndex = firstIndexOf(stage) + offset;
        if(bonusStage)
        {
            drawText(formatText(getText(103), labels), 15, 11);
        } else
        if(exceedsFirstCount(levelIndex))
        {
            drawText(formatText(getText(102), labels), 15, 11);
        } else
        {
            drawText(formatText(getText(101), labels), 15, 11);
        }
        renderItem(15, 47, 0, 0);
        if(checkKeyAction(3) && overlayVisible)
        {
            overlay.draw();
        }
    }

    private static void drawStarIcons()
    {
        if(bonusStage)
        {
            drawLayoutElement(15, 142);
            return;
        }
        for(int i = 0; i < 3; i++)
        {
            // True only on the tick that elapsed crosses this icon's threshold (1500, 2000 and
            // 2500 for the three icons), so cell 14 is set once per crossing rather than every
            // frame.
            boolean justEarned = elapsed > 1200 + (500 * (i + 1)) - 200 && elapsed - frameDelta <= 1200 + (500 * (i + 1)) - 200;
            int stage = stageIndex;
            int offset = stageOffset;
            int levelIndex = firstIndexOf(stage) + offset;
            // Icons 28 to 30 mark earned levels and 25 to 27 mark unearned ones.
            if(bestStars[levelIndex] > i)
            {
                if(justEarned)
                {
                    writeField(15, i + 28, 14, 51);
                }
                drawLayoutElement(15, i + 28);
            } else
            {
                drawLayoutElement(15, i + 25);
            }
        }

    }

    private static void drawStatusMessage()
    {
        boolean anyShown = false;
        if(hasTargets)
        {
            drawLayoutElement(15, 21);
            writeField(15, 17, 13, 0);
            drawText(getText(108), 15, 17);
            anyShown = true;
        } else
        {
            boolean pendingShown = false;
            // At most one pending message is shown; pendingShown stops the scan after the first entry
            // that displays one, and entries of -1 are skipped.
            for(int i = 0; i < NUM_GOALS && !pendingShown; i++)
            {
                // goals is read in groups of three: status first, then a count.
                int goalType = goals[i * NUM_BONUS_PROP];
                if(goalType == -1)
                {
                    continue;
                }
                anyShown = true;
                if(goalType == BONUS_DESTROY_YELLOW_100)
                {
                    drawLayoutElement(15, 21);
                    if(goals[(i * NUM_BONUS_PROP) + BONUS_GOAL] > 1)
                    {
                        drawText(formatText(getText(110), "" + goals[(i * NUM_BONUS_PROP) + BONUS_GOAL]), 15, 17);
                    } else
                    {
                        drawText(formatText(getText(109), ""), 15, 17);
                    }
                    pendingShown = true;
                } else
                if(goalType > 0)
                {
                    drawLayoutElement(15, 21);
                    setElementTextId(111, 15, 17);
                    pendingShown = true;
                }
            }

        }
        if(hasTimer)
        {
            anyShown = true;
            drawLayoutElement(15, 22);
            drawLayoutElement(15, 23);
            drawText(formatText(getText(565), formatNumber(tipCount)), 15, 18);
        }
        // When any message or timer is shown, goldTier1 moves to cell 15 with item 19; otherwise
        // it uses cell 16 with item 20.
        if(anyShown)
        {
            drawLayoutElement(15, 19);
            drawText(formatText(getText(107), "" + goldTier1), 15, 15);
        } else
        {
            drawLayoutElement(15, 20);
            drawText(formatText(getText(107), "" + goldTier1), 15, 16);
        }
    }

    static void initBuffers()
    {
        initLevelArrays();
        initSlotIndexes();
        laneEnabled = new boolean[4];
        for(int i = 0; i < laneEnabled.length; i++)
        {
            laneEnabled[i] = true;
        }

        if(lanes == null)
        {
            lanes = new int[4];
        }
        for(int i = 0; i < 4; i++)
        {
            lanes[i] = -1;
        }

        int idCount = 0;
        for(int i = 0; i < 4; i++)
        {
            if(Game.readField(53 + stageIndex, entryIndex, i + 35) != -1)
            {
                idCount++;
            }
        }

        // With no ids present, the bound becomes -1, so no id is placed and all four lanes stay
        // -1.
        if(idCount == 0)
        {
            idCount = -1;
        }
        int laneLimit = Math.min(idCount, 4);
        for(int i = 0; i < 4; i++)
        {
            short laneId = Game.readField(53 + stageIndex, entryIndex, i + 35);
            if(laneId == -1)
            {
                continue;
            }
            for(int j = 0; j < laneLimit; j++)
            {
                if(lanes[j] == -1)
                {
                    lanes[j] = laneId;
                    break;
                }
            }

        }

        int spriteCount = 3;
        // This always yields 4, one more sprite than the three unit slots use.
        spriteCount = Math.max(spriteCount, 4);
        if(unitSprites == null)
        {
            unitSprites = new Sprite[spriteCount];
            unitAux = new int[spriteCount];
        }
        // The sprites are replaced on every call, even when the array is reused.
        for(int i = 0; i < spriteCount; i++)
        {
            unitSprites[i] = new Sprite();
        }

        selectedSlot = -1;
        hoverSlot = -1;
    }

    static void initLevelArrays()
    {
        if(itemCounts == null)
        {
            itemCounts = new int[15];
        }
        if(altItemCounts == null)
        {
            altItemCounts = new int[15];
        }
        // Counts reset to 1 only in these cases; otherwise counts from earlier calls are kept,
        // since the arrays are allocated only once.
        if(tutorialMode || activeOffer == -1 || bonusStage)
        {
            for(int i = 0; i < 15; i++)
            {
                altItemCounts[i] = 1;
            }

        }
    }

    private static void initSlotIndexes()
    {
        if(unitIds == null)
        {
            unitIds = new int[3];
        }
        for(int i = 0; i < 3; i++)
        {
            unitIds[i] = -1;
        }

        for(int i = 0; i < 3; i++)
        {
            short unitId = Game.readField(53 + stageIndex, entryIndex, i + 32);
            // Ids of 15 or more are dropped because itemCounts and altItemCounts hold only 15 entries
            // and are indexed by these ids.
            if(unitId >= 15)
            {
                unitId = -1;
            }
            if(unitId == -1)
            {
                continue;
            }
            // Valid ids are packed to the front in column order; for example, columns {-1, 4, 9}
            // give unitIds {4, 9, -1}.
            for(int j = 0; j < 3; j++)
            {
                if(unitIds[j] == -1)
                {
                    unitIds[j] = unitId;
                    break;
                }
            }

        }

        if(unitSelected == null)
        {
            unitSelected = new boolean[3];
        }
        for(int i = 0; i < unitSelected.length; i++)
        {
            unitSelected[i] = false;
        }

    }

    private static void initAuxUnits()
    {
        if(titleSprite == null)
        {
            titleSprite = new Sprite();
        }
        titleSprite.setImage(null);
        // Both sprites are attached at the same coordinates from cell 10, with their images
        // cleared on every call.
        short titleX = Game.readField(15, 10, 2);
        short titleY = Game.readField(15, 10, 3);
        attachSprite(titleSprite, titleSlot, titleX, titleY);
        if(subtitleSprite == null)
        {
            subtitleSprite = new Sprite();
        }
        subtitleSprite.setImage(null);
        short subtitleX = Game.readField(15, 10, 2);
        short subtitleY = Game.readField(15, 10, 3);
        attachSprite(subtitleSprite, titleSlot, subtitleX, subtitleY);
    }

    static void refreshToolbar()
    {
        if(checkKeyAction(3))
        {
            showItem(15, 128);
        } else
        {
            hideItem(15, 128);
        }
        if(!checkKeyAction(1))
        {
            writeField(15, 134, 13, -1);
            writeField(15, 136, 8, 380);
            writeField(15, 135, 8, 380);
        }
    }

    public static boolean adjustScrollPosition(int step)
    {
        boolean allowed = true;
        int pos = scrollPos;
        // A non-negative step always returns true, even when it is capped at scrollMax; for
        // example, max 10, pos 8, step 5 gives 10.
        if(step >= 0)
        {
            if(scrollMax - pos - step > 0)
            {
                pos += step;
            } else
            {
                pos = scrollMax;
            }
            allowed = true;
        } else
        if(pos + step < 0)
        {
            TileScreen.menuIndex = -step - pos;
            if(fastMessages)
            {
                showMessage(16, false, true, true, true, 15, formatText(getText(70), "" + (-step - pos)), null);
            } else
            {
                playSound(67);
                showMessage(16, false, true, true, false, 15, formatText(getText(70), "" + (-step - pos)), null);
            }
            allowed = false;
        } else
        {
            pos += step;
        }
        scrollPos = clampPos(pos);
        return allowed;
    }

    public static boolean isEndgameReached()
    {
        return unlockStage >= 3;
    }

    public static void checkWorldUnlock()
    {
        if(isEndgameReached())
        {
            resetNewWorld();
            return;
        }
        if(!loading && !isLoaded() || failed)
        {
            // loading is set before the thread starts, so further calls made while it runs do not
            // start a second loader; failed allows a retry.
            loading = true;
            failed = false;
            new Thread(new WorldLoader()).start();
        }
    }

    public static void clearMenuGrid42()
    {
        writeField(42, 65, 8, 0);
        writeField(42, 65, 9, 0);
        writeField(42, 48, 8, 0);
        writeField(42, 48, 9, 0);
        writeField(42, 53, 8, 0);
        writeField(42, 53, 9, 0);
        writeField(42, 56, 8, 0);
        writeField(42, 56, 9, 0);
        writeField(42, 14, 9, 0);
        writeField(42, 17, 8, 0);
        writeField(42, 17, 9, 0);
        writeField(42, 21, 8, 0);
        writeField(42, 21, 9, 0);
        writeField(42, 60, 8, 0);
        writeField(42, 60, 9, 0);
        writeField(42, 25, 8, 0);
        writeField(42, 25, 9, 0);
    }

    public static void clearMenuGrid16()
    {
        clearLayer(16);
        writeField(16, 9, 8, 0);
        writeField(16, 9, 9, 0);
        writeField(16, 64, 8, 0);
        writeField(16, 21, 8, 0);
        writeField(16, 64, 8, 0);
        writeField(16, 64, 9, 0);
        writeField(16, 25, 8, 0);
        writeField(16, 25, 9, 0);
        writeField(16, 21, 8, 0);
        writeField(16, 21, 9, 0);
    }

    public static void resetNewWorld()
    {
        unlockGateEnabled = false;
        unlockStage = 0;
        playTime = 0L;
        // Entries are cleared but the cache array itself is kept.
        for(int i = 0; i < cache.length; i++)
        {
            cache[i] = null;
        }

        loading = false;
        hasNewWorld = true;
        worldOpen = true;
        activeWorld = -1;
        showItem(23, 184);
        showDialog(11, true, true, true, -1, "new world unlocked", "wow");
        playSound(40);
    }

    static void setMode(int mode, boolean force)
    {
        // Reapplying the current mode is skipped unless forced.
        if(curMode == mode && !force)
        {
            return;
        }
        // The view is reset only when entering or leaving mode 2, 15 or 16, or when forced; for
        // example, 3 to 15 resets and 3 to 5 does not.
        if((((curMode == 2) ? 1 : 0) ^ ((mode == 2) ? 1 : 0)) != 0 ||
		(((curMode == 15) ? 1 : 0) ^ ((mode == 15) ? 1 : 0)) != 0 ||
		(((curMode == 16) ? 1 : 0) ^ ((mode == 16) ? 1 : 0)) != 0 || force)
            resetView();
        curMode = mode;
        // Labels 0, 1, 3, 4 and 5 get the new path; label 2 is left as it is.
        String path = "/" + modeName(curMode);
        setLabel(path, 0);
        setLabel(path, 1);
        setLabel(path, 3);
        setLabel(path, 4);
        setLabel(path, 5);
    }

    public static void saveHeader()
    {
        headerBytes = loadRecord("RMSHeader", "");
        // A missing record, a size other than 1363, or a version other than parseAppVersion() discards
        // the stored record and rebuilds every field from defaults before the partial update
        // below.
        if(headerBytes == null || headerBytes.length != 1363 || readInt(headerBytes, 0) != parseAppVersion())
        {
            // resetGameState ends in saveFullHeader, which replaces headerBytes with a fresh
            // 1363-byte buffer, so the byte writes below never see a null or short array.
            resetGameState();
        }
        if(headerBytes != null)
        {
            int version = parseAppVersion();
            writeValue(headerBytes, 0, version);
        }
        // Only the fields written from here on are refreshed; every other byte keeps the value
        // read from the stored record.
        headerBytes[4] = (byte)curMode;
        headerBytes[5] = (byte)((soundEnabled ? 1 : 0) | (musicEnabled ? 2 : 0));
        headerBytes[6] = (byte)(tutorialDone ? 1 : 0);
        headerBytes[7] = (byte)(debugMode ? 1 : 0);
        headerBytes[8] = (byte)difficulty;
        headerBytes[9] = (byte)speed;
        writeValue(headerBytes, 292, (short)bonusPoints);
        writeValue(headerBytes, 294, (short)spendable);
        for(int i = 0; i < bestStars.length; i++)
        {
            headerBytes[i + 16] = (byte)bestStars[i];
        }

        for(int i = 0; i < bestBonus.length; i++)
        {
            headerBytes[i + 154] = (byte)bestBonus[i];
        }

        writeIntArray(bestScores, bestScores.length, headerBytes, 304);
        // The extra data sits at 1229 onward and is copied only when present.
        if(extraData != null)
        {
            for(int i = 0; i < extraData.length; i++)
            {
                headerBytes[i + 1229] = extraData[i];
            }

        }
        try
        {
            saveRecord("RMSHeader", headerBytes);
        }
        catch(Exception e)
        {
            return;
        }
    }

    public static void saveFullHeader()
    {
        headerBytes = new byte[1363];
        int version = parseAppVersion();
        writeValue(headerBytes, 0, version);
        headerBytes[4] = (byte)curMode;
        // Bit 0 is sound and bit 1 is music, so music alone stores 2.
        headerBytes[5] = (byte)((soundEnabled ? 1 : 0) | (musicEnabled ? 2 : 0));
        headerBytes[6] = (byte)(tutorialDone ? 1 : 0);
        headerBytes[7] = (byte)(debugMode ? 1 : 0);
        headerBytes[8] = (byte)difficulty;
        headerBytes[9] = (byte)speed;
        headerBytes[11] = (byte)(musicPlaying ? 1 : 0);
        headerBytes[10] = (byte)(hintsSeen ? 1 : 0);
        writeValue(headerBytes, 1120, bestScore);
        writeValue(headerBytes, 292, (short)bonusPoints);
        writeValue(headerBytes, 294, (short)spendable);
        if(bestStars != null)
        {
            for(int i = 0; i < bestStars.length; i++)
            {
                headerBytes[i + 16] = (byte)bestStars[i];
            }

        }
        for(int i = 0; i < bestBonus.length; i++)
        {
            headerBytes[i + 154] = (byte)bestBonus[i];
        }

        writeValue(headerBytes, 12, cursorIndex);
        writeIntArray(bestScores, bestScores.length, headerBytes, 304);
        writeValue(headerBytes, 856, lastTile);
        for(int i = 0; i < paletteBytes.length; i++)
        {
            headerBytes[i + 864] = paletteBytes[i];
        }

        // The fields from 1125 to 1149 are spaced 8 bytes apart; the current time is stored at
        // 1149 as the moment of saving.
        headerBytes[1124] = (byte)(ready ? 1 : 0);
        writeValue(headerBytes, 1125, lastTime);
        writeValue(headerBytes, 1133, lives);
        writeValue(headerBytes, 1141, maxLives);
        writeValue(headerBytes, 1149, System.currentTimeMillis());
        writeValue(headerBytes, 1157, lastSeen);
        writeValue(headerBytes, 1161, counter);
        // When initLevelArrays allocates itemCounts, its 15 ints take 60 bytes (1169 to 1228),
        // ending just before extraData at 1229.
        if(itemCounts != null)
        {
            writeIntArray(itemCounts, itemCounts.length, headerBytes, 1169);
        }
        if(extraData != null)
        {
            for(int i = 0; i < extraData.length; i++)
            {
                headerBytes[i + 1229] = extraData[i];
            }

        }
        writeValue(headerBytes, 1281, lastLevel);
        writeValue(headerBytes, 1268, soundVolume);
        writeValue(headerBytes, 1276, cutscene);
        headerBytes[1285] = (byte)(unlockGateEnabled ? 1 : 0);
        writeValue(headerBytes, 1289, unlockStage);
        writeValue(headerBytes, 1293, playTime);
        prepareSave();
        // The auto-save byte is written after prepareSave runs.
        headerBytes[1306] = autoSave ? (byte)1 : (byte)0;
        writeValue(headerBytes, 1303, (byte)rankA);
        writeValue(headerBytes, 1304, (byte)rankB);
        writeValue(headerBytes, 1327, xpA);
        writeValue(headerBytes, 1331, xpB);
        headerBytes[1335] = (byte)(tipsOn ? 1 : 0);
        headerBytes[1336] = (byte)(tipsShown ? 1 : 0);
        writeValue(headerBytes, 1337, roundTimer);
        writeValue(headerBytes, 1345, scrollPos);
        writeValue(headerBytes, 1349, bestA);
        writeValue(headerBytes, 1353, bestB);
        writeValue(headerBytes, 1357, bestC);
        writeValue(headerBytes, 1361, (byte)(fullscreen ? 1 : 0));
        writeValue(headerBytes, 1362, (byte)(vibrate ? 1 : 0));
        // Bit 0 holds hasTimer and bit 1 holds reverse; with both set the byte is 3.
        byte timerBits = (byte)(((hasTimer ? 1 : 0) | ((reverse ? 1 : 0) << 1)));
        headerBytes[1280] = timerBits;
        try
        {
            saveRecord("RMSHeader", headerBytes);
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Writes count values, 4 bytes each, starting at offset; the buffer must hold offset + 4*count
     * bytes and values at least count entries.
     */
    private static void writeIntArray(int values[],  int count, byte buffer[], int offset){
        for(int i = 0; i < count; i++)
        {
            writeValue(buffer, offset, values[i]);
            offset += 4;
        }

    }

    /**
     * Reads back the layout written by writeIntArray: count values, 4 bytes each, starting at offset.
     */
    static void readIntArray(int values[], int count, byte buffer[], int offset)
    {
        for(int i = 0; i < count; i++)
        {
            values[i] = readInt(buffer, offset);
            offset += 4;
        }

    }

    public static void resetGameState()
    {
        tutorialDone = false;
        difficulty = 0;
        speed = 0;
        autoSave = false;
        musicPlaying = false;
        hintsSeen = false;
        ready = false;
        unlockStage = 0;
        unlockGateEnabled = false;
        failed = false;
        resetProgress();
        needSave = false;
        playTime = 0L;
        soundEnabled = true;
        musicEnabled = true;
        lastTile = clampPos(20);
        mark = 65535;
        markStep = 0;
        nextTick = -1L;
        scrollPos = clampPos(5);
        pending = null;
        fullscreen = false;
        tipsOn = false;
        tipsShown = true;
        initDone = true;
        // Defaults are persisted at once by writing a complete new header.
        saveFullHeader();
    }

    /**
     * Static helpers that read and write Game's shared static state for version, locale, shop tables,
     * code entry, tab switching and the per-frame HUD.
     */
    /**
     * Returns the three version fields packed into one int, see below.
     */
    static int parseAppVersion()
    {
        // The MIDlet-Version attribute must be present in the descriptor, since ver is used
        // without a null check.
        String ver = Game.midlet.getAppProperty("MIDlet-Version");
        int[] parts = new int[3];
        int idx = 0;

        for (int i = 0; i < ver.length(); i++)
        {
            char c = ver.charAt(i);

            if (c >= '0' && c <= '9')
            {
                // Every non-digit, non-dot character is skipped, so "1.2b.3" parses the same as
                // "1.2.3". A fourth dot-separated field would index past parts, so the version may
                // have at most three.
                parts[idx] = parts[idx] * 10 + (c - '0');
            }
            else if (c == '.')
            {
                idx++;
            }
        }

        // Major, minor and micro are packed into bits 8, 16 and 24
        return parts[0] << 8 | parts[1] << 16 | (parts[2] << 24 | 0);
    }

    /**
     * Resets slot and reload state, drops both shop tables and applies the locale.
     */
    static void initLocale()
    {
        String locale = Game.getLanguageCode(Game.languageIndex);
        String tag = locale.toLowerCase();

        // The comparison is case-insensitive via tag, but it is the original locale string that
        // gets replaced.
        if (tag.equals("es_latam"))
        {
            locale = "le";
        }

        Game.lastSlot = -1;
        Game.reloadPending = false;

        try
        {
            // Both tables are cleared before applyLocale. If it throws, the exception is swallowed
            // and the tables stay null, so the getters return 0 or "" until initShopTables runs
            // again.
            Game.shopRows = null;
            Game.productRows = null;
            Game.applyLocale(locale, 199L);

            return;
        }
        catch (Exception exc) { }
    }

    static boolean hasSaveData()
    {
        int platformType = Game.detectPlatform();

        // Side effect: initShopTables reads platformCode (value 11 adds the "RP " spacing), so
        // this must run before the shop tables are built.
        Game.platformCode = platformType;

        if (platformType != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    static boolean isIapEnabled()
    {
        if (!Game.iapChecked)
        {
            // The flag is set before the property and support checks run, so the result is
            // computed at most once. Later calls return the cached value even if a check threw.
            Game.iapChecked = true;

            String val = ((MIDlet)Game.midlet).getAppProperty("IAP-EnableIAP");
            // IAP is on only when the property is exactly "1" and checkIapSupport() agrees.
            // checkIapSupport() is not called at all when the property is anything else. The
            // property must exist, because equals is called on it.
            Game.iapEnabled = !(!val.equals("1") || !Game.checkIapSupport());
        }

        return Game.iapEnabled;
    }

    /**
     * Builds the coin rows from the "Coin" items, then 45 product rows keyed by ProductIds.codes.
     */
    static void initShopTables()
    {
        // Coin rows use columns 0 name, 2 display name, 3 and 4 quantity, 5 and 8 value, 6 label
        // text, 7 detail. Column 1 stays null for coins.
        int coinCount = Game.countItems("Coin");

        Game.shopRows = new String[coinCount][];

        for (int i = 0; i < coinCount; i++)
        {
            Game.shopRows[i] = new String[9];

            Game.shopRows[i][0] = Game.itemName(i, "Coin");

            if (Game.platformCode == 11)
            {
                Game.shopRows[i][0] = Game.replaceText(Game.shopRows[i][0], "RP", "RP ");
            }

            // Column 2 is nulled and then always falls back to the name in column 0.
            Game.shopRows[i][2] = null;

            if (Game.shopRows[i][2] == null)
            {
                Game.shopRows[i][2] = Game.shopRows[i][0];
            }

            Game.shopRows[i][5] = String.valueOf(Game.itemValue(i, "Coin"));
            Game.shopRows[i][7] = Game.itemDetail(i, "Coin");

            int val = Game.itemValue(i, "Coin");

            // The label text id is 387 + (value - 1), e.g. value 1 gives text 387 and value 3
            // gives 389. Coin values must therefore be 1 or more.
            Game.shopRows[i][6] = Game.getText(387 + (val - 1));

            StringBuffer sb = new StringBuffer();

            sb.append(val);

            Game.shopRows[i][8] = sb.append("").toString();
            Game.shopRows[i][3] = String.valueOf(Game.itemQuantity(i, "Coin"));
            Game.shopRows[i][4] = Game.shopRows[i][3];
        }

        // Product rows are fixed at 45, so ProductIds.codes needs at least 45 entries.
        Game.productRows = new String[45][];

        for (int i = 0; i < 45; i++)
        {
            Game.productRows[i] = new String[9];

            StringBuffer sb = new StringBuffer();

            sb.append(Game.itemValue(i, ProductIds.codes[i]));
            Game.productRows[i][5] = sb.append("").toString();

            Game.productRows[i][0] = Game.formatText(Game.itemName(i, ProductIds.codes[i]));
            Game.productRows[i][2] = null;

            Game.productRows[i][7] = Game.itemDetail(i, ProductIds.codes[i]);

            String txt = Game.loadItemText(i, ProductIds.codes[i], "", 4);

            // Column 1 is never left null. A missing text becomes "", so getProductDescription
            // never returns null once the table is built.
            if (txt != null)
            {
                Game.productRows[i][1] = txt;
            }
            else
            {
                Game.productRows[i][1] = "";
            }

            Game.productRows[i][6] = Game.itemLabel(i);
            Game.productRows[i][3] = String.valueOf(Game.itemQuantity(i, ProductIds.codes[i]));
        }
    }

    /**
     * Returns 0 when the table is not built.
     */
    public static int getShopItemCount()
    {
        if (Game.shopRows != null)
        {
            return Game.shopRows.length;
        }
        else
        {
            return 0;
        }
    }

    public static boolean isShopState()
    {
        // Reads the cached iapEnabled field rather than calling isIapEnabled(), so this stays
        // false until isIapEnabled() has run once. Grouping: (state is neither 6 nor 10) or IAP
        // off.
        if (Game.playMode != 6 && Game.playMode != 10 || !Game.iapEnabled)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    static void resetLevelState()
    {
        Game.purchaseStarted = false;
        Game.subState = 0;

        Game.resetSession();

        Game.clearQueue();
        Game.reloadPending = false;
        Game.endFrame();

        // Progress is saved only when IAP is on, screen 10 is shown and saving is allowed. Audio
        // is stopped only if a dialog is up at that point.
        if (Game.iapEnabled && Game.state == 10 && Game.canSave)
        {
            saveFullHeader();
            Game.flushLog();

            if (Game.activeDialog != -1)
            {
                Game.stopAllSounds();
            }
        }
    }

    // Collects pressed digit buttons; the code is checked once the buffer is full
    static void updateCodeEntry()
    {
        for (int i = 0; i < 10; i++)
        {
            // Digit button i is read from entry 479 + 4 * i, so buttons 0 to 9 sit at 479, 483,
            // ... 515 (519 is clear). A button only counts when all the listed fields match in the same frame.
            // Buttons are scanned in index order, so two presses in one frame append in that
            // order.
            short[] sp = Game.layouts[23][479 + (i << 2)];
            boolean select = sp[0] == 6 && sp[13] >= 0 && sp[0] == 6 && sp[8] == 1 && sp[18] == 0 && sp[15] == 0 && sp[12] == 2;

            // Presses past the buffer's capacity are dropped rather than wrapping or overwriting
            // earlier digits.
            if (select && Game.selectionCount < Game.selectionBuffer.length)
            {
                Game.selectionBuffer[Game.selectionCount] = i;
                Game.selectionCount++;
            }
        }

        short[] clearSp = Game.layouts[23][519];
        boolean clearPressed = clearSp[0] == 6 && clearSp[8] == 1 && clearSp[18] == 0 && clearSp[15] == 0 && clearSp[12] == 2;

        // Clear is tested before back. If both fire in one frame, clear empties the buffer and
        // back then finds nothing to remove.
        if (clearPressed && Game.selectionCount > 0)
        {
            Game.selectionCount = 0;
        }

        short[] backSp = Game.layouts[23][523];
        boolean backPressed = backSp[0] == 6 && backSp[8] == 1 && backSp[18] == 0 && backSp[15] == 0 && backSp[12] == 2;

        if (backPressed && Game.selectionCount > 0)
        {
            Game.selectionCount--;
        }

        short[] confirmSp = Game.layouts[23][527];
        boolean confirmPressed = confirmSp[0] == 6 && confirmSp[8] == 1 && confirmSp[18] == 0 && confirmSp[15] == 0 && confirmSp[12] == 2;

        if (confirmPressed)
        {
            int code = 0;

            // A code is only assembled from a full buffer; a partial entry falls through to the
            // reset and error dialog below.
            if (Game.selectionCount >= Game.selectionBuffer.length)
            {
                for (int i = 0; i < Game.selectionCount; i++)
                {
                    // Digits are folded in base 10 in entry order, e.g. {1, 2, 3, 4} gives 1234.
                    // The buffer must hold at most nine digits, or the int can overflow.
                    code = code * 10 + Game.selectionBuffer[i];
                }

                if (Game.isValidCode(code))
                {
                    // A valid code returns with the buffer still full; only a rejected or
                    // incomplete code resets selectionCount.
                    Game.reloadPending = false;
                    return;
                }
            }

            Game.selectionCount = 0;
            Game.showDialog(0, true, false, true, 67, "", Game.getText(79));
        }
    }

    public static String getErrorMessage(int code)
    {
        String msg;

        switch (code)
        {
            case -10:
                msg = Game.getText(563);
                break;

            case -9:
                msg = Game.getText(562);
                break;

            case -8:
                msg = Game.getText(561);
                break;

            case -7:
                msg = Game.getText(432);
                break;

            case -6:
                msg = Game.getText(431);
                break;

            case -5:
                msg = Game.getText(430);
                break;

            case -4:
                msg = Game.getText(560);
                break;

            case -3:
                msg = Game.getText(559);
                break;

            case -2:
                msg = Game.getText(558);
                break;

            case -1:
                msg = Game.getText(81);
                break;

            // Codes -1 to -10 each have their own text. 0, positive values and anything below -10
            // all share text 564.
            default:
                msg = Game.getText(564);
                break;
        }

        return msg;
    }

    static String getProductName(int idx)
    {
        if (Game.productRows != null)
        {
            // The null check covers an unbuilt table only. idx must still be in 0..44.
            return Game.productRows[idx][0];
        }
        else
        {
            return "";
        }
    }

    static boolean hasProduct(int idx)
    {
        // Unlike the getters around it, this reads productRows without a null check, so the table
        // must already be built.
        if (Game.productRows[idx] == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    static String getProductDescription(int idx)
    {
        if (Game.productRows != null)
        {
            return Game.productRows[idx][1];
        }
        else
        {
            return "";
        }
    }

    static String getProductPrice(int idx)
    {
        if (Game.productRows != null)
        {
            return Game.formatText(Game.productRows[idx][6]);
        }
        else
        {
            return "";
        }
    }

    static void setCurrentTab(int row)
    {
        // Re-selecting the current row returns before anything is deselected, saved or re-laid
        // out.
        if (TileScreen.currentRow == row)
        {
            return;
        }

        // deselectCell clears selectedCell, so the cell to remember is read first.
        int selected = TileScreen.selectedCell;

        if (TileScreen.selectedCell != -1)
        {
            TileScreen.deselectCell(TileScreen.currentRow, TileScreen.selectedCell);
        }

        // Remember the selected cell of the tab being left
        if (TileScreen.currentRow == 0 && selected != -1)
        {
            Game.savedTab0 = selected;
        }
        else if (TileScreen.currentRow == 1 && selected != -1)
        {
            Game.savedTab1 = selected;
        }

        TileScreen.redrawSelection();

        // currentRow must change before layoutRow and selectCell, which are given the new row.
        // Only rows 0 and 1 restore a remembered cell.
        TileScreen.currentRow = row;
        TileScreen.layoutRow(row);

        if (row == 0)
        {
            TileScreen.selectCell(row, Game.savedTab0);
        }
        else if (row == 1)
        {
            TileScreen.selectCell(row, Game.savedTab1);
        }

        TileScreen.scrollY = TileScreen.rowOffsets[row];

        // The row that counts as the purchase target is 2 when the purchased id is codes[21],
        // otherwise 3.
        int targetRow = Game.getPurchasedId().equals(ProductIds.codes[21]) ? 2 : 3;

        if (row == targetRow && (Game.playMode == 8 || Game.playMode == 2) && Game.subState == 0)
        {
            // Only row 3 shows the failure here, and it returns early. For row 2 this block does
            // nothing and the check below decides.
            if (row == 3)
            {
                Game.showDialog(27, true, true, true, 65, Game.getText(551), "*Purchase failed");
                return;
            }
        }

        // On row 2 the failure dialog depends only on purchaseStarted, whichever row is the
        // target.
        if (row == 2 && (Game.playMode == 8 || Game.playMode == 2))
        {
            if (Game.subState == 0)
            {
                if (Game.purchaseStarted)
                {
                    Game.showDialog(27, true, true, true, 65, Game.getText(551), "*Purchase failed");
                }
            }
        }
    }

    /**
     * Draws one frame of the game screen: intro or menu, HUD and turn panels, result screen,
     * pending events, overlays, badges, hint and animation.
     */
    static void drawGame()
    {
        int turnFlag;

        if (Game.currentScreen < 0)
        {
            // With currentScreen < 0, drawing happens when the intro is not skipped or the menu is
            // open. menuOpen is cleared after one such frame.
            if (!Game.skipIntro || Game.menuOpen)
            {
                drawStatusPanel2();
                Game.drawLayer(3);

                if (Game.menuOpen)
                {
                    Game.menuOpen = !Game.menuOpen;
                }
            }
        }
        else if (Game.currentScreen == 0)
        {
            drawStatusPanel2();
            Game.drawLayer(3);
        }
        else
        {
            if (!Game.uiDirty)
            {
                drawFrame();
                drawEntities(false);
            }

            // initDigitSprites must leave digitSprites non-null, since the loop below dereferences it.
            // digitTimers is indexed alongside digitSprites and must be at least as long.
            if (Game.digitSprites == null)
            {
                initDigitSprites();
            }

            for (int i = 0; i < Game.digitSprites.length; i++)
            {
                if (Game.digitSprites[i] != null && Game.digitSprites[i].frame != null)
                {
                    // A sprite is updated only while attached to a parent and once its timer has
                    // run down to zero or below.
                    if (Game.digitTimers[i] <= 0)
                    {
                        Game.digitSprites[i].draw();
                    }
                }
            }

            if (Game.needsPanel)
            {
                drawPanel();
            }

            if (!Game.uiDirty)
            {
                drawTimer(false);
            }

            if (!Game.uiDirty && Game.pendingCount > 0)
            {
                Game.drawLayoutElement(19, 56);

                if (Game.scriptId != 10 && Game.scriptId != 12 && Game.scriptId != 14 && Game.scriptId != 16 && Game.scriptId != 17)
                {
                    Game.drawLayoutElement(19, 120);
                }

                Game.commitFrame();
            }

            Game.drawLayer(0);

            if (Game.currentScreen >= 7)
            {
                if (Game.soundPending)
                {
                    Game.playSound(70);
                    Game.soundPending = false;
                }

                // turnFlag is 1 when the turn can proceed and score is at least goldTier1.
                if (canProceed() && Game.score >= Game.goldTier1)
                {
                    turnFlag = 1;
                }
                else
                {
                    turnFlag = 0;
                }

                int stage = Game.stageIndex;
                int offsetInStage = Game.stageOffset;
                int firstLevel = firstIndexOf(stage);

                // The slot tested is stageOffset plus the first index for the current column,
                // recomputed again inside the else branch below.
                if (exceedsFirstCount(offsetInStage + firstLevel))
                {
                    if (turnFlag != 0)
                    {
                        Game.drawLayoutElement(22, 0);
                        Game.drawLayoutElement(22, 1);
                        Game.drawLayoutElement(22, 2);
                        Game.drawLayoutElement(22, 3);

                        Game.drawLayoutElement(22, 68);
                        Game.drawLayoutElement(22, 72);
                        Game.writeField(22, 72, 18, 0);

                        // While the bonus timer runs, the counter replaces the score display.
                        if (Game.blinkTimer > 0)
                        {
                            // Blinks the counter
                            if (Game.tickCounter / 500 % 3 <= 1)
                            {
                                if (Game.bonusStage)
                                {
                                    Game.drawLayoutElement(22, 9);
                                }
                                else
                                {
                                    Game.drawLayoutElement(22, 8);
                                }
                            }
                        }
                        else
                        {
                            int display = Game.score;

                            // With energy at 65535 or more, sound 71 is
                            // stopped. Otherwise the score shown is snapped to a multiple of 32.
                            // For example, score 100 gives step 3, and scaleFixed's result
                            // times 32 is displayed.
                            if (Game.energy < 65535)
                            {
                                int step = Game.score >> 5;
                                int target = Game.energy;
                                int best = Game.scaleFixed(step, target);

                                display = best << 5;

                                // loopPending is a one-shot: flag 71 is raised once and the
                                // request consumed.
                                if (Game.loopPending)
                                {
                                    Game.playSound(71, true);
                                    Game.loopPending = false;
                                }
                            }
                            else
                            {
                                stopSoundIfPlaying(71);
                            }

                            Game.drawText(Game.formatNumber(display), 22, 14);

                            if (checkKeyAction(2) && !Game.iapEnabled && !Game.isFlipped)
                            {
                                Game.drawLayoutElement(22, 28);
                                Game.drawLayoutElement(22, 29);

                                String lbl = Game.formatText(Game.getText(525), Game.formatNumber(Game.level));
                                Game.drawText(lbl, 22, 30);
                            }
                        }

                        Game.renderItem(22, 72, 0, 0);
                        Game.writeField(22, 72, 18, 0);

                        if (Game.isActive(22, 2))
                        {
                            drawStatusPanel();
                        }

                        paintSprite(Game.resultBanner);
                        drawResultGoals(true);
                        updateTierIcons(true);

                        if (checkKeyAction(3))
                        {
                            if (Game.hasRound || Game.blinkTimer > 0)
                            {
                                if (Game.roundStep == 0 && !Game.isFlipped)
                                {
                                    paintSprite(Game.bonusBanner);
                                }
                            }
                        }
                        else if (checkKeyAction(2) && Game.hasRound)
                        {
                            if (Game.roundStep == 0 && !Game.isFlipped)
                            {
                                paintSprite(Game.bonusBanner);
                            }
                        }
                    }
                    else
                    {
                        Game.drawLayoutElement(22, 80);
                        Game.drawLayoutElement(22, 82);
                        Game.drawLayoutElement(22, 3);
                        Game.drawLayoutElement(22, 86);

                        int labelStage = Game.stageIndex;
                        int labelOffset = Game.stageOffset;
                        int labelFirst = firstIndexOf(labelStage);
                        int levelIndex = labelOffset + labelFirst;

                        String lbl;

                        if (Game.bonusStage)
                        {
                            lbl = Game.formatText(Game.getText(103), Game.labels);
                        }
                        else if (exceedsFirstCount(levelIndex))
                        {
                            lbl = Game.formatText(Game.getText(102), Game.labels);
                        }
                        else
                        {
                            lbl = Game.formatText(Game.getText(101), Game.labels);
                        }

                        Game.drawText(lbl, 22, 84);
                        Game.renderItem(22, 117, 0, 0);

                        if (Game.isActive(22, 2))
                        {
                            drawStatusPanel();
                        }

                        Game.drawLayoutElement(22, 109);

                        paintSprite(Game.resultBanner);
                        drawResultGoals(false);
                        updateTierIcons(false);
                    }
                }
                else
                {
                    // uiDirty is set here and not cleared in this method. While it stays set,
                    // later frames skip drawFrame, drawEntities, drawTimer and the pending-count
                    // overlay.
                    Game.uiDirty = true;

                    if (turnFlag != 0)
                    {
                        Game.drawLayoutElement(22, 0);
                        Game.drawLayoutElement(22, 1);
                        Game.drawLayoutElement(22, 2);
                        Game.drawLayoutElement(22, 3);

                        if (Game.bonusStage)
                        {
                            String lbl = Game.formatText(Game.getText(103), Game.labels);
                            Game.drawText(lbl, 15, 11);
                        }
                        else
                        {
                            String lbl = Game.formatText(Game.getText(101), Game.labels);
                            Game.drawText(lbl, 15, 11);
                        }

                        Game.drawLayoutElement(22, 68);

                        paintSprite(Game.resultBanner);
                        drawResultGoals(true);

                        if (Game.blinkTimer > 0)
                        {
                            // Same blink as above: with tickCounter / 500 % 3 <= 1, the counter
                            // shows for two 500-tick spans out of every three, e.g. 0-999 shown
                            // and 1000-1499 hidden.
                            if (Game.tickCounter / 500 % 3 <= 1)
                            {
                                if (Game.bonusStage)
                                {
                                    Game.drawLayoutElement(22, 9);
                                }
                                else
                                {
                                    Game.drawLayoutElement(22, 8);
                                }
                            }
                        }
                        else
                        {
                            int display = Game.score;

                            if (Game.energy < 65535)
                            {
                                int step = Game.score >> 5;
                                int target = Game.energy;
                                int best = Game.scaleFixed(step, target);

                                display = best << 5;

                                if (Game.loopPending)
                                {
                                    Game.playSound(71, true);
                                    Game.loopPending = false;
                                }
                            }
                            else
                            {
                                stopSoundIfPlaying(71);
                            }

                            Game.drawText(Game.formatNumber(display), 22, 14);

                            checkKeyAction(2);

                            if (!isIapEnabled())
                            {
                                if (Game.currentStage == Game.stageCount - 1)
                                {
                                    Game.drawLayoutElement(22, 28);
                                    Game.drawLayoutElement(22, 29);

                                    String lbl = Game.formatText(Game.getText(525), Game.formatNumber(Game.level));
                                    Game.drawText(lbl, 22, 30);
                                }
                            }
                        }

                        if (Game.isActive(22, 2))
                        {
                            drawStatusPanel();
                        }

                        paintSprite(Game.resultBanner);
                        drawResultGoals(true);
                        updateTierIcons(true);

                        if (checkKeyAction(3))
                        {
                            if (!Game.isFlipped)
                            {
                                if (Game.hasRound || Game.blinkTimer > 0)
                                {
                                    if (Game.roundStep == 0)
                                    {
                                        paintSprite(Game.bonusBanner);
                                    }
                                }
                            }
                        }
                        else if (checkKeyAction(2))
                        {
                            if (!Game.isFlipped)
                            {
                                if (Game.hasRound && Game.roundStep == 0)
                                {
                                    paintSprite(Game.bonusBanner);
                                }
                            }
                        }
                    }
                    else
                    {
                        Game.drawLayoutElement(22, 80);
                        Game.drawLayoutElement(22, 82);
                        Game.drawLayoutElement(22, 3);
                        Game.drawLayoutElement(22, 86);

                        if (Game.bonusStage)
                        {
                            String lbl = Game.formatText(Game.getText(103), Game.labels);
                            Game.drawText(lbl, 22, 84);
                        }
                        else
                        {
                            String lbl = Game.formatText(Game.getText(101), Game.labels);
                            Game.drawText(lbl, 22, 84);
                        }

                        Game.renderItem(22, 117, 0, 0);

                        if (Game.isActive(22, 2))
                        {
                            drawStatusPanel();
                        }

                        Game.drawLayoutElement(22, 109);
                        Game.drawLayoutElement(22, 113);

                        paintSprite(Game.resultBanner);
                        drawResultGoals(false);
                        updateTierIcons(false);
                    }
                }
            }

            if (Game.isBossStage)
            {
                // Grouping: (currentScreen 2 with more than 6000 time left) or currentScreen 5.
                if (Game.currentScreen == 2 && Game.roundTimer > 6000 || Game.currentScreen == 5)
                {
                    Game.renderItem(19, 127, 0, 0);
                }
            }

            if (Game.currentScreen == 5)
            {
                Game.drawLayoutElement(19, 160);
                Game.drawLayoutElement(19, 161);

                if (isIapEnabled())
                {
                    Game.drawLayoutElement(19, 162);
                }

                if (isIapEnabled())
                {
                    Game.drawText("+", 19, 163);
                }

                if (isIapEnabled())
                {
                    Game.writeField(19, 164, 8, 74);
                    Game.writeField(19, 165, 8, 75);
                    Game.resetAttr(19, 164, 8);
                    Game.resetAttr(19, 165, 8);

                    // Rank is capped at 8, so the number formatted is 22 to 30.
                    int rankVal = Game.rank < 9 ? Game.rank : 8;

                    StringBuffer sb = new StringBuffer();
                    sb.append(getProductPrice(rankVal + 22));

                    Game.drawText(sb.append("").toString(), 19, 166);
                }
                else
                {
                    Game.writeField(19, 164, 8, 420);
                    Game.writeField(19, 165, 8, 421);
                    Game.drawLayoutElement(19, 166);
                }

                Game.renderItem(19, 170, 0, 0);
                drawGoalPanel();

                if (isIapEnabled())
                {
                    // Types 1 and 3 award 15 at rank 4 or above, else 10. Types 2 and 4 award 10,
                    // else 5. Types 3 and 4 also use the second row and fire the alarm. Any other
                    // type draws nothing.
                    switch (Game.alertLevel)
                    {
                        case 1:
                            Game.drawLayoutElement(19, 188);
                            Game.setElementTextId(99, 19, 189);

                            int val1;

                            if (Game.rank >= 4)
                            {
                                val1 = 15;
                            }
                            else
                            {
                                val1 = 10;
                            }

                            StringBuffer sb1 = new StringBuffer();
                            sb1.append(val1);

                            Game.drawText(sb1.append("").toString(), 19, 190);
                            break;

                        case 2:
                            Game.drawLayoutElement(19, 188);
                            Game.setElementTextId(100, 19, 189);

                            int val2;

                            if (Game.rank >= 4)
                            {
                                val2 = 10;
                            }
                            else
                            {
                                val2 = 5;
                            }

                            StringBuffer sb2 = new StringBuffer();
                            sb2.append(val2);

                            Game.drawText(sb2.append("").toString(), 19, 190);
                            break;

                        case 3:
                            Game.drawLayoutElement(19, 191);
                            Game.setElementTextId(99, 19, 192);

                            int val3;

                            if (Game.rank >= 4)
                            {
                                val3 = 15;
                            }
                            else
                            {
                                val3 = 10;
                            }

                            StringBuffer sb3 = new StringBuffer();
                            sb3.append(val3);

                            Game.drawText(sb3.append("").toString(), 19, 193);
                            Game.drawLayoutElement(19, 194);
                            Game.drawLayoutElement(19, 163);

                            if (Game.alarm != null)
                            {
                                Game.alarm.fire();
                            }
                            break;

                        case 4:
                            Game.drawLayoutElement(19, 191);
                            Game.setElementTextId(100, 19, 192);

                            int val4;

                            if (Game.rank >= 4)
                            {
                                val4 = 10;
                            }
                            else
                            {
                                val4 = 5;
                            }

                            StringBuffer sb4 = new StringBuffer();
                            sb4.append(val4);

                            Game.drawText(sb4.append("").toString(), 19, 193);
                            Game.drawLayoutElement(19, 194);
                            Game.drawLayoutElement(19, 163);

                            if (Game.alarm != null)
                            {
                                Game.alarm.fire();
                            }
                            break;
                    }
                }
            }

            // Layers 1 and 2 are drawn only up to currentScreen 7, and layer 2 is also skipped while
            // locked.
            if (Game.currentScreen <= 7)
            {
                Game.drawLayer(1);

                if (!Game.isFlipped)
                {
                    Game.drawLayer(2);
                }
            }
        }

        if (Game.pendingEvent > 0)
        {
            switch (Game.pendingEvent)
            {
                case 141:
                    // The condition reduces to allSettled() or a boss stage. allSettled() is still
                    // evaluated first every time.
                    if (allSettled() && !Game.isBossStage || Game.isBossStage)
                    {
                        Game.writeField(19, 57, 8, 390);
                        Game.drawLayoutElement(19, 57);
                        Game.setElementTextId(Game.pendingEvent, 19, 68);
                    }
                    break;

                case 142:
                    if (allSettled() && !Game.isBossStage || Game.isBossStage)
                    {
                        Game.writeField(19, 57, 8, 390);
                        Game.drawLayoutElement(19, 57);
                        Game.setElementTextId(Game.pendingEvent, 19, 68);
                    }
                    break;

                case 143:
                    if (allSettled() && !Game.isBossStage || Game.isBossStage)
                    {
                        Game.writeField(19, 57, 8, 390);
                        Game.drawLayoutElement(19, 57);
                        Game.setElementTextId(Game.pendingEvent, 19, 68);
                    }
                    break;

                // Matches the default case apart from the settle check and sprite 395.
                case 147:
                    if (allSettled() && !Game.isBossStage || Game.isBossStage)
                    {
                        Game.writeField(19, 57, 8, 395);
                        Game.drawLayoutElement(19, 57);
                        Game.setElementTextId(Game.pendingEvent, 19, 68);
                    }
                    break;

                case 243:
                    // The bounds are exclusive: elapsed must be strictly between 500 and 6500,
                    // otherwise the entry is drawn at the offset.
                    if (500 < Game.elapsed && Game.elapsed < 6500)
                    {
                        Game.writeField(19, 57, 8, 21);
                        Game.drawLayoutElement(19, 57);
                    }
                    else
                    {
                        Game.drawEntry(19, 58, false, Game.cameraOffset, 0);
                    }

                    Game.drawEntryShadow(Game.pendingEvent, 19, 68, Game.cameraOffset, 0, true);
                    break;

                case 508:
                    if (500 < Game.elapsed && Game.elapsed < 2000)
                    {
                        Game.drawLayoutElement(19, 123);
                    }
                    else
                    {
                        Game.drawEntry(19, 122, false, Game.cameraOffset, 0);
                    }

                    Game.drawEntry(19, 124, false, Game.cameraOffset, 0);
                    Game.drawEntryShadow(Game.pendingEvent, 19, 126, Game.cameraOffset, 0, true);

                    // The info sprite is anchored at fields 2 and 3 of entry 125, with x shifted
                    // by the same offset as the entries.
                    int anchorX = Game.readField(19, 125, 2) + Game.cameraOffset;
                    short anchorY = Game.readField(19, 125, 3);

                    Game.infoSprite.x = anchorX;
                    Game.infoSprite.y = anchorY;

                    paintSprite(Game.infoSprite);
                    break;

                default:
                    Game.writeField(19, 57, 8, 390);
                    Game.drawLayoutElement(19, 57);
                    Game.setElementTextId(Game.pendingEvent, 19, 68);
                    break;
            }
        }

        // Both sound requests are one-shot flags, cleared as soon as they are played.
        if (Game.musicQueued)
        {
            Game.playSound(43);
            Game.musicQueued = false;
        }

        if (Game.sfxQueued)
        {
            Game.playSound(42);
            Game.sfxQueued = false;
        }

        // Modes 0 and 1 draw no overlay.
        if (Game.drawMode != 0 && Game.drawMode != 1)
        {
            if (Game.drawMode == 3)
            {
                Game.renderItem(37, 22, 0, 0);
                drawTimer(true);
                drawEntities(true);
            }
            else if (Game.drawMode == 4)
            {
                Game.renderItem(37, 22, 0, 0);
                drawEntities(true);
            }
            else if (Game.drawMode == 2)
            {
                Game.renderItem(37, 22, 0, 0);
                drawTimer(true);
                drawEntities(true);
            }
            else if (Game.drawMode == 7)
            {
                Game.renderItem(37, 22, 0, 0);
                drawTimer(true);
            }
            else if (Game.drawMode == 8)
            {
                Game.renderItem(37, 22, 0, 0);
                drawTimer(true);

                if (Game.needsPanel)
                {
                    drawPanel();
                }
            }
            else if (Game.drawMode == 6)
            {
                // Mode 6 captures only when all four saved clip values are set and hasClip is
                // raised. hasClip is consumed, so each saved rectangle is captured once.
                if (Game.savedClipX != -1 && Game.savedClipY != -1 && Game.savedClipW != -1 && Game.savedClipH != -1 && Game.hasClip)
                {
                    Game.renderItem(37, 22, 0, 0);
                    Game.inCapture = true;
                    Game.clipX = Game.savedClipX;
                    Game.clipY = Game.savedClipY;
                    Game.clipW = Game.savedClipW;
                    Game.clipH = Game.savedClipH;
                    Game.captureRegion(Game.captureImage, Game.clipX, Game.clipY, Game.clipW, Game.clipH);
                    Game.hasClip = false;
                    Game.captureReady = false;
                    Game.captureReady = true;

                    int w = Game.getCaptureWidth();
                    int h = Game.getCaptureHeight();

                    // After the clipped capture, a second capture covers the full capture size
                    // from the origin.
                    Game.captureRegion(Game.captureImage, 0, 0, w, h);
                    Game.inCapture = false;
                }
            }
            else if (Game.drawMode == 5)
            {
                Game.renderItem(37, 22, 0, 0);
            }
        }

        boolean showBadge = true;

        // With no focus and a selected slot, the badge is suppressed while part 2 is active, and
        // the sprite is hidden if part 0 is active.
        if (Game.focusId == -1 && Game.selectedSlot >= 0)
        {
            if (Game.isActive(37, 2))
            {
                showBadge = false;
            }

            if (Game.isActive(37, 0))
            {
                Game.hideLayer(37);
            }
        }

        if (Game.scriptId >= 0)
        {
            if (Game.selectedSlot > 0)
            {
                int idx = indexOfValue(37, Game.selectedSlot);
                Game.drawLayoutElement(37, idx);
            }

            if (Game.badgeElementId > 0)
            {
                if (showBadge)
                {
                    int idx = indexOfValue(37, Game.badgeElementId);
                    Game.drawLayoutElement(37, idx);
                }
            }
        }

        if (Game.focusId > 0 && Game.badgeElementId > 0)
        {
            if (Game.focusId == 10283)
            {
                // The colour index is set only when the focus changes, not on every frame.
                if (Game.lastFocusId != Game.focusId)
                {
                    Game.setColorIndex(37, 6);
                    Game.lastFocusId = Game.focusId;
                }

                Game.drawLayoutElement(37, 6);
            }

            boolean active = Game.isActive(37, 2);

            if (Game.altSlot > 0 && active)
            {
                int altIndex = indexOfValue(37, Game.altSlot);
                Game.setElementTextId(Game.focusId, 37, altIndex);

                if (Game.paintMode == 1)
                {
                    Game.renderItem(37, 28, 0, 0);
                    Game.drawLayoutElement(37, 27);
                }

                if (Game.linkSlot > 0)
                {
                    int linkValue = Game.readField(37, Game.linkSlot, 9);
                    int targetValue = Game.readField(37, Game.linkTarget, 1);

                    // The link marker is drawn only when field 9 of linkSlot equals field 1 of
                    // linkTarget, at linkSlot's own position.
                    if (linkValue == targetValue)
                    {
                        int x = Game.readField(37, Game.linkSlot, 2);
                        int y = Game.readField(37, Game.linkSlot, 3);

                        Game.drawEntry(37, 23, false, x, y);
                    }
                }
            }

            if (Game.cursorSlot > 0)
            {
                int cellIndex = indexOfValue(37, Game.cursorSlot);

                // Walks the following cells until one with no value is reached
                while (true)
                {
                    int type = Game.getCellType(37, cellIndex);

                    // Type 2 cells are drawn as counters and never end the walk. Only a non-type-2
                    // cell with field 6 at zero or below stops it, so such a cell must follow.
                    if (type == 2)
                    {
                        Game.drawLayoutElement(37, cellIndex);
                    }
                    else
                    {
                        int val = Game.readField(37, cellIndex, 6);
                        if (val <= 0)
                        {
                            break;
                        }

                        Game.drawLayoutElement(37, cellIndex);
                    }

                    cellIndex++;
                }
            }
        }

        if (Game.needsHint)
        {
            // x is the centre of the cell and y its top edge, e.g. boardLeft 10, cellWidth 20, column
            // 3 gives x = 10 + 60 + 10 = 80.
            int x = Game.boardLeft + Game.cellWidth * Game.cellX + (Game.cellWidth >> 1);
            int y = Game.boardTop + Game.cellHeight * Game.cellY;

            if (Game.useAlt == 1)
            {
                x = Game.boardLeft + Game.cellWidth * Game.destX + (Game.cellWidth >> 1);
                y = Game.boardTop + Game.cellHeight * Game.destY;
            }

            Game.writeField(37, 24, 8, 145);
            Game.drawEntry(37, 24, false, x, y);
            // The hint is one-shot and must be requested again to show on the next frame.
            Game.needsHint = false;
        }

        // An animIndex of -1 means no animation; the animator is advanced only when one is set.
        if (Game.animIndex != -1 && Game.animator != null)
        {
            Game.animator.setFrame(Game.frameIndex);
            Game.animator.advance();
        }
    }
}
