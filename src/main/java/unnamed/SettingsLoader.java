package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Static class with functions to load app and OEM settings
 **/
public class SettingsLoader
{
    /**
     * OEM key codes
     **/
    public static int[] softKeys = new int[2];
    public static int repeatDelay;

    /**
     * Set if the repeat delay was given as a negative value: keys act when pressed.
     **/
    public static boolean actOnPress = false;

    /**
     * Set if the "*" flag is present.
     **/
    public static boolean logLoads;

    /**
     * Set if the "?" flag is present.
     **/
    public static boolean logKeys;

    /**
     * Set if the "p" flag is present.
     **/
    public static boolean usePointer;

    /**
     * Key conversion flags
     **/
    public static boolean hasSelect, hasMenu, selectFirst;

    /**
     * Handle a key: "*" switches the select command, any other key becomes the first OEM key.
     *
     * @param code Key code
     **/
    public static void keyInput(int code)
    {
        if (code == Canvas.KEY_STAR)
        {
            hasSelect = !hasSelect;
        }
        else
        {
            softKeys[0] = code;
        }
    }

    /**
     * Classify a key code
     *
     * @param code Key code
     * @return 14 or 15 for the OEM keys, 14 for LF, otherwise 0
     **/
    public static int keyKind(int code)
    {
        int offset = 0;

        // offset is incremented inside the test, so a match on softKeys[1] returns 15. Unset
        // entries are 0, so code 0 returns 14.
        if ((code == softKeys[offset])
                || (code == softKeys[++offset]))
        {
            return 14 + offset;
        }
        if (code == 0x0A)
        {
            return 14;
        }
        return 0;
    }

    public static String key, source;
    public static int position = 0;

    /**
     * Find substring in setting
     *
     * @param needle Substring to find for setting line
     * @return True if substring found
     **/
    private static boolean find(String needle)
    {
        // This is a plain substring search over the whole setting text, so a one-letter flag also
        // matches inside other keys or values. position is -1 when the needle is absent.
        return (-1 < (position = source.indexOf(needle)));
    }

    /**
     * Parse signed integer value of key
     *
     * @return Value of next key of "X(n)" pattern after position, or 0 on syntax error
     **/
    private static int parseValue()
    {
        int value = 0;

        if (0 <= position)
        {
            // The key is two characters such as "h(", so the number runs from keyPos+2 to the next
            // ")". position moves to that ")", so the next call reads the next occurrence.
            int keyPos = source.indexOf(key, position);
            if ((-1 < keyPos) && (-1 < (position = source.indexOf(")", keyPos))))
            {
                value = UiUtil.parseSigned(source, keyPos + 2, position);
            }
        }
        return value;
    }

    /**
     * Read keyword value, or default if not found
     *
     * @return value of keyword, or the default if it is missing or zero
     **/
    private static int readInt(String keyword, int defaultValue)
    {
        int value;

        key = keyword;
        position = 0;
        // A value of 0 cannot be told apart from a missing key, so it also gives the default.
        if (0 == (value = parseValue()))
        {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Load configuration item
     *
     * @param s        Setting name ("oem", "app" or "oemkey")
     * @param resource Setting text
     **/
    public static void load(String s, String resource)
    {
        if (null == resource)
        {
            return;
        }
        source = resource;
        // The raw text is stored under its name before parsing, unknown names included.
        FileBrowser.store.setAttribute(s, resource);
        if (s.equals("oem"))
        {
            logKeys = find("?");
            logLoads = find("*");
            hasSelect = find("s");
            // selectFirst holds when "m" comes after "s": "sm" gives true and "ms" gives false.
            // With "s" absent, any "m" counts.
            int fromPos = position;

            hasMenu = find("m");
            selectFirst = (fromPos < position);
            usePointer = find("p");
            TextEditItem.digitGameActions = find("f");
            Screen.memThreshold = readInt("h(", 4);
            repeatDelay = readInt("r(", 6);
            if (repeatDelay < 0)
            {
                // store the magnitude and remember the sign
                repeatDelay = 0 - repeatDelay;
                actOnPress = true;
            }
        }
        else if (s.equals("app"))
        {
            int value = readInt("C(", 0);

            // Each positive C(n) entry is applied in turn, and the top byte of n picks the PALETTE
            // entry. The first zero, negative or missing entry ends the list.
            while (value > 0)
            {
                UiUtil.toBytes(value, UiUtil.PALETTE[value >> 24]);
                value = parseValue();
            }
            Screen.lowMemMark = readInt("o(", 0);
            // A low-memory mark above 1 also sets oomLevel to 1.
            if (Screen.lowMemMark > 1)
            {
                Screen.oomLevel = 1;
            }
            HtmlPage.headerHeight = readInt("H(", 0);
            FileBrowser.cellWidth = readInt("x(", 10);
            FileBrowser.cellHeight = readInt("y(", 10);
        }
        else if (s.equals("oemkey"))
        {
            softKeys[0] = readInt("S(", 0);
            softKeys[1] = readInt("M(", 0);
        }
    }
}
