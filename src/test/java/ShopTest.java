/*
 * Drives the shop, the offer carousel and the code pad with taps and back keys on a game booted
 * once for the whole class. Each test therefore starts from whatever state the previous test left.
 * The helpers chain: toMenu backs out to the menu, and openShop reaches the first tab through the
 * map and level 2's popup. buyWithCoins then buys its first item, and openCodePad opens the pad
 * from the menu. Coins live in Game.scrollPos, and paid products grant only when
 * Billing.testAnswer is PAID.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Shop, offers and code pad, driven by touch from the main menu. */
public class ShopTest {
	/**
	 * Y of the buy button in the first list row; rows are 90 pixels apart, so BUY_Y + 90 hits the
	 * second row.
	 */
	static final int BUY_Y = 93;

	/**
	 * Static, so it outlives the per-test instances JUnit creates, and Harness.start runs only for
	 * the first test of the class.
	 */
	static boolean booted;

	/** Boots once per class, then back key until the main menu; it also closes any dialog. */
	static void toMenu() {
		if (!booted) {
			booted = true;
			Harness.start();
			Harness.waitState(30, 40);
		}
		for (int i = 0; i < 8 && (Game.state != 30 || Game.popupVisible); i++) {
			Harness.key(-7);
			Harness.frames(15);
		}
		assertEquals(30, Game.state);
	}

	/** Main menu → map → level 2 (no tutorial) → popup lives button → shop, first tab. */
	static void openShop() {
		toMenu();
		Game.cursorIndex = 2;
		Game.lastSeen = 2;
		Harness.tap(120, 230);
		Harness.waitState(18, 60);
		Harness.frames(10);
		Harness.tap(120, 120);
		Harness.frames(5);
		Harness.tap(120, 120);
		Harness.waitState(31, 60);
		Harness.frames(20);
		Harness.tap(200, 52);
		Harness.waitState(22, 10);
		Harness.frames(5);
		Harness.tap(90, 36);
		Harness.frames(5);
		assertEquals(0, TileScreen.currentRow);
		// coming back to tab 0 re-expands its remembered cell: collapse it
		if (TileScreen.selectedCell >= 0) {
			// Cells start at y 141 and are 90 pixels apart; tapping the open cell closes it.
			Harness.tap(30, 141 + 90 * TileScreen.selectedCell);
		}
		assertEquals(-1, TileScreen.selectedCell);
	}

	/** A coin purchase in the shop, which shows the menu's "Enter code" button. */
	static void buyWithCoins() {
		openShop();
		Game.scrollPos = 5;
		Harness.tap(190, BUY_Y);
		assertEquals(13, Game.activeDialog);
	}

	/** After a coin purchase, the main menu's "Enter code" button opens the pad. */
	static void openCodePad() {
		buyWithCoins();
		toMenu();
		Harness.tap(120, 330);
		Harness.waitState(23, 5);
	}

	@Test
	public void pauseMenuEnterCodeOpensThePadAndBackReturnsToThePause() {
		buyWithCoins();
		Harness.key(-7);
		// The first back closes the purchase dialog, and the second leaves the shop for the level
		// popup.
		Harness.key(-7);
		Harness.waitState(31, 5);
		Harness.tap(120, 350);
		RoundTest.waitScreen(2, 100);
		Harness.frames(20);
		Harness.tap(220, 20);
		Harness.frames(2);
		assertEquals(26, Game.state);
		Harness.tap(120, 330);
		Harness.waitState(23, 5);
		Harness.key(-7);
		Harness.frames(2);
		assertEquals(26, Game.state);
		// leave the round for the map, where this class's other tests start from
		Harness.tap(120, 280);
		Harness.frames(2);
		Harness.tap(Game.dialogX + 10, Game.dialogButtonY + 10);
		Harness.waitState(18, 60);
	}

	static void digit(int d) {
		// Keys 1 to 9 form a 3 by 3 grid with columns at x 50, 110, 170 and rows at y 140, 190,
		// 240, and 0 sits alone at (110, 290). For d = 7, (6 % 3) = 0 gives x 50 and 6 / 3 = 2
		// gives y 240.
		if (d == 0) {
			Harness.tap(110, 290);
		} else {
			Harness.tap(50 + 60 * ((d - 1) % 3), 140 + 50 * ((d - 1) / 3));
		}
	}

	@Test
	public void coinItemBoughtLowersCoinsRaisesCountAndIsSaved() throws Exception {
		openShop();
		Game.scrollPos = 100;
		int before = Game.itemCounts[0];
		Harness.tap(190, BUY_Y);
		// The first item costs 5 coins and gives 3 of item 0, so 100 becomes 95.
		assertEquals(95, Game.scrollPos);
		assertEquals(before + 3, Game.itemCounts[0]);
		assertEquals(13, Game.activeDialog);
		byte[] saved = Game.loadRecord("RMSHeader", "");
		// The store is read back straight away, so the purchase is saved before any back key:
		// offset 1169 holds itemCounts[0] and offset 1345 the coins.
		assertEquals(before + 3, Game.readInt(saved, 1169));
		assertEquals(95, Game.readInt(saved, 1345));
		Harness.key(-7);
		Harness.key(-7);
		Harness.frames(3);
		// back resumes the level popup the shop was opened from
		assertEquals(31, Game.state);
		assertEquals(0, Game.currentScreen);
		assertTrue(Game.layerOpen[15]);
	}

	@Test
	public void tabsOfTheBuildWithoutIapStayInPlaceOnEveryEntry() {
		toMenu();
		Game.iapEnabled = false;
		Game.setNextState(22);
		Harness.waitState(22, 10);
		short x0 = Game.readField(17, 23, 2);
		short x1 = Game.readField(17, 29, 2);
		toMenu();
		Game.setNextState(22);
		Harness.waitState(22, 10);
		// Switched back before the asserts, so a failing compare does not leave later tests
		// without in-app billing.
		Game.iapEnabled = true;
		assertEquals(x0, Game.readField(17, 23, 2));
		assertEquals(x1, Game.readField(17, 29, 2));
	}

	@Test
	public void coinOverdraftRefused() {
		openShop();
		Game.scrollPos = 5;
		int before = Game.itemCounts[1];
		// The second row's item costs more than 5 coins, so coins and count stay the same and
		// dialog 16 shows text 70 formatted with "15".
		Harness.tap(190, BUY_Y + 90);
		assertEquals(5, Game.scrollPos);
		assertEquals(before, Game.itemCounts[1]);
		assertEquals(16, Game.activeDialog);
		assertEquals(Game.formatText(Game.getText(70), "15"), Game.dialogTitle);
	}

	@Test
	public void iapPurchaseGrantsOnlyWhenPaid() {
		openShop();
		Harness.tap(150, 36);
		Harness.frames(3);
		assertEquals(2, TileScreen.currentRow);
		int lives = Game.lives;
		int coins = Game.scrollPos;
		// Billing.purchase returns testAnswer, which is -1 here, so the buy ends in dialog 27 and
		// grants nothing.
		Harness.tap(190, BUY_Y);
		assertEquals(27, Game.activeDialog);
		assertEquals("Purchase failed", Game.dialogBody);
		assertEquals(lives, Game.lives);
		assertEquals(coins, Game.scrollPos);
		assertEquals("", Game.getPurchasedId());
		Harness.key(-7);
		Harness.tap(210, 36);
		Harness.frames(3);
		assertEquals(3, TileScreen.currentRow);
		Harness.tap(190, BUY_Y);
		assertEquals(27, Game.activeDialog);
		assertEquals(coins, Game.scrollPos);
		Harness.key(-7);
		Billing.testAnswer = Billing.PAID;
		try {
			Harness.tap(190, BUY_Y);
		} finally {
			// Reset in finally, so a throwing tap cannot leave later purchases paid.
			Billing.testAnswer = -1;
		}
		assertEquals(coins + 100, Game.scrollPos);
	}

	@Test
	public void offerOfEightLivesIsTheLivesProduct() {
		toMenu();
		Harness.tap(90, 22);
		Harness.waitState(24, 5);
		Harness.drag(200, 200, 90, 200, 5);
		Harness.frames(40);
		Harness.drag(200, 200, 90, 200, 5);
		Harness.frames(40);
		assertEquals(1003, TileScreen.screenCodes[TileScreen.pageIndex]);
		int lives = Game.lives;
		int coins = Game.scrollPos;
		Harness.tap(120, 318);
		assertEquals(27, Game.activeDialog);
		assertEquals(lives, Game.lives);
		assertEquals(coins, Game.scrollPos);
		Harness.key(-7);
		Billing.testAnswer = Billing.PAID;
		try {
			Harness.tap(120, 318);
		} finally {
			Billing.testAnswer = -1;
		}
		assertEquals(8, Game.lives);
		assertEquals(coins, Game.scrollPos);
		// this class's other tests reach the shop by the popup's lives button, which needs fewer than 8
		Game.lives = lives;
	}

	@Test
	public void tabSwitchKeepsRememberedCell() {
		openShop();
		Harness.tap(30, 141 + 90);
		assertEquals(1, TileScreen.selectedCell);
		Harness.tap(150, 36);
		assertEquals(2, TileScreen.currentRow);
		assertEquals(-1, TileScreen.selectedCell);
		Harness.tap(90, 36);
		assertEquals(0, TileScreen.currentRow);
		assertEquals(1, TileScreen.selectedCell);
		Harness.tap(30, 141 + 90);
		assertEquals(-1, TileScreen.selectedCell);
	}

	@Test
	public void listScrollsByDragAndStaysInRange() {
		openShop();
		Harness.drag(120, 340, 120, 80, 8);
		Harness.frames(10);
		// Dragging up 260 pixels moves the offset above 0 but not past rowLimitY[0].
		assertTrue(TileScreen.rowOffsets[0] > 0);
		assertTrue(TileScreen.rowOffsets[0] <= TileScreen.rowLimitY[0]);
		Harness.drag(120, 80, 120, 390, 8);
		Harness.frames(20);
		assertEquals(TileScreen.rowBaseY[0], TileScreen.rowOffsets[0]);
	}

	@Test
	public void fullCodeRefused() {
		openCodePad();
		for (int i = 0; i < 8; i++) {
			// i + 1 never exceeds 9 for i below 8, so this taps 1 to 8 and fills eight digits.
			digit(i + 1 > 9 ? 0 : i + 1);
		}
		assertEquals(8, Game.selectionCount);
		Harness.tap(120, 384);
		assertEquals(0, Game.activeDialog);
		assertEquals(Game.getText(79), Game.dialogBody);
		assertEquals(0, Game.selectionCount);
		Harness.key(-7);
		Harness.key(-7);
		Harness.frames(3);
		assertEquals(30, Game.state);
	}

	@Test
	public void incompleteCodeRefusedAndClearBackEdit() {
		openCodePad();
		digit(4);
		digit(2);
		digit(7);
		assertEquals(3, Game.selectionCount);
		assertEquals(2, Game.selectionBuffer[1]);
		// The key at (170, 340) removes the last digit, and the one at (50, 340) clears them all.
		Harness.tap(170, 340);
		assertEquals(2, Game.selectionCount);
		Harness.tap(50, 340);
		assertEquals(0, Game.selectionCount);
		digit(5);
		Harness.tap(120, 384);
		assertEquals(0, Game.activeDialog);
		assertEquals(Game.getText(79), Game.dialogBody);
		assertEquals(0, Game.selectionCount);
	}

	@Test
	public void offerCarouselSwipesAndBundleBoughtWithCoins() {
		toMenu();
		Harness.tap(90, 22);
		Harness.waitState(24, 5);
		Harness.frames(5);
		assertEquals(0, TileScreen.pageIndex);
		// screenCodes holds 1000 plus an item index, and the price, content and amount are read
		// from table 47, so the expected coins are 100 minus that price.
		int item = TileScreen.screenCodes[0] - 1000;
		int price = Game.readField(47, item + 1, 14);
		int content = Game.readField(47, item + 51, 7);
		int amount = Game.readField(47, item + 51, 13);
		int before = Game.itemCounts[content];
		Game.scrollPos = 100;
		Harness.tap(120, 318);
		assertEquals(100 - price, Game.scrollPos);
		assertEquals(before + amount, Game.itemCounts[content]);
		Harness.key(-7);
		Harness.drag(200, 200, 40, 200, 5);
		Harness.frames(40);
		assertTrue(TileScreen.pageIndex != 0);
		// A multiple of 240 shows the carousel has snapped onto a page instead of stopping between
		// two.
		assertEquals(0, TileScreen.scrollX % 240);
		Harness.key(-7);
		Harness.frames(3);
		assertEquals(30, Game.state);
	}
}
