/**
 * Singleton main loop and screen state machine. Each screen has an enter/update pair, and some
 * also have an exit method. Every other screen change goes through closeMenuThenSwitch or
 * switchScreen, so transitions only happen inside run().
 */
public final class GameEngine extends BaseCanvas implements Runnable {
    /**
     * The display the engine drives. It receives onPause and onResume, repaint requests and
     * soft-key labels. The constructor assigns CMIDlet.canvas to it before it requests the first
     * screen, so the handlers reached from that screen can use it.
     */
    public static Ui screen = null;
    /**
     * The single engine object. The first getInstance call creates it.
     */
    private static GameEngine instance = null;
    /**
     * Wall-clock time taken at the start of each loop pass. It stays 0 until the first pass ends,
     * and run() tests for 0 so the first frame, measured from time 0, is not taken for a long
     * suspension.
     */
    public long lastTickTime = 0L;
    /**
     * Milliseconds between the previous loop pass and the current one. Above 3000, with a real
     * previous tick, it triggers the pause and resume handling in run().
     */
    public long frameDelta = 0L;
    // Layer and timer masks saved by pushState, one entry per open overlay.
    private static int[] savedLayerMasks;
    /**
     * Timer pause mask stored by pushState at the same depth as savedLayerMasks. popState resumes
     * the timer ids whose bit is clear in it.
     */
    private static int[] savedTimerMasks;
    /**
     * Number of pushState calls not yet undone by popState. It is also the next free index in both
     * mask arrays, which pushState creates with three entries, so pushes must be popped before a
     * fourth nested one is made.
     */
    private static int stackDepth;
    /**
     * Two key codes per link, kept in the same order as appPropertyValues. loadAppLinks replaces
     * both arrays with compacted copies, so index k of one still matches index k of the other.
     */
    public static int[][] softKeyCodes = new int[][]{
            new int[]{43, 90}, new int[]{44, 91}, new int[]{45, 92}};
    /**
     * Link targets that loadAppLinks reads from the application properties named by strings 87, 88
     * and 89. The links screen pages through them with GameState.cursor, and message type 8 passes
     * the entry at the cursor to platformRequest. When no property exists, the three entries stay
     * null and menu 0 is left unchanged.
     */
    public static String[] appPropertyValues = new String[]{"", "", ""};

    /**
     * Creates the engine on the first call and returns the same object on later calls, so the
     * subsystem setup in the constructor runs once.
     */
    public static final GameEngine getInstance() {
        if (instance == null) {
            instance = new GameEngine();
        }
        return instance;
    }

    /**
     * Widgets receive this engine first. Resources are then initialised and opened, so the loader
     * and the first screen request find both ready.
     */
    private GameEngine() {
        Widgets.init(this);
        Resources.init();
        Resources.open();
        // Assigned before the first switchScreen call, so any handler reached from the first
        // screen can use screen.
        screen = CMIDlet.canvas;
        Loader.init();
        // Requests screen 2, with argument 1, as the first screen. run() carries out requested
        // changes in its key-42 step.
        switchScreen((short) 2, (short) 1);
    }

    /**
     * Frame loop. It measures the gap since the last pass, runs the screen, timers, keys and
     * widgets, completes any requested screen change, and retries queued pause or interruption
     * requests. It then repaints and paces itself, until CMIDlet.exitRequest becomes 2, which
     * confirming message type 0 sets.
     */
    public final void run() {
        while (CMIDlet.exitRequest != 2) {
            // On the first pass lastTickTime is still 0, so this value is very large; the
            // lastTickTime test below keeps it from counting as a suspension.
            frameDelta = -lastTickTime + System.currentTimeMillis();
            // A long gap between frames means the application was suspended.
            if (frameDelta > 3000L && lastTickTime != 0L) {
                // onPause and onResume are called back to back, because the gap can only be
                // noticed once the loop runs again after the suspension has ended.
                screen.onPause();
                // Moving Ui.pauseTime back to the last real tick makes the gap count as paused
                // time, not play time.
                Ui.pauseTime = lastTickTime;
                screen.onResume();
            }
            // lastTickTime is updated before the pendingResume test, so the passes that the
            // continue below skips do not build up a gap that looks like another suspension. A
            // skipped pass also skips waitFrame, so pendingResume is checked again without a wait.
            lastTickTime = System.currentTimeMillis();
            if (Ui.pendingResume) {
                continue;
            }
            // Lets other threads, such as the one delivering key and paint events, run before this
            // frame's work.
            Thread.yield();
            Ui.lastFrameTime = System.currentTimeMillis();
            // The screen's per-frame update runs first. Timers.update follows and delivers the key
            // codes of expired timers, such as key 94 from checkDismiss or key 66 from a message
            // timer, before keys are read below.
            screen.updateFrame();
            Timers.update();
            // Screen logic runs only when there is key input, a screen switch under way or a hold
            // countdown; otherwise the pass only repaints. Screens that need updates without input
            // set screenSwitching, as enterMiniGame and a deferred showSoftKeys do, so run() keeps
            // calling their update handlers.
            if (Keys.hasPending() || screenSwitching || Ui.holdCountdown > 0) {
                if (Keys.hasNewPresses() || Ui.holdCountdown > 0) {
                    // Raw input becomes key state only when there are new presses or a hold is
                    // counting down. New presses are cleared afterwards so each is processed once.
                    CMIDlet.canvas.processKeys();
                    Keys.clearNewPresses();
                }
                // Widget animations advance only while some bit of runningMask is set.
                if (Widgets.runningMask != 0) {
                    Widgets.update();
                }
                // Screen logic runs after keys and widgets are updated, so handlers see this
                // frame's presses and finished animations. Handlers only request screen changes;
                // the block below carries them out.
                updateScreen();
                // Key 42 marks a requested screen change. Within this pass the old screen's exit
                // handler runs if exitOnSwitch is set, the target is resolved, the new screen's
                // flags are applied and its enter handler runs.
                if (Keys.isPressed(42)) {
                    if (exitOnSwitch) {
                        // openMessage, openPauseMenu and openInterruption can clear exitOnSwitch.
                        // The screen under an overlay then keeps its state instead of running its
                        // exit handler. When no exit handler runs, a dirty frame is painted first.
                        exitScreen();
                    } else if (Ui.dirty) {
                        screen.repaint();
                        screen.serviceRepaints();
                    }
                    // When requestedScreen is not 4, the screen actually entered is
                    // requestedScreen, and the screen that was asked for is kept in loadTarget.
                    // Screen 3, the loading screen for isLoadingScreen, queues loadTarget in
                    // enterLoading. screenSwitching is set, so the entered screen is updated
                    // without waiting for input.
                    if (super.requestedScreen != 4) {
                        loadTarget = nextScreen;
                        nextScreen = super.requestedScreen;
                        screenSwitching = true;
                    }
                    // previousScreen is taken before currentScreen changes. enterMainMenu and the
                    // volume message read it to learn where the user came from.
                    previousScreen = currentScreen;
                    currentScreen = nextScreen;
                    Thread.yield();
                    // applyPendingState reads the flags of the new currentScreen, so it must
                    // follow the assignment above. It runs before enterScreen, so its timer and UI
                    // resets do not undo what the enter handler sets up, such as the timers added
                    // by enterMessage or enterMiniGame.
                    if (enterOnSwitch) {
                        applyPendingState();
                        enterScreen();
                        enterOnSwitch = false;
                    }
                    // Key 42 is consumed so the same change is not carried out again on the next
                    // pass.
                    Keys.consume(42);
                }
                // Per-frame key state and the pointer-held flag are cleared after every handler of
                // this pass has read them.
                Keys.endFrame();
                Ui.pointerHeld = false;
                // A pause request that was refused earlier (pauseQueued or pauseAfterMessage) is
                // retried every frame, but only while queuedState is -1.
                if (GameState.pauseQueued || GameState.pauseAfterMessage) {
                    if (GameState.queuedState == -1) {
                        GameState.pauseAfterMessage = false;
                        GameState.pauseQueued = false;
                        // openPauseMenu sets pauseQueued again if it still cannot open, so the
                        // retry repeats on later passes.
                        openPauseMenu();
                    }
                } else if (GameState.interruptionQueued) {
                    GameState.interruptionQueued = false;
                    openInterruption();
                }
                // Repaints right away when this pass changed anything on screen.
                if (Ui.dirty) {
                    CMIDlet.canvas.repaint();
                    CMIDlet.canvas.serviceRepaints();
                }
            } else {
                // Idle pass: no screen logic ran, but the canvas is still repainted.
                CMIDlet.canvas.repaint();
                CMIDlet.canvas.serviceRepaints();
            }
            // freeMemory counts bytes, so below about 80000 free bytes a collection is requested
            // and the thread sleeps 30 ms to give it time.
            if (Runtime.getRuntime().freeMemory() < 80000L) {
                System.gc();
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                }
            }
            // Per-pass wait with a 20 ms argument, which limits how fast the loop spins.
            Ui.waitFrame(20L);
        }
        // Reached once exitRequest is 2. destroyApp is then called on the MIDlet with false.
        CMIDlet.midlet.destroyApp(false);
    }

    /**
     * Applies the per-screen flags from Resources after a screen switch. Bit 8 of the first flag
     * keeps running timers and slot timers alive; bit 4 keeps the loading state, the cursor and
     * held keys. With a bit clear, that state is reset.
     */
    private final void applyPendingState() {
        short[] flags;
        // Record 2 of the screen's resource entry holds the flags, and its first value is tested
        // bit by bit. For example, flags[0] = 12 has both bits set, so timers, cursor state and
        // held keys all survive the switch, while flags[0] = 0 resets all of them.
        if (((flags = Resources.screenRecord(currentScreen, 2))[0] & 8) == 0) {
            Timers.stopAll();
            // roundTimer and slotB are stopped one by one and set to -1, so later code does not
            // stop or resume a stale timer id.
            if (GameState.roundTimer != -1) {
                Timers.stop(GameState.roundTimer);
                GameState.roundTimer = -1;
            }
            if (GameState.slotB != -1) {
                Timers.stop(GameState.slotB);
                GameState.slotB = -1;
            }
        }
        if ((flags[0] & 4) == 0) {
            // Ui.reset and resetMenus run before the new screen's enter handler, so that handler
            // starts from a cleared UI unless bit 4 keeps it.
            Ui.reset();
            Ui.resetMenus();
            Keys.clearHeld();
        }
        // Record 0 lists the layers the new screen starts with. They are shown after the resets
        // above, in the listed order, with each value cast to a layer byte.
        short[] layers = Resources.screenRecord(currentScreen, 0);
        for (int i = 0; i < layers.length; i++) {
            Widgets.showLayer((byte) layers[i]);
        }
    }

    /**
     * Intro handler. It rebuilds groups 1, 4 and 2, queues loadTarget for loading in the
     * background, loads the roster and the app links, then six single resources, and places layer
     * 0. checkDismiss then waits for the queued load to finish.
     */
    public final void initResources() {
        SoundPlayer.initVolumes();
        // Group 1 is unloaded before it is loaded and initialised again, so it is rebuilt from
        // scratch. Group 4 is handled the same way, through loadGroupPart with -1.
        Resources.unloadGroup(1);
        Resources.loadGroup((byte) 1);
        Resources.initGroup(1);
        // The queued screen keeps loading while the rest of this method runs. checkDismiss waits
        // until Resources.isLoading turns false.
        Resources.queueScreen(loadTarget);
        Resources.startLoading();
        Resources.unloadGroup(4);
        Resources.loadGroupPart((byte) 4, -1);
        Resources.initGroup(4);
        Resources.loadGroup((byte) 2);
        Resources.initGroup(2);
        // loadAppLinks runs here, before any menu screen is entered, because it rewrites menu 0
        // and the two link arrays.
        Roster.load();
        loadAppLinks();
        // Six resources are loaded directly. Images 8 and 1 among them are marked unloaded again
        // by releaseStartupImages when the startup screen exits.
        Resources.load(6, false, null);
        Resources.load(8, false, null);
        Resources.load(1, false, null);
        Resources.load(95, false, null);
        Resources.load(9, false, null);
        Resources.load(2, false, null);
        Widgets.placeLayer(0, 0, 0, true);
    }

    /**
     * Key 94 cancels at once. Otherwise, after loading ends, a single 1000 ms timer that fires key
     * 94 is started. dismissTimerStarted keeps it from being started again on later frames.
     */
    public final void checkDismiss() {
        if (Keys.isPressed(94)) {
            finishLoading();
            return;
        }
        // Once the queue has finished, Resources.flush is called and a one-shot timer is started.
        // Its id is not kept, because its key 94 arrives about 1000 ms later and takes the first
        // branch above.
        if (!Resources.isLoading() && !GameState.dismissTimerStarted) {
            Resources.flush();
            Timers.resume(Timers.add(1000, 94, false));
            GameState.dismissTimerStarted = true;
        }
    }

    /**
     * Exit handler of the startup screen. It clears the loaded flag of images 8 and 1, two of the
     * resources that initResources loaded.
     */
    public final void releaseStartupImages() {
        Resources.setImageLoaded(8, false);
        Resources.setImageLoaded(1, false);
    }

    /**
     * Enter handler of loading screen 3. It makes the UI modal and queues loadTarget, which run()
     * stored when the switch went through a requestedScreen other than 4.
     */
    public final void enterLoading() {
        Ui.setModal(true);
        Resources.queueScreen(loadTarget);
        Resources.startLoading();
    }

    /**
     * Polled every frame. When the queue is done, any pending single resource is loaded,
     * finishLoading is called and the modal state set by enterLoading is released.
     */
    public final void updateLoading() {
        if (!Resources.isLoading()) {
            // The topic menus set pendingSlot before switching. It is loaded with the
            // pixel-keeping choice of keepsPixels, then reset to -1 so it is loaded once.
            if (GameState.pendingSlot != -1) {
                Resources.load(GameState.pendingSlot, Resources.keepsPixels(GameState.pendingSlot), null);
                GameState.pendingSlot = -1;
            }
            finishLoading();
            Ui.setModal(false);
        }
    }

    public final void enterVolume() {
        // With a volume level of 4, the animation starts at the middle frame of layer 2; otherwise
        // it starts at 5 frames per volume level. For example, level 2 starts at frame 10.
        Widgets.playLayer(2, SoundPlayer.volumeLevel == 4 ? Resources.frameCount(2) / 2 : 5 * SoundPlayer.volumeLevel, false, false);
        // Layer 2 is moved to the top-left corner of control 0 of layer 1, so the volume animation
        // sits over that control.
        Widgets.moveLayer(2, (short) Ui.getControl(1, 0).bounds.left, (short) Ui.getControl(1, 0).bounds.top);
        Ui.hud.setEnabled(true);
        // One soft key, label 21 sending code 63; the right key is hidden with -1.
        screen.setSoftKeys(21, (byte) 63, -1, (byte) -1);
    }

    public final void updateVolume() {
        // Key 94 commits only when code 63 was pressed earlier while layer 2 was still animating,
        // which sets confirmed below. A commit plays a beep, loads the sounds, applies and stores
        // the level, releases image 6 and goes to screen 5 through 3.
        if (Keys.isPressed(94) && GameState.confirmed) {
            SoundPlayer.playBeep();
            SoundPlayer.loadSounds();
            SoundPlayer.setAllVolumes(SoundPlayer.volumeLevel);
            Roster.storeLevel(SoundPlayer.volumeLevel);
            Resources.setImageLoaded(6, false);
            switchScreen((short) 5, (short) 3);
        }
        // Any frame without key 63, including one that just committed on key 94, falls through to
        // adjustVolume for the left/right adjustment.
        if (Keys.isPressed(63)) {
            // If the layer 2 animation has finished, code 63 commits at once. Otherwise confirmed
            // is set and the commit waits for key 94.
            if (Widgets.isFinished(2)) {
                SoundPlayer.playBeep();
                SoundPlayer.loadSounds();
                SoundPlayer.setAllVolumes(SoundPlayer.volumeLevel);
                Roster.storeLevel(SoundPlayer.volumeLevel);
                Resources.setImageLoaded(6, false);
                switchScreen((short) 5, (short) 3);
                return;
            }
            GameState.confirmed = true;
        } else {
            adjustVolume();
        }
    }

    /**
     * Shows layer 4 at frame 0 and layer 3, starts sound 0 and switches the hud off. updateSplash
     * switches it back on before leaving, and updateInterruption turns it off again when it
     * resumes screen 5.
     */
    public final void enterSplash() {
        Widgets.showLayerFrame(4, 0);
        Widgets.showLayer(3);
        SoundPlayer.playSound(0, -1);
        Ui.hud.setEnabled(false);
    }

    public final void updateSplash() {
        // Keys 44 and 94 both leave for screen 6 through 4, after the hud is enabled again.
        if (Keys.isPressed(44)) {
            Ui.hud.setEnabled(true);
            switchScreen((short) 6, (short) 4);
        }
        if (Keys.isPressed(94)) {
            Ui.hud.setEnabled(true);
            switchScreen((short) 6, (short) 4);
        }
    }

    /**
     * Selects menu 0 and restores its cursor from cursors[0]. cursors[1] is zeroed so the play
     * menu entered from here starts at its first row.
     */
    public final void enterMainMenu() {
        GameState.menuId = 0;
        GameState.cursor = GameState.cursors[GameState.menuId];
        GameState.cursors[1] = 0;
        Widgets.showLayerFrame(4, 0);
        // Coming from screen 5, layer 11 is shown from its start; from any other screen it is
        // played from its last frame. The opening animation therefore appears only on arrival from
        // screen 5.
        if (previousScreen == 5) {
            Widgets.showLayer(11);
        } else {
            Widgets.playLayer(11, Resources.frameCount(11) - 1, false, false);
        }
        Widgets.playLayer(9, 0, false, true);
        Widgets.placeLayer(13, 0, 0, false);
        screen.setSoftKeys(21, (byte) 63, -1, (byte) -1);
        // GameCalendar.refresh is called on every entry to this menu.
        GameCalendar.refresh();
    }

    public final void updateMainMenu() {
        // A row is chosen with code 63 or with a touch (key 98) on the row already under the
        // cursor. A first touch on another row only moves the highlight, through handleRowCursor.
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.cursor)) {
            GameState.cursors[0] = GameState.cursor;
            // The switch is on the item id in menus[0], not on the row. loadAppLinks inserts id 84
            // at row 2, which pushes the later items one row further down.
            switch (Tables.menus[GameState.menuId][GameState.cursor]) {
                case 0:
                    // closeMenuThenSwitch does not leave yet. It keeps target 7 and argument 4 in
                    // the pending fields while the menu's closing animation plays.
                    closeMenuThenSwitch((short) 7, (short) 4);
                    return;
                case 1:
                    // Message type 7 is the volume overlay. Keys 14 and 15 adjust the level
                    // through adjustVolume, and code 63 stores it.
                    openMessage((byte) 7, 1);
                    return;
                case 2:
                    // Dialogs with confirm target -1: updateConfirmDialog ignores code 63 for
                    // them, and their left soft key label is -1. The right key, label 22, leaves
                    // them for screen 6 through 4.
                    closeMenuThenOpenDialog(0, 19, -1, (short) -1, (short) 4, 22, (short) 6, (short) 4, (short) 4);
                    return;
                case 3:
                    closeMenuThenOpenDialog(0, 18, -1, (short) -1, (short) 4, 22, (short) 6, (short) 4, (short) 4);
                    return;
                case 4:
                    // Message type 0 with text 20. Confirming it sets exitRequest to 2, which ends
                    // run().
                    openMessage((byte) 0, 20);
                    return;
                case 84:
                    closeMenuThenSwitch((short) 17, (short) 3);
                    return;
                default:
                    return;
            }
        }
        // With no choice this frame, arrow keys and touches move the highlight in layer 10.
        handleRowCursor(10);
    }

    /**
     * Starts at the first link with linkMoved cleared. Layer 8 is placed only when there is more
     * than one link to page through.
     */
    public final void enterLinks() {
        GameState.linkMoved = false;
        GameState.cursor = 0;
        Widgets.showLayerFrame(4, 0);
        Widgets.playLayer(7, 0, false, true);
        if (appPropertyValues.length > 1) {
            Widgets.placeLayer(8, 0, 0, false);
        }
        screen.setSoftKeys(26, (byte) 63, 22, (byte) 64);
    }

    public final void updateLinks() {
        if (Keys.isPressed(63)) {
            // platformOk holds the result of isPlatformSupported, so true opens message type 8,
            // which uses platformRequest, and false opens type 9.
            if (GameState.platformOk) {
                openMessage((byte) 8, 86);
                return;
            } else {
                openMessage((byte) 9, 85);
                return;
            }
        }
        if (Keys.isPressed(64)) {
            switchScreen((short) 6, (short) 3);
        } else if (appPropertyValues.length > 1 && Keys.isPressed(14)) {
            // The cursor wraps. With two links, key 14 at cursor 0 goes to 1, and key 15 at cursor
            // 1 goes back to 0.
            GameState.cursor = GameState.cursor == 0 ? appPropertyValues.length - 1 : GameState.cursor - 1;
            GameState.linkMoved = true;
            // Layer 8 is unpaused so its animation plays again on each move.
            Widgets.setPaused(Widgets.indexOf(8), false);
        } else if (appPropertyValues.length > 1 && Keys.isPressed(15)) {
            GameState.cursor = GameState.cursor == appPropertyValues.length - 1 ? 0 : GameState.cursor + 1;
            Widgets.setPaused(Widgets.indexOf(8), false);
        }
        // The page-turner arrows of layer 7 react to key 92.
        updatePageTurner(0, (byte) 7);
    }

    /**
     * Menu 1, with the cursor restored from cursors[1]. cursors[2] and cursors[11] are zeroed so
     * the options and slot menus start at their first rows.
     */
    public final void enterPlayMenu() {
        GameState.menuId = 1;
        GameState.cursor = GameState.cursors[GameState.menuId];
        GameState.cursors[2] = 0;
        GameState.cursors[11] = 0;
        Widgets.showLayerFrame(4, 0);
        Widgets.playLayer(11, Resources.frameCount(11) - 1, false, false);
        Widgets.playLayer(9, 0, false, true);
        Widgets.placeLayer(13, 0, 0, false);
        // While menuTipPending is set, the soft keys are deferred and screenSwitching is set, so
        // updatePlayMenu keeps running until layer 10 is loaded and the tip message can open.
        showSoftKeys(GameState.menuTipPending, 21, (byte) 63, 22, (byte) 64);
        SoundPlayer.playSound(0, -1);
        if (GameState.menuTipPending) {
            screenSwitching = true;
        }
    }

    public final void updatePlayMenu() {
        // The tip opens once layer 10 exists. Both flags are cleared first, so it opens once.
        if (GameState.menuTipPending && screenSwitching && Widgets.isLoaded(10)) {
            GameState.menuTipPending = false;
            screenSwitching = false;
            openMessage((byte) 28, 104);
            return;
        }
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.cursor)) {
            GameState.cursors[1] = GameState.cursor;
            // Unlike the main menu, this switch is on the row number, not on an item id.
            switch (GameState.cursor) {
                case 0:
                    GameState.cursors[GameState.menuId] = GameState.cursor;
                    // Scores are computed before routing. With no answers, the user goes to screen
                    // 15; otherwise to screen 30 with menu 16 when the quiz is complete and menu
                    // 15 when it is not.
                    ScoreTracker.computeScores();
                    if (ScoreTracker.isEmpty()) {
                        closeMenuThenSwitch((short) 15, (short) 4);
                        return;
                    } else if (ScoreTracker.isComplete()) {
                        closeMenuThenSwitch((short) 30, (short) 4);
                        // menuId is changed after closeMenuThenSwitch has stored returnMenuId, so
                        // the return fields still hold menu 1 and its cursor.
                        GameState.menuId = 16;
                        GameState.cursor = 0;
                        return;
                    } else {
                        closeMenuThenSwitch((short) 30, (short) 4);
                        GameState.menuId = 15;
                        GameState.cursor = 0;
                        return;
                    }
                case 1:
                    closeMenuThenSwitch((short) 10, (short) 3);
                    return;
                case 2:
                    // The music is stopped before the switch to screen 33.
                    SoundPlayer.stopSound();
                    closeMenuThenSwitch((short) 33, (short) 4);
                    return;
                default:
                    return;
            }
        } else if (Keys.isPressed(64)) {
            closeMenuThenSwitch((short) 6, (short) 4);
        } else {
            handleRowCursor(10);
        }
    }

    /**
     * Sets no menu or cursor. It relies on the values left in GameState, such as menuId 15 or 16
     * and cursor 0 set by updatePlayMenu.
     */
    public final void enterQuizMenu() {
        Widgets.showLayerFrame(4, 0);
        Widgets.playLayer(11, Resources.frameCount(11) - 1, false, false);
        Widgets.playLayer(9, 0, false, true);
        Widgets.placeLayer(13, 0, 0, false);
        screen.setSoftKeys(21, (byte) 63, 22, (byte) 64);
        SoundPlayer.playSound(0, -1);
    }

    public final void updateQuizMenu() {
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.cursor)) {
            // Item ids of the quiz menu. 11 leads to screen 15, through confirmation message 15
            // (text 93) when answers exist; confirming that message over screen 30 switches to 15.
            // 12 goes to screen 28. 14 goes to screen 27 at the midpoint, and otherwise adds a
            // question kind and opens screen 26.
            switch (Tables.menus[GameState.menuId][GameState.cursor]) {
                case 11:
                    if (!ScoreTracker.isEmpty()) {
                        openMessage((byte) 15, 93);
                        return;
                    } else {
                        closeMenuThenSwitch((short) 15, (short) 4);
                        return;
                    }
                case 12:
                    switchScreen((short) 28, (short) 3);
                    return;
                case 14:
                    if (ScoreTracker.isMidpoint()) {
                        closeMenuThenSwitch((short) 27, (short) 3);
                        return;
                    } else {
                        ScoreTracker.addRandomKind();
                        closeMenuThenSwitch((short) 26, (short) 3);
                        return;
                    }
                default:
                    return;
            }
        } else if (Keys.isPressed(64)) {
            closeMenuThenSwitch((short) 7, (short) 4);
        } else {
            handleRowCursor(10);
        }
    }

    public final void enterQuizNotice() {
        GameState.dialogText = 122;
        Widgets.showLayerFrame(4, 0);
        Widgets.playLayer(47, 0, false, true);
        screen.setSoftKeys(25, (byte) 63, 22, (byte) 64);
        SoundPlayer.playSound(1, -1);
    }

    /**
     * Code 63 goes to screen 31. Code 64 returns to screen 7 when there are no answers, otherwise
     * to screen 30.
     */
    public final void updateQuizNotice() {
        if (Keys.isPressed(63)) {
            switchScreen((short) 31, (short) 4);
        } else if (Keys.isPressed(64)) {
            if (ScoreTracker.isEmpty()) {
                switchScreen((short) 7, (short) 4);
            } else {
                switchScreen((short) 30, (short) 4);
            }
        }
        updatePageTurner(0, (byte) 47);
    }

    public final void enterQuizWarning() {
        GameState.dialogText = 123;
        Widgets.showLayerFrame(4, 0);
        Widgets.showLayerOnce(47, true);
        screen.setSoftKeys(25, (byte) 63, 22, (byte) 64);
    }

    public final void updateQuizWarning() {
        if (Keys.isPressed(63)) {
            // Dialog of kind 1 with text 142. Confirm goes to screen 26 through 3, and because the
            // target is 26, updateConfirmDialog resets ScoreTracker first. Cancel goes to screen
            // 31 through 4.
            openDialog(1, 142, 25, (short) 26, (short) 3, 22, (short) 31, (short) 4, (short) 4);
        } else if (Keys.isPressed(64)) {
            switchScreen((short) 15, (short) 4);
        }
        updatePageTurner(0, (byte) 47);
    }

    public final void enterOptionsMenu() {
        GameState.menuId = 2;
        GameState.cursor = GameState.cursors[GameState.menuId];
        Widgets.showLayerFrame(4, 0);
        Widgets.showLayerFrame(14, 0);
        // Layer 14 at frame 0 uses three controls per row in focusRow, so the arrow of the cursor
        // row is highlighted too.
        focusRow(14, GameState.cursor);
        screen.setSoftKeys(21, (byte) 63, 22, (byte) 64);
    }

    public final void updateOptionsMenu() {
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.cursor)) {
            GameState.cursors[2] = GameState.cursor;
            unfocusRow(14, GameState.cursor);
            switch (GameState.cursor) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // Rows 0 to 6 open topic menus. The target menu's cursor, cursors[4 + row], is
                    // zeroed, and enterTopicMenu later picks menu 4 + cursors[2]. For example, row
                    // 3 opens menu 7 at its first row.
                    GameState.cursors[4 + GameState.cursor] = 0;
                    switchScreen((short) 14, (short) 3);
                    return;
                case 7:
                    // Row 7 shows a plain text page with no page layer (-1), title 139, body 140
                    // and page frame 6.
                    GameState.pageLayer = -1;
                    GameState.pageTitle = 139;
                    GameState.pageBody = 140;
                    GameState.backgroundFrame = 0;
                    GameState.pageFrame = 6;
                    switchScreen((short) 16, (short) 3);
                    return;
                case 8:
                    // Row 8 goes to screen 29 with creatingProfile set, which changes the notice
                    // text and both of its exits.
                    GameState.creatingProfile = true;
                    switchScreen((short) 29, (short) 3);
                    break;
                default:
                    break;
            }
        } else if (Keys.isPressed(64)) {
            switchScreen((short) 28, (short) 3);
        } else {
            // With no choice, arrows and touches move the row focus over the rows of menu 2.
            moveRowFocus(14, Tables.menus[2].length);
        }
    }

    public final void enterProfileNotice() {
        Widgets.showLayerFrame(4, 1);
        GameState.pageFrame = 8;
        // Frame 8 of layer 5. Its value control then shows text 121 when a profile is being
        // created, 102 otherwise.
        Widgets.showLayerFrame(5, 8);
        ((ValueItem) Ui.getControl(5, 0)).setValue(GameState.creatingProfile ? 121 : 102);
        screen.setSoftKeys(25, (byte) 63, 22, (byte) 64);
    }

    public final void updateProfileNotice() {
        if (Keys.isPressed(63)) {
            // cursors[3], the help menu cursor, is zeroed before leaving. While creating a
            // profile, code 63 goes to screen 13, otherwise to 18; back goes to 9 or 10 in the
            // same way.
            GameState.cursors[3] = 0;
            switchScreen(GameState.creatingProfile ? (short) 13 : (short) 18, (short) 3);
        } else if (Keys.isPressed(64)) {
            switchScreen(GameState.creatingProfile ? (short) 9 : (short) 10, (short) 3);
        }
        updatePageTurner(0, (byte) 5);
    }

    public final void enterHelpMenu() {
        GameState.menuId = 3;
        GameState.cursor = GameState.cursors[GameState.menuId];
        Widgets.showLayerFrame(4, 0);
        Widgets.showLayerFrame(14, 1);
        focusRow(14, GameState.cursor);
        // The preview position is taken from control 2 × rowCount, the first control after the row
        // pairs; with 7 rows that is control 14.
        int firstX = Ui.getControl(14, 2 * Tables.rowCount).bounds.left;
        int firstY = Ui.getControl(14, 2 * Tables.rowCount).bounds.top;
        // Layers 21 onward are the row previews, one per row. All of them are placed at the same
        // spot, and only the cursor row's preview is left visible and running; moveRowFocus swaps
        // them on screen 13.
        for (int i = 0; i < Tables.rowCount; i++) {
            Widgets.placeLayer((byte) (21 + i), 0, 0, false);
            Widgets.moveLayer((byte) (21 + i), (short) firstX, (short) firstY);
            if (i != GameState.cursor) {
                Widgets.setHidden((byte) (21 + i), true);
                Widgets.setPaused(Widgets.indexOf(21 + i), true);
            }
        }
        screen.setSoftKeys(21, (byte) 63, 22, (byte) 64);
    }

    public final void updateHelpMenu() {
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.cursor)) {
            GameState.cursors[3] = GameState.cursor;
            // Row r opens page layer 21 + r with title 125 + r and body 132 + r. For r = 2 that is
            // layer 23, title 127 and body 134, and every frame of the layer is a page.
            GameState.pageLayer = (byte) (21 + GameState.cursor);
            GameState.pageTitle = 125 + GameState.cursor;
            GameState.pageBody = 132 + GameState.cursor;
            GameState.backgroundFrame = 0;
            GameState.pageFrame = 0;
            GameState.firstPage = 0;
            GameState.lastPage = Resources.frameCount(GameState.pageLayer);
            // linkScreen(16, 36) is called before the switch to text page screen 16.
            Resources.linkScreen(16, 36);
            switchScreen((short) 16, (short) 3);
            return;
        }
        if (Keys.isPressed(64)) {
            switchScreen((short) 9, (short) 3);
        } else {
            moveRowFocus(14, Tables.menus[3].length);
        }
    }

    public final void enterTopicMenu() {
        // Menu 4 + cursors[2], so options rows 0 to 6 select menus 4 to 10. The first-visit tip is
        // offered for group 0 alone.
        GameState.menuId = 4 + GameState.cursors[2];
        GameState.cursor = GameState.cursors[GameState.menuId];
        Widgets.showLayerFrame(4, 0);
        Widgets.showLayerFrame(14, 2);
        focusRow(14, GameState.cursor);
        showSoftKeys(GameState.cursors[2] == 0 ? GameState.topicTipPending : false, 21, (byte) 63, 22, (byte) 64);
    }

    public final void updateTopicMenu() {
        // The group 0 tip is message 27 with text 103. It returns to this screen and has no timer,
        // and topicTipPending is cleared first so it opens once.
        if (GameState.cursors[2] == 0 && GameState.topicTipPending) {
            GameState.topicTipPending = false;
            screenSwitching = false;
            openMessage((byte) 27, 103, currentScreen, false);
            return;
        }
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.cursor)) {
            GameState.cursors[GameState.menuId] = GameState.cursor;
            unfocusRow(14, GameState.cursor);
            // prepareTopicPage reads the group from cursors[2] and fills the page fields that
            // screen 16 uses.
            prepareTopicPage((byte) 2);
            Resources.linkScreen(16, 37);
            // The slot index is 65 + 5 × group + row, with groups above 1 shifted down by one.
            // Group 0, row 2 gives 67; group 3, row 4 gives 65 + 10 + 4 = 79; groups 1 and 2 both
            // start at 70.
            int i = GameState.cursors[2] > 1 ? -1 : 0;
            GameState.pendingSlot = 65 + (GameState.cursors[2] + i) * 5 + GameState.cursor;
            switchScreen((short) 16, (short) 3);
            return;
        }
        if (Keys.isPressed(64)) {
            switchScreen((short) 9, (short) 4);
        } else {
            moveRowFocus(14, Tables.menus[GameState.menuId].length);
        }
    }

    public final void enterTextPage() {
        Widgets.showLayerFrame(4, GameState.backgroundFrame);
        Widgets.showLayerFrame(5, GameState.pageFrame);
        // Only the back key, label 22 with code 64, is shown.
        screen.setSoftKeys(-1, (byte) -1, 22, (byte) 64);
    }

    public final void updateTextPage() {
        if (Keys.isPressed(64)) {
            // Back depends on menuId: menu 2 (the options text) returns to screen 9, menu 3 (help)
            // to 13, and topic menus 4 and up to 14.
            switch (GameState.menuId) {
                case 2:
                    switchScreen((short) 9, (short) 3);
                    return;
                case 3:
                    switchScreen((short) 13, (short) 3);
                    return;
                default:
                    switchScreen((short) 14, (short) 3);
                    return;
            }
        } else {
            updatePageTurner(0, (byte) 5);
        }
    }

    /**
     * Menu 11, with the cursor from cursors[11]. cursors[12], the calendar cursor, is zeroed so an
     * opened slot starts on the week selector row.
     */
    public final void enterSlotMenu() {
        GameState.menuId = 11;
        GameState.cursor = GameState.cursors[GameState.menuId];
        GameState.cursors[12] = 0;
        Widgets.showLayerFrame(4, 1);
        Widgets.playLayer(15, 0, false, true);
        screen.setSoftKeys(21, (byte) 63, 22, (byte) 64);
        SoundPlayer.playSound(0, -1);
    }

    public final void updateSlotMenu() {
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.cursor)) {
            GameState.cursors[GameState.menuId] = GameState.cursor;
            // Row 3 is the delete entry. With at least one slot used, the cursor moves to the
            // first used slot before the confirmation opens. Otherwise a message that nothing can
            // be deleted is shown.
            if (GameState.cursor == 3) {
                if (countUsedSlots() > 0) {
                    GameState.cursor = findFirstUsedSlot();
                    // Message type 2 closes on its 2000 ms timer or on keys 44, 14 and 15, and
                    // then switches to delete screen 11 with the cursor already on a used slot.
                    openMessage((byte) 2, 39, currentScreen, true);
                    return;
                } else {
                    // Type 6 closes on its timer and returns to this screen through gotoScreen.
                    openMessage((byte) 6, 41, currentScreen, true);
                    return;
                }
            } else if (Roster.slots[GameState.cursor].isFree()) {
                GameState.calendarDay = 0;
                GameState.calendarWeek = 0;
                GameState.editorTipPending = true;
                GameCalendar.editSlot = (byte) GameState.cursor;
                Session.current = Roster.slots[GameState.cursor];
                switchScreen((short) 20, (short) 3);
                return;
            } else {
                // A used slot becomes Session.current. It is reset, recorded in Roster.openSlot
                // and shown on calendar screen 18 at week 0, day 0.
                GameState.calendarDay = 0;
                GameState.calendarWeek = 0;
                Roster.openSlot = (byte) GameState.cursor;
                Session.current = Roster.slots[GameState.cursor];
                Session.current.reset();
                switchScreen((short) 18, (short) 3);
                return;
            }
        } else if (Keys.isPressed(64)) {
            switchScreen((short) 7, (short) 3);
        } else {
            // With no choice, moveSlotCursor moves over rows 0 to 3.
            moveSlotCursor();
        }
    }

    public final void enterSlotDelete() {
        Widgets.playLayer(4, 1, false, false);
        // Layer 15 jumps to its last frame, so the slot rows appear without replaying their
        // animation.
        Widgets.playLayer(15, Resources.frameCount(15) - 1, false, false);
        screen.setSoftKeys(21, (byte) 63, 22, (byte) 64);
    }

    public final void updateSlotDelete() {
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.cursor)) {
            // Message type 1 with text 38 asks for confirmation. Confirming clears the slot at the
            // cursor and shows the self-closing message 3, which returns to screen 10.
            openMessage((byte) 1, 38);
        } else if (Keys.isPressed(64)) {
            // Back puts the cursor on row 3, the delete row, before returning to screen 10.
            GameState.cursor = 3;
            switchScreen((short) 10, (short) 4);
        } else {
            moveSlotCursor();
        }
    }

    public final void enterCalendar() {
        GameState.menuId = 12;
        GameState.cursor = GameState.cursors[GameState.menuId];
        Widgets.showLayerFrame(4, 0);
        Widgets.showLayer(35);
        placeStageMarkers();
        // The week cells and day cells (stars 0 to 10 of layer 35) are the touch cells of key 99.
        Ui.cellButtons = new Widget[11];
        for (int i = 0; i < 11; i++) {
            Ui.cellButtons[i] = Ui.getControl(35, i);
        }
        Widgets.showLayerFrame(14, 3);
        // Cursor values 0 and 1 are the two selector rows (week and day). Values 2
        // and up are menu rows at cursor − 2.
        if (GameState.cursor < 2) {
            focusSelectorRow(GameState.cursor);
        } else {
            focusRow(14, GameState.cursor - 2);
        }
        // On a selector row the left soft key is hidden; on a menu row it shows label 21 with code
        // 63.
        int leftKey = GameState.cursor < 2 ? -1 : 21;
        int leftCode = GameState.cursor < 2 ? -1 : 63;
        // The soft keys are deferred while tip 1 is unseen. updateCalendar opens that tip on its
        // first pass.
        showSoftKeys(!Session.current.isTipShown((byte) 1), leftKey, (byte) leftCode, 22, (byte) 64);
        SoundPlayer.playSound(1, -1);
    }

    /**
     * True when a touch lands on the menu row already under the cursor. The cursor >= 2 test means
     * a touch never counts while a selector row is current.
     */
    private final boolean isCursorRowTouched() {
        return Keys.isPressed(98) && GameState.cursor >= 2 && GameState.inputIndex == GameState.cursor - 2;
    }

    public final void updateCalendar() {
        // Tip 1 is marked as shown before its message opens, so this Session object shows it once.
        if (!Session.current.isTipShown((byte) 1)) {
            Session.current.setTipShown(1);
            screenSwitching = false;
            openMessage((byte) 16, 76);
            return;
        }
        // From 4 weeks on, planFinished stays set for the rest of the calendar visit and forces
        // the slider to start at dayOfMonth.
        if (Session.current.elapsedWeeks >= 4) {
            GameState.planFinished = true;
            if (!Session.current.isTipShown((byte) 64)) {
                Session.current.setTipShown(64);
                screenSwitching = false;
                openMessage((byte) 29, 112);
                return;
            }
        }
        // Neither code 63 nor a touch on the cursor row: this branch handles back and navigation.
        if (!Keys.isPressed(63) && !isCursorRowTouched()) {
            if (Keys.isPressed(64)) {
                switchScreen((short) 10, (short) 3);
                return;
            }
            // A touch on a calendar cell (key 99) while a menu row is current: updateRowCursor
            // unfocuses the row, then updateColumn moves the cursor to the week or day selector.
            if (Keys.isPressed(99) && GameState.cursor >= 2) {
                updateRowCursor(14, 12);
                updateColumn(GameState.menuId);
                return;
            }
            // A touch on a menu row while a selector row is current: updateColumn restores the
            // soft keys and removes marker 36, then updateRowCursor moves the cursor to the
            // touched row.
            if (Keys.isPressed(98) && GameState.cursor < 2) {
                updateColumn(GameState.menuId);
                updateRowCursor(14, 12);
                return;
            }
            // Without touches, keys go to updateRowCursor on a menu row and to updateColumn on a
            // selector row.
            if (GameState.cursor >= 2) {
                updateRowCursor(14, 12);
                return;
            }
            updateColumn(GameState.menuId);
        } else {
            GameState.cursors[GameState.menuId] = GameState.cursor;
            if (GameState.cursor >= 2) {
                if (GameState.cursor - 2 != 7) {
                    unfocusRow(14, GameState.cursor - 2);
                }
                switch (GameState.cursor - 2) {
                    case 0:
                        // Row 0 opens category menu screen 23 at its first row.
                        GameState.cursors[17] = 0;
                        switchScreen((short) 23, (short) 4);
                        break;
                    case 6: {
                        // Offset counts extra days plus 7 per week. For example, elapsedDays 2 and
                        // elapsedWeeks 1 give 9. Any positive offset starts the slider at
                        // dayOfMonth.
                        int offset = Session.current.elapsedDays + Session.current.elapsedWeeks * 7;
                        if (GameState.planFinished) {
                            GameState.pickedDay = GameState.dayOfMonth;
                        } else {
                            GameState.pickedDay = offset > 0 ? GameState.dayOfMonth : Session.current.startDay;
                        }
                        // monthOffset is 0 before the plan starts or while the current month is
                        // the start month, and 1 after that. yearOffset is the difference in
                        // years. For example, a start in month 11 and a current month 0 of the
                        // next year give monthOffset 1 and yearOffset 1.
                        GameState.monthOffset = offset > 0 ? GameState.month == Session.current.startMonth ? 0 : 1 : 0;
                        GameState.yearOffset = offset > 0 ? GameState.year - Session.current.startYear : 0;
                        switchScreen((short) 19, (short) 3);
                        break;
                    }
                    case 7:
                        // Row 7 opens message 11 with text 44. Confirming it commits the session
                        // and shows the self-closing message 12, which switches to screen 18.
                        openMessage((byte) 11, 44);
                        break;
                    default:
                        // Rows 1 to 5 select slots 0 to 4 (cursor − 3), and the day list
                        // starts at the top.
                        GameState.calendarSlot = (byte) (GameState.cursor - 2 - 1);
                        GameState.dayListRow = 0;
                        GameState.dayListTop = 0;
                        switchScreen((short) 21, (short) 3);
                        break;
                }
            }
        }
    }

    public final void enterProfileEditor() {
        // Name and number from an earlier visit are cleared, so case 11 below commits only values
        // collected in this visit.
        GameCalendar.numberValue = null;
        GameCalendar.nameValue = null;
        Widgets.showLayerFrameOnce(4, 1, false);
        Widgets.showLayer(40);
        showSoftKeys(true, 25, (byte) 63, 22, (byte) 64);
        // Every visit starts at the name field and its picker.
        GameState.subMode = 0;
        refreshSelectorTab();
    }

    public final void updateProfileEditor() {
        // The tip waits until the layer 40 animation has finished.
        if (GameState.editorTipPending && Widgets.isFinished(40)) {
            GameState.editorTipPending = false;
            screenSwitching = false;
            // Focused before the message, the name picker also takes the first key typed after it.
            ((Picker) Ui.actors[0]).setFocused(true);
            openMessage((byte) 10, 47);
            return;
        }
        // Key 69 comes every 2000 ms from the repeating timer of refreshTimedNotice and restarts
        // the animation of layer 42.
        if (Keys.isPressed(69)) {
            Widgets.setPaused(Widgets.indexOf(42), false);
        }
        // Key 44 restarts that timer, so the 2000 ms period begins again from this frame.
        if (Keys.isPressed(44)) {
            refreshTimedNotice();
        }
        if (Keys.isPressed(64)) {
            switchScreen((short) 10, (short) 3);
            return;
        }
        // Once the marker has played on a confirmed choice, the next field (5, 9 or 11) follows.
        if (Widgets.isReady(41)) {
            Widgets.remove(41);
            // Field groups: 0 is the name, 1 the number, 2 to 4 the first choice, 5 to 8 the
            // second, 9 and 10 the third, and 11 saves. Confirming at subMode 3 moves to 5, at 7
            // to 9, and at 10 to 11.
            GameState.subMode = (byte) (GameState.subMode < 5 ? 5 : GameState.subMode < 9 ? 9 : 11);
            screen.setSoftKeys(21, (byte) 63, 22, (byte) 64);
            refreshSelectorTab();
            return;
        }
        switch (GameState.subMode) {
            case 0: {
                Picker picker = (Picker) Ui.actors[0];
                if (!picker.focused) {
                    picker.setFocused(true);
                }
                if (Keys.isPressed(63)) {
                    // An empty name shows message 4 (text 42) and a name already in the roster
                    // shows message 5 (text 43). Both close on their timer and return to this
                    // screen.
                    if (picker.getValues().length == 0) {
                        openMessage((byte) 4, 42, currentScreen, true);
                        return;
                    }
                    if (Roster.contains(picker.getValues())) {
                        openMessage((byte) 5, 43, currentScreen, true);
                        return;
                    }
                    GameCalendar.nameValue = picker.getValues();
                    // The name picker is released before refreshSelectorTab adds the number
                    // picker, which case 1 then reads from Ui.actors[0].
                    Ui.releaseControl(0);
                    GameState.subMode = 1;
                    refreshSelectorTab();
                    return;
                }
                break;
            }
            case 1:
                if (Keys.isPressed(63)) {
                    Picker picker = (Picker) Ui.actors[0];
                    // The number must be non-empty and must not start with "0"; "05", for example,
                    // is refused with message 4.
                    if (picker.getValues().length != 0 && !new String(picker.getValues()).startsWith("0")) {
                        GameCalendar.numberValue = picker.getValues();
                        Ui.releaseControl(0);
                        GameState.subMode = 2;
                        screen.setSoftKeys(21, (byte) 63, 22, (byte) 64);
                        refreshSelectorTab();
                        return;
                    }
                    openMessage((byte) 4, 42, currentScreen, true);
                    return;
                }
                break;
            case 2:
            case 3:
            case 4:
                if (Keys.isPressed(63)) {
                    // Confirming a choice shows marker layer 41 over the selected option and hides
                    // both soft keys. Once layer 41 is ready, the isReady check above moves to the
                    // next field group.
                    Widgets.showLayer(41);
                    Widget option = (SpriteItem) Ui.getControl(40, GameState.editorOption);
                    Widgets.moveLayer(41, (short) option.bounds.left, (short) option.bounds.top);
                    screen.setSoftKeys(-1, (byte) -1, -1, (byte) -1);
                    // Tab to stored value: 2 stores 0, 3 stores 2 and 4 stores 1.
                    switch (GameState.subMode) {
                        case 2:
                            GameCalendar.firstChoice = 0;
                            break;
                        case 3:
                            GameCalendar.firstChoice = 2;
                            break;
                        case 4:
                            GameCalendar.firstChoice = 1;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (!Keys.isPressed(12) && !Keys.isPressed(13)) {
                    break;
                }
                // Left at 2 wraps to 4 and right at 4 wraps to 2. Otherwise right adds 1 and left
                // subtracts 1, so 3 with key 13 becomes 4.
                if (GameState.subMode == 2 && Keys.isPressed(12)) {
                    GameState.subMode = 4;
                } else if (GameState.subMode == 4 && Keys.isPressed(13)) {
                    GameState.subMode = 2;
                } else {
                    GameState.subMode = (byte) (Keys.isPressed(13) ? GameState.subMode + 1 : GameState.subMode - 1);
                }
                refreshSelectorTab();
                return;
            case 5:
            case 6:
            case 7:
            case 8:
                if (Keys.isPressed(63)) {
                    Widgets.showLayer(41);
                    Widget option = (SpriteItem) Ui.getControl(40, GameState.editorOption);
                    Widgets.moveLayer(41, (short) option.bounds.left, (short) option.bounds.top);
                    screen.setSoftKeys(-1, (byte) -1, -1, (byte) -1);
                    // Tab 5 stores 3, tab 6 stores 2, tab 7 stores 1 and tab 8 stores 0.
                    switch (GameState.subMode) {
                        case 5:
                            GameCalendar.secondChoice = 3;
                            break;
                        case 6:
                            GameCalendar.secondChoice = 2;
                            break;
                        case 7:
                            GameCalendar.secondChoice = 1;
                            break;
                        default:
                            GameCalendar.secondChoice = 0;
                            break;
                    }
                    return;
                }
                if (!Keys.isPressed(12) && !Keys.isPressed(13)) {
                    break;
                }
                // The tabs wrap between 5 and 8 in the same way as the first group.
                if (GameState.subMode == 5 && Keys.isPressed(12)) {
                    GameState.subMode = 8;
                } else if (GameState.subMode == 8 && Keys.isPressed(13)) {
                    GameState.subMode = 5;
                } else {
                    GameState.subMode = (byte) (Keys.isPressed(13) ? GameState.subMode + 1 : GameState.subMode - 1);
                }
                refreshSelectorTab();
                return;
            case 9:
            case 10:
                if (Keys.isPressed(63)) {
                    Widgets.showLayer(41);
                    Widget option = (SpriteItem) Ui.getControl(40, GameState.editorOption);
                    Widgets.moveLayer(41, (short) option.bounds.left, (short) option.bounds.top);
                    screen.setSoftKeys(-1, (byte) -1, -1, (byte) -1);
                    if (GameState.subMode == 9) {
                        GameCalendar.thirdChoice = 0;
                    } else {
                        GameCalendar.thirdChoice = 1;
                    }
                    return;
                }
                if (!Keys.isPressed(12) && !Keys.isPressed(13)) {
                    break;
                }
                // With two options, either key toggles between 9 and 10.
                GameState.subMode = GameState.subMode == 9 ? (byte) 10 : (byte) 9;
                refreshSelectorTab();
                return;
            case 11:
                if (Keys.isPressed(63)) {
                    // Saves the collected fields into the session and points Roster.openSlot at
                    // the edited slot. It then commits, writes the roster and leaves for screen 29
                    // with creatingProfile cleared.
                    Session.current.setName(GameCalendar.nameValue);
                    Session.current.setNumber(GameCalendar.numberValue);
                    Session.current.firstChoice = GameCalendar.firstChoice;
                    Session.current.secondChoice = GameCalendar.secondChoice;
                    Session.current.thirdChoice = GameCalendar.thirdChoice;
                    Roster.openSlot = GameCalendar.editSlot;
                    Session.current.commit();
                    Roster.saveAll();
                    GameState.creatingProfile = false;
                    switchScreen((short) 29, (short) 3);
                }
                break;
            default:
                break;
        }
    }

    public final void enterDayList() {
        // Six entries per slot, three of them visible at a time.
        GameState.listSize = 6;
        GameState.visibleRows = 3;
        // The list shows 3 of 6 rows. dayListRow is the row inside that window and dayListTop the
        // index of the window's first row, so the selected entry is dayListTop + dayListRow.
        GameState.listTop = GameState.dayListTop;
        GameState.listIndex = (byte) (GameState.dayListTop + GameState.dayListRow);
        GameState.listRow = GameState.dayListRow;
        Widgets.showLayerFrame(4, 1);
        Widgets.showLayer(35);
        placeStageMarkers();
        Widgets.showLayer(43);
        Widgets.playLayer(45, GameState.listRow, false, true);
        updateScrollBar(45);
        // Label 31 is shown for an empty entry (-1) and label 28 for a filled one. Both are
        // deferred while tip 2 is unseen.
        if (Session.current.table[GameState.calendarWeek][GameState.calendarDay][GameState.calendarSlot][GameState.listIndex] == -1) {
            showSoftKeys(!Session.current.isTipShown((byte) 2), 31, (byte) 63, 22, (byte) 64);
        } else {
            showSoftKeys(!Session.current.isTipShown((byte) 2), 28, (byte) 63, 22, (byte) 64);
        }
    }

    public final void updateDayList() {
        if (!Session.current.isTipShown((byte) 2)) {
            Session.current.setTipShown(2);
            screenSwitching = false;
            openMessage((byte) 20, 77);
            return;
        }
        // Code 63, or a touch on the selected row, opens entry picker screen 22.
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.listRow)) {
            switchScreen((short) 22, (short) 4);
            return;
        }
        if (Keys.isPressed(64)) {
            switchScreen((short) 18, (short) 3);
            return;
        }
        // Key 14, or a touch past the three visible rows, clears the selected entry if it holds
        // one; an empty entry is left alone.
        if (Keys.isPressed(14) || Keys.isPressed(98) && GameState.inputIndex >= GameState.visibleRows) {
            if (!Session.current.hasEntry(GameState.calendarWeek, GameState.calendarDay, GameState.calendarSlot, GameState.listIndex)) {
                return;
            }
            Session.current.clearEntry(GameState.calendarWeek, GameState.calendarDay, GameState.calendarSlot, GameState.listIndex);
            // The roster is written right away. The row is then shown empty, and the count of
            // layer 43 is rewritten from countAt for the slot.
            Roster.saveAll();
            ((ValueItem) Ui.getControl(45, GameState.listIndex - GameState.listTop)).setValue(-1);
            ((ValueItem) Ui.getControl(43, 0))
                    .setText((Session.current.countAt(GameState.calendarWeek, GameState.calendarDay, GameState.calendarSlot) + "").getBytes());
            // Below the first visible row, key 12 is pressed so the selection moves up one row. On
            // the first row, layer 45 goes to frame 0, and the soft key changes to label 31 when
            // the slot's first entry is now empty.
            if (GameState.listRow != 0) {
                Keys.press(12);
            } else {
                Widgets.setFrame(45, 0);
                if (Session.current.table[GameState.calendarWeek][GameState.calendarDay][GameState.calendarSlot][0] == -1) {
                    showSoftKeys(!Session.current.isTipShown((byte) 2), 31, (byte) 63, 22, (byte) 64);
                }
            }
        }
        // A touch with inputIndex 3 or more also reaches handleSpinnerInput. That method ignores
        // it and keeps delta at 0, so only the soft key is refreshed.
        if (Keys.isPressed(12) || Keys.isPressed(13) || Keys.isPressed(98)) {
            handleSpinnerInput(45);
            // The left soft key follows the newly selected entry, without deferral.
            if (Session.current.table[GameState.calendarWeek][GameState.calendarDay][GameState.calendarSlot][GameState.listIndex] == -1) {
                screen.setSoftKeys(31, (byte) 63, 22, (byte) 64);
            } else {
                screen.setSoftKeys(28, (byte) 63, 22, (byte) 64);
            }
        }
    }

    public final void enterEntryPicker() {
        GameState.visibleRows = 3;
        GameState.listRow = 0;
        GameState.listIndex = 0;
        GameState.listTop = 0;
        // findPreset maps the value of the selected day-list entry to a preset index, or to -1.
        GameState.presetIndex = GameCalendar.findPreset(Session.current.table[GameState.calendarWeek][GameState.calendarDay][GameState.calendarSlot][GameState.dayListTop + GameState.dayListRow]);
        if (GameState.presetIndex != -1) {
            // A preset offers TableData.extras[preset] choices. Otherwise the choices are the
            // slot's own values, and the visible rows shrink to their number when it is under
            // three; two values give two rows.
            GameState.listSize = (byte) TableData.extras[GameState.presetIndex];
        } else {
            GameState.listValues = Session.current.valuesAt(GameState.calendarWeek, GameState.calendarDay, GameState.calendarSlot);
            GameState.listSize = (byte) GameState.listValues.length;
            if (GameState.listSize < GameState.visibleRows) {
                GameState.visibleRows = GameState.listSize;
            }
        }
        Widgets.playLayer(4, 1, false, false);
        Widgets.showLayer(35);
        placeStageMarkers();
        Widgets.showLayer(43);
        Widgets.playLayer(45, GameState.listRow, false, true);
        showSoftKeys(!Session.current.isTipShown((byte) 4), 21, (byte) 63, 22, (byte) 64);
    }

    public final void updateEntryPicker() {
        if (!Session.current.isTipShown((byte) 4)) {
            Session.current.setTipShown(4);
            screenSwitching = false;
            openMessage((byte) 21, 78);
            return;
        }
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.listRow)) {
            short tableValue;
            if (GameState.presetIndex != -1) {
                // A preset value is breakpoints[preset] + 2 × index; breakpoint 10 with index 3
                // gives 16.
                tableValue = (short) (TableData.breakpoints[GameState.presetIndex] + GameState.listIndex * 2);
            } else {
                tableValue = GameState.listValues[GameState.listIndex];
            }
            // apply stores the value and returns the index where the entry ended up.
            int placed = Session.current.apply(tableValue, GameState.calendarWeek, GameState.calendarDay,
                    GameState.calendarSlot, GameState.dayListTop + GameState.dayListRow);
            Roster.saveAll();
            int cur = GameState.dayListTop + GameState.dayListRow;
            // When the entry moved up, the day-list window follows it. With top 2 and row 1 (entry
            // 3) and the entry placed at 1, row becomes 1 − 2 = −1, is clamped to 0, and top
            // becomes 1, so entry 1 is selected on return.
            if (placed < cur) {
                GameState.dayListRow -= cur - placed;
                if (GameState.dayListRow < 0) {
                    GameState.dayListRow = 0;
                }
                GameState.dayListTop = (byte) (placed - GameState.dayListRow);
            }
            // Both confirm and back return to day list screen 21 through 4.
            switchScreen((short) 21, (short) 4);
        } else if (Keys.isPressed(64)) {
            switchScreen((short) 21, (short) 4);
        } else {
            if (Keys.isPressed(12) || Keys.isPressed(13) || Keys.isPressed(98)) {
                handleSpinnerInput(45);
            }
        }
    }

    public final void enterCategoryMenu() {
        GameState.menuId = 17;
        GameState.cursor = GameState.cursors[GameState.menuId];
        Widgets.showLayerFrame(4, 0);
        Widgets.showLayerFrame(14, 4);
        focusRow(14, GameState.cursor);
        // The soft keys are deferred while tip 8 is unseen.
        showSoftKeys(!Session.current.isTipShown((byte) 8), 21, (byte) 63, 22, (byte) 64);
    }

    public final void updateCategoryMenu() {
        if (!Session.current.isTipShown((byte) 8)) {
            screenSwitching = false;
            Session.current.setTipShown(8);
            openMessage((byte) 22, 79);
            return;
        }
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.cursor)) {
            GameState.cursors[GameState.menuId] = GameState.cursor;
            unfocusRow(14, GameState.cursor);
            // cursors[17] has just been set to the chosen row, so menuId becomes that row's topic
            // menu, 4 + row. Its cursor is zeroed before screen 32 opens.
            GameState.menuId = 4 + GameState.cursors[17];
            GameState.cursors[GameState.menuId] = 0;
            switchScreen((short) 32, (short) 4);
        } else if (Keys.isPressed(64)) {
            switchScreen((short) 18, (short) 3);
        } else {
            // The row focus moves on keys 12 and 13 and on touches.
            if (Keys.isPressed(12) || Keys.isPressed(13) || Keys.isPressed(98)) {
                moveRowFocus(14, Tables.menus[GameState.menuId].length);
            }
        }
    }

    public final void enterCategoryTopics() {
        GameState.menuId = 4 + GameState.cursors[17];
        GameState.cursor = GameState.cursors[GameState.menuId];
        Widgets.showLayerFrame(4, 0);
        Widgets.showLayerFrame(14, 2);
        focusRow(14, GameState.cursor);
        // The tip is offered for category 0, and only while categoryTipPending is set.
        showSoftKeys(GameState.cursors[17] == 0 ? GameState.categoryTipPending : false, 21, (byte) 63, 22, (byte) 64);
    }

    public final void updateCategoryTopics() {
        if (GameState.cursors[17] == 0 && GameState.categoryTipPending) {
            GameState.categoryTipPending = false;
            screenSwitching = false;
            openMessage((byte) 27, 103, currentScreen, false);
            return;
        }
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.cursor)) {
            GameState.cursors[GameState.menuId] = GameState.cursor;
            unfocusRow(14, GameState.cursor);
            prepareTopicPage((byte) 17);
            // Same slot formula as updateTopicMenu, but using cursors[17]. prepareTopicPage fills
            // the page fields with group menu 17, and topic page screen 24 shows them.
            int i = GameState.cursors[17] > 1 ? -1 : 0;
            GameState.pendingSlot = 65 + (GameState.cursors[17] + i) * 5 + GameState.cursor;
            switchScreen((short) 24, (short) 3);
            return;
        }
        if (Keys.isPressed(64)) {
            // Back links screen 23 with 37 before returning to it.
            Resources.linkScreen(23, 37);
            switchScreen((short) 23, (short) 4);
        } else {
            moveRowFocus(14, Tables.menus[GameState.menuId].length);
        }
    }

    public final void enterTopicPage() {
        Widgets.showLayerFrame(4, GameState.backgroundFrame);
        Widgets.showLayerFrame(5, GameState.pageFrame);
        // The left soft key label shows whether the topic is already marked in topicMarks for the
        // current week and day.
        screen.setSoftKeys(Session.current.topicMarks[GameState.calendarWeek][GameState.calendarDay][GameCalendar.indexOf(GameState.pageTitle)] ? 32 : 31, (byte) 63, 22, (byte) 64);
    }

    public final void updateTopicPage() {
        // Key 89 shows tip 16 once for this session.
        if (Keys.isPressed(89) && !Session.current.isTipShown((byte) 16)) {
            Session.current.setTipShown(16);
            openMessage((byte) 23, 80);
            return;
        }
        if (Keys.isPressed(63)) {
            // Toggles the mark of this topic for the selected week and day, then saves. Message 25
            // (text 81) follows a mark and message 26 (text 82) an unmark; both close on their
            // timer and switch to screen 32.
            boolean marked = !Session.current.topicMarks[GameState.calendarWeek][GameState.calendarDay][GameCalendar.indexOf(GameState.pageTitle)];
            Session.current.topicMarks[GameState.calendarWeek][GameState.calendarDay][GameCalendar.indexOf(GameState.pageTitle)] = marked;
            Roster.saveAll();
            openMessage(marked ? (byte) 25 : (byte) 26, marked ? 81 : 82, (short) 32, true);
        } else if (Keys.isPressed(64)) {
            // Back returns to category topics screen 32.
            switchScreen((short) 32, (short) 3);
        } else {
            updatePageTurner(0, (byte) 5);
        }
    }

    public final void enterDatePicker() {
        Widgets.showLayerFrame(4, 0);
        Widgets.showLayer(37);
        Widgets.showLayerOnce(38, true);
        // Only the back key is offered, deferred while tip 32 is unseen.
        showSoftKeys(!Session.current.isTipShown((byte) 32), -1, (byte) -1, 22, (byte) 64);
    }

    public final void updateDatePicker() {
        if (!Session.current.isTipShown((byte) 32)) {
            Session.current.setTipShown(32);
            screenSwitching = false;
            // The tip opens here, and input is handled on later passes through the else branch.
            openMessage((byte) 10, 83);
        } else {
            if (Keys.isPressed(64)) {
                switchScreen((short) 18, (short) 3);
                return;
            }
            // The slider takes input only after the layer 39 animation finishes and while fewer
            // than 4 weeks have passed (planFinished clear).
            if (Widgets.isFinished(39) && Session.current.isTipShown((byte) 32) && !GameState.planFinished) {
                handleSliderInput();
            }
        }
    }

    public final void enterQuizRules() {
        GameState.listIndex = 0;
        GameState.listSize = 6;
        GameState.listRow = 0;
        GameState.visibleRows = 3;
        GameState.listTop = 0;
        // −10 means no marker layer is placed; placeMarker tests for this value.
        GameState.markerLayer = -10;
        Widgets.showLayerFrame(4, 0);
        Widgets.showLayerOnce(54, true);
        // The right soft key uses label 13 with code 64.
        screen.setSoftKeys(25, (byte) 63, 13, (byte) 64);
        SoundPlayer.playSound(1, -1);
    }

    public final void updateQuizRules() {
        if (Keys.isPressed(63)) {
            // When the quiz is complete, code 63 goes to screen 28. Otherwise a question kind is
            // added, the answer choice is reset to 0 and screen 26 opens.
            if (ScoreTracker.isComplete()) {
                switchScreen((short) 28, (short) 3);
            } else {
                ScoreTracker.addRandomKind();
                GameState.answerChoice = 0;
                switchScreen((short) 26, (short) 3);
            }
        } else if (Keys.isPressed(64)) {
            if (ScoreTracker.isComplete()) {
                // Leaving the rules opens message 13 with text 16 when the quiz is finished,
                // and 17 when it is not.
                openMessage((byte) 13, 16);
            } else {
                openMessage((byte) 13, 17);
            }
        } else if (Keys.isPressed(12) || Keys.isPressed(13)) {
            // Arrow keys move the list of layer 54, then placeMarker moves the marker if its
            // target changed.
            handleSpinnerInput(54);
            placeMarker();
        }
        updatePageTurner(0, (byte) 54);
    }

    public final void enterQuizResults() {
        // The percent is updated before layer 55 shows it, and loadCursor is reset.
        ScoreTracker.updatePercent();
        GameState.loadCursor = 0;
        Widgets.showLayerFrame(4, 1);
        Widgets.showLayerOnce(55, true);
        screen.setSoftKeys(25, (byte) 63, 13, (byte) 64);
        SoundPlayer.playSound(2, -1);
    }

    public final void updateQuizResults() {
        if (Keys.isPressed(63)) {
            // Code 63 goes to options screen 9 with the cursor on its first row.
            GameState.cursors[2] = 0;
            switchScreen((short) 9, (short) 3);
        }
        if (Keys.isPressed(64)) {
            // Back opens message 13 with text 16. Confirming it saves the roster and returns to
            // screen 7.
            openMessage((byte) 13, 16);
        }
    }

    public final void enterConfirmDialog() {
        Widgets.playLayer(4, 0, false, false);
        // Kind 1 uses layer 47; other kinds use layer 46.
        if (GameState.dialogKind == 1) {
            Widgets.showLayerOnce(47, true);
        } else {
            Widgets.showLayerOnce(46, true);
        }
        // A label of -1 hides that soft key, as the main menu dialogs do for the left key.
        screen.setSoftKeys(GameState.dialogLeftKey, (byte) 63, GameState.dialogRightKey, (byte) 64);
    }

    public final void updateConfirmDialog() {
        // Cancel is tested before confirm, and a target of -1 disables its key. Without either
        // key, the page turner of the dialog's layer runs.
        if (Keys.isPressed(64) && GameState.cancelTarget != -1) {
            switchScreen(GameState.cancelTarget, GameState.cancelArg);
        } else if (Keys.isPressed(63) && GameState.confirmTarget != -1) {
            // Confirming into screen 26 starts the quiz afresh before the switch.
            if (GameState.confirmTarget == 26) {
                ScoreTracker.reset();
            }
            switchScreen(GameState.confirmTarget, GameState.confirmArg);
        } else if (GameState.dialogKind == 1) {
            updatePageTurner(0, (byte) 47);
        } else {
            updatePageTurner(0, (byte) 46);
        }
    }

    public final void enterMessage() {
        // A deferred showSoftKeys left the UI modal. It is released here so the message can take
        // input.
        if (GameState.softKeysDeferred) {
            Ui.setModal(false);
        }
        // The screen underneath is frozen; exitMessage pops it again.
        pushState(false);
        // Messages opened with autoClose=true close themselves: a 2000 ms timer fires key 66, which
        // updateMessage treats like a dismiss.
        if (GameState.hasTimer) {
            GameState.messageTimer = Timers.add(2000, 66, false);
            Timers.resume(GameState.messageTimer);
        }
        // Per type: which layer shows the message (layer 48 at frames 0 to 3, or layer 18 or 19)
        // and which soft keys it offers. The types without soft keys (2 to 6, 12, 25, 26) are
        // opened with autoClose and close on their timer or on keys 44, 14 and 15.
        switch (GameState.messageType) {
            case 0:
            case 1:
            case 11:
            case 17:
                Widgets.showLayerFrame(48, 2);
                screen.setSoftKeys(23, (byte) 63, 24, (byte) 64);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 12:
            case 25:
            case 26:
                Widgets.showLayerFrame(48, 2);
                screen.setSoftKeys(-1, (byte) -1, -1, (byte) -1);
                return;
            case 7:
                // The volume message stops the music unless the pause menu is open under it;
                // enterPauseMenu has already stopped the music in that case.
                if (!isPauseMenuOpen()) {
                    SoundPlayer.stopSound();
                }
                Widgets.showLayer(18);
                screen.setSoftKeys(-1, (byte) -1, 22, (byte) 64);
                return;
            case 8:
                Widgets.showLayerFrame(48, 0);
                screen.setSoftKeys(27, (byte) 63, 22, (byte) 64);
                return;
            case 9:
                Widgets.showLayerFrame(48, 0);
                screen.setSoftKeys(-1, (byte) -1, 22, (byte) 64);
                return;
            case 10:
                Widgets.showLayerFrame(48, 0);
                screen.setSoftKeys(25, (byte) 63, -1, (byte) -1);
                return;
            case 13:
            case 14:
                Widgets.showLayer(19);
                screen.setSoftKeys(23, (byte) 63, 24, (byte) 64);
                return;
            case 15:
                Widgets.showLayerFrame(48, 2);
                screen.setSoftKeys(25, (byte) 63, 22, (byte) 64);
                return;
            case 16:
                Widgets.showLayerFrame(48, 3);
                screen.setSoftKeys(25, (byte) 63, -1, (byte) -1);
                return;
            case 18:
                Widgets.showLayerFrame(48, 1);
                screen.setSoftKeys(0, (byte) 63, 22, (byte) 64);
                return;
            case 19:
                Widgets.showLayerFrame(48, 2);
                screen.setSoftKeys(-1, (byte) -1, 22, (byte) 64);
                return;
            case 20:
            case 21:
            case 22:
            case 23:
            case 27:
            case 28:
            case 29:
                Widgets.showLayerFrame(48, 2);
                screen.setSoftKeys(25, (byte) 63, -1, (byte) -1);
                return;
            default:
                return;
        }
    }

    public final void updateMessage() {
        // Code 63 confirms, with an action chosen by messageType.
        if (Keys.isPressed(63)) {
            switch (GameState.messageType) {
                case 0:
                    // run() sees exitRequest 2 on its next loop check and ends.
                    CMIDlet.exitRequest = 2;
                    break;
                case 1:
                    // Clears the slot, puts the cursor on the delete row and shows the
                    // self-closing message 3, which then switches to screen 10.
                    Roster.clearSlot(GameState.cursor);
                    GameState.cursor = 3;
                    popState(false);
                    openMessage((byte) 3, 40, (short) 10, true);
                    break;
                case 7:
                    // Stores and applies the new level. The left soft key is hidden because the
                    // level now matches the stored one.
                    Roster.storeLevel(SoundPlayer.volumeLevel);
                    SoundPlayer.setAllVolumes(SoundPlayer.volumeLevel);
                    screen.setSoftKeys(-1, (byte) -1, 22, (byte) 64);
                    break;
                case 8:
                    try {
                        // Opens the link under the cursor. Any Throwable is ignored, and the
                        // message then returns to its saved screen.
                        CMIDlet.midlet.platformRequest(appPropertyValues[GameState.cursor]);
                        Thread.sleep(100L);
                    } catch (Throwable th) {
                    }
                    gotoScreen(GameState.savedScreen);
                    break;
                case 11:
                    Session.current.commit();
                    openMessage((byte) 12, 45, (short) 18, true);
                    break;
                case 13:
                    GameState.cursors[1] = 0;
                    Roster.saveAll();
                    switchScreen((short) 7, (short) 3);
                    break;
                case 14:
                    // Restores the cursor from cursors[1]. Quiz screens 26 to 28 save the roster,
                    // and mini-game screen 33 clears the calendar, before the game is left.
                    GameState.cursor = GameState.cursors[1];
                    switch (GameState.pausedScreen) {
                        case 26:
                        case 27:
                        case 28:
                            Roster.saveAll();
                            break;
                        case 33:
                            GameCalendar.clear();
                            break;
                        default:
                            break;
                    }
                    // Leaving the game from the pause menu pops the pause state, clears pauseMenuId
                    // and returns to screen 7.
                    popState(false);
                    GameState.pauseMenuId = -1;
                    switchScreen((short) 7, (short) 3);
                    break;
                case 15:
                    // Over screen 26, confirm continues to 27; over screen 30 it goes to 15; over
                    // other saved screens it does nothing.
                    switch (GameState.savedScreen) {
                        case 26:
                            switchScreen((short) 27, (short) 3);
                            break;
                        case 30:
                            switchScreen((short) 15, (short) 4);
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    switch (GameState.savedScreen) {
                        case 33:
                            // Over the mini-game, confirm starts the next round through
                            // startMiniGame.
                            startMiniGame();
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    gotoScreen(GameState.savedScreen);
                    break;
                default:
                    // The remaining types return to the screen they were opened over.
                    gotoScreen(GameState.savedScreen);
                    break;
            }
        } else if (Keys.isPressed(64)) {
            // Code 64 cancels, with an action chosen by messageType.
            switch (GameState.messageType) {
                case 0:
                case 1:
                case 8:
                case 9:
                case 11:
                case 13:
                case 14:
                case 19:
                    gotoScreen(GameState.savedScreen);
                    break;
                case 7:
                    // Cancel restores the stored volume level and, outside the pause menu (screen
                    // 25), restarts the music that was playing.
                    SoundPlayer.volumeLevel = Roster.volumeLevel;
                    Widgets.remove(2);
                    if (previousScreen != 25) {
                        SoundPlayer.stopSound();
                        SoundPlayer.playSound(SoundPlayer.lastRequest, -1);
                    }
                    gotoScreen(GameState.savedScreen);
                    break;
                case 15:
                    if (GameState.savedScreen == 26) {
                        // Cancelling message 15 over screen 26 removes the answer recorded just
                        // before it opened.
                        ScoreTracker.removeAnswer();
                    }
                    gotoScreen(GameState.savedScreen);
                    break;
                case 17:
                case 18:
                    // Cancelling types 17 and 18 clears the calendar and goes to screen 7.
                    GameCalendar.clear();
                    switchScreen((short) 7, (short) 3);
                    break;
                default:
                    break;
            }
        } else if (Keys.isPressed(66) || Keys.isPressed(44) || Keys.isPressed(14) || Keys.isPressed(15)) {
            // Key 66 (the 2000 ms message timer) and keys 44, 14 and 15 dismiss the self-closing
            // types. For type 7, keys 14 and 15 adjust the volume instead.
            switch (GameState.messageType) {
                case 2:
                    switchScreen((short) 11, (short) 4);
                    break;
                case 3:
                    switchScreen((short) 10, (short) 4);
                    break;
                case 4:
                case 5:
                case 6:
                    gotoScreen(GameState.savedScreen);
                    break;
                case 7:
                    adjustVolume();
                    break;
                case 12:
                    switchScreen((short) 18, (short) 3);
                    break;
                case 25:
                case 26:
                    switchScreen((short) 32, (short) 3);
                    break;
                default:
                    break;
            }
        }
        // The message arrows of layer 48, pair 1, animate on key 92.
        updatePageTurner(1, (byte) 48);
    }

    public final void exitMessage() {
        // Types 2 and 3 keep the last layer; every other type removes it.
        if (GameState.messageType != 2 && GameState.messageType != 3) {
            Widgets.removeLastLayers(1);
        }
        // The auto-close timer is stopped and forgotten, so its key 66 does not reach the next
        // screen.
        if (GameState.messageTimer != -1) {
            Timers.stop(GameState.messageTimer);
            GameState.messageTimer = -1;
        }
        popState(false);
        // The soft keys saved by a deferred showSoftKeys are restored only when no pause menu is
        // open under the message.
        if (!isPauseMenuOpen() && GameState.softKeysDeferred) {
            GameState.softKeysDeferred = false;
            screen.setSoftKeys(GameState.deferredLeftKey, GameState.deferredLeftCode, GameState.deferredRightKey, GameState.deferredRightCode);
        }
        // Both side buttons are cleared on every message exit.
        Ui.sideButtons[0] = null;
        Ui.sideButtons[1] = null;
    }

    public final void enterPauseMenu() {
        // Freezes the paused screen and stops its music. Layer 16 holds the items and layer 17 the
        // highlight.
        pushState(false);
        SoundPlayer.stopSound();
        Widgets.playLayer(16, 0, false, false);
        Widgets.placeLayer(17, 0, 0, true);
        screen.setSoftKeys(21, (byte) 63, -1, (byte) -1);
    }

    public final void updatePauseMenu() {
        if (Keys.isPressed(63) || (Keys.isPressed(98) && GameState.inputIndex == GameState.pauseCursor)) {
            // Items come from menu 13 or 14, chosen by pickPauseMenu, so item ids, not row
            // numbers, decide the action.
            switch (Tables.menus[GameState.pauseMenuId][GameState.pauseCursor]) {
                case 1:
                    openMessage((byte) 7, 1);
                    return;
                case 3:
                    switch (GameState.pausedScreen) {
                        case 33:
                            openMessage((byte) 19, 94);
                            return;
                        default:
                            return;
                    }
                case 13:
                    // A quiz with answers that is not yet complete gets quit text 17; everything
                    // else gets text 16.
                    if (isQuizScreen() && ScoreTracker.index > 0 && !ScoreTracker.isComplete()) {
                        openMessage((byte) 14, 17);
                        return;
                    } else {
                        openMessage((byte) 14, 16);
                        return;
                    }
                case 14:
                    // Resume: the last sound is replayed when it was requested with loop -1, and
                    // the paused screen returns through gotoScreen.
                    if (SoundPlayer.lastRequest != -1 && SoundPlayer.lastLoop == -1) {
                        SoundPlayer.playSound(SoundPlayer.lastRequest, SoundPlayer.lastLoop);
                    }
                    gotoScreen(GameState.pausedScreen);
                    return;
                default:
                    return;
            }
        } else if (Keys.isPressed(12) || Keys.isPressed(13) || Keys.isPressed(98)) {
            if (Keys.isPressed(12)) {
                // The cursor wraps over the menu's items, and a touch jumps to the touched item.
                GameState.pauseCursor = GameState.pauseCursor == 0 ?
                        Tables.menus[GameState.pauseMenuId].length - 1 :
                        GameState.pauseCursor - 1;
            } else if (Keys.isPressed(13)) {
                GameState.pauseCursor = GameState.pauseCursor == Tables.menus[GameState.pauseMenuId].length - 1 ? 0
                        : GameState.pauseCursor + 1;
            } else {
                GameState.pauseCursor = GameState.inputIndex;
            }
            // Highlight layer 17 moves onto the entry, restarts its animation and shows the
            // entry's item id.
            Widget entry = (ValueItem) Ui.getControl(16, GameState.pauseCursor);
            Widgets.moveLayer(17, entry.bounds.left, entry.bounds.top);
            Widgets.setPaused(Widgets.indexOf(17), false);
            ((ValueItem) Ui.getControl(17, 0)).setValue(Tables.menus[GameState.pauseMenuId][GameState.pauseCursor]);
        }
    }

    public final void exitPauseMenu() {
        Widgets.remove(17);
        Widgets.remove(16);
        popState(false);
        Ui.itemButtons = null;
        GameState.pauseMenuId = -1;
        // Messages opened from the pause menu overwrite savedScreen and messageType, so the values
        // saved by openPauseMenu are put back.
        GameState.savedScreen = GameState.pausedSavedScreen;
        GameState.messageType = GameState.pausedMessageType;
    }

    public final void enterInterruption() {
        pushState(false);
        Widgets.showLayer(20);
        SoundPlayer.stopSound();
        Ui.hud.setEnabled(true);
        // One soft key, label 14 with code 63.
        screen.setSoftKeys(14, (byte) 63, -1, (byte) -1);
    }

    public final void updateInterruption() {
        if (Keys.isPressed(63)) {
            // The music restarts unless the interruption covered the volume message (screen 8,
            // type 7), whose enter handler had stopped it.
            if (SoundPlayer.lastRequest != -1 && SoundPlayer.lastLoop == -1
                    && (GameState.pausedScreen != 8 || GameState.messageType != 7)) {
                SoundPlayer.playSound(SoundPlayer.lastRequest, SoundPlayer.lastLoop);
            }
            if (GameState.pausedScreen == 5) {
                Ui.hud.setEnabled(false);
            }
            gotoScreen(GameState.pausedScreen);
        }
    }

    public final void exitInterruption() {
        Widgets.remove(20);
        popState(false);
        // Restores the savedScreen and messageType that openInterruption saved, which messages may
        // have overwritten.
        GameState.savedScreen = GameState.pausedSavedScreen;
        GameState.messageType = GameState.pausedMessageType;
    }

    public final void enterQuizChoice() {
        Widgets.playLayer(4, 1, false, false);
        Widgets.showLayerOnce(49, true);
        Widgets.showLayer(50);
        // The undo key is offered only when ScoreTracker can undo.
        if (ScoreTracker.canUndo()) {
            screen.setSoftKeys(21, (byte) 63, 22, (byte) 64);
        } else {
            screen.setSoftKeys(21, (byte) 63, -1, (byte) -1);
        }
        SoundPlayer.playSound(1, -1);
    }

    public final void updateQuizChoice() {
        if (Keys.isPressed(63)) {
            // answer records the current choice. The midpoint and completion checks below run
            // after it.
            ScoreTracker.answer(GameState.answerChoice);
            // Failure and completion are checked after answer(), and both save before showing
            // their result message (503 or 504).
            if (ScoreTracker.isMidpoint()) {
                Roster.saveAll();
                openMessage((byte) 15, 503);
                return;
            }
            if (ScoreTracker.isComplete()) {
                Roster.saveAll();
                openMessage((byte) 15, 504);
                return;
            }
            // Otherwise the next question is prepared: a new kind, choice 0 and both text lines
            // rewritten. Undo becomes available.
            ScoreTracker.addRandomKind();
            GameState.answerChoice = 0;
            ((ValueItem) Ui.getControl(49, 0)).setText(ScoreTracker.formatQuestionLine());
            ((ValueItem) Ui.getControl(49, 1)).setText(ScoreTracker.formatLabel(GameState.answerChoice));
            screen.setSoftKeys(21, (byte) 63, 22, (byte) 64);
            return;
        }
        if (Keys.isPressed(64)) {
            // Undo removes the last answer and redraws both lines. When no further undo is
            // possible, the right key is hidden.
            ScoreTracker.undo();
            ((ValueItem) Ui.getControl(49, 0)).setText(ScoreTracker.formatQuestionLine());
            ((ValueItem) Ui.getControl(49, 1)).setText(ScoreTracker.formatLabel(GameState.answerChoice));
            if (!ScoreTracker.canUndo()) {
                screen.setSoftKeys(21, (byte) 63, -1, (byte) -1);
                return;
            }
        } else {
            if (Keys.isPressed(14)) {
                Widgets.setPaused(Widgets.indexOf(50), false);
                Widgets.setDirection(50, 0);
                // Choices wrap over 0 to 2: left from 0 gives 2 and right from 2 gives 0. Layer 50
                // is unpaused with direction 0 for left and 1 for right.
                GameState.answerChoice = (byte) (GameState.answerChoice == 0 ? 2 : GameState.answerChoice - 1);
                ((ValueItem) Ui.getControl(49, 1)).setText(ScoreTracker.formatLabel(GameState.answerChoice));
                return;
            }
            if (Keys.isPressed(15)) {
                Widgets.setPaused(Widgets.indexOf(50), false);
                Widgets.setDirection(50, 1);
                GameState.answerChoice = (byte) (GameState.answerChoice == 2 ? 0 : GameState.answerChoice + 1);
                ((ValueItem) Ui.getControl(49, 1)).setText(ScoreTracker.formatLabel(GameState.answerChoice));
            }
        }
    }

    public final void enterMiniGame() {
        // Two repeating timers: repeatTimer (40 ms) fires key 71 and repeatDelayTimer (80 ms) fires
        // key 91.
        GameState.repeatTimer = Timers.add(40, 71, true);
        GameState.repeatDelayTimer = Timers.add(80, 91, true);
        Widgets.showLayer(58);
        Widgets.showLayer(61);
        Widgets.showLayer(60);
        Widgets.placeLayer(62, 0, 0, false);
        Widgets.showLayer(59);
        // Each sprite's layer is placed before layer 63.
        for (int i = 0; i < GameCalendar.sprites.length; i++) {
            Widgets.placeLayer(GameCalendar.sprites[i].layer, 0, 0, false);
        }
        Widgets.placeLayer(63, 0, 0, false);
        // When returning to the mini-game with instructionsPending set, layer 63 stays hidden until
        // updateMiniGame has shown the message.
        if (GameState.instructionsPending) {
            Widgets.setHidden(63, true);
        }
        // Soft keys: label 101 with code 63, and label 15 with code 64, which opens the pause
        // menu.
        screen.setSoftKeys(101, (byte) 63, 15, (byte) 64);
        GameCalendar.spawnSprite();
        SoundPlayer.playSound(-1, 0);
        // screenSwitching makes run() call updateMiniGame on the next pass even without input.
        screenSwitching = true;
    }

    public final void updateMiniGame() {
        if (GameState.instructionsPending) {
            openMessage((byte) 18, 94);
            Widgets.setHidden(63, false);
            GameState.instructionsPending = false;
            screenSwitching = false;
            return;
        }
        // screenSwitching is cleared; from here on, the repeating timers supply key presses.
        screenSwitching = false;
        for (int i = 0; i < GameCalendar.sprites.length; i++) {
            // Each sprite is updated before the timer keys are handled.
            GameCalendar.sprites[i].update();
        }
        // Key 91 hands over from the slow timer to the fast one by rewinding repeatTimer, starting
        // it and stopping repeatDelayTimer.
        if (Keys.isPressed(91)) {
            Timers.restart(GameState.repeatTimer);
            Timers.resume(GameState.repeatTimer);
            Timers.pause(GameState.repeatDelayTimer);
        }
        if (Keys.isPressed(71)) {
            // Key 71 presses the last key again, which repeats it while the fast timer runs.
            Keys.press(Ui.lastKey);
        }
        if (Keys.isPressed(88)) {
            // The lives cell blinks: odd counts use font 0 and even counts font 5. After the fifth
            // tick, which uses font 0, the timer is stopped and the count reset.
            GameCalendar.livesBlinks++;
            ((ValueItem) Ui.getControl(59, GameState.livesCell)).setFont(
                    GameCalendar.livesBlinks % 2 == 0 ? (byte) 5 : (byte) 0);
            if (GameCalendar.livesBlinks >= 5) {
                Timers.stop(GameCalendar.livesBlinkTimer);
                GameCalendar.livesBlinkTimer = -1;
                GameCalendar.livesBlinks = 0;
            }
        }
        if (Keys.isPressed(90)) {
            // The score cell blinks the same way with its own timer and count.
            GameCalendar.scoreBlinks++;
            ((ValueItem) Ui.getControl(59, GameState.scoreCell)).setFont(
                    GameCalendar.scoreBlinks % 2 == 0 ? (byte) 5 : (byte) 0);
            if (GameCalendar.scoreBlinks >= 5) {
                Timers.stop(GameCalendar.scoreBlinkTimer);
                GameCalendar.scoreBlinkTimer = -1;
                GameCalendar.scoreBlinks = 0;
            }
        }
        if (Keys.isPressed(80)) {
            Notifier.instance.ticks++;
            Notifier.instance.setState(4);
            // After 25 ticks the notifier's timer is released. If tryFace fails, the notifier
            // is put back into state 4.
            if (Notifier.instance.ticks >= 25) {
                Timers.stop(Notifier.instance.timerId);
                Notifier.instance.timerId = -1;
                Notifier.instance.ticks = 0;
                if (!Notifier.instance.tryFace(Notifier.facing)) {
                    Notifier.instance.setState(4);
                }
            }
        }
        if (Keys.isPressed(81)) {
            // Scroll both background strips left and wrap them around at the screen edge.
            Widget first = (SpriteItem) Ui.getControl(61, 0);
            Widget second = (SpriteItem) Ui.getControl(61, 1);
            first.moveBy(-1, 0);
            second.moveBy(-1, 0);
            // A strip that has moved fully off the left edge goes back to x 240. With width 240, a
            // left edge of −241 gives −1 < 0, so the strip moves to 240.
            if (first.bounds.left + second.bounds.getWidth() < 0) {
                first.moveTo(240, first.bounds.top);
            }
            if (second.bounds.left + second.bounds.getWidth() < 0) {
                second.moveTo(240, second.bounds.top);
            }
            // The strip positions are copied to GameCalendar.
            GameCalendar.firstStripX = first.bounds.left;
            GameCalendar.secondStripX = second.bounds.left;
        }
        Notifier.instance.update();
        if (Keys.isPressed(64)) {
            openPauseMenu();
        } else if (Keys.isPressed(14)) {
            // Keys 14 and 15 choose notifier state 0 or 1, swapped while the notifier's timer
            // runs.
            Notifier.instance.setState(Notifier.instance.timerId == -1 ? 0 : 1);
        } else if (Keys.isPressed(15)) {
            Notifier.instance.setState(Notifier.instance.timerId == -1 ? 1 : 0);
        }
    }

    public final void enterInfoScreen() {
        // Freezes the screen underneath and shows layer 70.
        pushState(false);
        Widgets.showLayer(70);
    }

    // Freezes the current layers and timers before an overlay is shown.
    public static final void pushState(boolean z) {
        // The mask arrays are created on first use, starting at depth 0.
        if (savedLayerMasks == null) {
            savedLayerMasks = new int[3];
            savedTimerMasks = new int[3];
            stackDepth = 0;
        }
        // The hud is saved, keys are suspended and all key state is cleared, so the press that
        // opened the overlay does not reach it.
        Ui.hud.saveAndClear();
        Keys.suspend();
        Keys.clearHeld();
        Keys.endFrame();
        Keys.clearNewPresses();
        // Layers whose bit is clear in pausedMask are paused; the mask is kept so popState can
        // resume the same set.
        savedLayerMasks[stackDepth] = Widgets.pausedMask;
        for (int i = 0; i < Widgets.layerCount; i++) {
            if ((savedLayerMasks[stackDepth] & 1 << i) == 0) {
                Widgets.setPaused(i, true);
            }
        }
        // The timer mask is read before Timers.pause stops the timers, so it records which timers
        // were running.
        savedTimerMasks[stackDepth] = Timers.getPausedMask();
        // Stops all timers (-1000 being the id passed to Timers.pause) after their mask has been
        // saved.
        Timers.pause(-1000);
        // The depth rises after both masks are stored at the old depth.
        stackDepth++;
    }

    // Restores what the matching pushState froze.
    public static final void popState(boolean z) {
        // With nothing pushed, the call does nothing.
        if (stackDepth - 1 < 0) {
            return;
        }
        // A collection is requested and the thread sleeps 30 ms before anything is restored.
        System.gc();
        try {
            Thread.sleep(30L);
        } catch (Exception e) {
        }
        stackDepth--;
        // Layers that were running at push time are unpaused; layers already paused then stay
        // paused.
        for (int i = 0; i < Widgets.layerCount; i++) {
            if ((savedLayerMasks[stackDepth] & 1 << i) == 0) {
                Widgets.setPaused(i, false);
            }
        }
        // Keys are cleared again before they resume, so presses made in the overlay do not reach
        // the restored screen.
        Ui.hud.restore();
        Keys.clearHeld();
        Keys.endFrame();
        Keys.clearNewPresses();
        Keys.resume();
        // Timer ids 0 to 19 that were running at push time are resumed.
        for (int i = 0; i < 20; i++) {
            if ((savedTimerMasks[stackDepth] & 1 << i) == 0) {
                Timers.resume(i);
            }
        }
    }

    /**
     * Opens message screen 8 of the given type and returns to the current screen. exitOnSwitch is
     * cleared unless a message is already showing.
     */
    public final void openMessage(byte messageType, int textId) {
        // No timer: this message stays until a key closes it, and it returns to the current
        // screen.
        GameState.hasTimer = false;
        GameState.messageType = messageType;
        GameState.messageText = textId;
        GameState.savedScreen = currentScreen;
        switchScreen((short) 8, (short) 4);
        // On screen 8, exitOnSwitch is not touched, so run() can call exitMessage for the message
        // being replaced before the new one enters.
        if (currentScreen != 8) {
            exitOnSwitch = false;
        }
    }

    public final void openMessage(byte messageType, int textId, short returnScreen, boolean autoClose) {
        // autoClose arms the 2000 ms timer in enterMessage, and returnScreen is where gotoScreen
        // returns.
        GameState.hasTimer = autoClose;
        GameState.messageType = messageType;
        GameState.messageText = textId;
        GameState.savedScreen = returnScreen;
        switchScreen((short) 8, (short) 4);
        if (currentScreen != 8) {
            exitOnSwitch = false;
        }
    }

    /**
     * Stores the text, the soft-key labels and both targets in GameState, then requests screen 12
     * with via. updateConfirmDialog reads these fields.
     */
    public final void openDialog(int kind, int textId, int leftKey, short confirmTarget, short confirmArg, int rightKey, short cancelTarget, short cancelArg, short via) {
        GameState.dialogKind = (byte) kind;
        GameState.dialogText = textId;
        GameState.dialogLeftKey = leftKey;
        GameState.dialogRightKey = rightKey;
        GameState.confirmTarget = confirmTarget;
        GameState.cancelTarget = cancelTarget;
        GameState.confirmArg = confirmArg;
        GameState.cancelArg = cancelArg;
        switchScreen((short) 12, via);
    }

    public final void closeMenuThenOpenDialog(int kind, int textId, int leftKey, short confirmTarget, short confirmArg, int rightKey, short cancelTarget, short cancelArg, short via) {
        // Holds the same fields as openDialog in the pending set, with pendingScreen 12. No switch
        // is made here; layer 10 is removed and layer 9 plays from its last frame.
        GameState.pendingKind = (byte) kind;
        GameState.pendingText = textId;
        GameState.pendingLeftKey = leftKey;
        GameState.pendingRightKey = rightKey;
        GameState.pendingConfirm = confirmTarget;
        GameState.pendingCancel = cancelTarget;
        GameState.pendingConfirmArg = confirmArg;
        GameState.pendingCancelArg = cancelArg;
        GameState.pendingScreenArg = via;
        GameState.pendingScreen = 12;
        // The menu and cursor are stored as returnMenuId and returnCursor before the menu closes.
        GameState.returnMenuId = GameState.menuId;
        GameState.returnCursor = GameState.cursor;
        Widgets.remove(10);
        Widgets.playLayer(9, Resources.frameCount(9) - 1, true, true);
    }

    /**
     * Same closing animation as closeMenuThenOpenDialog, with a plain screen target.
     */
    public final void closeMenuThenSwitch(short target, short via) {
        GameState.pendingScreen = target;
        GameState.pendingScreenArg = via;
        GameState.returnMenuId = GameState.menuId;
        GameState.returnCursor = GameState.cursor;
        Widgets.remove(10);
        Widgets.playLayer(9, Resources.frameCount(9) - 1, true, true);
    }

    public final void openPauseMenu() {
        // A pause that cannot open now (screen 3, a switch under way, or a transition key this
        // frame) is queued through pauseQueued, and run() retries it.
        if (!isLoadingScreen(currentScreen) && GameState.queuedState != 0 && !enterOnSwitch && !screenSwitching
                && !Keys.isPressed(42)) {
            // Menu 14 in the mini-game and 13 elsewhere, with the cursor at the top. The screen,
            // savedScreen and messageType are saved for resume and for exitPauseMenu.
            GameState.pauseMenuId = pickPauseMenu();
            GameState.pauseCursor = 0;
            GameState.pausedScreen = currentScreen;
            GameState.pausedSavedScreen = GameState.savedScreen;
            GameState.pausedMessageType = GameState.messageType;
            switchScreen((short) 25, (short) 4);
            // exitOnSwitch is cleared so the paused screen's exit handler does not run.
            exitOnSwitch = false;
            return;
        }
        GameState.pauseQueued = true;
    }

    public final void openInterruption() {
        // On loading screen 3 the request waits in interruptionQueued, which run() retries.
        if (isLoadingScreen(currentScreen)) {
            GameState.interruptionQueued = true;
            return;
        }
        GameState.pausedScreen = currentScreen;
        GameState.pausedSavedScreen = GameState.savedScreen;
        GameState.pausedMessageType = GameState.messageType;
        // Screen 39 covers the current one without running its exit handler.
        switchScreen((short) 39, (short) 4);
        exitOnSwitch = false;
    }

    public final void startMiniGame() {
        // Per-round counters and both blink counts are reset.
        GameUnit.spawnCount = 0;
        GameUnit.placementTries = 0;
        GameCalendar.livesBlinks = 0;
        GameCalendar.scoreBlinks = 0;
        // The first round loads screen 33 and waits in a loop until Resources finishes before the
        // game starts. Later rounds only advance turnIndex.
        if (GameCalendar.sprites == null) {
            Resources.queueScreen((short) 33);
            Resources.startLoading();
            while (Resources.isLoading()) {
            }
            GameCalendar.startGame();
            switchScreen((short) 33, (short) 4);
        } else {
            Notifier.instance.ticks = 0;
            GameCalendar.turnIndex++;
            switchScreen((short) 33, (short) 4);
        }
        // The number of sprites for the round is TableData.unitCounts[turnIndex], and sprite i uses id
        // 64+i.
        GameCalendar.sprites = new GameUnit[TableData.unitCounts[GameCalendar.turnIndex]];
        // The sprites are built after the switch request because the switch takes effect only in
        // run(), so enterMiniGame places these sprites.
        for (int i = 0; i < GameCalendar.sprites.length; i++) {
            GameCalendar.sprites[i] = new GameUnit(64 + i);
        }
    }

    /**
     * Only screen 3 counts as a loading screen.
     */
    public final boolean isLoadingScreen(int screenId) {
        switch (screenId) {
            case 3:
                return true;
            default:
                return false;
        }
    }

    public final boolean isPauseMenuOpen() {
        return GameState.pauseMenuId != -1;
    }

    /**
     * Decides whether a pause may start now. It refuses while the pause menu is open, on the
     * listed screens, on dialogs that cancel to screen 6 and on many message types. For a
     * self-closing message of type 25 or 26, it also sets pauseAfterMessage.
     */
    public final boolean isPauseAllowed() {
        if (isPauseMenuOpen()) {
            return false;
        }
        short screen = currentScreen;
        // Screen 3 is judged by the screen it is loading (loadTarget), both here and in
        // isInterruptAllowed.
        if (isLoadingScreen(screen)) {
            screen = loadTarget;
        }
        switch (screen) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 17:
            case 20:
            case 30:
            case 38:
            case 39:
                return false;
            case 8:
                // A self-closing message never allows a pause. For types 25 and 26 the refusal
                // sets pauseAfterMessage, so run() opens the pause after the message closes.
                if (GameState.hasTimer) {
                    if (GameState.messageType == 25 || GameState.messageType == 26) {
                        GameState.pauseAfterMessage = true;
                    }
                    return false;
                }
                switch (GameState.messageType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 13:
                    case 18:
                    case 28:
                        return false;
                    // Message 10 refuses over screen 20 and allows a pause elsewhere; message 15
                    // refuses over screen 30.
                    case 10:
                        switch (GameState.savedScreen) {
                            case 20:
                                return false;
                            default:
                                return true;
                        }
                    case 15:
                        switch (GameState.savedScreen) {
                            case 30:
                                return false;
                            default:
                                return true;
                        }
                    default:
                        return true;
                }
            case 12:
                // Dialogs whose cancel target is 6, such as the main menu dialogs, refuse a pause.
                switch (GameState.cancelTarget) {
                    case 6:
                        return false;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

    /**
     * Refuses while the pause menu is open and on screens 1, 38 and 39. Messages allow an
     * interruption only over screens 6, 7, 11, 17 or 30, and dialogs only when they cancel to 6,
     * the reverse of the pause rule.
     */
    public final boolean isInterruptAllowed() {
        if (isPauseMenuOpen()) {
            return false;
        }
        short screen = currentScreen;
        if (isLoadingScreen(screen)) {
            screen = loadTarget;
        }
        switch (screen) {
            case 1:
            case 38:
            case 39:
                return false;
            case 8:
                switch (GameState.savedScreen) {
                    case 6:
                    case 7:
                    case 11:
                    case 17:
                    case 30:
                        return true;
                    default:
                        return false;
                }
            case 12:
                switch (GameState.cancelTarget) {
                    case 6:
                        return true;
                    default:
                        return false;
                }
            default:
                return true;
        }
    }

    /**
     * Menu 14 on mini-game screen 33, menu 13 elsewhere.
     */
    public final int pickPauseMenu() {
        switch (currentScreen) {
            case 33:
                return 14;
            default:
                return 13;
        }
    }

    /**
     * Keys 14 and 15 lower or raise the level within 0 to 4. Each move plays the matching segment
     * of layer 2 and previews sound 3 at the new level.
     */
    public final void adjustVolume() {
        if (Keys.isPressed(14) && SoundPlayer.volumeLevel > 0) {
            // Moves the volume animation one step down. For example, with frameCount 40 and volume
            // level 3, frame 20 + 5×1 + 1 = 26.
            Widgets.setFrame(2, Resources.frameCount(2) / 2 + 5 * (5 - SoundPlayer.volumeLevel - 1) + 1);
            Widgets.setPaused(Widgets.indexOf(2), false);
            SoundPlayer.volumeLevel--;
            SoundPlayer.setVolume(3, SoundPlayer.volumeLevel);
            SoundPlayer.playSound(3, 0);
            // On screen 2 the soft keys are left as they are.
            if (currentScreen != 2) {
                // The left soft key is offered only while the volume level differs from the stored
                // level, so there is something to save.
                if (SoundPlayer.volumeLevel != Roster.volumeLevel) {
                    screen.setSoftKeys(8, (byte) 63, 22, (byte) 64);
                } else {
                    screen.setSoftKeys(-1, (byte) -1, 22, (byte) 64);
                }
            }
        } else if (Keys.isPressed(15) && SoundPlayer.volumeLevel < 4) {
            // Moving up starts at frame 5 × volume level, the same layout enterVolume uses.
            Widgets.setFrame(2, 5 * SoundPlayer.volumeLevel);
            Widgets.setPaused(Widgets.indexOf(2), false);
            SoundPlayer.volumeLevel++;
            SoundPlayer.setVolume(3, SoundPlayer.volumeLevel);
            SoundPlayer.playSound(3, 0);
            if (currentScreen != 2) {
                if (SoundPlayer.volumeLevel != Roster.volumeLevel) {
                    screen.setSoftKeys(8, (byte) 63, 22, (byte) 64);
                } else {
                    screen.setSoftKeys(-1, (byte) -1, 22, (byte) 64);
                }
            }
        }
    }

    /**
     * Rows use two controls each, sprite 2r and label 2r + 1. The old row gets the normal sprite
     * and the new row the highlighted one, and each label is resized and centred on its sprite.
     */
    public final void handleRowCursor(int layer) {
        if (!Keys.isPressed(12) && !Keys.isPressed(13) && !Keys.isPressed(98)) {
            return;
        }
        // The rows exist only while layer 9 stands open.
        if (!Widgets.isLoaded(layer)) {
            return;
        }
        SpriteItem item = (SpriteItem) Ui.getControl(layer, 2 * GameState.cursor);
        GameState.rowLayer = layer;
        item.setSprite(131099, true);
        item.moveTo(0, item.bounds.top);
        Widget label = (ValueItem) Ui.getControl(GameState.rowLayer, 2 * GameState.cursor + 1);
        label.bounds.setSize(item.bounds.getWidth(), label.bounds.getHeight());
        label.bounds.centerIn(item.bounds);
        if (Keys.isPressed(12)) {
            // Wraps: in a five-item menu, key 12 at row 0 goes to 4 and key 13 at row 4 goes to 0.
            // A touch jumps to inputIndex.
            GameState.cursor = GameState.cursor == 0 ? Tables.menus[GameState.menuId].length - 1
                    : GameState.cursor - 1;
        } else if (Keys.isPressed(13)) {
            GameState.cursor = GameState.cursor == Tables.menus[GameState.menuId].length - 1 ? 0
                    : GameState.cursor + 1;
        } else {
            GameState.cursor = GameState.inputIndex;
        }
        SpriteItem selected = (SpriteItem) Ui.getControl(layer, 2 * GameState.cursor);
        selected.setSprite(65563, true);
        selected.moveTo(0, selected.bounds.top);
        Widget selectedLabel = (ValueItem) Ui.getControl(GameState.rowLayer, 2 * GameState.cursor + 1);
        selectedLabel.bounds.setSize(selected.bounds.getWidth(), selectedLabel.bounds.getHeight());
        selectedLabel.bounds.centerIn(selected.bounds);
    }

    /**
     * Code 63 only deselects the cursor row's label. A move unfocuses the old row, picks the new
     * one (by touch, or wrapping over count rows) and focuses it.
     */
    public final void moveRowFocus(int layer, int count) {
        if (Keys.isPressed(63)) {
            ((ValueItem) Ui.getControl(layer, 2 * GameState.cursor + 1)).deselect();
        } else if (Keys.isPressed(12) || Keys.isPressed(13) || Keys.isPressed(98)) {
            unfocusRow(layer, GameState.cursor);
            // On help menu screen 13, the row previews follow the cursor.
            if (currentScreen == 13) {
                Widgets.setHidden((byte) (21 + GameState.cursor), true);
                Widgets.setPaused(Widgets.indexOf(21 + GameState.cursor), true);
            }
            if (Keys.isPressed(98)) {
                GameState.cursor = GameState.inputIndex;
            } else {
                GameState.cursor = Keys.isPressed(12)
                        ? GameState.cursor == 0 ? count - 1 : GameState.cursor - 1
                        : GameState.cursor == count - 1 ? 0 : GameState.cursor + 1;
            }
            focusRow(layer, GameState.cursor);
            if (currentScreen == 13) {
                Widgets.setHidden((byte) (21 + GameState.cursor), false);
                Widgets.setPaused(Widgets.indexOf(21 + GameState.cursor), false);
            }
        }
    }

    /**
     * Vertical moves on the calendar: cursors 0 and 1 are the week and day selectors, and 2 and up
     * are menu rows. With an 8-row menu, key 12 at cursor 0 wraps to 9, the last menu row.
     */
    public final void updateColumn(int menu) {
        if (Keys.isPressed(12)) {
            GameState.cursor = GameState.cursor == 0 ? 2 + Tables.menus[menu].length - 1 : GameState.cursor - 1;
            if (GameState.cursor >= 2) {
                screen.setSoftKeys(21, (byte) 63, 22, (byte) 64);
                Widgets.remove(36);
                focusRow(14, GameState.cursor - 2);
            } else {
                focusSelectorRow(GameState.cursor);
            }
        } else if (Keys.isPressed(13)) {
            // Key 13 from cursor 1 reaches 2 and focuses menu row 0.
            GameState.cursor++;
            if (GameState.cursor >= 2) {
                screen.setSoftKeys(21, (byte) 63, 22, (byte) 64);
                Widgets.remove(36);
                focusRow(14, GameState.cursor - 2);
            } else {
                focusSelectorRow(GameState.cursor);
            }
        } else if (Keys.isPressed(99)) {
            // Touched cells 0–3 belong to the week row and cells 4–10 to the day row.
            if (GameState.touchedCell < 4) {
                GameState.cursor = 0;
            } else {
                GameState.cursor = 1;
            }
            focusSelectorRow(GameState.cursor);
        } else if (Keys.isPressed(98)) {
            // A touch on a menu row only restores the soft keys and removes selector marker 36;
            // updateRowCursor then focuses the row.
            screen.setSoftKeys(21, (byte) 63, 22, (byte) 64);
            Widgets.remove(36);
            return;
        }
        // On the week row, keys 14 and 15 or a touched week cell change the week.
        if (GameState.cursor == 0) {
            if (Keys.isPressed(14)) {
                // The week wraps over 0–3. The marker (control 11 of layer 35) is centered
                // under the chosen cell.
                GameState.calendarWeek = GameState.calendarWeek == 0 ? (byte) 3 : (byte) (GameState.calendarWeek - 1);
            } else if (Keys.isPressed(15)) {
                GameState.calendarWeek = GameState.calendarWeek == 3 ? (byte) 0 : (byte) (GameState.calendarWeek + 1);
            } else if (Keys.isPressed(99) && GameState.touchedCell < 4) {
                GameState.calendarWeek = (byte) GameState.touchedCell;
            }
            Widget cell = (ValueItem) Ui.getControl(35, GameState.calendarWeek);
            Widget marker = (SpriteItem) Ui.getControl(35, 11);
            // The marker is centred under the cell at left + (cell width − marker width) / 2; 20 +
            // (30 − 10) / 2 gives 30.
            marker.moveTo(cell.bounds.left + (cell.bounds.getWidth() - marker.bounds.getWidth()) / 2, marker.bounds.top);
            return;
        }
        if (Keys.isPressed(14)) {
            // The day wraps over 0–6, cells 4 + day, with marker control 12.
            GameState.calendarDay = GameState.calendarDay == 0 ? (byte) 6 : (byte) (GameState.calendarDay - 1);
        } else if (Keys.isPressed(15)) {
            GameState.calendarDay = GameState.calendarDay == 6 ? (byte) 0 : (byte) (GameState.calendarDay + 1);
        } else if (Keys.isPressed(99) && GameState.touchedCell >= 4) {
            // Day cells start at control 4, so touched cell 6 selects day 2.
            GameState.calendarDay = (byte) (GameState.touchedCell - 4);
        }
        Widget cell = (ValueItem) Ui.getControl(35, 4 + GameState.calendarDay);
        Widget marker = (SpriteItem) Ui.getControl(35, 12);
        marker.moveTo(cell.bounds.left + (cell.bounds.getWidth() - marker.bounds.getWidth()) / 2, marker.bounds.top);
    }

    /**
     * Moves between menu rows. A touch on a calendar cell only unfocuses the current row.
     */
    public final void updateRowCursor(int layer, int menu) {
        if (!Keys.isPressed(12) && !Keys.isPressed(13) && !Keys.isPressed(98)) {
            if (Keys.isPressed(99)) {
                unfocusRow(layer, GameState.cursor - 2);
            }
            return;
        }
        int row;
        if ((row = GameState.cursor - 2) >= 0) {
            unfocusRow(layer, row);
        }
        if (!Keys.isPressed(12) && !Keys.isPressed(13)) {
            if (Keys.isPressed(98)) {
                row = GameState.inputIndex;
            }
        } else {
            // Row −1 (up from row 0) and row −2 (down from the last row) become selector rows 1
            // and 0 through row + 2.
            row = Keys.isPressed(12) ? row - 1 : row == Tables.menus[menu].length - 1 ? -2 : row + 1;
        }
        if (row >= 0) {
            focusRow(layer, row);
        } else {
            // Leaving the menu rows hides the left soft key.
            screen.setSoftKeys(-1, (byte) -1, 22, (byte) 64);
            focusSelectorRow(row + 2);
        }
        GameState.cursor = row + 2;
    }

    private final void focusRow(int layer, int row) {
        // The layout depends on the layer's current frame. Frames 0, 2 and 4 use three controls
        // per row (sprite, label, arrow), and other frames use two. Frame 3 has no row marker; the
        // other frames move marker layer 6 onto the row.
        switch (Widgets.currentFrames[Widgets.indexOf(layer)]) {
            case 0:
            case 2:
            case 4: {
                SpriteItem item = (SpriteItem) Ui.getControl(layer, 3 * row);
                item.setSpriteFrame(30, item.spriteFrame, true);
                ((ValueItem) Ui.getControl(layer, 3 * row + 1)).select();
                SpriteItem arrow = (SpriteItem) Ui.getControl(layer, 3 * row + 2);
                arrow.setSpriteFrame(51, 1, true);
                // The arrow is right-aligned at x 240.
                arrow.moveTo(240 - arrow.bounds.getWidth(), arrow.bounds.top);
                if (!Widgets.isLoaded(6)) {
                    Widgets.placeLayer(6, 0, 0, false);
                }
                Widgets.moveLayer(6, (short) Ui.getControl(layer, 3 * row).bounds.left,
                        (short) Ui.getControl(layer, 3 * row).bounds.top);
                break;
            }
            case 3: {
                SpriteItem item = (SpriteItem) Ui.getControl(layer, 2 * row);
                item.setSpriteFrame(30, item.spriteFrame, true);
                ((ValueItem) Ui.getControl(layer, 2 * row + 1)).select();
                break;
            }
            default: {
                SpriteItem item = (SpriteItem) Ui.getControl(layer, 2 * row);
                item.setSpriteFrame(30, item.spriteFrame, true);
                ((ValueItem) Ui.getControl(layer, 2 * row + 1)).select();
                if (!Widgets.isLoaded(6)) {
                    Widgets.placeLayer(6, 0, 0, false);
                }
                Widgets.moveLayer(6, (short) Ui.getControl(layer, 2 * row).bounds.left,
                        (short) Ui.getControl(layer, 2 * row).bounds.top);
                break;
            }
        }
        // Layer 6 is unpaused after the move so its animation plays.
        Widgets.setPaused(Widgets.indexOf(6), false);
    }

    private final void unfocusRow(int layer, int row) {
        // Reverses focusRow: normal sprite, label deselected and, on three-control frames, the
        // arrow back at x 0. Marker layer 6 is left where it is.
        switch (Widgets.currentFrames[Widgets.indexOf(layer)]) {
            case 0:
            case 2:
            case 4: {
                SpriteItem item = (SpriteItem) Ui.getControl(layer, 3 * row);
                item.setSpriteFrame(29, item.spriteFrame, true);
                ((ValueItem) Ui.getControl(layer, 3 * row + 1)).deselect();
                SpriteItem arrow = (SpriteItem) Ui.getControl(layer, 3 * row + 2);
                arrow.setSpriteFrame(51, 0, true);
                arrow.moveTo(0, arrow.bounds.top);
                return;
            }
            default: {
                SpriteItem item = (SpriteItem) Ui.getControl(layer, 2 * row);
                item.setSpriteFrame(29, item.spriteFrame, true);
                ((ValueItem) Ui.getControl(layer, 2 * row + 1)).deselect();
                return;
            }
        }
    }

    // Puts the week and day markers (stars 11 and 12 of layer 35) under the chosen cells.
    private final void placeStageMarkers() {
        for (int r = 0; r < 2; r++) {
            Widget cell = Ui.getControl(35, r == 0 ? GameState.calendarWeek : 4 + GameState.calendarDay);
            Widget marker = Ui.getControl(35, 11 + r);
            // With a cell at left 20 and width 30 and a marker of width 10, the marker goes to x
            // 30.
            marker.moveTo(cell.bounds.left + (cell.bounds.getWidth() - marker.bounds.getWidth()) / 2, marker.bounds.top);
        }
    }

    private final void focusSelectorRow(int row) {
        // Row marker 6 and the old selector marker are removed, and layer 36 is placed again from
        // the start.
        Widgets.remove(6);
        Widgets.remove(36);
        Widgets.placeLayer(36, 0, 0, false);
        // The selector row marker follows control 4 for row 1 and control 3 for row 0, keeping its
        // own x.
        int top = Ui.getControl(35, row == 1 ? 4 : 3).bounds.top;
        Widgets.moveLayer(36, (short) Widgets.layerX(Widgets.indexOf(36)), (short) top);
    }

    public final void moveSlotCursor() {
        // Nothing moves until layer 15 is ready.
        if (!Widgets.isReady(15)) {
            return;
        }
        int last;
        // On the delete screen (11), only rows 0–2 are reachable and free slots are skipped.
        // Elsewhere, rows 0–3 all are.
        if (currentScreen == 11) {
            last = 2;
        } else {
            last = 3;
        }
        // Normal mode: the old row is shown normal, the cursor wraps over 0 to 3 or follows a
        // touch, and the new row is highlighted. Row 3 has its own sprite pair.
        if (currentScreen != 11) {
            ((SpriteItem) Ui.getControl(15, GameState.cursor)).setSprite(
                    GameState.cursor < 3 ? 196640 : 131103, true);
            if (Keys.isPressed(12)) {
                GameState.cursor = GameState.cursor == 0 ? last : GameState.cursor - 1;
            } else if (Keys.isPressed(13)) {
                GameState.cursor = GameState.cursor == last ? 0 : GameState.cursor + 1;
            } else if (Keys.isPressed(98)) {
                GameState.cursor = GameState.inputIndex;
            }
            ((SpriteItem) Ui.getControl(15, GameState.cursor)).setSprite(
                    GameState.cursor < 3 ? 65567 : 196639, true);
            return;
        }
        if (Keys.isPressed(12)) {
            // With only one used slot, the cursor cannot move. That check also stops the skip
            // loop from spinning forever.
            if (countUsedSlots() == 1) {
                return;
            }
            ((SpriteItem) Ui.getControl(15, GameState.cursor)).setSprite(196640, true);
            GameState.cursor = GameState.cursor == 0 ? last : GameState.cursor - 1;
            while (Roster.slots[GameState.cursor].isFree()) {
                GameState.cursor = GameState.cursor == 0 ? last : GameState.cursor - 1;
            }
            ((SpriteItem) Ui.getControl(15, GameState.cursor)).setSprite(65567, true);
        } else if (Keys.isPressed(13)) {
            if (countUsedSlots() == 1) {
                return;
            }
            ((SpriteItem) Ui.getControl(15, GameState.cursor)).setSprite(196640, true);
            GameState.cursor = GameState.cursor == last ? 0 : GameState.cursor + 1;
            while (Roster.slots[GameState.cursor].isFree()) {
                GameState.cursor = GameState.cursor == last ? 0 : GameState.cursor + 1;
            }
            ((SpriteItem) Ui.getControl(15, GameState.cursor)).setSprite(65567, true);
        } else if (Keys.isPressed(98)) {
            if (countUsedSlots() == 1) {
                return;
            }
            ((SpriteItem) Ui.getControl(15, GameState.cursor)).setSprite(196640, true);
            GameState.cursor = GameState.inputIndex;
            ((SpriteItem) Ui.getControl(15, GameState.cursor)).setSprite(65567, true);
        }
    }

    public final void placeMarker() {
        // A pending change first removes the old marker layer.
        if (GameState.markerLayer != -10 && GameState.markerDirty) {
            Widgets.remove(GameState.markerLayer);
            GameState.markerLayer = -10;
        }
        if (!GameState.markerDirty) {
            return;
        }
        // The marker layer is 51 + the target's variant, placed at the target's top-left corner.
        GameState.markerLayer = (byte) (51 + GameState.markerTarget.markerVariant);
        Widgets.placeLayer(GameState.markerLayer, 1, 0, false);
        Widgets.moveLayer(GameState.markerLayer, (short) GameState.markerTarget.bounds.left,
                (short) GameState.markerTarget.bounds.top);
        GameState.markerDirty = false;
    }

    // Shows the day number and the month name taken from the "|"-separated text 71.
    public final void showDayHeader(int day, byte month) {
        ((ValueItem) Ui.getControl(37, 0)).setText(ByteArrays.toBytes(day + ""));
        byte[] names;
        int[] separators = ByteArrays.allIndexesOf(names = Resources.loadText(71), ByteArrays.toBytes("|"));
        byte[] name = ByteArrays.copyRange(names, month == 0 ? 0 : separators[month - 1] + 1, month == separators.length ? names.length : separators[month]);
        ((ValueItem) Ui.getControl(37, 1)).setText(ByteArrays.toUpperCase(name));
    }

    /**
     * Upper bound for increaseSlider. It is the month length while startMonthDays is under 28,
     * otherwise startDay + 27. The second variant uses 28 − startMonthDays.
     */
    private final int computeSliderMax() {
        int value;
        if (GameState.monthOffset == 0) {
            if (Session.current.startMonthDays < 28) {
                value = GameCalendar.daysInMonth(GameCalendar.currentMonth(), GameCalendar.currentYear());
            } else {
                // For example, startDay 10 gives a bound of 37.
                value = Session.current.startDay + 28 - 1;
            }
        } else if (GameCalendar.currentMonth() == Session.current.startMonth) {
            value = Session.current.startDay + 28 - 1;
        } else {
            // For example, 20 days used in the start month leave a bound of 8 in this month.
            value = 28 - Session.current.startMonthDays;
        }
        return value;
    }

    /**
     * Lower bound for decreaseSlider. It is dayOfMonth while extra days are pending in the owner
     * month, otherwise startDay, and 1 for the second variant.
     */
    private final int computeSliderMin() {
        // For example, once 1 week and 2 days have passed in the owner month, the slider cannot go
        // below dayOfMonth.
        if (Session.current.elapsedDays + Session.current.elapsedWeeks * 7 > 0
                && GameCalendar.currentMonth() == GameState.month) {
            return GameState.dayOfMonth;
        }
        if (GameState.monthOffset == 0) {
            return Session.current.startDay;
        }
        return 1;
    }

    /**
     * After a month change, layers 38 and 39 are rebuilt and the header is redrawn for the new
     * month.
     */
    private final void refreshSliderView() {
        Widgets.remove(38);
        Widgets.remove(39);
        Widgets.playLayer(38, Resources.frameCount(38) - 1, false, false);
        showDayHeader(Session.current.startYear + GameState.yearOffset, GameCalendar.currentMonth());
    }

    private final void decreaseSlider(int step) {
        int min = computeSliderMin();
        // Within the bound, the day simply moves back.
        if (GameState.pickedDay - step >= min) {
            GameState.pickedDay -= step;
            return;
        }
        // Rolls into the previous month when the checks allow it. With monthOffset 1, day 3, step
        // 7 and a 31-day previous month, the new day is 31 − 4 = 27.
        if ((Session.current.elapsedDays < 0 || GameCalendar.currentMonth() != GameState.month)
                && Session.current.mode() == 2 && GameState.monthOffset == 1
                && GameCalendar.daysInMonth(
                        GameState.pickedDay - step <= 0 ? Session.current.startMonth : GameCalendar.currentMonth(),
                        GameState.pickedDay - step <= 0 ? Session.current.startYear : GameCalendar.currentYear())
                - (step - GameState.pickedDay)
                >= (Session.current.elapsedDays > 0 ? GameState.dayOfMonth : Session.current.startDay)) {
            // Going back from month 0 with yearOffset 1 also moves the year back.
            if (GameState.yearOffset == 1 && GameCalendar.currentMonth() == 0) {
                GameState.yearOffset--;
            }
            GameState.monthOffset--;
            GameState.pickedDay = GameCalendar.daysInMonth(GameCalendar.currentMonth(), GameCalendar.currentYear())
                    - (step - GameState.pickedDay);
            refreshSliderView();
        }
    }

    private final void increaseSlider(int step) {
        int max = computeSliderMax();
        if (GameState.pickedDay + step <= max) {
            GameState.pickedDay += step;
            return;
        }
        // Rolls into the next month when the days used stay within 28. In a 30-day month, day 28
        // with step 7 gives 35 − 30 = 5 in the next month.
        if (Session.current.mode() == 2 && GameState.monthOffset == 0
                && Session.current.startMonthDays + GameState.pickedDay + step - GameCalendar.daysInMonth(GameCalendar.currentMonth(), GameCalendar.currentYear()) <= 28) {
            GameState.pickedDay = GameState.pickedDay + step - GameCalendar.daysInMonth(GameCalendar.currentMonth(), GameCalendar.currentYear());
            // From month 11 with yearOffset 0, the year also advances.
            if (GameState.yearOffset == 0 && GameCalendar.currentMonth() == 11) {
                GameState.yearOffset++;
            }
            GameState.monthOffset++;
            refreshSliderView();
        }
    }

    private final void handleSliderInput() {
        // Keys 14 and 15 move by one day and keys 12 and 13 by seven. The value is shown on cell
        // pickedDay − 1.
        if (Keys.isPressed(14)) {
            decreaseSlider(1);
            showSliderValue(GameState.pickedDay - 1);
        } else if (Keys.isPressed(15)) {
            increaseSlider(1);
            showSliderValue(GameState.pickedDay - 1);
        } else if (Keys.isPressed(12)) {
            decreaseSlider(7);
            showSliderValue(GameState.pickedDay - 1);
        } else if (Keys.isPressed(13)) {
            increaseSlider(7);
            showSliderValue(GameState.pickedDay - 1);
        }
    }

    private final void showSliderValue(int index) {
        // Layer 39 is placed if missing, moved onto cell index of layer 38 and given the day
        // number.
        if (!Widgets.isLoaded(39)) {
            Widgets.placeLayer(39, 0, 0, false);
        }
        Widget cell = (TextLabel) Ui.getControl(38, index);
        Widgets.setPaused(Widgets.indexOf(39), false);
        Widgets.moveLayer(39, (short) cell.bounds.left, (short) cell.bounds.top);
        ((ValueItem) Ui.getControl(39, 0)).setText(ByteArrays.toBytes(GameState.pickedDay + ""));
    }

    /**
     * Counts the used slots (isFree() false) among the first three.
     */
    public static final byte countUsedSlots() {
        byte count = 0;
        for (int i = 0; i < 3; i++) {
            count += Roster.slots[i].isFree() ? 0 : 1;
        }
        return count;
    }

    /**
     * Returns the index of the first used slot, or 3 when all three slots are free.
     */
    public static final byte findFirstUsedSlot() {
        byte index;
        for (index = 0; index < 3 && Roster.slots[index].isFree(); index++) {
        }
        return index;
    }

    public final void refreshTimedNotice() {
        // A running notice timer is stopped before the new repeating one starts, so one key-69
        // timer is active.
        if (GameState.noticeTimer != -1) {
            Timers.stop(GameState.noticeTimer);
        }
        GameState.noticeTimer = Timers.add(2000, 69, true);
        Timers.resume(GameState.noticeTimer);
    }

    public final void refreshSelectorTab() {
        // Layer 40's frame follows subMode except for the name field at 0. Tab marker 42 moves to
        // the tab control until the save step.
        if (GameState.subMode != 0) {
            Widgets.setFrame(40, GameState.subMode);
        }
        if (GameState.subMode != 11) {
            Widget tab = (SpriteItem) Ui.getControl(40, GameState.editorTab);
            Widgets.moveLayer(42, (short) tab.bounds.left, (short) tab.bounds.top);
        }
        switch (GameState.subMode) {
            case 0: {
                Widget field = (ValueItem) Ui.getControl(40, GameState.nameField);
                field.setEnabled(false);
                // The name picker is added unfocused; updateProfileEditor focuses it.
                Picker picker = new Picker(field.bounds, (byte) 8, 11, 1, true, (byte) 0);
                picker.editable = true;
                picker.setFocused(false);
                Ui.addControl(picker);
                return;
            }
            case 1: {
                Widget field = (ValueItem) Ui.getControl(40, GameState.numberField);
                field.setEnabled(false);
                // The number picker is focused as soon as it is added.
                Picker picker = new Picker(field.bounds, (byte) 8, 2, 2, true, (byte) 0);
                picker.editable = true;
                picker.setFocused(true);
                Ui.addControl(picker);
                return;
            }
            // Choice fields disable their option control.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                ((SpriteItem) Ui.getControl(40, GameState.editorOption)).setEnabled(false);
                return;
            case 11:
                // At the save step the tab marker is removed.
                Widgets.remove(42);
                break;
            default:
                break;
        }
    }

    // Keeps only the links configured in the application descriptor and adds their entry to the main menu.
    public final void loadAppLinks() {
        int i;
        int found = 0;
        for (i = 0; i < appPropertyValues.length; i++) {
            // Property names come from strings 87 onward, one string per entry.
            appPropertyValues[i] = CMIDlet.midlet.getAppProperty(Resources.getString(87 + i));
            if (appPropertyValues[i] != null) {
                found++;
            }
        }
        if (found == 0) {
            return;
        }
        i = 0;
        int[][] codes = new int[found][];
        String[] values = new String[found];
        int source = 0;
        // Compacts both arrays. Properties found for entries 0 and 2, for example, give two
        // entries holding the codes and values of entries 0 and 2.
        while (source < appPropertyValues.length) {
            if (appPropertyValues[source] != null) {
                codes[i] = new int[]{softKeyCodes[source][0], softKeyCodes[source][1]};
                values[i] = appPropertyValues[source];
                i++;
            }
            source++;
        }
        softKeyCodes = codes;
        appPropertyValues = values;
        int[] items = new int[Tables.menus[0].length + 1];
        int target = 0;
        source = 0;
        // Copies menu 0 and inserts id 84 at row 2, so [a, b, c, d] becomes [a, b, 84, c, d].
        while (source < Tables.menus[0].length) {
            if (target == 2) {
                items[target] = 84;
                target++;
            }
            items[target] = Tables.menus[0][source];
            source++;
            target++;
        }
        Tables.menus[0] = items;
        // platformOk chooses between message types 8 and 9 on the links screen.
        GameState.platformOk = isPlatformSupported();
    }

    private final boolean isPlatformSupported() {
        // Compares microedition.platform against the prefixes in Tables.unsupportedPlatforms, and
        // any prefix match means unsupported. A null property matches no prefix, so the method
        // returns true.
        String property = System.getProperty("microedition.platform");
        int i = 0;
        while (i < Tables.unsupportedPlatforms.length) {
            if (property == null || !property.startsWith(Tables.unsupportedPlatforms[i])) {
                i++;
            } else {
                GameState.platformOk = false;
                return false;
            }
        }
        return true;
    }

    public final void prepareTopicPage(byte groupMenu) {
        // The group comes from the cursor of the group menu: 2 from the options path, 17 from the
        // categories path. The page layer is 28 + group, the title is the item id and the body is
        // the next id.
        int group = GameState.cursors[groupMenu];
        GameState.pageLayer = (byte) (28 + group);
        GameState.pageTitle = Tables.menus[GameState.menuId][GameState.cursor];
        GameState.pageBody = Tables.menus[GameState.menuId][GameState.cursor] + 1;
        GameState.firstPage = Tables.pageStarts[group][GameState.cursor];
        // Pages run from pageStarts[group][row] to one before the next row's start, or to the
        // layer's last frame for the last row. With starts [0, 3, 7], row 1 gets pages 3 to 6 and
        // row 2 gets 7 to frameCount − 1.
        if (GameState.cursor + 1 < Tables.pageStarts[group].length) {
            GameState.lastPage = Tables.pageStarts[group][GameState.cursor + 1] - 1;
        } else {
            GameState.lastPage = Resources.frameCount(GameState.pageLayer) - 1;
        }
        switch (group) {
            case 1:
                GameState.pageFrame = 2;
                break;
            case 2:
                GameState.pageFrame = 4;
                break;
            default:
                GameState.pageFrame = 4;
                break;
        }
        GameState.backgroundFrame = 0;
    }

    // When deferred, the soft keys are hidden until the tip overlay is closed.
    public final void showSoftKeys(boolean deferred, int leftKey, byte leftCode, int rightKey, byte rightCode) {
        if (deferred) {
            // screenSwitching keeps the update handler running so it can open the tip.
            // enterMessage later releases the modal state, and exitMessage restores the saved
            // keys.
            screenSwitching = true;
            Ui.setModal(true);
            screen.setSoftKeys(-1, (byte) -1, -1, (byte) -1);
            GameState.softKeysDeferred = true;
            GameState.deferredLeftKey = leftKey;
            GameState.deferredLeftCode = leftCode;
            GameState.deferredRightKey = rightKey;
            GameState.deferredRightCode = rightCode;
        } else {
            screen.setSoftKeys(leftKey, leftCode, rightKey, rightCode);
        }
    }

    public final boolean isQuizScreen() {
        // True when paused on quiz screens 26 to 28, or on a message opened over screen 26.
        switch (GameState.pausedScreen) {
            case 8:
                if (GameState.savedScreen == 26) {
                    return true;
                }
                return false;
            case 26:
            case 27:
            case 28:
                return true;
            default:
                return false;
        }
    }

    public final void updatePageTurner(int pair, byte layer) {
        // Key 92 steps both arrows through frames 0 → 2 → 4 → 0 (the second arrow 1 → 3 → 5 → 1).
        // A 150 ms one-shot timer fires key 92 again after the first two steps, so one press plays
        // the cycle and then rests.
        if (Keys.isPressed(92)) {
            int first;
            int second;
            switch (pair) {
                case 0:
                    first = GameState.upArrow;
                    second = GameState.downArrow;
                    break;
                case 1:
                    first = GameState.messageUpArrow;
                    second = GameState.messageDownArrow;
                    break;
                default:
                    return;
            }
            switch (((SpriteItem) Ui.getControl(layer, first)).spriteFrame) {
                case 0:
                    ((SpriteItem) Ui.getControl(layer, first)).setSpriteFrame(9, 2, true);
                    ((SpriteItem) Ui.getControl(layer, second)).setSpriteFrame(9, 3, true);
                    Timers.resume(Timers.add(150, 92, false));
                    return;
                case 2:
                    ((SpriteItem) Ui.getControl(layer, first)).setSpriteFrame(9, 4, true);
                    ((SpriteItem) Ui.getControl(layer, second)).setSpriteFrame(9, 5, true);
                    Timers.resume(Timers.add(150, 92, false));
                    return;
                case 4:
                    ((SpriteItem) Ui.getControl(layer, first)).setSpriteFrame(9, 0, true);
                    ((SpriteItem) Ui.getControl(layer, second)).setSpriteFrame(9, 1, true);
                    break;
                default:
                    break;
            }
        }
    }

    public final void handleSpinnerInput(int layer) {
        ((ValueItem) Ui.getControl(layer, GameState.listIndex - GameState.listTop)).deselect();
        // The current row is deselected, and the selection then moves by delta with wraparound.
        int delta = 0;
        if (Keys.isPressed(13)) {
            // Down on the last visible row keeps the row and scrolls, and wraps to row 0 at the
            // last item. With 6 items and 3 rows, index 5 at row 2 gives index 0, row 0 and top 0.
            if (GameState.listRow == GameState.visibleRows - 1) {
                if (GameState.listIndex == GameState.listSize - 1) {
                    GameState.listRow = 0;
                }
            } else {
                GameState.listRow++;
            }
            delta = 1;
        } else if (Keys.isPressed(12)) {
            // Up on row 0 at index 0 wraps to the bottom row: index 5, row 2 and top 3.
            if (GameState.listRow == 0) {
                if (GameState.listIndex == 0) {
                    GameState.listRow = (byte) (GameState.visibleRows - 1);
                }
            } else {
                GameState.listRow--;
            }
            delta = -1;
        } else if (Keys.isPressed(98) && GameState.inputIndex < GameState.visibleRows) {
            // A touch selects the touched visible row, and delta is the distance from the current
            // row.
            delta = GameState.inputIndex - GameState.listRow;
            GameState.listRow = (byte) GameState.inputIndex;
        }
        // For example, with 6 items and 3 rows, selecting index 3 from row 2 gives listRow 2
        // and listTop 1.
        GameState.listIndex = (byte) GameCalendar.wrap(GameState.listIndex, delta, GameState.listSize);
        GameState.listTop = GameState.listIndex - GameState.listRow;
        // On day list screen 21 the window is copied to dayListRow and dayListTop, which
        // enterDayList reads back.
        if (currentScreen == 21) {
            GameState.dayListRow = GameState.listRow;
            GameState.dayListTop = (byte) GameState.listTop;
        }
        // Screen 27 uses frame listRow × 2; other screens use listRow.
        Widgets.setFrame(layer, currentScreen == 27 ? GameState.listRow * 2 : GameState.listRow);
        if (GameState.listSize > GameState.visibleRows) {
            updateScrollBar(layer);
        }
    }

    public final void updateScrollBar(int layer) {
        Widget thumb = (SpriteItem) Ui.getControl(layer, GameState.scrollThumb);
        int steps = GameState.listSize - 1;
        int span = Ui.getControl(layer, GameState.downArrow).bounds.top
                - Ui.getControl(layer, GameState.upArrow).bounds.bottom - thumb.bounds.getHeight();
        int top = Ui.getControl(layer, GameState.upArrow).bounds.bottom;
        // The thumb sits below the up arrow at index × span / (listSize − 1). With a span of 60, 6
        // items and index 2, the offset is 24.
        int pos = GameState.listIndex * span / steps;
        thumb.moveTo(thumb.bounds.left, top + pos);
    }

    // BaseCanvas handlers: enter, update and exit of each screen, by screen number.
    public final void handleIntro() { initResources(); }
    public final void onEnterVolume() { enterVolume(); }
    public final void handleLoad() { enterLoading(); }
    public final void onEnterSplash() { enterSplash(); }
    public final void onEnterMainMenu() { enterMainMenu(); }
    public final void onEnterPlayMenu() { enterPlayMenu(); }
    public final void onEnterMessage() { enterMessage(); }
    public final void onEnterOptionsMenu() { enterOptionsMenu(); }
    public final void onEnterSlotMenu() { enterSlotMenu(); }
    public final void onEnterSlotDelete() { enterSlotDelete(); }
    public final void onEnterConfirmDialog() { enterConfirmDialog(); }
    public final void onEnterHelpMenu() { enterHelpMenu(); }
    public final void onEnterTopicMenu() { enterTopicMenu(); }
    public final void onEnterQuizNotice() { enterQuizNotice(); }
    public final void onEnterTextPage() { enterTextPage(); }
    public final void onEnterLinks() { enterLinks(); }
    public final void onEnterCalendar() { enterCalendar(); }
    public final void onEnterDatePicker() { enterDatePicker(); }
    public final void onEnterProfileEditor() { enterProfileEditor(); }
    public final void onEnterDayList() { enterDayList(); }
    public final void onEnterEntryPicker() { enterEntryPicker(); }
    public final void onEnterCategoryMenu() { enterCategoryMenu(); }
    public final void onEnterTopicPage() { enterTopicPage(); }
    public final void onEnterPauseMenu() { enterPauseMenu(); }
    public final void onEnterQuizChoice() { enterQuizChoice(); }
    public final void onEnterQuizRules() { enterQuizRules(); }
    public final void onEnterQuizResults() { enterQuizResults(); }
    public final void onEnterProfileNotice() { enterProfileNotice(); }
    public final void onEnterQuizMenu() { enterQuizMenu(); }
    public final void onEnterQuizWarning() { enterQuizWarning(); }
    public final void onEnterCategoryTopics() { enterCategoryTopics(); }
    public final void onEnterMiniGame() { enterMiniGame(); }
    public final void onEnterInfoScreen() { enterInfoScreen(); }
    public final void onEnterInterruption() { enterInterruption(); }
    /**
     * The startup screen's update handler is checkDismiss and its exit handler is
     * releaseStartupImages, so images 8 and 1 are released once the dismiss ends loading.
     */
    public final void onUpdateStartup() { checkDismiss(); }
    public final void onUpdateVolume() { updateVolume(); }
    public final void onUpdateLoading() { updateLoading(); }
    public final void onUpdateSplash() { updateSplash(); }
    public final void onUpdateMainMenu() { updateMainMenu(); }
    public final void onUpdatePlayMenu() { updatePlayMenu(); }
    public final void onUpdateMessage() { updateMessage(); }
    public final void onUpdateOptionsMenu() { updateOptionsMenu(); }
    public final void onUpdateSlotMenu() { updateSlotMenu(); }
    public final void onUpdateSlotDelete() { updateSlotDelete(); }
    public final void onUpdateConfirmDialog() { updateConfirmDialog(); }
    public final void onUpdateHelpMenu() { updateHelpMenu(); }
    public final void onUpdateTopicMenu() { updateTopicMenu(); }
    public final void onUpdateQuizNotice() { updateQuizNotice(); }
    public final void onUpdateTextPage() { updateTextPage(); }
    public final void onUpdateLinks() { updateLinks(); }
    public final void onUpdateCalendar() { updateCalendar(); }
    public final void onUpdateDatePicker() { updateDatePicker(); }
    public final void onUpdateProfileEditor() { updateProfileEditor(); }
    public final void onUpdateDayList() { updateDayList(); }
    public final void onUpdateEntryPicker() { updateEntryPicker(); }
    public final void onUpdateCategoryMenu() { updateCategoryMenu(); }
    public final void onUpdateTopicPage() { updateTopicPage(); }
    public final void onUpdatePauseMenu() { updatePauseMenu(); }
    public final void onUpdateQuizChoice() { updateQuizChoice(); }
    public final void onUpdateQuizRules() { updateQuizRules(); }
    public final void onUpdateQuizResults() { updateQuizResults(); }
    public final void onUpdateProfileNotice() { updateProfileNotice(); }
    public final void onUpdateQuizMenu() { updateQuizMenu(); }
    public final void onUpdateQuizWarning() { updateQuizWarning(); }
    public final void onUpdateCategoryTopics() { updateCategoryTopics(); }
    public final void onUpdateMiniGame() { updateMiniGame(); }
    public final void onUpdateInterruption() { updateInterruption(); }
    /**
     * This class defines four exit handlers: startup, message, pause menu and interruption.
     */
    public final void onExitStartup() { releaseStartupImages(); }
    public final void onExitMessage() { exitMessage(); }
    public final void onExitPauseMenu() { exitPauseMenu(); }
    public final void onExitInterruption() { exitInterruption(); }
}
