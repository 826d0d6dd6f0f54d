/**
 * Keeps a pool of 20 timer slots that turns wall-clock time into event presses. update, called
 * once per frame, measures the time since its previous call, adds it to each running, unpaused
 * slot's elapsed count, and on reaching the due time calls Keys.press with the slot's event id,
 * then either moves the due time one period on or marks the slot finished with elapsed -1. add
 * reuses a finished slot or takes a new one but leaves it paused, so resume or unpause must follow
 * before it counts.
 */
public final class Timers
{
    // Positive: milliseconds left out of the next frame's delta; negative: resync the clock without elapsed time.
    public static long timeSkip;
    // Per slot: elapsed, due time, event id, initial delay, period (0 = one-shot).
    private static int[][] timers;
    /**
     * A paused slot keeps its elapsed count and due time; set pauses every slot it fills.
     */
    private static boolean[] paused;
    /**
     * Slots used so far: add only grows it and update scans only below it, while clear and stopAll
     * cover all 20.
     */
    private static int count;
    private static long lastTime;
    private static long currentTime;
    private static int delta;
    private static int step;
    
    static {
        Timers.timeSkip = -1L;
        Timers.timers = new int[20][5];
        Timers.paused = new boolean[20];
        Timers.count = 0;
    }
    
    public static final void update() {
        Timers.lastTime = Timers.currentTime;
        Timers.currentTime = System.currentTimeMillis();
        if (Timers.timeSkip > 0L) {
            // Moving lastTime forward shrinks this frame's delta, e.g. 50 ms elapsed with a skip
            // of 30 advances timers by 20; a skip longer than the elapsed time leaves 0.
            Timers.lastTime = Math.min(Timers.lastTime + Timers.timeSkip, Timers.currentTime);
        }
        else if (Timers.timeSkip < 0L) {
            Timers.lastTime = Timers.currentTime;
        }
        Timers.timeSkip = 0L;
        // Taken as an absolute difference, so a clock that moves backwards still gives a positive
        // delta.
        Timers.delta = (int)((Timers.currentTime - Timers.lastTime < 0L) ? (Timers.lastTime - Timers.currentTime) : (Timers.currentTime - Timers.lastTime));
        for (int i = 0; i < Timers.count; ++i) {
            // A repeating timer never advances by more than its period in one frame.
            if (Timers.timers[i][4] != 0 && Timers.delta > Timers.timers[i][4]) {
                Timers.step = Timers.timers[i][4];
            }
            else {
                Timers.step = Timers.delta;
            }
            // Elapsed -1 marks a stopped or finished slot, skipped until set or restart writes 0.
            if (Timers.timers[i][0] >= 0 && !Timers.paused[i]) {
                Timers.timers[i][0] += Timers.step;
                if (Timers.timers[i][0] >= Timers.timers[i][1]) {
                    if (0 != Timers.timers[i][4]) {
                        // Elapsed keeps growing while the due time steps on, e.g. period 50 fires
                        // at 50, 100, 150; with the step capped at the period a slot fires at most
                        // once per update.
                        Timers.timers[i][1] += Timers.timers[i][4];
                    }
                    else {
                        // The one-shot slot is now free for add to reuse.
                        Timers.timers[i][0] = -1;
                    }
                    Keys.press((byte)Timers.timers[i][2]);
                }
            }
        }
    }
    
    public static final void clear() {
        for (int i = 0; i < 20; ++i) {
            Timers.timers[i][0] = -1;
        }
    }
    
    public static final int add(final int delay, final int event, final boolean repeat) {
        int slot;
        int found = slot = 0;
        for (int i = 0; i < Timers.count; ++i) {
            // The first slot with elapsed below 0 is handed out again, so an index held after stop
            // may come back for another event.
            if (Timers.timers[i][0] < 0) {
                slot = i;
                found = 1;
                break;
            }
        }
        if (found == 0) {
            slot = Timers.count++;
        }
        // A repeating timer uses its delay as its period.
        if (repeat) {
            set(slot, delay, event, delay);
        }
        else {
            set(slot, delay, event, 0);
        }
        return slot;
    }
    
    public static final int getEvent(final int index) {
        return Timers.timers[index][2];
    }
    
    public static final void set(final int index, final int delay, final int event, final int period) {
        Timers.timers[index][0] = 0;
        Timers.timers[index][1] = delay;
        Timers.timers[index][2] = event;
        Timers.timers[index][3] = delay;
        Timers.timers[index][4] = period;
        // Callers such as spawnSprite wrap the call, as in Timers.resume(Timers.add(...)), to
        // start it.
        Timers.paused[index] = true;
    }
    
    public static final void restart(final int index) {
        // Rewinds to the initial delay without touching the paused flag.
        Timers.timers[index][1] = Timers.timers[index][3];
        Timers.timers[index][0] = 0;
    }
    
    /**
     * With resume false nothing changes.
     */
    public static final void restart(final int index, final boolean resume) {
        if (resume) {
            Timers.timers[index][1] = Timers.timers[index][3];
            Timers.timers[index][0] = 0;
            Timers.paused[index] = false;
        }
    }
    
    public static final void stop(final int index) {
        Timers.timers[index][0] = -1;
        // Unlike stopAll, this also pauses the slot.
        Timers.paused[index] = true;
    }
    
    public static final void stopAll() {
        for (int i = 0; i < 20; ++i) {
            // Only marks slots stopped; paused flags and count are kept.
            Timers.timers[i][0] = -1;
        }
    }
    
    // An index of -1000 applies to every slot.
    public static final void resume(final int index) {
        if (index == -1000) {
            for (int i = 0; i < 20; ++i) {
                Timers.paused[i] = false;
            }
        }
        else {
            Timers.paused[index] = false;
        }
    }
    
    public static final void pause(final int index) {
        if (index == -1000) {
            for (int i = 0; i < 20; ++i) {
                Timers.paused[i] = true;
            }
        }
        else {
            Timers.paused[index] = true;
        }
    }
    
    public static final void unpause(final int index) {
        if (index == -1000) {
            for (int i = 0; i < 20; ++i) {
                Timers.paused[i] = false;
            }
        }
        else {
            Timers.paused[index] = false;
        }
    }
    
    public static final int getPausedMask() {
        int mask = 0;
        for (int i = 0; i < 20; ++i) {
            if (Timers.paused[i]) {
                // Bit i set means slot i is paused, e.g. slots 0 and 3 alone give 9.
                mask |= 1 << i;
            }
        }
        return mask;
    }
}
