/*
 * Integer literal token whose evaluations all come from value: its decimal string, the int itself,
 * and true only when positive.
 */
package unnamed;

/** Literal parsed integer. It displays as its value. */
public final class NumberToken extends SimpleScreen {
    public int value;

    public NumberToken(int value) {  this.value = value; }
    
    /**
     * Shifts in one decimal digit: 12 then '7' gives 127.
     */
    public final void appendDigit(char c) { value *= 10;    value += c-'0'; }
    
    public final boolean equals(Object o) { 
        if (!(o instanceof NumberToken)) return false;
        return value == ((NumberToken)o).value;
    }

    public final String evalString() { return String.valueOf(value); }

    public final int evalInt() { return this.value; }

    public final boolean evalBool() { return value>0; }
}
