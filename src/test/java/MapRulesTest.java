/*
 * Calls GameCanvas's static methods directly on one stopped game shared by the class; each test
 * first loads a level, then sets only the fields its case needs. walkable builds a 3 by 4 map
 * around a single move, and the other tests read back tiles, positions, actor fields and text
 * lines.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas's and ImageOffsets' rules: walking, records, scripts, switches, triggers, saving. */
public class MapRulesTest extends GameHarness {
	@BeforeClass
	public static void game() throws Exception {
		quietGame();
	}

	private static void load(int level) {
		set("GameCanvas", "currentLevel", level);
		call("GameCanvas", "loadLevel", level);
	}

	/** A 3 by 4 floor map: the mover leaves `from` toward `target` at (1, 2), under `above`. */
	private static boolean walkable(int from, int target, int above, int who, int dir) {
		// Cells are x + 3 * y. For directions 0 to 3 the mover starts below, left of, above or
		// right of the target, and `from` is written last, so it replaces `above` on a move down
		// from (1, 1).
		byte[] map = new byte[12];
		int[][] start = { { 1, 3 }, { 0, 2 }, { 1, 1 }, { 2, 2 } };
		map[1 + 3] = (byte) above;
		map[1 + 3 * 2] = (byte) target;
		map[start[dir][0] + 3 * start[dir][1]] = (byte) from;
		set("GameCanvas", "mapTiles", map);
		set("GameCanvas", "mapWidth", 3);
		set("GameCanvas", "mapHeight", 4);
		set("GameCanvas", "actorCount", 0);
		set("GameCanvas", "activeStart", 0);
		set("GameCanvas", "hasEnemy", false);
		// The fields cleared above leave no actor or enemy in the map, so the answer comes from
		// the tiles and the mover kind.
		return (Boolean) call("GameCanvas", "isWalkable", start[dir][0], start[dir][1], who, dir, false);
	}

	@Test
	public void tilesAllowOnlyTheirDirectionsAndMovers() {
		load(2);
		assertTrue(walkable(0, 0, 0, 15, 1));
		assertFalse("leaving a wall-sided tile", walkable(27, 0, 0, 15, 2));
		assertFalse("entering a wall-sided tile", walkable(0, 29, 0, 15, 0));
		assertTrue(walkable(0, 29, 0, 15, 1));
		assertFalse("one-way tile", walkable(0, 21, 0, 15, 3));
		assertFalse("under a lock", walkable(0, 0, 61, 15, 1));
		assertTrue("down a wall face", walkable(0, 37, 0, 15, 2));
		assertFalse(walkable(0, 37, 0, 15, 1));
		// Kind 17, the level 2 monster's kind, may not go down a wall face.
		assertFalse(walkable(0, 37, 0, 17, 2));
		assertTrue("open stairs from below", walkable(0, 54, 0, 15, 0));
		assertFalse(walkable(0, 54, 0, 15, 1));
		assertFalse("closed stairs", walkable(0, 55, 0, 15, 0));
		assertTrue("a hole", walkable(0, 26, 0, 15, 1));
		assertFalse(walkable(0, 26, 0, 16, 1));
		assertTrue(walkable(0, 26, 0, 18, 1));
		assertFalse("a wall", walkable(0, 59, 59, 15, 1));
		assertTrue(walkable(0, 59, 0, 15, 1));
	}

	@Test
	public void recordsPackTheFacingIntoTypesFrom15() {
		load(2);
		// Level 2's records give the player (2, 3) facing 2 and two skulls needed, and a first
		// monster of kind 17 facing 3.
		Object player = player();
		assertEquals(2, intOf(player, "tileX"));
		assertEquals(3, intOf(player, "tileY"));
		assertEquals(2, intOf(player, "facing"));
		assertEquals(2, getInt("GameCanvas", "skullsNeeded"));
		Object monster = ((Object[]) get("GameCanvas", "monsterActors"))[0];
		assertEquals(17, intOf(monster, "kind"));
		assertEquals(3, intOf(monster, "facing"));
		assertEquals(2, getInt("GameCanvas", "skullCount"));
		assertEquals(1, getInt("GameCanvas", "doorCount"));
	}

	@Test
	public void scriptStepsRunInWrittenOrder() {
		load(2);
		// Each runScriptStep call below runs the next step, in written order, as the asserts after
		// each call show.
		call("GameCanvas", "loadScript", new byte[] { 54, 1, 5, 5, 0, 113, 1, 0, 0, 114, 6, 4, 0, 100, 3, 2 });
		call("GameCanvas", "runScriptStep");
		assertEquals(54, tile(5, 5));
		call("GameCanvas", "runScriptStep");
		assertEquals(1, intOf(player(), "facing"));
		call("GameCanvas", "runScriptStep");
		assertEquals(6, intOf(player(), "tileX"));
		assertEquals(4, intOf(player(), "tileY"));
		// The walk step returns false and heads the player from x 6 to 5, leaving cmdTop at 0 for
		// its next step.
		assertFalse("a walk step lets the player move", (Boolean) call("GameCanvas", "runScriptStep"));
		assertEquals(5, intOf(player(), "nextTileX"));
		assertEquals("one more step to go", 0, getInt("GameCanvas", "cmdTop"));
	}

	@Test
	public void theLastSkullOpensStairsOnScreenAtOnceAndTheCountIsWorded() {
		load(2);
		set("GameCanvas", "skullsCollected", 1);
		Object player = player();
		// With one skull, moving up from (12, 2) toward the stairs at (12, 1) only puts the worded
		// count in the panel.
		callOn(player, "place", 12, 2, 0);
		call("GameCanvas", "movePlayer", 0);
		assertEquals("1 more skull needed.", panelText());
		set("GameCanvas", "cameraX", 123);
		set("GameCanvas", "skullsCollected", 2);
		// With the camera at 123, the second skull turns the stairs to 54 at once and queues no
		// script, unlike the pan j06 sees in play.
		call("GameCanvas", "updateCounter");
		assertEquals(54, tile(12, 1));
		assertEquals(-1, getInt("GameCanvas", "cmdTop"));
	}

	@Test
	public void switchesFloodAndRelinkAndUndo() {
		load(18);
		Object[] actors = (Object[]) get("GameCanvas", "actors");
		Object link = actors[0], sw = actors[2];
		// Kind 2 floods tiles (0, 6) and (6, 2) with 25, and its action takes (0, 6) back. Kind 3,
		// with frame 1 and timer 7, sets the link's frame to 7, then to 2.
		setOf(sw, "pendingKind", 2);
		call("GameCanvas", "tryInteract", sw, false);
		assertEquals(25, tile(0, 6));
		assertEquals(25, tile(6, 2));
		call("GameCanvas", "runActorAction", sw);
		assertEquals(0, tile(0, 6));
		setOf(sw, "pendingKind", 3);
		setOf(sw, "frame", 1);
		setOf(sw, "timer", 7);
		call("GameCanvas", "tryInteract", sw, false);
		assertEquals(7, intOf(link, "frame"));
		call("GameCanvas", "runActorAction", sw);
		assertEquals(2, intOf(link, "frame"));
	}

	@Test
	public void flagTriggersReverseAndClearTheControls() {
		load(2);
		Object reverse = call("GameCanvas", "createActor", 7, 0, 0, 5);
		int triggers = getInt("GameCanvas", "triggerCount");
		// Applying the reverse trigger lowers the trigger count by one; while controls are
		// reversed, a move in direction 1 turns the player to face 3.
		call("GameCanvas", "applyTrigger", reverse);
		assertTrue((Boolean) get("GameCanvas", "controlsReversed"));
		assertEquals(triggers - 1, getInt("GameCanvas", "triggerCount"));
		call("GameCanvas", "movePlayer", 1);
		assertEquals(3, intOf(player(), "facing"));
		call("GameCanvas", "applyTrigger", call("GameCanvas", "createActor", 8, 0, 1, 5));
		assertFalse((Boolean) get("GameCanvas", "controlsReversed"));
	}

	@Test
	public void saveLayoutWritesBestTimesFromTheLast() throws Exception {
		load(2);
		call("GameDevice", "setSoundLevel", 0);
		set("GameCanvas", "totalScore", 9);
		int[] times = varValues();
		times[35] = 5;
		times[0] = 3;
		assertTrue((Boolean) call("GameCanvas", "saveGame"));
		DataInputStream rec = record();
		// The record reads in order: sound 0, total 9, level 2 and the time at index 35. After 34
		// skipped ints come index 0, vibration, and nothing more.
		assertEquals(0, rec.readInt());
		assertEquals(9, rec.readInt());
		assertEquals(2, rec.readInt());
		assertEquals(5, rec.readInt());
		rec.skipBytes(34 * 4);
		assertEquals(3, rec.readInt());
		assertTrue(rec.readBoolean());
		assertEquals(-1, rec.read());
	}

	/** Finishes level 2 in the given time with the given stored best; the results' lines. */
	private static String results(int best, int time) {
		// The stored best and level time are set before finishLevel, and state 9 writes the
		// results lines, joined here with a leading slash each.
		load(2);
		varValues()[2] = best;
		set("GameCanvas", "levelTime", time);
		call("GameCanvas", "clearTexts");
		call("GameCanvas", "finishLevel");
		call("GameCanvas", "setState", 9);
		char[][] lines = (char[][]) get("GameCanvas", "textLines");
		String text = "";
		for (int i = 0; i < getInt("GameCanvas", "textCount"); i++)
			text += "/" + new String(lines[i]);
		return text;
	}

	@Test
	public void onlyABeatenBestIsStoredAndShownAsNew() {
		// 7 beats 13 and is stored and shown as new, while 20 does not beat 7. A stored 0 counts
		// as no best, so 9 is stored without a message.
		assertEquals("/Cellar/Complete!/Time: 7/ /New best time!/Best time: 7", results(13, 7));
		assertEquals(7, varValues()[2]);
		assertEquals("/Cellar/Complete!/Time: 20", results(7, 20));
		assertEquals(7, varValues()[2]);
		assertEquals("a first clear is stored quietly", "/Cellar/Complete!/Time: 9", results(0, 9));
		assertEquals(9, varValues()[2]);
	}

	@Test
	public void aSkullStartsItsCycleOnItsOwnFrame() {
		load(2);
		Object skull = ((Object[]) get("GameCanvas", "skullActors"))[0];
		// The first update keeps frame 0, and only the second moves to frame 1.
		callOn(skull, "update");
		assertEquals(0, intOf(skull, "frameIndex"));
		callOn(skull, "update");
		assertEquals(1, intOf(skull, "frameIndex"));
	}

	@Test
	public void aMovingActorBlocksBothTilesForOnlyOppositeOrCrossingMovers() {
		load(2);
		// Actor 49 is set moving right from (1, 1) to (2, 1), state 3. Both tiles block a mover
		// facing 3 or 0, but not one facing 1 or with the true flag; once still, only (1, 1)
		// blocks.
		Object actor = ((Object[]) get("GameCanvas", "actors"))[49];
		setOf(actor, "tileX", 1);
		setOf(actor, "tileY", 1);
		setOf(actor, "nextTileX", 2);
		setOf(actor, "nextTileY", 1);
		setOf(actor, "facing", 1);
		setOf(actor, "state", 3);
		assertTrue((Boolean) callOn(actor, "isAt", 1, 1, false, 3));
		assertTrue((Boolean) callOn(actor, "isAt", 2, 1, false, 3));
		assertFalse("same way", (Boolean) callOn(actor, "isAt", 2, 1, false, 1));
		assertTrue("crossing", (Boolean) callOn(actor, "isAt", 2, 1, false, 0));
		assertFalse("another level", (Boolean) callOn(actor, "isAt", 2, 1, true, 3));
		setOf(actor, "state", 0);
		assertFalse((Boolean) callOn(actor, "isAt", 2, 1, false, 3));
		assertTrue((Boolean) callOn(actor, "isAt", 1, 1, false, 3));
	}
}
