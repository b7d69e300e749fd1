/*
 * Loads a font resource in this order: header bytes for column count, cell width and row height, a
 * UTF string listing glyphs in sheet order, one advance byte per glyph, then a length-prefixed
 * encoded image. Glyphs are found through a 16-bucket table keyed on a character's low four bits.
 * Width methods use the advance bytes, and wrap splits text into lines that fit a width. Drawing
 * clips to each glyph's cell and draws the whole sheet offset so only that cell shows. The static
 * charOffsets and alternateRows change the vertical placement of every string drawn.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	public static final int CHAR_SPACING = 1;
	public static final int LINE_SPACING = 1;

	public final int height, spaceWidth;

	private Image fontImage;
	private short[] offsetX, offsetY;
	private byte[] advance;

	private static final int HASH_BUCKETS = 16;
	// glyph lookup: characters hashed by their low four bits into (char, index) pairs
	private int[][] buckets = new int[HASH_BUCKETS][];

	private static int ALIGN_MASK = (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM);
	public static final int NEWLINE = 10;
	public static final int MARGIN = 5;

	public static int[] charOffsets = null;
	public static boolean alternateRows = false;

	public BitmapFont(String resource)
	{
		try
		{
			DataInputStream dstr = new DataInputStream(getClass().getResourceAsStream(resource));

			// The packing byte is read only to move the stream past it to the next header field.
			final int packingMode = dstr.readByte();
			final int numCols = dstr.readByte(), colStride = dstr.readByte(), rowStride = dstr.readByte();
			height = rowStride;
			// The space width is half the cell width: a colStride of 8 gives 4.
			spaceWidth = colStride >> 1;

			char[] chars = dstr.readUTF().toCharArray();
			int numChars = chars.length;
			offsetX = new short[numChars];
			offsetY = new short[numChars];
			int[] bucketCounts = new int[HASH_BUCKETS];
			// A first pass counts characters per bucket, so each bucket array gets exactly two
			// ints per character.
			for (int i = numChars; --i >= 0; )
			{
				++bucketCounts[chars[i] & 0xf];
			}
			int n = HASH_BUCKETS;
			while (--n >= 0)
			{
				buckets[n] = new int[bucketCounts[n] << 1];
			}

			int[] bucketRanges = new int[HASH_BUCKETS];
			for (int i = 0; i < numChars; ++i)
			{
				char ch = chars[i];
				// Glyph i sits at column i % numCols and row i / numCols: with 16 columns, cells 8
				// wide and rows 10 high, glyph 20 is at (32, 10).
				offsetX[i] = (short) ((i % numCols) * colStride);
				offsetY[i] = (short) ((i / numCols) * rowStride);
				int bucket = (ch & 0xf);
				int[] mappings = buckets[bucket];
				// bucketRanges holds the next free pair slot in each bucket.
				int pos = bucketRanges[bucket];
				mappings[pos] = ch;
				mappings[pos + 1] = i;
				bucketRanges[bucket] += 2;
			}
			advance = new byte[numChars];
			dstr.readFully(advance);
			byte[] imageData = new byte[dstr.readInt()];
			dstr.readFully(imageData);
			fontImage = Image.createImage(imageData, 0, imageData.length);
			dstr.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any read or decode failure prints the trace and ends the constructor with an
			// IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * Scans one character at a time: x is the current line's width, delta is the width since the
	 * last break point, and newLine is the index of that break point (a space, '\n' or '~'). A
	 * wrap emits text from start up to newLine. The next line starts after the break character, so
	 * that character is dropped, and it begins with width delta. The string must not be empty,
	 * because text[0] is read first.
	 */
	public String[] wrap(String str, int width)
	{
		String[] strings = new String[10];
		int numStrings = 0;
		int strCapacity = 10;
		char[] text = str.toCharArray();
		int start = 0;
		int c = 0;
		int newLine = 0;
		int x = 0;
		int delta = 0;
		boolean done = false;
		boolean wrap = false;

		while (!done)
		{
			char ch = text[c];
			if (ch == '\n' || ch == '~')
			{
				wrap = true;
				newLine = c;
				delta = 0;
			}
			else if (ch == ' ')
			{
				x += spaceWidth;
				delta = 0;
				newLine = c;
			}
			else
			{
				int charWidth = charWidth(ch) + CHAR_SPACING;
				delta += charWidth;
				x += charWidth;
				if (x > width)
				{
					wrap = true;
				}
			}

			// At the last character, newLine is set one past it so that the final piece includes
			// that character.
			if (c == text.length - 1)
			{
				done = true;
				newLine = c + 1;
				wrap = true;
			}

			if (wrap)
			{
				// The array grows by five slots each time it fills.
				if (numStrings >= strCapacity)
				{
					strCapacity += 5;
					String[] newStrings = new String[strCapacity];
					int i = strings.length;
					while (--i >= 0)
					{
						newStrings[i] = strings[i];
					}
					strings = newStrings;
				}

				// no break point on this line yet: cut at the current character
				boolean firstWordLongerThanLine = newLine <= start;
				// Example: start is 0 and no space has been seen, so newLine is 0 and the line is
				// cut at the character that overflowed.
				if (firstWordLongerThanLine)
				{
					newLine = c;
				}

				strings[numStrings] = new String(text, start, newLine - start);
				if (firstWordLongerThanLine)
				{
					// The cut char opens the new line, so its width is counted there.
					x = charWidth(ch) + CHAR_SPACING;
					start = newLine;
				}
				else
				{
					// The partial word after the break carries its width into the new line.
					x = delta;
					start = newLine + 1;
				}

				wrap = false;
				++numStrings;
			}
			++c;
		}
		// The result is trimmed to the exact number of lines.
		String[] newStrings = new String[numStrings];
		for (int i = numStrings; --i >= 0; )
		{
			newStrings[i] = strings[i];
		}
		return newStrings;
	}

	public int stringWidth(String str)
	{
		return measureChars(str.toCharArray(), 0, str.length());
	}

	/**
	 * Adds CHAR_SPACING after each non-space character except the last: "ab" with advances 5 and 4
	 * measures 5+1+4 = 10. A character with no glyph adds width 0 but still adds spacing.
	 */
	public int measureChars(char[] text, int index, int count)
	{
		int width = 0;
		int i = count;
		while (--i >= 0)
		{
			char c = text[index];
			width += charWidth(c);
			if (c != ' ' && i != 0)
			{
				width += CHAR_SPACING;
			}
			++index;
		}
		return width;
	}

	public int charWidth(char c)
	{
		if (c == ' ')
		{
			return spaceWidth;
		}
		else
		{
			// A character with no glyph has width 0.
			int index = findGlyph(c);
			if (index == -1)
			{
				return 0;
			}
			return advance[index];
		}
	}

	/**
	 * Scans the character's bucket from the end and returns its sheet index, or -1 if the font
	 * lacks it.
	 */
	private int findGlyph(int ch)
	{
		int index = -1;
		int[] mappings = buckets[(ch & 0xf)];
		for (int i = mappings.length - 2; i >= 0; i -= 2)
		{
			if (mappings[i] == ch)
			{
				index = mappings[i + 1];
				break;
			}
		}
		return index;
	}

	public void drawLines(Graphics g, String[] lines, int x, int y)
	{
		for (String line : lines)
		{
			drawGlyphs(g, line.toCharArray(), x, y);
			y += height + LINE_SPACING;
		}
	}

	public void drawString(Graphics g, String text, int x, int y, int alignment)
	{
		drawAligned(g, text.toCharArray(), x, y, alignment);
	}

	public void drawAligned(Graphics g, char[] text, int x, int y, int alignment)
	{
		// The width is measured only when an alignment bit is set. RIGHT takes precedence over
		// HCENTER and BOTTOM over VCENTER. Example: a width of 30 with HCENTER at x 50 starts at
		// 35.
		if ((alignment & ALIGN_MASK) > 0)
		{
			int textWidth = measureChars(text, 0, text.length);
			if ((alignment & Graphics.RIGHT) > 0)
			{
				x -= textWidth;
			}
			else if ((alignment & Graphics.HCENTER) > 0)
			{
				x -= textWidth / 2;
			}

			if ((alignment & Graphics.BOTTOM) > 0)
			{
				y -= height;
			}
			else if ((alignment & Graphics.VCENTER) > 0)
			{
				y -= height / 2;
			}
		}
		drawGlyphs(g, text, x, y);
	}

	private void drawGlyphs(Graphics g, char[] text, int x, int y)
	{
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		int numChars = text.length;
		int y1 = 0;
		int shift = 0;
		int charIndex = 0;
		for (int i = 0; i < numChars; ++i)
		{
			char ch = text[i];
			// When set, charOffsets is indexed by character position, so it must be at least as
			// long as the text.
			if (charOffsets != null)
			{
				y1 = charOffsets[i];
			}

			if (ch == ' ')
			{
				x += spaceWidth;
			}
			else
			{
				charIndex = findGlyph(ch);
				if (charIndex == -1)
				{
					// A character with no glyph is skipped: x does not advance and the alternating
					// shift is not toggled.
					continue;
				}
				int advw = advance[charIndex];
				// clipRect only narrows the clip to this glyph's cell, so the saved clip is
				// restored after each glyph before the next narrowing.
				g.clipRect(x, y + y1 + shift, advw, height);
				g.drawImage(fontImage, x - offsetX[charIndex], y + y1 + shift - offsetY[charIndex], Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipW, clipH);
				x += advw + CHAR_SPACING;
			}

			// alternate one-pixel vertical shift between drawn characters
			if (alternateRows)
			{
				// The shift toggles between 0 and 1 after each space or drawn glyph.
				shift = 1 - shift;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
