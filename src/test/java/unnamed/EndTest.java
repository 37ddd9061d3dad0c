/*
 * Checks that after |END and 500 ms MIDletBridge reports a MIDlet other than FM.msFM.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import survol.FM.FM;

public class EndTest {

	@Test
	public void endEndsTheMidlet() throws Exception {
		Phone.startBrowser("");
		assertSame(FM.msFM, MIDletBridge.getCurrentMIDlet());
		Screen.runScript("|END");
		Phone.pause(500);
		assertNotSame(FM.msFM, MIDletBridge.getCurrentMIDlet());
	}
}
