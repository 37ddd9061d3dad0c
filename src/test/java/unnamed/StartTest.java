/*
 * Starts the phone with no properties and checks that the home TemplatePage shows first, then a
 * BrowserAdapter whose panel sits two levels deep under \Portal\.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void showsSplashThenBrowser() throws Exception {
		Phone.start("");
		assertTrue(Screen.top() instanceof TemplatePage);
		assertEquals("home", Screen.top().name);
		assertTrue(Phone.waitForTop(BrowserAdapter.class));
		Element panel = Phone.panel();
		assertEquals(2, panel.depth);
		assertTrue(panel.getPath(), panel.getPath().startsWith("\\Portal\\"));
	}
}
