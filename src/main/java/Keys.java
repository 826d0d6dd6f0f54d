/**
 * The one key and event queue. Codes 0 to 127 posted during a frame stay visible to isPressed
 * until endFrame; next hands each one out once to the subscribers. set translates a raw code when
 * it is read, not when it is posted.
 */
public final class Keys {
    // Subscribers per id, read directly by Ui while it dispatches; swapped by suspend and resume.
    public static int[] counts;
    // Set by Ui's keyPressed and cleared by keyReleased or clearHeld.
    public static boolean[] held = new boolean[128];
    // One subscriber table per level: level 0 is the screen, levels 1 to 3 are nested overlays.
    private static Widget[][][] tables = new Widget[4][128][];
    private static int[][] levelCounts = new int[4][128];
    private static int depth;
    private static int[] map = new int[128];
    private static int[] queue = new int[32];
    private static int size;
    private static int cursor;

    static {
        counts = levelCounts[0];
        for (int i = 0; i < 128; i++) {
            map[i] = -1;
        }
    }

    private static int read(int i) {
        return map[queue[i]] == -1 ? queue[i] : map[queue[i]];
    }

    // Called from the game thread and the UI thread; anything outside 0 to 127 is dropped.
    public static final synchronized void press(int code) {
        if (code < 0 || code > 127) {
            return;
        }
        // The queue doubles when full, so a busy frame drops no code.
        if (size == queue.length) {
            int[] grown = new int[size * 2];
            System.arraycopy(queue, 0, grown, 0, size);
            queue = grown;
        }
        queue[size++] = code;
    }

    public static final synchronized boolean isPressed(int code) {
        for (int i = 0; i < size; i++) {
            if (read(i) == code) {
                return true;
            }
        }
        return false;
    }

    // Removes every queued code that reads as code, so later readers in this frame miss it.
    public static final synchronized void consume(int code) {
        int n = 0;
        // Keeps the starting cursor, because cursor itself drops inside the loop.
        int c = cursor;
        for (int i = 0; i < size; i++) {
            if (read(i) != code) {
                queue[n++] = queue[i];
            } else if (i < c) {
                // A removed code that was already handed out pulls the cursor back one, so next
                // still resumes at the first undispatched code.
                cursor--;
            }
        }
        size = n;
    }

    // The next undispatched code in post order, or -1 when every code has been handed out.
    public static final synchronized int next() {
        return cursor < size ? read(cursor++) : -1;
    }

    public static final Widget get(int id, int i) {
        // Reads the current level, as counts does; i must be below counts[id].
        return tables[depth][id][i];
    }

    public static final void subscribe(Widget w, byte id) {
        Widget[] list = tables[depth][id];
        // list stays null until the first subscribe for id, and counts[id] is 0 until then.
        int n = counts[id];
        for (int i = 0; i < n; i++) {
            if (list[i] == w) {
                return;
            }
        }
        // A second subscribe of the same widget returned above. The list grows four slots at a
        // time.
        if (list == null || n == list.length) {
            Widget[] grown = new Widget[n + 4];
            if (list != null) {
                System.arraycopy(list, 0, grown, 0, n);
            }
            tables[depth][id] = list = grown;
        }
        list[n] = w;
        counts[id]++;
    }

    public static final void unsubscribe(Widget w, byte id) {
        // Touches only the current level; unsubscribeAll also reaches the frozen levels.
        remove(depth, w, id);
    }

    // Also clears the frozen tables, so a widget removed under an overlay is not woken by resume.
    public static final void unsubscribeAll(Widget w) {
        for (int d = 0; d <= depth; d++) {
            for (int id = 0; id < 128; id++) {
                remove(d, w, id);
            }
        }
    }

    private static void remove(int d, Widget w, int id) {
        Widget[] list = tables[d][id];
        // Uses levelCounts, not counts, because d may be a frozen level.
        int n = levelCounts[d][id];
        for (int i = 0; i < n; i++) {
            if (list[i] == w) {
                System.arraycopy(list, i + 1, list, i, n - i - 1);
                // The freed last slot is nulled so the table holds no stale widget.
                list[--levelCounts[d][id]] = null;
                return;
            }
        }
    }

    // -1 removes the translation, so raw then reads as itself.
    public static final synchronized void set(int raw, int code) {
        // raw must be 0 to 127, since set does not check the range.
        map[raw] = code;
    }

    public static final synchronized boolean hasPending() {
        return size > 0;
    }

    public static final synchronized boolean hasNewPresses() {
        return cursor < size;
    }

    public static final synchronized void clearNewPresses() {
        // The codes stay queued, so isPressed still sees them until endFrame.
        cursor = size;
    }

    // Each code lives for one frame.
    public static final synchronized void endFrame() {
        size = 0;
        cursor = 0;
    }

    public static final void clearHeld() {
        for (int i = 0; i < 128; i++) {
            held[i] = false;
        }
    }

    // Freezes the subscribers of the screen below an overlay and starts an empty table; presses
    // still queue, since overlays read them.
    public static final void suspend() {
        // Suspends nest at most three deep, because there are four levels.
        counts = levelCounts[++depth];
    }

    public static final void resume() {
        for (int id = 0; id < 128; id++) {
            while (counts[id] > 0) {
                // Empties the overlay level so that a later suspend starts blank.
                tables[depth][id][--counts[id]] = null;
            }
        }
        counts = levelCounts[--depth];
    }
}
