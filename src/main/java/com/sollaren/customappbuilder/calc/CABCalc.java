/*
 * Evaluates an expression already compiled into postfix tokens, using one operand stack that lives
 * for a single evaluateCompiledExpression call. Integer and Decimal literals become BigInteger and
 * BigDecimal values, and array tokens are pushed unchanged. Field paths are resolved through the
 * FieldValuesListener, and an aggregate token combines a path pushed earlier with a value from the
 * same listener. Operators and the not function go through execOperation, which pops operands,
 * dispatches to a private helper chosen by token type and pushes the result. The helpers turn a
 * CABCalcNullValue into 0 for arithmetic and into false for comparisons and logic, and they throw
 * CABCalcException for unsupported operand types.
 */
package com.sollaren.customappbuilder.calc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class CABCalc {

    private static final int scale = 9; // the scale used for all divide operations
    /**
     * ROUND_DOWN truncates toward zero, so 2/3 at scale 9 becomes 0.666666666 and -2/3 becomes
     * -0.666666666.
     */
    private static final int round_mode = BigDecimal.ROUND_DOWN; // the method used to round divide operations

    // throws a CABCalcMissingValueException exception if the value is missing
    public void getFieldValue(CABCalcToken token, Stack<Object> stack, FieldValuesListener fieldValuesListener, boolean continueOnError) throws CABCalcMissingValueException {
        // The token value is used as the field path, and continueOnError is passed to the listener
        // unchanged. Whatever non-null object the listener returns is pushed as is for the
        // following operators.
        String val = token.getTokenValue().toString();
        Object o = fieldValuesListener.getFieldValue(val, continueOnError);
        if (o == null) {
            throw new CABCalcMissingValueException(val);
        }
        stack.push(o);
    }

    // throws a CABCalcMissingAggregateFunctionValueException exception if the value is missing
    public void getAggregateValue(CABCalcToken token, Stack<Object> stack, FieldValuesListener fieldValuesListener, boolean continueOnError) throws CABCalcMissingAggregateFunctionValueException {
        // Pops the path string that the earlier AggregateFieldPath step pushed, so that token must
        // directly precede this aggregate in the postfix list. An empty stack makes Stack.pop
        // throw EmptyStackException.
        String val = stack.pop().toString();
        // The listener receives the aggregate's token type together with the path, and its
        // non-null result replaces the path on the stack.
        Object o = fieldValuesListener.getAggregateValue(token.getTokenType(), val, continueOnError);
        if (o == null) {
            throw new CABCalcMissingAggregateFunctionValueException(token.getTokenType(), val);
        }
        stack.push(o);
    }

    /**
     * valueA is the operand popped first (the right-hand side) and valueB the one beneath it. In a
     * mixed pair the integer is promoted to BigDecimal, e.g. 1 + 0.5 gives 1.5. A CABCalcNullValue
     * on either side yields 0, not the other operand.
     */
    private <T> Number addValue(T valueA, T valueB) throws CABCalcException {
        Class aclass = valueA.getClass();
        Class bclass = valueB.getClass();
        if(aclass != CABCalcNullValue.class && bclass != CABCalcNullValue.class) {
            if(aclass == BigInteger.class && bclass == BigInteger.class) {
                return ((BigInteger)valueB).add((BigInteger)valueA);
            }

            if(aclass == BigDecimal.class && bclass == BigDecimal.class) {
                return ((BigDecimal)valueB).add((BigDecimal)valueA);
            }

            if(aclass == BigDecimal.class && bclass == BigInteger.class) {
                return (new BigDecimal((BigInteger)valueB)).add((BigDecimal)valueA);
            }

            if(aclass == BigInteger.class && bclass == BigDecimal.class) {
                return (((BigDecimal)valueB)).add(new BigDecimal((BigInteger)valueA));
            }
            // Reached for any other non-null pair, such as a Boolean or String operand.
            throw new CABCalcException("Unsupported data type");
        } else {
            return BigInteger.ZERO;
        }
    }

    /**
     * Computes valueB - valueA, i.e. left minus right. For tokens 7 3 - the first pop gives 3 as
     * valueA and the second gives 7 as valueB, so the result is 4; swapping them would reverse
     * every subtraction.
     */
    private <T> Number subtractValue(T valueA, T valueB) throws CABCalcException {
        Class aclass = valueA.getClass();
        Class bclass = valueB.getClass();
        if (aclass != CABCalcNullValue.class && bclass != CABCalcNullValue.class) {
            if (aclass == BigInteger.class && bclass == BigInteger.class) {
                return ((BigInteger) valueB).subtract((BigInteger) valueA);
            }

            if (aclass == BigDecimal.class && bclass == BigDecimal.class) {
                return ((BigDecimal) valueB).subtract((BigDecimal) valueA);
            }

            if (aclass == BigDecimal.class && bclass == BigInteger.class) {
                return (new BigDecimal((BigInteger) valueB)).subtract((BigDecimal) valueA);
            }

            if (aclass == BigInteger.class && bclass == BigDecimal.class) {
                return (((BigDecimal) valueB)).subtract(new BigDecimal((BigInteger) valueA));
            }
            throw new CABCalcException("Unsupported data type");
        } else {
            // A null operand gives 0 for the whole difference, so 5 - null is 0, not 5.
            return BigInteger.ZERO;
        }
    }
    /**
     * Two integers compare by long value, and any pair involving a decimal compares by double
     * value. So 2 equals 2.0, and 0.10 equals 0.1 regardless of BigDecimal scale. Unlike the other
     * comparisons, this one also accepts a left string against a right integer, and a left
     * ArrayList against a right String[] or BigInteger.
     */
    private <T> Boolean isEqual(T valueA, T valueB) throws CABCalcException {

        Class aclass = valueA.getClass();
        Class bclass = valueB.getClass();

        if(aclass != CABCalcNullValue.class && bclass != CABCalcNullValue.class) {

            Boolean result;

            if(aclass == BigInteger.class && bclass == BigInteger.class) {
                if(((BigInteger)valueB).longValue() == (((BigInteger)valueA)).longValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            if(aclass == BigDecimal.class && bclass == BigDecimal.class) {
                if(((BigDecimal)valueB).doubleValue() == (((BigDecimal)valueA)).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            if(aclass == BigDecimal.class && bclass == BigInteger.class) {
                if(((BigInteger)valueB).longValue() == ((BigDecimal)valueA).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }

            if(aclass == BigInteger.class && bclass == BigDecimal.class) {
                if(((BigDecimal)valueB).doubleValue() == (((BigInteger)valueA)).longValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            // The left-hand string is parsed with Integer.parseInt, so "5" against 5 is true. A
            // non-numeric or out-of-int-range string throws NumberFormatException instead of
            // returning false.
            if(bclass == String.class && aclass == BigInteger.class) {
                if(Integer.parseInt(valueB.toString()) == ((BigInteger)valueA).intValue()) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }

            // The list cases below test for the exact class ArrayList, so any other List
            // implementation, or a list on the right-hand side, falls through to the
            // unsupported-type exception.
            Iterator iterator;
            Object item;

            // every entry of the array must be found among the strings of the list
            if (bclass == ArrayList.class && aclass == String[].class) {
                // Subset test: list ["a","b","c"] against array {"a","c"} is true, while {"a","d"}
                // is false. An empty list gives false, but an empty array against a non-empty list
                // gives true because the outer loop never runs.
                String[] strings = (String[]) valueA;
                List list = (List) valueB;

                if (list.size() == 0) {
                    return false;
                } else {
                    for (int index = 0; index < strings.length; ++index) {
                        String entry = strings[index];
                        boolean found = false;

                        for (iterator = list.iterator(); iterator.hasNext(); ) {
                            item = iterator.next();
                            // a list item that is not a string means no match
                            if (item.getClass() != String.class) {
                                // The break ends the scan for this entry, so string items after
                                // the first non-string item are never checked. For example, entry
                                // "b" in ["a", 5, "b"] counts as not found.
                                break;
                            }

                            if (item.equals(entry)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            // One missing entry makes the whole comparison false, and the
                            // remaining entries are not checked.
                            return false;
                        }
                    }
                    return true;
                }
            }

            // the number must equal one of the numeric strings of the list
            if(bclass == ArrayList.class && aclass == BigInteger.class) {
                // Membership test: the right-hand integer matches if any string item of the left
                // list parses to an equal BigInteger, e.g. 3 against ["1","3"] is true.
                BigInteger number = (BigInteger) valueA;
                List list = (List)valueB;

                if(list.size() == 0) {
                    return false;
                } else {
                    iterator = list.iterator();

                    do {
                        if(!iterator.hasNext()) {
                            return false;
                        }

                        // Unlike the array case, non-string items are skipped and scanning
                        // continues. The || short-circuit keeps new BigInteger from parsing those
                        // items, but a non-numeric string reached before a match throws
                        // NumberFormatException.
                        item = iterator.next();
                    } while(item.getClass() != String.class || number.compareTo(new BigInteger(item.toString())) != 0);

                    return true;
                }
            } else {
                // Every remaining non-null pair ends here, including Boolean operands and a String
                // against anything other than a right-hand BigInteger.
                throw new CABCalcException("Unsupported data type");
            }
        } else {
            // A CABCalcNullValue on either side makes equality false, even when both sides are
            // null values.
            return false;
        }
    }
    /**
     * Only the four numeric pairings are supported here, so the strings and lists that isEqual
     * accepts throw instead. A null operand also yields false, so with a CABCalcNullValue both
     * Equals and NotEquals evaluate to false.
     */
    private <T> Boolean isNotEqual(T valueA, T valueB) throws CABCalcException {

        Class aclass = valueA.getClass();
        Class bclass = valueB.getClass();

        if(aclass != CABCalcNullValue.class && bclass != CABCalcNullValue.class) {

            Boolean result;

            if(aclass == BigInteger.class && bclass == BigInteger.class) {
                if(((BigInteger)valueB).longValue() != (((BigInteger)valueA)).longValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            if(aclass == BigDecimal.class && bclass == BigDecimal.class) {
                if(((BigDecimal)valueB).doubleValue() != (((BigDecimal)valueA)).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            if(aclass == BigDecimal.class && bclass == BigInteger.class) {
                if(((BigInteger)valueB).longValue() != ((BigDecimal)valueA).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }


            if(aclass == BigInteger.class && bclass == BigDecimal.class) {
                if(((BigDecimal)valueB).doubleValue() != (((BigInteger)valueA)).longValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            throw new CABCalcException("Unsupported data type");

        } else {
            return false;
        }
    }

    /**
     * Tests valueB <= valueA, i.e. left <= right, because valueA was popped first; for operands 2
     * then 5 the result is true. In the mixed cases the long is widened to double before
     * comparing.
     */
    private <T> Boolean isLessThanOrEqualTo(T valueA, T valueB) throws CABCalcException {

        Class aclass = valueA.getClass();
        Class bclass = valueB.getClass();

        if(aclass != CABCalcNullValue.class && bclass != CABCalcNullValue.class) {

            Boolean result;

            if(aclass == BigInteger.class && bclass == BigInteger.class) {
                if(((BigInteger)valueB).longValue() <= (((BigInteger)valueA)).longValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            if(aclass == BigDecimal.class && bclass == BigDecimal.class) {
                if(((BigDecimal)valueB).doubleValue() <= (((BigDecimal)valueA)).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            if(aclass == BigDecimal.class && bclass == BigInteger.class) {
                if(((BigInteger)valueB).longValue() <= ((BigDecimal)valueA).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }


            if(aclass == BigInteger.class && bclass == BigDecimal.class) {
                if(((BigDecimal)valueB).doubleValue() <= (((BigInteger)valueA)).longValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            throw new CABCalcException("Unsupported data type");

        } else {
            return false;
        }
    }
    /**
     * A null operand gives false here and in isGreaterThanOrEqual alike, so the two are not
     * complements when a CABCalcNullValue is involved.
     */
    private <T> Boolean isLessThan(T valueA, T valueB) throws CABCalcException {

        Class aclass = valueA.getClass();
        Class bclass = valueB.getClass();

        if(aclass != CABCalcNullValue.class && bclass != CABCalcNullValue.class) {

            Boolean result;

            if(aclass == BigInteger.class && bclass == BigInteger.class) {
                if(((BigInteger)valueB).longValue() < (((BigInteger)valueA)).longValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            if(aclass == BigDecimal.class && bclass == BigDecimal.class) {
                if(((BigDecimal)valueB).doubleValue() < (((BigDecimal)valueA)).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            if(aclass == BigDecimal.class && bclass == BigInteger.class) {
                if(((BigInteger)valueB).longValue() < ((BigDecimal)valueA).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }


            if(aclass == BigInteger.class && bclass == BigDecimal.class) {
                if(((BigDecimal)valueB).doubleValue() < (((BigInteger)valueA)).longValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            throw new CABCalcException("Unsupported data type");

        } else {
            return false;
        }
    }
    /**
     * A mixed pair compares a long with a double: 3 >= 2.5 checks 3.0 >= 2.5 and is true.
     */
    private <T> Boolean isGreaterThanOrEqual(T valueA, T valueB) throws CABCalcException {

        Class aclass = valueA.getClass();
        Class bclass = valueB.getClass();

        if(aclass != CABCalcNullValue.class && bclass != CABCalcNullValue.class) {

            Boolean result;

            if(aclass == BigInteger.class && bclass == BigInteger.class) {
                if(((BigInteger)valueB).longValue() >= (((BigInteger)valueA)).longValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            if(aclass == BigDecimal.class && bclass == BigDecimal.class) {
                if(((BigDecimal)valueB).doubleValue() >= (((BigDecimal)valueA)).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            if(aclass == BigDecimal.class && bclass == BigInteger.class) {
                if(((BigInteger)valueB).longValue() >= ((BigDecimal)valueA).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }


            if(aclass == BigInteger.class && bclass == BigDecimal.class) {
                if(((BigDecimal)valueB).doubleValue() >= (((BigInteger)valueA)).longValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            throw new CABCalcException("Unsupported data type");

        } else {
            return false;
        }
    }
    /**
     * Left greater than right: for tokens 7 3 the stack yields valueA 3 and valueB 7, so the
     * result is true.
     */
    private <T> Boolean isGreaterThan(T valueA, T valueB) throws CABCalcException {

        Class aclass = valueA.getClass();
        Class bclass = valueB.getClass();

        if(aclass != CABCalcNullValue.class && bclass != CABCalcNullValue.class) {

            Boolean result;

            if(aclass == BigInteger.class && bclass == BigInteger.class) {
                if(((BigInteger)valueB).longValue() > (((BigInteger)valueA)).longValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            if(aclass == BigDecimal.class && bclass == BigDecimal.class) {
                if(((BigDecimal)valueB).doubleValue() > (((BigDecimal)valueA)).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            if(aclass == BigDecimal.class && bclass == BigInteger.class) {
                if(((BigInteger)valueB).longValue() > ((BigDecimal)valueA).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }


            if(aclass == BigInteger.class && bclass == BigDecimal.class) {
                if(((BigDecimal)valueB).doubleValue() > (((BigInteger)valueA)).longValue()) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }

            throw new CABCalcException("Unsupported data type");

        } else {
            return false;
        }
    }

    /**
     * As with addition, an integer side is promoted to BigDecimal, so 1.5 * 2 gives 3.0 with the
     * decimal's scale. A CABCalcNullValue on either side gives 0.
     */
    private <T> Number multiplyValue(T valueA, T valueB) throws CABCalcException {
        Class aclass = valueA.getClass();
        Class bclass = valueB.getClass();
        if(aclass != CABCalcNullValue.class && bclass != CABCalcNullValue.class) {
            if(aclass == BigInteger.class && bclass == BigInteger.class) {
                return ((BigInteger)valueB).multiply((BigInteger)valueA);
            }

            if(aclass == BigDecimal.class && bclass == BigDecimal.class) {
                return ((BigDecimal)valueB).multiply((BigDecimal)valueA);
            }

            if(aclass == BigDecimal.class && bclass == BigInteger.class) {
                return (new BigDecimal((BigInteger) valueB)).multiply((BigDecimal) valueA);
            }

            if(aclass == BigInteger.class && bclass == BigDecimal.class) {
                return (((BigDecimal)valueB)).multiply(new BigDecimal((BigInteger)valueA));
            }

            throw new CABCalcException("Unsupported data type");
        } else {
            return BigInteger.ZERO;
        }
    }
    /**
     * Divides left by right (valueB / valueA). Two integers use BigInteger.divide, which truncates
     * toward zero, so 7 / 2 is 3 and -7 / 2 is -3. Once a decimal is involved the quotient takes
     * the fixed scale, so 7 / 2.0 is 3.500000000. A zero divisor throws ArithmeticException.
     */
    private <T> Number divideValue(T valueA, T valueB) throws CABCalcException {
        Class aclass = valueA.getClass();
        Class bclass = valueB.getClass();
        if(aclass != CABCalcNullValue.class && bclass != CABCalcNullValue.class) {
            if(aclass == BigInteger.class && bclass == BigInteger.class) {
                return ((BigInteger)valueB).divide((BigInteger)valueA);
            }

            if(aclass == BigDecimal.class && bclass == BigDecimal.class) {
                return ((BigDecimal)valueB).divide((BigDecimal)valueA, scale, round_mode);
            }

            if(aclass == BigDecimal.class && bclass == BigInteger.class) {
                return (new BigDecimal((BigInteger) valueB)).divide((BigDecimal) valueA, scale, round_mode);
            }

            if(aclass == BigInteger.class && bclass == BigDecimal.class) {
                return (((BigDecimal)valueB)).divide((new BigDecimal((BigInteger)valueA)), scale, round_mode);
            }

            throw new CABCalcException("Unsupported data type");
        } else {
            return BigInteger.ZERO;
        }
    }

    /**
     * Unary minus on the single popped operand. A CABCalcNullValue becomes 0 rather than staying a
     * null value, and a Boolean or any other type throws.
     */
    private <T> Number negateValue(T value) throws CABCalcException {
        Class aclass = value.getClass();
        if(aclass == CABCalcNullValue.class) {
            return BigInteger.ZERO;
        } else {
            if(aclass == BigInteger.class) {
                return ((BigInteger)value).negate();
            } else if(aclass == BigDecimal.class) {
                return ((BigDecimal)value).negate();
            }

            throw new CABCalcException("Unsupported data type");
        }

    }
    /**
     * Only Boolean operands are accepted. A CABCalcNullValue yields false, so not applied to a
     * null value is false, matching how the comparisons treat nulls.
     */
    private <T> Boolean notValue(T value) throws CABCalcException {
        Class aclass = value.getClass();
        Boolean result;
        if(aclass == CABCalcNullValue.class) {
            result = false;
        } else {
            if(aclass != Boolean.class) {
                throw new CABCalcException("Unsupported data type");
            }

            result = !((Boolean)value).booleanValue();
        }
        return result;
    }
    /**
     * Both operands were already evaluated and popped before this runs, so there is no
     * short-circuit at the expression level. A null side makes the result false, and non-Boolean
     * operands throw.
     */
    private <T> Boolean andValues(T valueA, T valueB) throws CABCalcException {

        Class aclass = valueA.getClass();
        Class bclass = valueB.getClass();

        if (aclass != CABCalcNullValue.class && bclass != CABCalcNullValue.class) {

            if (aclass == Boolean.class && bclass == Boolean.class) {
                return (((Boolean) valueB).booleanValue() && ((Boolean) valueA).booleanValue());
            } else {
                throw new CABCalcException("Unsupported data type");
            }
        } else {
            return false;
        }
    }
    /**
     * A CABCalcNullValue on either side gives false even if the other side is true, e.g. true Or
     * null evaluates to false.
     */
    private <T> Boolean orValues(T valueA, T valueB) throws CABCalcException {
        Class aclass = valueA.getClass();
        Class bclass = valueB.getClass();

        if (aclass != CABCalcNullValue.class && bclass != CABCalcNullValue.class) {

            if (aclass == Boolean.class && bclass == Boolean.class) {
                return (((Boolean) valueB).booleanValue() || ((Boolean) valueA).booleanValue());
            } else {
                throw new CABCalcException("Unsupported data type");
            }
        } else {
            return false;
        }
    }

    /**
     * Binary helpers receive stack.pop() twice as arguments. Java evaluates arguments left to
     * right, so the first argument is the right-hand operand from the top of the stack and the
     * second is the left-hand one. A unary operator needs at least one value on the stack and a
     * binary operator two, or Stack.pop throws EmptyStackException.
     */
    public void execOperation(CABCalcToken token, Stack<Object> stack) throws CABCalcException {
        Number num = null;
        Boolean bool = null;

        if (token.getTokenType() == CABCalcTokenType.UnaryMinus) {
            num = negateValue(stack.pop());
        } else if (token.getTokenType() == CABCalcTokenType.Plus) {
            num = addValue(stack.pop(), stack.pop());
        } else if (token.getTokenType() == CABCalcTokenType.Minus) {
            num = subtractValue(stack.pop(), stack.pop());
        } else if (token.getTokenType() == CABCalcTokenType.Mult) {
            num = multiplyValue(stack.pop(), stack.pop());
        } else if (token.getTokenType() == CABCalcTokenType.Div) {
            num = divideValue(stack.pop(), stack.pop());
        } else if (token.getTokenType() == CABCalcTokenType.LessThan) {
            bool = isLessThan(stack.pop(), stack.pop());
        } else if (token.getTokenType() == CABCalcTokenType.LessThanOrEqual) {
            bool = isLessThanOrEqualTo(stack.pop(), stack.pop());
        } else if (token.getTokenType() == CABCalcTokenType.GreaterThan) {
            bool = isGreaterThan(stack.pop(), stack.pop());
        } else if (token.getTokenType() == CABCalcTokenType.GreaterThanOrEqual) {
            bool = isGreaterThanOrEqual(stack.pop(), stack.pop());
        } else if (token.getTokenType() == CABCalcTokenType.Equals) {
            bool = isEqual(stack.pop(), stack.pop());
        } else if (token.getTokenType() == CABCalcTokenType.NotEquals) {
            bool = isNotEqual(stack.pop(), stack.pop());
        } else if (token.getTokenType() == CABCalcTokenType.Or) {
            bool = orValues(stack.pop(), stack.pop());
        } else if (token.getTokenType() == CABCalcTokenType.And) {
            bool = andValues(stack.pop(), stack.pop());
        } else if ((token.getTokenType() == CABCalcTokenType.Function) && token.getTokenValue().equals("not")) {
            bool = notValue(stack.pop());
        }

        // Every helper either returns a non-null value or throws, so when a branch matched exactly
        // one result is pushed. For an unmatched token, such as a function other than not, both
        // values stay null and the stack is left as it was.
        if (num != null) {
            stack.push(num);
        } else if (bool != null) {
            stack.push(bool);
        }
    }

    /**
     * Walks the tokens once in the given order, so the caller must supply them in postfix form
     * with every operator after its operands. The stack is local to this call, and separate
     * evaluations share no state.
     */
    public Object evaluateCompiledExpression(List<CABCalcToken> tokens, FieldValuesListener fieldValuesListener, boolean continueOnError) throws CABCalcException {
        Stack<Object> stack = new Stack<>();

        int i = 0;

        while (i < tokens.size()) {
            CABCalcToken tok = tokens.get(i);
            if (tok.getTokenType() == CABCalcTokenType.Integer) {
                // Integer and Decimal token text is parsed exactly into BigInteger and BigDecimal,
                // so 0.1 keeps its decimal form. Malformed text throws NumberFormatException.
                BigInteger bigInt = new BigInteger(tok.getTokenValue());
                stack.push(bigInt);
            } else if (tok.getTokenType() == CABCalcTokenType.Decimal) {
                BigDecimal bigDecimal = new BigDecimal(tok.getTokenValue());
                stack.push(bigDecimal);
            } else if (tok.getTokenType() == CABCalcTokenType.Array) {
                stack.push(tok.getTokenArrayValue());
            } else if (tok.getTokenType() == CABCalcTokenType.FieldPath) {
                getFieldValue(tok, stack, fieldValuesListener, continueOnError);
            }
            else if (tok.getTokenType() == CABCalcTokenType.AggregateFieldPath) {
                // The aggregate path is pushed as a plain string for the following aggregate token
                // to pop; it is not resolved as a field here.
                stack.push(tok.getTokenValue().toString());
            }
            else if (tok.isOperator() || tok.getTokenType() == CABCalcTokenType.Function){
                // This branch is checked before isAggregate, so a token that reports both is
                // executed as an operator.
                execOperation(tok, stack);
            }
            else if (tok.isAggregate()) {
                getAggregateValue(tok, stack, fieldValuesListener, continueOnError);
            }

            // Token types matched by no branch are skipped without touching the stack.
            i++;
        }

        // The top of the stack is the result and may be a number, a Boolean, an array or a
        // listener value. Values left beneath it are discarded, and an empty token list makes
        // Stack.pop throw EmptyStackException.
        return stack.pop();
    }

}
