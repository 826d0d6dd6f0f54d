/*
 * Copies MIDI bytes, overwriting the value of each channel-volume control change (status 0xB0 to
 * 0xBF, controller 7) with a requested volume. filterVolume() fills output from input and must run
 * before openStream(), which wraps output in a stream.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class MidiVolumeFilter
{
    public byte[] input;
    public int position;
    public byte[] output;

    public MidiVolumeFilter(final byte[] srcData)
    {
        this.input = srcData;
    }

    public final boolean filterVolume(final int volume)
    {
        this.position = 0;
        if (this.input == null)
        {
            return false;
        }
        // The last byte is held back so that a status byte can still read its controller within
        // bounds. An empty input gives end -1, skips the loop and returns true with an empty
        // output.
        final int end = this.input.length - 1;
        try
        {
            this.output = new byte[this.input.length];
        }
        catch (Exception ex)
        {
            this.output = null;
            return false;
        }
        int oldValue = 0;
        int controller = 0;
        try
        {
            while (this.position < end)
            {
                final byte current = this.input[this.position];
                this.output[this.position++] = current;
                int nextByte = current;
                if (nextByte < 0)
                {
                    // Makes the byte unsigned, so -80 becomes 176 (0xB0).
                    nextByte += 256;
                }
                // control change status byte (0xB0..0xBF); controller 7 is the channel volume
                if (nextByte - 176 < 16 && nextByte - 176 >= 0)
                {
                    controller = this.input[this.position];
                    this.output[this.position++] = (byte)controller;
                    new StringBuffer().append("MIDI_VOLUME_CONTROLLER= ").append(controller).toString();
                    // The value byte is replaced only when one follows within bounds. For example,
                    // B3 07 64 with volume 40 becomes B3 07 28.
                    if (this.position < end && controller == 7)
                    {
                        oldValue = this.input[this.position];
                        this.output[this.position++] = (byte)this.clampToZero(oldValue, volume);
                    }
                }
            }
            // The loop stops before the last byte unless a message took it, so it is copied here.
            if (this.position == end)
            {
                this.output[end] = this.input[end];
            }
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    private final int clampToZero(final int current, final int volume)
    {
        // Negative volumes become 0; any other volume is written as given.
        return (volume < 0) ? 0 : volume;
    }

    public final InputStream openStream()
    {
        return new ByteArrayInputStream(this.output);
    }
}
