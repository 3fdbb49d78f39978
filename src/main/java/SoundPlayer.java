import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI tracks through MMAPI; a track is the handle load returns.
 */
public class SoundPlayer {
	private Vector players = new Vector();
	private Player playing;
	private int volume = 100;

	/**
	 * Prefetches the tune at path; its handle is -1 when it cannot be played.
	 */
	public int load(String path) {
		try {
			Player player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(path), "audio/midi");
			player.prefetch();
			players.addElement(player);
			return players.size() - 1;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Plays the track loops times, or without end for 0.
	 */
	public void play(int track, int loops) {
		stop();
		if (track < 0)
			return;
		try {
			playing = (Player) players.elementAt(track);
			playing.setLoopCount(loops > 0 ? loops : -1);
			VolumeControl control = (VolumeControl) playing.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume);
			playing.start();
		} catch (Exception e) {
		}
	}

	public void setVolume(int percent) {
		volume = percent;
	}

	public void stop() {
		try {
			if (playing != null)
				playing.stop();
		} catch (Exception e) {
		}
		playing = null;
	}
}
