/*
 * Exercises the layer manager directly. Each test starts from Ui.reset on an engine built once,
 * adds layers with show and play calls, and steps Widgets.update by hand until a layer finishes.
 * The first test checks slot order, hold frames and the hole a removal leaves. The second checks
 * layers that come and go with another layer, and the screen switch that closing layer 9 requests.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The layer manager, on the device with the engine built but not running. */
public class WidgetsTest {
    @Before
    public void engine() throws Exception {
        Host.device();
        // The engine and group 1 are built only before the first test, because CMIDlet.app stays
        // set across tests.
        if (CMIDlet.app == null) {
            CMIDlet.canvas = Ui.getInstance();
            CMIDlet.app = GameEngine.getInstance();
            Resources.loadGroup((byte) 1);
            Resources.initGroup(1);
        }
        Ui.reset();
    }

    static void run(int id) throws Exception {
        // At most 100 steps of 10 ms, about one second, so a layer that never finishes cannot
        // stall the test.
        for (int k = 0; k < 100 && !Widgets.isFinished(id); k++) {
            Thread.sleep(10);
            Widgets.update();
        }
    }

    @Test
    public void layersTakeSlotsInOrderRunToAHoldFrameAndLeaveHoles() throws Exception {
        assertTrue("not loaded counts as finished", Widgets.isFinished(2));
        // Layer 4 takes slot 0, shown on a fixed frame, which counts as finished; layer 2 then
        // takes slot 1 and runs.
        Widgets.showLayerFrame(4, 1);
        Widgets.playLayer(2, 1, false, true);
        assertEquals(1, Widgets.indexOf(2));
        assertTrue(Widgets.isFinished(4) && !Widgets.isFinished(2));
        assertTrue("controls built", Ui.layerSizes[1] > 0);
        run(2);
        assertEquals("stops at the next hold frame", 5, Widgets.currentFrames[1]);
        Widgets.playLayer(2, 5, false, true);
        assertTrue("a run from a hold frame stops at once", Widgets.isFinished(2));
        Widgets.remove(4);
        assertEquals("remove leaves a hole", 1, Widgets.indexOf(2));
        // Layer 3 takes slot 2 rather than the hole at 0.
        Widgets.showLayer(3);
        assertEquals(2, Widgets.indexOf(3));
    }

    @Test
    public void companionsComeAndGoWithTheirLayerAndLayer9ClosingSwitches() throws Exception {
        Widgets.showLayer(18);
        assertEquals("the knob comes with the volume message", 1, Widgets.indexOf(2));
        Widgets.removeLastLayers(1);
        assertEquals("and goes with it", 0, Widgets.layerCount);
        Widgets.showLayer(9);
        assertFalse(Widgets.isLoaded(10));
        run(9);
        assertTrue("10 follows 9's opening play", Widgets.isLoaded(10));
        // Pending screen 7 with argument 4 is set before layer 9's closing play from frame 3. When
        // that play finishes, the switch uses these values, posts event 42 and resets
        // pendingScreen to -1.
        GameState.pendingScreen = 7;
        GameState.pendingScreenArg = 4;
        Keys.endFrame();
        Widgets.playLayer(9, 3, true, true);
        run(9);
        assertEquals(7, CMIDlet.app.nextScreen);
        assertEquals(4, CMIDlet.app.requestedScreen);
        assertTrue(Keys.isPressed(42));
        assertEquals(-1, GameState.pendingScreen);
    }
}
