// Stand-in for the Nokia UI API's Sound, a device that no registry serves: it keeps the state
// that GameScreen reads (0 while playing, 1 once stopped) and makes no sound.
package com.nokia.mid.sound;

public class Sound {

	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	/** A tone of the given frequency and duration. */
	public Sound(int frequency, long duration) {
	}

	/** A sound from bytes of the given format (1 tone, 5 WAV). */
	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
