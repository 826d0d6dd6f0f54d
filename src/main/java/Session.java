import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One profile slot: the name and 2-digit number typed in the editor, three choices, the start
 * date, the 28-day plan with its topic marks, and the tips already shown. Roster.slots holds the
 * three slots and Session.current is the open one.
 */
public final class Session
{
    /**
     * Null while no slot is open.
     */
    public static Session current;
    public boolean used;
    /**
     * Starts empty rather than null, so write can store a never-named slot with length 0.
     */
    public byte[] name = new byte[0];
    public byte[] number = new byte[0];
    /** The editor's choices: 0..2, 0..3 and 0..1. */
    public byte firstChoice;
    public byte secondChoice;
    public byte thirdChoice;
    /** The start date: day of month, month 0..11 and year. */
    public byte startDay;
    public byte startMonth;
    public short startYear;
    /** Bits 1, 2, 4 ... 64 of the tips already shown. */
    public byte tips;
    /** [week][day][slot][entry] item ids 710..918, -1 for an empty entry. */
    public short[][][][] table = new short[4][7][5][6];
    /** [week][day][topic] marks, topics as in TableData.topics. */
    public boolean[][][] topicMarks = new boolean[4][7][TableData.topics.length];
    /**
     * Set by reset() from today's date: whole weeks and leftover days since the start (both
     * negative while the start lies ahead), and how many plan days fall in the start month.
     */
    public int elapsedWeeks;
    public int elapsedDays;
    public int startMonthDays;

    public Session()
    {
        // A new slot starts from the plan in TableData, with the topics it marks for each day:
        // bit 7 * week + day of the topic's last ranges entry.
        for (int w = 0; w < 4; ++w)
        {
            for (int d = 0; d < 7; ++d)
            {
                for (int s = 0; s < 5; ++s)
                {
                    // Copied entry by entry, so editing a slot's table leaves TableData.layouts
                    // unchanged; each layout row needs at least 6 entries.
                    System.arraycopy(TableData.layouts[w][d][s], 0, table[w][d][s], 0, 6);
                }
                for (int t = 0; t < TableData.topics.length; ++t)
                {
                    // Example: week 1, day 2 reads bit 9; week 3, day 6 reads bit 27.
                    topicMarks[w][d][t] = (TableData.ranges[t][6] >> (7 * w + d) & 1) != 0;
                }
            }
        }
    }

    /**
     * True while the slot is free: nothing has been saved in it yet.
     */
    public final boolean isFree()
    {
        return !used;
    }

    /**
     * True when tip bit m has been shown already.
     */
    public final boolean isTipShown(final byte m)
    {
        return (tips & m) != 0;
    }

    /**
     * Sets tip bit m and saves, so a tip once shown stays shown after a restart.
     */
    public final void setTipShown(final int m)
    {
        // Saves every slot, not only this one.
        tips |= m;
        Roster.saveAll();
    }

    public final void setName(final byte[] name)
    {
        // The caller's array is kept as given; it is saved only by the next saveAll.
        this.name = name;
    }

    public final void setNumber(final byte[] number)
    {
        this.number = number;
    }

    /**
     * Marks the slot used, starts the plan today and saves every slot.
     */
    public final void commit()
    {
        // used is set before the save, so the record marks the slot as taken.
        used = true;
        startDay = (byte)GameState.dayOfMonth;
        startMonth = (byte)GameState.month;
        startYear = (short)GameState.year;
        reset();
        Roster.saveAll();
    }

    /**
     * Counts the days from the start date to today month by month, forwards or backwards, e.g. a
     * start on 30 January and today 2 February give 3 days.
     */
    public final void reset()
    {
        // May start negative; the loops below add or subtract whole months until start and today
        // share a month.
        int days = GameState.dayOfMonth - startDay;
        int month = startMonth;
        int year = startYear;
        // year * 12 + month orders months across years, e.g. January of one year is 12 above
        // January of the year before.
        while (year * 12 + month < GameState.year * 12 + GameState.month)
        {
            days += GameCalendar.daysInMonth((byte)month, (short)year);
            if (++month == 12)
            {
                month = 0;
                ++year;
            }
        }
        // Backwards example: a start on 2 February and today 30 January give 28, then minus
        // January's 31, so -3.
        while (year * 12 + month > GameState.year * 12 + GameState.month)
        {
            if (--month < 0)
            {
                month = 11;
                --year;
            }
            days -= GameCalendar.daysInMonth((byte)month, (short)year);
        }
        // Java division truncates toward zero, so -3 gives 0 weeks and -3 days, and -10 gives -1
        // week and -3 days.
        elapsedWeeks = days / 7;
        elapsedDays = days % 7;
        // Example: a start on 30 January gives 31 - 30 + 1 = 2.
        startMonthDays = GameCalendar.daysInMonth(startMonth, startYear) - startDay + 1;
    }

    /**
     * 2 when the 28 plan days run into the next month, else 1.
     */
    public final int mode()
    {
        // Example: a start on 5 March leaves 27 days, so 2; a start on 1 February of a 28-day
        // February gives 28, so 1.
        return (startMonthDays < 28) ? 2 : 1;
    }

    public final boolean hasEntry(final int w, final int d, final int s, final int i)
    {
        return table[w][d][s][i] != -1;
    }

    /**
     * Empties entry i; later entries keep their places, and apply() fills the gap first.
     */
    public final void clearEntry(final int w, final int d, final int s, final int i)
    {
        table[w][d][s][i] = -1;
    }

    public final int countAt(final int w, final int d, final int s)
    {
        int count = 0;
        // Gaps count as empty, so the count can be below the last filled index.
        for (int i = 0; i < 6; ++i)
        {
            if (table[w][d][s][i] != -1)
            {
                ++count;
            }
        }
        return count;
    }

    /**
     * The entries the plan gives this slot, offered for an empty entry.
     */
    public final short[] valuesAt(final int w, final int d, final int s)
    {
        final short[] plan = TableData.layouts[w][d][s];
        int n = 0;
        // The plan row ends at its first -1; a row with three ids then -1 gives three values.
        while (n < plan.length && plan[n] != -1)
        {
            ++n;
        }
        final short[] values = new short[n];
        // A fresh array, so callers cannot alter TableData.layouts through it.
        System.arraycopy(plan, 0, values, 0, n);
        return values;
    }

    /**
     * Stores value at entry i, or at the first empty entry when i is empty, and returns where.
     */
    public final int apply(final short value, final int w, final int d, final int s, final int i)
    {
        final short[] row = table[w][d][s];
        int at = i;
        if (row[i] == -1)
        {
            at = 0;
            // The search ends at or before i, because row[i] itself is empty.
            while (row[at] != -1)
            {
                ++at;
            }
        }
        row[at] = value;
        return at;
    }

    /**
     * The record layout of one slot; reset() recomputes the rest after a read.
     */
    public final void write(final DataOutputStream out) throws IOException
    {
        // read must take the fields in exactly this order and size.
        out.writeBoolean(used);
        out.writeShort(name.length);
        out.write(name);
        out.writeShort(number.length);
        out.write(number);
        out.writeByte(firstChoice);
        out.writeByte(secondChoice);
        out.writeByte(thirdChoice);
        out.writeByte(startDay);
        out.writeByte(startMonth);
        out.writeShort(startYear);
        out.writeByte(tips);
        for (int w = 0; w < 4; ++w)
        {
            for (int d = 0; d < 7; ++d)
            {
                for (int s = 0; s < 5; ++s)
                {
                    for (int i = 0; i < 6; ++i)
                    {
                        out.writeShort(table[w][d][s][i]);
                    }
                }
                // The mark count follows TableData.topics.length, so changing the topic list
                // changes the record size and older records no longer read in step.
                for (int t = 0; t < topicMarks[w][d].length; ++t)
                {
                    out.writeBoolean(topicMarks[w][d][t]);
                }
            }
        }
    }

    public final void read(final DataInputStream in) throws IOException
    {
        // elapsedWeeks, elapsedDays and startMonthDays are not stored; they keep their values
        // until reset() runs.
        used = in.readBoolean();
        // Each length is the short written by write, 0 for an empty name or number.
        name = new byte[in.readShort()];
        in.readFully(name);
        number = new byte[in.readShort()];
        in.readFully(number);
        firstChoice = in.readByte();
        secondChoice = in.readByte();
        thirdChoice = in.readByte();
        startDay = in.readByte();
        startMonth = in.readByte();
        startYear = in.readShort();
        tips = in.readByte();
        for (int w = 0; w < 4; ++w)
        {
            for (int d = 0; d < 7; ++d)
            {
                for (int s = 0; s < 5; ++s)
                {
                    for (int i = 0; i < 6; ++i)
                    {
                        table[w][d][s][i] = in.readShort();
                    }
                }
                for (int t = 0; t < topicMarks[w][d].length; ++t)
                {
                    topicMarks[w][d][t] = in.readBoolean();
                }
            }
        }
    }
}
