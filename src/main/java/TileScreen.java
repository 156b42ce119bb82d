/**
 * Builds, updates and draws several touch-driven screens, all held in static fields. Each screen
 * is a flat array of short-array tiles copied out of Game.layouts. setMode picks a mode, fills
 * layoutMetrics with the view rectangle, copies the mode's layout entries into tilesCopy and then
 * tiles, and renumbers ids with remapIds or remapGroup so each button points at its own child
 * tiles. Each update, updateInput polls touches, sets button press states, advances sprite
 * animations, scrolls (updateScroll for the wrapping horizontal pages of modes 2 and 8, updateDrag
 * for vertical lists) and acts on the button findActiveTile reports; drawScreen then paints the
 * mode. Mode 1 is a four-row item list laid out by layoutRow, mode 2 a three-page carousel from
 * setupScreen, mode 6 a menu from initMainMenu, mode 8 a paged screen and mode 9 scrolling text.
 * setMode has to run first, since every other entry point reads tiles, tilesPerRow and
 * layoutMetrics.
 */
public final class TileScreen {
    /**
     * Cells per row for the four rows of mode 1. setMode zeroes these, and layoutRow counts them;
     * layoutRow treats zero as "row not built yet".
     */
    static int[] tileCounts;
    /**
     * Current vertical scroll of each mode 1 row. updateInput adds each change of scrollY to the
     * current row's entry and clamps it between rowBaseY and rowLimitY; drawing subtracts it from
     * tile y.
     */
    static int[] rowOffsets;
    /**
     * First global cell number of each row. A cell's tiles start at (rowStarts[row] + cell) *
     * tilesPerRow in tiles.
     */
    private static int[] rowStarts;
    /**
     * Next unused button group id, written back by remapGroup after each block it numbers.
     */
    private static short nextGroupId;
    private static short nextTileId;
    /**
     * Cells placed so far in mode 1 across all rows. layoutRow uses it as the block index in the
     * grown array and to stack each new cell pageStepY lower than the one before.
     */
    private static short columnCount;
    private static int[] rowHeights;
    /**
     * Cell of the current row whose first button fired, found with countPagesBefore in
     * updateInput.
     */
    static int activatedCell;
    static int currentRow = 0;
    /**
     * Lowest allowed scroll offset per row, the y at which the row's first cell starts.
     */
    static int[] rowBaseY;
    /**
     * Highest allowed scroll offset per row, kept at zero or more. selectCell raises it and
     * deselectCell lowers it as a cell expands or collapses.
     */
    static int[] rowLimitY;
    /**
     * Number of buttons (type 6) in one mode 1 cell template, counted in setMode over layout 17
     * entries 54 to 98. A button's ordinal divided by it gives its cell, and the remainder tells
     * which button of the cell fired.
     */
    private static int rowCountSpecial;
    /**
     * Expanded cell in the current row, or -1 when none; drawFrame draws its parts 7 and 5 after
     * all other cells.
     */
    static int selectedCell;
    private static Sprite cursorSprite;
    /**
     * Cell and row the cursor animation plays over, -1 while idle; updateInput clears both when
     * the animation finishes.
     */
    private static int pendingCell = -1;
    private static int pendingRow = -1;
    /**
     * Passed to Game.countUnlocked when computing the extra base offset of row 3.
     */
    static int menuIndex = 0;
    /**
     * Reused for each visible cell in drawFrame to paint that cell's item frame and animation.
     */
    private static Sprite dragSprite;
    /**
     * In mode 2, the icons of the carousel page in view, placed by updateInput; drawScreen paints
     * only those with a frame set.
     */
    static Sprite optionSpriteA;
    static Sprite optionSpriteB;
    static Sprite optionSpriteC;
    /**
     * Carousel page codes, 1000 plus an offer number, filled by setupScreen; startPurchase,
     * updateInput and drawScreen subtract 1000 again.
     */
    static int[] screenCodes;
    /**
     * Set when menu button group 50 fires; the next mode 6 update changes screen and clears it.
     */
    private static boolean confirmPressed;
    /**
     * Index into Game.menuActions that the next mode 6 update runs once before resetting it to -1.
     */
    private static int queuedAction = -1;
    /**
     * Current mode 8 page, wrapped into 0..wrapCount-1 for the page counter and drawPage.
     */
    private static int wrapIndex;
    /**
     * Page count of mode 8, equal to the number of separator tiles found.
     */
    private static int wrapCount;
    /**
     * For mode 8, the index in tiles of the first tile of each page; a page runs until its
     * separator tile of type 301.
     */
    private static int[] groupStarts;
    static Animator animator;
    /**
     * Speed handed to the mode 9 animator: 6, -2 or 1 depending on the last drag direction.
     */
    private static int animPhase = 0;
    /**
     * Live tiles. Each short[] holds one tile's fields: 0 type (1 sprite, 2 text, 6 button, 301
     * page separator), 1 id, 2 x, 3 y, 6 and 7 frame index and number for sprites or width and
     * height for text and buttons. Buttons also use 8 enabled, 12 press state, 13 group id and 18
     * hidden.
     */
    private static short[][] tiles;
    /**
     * Build buffer: layout entries are copied and remapped here, then copied into tiles.
     */
    private static short[][] tilesCopy;
    /**
     * View rectangle of the current mode as x, y, width, height, set by loadModeConstants.
     */
    static int[] layoutMetrics;
    static int screenMode;
    static int scrollX;
    static int scrollY;
    /**
     * Horizontal wrap period. updateScroll keeps scrollX in 0..scrollLimitX-1, and modes 2 and 8
     * redraw page 0 just past it.
     */
    private static int scrollLimitX;
    /**
     * Largest vertical scroll; updateDrag clamps scrollY to it and returns early when it is 0 or
     * below.
     */
    static int scrollLimitY;
    /**
     * When true, updateScroll lets a fling run freely without easing to a page edge, and
     * isRowVisible and isColumnVisible skip their wrapped test. Modes 1, 6 and 9 set it; modes 2
     * and 8 clear it.
     */
    private static boolean firstFrame = true;
    /**
     * Set in modes 2 and 8. With it, setupScreen takes the full page span as scrollLimitX, and
     * drawScreen draws the wrap copy of the carousel.
     */
    private static boolean bounded = false;
    /**
     * In mode 1, the cells laid out so far; in mode 2, the number of carousel pages, 3.
     */
    static int rowTotal;
    /**
     * Tiles per cell or page: 45 in mode 1, 21 in mode 2.
     */
    private static int tilesPerRow;
    /**
     * In modes 2 and 8, the page nearest scrollX. In mode 6, the first layout 8 entry copied into
     * tiles, so layout entry n sits at tile index n - pageIndex.
     */
    static int pageIndex;
    /**
     * Pointer position at the previous update; drag steps are measured from it.
     */
    private static int lastTouchX;
    private static int lastTouchY;
    /**
     * Horizontal scroll speed added to scrollX each update; positive values move toward later
     * pages.
     */
    static int velocityX;
    /**
     * Vertical fling speed, subtracted from scrollY each update and eased by 10 toward zero.
     */
    private static int velocityTouch;
    /**
     * Last horizontal drag step, negated so its sign matches the change of scrollX; a release
     * turns it into the fling speed.
     */
    private static int dragDeltaX;
    private static int dragDeltaY;
    /**
     * Mode the tiles were built for. setMode rebuilds only when the mode changes, except mode 1,
     * which rebuilds on every call.
     */
    static int lastMode = -1;
    /**
     * Page width for horizontal paging, the view width in every mode that sets it.
     */
    static int pageStepX;
    /**
     * Height of one cell in mode 1 (layout 17 entry 102); the view height in modes 2 and 8.
     */
    static int pageStepY;
    /**
     * First layout 8 entry of modes 8 and 9; a tile's index is its layout index minus screenBase.
     */
    private static int screenBase;
    /**
     * Multiplier on velocityX, put back to 1 whenever the horizontal scroll comes to rest.
     */
    private static byte speedScale = 1;
    /**
     * Limits the swipe sound to once per drag; cleared on release.
     */
    private static boolean swipeConsumed = false;

    /**
     * Builds row row of mode 1 the first time it is shown and refreshes it afterwards. Either way,
     * its buttons end up enabled, the other rows' buttons disabled, its cells collapsed, and
     * rowBaseY and rowLimitY give its scroll range. A row counts as unbuilt while tileCounts[row]
     * is 0, so a row with no items takes the build path on every call.
     */
    static void layoutRow(int row) {
        build: {
            if (tileCounts[row] == 0) {
                // Row 3 is built only when Game.playMode is none of 0, 9 and 11; otherwise control
                // jumps to the refresh path with the row still empty.
                if (row == 3) {
                    int kind;
                    switch (Game.playMode) {
                        case 0:
                        case 9:
                            kind = 0;
                            break;
                        case 11:
                            kind = 2;
                            break;
                        default:
                            kind = 1;
                            break;
                    }
                    if (kind != 1) {
                        break build;
                    }
                }
                // Counts items 1 to 32 whose field 13 is 1 and whose field 10 names this row.
                for (int item = 1; item < 33; item++) {
                    if (Game.readField(47, item, 13) == 1 && Game.readField(47, item, 10) == row) {
                        tileCounts[row]++;
                    }
                }
                // A row starts at the current cell total, so cells are numbered in the order rows
                // are first shown. Example: row 2 shown first with 4 cells gets cells 0 to 3, and
                // row 0 shown next starts at 4.
                rowStarts[row] = rowTotal;
                int total = 0;
                // The total sums all four counts, this row's new count included, giving the number
                // of cells the grown array must hold.
                for (int other = 0; other < 4; other++) {
                    total += tileCounts[other];
                }
                rowTotal += tileCounts[row];
                if (tiles == null) {
                    tiles = new short[rowTotal * tilesPerRow][];
                }
                if (tilesCopy == null) {
                    tilesCopy = new short[rowTotal * tilesPerRow][];
                }
                // Example: 7 cells in all at 45 tiles each need 315 slots; an older, longer tiles
                // array keeps its length, so all its tiles survive the copy below.
                int size = total * tilesPerRow;
                if (tiles.length > size) {
                    size = tiles.length;
                }
                short[][] grown = new short[size][];
                System.arraycopy(tiles, 0, grown, 0, tiles.length);
                rowOffsets[row] = rowStarts[row] * pageStepY;
                int firstCell = rowStarts[row];
                // Top y of the list area. Each placed cell sits pageStepY lower per earlier cell;
                // the third cell (columnCount 2) with pageStepY 60 sits 120 below it.
                short baseY = Game.readField(17, 103, 3);
                // Places items 1 to 33 that are shown, belong to this row and have field 16 set to
                // 1. Each gets its own copy of the tilesPerRow templates starting at layout 17
                // entry 55.
                for (short item = 1; item < 34; item++) {
                    if (Game.readField(47, item, 13) == 1 && Game.readField(47, item, 10) == row
                            && Game.readField(47, item, 16) == 1) {
                        int offsetY = columnCount * pageStepY;
                        for (int part = 0; part < tilesPerRow; part++) {
                            int index = columnCount * tilesPerRow + part;
                            int length;
                            // The template is copied so that the per-cell x, y and text changes
                            // below leave the shared layout entry untouched.
                            short[] copy = new short[length = Game.layouts[17][part + 55].length];
                            System.arraycopy(Game.layouts[17][part + 55], 0, copy, 0, length);
                            grown[index] = copy;
                            // Template coordinates are relative: x gets the view left, and y gets
                            // the list top plus this cell's offset.
                            grown[index][2] += (short) layoutMetrics[0];
                            grown[index][3] += (short) (baseY + offsetY);
                            // Parts 56, 58, 60, 66 and 76 take their text id (field 17) from item
                            // fields 11, 12, 18, 15 and 14. Part 73 gets fields 10 and 11 of
                            // layout 17 entry 77, only with IAP enabled.
                            switch (part + 55) {
                                case 56:
                                    grown[index][17] = Game.readField(47, item, 11);
                                    break;
                                case 58:
                                    grown[index][17] = Game.readField(47, item, 12);
                                    break;
                                case 60:
                                    grown[index][17] = Game.readField(47, item, 18);
                                    break;
                                case 66:
                                    grown[index][17] = Game.readField(47, item, 15);
                                    break;
                                case 73:
                                    if (GameUtil.isIapEnabled()) {
                                        grown[index][11] = Game.readField(17, 77, 11);
                                        grown[index][10] = Game.readField(17, 77, 10);
                                    }
                                    break;
                                case 76:
                                    grown[index][17] = Game.readField(47, item, 14);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Renumbers the cell's tiles and numbers its buttons on from nextGroupId,
                        // which remapGroup advances; the returned tile id is kept for the next
                        // cell.
                        nextTileId = remapGroup(columnCount * tilesPerRow, tilesPerRow, nextTileId, nextGroupId, grown);
                        columnCount++;
                    }
                }
                // tilesCopy takes the grown array, and tiles gets a copy of it that is one slot
                // longer, with its last slot left null.
                tiles = new short[(tilesCopy = new short[grown.length][]).length + 1][];
                System.arraycopy(grown, 0, tilesCopy, 0, grown.length);
                System.arraycopy(tilesCopy, 0, tiles, 0, tilesCopy.length);
                int baseOffset;
                // For row 3, hidden items (total minus unlocked) push the base down by that many
                // cells. Example: firstCell 4 and 10 items of which 6 are unlocked, with pageStepY
                // 60, give a base of 60 * 8 = 480.
                if (row == 3) {
                    int unlocked = Game.countUnlocked(menuIndex);
                    int hidden = GameUtil.getTotalItems() - unlocked;
                    baseOffset = pageStepY * (firstCell + hidden);
                    scrollLimitY = unlocked * pageStepY - layoutMetrics[3] + baseOffset + 5;
                } else {
                    baseOffset = pageStepY * firstCell;
                    scrollLimitY = tileCounts[row] * pageStepY - layoutMetrics[3] + baseOffset + 5;
                }
                rowBaseY[row] = baseOffset;
                // For a newly built row, the limit is recomputed with an extra 35, replacing the
                // value from the branch above. Example: 5 cells, pageStepY 60, view height 200 and
                // base 120 give 35 + 300 - 200 + 120 + 5 = 260.
                scrollLimitY = 35 + tileCounts[row] * pageStepY - layoutMetrics[3] + rowBaseY[row] + 5;
                for (int cell = 0; cell < tileCounts[row]; cell++) {
                    resetCell(row, cell);
                }
                // A row shorter than the view gets limit 0; when the limit is below the base,
                // updateInput pins the row's offset to the base.
                if (scrollLimitY < 0) {
                    scrollLimitY = 0;
                }
                rowLimitY[row] = scrollLimitY;
                resetRow(row);
                // Only the shown row's buttons stay enabled. clearRow clears fields 8 and 9 of the
                // other rows' buttons, so findActiveTile and updateInput skip them.
                for (int other = 0; other < 4; other++) {
                    if (other != row) {
                        clearRow(other);
                    }
                }
                // Sets Game.rowItemHidden from tile 23, part 23 of the first placed cell: true
                // when its fields 8 and 9 are both 0. With 23 tiles or fewer, the flag keeps its
                // old value.
                if (tilesCopy.length > 23) {
                    if (tilesCopy[23][8] == 0 && tilesCopy[23][9] == 0) {
                        Game.rowItemHidden = true;
                        return;
                    }
                    Game.rowItemHidden = false;
                }
                return;
            }
        }
        // The row is already built: only refresh its state and limits.
        resetRow(row);
        for (int other = 0; other < 4; other++) {
            if (other != row) {
                clearRow(other);
            }
        }
        for (int cell = 0; cell < tileCounts[row]; cell++) {
            resetCell(row, cell);
        }
        int firstCell = rowStarts[row];
        int baseOffset;
        if (row == 3) {
            int unlocked = Game.countUnlocked(menuIndex);
            int hidden = GameUtil.getTotalItems() - unlocked;
            baseOffset = pageStepY * (firstCell + hidden);
            scrollLimitY = unlocked * pageStepY - layoutMetrics[3] + baseOffset + 5;
        } else {
            baseOffset = pageStepY * firstCell;
            scrollLimitY = tileCounts[row] * pageStepY - layoutMetrics[3] + baseOffset + 5;
        }
        rowBaseY[row] = baseOffset;
        // On refresh, the extra 35 is added only while currentRow is 3.
        if (currentRow != 3) {
            scrollLimitY = tileCounts[row] * pageStepY - layoutMetrics[3] + rowBaseY[row] + 5;
        } else {
            scrollLimitY = 35 + tileCounts[row] * pageStepY - layoutMetrics[3] + rowBaseY[row] + 5;
        }
        if (scrollLimitY < 0) {
            scrollLimitY = 0;
        }
        rowLimitY[row] = scrollLimitY;
    }

    /**
     * Converts an item position counted from item 8 into its position among shown items (field 13
     * not 0). With Game.iapEnabled the index comes back unchanged. Example: index 3, with items 8
     * and 10 hidden, counts 2 hidden among items 8 to 11 and returns 1. An index past 16 also
     * comes back unchanged.
     */
    static int visibleIndex(int index) {
        if (Game.iapEnabled) {
            return index;
        }
        int hidden = 0;
        for (int item = 8; item <= 24; item++) {
            if (Game.readField(47, item, 13) == 0) {
                hidden++;
            }
            if (item == index + 8) {
                return item - hidden - 8;
            }
        }
        return index;
    }

    /**
     * Paints the current row of mode 1 clipped to the view, shifting every tile up by the row's
     * scroll offset and skipping cells wholly outside the view. The selected cell's background
     * (part 6) is left out of the loop, and its parts 7 and 5 are drawn after every cell.
     */
    private static void drawFrame() {
        int x = layoutMetrics[0];
        int y = layoutMetrics[1];
        int width = layoutMetrics[2];
        int height = layoutMetrics[3];
        Game.setClip(Game.graphics, x, y, width, height);
        if (GameUtil.isIapEnabled() && currentRow == 0) {
            Game.writeField(17, 1, 8, 399);
            Game.writeField(17, 2, 8, 399);
        }
        int row = currentRow;
        int first;
        int end = (first = rowStarts[row]) + tileCounts[row];
        // itemBase maps a cell to its item slot per row: row 0 starts at slot 1, row 1 at 8, row 2
        // at 6 and row 3 at 0.
        int itemBase = 0;
        if (row == 0) {
            itemBase = 1;
        } else if (row == 1) {
            itemBase = 8;
        } else if (row == 2) {
            itemBase = 6;
        }
        for (int cell = first; cell < end; cell++) {
            // Part 22 bounds the cell. The cell is drawn when its bottom (y plus height field 7)
            // reaches the view top and its top, 5 pixels above part 22, is not below the view
            // bottom.
            int top = tiles[cell * tilesPerRow + 22][3] - rowOffsets[row] - 5;
            if (tiles[cell * tilesPerRow + 22][7] + top + 5 >= layoutMetrics[1]
                    && top <= layoutMetrics[1] + layoutMetrics[3]) {
                if (dragSprite == null) {
                    dragSprite = new Sprite();
                }
                if (optionSpriteA == null) {
                    optionSpriteA = new Sprite();
                }
                if (optionSpriteB == null) {
                    optionSpriteB = new Sprite();
                }
                if (optionSpriteC == null) {
                    optionSpriteC = new Sprite();
                }
                int base = cell * tilesPerRow;
                if (cell != first + selectedCell) {
                    drawTile(tiles[base + 6], 0, -rowOffsets[row]);
                }
                if (row == 3) {
                    drawTileWithChildren(tiles[base + 18], 0, -rowOffsets[row], false);
                }
                int cellIndex = cell - rowStarts[row];
                int cellBase = cellIndex * tilesPerRow + rowStarts[row] * tilesPerRow;
                // itemIndex skips blank items. Example: with item 2 blank, cell 1 counts one blank
                // among items 1 to 3 and maps to item 3.
                int itemIndex = cellIndex + 1 + countBlankRows(cellIndex);
                if (Game.frames[28] == null) {
                    Game.loadResource("/2");
                    Game.frames[28] = Game.loadFrame(28, true, true, false);
                    Game.finishLoad();
                }
                short frameId = Game.readField(47, itemIndex, 6);
                Frame frame = Game.frames[frameId];
                dragSprite.setImage(frame);
                short animation = Game.readField(47, itemIndex, 8);
                // The animation is set only when the frame exists, and the sprite is painted only
                // for items from 6 on.
                if (frame != null) {
                    dragSprite.setAnimation(animation, -1);
                }
                dragSprite.x = tiles[cellBase][2];
                dragSprite.y = tiles[cellBase][3] - rowOffsets[row];
                if (itemIndex >= 6) {
                    GameUtil.paintSprite(dragSprite);
                }
                int slot;
                // slot adds the row's itemBase, so the same cell number reaches a different item
                // per row; slot drives the price, amount and labels below. Example: row 1, cell 0,
                // no blank items gives slot 8.
                int amount = Game.getItemAmount(Game.getItemId(slot = cell - first + itemBase + countBlankRows(cell - first)));
                new StringBuffer().append("").append(amount).append("x");
                if (GameUtil.isIapEnabled()) {
                    String price = GameUtil.getProductPrice(Game.getItemId(slot));
                    int ownedAmount = Game.getItemAmount(Game.getItemId(slot));
                    String amountText = "" + ownedAmount;
                    // Slots 6 and 7 get a locked style in place of a price: slot 6 when
                    // lives is 8, slot 7 while on the last unlocked level.
                    if (slot == 6 && Game.lives == 8) {
                        drawTile(tiles[base + 32], 0, -rowOffsets[row]);
                        drawLabel(Game.getText(480), tiles[base + 33], 0, -rowOffsets[row]);
                    } else {
                        // Slot 7 at full lives draws the locked style and also disables part 18 by
                        // clearing its fields 8 and 9.
                        if (Game.maxLives == Game.lives && slot == 7) {
                            drawTile(tiles[base + 32], 0, -rowOffsets[row]);
                            tiles[base + 18][8] = 0;
                            tiles[base + 18][9] = 0;
                        } else {
                            drawTileWithChildren(tiles[base + 22], 0, -rowOffsets[row], false);
                        }
                        // Non-consumable products show their product price; consumables show text
                        // 248.
                        if (!Game.isConsumable(Game.getItemId(slot))) {
                            drawLabel(price, tiles[base + 25], 0, -rowOffsets[row]);
                        } else {
                            drawLabel(Game.getText(248), tiles[base + 25], 0, -rowOffsets[row]);
                        }
                    }
                    // The owned-count badge (parts 16 and 17) appears only for slots 8 and up with
                    // at least one owned.
                    if (slot != 6 && slot != 7 && slot >= 6 && ownedAmount > 0) {
                        drawTile(tiles[base + 16], 0, -rowOffsets[row]);
                        drawLabel(amountText, tiles[base + 17], 0, -rowOffsets[row]);
                    }
                }
                // Slots 6 and 7 take fixed title and description texts and clear field 8 of parts
                // 38 and 41 in tilesCopy.
                if (slot == 6) {
                    drawLabel(Game.getText(382), tiles[base + 1], 0, -rowOffsets[row]);
                    drawLabel(Game.getText(386), tiles[base + 3], 0, -rowOffsets[row]);
                    tilesCopy[base + 38][8] = 0;
                    tilesCopy[base + 41][8] = 0;
                } else if (slot == 7) {
                    drawLabel(Game.getText(381), tiles[base + 1], 0, -rowOffsets[row]);
                    drawLabel(Game.getText(385), tiles[base + 3], 0, -rowOffsets[row]);
                    tilesCopy[base + 38][8] = 0;
                    tilesCopy[base + 41][8] = 0;
                } else {
                    if (slot < 6) {
                        // Below slot 6, the expand and collapse buttons are drawn 150 pixels
                        // further right.
                        drawTileWithChildren(tiles[base + 38], 150, -rowOffsets[row], false);
                        drawTileWithChildren(tiles[base + 41], 150, -rowOffsets[row], false);
                    } else {
                        drawTileWithChildren(tiles[base + 38], 0, -rowOffsets[row], false);
                        drawTileWithChildren(tiles[base + 41], 0, -rowOffsets[row], false);
                    }
                    // The count comes from the counter slot found for item field 17 and is shown
                    // only for slots above 3.
                    int itemSlot = GameUtil.findItemSlot(Game.readField(47, slot, 17));
                    int count = Game.itemCounts[itemSlot];
                    if (GameUtil.isIapEnabled() && slot > 3) {
                        if (count > 0) {
                            drawLabel(Game.getText(313) + ": " + count, tiles[base + 4], 0, -rowOffsets[row]);
                        } else {
                            drawLabel(Game.getText(313) + ": " + count, tiles[base + 4], 0, -rowOffsets[row]);
                        }
                    } else if (slot > 3) {
                        drawLabel(Game.getText(313) + ": " + count, tiles[base + 4], 0, -rowOffsets[row]);
                    }
                    String name = GameUtil.getProductName(Game.getItemId(slot));
                    // Non-consumables show the product name; consumables fall back to part 1's own
                    // text id through drawIcon.
                    if (!Game.isConsumable(Game.getItemId(slot))) {
                        drawLabel(name, tiles[base + 1], 0, -rowOffsets[row]);
                    } else {
                        drawIcon(tiles[base + 1], 0, -rowOffsets[row]);
                    }
                }
            }
        }
        // The selected cell's parts 7 and 5 are drawn after every cell, so the expanded text lies
        // over the cells below it.
        if (selectedCell != -1) {
            int selected = selectedCell;
            drawTile(tiles[selected * tilesPerRow + rowStarts[row] * tilesPerRow + 7], 0, -rowOffsets[row]);
            drawIcon(tiles[selected * tilesPerRow + rowStarts[row] * tilesPerRow + 5], 0, -rowOffsets[row]);
        }
        int screenWidth = Game.getScreenWidth();
        int screenHeight = Game.getScreenHeight();
        // The cursor sprite is painted after the clip is widened to the whole screen, so the list
        // view does not cut it.
        Game.setClip(Game.graphics, 0, 0, screenWidth, screenHeight);
        GameUtil.paintSprite(cursorSprite);
    }

    /**
     * Turns a button group id back into a cell of the current row. It counts buttons from the
     * row's first tile up to the one with that group, starting at -1 so the match is ordinal 0,
     * then divides by the buttons per cell. Example: 5 buttons per cell and a match at ordinal 11
     * give cell 2.
     */
    private static int countPagesBefore(int groupId) {
        int buttons = -1;
        for (int index = rowStarts[currentRow] * tilesPerRow; index < tiles.length; index++) {
            if (tiles[index][0] == 6) {
                buttons++;
                if (tiles[index][13] == groupId) {
                    break;
                }
            }
        }
        return buttons / rowCountSpecial;
    }

    /**
     * Enables every button of the row (fields 8 and 9 set to 1) and collapses each of its cells.
     * resetCell takes the cell relative to the row, hence cell - first.
     */
    private static void resetRow(int row) {
        int first;
        int end = (first = rowStarts[row]) + tileCounts[row];
        for (int cell = first; cell < end; cell++) {
            for (int part = 0; part < tilesPerRow; part++) {
                if (tiles[cell * tilesPerRow + part][0] == 6) {
                    tiles[cell * tilesPerRow + part][8] = 1;
                    tiles[cell * tilesPerRow + part][9] = 1;
                }
            }
            resetCell(row, cell - first);
        }
    }

    /**
     * Disables the row's buttons by clearing fields 8 and 9. findActiveTile and updateInput skip a
     * button whose field 8 is not 1, and drawTileWithChildren draws nothing for it.
     */
    private static void clearRow(int row) {
        int cell;
        int end = (cell = rowStarts[row]) + tileCounts[row];
        for (; cell < end; cell++) {
            for (int part = 0; part < tilesPerRow; part++) {
                if (tiles[cell * tilesPerRow + part][0] == 6) {
                    tiles[cell * tilesPerRow + part][8] = 0;
                    tiles[cell * tilesPerRow + part][9] = 0;
                }
            }
        }
    }

    /**
     * Puts a cell in its collapsed look: part 38 shown and enabled, part 41 hidden and disabled.
     * It also sets the recorded press position to -1, the point updateInput tests each release
     * against.
     */
    private static void resetCell(int row, int cell) {
        if (tiles == null) {
            return;
        }
        int expandIndex = rowStarts[row] * tilesPerRow + cell * tilesPerRow + 38;
        int collapseIndex = rowStarts[row] * tilesPerRow + cell * tilesPerRow + 41;
        tiles[expandIndex][9] = 1;
        tiles[expandIndex][8] = 1;
        tiles[collapseIndex][9] = 0;
        tiles[collapseIndex][8] = 0;
        Game.pressY = -1;
        Game.pressX = -1;
    }

    /**
     * Expands a cell. It measures the description (part 5's text wrapped to part 5's width, plus 8
     * pixels), then moves part 7 and every later cell of the row down by that height. It raises
     * both scroll limits by the same amount so the list can reach the new bottom. Parts 38 and 41
     * swap so the collapse button shows.
     */
    static void selectCell(int row, int cell) {
        selectedCell = cell;
        short[] label = tiles[cell * tilesPerRow + rowStarts[row] * tilesPerRow + 5];
        String text = Game.getText(tiles[cell * tilesPerRow + rowStarts[row] * tilesPerRow + 5][17]);
        short lines = Game.fonts[1].wrapText(text, label[6], false)[0];
        int extra = Game.fonts[1].getTextHeight(lines) + 8;
        tiles[cell * tilesPerRow + rowStarts[row] * tilesPerRow + 7][3] += extra;
        shiftRow(row, cell + 1, extra);
        rowLimitY[currentRow] += extra;
        scrollLimitY += extra;
        int expandIndex = rowStarts[row] * tilesPerRow + cell * tilesPerRow + 38;
        int collapseIndex = rowStarts[row] * tilesPerRow + cell * tilesPerRow + 41;
        tiles[expandIndex][8] = 0;
        tiles[expandIndex][9] = 0;
        tiles[collapseIndex][8] = 1;
        tiles[collapseIndex][9] = 1;
        // When the expanded cell is the row's last one, and neither the only cell nor cell 1 of
        // row 2, the row scrolls to its new bottom so the opened text is in view.
        if (cell == tileCounts[row] - 1 && cell != 0 && (row != 2 || cell != 1)) {
            scrollY = rowLimitY[row];
            rowOffsets[row] = rowLimitY[row];
        }
    }

    /**
     * Undoes selectCell with a height measured the same way, so the cell and the rest of the row
     * move back by the same amount. This holds only if the cell's text id and the font are
     * unchanged between the two calls.
     */
    static void deselectCell(int row, int cell) {
        short[] label = tiles[cell * tilesPerRow + rowStarts[row] * tilesPerRow + 5];
        String text = Game.getText(tiles[cell * tilesPerRow + rowStarts[row] * tilesPerRow + 5][17]);
        short lines = Game.fonts[1].wrapText(text, label[6], false)[0];
        int extra = Game.fonts[1].getTextHeight(lines) + 8;
        tiles[cell * tilesPerRow + rowStarts[row] * tilesPerRow + 7][3] -= extra;
        shiftRow(row, cell + 1, -extra);
        rowLimitY[currentRow] -= extra;
        scrollLimitY -= extra;
        resetCell(row, cell);
        selectedCell = -1;
    }

    /**
     * Adds delta to the y of every tile of cell and of each later cell in the row; cell is counted
     * within the row.
     */
    private static void shiftRow(int row, int cell, int delta) {
        for (; cell < tileCounts[row]; cell++) {
            int start;
            for (int index = start = cell * tilesPerRow + rowStarts[row] * tilesPerRow; index < start + tilesPerRow; index++) {
                tiles[index][3] += (short) delta;
            }
        }
    }

    /**
     * Acts on a cell's first button. Refuses item 21 when lives is 8 and item 20 when lives is at
     * maximum. A non-consumable opens its product through Game.openItem and returns false. A
     * consumable is paid for through GameUtil.adjustScrollPosition(-price). Only a completed
     * consumable purchase returns true and starts the cursor animation on the cell.
     */
    private static boolean activateCell(int row, int cell) {
        boolean bought = false;
        // The cell's item row per tab, as drawFrame maps it.
        int itemIndex = cell + (row == 1 ? 8 : row == 2 ? 6 : 1) + countBlankRows(cell);
        short price = Game.readField(47, itemIndex, 14);
        int itemId;
        boolean activated;
        if ((itemId = Game.getItemId(itemIndex)) == 21 && Game.lives == 8
                || itemId == 20 && Game.maxLives == Game.lives) {
            activated = false;
        } else {
            if (!Game.isConsumable(itemId)) {
                if ((itemId != 21 || Game.lives != 8) && (itemId != 20 || Game.maxLives != Game.lives)) {
                    GameUtil.getProductName(itemId);
                    Game.selectedItem = itemIndex;
                    Game.openItem(itemId);
                }
            } else {
                short amount = Game.readField(47, itemIndex, 15);
                // adjustScrollPosition with a negative amount appears to fail without deducting when
                // funds are short, so the item is added only when it returns true.
                if (GameUtil.adjustScrollPosition(-price)) {
                    // The amount in field 15 goes to the counter slot found for field 17, then
                    // dialog 13 is shown.
                    GameUtil.addToCounter(GameUtil.findItemSlot(Game.readField(47, itemIndex, 17)), amount);
                    Game.showDialog(13, false, true, true, 36, null, null);
                    bought = true;
                }
            }
            activated = bought;
        }
        if (activated) {
            selectCellIndex(cell, row);
        }
        return activated;
    }

    /**
     * Starts the cursor sprite animation over a cell; updateInput clears both fields when the
     * animation ends.
     */
    static void selectCellIndex(int cell, int row) {
        // A finished cursor animation is set again to animation 363; one still running is rewound
        // to frame 0.
        pendingCell = cell;
        pendingRow = row;
        if (cursorSprite.isFinished()) {
            cursorSprite.setAnimation(363, 1);
        } else {
            cursorSprite.setFrameIndex(0);
        }
        int index = cell * tilesPerRow;
        short x;
        short y;
        // Outside row 2, the cursor takes the x of tile cell * tilesPerRow (or -100 past the
        // array) and y -100, the position setMode first gives it. In row 2 it sits at layout 22
        // entry 203.
        if (row != 2) {
            if (index < tiles.length) {
                x = tiles[index][2];
            } else {
                x = -100;
            }
            y = -100;
        } else {
            x = Game.readField(22, 203, 2);
            y = Game.readField(22, 203, 3);
        }
        cursorSprite.x = x;
        cursorSprite.y = y;
    }

    /**
     * Collapses the selected cell of the current row, if there is one.
     */
    static void redrawSelection() {
        if (selectedCell != -1) {
            deselectCell(currentRow, selectedCell);
        }
    }

    /**
     * Counts how many blank items (field 13 is 0) must be skipped to reach the (index + 1)th shown
     * item, counting from item 1. Example: items 2 and 4 blank and index 2. The first pass counts
     * items 1 to 3 and finds 1; the second counts 1 to 4 and finds 2; the third counts 1 to 5,
     * finds 2 again and stops, so cell 2 maps to item 5.
     */
    static int countBlankRows(int index) {
        int blank = 0;
        int previous = -1;
        // Repeat until the count no longer changes, since skipped items widen the range.
        while (blank != previous) {
            previous = blank;
            blank = 0;
            for (int item = 1; item <= index + 1 + previous; item++) {
                if (Game.readField(47, item, 13) == 0) {
                    blank++;
                }
            }
        }
        return blank;
    }

    /**
     * Builds the three-page carousel of mode 2: shuffled offers, then a fixed 1004 entry, then
     * 1003 when the store is available and lives is not 8.
     */
    static void setupScreen() {
        loadModeConstants();
        firstFrame = false;
        bounded = true;
        pageStepX = layoutMetrics[2];
        pageStepY = layoutMetrics[3];
        rowTotal = 3;
        if (screenCodes == null) {
            screenCodes = new int[rowTotal];
        }
        if (Game.shopSprites == null) {
            Game.shopSprites = new Sprite[rowTotal];
            for (int index = 0; index < rowTotal; index++) {
                Game.shopSprites[index] = new Sprite();
            }
        }
        // Example with rowTotal 3: premiumSlot 1 gives one random pick and codes {1000 + p0, 1004,
        // 1003}; premiumSlot 0 gives two picks and {1000 + p0, 1000 + p1, 1004}.
        int premiumSlot = 1;
        if (Game.lives == 8 || !Game.iapEnabled) {
            premiumSlot = 0;
        }
        int[] picks = Game.pickRandom(Game.random, rowTotal - premiumSlot - 1);
        for (int index = 0; index < rowTotal - premiumSlot - 1; index++) {
            screenCodes[index] = 1000 + picks[index];
        }
        screenCodes[rowTotal - premiumSlot - 1] = 1004;
        if (premiumSlot == 1) {
            screenCodes[rowTotal - premiumSlot] = 1003;
        }
        int pageWidth = layoutMetrics[2];
        int pageHeight = layoutMetrics[3];
        int pages = 0;
        // Fresh sprites on each setup, so icons set for an earlier carousel do not carry over.
        optionSpriteA = new Sprite();
        optionSpriteB = new Sprite();
        optionSpriteC = new Sprite();
        // Each page is 21 tiles copied from layout 7 entries 11 to 31 and moved right by page *
        // view width. Its labels 11 and 12 get the offer's texts, and label 27 gets text 248.
        tilesPerRow = 21;
        tiles = new short[rowTotal * tilesPerRow][];
        tilesCopy = new short[rowTotal * tilesPerRow][];
        short groupId = 10000;
        short tileId = 20000;
        for (int screen = 0; screen < rowTotal; screen++) {
            int offsetX = pages * pageWidth;
            // itemIndexForCode turns the page code into the item row whose texts the page shows.
            int itemIndex = itemIndexForCode(screenCodes[screen]);
            for (int part = 0; part < tilesPerRow; part++) {
                int index = screen * tilesPerRow + part;
                int length = Game.layouts[7][part + 11].length;
                tilesCopy[index] = new short[length];
                System.arraycopy(Game.layouts[7][part + 11], 0, tilesCopy[index], 0, length);
                int x = layoutMetrics[0] + offsetX;
                tilesCopy[index][2] += x;
                switch (part + 11) {
                    case 11:
                        tilesCopy[index][17] = Game.readField(47, itemIndex, 11);
                        break;
                    case 12:
                        tilesCopy[index][17] = Game.readField(47, itemIndex, 12);
                        break;
                    case 27:
                        tilesCopy[index][17] = 248;
                        break;
                    default:
                        break;
                }
            }
            // Page s passes group 10000 + s, so its first button gets that group; startPurchase
            // subtracts 10000 to find the page again.
            tileId = remapGroup(screen * tilesPerRow, tilesPerRow, tileId, groupId, tilesCopy);
            pages++;
            groupId++;
        }
        System.arraycopy(tilesCopy, 0, tiles, 0, tilesCopy.length);
        // bounded was set above, so scrollLimitX is the span of all pages, three view widths, and
        // updateScroll wraps scrollX modulo that span.
        if (bounded) {
            scrollLimitX = pages * pageWidth;
        } else {
            scrollLimitX = pages * pageWidth - layoutMetrics[2];
        }
        scrollLimitY = pages * pageHeight;
    }

    /**
     * groupId is the button group given by remapGroup, starting at 10000 for page 0. Item 3 is
     * the 8-lives product its page shows, bought through billing; item 4 is paid for with 5
     * tokens, not coins; other items grant up to six contents from row item+51, with -1 meaning
     * empty.
     */
    static void startPurchase(int groupId) {
        // The page's code minus 1000 is the offer number; its price is field 14 of item row item +
        // 1.
        int item = screenCodes[groupId - 10000] - 1000;
        short price = Game.readField(47, item + 1, 14);
        // Offer 4 after the premium unlock only leaves the shop, with nothing charged.
        if (Game.premiumUnlocked == 1 && item == 4) {
            Game.inShop = false;
            Game.leaveShop = true;
            return;
        }
        if (item == 3) {
            Game.openItem(21);
            return;
        }
        if (item == 4) {
            if (Game.tokens >= 5) {
                Game.tokens -= 5;
                Game.premiumUnlocked = 1;
                Game.inShop = false;
                Game.leaveShop = true;
                return;
            }
            Game.showDialog(0, true, true, true, -1, "NOT ENOUGH TOKENS", "YOU DON'T HAVE ENOUGH TOKENS");
            return;
        }
        // Other offers are charged the price. Only when the charge succeeds are the sound played,
        // the dialog shown and the contents granted.
        if (GameUtil.adjustScrollPosition(-price)) {
            Game.playSound(63);
            String message = Game.getText(163);
            Game.showDialog(0, true, true, true, -1, Game.getText(438), message);
            // Walks content columns 6 to 11 of row item + 51 alongside amount columns 12 to 17:
            // column 6 pairs with 12 and column 11 with 17.
            int column = 6;
            int amountColumn = 0;
            while (column <= 11) {
                short content;
                if ((content = Game.readField(47, item + 51, column)) != -1) {
                    GameUtil.addToCounter(content, Game.readField(47, item + 51, amountColumn + 12));
                }
                column++;
                amountColumn++;
            }
        }
    }

    /**
     * Strips whole thousands into a category, maps the remainder through a row table (unlisted
     * codes map to themselves), then rebases the row from 8 by category. Category 0 adds 1, 1 adds
     * 8, 2 adds 6 and 3 adds 28; any other category gives 0. Examples: 1005 gives row 12 and index
     * 12, 1003 gives row 3 and index 3, and 5 gives row 12 and index 5.
     */
    private static int itemIndexForCode(int code) {
        int category = 0;
        while (code >= 1000) {
            code -= 1000;
            category++;
        }
        int base = code;
        int row;
        switch (code) {
            case 0:
                row = 8;
                break;
            case 1:
                row = 9;
                break;
            case 2:
                row = 10;
                break;
            case 4:
                row = 13;
                break;
            case 5:
                row = 12;
                break;
            case 6:
                row = 14;
                break;
            case 8:
                row = 16;
                break;
            case 9:
                row = 17;
                break;
            case 10:
                row = 18;
                break;
            case 12:
                row = 22;
                break;
            default:
                row = base;
                break;
        }
        int offset = row - 8;
        int index = 0;
        switch (category) {
            case 0:
                index = offset + 1;
                break;
            case 1:
                index = offset + 8;
                break;
            case 2:
                index = offset + 6;
                break;
            case 3:
                index = offset + 28;
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * Renumbers tiles first..first+count-1 of array with consecutive ids from nextId. It rewrites
     * each button's references in fields 10, 11, 14 and 17 that pointed at an old id in the block,
     * and gives the buttons consecutive group ids from groupId. Returns the next free tile id and
     * leaves the next free group id in nextGroupId. Example: ids 5, 7, 9 become 20000, 20001,
     * 20002, and a button whose field 10 was 7 now holds 20001.
     */
    private static short remapGroup(int first, int count, short nextId, short groupId, short[][] array) {
        short[] oldIds = new short[count];
        // Give the tiles new sequential ids, remembering the old ones.
        for (int i = first; i < first + count; i++) {
            if (array[i] != null) {
                oldIds[i - first] = array[i][1];
                array[i][1] = nextId;
                nextId++;
            }
        }
        // Point the references of the buttons (type 6) at the new ids and number the buttons.
        for (int i = first; i < first + count; i++) {
            if (array[i][0] == 6) {
                int[] refFields = {10, 11, 14, 17};
                for (int field : refFields) {
                    short ref = array[i][field];
                    // 0 means no reference. A null tile leaves its oldIds entry at 0, so it is
                    // never matched.
                    if (ref != 0) {
                        boolean found = false;
                        int j;
                        for (j = 0; j < count; j++) {
                            if (oldIds[j] == ref) {
                                found = true;
                                break;
                            }
                        }
                        // A reference to a tile outside the block keeps its value.
                        if (found) {
                            array[i][field] = array[first + j][1];
                        }
                    }
                }
                array[i][13] = groupId;
                groupId++;
            }
        }
        nextGroupId = groupId;
        return nextId;
    }

    /**
     * Same renumbering and reference rewriting as remapGroup, without group ids and without
     * touching nextGroupId.
     */
    private static short remapIds(int first, int count, short nextId, short[][] array) {
        short[] oldIds = new short[count];
        // Give the tiles new sequential ids, remembering the old ones.
        for (int i = first; i < first + count; i++) {
            if (array[i] != null) {
                oldIds[i - first] = array[i][1];
                array[i][1] = nextId;
                nextId++;
            }
        }
        // Point the references of the buttons (type 6) at the new ids.
        for (int i = first; i < first + count; i++) {
            if (array[i][0] == 6) {
                int[] refFields = {10, 11, 14, 17};
                for (int field : refFields) {
                    short ref = array[i][field];
                    if (ref != 0) {
                        boolean found = false;
                        int j;
                        for (j = 0; j < count; j++) {
                            if (oldIds[j] == ref) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            array[i][field] = array[first + j][1];
                        }
                    }
                }
            }
        }
        return nextId;
    }

    /**
     * Returns the group id of the first enabled, unhidden button with a non-negative group that
     * has fired, or -1 when none has. Field 15 picks the trigger: 1 fires while pressed (field 12
     * is 1), and 0 fires on a release inside (field 12 is 2).
     */
    private static int findActiveTile() {
        for (int index = 0; index < tiles.length; index++) {
            short[] tile;
            if ((tile = tiles[index]) != null && tile[0] == 6 && tile[13] >= 0 && tile[0] == 6 && tile[8] == 1
                    && tile[18] == 0) {
                if (tile[15] == 1 && tile[12] == 1) {
                    return tile[13];
                }
                if (tile[15] == 0 && tile[12] == 2) {
                    return tile[13];
                }
            }
        }
        return -1;
    }

    /**
     * Paints a tile's frame (field 6 is the Game.frames index, field 7 the frame number) at its x,
     * y plus dx, dy; field 18 overrides the animation in field 8 while non-negative. A non-zero
     * field 15 is a start delay counted down by Game.frameDelta; the tile is not drawn until it
     * reaches zero, nor on that call. Example: delay 30 with frameDelta 20 gives 10, then 0 with
     * no draw, then drawing on the third call.
     */
    private static void drawTile(short[] tile, int dx, int dy) {
        short frameIndex = tile[6];
        short frameNumber = tile[7];
        short animation;
        if ((animation = tile[18]) < 0) {
            animation = tile[8];
        }
        int delay = tile[15];
        Frame frame;
        if ((frame = Game.frames[frameIndex]) == null) {
            return;
        }
        int previousDelay = delay;
        if (delay != 0) {
            if ((delay -= Game.frameDelta) < 0) {
                delay = 0;
            }
            tile[15] = (short) delay;
        }
        if (delay == 0 && previousDelay > 0) {
            tile[15] = 0;
            return;
        }
        if (delay != 0) {
            return;
        }
        int palette = frame.getPalette();
        // Field 10 set to 1 swaps in palette field 9 for this paint; the frame's previous palette
        // is put back on each path after it is read.
        if (tile[10] == 1) {
            frame.setPalette(tile[9]);
        }
        if (animation < 0) {
            frame.paintFrame(Game.graphics, frameNumber, tile[2] + dx, tile[3] + dy, 0);
        } else {
            // Bit 0x400 with field 13 set hides a finished one-shot animation. updateInput sets
            // field 13 to 1 when such an animation ends without an override in field 18.
            if ((animation & 0x400) != 0 && tile[13] != 0) {
                frame.setPalette(palette);
                return;
            }
            frame.drawAnimation(Game.graphics, animation & ~0x600, frameNumber, tile[2] + dx, tile[3] + dy, 0);
        }
        frame.setPalette(palette);
    }

    /**
     * Draws every tile whose id equals id; drawTileWithChildren draws a button's child this way.
     */
    private static void drawRowTiles(int id, int dx, int dy) {
        for (int index = 0; index < tiles.length; index++) {
            if (tiles[index] != null && tiles[index][1] == id) {
                drawTile(tiles[index], dx, dy);
            }
        }
    }

    /**
     * Draws text in a tile's box (x, y, width field 6, height field 7), with field 14 as a start
     * delay; unlike drawTile, the text appears on the call where the delay reaches zero. Fields
     * 11, 10 and 9 go to Game.drawText. Field 13 selects a marquee (1) or passes true as the last
     * argument (2). The caller's clip is saved and restored.
     */
    private static void drawLabel(String text, short[] tile, int dx, int dy) {
        int delay;
        short previousDelay = (short) (delay = tile[14]);
        if (delay != 0) {
            if ((delay -= Game.frameDelta) < 0) {
                delay = 0;
            }
            tile[14] = (short) delay;
        }
        if (delay == 0 && previousDelay > 0) {
            tile[14] = 0;
        }
        if (delay == 0) {
            short align = tile[10];
            int clipX = Game.getClipX(Game.graphics);
            int clipY = Game.getClipY(Game.graphics);
            int clipWidth = Game.getClipWidth(Game.graphics);
            int clipHeight = Game.getClipHeight(Game.graphics);
            if (tile[13] == 1) {
                // Scrolling text: clip to the tile and move the text over time.
                Game.fonts[1].prepareText(text, null);
                int x = tile[2] + dx;
                int y = tile[3] + dy;
                short width = tile[6];
                short height = tile[7];
                Game.setClip(Game.graphics, x, y, width, height);
                int textWidth;
                if ((textWidth = Frame.lastTextWidth) > tile[6]) {
                    align = 1;
                    int time;
                    if ((time = Game.tickCounter) < 0) {
                        time = 0;
                    }
                    // Marquee offset: text wider than its box slides left 50 pixels per 1000 of
                    // Game.tickCounter and repeats every textWidth + box width + 50 pixels.
                    // Example: width 200 in a 100 box gives dx + 100 at tick 0 and is back to dx
                    // at tick 2000.
                    dx = dx - (time * 50 / 1000 + (textWidth >> 1)) % (textWidth + tile[6] + 50) + textWidth;
                } else {
                    align = 1;
                }
            }
            Game.drawText(text, tile[2] + dx, tile[3] + dy, tile[6], tile[7], tile[11], align, tile[9], tile[13] == 2);
            Game.setClip(Game.graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Draws the text whose id is in field 17; an id of 0 or below draws nothing.
     */
    private static void drawIcon(short[] tile, int dx, int dy) {
        short textId;
        if ((textId = tile[17]) > 0) {
            drawLabel(Game.getText(textId), tile, dx, dy);
        }
    }

    /**
     * Draws a button, only when field 8 is 1, through its child tiles. Hidden (field 18 is 1)
     * draws field 17's child, pressed (field 12 is 1) draws field 11's, and otherwise field 10's.
     * With withLabel, the text tile named by field 14 is drawn too; while pressed, it takes colour
     * field 16 when that is 0 or more and is moved down by field 19.
     */
    private static void drawTileWithChildren(short[] tile, int dx, int dy, boolean withLabel) {
        if (tile[8] == 1) {
            if (tile[18] == 1) {
                if (tile[17] > 0) {
                    drawRowTiles(tile[17], dx, dy);
                }
            } else if (tile[12] == 1) {
                if (tile[11] > 0) {
                    drawRowTiles(tile[11], dx, dy);
                }
            } else if (tile[10] > 0) {
                drawRowTiles(tile[10], dx, dy);
            }
            if (withLabel && tile[14] > 0) {
                short color = -1;
                short offsetY = 0;
                if (tile[12] == 1) {
                    color = tile[16];
                    offsetY = tile[19];
                }
                if (color >= 0) {
                    int colorIndex = indexOfTileId(tile[14]);
                    tiles[colorIndex][9] = color;
                }
                int labelIndex = indexOfTileId(tile[14]);
                drawIcon(tiles[labelIndex], dx, dy + offsetY);
            }
        }
    }

    /**
     * Linear search for a tile id; returns 0 when none matches.
     */
    private static int indexOfTileId(int id) {
        for (int index = 0; index < tiles.length; index++) {
            if (tiles[index][1] == id) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Shows a toggle's state by pointing the button's label field 14 at the second text tile after
     * it when enabled and at the first when disabled.
     */
    private static void setTileFlag(int index, boolean enabled) {
        if (enabled) {
            setTileField(index, 14, findTileId(index, 2));
            return;
        }
        setTileField(index, 14, findTileId(index, 1));
    }

    private static void setTileField(int index, int field, int value) {
        tiles[index][field] = (short) value;
    }

    /**
     * Scans forward from index + 1 for text tiles (type 2) and returns the id of the occurrence-th
     * one, or -1 at the end of the array. Example: a sprite, text A and text B follow the button;
     * occurrence 1 gives A's id and 2 gives B's.
     */
    private static short findTileId(int index, int occurrence) {
        int found = 0;
        int offset = 1;
        while (found <= occurrence) {
            if (tiles[index + offset] != null && tiles[index + offset][0] == 2 && ++found == occurrence) {
                return tiles[index + offset][1];
            }
            offset++;
            if (offset >= tiles.length - index) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Builds mode 6 from layout 8 entries pageIndex to 117, enables every button, sets the
     * vertical range, and sets the music, sound and entry 114 tiles from the current settings.
     */
    static void initMainMenu() {
        // Content height runs from the view top (entry 46) to the bottom of entry 114.
        int contentHeight = Game.readField(8, 114, 3) + Game.readField(8, 114, 7) - Game.readField(8, 46, 3);
        // Small screens start the copy at entry 48 and others at 53, giving 70 or 65 tiles.
        if (GameUtil.isSmallScreen()) {
            pageIndex = 48;
        } else {
            pageIndex = 53;
        }
        int count;
        tiles = new short[count = 117 - pageIndex + 1][];
        tilesCopy = new short[count][];
        short tileId = 20000;
        for (int index = 0; index < count; index++) {
            int length = Game.layouts[8][index + pageIndex].length;
            tilesCopy[index] = new short[length];
            System.arraycopy(Game.layouts[8][index + pageIndex], 0, tilesCopy[index], 0, length);
        }
        for (int index = 0; index < count; index++) {
            // The pass at index 0 numbers every tile 20000 + i and rewrites references. Each later
            // pass starts at index with id 20000 + index, which every tile of the tail already
            // holds, so the ids and references stay as they are.
            remapIds(index, count - index, tileId, tilesCopy);
            if (tilesCopy[index][0] == 6) {
                tilesCopy[index][8] = 1;
            }
            tileId++;
        }
        System.arraycopy(tilesCopy, 0, tiles, 0, tilesCopy.length);
        // When the content fits the view, the limit is 0 or below, and updateDrag does nothing
        // outside Game.state 30.
        scrollLimitY = contentHeight - layoutMetrics[3];
        // The sound is skipped when returning from modes 8 and 9.
        if (Game.soundEnabled && lastMode != 9 && lastMode != 8) {
            Game.playSound(73);
        }
        // Layout entries become tile indexes by subtracting pageIndex: entry 53 is tile 0 on a
        // large screen and tile 5 on a small one.
        setTileFlag(53 - pageIndex, Game.musicEnabled);
        setTileFlag(59 - pageIndex, Game.soundEnabled);
        setTileField(114 - pageIndex, 8, Game.itemActivated ? 1 : 0);
    }

    /**
     * Draws mode 6. It clears field 8 of layout 8 entries 149 and 152, which mode 8 sets before
     * drawing them. It sets scrollY to 0, so tiles draw at their layout positions. Within the view
     * clip, it draws buttons whose field 9 is 1, sprites whose field 11 is 1 and text tiles whose
     * field 18 is 1.
     */
    private static void updateFocus() {
        scrollY = 0;
        Game.writeField(8, 149, 8, 0);
        Game.writeField(8, 152, 8, 0);
        int x = layoutMetrics[0];
        int y = layoutMetrics[1];
        int width = layoutMetrics[2];
        int height = layoutMetrics[3];
        Game.setClip(Game.graphics, x, y, width, height);
        for (int index = 0; index < tiles.length; index++) {
            if (tiles[index][0] == 6 && tiles[index][9] == 1) {
                drawTileWithChildren(tiles[index], 0, -scrollY, true);
            } else if (tiles[index][0] == 1 && tiles[index][11] == 1) {
                drawTile(tiles[index], 0, -scrollY);
            } else if (tiles[index][0] == 2 && tiles[index][18] == 1) {
                drawIcon(tiles[index], 0, -scrollY);
            }
        }
        int screenWidth = Game.getScreenWidth();
        int screenHeight = Game.getScreenHeight();
        Game.setClip(Game.graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws one mode 8 page. page may be one past either end and is wrapped: with 4 pages, -1
     * draws page 3 and 4 draws page 0. Near the end of the span, page 0 is shifted by scrollLimitX
     * to follow the last page. Example: 4 pages of 240 and scrollX 900 put page 3 at -180 and page
     * 0 at 60 relative to the view.
     */
    private static void drawPage(int page) {
        int wrapped = (page + wrapCount) % wrapCount;
        int index = groupStarts[wrapped];
        int shift = 0;
        if (scrollLimitX - scrollX < pageStepX && wrapped == 0) {
            shift = -scrollLimitX;
        }
        // Tiles of a page run until the separator tile (type 301).
        for (; tiles[index][0] != 301; index++) {
            if (tiles[index][0] == 1) {
                drawTile(tiles[index], -scrollX - shift, 0);
            } else if (tiles[index][0] == 2) {
                // Without IAP enabled, text 10337 is swapped for 10387 in the tile itself, so
                // later draws find 10387 already set.
                if (tiles[index][17] == 10337 && !GameUtil.isIapEnabled()) {
                    setTileField(index, 17, 10387);
                }
                drawIcon(tiles[index], -scrollX - shift, 0);
            } else if (tiles[index][0] == 6) {
                drawTileWithChildren(tiles[index], -scrollX - shift, 0, true);
            }
        }
    }

    /**
     * Switches the screen mode. It always clears touch tracking and the scroll position, and
     * rebuilds the tiles when the mode differs from lastMode or is 1. A new mode not handled below
     * keeps a one-slot array.
     */
    static void setMode(int mode) {
        lastTouchX = 0;
        lastTouchY = 0;
        velocityX = 0;
        velocityTouch = 0;
        dragDeltaX = 0;
        dragDeltaY = 0;
        scrollX = 0;
        scrollY = 0;
        screenMode = mode;
        if (mode != lastMode) {
            // A new mode starts from a one-slot array holding null until its case builds the real
            // one.
            tiles = new short[1][];
            tilesCopy = new short[1][];
        }
        if (screenMode != lastMode || screenMode == 1) {
            pageIndex = -1;
            switch (screenMode) {
                case 1:
                    // The cursor sprite is made once and kept across entries.
                    if (cursorSprite == null) {
                        cursorSprite = new Sprite();
                        Frame frame = Game.frames[13];
                        cursorSprite.setImage(frame);
                        cursorSprite.setAnimation(363, 1);
                        cursorSprite.x = -100;
                        cursorSprite.y = -100;
                    }
                    loadModeConstants();
                    firstFrame = true;
                    bounded = false;
                    pageStepX = layoutMetrics[2];
                    // pageStepY is one cell's height, taken from layout 17 entry 102.
                    pageStepY = Game.readField(17, 102, 7);
                    tilesPerRow = 45;
                    // Group and tile ids start again at 10000 and 20000 on each build.
                    nextGroupId = 10000;
                    nextTileId = 20000;
                    rowCountSpecial = 0;
                    selectedCell = -1;
                    for (int index = 54; index < 54 + tilesPerRow; index++) {
                        if (Game.readField(17, index, 0) == 6) {
                            rowCountSpecial++;
                        }
                    }
                    scrollLimitX = 0;
                    // tileCounts is zeroed on every entry, so layoutRow rebuilds each row when it
                    // is first shown. rowOffsets, rowBaseY, rowLimitY and rowStarts are allocated
                    // once and keep their values until that rebuild.
                    if (tileCounts == null) {
                        tileCounts = new int[4];
                    }
                    for (int row = 0; row < 4; row++) {
                        tileCounts[row] = 0;
                    }
                    if (rowOffsets == null) {
                        rowOffsets = new int[4];
                        for (int row = 0; row < 4; row++) {
                            rowOffsets[row] = 0;
                        }
                    }
                    if (rowBaseY == null) {
                        rowBaseY = new int[4];
                        for (int row = 0; row < 4; row++) {
                            rowBaseY[row] = 0;
                        }
                    }
                    if (rowLimitY == null) {
                        rowLimitY = new int[4];
                        for (int row = 0; row < 4; row++) {
                            rowLimitY[row] = 0;
                        }
                    }
                    if (rowStarts == null) {
                        rowStarts = new int[4];
                        for (int row = 0; row < 4; row++) {
                            rowStarts[row] = 0;
                        }
                    }
                    if (rowHeights == null) {
                        rowHeights = new int[4];
                    }
                    for (int row = 0; row < 4; row++) {
                        rowHeights[row] = 1;
                    }
                    rowTotal = 0;
                    columnCount = 0;
                    // Without IAP enabled, items 6 and 7 get field 13 = 0, so layoutRow neither
                    // counts nor places them and countBlankRows skips them. With IAP enabled, item
                    // 6 gets field 13 = 1.
                    if (!GameUtil.isIapEnabled()) {
                        Game.writeField(47, 6, 13, 0);
                        Game.writeField(47, 7, 13, 0);
                    } else {
                        Game.writeField(47, 6, 13, 1);
                    }
                    // Only the current row is built here; the other rows are built when layoutRow
                    // is called for them.
                    layoutRow(currentRow);
                    // The x positions of groups 0..3 start from the loaded layout on every entry.
                    for (int part = 23; part < 47; part++) {
                        Game.resetAttr(17, part, 2);
                    }
                    // Without unlock 3, the x positions of groups 0 and 1 take the loaded ones of
                    // the next group, closing the gap.
                    if (!GameUtil.isUnlocked(3)) {
                        for (int group = 0; group < 2; group++) {
                            for (int part = 0; part < 6; part++) {
                                Game.writeField(17, part + 23 + group * 6, 2, Game.getDefaultAttr(17, part + 23 + 6 * (group + 1), 2));
                            }
                        }
                    }
                    if (!GameUtil.isIapEnabled()) {
                        for (int group = 0; group < 3; group++) {
                            for (int part = 0; part < 6; part++) {
                                // Example: x 100 for a part of group 0 and 160 for group 1 move
                                // group 0 to 70 and group 1 to 140; group 1 then moves again
                                // against group 2.
                                short current = Game.readField(17, part + 23 + group * 6, 2);
                                short next = Game.readField(17, part + 23 + 6 * (group + 1), 2);
                                // Moves the x of groups 0..2 by half the gap to the next group and
                                // pulls the next group left by 20. It works on values already
                                // changed by the block above.
                                Game.writeField(17, part + 23 + group * 6, 2, current - (next - current >> 1));
                                Game.writeField(17, part + 23 + 6 * (group + 1), 2, next - 20);
                            }
                        }
                    }
                    break;
                case 2:
                    setupScreen();
                    break;
                case 6:
                    tiles = null;
                    tilesCopy = null;
                    firstFrame = true;
                    loadModeConstants();
                    initMainMenu();
                    break;
                case 8: {
                    tiles = null;
                    tilesCopy = null;
                    loadModeConstants();
                    firstFrame = false;
                    bounded = true;
                    pageStepX = layoutMetrics[2];
                    pageStepY = layoutMetrics[3];
                    // Mode 8 copies layout 8 entries 158 to 318, or 158 to 301 without unlock 3.
                    screenBase = 158;
                    int last = 318;
                    if (!GameUtil.isUnlocked(3)) {
                        last = 301;
                    }
                    int end = last;
                    int pages = 0;
                    // Each type 301 separator closes a page, so the page count is the separator
                    // count.
                    for (int index = screenBase; index <= end; index++) {
                        if (Game.readField(8, index, 0) == 301) {
                            pages++;
                        }
                    }
                    // Grown when a later entry to mode 8 has more pages (another unlock
                    // state).
                    if (groupStarts == null || groupStarts.length < pages) {
                        groupStarts = new int[pages];
                    }
                    int page = 0;
                    int pageStart = screenBase;
                    // groupStarts records where each page's tiles begin, relative to screenBase; a
                    // page starts right after the previous separator.
                    for (int index = screenBase; index <= end; index++) {
                        // Without IAP enabled, entry 232 of the layout table itself gets text
                        // 10383 before it is copied below.
                        if (!GameUtil.isIapEnabled() && index == 232) {
                            Game.writeField(8, index, 17, 10383);
                        }
                        if (Game.readField(8, index, 0) == 301) {
                            groupStarts[page] = pageStart - screenBase;
                            pageStart = index + 1;
                            page++;
                        }
                    }
                    wrapCount = page;
                    int count;
                    tiles = new short[count = last - screenBase + 1][];
                    tilesCopy = new short[count][];
                    short tileId = 20000;
                    for (int index = 0; index < count; index++) {
                        int length = Game.layouts[8][index + screenBase].length;
                        tilesCopy[index] = new short[length];
                        // Each tile moves right by the page width times its page number; a tile at
                        // or past the last start belongs to the last page. Example: starts 0, 20
                        // and 41 put tile 25 on page 1 and tile 50 on page 2.
                        int pageOfTile = groupStarts.length - 1;
                        for (int search = 0; search < groupStarts.length - 1; search++) {
                            if (groupStarts[search] <= index && index < groupStarts[search + 1]) {
                                pageOfTile = search;
                                break;
                            }
                        }
                        System.arraycopy(Game.layouts[8][index + screenBase], 0, tilesCopy[index], 0, length);
                        tilesCopy[index][2] += pageStepX * pageOfTile;
                    }
                    for (int index = 0; index < count; index++) {
                        remapIds(index, count - index, tileId, tilesCopy);
                        if (tilesCopy[index][0] == 6) {
                            tilesCopy[index][8] = 1;
                        }
                        tileId++;
                    }
                    System.arraycopy(tilesCopy, 0, tiles, 0, tilesCopy.length);
                    // scrollLimitX is the span of all pages, the wrap period used by updateScroll.
                    if (bounded) {
                        scrollLimitX = wrapCount * pageStepX;
                    }
                    scrollLimitY = 0;
                    // If sound 1 is playing on entry, all sounds stop.
                    if (GameUtil.isSoundPlaying(1)) {
                        GameUtil.stopAllSounds();
                    }
                    break;
                }
                case 9: {
                    tiles = null;
                    tilesCopy = null;
                    firstFrame = true;
                    loadModeConstants();
                    int viewHeight = layoutMetrics[3];
                    // Mode 9 uses entries 319 and 320, or only 319 in Game.state 26. State 26 also
                    // gets no credits text and no vertical range.
                    screenBase = 319;
                    int count = 320 - screenBase + 1;
                    if (Game.state == 26) {
                        count = 319 - screenBase + 1;
                    }
                    tiles = new short[count][];
                    tilesCopy = new short[count][];
                    short tileId = 20000;
                    for (int index = 0; index < count; index++) {
                        int length = Game.layouts[8][index + screenBase].length;
                        tilesCopy[index] = new short[length];
                        System.arraycopy(Game.layouts[8][index + screenBase], 0, tilesCopy[index], 0, length);
                    }
                    for (int index = 0; index < count; index++) {
                        remapIds(index, count - index, tileId, tilesCopy);
                        if (tilesCopy[index][0] == 6) {
                            tilesCopy[index][8] = 1;
                        }
                        tileId++;
                    }
                    System.arraycopy(tilesCopy, 0, tiles, 0, tilesCopy.length);
                    if (Game.state != 26) {
                        int textIndex = 320 - screenBase;
                        // The text of tile 320 is formatted with the MIDlet-Version application
                        // property before it is measured.
                        Game.creditsText = Game.formatText(Game.creditsText = Game.getText(tiles[textIndex][17]),
                                Game.midlet.getAppProperty("MIDlet-Version"));
                        // Text height is wrapped lines times line pitch (font height plus
                        // spacing). viewHeight equals layoutMetrics[3], so scrollLimitY comes out
                        // equal to that text height.
                        int textHeight = Game.fonts[1].wrapText(Game.creditsText, tiles[textIndex][6], false)[0]
                                * (Game.fonts[1].getHeight() + Game.fonts[1].getLineSpacing());
                        Game.fonts[1].setColor(tiles[textIndex][9]);
                        scrollLimitY = viewHeight + textHeight - layoutMetrics[3];
                        short[] textLayout = Game.layouts[8][320];
                        animator = new Animator();
                        animator.init(Game.creditsText, textLayout[2], textLayout[3], 15, textLayout[6], textLayout[7], Game.fonts[1]);
                        // scrollY starts at minus the view height; updateInput adds 1 per update
                        // and sets it back to this value after it reaches scrollLimitY.
                        scrollY = -layoutMetrics[3];
                        break;
                    }
                    scrollLimitY = 0;
                    break;
                }
                default:
                    break;
            }
            lastMode = screenMode;
        }
    }

    /**
     * Allocates a new view rectangle and fills it from the mode's layout entry. Mode 1 uses layout
     * 17 entry 101, mode 2 layout 7 entry 49, and modes 6 to 9 layout 8 entry 46; other modes get
     * all zeros.
     */
    private static void loadModeConstants() {
        layoutMetrics = new int[4];
        switch (screenMode) {
            case 1:
                layoutMetrics[0] = Game.readField(17, 101, 2);
                layoutMetrics[1] = Game.readField(17, 101, 3);
                layoutMetrics[2] = Game.readField(17, 101, 6);
                layoutMetrics[3] = Game.readField(17, 101, 7);
                break;
            case 2:
                layoutMetrics[0] = Game.readField(7, 49, 2);
                layoutMetrics[1] = Game.readField(7, 49, 3);
                layoutMetrics[2] = Game.readField(7, 49, 6);
                layoutMetrics[3] = Game.readField(7, 49, 7);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                layoutMetrics[0] = Game.readField(8, 46, 2);
                layoutMetrics[1] = Game.readField(8, 46, 3);
                layoutMetrics[2] = Game.readField(8, 46, 6);
                layoutMetrics[3] = Game.readField(8, 46, 7);
                break;
            default:
                break;
        }
    }

    /**
     * Runs one update: polls touches, sets button press states, advances sprite animations, then
     * scrolls and handles the fired button for the current mode.
     */
    static void updateInput() {
        // Input is polled only while no popup is visible, except in Game.state 30.
        if (!Game.popupVisible) {
            GameUtil.pollInput();
        } else if (Game.state == 30) {
            GameUtil.pollInput();
        }
        if (!Game.popupVisible) {
            for (int index = 0; index < tiles.length; index++) {
                short[] tile;
                // Field 12 of an enabled, unhidden button becomes 1 while pressed inside and
                // records the press point. It becomes 0 when not pressed inside, and 2 on a
                // release inside both the button and a button-sized rectangle at the recorded
                // press point. Tiles 49, 105 and 161 never become 1 here.
                if ((tile = tiles[index]) != null && tile[0] == 6 && tile[8] == 1 && tile[18] == 0) {
                    if (Game.isPressedInside(tile[2] - scrollX, tile[3] - scrollY, tile[6], tile[7])) {
                        if (index != 49 && index != 105 && index != 161) {
                            tile[12] = 1;
                            Game.pressY = Game.touchY;
                            Game.pressX = Game.touchX;
                        }
                    } else {
                        tile[12] = 0;
                    }
                    if (Game.isReleasedInside(tile[2] - scrollX, tile[3] - scrollY, tile[6], tile[7])
                            && Game.isReleasedInside(Game.pressX, Game.pressY, tile[6], tile[7])) {
                        tile[12] = 2;
                    }
                }
            }
        }
        try {
            // Advance the animations of the sprite tiles (type 1).
            for (int index = 0; index < tiles.length; index++) {
                short[] tile;
                if ((tile = tiles[index]) != null && tile[0] == 1) {
                    short frameIndex = tile[6];
                    Frame frame = Game.frames[frameIndex];
                    int frameNumber = tile[7];
                    short animation;
                    if ((animation = tile[18]) < 0) {
                        animation = tile[8];
                    }
                    if (animation >= 0 && frame != null) {
                        // Field 14 accumulates elapsed time, and frame durations are scaled by
                        // Game.animationSpeed.
                        int time = tile[14] + Game.frameDelta;
                        // Animations with bit 0x400 or 0x200 set play once, advancing until the
                        // last frame. Example: durations of 100 and 250 elapsed from frame 0 leave
                        // frame 2 with 50 carried, given at least 4 frames.
                        if ((animation & 0x600) != 0) {
                            int sequence = animation & ~0x600;
                            int frameCount = frame.getFrameCount(sequence);
                            for (; frameNumber < frameCount - 1; frameNumber = (frameNumber + 1) % frameCount) {
                                int duration = frame.getFrameDuration(sequence, frameNumber) * Game.animationSpeed;
                                if (time < duration) {
                                    break;
                                }
                                time -= duration;
                            }
                            tile[7] = (short) frameNumber;
                            // At the last frame, an override animation in field 18 ends and the
                            // tile restarts field 8's animation from frame 0. Without an override,
                            // field 13 becomes 1, which drawTile reads to hide a finished 0x400
                            // animation.
                            if (frameNumber >= frameCount - 1) {
                                if (tile[18] >= 0) {
                                    tile[18] = -1;
                                    time = 0;
                                    tile[7] = 0;
                                } else {
                                    tile[13] = 1;
                                }
                            }
                        } else {
                            int frameCount = frame.getFrameCount(animation);
                            int duration = frame.getFrameDuration(animation, frameNumber) * Game.animationSpeed;
                            // Looping animations advance at most 20 frames per update, so a long
                            // frameDelta cannot run through many cycles at once.
                            int steps = 20;
                            while (time >= duration) {
                                time -= duration;
                                frameNumber = (frameNumber + 1) % frameCount;
                                duration = frame.getFrameDuration(animation, frameNumber) * Game.animationSpeed;
                                if (--steps <= 0) {
                                    break;
                                }
                            }
                            tile[7] = (short) frameNumber;
                        }
                        tile[14] = (short) time;
                    }
                }
            }
        } catch (Exception e) {}
        switch (screenMode) {
            case 1: {
                int oldScrollY = scrollY;
                updateDrag();
                int newScrollY = scrollY;
                // The scrollY change from updateDrag moves the current row's own offset, which is
                // then kept within rowBaseY..rowLimitY, with the clamped value written back to
                // scrollY. Example: base 120, limit 260 and offset 300 become 260.
                rowOffsets[currentRow] += newScrollY - oldScrollY;
                int row = currentRow;
                int minOffset = rowBaseY[row];
                int maxOffset;
                // An offset below the base, or a limit below the base, pins the row to its base.
                if ((maxOffset = rowLimitY[row]) - minOffset >= 0 && rowOffsets[row] >= minOffset) {
                    if (rowOffsets[row] > maxOffset) {
                        rowOffsets[row] = maxOffset;
                        scrollY = maxOffset;
                    }
                } else {
                    rowOffsets[row] = minOffset;
                    scrollY = minOffset;
                }
                // The swipe sound plays once per drag, on the first update that actually scrolls.
                if (Game.touchState == 4 && !swipeConsumed && oldScrollY != scrollY) {
                    Game.playSound(70);
                    swipeConsumed = true;
                }
                loadModeConstants();
                int active = findActiveTile();
                int first;
                int end = (first = rowStarts[currentRow]) + tileCounts[currentRow];
                for (int cell = first; cell < end; cell++) {
                    for (int part = 0; part < tilesPerRow; part++) {
                        if (tiles[cell * tilesPerRow + part][0] == 6) {
                            int[] bounds;
                            (bounds = new int[4])[0] = tiles[cell * tilesPerRow + part][2];
                            bounds[1] = tiles[cell * tilesPerRow + part][3];
                            bounds[2] = tiles[cell * tilesPerRow + part][6];
                            bounds[3] = tiles[cell * tilesPerRow + part][7];
                            // Hide buttons that are scrolled out of the view.
                            if (bounds[1] + bounds[3] / 2 - rowOffsets[currentRow] < layoutMetrics[1]) {
                                tiles[cell * tilesPerRow + part][18] = 1;
                            } else if (bounds[1] + bounds[3] - rowOffsets[currentRow] > layoutMetrics[1] + layoutMetrics[3]) {
                                tiles[cell * tilesPerRow + part][18] = 1;
                            } else {
                                tiles[cell * tilesPerRow + part][18] = 0;
                            }
                        }
                    }
                }
                // An empty row 2 ignores any fired button.
                if (currentRow == 2 && tileCounts[2] == 0) {
                    active = -1;
                }
                // The cursor animation advances only while a cell is pending and clears the
                // pending cell once it finishes.
                if (pendingCell > -1 && pendingRow > -1 && cursorSprite != null) {
                    cursorSprite.update(Game.frameDelta);
                    if (cursorSprite.isFinished()) {
                        pendingCell = -1;
                        pendingRow = -1;
                    }
                }
                if (active != -1 && !Game.popupVisible) {
                    // The first button of a cell (remainder 0) activates it. Input is consumed
                    // unless the item is one activateCell refuses: item 21 at 8 lives, or item 20
                    // at full lives.
                    if (active % rowCountSpecial == 0 && !Game.popupVisible) {
                        int itemId;
                        // activatedCell is the button's cell, and the item id uses the same
                        // cell-to-item mapping as drawFrame's itemIndex.
                        if (((itemId = Game.getItemId((activatedCell = countPagesBefore(active)) + 1 + countBlankRows(activatedCell))) != 21
                                || Game.lives != 8)
                                && (itemId != 20 || Game.maxLives != Game.lives)) {
                            Game.consumeInput(true);
                        }
                        int cell = rowStarts[currentRow] + activatedCell;
                        short textId = tiles[cell * tilesPerRow + 1][17];
                        // Row 3 opens the special item, or shows a message instead in the trial
                        // version.
                        if (currentRow == 3) {
                            if (Game.trialVersion) {
                                Game.showMessage(1, true, true, false, true, 71, 436, 553);
                                return;
                            }
                            Game.openSpecialItem(activatedCell, false);
                            return;
                        }
                        // In the trial version, with completion 0 done and free plays not 0, row 2
                        // is blocked in play modes 2 and 8, except for a cell whose part 1 text is
                        // 381.
                        if (Game.trialVersion && GameUtil.hasCompleted(0) && currentRow == 2
                                && (Game.playMode == 8 || Game.playMode == 2) && textId != 381 && Game.freePlays != 0) {
                            Game.showMessage(1, true, true, false, true, 71, 436, 553);
                            return;
                        }
                        // Cells 4, 6 and 15 of row 2 are replaced by the cell of group 10000,
                        // counted from this row's start. A successful purchase there is saved
                        // without setting Game.itemActivated.
                        if (activatedCell == 15 && currentRow == 2 || activatedCell == 4 && currentRow == 2
                                || activatedCell == 6 && currentRow == 2) {
                            activatedCell = countPagesBefore(10000);
                            if (activateCell(currentRow, activatedCell)) {
                                Game.playSound(63);
                                GameUtil.saveFullHeader();
                            }
                            return;
                        }
                        // A successful activation plays sound 63, saves, and sets
                        // Game.itemActivated, which the menu reflects on entry 114.
                        if (activateCell(currentRow, activatedCell)) {
                            Game.playSound(63);
                            GameUtil.saveFullHeader();
                            if (!Game.itemActivated) {
                                Game.itemActivated = true;
                            }
                        }
                        return;
                    }
                    // Buttons 3 and 4 of a cell toggle its expansion. With nothing open, the cell
                    // opens; otherwise the open cell closes and the tapped one opens unless it is
                    // the same cell, so tapping an open cell closes it.
                    if (active % rowCountSpecial == 3 || active % rowCountSpecial == 4 && !Game.popupVisible) {
                        int cell;
                        if ((cell = countPagesBefore(active)) > 1 && GameUtil.isIapEnabled()) {
                            if (selectedCell == -1) {
                                Game.playSound(70);
                                selectCell(currentRow, cell);
                                return;
                            }
                            int previous = selectedCell;
                            deselectCell(currentRow, previous);
                            Game.consumeInput(true);
                            if (previous != cell) {
                                selectCell(currentRow, cell);
                            }
                            return;
                        }
                        if (selectedCell == -1) {
                            Game.playSound(70);
                            selectCell(currentRow, cell);
                            return;
                        }
                        int previous = selectedCell;
                        deselectCell(currentRow, previous);
                        Game.consumeInput(true);
                        if (previous != cell) {
                            selectCell(currentRow, cell);
                        }
                    }
                }
                return;
            }
            case 2: {
                int oldScrollX = scrollX;
                updateScroll();
                if (Game.touchState == 4 && !swipeConsumed && oldScrollX != scrollX) {
                    Game.playSound(70);
                    swipeConsumed = true;
                }
                // Each page's part 13 is kept enabled. The group of the last page found in view
                // goes to field 13 of layout 7 entry 24.
                short visibleGroup = -1;
                for (int screen = 0; screen < rowTotal; screen++) {
                    if (isRowVisible(screen * tilesPerRow + 13)) {
                        tiles[screen * tilesPerRow + 13][8] = 1;
                        visibleGroup = tiles[screen * tilesPerRow + 13][13];
                    } else {
                        tiles[screen * tilesPerRow + 13][8] = 1;
                    }
                    int item;
                    // The icon sprites follow the visible page's parts 2, 3 and 4 in screen
                    // coordinates. In the wrap zone, a negative x is moved by scrollLimitX to
                    // where page 0 is redrawn.
                    if ((item = screenCodes[screen] - 1000) == 4) {
                        if (isRowVisible(screen * tilesPerRow + 2)) {
                            int x = tiles[screen * tilesPerRow + 2][2] - scrollX;
                            short y = tiles[screen * tilesPerRow + 2][3];
                            // Example: limit 720, view 240 and scrollX 600 take page 0's icon at x
                            // 50 to -550, then move it to 170.
                            if (!firstFrame && scrollX > scrollLimitX - layoutMetrics[2] && x < 0) {
                                x = scrollLimitX + x;
                            }
                            optionSpriteA.x = x;
                            optionSpriteA.y = y;
                            // Offer 4 uses frame set 36, animation 2, for its first icon.
                            optionSpriteA.setImage(Game.frames[36]);
                            optionSpriteA.setAnimation(2, -1);
                        }
                        if (isRowVisible(screen * tilesPerRow + 3)) {
                            int x = tiles[screen * tilesPerRow + 3][2] - scrollX;
                            short y = tiles[screen * tilesPerRow + 3][3];
                            optionSpriteB.x = x - scrollLimitX;
                            optionSpriteB.y = y;
                        }
                        if (isRowVisible(screen * tilesPerRow + 4)) {
                            int x = tiles[screen * tilesPerRow + 4][2] - scrollX;
                            short y = tiles[screen * tilesPerRow + 4][3];
                            optionSpriteC.x = x - scrollLimitX;
                            optionSpriteC.y = y;
                        }
                    } else if (item == 3) {
                        // Offer 3 shows item row 6's frame and animation.
                        short frameIndex = Game.readField(47, 6, 6);
                        short animation = Game.readField(47, 6, 8);
                        if (isRowVisible(screen * tilesPerRow + 2)) {
                            int x = tiles[screen * tilesPerRow + 2][2] - scrollX;
                            short y = tiles[screen * tilesPerRow + 2][3];
                            if (!firstFrame && scrollX > scrollLimitX - layoutMetrics[2] && x < 0) {
                                x = scrollLimitX + x;
                            }
                            optionSpriteA.x = x;
                            optionSpriteA.y = y;
                            optionSpriteA.setImage(Game.frames[frameIndex]);
                            optionSpriteA.setAnimation(animation, -1);
                        }
                        if (isRowVisible(screen * tilesPerRow + 3)) {
                            int x = tiles[screen * tilesPerRow + 3][2] - scrollX;
                            short y = tiles[screen * tilesPerRow + 3][3];
                            optionSpriteB.x = x - scrollLimitX;
                            optionSpriteB.y = y;
                        }
                        if (isRowVisible(screen * tilesPerRow + 4)) {
                            int x = tiles[screen * tilesPerRow + 4][2] - scrollX;
                            short y = tiles[screen * tilesPerRow + 4][3];
                            optionSpriteC.x = x - scrollLimitX;
                            optionSpriteC.y = y;
                        }
                    } else {
                        // Other offers show their first three contents from row item + 51, playing
                        // each content's animation plus 1. Content 15 takes item row 6's icon, and
                        // other contents go through itemIndexForCode.
                        int itemRow = item + 51;
                        for (int slot = 0; slot < 3; slot++) {
                            short content;
                            int contentIndex = itemIndexForCode((content = Game.readField(47, itemRow, 6 + slot)) + 1000);
                            if (content == 15) {
                                contentIndex = 6;
                            }
                            short frameIndex = Game.readField(47, contentIndex, 6);
                            int animation = Game.readField(47, contentIndex, 8) + 1;
                            switch (slot) {
                                case 0:
                                    if (isRowVisible(screen * tilesPerRow + 2)) {
                                        int x = tiles[screen * tilesPerRow + 2][2] - scrollX;
                                        short y = tiles[screen * tilesPerRow + 2][3];
                                        if (!firstFrame && scrollX > scrollLimitX - layoutMetrics[2] && x < 0) {
                                            x = scrollLimitX + x;
                                        }
                                        optionSpriteA.x = x;
                                        optionSpriteA.y = y;
                                        optionSpriteA.setImage(Game.frames[frameIndex]);
                                        optionSpriteA.setAnimation(animation, -1);
                                    }
                                    break;
                                case 1:
                                    if (isRowVisible(screen * tilesPerRow + 3)) {
                                        int x = tiles[screen * tilesPerRow + 3][2] - scrollX;
                                        short y = tiles[screen * tilesPerRow + 3][3];
                                        if (!firstFrame && scrollX > scrollLimitX - layoutMetrics[2] && x < 0) {
                                            x = scrollLimitX + x;
                                        }
                                        optionSpriteB.x = x;
                                        optionSpriteB.y = y;
                                        optionSpriteB.setImage(Game.frames[frameIndex]);
                                        optionSpriteB.setAnimation(animation, -1);
                                    }
                                    break;
                                case 2:
                                    if (isRowVisible(screen * tilesPerRow + 4)) {
                                        int x = tiles[screen * tilesPerRow + 4][2] - scrollX;
                                        short y = tiles[screen * tilesPerRow + 4][3];
                                        if (!firstFrame && scrollX > scrollLimitX - layoutMetrics[2] && x < 0) {
                                            x = scrollLimitX + x;
                                        }
                                        optionSpriteC.x = x;
                                        optionSpriteC.y = y;
                                        optionSpriteC.setImage(Game.frames[frameIndex]);
                                        optionSpriteC.setAnimation(animation, -1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                Game.writeField(7, 24, 13, visibleGroup);
                // pageIndex rounds forward once scrollX is more than a tenth of a page past a page
                // start. Example: width 240 and scrollX 500 are 20 past page 2, which stays 2;
                // scrollX 530 is 50 past and gives 3.
                int snap = layoutMetrics[2] / 10;
                if (scrollX % layoutMetrics[2] > snap) {
                    pageIndex = (scrollX + layoutMetrics[2]) / layoutMetrics[2];
                    return;
                }
                pageIndex = scrollX / layoutMetrics[2];
                return;
            }
            case 6: {
                updateDrag();
                // A queued action index beyond Game.menuActions is dropped without running.
                if (queuedAction != -1) {
                    int action;
                    if ((action = queuedAction) < Game.menuActions.length) {
                        GameUtil.runAction(Game.menuActions[action], false);
                        GameUtil.saveFullHeader();
                    }
                    queuedAction = -1;
                }
                int active = findActiveTile();
                // confirmPressed is set by button 50 in the switch below, so the screen change
                // happens on the update after the press.
                if (confirmPressed) {
                    Game.changeScreen(1, 54);
                    confirmPressed = false;
                }
                // Entry 114's field 8 mirrors Game.itemActivated on every update.
                if (Game.itemActivated) {
                    setTileField(114 - pageIndex, 8, 1);
                } else {
                    setTileField(114 - pageIndex, 8, 0);
                }
                switch (active) {
                    // Sound toggle. When sound is off and something still plays, all sounds stop
                    // and the calling thread sleeps 600 ms. The tile then shows the new state, and
                    // effect 69 plays when sound is being turned on.
                    case 8:
                        try {
                            if (GameUtil.isAnySoundPlaying() && !Game.soundEnabled) {
                                GameUtil.stopAllSounds();
                                Thread.sleep(600L);
                            }
                        } catch (Exception e) {}
                        setTileFlag(59 - pageIndex, !Game.soundEnabled);
                        if (!Game.soundEnabled) {
                            Game.playEffect(69, false, true);
                        }
                        Game.soundEnabled = !Game.soundEnabled;
                        GameUtil.saveFullHeader();
                        break;
                    case 50:
                        Game.consumeInput(true);
                        confirmPressed = true;
                        break;
                    // Exit: stops sounds, sets Game.exitRequested and shows message 25.
                    case 76:
                        Game.consumeInput(true);
                        GameUtil.stopAllSounds();
                        Game.exitRequested = true;
                        Game.showMessage(25, false, true, false, true, 5, 39, 2080);
                        break;
                    // Music toggle: turning music off closes DialogScreen, and turning it on
                    // starts music 1 when none is playing.
                    case 133:
                        Game.musicEnabled = !Game.musicEnabled;
                        setTileFlag(53 - pageIndex, Game.musicEnabled);
                        if (!Game.musicEnabled) {
                            DialogScreen.close();
                        }
                        if (Game.musicEnabled && !Game.musicPlaying) {
                            Game.playMusic(1);
                        }
                        GameUtil.saveFullHeader();
                        break;
                    default:
                        break;
                }
                // Buttons outside the vertical view are hidden, and their field 17 is set to their
                // normal child (field 10), the child drawTileWithChildren draws for a hidden
                // button.
                for (int index = 0; index < tiles.length; index++) {
                    if (isColumnVisible(index)) {
                        if (tiles[index][0] == 6) {
                            setTileField(index, 18, 0);
                        }
                    } else if (tiles[index][0] == 6) {
                        setTileField(index, 18, 1);
                        setTileField(index, 17, tiles[index][10]);
                    }
                }
                return;
            }
            case 7:
                return;
            case 8: {
                updateScroll();
                // pageIndex rounds to the nearest page, and wrapIndex wraps it. Example: pageStepX
                // 240, 4 pages and scrollX 850 are 130 past page 3, over half, so pageIndex is 4
                // and wrapIndex 0.
                int half = pageStepX >> 1;
                if (scrollX % pageStepX > half) {
                    pageIndex = (scrollX + pageStepX) / pageStepX;
                } else {
                    pageIndex = scrollX / pageStepX;
                }
                wrapIndex = (pageIndex + wrapCount) % wrapCount;
                return;
            }
            case 9: {
                int oldScrollY = scrollY;
                updateDrag();
                if (Game.touchState == 4 && !swipeConsumed && oldScrollY != scrollY) {
                    Game.playSound(70);
                    swipeConsumed = true;
                }
                // The text advances by 1 per update and restarts at minus the view height after
                // reaching scrollLimitY.
                if (scrollY < scrollLimitY) {
                    scrollY++;
                } else {
                    scrollY = -layoutMetrics[3];
                }
                // Animator speed follows the last drag: 6 after dragging up, -2 after dragging
                // down, 1 otherwise. dragDeltaY is reset only on release.
                if (dragDeltaY < 0) {
                    animPhase = 6;
                } else if (dragDeltaY > 0) {
                    animPhase = -2;
                } else {
                    animPhase = 1;
                }
                if (animator != null) {
                    animator.setSpeed(animPhase);
                }
                // Button 137 closes the credits.
                switch (findActiveTile()) {
                    case 137:
                        Game.creditsClosed = true;
                        Game.consumeInput(true);
                        break;
                    default:
                        break;
                }
                for (int index = 0; index < tiles.length; index++) {
                    if (isColumnVisible(index)) {
                        if (tiles[index][0] == 6) {
                            setTileField(index, 18, 0);
                        }
                    } else if (tiles[index][0] == 6) {
                        setTileField(index, 18, 1);
                        setTileField(index, 17, tiles[index][10]);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves scrollX for the horizontal paged modes. Drags move it by the pointer step, and a
     * release starts a fling. While untouched, it eases to the nearest page edge unless firstFrame
     * is set. Finally it wraps into 0..scrollLimitX-1.
     */
    private static void updateScroll() {
        // No pages means no scrolling; this also keeps the modulo by scrollLimitX at the end from
        // dividing by zero.
        if (scrollLimitX <= 0) {
            return;
        }
        int viewX = layoutMetrics[0];
        int viewY = layoutMetrics[1];
        int viewWidth = layoutMetrics[2];
        int viewHeight = layoutMetrics[3];
        // Touch states 4 and 2 stop any fling; mode 2 also sets redraw flags 1 and 2.
        if (Game.touchState == 4 || Game.touchState == 2) {
            velocityX = 0;
            if (screenMode == 2) {
                Game.redrawFlags = (Game.redrawFlags |= 1) | 2;
            }
        }
        if (Game.touchState == 4) {
            if (Game.isPressedInside(layoutMetrics[0], layoutMetrics[1], layoutMetrics[2], layoutMetrics[3])) {
                // Coming from Game.previousState 23 marks the swipe as consumed, so no swipe sound
                // plays for it.
                if (!swipeConsumed && Game.previousState == 23) {
                    swipeConsumed = true;
                }
                int delta = Game.pointerX - lastTouchX;
                scrollX -= delta;
                dragDeltaX = -delta;
                Game.redrawFlags |= 2;
            }
        } else if (Game.touchState == 3) {
            fling: {
                // With firstFrame set, the fling is the last drag step, capped at plus or minus
                // 100.
                if (firstFrame) {
                    if ((velocityX = dragDeltaX) > 100) {
                        velocityX = 100;
                    } else if (velocityX < -100) {
                        velocityX = -100;
                    }
                    dragDeltaX = 0;
                } else if (Math.abs(dragDeltaX) > 5 && Game.swipeSpeed > Game.swipeThreshold) {
                    if ((velocityX = dragDeltaX) > 0) {
                        if (screenMode != 2) {
                            Game.playSound(70);
                        }
                        velocityX = 100;
                    } else if (velocityX < 0) {
                        if (screenMode != 2) {
                            Game.playSound(70);
                        }
                        velocityX = -100;
                    }
                    dragDeltaX = 0;
                } else {
                    // A slower release with a swipe direction flings 100 toward that side. The
                    // exception is when scrollX lies within a third of a page past the page start
                    // (negative speed) or before it (positive speed); then it moves 50 toward the
                    // nearer page edge.
                    if (Game.swipeSpeed < 0) {
                        int pageStart = pageIndex * layoutMetrics[2];
                        int third = layoutMetrics[2] / 3;
                        if (!(0 < scrollX - pageStart && scrollX - pageStart < third)) {
                            if (screenMode != 2 && Game.swipeSpeed < -20 && Game.isDraggedInside(viewX, viewY, viewWidth, viewHeight)) {
                                Game.playSound(70);
                            }
                            velocityX = 100;
                            break fling;
                        }
                    }
                    if (Game.swipeSpeed > 0) {
                        int pageStart = pageIndex * layoutMetrics[2];
                        int third = layoutMetrics[2] / 3;
                        if (!(0 < pageStart - scrollX && pageStart - scrollX < third)) {
                            if (screenMode != 2 && Game.isDraggedInside(viewX, viewY, viewWidth, viewHeight)) {
                                Game.playSound(70);
                            }
                            velocityX = -100;
                            break fling;
                        }
                    }
                    if (currentSwipeDelta() > 0) {
                        velocityX = 50;
                    } else {
                        velocityX = -50;
                    }
                }
            }
            // Release ends the drag, so the next drag can play the swipe sound again.
            swipeConsumed = false;
            Game.redrawFlags |= 2;
        }
        if (Game.touchState == 0 || Game.touchState == 3) {
            settle: {
                if (!firstFrame) {
                    // Ease towards the nearest page.
                    int distance = currentSwipeDelta() * speedScale;
                    if (7 < distance && distance <= 70 && velocityX >= 0) {
                        velocityX = 10;
                        break settle;
                    }
                    if (distance > 0 && distance <= 7 && velocityX >= 0) {
                        velocityX = 1;
                        break settle;
                    }
                    if (-70 <= distance && distance < -7 && velocityX <= 0) {
                        velocityX = -10;
                        break settle;
                    }
                    if (-7 <= distance && distance < 0 && velocityX <= 0) {
                        velocityX = -1;
                        break settle;
                    }
                    if (distance == 0) {
                        velocityX = 0;
                        speedScale = 1;
                        break settle;
                    }
                }
                // Otherwise velocity decays by 10 per update and stops once below 10.
                if (velocityX > 0) {
                    velocityX -= 10;
                } else if (velocityX < 0) {
                    velocityX += 10;
                }
                if (Math.abs(velocityX) < 10) {
                    velocityX = 0;
                    speedScale = 1;
                }
            }
        }
        // The double modulo keeps scrollX in 0..scrollLimitX-1 for negative values too. Example:
        // limit 720 and scrollX -30 give 690.
        scrollX = ((scrollX += velocityX * speedScale) % scrollLimitX + scrollLimitX) % scrollLimitX;
        lastTouchX = Game.pointerX;
    }

    /**
     * Vertical scroll for list modes. A drag moves scrollY against the pointer. A release starts a
     * fling of the last step, capped at plus or minus 100, that loses 10 per update. scrollY stays
     * within 0..scrollLimitY, and mode 9 may go below 0. Example: a last step of 30 scrolls 20
     * more and then 10 after release.
     */
    private static void updateDrag() {
        int oldScrollY = scrollY;
        // No vertical range means no scrolling, except in Game.state 30.
        if (scrollLimitY <= 0 && Game.state != 30) {
            return;
        }
        if (Game.touchState == 4) {
            if (Game.isPressedInside(layoutMetrics[0], layoutMetrics[1], layoutMetrics[2], layoutMetrics[3])) {
                int delta = Game.pointerY - lastTouchY;
                // In mode 9, a drag applies only while scrollY is at least minus the view height;
                // otherwise scrollY is pinned there.
                if (screenMode != 9) {
                    scrollY -= delta;
                    dragDeltaY = delta;
                } else if (scrollY >= -layoutMetrics[3]) {
                    scrollY -= delta;
                    dragDeltaY = delta;
                } else {
                    scrollY = -layoutMetrics[3];
                }
            }
        } else if (Game.touchState == 3) {
            if ((velocityTouch = dragDeltaY) > 100) {
                velocityTouch = 100;
            } else if (velocityTouch < -100) {
                velocityTouch = -100;
            }
            dragDeltaY = 0;
            swipeConsumed = false;
        }
        if (velocityTouch > 0) {
            velocityTouch -= 10;
        } else if (velocityTouch < 0) {
            velocityTouch += 10;
        }
        if (Math.abs(velocityTouch) < 10) {
            velocityTouch = 0;
        }
        if ((scrollY -= velocityTouch) > scrollLimitY) {
            scrollY = scrollLimitY;
        } else if (scrollY < 0 && screenMode != 9) {
            scrollY = 0;
        }
        lastTouchY = Game.pointerY;
        // Mode 1 plays its swipe sound in updateInput instead, and the sound is skipped when
        // coming from Game.previousState 23.
        if (Game.touchState == 4 && screenMode != 1 && !swipeConsumed && oldScrollY != scrollY && Game.previousState != 23) {
            Game.playSound(70);
            swipeConsumed = true;
        }
    }

    /**
     * Draws the current mode. Modes 7 and 10 draw nothing, and any mode without a case draws the
     * mode 1 list.
     */
    static void drawScreen() {
        switch (screenMode) {
            case 1:
                drawFrame();
                return;
            case 2: {
                int x = layoutMetrics[0];
                int y = layoutMetrics[1];
                int width = layoutMetrics[2];
                int height = layoutMetrics[3];
                Game.setClip(Game.graphics, x, y, width, height);
                // The three icon sprites are painted first, under the page texts, and only once
                // each has a frame.
                if (optionSpriteA.frame != null) {
                    GameUtil.paintSprite(optionSpriteA);
                }
                if (optionSpriteB.frame != null) {
                    GameUtil.paintSprite(optionSpriteB);
                }
                if (optionSpriteC.frame != null) {
                    GameUtil.paintSprite(optionSpriteC);
                }
                for (int screen = 0; screen < rowTotal; screen++) {
                    int item = screenCodes[screen] - 1000;
                    new StringBuffer().append("").append(Game.readField(47, item + 1, 14));
                    // Offer 4 has a fixed title and text. Its price comes from the product price
                    // with Game.iapEnabled, else it is 5, and text 569 replaces it once premium is
                    // unlocked. Part 15 is drawn when field 12 of layout 7 entry 24 is 1, else
                    // part 14.
                    if (item == 4) {
                        drawLabel(Game.getText(247), tiles[screen * tilesPerRow], -scrollX, 0);
                        drawLabel(Game.getText(570), tiles[screen * tilesPerRow + 1], -scrollX, 0);
                        int itemId = Game.getItemId(item + 1);
                        String price;
                        if (Game.iapEnabled) {
                            price = GameUtil.getProductPrice(itemId);
                        } else {
                            price = "5";
                        }
                        if (Game.readField(7, 24, 12) == 1) {
                            drawTile(tiles[screen * tilesPerRow + 15], -scrollX, 0);
                        } else {
                            drawTile(tiles[screen * tilesPerRow + 14], -scrollX, 0);
                        }
                        if (Game.premiumUnlocked > 0) {
                            drawLabel(Game.getText(569), tiles[screen * tilesPerRow + 16], -scrollX, 0);
                        } else {
                            drawLabel(price, tiles[screen * tilesPerRow + 16], -scrollX, 0);
                        }
                    } else {
                        int itemId;
                        if (item == 3) {
                            itemId = 21;
                            String title = Game.getText(Game.readField(47, 6, 11));
                            String description = Game.getText(Game.readField(47, 6, 18));
                            if (!Game.isConsumable(21)) {
                                title = GameUtil.getProductName(21);
                            }
                            drawLabel(title, tiles[screen * tilesPerRow], -scrollX, 0);
                            drawLabel(description, tiles[screen * tilesPerRow + 1], -scrollX, 0);
                        } else {
                            int itemRow = item + 51;
                            for (int slot = 0; slot < 3; slot++) {
                                short content;
                                short amount;
                                // Up to three contents are listed; -1, ids of 15 or more, and
                                // amounts of 0 or less are skipped.
                                if ((content = Game.readField(47, itemRow, 6 + slot)) != -1 && content < 15
                                        && (amount = Game.readField(47, itemRow, 12 + slot)) > 0) {
                                    drawTile(tiles[screen * tilesPerRow + 5 + slot], -scrollX, 0);
                                    drawLabel("X" + amount, tiles[screen * tilesPerRow + 8 + slot], -scrollX, 0);
                                }
                            }
                            drawTile(tiles[screen * tilesPerRow + 11], -scrollX, 0);
                            drawTile(tiles[screen * tilesPerRow + 12], -scrollX, 0);
                            itemId = Game.getItemId(item + 1);
                        }
                        if (Game.readField(7, 24, 12) == 1) {
                            drawTile(tiles[screen * tilesPerRow + 15], -scrollX, 0);
                        } else {
                            drawTile(tiles[screen * tilesPerRow + 14], -scrollX, 0);
                        }
                        String price;
                        // A missing or empty product price falls back to the price tile's own
                        // text.
                        if ((price = GameUtil.getProductPrice(itemId)) != null && !price.equals("")) {
                            drawLabel(price, tiles[screen * tilesPerRow + 16], -scrollX, 0);
                        } else {
                            drawIcon(tiles[screen * tilesPerRow + 16], -scrollX, 0);
                        }
                    }
                    // Near the end, the first page is drawn again to the right so the carousel wraps.
                    if (bounded && scrollX > scrollLimitX - layoutMetrics[2]) {
                        // wrapX moves each page's tiles left by scrollX and right by the full
                        // span, placing page 0 just after the last page. Example: limit 720, view
                        // 240 and scrollX 600 give wrapX 120, so page 0 starts 120 pixels into the
                        // view.
                        int wrapX = scrollLimitX - scrollX;
                        if (item == 4) {
                            drawLabel(Game.getText(247), tiles[screen * tilesPerRow], wrapX, 0);
                            drawLabel(Game.getText(570), tiles[screen * tilesPerRow + 1], wrapX, 0);
                            drawTileWithChildren(tiles[screen * tilesPerRow + 13], wrapX, 0, true);
                        } else {
                            int wrappedItemId;
                            if (item == 3) {
                                wrappedItemId = 21;
                                String title = Game.getText(Game.readField(47, 6, 11));
                                String description = Game.getText(Game.readField(47, 6, 18));
                                if (!Game.isConsumable(21)) {
                                    title = GameUtil.getProductName(21);
                                }
                                drawLabel(title, tiles[screen * tilesPerRow], wrapX, 0);
                                drawLabel(description, tiles[screen * tilesPerRow + 1], wrapX, 0);
                            } else {
                                int itemRow = item + 51;
                                for (int slot = 0; slot < 3; slot++) {
                                    short content;
                                    short amount;
                                    if ((content = Game.readField(47, itemRow, 6 + slot)) != -1 && content < 15
                                            && (amount = Game.readField(47, itemRow, 12 + slot)) > 0) {
                                        drawTile(tiles[screen * tilesPerRow + 5 + slot], wrapX, 0);
                                        drawLabel("X" + amount, tiles[screen * tilesPerRow + 8 + slot], wrapX, 0);
                                    }
                                }
                                drawTile(tiles[screen * tilesPerRow + 11], wrapX, 0);
                                drawTile(tiles[screen * tilesPerRow + 12], wrapX, 0);
                                wrappedItemId = Game.getItemId(item + 1);
                            }
                            drawTileWithChildren(tiles[screen * tilesPerRow + 13], wrapX, 0, true);
                            String price;
                            if ((price = GameUtil.getProductPrice(wrappedItemId)) != null && !price.equals("")) {
                                drawLabel(price, tiles[screen * tilesPerRow + 16], wrapX, 0);
                                // With a price drawn, the text fallback below is skipped.
                                continue;
                            }
                        }
                        drawIcon(tiles[screen * tilesPerRow + 16], wrapX, 0);
                    }
                }
                int screenWidth = Game.getScreenWidth();
                int screenHeight = Game.getScreenHeight();
                Game.setClip(Game.graphics, 0, 0, screenWidth, screenHeight);
                return;
            }
            case 6:
                updateFocus();
                return;
            case 7:
                return;
            case 8: {
                // Mode 8 shows entries 149 and 152 and draws the page counter, text 125 with page
                // number and count. It then draws the current page and both neighbours, so partial
                // pages show while scrolling.
                Game.writeField(8, 149, 8, 1);
                Game.writeField(8, 152, 8, 1);
                Game.drawLayoutElement(8, 149);
                Game.drawLayoutElement(8, 152);
                Game.drawLayoutElement(8, 148);
                String[] values = new String[]{Game.formatNumber(wrapIndex + 1), Game.formatNumber(wrapCount)};
                Game.drawText(Game.formatText(Game.getText(125), values), 8, 147);
                int x = layoutMetrics[0];
                int y = layoutMetrics[1];
                int width = layoutMetrics[2];
                int height = layoutMetrics[3];
                Game.setClip(Game.graphics, x, y, width, height);
                drawPage(wrapIndex);
                drawPage(wrapIndex + 1);
                drawPage(wrapIndex - 1);
                int screenWidth = Game.getScreenWidth();
                int screenHeight = Game.getScreenHeight();
                Game.setClip(Game.graphics, 0, 0, screenWidth, screenHeight);
                return;
            }
            case 9: {
                // Mode 9 draws title tile 319 and the credits animator.
                int textIndex = 319 - screenBase;
                drawIcon(tiles[textIndex], 0, 0);
                if (animator != null) {
                    animator.draw(Game.graphics);
                }
                int screenWidth = Game.getScreenWidth();
                int screenHeight = Game.getScreenHeight();
                Game.setClip(Game.graphics, 0, 0, screenWidth, screenHeight);
                return;
            }
            case 10:
                return;
            default:
                drawFrame();
                return;
        }
    }

    /**
     * True when a tile's x lies in the view shifted by scrollX. In the wrap zone, when firstFrame
     * is not set, page 0's redrawn copy is tested too. Example: view 0 to 240, limit 720 and
     * scrollX 600 fail a tile at x 50 on the first test, but the second range, -120 to 120, holds
     * it.
     */
    private static boolean isRowVisible(int index) {
        if (layoutMetrics[0] + scrollX <= tiles[index][2] && tiles[index][2] < layoutMetrics[0] + layoutMetrics[2] + scrollX) {
            return true;
        }
        if (!firstFrame && scrollX > scrollLimitX - layoutMetrics[2]) {
            int wrapped = scrollX - scrollLimitX;
            if (layoutMetrics[0] + wrapped <= tiles[index][2] && tiles[index][2] < layoutMetrics[0] + layoutMetrics[2] + wrapped) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vertical counterpart of isRowVisible using y, scrollY and scrollLimitY; modes 6 and 9 use it
     * to hide buttons outside the view.
     */
    private static boolean isColumnVisible(int index) {
        if (layoutMetrics[1] + scrollY <= tiles[index][3] && tiles[index][3] < layoutMetrics[1] + layoutMetrics[3] + scrollY) {
            return true;
        }
        if (!firstFrame && scrollY > scrollLimitY - layoutMetrics[3]) {
            int wrapped = scrollY - scrollLimitY;
            if (layoutMetrics[1] + wrapped <= tiles[index][3] && tiles[index][3] < layoutMetrics[1] + layoutMetrics[3] + wrapped) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signed distance to the nearer page edge: back to the page start in the first half of a page,
     * forward to the next start otherwise. Example: width 240 gives -100 at offset 100 and 40 at
     * offset 200.
     */
    private static int currentSwipeDelta() {
        int half = layoutMetrics[2] >> 1;
        int offset;
        if ((offset = scrollX % layoutMetrics[2]) <= half) {
            return -offset;
        }
        return layoutMetrics[2] - offset;
    }
}
