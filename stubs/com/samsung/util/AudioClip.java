package com.samsung.util;

/**
 * Stand-in for the phone maker's sound device API, which no registry serves. It plays nothing:
 * play() writes one line naming the clip it was told to play, so a run shows which sounds the
 * game asked for.
 */
public class AudioClip {
	private final String name;

	public AudioClip(int type, String name) {
		this.name = name;
	}

	public void play(int loop, int volume) {
		System.out.println("AudioClip.play " + name);
	}
}
