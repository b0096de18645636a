import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Events (14-16, 19, 20). Fire sends event 130 (a weapon exists and shots are free).
 * Script 0 runs in entity 0, script 10 in entity 1 and script 11 in entity 2.
 */
public class EventHandlersTest {

	static Object op(int code, Object... a) { return Pack.op(code, a); }
	static Pack.Arg reg(int n) { return Pack.reg(n); }
	static Pack.Arg to(String label) { return Pack.to(label); }
	static final int PLUS = '+';

	static final byte[] MAIN = Level.script(Level.setup(2, 2, 0, "####", "#..#", "####"),
			op(151, 10, 11, "/main.bmo"),
			op(107, 2), op(108, 1, 10), op(108, 2, 11), op(109, 1), op(109, 2), op(110, 0, 0, 0, 0, 0),
			op(71),
			// A script sending an event to itself jumps to its handler. Variable 2 counts handler runs.
			op(15, 60, to("a")),
			"send", op(19, 60), op(3, to("b")),
			"a", op(11, reg(2), PLUS, 1, 2), op(10, reg(2), (int) '<', 5, to("send")),
			// Registering 61 again replaces its handler x by y: variable 3 becomes 2.
			"b", op(15, 61, to("x")), op(15, 61, to("y")), op(19, 61),
			"x", op(8, 3, 1), op(3, to("c")),
			"y", op(8, 3, 2),
			// 20 clears the handler of 62: variable 4 becomes 1.
			"c", op(15, 62, to("z")), op(20), op(19, 62), op(8, 4, 1), op(3, to("loop")),
			"z", op(8, 4, 2),
			// Handlers of 130 (Fire) and 50 (sent by script 10 on Fire) count in variables 0 and 1.
			"loop", op(15, 130, to("fire")), op(15, 50, to("fifty")), op(14),
			"fire", op(11, reg(0), PLUS, 1, 0), op(3, to("loop")),
			"fifty", op(11, reg(1), PLUS, 1, 1), op(3, to("loop")));

	static final byte[] SENDER = Pack.script("h", op(15, 130, to("send")), op(14), "send", op(19, 50), op(3, to("h")));

	/** 16 restarts the script at its start on Fire, which also ends its 60 s wait. */
	static final byte[] RESTARTING = Pack.script(op(11, reg(5), PLUS, 1, 5), op(16, 130), op(12, Pack.i32(60000)), op(8, 6, 1));

	@BeforeClass
	public static void start() throws Exception {
		Emu.start(Level.files(0, MAIN, 10, SENDER, 11, RESTARTING));
	}

	static int var(int entity, int n) {
		return GameScreen.entities[entity][22 + n];
	}

	@Test
	public void bothHandlersStayRegisteredAfterOneOfThemFired() {
		int fire = var(0, 0), fifty = var(0, 1);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Emu.frames(2);
		assertEquals(fire + 2, var(0, 0));
		assertEquals(fifty + 2, var(0, 1));
	}

	@Test
	public void handlersRunOnceAndAreReplacedOrCleared() {
		assertEquals("one-shot", 1, var(0, 2));
		assertEquals("the later handler of 61", 2, var(0, 3));
		assertEquals("cleared by 20", 1, var(0, 4));
	}

	@Test
	public void waitForEventRestartsTheScriptAndTheEventEndsItsWait() {
		int runs = var(2, 5);
		Emu.key(Emu.FIRE);
		assertEquals(runs + 1, var(2, 5));
		assertEquals(0, var(2, 6));
	}
}
