/* Stand-in for the JSR-256 Sensor API (no registry serves it): only the members the game calls. */
package javax.microedition.sensor;

public interface SensorInfo
{
  String CONTEXT_TYPE_USER = "user";

  String getUrl();

  String[] getPropertyNames();

  ChannelInfo[] getChannelInfos();
}
