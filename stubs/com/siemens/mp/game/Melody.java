package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's melody player (com.siemens.mp.game.Melody): holds the tempo
 * and notes from its MelodyComposer; the speaker is a device, so playing makes no sound.
 */
public class Melody
{
	final int bpm;
	final int[] notes;

	Melody(int bpm, int[] notes)
	{
		this.bpm = bpm;
		this.notes = notes;
	}

	public void play()
	{
	}

	public static void stop()
	{
	}
}
