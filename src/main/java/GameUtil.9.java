public final class GameUtil extends Game {

    /**
     * Slides the side slots in. On the first frame, attribute 2 of 56 and of 79 to 120 is pushed
     * out by slideDistance. Each frame then pulls it back by slideSpeed, which starts at 1 and
     * grows by 20. With slideDistance 100 the offset runs 1, 22, 63, and the next step would reach
     * 124, so the slide ends there.
     */
    private static void updateSideSlots() {
        if (slideOffset == 0) {
            setAttr(19, 56, 2, getDefaultAttr(19, 56, 2) + slideDistance);
            for (int i = 79; i <= 120; i++) {
                setAttr(19, i, 2, getDefaultAttr(19, i, 2) + slideDistance);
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
                setAttr(19, 55, 8, 1);
                setAttr(19, 55, 12, 0);
                setAttr(19, 72, 8, 1);
                setAttr(19, 21, 8, 1);
                setAttr(19, 22, 8, 1);
                setAttr(19, 23, 8, 1);
            } else {
                setAttr(19, 55, 8, 0);
                setAttr(19, 21, 8, 0);
                setAttr(19, 22, 8, 0);
                setAttr(19, 23, 8, 0);
                setAttr(19, 72, 8, 0);
                setAttr(19, 120, 8, 1);
            }
            setAttr(19, 56, 2, done ? getDefaultAttr(19, 56, 2) : getAttr(19, 56, 2) - slideSpeed * slideDirection);
            for (int i = 79; i <= 120; i++) {
                setAttr(19, i, 2, done ? getDefaultAttr(19, i, 2) : getAttr(19, i, 2) - slideSpeed * slideDirection);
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
            int item = slotItems[slot];
            if (item >= 0) {
                Frame frame = frames[getAttr(41, item, 6)];
                if (slotSprites[slot].frame != frame) {
                    slotSprites[slot].setFrame(frame);
                }
                if (slotFlipped[slot]) {
                    // flip is 0 for a flipped slot and 1 otherwise.
                    slotSprites[slot].flip = 0;
                } else {
                    slotSprites[slot].flip = 1;
                }
                if (selectedItem == item) {
                    short anim = getAttr(41, item, 8);
                    if (anim != -1) {
                        slotSprites[slot].setAnimation(anim, -1);
                        short x = getAttr(19, 85 + (slot * 10), 2);
                        short y = getAttr(19, 85 + (slot * 10), 3);
                        Sprite sprite = slotSprites[slot];
                        sprite.y = y;
                        sprite.x = x;
                    }
                } else if ((!altMode && itemCounts[item] > 0) || (altMode && altItemCounts[item] > 0 && activeSelection != -1)) {
                    setAttr(19, 84 + (slot * 10), 8, 1);
                    setAttr(19, 88 + (slot * 10), 9, slotFlipped[slot] ? 1 : 0);
                    short anim = getAttr(41, item, 8);
                    if (anim != -1) {
                        slotSprites[slot].setAnimation(anim, -1);
                        short x = getAttr(19, 85 + (slot * 10), 2);
                        short y = getAttr(19, 85 + (slot * 10), 3);
                        Sprite sprite = slotSprites[slot];
                        sprite.y = y;
                        sprite.x = x;
                    }
                } else {
                    setAttr(19, 84 + (slot * 10), 8, 1);
                    setAttr(19, 84 + (slot * 10), 9, 1);
                    setAttr(19, 88 + (slot * 10), 9, slotFlipped[slot] ? 1 : 0);
                    short anim = getAttr(41, item, 8);
                    if (anim != -1) {
                        slotSprites[slot].setAnimation(anim, -1);
                        short x = getAttr(19, 85 + (slot * 10), 2);
                        short y = getAttr(19, 85 + (slot * 10), 3);
                        Sprite sprite = slotSprites[slot];
                        sprite.y = y;
                        sprite.x = x;
                    }
                }
            }
            slotSprites[slot].update(frameTime);
        }
    }

    static void processFrame() {
        seedRandom(System.currentTimeMillis());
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
                    seedRandom(System.currentTimeMillis());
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
        int selection = activeSelection;
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (getAttr(53 + chapter, currentEntry, i + 32) != -1) {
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
                if (getAttr(53 + chapter, currentEntry, index + 32) == selection) {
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
            activeSelection = -1;
        }
        refreshFlag = 1;
        hasSlotItems = false;
        int slot = 0;
        while (true) {
            if (slot >= slotItems.length) {
                break;
            } else if (slotItems[slot] != -1) {
                hasSlotItems = true;
                break;
            } else {
                slot++;
            }
        }
        short scrollY = getAttr(19, 70, 3);
        if (hasSlotItems) {
            // Attribute 8 of 84 + i * 10 and 88 + i * 10 (84, 94, 104, 114 and 88, 98, 108, 118)
            // is set together.
            for (int i = 0; i < 4; i++) {
                setAttr(19, 84 + (i * 10), 8, 1);
                setAttr(19, 88 + (i * 10), 8, 1);
            }
            updateSideSlots();
            setAttr(19, 72, 8, 1);
            setAttr(19, 75, 8, 0);
        } else {
            for (int i = 0; i < 4; i++) {
                setAttr(19, 84 + (i * 10), 8, 0);
                setAttr(19, 88 + (i * 10), 8, 0);
            }
            setAttr(19, 72, 8, 0);
            setAttr(19, 75, 8, 1);
        }
        boolean useSingle = false;
        if (singleIcon) {
            useSingle = true;
        }
        if (useSingle) {
            short x = getAttr(19, 136, 2);
            int y = getAttr(19, 136, 3) - scrollY;
            iconSprites[0].setFrame(uiFrames[27]);
            iconSprites[0].setAnimation(7, -1);
            iconSprites[0].x = x;
            iconSprites[0].y = y;
        } else {
            for (int i = 0; i < 3; i++) {
                // rewardTypes holds three values per icon. The first is the type, and -1 leaves
                // the icon untouched.
                int type = rewardTypes[i * 3];
                if (type != -1) {
                    short x = getAttr(19, i + 136, 2);
                    int y = getAttr(19, i + 136, 3) - scrollY;
                    iconSprites[i].y = y;
                    iconSprites[i].x = x;
                    iconSprites[i].setFrame(uiFrames[27]);
                    // Types 1 to 3 take their animation from rewardAnims. Any type outside 0 to 12
                    // gets the frame but no new animation.
                    switch (type) {
                        case 0:
                            iconSprites[i].setAnimation(11, -1);
                            break;
                        case 1:
                            int anim0 = rewardAnims[0];
                            iconSprites[i].setAnimation(anim0, -1);
                            break;
                        case 2:
                            int anim1 = rewardAnims[1];
                            iconSprites[i].setAnimation(anim1, -1);
                            break;
                        case 3:
                            int anim2 = rewardAnims[2];
                            iconSprites[i].setAnimation(anim2, -1);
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
        if (singleBar) {
            // A statMax of 0 hides markers 21 to 23 and skips the division below.
            if (statMax != 0) {
                setAttr(19, 21, 8, 1);
                setAttr(19, 22, 8, 0);
                setAttr(19, 23, 8, 0);
                short left = getAttr(19, 18, 2);
                int width = getAttr(19, 18, 6);
                // Values under 100 get 20 extra. With left 10, width 200, value 50 and statMax
                // 200, the marker lands at 10 + 50 + 20 = 80.
                int padding = statValue0 < 100 ? 20 : 0;
                int pos = left + ((statValue0 * width) / statMax) + padding;
                short startId = getAttr(19, 36, 1);
                short endId = getAttr(19, 37, 1);
                setAttr(19, 21, 10, startId);
                setAttr(19, 21, 11, endId);
                // Centres marker 21 on pos by subtracting half its width (attribute 6).
                setAttr(19, 21, 2, pos - (getAttr(19, 21, 6) >> 1));
                setAttr(19, indexOfValue(19, startId), 2, pos);
                setAttr(19, indexOfValue(19, endId), 2, pos);
                setAttr(19, 39, 2, pos);
                setAttr(19, 38, 2, pos);
                drawSlotValues(2, pos);
                return;
            }
            setAttr(19, 21, 8, 0);
            setAttr(19, 22, 8, 0);
            setAttr(19, 23, 8, 0);
            return;
        }
        setAttr(19, 21, 8, 1);
        setAttr(19, 22, 8, 1);
        setAttr(19, 23, 8, 1);
        updateStatLine(0);
        updateStatLine(1);
        updateStatLine(2);
    }

    /**
     * Places stat marker index (0 to 2) along the bar, and statMax must not be 0. Index 2 uses
     * statMax itself, so it lands at left + width, plus 20 when statMax is under 100.
     */
    private static void updateStatLine(int index) {
        short left = getAttr(19, 18, 2);
        int width = getAttr(19, 18, 6);
        int value = 0;
        switch (index) {
            case 0:
                value = statValue0;
                break;
            case 1:
                value = statValue1;
                break;
            case 2:
                value = statMax;
                break;
        }
        int padding = value < 100 ? 20 : 0;
        int pos = left + ((value * width) / statMax) + padding;
        short startId = getAttr(19, index + 24, 1);
        short endId = getAttr(19, index + 27, 1);
        setAttr(19, index + 21, 10, startId);
        setAttr(19, index + 21, 11, endId);
        setAttr(19, index + 21, 2, pos - (getAttr(19, 21, 6) >> 1));
        setAttr(19, indexOfValue(19, startId), 2, pos);
        setAttr(19, indexOfValue(19, endId), 2, pos);
        setAttr(19, index + 33, 2, pos);
        setAttr(19, index + 30, 2, pos);
        drawSlotValues(index, pos);
    }

    private static void resetInterface() {
        setAttr(19, 166, 18, 0);
        setAttr(19, 170, 18, 0);
        setAttr(19, 166, 8, 1);
        setAttr(19, 170, 8, 1);
        setAttr(19, 72, 18, 1);
        stopAllSounds();
        DialogScreen.reset();
        setState(67);
        menuState = 0;
    }

    /**
     * Each requested fade lasts 300 units of frameTime, and fadeTime keeps the last duration set.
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
        int remaining = fadeOutTime - frameTime;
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
            int remainingIn = fadeInTime - frameTime;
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
        for (int i = 0; i < screenData[screen].length; i++) {
            if (value == getAttr(screen, i, 1)) {
                return i;
            }
        }
        return -1;
    }

    static int getMenuAction(int x, int y) {
        int tile = getTile(x, y);
        int chapterIndex = chapter;
        int base = levelBase;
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
        graphics[0].drawImage(backImage, 0, 0, 0, 0);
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
            int index = first + groupStarts[group << 1] + i;
            // Each entry's key sits at attribute 17 + 4 * i. Only entries whose item index is
            // below unlockedCount are drawn.
            if (findItemIndex(group, getAttr(group + 53, 0, 17 + (i << 2))) <= unlockedCount - 1) {
                boolean unlocked = isUnlocked(group);
                boolean ranked = rankFlags[rankOf(index)] == 1;
                int cost = costs[sumSecondCounts(group) + i];
                if (score >= cost) {
                    if (index == pressedIndex) {
                        drawElement(14, 52, false, x, y);
                    } else {
                        if (focusIndex == index) {
                            setAttr(14, 35, 9, 1);
                        } else {
                            setAttr(14, 35, 9, 0);
                        }
                        drawElement(14, 35, false, x, y);
                    }
                    // Pointer tests run in scaled space: at scalePercent 150, 200 becomes 300.
                    int scaledX = ((originX + coords[xIndex]) * scalePercent) / 100;
                    int scaledY = ((originY + coords[yIndex]) * scalePercent) / 100;
                    // Shown once, only while touchX and touchY are both -1. Clearing
                    // iconHintPending keeps it from showing again.
                    if (iconHintPending && touchX == -1 && touchY == -1 && hitTest(scaledX, scaledY, scaledX, scaledY, getPointerX(), getPointerY())) {
                        showHint(scaledX, scaledY, 7, 2, 0, 999999, 0, 0, 1);
                        iconHintPending = false;
                    }
                    drawItemPair(first + groupStarts[group << 1] + i, group, originX + coords[xIndex], originY + coords[yIndex]);
                } else {
                    drawElement(14, 24, false, x, y);
                }
                if (unlocked && !ranked) {
                    drawElement(14, 64, false, x, y);
                    // Progress never reads above the cost: score 750 with cost 500 shows 500 of
                    // 500.
                    int shown = Math.min(score, cost);
                    drawText(formatText(getText(125), new String[]{formatNumber(shown), formatNumber(cost)}), 14, 65, x, y);
                }
            }
        }
    }

    /**
     * A group is unlocked once the group of reachedCount is at or past it.
     */
    static boolean isUnlocked(int group) {
        return groupOf(reachedCount) >= group;
    }

    static void drawSpellLabels(int[] coords, int first, int group, int originX, int originY) {
        // Slots are drawn from 5 down to 0, so lower slots paint over higher ones where they
        // overlap.
        for (int i = 5; i >= 0; i--) {
            int xIndex = (i % 6) << 1;
            int yIndex = ((i % 6) << 1) + 1;
            if (first + i < reachedCount) {
                boolean pressed = false;
                if (first + i == pressedIndex) {
                    drawElement(14, 50, false, originX + coords[xIndex], originY + coords[yIndex]);
                    pressed = true;
                }
                if (!pressed) {
                    // The focused look also needs holdTime of at least 65535.
                    if (focusIndex == first + i && holdTime >= 65535) {
                        drawElement(14, 47, false, originX + coords[xIndex], originY + coords[yIndex]);
                    } else {
                        drawElement(14, 48, false, originX + coords[xIndex], originY + coords[yIndex]);
                    }
                }
                // The label hint goes on the second-to-last reached slot, once.
                if (labelHintPending && reachedCount - 2 == first + i) {
                    showHint(((originX + coords[xIndex]) * scalePercent) / 100, ((originY + coords[yIndex]) * scalePercent) / 100, 7, 0, 0, 999999, 0, 0, 1);
                    labelHintPending = false;
                }
                // The label number is one-based and each page adds six. Slot 2 on page 1 with no
                // earlier groups shows 9.
                int number = sumFirstCounts(group) + i + 1 + (6 * page);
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
                    setAttr(14, 34, 7, digits[d] + 2);
                    drawElement(14, 34, false, (textX - offset) + advance, textY + halfHeight);
                    advance += info[0];
                }
                drawItemPair(first + i, group, originX + coords[xIndex], originY + coords[yIndex]);
            } else {
                drawElement(14, 17, false, originX + coords[xIndex], originY + coords[yIndex]);
            }
        }
    }

    static void drawSpellTooltips(int group, int count, int originX, int originY) {
        for (int i = 0; i < count; i++) {
            int cost = costs[sumSecondCounts(group) + i];
            int itemIndex = findItemIndex(group, getAttr(group + 53, 0, 17 + (i << 2)));
            boolean available = true;
            if (score < cost || itemIndex > unlockedCount) {
                available = false;
            }
            if (available) {
                int total = 0;
                // total is the summed cost of every entry up to and including this one.
                int end = sumSecondCounts(group) + i + 1;
                for (int j = 0; j < end; j++) {
                    total += costs[j];
                }
                // the score lies between this entry's total cost and the next one's
                if (end == costs.length - 1 ? true : (total <= score && score < total + costs[end + 1])) {
                    int element = i + 95;
                    if (element != -1) {
                        int[] spots = getFrameSet(getAttr(14, element, 6)).getFrameInfo(getAttr(14, element, 7), null, 0, -1);
                        int spotCount = spots.length >> 1;
                        for (int j = 0; j < spotCount; j++) {
                            int xIndex = j << 1;
                            int yIndex = (j << 1) + 1;
                            if (animTime == 0) {
                                drawElement(14, 87, false, originX + spots[xIndex], originY + spots[yIndex]);
                            } else {
                                // Spot j stops drawing once animTime passes (spotCount - j) * 1300
                                // / spotCount, so the last spot goes first. With 4 spots the
                                // limits are 1300, 975, 650 and 325. The effect fires only on the
                                // frame whose step crosses a limit.
                                if (animTime < ((spotCount - j) * 1300) / spotCount && animTime + frameTime >= ((spotCount - j) * 1300) / spotCount) {
                                    triggerEffect(14, 88);
                                }
                                if (animTime < ((spotCount - j) * 1300) / spotCount) {
                                    drawElement(14, 88, false, originX + spots[xIndex], originY + spots[yIndex]);
                                }
                            }
                        }
                    }
                } else {
                    int[] spots;
                    int element = i + 95;
                    // For any other entry, every spot is drawn in its steady look, element 87,
                    // with no timing.
                    if (element != -1 && (spots = getFrameSet(getAttr(14, element, 6)).getFrameInfo(getAttr(14, element, 7), null, 0, -1)) != null) {
                        for (int j = 0; j < (spots.length >> 1); j++) {
                            drawElement(14, 87, false, originX + spots[j << 1], originY + spots[(j << 1) + 1]);
                        }
                    }
                }
            }
        }
    }
}
