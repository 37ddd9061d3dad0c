package unnamed;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import survol.FM.FM;

/** Starts the MIDlet in MicroEmulator's headless mode in this JVM, presses its keys and waits on it. */
public class Phone {
	/**
	 * Negative key codes for the direction and fire keys; printable keys are passed as their
	 * characters, such as '1' or '*'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** The RecordStore kind MicroEmulator is started with: "memory" or "file" (kept under user.home). */
	public static String rms = "memory";

	/** Writes a JAD file with the given lines ("key: value\n") and returns its path. */
	public static String jad(String properties) throws Exception {
		File jad = File.createTempFile("phone", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// The extra properties follow the fixed lines, so each must end with \n.
		out.write("MIDlet-1: FM, , survol.FM.FM\nMIDlet-Name: FM\nMIDlet-Vendor: survol\nMIDlet-Version: 1.0\n" + properties);
		out.close();
		return jad.getPath();
	}

	/** Starts the MIDlet with the given JAD lines ("key: value\n"). */
	public static void start(String properties) throws Exception {
		// The tests read the MIDlet's static fields directly, so it must load through the system
		// class loader in this JVM.
		final String[] args = {"--usesystemclassloader", "--rms", rms, "--propertiesjad", jad(properties), "survol.FM.FM"};
		Thread host = new Thread() {
			public void run() {
				Headless.main(args);
			}
		};
		// A daemon thread, so a host that never returns does not keep the JVM alive after the
		// tests.
		host.setDaemon(true);
		host.start();
		// Waits at most 100 × 50 ms = 5 s for a first screen, and returns either way.
		for (int i = 0; i < 100 && Screen.top() == null; i++) {
			Thread.sleep(50);
		}
	}

	/** Starts the MIDlet and waits for the panel browser. */
	public static void startBrowser(String properties) throws Exception {
		start(properties);
		waitForTop(BrowserAdapter.class);
		pause(300);
	}

	public static boolean waitForTop(Class type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (type.isInstance(Screen.top())) return true;
			Thread.sleep(50);
		}
		// Reached after 200 × 50 ms = 10 s without a match.
		return false;
	}

	public static void pause(int ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	/** Presses and releases a key on the shown canvas, then lets the MIDlet tick. */
	public static void press(int keyCode) throws InterruptedException {
		Object shown = Display.getDisplay(FM.msFM).getCurrent();
		// A shown HtmlPage receives the keys itself; anything else sends them to the browser
		// canvas.
		if (shown instanceof HtmlPage) {
			((HtmlPage) shown).keyPressed(keyCode);
			((HtmlPage) shown).keyReleased(keyCode);
		} else {
			Screen.canvas.keyPressed(keyCode);
			Screen.canvas.keyReleased(keyCode);
		}
		pause(400);
	}

	/** Runs |SEEK| to the panel path (e.g. "\\Portal\\About") and waits until the browser is on it. */
	public static Element seek(String path) throws InterruptedException {
		Screen.runScript("|SEEK|" + path);
		// Up to 10 s; a path that is never reached just times out, and the current panel is
		// returned.
		for (int i = 0; i < 200 && !path.equals(panel().getPath()); i++) {
			Thread.sleep(50);
		}
		pause(300);
		return panel();
	}

	public static Element panel() {
		return Screen.engine.getPanel();
	}
}
