package com.nokia.mid.ui;

/**
 * Stand-in for the handset vendor's device control API, which no registry serves. A desktop has
 * no backlight or vibrator to drive, so the calls do nothing.
 */
public class DeviceControl {
    /**
     * Empty here, unlike the real DeviceControl, which sets that light's level.
     */
    public static void setLights(int num, int level) {
    }
}
