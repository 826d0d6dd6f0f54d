/*
 * Checks the timer pool only through its event output. Each check sleeps, ends the Keys frame,
 * updates the timers and asks whether the slot's event is pressed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The timer pool: a slot runs once resumed and posts its event into Keys on the frame it falls due. */
public class TimersTest {
    /**
     * The wait is in milliseconds; with 0 the check only advances one frame.
     */
    static boolean fires(int event, int wait) throws Exception {
        Thread.sleep(wait);
        Keys.endFrame();
        Timers.update();
        return Keys.isPressed(event);
    }

    @Test
    public void aNewSlotWaitsForResumeFiresWhenDueAndAOneShotFreesIt() throws Exception {
        Timers.update();
        int s = Timers.add(200, 70, false);
        assertFalse("starts paused", fires(70, 250));
        Timers.resume(s);
        // Right after a 250 ms pause the slot is still not due, so paused time does not count
        // toward its 200 ms.
        assertFalse("not due yet", fires(70, 0));
        assertTrue(fires(70, 250));
        assertFalse("a one-shot fires once", fires(70, 250));
        // Getting s back from add shows that the fired one-shot's slot is handed out again.
        assertEquals("its slot is free again", s, Timers.add(200, 71, false));
    }

    @Test
    public void restartKeepsThePausedFlagAndMinus1000MeansEverySlot() {
        int s = Timers.add(100, 72, true);
        Timers.restart(s);
        assertEquals(1 << s, Timers.getPausedMask() & 1 << s);
        Timers.resume(s);
        Timers.restart(s);
        assertEquals(0, Timers.getPausedMask() & 1 << s);
        Timers.pause(-1000);
        // -1000 pauses every slot: 0xFFFFF sets bits 0 to 19, which is twenty slots.
        assertEquals(0xFFFFF, Timers.getPausedMask());
        Timers.resume(-1000);
        assertEquals(0, Timers.getPausedMask());
    }

    @Test
    public void timeSkipLeavesTimeOutOfTheNextFrameOnly() throws Exception {
        Timers.update();
        Timers.resume(Timers.add(300, 73, false));
        Thread.sleep(350);
        // 350 ms have passed on a 300 ms timer, yet with a skip of 300 the next frame counts only
        // about 50 ms. The frame after it counts its full 300 ms again.
        Timers.timeSkip = 300;
        assertFalse(fires(73, 0));
        assertTrue(fires(73, 300));
    }
}
