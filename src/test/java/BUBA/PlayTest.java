package BUBA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emulator.Emulator;
import emulator.Launcher;

/**
 * BUBA's play path opened from the launcher: world map, level select (a locked level, then level 0
 * of world 1), loader, intro, play (aim, shot, pause), the level's end, and back to the launcher.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	/**
	 * Shared by all tests in this class: each test starts where the previous one left the game, so
	 * the NAME_ASCENDING order matters.
	 */
	static Emulator emu;
	static Class<?> game;
	// cells of the level as loaded
	static int cells;

	@BeforeClass
	public static void openDemo()
	{
		emu = Launcher.toMainMenu("memory");
		Launcher.openDemo(emu, 1, "BUBA");
		game = emu.type("BUBA.GameCanvas");
		// StartTest's helpers read their own static fields, so those fields are pointed at this
		// emulator before any helper runs.
		StartTest.emu = emu;
		StartTest.game = game;
		StartTest.waitTop(2);
		StartTest.choose(0, 10);
	}

	@Test
	public void a_worldMapAndLockedLevel()
	{
		// play: the world map on world 1, its intro the first time, then its level select
		StartTest.choose(0, 33);
		// the map's cursor stays on world 1: the next world opens when world 1 is done
		emu.key(-4);
		Emulator.sleep(200);
		// After a right key the cursor is still on world 1.
		assertEquals(1, get("selectedWorld"));
		StartTest.choose(0, 22);
		assertEquals(0, get("worldIndex"));
		StartTest.choose(0, 34);
		// levels 1-4 are open on the level select but locked in the demo
		assertEquals(5, get("cursorLimit"));
		emu.key(-4);
		StartTest.choose(0, 42);
		assertEquals(1, get("selectedLevel"));
		Emulator.sleep(300);
		assertTrue("the lock in the dialog", lockDrawn());
		StartTest.back(34);
	}

	@Test
	public void b_loadAndIntro()
	{
		emu.key(-3);
		// the loader (6), the intro (7) with its dialog (22), then play (9)
		assertEquals("[34, 6, 7, 22, 7, 9]", startLevel().toString());
		assertEquals(0, get("levelKind"));
		// the board of level 0 of world 1, from table 183
		assertEquals(((short[][]) Emulator.get(game, "levelFiles"))[0][0], get("scrollY"));
		cells = (Integer) Emulator.get(emu.type("BUBA.Level"), "cellCount");
		assertTrue(cells > 0);
	}

	@Test
	public void c_aimAndShoot()
	{
		// bestScore2 rises while play runs, and these tests read it as the level clock.
		int clock = get("bestScore2");
		hold(-3, 600);
		int aim = get("aimAngle");
		assertTrue("aimed left: " + aim, aim > 0);
		hold(-4, 1200);
		assertTrue("aimed right: " + get("aimAngle"), get("aimAngle") < 0);
		Class<?> level = emu.type("BUBA.Level");
		int before = (Integer) Emulator.get(level, "cellCount");
		fire();
		// the shot flies off the right wall and lands on the board
		Emulator.waitFor("the shot lands", Launcher.WAIT, new Emulator.Condition() {
			public boolean holds() { return (Integer) Emulator.get(emu.type("BUBA.Level"), "shotCount") == 1; }
		});
		// A shot can pop cells, so the count may fall. It can only grow by the one bubble that
		// landed.
		assertTrue((Integer) Emulator.get(level, "cellCount") <= before + 1);
		assertTrue("the level clock runs", get("bestScore2") > clock);
	}

	@Test
	public void d_pauseContinueAndRestart() throws Exception
	{
		// a pause of the MIDlet in play comes back on the pause menu
		emu.access().pauseApp();
		Emulator.sleep(300);
		emu.access().startApp();
		StartTest.waitTop(21);
		StartTest.back(9);
		emu.key(-6);
		StartTest.waitTop(21);
		int clock = get("bestScore2");
		Emulator.sleep(1000);
		assertEquals("no play while paused", clock, get("bestScore2"));
		// "continue" is the right soft key
		StartTest.back(9);
		Emulator.sleep(500);
		assertTrue(get("bestScore2") > clock);
		// "restart" (choice 4), answered "yes": the same level again from its intro
		pauseMenuYes(4, 7);
		StartTest.waitTop(9);
		// A restart reloads the same board, so the cell count is back to the one stored in
		// b_loadAndIntro.
		assertEquals(cells, Emulator.get(emu.type("BUBA.Level"), "cellCount"));
		// The clock starts over on restart, so it reads less than before.
		assertTrue(get("bestScore2") < clock);
	}

	/**
	 * While paused every cell is recoloured 1; a shot of colour 1 straight up pops them all (they are
	 * linked), the board is cleared and the level won. The level end stores the result, stops the
	 * game thread, and the launcher comes back in state 4.
	 */
	@Test
	public void e_clearedBoardWinsBackToLauncher()
	{
		emu.key(-6);
		StartTest.waitTop(21);
		Class<?> level = emu.type("BUBA.Level");
		Object[] board = (Object[]) Emulator.get(level, "cells");
		for (int i = 0; i < (Integer) Emulator.get(level, "cellCount"); i++) {
			Emulator.set(board[i], "type", 1);
		}
		// An aim angle of 0 points straight up.
		Emulator.set(game, "aimAngle", 0);
		Emulator.set(game, "aimColor", 1);
		Emulator.set(game, "newAimColor", 1);
		StartTest.back(9);
		fire();
		Launcher.waitState(emu, 4);
		assertEquals(Boolean.TRUE, Emulator.get(game, "paused2"));
		assertEquals(Boolean.TRUE, Emulator.get(game, "levelWon"));
		// the level end stored the result (2, 4 or 8 for a win) and stopped there, ending the thread
		long bits = ((long[]) Emulator.get(game, "cellBits"))[0];
		assertTrue(get("resultTier") >= 2);
		// The low four bits of the first cellBits word hold the stored tier. For example, tier 4
		// gives bits & 15 == 4.
		assertEquals(get("resultTier"), (int) (bits & 15));
		assertEquals(1, get("levelEndStep"));
		assertEquals(null, Emulator.get(game, "gameThread"));
	}

	/** From the main menu into play on level 0 of world 1, through its world and level dialogs. */
	static void toPlay()
	{
		StartTest.choose(0, 33);
		StartTest.choose(0, 22);
		StartTest.choose(0, 34);
		startLevel();
	}

	/**
	 * From the level select: starts the level under the cursor, answers its intro dialog and waits
	 * for play. Returns the screens on top on the way, the level select first.
	 */
	static List<Integer> startLevel()
	{
		final List<Integer> seen = new ArrayList<Integer>();
		seen.add(StartTest.top());
		emu.key(-5);
		Emulator.waitFor("play", Launcher.WAIT, new Emulator.Condition() {
			public boolean holds()
			{
				int top = StartTest.top();
				// Records a screen only when it changes, so a screen that stays on top over
				// several polls is listed once.
				if (seen.get(seen.size() - 1) != top) {
					seen.add(top);
				}
				// The intro dialog is answered only once its entry carries the set-up bit. A key
				// pressed before its first update would not count.
				if (top == 22 && setUp()) {
					emu.key(-5);
				}
				return top == 9;
			}
		});
		return seen;
	}

	/** Pauses, chooses the pause menu's row of that choice and answers its question "yes". */
	static void pauseMenuYes(int choice, int screen)
	{
		emu.key(-6);
		StartTest.waitTop(21);
		short[][] choices = (short[][]) Emulator.get(game, "rowChoices");
		// Gives up after at most 8 moves down, so a choice that is not on the menu ends the loop.
		// The selected row is read again after every key.
		for (int i = 0; i < 8 && choices[0][((int[]) Emulator.get(game, "selectedRows"))[0]] != choice; i++) {
			emu.key(-2);
			Emulator.sleep(100);
		}
		StartTest.choose(0, 26);
		// The question starts on "no", so the cursor is moved to "yes" before the confirm in
		// choose.
		emu.key(-1);
		StartTest.choose(0, screen);
	}

	static int get(String name)
	{
		return (Integer) Emulator.get(game, name);
	}

	/** Fires once the shooter is ready. */
	static void fire()
	{
		waitShooterReady();
		emu.key(-5);
	}

	/** Waits for the shooter's state 0: no reload or swing under way. */
	static void waitShooterReady()
	{
		Emulator.waitFor("shooter ready", Launcher.WAIT, new Emulator.Condition() {
			public boolean holds() { return get("shooterState") == 0; }
		});
	}

	static boolean setUp()
	{
		// A negative entry has its top bit set. This is the set-up mark that StartTest.waitTop
		// waits for.
		return ((int[]) Emulator.get(game, "screenStack"))[get("screenTop")] < 0;
	}

	static void hold(int key, long millis)
	{
		// The key is held through displayAccess instead of key(), so the aim keeps turning for the
		// whole time.
		emu.displayAccess().keyPressed(key);
		Emulator.sleep(millis);
		emu.displayAccess().keyReleased(key);
		Emulator.sleep(200);
	}

	static boolean lockDrawn()
	{
		// the dialog box is 0x66bbff; the lock (12x14) is drawn at 114, 90
		int other = 0;
		for (int y = 90; y < 104; y++) {
			for (int x = 114; x < 126; x++) {
				if ((emu.frame.getRGB(x, y) & 0xffffff) != 0x66bbff) {
					other++;
				}
			}
		}
		// More than 20 of the 168 pixels (12x14) must differ from the box colour, and a pixel left
		// of the lock must still show the box, so the dialog itself is up.
		return other > 20 && (emu.frame.getRGB(110, 95) & 0xffffff) == 0x66bbff;
	}
}
