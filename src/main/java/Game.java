/*
 * Runs the whole game on one canvas: a thread loop of about 30 frames per second latches input,
 * applies any deferred state change, runs the layout button pass, updates either the open dialog
 * or the current state, and draws into an off-screen image that paint only copies. Screens are
 * integer states (1 loading, 30 menu, 18 map, 31 level, 26 pause, 22 shop, 23 code entry, 24 a
 * purchase screen, 4 a one-frame transition) whose enter and exit hooks open layout layers and
 * start music. Screen elements are short records in tables read from /layouts.txt, whose fields
 * drive drawing, visibility and button actions. The match-three board, effect pool, save header,
 * catalogue and sound loading keep their state in static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas: owns the frame loop, input, the state machine, dialogs, sound, the record tables,
 * text and drawing, the board rules, levels, saving and the shop. The code in GameUtil,
 * TileScreen and GameUnit reads and writes its static members.
 */
class Game extends Canvas implements Runnable {
    // ===================================================================================
    // MIDlet, canvas, loop, timing
    // ===================================================================================

    static MIDlet midlet;
    /**
     * The canvas object; latchInput synchronizes on it to match the synchronized key and pointer
     * callbacks, and loadingStep reads the screen size from it.
     */
    static Game instance;
    /**
     * The frame loop in run keeps going only while this is true.
     */
    static boolean running;
    static int viewWidth;
    static int viewHeight;
    /** ms since the previous frame, 1..100. */
    static int frameDelta;
    /** Time of the previous frame; 0 before the first one. */
    static long lastTick;
    /** Running clock in ms. */
    static int tickCounter;
    /** ms since currentScreen last changed. */
    static int stateTime;
    /** ms since the current in-level screen or HUD banner began. */
    static long elapsed;
    static int platformCode;
    static byte[] historyBuf = new byte[9];
    static int[] flags = new int[16];
    static int loadStep;
    /** Set by onHide (UI thread); the game thread opens the pause menu on its next frame. */
    static boolean pauseRequested;

    public Game() {
    }

    /**
     * Thread body: schedules the loading state, then each pass runs one frame, requests a repaint
     * and waits for it with serviceRepaints, so paint always copies a finished buffer.
     */
    public void run() {
        setNextState(1);
        while (running) {
            long now = System.currentTimeMillis();
            runFrame(now);
            repaint();
            serviceRepaints();
            // Pads each frame to about 33 ms: a frame whose work took 20 ms sleeps 13 ms, and one
            // that took 30 ms or more still sleeps 5 ms.
            long wait = 33 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait < 5 ? 5 : wait);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: time, input, state switch, layer buttons, update, draw into screenBuffer. */
    static void runFrame(long now) {
        // The first frame assumes 33 ms; later gaps are clamped to 1..100 ms, so a 2000 ms stall
        // moves every timer on by only 100 ms.
        frameDelta = lastTick == 0 ? 33 : (int) Math.max(1, Math.min(100, now - lastTick));
        lastTick = now;
        tickCounter += frameDelta;
        latchInput();
        // The request is cleared whether or not it is acted on; it acts only in the level state on
        // the running board screen 2 with no dialog open.
        if (pauseRequested) {
            pauseRequested = false;
            if (state == 31 && currentScreen == 2 && !popupVisible) {
                GameUtil.startGame();
            }
        }
        // Applied before the button pass and the update, so the new state's enter hook has opened
        // its layers before updateLayerInput reads them.
        applyNextState();
        if (layouts != null) {
            updateLayerInput();
        }
        // While a dialog is open it takes the update in place of the state, so the screen below
        // stops changing but is still drawn under the box.
        if (popupVisible) {
            dialogUpdate();
        } else {
            updateCurrentState();
        }
        // Nothing is drawn until loadingStep step 0 has created the frame buffer.
        if (screenGraphics == null) {
            return;
        }
        graphics = screenGraphics;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        drawCurrentState();
        // Reset because drawing code may have pointed graphics at another target through
        // setRenderTarget.
        graphics = screenGraphics;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        if (popupVisible) {
            dialogDraw();
        }
        if (state == 31) {
            drawFade();
        }
        if (busy) {
            drawBusyBar();
        }
    }

    protected void paint(Graphics g) {
        if (screenBuffer != null) {
            g.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void hideNotify() {
        onHide();
    }

    protected void showNotify() {
        onShow();
    }

    /**
     * Runs on the UI thread: sound stops at once, while the state change is left to the game
     * thread.
     */
    static void onHide() {
        DialogScreen.close();
        pauseRequested = true;
    }

    /**
     * Music comes back only on the menu (30) and the map (18); DialogScreen.close cleared
     * musicPlaying on hide, which lets playMusic start again here.
     */
    static void onShow() {
        if ((state == 30 || state == 18) && !musicPlaying) {
            playMusic(1);
        }
    }

    /** Called from a HUD draw routine; pausing from there cannot be meant. */
    static void pauseGame() {
    }

    static int detectPlatform() {
        return 0;
    }

    // ===================================================================================
    // State machine
    // ===================================================================================

    static int state = -1;
    static int previousState = -1;
    static int nextState = -1;
    /** Target of the TRANSITION state 4; -1 means the map (18). */
    static int transitionId = -1;
    static int transitionStart;
    static int transitionStep;
    static int returnScreen;
    static boolean busy;
    /** In-level sub-screen 0..7 (state 31). */
    static int currentScreen;
    /**
     * Screen scheduled by GameUtil.scheduleSwitch, -1 when none; when it drops back to -1,
     * updateLevel runs screenEnter for the screen just reached.
     */
    static int pendingScreen = -1;
    /** currentScreen as last seen by updateLevel. */
    static int lastScreen = -1;
    /**
     * Fade clocks read by drawFade: while fading or fadeOutTime > 0 the bars cover fadeTime -
     * fadeOutTime, otherwise fadeInTime; startLevel sets fadeTime and fadeInTime to 300.
     */
    static int fadeOutTime;
    static int fadeInTime;
    static int fadeTime;
    static boolean fading;
    static int levelDelay;
    static boolean paused;
    static boolean started;
    static int[] menuActions = {0};
    static boolean menuOpen;
    static boolean skipIntro;
    static boolean exitRequested;
    static boolean creditsClosed;
    static int screenState;
    /** Shop tab to open when the shop state is entered next, -1 none. */
    static int pendingTab = -1;
    /** Banner id the banner clock was started for. */
    static int bannerKey;

    static boolean clockRunning;
    static boolean timerVisible;
    static boolean countersVisible;
    static boolean locked;
    static boolean autoPlay;
    static boolean waiting;
    static boolean inMenu;
    static boolean actionPending;
    static boolean continueOffered;
    static boolean isReady;
    static int auState;
    static int animDelay;
    static int facing;
    static int lastButton;
    static int resumeDelay;
    static int cursorPos;
    static int pendingTaps;
    static int pendingDrags;
    static boolean dirty;
    static boolean fromDialog;
    static boolean firstFlag;
    static boolean secondFlag;
    static boolean flagO;
    static boolean flagC;
    static boolean flagX;
    static boolean flagY;
    static int frameCount;
    static boolean readyA;
    static boolean readyB;
    static boolean readyC;
    static boolean readyD;
    static boolean readyE;
    static int cooldownTimer;
    static int idleCounter;
    static int elapsedFrames;
    static int elapsedMs;
    static int redrawFlags;

    /** Deferred: applied at the start of the next frame. */
    static void setNextState(int s) {
        // One slot holds the request, so only the last call in a frame takes effect; -1 means no
        // change.
        nextState = s;
    }

    /**
     * Order matters: the exit hook sees both old and new state, previousState is stored before the
     * enter hook so it can tell where it came from (state 31 reads it), and the shop and code
     * screens later return to it.
     */
    static void applyNextState() {
        if (nextState == -1) {
            return;
        }
        int s = nextState;
        int old = state;
        stateExit(old, s);
        previousState = old;
        state = s;
        nextState = -1;
        stateEnter(s);
    }

    /**
     * Leaving a level for pause (26) keeps its sound and drawMode; leaving it for any other state
     * stops sound and clears drawMode.
     */
    static void stateExit(int old, int s) {
        switch (old) {
        case 31:
            if (s != 26) {
                DialogScreen.close();
                drawMode = 0;
            }
            break;
        case 26:
            paused = false;
            started = false;
            break;
        case 18:
            GameUtil.releaseMenuScreen();
            screenState = 0;
            break;
        case 22:
            GameUtil.resetLevelState();
            playMode = 0;
            break;
        case 24:
            hudFlags &= ~2;
            playMode = 0;
            break;
        }
        // busy stays set only when entering the transition state 4, whose enter hook sets it
        // again.
        if (s != 4) {
            busy = false;
        }
    }

    static void stateEnter(int s) {
        // Every enter first closes all layers, so each case opens exactly the layers its screen
        // needs.
        if (layerOpen != null) {
            closeAllLayers();
        }
        switch (s) {
        case 1:
            loadStep = 0;
            break;
        case 30:
            GameUtil.enterMenuScreen();
            TileScreen.setMode(6);
            setVisible(20, true);
            setVisible(8, true);
            if (!musicPlaying) {
                playMusic(1);
            }
            break;
        case 4:
            busy = true;
            break;
        case 18:
            enterMap();
            GameUtil.loadMenuScreen();
            screenState = 5;
            inputBlocked = false;
            busy = false;
            setVisible(14, true);
            if (!musicPlaying) {
                playMusic(1);
            }
            break;
        case 31:
            // Coming back from pause or the shop reopens the level's layers without restarting, so
            // the board and score stay; any other way in starts the level afresh.
            if (previousState == 26 || previousState == 22) {
                paused = false;
                openLevelLayers();
            } else {
                startLevel();
            }
            busy = false;
            break;
        case 26:
            paused = true;
            DialogScreen.close();
            TileScreen.setMode(6);
            setVisible(8, true);
            break;
        case 22:
            playMode = 6;
            busy = false;
            TileScreen.setMode(1);
            setVisible(17, true);
            // The tab requested by openSlotShop or a dialog is applied once and then cleared.
            if (pendingTab >= 0) {
                GameUtil.setCurrentTab(pendingTab);
                pendingTab = -1;
            }
            break;
        case 23:
            setVisible(23, true);
            break;
        case 24:
            playMode = 10;
            hudFlags |= 2;
            TileScreen.setMode(2);
            setVisible(7, true);
            break;
        }
    }

    static void updateCurrentState() {
        int action;
        switch (state) {
        case 1:
            loadingStep();
            break;
        case 30:
            GameUtil.tickTimers();
            GameUtil.computeLevelOffset(true);
            // Menu layer 8 actions: 207 opens state 24 first, so 206, 208 and 209 set TileScreen
            // modes 6, 8 and 9; 200 opens code entry only while itemActivated is set.
            action = getInput(8);
            if (action == 207) {
                setNextState(24);
            } else if (action >= 206 && action <= 209) {
                TileScreen.setMode(6 + action - 206);
            } else if (action == 200 && itemActivated) {
                setNextState(23);
            }
            TileScreen.updateInput();
            if (creditsClosed) {
                creditsClosed = false;
                TileScreen.setMode(6);
            }
            // The back key on a sub-page (mode 8 or 9) returns to page 6; on the main page it
            // stops music and asks to exit with dialog kind 25, which dialogUpdate resolves.
            if (gameKey == 19 && !popupVisible) {
                if (TileScreen.screenMode == 8 || TileScreen.screenMode == 9) {
                    TileScreen.setMode(6);
                } else {
                    GameUtil.stopAllSounds();
                    exitRequested = true;
                    showMessage(25, false, true, false, true, 5, 39, 2080);
                }
            }
            break;
        case 4:
            // State 4 lasts a single update: it forwards to transitionId, or to the map when none
            // was set, and clears the target.
            action = transitionId >= 0 ? transitionId : 18;
            transitionId = -1;
            setNextState(action);
            break;
        case 18:
            updateMap();
            break;
        case 31:
            updateLevel();
            break;
        case 26:
            // Pause accepts 206..208, with 207 caught first, so only modes 6 and 8 can be set
            // here; back on page 8 returns to page 6, otherwise it resumes the level.
            action = getInput(8);
            if (action == 207) {
                setNextState(24);
            } else if (action >= 206 && action <= 208) {
                TileScreen.setMode(6 + action - 206);
            } else if (action == 200 && itemActivated) {
                setNextState(23);
            }
            TileScreen.updateInput();
            if (gameKey == 19 && !popupVisible) {
                if (TileScreen.screenMode == 8) {
                    TileScreen.setMode(6);
                } else {
                    leavePause(0);
                }
            }
            break;
        case 22:
            action = getInput(17);
            // Shop actions 212..215 select tabs 0..3; for example 214 selects tab 2.
            if (action >= 212 && action <= 215) {
                GameUtil.setCurrentTab(action - 212);
            }
            TileScreen.updateInput();
            // The back key or leaveShop returns to whatever state opened the shop, through
            // previousState.
            if (gameKey == 19 || leaveShop) {
                leaveShop = false;
                setNextState(previousState);
            }
            break;
        case 23:
            getInput(23);
            GameUtil.updateCodeEntry();
            if (gameKey == 19) {
                setNextState(previousState);
            }
            break;
        case 24:
            TileScreen.updateInput();
            action = getInput(7);
            // Actions of 10000 and above are purchase entries handed to TileScreen.
            if (action >= 10000) {
                TileScreen.startPurchase(action);
            }
            if (gameKey == 19 || leaveShop) {
                leaveShop = false;
                setNextState(previousState);
            }
            break;
        }
    }

    static void drawCurrentState() {
        Graphics g = graphics;
        switch (state) {
        case 30:
            fillScreen(0);
            drawLayerEntries(20, offsetX, offsetY);
            TileScreen.drawScreen();
            GameUtil.layoutMenu();
            break;
        case 18:
            drawMap();
            break;
        case 31:
            fillScreen(0);
            GameUtil.drawGame();
            if (currentScreen >= 1 && currentScreen <= 6) {
                drawLanes();
            }
            drawEffects(0);
            drawEffects(1);
            // the heart carrying a life between the lives panel and its target
            if (rewardAnimating) {
                cursorSprite.draw();
            }
            break;
        case 26:
            fillScreen(0);
            GameUtil.showHighScores();
            TileScreen.drawScreen();
            GameUtil.layoutMenu();
            break;
        case 22:
            fillScreen(0);
            // Draws shop layer 17 elements 41, 35, 29 and 23, in that order.
            for (int e = 41; e >= 23; e -= 6) {
                drawLayoutElement(17, e);
            }
            TileScreen.drawScreen();
            break;
        case 23:
            fillScreen(0);
            drawLayer(2);
            // the digits typed so far, a dash for each still missing
            StringBuffer code = new StringBuffer();
            for (int i = 0; i < selectionBuffer.length; i++) {
                code.append(i < selectionCount ? (char) ('0' + selectionBuffer[i]) : '-');
            }
            drawText(code.toString(), 30, 70, 180, 30, 2, 1, -1, false);
            break;
        case 24:
            fillScreen(0);
            GameUtil.drawHud();
            break;
        case 1:
            fillScreen(0);
            g.setColor(0xFFFFFF);
            g.drawRect(20, viewHeight / 2 - 5, viewWidth - 40, 10);
            // Progress bar filled loadStep/9 of its width; on a 240 px view at loadStep 3 the fill
            // is 200 * 3 / 9 = 66 px.
            g.fillRect(20, viewHeight / 2 - 5, (viewWidth - 40) * loadStep / 9, 10);
            break;
        default:
            fillScreen(0);
            break;
        }
    }

    static void fillScreen(int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
    }

    /** Start-up, one step per frame (state 1). */
    static void loadingStep() {
        // One step per frame keeps the screen responsive during start-up; loadStep is incremented
        // after every case, and step 9 only requests the menu, which takes effect on the next
        // frame.
        switch (loadStep) {
        case 0:
            viewWidth = instance.getWidth();
            viewHeight = instance.getHeight();
            // The frame buffer has the canvas size at start-up, and every later layout uses
            // viewWidth and viewHeight.
            screenBuffer = Image.createImage(viewWidth, viewHeight);
            graphics = screenGraphics = screenBuffer.getGraphics();
            break;
        case 1:
            GameUtil.hasSaveData();
            GameUtil.isIapEnabled();
            break;
        case 2:
            loadLayouts();
            break;
        case 3:
            GameUtil.initLocale();
            break;
        case 4:
            GameUtil.initShopTables();
            break;
        case 5:
            // Level tables are built before the header is read, because loadHeader fills
            // rankFlags, which initLevelTables allocates.
            initLevelTables();
            loadMaps();
            break;
        case 6:
            loadHeader();
            updateProgress();
            break;
        case 7:
            // loadFrames also sets tileSets[1], palette[2], boardImage and the layout's sprites
            loadFrames();
            initFonts();
            // imageData[11] must be set before clearEffects, which rebuilds digit sprites from it.
            imageData[11] = frames[54];
            targetSprite = new Sprite();
            hintSprite = new Sprite();
            hintSprite.setImage(frames[14]);
            break;
        case 8:
            GameUtil.initSounds();
            // Sounds come after the layout tables of step 2, because getSoundIndex reads table 40;
            // loadSound adds 81, so rows 81..171 are tried.
            for (int i = 0; i <= SOUND_COUNT - 1; i++) {
                GameUtil.loadSound(i);
            }
            break;
        case 9:
            setNextState(30);
            break;
        }
        loadStep++;
    }

    static void closeAllLayers() {
        for (int l = 0; l < layerOpen.length; l++) {
            setVisible(l, false);
        }
    }

    /** Layers of the in-level screen: popup 15; play 19; result 19 and 22. */
    static void openLevelLayers() {
        closeAllLayers();
        if (currentScreen <= 0) {
            setVisible(15, true);
        } else {
            setVisible(19, true);
            if (currentScreen >= 7) {
                setVisible(22, true);
            }
        }
        // Layer 37 is open exactly while drawMode is 2..8; updateLevel reapplies this every frame.
        setVisible(37, drawMode >= 2 && drawMode <= 8);
    }

    /** Leaves PAUSE: back to the level without re-init; s is ignored. */
    static void leavePause(int s) {
        started = false;
        setNextState(31);
    }

    /** TileScreen menu action 50 (Play / resume). */
    static void changeScreen(int a, int b) {
        // From pause this resumes the level; from any other state it goes to the map through the
        // one-frame transition state.
        if (state == 26) {
            GameUtil.resumeGame();
        } else {
            transitionId = 18;
            setNextState(4);
        }
    }

    static void runAction(int action, boolean b) {
    }

    static void setBusy(boolean b) {
        busy = b;
    }

    /** Immediate in-level switch, no entry action. */
    static void setScreen(int s) {
        // Clears any scheduled switch, so screenEnter does not run for it; updateLevel still sees
        // the change and resets the screen clocks and layers.
        currentScreen = s;
        pendingScreen = -1;
        fading = false;
        fadeOutTime = 0;
    }

    /** The result screen, scheduled like scheduleSwitch (outcome read from the round). */
    static void showResult(int outcome, boolean fadeOut, boolean fadeIn) {
        GameUtil.scheduleSwitch(7, fadeOut, fadeIn);
    }

    /** A won level gives back the life its Play took: n lives, up to the bought maximum 8, saved. */
    static void restoreLives(int n) {
        // Example: 7 lives plus 1 gives 8, and 7 plus 2 is still 8.
        lives = Math.min(8, lives + n);
        GameUtil.saveFullHeader();
    }

    // ===================================================================================
    // Level start and the in-level frame (state 31)
    // ===================================================================================

    static void startLevel() {
        // Progress and stage are refreshed first so that level and cursorIndex are current for the
        // start guard below.
        updateProgress();
        prepareStage();
        // A level that cannot start yet sends the player back to the map through the transition
        // state.
        if (!canStartLevel()) {
            transitionId = 18;
            setNextState(4);
            return;
        }
        canUseSlots = GameUtil.isIapEnabled();
        // The tutorial script is named by field 25 of the stageOffset-th row of type 406 in the
        // world's table 53 + world; stageOffset 2 picks the third such row, and no match leaves
        // -1.
        int group = GameUtil.groupOf(level);
        int scriptRow = -1;
        scriptId = -1;
        for (int i = 0; i < layouts[53 + group].length; i++) {
            if (getCellType(53 + group, i) == 406 && ++scriptRow == stageOffset) {
                scriptId = readField(53 + group, i, 25);
                break;
            }
        }
        // Once the tutorial is done, no level runs a script.
        if (tutorialDone) {
            scriptId = -1;
        }
        focusId = -1;
        drawMode = 0;
        waitMode = 0;
        tutorialTarget = -1;
        currentCommand = -1;
        scriptAdvance = false;
        inputLocked = false;
        cellX = cellY = destX = destY = -1;
        focusX = focusY = focusWidth = focusHeight = -1;
        selectedSlot = badgeElementId = altSlot = -1;
        paintMode = 0;
        rewardSlotFirst = rewardSlotSecond = rewardSlotThird = rewardSlotFourth = -1;
        // boardImage is an opaque white image: the board background is composed on black like every screen
        Graphics mg = boardImage.getGraphics();
        mg.setColor(0);
        mg.fillRect(0, 0, viewWidth, viewHeight);
        needsRedraw = true;
        // Board and round are reset in this order: transient play state, level data, tutorialMode
        // from the script, the board, then the round counters.
        resetBoard();
        GameUtil.initLevel();
        tutorialMode = scriptId >= 0;
        GameUtil.prepareBoard();
        initRound();
        clockRunning = timerVisible = countersVisible = true;
        paused = false;
        DialogScreen.close();
        pendingEvent = 0;
        keyTimer = 0;
        bannerKey = 0;
        currentScreen = 0;
        pendingScreen = -1;
        lastScreen = 0;
        fading = false;
        fadeOutTime = 0;
        // The level opens with a 300 ms fade-in; screen 1 waits for fadeInTime and levelDelay to
        // run out before play starts.
        fadeTime = fadeInTime = 300;
        levelDelay = 0;
        stateTime = 0;
        elapsed = 0;
        uiDirty = false;
        openLevelLayers();
    }

    static void updateLevel() {
        // pendingScreen is sampled before the timers run: if they complete a scheduled switch this
        // frame, it goes from a screen number to -1 and the entry actions of that screen run once.
        int pendingBefore = pendingScreen;
        GameUtil.updateTransitionTimers();
        if (pendingBefore >= 0 && pendingScreen == -1) {
            screenEnter(currentScreen);
        }
        // Any screen change resets both clocks and reopens the screen's layers; leaving screen 5
        // also hides its popup items 170 and 187 of layer 19.
        if (currentScreen != lastScreen) {
            if (lastScreen == 5) {
                hideItem(19, 170);
                hideItem(19, 187);
            }
            lastScreen = currentScreen;
            stateTime = 0;
            elapsed = 0;
            openLevelLayers();
        } else {
            stateTime += frameDelta;
            elapsed += frameDelta;
        }
        // HUD banner clock
        if (keyTimer > 0) {
            // A new banner id restarts elapsed, so the banner starts from zero; when keyTimer runs
            // out both ids clear.
            if (pendingEvent != bannerKey) {
                bannerKey = pendingEvent;
                elapsed = 0;
            }
            keyTimer -= frameDelta;
            GameUtil.updateCameraOffset(pendingEvent == 508);
            if (keyTimer <= 0) {
                pendingEvent = 0;
                bannerKey = 0;
            }
        }
        // script rows that set no wait continue on the next frame
        if ((currentScreen == 0 || currentScreen == 2) && scriptId >= 0 && waitMode == 0 && !scriptAdvance
                && currentCommand != 433 && !(currentCommand == 413 && destX != -1)) {
            scriptAdvance = true;
        }
        // The hint arrow is needed only for a running script with a target cell and wait mode 3 or
        // 14; useAlt selects the second hint once the source of a mode 14 move has been tapped.
        needsHint = scriptId >= 0 && cellX >= 0 && cellY >= 0 && (waitMode == 3 || waitMode == 14);
        useAlt = waitMode == 14 && sourceTapped ? 1 : 0;
        setVisible(37, drawMode >= 2 && drawMode <= 8);
        // Screen 0 is the level popup, 1 the board settling under the fade-in, 2 play, 5 the
        // continue offer, 6 round over and 7 the result; 3 and 4 have no update here.
        switch (currentScreen) {
        case 0:
            tickTimer();
            GameUtil.tick();
            break;
        case 1:
            GameUtil.clearVisited();
            GameUtil.updateBoard();
            if (fadeInTime <= 0 && (levelDelay -= frameDelta) <= 0) {
                setScreen(2);
            }
            break;
        case 2:
            GameUtil.clearVisited();
            // On screen 2 a running script replaces the round update for any frame in which
            // updateScript returns true.
            if (scriptId < 0 || !GameUtil.updateScript()) {
                GameUtil.updateRound();
            }
            GameUtil.updateBoard();
            break;
        case 5:
            // Button 9 of layer 19 buys product 22 + rank, capped at 30, unless a continue is
            // already paid (-100); rank 3 buys product 25.
            if (getInput(19) == 9 && GameUtil.isIapEnabled() && pendingKeyAction != -100) {
                openItem(22 + Math.min(rank, 8));
            }
            GameUtil.updateMenu();
            GameUtil.updateRound();
            GameUtil.updateBoard();
            break;
        case 6:
            // until finishRound has scheduled the result, else the round-over block schedules 6 again
            if (pendingScreen != 7) {
                GameUtil.updateRound();
                GameUtil.updateBoard();
            }
            break;
        case 7:
            tickTimer();
            GameUtil.updateResult();
            break;
        }
        // Floating digits, effects and star tiers update only on screens that show the board; the
        // popup and result screens update effects alone.
        if (currentScreen == 1 || currentScreen == 2 || currentScreen == 5 || currentScreen == 6) {
            GameUtil.updateDigitSprites();
            updateEffects();
            GameUtil.markReachedTiers();
        } else if (currentScreen == 0 || currentScreen == 7) {
            updateEffects();
        }
    }

    /** Entry actions of an in-level screen reached by a scheduled switch. */
    static void screenEnter(int s) {
        switch (s) {
        case 2:
            roundOver = false;
            timeUp = false;
            endShown = false;
            break;
        case 5:
            showItem(19, 187);
            break;
        case 6:
            GameUtil.finishRound(true);
            break;
        case 7:
            soundPending = true;
            loopPending = true;
            laneClock = 0;
            energy = 0;
            // The reward (the heart flying back) starts when this runs out.
            cooldown = 500;
            rewardDone = false;
            rewardAnimating = false;
            isFlipped = false;
            break;
        }
    }

    static void drawFade() {
        if (fadeTime <= 0) {
            return;
        }
        // Example: fadeTime 300 with fadeInTime 150 gives cover 150, so on a 400 px view each bar
        // is 200 * 150 / 300 = 100 px tall.
        int cover = fading || fadeOutTime > 0 ? fadeTime - fadeOutTime : fadeInTime;
        if (cover <= 0) {
            return;
        }
        int h = viewHeight / 2 * cover / fadeTime;
        graphics.setColor(0);
        graphics.fillRect(0, 0, viewWidth, h);
        graphics.fillRect(0, viewHeight - h, viewWidth, h);
    }

    static void drawBusyBar() {
        int x = (viewWidth - 36) / 2;
        int y = viewHeight - 16;
        // One of four squares is lit and the light moves every 200 ms; at tickCounter 650 square 3
        // is lit.
        int lit = (tickCounter / 200) % 4;
        for (int i = 0; i < 4; i++) {
            graphics.setColor(i == lit ? 0xFFFFFF : 0x606060);
            graphics.fillRect(x + i * 10, y, 6, 6);
        }
    }

    // ===================================================================================
    // World map (state 18)
    // ===================================================================================

    static void updateMap() {
        tickTimer();
        GameUtil.updateSelectMode();
        hoverIndex = -1;
        GameUtil.handleSelection();
        updateMapTimers();
        // A release after a mostly horizontal drag of more than 40 px turns the page; dragging
        // left (negative dx) moves forward.
        if (touchState == 3 && !inputConsumed && Math.abs(dragDeltaX) > 40
                && Math.abs(dragDeltaX) > Math.abs(dragDeltaY)) {
            turnMapPage(dragDeltaX < 0 ? 1 : -1);
        }
        if (gameKey == 19) {
            setNextState(30);
        }
    }

    /** Swipe: pages 0..2 of a world, then the next/previous reached world. */
    static void turnMapPage(int delta) {
        int oldGroup = currentGroup;
        if (delta > 0) {
            if (pageMode < 2) {
                pageMode++;
            } else if (currentGroup < GameUtil.groupOf(cursorIndex - 1)) {
                currentGroup++;
                pageMode = 0;
            }
        } else if (pageMode > 0) {
            pageMode--;
        } else if (currentGroup > 0) {
            currentGroup--;
            pageMode = 2;
        }
        focusIndex = -1;
        selectionTimer = 0;
        // Map art is released and reloaded only when the world changed, not on a page turn inside
        // one world.
        if (oldGroup != currentGroup) {
            GameUtil.releaseMenuScreen();
            GameUtil.loadMenuScreen();
        }
    }

    static void drawMap() {
        fillScreen(0);
        if (menuScreens != null && menuScreens[0] != null) {
            menuScreens[0].paintFrame(graphics, 0, 0, 0, 0);
        }
        drawLayerEntries(14, 0, 0);
        int group = currentGroup;
        // Page p uses element 92 + p of map layer 14: field 6 picks the frame set and field 7 the
        // frame whose point list places the level labels.
        int pageEntry = 92 + pageMode;
        Frame frame = getFrameSet(readField(14, pageEntry, 6));
        int[] pts = frame.getFrameInfo(readField(14, pageEntry, 7), null, 0, -1);
        // Labels are drawn at the offset of element 54 plus the page element's own offset.
        int ox = readField(14, 54, 2) + readField(14, pageEntry, 2);
        int oy = readField(14, 54, 3) + readField(14, pageEntry, 3);
        // Labels start at the world's first level plus 6 per page, so page 2 of a world starting
        // at level 24 begins at level 36.
        GameUtil.drawSpellLabels(pts, GameUtil.firstIndexOf(group) + 6 * pageMode, group, ox, oy);
        // slotTable holds two ints per world; the odd one is its bonus slot count, and bonus icons
        // appear only on page 1 of a world that has some.
        int bonus = slotTable[(group << 1) + 1];
        if (pageMode == 1 && bonus > 0) {
            GameUtil.drawSpellTooltips(group, bonus, ox, oy);
            GameUtil.drawSpellIcons(pts, GameUtil.firstIndexOf(group), group, bonus, ox, oy);
        }
    }

    // ===================================================================================
    // Keys, pointer, touch tests
    // ===================================================================================

    /** This frame's game key: 19 back, 24 menu, -1 none. */
    static int gameKey = -1;
    /** 0 idle, 2 pressed this frame, 4 held, 3 released this frame. */
    static int touchState;
    /**
     * Pointer position as latched this frame; it keeps the last value after release.
     */
    static int pointerX;
    static int pointerY;
    /**
     * Press point of the current touch, -1 when idle; drags are measured from it.
     */
    static int touchX = -1;
    static int touchY = -1;
    /**
     * Press point stored by updateLayerInput whenever a button is pressed.
     */
    static int pressX = -1;
    static int pressY = -1;
    static int dragDeltaX;
    static int dragDeltaY;
    /**
     * Horizontal movement since the previous frame, updated only while held.
     */
    static int swipeSpeed;
    static int swipeThreshold = 8;
    static boolean tapReleased;
    static boolean inputConsumed;
    static int selectMode;
    static boolean selectLocked;
    static boolean resumeReady = true;
    static int slideX;
    static int slideY;
    static boolean inputBlocked;
    /** Set by a dialog or purchase result: -100 continue paid, -90 result action 47. */
    static int pendingKeyAction;
    /**
     * Raw fields are written by the UI-thread callbacks under the canvas lock and copied once per
     * frame by latchInput.
     */
    private static int rawKey = -1;
    private static int rawX;
    private static int rawY;
    private static boolean rawDown;
    private static boolean pressPending;
    private static boolean releasePending;

    protected synchronized void keyPressed(int code) {
        // Four key codes map to back (19), -6 to the menu key (24) and every other key to -1, so a
        // later unmapped press replaces a mapped one not yet latched.
        rawKey = code == -7 || code == 27 || code == 8 || code == -8 ? 19 : code == -6 ? 24 : -1;
    }

    /**
     * pressPending makes a press seen even when the finger lifts again before the next frame.
     */
    protected synchronized void pointerPressed(int x, int y) {
        rawDown = true;
        rawX = x;
        rawY = y;
        pressPending = true;
    }

    protected synchronized void pointerDragged(int x, int y) {
        rawX = x;
        rawY = y;
    }

    protected synchronized void pointerReleased(int x, int y) {
        rawX = x;
        rawY = y;
        rawDown = false;
        releasePending = true;
    }

    /** A press and a release in one frame are split over two frames. */
    static void latchInput() {
        // Holds the canvas lock so the callbacks cannot change the raw fields halfway through the
        // copy.
        synchronized (instance) {
            int previousX = pointerX;
            gameKey = rawKey;
            rawKey = -1;
            inputConsumed = false;
            // The press is checked before the release: if both arrived since the last frame, the
            // press is latched now and releasePending stays set for the next frame.
            if (pressPending) {
                touchState = 2;
                pointerX = touchX = rawX;
                pointerY = touchY = rawY;
                pressPending = false;
            } else if (releasePending) {
                touchState = 3;
                pointerX = rawX;
                pointerY = rawY;
                releasePending = false;
            } else if (rawDown) {
                touchState = 4;
                pointerX = rawX;
                pointerY = rawY;
                swipeSpeed = pointerX - previousX;
            } else {
                // An idle frame clears the press point, so dragDeltaX and dragDeltaY are 0.
                touchState = 0;
                touchX = touchY = -1;
            }
            // Example: a press at (100, 200) now held at (60, 205) gives dragDeltaX -40 and
            // dragDeltaY 5.
            dragDeltaX = touchState != 0 ? pointerX - touchX : 0;
            dragDeltaY = touchState != 0 ? pointerY - touchY : 0;
            tapReleased = touchState == 3;
        }
    }

    static int pollInput() {
        return gameKey;
    }

    static int getPointerX() {
        return pointerX;
    }

    static int getPointerY() {
        return pointerY;
    }

    /**
     * Both edges are inclusive, so the hit area is w + 1 by h + 1 pixels; input already consumed
     * this frame never hits.
     */
    static boolean isPressedInside(int x, int y, int w, int h) {
        return !inputConsumed && (touchState == 2 || touchState == 4)
                && pointerX >= x && pointerX <= x + w && pointerY >= y && pointerY <= y + h;
    }

    /** Press edge only, so a held touch does not toggle every frame. */
    static boolean hitsCursor(int x, int y, int w, int h) {
        return !inputConsumed && touchState == 2
                && pointerX >= x && pointerX <= x + w && pointerY >= y && pointerY <= y + h;
    }

    static boolean isReleasedInside(int x, int y, int w, int h) {
        return !inputConsumed && touchState == 3
                && pointerX >= x && pointerX <= x + w && pointerY >= y && pointerY <= y + h;
    }

    /** Released this frame with the press point inside. */
    static boolean isDraggedInside(int x, int y, int w, int h) {
        // Ignores inputConsumed and tests where the touch started, not where it ended.
        return touchState == 3 && touchX >= x && touchX <= x + w && touchY >= y && touchY <= y + h;
    }

    static boolean hitTest(int x1, int y1, int x2, int y2, int px, int py) {
        // The box is padded by 16 px on every side: with corners (10, 10) and (20, 20), the point
        // (-6, 36) still hits.
        return x1 - 16 <= px && px <= x2 + 16 && y1 - 16 <= py && py <= y2 + 16;
    }

    /** Pointer 1 does not exist and is always waiting. */
    static boolean isPointerIdle(int p) {
        return p != 0 || touchState == 0;
    }

    static boolean isPointerPressed(int p) {
        // A touch counts as pressed on its first frame, or while held within 5 px of the press
        // point; beyond that isPointerDragging takes over.
        return p == 0 && (touchState == 2
                || touchState == 4 && Math.abs(dragDeltaX) <= 5 && Math.abs(dragDeltaY) <= 5);
    }

    static boolean isPointerDragging(int p) {
        return p == 0 && touchState == 4 && (Math.abs(dragDeltaX) > 5 || Math.abs(dragDeltaY) > 5);
    }

    static boolean isPointerReleased(int p) {
        return p == 0 && touchState == 3;
    }

    static int getReadyCount() {
        return isPointerPressed(0) ? 1 : 0;
    }

    /** End of a screen's input pass. */
    static void finishFrame() {
        // Clears layer actions and held buttons, then blocks further hit tests and drops the key
        // for the rest of the frame.
        consumeInput(true);
        inputConsumed = true;
        gameKey = -1;
    }

    static boolean consumeKeyAction(int code) {
        // Each posted code is taken once: the first match resets it to 0.
        if (pendingKeyAction == code) {
            pendingKeyAction = 0;
            return true;
        }
        return false;
    }

    static boolean isInputBlocked() {
        return inputLocked;
    }

    // ===================================================================================
    // Modal dialogs
    // ===================================================================================

    static boolean popupVisible;
    static int activeDialog = -1;
    static String dialogTitle;
    static String dialogBody;
    static int dialogParam;
    static boolean dialogYes;
    /** Box and button row of the open dialog, set when it is drawn. */
    static int dialogX;
    static int dialogY;
    static int dialogW;
    static int dialogH;
    static int dialogButtonY;
    /**
     * Set by the not-enough-stars dialog and cleared when any dialog closes.
     */
    static boolean alarmShown;
    /**
     * Seen flags for tip ids 0..63.
     */
    static boolean[] tipSeen = new boolean[64];

    /** Opens the modal box; null title/body take texts 600+kind / 650+kind, "%0" = param. */
    static void showDialog(int kind, boolean a, boolean b, boolean c, int param, String title, String body) {
        popupVisible = true;
        activeDialog = kind;
        dialogParam = param;
        // Every %0 in title and body becomes param, so a param of -1 shows as "-1".
        String paramText = String.valueOf(param);
        dialogTitle = replaceText(title != null ? title : getText(600 + kind), "%0", paramText);
        dialogBody = replaceText(body != null ? body : getText(650 + kind), "%0", paramText);
        // The box size stays 0 until dialogDraw lays it out, so dialogUpdate ignores taps until
        // the box has been drawn once.
        dialogX = dialogY = dialogW = dialogH = dialogButtonY = 0;
    }

    static void showMessage(int kind, boolean a, boolean b, boolean c, boolean d, int param, int titleId, int bodyId) {
        showDialog(kind, a, b, c, param, getText(titleId), getText(bodyId));
    }

    static void showMessage(int kind, boolean a, boolean b, boolean c, boolean d, int param, String title, String body) {
        showDialog(kind, a, b, c, param, title, body);
    }

    /**
     * The empty title makes dialogDraw skip the title row.
     */
    static void showMessage(String text) {
        showDialog(0, true, true, true, -1, "", text);
    }

    /** Exit confirm and the two buy questions have Yes/No; every other kind one OK. */
    static boolean isQuestion(int kind) {
        return kind == 25 || kind == 5 || kind == 6;
    }

    /** Replaces the state update while a dialog is open. */
    static void dialogUpdate() {
        int answer = -1;
        boolean question = isQuestion(activeDialog);
        // The menu key answers yes or OK and the back key no; a single-button dialog also closes
        // on back.
        if (gameKey == 24) {
            answer = 1;
        } else if (gameKey == 19) {
            answer = 0;
        } else if (dialogW > 0) {
            // A question splits the button row in halves: a release in the left half is yes, the
            // right half no; with dialogW 192 the split is at 96 px.
            if (question) {
                int half = dialogW / 2;
                if (isReleasedInside(dialogX, dialogButtonY, half, dialogY + dialogH - dialogButtonY)) {
                    answer = 1;
                } else if (isReleasedInside(dialogX + half, dialogButtonY, dialogW - half,
                        dialogY + dialogH - dialogButtonY)) {
                    answer = 0;
                }
            } else if (isReleasedInside(dialogX, dialogY, dialogW, dialogH)) {
                answer = 1;
            }
        }
        if (answer < 0) {
            return;
        }
        // After closing, the tap and key are consumed so the screen below does not act on them in
        // the same frame.
        int kind = activeDialog;
        popupVisible = false;
        activeDialog = -1;
        alarmShown = false;
        dialogYes = answer == 1;
        inputConsumed = true;
        gameKey = -1;
        // Exit confirmation: yes on the menu quits the application, yes in pause leaves for the
        // map.
        if (kind == 25 && exitRequested) {
            exitRequested = false;
            if (dialogYes) {
                if (state == 30) {
                    GloftDBMP.exitApp();
                } else if (state == 26) {
                    transitionId = 18;
                    setNextState(4);
                }
            }
        } else if (kind == 6 && dialogYes) {
            // Kind 6 with param 21..24 opens the shop on the type of the booster in that position:
            // units on screen 0 (the popup), lanes on the others.
            if (state == 31 && dialogParam >= 21 && dialogParam <= 24) {
                openSlotShop(slotTypeOf(currentScreen == 0 ? unitIds[dialogParam - 21] : lanes[dialogParam - 21]));
            }
        } else if (kind == 5 && dialogYes) {
            // Kind 5 answered yes opens the shop on tab 2.
            pendingTab = 2;
            setNextState(22);
        }
    }

    static void dialogDraw() {
        Graphics g = graphics;
        Font font = Font.getDefaultFont();
        int lineHeight = font.getHeight();
        // The box is 80% of the view wide and centred; on 240 px that is 192 px at x 24.
        int w = viewWidth * 80 / 100;
        int x = (viewWidth - w) / 2;
        Vector lines = wrapLines(dialogBody, font, w - 16);
        boolean hasTitle = dialogTitle != null && dialogTitle.length() > 0;
        // Height: 8 margin, title line plus 6 when there is a title, body lines, 8, a 28 px button
        // row and 8; a 16 px font with title and 3 lines gives 8 + 22 + 48 + 8 + 28 + 8 = 122.
        int h = 8 + (hasTitle ? lineHeight + 6 : 0) + lines.size() * lineHeight + 8 + 28 + 8;
        int y = (viewHeight - h) / 2;
        // Stored for the hit tests of the next dialogUpdate.
        dialogX = x;
        dialogY = y;
        dialogW = w;
        dialogH = h;
        dialogButtonY = y + h - 8 - 28;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        g.setFont(font);
        int textY = y + 8;
        if (hasTitle) {
            g.drawString(dialogTitle, x + w / 2, textY, Graphics.TOP | Graphics.HCENTER);
            textY += lineHeight + 6;
        }
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x + 8, textY, Graphics.TOP | Graphics.LEFT);
            textY += lineHeight;
        }
        if (isQuestion(activeDialog)) {
            // Text 698 labels the left (yes) half and 699 the right (no) half; a single-button
            // dialog has one button of half the box width, centred, labelled 697.
            drawDialogButton(getText(698), x + 8, dialogButtonY, w / 2 - 12);
            drawDialogButton(getText(699), x + w / 2 + 4, dialogButtonY, w / 2 - 12);
        } else {
            drawDialogButton(getText(697), x + w / 4, dialogButtonY, w / 2);
        }
    }

    static void drawDialogButton(String label, int x, int y, int w) {
        Graphics g = graphics;
        g.setColor(0xD0D0D0);
        g.fillRect(x, y, w, 28);
        g.setColor(0);
        g.drawRect(x, y, w - 1, 27);
        // The label is centred in the 28 px button by the current font's height.
        g.drawString(label, x + w / 2, y + (28 - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** Word wrap to width w; '\n' breaks a line. */
    static Vector wrapLines(String s, Font f, int w) {
        Vector out = new Vector();
        if (s == null) {
            return out;
        }
        int start = 0;
        int n = s.length();
        // start may equal n, so a trailing '\n' produces a final empty line.
        while (start <= n) {
            int nl = s.indexOf('\n', start);
            String para = nl < 0 ? s.substring(start) : s.substring(start, nl);
            StringBuffer line = new StringBuffer();
            int i = 0;
            while (i < para.length()) {
                int sp = para.indexOf(' ', i);
                // A word keeps its trailing space; the width test trims it, so a space alone never
                // forces a break.
                String word = sp < 0 ? para.substring(i) : para.substring(i, sp + 1);
                // A break happens only when the line already has text, so one word wider than w
                // stays alone on its line.
                if (line.length() > 0 && f.stringWidth(line.toString() + word.trim()) > w) {
                    out.addElement(line.toString().trim());
                    line.setLength(0);
                }
                line.append(word);
                i += word.length();
            }
            out.addElement(line.toString().trim());
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        return out;
    }

    /** Tutorial tips 22..30 of updateMenu: seen flag, show, mark. */
    static boolean isTipSeen(int id) {
        return tipSeen[id];
    }

    static void showTip(int id) {
        showDialog(0, true, true, true, -1, null, getText(id));
    }

    static void markTipSeen(int id) {
        tipSeen[id] = true;
    }

    static void endTips() {
    }

    // ===================================================================================
    // Sound
    // ===================================================================================

    static final int SOUND_COUNT = 91;
    /**
     * Filled with 15 for every sound by initSounds.
     */
    static int[] sfxVolume = new int[SOUND_COUNT];
    /** Type of the last readSoundData: 0 wav, 1 midi. */
    static int soundType;
    static boolean soundPending;
    static boolean loopPending;
    static boolean sfxQueued;
    static boolean musicQueued;
    static int soundIndexA;
    static int soundIndexB;
    static int soundIndexC;

    static void playSound(int id, boolean loop) {
        playEffect(id, loop, false);
    }

    /** force plays even while the setting is off. */
    static void playEffect(int id, boolean loop, boolean force) {
        // Effect ids are offset by 81 into sound table 40: the row's field 6 must be non-zero and
        // field 7 gives the sound index; effect 3 reads row 84.
        id += 81;
        if (!isEnabled(id, 6)) {
            return;
        }
        int soundIndex = getSoundIndex(id);
        // Only sounds whose stream and player were created by loadSound are played.
        if (soundIndex >= 0 && DialogScreen.isLoaded(soundIndex)) {
            DialogScreen.play(soundIndex, loop, force);
        }
    }

    static void playMusic(int track) {
        // Music goes through the same +81 offset and always loops, so track 1 reads row 82; with
        // music off nothing starts.
        if (musicEnabled) {
            playSound(track, true);
        }
    }

    /** Sound table 40: a pure data flag; the settings are checked by DialogScreen.play. */
    static boolean isEnabled(int row, int col) {
        return readField(40, row, col) != 0;
    }

    static String toPlayerType(int type) {
        return type == 1 ? "audio/midi" : "audio/x-wav";
    }

    static byte[] readSoundData(int idx) {
        // Tries wav first, then midi, inside the open pack; soundType records which one matched,
        // for toPlayerType.
        byte[] data = readEntry(idx, "wav");
        if (data != null) {
            soundType = 0;
            return data;
        }
        data = readEntry(idx, "mid");
        if (data != null) {
            soundType = 1;
            return data;
        }
        return null;
    }

    // ===================================================================================
    // Tutorial script runner state
    // ===================================================================================

    /** Running script (n-th 410 row of table 37), -1 none. */
    static int scriptId = -1;
    static int scriptPos;
    /**
     * What the running script waits for; with 0 updateLevel lets it advance on the next frame, and
     * modes 3 and 14 show the hint arrow.
     */
    static int waitMode;
    static int waitTimer;
    static int tutorialTarget = -1;
    static boolean scriptAdvance;
    static boolean scriptRedraw;
    static int currentCommand = -1;
    static int commandTimer;
    static int commandArg;
    /**
     * Target cell of the running script, -1 when none, which also hides the hint arrow.
     */
    static int cellX = -1;
    static int cellY = -1;
    /**
     * Destination of a scripted move; command 413 with a destination set is not advanced
     * automatically.
     */
    static int destX = -1;
    static int destY = -1;
    static int focusX = -1;
    static int focusY = -1;
    static int focusWidth = -1;
    static int focusHeight = -1;
    static int[] markerX = {-1, -1, -1, -1, -1, -1, -1, -1};
    static int[] markerY = {-1, -1, -1, -1, -1, -1, -1, -1};
    static int focusId = -1;
    /**
     * Overlay mode of the level; values 2..8 open layer 37, and leaving the level for any state
     * but pause resets it to 0.
     */
    static int drawMode;
    static int selectedSlot = -1;
    static int badgeElementId = -1;
    static int altSlot = -1;
    static int paintMode;
    static int savedClipX = -1;
    static int savedClipY = -1;
    static int savedClipW = -1;
    static int savedClipH = -1;
    static int jumpDelay;
    static boolean inputLocked;
    static boolean tutorialMode;
    static boolean needsHint;
    static int useAlt;
    /**
     * The four reward slots are -1 at every level start.
     */
    static int rewardSlotFirst = -1;
    static int rewardSlotSecond = -1;
    static int rewardSlotThird = -1;
    static int rewardSlotFourth = -1;
    static int scriptMode;
    static boolean stageCleared;
    static boolean scriptPaused;
    static boolean fastForward;
    static int scriptSpeed;
    static int scriptStart;
    static boolean scriptEnded;
    static int jumpPending = -1;
    static int jumpLine = -1;
    static int returnLine = -1;
    static int resumePos;
    static int messageIndex;
    static int messageLength;
    static int messageScroll;
    static int messageTimer;
    static boolean dialogOpen;
    static boolean dialogClosing;
    static int speakerId;
    static int portraitId;
    static int lastChoice;
    static int targetId;
    static boolean skipRequested;
    static boolean endRequested;
    static int commandArgExtra;
    static int actionType;
    static int lastCmdPos;
    static int stepStart;
    static int stepKind;
    static int stepCount;
    static boolean xFlag;
    static boolean yFlag;
    static boolean zFlag;
    static int mode14;
    static boolean sourceTapped;
    static boolean destinationToggle;
    static boolean timerEnabled;
    static boolean needsReset;
    static boolean needsCheck;
    static boolean pendingUpdate;
    static boolean tutorialShown;
    static int remainingCount;
    static int pendingActions;
    static int lastFocusId = -1;
    static int prevKind = -1;
    static int cursorSlot;
    static int linkSlot;
    static int linkTarget;
    static int iconType = -1;
    static boolean pendingSpawn;
    static int spawnX = -1;
    static int spawnY = -1;
    static int[] idList = new int[0];
    static int[] blockedIds = new int[0];
    static int[] spawnIds = new int[0];

    /** pendingSpawn is never set. */
    static void commitSpawn() {
    }

    static void runEvent(int id) {
    }

    static int getSlotIndex(int s) {
        return s;
    }

    // ===================================================================================
    // Resource packs and loaders
    // ===================================================================================

    /** Open pack ("/3"), "" when none. */
    static String currentBank = "";
    static Object[][] frameCache = new Object[8][];
    static Object[][] soundCache = new Object[8][];
    static Object[] cache = new Object[8];
    static boolean loadPending;
    static boolean reloadRequested;

    static void loadResource(String pack) {
        currentBank = pack;
    }

    static void finishLoad() {
        currentBank = "";
    }

    /** Whole resource, null if absent. */
    static byte[] readBytes(String path) {
        // Reads in 1 KB chunks into a growing buffer; a read error returns null, and the stream is
        // closed either way.
        InputStream in = Game.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    static byte[] readEntry(int id, String ext) {
        // The path is pack + "/" + id + "." + ext, so with pack "/3", id 12 and "wav" it reads
        // "/3/12.wav".
        return readBytes(currentBank + "/" + id + "." + ext);
    }

    /** UTF-8 lines, trimmed; blank lines and lines starting '#' skipped. None if absent. */
    static String[] readLines(String path) {
        byte[] data = readBytes(path);
        if (data == null) {
            return new String[0];
        }
        String s;
        try {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            s = new String(data, "UTF-8");
        } catch (Exception e) {
            s = new String(data);
        }
        Vector kept = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            // Strips the carriage return of CRLF line ends before trimming.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                kept.addElement(line);
            }
            start = end + 1;
        }
        String[] out = new String[kept.size()];
        kept.copyInto(out);
        return out;
    }

    static void loadSpriteSet(int bank) {
        frameCache[bank] = new Object[0];
    }

    static void setLabel(String s, int i) {
    }

    static String modeName(int m) {
        return "" + m;
    }

    // ===================================================================================
    // Screen, layer offsets, sound settings and small checks
    // ===================================================================================

    // --- Drawing target and screen size ---
    static Graphics graphics;
    /** Frame buffer; the game thread draws into it, paint only blits it. */
    static Image screenBuffer;
    static int scalePercent = 100;

    static int getScreenWidth() {
        return viewWidth;
    }

    static int getScreenHeight() {
        return viewHeight;
    }

    static boolean isSmallScreen() {
        return getScreenHeight() < 400;
    }

    // --- Frame loading: every frame is loaded at start-up, so these return frames[id] ---
    static Frame[] menuScreens;

    static Frame loadFrame(int id, boolean a, boolean b, boolean c) {
        return frames[id];
    }

    static Frame loadSprite(int id, int a, boolean b, boolean c) {
        return frames[id];
    }

    // --- Layer offset, slide and easing timers, layout animator ---
    static int offsetX;
    static int offsetY;
    static int slideA;
    static int slideB;
    static int slideC;
    static int rangeMax = 300;
    static int rangeEnd = 300;
    static int timerB;
    static int timerC;
    static boolean dirtyFlag;
    static Animator animator;
    static int animIndex = -1;
    static int frameIndex;

    // --- Sound settings (saved in the header); the defaults must stay true / 100 ---
    static boolean soundEnabled = true;
    static boolean musicEnabled = true;
    static boolean musicPlaying;
    static int soundVolume = 100;

    // --- Cheat flag and small checks ---
    static boolean cheatMode;

    static boolean isAlarmShown() {
        return alarmShown && popupVisible;
    }

    /**
     * Clamps to 0..99, so -3 gives 0 and 120 gives 99.
     */
    static int clampLevel(int v) {
        return v < 0 ? 0 : v > 99 ? 99 : v;
    }

    static boolean isValidSlot(int s) {
        return s >= 0 && s < itemCounts.length;
    }

    static boolean isTutorialMode() {
        return tutorialMode;
    }

    // --- Set when a cell action is taken ---
    static boolean roundDirty;

    // ---------------------------------------------------------------- Layouts: record store

    static short[][][] layouts = new short[0][][];
    /**
     * Copy of every record as loaded; loadSlot, resetAttr and getDefaultAttr restore fields from
     * it.
     */
    static short[][][] layoutDefaults = new short[0][][];
    /**
     * Open flag per table; only open tables take input, animate and draw through drawLayer.
     */
    static boolean[] layerOpen = new boolean[0];
    /**
     * Draw slot of each table from the fourth word of its L line, -1 when none; drawLayer draws
     * every open table of a slot.
     */
    static int[] layerSlot = new int[0];
    /**
     * Button action fired this frame per table, -1 none; rebuilt by updateLayerInput and cleared
     * by consumeInput.
     */
    static int[] layerAction = new int[0];
    /**
     * Sprites attached to draw slots 0..3, drawn by drawLayer after the slot's tables.
     */
    static Vector[] slotAttached = { new Vector(), new Vector(), new Vector(), new Vector() };
    static int titleSlot = 3;

    /** Reads /layouts.txt (L, e:, e-e2:, D lines). */
    static void loadLayouts() {
        // Two passes: the first finds the highest table number so the arrays can be sized, the
        // second builds the records.
        String[] lines = readLines("/layouts.txt");
        int maxTable = -1;
        for (int i = 0; i < lines.length; i++) {
            String[] words = splitTokens(lines[i]);
            if (words.length >= 3 && words[0].equals("L")) {
                int t = Integer.parseInt(words[1]);
                if (t > maxTable) {
                    maxTable = t;
                }
            }
        }
        layouts = new short[maxTable + 1][][];
        layerSlot = new int[maxTable + 1];
        for (int t = 0; t <= maxTable; t++) {
            layouts[t] = new short[0][];
            layerSlot[t] = -1;
        }
        short[][] table = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String[] words = splitTokens(line);
            if (words.length == 0) {
                continue;
            }
            if (words[0].equals("L")) {
                int t = Integer.parseInt(words[1]);
                int size = Integer.parseInt(words[2]);
                // Each record starts as 20 zero shorts with its own index as id in field 1, so
                // findEntry finds it until a line changes field 1.
                table = new short[size][];
                for (int e = 0; e < size; e++) {
                    table[e] = new short[20];
                    table[e][1] = (short) e;
                }
                layouts[t] = table;
                // The optional fourth word assigns the table to a draw slot.
                if (words.length > 3) {
                    layerSlot[t] = Integer.parseInt(words[3]);
                }
            } else if (words[0].equals("D")) {
                int e = Integer.parseInt(words[1]);
                short[] r = new short[Math.max(20, words.length - 2)];
                for (int k = 2; k < words.length; k++) {
                    r[k - 2] = (short) Integer.parseInt(words[k]);
                }
                table[e] = r;
            } else {
                int colon = line.indexOf(':');
                String range = line.substring(0, colon).trim();
                // The dash search starts at index 1, so a leading minus sign is not taken as the
                // range dash.
                int dash = range.indexOf('-', 1);
                int first = Integer.parseInt(dash < 0 ? range : range.substring(0, dash).trim());
                int last = dash < 0 ? first : Integer.parseInt(range.substring(dash + 1).trim());
                String[] pairs = splitTokens(line.substring(colon + 1));
                int[] fields = new int[pairs.length];
                int[] values = new int[pairs.length];
                int size = 20;
                int type = 0;
                for (int k = 0; k < pairs.length; k++) {
                    int eq = pairs[k].indexOf('=');
                    fields[k] = Integer.parseInt(pairs[k].substring(0, eq));
                    values[k] = Integer.parseInt(pairs[k].substring(eq + 1));
                    // The record grows to hold the highest field named on the line.
                    if (fields[k] >= size) {
                        size = fields[k] + 1;
                    }
                    if (fields[k] == 0) {
                        type = values[k];
                    }
                }
                for (int e = first; e <= last; e++) {
                    short[] r = new short[size];
                    r[1] = (short) e;
                    // Type defaults are set before the listed fields, so the line can override
                    // them: sprites get no animation (-1) in fields 8 and 18, buttons start
                    // enabled and shown (8, 9 = 1) with no action (13 = -1).
                    if (type == 1) {
                        r[8] = -1;
                        r[18] = -1;
                    } else if (type == 6) {
                        r[8] = 1;
                        r[9] = 1;
                        r[13] = -1;
                    }
                    for (int k = 0; k < fields.length; k++) {
                        r[fields[k]] = (short) values[k];
                    }
                    // D lines and range lines write into the table of the most recent L line, so
                    // one must come first.
                    table[e] = r;
                }
            }
        }
        // Defaults are deep copies, so later writeField calls never change them.
        layoutDefaults = new short[layouts.length][][];
        for (int t = 0; t < layouts.length; t++) {
            layoutDefaults[t] = new short[layouts[t].length][];
            for (int e = 0; e < layouts[t].length; e++) {
                short[] r = layouts[t][e];
                layoutDefaults[t][e] = new short[r.length];
                System.arraycopy(r, 0, layoutDefaults[t][e], 0, r.length);
            }
        }
        layerOpen = new boolean[layouts.length];
        layerAction = new int[layouts.length];
        for (int t = 0; t < layouts.length; t++) {
            layerAction[t] = -1;
        }
    }

    /**
     * Splits on whitespace: every character up to and including space separates, tabs and control
     * characters too, and empty tokens never appear.
     */
    private static String[] splitTokens(String s) {
        Vector list = new Vector();
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && s.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < n && s.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                list.addElement(s.substring(start, i));
            }
        }
        String[] words = new String[list.size()];
        list.copyInto(words);
        return words;
    }

    /** Record (t,e) of a store, null when out of range. */
    private static short[] record(short[][][] store, int t, int e) {
        if (t < 0 || t >= store.length || e < 0 || e >= store[t].length) {
            return null;
        }
        return store[t][e];
    }

    static short readField(int t, int e, int f) {
        short[] r = record(layouts, t, e);
        // An out-of-range table, entry or field reads as 0, so absent data looks like a zero
        // field.
        if (r == null || f < 0 || f >= r.length) {
            return 0;
        }
        return r[f];
    }

    static void writeField(int t, int e, int f, int v) {
        short[] r = record(layouts, t, e);
        // Writes outside a record are ignored; values are cut to 16 bits, so 40000 is stored as
        // -25536.
        if (r != null && f >= 0 && f < r.length) {
            r[f] = (short) v;
        }
    }

    static short getDefaultAttr(int t, int e, int f) {
        short[] r = record(layoutDefaults, t, e);
        if (r == null || f < 0 || f >= r.length) {
            return 0;
        }
        return r[f];
    }

    static void resetAttr(int t, int e, int f) {
        writeField(t, e, f, getDefaultAttr(t, e, f));
    }

    static void loadSlot(int t, int e) {
        short[] r = record(layouts, t, e);
        if (r != null) {
            // Restores the whole record, every field, from its defaults.
            System.arraycopy(layoutDefaults[t][e], 0, r, 0, r.length);
        }
    }

    static void offsetAttr(int t, int e, int f, int d) {
        writeField(t, e, f, readField(t, e, f) + d);
    }

    static int getCellType(int t, int e) {
        return readField(t, e, 0);
    }

    /** Entry index of the record with id in layer l (field 1), -1 when none. */
    private static int findEntry(int l, int id) {
        if (l < 0 || l >= layouts.length) {
            return -1;
        }
        short[][] layer = layouts[l];
        // Linear scan by id in field 1; the first record with that id wins.
        for (int e = 0; e < layer.length; e++) {
            if (layer[e][1] == id) {
                return e;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- Layouts: visibility and layers

    static void showItem(int l, int e) {
        setAutoVisible(l, e, 1);
    }

    static void hideItem(int l, int e) {
        setAutoVisible(l, e, 0);
    }

    private static void setAutoVisible(int l, int e, int v) {
        // The visibility field depends on the record type, matching isActive and drawLayerEntries:
        // buttons need both 8 (enabled) and 9 (shown), sprites use 11, texts 18 and any other type
        // 8.
        switch (getCellType(l, e)) {
            case 6:
                writeField(l, e, 8, v);
                writeField(l, e, 9, v);
                break;
            case 1:
                writeField(l, e, 11, v);
                break;
            case 2:
                writeField(l, e, 18, v);
                break;
            default:
                writeField(l, e, 8, v);
        }
    }

    static void setLink(int l, int e) {
        writeField(l, e, 18, 1);
    }

    static void enableButton(int l, int e) {
        writeField(l, e, 8, 1);
    }

    static void disableButton(int l, int e) {
        writeField(l, e, 8, 0);
    }

    static void setVisible(int l, boolean open) {
        if (l >= 0 && l < layerOpen.length) {
            layerOpen[l] = open;
        }
    }

    static void showLayer(int l) {
        // Also clears the press state of the layer's buttons, so none of them is drawn held.
        setVisible(l, true);
        clearButtonPresses(l);
    }

    static void hideLayer(int l) {
        setVisible(l, false);
        clearButtonPresses(l);
    }

    static void clearLayer(int l) {
        if (l >= 0 && l < layouts.length) {
            // Restores every record of the table to its defaults.
            for (int e = 0; e < layouts[l].length; e++) {
                loadSlot(l, e);
            }
        }
    }

    static boolean isActive(int l, int e) {
        short[] r = record(layouts, l, e);
        if (r == null) {
            return false;
        }
        switch (r[0]) {
            case 6:
                return r[8] == 1 && r[9] == 1;
            case 1:
                return r[11] == 1;
            case 2:
                return r[18] == 1;
            default:
                return r[8] != 0;
        }
    }

    static boolean isLayerOpen(int l) {
        return l >= 0 && l < layerOpen.length && layerOpen[l];
    }

    static void clearButtonPresses(int l) {
        if (l >= 0 && l < layouts.length) {
            for (int e = 0; e < layouts[l].length; e++) {
                // f12 is a button's press state; table 37's script rows keep data there
                if (layouts[l][e][0] == 6) {
                    layouts[l][e][12] = 0;
                }
            }
        }
    }

    /** Level start: one-shot animations of layer l's sprites may play again. */
    static void resetTimer(int l) {
        if (l >= 0 && l < layouts.length) {
            for (int e = 0; e < layouts[l].length; e++) {
                short[] r = layouts[l][e];
                // For sprites, field 13 is the finished flag of a one-shot animation and 14 its
                // time; zeroing both lets a 0x400 animation draw from its start again.
                if (r[0] == 1) {
                    r[13] = 0;
                    r[14] = 0;
                }
            }
        }
    }

    static void setColorIndex(int l, int e) {
        // Palette 1 via fields 9 and 10; drawSpriteRecord applies field 9 only while field 10 is
        // 1.
        writeField(l, e, 9, 1);
        writeField(l, e, 10, 1);
    }

    // The booster of each popup slot, as updateUnitSlots placed it; a sprite without art draws nothing.
    static void refreshPanels() {
        for (int j = 0; j < unitSprites.length; j++) {
            GameUtil.paintSprite(unitSprites[j]);
        }
    }

    static void refreshLayout(boolean won) {
    }

    static void commitFrame() {
    }

    static void setTabActive(boolean open) {
    }

    // ---------------------------------------------------------------- Layouts: drawing

    static void drawEntry(int l, int e, boolean unused, int dx, int dy) {
        short[] r = record(layouts, l, e);
        if (r == null) {
            return;
        }
        // Texts draw only when field 17 holds a text id; types other than 1, 2 and 6 draw nothing.
        switch (r[0]) {
            case 1:
                drawSpriteRecord(r, dx, dy);
                break;
            case 2:
                if (r[17] > 0) {
                    drawTextRecord(getText(r[17]), r, dx, dy, r[9]);
                }
                break;
            case 6:
                drawButtonRecord(l, r, dx, dy);
                break;
            default:
                break;
        }
    }

    /** Type 1: frame f6 step f7, animation f18 or f8, start delay f15, palette f9 when f10 == 1. */
    private static void drawSpriteRecord(short[] r, int dx, int dy) {
        Frame frame = getFrameSet(r[6]);
        int animation = r[18] >= 0 ? r[18] : r[8];
        // A start delay counts down by frame time and suppresses drawing in every frame it is set,
        // including the one in which it reaches zero.
        int delay = r[15];
        if (delay != 0) {
            delay -= frameDelta;
            if (delay < 0) {
                delay = 0;
            }
            r[15] = (short) delay;
            return;
        }
        // An animation with bit 0x400 whose finished flag (field 13) is set is skipped, so such a
        // one-shot disappears after its last frame.
        if (animation >= 0 && (animation & 0x400) != 0 && r[13] != 0) {
            return;
        }
        // The palette applies only for this draw and is restored, since records share frame sets.
        int savedPalette = frame.getPalette();
        if (r[10] == 1) {
            frame.setPalette(r[9]);
        }
        if (animation < 0) {
            frame.paintFrame(graphics, r[7], r[2] + dx, r[3] + dy, 0);
        } else {
            // The flag bits 0x600 are stripped to get the animation number; 0x405 plays animation
            // 5.
            frame.drawAnimation(graphics, animation & ~0x600, r[7], r[2] + dx, r[3] + dy, 0);
        }
        frame.setPalette(savedPalette);
    }

    /** Type 2 text path: start delay f14, marquee f13 == 1, wrap f13 == 2, box f2,f3,f6,f7. */
    private static void drawTextRecord(String s, short[] r, int dx, int dy, int colour) {
        int delay = r[14];
        // Unlike sprites, text draws in the frame its delay reaches zero.
        if (delay != 0) {
            delay -= frameDelta;
            if (delay < 0) {
                delay = 0;
            }
            r[14] = (short) delay;
            if (delay != 0) {
                return;
            }
        }
        int align = r[10];
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();
        // Marquee mode measures the text with font 1, clips to the box and, when the text is
        // wider, slides it left at 50 px per second, wrapping after text width + box width + 50
        // px.
        if (r[13] == 1) {
            fonts[1].prepareText(s, null);
            graphics.clipRect(r[2] + dx, r[3] + dy, r[6], r[7]);
            int textWidth = Frame.lastTextWidth;
            if (textWidth > r[6]) {
                int time = tickCounter < 0 ? 0 : tickCounter;
                // Example: text 300 wide in a 100 px box at tickCounter 2000 gives (100 + 150) %
                // 450 = 250, so dx moves by 300 - 250 = 50.
                dx = dx - (time * 50 / 1000 + (textWidth >> 1)) % (textWidth + r[6] + 50) + textWidth;
            }
            // Marquee text is always centred in its box.
            align = 1;
        }
        drawText(s, r[2] + dx, r[3] + dy, r[6], r[7], r[11], align, colour, r[13] == 2);
        // Restores the clip saved before the marquee narrowed it.
        graphics.setClip(cx, cy, cw, ch);
    }

    /** Type 6: child f17 (f18 == 1), f11 (held) or f10, or a placeholder box; then label f14. */
    private static void drawButtonRecord(int l, short[] r, int dx, int dy) {
        // Disabled buttons (field 8 not 1) draw nothing, not even their label.
        if (r[8] != 1) {
            return;
        }
        // A link button (field 18 = 1) draws only the record whose id is in field 17, without a
        // label.
        if (r[18] == 1) {
            int child = r[17] > 0 ? findEntry(l, r[17]) : -1;
            if (child >= 0) {
                drawEntry(l, child, false, dx, dy);
            }
            return;
        }
        // Press state 1 selects the held art from field 11, otherwise field 10; with no such
        // record a white outline is drawn, filled dark grey while held.
        boolean held = r[12] == 1;
        int childId = held ? r[11] : r[10];
        int child = childId > 0 ? findEntry(l, childId) : -1;
        if (child >= 0) {
            drawEntry(l, child, false, dx, dy);
        } else {
            int x = r[2] + dx;
            int y = r[3] + dy;
            if (held) {
                graphics.setColor(0x404040);
                graphics.fillRect(x, y, r[6], r[7]);
            }
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(x, y, r[6] - 1, r[7] - 1);
        }
        // The label record named in field 14 is drawn shifted down by field 19 and in colour field
        // 16 while the button is held.
        int label = r[14] > 0 ? findEntry(l, r[14]) : -1;
        if (label >= 0) {
            short[] t = layouts[l][label];
            if (t[17] > 0) {
                drawTextRecord(getText(t[17]), t, dx, dy + (held ? r[19] : 0), held ? r[16] : t[9]);
            }
        }
    }

    static void renderItem(int l, int e, int dx, int dy) {
        drawEntry(l, e, false, dx, dy);
    }

    static void drawLayoutElement(int l, int e) {
        drawEntry(l, e, false, 0, 0);
    }

    static void drawLayer(int slot) {
        // Tables draw in table-number order, then the sprites attached to the slot on top.
        for (int l = 0; l < layouts.length; l++) {
            if (layerOpen[l] && layerSlot[l] == slot) {
                drawLayerEntries(l, 0, 0);
            }
        }
        if (slot >= 0 && slot < slotAttached.length) {
            Vector sprites = slotAttached[slot];
            for (int i = 0; i < sprites.size(); i++) {
                GameUtil.paintSprite((Sprite) sprites.elementAt(i));
            }
        }
    }

    static void drawLayerEntries(int l, int dx, int dy) {
        if (l < 0 || l >= layouts.length) {
            return;
        }
        short[][] layer = layouts[l];
        for (int e = 0; e < layer.length; e++) {
            short[] r = layer[e];
            // Drawing a button also needs field 8, which drawButtonRecord checks.
            if ((r[0] == 6 && r[9] == 1) || (r[0] == 1 && r[11] == 1) || (r[0] == 2 && r[18] == 1)) {
                drawEntry(l, e, false, dx, dy);
            }
        }
    }

    static void flashTab(int l, int e) {
        // Restarts a sprite record: frame 0, time and finished flag cleared, override animation
        // removed.
        if (getCellType(l, e) == 1) {
            writeField(l, e, 7, 0);
            writeField(l, e, 13, 0);
            writeField(l, e, 14, 0);
            writeField(l, e, 18, -1);
        }
    }

    static void drawText(String s, int l, int e) {
        drawText(s, l, e, 0, 0);
    }

    static void drawText(String s, int l, int e, int dx, int dy) {
        short[] r = record(layouts, l, e);
        if (r != null) {
            drawTextRecord(s, r, dx, dy, r[9]);
        }
    }

    static void drawString(String s, int l, int e, int dx, int dy, boolean shadow) {
        short[] r = record(layouts, l, e);
        if (r == null) {
            return;
        }
        // The shadow is the same text one pixel down and right in colour 1 (black), drawn before
        // the text itself.
        if (shadow) {
            drawText(s, r[2] + dx + 1, r[3] + dy + 1, r[6], r[7], r[11], r[10], 1, r[13] == 2);
        }
        drawTextRecord(s, r, dx, dy, r[9]);
    }

    static void setElementTextId(int textId, int l, int e) {
        writeField(l, e, 17, textId);
        drawLayoutElement(l, e);
    }

    static void drawEntryShadow(int textId, int l, int e, int dx, int dy, boolean shadow) {
        drawString(getText(textId), l, e, dx, dy, shadow);
    }

    static void attachSprite(Sprite s, int slot, int x, int y) {
        s.x = x;
        s.y = y;
        // A sprite is attached once per slot; attaching it again only moves it.
        if (!slotAttached[slot].contains(s)) {
            slotAttached[slot].addElement(s);
        }
    }

    // ---------------------------------------------------------------- Layouts: buttons

    /** Once per frame after latchInput: press pass, action and sprite animation of open layers. */
    static void updateLayerInput() {
        // Actions are reset for every table, closed ones too, so getInput never sees a stale
        // action.
        for (int l = 0; l < layouts.length; l++) {
            layerAction[l] = -1;
            if (!layerOpen[l]) {
                continue;
            }
            short[][] layer = layouts[l];
            for (int e = 0; e < layer.length; e++) {
                short[] r = layer[e];
                // Only enabled, non-link buttons react, and none while a dialog is open; field 12
                // becomes 1 while pressed inside, 2 in the release frame inside, else 0.
                if (r[0] == 6 && r[8] == 1 && r[18] == 0 && !popupVisible) {
                    if (isPressedInside(r[2], r[3], r[6], r[7])) {
                        r[12] = 1;
                        pressX = touchX;
                        pressY = touchY;
                    } else {
                        r[12] = 0;
                    }
                    if (isReleasedInside(r[2], r[3], r[6], r[7])) {
                        r[12] = 2;
                    }
                    // Field 15 picks the trigger, 1 on press and 0 on release; the first
                    // qualifying button in entry order wins and needs an action id of 0 or more in
                    // field 13.
                    if (layerAction[l] < 0 && r[13] >= 0
                            && ((r[15] == 1 && r[12] == 1) || (r[15] == 0 && r[12] == 2))) {
                        layerAction[l] = r[13];
                    }
                } else if (r[0] == 6) {
                    r[12] = 0;
                }
                // Sprite records animate only while their table is open.
                if (r[0] == 1) {
                    animateRecord(r);
                }
            }
        }
    }

    /** TileScreen.updateInput's animation step for one type-1 record. */
    private static void animateRecord(short[] r) {
        int animation = r[18] >= 0 ? r[18] : r[8];
        if (animation < 0) {
            return;
        }
        Frame frame = getFrameSet(r[6]);
        int frameNumber = r[7];
        // Field 14 carries leftover time between frames; a step lasts its ticks times
        // animationSpeed, so 2 ticks at 50 last 100 ms.
        int time = r[14] + frameDelta;
        // One-shot animations (0x200 or 0x400) advance without wrapping and stop on the last
        // frame.
        if ((animation & 0x600) != 0) {
            int sequence = animation & ~0x600;
            int numFrames = frame.getFrameCount(sequence);
            for (; frameNumber < numFrames - 1; frameNumber = (frameNumber + 1) % numFrames) {
                int duration = frame.getFrameDuration(sequence, frameNumber) * animationSpeed;
                if (time < duration) {
                    break;
                }
                time -= duration;
            }
            r[7] = (short) frameNumber;
            // At the end an override animation in field 18 is dropped and the base one restarts at
            // frame 0; a one-shot base animation sets finished flag 13 instead.
            if (frameNumber >= numFrames - 1) {
                if (r[18] >= 0) {
                    r[18] = -1;
                    time = 0;
                    r[7] = 0;
                } else {
                    r[13] = 1;
                }
            }
        } else {
            int numFrames = frame.getFrameCount(animation);
            int duration = frame.getFrameDuration(animation, frameNumber) * animationSpeed;
            // Looping: at most 20 steps are taken per update. Example with three 50 ms steps from
            // frame 0 and 170 ms: frames 1, 2 and 0 pass, leaving frame 0 with 20 ms.
            int steps = 20;
            while (time >= duration) {
                time -= duration;
                frameNumber = (frameNumber + 1) % numFrames;
                duration = frame.getFrameDuration(animation, frameNumber) * animationSpeed;
                if (--steps <= 0) {
                    break;
                }
            }
            r[7] = (short) frameNumber;
        }
        r[14] = (short) time;
    }

    static int getInput(int layer) {
        // A closed or unknown table answers -1.
        if (layer < 0 || layer >= layerOpen.length || !layerOpen[layer]) {
            return -1;
        }
        return layerAction[layer];
    }

    static boolean isButtonDown(int layer, int element) {
        return readField(layer, element, 12) != 0;
    }

    /** The tap has acted: later hit tests this frame fail, layer actions and press states are cleared. */
    static void consumeInput(boolean consumed) {
        inputConsumed = consumed;
        // Passing false only clears inputConsumed and touches no button state.
        if (consumed) {
            for (int l = 0; l < layouts.length; l++) {
                layerAction[l] = -1;
                if (layerOpen[l]) {
                    clearButtonPresses(l);
                }
            }
        }
    }

    // ---------------------------------------------------------------- Layouts: HUD state

    static int cameraOffset = 0;
    /**
     * Banner id shown while keyTimer is above 0; updateLevel clears it when the timer runs out.
     */
    static int pendingEvent = 0;
    /**
     * Remaining banner time in ms, counted down by updateLevel.
     */
    static int keyTimer = 0;
    static boolean keyLock = false;
    static boolean needsPanel = true;
    static boolean uiDirty = false;
    static int hudFlags = 0;
    static boolean rowItemHidden = false;
    static boolean pendingReset = false;
    static boolean refreshPending = false;
    static int goalIndex = 0;
    static int hintMode = 0;
    static int faceAnim = -1;
    static int panelOffset = 0;
    static int panelHeight = 0;
    static int lastTab = -1;
    static int laneSpan = 300;
    static int[] laneTimers;
    static int animTick = 0;
    static boolean animating = false;
    static int frameCode = 0;
    static boolean redrawA = false;
    static boolean redrawB = false;
    static int refreshFlag = 0;
    static int rewardProgress = 0;
    static boolean rewardAnimating = false;

    // ---------------------------------------------------------------- Texts

    static Hashtable texts = new Hashtable();
    static int languageIndex = 0;
    static String creditsText;
    static Frame[] fonts = new Frame[3];
    /**
     * Colour indexes for text: 0 is white and 1 black (the shadow colour); indexes outside 0..7
     * fall back to white in drawLine.
     */
    static int[] textColors = { 0xFFFFFF, 0x000000, 0xFFE000, 0xFF4040, 0x40E040, 0x80A0FF, 0xA0A0A0, 0xFF9000 };

    static String getText(int id) {
        // A missing id gives the empty string, so callers never get null.
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    /** Replaces %0..%9 by args[k] (missing arg: ""); a % before a non-digit stays. */
    static String formatText(String text, String[] args) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            // Example: "%0 of %1" with {"3", "5"} gives "3 of 5", while "100%" and "%a" stay as
            // they are.
            if (c == '%' && i + 1 < n && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                // Only one digit is read, so "%12" is argument 1 followed by '2'.
                int k = text.charAt(++i) - '0';
                if (args != null && k < args.length && args[k] != null) {
                    sb.append(args[k]);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String formatText(String text, String arg) {
        return formatText(text, new String[] { arg });
    }

    static String formatText(String s) {
        return s == null ? "" : s;
    }

    static String replaceText(String s, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        // Replaces left to right and never rescans inserted text, so replacing "%0" with "%0%0"
        // ends.
        while ((i = s.indexOf(from, start)) >= 0) {
            sb.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    static String formatNumber(int n) {
        return String.valueOf(n);
    }

    static String getLanguageCode(int index) {
        String[] codes = { "en", "de", "fr", "it", "es", "pt" };
        // Any index outside the six codes gives "en".
        return index >= 0 && index < codes.length ? codes[index] : "en";
    }

    /** Loads /texts_<code>.txt, else /texts.txt: "id=text" lines, "\n" = line break. */
    static void applyLocale(String code, long flags) {
        // Lines without '=' or starting with it, and ids that are not numbers, are skipped; a
        // literal backslash-n in the file becomes a line break.
        texts.clear();
        String[] lines = readLines("/texts_" + code + ".txt");
        // The plain /texts.txt is used when the language file is missing or has no kept lines.
        if (lines.length == 0) {
            lines = readLines("/texts.txt");
        }
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                int id = Integer.parseInt(lines[i].substring(0, eq).trim());
                texts.put(new Integer(id), replaceText(lines[i].substring(eq + 1), "\\n", "\n"));
            } catch (NumberFormatException e) {
            }
        }
    }

    /** Text box: font index, align 0 left / 1 centre / 2 right, colour index (-1 keeps the font's). */
    static void drawText(String s, int x, int y, int w, int h, int font, int align, int colour, boolean wrap) {
        // An out-of-range font index uses the medium font 1.
        Frame f = font >= 0 && font < fonts.length ? fonts[font] : fonts[1];
        // The colour is stored on the shared font object and stays for later draws with it that
        // pass -1.
        if (colour >= 0 && colour < textColors.length) {
            f.setColor(colour);
        }
        // Word wrap only when wrap is set; otherwise only '\n' breaks lines.
        short[] lines = f.wrapText(s, wrap ? w : 0, false);
        int count = lines[0];
        int pitch = f.getHeight() + f.getLineSpacing();
        int top = y;
        if (h > 0) {
            // Centres the block vertically: one 16 px line with 2 px spacing in a 30 px box starts
            // at y + (30 - 16) / 2 = y + 7.
            top = y + (h - (count * pitch - f.getLineSpacing())) / 2;
        }
        for (int i = 0; i < count; i++) {
            int start = lines[1 + 2 * i];
            int end = lines[2 + 2 * i];
            int lineWidth = f.textWidth(s, start, end);
            int lx = x;
            if (align == 1) {
                lx = x + (w - lineWidth) / 2;
            } else if (align == 2) {
                lx = x + w - lineWidth;
            }
            f.drawLine(graphics, s, start, end, lx, top + i * pitch);
        }
    }

    static void initFonts() {
        fonts[0] = new Frame(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        fonts[1] = new Frame(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        fonts[2] = new Frame(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
    }

    // ---------------------------------------------------------------- Graphics

    static Graphics screenGraphics;
    static Image boardImage;
    static Object nextLayer = null;
    static Image backImage;
    static int dirtyFlags = 0;
    static int bufferFlag = 0;
    static boolean needsRedraw = true;
    static boolean visible = true;
    static boolean[][] solid = new boolean[12][14];
    static boolean clipEnabled = false;
    static int clipX = 0;
    static int clipY = 0;
    static int clipW = 0;
    static int clipH = 0;
    static boolean inCapture = false;
    static boolean hasClip = false;
    static boolean captureReady = false;
    static Image captureImage;
    /**
     * Milliseconds per animation tick, used by animateRecord.
     */
    static int animationSpeed = 50;
    /**
     * Frame sets by id; loadFrames fills every empty slot, so all 64 are non-null afterwards.
     */
    static Frame[] frames = new Frame[64];
    static Frame[] tileSets = new Frame[2];
    static Frame[] palette = new Frame[3];

    static Sprite[] iconSprites;
    static Sprite infoSprite;
    static Sprite resultBanner;
    static Sprite bonusBanner;
    static Sprite statusSprite;
    static Sprite[] shopSprites;
    static Sprite titleSprite;
    static Sprite subtitleSprite;
    static Sprite[] unitSprites;
    static Sprite[] slotSprites = new Sprite[4];
    static Sprite overlay = null;
    static boolean overlayVisible = false;
    static Sprite iconSprite;

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /** Image: draw into it; Graphics: draw there; null: back to the frame buffer. */
    static void setRenderTarget(Object target) {
        // Drawing into an image takes a new Graphics each call, with a full clip.
        if (target instanceof Image) {
            graphics = ((Image) target).getGraphics();
        } else if (target instanceof Graphics) {
            graphics = (Graphics) target;
        } else {
            graphics = screenGraphics;
        }
    }

    static void renderState(Graphics g, Image img, int x, int y) {
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** MIDP cannot read the screen back. */
    static void captureRegion(Object img, int x, int y, int w, int h) {
    }

    static int getCaptureWidth() {
        return getScreenWidth();
    }

    static int getCaptureHeight() {
        return getScreenHeight();
    }

    static Frame getFrameSet(int i) {
        if (i >= 0 && i < frames.length && frames[i] != null) {
            return frames[i];
        }
        // A missing set gives a fresh grey 16x16 set on each call, so nothing set on it lasts.
        return new Frame(16, 16, 0x808080);
    }

    static void resetView() {
        needsRedraw = true;
    }

    /**
     * Reads /frames.txt (F, R, P, A lines), fills unset slots with grey 16x16 sets, then
     * makes the background image and the sheets and sprites that are used without null checks.
     */
    static void loadFrames() {
        String[] lines = readLines("/frames.txt");
        Frame set = null;
        for (int i = 0; i < lines.length; i++) {
            String[] tk = splitTokens(lines[i]);
            if (tk.length < 2) {
                continue;
            }
            // The first letter of the first word selects the line kind; R, P and A lines apply to
            // the last F set, so one must come before them.
            char kind = tk[0].charAt(0);
            if (kind == 'F') {
                // "F id w h rgb": the rgb is hex, and w, h are the size of frames that are never
                // defined.
                set = new Frame(Integer.parseInt(tk[2]), Integer.parseInt(tk[3]), Integer.parseInt(tk[4], 16));
                frames[Integer.parseInt(tk[1])] = set;
            } else if (kind == 'R') {
                // "R frame w h rgb [ox oy [shape [label words]]]": the origin needs 7 words, else
                // the frame is centred; "R 3 20 10 ff0000 -10 -5 2" is a centred 20x10 red oval.
                int w = Integer.parseInt(tk[2]);
                int h = Integer.parseInt(tk[3]);
                int ox = tk.length > 6 ? Integer.parseInt(tk[5]) : -w / 2;
                int oy = tk.length > 6 ? Integer.parseInt(tk[6]) : -h / 2;
                int shape = tk.length > 7 ? Integer.parseInt(tk[7]) : 0;
                String label = null;
                if (tk.length > 8) {
                    StringBuffer sb = new StringBuffer(tk[8]);
                    for (int k = 9; k < tk.length; k++) {
                        sb.append(' ').append(tk[k]);
                    }
                    label = sb.toString();
                }
                set.defineFrame(Integer.parseInt(tk[1]), w, h, Integer.parseInt(tk[4], 16), ox, oy, shape, label);
            } else if (kind == 'P') {
                // "P frame x0 y0 x1 y1 ...": every word after the frame number is a coordinate.
                int[] points = new int[tk.length - 2];
                for (int k = 0; k < points.length; k++) {
                    points[k] = Integer.parseInt(tk[k + 2]);
                }
                set.definePoints(Integer.parseInt(tk[1]), points);
            } else if (kind == 'A') {
                // "A a or a-b, then steps frame[:ticks]", ticks defaulting to 1; "A 2-3 4:2 5"
                // gives animations 2 and 3 step frame 4 for 2 ticks, then frame 5 for 1 tick,
                // sharing one array.
                int dash = tk[1].indexOf('-');
                int first = Integer.parseInt(dash < 0 ? tk[1] : tk[1].substring(0, dash));
                int last = dash < 0 ? first : Integer.parseInt(tk[1].substring(dash + 1));
                int[] steps = new int[tk.length - 2];
                int[] ticks = new int[steps.length];
                for (int k = 0; k < steps.length; k++) {
                    String s = tk[k + 2];
                    int colon = s.indexOf(':');
                    steps[k] = Integer.parseInt(colon < 0 ? s : s.substring(0, colon));
                    ticks[k] = colon < 0 ? 1 : Integer.parseInt(s.substring(colon + 1));
                }
                for (int a = first; a <= last; a++) {
                    set.defineAnimation(a, steps, ticks);
                }
            }
        }
        // Every id never defined gets a grey 16x16 set, so later lookups of frames[id] find a set.
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] == null) {
                frames[i] = new Frame(16, 16, 0x808080);
            }
        }
        // Sets 50, 51, 43, 44 and 47 are wired here for the board, palette and banners.
        tileSets[1] = frames[50];
        palette[2] = frames[51];
        boardImage = Image.createImage(getScreenWidth(), getScreenHeight());
        for (int i = 0; i < slotSprites.length; i++) {
            slotSprites[i] = new Sprite();
        }
        resultBanner = new Sprite();
        resultBanner.setImage(frames[43]);
        bonusBanner = new Sprite();
        infoSprite = new Sprite();
        infoSprite.setImage(frames[44]);
        statusSprite = new Sprite();
        statusSprite.setImage(frames[47]);
    }



    // Selection-change hook; it does nothing
    static void setSelectionChanged(boolean changed) {
    }

    // Level number label and the map animation clock
    static String[] labels = new String[1];
    static int animTime = 0;

    // Slot-items flag and the board sprites
    static boolean hasSlotItems = false;
    static Sprite cursorSprite;
    static Sprite[][] cellSprites;
    static Sprite topSprite;
    static Sprite bottomSprite;
    static Sprite alertSprite;
    static Sprite alarm = null;
    static Sprite targetSprite;
    static Sprite hintSprite;

    // ===================================================================================
    // Board: grid, pool, geometry, maps
    // ===================================================================================

    // board[col 0..7][row 0..19]; rows 0-9 are the hidden refill buffer, null = empty
    static GameUnit[][] board;
    static GameUnit[] unitPool;
    static int unitCursor = 0;

    // 240x400 target: min((w-16)/8, (h-80)/10) = 28
    static int cellWidth = Math.min((240 - 16) / 8, (400 - 80) / 10);
    static int cellHeight = cellWidth;
    /**
     * (240 - 8 * 28) / 2 = 8: the eight-column board centred on a 240 px width.
     */
    static int boardLeftBase = (240 - 8 * cellWidth) / 2;
    static int boardTopBase = 80;
    static int boardLeft = boardLeftBase;
    static int boardTop = boardTopBase;
    static int direction = 1;

    // ===================================================================================
    // Jelly, blockers, ingredients, countdowns
    // ===================================================================================

    // per visible cell [col][row-10]
    static int[][] hitPoints;
    static int[][] pendingHits;
    static int remainingCells = 0;
    static boolean hasTargets = false;
    static int rareChance = 0;
    static int commonChance = 0;
    static int typeCount = 5;
    static int moveBudget = 0;
    static boolean blocked = false;
    static int[][] markGrid;
    static int targetColor = -1;
    static int[] presetTypes = { 0, 1, 2, 3, 4, 5 };

    // ===================================================================================
    // Swap, settle, matching
    // ===================================================================================

    // {col1, row1, col2, row2, msLeft, comboType}
    static int[] moveData = new int[6];
    /**
     * Time of one swap in ms; moveUnit stores it in moveData as the time left.
     */
    static int swapDuration = 200;
    static int returnDuration = 400;
    static int selectedX = -1;
    static int selectedY = -1;
    static boolean spellsDone = true;
    static boolean stageOne = true;
    static boolean stageTwo = true;
    static boolean needsSettle = false;
    static boolean idleNow = false;
    static boolean boardDirty = false;
    // bit 1 = horizontal run, bit 2 = vertical run
    static int[][] scratch;
    static int scoreBonus = 0;
    static int multiplier = 0;
    static int resetCounter = 0;
    static int spreadStep = 150;
    static int maxSpeed = 600;
    // moveUnit: the scripted swap has been started
    private static boolean scriptSwap = false;

    static boolean isBoardDirty() {
        // A pending recheck wins; otherwise any visible unit in phase 4 counts, and an idle unit
        // with flag 0x4000 counts only while canRaise(false) finds every visible unit in phase 0
        // or 4.
        if (boardDirty) {
            return true;
        }
        if (board == null) {
            return false;
        }
        // Hidden rows are left out: updateBoard resets phase 4 only on visible rows, so a piece
        // landing in the buffer would keep the board dirty for good.
        boolean armed = false;
        for (int r = GameUtil.FIRST_SPAWN_ROW; r < GameUtil.GRID_HEIGHT; r++) {
            for (int c = 0; c < GameUtil.GRID_WIDTH; c++) {
                GameUnit u = board[c][r];
                if (u == null) {
                    continue;
                }
                if (u.phase == 4) {
                    return true;
                }
                if (u.phase == 0 && u.hasFlag(0x4000)) {
                    armed = true;
                }
            }
        }
        return armed && canRaise(false);
    }

    static boolean canRaise(boolean includeArmed) {
        // True when every visible unit is in phase 0 or 4; with includeArmed any unit with flag
        // 0x4000 also makes it false.
        for (int r = GameUtil.FIRST_SPAWN_ROW; r < GameUtil.GRID_HEIGHT; r++) {
            for (int c = 0; c < GameUtil.GRID_WIDTH; c++) {
                GameUnit u = board[c][r];
                if (u == null) {
                    continue;
                }
                if (u.phase != 0 && u.phase != 4) {
                    return false;
                }
                if (includeArmed && u.hasFlag(0x4000)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Colour of a cell that may take part in a line, -1 otherwise.
    private static int matchType(int c, int r) {
        // Hidden rows, empty cells, units in phases other than 0 and 4, and units with flag 0x8000
        // never match.
        if (c < 0 || c >= GameUtil.GRID_WIDTH || r < GameUtil.FIRST_SPAWN_ROW || r >= GameUtil.GRID_HEIGHT) {
            return -1;
        }
        GameUnit u = board[c][r];
        if (u == null || (u.phase != 0 && u.phase != 4) || u.hasFlag(0x8000)) {
            return -1;
        }
        return GameUtil.getObjectId(c, r);
    }

    // Marks runs of three or more of one colour in rows 10..19 (bit 1 across, bit 2 down).
    private static boolean markRuns(boolean down) {
        boolean found = false;
        // Down scans each of the 8 columns over the 10 visible rows; across scans each visible row
        // over the 8 columns.
        int length = down ? GameUtil.GRID_HEIGHT - GameUtil.FIRST_SPAWN_ROW : GameUtil.GRID_WIDTH;
        for (int line = 0; line < (down ? GameUtil.GRID_WIDTH : GameUtil.GRID_HEIGHT - GameUtil.FIRST_SPAWN_ROW); line++) {
            int i = 0;
            while (i < length) {
                int type = down ? matchType(line, GameUtil.FIRST_SPAWN_ROW + i) : matchType(i, GameUtil.FIRST_SPAWN_ROW + line);
                int end = i + 1;
                while (type >= 0 && end < length && (down ? matchType(line, GameUtil.FIRST_SPAWN_ROW + end) : matchType(end, GameUtil.FIRST_SPAWN_ROW + line)) == type) {
                    end++;
                }
                if (type >= 0 && end - i >= 3) {
                    for (int k = i; k < end; k++) {
                        if (down) {
                            scratch[line][GameUtil.FIRST_SPAWN_ROW + k] |= 2;
                        } else {
                            scratch[k][GameUtil.FIRST_SPAWN_ROW + line] |= 1;
                        }
                    }
                    found = true;
                }
                // i jumps past the run, so each cell is visited once per direction; a run of 4
                // marks all four cells.
                i = end;
            }
        }
        return found;
    }

    static boolean hasMatches() {
        // Clears boardDirty and all marks, then marks both directions, so a cell in an L or T
        // carries both bits.
        boardDirty = false;
        if (scratch == null) {
            scratch = new int[GameUtil.GRID_WIDTH][GameUtil.GRID_HEIGHT];
        }
        for (int c = 0; c < GameUtil.GRID_WIDTH; c++) {
            for (int r = 0; r < GameUtil.GRID_HEIGHT; r++) {
                scratch[c][r] = 0;
            }
        }
        boolean found = markRuns(false);
        found |= markRuns(true);
        return found;
    }

    static void flushMarks() {
        GameUtil.clearVisited();
        if (scratch == null) {
            return;
        }
        // Joins marked cells of one colour (typeId) that touch side by side into one group, so an
        // L or T becomes a single group; stamp numbers the groups from 1.
        int[][] group = new int[GameUtil.GRID_WIDTH][GameUtil.GRID_HEIGHT];
        // 80 is 8 x 10, every visible cell, the largest group possible.
        int[] gc = new int[80];
        int[] gr = new int[80];
        int stamp = 0;
        // Scans bottom up, so lower groups resolve first.
        for (int r = GameUtil.GRID_HEIGHT - 1; r >= GameUtil.FIRST_SPAWN_ROW; r--) {
            for (int c = 0; c < GameUtil.GRID_WIDTH; c++) {
                if (scratch[c][r] == 0 || group[c][r] != 0 || board[c][r] == null) {
                    continue;
                }
                stamp++;
                int type = board[c][r].typeId;
                int n = 1;
                gc[0] = c;
                gr[0] = r;
                group[c][r] = stamp;
                // flood fill over marked cells of the same colour
                for (int k = 0; k < n; k++) {
                    for (int d = 0; d < 4; d++) {
                        int nc = gc[k] + (d == 0 ? 1 : d == 1 ? -1 : 0);
                        int nr = gr[k] + (d == 2 ? 1 : d == 3 ? -1 : 0);
                        if (nc < 0 || nc >= GameUtil.GRID_WIDTH || nr < GameUtil.FIRST_SPAWN_ROW || nr >= GameUtil.GRID_HEIGHT) {
                            continue;
                        }
                        if (scratch[nc][nr] == 0 || group[nc][nr] != 0 || board[nc][nr] == null
                                || board[nc][nr].typeId != type) {
                            continue;
                        }
                        group[nc][nr] = stamp;
                        gc[n] = nc;
                        gr[n] = nr;
                        n++;
                    }
                }
                resolveGroup(gc, gr, n, group, stamp, type);
            }
        }
    }

    private static boolean isPlainGem(GameUnit u) {
        return u != null && u.unitKind == 1 && u.value <= 0
                && (u.flags & (0x100 | 0x200 | 0x800 | 0x1000 | 0x2000)) == 0;
    }

    private static void resolveGroup(int[] gc, int[] gr, int n, int[][] group, int stamp, int type) {
        // longest horizontal / vertical run inside the group
        int longestAcross = 0;
        int longestDown = 0;
        for (int k = 0; k < n; k++) {
            int c = gc[k];
            int r = gr[k];
            // A run is measured only from its first cell (no group cell to its left or above), so
            // each run counts once.
            if (c == 0 || group[c - 1][r] != stamp) {
                int end = c;
                while (end < GameUtil.GRID_WIDTH && group[end][r] == stamp) {
                    end++;
                }
                if (end - c > longestAcross) {
                    longestAcross = end - c;
                }
            }
            if (r == GameUtil.FIRST_SPAWN_ROW || group[c][r - 1] != stamp) {
                int end = r;
                while (end < GameUtil.GRID_HEIGHT && group[c][end] == stamp) {
                    end++;
                }
                if (end - r > longestDown) {
                    longestDown = end - r;
                }
            }
        }
        int tpl = 0;
        // Any run of 5 makes 10; runs of 3 or more both ways make 9; a 4 across makes 8; a 4 down
        // makes 7; otherwise no special. A T of 3 across and 3 down makes 9.
        if (longestAcross >= 5 || longestDown >= 5) {
            tpl = 10;
        } else if (longestAcross >= 3 && longestDown >= 3) {
            tpl = 9;
        } else if (longestAcross == 4) {
            tpl = 8;
        } else if (longestDown == 4) {
            tpl = 7;
        }

        // the special goes on a swapped cell, else on the lowest plain gem of the group
        int spot = -1;
        // The special goes to a swapped cell of the group that holds a plain gem, else to the
        // lowest plain gem, leftmost on ties; with no plain gem none is made.
        if (tpl != 0) {
            for (int k = 0; k < n && spot < 0; k++) {
                if (((gc[k] == moveData[GameUtil.SWAP_ITEM1_COL] && gr[k] == moveData[GameUtil.SWAP_ITEM1_ROW]) || (gc[k] == moveData[GameUtil.SWAP_ITEM2_COL] && gr[k] == moveData[GameUtil.SWAP_ITEM2_ROW]))
                        && isPlainGem(board[gc[k]][gr[k]])) {
                    spot = k;
                }
            }
            if (spot < 0) {
                for (int k = 0; k < n; k++) {
                    if (isPlainGem(board[gc[k]][gr[k]])
                            && (spot < 0 || gr[k] > gr[spot] || (gr[k] == gr[spot] && gc[k] < gc[spot]))) {
                        spot = k;
                    }
                }
            }
        }

        // Each group of a cascade raises scoreBonus, which multiplies 60 points per cell up to x8;
        // a 3-cell group as the second group scores 60 * 3 * 2 = 360 before hit points.
        scoreBonus++;
        multiplier++;
        int pts = 60 * n * (scoreBonus < 8 ? scoreBonus : 8);
        int sumX = 0;
        int sumY = 0;
        // Cell centres are summed so the score digits appear at the group's average position.
        for (int k = 0; k < n; k++) {
            int c = gc[k];
            int r = gr[k];
            sumX += boardLeft + c * cellWidth + (cellWidth >> 1);
            sumY += boardTop + (r - GameUtil.FIRST_SPAWN_ROW) * cellHeight + (cellHeight >> 1);
            // The special's own cell is not struck here; it is converted after the loop.
            if (k == spot) {
                continue;
            }
            GameUnit u = board[c][r];
            if (u == null) {
                continue;
            }
            GameUtil.spreadSelection(c, r);
            // Side neighbours with flag 0x10 but not 0x400 are collected once, through visited.
            for (int d = 0; d < 4; d++) {
                int nc = c + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int nr = r + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (nc < 0 || nc >= GameUtil.GRID_WIDTH || nr < GameUtil.FIRST_SPAWN_ROW || nr >= GameUtil.GRID_HEIGHT) {
                    continue;
                }
                GameUnit neighbour = board[nc][nr];
                if (neighbour != null && neighbour.hasFlag(0x10) && !neighbour.hasFlag(0x400) && !visited[nc][nr]) {
                    visited[nc][nr] = true;
                    GameUtil.collectCell(nc, nr);
                }
            }
            pts += GameUtil.hitCounter(c, r, 0);
            // Units of kind 2..4 also spread hits from their cell and fire their effect.
            if (u.unitKind >= 2 && u.unitKind <= 4) {
                GameUtil.spreadFromCell(c, r, spreadStep);
                u.strike();
                GameUtil.activateCell(c, r);
            } else {
                u.strike();
            }
        }
        if (spot >= 0) {
            int c = gc[spot];
            int r = gr[spot];
            pts += GameUtil.hitCounter(c, r, 0);
            convertUnit(board[c][r], tpl);
            spawnEffect(boardLeft + c * cellWidth + (cellWidth >> 1), boardTop + (r - GameUtil.FIRST_SPAWN_ROW) * cellHeight + (cellHeight >> 1),
                    14, 10, 0, 999999, 0, 0);
        }
        score += pts;
        GameUtil.placeDigitSprites(pts, sumX / n, sumY / n, 0, type);
    }

    // Turns a gem into template tpl (7 row, 8 column, 9 bomb, 10 colour bomb), keeping its colour.
    private static void convertUnit(GameUnit u, int tpl) {
        int type = u.typeId;
        // The colour is put back after setState, except for template 10, and phase 4 makes
        // isBoardDirty recheck the board.
        u.setState(tpl);
        u.value = 0;
        u.stage = 1;
        u.effect = null;
        u.marker = null;
        if (tpl != 10) {
            u.typeId = type;
            // Templates 7, 8 and 9 start animation 10, 19 or 28 with the gem's colour.
            u.startAnimation(type, tpl == 7 ? 10 : tpl == 8 ? 19 : 28, true);
        }
        u.phase = 4;
    }

    static void refreshSwap() {
        // On levels that are not timed each swap takes one from comboCount.
        if (!isTimed) {
            comboCount--;
        }
        moveCount++;
        hintTimer = 0;
    }

    // Clears transient play state only; board, progress and roundOver stay for Continue.
    static void resetBoard() {
        selectedX = -1;
        selectedY = -1;
        selectedAction = -1;
        heldIndex = -1;
        aimActive = false;
        for (int i = 0; i < moveData.length; i++) {
            moveData[i] = 0;
        }
        for (int i = 0; i < hintCells.length; i++) {
            hintCells[i] = -1;
        }
        hintTimer = 0;
        clearing = false;
        clearTimer = 0;
        awaitingSwap = false;
        clearEffects();
        GameUtil.clearVisited();
    }

    // Level-start state; called right after prepareBoard().
    static void initRound() {
        roundEnding = false;
        roundPhase = 0;
        endShown = false;
        levelReady = false;
        clearDelay = 1000;
        extraTurns = 0;
        fastMode = false;
        spawning = false;
        effectFlag = false;
        endReason = 0;
        timeUp = false;
        timeWarning = false;
        bonusCounter = 0;
        killCounts = new int[8];
        deferredScore = 0;
        bonusCount = 0;
        bonusTimer = 600;
        scoreBonus = 0;
        multiplier = 0;
        moveBudget = 0;
        blocked = false;
        spellsDone = true;
        stageOne = true;
        stageTwo = true;
        needsSettle = false;
        boardDirty = false;
        awaitingSwap = false;
        matchStreak = 0;
        hasMatch = true;
        hintTimer = 0;
        lockTimer = 1;
        moveCount = 0;
        pendingSlot = -1;
        savedTick = -1L;
        aimActive = false;
        alertDone = false;
        scriptSwap = false;
        // Timed levels start comboCount at 0; the others keep the value set elsewhere.
        if (isTimed) {
            comboCount = 0;
        }
        for (int i = 0; i < hintCells.length; i++) {
            hintCells[i] = -1;
        }
        for (int i = 0; i < moveData.length; i++) {
            moveData[i] = 0;
        }
        GameUnit.playEffect(frames[14]);
        if (targetSprite == null) {
            targetSprite = new Sprite();
            targetSprite.setImage(frames[14]);
            targetSprite.setAnimation(10, -1);
        }
        if (hintSprite == null) {
            hintSprite = new Sprite();
            hintSprite.setImage(frames[14]);
        }
        spawnSlots = new int[6];
        clearEffects();
    }

    static boolean tryPlace(int col, int row, int kind) {
        if (col < 0 || col >= GameUtil.GRID_WIDTH || row < GameUtil.FIRST_SPAWN_ROW || row >= GameUtil.GRID_HEIGHT) {
            return false;
        }
        GameUnit u = board[col][row];
        // Only a resting plain gem (kind 1 with flags 4 and 2, none of 1, 8, 0x100, 0x1000,
        // 0x10000, no value) takes a booster; kind k becomes template k + 5, so kind 2 gives
        // template 7.
        if (u == null || u.unitKind != 1 || !u.hasFlag(4) || !u.hasFlag(2)) {
            return false;
        }
        if (u.hasFlag(1) || u.hasFlag(8) || u.hasFlag(0x100) || u.hasFlag(0x1000) || u.hasFlag(0x10000)) {
            return false;
        }
        if (u.value > 0 || u.phase != 0) {
            return false;
        }
        convertUnit(u, kind + 5);
        return true;
    }

    static boolean hasTile(int col, int row) {
        if (col < 0 || col >= GameUtil.GRID_WIDTH || row < GameUtil.FIRST_SPAWN_ROW || row >= GameUtil.GRID_HEIGHT) {
            return false;
        }
        GameUnit u = board[col][row];
        return u != null && u.hasFlag(8) && u.hasFlag(2);
    }

    static boolean hasMoves() {
        for (int r = GameUtil.FIRST_SPAWN_ROW; r < GameUtil.GRID_HEIGHT; r++) {
            for (int c = 0; c < GameUtil.GRID_WIDTH; c++) {
                // Any visible unit with flag 8 counts as a possible move.
                if (board[c][r] != null && board[c][r].hasFlag(8)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int findUnitAbove(int col, int row) {
        // Returns the first row above with a unit not in phase 1, or -1 when the visible rows
        // above have none.
        for (int r = row - 1; r >= GameUtil.FIRST_SPAWN_ROW; r--) {
            if (board[col][r] != null && board[col][r].phase != 1) {
                return r;
            }
        }
        return -1;
    }

    // Combination table of updateRound's special swap (symmetric in the two kinds).
    private static int comboTypeOf(int a, int b) {
        // Checks run in this order, so the pair (5, 2) gives 6, (2, 3) gives 2, (5, 4) gives 5 and
        // (5, 10) gives 1.
        if (a == 5 && (b == 1 || b == 10 || b == 17) || b == 5 && (a == 1 || a == 10 || a == 17)) {
            return 1;
        }
        if (a == 5 && (b == 2 || b == 3) || b == 5 && (a == 2 || a == 3)) {
            return 6;
        }
        if (a == 4 && (b == 2 || b == 3) || b == 4 && (a == 2 || a == 3)) {
            return 3;
        }
        if ((a == 2 || a == 3) && (b == 2 || b == 3)) {
            return 2;
        }
        if (a == 5 && b == 4 || a == 4 && b == 5) {
            return 5;
        }
        if (a == 4 && b == 4) {
            return 4;
        }
        if (a == 5 && b == 5) {
            return 7;
        }
        return 0;
    }

    // Scripted swap of (fx,fy+10) and (tx,ty+10); true once it has run and the board is at rest.
    static boolean moveUnit(int fx, int fy, int tx, int ty) {
        // The first call swaps and returns false; later calls return true once the swap time is
        // used up and every unit has settled, clearing scriptSwap for the next scripted move.
        if (!scriptSwap) {
            int fromRow = fy + GameUtil.FIRST_SPAWN_ROW;
            int toRow = ty + GameUtil.FIRST_SPAWN_ROW;
            GameUnit previous = board[fx][fromRow];
            board[fx][fromRow] = board[tx][toRow];
            board[tx][toRow] = previous;
            comboTimer = 0;
            // The pieces are recorded at their new cells, so resolveGroup can put a special on
            // them.
            moveData[GameUtil.SWAP_ITEM1_COL] = tx;
            moveData[GameUtil.SWAP_ITEM1_ROW] = toRow;
            moveData[GameUtil.SWAP_ITEM2_COL] = fx;
            moveData[GameUtil.SWAP_ITEM2_ROW] = fromRow;
            moveData[GameUtil.SWAP_TIME_LEFT] = swapDuration;
            moveData[GameUtil.SWAP_COMBO_TYPE] = 0;
            if (board[tx][toRow] != null && board[fx][fromRow] != null) {
                board[tx][toRow].phase = 6;
                board[fx][fromRow].phase = 6;
                // A combo is looked up only when both units have flag 8 or either is kind 5.
                if (board[tx][toRow].hasFlag(8) && board[fx][fromRow].hasFlag(8)
                        || board[tx][toRow].unitKind == 5 || board[fx][fromRow].unitKind == 5) {
                    moveData[GameUtil.SWAP_COMBO_TYPE] = comboTypeOf(board[tx][toRow].unitKind, board[fx][fromRow].unitKind);
                }
            }
            refreshSwap();
            spellsDone = false;
            stageOne = false;
            stageTwo = false;
            scriptSwap = true;
            return false;
        }
        if (moveData[GameUtil.SWAP_TIME_LEFT] <= 0 && GameUtil.allSettled()) {
            scriptSwap = false;
            return true;
        }
        return false;
    }

    // ===================================================================================
    // Delayed hits
    // ===================================================================================

    static boolean[][] visited = new boolean[8][20];
    static int effectSpacing = 40;
    static int stepDelay = 30;

    // flash has no visible role
    static void hitCell(int col, int row, boolean flash, int delayMs) {
        if (col < 0 || col >= GameUtil.GRID_WIDTH || row < GameUtil.FIRST_SPAWN_ROW || row >= GameUtil.GRID_HEIGHT) {
            return;
        }
        // Each cell takes one hit per pass; its points are added even when it holds no unit that
        // can be hit.
        if (visited[col][row]) {
            return;
        }
        visited[col][row] = true;
        score += GameUtil.hitCounter(col, row, delayMs > 0 ? delayMs : 0);
        GameUnit u = board[col][row];
        // only 0x20 units (the hammer's targets) take hits: exits, spawners, holes, ingredients do not
        if (u == null || u.hasFlag(0x8000) || !u.hasFlag(0x20)) {
            return;
        }
        int phase = u.phase;
        // Units already busy (phases -1, 2, 3, 6, 7, 10, 11) are not hit again.
        if (phase == -1 || phase == 2 || phase == 3 || phase == 6 || phase == 7 || phase == 10 || phase == 11) {
            return;
        }
        // Phase 2 starts after delayMs; coloured units also get extraA 60.
        u.phase = 2;
        u.timeout = delayMs > 0 ? delayMs : 0;
        u.extraA = u.typeId >= 0 ? 60 : 0;
    }

    static void hitCell(int col, int row, boolean flash, int delayMs, boolean unused) {
        hitCell(col, row, flash, delayMs);
    }

    // ===================================================================================
    // Effect pool
    // ===================================================================================

    static int[] effectQueue = new int[80];
    static boolean boardActive = false;

    // 48 slots; fxState 0 free, 1 waiting for its delay, 2 running
    private static Sprite[] fxSprite = new Sprite[48];
    private static int[] fxState = new int[48];
    private static int[] fxAnim = new int[48];
    private static int[] fxDelay = new int[48];
    private static int[] fxLife = new int[48];
    private static int[] fxLayer = new int[48];
    private static int[] fxSound = new int[48];
    private static int[] fxFromX = new int[48];
    private static int[] fxFromY = new int[48];
    private static int[] fxToX = new int[48];
    private static int[] fxToY = new int[48];
    private static int[] fxFlyMs = new int[48];
    private static int[] fxFlyTime = new int[48];

    private static int startEffect(int x, int y, int code, int anim, int palette, int lifeMs, int delayMs,
            int layer, int soundId) {
        // Codes of 65535 and 4095 or more are offset back to a set index, so 4110 (addMarker) uses
        // set 15; the slot is returned, or -1 when the set is missing or all 48 slots are busy.
        int sheet = code >= 65535 ? code - 65535 : code >= 4095 ? code - 4095 : code;
        if (frames == null || sheet < 0 || sheet >= frames.length || frames[sheet] == null) {
            return -1;
        }
        for (int i = 0; i < fxState.length; i++) {
            if (fxState[i] == 0) {
                Sprite s = new Sprite();
                s.setImage(frames[sheet]);
                s.depth = palette;
                s.x = x;
                s.y = y;
                fxSprite[i] = s;
                fxState[i] = 1;
                fxAnim[i] = anim;
                fxDelay[i] = delayMs;
                fxLife[i] = lifeMs;
                fxLayer[i] = layer;
                fxSound[i] = soundId;
                fxFlyMs[i] = 0;
                fxFlyTime[i] = 0;
                return i;
            }
        }
        return -1;
    }

    static void spawnEffect(int x, int y, int code, int anim, int palette, int lifeMs, int reserved, int delayMs) {
        startEffect(x, y, code, anim, palette, lifeMs, delayMs, 0, -1);
    }

    static void spawnEffect(int x, int y, int code, int anim, int palette, int lifeMs, int reserved, int delayMs,
            int layer) {
        startEffect(x, y, code, anim, palette, lifeMs, delayMs, layer, -1);
    }

    static void spawnEffect(int x, int y, int code, int anim, int palette, int lifeMs, int reserved, int delayMs,
            int layer, int soundId) {
        startEffect(x, y, code, anim, palette, lifeMs, delayMs, layer, soundId);
    }

    static void spawnParticles(int x, int y, int destX, int destY, int lifeMs, int code, int anim, int palette,
            int count, int layer, int staggerMs) {
        // Starts count effects at one point, each staggerMs after the previous, all flying to the
        // destination in 700 ms; stops as soon as the pool is full.
        for (int i = 0; i < count; i++) {
            int slot = startEffect(x, y, code, anim, palette, lifeMs, i * staggerMs, layer, -1);
            if (slot < 0) {
                return;
            }
            fxFromX[slot] = x;
            fxFromY[slot] = y;
            fxToX[slot] = destX;
            fxToY[slot] = destY;
            fxFlyMs[slot] = 700;
        }
    }

    static void addMarker(int x, int y, int delayMs) {
        spawnEffect(x, y, 4110, 0, 0, 999999, 0, delayMs);
    }

    static void clearEffects() {
        for (int i = 0; i < fxState.length; i++) {
            fxState[i] = 0;
            fxSprite[i] = null;
        }
        if (digitTimers != null) {
            for (int i = 0; i < digitTimers.length; i++) {
                digitTimers[i] = 0;
            }
        }
        // a sprite that never played draws nothing
        if (digitSprites != null) {
            for (int i = 0; i < digitSprites.length; i++) {
                if (digitSprites[i] != null) {
                    digitSprites[i] = new Sprite();
                    digitSprites[i].setImage(imageData[11]);
                }
            }
        }
    }

    static void updateEffects() {
        for (int i = 0; i < fxState.length; i++) {
            if (fxState[i] == 0) {
                continue;
            }
            Sprite s = fxSprite[i];
            if (fxState[i] == 1) {
                // Waiting effects count down their delay; the one that starts also plays its sound
                // once.
                fxDelay[i] -= frameDelta;
                if (fxDelay[i] > 0) {
                    continue;
                }
                // a flying effect loops until it arrives
                s.setAnimation(fxAnim[i], fxFlyMs[i] > 0 ? -1 : 1);
                if (fxSound[i] >= 0) {
                    playSound(fxSound[i]);
                }
                fxState[i] = 2;
                continue;
            }
            boolean arrived = false;
            // Progress runs 0..65535 over the flight: 350 ms of 700 gives 32767, halfway.
            if (fxFlyMs[i] > 0) {
                fxFlyTime[i] += frameDelta;
                int progress = 65535;
                if (fxFlyTime[i] < fxFlyMs[i]) {
                    progress = fxFlyTime[i] * 65535 / fxFlyMs[i];
                } else {
                    arrived = true;
                }
                s.x = interpolate(fxFromX[i], fxToX[i], progress);
                s.y = interpolate(fxFromY[i], fxToY[i], progress);
            }
            s.update(frameDelta);
            fxLife[i] -= frameDelta;
            // An effect is freed on arrival, when its animation finishes, or when its life runs
            // out.
            if (arrived || s.isFinished() || fxLife[i] <= 0) {
                fxState[i] = 0;
                fxSprite[i] = null;
            }
        }
    }

    // layer 0 = board pass, >= 1 = top pass
    // The booster of each lane (its sprite, placed by updateSideSlots) and the charges left.
    static void drawLanes() {
        for (int s = 0; s < 4; s++) {
            if (lanes[s] >= 0) {
                slotSprites[s].draw();
                // In the tutorial with an active offer the counts come from altItemCounts.
                int charges = tutorialMode && activeOffer != -1 ? altItemCounts[lanes[s]] : itemCounts[lanes[s]];
                // Lane s takes its text position from element 84 + 10s of layer 19: 84, 94, 104,
                // 114.
                drawText("" + charges, readField(19, 84 + s * 10, 2), readField(19, 84 + s * 10, 3), 54, 26, 0, 2, -1, false);
            }
        }
    }

    static void drawEffects(int layer) {
        for (int i = 0; i < fxState.length; i++) {
            // Layer 0 draws the board pass and any other layer the top pass.
            if (fxState[i] == 2 && (fxLayer[i] > 0) == (layer > 0)) {
                fxSprite[i].draw();
            }
        }
    }

    // ===================================================================================
    // Goals, counters, scoring, round rules
    // ===================================================================================

    // 3 x {type, target, progress}; type -1 = unused
    static int[] goals = { -1, 0, 0, -1, 0, 0, -1, 0, 0 };
    static int[] counters = new int[9];
    static int bonusCounter = 0;
    static int[] killCounts = new int[8];
    static int[] tierIndex = { 0, 1, 2 };
    static int score = 0;
    static int deferredScore = 0;
    static boolean endless = false;
    static boolean roundEnding = false;
    static int roundPhase = 0;
    static boolean levelReady = false;
    static boolean endShown = false;
    static int clearDelay = 1000;
    static int extraTurns = 0;
    static boolean fastMode = false;
    static boolean spawning = false;
    static boolean effectFlag = false;
    static int endReason = 0;
    static boolean timeUp = false;
    static boolean timeWarning = false;
    static int comboCount = 0;
    static boolean isTimed = false;
    static int roundTimer = 0;
    static int bonusCount = 0;
    static int bonusTimer = 600;
    static int alertLevel = 0;
    static boolean alertOn = false;
    static boolean gameOver = false;
    static int moveCount = 0;
    static boolean roundOver = false;

    // Value-gem payout: extra moves, or seconds on a timed level.
    static void addScore(int value, boolean unused, int delayMs) {
        if (value <= 0) {
            return;
        }
        // A value of 2 adds 2000 ms on a timed level, otherwise 2 to bonusCount.
        if (isTimed) {
            roundTimer += value * 1000;
        } else {
            bonusCount += value;
        }
    }

    // ===================================================================================
    // In-game boosters and lanes
    // ===================================================================================

    static int[] lanes = { -1, -1, -1, -1 };
    static boolean[] laneEnabled = new boolean[4];
    static int selectedAction = -1;
    static int heldIndex = -1;
    static boolean aimActive = false;
    static int stockIndex = 0;
    static int[] excludedLanes = new int[0];
    static int[] requiredLevel = new int[15];
    static int cursorState = 0;
    static int cursorTicks = 0;
    static int pendingCost = 0;
    static int pendingSpawns = 0;
    static int pendingCount = 0;
    static long savedTick = -1L;
    static int slideDirection = 1;
    static int slideOffset = 0;
    static int slideSpeed = 0;
    static int slideDistance = 120;
    static boolean[] slotFlipped = new boolean[4];
    static int pendingSlot = -1;
    static int rowBombs = 0;
    static int colBombs = 0;
    static int bigBombs = 0;
    static int nukeCount = 0;
    static int chargeDelay = 200;
    // (x, y) pairs of booster target cells
    static int[] spawnSlots = new int[6];

    static long currentTick() {
        return System.currentTimeMillis();
    }

    // ===================================================================================
    // Hints and shuffle
    // ===================================================================================

    static int[] hintCells = { -1, -1, -1, -1, -1, -1 };
    static int hintTimer = 0;
    static boolean hintShown = false;
    static int hintDelay = 0;
    static int matchStreak = 0;
    static boolean hasMatch = true;
    static int clearTimer = 0;
    static boolean clearing = false;
    static boolean awaitingSwap = false;
    static int lockTimer = 1;

    // ===================================================================================
    // Floating digits
    // ===================================================================================

    static Sprite[] digitSprites;
    static int[] digitTimers;
    static int[] digitBuffer = new int[5];
    // imageData[11] = digit font (frames[54])
    static Frame[] imageData = new Frame[12];

    // ===================================================================================
    // Units: colours, physics, entity lists
    // ===================================================================================

    static int springAccel = 3000;
    static int minSpeed = 60;
    static int bounceDamping = 3;
    // GameUnit.cycleTicks reads it in its static initialiser
    static int delayUnit = 60;
    static GameUnit[] entities = new GameUnit[0];
    static GameUnit[] spriteEntities = new GameUnit[0];
    static GameUnit[] effects = new GameUnit[0];
    static GameUnit[] panels = new GameUnit[0];
    static int[] entityIds = new int[0];
    static int[] spriteIds = new int[0];
    static int[] effectIds = new int[0];
    static int[] panelIds = new int[0];

    // Next colour of the level's pre-rolled sequence.
    static int nextTypeId() {
        // Without a pre-rolled sequence the random generator is used; otherwise the sequence is
        // walked cyclically, skipping values of typeCount or more, so with typeCount 5 a byte 6 is
        // skipped.
        if (randomBytes == null) {
            return randomInt(0, typeCount);
        }
        int type;
        do {
            type = randomBytes[randomIndex];
            randomIndex = (randomIndex + 1) % randomBytes.length;
        } while (type >= typeCount);
        return type;
    }

    static int nextPieceType(int exclude) {
        int type = nextTypeId();
        // Up to 20 redraws try to avoid exclude; after that the excluded colour is returned
        // anyway.
        if (exclude < 0 || typeCount < 2) {
            return type;
        }
        for (int i = 0; type == exclude && i < 20; i++) {
            type = nextTypeId();
        }
        return type;
    }

    static int randomValue(int n) {
        // Uniform in 1..n.
        return 1 + randomInt(0, n);
    }

    static boolean needsRefresh() {
        return true;
    }

    // a mystery piece transformed: recheck matches
    static void refresh() {
        boardDirty = true;
    }

    // ===================================================================================
    // Random numbers and math
    // ===================================================================================

    static Random random = new Random();
    static byte[] randomBytes;
    static int randomIndex = 0;

    static void setSeed(long seed) {
        random.setSeed(seed);
    }

    // uniform in [lo, hiExcl)
    static int randomInt(int lo, int hiExcl) {
        if (hiExcl <= lo) {
            return lo;
        }
        // The unsigned shift makes nextInt non-negative before the modulus; randomInt(2, 5) gives
        // 2, 3 or 4.
        return lo + (random.nextInt() >>> 1) % (hiExcl - lo);
    }

    // n distinct values from 0..max(n,3)-1
    static int[] pickRandom(Random r, int n) {
        // Shuffles 0..size-1 by swapping from the end and keeps the first n; n = 2 picks two
        // different values from 0..2.
        int size = n < 3 ? 3 : n;
        int[] pool = new int[size];
        for (int i = 0; i < size; i++) {
            pool[i] = i;
        }
        for (int i = size - 1; i > 0; i--) {
            int j = (r.nextInt() >>> 1) % (i + 1);
            int t = pool[i];
            pool[i] = pool[j];
            pool[j] = t;
        }
        int[] out = new int[n > 0 ? n : 0];
        for (int i = 0; i < out.length; i++) {
            out[i] = pool[i];
        }
        return out;
    }

    // t in 0..65535
    static int interpolate(int a, int b, int t) {
        // Long arithmetic avoids overflow; interpolate(0, 100, 32768) gives 50.
        return a + (int) (((long) (b - a) * t) >> 16);
    }

    static int scaleFixed(int a, int t) {
        return (int) (((long) a * t) >> 16);
    }

    static int clampScore(int v) {
        return v < 0 ? 0 : v > 999999 ? 999999 : v;
    }

    static int power(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    // ===================================================================================
    // Board members with no further role
    // ===================================================================================

    static int comboIndex = -1;
    static boolean pendingFlash = false;
    static boolean pendingSave = false;
    static int comboTimer = 0;
    static boolean boardLocked = false;
    static boolean boardPaused = false;
    static int spawnCount = 0;
    static int spawnDelay = 2500;
    static int spawnInterval = 2000;
    static int spawnTimer = 0;

    // ===================================================================================
    // Map cells, booster counts, star tiers, alert flag
    // ===================================================================================

    // Per-level map cells and size (filled by loadMaps)
    static short[][] mapCells;
    static byte[] mapWidths;
    static byte[] mapHeights;
    // Booster counts and the active offer (shop and save)
    static int[] itemCounts = new int[15];
    static int[] altItemCounts = new int[15];
    static int activeOffer = -1;
    // Star scores and stars reached
    static int goldTier1 = 0;
    static int goldTier2 = 0;
    static int goldTier3 = 0;
    static int levelTier = 0;
    // alertDone = shouldAlert has answered true since initRound
    static boolean alertDone = false;

    static boolean shouldAlert() {
        // Answers true once per round; initRound clears alertDone.
        if (alertDone) {
            return false;
        }
        alertDone = true;
        return true;
    }

    // ===================================================================================
    // World / level index and the level cursor
    // ===================================================================================

    static int[] slotTable;
    static boolean slotsReady;
    static int levelCount;
    static int stageIndex;
    static int stageOffset;
    static int level;
    static int entryIndex;
    /**
     * One past the highest open level: regular levels below it can start, and loadHeader clamps it
     * to 1..137.
     */
    static int cursorIndex = 1;
    static int prevCursorIndex = -1;
    static int unlockedStages;
    static int unlockedSlots;
    static int roundsPlayed;
    static int roundCount;
    static int lastRound;
    static boolean bonusStage;
    static boolean unlockGateEnabled;
    static int unlockStage;
    static int nextLevel = -1;
    static boolean isFinal = true;
    static int currentStage = 0;
    static int stageCount = 1;
    static boolean hasLevelFlag;
    static boolean statsDisabled = false;
    static int[] typeTable = new int[138];
    static int typeWeightValue;
    static int[] cellCounts;
    static boolean levelHasCells;
    static boolean lostFlag;
    static int lastLevel;

    static void initLevelTables() {
        GameUtil.loadSlotTable();
        // The first level index of world 7, so the number of levels in worlds 0..6.
        levelCount = GameUtil.firstIndexOf(7);
        int total = 0;
        for (int g = 0; g < 7; g++) {
            total += slotTable[(g << 1) + 1];
        }
        scoreThresholds = new int[total];
        rankFlags = new int[total];
        // Bonus ordinal of slot k of world g = bonus slots of the worlds before g, plus k.
        int base = 0;
        // Thresholds come from fields 16, 20, 24... of record 0 of the world's table 53 + g; if
        // world 0 has 2 bonus slots, world 1's first slot has ordinal 2.
        for (int g = 0; g < 7; g++) {
            int bonusSlots = slotTable[(g << 1) + 1];
            for (int k = 0; k < bonusSlots; k++) {
                scoreThresholds[base + k] = readField(53 + g, 0, 16 + (k << 2));
            }
            base += bonusSlots;
        }
        // unitTypes[id] is the row 35..54 of table 47 whose field 6 equals id, 35 when none does.
        for (int id = 0; id < unitTypes.length; id++) {
            unitTypes[id] = 35;
            for (int r = 35; r < 55; r++) {
                if (readField(47, r, 6) == id) {
                    unitTypes[id] = r;
                    break;
                }
            }
        }
        slotsReady = true;
    }

    static void prepareStage() {
        level = GameUtil.firstIndexOf(stageIndex) + stageOffset;
        lastLevel = level;
        rank = 0;
    }

    // Level-start guard, checked after updateProgress(); prepareStage();
    // A bonus slot opens by stars once the map shows it (its key level reached), not by the cursor.
    static boolean canStartLevel() {
        if (!GameUtil.exceedsFirstCount(level)) {
            return level < cursorIndex;
        }
        return bonusPoints >= scoreThresholds[GameUtil.rankOf(level)];
    }

    static void updateProgress() {
        // Runs only when cursorIndex moved since last seen; reaching the first level of a world
        // after world 0 arms the unlock gate with its stage and play clock reset.
        if (cursorIndex != lastSeen) {
            GameUtil.advanceCursor();
            int cursorLevel = cursorIndex - 1;
            if (GameUtil.isGroupStart(cursorLevel) && GameUtil.groupOf(cursorLevel) > 0) {
                unlockGateEnabled = true;
                unlockStage = 0;
                playTime = 0L;
            }
            iconHintPending = true;
            // animTime 1 starts the 1300 ms map animation run by updateMapTimers.
            animTime = 1;
            lastSeen = cursorIndex;
        }
    }

    static void advanceUnlockStage() {
        // Caps at stage 3.
        if (unlockStage < 3) {
            unlockStage++;
        }
    }

    static void loadType(int t) {
    }

    static int typeWeight(int t) {
        return t;
    }

    static void clearLevel() {
        resetBoard();
        needSave = false;
    }

    // Splits s at sep; with ' ' any run of spaces or tabs separates and empty fields are dropped.
    static String[] splitTokens(String s, char sep) {
        Vector fields = new Vector();
        int start = 0;
        int len = s.length();
        // i runs to len so the last field is cut too: "a||b" with '|' gives a, empty, b, while "a
        // b" with ' ' gives a and b.
        for (int i = 0; i <= len; i++) {
            boolean cut = i == len;
            if (!cut) {
                char c = s.charAt(i);
                cut = sep == ' ' ? (c == ' ' || c == '\t') : c == sep;
            }
            if (cut) {
                String field = s.substring(start, i);
                if (sep != ' ' || field.length() > 0) {
                    fields.addElement(field);
                }
                start = i + 1;
            }
        }
        String[] out = new String[fields.size()];
        fields.copyInto(out);
        return out;
    }

    // ===================================================================================
    // World map
    // ===================================================================================

    static int pageMode;
    static int focusIndex = -1;
    static int hoverIndex = -1;
    static int selectionTimer;
    static int[] scoreThresholds;
    static int[] rankFlags;
    static boolean unlockPending;
    static boolean unlockRequested;
    static boolean iconHintPending;
    static boolean labelHintPending;
    static int currentGroup;

    // Map entry block (on entering state 18).
    static void enterMap() {
        updateProgress();
        int sum = 0;
        // bonusPoints is recomputed as the sum of best stars over all 138 levels.
        for (int i = 0; i < 138; i++) {
            sum += bestStars[i];
        }
        bonusPoints = sum;
        currentGroup = GameUtil.groupOf(cursorIndex - 1);
        // Page is the level's offset in its world divided by 6, at most 2; offset 13 opens page 2.
        pageMode = Math.min(2, GameUtil.offsetInGroup(cursorIndex - 1) / 6);
        focusIndex = -1;
        hoverIndex = -1;
        selectionTimer = 0;
        hasNewWorld = false;
    }

    // Map timers, every frame in state 18 after handleSelection().
    static void updateMapTimers() {
        // Grows by 64 per ms up to 65535, reaching the top in about one second.
        selectionTimer = Math.min(65535, selectionTimer + frameDelta * 64);
        if (animTime > 0) {
            // animTime runs from 1 to 1300 ms, then stops at 0.
            animTime = animTime + frameDelta < 1300 ? animTime + frameDelta : 0;
        }
    }

    // ===================================================================================
    // World unlock
    // ===================================================================================

    static boolean hasNewWorld;
    static boolean worldOpen;
    static int activeWorld;
    static long playTime;

    // ===================================================================================
    // Lives and coins
    // ===================================================================================

    static int lives = 5;
    static int maxLives = 5;
    static long lastTime;
    static int scrollPos;
    static int scrollMax = 99999;
    static boolean fastMessages = false;
    static int bonusPoints;
    static int spendable;
    static int[] unitCosts = new int[15];

    // 30-minute refill; lives above maxLives (bought, up to 8) are left alone.
    static void tickTimer() {
        if (lives < maxLives) {
            // Example: 65 minutes after lastTime with 3 of 5 lives gives 2 refills and 5 lives,
            // and lastTime moves on 60 minutes, keeping the 5 minutes left over.
            long refills = (System.currentTimeMillis() - lastTime) / 1800000L;
            if (refills > 0) {
                lives = (int) Math.min((long) maxLives, lives + refills);
                lastTime += refills * 1800000L;
            }
        }
    }

    static int clampPos(int v) {
        return v < 0 ? 0 : (v > scrollMax ? scrollMax : v);
    }

    // ===================================================================================
    // Stars and records
    // ===================================================================================

    static int[] bestStars = new int[138];
    static int[] bestBonus = new int[138];
    static int[] bestScores = new int[138];

    static boolean hasCompleted(int i) {
        return bestStars[i] > 0;
    }

    // ===================================================================================
    // Level popup and booster inventory
    // ===================================================================================

    static int[] unitTypes = new int[15];
    static int[] unitAux;
    static int hoverSlot = -1;
    static boolean canUseSlots;
    static int lastSlot = -1;
    static int lastUsedA = -1;
    static int lastUsedB = -1;
    static int lastUsedC = -1;
    static int lastUsedSlot = -1;

    static int slotTypeOf(int id) {
        return readField(47, unitTypes[id], 10);
    }

    static boolean isSlotFull(int type) {
        // Full only when every booster of that type holds 99; a type without boosters counts as
        // full.
        for (int id = 0; id < itemCounts.length; id++) {
            if (slotTypeOf(id) == type && itemCounts[id] < 99) {
                return false;
            }
        }
        return true;
    }

    static void showSlotFull(int type) {
        TileScreen.currentRow = -1;
    }

    // The shop state (22) applies pendingTab with setCurrentTab on entry.
    static void openSlotShop(int type) {
        pendingTab = type;
        setNextState(22);
    }

    static void showSlotFullMessage() {
        showDialog(0, true, true, true, -1, null, getText(572));
    }

    // ===================================================================================
    // Save: record store "RMSHeader", record 1, 1363 bytes
    // ===================================================================================

    static byte[] headerBytes;
    static boolean canSave = true;
    static boolean needSave;
    static byte[] extraData = new byte[39];
    static boolean tutorialDone;
    static boolean debugMode;
    static int difficulty;
    static int speed;
    static boolean hintsSeen;
    static int bestScore;
    static boolean ready;
    static int lastSeen;
    static int counter;
    static int cutscene;
    static long lastTile;
    static byte[] paletteBytes = new byte[256];
    static int rankA;
    static int rankB;
    static boolean autoSave;
    static int xpA;
    static int xpB;
    static boolean tipsOn;
    static boolean tipsShown;
    static int bestA;
    static int bestB;
    static int bestC;
    static boolean fullscreen;
    static boolean vibrate;
    static boolean reverse;
    static boolean hasTimer;
    static int mark;
    static int markStep;
    static long nextTick;
    static Object pending;
    static boolean initDone;
    static int[] counterBackup;
    static boolean countersDirty;

    static byte[] loadRecord(String name, String unused) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // Opens without creating; a missing store or record reads as null, and the store is
            // closed even after a failure.
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
        } catch (Exception e) {
            data = null;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return data;
    }

    static void saveRecord(String name, byte[] data) throws Exception {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // Record 1 is overwritten, or added when the store is empty; canSave records the
            // outcome and a failure is rethrown.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            canSave = true;
        } catch (Exception e) {
            canSave = false;
            throw e;
        } finally {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
    }

    static void writeValue(byte[] b, int off, byte v) {
        b[off] = v;
    }

    static void writeValue(byte[] b, int off, short v) {
        // Big-endian, high byte first, like the readers below.
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void writeValue(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    static void writeValue(byte[] b, int off, long v) {
        // A long is stored as two big-endian ints, high half first.
        writeValue(b, off, (int) (v >> 32));
        writeValue(b, off + 4, (int) v);
    }

    static int readInt(byte[] b, int off) {
        // The first byte keeps its sign, so the int's sign comes out right.
        return (b[off] << 24) | ((b[off + 1] & 255) << 16) | ((b[off + 2] & 255) << 8) | (b[off + 3] & 255);
    }

    static short readWord(byte[] b, int off) {
        return (short) ((b[off] << 8) | (b[off + 1] & 255));
    }

    static long readLong(byte[] b, int off) {
        // The low half is masked so it is not sign-extended into the high half.
        return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
    }

    static void copyBytes(byte[] src, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, 0, dst, dstOff, len);
    }

    static void prepareSave() {
    }

    static void flushLog() {
    }

    static void loadHeader() {
        headerBytes = loadRecord("RMSHeader", "");
        // A header of any size other than 1363 bytes, or with a different version in bytes 0..3,
        // is discarded and the game state reset.
        if (headerBytes == null || headerBytes.length != 1363 || readInt(headerBytes, 0) != GameUtil.parseAppVersion()) {
            bonusPoints = 0;
            spendable = 0;
            GameUtil.resetGameState();
            lastSeen = cursorIndex;
            return;
        }
        if (bestStars == null) {
            bestStars = new int[138];
        }
        if (bestBonus == null) {
            bestBonus = new int[138];
        }
        if (bestScores == null) {
            bestScores = new int[138];
        }
        if (itemCounts == null) {
            itemCounts = new int[15];
        }
        if (altItemCounts == null) {
            altItemCounts = new int[15];
        }
        byte[] h = headerBytes;
        curMode = h[4];
        soundEnabled = (h[5] & 1) != 0;
        musicEnabled = (h[5] & 2) != 0;
        tutorialDone = h[6] != 0;
        debugMode = h[7] != 0;
        difficulty = h[8];
        speed = h[9];
        // Byte 11 (musicPlaying) is not read back: it is the live state of the music channel.
        hintsSeen = h[10] != 0;
        cursorIndex = readInt(h, 12);
        // Stars at bytes 16..153 and bonus at 154..291, one signed byte per level.
        for (int i = 0; i < 138; i++) {
            bestStars[i] = h[16 + i];
            bestBonus[i] = h[154 + i];
        }
        bonusPoints = readWord(h, 292);
        spendable = readWord(h, 294);
        GameUtil.readIntArray(bestScores, 138, h, 304);
        lastTile = readLong(h, 856);
        System.arraycopy(h, 864, paletteBytes, 0, 256);
        bestScore = readInt(h, 1120);
        ready = h[1124] != 0;
        lastTime = readLong(h, 1125);
        lives = readInt(h, 1133);
        maxLives = readInt(h, 1141);
        lastSeen = readInt(h, 1157);
        counter = readInt(h, 1161);
        GameUtil.readIntArray(itemCounts, 15, h, 1169);
        System.arraycopy(h, 1229, extraData, 0, 39);
        soundVolume = readInt(h, 1268);
        cutscene = readInt(h, 1276);
        hasTimer = (h[1280] & 1) != 0;
        reverse = (h[1280] & 2) != 0;
        lastLevel = readInt(h, 1281);
        unlockGateEnabled = h[1285] != 0;
        unlockStage = readInt(h, 1289);
        playTime = readLong(h, 1293);
        rankA = h[1303];
        rankB = h[1304];
        autoSave = h[1306] != 0;
        xpA = readInt(h, 1327);
        xpB = readInt(h, 1331);
        tipsOn = h[1335] != 0;
        tipsShown = h[1336] != 0;
        roundTimer = readInt(h, 1337);
        scrollPos = readInt(h, 1345);
        bestA = readInt(h, 1349);
        bestB = readInt(h, 1353);
        bestC = readInt(h, 1357);
        fullscreen = h[1361] != 0;
        vibrate = h[1362] != 0;
        // A cursor outside 1..137 is clamped and a maxLives of 0 or less becomes 5.
        if (cursorIndex < 1) {
            cursorIndex = 1;
        } else if (cursorIndex > 137) {
            cursorIndex = 137;
        }
        if (maxLives <= 0) {
            maxLives = 5;
        }
        // Bonus levels get rankFlags 1 when they have any stars, else 0.
        for (int i = 0; i < 138; i++) {
            if (GameUtil.exceedsFirstCount(i)) {
                rankFlags[GameUtil.rankOf(i)] = bestStars[i] > 0 ? 1 : 0;
            }
        }
    }

    // ===================================================================================
    // Shop: catalogue, products, purchase flow, codes, trial
    // ===================================================================================

    static boolean iapEnabled;
    static boolean iapChecked;
    static String[][] shopRows;
    static String[][] productRows;
    static String[][] catalog;
    static boolean purchaseStarted;
    static int subState;
    static String purchasedId = "";
    static int playMode;
    static int selectedItem;
    static int rank;
    static int tokens;
    static int premiumUnlocked;
    static boolean inShop;
    static boolean leaveShop;
    static boolean itemActivated;
    static boolean reloadPending;
    static int savedTab0 = 0;
    static int savedTab1 = 0;
    static int[] selectionBuffer = new int[8];
    static int selectionCount;
    static boolean trialVersion = false;
    static int freePlays = 0;

    static boolean checkIapSupport() {
        return Billing.isSupported();
    }

    // /catalog.txt: type|name|value|quantity|description|detail|label
    static void loadCatalog() {
        String[] lines = readLines("/catalog.txt");
        catalog = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            // Splits on '|' keeping empty fields; every row gets exactly 7 trimmed fields, the
            // missing ones empty.
            String[] f = splitTokens(lines[i], '|');
            catalog[i] = new String[7];
            for (int k = 0; k < 7; k++) {
                catalog[i][k] = k < f.length ? f[k].trim() : "";
            }
        }
    }

    // The i-th line of type t; for a product code (one line) the only line, whatever i is.
    static String[] catalogLine(int i, String type) {
        if (catalog == null) {
            // The catalogue is loaded on first use.
            loadCatalog();
        }
        String[] first = null;
        int n = 0;
        for (int k = 0; k < catalog.length; k++) {
            if (catalog[k][0].equals(type)) {
                if (n == i) {
                    return catalog[k];
                }
                if (first == null) {
                    first = catalog[k];
                }
                n++;
            }
        }
        return n == 1 ? first : null;
    }

    static int countItems(String type) {
        if (catalog == null) {
            loadCatalog();
        }
        int n = 0;
        for (int k = 0; k < catalog.length; k++) {
            if (catalog[k][0].equals(type)) {
                n++;
            }
        }
        return n;
    }

    static String itemName(int i, String type) {
        String[] l = catalogLine(i, type);
        return l == null ? "" : l[1];
    }

    static int itemValue(int i, String type) {
        String[] l = catalogLine(i, type);
        return l == null ? 0 : parseNumber(l[2]);
    }

    static int itemQuantity(int i, String type) {
        String[] l = catalogLine(i, type);
        return l == null ? 0 : parseNumber(l[3]);
    }

    static String itemDetail(int i, String type) {
        String[] l = catalogLine(i, type);
        return l == null ? "" : l[5];
    }

    static String itemLabel(int i) {
        String[] l = catalogLine(i, ProductIds.codes[i]);
        return l == null ? "" : l[6];
    }

    static String loadItemText(int i, String code, String dflt, int field) {
        String[] l = catalogLine(i, code);
        if (l == null || field < 0 || field >= l.length || l[field].length() == 0) {
            return dflt;
        }
        return l[field];
    }

    static int parseNumber(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    static int getItemId(int row) {
        return readField(47, row, 1);
    }

    // Coin-priced: the item's shop row (1..33) has a coin price.
    static boolean isConsumable(int id) {
        // The first shop row among 1..33 with that id decides; an id not found is not coin-priced.
        for (int r = 1; r <= 33; r++) {
            if (readField(47, r, 1) == id) {
                return readField(47, r, 14) > 0;
            }
        }
        return false;
    }

    static int getItemAmount(int id) {
        int slot = GameUtil.findItemSlot(id);
        return slot < 0 ? 0 : itemCounts[slot];
    }

    static boolean isCoinPackRow(int r) {
        // A coin pack row has field 10 = 3, field 13 = 1 and field 16 = 1.
        return readField(47, r, 10) == 3 && readField(47, r, 13) == 1 && readField(47, r, 16) == 1;
    }

    static int getTotalItems() {
        int n = 0;
        for (int r = 1; r <= 32; r++) {
            if (isCoinPackRow(r)) {
                n++;
            }
        }
        return n;
    }

    static int countUnlocked(int need) {
        int n = 0;
        for (int r = 1; r <= 32; r++) {
            // A need of 0 or less counts every coin pack row.
            if (isCoinPackRow(r) && (need <= 0 || readField(47, r, 15) >= need)) {
                n++;
            }
        }
        return n;
    }

    // The one IAP entry: only Billing.PAID grants anything.
    static void openItem(int p) {
        // A purchase already under way (subState not 0) is ignored.
        if (purchaseStarted && subState != 0) {
            return;
        }
        purchaseStarted = true;
        subState = 1;
        int r = Billing.purchase(ProductIds.codes[p]);
        subState = 0;
        // Paid: grant, save the header and reset level state; any other result shows dialog 27
        // with the error text for that code.
        if (r == Billing.PAID) {
            purchasedId = ProductIds.codes[p];
            applyPurchase(p);
            GameUtil.saveFullHeader();
            GameUtil.resetLevelState();
        } else {
            showDialog(27, true, true, true, 65, getText(551), GameUtil.getErrorMessage(r));
        }
    }

    static void applyPurchase(int p) {
        // Products 0..14 add the catalogue quantity to that booster, 15..19 move the scroll
        // position, 20 refills to maxLives, 21 sets 8 lives, 22..30 buy a continue that raises
        // rank and posts -100.
        int q = itemQuantity(p, ProductIds.codes[p]);
        if (p < 15) {
            GameUtil.addToCounter(p, q);
        } else if (p < 20) {
            GameUtil.adjustScrollPosition(q);
        } else if (p == 20) {
            lives = maxLives;
        } else if (p == 21) {
            lives = 8;
        } else if (p <= 30) {
            rank++;
            pendingKeyAction = -100;
        }
    }

    static void openSpecialItem(int cell, boolean b) {
        int n = 0;
        // Buys the item id of the cell-th coin pack row; a cell beyond the last pack buys nothing.
        for (int r = 1; r <= 32; r++) {
            if (isCoinPackRow(r)) {
                if (n == cell) {
                    openItem(getItemId(r));
                    return;
                }
                n++;
            }
        }
    }

    static String getPurchasedId() {
        return purchasedId;
    }

    static void resetSession() {
        Billing.reset();
    }

    static void clearQueue() {
    }

    static void endFrame() {
    }

    // Server answer only; a valid code also ends the trial.
    static boolean isValidCode(int code) {
        boolean ok = CodeServer.check(code);
        if (ok) {
            trialVersion = false;
        }
        return ok;
    }

    // ===================================================================================
    // Unit selection, loading state, level-map loader
    // ===================================================================================

    static int[] unitIds;
    static boolean[] unitSelected;
    // Loading state and the current mode
    static boolean loading;
    static boolean failed;
    static int curMode;

    static boolean isLoaded() {
        return false;
    }

    // /maps.txt: "map <id> <w> <h>" + h rows of w tokens (T, T/J or "."), "levels <first> <last> <id>".
    static void loadMaps() {
        String[] lines = readLines("/maps.txt");
        Hashtable maps = new Hashtable();
        int[] assigned = new int[138];
        int i = 0;
        while (i < lines.length) {
            String[] words = splitTokens(lines[i], ' ');
            i++;
            if (words.length >= 4 && words[0].equals("map")) {
                int w = Integer.parseInt(words[2]);
                int h = Integer.parseInt(words[3]);
                short[] cells = new short[w * h];
                int jelly = 0;
                // Reads the h rows following the map header; short rows leave their missing cells
                // 0.
                for (int y = 0; y < h && i < lines.length; y++, i++) {
                    String[] row = splitTokens(lines[i], ' ');
                    for (int x = 0; x < w && x < row.length; x++) {
                        String s = row[x];
                        int tile;
                        int code = 0;
                        // "." is tile 35 with no code; "T/J" stores J in the high byte, so "12/3"
                        // becomes (3 << 8) | 12 = 780.
                        if (s.equals(".")) {
                            tile = 35;
                        } else {
                            int slash = s.indexOf('/');
                            if (slash >= 0) {
                                tile = Integer.parseInt(s.substring(0, slash));
                                code = Integer.parseInt(s.substring(slash + 1));
                            } else {
                                tile = Integer.parseInt(s);
                            }
                        }
                        cells[y * w + x] = (short) ((code << 8) | (tile & 255));
                        // Jelly counts coded cells in map rows 10..19 only.
                        if (code > 0 && y >= GameUtil.FIRST_SPAWN_ROW && y < GameUtil.GRID_HEIGHT) {
                            jelly++;
                        }
                    }
                }
                maps.put(new Integer(Integer.parseInt(words[1])), new Object[] { cells, new int[] { w, h, jelly } });
            } else if (words.length >= 4 && words[0].equals("levels")) {
                int last = Integer.parseInt(words[2]);
                int id = Integer.parseInt(words[3]);
                // Level ranges are clamped to 0..137, and later lines override earlier ones.
                for (int k = Integer.parseInt(words[1]); k <= last && k < 138; k++) {
                    if (k >= 0) {
                        assigned[k] = id;
                    }
                }
            }
        }
        mapCells = new short[138][];
        mapWidths = new byte[138];
        mapHeights = new byte[138];
        cellCounts = new int[138];
        for (int k = 0; k < 138; k++) {
            // Levels without a levels line point at map 0 and get it if defined; otherwise their
            // cells stay null.
            Object[] entry = (Object[]) maps.get(new Integer(assigned[k]));
            if (entry == null) {
                continue;
            }
            int[] size = (int[]) entry[1];
            mapCells[k] = (short[]) entry[0];
            mapWidths[k] = (byte) size[0];
            mapHeights[k] = (byte) size[1];
            cellCounts[k] = size[2];
        }
    }

    // Result screen, popup and scene fields.
    static int laneClock;
    static int energy;
    static int cooldown;
    static boolean rewardDone;
    static boolean isFlipped;
    static int blinkTimer;
    static boolean hasRound;
    static int roundStep;
    static boolean isBossStage;
    static int resultTimer;
    static int keyLockMask;
    static int tipCount;
    static boolean hasBonus;
    static boolean inTutorial;
    static boolean flagFinal;
    static int[] sceneOrder = new int[3];
    static int scenePos = 2;
    static int sceneIndex = -1;
    static boolean specialScene;
    static int[] rewardAnims = new int[3];
    static int[] slotValues;
    static int[] slotTimers;
    static int[] slotStates;
    static int[] stats;
    static int statTotal;
    static int statLeft;
    static int statRight;
    static int statExtra;
    static int counterA;
    static int counterB;
    static int counterC;
    static int counterD;
    static int timerDisplay;
    static int timerValue;
    static int lastCode;
    static boolean transitionEnding;
    static int transitionTimer;

    // Background scene 3..5 or 7 of a level; the placeholder art has one background for all.
    static void selectScene(int scene) {
    }

    // The hint shows ms later.
    static void scheduleTimer(int ms) {
        hintTimer = 2500 - ms;
    }

    public static boolean isSoundPlaying(int soundId) {
        // 400 is Player.STARTED; true only for the sound now on the single channel.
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
        // Checks ids 0..9, the music range.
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
        // Same +81 offset into table 40 as playEffect: the row's flag must be set and field 7
        // names the sound index.
        id += 81;
        if (!Game.isEnabled(id, 6)) {
            return;
        }
        int soundIndex;
        if ((soundIndex = getSoundIndex(id)) > -1) {
            if (!DialogScreen.isLoaded(soundIndex)) {
                try {
                    boolean switchBank = false;
                    int slot = soundIndex;
                    String name = "/3";
                    // Sounds live in pack "/3"; the pack is opened only when another one is
                    // current and cleared again afterwards.
                    if (!Game.currentBank.equals(name)) {
                        switchBank = true;
                    }
                    if (switchBank) {
                        Game.loadResource(name);
                    }
                    // Reads /3/<index>.wav or .mid and keeps the bytes as a stream; soundTypes
                    // records which kind was found.
                    DialogScreen.soundStreams[slot] = new ByteArrayInputStream(Game.readSoundData(slot));
                    DialogScreen.soundTypes[slot] = Game.soundType;
                    if (switchBank) {
                        Game.finishLoad();
                    }

                    // The player slot is the index's position in SoundIds.ids; an index not listed
                    // gets no player, so isLoaded stays false for it.
                    if ((slot = indexOf(SoundIds.ids, slot)) >= 0) {
                        DialogScreen.players[slot] = Manager.createPlayer(
                                DialogScreen.soundStreams[soundIndex],
                                Game.toPlayerType(DialogScreen.soundTypes[soundIndex]));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public static void playSound(int id) {
        // Plays once and follows the sound or music setting through DialogScreen.play.
        id += 81;
        if (!Game.isEnabled(id, 6)) {
            return;
        }

        int soundIndex;
        if ((soundIndex = getSoundIndex(id)) >= 0) {
            if (DialogScreen.isLoaded(soundIndex)) {
                DialogScreen.play(soundIndex);
            }
        }
    }

    public static int getSoundIndex(int soundId) {
        return Game.readField(40, soundId, 7);
    }

    static void initSounds() {
        try {
            // Opens pack "/0" and leaves it open; loadSound then switches to "/3" and clears the
            // pack when it is done.
            Game.loadResource("/0");
            DialogScreen.currentSoundId = -1;
            DialogScreen.delay = 9999;
            // Every volume is set to 100; the clamp loop below keeps each in 0..100, so all end at
            // 100.
            DialogScreen.volumes = new int[Game.SOUND_COUNT];
            for (int i = 0; i < Game.SOUND_COUNT; i++) {
                DialogScreen.volumes[i] = 100;
            }
            DialogScreen.soundStreams = new ByteArrayInputStream[Game.SOUND_COUNT];
            DialogScreen.soundTypes = new int[Game.SOUND_COUNT];
            // One player slot for each listed sound id, filled by loadSound.
            DialogScreen.players = new Player[SoundIds.ids.length];
            for (int q = 0; q < Game.SOUND_COUNT; q++) {
                int sound = q;
                DialogScreen.volumes[sound] = 100;
                boolean tooHigh = DialogScreen.volumes[sound] > 100;
                boolean tooLow = DialogScreen.volumes[sound] < 0;
                if (tooHigh) {
                    DialogScreen.volumes[sound] = 100;
                }
                if (tooLow) {
                    DialogScreen.volumes[sound] = 0;
                }
            }
        } catch (Exception e) {
        }
        for (int i = 0; i < Game.SOUND_COUNT; i++) {
            // Every sound's effect volume is set to 15.
            Game.sfxVolume[i] = 15;
        }
    }

    public static int indexOf(int[] arr, int element) {
        // Returns the first matching position, or -1 when none.
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == element) {
                return i;
            }
        }
        return -1;
    }
}
