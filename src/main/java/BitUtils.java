/**
 * Static helpers that read bit fields from byte or short arrays, write bit fields into byte
 * arrays, and build 16- and 32-bit integers from bytes. Bit position i lives in element i >> 3
 * under mask 1 << (7 - (i & 7)), so bit 0 is the top bit of element 0 and fields run from most to
 * least significant bit.
 */
public final class BitUtils
{
    public static final int readBits(final int count, final byte[] data, final int offset)
    {
        int result = 0;
        for (int i = offset; i < offset + count; ++i)
        {
            if ((data[i >> 3] & 1 << 7 - (i & 0x7)) != 0x0)
            {
                result |= 1 << count - 1 - (i - offset);
            }
        }
        // Only fields of ten or more bits are signed, as a sign bit plus magnitude rather than
        // two's complement: count 10 with bits 10 0000 0011 first gives 0x203, then -3. Fields up
        // to nine bits always come back unsigned.
        if (count > 9 && (result & 1 << count - 1) != 0x0)
        {
            result = -(result & ~(1 << count - 1));
        }
        return result;
    }

    /**
     * Writes the low count bits of value MSB-first from bit position offset, the reverse of
     * readBits for values that fit (no sign handling). Bits already set stay set.
     */
    public static final void writeBits(final int count, final byte[] data, final int offset, final int value)
    {
        for (int i = 0; i < count; ++i)
        {
            if ((value >> count - 1 - i & 1) != 0x0)
            {
                // Precedence makes this data[(offset + i) >> 3] |= 1 << (7 - ((offset + i) & 7)).
                // For example, offset 10 and i 0 set mask 0x20 in byte 1.
                data[offset + i >> 3] |= 1 << 7 - (offset + i & 0x7);
            }
        }
    }

    public static final int readShortBits(final int count, final short[] data, final int offset)
    {
        int result = 0;
        for (int i = offset; i < offset + count; ++i)
        {
            // Same decoding as readBits, but each short gives only its low eight bits, since the
            // mask never exceeds 0x80.
            if ((data[i >> 3] & 1 << 7 - (i & 0x7)) != 0x0)
            {
                result |= 1 << count - 1 - (i - offset);
            }
        }
        if (count > 9 && (result & 1 << count - 1) != 0x0)
        {
            result = -(result & ~(1 << count - 1));
        }
        return result;
    }

    public static final int readIntAt(final byte[] data, final int offset, final boolean bigEndian)
    {
        int value = 0;
        // Example: bytes 01 02 03 04 give 0x04030201 little-endian and 0x01020304 big-endian. The
        // shifted bytes never overlap, so += acts as |.
        for (int i = offset; i < offset + 4; ++i)
        {
            // bigEndian false is little-endian and true is big-endian.
            value += (data[i] & 0xFF) << (bigEndian ? 3 - (i - offset) : i - offset) * 8;
        }
        return value;
    }

    public static final int readLittleEndianInt(final byte[] data)
    {
        int value = 0;
        for (int i = 0; i < data.length; ++i)
        {
            value += (data[i] & 0xFF) << i * 8;
        }
        return value;
    }

    public static final short readShort(final byte[] data, final int offset)
    {
        final short v1 = (short)(0xFF & data[offset]);
        // The byte at offset is the low half. The high byte is sign-extended before the shift, but
        // the short cast drops those bits, so 0x34, 0x12 gives 0x1234.
        return (short)(v1 | (data[offset + 1] << 8));
    }
}
