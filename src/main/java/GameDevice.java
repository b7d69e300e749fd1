/*
 * Wraps phone services for a game: the backlight, melodies and tones, vibration, settings, record
 * storage and key input. Melodies are decoded from letter-encoded score strings into a plain and
 * an extended variant, and playback and vibration are gated by soundLevel and vibrationOn. Those
 * two settings serialize to and from a byte array, and records live in one record store addressed
 * by zero-based ids. Raw key codes from pressKey and releaseKey become game keys, tracked both as
 * per-key held counts and as events in a ring buffer that callers read with pollEvent or inspect
 * with hasRecentEvent.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameDevice {
	
	public static boolean vibrationOn = true;
	public static int soundLevel = 1;
	
	/**
	 * All records share this single store.
	 */
	public static final String RECORD_STORE_NAME = "rs";
	
	/**
	 * Game keys are numbered 0..16 and index keyCounts, so its length must cover them all.
	 */
	public static final int KEY_0 = 0;
	public static final int KEY_1 = KEY_0 + 1;
	public static final int KEY_2 = KEY_1 + 1;
	public static final int KEY_3 = KEY_2 + 1;
	public static final int KEY_4 = KEY_3 + 1;
	public static final int KEY_5 = KEY_4 + 1;
	public static final int KEY_6 = KEY_5 + 1;
	public static final int KEY_7 = KEY_6 + 1;
	public static final int KEY_8 = KEY_7 + 1;
	public static final int KEY_9 = KEY_8 + 1;
	public static final int KEY_UP = KEY_9 + 1;
	public static final int KEY_DOWN = KEY_UP + 1;
	public static final int KEY_LEFT = KEY_DOWN + 1;
	public static final int KEY_RIGHT = KEY_LEFT + 1;
	public static final int KEY_FIRE = KEY_RIGHT + 1;
	public static final int KEY_SOFT_LEFT = KEY_FIRE + 1;
	public static final int KEY_SOFT_RIGHT = KEY_SOFT_LEFT + 1;
	
	/**
	 * Returned by pollEvent when the queue is empty; it lies outside the 0..16 key range.
	 */
	public static final int NO_KEY = -66;
	
	/**
	 * Parallel to keyMappings: a raw code equal to entry i produces the game keys in
	 * keyMappings[i], and digit keys are matched by their character codes.
	 */
	private static final int[] keyCodes = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', -59, -60, -61, -62, -1, -4, };
	
	// game keys produced by each entry of keyCodes
	private static final int[][] keyMappings = {
			{0},
			{1},
			{2, 10},
			{3},
			{4, 12},
			{5, 14},
			{6, 13},
			{7},
			{8, 11},
			{9},
			{10},
			{11},
			{12},
			{13},
			{15},
			{16},
	};
	
	/**
	 * One counter per game key, from KEY_0 (0) through KEY_SOFT_RIGHT (16).
	 */
	private static int[] keyCounts = new int[17];
	
	/**
	 * Ring buffer in which head == tail means empty, so at most 19 unread events are kept.
	 */
	private static final int EVENT_QUEUE_SIZE = 20;
	private static int queueHead = 0;
	private static int queueTail = 0;
	private static int[] eventQueue = new int[EVENT_QUEUE_SIZE];
	
	static {
		// Runs when the class is first used and switches the backlight on.
		Light.setLightOn();
	}
	
	private static Melody[] melodies = null;
	/**
	 * Each entry holds the same notes as melodies plus one extra note (62, 0) appended.
	 */
	private static Melody[] restMelodies = null;
	private static Melody curMelody = null;
	
	public static void loadMelodies(String[] melodies) {
		int numMelodies = melodies.length;
		GameDevice.melodies = new Melody[numMelodies];
		restMelodies = new Melody[numMelodies];
		for (int melIdx = 0; melIdx < numMelodies; ++melIdx)
			loadMelody(melodies[melIdx], melIdx);
	}
	
	private static void loadMelody(String score, int num) {
		char[] scoreChars = score.toCharArray();
		// Score layout: characters 0..1 give the BPM, then each group of four from index 2 gives a
		// note as two two-character numbers; the loop bound skips an incomplete final group.
		int bpm = decodeNumber(scoreChars[0], scoreChars[1]);
		
		MelodyComposer composer = new MelodyComposer();
		composer.setBPM(bpm);
		// A failure here leaves both slots for this melody null.
		try {
			for (int scoreIdx = 5; scoreIdx < scoreChars.length; scoreIdx += 4)
				composer.appendNote(
						decodeNumber(scoreChars[scoreIdx - 3],
								scoreChars[scoreIdx - 2]),
						decodeNumber(scoreChars[scoreIdx - 1],
								scoreChars[scoreIdx]));
			
			// Fetched before the extra note is appended, so only the rest variant carries it.
			melodies[num] = composer.getMelody();
			
			composer.appendNote(62, 0);
			restMelodies[num] = composer.getMelody();
		} catch (Exception e) {
			// ignore
		}
	}
	
	private static int decodeNumber(char hiNybble, char loNybble) {
		// Each character is a nybble counted from 'A', so 'B' then 'C' decodes to 1 * 16 + 2 = 18.
		return ((hiNybble - 'A') << 4) + (loNybble - 'A');
	}
	
	public static void setSoundLevel(int level) {
		soundLevel = level;
	}
	
	public static void setVibrationOn(boolean on) {
		vibrationOn = on;
	}
	
	public static byte[] saveSettings() {
		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Writes an int and then a boolean, five bytes, which loadSettings reads back in the
			// same order; an exception before toByteArray makes the method return null.
			dos.writeInt(soundLevel);
			dos.writeBoolean(vibrationOn);
			data = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (Exception e) {
			// ignore
		}
		return data;
	}
	
	public static void loadSettings(byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {
			// Short data throws an EOFException that is swallowed; if only the int was read,
			// soundLevel changes while vibrationOn keeps its old value.
			soundLevel = dis.readInt();
			vibrationOn = dis.readBoolean();
			dis.close();
			bais.close();
		} catch (Exception e) {
			// ignore
		}
	}
	
	// ========== Audio ==========
	
	public static void playMelody(int num, int rest) {
		// Only level 0 mutes; this class does not tell other levels apart.
		if (soundLevel == 0)
			return;
		// A rest value of 0 selects the variant with the extra note appended.
		if (rest == 0)
			curMelody = restMelodies[num];
		else
			curMelody = melodies[num];
		curMelody.play();
	}
	
	public static void stopMelody() {
		// Only stops playback that playMelody started.
		if (curMelody != null) {
			Melody.stop();
			curMelody = null;
		}
	}
	
	public static void playTone(int tone, int duration) {
		if (soundLevel == 0)
			return;
		Sound.playTone(tone, duration);
	}
	
	public static void noop() {
		// ignore
	}
	
	// ========== Haptics ==========
	
	public static void vibrate(int intensity, int duration) {
		if (!vibrationOn)
			return;
		// The intensity argument is unused; a duration of 0 starts vibration that runs until
		// stopVibration.
		if (duration == 0)
			Vibrator.startVibrator();
		else
			Vibrator.triggerVibrator(duration);
	}
	
	public static void stopVibration() {
		Vibrator.stopVibrator();
	}
	
	// ========== Record Store ==========
	
	public static byte[] loadRecord(int recordId) {
		byte[] data = null;
		RecordStore rs = null;
		try {
			// Opening with true creates the store if it is missing.
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			// Ids are zero-based while record store ids start at 1; a missing record or any error
			// returns null.
			if (rs.getNumRecords() > recordId)
				data = rs.getRecord(recordId + 1);
		} catch (Exception e) {
			// ignore errors
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				// ignore errors
			}
		}
		System.gc();
		return data;
	}
	
	public static boolean saveRecord(int recordId, byte[] data) {
		boolean success = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			// An existing id is overwritten. Otherwise, if space allows, the data is appended as
			// the next record, which takes the zero-based id getNumRecords() whatever recordId
			// was.
			if (rs.getNumRecords() > recordId) {
				rs.setRecord(recordId + 1, data, 0, data.length);
				success = true;
			} else if (rs.getSizeAvailable() >= data.length) {
				rs.addRecord(data, 0, data.length);
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				// ignore errors
			}
		}
		System.gc();
		return success;
	}
	
	// ========== Input ==========
	
	private static int[] mappingOf(int keyCode) {
		// Linear search; an unmapped code returns null, and pressKey and releaseKey ignore it.
		for (int i = 0; i < keyCodes.length; i++)
			if (keyCode == keyCodes[i])
				return keyMappings[i];
		return null;
	}
	
	public static void pressKey(int keyCode) {
		int[] mapping = mappingOf(keyCode);
		if (mapping != null) {
			// Clearing first means only the newest key's game keys count as held, even while an
			// earlier key is still down.
			clearKeyCounts();
			for (int event, i = 0; i < mapping.length; ++i) {
				event = mapping[i];
				pushEvent(event);
				keyCounts[event]++;
			}
		}
	}
	
	private static void pushEvent(int event) {
		eventQueue[queueTail++] = event;
		if (queueTail >= EVENT_QUEUE_SIZE)
			queueTail = 0;
		// When the tail catches up with the head, the head advances past the oldest unread event:
		// the 20th push onto 19 unread events drops the first one.
		if (queueTail == queueHead) {
			queueHead++;
			if (queueHead >= EVENT_QUEUE_SIZE)
				queueHead = 0;
		}
	}
	
	public static void releaseKey(int keyCode) {
		int[] mapping = mappingOf(keyCode);
		if (mapping == null)
			return;
		int event;
		for (int i = 0; i < mapping.length; ++i) {
			event = mapping[i];
			// Counts stop at zero, so a release that follows clearKeyCounts has no effect.
			if (keyCounts[event] > 0)
				keyCounts[event]--;
		}
	}
	
	public static boolean isKeyHeld(int key) {
		return keyCounts[key] > 0;
	}
	
	public static boolean isKeyIdle(int key) {
		return keyCounts[key] == 0;
	}
	
	public static boolean hasEvents() {
		return queueHead != queueTail;
	}
	
	public static boolean hasRecentEvent(int event) {
		// Scans unread events without consuming them; setting i to -1 lets the increment wrap it
		// to slot 0.
		for (int i = queueHead; i != queueTail; i++) {
			if (eventQueue[i] == event)
				return true;
			if (i == EVENT_QUEUE_SIZE - 1)
				i = -1;
		}
		return false;
	}
	
	public static int pollEvent() {
		if (queueHead == queueTail)
			return NO_KEY;
		// Removes and returns the oldest unread event.
		int event = eventQueue[queueHead++];
		if (queueHead >= EVENT_QUEUE_SIZE)
			queueHead = 0;
		return event;
	}
	
	public static void clearKeyCounts() {
		for (int i = keyCounts.length; --i >= 0;)
			keyCounts[i] = 0;
	}
	
	public static void flushEvents() {
		// Drops unread events but keeps the held counts; resetInput clears both.
		queueTail = queueHead;
	}
	
	public static void resetInput() {
		queueTail = queueHead;
		clearKeyCounts();
	}
	
}
