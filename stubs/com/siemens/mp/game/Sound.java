package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's tone generator (com.siemens.mp.game.Sound): a device, so no
 * sound is made.
 */
public class Sound
{
	public static void playTone(int frequency, int duration)
	{
	}
}
