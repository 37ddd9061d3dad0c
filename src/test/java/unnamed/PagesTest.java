/*
 * Drives the template pages under Portal\Pages in one MIDlet: start loads that panel's children
 * and makes the first one Screen.actionPanel so page templates read its properties, and each test
 * begins back at the browser. Pages are opened with runScript and inspected through their
 * HtmlPage: the MenuItem chain for text, focusIndex and scrollOffset for movement, and
 * TemplatePage globals for form values. expressionRules and templateExpansion call ExprParser and
 * Element.expandTemplate directly, without the screen stack.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import survol.FM.FM;

/** Template pages of pages.xml (seen from the Pages panel's children): markup, language, forms, menus. */
public class PagesTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startBrowser("");
		Element pages = child(child(FileBrowser.store, "Portal"), "Pages");
		pages.ensureChildren(true);
		// Waits up to 5 s for the children to appear.
		for (int i = 0; i < 100 && pages.firstChild == null; i++) {
			Phone.pause(50);
		}
		Screen.actionPanel = pages.firstChild;
	}

	@Before
	public void toBrowser() {
		// Pops every screen so each test starts from the browser.
		Screen.pop(Screen.stackTop);
	}

	static Element child(Element e, String name) {
		// The name must exist among the children, or the walk runs off the list with a
		// NullPointerException.
		for (e = e.firstChild; !name.equals(e.getName()); e = e.nextSibling) {
		}
		return e;
	}

	static HtmlPage open(String script) throws InterruptedException {
		Screen.runScript(script);
		Phone.pause(300);
		return page();
	}

	static HtmlPage page() {
		return ((TemplatePage) Screen.top()).document;
	}

	static String text(HtmlPage page) {
		StringBuffer b = new StringBuffer();
		for (MenuItem m = page.firstItem; m != null; m = m.nextItem) {
			// Items without text add only the space.
			b.append(m.text == null ? "" : m.text).append(' ');
		}
		return b.toString();
	}

	static MenuItem item(HtmlPage page, String text) {
		MenuItem m = page.firstItem;
		while (!text.equals(m.text)) {
			m = m.nextItem;
		}
		return m;
	}

	static Object shown() {
		return Display.getDisplay(FM.msFM).getCurrent();
	}

	@Test
	public void markupFocusScrollAndAccessKey() throws Exception {
		HtmlPage page = open("|markup");
		assertEquals("|lang|7", page.getLink(false));
		// Bounded DOWN presses until focus leaves the first link.
		for (int i = 0; i < 9 && page.focusIndex == 0; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals("|form", page.getLink(false));
		for (int i = 0; i < 19 && page.focusIndex == 1; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals("|POP", page.getLink(false));
		assertTrue(page.scrollOffset > 0);
		// table columns line up on every row
		assertEquals(item(page, "Page").baseX, item(page, "Language").baseX);
		assertEquals(item(page, "Page").baseX, item(page, "Form").baseX);
		assertEquals(item(page, "Key").baseX, item(page, "1").baseX);
		// 2 is the access key of the Form link.
		Phone.press('2');
		Phone.pause(300);
		assertEquals("form", Screen.top().name);
		// An image with no size shows its alt text among the items.
		FileBrowser.store.setAttribute("tail", "<img src=\"nosize.png\" alt=\"Logo\"/><a act=\"|POP\">Back</a> The end");
		String s = text(open("|tail"));
		assertTrue(s, s.indexOf("Logo") >= 0 && s.indexOf("The end") >= 0);
	}

	@Test
	public void templateLanguageOnAPage() throws Exception {
		String s = text(open("|lang|7"));
		assertTrue(s, s.indexOf("Argument: 7 Global N = 21 Property: Hi there, panel Markup N is big") >= 0);
		assertTrue(s, s.indexOf("Loop: 0 1 2 3 4  Math: 20 2 ac") >= 0);
		assertTrue(FM.getLog().indexOf("lang N=21") >= 0);
		Screen lang = Screen.top();
		// After |wait and 2.5 s the lang screen is on top again.
		open("|wait");
		Phone.pause(2500);
		assertTrue(Screen.top() == lang);
	}

	@Test
	public void expressionRules() {
		// No precedence: operators run left to right, so 2+3*4 is (2+3)*4 = 20 and only
		// parentheses give 14.
		assertEquals(20, ExprParser.evalIntExpr("2+3*4"));
		assertEquals(14, ExprParser.evalIntExpr("2+(3*4)"));
		assertEquals(5, ExprParser.evalIntExpr("10-2-3"));
		assertEquals("abc", ExprParser.evalStringExpr("`ab`+`c`"));
		// Minus on strings removes the substring; `ab` counts as 2 in a sum with a number.
		assertEquals("ac", ExprParser.evalStringExpr("`abc`-`b`"));
		assertEquals("aXc", ExprParser.evalStringExpr("`abc`-`b`+`X`"));
		assertEquals(5, ExprParser.evalIntExpr("`ab`+3"));
		assertEquals("a%20b", ExprParser.evalStringExpr("&`a b`"));
		assertEquals(-5, ExprParser.evalIntExpr("-5"));
		// Division by zero saturates: 7/0 is MAX_VALUE, and 0-7/0 is (0-7)/0, a negative over
		// zero, so MIN_VALUE.
		assertEquals(Integer.MAX_VALUE, ExprParser.evalIntExpr("7/0"));
		assertEquals(Integer.MIN_VALUE, ExprParser.evalIntExpr("0-7/0"));
		assertEquals(2, ExprParser.evalIntExpr("17%5"));
		assertTrue(ExprParser.evalBoolExpr("1<2") && ExprParser.evalBoolExpr("2<=2") && ExprParser.evalBoolExpr("3>=3"));
		assertTrue(!ExprParser.evalBoolExpr("3>4") && !ExprParser.evalBoolExpr("1==2") && ExprParser.evalBoolExpr("1!=2"));
		assertTrue(ExprParser.evalBoolExpr("`a`==`a`") && !ExprParser.evalBoolExpr("`a`==1"));
		assertTrue(ExprParser.evalBoolExpr("1||0") && !ExprParser.evalBoolExpr("1&&0") && ExprParser.evalBoolExpr("!0"));
		// left to right: ((1==1)&&2)==2 compares a truth value with a number
		assertTrue(!ExprParser.evalBoolExpr("1==1&&2==2"));
		// On numbers & and | are bitwise: 110 & 011 = 010 and 110 | 001 = 111.
		assertEquals(2, ExprParser.evalIntExpr("6&3"));
		assertEquals(7, ExprParser.evalIntExpr("6|1"));
	}

	/**
	 * The timeout ends a LOOP that never stops.
	 */
	@Test(timeout = 20000)
	public void templateExpansion() {
		Element parent = new Element();
		Element e = new Element();
		parent.addChild(e);
		parent.setAttribute("who", "World");
		// who is found on the parent, and {=$G=3+4=} sets the global without output.
		assertEquals("Hi World, 7!", e.expandTemplate("Hi {=who=}, {=$G=3+4=}{=$G=}!"));
		// {=pv=...=} stores the value as an attribute of e itself.
		assertEquals("7 ab", e.expandTemplate("{=$G=} {=pv=`a`+`b`=}{=pv=}"));
		assertEquals("ab", e.getAttribute("pv"));
		assertEquals("[]", e.expandTemplate("[{=nothing=}{=$NOTHING=}]"));
		assertEquals("no", e.expandTemplate("{=IF[=}{=TEST 1>2=}yes{=]ELSE[=}no{=]=}"));
		assertEquals("yes", e.expandTemplate("{=IF[=}{=TEST 2>1=}yes{=]ELSE[=}no{=]=}"));
		assertEquals("C", e.expandTemplate("{=IF[=}{=TEST 0=}A{=]ELSE[=}{=IF[=}{=TEST 1=}C{=]=}{=]=}"));
		assertEquals("0,1,2,.", e.expandTemplate("{=$I=0=}{=LOOP[=}{=TEST {=$I=}<3=}{=$I=},{=$I={=$I=}+1=}{=]=}."));
		assertEquals("3", e.expandTemplate("{=={=$I=}=}"));
		// {==} in the body prints nothing.
		assertEquals(".", e.expandTemplate("{=$I=0=}{=LOOP[=}{=TEST {=$I=}<3=}{==}{=$I={=$I=}+1=}{=]=}."));
		assertTrue(e.expandTemplate("{=$TIME=}").length() > 9);
	}

	@Test
	public void formCarriesTypedTextRadioAndDropDown() throws Exception {
		HtmlPage page = open("|form");
		Screen form = Screen.top();
		// FIRE on the text field opens an LCDUI Form; OK copies the text back and returns focus to
		// index 1.
		Phone.press(Phone.FIRE);
		TextEditItem field = (TextEditItem) page.focusedItem().item;
		assertTrue(shown() instanceof Form);
		field.textField.setString("Ann Lee");
		FM.msFM.commandAction(new Command("OK", Command.OK, 1), (Form) shown());
		Phone.pause(300);
		assertTrue(Screen.top() == form && shown() == page);
		assertEquals("Ann Lee", field.text);
		assertEquals(1, page.focusIndex);
		Phone.press(Phone.FIRE); // radio S
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // milk
		Phone.press(Phone.FIRE); // sugar
		// Checked boxes join newest first: milk then sugar gives sugar,milk.
		assertEquals("sugar,milk", TemplatePage.getGlobal("extra"));
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE); // sugar off
		assertEquals("milk", TemplatePage.getGlobal("extra"));
		Phone.press(Phone.FIRE); // open the drop-down
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(7, page.focusIndex);
		Phone.press(Phone.FIRE); // Send
		String s = text(page());
		assertEquals("sent", Screen.top().name);
		LayoutEntry ok = page().focusedItem(); // OK, moved down by <bottom/>
		assertEquals(ok.item.yOffset, ok.top);
		assertTrue(s, s.indexOf("Name: Ann Lee Size: S Colour: blue") >= 0);
		// FORM joins name=value pairs with & and URL-encodes the values, a space becoming %20.
		assertEquals("zZ=&colour=blue&extra=milk&size=S&who=Ann%20Lee", TemplatePage.getGlobal("FORM"));
		// A select with no options still posts its name with an empty value.
		FileBrowser.store.setAttribute("none", "<form><a act=\"|POP\">Send</a><select type=\"drop\" name=\"tone\"></select></form>");
		open("|none").getLink(false);
		assertEquals("zZ=&tone=", TemplatePage.getGlobal("FORM"));
	}

	@Test
	public void menuFallbackAndBack() throws Exception {
		// With no page open the menu comes from menu_FM, and back returns to the browser.
		Screen.showMenu();
		assertEquals("menu_FM", Screen.top().name);
		FM.msFM.commandAction(FM.backCommand, null);
		assertTrue(Screen.top() instanceof BrowserAdapter);
		open("|form");
		FM.msFM.commandAction(FM.menuCommand, null);
		assertTrue(text(page()).startsWith("Form menu"));
		FM.msFM.commandAction(FM.backCommand, null);
		assertEquals("form", Screen.top().name);
		open("|markup");
		Screen.showMenu();
		assertEquals("menu_markup", Screen.top().name);
		assertTrue(text(page()).startsWith("Menu Back"));
		Screen.pop(1);
		String menu = FileBrowser.store.getAttribute("menu_");
		// Without the store's menu_ attribute the menu text starts with Menu Browser; the
		// attribute is put back before the assert so later tests keep it.
		FileBrowser.store.values.remove("menu_");
		Screen.showMenu();
		FileBrowser.store.setAttribute("menu_", menu);
		assertTrue(text(page()).startsWith("Menu Browser"));
	}
}
