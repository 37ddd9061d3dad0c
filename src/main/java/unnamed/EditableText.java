/*
 * Holds a string value that is edited by cutting out the first match of a target and later
 * inserting text where that match stood.
 */
package unnamed;

public final class EditableText
        extends SimpleScreen {
    public String value;
    /**
     * Position of the match found by the last removeMatch call; it is negative when there was
     * none, and insertAtMatch then appends.
     */
    public int searchIndex = -1;

    public EditableText(final String name) {
        value = name;
    }

    public final boolean equals(final Object o) {
        if (!(o instanceof EditableText)) {
            return false;
        }
        return value.equals(((EditableText) o).value);
    }

    public final String evalString() {
        return value;
    }

    /**
     * The numeric value is the length of the string, so evalBool is true for any non-empty value.
     */
    public final int evalInt() {
        return value.length();
    }

    public final boolean evalBool() {
        return 0 < evalInt();
    }

    /**
     * For example, "abcd" with target "bc" sets searchIndex to 1 and leaves "ad"; a later
     * insertAtMatch("X") gives "aXd".
     */
    public final EditableText removeMatch(final String target) {
        if (-1 < (searchIndex = UiUtil.indexOfFrom(value, target, 0))) {
            value = value.substring(0, searchIndex) +
                    value.substring(searchIndex + target.length());
        }
        push();
        return this;
    }

    public final EditableText insertAtMatch(final String text) {
        if (searchIndex < 0) {
            value += text;
        } else {
            value = value.substring(0, searchIndex) + text +
                    value.substring(searchIndex);
        }
        push();
        return this;
    }
}
