/**
 * Frame-driven processing that settles the board after a move.
 */
public final class GameUtil extends Game {
    static final int STAGE_PLAY             = 1;
    static final int STAGE_GAME_OVER        = 2;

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
    
    static void updateFrame() {
        // Runs once per frame and advances timers by frameDelta. The steps run in order: swap,
        // cell timers, phase pass, settle, combinations, end-of-move effects and sounds. Each step
        // reads the state the one before it left.
        int prevScore = score;
        
        if (gameState == STAGE_GAME_OVER) {
            musicA.tick(frameDelta);
            if (bonusSlots[25] != null) {
                musicB.tick(frameDelta);
            }
        }
        
        // This runs every frame before any swap handling. It resets phases 4 and 5 to 0 and sets
        // animation 1 on idle kind 12 pieces.
        for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
            for (int j = 0; j < GRID_WIDTH; j++) {
                if (grid[j][i] != null) {
                    if (grid[j][i].unitKind == 12 && grid[j][i].isIdle()) {
                        grid[j][i].animation = 1;
                        grid[j][i].holdFrames = -1;
                    }
                    if (grid[j][i].phase == 4 || grid[j][i].phase == 5) {
                        grid[j][i].phase = 0;
                    }
                }
            }
        }
                                  
        // The check is requested only when score is strictly above targetScore.
        if ((score > targetScore) && (pendingColumn >= 0) && (phaseCode == 12)) {
            needsCheck = true;
        }
        
        setLevelTier(score);

        // Detect end of round.
        if (roundEnding && (pendingColumn == -1)) {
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
            if ((grid[col1][row1] != null) && (grid[col2][row2] != null)) {
                if (countdown <= moveDuration) {
                    // While countdown is at most moveDuration the offset shrinks to zero as
                    // countdown runs out. Above that it grows with moveTotal - countdown. vOffset
                    // carries the column difference and hOffset the row difference. Example:
                    // cellSize 40, moveDuration 200, a one-column swap at countdown 50 gives
                    // 1*40*50/200 = 10.
                    grid[col1][row1].vOffset = (col2 - col1) * cellSize * (countdown) / moveDuration;
                    grid[col2][row2].vOffset = (col1 - col2) * cellSize * (countdown) / moveDuration;
                    grid[col1][row1].hOffset = (row2 - row1) * cellSize * (countdown) / moveDuration;
                    grid[col2][row2].hOffset = (row1 - row2) * cellSize * (countdown) / moveDuration;
                } else {
                    grid[col1][row1].vOffset = (col2 - col1) * cellSize * (moveTotal - countdown) / moveDuration;
                    grid[col2][row2].vOffset = (col1 - col2) * cellSize * (moveTotal - countdown) / moveDuration;
                    grid[col1][row1].hOffset = (row2 - row1) * cellSize * (moveTotal - countdown) / moveDuration;
                    grid[col2][row2].hOffset = (row1 - row2) * cellSize * (moveTotal - countdown) / moveDuration;
                }
            }
            if (moveData[SWAP_TIME_LEFT] <= 0) {
                if (grid[col1][row1] != null) {
                    // Phase 4 set here lasts only until the next frame. The scan at the top of
                    // updateFrame turns phases 4 and 5 back into 0.
                    grid[col1][row1].phase = 4; 
                    grid[col1][row1].vOffset = 0;
                    grid[col1][row1].hOffset = 0;
                }
                
                if (grid[col2][row2] != null) {
                    grid[col2][row2].phase = 4; 
                    grid[col2][row2].vOffset = 0;
                    grid[col2][row2].hOffset = 0;
                }
                
                // A valid swap
                if (moveData[SWAP_COMBO_TYPE] != 0) {
                    spreadFromCell(col1, row1, spreadStep);
                    spreadFromCell(col2, row2, spreadStep);
                    
                    // Flag 32768 is cleared both before and after strike(), so neither swapped
                    // cell keeps it after a valid swap, even if strike() sets it again.
                    grid[col1][row1].removeFlags(32768);
                    grid[col2][row2].removeFlags(32768);
                    
                    grid[col1][row1].strike();
                    grid[col2][row2].strike();
                    
                    if (grid[col1][row1].hasFlag(32768)) {
                        grid[col1][row1].removeFlags(32768);
                    }

                    if (grid[col2][row2].hasFlag(32768)) {
                        grid[col2][row2].removeFlags(32768);
                    }

                    // Award the score
                    int tierValue;
                    // Score comes from both cells' hitCounter results. The label sits at their
                    // midpoint: row1 + row2 - 20 removes FIRST_SPAWN_ROW once for each row.
                    // Example: rows 12 and 13 give (25 - 20) * cellHeight >> 1, so 2.5 cell
                    // heights plus half a cell.
                    tierValue = hitCounter(col1, row1, 0) + hitCounter(col2, row2, 0);

                    // Add final score to the player
                    score += tierValue;
                        
                    // Show the points between the two swapped cells
                    placeDigitSprites(tierValue, boardX + ((col1 + col2) * cellSize >> 1) + (cellSize >> 1), 
                                boardY + ((row1 + row2 - 20) * cellHeight >> 1) + (cellHeight >> 1), 250, 5);
                    
                    spreadSelection(col1, row1);
                    spreadSelection(col2, row2);
                } else if (!hasAnimations()) {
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

                        if (grid[col1][row1] != null) {
                            if (grid[col1][row1].unitKind == 5) {
                                spawnEffect(boardX + col1 * cellSize + (cellSize >> 1), boardY + (row1 - FIRST_SPAWN_ROW) * 
                                            cellHeight + (cellSize >> 1), 4115, 19, 0, 999999, 0, 0);
                            }
                        }
                        if (grid[col2][row2] != null) {
                            if (grid[col2][row2].unitKind == 5) {
                                spawnEffect(boardX + col2 * cellSize + (cellSize >> 1), boardY + (row2 - FIRST_SPAWN_ROW) * 
                                            cellHeight + (cellSize >> 1), 4115, 19, 0, 999999, 0, 0);
                            }
                        }

                        counters[BB_RECT_REMOVED]++;
                        
                        for (int i = 0; i < NUM_GOALS; i++) {
                            // The goal slot type sits at goals[i * 3], its target at +1 and its
                            // progress at +2. The sound plays when BB_BLOCKS_REMOVED equals this
                            // slot's target, and sleep then blocks the thread running the update
                            // for 500 ms.
                            if ((goals[i * NUM_BONUS_PROP] == BONUS_ELIMINATE_XTALS_2) && (counters[BB_BLOCKS_REMOVED] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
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
                        int tempX = boardX + col1 * cellSize + (cellSize >> 1);
                        int tempY = boardY + (row1 - FIRST_SPAWN_ROW) * cellHeight + (cellSize >> 1);
                        spawnEffect(tempX, tempY, 4110, 1, 0, 999999, 0, 0);
                        spawnEffect(tempX, tempY, 4110, 0, 0, 999999, 0, 0);
                        counters[BB_STAR_REMOVED]++;
                        // A case 2 combo counts as two gems collected.
                        counters[BB_GEMS_COLLECTED] += 2;
                        playSound(19);
                        
                        flashColumn(col1, row1, false, 0);
                        flashRow(col1, row1, false, 0);
                        
                        for (int i = 0; i < NUM_GOALS; i++) {
                            if ((goals[i * NUM_BONUS_PROP] == BONUS_ELIMINATE_XTALS_3) && (counters[BB_BLOCKS_REMOVED] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
                                playSound(58);
                                
                                try {
                                    Thread.sleep(500);
                                } catch(Exception e) {}
                            }
                        }
                        
                        break;
                    }
                    case 3: {
                        int tempX = boardX + col1 * cellSize + (cellSize >> 1);
                        int tempY = boardY + (row1 - FIRST_SPAWN_ROW) * cellHeight + (cellHeight >> 1);
                        int comboType = getObjectId(col1, row1);

                        if (comboType >= 0) {
                            spawnEffect(tempX, tempY, 4109, 2, 1, 999999, 0, 0);
                            spawnEffect(tempX, tempY, comboType + 65535, 0, 0, 999999, 0, 0);
                        }

                        spawnEffect(tempX - cellSize, tempY, 4110, 0, 0, 999999, 0, 50, 0, 19);
                        spawnEffect(tempX, tempY, 4110, 0, 0, 999999, 0, 0);
                        spawnEffect(tempX + cellSize, tempY, 4110, 0, 0, 999999, 0, 50);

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
                            if ((goals[i * NUM_BONUS_PROP] == BONUS_COLLECT_ANCIENTS) && (counters[BB_BLOCKS_REMOVED] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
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
                        // coordinates go past the board and reach scheduleFlash as they are.
                        for (int i = left; i <= right; i++) {
                            for (int j = top; j <= bottom; j++) {
                                scheduleFlash(i, j, false, GameUnit.defaultDelay);
                            }
                        }
                        
                        spawnEffect(boardX + col1 * cellSize + (cellSize >> 1), boardY + (row1 - FIRST_SPAWN_ROW) * cellHeight + (cellSize >> 1),
                                    4109, 1, 0, 999999, 0, 0, 0, 19);
                        
                        // Both swapped cells get flag 16384 and phase 4. Phase 4 becomes 0 on the
                        // next frame, and the fire pass further down only strikes flagged pieces
                        // at phase 0. That makes them explode after the first frame in which the
                        // queue is idle.
                        grid[col1][row1].stage = 1;
                        grid[col1][row1].phase = 4;
                        grid[col1][row1].updatePose(true);
                        grid[col1][row1].addFlags(16384);
                        grid[col1][row1].timeout = 1000;
                        
                        grid[col2][row2].stage = 1;
                        grid[col2][row2].phase = 4;
                        grid[col2][row2].updatePose(true);
                        grid[col2][row2].addFlags(16384);
                        grid[col2][row2].timeout = 1000;
                        
                        for (int i = 0; i < NUM_GOALS; i++) {
                            if ((goals[i * NUM_BONUS_PROP] == BONUS_SOMETHING_COOL) && (counters[BB_BLOCKS_REMOVED] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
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

                        if (grid[col1][row1] != null) {
                            if (grid[col1][row1].unitKind == 5) {
                                spawnEffect(boardX + col1 * cellSize + (cellSize >> 1), boardY + (row1 - FIRST_SPAWN_ROW) * 
                                            cellHeight + (cellSize >> 1), 4115, 20, 0, 999999, 0, 0);
                            }
                        }
                        if (grid[col2][row2] != null) {
                            if (grid[col2][row2].unitKind == 5) {
                                spawnEffect(boardX + col2 * cellSize + (cellSize >> 1), boardY + (row2 - FIRST_SPAWN_ROW) * 
                                            cellHeight + (cellSize >> 1), 4115, 20, 0, 999999, 0, 0);
                            }
                        }

                        for (int i = 0; i < NUM_GOALS; i++) {
                            if ((goals[i * NUM_BONUS_PROP] == BONUS_BURNING_VENGEANCE) && (counters[BB_BLOCKS_REMOVED] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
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
                                    if (grid[j][i] != null && grid[j][i].typeId == comboType) {
                                        spawnEffect(boardX + j * cellSize + (cellSize >> 1), boardY + (i - FIRST_SPAWN_ROW) * 
                                                    cellHeight + (cellSize >> 1), 4115, 16, 0, 999999, 0, 
                                                    (j + i - FIRST_SPAWN_ROW) * stepDelay);
                                        // The delay grows along anti-diagonals: visible row plus
                                        // column, times stepDelay. Example: stepDelay 30, column
                                        // 2, row 12 gives (2 + 2) * 30 = 120.
                                        scheduleFlash(j, i, true, (j + i - FIRST_SPAWN_ROW) * stepDelay);
                                        grid[j][i].updateOffset(true);
                                    }
                                }
                            }

                            int pairedType = groupIdOf(comboType);

                            for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                                for (int j = 0; j < GRID_WIDTH; j++) {
                                    if (grid[j][i] != null && grid[j][i].typeId == pairedType) {
                                        spawnEffect(boardX + j * cellSize + (cellSize >> 1), boardY + (i - FIRST_SPAWN_ROW) * 
                                                    cellHeight + (cellSize >> 1), 4115, 16, 0, 999999, 0, 
                                                    (j + i - FIRST_SPAWN_ROW + 20) * stepDelay);
                                        grid[j][i].updateOffset(true);
                                        scheduleFlash(j, i, true, (j + i - FIRST_SPAWN_ROW + 20) * stepDelay);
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

                        if (grid[col1][row1] != null) {
                            if (grid[col1][row1].unitKind == 5) {
                                spawnEffect(boardX + col1 * cellSize + (cellSize >> 1), boardY + (row1 - FIRST_SPAWN_ROW) * 
                                            cellHeight + (cellSize >> 1), 4115, 20, 0, 999999, 0, 0);
                            }
                        }
                        if (grid[col2][row2] != null) {
                            if (grid[col2][row2].unitKind == 5) {
                                spawnEffect(boardX + col2 * cellSize + (cellSize >> 1), boardY + (row2 - FIRST_SPAWN_ROW) * 
                                            cellHeight + (cellSize >> 1), 4115, 20, 0, 999999, 0, 0);
                            }
                        }

                        if (comboType >= 0) {
                            counters[BB_BURNING_VENGEANCE]++;

                            // Do the counters
                            counters[BB_RECT_REMOVED]++;

                            for (int i = 0; i < NUM_GOALS; i++) {
                                if ((goals[i * NUM_BONUS_PROP] == BONUS_FREE_ANCIENTS) && (counters[BB_BLOCKS_REMOVED] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
                                    playSound(58);

                                    try {
                                        Thread.sleep(500);
                                    } catch(Exception e) {}
                                }
                            }
                        
                            int targetId = comboType;

                            if (comboType == -1) {
                                targetId = groupIdOf(comboType);
                            }

                            playSound(87);

                            // Traverse the grid and mark every piece of the target type for merging
                            for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                                for (int j = 0; j < GRID_WIDTH; j++) {
                                    if (grid[j][i] != null) {
                                        if (grid[j][i].typeId == targetId) {
                                            if (grid[j][i].unitKind != 1) {
                                                grid[j][i].startAnimation(0 + grid[j][i].typeId, 0, true);
                                            } else {
                                                // In endless mode kind 1 pieces feed bonusPoints at
                                                // value * 1000 instead of going through awardPoints.
                                                if (endless) {
                                                    bonusPoints += (grid[j][i].value * 1000);
                                                } else {
                                                    awardPoints(grid[j][i].value, false, 300);
                                                }
                                            }

                                            grid[j][i].updateOffset(true);
                                        
                                            if (randomInt(0, 2) == 0) {
                                                grid[j][i].unitKind = 3;
                                            } else {
                                                grid[j][i].unitKind = 2;
                                            }
                                            
                                            // Phase 10 hands the piece to the timed sequence
                                            // further down. When its staggered timeout runs out it
                                            // moves to phase 2 with 2000, then strikes and
                                            // activates. flags is zeroed before 38 is added, so
                                            // only those bits remain.
                                            grid[j][i].phase = 10;
                                            grid[j][i].flags = 0;
                                            grid[j][i].effect = null;
                                            grid[j][i].addFlags(38);
                                            grid[j][i].stage = 1;
                                            grid[j][i].timeout = (i + j - FIRST_SPAWN_ROW) * stepDelay;
                                            spawnEffect(boardX + j * cellSize + (cellSize >> 1), boardY + (i - FIRST_SPAWN_ROW) * 
                                                        cellHeight + (cellSize >> 1), 4115, 16, 0, 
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
                            if ((goals[i * NUM_BONUS_PROP] == BONUS_AVALANCHE) && (counters[BB_BLOCKS_REMOVED] == goals[i * NUM_BONUS_PROP + BONUS_GOAL])) {
                                playSound(58);
                            }
                        }               
                                    
                        playSound(21);
                                    
                        for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                            for (int j = 0; j < GRID_WIDTH; j++) {
                                if (grid[j][i] != null) {
                                    if (grid[j][i].typeId >= 0) {
                                        scheduleFlash(j, i, true, (i - FIRST_SPAWN_ROW + j) * 50);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                
                if ((moveData[SWAP_COMBO_TYPE] != 0) && (pendingColumn >= 0)) {
                    // A valid combo with a pending column marks the board dirty, so the settle and
                    // combination passes run.
                    boardDirty = true;
                }
            }
        }

        // Detect cell effects countdown and issue effects when they expire
        for (int i = 0; i < GRID_WIDTH; i++) {
            for (int j = 0; j < FIRST_SPAWN_ROW; j++) {
                // timers, cellEffects and cellCounts use hidden-row index j. The board cell they
                // match is row j + FIRST_SPAWN_ROW.
                if (timers[i][j] != 0) {
                    timers[i][j] -= frameDelta;

                    if (timers[i][j] <= 0) {
                        // Clamping to 0 keeps the != 0 check from handling this timer again.
                        timers[i][j] = 0;
                        hitCounter(i, j + FIRST_SPAWN_ROW, 0);
                                        
                        // Add final score to the player
                        int tierValue = grid[i][j].extraB;
                        score += tierValue;
                        grid[i][j].extraB = 0;
                    }
                }

                if (cellEffects[i][j] != null) {
                    cellEffects[i][j].tick(frameDelta);
                    if (cellEffects[i][j].isExpired() && (cellCounts[i][j] > 0)) {
                        // The effect fires with the count minus one, and only while the count is
                        // positive.
                        cellEffects[i][j].trigger(0 + cellCounts[i][j] - 1, -1);
                    }
                }
            }
        }

        // The phase pass covers hidden rows as well as visible ones.
        if (gameState > STAGE_PLAY) {
            for (int i = 0; i < GRID_HEIGHT; i++) {
                for (int j = 0; j < GRID_WIDTH; j++) {
                    if ((grid[j][i] != null) && (grid[j][i].phase == 10)) {
                        grid[j][i].timeout -= frameDelta;
                        if (grid[j][i].timeout <= 0) {
                            grid[j][i].updateOffset(true);
                            // After phase 10 expires the piece waits 2000 in phase 2 before it
                            // strikes.
                            grid[j][i].timeout = 2000;
                            grid[j][i].phase = 2;
                        }
                    } else if ((grid[j][i] != null) && (grid[j][i].phase == 2)) {
                        grid[j][i].timeout -= frameDelta;
                        if (grid[j][i].timeout <= 0) {
                            spreadSelection(j, i);         
                            spreadFromCell(j, i, spreadStep);           
                            grid[j][i].strike();
                            activateCell(j, i);
                        
                            // Add final score to the player
                            int tierValue = grid[j][i].extraA;
                            score += tierValue;
                            grid[j][i].extraA = 0;
                                    
                            // Kind 6 pieces play sound 36 when they strike, except after a case 2
                            // combo.
                            if ((grid[j][i].unitKind == 6) && (moveData[SWAP_COMBO_TYPE] != 2)) {
                                playSound(36);
                            }
                        }
                    } else if ((grid[j][i] != null) && (grid[j][i].phase == 11)) {
                        grid[j][i].phase = 4;
                    } else if ((grid[j][i] != null) && (grid[j][i].phase == 3)) {
                        grid[j][i].timeout -= frameDelta;
                        if (grid[j][i].timeout <= 0) {
                            if (grid[j][i].stage <= 0) {
                                // Phase -1 is written before the slot is cleared. needsSettle then
                                // makes the next settle pass fill the gap.
                                grid[j][i].phase = -1;
                                grid[j][i] = null;
                                needsSettle = true;
                            } else {
                                grid[j][i].phase = 4;
                            }
                        }
                    }
                    
                    // 0x40000 and 262144 are the same bit, so the flag tested is the one cleared.
                    if ((grid[j][i] != null) && ((grid[j][i].flags & 0x40000) != 0) && (grid[j][i].phase == 0)) {
                        grid[j][i].phase = 4;
                        grid[j][i].removeFlags(262144);
                    }
                    
                    if (grid[j][i] != null) {
                        grid[j][i].updatePhysics();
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
        if ((needsSettle && (gameState >= STAGE_GAME_OVER) && allSettled()) || (isBoardDirty())) {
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
            boolean idleQueue;
            
            // idleQueue takes the result of hasAnimations(). Every later step in this block is
            // skipped while it is true.
            if (idleQueue = hasAnimations()) {
                flushMarks();
            }
            
            // scratch is allocated on first use and then reused.
            if (scratch == null) {
                scratch = new int[GRID_WIDTH][GRID_HEIGHT];
            }
            
            // Release a decor that has a kind 15 piece right on top of it.
            for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                for (int j = 0; j < GRID_WIDTH; j++) {
                    if ((grid[j][i] != null) && (grid[j][i].unitKind == 15)) {
                        if (i + 1 < GRID_HEIGHT && grid[j][i + 1] != null && grid[j][i + 1].unitKind == 12) {
                            grid[j][i].strike();
                            
                            grid[j][i + 1].animation = 1;
                            grid[j][i + 1].holdFrames = 1;
                            grid[j][i + 1].frame = 0;
                            // Each release adds a fixed 10000, shown at the released cell.
                            score += 10000;
                            
                            placeDigitSprites(10000, boardX + (j * cellSize) + (cellSize >> 1), 
                                              boardY + (i - FIRST_SPAWN_ROW) * cellHeight + (cellHeight >> 1),
                                              0, 0);
                            
                            playSound(24);
                            
                            bonusCounter++;
                            
                            for (int m = 0; m < NUM_GOALS; m++) {
                                // BONUS_COUNT still holds the value from the last refresh here. It
                                // is updated from bonusCounter only further down.
                                if ((goals[m * NUM_BONUS_PROP] == BONUS_DESTROY_YELLOW_100) && (goals[m * NUM_BONUS_PROP + BONUS_COUNT] == goals[m * NUM_BONUS_PROP + BONUS_GOAL])) {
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
                        if (cellCounts[i][j] > 0) {
                            remainingCells++;
                        }
                    }
                }
                
                if (remainingCells == 0 && roundOver == false && canProgress()) {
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
                        case BONUS_MATCH_XTAL_1: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = tierValues[tierIndex[0]]; break;
                        case BONUS_MATCH_XTAL_2: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = tierValues[tierIndex[1]]; break;
                        case BONUS_MATCH_XTAL_3: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = tierValues[tierIndex[2]]; break;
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
                
                boolean pass = true;
                for (int m = 0; m < NUM_GOALS; m++) {
                    // A negative slot type marks an unused slot. Every used slot must reach its
                    // target before the round can end.
                    if ((goals[m * NUM_BONUS_PROP] >= 0) && (goals[m * NUM_BONUS_PROP + BONUS_COUNT] < goals[m * NUM_BONUS_PROP + BONUS_GOAL])) {
                        pass = false;
                    }
                }
                
                if (canProgress() == false) {
                    pass = false;
                }
                
                if (pass == true) {
                    roundEnding = true;
                }
            }
            
            boolean bombCondition = false;
            
            // Fire the scheduled pieces that are at rest.
            if (idleQueue == false && canRaise(false)) {
                for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                    for (int j = 0; j < GRID_WIDTH; j++) {
                        if ((grid[j][i] != null) && grid[j][i].hasFlag(16384)) {
                            if (grid[j][i].phase == 0) {
                                bombCondition = true;

                                spreadSelection(j, i);
                                spreadFromCell(j, i, spreadStep);
                                grid[j][i].strike();
                                activateCell(j, i);
                            }
                        }
                    }
                }
            }

            // Damage every unshielded piece resting on a kind 13 piece.
            if ((isBoardDirty()) && (!idleQueue) && (stageOne == false) && (bombCondition == false)) {
                stageOne = true;
                
                for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                    for (int j = 0; j < GRID_WIDTH; j++) {
                        // The kind 13 piece sits at row i + 1 under row i. Pieces with flag 1 are
                        // skipped.
                        if (i + 1 < GRID_HEIGHT && grid[j][i] != null && grid[j][i + 1] != null && (grid[j][i + 1].unitKind == 13)) {
                            if (grid[j][i].hasFlag(1) == false) {
                                grid[j][i].applyDamage(999);
                            }
                        }
                    }
                }
            }

            // Swap type and variant of the flagged pieces.
            if ((isBoardDirty()) && (!idleQueue) && (stageTwo == false) && (stageOne == true) && (bombCondition == false)) {
                musicA.play(0, 1);
                stageTwo = true;
                
                for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                                            
                    for (int j = 0; j < GRID_WIDTH; j++) {
                        if ((grid[j][i] != null) && (grid[j][i].hasFlag(256)) && (grid[j][i].phase == 0)) {
                            int temp = grid[j][i].typeId;
                            grid[j][i].typeId = grid[j][i].variant;
                            grid[j][i].variant = temp;
                            // Phase 11 is turned into 4 by the phase pass on the next frame, which
                            // then resets to 0 the frame after.
                            grid[j][i].phase = 11;
                            if (grid[j][i].hasFlag(512)) {
                                grid[j][i].startAnimation(20, 0, true);
                            } else {
                                grid[j][i].startAnimation(0 + grid[j][i].typeId, 0, true);
                                grid[j][i].stepBackward();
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
                    case BONUS_MATCH_XTAL_1: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = tierValues[tierIndex[0]]; break;
                    case BONUS_MATCH_XTAL_2: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = tierValues[tierIndex[1]]; break;
                    case BONUS_MATCH_XTAL_3: goals[m * NUM_BONUS_PROP + BONUS_COUNT] = tierValues[tierIndex[2]]; break;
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
            
            if (blocked == false && cooldown <= 0) {
                if (markGrid == null) {
                    markGrid = new int[GRID_WIDTH][GRID_HEIGHT];
                }

                int seeds = 0;

                // -1: excluded, 1: seed, 3: shielded, 0: free.
                for (int i = 0; i < GRID_HEIGHT; i++) {
                    for (int j = 0; j < GRID_WIDTH; j++) {
                        int temp = 0;

                        if (i < FIRST_SPAWN_ROW) {
                            temp = -1;
                        } else  if (grid[j][i] == null) {
                            temp = -1;
                        } else if (grid[j][i].hasFlag(128)) {
                            temp = 1;
                            seeds++;
                        } else if (!grid[j][i].hasFlag(2)) {
                            temp = -1;
                        } else if (grid[j][i].unitKind == 15) {
                            temp = -1;
                        } else if (grid[j][i].hasFlag(8)) {
                            temp = 3;
                        }
                        
                        markGrid[j][i] = temp;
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
                    int pass = 0;
        
                    // Here x walks rows and y walks columns. Candidates are numbered in row-major
                    // order, and the one whose number equals choice becomes a kind 7 piece with
                    // typeId -1.
                    for (int x = 0; x < GRID_HEIGHT; x++) {
                        for (int y = 0; y < GRID_WIDTH; y++) {
                            if (markGrid[y][x] == 2) {
                                if (choice == pass) {
                                    grid[y][x].unitKind = 7;
                                    grid[y][x].typeId = -1;
                                    grid[y][x].flags = 0;
                                    grid[y][x].value = 0;
                                    grid[y][x].stage = 1;
                                    grid[y][x].addFlags(1201);
                                    grid[y][x].startAnimation(13, 8, true);
                                    playSound(29);
                                }
                                pass++;
                            }
                        }
                    }
                }
            }
            
            // While cooldown is positive no conversion happens, and each settled move takes one
            // off it.
            if (cooldown > 0) {
                cooldown--;
                for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                    for (int j = 0; j < GRID_WIDTH; j++) {
                        if (grid[j][i] != null) {
                            if (grid[j][i].hasFlag(128) && (!grid[j][i].hasFlag(16))) {
                                grid[j][i].updatePose(true);
                            }
                        }
                    }
                }
            }
            // blocked suppresses the conversion for a single settled move only.
            blocked = false;
            
            // Check end of game conditions.
            if (goals[0] >= 0) {
                boolean contender = true;
                
                for (int m = 0; m < NUM_GOALS; m++) {
                    if ((goals[m * NUM_BONUS_PROP] >= 0) && (goals[m * NUM_BONUS_PROP + BONUS_COUNT] < goals[m * NUM_BONUS_PROP + BONUS_GOAL])) {
                        contender = false;
                    }
                }
                
                if (canProgress() == false) {
                    contender = false;
                }
                
                if (contender == true) {
                    roundEnding = true;
                }
            }

            for (int i = FIRST_SPAWN_ROW; i < GRID_HEIGHT; i++) {
                for (int j = 0; j < GRID_WIDTH; j++) {
                    if ((grid[j][i] != null) && grid[j][i].hasFlag(512)) {
                        // Flag 512 pieces count value down once per settled move. Reaching zero
                        // ends the round unless it is already ending or over.
                        grid[j][i].value--;
                        grid[j][i].updatePose(true);
                        
                        if ((grid[j][i].value <= 0) && (roundEnding == false) && (roundOver == false)) {
                            playSound(19);
                            leveled = true;
                            roundOver = true;
                        
                            spawnEffect(boardX + j * cellSize + (cellSize >> 1), boardY + (i - FIRST_SPAWN_ROW) * 
                                        cellHeight + (cellSize >> 1), 4109, 4, 0, 999999, 0, 0);

                            int moveBy = speed;
                            int tileX = j;
                            int tileY = i;
                            
                            // Push every cell away from this tile.
                            for (int x = FIRST_SPAWN_ROW; x < GRID_HEIGHT; x++) {
                                for (int y = 0; y < GRID_WIDTH; y++) {
                                    int xDelta = 0;
                                    int yDelta = 0;
                                    
                                    // Every cell moves by speed away from the tile on each axis,
                                    // and cells in the same column or row get 0 on that axis.
                                    // Example: tile at column 3, row 14, speed 4; the cell at
                                    // column 1, row 16 gets (-4, +4).
                                    if (y < tileX) {
                                        xDelta = -moveBy;
                                    } else if (y > tileX) {
                                        xDelta = moveBy;
                                    }
                                    
                                    if (x < tileY) {
                                        yDelta = -moveBy;
                                    } else if (x > tileY) {
                                        yDelta = moveBy;
                                    }
                                    
                                    nudgeCell(y, x, xDelta, yDelta);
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
                    if (cellCounts[i][j] > 0) {
                        remainingCells++;
                    }
                }
            }

            // remainingCells counts hidden-row cells whose count is still positive, and zero of
            // them ends the round.
            if (remainingCells == 0 && roundOver == false && canProgress()) {
                roundEnding = true;
                playSound(58);
                
                try {
                    Thread.sleep(500);
                } catch(Exception e) {}
            }
        }
        
        // With no targets, no goals and not endless, the round ends as soon as canProgress()
        // allows it.
        if (hasTargets == false && endless == false && goals[0] < 0 && canProgress() == true) {
            roundEnding = true;
                
            if (shouldAlert() == true) {
                playSound(58);
            }
        }       
        
        // prevScore is taken at the start of the frame, so the sound plays only on the frame the
        // score first reaches targetScore.
        if ((prevScore < targetScore) && (targetScore <= (score))) {
            playSound(58);
                
            try {
                Thread.sleep(500);
            } catch(Exception e) {}
        }
        
        // Play a sound tier picked from the accumulated bonus count.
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
                        DialogScreen.showDialog();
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
                    DialogScreen.showDialog();
                }
                playSound(13 + soundIndexB++);
            } else {
                if (soundIndexC > 2) {
                    soundIndexC = 0;
                }
                if (isSoundPlaying(16)) {
                    DialogScreen.showDialog();
                }
                playSound(16 + soundIndexC++);
            }
                    
            // Both counters are cleared only on a frame in which the board has settled.
            scoreBonus = 0;
            resetCounter = 0;
        }
    }
}
