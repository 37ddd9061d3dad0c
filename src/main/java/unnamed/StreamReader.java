package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import survol.FM.FM;

/** Buffered stream reader with UTF-8 decoding; base for the HTTP and resource readers. One pass read only.
 */
public class StreamReader extends TextReader {
    /** Downloaded page. Large enough to avoid splitting XML tags and allow whitespace at end. */    
    public byte[] buffer = new byte[12288];
    /** 1 done, 0 running, negative fail. */
    public int status = -2;
    /** Java I/O object. Null means failed. */
    public InputStream stream;
    /** Source URL, data to post and latest message. */
    public String url, postBody, message;
    /** Number of bytes loaded. When equal to {@link #buffer}.length we have a problem. */
    public int length;
    /** Index of the next byte to parse, and where the latest read started. */
    public int position, mark;
    /** Latest decoded raw byte. */
    public byte lastByte;
    /**
     * The parser keeps at least this many bytes ahead before it refills.
     */
    private static final int SIZE = 1024;
        
    /** True unless the read failed. */
    public final boolean isSuccessful() { return status >= 0; }
    /** True while data is still arriving. */
    public final boolean isPending() { return status == 0; }
    /**
     * Only -1 counts as failed, which LoadTask reports as busy and ImageSprite retries. A -2
     * failure is not retried.
     */
    public final boolean isFailed() { return status == -1; }

    public final String getMessage() { return message==null? "" : message; }

    //error handling - record and set
    public final void setMessage(String s) { message = UiUtil.truncate(s, 25); }
    /**
     * Overridden so that a finished HttpReader releases its connection.
     */
    public int setStatus(int newStatus) { return status = newStatus; }
    public final void fail(int newStatus, String error) {
        setStatus(newStatus);
        message = error;
    }

    /** Close the InputStream and release the counter. */
    public void close() {
        if (null!=stream) try { stream.close(); } catch (IOException x) {}
        // Balances the busyCounters[8] increment made in the subclass constructors.
        Screen.busyCounters[8]--;
    }

    /** Decode the buffer with the given encoding, or the default one if null.
     * @return null if the encoding is unsupported. */
    public final String decode(String encoding) {
        try {
            // A null encoding uses the platform default.
            if (encoding==null) return new String(buffer,0,length);
            return new String(buffer,0,length,encoding);
        } catch (UnsupportedEncodingException x) {
            return null;
        }
    }

    /** Read more data into the {@link #buffer}. Returns the status. */
    public int fill() { message = "1517"; return -2; }

    //Parsing methods.

    /** Read more if running; true once enough data is buffered or the stream is done. */
    public final boolean hasData() {
        if (status == 0) fill();
        // True when the load is done or failed, or when at least SIZE unread bytes are buffered.
        return status != 0  || length - position >= SIZE;
    }

    /** Free space left in the buffer. */
    public final int available() { return buffer.length - length; }

    public final int pos() { return position; }
    
    public final int stepBack() { return position = mark; }

    public final boolean atEnd() {
        // Refills only when fewer than SIZE bytes are left to parse.
        if (status == 0 && length - position < SIZE) fill();
        return position >= length;
    }
    
    /** Advance 1 byte and return it. Safe even at the end. */
    private final byte readByte() {
        if (atEnd())  {  lastByte = -1;  return -1;  }
        lastByte = buffer[position++];  return lastByte;
    }

    private final char appendContinuation(int ucs) {
        // Appends the low 6 bits of the next byte. Example: C3 A9 gives (3<<6)|0x29 = 0xE9.
        return (char) (ucs<<6 | (readByte() & 63));
    }

    public final char peek() { 
        // Restores position only; mark and lastByte keep the peeked read.
        int pos = position; 
        char c = read();
        position = pos;  return c; 
    }
    
    /** Parse and return next character & increment position. */
    public final char read()  {
        mark = position;
        // 65535 marks the end of data.
        if (atEnd())  return 65535;

        char b = (char)(0xFF & readByte());
        // Bytes 128 to 191 that appear out of place are returned unchanged.
        if (b < 192) return b;                                     //1 byte
        if (b < 224) return appendContinuation(b & 0x1F);          //2 bytes
        // Bytes from 224 up are decoded as three-byte sequences. Example: E2 82 AC gives 0x20AC.
        return appendContinuation(appendContinuation(b &  0xF));   //3byteUCS
    }

    /** Return a string built from the specified range of bytes; the position is restored. */
    public final String substring(int start, int end) {
        // The range is clamped to the buffered bytes.
        if (start<0) start = 0;
        if (end>length) end = length;
        StringBuffer result = new StringBuffer(end-start);
        int oldPos = position;
        position = start;
        while (position<end) result.append(super.advance());
        position = oldPos;
        return result.toString();
    }
    
    /** Return position message for the parse error screen. */
    public final String context() {
        return super.context() +"("+ UiUtil.truncate(url.substring(7), 40);
    }

    //Factory methods.

    /** Create a reader for the URL and start filling it. */
    public static StreamReader open(String url, int flags) {
         StreamReader reader = createReader(url,flags);
         // Null and failed readers are returned without filling.
         if (reader==null || reader.status!=0) return reader;
         reader.fill();
         return reader;
    }
    
    /** Resolve URL aliases, split any postData parameters, return a Reader with data ready to parse. */
    private static StreamReader createReader(String url, final int flags) {
        int colon = url.indexOf(":"),  qi = url.indexOf("?");
        // Needs a colon followed by at least 4 characters, otherwise a base reader with status -2
        // is returned.
        if (colon<0 || colon>url.length()-5) {
            UiUtil.logError(1501,url);
            return new StreamReader();
        }
        // Strips "fake:" and one following slash.
        if (url.startsWith("fake:"))
            return new ResourceReader(url.substring(url.charAt(5)=='/'? 6 : 5));
        
        //append the store's lid..uid attributes
        String sep = "&";
        if (qi<0) { qi = url.length();  sep = "?"; }
        
        Element fe = FileBrowser.store;
        // Appends each store attribute from "lid" to "uid" that is present. Example: "p:abcd" with
        // lid 3 gives "p:abcd?lid=3".
        for (char t = 'l';  t<='u';  t++) {
            String id = fe.getAttribute(t+"id");
            if (id!=null) { url += sep+t+"id="+id;  sep="&"; }
        }
        String postData = null;
        // A leading '!' means a POST. The text after '?' plus a newline becomes the body, and the
        // URL keeps the part before '?'. Example: "!p:abcd?x=1" posts "x=1\n" to "p:abcd". qi was
        // found before the ids were added, so the ids go into the body.
        if (url.charAt(0)=='!') {
            String stripped = url.substring(1);
            colon--;  postData = stripped.substring(Math.min(qi, stripped.length()))+"\n";
            qi--;  url = stripped.substring(0,qi);
        }
        if (SettingsLoader.logLoads) {
            if (postData!=null) FM.print(url+" +"+postData.length());
            else FM.print(url);
        }
        // null means the URL isn't available yet. "" gives a base reader with status -2.
        if (null==(url = resolveUrl(url,flags))) return null;
        return url.length()==0?  new StreamReader()
            : new HttpReader(url,postData);
    }

    /** Resolve the URL's protocol alias through the store's properties.
     * @return "" for no URL, null when not available yet */
    public static String resolveUrl(String url, int flags)  {
        int colon = url.indexOf(":");
        if (colon<1) 
            return "";
        String protocol = url.substring(0,colon);
        Element store = FileBrowser.store; 
        String fileRoot = store.getProperty(protocol);
        if (fileRoot==null) {
            UiUtil.logError(1502,url);
            // An unknown protocol is given up ("") once the store's loader state is above 1. Until
            // then it returns null so the load is tried later.
            if (DocNode.stateOf(store.loader)>1) return "";
            return null;
        }
        // Returns null when there isn't enough memory for these flags.
        if (!Screen.hasMemory(flags)) return null;
        // Example: protocol root "R/" and "p:a.xml" give "R/a.xml" before fixUrl.
        return FM.fixUrl(fileRoot + url.substring(colon+1));
    }
}
