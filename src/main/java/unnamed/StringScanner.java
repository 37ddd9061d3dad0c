/*
 * Reads a held string one character at a time, moving a cursor and saving each character read in
 * the inherited current field; peek and read need pos below length, which atEnd checks.
 */
package unnamed;

public final class StringScanner extends TextReader
{
	public String source;
	public int length;
	public int pos;

	public StringScanner(String s) {source = s; length = source.length();}

	public final int pos() {return pos;}
	public final int stepBack() {return --pos;}
	public final boolean atEnd() {return pos >= length;}
	public final char peek() {return source.charAt(pos);}
	public final char read() {current = peek(); pos++; return current;}
	public final String substring(int start, int end)
	{
		// Only the ends are clamped to the string, so a start beyond the end still makes substring
		// throw.
		if (start < 0) {start = 0;}
		if (end > length) {end = length;}
		return source.substring(start, end);
	}
}
