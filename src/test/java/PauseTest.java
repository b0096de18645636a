/*
 * Checks pausing, resuming and exiting a running level in one emulator that is started once for
 * the class. The tests run in name order, and each step starts from the state the step before
 * left, ending with the MIDlet gone. MAIN counts while a 1000 ms wait runs. The pause script
 * reports each pause and each resume through a mark that the tests poll, so key presses are held
 * until that mark appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Pause, resume and exit. Script 0 counts in variable 0 every 1000 ms and turns pause on
 * hide on (157) at the first Fire (event 130). The pause script 90 (158) marks variable 0 of the
 * global entity 1 and shows a text screen: Fire (137) resumes, marking 2; the left soft key (138) exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	static Object op(int code, Object... a) { return Pack.op(code, a); }
	static Pack.Arg to(String label) { return Pack.to(label); }

	/**
	 * Variable 0 of entity 0 grows by 1 on each loop pass. The "on" handler goes back to the same
	 * loop, so the count goes on after Fire.
	 */
	static final byte[] MAIN = Level.script(Level.setup(2, 2, 0, "####", "#..#", "####"),
			op(151, 90, 90, "/main.bmo"), op(158, 90), op(107, 1), op(108, 1, 0), op(110, 0, 0, 0, 0, 0), op(71),
			op(15, 130, to("on")),
			"loop", op(11, Pack.reg(0), (int) '+', 1, 0), op(12, Pack.i32(1000)), op(3, to("loop")),
			"on", op(157, 1), op(3, to("loop")));

	/**
	 * Each pause sets the mark to 1 and each resume sets it to 2, so pressUntil can tell the two
	 * apart even after several rounds.
	 */
	static final byte[] PAUSE = Pack.script(op(72, 1), op(8, 0, 1),
			op(15, 137, to("resume")), op(15, 138, to("exit")), op(14),
			"resume", op(8, 0, 2), op(159), op(14),
			"exit", op(73));

	@BeforeClass
	public static void start() throws Exception {
		Emu.start(Level.files(0, MAIN, 90, PAUSE));
	}

	static int counter() {
		// Variables start at index 22 of an entity's row, so this reads variable 0.
		return GameScreen.entities[0][22];
	}

	/** Presses a key while paused (no frames are counted then) until the pause script shows the mark. */
	static void pressUntil(int key, int mark) {
		Emu.press(key);
		Emu.waitUntil("the pause script's mark " + mark, () -> GameScreen.globalEntity[22] == mark);
		Emu.release(key);
	}

	@Test
	public void step1StarPausesFireResumesAndPausedTimeDoesNotCount() {
		int count = counter();
		// Starting right after a step puts the test at the start of a fresh 1000 ms wait.
		Emu.waitUntil("the count", () -> counter() != count);
		long start = System.currentTimeMillis(), paused = GameScreen.pauseTotalMs;
		pressUntil('*', 1);
		Emu.sleep(1500);
		pressUntil(Emu.FIRE, 2);
		Emu.frames(2);
		assertTrue(GameScreen.pauseTotalMs - paused >= 1500);
		assertEquals("the 1000 ms wait has not ended", count + 1, counter());
		Emu.waitUntil("the count", () -> counter() != count + 1);
		// A 1000 ms wait plus 1500 ms paused puts the next step about 2500 ms after start; 2450
		// leaves 50 ms of slack.
		assertTrue(System.currentTimeMillis() - start >= 2450);
	}

	@Test
	public void step2RightSoftKeyPausesAndHidingPausesOnceOpcode157IsOn() {
		MIDletBridge.getMIDletAccess().pauseApp();
		Emu.frames(3);
		// Opcode 157 has not run yet, so a host pause must not suspend the game.
		assertFalse("157 is off", GameScreen.suspended);
		Emu.key(Emu.FIRE);
		// Fire has now run the "on" handler, so the same host pause opens the pause script.
		MIDletBridge.getMIDletAccess().pauseApp();
		Emu.waitUntil("the pause script", () -> GameScreen.globalEntity[22] == 1);
		pressUntil(Emu.FIRE, 2);
		pressUntil(Emu.SOFT_RIGHT, 1);
		pressUntil(Emu.FIRE, 2);
		Emu.frames(2);
	}

	@Test
	public void step2bResumeKeepsTheGameInProgress() throws Exception {
		GameScreen view = GameScreen.instance;
		int count = counter();
		MIDletBridge.getMIDletAccess().startApp();
		Emu.frames(3);
		assertSame(view, GameScreen.instance);
		assertTrue("the count goes on: " + counter(), counter() >= count);
	}

	@Test
	public void step3ExitEndsTheMidlet() {
		pressUntil('*', 1);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitUntil("the launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
		assertFalse(GameScreen.running);
	}
}
