import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The full-resolution view (view mode 0, renderFullRes), with a wall texture cut from a file by 45; a unit whose tile is undefined is not drawn. */
public class FullResViewTest {

	@BeforeClass
	public static void start() throws Exception {
		// Texture 1 is the right half (blue) of a 32x16 file whose left half is green; view mode 0.
		List<Object> setup = Level.setup(1, 1, 0, "#######", "#.....#", "#######");
		setup.set(2, Pack.op(45, 1, "/two.tex", 0, 0, 16, 0, 16, 16));
		setup.set(7, Pack.op(48, 176, 144, 0));
		byte[] script = Level.script(setup,
				Pack.op(59, 1), Pack.op(60, 7, 1, 1, 0), Pack.op(61, 7, 0, 1, 1), Pack.op(62, 7, 0, 0, 3, 0, 0, 0),
				Pack.op(66, 4), Pack.op(67, 1, 7, 170, 80, 24, 0),
				// Key 3 sends event 200, on which 46 and 47 make a tile table holding only the wall,
				// now red, so the unit's tile is left undefined.
				Pack.op(102, 1), Pack.op(103, 1, 9, 0, 0, 0, 0, 0, 200), Pack.op(104, 1, 35, 2), Pack.op(106, 1),
				Pack.op(71), Pack.op(15, 200, Pack.to("retile")), Pack.op(14),
				"retile", Pack.op(46, 3), Pack.op(47, 1, 16, 16, 2, 2, 0, 0, 0, 0), Pack.op(14));
		Map<String, byte[]> files = Level.files(0, script);
		files.put("two.tex", Pack.texture(new int[][] {{0x00F0, 0x000F}}, 32, 16, (x, y) -> x < 16 ? 0 : 1));
		Emu.start(files);
	}

	@Test
	public void viewShowsTheCutTextureSkyFloorAndUnit() {
		Emu.waitUntil("the far wall drawn", () -> Emu.pixel(88, 72) == 0x0000FF);
		assertEquals(Level.SKY, Emu.pixel(88, 10));
		assertEquals(Level.FLOOR, Emu.pixel(88, 130));
		assertEquals("the unit, ahead and to the left", 0xFF0000, Emu.pixel(52, 72));
		Emu.key('3');
		Emu.waitUntil("the walls red", () -> Emu.pixel(88, 72) == 0xFF0000);
		assertNotEquals("the unit, its tile undefined, is not drawn", 0x0000FF, Emu.pixel(44, 64));
	}
}
