/*
 * Loads two documents, forces Screen.logMemory onto its low-memory path, and checks that only the
 * document not on screen is pruned and reloads on return; then checks the low-memory warning page
 * and how Screen.oomLevel moves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import survol.FM.FM;

public class MemoryTest {

	@Test
	public void lowMemoryPrunesOtherDocumentsThenWarns() throws Exception {
		Phone.startBrowser("app: o(2)\n");
		Element one = Phone.seek("\\Portal\\Memory\\One");
		Element two = Phone.seek("\\Portal\\Memory\\Two");
		assertEquals("\\Portal\\Memory\\Two", two.getPath());
		assertEquals(2, one.loader.state);
		assertNotNull(one.firstChild);
		int live = Element.liveCount;
		int low = FM.lowMemThreshold, high = FM.highMemThreshold;
		// Raising both thresholds to 2^30 forces the low-memory path for this one call; they are
		// restored at once.
		FM.lowMemThreshold = FM.highMemThreshold = 1 << 30;
		Screen.logMemory(true);
		FM.lowMemThreshold = low;
		FM.highMemThreshold = high;
		assertNull(one.firstChild);
		assertEquals(0, one.loader.state);
		// Pruning One removes two elements, so the count drops by 2, matching the
		// Ns<before>><after> log entry.
		assertEquals(live - 2, Element.liveCount);
		assertNotNull(two.firstChild);
		assertTrue(LabelView.cache.capacity < LabelView.cache.maxCapacity);
		assertTrue(ImageSprite.cache.capacity < ImageSprite.cache.maxCapacity);
		assertTrue(FM.getLog(), FM.getLog().indexOf("Ns" + live + ">" + (live - 2)) > 0);
		Phone.seek("\\Portal\\Memory\\One");
		assertEquals(2, one.loader.state);
		assertNotNull(one.firstChild);

		Screen.reportError(null, 1025);
		assertTrue(Phone.waitForTop(TemplatePage.class));
		TemplatePage page = (TemplatePage) Screen.top();
		assertEquals("repErr", page.templateName);
		assertEquals("Warning! Low memory", page.params[2]);
		assertEquals(2, Screen.oomLevel);
		Screen.reportError(new IllegalStateException("x"), 7);
		// A second error while the warning shows leaves the level at 2; only after POP does a new
		// error bring it to 1.
		assertEquals(2, Screen.oomLevel);
		Screen.runScript("|POP");
		Screen.reportError(null, 7);
		Phone.pause(300);
		assertEquals(1, Screen.oomLevel);
		assertTrue(Screen.top() instanceof BrowserAdapter);
	}
}
