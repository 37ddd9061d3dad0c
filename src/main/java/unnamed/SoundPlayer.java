/*
 * Sends SMS text and URLs through platformRequest and plays sounds read by StreamReader with an
 * MMAPI Player held in a static field.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import survol.FM.FM;

// Sounds through MMAPI, messages and other requests through the host.
public class SoundPlayer {

	public static String soundTypes;
	public static Player player;

	static {
		// Passing null lists the content types of every protocol; each is followed by a space.
		String[] types = Manager.getSupportedContentTypes(null);
		StringBuffer codes = new StringBuffer();
		for (int i = 0; i < types.length; i++) {
			codes.append(types[i]).append(' ');
		}
		soundTypes = codes.toString();
	}

	public static void sendSms(String number, String text) {
		// Hello FM is sent as sms:5551234?body=Hello%20FM.
		platformRequest("sms:" + number + "?body=" + UiUtil.urlEncode(text));
	}

	public static void platformRequest(String url) {
		try {
			FM.msFM.platformRequest(url);
		} catch (Throwable t) {
			Screen.reportError(t, 2801);
		}
	}

	public static void playSound(String name) {
		StreamReader reader = StreamReader.open(name, 1);
		if (reader == null) return;
		// Blocks the calling thread until the read is no longer pending.
		while (reader.isPending()) {
			reader.fill();
		}
		try {
			if (reader.isSuccessful()) {
				player = Manager.createPlayer(new ByteArrayInputStream(reader.buffer, 0, reader.length),
						name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
				player.start();
			}
		} catch (Throwable t) {
			Screen.reportError(t, 2802);
		}
		reader.close();
	}

	public static void stopSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
