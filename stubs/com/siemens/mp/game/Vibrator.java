package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's vibration motor (com.siemens.mp.game.Vibrator): a device, so
 * nothing moves.
 */
public class Vibrator
{
	public static void startVibrator()
	{
	}

	public static void triggerVibrator(int duration)
	{
	}

	public static void stopVibrator()
	{
	}
}
