import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walking into and out of a cell marked by 120 sends its enter and leave events. */
public class MapEventsTest {

	@BeforeClass
	public static void start() throws Exception {
		byte[] main = Level.script(Level.setup(1, 1, 0, "#####", "#.E.#", "#####"),
				Pack.op(119, 1), Pack.op(120, 1, (int) 'E', 60, 61), Pack.op(71),
				Pack.op(15, 60, Pack.to("in")), Pack.op(15, 61, Pack.to("out")),
				"wait", Pack.op(14),
				// the handlers count the events and keep the player's position (116)
				"in", Pack.op(11, Pack.reg(0), (int) '+', 1, 0), Pack.op(116, 2, 3, 0),
				Pack.op(15, 60, Pack.to("in")), Pack.op(3, Pack.to("wait")),
				"out", Pack.op(11, Pack.reg(1), (int) '+', 1, 1), Pack.op(116, 4, 5, 0),
				Pack.op(15, 61, Pack.to("out")), Pack.op(3, Pack.to("wait")));
		Emu.start(Level.files(0, main));
	}

	static int var(int n) {
		return GameScreen.entities[0][22 + n];
	}

	@Test
	public void walkingThroughTheMarkedCellSendsEnterOnceThenLeave() {
		Emu.press(Emu.UP);
		Emu.waitUntil("the leave event", () -> var(1) == 1);
		Emu.release(Emu.UP);
		assertEquals("enter sent once", 1, var(0));
		assertEquals("entered in column 2", 2, var(2) >> 6);
		assertEquals("left into column 3", 3, var(4) >> 6);
	}
}
