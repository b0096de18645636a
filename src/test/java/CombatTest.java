import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fire hits the unit under the cross-hair; units shoot the player and explode. */
public class CombatTest {

	static final int YELLOW = 0xFFFF00;

	static Object[] op(int code, Object... args) {
		return Pack.op(code, args);
	}

	@BeforeClass
	public static void start() throws Exception {
		byte[] main = Level.script(Level.setup(1, 2, 0, "########", "#......#", "#......#", "#......#", "########"),
				op(151, 5, 9, "/main.bmo"),
				// Resources: 1 a key-3 item sending 200, 2 ammunition (2), 124 the player's health (100).
				op(102, 3), op(103, 1, 9, 0, 0, 0, 0, 0, 200), op(104, 1, 35, 2), op(106, 1),
				op(103, 2, 9, 0, 0, 0, 0, 0, 0), op(104, 2, 61, 2),
				op(103, 124, 100, 0, 0, 0, 0, 0, 0), op(104, 124, 61, 100),
				op(74, 7),
				// Template 1: a target (targetable, health 10); 2: a shooter that is not a target; 3: a watcher.
				op(59, 3),
				op(60, 1, 1, 0, 5), op(61, 1, 0, 1, 1), op(62, 1, 0, 0, 3, 0, 0, 0),
				op(63, 1, 100, 1), op(63, 1, 102, 10),
				op(60, 2, 1, 0, 6), op(61, 2, 0, 1, 1), op(62, 2, 0, 0, 3, 0, 0, 0),
				op(63, 2, 101, 1), op(63, 2, 106, 30), op(63, 2, 103, 500), op(63, 2, 125, 100), op(63, 2, 105, 100),
				op(60, 3, 1, 0, 9), op(61, 3, 0, 1, 1), op(62, 3, 0, 0, 3, 0, 0, 0),
				op(66, 3),
				op(71),
				// The shooter stands in front of the target, on the player's line of sight.
				op(67, 1, 2, 224, 160, 24, 0),
				op(67, 2, 1, 352, 160, 24, 0),
				// The watcher stands at the corner of the tile south of the player's, half a tile off on each axis.
				op(67, 3, 3, 64, 192, 24, 0),
				// Weapon 1 (script 8): range 300, 10 % of the width, damage 5, trigger resource 2.
				op(107, 1), op(108, 1, 8), op(109, 1),
				op(15, 132, Pack.to("empty")),
				"loop", op(15, 130, Pack.to("shot")), op(14),
				"shot", op(113), op(11, Pack.reg(0), 43, 1, 0), op(3, Pack.to("loop")),
				"empty", op(8, 1, 1), op(3, Pack.to("loop")));
		byte[] target = Pack.script("w", op(15, 128, Pack.to("hit")), op(15, 129, Pack.to("dead")), op(14),
				"hit", op(11, Pack.reg(0), 43, 1, 0), op(3, Pack.to("w")),
				"dead", op(8, 1, 1), op(14));
		byte[] shooter = Pack.script(op(15, 200, Pack.to("shoot")), op(14),
				"shoot", op(95, 1), op(15, 200, Pack.to("boom")), op(14),
				"boom", op(98, 256, 100, 2), op(15, 200, Pack.to("last")), op(14),
				"last", op(95, 0), op(14));
		byte[] weapon = Pack.script(op(110, 300, 10, 5, 2, 0), op(2));
		// Reads its line of sight to the player (property 107) into variable 0, then marks variable 1.
		byte[] watcher = Pack.script(op(65, 107, 0), op(8, 1, 1), op(14));
		Emu.start(Level.files(0, main, 5, target, 6, shooter, 8, weapon, 9, watcher));
	}

	static int resource(int id) {
		return GameScreen.resourceTable[GameScreen.findResourceIndex(id)][1];
	}

	static int unitVar(int slot, int n) {
		return Battlefield.unitHandles[slot][22 + n];
	}

	@Test
	public void fireWithAmmunitionHitsTheUnitUnderTheCrossHairUntilItDies() {
		short[] target = Battlefield.unitTable[1];
		Emu.waitUntil("the target under the cross-hair", () -> Battlefield.nearestSprite == target);
		Emu.key(Emu.FIRE);
		Emu.waitUntil("event 128", () -> unitVar(1, 0) == 1);
		assertEquals(5, target[6]);
		assertEquals(1, resource(2));
		Emu.key(Emu.FIRE);
		Emu.waitUntil("event 129", () -> unitVar(1, 1) == 1);
		assertEquals(0, target[6]);
		assertEquals(0, resource(2));
		// No ammunition: no event 130, so the script's shot count stays at 2.
		Emu.key(Emu.FIRE);
		Emu.frames(5);
		assertEquals(2, GameScreen.entities[0][22]);
		assertEquals(0, target[6]);
	}

	@Test
	public void aUnitDiagonallyNextToThePlayerSeesIt() {
		Emu.waitUntil("the watcher's script", () -> unitVar(2, 1) == 1);
		assertEquals(1, unitVar(2, 0));
	}

	@Test
	public void unitsShootingAndExplodingSpendTheHealthResourceAndFlashTheView() {
		assertNotEquals(YELLOW, Emu.pixel(1, 70));
		Emu.key('3');
		Emu.waitUntil("the shot (95) spends 30", () -> resource(124) == 70);
		Emu.waitUntil("the flash", () -> Emu.pixel(1, 70) == YELLOW);
		// 98 at distance 128 of range 256 spends 100 * 128 / 256 = 50.
		Emu.key('3');
		Emu.waitUntil("the explosion spends 50", () -> resource(124) == 20);
		// 95 with 0 spends 30 without aiming, which empties 124: event 132.
		Emu.key('3');
		Emu.waitUntil("event 132", () -> GameScreen.entities[0][23] == 1);
		assertEquals(0, resource(124));
	}
}
