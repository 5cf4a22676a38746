/*
 * Runs the launcher twice on file-backed record storage so the choice outlives the first MIDlet,
 * reading the stored byte straight from record store "jb". The second run waits for state 0
 * directly, checks languageIndex is 1, then changes the language from the pause menu and expects 0
 * stored.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;

import emulator.Emulator;
import emulator.Launcher;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The language chosen at first start is kept in store "jb", skipped later, changeable in the pause menu. */
public class LanguageTest
{
  static int stored() throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("jb", false);
    try {
      // Takes byte 0 of the first record the enumeration yields, so one record in the store is
      // assumed.
      return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())[0];
    } finally {
      store.closeRecordStore();
    }
  }

  @Test
  public void languageIsStoredAndAskedOnlyOnce() throws Exception
  {
    Emulator emu = Emulator.start("file");
    try {
      RecordStore.deleteRecordStore("jb");
    } catch (Exception e) {
      // no store left from an earlier run
    }
    Launcher.waitState(emu, 14);
    Launcher.keys(emu, -4);
    Launcher.keys(emu, -5);
    Launcher.waitState(emu, 0);
    assertEquals(1, stored());
    emu.access().destroyApp(true);

    emu = Emulator.start("file");
    Launcher.waitState(emu, 0);
    assertEquals(1, Emulator.get(emu.midlet().getClass(), "languageIndex"));
    Launcher.keys(emu, -6);
    Launcher.waitState(emu, 2);
    Launcher.keys(emu, -6, -2, -2, -5);
    Launcher.waitState(emu, 14);
    Launcher.keys(emu, -3, -5);
    Launcher.waitState(emu, 11);
    assertEquals(0, stored());
  }
}
