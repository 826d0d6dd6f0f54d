/*
 * Drives the main and play menus through keys and pointer events on the canvas, then checks screen
 * numbers, the cursor row and fields in GameState, Tables and Roster. The tests run in name order
 * and each one continues from the screen the previous one left. Only a_ calls Host.start, so
 * running one test alone or reordering them breaks the chain. The helpers go, row, closes and tap
 * pair each key or tap with the wait that makes the next assertion stable.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main and play menus, their dialogs, the volume message, the links, pause, touch and width, as a user meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /**
     * Sends one key, then blocks until the app reports the given screen, so the next step reads
     * the new screen's state.
     */
    static void go(int key, int screen) throws Exception {
        Host.key(key);
        Host.waitScreen(screen);
    }

    /**
     * Waits for the rows of layer 10, then presses DOWN until the cursor reaches row r, with at
     * most nine presses. From row 0 to row 3 that takes three presses. The cursor only moves down,
     * so reaching a row above the cursor relies on it wrapping past the last row. If r is never
     * reached, the assertion fails instead of the loop spinning forever.
     */
    static void row(int r) throws Exception {
        Host.waitFor(() -> Widgets.isLoaded(10), "menu rows");
        for (int i = 0; i < 9 && GameState.cursor != r; i++) {
            Host.key(Host.DOWN);
        }
        assertEquals(r, GameState.cursor);
    }

    /** Select on a menu: the rows go and layer 9 closes backwards before the switch. */
    static void closes(int target) throws Exception {
        // FIRE is pressed without a release, so the closing state can be checked while the key is
        // held. Then pendingScreen is polled every 2 ms, up to 500 times (about one second).
        CMIDlet.canvas.keyPressed(Host.FIRE);
        for (int i = 0; i < 500 && GameState.pendingScreen != target; i++) {
            Thread.sleep(2);
        }
        assertFalse(Widgets.isLoaded(10));
        assertEquals(1, Widgets.directions[Widgets.indexOf(9)]);
        // The release comes only after the checks and pairs with the press above.
        CMIDlet.canvas.keyReleased(Host.FIRE);
    }

    /**
     * A pointer event has no screen wait after it, so the 400 ms sleep gives the UI time to react
     * before the caller asserts.
     */
    static void tap(int x, int y) throws Exception {
        CMIDlet.canvas.pointerPressed(x, y);
        CMIDlet.canvas.pointerReleased(x, y);
        Thread.sleep(400);
    }

    @Test
    public void a_upAndDownWhileTheMenuOpensAreIgnored() throws Exception {
        // The only test that starts the app; every later test relies on the state it leaves on
        // screen 6.
        Host.start(2);
        go(Host.SOFT_LEFT, 5);
        // This DOWN arrives while screen 5 switches to 6, and the second DOWN arrives while the
        // rows load. A cursor still at 0 shows that both presses were dropped.
        Host.key(Host.DOWN);
        while (CMIDlet.app.currentScreen != 6) {
            Thread.sleep(5);
        }
        Host.key(Host.DOWN);
        Host.waitFor(() -> Widgets.isLoaded(10), "menu rows");
        assertEquals("ignored while the panel opened", 0, GameState.cursor);
    }

    @Test
    public void b_playMenuRowsLeadToQuizProfilesAndGameAndBack() throws Exception {
        // Selecting row 0 first shows message screen 8 with tip text 104, and the left soft key
        // then reaches play menu 7.
        closes(7);
        Host.waitScreen(8);
        assertEquals("the menu tip", 104, GameState.messageText);
        go(Host.SOFT_LEFT, 7);
        // The expected screen for play-menu rows 0, 1 and 2. Each visit is left with the right
        // soft key back to 7, so row 2 runs last and leaves savedScreen at 33.
        int[] to = {15, 10, 8};
        for (int r = 0; r < 3; r++) {
            row(r);
            go(Host.FIRE, to[r]);
            go(Host.SOFT_RIGHT, 7);
        }
        assertEquals("the game's instructions", 33, GameState.savedScreen);
        go(Host.SOFT_RIGHT, 6);
    }

    @Test
    public void c_infoAndCreditsCloseTheMenuThenShowTheDialog() throws Exception {
        // Main-menu rows 3 and 4 hold menu items 3 and 2 and show dialog texts 18 and 19. The
        // right soft key returns to screen 6 with the cursor still on the chosen row.
        int[] items = {3, 2}, texts = {18, 19};
        for (int i = 0; i < 2; i++) {
            row(3 + i);
            assertEquals(items[i], Tables.menus[0][GameState.cursor]);
            closes(12);
            Host.waitScreen(12);
            assertEquals(texts[i], GameState.dialogText);
            go(Host.SOFT_RIGHT, 6);
            assertEquals(3 + i, GameState.cursor);
        }
    }

    @Test
    public void d_volumeMessageStoresOrRestoresTheLevel() throws Exception {
        row(1);
        go(Host.FIRE, 8);
        assertEquals(7, GameState.messageType);
        // LEFT changes only the player's level and plays sound 3 as a preview. The left soft key
        // then copies that level into Roster. The following RIGHT is undone on leaving, because
        // leaving restores the stored level.
        int level = Roster.volumeLevel;
        Host.key(Host.LEFT);
        assertEquals(level - 1, SoundPlayer.volumeLevel);
        assertEquals("the preview", 3, SoundPlayer.playingId);
        Host.key(Host.SOFT_LEFT);
        assertEquals(level - 1, Roster.volumeLevel);
        Host.key(Host.RIGHT);
        go(Host.SOFT_RIGHT, 6);
        assertEquals("back to the stored level", level - 1, SoundPlayer.volumeLevel);
        // The in-memory level is overwritten first, so the assertion passes only if load reads the
        // stored value back.
        Roster.volumeLevel = 4;
        Roster.load();
        assertEquals("kept in the record store", level - 1, Roster.volumeLevel);
    }

    @Test
    public void e_linksChooseAndOpenOrRefuse() throws Exception {
        row(2);
        assertEquals(84, Tables.menus[0][2]);
        // Screen 17 chooses a link. LEFT from index 0 wraps to index 2, and a tap on the right
        // arrow at (230, 110) wraps back to 0.
        go(Host.FIRE, 17);
        Host.key(Host.LEFT);
        assertEquals("wraps", 2, GameState.cursor);
        tap(230, 110);
        assertEquals("the right arrow", 0, GameState.cursor);
        go(Host.FIRE, 8);
        assertEquals("platformRequest", 8, GameState.messageType);
        go(Host.SOFT_LEFT, 17);
        // With platformOk false, opening the same link gives message type 9 instead of 8.
        GameState.platformOk = false;
        go(Host.FIRE, 8);
        assertEquals("unsupported", 9, GameState.messageType);
        go(Host.SOFT_RIGHT, 17);
        go(Host.SOFT_RIGHT, 6);
    }

    @Test
    public void f_hidingOpensInterruptionOnMenusAndPauseElsewhere() throws Exception {
        // Hiding on a menu leads to screen 39; hiding on screen 15 leads to 25 below. The tap at
        // (120, 86) resumes screen 15 and clears pendingResume.
        Host.hideAndShow();
        Host.waitScreen(39);
        go(Host.SOFT_LEFT, 6);
        row(1);
        // row moves only down, so reaching row 0 after row 1 relies on the cursor wrapping.
        row(0);
        go(Host.FIRE, 7);
        go(Host.FIRE, 15);
        Host.hideAndShow();
        Host.waitScreen(25);
        tap(120, 86);
        Host.waitScreen(15);
        assertFalse(Ui.pendingResume);
        Host.hideAndShow();
        Host.waitScreen(25);
        // On the second pause, UP then FIRE picks the row that gives message type 14, and the left
        // soft key confirms it back to screen 7.
        Host.key(Host.UP);
        go(Host.FIRE, 8);
        assertEquals(14, GameState.messageType);
        go(Host.SOFT_LEFT, 7);
        go(Host.SOFT_RIGHT, 6);
    }

    @Test
    public void g_touchMovesThenSelectsAndTheStripPostsKeys() throws Exception {
        row(0);
        // y is 52 + 30 * 4 + 10 = 182, which lands in row 4 per the assertion. The first tap only
        // moves the cursor; a second tap on the same row selects it.
        tap(120, 52 + 30 * 4 + 10);
        assertEquals(4, GameState.cursor);
        assertTrue("a tap does not select", Widgets.isLoaded(10));
        tap(120, 52 + 30 * 4 + 10);
        Host.waitScreen(12);
        tap(160, 280);
        Host.waitScreen(6);
        // Taps on the bottom strip: (120, 320) posts DOWN, moving the cursor from 4 to 5, and each
        // tap at (220, 330) toggles the strip layout between 98 and 97.
        tap(120, 320);
        assertEquals("strip key down", 5, GameState.cursor);
        tap(220, 330);
        assertEquals(98, Ui.strip.layout);
        tap(220, 330);
        assertEquals(97, Ui.strip.layout);
    }

    @Test
    public void h_anotherWidthShowsImage99AndPauses() throws Exception {
        // A width of 320 sets pendingResume and loads image 99. Going back to 240 clears the flag
        // and shows screen 39.
        CMIDlet.canvas.sizeChanged(320, 348);
        assertTrue(Ui.pendingResume);
        assertNotNull(Resources.images[99]);
        CMIDlet.canvas.sizeChanged(240, 348);
        assertFalse(Ui.pendingResume);
        Host.waitScreen(39);
        go(Host.SOFT_LEFT, 6);
    }
}
