/*
 * Walks start-up as one sequence: the test methods run in name order and share the state that
 * Host.start(2) sets up in the first one, so each method begins on the screen, level and cursor
 * the previous one left. The volume level is driven to both limits, then confirmed while the knob
 * still animates and read back from the record store. After that the main menu's wrap-around and
 * the quit message are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start-up path as a user takes it: loading, volume, splash, main menu and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    @Test
    public void a_loadingLeadsToVolumeWhereLeftAndRightStepTheLevel() throws Exception {
        Host.start(2);
        assertEquals("loading came first", 1, CMIDlet.app.previousScreen);
        int level = SoundPlayer.volumeLevel;
        // The knob layer's frame is taken before the key, so the later check can show that the
        // press advanced its animation.
        int frame = Widgets.currentFrames[Widgets.indexOf(2)];
        Host.key(Host.RIGHT);
        assertEquals(level + 1, SoundPlayer.volumeLevel);
        assertEquals("the preview is sound 3", 3, SoundPlayer.playingId);
        Host.waitFor(() -> Widgets.isFinished(2), "layer 2 at rest");
        assertTrue("the animation moved on", Widgets.currentFrames[Widgets.indexOf(2)] > frame);
        // From any start, six presses exceed the range 0 to 4, so the level must end clamped at 4,
        // and six LEFT presses must end at 0.
        for (int i = 0; i < 6; i++) {
            Host.key(Host.RIGHT);
        }
        assertEquals("the level stops at 4", 4, SoundPlayer.volumeLevel);
        for (int i = 0; i < 6; i++) {
            Host.key(Host.LEFT);
        }
        assertEquals("the level stops at 0", 0, SoundPlayer.volumeLevel);
        // This leaves the level at 1, with the knob at rest, for the next method.
        Host.key(Host.RIGHT);
        Host.waitFor(() -> Widgets.isFinished(2), "layer 2 at rest");
    }

    @Test
    public void b_leftSoftKeyWhileTheKnobMovesStoresTheLevelAndShowsTheSplash() throws Exception {
        // The keys go straight to the canvas. The loop then sleeps 1 ms at a time, up to 500
        // times, while layer 2 still reports finished, so the soft key lands once the knob is
        // moving.
        CMIDlet.canvas.keyPressed(Host.RIGHT);
        CMIDlet.canvas.keyReleased(Host.RIGHT);
        for (int i = 0; i < 500 && Widgets.isFinished(2); i++) {
            Thread.sleep(1);
        }
        CMIDlet.canvas.keyPressed(Host.SOFT_LEFT);
        CMIDlet.canvas.keyReleased(Host.SOFT_LEFT);
        Host.waitFor(() -> GameState.confirmed, "the confirm kept for the knob's stop");
        Host.waitScreen(5);
        // The stored level is 2: the 1 left by the last method plus the RIGHT press above.
        // Overwriting it with 3 and calling load shows that the value comes back from the record
        // store.
        assertEquals(2, Roster.volumeLevel);
        Roster.volumeLevel = 3;
        Roster.load();
        assertEquals("the level was written to the record store", 2, Roster.volumeLevel);
    }

    @Test
    public void c_aKeyOnTheSplashOpensTheMainMenu() throws Exception {
        Host.key(Host.DOWN);
        Host.waitScreen(6);
    }

    @Test
    public void d_upAndDownWrapOnTheMainMenu() throws Exception {
        Host.waitFor(() -> Widgets.isLoaded(10), "menu rows");
        int rows = Tables.menus[0].length;
        assertEquals(0, GameState.cursor);
        // From row 0, UP wraps to the last row, and DOWN from there wraps back to 0.
        Host.key(Host.UP);
        assertEquals(rows - 1, GameState.cursor);
        Host.key(Host.DOWN);
        assertEquals(0, GameState.cursor);
        Host.key(Host.DOWN);
        assertEquals(1, GameState.cursor);
    }

    @Test
    public void e_theLastItemAsksAndTheRightSoftKeyReturns() throws Exception {
        // The cursor is on row 1, so two UP presses go 1, 0, then rows - 1, the last item.
        Host.key(Host.UP);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.waitScreen(8);
        assertEquals("message type 0", 0, GameState.messageType);
        // Text 20 is "Quit the program?", as ResourcesTest reads it.
        assertEquals(20, GameState.messageText);
        Host.key(Host.SOFT_RIGHT);
        Host.waitScreen(6);
        assertEquals(0, CMIDlet.exitRequest);
    }

    @Test
    public void f_theLeftSoftKeyEndsTheProgram() throws Exception {
        // After the return the cursor still rests on the last item, so FIRE opens the same
        // message.
        Host.key(Host.FIRE);
        Host.waitScreen(8);
        Host.key(Host.SOFT_LEFT);
        Host.waitFor(() -> CMIDlet.exitRequest == 2, "exit request");
    }
}
