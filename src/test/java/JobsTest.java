/*
 * Drives the game's jobs end to end: each test boots a fresh MIDlet on an emptied record store and
 * steers it with timed key presses. Progress is read from GameCanvas's state, such as 2 for a
 * menu, 6 for play, 66 for a text panel, 77 for a restart and 88 for a level name or results. It
 * is then checked through static fields, tiles and pixels, while boot(true) restarts on the kept
 * store to check what was saved.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** One test a job of ../shared/JOBS.md, each on a freshly started MIDlet. */
public class JobsTest extends GameHarness {

	private static void toLevel2() throws Exception {
		// Needs a fresh store's title menu, where New game asks no overwrite question.
		newGame();
		throughDoor2();
	}

	/** From the hub's start, through the door to level 2, and on to play there. */
	private static void throughDoor2() throws Exception {
		// Three steps left from the start (4, 2) reach (1, 2), and the step up enters the door.
		walk("LLLU");
		waitFor("level 2", () -> getInt("GameCanvas", "currentLevel") == 2, 5000);
		toPlay();
	}

	private static int[] at(Object actor) {
		return new int[] { intOf(actor, "tileX"), intOf(actor, "tileY") };
	}

	@Test
	public void j01StartShowsTitleMenuAfterLoading() throws Exception {
		boot(false);
		// Loading ends at the title, state 11, with progress 64 and a melody playing; a fresh
		// store then offers only label 13.
		waitFor("the title", () -> state() == 11, 10000);
		assertEquals(64, getInt("GameCanvas", "progressValue"));
		assertNotNull("title melody", get("GameDevice", "curMelody"));
		toTitleMenu();
		assertArrayEquals(new int[] { 13 }, options());
		// res.dat's logo as a block, then as an image behind an 8-byte shared header, read from a
		// stream that hands out at most 7 bytes a read
		DataInputStream res = new DataInputStream(cls("GameCanvas").getResourceAsStream("/res.dat"));
		byte[] png = new byte[res.readInt()];
		res.readFully(png);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		// A block is a length and its bytes. The image list is a count of 1, the shared header's
		// length 8 and its bytes, then one image given the whole PNG's length but only the bytes
		// after the header.
		out.writeInt(png.length);
		out.write(png);
		out.writeInt(1);
		out.writeInt(8);
		out.write(png, 0, 8);
		out.writeInt(png.length);
		out.write(png, 8, png.length - 8);
		// Both calls pass only if the reader keeps reading until each block is full.
		Object reader = slowReader(data.toByteArray());
		assertArrayEquals(png, (byte[]) callOn(reader, "readBlock"));
		Image logo = ((Image[]) callOn(reader, "readImages"))[0];
		assertEquals(Image.createImage(png, 0, png.length).getWidth(), logo.getWidth());
	}

	private static Object slowReader(byte[] data) throws Exception {
		Constructor<?> reader = cls("ResourceReader").getDeclaredConstructor(InputStream.class);
		reader.setAccessible(true);
		return reader.newInstance(new ByteArrayInputStream(data) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 7));
			}
		});
	}

	@Test
	public void j02ExitAsksThenEndsTheMidlet() throws Exception {
		boot(false);
		toTitleMenu();
		// The first exit question, text 12, is declined back to the title. The second is accepted,
		// and the test waits for the current MIDlet to change.
		press(SOFT_RIGHT);
		toPanel();
		assertEquals(((String[]) get("GameCanvas", "menuTexts"))[12], panelText());
		press(SOFT_RIGHT);
		toTitleMenu();
		press(SOFT_RIGHT);
		toPanel();
		Object midlet = midlet(), canvas = get("GameCanvas", "instance");
		keyDown(SOFT_LEFT);
		waitFor("the end", () -> midlet() != midlet, 3000);
		assertTrue((Boolean) of(canvas, "stopRequested"));
	}

	@Test
	public void j03NewGameStartsTheHubOrAsksToOverwrite() throws Exception {
		boot(false);
		toTitleMenu();
		press(SOFT_LEFT);
		waitFor("the level name", () -> state() == 88, 2000);
		assertEquals("Great Hall", new String(((char[][]) get("GameCanvas", "textLines"))[0]));
		waitFor("the intro", () -> state() == 6 && getInt("GameCanvas", "cmdTop") >= 0, 10000);
		toPlay();
		assertArrayEquals(new int[] { 4, 2 }, at(player()));
		assertEquals("the sign (7, 1) drawn at the camera", 0xdcc83c, pixel(7 * 16 - 22 + 4, 16 + 4));
		// with progress: the overwrite question
		press(SOFT_RIGHT);
		// Pause label 14 reaches the title, where New game, 13, now asks to overwrite. It is
		// declined once, then accepted after 40 is stored at varValues()[2], which the new game
		// clears to 0.
		choose(14);
		choose(13);
		toPanel();
		press(SOFT_RIGHT);
		toTitleMenu();
		varValues()[2] = 40;
		choose(13);
		toPanel();
		press(SOFT_LEFT);
		toPlay();
		assertEquals(0, varValues()[2]);
		// the first save failed: the message, then the game
		boot(false);
		toTitleMenu();
		set("GameCanvas", "saveFailed", true);
		// With saveFailed set, New game first shows text 21, then goes on into the hub.
		press(SOFT_LEFT);
		toPanel();
		assertEquals(((String[]) get("GameCanvas", "menuTexts"))[21], panelText());
		press(SOFT_LEFT);
		toPlay();
		assertEquals(0, getInt("GameCanvas", "currentLevel"));
	}

	@Test
	public void j04ContinueReturnsToTheLevelOrTheHub() throws Exception {
		boot(false);
		toLevel2();
		// A step up in level 2, then the title and Continue, 17, return to that same level and
		// tile.
		step(0);
		int[] spot = at(player());
		press(SOFT_RIGHT);
		choose(14);
		choose(17);
		toPlay();
		assertEquals(2, getInt("GameCanvas", "currentLevel"));
		assertArrayEquals(spot, at(player()));
		// a fresh start with a save: the hub, below the last level's door
		boot(true);
		toTitleMenu();
		// On the kept store the title lists Continue first, and Continue now starts in the hub at
		// (1, 2).
		assertArrayEquals(new int[] { 17, 13 }, options());
		choose(17);
		toPlay();
		assertEquals(0, getInt("GameCanvas", "currentLevel"));
		assertArrayEquals(new int[] { 1, 2 }, at(player()));
	}

	@Test
	public void j05WalkBumpSignAndClosedDoor() throws Exception {
		boot(false);
		newGame();
		// Left is let go once the next tile is x 2, yet the step under way still ends at (2, 2).
		keyDown(LEFT);
		waitFor("held walking", () -> intOf(player(), "nextTileX") == 2, 3000);
		keyUp(LEFT);
		toPlay();
		assertArrayEquals(new int[] { 2, 2 }, at(player()));
		step(0); // the wall face
		assertArrayEquals(new int[] { 2, 2 }, at(player()));
		walk("DD");
		step(2); // the map's edge
		assertArrayEquals(new int[] { 2, 4 }, at(player()));
		walk("UUR");
		step(0); // the door to level 18, which needs two skulls
		toPanel();
		assertEquals("2 more skulls needed.", panelText());
		press(SOFT_RIGHT);
		waitFor("play", () -> state() == 6, 2000);
		walk("RRRR");
		step(0); // the sign
		toPanel();
		assertEquals(get("GameCanvas", "tutorialText"), panelText());
	}

	@Test
	public void j06SkullsOpenTheStairsAndFinishTheLevel() throws Exception {
		boot(false);
		toLevel2();
		// Up and right give the first skull, then down and two rights the second, leaving the
		// player at (5, 3).
		walk("UR");
		assertEquals(1, getInt("GameCanvas", "skullsCollected"));
		walk("DRR");
		assertEquals(2, getInt("GameCanvas", "skullsCollected"));
		// The second skull pans the camera to the stairs and opens tile (12, 1) before play
		// resumes.
		waitFor("the pan to the stairs", () -> getInt("GameCanvas", "camTargetX") > 60, 2000);
		toPlay();
		assertEquals(54, tile(12, 1));
		// Seven rights from (5, 3) reach (12, 3), and two ups climb onto the stairs at (12, 1).
		walk("RRRRRRRUU");
		waitFor("the results", () -> state() == 88, 5000);
		char[][] lines = (char[][]) get("GameCanvas", "textLines");
		assertEquals("Cellar", new String(lines[0]));
		assertEquals("Complete!", new String(lines[1]));
		int time = varValues()[2];
		assertTrue(time > 0);
		assertEquals("Time: " + time, new String(lines[2]));
		toPlay();
		assertEquals(0, getInt("GameCanvas", "currentLevel"));
		assertArrayEquals(new int[] { 1, 2 }, at(player()));
		DataInputStream rec = record();
		rec.readInt();
		assertEquals(2, rec.readInt());
	}

	@Test
	public void j07PushBlocks() throws Exception {
		boot(false);
		toLevel2();
		Object block = ((Object[]) get("GameCanvas", "doorActors"))[0];
		// Down and four rights reach (6, 4); the next right pushes the block from (7, 4) to (8,
		// 4).
		walk("DRRRR");
		step(1);
		assertArrayEquals(new int[] { 7, 4 }, at(player()));
		assertArrayEquals(new int[] { 8, 4 }, at(block));
		walk("RRRRR");
		assertArrayEquals(new int[] { 13, 4 }, at(block));
		// Level 2 is 14 tiles wide, as j10 checks, so x 13 is its last column.
		step(1); // the block is at the map's edge: nothing moves
		assertArrayEquals(new int[] { 12, 4 }, at(player()));
		assertArrayEquals(new int[] { 13, 4 }, at(block));
	}

	@Test
	public void j08CaughtByTheMonsterOrAHoleRestartsTheLevel() throws Exception {
		boot(false);
		toLevel2();
		walk("UR");
		walk("DLDD");
		// State 5 is caught, and the restart, state 77, puts the player back at (2, 3) with no
		// skulls. The step up from (10, 3) into the hole does the same.
		waitFor("caught", () -> intOf(player(), "state") == 5, 15000);
		waitFor("the restart", () -> state() == 77, 5000);
		toPlay();
		assertArrayEquals(new int[] { 2, 3 }, at(player()));
		assertEquals(0, getInt("GameCanvas", "skullsCollected"));
		walk("RRRRRRRR");
		step(0); // the hole
		waitFor("the restart", () -> state() == 77, 5000);
		toPlay();
		assertArrayEquals(new int[] { 2, 3 }, at(player()));
	}

	@Test
	public void j09ItemsKeysSwitchesLinksAndTheGhost() throws Exception {
		boot(false);
		toTitleMenu();
		set("GameCanvas", "totalScore", 2);
		// A skull total of 2, set at the title, opens the hub door to level 18 that j05 found
		// closed.
		newGame();
		walk("LU");
		waitFor("level 18", () -> getInt("GameCanvas", "currentLevel") == 18, 5000);
		toPlay();
		int[] items = (int[]) get("GameCanvas", "itemStack");
		walk("UU"); // the key
		walk("DRRD"); // an item
		assertEquals(2, getInt("GameCanvas", "itemCount"));
		assertArrayEquals(new int[] { 0, 1 }, new int[] { items[0], items[1] });
		walk("D");
		// On the switch, tile (2, 6) is 25; off it, the tile is 0 again.
		step(1); // onto the switch
		toPlay();
		assertEquals(25, tile(2, 6));
		step(1); // off it
		toPlay();
		assertEquals(0, tile(2, 6));
		walk("DUUUULL");
		// The link moves the player to (8, 3); one right and the step down the ledge end at (9,
		// 6).
		step(0); // the link
		waitFor("the ledge", () -> intOf(player(), "tileX") == 8 && intOf(player(), "tileY") == 3, 5000);
		toPlay();
		walk("R");
		step(2); // down the ledge into the corridor
		toPlay();
		assertArrayEquals(new int[] { 9, 6 }, at(player()));
		// the ghost takes the last item; cornered at the corridor's end, it gives it back
		Object ghost = get("GameCanvas", "enemy");
		// At most 6 chase steps run until the ghost takes item 1 and the count drops to 1. At most
		// 8 more corner it, and it leaves with the count back at 2.
		for (int i = 0; i < 6 && intOf(ghost, "carried") == -1; i++)
			chase(ghost);
		assertEquals(1, intOf(ghost, "carried"));
		assertEquals(1, getInt("GameCanvas", "itemCount"));
		for (int i = 0; i < 8 && (Boolean) get("GameCanvas", "hasEnemy"); i++)
			chase(ghost);
		assertFalse((Boolean) get("GameCanvas", "hasEnemy"));
		assertEquals(2, getInt("GameCanvas", "itemCount"));
		// The player walks back left to x 10. There the step up uses the key, turning tile (10, 4)
		// into 59 and leaving one item, and the next step up brings the skulls to 2.
		while (intOf(player(), "tileX") > 10)
			step(3);
		// the key opens the lock
		step(0);
		assertEquals(59, tile(10, 4));
		assertEquals(1, getInt("GameCanvas", "itemCount"));
		toPlay();
		step(0);
		assertEquals(2, getInt("GameCanvas", "skullsCollected"));
	}

	/** One step along the corridor toward the ghost, or off its tile. */
	private static void chase(Object ghost) throws Exception {
		toPlay();
		// Steps right toward a ghost on the right, or off a shared tile left of x 12, and left
		// otherwise. A ghost at 11 and a player at 9 give dx 2 and a right; both at 12 give a
		// left.
		waitFor("the ghost", () -> intOf(ghost, "state") == 0 || !(Boolean) get("GameCanvas", "hasEnemy"), 5000);
		int dx = intOf(ghost, "tileX") - intOf(player(), "tileX");
		step(dx > 0 || (dx == 0 && intOf(player(), "tileX") < 12) ? 1 : 3);
	}

	@Test
	public void j10HubDoorsLeadToTheirLevels() throws Exception {
		boot(false);
		newGame();
		Object[] actors = (Object[]) get("GameCanvas", "actors");
		assertEquals(0, intOf(actors[0], "frameIndex")); // to level 2: open
		assertEquals(1, intOf(actors[1], "frameIndex")); // to level 18: closed
		walk("LLLU");
		waitFor("the level name", () -> state() == 88, 3000);
		assertEquals("Cellar", new String(((char[][]) get("GameCanvas", "textLines"))[0]));
		toPlay();
		assertEquals(14, getInt("GameCanvas", "mapWidth"));
		// every skull, a cleared level 2
		boot(false);
		toTitleMenu();
		set("GameCanvas", "totalScore", 4);
		// With 4 skulls and level 2's time stored, the hub's first three doors show frames 2, 0
		// and 0, and level 18 is 13 tiles wide.
		varValues()[2] = 30;
		newGame();
		actors = (Object[]) get("GameCanvas", "actors");
		assertEquals(2, intOf(actors[0], "frameIndex"));
		assertEquals(0, intOf(actors[1], "frameIndex"));
		assertEquals(0, intOf(actors[2], "frameIndex"));
		walk("LU");
		waitFor("level 18", () -> state() == 6 && getInt("GameCanvas", "currentLevel") == 18, 8000);
		assertEquals(13, getInt("GameCanvas", "mapWidth"));
	}

	@Test
	public void j11BarsAndMap() throws Exception {
		boot(false);
		newGame();
		// Key 3 leaves the bars hidden in the hub. In level 2, once they are out, it slides them
		// in to offset 42 and back to 0.
		press(KEY_3);
		Thread.sleep(300);
		assertEquals(0, getInt("GameCanvas", "bobOffset"));
		throughDoor2();
		waitFor("the bars back out", () -> getInt("GameCanvas", "bobStep") == 0, 5000);
		press(KEY_3);
		waitFor("the bars in", () -> getInt("GameCanvas", "bobOffset") == 42, 2000);
		waitFor("the bars out", () -> getInt("GameCanvas", "bobOffset") == 0, 5000);
		press(KEY_5);
		waitFor("the map", () -> state() == 66, 2000);
		Thread.sleep(300);
		// the player's tile (2, 3) in the minimap: the window starts at tile 0, 0 at (11, 4 + 6)
		assertEquals(0x46465a, pixel(11 + 2 * 6 + 3, 10 + 3 * 6 + 3));
		press(SOFT_RIGHT);
		waitFor("play", () -> state() == 6, 2000);
	}

	@Test
	public void j12PauseMenu() throws Exception {
		boot(false);
		newGame();
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> state() == 2, 2000);
		// The hub's pause menu has three labels; opened in level 2 by the host's pauseApp, it adds
		// 9 and 10 in front.
		assertArrayEquals(new int[] { 5, 7, 14 }, options());
		press(SOFT_RIGHT);
		waitFor("play", () -> state() == 6, 2000);
		throughDoor2();
		step(0);
		callOn(midlet(), "pauseApp"); // the host pausing
		waitFor("the pause menu", () -> state() == 2, 2000);
		assertArrayEquals(new int[] { 9, 10, 5, 7, 14 }, options());
		choose(5);
		// Sound off turns label 5 into 6 in place and is saved, as the record's first int, 0,
		// shows.
		waitFor("sound off", () -> getInt("GameDevice", "soundLevel") == 0, 2000);
		assertEquals(6, options()[2]);
		Thread.sleep(200);
		assertEquals(0, record().readInt());
		choose(7);
		waitFor("vibration off", () -> !(Boolean) get("GameDevice", "vibrationOn"), 2000);
		// Vibration off turns label 7 into 8. Label 9 restarts level 2 back at y 3, and label 10
		// leaves for the hub.
		assertEquals(8, options()[3]);
		choose(9); // restart level
		waitFor("the restart", () -> state() == 6 && intOf(player(), "tileY") == 3, 5000);
		press(SOFT_RIGHT);
		choose(10); // leave level
		waitFor("the hub", () -> getInt("GameCanvas", "currentLevel") == 0, 3000);
		toPlay();
	}

	@Test
	public void j13EndingShowsTheStudyTime() throws Exception {
		boot(false);
		toTitleMenu();
		set("GameCanvas", "totalScore", 4);
		// The ending words 3725 seconds as 1 hour, 2 minutes and 5 seconds: 3600 + 2 * 60 + 5.
		varValues()[2] = 3725;
		newGame();
		walk("RU");
		waitFor("the study time", () -> state() == 66, 30000);
		toPanel();
		assertEquals(1, getInt("GameCanvas", "currentLevel"));
		assertEquals("You studied for 1 hours, 2 minutes and 5 seconds.", panelText());
		press(SOFT_LEFT);
		waitFor("play", () -> state() == 6, 2000);
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> state() == 2, 2000);
		// In level 1 the pause menu offers only label 14, back to the title.
		assertArrayEquals(new int[] { 14 }, options());
		choose(14);
		choose(17);
		toPlay();
		assertEquals(0, getInt("GameCanvas", "currentLevel"));
	}

	@Test
	public void j14ProgressAndSettingsSurviveARestart() throws Exception {
		boot(false);
		newGame();
		set("GameCanvas", "totalScore", 2);
		// Turning vibration off saves the values set here, and the 200 ms wait gives that save
		// time before boot(true) reads them back.
		varValues()[2] = 77;
		set("GameCanvas", "previousLevel", 2);
		press(SOFT_RIGHT);
		choose(7); // vibration off, saved
		waitFor("vibration off", () -> !(Boolean) get("GameDevice", "vibrationOn"), 2000);
		Thread.sleep(200);
		boot(true);
		toTitleMenu();
		assertEquals(2, getInt("GameCanvas", "totalScore"));
		assertEquals(77, varValues()[2]);
		assertEquals(2, getInt("GameCanvas", "previousLevel"));
		assertFalse((Boolean) get("GameDevice", "vibrationOn"));
		assertEquals(1, getInt("GameDevice", "soundLevel"));
	}

	@Test
	public void j15MelodiesPlayOnlyWithSoundOn() throws Exception {
		boot(false);
		toTitleMenu();
		Object[] melodies = (Object[]) get("GameDevice", "melodies");
		assertEquals(14, melodies.length);
		String score = ((String[]) call("ResourceReader", "loadStrings", "/s.dat"))[0];
		assertEquals(((score.charAt(0) - 'A') << 4) + score.charAt(1) - 'A', intOf(melodies[0], "bpm"));
		assertEquals((score.length() - 2) / 2, ((int[]) of(melodies[0], "notes")).length);
		// The title melody is stopped first, so that at sound level 0 playMelody is seen to leave
		// curMelody unset.
		call("GameDevice", "stopMelody");
		call("GameDevice", "setSoundLevel", 0);
		call("GameDevice", "playMelody", 6, 1);
		assertNull(get("GameDevice", "curMelody"));
		call("GameDevice", "setSoundLevel", 1);
		call("GameDevice", "playMelody", 6, 1);
		assertSame(melodies[6], get("GameDevice", "curMelody"));
	}
}
