package unnamed;

import survol.FM.FM;

/**
 * Node in the tree of loaded documents
 **/
public final class DocNode
        implements StringListener
{
    public Element page;
    public String name;
    public int state;
    public DocNode firstChild;
    public DocNode nextSibling;
    public int reloadDelay;
    public String text;

    /**
     * A null node reports 9, a value that no method in this class stores as a state.
     */
    public static int stateOf(DocNode d)
    {
        return ((null == d) ? 9 : d.state);
    }

    /**
     * Find parent even through gaps
     *
     * @param p node with zero or more non-loader ancestors to skip
     * @return nearest document-bearing ancestor, or null if there is none
     **/
    public static DocNode findParent(Element p)
    {
        // Starts at p.parent, so p's own loader is never returned, and p must not be null.
        // Elements without a loader are skipped.
        do
        {
            p = p.parent;
            if (null == p)
            {
                return null;
            }
        }
        while ((p.loader == null));
        return p.loader;
    }

    /**
     * Set the document name and reload delay
     *
     * @param n     Document name
     * @param delay Reload delay
     * @return New state
     **/
    public final int setName(String n, int delay)
    {
        // State 1 (loading) survives a repeat of the same name, and any other state drops to 0. A
        // new name during a load gives -1, so onSelect reloads instead of storing the pending
        // result. n must not be null.
        int state = this.state;

        reloadDelay = delay;
        state = ((1 != state) ? 0 : state);
        if (n.equals(name))
        {
            log(".re-sS()");
        }
        else
        {
            if (null != name)
            {
                log(".re-sS() >" + n);
            }
            name = n;
            state = ((1 != state) ? 0 : -1);
        }
        return (this.state = state);
    }

    /**
     * Constructor
     *
     * @param p     Page element
     * @param n     Document name
     * @param delay Reload delay
     **/
    public DocNode(Element p, String n, int delay)
    {
        // The new node is pushed at the head of the parent's list, so childAt(0) is always the
        // newest child.
        page = p;
        setName(n, delay);
        DocNode parent = findParent(p);
        if (null != parent)
        {
            nextSibling = parent.firstChild;
            parent.firstChild = this;
        }
    }

    /**
     * @return Child at the given index, or null if there is none
     **/
    public final DocNode childAt(int index)
    {
        // Index 0, or any negative index, gives the first child. An index past the end gives null.
        DocNode retval = firstChild;

        while (null != retval)
        {
            if (--index < 0)
            {
                break;
            }
            retval = retval.nextSibling;
        }
        return retval;
    }

    /**
     * Handle the load result; null requests a reload.
     *
     * @param result Load result
     **/
    public final void onSelect(String result)
    {
        if (null == result)
        {
            // A null result strips the name's suffix through setName, which also resets the state.
            // This happens only when there is a reload delay and a name.
            if ((0 != reloadDelay) && (null != name))
            {
                setName(UiUtil.stripSuffix(name), reloadDelay);
            }
        }
        else if (0 > state)
        {
            // The name changed while loading, so this result is stale: restart the load instead of
            // storing it.
            FM.print("ab/re");
            state = 0;
            page.loadAsync(0);
            return;
        }
        else
        {
            int length = result.length();

            // A 3-character result sets state 0. Any other length, empty included, marks the node
            // loaded (2) and schedules a reload when the delay is positive.
            if (3 == length)
            {
                state = 0;
            }
            else
            {
                state = 2;
                if (0 < reloadDelay)
                {
                    new DeferredCall(this, reloadDelay, null);
                }
            }
            if (1 < length)
            {
                log(".cb(" + result);
            }
        }
    }

    /**
     * Unhook from hierarchy
     **/
    public final void detach()
    {
        FM.print(this + ".detach");
        DocNode parent = findParent(page);

        // Fails with code 416 when no ancestor has a loader. If this node is not in the parent's
        // list, the list is left unchanged.
        UiUtil.requireTrue(null != parent, 416);
        DocNode pv = parent.firstChild;
        if (pv != this)
        {
            for (; null != pv; pv = pv.nextSibling)
            {
                if (pv.nextSibling == this)
                {
                    pv.nextSibling = nextSibling;
                    break;
                }
            }
        }
        else
        {
            parent.firstChild = nextSibling;
        }
        // This node's own children stay linked to it.
        nextSibling = null;
        page = null;
        name = null;
    }

    /**
     * Mark this node as loading
     **/
    public final void markLoading()
    {
        // Nodes at state 1 or below are never pruned by tryFree.
        state = 1;
    }

    /**
     * Search for memory to free, first through the ancestors, then through the children
     *
     * @param excluded Child to skip, or null for the initial call
     * @param hint     Amount of memory wanted
     * @return Free memory after pruning, or 0 if nothing was pruned
     **/
    public final int freeMemory(DocNode excluded, int hint)
    {
        DocNode cp;
        int promoted = 0;
        // The walk goes up first. Each ancestor then searches its other children, with the calling
        // node as the excluded one.
        boolean isRootCall = (null == excluded);

        cp = findParent(page);
        if ((null != cp)
                && ((promoted = cp.freeMemory(this, hint)) > hint))
        {
            return promoted;
        }
        int prevIndex = 0;
        int top = -1;
        int startPos = -1;

        // top ends as the last child index, and startPos as the excluded child's index, or -1 if
        // there is none.
        for (cp = firstChild; null != cp; cp = cp.nextSibling)
        {
            top++;
            if (cp == excluded)
            {
                startPos = top;
            }
        }
        // try children from both ends, farthest from the excluded child first
        do
        {
            // With 5 children and the excluded one at 1, the order is 4, 3, 2, 0. With no excluded
            // child, every child is tried from last to first.
            if (((prevIndex == startPos) && (top == startPos)) || (top < 0))
            {
                return promoted;
            }
            int index;
            if (top - startPos >= startPos - prevIndex)
            {
                index = top;
                top = index - 1;
            }
            else
            {
                index = prevIndex;
                prevIndex++;
            }
            cp = childAt(index);
        }
        while ((null == cp)
                || !UiUtil.requireTrue(cp != excluded, 414)
                || ((promoted = cp.tryFree(isRootCall, hint)) < hint));
        return promoted;
    }

    /**
     * Try to free memory by pruning this subtree
     *
     * @param top  Set to keep this node itself
     * @param hint Amount of memory wanted
     * @return Free memory after pruning, or 0 if nothing was pruned
     **/
    private final int tryFree(boolean top, int hint)
    {
        DocNode kid = firstChild;
        int promoted = 0;

        // A node at state 1 or below keeps its whole subtree.
        if (state <= 1)
        {
            return promoted;
        }
        // Children are pruned depth first, and the first one that reaches hint ends the search.
        while (null != kid)
        {
            if (hint <= (promoted = kid.tryFree(false, hint)))
            {
                return promoted;
            }
            kid = kid.nextSibling;
        }
        // When top is set, this node keeps its own content and only its descendants are pruned.
        if (top)
        {
            return promoted;
        }
        // Only pages deeper than 2 are cleared. The node goes back to state 0 and the current free
        // memory is reported.
        if (page.depth > 0x00000002)
        {
            page.clearChildren(false);
            state = 0;
            log(".prun");
            promoted = FM.getFreeMemory();
        }
        return promoted;
    }

    /**
     * @return String summary of node's state
     **/
    public final String toString()
    {
        // state must stay in -1..2: -1 gives '~' and 2 gives 'L', and any other value makes charAt
        // throw.
        return "Doc" + page + "~UIL".charAt((1 + state));
    }

    /**
     * Print a log line for this node
     **/
    private final void log(String s)
    {
        FM.print(toString() + UiUtil.truncate(s, 15));
    }
}
