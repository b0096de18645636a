/*
 * Sets the device locale to German, then runs a script that registers three locales, loads string
 * 10002 from the txt file matching the chosen locale, drops dynamic strings 10001 to 10009, and
 * writes the locale picked under four settings into strings 1 to 4 through menu locale items.
 * Tests read GameScreen.strings and GameScreen.dynamicStrings directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Locales (29-32), string files NAME_LOCALE.res (26-28) and the device's locale. */
public class LanguageTest {

	@BeforeClass
	public static void start() throws Exception {
		// MicroEmulator headless reports no microedition.locale to this MIDlet (null); this device is German.
		System.setProperty("microedition.locale", "de-DE");
		// Trace: 31 with index 0 picks English; 31 -1 with default 2 picks Francais; clearing the
		// default picks the device's Deutsch; a new list of Italiano and Francais, lacking German,
		// falls back to its first entry.
		Map<String, byte[]> files = Level.files(0, Pack.script(
				Pack.op(22, 8), Pack.op(26, 2),
				Pack.op(29, 3), Pack.op(30, "en", "English"), Pack.op(30, "de", "Deutsch"), Pack.op(30, "fr", "Francais"),
				Pack.op(31, -1),
				Pack.op(27, 10002, 10002, "/txt"),
				Pack.op(24, Pack.sid(10002), 0),
				Pack.op(28, 10001, 10009),
				// selection order, each shown by a menu's locale item (145) in strings 1-4
				Pack.op(142, 4, 0),
				Pack.op(32, 2), Pack.op(31, 0), Pack.op(145, 1, 0, 1),
				Pack.op(31, -1), Pack.op(145, 2, 0, 2),
				Pack.op(32, -1), Pack.op(31, -1), Pack.op(145, 3, 0, 3),
				Pack.op(29, 2), Pack.op(30, "it", "Italiano"), Pack.op(30, "fr", "Francais"),
				Pack.op(31, -1), Pack.op(145, 4, 0, 4),
				Pack.op(14)));
		// Only English and German files exist, so a German device must read txt_de.res.
		files.put("txt_en.res", Pack.strings(10001, "Hello", 10002, "World"));
		files.put("txt_de.res", Pack.strings(10001, "Hallo", 10002, "Welt"));
		Emu.start(files);
	}

	@Test
	public void theDeviceLocaleChoosesTheStringFile() {
		assertEquals("key 10002 of txt_de.res", "Welt", GameScreen.strings[0]);
		assertNull("dropped by 28", GameScreen.dynamicStrings[0]);
	}

	@Test
	public void localeSelectionOrder() {
		assertEquals("an explicit index beats the default", "English", GameScreen.strings[1]);
		assertEquals("the default (32) beats the device", "Francais", GameScreen.strings[2]);
		assertEquals("the device's language", "Deutsch", GameScreen.strings[3]);
		assertEquals("no match: the first locale", "Italiano", GameScreen.strings[4]);
	}
}
