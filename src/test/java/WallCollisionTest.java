import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A wall stops the player short of it on one axis while the other axis still moves (sliding). */
public class WallCollisionTest {

	@BeforeClass
	public static void start() throws Exception {
		// The player starts at (96, 160) facing north-east (45 degrees).
		byte[] script = Level.script(Level.setup(1, 2, 45, "#####", "#...#", "#...#", "#####"), Pack.op(71), Pack.op(14));
		Emu.start(Level.files(0, script));
	}

	@Test
	public void wallsStopThePlayerShortAndLetItSlide() {
		Emu.press(Emu.UP);
		Emu.waitUntil("the north wall stops the player", () -> Battlefield.playerY == 69);
		int x = Battlefield.playerX;
		Emu.waitUntil("sliding east into the corner", () -> Battlefield.playerX == 250);
		Emu.release(Emu.UP);
		assertTrue("it slid along the wall from x " + x, x < 240);
		assertEquals(69, Battlefield.playerY);
	}
}
