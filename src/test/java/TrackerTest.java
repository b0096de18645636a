/*
 * Starts three trackers: one counting up from 0, one counting down from 30000, and one held at
 * 700. It reads them after a 500 ms wait, then on a key press loads a settings record and formats
 * numbers and times with opcode 25. Both tests wait for the same mark in variable 3, so either may
 * run first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Trackers (168-171) counted up or down each frame; the %d and %t formats of opcode 25. */
public class TrackerTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start(Level.files(0, Pack.script(
				Pack.op(102, 1), Pack.op(22, 8), Pack.op(168, 3),
				Pack.op(169, 0, 0), Pack.op(171, 0, 1),
				Pack.op(169, 1, 30000), Pack.op(171, 1, -1),
				Pack.op(169, 2, 700),
				Pack.op(12, Pack.i32(500)),
				Pack.op(170, 0, 0), Pack.op(170, 1, 1), Pack.op(170, 2, 2),
				Pack.op(72, 1), Pack.op(15, 136, Pack.to("load")), Pack.op(8, 3, 1), Pack.op(14),
				// any key: load the settings record, then format
				"load", Pack.op(156),
				Pack.op(23, 0, "%t"), Pack.op(25, 4, 0, 1, 0),
				Pack.op(23, 1, "T %t left"), Pack.op(25, 5, 1, 1, 1),
				Pack.op(23, 2, "%d pts"), Pack.op(25, 6, 2, 1, -5),
				Pack.op(23, 3, "%d-%d"), Pack.op(25, 7, 3, 2, 3, 4),
				Pack.op(8, 4, 1), Pack.op(14))));
	}

	static int var(int n) {
		return GameScreen.entities[0][22 + n];
	}

	@Test
	public void trackersCountUpCountDownOrHold() {
		Emu.waitUntil("the trackers read after 500 ms", () -> var(3) == 1);
		assertTrue("up: " + var(0), var(0) >= 300 && var(0) < 3000);
		// Both trackers run for the same time, so what one gains the other loses and the sum stays
		// at 30000.
		assertEquals("down by as much", 30000, var(0) + var(1));
		assertEquals("held", 700, var(2));
	}

	@Test
	public void numbersAndTrackerTimesWrappingAt24Hours() throws Exception {
		Emu.waitUntil("the script", () -> var(3) == 1);
		// Times past 24 h only come from a record saved earlier: trackers 25:01:01 and 01:02:03, held.
		byte[] record = Pack.write(d -> {
			d.writeByte(-1);
			d.writeBoolean(true);
			d.writeByte(0);
			d.writeShort(0);
			d.writeByte(0);
			d.writeInt(0);
			// 90061000 ms is 25 h 1 min 1 s and 3723000 ms is 1 h 2 min 3 s; the third tracker is
			// 0.
			for (int ms : new int[] {90061000, 3723000, 0}) {
				d.writeInt(ms);
				d.writeByte(0);
			}
			for (int k = 0; k < 6; k++) {
				d.writeUTF("-----");
				if (k > 0) d.writeShort(0);
			}
		});
		// The record is added before the key press, so opcode 156 under "load" reads these times
		// rather than the live tracker values.
		RecordStore store = RecordStore.openRecordStore("settings", true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
		Emu.key('1');
		Emu.waitUntil("the formats", () -> var(4) == 1);
		// 25:01:01 wraps past 24 hours to 01:01:01.
		assertEquals("01:01:01", GameScreen.strings[4]);
		assertEquals("T 01:02:03 left", GameScreen.strings[5]);
		assertEquals("-5 pts", GameScreen.strings[6]);
		assertEquals("3-4", GameScreen.strings[7]);
	}
}
