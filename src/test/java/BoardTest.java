/*
 * Each test boots the real game through Harness and enters a world-0 level with enter, which waits
 * until the board rests. It then rewrites cells of Game.board with put and noMoves and swaps by
 * tapping cell centres from cx and cy. Finally it checks score, moves, counters and board
 * contents. Only rows 10..19 of the board are played. hasLine and hasMove scan the board on their
 * own, so the checks do not rely on the game's own match finder.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Playing a level by its rules, driven by touch through the harness. */
public class BoardTest {

	/** Boots, opens level offset k of world 0 (levels 0..4 unlocked), plays it and waits until the board rests. */
	static void enter(int k) {
		Harness.start();
		Harness.waitState(30, 60);
		// (120,230) is the main menu's Play button, which leads from state 30 to the map in state
		// 18.
		Harness.tap(120, 230);
		Harness.waitState(18, 60);
		// Like WorldLoader, this sets the stage fields and transition 31 directly instead of
		// tapping the map.
		Game.cursorIndex = 5;
		Game.stageIndex = 0;
		Game.stageOffset = k;
		Game.transitionId = 31;
		Game.setNextState(4);
		Harness.waitState(31, 60);
		Harness.frames(5);
		// After the level intro in state 31, this tap moves on to board screen 2, polled for at
		// most 200 frames so a stuck screen fails the assert instead of hanging.
		Harness.tap(120, 350);
		for (int i = 0; i < 200 && Game.currentScreen != 2; i++) {
			Harness.frames(1);
		}
		assertEquals(2, Game.currentScreen);
		rest();
	}

	static void rest() {
		// Waits, capped at 300 frames, until the game may take input (canRaise(true)) and the
		// board is no longer dirty, then runs two more frames.
		for (int i = 0; i < 300 && !(Game.canRaise(true) && !Game.isBoardDirty()); i++) {
			Harness.frames(1);
		}
		Harness.frames(2);
	}

	static int cx(int c) {
		return Game.boardLeft + c * Game.cellWidth + Game.cellWidth / 2;
	}

	static int cy(int r) {
		// Row 10 is the top visible row, so r=12 gives boardTop + 2*cellHeight + cellHeight/2.
		return Game.boardTop + (r - 10) * Game.cellHeight + Game.cellHeight / 2;
	}

	static void swap(int c1, int r1, int c2, int r2) {
		Harness.tap(cx(c1), cy(r1));
		Harness.tap(cx(c2), cy(r2));
	}

	/** Gives the plain gems of rows 10..19 colours (c + 2r) % 5: no line and no move anywhere. */
	static void noMoves() {
		// Neighbours in a row differ by 1 mod 5 and in a column by 2 mod 5: (0,10),(1,10),(2,10)
		// get 0,1,2 and (0,10),(0,11),(0,12) get 0,2,4. Colour 5 never appears, so the tests use
		// type 5 for the pieces they place.
		for (int c = 0; c < 8; c++) {
			for (int r = 10; r < 20; r++) {
				GameUnit u = Game.board[c][r];
				// Only unitKind 1 cells are recoloured; every other kind keeps its type.
				if (u != null && u.unitKind == 1) {
					put(c, r, 6, (c + 2 * r) % 5);
				}
			}
		}
	}

	/** Template tpl at (c,r) with colour t (tpl 6 = plain gem). */
	static GameUnit put(int c, int r, int tpl, int t) {
		GameUnit u = Game.board[c][r];
		u.setState(tpl);
		// A negative t keeps the unit's typeId and animation. Otherwise the animation base is 10,
		// 19 or 28 for templates 7, 8 and 9, and 0 for the rest.
		if (t >= 0) {
			u.typeId = t;
			u.startAnimation(t, tpl == 7 ? 10 : tpl == 8 ? 19 : tpl == 9 ? 28 : 0, true);
		}
		u.phase = 0;
		return u;
	}

	static int count(int kind, int type) {
		int n = 0;
		for (int c = 0; c < 8; c++) {
			for (int r = 10; r < 20; r++) {
				GameUnit u = Game.board[c][r];
				// kind < 0 matches any kind and type < -1 matches any typeId, so count(7, -2)
				// counts every kind-7 unit whatever its colour.
				if (u != null && (kind < 0 || u.unitKind == kind) && (type < -1 || u.typeId == type)) {
					n++;
				}
			}
		}
		return n;
	}

	static boolean hasLine() {
		for (int c = 0; c < 8; c++) {
			for (int r = 10; r < 20; r++) {
				GameUnit u = Game.board[c][r];
				if (u == null || u.typeId < 0) {
					continue;
				}
				// From each cell only the triple to the right and the one below are checked, and c
				// < 6 and r < 18 keep c+2 and r+2 on the board. && binds tighter than ||.
				if (c < 6 && same(u, c + 1, r) && same(u, c + 2, r) || r < 18 && same(u, c, r + 1) && same(u, c, r + 2)) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean same(GameUnit u, int c, int r) {
		GameUnit w = Game.board[c][r];
		// A kind-5 unit never completes a line, even with the same typeId.
		return w != null && w.typeId == u.typeId && w.unitKind != 5;
	}

	@Test
	public void swapThatMakesALineClearsItAndScores() {
		enter(1);
		noMoves();
		// Two colour-5 gems on row 12 and a third below at (2,13); swapping it up to (2,12) makes
		// a row of three.
		put(0, 12, 6, 5);
		put(1, 12, 6, 5);
		put(2, 13, 6, 5);
		int moves = Game.comboCount;
		swap(2, 13, 2, 12);
		rest();
		assertEquals(0, count(-1, 5));
		assertTrue(Game.score > 0);
		// comboCount counts the moves left, so one swap spends exactly one.
		assertEquals(moves - 1, Game.comboCount);
		assertFalse(hasLine());
	}

	@Test
	public void swapThatMakesNoLineSlidesBack() {
		enter(1);
		noMoves();
		int moves = Game.comboCount;
		GameUnit a = Game.board[3][12];
		GameUnit b = Game.board[4][12];
		// A sideways drag is the other way to swap; with no line the two units slide back, so the
		// same objects are found again.
		Harness.drag(cx(3), cy(12), cx(4), cy(12), 4);
		rest();
		assertSame(a, Game.board[3][12]);
		assertSame(b, Game.board[4][12]);
		assertEquals(moves, Game.comboCount);
		assertEquals(0, Game.score);
	}

	@Test
	public void fillingLeavesNoReadyMadeLine() {
		for (int k = 1; k <= 4; k++) {
			enter(k);
			assertFalse("level offset " + k, hasLine());
		}
	}

	@Test
	public void specialShapes() {
		enter(1);
		// four in a row -> column clearer on the swapped cell
		noMoves();
		put(0, 11, 6, 5);
		put(1, 11, 6, 5);
		put(3, 11, 6, 5);
		put(2, 12, 6, 5);
		swap(2, 12, 2, 11);
		Harness.frames(10);
		// Row 11 holds 0,1,_,3 and (2,12) moves up to fill the gap: four in a row, and the new
		// kind-3 piece sits on the swapped cell (2,11).
		assertEquals(3, Game.board[2][11].unitKind);
		rest();
		// four in a column -> row clearer
		noMoves();
		put(5, 10, 6, 5);
		put(5, 11, 6, 5);
		put(5, 13, 6, 5);
		put(6, 12, 6, 5);
		swap(6, 12, 5, 12);
		Harness.frames(10);
		assertEquals(2, Game.board[5][12].unitKind);
		rest();
		// L shape -> bomb
		noMoves();
		put(0, 14, 6, 5);
		put(0, 15, 6, 5);
		put(1, 16, 6, 5);
		put(2, 16, 6, 5);
		put(0, 17, 6, 5);
		swap(0, 17, 0, 16);
		Harness.frames(10);
		assertEquals(4, Game.board[0][16].unitKind);
		rest();
		// five in a row -> colour bomb
		noMoves();
		put(3, 18, 6, 5);
		put(4, 18, 6, 5);
		put(6, 18, 6, 5);
		put(7, 18, 6, 5);
		put(5, 19, 6, 5);
		swap(5, 19, 5, 18);
		Harness.frames(10);
		assertEquals(5, Game.board[5][18].unitKind);
	}

	@Test
	public void matchedLinePieceClearsItsRow() {
		enter(1);
		noMoves();
		put(0, 13, 7, 5);
		put(1, 13, 6, 5);
		put(2, 12, 6, 5);
		swap(2, 12, 2, 13);
		rest();
		assertTrue(Game.counters[0] > 0);
		for (int c = 0; c < 8; c++) {
			// Every cell of the cleared row is refilled by the time the board rests.
			assertNotSame("cell " + c, Game.board[c][13], null);
		}
		// Lower bound of 60 points for each of the row's 8 cells.
		assertTrue(Game.score >= 60 * 8);
	}

	@Test
	public void twoLinePiecesSwappedFireTheirCombo() {
		enter(1);
		noMoves();
		put(3, 12, 7, 1);
		put(4, 12, 8, 3);
		swap(3, 12, 4, 12);
		rest();
		assertEquals(1, Game.counters[3]);
		assertEquals(2, Game.counters[0]);
	}

	@Test
	public void matchOnJellyClearsALayer() {
		enter(1);
		int cells = Game.remainingCells;
		assertTrue(cells > 0);
		noMoves();
		// hitPoints is indexed by board row minus 10: board row 16 is hitPoints column 6. The line
		// on cells 0..2 of row 16 takes one layer from three cells, so remainingCells drops by 3.
		assertEquals(1, Game.hitPoints[0][6]);
		put(0, 16, 6, 5);
		put(1, 16, 6, 5);
		put(2, 17, 6, 5);
		swap(2, 17, 2, 16);
		rest();
		assertEquals(0, Game.hitPoints[0][6]);
		assertEquals(0, Game.hitPoints[1][6]);
		assertEquals(cells - 3, Game.remainingCells);
	}

	static boolean hasMove() {
		for (int c = 0; c < 8; c++) {
			for (int r = 10; r < 20; r++) {
				for (int d = 0; d < 2; d++) {
					// d=0 tries the right neighbour (c+1,r) and d=1 the one below (c,r+1). Each
					// pair is swapped in place, tested with hasLine and swapped back before any
					// return, so the board is left as found.
					int c2 = c + 1 - d, r2 = r + d;
					if (c2 > 7 || r2 > 19 || Game.board[c][r] == null || Game.board[c2][r2] == null) {
						continue;
					}
					GameUnit a = Game.board[c][r];
					Game.board[c][r] = Game.board[c2][r2];
					Game.board[c2][r2] = a;
					boolean line = hasLine();
					Game.board[c2][r2] = Game.board[c][r];
					Game.board[c][r] = a;
					if (line) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Test
	public void boardWithNoMoveIsReshuffled() {
		enter(1);
		noMoves();
		assertFalse(hasMove());
		Game.boardDirty = true;
		// Marking the board dirty makes the game check it again. matchStreak rises to 1 while the
		// reshuffle runs and falls back to 0 when it is done.
		for (int i = 0; i < 200 && Game.matchStreak == 0; i++) {
			Harness.frames(1);
		}
		assertEquals(1, Game.matchStreak);
		for (int i = 0; i < 300 && Game.matchStreak > 0; i++) {
			Harness.frames(1);
		}
		assertTrue(hasMove());
		assertFalse(hasLine());
	}

	@Test
	public void idleShowsAHint() {
		enter(1);
		// 120 frames are about 4 seconds on the 33 ms clock.
		Harness.frames(120);
		assertTrue(Game.hintCells[0] >= 0);
	}

	@Test
	public void chocolateSpreadsUnlessClearedOrFrozen() {
		enter(3);
		noMoves();
		assertEquals(2, count(7, -2));
		assertEquals(7, Game.board[6][19].unitKind);
		// a line next to a chocolate clears it and stops the spread for this move
		put(5, 18, 6, 5);
		put(6, 18, 6, 5);
		put(7, 17, 6, 5);
		swap(7, 17, 7, 18);
		rest();
		assertEquals(1, count(7, -2));
		// any other move lets it spread one cell
		noMoves();
		put(1, 11, 6, 5);
		put(2, 11, 6, 5);
		put(3, 12, 6, 5);
		swap(3, 12, 3, 11);
		rest();
		assertEquals(2, count(7, -2));
		// frozen (booster 9): no spread
		Game.moveBudget = 5;
		noMoves();
		put(1, 11, 6, 5);
		put(2, 11, 6, 5);
		put(3, 12, 6, 5);
		swap(3, 12, 3, 11);
		rest();
		assertEquals(2, count(7, -2));
		assertEquals(4, Game.moveBudget);
	}

	@Test
	public void spawnerDropsItsRecipe() {
		enter(4);
		assertEquals(14, Game.board[0][10].unitKind);
		// item 0 is not among the ids that show animation 0
		assertEquals(1, Game.board[0][10].animation);
		// level 4's f7 points subType 0 at table-65 row 0: make it all colour bombs (kind 4)
		Game.writeField(65, 0, 8, 4);
		Game.writeField(65, 0, 9, 100);
		noMoves();
		// Column 0 rows 13..15 become colour 5 once (1,15) moves left, so the kind-8 piece at
		// (0,13) is part of the line.
		put(0, 13, 8, 5);
		put(0, 14, 6, 5);
		put(1, 15, 6, 5);
		swap(1, 15, 0, 15);
		rest();
		// the column blast reaches the spawner in row 10; it stays and refills its column
		assertEquals(14, Game.board[0][10].unitKind);
		for (int r = 11; r < 20; r++) {
			assertEquals("row " + r, 5, Game.board[0][r].unitKind);
		}
	}

	@Test
	public void diagonalFillBelowAFixedPiecePassesOverABlockedCell() {
		enter(1);
		noMoves();
		put(3, 12, 14, -1);
		// hitPoints[3][3] is board cell (3,13), marked -1 below the fixed template-14 piece at
		// (3,12). It must stay empty for all 100 frames while (3,14) is filled from the side.
		Game.hitPoints[3][3] = -1;
		Game.board[3][13] = null;
		Game.board[3][14] = null;
		Game.boardDirty = true;
		for (int i = 0; i < 100; i++) {
			Harness.frames(1);
			assertNull(Game.board[3][13]);
		}
		assertNotNull(Game.board[3][14]);
	}

	@Test
	public void ingredientAboveTheExitIsDelivered() {
		enter(2);
		assertEquals(0, Game.goals[0]);
		GameUnit ing = Game.board[3][10];
		assertEquals(15, ing.unitKind);
		// Moving the kind-15 unit onto row 18 of column 3 puts it just above the exit, so the next
		// settle delivers it.
		Game.board[3][10] = Game.board[3][18];
		Game.board[3][18] = ing;
		Game.boardDirty = true;
		rest();
		assertEquals(1, Game.bonusCounter);
		assertEquals(1, Game.goals[2]);
		assertNotSame(ing, Game.board[3][18]);
	}

	@Test
	public void countdownAtZeroEndsTheRound() {
		enter(3);
		noMoves();
		GameUnit bomb = Game.board[3][13];
		assertEquals(10, bomb.unitKind);
		// With value 1 the countdown reaches zero on this move. The round then ends on screen 6
		// with levelReady set.
		bomb.value = 1;
		put(5, 10, 6, 5);
		put(6, 10, 6, 5);
		put(4, 11, 6, 5);
		swap(4, 11, 4, 10);
		for (int i = 0; i < 300 && Game.currentScreen == 2; i++) {
			Harness.frames(1);
		}
		assertTrue(Game.levelReady);
		assertEquals(6, Game.currentScreen);
	}

	@Test
	public void lastMoveSpentLosesTheRound() {
		enter(1);
		noMoves();
		// One move left: spending it leaves 0 and shows screen 5.
		Game.comboCount = 1;
		put(0, 11, 6, 5);
		put(1, 11, 6, 5);
		put(2, 12, 6, 5);
		swap(2, 12, 2, 11);
		for (int i = 0; i < 300 && Game.currentScreen == 2; i++) {
			Harness.frames(1);
		}
		assertEquals(0, Game.comboCount);
		assertEquals(5, Game.currentScreen);
	}

	@Test
	public void goalsMetWinTheRound() {
		enter(2);
		// The score goal is met at once, so the round is won by delivering two ingredients to
		// (3,18), one per pass; row 19 is not searched.
		Game.score = Game.goldTier1;
		for (int k = 0; k < 2; k++) {
			rest();
			GameUnit ing = null;
			for (int c = 0; c < 8 && ing == null; c++) {
				for (int r = 10; r < 19 && ing == null; r++) {
					if (Game.board[c][r] != null && Game.board[c][r].unitKind == 15) {
						ing = Game.board[c][r];
						Game.board[c][r] = Game.board[3][18];
					}
				}
			}
			Game.board[3][18] = ing;
			Game.boardDirty = true;
		}
		for (int i = 0; i < 900 && Game.currentScreen == 2; i++) {
			Harness.frames(1);
		}
		assertEquals(2, Game.bonusCounter);
		assertEquals(243, Game.pendingEvent);
		assertEquals(6, Game.currentScreen);
	}
}
