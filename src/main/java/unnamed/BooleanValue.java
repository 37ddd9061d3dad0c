/*
 * Wraps a boolean as a SimpleScreen value that evaluates to 1 or 0 as an int and to "1" or "0" as
 * text; equality compares only the flag.
 */
package unnamed;

public final class BooleanValue
extends SimpleScreen {
  public boolean value;

  public BooleanValue(boolean value) {
    this.value = value;
  }

  public final boolean equals(Object o) {
    if (!(o instanceof BooleanValue)) {
      return false;
    }
    return value == ((BooleanValue)o).value;
  }

  public final String evalString() {
    return String.valueOf(evalInt());
  }

  public final int evalInt() {
    return value ? 1 : 0;
  }

  public final boolean evalBool() {
    return value;
  }
}
