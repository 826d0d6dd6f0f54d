/*
 * Drives the running program from loading through the splash, the main menu and the quit message,
 * checking previousScreen after each switch and which handlers run when the message closes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Screen switches as the running program makes them. */
public class SwitchTest {
    @Test
    public void switchesGoThroughLoadingOrDirectlyAndAnOverlayOnlyCloses() throws Exception {
        Host.start(2);
        Host.key(Host.SOFT_LEFT);
        Host.waitScreen(5);
        assertEquals("(5, 3) went through the loading screen", 3, CMIDlet.app.previousScreen);
        Host.key(Host.DOWN);
        Host.waitScreen(6);
        assertEquals("(6, 4) went directly", 5, CMIDlet.app.previousScreen);
        Host.waitFor(() -> Widgets.isLoaded(10), "menu rows");
        // UP from row 0 wraps to the last item, which opens message screen 8.
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.waitScreen(8);
        assertTrue(Widgets.isLoaded(48));
        // Planting 7 in the menu cursor shows that returning to screen 6 skips the menu's entry
        // handler.
        GameState.cursors[1] = 7;
        Host.key(Host.SOFT_RIGHT);
        Host.waitScreen(6);
        assertEquals(8, CMIDlet.app.previousScreen);
        assertFalse("the message's exit ran", Widgets.isLoaded(48));
        assertEquals("the menu's entry did not", 7, GameState.cursors[1]);
    }
}
