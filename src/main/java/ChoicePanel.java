/*
 * Shows a static, single-instance choice panel that slides up, lists a header and option labels,
 * and marks the selected option with a cursor on each side. initialize must run first to set the
 * font, the label table and the cursor image. open then sets up the panel and computes the row and
 * cursor positions. Each frame, animate advances the slide and reports whether render still has
 * work, and render paints in stages: background, then labels once, then moving cursors. handleKey
 * changes the selection or returns a choice, and setOptionValue swaps the current option's label
 * and forces a full repaint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoicePanel {
	
	private static final int ANCHOR_TOP_LEFT = 20;
	private static final int PANEL_WIDTH = 101;
	private static final int CENTER_X = 50;
	
	public static BitmapFont textRenderer;
	public static Image cursorImage;
	public static Image spareImage;
	public static final int OPTION_SINGLE = 1;
	public static final int OPTION_MULTI = OPTION_SINGLE;
	
	private static int lineSpacing;
	private static int firstRowY;
	private static int fontHeight;
	private static String[] labels;
	public static int[] optionIds;
	public static int optionCount;
	private static int panelY;
	private static int panelHeight;
	private static boolean hasBorder;
	private static int headerIndex;
	private static int leftLabelIndex;
	private static int rightLabelIndex;
	private static int[] optionLeftX;
	private static int[] optionRightX;
	private static int iconWidth;
	private static int iconHeight;
	private static int selectedIndex;
	private static int drawnIndex;
	private static boolean drawn;
	private static boolean layoutDone;
	private static boolean animating;
	
	public static void initialize(BitmapFont renderer, String[] labels,
			Image cursorImage) {
		ChoicePanel.textRenderer = renderer;
		ChoicePanel.labels = labels;
		ChoicePanel.cursorImage = cursorImage;
		iconWidth = cursorImage.getWidth();
		iconHeight = cursorImage.getHeight();
		fontHeight = renderer.getHeight();
		// Rows are one pixel apart, so each option row advances fontHeight + 1 pixels.
		lineSpacing = fontHeight + 1;
	}
	
	public static void open(int panelHeight, boolean hasBorder,
			int headerLabelIndex, int[] optionLabelIndices, int leftLabelIndex,
			int rightLabelIndex, boolean animated) {
		ChoicePanel.panelHeight = panelHeight;
		ChoicePanel.hasBorder = hasBorder;
		headerIndex = headerLabelIndex;
		optionIds = optionLabelIndices;
		ChoicePanel.leftLabelIndex = leftLabelIndex;
		ChoicePanel.rightLabelIndex = rightLabelIndex;
		animating = animated;
		// The panel's bottom edge is fixed at y 80 (20 + 60); an animated panel starts with its
		// top there, out of view, and slides up, while a static one starts at the resting top, 80
		// - panelHeight.
		panelY = ANCHOR_TOP_LEFT + 60;
		if (!animated)
			panelY -= panelHeight;
		// Cursor row 0 sits one pixel below the resting top, raised by half the icon's extra
		// height so the icon is centred on the text: a 9-pixel icon beside 7-pixel text moves it
		// up 1. The header and border steps below mirror the text offsets used in render.
		firstRowY = ANCHOR_TOP_LEFT + 60 - panelHeight + 1
				- (iconHeight - fontHeight >> 1);
		if (headerLabelIndex >= 0)
			firstRowY += 1 + lineSpacing;
		if (hasBorder)
			firstRowY += 2;
		if (optionLabelIndices != null) {
			optionCount = optionLabelIndices.length;
			optionLeftX = new int[optionCount];
			optionRightX = new int[optionCount];
			// Cursor x positions bracket each label centred on x 50: a 20-pixel label (half 10)
			// with a 5-pixel cursor gives 33 and 62, each two pixels clear of the 40..59 span.
			for (int labelWidth, i = optionCount; --i >= 0;) {
				labelWidth = textRenderer.stringWidth(
						labels[optionLabelIndices[i]]) >> 1;
				optionLeftX[i] = CENTER_X - (labelWidth + 1 + iconWidth + 1);
				optionRightX[i] = CENTER_X + (labelWidth + 1 + 1);
			}
		} else
			optionCount = 0;
		// Clearing these makes the next render repaint background, labels and cursors, starting on
		// the first option.
		layoutDone = false;
		drawn = false;
		drawnIndex = 0;
		selectedIndex = 0;
	}
	
	public static boolean animate() {
		// Moves 4 pixels per call and clamps at the resting top, which ends the slide.
		if (animating) {
			panelY -= 4;
			if (panelY < ANCHOR_TOP_LEFT + 60 - panelHeight) {
				panelY = ANCHOR_TOP_LEFT + 60 - panelHeight;
				animating = false;
			}
		}
		// True while render still has something to draw.
		return !drawn;
	}
	
	public static void render(Graphics g) {
		if (drawn)
			return;
		// The background is repainted on every frame of the slide because the panel moves.
		if (!layoutDone) {
			g.setClip(0, panelY, PANEL_WIDTH, panelHeight);
			
			// panel base
			g.setColor(0xff00003c);
			g.fillRect(0, panelY, PANEL_WIDTH, panelHeight);
			
			// panel border
			if (hasBorder) {
				g.setColor(0xffffffff);
				g.drawRect(1, panelY + 1, PANEL_WIDTH - 3, panelHeight - 3);
			}
		}
		// During the slide drawn stays false, so animate keeps requesting frames.
		if (animating)
			return;
		drawn = true;
		// Labels are drawn once per layout; later renders only move the cursors.
		if (!layoutDone) {
			layoutDone = true;
			
			// soft key labels
			int leftLabelWidth = textRenderer.stringWidth(
					labels[leftLabelIndex]) + 2;
			int rightLabelWidth = textRenderer.stringWidth(
					labels[rightLabelIndex]) + 2;
			int labelHeight = fontHeight + 2;
			// Soft key labels sit in filled boxes against the bottom edge, the left one starting
			// at x 1 and the right one ending at x 100.
			int y = ANCHOR_TOP_LEFT + 60 - labelHeight;
			g.setColor(0xff00003c);
			g.fillRect(0, y, leftLabelWidth, labelHeight);
			g.fillRect(PANEL_WIDTH - rightLabelWidth, y, rightLabelWidth,
					labelHeight);
			++y;
			textRenderer.drawString(g, labels[leftLabelIndex], 1, y,
					Graphics.LEFT);
			textRenderer.drawString(g, labels[rightLabelIndex],
					PANEL_WIDTH - 1, y, Graphics.RIGHT);
			
			// panel labels
			textRenderer.alternateRows = true;
			y = panelY + 1;
			if (hasBorder)
				y += 2;
			if (headerIndex >= 0) {
				textRenderer.drawString(g, labels[headerIndex], CENTER_X, y,
						1);
				y += 1 + lineSpacing;
			}
			if (optionIds != null)
				for (int i = 0; i < optionIds.length; ++i) {
					textRenderer.drawString(g, labels[optionIds[i]],
							CENTER_X, y, 1);
					y += lineSpacing;
				}
			textRenderer.alternateRows = false;
		}
		// The cursor pair moves by painting background over the icons on the previously drawn row
		// and drawing both icons on the selected row.
		if (optionIds != null) {
			// setup clip
			g.setClip(0, panelY, PANEL_WIDTH, panelHeight);
			
			// erase old cursors
			g.setColor(0xff00003c);
			int y = firstRowY + drawnIndex * lineSpacing;
			g.fillRect(optionLeftX[drawnIndex], y, iconWidth, iconHeight);
			g.fillRect(optionRightX[drawnIndex], y, iconWidth, iconHeight);
			
			// draw new cursors
			y = firstRowY + selectedIndex * lineSpacing;
			g.drawImage(cursorImage, optionLeftX[selectedIndex], y,
					Graphics.LEFT | Graphics.TOP);
			g.drawImage(cursorImage, optionRightX[selectedIndex], y,
					Graphics.LEFT | Graphics.TOP);
			
			drawnIndex = selectedIndex;
		}
	}
	
	public static void setOptionValue(int value) {
		try {
			// Replaces the current option's label index and recomputes its cursor positions as
			// open does; with no options the null array throws, the exception is swallowed, and
			// nothing changes.
			optionIds[selectedIndex] = value;
			int labelOffset = textRenderer.stringWidth(labels[value]) >> 1;
			optionLeftX[selectedIndex] = CENTER_X - (labelOffset + 1
					+ iconWidth + 1);
			optionRightX[selectedIndex] = CENTER_X + (labelOffset + 1 + 1);
			// Clearing both flags makes the next render repaint the whole panel, labels included.
			drawn = false;
			layoutDone = false;
		} catch (Exception e) {
			// ignore
		}
	}
	
	/**
	 * Returns -1 when no choice was made and ignores keys until the slide ends. Fire and the left
	 * soft key return the selected option's label index, or the left label index when there are
	 * no options, and the right soft key returns the right label index. Selection wraps.
	 */
	public static int handleKey(int key) {
		int retval = -1;
		if (!animating)
			switch (key) {
			case GameDevice.KEY_FIRE:
			case GameDevice.KEY_SOFT_LEFT:
				if (optionIds == null)
					retval = leftLabelIndex;
				else
					retval = optionIds[selectedIndex];
				break;
			case GameDevice.KEY_UP:
				// Up and Down wrap, so Up on row 0 of three goes to row 2, and they clear drawn so
				// render moves the cursors.
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = optionCount - 1;
				drawn = false;
				break;
			case GameDevice.KEY_DOWN:
				selectedIndex++;
				if (selectedIndex >= optionCount)
					selectedIndex = 0;
				drawn = false;
				break;
			case GameDevice.KEY_SOFT_RIGHT:
				retval = rightLabelIndex;
				break;
			}
		return retval;
	}
	
}
