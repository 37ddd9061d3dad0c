package unnamed;

import survol.FM.FM;

public class UiUtil
{
	/**
	 * RGB triples; setPaletteColor indexes them, so an index outside 0 to 8 throws.
	 */
	public static int[][] PALETTE = {
			{0, 0, 0},
			{51, 51, 51},
			{187, 187, 187},
			{247, 247, 247},
			{204, 102, 0},
			{233, 233, 233},
			{102, 102, 102},
			{51, 51, 51},
			{255, 255, 255},
	};

	public static void setColor(Object g, int[] rgb)
	{
		Draw.setColor(g, rgb[0], rgb[1], rgb[2]);
	}

	public static void setPaletteColor(Object g, int i)
	{
		setColor(g, PALETTE[i]);
	}

	public static void setContrastColor(Object g, int i)
	{
		int[] co = PALETTE[i];
		int j = co[0] + co[1] + co[2];
		// A channel sum above 384 picks index 0, otherwise index 3, e.g. {204, 102, 0} sums to 306
		// and gives 3.
		j = (j > 128 * 3) ? 0 : 3;
		setPaletteColor(g, j);
	}

	public static void drawRaisedBorder(Object g, int y0, int y1, int x0, int x1)
	{
		setPaletteColor(g, 4);
		Draw.drawLine(g, x0 + 1, y0, x1 - 1, y0);
		Draw.drawLine(g, x0 + 1, y1, x1 - 1, y1);
		Draw.drawLine(g, x0, y0 + 1, x0, y1 - 1);
		Draw.drawLine(g, x1, y0 + 1, x1, y1 - 1);
		// Views at least 150 pixels wide get a second outline one pixel outside the first.
		if (HtmlPage.viewWidth >= 150) {
			Draw.drawLine(g, x0 + 2, y0 - 1, x1 - 2, y0 - 1);
			Draw.drawLine(g, x0 + 2, y1 + 1, x1 - 2, y1 + 1);
			Draw.drawLine(g, x0 - 1, y0 + 2, x0 - 1, y1 - 1);
			Draw.drawLine(g, x1 + 1, y0 + 2, x1 + 1, y1 - 1);
		}
	}

	/** Print an error message with no parameters. */
	public static void logErrorCode(int num)
	{
		logError(num, null);
	}

	/** Print an error message with 1 parameter. */
	public static void logError(int num, String msg)
	{
		logMessage(String.valueOf(num), msg);
	}

	private static void logMessage(String desc, String msg)
	{
		FM.print("DE=" + desc + ": " + ((msg == null) ? "?" : msg));
	}

	public static boolean requireTrue(boolean b, int num)
	{
		if (!b) {
			FM.print("FA=" + num);
		}
		return b;
	}

	/** True for space and control characters, except 0x1A and 0x1B. */
	public static boolean isControlChar(char c)
	{
		// Masking off the low bit makes 26 and 27 the only excluded codes up to 32.
		return (c <= 32 && c >= 0 && 26 != (c & 65534));
	}

	private static int digitValue(char c, int radix)
	{
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		// Hex letters in either case count only when the radix is above 10.
		if (radix > 10) {
			if (c >= 'A' && c <= 'F') {
				return c - 'A' + 10;
			}
			if (c >= 'a' && c <= 'f') {
				return c - 'a' + 10;
			}
		}
		return -1;
	}
	
	/** Parse only unsigned decimal digits or hexadecimal digits. */
	private static int parseDigits(String s, int start, int end, int radix)
	{
		int val, mult, digit, i;

		// Digits are read from the right; any invalid digit returns -1, an empty range returns 0,
		// end below 0 means the string's end, and values beyond the int range wrap.
		mult = 1;
		val = 0;
		i = (end < 0) ? s.length() : end;
		while (i > start) {
			i--;
			if ((digit = digitValue(s.charAt(i), radix)) == -1) {
				return digit;
			}
			val = val + mult * digit;
			mult *= radix;
		}
		return val;
	}

	/** Parse an unsigned decimal number or hexadecimal number without any signs. */
	private static int parseNumber(String s, int start, int end)
	{
		// A leading 'x' selects hexadecimal, e.g. "x1F" gives 31 and "x" alone gives 0.
		if (start >= s.length()) {
			return -1;
		}
		if (s.charAt(start) == 'x') {
			start++;
			return parseDigits(s, start, end, 16);
		}
		return parseDigits(s, start, end, 10);
	}

	/** Parse an unsigned as well as signed decimal number or hexadecimal number with
	 * an optional negative sign.  Return Integer.MIN_VALUE on fail. */
	public static int parseSigned(String s, int start, int end)
	{
		boolean neg;
		int val;
		
		// A lone "-" or any invalid digit gives Integer.MIN_VALUE; a wrapped negative value does
		// too.
		if (start >= s.length()) {
			return Integer.MIN_VALUE;
		}

		neg = s.charAt(start) == '-';
		if (neg) {
			start++;
		}
		val = parseNumber(s, start, end);
		if (val < 0) {
			return Integer.MIN_VALUE;
		}
		if (neg) {
			val = 0 - val;
		}
		return val;
	}

	public static int parseInt(String s)
	{
		if (s == null) {
			return Integer.MIN_VALUE;
		}
		return parseSigned(s, 0, s.length());
	}

	public static void toBytes(int i, int[] co)
	{
		int bi;

		for (bi = 2; bi >= 0; bi--) {
			// The low 24 bits fill red, green, blue, e.g. "xFF8000" gives {255, 128, 0} and "-1"
			// gives {255, 255, 255}.
			co[bi] = i & 0xff;
			i = i >> 8;
		}
	}

	public static int[] parseColor(String s)
	{
		if (s == null || s.length() == 0) {
			return null;
		}
		int i = parseInt(s);
		if (i == Integer.MIN_VALUE) {
			return null;
		}
		int[] co = new int[3];
		toBytes(i, co);
		return co;
	}

	/**
	 * Parse the size part of a name in the form <code>name_WxH.ext</code>.
	 * Valid numbers are unsigned decimal or hexadecimal (starting with x).
	 *
	 * @param v   name to be parsed
	 * @param dim array of size 2 receiving width and height
	 * @return true if both numbers are positive, false otherwise
	 */
	public static boolean parseSize(String v, int[] dim)
	{
		int x, dot, underscore;

		// E.g. "icon_16x24.png" gives {16, 24}; the underscore must not be the first character and
		// the 'x' must come before a later dot.
		if (0 < (underscore = v.lastIndexOf('_')) && underscore < (x = v.indexOf("x", underscore)) && x < (dot = v.indexOf(".", x))) {
			if (0 < (dim[0] = parseNumber(v, underscore + 1, x)) && 0 < (dim[1] = parseNumber(v, x + 1, dot))) {
				return true;
			}
		}
		return false;
	}

	/** Return the index of the last '/' in 'filename' after its last 'offset' characters are dropped.
	 *
	 * @param filename fully qualified filename
	 * @param offset number of characters ignored at the end
	 * @return index of the slash, or -1 if not found
	 */
	public static int lastSlashIndex(String filename, int offset)
	{
		int end, idx = -1;

		// An offset of at least the length gives -1, e.g. "/a/b/" with offset 1 searches "/a/b"
		// and gives 2.
		if (filename != null && offset < (end = filename.length())) {
			if (offset > 0) {
				filename = filename.substring(0, end - offset);
			}
			idx = lastIndexOfChar(filename, '/');
		}
		return idx;
	}

	/**
	 * Return the position of a substring within another string, beginning from a specific offset.
	 *
	 * @param full   string to search
	 * @param check  substring
	 * @param offset to start search at
	 * @return index of substring
	 */
	public static int indexOfFrom(String full, String check, int offset)
	{
		int fullLen, checkLen, last, si, match;

		if (full == null || check == null) {
			return -1;
		}
		checkLen = check.length();
		fullLen = full.length();
		last = fullLen - checkLen;

		// An empty check matches at offset whenever offset is within the length.
		for (si = offset; si <= last; si++) {
			// Step through the search string and check for the pattern.
			for (match = 0; match < checkLen; match++) {
				if (full.charAt(si + match) != check.charAt(match)) {
					break;
				}
			}
			if (match == checkLen) {
				// Success: matched everything.
				return si;
			}
		}
		// Nothing matched.
		return -1;
	}

	/**
	 * @param full  string to search in
	 * @param check string to search for
	 * @return index of final substring
	 */
	public static int lastIndexOfString(String full, String check)
	{
		int si, last, offset = 0;

		if (full == null || check == null) {
			return -1;
		}
		si = -1;
		// Searching resumes one character after each match, so overlapping matches count.
		while (0 <= (last = indexOfFrom(full, check, offset))) {
			offset = last + 1; // Continue searching
			si = last;
		}
		return si;
	}

	/** Return the position of a character in a String, searching backwards from the end of a String.
	 *
	 * @param full  to search
	 * @param check to search for
	 * @return index of character
	 */
	public static int lastIndexOfChar(String full, char check)
	{
		int i;

		if (full == null) {
			return -1;
		}
		for (i = full.length(); --i >= 0;) {
			if (full.charAt(i) == check) {
				break;
			}
		}
		return i;
	}

	/**
	 * @return a string with all occurrences of 'want' replaced by 'with', in 'full'.
	 * @param full the main string
	 * @param want the replacement target
	 * @param with the replacement string
	 * @param firstOnly true to stop on the first matched subject
	 */
	public static String replaceAll(String full, String want, String with, boolean firstOnly)
	{
		int mch, il, ic;

		il = want.length();
		ic = 0;
		if (0 > (mch = full.indexOf(want))) {
			return full;
		}
		StringBuffer sb = new StringBuffer(full.length() + 40);
		do {
			sb.append(full.substring(ic, mch)).append(with);
			ic = mch + il;
		} while ((!firstOnly) && (-1 < (mch = full.indexOf(want, ic))));
		sb.append(full.substring(ic));

		return sb.toString();
	}

	/** Return a string containing a maximum number of characters. */
	public static String truncate(String s, int max)
	{
		if (s == null) {
			return "";
		}

		// Truncate string to max characters.
		//
		if (s.length() <= max) {
			return s;
		}
		return s.substring(0, max);
	}

	private static char hexDigit(int n)
	{
		return "0123456789ABCDEF".charAt(n & 0x0f);
	}

	public static String escapeChar(char c, char esc)
	{
		char[] chars;
		
		// Characters of 256 and above get four hex digits, others two, e.g. ' ' with '%' gives
		// "%20".
		if (c >= 256) {
			chars = new char[5];
		} else {
			chars = new char[3];
		}

		chars[0] = esc;
		int slot = 1;
		if (c >= 256) {
			// UTF-16 char
			chars[slot++] = hexDigit(c >> 12);
			chars[slot++] = hexDigit(c >> 8);
		}
		chars[slot++] = hexDigit(c >> 4);
		chars[slot++] = hexDigit(c);

		return new String(chars);
	}

	private static String percentEncode(int c)
	{
		return escapeChar((char) c, '%');
	}

	/** Percent-encode a string as UTF-8, keeping safe ASCII characters as they are.
	 *
	 * @param s non-encoded String
	 * @return encoded String
	 * */
	public static String urlEncode(String s)
	{
		// Characters outside printable ASCII or listed here are written as UTF-8 bytes, e.g. 0xE9
		// gives "%C3%A9".
		final String notAllowed = "%&'*+,./<=>?#:;";
		char c;

		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if (c > 0x20 && c <= 0x7e && notAllowed.indexOf(c) < 0) {
				// Safe ASCII character.
				b.append(c);
			} else {
				// Insert character percent-encoded in UTF-8.
				if (c < 0x80) {
					b.append(percentEncode(c));
				} else {
					if (c < 0x800) {
						b.append(percentEncode(0xc0 + (c / 0x40)));
						b.append(percentEncode(0x80 + (c & 0x3f)));
					} else {
						b.append(percentEncode(0xe0 + (c / 0x1000)));
						b.append(percentEncode(0x80 + ((c / 0x40) & 0x3f)));
						b.append(percentEncode(0x80 + (c & 0x3f)));
					}
				}
			}
		}
		return b.toString();
	}
	
	/**
	 * Find the last index of a string in an array.
	 *
	 * @param el array of strings
	 * @param elem element to search for
	 * @return index of element
	 */
	public static int indexOfEntry(String[] el, String elem)
	{
		int i = el.length;
		// Searching from the end returns the last match, or -1; a null entry throws.
		while (--i >= 0 && !el[i].equals(elem)) {
		}
		return i;
	}

	/** Find the complete path from a relative path.
	 *
	 * @param dir directory part of absolute path
	 * @param p   relative path
	 * @return full path of relative path
	 */
	public static String resolveRelative(String dir, String p)
	{
		final String COMMON = "../"; // Move to parent
		int j;

		// Substitute relative path to absolute path.
		//
		while (0 == indexOfFrom(p, COMMON, 0) && -1 < (j = lastSlashIndex(dir, 1))) {
			// Move up a rung on the ladder.
			p = p.substring(3, p.length());
			// Each leading "../" drops one directory, ignoring dir's trailing slash, e.g. "/a/b/"
			// with "../c" gives "/a/c"; any "../" left once dir has no parent stays in the path.
			dir = dir.substring(0, j + 1);
		}
		return new StringBuffer().append(dir).append(p).toString();
	}

	public static String stripSuffix(String id)
	{
		if (id == null) {
			return null;
		}
		// The marker is kept and only what follows it is cut; a marker at index 0 leaves the id
		// unchanged.
		int i = id.indexOf("zZ=");

		// Without the suffix the ID is returned as it is.
		//
		if (1 > i) {
			return id;
		}

		// Cut off what follows the suffix marker.
		//
		return id.substring(0, i + 3);
	}

	public static int absValue(int n)
	{
		// Integer.MIN_VALUE stays negative because its negation overflows.
		return (n >= 0) ? n : (0 - n);
	}
}
