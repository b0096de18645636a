import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A 176x144 textured view at the screen's top left, on a map a test draws, with its files. */
final class Level {

	/** Palette indices: 0 black, 1 wall, 2 key colour, 3 white, 4 red, 5 green, 6 blue, 7 yellow. */
	static final int[] COLORS = {0x000000, 0xA08060, 0xFF00FF, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
	/** The wall as the screen shows it (0x0A86 in 4 bits a channel), the sky and the floor. */
	static final int WALL = 0xAA8866, SKY = 0x4488CC, FLOOR = 0x664422;

	/** Texture ids: 1 the wall, 2 a unit sprite (red with a key-coloured frame). Tile ids 1 wall, 3 unit. */
	static Map<String, byte[]> files() {
		Map<String, byte[]> files = new HashMap<>();
		files.put("palette.bin", Pack.palette(COLORS));
		files.put("wall.tex", Pack.texture(new int[][] {{0x0A86}}, 16, 16, (x, y) -> 0));
		files.put("unit.tex", Pack.texture(new int[][] {{0x0F00, 0x0F0F}}, 16, 16, (x, y) -> x == 0 || x == 15 ? 1 : 0));
		files.put("background.bin", Pack.background(144, 88, 0x048C, 0x0642));
		return files;
	}

	/** The files plus main.bmo holding the scripts given as id, bytes, ... */
	static Map<String, byte[]> files(Object... idsAndScripts) {
		Map<String, byte[]> files = files();
		files.put("main.bmo", Pack.pack(idsAndScripts));
		return files;
	}

	/** The opcodes that load the level and place the player; a script adds its own and then opcode 71. */
	static List<Object> setup(int col, int row, int angle, String... map) {
		return new ArrayList<>(Arrays.asList(
				Pack.op(49, "/palette.bin"),
				Pack.op(42, 2),
				Pack.op(44, 1, "/wall.tex", 0),
				Pack.op(44, 2, "/unit.tex", 0),
				Pack.op(46, 3),
				Pack.op(47, 1, 16, 16, 2, 1, 0, 0, 0, 0),
				Pack.op(47, 3, 16, 16, 2, 2, 0, 0, 0, 0),
				Pack.op(48, 176, 144, 1),
				Pack.op(50, 0, "/background.bin"),
				Pack.op(51, col, row, angle, 0, 128, 180, 180, 90, 500, 5),
				Pack.op(52, 2),
				Pack.op(53, 0, (int) '.', 0, 0, 0, 0, 0),
				Pack.op(53, 1, (int) '#', 1, 1, 1, 1, 3),
				Pack.op(54, map[0].length(), map.length, Pack.blk(String.join("", map))),
				Pack.op(34, 8),
				Pack.op(121, 16, 4),
				Pack.op(126, 1, 0, 0)));
	}

	/** setup(...) followed by the given instructions, as one script. */
	static byte[] script(List<Object> setup, Object... more) {
		List<Object> all = new ArrayList<>(setup);
		all.addAll(Arrays.asList(more));
		return Pack.script(all.toArray());
	}
}
