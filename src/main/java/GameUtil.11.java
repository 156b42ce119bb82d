import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static helpers that drive script 37 and handle sound loading, menu screens and entity resets,
 * all through the shared state in Game.
 */
public final class GameUtil extends Game {

    // Steps through script 37 from the current position; returns true once the script has run out.
    private static boolean runScript() {
        if (Game.scriptPos >= Game.scripts[37].length) {
            return true;
        }
        Game.opcode = Game.opcodeAt(37, Game.scriptPos);
        // Every case that returns ends the call here. Only opcodes 6 and 413 break out to the
        // shared record loading after the switch.
        switch (Game.opcode) {
            case 6:
                Game.inputLocked = true;
                // A match copies the highlight and clears pendingTarget. A later visit then
                // matches only if column 13 holds -1 or a 411 row sets a new target.
                if (Game.pendingTarget == Game.scriptValue(37, Game.scriptPos, 13)) {
                    Game.highlightX = Game.scriptValue(37, Game.scriptPos, 2);
                    Game.highlightY = Game.scriptValue(37, Game.scriptPos, 3);
                    Game.highlightKind = Game.scriptValue(37, Game.scriptPos, 6);
                    Game.highlightArg = Game.scriptValue(37, Game.scriptPos, 7);
                    Game.pendingTarget = -1;
                    break;
                }
                Game.highlightX = -1;
                Game.highlightY = -1;
                Game.highlightKind = -1;
                Game.highlightArg = -1;
                break;

            case 410:
                return true;

            case 411:
                Game.cellX = Game.scriptValue(37, Game.scriptPos, 7);
                Game.cellY = Game.scriptValue(37, Game.scriptPos, 8);
                Game.destX = Game.scriptValue(37, Game.scriptPos, 10);
                Game.destY = Game.scriptValue(37, Game.scriptPos, 11);
                // The target is cleared before the state is read. Only state 8 sets a new one, so
                // every other state leaves no target pending.
                Game.pendingTarget = -1;
                Game.stateType = Game.scriptValue(37, Game.scriptPos, 6);
                if (Game.stateType == 8) {
                    Game.pendingTarget = Game.scriptValue(37, Game.scriptPos, 9);
                    // Targets 100, 101 and 102 each rebuild board 15 with a different one of 68,
                    // 74 and 80 as the wall. Target 102 leaves 99 and 103 alone, and any other
                    // target changes nothing.
                    if (Game.pendingTarget == 100) {
                        Game.setBlock(15, 99);
                        Game.setBlock(15, 103);
                        Game.setWall(15, 68);
                        Game.setLink(15, 74);
                        Game.setLink(15, 80);
                    } else if (Game.pendingTarget == 101) {
                        Game.setBlock(15, 99);
                        Game.setBlock(15, 103);
                        Game.setLink(15, 68);
                        Game.setWall(15, 74);
                        Game.setLink(15, 80);
                    } else if (Game.pendingTarget == 102) {
                        Game.setLink(15, 68);
                        Game.setLink(15, 74);
                        Game.setWall(15, 80);
                    }
                }
                // State 0 keeps input locked as it was.
                if (Game.stateType != 0) {
                    Game.inputLocked = false;
                }
                if (Game.stateType == 4) {
                    // Column 12 is scaled by 10, so a stored 5 gives a timer of 50.
                    Game.timer = 10 * Game.scriptValue(37, Game.scriptPos, 12);
                }
                if (Game.stateType == 14) {
                    Game.mode14 = 2;
                }
                // A 1 in column 13 chains straight into the next row in this same call. Otherwise
                // the call returns and waits with scriptPos unchanged.
                if (Game.scriptValue(37, Game.scriptPos, 13) == 1) {
                    Game.scriptPos++;
                    // Each chained row adds a stack frame, so long runs of 411, 412, 416 and 417
                    // rows deepen the recursion.
                    return runScript();
                }
                return false;

            case 412:
                int rx = Game.scriptValue(37, Game.scriptPos, 7);
                int ry = Game.scriptValue(37, Game.scriptPos, 8);
                // Kind 4 stores a spawn point in the first slot whose x and y are both -1. If no
                // slot is free, the point is dropped.
                if (Game.scriptValue(37, Game.scriptPos, 6) == 4) {
                    // A pending spawn replaces the script's coordinates with the ones commitSpawn
                    // leaves in spawnX and spawnY.
                    if (Game.pendingSpawn) {
                        Game.commitSpawn();
                        rx = Game.spawnX;
                        ry = Game.spawnY;
                        Game.pendingSpawn = false;
                    }
                    for (int i = 0; i < Game.spawnXs.length; i++) {
                        if (Game.spawnXs[i] == -1 && Game.spawnYs[i] == -1) {
                            Game.spawnXs[i] = rx;
                            Game.spawnYs[i] = ry;
                            break;
                        }
                    }
                }
                Game.castKind = Game.scriptValue(37, Game.scriptPos, 6);
                if (Game.castKind == 6) {
                    // Kind 6 takes its four values from the row found by the value in column 9,
                    // not from the current row.
                    int k = indexOfValue(37, Game.scriptValue(37, Game.scriptPos, 9));
                    Game.castA = Game.scriptValue(37, k, 2);
                    Game.castB = Game.scriptValue(37, k, 3);
                    Game.castC = Game.scriptValue(37, k, 6);
                    Game.castD = Game.scriptValue(37, k, 7);
                }
                // Kind 0 clears the current record and icon so the next shared load starts from
                // nothing.
                if (Game.castKind == 0) {
                    Game.curKind = -1;
                    Game.slotA = -1;
                    Game.slotB = -1;
                    Game.iconType = -1;
                    Game.iconSlot = -1;
                }
                Game.scriptPos++;
                return runScript();

            case 413:
                break;

            case 416:
                // Only sub-kinds 0, 2, 3, 9, 11 and 13 have an effect. All the others just advance
                // to the next row.
                switch (Game.scriptValue(37, Game.scriptPos, 6)) {
                    case 0:
                        resetObjectStates();
                        break;

                    case 1:
                        break;

                    case 10:
                    case 4:
                        break;

                    case 2:
                        Game.xFlag = false;
                        break;

                    case 3:
                        Game.zFlag = true;
                        break;

                    case 6:
                    case 7:
                        break;

                    case 13:
                        Game.yFlag = true;
                        break;

                    case 9:
                        Game.runEvent(5);
                        break;

                    case 12:
                        break;

                    case 5:
                        break;

                    case 11:
                        prepareBoard();
                        break;
                }
                Game.scriptPos++;
                return runScript();

            case 417:
                // The step's start, kind and count are recorded, then rows are skipped without
                // running them up to the next 418.
                Game.stepStart = Game.scriptPos;
                Game.stepKind = Game.scriptValue(37, Game.scriptPos, 6);
                Game.stepCount = Game.scriptValue(37, Game.scriptPos, 7);
                boolean stop = false;
                boolean endStep = false;
                do {
                    Game.scriptPos++;
                    // Hitting a 410 row or the end of the script before any 418 finishes the
                    // script.
                    if (Game.scriptPos >= Game.scripts[37].length || Game.opcodeAt(37, Game.scriptPos) == 410) {
                        stop = true;
                    } else if (Game.opcodeAt(37, Game.scriptPos) == 418) {
                        endStep = true;
                    }
                } while (!stop && !endStep);
                if (stop) {
                    // didn't find anything!
                    return true;
                }
                // Execution resumes on the row after the 418.
                Game.scriptPos++;
                return runScript();

            case 418:
                // Returns to resumePos and clears the step, so a 418 reached by normal flow ends
                // the loop body.
                Game.scriptPos = Game.resumePos;
                Game.stepKind = -1;
                Game.stepStart = -1;
                Game.stepCount = 0;
                return false;

            case 419:
                Game.stepKind = -1;
                Game.stepStart = -1;
                Game.stepCount = 0;
                return false;

            case 433:
                Game.cellX = Game.scriptValue(37, Game.scriptPos, 6);
                Game.cellY = Game.scriptValue(37, Game.scriptPos, 7);
                // Column 9 is scaled by 100, so a stored 3 gives a delay of 300.
                Game.moveDelay = 100 * Game.scriptValue(37, Game.scriptPos, 9);
                Game.moveSpeed = Game.scriptValue(37, Game.scriptPos, 8);
                Game.inputLocked = false;
                return false;

            case 434:
                Game.actionType = Game.scriptValue(37, Game.scriptPos, 6);
                Game.inputLocked = true;
                // Only action types 0, 10 and 2 rebuild the slot indexes.
                if (Game.actionType == 0 || Game.actionType == 10 || Game.actionType == 2) {
                    initSlotIndexes();
                }
                return false;

            case 437:
                // Writes this row's columns 7 and 8 into row 23 of the script itself, so later
                // reads of row 23 see the new values.
                Game.setOperand(37, 23, 8, Game.scriptValue(37, Game.scriptPos, 8));
                Game.setOperand(37, 23, 7, Game.scriptValue(37, Game.scriptPos, 7));
                Game.lastCmdPos = Game.scriptPos;
                Game.inputLocked = true;
                return false;

            default:
                return false;
        }

        // Tutorial rules keyed by tags[0] and by column 6, pendingTarget or scriptPos pick the
        // next jump, 40 or 73. Without in-app purchase, 10303 overwrites column 6 with -1 in the
        // script, so the shared block below loads -1 into curKind.
        if (Game.tutorialMode && Game.tags[0].equals("7") && Game.scriptValue(37, Game.scriptPos, 6) == 10301) {
            Game.jumpTo(40);
        } else if (Game.tutorialMode && Game.tags[0].equals("8") && Game.scriptValue(37, Game.scriptPos, 6) == 10304) {
            Game.jumpTo(40);
        } else if (Game.tutorialMode && Game.tags[0].equals("7") && Game.scriptValue(37, Game.scriptPos, 6) == 10303) {
            if (!isIapEnabled()) {
                Game.setOperand(37, Game.scriptPos, 6, -1);
            }
        } else if (Game.tutorialMode && Game.tags[0].equals("7") && Game.scriptValue(37, Game.scriptPos, 6) == 10302) {
            Game.jumpTo(40);
        } else if (!(Game.tutorialMode & Game.tags[0].equals("8")) || Game.pendingTarget != 33) {
            if (!(Game.tutorialMode & Game.tags[0].equals("10")) || Game.pendingTarget != 101 && Game.pendingTarget != 33) {
                if (!(Game.tutorialMode & Game.tags[0].equals("14")) || Game.pendingTarget != 33) {
                    if (!(Game.tutorialMode & Game.tags[0].equals("44")) || Game.scriptPos != 544) {
                        // The default jump to 73 happens only when a record was already current.
                        // curKind is tested here, before line 252 overwrites it. Rows 334, 335 and
                        // 433 under tag "7" are excluded when in-app purchase is off.
                        if ((isIapEnabled() || !Game.tags[0].equals("7") || Game.scriptPos != 335 && Game.scriptPos != 334 && Game.scriptPos != 433) && Game.curKind != -1) {
                            if (Game.tutorialMode && Game.tags[0].equals("12") && Game.scriptValue(37, Game.scriptPos, 6) == 10366
                                    || Game.tutorialMode && Game.tags[0].equals("10") && Game.scriptValue(37, Game.scriptPos, 6) == 10360
                                    || Game.tutorialMode && Game.tags[0].equals("44") && Game.scriptValue(37, Game.scriptPos, 6) == 10373
                                    || Game.tutorialMode & Game.tags[0].equals("14") && Game.pendingTarget == 33) {
                                Game.jumpTo(40);
                            } else {
                                Game.jumpTo(73);
                            }
                        }
                    }
                }
            }
        }
        // prevKind must be saved before curKind is overwritten from this row.
        Game.prevKind = Game.curKind;
        Game.curKind = Game.scriptValue(37, Game.scriptPos, 6);
        Game.extra = Game.scriptValue(37, Game.scriptPos, 12);
        Game.slotB = Game.scriptValue(37, Game.scriptPos, 11);
        Game.slotA = Game.scriptValue(37, Game.scriptPos, 10);
        Game.iconType = Game.scriptValue(37, Game.scriptPos, 13);
        Game.iconSlot = Game.scriptValue(37, Game.scriptPos, 15);
        Game.loadSlot(37, indexOfValue(37, Game.slotA));
        Game.loadSlot(37, indexOfValue(37, Game.slotB));
        // The icon sprite is created once and reused by later rows.
        if (Game.iconType != -1) {
            if (Game.iconSprite == null) {
                Game.iconSprite = new Sprite();
            }
            short iconSlot = Game.scriptValue(37, Game.scriptPos, 14);
            int pos = -1;
            if (iconSlot != -1) {
                pos = indexOfValue(37, iconSlot);
            }
            // If column 14 is -1 or its row is not found, the sprite keeps its old position and
            // image. Icon types outside 0 to 9 move the sprite but keep its previous image.
            if (pos != -1) {
                short px = Game.scriptValue(37, pos, 2);
                short py = Game.scriptValue(37, pos, 3);
                Game.iconSprite.x = px;
                Game.iconSprite.y = py;
                switch (Game.iconType) {
                    case 0:
                        Game.iconSprite.setImage(Game.sprites[0]);
                        Game.iconSprite.setAnchor(19, -1);
                        break;

                    case 1:
                        Game.iconSprite.setImage(Game.sprites[4]);
                        Game.iconSprite.setAnchor(28, -1);
                        break;

                    case 2:
                        Game.iconSprite.setImage(Game.sprites[20]);
                        Game.iconSprite.setAnchor(0, -1);
                        break;

                    case 3:
                        Game.iconSprite.setImage(Game.sprites[10]);
                        Game.iconSprite.setAnchor(0, -1);
                        break;

                    case 4:
                        Game.iconSprite.setImage(Game.sprites[8]);
                        Game.iconSprite.setAnchor(0, -1);
                        break;

                    case 5:
                        Game.iconSprite.setImage(Game.sprites[16]);
                        Game.iconSprite.setAnchor(0, -1);
                        break;

                    case 6:
                        Game.iconSprite.setImage(Game.sprites[7]);
                        Game.iconSprite.setAnchor(0, -1);
                        break;

                    case 7:
                        Game.iconSprite.setImage(Game.sprites[9]);
                        Game.iconSprite.setAnchor(0, -1);
                        break;

                    case 8:
                        Game.iconSprite.setImage(Game.sprites[13]);
                        Game.iconSprite.setAnchor(0, -1);
                        break;

                    case 9:
                        Game.iconSprite.setImage(Game.sprites[17]);
                        Game.iconSprite.setAnchor(0, -1);
                        break;
                }
            }
        }
        // Input is unlocked only if column 9 is 1. Otherwise it keeps the lock state set earlier.
        if (Game.scriptValue(37, Game.scriptPos, 9) == 1) {
            Game.inputLocked = false;
        }
        return false;
    }

    /**
     * States 0, 6, 7, 10 and 12 always pass. State 3 passes when either hit test touches the
     * current cell, and state 14 runs the two-tap toggle logic. The board is indexed with the
     * caller's x and y, not with cellX and cellY.
     */
    private static boolean checkCollision(int x, int y) {
        if (Game.stateType == 0 || Game.stateType == 12 || Game.stateType == 6 || Game.stateType == 10) {
            return true;
        }
        if (Game.stateType == 3) {
            boolean done = false;
            boolean done2 = false;
            // Pixel origin of the cell: with viewX 8, tileW 16 and cellX 3 this gives 56.
            int x2 = Game.viewX + Game.tileW * Game.cellX;
            int y2 = Game.viewY + Game.tileH * Game.cellY;
            done = Game.hitTestA(x2, y2, Game.tileW - 1, Game.tileH - 1);
            done2 = Game.hitTestB(x2, y2, Game.tileW - 1, Game.tileH - 1);
            if (done || done2) {
                return true;
            }
        } else {
            if (Game.stateType == 14) {
                boolean press = false;
                boolean trigger = false;
                boolean press2 = false;
                int x2 = Game.viewX + Game.tileW * Game.cellX;
                int y2 = Game.viewY + Game.tileH * Game.cellY;
                press = Game.hitTestA(x2, y2, Game.tileW - 1, Game.tileH - 1);
                press2 = Game.hitTestB(x2, y2, Game.tileW - 1, Game.tileH - 1);
                // A hit on the source cell counts only while nothing is selected.
                if (Game.selectedX != -1 || Game.selectedY != -1) {
                    press = false;
                    press2 = false;
                }
                if (press) {
                    Game.toggleA = !Game.toggleA;
                    trigger = true;
                }
                if (press2) {
                    trigger = true;
                }
                x2 = Game.viewX + Game.tileW * Game.destX;
                y2 = Game.viewY + Game.tileH * Game.destY;
                press = Game.hitTestA(x2, y2, Game.tileW - 1, Game.tileH - 1);
                press2 = Game.hitTestB(x2, y2, Game.tileW - 1, Game.tileH - 1);
                // A hit on the destination counts only while the selection is at cellX, cellY +
                // 10.
                if (Game.selectedX != Game.cellX || Game.selectedY != Game.cellY + 10) {
                    press = false;
                    press2 = false;
                }
                if (press) {
                    Game.toggleB = !Game.toggleB;
                    trigger = true;
                }
                if (press2) {
                    trigger = true;
                }
                // Completing the step returns the state to 0, clears both toggles and locks input
                // until the script moves on.
                if ((press || press2) && Game.cells[x][y] != null && Game.cells[x][y].kind == 0 && (Game.mode14 == 0 && press || trigger)) {
                    Game.stateType = 0;
                    Game.toggleA = false;
                    Game.toggleB = false;
                    Game.inputLocked = true;
                    trigger = true;
                }
                return trigger;
            }
            if (Game.stateType == 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every state except 3 passes. In state 3, reachedTarget takes priority over a plain hit and
     * also ends the state.
     */
    private static boolean checkTileEvent() {
        boolean special = false;
        if (Game.stateType == 3) {
            boolean done = false;
            boolean done2 = false;
            int x2 = Game.viewX + Game.tileW * Game.cellX;
            int y2 = Game.viewY + Game.tileH * Game.cellY;
            done = Game.hitTestA(x2, y2, Game.tileW - 1, Game.tileH - 1);
            done2 = Game.hitTestB(x2, y2, Game.tileW - 1, Game.tileH - 1);
            if (Game.reachedTarget(x2, y2, Game.tileW - 1, Game.tileH - 1)) {
                Game.stateType = 0;
                Game.toggleA = false;
                Game.toggleB = false;
                Game.inputLocked = true;
                special = true;
            } else if (done || done2) {
                special = true;
            }
            return special;
        }
        return true;
    }

    /**
     * Scans board rows 18 down to 10 and columns 0 to 7, so cells must be at least 8 by 19. Cells
     * of types 1, 6, 11, 15, 20 and 24 are hidden.
     */
    private static void resetObjectStates() {
        for (int y = 18; y >= 10; y--) {
            for (int x = 0; x < 8; x++) {
                if (Game.cells[x][y] != null) {
                    int type = Game.cells[x][y].getType();
                    Game.cellX = -1;
                    Game.cellY = -1;
                    Game.destX = -1;
                    Game.destX = -1;
                    switch (type) {
                        case 1:
                        case 6:
                        case 11:
                        case 15:
                        case 20:
                        case 24:
                            Game.cells[x][y].setVisible(false);
                            break;
                    }
                }
            }
        }
    }

    static int getStatValue(int statId) {
        // Reads column 10 of table 40.
        return Game.scriptValue(40, statId, 10);
    }

    public static boolean isWalkableType(int t) {
        return t == 0 || t == 3 || t == 4 || t == 5 || t == 7 || t == 8;
    }

    public static boolean isSoundPlaying(int soundId) {
        // 400 is Player.STARTED. Only the one current player is checked, so at most one id
        // matches.
        return DialogScreen.currentPlayer != null
                && DialogScreen.currentPlayer.getState() == 400
                && DialogScreen.currentSoundId == soundId;
    }

    public static void stopSoundIfPlaying(int soundId) {
        if (isSoundPlaying(soundId)) {
            DialogScreen.close();
        }
    }

    public static boolean isAnySoundPlaying() {
        // Only sound ids 0 through 9 are checked.
        for (int i = 0; i <= 9; i++) {
            if (isSoundPlaying(i)) {
                return true;
            }
        }
        return false;
    }

    public static void stopAllSounds() {
        for (int i = 0; i <= 9; i++) {
            stopSoundIfPlaying(i);
        }
    }

    public static void loadSound(int id) {
        // Ids are offset by 81 before the lookup, so id 3 is checked as 84 against column 6.
        id += 81;
        if (!Game.isEnabled(id, 6)) {
            return;
        }
        int i;
        if ((i = getSoundIndex(id)) > -1) {
            if (!DialogScreen.isLoaded(i)) {
                try {
                    boolean f = false;
                    int x = i;
                    String name = "/3";
                    // Bank "/3" is loaded only when it is not current, and finishLoad runs only in
                    // that case, so an already current bank is left open.
                    if (!Game.currentBank.equals(name)) {
                        f = true;
                    }
                    if (f) {
                        Game.loadResource(name);
                    }
                    DialogScreen.soundStreams[x] = new ByteArrayInputStream(Game.readSoundData(x));
                    DialogScreen.soundTypes[x] = Game.soundType;
                    if (f) {
                        Game.finishLoad();
                    }

                    // The player is stored at the id's position in SoundIds.ids, while the stream
                    // is read by sound index. An index not listed there gets no player.
                    if ((x = indexOf(SoundIds.ids, x)) >= 0) {
                        DialogScreen.players[x] = Manager.createPlayer(
                                DialogScreen.soundStreams[i],
                                Game.toPlayerType(DialogScreen.soundTypes[i]));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Plays only sounds already loaded by loadSound and never loads one itself.
     */
    public static void playSound(int id) {
        id += 81;
        if (!Game.isEnabled(id, 6)) {
            return;
        }

        int i;
        if ((i = getSoundIndex(id)) >= 0) {
            if (DialogScreen.isLoaded(i)) {
                DialogScreen.play(i);
            }
        }
        if (i >= 0) {
            if (DialogScreen.isLoaded(i)) {
                DialogScreen.play(i);
            }
        }
    }

    public static int getSoundIndex(int soundId) {
        // Column 7 of table 40. A negative value means no sound.
        return Game.scriptValue(40, soundId, 7);
    }

    static void initSounds() {
        try {
            Game.openResource("/0");
            DialogScreen.currentSoundId = -1;
            DialogScreen.delay = 9999;
            DialogScreen.volumes = new int[91];
            for (int i = 0; i < 91; i++) {
                DialogScreen.volumes[i] = 100;
            }
            DialogScreen.soundStreams = new ByteArrayInputStream[91];
            DialogScreen.soundTypes = new int[91];
            DialogScreen.players = new Player[SoundIds.ids.length];
            for (int q = 0; q < 91; q++) {
                int x = q;
                DialogScreen.volumes[x] = 100;
                boolean tooHigh = DialogScreen.volumes[x] > 100;
                boolean tooLow = DialogScreen.volumes[x] < 0;
                if (tooHigh) {
                    DialogScreen.volumes[x] = 100;
                }
                if (tooLow) {
                    DialogScreen.volumes[x] = 0;
                }
            }
        } catch (Exception e) {
        }
        // This runs outside the try block, so effect volumes are set even if opening "/0" fails.
        for (int i = 0; i < Constants.SOUND_COUNT; i++) {
            Game.sfxVolume[i] = 15;
        }
    }

    /**
     * Returns the first matching position, or -1 if there is none.
     */
    public static int indexOf(int[] arr, int element) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Frame is reset first. Then every non-null entry in the four tables is reset to state 0, and
     * a null sprites table is skipped.
     */
    public static void resetAllEntities() {
        Frame.reset();
        Frame.setFrame(Game.frameCode);
        for (int i = 0; i < Game.entityIds.length; i++) {
            if (Game.entities[Game.entityIds[i]] != null) {
                Game.entities[Game.entityIds[i]].reset();
                Game.entities[Game.entityIds[i]].setState(0);
            }
        }
        for (int i = 0; i < Game.spriteIds.length; i++) {
            if (Game.sprites != null && Game.sprites[Game.spriteIds[i]] != null) {
                Game.sprites[Game.spriteIds[i]].reset();
                Game.sprites[Game.spriteIds[i]].setState(0);
            }
        }
        for (int i = 0; i < Game.effectIds.length; i++) {
            if (Game.effects[Game.effectIds[i]] != null) {
                Game.effects[Game.effectIds[i]].reset();
                Game.effects[Game.effectIds[i]].setState(0);
            }
        }
        for (int i = 0; i < Game.panelIds.length; i++) {
            if (Game.panels[Game.panelIds[i]] != null) {
                Game.panels[Game.panelIds[i]].reset();
                Game.panels[Game.panelIds[i]].setState(0);
            }
        }
    }

    /**
     * The array is dropped entirely, and loadMenuScreen allocates a new one on demand.
     */
    public static void clearScreens() {
        if (Game.menuScreens != null) {
            for (int i = 0; i < Game.menuScreens.length; i++) {
                Game.menuScreens[i] = null;
            }
            Game.menuScreens = null;
        }
    }

    /**
     * Entities are reset before the bank is loaded. Only slot 0 is filled, from table 53 +
     * menuIndex, so menuIndex 2 reads table 55.
     */
    public static void loadMenuScreen() {
        resetAllEntities();
        Game.loadResource("/5");
        if (Game.menuScreens == null) {
            Game.menuScreens = new Frame[2];
        }
        Game.menuScreens[0] = Game.buildFrame(Game.scriptValue(53 + Game.menuIndex, 0, 7), false, false, false);
        Game.finishLoad();
    }

    /**
     * Closes the frame but keeps the array for reuse.
     */
    public static void releaseMenuScreen() {
        if (Game.menuScreens != null && Game.menuScreens[0] != null) {
            Game.menuScreens[0].close();
            Game.menuScreens[0] = null;
        }
    }

    /**
     * Ids not in idList are allowed. A listed id is allowed only if its position, not its value,
     * appears in blockedIds.
     */
    static boolean isAllowedId(int v) {
        int l = -1;
        for (int i = 0; i < Game.idList.length; i++) {
            if (v == Game.idList[i]) {
                l = i;
                break;
            }
        }
        if (l == -1) {
            return true;
        }
        for (int i = 0; i < Game.blockedIds.length; i++) {
            if (l == Game.blockedIds[i]) {
                return true;
            }
        }
        return false;
    }

    static boolean containsId(int v) {
        for (int i = 0; i < Game.spawnIds.length; i++) {
            if (v == Game.spawnIds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys 0, 3, 4 and 5 need in-app purchase enabled, and key 2 needs it disabled. Key 1 and
     * every other key give false.
     */
    public static boolean checkKeyAction(int key) {
        switch (key) {
            case 0:
                return isIapEnabled();
            case 1:
                return false;
            case 2:
                return !isIapEnabled();
            case 3:
                return isIapEnabled();
            case 4:
                return isIapEnabled();
            case 5: {
                return isIapEnabled();
            }
        }
        return false;
    }
}
