/*
 * Callback that receives one string when a selection is made.
 */
package unnamed;

public interface StringListener {
  void onSelect(String nameAndAction);
}
