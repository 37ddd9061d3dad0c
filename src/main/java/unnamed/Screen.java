/*
 * Keeps a global stack of screens and a small script interpreter that drives it. runScript splits
 * a command string into '~~' chunks, and parseScript splits each chunk on '|' into the shared args
 * array. The keyword in args[1] either performs an action or pushes a new page, and the top screen
 * is shown afterwards. tick, keyPressed and keyReleased pass timer and key events to the top
 * screen, and repeatTimer decides whether a held key acts at release, repeats, or opens the menu.
 * Nearly all state is static and shared, and a Screen built after a parse takes args[1] as its
 * name.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import survol.FM.FM;

public abstract class Screen
        implements StringListener {
    /**
     * Fields of the last parsed command. parseScript resets the slots past argCount to empty
     * strings, so args[2] or args[3] read as "" when a command has fewer fields.
     */
    public static String[] args = new String[32];
    public static int argCount;
    public static Element actionPanel;
    public static String script;
    /**
     * The stack holds 15 entries; stackTop indexes the visible screen and starts at 0, where init
     * places the BrowserAdapter.
     */
    public static Screen[] stack = new Screen[15];
    public static int stackTop;
    public static FileBrowser engine;
    public static DoubleBufferCanvas canvas;
    public static boolean browserShown;
    public static boolean suppressMenu;
    public static String propsText;
    public static final String[] oemKeys =
            {"rxtvuw4", "?>=<;w4", "?>=<6w4", "6534"};
    /**
     * Counts only the ticks that found a screen on top; DeferredCall due times are measured in
     * this count.
     */
    public static int tickCount;
    /**
     * Nesting depth of tick; only the outermost call does any work.
     */
    public static int syncDepth;
    public String name;
    /**
     * Set by onSelect when its command could not run because this screen was not on top; show
     * retries the command.
     */
    public boolean deferred;
    public boolean dirty = false;
    /**
     * When set, onSelect runs this command instead of getCommand(false).
     */
    public String pendingCommand;
    /**
     * Digit characters used as counters: tick raises index 1 and keyPressed raises index 6 while
     * they run, and hasMemory reads indexes 8 and 9 as digits.
     */
    public static char[] busyCounters = {'0','0','0','0','0','0','0',',','0','0'};
    public static int lowMemMark;
    /**
     * Starts at -1, and reportError leaves that value as it is. From a positive value each
     * out-of-memory report lowers it by one, down to 0, where tick shows a warning.
     */
    public static int oomLevel = -1;
    /**
     * -1 means no key action is pending. A positive value counts down on odd ticks, and 0 means
     * the held key repeats on each odd tick.
     */
    public static int repeatTimer = -1;
    /**
     * keyHigh and keyLow are the high and low bytes of the held key's action as split in
     * keyPressed; both are 0 when nothing is held.
     */
    public static int keyHigh;
    public static int keyLow;
    public static int lastKey;
    public static int memThreshold;

    public abstract Object getDisplayable();
    /**
     * repeat is -1 for an action on press, -2 while a key repeats, and the timer's old value (0 or
     * more) on release.
     */
    public abstract void onInput(int keyHigh, int keyLow, int repeat);
    /**
     * runCurrent passes true for FIRE and for the release of low byte 15; returnToHome and
     * onSelect pass false.
     */
    public abstract String getCommand(boolean longPress);
    /**
     * Runs on even ticks before the engine redraws.
     */
    public void onIdle() {
    }

    public void onLeave() {
    }

    /**
     * Returning true consumes the key in keyPressed; the key repeat timer is still started.
     */
    public boolean onKey(final int keyCode, final int gameAction) {
        return false;
    }

    /**
     * Reached through the REQ script command.
     */
    public void onRequest(final Request request) {
        engine.resetToStart();
    }

    /**
     * Setting dirty makes the next even tick call refresh.
     */
    public void onLoaded(final DocNode node) {
        dirty = true;
    }

    public Screen() {
        // A screen created while runScript handles "|home" is therefore named "home", so
        // parseScript must have filled args first.
        name = args[1];
    }

    public final String toString() {
        return "S." + name;
    }

    public final void show() {
        // A command that onSelect deferred is retried first, so it runs once this screen is shown.
        if (deferred) {
            onSelect(null);
        }
        Draw.setDisplay(getDisplayable());
    }

    public void refresh() {
        // dirty is cleared first, so tick repaints again only after something such as onLoaded
        // sets it. The cast throws ClassCastException if getDisplayable returns another kind of
        // object.
        dirty = false;
        final Canvas panel = ((RenderCanvas)getDisplayable());
        if (panel != null) {
            panel.repaint();
        }
    }

    public static String[] getArgs() {
        // Returns a new array with the first argCount fields, so later parseScript calls do not
        // change it.
        final String[] copy = new String[argCount];
        for (int i = 0; i < argCount; ++i) {
            copy[i] = args[i];
        }
        return copy;
    }

    public static int parseArgCount(final String[] argv) {
        // An empty array, or a negative result from UiUtil.parseInt, gives 0; "3" gives 3.
        if ((argv.length > 0)) {
            final int count = UiUtil.parseInt(argv[0]);
            if (count >= 0) {
                return count;
            }
        }
        return 0;
    }

    public static void setActionPanel(final Element panel) {
        // The panel's action text becomes the script that parseScript reads next.
        actionPanel = panel;
        script = actionPanel.getAction();
    }

    public static boolean parseScript() {
        // For example, "|SEEK|dir" gives "", "SEEK" and "dir" with argCount 3, because a leading
        // '|' yields an empty args[0]. Text with no '|' gives one field, which is logged as error
        // 2001 and returns false.
        final int length = script.length();
        int index = 0;
        int sep = 0;
        argCount = 0;
        // The last field runs to the end of the script; once 32 fields are stored, any further
        // text is ignored.
        while ((argCount < args.length) && (sep >= 0)) {
            sep = UiUtil.indexOfFrom(script, "|", index);
            final String value;
            if (sep >= 0) {
                value = script.substring(index, sep);
                index = sep + 1;
            } else {
                value = script.substring(index, length);
            }
            args[argCount++] = value;
        }
        for (int slot = argCount; slot < args.length; ++slot) {
            args[slot] = "";
        }
        if (argCount < 2) {
            UiUtil.logError(2001, script);
            return false;
        }
        return true;
    }

    public static Screen push(final Screen e) {
        // Cancels key repeat before placing the screen. When the stack is full, entries 0 and 1
        // are kept and the new screen lands at index 14.
        repeatTimer = -1;
        engine.applyDelta(0, 0, 0);
        if ((++stackTop >= stack.length)) {
            // stack full: drop the entry at index 2 and shift the rest down
            --stackTop;
            int next = 1;
            stack[++next].onLeave();
            while ((++next < stack.length)) {
                stack[next - 1] = stack[next];
            }
        }
        stack[stackTop] = e;
        return e;
    }

    public static void pushTop(final boolean keep) {
        // Cancels key repeat and calls engine.applyDelta(0, 0, 0) without changing the stack.
        repeatTimer = -1;
        engine.applyDelta(0, 0, 0);
    }

    private static void popTop() {
        // onLeave runs before the slot is cleared. stackTop is lowered only while it is above 0, a
        // condition checked through UiUtil.requireTrue with code 2006.
        stack[stackTop].onLeave();
        stack[stackTop] = null;
        if (UiUtil.requireTrue((stackTop > 0), 2006)) {
            --stackTop;
        }
    }

    public static Screen pop(final int count) {
        repeatTimer = -1;
        // A count of 0 resets the engine and pops until a BrowserAdapter is on top; the do-while
        // pops at least once even if one is already there. Any other count pops up to that many
        // screens, never below index 0.
        int remaining = count;
        if (((remaining == 0) && (stackTop > 0))) {
            engine.resetToStart();
            do {
                popTop();
            } while ((!(stack[stackTop] instanceof BrowserAdapter)));
        } else {
            while (((remaining > 0) && (stackTop > 0))) {
                popTop();
                --remaining;
            }
        }
        return top();
    }

    public static Screen top() {
        if ((stackTop < 0)) {
            return null;
        }
        return stack[stackTop];
    }

    public static void showTop() {
        // The status text is cleared before the top screen is shown.
        HtmlPage.statusText = null;
        if ((stackTop >= 0)) {
            top().show();
        }
    }

    public static void setBrowserShown(final boolean setting) {
        browserShown = setting;
    }

    public static boolean isBrowserShown() {
        return browserShown;
    }

    public static void runScript(final String script) {
        // Templates are expanded against the current panel before splitting. For example,
        // "|POP|1~~|PLAY|x" pops one screen, plays x, and then shows the top screen once at the
        // end. A chunk that fails parseScript is skipped, and END and DIAL return without the
        // final showTop.
        String chunk = currentPanel().expandTemplate(script);
        while ((chunk != null) && (chunk.length() > 0)) {
            int sep = UiUtil.indexOfFrom(chunk, "~~", 0);
            if ((sep < 0)) {
                Screen.script = chunk;
                chunk = "";
            } else {
                Screen.script = chunk.substring(0, sep);
                chunk = chunk.substring(sep + 2);
            }
            if (parseScript()) {
                // the command keyword is looked up by its offset in the packed keyword list
                switch ("SMSEEKGOTOPREQENDIALPOPLAY".indexOf(args[1])) {
                    // indexOf gives 0 for "SMS" and also for the one-letter "S", which only shows
                    // the top screen. SEEK gives 2, GOTO 6, PREQ 10, REQ 11, END 14, DIAL 16, POP
                    // 20 and PLAY 22, and an unmatched keyword (-1) reaches default.
                    case 0: {
                        if ((args[1].length() == 1)) {
                            showTop();
                            break;
                        }
                        SoundPlayer.sendSms(args[2], args[3]);
                        break;
                    }
                    case 14: {
                        FM.end();
                        return;
                    }
                    case 2: {
                        engine.changeDirectory(args[2], false);
                        break;
                    }
                    case 6: {
                        engine.changeDirectory(args[2], true);
                        break;
                    }
                    case 16: {
                        // With suppressMenu set, the next showMenu pops one screen instead of
                        // running a menu script.
                        suppressMenu = true;
                        Draw.showTextBox(args[2], args[3]);
                        return;
                    }
                    case 20: {
                        // A count of 0 pops back to the nearest BrowserAdapter.
                        final int count = parseArgCount(new String[] {args[2]});
                        pop(count);
                        break;
                    }
                    case 10: {
                        SoundPlayer.platformRequest(args[2]);
                        break;
                    }
                    case 11: {
                        top().onRequest(null);
                        break;
                    }
                    case 22: {
                        SoundPlayer.stopSound();
                        final String sound = args[2];
                        // An empty sound field only stops playback.
                        if ((sound.length() > 0)) {
                            SoundPlayer.playSound(sound);
                        }
                        break;
                    }
                    default: {
                        // Any other keyword opens a page: "FM" pushes a BrowserAdapter, and
                        // anything else pushes a TemplatePage built from a copy of the fields.
                        // Through the Screen constructor, the new page is named after args[1].
                        if (args[1].equals("FM")) {
                            push(new BrowserAdapter());
                        } else {
                            push(new TemplatePage(getArgs()));
                        }
                    }
                }
            }
        }
        showTop();
    }

    public static void runCurrent(final boolean longPress) {
        // A null command does nothing.
        final String command = top().getCommand(longPress);
        if ((command != null)) {
            runScript(command);
        }
    }

    public static void returnToHome() {
        // Pops down to the nearest BrowserAdapter and shows it if needed, then runs that screen's
        // short-press command.
        if ((!(top() instanceof BrowserAdapter))) {
            while ((!( top() instanceof BrowserAdapter))) {
                pop(1);
            }
            showTop();
        }
        runCurrent(false);
    }

    private static String currentName() {
        // Menu screens report null, which showMenu treats as a request to close the menu and
        // keyPressed as permission for double-press shortcuts.
        String name = top().name;
        if (name.startsWith("menu_")) {
            name = null;
        }
        return name;
    }

    public static void popAndShow() {
        pop(1).show();
    }

    public static void showMenu() {
        // Works as a toggle. On a named screen such as "inbox" it runs "|menu_inbox", and the page
        // it opens is named "menu_inbox"; if the panel has no such property it runs "|menu_"
        // instead. On a menu screen, or after DIAL, it clears suppressMenu and pops one screen.
        final String name = currentName();
        if (((name != null) && !(suppressMenu))) {
            String menu = "menu_" + name;
            if ((null == actionPanel.getPropertyOrEmpty(menu))) {
                menu = "menu_";
            }
            runScript("|" + menu);
        } else {
            suppressMenu = false;
            popAndShow();
        }
    }

    public static String getProperty(final String name) {
        // A non-empty value from FM.msFM.getAppProperty wins. Otherwise ps.txt is parsed once into
        // FileBrowser.store, and later calls only read the store.
        String value = FM.msFM.getAppProperty(name);
        if (((value != null) && (value.length() > 0))) {
            return value;
        }
        final Element store = FileBrowser.store;
        if (null == propsText) {
            propsText = new ResourceReader("ps.txt").readString();
            // A missing file leaves propsText empty but non-null, so it is not read again.
            if (null == propsText) {
                propsText = "";
            }
            int start = 0;
            int end;
            // every "key: value" line after the first one is stored
            while (( -1 < (end = propsText.indexOf('\n', start)))
                    && (-1 < (start = propsText.indexOf('\n', ++end)))) {
                // Each pass takes the text between two newlines and drops a '\r' before the second
                // one. In "h\nk: v\r\n", end lands on 2 and start on 7, then moves to 6, so the
                // line "k: v" is stored as key "k" with value "v". A last line without a trailing
                // newline is not stored.
                if ((propsText.charAt(--start) != '\r')) {
                    ++start;
                }
                final String propLine = propsText.substring(end, start);
                int separator;
                if (( -1 < (separator = propLine.indexOf(": ")))) {
                    store.setAttribute(propLine.substring(0, separator),
                            propLine.substring(separator + 2));
                }
            }
        }
        return store.getAttribute(name);
    }

    public static void initOem() {
        // oem defaults to "m" and becomes "ms" when FM.msKeys starts with any entry of oemKeys.
        // The app, oem and oemkey settings are then loaded in that order.
        String oem = getProperty("oem");
        if (null == oem) {
            oem = "m";
        }
        for (int i = 0; i < oemKeys.length; ++i) {
            if (FM.msKeys.startsWith(oemKeys[i])) {
                oem = "ms";
            }
        }
        SettingsLoader.load("app", getProperty("app"));
        SettingsLoader.load("oem", oem);
        SettingsLoader.load("oemkey", getProperty("oemkey"));
        FM.print(getProperty("stamp") + ", oem=" + oem);
    }

    public static void init() {
        // engine is created first because runScript reads engine.panel through currentPanel.
        engine = new FileBrowser();
        canvas.ensureBuffers();
        tickCount = 0;
        Element.browser = engine;
        // walks the keys "aid" through "yid"
        final char[] slot = {'`', 'i', 'd'};
        while (('z' > ++slot[0])) {
            final String key = new String(slot);
            String value = getProperty(key);
            // For "uid", a value from FM.getStored wins over the property; a property value with
            // nothing stored is passed to FM.setStored.
            if ((slot[0] == 'u')) {
                String stored;
                if (null != (stored = FM.getStored(key))) {
                    value = stored;
                } else if (null != value) {
                    FM.setStored(key, value);
                }
            }
            if (null != value) {
                FileBrowser.putSetting(key, value);
            }
            if (null != value) {
                FM.print(key + "=" + value);
            }
        }
        String platform;
        if (null != (platform = getProperty("platform"))) {
            FM.msPlatform = platform;
        }
        String fm;
        if (null != (fm = getProperty("fm"))) {
            FileBrowser.putSetting("fm", fm);
        }
        engine.initLayout();
        // Because stackTop starts at 0, the home page is pushed to index 1. args is then reparsed
        // as "|FM|\\\\", so the BrowserAdapter placed at index 0 is named "FM", the name
        // keyPressed checks for.
        runScript("|home");
        script = "|FM|\\\\";
        parseScript();
        stack[0] = new BrowserAdapter();
    }

    public final void onSelect(final String unused) {
        // Called by DeferredCall.runDue, with the argument ignored. The pending command, or else
        // the short-press command, runs only while this screen is on top; otherwise the screen is
        // marked deferred so show can run the command later.
        deferred = false;
        String command = pendingCommand;
        if (command == null) {
            command = getCommand(false);
        }
        if (((command != null) && (top() == this))) {
            runScript(command);
        } else {
            FM.print(this + ".callback DEFER " + command);
            deferred = true;
        }
    }

    public static void reportError(final Throwable e, final int code) {
        repeatTimer = -1;
        // A null error counts as out of memory. oomLevel drops by one but not below 0, and from -1
        // it stays -1. For other errors, toString is used, or the class name when that is null or
        // shorter than 2 characters; then "@" and the code go to FM.print.
        if (((e == null) || (e instanceof OutOfMemoryError))) {
            if (( --oomLevel < 0)) {
                ++oomLevel;
            }
            FM.print(String.valueOf(oomLevel));
            FM.print("OOM@");
        } else {
            String message = e.toString();
            if (((null == message) || (message.length() < 2))) {
                message = e.getClass().getName();
            }
            FM.print("threw " + message);
        }
        FM.print("@" + code);
    }

    public static void showError(final String msg) {
        push(new TemplatePage(new String[]{"0","repErr",msg}));
        showTop();
    }

    public static void tick() {
        // Work alternates between ticks. Even ticks let the top screen idle, redraw, and refresh
        // if dirty. Odd ticks run FM.tick and key repeat, and log memory when tickCount & 62 is 0,
        // that is at 1, 65, 129 and every 64th tick after. An oomLevel of 0 takes priority over
        // both: it resets oomLevel to lowMemMark and shows the warning. Due DeferredCalls run
        // after either branch.
        ++busyCounters[1];
        Screen top;
        // Re-entrant calls (syncDepth above 1) and ticks with an empty top do nothing, and
        // tickCount does not advance.
        if (((++syncDepth == 1) && (null != (top = top())))) {
            try {
                ++tickCount;
                if ((0 == oomLevel)) {
                    oomLevel = lowMemMark;
                    FM.print("nOOMs rep");
                    logMemory(false);
                    showError("Warning! Low memory");
                } else if ((0 == (tickCount & 1))) {
                    top.onIdle();
                    engine.redrawIfNeeded();
                    if (top.dirty) {
                        top.refresh();
                    }
                } else {
                    FM.tick();
                    handleRepeat();
                    if ((0 == (tickCount & 62))) {
                        logMemory(false);
                    }
                }
                DeferredCall.runDue();
            } catch (final Throwable frameError) {
                frameError.printStackTrace();
                // A failure inside reportError is swallowed, so syncDepth and busyCounters[1] are
                // still restored below.
                try {
                    reportError(frameError, 2010);
                } catch (final Throwable inner) {
                }
            }
        }
        --syncDepth;
        --busyCounters[1];
        // Any depth other than 0 after unwinding is passed to FM.print.
        if ((0 != syncDepth)) {
            FM.print("WSync=" + syncDepth);
        }
    }

    public static final boolean isTargetPlatform() {
        // The result switches key handling in keyPressed and keyReleased.
        return ((-1 < FM.msPlatform.indexOf("t.bb",0)));
    }

    public static void resetRepeat() {
        // From 2, handleRepeat counts down to 0 over two odd ticks, and repeating begins on the
        // third.
        repeatTimer = 2;
    }

    private static void handleRepeat() {
        // Runs on odd ticks. At 0, a held low byte of 15 opens the menu once, and a held key with
        // both bytes 0 sends onKey(-33, 0) once; both leave the timer at -1. Any other held key
        // sends onInput with repeat -2 on every call while the timer stays 0.
        if ((repeatTimer < 0)) {
            return;
        }
        if ((repeatTimer > 0)) {
            --repeatTimer;
            return;
        }
        if ((15 == keyLow)) {
            --repeatTimer;
            showMenu();
            return;
        }
        final Screen e = top();
        if (((keyHigh == 0) && (keyLow == 0))) {
            e.onKey(-33, 0);
            --repeatTimer;
            return;
        }
        e.onInput(keyHigh, keyLow, -2);
    }

    public static final void keyReleased() {
        // The held key and the timer are cleared first, and the timer's old value then decides
        // what happens. -1 means nothing is pending. For low byte 15, the screen may take onKey(0,
        // 8); otherwise the long-press command runs. Any other key gets onInput with the old timer
        // as its repeat. After a repeat (old timer 0) on any other platform, it scrolls one step
        // and sends zero bytes.
        try {
            int high = keyHigh;
            int low = keyLow;
            final int priorRepeat = repeatTimer;
            repeatTimer = -1;
            keyLow = 0;
            keyHigh = 0;
            if ((priorRepeat < 0)) {
                return;
            }
            if ((15 == low)) {
                if (!(top().onKey(0, 8))) {
                    runCurrent(true);
                }
                return;
            }
            if (((priorRepeat <= 0) && !(isTargetPlatform()))) {
                HtmlPage.scrollStep(false);
                high = 0;
                low = 0;
            }
            top().onInput(high, low, priorRepeat);
        } catch (final Throwable releaseError) {
            // Errors are reported with code 2011 instead of reaching the caller.
            reportError(releaseError, 2011);
        }
    }

    private static int keyDone() {
        // Undoes the busyCounters[6] increment made in keyPressed and returns the new character's
        // code, e.g. 48 for '0'. Each exit after that increment passes through here exactly once.
        return --busyCounters[6];
    }

    public static int keyPressed(int keyCode, int gameAction) {
        // While FM.paused is set, a press only requests a resume and leaves the counter untouched.
        if ((FM.paused)) {
            FM.msFM.resumeRequest();
            return 0;
        }
        ++busyCounters[6];
        try {
            if (SettingsLoader.logKeys) {
                FM.print("  key" + keyCode + "," + gameAction);
            }
            // A code of -8 with no game action is treated as key code 8.
            if (((gameAction == 0) && (keyCode == -8))) {
                keyCode = 8;
            }
            // On the target platform, RIGHT with code 8 is treated as plain key 8, which maps to
            // 65024 below.
            if (((isTargetPlatform()) && (gameAction == Canvas.RIGHT) && (keyCode == 8))) {
                gameAction = 0;
            }
            final Screen current = top();
            if (current == null) {
                return keyDone();
            }
            // A consumed key still starts the repeat timer with both bytes 0, so holding it makes
            // handleRepeat send onKey(-33, 0).
            if ((current.onKey(keyCode, gameAction))) {
                keyLow = 0;
                keyHigh = 0;
                repeatTimer = SettingsLoader.repeatDelay;
                return keyDone();
            }
            // Unless TextEditItem.digitGameActions is set, digit keys ignore their game action and
            // are handled by key code.
            if ((((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) && (!TextEditItem.digitGameActions))) {
                gameAction = 0;
            }
            // action packs the input delta as high byte and low byte
            final int action;
            switch (gameAction) {
                case Canvas.UP: {
                    action = 255;
                    break;
                }
                case Canvas.DOWN: {
                    action = 1;
                    break;
                }
                case Canvas.LEFT: {
                    action = 65280;
                    break;
                }
                case Canvas.FIRE: {
                    action = 14;
                    break;
                }
                case Canvas.RIGHT: {
                    action = 256;
                    break;
                }
                case 15: {
                    action = gameAction;
                    break;
                }
                default: {
                    // Other keys are mapped by SettingsLoader.keyKind; key code 0 gives action 0.
                    if ((keyCode == 8)) {
                        action = 65024;
                    } else if (keyCode == 0) {
                        action = 0;
                    } else {
                        action = SettingsLoader.keyKind(keyCode);
                    }
                } break;
            }
            switch (action) {
                // Action 15 opens the menu, 14 runs the long-press command, and 0 goes to the
                // digit handling; none of them reach the byte split below.
                case 15: {
                    showMenu();
                    return keyDone();
                }
                case 0: {
                    final String name = currentName();
                    final boolean isFm = "FM".equals(name);
                    // On every screen except the one named "FM", keys 2 and 8 scroll by -4 and +4,
                    // including menu screens.
                    if (((!(isFm)) && (keyCode == Canvas.KEY_NUM2))) {
                        current.onInput(0, -4, -1);
                    } else if (((!(isFm)) && (keyCode == Canvas.KEY_NUM8))) {
                        current.onInput(0, 4, -1);
                    }
                    if (((null == name) || (isFm))) {
                        // Double presses on "FM" or a menu screen are shortcuts: ** passes the
                        // next key to SettingsLoader.keyInput, 11 toggles key logging, 33 toggles
                        // load logging, 99 sends the log and runs "|SLOG", and 77 only runs
                        // "|SLOG". Setting keyCode to 0 resets lastKey, so 1,1,1 toggles only
                        // once.
                        if ((keyCode == lastKey)) {
                            switch (keyCode) {
                                case Canvas.KEY_STAR: {
                                    keyCode = -1;
                                    break;
                                }
                                case Canvas.KEY_NUM1: {
                                    if (SettingsLoader.logKeys) {
                                        SettingsLoader.logKeys = false;
                                        keyCode = 0;
                                    } else {
                                        SettingsLoader.logKeys = true;
                                        keyCode = 0;
                                    }
                                    break;
                                }
                                case Canvas.KEY_NUM9: {
                                    // FM.getLog() is URL-encoded into the request of a started
                                    // LoadTask, and the uid setting goes to FM.print.
                                    final LoadTask sender = new LoadTask("!fm:logger/index.asp?" + "log="+UiUtil.urlEncode(FM.getLog()), 1, null);
                                    sender.start();
                                    FM.print("sent log " + FileBrowser.store.getAttribute("uid"));
                                    runScript("|SLOG");
                                    keyCode = 0;
                                    break;
                                }
                                case Canvas.KEY_NUM3: {
                                    if (SettingsLoader.logLoads) {
                                        SettingsLoader.logLoads = false;
                                        keyCode = 0;
                                    } else {
                                        SettingsLoader.logLoads = true;
                                        keyCode = 0;
                                    }
                                    break;
                                }
                                case Canvas.KEY_NUM7: {
                                    runScript("|SLOG");
                                    keyCode = 0;
                                    break;
                                }
                            }
                        } else if ((lastKey == -1)) {
                            SettingsLoader.keyInput(keyCode);
                            keyCode = 0;
                        }
                    }
                    // lastKey keeps this press, or the 0 or -1 set above, for the next
                    // double-press check.
                    lastKey = keyCode;
                    return keyDone();
                }
                case 14: {
                    runCurrent(true);
                    return keyDone();
                }
            }
            // For example, UP's 255 splits into high 0 and low -1, DOWN's 1 into 0 and 1, LEFT's
            // 65280 into -1 and 0, RIGHT's 256 into 1 and 0, and key 8's 65024 into -2 and 0.
            final byte high = (byte) (action / 256);
            final byte low = (byte) action;
            // A press of the key already being timed is ignored, so its countdown is not
            // restarted.
            if (((repeatTimer >= 0) && (high == keyHigh) && (low == keyLow))) {
                return keyDone();
            }
            keyHigh = high;
            keyLow = low;
            // The action fires on press when SettingsLoader.actOnPress is set, or on the target
            // platform for a key whose code equals its game action and whose low byte is non-zero.
            // Otherwise it waits for release or repeat through repeatTimer.
            if (((SettingsLoader.actOnPress) || ((low != 0) && (gameAction == keyCode) && (isTargetPlatform())))) {
                current.onInput(high, low, -1);
                repeatTimer = -1;
                return keyDone();
            }
            repeatTimer = SettingsLoader.repeatDelay;
            return keyDone();
        } catch (final Throwable keyError) {
            // Errors are reported as 2012; the final keyDone still releases the counter.
            reportError(keyError, 2012);
        }
        return keyDone();
    }

    public static Element currentPanel() {
        return engine.panel;
    }

    public static void logMemory(final boolean alwaysLog) {
        // start + freed equals the current FM.getFreeMemoryNoGC() value. Nothing is logged unless
        // alwaysLog is set or FM.wasLowMemory() holds.
        final int start = FM.lastFreeMem;
        final int freed = FM.getFreeMemoryNoGC() - start;
        if (!(alwaysLog) && !(FM.wasLowMemory())) {
            return;
        }
        final StringBuffer buf = new StringBuffer("GC").append(start + freed);
        if ((alwaysLog || FM.isLowMemory())) {
            if ((currentPanel() != null)) {
                // Elements are freed under a lock on engine, and Element.liveCount is logged
                // before and after.
                synchronized (engine) {
                    int before;
                    buf.append(" Ns").append(before = Element.liveCount);
                    currentPanel().freeMemory(FM.highMemThreshold);
                    if ((Element.liveCount != before)) {
                        buf.append(">").append(Element.liveCount);
                    }
                }
            }
            if (FM.isLowMemory()) {
                buf.append(" Vs").append(LabelView.cache.trimCapacity());
                buf.append(" Is").append(ImageSprite.cache.trimCapacity());
                // Both thresholds drop by 2 while the low one is above 60, so 62 becomes 60 and
                // then stays.
                if ((FM.lowMemThreshold > 60)) {
                    FM.lowMemThreshold -= 2;
                    FM.highMemThreshold -= 2;
                    buf.append(" min=").append(FM.lowMemThreshold);
                }
            }
        }
        buf.append('>').append(FM.lastFreeMem);
        FM.print(buf.toString());
    }

    public static boolean hasMemory(final int size) {
        // The counters at indexes 8 and 9 are read as digits. With memThreshold 5, both digits 0
        // and size 3, the checks 0 < 5 and 1 * 4 < 5 give true, while size 4 gives 5 < 5 and so
        // false. After low memory the limit is one lower.
        int safety = memThreshold;
        if ((FM.wasLowMemory())) {
            safety--;
        }
        return ((busyCounters[8] - '0' < safety) && (((busyCounters[9] - '0') + 1) * (size + 1) < safety));
    }
}
