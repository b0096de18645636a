/*
 * Drives the sound opcodes from a script that advances one stage per key press and checks each
 * Sound's state after every stage. First a file sound plays, then a tone replaces it. Next, opcode
 * 165 stops the tone, and finally switching sound off stops everything.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sounds (160-167) through the Sound stand-in; state 0 while playing, 1 stopped. */
public class SoundTest {

	@BeforeClass
	public static void start() throws Exception {
		Map<String, byte[]> files = Level.files(0, Pack.script(
				Pack.op(72, 1), Pack.op(160, 3),
				Pack.op(161, 0, 1, "/beep.wav"), Pack.op(162, 1, 440, 100), Pack.op(161, 2, 0, "/missing.ott"),
				Pack.op(167, 1), Pack.op(163, 0, 1),
				Pack.op(15, 136, Pack.to("b")), Pack.op(14),
				"b", Pack.op(164, 1, 1),
				Pack.op(15, 136, Pack.to("c")), Pack.op(14),
				"c", Pack.op(165, 1),
				Pack.op(15, 136, Pack.to("d")), Pack.op(14),
				// sound 0 plays, sound is switched off, sound 1 is asked to play
				"d", Pack.op(163, 0, 1), Pack.op(167, 0), Pack.op(163, 1, 1), Pack.op(114, 153, 0),
				Pack.op(8, 1, 1), Pack.op(14)));
		// The file data is added before start so the script can load sound 0; /missing.ott has no
		// entry, which leaves slot 2 null.
		files.put("beep.wav", new byte[] {1, 2, 3, 4});
		Emu.start(files);
	}

	static int state(int sound) {
		return GameScreen.sounds[sound].getState();
	}

	@Test
	public void onlyOneSoundPlaysAndSwitchingOffStopsAll() {
		assertEquals("sound 0 (a file) plays", 0, state(0));
		assertEquals("sound 1 (a tone) is loaded, stopped", 1, state(1));
		assertNull("a missing file gives no sound", GameScreen.sounds[2]);
		Emu.key('1');
		Emu.waitUntil("sound 1 plays", () -> state(1) == 0);
		assertEquals("sound 0 stopped for it", 1, state(0));
		Emu.key('1');
		Emu.waitUntil("165 stops sound 1", () -> state(1) == 1);
		Emu.key('1');
		Emu.waitUntil("the script", () -> GameScreen.entities[0][22 + 1] == 1);
		// Opcode 114 153 read the sound switch into variable 0, and 167 0 had turned that switch
		// off just before.
		assertEquals("sound off (114 153)", 0, GameScreen.entities[0][22]);
		assertEquals("167 stopped sound 0", 1, state(0));
		assertEquals("no sound plays while off", 1, state(1));
	}
}
