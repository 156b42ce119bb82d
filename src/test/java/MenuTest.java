/*
 * The tests start the real MIDlet through Harness and tap menu tabs and buttons at fixed screen
 * coordinates. Each then checks Game and TileScreen fields. install puts FakePlayer objects into
 * DialogScreen's player table, so sound and music calls can be counted without an audio device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Start, main menu tabs, options, help, credits, exit and sound, driven by touch. */
public class MenuTest {
	// layer 8 boxes: tab i at 60i,0,60,44; mode-6 buttons x 20..220
	static final int MUSIC_Y = 130, SOUND_Y = 180, PLAY_Y = 230, EXIT_Y = 280;

	static void tab(int i) {
		// Tab i is centred at x = 60i + 30 and y = 22: tab 3 is at 210.
		Harness.tap(60 * i + 30, 22);
		Harness.frames(2);
	}

	static void menu() {
		Harness.start();
		Harness.waitState(30, 40);
		Harness.frames(5);
	}

	@Test
	public void startReachesMainMenu() {
		menu();
		assertTrue(Game.layerOpen[8]);
		assertTrue(Game.layerOpen[20]);
		assertEquals(6, TileScreen.screenMode);
		Harness.frames(10);
		assertEquals(30, Game.state);
	}

	@Test
	public void tabsSwitchModesAndBackKeyLeavesHelp() {
		menu();
		for (int i : new int[] { 3, 2, 0 }) {
			tab(i);
			// Tabs 3, 2 and 0 set screenMode to 6 + i, while tab 1 switches to state 24 and back
			// key -7 returns to state 30.
			assertEquals(6 + i, TileScreen.screenMode);
		}
		tab(1);
		assertEquals(24, Game.state);
		Harness.key(-7);
		Harness.frames(2);
		assertEquals(30, Game.state);
		tab(2);
		Harness.key(-7);
		Harness.frames(1);
		assertEquals(6, TileScreen.screenMode);
		assertFalse(Game.popupVisible);
	}

	@Test
	public void soundToggleFlipsAndSurvivesHeaderReload() {
		menu();
		assertTrue(Game.soundEnabled);
		Harness.tap(120, SOUND_Y);
		assertFalse(Game.soundEnabled);
		Game.soundEnabled = true;
		// loadHeader reads the saved settings back, so the manual overwrite is undone by the value
		// the toggle stored.
		Game.loadHeader();
		assertFalse(Game.soundEnabled);
		// turning it on again plays the click even though sound was off
		FakePlayer click = install(69);
		Harness.tap(120, SOUND_Y);
		assertTrue(Game.soundEnabled);
		assertEquals(1, click.starts);
		Game.soundEnabled = false;
		Game.loadHeader();
		assertTrue(Game.soundEnabled);
	}

	@Test
	public void musicToggleStopsAndRestartsMenuMusic() {
		menu();
		FakePlayer music = install(1);
		Harness.tap(120, MUSIC_Y);
		assertFalse(Game.musicEnabled);
		assertFalse(Game.musicPlaying);
		Game.playMusic(1);
		// With music off, playMusic starts nothing.
		assertEquals(0, music.starts);
		Harness.tap(120, MUSIC_Y);
		assertTrue(Game.musicEnabled);
		assertEquals(1, music.starts);
		assertTrue(Game.musicPlaying);
		assertTrue(Game.isSoundPlaying(1));
		Harness.tap(120, MUSIC_Y);
		// A third tap stops the music; FakePlayer.stop returns the player to PREFETCHED.
		assertEquals(Player.PREFETCHED, music.state);
		Game.musicEnabled = true;
		Game.loadHeader();
		assertFalse(Game.musicEnabled);
	}

	@Test
	public void helpSwipesToPageTwoAndBack() {
		menu();
		tab(2);
		assertEquals(0, TileScreen.pageIndex);
		Harness.drag(180, 200, 80, 200, 4);
		Harness.frames(30);
		assertEquals(1, TileScreen.pageIndex);
		assertEquals(240, TileScreen.scrollX);
		Harness.drag(60, 200, 160, 200, 4);
		Harness.frames(30);
		assertEquals(0, TileScreen.pageIndex);
		assertEquals(0, TileScreen.scrollX);
	}

	@Test
	public void creditsScrollDragAndClose() {
		menu();
		tab(3);
		int y = TileScreen.scrollY;
		Harness.frames(10);
		// Credits scroll by one pixel per frame: 10 frames add 10.
		assertEquals(y + 10, TileScreen.scrollY);
		y = TileScreen.scrollY;
		Harness.drag(120, 300, 120, 240, 3);
		assertTrue(TileScreen.scrollY >= y + 60);
		Harness.frames(40);
		// the close record (8/319, y 96) is hit where the scroll has moved it
		Harness.tap(120, 96 + 12 - TileScreen.scrollY);
		Harness.frames(1);
		assertEquals(6, TileScreen.screenMode);
	}

	@Test
	public void playLeadsToWorldMap() {
		menu();
		Harness.tap(120, PLAY_Y);
		Harness.waitState(18, 10);
	}

	@Test
	public void exitAsksNoStaysYesDestroysMidlet() {
		menu();
		MIDlet game = Harness.midlet();
		Harness.tap(120, EXIT_Y);
		assertTrue(Game.popupVisible);
		// The tap three quarters across the dialog keeps the game open; the later tap a quarter
		// across ends the MIDlet through notifyDestroyed, so MIDletBridge no longer returns it.
		Harness.tap(Game.dialogX + Game.dialogW * 3 / 4, Game.dialogButtonY + 10);
		assertFalse(Game.popupVisible);
		Harness.frames(2);
		assertEquals(30, Game.state);
		assertSame(game, Harness.midlet());
		// the back key in mode 6 asks the same question
		Harness.key(-7);
		assertTrue(Game.popupVisible);
		Harness.tap(Game.dialogX + Game.dialogW / 4, Game.dialogButtonY + 10);
		assertNotSame(game, Harness.midlet());
	}

	@Test
	public void playedSoundReachesItsPlayerOnlyWhileSoundIsOn() {
		menu();
		FakePlayer p = install(70);
		Game.playSound(70);
		assertEquals(1, p.starts);
		assertTrue(Game.isSoundPlaying(70));
		Game.stopSoundIfPlaying(70);
		assertFalse(Game.isSoundPlaying(70));
		Game.soundEnabled = false;
		Game.playSound(70);
		// The count stays at 1 because sound is off.
		assertEquals(1, p.starts);
		// a player that fails to start is skipped without an exception
		Game.soundEnabled = true;
		install(71).fail = true;
		Game.playSound(71);
		assertFalse(Game.isSoundPlaying(71));
		// an id without a loaded sound plays nothing
		Game.playSound(72);
		assertEquals(-1, DialogScreen.currentSoundId);
	}

	/** Puts a player for sound index i where loadSound would (the test JVM has no audio line). */
	static FakePlayer install(int i) {
		FakePlayer p = new FakePlayer();
		// The one-byte stream marks sound i as loaded. The player goes to indexOf(SoundIds.ids,
		// i), which is i because each id equals its index.
		DialogScreen.soundStreams[i] = new ByteArrayInputStream(new byte[1]);
		DialogScreen.players[Game.indexOf(SoundIds.ids, i)] = p;
		return p;
	}

	static final class FakePlayer implements Player {
		int state = PREFETCHED;
		int starts;
		boolean fail;

		/**
		 * Each start adds to starts and sets STARTED, or throws MediaException when fail is set.
		 */
		public void start() throws MediaException {
			if (fail) {
				throw new MediaException("no audio");
			}
			starts++;
			state = STARTED;
		}

		public void stop() {
			state = PREFETCHED;
		}

		public int getState() {
			return state;
		}

		public void realize() {
		}

		public void prefetch() {
		}

		public void deallocate() {
		}

		public void close() {
			state = CLOSED;
		}

		public long setMediaTime(long t) {
			return t;
		}

		public long getMediaTime() {
			return 0;
		}

		public long getDuration() {
			return 0;
		}

		public String getContentType() {
			return "audio/x-wav";
		}

		public void setLoopCount(int n) {
		}

		public void addPlayerListener(PlayerListener l) {
		}

		public void removePlayerListener(PlayerListener l) {
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public Control getControl(String type) {
			return null;
		}
	}
}
