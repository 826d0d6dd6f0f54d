import java.util.Calendar;

public final class GameCalendar
{
    public static int turnIndex;
    public static int bonus;
    /** Units of the current round that have come down (advance). */
    public static int unitsDown;
    public static int lives;
    public static int score;
    public static int scoreBlinkTimer;
    public static int catchCount;
    public static int livesBlinkTimer;
    public static int speed;
    public static int secondStripX;
    public static int maxPosition;
    public static int minPosition;
    public static GameUnit[] sprites;
    public static byte[] cells;
    public static byte[] marks;
    public static byte mode;
    public static byte phase;
    public static byte direction;
    public static byte stage;
    /** Blink counts of events 90 (score cell) and 88 (lives cell). */
    public static int scoreBlinks;
    public static int livesBlinks;
    /** Left x of strip 0 of layer 61. */
    public static int firstStripX;
    /** The profile editor's choices, its slot, and the typed name and number. */
    public static byte firstChoice;
    public static byte secondChoice;
    public static byte thirdChoice;
    public static byte editSlot;
    public static byte[] nameValue;
    public static byte[] numberValue;
    
    public static final int wrap(final int value, final int delta, final int size) {
        // Java's % keeps the dividend's sign, so negative results are shifted into 0..size-1, e.g.
        // wrap(1, -3, 12) is 10.
        if ((delta + value) % size < 0) {
            return size + (delta + value) % size;
        }
        return (delta + value) % size;
    }
    
    public static final int findPreset(final int position) {
        if (position == -1) {
            return -1;
        }
        for (int i = 0; i < TableData.breakpoints.length; ++i) {
            // Each section ends at its breakpoint plus twice its extra, e.g. section 0 covers
            // positions below 748.
            if (position < TableData.breakpoints[i] + 2 * TableData.extras[i]) {
                return i;
            }
        }
        return -1;
    }
    
    public static final int indexOf(final int id) {
        for (int i = 0; i < TableData.topics.length; ++i) {
            if (TableData.topics[i] == id) {
                return i;
            }
        }
        return -1;
    }
    
    public static final void refresh() {
        final Calendar instance = Calendar.getInstance();
        GameState.dayOfMonth = instance.get(Calendar.DAY_OF_MONTH);
        GameState.year = instance.get(Calendar.YEAR);
        GameState.month = instance.get(Calendar.MONTH);
        GameState.weekday = instance.get(Calendar.DAY_OF_WEEK);
        if (isLeapYear(GameState.year)) {
            // Set only on leap years and never reset; daysInMonth handles February itself, but the
            // month loop in firstWeekday reads this table.
            Tables.monthDays[1] = 29;
        }
        if (Roster.openSlot != -1) {
            Session.current.reset();
        }
    }
    
    public static final int firstWeekday(final byte month, final short year) {
        int days = 0;
        // Whole years strictly between the current year and the target year.
        for (int i = GameState.year + 1; i < year; ++i) {
            days += 365 + (isLeapYear(i) ? 1 : 0);
        }
        // Days from today up to the last day before the target month.
        int total = days + (daysInMonth((byte)GameState.month, (short)GameState.year) - GameState.dayOfMonth);
        // Within the current year it stops before the target month; otherwise it runs to December.
        for (int j = GameState.month + 1; j <= ((GameState.year == year) ? (month - 1) : 11); ++j) {
            total += Tables.monthDays[j];
        }
        if (GameState.year < year) {
            for (int k = 0; k < month; ++k) {
                total += daysInMonth((byte)k, year);
            }
        }
        // Result lies in 1..7, matching Calendar's DAY_OF_WEEK numbering.
        return (GameState.weekday + total) % 7 + 1;
    }
    
    public static final boolean isLeapYear(final int year) {
        return year % 4 == 0 && ((year % 100 != 0) || year % 400 == 0);
    }
    
    public static final int firstWeekdayOfMonth() {
        int day = GameState.dayOfMonth;
        int weekday = GameState.weekday;
        // Steps back one weekday per day to the 1st, wrapping 1 to 7.
        while (day > 1) {
            --day;
            weekday = ((weekday == 1) ? 7 : (weekday - 1));
        }
        return weekday;
    }
    
    public static final byte currentMonth() {
        return (byte)((Session.current.startMonth + GameState.monthOffset) % 12);
    }
    
    public static final short currentYear() {
        return (short)(Session.current.startYear + GameState.yearOffset);
    }
    
    public static final byte daysInMonth(final byte month, final short year) {
        if (month == 1 && isLeapYear(year)) {
            return 29;
        }
        if (month == 1) {
            return 28;
        }
        return Tables.monthDays[month];
    }
    
    public static final void clear() {
        Notifier.instance = null;
        GameCalendar.sprites = null;
        Ui.keyMapEnabled = false;
    }
    
    public static final void startGame() {
        GameState.instructionsPending = true;
        GameUnit.hitFlag = false;
        Notifier.instance = Notifier.create();
        Ui.keyMapEnabled = true;
        GameCalendar.turnIndex = 0;
        GameCalendar.lives = 5;
        GameCalendar.score = 0;
        GameCalendar.catchCount = 0;
        GameCalendar.scoreBlinkTimer = -1;
        GameCalendar.livesBlinkTimer = -1;
        GameCalendar.unitsDown = 0;
        GameCalendar.secondStripX = 120;
    }
    
    public static final void setScore(final int score) {
        if (score < 0) {
            return;
        }
        GameCalendar.score = score;
        // The decimal digits of the score; scores over 9999 keep their first four digits.
        final byte[] bytes = new StringBuffer().append(GameCalendar.score).append("").toString().getBytes();
        // Left-pad with '0' to four digits.
        final byte[] digits = new byte[4];
        for (int i = 0; i < digits.length; ++i) {
            // 48 is '0'; score 57 becomes "0057".
            digits[i] = ((digits.length - i > bytes.length) ? 48 : bytes[i - (digits.length - bytes.length)]);
        }
        ((ValueItem)Ui.getControl(59, GameState.scoreCell)).setText(digits);
    }
    
    public static final void removePiece(final int index) {
        for (int i = 0; i < GameCalendar.sprites.length; ++i) {
            // Shifts later pieces down so order values stay contiguous after removal.
            if (GameCalendar.sprites[i].orderIndex > GameCalendar.sprites[index].orderIndex) {
                --GameCalendar.sprites[i].orderIndex;
            }
        }
        GameCalendar.sprites[index].orderIndex = -1;
        GameCalendar.sprites[index].retire();
        --GameUnit.spawnCount;
    }
    
    public static final void spawnSprite() {
        // Nothing to do when every piece is already active.
        if (GameUnit.spawnCount >= GameCalendar.sprites.length) {
            return;
        }
        // With none falling (as when enterMiniGame has just placed their layers) the idle units
        // are hidden until they spawn.
        for (int i = 0; GameUnit.spawnCount == 0 && i < GameCalendar.sprites.length; ++i) {
            Widgets.setHidden(GameCalendar.sprites[i].layer, true);
        }
        // Nor once the units still falling complete the round's share (see advance).
        if (GameCalendar.unitsDown + GameUnit.spawnCount >= 5 * GameCalendar.sprites.length) {
            return;
        }
        for (int i = 0; i < GameCalendar.sprites.length; ++i) {
            if (!GameCalendar.sprites[i].isActive()) {
                short position = 0;
                int placed = 0;
                while (placed == 0) {
                    placed = 1;
                    // Random position leaving a 2-pixel margin at each end and room for the width
                    // of image 62; the span must be positive.
                    position = (short)(Sprites.toIndex(Sprites.randomValue() % (GameCalendar.maxPosition - Resources.frameWidth(62, 0) - 2 - (GameCalendar.minPosition + 2))) + (GameCalendar.minPosition + 2));
                    for (int j = 0; j < GameCalendar.sprites.length; ++j) {
                        if (GameCalendar.sprites[j].checkHit(position)) {
                            placed = 0;
                            ++GameUnit.placementTries;
                            // After ten collisions give up and schedule event 72 instead.
                            if (GameUnit.placementTries == 10) {
                                GameUnit.placementTries = 0;
                                // The one-shot timer is created paused, so it is resumed here.
                                Timers.resume(Timers.add(400, 72, false));
                                return;
                            }
                            break;
                        }
                    }
                }
                GameCalendar.sprites[i].spawn(position);
                return;
            }
        }
    }

    /**
     * The round, run by Notifier.update on each 50 ms tick of event 81. A unit waits 10 ticks in
     * each odd state while its layer plays: at the top (1) before it falls (2), landed (3) before
     * its label drops (6), and missed (5) or caught (7) before it is retired (GameUnit.update
     * scores the catches and takes the lives). Each round lets 5 units per sprite come down, then
     * message 17 offers the next round; after the last round, or with no lives left, the units are
     * dropped first, so that startMiniGame starts a new game.
     */
    public static final void advance() {
        if (!Keys.isPressed(81)) {
            return;
        }
        for (int i = 0; i < GameCalendar.sprites.length; ++i) {
            final GameUnit unit = GameCalendar.sprites[i];
            if (unit.state % 2 == 0 || ++unit.phase < 10) {
                continue;
            }
            unit.phase = 0;
            if (unit.state < 5) {
                unit.state = (byte)((unit.state == 1) ? 2 : 6);
                unit.startTimer();
                continue;
            }
            ++GameCalendar.unitsDown;
            removePiece(i);
        }
        // The score and lives cells are redrawn on every tick, so a layer placed again shows them.
        setScore(GameCalendar.score);
        ((ValueItem)Ui.getControl(59, GameState.livesCell)).setText(ByteArrays.toBytes(GameCalendar.lives + ""));
        if (GameCalendar.lives > 0 && GameCalendar.unitsDown < 5 * GameCalendar.sprites.length) {
            return;
        }
        GameCalendar.unitsDown = 0;
        if (GameCalendar.lives <= 0 || GameCalendar.turnIndex == TableData.unitCounts.length - 1) {
            GameCalendar.sprites = null;
        }
        // The round is over: its timers stop, the handles of the effect and the blinks with them,
        // the blinking cells get their normal font (0) back, and text 95 asks whether to play on.
        Timers.stopAll();
        GameState.roundTimer = -1;
        Notifier.instance.timerId = GameCalendar.scoreBlinkTimer = GameCalendar.livesBlinkTimer = -1;
        ((ValueItem)Ui.getControl(59, GameState.livesCell)).setFont((byte)0);
        ((ValueItem)Ui.getControl(59, GameState.scoreCell)).setFont((byte)0);
        CMIDlet.app.openMessage((byte)17, 95);
    }
}
