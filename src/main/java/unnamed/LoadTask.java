package unnamed;

/**
 * Worker thread for network I/O. Opens the stream by calling
 * {@link StreamReader#open(String, int)} and reads it until done.
 */
public class LoadTask extends Thread {
    public String url;
    public StreamReader reader;
    public XmlParser parser;
    /**
     * 100 waits of 100 ms each. The connect and read loops share this counter.
     */
    public int flags, waits = 100;                         //retry up to ~10s
    /** Status code. 0 is successful; <0 errors. */
    public int result = -1;
    /** Send progress updates and final status here. */
    public StringListener listener;
    /** Wait for images to load before drawing page? */
    public boolean preload;


    public LoadTask(String url, int flags, StringListener listener) {
        this.url = url;
        this.flags = flags;  this.listener = listener;
    }

    /** Decrement retries and wait 0.1 s. Return true to fail. */
    public final boolean retryExhausted() {
        // True once the counter reaches 0. An interrupt only cuts the sleep short.
        if (--waits<=0) return true;
        try { sleep(100); }  catch (InterruptedException x) {}
        return false;
    }

    /** Open the reader, retrying while there is no connection. Return true on failure. */
    public final boolean connect() {
        // Retries only with flags of 0 or less and off the target platform; otherwise there is a
        // single attempt. A reader that exists but failed ends with 1022.
        do
            if (null != (reader = StreamReader.open(url,flags)))
                return reader.isSuccessful()? false : finish(1022,reader.isFailed(),reader.getMessage());
        while (flags<=0 && !Screen.isTargetPlatform() && !retryExhausted());
        return finish(1020, true, "no connection");                        //net error
    }

    /** Set final status code, close the reader and notify the listener.
     * @return Always true */
    public boolean finish(int code, boolean busy, String reason) {
        result = code;
        // 1020 (no connection) is not logged.
        if (code!=0 && code!=1020) UiUtil.logError(code, url);      //1020 = no connection

        if (reader!=null) reader.close();
        // The listener gets "s" on success, "ris" when busy (the reader's status was -1) and
        // "fris" otherwise.
        if (null != listener) listener.onSelect(       "fris".substring(code==0? 3 : (busy?1:0)));
        if (code==0 && listener instanceof ImageSprite) {
            Screen screen = Screen.top();
            boolean isPost = screen instanceof TemplatePage;
            // TemplatePage screens redraw for preload images. Other screens redraw for non-preload
            // images, and only off the target platform.
            if (isPost==preload && (isPost || !Screen.isTargetPlatform()))
                screen.dirty=true;
        }
        return true;                    //for chaining
    }


    /** Entry point. */
    public void run() {
        Screen.busyCounters[2]++;
        try {
            // Every exit path decrements busyCounters[2] exactly once.
            if (connect()) { Screen.busyCounters[2]--; return; }
            while (true) {
                // The retry budget is spent only when hasData reports nothing new.
                if (!reader.isPending()) break;
                if (reader.hasData()) continue;
                if (retryExhausted()) { finish(1020, true, "not ready"); Screen.busyCounters[2]--; return; }
            }
            finish(reader.isSuccessful()? 0 : 1022, reader.isFailed(), reader.getMessage());
        } catch (Throwable ex) {
            Screen.reportError(ex,1026);
            finish(1026, false, "unknown");
        }
        Screen.busyCounters[2]--;
    }
}
