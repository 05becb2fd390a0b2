package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A voice that plays its slot's sample bytes (AppTHQblob.slotValues) through one media Player,
 * made anew for each start or resume. Any failure only leaves the voice silent.
 */
public final class SimplePlayer extends ChannelPlayer implements PlayerListener {
	private Player player;
	private VolumeControl volumeControl;
	private boolean over;
	private boolean heard;
	private long openedAt;

	boolean open(long position, int volume) {
		// A previous Player is always closed first, so a voice holds at most one.
		close();
		try {
			final byte[] data = (byte[]) AppTHQblob.slotValues[slot.id];
			// Standard MIDI files begin with MThd; all other data is played as WAV.
			final boolean midi = data.length > 3 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd';
			final Player p = Manager.createPlayer(new ByteArrayInputStream(data), midi ? "audio/midi" : "audio/x-wav");
			p.addPlayerListener(this);
			p.realize();
			// The control may be missing; setVolume then does nothing.
			volumeControl = (VolumeControl) p.getControl("VolumeControl");
			// player is set before start so that this player's END_OF_MEDIA passes the check in
			// playerUpdate.
			player = p;
			setVolume(volume);
			if (position > 0) {
				p.setMediaTime(position);
			}
			over = heard = false;
			openedAt = Clock.now();
			p.start();
			return true;
		}
		catch (Throwable t) {
			// No data, a format the device does not take, or no sound device.
			close();
			return false;
		}
	}

	long close() {
		final Player p = player;
		// Fields are cleared before closing, so events from the closing player fail the p ==
		// player test.
		player = null;
		volumeControl = null;
		long position = 0;
		if (p != null) {
			try {
				position = p.getMediaTime();
				p.close();
			}
			catch (Throwable t) {}
		}
		return position;
	}

	void setVolume(int volume) {
		if (volumeControl != null) {
			volumeControl.setLevel(volume);
		}
	}

	boolean isOver() {
		// A player whose media time is still 0 a second after it started has no working sound
		// device behind it and would never report its end, so it is taken as over.
		if (!heard && player != null) {
			try {
				heard = player.getMediaTime() != 0;
			}
			catch (Throwable t) {}
			if (!heard && Clock.now() - openedAt > 1000) {
				over = true;
			}
		}
		return over;
	}

	public void playerUpdate(Player p, String event, Object eventData) {
		// Events of a player already closed are ignored.
		if (p == player && PlayerListener.END_OF_MEDIA.equals(event)) {
			over = true;
		}
	}
}
