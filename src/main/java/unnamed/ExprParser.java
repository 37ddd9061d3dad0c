package unnamed;

public class ExprParser
{
	/**
	 * This instance is built while head is still null, so it links to itself and becomes the
	 * list's sentinel; every later instance pushes itself right after it.
	 */
	public static ExprParser head = new ExprParser();
	public ExprParser prev, next;

	// Open nesting levels counted on this node.
	//
	public int count;

	// The first instance becomes the list head and links to itself.
	public ExprParser()
	{
		if (head == null) {
			prev = this;
			next = this;
		} else {
			push();
		}
	}

	/**
	 * Inserts this node directly after head, so the newest node is always the front at head.next.
	 */
	public final void push()
	{
		next = head.next;
		head.next = this;
		prev = head;
		next.prev = this;
	}

	public static ExprParser popFront()
	{
		// On an empty list head.next is head itself, so this logs 2152 and returns the sentinel
		// still linked.
		final ExprParser c = head.next;
		head.next = c.next;
		c.next.prev = head;
		if (c == head) {
			UiUtil.logErrorCode(2152);
		} else {
			c.prev = null;
			c.next = null;
		}
		return c;
	}

	public static void bumpFront()
	{
		// Opens a nesting level on the front node.
		//
		head.next.count++;
	}

	/**
	 * Closes the first open level, searching from the front; head's own count is tested before the
	 * wrap-around check, and finding no open level logs 2154 and skips the reduction.
	 */
	public static void resolveFront()
	{
		ExprParser c = head;

		for (;;) {
			c = c.next;
			if (c.count > 0) {
				c.count--;
				break;
			}
			if (c == head) {
				UiUtil.logErrorCode(2154);
				return;
			}
		}
		// Reduce the expression as far as possible.
		while (canReduce()) {
		}
	}

	/**
	 * Counts nodes backwards from head; the result is capped at 21, and -1 means a null link was
	 * met.
	 */
	public static int size()
	{
		int i = 0;
		ExprParser p = head;
		for (;;) {
			p = p.prev;
			if (p == head) {
				break;
			}
			if (p == null) {
				return -1;
			}

			// Counting stops after a limit.
			if (i > 20) {
				break;
			}
			i++;
		}
		return i;
	}

	public ExprParser evaluateNode()
	{
		return null;
	}

	/**
	 * True only when the front node is a SimpleScreen and the node after it yields a non-null
	 * evaluateNode; the base evaluateNode always returns null.
	 */
	public static boolean canReduce()
	{
		final ExprParser p0, p1;

		p0 = head.next;
		if (!(p0 instanceof SimpleScreen)) {
			return false;
		}
		p1 = p0.next;
		if (p1 == head) {
			return false;
		}
		return (p1.evaluateNode() != null);
	}

	public boolean equals(Object o)
	{
		UiUtil.requireTrue(false, 2155);
		return false;
	}

	public String evalString()
	{
		UiUtil.requireTrue(false, 2156);
		return "";
	}

	public int evalInt()
	{
		UiUtil.requireTrue(false, 2157);
		return 0;
	}

	public boolean evalBool()
	{
		UiUtil.requireTrue(false, 2158);
		return false;
	}

	// Return the assembled object expression.
	private static ExprParser parseExpr(String v)
	{
		boolean on_track = true;

		char c, c1;
		ExprParser pn;
		int i, i0, l, j0;

		i = 0;
		l = v.length();
		while (i < l) {
			pn = null;
			c = v.charAt(i++);
			if (c == ' ') {
				continue;
			} else if (c == ')') {
				resolveFront();
			} else if (c == '(') {
				bumpFront();
			} else if (c == '`') {
				// Free text expression is delimited by the back-tick and terminated by the next.
				i0 = i;
				// A back-tick as the last character logs 2167 and creates no node.
				if (i >= l) {
					UiUtil.logError(2167, v);
				} else {
					while (i < l) {
						if ('`' == v.charAt(i++)) {
							break;
						}
					}
					// Drops the closing back-tick if one was found; otherwise the text runs to the
					// end, e.g. "`ab`" gives "ab" and "`ab" gives "ab".
					pn = new EditableText(v.substring(i0, '`' == v.charAt(i - 1) ? i - 1 : i));
				}
			} else if ((j0 = UiUtil.lastIndexOfChar("0123456789=!<>+-*/&|%", c)) >= 0) {
				// Indexes 0 to 9 in the table are the digits, so j0 is the digit's value; higher
				// indexes are operators.
				if (j0 < 10) {
					pn = new NumberToken(j0);
					while (i < l) {
						if ((c = v.charAt(i)) < '0' || c > '9') {
							break;
						}
						((NumberToken) pn).appendDigit(c);
						i++;
					}
				} else {
					// A doubled operator, or one followed by '=', is stored as the operator plus 100.
					//
					if (i < l && (((c1 = v.charAt(i)) == c) || c1 == '=')) {
						i++;
						// For example "==" becomes 161 and "<=" becomes 160; "!=" and "!!" give
						// the same code.
						c += 100;
					}
					pn = new OpExpression(c);
				}
			} else {
				// Only the first unknown character is logged, together with the rest of the input.
				if (on_track) {
					on_track = false;
					UiUtil.logError(2160, v.substring(i - 1));
				}
			}
			// Reduce the nodes after each operator or operand.
			//
			while (canReduce()) {
			}
		}
		// Leftover nodes are popped from the front until one remains; if none was parsed, popFront
		// logs 2152 and returns the sentinel.
		if (size() != 1) {
			if (on_track) {
				UiUtil.logErrorCode(2162);
			}
			while (size() > 1) {
				popFront();
			}
		}
		return popFront();
	}

	public static String evalStringExpr(String v)
	{
		return parseExpr(v).evalString();
	}

	public static int evalIntExpr(String v)
	{
		return parseExpr(v).evalInt();
	}

	public static boolean evalBoolExpr(String v)
	{
		return parseExpr(v).evalBool();
	}
}
