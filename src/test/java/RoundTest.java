import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In-game boosters, the end of a round (won, lost, continue offer) and pause. */
public class RoundTest {

	/** Boots, unlocks levels below cursor, opens map level (x,y) and plays it up to the board (screen 2). */
	static void play(int cursor, int x, int y) {
		// cursor sets how many levels are unlocked; (x,y) is the tap on the map.
		WorldMapTest.toMap(cursor);
		WorldMapTest.openLevel(x, y);
		Harness.waitState(31, 40);
		Harness.frames(20);
		Harness.tap(120, 350);
		for (int i = 0; i < 100 && Game.currentScreen != 2; i++) {
			Harness.frames(1);
		}
		Harness.frames(20);
		assertEquals(2, Game.currentScreen);
	}

	static void waitScreen(int s, int maxFrames) {
		for (int i = 0; i < maxFrames && Game.currentScreen != s; i++) {
			Harness.frames(1);
		}
		assertEquals(s, Game.currentScreen);
	}

	static void waitSettled() {
		for (int i = 0; i < 400 && !GameUtil.allSettled(); i++) {
			Harness.frames(1);
		}
		Harness.frames(2);
	}

	/** Level 1 (jelly): clears the jelly and sets the score and moves; the round ends by its own code. */
	static void winLevel1(int score, int moves) {
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 10; y++) {
				// Only positive hit points are cleared. Negative ones mark blocked cells and must
				// stay.
				if (Game.hitPoints[x][y] > 0) {
					Game.hitPoints[x][y] = 0;
				}
			}
		}
		Game.score = score;
		Game.comboCount = moves;
		// Waits up to 3000 frames for the result screen (7), then 90 more for its animations.
		waitScreen(7, 3000);
		Harness.frames(90);
	}

	@Test
	public void newPlayerBuysAHammerFromItsEmptyLaneArmsItAndHitsTheTappedCell() {
		play(5, 120, 120);
		// Lane 1 holds booster 4, and a new player owns none.
		assertEquals(4, Game.lanes[1]);
		assertEquals(0, Game.itemCounts[4]);
		waitSettled();
		// the empty lane offers the shop on the booster's tab; the hammer costs the 5 starting coins
		Harness.tap(94, 386);
		Harness.frames(2);
		assertEquals(6, Game.activeDialog);
		WorldMapTest.tapDialogYes();
		Harness.waitState(22, 5);
		Harness.frames(2);
		// Scrolls the shop list so the row for booster 4 can be reached.
		Harness.drag(120, 340, 120, 80, 8);
		Harness.frames(10);
		Harness.tap(190, ShopTest.BUY_Y + 90 * 4 - TileScreen.rowOffsets[0]);
		assertEquals(0, Game.scrollPos);
		assertEquals(3, Game.itemCounts[4]);
		// Two back keys leave the shop and return to the board.
		Harness.key(-7);
		Harness.key(-7);
		Harness.waitState(31, 5);
		assertEquals(2, Game.currentScreen);
		waitSettled();
		Harness.tap(94, 386);
		Harness.frames(2);
		assertEquals(4, Game.selectedAction);
		assertEquals(3, Game.itemCounts[4]);
		// hitPoints is indexed by screen row, matching the tap on row 7 below.
		int before = Game.hitPoints[3][7];
		Harness.tap(Game.boardLeft + 3 * Game.cellWidth + Game.cellWidth / 2,
				Game.boardTop + 7 * Game.cellHeight + Game.cellHeight / 2);
		Harness.frames(2);
		assertEquals(-1, Game.selectedAction);
		assertEquals(2, Game.itemCounts[4]);
		assertTrue(Game.hitPoints[3][7] < before);
	}

	@Test
	public void laneIdsAfterAnEmptyColumnAreAllPlaced() {
		WorldMapTest.toMap(5);
		// level 2's lane columns become -1, 4, 5, 6
		Game.writeField(53, 2, 35, -1);
		WorldMapTest.openLevel(120, 120);
		Harness.waitState(31, 40);
		// The -1 column is dropped, the later ids move up, and the free slot at the end is -1.
		assertEquals(4, Game.lanes[0]);
		assertEquals(5, Game.lanes[1]);
		assertEquals(6, Game.lanes[2]);
		assertEquals(-1, Game.lanes[3]);
	}

	@Test
	public void boosterWithoutTargetFiresAtOnce() {
		play(5, 120, 120);
		Game.itemCounts[6] = 1;
		waitSettled();
		// Booster 6 needs no target, so the tap uses it at once.
		Harness.tap(210, 386);
		Harness.frames(2);
		assertEquals(0, Game.itemCounts[6]);
		assertEquals(-1, Game.selectedAction);
	}

	@Test
	public void wonRoundRecordsStarsUnlocksTheNextLevelAndSaves() {
		play(2, 120, 120);
		// Starting the level took one of the 5 lives.
		assertEquals(4, Game.lives);
		// A score of 9500 with 3 moves left is enough for 3 stars.
		winLevel1(9500, 3);
		assertEquals(3, Game.levelTier);
		assertEquals(3, Game.bestStars[1]);
		assertEquals(Game.score, Game.bestScores[1]);
		assertEquals(3, Game.cursorIndex);
		assertTrue(Game.layerOpen[22]);
		// the heart has flown back: the life Play took is returned
		assertEquals(5, Game.lives);
		// saved: reading the record back restores them
		Game.bestStars[1] = 0;
		Game.cursorIndex = 0;
		Game.lives = 0;
		Game.loadHeader();
		assertEquals(3, Game.bestStars[1]);
		assertEquals(3, Game.cursorIndex);
		assertEquals(5, Game.lives);
		// Next: back to the map with the next level selected, the life not given twice
		Harness.tap(170, 318);
		Harness.waitState(18, 60);
		assertEquals(2, Game.stageOffset);
		assertEquals(5, Game.lives);
	}

	@Test
	public void starsFollowTheThresholdsAndTheRecordIsKeptOnlyWhenBetter() {
		play(5, 120, 120);
		winLevel1(9500, 0);
		assertEquals(3, Game.levelTier);
		assertEquals(9500, Game.bestScores[1]);
		// On a won round the lower row sits 46 px higher than its position after a loss.
		Harness.tap(170, 361 - 46 + 3);
		Harness.frames(5);
		// won: the retry button is hidden, the lower row has Menu and Next only; replay by the map
		Harness.waitState(18, 60);
		Harness.tap(120, 120);
		Harness.frames(5);
		Harness.tap(120, 120);
		Harness.waitState(31, 40);
		Harness.frames(20);
		Harness.tap(120, 350);
		waitScreen(2, 100);
		Harness.frames(20);
		// A worse win gives 2 stars but leaves the best stars and score unchanged.
		winLevel1(6500, 0);
		assertEquals(2, Game.levelTier);
		assertEquals(3, Game.bestStars[1]);
		assertEquals(9500, Game.bestScores[1]);
	}

	@Test
	public void lostRoundOffersTheContinueAndARefusedPurchaseLeavesItUnpaid() {
		play(5, 120, 120);
		// No moves left ends the round, and screen 5 offers the continue.
		Game.comboCount = 0;
		waitScreen(5, 300);
		Harness.frames(20);
		assertTrue(Game.isActive(19, 187));
		Harness.tap(120, 298);
		Harness.frames(2);
		assertTrue(Game.popupVisible);
		assertEquals(27, Game.activeDialog);
		// Refusing the purchase closes the dialog with nothing paid and the round still over.
		Harness.tap(120, 200);
		Harness.frames(10);
		assertEquals(5, Game.currentScreen);
		assertEquals(0, Game.comboCount);
		assertEquals(0, Game.rank);
		assertTrue(Game.roundOver);
		// decline: the lost result with retry
		Harness.tap(120, 339);
		waitScreen(7, 300);
		Harness.frames(60);
		assertEquals(0, Game.bestStars[1]);
		assertEquals(5, Game.cursorIndex);
		// a lost level keeps the life its Play took
		assertEquals(4, Game.lives);
		// Retry starts level 1 again at its intro (screen 0).
		Harness.tap(170, 361);
		Harness.frames(5);
		assertEquals(31, Game.state);
		assertEquals(0, Game.currentScreen);
		assertEquals(1, Game.level);
	}

	@Test
	public void pauseStopsTheClockAndResumeRestartsIt() {
		// The map level at (40,220) is timed.
		play(5, 40, 220);
		assertTrue(Game.isTimed);
		// The pause button is in the top right corner, and pausing enters state 26.
		Harness.tap(220, 20);
		Harness.frames(2);
		assertEquals(26, Game.state);
		int t = Game.roundTimer;
		Harness.frames(60);
		assertEquals(t, Game.roundTimer);
		// back from the help tab returns to the pause page, not to play
		Harness.tap(150, 22);
		Harness.frames(2);
		Harness.key(-7);
		Harness.frames(1);
		assertEquals(26, Game.state);
		assertEquals(6, TileScreen.screenMode);
		Harness.tap(120, 230);
		Harness.frames(2);
		assertEquals(31, Game.state);
		assertEquals(2, Game.currentScreen);
		assertFalse(Game.paused);
		Harness.frames(30);
		assertTrue(Game.roundTimer < t);
	}

	@Test
	public void leavingFromThePauseMenuGoesToTheMap() {
		play(5, 40, 220);
		Harness.tap(220, 20);
		Harness.frames(2);
		assertEquals(26, Game.state);
		Harness.tap(120, 280);
		Harness.frames(2);
		assertTrue(Game.popupVisible);
		// The left side of the dialog confirms leaving, which goes to the map (state 18).
		Harness.tap(Game.dialogX + 10, Game.dialogButtonY + 10);
		Harness.waitState(18, 60);
	}
}
