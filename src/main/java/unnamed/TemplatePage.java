package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import survol.FM.FM;

/**
 * Implements template documents
 **/
public class TemplatePage
    extends Screen
{
    public HtmlPage document;
    public String templateName;
    public String[] params = new String[0];
    public Element pageSet;
    public static TemplatePage current = null;
    public DocNode owner;

    /**
     * Query to re-render the document
     **/
    public final Object getDisplayable()
    {
        Screen.setBrowserShown(false);
        // Returns null after onLeave.
        return document;
    }

    /**
     * Advance the focus within the page. Returns true if focus was moved.
     *
     * @param direction -1=backwards, +1=forwards
     **/
    private final boolean moveCursor(int direction)
    {
        return (0 == direction) ? false : document.setFocus(getPosition() + direction, true);
    }

    /**
     * Handle UI event (keyboard)
     **/
    public final void onInput(int dx, int dy, int repeat)
    {
        if (((0 == dx) && (0 == dy)) || (null == document))
        {
            return;
        }
        // A dy of +4 or -4 is a page step: direction becomes +1 or -1, and focus moves until it
        // stops, then one more attempt follows below.
        boolean byPage = (dy * dy) == 16;
        int direction = (byPage) ? (dy / 4) : dy;
        LayoutEntry layoutEntry = document.focusedItem();

        // The focused item sees the key only when scrollToItem returns less than 1. If the item
        // handles it, nothing else happens.
        if ((1 > document.scrollToItem(layoutEntry, false))
                && layoutEntry.item.handleKey(dx, direction))
        {
            return;
        }
        if (byPage)
        {
            while (moveCursor(direction))
            {
                ;
            }
        }
        if (moveCursor(direction))
        {
            // A repeat below -1 resets key repeat after a successful move.
            if (repeat < -1)
            {
                Screen.resetRepeat();
            }
        }
        else if ((dx < -1) && (!(document.focusedItem().item instanceof TextEditItem)))
        {
            // A failed move left (dx below -1) pops the page, unless a text edit field has focus.
            Screen.popAndShow();
        }
        else if ((!document.scroll(dx, dy, (repeat < -1))) && (0 != dx)
                && (0 == dy))
        {
            // document did not scroll: move the focus instead
            moveCursor(dx);
        }
    }

    /**
     * Handle selection event. @returns True if the selection is handled.
     **/
    public final boolean onKey(int keyCode, int gameAction)
    {
        if (null != document)
        {
            if (document.handleKeyPress(keyCode, gameAction))
            {
                return true;
            }
            // Digits 0-9 that the page did not consume focus a link by number.
            keyCode -= Canvas.KEY_NUM0;
            if ((0 <= keyCode) && (9 >= keyCode) && (document.focusByKey(keyCode)))
            {
                // digit key selected a link
                new DeferredCall(this, 11, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Query actionable field of current link.
     *
     * @param markAsVisited Set if link is supposed to be invoked
     * @return Command string, or NULL if item does not have command
     **/
    public final String getCommand(boolean markAsVisited)
    {
        if (null == document)
        {
            return null;
        }
        String retval = document.getLink(markAsVisited);

        // The comparison is by reference. Any result other than the "" literal instance, null
        // included, is returned as is; for "" the focus moves on and null is returned.
        if ("" != retval)
        {
            return retval;
        }
        moveCursor(1);
        return null;
    }

    /**
     * Handle leaving this page; unlink from active page chain.
     **/
    public final void onLeave()
    {
        if (null != document)
        {
            document.clearItems();
        }
        document = null;
        DeferredCall.unlink(this);
    }

    /**
     * Query position within active page.
     *
     * @return The index of the focused item in the main document.
     **/
    private final int getPosition()
    {
        return document.focusIndex;
    }

    /**
     * Update posted parameter to alter state after leaving menu page.
     *
     * @param selectedItemIndex Menu item index that was selected by the user
     **/
    public final void setValue(int selectedItemIndex)
    {
        // params[0] receives the selected index as text; an empty array is left unchanged.
        if ((null != params) && (params.length > 0))
        {
            params[0] = String.valueOf(selectedItemIndex);
        }
    }

    /**
     * Build an error page for this template
     **/
    private final String errorPage(String msg)
    {
        return "template " + templateName + msg + "<br/><a act=\"|POP\">&lt;&lt;</a><p/>\n";
    }

    /**
     * @return The specified entry from the active page's Q-args
     **/
    private final String getArg(int index)
    {
        // Indexes past the end give an empty string.
        return ((index >= params.length) ? "" : params[index]);
    }

    /**
     * Set page's owner
     **/
    public static void setOwner(DocNode node)
    {
        // current is set only while load() runs, so only nodes created during a load become the
        // owner.
        if (null != current)
        {
            current.owner = node;
        }
    }

    /**
     * Handle asynchronous return
     **/
    public final void onLoaded(DocNode node)
    {
        // A null node always rebuilds the page; otherwise only the owning node does.
        if (owner == node
                || null == node)
        {
            onLeave();
            load();
            if (null != document) FM.print("resho " + getPosition());
            show();
        }
    }

    /**
     * Template constructor from within template; e.g. dynamic rendering.
     **/
    public TemplatePage(String expression, Element p)
    {
        // params stays empty and nothing is loaded here, so getArg gives "" for every index.
        templateName = expand(expression, p);
    }

    /**
     * Template constructor
     **/
    public TemplatePage(String[] parameters)
    {
        params = parameters;
        pageSet = Screen.actionPanel;
        load();
    }

    /**
     * Load document for show
     **/
    private final void load()
    {
        current = this;
        String string = null;
        int i = 1;
        // params needs at least 2 entries. A "menu_" prefix passes 2 to HtmlPage and allows the
        // generic menu fallback below.
        templateName = params[1];
        if (templateName.startsWith("menu_"))
        {
            i++;
        }
        if ("SLOG".equals(templateName))
        {
            // The thread count is stored as one character, so 3 threads give '3'.
            Screen.busyCounters[0] = (char) ('0' + Thread.activeCount());
            FM.print("atinhck,dh=" + new String(Screen.busyCounters));
            string = UiUtil.replaceAll(FM.getLog(), "<", "&lt;", false)
                     + "<br/><a act=\"|POP\">&lt;&lt;</a><p/>\n";
        }
        else
        {
            string = pageSet.getProperty(templateName);
        }
        if (null == string)
        {
            if (2 == i)
            {
                // VERY generic fallback to menu handling
                string = pageSet.getProperty("menu_");
                if (null == string)
                {
                    string = pageSet.getProperty("menu_FM");
                }
            }
            else
            {
                string = errorPage(" not found");
            }
        }
        string = expand(string, pageSet);
        // expand gives null when a top-level TEST fails, a '=' expression is null, or an error is
        // thrown; an error page is used instead.
        if (null == string)
        {
            string = errorPage(" error");
        }
        try
        {
            document = new HtmlPage(string, pageSet, i, this);
        }
        catch (Throwable ex)
        {
            // On failure, document keeps its prior value, which is null in the constructor and
            // after onLeave.
            Screen.reportError(ex, 2111);
        }
        // Focus goes to the index from parseArgCount. If that is refused, error 2106 is logged and
        // the first item gets focus.
        if ((null != document)
                && (!document.setFocus(Screen.parseArgCount(params), false)))
        {
            UiUtil.logError(2106, params[0]);
            document.setFocus(0, false);
        }
        // Cleared so that setOwner has no effect outside a load.
        current = null;
    }

    /**
     * Hash table with template globals
     **/
    public static Hashtable globals = new Hashtable(10);

    /**
     * Get template global
     **/
    public static String getGlobal(String key)
    {
        return (String) (globals.get(key));
    }

    /**
     * Set template global
     **/
    public static void setGlobal(String key, String value)
    {
        globals.put(key, value);
    }

    /**
     * Recursion depth while processing HTML page template
     **/
    public int depth = 0;

    /**
     * Leave one recursion level and return the given value
     **/
    private final String pop(String x)
    {
        // Every return in expand goes through here to undo the depth increment.
        depth--;
        return x;
    }

    /**
     * Marker returned when a template part yields no value
     **/
    public static final String nullValue = null;

    /**
     * Evaluate expression tree for Template text.
     *
     * @param s     Template text to expand
     * @param subst Property set providing local variables for template
     * @return Expanded value
     **/
    private final String expand(String s, Element subst)
    {
        try
        {
            String expression = null;
            String operator = null;

            UiUtil.requireTrue(null != s, 2102);

            // Past depth 25 only an error is logged, and expansion continues.
            if (++depth > 25)
            {
                UiUtil.logError(2101, s);
            }
            int cursor = 0;
            for (;;)
            {
                int tagPos = UiUtil.indexOfFrom(s, "{=", cursor);
                int closeTag;
                // After each replacement the scan resumes at tagStart, so text produced by a value
                // is scanned for tags again.
                int tagStart = tagPos;

                // no tag or no matching close tag - done
                if ((-1 >= tagPos) || (-1 >= (closeTag = UiUtil.indexOfFrom(s, "=}", tagPos))))
                {
                    return pop(s);
                }

                // support {= opener inside {= tag =} ...
                String property = s.substring(tagPos + 2, closeTag);
                int innerOpen;
                // The innermost tag goes first. In "{=a{=b=}=}" the first "=}" is at 6, and the
                // inner "{=" makes tagPos 3 and the property "b". The outer tag is read again
                // after substitution.
                if (-1 < (innerOpen = UiUtil.lastIndexOfString(property, "{=")))
                {
                    tagPos += 2 + innerOpen;
                    property = s.substring(tagPos + 2, closeTag);
                }
                property = XmlParser.unescape(property);
                closeTag += 2;  // end of whole tag
                String value = "";
                int length = property.length();
                // The search starts at 1, so a leading '=' marks an expression, not an assignment.
                int valEnd = UiUtil.indexOfFrom(property, "=", 1);
                int argIndex = UiUtil.parseInt(property);

                // A non-negative number selects a positional argument.
                if (0 <= argIndex)
                {
                    value = getArg(argIndex);
                }
                else if ('=' == property.charAt(0))
                {
                    value = ExprParser.evalStringExpr(property.substring(1, length));
                    if (nullValue == value)
                    {
                        // A null expression value aborts the whole expansion.
                        return pop(nullValue);
                    }
                }
                else if ('$' == property.charAt(0))
                {
                    // session parameter get/put
                    if (-1 < valEnd)
                    {
                        expression = property.substring(1, valEnd);
                        operator = property.substring(valEnd + 1, length);
                        if ("DELAY".equals(expression))
                        {
                            // schedule a deferred call after the given delay
                            int delta = 2 + ExprParser.evalIntExpr(operator) / 30;

                            // A delay of 300 gives 2 + 300/30 = 12.
                            new DeferredCall(this, delta, null);
                        }
                        else if ("ACT".equals(expression))
                        {
                            // store the action command
                            pendingCommand = operator;
                        }
                        else
                        {
                            // otherwise text out or save global variable
                            operator = ExprParser.evalStringExpr(operator);
                            if ("LOG".equals(expression))
                            {
                                FM.print(operator);
                            }
                            else
                            {
                                // Any other name is stored as a template global.
                                setGlobal(expression, operator);
                            }
                        }
                    }
                    else
                    {
                        expression = property.substring(1, length);
                        if ("TIME".equals(expression))
                        {
                            // current system time in milliseconds
                            value = String.valueOf(~0L & System.currentTimeMillis());
                        }
                        else
                        {
                            // Unknown globals read as the empty string.
                            value = getGlobal(expression);
                            if (null == value)
                            {
                                value = "";
                            }
                        }
                    }
                }
                else if (property.equals("LOOP["))
                {
                    int blockEnd;

                    // The loop ends only when an expansion of the body returns null, so the body
                    // needs a TEST that eventually fails. The block must close with "{=]=}".
                    if (-1 < (blockEnd = findBlockEnd(s, closeTag)))
                    {
                        String body;

                        // repeat the block until it yields no value
                        while (nullValue != (body = expand(s.substring(closeTag, blockEnd), subst)))
                        {
                            value = value + body;
                        }
                        closeTag = skipTag(s, blockEnd, false);
                    }
                }
                else if (property.equals("IF["))
                {
                    boolean matched = false;   // did a branch expand?
                    int blockEnd;

                    do
                    {
                        if (-1 >= (blockEnd = findBlockEnd(s, closeTag)))
                        {
                            break;        // no more IF blocks
                        }
                        String body;

                        // After the first branch that yields a value, later branches are skipped,
                        // though their tags are still checked.
                        if ((!matched)
                                && (nullValue != (body = expand(s.substring(closeTag, blockEnd), subst))))
                        {
                            value = value + body;
                            matched = true;
                        }
                        // A closing "{=]=}" is 5 characters long, so skipTag returns blockEnd+5
                        // and the chain ends; "]ELSE[" continues it.
                        closeTag = skipTag(s, blockEnd, true);
                    }
                    while (closeTag != blockEnd + 5); // stop once no closing tag is found
                }
                else if ((length > 4) && (property.substring(0, 4).equals("TEST")))
                {
                    // A false TEST makes this expansion return null, which ends a LOOP or skips an
                    // IF branch.
                    if (!ExprParser.evalBoolExpr(property.substring(4, length)))
                    {
                        return pop(nullValue);
                    }
                }
                // assignment to a local property
                else if (-1 < valEnd)
                {
                    // name=expr sets a local property, and the tag expands to the empty string.
                    expression = property.substring(0, valEnd++);
                    property = ExprParser.evalStringExpr(property.substring(valEnd, length));
                    subst.setProperty(expression, property);
                }
                // fetch local property
                else
                {
                    // Missing local properties read as the empty string.
                    value = subst.getPropertyOrEmpty(property);
                    if ((property.endsWith("nkids")) && (value.startsWith("-")))
                    {
                        skipKids();
                    }
                }
                s =
                    s.substring(0, tagPos) + value + s.substring(closeTag, s.length());
                cursor = tagStart;
            }
        }
        catch (Throwable ex)
        {
            // Any error makes this expansion yield null, and depth is still restored.
            Screen.reportError(ex, 2112);
            ex.printStackTrace();
            return pop(nullValue);
        }
    }

    /**
     * Called when a kid count is negative; does nothing.
     **/
    private final void skipKids()
    {
    }

    /**
     * Verify syntactic correctness of if-else conditional, find end of block
     *
     * @param s      String to search
     * @param cursor Starting point, typically after IF[ tag
     * @return Position of the "{=]" closing the block.
     **/
    private final int findBlockEnd(String s, int cursor)
    {
        int opener;
        int closer;

        // Each "[=}" (end of an opening tag) before the next "{=]" starts a nested block, which is
        // skipped by recursion. The result is the start of "{=]=}" or "{=]ELSE[=}", or -1 with
        // error 2105.
        while ((-1 < (closer = UiUtil.indexOfFrom(s, "{=]", cursor)))
                && (-1 < (opener = UiUtil.indexOfFrom(s, "[=}", cursor)))
                && (opener < closer))
        {
            if (0 > (cursor = findBlockEnd(s, opener + 1)))
            {
                return cursor;
            }
            cursor++;
        }
        if (closer < 0)
        {
            UiUtil.logError(2105, s.substring(cursor));
        }
        return closer;
    }

    /**
     * Test specified tag for match to expectation of IF[ or ELSE[ statement. As a side
     * effect, skips the tag if it is correct.
     *
     * @param s      String to search
     * @param cursor Starting point, typically marking an IF[ or ]ELSE[ tag
     * @return Position immediately after the tag.
     **/
    private final int skipTag(String s, int cursor, boolean skipElse)
    {
        String tagName;
        int closeTag = UiUtil.indexOfFrom(s, "=}", cursor);

        // Without "=}", cursor+5 is returned, which also ends an IF chain.
        if (0 > closeTag)
        {
            UiUtil.logError(2104, s.substring(cursor));
            return cursor + 5; // no closing tag
        }
        tagName = s.substring(cursor + 2, closeTag);
        UiUtil.requireTrue(null != tagName, 2103);
        // A tag other than the expected one is logged as 2104 but still skipped.
        if (!tagName.equals("]") && (!skipElse || !tagName.equals("]ELSE[")))
        {
            UiUtil.logError(2104, tagName);
        }
        return closeTag + 2;
    }
}
