package BUBA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emulator.Emulator;
import emulator.Launcher;

/**
 * The rules play rests on, on level 0 of world 1 opened from the launcher: a shot pops the cells of
 * its colour linked to it, the cells it cuts off fall and score, and the demo's clock stops play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest
{
	static Emulator emu;
	static Class<?> game;
	static Class<?> level;

	@BeforeClass
	public static void play()
	{
		PlayTest.openDemo();
		emu = PlayTest.emu;
		game = PlayTest.game;
		level = emu.type("BUBA.Level");
		PlayTest.toPlay();
	}

	/**
	 * The board is recoloured while paused: the top row colour 2, the next colour 1, and in the rows
	 * below the cells over the shooter colour 1, the others 3. A shot of colour 1 straight up pops
	 * all colour-1 cells (they link up to the second row), so the lower rows lose their hold and
	 * fall, 200 points each.
	 */
	@Test
	public void a_shotPopsItsColourCutCellsFallAndScore()
	{
		emu.key(-6);
		StartTest.waitTop(21);
		Object[] cells = (Object[]) Emulator.get(level, "cells");
		int count = (Integer) Emulator.get(level, "cellCount");
		TreeSet<Integer> rows = new TreeSet<Integer>();
		for (int i = 0; i < count; i++) {
			// The shift keeps the whole part of a 16.16 position. For example, 5242880 >> 16 = 80.
			rows.add((Integer) Emulator.get(cells[i], "posY") >> 16);
		}
		assertTrue(rows.toString(), rows.size() >= 3);
		// A TreeSet sorts ascending, so y[0] is the top row and y[1] the row below it.
		Integer[] y = rows.toArray(new Integer[0]);
		int matching = 0;
		int cut = 0;
		for (int i = 0; i < count; i++) {
			int cy = (Integer) Emulator.get(cells[i], "posY") >> 16;
			int cx = (Integer) Emulator.get(cells[i], "posX") >> 16;
			int type = 3;
			if (cy == y[0]) {
				type = 2;
			} else if (cy == y[1] || Math.abs(cx - 120) < 19) {
				type = 1;
				matching++;
			} else {
				cut++;
			}
			Emulator.set(cells[i], "type", type);
		}
		Emulator.set(level, "boardChanged", true);
		Emulator.set(game, "aimAngle", 0);
		Emulator.set(game, "aimColor", 1);
		Emulator.set(game, "newAimColor", 1);
		int score = PlayTest.get("levelScore");
		StartTest.back(9);
		PlayTest.fire();
		Emulator.waitFor("the shot lands", Launcher.WAIT, new Emulator.Condition() {
			public boolean holds() { return (Integer) Emulator.get(level, "shotCount") == 1; }
		});
		// One more than the matching cells: the shot itself pops too.
		assertEquals("popped: the shot and its colour", matching + 1, Emulator.get(level, "hitCount"));
		assertEquals("cut off and falling", cut, Emulator.get(level, "dropCount"));
		// Each falling cell scores 200. For example, 6 cut cells add 1200.
		assertEquals(score + 200 * cut, PlayTest.get("levelScore"));
		int falling = 0;
		for (int i = 0; i < (Integer) Emulator.get(level, "cellCount"); i++) {
			Object c = cells[i];
			// Only colour-3 cells were cut off, so those with this flag bit must number exactly
			// cut.
			if (((Integer) Emulator.get(c, "flags") & 0x100000) != 0 && (Integer) Emulator.get(c, "type") == 3) {
				falling++;
			}
		}
		assertEquals(cut, falling);
	}

	/**
	 * The demo's clock: one of its 90 seconds goes with each second of play, and at 0 play stops.
	 * Clearing the balls, as a level's end does, bursts the aim and preview bubbles where they stand.
	 */
	@Test
	public void b_countdownEndsTheDemo()
	{
		emu.key(-6);
		StartTest.waitTop(21);
		// aim bubble, then preview bubble: their bursts are the last two units made
		Object[] balls = { Emulator.get(game, "aimBubble"), Emulator.get(game, "nextBubble") };
		Emulator.call(game, "clearBalls");
		Object[] units = (Object[]) Emulator.get(game, "activeTasks");
		for (int i = 0; i < 2; i++) {
			// The two bursts are the last two active units, aim bubble first, then preview bubble.
			Object burst = units[PlayTest.get("activeCount") - 2 + i];
			assertEquals(Emulator.get(level, "popSprite"), Emulator.get(burst, "sprite"));
			assertEquals(Emulator.get(balls[i], "posX"), Emulator.get(burst, "posX"));
			// A burst sits 26 above its ball. For example, a ball at y 300 gives a burst at 274.
			assertEquals((Short) Emulator.get(balls[i], "posY") - 26, (int) (Short) Emulator.get(burst, "posY"));
		}
		// 13 clock ticks make one second. For example, a clock of 390 is 30 seconds, which leaves
		// 60 on the countdown.
		int seconds = PlayTest.get("bestScore2") / 13;
		assertTrue(seconds > 0);
		assertEquals(90 - seconds, PlayTest.get("exitCountdown"));
		// Leaves one second, so the countdown runs out soon after play resumes.
		Emulator.set(game, "exitCountdown", 1);
		StartTest.back(9);
		Launcher.waitState(emu, 4);
		// The countdown stops at -1, not 0.
		assertEquals(-1, PlayTest.get("exitCountdown"));
		assertEquals(null, Emulator.get(game, "gameThread"));
		// the level had not ended
		assertEquals(Boolean.FALSE, Emulator.get(game, "paused2"));
	}
}
