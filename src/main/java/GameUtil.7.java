public final class GameUtil extends Game {
    // Takes the next free unit after the cursor and prepares it for the given kind.
    private static GameUnit allocateSprite(int kind) {

        for (int i = 1; i < units.length; i++) {

            // Starts one slot after the cursor and wraps modulo 200. The cursor's own slot is
            // checked last, never first, because i starts at 1.
            int idx = (unitCursor + i) % 200;

            // phase -1 marks a free slot. Reset and phase 0 happen before setState so the new kind
            // is applied to a cleared unit.
            if (units[idx].phase == -1) {

                unitCursor = idx;
                units[unitCursor].reset();
                units[unitCursor].phase = 0;

                // If setState leaves unitKind at -1, the slot is freed again (phase -1) and null
                // is returned. The cursor still stays on that slot.
                units[unitCursor].setState(kind);

                if (units[unitCursor].unitKind == -1) {
                    units[unitCursor].phase = -1;
                    return null;
                }

                return units[unitCursor];
            }
        }

        return null;
    }

    private static int getTile(int col, int row) {
        // The cell comes from cursorCol and cursorRow. col and row only index inside that cell's
        // tile grid.
        int cells = firstIndexOf(cursorCol) + cursorRow;

        byte width = tileWidth[cells];
        byte height = tileHeight[cells];

        // Any coordinate outside the cell's width or height returns 34 instead of reading
        // tileData.
        if (col >= width || row >= height) return 34;

        // Masks the signed byte to 0..255, so byte -1 reads as 255.
        return tileData[cells][col + row * width] & 255;
    }

    private static void drawTimer(boolean z) {
        if (!clockRunning) {
            return;
        }
        if (!z) {
            short top = readLayout(19, 70, 3);
            if (!z && isPlayerTurn && (faceAnim != -1 || panelOffset >= -panelHeight)) {
                pauseGame();
            }
            if (isTimed) {
                // Bit 256 of the clock toggles every 256 ms. Below 10000 ms left, or below 5
                // lives, the number alternates between styles 3 and 4.
                if (timeLeft < 10000 && (System.currentTimeMillis() & 256) != 0) {
                    drawText(timeLeft / 1000 + "", 19, 4);
                } else {
                    drawText(timeLeft / 1000 + "", 19, 3);
                }
            } else {
                // Negative lives are stored back as 0 before display.
                if (lives < 0) {
                    lives = 0;
                }
                if (lives < 5 && (System.currentTimeMillis() & 256) != 0) {
                    drawText(lives + "", 19, 4);
                } else {
                    drawText(lives + "", 19, 3);
                }
            }
            drawCounters(top);
            if (score >= goalA) {
                drawImage(getFrame(score), 19, 64, 0, 0);
                return;
            }
            drawImage(getFrame(score), 19, 67, 0, 0);
        }
    }

    private static void drawCounters(int i) {
        if (bonusMode) {

            if (bonusCount <= 0) {

                if (isPlayerTurn) {

                    drawSprite(19, 133, false, 0, -i);

                } else {

                    drawSprite(19, 134, false, 0, -i);

                }

            } else if (isPlayerTurn) {

                drawStringSprite(
                        bonusCount + "",
                        19,
                        130,
                        0,
                        -i
                );

            } else if (bonusMode) {

                drawStringSprite(
                        bonusCount + "",
                        19,
                        131,
                        0,
                        -i
                );

            } else {

                drawStringSprite(
                        bonusCount + "",
                        19,
                        132,
                        0,
                        -i
                );

            }

            if (hudSprites[0].image != null) {
                short spriteX = readLayout(19, 137, 2);
                int spriteY = readLayout(19, 136, 3) - i;
                // hudSprites[0] is repositioned only when it is not the player's turn. On the
                // player's turn it is drawn at its existing position.
                if (!isPlayerTurn && bonusMode) {
                    Sprite sprite = hudSprites[0];
                    sprite.x = spriteX;
                    sprite.y = spriteY;
                }
                drawHudSprite(hudSprites[0]);
            }

        } else {

            for (int k = 0; k < 3; k++) {

                // Each slot uses three entries: [k*3] is -1 when unused, and [k*3+1] and [k*3+2]
                // are compared. When they are equal, the done sprite 133+k is shown. Otherwise the
                // difference is drawn with 130+k, for example 5 - 2 shows "3".
                if (slotCounts[k * 3] != -1) {

                    boolean vanished = false;

                    if (slotCounts[k * 3 + 2] == slotCounts[k * 3 + 1]) {

                        drawSprite(19, k + 133, false, 0, -i);

                    } else {

                        vanished = true;

                    }

                    if (vanished) {

                        drawStringSprite(
                                (slotCounts[k * 3 + 1] - slotCounts[k * 3 + 2]) + "",
                                19,
                                k + 130,
                                0,
                                -i
                        );

                    }
                }
            }
        }
        boolean z2 = false;
        int k = 0;
        // z2 becomes true if any of the three slots is in use (first entry above -1).
        while (true) {
            if (k >= 3) {
                break;
            } else if (slotCounts[k * 3] > -1) {
                z2 = true;
                break;
            } else {
                k++;
            }
        }
        if (!z2 && !bonusMode) {
            if (score >= goalA) {
                drawSprite(19, 159, false, 0, -i);
            } else {
                drawSprite(19, 158, false, 0, -i);
            }
        } else if (score >= goalA) {
            if (isPlayerTurn) {
                drawSprite(19, 141, false, 0, -i);
            } else {
                drawSprite(19, 159, false, 0, -i);
            }
        } else if (isPlayerTurn) {
            drawSprite(19, 140, false, 0, -i);
        } else {
            drawSprite(19, 158, false, 0, -i);
        }
    }

    static boolean tryBeginAction(int key, int cooldown) {
        // A repeat of the held key is refused while its timer runs. Keys 243 and 508 clear the
        // lock and the timer first, so they always start.
        if (key == keyHeld && keyTimer > 0)
            return false;

        if (key == 243 || key == 508) {
            keyLock = false;
            keyTimer = 0;
        }

        if (keyTimer <= 0) {

            keyHeld = key;
            lastKey = key;
            keyTimer = cooldown;

            if (key == 243 || key == 508) {
                // For keys 243 and 508 the anchor is set to the negated HUD x at the moment the
                // action starts.
                keyAnchor = -getHudX();
            }

            return true;
        }

        return false;
    }

    private static void drawLevelEntry(int index) {
        int required = 0;

        // Index 0..2 selects goalA..goalC. Any other index leaves required at 0, which every
        // non-negative score meets.
        switch (index) {

            case 0:
                required = goalA;
                break;

            case 1:
                required = goalB;
                break;

            case 2:
                required = goalC;
                break;
        }

        if (score >= required) {

            // Copies the positions from layout entries 30+index and 33+index into fields 10 and 11
            // of item 21+index.
            short x = units2[19][index + 30][1];
            short y = units2[19][index + 33][1];

            setField(19, index + 21, 10, x);
            setField(19, index + 21, 11, y);
        }
    }

    private static void drawSlotValues(int i, int v) {
        // Slot i writes v into items 40+4i to 43+4i, for example slot 1 into 44..47. Fields 16 and
        // 15 alternate.
        switch (i) {
            case 0:
                setField(19, 42, 16, v);
                setField(19, 43, 15, v);
                setField(19, 40, 16, v);
                setField(19, 41, 15, v);
                break;

            case 1:
                setField(19, 46, 16, v);
                setField(19, 47, 15, v);
                setField(19, 44, 16, v);
                setField(19, 45, 15, v);
                break;

            case 2:
                setField(19, 50, 16, v);
                setField(19, 51, 15, v);
                setField(19, 48, 16, v);
                setField(19, 49, 15, v);
                break;
        }
    }

    private static void drawLevelEntries() {
        if (nightMode) {
            if (score >= goalA) {
                setField(19, 21, 10, readLayout(19, 37, 1));
                setField(19, 21, 11, readLayout(19, 38, 1));
            }
            return;
        }
        drawLevelEntry(0);
        drawLevelEntry(1);
        drawLevelEntry(2);
    }

    private static void drawPanel() {
        if (hudStage >= 7) {
            return;
        }
        short spriteX = readLayout(19, 18, 2);
        short spriteX2 = readLayout(19, 18, 6);
        // Bar position is x + width*score/goalC, so goalC must be non-zero. For example, x 10,
        // width 100, goalC 2000 and score 500 give 35.
        int j = spriteX + ((spriteX2 * score) / goalC);
        int i2 = getHudY();
        drawImage(canvas, 0, 0, j, i2);
        hideItem(19, 17);
        int i3 = getHudX();
        int i4 = getHudY();
        drawImage(canvas, 0, 0, i3, i4);
        int j2 = spriteX + ((spriteX2 * score) / goalC);
        // The marker is clamped to the bar end once score passes goalC.
        if (score > goalC) {
            j2 = spriteX + spriteX2;
        }
        drawSprite(19, 20, false, j2, 0);
        if (nightMode) {
            showItem(19, 21);
            if (goalIndex == 0) {
                if (score >= goalA) {
                    hideItem(19, 50);
                    drawText(goalA + "", 19, 51);
                } else {
                    hideItem(19, 48);
                    drawText(goalA + "", 19, 49);
                }
            }
        } else {
            setItemPos(19, 21, 0, 0);
            setItemPos(19, 22, 0, 0);
            setItemPos(19, 23, 0, 0);
            // Any non-zero hintMode hides the goal text and sets goalIndex to -1.
            if (hintMode != 0) {
                goalIndex = -1;
            } else if (goalIndex == 0) {
                if (score >= goalA) {
                    hideItem(19, 42);
                    drawText(goalA + "", 19, 43);
                } else {
                    hideItem(19, 40);
                    drawText(goalA + "", 19, 41);
                }
            } else if (goalIndex == 1) {
                if (score >= goalB) {
                    hideItem(19, 46);
                    drawText(goalB + "", 19, 47);
                } else {
                    hideItem(19, 44);
                    drawText(goalB + "", 19, 45);
                }
            } else if (goalIndex == 2) {
                if (score >= goalC) {
                    hideItem(19, 50);
                    drawText(goalC + "", 19, 51);
                } else {
                    hideItem(19, 48);
                    drawText(goalC + "", 19, 49);
                }
            }
        }
        int i5 = getHudX();
        int i6 = getHudY();
        drawImage(canvas, 0, 0, i5, i6);
    }

    static void updateGame2() {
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
        boolean z = isRoundFinished() && score >= goalA;
        int i2 = getLayoutMode(22);
        if (getCurrentScreen() == 19 && !paused) {
            if (z) {
                i2 = 33;
            } else {
                i2 = 0;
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
        if (cooldown <= 0 && cooldown + frameDelta > 0 && z) {
            flagFinal = true;
            if (checkKeyAction(3)) {
                rewardAnimating = true;
                startTimer(80);
                rewardProgress = 0;
            }
        }
        // Edge test: energy was below 65535 before this tick's gain and is at or above it now.
        if (checkKeyAction(2) && cooldown <= 0 && energy >= 65535 && energy - (43 * frameDelta) < 65535 && z) {
            rewardAnimating = true;
            startTimer(80);
            rewardProgress = 0;
        }
        laneClock += frameDelta;
        boolean z1 = z;
        if (laneTimers == null) {
            laneTimers = new int[3];
        }
        for (int i3 = 0; i3 < 3; i3++) {
            int[] iArr = laneTimers;
            iArr[i3] = iArr[i3] - frameDelta;
            if (laneTimers[i3] < 0) {
                laneTimers[i3] = 0;
            }
        }
        for (int i4 = 0; i4 < 3; i4++) {
            if (z1) {
                // Lanes start one after another, lane i at laneClock > 1200 + 500*i (1200, 1700,
                // 2200). z3 is true only on the tick the clock crosses that mark, so the 200 timer
                // is armed once.
                boolean z2 = laneClock > 1200 + (i4 * 500);
                boolean z3 = laneClock > 1200 + (i4 * 500) && laneClock - frameDelta <= (i4 * 500) + 1200;
                if (laneCount > i4 && z2) {
                    if (z3) {
                        laneTimers[i4] = 200;
                    }
                    if (laneTimers[i4] < 0) {
                        continue;
                    } else {
                        int availPixels = laneSpan;
                        int availPixels2 = laneSpan;
                        int i5 = 0;
                        if (75 < laneTimers[i4]) {
                            // Lane offset curve over the 200-tick timer: 0 at t=0, up to 5 at
                            // t=25, down to -10 at t=75, then rising linearly from -10 toward
                            // laneSpan. laneSpan must not be 75 or this divides by zero.
                            i5 = (((availPixels2 - ((int) -10)) * (laneTimers[i4] - 75)) / (availPixels - 75)) - 10;
                        } else if (25 < laneTimers[i4] && laneTimers[i4] <= 75) {
                            // Middle segment: t=75 gives 50*-15/50+5 = -10, and t=26 gives 5 - 0 =
                            // 5, so it joins both neighbouring segments.
                            i5 = ((laneTimers[i4] - 25) * ((int) -15)) / 50 + 5;
                        } else if (0 <= laneTimers[i4] && laneTimers[i4] <= 25) {
                            i5 = (5 * laneTimers[i4]) / 25;
                        }
                        int i6 = 0;
                        if (i4 == 0) {
                            // Lane 0 moves left and lane 2 moves right by 1.5 times the offset,
                            // for example 10 becomes -15 or 15. Lane 1 keeps its x.
                            i6 = (i5 * -300) / 200;
                        } else if (i4 == 2) {
                            i6 = (i5 * 300) / 200;
                        }
                        int spriteX2 = i6 + getSpritex(22, i4 + 20, 2);
                        int availPixels3 = laneSpan;
                        int availPixels4 = laneSpan;
                        int i7 = 0;
                        if (75 < laneTimers[i4]) {
                            i7 = (((availPixels4 - ((int) -10)) * (laneTimers[i4] - 75)) / (availPixels3 - 75)) - 10;
                        } else if (25 < laneTimers[i4] && laneTimers[i4] <= 75) {
                            i7 = ((laneTimers[i4] - 25) * ((int) -15)) / 50 + 5;
                        } else if (0 <= laneTimers[i4] && laneTimers[i4] <= 25) {
                            i7 = (5 * laneTimers[i4]) / 25;
                        }
                        // Every lane moves vertically by -1.5 times the offset, whatever its
                        // index.
                        int spriteX3 = ((i7 * -300) / 200) + getSpritex(22, i4 + 20, 3);
                        setField(22, i4 + 20, 2, spriteX2);
                        setField(22, i4 + 20, 3, spriteX3);
                    }
                    // Resets the lane once less than one frame of its timer is left.
                    if (laneTimers[i4] > 0 && laneTimers[i4] - frameDelta < 0) {
                        resetLane(22, i4 + 20);
                    }
                }
            }
        }
        if (rewardAnimating && auState == 0) {
            if (checkKeyAction(3)) {
                short spriteX4 = readLayout(22, 204, 2);
                short spriteX5 = readLayout(22, 204, 3);
                short spriteX6 = readLayout(22, 203, 2);
                short spriteX7 = readLayout(22, 203, 3);
                int interpolate = interpolate(spriteX4, spriteX6, rewardProgress);
                int interpolate2 = interpolate(spriteX5, spriteX7, rewardProgress);
                cursorSprite.x = interpolate;
                cursorSprite.y = interpolate2;
                spawnEntity(interpolate + spawnEntityX(-17, 18), interpolate2, 13, 299, 0, 10000, 1, 0, 2);
                // Progress runs from 0 to 65535 as the interpolation fraction. With frameDelta 16
                // it adds 1120 per tick, so it finishes in about 59 ticks.
                rewardProgress += frameDelta * 70;
                if (rewardProgress > 65535) {
                    rewardProgress = 65535;
                    rewardAnimating = false;
                    spawnEntity(spriteX6, spriteX7, 14, 10, 0, 10000, 1, 0, 2);
                    if (!cheatMode) {
                        enterScreen(1);
                    }
                    rewardDone = true;
                }
            } else if (checkKeyAction(2)) {
                short spriteX8 = readLayout(22, 5, 2);
                short spriteX9 = readLayout(22, 5, 3);
                short spriteX10 = readLayout(22, 6, 2);
                short spriteX11 = readLayout(22, 6, 3);
                int interpolate3 = interpolate(spriteX8, spriteX10, rewardProgress);
                int interpolate4 = interpolate(spriteX9, spriteX11, rewardProgress);
                cursorSprite.x = interpolate3;
                cursorSprite.y = interpolate4;
                spawnEntity(interpolate3 + spawnEntityX(-17, 18), interpolate4, 13, 299, 0, 10000, 1, 0, 2);
                rewardProgress += frameDelta * 70;
                if (rewardProgress > 65535) {
                    rewardProgress = 65535;
                    rewardAnimating = false;
                    spawnEntity(spriteX10, spriteX11, 14, 10, 0, 10000, 1, 0, 2);
                    rewardDone = true;
                    if (!isIap() && !cheatMode) {
                        // The reward path credits laneCount here and sets rewardDone, so the state
                        // 0 and 33 branches below skip their own credit.
                        bonusPoints = clampScore(bonusPoints + laneCount);
                    }
                }
            }
        }
        if (refreshPending) {
            refreshLayout(z);
            refreshPending = false;
        }
        // Runs whenever the side of 65535 that energy is on differs from isFlipped.
        if ((energy >= 65535 && !isFlipped) || (energy < 65535 && isFlipped)) {
            resetBoardState();
            int cells = firstIndexOf(cursorCol) + cursorRow;
            if (isEndCell(cells) && z && !cheatMode) {
                showScene(12, true, true, true, 53, null, null);
                startTimer(40);
            }
        }
        switch (i2) {
            case 0:
                setBusy(false);
                if (z) {
                    facing = 0;
                    int cells3 = firstIndexOf(cursorCol) + cursorRow;
                    if (!isEndCell(cells3) && !nightMode) {
                        // Steps to the next row. It moves to the next column when the new cell is
                        // an end cell, or when grouping wraps at the last column before the next
                        // group and the cell starts a group.
                        cursorRow++;
                        int cells4 = firstIndexOf(cursorCol) + cursorRow;
                        if ((wrapGroups && cursorCol == nextGroup() - 1 && isGroupStart(cells4)) || isEndCell(cells4)) {
                            cursorCol++;
                        }
                    }
                } else {
                    facing = 2;
                }
                savedScreen = currentScreen;
                if (z) {
                    animDelay = 10;
                } else {
                    animDelay = 18;
                }
                DialogScreen.close();
                clearLevel();
                cooldown = -1000;
                rewardAnimating = false;
                // Guarded by rewardDone so laneCount is not added to bonusPoints twice in one
                // round.
                if (!rewardDone) {
                    if (!checkKeyAction(2) && z) {
                        enterScreen(1);
                    }
                    if (!isIap() && currentStage == stageCount - 1) {
                        bonusPoints = clampScore(bonusPoints + laneCount);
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
                if (z) {
                    int cells5 = firstIndexOf(cursorCol) + cursorRow;
                    if (cursorCol == 6 && cursorRow == 17 && !cheatMode) {
                        hasLevelFlag = true;
                    }
                    if (!isEndCell(cells5)) {
                        cursorRow++;
                    }
                    savedScreen = currentScreen;
                    facing = 0;
                    animDelay = 18;
                    clearLevel();
                    cooldown = -1000;
                    rewardAnimating = false;
                    if (!rewardDone) {
                        if (!checkKeyAction(2)) {
                            enterScreen(1);
                        }
                        if (!isIap() && currentStage == stageCount - 1) {
                            bonusPoints = clampScore(bonusPoints + laneCount);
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
                if (stageType != 8) {
                    selectedItem = 0;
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
        int i2 = getLayoutMode(19);
        // On screen 19, state 10 is forced whenever button 248 on screen 23 is not held.
        if (getCurrentScreen() == 19 && !isButtonDown(23, 248)) {
            i2 = 10;
        }
        // The threshold is 10 with four or more stars, otherwise 5. It is used both for lives and
        // for flagged grid values.
        if (stars >= 4) {
            i = 10;
        } else {
            i = 5;
        }
        // alertLevel is only raised here. If the game is untimed and lives are at or above the
        // threshold, the previous level stays.
        if (isTimed) {
            alertLevel = 1;
        } else if (lives < i) {
            alertLevel = 2;
        }
        boolean z = false;
        // Scans rows 10..19 across columns 0..7 (grid[column][row]) for a cell with flag 512 and a
        // value below the threshold. The scan stops at the first match.
        for (int i3 = 10; i3 < 20 && !z; i3++) {
            for (int i4 = 0; i4 < 8 && !z; i4++) {
                if (grid[i4][i3] != null && grid[i4][i3].hasFlag(512) && grid[i4][i3].value < i) {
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
                short spriteX = readLayout(19, 195, 2);
                short spriteX2 = readLayout(19, 195, 3);
                alertSprite.x = spriteX;
                alertSprite.y = spriteX2;
                break;
            case 4:
                alertSprite.setImage(palette[2]);
                alertSprite.setAnimation(9, -1);
                short spriteX3 = readLayout(19, 195, 2);
                short spriteX4 = readLayout(19, 195, 3);
                alertSprite.x = spriteX3;
                alertSprite.y = spriteX4;
                break;
        }
        alertOn = z;
        switch (i2) {
            case 9:
                if (inTutorial) {
                    startTimer(73);
                    if (tutorialDone) {
                        showSceneAt(1, true, true, false, true, 71, 436, 553);
                        return;
                    }
                    // The text id is stars + 22, capped at 30 once stars reach 9.
                    if (!isLocked(j = (stars < 9 ? stars + 22 : 30))) {
                        text(j);
                        storeText(j);
                    } else {
                        j = stars < 9 ? stars + 22 : 30;
                    }
                    if (!isLocked(j)) {
                        text(j);
                        storeText(j);
                        return;
                    }
                    nextLevel();
                    return;
                } else if (consumeKeyAction(-100)) {
                    startTimer(63);
                    isReady = false;
                    scheduleSwitch(2, false, false);
                    // Continue adds 10 or 15 seconds (timeLeft is in milliseconds) and 5 or 10
                    // lives, depending on whether there are four or more stars.
                    int i6 = stars >= 4 ? 10 : 5;
                    int i7 = stars >= 4 ? 15 : 10;
                    timeLeft = clampScore((i7 * 1000) + timeLeft);
                    lives = clampScore(lives + i6);
                    boolean z2 = false;
                    for (int i8 = 10; i8 < 20 && !z2; i8++) {
                        for (int i9 = 0; i9 < 8 && !z2; i9++) {
                            if (grid[i9][i8] != null && grid[i9][i8].hasFlag(512) && grid[i9][i8].value < i6) {
                                z2 = true;
                            }
                        }
                    }
                    if (z2) {
                        advanceGrowth();
                    }
                    gridIndex = 0;
                    continueOffered = false;
                    gameOverShown = false;
                    timerVisible = true;
                    clockRunning = true;
                    countersVisible = true;
                    resumeDelay = 2000;
                    return;
                } else {
                    return;
                }
            case 10:
                startTimer(73);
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

}
