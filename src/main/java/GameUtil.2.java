/**
 * Utility helpers for cell scanning, card activation, and item use.
 */
public final class GameUtil extends Game {



    /**
     * Resolves the pending card or item action for a tap at column x, row y. Rows index units
     * directly and slotCounts from row 10, so y - 10 is the slotCounts row. Hover is cleared even
     * when the action is refused.
     */
    private static void handleCellAction(int x, int y) {
        Game.hoverX = -1; Game.hoverY = -1;
        if (Game.pendingIndex >= 0) {
            // A refused tile event returns before anything else, so the action stays pending and
            // no charge is spent.
            if (!checkTileEvent()) return;
        }
        Game.roundDirty = true;

        switch (Game.pendingAction) {

            case 0:
            case 1:
            case 2:
                Game.pendingAction = -1;
                break;

            case 3: {
                Game.playSfx(78);
                // spawnSlots holds (x, y) pairs: pair k sits at 2k and 2k + 1. Resetting to -1
                // marks every pair unfilled.
                for (int i = 0; i < Game.spawnSlots.length; i++) Game.spawnSlots[i] = -1;
                for (int i = 0; i < 3; i++) {
                    boolean ok = true;
                    // Here ok means "still searching". A cell is drawn up to 500 times. If every
                    // draw is rejected, ok stays true and pair i stays -1, so no effect or hit
                    // fires for it.
                    for (int j = 0; ok && j < 500; j++) {
                        boolean dup = false;
                        int rx = Game.randRange(0, 8);
                        int ry = Game.randRange(10, 20);
                        for (int k = 0; k < 3; k++) {
                            if (Game.spawnSlots[k << 1] == rx && Game.spawnSlots[(k << 1) + 1] == ry) { dup = true; break; }
                            // With spawnMode above zero, only cells whose slot count is positive
                            // are accepted.
                            if (Game.spawnMode > 0 && Game.slotCounts[rx][ry - 10] <= 0) { dup = true; break; }
                        }
                        // An accepted cell is stored and sets ok to false, which ends the search
                        // for this pair.
                        if (dup) { ok = true; } else { Game.spawnSlots[i << 1] = rx; Game.spawnSlots[(i << 1) + 1] = ry; ok = false; }
                    }
                    if (!ok) {
                        int px = Game.boardLeft + Game.spawnSlots[i << 1] * Game.cellW + (Game.cellW >> 1);
                        int py = Game.boardTop + (Game.spawnSlots[(i << 1) + 1] - 10) * Game.cellH + (Game.cellW >> 1);
                        if (Game.spawnSlots[i << 1] >= 0) {
                            Game.addEffect(px, py, 4116, Game.randRange(2, 4), 0, 1500000, 0, 0);
                            Game.hitCell(Game.spawnSlots[i << 1], Game.spawnSlots[(i << 1) + 1], true, 1500);
                        }
                    }
                }
                Game.pendingAction = -1;
                break;
            }

            case 4:
                if (Game.aimActive) {
                    int px = Game.boardLeft + x * Game.cellW + (Game.cellW >> 1);
                    int py = Game.boardTop + (y - 10) * Game.cellH + (Game.cellW >> 1);
                    int side;
                    // The side is 1 on the left half of the screen and 2 on the right half.
                    if (px < (Game.screenWidth() >> 1)) side = 1;
                    else side = 2;

                    if (Game.units[x][y] == null && Game.slotCounts[x][y - 10] > 0) {
                        Game.hitCell(x, y, false, 0);
                        Game.addEffectFull(px, py, 4121, side, 0, 999999, 0, 0, 0, 27);
                    } else {
                        // Returning here leaves the action pending and the charge unspent, so the
                        // player can tap another cell.
                        if (Game.units[x][y] == null || !Game.units[x][y].hasFlag(32)) return;
                        Game.addEffectFull(px, py, 4121, side, 0, 999999, 0, 0, 0, 27);
                        // Flag 32768 is cleared before the hit, as it is in case 13.
                        if (Game.units[x][y].hasFlag(32768)) Game.units[x][y].removeFlags(32768);
                        // Types 6, 7 and 8 get the extra false argument and a 250 delay.
                        if (Game.units[x][y].type == 7 || Game.units[x][y].type == 8 || Game.units[x][y].type == 6) Game.hitCell(x, y, false, 250, false);
                        else Game.hitCell(x, y, false, 0);
                        Game.pendingCost = 0;
                    }

                    Game.pendingAction = -1;
                }
                break;

            case 5: {
                Game.playSfx(73);
                for (int i = 0; i < Game.spawnSlots.length; i++) Game.spawnSlots[i] = -1;
                for (int i = 0; i < 3; i++) {
                    boolean ok = true;
                    for (int j = 0; ok && j < 500; j++) {
                        boolean dup = false;
                        int rx = Game.randRange(0, 8);
                        int ry = Game.randRange(10, 20);
                        for (int k = 0; k < 3; k++) {
                            if (Game.spawnSlots[k << 1] == rx && Game.spawnSlots[(k << 1) + 1] == ry) { dup = true; break; }
                            // only cells with a flagged type-6 unit or an open slot are accepted
                            if ((Game.units[rx][ry] == null || Game.units[rx][ry].type != 6 || !Game.units[rx][ry].hasFlag(16))
                                    && (Game.spawnMode <= 0 || Game.slotCounts[rx][ry - 10] <= 0)) { dup = true; break; }
                        }
                        if (dup) { ok = true; } else { Game.spawnSlots[i << 1] = rx; Game.spawnSlots[(i << 1) + 1] = ry; ok = false; }
                    }
                    if (!ok) {
                        int px = Game.boardLeft + Game.spawnSlots[i << 1] * Game.cellW + (Game.cellW >> 1);
                        int py = Game.boardTop + (Game.spawnSlots[(i << 1) + 1] - 10) * Game.cellH + (Game.cellW >> 1);
                        int side = 0;
                        // The side picks a quadrant: 0 is top-left, 1 top-right, 2 bottom-left and
                        // 3 bottom-right.
                        if (py > (Game.viewHeight >> 1)) side += 2;
                        if (px > (Game.viewWidth >> 1)) side++;
                        if (Game.spawnSlots[i << 1] >= 0) {
                            Game.addEffect(px, py, 4127, side, 0, 999999, 0, 0);
                            if (Game.units[Game.spawnSlots[i << 1]][Game.spawnSlots[(i << 1) + 1]] != null
                                    && Game.units[Game.spawnSlots[i << 1]][Game.spawnSlots[(i << 1) + 1]].type == 6) {
                                Game.hitCell(Game.spawnSlots[i << 1], Game.spawnSlots[(i << 1) + 1], true, 500, false);
                            } else {
                                Game.hitCell(Game.spawnSlots[i << 1], Game.spawnSlots[(i << 1) + 1], true, 500);
                            }
                        }
                    }
                }
                Game.pendingAction = -1;
                break;
            }

            case 6: {
                int i = -1, j = -1, k = -1;
                // This needs at least three columns with a slotCount entry of 0 or more. These
                // loops have no attempt limit, unlike the 500-draw searches above.
                while (i < 0) {
                    int t = Game.randRange(0, 8), rc = 0;
                    for (int m = 0; m < Game.slotCounts[t].length; m++) if (Game.slotCounts[t][m] >= 0) rc++;
                    if (rc > 0) i = t;
                }
                while (j == i || j < 0) {
                    int t = Game.randRange(0, 8), rc = 0;
                    for (int m = 0; m < Game.slotCounts[t].length; m++) if (Game.slotCounts[t][m] >= 0) rc++;
                    if (rc > 0) j = t;
                }
                while (k == j || k == i || k < 0) {
                    int t = Game.randRange(0, 8), rc = 0;
                    for (int m = 0; m < Game.slotCounts[t].length; m++) if (Game.slotCounts[t][m] >= 0) rc++;
                    if (rc > 0) k = t;
                }
                Game.playSfx(34);
                clearVisited();
                for (int t = 10; t < 20; t++) {
                    // The three columns start 0, 300 and 600 apart, and each row adds spacing. For
                    // example, row 15 of column j gets 300 + 5 * spacing.
                    if (Game.units[i][t] != null && (Game.units[i][t].type == 7 || Game.units[i][t].type == 8 || Game.units[i][t].type == 6)) Game.hitCell(i, t, true, 0 + Game.spacing * Math.abs(t - 10), false);
                    else Game.hitCell(i, t, true, 0 + Game.spacing * Math.abs(t - 10));
                }
                for (int t = 10; t < 20; t++) {
                    if (Game.units[j][t] != null && (Game.units[j][t].type == 7 || Game.units[j][t].type == 8 || Game.units[j][t].type == 6)) Game.hitCell(j, t, true, 300 + Game.spacing * Math.abs(t - 10), false);
                    else Game.hitCell(j, t, true, 300 + Game.spacing * Math.abs(t - 10));
                }
                for (int t = 10; t < 20; t++) {
                    if (Game.units[k][t] != null && (Game.units[k][t].type == 7 || Game.units[k][t].type == 8 || Game.units[k][t].type == 6)) Game.hitCell(k, t, true, 600 + Game.spacing * Math.abs(t - 10), false);
                    else Game.hitCell(k, t, true, 600 + Game.spacing * Math.abs(t - 10));
                }
                int mx = Game.boardLeft + i * Game.cellW + (Game.cellW >> 1);
                int my = Game.boardTop + (Game.cellW >> 1);
                // Markers on the top row use the same 0, 300 and 600 offsets as their columns.
                Game.addMarker(mx, my, 0);
                Game.addMarker(Game.boardLeft + j * Game.cellW + (Game.cellW >> 1), my, 300);
                Game.addMarker(Game.boardLeft + k * Game.cellW + (Game.cellW >> 1), my, 600);
                Game.pendingAction = -1;
                break;
            }

            case 7:
                Game.pendingAction = -1;
                break;

            case 8:
                Game.playSfx(64);
                advanceGrowth();
                Game.pendingAction = -1;
                break;

            case 9:
                Game.moveBudget = 5;
                Game.pendingAction = -1;
                Game.playSfx(35);
                for (int py = 0; py < 20; py++) {
                    for (int px = 0; px < 8; px++) {
                        // Only units with flag 128 and without flag 16 change pose.
                        if (Game.units[px][py] != null && Game.units[px][py].hasFlag(128) && !Game.units[px][py].hasFlag(16)) {
                            Game.units[px][py].updatePose(true);
                        }
                    }
                }
                break;

            case 10:
                Game.pendingAction = -1;
                // A value of -1 means unset, so repeated use keeps the first tick.
                if (Game.savedTick == -1) {
                    Game.savedTick = Game.currentTick();
                }
                break;

            case 11: {
                if (!Game.aimActive) break;
                // A unit already carrying flag 32768 counts as empty and cannot be marked again.
                boolean empty = Game.units[x][y] == null || Game.units[x][y].hasFlag(32768);
                if (!empty && (Game.units[x][y].hasFlag(8) || Game.units[x][y].type == 1)) {
                    Game.units[x][y].addFlags(32768);
                    Game.playSfx(79);
                    Game.pendingAction = -1;
                    break;
                }
                // A tap that marks nothing returns with the action still pending and the charge
                // unspent.
                return;
            }

            case 12: {
                Game.addEffect(Game.screenWidth() >> 1, Game.screenHeight() >> 1, 4132, 0, 0, 999999, 0, 0);
                for (int sy = 0; sy < 20; sy++) {
                    for (int sx = 0; sx < 8; sx++) {
                        if (Game.units[sx][sy] != null && Game.units[sx][sy].hasFlag(128) && Game.units[sx][sy].hasFlag(16))
                            Game.hitCell(sx, sy, true, 1000, false);
                    }
                }
                Game.pendingAction = -1;
                break;
            }

            case 13: {
                Game.playSfx(73);
                boolean hasHorse = false;
                for (int vy = 0; vy < 20; vy++) {
                    for (int vx = 0; vx < 8; vx++) {
                        if (Game.units[vx][vy] != null && Game.units[vx][vy].hasFlag(8)) hasHorse = true;
                    }
                }
                if (hasHorse) {
                    Game.addEffect(Game.screenWidth() >> 1, Game.screenHeight() >> 1, 4130, 0, 0, 999999, 0, 0);
                    for (int vy = 0; vy < 20; vy++) {
                        for (int vx = 0; vx < 8; vx++) {
                            if (Game.units[vx][vy] != null && Game.units[vx][vy].hasFlag(8)) {
                                if (Game.units[vx][vy].hasFlag(32768)) Game.units[vx][vy].removeFlags(32768);
                                Game.hitCell(vx, vy, true, 1200);
                            }
                        }
                    }
                    // With no flag-8 unit, the action stays pending and every slot of kind 13
                    // among the first four is disabled. The charge is still spent.
                    Game.pendingAction = -1;
                } else {
                    for (int vx = 0; vx < 4; vx++) {
                        if (Game.slotKinds[vx] == 13) Game.slotEnabled[vx] = false;
                    }
                }
                break;
            }
            case 14:
                Game.addEffect(Game.screenWidth() >> 1, Game.screenHeight(), 4131, 1, 0, 1500000, 0, 0);
                Game.bossSpawned = true;
                Game.pendingAction = -1;
                break;
        }

        // Each resolved tap spends one charge. Resetting usedSlot to -1 keeps a later call from
        // spending it again. Charges have no lower bound here.
        if (Game.usedSlot >= 0) {
            int tmp = Game.slotCharges[Game.usedSlot];
            tmp--;
            Game.slotCharges[Game.usedSlot] = tmp;
            Game.usedSlot = -1;
        }
        Game.nextTab = -1;
        Game.pendingCount = 0;
    }

    /**
     * Adds 5 to the value of each unit with flag 512, capped at 99. For example, 97 becomes 99,
     * not 102. Units without flag 1 also return to their idle pose.
     */
    static void advanceGrowth() {
        for (int iy = 0; iy < 20; iy++) {
            for (int ix = 0; ix < 8; ix++) {
                if (Game.units[ix][iy] != null && Game.units[ix][iy].hasFlag(512)) {
                    Game.units[ix][iy].value += 5;
                    if (Game.units[ix][iy].value > 99) Game.units[ix][iy].value = 99;
                    if (!Game.units[ix][iy].hasFlag(1)) {
                        Game.units[ix][iy].setIdlePose(false);
                    }
                }
            }
        }
    }
}
