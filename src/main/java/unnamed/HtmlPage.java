/*
 * Lays out a small markup language as a vertically scrolling chain of MenuItem pieces, then
 * paints, scrolls and navigates that chain. The markup constructor streams tags and text from
 * XmlParser. Text gathers in pendingText and flushText breaks it into width-fitted pieces.
 * appendItem places each piece at the pen position (lineX, lineTop), and flushLine aligns a
 * finished line and starts the next. Links, inputs and options open a LayoutEntry as currentItem,
 * so the pieces emitted before endItem belong to it and become focusable. Layout reads static
 * metrics shared by all pages, such as contentRight, maxLineChars and lineGap, which setViewSize
 * computes.
 */
package unnamed;

import survol.FM.FM;

public class HtmlPage
extends RenderCanvas {
  /**
   * Order matters: the constructor's switch uses each name's index, and that index plus 100 for
   * its closing tag, so "a" is case 18 and "</a>" case 118.
   */
  public static final String[] tagNames = {
      "p", "br", "hr", "img",
      "b", "i", "big", "bigger", "sub", "sup",
      "font", "bg", "center", "right", "middle", "bottom", "table", "col",
      "a", "form", "input", "select", "option"
  };

  /**
   * Line heights for three font sizes, picked by lineHeightFor; entry 0 must be positive before
   * setViewSize runs.
   */
  public static int[] lineHeights = new int[3];
  /**
   * A third of the base line height; the gap after paragraphs and the minimum height of a line.
   */
  public static int lineGap;
  /**
   * Current step of continuous scrolling, grown by scrollStep and reset to the base line height.
   */
  public static int scrollSpeed;
  /**
   * Right edge of the text area, view width minus 4, matching the left margin at lineX 4.
   */
  public static int contentRight;
  /**
   * Upper bound on characters per text piece, estimated in setViewSize.
   */
  public static int maxLineChars;
  public static int viewWidth;
  public static int viewHeight;
  /**
   * Height below the header, used for four-page scroll jumps.
   */
  public static int scrollRange;
  public static int headerHeight;

  public static String titleImageUrl = "";
  public static String titleBg = "";
  /**
   * Can refer to the shared palette entry, which is why setTitle writes parsed colors only into a
   * fresh array.
   */
  public static int[] titleColors = UiUtil.PALETTE[6];
  public static int titleX;
  public static int titleY;
  public static ImageSprite titleImage;
  public static String statusText;
  public static String imageUrl = "";
  public static ImageSprite imageView;

  /**
   * Null means the page background uses palette color 3.
   */
  public int[] bgColors;
  public int[] textColors;
  /**
   * Bit set of open style tags: 1 b, 2 i, 4 big, 8 bigger, 0x10 sub, 0x20 sup.
   */
  public int fontStyle;
  /**
   * Number of the open form, 0 outside any form; stamped on fields and items so saveForm can tell
   * forms apart.
   */
  public int formIndex;
  public int formCounter;
  /**
   * Id from the most recent col tag; when a table closes, columns with ids 1, 2, 3 and so on are
   * aligned.
   */
  public int columnId;

  /**
   * Pen x for the next item; 4 is the left margin and marks an empty line.
   */
  public int lineX = 4;
  /**
   * Top of the current line in page coordinates; after layout it is the full content height used
   * for maxScroll and the scrollbar.
   */
  public int lineTop;
  /**
   * Bottom of the tallest item on the current line, at least lineTop plus lineGap; the next line
   * starts there.
   */
  public int contentHeight;
  public int alignMode;

  /**
   * Text read but not yet laid out; inside a dropdown it collects the current option's label.
   */
  public String pendingText;
  /**
   * Set once text or an image was emitted for the open item, so endItem adds no placeholder.
   */
  public boolean textPending;
  /**
   * Link, input or option opened by startItem; pieces created while it is set attach to it.
   */
  public LayoutEntry currentItem;
  /**
   * Newest-first chain of form fields, each linked to the older one through prev.
   */
  public FileEntry formFields;

  public MenuItem lastItem; // tail of list
  public MenuItem firstItem; // head of list

  /**
   * Index among focusable items in the order findNextItem walks them, not a position in the item
   * chain.
   */
  public int focusIndex;
  /**
   * Vertical pixel offset of the view, kept between 0 and maxScroll.
   */
  public int scrollOffset = 0;
  public int maxScroll;

  public TemplatePage listener;

  /**
   * Picks the height from the big and bigger bits: style 5 (b and big) gives lineHeights[1] and 9
   * gives lineHeights[2]. Style 12, or any value with the sub or sup bit, falls back to
   * lineHeights[0].
   */
  public static int lineHeightFor(int style) {
    if (style >= 12) {
      style = 0;
    }
    return lineHeights[style >> 2];
  }

  /**
   * With nextLine true both marks move down by delta. Otherwise delta becomes the new line top and
   * the running bottom starts lineGap below it, so an empty forced line still advances by lineGap.
   */
  public final void addHeight(int delta, boolean nextLine) {
    if (nextLine) {
      lineTop += delta;
      contentHeight += delta;
    } else {
      lineTop = delta;
      contentHeight = delta + lineGap;
    }
  }

  /**
   * Content starts 4 pixels below the header.
   */
  public HtmlPage() {
    addHeight(headerHeight + 4, false);
  }

  /**
   * Ends the current line; unless forced, an empty line is left alone, so repeated soft breaks add
   * no space.
   */
  public final void flushLine(boolean forceWrap) {
    if (!forceWrap) {
      if (lineX <= 4) {
        return;
      }
    }
    // Free width on the line: contentRight 236 and lineX 176 leave 60, so centering shifts items
    // by 30 and right alignment by 60.
    int extra = contentRight - lineX;
    int frac = 0;
    if (alignMode > 0) {
      frac = extra / alignMode;
    }
    // Only an overflow, a negative value, is passed on as setScroll's second argument.
    if (extra > 0) {
      extra = 0;
    }
    // walk back over the items of the current line
    for (MenuItem item = lastItem; item != null; item = item.prevItem) {
      // Items are appended in reading order, so the walk stops at the first item from an earlier
      // line.
      if (item.yOffset != lineTop) {
        break;
      }
      item.setScroll(frac, extra);
    }
    // The next line begins at the bottom of this line's tallest item.
    addHeight(contentHeight, false);
    lineX = 4;
  }

  /**
   * Breaks pendingText into MenuItem pieces that fit the line, wrapping at spaces where it can,
   * and consumes the text as it goes.
   */
  private final void flushText() {
    if (pendingText.length() < 1) {
      return;
    }
    while (true) {
      // Drops leading control characters at line start and yields the remaining length; the loop
      // ends when nothing is left.
      int nonspaceLen = countPendingChars();
      if (nonspaceLen <= 0) {
        break;
      }
      String snippet = pendingText;
      int targetWidth = contentRight - lineX;
      if (currentItem != null) {
        int fullWidth = contentRight - 4;
        // Tagged items reserve lineHeights[0] - 2 pixels beside their text.
        if (currentItem.isTagged()) {
          fullWidth -= lineHeights[0] - 2;
          targetWidth -= lineHeights[0] - 2;
        }
        int textWidth = Draw.stringWidth(pendingText, fontStyle);
        // Item text that overflows the rest of this line but fits a whole line moves to a fresh
        // line instead of being split.
        if (textWidth > targetWidth) {
          if (textWidth <= fullWidth) {
            flushLine(false);
            targetWidth = fullWidth;
          }
        }
      }
      // The returned length is used as the count of leading characters that fit, capped at
      // maxLineChars.
      int fitLen = Draw.fitTextLength(pendingText, targetWidth,
          nonspaceLen > maxLineChars ? maxLineChars : nonspaceLen,
          fontStyle, false);
      // Nothing fits, so start a new line and try again.
      if (fitLen == 0) {
        flushLine(true);
        continue;
      }
      // The cut falls inside a word, so try to move it back to the last space.
      if (fitLen < nonspaceLen && ' ' != pendingText.charAt(fitLen)) {
        snippet = pendingText.substring(0, fitLen);
        // 0 when the fitted part holds no space.
        int wordStart = 1 + snippet.lastIndexOf(' ');
        if (lineX == 4) {
          // at line start a long word is cut mid-word
          if (wordStart > maxLineChars / 7) {
            fitLen = wordStart;
          }
        } else {
          // Mid-line, a space in the first two characters or no space at all sends the whole text
          // to the next line.
          if (wordStart <= 2) {
            flushLine(true);
            continue;
          }
          fitLen = wordStart;
        }
      }
      if (fitLen < nonspaceLen && fitLen != snippet.length()) {
        snippet = pendingText.substring(0, fitLen);
      }
      MenuItem item = new MenuItem(this, snippet, currentItem, fontStyle, textColors);
      appendItem(item, false);
      // Text remains, so the rest continues on a new line.
      if (fitLen < nonspaceLen) {
        flushLine(true);
      }
      // Skips the spaces after the cut so the next line does not begin with them.
      for (; fitLen < nonspaceLen; fitLen++) {
        if (pendingText.charAt(fitLen) != ' ') {
          break;
        }
      }
      pendingText = pendingText.substring(fitLen);
    }
    textPending = true;
  }

  /**
   * Adds item to the end of the chain at the pen position and advances the pen; splittable items
   * first wrap when they would pass contentRight.
   */
  public final void appendItem(MenuItem item, boolean splittable) {
    if (item == null) {
      return;
    }
    // Pieces of a link or field get 2 pixels of padding on each side, and their group's bounds
    // grow to cover them.
    if (item.group != null) {
      lineX += 2;
    }
    if (splittable) {
      int width = item.width;
      if (lineX + width > contentRight) {
        // An unforced flush does nothing on an empty line, so an item wider than the line still
        // goes on a line of its own.
        flushLine(false);
      }
    }
    if (firstItem == null) {
      firstItem = lastItem = item;
    } else {
      item.prevItem = lastItem;
      lastItem.nextItem = item;
      lastItem = item;
    }
    item.yOffset = lineTop;
    item.baseX = lineX;
    lineX += item.width;
    if (contentHeight < lineTop + item.height) {
      contentHeight = lineTop + item.height;
    }
    if (item.group != null) {
      item.group.expandBounds(item);
      lineX += 2;
    }
  }

  private final int countPendingChars() {
    int count = 0;
    int total = pendingText.length();
    // Leading control characters are dropped only at the start of a line; mid-line they are kept.
    if (lineX <= 4) {
      for (; count < total; ++count) {
        if (!UiUtil.isControlChar(pendingText.charAt(count))) {
          break;
        }
      }
    }
    if (count > 0) {
      pendingText = pendingText.substring(count);
      total -= count;
    }
    return total;
  }

  /**
   * Alignment applies from a fresh line, and the parser's trailingSpace flag is cleared as for
   * other line breaks.
   */
  private final void setLineMode(int mode, XmlParser parser) {
    flushLine(false);
    parser.trailingSpace = false;
    alignMode = mode;
  }

  /**
   * Shifts each row's cell with this column id, and the items after it on that row, so every cell
   * starts at the rightmost such cell's x plus offset. Returns false when no item carries the id.
   */
  public final boolean alignColumn(MenuItem start, int tag, int offset) {
    int maxPos = -1;
    if (start == null) {
      start = firstItem;
    }
    for (MenuItem m = start; m != null; m = m.nextItem) {
      if (m.columnId == tag) {
        if (maxPos < m.baseX) {
          maxPos = m.baseX;
        }
      }
    }
    // No item has this column id, which ends the loop at the closing table tag.
    if (maxPos < 0) {
      return false;
    }
    maxPos += offset;
    int delta = -1;
    int prevX = 0;
    // prevX holds the unshifted x of the last item seen; a smaller x means a new row, which ends
    // the shift. Cells at 30 and 50 with offset 6 target 56, so the first row moves 26 and the
    // second moves 6.
    for (MenuItem m = start; m != null; m = m.nextItem) {
      if (m.columnId == tag && (delta < 0 || m.baseX < prevX)) {
        prevX = m.baseX;
        delta = maxPos - prevX;
      }
      if (delta >= 0) {
        if (m.baseX < prevX) {
          delta = -1;
        } else {
          prevX = m.baseX;
          m.baseX += delta;
          LayoutEntry grp = m.group;
          if (grp != null) {
            grp.shift(delta);
          }
        }
      }
    }
    return true;
  }

  /**
   * Pushes all content down by the free space below it divided by span, 2 for middle and 1 for
   * bottom: viewHeight 200 and lineTop 120 leave 76, so middle moves everything by 38.
   */
  public final void spreadLines(int span) {
    flushLine(false);
    int available = viewHeight - 4 - lineTop;
    int spacing = available / span;
    for (MenuItem item = firstItem; item != null; item = item.nextItem) {
      item.yOffset += spacing;
      // Group bounds move once, through the item that owns the group, not once per piece.
      if (item.hasGroup() && item.group.item == item) {
        item.group.top += spacing;
        item.group.bottom += spacing;
      }
    }
    addHeight(spacing, true);
  }

  private final MenuItem firstItemRef() {
    MenuItem il = firstItem;
    if (il != null) {
      il = il.findNextItem(true);
    }
    return il;
  }

  /**
   * Steps target times through focusable items and returns the group of the item reached. A target
   * past the end gives null, and so does a negative one, since the counter never reaches 0 before
   * the chain ends.
   */
  public final LayoutEntry itemAt(int target) {
    MenuItem el = firstItemRef();
    for (int i = target; el != null; i--) {
      if (i == 0) break;
      el = el.findNextItem(false);
    }
    return el == null ? null : el.group;
  }

  public final LayoutEntry focusedItem() {
    return itemAt(focusIndex);
  }

  /**
   * Returns -1 when the item is fully visible or too tall to fit, 1 when it would need scrolling
   * but action is false, and 0 after scrolling it into view.
   */
  public final int scrollToItem(LayoutEntry item, boolean action) {
    boolean scrollUp = item.top - scrollOffset < 4 + headerHeight - 1;
    boolean scrollDown = item.bottom - scrollOffset > viewHeight - 4 + 1;

    if (!scrollUp && !scrollDown) {
      return -1;
    }
    if (scrollUp && scrollDown) {
      return -1;
    }
    if (!action) {
      return 1;
    }
    if (scrollUp) {
      // Puts the item's top at headerHeight + 4: header 20 and top 300 give offset 276.
      scrollOffset += item.top - scrollOffset - (headerHeight + 4);
    } else if (scrollDown) {
      // Puts the item's bottom at viewHeight - 4.
      scrollOffset += item.bottom - scrollOffset - (viewHeight - 4);
    }
    UiUtil.requireTrue(scrollOffset >= 0 && scrollOffset <= maxScroll, 1456);
    repaint();
    return 0;
  }

  /**
   * delta is an absolute index into the focusable items, counted as itemAt counts them.
   */
  public final boolean setFocus(int delta, boolean force) {
    LayoutEntry target = itemAt(delta);
    if (null == target) {
      return false;
    }
    // With force set, a target that would need scrolling is refused rather than focused.
    int result = scrollToItem(target, false);
    if (0 < result) {
      if (force) {
        return false;
      }
    }
    LayoutEntry current = focusedItem();
    current.setSelected(false);
    target.setSelected(true);
    focusIndex = delta;
    if (listener != null) {
      listener.setValue(delta);
    }
    repaint();
    return true;
  }

  /**
   * Detaches each item from the page and from its successor.
   */
  public final void clearItems() {
    MenuItem m = firstItem;
    while (m != null) {
      MenuItem next = m.nextItem;
      m.page = null;
      m.nextItem = null;
      m = next;
    }
    firstItem = null;
  }

  public final void paintBackground(Object graphics) {
    if (bgColors == null) {
      UiUtil.setPaletteColor(graphics, 3);
    } else {
      UiUtil.setColor(graphics, bgColors);
    }
  }

  /**
   * Paints the visible items over the background, then the focused editor or dropdown, then a
   * scrollbar when content is taller than the view.
   */
  public final void paintContent(Object graphics) {
    paintBackground(graphics);
    Draw.fillRect(graphics, 0, headerHeight, viewWidth, viewHeight - headerHeight);

    int overlayY = -1;
    statusText = null;
    MenuItem overlay = null;
    LayoutEntry selected = focusedItem();
    if (selected != null) {
      overlay = selected.item;
      if (!(overlay instanceof TextEditItem) &&
          !(overlay instanceof OptionMenu)) {
        overlay = null;
      }
    }
    MenuItem item = firstItem;
    while (item != null) {
      int itemY = item.yOffset - scrollOffset;
      // Items run top to bottom, so the first one starting at or below the bottom margin ends the
      // loop.
      if (itemY >= viewHeight - 4) {
        break;
      }
      // Style -1 items, made by bg tags, are painted even when scrolled above the view.
      if (itemY + item.height > 4 || item.style == -1) {
        // the focused editor is painted last, on top of the rest
        if (item == overlay) {
          overlayY = itemY;
        } else {
          item.paint(graphics, itemY);
        }
      }
      item = item.nextItem;
    }
    if (overlay != null) {
      overlay.paint(graphics, overlayY);
    }
    // Draws three track lines at the right edge and a two-pixel thumb spanning the visible share
    // of lineTop. With viewHeight 200, lineTop 400 and scrollOffset 100, the thumb runs from 50 to
    // 150 below the header.
    if (maxScroll > 0) {
      int x = viewWidth - 1;
      int y1 = headerHeight;
      int y2 = y1 + viewHeight - 1;
      UiUtil.setPaletteColor(graphics, 2);
      Draw.drawLine(graphics, x, y1, x, y2);
      x--;
      Draw.drawLine(graphics, x, y1, x, y2);
      x--;
      Draw.drawLine(graphics, x, y1, x, y2);
      int barEnd = y1 + (scrollOffset + viewHeight) * viewHeight / lineTop;
      int barStart = y1 + scrollOffset * viewHeight / lineTop;
      UiUtil.setPaletteColor(graphics, 0);
      Draw.drawLine(graphics, x, barStart + 1, x++, barEnd);
      Draw.drawLine(graphics, x, barStart + 1, x, barEnd);
    }
  }

  /**
   * lineTop 500 with viewHeight 300 gives 204; short content gives 0.
   */
  public final void updateMaxScroll() {
    maxScroll = lineTop + 4 - viewHeight;
    if (maxScroll < 0) {
      maxScroll = 0;
    }
  }

  /**
   * A single step resets the speed to the base line height and returns it. A continuous step caps
   * the speed at viewWidth, grows it by 10/9 and returns a third: 18 becomes 20 and returns 6.
   */
  public static int scrollStep(boolean continuous) {
    if (!continuous) {
      scrollSpeed = lineHeights[0];
    } else {
      if (scrollSpeed > viewWidth) {
        scrollSpeed = viewWidth;
      }
      scrollSpeed = scrollSpeed * 10 / 9;
      return scrollSpeed / 3;
    }
    return scrollSpeed;
  }

  private final int clampScroll(int amount) {
    amount += scrollOffset;
    if (amount < 0) {
      amount = 0;
    }
    if (amount > maxScroll) {
      amount = maxScroll;
    }
    return amount;
  }

  /**
   * pages moves the view vertically. lines goes, with its sign reversed, to scrollBy of each
   * visible item whose minScrollX is negative. Returns whether anything moved, repainting if so.
   */
  public final boolean scroll(int lines, int pages, boolean inContinuousMode) {
    // -2 is treated like -1.
    if (lines == -2) {
      lines = -1;
    }
    boolean moved = false;
    int width = scrollStep(inContinuousMode);
    if (pages != 0) {
      int offset;
      // pages of 4 or -4 jump by a fifth of scrollRange per page, so scrollRange 250 with pages 4
      // gives 200; other values move by the step.
      if (pages * pages != 16) {
        offset = pages * width;
      } else {
        offset = pages * (scrollRange / 5);
      }
      int newOffset = clampScroll(offset);
      if (scrollOffset != newOffset) {
        scrollOffset = newOffset;
        moved = true;
      }
    }
    if (lines != 0) {
      int amount = lines * (0 - width);
      MenuItem item = firstItem;
      while (item != null) {
        int itemY = item.yOffset - scrollOffset;
        if (itemY >= viewHeight - 4) {
          break;
        }
        if (itemY + item.height > 4 && item.minScrollX < 0) {
          moved |= item.scrollBy(amount);
        }
        item = item.nextItem;
      }
    }
    if (moved) {
      repaint();
    }
    return moved;
  }

  /**
   * Forwards the key to the focused item's MenuItem.
   */
  public final boolean handleKeyPress(int keyCode, int gameAction) {
    LayoutEntry entry = focusedItem();
    return entry.item.handleKeyPress(keyCode, gameAction);
  }

  /**
   * Focuses the first focusable item whose group has this access key.
   */
  public final boolean focusByKey(int accessKey) {
    MenuItem entry = firstItemRef();
    int i = 0;
    for (; entry != null; i++) {
      if (entry.group.accessKey == accessKey) {
        setFocus(i, false);
        return true;
      }
      entry = entry.findNextItem(false);
    }
    return false;
  }

  /**
   * Prepends a field stamped with the open form's number.
   */
  private final void addFormField(String key, String value) {
    formFields = new FileEntry(formFields, key, value, formIndex);
  }

  public void keyPressed(int keyCode) {
    Screen.keyPressed(keyCode, getGameAction(keyCode));
  }

  public void keyReleased(int keyCode) {
    Screen.keyReleased();
  }

  /**
   * Replaces each "$(name)" with the global of that name, or else with the global of "TMPNS-" plus
   * the name. Unknown names and an unclosed "$(" stay as written, so "a$(X)b" with X set to "1"
   * becomes "a1b".
   */
  private static String expandVariables(String text) {
    int start = -1;
    // Searching resumes one past the last match, so a substituted value is itself scanned for
    // references.
    while (-1 < (start = text.indexOf("$(", start + 1))) {
      int end;
      if (-1 >= (end = text.indexOf(")", start))) {
        continue;
      }
      String name = text.substring(start + 2, end);
      String value = TemplatePage.getGlobal(name);
      if (value == null) {
        value = TemplatePage.getGlobal("TMPNS-" + name);
      }
      if (value != null) {
        text = text.substring(0, start) + value + text.substring(end + 1);
      }
    }
    return text;
  }

  /**
   * Builds the parameter string by passing formId to each field's appendParam, newest first, and
   * stores the expanded result as global FORM.
   */
  private final void saveForm(int formId) {
    String form = "zZ=";
    for (FileEntry field = formFields; field != null; field = field.prev) {
      form = field.appendParam(form, formId);
    }
    TemplatePage.setGlobal("FORM", expandVariables(form));
  }

  /**
   * Returns the focused item's expanded link text after saving its form. Returns null when the
   * item has no text, or when this call only scrolled the item into view.
   */
  public final String getLink(boolean useSelectionScroll) {
    LayoutEntry item = focusedItem();
    if (useSelectionScroll) {
      int result = scrollToItem(item, true);
      if (0 == result) {
        return null;
      }
    }
    String link = item.getText();
    if (link != null) {
      saveForm(item.formId);
      link = expandVariables(link);
    }
    return link;
  }

  /**
   * Builds the page by streaming html through XmlParser: text collects in pendingText, each known
   * tag changes style, alignment, forms or items, and the end of input closes the layout.
   */
  public HtmlPage(String html, Element element, int mode, TemplatePage listener) {
    this();

    formFields = null;
    pendingText = "";
    currentItem = null;
    this.listener = listener;

    int[] previousForegroundColor = element.getFgColor();
    // Mode 2 keeps bgColors null, so the default palette background is used.
    if (mode != 2) {
      bgColors = element.getBgColor();
    }
    textColors = previousForegroundColor;

    int lineSpacing = 0;
    OptionMenu currentDropdown;
    currentDropdown = null;

    boolean selectedFlag = false;
    String listItemValue = "";

    FM.msFM.addCommands(this, mode);
    StringScanner stringScanner = new StringScanner(html);
    XmlParser xmlParser = new XmlParser(stringScanner);
    MenuItem tableStart = null;

    while (true) {
      // A false result carries text or nothing; any text is appended and parsing goes on.
      if (!xmlParser.parseNext()) {
        if (xmlParser.text != null) {
          pendingText += xmlParser.text;
        }
        continue;
      }
      // End of input: emits leftover text and adds a "|POP" item if no focusable item exists, then
      // finishes the last line and computes maxScroll.
      if (xmlParser.tagName == null) {
        flushText();
        if (null == focusedItem()) {
          if (currentItem == null) {
            startItem("|POP", xmlParser);
          }
          endItem();
        }
        flushLine(false);
        updateMaxScroll();
        return;
      }
      // Tags not in tagNames are ignored.
      int tagIndex = xmlParser.tagIndex(tagNames);
      if (tagIndex < 0) {
        continue;
      }
      // closing tags are numbered from 100
      if (xmlParser.tagType < 0) {
        tagIndex += 100;
      }
      // Inside a dropdown, text is kept as the current option's label.
      if (currentDropdown == null) {
        flushText();
      }
      String attributeValue;
      switch (tagIndex) {
        // Paragraph and line breaks reach the code after the switch, which forces a new line and
        // adds lineGap except for br.
        case 0:
        case 1:
        case 100:
          break;
        // A rule goes on a line of its own; the break then adds the paragraph gap too.
        case 2:
          flushLine(false);
          MenuItem menuItem = new MenuItem(this, null, null, -2,
              textColors);
          appendItem(menuItem, false);
          break;
        case 3:
          attributeValue = xmlParser.getAttr("src");
          if (attributeValue != null) {
            if (attributeValue.length() > 0) {
              String altText = xmlParser.getAttr("alt");
              // Alt text is dropped when missing or when src starts with a space.
              if (altText == null || attributeValue.charAt(0) == ' ') {
                altText = "";
              }
              String url = Screen.currentPanel().resolveUrl(attributeValue);
              ImageLabel imageEntry = new ImageLabel(this, altText,
                  currentItem, url);
              appendItem(imageEntry, true);
              textPending = true;
            }
          }
          continue;
        // Each style tag sets one bit here, and its closing case clears it.
        case 4:
          fontStyle |= 1;
          continue;
        case 5:
          fontStyle |= 2;
          continue;
        case 6:
          fontStyle |= 4;
          continue;
        case 7:
          fontStyle |= 8;
          continue;
        case 8:
          fontStyle |= 0x10;
          continue;
        case 9:
          fontStyle |= 0x20;
          continue;
        // Only colors that parse are applied; the closing tag restores the element's foreground.
        case 10:
          attributeValue = xmlParser.getAttr("color");
          int[] fgColor = UiUtil.parseColor(attributeValue);
          if (fgColor != null) {
            textColors = fgColor;
          }
          attributeValue = xmlParser.getAttr("bgcolor");
          int[] bgColor = UiUtil.parseColor(attributeValue);
          if (bgColor != null) {
            bgColors = bgColor;
          }
          continue;
        // Starts a line with a style -1 color marker: the parsed color on an opening tag, and the
        // current bgColors on a closing tag or when parsing fails.
        case 11:
        case 111:
          int[] finalColor = bgColors;
          if (tagIndex <= 100) {
            attributeValue = xmlParser.getAttr("color");
            int[] parsedColor = UiUtil.parseColor(attributeValue);
            if (parsedColor != null) {
              finalColor = parsedColor;
            }
          }
          flushLine(false);
          MenuItem colorItem = new MenuItem(this, null, null, -1,
              finalColor);
          appendItem(colorItem, false);
          continue;
        // center and right set alignMode 2 and 1; their closing tags return it to 0.
        case 12:
          setLineMode(2, xmlParser);
          continue;
        case 13:
          setLineMode(1, xmlParser);
          continue;
        case 14:
          spreadLines(2);
          continue;
        case 15:
          spreadLines(1);
          continue;
        // Remembers the last item before the table as the start for column alignment, with a
        // non-negative spacing added to each column.
        case 16:
          tableStart = lastItem;
          lineSpacing = xmlParser.getIntAttr("spacing");
          if (lineSpacing < 0) {
            lineSpacing = 0;
          }
          continue;
        case 17:
          columnId = xmlParser.getIntAttr("id");
          continue;
        // A positive tagType keeps the link open until its closing tag; otherwise the case falls
        // through and closes it at once.
        case 18:
          attributeValue = xmlParser.getAttr("act");
          startItem(attributeValue, xmlParser);
          if (xmlParser.tagType > 0) {
            continue;
          }
        case 118:
          endItem();
          continue;
        // Each form gets a new number; closing it sets formIndex back to 0.
        case 19:
          formIndex = ++formCounter;
          continue;
        // A named input adds a form field, and non-hidden inputs also get a text editor inside an
        // item of their own.
        case 20:
          String inputType = xmlParser.getAttr("type");
          String inputName = xmlParser.getAttr("name");
          if (inputName == null) {
            continue;
          }
          String inputValue = xmlParser.getAttr("value");
          if (inputValue == null) {
            inputValue = "";
          }
          addFormField(inputName, inputValue);
          if ("hidden".equals(inputType)) {
            continue;
          }
          String maxCount = xmlParser.getAttr("case");
          currentItem = startItem("", xmlParser);
          MenuItem textItem = new TextEditItem(this, currentItem,
              "password".equals(inputType), maxCount,
              xmlParser.getIntAttr("size"), xmlParser.getIntAttr("rows"),
              xmlParser.getIntAttr("max"), 0);
          appendItem(textItem, true);
          currentItem = null;
          continue;
        // Field mode is 3 for a drop list, 1 for multiple selection and 2 otherwise; a value
        // attribute preselects that entry.
        case 21:
          inputName = xmlParser.getAttr("name");
          attributeValue = xmlParser.getAttr("value");
          if (UiUtil.requireTrue(inputName != null, 1451)) {
            addFormField(inputName, "");
            formFields.mode = "drop".equals(xmlParser.getAttr("type")) ? 3 :
                (xmlParser.isAttrTrue("multiple") ? 1 : 2);
            if (attributeValue != null) {
              formFields.toggleItem(attributeValue);
            }
          }
          inputValue = xmlParser.getAttr("type");
          // A drop list gathers its options into one OptionMenu, optionally loaded from src, which
          // is appended when the select closes.
          if ("drop".equals(inputValue)) {
            LayoutEntry hiddenEntry = new LayoutEntry(this, "|S|",
                xmlParser.getAttr("hint"), xmlParser.getIntAttr("accesskey"),
                formIndex, formFields, false);
            currentDropdown = new OptionMenu(this, hiddenEntry);
            String dropdownUrl = xmlParser.getAttr("src");
            if (dropdownUrl != null) {
              if (dropdownUrl.length() > 0) {
                currentDropdown.startLoad(dropdownUrl);
              }
            }
          }
          if (xmlParser.tagType > 0) {
            continue;
          }
        case 121:
          if (currentDropdown != null) {
            currentDropdown.fitItems(true);
            appendItem(currentDropdown, false);
            currentDropdown = null;
          }
          continue;
        // Outside a drop list each option becomes a link item with text "|T|" plus its value;
        // inside one, its value and selection are kept while its label text collects.
        case 22:
          attributeValue = xmlParser.getAttr("value");
          if (UiUtil.requireTrue(
              formFields != null && formFields.mode > 0, 1452)) {
            if (UiUtil.requireTrue(attributeValue != null, 1453)) {
              if (currentDropdown == null) {
                if (xmlParser.isAttrTrue("selected")) {
                  formFields.toggleItem(attributeValue);
                }
                inputType = "|T|" + attributeValue;
                startItem(inputType, xmlParser);
              } else {
                pendingText = "";
                listItemValue = attributeValue;
                selectedFlag = xmlParser.isAttrTrue("selected");
              }
            }
          }
          if (xmlParser.tagType > 0) {
            continue;
          }
        // Closing an option either ends its item or adds value, label and selection to the
        // dropdown.
        case 122:
          if (currentDropdown == null) {
            endItem();
            continue;
          }
          currentDropdown.addItem(
              listItemValue, pendingText, selectedFlag);
          pendingText = "";
          continue;
        case 104:
          fontStyle &= ~1;
          continue;
        case 105:
          fontStyle &= ~2;
          continue;
        case 106:
          fontStyle &= ~4;
          continue;
        case 107:
          fontStyle &= ~8;
          continue;
        case 108:
          fontStyle &= ~0x10;
          continue;
        case 109:
          fontStyle &= ~0x20;
          continue;
        case 110:
          textColors = previousForegroundColor;
          continue;
        case 112:
        case 113:
          setLineMode(0, xmlParser);
          continue;
        // Aligns columns 1, 2, 3 and on until an id has no items, so later ids after a gap are not
        // aligned.
        case 116:
          int alignCount = 1;
          while (alignColumn(tableStart, alignCount++, lineSpacing)) {
          }
          continue;
        case 119:
          formIndex = 0;
          continue;
        default:
          continue;
      }
      // Reached only through the break cases.
      flushLine(true);
      if (tagIndex != 1) {
        addHeight(lineGap, true);
      }
      xmlParser.trailingSpace = false;
    }
  }

  /**
   * Opens an item with the tag's hint, access key and button flag, tied to the open form, and
   * makes it currentItem; a null text fails the assertion and yields null.
   */
  private final LayoutEntry startItem(String text, XmlParser xmlParser) {
    if (!UiUtil.requireTrue(text != null, 1484)) {
      return null;
    }
    textPending = false;
    String label = text;
    LayoutEntry newItem = new LayoutEntry(this, label,
        xmlParser.getAttr("hint"), xmlParser.getIntAttr("accesskey"),
        formIndex, formFields, xmlParser.isAttrTrue("button"));
    return currentItem = newItem;
  }

  /**
   * Closes currentItem, first giving it content if none was emitted: a tagged item with no text
   * gets a no-break space, and an untagged one gets an empty style 0 piece.
   */
  private final void endItem() {
    if (currentItem != null) {
      if (!textPending) {
        if (pendingText.length() == 0) {
          if (currentItem.isTagged()) {
            pendingText = "\u00a0";
          }
        }
        if (pendingText.length() > 0) {
          flushText();
        } else {
          MenuItem menuItem = new MenuItem(this, null, currentItem, 0,
              textColors);
          appendItem(menuItem, false);
        }
      }
    }
    currentItem = null;
  }

  /**
   * Reloads only when the URL changes; an empty URL removes the image.
   */
  public static void setImageUrl(String url) {
    if (url.equals(imageUrl)) {
      return;
    }
    imageUrl = url;
    if (url.length() == 0) {
      imageView = null;
    } else {
      imageView = ImageSprite.loadImage(url, true);
    }
  }

  /**
   * Does nothing without a header; otherwise it updates the title image and the header color, each
   * only when its argument changed.
   */
  public static void setTitle(String image, String bgcolor) {
    if (headerHeight < 1) {
      return;
    }
    if (!image.equals(titleImageUrl)) {
      titleImageUrl = image;
      if (image.length() == 0) {
        titleImage = null;
      } else {
        titleImage = ImageSprite.loadImage(image, true);
        int imageWidth = titleImage.dimensions[0];
        int imageHeight = titleImage.dimensions[1];
        // Centers the image: viewWidth 240 and a 100-pixel-wide image give titleX 70.
        titleX = (viewWidth - imageWidth) / 2;
        titleY = (headerHeight - imageHeight) / 2;
      }
    }
    if (!bgcolor.equals(titleBg)) {
      titleBg = bgcolor;
      if (bgcolor.length() == 0) {
        titleColors = UiUtil.PALETTE[6];
      } else {
        // A new array is created so the shared palette entry is never overwritten.
        UiUtil.toBytes(UiUtil.parseInt(bgcolor), titleColors = new int[3]);
      }
    }
  }

  /**
   * statusText, when set, replaces the title image; the page image, when asked for, is drawn last
   * at the origin.
   */
  public static void paintHeader(Object graphics, boolean includeImage) {
    if (headerHeight > 0) {
      UiUtil.setColor(graphics, titleColors);
      Draw.fillRect(graphics, 0, 0, viewWidth, headerHeight);
      if (statusText != null) {
        Draw.setFont(graphics, 0);
        UiUtil.setContrastColor(graphics, 6);
        Draw.drawTextCentered(graphics, statusText, viewWidth / 2, 1);
      } else if (titleImage != null) {
        Draw.drawImage(graphics, titleImage.getImage(), titleX, titleY);
      }
    }
    if (includeImage && imageView != null) {
      Draw.drawImage(graphics, imageView.getImage(), 0, 0);
    }
  }

  /**
   * Derives the shared layout metrics from the view size; lineHeights[0] must already be positive.
   */
  public static void setViewSize(int width, int height) {
    int headerFontHeight = Draw.getFontHeight(0);
    UiUtil.requireTrue(lineHeights[0] > 0, 2708);
    lineGap = lineHeights[0] / 3;
    FM.print("PERLINE=" + lineHeights[0]);
    scrollSpeed = lineHeights[0];
    Element.minGap = lineHeights[0] * 1250 + height * 10;

    // Four times the width over the pixel width of a four-letter sample: 240 wide with a 24-pixel
    // sample gives 40.
    maxLineChars = (width * 4) / Draw.stringWidth("hurl", 0);

    viewWidth = width;
    contentRight = width - 4;
    // A header, if any, is at least as tall as font 0.
    if (headerHeight > 0) {
      if (headerHeight < headerFontHeight) {
        headerHeight = headerFontHeight;
      }
    }
    viewHeight = height;
    scrollRange = height - headerHeight;
  }
}
