/*
 * Builds two stages of resources in one script: a texture, a tile and a unit template under stage
 * 0, then a script, a second texture, tile and template, and a unit, under stage 1. Opcode 69 runs
 * once the player has moved. The single test then checks, table by table, that stage 1 entries are
 * cleared and stage 0 entries survive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Opcode 69 drops what was loaded for the current stage or later, keeps earlier stages, ends the scene. */
public class StageUnloadTest {

	@BeforeClass
	public static void start() throws Exception {
		byte[] script = Pack.script(
				// stage 0: texture 1, tile 1, template 7
				Pack.op(49, "/palette.bin"), Pack.op(42, 2), Pack.op(44, 1, "/wall.tex", 0),
				Pack.op(46, 3), Pack.op(47, 1, 16, 16, 2, 1, 0, 0, 0, 0),
				Pack.op(59, 2), Pack.op(60, 7, 1, 1, 0), Pack.op(61, 7, 0, 1, 1),
				// stage 1: script 5, texture 2, tile 3, template 8 and a unit of it running script 5
				Pack.op(150, 1), Pack.op(151, 5, 5, "/main.bmo"),
				Pack.op(44, 2, "/unit.tex", 0), Pack.op(47, 3, 16, 16, 2, 2, 0, 0, 0, 0),
				Pack.op(60, 8, 1, 1, 0), Pack.op(61, 8, 0, 1, 1), Pack.op(62, 8, 0, 0, 3, 0, 0, 0),
				Pack.op(48, 176, 144, 1), Pack.op(50, 0, "/background.bin"),
				Pack.op(51, 1, 1, 0, 0, 128, 180, 180, 90, 500, 5),
				Pack.op(52, 2), Pack.op(53, 0, (int) '.', 0, 0, 0, 0, 0), Pack.op(53, 1, (int) '#', 1, 1, 1, 1, 3),
				Pack.op(54, 6, 3, Pack.blk("######" + "#....#" + "######")),
				Pack.op(34, 4), Pack.op(121, 16, 4), Pack.op(126, 1, 0, 0),
				Pack.op(66, 4), Pack.op(67, 1, 8, 224, 96, 24, 5),
				Pack.op(71),
				// once the player moves: unload the stage
				"wait", Pack.op(116, 0, 1, 0), Pack.op(10, Pack.reg(0), (int) '>', 96, Pack.to("unload")),
				Pack.op(13, 1), Pack.op(3, Pack.to("wait")),
				"unload", Pack.op(69), Pack.op(14));
		// Script 5 only returns; it gives the unit spawned in stage 1 a loaded script whose slot
		// the unload must clear.
		Emu.start(Level.files(0, script, 5, Pack.script((Object) Pack.op(14))));
	}

	@Test
	public void unloadDropsTheCurrentStageAndEndsTheScene() {
		// Waiting until the entry reads 1 makes sure the unit's script holds an entry before the
		// unload, so the later change to 2 comes from the unload.
		Emu.waitUntil("the unit's script holds a runtime entry", () -> GameScreen.runtimeEntries[0][1] == 1);
		// Moving the player makes the wait loop's reading pass 96, which runs opcode 69.
		Emu.key(Emu.UP);
		Emu.waitUntil("the scene ends", () -> GameScreen.sceneMode == 1);
		assertNull(Battlefield.wallMap);
		assertEquals("runtime entries freed", 2, GameScreen.runtimeEntries[0][1]);
		assertEquals("unit removed", -1, Battlefield.unitTable[0][0]);
		assertNotNull("stage 0 template kept", Battlefield.unitTemplates[0]);
		assertNull("stage 1 template dropped", Battlefield.unitTemplates[1]);
		assertEquals("stage 0 tile kept", 1, Battlefield.tileTable[0][0]);
		assertEquals("stage 1 tile dropped", -1, Battlefield.tileTable[1][0]);
		assertEquals("stage 0 texture kept", 1, GameScreen.tileInfo[0][0]);
		assertEquals("stage 1 texture dropped", -1, GameScreen.tileInfo[1][0]);
		assertNull(GameScreen.tileTexels[1]);
		assertNull("stage 1 script (id 5, slot 1) dropped", GameScreen.scriptChunks[1]);
	}
}
