/*
 * Caches up to four media players in static slots, each tagged with the resource it plays.
 * createPlayer reads resource bytes from GameCanvas, picks a MIME type from the first byte and
 * fills the slots round-robin. startPlayer reuses a slot already holding the requested resource,
 * clears slots whose players are closed, and starts the chosen player. The constructor must run
 * before any other call, since it allocates the slot arrays, and nothing plays until enabled is
 * set. isSoundPlaying judges completion from elapsed time, not from player state.
 */
package BUBA;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundServer implements PlayerListener
{
  public static int ordinalBase = 0;
  public static int ordinalNext = ordinalBase + 1;
  
  public static int ordinalLast = ordinalNext + 1;
  
  public static Player[] players;
  public static short[] resourceIds;
  public static byte[] typeIndexes;
  public static byte[] loopFlags;
  /**
   * Slot the next loaded player overwrites, so a fifth distinct sound replaces the first one
   * loaded.
   */
  public static byte nextSlot;
  public static byte[] headerBytes = { 77, 82, 35, 73 };
  public static String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mp3" };
  public static boolean enabled = false;
  /**
   * Slot of the most recently started player; -1 until a start succeeds.
   */
  static int activeIndex = -1;
  public static int pendingDelay = 0;
  /**
   * Time of the last successful start, used by startPlayer to drop requests that arrive within 5
   * ms.
   */
  public static long lastStartTime;
  public static boolean playing = false;
  public static long startTime = 0L;
  public static long nowTime = 0L;
  
  public static int lastResource = -1;
  
  /**
   * Marks every slot free without closing its player; a player still referenced is closed later,
   * when createPlayer reuses that slot.
   */
  public static void resetSlots() {
    for (int i = 0; i < 4; i++)
    {
      resourceIds[i] = -1;
      typeIndexes[i] = -1;
    }
    nextSlot = 0;
  }
  

  private static int loadSound(int chunkIndex)
  {
    return createPlayer(chunkIndex);
  }
  
  private static int createPlayer(int chunkIndex) {
    byte[] data = GameCanvas.loadResourceBytes(chunkIndex);
    ByteArrayInputStream stream = new ByteArrayInputStream(data);
    
    byte slot = nextSlot;
    
    int typeIndex = -1;
    stream.reset();
    int header = stream.read();
    
    // The first byte of the data selects the MIME type
    for (int j = 0; j < headerBytes.length; j++)
    {
      if (header == headerBytes[j])
      {
        typeIndex = j;
      }
    }
    // When no header byte matches, typeIndex stays -1 and the slot is reported as -1 without
    // touching the tables.
    if (typeIndex != -1)
    {
      // Rewinds to offset 0 so the player receives the complete data, header byte included.
      stream.reset();
      try
      {
        // The player this slot held before is closed, so its media is freed.
        if (players[slot] != null)
          players[slot].close();
        players[slot] = Manager.createPlayer(stream, mimeTypes[typeIndex]);
        
        setPendingDelay(pendingDelay);
        resourceIds[slot] = ((short)chunkIndex);
        typeIndexes[slot] = ((byte)typeIndex);
        // Wraps after the last slot, for example 3 goes back to 0.
        nextSlot += 1;
        if (nextSlot > players.length - 1)
        {
          nextSlot = 0;
        }
      }
      catch (Exception ex)
      {
        System.out.println("Exception is come from load sound..");
        // On failure, nextSlot and the tables keep their old values, and -1 tells startPlayer not
        // to start anything.
        slot = -1;
      }
    }
    else
    {
      System.out.println("Problem in loading sounds....");
      slot = -1;
    }
    return slot;
  }
  
  public static void play(int chunkIndex, int loopCount) { playWithFlags(chunkIndex, loopCount, 1); }
  

  private static void playWithFlags(int chunkIndex, int loopCount, int loopFlag)
  {
    startPlayer(chunkIndex, loopCount, loopFlag);
  }
  
  public static void playResource(int chunkIndex) {
    playIfReady(chunkIndex, 1);
  }
  
  /**
   * Range-checks the index against GameCanvas.resourceFiles before playing; for example, -1 or an
   * index equal to the array length is ignored.
   */
  private static void playIfReady(int chunkIndex, int loopFlag) {
    if ((enabled) && (chunkIndex >= 0) && (chunkIndex < GameCanvas.resourceFiles.length)) {
      playLoop(chunkIndex, loopFlag);
      return;
    }
  }
  


  public static void playOnce(int chunkIndex)
  {
    startPlayer(chunkIndex, 1, 1);
  }
  
  public static void playLoop(int chunkIndex, int loopFlag)
  {
    startPlayer(chunkIndex, 1, loopFlag);
  }
  
  /**
   * Skips the request when the previous start was under 5 ms ago, when sound is off, or while the
   * active player is still started. The active slot is empty when its closed player was cleared
   * and no new one started since.
   */
  private static void startPlayer(int chunkIndex, int loopCount, int loopFlag) {
    if (System.currentTimeMillis() - lastStartTime < 5L)
      return;
    if (!enabled) return;
    if ((activeIndex != -1) && (players[activeIndex] != null) && (isCurrentBusy()))
    {
      return;
    }
    try {
      int slot = -1;
      int prefetchedCount = 1;
      int realizedCount = 1;
      
      // Player states: 0 closed, 200 realized, 300 prefetched, 400 started. A non-closed slot
      // holding this resource is reused, and the last such slot wins; if it is already started,
      // the request ends.
      for (int idx = 0; idx < 4; idx++)
      {
        if (players[idx] != null)
        {
          int state = players[idx].getState();
          
          if ((resourceIds[idx] == chunkIndex) && (state != 0)) {
            slot = idx;
            if (state == 400) {
              return;
            }
          } else
            switch (state)
            {
            // Any closed player is dropped here, including one for the requested resource, so a
            // stopped sound is reloaded rather than reused.
            case 0: 
              players[idx] = null;
              resourceIds[idx] = -1;
              typeIndexes[idx] = -1;
              break;
            case 200: 
              realizedCount++;
              if (realizedCount > 10)
              {
                players[idx].close();
                players[idx] = null;
                resourceIds[idx] = -1;
                typeIndexes[idx] = -1;
              }
              break;
            case 300: 
              prefetchedCount++;
              if (prefetchedCount > 10)
              {
                players[idx].deallocate();
                realizedCount++;
                if (realizedCount > 10)
                {
                  players[idx].close();
                  players[idx] = null;
                  resourceIds[idx] = -1;
                  typeIndexes[idx] = -1;
                }
              }
              break;
            }
        }
      }
      if (slot == -1) {
        // May return -1 when the data has an unknown header or the player cannot be created.
        slot = loadSound(chunkIndex);
      }
      if (slot > -1)
      {
        System.out.println(new StringBuffer("Sound player ").append(slot).append(" start!").append(chunkIndex).toString());
        
        // A loop count of 0 makes setLoopCount throw; the catch below then ends the call without
        // starting anything.
        players[slot].setLoopCount(loopCount);
        
        loopFlags[slot] = ((byte)loopFlag);
        
        players[slot].start();
        playing = true;
        startTime = System.currentTimeMillis();
        lastResource = chunkIndex;
        activeIndex = slot;
        lastStartTime = System.currentTimeMillis();
        setPendingDelay(100);
      }
    } catch (Exception ex) { return;
    }
  }
  
  /**
   * The caller guarantees that activeIndex is a valid slot with a non-null player; returns true
   * only while that player is started (400).
   */
  private static boolean isCurrentBusy() {
    if (!enabled) {
      return false;
    }
    boolean started = players[activeIndex].getState() == 400;
    System.out.println(new StringBuffer("SoundServer.isSoundPlaying ").append(started).toString());
    if (started == true) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns false when sound is off or no start has happened since the last stopSlot. For the
   * resources listed below, it also returns false once nowTime - startTime passes that resource's
   * limit. For example, 236 started at 1000 with nowTime 10500 gives 9500, which is over 9000, so
   * the result is false. Any other resource stays true. nowTime is not assigned in this class, so
   * the result depends on whoever sets it.
   */
  public static boolean isSoundPlaying()
  {
    if (!enabled) {
      return false;
    }
    if (playing == false)
      return false;
    System.out.println(new StringBuffer("isSoundPlaying....last_resource. ").append(lastResource).append("duration . ").append(nowTime - startTime).toString());
    // A sound counts as finished once its expected length has passed
    switch (lastResource)
    {
    case 233: 
      if (nowTime - startTime > 4000L) return false;
      break;
    case 234: 
      if (nowTime - startTime > 4000L) return false;
      break;
    case 235: 
      if (nowTime - startTime > 4000L) return false;
      break;
    case 242: 
      if (nowTime - startTime > 4000L) return false;
      break;
    case 243: 
      if (nowTime - startTime > 4000L) return false;
      break;
    case 244: 
      if (nowTime - startTime > 4000L) return false;
      break;
    case 245: 
      if (nowTime - startTime > 4000L) return false;
      break;
    case 246: 
      if (nowTime - startTime > 4000L) return false;
      break;
    case 247: 
      if (nowTime - startTime > 4000L) return false;
      break;
    case 248: 
      if (nowTime - startTime > 4000L) return false;
      break;
    case 249: 
      if (nowTime - startTime > 4000L) return false;
      break;
    case 250: 
      if (nowTime - startTime > 4000L) return false;
      break;
    case 236: 
      if (nowTime - startTime > 9000L) return false;
      break;
    case 251: 
      if (nowTime - startTime > 8000L) return false;
      break;
    case 232: 
      if (nowTime - startTime > 30000L) { return false;
      }
      break;
    }
    System.out.println("SoundServer.isSoundPlaying TRUEEEEEE ");
    return true;
  }
  





  /**
   * stopSlot catches its own exceptions, so each of the four slots is tried in turn.
   */
  public static void stopAll()
  {
    if (!enabled) {
      return;
    }
    try {
      for (int i = 0; i < 4; i++)
      {
        stopSlot(i);
      }
    } catch (Exception ex) {}
    System.out.println("Alll sounds are stoped.");
  }
  

  /**
   * Only players that are neither unrealized (100) nor closed are stopped, deallocated and closed.
   * The reference and the resourceIds entry stay, so the next startPlayer sees the closed state
   * and clears the slot.
   */
  private static void stopSlot(int slot)
  {
    if (!enabled) {
      return;
    }
    try
    {
      if ((players[slot] != null) && (players[slot].getState() != 100) && (players[slot].getState() != 0))
      {
        players[slot].stop();
        playing = false;
        
        players[slot].deallocate();
        players[slot].close();
      }
    } catch (Exception ex) { return;
    }
  }
  
  private static void setPendingDelay(int delay) {
    pendingDelay = delay;
  }
  
  /**
   * Each construction allocates fresh static arrays, replacing any earlier ones without closing
   * their players.
   */
  public SoundServer()
  {
    players = new Player[4];
    resourceIds = new short[4];
    typeIndexes = new byte[4];
    loopFlags = new byte[4];
    resetSlots();
  }
  
  /**
   * Events are ignored; slot state is tracked by polling getState in startPlayer.
   */
  public final void playerUpdate(Player player, String event, Object eventData)
  {
    
  }
}
