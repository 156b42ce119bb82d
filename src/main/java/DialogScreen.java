import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player: loaded streams and players, and one channel. A new sound stops the previous
 * one. Sound indexes 0..9 are music and follow the music setting, all others the sound setting.
 */
final class DialogScreen {
	static Player currentPlayer;
	static int currentSoundId = -1;

	static ByteArrayInputStream[] soundStreams;
	static int[] soundTypes;
	static Player[] players;
	static int delay;
	static int[] volumes;

	private DialogScreen() {
	}

	/** Stops the channel. The players stay allocated for reuse. */
	static void close() {
		try {
			if (currentPlayer != null) {
				currentPlayer.stop();
			}
		} catch (Exception e) {
		}
		// These are cleared even if stop threw, so a player that failed to stop is not kept as the
		// current one.
		currentPlayer = null;
		currentSoundId = -1;
		Game.musicPlaying = false;
	}

	static boolean isLoaded(int idx) {
		int slot;
		// The stream is indexed by sound index, but the player is indexed by the sound's position
		// in SoundIds.ids. Both must exist.
		return soundStreams != null && idx >= 0 && idx < soundStreams.length && soundStreams[idx] != null
				&& (slot = GameUtil.indexOf(SoundIds.ids, idx)) >= 0 && players[slot] != null;
	}

	static void play(int idx) {
		play(idx, false, false);
	}

	/** force plays even while its setting is off (TileScreen's sound-on click). */
	static void play(int idx, boolean loop, boolean force) {
		boolean music = idx >= 0 && idx <= 9;
		if (!force && !(music ? Game.musicEnabled : Game.soundEnabled)) {
			return;
		}
		// Players are looked up by position in SoundIds.ids, not by sound index. An index missing
		// from that list plays nothing.
		int slot = GameUtil.indexOf(SoundIds.ids, idx);
		if (slot < 0 || players == null || players[slot] == null) {
			return;
		}
		Player player = players[slot];
		try {
			if (currentPlayer != null) {
				currentPlayer.stop();
			}
			// A player that is still running is stopped first, so that setMediaTime(0) and start
			// replay it from the beginning.
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			// A loop count of -1 repeats until stopped.
			player.setLoopCount(loop ? -1 : 1);
			player.prefetch();
			player.setMediaTime(0);
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null && volumes != null) {
				// volumes is indexed by sound index, not by player slot.
				volume.setLevel(volumes[idx]);
			}
			player.start();
			currentPlayer = player;
			currentSoundId = idx;
			Game.musicPlaying = music;
		} catch (Exception e) {
		}
	}
}
