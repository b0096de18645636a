import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: the full-resolution view (view mode 0, renderFloor), with a wall texture cut from a file by 45. */
public class FloorViewTest {

	@BeforeClass
	public static void start() throws Exception {
		// Texture 1 is the right half (blue) of a 32x16 file whose left half is green; view mode 0.
		List<Object> setup = Level.setup(1, 1, 0, "#######", "#.....#", "#######");
		setup.set(2, Pack.op(45, 1, "/two.tex", 0, 0, 16, 0, 16, 16));
		setup.set(7, Pack.op(48, 176, 144, 0));
		byte[] script = Level.script(setup,
				Pack.op(59, 1), Pack.op(60, 7, 1, 1, 0), Pack.op(61, 7, 0, 1, 1), Pack.op(62, 7, 0, 0, 3, 0, 0, 0),
				Pack.op(66, 4), Pack.op(67, 1, 7, 170, 80, 24, 0),
				Pack.op(71), Pack.op(14));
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
	}
}
