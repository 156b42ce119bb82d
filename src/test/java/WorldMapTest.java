/*
 * Walks the world map and the level popup by taps and drags. toMap boots a new game with a chosen
 * number of reached levels and enters the map, and openLevel double-taps a cell. Each test then
 * checks which state, popup, dialog or life count follows. Lives refill by one for each 1800000 ms
 * between Game.lastTime and now, up to Game.maxLives. Boosters move between Game.itemCounts and
 * the popup's slots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** World map, level popup with pre-level boosters, lives. */
public class WorldMapTest {
	/** New game with `reached` levels open, on the map. */
	static void toMap(int reached) {
		Harness.start();
		Harness.waitState(30, 40);
		Harness.frames(5);
		// Set after the menu is up and before Play, so the map opens with that many levels
		// reached.
		Game.cursorIndex = reached;
		Harness.tap(120, 230);
		Harness.waitState(18, 20);
		Harness.frames(2);
	}

	/** Taps map cell (x,y) twice; level 1 opens its popup. */
	static void openLevel(int x, int y) {
		Harness.tap(x, y);
		Harness.frames(2);
		Harness.tap(x, y);
		Harness.frames(3);
	}

	static void tapDialogYes() {
		Harness.tap(Game.dialogX + 10, Game.dialogButtonY + 10);
		Harness.frames(2);
	}

	@Test
	public void secondTapOnReachedLevelOpensItsPopup() {
		toMap(1);
		Harness.tap(60, 100);
		Harness.frames(2);
		assertEquals(18, Game.state);
		// The first tap only focuses level index 0; the popup opens on a second tap on the same
		// cell.
		assertEquals(0, Game.focusIndex);
		Harness.tap(60, 100);
		Harness.waitState(31, 5);
		assertEquals(0, Game.currentScreen);
		assertEquals(0, Game.level);
		assertTrue(Game.layerOpen[15]);
		// level 1's tutorial message is tapped away; while it points at Play, the back key leaves
		Harness.tap(120, 230);
		Harness.frames(2);
		Harness.key(-7);
		Harness.waitState(18, 5);
		Harness.key(-7);
		Harness.waitState(30, 5);
	}

	@Test
	public void lockedLevelDoesNotOpen() {
		toMap(1);
		openLevel(140, 100);
		assertEquals(18, Game.state);
		assertEquals(-1, Game.focusIndex);
	}

	@Test
	public void swipePagesAndBonusSlotOpensOnlyWithEnoughStars() {
		toMap(7);
		assertEquals(1, Game.pageMode);
		Harness.drag(200, 200, 40, 200, 4);
		Harness.frames(1);
		assertEquals(2, Game.pageMode);
		Harness.drag(40, 200, 200, 200, 4);
		Harness.frames(1);
		assertEquals(1, Game.pageMode);
		// With 0 bonus points the slot at (200, 300) stays shut; with 10 points it opens level 18.
		assertEquals(0, Game.bonusPoints);
		openLevel(200, 300);
		assertEquals(18, Game.state);
		Game.bonusPoints = 10;
		openLevel(200, 300);
		Harness.waitState(31, 5);
		assertEquals(18, Game.level);
		assertTrue(GameUtil.exceedsFirstCount(Game.level));
	}

	@Test
	public void worldGateStartsItsChallengeAndTheWorldStaysLocked() {
		toMap(21);
		assertEquals(1, Game.currentGroup);
		assertTrue(Game.unlockGateEnabled);
		openLevel(140, 100);
		assertEquals(18, Game.state);
		openLevel(60, 100);
		// the gate's loader runs on a thread of its own; it clears loading when it ends
		long end = System.currentTimeMillis() + 5000;
		while (Game.loading && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertFalse(Game.loading);
		Harness.waitState(31, 50);
		assertTrue(Game.bonusStage);
		assertTrue(Game.unlockGateEnabled);
		// leaving the challenge unplayed, the next world's level still does not open
		Harness.key(-7);
		Harness.waitState(18, 20);
		openLevel(140, 100);
		assertEquals(18, Game.state);
		// cursorIndex is still 21, because the gate challenge left unplayed unlocks nothing.
		assertEquals(21, Game.cursorIndex);
	}

	@Test
	public void playSpendsALifeAndEntersScreenOne() {
		toMap(3);
		openLevel(140, 100);
		assertEquals(31, Game.state);
		assertEquals(5, Game.lives);
		Harness.tap(120, 350);
		// The life is spent on the Play tap itself, before the board screen appears.
		assertEquals(4, Game.lives);
		for (int i = 0; i < 120 && Game.currentScreen == 0; i++) {
			Harness.frames(1);
		}
		assertTrue(Game.currentScreen == 1 || Game.currentScreen == 2);
	}

	@Test
	public void playIsRefusedWithoutLivesAndTheLivesShopIsOffered() {
		toMap(3);
		openLevel(140, 100);
		Game.lives = 0;
		// The clock is set to now, so no refill step can give a life back during the frames below.
		Game.lastTime = System.currentTimeMillis();
		Harness.tap(120, 350);
		Harness.frames(2);
		assertEquals(0, Game.lives);
		assertEquals(0, Game.currentScreen);
		assertTrue(Game.popupVisible);
		assertEquals(5, Game.activeDialog);
		tapDialogYes();
		Harness.waitState(22, 5);
		Harness.frames(2);
		// the shop opens on its lives tab
		assertEquals(2, TileScreen.currentRow);
	}

	@Test
	public void aLifeComesBackAfterThirtyMinutes() {
		toMap(1);
		Game.lives = 3;
		// 30 minutes and 5 seconds back, one step fits: lives go from 3 to 4, and lastTime moves
		// by exactly 1800000, keeping the 5 seconds toward the next life.
		Game.lastTime = System.currentTimeMillis() - 1800000L - 5000L;
		long before = Game.lastTime;
		Harness.frames(1);
		assertEquals(4, Game.lives);
		assertEquals(before + 1800000L, Game.lastTime);
		Harness.frames(1);
		assertEquals(4, Game.lives);
		// Five more steps back would raise 4 to 9, but the count stops at maxLives.
		Game.lastTime -= 5 * 1800000L;
		Harness.frames(1);
		assertEquals(Game.maxLives, Game.lives);
	}

	@Test
	public void boosterIsBoughtWithCoinsTakenAndGivenBack() {
		toMap(3);
		openLevel(140, 100);
		assertEquals(0, Game.unitIds[0]);
		assertEquals(0, Game.itemCounts[0]);
		// none left: the slot offers the buy question, not the booster
		Harness.tap(50, 280);
		Harness.frames(1);
		assertEquals(0, Game.itemCounts[0]);
		// Dialog 6 is the buy question, and answering yes opens the shop.
		assertEquals(6, Game.activeDialog);
		tapDialogYes();
		Harness.waitState(22, 5);
		Harness.frames(2);
		// a new player's 5 coins buy it
		Harness.tap(190, 92);
		Harness.frames(2);
		assertEquals(0, Game.scrollPos);
		assertEquals(3, Game.itemCounts[0]);
		Harness.key(-7);
		Harness.key(-7);
		Harness.waitState(31, 5);
		Harness.frames(2);
		Harness.tap(50, 280);
		Harness.frames(1);
		assertTrue(Game.unitSelected[0]);
		// Selecting the booster takes one from the count at once, and unselecting gives it back.
		assertEquals(2, Game.itemCounts[0]);
		Harness.tap(50, 280);
		Harness.frames(1);
		assertFalse(Game.unitSelected[0]);
		assertEquals(3, Game.itemCounts[0]);
		Harness.tap(50, 280);
		Harness.frames(1);
		Harness.tap(30, 50);
		Harness.waitState(18, 5);
		// Leaving the popup by Back with a booster selected returns it, so the count is 3 again.
		assertEquals(3, Game.itemCounts[0]);
	}
}
