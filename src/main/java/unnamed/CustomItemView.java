/*
 * An invisible MIDP CustomItem for a TextEditItem. It draws nothing and asks for one pixel of
 * height and almost the whole view width. When traversal reaches it, it calls owner.getText() and
 * returns false, so it takes no internal focus.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

public class CustomItemView
        extends CustomItem {
    public TextEditItem owner;

    public CustomItemView(final TextEditItem owner) {
        super(null);
        this.owner = owner;
    }

    public final void paint(final Graphics unused, final int _w, final int _h) {
    }

    public final int getMinContentHeight() {
        return 1;
    }

    public final int getMinContentWidth() {
        return 1;
    }

    public final int getPrefContentHeight(final int unused) {
        return 1;
    }

    public final int getPrefContentWidth(final int unused) {
        // The width leaves a 12-pixel margin, so a viewWidth of 240 gives 228.
        return (-12 + HtmlPage.viewWidth);
    }

    public final boolean traverse(final int unused, final int unused2,
            final int unused3, final int[] unused4) {
        owner.getText();
        return false;
    }
}
