package unnamed;

import java.io.IOException;

import survol.FM.FM;

/** Open and wholly read a resource file (no parameters, ftp or download URLs).
 * Has a Java stream but no real HTTP network connection; to access that use HttpReader.
 */
public class ResourceReader extends StreamReader {

    /** open and buffer. Trims query string from url. */
    public ResourceReader(String string) {
        // Resources take no parameters, so the query string is dropped.
        int q = string.indexOf("?");
        if (-1<q) string = string.substring(0,q);
        url = string;
        Screen.busyCounters[8]++;
        // A platform name starting with 'a' uses the path as given. Others prefix "/" so the name
        // resolves from the classpath root rather than this class's package.
        stream = FM.msPlatform.charAt(0)=='a'?
                    getClass().getResourceAsStream(url)
                :   getClass().getResourceAsStream("/"+url);

        if (SettingsLoader.logLoads) FM.print("JAR:"+url);
        if (stream==null) {
            UiUtil.logError(1510,url);
            super.fail(-1,"no stream");
        }
        else status = 0;
    }

    /** Read until available() fails.  Return 1 */
    public final int fill() {
        int msg = -1;
        try {
            do {
                // Reads into the free space until read returns 0 or less or the buffer is full.
                msg = super.available();
                if (msg>0) msg = stream.read(buffer, length, msg);
                if (msg>0) length += msg;
            }  while (msg>0);
            // A full buffer means the resource may be larger. That is logged, and a PNG fails with
            // -2.
            if (super.available()==0) {
                UiUtil.logErrorCode(1511);
                if (0<url.indexOf(".png")) super.fail(-2, "file size");
            }
        } catch (IOException ex) {
            Screen.reportError(ex, 1516);
            super.fail(-2, ex.toString());
        }
        if (length==0) {
            UiUtil.logError(1508,url);
            super.fail(-1,"no data");
        }
        status = 1;
        return 1;
    }


    /** Read remaining bytes as UTF8.
     * @return null on failure */
    public final String readString() {
        String result = null;
        // fill always sets status 1, so this loop runs at most once.
        while (super.isPending()) {
            fill();
        }
        if (!super.isSuccessful()) FM.print("no "+url);
        else {
            // Tries "UTF-8", then "UTF8", then the platform default.
            result = super.decode("UTF-8");
            if (null==result) result = super.decode("UTF8");    //retry variants
            if (null==result) result = super.decode(null);
            UiUtil.requireTrue(null != result, 1504);
        }
        close();
        return result;
    }
}
