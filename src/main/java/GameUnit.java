/**
 * One unit per layer. State 0 means inactive; update() moves units through states 2, 3, 5, 6 and 7,
 * and checkHit() only reacts in states 1 to 4. spawnCount and placementTries are shared by every
 * unit.
 */
public final class GameUnit
{
    /**
     * Layer number passed to Widgets and Ui. Widgets.indexOf maps it to an array slot, and the
     * timer event code 73 + layer - 64 is derived from it.
     */
    public byte layer;
    /**
     * Counts spawns across all units. spawn() stops queuing further spawn events once it reaches
     * GameCalendar.sprites.length.
     */
    public static byte spawnCount;
    /**
     * Stays -1 until spawn() assigns the shared order number.
     */
    public byte orderIndex;
    public byte state;
    /**
     * Drawn at spawn. When a state 6 label lands, kinds below 7 and kinds from 7 up take different
     * scoring paths.
     */
    public byte kind;
    public byte iconIndex;
    public byte labelIndex;
    public byte phase;
    /**
     * Vertical coordinate: 74 at spawn, and the clamped top of 152 after landing. checkHit reads
     * it in states 3 and 4.
     */
    public short position;
    /**
     * Holds the id returned by Timers.add in startTimer(); cancelTimer() sets it to -1 after
     * stopping it.
     */
    private int pendingTimerId;
    public static int placementTries;
    /**
     * Set to true on each catch in update().
     */
    public static boolean hitFlag;

    public GameUnit(final int layer)
    {
        this.layer = (byte)layer;
        orderIndex = -1;
        // Star 0 of the unit's layer is the icon (iconIndex) and star 1 its label.
        labelIndex = 1;
        state = 0;
        position = 74;
        phase = 0;
    }

    public final boolean isActive()
    {
        return state != 0;
    }

    /**
     * Tests a probe that starts at x, row 74, and is width wide and 2 * height tall. States
     * 0, 5, 6 and 7 never hit.
     */
    public final boolean checkHit(final int x)
    {
        // The probe size comes from frame 0 of resource 62, the same pair of frames that update()
        // alternates on the icon.
        final int height = Resources.frameHeight(62, 0);
        final int width = Resources.frameWidth(62, 0);
        switch (state)
        {
            case 1:
            {
                // Only the x distance counts in state 1, and the bounds are strict: an x
                // exactly width away misses.
                if (x > Widgets.layerX(Widgets.indexOf(layer)) - width &&
                        x < Widgets.layerX(Widgets.indexOf(layer)) + width)
                {
                    return true;
                }
                break;
            }
            case 2:
            {
                final Widget iconActor = Ui.actorLayers[Widgets.indexOf(layer)][0];
                final Rect iconBounds = iconActor.bounds;
                // State 2 tests the icon actor's current bounds, because the icon moves every
                // tick.
                if (iconBounds.intersects(x, 74, x + width, 74 + 2 * height))
                {
                    return true;
                }
                break;
            }
            case 3:
            case 4:
            {
                // States 3 and 4 test a box at the layer's x and the stored position, one frame
                // width by one frame height.
                final Rect lineBounds = new Rect(Widgets.layerX(Widgets.indexOf(layer)),
                        position, Widgets.layerX(Widgets.indexOf(layer)) + width,
                        position + height);
                if (lineBounds.intersects(x, 74, x + width, 74 + 2 * height))
                {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public final void spawn(final int xPos)
    {
        // Takes the next shared order number. Resetting the static placementTries affects every
        // unit, not just this one.
        orderIndex = spawnCount;
        spawnCount++;
        placementTries = 0;
        state = 1;
        // retire() left the layer on its last frame; frame 0 starts it again.
        Widgets.setFrame(layer, 0);
        // The direction is reset to 0 only when it is not already 0.
        if (Widgets.directions[Widgets.indexOf(layer)] != 0)
        {
            Widgets.setDirection(layer, 0);
        }
        Widgets.setPaused(Widgets.indexOf(layer), false);
        Widgets.setHidden(layer, false);
        // The random value is reduced mod 20 before Sprites.toIndex maps it.
        kind = (byte)Sprites.toIndex(Sprites.randomValue() % 20);
        position = 74;
        Widgets.moveLayer(layer, xPos, position);
        // Queues the next code-72 event, which update() turns into GameCalendar.spawnSprite(). No
        // more are queued once spawnCount reaches the sprite table's length.
        if (spawnCount < GameCalendar.sprites.length)
        {
            Timers.resume(Timers.add(1000, 72, false));
        }
    }

    public final void retire()
    {
        state = 0;
        Widgets.setFrame(layer, Widgets.frameCounts[Widgets.indexOf(layer)] - 1);
        Widgets.setHidden(layer, true);
        // Queues code 72 after 200, a shorter delay than the 1000 used in spawn().
        Timers.resume(Timers.add(200, 72, false));
    }

    public final void startTimer()
    {
        // The event code 73 + layer - 64 is the one update() waits on, e.g. layer 65 gives 74. The
        // id is kept so cancelTimer() can release it.
        pendingTimerId = Timers.add(
                state == 2 ? TableData.fallPeriods[GameCalendar.turnIndex] : 70,
                73 + layer - 64, true);
        Timers.resume(pendingTimerId);
    }

    public final void cancelTimer()
    {
        // -1 means no timer is held, so a second call does nothing.
        if (pendingTimerId != -1)
        {
            Timers.stop(pendingTimerId);
            pendingTimerId = -1;
        }
    }

    public final void update()
    {
        if (Keys.isPressed(72))
        {
            GameCalendar.spawnSprite();
            // Consumed right after handling, so the event triggers one spawn rather than one for
            // each unit whose update() runs later.
            Keys.consume(72);
        }
        // Only units in state 2 or 6 react, and only to their own layer's event.
        if (!Keys.isPressed(73 + layer - 64) ||
                state != 2 && state != 6)
        {
            return;
        }
        final SpriteItem iconActor = (SpriteItem)Ui.getControl(layer, iconIndex);

        if (state == 2)
        {
            int dx = 0;
            // The four phases sway the icon by -1, -1, +1, +1 in x with frames 1, 0, 1, 0. x
            // therefore returns to its start every four ticks, while y grows by
            // fallSteps[turnIndex] each tick.
            switch (phase)
            {
                case 0:
                    dx = -1;
                    iconActor.setSpriteFrame(62, 1, true);
                    phase = 1;
                    break;
                case 1:
                    dx = -1;
                    iconActor.setSpriteFrame(62, 0, true);
                    phase = 2;
                    break;
                case 2:
                    dx = 1;
                    iconActor.setSpriteFrame(62, 1, true);
                    phase = 3;
                    break;
                case 3:
                    dx = 1;
                    iconActor.setSpriteFrame(62, 0, true);
                    phase = 0;
                    break;
            }
            iconActor.moveBy(dx, TableData.fallSteps[GameCalendar.turnIndex]);
            final Widget labelActor = (SpriteItem)Ui.getControl(layer, labelIndex);
            labelActor.moveBy(dx, TableData.fallSteps[GameCalendar.turnIndex]);

            // On reaching row 152 the overshoot is removed from both actors: a top of 157 moves
            // the label up 5 and sets the icon to 152, keeping their gap. The fall timer then
            // stops and the unit enters state 3 at frame 4.
            if (iconActor.bounds.top >= 152)
            {
                labelActor.bounds.top -= iconActor.bounds.top - 152;
                iconActor.bounds.top = 152;
                cancelTimer();
                state = 3;
                position = (short)iconActor.bounds.top;
                Widgets.setFrame(layer, 4);
                Widgets.setPaused(Widgets.indexOf(layer), false);
            }
            return;
        }

        if (state == 6)
        {
            final Widget labelActor = (SpriteItem)Ui.getControl(layer, labelIndex);
            labelActor.moveBy(0, 21);
            // The catch zone starts 18 or 41 units past leftX, depending on checkSide(0), and is
            // scaled as a percent: scale 50 gives 9 or 20.
            final short zoneOffset = (short)((Notifier.instance.checkSide(0) ? 18 : 41) * Notifier.instance.scale / 100);

            if (labelActor.bounds.top >= 152)
            {
                cancelTimer();
                labelActor.bounds.top = 152;
                // A catch needs the label's left edge strictly inside the zone, widened by margin
                // on each side.
                if (labelActor.bounds.left > Notifier.instance.leftX() + zoneOffset - Notifier.instance.margin &&
                        labelActor.bounds.left < Notifier.instance.leftX() + zoneOffset + Notifier.instance.zoneWidth + Notifier.instance.margin)
                {
                    Widgets.setPaused(Widgets.indexOf(layer), false);
                    state = 7;
                    hitFlag = true;
                    Widgets.setFrame(layer, 11);
                    position = (short)labelActor.bounds.top;
                    Notifier.instance.setState(2);
                    // Kinds below 7 end the catch streak and start the Notifier's code-80 timer,
                    // or restart it from tick 0. The timer id is kept and reused rather than added
                    // again.
                    if (kind < 7)
                    {
                        GameCalendar.catchCount = 0;
                        if (Notifier.instance.timerId == -1)
                        {
                            Notifier.instance.timerId = Timers.add(200, 80, true);
                            Timers.resume(Notifier.instance.timerId);
                        }
                        else
                        {
                            Timers.restart(Notifier.instance.timerId);
                            Notifier.instance.ticks = 0;
                        }
                    }
                    else
                    {
                        GameCalendar.catchCount++;
                        // Each catch of kind 7 or more adds 10, but every fifth catch in a streak
                        // adds 50 and starts the score blink (code 90). Catches 1 to 5 therefore
                        // score 10, 10, 10, 10, 50.
                        GameCalendar.setScore(GameCalendar.score + (GameCalendar.catchCount % 5 == 0 ? 50 : 10));
                        if (GameCalendar.catchCount != 0 && GameCalendar.catchCount % 5 == 0)
                        {
                            GameCalendar.scoreBlinks = 0;
                            if (GameCalendar.scoreBlinkTimer == -1)
                            {
                                GameCalendar.scoreBlinkTimer = Timers.add(200, 90, true);
                                Timers.resume(GameCalendar.scoreBlinkTimer);
                            }
                            else
                            {
                                Timers.restart(GameCalendar.scoreBlinkTimer);
                            }
                        }
                    }
                }
                else
                {
                    // A miss puts the unit in state 5 at frame 8. Only kinds 7 and up cost a life
                    // and start the lives blink (code 88).
                    state = 5;
                    Widgets.setFrame(layer, 8);
                    Widgets.setPaused(Widgets.indexOf(layer), false);
                    position = (short)labelActor.bounds.top;
                    if (kind >= 7)
                    {
                        --GameCalendar.lives;
                        GameCalendar.livesBlinks = 0;
                        if (GameCalendar.livesBlinkTimer == -1)
                        {
                            GameCalendar.livesBlinkTimer = Timers.add(200, 88, true);
                            Timers.resume(GameCalendar.livesBlinkTimer);
                        }
                        else
                        {
                            Timers.restart(GameCalendar.livesBlinkTimer);
                        }
                    }
                }
            }
        }
    }
}
