import javax.microedition.midlet.MIDlet;

/**
 * Static helpers that read and write Game's shared static state for version, locale, shop tables,
 * code entry, tab switching and the per-frame HUD.
 */
public final class GameUtil extends Game
{
    /**
     * Returns the three version fields packed into one int, see below.
     */
    static int parseAppVersion()
    {
        // The MIDlet-Version attribute must be present in the descriptor, since ver is used
        // without a null check.
        String ver = ((MIDlet)GloftDBMP.midlet).getAppProperty("MIDlet-Version");
        int[] parts = new int[3];
        int idx = 0;

        for (int i = 0; i < ver.length(); i++)
        {
            char c = ver.charAt(i);

            if (c >= '0' && c <= '9')
            {
                // Every non-digit, non-dot character is skipped, so "1.2b.3" parses the same as
                // "1.2.3". A fourth dot-separated field would index past parts, so the version may
                // have at most three.
                parts[idx] = parts[idx] * 10 + (c - '0');
            }
            else if (c == '.')
            {
                idx++;
            }
        }

        // Major, minor and micro are packed into bits 8, 16 and 24
        return parts[0] << 8 | parts[1] << 16 | (parts[2] << 24 | 0);
    }

    /**
     * Resets slot and reload state, drops both shop tables and applies the locale.
     */
    static void initLocale()
    {
        String locale = Game.getLanguageCode(Game.languageIndex);
        String tag = locale.toLowerCase();

        // The comparison is case-insensitive via tag, but it is the original locale string that
        // gets replaced.
        if (tag.equals("es_latam"))
        {
            locale = "le";
        }

        Game.lastSlot = -1;
        Game.reloadPending = false;

        try
        {
            // Both tables are cleared before applyLocale. If it throws, the exception is swallowed
            // and the tables stay null, so the getters return 0 or "" until initShopTables runs
            // again.
            Game.shopRows = null;
            Game.productRows = null;
            Game.applyLocale(locale, 199L);

            return;
        }
        catch (Exception exc) { }
    }

    static boolean hasSaveData()
    {
        int platformType = Game.detectPlatform();

        // Side effect: initShopTables reads platformCode (value 11 adds the "RP " spacing), so
        // this must run before the shop tables are built.
        Game.platformCode = platformType;

        if (platformType != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    static boolean isIapEnabled()
    {
        if (!Game.iapChecked)
        {
            // The flag is set before the property and support checks run, so the result is
            // computed at most once. Later calls return the cached value even if a check threw.
            Game.iapChecked = true;

            String val = ((MIDlet)GloftDBMP.midlet).getAppProperty("IAP-EnableIAP");
            // IAP is on only when the property is exactly "1" and checkIapSupport() agrees.
            // checkIapSupport() is not called at all when the property is anything else. The
            // property must exist, because equals is called on it.
            Game.iapEnabled = !(!val.equals("1") || !Game.checkIapSupport());
        }

        return Game.iapEnabled;
    }

    /**
     * Builds the coin rows from the "Coin" items, then 45 product rows keyed by ProductIds.codes.
     */
    static void initShopTables()
    {
        // Coin rows use columns 0 name, 2 display name, 3 and 4 quantity, 5 and 8 value, 6 label
        // text, 7 detail. Column 1 stays null for coins.
        int coinCount = Game.countItems("Coin");

        Game.shopRows = new String[coinCount][];

        for (int i = 0; i < coinCount; i++)
        {
            Game.shopRows[i] = new String[9];

            Game.shopRows[i][0] = Game.itemName(i, "Coin");

            if (Game.platformCode == 11)
            {
                Game.shopRows[i][0] = Game.replaceText(Game.shopRows[i][0], "RP", "RP ");
            }

            // Column 2 is nulled and then always falls back to the name in column 0.
            Game.shopRows[i][2] = null;

            if (Game.shopRows[i][2] == null)
            {
                Game.shopRows[i][2] = Game.shopRows[i][0];
            }

            Game.shopRows[i][5] = String.valueOf(Game.itemValue(i, "Coin"));
            Game.shopRows[i][7] = Game.itemDetail(i, "Coin");

            int val = Game.itemValue(i, "Coin");

            // The label text id is 387 + (value - 1), e.g. value 1 gives text 387 and value 3
            // gives 389. Coin values must therefore be 1 or more.
            Game.shopRows[i][6] = Game.getText(387 + (val - 1));

            StringBuffer sb = new StringBuffer();

            sb.append(val);

            Game.shopRows[i][8] = sb.append("").toString();
            Game.shopRows[i][3] = String.valueOf(Game.itemQuantity(i, "Coin"));
            Game.shopRows[i][4] = Game.shopRows[i][3];
        }

        // Product rows are fixed at 45, so ProductIds.codes needs at least 45 entries.
        Game.productRows = new String[45][];

        for (int i = 0; i < 45; i++)
        {
            Game.productRows[i] = new String[9];

            StringBuffer sb = new StringBuffer();

            sb.append(Game.itemValue(i, ProductIds.codes[i]));
            Game.productRows[i][5] = sb.append("").toString();

            Game.productRows[i][0] = Game.formatText(Game.itemName(i, ProductIds.codes[i]));
            Game.productRows[i][2] = null;

            Game.productRows[i][7] = Game.itemDetail(i, ProductIds.codes[i]);

            String txt = Game.loadItemText(i, ProductIds.codes[i], "", 4);

            // Column 1 is never left null. A missing text becomes "", so getProductDescription
            // never returns null once the table is built.
            if (txt != null)
            {
                Game.productRows[i][1] = txt;
            }
            else
            {
                Game.productRows[i][1] = "";
            }

            Game.productRows[i][6] = Game.itemLabel(i);
            Game.productRows[i][3] = String.valueOf(Game.itemQuantity(i, ProductIds.codes[i]));
        }
    }

    /**
     * Returns 0 when the table is not built.
     */
    public static int getShopItemCount()
    {
        if (Game.shopRows != null)
        {
            return Game.shopRows.length;
        }
        else
        {
            return 0;
        }
    }

    public static boolean isShopState()
    {
        // Reads the cached iapEnabled field rather than calling isIapEnabled(), so this stays
        // false until isIapEnabled() has run once. Grouping: (state is neither 6 nor 10) or IAP
        // off.
        if (Game.gameState != 6 && Game.gameState != 10 || !Game.iapEnabled)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    static void resetLevelState()
    {
        Game.purchaseStarted = false;
        Game.subState = 0;

        Game.resetSession();

        Game.clearQueue();
        Game.reloadPending = false;
        Game.endFrame();

        // Progress is saved only when IAP is on, screen 10 is shown and saving is allowed. Audio
        // is stopped only if a dialog is up at that point.
        if (Game.iapEnabled && Game.screenId == 10 && Game.canSave)
        {
            Game.saveProgress();
            Game.flushLog();

            if (Game.activeDialog != null)
            {
                Game.stopAudio();
            }
        }
    }

    // Collects pressed digit buttons; the code is checked once the buffer is full
    static void updateCodeEntry()
    {
        for (int i = 0; i < 11; i++)
        {
            // Digit button i is read from entry 479 + 4 * i, so buttons 0 to 10 sit at 479, 483,
            // ... 519. A button only counts when all the listed fields match in the same frame.
            // Buttons are scanned in index order, so two presses in one frame append in that
            // order.
            short[] sp = Game.spriteData[23][479 + (i << 2)];
            boolean select = sp[0] == 6 && sp[13] >= 0 && sp[0] == 6 && sp[8] == 1 && sp[18] == 0 && sp[15] == 0 && sp[12] == 2;

            // Presses past the buffer's capacity are dropped rather than wrapping or overwriting
            // earlier digits.
            if (select && Game.selectionCount < Game.selectionBuffer.length)
            {
                Game.selectionBuffer[Game.selectionCount] = i;
                Game.selectionCount++;
            }
        }

        short[] clearSp = Game.spriteData[23][519];
        boolean clearPressed = clearSp[0] == 6 && clearSp[8] == 1 && clearSp[18] == 0 && clearSp[15] == 0 && clearSp[12] == 2;

        // Clear is tested before back. If both fire in one frame, clear empties the buffer and
        // back then finds nothing to remove.
        if (clearPressed && Game.selectionCount > 0)
        {
            Game.selectionCount = 0;
        }

        short[] backSp = Game.spriteData[23][523];
        boolean backPressed = backSp[0] == 6 && backSp[8] == 1 && backSp[18] == 0 && backSp[15] == 0 && backSp[12] == 2;

        if (backPressed && Game.selectionCount > 0)
        {
            Game.selectionCount--;
        }

        short[] confirmSp = Game.spriteData[23][527];
        boolean confirmPressed = confirmSp[0] == 6 && confirmSp[8] == 1 && confirmSp[18] == 0 && confirmSp[15] == 0 && confirmSp[12] == 2;

        if (confirmPressed)
        {
            int code = 0;

            // A code is only assembled from a full buffer; a partial entry falls through to the
            // reset and error dialog below.
            if (Game.selectionCount >= Game.selectionBuffer.length)
            {
                for (int i = 0; i < Game.selectionCount; i++)
                {
                    // Digits are folded in base 10 in entry order, e.g. {1, 2, 3, 4} gives 1234.
                    // The buffer must hold at most nine digits, or the int can overflow.
                    code = code * 10 + Game.selectionBuffer[i];
                }

                if (Game.isValidCode(code))
                {
                    // A valid code returns with the buffer still full; only a rejected or
                    // incomplete code resets selectionCount.
                    Game.reloadPending = false;
                    return;
                }
            }

            Game.selectionCount = 0;
            Game.showDialog(0, true, false, true, 67, "", Game.getText(79));
        }
    }

    public static String getErrorMessage(int code)
    {
        String msg;

        switch (code)
        {
            case -10:
                msg = Game.getText(563);
                break;

            case -9:
                msg = Game.getText(562);
                break;

            case -8:
                msg = Game.getText(561);
                break;

            case -7:
                msg = Game.getText(432);
                break;

            case -6:
                msg = Game.getText(431);
                break;

            case -5:
                msg = Game.getText(430);
                break;

            case -4:
                msg = Game.getText(560);
                break;

            case -3:
                msg = Game.getText(559);
                break;

            case -2:
                msg = Game.getText(558);
                break;

            case -1:
                msg = Game.getText(81);
                break;

            // Codes -1 to -10 each have their own text. 0, positive values and anything below -10
            // all share text 564.
            default:
                msg = Game.getText(564);
                break;
        }

        return msg;
    }

    static String getProductName(int idx)
    {
        if (Game.productRows != null)
        {
            // The null check covers an unbuilt table only. idx must still be in 0..44.
            return Game.productRows[idx][0];
        }
        else
        {
            return "";
        }
    }

    static boolean hasProduct(int idx)
    {
        // Unlike the getters around it, this reads productRows without a null check, so the table
        // must already be built.
        if (Game.productRows[idx] == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    static String getProductDescription(int idx)
    {
        if (Game.productRows != null)
        {
            return Game.productRows[idx][1];
        }
        else
        {
            return "";
        }
    }

    static String getProductPrice(int idx)
    {
        if (Game.productRows != null)
        {
            return Game.formatText(Game.productRows[idx][6]);
        }
        else
        {
            return "";
        }
    }

    static void setCurrentTab(int row)
    {
        // Re-selecting the current row returns before anything is deselected, saved or re-laid
        // out.
        if (TileScreen.currentRow == row)
        {
            return;
        }

        if (TileScreen.selectedCell != -1)
        {
            TileScreen.deselectCell(TileScreen.currentRow, TileScreen.selectedCell);
        }

        // Remember the selected cell of the tab being left
        if (TileScreen.currentRow == 0 && TileScreen.selectedCell != -1)
        {
            Game.savedTab0 = TileScreen.selectedCell;
        }
        else if (TileScreen.currentRow == 1 && TileScreen.selectedCell != -1)
        {
            Game.savedTab1 = TileScreen.selectedCell;
        }

        TileScreen.redrawSelection();

        // currentRow must change before layoutRow and selectCell, which are given the new row.
        // Only rows 0 and 1 restore a remembered cell.
        TileScreen.currentRow = row;
        TileScreen.layoutRow(row);

        if (row == 0)
        {
            TileScreen.selectCell(row, Game.savedTab0);
        }
        else if (row == 1)
        {
            TileScreen.selectCell(row, Game.savedTab1);
        }

        TileScreen.scrollY = TileScreen.rowOffsets[row];

        // The row that counts as the purchase target is 2 when the purchased id is codes[21],
        // otherwise 3.
        int targetRow = Game.getPurchasedId().equals(ProductIds.codes[21]) ? 2 : 3;

        if (row == targetRow && (Game.gameState == 8 || Game.gameState == 2) && Game.subState == 0)
        {
            // Only row 3 shows the failure here, and it returns early. For row 2 this block does
            // nothing and the check below decides.
            if (row == 3)
            {
                Game.showDialog(27, true, true, true, 65, Game.getText(551), "*Purchase failed");
                return;
            }
        }

        // On row 2 the failure dialog depends only on purchaseStarted, whichever row is the
        // target.
        if (row == 2 && (Game.gameState == 8 || Game.gameState == 2))
        {
            if (Game.subState == 0)
            {
                if (Game.purchaseStarted)
                {
                    Game.showDialog(27, true, true, true, 65, Game.getText(551), "*Purchase failed");
                }
            }
        }
    }

    /**
     * Draws one frame of the game screen: intro or menu, HUD and turn panels, result screen,
     * pending events, overlays, badges, hint and animation.
     */
    static void updateGame()
    {
        int turnFlag;

        if (Game.phase < 0)
        {
            // With a negative phase, drawing happens when the intro is not skipped or the menu is
            // open. menuOpen is cleared after one such frame.
            if (!Game.skipIntro || Game.menuOpen)
            {
                drawStatusPanel2();
                Game.drawLayer(3);

                if (Game.menuOpen)
                {
                    Game.menuOpen = !Game.menuOpen;
                }
            }
        }
        else if (Game.phase == 0)
        {
            drawStatusPanel2();
            Game.drawLayer(3);
        }
        else
        {
            if (!Game.uiDirty)
            {
                drawFrame();
                drawEntities(false);
            }

            // initParticles must leave sprites non-null, since the loop below dereferences it.
            // timers is indexed alongside sprites and must be at least as long.
            if (Game.sprites == null)
            {
                initParticles();
            }

            for (int i = 0; i < Game.sprites.length; i++)
            {
                if (Game.sprites[i] != null && Game.sprites[i].parent != null)
                {
                    // A sprite is updated only while attached to a parent and once its timer has
                    // run down to zero or below.
                    if (Game.timers[i] <= 0)
                    {
                        Game.sprites[i].update();
                    }
                }
            }

            if (Game.needsPanel)
            {
                drawPanel();
            }

            if (!Game.uiDirty)
            {
                drawTimer(false);
            }

            if (!Game.uiDirty && Game.pendingCount > 0)
            {
                Game.setVisible(19, 56);

                if (Game.menuState != 10 && Game.menuState != 12 && Game.menuState != 14 && Game.menuState != 16 && Game.menuState != 17)
                {
                    Game.setActive(19, 120);
                }

                Game.commitFrame();
            }

            Game.drawLayer(0);

            if (Game.phase >= 7)
            {
                if (Game.soundPending)
                {
                    Game.playSound(70);
                    Game.soundPending = false;
                }

                // turnFlag is 1 when the turn can proceed and pointsA is at least pointsB.
                if (canProceed() && Game.pointsA >= Game.pointsB)
                {
                    turnFlag = 1;
                }
                else
                {
                    turnFlag = 0;
                }

                int tier = Game.columnIndex;
                int base = Game.rowOffset;
                int offset = firstIndexOf(tier);

                // The slot tested is rowOffset plus the first index for the current column,
                // recomputed again inside the else branch below.
                if (exceedsFirstCount(base + offset))
                {
                    if (turnFlag != 0)
                    {
                        Game.setVisible(22, 0);
                        Game.setVisible(22, 1);
                        Game.setVisible(22, 2);
                        Game.setVisible(22, 3);

                        Game.setActive(22, 68);
                        Game.setActive(22, 72);
                        Game.drawSprite(22, 72, 18, 0);

                        // While the bonus timer runs, the counter replaces the score display.
                        if (Game.bonusTimer > 0)
                        {
                            // Blinks the counter
                            if (Game.tickCounter / 500 % 3 <= 1)
                            {
                                if (Game.altMode)
                                {
                                    Game.drawCounter(22, 9);
                                }
                                else
                                {
                                    Game.drawCounter(22, 8);
                                }
                            }
                        }
                        else
                        {
                            int display = Game.pointsA;

                            // A selectedIndex of 65535 or more means no selection, and sound 71 is
                            // stopped. Otherwise the score shown is snapped to a multiple of 32.
                            // For example, pointsA 100 gives step 3, and nearestIndex's result
                            // times 32 is displayed.
                            if (Game.selectedIndex < 65535)
                            {
                                int step = Game.pointsA >> 5;
                                int target = Game.selectedIndex;
                                int best = Game.nearestIndex(step, target);

                                display = best << 5;

                                // needsRefresh is a one-shot: flag 71 is raised once and the
                                // request consumed.
                                if (Game.needsRefresh)
                                {
                                    Game.setFlag(71, true);
                                    Game.needsRefresh = false;
                                }
                            }
                            else
                            {
                                stopSoundIfPlaying(71);
                            }

                            Game.drawText(Game.formatScore(display), 22, 14);

                            if (checkKeyAction(2) && !Game.iapEnabled && !Game.isLocked)
                            {
                                Game.setVisible(22, 28);
                                Game.setVisible(22, 29);

                                StringBuffer sb = new StringBuffer();
                                sb.append(Game.level);

                                String lbl = Game.fillTemplate(Game.getText(525), sb.append("").toString());
                                Game.drawText(lbl, 22, 30);
                            }
                        }

                        Game.drawTile(22, 72, 0, 0);
                        Game.drawSprite(22, 72, 18, 0);

                        if (Game.isActive(22, 2))
                        {
                            drawStatusPanel();
                        }

                        paintSprite(Game.hintSprite);
                        showTurnMessage(true);
                        updateTierIcons(true);

                        if (checkKeyAction(3))
                        {
                            if (Game.hasRound || Game.bonusTimer > 0)
                            {
                                if (Game.roundStep == 0 && !Game.isLocked)
                                {
                                    paintSprite(Game.footerSprite);
                                }
                            }
                        }
                        else if (checkKeyAction(2) && Game.hasRound)
                        {
                            if (Game.roundStep == 0 && !Game.isLocked)
                            {
                                paintSprite(Game.footerSprite);
                            }
                        }
                    }
                    else
                    {
                        Game.setVisible(22, 80);
                        Game.setVisible(22, 82);
                        Game.setVisible(22, 3);
                        Game.drawCounter(22, 86);

                        int tier1 = Game.columnIndex;
                        int base1 = Game.rowOffset;
                        int offset1 = firstIndexOf(tier1);
                        int slot = base1 + offset1;

                        String lbl;

                        if (Game.altMode)
                        {
                            lbl = Game.fillTemplate(Game.getText(103), Game.playerName);
                        }
                        else if (exceedsFirstCount(slot))
                        {
                            lbl = Game.fillTemplate(Game.getText(102), Game.playerName);
                        }
                        else
                        {
                            lbl = Game.fillTemplate(Game.getText(101), Game.playerName);
                        }

                        Game.drawText(lbl, 22, 84);
                        Game.drawTile(22, 117, 0, 0);

                        if (Game.isActive(22, 2))
                        {
                            drawStatusPanel();
                        }

                        Game.setActive(22, 109);

                        paintSprite(Game.hintSprite);
                        showTurnMessage(false);
                        updateTierIcons(false);
                    }
                }
                else
                {
                    // uiDirty is set here and not cleared in this method. While it stays set,
                    // later frames skip drawFrame, drawEntities, drawTimer and the pending-count
                    // overlay.
                    Game.uiDirty = true;

                    if (turnFlag != 0)
                    {
                        Game.setVisible(22, 0);
                        Game.setVisible(22, 1);
                        Game.setVisible(22, 2);
                        Game.setVisible(22, 3);

                        if (Game.altMode)
                        {
                            String lbl = Game.fillTemplate(Game.getText(103), Game.playerName);
                            Game.drawText(lbl, 15, 11);
                        }
                        else
                        {
                            String lbl = Game.fillTemplate(Game.getText(101), Game.playerName);
                            Game.drawText(lbl, 15, 11);
                        }

                        Game.setActive(22, 68);

                        paintSprite(Game.hintSprite);
                        showTurnMessage(true);

                        if (Game.bonusTimer > 0)
                        {
                            // Same blink as above: with tickCounter / 500 % 3 <= 1, the counter
                            // shows for two 500-tick spans out of every three, e.g. 0-999 shown
                            // and 1000-1499 hidden.
                            if (Game.tickCounter / 500 % 3 <= 1)
                            {
                                if (Game.altMode)
                                {
                                    Game.drawCounter(22, 9);
                                }
                                else
                                {
                                    Game.drawCounter(22, 8);
                                }
                            }
                        }
                        else
                        {
                            int display = Game.pointsA;

                            if (Game.selectedIndex < 65535)
                            {
                                int step = Game.pointsA >> 5;
                                int target = Game.selectedIndex;
                                int best = Game.nearestIndex(step, target);

                                display = best << 5;

                                if (Game.needsRefresh)
                                {
                                    Game.setFlag(71, true);
                                    Game.needsRefresh = false;
                                }
                            }
                            else
                            {
                                stopSoundIfPlaying(71);
                            }

                            Game.drawText(Game.formatScore(display), 22, 14);

                            checkKeyAction(2);

                            if (!isIapEnabled())
                            {
                                if (Game.currentIndex == Game.slotCount - 1)
                                {
                                    Game.setVisible(22, 28);
                                    Game.setVisible(22, 29);

                                    StringBuffer sb = new StringBuffer();
                                    sb.append(Game.level);

                                    String lbl = Game.fillTemplate(Game.getText(525), sb.append("").toString());
                                    Game.drawText(lbl, 22, 30);
                                }
                            }
                        }

                        if (Game.isActive(22, 2))
                        {
                            drawStatusPanel();
                        }

                        paintSprite(Game.hintSprite);
                        showTurnMessage(true);
                        updateTierIcons(true);

                        if (checkKeyAction(3))
                        {
                            if (!Game.isLocked)
                            {
                                if (Game.hasRound || Game.bonusTimer > 0)
                                {
                                    if (Game.roundStep == 0)
                                    {
                                        paintSprite(Game.footerSprite);
                                    }
                                }
                            }
                        }
                        else if (checkKeyAction(2))
                        {
                            if (!Game.isLocked)
                            {
                                if (Game.hasRound && Game.roundStep == 0)
                                {
                                    paintSprite(Game.footerSprite);
                                }
                            }
                        }
                    }
                    else
                    {
                        Game.setVisible(22, 80);
                        Game.setVisible(22, 82);
                        Game.setVisible(22, 3);
                        Game.drawCounter(22, 86);

                        if (Game.altMode)
                        {
                            String lbl = Game.fillTemplate(Game.getText(103), Game.playerName);
                            Game.drawText(lbl, 22, 84);
                        }
                        else
                        {
                            String lbl = Game.fillTemplate(Game.getText(101), Game.playerName);
                            Game.drawText(lbl, 22, 84);
                        }

                        Game.drawTile(22, 117, 0, 0);

                        if (Game.isActive(22, 2))
                        {
                            drawStatusPanel();
                        }

                        Game.setActive(22, 109);
                        Game.setActive(22, 113);

                        paintSprite(Game.hintSprite);
                        showTurnMessage(false);
                        updateTierIcons(false);
                    }
                }
            }

            if (Game.isBossStage)
            {
                // Grouping: (phase 2 with more than 6000 time left) or phase 5.
                if (Game.phase == 2 && Game.timeLeft > 6000 || Game.phase == 5)
                {
                    Game.setActiveRegion(19, 127, 0, 0);
                }
            }

            if (Game.phase == 5)
            {
                Game.setVisible(19, 160);
                Game.drawCounter(19, 161);

                if (isIapEnabled())
                {
                    Game.drawCounter(19, 162);
                }

                if (isIapEnabled())
                {
                    Game.drawText("+", 19, 163);
                }

                if (isIapEnabled())
                {
                    Game.drawSprite(19, 164, 8, 74);
                    Game.drawSprite(19, 165, 8, 75);
                    Game.clearArea(19, 164, 8);
                    Game.clearArea(19, 165, 8);

                    // Rank is capped at 8, so the number formatted is 22 to 30.
                    int rankVal = Game.rank < 9 ? Game.rank : 8;

                    StringBuffer sb = new StringBuffer();
                    sb.append(Game.formatNumber(rankVal + 22));

                    Game.drawTextAt(sb.append("").toString(), 19, 166);
                }
                else
                {
                    Game.drawSprite(19, 164, 8, 420);
                    Game.drawSprite(19, 165, 8, 421);
                    Game.clearRegion(19, 166);
                }

                Game.drawTile(19, 170, 0, 0);
                showStatusMessage();

                if (isIapEnabled())
                {
                    // Types 1 and 3 award 15 at rank 3 or above, else 10. Types 2 and 4 award 10,
                    // else 5. Types 3 and 4 also use the second row and fire the alarm. Any other
                    // type draws nothing.
                    switch (Game.rewardType)
                    {
                        case 1:
                            Game.setVisible(19, 188);
                            Game.drawNumber(99, 19, 189);

                            int val1;

                            if (Game.rank >= 3)
                            {
                                val1 = 15;
                            }
                            else
                            {
                                val1 = 10;
                            }

                            StringBuffer sb1 = new StringBuffer();
                            sb1.append(val1);

                            Game.drawText(sb1.append("").toString(), 19, 190);
                            break;

                        case 2:
                            Game.setVisible(19, 188);
                            Game.drawNumber(100, 19, 189);

                            int val2;

                            if (Game.rank >= 3)
                            {
                                val2 = 10;
                            }
                            else
                            {
                                val2 = 5;
                            }

                            StringBuffer sb2 = new StringBuffer();
                            sb2.append(val2);

                            Game.drawText(sb2.append("").toString(), 19, 190);
                            break;

                        case 3:
                            Game.setVisible(19, 191);
                            Game.drawNumber(99, 19, 192);

                            int val3;

                            if (Game.rank >= 3)
                            {
                                val3 = 15;
                            }
                            else
                            {
                                val3 = 10;
                            }

                            StringBuffer sb3 = new StringBuffer();
                            sb3.append(val3);

                            Game.drawText(sb3.append("").toString(), 19, 193);
                            Game.setVisible(19, 194);
                            Game.drawCounter(19, 163);

                            if (Game.alarm != null)
                            {
                                Game.alarm.fire();
                            }
                            break;

                        case 4:
                            Game.setVisible(19, 191);
                            Game.drawNumber(100, 19, 192);

                            int val4;

                            if (Game.rank >= 3)
                            {
                                val4 = 10;
                            }
                            else
                            {
                                val4 = 5;
                            }

                            StringBuffer sb4 = new StringBuffer();
                            sb4.append(val4);

                            Game.drawText(sb4.append("").toString(), 19, 193);
                            Game.setVisible(19, 194);
                            Game.drawCounter(19, 163);

                            if (Game.alarm != null)
                            {
                                Game.alarm.fire();
                            }
                            break;
                    }
                }
            }

            // Layers 1 and 2 are drawn only up to phase 7, and layer 2 is also skipped while
            // locked.
            if (Game.phase <= 7)
            {
                Game.drawLayer(1);

                if (!Game.isLocked)
                {
                    Game.drawLayer(2);
                }
            }
        }

        if (Game.pendingEvent > 0)
        {
            switch (Game.pendingEvent)
            {
                case 141:
                    // The condition reduces to allSettled() or a boss stage. allSettled() is still
                    // evaluated first every time.
                    if (allSettled() && !Game.isBossStage || Game.isBossStage)
                    {
                        Game.drawSprite(19, 57, 8, 390);
                        Game.setVisible(19, 57);
                        Game.drawNumber(Game.pendingEvent, 19, 68);
                    }
                    break;

                case 142:
                    if (allSettled() && !Game.isBossStage || Game.isBossStage)
                    {
                        Game.drawSprite(19, 57, 8, 390);
                        Game.setVisible(19, 57);
                        Game.drawNumber(Game.pendingEvent, 19, 68);
                    }
                    break;

                case 143:
                    if (allSettled() && !Game.isBossStage || Game.isBossStage)
                    {
                        Game.drawSprite(19, 57, 8, 390);
                        Game.setVisible(19, 57);
                        Game.drawNumber(Game.pendingEvent, 19, 68);
                    }
                    break;

                // Matches the default case apart from the settle check and sprite 395.
                case 147:
                    if (allSettled() && !Game.isBossStage || Game.isBossStage)
                    {
                        Game.drawSprite(19, 57, 8, 395);
                        Game.setVisible(19, 57);
                        Game.drawNumber(Game.pendingEvent, 19, 68);
                    }
                    break;

                case 243:
                    // The bounds are exclusive: elapsed must be strictly between 500 and 6500,
                    // otherwise the entry is drawn at the offset.
                    if (500 < Game.elapsed && Game.elapsed < 6500)
                    {
                        Game.drawSprite(19, 57, 8, 21);
                        Game.setVisible(19, 57);
                    }
                    else
                    {
                        Game.drawEntry(19, 58, false, Game.offset, 0);
                    }

                    Game.drawEntryShadow(Game.pendingEvent, 19, 68, Game.offset, 0, true);
                    break;

                case 508:
                    if (500 < Game.elapsed && Game.elapsed < 2000)
                    {
                        Game.setVisible(19, 123);
                    }
                    else
                    {
                        Game.drawEntry(19, 122, false, Game.offset, 0);
                    }

                    Game.drawEntry(19, 124, false, Game.offset, 0);
                    Game.drawEntryShadow(Game.pendingEvent, 19, 126, Game.offset, 0, true);

                    // The info sprite is anchored at fields 2 and 3 of entry 125, with x shifted
                    // by the same offset as the entries.
                    int anchorX = Game.readField(19, 125, 2) + Game.offset;
                    short anchorY = Game.readField(19, 125, 3);

                    Game.infoSprite.left = anchorX;
                    Game.infoSprite.top = anchorY;

                    paintSprite(Game.infoSprite);
                    break;

                default:
                    Game.drawSprite(19, 57, 8, 390);
                    Game.setVisible(19, 57);
                    Game.drawNumber(Game.pendingEvent, 19, 68);
                    break;
            }
        }

        // Both sound requests are one-shot flags, cleared as soon as they are played.
        if (Game.musicQueued)
        {
            Game.playSound(43);
            Game.musicQueued = false;
        }

        if (Game.sfxQueued)
        {
            Game.playSound(42);
            Game.sfxQueued = false;
        }

        // Modes 0 and 1 draw no overlay.
        if (Game.drawMode != 0 && Game.drawMode != 1)
        {
            if (Game.drawMode == 3)
            {
                Game.setActiveRegion(37, 22, 0, 0);
                drawTimer(true);
                drawEntities(true);
            }
            else if (Game.drawMode == 4)
            {
                Game.setActiveRegion(37, 22, 0, 0);
                drawEntities(true);
            }
            else if (Game.drawMode == 2)
            {
                Game.setActiveRegion(37, 22, 0, 0);
                drawTimer(true);
                drawEntities(true);
            }
            else if (Game.drawMode == 7)
            {
                Game.setActiveRegion(37, 22, 0, 0);
                drawTimer(true);
            }
            else if (Game.drawMode == 8)
            {
                Game.setActiveRegion(37, 22, 0, 0);
                drawTimer(true);

                if (Game.needsPanel)
                {
                    drawPanel();
                }
            }
            else if (Game.drawMode == 6)
            {
                // Mode 6 captures only when all four saved clip values are set and hasClip is
                // raised. hasClip is consumed, so each saved rectangle is captured once.
                if (Game.savedClipX != -1 && Game.savedClipY != -1 && Game.savedClipW != -1 && Game.savedClipH != -1 && Game.hasClip)
                {
                    Game.setActiveRegion(37, 22, 0, 0);
                    Game.inCapture = true;
                    Game.clipX = Game.savedClipX;
                    Game.clipY = Game.savedClipY;
                    Game.clipW = Game.savedClipW;
                    Game.clipH = Game.savedClipH;
                    Game.captureRegion(Game.captureImage, Game.clipX, Game.clipY, Game.clipW, Game.clipH);
                    Game.hasClip = false;
                    Game.captureReady = false;
                    Game.captureReady = true;

                    int w = Game.getCaptureWidth();
                    int h = Game.getCaptureHeight();

                    // After the clipped capture, a second capture covers the full capture size
                    // from the origin.
                    Game.captureRegion(Game.captureImage, 0, 0, w, h);
                    Game.inCapture = false;
                }
            }
            else if (Game.drawMode == 5)
            {
                Game.setActiveRegion(37, 22, 0, 0);
            }
        }

        boolean showBadge = true;

        // With no focus and a selected slot, the badge is suppressed while part 2 is active, and
        // the sprite is hidden if part 0 is active.
        if (Game.focusId == -1 && Game.selectedSlot >= 0)
        {
            if (Game.isActive(37, 2))
            {
                showBadge = false;
            }

            if (Game.isActive(37, 0))
            {
                Game.hideSprite(37);
            }
        }

        if (Game.menuState >= 0)
        {
            if (Game.selectedSlot > 0)
            {
                int idx = indexOfValue(37, Game.selectedSlot);
                Game.setVisible(37, idx);
            }

            if (Game.itemCount2 > 0)
            {
                if (showBadge)
                {
                    int idx = indexOfValue(37, Game.itemCount2);
                    Game.setVisible(37, idx);
                }
            }
        }

        if (Game.focusId > 0 && Game.itemCount2 > 0)
        {
            if (Game.focusId == 10283)
            {
                // The colour index is set only when the focus changes, not on every frame.
                if (Game.lastFocusId != Game.focusId)
                {
                    Game.setColorIndex(37, 6);
                    Game.lastFocusId = Game.focusId;
                }

                Game.setVisible(37, 6);
            }

            boolean active = Game.isActive(37, 2);

            if (Game.altSlot > 0 && active)
            {
                int idx2 = indexOfValue(37, Game.altSlot);
                Game.drawNumber(Game.focusId, 37, idx2);

                if (Game.paintMode == 1)
                {
                    Game.setActiveRegion(37, 28, 0, 0);
                    Game.drawCounter(37, 27);
                }

                if (Game.linkSlot > 0)
                {
                    int s1 = Game.readField(37, Game.linkSlot, 9);
                    int s2 = Game.readField(37, Game.linkTarget, 1);

                    // The link marker is drawn only when field 9 of linkSlot equals field 1 of
                    // linkTarget, at linkSlot's own position.
                    if (s1 == s2)
                    {
                        int x = Game.readField(37, Game.linkSlot, 2);
                        int y = Game.readField(37, Game.linkSlot, 3);

                        Game.drawEntry(37, 23, false, x, y);
                    }
                }
            }

            if (Game.cursorSlot > 0)
            {
                int idx2 = indexOfValue(37, Game.cursorSlot);

                // Walks the following cells until one with no value is reached
                while (true)
                {
                    int type = Game.getCellType(37, idx2);

                    // Type 2 cells are drawn as counters and never end the walk. Only a non-type-2
                    // cell with field 6 at zero or below stops it, so such a cell must follow.
                    if (type == 2)
                    {
                        Game.drawCounter(37, idx2);
                    }
                    else
                    {
                        int val = Game.readField(37, idx2, 6);
                        if (val <= 0)
                        {
                            break;
                        }

                        Game.setVisible(37, idx2);
                    }

                    idx2++;
                }
            }
        }

        if (Game.needsHint)
        {
            // x is the centre of the cell and y its top edge, e.g. baseX 10, cellWidth 20, column
            // 3 gives x = 10 + 60 + 10 = 80.
            int x = Game.baseX + Game.cellWidth * Game.cellColumn + (Game.cellWidth >> 1);
            int y = Game.baseY + Game.cellHeight * Game.cellRow;

            if (Game.useAlt == 1)
            {
                x = Game.baseX + Game.cellWidth * Game.altColumn + (Game.cellWidth >> 1);
                y = Game.baseY + Game.cellHeight * Game.altRow;
            }

            Game.drawSprite(37, 24, 8, 145);
            Game.drawEntry(37, 24, false, x, y);
            // The hint is one-shot and must be requested again to show on the next frame.
            Game.needsHint = false;
        }

        // An animIndex of -1 means no animation; the animator is advanced only when one is set.
        if (Game.animIndex != -1 && Game.animator != null)
        {
            Game.animator.setFrame(Game.frameIndex);
            Game.animator.advance();
        }
    }
}
