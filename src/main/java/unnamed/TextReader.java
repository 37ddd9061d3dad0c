package unnamed;

public abstract class TextReader {
	public char current;

	public abstract int pos();      

	public abstract int stepBack();   

	public abstract boolean atEnd();

	public final boolean atTagOrEnd() {
		return atEnd() || '<' == peek();
	}

	public abstract char peek();

	public abstract char read();

	// Move to the next char
	public final char advance() {
		if (atEnd())
			current = (char) -1;
		else
			current = read();
		return current;
	}

	// Skip chars while their control-char status equals the argument.
	public final void skipWhile(boolean control) {  
		while (!atTagOrEnd() && control == UiUtil.isControlChar(peek()))
			advance();
	}

	// Set result to the forward-scan from the current position to the
	// first tag or the end of file. If setWebChar, spaces are inserted

	public final String readText(boolean setWebChar) {
		StringBuffer gg = new StringBuffer (150);
		boolean e = setWebChar;  
		while (!atTagOrEnd()) {
			// Zeroed so that after skipWhile(true) a nonzero current shows control characters were
			// consumed.
			current = (char) 0;
			skipWhile(true);      
			int begin = pos();  
			// A single space replaces each skipped run, except before the first word unless
			// setWebChar is set.
			if (e && current != 0)
				gg.append(' ');     
			e = true; 
			skipWhile(false);
			if (pos() > begin)
				gg.append( substring(begin,pos()) );
		}
		if (gg.length() == 0)
			return (null);
		return gg.toString();
	}

	public abstract String substring(int begin, int last);    

	/**
	 * Returns the text before the closing "</cp>", or null if the input ends first. A '<' that
	 * breaks the match restarts matching there.
	 */
	public final String readUntilClose() {
		int begin = pos();
		int end = begin;
		int nn = 0;
		while (true) {
			if (nn==0) {
				while (!atEnd() && (end=pos())>=0
						&&  advance() != '<') {    
				}
			}
			if (atEnd()) return null;   
			nn = 0;
			if (advance() == '/') { 
				if (advance()=='c' && advance()=='p' && advance()=='>') {
					return substring(begin,end);   
				}
			}
			nn= current == '<'? 1 : 0;
			if (nn==1) end = pos()-1;
		}
	}

	// At error, get a string, can be put to the error output

	public String context () {
		// Takes 11 characters on either side of the position.
		return substring(pos() - 11, pos() + 11); 
	}
	
}
