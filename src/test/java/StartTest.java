import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startReachesMainMenu() {
		Harness.start();
		Harness.waitState(30, 40);
		assertTrue(Game.layerOpen[8]);
		assertTrue(Game.layerOpen[20]);
		assertEquals(6, TileScreen.screenMode);
		Harness.frames(10);
		assertEquals(30, Game.state);
	}
}
