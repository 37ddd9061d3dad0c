/*
 * Checks the double-press debug keys on the browser: 7 opens the SLOG page, 1 and 3 toggle
 * SettingsLoader.logKeys and logLoads, and * twice then a key sets softKeys[0] or, with *, flips
 * hasSelect. Each step reads the shared SettingsLoader fields right after the presses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import survol.FM.FM;

public class DebugKeysTest {

	private static void twice(char key) throws InterruptedException {
		Phone.press(key);
		Phone.press(key);
	}

	@Test
	public void sameKeyTwiceOnTheBrowser() throws Exception {
		Phone.startBrowser("");
		twice('7');
		assertTrue(Screen.top() instanceof TemplatePage);
		assertEquals("SLOG", Screen.top().name);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForTop(BrowserAdapter.class));
		twice('1');
		assertTrue(SettingsLoader.logKeys);
		twice('3');
		assertTrue(SettingsLoader.logLoads);
		// 51 is the character code of '3'; it appears in the log once logLoads is on.
		assertTrue(FM.getLog().indexOf("key51") > 0);
		twice('3');
		twice('1');
		assertFalse(SettingsLoader.logKeys || SettingsLoader.logLoads);
		// different keys in a row toggle nothing
		Phone.press('1');
		Phone.press('3');
		Phone.press('1');
		assertFalse(SettingsLoader.logKeys || SettingsLoader.logLoads);
		// * twice, then a key: that key selects; * as the key switches the select command
		twice('*');
		Phone.press('5');
		assertEquals('5', SettingsLoader.softKeys[0]);
		boolean hasSelect = SettingsLoader.hasSelect;
		twice('*');
		Phone.press('*');
		assertEquals(!hasSelect, SettingsLoader.hasSelect);
		Phone.seek("\\Portal\\About");
		// On About, 5 now acts as the select key and opens the action page.
		Phone.press('5');
		assertEquals("about", Screen.top().name);
		// not on other pages
		twice('7');
		assertEquals("about", Screen.top().name);
	}
}
