/*
 * Starts the emulated phone with a property text and checks that each oem, app, oemkey and server
 * setting reaches its static field or stored attribute. It also checks that ps.txt only fills keys
 * the JAD lacks and that lid is added to fm: request URLs. Finally, after msKeys matches an entry
 * of Screen.oemKeys, Screen.initOem forces oem to "ms" and resets several flags.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import survol.FM.FM;

public class SettingsTest {

	@Test
	public void settingsFromPropertiesElsePsTxt() throws Exception {
		// Each line of the text is a key and its value; the oem, app and oemkey lines pack several
		// settings that the assertions below read back one by one.
		Phone.start("oem: s?*mpf h(3) r(-4)\napp: C(33554687) C(67174144) o(2) H(20) x(12) y(14)\n"
				+ "oemkey: S(-6) M(-7)\nplatform: midp-test\nfm: http://127.0.0.1:9/fm/\naid: a-1\nlid: l-2\npsa: jad\n");
		assertTrue(SettingsLoader.hasSelect && SettingsLoader.hasMenu && SettingsLoader.selectFirst);
		assertTrue(SettingsLoader.logKeys && SettingsLoader.logLoads && SettingsLoader.usePointer && TextEditItem.digitGameActions);
		assertEquals(3, Screen.memThreshold);
		assertEquals(4, SettingsLoader.repeatDelay);
		assertTrue(SettingsLoader.actOnPress);
		assertArrayEquals(new int[] {0, 0, 255}, UiUtil.PALETTE[2]);
		assertArrayEquals(new int[] {0, 255, 0}, UiUtil.PALETTE[4]);
		assertEquals(2, Screen.lowMemMark);
		assertEquals(1, Screen.oomLevel);
		assertEquals(20, HtmlPage.headerHeight);
		assertEquals(12, FileBrowser.cellWidth);
		assertEquals(14, FileBrowser.cellHeight);
		assertArrayEquals(new int[] {-6, -7}, SettingsLoader.softKeys);
		assertEquals("midp-test", FM.msPlatform);
		Element store = FileBrowser.store;
		assertEquals("http://127.0.0.1:9/fm/", store.getAttribute("fm"));
		assertEquals("a-1", store.getAttribute("aid"));
		assertEquals("l-2", store.getAttribute("lid"));
		assertNull(store.getAttribute("uid"));
		// ps.txt: the first line is skipped, CRLF and LF lines are read, the JAD wins
		assertNull(Screen.getProperty("psz"));
		assertEquals("jad", Screen.getProperty("psa"));
		assertEquals("crlf", Screen.getProperty("psb"));
		assertEquals("lf", Screen.getProperty("psc"));
		// lid..uid go with every server request (aid does not)
		assertEquals("http://127.0.0.1:9/fm/a.txt?q=1&lid=l-2", StreamReader.open("fm:a.txt?q=1", 0).url);
		// on the phones Screen.oemKeys names, oem is "ms" whatever the property says
		FM.msKeys = Screen.oemKeys[1] + "7";
		// initOem rereads the oem settings once msKeys is set, so memThreshold and repeatDelay
		// become 4 and 6 rather than the values from the property text.
		Screen.initOem();
		assertEquals("ms", store.getAttribute("oem"));
		assertTrue(SettingsLoader.hasSelect && SettingsLoader.hasMenu);
		assertFalse(SettingsLoader.selectFirst || SettingsLoader.logKeys || SettingsLoader.logLoads);
		assertEquals(4, Screen.memThreshold);
		assertEquals(6, SettingsLoader.repeatDelay);
	}
}
