package unnamed;

/**
 * Static class with functions to load app and OEM settings
 **/
public class SettingsLoader
{
    /**
     * OEM key codes
     **/
    public static int[] oemKeys = new int[2];
    public static int lineWidth;

    /**
     * Set if the line width was given as a negative value.
     **/
    public static boolean negativeWidth = false;

    /**
     * Set if the "*" flag is present.
     **/
    public static boolean hasStar;

    /**
     * Set if the "?" flag is present.
     **/
    public static boolean hasQuestion;

    /**
     * Set if the "p" flag is present.
     **/
    public static boolean hasP;

    /**
     * Key conversion flags
     **/
    public static boolean toggle, hasM, moreThan;

    /**
     * Handle a key: "*" switches the toggle flag, any other key becomes the first OEM key.
     *
     * @param code Key code
     **/
    public static void keyInput(int code)
    {
        if (code == 0x2A)
        {
            toggle = !toggle;
        }
        else
        {
            oemKeys[0] = code;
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

        if ((code == oemKeys[offset])
                || (code == oemKeys[++offset]))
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
        FileBrowser.store.setAttribute(s, resource);
        if (s.equals("oem"))
        {
            hasQuestion = find("?");
            hasStar = find("*");
            toggle = find("s");
            int fromPos = position;

            hasM = find("m");
            moreThan = (fromPos < position);
            hasP = find("p");
            TextEditItem.dirty = find("f");
            Screen.memThreshold = readInt("h(", 4);
            lineWidth = readInt("r(", 6);
            if (lineWidth < 0)
            {
                // store the magnitude and remember the sign
                lineWidth = 0 - lineWidth;
                negativeWidth = true;
            }
        }
        else if (s.equals("app"))
        {
            int value = readInt("C(", 0);

            while (value > 0)
            {
                UiUtil.toBytes(value, UiUtil.PALETTE[value >> 24]);
                value = parseValue();
            }
            Screen.lowMemMark = readInt("o(", 0);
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
            oemKeys[0] = readInt("S(", 0);
            oemKeys[1] = readInt("M(", 0);
        }
    }
}
