import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** A text screen (sceneMode 1) scrolls its text; Fire opens a name entry; key events 136-138. */
public class TextScreenTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start(Level.files(0, Pack.script(
				Pack.op(49, "/palette.bin"), Pack.op(139, 1), Pack.op(141, 1, 0, 0, 0), Pack.op(121, 4, 2),
				Pack.op(22, 4), Pack.op(23, 0, "Chapter %d:|one two three four five six seven eight nine ten"
						+ " eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty"),
				Pack.op(25, 1, 0, 1, 2),
				// scrolling text of string 1 at 8,8, 160x40, white on black, speed 64, line gap 2
				Pack.op(135, 1, 1, 1, 8, 8, 160, 40, 3, 0, 0, 64, 2, 0),
				Pack.op(72, 1),
				Pack.op(15, 137, Pack.to("name")), Pack.op(14),
				// Fire: a new layer with a name entry of string 2 over the letters "ABC"
				"name", Pack.op(122), Pack.op(23, 2, "AAA"), Pack.op(134, 2, 1, 2, 8, 60, 60, 16, 3, 0, 0, 1, "ABC"),
				Pack.op(15, 138, Pack.to("done")), Pack.op(14),
				"done", Pack.op(8, 0, 1), Pack.op(15, 136, Pack.to("any")), Pack.op(14),
				"any", Pack.op(8, 1, 1), Pack.op(14))));
	}

	/** The text box as the screen shows it. */
	static int[] box() {
		int[] px = new int[160 * 40];
		for (int k = 0; k < px.length; k++) px[k] = Emu.pixel(8 + k % 160, 8 + k / 160);
		return px;
	}

	static int var(int n) {
		return GameScreen.entities[0][22 + n];
	}

	@Test
	public void textScrollsThenFireOpensANameEntry() {
		assertEquals("Chapter 2:|one", GameScreen.strings[1].substring(0, 14));
		int[] top = box();
		// '|' ends the first line, "Chapter 2:", which is centred: nothing is drawn on its left.
		for (int k = 0; k < 160 * 10; k++) {
			if (k % 160 < 30) assertNotEquals("left of the first line", 0xFFFFFF, top[k]);
		}
		Emu.hold(Emu.UP, 200);
		assertArrayEquals("Up at the top leaves the text", top, box());
		Emu.hold(Emu.DOWN, 300);
		assertFalse("Down scrolls the text", Arrays.equals(top, box()));
		Emu.hold(Emu.DOWN, 2500);
		assertTrue("the last line shows", GameScreen.textFits);
		Emu.hold(Emu.UP, 4000);
		assertArrayEquals("Up scrolls back to the top", top, box());

		Emu.key(Emu.FIRE);
		Emu.waitUntil("the name entry (137)", () -> GameScreen.entryWidget != -1);
		for (int key : new int[] {Emu.UP, Emu.RIGHT, Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.UP}) Emu.key(key);
		assertEquals("B, then A down wraps to C, the caret stops at the end", "BCB", GameScreen.strings[2]);
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitUntil("event 138", () -> var(0) == 1);
		Emu.key('1');
		Emu.waitUntil("event 136", () -> var(1) == 1);
	}
}
