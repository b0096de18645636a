import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts GameMIDlet in MicroEmulator headless, on files that a test puts at the class path's root
 * (ahead of src/main/resources), and sends keys through the emulator to GameScreen's handlers.
 * Each test class runs in a JVM of its own (see pom.xml), so it starts the MIDlet once.
 */
final class Emu {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Writes the files (name -> bytes, as "/main.bmo") and starts the MIDlet; null starts on the shipped data. */
	static void start(Map<String, byte[]> files) throws Exception {
		File root = new File(Emu.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		new File(root, "main.bmo").delete();
		if (files != null) {
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				File file = new File(root, f.getKey());
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(f.getValue());
				}
				file.deleteOnExit();
			}
		}
		EventDispatcher.maxFps = 100;
		Headless.main(new String[] {"--appclassloader", "system", "--logCallLocation", "false", "GameMIDlet"});
		waitUntil("the game runs", () -> GameScreen.running && GameScreen.frameCounter > 2);
	}

	static void press(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	static void release(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** Presses and releases a key, letting frames pass while it is down and after. */
	static void key(int keyCode) {
		press(keyCode);
		frames(2);
		release(keyCode);
		frames(2);
	}

	/** Holds a key down for about ms milliseconds. */
	static void hold(int keyCode, long ms) {
		press(keyCode);
		sleep(ms);
		release(keyCode);
		frames(2);
	}

	/** Waits until n more frames have been updated. */
	static void frames(int n) {
		final int until = GameScreen.frameCounter + n;
		waitUntil(n + " frames", () -> GameScreen.frameCounter >= until);
	}

	static void waitUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The colour (0xRRGGBB) the screen shows at x, y. */
	static int pixel(int x, int y) {
		MutableImage img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] px = new int[1];
		synchronized (img) {
			img.getRGB(px, 0, 1, x, y, 1, 1);
		}
		return px[0] & 0xffffff;
	}
}
