/* Stand-in for the JSR-256 Sensor API (no registry serves it): only the members the game calls. */
package javax.microedition.sensor;

public interface DataListener
{
  void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
