/*
 * Runs script commands through Screen.runScript in one MIDlet and checks the screen stack, the
 * shown Displayable, the SoundPlayer field and the URLs passed to the host. A MicroEmulator
 * message listener records each requested URL in requests, and shown waits 300 ms before reading
 * the Display.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import survol.FM.FM;

/** The script commands POP, FM, DIAL, SMS, PREQ, PLAY and ~~ through Screen.runScript. */
public class CommandTest {
	static final Vector requests = new Vector();

	@BeforeClass
	public static void start() throws Exception {
		// the host's answer to platformRequest: "MIDlet requests that the device handle the following URL: ..."
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				// Keeps the text after the first ": ", which is the requested URL.
				requests.addElement(text.substring(text.indexOf(": ") + 2));
			}
		});
		Phone.startBrowser("");
	}

	static Object shown() throws InterruptedException {
		Phone.pause(300);
		return Display.getDisplay(FM.msFM).getCurrent();
	}

	@Test
	public void popWithAndWithoutCount() throws Exception {
		Screen.runScript("|about");
		Screen.runScript("|about");
		// Two page scripts leave stackTop at 2; POP|1 removes one, while POP alone empties the
		// stack to 0 even after |FM raised it to 2.
		assertEquals(2, Screen.stackTop);
		Screen.runScript("|POP|1");
		assertEquals(1, Screen.stackTop);
		assertEquals("about", Screen.top().name);
		Screen.runScript("|FM");
		assertTrue(shown() == Screen.canvas);
		assertEquals(2, Screen.stackTop);
		Screen.runScript("|POP");
		assertEquals(0, Screen.stackTop);
		assertTrue(shown() == Screen.canvas);
	}

	@Test
	public void dialShowsNumberAndBackReturns() throws Exception {
		Screen.runScript("|DIAL|5551234|Call FM");
		TextBox box = (TextBox) shown();
		assertEquals("5551234", box.getString());
		assertEquals("Call FM", box.getTitle());
		FM.msFM.commandAction(FM.backCommand, box);
		assertTrue(shown() == Screen.canvas);
		Screen.runScript("|DIAL|123|");
		// An empty title falls back to "Press TALK to Call".
		assertEquals("Press TALK to Call", ((TextBox) shown()).getTitle());
		FM.msFM.commandAction(FM.backCommand, (TextBox) shown());
		assertTrue(shown() == Screen.canvas);
	}

	@Test
	public void smsAndPreqReachTheHost() throws Exception {
		Screen.runScript("|SMS|5551234|Hello FM");
		Screen.runScript("|PREQ|http://www.portal.example/");
		// Gives the messages 500 ms to arrive before both URLs are looked up.
		Phone.pause(500);
		assertTrue(requests.toString(), requests.contains("sms:5551234?body=Hello%20FM"));
		assertTrue(requests.toString(), requests.contains("http://www.portal.example/"));
	}

	@Test
	public void playStartsAPlayerAndANewPlayStopsTheLast() throws Exception {
		Screen.runScript("|PLAY|fake:beep.wav");
		Object first = SoundPlayer.player;
		assertNotNull(first);
		Screen.runScript("|PLAY|fake:beep.wav");
		assertNotNull(SoundPlayer.player);
		assertNotSame(first, SoundPlayer.player);
		// An empty |PLAY| leaves no player, and a name that cannot be read leaves none without
		// logging a throw.
		Screen.runScript("|PLAY|");
		assertNull(SoundPlayer.player);
		Screen.runScript("|PLAY|fake:nothing.wav");
		assertNull(SoundPlayer.player);
		assertEquals(-1, FM.getLog().indexOf("threw"));
	}

	@Test
	public void joinedCommandsRunInTurn() throws Exception {
		// ~~ joins two commands: the sound starts at once and the SEEK is waited on for up to 5 s.
		Screen.runScript("|PLAY|fake:beep.wav~~|SEEK|\\Portal\\Music\\Jazz");
		assertNotNull(SoundPlayer.player);
		for (int i = 0; i < 100 && Screen.engine.currentPath != null; i++) {
			Phone.pause(50);
		}
		Phone.pause(300);
		assertEquals("\\Portal\\Music\\Jazz", Phone.panel().getPath());
	}
}
