/*
 * Starts a local HTTP server as a separate java process, points the MIDlet's fm base URL at it
 * with uid 42, and checks what the MIDlet requests and shows. A reader thread appends each line
 * the server prints to requests, and count finds a request line there, so tests compare GET counts
 * before and after an action. Tests run in name order and share the MIDlet, its loaded documents
 * and the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import survol.FM.FM;

/** Documents, images, drop-down options and the log upload through the portal server's stand-in.
 * By name order, the first test makes the first HTTP request, and the second opens a page on a panel
 * whose document no test has loaded yet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalTest {
	static Process portal;
	static StringBuffer requests = new StringBuffer();
	static File posts = new File("target/posted.txt");

	@BeforeClass
	public static void startPortal() throws Exception {
		posts.delete();
		// Runs the server's source file directly, passing the stubs/portal folder and the posts
		// file as arguments.
		portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalServer.java",
				"stubs/portal", posts.getPath()).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(portal.getInputStream()));
		// The first line carries the port after a five-character prefix.
		String port = out.readLine().substring(5);
		new Thread() {
			public void run() {
				try {
					// Keeps draining the process output for the rest of the run.
					for (String line; (line = out.readLine()) != null; ) requests.append(line).append('\n');
				} catch (Exception e) {
				}
			}
		}.start();
		Phone.startBrowser("fm: http://localhost:" + port + "/fm/\nuid: 42\n");
	}

	@AfterClass
	public static void stopPortal() {
		portal.destroy();
	}

	static Element find(String path) {
		Element e = FileBrowser.store;
		// Walks names between backslashes from the store: for \Portal\Server, i=1 and j=7 give
		// Portal, then i=8 and j=-1 give Server and set i to 0, which ends the loop.
		for (int i = 1, j; i > 0; i = j + 1) {
			j = path.indexOf('\\', i);
			String name = path.substring(i, j < 0 ? path.length() : j);
			for (e = e.firstChild; !name.equals(e.getName()); e = e.nextSibling) {
			}
		}
		return e;
	}

	static String names(Element e) {
		String s = "";
		// Lists every child, unnamed ones included.
		for (e = e.firstChild; e != null; e = e.nextSibling) s += e.getName() + ",";
		return s;
	}

	static Element seek(String path) throws Exception {
		// Back to the browser first, then 700 ms more for loads the move starts.
		Screen.pop(0);
		Phone.seek(path);
		Phone.pause(700);
		return Phone.panel();
	}

	static String pageText() {
		String s = "";
		for (MenuItem m = ((TemplatePage) Screen.top()).document.firstItem; m != null; m = m.nextItem) {
			if (m.text != null) s += m.text + " ";
		}
		return s;
	}

	static int count(String request) {
		int n = 0;
		// Each search restarts one past the last match start, so overlapping matches count too.
		for (int i = 0; (i = requests.indexOf(request, i) + 1) > 0; n++) {
		}
		return n;
	}

	@Test
	public void enteringAPanelLoadsItsDocumentAndReloadsIt() throws Exception {
		Element ticker = seek("\\Portal\\Server\\Ticker");
		assertEquals("Headlines,Weather,No city,", names(ticker));
		// The img of the second child resolves against its document's name.
		assertEquals("fm:logo_16x16.png", ticker.firstChild.nextSibling.imageUrl);
		int loads = count("GET /fm/news.xml");
		// After 3.5 s, leaving the panel and returning fetches news.xml exactly once more.
		Phone.pause(3500);
		Phone.press(Phone.UP);
		Phone.press(Phone.DOWN);
		Phone.pause(1000);
		assertEquals(loads + 1, count("GET /fm/news.xml"));
	}

	@Test
	public void aFailedOpenDoesNotStopLaterLoads() throws Exception {
		String fm = FileBrowser.store.getAttribute("fm");
		// Dropping "http" and prefixing "htp" breaks the scheme, so the first open fails.
		FileBrowser.store.setAttribute("fm", "htp" + fm.substring(4));
		Screen.pop(0);
		Screen.runScript("|color");
		Phone.pause(1000);
		FileBrowser.store.setAttribute("fm", fm);
		Screen.runScript("|color");
		for (int i = 0; i < 50 && count("GET /fm/colors.txt") == 0; i++) Phone.pause(100);
		assertEquals(1, count("GET /fm/colors.txt"));
	}

	@Test
	public void countOfKidsIsMinusOneUntilTheDocumentIsIn() throws Exception {
		Screen.pop(0);
		Element online = find("\\Portal\\Server\\Online");
		// With Online as action panel the page's nkids reads its count: -1 while the loader's
		// state is below 2, then 3.
		Screen.setActionPanel(online);
		Screen.runScript("|online");
		// the stand-in can answer before runScript returns; then the page already shows the count
		String first = pageText();
		assertTrue(first, first.indexOf("Items: -1") >= 0
				|| DocNode.stateOf(online.loader) == 2 && first.indexOf("Items: 3") >= 0);
		for (int i = 0; i < 50 && pageText().indexOf("Items: 3") < 0; i++) Phone.pause(100);
		assertTrue(pageText(), pageText().indexOf("Items: 3") >= 0);
		assertEquals("Headlines,Weather,City news,", names(online));
		// Display.setCurrent takes effect later, on MicroEmulator's event thread
		for (int i = 0; i < 50 && Display.getDisplay(FM.msFM).getCurrent() != ((TemplatePage) Screen.top()).document; i++) Phone.pause(100);
		assertEquals(((TemplatePage) Screen.top()).document, Display.getDisplay(FM.msFM).getCurrent());
		for (int i = 0; i < 50 && count("GET /fm/logo_16x16.png") == 0; i++) Phone.pause(100);
		assertEquals(1, count("GET /fm/logo_16x16.png"));
	}

	@Test
	public void dropDownTakesItsOptionsFromTheServer() throws Exception {
		Screen.pop(0);
		// the drop-down's load is refused (no retry) while another download, e.g. the logo, holds a connection
		for (int i = 0; i < 50 && Screen.busyCounters[9] > '0'; i++) Phone.pause(100);
		Screen.runScript("|color");
		OptionMenu drop = null;
		// Polls up to 5 s until the page holds an OptionMenu with three options.
		for (int i = 0; i < 50 && (drop == null || drop.count < 3); i++) {
			Phone.pause(100);
			for (MenuItem m = ((TemplatePage) Screen.top()).document.firstItem; m != null; m = m.nextItem) {
				if (m instanceof OptionMenu) drop = (OptionMenu) m;
			}
		}
		assertEquals("Red,Green,Blue", drop.labels[0] + "," + drop.labels[1] + "," + drop.labels[2]);
		// selected is 1 and the global color is g.
		assertEquals(1, drop.selected);
		assertEquals("g", TemplatePage.getGlobal("color"));
	}

	@Test
	public void failedLoadLeavesThePanelEmptyAndTheBrowserWorking() throws Exception {
		Element missing = seek("\\Portal\\Server\\Missing");
		// State 2 with no children, and UP still moves to Ticker.
		assertEquals(2, missing.loader.state);
		assertEquals(null, missing.firstChild);
		Phone.press(Phone.UP);
		assertEquals("Ticker", Phone.panel().getName());
	}

	@Test
	public void keyNineTwicePostsTheLog() throws Exception {
		Screen.pop(0);
		// Two presses of 9 post the log with the uid from the JAD; the server writes the body to
		// posts.
		Phone.press('9');
		Phone.press('9');
		for (int i = 0; i < 50 && !posts.exists(); i++) Phone.pause(100);
		String body = new String(Files.readAllBytes(posts.toPath()));
		assertTrue(body, body.startsWith("log=") && body.indexOf("&uid=42") > 0);
		assertEquals("SLOG", Screen.top().name);
	}
}
