/*
 * Takes the quiz from the play menu. Options are cycled with LEFT and RIGHT, confirmed with the
 * left soft key and stepped back with the right one, and each step is checked in ScoreTracker's
 * index, answers and total. The tests also drive the results list, the status percent, the advice
 * menu, topic pages and the help screen, using keys, taps and a pointer drag on a scroll thumb.
 * The tests run in name order and carry quiz progress from one to the next, including a
 * record-store reload in d_.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The quiz (ScoreTracker), its results and the advice pages and help, as a user meets them from the play menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizTest {

    static void go(int key, int screen) throws Exception {
        Host.key(key);
        Host.waitScreen(screen);
    }

    /**
     * Presses DOWN with no limit, so reaching a row above the cursor relies on the menu wrapping.
     */
    static void row(int layer, int r) throws Exception {
        Host.waitFor(() -> Widgets.isLoaded(layer), "rows");
        while (GameState.cursor != r) {
            Host.key(Host.DOWN);
        }
    }

    static String text(int layer, int star) {
        return new String(((ValueItem) Ui.getControl(layer, star)).text);
    }

    /** Watches the page picture come to its last page and round to its first, never leaving them. */
    static void pagesGoRound(int layer, int first, int last) throws Exception {
        // The inside condition asserts the frame on every poll and then returns true. waitFor
        // therefore fails at the first frame outside first to last, while still waiting for the
        // wanted frame.
        int i = Widgets.indexOf(layer);
        Host.Condition inside = () -> {
            assertTrue("page " + Widgets.currentFrames[i], Widgets.currentFrames[i] >= first && Widgets.currentFrames[i] <= last);
            return true;
        };
        Host.waitFor(() -> inside.holds() && Widgets.currentFrames[i] == last, "the last page");
        Host.waitFor(() -> inside.holds() && Widgets.currentFrames[i] == first, "the first page again");
    }

    /**
     * Each left soft key confirms the current option. After n answers the quiz shows message
     * screen 8.
     */
    static void answer(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Host.key(Host.SOFT_LEFT);
        }
        Host.waitScreen(8);
    }

    @Test
    public void a_theFirstQuizGoesThroughNoticeWarningAndDialog() throws Exception {
        Host.start(2);
        // The first quiz passes through tip 104, play menu 7, screens 15 and 31, and dialog 12
        // with text 142 before quiz screen 26 at question 0, where no answer is stored yet (-1).
        go(Host.SOFT_LEFT, 5);
        go(Host.DOWN, 6);
        row(10, 0);
        go(Host.FIRE, 8);
        go(Host.SOFT_LEFT, 7);
        row(10, 0);
        go(Host.FIRE, 15);
        go(Host.SOFT_LEFT, 31);
        go(Host.SOFT_LEFT, 12);
        assertEquals(142, GameState.dialogText);
        go(Host.SOFT_LEFT, 26);
        assertEquals(0, ScoreTracker.index);
        assertEquals(-1, ScoreTracker.answers[0]);
    }

    @Test
    public void b_optionsCycleAndConfirmAndBackStepThroughQuestions() throws Exception {
        // Text ids for a question kind start at 143 + 10 * kind. The option texts used here are q
        // + 1 for a and q + 7 for c, and the score added for b is the first character of text q +
        // 5.
        int q = 143 + 10 * ScoreTracker.kinds[0];
        assertEquals("1. " + new String(Resources.loadText(q)), text(49, 0));
        assertEquals("a. " + new String(Resources.loadText(q + 1)), text(49, 1));
        Host.key(Host.LEFT);
        assertEquals("left from a wraps to c", "c. " + new String(Resources.loadText(q + 7)), text(49, 1));
        Host.key(Host.RIGHT);
        // Waits for the arrow animation of layer 50 to rest, which must be back on frame 0.
        Host.waitFor(() -> Widgets.isFinished(50), "arrows at rest");
        assertEquals("the arrows played back to 0", 0, Widgets.currentFrames[Widgets.indexOf(50)]);
        Host.key(Host.RIGHT);
        assertTrue(text(49, 1).startsWith("b. "));
        Host.key(Host.SOFT_LEFT);
        assertEquals(1, ScoreTracker.answers[0]);
        assertEquals(Resources.loadText(q + 5)[0], ScoreTracker.total);
        assertTrue(text(49, 0).startsWith("2. "));
        assertTrue(text(49, 1).startsWith("a. "));
        // Stepping back restores question 1 with b still selected, and takes its score off the
        // total, leaving 0.
        Host.key(Host.SOFT_RIGHT);
        assertEquals(0, ScoreTracker.index);
        assertEquals(0, ScoreTracker.total);
        assertTrue(text(49, 0).startsWith("1. "));
        assertTrue("the answer comes back", text(49, 1).startsWith("b. "));
    }

    @Test
    public void c_theSixthAnswerShowsHalfWayThenTheResultsSoFar() throws Exception {
        // After six answers, message 503 marks half way. The right soft key cancels the sixth
        // answer, and answering it again then leads to results screen 27.
        answer(6);
        assertEquals(503, GameState.messageText);
        go(Host.SOFT_RIGHT, 26);
        assertEquals("cancel takes the answer back", -1, ScoreTracker.answers[5]);
        answer(1);
        go(Host.SOFT_LEFT, 27);
        for (int i = 0; i < 4; i++) {
            Host.key(Host.DOWN);
        }
        // Four DOWN presses move the list to index 4. The three visible rows then show results 2
        // to 4, so the window has scrolled by two.
        assertEquals(4, GameState.listIndex);
        for (int r = 0; r < 3; r++) {
            assertEquals("the window scrolled", new String(Resources.loadText(ScoreTracker.resultTextId((byte) (2 + r)))), text(54, r));
        }
    }

    @Test
    public void d_answersSurviveARestartAndTheQuizMenuContinues() throws Exception {
        // The right soft key on the results shows message 17. ScoreTracker.reset then wipes the
        // quiz, and Roster.load must restore the kinds from the record store.
        go(Host.SOFT_RIGHT, 8);
        assertEquals("progress kept", 17, GameState.messageText);
        go(Host.SOFT_LEFT, 7);
        byte[] kinds = ScoreTracker.kinds.clone();
        ScoreTracker.reset();
        Roster.load();
        assertArrayEquals(kinds, ScoreTracker.kinds);
        row(10, 0);
        go(Host.FIRE, 30);
        // With progress stored, row 0 opens screen 30 with menu 15, and FIRE continues on results
        // screen 27 at index 5.
        assertEquals("continue or restart", 15, GameState.menuId);
        go(Host.FIRE, 27);
        assertEquals(5, ScoreTracker.index);
    }

    @Test
    public void e_theTwelfthAnswerLeadsToTheStatusWithThePercent() throws Exception {
        go(Host.SOFT_LEFT, 26);
        // The right soft key cannot go back past question 7 (index 6). Six more answers give
        // message 504, then results 27 and status 28.
        Host.key(Host.SOFT_RIGHT);
        assertEquals("no going back past the half", 6, ScoreTracker.index);
        answer(6);
        assertEquals(504, GameState.messageText);
        go(Host.SOFT_LEFT, 27);
        go(Host.SOFT_LEFT, 28);
        // The percent is computed with integer division: a total of 6 gives 100 - 600 / 24 = 75,
        // shown as "75%".
        assertEquals(100 - ScoreTracker.total * 100 / 24 + "%", text(55, 1));
    }

    @Test
    public void f_theAdviceMenuOpensTopicsPagesAndTheHelpNotice() throws Exception {
        // Advice menu 9, row 1 opens submenu 5 on screen 14. Row 2 there opens page 16 with title
        // 647, whose picture cycles from pageStarts[1][2] up to one before pageStarts[1][3].
        go(Host.SOFT_LEFT, 9);
        row(14, 1);
        go(Host.FIRE, 14);
        assertEquals(5, GameState.menuId);
        row(14, 2);
        go(Host.FIRE, 16);
        assertEquals(647, GameState.pageTitle);
        assertEquals(Tables.pageStarts[1][2], Widgets.currentFrames[Widgets.indexOf(29)]);
        pagesGoRound(29, Tables.pageStarts[1][2], Tables.pageStarts[1][3] - 1);
        Host.waitFor(() -> ((SpriteItem) Ui.getControl(5, 3)).spriteFrame == 4, "page turner at 4");
        Host.waitFor(() -> ((SpriteItem) Ui.getControl(5, 3)).spriteFrame == 0, "page turner back at 0");
        go(Host.SOFT_RIGHT, 14);
        go(Host.SOFT_RIGHT, 9);
        // Row 7 opens page 16 with body 140. Row 8 opens screen 29 with text 121, and the left
        // soft key there opens help screen 13.
        row(14, 7);
        go(Host.FIRE, 16);
        assertEquals(140, GameState.pageBody);
        go(Host.SOFT_RIGHT, 9);
        row(14, 8);
        go(Host.FIRE, 29);
        assertEquals(new String(Resources.loadText(121)), text(5, 0));
        go(Host.SOFT_LEFT, 13);
    }

    @Test
    public void g_helpShowsTheRowsAnimationAndOpensItsPage() throws Exception {
        // On help, only layer 21 is visible and running; layers 22 to 27 have already finished.
        for (int i = 0; i < 7; i++) {
            assertEquals("runs from the start", i == 0, Widgets.isVisible(Widgets.indexOf(21 + i)));
            assertEquals(i != 0, Widgets.isFinished(21 + i));
        }
        // Pausing and resuming with FIRE must leave the layer 21 animation moving.
        Host.hideAndShow();
        Host.waitScreen(25);
        go(Host.FIRE, 13);
        int frame = Widgets.currentFrames[Widgets.indexOf(21)];
        Host.waitFor(() -> Widgets.currentFrames[Widgets.indexOf(21)] != frame, "the animation going on after the pause");
        go(Host.FIRE, 16);
        assertEquals(125, GameState.pageTitle);
        assertEquals(132, GameState.pageBody);
        pagesGoRound(21, 0, Resources.frameCount(21) - 1);
        ValueItem body = (ValueItem) Ui.getControl(5, 0);
        Widget down = Ui.getControl(5, GameState.downArrow), thumb = Ui.getControl(5, GameState.scrollThumb);
        // A tap on the down arrow scrolls the body one line, so its offset turns negative.
        CMIDlet.canvas.pointerPressed(down.bounds.left + 4, down.bounds.top + 4);
        CMIDlet.canvas.pointerReleased(down.bounds.left + 4, down.bounds.top + 4);
        Host.waitFor(() -> body.scrollOffset < 0, "a line down");
        int x = thumb.bounds.left + 2, y = thumb.bounds.top + 2;
        CMIDlet.canvas.pointerPressed(x, y);
        Thread.sleep(100);
        CMIDlet.canvas.pointerDragged(x, down.bounds.top);
        Thread.sleep(100);
        CMIDlet.canvas.pointerReleased(x, down.bounds.top);
        // After dragging the thumb onto the arrow's top, the offset is the box height minus
        // lineCount times the font height. This is the lowest scroll, with the text's last line at
        // the box bottom, and the thumb's bottom then meets the arrow's top.
        Host.waitFor(() -> body.scrollOffset == body.bounds.getHeight() - body.lineCount() * BitmapFont.getFontHeight(body.font), "dragged to the end");
        assertEquals("the handle followed", down.bounds.top - thumb.bounds.getHeight(), thumb.bounds.top);
        go(Host.SOFT_RIGHT, 13);
        go(Host.SOFT_RIGHT, 9);
    }

    @Test
    public void h_aFinishedQuizOffersRestartAndResults() throws Exception {
        go(Host.SOFT_RIGHT, 28);
        go(Host.SOFT_RIGHT, 8);
        go(Host.SOFT_LEFT, 7);
        row(10, 0);
        // Once the quiz is finished, row 0 opens menu 16 instead. FIRE asks with message 93, the
        // right soft key declines back to screen 30, and row 1 opens status 28.
        go(Host.FIRE, 30);
        assertEquals(16, GameState.menuId);
        go(Host.FIRE, 8);
        assertEquals(93, GameState.messageText);
        go(Host.SOFT_RIGHT, 30);
        row(10, 1);
        go(Host.FIRE, 28);
    }
}
