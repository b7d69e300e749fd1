/*
 * Checks the game's text handling against fixed cases: BitmapFont widths and wrapping, MenuPanel
 * paging, page commands and icons, ChoicePanel keys, and GameCanvas.formatText. The setup starts
 * the game once and keeps its font and frame Graphics, so every test shares one game state. Each
 * MenuPanel test opens the panel, then paints it before reading index or sending keys.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** BitmapFont's measuring and wrapping, the text panel's pages and commands, the menus' keys. */
public class TextRulesTest extends GameHarness {
	private static Object font;
	private static Graphics g;

	@BeforeClass
	public static void game() throws Exception {
		quietGame();
		font = get("GameCanvas", "font");
		g = (Graphics) get("GameCanvas", "frameGraphics");
	}

	@Test
	public void widthsSpaceEveryGlyphButTheLastAndSkipUnknownOnes() {
		// Each pair of glyphs gets one pixel of gap, with none after the last glyph; 'a' and 'b'
		// are 4 wide and a space is 3 wide.
		assertEquals(4 + 1 + 4, callOn(font, "stringWidth", "ab"));
		assertEquals(4 + 1 + 3 + 4, callOn(font, "stringWidth", "a b"));
		assertEquals(2 + 1 + 6, callOn(font, "stringWidth", "im"));
		assertEquals(0, callOn(font, "charWidth", '\u00e9'));
	}

	@Test
	public void wrapBreaksAtSpacesAndAtForcedBreaks() {
		// At width 12, "aa bb" would need 4+1+4+1+3+1+4+1+4 = 23, so each word goes on its own
		// line.
		assertArrayEquals(new String[] { "aa", "bb", "cc" }, (String[]) callOn(font, "wrap", "aa bb cc", 12));
		// '~' and '\n' both break the line even when the width has room.
		assertArrayEquals(new String[] { "ab", "cd", "e" }, (String[]) callOn(font, "wrap", "ab~cd\ne", 99));
	}

	private static int paint() {
		call("MenuPanel", "paint", g);
		// Painting sets index to how far the page has shown; ten lines give 8 on the first page.
		return getInt("MenuPanel", "index");
	}

	@Test
	public void panelPagesAndItsKeys() {
		call("MenuPanel", "open", "a~b~c~d~e~f~g~h~i~j", 80, false, false);
		assertEquals(8, paint());
		assertEquals(-3, call("MenuPanel", "handleKey", 11));
		assertEquals(-1, call("MenuPanel", "handleKey", 15));
		assertEquals(10, paint());
		assertEquals(-2, call("MenuPanel", "handleKey", 14));
		// With the int array passed, keys 15 and 16 on the last page return its entries 0 and 1.
		call("MenuPanel", "open", "a~b~c~d~e~f~g~h~i~j", 80, false, false, new int[] { 0, 1 });
		paint();
		assertEquals("no closing before the end", -3, call("MenuPanel", "handleKey", 16));
		call("MenuPanel", "handleKey", 15);
		paint();
		assertEquals(0, call("MenuPanel", "handleKey", 15));
		assertEquals(1, call("MenuPanel", "handleKey", 16));
	}

	@Test
	public void panelCommandsEndPagesAlignAndDrawIcons() {
		call("MenuPanel", "open", "^1~a~$~b", 80, false, false);
		assertEquals("'$' ends the page", 3, paint());
		assertEquals(1, getInt("MenuPanel", "align"));
		call("MenuPanel", "open", "@23", 80, false, false);
		paint();
		// icon 23 is the first frame of the player's sheet (ImageOffsets.validTiles[15] = 23)
		int[] want = new int[1];
		((Image[]) get("GameCanvas", "frames"))[15].getRGB(want, 0, 1, 8, 8, 1, 1);
		// The mask drops the alpha byte so only RGB is compared.
		assertEquals(want[0] & 0xffffff, pixel(42 + 8, 1 + 8));
		for (String line : new String[] { "@23", "#0" }) {
			call("MenuPanel", "open", line, 40, false, false);
			paint();
			assertEquals(line + ": the key label under a panel top of 40", 0xffffff, pixel(2, 75));
		}
	}

	@Test
	public void menuSelectionWrapsAndKeysReturnLabels() {
		call("ChoicePanel", "open", 30, false, -1, new int[] { 13, 17, 14 }, 2, 11, false);
		assertEquals(-1, call("ChoicePanel", "handleKey", 10));
		assertEquals(14, call("ChoicePanel", "handleKey", 15));
		call("ChoicePanel", "handleKey", 11);
		assertEquals(13, call("ChoicePanel", "handleKey", 14));
		// Key 16 returns the label given as the sixth argument.
		assertEquals(11, call("ChoicePanel", "handleKey", 16));
		call("ChoicePanel", "open", 30, false, -1, new int[] { 13 }, 2, 11, true);
		assertEquals("keys wait for the slide", -1, call("ChoicePanel", "handleKey", 16));
	}

	@Test
	public void formatTextFillsTheFirstOfEachPlaceholder() {
		// Only the first %a% is replaced; the second stays as written.
		assertEquals("3 of 4, %a%", call("GameCanvas", "formatText", "%a% of %b%, %a%",
				new String[] { "%a%", "%b%" }, new int[] { 3, 4 }));
	}
}
