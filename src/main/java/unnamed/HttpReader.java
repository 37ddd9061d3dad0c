/*
 * Opens an HTTP connection in the constructor, POSTs a form-encoded body when one is given, checks
 * the response code and opens the input stream. fill() then copies response bytes into the
 * inherited buffer, bounded by Content-Length when the server sends one. Status follows
 * StreamReader: 0 while reading, 1 done, negative failed. The overridden setStatus closes the
 * stream and connection as soon as status leaves 0, so failures in both the constructor and fill
 * release them. Slot 8 of busyCounters counts open readers and slot 9 counts held connections.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import survol.FM.FM;

/** HTTP reader. Posts the body if there is one and streams the response into the buffer. */
public class HttpReader extends StreamReader {
    /**
     * Set to null once setStatus closes it, so slot 9 of busyCounters drops once per connection
     * actually held.
     */
    public HttpConnection http;
    /**
     * Bytes still owed by Content-Length, or -1 when unknown; -1 makes fill read byte by byte into
     * the free buffer space.
     */
    public int remaining = -1;
    /**
     * Starting from 0, a constructor raises it to 1 before Connector.open and again when open
     * returns, so it holds 1 only while that first open is outstanding; during that time new
     * readers skip connecting.
     */
    public static int throttleCount;
    public static boolean isThrottled() { return 1 == throttleCount; }

    /** Open the connection, send any post body and open the response stream. */
    public HttpReader(String url, String postBody) {
        this.url = url; this.postBody = postBody;
        Screen.busyCounters[8]++;
        status = -1;
        if (isThrottled()) FM.print("IDH throtl");
        else try {
            throttleCount++; 
            http = (HttpConnection) Connector.open(this.url);
            // Only the first open that returns reaches 2; later ones give 4, 6 and so on.
            if (2 == ++throttleCount) {
                FM.print("IDH UNthrotl");
                Screen.engine.resetToStart();
            }
            if (http==null) UiUtil.logError(1609,this.url);
            else {
                Screen.busyCounters[9]++;
                if (this.postBody!=null) {
                    http.setRequestMethod("POST");
                    http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");                    
                    byte[] postBytes = this.postBody.getBytes();
                    http.setRequestProperty("Content-Length", String.valueOf(postBytes.length) );
                    OutputStream out = ((OutputConnection)http).openOutputStream();
                    out.write(postBytes);
                    out.close();
                }
                int code = http.getResponseCode();
                // Integer division keeps only the class: 404 gives 4 and fails with -2, while 500
                // and above fail with -1, the value isFailed reports.
                if (code/100 != 2) {
                    UiUtil.logError(1606, code+" on "+this.url);
                    super.fail(code>=500? -1 : -2, "status "+code);
                }
                else {
                    this.setMessage("openIS() hang");                                //left set if the call hangs
                    stream = ((InputConnection)http).openInputStream();
                    this.setMessage(null);                                          //got it
                    if (stream==null) {
                        UiUtil.logError(1610,this.url);
                        try { FM.print("..code="+http.getResponseCode()); }  catch (Throwable x) {}
                        super.fail(-1,"openIS() null");
                    } 
                    else {
                        remaining = (int) ((ContentConnection)http).getLength();        //-1 means unknown
                        // Status 0 marks the reader pending, so the setStatus call at the end
                        // leaves the connection open.
                        status = 0;
                        // A declared length beyond the buffer is clamped so fill cannot overrun
                        // it; .png URLs fail with -2 instead.
                        if (remaining>buffer.length) {
                            UiUtil.logErrorCode(1511);
                            remaining = buffer.length;
                            if (0<this.url.indexOf(".png")) super.fail(-2, "file size");
                        }
                    }
                }
            }
        }
        catch (IOException x) {
            // Count 1 here means the first open itself threw, so resetting to 0 lets later readers
            // try again.
            if (isThrottled()) throttleCount = 0;
            UiUtil.logError(1603, this.url+x);
            super.setMessage(x.toString());
        }
        catch (Throwable ex) {
            if (ex instanceof SecurityException) Screen.showError("Internet access denied. Please configure this app to allow net access.");
            Screen.reportError(ex, 1607);
            super.setMessage(ex.toString());
        }
        setStatus(status);
    }
    
    public final int setStatus(int val) {
        status = val;
        // Any nonzero status, done or failed, releases the stream and connection.
        if (this.status!=0)  try {
            if (stream!=null)  {
                stream.close();  stream = null;
            }
            if (http!=null)  {
                http.close();  http = null;
                Screen.busyCounters[9]--;
            }
        } catch (IOException ex) {}
        return status;
    }
    
    /** We might close it while waiting for reply. */
    public final void close() {  
        // Forcing -1 while still reading closes the connection before the base close decrements
        // slot 8, taken in the constructor.
        if (status==0) setStatus(-1);
        super.close();
    }

    /** HTTP connection stream fill. Reads into the buffer, bounded by Content-Length when known,
     * and returns the status. */
    public final int fill() {
        int supply = remaining;
        if (supply == 0) {
            return setStatus(1);                                //done
        }
        // Unknown length takes all free space; a full buffer returns with the status unchanged.
        if (supply<0) supply = super.available();
        if (supply<=0) return setStatus(status);
        
        int count = 0;
        try {
            // One pass copies until end of stream or the free space runs out, logging 1511 at the
            // cap, then marks the reader done.
            if (this.remaining<0) {
                //read each byte but cap, don't crowd buffer
                int limit = supply,  b;
                while (count<limit && -1<(b = stream.read())) 
                    buffer[length+count++] = (byte) b;
                if (count==limit) 
                    UiUtil.logErrorCode(1511);
                status = 1;                         //no info about total
            } else {
                // Never asks for more than is still owed: 100 remaining with 4096 free reads at
                // most 100.
                if (supply>this.remaining) supply = this.remaining;
                count = stream.read(buffer, length, supply);        //-1 on EOF
            }
        }
        catch (Throwable ex) {
            Screen.reportError(ex, 1608);
            count = -1;
        }
        if (count<=0) return setStatus(length>0? 1 : -1);          //in case no signal for end of data
        
        length += count;
        // With a known length this reaches 0 exactly on the last byte; with an unknown one it only
        // grows more negative.
        if (0 == (this.remaining -= count)) status = 1;
        return setStatus(status);
    }
}
