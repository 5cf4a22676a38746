package BUBA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class GameCanvas extends Canvas implements Runnable, DataListener{

	public static GameScreen engine;
    public static Thread gameThread;
    public static Graphics graphics;
    public static int frameCount;
    public static int levelIndex;

    public static int[] flags;
    public static byte[][][] levelMap, mapData;
    public static byte[] dataBuffer;
    public static int[] chunkOffsets;
    public static Sprite[] sprites = new Sprite[3];

    public static int frameCount2;
    public static int keyMaskPrev;
    public static int keysHeld;
    public static int keysPressed;
    public static int timer;
    static int[] queueIds = new int[50];
    static int[] keyBuffer2 = new int[queueIds.length];
    public static int animFrame;
    public static int drawPhase;
    public static int flashTicks;
    public static AnimTask bgFrame;
    public static AnimTask activeBubble;
    public static int indexW;
    public static int elapsedMs;
    public static int ammoCount;
    public static int cameraZ;
    static byte[] keyMap = new byte[21];
    public static short[] textBytes;
    static boolean choiceMade;
    static short[][] bitmapRows = new short[2][16];
    static short[][][] cellFrames = new short[2][16][];
    static Image[] backImages = new Image[2];
    static boolean[] imageLoaded = new boolean[2];
    public static int bitsLeft;
    public static int bitRepeat;
    public static int frameWidth;
    public static Sprite activePanel;
    static int margin = 17;
	
	static int pendingScreen = 0;

		private static void drawScreen(int screen) {
	        if (screen == 2) {
	            // 65536 is the right soft key. 393248 combines the left soft key, fire and digit
	            // 5.
	            if (hasKey(65536)) {
	                SoundServer.stopAll();
	                gameThread = null;
	                return;
	            }
	            // Confirm keys leave this screen unchanged here.
	            if (hasKey(393248)) {
	                return;
	            }
	        } else {
	            switch (screen) {
	            	case 3:
	            		graphics.setClip(0, 0, 240, 320);
	            		graphics.setColor(0xffc02b);
	            		graphics.fillRect(0, 0, 240, 320);
	            		graphics.setColor(0xffe25d);
	            		// The fill and the three nested rectangles are each inset by margin plus
	            		// 0, 1 or 2 pixels, drawing a triple border on a 240x320 screen.
	            		graphics.fillRect(margin, margin, 240 - (margin * 2), 320 - (margin * 2));
	            		graphics.setColor(0xff);
	            		graphics.drawRect(margin, margin, 240 - (margin * 2), 320 - (margin * 2));

	            		graphics.setColor(0xc3e7db);
	            		graphics.drawRect(margin + 1, margin + 1, 240 - ((margin + 1) * 2), 320 - ((margin + 1) * 2));
	            		graphics.setColor(0xff);
	            		graphics.drawRect(margin + 2, margin + 2, 240 - ((margin + 2) * 2), 320 - ((margin + 2) * 2));
	            		sprites[0].alignFlag = 0;
	            		sprites[0].drawText(graphics, getText(256), 120, 140, 3);
	            		sprites[0].alignFlag = 5;
	            		sprites[0].drawText(graphics, getText(257), 120, 160, 3);
	            		sprites[0].alignFlag = 0;
	            		sprites[0].drawText(graphics, getText(258), 120, 180, 3);

	            		// The panel image is loaded on first use and kept afterwards.
	            		if (activePanel == null) {
	            			activePanel = loadImageNoCache(149);
	            		}
	            		activePanel.drawFrame(graphics, 0, -18, 118);
	            		
	            		drawLives(graphics, 260, 259);
	            		break;
	            		
	            	case 0:
	            		try {
	            			initScreen();
	            		} catch (Exception e) {
	            		}
	            		break;
	            }
	        }
		}

	    private static void drawOverlay(int screen) {
	        if (screen == 2) {
	            if (hasKey(65536)) {
	            	handleSoftKey(pendingScreen);
	                return;
	            }
	            if (hasKey(393248)) {
	            	SoundServer.stopAll();
	                gameThread = null;
	                return;
	            }
	        } 
	        else {
	        	if (screen == 3) {
	        		drawButton(graphics, 10, 40, 220, 240, 20, 80, 0x66bbff, 0);
	        	}
	        }
		}

  protected final void keyPressed(int key) {
    int bit = keyToMask(key);
    keysPressed |= bit;
    keysHeld |= bit;
  }

  protected final void keyReleased(int key) {
    int bit = keyToMask(key);
    // Releases are recorded in timer separately from keysHeld, so a press and release that both
    // fall between two frames are still seen.
    timer |= bit;
    keysHeld &= ~bit;
  }

		private static boolean isKeyHeld(int keyMask) {
			return (keyMaskPrev & keyMask) != 0;
		}

		private static boolean anyKeyDown() {
		return frameCount2 != 0;
		}

		private static boolean hasKey(int keyMask) {
		return  (frameCount2 & keyMask) != 0;
		}

		private static void clearKeys() {
		frameCount2 = keyMaskPrev = keysHeld = keysPressed = timer = 0;
		}

		private static int keyToMask(int key) {
		// Digit keys '0' to '9' map to bits 0 to 9. Arrows, fire, '*', '#' and the two soft keys
		// get the higher bits tested by hasKey().
		if (key >= 48 && key <= 57) {
		return 1 << key - 48;
		}
		if (key == (-1)) {
		return 1024;
		}
		if (key == (-3)) {
		return 2048;
		}
		if (key == (-2)) {
		return 4096;
		}
		if (key == (-4)) {
		return 8192;
		}
		if (key == (-5)) {
		return 262144;
		}

				if (key == '*') {
					return 32768;
				}
					if (key == '#') {
					return 16384;
					}

					// Soft key codes differ between handsets, so both signs are accepted.
					if (key==-6 || key==6){
					return 131072;
					}
					if (key==-7||key==7){
					return 65536;
					}

		return 0;
		}

		/* Sensor API */
		public static boolean lightsEnabled = true;
	    private SensorConnection sensor;
	    // size in bytes of the resource last opened by openResourceStream()
	    public static int bufferSize;

	public static int accelX = 0;
	public static int accelY = 0;

	public int currentKey = 0;

	public int nextKey = 0;

	private void initSensor() {
	    // The Sensor API is only available when this property is set.
	    String version = System.getProperty("microedition.sensor.version");
	    // Without the Sensor API the game runs on keys only and dataReceived() is never called.
	    if (version == null) {
	      return;
	    }

	    try {

	      // Find the acceleration sensors
	      SensorInfo[] sensorInfo =
	          SensorManager.findSensors("acceleration", SensorInfo.CONTEXT_TYPE_USER);
	      for (int i = 0; i < sensorInfo.length; ++i) {
	        SensorInfo aSensor = sensorInfo[i];

	        sensorUrl = aSensor.getUrl();

	        aSensor.getPropertyNames();

	        ChannelInfo[] channelInfo = aSensor.getChannelInfos();
	        for (int j = 0; j < channelInfo.length; ++j) {
	          ChannelInfo aChannelInfo = channelInfo[j];

	          // Store the channel name. This is used by dataReceived().
	          channelNames[j] = aChannelInfo.getName();

	          channelInfo[j].getDataType();
	        }
	      }

	      // Connect to the sensor
	      sensor = (SensorConnection)Connector.open(sensorUrl);

	      // Add this instance as a DataListener.
	      sensor.setDataListener(this, 1);
	    } catch (IOException e) {
	      e.printStackTrace();
	    }

	  }

	/*
	 * DataListener Interface methods
	 */

	public static int swipeThreshold = 20;
	public static int tiltRight = 10;
	public static int tiltLeft=-10;
	public static int tiltStrongRight = 30;
	public static int tiltStrongLeft=-30;
	public static boolean canAct = true;
    static int[] sampleRing = new int[20];
    static int ringSum = 0;
    static int average = 0;
    static int ringIndex = 0;
    static int oldSample = 0;
    static int sampleCount = 0;
	private String sensorUrl;
	private String[] channelNames = new String[3];
	
    static int cooldown = 0;


	    public final void dataReceived(SensorConnection sensor,
	                             Data[] data,
	                             boolean isDataLost)
	    {
         if(lightsEnabled){

	      System.currentTimeMillis();

	      try  {

	        // Loop through the data array
	        for (int i = 0; i < data.length; ++i) {

	          if (data[i].getChannelInfo().getName().compareTo(channelNames[0]) == 0) {
	        	  // Raw readings are divided by 10 before being compared with the tilt and swipe
	        	  // thresholds.
	        	  accelX = (int)(data[i].getIntValues()[0])/10;
	          }
	          else if (data[i].getChannelInfo().getName().compareTo(channelNames[1]) == 0) {
	        	  accelY = (int)(data[i].getIntValues()[0])/10;
	          }
	        }

	        pushSample(accelY);
	      }
	      catch (Exception e) {
	        e.toString();
	      }

	          // Tilt control only acts when the current level's flag value, with its top bit
	          // ignored, equals 9.
	          if ((flags[levelIndex] & 0x7fffffff) == 9){
	        	  if(cooldown>0){
	        		  cooldown--;
	        	  }
	        	  // A strong tilt repeats the key on every sample. A light tilt fires once, then
	        	  // waits until cooldown, decremented on each sample, returns to zero.
	        	  if(accelX>=tiltStrongRight) { 	        		  
	        		  nextKey = '4';
	        		  cooldown = 0;
	        		 }
	        	  else if(accelX<=tiltStrongLeft){
	        		  nextKey = '6';
	        		  cooldown = 0;
	        	  }
	        	  else if (accelX>=tiltRight && cooldown == 0) {
	        		  nextKey = '4';
	        		  cooldown = 1;
	        	  }
	        	  
	        	  else if(accelX<=tiltLeft && cooldown==0){
	        		  nextKey = '6';
	        		  cooldown = 1;
	        	  }
	        	  // Detect a swipe against the running average
	        	 else  if(accelY <= average - swipeThreshold) {
	        		
	        		  if(canAct){
	        			  nextKey ='5';  
	        		  }else{	nextKey = -1;		        	 
	        		  }
	        		  canAct=false;
	        	  }
	        		  else{
        			  canAct=true;
	        		  nextKey = -1;}

	          	// Releasing the previous synthetic key before pressing the new one keeps keysHeld
	          	// from holding two tilt directions at once.
	          	if(nextKey!=currentKey){	
	        		 keyReleased(currentKey);
	        	 }
	        	currentKey = nextKey;

	        	// A -1 means no action, and keyReleased(0) releases nothing because keyToMask(0)
	        	// is 0.
	        	if(nextKey==-1) keyReleased(0);
	        	else{
	        		keyPressed(nextKey);
	        	}
	          }
	    }
	    }

  // Keeps a running average of the last 20 samples
  private static void pushSample(final int thisValue) {
    oldSample = sampleRing[ringIndex];
    sampleRing[ringIndex] = thisValue;

    ringSum += thisValue;
    ringSum -= oldSample;

    ringIndex++;
    ringIndex %= sampleRing.length;

    // The divisor is fixed at 20, so the average stays low until the ring has filled with real
    // samples.
    average = ringSum / 20;
    sampleCount++;
  }

    private static DataInputStream openFile(String name) {
        return new DataInputStream("".getClass()
                .getResourceAsStream(GameScreen.resolvePath(new StringBuffer().append("/").append(name).toString())));
    }

    // Reads the resource index: for each resource its data file and its position in that file
    private static void loadIndex() {
        try {
            DataInputStream stream;
            // Index format: a byte with the number of data files, an int with the resource count,
            // then one int per resource. On any read failure the method returns quietly and the
            // tables stay as far as they were filled.
            mapData = new byte[(stream = openFile("info.bar")).readUnsignedByte()][][];
            dataBuffer = new byte[stream.readInt()];
            chunkOffsets = new int[dataBuffer.length];
            for (int i = 0; i < dataBuffer.length; i++) {
                int entry = stream.readInt();
                // The top byte, masked to 7 bits, is the data file number and the low 24 bits are
                // the entry's position in that file. For example 0x03000005 means file 3, entry 5.
                dataBuffer[i] = (byte) (entry >> 24 & 0x7f);
                chunkOffsets[i] = entry & 0xffffff;
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static DataInputStream openDataFile(int file) {
        // Zero-pads the number to three digits by keeping the last three characters, so 7 becomes
        // "007" and file 12 opens "data012.bar".
        String padded = new StringBuffer().append("00").append(file).toString();
        String number = padded.substring(padded.length() - 3, padded.length());
        return openFile(new StringBuffer().append("data").append(number).append(".bar").toString());
    }

    private static DataInputStream openResource(int id) {
        return new DataInputStream(new ByteArrayInputStream(loadResourceBytes(id)));
    }

    public static byte[] loadResourceBytes(int id) {
        byte file = dataBuffer[id];
        int entry = chunkOffsets[id];
        byte[] bytes = null;
        // A file not yet cached by loadDataFile() is read from disk each time. Each entry is an
        // int length followed by that many bytes, so earlier entries are skipped by their lengths.
        if (mapData[file] == null) {
            DataInputStream stream = openDataFile(file);
            try {
                // Skips the entry count at the head of the data file.
                stream.readInt();
                // skip the entries stored before this one
                while (--entry >= 0) {
                    stream.skip(stream.readInt());
                }
                bytes = new byte[stream.readInt()];
                stream.readFully(bytes);
                stream.close();
            } catch (Exception e) {}
        } else {
            bytes = mapData[file][entry];
        }
        return bytes;
    }

    private static InputStream openResourceStream(int id) {
        byte file = dataBuffer[id];
        int entry = chunkOffsets[id];
        int length = 0;
        InputStream resourceAsStream;
        if (mapData[file] == null) {
            String padded = new StringBuffer().append("00").append(file).toString();
            String number = padded.substring(padded.length() - 3, padded.length());
            resourceAsStream = "".getClass()
                    .getResourceAsStream(GameScreen.resolvePath(new StringBuffer().append("/data").append(number).append(".bar").toString()));
            try {
                // The same walk as in loadResourceBytes(), with the big-endian ints assembled by
                // hand because this is a plain InputStream. The stream is left open, positioned at
                // the entry's first data byte, for the caller to read bufferSize bytes.
                resourceAsStream.skip(4L);
                // skip the entries stored before this one
                while (--entry >= 0) {
                    resourceAsStream.skip((resourceAsStream.read() << 24) + (resourceAsStream.read() << 16)
                            + (resourceAsStream.read() << 8) + (resourceAsStream.read() << 0));
                }
                length = (resourceAsStream.read() << 24) + (resourceAsStream.read() << 16) + (resourceAsStream.read() << 8)
                        + (resourceAsStream.read() << 0);
            } catch (Exception e) {}
        } else {
            resourceAsStream = new ByteArrayInputStream(mapData[file][entry]);
            length = mapData[file][entry].length;
        }
        bufferSize = length;
        return resourceAsStream;
    }

    private static void loadDataFile(int file) {
        if (mapData[file] == null) {
            DataInputStream stream = openDataFile(file);
            try {
                // Caches every entry of the file, so later lookups index mapData instead of
                // rereading. On failure mapData[file] may hold a partly filled array.
                mapData[file] = new byte[stream.readInt()][];
                for (int i = 0; i < mapData[file].length; i++) {
                    mapData[file][i] = new byte[stream.readInt()];
                    stream.readFully(mapData[file][i]);
                }
                stream.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void loadTexts(int file) {
        levelMap = (byte[][][]) null;
        loadDataFile(file);
        // find the first resource stored in this data file
        int first;
        // Resources of one file are taken to be numbered consecutively from the first index mapped
        // to it. Group g of the file is resource first + g.
        for (first = 0; first < dataBuffer.length && dataBuffer[first] != file; first++) {}
        levelMap = new byte[mapData[file].length][][];
        for (int group = 0; group < mapData[file].length; group++) {
            loadTextGroup(group, first);
        }
        // The cached raw bytes are dropped once every group is decoded into levelMap.
        releaseDataFile(file);
    }

    private static void releaseDataFile(int file) {
        mapData[file] = (byte[][]) null;
    }

    // high byte selects the text group, low byte the text in it
    private static byte[] getText(int id) {
        // For example, id 257 (0x101) is text 1 of group 1.
        return levelMap[id >> 8][id & 0xff];
    }

    private static byte[][] loadTextGroup(int group, int first) {
        if (levelMap[group] == null) {
            try {
                DataInputStream stream;
                // Group layout: an unsigned byte with the text count, then each text as a length
                // byte and its bytes. A length byte of 255 means the real length follows as an
                // unsigned short, for texts of 255 bytes or more.
                byte[][] texts = new byte[(stream = openResource(group + first)).readUnsignedByte()][];
                for (int i = 0; i < texts.length; i++) {
                    int length;
                    if ((length = stream.readUnsignedByte()) == 255) {
                        length = stream.readUnsignedShort();
                    }
                    texts[i] = new byte[length];
                    stream.readFully(texts[i]);
                }
                levelMap[group] = texts;
                stream.close();
            } catch (Exception e) {}
        }
        return levelMap[group];
    }
	     
}
