public final class GameUtil extends Game {
	static void drawFrame() {
		if (visible) {
			// A full repaint is composed into layer and then rendered. Otherwise the last composed
			// mainState is just rendered again.
			if (needsRedraw) {
				setLayer(layer);
				if (stage == 26) {
					drawPanel(19, 0, 0, 0);
				}
				int l1 = 1;
				do {
					if (l1 >= 13)
						break;
					// Rows 1..12 and columns 1..10 keep every i2±1 and l1±1 inside the 12x14 solid
					// grid. The -2 in the screen position maps grid index 2 to boardX/boardY.
					for (int i2 = 1; i2 < 11; i2++) {
						int k2 = 0;
						int i3 = boardX + cellSize * (i2 - 2);
						int i4 = boardY + cellHeight * (l1 - 2);
						// A solid cell always gets frame 3, plus one overlay chosen by its right
						// and lower neighbours. The four cases cover every combination.
						if (solid[i2][l1]) {
							tileSets[1].paintFrame(canvas, 3, i3, i4, 0);
							if (solid[i2 + 1][l1] && solid[i2][l1 + 1]) {
								tileSets[1].paintFrame(canvas, 0, i3, i4, 0);
								continue;
							}
							if (solid[i2][l1 + 1] && !solid[i2 + 1][l1]) {
								tileSets[1].paintFrame(canvas, 1, i3, i4, 0);
								continue;
							}
							if (solid[i2 + 1][l1] && !solid[i2][l1 + 1]) {
								tileSets[1].paintFrame(canvas, 2, i3, i4, 0);
							} else if (!solid[i2 + 1][l1] && !solid[i2][l1 + 1]) {
								tileSets[1].paintFrame(canvas, 50, i3, i4, 0);
							}
							continue;
						}
						// neighbour bits: 0x80 top-left, 0x40 top, 0x20 top-right, 0x10 left,
						// 0x08 right, 0x04 bottom-left, 0x02 bottom, 0x01 bottom-right
						if (solid[i2 - 1][l1 - 1])
							k2 += 128;
						if (solid[i2][l1 - 1])
							k2 += 64;
						if (solid[i2 + 1][l1 - 1])
							k2 += 32;
						if (solid[i2 - 1][l1])
							k2 += 16;
						if (solid[i2 + 1][l1])
							k2 += 8;
						if (solid[i2 - 1][l1 + 1])
							k2 += 4;
						if (solid[i2][l1 + 1])
							k2 += 2;
						if (solid[i2 + 1][l1 + 1])
							k2++;
						int mask;
						// The four orthogonal bits together are 0x5A (0x40 top, 0x10 left, 0x08
						// right, 0x02 bottom). The three-sided masks below are tried only while
						// mask is still 0, so at most one of these five frames is drawn.
						if ((k2 & 0x5a) == 90) {
							tileSets[1].paintFrame(canvas, 11, i3, i4, 0);
							mask = 0x5a;
						} else {
							mask = 0;
						}
						if (mask == 0 && (k2 & 0x52) == 82) {
							tileSets[1].paintFrame(canvas, 9, i3, i4, 0);
							mask = 82;
						}
						if (mask == 0 && (k2 & 0x1a) == 26) {
							tileSets[1].paintFrame(canvas, 13, i3, i4, 0);
							mask = 26;
						}
						if (mask == 0 && (k2 & 0x58) == 88) {
							tileSets[1].paintFrame(canvas, 15, i3, i4, 0);
							mask = 88;
						}
						if (mask == 0 && (k2 & 0x4a) == 74) {
							tileSets[1].paintFrame(canvas, 35, i3, i4, 0);
							mask = 74;
						}
						// Corner pairs come next: right+bottom (0x0A), top+right (0x48),
						// left+bottom (0x12) and top+left (0x50). Each match ANDs k4 down to the
						// bits that pair does not cover, so a diagonal next to a drawn pair does
						// not get its own piece as well.
						if (mask == 0) {
							int k4 = k2;
							if ((k2 & 0xa) == 10) {
								tileSets[1].paintFrame(canvas, 17, i3, i4, 0);
								k4 &= 0xd0;
							}
							if ((k4 & 0x48) == 72) {
								tileSets[1].paintFrame(canvas, 18, i3, i4, 0);
								k4 &= 0x16;
							}
							if ((k4 & 0x12) == 18) {
								tileSets[1].paintFrame(canvas, 37, i3, i4, 0);
								k4 &= 0x68;
							}
							if ((k4 & 0x50) == 80) {
								tileSets[1].paintFrame(canvas, 38, i3, i4, 0);
								k4 &= 0xb;
							}
							// Single edges are drawn only when no corner pair matched. Each edge
							// clears itself and its two adjacent diagonals. For example, top
							// clears 0x80|0x40|0x20 by keeping 0x1F.
							if (k4 == k2) {
								if ((k4 & 0x40) == 64) {
									tileSets[1].paintFrame(canvas, 8, i3, i4, 0);
									k4 &= 0x1f;
								}
								if ((k4 & 8) == 8) {
									tileSets[1].paintFrame(canvas, 6, i3, i4, 0);
									k4 &= 0xd6;
								}
								if ((k4 & 2) == 2) {
									tileSets[1].paintFrame(canvas, 5, i3, i4, 0);
									k4 &= 0xf8;
								}
								if ((k4 & 0x10) == 16) {
									tileSets[1].paintFrame(canvas, 34, i3, i4, 0);
									k4 &= 0x6b;
								}
							}
							// Whatever diagonal bits survive the clearing above each add one small
							// corner frame.
							if ((k4 & 1) == 1)
								tileSets[1].paintFrame(canvas, 4, i3, i4, 0);
							if ((k4 & 4) == 4)
								tileSets[1].paintFrame(canvas, 33, i3, i4, 0);
							if ((k4 & 0x20) == 32)
								tileSets[1].paintFrame(canvas, 7, i3, i4, 0);
							if ((k4 & 0x80) == 128)
								tileSets[1].paintFrame(canvas, 49, i3, i4, 0);
						}
					}
					l1++;
				} while (true);
				if (hasBonus) {
					drawButton(19, 14);
					drawButton(19, 16);
					drawButton(19, 15);
					drawLabel(19, 65);
					if (hasActiveUnits() && selectedTab == -1) {
						drawButton(19, 52);
						drawLabel(19, 54);
					}
				}
				if (soundOn) {
					drawIcon(19, 72);
				} else {
					drawIcon(19, 75);
				}
				if (musicOn) {
					drawSound(99, 19, 2);
				} else {
					drawSound(100, 19, 2);
				}
				boolean flag = false;
				for (int k1 = 0; k1 < 3; k1++) {
					if (slotData[k1 * 3] > -1) {
						flag = true;
						break;
					}
				}
				short word0 = readSlot(19, 70, 3);
				if (!flag && !isBattle) {
					drawString(formatText(getText(126), formatNumber(goldTier1)), 19, 157, 0, -word0, false);
				} else if (soundOn) {
					drawString(formatText(getText(126), (new StringBuffer()).append("").append(formatNumber(goldTier1)).toString()), 19, 139, 0, -word0, false);
				} else {
					drawString(formatText(getText(126), (new StringBuffer()).append("").append(formatNumber(goldTier1)).toString()), 19, 157, 0, -word0, false);
				}
				if (isBattle) {
					if (slots[0].sprite != null)
						;
				} else {
					for (int i = 0; i < 3; i++) {
						if (slotData[i * 3] != -1 && slots[i].sprite != null && slots[i].marker != -1)
							paintSprite(slots[i]);
					}
				}
				if (hasActiveUnits()) {
					drawButton(19, 52);
					drawLabel(19, 54);
					drawIcon(19, 55);
				}
				setLayer(nextLayer);
				renderState(canvas, mainState, 0, 0);
				// Cleared last, so the next frame only re-renders until something sets it again.
				needsRedraw = false;
			} else {
				renderState(canvas, mainState, 0, 0);
			}
		}
	}

static void buildCollisionMap()
    {
        // The grid has a two-cell empty border on every side. Cell (i, j) mirrors tiles[i-2][j-2],
        // so tiles must be at least 8x10. A negative tile counts as empty.
        if(solid == null)
            solid = new boolean[12][14];
        for(int j = 0; j < 14; j++)
        {
            for(int i = 0; i < 12; i++)
                if(j == 0 || j == 1 || j == 12 || j == 13 || i == 0 || i == 1 || i == 10 || i == 11)
                    solid[i][j] = false;
                else
                if(tiles[i - 2][j - 2] < 0)
                    solid[i][j] = false;
                else
                    solid[i][j] = true;

        }

    }
static void setLevelTier(int i)
    {
        // Thresholds are strict, so a value equal to a tier's gold limit falls into the tier
        // below. For example, i == goldTier1 gives tier 0. checkKeyAction(2) runs on every path,
        // and its result is ignored.
        if(i > goldTier3)
        {
            checkKeyAction(2);
            levelTier = 3;
        }
        else
        if(i > goldTier2)
        {
            checkKeyAction(2);
            levelTier = 2;
        }
        else
        if(i > goldTier1)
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

private static int pickVariant(int i)
    {
        int j = -1;
        switch(i)
        {
        case 0:
            // 0 picks a random variant via randomRange(2, 5) and 1 always gives 5. Any other input
            // returns -1.
            j = randomRange(2, 5);
            break;
        case 1:
            j = 5;
            break;
        default:
            break;
        }
        return j;
    }
   
private static void drawStatusPanel()
    {
        if(!checkKeyAction(1))
        {
            drawBox(22, 187, 8, 380);
            drawBox(22, 188, 8, 380);
        }
        if(!isIapEnabled())
        {
            drawBox(22, 187, 8, 450);
            drawBox(22, 188, 8, 451);
            drawGlyph(22, 186, 0, 0);
            drawString(getLabel(statusLabelId), 22, 189, 0, 0, false);
            drawToggle(22, 197, false, 0, 0);
            drawString(getLabel(statusLabelId), 22, 198, 0, 0, false);
        }
        if(checkKeyAction(3))
        {
            if(gold == 8)
            {
                drawBox(22, 191, 8, 399);
                drawBox(22, 192, 8, 399);
            } else
            {
                drawSpacer(22, 191, 8);
                drawSpacer(22, 192, 8);
            }
            if(gold == 8)
            {
                drawGlyph(22, 190, 0, 0);
                drawBox(22, 191, 8, 399);
                drawBox(22, 192, 8, 399);
                drawBox(22, 190, 8, 0);
            } else
            {
                drawGlyph(22, 190, 0, 0);
            }
            // The countdown runs 1,800,000 ms, which is 30 minutes, from startTime. Once that has
            // elapsed, the value passed to formatClock is negative.
            long l = System.currentTimeMillis() - startTime;
            if(gold < goldGoal)
            {
                drawString(formatClock((int)(1800000L - l)), 22, 194, 0, 0, false);
            }
            else
            {
                drawLabel(22, 195);
            }
            drawString((new StringBuffer()).append("").append(gold).toString(), 22, 193, 0, 0, false);
        }
    }

static void addToCounter(int key, int val)
{
    // Out-of-range keys are ignored, and countersDirty is set only when a counter changed.
    if(key >= 0 && key < counters.length) {
        counters[key] += val;
        countersDirty = true;
    }

}
/**
 * Rows 35..54 of table 47 are scanned. The first row whose column 1 equals itemId returns its
 * column 6, and -1 means no match.
 */
static int findItemSlot(int itemId)
    {
        int gp;
        for(gp = 0; gp < 20; gp++)
        {
            short word0 = readSlot(47, gp + 35, 1);
            if(word0 == itemId)
                break;
        }

        if(gp < 20)
            return readSlot(47, gp + 35, 6);
        else
            return -1;
    }

public static void resetState2()
    {
        roundIndex = 1;
        roundCount = 1;
        lastRound = -1;
        // Slot 0 of the history starts at 0 and the other 137 at -1. The three arrays are
        // reallocated on every reset.
        tileHistory = new int[138];
        tileFlags = new int[138];
        tileStamps = new int[138];
        tileHistory[0] = 0;
        for(int j = 1; j < 138; j++)
            tileHistory[j] = -1;

        pageIndex = 0;
        startTime = System.currentTimeMillis();
        goldGoal = 5;
        gold = 5;
        // counters and counterBackup are allocated once and reused. Only counters and flagBytes
        // are refilled, and counterBackup keeps its contents.
        if(counters == null)
            counters = new int[15];
        for(int i = 0; i < 15; i++)
            counters[i] = rollCounter(0);

        if(counterBackup == null)
            counterBackup = new int[15];
        if(flagBytes == null)
            flagBytes = new byte[41 - 2];
        for(int k = 0; k < flagBytes.length; k++)
            flagBytes[k] = 0;

    }

static void clearCache(int i, boolean flag) {    	
    	if (frameCache == null && soundCache == null)
    		return;
	    // With flag set, frames are kept and only sounds are released. Each entry is nulled before
	    // its array is dropped.
	    if (!flag && frameCache[i] != null) {
	        for (int k = 0; k < frameCache[i].length; k++)
	        	frameCache[i][k] = null;
	        frameCache[i] = null;
	    }
    	if (soundCache[i] != null) {
    		for (int j = 0; j < soundCache[i].length; j++)
    			soundCache[i][j] = null;
    		soundCache[i] = null;
    	} 
    }

static void loadIfMissing(int i)
    {
        if(frameCache[i] != null) {
            return;
        } else {
            loadSpriteSet(i);
            return;
        }
    }
    

static void updateCameraOffset(boolean flag)
    {
        int j = 0;
        if(flag)
        {
            // With flag set, j is piecewise and meets at the joins: j=5 at elapsed 2025, j=-10 at
            // 2075, and j=300 at 2300. Before 2000, j is negative.
            if(2075L < elapsed)
                j = ((int)elapsed - 2000 - 75) * 310 / 225 - 10;
            else
            if(2025L < elapsed && elapsed <= 2075L)
                j = 5 + ((int)elapsed - 2000 - 25) * -15 / 50;
            else
            if(elapsed > 0L)
                j = ((int)elapsed - 2000) * 5 / 25;
        } else
        {
            j = 300 - (int)elapsed;
        }
        // cameraOffset = j*-500/300, with integer truncation. For example, j=150 gives -250. The
        // offset is written only for elapsed in (0,300] or (6500,7000]. Between those ranges, and
        // at elapsed <= 0, it keeps its previous value.
        if((long)6500 < elapsed && elapsed <= (long)7000)
        {
            cameraOffset = j * -500 / 300;
            return;
        }
        if(elapsed > 300L && elapsed <= (long)6500)
            return;
        if(elapsed > 0L)
            cameraOffset = j * -500 / 300;
    }
  
static boolean canProceed() {
		// autoPlay returns before any check and leaves waiting untouched.
		if(autoPlay) return true;

		boolean flag = true;
		if (isBattle && bonusCount != 0) {
			flag = false;
		}
		if (locked) {
			flag = false;
		}
		// A slot is active when its first entry is >= 0. It blocks while its second entry exceeds
		// its third.
		for (int i = 0; i < 3; i++) {
			if (slotData[i * 3] >= 0 && slotData[i * 3 + 1] > slotData[i * 3 + 2])
				flag = false;
		}
		if (goldCur < goldTier1) {
			flag = false;
		}
		// waiting is cleared only when every check passed.
		if (flag)
			waiting = false;
		return flag;
	}
static void drawEntities(boolean flag)
    {
        if(!unitsReady)
            return;
        // Pieces are reset bottom row first, and row j of units maps to pieces row j-10.
        for(int j = 19; j >= 10; j--)
        {
            for(int i = 0; i < 8; i++)
                if(pieces[i][j - 10] != null && (!flag || containsTile(i, j - 10)))
                    pieces[i][j - 10].reset();

        }

        // Units are drawn in passes by footprint 0..9. Within each pass they go from the bottom
        // row (19) up, so later passes paint over earlier ones. Units with flag 0x40 are never
        // drawn here.
        for(int i1 = 0; i1 <= 9; i1++)
        {
        	int j1 = 19;

        	for(; j1 >= 10; j1--)
        	{
        		int l1 = 0;
                for(;l1 < 8; l1++)
                {
                    if(units[l1][j1] == null || (units[l1][j1].flags & 0x40) != 0 || units[l1][j1].getFootprint() != i1)
                        continue;
                    if(flag && !containsTile(l1, j1 - 10))
                        continue;
                    boolean flag1 = false;
                    boolean flag2 = false;
                    int i2 = boardX + l1 * cellSize + (cellSize >> 1);
                    int j2 = boardY + (j1 - 10) * cellHeight + (cellSize >> 1);
                    if(units[l1][j1].kind == 14)
                    {
                        flag1 = true;
                    } else
                    if(units[l1][j1].phase == 1 && units[l1][j1].vOffset == 0)
                    {
                        // The unit is shown if either half-cell point above or below its shifted
                        // centre lands on a walkable tile. Kind 14 is always shown.
                        boolean flag3 = isWalkable(i2, (j2 + units[l1][j1].hOffset) - (cellHeight >> 1));
                        boolean flag4 = isWalkable(i2, j2 + units[l1][j1].hOffset + (cellHeight >> 1));
                        if(flag3 || flag4)
                            flag1 = true;
                        if(!flag3 && flag4)
                        {
                            int k3 = toTileY(j2 + units[l1][j1].hOffset + (cellSize >> 1));
                            int i4 = boardY + k3 * cellHeight;
                            drawTile(canvas, 0, i4, getGridLeft(), cellHeight);
                            flag2 = true;
                        } else
                        if(flag3)
                        {
                            int l3 = toTileY(j2 + units[l1][j1].hOffset - (cellSize >> 1));
                            int j4 = boardY + l3 * cellHeight;
                            if(!flag4)
                            {
                                drawTile(canvas, 0, j4, getGridLeft(), cellHeight);
                                flag2 = true;
                            } else
                            if(l3 == 0)
                            {
                                drawTile(canvas, 0, j4, getGridLeft(), 2 * cellHeight);
                                flag2 = true;
                            }
                        }
                        units[l1][j1].setOrigin(boardX + l1 * cellSize, boardY + (j1 - 10) * cellHeight);
                        int k2;
                        if((k2 = findUnderneath(l1, j1)) != -1 && units[l1][j1].phase == 1 && units[l1][j1].originY + units[l1][j1].hOffset <= units[l1][k2].originY && j1 >= k2)
                            flag1 = false;
                        boolean flag5 = false;
                        int k4 = 0;
                        for(k4 = j1; k4 >= 0 && units[l1][k4] != null; k4--)
                            if(units[l1][k4].kind == 14)
                            {
                                int k5 = boardY + (k4 - 10) * cellHeight;
                                if(j2 + units[l1][j1].hOffset <= k5 || j2 + units[l1][j1].hOffset <= k5 + (cellHeight >> 1))
                                {
                                    flag5 = true;
                                    j2 = k5;
                                    break;
                                }
                            }

                        if(flag5)
                        {
                            drawTile(canvas, 0, j2, getGridLeft(), 2 * cellHeight);
                            flag2 = true;
                        }
                    } else
                    {
                        flag1 = isWalkable(i2, j2);
                    }
                    units[l1][j1].setOrigin(boardX + l1 * cellSize, boardY + (j1 - 10) * cellHeight);
                    if(flag1)
                    {
                        units[l1][j1].draw();
                        if((units[l1][j1].flags & 0x800) != 0)
                            effects[8].drawAt(canvas, 0, 0, boardX + cellSize * l1 + (cellSize >> 1), boardY + cellHeight * (j1 - 10) + (cellHeight >> 1), 0);
                        else
                        if((units[l1][j1].flags & 0x2000) != 0 && (units[l1][j1].flags & 0x200) == 0)
                            effects[9].drawAt(canvas, 0, 0, boardX + cellSize * l1 + (cellSize >> 1), boardY + cellHeight * (j1 - 10) + (cellHeight >> 1), 0);
                        if((units[l1][j1].flags & 0x100) != 0 && phaseMode == 2)
                        {
                            cursorSprite.x = boardX + cellSize * l1 + (cellSize >> 1);
                            cursorSprite.y = boardY + cellHeight * (j1 - 10) + (cellHeight >> 1);
                            cursorSprite.drawFrame();
                        }
                        if((units[l1][j1].flags & 0x8000) != 0 && phaseMode == 2)
                        {
                            targetSprite.x = boardX + cellSize * l1 + (cellSize >> 1) + units[l1][j1].vOffset;
                            targetSprite.y = boardY + cellHeight * (j1 - 10) + (cellHeight >> 1) + units[l1][j1].hOffset;
                            targetSprite.drawFrame();
                        }
                        // Kind 7 drops its effect and marker once drawn.
                        if(units[l1][j1].kind == 7)
                        {
                            units[l1][j1].effect = null;
                            units[l1][j1].marker = null;
                        }
                    }
                    // flag2 records that a narrowed drawTile call was made for this unit, so the
                    // full-grid call follows its drawing.
                    if(flag2)
                        drawTile(canvas, 0, 0, getGridLeft(), getGridTop());
                }

            }

        }

        // A pending update is raised only when cell and target are both set and the mode is
        // non-negative and not 5.
        if(mode >= 0 && cellX != -1 && cellY != -1 && targetX != -1 && targetY != -1 && mode != 5)
            pendingUpdate = true;
        if(mode == 10)
        {
            int l2 = boardX + cellSize * cellX + (cellSize >> 1);
            int l4 = boardY + cellHeight * cellY;
            if(tick == 334)
            {
                drawBox(37, 24, 8, 145);
                drawToggle(37, 24, false, l2, l4);
            }
        }
        if(GameUnit.sharedEffect != null && hoverX != -1 && hoverY != -1)
            GameUnit.sharedEffect.reset();
    }
    
    private static int toTileY(int i)
    {
        return (i - boardY) / cellSize;
    }

private static boolean isWalkable(int i, int j)
    {
        // Both axes divide by cellSize. Java division truncates toward zero, so points up to
        // cellSize-1 pixels left of or above the board still map to index 0.
        int k = (i - boardX) / cellSize;
        int l = (j - boardY) / cellSize;
        if(k < 0 || k > 8)
            return false;
        if(l < 0 || l > 10)
            return false;
        if(tiles[k][l] == -1)
            return false;
        return true;
    }

    
private static boolean containsTile(int i, int j)
    {
        for(int k = 0; k < blockedCols.length; k++)
            if(blockedCols[k] == i && blockedRows[k] == j)
                return true;

        return false;
    }
    
/**
 * Only columns 0..7 and rows 10..19 are valid. Anything outside, empty, without flag 4, or shifted
 * more than one cell vertically yields -1.
 */
static int getObjectId(int i, int j)
    {
        if(i < 0 || i >= 8)
            return -1;
        if(j < 10 || j >= 20)
            return -1;
        if(units[i][j] == null)
            return -1;
        if(!units[i][j].hasFlag(4))
            return -1;
        if(Math.abs(units[i][j].hOffset) > cellSize)
            return -1;
        else
            return units[i][j].typeId;
    }
    
    
private static boolean isOccupied(int i, int j)
    {
        if(i < 0 || i >= 8)
            return false;
        if(j < 10 || j >= 20)
            return false;
        if(units[i][j] == null)
            return false;
        if(units[i][j].hasFlag(2))
            return true;
        return false;
    }

}
