import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
	@Before
	public void start() {
		Harness.start();
	}

	@Test
	public void loopRunsLoadingState() {
		assertNotNull(Game.instance);
		assertFalse("free-running loop stopped", Game.running);
		Harness.waitState(1, 5);
		long t = Harness.now();
		Harness.frames(20);
		assertEquals(1, Game.state);
		assertEquals(t + 20 * Harness.FRAME_MS, Game.lastTick);
		assertEquals(240, Game.viewWidth);
		assertEquals(400, Game.viewHeight);
		assertTrue(Game.loadStep > 0);
	}
}
