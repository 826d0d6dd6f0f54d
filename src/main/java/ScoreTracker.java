/*
 * Holds the state of a 12-question sequence in static arrays: kinds picks one of three variants of
 * each question, answers holds the chosen item or -1, and scores holds the value of each answer.
 * index is the current question, and the question, option, score and letter resources are found by
 * arithmetic on column, kind and item. reset() starts over and draws the first kind, while
 * answer(), removeAnswer() and undo() keep total in step. saveState() and loadState() round-trip
 * kinds and answers in 24 bytes, after which computeScores() rebuilds index, scores and total.
 */
import java.util.Random;

public final class ScoreTracker
{
    public static byte[] kinds;
    public static byte[] answers;
    public static byte[] scores;
    public static int total;
    public static boolean complete;
    /**
     * Current question: -1 before reset(), and advanced by addRandomKind().
     */
    public static byte index;
    /**
     * Last answered slot as counted by computeScores(). canUndo() refuses to step back past it.
     */
    public static byte lockIndex;
    /**
     * Divisor used by updatePercent().
     */
    public static byte maxTotal;
    public static byte percent;
    public static Random random;
    public static String[] labels;

    static
    {
        kinds = new byte[12];
        answers = new byte[12];
        scores = new byte[12];
        index = -1;
        maxTotal = 24;
        ScoreTracker.random = new Random();
        // Prefixes for items 0 to 2 in formatLabel().
        ScoreTracker.labels = new String[] { "a.", "b.", "c." };
    }

    public static final void clearArrays()
    {
        for (int i = 0; i < ScoreTracker.kinds.length; ++i)
        {
            ScoreTracker.kinds[i] = -1;
            ScoreTracker.answers[i] = -1;
        }
    }

    public static final void reset()
    {
        ScoreTracker.complete = false;
        ScoreTracker.total = 0;
        ScoreTracker.index = -1;
        ScoreTracker.lockIndex = -1;
        GameState.answerChoice = 0;
        clearArrays();
        addRandomKind();
    }

    public static final void computeScores()
    {
        ScoreTracker.lockIndex = -1;
        // Counts answered slots minus one, so five answers give lockIndex 4. index resumes on that
        // slot, and a value of 11 marks the run complete.
        for (int i = 0; i < ScoreTracker.answers.length; ++i)
        {
            if (ScoreTracker.answers[i] != -1)
            {
                ++ScoreTracker.lockIndex;
            }
        }
        ScoreTracker.index = ScoreTracker.lockIndex;
        if (ScoreTracker.index == 11)
        {
            ScoreTracker.complete = true;
        }
        // Scores and total are rebuilt for columns 0 to index. With no answers, index stays -1 and
        // total ends at 0.
        for (byte col = 0; col <= ScoreTracker.index; ++col)
        {
            ScoreTracker.scores[col] = optionScore(col, ScoreTracker.answers[col]);
        }
        ScoreTracker.total = 0;
        for (int col = 0; col <= ScoreTracker.index; ++col)
        {
            ScoreTracker.total += ScoreTracker.scores[col];
        }
    }

    public static final int questionTextId(final byte column)
    {
        // Each column spans 30 and its kind picks a 10-wide block inside it. For example, column 2
        // with kind 1 gives 143 + 60 + 10 = 213.
        return 143 + column * 3 * 10 + ScoreTracker.kinds[column] * 10;
    }

    public static final byte[] formatQuestionLine()
    {
        // Prefixes the 1-based question number, so index 0 gives "1. " before the question text.
        return ByteArrays.concat(ByteArrays.concat(ByteArrays.toBytes(new StringBuffer().append(ScoreTracker.index + 1).append(".").toString()),
                ByteArrays.toBytes(" ")), Resources.loadText(questionTextId(ScoreTracker.index)));
    }

    public static final int optionTextId(final byte column, final byte item)
    {
        // Each item owns three consecutive numbers: this one (+1), optionScore (+2) and
        // optionLetters (+3). For example, column 0, kind 0, item 2 gives 150.
        return questionTextId(column) + item * 3 + 1;
    }

    public static final byte[] formatLabel(final byte item)
    {
        // item must be 0 to 2 to have a label.
        return ByteArrays.concat(ByteArrays.concat(ByteArrays.toBytes(ScoreTracker.labels[item]), ByteArrays.toBytes(" ")),
                Resources.loadText(optionTextId(ScoreTracker.index, item)));
    }

    public static final byte[] optionLetters(final byte column, final byte item)
    {
        // Uses the third number of the item's three-number block.
        return Resources.loadText(questionTextId(column) + item * 3 + 3);
    }

    public static final byte optionScore(final byte column, final byte item)
    {
        // The score is the first byte of the resource at optionTextId + 1.
        return Resources.loadText(optionTextId(column, item) + 1)[0];
    }

    public static final byte scoreAt(final byte column)
    {
        return ScoreTracker.scores[column];
    }

    public static final void answer(final byte value)
    {
        ScoreTracker.answers[ScoreTracker.index] = value;
        ScoreTracker.scores[ScoreTracker.index] = optionScore(ScoreTracker.index, value);
        ScoreTracker.total += ScoreTracker.scores[ScoreTracker.index];
        if (ScoreTracker.index == 11)
        {
            ScoreTracker.complete = true;
        }
        new StringBuffer().append("Score : ").append(ScoreTracker.total).toString();
    }

    public static final void removeAnswer()
    {
        ScoreTracker.answers[ScoreTracker.index] = -1;
        // The score slot becomes -1 after its value is taken off total.
        ScoreTracker.total -= ScoreTracker.scores[ScoreTracker.index];
        ScoreTracker.scores[ScoreTracker.index] = -1;
        ScoreTracker.complete = false;
        new StringBuffer().append("Score : ").append(ScoreTracker.total).toString();
    }

    public static final int rowBase(final byte column)
    {
        return 613 + column;
    }

    public static final int resultTextId(final byte column)
    {
        // Nine results per column, one for each kind and answer: column 1, kind 2, answer 1 gives
        // 514 + 7 = 521. If that resource is exactly "%", the kind-0 entry for the same answer is
        // used instead, here 515.
        final int base = 505 + 9 * column;
        int offset = 3 * ScoreTracker.kinds[column] + ScoreTracker.answers[column];
        if (ByteArrays.bytesEqual(Resources.loadText(base + offset), ByteArrays.toBytes("%")))
        {
            offset %= 3;
        }
        return base + offset;
    }

    public static final void undo()
    {
        if (!canUndo())
        {
            return;
        }
        // Steps back first, then takes that slot's score off total and puts its answer back into
        // GameState.answerChoice. The answers array itself is left unchanged.
        --ScoreTracker.index;
        ScoreTracker.total -= ScoreTracker.scores[ScoreTracker.index];
        GameState.answerChoice = ScoreTracker.answers[ScoreTracker.index];
    }

    public static final byte countScores(final byte value)
    {
        byte count = 0;
        // Scans all 12 slots. clearArrays() does not reset scores, so values from earlier answers
        // are still counted.
        for (int i = 0; i < 12; ++i)
        {
            if (ScoreTracker.scores[i] == value)
            {
                ++count;
            }
        }
        return count;
    }

    public static final byte getPercent()
    {
        return ScoreTracker.percent;
    }

    public static final void updatePercent()
    {
        // Uses integer arithmetic: total 6 of 24 gives 100 - 25 = 75, and a full 24 gives 0.
        ScoreTracker.percent = (byte)(100 - ScoreTracker.total * 100 / ScoreTracker.maxTotal);
    }

    public static final void addRandomKind()
    {
        // Pre-increments index, so reset() fills slot 0. The random draw goes through
        // Sprites.toIndex before mod 3.
        ScoreTracker.kinds[++ScoreTracker.index] = (byte)(Sprites.toIndex(ScoreTracker.random.nextInt()) % 3);
    }

    public static final boolean canUndo()
    {
        // Undo is blocked at index 0, at index 6, and one step past lockIndex: lockIndex 4 blocks
        // undo at index 5.
        return ScoreTracker.index != 0 && ScoreTracker.index != 6 &&
                ScoreTracker.index - 1 != ScoreTracker.lockIndex;
    }

    public static final boolean isMidpoint()
    {
        return ScoreTracker.index == 5;
    }

    public static final boolean isComplete()
    {
        return ScoreTracker.complete;
    }

    public static final boolean isEmpty()
    {
        return ScoreTracker.index == -1;
    }

    public static final boolean hasLetter(final byte which)
    {
        int code = 0;
        // Each value of which from 1 to 8 picks one byte code, and any other value returns false.
        // Every column's optionLetters bytes are then searched.
        switch (which)
        {
            case 1:
                code = 67;
                break;
            case 2:
                code = 65;
                break;
            case 3:
                code = 83;
                break;
            case 4:
                code = 66;
                break;
            case 5:
                code = 84;
                break;
            case 6:
                code = 70;
                break;
            case 7:
                code = 72;
                break;
            case 8:
                code = 68;
                break;
            default:
                return false;
        }
        // Uses each column's stored answer as the item and searches one letters resource per
        // column.
        for (int i = 0; i < 12; ++i)
        {
            if (ByteArrays.indexOfByte(optionLetters((byte)i, ScoreTracker.answers[i]), (byte)code, 0) != -1)
            {
                return true;
            }
        }
        return false;
    }

    public static final byte[] saveState()
    {
        // Layout: 12 kinds, then 12 answers.
        final byte[] buf = new byte[24];
        byte pos = 0;
        for (int i = 0; i < ScoreTracker.kinds.length; ++i)
        {
            buf[pos++] = ScoreTracker.kinds[i];
        }
        for (int i = 0; i < ScoreTracker.answers.length; ++i)
        {
            buf[pos++] = ScoreTracker.answers[i];
        }
        return buf;
    }

    public static final void loadState(final byte[] buf)
    {
        // index, scores and total are left untouched; computeScores() derives them from the loaded
        // answers.
        byte pos = 0;
        for (int i = 0; i < ScoreTracker.kinds.length; ++i)
        {
            ScoreTracker.kinds[i] = buf[pos++];
        }
        for (int i = 0; i < ScoreTracker.answers.length; ++i)
        {
            ScoreTracker.answers[i] = buf[pos++];
        }
    }
}
