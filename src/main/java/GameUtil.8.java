public final class GameUtil extends Game {

	/**
	 * Runs the board logic for one frame: special tiles, move detection, timers,
	 * input handling, the end of a round and cell selection.
	 */
	static void updateFrame2() {
	    // While paused nothing advances, and a queued slot selection waits.
	    if (Game.paused) return;

	    boolean handledInput = false;

	    // Apply a slot selection queued from the previous frame
	    if (Game.pendingSlot != -1) {
	        // A pendingSlot that matches no slot id stays queued and is tried again next frame.
	        for (int i = 0; i < Game.slotIds.length; i++) {
	            if (Game.slotIds[i] == Game.pendingSlot) {
	                toggleUnitSelection(i);
	                Game.pendingSlot = -1;
	            }
	        }
	    }

	    // Place queued special tiles on the board, spaced by the tick timer
	    if (allSettled() && !Game.gameOver) {
	        // tickTimer is shared by all active entries. The first entry that finds it at 0 or
	        // below resets it to 200, and every other active entry in the same frame then
	        // subtracts frameDelta again. With n active entries and frameDelta 20, it falls by
	        // n*20 per frame.
	        for (int i = 0; i < Game.cellActive.length; i++) {
	            if (Game.cellActive[i]) {
	                if (Game.tickTimer <= 0) {
	                    switch (Game.cellKinds[i]) {
	                        case 0:
	                            if (Game.rowBombs > 0) {
	                                int x = 0, y = 0;
	                                boolean placed = false;
	                                // Up to 200 random tries. The effect is spawned at the last
	                                // tried cell and the counter is still decremented even if no
	                                // try succeeded. The ranges match the board loops: columns
	                                // 0-7, cell rows 10-19.
	                                for (int j = 0; !placed && j < 200; j++) {
	                                    x = Game.randomInt(0, 8);
	                                    y = Game.randomInt(10, 20);
	                                    placed = Game.tryPlace(x, y, Game.randomInt(2, 5));
	                                }
	                                // The effect is centred on the cell. With boardX 0, cellSize
	                                // 40 and x 3, the x position is 0 + 120 + 20 = 140. The screen
	                                // row is y - 10.
	                                Game.spawnEffect(
	                                    Game.boardX + x * Game.cellSize + (Game.cellSize >> 1),
	                                    Game.boardY + (y - 10) * Game.cellHeight + (Game.cellSize >> 1),
	                                    14, 10, 0, 999999, 0, 0);
	                                Game.rowBombs--;
	                            } else Game.cellActive[i] = false;
	                            break;

	                        case 1:
	                            if (Game.colBombs > 0) {
	                                int x = 0, y = 0;
	                                boolean placed = false;
	                                for (int j = 0; !placed && j < 200; j++) {
	                                    x = Game.randomInt(0, 8);
	                                    y = Game.randomInt(10, 20);
	                                    placed = Game.tryPlace(x, y, 5);
	                                }
	                                Game.spawnEffect(
	                                    Game.boardX + x * Game.cellSize + (Game.cellSize >> 1),
	                                    Game.boardY + (y - 10) * Game.cellHeight + (Game.cellSize >> 1),
	                                    14, 10, 0, 999999, 0, 0);
	                                Game.colBombs--;
	                            } else Game.cellActive[i] = false;
	                            break;

	                        case 7:
	                            if (Game.nukeCount > 0) {
	                                int x = 0, y = 0;
	                                boolean placed = false;
	                                while (!placed) {
	                                    x = Game.randomInt(0, 8);
	                                    y = Game.randomInt(10, 20);
	                                    // This value is drawn and discarded, so each try uses the
	                                    // same number of random draws as in case 0.
	                                    Game.randomInt(2, 5);
	                                    // An accepted cell must be non-null, have value <= 0, and
	                                    // carry none of flags 8, 1, 4096 and 65536.
	                                    placed = x >= 0 && x < 8 && y >= 10 && y < 20
	                                            && Game.cells[x][y] != null && !Game.cells[x][y].hasFlag(8)
	                                            && Game.cells[x][y].value <= 0
	                                            && !Game.cells[x][y].hasFlag(1)
	                                            && !Game.cells[x][y].hasFlag(4096)
	                                            && !Game.cells[x][y].hasFlag(65536);
	                                    // Only a cell with typeId >= 0 is replaced. The new sprite
	                                    // keeps the old typeId so colour checks still see it.
	                                    if (placed && Game.cells[x][y].typeId >= 0) {
	                                        int typeId = Game.cells[x][y].typeId;
	                                        Game.cells[x][y] = allocateSprite(57);
	                                        Game.cells[x][y].addFlags(131072);
	                                        Game.cells[x][y].typeId = typeId;
	                                    }
	                                }
	                                Game.playSound(86);
	                                Game.spawnEffect(
	                                    Game.boardX + x * Game.cellSize + (Game.cellSize >> 1),
	                                    Game.boardY + (y - 10) * Game.cellHeight + (Game.cellSize >> 1),
	                                    14, 10, 0, 999999, 0, 0);
	                                Game.nukeCount--;
	                            } else Game.cellActive[i] = false;
	                            break;

	                        case 2:
	                            if (Game.bigBombs > 0) {
	                                int x = 0, y = 0;
	                                boolean placed = false;
	                                // Reseeding from the clock changes every later randomInt
	                                // result, not just this placement.
	                                Game.setSeed(System.currentTimeMillis());
	                                for (int j = 0; !placed && j < 200; j++) {
	                                    x = Game.randomInt(0, 8);
	                                    y = Game.randomInt(10, 20);
	                                    placed = tryBuildAt(x, y);
	                                }
	                                Game.spawnEffect(
	                                    Game.boardX + x * Game.cellSize + (Game.cellSize >> 1),
	                                    Game.boardY + (y - 10) * Game.cellHeight + (Game.cellSize >> 1),
	                                    14, 10, 0, 999999, 0, 0);
	                                Game.bigBombs--;
	                            } else Game.cellActive[i] = false;
	                            break;

	                        case 10: { // Target color selector
	                            // This kind is one-shot: it deactivates on its first run.
	                            Game.cellActive[i] = false;
	                            Game.selectedAction = -1;
	                            if (Game.targetColor == -1) {
	                                Game.targetColor = Game.pickRandomColor();
	                                boolean found = false;
	                                // A colour is picked again until at least one board cell
	                                // carries it.
	                                do {
	                                    for (int j = 10; j < 20; j++) {
	                                        for (int k = 0; k < 8; k++) {
	                                            if (Game.cells[k][j] != null && Game.cells[k][j].typeId == Game.targetColor) {
	                                                Game.cells[k][j].updatePose(false);
	                                                found = true;
	                                            }
	                                        }
	                                    }
	                                    if (!found) Game.targetColor = Game.pickRandomColor();
	                                } while (!found);
	                            }
	                            break;
	                        }
	                    }
	                    Game.tickTimer = 200;
	                } else {
	                    Game.tickTimer -= Game.frameDelta;
	                }
	                handledInput = false;
	            }
	        }
	    }

	    // Look for a possible move: a pair of equal tiles and a third one that can be moved next to it
	    boolean matchFound = false;

	    // Pass 1: horizontal runs
	    for (int y = 10; !matchFound && y < 20; y++) {
	        for (int x = 0; x < 8; x++) {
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
	    for (int y = 10; !matchFound && y < 20; y++) {
	        for (int x = 0; x < 8; x++) {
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
	    for (int y = 10; !matchFound && y < 20; y++) {
	        for (int x = 0; x < 8; x++) {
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
	    for (int y = 10; !matchFound && y < 20; y++) {
	        for (int x = 0; x < 8; x++) {
	            // A movable kind 5 cell next to any occupied tile with id >= 0 counts as a move,
	            // because the swap code accepts a kind 5 cell without a line check.
	            if (Game.cells[x][y] != null && Game.cells[x][y].hasFlag(2) && Game.cells[x][y].unitKind == 5) {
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
	            for (int y = 10; y < 20; y++) {
	                for (int x = 0; x < 8; x++) {
	                    // Columns start stepping one after another, left to right. Column 0 steps
	                    // once clearTimer drops below 1100, and column 7 once it drops below 400.
	                    if (Game.clearTimer < 1200 - (x + 1) * 100
	                            && Game.cells[x][y] != null
	                            && Game.cells[x][y].hasFlag(4)) {
	                        Game.cells[x][y].stepForward();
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
	    } else if (allSettled() && (!Game.gameOver && !Game.hasMatch && Game.canSwap && !Game.roundOver || Game.clearTimer != 0)) {
	        if (Game.clearTimer == 0) {
	            Game.playSound(83);
	            for (int y = 10; y < 20; y++) {
	                for (int x = 0; x < 8; x++) {
	                    if (Game.cells[x][y] != null && Game.cells[x][y].hasFlag(4)) {
	                        Game.cells[x][y].stepForward();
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
	    if (Game.menuState != 0) {
	        // Menu states 2 to 8 draw with last argument 1, and state 0 draws with 0. Any other
	        // state draws no icon.
	        if (Game.menuState == 3 || Game.menuState == 4 || Game.menuState == 2 || Game.menuState == 7
	                || Game.menuState == 8 || Game.menuState == 6 || Game.menuState == 5) {
	            if (Game.iconOn) Game.drawIcon(19, 72, 18, 1);
	            else Game.drawIcon(19, 75, 18, 1);
	        }
	    } else {
	        if (Game.iconOn) Game.drawIcon(19, 72, 18, 0);
	        else Game.drawIcon(19, 75, 18, 0);
	    }

	    // Bonus score display timer
	    if (Game.bonusCount != 0) {
	        // One queued bonus is paid out every 600 ms. A bonusCount of 3 moves 3 to comboCount
	        // over about 1800 ms.
	        Game.bonusTimer -= Game.frameDelta;
	        if (Game.bonusTimer < 0) {
	            Game.comboCount++;
	            Game.spawnEffect(Game.readShort(19, 1, 2), Game.readShort(19, 1, 3), 14, 6, 0, 10000, 0, 0, 2);
	            Game.bonusTimer = 600;
	            Game.bonusCount--;
	        }
	    }

	    int i = Game.getInput(19);

	    // Input handling
	    int key2;
	    // key 19 from pollInput becomes the start request 65 only when unpaused, with gameMode not
	    // 5 and phase < 0.
	    if ((key2 = Game.pollInput()) == 19 && !Game.paused && Game.gameMode != 5 && Game.phase < 0) {
	        i = 65;
	    }

	    // handledInput is taken from i before the key 24 remap below, so a remapped key 24 does
	    // not change it.
	    if (i != 65) {
	        handledInput = !isInputBlocked();
	    }

	    if (key2 == 24 && !Game.paused) {
	        i = 65;
	    }

	    // State queue - wait for the specific key
	    if (Game.pendingState == 8 && i != 65) {
	        // While pendingState is 8, any key other than requiredKey (or 65) is swallowed. The
	        // matching key clears the wait.
	        if (Game.requiredKey != i) i = -1;
	        else {
	            Game.pendingState = 0;
	            Game.requiredKey = -1;
	            Game.keyHandled = true;
	        }
	    }

	    // In phase 10 only key 106 passes. The timeLeft check below runs after this one and can
	    // still turn key 19 into 65.
	    if (Game.phase == 10 && i != 106) {
	        i = -1;
	    }

	    if (key2 == 19 && !Game.paused && Game.timeLeft <= 0) {
	        i = 65;
	    }

	    if (Game.requiredKey == 153 && i == 153) {
	        Game.keyHandled = true;
	    }

	    if (i == 65) {
	        startGame();
	    } else if (!Game.roundOver && !Game.inMenu && Game.gameMode == 2 && allSettled() && Game.iconOn && handledInput
	            && (Game.menuState != 4 || Game.pendingState != 3)) {
	        // Keys 106 to 110 toggle slots 0 to 4. Other keys are ignored here.
	        switch (i) {
	            case 106: toggleUnitSelection(0); break;
	            case 107: toggleUnitSelection(1); break;
	            case 108: toggleUnitSelection(2); break;
	            case 109: toggleUnitSelection(3); break;
	            case 110: toggleUnitSelection(4); break;
	        }
	    }

	    // Tab switching
	    switch (i) {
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
	    if (Game.timeLeft <= 0) {
	        if ((Game.phase < 0 || Game.timerEnabled) && !Game.roundOver) {
	            if (Game.timedMode) {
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
	            if (Game.gameMode == 2) Game.timeUp = true;
	        }
	        // A round ends when a timed round reaches 0, or when an untimed round has no combos
	        // left.
	        if (allSettled() && !Game.gameOver && (Game.timedMode && Game.roundTimer == 0 || !Game.timedMode && Game.comboCount <= 0)) {
	            if (Game.gameMode == 2 && !Game.roundOver) {
	                Game.idleCounter = 0;
	                Game.roundTimer = 0;
	                if (!canProceed() && (Game.fastMode || Game.slotScores[0] >= 0)) {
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
	    if (Game.roundOver && Game.gameMode != 5 && allSettled()) {
	        if (canProceed()) {
	            Game.idleCounter = 0;
	            // endShown limits the end message, sound stop and screen change to the first frame
	            // of the round-over state.
	            if (!Game.endShown) {
	                Game.endShown = true;
	                tryBeginAction(243, 7000);
	                Game.showMessage(19, 57);
	                stopAllSounds();
	                DialogScreen.refresh();
	                DialogScreen.refresh();
	                // This sleeps on the frame thread, so the whole frame stalls for 50 ms.
	                try { Thread.sleep(50L); } catch (Exception ignored) { }
	                Game.setScreen(6);
	            }
	            // While lastAction is 243, the rest of the block, including the clearDelay
	            // countdown, is skipped.
	            if (Game.lastAction == 243) {
	                break endRound;
	            }

	            // Only the first flag 8 cell is activated per frame. The break also skips the
	            // clearDelay countdown, so any remaining ones go off one per frame.
	            if (Game.hasMoves() && !Game.spawning) {
	                // Activate the first cell carrying flag 8
	                for (int y = 10; y < 20; y++) {
	                    for (int x = 0; x < 8; x++) {
	                        if (Game.cells[x][y] != null && Game.cells[x][y].hasFlag(8)) {
	                            Game.cells[x][y].removeFlags(32768);
	                            spreadFromCell(x, y, Game.spreadAmount);
	                            Game.cells[x][y].strike();
	                            activateCell(x, y);
	                            if (tryBeginAction(Game.randomInt(141, 144), 750)) {
	                                short sx = Game.readShort(19, 59, 2);
	                                short sy = Game.readShort(19, 59, 3);
	                                short angle = Game.readShort(19, 59, 6);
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
	                        Game.bonusScore += 3000 * Game.comboCount;
	                        Game.comboCount = 0;
	                        spawnCount = prev * 3;
	                    } else {
	                        Game.playSound(82);
	                        Game.comboCount--;
	                        Game.bonusScore += 3000;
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
	                    int sx = Game.randomInt(0, 8);
	                    int sy = Game.randomInt(10, 20);

	                    // A usable cell has flags 4 and 2 but not flag 8.
	                    if (Game.cells[sx][sy] != null && !Game.cells[sx][sy].hasFlag(8)
	                            && Game.cells[sx][sy].hasFlag(4)
	                            && Game.cells[sx][sy].hasFlag(2)) {

	                        if (Game.fastMode) {
	                            Game.effectFlag = true;
	                            if (sfxPlayed) {
	                                sfxPlayed = false;
	                                Game.playSound(78);
	                            }
	                            int px = Game.boardX + sx * Game.cellSize + (Game.cellSize >> 1);
	                            int py = Game.boardY + (sy - 10) * Game.cellHeight + (Game.cellSize >> 1);
	                            if (spawnCount > 0) spawnCount--;
	                            if (spawnCount % 3 == 0 && confettiCount < 5) {
	                                // The last argument scales with the spawns still left. For 12
	                                // spawns, the first gets 11*30 = 330 and the last gets 0.
	                                Game.spawnEffect(px + Game.cellSize, py, 4116, Game.randomInt(2, 4), 0, 999999, 0, spawnCount * 30);
	                                confettiCount++;
	                            } else {
	                                Game.spawnEffect(px + Game.cellSize, py, 4116, Game.randomInt(2, 4), 0, 999999, 0, spawnCount * 30);
	                            }
	                            Game.flashColumn(sx, sy, true, 1300 + spawnCount * 30);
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
	    if (allSettled() && !Game.gameOver && Game.phase < 0) {
	        // The hint fires once, on the frame hintTimer crosses 2500: 2490 + 20 reaches 2510.
	        // hintTimer is reset to 0 only when a move is found.
	        if (Game.hintTimer < 2500 && Game.hintTimer + Game.frameDelta >= 2500) {
	            Game.hintPlayer.setFrame(0, 1);
	            // hintCells holds three x,y pairs, and the first x is negative when no cell is
	            // set.
	            if (findMove() && Game.hintCells[0] >= 0) {
	                Game.cells[Game.hintCells[0]][Game.hintCells[1]].setStandPose(1);
	                Game.cells[Game.hintCells[2]][Game.hintCells[3]].setStandPose(1);
	                Game.cells[Game.hintCells[4]][Game.hintCells[5]].setStandPose(1);
	                Game.hintTimer = 0;
	            }
	        }
	        Game.hintTimer += Game.frameDelta;
	    }

	    // Reset the pose of the selected cell
	    if (GameUnit.sharedEffect != null && Game.selectedRow != -1 && Game.selectedCol != -1
	            && Game.cells[Game.selectedRow][Game.selectedCol] != null
	            && Game.cells[Game.selectedRow][Game.selectedCol].hasFlag(2)) {
	        Game.cells[Game.selectedRow][Game.selectedCol].updatePose(false);
	    }

	    // Kill lines
	    if (Game.phase >= 0) {
	        if (allSettled() && !Game.gameOver) {
	            int spawnsUsed = 0;
	            for (int x = 0; x < Game.hCells.length; x++) {
	                // Entries are counted only when both coordinates are set. vCells hold screen
	                // rows, hence the +10 below.
	                if (Game.hCells[x] != -1 && Game.vCells[x] != -1) spawnsUsed++;
	            }
	            if (spawnsUsed <= 5) {
	                // Only direction 1 gives the stand pose. Values 0 and 2 give action pose 3.
	                int direction = Game.randomInt(0, 3);
	                for (int x = 0; x < Game.hCells.length; x++) {
	                    int sx = Game.hCells[x];
	                    int sy = Game.vCells[x];
	                    if (sx == -1 || sy == -1) continue;
	                    if (Game.cells[sx][sy + 10].isAtEnd()) {
	                        if (direction == 1) Game.cells[sx][sy + 10].setStandPose(2);
	                        else Game.cells[sx][sy + 10].setActionPose(3);
	                    }
	                }
	            } else {
	                for (int x = 0; x < Game.hCells.length; x++) {
	                    int sx = Game.hCells[x];
	                    int sy = Game.vCells[x];
	                    if (sx == -1 || sy == -1) continue;
	                    if (Game.cells[sx][sy + 10].isAtEnd()) {
	                        Game.cells[sx][sy + 10].setActionPose(-1);
	                    }
	                }
	            }
	        }
	        Game.shakeTimer -= Game.frameDelta;
	        if (Game.shakeTimer < 0) Game.shakeTimer = 0;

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
	        if (Game.iconOn) updateSideSlots();
	        updateButtons(false);

	        key2 = Game.getInput(19);
	        if (key2 == 153) {
	            // This blocks the frame thread for 300 ms.
	            try { Thread.sleep(300L); } catch (InterruptedException ignored) { }
	            if (hasActiveUnits()) Game.setPending(73, false);
	            if (Game.phase == 10 && Game.panelMode == 1) {
	                // Leaving here skips the whole board scan for this frame.
	                break selection;
	            }
	            Game.panelMode = 1;
	            Game.tabTimer = 0;
	        } else if (key2 == 154 && Game.phase != 14 && Game.phase != 10 && Game.phase != 16 && Game.phase != 17) {
	            if (hasActiveUnits()) Game.setPending(73, false);
	            if (Game.timeLeft != 10366) {
	                Game.panelMode = -1;
	                Game.tabIndex = 0;
	            }
	        }

	        for (int y = 10; y < 20; y++) {
	            for (int x = 0; x < 8; x++) {
	                int boardPx = Game.boardX + Game.cellSize * x;
	                int boardPy = Game.boardY + Game.cellHeight * (y - 10);
	                boolean hit = Game.hitsCursor(boardPx, boardPy, Game.cellSize - 1, Game.cellHeight - 1);
	                boolean onBoard = Game.hitsBoard(boardPx, boardPy, Game.cellSize - 1, Game.cellHeight - 1);
	                if (!hit && !onBoard) continue;

	                if (hit && Game.cells[x][y] != null && Game.selectedAction == -1) {
	                    if (Game.cells[x][y].hasFlag(2)) {
	                        GameUnit.sharedEffect.setFrame(0, -1);
	                    } else {
	                        GameUnit.sharedEffect.setFrame(1, -1);
	                    }
	                    // The animation offsets are included so the effect follows a cell that is
	                    // mid-swap.
	                    int cy = Game.cells[x][y].originY + Game.cells[x][y].hOffset + (Game.cellHeight >> 1);
	                    int cx = Game.cells[x][y].originX + Game.cells[x][y].vOffset + (Game.cellSize >> 1);
	                    if (checkCollision(x, y) && Game.cells[x][y].hasFlag(2)) {
	                        GameUnit.sharedEffect.x = cx;
	                        GameUnit.sharedEffect.y = cy;
	                        Game.movesLeft--;
	                    }
	                }

	                // A cell can take part only if it has flag 2, passes checkCollision, no action
	                // is selected, and no swap animation is running (swapInfo[4] > 0).
	                if (Game.cells[x][y] == null || !checkCollision(x, y) || !Game.cells[x][y].hasFlag(2)
	                        || Game.selectedAction != -1 || x < 0 || y < 0 || Game.swapInfo[4] > 0) {
	                    continue;
	                }

	                // The first tap selects a cell, tapping it again deselects it, a tap on an
	                // orthogonal neighbour tries a swap, and any other tap moves the selection.
	                if (Game.selectedRow == -1 && hit) {
	                    Game.selectedRow = x;
	                    Game.selectedCol = y;
	                } else if (Game.selectedRow == x && Game.selectedCol == y && hit) {
	                    Game.selectedRow = -1;
	                    Game.selectedCol = -1;
	                } else if (y == Game.selectedCol && Math.abs(Game.selectedRow - x) == 1
	                        || x == Game.selectedRow && Math.abs(Game.selectedCol - y) == 1) {
	                    // the cell is next to the selected one: try to swap them
	                    if (Game.selectedRow != -1) {
	                        // The cells are exchanged in the array before any check, so
	                        // hasLineOfThree and the kind tests below see the board as it would be
	                        // after the move; a refused move is undone further down.
	                        GameUnit previous = Game.cells[Game.selectedRow][Game.selectedCol];
	                        Game.cells[Game.selectedRow][Game.selectedCol] = Game.cells[x][y];
	                        Game.cells[x][y] = previous;
	                        Game.comboTimer = 0;
	                        boolean swapped = false;
	                        // A swap involving a kind 5 cell, or two flag 8 cells, skips the
	                        // line-of-three test, but it still stands only if the combination
	                        // table gives a nonzero result. Otherwise it is undone like any other
	                        // refused swap.
	                        if (Game.cells[Game.selectedRow][Game.selectedCol].hasFlag(8)
	                                && Game.cells[x][y].hasFlag(8)
	                                || Game.cells[Game.selectedRow][Game.selectedCol].unitKind == 5
	                                || Game.cells[x][y].unitKind == 5) {
	                            Game.cells[x][y].phase = 6;
	                            Game.cells[Game.selectedRow][Game.selectedCol].phase = 6;
	                            Game.swapInfo[0] = x;
	                            Game.swapInfo[1] = y;
	                            Game.swapInfo[2] = Game.selectedRow;
	                            Game.swapInfo[3] = Game.selectedCol;
	                            // The remaining swap time starts one frame short because this
	                            // frame already counts toward the animation.
	                            Game.swapInfo[4] = Game.swapDuration - Game.frameDelta;
	                            // The table is symmetric in the two kinds. For example, 5 with 5
	                            // gives 7, 2 with 3 gives 2, 4 with 4 gives 4, and any pair not
	                            // listed gives 0.
	                            int aHit = Game.cells[x][y].unitKind;
	                            int bHit = Game.cells[Game.selectedRow][Game.selectedCol].unitKind;
	                            // combination of the two special kinds
	                            Game.swapInfo[5] = aHit == 5 && bHit == 1 ? 1
	                                    : aHit == 1 && bHit == 5 ? 1
	                                    : aHit == 5 && bHit == 10 ? 1
	                                    : aHit == 10 && bHit == 5 ? 1
	                                    : aHit == 5 && bHit == 17 ? 1
	                                    : aHit == 17 && bHit == 5 ? 1
	                                    : aHit == 5 && bHit == 2 ? 6
	                                    : aHit == 2 && bHit == 5 ? 6
	                                    : aHit == 3 && bHit == 5 ? 6
	                                    : aHit == 5 && bHit == 3 ? 6
	                                    : aHit == 4 && bHit == 2 ? 3
	                                    : aHit == 2 && bHit == 4 ? 3
	                                    : aHit == 3 && bHit == 4 ? 3
	                                    : aHit == 4 && bHit == 3 ? 3
	                                    : aHit == 3 && bHit == 2 ? 2
	                                    : aHit == 2 && bHit == 3 ? 2
	                                    : aHit == 3 && bHit == 3 ? 2
	                                    : aHit == 2 && bHit == 2 ? 2
	                                    : aHit == 5 && bHit == 4 ? 5
	                                    : aHit == 4 && bHit == 5 ? 5
	                                    : aHit == 4 && bHit == 4 ? 4
	                                    : aHit == 5 && bHit == 5 ? 7
	                                    : 0;
	                            if (Game.swapInfo[5] != 0) {
	                                swapped = true;
	                                // A frame longer than swapDuration would leave no time. It is
	                                // replaced with 50 so the animation still runs.
	                                if (Game.swapInfo[4] < 0) Game.swapInfo[4] = 50;
	                                // immediate pixel offset for swap animation
	                                int ax = Game.swapInfo[0], bx2 = Game.swapInfo[2];
	                                int ay = Game.swapInfo[1], by2 = Game.swapInfo[3];
	                                int t = Game.swapInfo[4];
	                                if (Game.cells[ax][ay] != null && Game.cells[bx2][by2] != null) {
	                                    // Because the array swap is already done, each cell is
	                                    // drawn shifted toward its partner's slot (its former
	                                    // place), and the shift shrinks to 0 as t runs down. With
	                                    // cellSize 40, swapDuration 200, t 150 and the partner one
	                                    // column to the right, vOffset is 40*150/200 = 30 and the
	                                    // partner gets -30.
	                                    if (t <= Game.swapDuration) {
	                                        Game.cells[ax][ay].vOffset = (bx2 - ax) * Game.cellSize * t / Game.swapDuration;
	                                        Game.cells[bx2][by2].vOffset = (ax - bx2) * Game.cellSize * t / Game.swapDuration;
	                                        Game.cells[ax][ay].hOffset = (by2 - ay) * Game.cellSize * t / Game.swapDuration;
	                                        Game.cells[bx2][by2].hOffset = (ay - by2) * Game.cellSize * t / Game.swapDuration;
	                                    } else {
	                                        Game.cells[ax][ay].vOffset = (bx2 - ax) * Game.cellSize * (Game.returnDuration - t) / Game.swapDuration;
	                                        Game.cells[bx2][by2].vOffset = (ax - bx2) * Game.cellSize * (Game.returnDuration - t) / Game.swapDuration;
	                                        Game.cells[ax][ay].hOffset = (by2 - ay) * Game.cellSize * (Game.returnDuration - t) / Game.swapDuration;
	                                        Game.cells[bx2][by2].hOffset = (ay - by2) * Game.cellSize * (Game.returnDuration - t) / Game.swapDuration;
	                                    }
	                                }
	                                Game.refreshSwap();
	                                Game.canSwap = false;
	                                Game.swapActive = false;
	                                Game.swapLocked = false;
	                                // At exactly 5 combos a swap also places the hint sprite,
	                                // starts action 508 and waits for awaitingSwap.
	                                if (Game.comboCount == 5) {
	                                    Game.awaitingSwap = true;
	                                    short cx2 = Game.readShort(19, 125, 2);
	                                    short cy2 = Game.readShort(19, 125, 3);
	                                    Game.hintSprite.x = cx2;
	                                    Game.hintSprite.y = cy2;
	                                    tryBeginAction(508, 2500);
	                                    Game.showMessage(19, 57);
	                                }
	                            }
	                        } else if (hasLineOfThree(x, y) || hasLineOfThree(Game.selectedRow, Game.selectedCol)) {
	                            // An ordinary swap stands when either moved cell completes a line
	                            // of three.
	                            swapped = true;
	                            Game.cells[x][y].phase = 6;
	                            Game.cells[Game.selectedRow][Game.selectedCol].phase = 6;
	                            Game.swapInfo[0] = x;
	                            Game.swapInfo[1] = y;
	                            Game.swapInfo[2] = Game.selectedRow;
	                            Game.swapInfo[3] = Game.selectedCol;
	                            Game.swapInfo[4] = Game.swapDuration - Game.frameDelta;
	                            Game.swapInfo[5] = 0;
	                            if (Game.swapInfo[4] <= 0) Game.swapInfo[4] = Game.swapDuration;
	                            Game.refreshSwap();
	                            Game.canSwap = false;
	                            Game.swapActive = false;
	                            Game.swapLocked = false;
	                            if (Game.comboCount == 5) {
	                                Game.awaitingSwap = true;
	                                short cx2 = Game.readShort(19, 125, 2);
	                                short cy2 = Game.readShort(19, 125, 3);
	                                Game.hintSprite.x = cx2;
	                                Game.hintSprite.y = cy2;
	                                tryBeginAction(508, 2500);
	                                Game.showMessage(19, 57);
	                            }
	                        }
	                        // The swap is refused: cells go back to their old slots, and the
	                        // return animation uses returnDuration instead of swapDuration.
	                        if (!swapped) {
	                            // no match: swap back and play the return animation
	                            Game.cells[x][y] = Game.cells[Game.selectedRow][Game.selectedCol];
	                            Game.cells[Game.selectedRow][Game.selectedCol] = previous;
	                            Game.cells[x][y].phase = 7;
	                            Game.cells[Game.selectedRow][Game.selectedCol].phase = 7;
	                            Game.swapInfo[0] = x;
	                            Game.swapInfo[1] = y;
	                            Game.swapInfo[2] = Game.selectedRow;
	                            Game.swapInfo[3] = Game.selectedCol;
	                            Game.swapInfo[4] = Game.returnDuration - Game.frameDelta;
	                            Game.swapInfo[5] = 0;
	                            // A frame longer than returnDuration would leave no return time,
	                            // so the full duration is used instead.
	                            if (Game.swapInfo[4] < 0) Game.swapInfo[4] = Game.returnDuration;
	                        }
	                        // immediate pixel offset
	                        int ax = Game.swapInfo[0], bx2 = Game.swapInfo[2];
	                        int ay = Game.swapInfo[1], by2 = Game.swapInfo[3];
	                        int t = Game.swapInfo[4];
	                        if (Game.cells[ax][ay] != null && Game.cells[bx2][by2] != null) {
	                            if (t <= Game.swapDuration) {
	                                Game.cells[ax][ay].vOffset = (bx2 - ax) * Game.cellSize * t / Game.swapDuration;
	                                Game.cells[bx2][by2].vOffset = (ax - bx2) * Game.cellSize * t / Game.swapDuration;
	                                Game.cells[ax][ay].hOffset = (by2 - ay) * Game.cellSize * t / Game.swapDuration;
	                                Game.cells[bx2][by2].hOffset = (ay - by2) * Game.cellSize * t / Game.swapDuration;
	                            } else {
	                                Game.cells[ax][ay].vOffset = (bx2 - ax) * Game.cellSize * (Game.returnDuration - t) / Game.swapDuration;
	                                Game.cells[bx2][by2].vOffset = (ax - bx2) * Game.cellSize * (Game.returnDuration - t) / Game.swapDuration;
	                                Game.cells[ax][ay].hOffset = (by2 - ay) * Game.cellSize * (Game.returnDuration - t) / Game.swapDuration;
	                                Game.cells[bx2][by2].hOffset = (ay - by2) * Game.cellSize * (Game.returnDuration - t) / Game.swapDuration;
	                            }
	                        }
	                        Game.selectedRow = -1;
	                        Game.selectedRow = -1;
	                    }
	                } else if (hit) {
	                    Game.selectedRow = x;
	                    Game.selectedCol = y;
	                }
	            }
	        }
	    }

	    // awaitingSwap is cleared once the board settles and the round cannot proceed.
	    if (allSettled() && handledInput && Game.awaitingSwap && !canProceed()) {
	        Game.awaitingSwap = false;
	        Game.scheduleTimer(2500);
	    }
	    if (Game.roundOver && Game.panelMode == -1) {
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
	            cellScan: for (int y = 10; y < 20; y++) {
	                for (int x = 0; x < 8; x++) {
	                    int boardPx = Game.boardX + Game.cellSize * x;
	                    int boardPy = Game.boardY + Game.cellHeight * (y - 10);
	                    boolean hit   = Game.hitsCursor(boardPx, boardPy, Game.cellSize - 1, Game.cellHeight - 1);
	                    boolean onBrd = Game.hitsBoard (boardPx, boardPy, Game.cellSize - 1, Game.cellHeight - 1);
	                    boolean onTch = Game.hitsTouch (boardPx, boardPy, Game.cellSize - 1, Game.cellHeight - 1);
	                    if (!hit && !onBrd && !onTch) continue;

	                    if (Game.cursorSprite == null) {
	                        // The cursor sprite is created on first use and kept afterwards.
	                        Game.cursorSprite = new Sprite();
	                        Game.cursorSprite.setImage(Game.spriteTable[14]);
	                        Game.cursorSprite.setFrame(10, 1);
	                    }
	                    // cellFlags is indexed by screen row (y - 10). -1 marks a cell the action
	                    // cannot target.
	                    if (Game.cellFlags[x][y - 10] != -1) {
	                        int cx = Game.boardX + Game.cellSize * x + (Game.cellSize >> 1);
	                        int cy = Game.boardY + (Game.cellHeight * (y - 10) + (Game.cellHeight >> 1));
	                        Game.cursorSprite.x = cx;
	                        Game.cursorSprite.y = cy;
	                        Game.cursorSprite.update(Game.frameDelta);
	                        // Restarting frame 10 when it finishes keeps the cursor animation
	                        // looping.
	                        if (Game.cursorSprite.isFinished()) Game.cursorSprite.setFrame(10, 1);

	                        boolean hasPending = false;
	                        if (checkTileEvent()) {
	                            switch (Game.selectedAction) {
	                                case 4:
	                                    // Action 4 targets an empty cell with a positive flag, or
	                                    // a cell with flag 32. Action 11 targets a cell with flag
	                                    // 8 or kind 1 that lacks flag 32768.
	                                    hasPending = Game.cells[x][y] == null && Game.cellFlags[x][y - 10] > 0
	                                            || Game.cells[x][y] != null && Game.cells[x][y].hasFlag(32);
	                                    break;
	                                case 11:
	                                    hasPending = Game.cells[x][y] != null && !Game.cells[x][y].hasFlag(32768)
	                                            && (Game.cells[x][y].hasFlag(8)
	                                            || Game.cells[x][y].unitKind == 1);
	                                    break;
	                            }
	                        }
	                        // pendingEffect is only ever set here, never cleared.
	                        if (hasPending) Game.pendingEffect = true;
	                    }

	                    if (Game.selectMode) {
	                        if (Game.phase >= 0 && Game.hCells[0] != -1 && Game.vCells[0] != -1
	                                && (x != Game.hCells[0] || y - 10 == Game.vCells[0])
	                                && !Game.hitsTouch(Game.boardX + Game.cellSize * Game.hCells[0],
	                                Game.boardY + Game.cellHeight * Game.vCells[0],
	                                Game.cellSize - 1, Game.cellHeight - 1)) {
	                            break cellScan;
	                        }
	                        if (Game.cellFlags[x][y - 10] != -1) {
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
}
