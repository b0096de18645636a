import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Save and load (155, 156) in the RecordStore "settings", properties (114, 115), high scores (172-174). */
public class SettingsTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start(Level.files(0, Pack.script(
				Pack.op(102, 1), Pack.op(22, 4),
				// high scores: 500 300 100 0 0, then a 300 named NEW (its rank in variable 7), a 50, a 200, a 0
				Pack.op(172, 500, 7), Pack.op(172, 300, 7), Pack.op(172, 100, 7),
				Pack.op(23, 2, "NEW"), Pack.op(172, 300, 7), Pack.op(173, Pack.reg(7), 2),
				Pack.op(172, 50, 8), Pack.op(172, 200, 9), Pack.op(172, 0, 10),
				Pack.op(72, 1), Pack.op(15, 136, Pack.to("go")), Pack.op(14),
				// any key: save twice (add, then overwrite), change the values, load and read them back
				"go", Pack.op(115, 154, 1), Pack.op(155),
				Pack.op(23, 0, "ANN"), Pack.op(115, 154, 2), Pack.op(115, 104, 1), Pack.op(173, 1, 0), Pack.op(155),
				Pack.op(115, 154, 0), Pack.op(115, 104, 0), Pack.op(172, 900, 0), Pack.op(156),
				Pack.op(114, 154, 1), Pack.op(114, 104, 2), Pack.op(174, 1, 3, 1),
				Pack.op(115, 7, 42), Pack.op(115, 7, 43), Pack.op(114, 7, 4), Pack.op(114, 8, 5),
				Pack.op(8, 6, 1), Pack.op(14))));
	}

	static int var(int n) {
		return GameScreen.entities[0][22 + n];
	}

	@Test
	public void settingsAreReadBackAfterASave() {
		// MicroEmulator keeps record stores in memory: each test class starts with none.
		Emu.key('1');
		Emu.waitUntil("the script", () -> var(6) == 1);
		assertEquals("difficulty", 2, var(1));
		assertEquals("vibration", 1, var(2));
		assertEquals("top score", 500, var(3));
		assertEquals("top name, tagged with the difficulty", "[SF]ANN", GameScreen.strings[1]);
		assertEquals("property 7, updated", 43, var(4));
		assertEquals("property 8, absent", -1, var(5));
	}

	@Test
	public void aNewScoreGoesAboveEqualOnesAndTheLastDropsOut() {
		assertEquals(2, var(7));
		assertEquals(5, var(8));
		assertEquals(4, var(9));
		assertEquals("no place", 0, var(10));
		assertArrayEquals(new int[] {500, 300, 300, 200, 100}, GameScreen.recordScores);
		assertEquals("[R]NEW", GameScreen.recordNames[1]);
		assertEquals("-----", GameScreen.recordNames[2]);
	}
}
