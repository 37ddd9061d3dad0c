package unnamed;

/** Construction info for a MenuItem: its text, hint, form field and layout bounds. */
public class LayoutEntry {

    public String text, hint;
    public int accessKey, formId;
    /** Selected flag. */
    public boolean selected;
    /** Null when not in a checkbox/radio group. */
    public FileEntry field;
    /** The item built from this entry. */
    public MenuItem item;

    public boolean button;
    public int left, top, right, bottom;

    /**
     * Inverted sentinels make the first expandBounds take all four edges from the item.
     */
    public final void reset() { top = 9999;  left = 9999;  bottom = right = -9999; }
    public final void shift(int dx) { left += dx; right += dx; }

    /** Expand bounds to include child item. */
    public final void expandBounds(MenuItem item) {
        // Grows the bounds to the union with the item's box: baseX to baseX+width, and yOffset to
        // yOffset+height.
        int a = item.baseX;
        if (left>a) left = a;
        int b = item.yOffset;
        if (top>b) top = b;
        int c = item.baseX + item.width;
        if (right<c) right = c;
        int d = item.yOffset + item.height;
        if (bottom<d) bottom = d;
    }

    /** Full constructor. */
    public LayoutEntry(HtmlPage page, String text, String hint, int accessKey, int formId, FileEntry field, boolean button) {
        reset();

        this.text = text;
        this.hint = hint;
        this.accessKey = accessKey;
        this.formId = formId;
        this.field = field;
        this.button = button;

        //tagged entries use the page's form field
        if (isTagged())
            this.field = page.formFields;
    }

    /** True if the text starts with the |T| tag. */
    public final boolean isTagged() { return text.startsWith("|T|"); }

    public final String getText() {
        String s = item.getText();
        // "|S|" returns the item's own text. A tagged entry with a field toggles the name after
        // "|T|" on every call and returns "".
        if (text.equals("|S|")) {
            return s;
        }
        if (field != null && isTagged()) {
            String name = text.substring(3);
            field.toggleItem(name);
            item.requestRepaint();
            return "";
        }
        return text;
    }

    public final boolean setSelected(boolean bool) {
        boolean old = selected;
        selected = bool;
        // Focus changes only when the flag actually changes.
        if (old != bool)
            item.setFocused(bool);
        return old;
    }

    public final int getMode() {
        return field == null ? -1 : field.mode;
    }

    public final void drawStyled(Object g, int x, int y) {
        // Expects a field and a "|T|"-tagged text. Mode 2 selects the other checkbox style.
        Draw.drawCheckbox(g, x, y, getMode() == 2, field.containsItem(text.substring(3)));
    }

    //drawing ops
    public final void drawSelection(Object g, int x, int y) {
        if (selected) {
            // Draws the border around the bounds shifted by the draw origin, and shows the hint in
            // the status line.
            UiUtil.drawRaisedBorder(g, this.top + y - 2, this.bottom + y - 2, this.left + x - 3, this.right + x + 1);
            HtmlPage.statusText = hint;
        }
    }
    public final String toString() { return UiUtil.truncate(text,20); }
}
