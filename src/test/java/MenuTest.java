import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A menu (sceneMode 2) of an action, an option list and the language item. */
public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		byte[] main = Pack.script(Pack.op(72, 2), Pack.op(49, "/palette.bin"), Pack.op(121, 8, 2),
				Pack.op(22, 8), Pack.op(23, 1, "Easy"), Pack.op(23, 2, "Hard"),
				Pack.op(29, 2), Pack.op(30, "en", "English"), Pack.op(30, "de", "Deutsch"),
				// item 1 action (event 70); 2 options "Easy"/"Hard" shown in string 5 (event 71); 3 language in string 6
				Pack.op(142, 3, 0), Pack.op(143, 1, 70), Pack.op(144, 2, 71, 2, 0, 5, 1, 2), Pack.op(145, 3, 0, 6),
				Pack.op(125, 1, 0), // black screen
				Pack.op(147, 3, 1), Pack.op(136, 2, 10, 10, 20, 20, 0, 0, 4, 255, 1, 0, 0), // red square while item 3 is selected
				Pack.op(15, 70, Pack.to("start")), Pack.op(15, 71, Pack.to("option")),
				"wait", Pack.op(14),
				"start", Pack.op(11, Pack.reg(0), (int) '+', 1, 0), Pack.op(15, 70, Pack.to("start")), Pack.op(3, Pack.to("wait")),
				"option", Pack.op(146, 2, 1), Pack.op(15, 71, Pack.to("option")), Pack.op(3, Pack.to("wait")));
		Emu.start(Level.files(0, main));
	}

	static int var(int n) {
		return GameScreen.entities[0][22 + n];
	}

	@Test
	public void upDownChooseAndFireOrTheLeftSoftKeyUseTheItem() {
		Emu.waitUntil("square hidden", () -> Emu.pixel(20, 20) == 0);
		Emu.key(Emu.UP); // wraps from the first item to the last
		Emu.waitUntil("square shown with the language item", () -> Emu.pixel(20, 20) == 0xFF0000);
		Emu.key(Emu.FIRE);
		assertEquals("Deutsch", GameScreen.strings[6]);
		assertEquals(1, GameScreen.localeIndex);
		Emu.key(Emu.DOWN); // wraps to the first item
		Emu.waitUntil("square hidden again", () -> Emu.pixel(20, 20) == 0);
		Emu.key(Emu.FIRE);
		Emu.waitUntil("the action's event", () -> var(0) == 1);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.SOFT_LEFT);
		assertEquals("Hard", GameScreen.strings[5]);
		Emu.waitUntil("146 reads option 1", () -> var(1) == 1);
		Emu.key(Emu.FIRE); // the options wrap
		assertEquals("Easy", GameScreen.strings[5]);
		Emu.waitUntil("146 reads option 0", () -> var(1) == 0);
	}
}
