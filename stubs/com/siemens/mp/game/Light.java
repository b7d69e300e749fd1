package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's display light (com.siemens.mp.game.Light): a device, so there
 * is no light to switch here.
 */
public class Light
{
	public static void setLightOn()
	{
	}
}
