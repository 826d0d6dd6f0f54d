import java.util.Calendar;

public final class GameCalendar
{
    public static int level;
    public static int bonus;
    public static int ticks;
    public static int lives;
    public static int score;
    public static int selected;
    public static int combo;
    public static int lastHit;
    public static int speed;
    public static int timeLeft;
    public static int maxPosition;
    public static int minPosition;
    public static Piece[] pieces;
    public static byte[] cells;
    public static byte[] marks;
    public static byte mode;
    public static byte phase;
    public static byte direction;
    public static byte stage;
    
    public static final int wrap(final int value, final int delta, final int size) {
        // Java's % keeps the dividend's sign, so negative results are shifted into 0..size-1, e.g.
        // wrap(1, -3, 12) is 10.
        if ((delta + value) % size < 0) {
            return size + (delta + value) % size;
        }
        return (delta + value) % size;
    }
    
    public static final int sectionOf(final int position) {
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
    
    public static final int toneIndex(final int id) {
        for (int i = 0; i < TableData.tones.length; ++i) {
            if (TableData.tones[i] == id) {
                return i;
            }
        }
        return -1;
    }
    
    public static final void updateDate() {
        final Calendar instance = Calendar.getInstance();
        State.day = instance.get(5);
        State.year = instance.get(1);
        State.month = instance.get(2);
        State.weekday = instance.get(7);
        if (isLeapYear(State.year)) {
            // Set only on leap years and never reset; daysIn handles February itself, but the
            // month loop in firstWeekday reads this table.
            Tables.monthDays[1] = 29;
        }
        if (Roster.stateFlag != -1) {
            Session.current.refresh();
        }
    }
    
    public static final int firstWeekday(final byte month, final short year) {
        int days = 0;
        // Whole years strictly between the current year and the target year.
        for (int i = State.year + 1; i < year; ++i) {
            days += 365 + (isLeapYear(i) ? 1 : 0);
        }
        // Days from today up to the last day before the target month.
        int total = days + (daysIn((byte)State.month, (short)State.year) - State.day);
        // Within the current year it stops before the target month; otherwise it runs to December.
        for (int j = State.month + 1; j <= ((State.year == year) ? (month - 1) : 11); ++j) {
            total += Tables.monthDays[j];
        }
        if (State.year < year) {
            for (int k = 0; k < month; ++k) {
                total += daysIn((byte)k, year);
            }
        }
        // Result lies in 1..7, matching Calendar's DAY_OF_WEEK numbering.
        return (State.weekday + total) % 7 + 1;
    }
    
    public static final boolean isLeapYear(final int year) {
        return year % 4 == 0 && ((year % 100 != 0) || year % 400 == 0);
    }
    
    public static final int firstWeekdayOfMonth() {
        int day = State.day;
        int weekday = State.weekday;
        // Steps back one weekday per day to the 1st, wrapping 1 to 7.
        while (day > 1) {
            --day;
            weekday = ((weekday == 1) ? 7 : (weekday - 1));
        }
        return weekday;
    }
    
    public static final byte currentMonth() {
        return (byte)((byte)(Session.current.month + State.monthShift) % 12);
    }
    
    public static final short currentYear() {
        return (short)(Session.current.year + State.yearShift);
    }
    
    public static final byte daysIn(final byte month, final short year) {
        if (month == 1 && isLeapYear(year)) {
            return 29;
        }
        if (month == 1) {
            return 28;
        }
        return Tables.monthDays[month];
    }
    
    public static final void stop() {
        Notifier.instance = null;
        GameCalendar.pieces = null;
        Ui.keyMapEnabled = false;
    }
    
    public static final void start() {
        State.gameStarted = true;
        Piece.frozen = false;
        Notifier.instance = Board.create();
        Ui.keyMapEnabled = true;
        GameCalendar.level = 0;
        GameCalendar.lives = 5;
        GameCalendar.score = 0;
        GameCalendar.combo = 0;
        GameCalendar.selected = -1;
        GameCalendar.lastHit = -1;
        GameCalendar.ticks = 0;
        GameCalendar.timeLeft = 120;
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
        ((Label)Ui.getControl(59, State.screen)).setText(digits);
    }
    
    public static final void removePiece(final int index) {
        for (int i = 0; i < GameCalendar.pieces.length; ++i) {
            // Shifts later pieces down so order values stay contiguous after removal.
            if (GameCalendar.pieces[i].order > GameCalendar.pieces[index].order) {
                --GameCalendar.pieces[i].order;
            }
        }
        GameCalendar.pieces[index].order = -1;
        GameCalendar.pieces[index].remove();
        --Piece.activeCount;
    }
    
    public static final void spawnPiece() {
        // Nothing to do when every piece is already active.
        if (Piece.activeCount >= GameCalendar.pieces.length) {
            return;
        }
        for (int i = 0; i < GameCalendar.pieces.length; ++i) {
            if (!GameCalendar.pieces[i].isActive()) {
                short position = 0;
                int placed = 0;
                while (placed == 0) {
                    placed = 1;
                    // Random position leaving a 2-pixel margin at each end and room for the width
                    // of image 62; the span must be positive.
                    position = (short)(int)(Sprites.toIndex(Sprites.randomValue() % (GameCalendar.maxPosition - Resources.frameWidth(62, 0) - 2 - (GameCalendar.minPosition + 2))) + (GameCalendar.minPosition + 2));
                    for (int j = 0; j < GameCalendar.pieces.length; ++j) {
                        if (GameCalendar.pieces[j].overlaps(position)) {
                            placed = 0;
                            ++Piece.failedPlacements;
                            // After ten collisions give up and schedule event 72 instead.
                            if (Piece.failedPlacements == 10) {
                                Piece.failedPlacements = 0;
                                // The one-shot timer is created paused, so it is resumed here.
                                Timers.resume(Timers.add(400, 72, false));
                                return;
                            }
                            break;
                        }
                    }
                }
                GameCalendar.pieces[i].place(position);
                return;
            }
        }
    }
}
