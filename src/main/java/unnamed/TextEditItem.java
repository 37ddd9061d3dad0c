package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import survol.FM.FM;

public class TextEditItem extends MenuItem
{

	// Extra text drawn after the cursor position.
	//
	public String content = "";
	public int maxLines;

	public int scrollLine;

	// Effective limits for setting the size of the rows of character display and buffering.
	public int charsPerLine;
	public int maxChars;

	public TextField textField;
	public boolean renderingPreview;
	public static boolean digitGameActions;

	// Type of input field.
	//
	public int inputType = 4;
	public ImageItem previewItem;
	public static int itemHeight;

	public TextEditItem(HtmlPage page, LayoutEntry ge, boolean isUpdatable,
		     String inputStyle, int size, int maxLineCount, int maxColumns)
	{
		super(page, ge.field.getValue(), ge, 0, null);

		if (maxLineCount < 1) {
			maxLineCount = 1;
		}
		maxLines = maxLineCount;
		// One line height per line plus 2 pixels for the border.
		height = maxLines * HtmlPage.lineHeights[0] + 2;
		width = HtmlPage.viewWidth - 8 - 4; // some space at either side
		if (size > 0) {
			// A positive size caps the width at half of (size + 2) line heights, e.g. size 10 with
			// a line height of 12 gives 72 pixels.
			int siz2 = ((size + 2) * HtmlPage.lineHeights[0]) / 2;
			if (width > siz2) {
				width = siz2;
			}
		}
		// Width of four typical characters, used to estimate the characters per line.
		int averageWidth = Draw.stringWidth("hurl", 0);
		// The sample holds four characters, so this is characters per line, e.g. width 100 and a
		// sample width of 20 give 20, minus 2 makes 18.
		charsPerLine = width * 4 / averageWidth;
		charsPerLine -= 2; // margins
		if (maxColumns < 1) {
			// No positive column limit means 2048 characters.
			maxColumns = 2048;
		}
		maxChars = maxColumns;

		// A null or one-character style keeps type 4; otherwise "AaA" gives 3, and the position in
		// "AAaa" gives "AA" 0, "Aa" 1, "aa" 2, and -1 for anything else, which openEditor turns
		// into a numeric field.
		if (null != inputStyle && inputStyle.length() >= 2) {
			if (inputStyle.equals("AaA")) {
				inputType = 3;
			} else {
				inputType = "AAaa".indexOf(inputStyle);
			}
		}
	}

	public TextEditItem(HtmlPage page, LayoutEntry ge, boolean isUpdatable,
			    String inputStyle, int size, int maxLineCount, int maxColumns, int controlSize)
	{
		this(page, ge, isUpdatable, inputStyle, size, maxLineCount, maxColumns);
	}

	public final boolean handleKeyPress(int keyCode, int gameAction)
	{
		if (canOpenEditor(keyCode, gameAction)) {
			return super.requestRepaint();
		}
		return false;
	}

	/**
	 * lineCount may start negative to scroll, so lines above the view are measured but not drawn;
	 * the result packs the final line and x position.
	 */
	private final int layoutText(Object g, boolean paint, int left, int y, String text, int x, int lineCount)
	{
		int length;
		int cut;

		// Paint the background of the edit box.
		if (paint) {
			UiUtil.setPaletteColor(g, (renderingPreview ? 2 : 5));
			Draw.fillRect(g, left, y, width - (1 * 2), (height - 5));
			UiUtil.setPaletteColor(g, 0);
		}

		for (;;) {
			length = text.length();
			if (length <= 0) {
				break; // No more text to measure or draw.
			}
			if (lineCount >= maxLines) {
				break;
			}
			if (paint) {
				if (lineCount == 0) {
					if (scrollLine < 0) {
						// Use 3 pixels of space for a truncation indicator
						Draw.drawLine(g, left + 2, y + 1, left + 2, y + 1);
						Draw.drawLine(g, left + 1, y + 2, left + 3, y + 2);
					}
					// The 3-pixel indent is applied to every painted first line, whether or not
					// the indicator is drawn.
					x += 3; // space for truncation indicator
				}
			}

			String line = text;
			int lineWidth = width - 4 - x;

			// A single-line box fits characters from the end of the text and crops the left part.
			if (paint && lineCount == 0 && maxLines == 1) {
				// One line view: the end of the text is shown.
				cut = Draw.fitTextLength(text, lineWidth - 2, (length > charsPerLine) ? charsPerLine : length, 0, true);

				if (cut < length) {
					// text box is too short for the entity, so crop left side of string.
					line = text = text.substring(text.length() - cut); // update for the rest
					int k = y + (height / 2) - 2;
					Draw.drawLine(g, left + 2, k - 3, left + 2, k); // truncation arrow
					k--;
					Draw.drawLine(g, left + 1, k, left + 1, --k);
				}
			} else {
				cut = Draw.fitTextLength(text, lineWidth, (length > charsPerLine) ? charsPerLine : length, 0, false);

				// When nothing fits, the text moves to the next line; the maxLines check stops
				// this loop.
				if (cut == 0) {
					// No characters can fit, so go to the next line.
					lineCount++;
					x = 0;
					continue;
				}
				// We have the largest 'cut' possible, but ideally it's on a word boundary.
				if (paint && cut < length) {
					// Break at the last space when it keeps more than 3 characters, else wrap if
					// the line already holds text, else keep the hard cut.
					if (' ' != text.charAt(cut)) {
						int localCut = text.substring(0, cut).lastIndexOf(' ') + 1;
						if (localCut > 3) {
							cut = localCut;
						} else if (x > 0) {
							// Continue on the next line.
							lineCount++;
							x = 0;
							continue;
						}
					}
				}
			}

			if (cut < length) {
				line = text.substring(0, cut);
			}

			if (lineCount >= 0 && lineCount < maxLines) {
				Draw.drawText(g, line, left + x + 1, y + (lineCount * HtmlPage.lineHeights[0]));
			}
			x += Draw.stringWidth(line, 0);

			text = text.substring(cut);
		}
		// The first line always reports at least x 3 so the caret clears the truncation indicator.
		if (lineCount == 0 && x < 3) {
			x = 3;
		}
		// The line count goes in the upper 16 bits, the x position in the lower ones.
		return (lineCount << 16) + x;
	}

	/**
	 * Adjusts scrollLine until the text's last line lands on the box's last line; scrollLine never
	 * goes above 0 and guard stops it after 9 passes.
	 */
	public final void drawBody(Object g, int left, int cy, boolean aSelected)
	{
		UiUtil.setPaletteColor(g, 1);

		Draw.fillRect(g, left++, cy++, width - 1, height - 4);

		Draw.setDefaultFont(g);
		int lastLine = maxLines - 1;

		int guard = 9, oldScrollLine, encodedPosition, lineCount;
		do {
			oldScrollLine = scrollLine;
			encodedPosition = layoutText(g, true, left, cy, text, 0, scrollLine);
			lineCount = encodedPosition >> 16;
			if (lineCount > lastLine) {
				// The view has scrolled too far.
				scrollLine -= lineCount - lastLine;
			} else {
				int diff = lastLine - lineCount;
				if (diff > 0) {
					scrollLine += diff;
					if (scrollLine > 0) {
						scrollLine = 0;
					}
				}
			}
		} while ((scrollLine != oldScrollLine) && --guard > 0);

		int lineRemaining = encodedPosition - (lineCount << 16);

		if (group != null && group.selected) {
			// Draw the cursor at the end of the text.
			//
			int y = cy + (lineCount * HtmlPage.lineHeights[0] + 1);
			// isPointerOn always returns false, so the caret line is drawn.
			if (isPointerOn(g, left + lineRemaining, y)) {
				lineRemaining += 8;
				UiUtil.setPaletteColor(g, 4);
			} else {
				lineRemaining += 1;
				UiUtil.setPaletteColor(g, 4);
				Draw.drawLine(g, left + lineRemaining, y, left + lineRemaining, y + HtmlPage.lineHeights[0] - 5);
			}
			if (lineCount >= 0) {
				// content continues from the caret without background or word-boundary wrapping;
				// its final line decides the scroll indicator.
				lineCount = layoutText(g, false, left + 1, cy, content, lineRemaining, lineCount) >> 16;
			}
		}
		// When not all the content fits,
		// a scrolling indicator is drawn.
		//
		if (lineCount >= maxLines) {
			int x1 = left + width - 4;
			Draw.drawLine(g, x1 + 0, cy + height - (2 * 3), x1 + 0, cy + height - (2 * 3) - 2);
			Draw.drawLine(g, x1 - 1, cy + height - (2 * 4 - 1), x1 + 1, cy + height - (2 * 4 - 1));
		}
	}

	public final boolean isPointerOn(Object g, int r, int c)
	{
		return false;
	}

	/**
	 * An open editor is closed first so its text is stored in the field.
	 */
	public String getText()
	{
		// Force update.
		//
		if (textField != null) {
			closeEditor();
		}
		return "";
	}

	/** Render scrolling preview for textField text. */
	private final void renderPreview()
	{
		final int pw, ph;

		// Painting is shifted down by itemHeight and renderingPreview switches the edit background
		// to palette 2; both are restored before drawing the marker.
		ph = HtmlPage.scrollRange - itemHeight;
		pw = HtmlPage.viewWidth;
		final Image image = Image.createImage(pw, ph);
		Graphics g = image.getGraphics();

		page.scrollOffset += itemHeight;
		renderingPreview = true;
		page.paintContent(g);
		renderingPreview = false;
		page.scrollOffset -= itemHeight;

		int lh = yOffset - page.scrollOffset - itemHeight - 1;
		int xc = baseX + (width / 2) - 1;

		// Draw preview vector marker (at pos. of item in previewed screen).
		if (lh > 5) {
			UiUtil.setPaletteColor(g, 4);
			g.drawLine(xc, lh, xc, 0);
			g.drawLine(9, 1, HtmlPage.viewWidth - 15, 1);
			g.drawLine(7, 0, HtmlPage.viewWidth - 13, 0);
		}
		previewItem.setImage(image);
	}

	private final void openEditor()
	{
		// E.g. a line height of 16 gives 28 + 8 = 36 pixels.
		itemHeight = 7 * HtmlPage.lineHeights[0] / 4 + (2 * 4);

		int constraints = 0;
		if (inputType == -1) {
			constraints = TextField.NUMERIC;
		}

		// closeEditor calls Screen.showTop to return from the form.
		Screen.pushTop(true);

		textField = new TextField(null, group.field.getValue(), maxChars, constraints);
		previewItem = new ImageItem(null, null, 0, null);
		Form form = new Form(null, new Item[] {
			textField,
			new CustomItemView(this),
			previewItem,
		});
		renderPreview();

		Command cmd = new Command("OK", Command.OK, 1);
		form.addCommand(cmd);
		form.setCommandListener(FM.msFM);

		Draw.setDisplay(form);
	}

	// Store the edited text.
	private final void commitText()
	{
		// Reads textField, so closeEditor must call this before clearing it.
		text = textField.getString();
		group.field.setValue(text);
	}

	private final void closeEditor()
	{
		commitText();
		textField = null;
		previewItem = null;
		Screen.showTop();
	}

	public final boolean canOpenEditor(int keyCode, int gameAction)
	{
		// Opens only when no editor is open and the key is not up or down; key code 8 opens it
		// only when there is text.
		if ((textField == null) && gameAction != Canvas.UP && gameAction != Canvas.DOWN
			&& (keyCode != 8 || 0 < text.length())) {
			openEditor();
			return true;
		}
		return false;
	}

	public void setFocused(boolean b)
	{
		// Losing focus commits the edited text.
		if (!b && textField != null) {
			closeEditor();
		}
		super.requestRepaint();
	}
}
