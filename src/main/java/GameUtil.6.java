public final class GameUtil extends Game {

    // Looks in rows 10-19 for a move that completes a line of three; the cells go to matchCells.
    private static boolean findMove() {
        int row;
        boolean found = false;
        for (int i = 0; i < matchCells.length; i++) {
            matchCells[i] = -1;
        }
        for (row = 10; row < 20; row++) {
            for (int col = 0; col < 8; col++) {
                int type;
                if ((type = getObjectId(col, row)) < 0 || !isOccupied(col, row)) {
                    continue;
                }
                matchCells[0] = col;
                matchCells[1] = row;
                if (getObjectId(col + 1, row) == type && isOccupied(col + 1, row)) {
                    matchCells[2] = col + 1;
                    matchCells[3] = row;
                    // The first pass needs two equal, occupied neighbours at col and col+1. The
                    // third cell is taken from around col+2, and only when col+2 is occupied.
                    // Later hits overwrite earlier ones, so the row+1 candidate wins over row-1,
                    // and row-1 wins over col+3.
                    if (isOccupied(col + 2, row)) {
                        if (getObjectId(col + 3, row) == type && isOccupied(col + 3, row)) {
                            matchCells[4] = col + 3;
                            matchCells[5] = row;
                            found = true;
                        }
                        if (getObjectId(col + 2, row-1) == type && isOccupied(col + 2, row - 1)) {
                            matchCells[4] = col + 2;
                            matchCells[5] = row - 1;
                            found = true;
                        }
                        if (getObjectId(col + 2, row+1) == type && isOccupied(col + 2, row + 1)) {
                            matchCells[4] = col + 2;
                            matchCells[5] = row + 1;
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
                            matchCells[4] = col - 2;
                            matchCells[5] = row;
                            found = true;
                        }
                        if (getObjectId(col - 1, row-1) == type && isOccupied(col - 1, row - 1)) {
                            matchCells[4] = col - 1;
                            matchCells[5] = row - 1;
                            found = true;
                        }
                        if (getObjectId(col - 1, row+1) == type && isOccupied(col - 1, row + 1)) {
                            matchCells[4] = col - 1;
                            matchCells[5] = row + 1;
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
                matchCells[2] = col + 2;
                matchCells[3] = row;
                if (isOccupied(col + 1, row)) {
                    if (getObjectId(col + 1, row - 1) == type && isOccupied(col + 1, row - 1)) {
                        matchCells[4] = col + 1;
                        matchCells[5] = row - 1;
                        found = true;
                    }
                    if (getObjectId(col + 1, row + 1) == type && isOccupied(col + 1, row + 1)) {
                        matchCells[4] = col + 1;
                        matchCells[5] = row + 1;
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
        for (row = 10; row < 20; row++) {
            for (int col = 0; col < 8; col++) {
                int type;
                if ((type = getObjectId(col, row)) < 0) {
                    continue;
                }
                matchCells[0] = col;
                matchCells[1] = row;
                if (getObjectId(col, row+1) == type) {
                    matchCells[2] = col;
                    matchCells[3] = row + 1;
                    if (isOccupied(col, row+2)) {
                        if (getObjectId(col, row+3) == type && isOccupied(col, row + 3)) {
                            matchCells[4] = col;
                            matchCells[5] = row + 3;
                            found = true;
                        }
                        if (getObjectId(col-1, row+2) == type && isOccupied(col - 1, row + 2)) {
                            matchCells[4] = col - 1;
                            matchCells[5] = row + 2;
                            found = true;
                        }
                        if (getObjectId(col+1, row+2) == type && isOccupied(col + 1, row + 2)) {
                            matchCells[4] = col + 1;
                            matchCells[5] = row + 2;
                            found = true;
                        }
                    }
                    if (found) {
                        return true;
                    }
                    if (isOccupied(col, row-1)) {
                        if (getObjectId(col, row-2) == type && isOccupied(col, row - 2)) {
                            matchCells[4] = col;
                            matchCells[5] = row - 2;
                            found = true;
                        }
                        if (getObjectId(col-1, row-1) == type && isOccupied(col - 1, row - 1)) {
                            matchCells[4] = col - 1;
                            matchCells[5] = row - 1;
                            found = true;
                        }
                        if (getObjectId(col+1, row-1) == type && isOccupied(col + 1, row - 1)) {
                            matchCells[4] = col + 1;
                            matchCells[5] = row - 1;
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
                matchCells[2] = col;
                matchCells[3] = row + 2;
                if (isOccupied(col, row+1)) {
                    if (getObjectId(col - 1, row+1) == type && isOccupied(col - 1, row + 1)) {
                        matchCells[4] = col - 1;
                        matchCells[5] = row + 1;
                        found = true;
                    }
                    if (getObjectId(col + 1, row+1) == type && isOccupied(col + 1, row + 1)) {
                        matchCells[4] = col + 1;
                        matchCells[5] = row + 1;
                        found = true;
                    }
                    if (found) {
                        return true;
                    }
                }
            }
        }
        // On failure every entry is -1, so callers can test any entry for "no move".
        for (int i = 0; i < matchCells.length; i++) {
            matchCells[i] = -1;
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
        if (grid[col][row] == null || !grid[col][row].hasFlag(16)) {
            return;
        }
        // pendingFlash is raised only in state 10 during a combo. pendingSave is raised for any
        // combo.
        if (comboIndex >= 0 && gameState == 10) {
            pendingFlash = true;
        }
        if (grid[col][row].hasFlag(16)) {
            grid[col][row].strike();
            score += 75;
            // The digits are centred on the cell. row - 10 turns a board row (10..19) into a
            // screen row, so with boardLeft 8 and cellWidth 20, col 2 gives x = 8 + 40 + 10 = 58.
            placeDigitSprites(75, boardLeft + col * cellWidth + (cellWidth >> 1), boardTop + (row - 10) * cellHeight + (cellHeight >> 1), 250, grid[col][row].typeId);
            if (comboIndex >= 0) {
                pendingSave = true;
            }
        }
    }

    private static void clearCell(int col, int row) {
        if (grid[col][row] == null || !grid[col][row].hasFlag(1024)) {
            return;
        }
        if (comboIndex >= 0 && gameState == 10) {
            pendingFlash = true;
        }
        if (grid[col][row].hasFlag(1024)) {
            grid[col][row].strike();
            if (comboIndex >= 0) {
                pendingSave = true;
            }
        }
    }

    /**
     * Indexed [col][row] and allocated on first use.
     */
    private static void clearVisited() {
        if (visited == null) {
            visited = new boolean[8][20];
        }
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 8; col++) {
                visited[col][row] = false;
            }
        }
    }

    /**
     * Coordinates off the 8x20 board are ignored, so callers may pass neighbours of edge cells.
     * Only resting cells are pushed: both offsets zero and neither flag 1 nor flag 16384. Each
     * velocity is clamped to ±maxOffset.
     */
    private static void nudgeCell(int col, int row, int dv, int dh) {
        if (col >= 0 && col < 8) {
            if (row >= 0 && row < 20) {
                if (grid[col][row] != null && !grid[col][row].hasFlag(1) && !grid[col][row].hasFlag(16384) && grid[col][row].vOffset == 0 && grid[col][row].hOffset == 0) {
                    grid[col][row].vVelocity += dv;
                    if (grid[col][row].vVelocity > maxOffset) {
                        grid[col][row].vVelocity = maxOffset;
                    }
                    if (grid[col][row].vVelocity < -maxOffset) {
                        grid[col][row].vVelocity = -maxOffset;
                    }
                    grid[col][row].hVelocity += dh;
                    if (grid[col][row].hVelocity > maxOffset) {
                        grid[col][row].hVelocity = maxOffset;
                    }
                    if (grid[col][row].hVelocity < -maxOffset) {
                        grid[col][row].hVelocity = -maxOffset;
                    }
                }
            }
        }
    }

    static void activateCell(int col, int row) {
        int i;
        int x = boardLeft + col * cellWidth + (cellWidth >> 1);
        int y = boardTop + (row - 10) * cellHeight + (cellWidth >> 1);
        // A cell in phase 5 or carrying flag 32768 is not activated again.
        if (grid[col][row].phase == 5 || grid[col][row].hasFlag(32768)) {
            return;
        }
        switch (grid[col][row].unitKind) {
            case 2:
                hitCounts[0]++;
                flashRow(col, row, true, 0);
                hitCounter(col, row, 0);
                spawnEffect(x, y, 4110, 1, 0, 999999, 0, 0);
                for (i = 0; i < 3; ++i) {
                    // triggers holds groups of three ints: a kind, then a count compared against
                    // hitCounts[1]. Each match plays sound 58 and blocks the calling thread for
                    // 500 ms.
                    if (triggers[i * 3] != 4 || hitCounts[1] != triggers[i * 3 + 1]) continue;
                    playSound(58);
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                }
                break;
            case 3:
                hitCounts[0]++;
                flashColumn(col, row, true, 0);
                hitCounter(col, row, 0);
                spawnEffect(x, y, 4110, 0, 0, 999999, 0, 0);
                for (i = 0; i < 3; ++i) {
                    if (triggers[i * 3] != 4 || hitCounts[1] != triggers[i * 3 + 1]) continue;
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
                y = boardTop + (row - 10) * cellHeight + (cellWidth >> 1);
                // The first activation sets flag 16384, so a second activation takes the else
                // branch and does not count again. Both paths queue flashes on all eight
                // neighbours.
                if (!grid[col][row].hasFlag(16384)) {
                    spawnEffect(x, y, 4109, 0, 0, 999999, 0, 0, 0, 19);
                    hitCounts[1]++;
                    grid[col][row].stage = 1;
                    grid[col][row].phase = 4;
                    grid[col][row].addFlags(16384);
                    grid[col][row].updatePose(true);
                    grid[col][row].timeout = 1000;
                    for (i = 0; i < 3; ++i) {
                        if (triggers[i * 3] != 5 || hitCounts[1] != triggers[i * 3 + 1]) continue;
                        playSound(58);
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    spawnEffect(x, y, 4109, 3, 0, 999999, 0, 0, 0, 19);
                }
                queueFlash(col - 1, row - 1, false, GameUnit.defaultDelay);
                queueFlash(col, row - 1, false, GameUnit.defaultDelay);
                queueFlash(col + 1, row - 1, false, GameUnit.defaultDelay);
                queueFlash(col - 1, row, false, GameUnit.defaultDelay);
                queueFlash(col + 1, row, false, GameUnit.defaultDelay);
                queueFlash(col - 1, row + 1, false, GameUnit.defaultDelay);
                queueFlash(col, row + 1, false, GameUnit.defaultDelay);
                queueFlash(col + 1, row + 1, false, GameUnit.defaultDelay);
                break;
            case 5:
                hitCounts[2]++;
                hitCounter(col, row, 0);
                spawnEffect(x, y, 4115, 16, 0, 999999, 0, GameUnit.cycleTicks);
                removePieceType(nextPieceType(-1));
                for (i = 0; i < 3; ++i) {
                    if (triggers[i * 3] != 9 || hitCounts[1] != triggers[i * 3 + 1]) continue;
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
     * e.g. spacing 50 at distance 3 adds 150.
     */
    private static void flashRow(int col, int row, boolean withSound, int delay) {
        if (withSound) {
            playSound(19);
        }
        clearVisited();
        int c = col + 1;
        while (c < 8) {
            queueFlash(c, row, true, delay + effectSpacing * Math.abs(col - c));
            ++c;
        }
        c = col - 1;
        while (c >= 0) {
            queueFlash(c, row, true, delay + effectSpacing * Math.abs(col - c));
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
        while (r < 20) {
            queueFlash(col, r, true, delay + effectSpacing * Math.abs(row - r));
            ++r;
        }
        r = row - 1;
        while (r >= 10) {
            queueFlash(col, r, true, delay + effectSpacing * Math.abs(row - r));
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
        showScreen(0);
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
        int inGame = screenId == 26 ? 1 : 0;
        int shift = inGame != 0 ? readField(8, 43, 6) / 2 : 0;
        int selected = MenuState.screenMode - 6;
        itemCount = inGame != 0 ? 3 : 4;
        int i = 0;
        while (i < itemCount) {
            if (selected != i) {
                applyDelta(8, 22 + i * 6, false, shift, 0);
                applyDelta(8, 23 + i * 6, false, shift, 0);
                applyDelta(8, 26 + i * 6, false, shift, 0);
            }
            ++i;
        }
        short field25 = readSecondaryField(8, 25, 2);
        short field37 = readSecondaryField(8, 37, 2);
        short field24 = readSecondaryField(8, 24, 2);
        short field36 = readSecondaryField(8, 36, 2);
        writeField(8, 25, 2, field25 + shift);
        writeField(8, 37, 2, field37 + shift);
        writeField(8, 24, 2, field24 + shift);
        writeField(8, 36, 2, field36 + shift);
        if (inGame != 0) {
            writeField(8, 43, 8, 0);
        } else {
            writeField(8, 43, 8, 1);
        }
        applyDelta(8, 21 + selected * 6, false, shift, 0);
        invalidate(8, 25);
        invalidate(8, 37);
        invalidate(8, 43);
        flush(8, 45);
    }

    static void resetGameState2() {
        Sprite sprite;
        closeScreen(20);
        closeScreen(23);
        menuOpen = false;
        redrawNeeded = true;
        resetBoard();
        openScreen(20);
        if (!slotsReady) {
            loadSlots();
        }
        stopAllSounds();
        slideA = 300;
        rangeMax = 300;
        redrawNeeded = true;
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
        (sprite = statusSprite).posX = x;
        sprite.posY = y;
        refreshScreen(20);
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
        setScreen(26);
    }

    static void showHighScores() {
        updateGame();
        setElement(23, 2, 0, 0);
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
        int x = sprite.posX;
        int y = sprite.posY;
        // Clip bounds are inclusive on both edges.
        if (clipEnabled) {
            if (x < clipX || x > clipX + clipW) {
                return;
            }
            if (y < clipY || y > clipY + clipH) {
                return;
            }
        }
        sprite.posX = x;
        sprite.posY = y;
        sprite.render();
        // The entry position is written back after render, so the sprite keeps the position it had
        // before drawing.
        sprite.posX = x;
        sprite.posY = y;
    }

    /**
     * Every call creates and loads all 75 sprites again. Timer -1 lets a particle advance straight
     * away.
     */
    private static void initParticles() {
        if (particleTimers == null) {
            particleTimers = new int[75];
        }
        if (particles == null) {
            particles = new Sprite[75];
        }
        int i = 0;
        while (i < 75) {
            particles[i] = new Sprite();
            particles[i].load(imageData[11]);
            particleTimers[i] = -1;
            ++i;
        }
    }

    static void updateParticles() {
        if (particles == null) {
            initParticles();
        }
        int i = 0;
        while (i < particles.length) {
            // A positive timer delays the particle: it counts down to 0 before advance runs. A
            // timer of 0 or less means the particle advances every frame.
            if (particles[i] != null && particleTimers[i] <= 0) {
                particles[i].advance(frameDelta);
            } else if (particleTimers[i] > 0) {
                particleTimers[i] = particleTimers[i] - frameDelta;
                if (particleTimers[i] < 0) {
                    particleTimers[i] = 0;
                }
            }
            ++i;
        }
    }

    private static void clearParticleTimers() {
        if (particleTimers != null) {
            int i = 0;
            while (i < 75) {
                // Zero lets every particle advance on the next update.
                particleTimers[i] = 0;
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
        // Builds 1000 values from nextRandom(0, 7) and restarts reading at index 0. A seed of 0 or
        // more makes the sequence repeatable.
        randomBytes = new byte[1000];
        if (seed >= 0) {
            setSeed(seed);
        } else {
            setSeed(System.currentTimeMillis());
        }
        int i = 0;
        while (i < randomBytes.length) {
            randomBytes[i] = (byte) nextRandom(0, 7);
            ++i;
        }
        randomIndex = 0;
    }
}
