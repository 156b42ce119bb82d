/*
 * Checks that the header record keeps progress, items, lives and settings across a restart. Each
 * test sets Game's static fields and calls GameUtil.saveFullHeader. It then overwrites those
 * fields in memory, restarts through Harness and reads back what the load put in place. Every test
 * boots with Harness.start and waits for state 30 before it touches Game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The "RMSHeader" record written by saveFullHeader and read back by loadHeader at start-up. */
public class SaveTest {
	@Test
	public void progressAndSettingsComeBackAfterRestart() {
		Harness.start();
		Harness.waitState(30, 40);
		Game.cursorIndex = 4;
		Game.lastSeen = 4;
		Game.bestStars[0] = 3;
		Game.bestStars[2] = 1;
		Game.bestScores[0] = 5200;
		Game.bestScores[2] = 2100;
		Game.bestBonus[1] = 7;
		Game.scrollPos = 123;
		Game.itemCounts[0] = 2;
		Game.itemCounts[14] = 9;
		Game.lives = 3;
		Game.maxLives = 6;
		// One minute back is shorter than a 30-minute refill step, so the load must hand lastTime
		// back unchanged instead of spending it on a life.
		long last = System.currentTimeMillis() - 60000L;
		Game.lastTime = last;
		Game.soundEnabled = false;
		Game.musicEnabled = true;
		GameUtil.saveFullHeader();

		// other values in memory, so only the record can bring the saved ones back
		Game.cursorIndex = 1;
		Game.bestStars = new int[138];
		Game.bestScores = new int[138];
		Game.bestBonus = new int[138];
		Game.scrollPos = 0;
		Game.itemCounts = new int[15];
		Game.lives = 5;
		Game.maxLives = 5;
		Game.lastTime = 0;
		Game.soundEnabled = true;
		Game.musicEnabled = false;
		Harness.restart();
		Harness.waitState(30, 40);

		assertEquals(4, Game.cursorIndex);
		assertEquals(3, Game.bestStars[0]);
		assertEquals(0, Game.bestStars[1]);
		assertEquals(1, Game.bestStars[2]);
		assertEquals(5200, Game.bestScores[0]);
		assertEquals(2100, Game.bestScores[2]);
		assertEquals(7, Game.bestBonus[1]);
		// Index 3 was never set, yet it reads -1 instead of the fresh array's 0, so the arrays are
		// filled by the load rather than kept from memory.
		assertEquals(-1, Game.bestBonus[3]);
		assertEquals(123, Game.scrollPos);
		assertEquals(2, Game.itemCounts[0]);
		assertEquals(9, Game.itemCounts[14]);
		assertEquals(3, Game.lives);
		assertEquals(6, Game.maxLives);
		assertEquals(last, Game.lastTime);
		assertFalse(Game.soundEnabled);
		assertTrue(Game.musicEnabled);
	}

	@Test
	public void livesRefillClockCountsOnAcrossRestart() {
		Harness.start();
		Harness.waitState(30, 40);
		// 61 minutes back with 2 lives: two whole 1800000 ms steps fit, and one minute is left
		// toward the third.
		long last = System.currentTimeMillis() - 61 * 60000L;
		Game.lives = 2;
		Game.lastTime = last;
		GameUtil.saveFullHeader();
		Game.lives = 5;
		Game.lastTime = 0;
		Harness.restart();
		Harness.waitState(30, 40);
		assertEquals(2, Game.lives);

		Harness.tap(120, 230);
		Harness.waitState(18, 40);
		// two 30-minute steps have passed since the saved clock; the third runs on from it
		assertEquals(4, Game.lives);
		assertEquals(last + 2 * 1800000L, Game.lastTime);
	}

	@Test
	public void missingStoreStartsFresh() {
		// These are set before start, so the asserts below show that start replaces each with its
		// starting value: cursorIndex 1, lives 5, scrollPos 5, no stars, sound on.
		Game.cursorIndex = 9;
		Game.lives = 1;
		Game.scrollPos = 999;
		Game.bestStars[0] = 3;
		Game.soundEnabled = false;
		Harness.start();
		Harness.waitState(30, 40);
		assertEquals(1, Game.cursorIndex);
		assertEquals(5, Game.lives);
		assertEquals(5, Game.scrollPos);
		assertEquals(0, Game.bestStars[0]);
		assertTrue(Game.soundEnabled);
		byte[] rec = Game.loadRecord("RMSHeader", "");
		assertNotNull(rec);
		// A start without a record writes one at once: 1363 bytes, with the current app version as
		// the int at offset 0.
		assertEquals(1363, rec.length);
		assertEquals(GameUtil.parseAppVersion(), Game.readInt(rec, 0));
	}

	@Test
	public void recordOfAnotherVersionIsReplaced() throws Exception {
		Harness.start();
		Harness.waitState(30, 40);
		Game.cursorIndex = 4;
		Game.scrollPos = 300;
		GameUtil.saveFullHeader();
		byte[] rec = Game.headerBytes;
		// Offset 0 holds the version, and one above the current one must make the load drop the
		// record, restore the defaults and write a fresh record.
		Game.writeValue(rec, 0, GameUtil.parseAppVersion() + 1);
		Game.saveRecord("RMSHeader", rec);
		Harness.restart();
		Harness.waitState(30, 40);
		assertEquals(1, Game.cursorIndex);
		assertEquals(5, Game.scrollPos);
		assertEquals(GameUtil.parseAppVersion(), Game.readInt(Game.loadRecord("RMSHeader", ""), 0));
	}
}
