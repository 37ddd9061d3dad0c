/*
 * Keeps one panel as a tree node with parent, first-child and next-sibling links and its own
 * attributes, which property lookups extend to the ancestors. Elements with no "name" are skipped
 * by the counting, index and navigation methods. A "ref" property attaches a DocNode whose load
 * runs on a ScriptLoader thread; until the loader's state reaches 2, nkids and indexOfChildNamed
 * answer -1. animateOffset lays out labels through the static browser, and animateBetween reuses
 * their positions.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

// One node of the panel tree. Its values are its own; properties
// not set here are looked up on the parents, up to the store.
// Lengths along the browser's axis are in milli-pixels.

public class Element {

	public static int minGap;
	public static int liveCount;
	public static FileBrowser browser;

	public Element parent;
	public Element firstChild;
	public Element nextSibling;
	public int depth;
	public DocNode loader;
	public LabelView animator;
	public String imageUrl;
	public Hashtable values = new Hashtable(4);

	public Element() {
		liveCount++;
	}

	/**
	 * With visible false e comes back unchanged; otherwise unnamed siblings are skipped, giving
	 * null when none is left.
	 */
	public static Element nextMatching(Element e, boolean visible) {
		while (visible && e != null && !e.isVisible()) {
			e = e.nextSibling;
		}
		return e;
	}

	public final String getAttribute(String name) {
		return (String) values.get(name);
	}

	public final void setAttribute(String name, String value) {
		values.put(name, value);
	}

	public final String getProperty(String name) {
		// nkids is computed and never read from the values; while the loader's state is below 2 it
		// starts the load, hands the loader to TemplatePage.setOwner and answers -1.
		if (name.equals("nkids")) {
			if (DocNode.stateOf(loader) < 2) {
				ensureChildren(false);
				TemplatePage.setOwner(loader);
				return "-1";
			}
			return String.valueOf(countVisible());
		}
		String value = getAttribute(name);
		if (value == null && parent != null) {
			value = parent.getProperty(name);
		}
		return value;
	}

	public final String getPropertyOrEmpty(String name) {
		String value = getProperty(name);
		return value == null ? "" : value;
	}

	public final boolean hasProperty(String name) {
		return getProperty(name) != null;
	}

	public final void setProperty(String name, String value) {
		setAttribute(name, value);
		if (name.equals("img")) {
			imageUrl = resolveUrl(value);
		} else if (name.equals("ref")) {
			int delay = UiUtil.parseInt(getAttribute("reload"));
			if (delay < 0) delay = 0;
			if (loader == null) {
				loader = new DocNode(this, value, delay);
			} else {
				loader.setName(value, delay);
			}
			// Only an element with no DocNode above it loads at once; those inside another
			// document wait for a later ensureChildren.
			if (DocNode.findParent(this) == null) {
				ensureChildren(true);
			}
		}
	}

	// values first, so that a ref finds its reload
	public final void setAttributes(Hashtable attrs, boolean fromFm) {
		if (attrs == null) return;
		Enumeration e;
		for (e = attrs.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			setAttribute(key, (String) attrs.get(key));
		}
		for (e = attrs.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			setProperty(key, (String) attrs.get(key));
		}
	}

	public final boolean isVisible() {
		return getName() != null;
	}

	public final String getName() {
		return getAttribute("name");
	}

	public final String getAction() {
		return getAttribute("act");
	}

	public final boolean hasAction() {
		return getAction() != null;
	}

	public final int[] getFgColor() {
		return getColor("color", 0);
	}

	public final int[] getBgColor() {
		return getColor("bgcolor", 3);
	}

	private final int[] getColor(String name, int index) {
		int[] color = UiUtil.parseColor(getProperty(name));
		return color == null ? UiUtil.PALETTE[index] : color;
	}

	/**
	 * The root gives "", its child Portal gives \Portal, and News under that gives \Portal\News.
	 */
	public final String getPath() {
		if (parent == null) return "";
		return parent.getPath() + "\\" + getName();
	}

	/**
	 * Appends at the tail, so call order is display order; only the added element's depth is set,
	 * not that of its own children.
	 */
	public final void addChild(Element e) {
		e.parent = this;
		e.depth = depth + 1;
		if (firstChild == null) {
			firstChild = e;
			return;
		}
		Element last = firstChild;
		while (last.nextSibling != null) {
			last = last.nextSibling;
		}
		last.nextSibling = e;
	}

	/**
	 * Each removed element detaches its loader and lowers liveCount by one, so clearing two leaves
	 * drops it by 2.
	 */
	public final void clearChildren(boolean b) {
		for (Element e = firstChild; e != null; e = e.nextSibling) {
			e.clearChildren(b);
			if (e.loader != null) e.loader.detach();
			liveCount--;
		}
		firstChild = null;
	}

	public final int countVisible() {
		int n = 0;
		for (Element e = nextMatching(firstChild, true); e != null; e = nextMatching(e.nextSibling, true)) {
			n++;
		}
		return n;
	}

	public final int indexInParent(boolean visible) {
		int n = 0;
		for (Element e = nextMatching(parent.firstChild, visible); e != this; e = nextMatching(e.nextSibling, visible)) {
			n++;
		}
		return n;
	}

	/**
	 * Position among named children; when the name is absent, -1 if the loader's state is below 2
	 * (the load is then started), else -2. With A, an unnamed child, then B, the name B gives 1.
	 */
	public final int indexOfChildNamed(String name) {
		int n = 0;
		for (Element e = nextMatching(firstChild, true); e != null; e = nextMatching(e.nextSibling, true)) {
			if (name.equals(e.getName())) return n;
			n++;
		}
		if (DocNode.stateOf(loader) < 2) {
			ensureChildren(false);
			return -1;
		}
		return -2;
	}

	// the visible element above this one, at the same depth
	public final Element visibleBefore() {
		// When a parent holds no named child before stop, the search moves to that parent's
		// previous visible element and, with stop null, takes its last named child, so childless
		// parents are crossed.
		Element stop = this;
		for (Element p = parent; p != null; p = p.visibleBefore()) {
			Element found = null;
			for (Element e = p.firstChild; e != stop; e = e.nextSibling) {
				if (e.isVisible()) found = e;
			}
			if (found != null) return found;
			stop = null;
		}
		return null;
	}

	// the visible element below this one, at the same depth
	public final Element visibleAfter() {
		Element e = nextSibling;
		for (Element p = parent; p != null; ) {
			if ((e = nextMatching(e, true)) != null) return e;
			if ((p = p.visibleAfter()) != null) e = p.firstChild;
		}
		return null;
	}

	public final int ensureChildren(boolean b) {
		if (loader != null && loader.state == 0) {
			loadAsync(0);
		}
		return countVisible();
	}

	public final void loadAsync(int flags) {
		loader.markLoading();
		new ScriptLoader(this, loader.name, flags).start();
	}

	private final DocNode nearestDoc() {
		return loader != null ? loader : DocNode.findParent(this);
	}

	public final String resolveUrl(String url) {
		DocNode doc = nearestDoc();
		if (url.indexOf(':') > 0 || doc == null) return url;
		// Base is the document name up to its last slash, or else its colon: a/b/c.xml gives a/b/,
		// x:c.xml gives x:, and a name with neither gives an empty base.
		int cut = UiUtil.lastIndexOfChar(doc.name, '/');
		if (cut < 0) cut = doc.name.indexOf(':');
		return UiUtil.resolveRelative(doc.name.substring(0, cut + 1), url);
	}

	public final void freeMemory(int hint) {
		DocNode doc = nearestDoc();
		if (doc != null) doc.freeMemory(null, hint);
	}

	public final String expandTemplate(String s) {
		return new TemplatePage(s, this).templateName;
	}

	private final void layoutLabel(int top, int bottom, int center, boolean current) {
		if (animator == null) {
			animator = new LabelView(this);
		}
		animator.moveToFront();
		animator.layout(top, bottom, center, current);
	}

	// Lays out this element with its point at frac/1000 of its extent at pos,
	// with its children beside it.
	public final void animateOffset(int pos, int frac) {
		int count = countVisible();
		int extent = browser.computeWidth(count);
		// Example: extent 30000, frac 500, pos 100000 give top 85000 and bottom 115000.
		int top = pos - extent * frac / 1000;
		int bottom = top + extent;
		browser.drawRight(top, bottom, count > 0, getBgColor());
		int n = 0;
		for (Element e = nextMatching(firstChild, true); e != null; e = nextMatching(e.nextSibling, true)) {
			// extent / count is divided first, so 10000 over three children gives 3333-wide slices
			// ending at top + 9999; with no children the loop never runs, so nothing divides by
			// zero.
			int min = top + extent / count * n++;
			int max = top + extent / count * n;
			browser.drawMiddle(min, max, e.getBgColor());
			if (browser.midB >= 0) e.layoutLabel(min, max, browser.midB, false);
		}
		layoutLabel(top, bottom, browser.midA, this == browser.panel);
		if (this == browser.panel) {
			// The limit is depth*1000+900 with named children and one level less without: 2900 or
			// 1900 at depth 2.
			browser.raiseLimit(1000 * (ensureChildren(true) > 0 ? depth : depth - 1) + 900);
		}
	}

	// Draws a parent's bar beside its children from 'from' to 'to'.
	public final void animateBetween(Element from, Element to) {
		Element first = nextMatching(firstChild, true);
		if (first == null) return;
		if (from == null) from = first;
		if (to == null) {
			for (Element e = first; e != null; e = nextMatching(e.nextSibling, true)) {
				to = e;
			}
		}
		// from and to must already have a LabelView from an earlier layout.
		int top = from.animator.top;
		int bottom = to.animator.bottom;
		browser.drawLeft(top, bottom, true, getBgColor());
		layoutLabel(top, bottom, browser.sliceC, false);
	}
}
