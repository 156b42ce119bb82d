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
		currentPlayer = null;
		currentSoundId = -1;
		Game.musicPlaying = false;
	}

	static boolean isLoaded(int idx) {
		int k;
		return soundStreams != null && idx >= 0 && idx < soundStreams.length && soundStreams[idx] != null
				&& (k = GameUtil.indexOf(SoundIds.ids, idx)) >= 0 && players[k] != null;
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
		int k = GameUtil.indexOf(SoundIds.ids, idx);
		if (k < 0 || players == null || players[k] == null) {
			return;
		}
		Player p = players[k];
		try {
			if (currentPlayer != null) {
				currentPlayer.stop();
			}
			if (p.getState() == Player.STARTED) {
				p.stop();
			}
			p.setLoopCount(loop ? -1 : 1);
			p.prefetch();
			p.setMediaTime(0);
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null && volumes != null) {
				vc.setLevel(volumes[idx]);
			}
			p.start();
			currentPlayer = p;
			currentSoundId = idx;
			Game.musicPlaying = music;
		} catch (Exception e) {
		}
	}
}
