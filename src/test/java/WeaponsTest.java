import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Weapons (routes), switched with #, their sprites drawn over the view. */
public class WeaponsTest {

	static final int GREEN = 0x00FF00, BLUE = 0x0000FF;

	static Object[] op(int code, Object... args) {
		return Pack.op(code, args);
	}

	@BeforeClass
	public static void start() throws Exception {
		byte[] main = Level.script(Level.setup(1, 2, 0, "########", "#......#", "#......#", "#......#", "########"),
				op(151, 8, 9, "/main.bmo"),
				// Tiles 11 (green) and 12 (blue), 20x20, from two PNG images.
				op(37, 2), op(38, 0, "/green.png"), op(38, 1, "/blue.png"),
				op(40, 2), op(41, 11, 0, 0, 0, 20, 20), op(41, 12, 1, 0, 0, 20, 20),
				op(71),
				op(107, 2), op(108, 1, 8), op(108, 2, 9), op(109, 1),
				// 131 counts in variable 0; Fire (130) shows layer value 1 for 20 frames.
				"loop", op(15, 131, Pack.to("switch")), op(15, 130, Pack.to("fire")), op(14),
				"switch", op(11, Pack.reg(0), 43, 1, 0), op(3, Pack.to("loop")),
				"fire", op(112, 1), op(13, 20), op(112, 0), op(3, Pack.to("loop")));
		// Weapon 1: free shots; layer 0 (value 0) green and layer 1 (value 1) blue, both centred at the bottom.
		byte[] first = Pack.script(op(110, 300, 10, 5, 0, 2),
				op(111, 0, 0, 11, 2, 1, 0, 0), op(111, 1, 1, 12, 2, 1, 0, 0));
		// Weapon 2: blue, 10 pixels from the right edge, at the bottom.
		byte[] second = Pack.script(op(110, 300, 10, 5, 0, 1), op(111, 0, 0, 12, 1, 1, 10, 0));
		Map<String, byte[]> files = Level.files(0, main, 8, first, 9, second);
		files.put("green.png", Pack.png(20, 20, GREEN));
		files.put("blue.png", Pack.png(20, 20, BLUE));
		Emu.start(files);
		// The view is drawn from the player's first move on.
		Emu.key(Emu.UP);
	}

	@Test
	public void hashSwitchesToTheNextWeaponWhoseScriptDrawsItsSprite() {
		Emu.waitUntil("weapon 1 drawn", () -> Emu.pixel(88, 134) == GREEN);
		int events = GameScreen.entities[0][22];
		Emu.key('#');
		Emu.waitUntil("weapon 2 drawn", () -> Emu.pixel(155, 134) == BLUE);
		Emu.frames(3);
		assertEquals(1, GameScreen.currentRoute);
		assertTrue("the 131 handler ran", GameScreen.entities[0][22] > events);
		assertNotEquals(GREEN, Emu.pixel(88, 134));
		Emu.key('#');
		Emu.waitUntil("back to weapon 1", () -> Emu.pixel(88, 134) == GREEN);
		assertEquals(0, GameScreen.currentRoute);
	}

	@Test
	public void theActiveLayerChoosesWhichSpriteIsDrawn() {
		Emu.waitUntil("layer 0", () -> Emu.pixel(88, 134) == GREEN);
		Emu.key(Emu.FIRE);
		Emu.waitUntil("layer 1", () -> Emu.pixel(88, 134) == BLUE);
		Emu.waitUntil("layer 0 again", () -> Emu.pixel(88, 134) == GREEN);
	}
}
