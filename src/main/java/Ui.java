/*
 * Acts as the game's single full-screen Canvas and keeps the shared UI state in static fields: 15
 * slotted widget layers with per-layer star tables, a list of up to 50 free actors, a list of
 * damaged screen regions, the HUD and the menu strip. MIDP key and pointer callbacks only queue
 * events; updateFrame replays them on the game thread as internal codes posted through Keys, and
 * processKeys runs the touch hit tests and delivers each posted code to its listener widgets.
 * paint redraws dirty widgets whole and clean ones only inside recorded regions, then empties the
 * region list. Hiding or pausing stops sounds and timers and records the time, and showing or
 * resuming turns the gap into Timers.timeSkip and restarts the timers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Ui extends Canvas {

    /**
     * Set by getInstance on its first call; the rest of the state lives in static fields shared by
     * all callers.
     */
    public static Ui instance;
    /**
     * Widgets per layer, indexed by slot; the constructor gives 15 layers of 75 slots, and
     * layerSizes[i] is how many slots of layer i are in use. paint draws a layer's widgets by
     * depth, not by slot order.
     */
    public static Widget[][] actorLayers;
    /**
     * Per layer, the controlIds made stars by addStar, in order; getControl uses an entry directly
     * as a slot index into actorLayers for the same layer.
     */
    public static byte[][] starIds;
    /**
     * Number of valid entries at the front of each starIds row.
     */
    public static int[] starCounts;
    public static int[] layerSizes;
    /**
     * Free widgets outside the layers, filled from index 0 by addControl and kept packed by
     * releaseControl; the constructor gives 50 slots.
     */
    public static Widget[] actors;
    public static int actorCount;
    /**
     * Where paint draws the actors: -1 after all layers, 9999 before any layer, and a layer index
     * directly after that layer, whether or not that layer is visible.
     */
    public static int activeLayer = -1;

    /**
     * Last pointer position, set by a press in the play area above y 260 and by each move while
     * dragging.
     */
    public static int pointerX, pointerY;
    /**
     * Holds the wall-clock time of the last hide or pause; showNotify and onResume turn it into
     * the length of the pause and set it back to 0.
     */
    public static long pauseTime;
    public static long lastFrameTime;
    /**
     * Set true by hideNotify and onPause, false by showNotify and onResume.
     */
    public static boolean pendingResume = true;
    /**
     * Timers.getPausedMask taken at hide; a set bit keeps that timer paused when showNotify or
     * onResume resumes the others.
     */
    public static int savedTimerMask;

    /**
     * While true, digits 2, 4, 5, 6 and 8 are mapped to 12, 14, 18, 15 and 13 by updateFrame and
     * touchPressed.
     */
    public static boolean keyMapEnabled = false;
    /**
     * Whole-screen repaint flag: paint draws nothing unless it is set; addRegion, reset,
     * markAllDirty and a strip toggle set it here.
     */
    public static boolean dirty = false;
    /**
     * While true, paint clears dirty and returns without drawing or emptying the region list.
     */
    public static boolean suspended = false;

    public static Hud hud;
    public static boolean firstShow = true;

    /**
     * Widget whose bounds, widened by 8 pixels, start a drag of scrolledText; dragging then stays
     * true until the pointer is released or resetMenus runs.
     */
    public static Widget dragTarget;
    public static boolean dragging = false;
    public static ValueItem scrolledText;
    /**
     * Press y minus scrolledText.scrollStart; handleTouch compares each drag against it and posts
     * 97 only when it changes.
     */
    public static int dragOffset;
    /**
     * Frames left before a held item or slot button posts 98 again: 10 when armed, -1 when idle.
     */
    public static int holdCountdown = -1;
    /**
     * Hit-tested by handleTouch: index 0 posts 12 and 1 posts 13 only when enabled, while 2 posts
     * 14 and 3 posts 15 without an enabled check.
     */
    public static Widget[] arrowButtons = new Widget[4];
    /**
     * Item buttons; handleTouch tests them only when the first entry is non-null, and then reads
     * the bounds of every entry.
     */
    public static Widget[] itemButtons;
    /**
     * Slot buttons; null entries are skipped and the whole array is ignored while the pause menu
     * is open.
     */
    public static Widget[] slotButtons;
    public static ItemStrip strip;
    /**
     * Cells hit-tested only on screen 18; a hit stores its index in GameState.touchedCell and
     * posts 99.
     */
    public static Widget[] cellButtons;
    /**
     * Enabled side buttons post 12 and 13 and are tested ahead of arrowButtons 0 and 1.
     */
    public static Widget[] sideButtons = new Widget[2];

    // rectData[0] holds the region count; each region then takes six shorts:
    // left, top, right, bottom, layer and depth.
    private static final short[] rectData = new short[901];

    /**
     * While true, addRegion records nothing.
     */
    public static boolean locked = false;

    /**
     * Adds a damaged rectangle at a layer and depth so that stored regions do not overlap: each
     * intersecting entry is either trimmed, with a leftover piece possibly split off into a new
     * entry, or the new rectangle is clipped to the part outside it and carried on. A matching or
     * trimmed entry keeps the larger layer and depth. Nothing is recorded once 150 regions are
     * held (901 = 1 + 150 × 6) or while locked.
     */
    public static final void addRegion(Rect region, short layer, short depth)
    {
        if(rectData[0] < 150 && !locked)
        {
            boolean covered = false;
            // The count is read once, so pieces split off during this call are not compared again
            // with the new region.
            short count = rectData[0];
            // Trim result for the old entry and the split-off piece; only the branch taken sets
            // them.
            int newLeft = 0;
            int newRight = 0;
            int newTop = 0;
            int newBottom = 0;
            int splitLeft = 0;
            int splitRight = 0;
            int splitTop = 0;
            short splitBottom = 0;
            for(int p = 0; p < count; p++)
            {
                int base = 1 + p * 6;
                short oldLeft = rectData[base];
                short oldTop = rectData[base + 1];
                short oldRight = rectData[base + 2];
                short oldBottom = rectData[base + 3];
                // An identical rectangle only raises the stored layer and depth and adds no entry;
                // dirty is not set on this path.
                if(oldLeft == region.left && oldTop == region.top && oldRight == region.right && oldBottom == region.bottom)
                {
                    if(rectData[base + 4] < layer)
                    {
                        rectData[base + 4] = layer;
                    }
                    if(rectData[base + 5] < depth)
                    {
                        rectData[base + 5] = depth;
                    }
                    return;
                }
                boolean resize = false;
                boolean split = false;
                // The nested tests compare each edge of region with the old entry to pick a case;
                // Rect.intersects decides whether they overlap at all.
                if(region.intersects(oldLeft, oldTop, oldRight, oldBottom))
                {
                    if(region.left < oldLeft)
                    {
                        if(region.top < oldTop)
                        {
                            if(region.bottom < oldBottom)
                            {
                                // Region covers the old entry's top-left corner. Example: old
                                // (10,10,50,50) and new (0,0,30,30) leave the old entry as the
                                // strip (30,10,50,30) right of the new one and split off
                                // (10,30,50,50) below it.
                                if(region.right < oldRight)
                                {
                                    newLeft = region.right;
                                    newTop = oldTop;
                                    newRight = oldRight;
                                    newBottom = region.bottom;
                                    splitLeft = oldLeft;
                                    splitTop = region.bottom;
                                    splitRight = oldRight;
                                    splitBottom = oldBottom;
                                    resize = true;
                                    split = true;
                                } else
                                {
                                    // Region reaches past the old right edge but ends above its
                                    // bottom: the old entry keeps only the rows below
                                    // region.bottom.
                                    newLeft = oldLeft;
                                    newTop = region.bottom;
                                    newRight = oldRight;
                                    newBottom = oldBottom;
                                    resize = true;
                                }
                            } else
                            if(region.right < oldRight)
                            {
                                // Region spans the old entry's full height but not its right side:
                                // the old entry keeps the columns right of region.right.
                                newLeft = region.right;
                                newTop = oldTop;
                                newRight = oldRight;
                                newBottom = oldBottom;
                                resize = true;
                            } else
                            {
                                // the new region covers the old one completely
                                newLeft = region.left;
                                newTop = region.top;
                                newRight = region.right;
                                newBottom = region.bottom;
                                resize = true;
                                // covered stops the same rectangle being appended a second time
                                // after the loop.
                                covered = true;
                            }
                        } else
                        if(region.bottom < oldBottom)
                        {
                            if(region.right < oldRight)
                            {
                                // Region pokes into the old entry from the left only: the new
                                // rectangle is cut back to the part left of oldLeft and goes on to
                                // the later entries, while the old entry is unchanged.
                                region = new Rect(region.left, region.top, oldLeft, region.bottom);
                            } else
                            {
                                // Region crosses the old entry from side to side: the old entry
                                // keeps the band above it and the band below it is split off.
                                newLeft = oldLeft;
                                newTop = oldTop;
                                newRight = oldRight;
                                newBottom = region.top;
                                splitLeft = oldLeft;
                                splitTop = region.bottom;
                                splitRight = oldRight;
                                splitBottom = oldBottom;
                                resize = true;
                                split = true;
                            }
                        } else
                        if(region.right < oldRight)
                        {
                            newLeft = oldLeft;
                            newTop = oldTop;
                            newRight = oldRight;
                            newBottom = region.top;
                            splitLeft = region.right;
                            splitTop = region.top;
                            splitRight = oldRight;
                            splitBottom = oldBottom;
                            resize = true;
                            split = true;
                        } else
                        {
                            newLeft = oldLeft;
                            newTop = oldTop;
                            newRight = oldRight;
                            newBottom = region.top;
                            resize = true;
                        }
                    } else
                    if(region.top < oldTop)
                    {
                        if(region.bottom < oldBottom)
                        {
                            if(region.right < oldRight)
                            {
                                // Region pokes in from above only: it is cut back to the part
                                // above oldTop.
                                region = new Rect(region.left, region.top, region.right, oldTop);
                            } else
                            {
                                newLeft = oldLeft;
                                newTop = oldTop;
                                newRight = region.left;
                                newBottom = region.bottom;
                                splitLeft = oldLeft;
                                splitTop = region.bottom;
                                splitRight = oldRight;
                                splitBottom = oldBottom;
                                resize = true;
                                split = true;
                            }
                        } else
                        if(region.right < oldRight)
                        {
                            // Region crosses the old entry from top to bottom: the old entry keeps
                            // the columns left of it and the columns right of it are split off.
                            newLeft = oldLeft;
                            newTop = oldTop;
                            newRight = region.left;
                            newBottom = oldBottom;
                            splitLeft = region.right;
                            splitTop = oldTop;
                            splitRight = oldRight;
                            splitBottom = oldBottom;
                            resize = true;
                            split = true;
                        } else
                        {
                            newLeft = oldLeft;
                            newTop = oldTop;
                            newRight = region.left;
                            newBottom = oldBottom;
                            resize = true;
                        }
                    } else
                    if(region.bottom < oldBottom)
                    {
                        if(region.right < oldRight)
                        {
                            // already inside an existing region
                            return;
                        }
                        // Region sticks out only on the right: it is cut back to the part right of
                        // oldRight.
                        region = new Rect(oldRight, region.top, region.right, region.bottom);
                    } else
                    if(region.right < oldRight)
                    {
                        region = new Rect(region.left, oldBottom, region.right, region.bottom);
                    } else
                    {
                        newLeft = oldLeft;
                        newTop = oldTop;
                        newRight = oldRight;
                        newBottom = region.top;
                        splitLeft = oldLeft;
                        splitTop = region.top;
                        splitRight = region.left;
                        splitBottom = oldBottom;
                        resize = true;
                        split = true;
                    }
                    // A trim that would leave zero width or height is not written back, and the
                    // old entry stays as it was.
                    if(resize && newLeft != newRight && newTop != newBottom)
                    {
                        rectData[base] = (short)newLeft;
                        rectData[base + 1] = (short)newTop;
                        rectData[base + 2] = (short)newRight;
                        rectData[base + 3] = (short)newBottom;
                        if(rectData[base + 4] < layer)
                        {
                            rectData[base + 4] = layer;
                        }
                        if(rectData[base + 5] < depth)
                        {
                            rectData[base + 5] = depth;
                        }
                    }
                    // The split piece copies the old entry's raised layer and depth; the limit of
                    // 149 leaves one slot for the final append of region.
                    if(split && splitLeft != splitRight && splitTop != splitBottom && rectData[0] + 1 < 150)
                    {
                        int target = 1 + rectData[0] * 6;
                        rectData[target] = (short)splitLeft;
                        rectData[target + 1] = (short)splitTop;
                        rectData[target + 2] = (short)splitRight;
                        rectData[target + 3] = splitBottom;
                        rectData[target + 4] = rectData[base + 4];
                        rectData[target + 5] = rectData[base + 5];
                        rectData[0]++;
                    }
                }
            }

            // The possibly clipped new region is appended unless it took over a covered entry's
            // slot.
            if(!covered && rectData[0] < 150)
            {
                int target = 1 + rectData[0] * 6;
                rectData[target] = (short)region.left;
                rectData[target + 1] = (short)region.top;
                rectData[target + 2] = (short)region.right;
                rectData[target + 3] = (short)region.bottom;
                rectData[target + 4] = layer;
                rectData[target + 5] = depth;
                rectData[0]++;
            }
            dirty = true;
        }
    }

    public static final void clearRegions() {
        // Only the count is reset; later adds overwrite the old entries.
        rectData[0] = 0;
    }

    /**
     * True when region i is above the widget in layer or in depth and touches its bounds. Example:
     * a region at layer 2, depth 0 against a widget at layer 3, depth 1 is above it in neither, so
     * the widget is not redrawn there.
     */
    public static final boolean overlapsRegion(Widget sprite, int i) {
        int base = 1 + i * 6;
        if (rectData[base + 4] <= sprite.layer
                && rectData[base + 5] <= sprite.depth)
            return false;
        if (!sprite.bounds.intersects(rectData[base], rectData[base + 1],
                rectData[base + 2], rectData[base + 3]))
            return false;
        return true;
    }

    /**
     * Builds a new Rect each call; paint passes it as the area to redraw.
     */
    public static final Rect getRegion(int i) {
        int base = 1 + i * 6;
        return new Rect(rectData[base], rectData[base + 1],
                rectData[base + 2], rectData[base + 3]);
    }

    /**
     * Created on first call; construction also resets Timers and seeds Sprites.random.
     */
    public static final Ui getInstance()
    {
        if(instance == null)
        {
            instance = new Ui();
        }
        return instance;
    }

    /**
     * Appends at the end and tells the widget its index, with -1 as the second argument; the index
     * is not checked against the 50 slots.
     */
    public static final void addControl(Widget sprite) {
        actors[actorCount] = sprite;
        sprite.setSlot(actorCount, -1);
        actorCount++;
    }

    /**
     * Notifies every actor with 50, last first, before dropping it.
     */
    public static final void removeAllActors() {
        for (int i = actorCount - 1; i >= 0; i--) {
            actors[i].onRemoved((byte) 50);
            actors[i] = null;
        }
        actorCount = 0;
    }

    /**
     * Notifies the actor with 50, then shifts later actors down one index so the list stays packed
     * and in order; index must be below actorCount.
     */
    public static final void releaseControl(int index) {
        int i = index;
        actors[index].onRemoved((byte) 50);
        while (++i < actorCount) {
            actors[i - 1] = actors[i];
        }
        actors[actorCount - 1] = null;
        actorCount--;
    }

    /**
     * Removes slots from from upward, notifying each non-null widget with 75, and makes from the
     * layer's new size.
     */
    public static final void clearLayer(int from, int layer) {
        for (int i = from; i < layerSizes[layer]; i++) {
            if (actorLayers[layer][i] != null) {
                actorLayers[layer][i].onRemoved((byte) 75);
                actorLayers[layer][i] = null;
            }
        }
        layerSizes[layer] = from;
    }

    /**
     * Appends the widget's controlId to its layer's star list and returns its position in that
     * list.
     */
    public static final byte addStar(Widget sprite) {
        starIds[sprite.layer][starCounts[sprite.layer]] = sprite.controlId;
        starCounts[sprite.layer]++;
        new StringBuffer().append("CONTROL ").append(sprite.controlId)
                .append(" IN ANI ").append(sprite.layer)
                .append(" ADDED AS STAR #")
                .append(starCounts[sprite.layer] - 1).toString();
        return (byte) (starCounts[sprite.layer] - 1);
    }

    /**
     * The count is lowered before the search so the shift can read j + 1 without passing the old
     * last entry; a miss restores it. Example: ids 4, 7, 9 with count 3 and controlId 7 give count
     * 2, a match at 1, and ids 4, 9.
     */
    public static final void removeStar(Widget sprite) {
        int found = 0;
        int layer = sprite.layer;
        int controlId = sprite.controlId;
        starCounts[layer]--;
        int i = 0;
        while (i < starCounts[layer]) {
            if (starIds[layer][i] == controlId) {
                for (int j = i; j < starCounts[layer]; j++)
                    starIds[layer][j] = starIds[layer][j + 1];
                found = 1;
                new StringBuffer().append("CONTROL ").append(controlId)
                        .append(" IN ANI ").append(layer)
                        .append(" is not a star anymore.").toString();
                break;
            }
            i++;
        }
        if (found == 0)
            starCounts[layer]++;
    }

    /**
     * Drops the last count entries of a layer's star list; a negative count does nothing.
     */
    public static final void reduceStars(int layer, int count) {
        if (count < 0) {
            return;
        }
        starCounts[layer] -= count;
    }

    /**
     * id is a layer id translated by Widgets.indexOf, and unknown ids return null. The stored star
     * id is used as the slot index within that layer.
     */
    public static final Widget getControl(int id, int star) {
        int layerIdx;
        if ((layerIdx = Widgets.indexOf(id)) < 0) {
            return null;
        }
        return actorLayers[layerIdx][starIds[layerIdx][star]];
    }

    /**
     * Empties every layer and the actor list without calling onRemoved, unlike clearLayer and
     * removeAllActors, and also unblocks input.
     */
    public static final void reset() {
        resetMenus();
        for (int i = 0; i < Widgets.layerCount; i++) {
            for (int j = 0; j < layerSizes[i]; j++) {
                actorLayers[i][j] = null;
            }
            layerSizes[i] = 0;
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        actorCount = 0;
        activeLayer = -1;
        Widgets.clear();
        dirty = true;
        inputBlocked = false;
    }

    /**
     * Drops the menu button references and ends any drag or hold; sideButtons, scrolledText and
     * strip keep their values.
     */
    public static final void resetMenus() {
        for (int i = 0; i < arrowButtons.length; i++) {
            arrowButtons[i] = null;
        }
        dragTarget = null;
        dragging = false;
        itemButtons = null;
        slotButtons = null;
        holdCountdown = -1;
        cellButtons = null;
    }

    /**
     * Runs once per processKeys. On a press (95) it tries the button groups in a fixed priority
     * and turns the first hit into an internal code, so an earlier group wins where bounds
     * overlap. Without a press it counts an armed hold down; a drag (96) becomes 97.
     */
    public static final void handleTouch() {
        if (Keys.isPressed(95)) {
            // On screen 5 any press in the play area posts 44 and no button is tested.
            if (CMIDlet.app.currentScreen == 5) {
                Keys.press(44);
                return;
            }
            if (arrowButtons[2] != null) {
                System.err.println(new StringBuffer().append("( ")
                        .append(pointerX).append(", ").append(pointerY)
                        .append(")").toString());
                System.err.println(new StringBuffer().append("bounds ( ")
                        .append(arrowButtons[2].bounds.left).append(", ")
                        .append(arrowButtons[2].bounds.top).append(")")
                        .toString());
                System.err.println(new StringBuffer().append("bounds ( ")
                        .append(arrowButtons[2].bounds.right).append(", ")
                        .append(arrowButtons[2].bounds.bottom).append(")")
                        .toString());
                // arrowButtons 2 and 3 are tested without their enabled flags.
                if (isInside(pointerX, pointerY, arrowButtons[2].bounds)) {
                    Keys.press(14);
                    return;
                }
            }
            if ((arrowButtons[3] != null) && (isInside(pointerX, pointerY,
                    arrowButtons[3].bounds))) {
                Keys.press(15);
                return;
            }
            // A hit on an item stores its index, arms a 10-frame hold and posts 98 at once.
            if ((itemButtons != null) && (itemButtons[0] != null)) {
                for (int i = 0; i < itemButtons.length; i++) {
                    if (isInside(pointerX, pointerY,
                            itemButtons[i].bounds)) {
                        GameState.inputIndex = i;
                        holdCountdown = 10;
                        Keys.press(98);
                        return;
                    }
                }
            }
            if ((sideButtons[0] != null) && (sideButtons[0].enabled)
                    && (isInside(pointerX, pointerY,
                            sideButtons[0].bounds))) {
                Keys.press(12);
                return;
            }
            if ((sideButtons[1] != null) && (sideButtons[1].enabled)
                    && (isInside(pointerX, pointerY,
                            sideButtons[1].bounds))) {
                Keys.press(13);
                return;
            }
            if ((arrowButtons[0] != null) && (arrowButtons[0].enabled)
                    && (isInside(pointerX, pointerY,
                            arrowButtons[0].bounds))) {
                Keys.press(12);
                return;
            }
            if ((arrowButtons[1] != null) && (arrowButtons[1].enabled)
                    && (isInside(pointerX, pointerY,
                            arrowButtons[1].bounds))) {
                Keys.press(13);
                return;
            }
            // Slot buttons act like item buttons but are ignored while the pause menu is open.
            if (slotButtons != null && !CMIDlet.app.isPauseMenuOpen()) {
                for (int i = 0; i < slotButtons.length; i++) {
                    if (slotButtons[i] != null && isInside(pointerX, pointerY, slotButtons[i].bounds)) {
                        GameState.inputIndex = i;
                        holdCountdown = 10;
                        Keys.press(98);
                        return;
                    }
                }
            }
            if (cellButtons != null && CMIDlet.app.currentScreen == 18) {
                for (int i = 0; i < cellButtons.length; i++) {
                    if (isInside(pointerX, pointerY, cellButtons[i].bounds)) {
                        GameState.touchedCell = i;
                        Keys.press(99);
                        return;
                    }
                }
            }
            // The drag handle is hit with an 8-pixel margin. dragOffset records the press
            // position relative to the scrolledText's scrollStart.
            if (dragTarget != null && (isNear(pointerX, pointerY,
                    dragTarget.bounds))) {
                dragOffset = pointerY - scrolledText.scrollStart;
                dragging = true;
                return;
            }
        } else if ((holdCountdown > 0) && (!inputSuspended)
                && ((holdCountdown -= 1) == 0)) {
            Keys.press(98);
            holdCountdown = -1;
        }
        // 96 is posted only while dragging, which a press on dragTarget starts after reading
        // scrolledText.
        if (Keys.isPressed(96)) {
            int offset = pointerY - scrolledText.scrollStart;
            if (dragOffset != offset) {
                dragOffset = offset;
                Keys.press(97);
            }
        }
    }

    public static final boolean isInside(int x, int y, Rect rect) {
        // Edges are inclusive on all four sides.
        if ((x >= rect.left) && (x <= rect.right) && (y >= rect.top)
                && (y <= rect.bottom)) {
            return true;
        }
        return false;
    }

    public static final boolean isNear(int x, int y, Rect rect) {
        // Example: with left 100, x = 92 still counts and x = 91 does not.
        if ((x >= rect.left - 8) && (x <= rect.right + 8)
                && (y >= rect.top - 8) && (y <= rect.bottom + 8)) {
            return true;
        }
        return false;
    }

    /**
     * handleTouch runs first so the codes it posts are delivered in this same pass, and
     * pushHudState refreshes the soft-key mapping before draining. The listeners for a code are
     * copied out before any update runs, so update calls that change Keys' listener lists do not
     * change who receives the current code.
     */
    public final synchronized void processKeys() {
        handleTouch();
        pushHudState();

        byte eventId;
        while ((eventId = (byte) Keys.next()) != -1) {
            Widget[] listeners = new Widget[Keys.counts[eventId]];
            for (int i = 0; i < Keys.counts[eventId]; i++) {
                listeners[i] = Keys.get(eventId, i);
            }
            for (int j = 0; j < listeners.length; j++) {
                if (listeners[j] != null) {
                    listeners[j].update(eventId);
                }
            }
        }
    }

    public static final void pushHudState() {
        // Maps codes 16, 17 and 18, which toKey gives the left soft key, right soft key and fire,
        // to the HUD's current key codes.
        Keys.set(17, hud.rightKeyCode);
        Keys.set(16, hud.leftKeyCode);
        Keys.set(18, hud.midKeyCode);
    }

    /**
     * Always sleeps 20 ms, then yields until msec have passed since lastFrameTime, which this
     * method does not update. Example: msec 60 with the last frame 30 ms back leaves about 10 ms
     * of yielding after the sleep; a clock reading before lastFrameTime ends the loop at once.
     */
    public static final void waitFrame(long msec) {

        try {
            Thread.sleep(20);
        } catch (Exception ex) {
        }

        while ((System.currentTimeMillis() - lastFrameTime > 0)
                && (System.currentTimeMillis() - lastFrameTime < msec)) {
            Thread.yield();
        }
    }

    /**
     * leftCode is passed in two argument positions and -1 in the third.
     */
    public final void setSoftKeys(int leftText, byte leftCode, int rightText, byte rightCode) {

        hud.update(leftText, leftCode, -1, leftCode, rightText, rightCode);
    }
    /**
     * Set by setModal and cleared by reset; while true, touch presses and key presses are dropped.
     */
    public static boolean inputBlocked = false;

    /**
     * Set once a press below the play area gets through touchPressed; while true, touchPressed
     * ignores further presses.
     */
    public static boolean pointerHeld = false;

    /**
     * Set only by setModal; it blocks touch presses, drags and key presses and freezes the hold
     * countdown.
     */
    public static boolean inputSuspended;

    /**
     * Both input flags take the same value, and the HUD is disabled while modal.
     */
    public static final void setModal(boolean paused) {
        inputBlocked = paused;
        inputSuspended = paused;
        hud.setEnabled(!paused);
    }
    /**
     * One-shot: the next drawn frame first fills the 240 by 260 play area white.
     */
    public static boolean clearScreen = false;
    /**
     * When set, each drawn frame puts message right-aligned at x 175 on a white 20-pixel bar at
     * the top.
     */
    public static boolean showText = false;
    public static String message = "";

    /**
     * Draws only at width 240. Order: actors at 9999, then each visible layer from highest depth
     * down to 0 with the actors after the layer matching activeLayer, then actors at -1, the HUD,
     * the text bar and the strip. A dirty widget draws its whole bounds and is cleared; any other
     * redraws once per region above it.
     */
    public final synchronized void paint(Graphics graphics) {

        // Any other width shows only image 99 centred on black, loaded on demand, and returns
        // before dirty and the region list are touched.
        if (getWidth() != 240) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());

            if (Resources.images[99] == null) {
                Resources.load(99, false, null);
            }

            if (Resources.images[99] != null) {
                graphics.drawImage(Resources.images[99], (getWidth() - Resources.images[99].getWidth()) / 2, (getHeight() - Resources.images[99].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (!dirty) {
            return;
        }
        // dirty is cleared before the suspended check, so a suspended paint consumes the request
        // without drawing.
        dirty = false;

        if (suspended) {
            return;
        }

        if (clearScreen) {
            graphics.setColor(0xFFFFFF);
            graphics.setClip(0, 0, 240, 260);
            graphics.fillRect(0, 0, 240, 260);
            clearScreen = false;
        }

        if ((activeLayer == 9999) && (actorCount > 0)) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].dirty) {
                    actors[i].draw(graphics, actors[i].bounds);
                    actors[i].dirty = false;
                } else {
                    for (int j = 0; j < rectData[0]; j++) {
                        if (overlapsRegion(actors[i], j)) {
                            actors[i].draw(graphics, getRegion(j));
                        }
                    }
                }
            }
        }

        for (int i = 0; i < Widgets.layerCount; i++) {
            if (Widgets.isVisible(i)) {
                // The outer loop runs depth from layerSizes[i] - 1 down to 0 and the inner one
                // finds widgets of that depth, so lower depths draw on top; a widget whose depth
                // is not below the layer's size is not drawn.
                for (int j = layerSizes[i] - 1; j >= 0; j--) {
                    for (int k = 0; k < layerSizes[i]; k++) {
                        if ((actorLayers[i][k] != null) && (actorLayers[i][k].depth == j)) {
                            if (actorLayers[i][k].dirty) {
                                actorLayers[i][k].draw(graphics, actorLayers[i][k].bounds);
                                actorLayers[i][k].dirty = false;
                            } else {
                                for (int m = 0; m < rectData[0]; m++) {
                                    if (overlapsRegion(actorLayers[i][k], m)) {
                                        actorLayers[i][k].draw(graphics, getRegion(m));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (activeLayer == i) {
                for (int j = 0; j < actorCount; j++) {
                    if (actors[j].dirty) {
                        actors[j].draw(graphics, actors[j].bounds);
                        actors[j].dirty = false;
                    } else {
                        for (int k = 0; k < rectData[0]; k++) {
                            if (overlapsRegion(actors[j], k)) {
                                actors[j].draw(graphics, getRegion(k));
                            }
                        }
                    }
                }
            }
        }

        if ((activeLayer == -1) && (actorCount > 0)) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].dirty) {
                    actors[i].draw(graphics, actors[i].bounds);
                    actors[i].dirty = false;
                } else {
                    for (int j = 0; j < rectData[0]; j++) {
                        if (overlapsRegion(actors[i], j)) {
                            actors[i].draw(graphics, getRegion(j));
                        }
                    }
                }
            }
        }

        // The HUD is skipped on screen 1.
        if ((hud.visible) && (CMIDlet.app.currentScreen != 1)) {
            hud.draw(graphics, hud.bounds);
        }
        // Regions are consumed only after every widget has had its chance to redraw in them.
        clearRegions();
        dirty = false;
        if (showText) {
            graphics.setClip(0, 0, 240, 20);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 240, 20);
            graphics.setColor(0);

            graphics.drawString(message, 175, 0, Graphics.RIGHT | Graphics.TOP);
        }
        // The strip draws last, over the HUD and text bar, except on screen 1.
        if (strip != null && CMIDlet.app.currentScreen != 1) {
            strip.paint(graphics);
            System.out.println(CMIDlet.app.currentScreen);
        }
    }

    /**
     * Every slot below layerSizes[i] must hold a widget, as each is dereferenced.
     */
    public final void markAllDirty() {
        for (int i = 0; i < Widgets.layerCount; i++) {
            for (int j = 0; j < layerSizes[i]; j++) {
                actorLayers[i][j].dirty = true;
            }
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].dirty = true;
        }
        dirty = true;
    }

    /**
     * Screens 25 and 39 skip the whole pause. A looping sound (loopCount -1) keeps its id in
     * playingId after stopSound; any other sound leaves playingId at -1.
     */
    public final void hideNotify() {
        if (isMenuScreen()) {
            return;
        }
        pendingResume = true;
        if (SoundPlayer.playingId != -1) {
            int savedId = -1;
            if (SoundPlayer.loopCount == -1) {
                savedId = SoundPlayer.playingId;
            }
            SoundPlayer.stopSound();
            SoundPlayer.playingId = savedId;
            SoundPlayer.loopCount = -1;
        }
        if (GameState.keyId != -1) {
            Timers.pause(GameState.keyId);
        }
        if (GameState.levelId != -1) {
            Timers.pause(GameState.levelId);
        }
        // The pause start time and the device mask are both taken before Timers.pause(-1000)
        // runs.
        pauseTime = System.currentTimeMillis();
        savedTimerMask = Timers.getPausedMask();
        Timers.pause(-1000);
    }

    /**
     * Repeats hideNotify step for step.
     */
    public final void onPause() {
        if (isMenuScreen()) {
            return;
        }
        pendingResume = true;
        if (SoundPlayer.playingId != -1) {
            int savedId = -1;
            if (SoundPlayer.loopCount == -1) {
                savedId = SoundPlayer.playingId;
            }
            SoundPlayer.stopSound();
            SoundPlayer.playingId = savedId;
            SoundPlayer.loopCount = -1;
        }
        if (GameState.keyId != -1) {
            Timers.pause(GameState.keyId);
        }
        if (GameState.levelId != -1) {
            Timers.pause(GameState.levelId);
        }
        pauseTime = System.currentTimeMillis();
        savedTimerMask = Timers.getPausedMask();
        Timers.pause(-1000);
    }

    /**
     * Menu screens 25 and 39 only repaint, and the first show after construction only clears
     * firstShow. Otherwise the gap becomes Timers.timeSkip: hidden at 1000 ms and shown at 4000 ms
     * gives 3000, while a zero or negative gap sets nothing.
     */
    public final void showNotify() {
        pendingResume = false;
        if (isMenuScreen()) {
            markAllDirty();
            repaint();
            serviceRepaints();
            Thread.yield();
            return;
        }
        if (firstShow) {
            firstShow = false;
            pendingResume = false;
            return;
        }
        if (pauseTime != 0L) {
            pauseTime = System.currentTimeMillis() - pauseTime;
        }
        if (pauseTime > 0L) {
            Timers.timeSkip = pauseTime;
        }
        pauseTime = 0L;
        // The pause menu comes before the interruption screen. Otherwise, in state 38 or modes
        // 10 and 20, the last sound is restarted only if it was a looping one.
        if (CMIDlet.app.isPauseAllowed()) {
            CMIDlet.app.openPauseMenu();
        } else if (CMIDlet.app.isInterruptAllowed()) {
            CMIDlet.app.openInterruption();
        } else if ((CMIDlet.app.currentScreen == 38) || (GameState.answerChoice == 10) || (GameState.answerChoice == 20)) {
            if ((SoundPlayer.lastRequest != -1) && (SoundPlayer.lastLoop == -1)) {
                SoundPlayer.playSound(SoundPlayer.lastRequest, SoundPlayer.lastLoop);
            }
        }
        // Only bits 0 to 19 of the mask saved on hide are examined; each clear bit is passed to
        // Timers.resume.
        for (int i = 0; i < 20; i++) {
            if ((savedTimerMask & 1 << i) == 0) {
                Timers.resume(i);
            }
        }
        // repaint followed by serviceRepaints makes the full redraw happen before this returns.
        markAllDirty();
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    /**
     * Repeats showNotify step for step and shares firstShow, pauseTime and savedTimerMask with it.
     */
    public final void onResume() {
        pendingResume = false;
        if (isMenuScreen()) {
            markAllDirty();
            repaint();
            serviceRepaints();
            Thread.yield();
            return;
        }
        if (firstShow) {
            firstShow = false;
            pendingResume = false;
            return;
        }
        if (pauseTime != 0L) {
            pauseTime = System.currentTimeMillis() - pauseTime;
        }
        if (pauseTime > 0L) {
            Timers.timeSkip = pauseTime;
        }
        pauseTime = 0L;
        if (CMIDlet.app.isPauseAllowed()) {
            CMIDlet.app.openPauseMenu();
        } else if (CMIDlet.app.isInterruptAllowed()) {
            CMIDlet.app.openInterruption();
        } else if ((CMIDlet.app.currentScreen == 38) || (GameState.answerChoice == 10) || (GameState.answerChoice == 20)) {
            if ((SoundPlayer.lastRequest != -1) && (SoundPlayer.lastLoop == -1)) {
                SoundPlayer.playSound(SoundPlayer.lastRequest, SoundPlayer.lastLoop);
            }
        }
        for (int i = 0; i < 20; i++) {
            if ((savedTimerMask & 1 << i) == 0) {
                Timers.resume(i);
            }
        }
        markAllDirty();
        repaint();
        serviceRepaints();
        Thread.yield();
    }
    /**
     * Last internal code from a key press or a strip tap, including -1 from a strip miss.
     */
    public static int lastKey = 0;

    /**
     * Runs only from updateFrame on the game thread. Presses are dropped while suspended or
     * blocked, while an earlier strip press is held, and while GameState.keyIndex is set unless
     * the pause menu is open.
     */
    private final void touchPressed(int x, int y) {
        int key;
        if (inputSuspended) {
            return;
        }
        if ((inputBlocked) || (pointerHeld) || ((GameState.keyIndex != -1) && (!CMIDlet.app.isPauseMenuOpen()))) {
            return;
        }
        key = -1;
        // Above y 260 is the play area: the press is only recorded and posted as 95 for
        // handleTouch to hit-test.
        if (y < 260) {
            pointerX = x;
            pointerY = y;
            Keys.press(95);
            return;
        }
        if (strip != null) {
            // Below the play area the press goes to the menu strip; keyAt's result is posted
            // even when it is -1.
            key = lastKey = strip.keyAt(x, y);
        }
        Keys.press(key);
        if ((key != -1)) {
            // Any strip item also posts 44.
            Keys.press(44);
            // Item 10 where a pause is allowed pauses the key and level ids before opening the pause
            // menu; item 10 always posts 68.
            if ((key == 10) && (CMIDlet.app.isPauseAllowed())) {
                if (GameState.keyId != -1) {
                    Timers.pause(GameState.keyId);
                }
                if (GameState.levelId != -1) {
                    Timers.pause(GameState.levelId);
                }
                CMIDlet.app.openPauseMenu();
            }
            if (key == 10) {
                Keys.press(68);
            }
        }
        // A pending 100 flips the strip and forces a repaint.
        if (Keys.isPressed(100)) {
            strip.toggle();
            dirty = true;
        }
        // Same mapping that updateFrame sets each frame.
        if (keyMapEnabled) {
            Keys.set(2, 12);
            Keys.set(4, 14);
            Keys.set(5, 18);
            Keys.set(6, 15);
            Keys.set(8, 13);
        }
        pointerHeld = true;
    }

    /**
     * Screens 25 and 39 are the ones exempt from pause handling.
     */
    public final boolean isMenuScreen() {
        if (CMIDlet.app.currentScreen != 25 && CMIDlet.app.currentScreen != 39) {
            return false;
        }
        return true;
    }

    /**
     * Moves are ignored unless a press on dragTarget started a drag.
     */
    private final void touchDragged(int x, int y) {
        if (inputSuspended) {
            return;
        }
        if (dragging) {
            pointerX = x;
            pointerY = y;
            Keys.press(96);
            return;
        }
    }

    /**
     * Ends a drag and cancels an armed hold; pointerHeld is left as it is.
     */
    private final void touchReleased(int x, int y) {
        dragging = false;
        holdCountdown = -1;
    }

    // Input from the MIDP callbacks, which run on the UI thread, waits here for updateFrame: three
    // ints per event, the kind (0 key pressed, 1 key released, 2 pointer pressed, 3 dragged,
    // 4 released) and x, y (a key: its internal code in x).
    private static final int[] inbox = new int[96];
    /**
     * Copy that updateFrame replays outside the lock, so callbacks queuing during replay do not
     * wait on it.
     */
    private static final int[] replay = new int[96];
    private static int inboxCount;

    /**
     * Called from the MIDP callbacks and from updateFrame; the lock on inbox guards inboxCount
     * between the two threads. 96 ints hold 32 events.
     */
    private static final void queueInput(int kind, int x, int y) {
        synchronized (inbox) {
            // A full inbox drops the event.
            if (inboxCount < inbox.length) {
                inbox[inboxCount++] = kind;
                inbox[inboxCount++] = x;
                inbox[inboxCount++] = y;
            }
        }
    }

    /**
     * Keys with no internal code are never queued.
     */
    public final void keyPressed(int keyCode) {
        int code = toKey(keyCode);
        if (code != -1) {
            queueInput(0, code, 0);
        }
    }

    public final void keyReleased(int keyCode) {
        int code = toKey(keyCode);
        if (code != -1) {
            queueInput(1, code, 0);
        }
    }

    /**
     * Pointer events are queued raw and interpreted by touchPressed, touchDragged and
     * touchReleased on the game thread.
     */
    public final void pointerPressed(int x, int y) {
        queueInput(2, x, y);
    }

    public final void pointerDragged(int x, int y) {
        queueInput(3, x, y);
    }

    public final void pointerReleased(int x, int y) {
        queueInput(4, x, y);
    }

    /**
     * Internal code of a MIDP key, -1 for keys without one. A raw MIDP code is never posted: '*'
     * is 42, the transition-done code.
     */
    private final int toKey(int keyCode) {
        // Digits come first, as some devices also give 1, 3, 7 and 9 game actions.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 10;
        }
        // left and right soft keys
        if (keyCode == -6) {
            return 16;
        }
        if (keyCode == -7) {
            return 17;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key, which
        // falls through to -1.
        try {
            switch (getGameAction(keyCode)) {
            case UP:
                return 12;
            case DOWN:
                return 13;
            case LEFT:
                return 14;
            case RIGHT:
                return 15;
            case FIRE:
                return 18;
            }
        } catch (IllegalArgumentException e) {
        }
        return -1;
    }

    /**
     * Called by the game loop once per frame before the timers: the queued input is handled here
     * on the game thread, so every event reaches the frame's queue before endFrame.
     */
    public final void updateFrame() {
        int n;
        // Takes the whole batch and empties inbox under the lock; events queued after this,
        // including re-queued releases, wait for the next frame.
        synchronized (inbox) {
            n = inboxCount;
            System.arraycopy(inbox, 0, replay, 0, n);
            inboxCount = 0;
        }
        // The digits 2, 4, 5, 6 and 8 steer only while the mini-game runs, and are digits again
        // afterwards.
        Keys.set(2, keyMapEnabled ? 12 : -1);
        Keys.set(4, keyMapEnabled ? 14 : -1);
        Keys.set(5, keyMapEnabled ? 18 : -1);
        Keys.set(6, keyMapEnabled ? 15 : -1);
        Keys.set(8, keyMapEnabled ? 13 : -1);
        // Events replay in arrival order, three ints each.
        for (int i = 0; i < n; i += 3) {
            int x = replay[i + 1];
            int y = replay[i + 2];
            switch (replay[i]) {
            case 0:
                // Key presses take the same gate as touches, and like a strip tap also post 44.
                if (inputSuspended || inputBlocked) {
                    break;
                }
                Keys.press(x);
                Keys.press(44);
                // held[x] marks the key down until its release event.
                Keys.held[x] = true;
                lastKey = x;
                repeatKey(true);
                // Mirrors the item-10 handling of a strip tap in touchPressed.
                if (x == 10) {
                    if (CMIDlet.app.isPauseAllowed()) {
                        if (GameState.keyId != -1) {
                            Timers.pause(GameState.keyId);
                        }
                        if (GameState.levelId != -1) {
                            Timers.pause(GameState.levelId);
                        }
                        CMIDlet.app.openPauseMenu();
                    }
                    Keys.press(68);
                }
                break;
            case 1:
                // A release only clears held and stops the mini-game repeat; no code is posted.
                Keys.held[x] = false;
                repeatKey(false);
                break;
            case 2:
                touchPressed(x, y);
                // pointerHeld is set only by a strip tap that got through.
                if (pointerHeld) {
                    repeatKey(true);
                }
                break;
            case 3:
                touchDragged(x, y);
                break;
            default:
                // A release in the frame of its press waits for the next one, so the hold that
                // handleTouch arms for the press is cancelled.
                if (Keys.isPressed(95)) {
                    queueInput(4, x, y);
                    break;
                }
                touchReleased(x, y);
                repeatKey(false);
                break;
            }
        }
    }

    /**
     * Key repeat of the mini-game (33): repeatDelayTimer fires 91 after 80 ms, which hands over to
     * repeatTimer re-pressing lastKey every 40 ms; a release stops both.
     */
    private static final void repeatKey(boolean on) {
        if (CMIDlet.app.currentScreen != 33) {
            return;
        }
        if (on) {
            Timers.restart(GameState.repeatDelayTimer, true);
        } else {
            Timers.pause(GameState.repeatDelayTimer);
            Timers.pause(GameState.repeatTimer);
        }
    }

    /**
     * Here the unsupportedWidth flag marks the unsupported-width state. Returning to width 240
     * clears it and resumes through showNotify. Leaving 240 preloads image 99, pauses through
     * hideNotify and repaints at once, so paint shows the centred image.
     */
    public final void sizeChanged(int w, int h) {
        if (GameState.unsupportedWidth) {
            if (w == 240) {
                GameState.unsupportedWidth = false;
                showNotify();
                Keys.press(44);
                return;
            }
        }
        if (!GameState.unsupportedWidth) {
            if (w != 240) {
                if (Resources.images[99] == null) {
                    Resources.load(99, Resources.keepsPixels(99), null);
                }
                hideNotify();
                GameState.unsupportedWidth = true;
                repaint();
                serviceRepaints();
                return;
            }
        }
        // Reached when the width stays 240 or stays unsupported: everything is marked dirty and 44
        // is posted.
        markAllDirty();
        Keys.press(44);
    }

    /**
     * Allocates 15 layers of 75 slots and star entries each and 50 actor slots, all empty, with
     * activeLayer -1. The HUD starts hidden after an update with every argument -1, and dirty is
     * false so nothing draws until something marks it.
     */
    public Ui() {
        Timers.stopAll();

        Sprites.seedRandom();

        actorLayers = new Widget[15][];
        layerSizes = new int[15];
        starIds = new byte[15][];
        starCounts = new int[15];
        for (int i = 0; i < 15; i++) {
            actorLayers[i] = new Widget[75];
            starIds[i] = new byte[75];
            starCounts[i] = 0;
        }
        for (int i = 0; i < 15; i++) {
            layerSizes[i] = 0;
        }
        actors = new Widget[50];
        actorCount = 0;
        activeLayer = -1;

        hud = new Hud((short) 0, (short) 240, (short) 240, (short) 20, (byte) 0);
        hud.update(-1, (byte) -1, -1, (byte) -1, -1, (byte) -1);
        dirty = false;
        hud.visible = false;
        strip = new ItemStrip();
    }
}
