/*
 * Checks panel navigation in one MIDlet started once for the class: each test first moves with a
 * |SEEK| script, then presses keys or drags the pointer and compares the selected panel's path and
 * depth. seek waits for the engine to clear currentPath, and tapToNext presses until the path
 * changes, so the tests wait on results rather than on fixed times alone.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import survol.FM.FM;

/** The panel browser's keys and pointer, and the SEEK/GOTO paths. */
public class BrowseTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startBrowser("oem: mp\n");
	}

	static String path() {
		return Phone.panel().getPath();
	}

	/** Runs a script and waits until the browser has followed its path. */
	static String seek(String script) throws InterruptedException {
		Screen.runScript(script);
		// At most 200 polls of 50 ms, about 10 s, then 300 ms more for the move to settle.
		for (int i = 0; i < 200 && Screen.engine.currentPath != null; i++) {
			Phone.pause(50);
		}
		Phone.pause(300);
		return path();
	}

	/** Taps a key until the selected panel changes. */
	static String tapToNext(int key) throws InterruptedException {
		String from = path();
		// Gives up after 8 presses and returns the unchanged path.
		for (int i = 0; i < 8 && from.equals(path()); i++) {
			Phone.press(key);
		}
		return path();
	}

	@Test
	public void upAndDownCrossParents() throws Exception {
		assertEquals("\\Portal\\News\\Sport", seek("|SEEK|\\Portal\\News\\Sport"));
		assertEquals("past the childless About", "\\Portal\\Server\\Online", tapToNext(Phone.DOWN));
		assertEquals("\\Portal\\News\\Sport", tapToNext(Phone.UP));
	}

	@Test
	public void rightZoomsInAndLeftOut() throws Exception {
		seek("|SEEK|\\Portal\\News");
		assertEquals(2, Phone.panel().depth);
		for (int i = 0; i < 8; i++) {
			Phone.press(Phone.LEFT);
		}
		assertEquals("never above the top panel", "\\Portal\\News", path());
		// \Portal\News is 12 characters long, so this checks that the new panel lies under News.
		assertEquals("\\Portal\\News", tapToNext(Phone.RIGHT).substring(0, 12));
		assertEquals(3, Phone.panel().depth);
		assertEquals("\\Portal\\News", tapToNext(Phone.LEFT));
	}

	@Test
	public void childlessPanelSpringsBack() throws Exception {
		assertEquals("\\Portal\\About", seek("|SEEK|\\Portal\\About"));
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.pause(500);
		assertEquals("\\Portal\\About", path());
		// A childless panel at depth 2 gets the limit 1900 from Element.animateOffset, so the
		// position stays below 2000.
		assertTrue(Screen.engine.pos < 2000);
	}

	@Test
	public void heldKeyAndPointerDragKeepMoving() throws Exception {
		seek("|SEEK|\\Portal\\News\\Local");
		Screen.canvas.keyPressed(Phone.DOWN);
		Phone.pause(1500);
		Screen.canvas.keyReleased(Phone.DOWN);
		Phone.pause(400);
		// Holding DOWN for 1.5 s repeats past the last child of News into another parent at the
		// same depth.
		assertTrue(path(), !path().startsWith("\\Portal\\News\\") && Phone.panel().depth == 3);
		String from = path();
		// Dragging 60 pixels upward moves to a different panel without changing depth.
		Screen.canvas.pointerPressed(100, 150);
		Screen.canvas.pointerDragged(100, 90);
		Phone.pause(600);
		Screen.canvas.pointerReleased(100, 90);
		Phone.pause(400);
		assertFalse(from.equals(path()));
		assertEquals(3, Phone.panel().depth);
	}

	@Test
	public void seekFollowsPathsAndDropsUnknownStep() throws Exception {
		assertEquals("\\Portal\\News\\World", seek("|SEEK|\\Portal\\News\\World"));
		assertEquals("\\Portal\\News\\Sport", seek("|SEEK|..\\Sport"));
		assertEquals("\\Portal\\Music\\Jazz", seek("|SEEK|..\\..\\Music\\Jazz"));
		assertEquals("\\Portal\\Music", seek("|SEEK|.."));
		// An unknown step is logged with DE=208 and the walk ends with currentPath cleared.
		seek("|SEEK|\\Portal\\Nope");
		assertTrue(FM.getLog().indexOf("DE=208: Nope") >= 0);
		assertNull(Screen.engine.currentPath);
	}

	@Test
	public void gotoRunsThePanelsAction() throws Exception {
		Screen.runScript("|GOTO|\\Portal\\About");
		assertTrue(Phone.waitForTop(TemplatePage.class));
		assertEquals("about", Screen.top().name);
		assertEquals("\\Portal\\About", path());
		Phone.press(Phone.FIRE);
		assertTrue(Screen.top() instanceof BrowserAdapter);
	}
}
