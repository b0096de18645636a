import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The player cannot approach a close blocking unit but may back away; a unit with solid off does not. */
public class UnitCollisionTest {

	@BeforeClass
	public static void start() throws Exception {
		// The player starts at (160, 96) facing east; template 7 blocks (the default), template 8
		// has property 98 (solid) set to 0. Unit 1 (of 7) stands 54 units ahead, unit 2 (of 8)
		// 80 units behind.
		byte[] script = Level.script(Level.setup(2, 1, 0, "#######", "#.....#", "#######"),
				Pack.op(59, 2), Pack.op(60, 7, 1, 1, 0), Pack.op(61, 7, 0, 1, 1), Pack.op(62, 7, 0, 0, 3, 0, 0, 0),
				Pack.op(60, 8, 1, 1, 0), Pack.op(61, 8, 0, 1, 1), Pack.op(62, 8, 0, 0, 3, 0, 0, 0), Pack.op(63, 8, 98, 0),
				Pack.op(66, 4), Pack.op(67, 1, 7, 214, 96, 24, 0), Pack.op(67, 2, 8, 80, 96, 24, 0),
				Pack.op(71), Pack.op(14));
		Emu.start(Level.files(0, script));
	}

	@Test
	public void closeEnabledUnitsBlockOnlyTheApproach() {
		Emu.hold(Emu.UP, 200);
		assertEquals("the blocking unit blocks", 160, Battlefield.playerX);
		Emu.hold(Emu.DOWN, 100);
		assertTrue("backing away is allowed", Battlefield.playerX < 160);
		Emu.hold(Emu.DOWN, 400);
		assertTrue("the non-blocking unit does not block", Battlefield.playerX < 130);
	}
}
