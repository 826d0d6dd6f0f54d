/*
 * Plays the mini-game automatically. Every 20 ms steer reads the falling units and the figure's x
 * from static game state and holds LEFT or RIGHT, either to catch a unit or to stay away from it.
 * play repeats steer until a condition holds, and the tests check scoring, lives, round changes,
 * the end of a game and pause. The tests run in name order: a_ starts the app and opens the game,
 * and each later test continues from the screen and round the previous one left. The fields limit,
 * wrapGap, bad and held keep their values across calls and across tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The mini-game as a user plays it: play menu row 2, units, catches and misses, round ends, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

    /**
     * The first strip's x as seen by the previous steer call; a later x above it means the strip
     * has wrapped.
     */
    static int limit;
    /**
     * How far strip 0 lay right of strip 1 at the last wrap seen; 0 until a wrap, and d_ resets it
     * before watching for one.
     */
    static int wrapGap;
    /**
     * When true, steer targets units of any kind, not only kinds 7 and above.
     */
    static boolean bad;

    /** Holds the key towards the lowest falling unit of a good kind (of any kind if bad) to catch it, or away from it. */
    static void steer(boolean c) throws Exception {
        if (GameCalendar.firstStripX > limit) {
            wrapGap = GameCalendar.firstStripX - GameCalendar.secondStripX;
        }
        limit = GameCalendar.firstStripX;
        GameUnit[] u = GameCalendar.sprites;
        Notifier n = Notifier.instance;
        int best = -1, top = -1;
        for (int i = 0; u != null && i < u.length; i++) {
            // Ranks each unit: state 6 scores 999 and always wins, states 2 and 3 score the top
            // pixel of control 0 on their layer so the lowest unit on screen wins, and any other
            // state scores -1. A unit scoring -1 is never picked, because top starts at -1 and a
            // unit needs t > top.
            int t = u[i].state == 6 ? 999 : u[i].state == 3 || u[i].state == 2 ? Ui.getControl(u[i].layer, 0).bounds.top : -1;
            if (t > top && (bad || u[i].kind >= 7)) {
                top = t;
                best = i;
            }
        }
        int d = 0;
        // Steering needs a chosen unit, a figure and screen 33; otherwise d stays 0 and the held
        // key is released.
        if (best >= 0 && n != null && CMIDlet.app.currentScreen == 33) {
            int l = Ui.getControl(u[best].layer, 1).bounds.left;
            // The label is caught 18 pixels right of x facing left (reached moving left), 41 facing right.
            int e = n.x - (c ? l - 22 : l < 120 ? 176 : 0);
            // Outside a dead zone of -9 to 9 the figure steps towards the target. When catching
            // while facing is not 0, the figure stops only inside -32 to -14. That window is 9
            // pixels either side of -23, the gap between the 41 and 18 of the comment above.
            d = e > 9 ? Host.LEFT : Notifier.facing == 0 || !c ? e < -9 ? Host.RIGHT : 0 : e < -32 || e > -14 ? Host.RIGHT : 0;
        }
        // While the figure's timerId is not -1, the code sent is -7 - d instead of d; d_ checks
        // that the arrows act swapped in that state.
        hold(d == 0 || n.timerId == -1 ? d : -7 - d);
        Thread.sleep(20);
    }

    /**
     * The key hold currently has pressed, or 0 for none.
     */
    static int held;

    /**
     * Acts only when the key changes, so a held key keeps repeating (b_ relies on that) rather
     * than being pressed again every 20 ms.
     */
    static void hold(int key) {
        if (key != held) {
            if (held != 0) {
                CMIDlet.canvas.keyReleased(held);
            }
            if (key != 0) {
                CMIDlet.canvas.keyPressed(key);
            }
            held = key;
        }
    }

    /** Steers until the condition holds (at most 90 s). */
    static void play(boolean c, Host.Condition until) throws Exception {
        // Fails after 90 s. The final hold(0) releases the key, so the caller starts with no key
        // down.
        long end = System.currentTimeMillis() + 90000;
        while (!until.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            steer(c);
        }
        hold(0);
    }

    /**
     * Screen 8 with message type 17, the message shown when a round ends.
     */
    static boolean offer() {
        return CMIDlet.app.currentScreen == 8 && GameState.messageType == 17;
    }

    @Test
    public void a_playMenuRowTwoLoadsTheGameWithItsInstructions() throws Exception {
        // Main menu, row DOWN, FIRE past the tip message to play menu 7, then row 2. The game
        // first shows message 18 with text 94, at round 0 with five lives.
        Host.start(2);
        Host.key(Host.SOFT_LEFT);
        Host.waitScreen(5);
        Host.key(Host.DOWN);
        Host.waitScreen(6);
        Host.key(Host.FIRE);
        Host.waitScreen(8);
        Host.key(Host.FIRE);
        Host.waitScreen(7);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitFor(() -> GameState.messageType == 18 && CMIDlet.app.currentScreen == 8, "message 18");
        assertEquals(94, GameState.messageText);
        assertEquals(33, GameState.savedScreen);
        assertEquals(0, GameCalendar.turnIndex);
        assertEquals(5, GameCalendar.lives);
        Host.key(Host.FIRE);
        Host.waitScreen(33);
    }

    @Test
    public void b_unitsFallApartAndTheFigureStepsWithArrowsAndNumericKeys() throws Exception {
        GameUnit[] u = GameCalendar.sprites;
        // One unit per count for round 0, and unit i sits on layer 64 + i.
        assertEquals(TableData.unitCounts[0], u.length);
        for (int i = 0; i < u.length; i++) {
            assertEquals(64 + i, u[i].layer);
        }
        Host.waitFor(() -> u[1].state == 1, "a second unit");
        assertTrue("apart", !Ui.getControl(64, 0).bounds.intersects(Ui.getControl(65, 0).bounds));
        Host.waitFor(() -> u[1].state == 2, "falling");
        int top = Ui.getControl(65, 0).bounds.top;
        Thread.sleep(1100);
        // In 1100 ms a unit at one pixel per 110 ms falls 10 pixels. The bounds of more than 2 and
        // at most 11 allow for timing jitter.
        int fell = Ui.getControl(65, 0).bounds.top - top;
        assertTrue("110 ms a pixel: " + fell, fell > 2 && fell <= 11);
        int x = Notifier.instance.x;
        // Each step moves the figure 8 pixels. LEFT sets state 0; key code 54 ('6') steps right
        // and sets state 1, and 52 ('4') steps left.
        Host.key(Host.LEFT);
        assertEquals(x - 8, Notifier.instance.x);
        assertEquals(0, Notifier.instance.state);
        Host.key(54);
        assertEquals(x, Notifier.instance.x);
        assertEquals(1, Notifier.instance.state);
        Host.key(52);
        assertEquals(x - 8, Notifier.instance.x);
        CMIDlet.canvas.keyPressed(Host.RIGHT);
        Thread.sleep(500);
        CMIDlet.canvas.keyReleased(Host.RIGHT);
        // Held for 500 ms, RIGHT moves the figure more than one 8-pixel step.
        assertTrue("held keys repeat", Notifier.instance.x > x + 8);
    }

    @Test
    public void c_aRoundEndOffersTheNextRound() throws Exception {
        play(true, MiniGameTest::offer);
        assertEquals(95, GameState.messageText);
        assertEquals(33, GameState.savedScreen);
        int score = GameCalendar.score, lives = GameCalendar.lives;
        assertTrue("lives " + lives, lives > 0);
        // The left soft key accepts the next round: turnIndex becomes 1 with that round's unit
        // count, while score and lives carry over.
        Host.key(Host.SOFT_LEFT);
        Host.waitScreen(33);
        assertEquals(1, GameCalendar.turnIndex);
        assertEquals(TableData.unitCounts[1], GameCalendar.sprites.length);
        assertEquals(score, GameCalendar.score);
        assertEquals(lives, GameCalendar.lives);
    }

    @Test
    public void d_catchesScoreMissesTakeLivesAndTheStripsWrap() throws Exception {
        wrapGap = 0;
        int score = GameCalendar.score;
        play(true, () -> GameCalendar.score > score && Notifier.instance.state == 2);
        // The score cell shows the score as four digits, made by adding 10000 and dropping the
        // first character: a score of 37 becomes "10037", then "0037".
        assertEquals(String.valueOf(10000 + GameCalendar.score).substring(1),
                new String(((ValueItem) Ui.getControl(59, GameState.scoreCell)).text));
        // Catching any kind until the figure's timer starts, then waiting for the stunned state 4.
        bad = true;
        play(true, () -> Notifier.instance.timerId != -1);
        bad = false;
        Host.waitFor(() -> Notifier.instance.state == 4, "stunned by event 80");
        // The key is chosen by side, so the step has room; with the keys swapped, RIGHT moves the
        // figure 8 pixels left and LEFT moves it 8 pixels right.
        int x = Notifier.instance.x, side = x > 88 ? Host.RIGHT : Host.LEFT;
        Host.key(side);
        assertEquals("the keys are swapped", x + (side == Host.RIGHT ? -8 : 8), Notifier.instance.x);
        int lives = GameCalendar.lives;
        // Steering away until a unit is missed costs a life and starts the blink timer of the
        // lives cell.
        play(false, () -> GameCalendar.lives < lives);
        assertTrue("the lives cell blinks", GameCalendar.livesBlinkTimer != -1);
        Host.waitFor(() -> GameCalendar.livesBlinkTimer == -1 && Notifier.instance.timerId == -1, "blink and effect over");
        // Keeps playing until steer records a wrap; a gap above 200 means strip 0 reappeared on
        // the right.
        play(true, () -> wrapGap > 0);
        assertTrue("strip 0 came back right of strip 1", wrapGap > 200);
    }

    @Test
    public void e_theLastRoundOrNoLivesLeftEndTheGame() throws Exception {
        // Straight to the last of the seven rounds, with all lives.
        GameCalendar.turnIndex = TableData.unitCounts.length - 1;
        GameCalendar.lives = 5;
        // After the last round's offer, the left soft key starts a new game at round 0 with score
        // 0 instead of a further round.
        play(true, MiniGameTest::offer);
        assertTrue("lives " + GameCalendar.lives, GameCalendar.lives > 0);
        Host.key(Host.SOFT_LEFT);
        Host.waitFor(() -> GameState.messageType == 18 && CMIDlet.app.currentScreen == 8, "a new game");
        assertEquals(0, GameCalendar.turnIndex);
        assertEquals(0, GameCalendar.score);
        Host.key(Host.FIRE);
        Host.waitScreen(33);
        // With two lives, steering away runs until the lives cell switches to font 5 while
        // blinking. Setting lives to 0 during the blink ends the round, and both cells' fonts must
        // then add up to 0.
        GameCalendar.lives = 2;
        ValueItem lives = (ValueItem) Ui.getControl(59, GameState.livesCell);
        play(false, () -> lives.font == 5);
        // The last life goes while its cell blinks.
        GameCalendar.lives = 0;
        Host.waitFor(MiniGameTest::offer, "the round end");
        assertEquals("the cells have their font back", 0, lives.font + ((ValueItem) Ui.getControl(59, GameState.scoreCell)).font);
        // The right soft key at that offer leaves to play menu 7 and clears Notifier.instance.
        Host.key(Host.SOFT_RIGHT);
        Host.waitScreen(7);
        assertEquals(null, Notifier.instance);
    }

    @Test
    public void f_theRightSoftKeyPausesResumesAndQuitsToThePlayMenu() throws Exception {
        // FIRE on play menu 7, whose cursor is still on row 2, restarts the game.
        Host.key(Host.FIRE);
        Host.waitFor(() -> GameState.messageType == 18 && CMIDlet.app.currentScreen == 8, "message 18");
        Host.key(Host.FIRE);
        Host.waitScreen(33);
        // The right soft key pauses to screen 25 and FIRE resumes. The second pause uses DOWN,
        // DOWN, FIRE to reach message 14, and the left soft key quits to 7, clearing the sprites.
        Host.key(Host.SOFT_RIGHT);
        Host.waitScreen(25);
        Host.key(Host.FIRE);
        Host.waitScreen(33);
        Host.key(Host.SOFT_RIGHT);
        Host.waitScreen(25);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitScreen(8);
        assertEquals(14, GameState.messageType);
        Host.key(Host.SOFT_LEFT);
        Host.waitScreen(7);
        assertEquals(null, GameCalendar.sprites);
    }
}
