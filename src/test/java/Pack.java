import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Builds script packs and the files GameScreen reads: palettes, textures, backgrounds and images. */
final class Pack {

	/** An operand of an explicit type: 0 byte, 1 short, 2 int, 4 string id, 7 block; | 8 reads a variable. */
	static final class Arg {
		final int type;
		final Object value;
		Arg(int type, Object value) {
			this.type = type;
			this.value = value;
		}
	}

	static Arg i32(int v) { return new Arg(2, v); }
	static Arg b(int v) { return new Arg(0, v); }
	static Arg sid(int v) { return new Arg(4, v); }
	static Arg blk(String chars) { return new Arg(7, chars); }
	/** A short operand read from variable n (register 22 + n). */
	static Arg reg(int n) { return new Arg(1 | 8, n); }
	/** A jump offset to the label, relative to the opcode. */
	static Arg to(String label) { return new Arg(-1, label); }

	/** One instruction: the opcode, then its operands (Integer short, String inline string, Arg). */
	static Object[] op(int code, Object... operands) {
		Object[] o = new Object[operands.length + 1];
		o[0] = code;
		System.arraycopy(operands, 0, o, 1, operands.length);
		return o;
	}

	/** items: instructions from op(), or a String naming a label at that point. */
	static byte[] script(Object... items) {
		if (items.length > 0 && items[0] instanceof Integer) items = new Object[] {items};
		Map<String, Integer> labels = new HashMap<>();
		byte[] out = null;
		for (int pass = 0; pass < 2; pass++) {
			ByteArrayOutputStream code = new ByteArrayOutputStream();
			for (Object item : items) {
				if (item instanceof String) {
					labels.put((String) item, code.size());
					continue;
				}
				Object[] ins = (Object[]) item;
				int start = code.size();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(body);
				int[] types = new int[ins.length];
				try {
					for (int k = 1; k < ins.length; k++) {
						Object o = ins[k];
						Arg a = o instanceof Arg ? (Arg) o : o instanceof String ? new Arg(3, o) : new Arg(1, o);
						if (a.type == -1) {
							Integer at = labels.get(a.value);
							a = new Arg(1, at == null ? 0 : at - start);
						}
						types[k - 1] = a.type;
						if ((a.type & 8) != 0) d.writeByte((Integer) a.value);
						else if (a.type == 0) d.writeByte((Integer) a.value);
						else if (a.type == 1 || a.type == 4) d.writeShort((Integer) a.value);
						else if (a.type == 2) d.writeInt((Integer) a.value);
						else {
							byte[] raw = ((String) a.value).getBytes("ISO-8859-1");
							d.writeShort(raw.length);
							d.write(raw);
						}
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				types[ins.length - 1] = 6;
				code.write((Integer) ins[0]);
				for (int k = 0; k < types.length; k += 2) {
					int hi = k + 1 < types.length ? types[k + 1] : 0;
					code.write((types[k] & 15) | (hi & 15) << 4);
				}
				code.write(body.toByteArray(), 0, body.size());
			}
			out = code.toByteArray();
		}
		return out;
	}

	/** A pack of scripts given as id, bytes, id, bytes ...; capacity 32. */
	static byte[] pack(Object... idsAndScripts) {
		return write(d -> {
			d.writeShort(32);
			d.writeShort(idsAndScripts.length / 2);
			for (int k = 0; k < idsAndScripts.length; k += 2) {
				d.writeShort((Integer) idsAndScripts[k]);
				d.writeShort(((byte[]) idsAndScripts[k + 1]).length);
			}
			for (int k = 1; k < idsAndScripts.length; k += 2) d.write((byte[]) idsAndScripts[k]);
		});
	}

	static byte[] palette(int... rgb) {
		return write(d -> {
			d.writeShort(rgb.length);
			d.writeShort(0);
			for (int c : rgb) d.writeInt(c);
		});
	}

	/** Background columns of one 0x0RGB colour above the middle row and another below. */
	static byte[] background(int height, int columns, int top, int bottom) {
		return write(d -> {
			d.writeShort(height);
			d.writeShort(columns);
			for (int c = 0; c < columns; c++)
				for (int r = 0; r < height; r++) d.writeShort(r < height / 2 ? top : bottom);
		});
	}

	/** A texture with one palette per frame; pixel(x, y) gives the palette index. */
	static byte[] texture(int[][] palettes, int w, int h, java.util.function.IntBinaryOperator pixel) {
		return write(d -> {
			d.writeByte(palettes.length);
			d.writeByte(palettes[0].length);
			for (int[] p : palettes) for (int v : p) d.writeShort(v);
			d.writeShort(w);
			d.writeShort(h);
			for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) d.writeByte(pixel.applyAsInt(x, y));
		});
	}

	/** A NAME_LOCALE.res file: keys and texts, keys ascending. */
	static byte[] strings(Object... keysAndTexts) {
		return write(d -> {
			for (int k = 0; k < keysAndTexts.length; k += 2) {
				d.writeShort((Integer) keysAndTexts[k]);
				d.writeUTF((String) keysAndTexts[k + 1]);
			}
			d.writeShort(0);
		});
	}

	static byte[] png(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	interface Writer {
		void to(DataOutputStream d) throws IOException;
	}

	static byte[] write(Writer w) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			w.to(new DataOutputStream(out));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}
}
