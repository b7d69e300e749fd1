package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's melody composer (com.siemens.mp.game.MelodyComposer): keeps
 * the tempo and the notes it is given and hands them on in a Melody.
 */
public class MelodyComposer
{
	private int bpm;
	private int[] notes = new int[0];

	public void setBPM(int bpm)
	{
		this.bpm = bpm;
	}

	/**
	 * Each note is kept as its pair: note, then length.
	 */
	public void appendNote(int note, int length)
	{
		int[] more = new int[notes.length + 2];
		System.arraycopy(notes, 0, more, 0, notes.length);
		more[notes.length] = note;
		more[notes.length + 1] = length;
		notes = more;
	}

	public Melody getMelody()
	{
		return new Melody(bpm, notes);
	}
}
