/**
 * Extending Game lets these static helpers use its fields and methods without qualification.
 */
public final class GameUtil extends Game {

    static void placeDigitSprites(int digit, int x, int y, int count, int frame) {
        // The code below dereferences digitSprites, so initParticles is called first when it is
        // still null.
        if (digitSprites == null) {
            initParticles();
        }
        // frame becomes the sprites' depth, and negative values are clamped to 0.
        if (frame < 0) {
            frame = 0;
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
            int q;
            if ((q = digit % divisor / (divisor / 10)) != 0) {
                Game.digitBuffer[i] = q;
                digits++;
            } else if (digits > 0) {
                Game.digitBuffer[i] = q;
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
                if (digitSprites[start + idx] != null && !digitSprites[start + idx].isHidden()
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
        int w = 0;
        if (slot != -1) {
            int p;
            if (digits % 2 == 0) {
                if (digits == 2) {
                    w = digitSprites[slot].animation.getFrameSize(Game.digitBuffer[0], 0, null, 0, -1)[0];
                } else if (digits == 4) {
                    p = digitSprites[slot].animation.getFrameSize(Game.digitBuffer[0], 0, null, 0, -1)[0];
                    w = p + digitSprites[slot].animation.getFrameSize(Game.digitBuffer[1], 0, null, 0, -1)[0];
                }
            } else if (digits == 3) {
                p = digitSprites[slot].animation.getFrameSize(Game.digitBuffer[0], 0, null, 0, -1)[0];
                w = p + (digitSprites[slot].animation.getFrameSize(Game.digitBuffer[1], 0, null, 0, -1)[0] / 2);
            } else if (digits == 5) {
                p = digitSprites[slot].animation.getFrameSize(Game.digitBuffer[0], 0, null, 0, -1)[0];
                p += digitSprites[slot].animation.getFrameSize(Game.digitBuffer[1], 0, null, 0, -1)[0];
                w = p + (digitSprites[slot].animation.getFrameSize(Game.digitBuffer[2], 0, null, 0, -1)[0] / 2);
                // keep the number away from the screen edges
                if (Math.abs(x + w - screenWidth()) < 10) {
                    // Increasing w moves the number left, away from the right edge. Decreasing it
                    // moves the number right.
                    w += 10;
                } else if (Math.abs(x - w) < 10) {
                    w -= 10;
                }
            }
            int ox = 0;
            int target = slot;
            // The loop covers only the significant digits at the end of the buffer and places them
            // left to right. Each one advances by its own frame width and takes its size from the
            // slot's animation. Every digit is shifted left by w and lowered by half the animation
            // height.
            for (i = Game.digitBuffer.length - digits; i < Game.digitBuffer.length; i++) {
                int[] ext = digitSprites[slot].animation.getFrameSize(Game.digitBuffer[i], 0, null, 0, -1);
                int half = digitSprites[slot].animation.getHeight() / 2;
                digitSprites[target].depth = frame;
                digitSprites[target].setFrame(Game.digitBuffer[i], 1);
                Sprite sp;
                (sp = digitSprites[target]).x = x + ox - w;
                sp.y = y + half;
                ox += ext[0];
                // count becomes the slot's timer, and the slot stays reserved while the timer is
                // above zero.
                Game.digitTimers[target] = count;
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
        for (int col = 10; col < 20; col++) {
            for (int row = 0; row < 8; row++) {
                if (board[row][col] != null && board[row][col].hasFlag(4)) {
                    board[row][col].tileType = randomTileType(-1);
                    if (board[row][col].hasFlag(512)) {
                        board[row][col].setAnimation(specialAnimations[17], 0);
                    } else if (board[row][col].hasFlag(65536)) {
                        board[row][col].setAnimation(specialAnimations[29], 0);
                    } else {
                        board[row][col].setTileFrame(board[row][col].tileType, 0, true);
                        board[row][col].refreshSprite();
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
        for (int col = 10; col < 20; col++) {
            for (int row = 0; row < 8; row++) {
                if (board[row][col] != null && board[row][col].hasFlag(4)) {
                    found = true;
                    while (found) {
                        int k = getObjectId(row, col);
                        if (!(found = hasLineOfThree(row, col))) {
                            continue;
                        }
                        board[row][col].tileType = randomTileType(k);
                        if (board[row][col].hasFlag(512)) {
                            board[row][col].setAnimation(specialAnimations[17], 0);
                        } else {
                            board[row][col].setTileFrame(board[row][col].tileType, 0, true);
                            board[row][col].refreshSprite();
                        }
                    }
                }
            }
        }
    }

    private static boolean tryBuildAt(int row, int col) {
        // Rows 0 to 7 and columns 10 to 19 are the same cell range advanceUnits walks. Anything
        // outside it, or an empty cell, is rejected.
        if (row >= 0 && row < 8 && col >= 10 && col < 20) {
            if (board[row][col] == null) {
                return false;
            }
            if (board[row][col].lockTicks > 0) {
                return false;
            }
            if (board[row][col].hasFlag(8)) {
                return false;
            }
            if (board[row][col].hasFlag(1)) {
                return false;
            }
            if (board[row][col].hasFlag(4096)) {
                return false;
            }
            if (board[row][col].state == 15) {
                return false;
            }
            if (board[row][col].state == 17) {
                return false;
            }
            if (board[row][col].state == 10) {
                return false;
            }
            board[row][col].fallOffset = 0;
            board[row][col].startEffect(38);
            board[row][col].effectStep = 1;
            board[row][col].state = 1;
            // lockTicks of 3 makes further calls on this cell return false until the lock runs
            // out. A build starts at most once per cell per lock period.
            board[row][col].lockTicks = 3;
            board[row][col].activate();
            board[row][col].effectTimer = 5;
            return true;
        }
        return false;
    }

    static void finishRound(boolean victory) {
        scheduleSwitch(7, false, true);
        clearEffects();
        resultTimer = 0;
        // The key lock is cleared before updateControls runs, because a lost round sets
        // keyLockMask and keysLocked again there. Swapping the order would leave the keys unlocked
        // after a loss.
        keyLockMask = 0;
        keysLocked = false;
        actionPending = false;
        roundOver = true;

        // Winning needs both isRoundWon and the target score. A won round below targetScore is
        // handled as a loss for records, controls and banners.
        boolean granted = isRoundWon() && score >= targetScore;
        updateControls(granted);

        DialogScreen.dismiss();
        stopSoundIfPlaying(58);
        if (!isScreenReady(22)) {
            needsRedraw = true;
        }
        if (granted) {
            int levelIndex = firstIndexOf(currentEpisode) + currentLevel;
            if (stars > bestStars[levelIndex]) {
                bestStars[levelIndex] = stars;
                saveRecords();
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
                if (levelIndex == unlockedLevels - 1) {
                    unlockedLevels++;
                    unlockedStages++;
                    unlockedSlots++;
                    unlockSeen = false;
                }
                if (endlessMode && endlessAvailable) {
                    advanceEndless();
                }
            } else if (!statsDisabled) {
                // episodeRanges holds two entries per episode, and the first is the episode's
                // starting level. Each level in the episode steps the layout column by 4. For
                // example, a start of 5 and currentLevel 7 give column 19 + (2 << 2) = 27.
                statCounters[getLayoutValue(53 + currentEpisode, 0,
                        19 + ((currentLevel - episodeRanges[currentEpisode << 1]) << 2))]++;
            }

            showResult(1, false, true);
        } else {
            showResult(2, false, true);
        }
        // Runs after both outcomes, after the record fields above have been updated.
        saveFullHeader();

        if (granted) {
            resultBanner.playSequence(1, -1);
            short bannerX = getLayoutValue(22, 13, 2);
            short bannerY = getLayoutValue(22, 13, 3);
            Sprite banner;
            (banner = resultBanner).x = bannerX;
            banner.y = bannerY;
        } else {
            resultBanner.playSequence(2, -1);
            short bannerX = getLayoutValue(22, 87, 2);
            short bannerY = getLayoutValue(22, 87, 3);
            Sprite banner;
            (banner = resultBanner).x = bannerX;
            banner.y = bannerY;
        }
        roundsPlayed++;
        if (checkKeyAction(2)) {
            bonusBanner.setAnimationSet(bannerAnimations[13]);
            bonusBanner.playSequence(428, -1);
        }
        if (bonusBanner != null) {
            short bannerX;
            short bannerY;
            if (endlessMode) {
                bannerX = getLayoutValue(22, 205, 2);
                bannerY = getLayoutValue(22, 205, 3);
            } else {
                bannerX = getLayoutValue(22, 204, 2);
                bannerY = getLayoutValue(22, 204, 3);
            }
            Sprite banner;
            (banner = bonusBanner).x = bannerX;
            banner.y = bannerY;
        }
    }

    private static void updateControls(boolean granted) {
        // Flags and texts on screen 22 are cleared first, so nothing from the previous result
        // carries over. Win and loss then set the same elements to opposite values.
        clearScreenFlags(22);
        clearScreenTexts(22);
        if (granted) {
            setElementFlag(22, 199, 18, 0);
            setElementFlag(22, 199, 8, 1);
            setElementFlag(22, 68, 18, 0);
            setElementFlag(22, 68, 9, 1);
            setElementFlag(22, 35, 18, 0);
            setElementFlag(22, 35, 9, 1);
            setElementFlag(22, 113, 18, 1);
            setElementFlag(22, 113, 9, 0);
            setElementFlag(22, 109, 18, 1);
            setElementFlag(22, 109, 9, 0);
            setElementFlag(22, 117, 18, 1);
        } else {
            keyLockMask = 0xffff;
            keysLocked = true;
            setElementFlag(22, 199, 18, 1);
            setElementFlag(22, 199, 8, 0);
            setElementFlag(22, 68, 18, 1);
            setElementFlag(22, 68, 9, 0);
            setElementFlag(22, 35, 18, 1);
            setElementFlag(22, 35, 9, 0);
            setElementFlag(22, 72, 18, 1);
            setElementFlag(22, 113, 18, 0);
            setElementFlag(22, 113, 9, 1);
            setElementFlag(22, 109, 18, 0);
            setElementFlag(22, 109, 9, 1);
            setElementFlag(22, 117, 18, 0);
        }
    }

    private static void updateTierIcons(boolean passLevel) {
        if (endlessMode) {
            if (passLevel) {
                Game.showElement(22, 23);
                Game.showElement(22, 27);
            } else {
                Game.showElement(22, 26);
            }
        } else {
            // Tier thresholds are 1200, 1700 and 2200, and a tier also needs stars > i. Element 17
            // + i is always shown on a pass, and element 20 + i is added only when the tier is
            // reached.
            for (int i = 0; i < 3; i++) {
                if (passLevel) {
                    boolean reached = totalPoints > 1200 + (500 * i);
                    // A tier counts as new only when this round's points carried the total across
                    // its threshold. Its sound therefore plays once, not on every later result.
                    // For example, with threshold 1700, total 1750 and gain 100, the previous
                    // total was 1650, so sound 38 plays.
                    boolean newTier = totalPoints > 1200 + (500 * i) && totalPoints - pointsGained <= 1200 + (500 * i);
                    if (stars > i && reached) {
                        Game.showElement(22, i + 17);
                        if (newTier) {
                            if (i == 0) {
                                Game.playSound(37);
                            } else if (i == 1) {
                                Game.playSound(38);
                            } else if (i == 2) {
                                Game.playSound(39);
                            }
                        }
                        Game.showElement(22, i + 20);
                    } else if (stars <= i || !reached) {
                        Game.showElement(22, i + 17);
                    }
                } else {
                    Game.showElement(22, 90 + i);
                }
            }
        }
    }

    private static void showStatusMessage() {
        boolean done = false;
        if (outOfMoves) {
            if (movesLeft > 0) {
                Game.showElement(19, 180);
                Game.setElementFlag(19, 183, 13, 0);
                Game.setElementText(Game.getText(108), 19, 183);
            } else {
                Game.showElement(19, 181);
                Game.setElementFlag(19, 182, 13, 0);
                Game.setElementText(Game.getText(108), 19, 182);
            }
            done = true;
        } else {
            for (int i = 0; i < 3 && !done; i++) {
                // Each goal is a triple: type, target, progress. The loop stops at the first goal
                // of type 0 or above, so at most one goal line is shown. Type 0 shows the singular
                // text when the target is 1. A positive type is complete only when every
                // positive-type goal has reached its target.
                if (goals[i * 3] == 0) {
                    if (goals[i * 3 + 2] == goals[i * 3 + 1]) {
                        Game.showElement(19, 181);
                        if (goals[i * 3 + 1] == 1) {
                            Game.setElementText(Game.getText(109), 19, 182);
                        } else {
                            Game.setElementText(Game.replaceToken(Game.getText(110), "" + goals[i * 3 + 1]), 19, 182);
                        }
                    } else {
                        Game.showElement(19, 180);
                        if (goals[i * 3 + 1] == 1) {
                            Game.setElementText(Game.getText(109), 19, 183);
                        } else {
                            Game.setElementText(Game.replaceToken(Game.getText(110), "" + goals[i * 3 + 1]), 19, 183);
                        }
                    }
                    done = true;
                } else if (goals[i * 3] > 0) {
                    boolean done1 = true;
                    for (int j = 0; j < 3; j++) {
                        if (goals[j * 3] > 0 && goals[j * 3 + 2] < goals[j * 3 + 1]) {
                            done1 = false;
                        }
                    }
                    if (done1) {
                        Game.showElement(19, 181);
                        Game.setElementTextId(111, 19, 182);
                    } else {
                        Game.showElement(19, 180);
                        Game.setElementTextId(111, 19, 183);
                    }
                    done = true;
                }
            }
        }

        if (bonusShown) {
            done = true;
            Game.showElement(19, 184);
            Game.showElement(19, 186);
            Game.setElementText(Game.replaceToken(Game.getText(565), "" + formatTime(bonusTime)), 19, 185);
        }

        // The score line uses a different element pair when a goal, move or bonus line is also
        // shown.
        if (done) {
            if (score >= targetScore) {
                Game.showElement(19, 173);
                Game.setElementText(Game.replaceToken(Game.getText(107), "" + targetScore), 19, 174);
            } else {
                Game.showElement(19, 172);
                Game.setElementText(Game.replaceToken(Game.getText(107), "" + targetScore), 19, 175);
            }
        } else {
            if (score >= targetScore) {
                Game.showElement(19, 177);
                Game.setElementText(Game.replaceToken(Game.getText(107), "" + targetScore), 19, 178);
            } else {
                Game.showElement(19, 176);
                Game.setElementText(Game.replaceToken(Game.getText(107), "" + targetScore), 19, 179);
            }
        }
    }

    private static void showTurnMessage(boolean granted) {
        boolean done = false;
        if (granted) {
            if (outOfMoves) {
                Game.showElement(22, 61);
                Game.setElementText(Game.getText(108), 22, 62);
                done = true;
            } else {
                for (int i = 0; i < 3 && !done; i++) {
                    // Type -1 marks an unused goal slot, and it is skipped.
                    if (goals[i * 3] != -1) {
                        if (goals[i * 3] == 0) {
                            Game.showElement(22, 61);
                            if (goals[i * 3 + 1] > 1) {
                                Game.setElementText(Game.replaceToken(Game.getText(110), "" + goals[i * 3 + 1]), 22, 62);
                            } else {
                                Game.setElementText(Game.replaceToken(Game.getText(109), "" + goals[i * 3 + 1]), 22, 62);
                            }
                            done = true;
                        } else if (goals[i * 3] > 0) {
                            Game.showElement(22, 61);
                            Game.setElementTextId(111, 22, 62);
                            done = true;
                        }
                    }
                }
            }

            if (bonusShown) {
                done = true;
                Game.showElement(22, 64);
                Game.showElement(22, 66);
                Game.setElementText(Game.replaceToken(Game.getText(565), "" + formatTime(bonusTime)), 22, 65);
            }

            if (done) {
                Game.showElement(22, 53);
                Game.setElementText(Game.replaceToken(Game.getText(107), "" + targetScore), 22, 54);
            } else {
                Game.showElement(22, 57);
                Game.setElementText(Game.replaceToken(Game.getText(107), "" + targetScore), 22, 58);
            }
        } else {
            if (outOfMoves) {
                if (movesLeft > 0) {
                    Game.showElement(22, 101);
                    Game.setElementFlag(22, 104, 13, 0);
                    Game.setElementText(Game.getText(108), 22, 104);
                } else {
                    Game.showElement(22, 102);
                    Game.setElementFlag(22, 103, 13, 0);
                    Game.setElementText(Game.getText(108), 22, 103);
                }
                done = true;
            } else {
                for (int i = 0; i < 3 && !done; i++) {
                    if (goals[i * 3] == 0) {
                        if (goalProgress == goals[i * 3 + 1]) {
                            Game.showElement(22, 102);
                            Game.setElementText(Game.replaceToken(Game.getText(110), "" + goals[i * 3 + 1]), 22, 103);
                        } else {
                            Game.showElement(22, 101);
                            Game.setElementText(Game.replaceToken(Game.getText(110), "" + goals[i * 3 + 1]), 22, 104);
                        }
                        done = true;
                    } else if (goals[i * 3] > 0) {
                        boolean done1 = true;
                        for (int j = 0; j < 3; j++) {
                            if (goals[j * 3] > 0 && goals[j * 3 + 2] < goals[j * 3 + 1]) {
                                done1 = false;
                            }
                        }
                        if (done1) {
                            Game.showElement(22, 102);
                            Game.setElementTextId(111, 22, 103);
                        } else {
                            Game.showElement(22, 101);
                            Game.setElementTextId(111, 22, 104);
                        }
                        done = true;
                    }
                }
            }

            if (bonusShown) {
                done = true;
                Game.showElement(22, 105);
                Game.showElement(22, 107);
                Game.setElementText(Game.replaceToken(Game.getText(565), "" + formatTime(bonusTime)), 22, 106);
            }

            if (done) {
                if (score >= targetScore) {
                    Game.setElementFlag(22, 95, 13, 1);
                    Game.showElement(22, 94);
                    Game.setElementText(Game.replaceToken(Game.getText(107), "" + targetScore), 22, 95);
                } else {
                    Game.setElementFlag(22, 96, 13, 1);
                    Game.showElement(22, 93);
                    Game.setElementText(Game.replaceToken(Game.getText(107), "" + targetScore), 22, 96);
                }
            } else if (score >= targetScore) {
                Game.showElement(22, 98);
                Game.setElementText(Game.replaceToken(Game.getText(107), "" + targetScore), 22, 99);
            } else {
                Game.showElement(22, 97);
                Game.setElementText(Game.replaceToken(Game.getText(107), "" + targetScore), 22, 100);
            }
        }
    }

    private static void resetBoardState() {
        // Raises resultTimer to at least 1501 and never lowers it.
        if (resultTimer < 1501) {
            resultTimer = 1501;
        }
        keyLockMask = 0xffff;
        keysLocked = true;
        setElementFlag(22, 68, 18, 0);
        setElementFlag(22, 35, 18, 0);
        setElementFlag(22, 199, 18, 1);
        setElementFlag(22, 199, 8, 0);
        stopSoundIfPlaying(71);
        // Sounds 37 to 39 are the tier sounds started by updateTierIcons.
        stopSoundIfPlaying(37);
        stopSoundIfPlaying(38);
        stopSoundIfPlaying(39);
        clearEffects();
    }

}
