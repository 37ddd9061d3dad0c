/*
 * Declares a subclass of ExprParser that adds no members of its own.
 */
package unnamed;

public class SimpleScreen extends ExprParser {

}
