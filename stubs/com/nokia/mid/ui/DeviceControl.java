/* Stand-in for the Nokia UI API's backlight control (a device with no backlight here). */
package com.nokia.mid.ui;

public class DeviceControl
{
  /**
   * Does nothing in this stub, unlike the Nokia UI API, which sets the light's level.
   */
  public static void setLights(int num, int level)
  {
  }
}
