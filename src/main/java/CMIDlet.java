import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It builds the canvas and the engine once and runs the engine on its own thread;
 * pauseApp and a later startApp pause and resume the game.
 */
public class CMIDlet extends MIDlet {
    public static CMIDlet midlet;
    public static Ui canvas;
    public static GameEngine app;
    // 0 while running; 2 ends GameEngine.run, which then calls destroyApp.
    public static volatile int exitRequest;
    /**
     * Makes destroyApp run once, whether the host or the engine thread calls it first.
     */
    private boolean destroyed;

    public void startApp() {
        // Later calls resume what pauseApp paused; the host does not call showNotify for this.
        if (app != null) {
            if (Ui.pendingResume) {
                canvas.onResume();
            }
            return;
        }
        midlet = this;
        canvas = Ui.getInstance();
        // The hud draws its own soft-key labels, so the soft keys must reach keyPressed.
        canvas.setFullScreenMode(true);
        // The engine reads canvas when it is built, and paint and showNotify read app.
        app = GameEngine.getInstance();
        Display.getDisplay(this).setCurrent(canvas);
        // Reached only on the first startApp, so only one engine thread is ever started.
        new Thread(app).start();
    }

    public void pauseApp() {
        // A second pause would save the all-paused timer mask over the one taken by the first.
        if (canvas != null && !Ui.pendingResume) {
            canvas.onPause();
        }
    }

    // Called without a try from the engine thread, so it throws nothing.
    public void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        // Set here too, so GameEngine.run also ends when the host calls this.
        exitRequest = 2;
        SoundPlayer.stopSound();
        notifyDestroyed();
    }
}
