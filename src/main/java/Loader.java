/**
 * One-time setup run while the engine is built, before the first screen and before any resource
 * group is loaded.
 */
public final class Loader {
    /**
     * Run it once, since each call builds another SoundPlayer.
     */
    static void init() {
        // The only constructor call; it sets SoundPlayer.instance, the listener playSound adds
        // to every player.
        new SoundPlayer();
    }
}
