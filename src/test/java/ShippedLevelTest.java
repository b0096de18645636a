import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameMIDlet starts GameScreen on the shipped /main.bmo and paints frame after frame. */
public class ShippedLevelTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start(null);
	}

	@Test
	public void upWalksIntoTheLevelAndTheViewShowsItsWall() {
		int x = Battlefield.playerX;
		Emu.hold(Emu.UP, 300);
		assertTrue("the player moved east", Battlefield.playerX > x);
		// The view starts at y 38; looking east along row 4, the far wall's dark face fills the middle.
		Emu.frames(2);
		assertEquals(0x775544, Emu.pixel(88, 38 + 72));
	}
}
