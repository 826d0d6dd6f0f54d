/*
 * Reads a classpath resource as one byte sequence, optionally split into segmentCount pieces named
 * name.1, name.2 and so on. Each piece holds segmentSize bytes except the last, which holds
 * lastSegmentSize. One stream is open at a time: openedIndex records which segment it belongs to,
 * and position holds the logical read position. readAt() maps a position to a segment by division,
 * reopens the stream to seek backwards because it cannot rewind, and skips forward otherwise.
 * Reads that cross a segment end take that segment's tail and then open the next piece.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SegmentedResource
{
    public int segmentIndex;
    private long segmentSize;
    private long lastSegmentSize;
    public int segmentCount;
    /**
     * Segment the open stream belongs to, or -1 when none is open.
     */
    public int openedIndex;
    public long position;
    public long offset;
    public InputStream stream;
    public String resourceName;
    /**
     * Set by a backward seek inside the open segment, which forces openSegment() to reopen that
     * segment from its start.
     */
    public boolean seekPending;

    private final boolean openSegment() throws IOException
    {
        // Nothing to do when the wanted segment is already open and needs no rewind.
        if (this.segmentIndex == this.openedIndex && !this.seekPending)
        {
            return false;
        }
        this.openedIndex = this.segmentIndex;
        if (this.stream != null)
        {
            this.stream.close();
            this.stream = null;
            System.gc();
        }
        if (this.segmentIndex >= 0 && this.segmentIndex < this.segmentCount)
        {
            if (this.segmentCount == 1)
            {
                this.stream = getClass().getResourceAsStream(this.resourceName);
            }
            else
            {
                // Segment files are numbered from 1, so segment 0 of "data" is "data.1".
                this.stream = getClass().getResourceAsStream(new StringBuffer().append(this.resourceName).append(".").append(this.segmentIndex + 1).toString());
            }
            return true;
        }
        throw new IOException();
    }

    public SegmentedResource(final String resourceName, final long segSize, final long lastSize, final int segCount)
    {
        this.segmentIndex = 0;
        // -1 makes openSegment() open segment 0. Failures here are printed, not thrown.
        this.openedIndex = -1;
        this.seekPending = false;
        this.stream = null;
        this.segmentSize = segSize;
        this.lastSegmentSize = lastSize;
        this.resourceName = resourceName;
        this.segmentCount = segCount;
        try
        {
            this.openSegment();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        this.position = 0L;
        this.offset = 0L;
    }

    public final int readByte() throws IOException
    {
        final byte[] tmp = new byte[1];
        // -1 means read at the current position. The result is unsigned, from 0 to 255.
        this.readAt(-1L, tmp);
        return tmp[0] & 0xFF;
    }

    public final int readAt(long seekPosition, final byte[] buffer) throws IOException
    {
        if (this.segmentCount == 1)
        {
            // Reopens the resource after close(); otherwise nothing changes.
            this.openSegment();
            if (seekPosition != -1L)
            {
                long skip;
                // Going backwards means reopening and skipping from 0: at position 100, a seek to
                // 40 skips 40, while a seek to 150 skips 50 on the open stream.
                if (seekPosition < this.position)
                {
                    this.stream.close();
                    this.stream = null;
                    System.gc();
                    this.stream = this.getClass().getResourceAsStream(this.resourceName);
                    skip = seekPosition;
                }
                else
                {
                    skip = seekPosition - this.position;
                }
                this.position = seekPosition;
                new DataInputStream(this.stream).skipBytes((int)skip);
            }
            // A stream may hand over fewer bytes than asked for, so reads and skips go on until
            // they are complete.
            new DataInputStream(this.stream).readFully(buffer);
            this.position += buffer.length;
            return buffer.length;
        }
        // Offset inside the current segment before any seek, needed for a forward skip within the
        // same segment.
        final long oldOffset = this.position - this.segmentIndex * this.segmentSize;
        final long startPosition;
        if (seekPosition != -1L)
        {
            this.seekPending = (seekPosition < this.position);
            startPosition = seekPosition;
            this.position = seekPosition;
        }
        else
        {
            startPosition = this.position;
            this.seekPending = false;
        }
        // For example, segmentSize 1000 and position 2500 give segment 2, offset 500.
        this.segmentIndex = (int)(startPosition / this.segmentSize);
        final boolean sameSeg = this.openedIndex == this.segmentIndex;
        // A backward seek into another segment needs no rewind flag, because that segment is
        // opened fresh.
        this.seekPending = (this.seekPending && sameSeg);
        this.offset = startPosition - this.segmentIndex * this.segmentSize;
        if (this.segmentIndex != this.openedIndex || this.seekPending)
        {
            this.openSegment();
        }
        // A freshly opened or rewound segment is skipped to offset from its start; an already open
        // one moves forward only by offset - oldOffset.
        if (!sameSeg)
        {
            new DataInputStream(this.stream).skipBytes((int)this.offset);
        }
        else if (this.seekPending)
        {
            new DataInputStream(this.stream).skipBytes((int)this.offset);
        }
        else
        {
            new DataInputStream(this.stream).skipBytes((int)(this.offset - oldOffset));
        }
        // Worked case with segmentSize 1000, position 900 and a 300-byte buffer: 100 bytes come
        // from segment 0 and position becomes 1000 in segment 1. The last 200 bytes are then read,
        // leaving position at 1200 and returning 300.
        int size;
        int dest;
        // read the part that lies in the current segment, then continue in the next one
        for (size = buffer.length, dest = 0; this.position + size > this.segmentIndex * this.segmentSize + ((this.segmentIndex == this.segmentCount - 1) ? this.lastSegmentSize : this.segmentSize); this.position = this.segmentIndex * this.segmentSize)
        {
            final byte[] tmp = new byte[(int)(this.segmentIndex * this.segmentSize + ((this.segmentIndex == this.segmentCount - 1) ? this.lastSegmentSize : this.segmentSize) - this.position)];
            new DataInputStream(this.stream).readFully(tmp);
            System.arraycopy(tmp, 0, buffer, dest, (int)(this.segmentIndex * this.segmentSize + ((this.segmentIndex == this.segmentCount - 1) ? this.lastSegmentSize : this.segmentSize) - this.position));
            size -= (int)(this.segmentIndex * this.segmentSize + ((this.segmentIndex == this.segmentCount - 1) ? this.lastSegmentSize : this.segmentSize) - this.position);
            dest += (int)(this.segmentIndex * this.segmentSize + ((this.segmentIndex == this.segmentCount - 1) ? this.lastSegmentSize : this.segmentSize) - this.position);
            // The next segment opens at its start, so no skip is needed after it.
            ++this.segmentIndex;
            if (this.segmentIndex != this.openedIndex || this.seekPending)
            {
                this.openSegment();
            }
        }
        final byte[] remaining = new byte[size];
        new DataInputStream(this.stream).readFully(remaining);
        System.arraycopy(remaining, 0, buffer, dest, size);
        this.position += size;
        return dest + size;
    }

    public final boolean close()
    {
        try
        {
            if (this.stream == null)
            {
                return false;
            }
            this.stream.close();
            this.stream = null;
            System.gc();
            // Resets to the start so the next read reopens segment 0. When no stream is open,
            // nothing is reset and false is returned.
            this.openedIndex = -1;
            this.position = 0L;
            this.offset = 0L;
            this.segmentIndex = 0;
            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
    }
}
