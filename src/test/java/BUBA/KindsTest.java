package BUBA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emulator.Emulator;
import emulator.Launcher;

/**
 * The level kinds 1 to 6 (level 0 of worlds 2 to 7, which the demo's map does not open: the test
 * picks the world on the level select). Each loads and shows its intro, takes aim and shots, pauses
 * and goes on, and goes back to the level select from the pause menu; the last is lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KindsTest
{
	static Emulator emu;
	static Class<?> game;
	static Class<?> level;

	@BeforeClass
	public static void toLevelSelect()
	{
		// Reuses the demo PlayTest opened, with its emulator and game class.
		PlayTest.openDemo();
		emu = PlayTest.emu;
		game = PlayTest.game;
		level = emu.type("BUBA.Level");
		// These choices lead from the demo to the level select.
		StartTest.choose(0, 33);
		StartTest.choose(0, 22);
		StartTest.choose(0, 34);
	}

	/**
	 * Kind 1 also: the hero hit again while stunned recovers and goes back to its track; any of
	 * the five groups that breaks up is kept as a blocker.
	 */
	@Test
	public void a_kindsLoadPlayPauseAndGoBack()
	{
		// Kind 6 has its own test, as it ends the demo.
		for (int kind = 1; kind <= 5; kind++) {
			play(kind);
			if (kind == 1) {
				// The second hit lands while the hero is stunned; heroBehavior below 2 means back
				// on its track.
				Emulator.call(game, "applyDamage", 1);
				Emulator.call(game, "applyDamage", 1);
				Emulator.waitFor("the hero back on its track", Launcher.WAIT, new Emulator.Condition() {
					public boolean holds() { return PlayTest.get("heroBehavior") < 2; }
				});
				Object group = ((Object[]) Emulator.get(game, "enemyGroups"))[4];
				// Group 4 is made active so that releasing it breaks it up; its animTask must then
				// be blocker 4.
				Emulator.set(group, "active", true);
				Emulator.call(game, "releaseGroup", 4, false);
				assertEquals(Emulator.get(group, "animTask"), ((Object[]) Emulator.get(game, "blockers"))[4]);
			}
			// the pause menu's "level select" row (choice 7), its question answered "yes"
			PlayTest.pauseMenuYes(7, 34);
		}
	}

	/**
	 * Kind 6 with its budget spent (each wave cell that gets through costs budgetCost of it): the
	 * level is lost, the result 1 stored, and the launcher comes back in state 4.
	 */
	@Test
	public void b_lastKindLostBackToLauncher()
	{
		play(6);
		// An empty budget loses the level.
		Emulator.set(game, "spawnBudget", 0);
		Launcher.waitState(emu, 4);
		assertEquals(Boolean.FALSE, Emulator.get(game, "levelWon"));
		// The low four bits of cellBits[6] hold the stored result.
		assertEquals(1, (int) (((long[]) Emulator.get(game, "cellBits"))[6] & 15));
		assertEquals(1, PlayTest.get("levelEndStep"));
	}

	static void play(int kind)
	{
		// The world picked on the level select; its level 0 must report this kind.
		Emulator.set(game, "worldIndex", kind);
		List<Integer> seen = PlayTest.startLevel();
		// Every kind must end its start with the same sequence of states.
		assertTrue("kind " + kind + ": " + seen, seen.toString().endsWith("6, 7, 22, 7, 9]"));
		assertEquals(kind, PlayTest.get("levelKind"));
		PlayTest.hold(-3, 400);
		// Holding -3 for 400 ms must raise the aim angle.
		assertTrue("aim", PlayTest.get("aimAngle") > 0);
		PlayTest.fire();
		Emulator.waitFor("kind " + kind + ": a shot", Launcher.WAIT, new Emulator.Condition() {
			public boolean holds() { return Boolean.TRUE.equals(Emulator.get(level, "shotFired")); }
		});
		// -6 opens the pause menu; going back must let the game run on, shown by bestScore2
		// growing.
		emu.key(-6);
		StartTest.waitTop(21);
		int clock = PlayTest.get("bestScore2");
		StartTest.back(9);
		Emulator.sleep(300);
		assertTrue("kind " + kind + " goes on", PlayTest.get("bestScore2") > clock);
	}
}
