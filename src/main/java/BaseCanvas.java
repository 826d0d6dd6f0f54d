/**
 * Base for objects driven by a numeric state. Subclasses supply one handler per state, and
 * enterScreen, updateScreen and exitScreen pick the handler from the current value of
 * currentScreen. None of these three methods changes currentScreen itself.
 */
public abstract class BaseCanvas {
    public short previousScreen;
	/**
	 * Starts at 0, which no switch below handles, so a new instance does nothing on enter, update or
	 * exit until currentScreen is set.
	 */
	public short currentScreen = 0;
	/**
	 * Written by finishLoading, switchScreen and gotoScreen just before each posts event 42.
	 * Nothing in this class copies it into currentScreen, so the dispatch methods keep calling the
	 * old screen's handlers until other code changes currentScreen.
	 */
	public short nextScreen;
	/**
	 * Only finishLoading reads it, copying it to nextScreen. Set it before that call, because its
	 * default 0 is a value that no dispatch switch handles.
	 */
	public short loadTarget;
    /**
     * finishLoading writes 4 and switchScreen writes its via argument, while gotoScreen leaves the
     * earlier value in place. The value 4 is not a case in any of the three dispatch switches.
     */
    public short requestedScreen;
    /**
     * Starts false, and finishLoading is its only writer in this class; nothing here sets it to
     * true.
     */
    public boolean screenSwitching = false;
    /**
     * All three switching methods set exitOnSwitch to true. enterOnSwitch is true after
     * finishLoading or switchScreen and false after gotoScreen, so it shows which kind of switch
     * was posted last.
     */
    public boolean exitOnSwitch;
    public boolean enterOnSwitch;

    /**
     * Goes to loadTarget with requestedScreen 4 and not switching. nextScreen, requestedScreen and
     * both flags are set before event 42 is posted, but screenSwitching is cleared after the post.
     */
    public final void finishLoading() {
        this.nextScreen = this.loadTarget;
        this.requestedScreen = 4;
        this.enterOnSwitch = true;
        this.exitOnSwitch = true;
        // The target and flags are written first, so a handler that event 42 triggers during this
        // call already sees them. At that moment screenSwitching still holds its old value.
        Keys.press(42);
        this.screenSwitching = false;
    }

    /**
     * The first argument becomes nextScreen and the second becomes requestedScreen.
     */
    public final void switchScreen(short target, short via) {
        // Example: switchScreen(6, 4) leaves nextScreen 6 and requestedScreen 4, the same pair
        // that finishLoading produces when loadTarget is 6.
        this.nextScreen = target;
        this.enterOnSwitch = true;
        this.exitOnSwitch = true;
        this.requestedScreen = via;
        Keys.press(42);
    }

    /**
     * Unlike the two methods above, this leaves enterOnSwitch false and requestedScreen untouched.
     * exitOnSwitch is still set and event 42 is still posted.
     */
    public final void gotoScreen(short target) {
        this.nextScreen = target;
        this.enterOnSwitch = false;
        this.exitOnSwitch = true;
        Keys.press(42);
    }


    /**
     * Runs the entry handler for currentScreen, at most one per call. The values 0, 4, 34 to 37,
     * negatives and anything above 39 reach default and run nothing.
     */
    public final void enterScreen() {
    	// Each case returns straight after its handler, so no case falls through. A handler that
    	// changes currentScreen does not start a second dispatch in the same call.
    	switch (this.currentScreen) {
    		case 1:
    		    // This is screen 1's entry handler; its update and exit handlers are
    		    // onUpdateStartup and onExitStartup.
    		    handleIntro();
    			return;
    		case 2:
    		    onEnterVolume();
    			return;
    		case 3:
    		    // Screen 3 pairs handleLoad here with onUpdateLoading in updateScreen, and it has
    		    // no exit case.
    		    handleLoad();
    			return;
    		case 5:
    		    onEnterSplash();
    			return;
    		case 6:
    		    onEnterMainMenu();
    			return;
    		case 7:
    		    onEnterPlayMenu();
    			return;
    		case 8:
    		    onEnterMessage();
    			return;
    		case 9:
    		    onEnterOptionsMenu();
    			return;
    		case 10:
    		    onEnterSlotMenu();
    			return;
    		case 11:
    		    onEnterSlotDelete();
    			return;
    		case 12:
    		    onEnterConfirmDialog();
    			return;
    		case 13:
    		    onEnterHelpMenu();
    			return;
    		case 14:
    		    onEnterTopicMenu();
    			return;
    		case 15:
    		    onEnterQuizNotice();
    			return;
    		case 16:
    		    onEnterTextPage();
    			return;
    		case 17:
    		    onEnterLinks();
    			return;
    		case 18:
    		    onEnterCalendar();
    			return;
    		case 19:
    		    onEnterDatePicker();
    			return;
    		case 20:
    		    onEnterProfileEditor();
    			return;
    		case 21:
    		    onEnterDayList();
    			return;
    		case 22:
    		    onEnterEntryPicker();
    			return;
    		case 23:
    		    onEnterCategoryMenu();
    			return;
    		case 24:
    		    onEnterTopicPage();
    			return;
    		case 25:
    		    onEnterPauseMenu();
    			return;
    		case 26:
    		    onEnterQuizChoice();
    			return;
    		case 27:
    		    onEnterQuizRules();
    			return;
    		case 28:
    		    onEnterQuizResults();
    			return;
    		case 29:
    		    onEnterProfileNotice();
    			return;
    		case 30:
    		    onEnterQuizMenu();
    			return;
    		case 31:
    		    onEnterQuizWarning();
    			return;
    		case 32:
    		    onEnterCategoryTopics();
    			return;
    		case 33:
    		    onEnterMiniGame();
    			return;
    		// Screen 38 is entered here, but it has neither an update case nor an exit case, so no
    		// further handler runs for it from this class while it stays current.
    		case 38:
    		    onEnterInfoScreen();
    			return;
    		case 39:
    		    // Screens 1, 8, 25 and 39 are the only ones with a case in all three switches.
    		    onEnterInterruption();
    			return;
    		default:
    			return;
    	}
    }

    /**
     * There is no case for 38, so that screen has no per-frame update.
     */
    public final void updateScreen() {
    	// Uses the same cases as enterScreen except 38, so every value that enterScreen ignores is
    	// ignored here too, and so is 38.
    	switch (this.currentScreen) {
    		case 1:
    		    onUpdateStartup();
    			return;
    		case 2:
    		    onUpdateVolume();
    			return;
    		case 3:
    		    onUpdateLoading();
    			return;
    		case 5:
    		    onUpdateSplash();
    			return;
    		case 6:
    		    onUpdateMainMenu();
    			return;
    		case 7:
    		    onUpdatePlayMenu();
    			return;
    		case 8:
    		    onUpdateMessage();
    			return;
    		case 9:
    		    onUpdateOptionsMenu();
    			return;
    		case 10:
    		    onUpdateSlotMenu();
    			return;
    		case 11:
    		    onUpdateSlotDelete();
    			return;
    		case 12:
    		    onUpdateConfirmDialog();
    			return;
    		case 13:
    		    onUpdateHelpMenu();
    			return;
    		case 14:
    		    onUpdateTopicMenu();
    			return;
    		case 15:
    		    onUpdateQuizNotice();
    			return;
    		case 16:
    		    onUpdateTextPage();
    			return;
    		case 17:
    		    onUpdateLinks();
    			return;
    		case 18:
    		    onUpdateCalendar();
    			return;
    		case 19:
    		    onUpdateDatePicker();
    			return;
    		case 20:
    		    onUpdateProfileEditor();
    			return;
    		case 21:
    		    onUpdateDayList();
    			return;
    		case 22:
    		    onUpdateEntryPicker();
    			return;
    		case 23:
    		    onUpdateCategoryMenu();
    			return;
    		case 24:
    		    onUpdateTopicPage();
    			return;
    		case 25:
    		    onUpdatePauseMenu();
    			return;
    		case 26:
    		    onUpdateQuizChoice();
    			return;
    		case 27:
    		    onUpdateQuizRules();
    			return;
    		case 28:
    		    onUpdateQuizResults();
    			return;
    		case 29:
    		    onUpdateProfileNotice();
    			return;
    		case 30:
    		    onUpdateQuizMenu();
    			return;
    		case 31:
    		    onUpdateQuizWarning();
    			return;
    		case 32:
    		    onUpdateCategoryTopics();
    			return;
    		case 33:
    		    onUpdateMiniGame();
    			return;
    		case 39:
    		    onUpdateInterruption();
    			return;
    		default:
    			return;
    	}
    }

    /**
     * Only screens 1, 8, 25 and 39 have exit work. Every other screen returns at once.
     */
    public final void exitScreen() {
    	// Reads currentScreen, so call it while currentScreen still holds the screen being left.
    	// Once currentScreen has changed, the old screen's exit handler no longer runs.
    	switch (this.currentScreen) {
    		case 1:
    		    onExitStartup();
    		    return;
    		case 8:
    		    onExitMessage();
    			return;
    		case 25:
    		    onExitPauseMenu();
    			return;
    		case 39:
    		    onExitInterruption();
    			return;
    		default:
    			return;
    	}
    }

    /**
     * Entry handlers, called by enterScreen. Every subclass must implement all of them, even for
     * states it never enters.
     */
    public abstract void handleIntro();
    /**
     * Screen 2. Each entry handler is reached from exactly one case, and they are declared in case
     * order: 3, 5 through 33, then onEnterInfoScreen for 38 and onEnterInterruption for 39.
     */
    public abstract void onEnterVolume();
    public abstract void handleLoad();
    public abstract void onEnterSplash();
    public abstract void onEnterMainMenu();
    public abstract void onEnterPlayMenu();
    public abstract void onEnterMessage();
    public abstract void onEnterOptionsMenu();
    public abstract void onEnterSlotMenu();
    public abstract void onEnterSlotDelete();
	public abstract void onEnterConfirmDialog();
    public abstract void onEnterHelpMenu();
    public abstract void onEnterTopicMenu();
    public abstract void onEnterQuizNotice();
    public abstract void onEnterTextPage();
    public abstract void onEnterLinks();
    public abstract void onEnterCalendar();
    public abstract void onEnterDatePicker();
    public abstract void onEnterProfileEditor();
    public abstract void onEnterDayList();
    public abstract void onEnterEntryPicker();
    public abstract void onEnterCategoryMenu();
    public abstract void onEnterTopicPage();
    public abstract void onEnterPauseMenu();
    public abstract void onEnterQuizChoice();
    public abstract void onEnterQuizRules();
    public abstract void onEnterQuizResults();
    public abstract void onEnterProfileNotice();
    public abstract void onEnterQuizMenu();
    public abstract void onEnterQuizWarning();
    public abstract void onEnterCategoryTopics();
	public abstract void onEnterMiniGame();
	/**
	 * Screen 38's entry handler; the update list below has no matching handler for it.
	 */
	public abstract void onEnterInfoScreen();
    public abstract void onEnterInterruption();

    /**
     * Update handlers, called by updateScreen; onExitStartup is screen 1's exit, called by
     * exitScreen.
     */
    public abstract void onUpdateStartup();
    /**
     * Update handlers are declared in the case order of updateScreen, one per case, running from
     * screen 2 through 33 and then 39.
     */
    public abstract void onUpdateVolume();
    public abstract void onUpdateLoading();
    public abstract void onUpdateSplash();
    public abstract void onUpdateMainMenu();
    public abstract void onUpdatePlayMenu();
    public abstract void onUpdateMessage();
    public abstract void onUpdateOptionsMenu();
    public abstract void onUpdateSlotMenu();
    public abstract void onUpdateSlotDelete();
	public abstract void onUpdateConfirmDialog();
    public abstract void onUpdateHelpMenu();
    public abstract void onUpdateTopicMenu();
    public abstract void onUpdateQuizNotice();
    public abstract void onUpdateTextPage();
    public abstract void onUpdateLinks();
    public abstract void onUpdateCalendar();
    public abstract void onUpdateDatePicker();
    public abstract void onUpdateProfileEditor();
    public abstract void onUpdateDayList();
    public abstract void onUpdateEntryPicker();
    public abstract void onUpdateCategoryMenu();
    public abstract void onUpdateTopicPage();
    public abstract void onUpdatePauseMenu();
    public abstract void onUpdateQuizChoice();
    public abstract void onUpdateQuizRules();
    public abstract void onUpdateQuizResults();
    public abstract void onUpdateProfileNotice();
    public abstract void onUpdateQuizMenu();
    public abstract void onUpdateQuizWarning();
    public abstract void onUpdateCategoryTopics();
	public abstract void onUpdateMiniGame();
	public abstract void onUpdateInterruption();
    public abstract void onExitStartup();

    /**
     * Exit handlers, called by exitScreen.
     */
    public abstract void onExitMessage();
    public abstract void onExitPauseMenu();
    public abstract void onExitInterruption();
}
