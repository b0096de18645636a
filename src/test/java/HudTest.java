/*
 * Starts the game once on a 7x7 level whose main script loads two solid-colour PNGs, cuts tiles 10
 * to 12 from them, sets up resource 7 and nine HUD widgets, and stores the results of the
 * resource-clamping rules in variables 1 to 5 before opcode 71. Tests then read screen pixels to
 * check each widget, press key 1 to toggle the minimap, and press key 3 to send event 50, whose
 * handler opens a layer on one press and closes it on the next. All tests share one running
 * MIDlet, so the key tests press each key twice and leave the minimap and layer as they found
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resources and the HUD widgets, keys 1 and 3; the rules for clamping resources. */
public class HudTest {

	/**
	 * WALL is entry 1 of Level.COLORS, the colour the key-3 test expects where the handler's new
	 * layer covers the HUD.
	 */
	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00, WALL = 0xA08060;

	@BeforeClass
	public static void start() throws Exception {
		// A trace of the rules: resource 8 is set to 90, and adding 50 gives 140, stored as 100 in
		// variable 1; subtracting 150 gives -50 in variable 2; resource 124 at 5 less 3 is 2 in
		// variable 3; spending 5 more clamps at 0 and sends 132, whose handler "empty" stores 0 in
		// variable 4 and counts in variable 5, while without 132 the jump to "cont" would skip
		// both.
		byte[] main = Level.script(Level.setup(1, 1, 0, "#######", "#.....#", "#.....#", "#.....#", "#.....#", "#....E#", "#######"),
				Pack.op(37, 2), Pack.op(38, 0, "/red.png"), Pack.op(38, 1, "/green.png"),
				Pack.op(40, 3), Pack.op(41, 10, 0, 0, 0, 16, 16), Pack.op(41, 11, 1, 0, 0, 16, 16), Pack.op(41, 12, 0, 0, 0, 16, 16),
				Pack.op(22, 2), Pack.op(23, 1, "HUD"), Pack.op(139, 1), Pack.op(141, 1, 0, 0, 0),
				// resource 7: max 120, tile 11 when selected, 12 when not, key 3 sends event 50
				Pack.op(102, 3), Pack.op(103, 7, 120, 0, 11, 0, 12, 0, 50),
				Pack.op(104, 7, (int) '+', 30), Pack.op(104, 7, (int) '#', 2), Pack.op(106, 7),
				Pack.op(127, 2, 10, 0, 150, 0), // image: tile 10 (red) at 0,150
				Pack.op(128, 3, 7, 20, 150, 40, 8, 6, 5, 0, 0), // bar 40x8: green part, blue rest
				Pack.op(129, 4, 7, 64, 150, 0, 0), // icon of resource 7
				Pack.op(133, 5, 1, 1, 90, 150, 40, 16, 0, 7, 0, 0), // label "HUD", black on yellow
				Pack.op(136, 6, 140, 150, 16, 8, 0, 0, 6, 255, 1, 0, 0), // filled blue rectangle
				Pack.op(137, 7, 5, 160, 150, 4, 0), // script 5 draws with variables 160, 150, 4
				Pack.op(136, 8, 0, 172, 40, 40, 0, 0, 4, 255, 1, 0, 1), // red under the minimap, every frame
				Pack.op(130, 40, 40, 4, 1, 0, 7, 1), Pack.op(132, 9, 0, 172, 1, 1), Pack.op(131, (int) 'E', 6),
				Pack.op(151, "/main.bmo", 5, 5),
				// rules: 104 clamps at the maximum only; spendResource (96) clamps at 0 and sends 132
				Pack.op(103, 8, 100, 0, 0, 0, 0, 0, 0), Pack.op(104, 8, (int) '=', 90), Pack.op(104, 8, (int) '+', 50),
				Pack.op(105, 8, 1), Pack.op(104, 8, (int) '-', 150), Pack.op(105, 8, 2),
				Pack.op(103, 124, 10, 0, 0, 0, 0, 0, 0), Pack.op(104, 124, (int) '=', 5), Pack.op(15, 132, Pack.to("empty")),
				Pack.op(96, 3), Pack.op(105, 124, 3), Pack.op(96, 5), Pack.op(3, Pack.to("cont")),
				"empty", Pack.op(105, 124, 4), Pack.op(11, Pack.reg(5), (int) '+', 1, 5),
				"cont", Pack.op(71), Pack.op(15, 50, Pack.to("use")),
				"wait", Pack.op(14),
				"use", Pack.op(11, Pack.reg(0), (int) '+', 1, 0), Pack.op(104, 7, (int) '+', 30),
				Pack.op(122), Pack.op(125, 10, 1), Pack.op(15, 50, Pack.to("back")), Pack.op(3, Pack.to("wait")),
				"back", Pack.op(123), Pack.op(124, 0), Pack.op(15, 50, Pack.to("use")), Pack.op(3, Pack.to("wait")));
		// Opcode 138 takes its position and size from variables 0 to 2, which widget 7 fills with
		// 160, 150 and 4; the cast passes the instruction as one item of the varargs array.
		byte[] draw = Pack.script((Object) Pack.op(138, 3, Pack.reg(0), Pack.reg(1), Pack.reg(2), 0, 8, 8, 1, 0, 0));
		// main.bmo holds the main script as id 0 and the drawing script as id 5, next to the
		// palette, textures and background from Level.files.
		Map<String, byte[]> files = Level.files(0, main, 5, draw);
		// Images 0 and 1 for opcode 38; tile 11, the icon shown while resource 7 is selected, is
		// cut from the green one.
		files.put("red.png", Pack.png(16, 16, RED));
		files.put("green.png", Pack.png(16, 16, GREEN));
		Emu.start(files);
	}

	/**
	 * Variable n of the main script lives in register 22 + n of entity 0.
	 */
	static int var(int n) {
		return GameScreen.entities[0][22 + n];
	}

	@Test
	public void widgetsDrawTheHud() {
		// Two frames make sure the HUD has been drawn since start.
		Emu.frames(2);
		assertEquals("image", RED, Emu.pixel(8, 158));
		// Value 30 of maximum 120 fills a quarter of the 40 px bar, about x 20 to 29, so x 25 is
		// green and x 55 blue.
		assertEquals("bar: value part", GREEN, Emu.pixel(25, 154));
		assertEquals("bar: rest", BLUE, Emu.pixel(55, 154));
		assertEquals("icon: the selected item's tile", GREEN, Emu.pixel(72, 158));
		assertEquals("label box", YELLOW, Emu.pixel(129, 165));
		boolean ink = false;
		// Stops at the first pixel in the label box that is not yellow, which can only be text
		// ink.
		for (int x = 90; x < 130 && !ink; x++) for (int y = 150; y < 166 && !ink; y++) ink = Emu.pixel(x, y) != YELLOW;
		assertTrue("label text", ink);
		assertEquals("rectangle", BLUE, Emu.pixel(148, 154));
		assertEquals("script-drawn square", RED, Emu.pixel(164, 154));
		// minimap: 7x7 cells of 4 px centred in 40x40 (offset 6); cells within 1 of the player are drawn
		assertEquals("minimap: player", GREEN, Emu.pixel(11, 183));
		assertEquals("minimap: floor near the player", 0, Emu.pixel(15, 187));
		assertEquals("minimap: cell marked by 131", BLUE, Emu.pixel(27, 199));
		// This pixel is inside the minimap's 40x40 area but outside its centred grid, so it shows
		// the background.
		assertEquals("minimap: background", YELLOW, Emu.pixel(1, 173));
	}

	@Test
	public void key1ShowsAndHidesTheMinimap() {
		// Waits for the shown state first, so a layer or key press left by another test does not
		// fail it.
		Emu.waitUntil("minimap shown", () -> Emu.pixel(1, 173) == YELLOW);
		Emu.key('1');
		// With the minimap hidden, widget 8, drawn every frame, shows red there.
		Emu.waitUntil("minimap hidden", () -> Emu.pixel(1, 173) == RED);
		Emu.key('1');
		Emu.waitUntil("minimap shown again", () -> Emu.pixel(1, 173) == YELLOW);
	}

	@Test
	public void key3SendsTheSelectedItemsEventWhoseHandlerOpensAndClosesALayer() {
		// The count is read first because another test may already have run the handler.
		int uses = var(0);
		Emu.key('3');
		Emu.waitUntil("the handler ran", () -> var(0) == uses + 1);
		Emu.waitUntil("the new layer's fill hides the HUD", () -> Emu.pixel(8, 158) == WALL && Emu.pixel(1, 173) == WALL);
		Emu.key('3');
		// The second press reaches the "back" handler, whose 123 and 124 close the layer and
		// re-register "use".
		Emu.waitUntil("layer closed and redrawn", () -> Emu.pixel(8, 158) == RED);
		Emu.frames(1);
		// The handler added 30, so 60 of 120 fills half the bar, past x 35.
		assertEquals("the bar shows the value added by the handler", GREEN, Emu.pixel(35, 154));
	}

	@Test
	public void resourcesClampAtTheMaximumAndSpendingClampsAtZeroAndSends132() {
		assertEquals("90 + 50 clamps at the maximum 100", 100, var(1));
		assertEquals("104 may drop below 0", -50, var(2));
		assertEquals("5 - 3 leaves 2 and sends nothing", 2, var(3));
		assertEquals("2 - 5 clamps at 0", 0, var(4));
		assertEquals("132 sent once", 1, var(5));
	}
}
