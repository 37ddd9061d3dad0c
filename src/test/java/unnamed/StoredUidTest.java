package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

import survol.FM.FM;

public class StoredUidTest {

	/**
	 * 60 s bounds both the child JVM and the restart.
	 */
	@Test(timeout = 60000)
	public void uidKeptInRecordStoreAcrossRestart() throws Exception {
		// first run in another JVM, given uid, with MicroEmulator's file RecordStore under a fresh user.home
		File home = Files.createTempDirectory("home").toFile();
		Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless", "--usesystemclassloader",
				"--rms", "file", "--propertiesjad", Phone.jad("uid: u-42\nlid: l-1\n"), "survol.FM.FM")
				.redirectErrorStream(true).start();
		BufferedReader log = new BufferedReader(new InputStreamReader(first.getInputStream()));
		String line;
		// Reads until a line starts with uid=u-42; line is null if the output ended first, and the
		// assert below then fails.
		while ((line = log.readLine()) != null && !line.startsWith("uid=u-42")) {
		}
		first.destroy();
		assertNotNull(line);
		// restart here without the properties: uid comes from the store, lid (not stored) is gone
		System.setProperty("user.home", home.getPath());
		// A memory store would start empty and lose the stored uid.
		Phone.rms = "file";
		Phone.start("");
		assertEquals("u-42", FM.getStored("uid"));
		assertEquals("u-42", FileBrowser.store.getAttribute("uid"));
		assertNull(FileBrowser.store.getAttribute("lid"));
	}
}
