/**
 * Base for objects driven by a numeric state. Subclasses supply one handler per state, and
 * applyPendingSceneReset, updateInput and redrawScreen pick the handler from the current value of
 * currentScreen. None of these three methods changes currentScreen itself.
 */
public abstract class BaseCanvas {
    public short previousScreen;
	/**
	 * Starts at 0, which no switch below handles, so a new instance does nothing on enter, update or
	 * exit until currentScreen is set.
	 */
	public short currentScreen = 0;
	public short nextScreen;
	public short lastScreen;
    public short requestedScreen;
    public boolean screenSwitching = false;
    public boolean needsRefresh;
    public boolean applyPending;

    /**
     * Returns to lastScreen with requestedScreen 4 and not switching. nextScreen, requestedScreen and
     * both flags are set before event 42 is posted, but screenSwitching is cleared after the post.
     */
    public final void handleCancelCommand() {
        this.nextScreen = this.lastScreen;
        this.requestedScreen = 4;
        this.applyPending = true;
        this.needsRefresh = true;
        Keys.press(42);
        this.screenSwitching = false;
    }

    /**
     * The first argument becomes nextScreen and the second becomes requestedScreen.
     */
    public final void pushStateSetupB(short slot, short vx) {
        this.nextScreen = slot;
        this.applyPending = true;
        this.needsRefresh = true;
        this.requestedScreen = vx;
        Keys.press(42);
    }

    /**
     * Unlike the two methods above, this leaves applyPending false and requestedScreen untouched.
     * needsRefresh is still set and event 42 is still posted.
     */
    public final void gotoScreen(short v) {
        this.nextScreen = v;
        this.applyPending = false;
        this.needsRefresh = true;
        Keys.press(42);
    }


    /**
     * States 0, 4, 34 to 37 and any value outside the cases return without a call.
     */
    public final void applyPendingSceneReset() {
    	switch (this.currentScreen) {
    		case 1:
    		    handleIntro();
    			return;
    		case 2:
    		    handleMenu();
    			return;
    		case 3:
    		    handleLoad();
    			return;
    		case 5:
    		    handlePlay();
    			return;
    		case 6:
    		    handlePause();
    			return;
    		case 7:
    		    handleOver();
    			return;
    		case 8:
    		    handleScore();
    			return;
    		case 9:
    		    handleBonus();
    			return;
    		case 10:
    		    handleReset();
    			return;
    		case 11:
    		    handleWin();
    			return;
    		case 12:
    		    handleLose();
    			return;
    		case 13:
    		    handleSpawn();
    			return;
    		case 14:
    		    handleCollide();
    			return;
    		case 15:
    		    handleJump();
    			return;
    		case 16:
    		    handleFall();
    			return;
    		case 17:
    		    handleLand();
    			return;
    		case 18:
    		    handleShoot();
    			return;
    		case 19:
    		    handleReload();
    			return;
    		case 20:
    		    handleHeal();
    			return;
    		case 21:
    		    handleDash();
    			return;
    		case 22:
    		    handleStart();
    			return;
    		case 23:
    		    handleStop();
    			return;
    		case 24:
    		    handleTurn();
    			return;
    		case 25:
    		    handleRise();
    			return;
    		case 26:
    		    handleSink();
    			return;
    		case 27:
    		    handleOpen();
    			return;
    		case 28:
    		    handleClose();
    			return;
    		case 29:
    		    handleSelect();
    			return;
    		case 30:
    		    handleCancel();
    			return;
    		case 31:
    		    handleConfirm();
    			return;
    		case 32:
    		    handleScroll();
    			return;
    		case 33:
    		    handleRepeat();
    			return;
    		case 38:
    		    handleHold();
    			return;
    		case 39:
    		    handlePulse();
    			return;
    		default:
    			return;
    	}
    }

    /**
     * There is no case for 38, so that screen has no per-frame update.
     */
    public final void updateInput() {
    	switch (this.currentScreen) {
    		case 1:
    		    handleExitIntro();
    			return;
    		case 2:
    		    handleExitMenu();
    			return;
    		case 3:
    		    handleExitLoad();
    			return;
    		case 5:
    		    handleExitPlay();
    			return;
    		case 6:
    		    handleExitPause();
    			return;
    		case 7:
    		    handleExitOver();
    			return;
    		case 8:
    		    handleExitScore();
    			return;
    		case 9:
    		    handleExitBonus();
    			return;
    		case 10:
    		    handleExitReset();
    			return;
    		case 11:
    		    handleExitWin();
    			return;
    		case 12:
    		    handleExitLose();
    			return;
    		case 13:
    		    handleExitSpawn();
    			return;
    		case 14:
    		    handleExitCollide();
    			return;
    		case 15:
    		    handleExitJump();
    			return;
    		case 16:
    		    handleExitFall();
    			return;
    		case 17:
    		    handleExitLand();
    			return;
    		case 18:
    		    handleExitShoot();
    			return;
    		case 19:
    		    handleExitReload();
    			return;
    		case 20:
    		    handleExitHeal();
    			return;
    		case 21:
    		    handleExitDash();
    			return;
    		case 22:
    		    handleExitStart();
    			return;
    		case 23:
    		    handleExitStop();
    			return;
    		case 24:
    		    handleExitTurn();
    			return;
    		case 25:
    		    handleExitRise();
    			return;
    		case 26:
    		    handleExitSink();
    			return;
    		case 27:
    		    handleExitOpen();
    			return;
    		case 28:
    		    handleExitClose();
    			return;
    		case 29:
    		    handleExitSelect();
    			return;
    		case 30:
    		    handleExitCancel();
    			return;
    		case 31:
    		    handleExitConfirm();
    			return;
    		case 32:
    		    handleExitScroll();
    			return;
    		case 33:
    		    handleExitRepeat();
    			return;
    		case 39:
    		    handleExitHold();
    			return;
    		default:
    			return;
    	}
    }

    /**
     * Only screens 1, 8, 25 and 39 have exit work. Every other screen returns at once.
     */
    public final void redrawScreen() {
    	switch (this.currentScreen) {
    		case 1:
    		    handleExitPulse();
    		    return;
    		case 8:
    		    handleDone();
    			return;
    		case 25:
    		    handleWait();
    			return;
    		case 39:
    		    handleAbort();
    			return;
    		default:
    			return;
    	}
    }

    /**
     * Entry handlers, called by applyPendingSceneReset. Every subclass must implement all of them, even for
     * states it never enters.
     */
    public abstract void handleIntro();
    public abstract void handleMenu();
    public abstract void handleLoad();
    public abstract void handlePlay();
    public abstract void handlePause();
    public abstract void handleOver();
    public abstract void handleScore();
    public abstract void handleBonus();
    public abstract void handleReset();
    public abstract void handleWin();
	public abstract void handleLose();
    public abstract void handleSpawn();
    public abstract void handleCollide();
    public abstract void handleJump();
    public abstract void handleFall();
    public abstract void handleLand();
    public abstract void handleShoot();
    public abstract void handleReload();
    public abstract void handleHeal();
    public abstract void handleDash();
    public abstract void handleStart();
    public abstract void handleStop();
    public abstract void handleTurn();
    public abstract void handleRise();
    public abstract void handleSink();
    public abstract void handleOpen();
    public abstract void handleClose();
    public abstract void handleSelect();
    public abstract void handleCancel();
    public abstract void handleConfirm();
    public abstract void handleScroll();
	public abstract void handleRepeat();
	public abstract void handleHold();
    public abstract void handlePulse();

    /**
     * Update handlers, called by updateInput; handleExitPulse is screen 1's exit, called by redrawScreen.
     */
    public abstract void handleExitIntro();
    public abstract void handleExitMenu();
    public abstract void handleExitLoad();
    public abstract void handleExitPlay();
    public abstract void handleExitPause();
    public abstract void handleExitOver();
    public abstract void handleExitScore();
    public abstract void handleExitBonus();
    public abstract void handleExitReset();
    public abstract void handleExitWin();
	public abstract void handleExitLose();
    public abstract void handleExitSpawn();
    public abstract void handleExitCollide();
    public abstract void handleExitJump();
    public abstract void handleExitFall();
    public abstract void handleExitLand();
    public abstract void handleExitShoot();
    public abstract void handleExitReload();
    public abstract void handleExitHeal();
    public abstract void handleExitDash();
    public abstract void handleExitStart();
    public abstract void handleExitStop();
    public abstract void handleExitTurn();
    public abstract void handleExitRise();
    public abstract void handleExitSink();
    public abstract void handleExitOpen();
    public abstract void handleExitClose();
    public abstract void handleExitSelect();
    public abstract void handleExitCancel();
    public abstract void handleExitConfirm();
    public abstract void handleExitScroll();
	public abstract void handleExitRepeat();
	public abstract void handleExitHold();
    public abstract void handleExitPulse();

    /**
     * Exit handlers, called by redrawScreen.
     */
    public abstract void handleDone();
    public abstract void handleWait();
    public abstract void handleAbort();
}
