/*
 * Stand-in for the JSR-256 Sensor API (a device API that no registry serves). It offers one
 * accelerometer, found only when the system property "microedition.sensor.version" is set. Its URL
 * opens through MicroEmulator's own Connector registry. It measures nothing: the samples given to
 * feed(x, y, z) are handed to the listener set on the open connection.
 */
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class SensorManager
{
  static final String URL = "sensor:acceleration;contextType=user";
  static final String[] CHANNELS = { "axis_x", "axis_y", "axis_z" };
  static final Accelerometer accelerometer = new Accelerometer();

  static
  {
    ImplFactory.registerGCF("sensor", new ConnectorAdapter() {
      public Connection open(String name, int mode, boolean timeouts) throws IOException
      {
        if (!name.startsWith(URL)) {
          throw new IOException("No sensor at " + name);
        }
        accelerometer.open = true;
        return accelerometer;
      }
    });
  }

  public static SensorInfo[] findSensors(String quantity, String contextType)
  {
    if (System.getProperty("microedition.sensor.version") == null || !"acceleration".equals(quantity)
        || (contextType != null && !SensorInfo.CONTEXT_TYPE_USER.equals(contextType))) {
      return new SensorInfo[0];
    }
    return new SensorInfo[] { accelerometer };
  }

  /** Hands one sample, one value a channel, to the listener of the open connection. */
  public static void feed(int x, int y, int z)
  {
    int[] values = { x, y, z };
    Data[] data = new Data[values.length];
    for (int i = 0; i < data.length; i++) {
      data[i] = new Sample(accelerometer.channels[i], values[i]);
    }
    DataListener listener = accelerometer.open ? accelerometer.listener : null;
    if (listener != null) {
      listener.dataReceived(accelerometer, data, false);
    }
  }

  static class Accelerometer implements SensorInfo, SensorConnection
  {
    final ChannelInfo[] channels = new ChannelInfo[CHANNELS.length];
    DataListener listener;
    boolean open;

    Accelerometer()
    {
      for (int i = 0; i < channels.length; i++) {
        final String name = CHANNELS[i];
        channels[i] = new ChannelInfo() {
          public int getDataType() { return 2; } // TYPE_INT
          public String getName() { return name; }
        };
      }
    }

    public String getUrl() { return URL; }

    public String[] getPropertyNames() { return new String[0]; }

    public ChannelInfo[] getChannelInfos() { return channels; }

    /**
     * bufferSize is ignored here, so each feed call delivers one value per channel, where JSR-256
     * buffers that many values before calling the listener.
     */
    public void setDataListener(DataListener listener, int bufferSize) { this.listener = listener; }

    public void close()
    {
      open = false;
      listener = null;
    }
  }

  static class Sample implements Data
  {
    final ChannelInfo channel;
    final int value;

    Sample(ChannelInfo channel, int value)
    {
      this.channel = channel;
      this.value = value;
    }

    public ChannelInfo getChannelInfo() { return channel; }

    public int[] getIntValues() { return new int[] { value }; }
  }
}
