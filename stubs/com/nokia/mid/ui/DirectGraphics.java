// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws 0x0RGB short
// pixels (4 bits a channel) through Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

	/** Pixels as shorts, 0x0RGB: 4 bits each of red, green and blue. */
	public static final int TYPE_USHORT_444_RGB = 444;

	private final Graphics graphics;

	DirectGraphics(Graphics g) {
		graphics = g;
	}

	public int getNativePixelFormat() {
		return TYPE_USHORT_444_RGB;
	}

	/** Draws width x height pixels from offset, scanlength apart; manipulation is not applied. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				// Each 4-bit channel spreads to 8 bits: 0xF becomes 0xFF.
				rgb[row * width + col] = 0xFF000000 | ((p & 0xF00) * 0x1100) | ((p & 0xF0) * 0x110) | ((p & 0xF) * 0x11);
			}
		}
		graphics.drawRGB(rgb, 0, width, x, y, width, height, false);
	}
}
