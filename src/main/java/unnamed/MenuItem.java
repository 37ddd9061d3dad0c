package unnamed;

public class MenuItem
{
	public HtmlPage page;
	public int[] color;
	public String text;
	public int width;
	public int height;
	public MenuItem prevItem, nextItem;
	public LayoutEntry group;
	public int style;

	// The horizontal scrolling position of the item in on-screen pixels.
	//
	public int scrollX;

	// The lowest allowed x-position (i.e. maximum allowed horizontal scrolling position) of the item in on-screen pixels.
	//
	public int minScrollX;

	public int baseX; // screen x before scrolling
	public int yOffset; // relative to content top

	// Table column id taken over from the page when the item was created.
	//
	public int columnId;

	public final boolean hasGroup()
	{
		return group != null;
	}

	public String getText()
	{
		return null;
	}

	/** Indicate the view needs to be repainted.
	 *
	 * @return true after requesting the view repaints.
	 */
	public final boolean requestRepaint()
	{
		page.repaint();
		return true;
	}

	public MenuItem(HtmlPage page, String label, LayoutEntry ge, int sty, int[] co)
	{
		this.page = page;
		// The page's column id is consumed here, so only the first item created after it was set
		// gets it.
		columnId = page.columnId;
		page.columnId = 0;
		group = ge;
		// The group's first item is the one that later draws the group's selection in paint.
		if (ge != null && ge.item == null) {
			ge.item = this;
		}
		text = label;
		style = sty;
		color = co;
		// A text-less item has width 0 and is only drawn by paint's negative-style branch; style
		// -2 gets 8 pixels of height for its separator line.
		if (text == null) {
			width = 0;
			if (style == -2) {height = 8;}
		} else {
			height = 2 + Draw.getFontHeight(style);
			int w0 = width;
			width = Draw.stringWidth(label, style);
			if (w0 > width) {
				width = w0;
			}
			// Widen for the focus icon or for the button border.
			//
			if (isInFocusGroup()) {
				width += HtmlPage.lineHeights[0] - 2;
			} else if (hasGroup() && group.button) {
				width += 4; // room for border
				height += 2; // room for border
			}
			// Whitespace-only text becomes empty so drawBody draws nothing for it.
			String s = text.trim();
			if (s.length() == 0) {
				text = s;
			}
		}
	}

	/** subclasses must return true for handled clicks, false otherwise. */
	public boolean handleKey(int dx, int dy)
	{
		return false;
	}

	/** @return true if the extension responded */
	public boolean handleKeyPress(int keyCode, int gameAction)
	{
		return false;
	}

	public void setFocused(boolean b)
	{
	}

	// Overridden by extensions.
	// For a MenuItem, 'x' and 'y' are the top-left corner of the graphics border.
	//
	public void drawBody(Object g, int x, int y, boolean showDecorations)
	{
		// paint never calls this when width is 0, so items built with null text are not reached
		// here.
		if (text.length() < 1) {
			return;
		}
		int h;
		int x2 = x + width - 1;
		if (hasGroup() && group.button) {
			h = y + (height - 2);
			UiUtil.setPaletteColor(g, 5);
			Draw.fillRect(g, x, y, width - 1, height - 3);
			UiUtil.setPaletteColor(g, 8);
			Draw.drawLine(g, x, y, x2, y);
			Draw.drawLine(g, x, y, x, h);
			UiUtil.setPaletteColor(g, 2);
			Draw.drawLine(g, x, h, x2, h);
			Draw.drawLine(g, x2, y, x2, h);
			x++;
			x++; // space for border
		}
		Draw.setFont(g, style);

		if (color == null) {
			UiUtil.setPaletteColor(g, 0);
		} else {
			UiUtil.setColor(g, color);
		}

		if (showDecorations) {
			// The underline sits at 8/9 of the line height minus 2, e.g. 16 pixels below y for a
			// line height of 18.
			h = y + HtmlPage.lineHeightFor(style) * 8 / 9 - 2;
			Draw.drawLine(g, x, h, x + width - 1, h);
		}

		h = 0;
		// Style bit 0x10 lowers the text by a quarter line and bit 0x20 raises it; with both set
		// they cancel.
		if (h < (style & 0x10)) {
			y += HtmlPage.lineHeights[0] / 4;
		}
		if (h < (style & 0x20)) {
			y -= HtmlPage.lineHeights[0] / 4;
		}
		Draw.drawText(g, text, x, y);
	}

	// 'y' is the top of the item on screen.
	//
	public final void paint(Object g, int y)
	{
		int x;

		if (width == 0) {
			if (style < 0) {
				// A separator is drawn as a line, other negative styles fill the rest of the view.
				//
				UiUtil.setColor(g, color);
				if (style == -2) {
					Draw.drawLine(g, 4, y + 5, HtmlPage.contentRight - 2, y + 5);
				} else {
					Draw.fillRect(g, 0, y, HtmlPage.viewWidth, HtmlPage.viewHeight - y);
				}
			}
			return;
		}
		x = getScreenX();
		UiUtil.setPaletteColor(g, 0);
		if (isInFocusGroup()) {
			drawBody(g, x + HtmlPage.lineHeights[0] - 2, y, false);
			// The group's styled mark is drawn in the space reserved for it to the left of the
			// text, at 2/3 of the line height.
			group.drawStyled(g, x, y + HtmlPage.lineHeightFor(style) * 2 / 3 - 1);
		} else {
			drawBody(g, x, y, hasGroup() && !group.button);
		}
		if (hasGroup() && group.item == this) {
			// Only the group's first item draws the selection, at the content top (y minus
			// yOffset).
			group.drawSelection(g, scrollX, y - yOffset);
		}
	}

	public final boolean isInFocusGroup()
	{
		return group != null && group.isTagged();
	}

	public final int getScreenX()
	{
		return baseX + scrollX;
	}

	public final void setScroll(int x, int lower_bound)
	{
		scrollX = x;
		minScrollX = lower_bound;
	}

	/** @return true if the scrollX position changed, false otherwise */
	public final boolean scrollBy(int amount)
	{
		// Clamps to the range from minScrollX to 0, with 0 applied last; e.g. scrollX -10, amount
		// -30, minScrollX -25 gives -25.
		int newScrollX = scrollX + amount;
		if (newScrollX < minScrollX) {
			newScrollX = minScrollX;
		}
		if (newScrollX > 0) {
			newScrollX = 0;
		}
		if (scrollX == newScrollX) {
			return false;
		}
		scrollX = newScrollX;
		return true;
	}

	/** Return the next menu item with a different LayoutEntry, starting from the next menu item. */
	public final MenuItem findNextItem(boolean canStartAtThis)
	{
		// Items without a group and items of this item's own group are skipped; null is returned
		// at the end of the chain.
		if (canStartAtThis && hasGroup()) {
			return this;
		}
		MenuItem mi = this;
		if ((mi = mi.nextItem) == null) {
			return mi;
		}
		for (;;) {
			if (mi.group != null && mi.group != group) {
				return mi;
			}
			if ((mi = mi.nextItem) == null) {
				return mi;
			}
		}
	}

	public String toString()
	{
		return "A-" + UiUtil.truncate(text, 20) + "-H=" + group;
	}
}
