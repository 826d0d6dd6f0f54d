/*
 * Checks the key queue: codes outside 0..127 are dropped, codes posted while suspended come out in
 * post order after resume, consume takes a code out, and a code reads as pressed until endFrame.
 * On a headless device, MIDP keys reach the queue only at Ui.updateFrame, and with keyMapEnabled
 * the 2 key yields 12.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The key queue, and Ui's mapping of MIDP keys onto it. */
public class KeysTest {
    /**
     * Each code must come out next in order; after them the queue must be empty, which next
     * reports as -1.
     */
    static void expect(int... codes) {
        for (int c : codes) {
            assertEquals(c, Keys.next());
        }
        assertEquals(-1, Keys.next());
    }

    @Test
    public void codesAreHandedOutOnceInPostOrderAndLiveOneFrame() {
        // endFrame first drops anything still pending, so the checks start from an empty queue.
        Keys.endFrame();
        Keys.press(-1);
        Keys.press(128);
        assertFalse("outside 0..127", Keys.hasPending());
        Keys.suspend();
        Keys.press(5);
        Keys.press(6);
        Keys.press(5);
        Keys.press(7);
        Keys.resume();
        assertEquals(5, Keys.next());
        // The second 5 posted is dropped here too, so 6 and 7 follow.
        Keys.consume(5);
        assertFalse(Keys.isPressed(5));
        expect(6, 7);
        assertTrue("seen until the frame ends", Keys.isPressed(6));
        Keys.endFrame();
        assertFalse(Keys.hasPending());
    }

    @Test
    public void uiPostsInternalCodesWithTheAnyKeyAndTranslatesOnRead() throws Exception {
        Host.device();
        Ui ui = CMIDlet.canvas = Ui.getInstance();
        CMIDlet.app = GameEngine.getInstance();
        Keys.endFrame();
        ui.keyPressed(Canvas.KEY_POUND);
        ui.keyPressed(Canvas.KEY_STAR);
        ui.keyPressed(Canvas.KEY_NUM1);
        ui.keyPressed(Host.UP);
        assertFalse("input waits for the frame", Keys.hasPending());
        ui.updateFrame();
        assertFalse("'*' is not 42", Keys.isPressed(42));
        // Here 1 also gives game action GAME_A; the digit wins.
        expect(10, 44, 68, 1, 44, 12, 44);
        ui.keyPressed(Canvas.KEY_NUM2);
        Ui.keyMapEnabled = true;
        ui.updateFrame();
        assertTrue("2 steers in the mini-game", Keys.isPressed(12) && !Keys.isPressed(2) && Keys.held[2]);
        ui.keyReleased(Canvas.KEY_NUM2);
        Ui.keyMapEnabled = false;
        ui.updateFrame();
        assertTrue("and is a digit again", Keys.isPressed(2) && !Keys.held[2]);
    }
}
