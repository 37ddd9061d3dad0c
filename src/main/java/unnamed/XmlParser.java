/*
 * Reads markup from a TextReader one item per parseNext call, filling either unescaped text or
 * tagName with tagType (1 open, -1 close, 0 self-closing) and attrs. The attribute getters read
 * the last tag read. current holds the last character taken with advance, and char 0xFFFF marks
 * end of input. Processing instructions, comments and declarations are skipped. Malformed tags are
 * logged through UiUtil.logError with codes 1408 to 1412.
 */
package unnamed;

import java.util.Hashtable;

public class XmlParser {
    public TextReader reader;
    public String text;
    public String tagName;
    public int tagType;
    public Hashtable attrs;
    public boolean trailingSpace = false;
    public char current;
    /**
     * In unescape, entry i is replaced by the i-th character of the replacement string.
     */
    public static final String[] ENTITIES =
            {"&amp;", "&quot;", "&gt;", "&lt;", "\u001a", "\u001b"};
    /**
     * Attribute values that isAttrTrue treats as false.
     */
    public static final String[] FALSE_VALUES = {"", "0", "false"};

    public XmlParser(final TextReader r) {
        reader = r;
    }

    public static final boolean isTagStart(final char ch) {
        return ch == '<';
    }

    private final boolean isTagClose() {
        return current == '>';
    }

    private final char advance() {
        return current = reader.advance();
    }

    public final String readQuotedValue() {
        // Reads to the closing quote or end of input and returns the text without the closing
        // quote, with every '\r' and '\n' removed. A backslash keeps the next character, such as a
        // quote, from ending the value, and both characters stay in the text.
        final int start = reader.pos();
        do {
            advance();
            if ((current == '\\')) {
                advance();
            }
        } while (((current != '"') && (current != '\uffff')));
        return UiUtil.replaceAll(
                UiUtil.replaceAll(reader.substring(start, reader.pos() - 1),
                        "\n", "", false),"\r", "", false);
    }

    public final boolean isAlnum() {
        return ((current >= '0') && (current <= '9') || (current >= 'A') &&
                (current <= 'Z') || (current >= 'a') && (current <= 'z'));
    }

    public final boolean isNameChar() {
        return isAlnum() || ( -1 < "_-+.$".indexOf(current));
    }

    public final boolean error(final int code) {
        UiUtil.logError(code, reader.context());
        return true;
    }

    public final String readName() {
        // The name starts at the character already in current. parseNext's next advance must read
        // the character that ended the name, e.g. the '=' after an attribute name.
        final int start = reader.pos() - 1;
        int pos = start;
        do {
            advance();
            ++pos;
        } while ((isNameChar()));
        return reader.substring(start, reader.stepBack());
    }

    public static String unescape(String input) {
        // Entries are replaced from last to first, so "&amp;" is decoded last and "&amp;lt;"
        // becomes "&lt;", not "<".
        for (int i = ENTITIES.length;
             ((--i >= 0));) {
            input = UiUtil.replaceAll(input, ENTITIES[i],
                    "&\"><><".substring(i, i + 1), false);
        }
        int searchFrom = 0;
        int sliceStart = 0;
        int entityStart;
        // Input without "&#" is returned after named-entity decoding.
        if (0 > (entityStart = input.indexOf("&#"))) {
            return input;
        }
        final StringBuffer out = new StringBuffer(input.length());
        int code;
        // numeric character references "&#n;"
        while (((0 <= (entityStart = input.indexOf("&#", searchFrom))) && (0 <
                (searchFrom = input.indexOf(";", entityStart)))
                && (0 <= (code = UiUtil.parseSigned(input, entityStart + 2,
                    searchFrom))))) {
            // For example, "a&#66;c" gives "aBc". The loop stops at the first "&#" with no later
            // ';' or with a negative parse, and the rest is copied unchanged.
            out.append(input.substring(sliceStart, entityStart))
                    .append((char) code);
            ++searchFrom;
            sliceStart = searchFrom;
        }
        out.append(input.substring(sliceStart));
        return out.toString();
    }

    public final boolean parseNext() {
        // Returns true after a tag, at end of input, or after a logged error, and false after text
        // or a skipped construct. Callers check tagName and text, which are cleared here, to tell
        // which.
        text = null;
        tagName = null;
        if (reader.atEnd()) {
            return true;
        }
        if ((!( isTagStart(reader.peek())))) {
            text = reader.readText(trailingSpace);
            final int sl = ((text != null) ? text.length() : 0);
            // trailingSpace is true when the text was missing, empty, or did not end in a space,
            // and it is passed to the next readText.
            trailingSpace = 0 == sl || ' ' != text.charAt(sl - 1);
            if ((text != null)) {
                text = unescape(text);
                return false;
            }
            // readText gave no text, so the result is true only if current holds the end marker.
            return this.current == '\uffff';
        }
        // The first advance consumes '<', and the second reads the character after it.
        advance();
        tagType = 1;
        attrs = null;
        if (advance() == '\uffff') {
            return true;
        }
        if (((this.current == '?') || (this.current == '!'))) {
            if (this.current == '!') {
                advance();
            }
            // a '?' or '-' opener only ends at '>' right after the same char
            char previous = 0;
            char opener = this.current;
            if (opener != '?' && opener != '-') {
                opener = 0;
            }
            // For example, "<!-- a > b -->" ends at the last '>' because previous is then '-', and
            // "<?x?>" ends at the '>' after '?'. "<!DOCTYPE x>" has its opener cleared and ends at
            // the first '>'.
            while ((advance() != '\uffff')
                    && (!isTagClose() || (opener != 0) && (opener != previous))) {
                previous = this.current;
            }
            if (this.current == '\uffff') {
                return true;
            }
            return false;
        }
        if (((this.current == '/'))) {
            tagType = -1;
            advance();
        }
        if (!(isNameChar())) {
            return error(1409);
        }
        tagName = readName();
        while (true) {
            // Each pass reads one attribute, a '/' for a self-closing tag, or the final '>'.
            reader.skipWhile(true);
            if (advance() == '\uffff') {
                return error(1408);
            }
            if (this.current == '/') {
                // Only an opening tag may end with "/>"; "</a/>" logs 1410.
                if (tagType != 1) {
                    return error(1410);
                }
                tagType = 0;
                advance();
            }
            if (isTagClose()) {
                return true;
            }
            if (!(isNameChar())) {
                return error(1409);
            }
            final String name1 = readName();
            // An attribute must be written as name="value", with no space around '=' and only
            // double quotes. A repeated name overwrites the earlier value in attrs.
            if (advance() != '=') {
                return error(1411);
            }
            if (advance() != '"') {
                return error(1412);
            }
            if (attrs == null) {
                attrs = new Hashtable();
            }
            attrs.put(name1, unescape(readQuotedValue()));
        }
    }

    public final int tagIndex(final String[] names) {
        return UiUtil.indexOfEntry(names, tagName);
    }

    public final String getAttr(final String attr) {
        if ((attrs == null)) {
            return null;
        }
        return (String) attrs.get(attr);
    }

    public final String getAttrOrEmpty(final String attr) {
        final String v = getAttr(attr);
        if ((v != null)) {
            return v;
        }
        return "";
    }

    public final int getIntAttr(final String attr) {
        return UiUtil.parseInt(getAttr(attr));
    }

    public final boolean isAttrTrue(final String attr) {
        // A missing attribute reads as "" and so is false; any other value, such as "no", is true
        // unless it is "0" or "false".
        return 0 > UiUtil.indexOfEntry(FALSE_VALUES, (getAttrOrEmpty(attr)));
    }
}
