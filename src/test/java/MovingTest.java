/*
 * Starts a level five tiles wide and seven tall, with a blocking unit south of the player, whose
 * main script loops storing the player's position in variables 0 and 1 and the point 64 ahead in
 * variables 2 and 3. The single test drives keys in sequence, and each step starts from where the
 * previous one left the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Moving with the keys; walls and a nearby solid unit block; 116 gives the position and the point ahead. */
public class MovingTest {

	@BeforeClass
	public static void start() throws Exception {
		// The player starts at (160, 96) facing north; a unit (blocking by default) stands at (160, 288).
		byte[] script = Level.script(Level.setup(2, 1, 90, "#####", "#...#", "#...#", "#...#", "#...#", "#...#", "#####"),
				Pack.op(59, 1), Pack.op(60, 7, 1, 1, 0), Pack.op(61, 7, 0, 1, 1), Pack.op(62, 7, 0, 0, 3, 0, 0, 0),
				Pack.op(66, 4), Pack.op(67, 1, 7, 160, 288, 24, 0),
				Pack.op(71),
				"loop", Pack.op(116, 0, 1, 0), Pack.op(116, 2, 3, 64), Pack.op(13, 1), Pack.op(3, Pack.to("loop")));
		Emu.start(Level.files(0, script));
	}

	static int var(int n) {
		return GameScreen.entities[0][22 + n];
	}

	@Test
	public void keysMoveAndTurnThePlayerWhileWallsAndUnitsBlock() {
		Emu.hold(Emu.UP, 600);
		// Tile row 0 is wall and ends at y 64, so stopping 5 short leaves the player at y 69.
		assertEquals("Up walks north to 5 units short of the wall", 69, Battlefield.playerY);
		assertEquals(160, Battlefield.playerX);
		Emu.hold(Emu.DOWN, 200);
		assertTrue("Down walks back", Battlefield.playerY > 69);
		Emu.hold('7', 200);
		int x = Battlefield.playerX;
		assertTrue("7 strafes west", x < 160);
		Emu.hold('9', 200);
		assertTrue("9 strafes east", Battlefield.playerX > x);

		Emu.key('0');
		Emu.waitUntil("the about-face to south", () -> Battlefield.heading == 396 && !Battlefield.turning);
		Emu.hold(Emu.UP, 2000);
		int gap = (int) Math.hypot(160 - Battlefield.playerX, 288 - Battlefield.playerY);
		// The player, walking south toward the unit, stops somewhere between 40 and 60 from its
		// centre.
		assertTrue("the unit stops the player, " + gap + " away", gap > 40 && gap <= 60);

		Emu.press(Emu.RIGHT);
		Emu.frames(2);
		// Two frames after pressing, the turn speed has not yet ramped up to
		// GameScreen.maxTurnSpeed.
		assertTrue("the turn starts slow", Battlefield.turnSpeedValue < GameScreen.maxTurnSpeed);
		Emu.waitUntil("the turn speeds up", () -> Battlefield.turnSpeedValue == GameScreen.maxTurnSpeed);
		Emu.release(Emu.RIGHT);
		Emu.frames(2);
		int h = Battlefield.heading;
		assertTrue("Right turns clockwise", h < 396);
		Emu.hold(Emu.LEFT, 100);
		assertTrue("Left turns back", Battlefield.heading > h);

		Emu.frames(2);
		// The heading as radians; screen y grows southward, so the point ahead subtracts the sine,
		// and 1.5 allows for integer rounding.
		double a = Math.PI * 2 * Battlefield.heading / Battlefield.angleSteps;
		assertEquals(Battlefield.playerX, var(0));
		assertEquals(Battlefield.playerY, var(1));
		assertEquals("the point 64 ahead, x", Battlefield.playerX + 64 * Math.cos(a), var(2), 1.5);
		assertEquals("the point 64 ahead, y", Battlefield.playerY - 64 * Math.sin(a), var(3), 1.5);
	}
}
