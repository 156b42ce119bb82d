import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real GloftDBMP/Game inside MicroEmulator's device without a window (as
 * org.microemu.app.Headless does), stops the free-running loop thread and lets a test
 * drive frames on a synthetic clock.
 */
public final class Harness {
	/**
	 * 33 ms per frame is about 30 frames per second.
	 */
	public static final int FRAME_MS = 33;
	private static Common emulator;
	private static long clock;

	private Harness() {
	}

	private static boolean keepStores;

	/** Starts the MIDlet again, keeping the record stores of the previous run. */
	public static synchronized void restart() {
		keepStores = true;
		try {
			start();
		} finally {
			// Reset even if start throws, so later calls wipe the stores again.
			keepStores = false;
		}
	}

	/** Boots the emulator once per JVM, then (re)starts the MIDlet with an empty record store. */
	public static synchronized void start() {
		// The old loop thread must be gone before the statics below are reset; otherwise it could
		// read them mid-reset.
		stopLoop();
		// startApp builds a new Game only while instance is null.
		Game.instance = null;
		Game.state = -1;
		Game.nextState = -1;
		Game.lastTick = 0;
		Game.popupVisible = false;
		if (emulator == null) {
			System.setProperty("java.awt.headless", "true");
			emulator = new Common(new Context());
			// Uses an in-memory record store and a 240x400 device; the touch coordinates in the
			// tests assume this size.
			List args = new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--usesystemclassloader",
					"--resizableDevice", "240", "400", "--propertiesjad", "DBMP.jad", "GloftDBMP" }));
			emulator.initParams(args, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		if (!keepStores) {
			emulator.getRecordStoreManager().deleteStores();
		}
		emulator.initMIDlet(true);
		if (Game.instance == null) {
			throw new IllegalStateException("GloftDBMP.startApp did not create Game.instance");
		}
		// startApp has just started a new loop thread; the tests drive frames themselves instead.
		stopLoop();
		// Never behind the game's last tick, so the first driven frame cannot move time backwards.
		clock = Math.max(System.currentTimeMillis(), Game.lastTick);
	}

	/** Ends the game's own loop thread: running = false, then join every thread inside Game.run. */
	static void stopLoop() {
		// One 5 second budget covers both waits.
		long end = System.currentTimeMillis() + 5000;
		Thread loop;
		// startApp starts the thread; wait until it is inside Game.run (or has already left it)
		while ((loop = loopThread()) == null && Game.running && Game.nextState == -1 && Game.state == -1
				&& System.currentTimeMillis() < end) {
			Thread.yield();
		}
		Game.running = false;
		// The thread is found again on every pass because loopThread searches stack frames; after
		// 5 seconds this throws.
		while ((loop = loopThread()) != null) {
			try {
				loop.join(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			if (System.currentTimeMillis() >= end) {
				throw new IllegalStateException("game loop thread did not stop: " + loop);
			}
		}
	}

	private static Thread loopThread() {
		// Any thread with a Game.run frame on its stack counts, and the first one found is
		// returned.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : e.getValue()) {
				if ("Game".equals(f.getClassName()) && "run".equals(f.getMethodName())) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	/** Runs n frames, the clock advancing FRAME_MS before each. */
	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// The clock moves before each frame, so every frame sees exactly FRAME_MS pass.
			clock += FRAME_MS;
			Game.runFrame(clock);
		}
	}

	/** Moves the synthetic clock forward without running a frame. */
	public static void advanceClock(long ms) {
		clock += ms;
	}

	public static long now() {
		return clock;
	}

	public static void tap(int x, int y) {
		// A tap takes 2 frames: one after the press and one after the release.
		Game.instance.pointerPressed(x, y);
		frames(1);
		Game.instance.pointerReleased(x, y);
		frames(1);
	}

	/** Press at (x1,y1), steps drag moves with a frame each, release at (x2,y2). */
	public static void drag(int x1, int y1, int x2, int y2, int steps) {
		Game.instance.pointerPressed(x1, y1);
		frames(1);
		for (int i = 1; i <= steps; i++) {
			// Integer steps land exactly on the end point. For example, x 180 to 80 in 4 steps
			// gives 155, 130, 105, 80. A drag takes steps + 2 frames.
			Game.instance.pointerDragged(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
			frames(1);
		}
		Game.instance.pointerReleased(x2, y2);
		frames(1);
	}

	public static void key(int code) {
		Game.instance.keyPressed(code);
		frames(1);
	}

	/** Steps until Game.state == s; returns the frames used, fails after maxFrames. */
	public static int waitState(int s, int maxFrames) {
		for (int i = 0; i < maxFrames; i++) {
			// Returns 0 when the state already holds. The state is checked once more after the
			// last frame.
			if (Game.state == s) {
				return i;
			}
			frames(1);
		}
		if (Game.state == s) {
			return maxFrames;
		}
		throw new AssertionError("state " + s + " not reached in " + maxFrames + " frames, state=" + Game.state);
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** The EmulatorContext of org.microemu.app.Headless: no-UI display component, J2SE device parts. */
	private static final class Context implements EmulatorContext {
		private final DisplayComponent displayComponent = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return displayComponent;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public InputStream getResourceAsStream(String name) {
			// Resources load through the current MIDlet's class.
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			return false;
		}
	}
}
