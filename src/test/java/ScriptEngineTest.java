/*
 * Runs one large script tree once for the whole class, and each test reads the variables that one
 * part of it left behind, so the tests do not depend on each other's order. Entity rows hold
 * variables from index 22 on, and scripts are found by id through the scriptIds slots. Several
 * tests first wait until script 30 has set its marker, which the main script reaches only after
 * all its earlier steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script engine. Script 0 runs in entity 0 and spawns script 10 (entity 1), a stopper
 * (12) and a waiting loop (13, entity 2); each test asserts what one part of it left in variables.
 */
public class ScriptEngineTest {

	static Object op(int code, Object... a) { return Pack.op(code, a); }
	static Pack.Arg reg(int n) { return Pack.reg(n); }
	static Pack.Arg to(String label) { return Pack.to(label); }

	/** Appends digit d to the trace in variable 2 (trace * 10 + d). */
	static List<Object> digit(int d) {
		// For example, a trace of 12 with d = 3 becomes 120, then 123.
		return Arrays.asList(op(11, reg(2), (int) '*', 10, 2), op(11, reg(2), (int) '+', d, 2));
	}

	/** A script of ops, labels and lists of them. */
	static byte[] script(Object... items) {
		List<Object> all = new ArrayList<>();
		// Lists are flattened one level, so a List constant such as COMPARE is spliced in op by op
		// among plain ops and labels.
		for (Object o : items) if (o instanceof List) all.addAll((List<?>) o); else all.add(o);
		return Pack.script(all.toArray());
	}

	/**
	 * Variable 14 is set to 77 before the first spawn so that a spawned script's copy of it can be
	 * checked. The count loop adds 1 to variable 1 every 2 frames and repeats only while variable
	 * 1 is below 5.
	 */
	static final byte[] MAIN = Level.script(Level.setup(2, 2, 0, "#####", "#...#", "#...#", "#####"),
			op(151, 10, 39, "/main.bmo"),
			op(107, 3), op(108, 1, 10), op(108, 2, 12), op(108, 3, 13),
			op(8, 14, 77), op(109, 1),
			// The stopper (12) sends 70, stops, and would send 71: 71's handler must not run.
			op(15, 70, to("stopped")), op(15, 71, to("ranOn")), op(109, 2),
			"ranOn", op(8, 9, 1),
			"stopped", op(20), op(109, 3),
			op(110, 0, 0, 0, 0, 0),
			// Ranges: load 40..41 under stage 2, drop 41; level 3 loads 10300..10399; level 4.
			op(150, 2), op(151, 40, 41, "/main.bmo"), op(152, 41, 41), op(5, 40),
			op(70, 3), op(153, "/main.bmo"), op(154), op(5, reg(0)),
			op(70, -1), op(154),
			op(71),
			"count", op(11, reg(1), (int) '+', 1, 1), op(13, 2), op(10, reg(1), (int) '<', 5, to("count")),
			op(5, 20), op(5, 999), op(8, 3, 1), op(4, 999), op(8, 4, 1), op(4, 30), op(8, 7, -1));

	@BeforeClass
	public static void start() throws Exception {
		// Script 20 writes 1 and calls 21; 21 writes 2 and calls 22, which writes 3; then 21
		// writes 4 and 20 writes 5, giving 12345 in variable 2. Scripts 41, 42 and 10400 only
		// return, so whether they were loaded shows only in scriptChunks.
		Emu.start(Level.files(0, MAIN,
				10, script(COMPARE, ARITHMETIC, REGISTERS, op(14)),
				12, script(op(19, 70), op(2), op(19, 71)),
				13, script(WAITS),
				20, script(digit(1), op(5, 21), digit(5), op(6)),
				21, script(digit(2), op(5, 22), digit(4), op(6)),
				22, script(digit(3), op(6)),
				30, script(op(8, 7, 30), TIMED),
				40, script(op(8, 5, 40), op(6)), 41, script(op(6)), 42, script(op(6)),
				10300, script(op(8, 6, 1), op(6)), 10400, script(op(6))));
	}

	static int var(int entity, int n) {
		return GameScreen.entities[entity][22 + n];
	}

	static int slot(int id) {
		// A missing id throws an AssertionError that names it, so chunk and scriptLoadTag lookups
		// fail the test rather than read index -1.
		for (int i = 0; i < GameScreen.scriptIds.length; i++) if (GameScreen.scriptIds[i] == id) return i;
		throw new AssertionError("no script " + id);
	}

	static byte[] chunk(int id) {
		return GameScreen.scriptChunks[slot(id)];
	}

	@Test
	public void mainScriptCountsWaitsCallsAndGoesToAnotherScript() {
		Emu.waitUntil("script 30", () -> var(0, 7) == 30);
		assertEquals(5, var(0, 1));
	}

	/** Variables 0..5 of entity 1, one per operator: compare a = 1, 2, 3 with 2 and add 100, 10, 1 when it jumps. */
	static final List<Object> COMPARE = new ArrayList<>();
	static {
		int k = 0;
		for (char c : "<=>!+-".toCharArray()) {
			for (int a = 1; a <= 3; a++) {
				String yes = "y" + k + a, next = "n" + k + a;
				// Labels carry both the operator index and a, so all 18 yes/next pairs are
				// distinct. A jump adds 100, 10 or 1 for a = 1, 2 or 3, so each digit of the sum
				// records one comparison.
				COMPARE.addAll(Arrays.asList(op(10, a, (int) c, 2, to(yes)), op(3, to(next)),
						yes, op(11, reg(k), (int) '+', a == 1 ? 100 : a == 2 ? 10 : 1, k), next));
			}
			k++;
		}
	}

	@Test
	public void compareJumpsOnlyWhenItsOperatorHolds() {
		// Worked from the adds: '!' jumps for 1 and 3, giving 100 + 1 = 101, and '-' jumps for 1
		// and 2, giving 110.
		int[] expected = {100, 10, 1, 101, 11, 110};
		for (int k = 0; k < 6; k++) assertEquals("operator " + "<=>!+-".charAt(k), expected[k], var(1, k));
	}

	static final List<Object> ARITHMETIC = Arrays.asList(
			op(11, 6, (int) '*', 7, 6), op(11, 5, (int) '+', 8, 7), op(11, 5, (int) '-', 8, 8),
			op(11, -7, (int) '/', 2, 9), op(8, 10, 9), op(11, 1, (int) '%', 1, 10));

	@Test
	public void arithmeticOperatorsAndAnUnknownOne() {
		// 6 * 7 goes into variable 6, 5 + 8 into 7 and 5 - 8 into 8. Variable 10 was preset to 9,
		// so a '%' that does nothing stays visible.
		assertEquals(42, var(1, 6));
		assertEquals(13, var(1, 7));
		assertEquals(-3, var(1, 8));
		assertEquals("division truncates", -3, var(1, 9));
		assertEquals("an unknown operator leaves the variable", 9, var(1, 10));
	}

	static final List<Object> REGISTERS = Arrays.asList(op(9, 2, 11, 300, 7), op(11, reg(11), (int) '-', reg(12), 13));

	@Test
	public void registerOperandsReadVariables() {
		assertEquals(300, var(1, 11));
		assertEquals(7, var(1, 12));
		assertEquals(293, var(1, 13));
		// Script 0 called script 10000 + 3 * 100 by the variable opcode 154 set.
		assertEquals(1, var(0, 6));
	}

	@Test
	public void spawnedScriptsCopyTheParentsVariablesAndStopFreesTheirSlot() {
		assertEquals(77, var(1, 14));
		assertEquals("the stopper ran nothing after opcode 2", 0, var(0, 9));
		// The waiting loop (13) was spawned into the slot the stopper freed.
		Emu.waitUntil("the loop in entity 2", () -> var(2, 0) > 0);
	}

	/** Entity 2 counts in variable 0 every 20 frames; script 30 counts in variable 8 every 300 ms. */
	static final List<Object> WAITS = Arrays.asList("loop", op(11, reg(0), (int) '+', 1, 0), op(13, 20), op(3, to("loop")));
	static final List<Object> TIMED = Arrays.asList("loop", op(11, reg(8), (int) '+', 1, 8), op(12, Pack.i32(300)), op(3, to("loop")));

	@Test
	public void waitsCountFramesAndMilliseconds() {
		int v = var(2, 0);
		// Waiting for a step first lines the measurement up with the start of a wait.
		Emu.waitUntil("a step", () -> var(2, 0) != v);
		int frame = GameScreen.frameCounter;
		Emu.waitUntil("3 more steps", () -> var(2, 0) == v + 4);
		int frames = GameScreen.frameCounter - frame;
		// From v + 1 to v + 4 is three waits of 20 frames, 60 frames in all, allowing one frame
		// either way.
		assertTrue(frames + " frames", frames >= 59 && frames <= 61);
		int t = var(0, 8);
		Emu.waitUntil("a step", () -> var(0, 8) != t);
		long time = System.currentTimeMillis();
		Emu.waitUntil("3 more steps", () -> var(0, 8) == t + 4);
		time = System.currentTimeMillis() - time;
		// Three 300 ms waits make 900 ms; the window allows 20 ms early and under 100 ms late.
		assertTrue(time + " ms", time >= 880 && time < 1000);
	}

	@Test
	public void callsNestAndMissingScriptIdsAreSkipped() {
		Emu.waitUntil("script 30", () -> var(0, 7) == 30);
		assertEquals("calls 20 > 21 > 22 and back", 12345, var(0, 2));
		assertEquals("call of a missing id continues", 1, var(0, 3));
		assertEquals("goto a missing id continues", 1, var(0, 4));
	}

	@Test
	public void scriptRangesLoadAndDropAndTheLevelIndexPicksItsRange() {
		assertEquals("script 40 was called", 40, var(0, 5));
		assertNotNull(chunk(40));
		assertEquals("loaded under stage 2", 2, GameScreen.scriptLoadTag[slot(40)]);
		assertNull("dropped", chunk(41));
		assertNull("outside the range", chunk(42));
		assertNotNull(chunk(10300));
		// Only 10300..10399 were loaded for level 3, so 10400 has no chunk.
		assertNull(chunk(10400));
		assertEquals("level 3 + 1", 10400, var(0, 0));
	}
}
