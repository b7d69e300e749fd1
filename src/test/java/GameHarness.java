import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode inside the test JVM (memory record store,
 * the MIDletClassLoader loading the game from the build output) and reads the game through
 * reflection, since its classes live in that class loader.
 */
public class GameHarness {
	public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SOFT_LEFT = -1, SOFT_RIGHT = -4,
			KEY_3 = '3', KEY_5 = '5';
	public static final int[] DIR_KEYS = { UP, RIGHT, DOWN, LEFT };

	private static Common emulator;

	/** Starts a fresh MIDlet; the record store is emptied first unless keepStore. */
	public static void boot(boolean keepStore) throws Exception {
		if (emulator == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--quiet", "--appclasspath", "target/classes", "PhantomMansion" });
			emulator = (Common) MIDletBridge.getMicroEmulator();
		} else {
			stop();
			if (!keepStore)
				emulator.getRecordStoreManager().deleteStores();
			emulator.initMIDlet(true);
		}
		waitFor("the MIDlet", () -> gameClass() != null && get("GameCanvas", "instance") != null, 5000);
	}

	/** A loaded game with its thread stopped at the title menu, for calling its rules directly. */
	public static void quietGame() throws Exception {
		boot(false);
		toTitleMenu();
		Object canvas = get("GameCanvas", "instance");
		Thread game = (Thread) of(canvas, "thread");
		callOn(canvas, "stopThread");
		game.join(2000);
	}

	/** Ends the running MIDlet as the host does: destroyApp, then the game thread stops. */
	public static void stop() throws Exception {
		if (midlet() != null)
			MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
		Thread.sleep(150);
	}

	public static Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	private static Class<?> gameClass() {
		try {
			return midlet().getClass().getClassLoader().loadClass("GameCanvas");
		} catch (Exception e) {
			return null;
		}
	}

	public static Class<?> cls(String name) {
		try {
			return midlet().getClass().getClassLoader().loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of a game class. */
	public static Object get(String cls, String name) {
		try {
			return field(cls(cls), name).get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static int getInt(String cls, String name) {
		return ((Number) get(cls, name)).intValue();
	}

	public static void set(String cls, String name, Object value) {
		try {
			field(cls(cls), name).set(null, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A field of a game object, such as an actor. */
	public static Object of(Object obj, String name) {
		try {
			return field(obj.getClass(), name).get(obj);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static int intOf(Object obj, String name) {
		return ((Number) of(obj, name)).intValue();
	}

	public static void setOf(Object obj, String name, Object value) {
		try {
			field(obj.getClass(), name).set(obj, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a static method of a game class, found by name and argument count. */
	public static Object call(String cls, String name, Object... args) {
		return invoke(cls(cls), null, name, args);
	}

	public static Object callOn(Object obj, String name, Object... args) {
		return invoke(obj.getClass(), obj, name, args);
	}

	private static Object invoke(Class<?> c, Object obj, String name, Object... args) {
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			for (Method m : k.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(obj, args);
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
		throw new AssertionError("no method " + name);
	}

	public static void waitFor(String what, BooleanSupplier cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
			Thread.sleep(10);
		}
	}

	public static int state() {
		try {
			return getInt("GameCanvas", "state");
		} catch (Throwable t) {
			return -1;
		}
	}

	public static void keyDown(int code) {
		callOn(get("GameCanvas", "instance"), "keyPressed", code);
	}

	public static void keyUp(int code) {
		callOn(get("GameCanvas", "instance"), "keyReleased", code);
	}

	public static void press(int code) throws Exception {
		keyDown(code);
		Thread.sleep(30);
		keyUp(code);
		Thread.sleep(120);
	}

	public static Object player() {
		return get("GameCanvas", "player");
	}

	public static int tile(int x, int y) {
		return (Integer) call("GameCanvas", "getTile", x, y);
	}

	/** Waits for the title menu (state 2, the panel settled). */
	public static void toTitleMenu() throws Exception {
		waitFor("the title menu", () -> state() == 2, 15000);
	}

	/** Waits for play (state 6) with no script, camera move or fade running. */
	public static void toPlay() throws Exception {
		waitFor("play", () -> state() == 6 && getInt("GameCanvas", "cmdTop") < 0
				&& getInt("GameCanvas", "camTargetX") == -1 && intOf(player(), "state") < 3, 20000);
	}

	/** From the title menu of a fresh store: New game, then the hub after its intro. */
	public static void newGame() throws Exception {
		toTitleMenu();
		press(SOFT_LEFT);
		toPlay();
	}

	/** Holds a direction until the player has taken one step (or bumped), then lets go. */
	public static void step(int dir) throws Exception {
		Object p = player();
		keyDown(DIR_KEYS[dir]);
		waitFor("a step", () -> intOf(p, "state") >= 2 || state() != 6, 2000);
		keyUp(DIR_KEYS[dir]);
		waitFor("the step's end", () -> intOf(p, "state") < 2 || intOf(p, "state") > 4 || state() != 6, 3000);
		Thread.sleep(60);
	}

	public static void walk(String dirs) throws Exception {
		for (char c : dirs.toCharArray())
			step("URDL".indexOf(c));
	}

	/** Waits until the text panel has slid in and drawn its page. */
	public static void toPanel() throws Exception {
		waitFor("the text panel", () -> state() == 66 && (Boolean) get("MenuPanel", "done"), 5000);
	}

	public static String panelText() {
		return String.join(" ", (String[]) get("MenuPanel", "lines"));
	}

	public static int[] options() {
		return (int[]) get("ChoicePanel", "optionIds");
	}

	/** The save record "rs" #1: sound, skull total, level, best times 35..0, vibration. */
	public static java.io.DataInputStream record() {
		byte[] data = (byte[]) call("GameDevice", "loadRecord", 0);
		return new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
	}

	public static int[] varValues() {
		return (int[]) get("GameCanvas", "varValues");
	}

	/** Picks a menu option by its label index, with the select key. */
	public static void choose(int label) throws Exception {
		waitFor("the menu", () -> state() == 2 && !(Boolean) get("ChoicePanel", "animating"), 5000);
		int[] ids = options();
		int at = 0;
		while (ids[at] != label)
			at++;
		while (getInt("ChoicePanel", "selectedIndex") != at)
			press(DOWN);
		press(SOFT_LEFT);
	}

	/** The frame image's pixel, as drawn by the game. */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		((Image) get("GameCanvas", "frameImage")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
