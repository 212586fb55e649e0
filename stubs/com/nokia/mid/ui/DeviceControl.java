// Stand-in for the Nokia UI API's DeviceControl (no registry serves it): the vibration motor is a
// device, so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

	/**
	 * Does nothing here, while Nokia's startVibra runs the vibrator.
	 */
	public static void startVibra(int frequency, long duration) {
	}
}
