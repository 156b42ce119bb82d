import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial script of level 1 (script 0 of table 37), driven by touch. */
public class TutorialTest {
	/** Fresh start, Play, then level 1 from the map: its popup with script 0's first message. */
	private static void openLevel1() {
		WorldMapTest.toMap(1);
		tapLevel1();
	}

	private static void tapLevel1() {
		Harness.tap(40, 120);
		Harness.frames(5);
		// If the first tap only focused the level on the map, a second tap opens it.
		if (Game.state == 18) {
			Harness.tap(40, 120);
		}
		Harness.waitState(31, 60);
		Harness.frames(20);
		assertEquals(0, Game.currentScreen);
	}

	private static void tapCell(int x, int y) {
		// Taps the centre of a cell; for example, with cellWidth 30, column 2 is hit at boardLeft
		// + 75.
		Harness.tap(Game.boardLeft + Game.cellWidth * x + Game.cellWidth / 2,
				Game.boardTop + Game.cellHeight * y + Game.cellHeight / 2);
		Harness.frames(2);
	}

	/** Welcome tapped away, Play, then the board until the swap step waits with the board settled. */
	private static void toSwapStep() {
		Harness.tap(120, 100);
		Harness.frames(5);
		Harness.tap(120, 350);
		for (int i = 0; i < 300 && Game.waitMode != 14; i++) {
			Harness.frames(1);
		}
		assertEquals(14, Game.waitMode);
		assertEquals(2, Game.currentScreen);
		// 30 frames for the board to settle before any tap is tried.
		Harness.frames(30);
	}

	@Test
	public void scriptedLevelAcceptsTheAskedSwapAndRefusesAnother() {
		openLevel1();
		toSwapStep();
		// cells (1,4) and (2,4) are marked over the dim and the hand points at (1,4)
		assertEquals(4, Game.drawMode);
		assertEquals(1, Game.cellX);
		assertEquals(4, Game.cellY);
		assertEquals(792, Game.focusId);
		// Board rows lie 10 below screen rows: cell (1,4) is board[1][14].
		GameUnit a = Game.board[1][14];
		GameUnit below = Game.board[1][15];
		// An unmarked cell is ignored while the swap step waits.
		tapCell(5, 5);
		assertEquals(-1, Game.selectedX);
		assertEquals(0, Game.useAlt);
		tapCell(1, 4);
		assertEquals(1, Game.selectedX);
		assertEquals(14, Game.selectedY);
		// the hand moves on to the neighbour
		assertEquals(1, Game.useAlt);
		// a neighbour other than the marked one: no swap, the step still waits
		tapCell(1, 5);
		assertEquals(14, Game.waitMode);
		assertTrue(Game.board[1][14] == a);
		assertTrue(Game.board[1][15] == below);
		tapCell(2, 4);
		// The move is stored as the second tapped cell (2,14) first, then the first (1,14).
		assertEquals(2, Game.moveData[0]);
		assertEquals(14, Game.moveData[1]);
		assertEquals(1, Game.moveData[2]);
		assertEquals(14, Game.moveData[3]);
		// the script moved on to its timed step
		assertEquals(4, Game.waitMode);
		assertEquals(0, Game.scriptId);
	}

	@Test
	public void tapMovesTheMessageOnAndOnlyPlayIsAccepted() {
		openLevel1();
		assertEquals(0, Game.scriptId);
		assertEquals(790, Game.focusId);
		assertEquals(1, Game.waitMode);
		assertEquals(5, Game.drawMode);
		// a tap on the popup's Back button only moves the message on
		Harness.tap(30, 50);
		Harness.frames(5);
		assertEquals(31, Game.state);
		assertEquals(791, Game.focusId);
		assertEquals(8, Game.waitMode);
		assertEquals(33, Game.tutorialTarget);
		// now only Play counts: Back is refused
		Harness.tap(30, 50);
		Harness.frames(10);
		assertEquals(31, Game.state);
		assertEquals(0, Game.currentScreen);
		assertEquals(8, Game.waitMode);
		Harness.tap(120, 350);
		Harness.frames(2);
		assertEquals(433, Game.currentCommand);
		assertEquals(-1, Game.focusId);
		for (int i = 0; i < 200 && Game.currentScreen != 2; i++) {
			Harness.frames(1);
		}
		assertEquals(2, Game.currentScreen);
	}

	@Test
	public void scriptEndsIntoNormalPlayAndDoesNotRunAgain() {
		openLevel1();
		toSwapStep();
		tapCell(1, 4);
		tapCell(2, 4);
		// the timed step waits and swallows taps
		Harness.frames(10);
		// An unchanged scriptPos after the tap shows that the timed step did not advance on it.
		int pos = Game.scriptPos;
		Harness.tap(120, 100);
		assertEquals(4, Game.waitMode);
		assertEquals(pos, Game.scriptPos);
		for (int i = 0; i < 100 && Game.waitMode != 1; i++) {
			Harness.frames(1);
		}
		assertEquals(793, Game.focusId);
		assertEquals(9004, Game.selectedSlot);
		assertFalse(Game.tutorialDone);
		Harness.tap(120, 100);
		Harness.frames(2);
		assertEquals(-1, Game.scriptId);
		assertEquals(0, Game.drawMode);
		assertEquals(-1, Game.focusId);
		assertTrue(Game.tutorialDone);
		// normal play: any cell may be selected now
		Harness.frames(90);
		tapCell(6, 6);
		assertEquals(6, Game.selectedX);
		assertEquals(16, Game.selectedY);
		// kept in the save
		Game.tutorialDone = false;
		Game.loadHeader();
		assertTrue(Game.tutorialDone);
		// back to the map and into level 1 again: no script
		Game.transitionId = 18;
		Game.setNextState(4);
		Harness.waitState(18, 60);
		Harness.frames(20);
		tapLevel1();
		assertEquals(-1, Game.scriptId);
		assertEquals(-1, Game.focusId);
		assertEquals(0, Game.drawMode);
		assertEquals(0, Game.waitMode);
	}
}
