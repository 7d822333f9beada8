package com.nokia.mid.ui;

/**
 * Stand-in for the handset's backlight control (Nokia UI API), which no registry serves.
 * MicroEmulator has no backlight, so the request is accepted and nothing lights. Kept out of the
 * MIDlet suite jar: a phone brings its own.
 */
public class DeviceControl
{
	/**
	 * Empty here; a handset's class sets the light's level.
	 */
	public static void setLights( int num, int level )
	{
	}
}
