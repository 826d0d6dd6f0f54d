/**
 * Static byte-array helpers for equality, bounds-checked copies that return null for rejected
 * bounds, joining, byte and subsequence search, and ASCII upper-casing. Both subsequence searches
 * are built on copyLength and bytesEqual, taking a fresh window copy at each candidate start.
 */
public final class ByteArrays
{
    public static final byte[] toBytes(final String text)
    {
        // Encodes with the platform's default charset.
        return text.getBytes();
    }

    public static final boolean bytesEqual(final byte[] x, final byte[] y)
    {
        int i = x.length;
        if (i - y.length != 0)
        {
            return false;
        }
        i = x.length;
        --i;
        // The lengths already match, so one index walks both arrays from the last element down.
        while (i >= 0)
        {
            if (x[i] != y[i])
            {
                return false;
            }
            --i;
        }
        return true;
    }

    public static final byte[] copyLength(final byte[] src, final int offset, final int len)
    {
        // The two bounds are checked separately, so callers must keep offset + len within src or
        // arraycopy throws. A len of 0 with a valid offset gives an empty array.
        if (len <= src.length && offset < src.length)
        {
            final byte[] copy = new byte[len];
            System.arraycopy(src, offset, copy, 0, len);
            return copy;
        }
        return null;
    }

    public static final byte[] copyRange(final byte[] src, final int from, final int to)
    {
        // Returns to - from bytes, or null unless from < to <= src.length. For example, from 2 and
        // to 5 copy three bytes.
        if (from < src.length && to <= src.length && from < to)
        {
            final byte[] copy = new byte[to - from];
            System.arraycopy(src, from, copy, 0, to - from);
            return copy;
        }
        return null;
    }

    public static final byte[] copyFrom(final byte[] src, final int from)
    {
        // A from at or past the end gives null through copyLength's offset check.
        return copyLength(src, from, src.length - from);
    }

    public static final byte[] concat(final byte[] first, final byte[] suffix)
    {
        // A non-null argument is never returned as is: a lone array is copied, and only two nulls
        // give null.
        if (first == null && suffix == null)
        {
            return null;
        }
        if (first == null)
        {
            final byte[] copy = new byte[suffix.length];
            System.arraycopy(suffix, 0, copy, 0, suffix.length);
            return copy;
        }
        if (suffix == null)
        {
            final byte[] copy = new byte[first.length];
            System.arraycopy(first, 0, copy, 0, first.length);
            return copy;
        }
        final byte[] result = new byte[first.length + suffix.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(suffix, 0, result, first.length, suffix.length);
        return result;
    }

    public static final int indexOfByte(final byte[] bytes, final byte needle, final int from)
    {
        // A start at or past the end finds nothing, and a negative start throws.
        if (from >= bytes.length)
        {
            return -1;
        }
        for (int i = from; i < bytes.length; ++i)
        {
            if (bytes[i] == needle)
            {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfBytes(final byte[] haystack, final byte[] needle)
    {
        if (needle.length > haystack.length)
        {
            return -1;
        }
        // Candidate starts run from 0 to haystack.length - needle.length. For example, a 5-byte
        // haystack and a 2-byte needle try starts 0 to 3.
        final int end = haystack.length - needle.length + 1;
        for (int i = 0; i < end; ++i)
        {
            final byte[] window = copyLength(haystack, i, needle.length);
            if (bytesEqual(window, needle))
            {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfBytesFrom(final byte[] haystack, final byte[] needle, final int from)
    {
        if (needle.length > haystack.length || from >= haystack.length)
        {
            return -1;
        }
        final int end = haystack.length - needle.length + 1;
        for (int i = from; i < end; ++i)
        {
            final byte[] window = copyLength(haystack, i, needle.length);
            if (bytesEqual(window, needle))
            {
                return i;
            }
        }
        return -1;
    }

    public static final int[] allIndexesOf(final byte[] haystack, final byte[] needle)
    {
        final int[] hits = new int[haystack.length];
        int count = -1;
        // Each hit resumes needle.length later, so matches never overlap: "aa" in "aaaa" gives 0
        // and 2. hits is sized to the haystack as an upper bound, and count starts at -1, so the
        // result is trimmed to count + 1 entries.
        for (int pos = 0; (pos = indexOfBytesFrom(haystack, needle, pos)) >= 0; pos += needle.length)
        {
            hits[++count] = pos;
        }
        final int[] result = new int[count + 1];
        for (int j = result.length; --j >= 0;)
        {
            result[j] = hits[j];
        }
        return result;
    }

    public static final boolean isLowerCase(final byte c)
    {
        return c >= 97 && c <= 122;
    }

    public static final byte toUpperAscii(final byte c)
    {
        // Only ASCII 'a' to 'z' (97 to 122) change; 32 is the distance to the matching upper-case
        // letter.
        return isLowerCase(c) ? (byte)(c - 32) : c;
    }

    public static final byte[] toUpperCase(final byte[] src)
    {
        if (src == null)
        {
            return null;
        }
        final byte[] result = new byte[src.length];
        for (int i = 0; i < src.length; ++i)
        {
            // Non-letters and bytes outside ASCII are copied unchanged.
            result[i] = toUpperAscii(src[i]);
        }
        return result;
    }
}
