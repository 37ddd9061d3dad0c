/*
 * Builds and paints one cached bitmap per page element: either the element's image on its own, or
 * a label of one or two centred text lines, underlined when the element has an action and, in
 * plain mode, with the image at its left. The constructor registers the view in the shared cache
 * and renders the text, and loadImage may swap in or composite the image later from paint. Layout
 * must run before paint: it records the vertical span, picks the centre and marks the first view
 * of the pass in current, where paintAll stops its walk of the cache list.
 */
package unnamed;

import survol.FM.FM;

/**
 * Label or image view of a page element, drawn from a cached bitmap
 **/
public final class LabelView
    extends CacheEntry
{
    /**
     * Shared list of views; paintAll walks it from head through next.
     */
    public static ObjectCache cache;

    static
    {
        cache = new ObjectCache(FM.highBit * 4, "NView");
    }

    public Element page;
    public ImageSprite image;
    public Object bitmap;
    public int imgWidth, imgHeight, centerX, centerY;
    public boolean plain;
    public int midY, midX, top, bottom;
    public boolean bordered;

    /**
     * Free references to native resources
     **/
    public final void release()
    {
        image = null;
        bitmap = null;
        // The animator link is reached through page, so it must be cleared before page is set to
        // null.
        page.animator = null;
        page = null;
    }

    /**
     * Find a space near the middle of the string
     *
     * @return Index of the space, or -1 if there is none
     **/
    private static int findSpace(String s)
    {
        int strSize = s.length() - 1;

        // Scans outward from the middle, testing index j before its mirror strSize - j, so the
        // space nearest the middle wins; e.g. "ab cd" gives strSize 4 and finds the space at j =
        // 2. The first and last characters are never tested, and strings shorter than three
        // characters return -1.
        for (int j = strSize / 2; j > 0; j--)
        {
            if (s.charAt(j) == ' ')
            {
                return j;
            }
            if (s.charAt(strSize - j) == ' ')
            {
                return strSize - j;
            }
        }
        return -1;
    }

    /**
     * Constructor
     *
     * @param p Page source
     **/
    public LabelView(Element p)
    {
        page = p;
        String labelText = null;
        String imageUrl = page.imageUrl;
        int labelStyle = UiUtil.parseInt(page.getAttribute("style"));
        int labelWidth2 = 0, labelWidth1 = 0;
        String label2 = null;
        boolean wrapText = false;

        // A negative parsed style falls back to style 0.
        if (labelStyle < 0)
        {
            labelStyle = 0;
        }
        // With tall first line heights, a nonzero two-bit field under mask 0x0C is stepped down by
        // one by subtracting 4, e.g. style 0x08 becomes 0x04; the shift binds before the &.
        if ((HtmlPage.lineHeights[0] > 20) && ((labelStyle & 3 << 2) > 0))
        {
            labelStyle -= 1 << 2;
        }
        // Bit 0x40 selects plain mode and a set bit 0x80 turns off splitting at a space; only the
        // low four bits are then kept as the font style passed to Draw.
        plain = (0 < (labelStyle & 0x40));
        wrapText = (0x80 == (labelStyle & 0x80)) == false;
        labelStyle &= 0x0F;
        if (null != imageUrl)
        {
            image =
                ImageSprite.loadImage(imageUrl, false);
            if (image == null)
            {
                FM.print(imageUrl + "=img load fail");
            }
        }
        // Registered before any early return, so the view is in the cache even when it ends up
        // without a bitmap.
        cache.add(this);
        // loadImage returns true only for a ready image in non-plain mode; that image then is the
        // whole bitmap.
        if (loadImage() && (!plain))
        {
            return;        // the image alone is shown
        }
        labelText = UiUtil.truncate(page.getName(), 35);
        if (null == labelText)
        {
            return;
        }
        // wide-format button with optional second line label
        int space = -1, labelWidth3 = 2;
        int bounds;
        int bitmapWidth;

        if (labelText != null)
        {
            // Splits at the space nearest the middle; label2 is the part after the space, and the
            // space itself is dropped.
            if (wrapText && (0 <= (space = findSpace(labelText))))
            {
                label2 = labelText.substring(space + 1, labelText.length());
                labelText = labelText.substring(0, space);
                labelWidth2 = bounds = Draw.stringWidth(label2, labelStyle);

                if (labelWidth3 < bounds)
                {
                    labelWidth3 = bounds;
                }
            }
            labelWidth1 = bounds = Draw.stringWidth(labelText, labelStyle);
            if (labelWidth3 < bounds)
            {
                labelWidth3 = bounds;
            }
            // labelWidth3 ends as the wider line plus 2; each line width becomes a half-length
            // minus 1 for its underline, e.g. a 40-pixel line is underlined from textCenter - 19
            // to textCenter + 19.
            labelWidth3 += 2;
            labelWidth1 = labelWidth1 / 2;
            labelWidth2 = labelWidth2 / 2;
            labelWidth1 -= 1;
            labelWidth2 -= 1;
        }
        // Text is centred in the area right of imgWidth, so the bitmap width is image width plus
        // text width.
        int textCenter = (labelWidth3 / 2) + imgWidth;
        bitmapWidth = labelWidth3 + imgWidth;
        centerX = bitmapWidth / 2;
        // With two lines centerY is a line height minus 2 and the bitmap is twice that tall; with
        // one line it is half a line height. space is the underline row: for line height 18, two
        // lines give height 32 with underlines at y 14 and 30, one line gives height 18 with an
        // underline at y 15.
        centerY = HtmlPage.lineHeightFor(labelStyle) - 2;
        space = HtmlPage.lineHeightFor(labelStyle) * 8 / 9 - 2;
        if (label2 == null)
        {
            centerY = HtmlPage.lineHeightFor(labelStyle) / 2;
            space += 1;
        }
        // If creation fails the view keeps a null bitmap, which layout treats as hidden.
        bitmap = Draw.createImage(bitmapWidth, (centerY + centerY));
        if (null == bitmap)
        {
            return;
        }
        Object gfx = Draw.getImageGraphics(bitmap);

        UiUtil.setColor(gfx, page.getBgColor());
        Draw.fillRect(gfx, 0, 0, bitmapWidth, (centerY + centerY));
        UiUtil.setColor(gfx, page.getFgColor());
        Draw.setFont(gfx, labelStyle);
        if (page.hasAction())
        {
            if (null != label2)
            {
                Draw.drawLine(gfx,
                        textCenter - labelWidth1,
                        space,
                        textCenter + labelWidth1,
                        space);
                Draw.drawLine(gfx,
                        textCenter - labelWidth2,
                        (space + centerY),
                        textCenter + labelWidth2,
                        (space + centerY));
            }
            else
            {
                Draw.drawLine(gfx,
                        textCenter - labelWidth1,
                        space,
                        textCenter + labelWidth1,
                        space);
            }
        }
        if (null != label2)
        {
            // The second line starts at centerY, the middle of the bitmap; a single line is drawn
            // at y 1.
            Draw.drawTextCentered(gfx, labelText, textCenter, 0);
            Draw.drawTextCentered(gfx, label2, textCenter, centerY);
        }
        else
        {
            Draw.drawTextCentered(gfx, labelText, textCenter, 1);
        }
    }

    /**
     * Attempt to load and outline image.
     *
     * @return True if the image was loaded and formatted successfully
     **/
    private final boolean loadImage()
    {
        synchronized (this)
        {
            if (null != image)
            {
                // Dimensions are read again on each call, so the plain-mode margin of 2 is never
                // added twice; a zero area drops the image.
                imgWidth = image.dimensions[0];
                imgHeight = image.dimensions[1];
                if (0 >= imgWidth * imgHeight)
                {
                    image = null;
                }
                if (plain)
                {
                    imgWidth += 2;
                }
            }
            if (null == image)
            {
                return false;
            }
            Object img = image.getImage();

            // A null from getImage leaves image set, so a later call, such as the one in paint,
            // tries again.
            if (null != img)
            {
                // Non-plain: the image replaces any text bitmap and the centre is half its size
                // rounded up, e.g. 7 by 5 gives 4 and 3.
                if (!plain)
                {
                    bitmap = img;
                    centerX = ((imgWidth + 1) / 2);
                    centerY = ((imgHeight + 1) / 2);
                    image = null;
                    return true;
                }
                else if (null != bitmap)
                {
                    // Plain: the image is drawn at the bitmap's left edge, vertically centred. In
                    // the constructor bitmap is still null here, so this compositing happens on a
                    // later call from paint.
                    Draw.drawImage(Draw.getImageGraphics(bitmap),
                            img,
                            0,
                            centerY - (imgHeight / 2));
                    image = null;
                }
            }
            return false;
        }
    }

    /**
     * First view laid out in the current pass; painting stops after it
     **/
    public static LabelView current = null;

    /**
     * Prepare for page layout, by resetting use state
     *
     * @param top      Top edge
     * @param bottom   Bottom edge
     * @param center   Horizontal center, or negative to hide
     * @param border   Set to draw a border
     **/
    public final void layout(int top,
                             int bottom,
                             int center,
                             boolean border)
    {
        this.top = top;
        this.bottom = bottom;
        // A midX of -1 hides the view; it becomes visible only with a bitmap and a span of at
        // least Element.minGap.
        midX = -1;
        // Keeps the first view laid out since resetCurrent.
        if (null == current)
        {
            current = this;
        }
        if ((null == bitmap) || ((bottom - top) < Element.minGap))
        {
            return;
        }
        midY = (top + bottom) / 2000;
        midX = center;
        bordered = border;
    }

    /**
     * Perform page-level paint pass
     **/
    public final void paint(Object g)
    {
        if (midX < 0)
        {
            return;
        }
        // Lets a late image be swapped in or composited before drawing.
        loadImage();
        // midX and midY mark the bitmap centre, so subtracting centerX and centerY gives its
        // top-left corner.
        int y = midY - centerY;
        int x =
                midX - centerX;

        Draw.drawImage(g, bitmap, x, y);
        if (bordered)
        {
            // The border lies 2 pixels outside the bitmap at top and left and about 1 pixel
            // outside at bottom and right.
            UiUtil.drawRaisedBorder(g,
                    (y - 2),
                    (midY + centerY + 1),
                    x - 2,
                    midX + centerX + 1);
            UiUtil.setPaletteColor(g, 1);
        }
    }

    /**
     * Forget the first view of the current layout pass
     **/
    public static void resetCurrent()
    {
        current = null;
    }

    /**
     * Dump current page graphics to screen
     **/
    public static void paintAll(Object gfx)
    {
        LabelView view;

        // Hidden views return early in paint; the walk paints current and stops after it, or
        // paints the whole list when current is null.
        for (view = (LabelView) cache.head;
             null != view;
             view = (LabelView) view.next)
        {
            view.paint(gfx);
            if (view == current)
            {
                break;
            }
        }
    }

    /**
     * Report current extent
     **/
    public final int extent()
    {
        return bottom - top;
    }
}
