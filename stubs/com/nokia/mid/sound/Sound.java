/*
 * play and stop only print a line, where Nokia's class plays or stops the tune.
 */
package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's sound device (com.nokia.mid.sound.Sound), which no package
 * serves off the phone. It plays nothing: it keeps the tune and reports play and stop on
 * standard output, so a run shows when the game starts and stops its music.
 */
public class Sound {

	private final byte[] data;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	/** loops 0 repeats until stop is called. */
	public void play(int loops) {
		System.out.println("Sound: play " + data.length + " bytes, loops " + loops);
	}

	public void stop() {
		System.out.println("Sound: stop");
	}
}
