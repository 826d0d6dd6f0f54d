import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The three profile slots and the saved settings, kept in one record store: record 1 holds the
 * volume level, the open slot and ScoreTracker's 24 bytes; records 2 to 4 hold the slots.
 */
public final class Roster
{
    /**
     * Slot i is saved in record 2 + i.
     */
    public static Session[] slots = { new Session(), new Session(), new Session() };
    /** The saved volume level, 0..4. */
    public static int volumeLevel = 2;
    /** Index of the open slot, -1 while none is open. */
    public static byte openSlot = -1;

    /**
     * Reads the store, or starts the quiz empty when nothing is saved yet, then applies the saved
     * level to the sounds (Resources.initGroup(2) has loaded them), so the music starts at it.
     */
    public static final void load()
    {
        // Cleared first, so with no saved records the quiz starts empty rather than keeping
        // earlier values.
        ScoreTracker.clearArrays();
        try
        {
            final RecordStore store = RecordStore.openRecordStore("Roster", true);
            // A new store has no records; volumeLevel, openSlot and the slots then keep their
            // defaults.
            if (store.getNumRecords() > 0)
            {
                // Record 1 holds the volume level byte, the open slot byte, then exactly 24 bytes
                // of quiz state.
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                volumeLevel = in.readByte();
                openSlot = in.readByte();
                final byte[] quiz = new byte[24];
                in.readFully(quiz);
                ScoreTracker.loadState(quiz);
                for (int i = 0; i < slots.length; ++i)
                {
                    slots[i].read(new DataInputStream(new ByteArrayInputStream(store.getRecord(2 + i))));
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // A failed read is only printed; values read before the failure are kept.
            e.printStackTrace();
        }
        // With no open slot, Session.current is left as it is.
        if (openSlot != -1)
        {
            Session.current = slots[openSlot];
        }
        // Reached even after a failed read, so the sound gets a level either way.
        SoundPlayer.volumeLevel = volumeLevel;
        SoundPlayer.setAllVolumes(volumeLevel);
    }

    public static final void saveAll()
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore("Roster", true);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(volumeLevel);
            out.writeByte(openSlot);
            // load reads back exactly 24 bytes, so saveState must return 24.
            out.write(ScoreTracker.saveState());
            // Records are written in id order, 1 and then 2 to 4, which put relies on when the
            // store is new.
            put(store, 1, bytes.toByteArray());
            for (int i = 0; i < slots.length; ++i)
            {
                // out writes straight into bytes, so the reset leaves only this slot in the
                // record.
                bytes.reset();
                slots[i].write(out);
                put(store, 2 + i, bytes.toByteArray());
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Records are numbered from 1 in the order they are added, so a new store gets 1 to 4 in turn.
     */
    private static final void put(final RecordStore store, final int id, final byte[] data) throws RecordStoreException
    {
        // Example: a store holding 2 records gets id 3 by addRecord and id 2 by setRecord.
        if (store.getNumRecords() < id)
        {
            store.addRecord(data, 0, data.length);
        }
        else
        {
            store.setRecord(id, data, 0, data.length);
        }
    }

    public static final void storeLevel(final int level)
    {
        volumeLevel = level;
        // Saves all four records, not only the level.
        saveAll();
    }

    /**
     * True when a used slot already has this name.
     */
    public static final boolean contains(final byte[] name)
    {
        for (int i = 0; i < slots.length; ++i)
        {
            // Free slots are skipped, so a name left in one never counts.
            if (!slots[i].isFree() && ByteArrays.bytesEqual(slots[i].name, name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Frees slot i (closing it if it is open) and saves.
     */
    public static final void clearSlot(final int i)
    {
        // The fresh Session carries the default plan from TableData.
        slots[i] = new Session();
        if (openSlot == i)
        {
            openSlot = -1;
            Session.current = null;
        }
        saveAll();
    }
}
