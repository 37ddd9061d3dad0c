/*
 * Menu item showing one image: the constructor sizes it from a size written in the attributes or
 * from a sprite fetched through ImageSprite's cache, and drawBody paints the sprite's pixels when
 * ready, else the inherited body.
 */
package unnamed;

import survol.FM.FM;

/**
 * A standalone image. May or may not link to something.
 */
public final class ImageLabel extends MenuItem {
    public ImageSprite sprite;

    public ImageLabel(HtmlPage page, String text, LayoutEntry ski, String attrs) {
        super(page, text, ski, 0, null);
        // A " _" gives the size without loading an image; a sprite that fails to load keeps the
        // inherited size.
        if (-1 < attrs.indexOf(" _")) {
            int[] size = new int[2];
            UiUtil.parseSize(attrs, size);
            width = size[0];
            height = size[1];
        } else if (null != (sprite = ImageSprite.loadImage(attrs, true))) {
            width = sprite.dimensions[0] + 2;
            height = sprite.dimensions[1] + 2;
            // Focus-group items widen by the first line height less 2, and every sprite item gets
            // 5 extra rows.
            if (super.isInFocusGroup()) width += HtmlPage.lineHeights[0] - 2;
            height += 5;
        }
    }

    /** Draw the sprite if loaded, else the default body. */
    public final void drawBody(Object g, int x, int y, boolean onCaret) {
        if (null != sprite) {
            try {
                y++;
                Object pixels = sprite.getImage();
                if (pixels != null) {
                    x++;
                    y++;
                    Draw.drawImage(g, pixels, x, y);
                } else {
                    super.drawBody(g, x, y, onCaret);
                }
            } catch (Throwable ex) {
                FM.print("ex drawing " + sprite);
            }
        } else {
            super.drawBody(g, x, y, onCaret);
        }
    }

    @Override
    public final String toString() {
        return super.toString() +" IMG";
    }
}
