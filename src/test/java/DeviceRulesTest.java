/*
 * Checks GameDevice's rules through the harness's reflection on one game whose thread quietGame
 * stopped, so only the tests' own calls touch its static state. The input tests therefore start
 * with resetInput, and the melody test puts back the array it replaces.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameDevice: keys to game keys, the event ring, settings and record bytes, melodies. */
public class DeviceRulesTest extends GameHarness {
	@BeforeClass
	public static void game() throws Exception {
		quietGame();
	}

	private static int poll() {
		// Once the ring is empty, pollEvent returns -66, the end mark that the ring test loops on.
		return (Integer) call("GameDevice", "pollEvent");
	}

	@Test
	public void keyCodesYieldTheirGameKeysAndOnlyTheLatestIsHeld() {
		call("GameDevice", "resetInput");
		// Pressing '2' queues 2 then 10, and 10 is the key held.
		call("GameDevice", "pressKey", (int) '2');
		assertEquals(2, poll());
		assertEquals(10, poll());
		assertTrue((Boolean) call("GameDevice", "isKeyHeld", 10));
		call("GameDevice", "pressKey", -1);
		assertEquals(15, poll());
		assertFalse("pressing clears the earlier key", (Boolean) call("GameDevice", "isKeyHeld", 10));
		call("GameDevice", "releaseKey", -1);
		call("GameDevice", "releaseKey", -1);
		assertTrue((Boolean) call("GameDevice", "isKeyIdle", 15));
		// The releases and code 99 queue nothing, so the next poll is already the empty mark.
		call("GameDevice", "pressKey", 99);
		assertEquals(-66, poll());
	}

	@Test
	public void theRingKeepsTheNewest19Events() {
		call("GameDevice", "resetInput");
		// At one event a press, the newest 19 of the 25 presses start at press 6, whose key is
		// '1'. So the first poll is 1, then 18 more follow before -66.
		for (int i = 0; i < 25; i++)
			call("GameDevice", "pressKey", (int) "01379".charAt(i % 5));
		assertTrue((Boolean) call("GameDevice", "hasRecentEvent", 7));
		int count = 0, first = poll();
		while (poll() != -66)
			count++;
		assertEquals(1, first);
		assertEquals(18, count);
		call("GameDevice", "pressKey", (int) '1');
		call("GameDevice", "flushEvents");
		assertFalse((Boolean) call("GameDevice", "hasEvents"));
		assertTrue("flushing keeps held keys", (Boolean) call("GameDevice", "isKeyHeld", 1));
	}

	@Test
	public void settingsRoundTripAndShortDataKeepsWhatWasRead() {
		call("GameDevice", "setSoundLevel", 0);
		call("GameDevice", "setVibrationOn", false);
		byte[] data = (byte[]) call("GameDevice", "saveSettings");
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0 }, data);
		call("GameDevice", "loadSettings", new byte[] { 0, 0, 0, 1, 1 });
		assertEquals(1, getInt("GameDevice", "soundLevel"));
		assertTrue((Boolean) get("GameDevice", "vibrationOn"));
		// Four bytes give sound level 0, while vibration keeps its true from the load above.
		call("GameDevice", "loadSettings", new byte[] { 0, 0, 0, 0 });
		assertEquals(0, getInt("GameDevice", "soundLevel"));
		assertTrue((Boolean) get("GameDevice", "vibrationOn"));
	}

	@Test
	public void recordIdsCountFromZero() {
		assertTrue((Boolean) call("GameDevice", "saveRecord", 1, new byte[] { 7 }));
		assertArrayEquals(new byte[] { 7 }, (byte[]) call("GameDevice", "loadRecord", 1));
		// Rewriting an id replaces its bytes, even with a longer array; an id never written loads
		// as null.
		assertTrue((Boolean) call("GameDevice", "saveRecord", 1, new byte[] { 8, 9 }));
		assertArrayEquals(new byte[] { 8, 9 }, (byte[]) call("GameDevice", "loadRecord", 1));
		assertNull(call("GameDevice", "loadRecord", 5));
	}

	@Test
	public void melodyLettersAreNybblesAndAShortTailIsDropped() {
		Object[] before = (Object[]) get("GameDevice", "melodies");
		// Letters are nybbles from 'A': "BC" is bpm (1 << 4) + 2 = 18, "AB" and "AC" are notes 1
		// and 2, the tail "AD" is dropped, and the rest variant appends 62 and 0.
		call("GameDevice", "loadMelodies", (Object) new String[] { "BCABACAD" });
		Object plain = ((Object[]) get("GameDevice", "melodies"))[0];
		Object rest = ((Object[]) get("GameDevice", "restMelodies"))[0];
		assertEquals(18, intOf(plain, "bpm"));
		assertArrayEquals(new int[] { 1, 2 }, (int[]) of(plain, "notes"));
		assertArrayEquals(new int[] { 1, 2, 62, 0 }, (int[]) of(rest, "notes"));
		call("GameDevice", "setSoundLevel", 1);
		call("GameDevice", "playMelody", 0, 0);
		assertSame(rest, get("GameDevice", "curMelody"));
		set("GameDevice", "melodies", before);
	}
}
