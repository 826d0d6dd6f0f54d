import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All playback state is static, so at most one MIDI player is held at a time. playSound and
 * stopSound share the class lock.
 */
public final class SoundPlayer implements PlayerListener{

    public static Player player = null;

	/** ID of the sound currently playing, -1 for none. **/
	public static int playingId = -1;

	public static int loopCount = 0;
	
	public static int lastRequest = -1;
	public static int lastLoop = 0;

    public static MidiVolumeFilter[] sounds = new MidiVolumeFilter[4];
    public static int[] volumeLevels;
    public static int volumeLevel = 2;
    public static SoundPlayer instance;
    
    /**
     * playSound registers instance as the player listener, and only this constructor sets it.
     */
    public SoundPlayer() {
    	instance = this;
    }

    /**
     * The level arguments below index this table, so they run from 0 to 4; for example, 2 gives 50.
     * This must run before a volume is set on a loaded sound, or volumeLevels is still null.
     */
    public final static void initVolumes(){	
    	volumeLevels = new int[] { 0, 20,50,70,100} ;
    }

    public final static void setAllVolumes(int level) {
    	for(int i=0; i<4; i++) {
    		if( sounds[i] != null ) {
    			new StringBuffer().append("VOLUME ").append(volumeLevels[level]).append(" change for snd ").append(i).toString();
			    sounds[i].filterVolume(volumeLevels[level]);
    		}
    	}    	
    }

    public final static void setVolume(int soundId, int level) {
		if( sounds[soundId] != null ) {
			new StringBuffer().append("VOLUME for snd ").append(soundId).append(" changed to ").append(volumeLevels[level]).toString();
			sounds[soundId].filterVolume(volumeLevels[level]);
		}
    }

    
    public final static void loadSounds() {
    	for(int i=0; i<4; i++) {
    		
    		// Sounds 0 to 3 come from resource group 2. playSound indexes this array directly by
    		// id.
    		sounds[i] = new MidiVolumeFilter(Resources.load((byte)2,i));
    	}
    }



    public final static   void playBeep() {
        try {
            Manager.playTone(50, 50, 20);  // note, duration in ms, volume
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /** Plays MIDI sound soundId, repeated 'loops' times when loops is not 0; a negative id stops playback. */
    public final static synchronized void playSound(int soundId, int loops) {
    	if (volumeLevel == 0){ // muted: only remember the request
    		if (soundId != 3)
    		{
        		lastRequest = soundId;
        		lastLoop = loops;
    		}

    		return;
    	}

    	// A negative id is remembered as the last request before playback stops.
    	if (soundId < 0) {
    		lastRequest = soundId;
    		lastLoop = loops;
    		stopSound();
    		return;
    	}

    	if (soundId == lastRequest && player != null && player.getState() ==  Player.STARTED) // the requested sound is the same, and is already playing
    		return;
    	
    	try {
    		// stopSound resets playingId and loopCount, so it must run before they are set for the
    		// new sound.
    		stopSound();
    		playingId = soundId;
    		loopCount = loops;
	        // An id above 3, or one not yet loaded, fails here inside the try. The old sound is
	        // already stopped, and the error is only printed.
	        player = Manager.createPlayer(sounds[soundId].openStream(), "audio/midi");

		    player.realize();
	    	player.prefetch();
	    	player.addPlayerListener(instance);
	        
    		// With 0 the player keeps its default loop count. MMAPI treats -1 as looping until
    		// stopped.
    		if( loops != 0 ) {
				player.setLoopCount( loops );
    		}
    		// While a resume is pending, the player is left realized and prefetched but not
    		// started.
    		if (!Ui.pendingResume) player.start();

    		// Because sound 3 is never stored in lastRequest, the already-playing check does not
    		// skip a repeated request for it, and it restarts.
    		if (soundId != 3) // sound 3 is not remembered as the last request
    		{
        		lastRequest = soundId;
        		lastLoop = loops;
    		}   		
    	}  catch ( Exception error ) {
			new StringBuffer().append("playSound . ").append(error.toString()).toString();
			error.printStackTrace();
    	}
    }

    public final static synchronized void stopSound() {
    	try {
	        if (player != null) {
				if( player.getState() == Player.STARTED )
	        		player.stop();

				player.deallocate();
				player.close();
	            player = null;
	        }
    	} catch ( Exception error ) {
			new StringBuffer().append("stopSound . ").append(error.toString()).toString();
			error.printStackTrace();
    	}
		// These run even when stopping the player throws, so afterwards nothing is recorded as
		// playing.
		loopCount = 0;
		playingId = -1;
    }

	public final void playerUpdate(Player player, String event, Object eventData) {
	}
}
