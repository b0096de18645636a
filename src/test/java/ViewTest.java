import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The textured view (view mode 1, renderDoubled) with walls, background and a unit sprite; 57
 * and 58, on a map 50 columns wide.
 */
public class ViewTest {

	static final int RED = 0xFF0000;

	@BeforeClass
	public static void start() throws Exception {
		// A corridor east of the player, closed by a door 'D' (a wall) at column 4; a unit template
		// with the red sprite tile 3 and one unit 74 units ahead of the player. Beyond the door, 3008
		// units from the player, a unit whose script 5 reads its distance into variable 0 and marks
		// variable 1.
		String wall = "##################################################";
		List<Object> setup = Level.setup(1, 1, 0, wall, "#...D" + wall.substring(6).replace('#', '.') + "#", wall);
		setup.set(10, Pack.op(52, 3));
		setup.add(13, Pack.op(53, 2, (int) 'D', 1, 1, 1, 1, 4));
		byte[] script = Level.script(setup,
				Pack.op(151, 5, 5, "/main.bmo"),
				Pack.op(59, 1), Pack.op(60, 7, 1, 1, 0), Pack.op(61, 7, 0, 1, 1), Pack.op(62, 7, 0, 0, 3, 0, 0, 0),
				Pack.op(66, 4), Pack.op(67, 1, 7, 170, 96, 24, 0), Pack.op(67, 2, 7, 3104, 96, 24, 5),
				Pack.op(58, 0, 1, (int) 'D'), Pack.op(58, 2, 3, (int) '#'), Pack.op(58, 4, 5, (int) 'Z'),
				Pack.op(71),
				// Once the player has backed off west of x 96, the door cell becomes floor.
				"wait", Pack.op(116, 6, 7, 0), Pack.op(10, Pack.reg(6), (int) '<', 96, Pack.to("open")),
				Pack.op(13, 1), Pack.op(3, Pack.to("wait")),
				"open", Pack.op(57, Pack.reg(0), Pack.reg(1), (int) '.'), Pack.op(14));
		byte[] far = Pack.script("l", Pack.op(65, 102, 0), Pack.op(8, 1, 1), Pack.op(13, 1), Pack.op(3, Pack.to("l")));
		Emu.start(Level.files(0, script, 5, far));
	}

	static int var(int n) {
		return GameScreen.entities[0][22 + n];
	}

	@Test
	public void viewShowsWallsSkyFloorAndUnitAndTheScriptOpensTheDoor() {
		// The unit keeps the view updating, so it draws without a key.
		Emu.waitUntil("the door drawn", () -> Emu.pixel(88, 48) == Level.WALL);
		assertEquals(Level.SKY, Emu.pixel(88, 10));
		assertEquals(RED, Emu.pixel(88, 72));
		assertEquals(Level.FLOOR, Emu.pixel(88, 130));
		// 58: the door's cell; the first '#' in reading order; -1 for a character not on the map.
		assertEquals("D col", 4, var(0));
		assertEquals("D row", 1, var(1));
		assertEquals("# col", 0, var(2));
		assertEquals("# row", 0, var(3));
		assertEquals(-1, var(4));
		assertEquals(-1, var(5));
		Emu.waitUntil("the far unit's script", () -> Battlefield.unitHandles[1][23] == 1);
		assertEquals("the far unit's distance", 3008, Battlefield.unitHandles[1][22]);
		Emu.hold(Emu.DOWN, 300);
		Emu.waitUntil("the sky where the door was", () -> Emu.pixel(88, 48) == Level.SKY);
		assertEquals(RED, Emu.pixel(88, 72));
	}
}
