import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Templates, spawning, unit scripts. Slots: 0 'c' on the map, 1 walker, 2 sentry, 3 stepper, 4 post, 5 turner. */
public class UnitsTest {

	static final int RED = 0xFF0000;

	static Object[] op(int code, Object... args) {
		return Pack.op(code, args);
	}

	@BeforeClass
	public static void start() throws Exception {
		List<Object> main = Level.setup(1, 2, 0,
				"##########", "#.....c..#", "#........#", "#........#", "##########", "#........#", "##########");
		main.addAll(Arrays.asList(op(151, 5, 9, "/main.bmo"),
				// Key 3 sends event 200 (resource 1 shown as a selectable item).
				op(102, 1), op(103, 1, 9, 0, 0, 0, 0, 0, 200), op(104, 1, 35, 2), op(106, 1),
				// Templates: 1 without a script; 2 with script 7, nearRange 100 and health 7.
				op(59, 3),
				op(60, 1, 1, 0, 0), op(61, 1, 0, 1, 1), op(62, 1, 0, 0, 3, 0, 0, 0),
				op(60, 2, 1, 0, 7), op(61, 2, 0, 1, 1), op(62, 2, 0, 0, 3, 0, 0, 0),
				op(63, 2, 115, 100), op(63, 2, 102, 7),
				// Template 3: four facing rows of two animation frames.
				op(60, 3, 1, 0, 9), op(61, 3, 0, 4, 2)));
		for (int cell = 0; cell < 8; cell++) main.add(op(62, 3, cell / 2, cell % 2, 3, 0, 0, 0));
		main.addAll(Arrays.asList(
				op(66, 6),
				op(68, (int) 'c', 1, 24, 6),
				op(71),
				op(67, 1, 1, 224, 224, 24, 5),
				op(67, 2, 2, 352, 160, 24, 0),
				// In the closed row 5: the stepper at column 1, the post at column 5.
				op(67, 3, 1, 96, 352, 24, 8),
				op(67, 4, 1, 352, 352, 24, 0),
				op(67, 5, 3, 544, 96, 24, 0),
				op(14)));
		// 5: walks to tile (7, 2), north-east; the arrival handler sets variable 0.
		byte[] walker = Pack.script(op(15, 139, Pack.to("a")), op(75, 0, 7, 2, 256, 1), op(14),
				"a", op(8, 0, 1), op(14));
		// 6: the first event 200 hides the unit, the second shows it and removes it; seen (146) sets variable 1.
		byte[] shy = Pack.script(op(15, 200, Pack.to("h")), op(99, 1, 1), op(15, 146, Pack.to("s")), op(14),
				"s", op(8, 1, 1), op(14),
				"h", op(64, 89, 0), op(15, 200, Pack.to("g")), op(14),
				"g", op(64, 89, 1), op(88), op(14));
		// 7: near (142) reads the distance and health into variables 0 and 2; far (143) sets variable 1.
		// Seen (146) would set variable 3, but 99 turns the seen and unseen events off.
		byte[] sentry = Pack.script(op(99, 0, 0), op(15, 146, Pack.to("s")), op(15, 142, Pack.to("n")), op(15, 143, Pack.to("f")), op(14),
				"n", op(65, 102, 0), op(65, 96, 2), op(14),
				"f", op(8, 1, 1), op(14),
				"s", op(8, 3, 1), op(14));
		// 8: steps east (76) with unit (92) and wall (91) events; their handlers read x (110) into variables 0, 1.
		byte[] stepper = Pack.script(op(92, 40), op(91), op(15, 141, Pack.to("u")), op(15, 140, Pack.to("w")),
				op(76, 0, 256, 0), op(14),
				"u", op(65, 110, 0), op(14),
				"w", op(65, 110, 1), op(80), op(14));
		// 9: animates once (148 sets variable 0), then faces west, north, east, south in turn.
		byte[] turner = Pack.script(op(15, 148, Pack.to("e")), op(78, 2, 0, 1),
				"l", op(76, 180, 0, 0), op(12, Pack.i32(300)), op(76, 90, 0, 0), op(12, Pack.i32(300)),
				op(76, 0, 0, 0), op(12, Pack.i32(300)), op(76, 270, 0, 0), op(12, Pack.i32(300)), op(3, Pack.to("l")),
				"e", op(8, 0, 1), op(3, Pack.to("l")));
		Emu.start(Level.files(0, Pack.script(main.toArray()), 5, walker, 6, shy, 7, sentry, 8, stepper, 9, turner));
	}

	static int var(int slot, int n) {
		int[] regs = Battlefield.unitHandles[slot];
		return regs == null ? -1 : regs[22 + n];
	}

	@Test
	public void aUnitWalksToItsGoalAndItsArrivalHandlerRuns() {
		Emu.waitUntil("the arrival handler", () -> var(1, 0) == 1);
		assertEquals(7 * 64 + 32, Battlefield.unitTable[1][7]);
		assertEquals(2 * 64 + 32, Battlefield.unitTable[1][8]);
		// Facing the goal, 256 east and 64 north: atan(1/4) of a 528-step turn is 21.
		assertEquals(21, Battlefield.unitTable[1][10]);
	}

	@Test
	public void proximityEventsFollowThePixelSizeProperty() {
		Emu.press(Emu.UP);
		Emu.waitUntil("event 142", () -> var(2, 0) != 0);
		Emu.release(Emu.UP);
		assertTrue("near inside nearRange 100: " + var(2, 0), var(2, 0) > 0 && var(2, 0) < 100);
		assertEquals("health from template property 102", 7, var(2, 2));
		assertEquals(0, var(2, 1));
		assertEquals("99 with 0 keeps event 146 off", 0, var(2, 3));
		Emu.press(Emu.DOWN);
		Emu.waitUntil("event 143", () -> var(2, 1) == 1);
		Emu.release(Emu.DOWN);
		short[] u = Battlefield.unitTable[2];
		assertTrue(Battlefield.distance(u[7] - Battlefield.playerX, u[8] - Battlefield.playerY) >= 100);
	}

	@Test
	public void property89HidesAUnitAndRemovalTakesItOffTheView() {
		short[] u = Battlefield.unitTable[0];
		Emu.waitUntil("the unit drawn", () -> u[22] == 1 && Emu.pixel(u[17] + u[18], u[19] + u[20]) == RED);
		int x = u[17] + u[18], y = u[19] + u[20];
		Emu.waitUntil("event 146", () -> var(0, 1) == 1);
		Emu.key('3');
		Emu.waitUntil("hidden", () -> Emu.pixel(x, y) != RED);
		assertNotEquals(-1, u[0]);
		Emu.key('3');
		Emu.waitUntil("removed", () -> u[0] == -1);
		Emu.frames(3);
		assertNotEquals(RED, Emu.pixel(x, y));
	}

	@Test
	public void aUnitSteppingEastStopsShortOfAnotherUnitOnceThenMeetsTheWall() {
		Emu.waitUntil("event 140", () -> var(3, 1) > 0);
		assertTrue("141 within 40 of the post at 352: " + var(3, 0), var(3, 0) > 280 && var(3, 0) < 312);
		assertEquals("140 in the wall column", 9, var(3, 1) / 64);
		assertEquals(352, Battlefield.unitTable[3][8]);
	}

	@Test
	public void animationEndsWith148AndTheFacingRowFollowsTheUnitsDirection() {
		short[] u = Battlefield.unitTable[5];
		Emu.waitUntil("event 148", () -> var(5, 0) == 1);
		Emu.frames(5);
		assertEquals("stopped on frame 0", 0, u[5]);
		// Seen from the west (angle steps: 528 a turn): facing west is row 0, north 1, east 3, south 2.
		int[][] rows = {{264, 0}, {132, 1}, {0, 3}, {396, 2}};
		for (int[] r : rows) Emu.waitUntil("direction " + r[0] + " row " + r[1], () -> u[10] == r[0] && u[4] == r[1]);
	}
}
