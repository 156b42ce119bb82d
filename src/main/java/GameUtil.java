public final class GameUtil extends Game {

	private static void removePieceType(int typeId) {
		// A negative id clears nothing and plays no sound.
		if (typeId < 0) {
			return;
		}

		playSound(21);

		for(int j = 10; j < 20; j++) {
			for(int i = 0; i < 8; i++) {
				if(board[i][j] != null && board[i][j].typeId == typeId) {
					// The stagger delay grows with i+j, so pieces clear in a diagonal wave. Cell
					// (0,10) has delay 0 and cell (7,19) has 16*stepDelay. The coordinates are the
					// centre of the cell.
					spawnEffect(boardLeft + i * cellSize + (cellSize >> 1), boardTop + (j - 10) * rowHeight + (cellSize >> 1), 4115, 16, 0, 999999, 0, (i + j - 10) * stepDelay);
					markCell(i, j, true, (i + j - 10) * stepDelay);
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
		if (x >= 8 || x < 0 || y >= 20 || y < 10) {
			return 0;
		}

		int hit = 0;

		if (hitPoints[x][y - 10] > 0) {
			hit += 1000;
			if (hitOverride == 0) {
				hitPoints[x][y - 10]--;
				if (bonusUnits[x][y - 10] != null) {
					if (hitPoints[x][y - 10] == 0) {
						bonusUnits[x][y - 10].setOrigin(7, 1);
						playSound(23);
					} else if (hitPoints[x][y - 10] == 1) {
						bonusUnits[x][y - 10].setOrigin(27, 1);
						playSound(22);
					} else if (hitPoints[x][y - 10] == 2) {
						bonusUnits[x][y - 10].setOrigin(1, -1);
					}
				}
			} else {
				pendingHits[x][y - 10] = hitOverride;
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
		if (y > 10) {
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
			if (board[column][line] != null || (line >= 10 && hitPoints[column][line - 10] < 0)) {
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
							if (toLine - i >= 10 && hitPoints[column][toLine - i - 10] < 0) {
								continue;
							}

							if (rarity < 0) {
								boolean rareAvailable = true;

								for(int k = 0; k < 3; k++) {
									if (limits[k * 3] == 0 && baseLevel + countPieceType(15) >= limits[k * 3 + 1]) {
										rareAvailable = false;
										break;
									}
								}

								if (countPieceType(15) < rareChance && rareAvailable) {
									board[column][toLine - i] = allocateSprite(36);
								} else if (countPieceType(10) < commonChance) {
									board[column][toLine - i] = allocateSprite(23);
								} else {
									board[column][toLine - i] = allocateSprite(6);
								}
							} else {
								short row = lookupValue(53 + tableOffset, tableData, rarity + 7);
								int slot = randomInt(0, 100);
								short kind = 0;

								// pick a piece kind from the row's weighted table
								if (slot <= lookupValue(65, row, 9)) {
									kind = lookupValue(65, row, 8);
								} else if ((slot -= lookupValue(65, row, 11)) <= lookupValue(65, row, 11)) {
									kind = lookupValue(65, row, 10);
								} else if ((slot -= lookupValue(65, row, 13)) <= lookupValue(65, row, 13)) {
									kind = lookupValue(65, row, 12);
								} else if ((slot -= lookupValue(65, row, 15)) <= lookupValue(65, row, 15)) {
									kind = lookupValue(65, row, 14);
								}

								short seed = lookupValue(65, row, 7);
								// A row's seed replaces tableSeed only for this one pick and is
								// restored afterwards.
								int old = tableSeed;

								if (seed > 0) {
									tableSeed = seed;
								}

								switch (kind) {
									case 0 -> board[column][toLine - i] = allocateSprite(6);
									case 1 -> board[column][toLine - i] = allocateSprite(7);
									case 2 -> board[column][toLine - i] = allocateSprite(8);
									case 3 -> {
										if (randomInt(0, 2) == 0) {
											board[column][toLine - i] = allocateSprite(7);
										} else {
											board[column][toLine - i] = allocateSprite(8);
										}
									}
									case 4 -> board[column][toLine - i] = allocateSprite(10);
									case 5 -> board[column][toLine - i] = allocateSprite(43);
									case 6 -> {
										int realSlot = randomInt(0, 3);
										if (realSlot == 0) {
											board[column][toLine - i] = allocateSprite(7);
										} else if (realSlot == 1) {
											board[column][toLine - i] = allocateSprite(8);
										} else if (realSlot == 2) {
											board[column][toLine - i] = allocateSprite(9);
										}
									}
									case 7 -> board[column][toLine - i] = allocateSprite(36);
									case 8 -> board[column][toLine - i] = allocateSprite(27);
									case 9 -> board[column][toLine - i] = allocateSprite(26);
									case 10 -> board[column][toLine - i] = allocateSprite(25);
									case 11 -> board[column][toLine - i] = allocateSprite(23);
									case 12 -> {
										short low = lookupValue(65, row, 16);
										short high = lookupValue(65, row, 17);
										board[column][toLine - i] = allocateSprite(27);
										board[column][toLine - i].value = randomInt(low, high);
									}
									case 13 -> board[column][toLine - i] = allocateSprite(6);
									case 14 -> board[column][toLine - i] = allocateSprite(6);
									case 15 -> board[column][toLine - i] = allocateSprite(6);
									case 17 -> board[column][toLine - i] = allocateSprite(6);
									case 18 -> board[column][toLine - i] = allocateSprite(6);
									case 20 -> board[column][toLine - i] = allocateSprite(54);
									case 21 -> board[column][toLine - i] = allocateSprite(55);
									case 22 -> board[column][toLine - i] = allocateSprite(56);
									case 23 -> board[column][toLine - i] = allocateSprite(0);
									case 24 -> board[column][toLine - i] = allocateSprite(1);
									case 25 -> board[column][toLine - i] = allocateSprite(2);
									case 26 -> board[column][toLine - i] = allocateSprite(3);
									case 27 -> board[column][toLine - i] = allocateSprite(4);
									case 28 -> board[column][toLine - i] = allocateSprite(5);
									default -> {
									}
								}

								tableSeed = old;
							}

							// New pieces start amount rows up, at the spawner's height, and drop
							// into place. For example, with the spawner at y=5 and the gap at
							// line=8, amount=3 and each piece is offset by -3*rowHeight.
							board[column][toLine - i].setHOffset(-amount * rowHeight);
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
						// Moving from y=5 to line=8 gives (-8+5)*rowHeight = -3*rowHeight.
						board[column][line].setHOffset((-line + y) * rowHeight);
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
					// of the hidden buffer.
					if (board[column][y] == null && y > 10) {
						int neighbourColumn = column + direction;
						int aboveLine;

						if ((aboveLine = y - 1) >= 0) {
							GameUnit unit;
							if (neighbourColumn < 8 && neighbourColumn >= 0 && (unit = board[neighbourColumn][aboveLine]) != null
									&& (unit.phase == 0 || unit.phase == 4)
									&& !unit.hasFlag(1)) {
								board[column][y] = unit;
								board[column][y].hOffset = -rowHeight;
								board[column][y].vOffset = cellSize * direction;
								board[column][y].phase = 1;
								board[neighbourColumn][aboveLine] = null;
								didSlideDiagonal = true;
							}

							// The side given by direction is tried first, then the other side. The
							// second flip puts direction back, and a successful slide flips it
							// once more, so the next search starts on the opposite side.
							flipDirection();
							neighbourColumn = column + direction;

							if (!didSlideDiagonal && neighbourColumn < 8 && neighbourColumn >= 0 && (unit = board[neighbourColumn][aboveLine]) != null
									&& (unit.phase == 0 || unit.phase == 4)
									&& !unit.hasFlag(1)) {
								board[column][y] = unit;
								board[column][y].hOffset = -rowHeight;
								board[column][y].vOffset = cellSize * direction;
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
			if (!filled && line < 10) {
				board[column][line] = allocateSprite(6);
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
	private static int countPieceType(int kind) {
		int pieces = 0;

		for (int j = 0; j < 8; j++) {
			for(int i = 10; i < 20; i++) {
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
		for (int x = 0; x < 8; x++) {
			for (int y = 10; y < 20; y++) {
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
	private static boolean hasActiveUnits() {
		for (int i = 0; i < lanes.length; i++) {
			if (lanes[i] != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * There are two modes. When unlocked with pendingLane set, selection draws from stock:
	 * selecting takes one and deselecting or switching gives it back. Otherwise selection uses
	 * laneCounts and heldIndex, and an empty lane calls spawnUnit when isIapEnabled().
	 */
	private static void toggleUnitSelection(int lane) {

		short originX = -1;
		short originY = -1;
		int unitIndex = lanes[lane];

		if (selectedIndex == -1) {
			boolean exclude = false;
			for (int i = 0; i < excludedLanes.length; i++) {
				if (unitIndex == excludedLanes[i]) {
					exclude = true;
					break;
				}
			}
			if (exclude) {
				if (laneCounts[unitIndex] == 0 && isIapEnabled()) {
					playSound(70);
				}
			} else if (laneCounts[unitIndex] <= 0) {
				if (unlocked && (stage == 544 || stage == 331 || stage == 433)) {
					playSound(73);
				} else if (isIapEnabled()) {
					if (unlocked && (stage == 562 || stage == 326)) {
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

		if (unlocked && pendingLane != -1) {
			if (selectedIndex == -1 && stock[unitIndex] > 0) {
				originX = lookupValue(19, 86 + lane * 10, 2);
				originY = lookupValue(19, 86 + lane * 10, 3);
				selectedIndex = lanes[lane];
				stock[unitIndex]--;
				stockIndex = unitIndex;
				pendingLane = -1;
			} else if (selectedIndex == lanes[lane]) {
				selectedIndex = -1;
				stock[unitIndex]++;
				cursorState = -1;
				cursorTicks = 0;
			} else if (selectedIndex != -1 && selectedIndex != lanes[lane]) {
				stock[selectedIndex]++;

				if (stock[unitIndex] > 0) {
					selectedIndex = lanes[lane];
					originX = lookupValue(19, 86 + lane * 10, 2);
					originY = lookupValue(19, 86 + lane * 10, 3);
					stock[selectedIndex]--;
					pendingLane = -1;
				}
			}
		} else if (laneCounts[unitIndex] <= 0 && isIapEnabled()) {
			selectedIndex = -1;
			spawnUnit(6, true, true, true, lane + 21, null, null);
		} else if (selectedIndex == -1 && laneCounts[unitIndex] > 0) {
			originX = lookupValue(19, 86 + lane * 10, 2);
			originY = lookupValue(19, 86 + lane * 10, 3);
			selectedIndex = lanes[lane];
			heldIndex = unitIndex;
		} else if (selectedIndex == lanes[lane]) {
			if (unlocked && gameMode == 10 && difficulty == 3) {
				showMessage("HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA HOMINA ");
				return;
			}
			selectedIndex = -1;
			heldIndex = -1;
			cursorState = -1;
			cursorTicks = 0;
		} else if (selectedIndex != -1 && selectedIndex != lanes[lane]) {
			if (laneCounts[unitIndex] > 0) {
				selectedIndex = lanes[lane];
				originX = lookupValue(19, 86 + lane * 10, 2);
				originY = lookupValue(19, 86 + lane * 10, 3);
				heldIndex = unitIndex;
			} else {
				if (isIapEnabled()) {
					spawnUnit(6, true, true, true, lane + 21, null, null);
				}
				selectedIndex = -1;
				heldIndex = -1;
			}
		}

		if (selectedIndex == 11 || selectedIndex == 4) {
			playSound(73);
		}

		// originX and originY stay at -1 unless a selection was made, so the effect plays only
		// when a unit was picked.
		if (originX >= 0 && originY >= 0) {
			spawnEffectAt(originX, originY, 13, 385, 0, 999999, 0, 0, 1);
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
					for (int y = 10; y < 20; y++) {
						for(int x = 0; x < 8; x++)
							if(bonusCount > 0 && hitPoints[x][y - 10] > 0) {
								enabled = true;
							}
					}
					break;

				case 5:
					for (int y = 0; y < 20; y++) {
						for (int x = 0; x < 8; x++) {
							if ((board[x][y] != null
									&& board[x][y].unitKind == 6
										&& (board[x][y].flags & 0x10) != 0)
										|| bonusCount > 0) {
								enabled = true;
							}
						}
					}
					break;

				case 8:
					for (int y = 0; y < 20; y++) {
						for(int x = 0; x < 8; x++)
							if(board[x][y] != null && board[x][y].hasFlag(512) && board[x][y].value < 99) {
								enabled = true;
							}
					}
					break;

				case 9:
					for (int y = 0; y < 20; y++) {
						for (int x = 0; x < 8; x++) {
							if (board[x][y] != null && board[x][y].hasFlag(128)
									&& !board[x][y].hasFlag(16)) {
								enabled = true;
							}
						}
					}

					// blockSpawns overrides any target found above.
					if (blockSpawns > 0) {
						enabled = false;
					}

					break;

				case 10:
					if (timeLeft < 0) {
						enabled = true;
					}
					break;

				case 12:
					for (int y = 0; y < 20; y++) {
						for (int x = 0; x < 8; x++) {
							if (board[x][y] != null && board[x][y].hasFlag(128)
									&& board[x][y].hasFlag(16)) {
								enabled = true;
							}
						}
					}
					break;

				case 13:
					for (int y = 0; y < 20; y++) {
						for (int x = 0; x < 8; x++) {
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
				// In gameMode 14, lane 0 is always shown disabled.
				if (gameMode == 14 && lane == 0) {
					setButton(19, 84, 8, 0);
					setButton(19, 88, 8, 0);
				} else {
					// Each lane's button ids are 10 apart, starting at 84 and 88.
					setButton(19, 84 + lane * 10, 8, 1);
					setButton(19, 88 + lane * 10, 8, 1);
				}
			} else {
				setButton(19, 84 + lane * 10, 8, 0);
				setButton(19, 88 + lane * 10, 8, 0);
			}
		}
	}

}
