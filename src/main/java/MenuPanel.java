/*
 * Shows one static text panel at a time. setup stores the shared font, labels and images. open
 * wraps the text and resets the paging state. The caller then calls tick, which slides a scrolling
 * panel up toward y = 80 - panelHeight, and paint, which draws one page from index onward and sets
 * done so the page is drawn once. handleKey returns -1 for the next page and clears done so the
 * next paint draws it. It returns -2 to dismiss, a button label index at the end, or -3 when the
 * key is ignored.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel
{
	private static final int LEFT_PAD = 20;
	private static final int ROW_HEIGHT = 17;
	private static final int PANEL_WIDTH = 101;
	private static final int COLUMN_X = 50;
	private static final int PAD = 4;
	public static final int FLAG_ON = (1 << 0);
	public static final int FLAG_SET = (1 << 0);
	private static final int TITLE_HEIGHT = 15;
	private static final int ICON_SIZE = 16;

	private static BitmapFont font;
	private static Image marker;
	private static Image[] icons;
	private static int lineHeight;
	private static String[] labels;
	private static int top;
	private static int panelHeight;
	private static int bottomLimit;
	private static boolean bordered;
	private static String[] lines;
	private static int index = 0;
	private static int[] buttonIndices;
	public static boolean done;
	private static boolean scrolling;
	private static int align;

	public static void setup(BitmapFont font, String[] labels, Image marker, Image[] icons)
	{
		MenuPanel.font = font;
		MenuPanel.marker = marker;
		MenuPanel.icons = icons;
		lineHeight = font.getHeight();
		MenuPanel.labels = labels;
	}

	public static void open(String text, int panelHeight, boolean bordered, boolean scrolling)
	{
		// Leaves one pixel on each side, plus four more when bordered, so the text clears the
		// frame.
		int wrapWidth = PANEL_WIDTH - 2;
		if (bordered)
		{
			wrapWidth -= PAD;
		}
		lines = font.wrap(text, wrapWidth);
		MenuPanel.panelHeight = panelHeight;
		MenuPanel.bordered = bordered;
		MenuPanel.scrolling = scrolling;
		// A scrolling panel starts at y 80 and slides in; any other panel is placed straight at 80
		// - panelHeight.
		top = 80;
		if (!scrolling)
		{
			top -= panelHeight;
		}
		// Reserves a soft-key bar at the bottom of height lineHeight + 2, the same as barHeight in
		// paint.
		bottomLimit = 80 - (lineHeight + 2);
		MenuPanel.done = false;
		align = 0;
		index = 0;
		buttonIndices = null;
	}

	/**
	 * buttonIndices index into labels, and handleKey returns them on the last page.
	 */
	public static void open(String text, int panelHeight, boolean bordered, boolean scrolling, int[] buttonIndices)
	{
		open(text, panelHeight, bordered, scrolling);
		MenuPanel.buttonIndices = buttonIndices;
	}

	public static boolean tick()
	{
		if (scrolling)
		{
			// Example: with panelHeight 60, top steps 80, 76, and so on down to 20, then stops
			// scrolling.
			top -= 4;
			if (top < 80 - panelHeight)
			{
				top = 80 - panelHeight;
				scrolling = false;
			}
		}
		// Returns true while the current page has not yet been painted.
		return !done;
	}

	public static void paint(Graphics g)
	{
		if (done)
		{
			return;
		}

		g.setClip(0, top, PANEL_WIDTH, panelHeight);
		g.setColor(0xFF00003C);
		g.fillRect(0, top, PANEL_WIDTH, panelHeight);

		if (bordered)
		{
			g.setColor(-1);
			g.drawRect(1, top + 1, PANEL_WIDTH - 3, panelHeight - 3);
		}
		if (scrolling)
		{
			// While sliding, only the background and frame are drawn.
			return;
		}
		done = true;
		int textY = top + 1;
		int textX1 = 1;
		int textX2 = PANEL_WIDTH - 1;
		if (bordered)
		{
			textY += 2;
			textX1 += 2;
			textX2 -= 2;
		}
		boolean exiting = false;
		// lines starting with '@', '#', '$' or '^' are commands: icon, marker, page end, alignment
		while (index < lines.length)
		{
			int rowOffsetY = 1;
			String str = lines[index];
			// An empty line has cmd 0: it takes up a row of height but draws nothing.
			char cmd = str.length() > 0 ? str.charAt(0) : 0;
			if (cmd == '@')
			{
				int subImageIndex = Integer.parseInt(str.substring(1));
				rowOffsetY += ICON_SIZE;
				// A row that does not fit breaks out without advancing index, so that line opens
				// the next page.
				if (rowOffsetY + textY > bottomLimit)
				{
					break;
				}
				int i = 20;
				int imgIndex = 0;
				// Searches validTiles from the end for the first entry not above the number. i
				// picks the icon sheet and imgIndex the icon within it.
				while (--i >= 0)
				{
					byte entryIndex = ImageOffsets.validTiles[i];
					if (subImageIndex >= entryIndex)
					{
						imgIndex = subImageIndex - entryIndex;
						break;
					}
				}
				// Icons run down columns of eight 16-pixel cells: imgIndex 10 gives x 16 and y 32.
				int x = (imgIndex & ~7) << 1, y = (imgIndex & 7) << 4;
				int drawX = 42;
				g.setClip(drawX, textY, ICON_SIZE, ICON_SIZE);
				g.drawImage(icons[i], drawX - x, textY - y, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, top, PANEL_WIDTH, panelHeight);
			}
			else if (cmd == '#')
			{
				int flag = Integer.parseInt(str.substring(1));
				rowOffsetY += ICON_SIZE;
				if (rowOffsetY + textY > bottomLimit)
				{
					break;
				}
				// Marker cells run across rows of eight instead: flag 10 gives x 32 and y 16.
				int x = (flag & 7) << 4;
				int y = (flag & ~7) << 1;
				int drawX = 42;
				g.setClip(drawX, textY, ICON_SIZE, ICON_SIZE);
				g.drawImage(marker, drawX - x, textY - y, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, top, PANEL_WIDTH, panelHeight);
			}
			else if (cmd == '$')
			{
				// '$' ends the page after index moves past it, so the next page starts with the
				// following line.
				exiting = true;
			}
			else if (cmd == '^')
			{
				// The digit after '^' picks the alignment: 1 centres at COLUMN_X, 2 aligns right,
				// and any other value aligns left. This setting takes no height and lasts across
				// pages until the next open.
				align = Character.digit(str.charAt(1), 10);
				rowOffsetY = 0;
			}
			else
			{
				rowOffsetY += lineHeight;
				if (rowOffsetY + textY > bottomLimit)
				{
					break;
				}
				if (cmd != 0)
				{
					switch (align)
					{
						default:
							font.drawString(g, str, textX1, textY, Graphics.LEFT);
							break;
						case 1:
							font.drawString(g, str, COLUMN_X, textY, Graphics.HCENTER);
							break;
						case 2:
							font.drawString(g, str, textX2, textY, Graphics.RIGHT);
							break;
					}
				}
			}
			++index;
			if (exiting)
			{
				break;
			}
			textY += rowOffsetY;
		}

		// When more lines remain, the left key shows labels[15]. Without buttons, the right key
		// then shows labels[16]. With buttons, both labels come from buttonIndices on the last
		// page.
		String rightKeyLabel = null;
		String leftKeyLabel;
		if (buttonIndices == null)
		{
			leftKeyLabel = labels[15];
			if (index < lines.length)
			{
				rightKeyLabel = labels[16];
			}
		}
		else
		{
			if (index < lines.length)
			{
				leftKeyLabel = labels[15];
			}
			else
			{
				leftKeyLabel = labels[buttonIndices[0]];
				rightKeyLabel = labels[buttonIndices[1]];
			}
		}

		int barHeight = lineHeight + 2;
		int barY = 80 - barHeight;
		g.setColor(0xFF00003C);
		// Only a strip sized to the label width plus 2 is cleared behind each label.
		g.fillRect(0, barY, font.stringWidth(leftKeyLabel) + 2, barHeight);
		font.drawString(g, leftKeyLabel, 1, barY + 1, 0);
		if (rightKeyLabel != null)
		{
			int rightW = font.stringWidth(rightKeyLabel) + 2;
			g.fillRect(PANEL_WIDTH - rightW, barY, rightW, barHeight);
			font.drawString(g, rightKeyLabel, PANEL_WIDTH - 1, barY, Graphics.RIGHT);
		}
	}

	public static int handleKey(int key)
	{
		// The end test uses the index left by the last paint.
		boolean atEnd = index >= lines.length;
		if (key == GameDevice.KEY_SOFT_LEFT || key == GameDevice.KEY_FIRE)
		{
			if (atEnd)
			{
				if (buttonIndices == null)
				{
					return -2;
				}
				return buttonIndices[0];
			}
			else
			{
				done = false;
				return -1;
			}
		}
		// Without buttons, the right key dismisses at any page; with buttons it answers only on
		// the last page.
		if (key == GameDevice.KEY_SOFT_RIGHT)
		{
			if (buttonIndices == null)
			{
				return -2;
			}
			if (atEnd)
			{
				return buttonIndices[1];
			}
		}
		return -3;
	}
}
