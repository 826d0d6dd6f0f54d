/**
 * The player's figure in the mini-game: layer 63, drawn with its left edge at the layer's x and
 * stepping along the bottom between GameCalendar.minPosition and maxPosition. The state is also
 * the frame shown: 0 faces left, 1 faces right, 2 catches, 4 stands (at the start, and stunned
 * after a bad catch while the event-80 timer runs).
 */
public final class Notifier
{
    public static Notifier instance;
    /** The side last turned to (0 or 1), taken back after the effect; 4 before the first step. */
    public static int facing;
    public int state;
    public int x;
    /** Ticks of the 200 ms event-80 timer, and its handle (-1 while the effect is off). */
    public int ticks;
    public int timerId = -1;
    /** Size in percent, and the catch zone: zoneWidth wide, widened by margin on both sides. */
    public int scale = 100;
    public int margin = 6;
    public int zoneWidth = 8;
    private boolean stepping;

    public static Notifier create()
    {
        // The figure is 64 wide and starts in the middle of the 240-wide screen.
        GameCalendar.minPosition = 0;
        GameCalendar.maxPosition = 240;
        Notifier.facing = 4;
        final Notifier figure = new Notifier();
        figure.state = 4;
        // (240 - 64) / 2 = 88.
        figure.x = (240 - 64) / 2;
        return figure;
    }

    public final void setState(final int state)
    {
        // 0 and 1 also turn the figure that way, and update() takes one step.
        this.state = state;
        if (state < 2)
        {
            Notifier.facing = state;
            // update consumes the flag, so several turns before one update still make only one
            // step.
            stepping = true;
        }
    }

    public final boolean tryFace(final int side)
    {
        // Only a side can be taken back; a figure that never turned stays standing.
        if (side > 1)
        {
            return false;
        }
        // Changes only the frame; facing and the step are left alone.
        state = side;
        return true;
    }

    public final boolean checkSide(final int side)
    {
        return Notifier.facing == side;
    }

    public final int leftX()
    {
        return x;
    }

    public final void update()
    {
        if (stepping)
        {
            // 8 pixels a step, kept on the screen.
            x += (Notifier.facing == 0) ? -8 : 8;
            // With the bounds from create, x stays within 0 to 176, that is 240 - 64.
            if (x < GameCalendar.minPosition)
            {
                x = GameCalendar.minPosition;
            }
            if (x > GameCalendar.maxPosition - 64)
            {
                x = GameCalendar.maxPosition - 64;
            }
            stepping = false;
        }
        // Layer 63 is moved and framed on every update, whether or not the figure stepped.
        Widgets.moveLayer(63, x, 0);
        Widgets.setFrame(63, state);
        // The 50 ms event-81 timer scrolls layer 61 and runs the round. A screen that drops the
        // timers sets roundTimer to -1, so it is made again here.
        if (GameState.roundTimer == -1)
        {
            GameState.roundTimer = Timers.add(50, 81, true);
            Timers.resume(GameState.roundTimer);
        }
        // Runs on every update, after the timer check.
        GameCalendar.advance();
    }
}
