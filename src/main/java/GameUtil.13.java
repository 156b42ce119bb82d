public final class GameUtil extends Game {

    private static void updateUnitSlots()
    {
        if(paused)
        {
            return;
        }
        cooldownTimer -= cooldownStep;
        // The timer is held at zero, never negative.
        if(cooldownTimer < 0)
        {
            cooldownTimer = 0;
        }
        // The layer refresh waits until the game is neither busy nor locked, and the flag stays
        // set, so it is retried on a later tick.
        if(pendingReset && !busy && !locked)
        {
            hideLayer(15);
            showLayer(15);
            hideLayer(22);
            showLayer(22);
            pendingReset = false;
        }
        for(int j = 0; j < unitIds.length; j++)
        {
            int k = unitIds[j];
            if(k >= 0)
            {
                boolean flag = unitSelected[j];
                // While a unit is active, a unit whose count has run out is shown as selected.
                if(activeUnit != -1 && unitCount[k] == 0)
                {
                    flag = true;
                }
                // Each slot owns its own run of items in layer 15, strided so the three slots
                // never overlap; for example, slot 2 uses 62, 80, 94, 107, 118 and 127, with its
                // position cell at 66.
                hideItem(15, 123 + (j << 1));
                if(unitHealth[k] <= 0 && (!hardMode || unitCount[k] <= 0 || activeUnit == -1) || flag)
                {
                    if(flag)
                    {
                        hideItem(15, 86 + (j << 2));
                        hideItem(15, 68 + (j * 6));
                        hideItem(15, 50 + (j * 6));
                        showItem(15, 99 + (j << 2));
                        showItem(15, 110 + (j << 2));
                    } else
                    {
                        hideItem(15, 68 + (j * 6));
                        hideItem(15, 99 + (j << 2));
                        hideItem(15, 110 + (j << 2));
                        showItem(15, 50 + (j * 6));
                        showItem(15, 86 + (j << 2));
                    }
                } else
                {
                    hideItem(15, 86 + (j << 2));
                    showItem(15, 99 + (j << 2));
                    if(!unitSelected[j])
                    {
                        hideItem(15, 50 + (j * 6));
                        hideItem(15, 110 + (j << 2));
                        showItem(15, 68 + (j * 6));
                    } else
                    {
                        hideItem(15, 68 + (j * 6));
                        showItem(15, 110 + (j << 2));
                    }
                }
                short word1 = Game.readCell(15, 54 + (j * 6), 2);
                short word2 = Game.readCell(15, 54 + (j * 6), 3);
                short word3 = Game.readCell(41, k, 8);
                short word4 = Game.readCell(41, k, 6);
                Frame obj = tileImages[word4];
                unitSprites[j].setImage(obj);
                unitSprites[j].posX = word1;
                unitSprites[j].posY = word2;
                unitSprites[j].setOffset(word3 + 1, -1);
                unitAux[j] = Game.readCell(47, unitTypes[k], 14);
            } else {
                hideItem(15, 68 + (j * 6));
                hideItem(15, 50 + (j * 6));
                hideItem(15, 86 + (j << 2));
                hideItem(15, 99 + (j << 2));
                hideItem(15, 110 + (j << 2));
                showItem(15, 123 + (j << 1));
                if(k == -1)
                {
                    // An empty slot shows a fallback id, starting at the slot index and stepping
                    // past any id already held by this or an earlier slot; for example, slot 1
                    // with unitIds {1, -1, -1} shows id 2.
                    k = j;
                    for(int j2 = 0; j2 <= j; j2++)
                    {
                        if(k == unitIds[j2])
                        {
                            k++;
                        }
                    }

                    // Fallback id 3 is skipped and shown as 7.
                    if(k == 3)
                    {
                        k = 7;
                    }
                }
                if(labels[0].equals("8") && j == 2)
                {
                    k = 0;
                }
                short word5 = Game.readCell(15, 54 + (j * 6), 2);
                short word6 = Game.readCell(15, 54 + (j * 6), 3);
                short word7 = Game.readCell(41, k, 8);
                short word8 = Game.readCell(41, k, 6);
                Frame obj2 = tileImages[word8];
                unitSprites[j].setImage(obj2);
                unitSprites[j].posX = word5;
                unitSprites[j].posY = word6;
                unitSprites[j].setOffset(word7 + 1, -1);
                unitSprites[j].frameIndex = 1;
            }
            // This runs for filled and empty slots alike, using the id picked above, and when
            // funds are short it overrides the visuals just chosen with the locked look.
            if(k >= 0 && spendable < unitCosts[k])
            {
                hideItem(15, 68 + (j * 6));
                hideItem(15, 50 + (j * 6));
                hideItem(15, 86 + (j << 2));
                hideItem(15, 99 + (j << 2));
                hideItem(15, 110 + (j << 2));
                showItem(15, 123 + (j << 1));
                int i1 = k;
                if(i1 == -1)
                {
                    i1 = j;
                    for(int k1 = 0; k1 <= j; k1++)
                    {
                        if(i1 == unitIds[k1])
                        {
                            i1++;
                        }
                    }

                    if(i1 == 3)
                    {
                        i1 = 7;
                    }
                }
                short word9 = Game.readCell(15, 54 + (j * 6), 2);
                short word10 = Game.readCell(15, 54 + (j * 6), 3);
                short word11 = Game.readCell(41, i1, 8);
                short word12 = Game.readCell(41, i1, 6);
                Frame obj3 = tileImages[word12];
                unitSprites[j].setImage(obj3);
                unitSprites[j].posX = word9;
                unitSprites[j].posY = word10;
                unitSprites[j].setOffset(word11 + 1, -1);
                unitSprites[j].frameIndex = 1;
            }
        }

    }

    private static void drawStatusPanel2()
    {
        if(showMenu)
        {
            showMenu = false;
        }
        activateItem(15, 0);
        activateItem(15, 1);
        activateItem(15, 4);
        activateItem(15, 6);
        if(!isMinimalHud())
        {
            setCell(15, 135, 8, 432);
            setCell(15, 136, 8, 432);
            renderItem(15, 134, 0, 0);
            drawLabel(toPixel(scrollPos), 15, 137, 0, 0, false);
        }
        if(checkKeyAction(3))
        {
            if(hits != 8 && !hardMode)
            {
                resetCell(15, 129, 8);
                resetCell(15, 130, 8);
            } else
            {
                setCell(15, 129, 8, 449);
                setCell(15, 130, 8, 449);
            }
            if(hits == 8)
            {
                setCell(15, 129, 8, 399);
                setCell(15, 130, 8, 399);
            } else
            {
                resetCell(15, 129, 8);
                resetCell(15, 130, 8);
                setCell(15, 128, 8, 1);
            }
            renderItem(15, 128, 0, 0);
            long l = System.currentTimeMillis() - startTime;
            if(hits < goal)
            {
                // time left of a 30-minute window
                drawLabel(formatDuration((int)(1800000L - l)), 15, 132, 0, 0, false);
            } else
            {
                eraseItem(15, 133);
            }
            drawLabel("" + hits, 15, 131, 0, 0, false);
        }
        refreshPanels();
        drawStatusMessage();
        initAuxUnits();
        drawSprite(titleSprite);
        drawProgressIcons();
        if(!isMinimalHud())
        {
            setCell(15, 34, 8, 381);
            setCell(15, 35, 8, 382);
            setCell(15, 36, 8, 383);
        }
        if(checkKeyAction(3))
        {
            renderItem(15, 33, 0, 0);
        } else
        {
            renderItem(15, 43, 0, 0);
        }
        int j1 = stageIndex;
        int k1 = stageOffset;
        // Combines stage and offset into one flat level index used by isLevelCleared and
        // rowLevels.
        int i1 = firstIndexOf(j1) + k1;
        if(gameOver)
        {
            drawText(formatText(getText(103), labels), 15, 11);
        } else
        if(isLevelCleared(i1))
        {
            drawText(formatText(getText(102), labels), 15, 11);
        } else
        {
            drawText(formatText(getText(101), labels), 15, 11);
        }
        renderItem(15, 47, 0, 0);
        if(checkKeyAction(3) && overlayVisible)
        {
            overlay.update();
        }
    }

    private static void drawProgressIcons()
    {
        if(gameOver)
        {
            activateItem(15, 142);
            return;
        }
        for(int i1 = 0; i1 < 3; i1++)
        {
            // True only on the tick that elapsed crosses this icon's threshold (1500, 2000 and
            // 2500 for the three icons), so cell 14 is set once per crossing rather than every
            // frame.
            boolean flag = elapsed > 1200 + (500 * (i1 + 1)) - 200 && elapsed - cooldownStep <= 1200 + (500 * (i1 + 1)) - 200;
            int j1 = stageIndex;
            int k1 = stageOffset;
            int i2 = firstIndexOf(j1) + k1;
            // Icons 28 to 30 mark earned levels and 25 to 27 mark unearned ones.
            if(rowLevels[i2] > i1)
            {
                if(flag)
                {
                    setCell(15, i1 + 28, 14, 51);
                }
                activateItem(15, i1 + 28);
            } else
            {
                activateItem(15, i1 + 25);
            }
        }

    }

    private static void drawStatusMessage()
    {
        boolean flag = false;
        if(hasBonus)
        {
            activateItem(15, 21);
            setCell(15, 17, 13, 0);
            drawText(getText(108), 15, 17);
            flag = true;
        } else
        {
            boolean flag1 = false;
            // At most one pending message is shown; flag1 stops the scan after the first entry
            // that displays one, and entries of -1 are skipped.
            for(int i1 = 0; i1 < 3 && !flag1; i1++)
            {
                // pendingCounts is read in groups of three: status first, then a count.
                int j1 = pendingCounts[i1 * 3];
                if(j1 == -1)
                {
                    continue;
                }
                flag = true;
                if(j1 == 0)
                {
                    activateItem(15, 21);
                    if(pendingCounts[(i1 * 3) + 1] > 1)
                    {
                        drawText(formatText(getText(110), "" + pendingCounts[(i1 * 3) + 1]), 15, 17);
                    } else
                    {
                        drawText(formatText(getText(109), ""), 15, 17);
                    }
                    flag1 = true;
                } else
                if(j1 > 0)
                {
                    activateItem(15, 21);
                    setSprite(111, 15, 17);
                    flag1 = true;
                }
            }

        }
        if(hasTimer)
        {
            flag = true;
            activateItem(15, 22);
            activateItem(15, 23);
            drawText(formatText(getText(565), "" + toPixel(tipCount)), 15, 18);
        }
        // When any message or timer is shown, the score moves to cell 15 with item 19; otherwise
        // it uses cell 16 with item 20.
        if(flag)
        {
            activateItem(15, 19);
            drawText(formatText(getText(107), "" + score), 15, 15);
        } else
        {
            activateItem(15, 20);
            drawText(formatText(getText(107), "" + score), 15, 16);
        }
    }

    static void initBuffers()
    {
        initLevelArrays();
        initSlotIndexes();
        slotActive = new boolean[4];
        for(int i1 = 0; i1 < slotActive.length; i1++)
        {
            slotActive[i1] = true;
        }

        if(slotIds == null)
        {
            slotIds = new int[4];
        }
        for(int j1 = 0; j1 < 4; j1++)
        {
            slotIds[j1] = -1;
        }

        int k1 = 0;
        for(int l1 = 0; l1 < 4; l1++)
        {
            if(Game.readCell(53 + stageIndex, dataBase, l1 + 35) != -1)
            {
                k1++;
            }
        }

        // With no ids present, the bound becomes -1, so the fill loop never runs and all four
        // slotIds stay -1.
        if(k1 == 0)
        {
            k1 = -1;
        }
        int i2 = Math.min(k1, 4);
        for(int j2 = 0; j2 < i2; j2++)
        {
            short word0 = Game.readCell(53 + stageIndex, dataBase, j2 + 35);
            if(word0 == -1)
            {
                continue;
            }
            for(int k2 = 0; k2 < i2; k2++)
            {
                if(slotIds[k2] == -1)
                {
                    slotIds[k2] = word0;
                    break;
                }
            }

        }

        int l2 = 3;
        // This always yields 4, one more sprite than the three unit slots use.
        l2 = Math.max(l2, 4);
        if(unitSprites == null)
        {
            unitSprites = new Sprite[l2];
            unitAux = new int[l2];
        }
        // The sprites are replaced on every call, even when the array is reused.
        for(int i3 = 0; i3 < l2; i3++)
        {
            unitSprites[i3] = new Sprite();
        }

        selectedSlot = -1;
        hoverSlot = -1;
    }

    static void initLevelArrays()
    {
        if(unitHealth == null)
        {
            unitHealth = new int[15];
        }
        if(unitCount == null)
        {
            unitCount = new int[15];
        }
        // Counts reset to 1 only in these cases; otherwise counts from earlier calls are kept,
        // since the arrays are allocated only once.
        if(hardMode || activeUnit == -1 || gameOver)
        {
            for(int i1 = 0; i1 < 15; i1++)
            {
                unitCount[i1] = 1;
            }

        }
    }

    private static void initSlotIndexes()
    {
        if(unitIds == null)
        {
            unitIds = new int[3];
        }
        for(int i1 = 0; i1 < 3; i1++)
        {
            unitIds[i1] = -1;
        }

        for(int j1 = 0; j1 < 3; j1++)
        {
            short word0 = Game.readCell(53 + stageIndex, dataBase, j1 + 32);
            // Ids of 15 or more are dropped because unitHealth and unitCount hold only 15 entries
            // and are indexed by these ids.
            if(word0 >= 15)
            {
                word0 = -1;
            }
            if(word0 == -1)
            {
                continue;
            }
            // Valid ids are packed to the front in column order; for example, columns {-1, 4, 9}
            // give unitIds {4, 9, -1}.
            for(int k1 = 0; k1 < 3; k1++)
            {
                if(unitIds[k1] == -1)
                {
                    unitIds[k1] = word0;
                    break;
                }
            }

        }

        if(unitSelected == null)
        {
            unitSelected = new boolean[3];
        }
        for(int l1 = 0; l1 < unitSelected.length; l1++)
        {
            unitSelected[l1] = false;
        }

    }

    private static void initAuxUnits()
    {
        if(titleSprite == null)
        {
            titleSprite = new Sprite();
        }
        titleSprite.setImage(null);
        // Both sprites are attached at the same coordinates from cell 10, with their images
        // cleared on every call.
        short word0 = Game.readCell(15, 10, 2);
        short word1 = Game.readCell(15, 10, 3);
        attachSprite(titleSprite, layoutGroupX, word0, word1);
        if(subtitleSprite == null)
        {
            subtitleSprite = new Sprite();
        }
        subtitleSprite.setImage(null);
        short word2 = Game.readCell(15, 10, 2);
        short word3 = Game.readCell(15, 10, 3);
        attachSprite(subtitleSprite, layoutGroupX, word2, word3);
    }

    static void refreshToolbar()
    {
        if(checkKeyAction(3))
        {
            showItem(15, 128);
        } else
        {
            hideItem(15, 128);
        }
        if(!checkKeyAction(1))
        {
            setCell(15, 134, 13, -1);
            setCell(15, 136, 8, 380);
            setCell(15, 135, 8, 380);
        }
    }

    public static boolean adjustScrollPosition(int i1)
    {
        boolean flag = true;
        int j1 = scrollPos;
        // A non-negative step always returns true, even when it is capped at scrollMax; for
        // example, max 10, pos 8, step 5 gives 10.
        if(i1 >= 0)
        {
            if(scrollMax - j1 - i1 > 0)
            {
                j1 += i1;
            } else
            {
                j1 = scrollMax;
            }
            flag = true;
        } else
        if(j1 + i1 < 0)
        {
            TileScreen.menuIndex = -i1 - j1;
            if(fastMessages)
            {
                showPopup(16, false, true, true, true, 15, formatText(getText(70), "" + (-i1 - j1)), null);
            } else
            {
                playCue(67);
                showPopup(16, false, true, true, false, 15, formatText(getText(70), "" + (-i1 - j1)), null);
            }
            flag = false;
        } else
        {
            j1 += i1;
        }
        scrollPos = clampPos(j1);
        return flag;
    }

    public static boolean isEndgameReached()
    {
        return unlockStage >= 3;
    }

    public static void checkWorldUnlock()
    {
        if(isEndgameReached())
        {
            resetNewWorld();
            return;
        }
        if(!loading && !isLoaded() || failed)
        {
            // loading is set before the thread starts, so further calls made while it runs do not
            // start a second loader; failed allows a retry.
            loading = true;
            failed = false;
            new Thread(new WorldLoader()).start();
        }
    }

    public static void clearMenuGrid42()
    {
        setCell(42, 65, 8, 0);
        setCell(42, 65, 9, 0);
        setCell(42, 48, 8, 0);
        setCell(42, 48, 9, 0);
        setCell(42, 53, 8, 0);
        setCell(42, 53, 9, 0);
        setCell(42, 56, 8, 0);
        setCell(42, 56, 9, 0);
        setCell(42, 14, 9, 0);
        setCell(42, 17, 8, 0);
        setCell(42, 17, 9, 0);
        setCell(42, 21, 8, 0);
        setCell(42, 21, 9, 0);
        setCell(42, 60, 8, 0);
        setCell(42, 60, 9, 0);
        setCell(42, 25, 8, 0);
        setCell(42, 25, 9, 0);
    }

    public static void clearMenuGrid16()
    {
        clearLayer(16);
        setCell(16, 9, 8, 0);
        setCell(16, 9, 9, 0);
        setCell(16, 64, 8, 0);
        setCell(16, 21, 8, 0);
        setCell(16, 64, 8, 0);
        setCell(16, 64, 9, 0);
        setCell(16, 25, 8, 0);
        setCell(16, 25, 9, 0);
        setCell(16, 21, 8, 0);
        setCell(16, 21, 9, 0);
    }

    public static void resetNewWorld()
    {
        flagA = false;
        unlockStage = 0;
        playTime = 0L;
        // Entries are cleared but the cache array itself is kept.
        for(int i1 = 0; i1 < cache.length; i1++)
        {
            cache[i1] = null;
        }

        loading = false;
        hasNewWorld = true;
        worldOpen = true;
        activeWorld = -1;
        setStatus(23, 184);
        showPopup(11, true, true, true, -1, "new world unlocked", "wow");
        playCue(40);
    }

    static void setMode(int i1, boolean flag)
    {
        // Reapplying the current mode is skipped unless forced.
        if(curMode == i1 && !flag)
        {
            return;
        }
        // The view is reset only when entering or leaving mode 2, 15 or 16, or when forced; for
        // example, 3 to 15 resets and 3 to 5 does not.
        if((((curMode == 2) ? 1 : 0) ^ ((i1 == 2) ? 1 : 0)) != 0 ||
		(((curMode == 15) ? 1 : 0) ^ ((i1 == 15) ? 1 : 0)) != 0 ||
		(((curMode == 16) ? 1 : 0) ^ ((i1 == 16) ? 1 : 0)) != 0 || flag)
            resetView();
        curMode = i1;
        // Labels 0, 1, 3, 4 and 5 get the new path; label 2 is left as it is.
        String s = "/" + modeName(curMode);
        setLabel(s, 0);
        setLabel(s, 1);
        setLabel(s, 3);
        setLabel(s, 4);
        setLabel(s, 5);
    }

    public static void saveHeader()
    {
        headerBytes = loadRecord("RMSHeader", "");
        // A missing record, a size other than 1363, or a nonzero parseAppVersion() result discards
        // the stored record and rebuilds every field from defaults before the partial update
        // below.
        if(headerBytes == null || headerBytes.length != 1363 || 0 != parseAppVersion())
        {
            // resetGameState ends in saveFullHeader, which replaces headerBytes with a fresh
            // 1363-byte buffer, so the byte writes below never see a null or short array.
            resetGameState();
        }
        if(headerBytes != null)
        {
            int i1 = parseAppVersion();
            writeValue(headerBytes, 0, i1);
        }
        // Only the fields written from here on are refreshed; every other byte keeps the value
        // read from the stored record.
        headerBytes[4] = (byte)curMode;
        headerBytes[5] = (byte)((soundOn ? 1 : 0) | (musicOn ? 2 : 0));
        headerBytes[6] = (byte)(tutorialDone ? 1 : 0);
        headerBytes[7] = (byte)(debugMode ? 1 : 0);
        headerBytes[8] = (byte)difficulty;
        headerBytes[9] = (byte)speed;
        writeValue(headerBytes, 292, (short)bankedA);
        writeValue(headerBytes, 294, (short)spendable);
        for(int j1 = 0; j1 < rowLevels.length; j1++)
        {
            headerBytes[j1 + 16] = (byte)rowLevels[j1];
        }

        for(int k1 = 0; k1 < bonusFlags.length; k1++)
        {
            headerBytes[k1 + 154] = (byte)bonusFlags[k1];
        }

        writeIntArray(worldTable, worldTable.length, headerBytes, 304);
        // The extra data sits at 1229 onward and is copied only when present.
        if(extraData != null)
        {
            for(int l1 = 0; l1 < extraData.length; l1++)
            {
                headerBytes[l1 + 1229] = extraData[l1];
            }

        }
        try
        {
            saveRecord("RMSHeader", headerBytes);
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    public static void saveFullHeader()
    {
        headerBytes = new byte[1363];
        int i1 = parseAppVersion();
        writeValue(headerBytes, 0, i1);
        headerBytes[4] = (byte)curMode;
        // Bit 0 is sound and bit 1 is music, so music alone stores 2.
        headerBytes[5] = (byte)((soundOn ? 1 : 0) | (musicOn ? 2 : 0));
        headerBytes[6] = (byte)(tutorialDone ? 1 : 0);
        headerBytes[7] = (byte)(debugMode ? 1 : 0);
        headerBytes[8] = (byte)difficulty;
        headerBytes[9] = (byte)speed;
        headerBytes[11] = (byte)(musicPlaying ? 1 : 0);
        headerBytes[10] = (byte)(hintsSeen ? 1 : 0);
        writeValue(headerBytes, 1120, bestScore);
        writeValue(headerBytes, 292, (short)bankedA);
        writeValue(headerBytes, 294, (short)spendable);
        if(rowLevels != null)
        {
            for(int j1 = 0; j1 < rowLevels.length; j1++)
            {
                headerBytes[j1 + 16] = (byte)rowLevels[j1];
            }

        }
        for(int k1 = 0; k1 < bonusFlags.length; k1++)
        {
            headerBytes[k1 + 154] = (byte)bonusFlags[k1];
        }

        writeValue(headerBytes, 12, cursorHistory);
        writeIntArray(worldTable, worldTable.length, headerBytes, 304);
        writeValue(headerBytes, 856, lastTile);
        for(int l1 = 0; l1 < paletteBytes.length; l1++)
        {
            headerBytes[l1 + 864] = paletteBytes[l1];
        }

        // The fields from 1125 to 1149 are spaced 8 bytes apart; the current time is stored at
        // 1149 as the moment of saving.
        headerBytes[1124] = (byte)(ready ? 1 : 0);
        writeValue(headerBytes, 1125, startTime);
        writeValue(headerBytes, 1133, hits);
        writeValue(headerBytes, 1141, goal);
        writeValue(headerBytes, 1149, System.currentTimeMillis());
        writeValue(headerBytes, 1157, lastSeen);
        writeValue(headerBytes, 1161, counter);
        // When initLevelArrays allocates unitHealth, its 15 ints take 60 bytes (1169 to 1228),
        // ending just before extraData at 1229.
        if(unitHealth != null)
        {
            writeIntArray(unitHealth, unitHealth.length, headerBytes, 1169);
        }
        if(extraData != null)
        {
            for(int i2 = 0; i2 < extraData.length; i2++)
            {
                headerBytes[i2 + 1229] = extraData[i2];
            }

        }
        writeValue(headerBytes, 1281, lastLevel);
        writeValue(headerBytes, 1268, soundVolume);
        writeValue(headerBytes, 1276, cutscene);
	byte[] _t = headerBytes;
        _t[1285] = (byte)(flagA ? 1 : 0);
        writeValue(headerBytes, 1289, unlockStage);
        writeValue(headerBytes, 1293, playTime);
        prepareSave();
        // The auto-save byte is written after prepareSave runs.
        headerBytes[1306] = autoSave ? (byte)1 : (byte)0;
        writeValue(headerBytes, 1303, (byte)rankA);
        writeValue(headerBytes, 1304, (byte)rankB);
        writeValue(headerBytes, 1327, xpA);
        writeValue(headerBytes, 1331, xpB);
        headerBytes[1335] = (byte)(tipsOn ? 1 : 0);
        headerBytes[1336] = (byte)(tipsShown ? 1 : 0);
        writeValue(headerBytes, 1337, timeLeft);
        writeValue(headerBytes, 1345, scrollPos);
        writeValue(headerBytes, 1349, bestA);
        writeValue(headerBytes, 1353, bestB);
        writeValue(headerBytes, 1357, bestC);
        writeValue(headerBytes, 1361, (byte)(fullscreen ? 1 : 0));
        writeValue(headerBytes, 1362, (byte)(vibrate ? 1 : 0));
        // Bit 0 holds hasTimer and bit 1 holds reverse; with both set the byte is 3.
        byte byte0 = (byte)(((hasTimer ? 1 : 0) | ((reverse ? 1 : 0) << 1)));
        headerBytes[1280] = byte0;
        try
        {
            saveRecord("RMSHeader", headerBytes);
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    /**
     * Writes i1 values, 4 bytes each, starting at j1; the buffer must hold j1 + 4*i1 bytes and ai
     * at least i1 entries.
     */
    private static void writeIntArray(int ai[],  int i1, byte abyte0[], int j1){
        for(int k1 = 0; k1 < i1; k1++)
        {
            writeValue(abyte0, j1, ai[k1]);
            j1 += 4;
        }

    }

    /**
     * Reads back the layout written by writeIntArray: i1 values, 4 bytes each, starting at j1.
     */
    static void readIntArray(int ai[], int i1, byte abyte0[], int j1)
    {
        for(int k1 = 0; k1 < i1; k1++)
        {
            ai[k1] = readInt(abyte0, j1);
            j1 += 4;
        }

    }

    public static void resetGameState()
    {
        tutorialDone = false;
        difficulty = 0;
        speed = 0;
        autoSave = false;
        musicPlaying = false;
        hintsSeen = false;
        ready = false;
        unlockStage = 0;
        flagA = false;
        failed = false;
        resetWorld();
        saveDirty = false;
        playTime = 0L;
        soundOn = true;
        musicOn = true;
        lastTile = clampPos(20);
        mark = 65535;
        markStep = 0;
        nextTick = -1L;
        scrollPos = clampPos(5);
        pending = null;
        fullscreen = false;
        tipsOn = false;
        tipsShown = true;
        initDone = true;
        // Defaults are persisted at once by writing a complete new header.
        saveFullHeader();
    }
}
