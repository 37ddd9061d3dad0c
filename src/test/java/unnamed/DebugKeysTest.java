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
		assertTrue(SettingsLoader.hasQuestion);
		twice('3');
		assertTrue(SettingsLoader.hasStar);
		assertTrue(FM.getLog().indexOf("key51") > 0);
		twice('3');
		twice('1');
		assertFalse(SettingsLoader.hasQuestion || SettingsLoader.hasStar);
		// different keys in a row toggle nothing
		Phone.press('1');
		Phone.press('3');
		Phone.press('1');
		assertFalse(SettingsLoader.hasQuestion || SettingsLoader.hasStar);
		// * twice, then a key: that key selects; * as the key switches the select command
		twice('*');
		Phone.press('5');
		assertEquals('5', SettingsLoader.oemKeys[0]);
		boolean toggle = SettingsLoader.toggle;
		twice('*');
		Phone.press('*');
		assertEquals(!toggle, SettingsLoader.toggle);
		Phone.seek("\\Portal\\About");
		Phone.press('5');
		assertEquals("about", Screen.top().name);
		// not on other pages
		twice('7');
		assertEquals("about", Screen.top().name);
	}
}
