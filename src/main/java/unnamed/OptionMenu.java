/*
 * Implements a drop-down choice whose options come from addItem followed by fitItems, or from a
 * background load parsed in onSelect. Items are gathered as value and label pairs in a Vector,
 * then copied into the values and labels arrays. Applying a choice writes the selected value into
 * the group's field. getText toggles the expanded state, handleKey moves the selection while
 * expanded, and drawBody shows up to two neighbours on each side plus a side bar with a diamond
 * marker.
 */
package unnamed;

import java.util.Vector;

import survol.FM.FM;

// drop-down list; the selected entry is stored in its group's entry
public final class OptionMenu extends MenuItem implements StringListener {

	/**
	 * Placeholder entries stay in use whenever fitItems finds no items.
	 */
	public String[] values = new String[] {""};
	public  String[] labels = new String[] {"loading"};
	public int selected;
	public boolean expanded;
	public int barWidth; // width of bar within slider
	public Vector items;
	public int count;
	public LoadTask loader; // reading in background, may succeed or fail

	{
		barWidth= HtmlPage.lineHeights[0]/2+3; 
	}
	
	private final boolean applyChoice () {

		// A selection of -1 means no option was marked, so the field keeps its value.
		if (selected >= 0) {
			group.field.setValue(values[selected]);
		}
		return super.requestRepaint();
	}

	public OptionMenu(HtmlPage page, LayoutEntry entry) {
		super(page, entry.field.getValue(), entry, 0, null);
		this.height = HtmlPage.lineHeights[0] + 3;
		this.width = HtmlPage.viewWidth - 8 -4 ;
		clearItems ();
	}

	private final void clearItems () {
		items = new Vector ();
		count = 0;
	}

	public final void addItem (String value, String text, boolean isSel) {
		// Two Vector elements per item, value then label, while count counts pairs.
		items.addElement (value);
		items.addElement (text);
		if (isSel)
			selected = count;
		count++;
	}

	public final void fitItems (boolean shortenOneItem) {
		if (count < 1)
			return;
		values = new String[count];
		labels = new String[count];
		for (int n = 0, p = 0; p < count; p++) {
			values[p] = (String) items.elementAt (n++);
			labels[p] = (String) items.elementAt (n++);
		}
		if (shortenOneItem && count > 0) {
			int m = 0;
			// Labels are cut at about four characters per height of free width, then the width
			// shrinks to fit the longest label. For example, width 228 and height 16 give maxL 53.
			int maxL =  ((width - height) * 4) / height;
			for (int h = 0; h < labels.length; h++) {
				if (labels[h].length() > maxL)
					labels[h] = labels[h].substring(0, maxL);
				if (m < labels[h].length())
					m = labels[h].length();
			}
			int mx = (m + 8) * height / 4;
			if (width > mx)
				width = mx;
		}
		applyChoice( );  
	}

	public final void startLoad (String url) {
		loader = new LoadTask(url, 1, this);
		if (loader!= null) { 
			loader.start();
		} else {
			FM.print("Dd.load() no loader");
		}
	}
	
	public final void onSelect (String status) {
		FM.print ("Dd.callback("+ status);
		// Any status other than "s" leaves the current list unchanged.
		if (!"s" .equals(status)) return;  
		XmlParser parser = new XmlParser(loader.reader);
		clearItems ();
		String text = null;
		selected = -1;
		String value = null;
		boolean isSelected = false;
		// Text between tags is added to the current label, and the loop ends at the first tag that
		// is not option.
		while (true) {
			if (!parser.parseNext()) {
				if (parser.text != null)
					text += parser.text;
				continue;
			}
			if (!"option".equals(parser.tagName))
				break; 
			// tagType 0 or above starts a new item, and only tagType 0 or below adds it, so a
			// positive type defers adding until a later tag.
			if (parser.tagType >= 0) {
				value = parser.getAttr ("value");
				text = "";  
				isSelected = parser.isAttrTrue ("selected");   
			}
			if (parser.tagType > 0)
				continue;
			addItem (value, text, isSelected);
		}
		fitItems (false);
	}
	
	public final void drawBody(Object gg, int dx, int dy, boolean isselected) {  
		int n = HtmlPage.lineHeights[0];
		int down = 0;
		int up = 0;
		// Shows at most two labels above and two below the selection, clipped at the list ends.
		if (expanded) {
			down = selected;
			if (down > 2) down = 2;
			if (down < 0) down = 0;
			up = values.length -1 - selected;
			if (up > 2) up = 2;
		}
		int lt = 0 - down;
		int lw = up;
		int h = height - 5; 
		int siw = width - 2 - barWidth;
		UiUtil.setPaletteColor(gg,5);
		Draw.fillRect( gg, dx, dy - down * n, siw, h + down * n + up * n);
		Draw.setDefaultFont(gg);
		UiUtil.setPaletteColor(gg,1);
		for (int step = lt; step <= lw; step++) {
			if (step == 0) {
				if (expanded && selected >= 0) {
					UiUtil.setPaletteColor(gg, 8);
					Draw.fillRect( gg,dx + 1, dy + 1, siw - 2, h - 1);
					UiUtil.setPaletteColor(gg, 1);
				} 
			}
			int loc = step + selected;
			if (loc >= 0 && loc < values.length)
				Draw.drawText( gg, labels[loc], dx + 2, dy + 1 + step * n);  
		}
		UiUtil.setPaletteColor(gg,5);
		Draw.fillRect( gg,dx + siw, dy, barWidth, h);
		
		UiUtil.setPaletteColor(gg,0);
		int off1 = barWidth / 2 - 1;
		int x = dx+siw+off1;
		int y = dy + height / 2 - 2;
		int yStep = 1;
		// Widens then narrows horizontal lines around the centre row, which itself is skipped, to
		// form the marker.
		for (int yTo = y - off1; yTo <= y + off1; yTo++) {
			if (yTo != y) 	Draw.drawLine(gg, x-yStep, yTo, x+yStep, yTo);
			if (yTo < y) {
				yStep++;
			} else {
				yStep--;
			}
		}

		UiUtil.setPaletteColor(gg,1);
		Draw.drawLine(gg, dx, dy - down * n, dx, dy + h + up * n);
		Draw.drawLine(gg, dx, dy - down * n, dx + siw - 1, dy - down * n);
		Draw.drawLine(gg, dx+siw, dy + height - 4, dx + siw+barWidth, dy + height - 4);
		Draw.drawLine(gg, dx+siw+barWidth,dy+0, dx+siw+barWidth, dy + height - 4);
		UiUtil.setPaletteColor(gg,8);
		Draw.drawLine(gg, dx+siw-1,dy- down*n,  dx+siw-1,dy + h + up * n);
		Draw.drawLine(gg, dx, dy + h + up * n, dx + siw-1, dy + h + up * n);
		Draw.drawLine(gg, dx+siw,dy+0, dx+siw + barWidth,dy+0);
		Draw.drawLine(gg, dx+siw,dy+0, dx+siw,dy + height - 4);
		
		
	}

	public final String getText () {
		// Returns null when opening and an empty string when closing.
		expanded = !expanded;
		super.requestRepaint();
		if (expanded) return null;
		return "";
	}

	public final boolean handleKey (int dx, int dy) {
		// While collapsed, keys pass through. While expanded, every key is consumed, even at the
		// list ends.
		if (!expanded)
			return false;
		if (dy < 0 && selected > 0) {
			selected--;
			return applyChoice( );
		}
		if (dy > 0 && selected < values.length - 1) {
			selected++;
			return applyChoice( );
		}

		return true;
	}
	
	public final String toString() {
		return "Dd,H=" +group ;
	}
	
}
