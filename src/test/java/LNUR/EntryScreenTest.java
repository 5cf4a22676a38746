package LNUR;

import org.junit.Test;

/** LNUR from the launcher's play path: it opens, lives through a pause of the MIDlet, ends on a soft key. */
public class EntryScreenTest
{
  @Test
  public void opensPausesAndEndsBackInLauncher() throws Exception
  {
    // Opens demo 3 and ends it with the right soft key (-7).
    ASCR.GameScreenTest.playDemo(3, "LNUR", -7);
  }
}
