/*
 * Walks a user through one profile in slot 0 with keys and taps: creating it, planning with the
 * calendar, day list and date slider, showing tips, reloading, and deleting it. The tests check
 * screens, message texts and the Session in Roster.slots[0]. They run in name order and depend on
 * each other: a_ starts the app and fixes today's date in GameState, b_ creates the profile that
 * c_ to i_ use, and j_ deletes it. The calendar position of week 2, day 5 set in c_ is the index
 * [2][5] that d_ and e_ read in the Session tables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Profiles and the planner as a user takes them: slot menu, editor, calendar, day list, date slider, delete. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfilesTest {

    static void keys(int... codes) throws InterruptedException {
        for (int c : codes) {
            Host.key(c);
        }
    }

    /**
     * Waits for message screen 8 and checks which text it shows.
     */
    static void message(int text) throws InterruptedException {
        Host.waitScreen(8);
        assertEquals(text, GameState.messageText);
    }

    static String text(int layer, int star) {
        return new String(((ValueItem) Ui.getControl(layer, star)).text);
    }

    static Session s() {
        return Roster.slots[0];
    }

    /**
     * The slot menu is screen 10, usable once layer 15 is ready.
     */
    static void slotMenu() throws InterruptedException {
        Host.waitScreen(10);
        Host.waitFor(() -> Widgets.isReady(15), "slot rows");
    }

    @Test
    public void a_deleteWithoutProfileSaysSo() throws Exception {
        Host.start(2);
        keys(Host.SOFT_LEFT);
        Host.waitScreen(5);
        keys(Host.DOWN);
        Host.waitScreen(6);
        Host.waitFor(() -> Widgets.isLoaded(10), "menu rows");
        // The first FIRE on the main menu shows tip 104 before the play menu. Row 1 of the play
        // menu opens the slot menu.
        keys(Host.FIRE);
        message(104);
        keys(Host.SOFT_LEFT);
        Host.waitScreen(7);
        Host.waitFor(() -> Widgets.isLoaded(10), "menu rows");
        keys(Host.DOWN, Host.FIRE);
        slotMenu();
        // Today is 28 January 2027 for every date below.
        GameState.dayOfMonth = 28;
        GameState.month = 0;
        GameState.year = 2027;
        // On the slot menu, UP then FIRE reaches the delete row; with no profile stored it answers
        // with message 41.
        keys(Host.UP, Host.FIRE);
        message(41);
        slotMenu();
    }

    @Test
    public void b_editorChecksTheFieldsAndStoresTheProfile() throws Exception {
        // A new slot shows message 47, and two left soft keys lead through message 42 to editor
        // screen 20. On the keypad, '2' then '3' give "AD", and the left soft key keeps that name
        // in its field.
        keys(Host.DOWN, Host.FIRE);
        message(47);
        keys(Host.SOFT_LEFT, Host.SOFT_LEFT);
        message(42);
        Host.waitScreen(20);
        keys('2', '3', Host.SOFT_LEFT);
        assertEquals("the name stays in its field", "AD", text(40, GameState.nameField));
        // Typing 0 and 5 is refused with message 42. After two LEFT presses, typing 4 and 2 leaves
        // the number field at "42".
        keys('0', '5', Host.SOFT_LEFT);
        message(42);
        Host.waitScreen(20);
        keys(Host.LEFT, Host.LEFT, '4', '2', Host.SOFT_LEFT);
        assertEquals("42", text(40, GameState.numberField));
        // Three choice steps follow, sub-modes 5, 9 and 11, set with DOWN, UP and DOWN. They store
        // the first, second and third choices 2, 0 and 1 checked below, with the start date taken
        // from today.
        keys(Host.DOWN, Host.SOFT_LEFT);
        Host.waitFor(() -> GameState.subMode == 5, "minute choice after the marker");
        keys(Host.UP, Host.SOFT_LEFT);
        Host.waitFor(() -> GameState.subMode == 9, "second choice");
        keys(Host.DOWN, Host.SOFT_LEFT);
        Host.waitFor(() -> GameState.subMode == 11, "summary");
        keys(Host.SOFT_LEFT);
        Host.waitScreen(29);
        assertEquals(new String(Resources.loadText(102)), text(5, 0));
        assertTrue(!s().isFree() && s() == Session.current && Roster.openSlot == 0);
        assertEquals("AD42", new String(s().name) + new String(s().number));
        assertEquals("2 0 1 28 0 2027", s().firstChoice + " " + s().secondChoice + " " + s().thirdChoice + " " + s().startDay + " "
                + s().startMonth + " " + s().startYear);
        // Continuing past screen 29 shows message 76 and then calendar screen 18.
        keys(Host.SOFT_LEFT);
        message(76);
        keys(Host.SOFT_LEFT);
        Host.waitScreen(18);
    }

    @Test
    public void c_calendarRowsMoveWithKeysAndTouch() throws Exception {
        keys(Host.RIGHT, Host.LEFT, Host.LEFT, Host.DOWN, Host.RIGHT);
        // The keys RIGHT, LEFT, LEFT, DOWN, RIGHT leave the calendar at week 3, day 1 with the
        // cursor on row 1.
        assertEquals("3 1 1", GameState.calendarWeek + " " + GameState.calendarDay + " " + GameState.cursor);
        touch(Ui.getControl(35, 2));
        // Day d is control 4 + d of layer 35, so 9 is day 5, the same cell that d_ measures.
        touch(Ui.getControl(35, 4 + 5));
        assertEquals("2 5 1", GameState.calendarWeek + " " + GameState.calendarDay + " " + GameState.cursor);
    }

    /**
     * Taps the centre of the widget, holding it for 60 ms and then waiting 150 ms for the UI.
     */
    static void touch(Widget w) throws InterruptedException {
        int x = (w.bounds.left + w.bounds.right) / 2, y = (w.bounds.top + w.bounds.bottom) / 2;
        CMIDlet.canvas.pointerPressed(x, y);
        Thread.sleep(60);
        CMIDlet.canvas.pointerReleased(x, y);
        Thread.sleep(150);
    }

    @Test
    public void d_topicPageMarksTheDay() throws Exception {
        keys(Host.DOWN, Host.FIRE);
        message(79);
        // Rows lead through messages 79, 103 and 80 to topic page 24. The left soft key there
        // toggles the day's mark for the page's topic, with message 81 when setting it and 82 when
        // clearing it.
        keys(Host.SOFT_LEFT, Host.FIRE);
        message(103);
        keys(Host.SOFT_LEFT, Host.FIRE);
        Host.waitScreen(24);
        message(80);
        keys(Host.SOFT_LEFT);
        Host.waitScreen(24);
        int topic = GameCalendar.indexOf(GameState.pageTitle);
        boolean was = s().topicMarks[2][5][topic];
        keys(Host.SOFT_LEFT);
        message(was ? 82 : 81);
        assertEquals(!was, s().topicMarks[2][5][topic]);
        Host.waitScreen(32);
        keys(Host.SOFT_RIGHT);
        Host.waitScreen(23);
        keys(Host.SOFT_RIGHT);
        Host.waitScreen(18);
        Widget marker = Ui.getControl(35, 12), cell = Ui.getControl(35, 9);
        // Compares doubled centres (left + right) of the marker and the day cell within 1, to
        // allow for rounding.
        assertEquals("the day marker still stands under day 5", cell.bounds.left + cell.bounds.right,
                marker.bounds.left + marker.bounds.right, 1);
    }

    @Test
    public void e_dayListScrollsRemovesAndPicks() throws Exception {
        keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        message(77);
        keys(Host.SOFT_LEFT);
        Host.waitScreen(21);
        // The stored entries for week 2, day 5, slot 2; the assertions below index it as the list
        // scrolls.
        short[] row = s().table[2][5][2];
        int thumb = Ui.getControl(45, GameState.scrollThumb).bounds.top;
        // Three DOWN presses move the list window to listTop 1, so visible row 2 shows entry 3.
        // LEFT then clears entry 3 to -1, and the count cell drops by one.
        keys(Host.DOWN, Host.DOWN, Host.DOWN);
        assertEquals("the window moved down one", 1, GameState.listTop);
        assertEquals(new String(Resources.loadText(row[3])), text(45, 2));
        assertTrue("the thumb moved", Ui.getControl(45, GameState.scrollThumb).bounds.top > thumb);
        int count = s().countAt(2, 5, 2);
        keys(Host.LEFT);
        assertEquals(-1, row[3]);
        assertEquals(count - 1 + "", text(43, 0));
        keys(Host.FIRE);
        message(78);
        keys(Host.SOFT_LEFT);
        Host.waitScreen(22);
        keys(Host.DOWN);
        // The expected pick is the chosen breakpoint plus 2 when a preset is selected, or
        // listValues[1] otherwise. It is written at dayListRow + dayListTop of the same table row.
        short picked = GameState.presetIndex != -1 ? (short) (TableData.breakpoints[GameState.presetIndex] + 2)
                : GameState.listValues[1];
        int at = GameState.dayListRow + GameState.dayListTop;
        keys(Host.FIRE);
        Host.waitScreen(21);
        assertEquals(picked, row[at]);
        assertTrue("the bar shows the entry", Ui.getControl(45, GameState.scrollThumb).bounds.top > thumb);
        keys(Host.SOFT_RIGHT);
        Host.waitScreen(18);
    }

    static void slide(int key) throws InterruptedException {
        Host.key(key);
        // Waits for the highlight animation of layer 39 to finish, so the next key is not lost.
        Host.waitFor(() -> Widgets.isFinished(39), "the day highlight");
    }

    @Test
    public void f_dateSliderStepsAcrossTheMonthEnd() throws Exception {
        keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        message(83);
        keys(Host.SOFT_LEFT);
        Host.waitScreen(19);
        // LEFT on the start day does nothing. Four RIGHT presses go 28, 29, 30, 31, then 1 of the
        // next month.
        slide(Host.LEFT);
        assertEquals("no day before the start", 28, GameState.pickedDay);
        slide(Host.RIGHT);
        assertEquals("29", text(39, 0));
        slide(Host.RIGHT);
        slide(Host.RIGHT);
        slide(Host.RIGHT);
        assertEquals("1 FEBRUARY", GameState.pickedDay + " " + text(37, 1));
        // DOWN steps a week: 1, 8, 15, 22. UP goes back 15, 8, 1, and the fourth UP stays on 1
        // because 1 - 7 falls before the plan's start.
        slide(Host.DOWN);
        assertEquals(8, GameState.pickedDay);
        slide(Host.DOWN);
        slide(Host.DOWN);
        assertEquals("the plan ends on 24 February", 22, GameState.pickedDay);
        slide(Host.UP);
        slide(Host.UP);
        slide(Host.UP);
        slide(Host.UP);
        assertEquals("the plan starts on 28 January", 1, GameState.pickedDay);
        slide(Host.LEFT);
        assertEquals("31 JANUARY", GameState.pickedDay + " " + text(37, 1));
        keys(Host.SOFT_RIGHT);
        Host.waitScreen(18);
    }

    @Test
    public void g_lastRowAsksAndCommits() throws Exception {
        // A start day of 1 makes the last row ask with message 44. Confirming shows 45 and
        // restarts the plan from today.
        s().startDay = 1;
        keys(Host.DOWN, Host.FIRE);
        message(44);
        keys(Host.SOFT_LEFT);
        message(45);
        assertEquals("started again today", 28, s().startDay);
        Host.waitScreen(18);
    }

    @Test
    public void h_eachTipOpensOncePerProfileAndTheFourthWeekTells() throws Exception {
        // Six tip bits, 1 to 32, are already set by the earlier tests.
        assertEquals(1 | 2 | 4 | 8 | 16 | 32, s().tips);
        // This start lies 28 days before today. Reopening the profile then shows tip 112 once,
        // records bit 64 and sets planFinished; the second opening goes straight to calendar 18.
        s().startDay = 31;
        s().startMonth = 11;
        s().startYear = 2026;
        keys(Host.SOFT_RIGHT);
        slotMenu();
        keys(Host.FIRE);
        message(112);
        assertTrue(s().isTipShown((byte) 64) && GameState.planFinished);
        keys(Host.SOFT_LEFT);
        Host.waitScreen(18);
        keys(Host.SOFT_RIGHT);
        slotMenu();
        keys(Host.FIRE);
        Host.waitScreen(18);
        keys(Host.DOWN);
        assertEquals("no tip opens again", 18, CMIDlet.app.currentScreen);
    }

    @Test
    public void i_profilesSurviveARestart() throws Exception {
        Session before = s();
        // Fresh, empty sessions replace the slots, so every equality below holds only if load read
        // the record store.
        Roster.slots = new Session[] {new Session(), new Session(), new Session()};
        Roster.load();
        assertTrue(Session.current == s() && Roster.openSlot == 0);
        assertArrayEquals(before.name, s().name);
        assertArrayEquals(before.number, s().number);
        assertEquals(before.tips, s().tips);
        assertEquals(before.thirdChoice + " " + before.startDay, s().thirdChoice + " " + s().startDay);
        assertArrayEquals(before.table[2][5][0], s().table[2][5][0]);
        assertTrue(java.util.Arrays.deepEquals(before.topicMarks, s().topicMarks));
    }

    @Test
    public void j_aUsedNameIsRefusedAndDeleteEmptiesTheSlot() throws Exception {
        keys(Host.SOFT_RIGHT);
        slotMenu();
        keys(Host.DOWN, Host.FIRE);
        message(47);
        keys(Host.SOFT_LEFT);
        Host.waitScreen(20);
        assertEquals(0, GameState.subMode);
        // "AD" is already used by the slot 0 profile, so the name is refused with message 43.
        keys('2', '3', Host.SOFT_LEFT);
        message(43);
        Host.waitScreen(20);
        // A name of one space is taken and its field paints; the host reports a paint that throws on System.err.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // System.err is swapped for a buffer and restored before the assertions, so a failure
        // message still reaches the real stream.
        System.setErr(new PrintStream(err, true));
        keys(Host.LEFT, Host.LEFT, '0', Host.SOFT_LEFT);
        Host.waitFor(() -> GameState.subMode == 1, "the number field");
        System.setErr(stderr);
        assertEquals(" ", text(40, GameState.nameField));
        assertFalse(err.toString(), err.toString().contains("Ui.paint"));
        keys(Host.SOFT_RIGHT);
        slotMenu();
        // UP, UP, FIRE reaches the delete row, which goes through message 39, screen 11, message
        // 38 and, after confirming, message 40. The slot is then free and no slot is open.
        keys(Host.UP, Host.UP, Host.FIRE);
        message(39);
        Host.waitScreen(11);
        keys(Host.FIRE);
        message(38);
        keys(Host.SOFT_LEFT);
        message(40);
        slotMenu();
        assertTrue(s().isFree() && Roster.openSlot == -1);
    }
}
