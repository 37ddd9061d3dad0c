/*
 * Applies one operator to operands popped from the shared ExprParser stack and returns a new value
 * node: NumberToken for arithmetic and bitwise results, BooleanValue for comparisons and logic,
 * and EditableText for text operations. A node is unary unless the node after it is a
 * SimpleScreen, and only !, - and & may be unary. Operators longer than one character are held as
 * codes above 127.
 */
package unnamed;

/**
 * Operator node in the expression tree.
 **/
public final class OpExpression
        extends ExprParser
{
    /**
     * Either a character such as '+' or one of the codes 133, 138, 160, 161, 162 or 224 matched in
     * evaluateNode.
     */
    public int opCode;

    /**
     * Constructor
     *
     * @param operator Single character expression ID
     **/
    public OpExpression(int operator)
    {
        opCode = operator;
    }

    /**
     * Evaluate the operator on the values taken from the stack.
     *
     * @return Result value, or null if evaluation stopped or the operator is invalid
     **/
    public final ExprParser evaluateNode()
    {
        if (count > 0)
        {
            return null;        // exit when evaluation terminated early
        }
        boolean unary = (!(next instanceof SimpleScreen));

        if ((unary) && (0 > "!-&".indexOf((char) opCode)))
        {
            UiUtil.logErrorCode(2164);    // can only be NOT, negative, or &
            return null;
        }
        ExprParser left = null;
        // The right operand is on top, so it is popped first; a binary left operand comes after
        // the discarded entry.
        ExprParser right = ExprParser.popFront();

        ExprParser.popFront();          // discard the next stack entry
        if (!unary)
        {
            left = ExprParser.popFront();
        }
        switch (opCode)
        {
            case '+':
                // Two EditableText operands are combined by insertAtMatch; any other mix is added
                // as ints, wrapping on overflow.
                return (((left instanceof EditableText) && (right instanceof EditableText))
                        ? (((EditableText) left)).insertAtMatch(right.evalString())
                        : new NumberToken(left.evalInt() + right.evalInt()));

            case '-':
                return ((unary)
                        ? new NumberToken(0 - right.evalInt())
                        : (((left instanceof EditableText) && (right instanceof EditableText))
                        ? (((EditableText) left)).removeMatch(
                        right.evalString())
                        : new NumberToken(left.evalInt() - right.evalInt())));

            case '*':
                return new NumberToken(left.evalInt() * right.evalInt());

            case '/':
                int numerator = left.evalInt();

                if (0 == right.evalInt())
                {
                    UiUtil.logErrorCode(2165);          // no divide by zero
                    // Division by zero saturates by the numerator's sign: 5 / 0 gives 2147483647
                    // and -3 / 0 gives -2147483648.
                    return new NumberToken(
                            (0 <= numerator) ? 0x7FFFFFFF : 0x80000000);
                }
                return new NumberToken(numerator / right.evalInt());

            case '%':
                return new NumberToken(left.evalInt() % right.evalInt());

            case '&':
                // Unary & wraps the URL-encoded string of the operand in an EditableText.
                return ((unary)
                        ? new EditableText(UiUtil.urlEncode(right.evalString()))
                        : new NumberToken(left.evalInt() & right.evalInt()));

            case '|':
                return new NumberToken(left.evalInt() | right.evalInt());

            case 161:       // ==
                // Equality uses the operands' equals, not their integer values.
                return new BooleanValue(left.equals(right));

            case '!':
                return new BooleanValue(!(right.evalBool()));

            case 133:       // !=
                return new BooleanValue(!(left.equals(right)));

            case '<':
                return new BooleanValue(left.evalInt() < right.evalInt());

            case 160:       // <=
                return new BooleanValue(left.evalInt() <= right.evalInt());

            case '>':
                return new BooleanValue(left.evalInt() > right.evalInt());

            case 162:       // >=
                return new BooleanValue(left.evalInt() >= right.evalInt());

            case 224:       // ||
                // Java short-circuiting skips the right operand's evalBool when the left already
                // decides the result.
                return new BooleanValue(left.evalBool() || right.evalBool());

            case 138:       // &&
                return new BooleanValue(left.evalBool() && right.evalBool());

            default:
                // Unknown codes log an error and yield false rather than null.
                UiUtil.logErrorCode(2166);
                return new BooleanValue(false);
        }
    }
}
