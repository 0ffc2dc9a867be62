/*
 * Turns an infix calc expression into a postfix (reverse Polish) token list. parseInfixExpression
 * resets the scanner state, then pulls tokens one at a time from nextToken, which reads characters
 * from currIndex and classifies operators, parentheses, bracketed field paths or arrays, quoted
 * strings, numbers and words. Each token is placed by shunting-yard rules: operands go straight to
 * the output, while operators and function names wait on a stack ordered by precedence and
 * associativity. The two methods share prevToken, which decides between unary and binary minus,
 * and prevAggregateToken, which the parse loop sets on an aggregate keyword so that later field
 * paths scan as AggregateFieldPath. All of this state lives in fields, so an instance handles one
 * expression at a time.
 */
package com.sollaren.customappbuilder.calc;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CABCalcParser {

    private static final Logger Log = LoggerFactory.getLogger(CABCalcParser.class);

    /**
     * Index of the next character nextToken will examine; each emitted token moves it past that
     * token's last character.
     */
    private int currIndex;
    /**
     * Index of the final character, that is length minus one, so an empty expression gives -1 and
     * scanning ends at once.
     */
    private int lastIndex;
    private String infixChars;
    /**
     * Operator stack for the shunting-yard pass; parseInfixExpression replaces it with a new one
     * on every call.
     */
    private Stack<CABCalcToken> stack;

    /**
     * Last token nextToken returned, or null at the start; a '-' that follows null, an operator or
     * '(' is read as unary.
     */
    private CABCalcToken prevToken;
    // If in the middle of an aggregate function we will set this variable.
    // This is needed to turn a FieldPath into an AggregateFieldPath.
    private CABCalcToken prevAggregateToken;

    public CABCalcParser() {
        // do nothing...
    }

    // Used to output tokens for debugging purposes...
    public void dumpTokens(List<CABCalcToken> tokens) {
        // Logs each token's value string at debug level, in list order.
        for (CABCalcToken token : tokens)
            Log.debug("Token: {}", token.getTokenValue().toString());
    }

    /**
     * Returns the next token of the infix expression, or null when done scanning.
     */
    public CABCalcToken nextToken() throws CABCalcParseException {

        // Stays null when only whitespace remains; that null ends the caller's loop and also
        // resets prevToken below.
        CABCalcToken token = null;

        // Skip whitespace...
        while (currIndex <= lastIndex && Character.isWhitespace(infixChars.charAt(currIndex))) {
            currIndex++;
        }

        // Return when done scanning...
        if (currIndex <= lastIndex) {

            // Precedence rises with binding strength: or and comma 1, and 2, eq/ne 3, gt/ge/lt/le
            // 4, plus and minus 5, times, divide and mod 6, unary minus 7, functions and
            // aggregates 8, parentheses 0.
            if (infixChars.charAt(currIndex) == '+') {

                // Plus token...
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.Plus);
                token.setTokenValue("+");
                token.setPrecedence((short) 5);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                currIndex++;

            }
            else if (infixChars.charAt(currIndex) == '-') {

                // If there are no previous tokens or there are tokens
                // and the previous token is an operator, we know that
                // this must be a unary minus.
                if (prevToken == null || prevToken.isOperator() || prevToken.getTokenValue().equals("(")) {

                    // In "2*-3" the '-' follows the Mult token and becomes UnaryMinus; being right
                    // associative, a second unary minus in "--3" does not pop the first, because
                    // neither has higher precedence.
                    token = new CABCalcToken();
                    token.setTokenType(CABCalcTokenType.UnaryMinus);
                    token.setAssociativity(CABCalcAssociativity.RightAssociative);
                    token.setTokenValue("-");
                    token.setPrecedence((short) 7);

                }
                else {

                    // Minus token...
                    token = new CABCalcToken();
                    // Binary minus shares precedence 5 with plus, so "8-3-2" pops left to right.
                    token.setTokenType(CABCalcTokenType.Minus);
                    token.setTokenValue("-");
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                    token.setPrecedence((short) 5);

                }
                currIndex++;

            }
            else if (infixChars.charAt(currIndex) == '*') {

                // Mult token...
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.Mult);
                token.setTokenValue("*");
                token.setPrecedence((short) 6);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                currIndex++;

            }
            else if (infixChars.charAt(currIndex) == '/') {

                // Div token...
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.Div);
                token.setTokenValue("/");
                token.setPrecedence((short) 6);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                currIndex++;

            }
            else if (infixChars.charAt(currIndex) == '%') {

                // Mod token...
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.Mod);
                token.setTokenValue("%");
                token.setPrecedence((short) 6);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                currIndex++;

            }
            else if (infixChars.charAt(currIndex) == '(') {

                // Left paren token...
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.LeftParen);
                token.setTokenValue("(");
                // Precedence 0 is below every operator, so an arriving operator never outranks a
                // '(' and the pop loop stops beneath it.
                token.setPrecedence((short) 0);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                currIndex++;

            }
            else if (infixChars.charAt(currIndex) == ')') {

                // Right paren token...
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.RightParen);
                token.setTokenValue(")");
                token.setPrecedence((short) 0);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                currIndex++;

            }
            else if (infixChars.charAt(currIndex) == '[') {

                // Bracketed token... Could be an unquoted field path or an array.

                int tempIndex;
                boolean hasBrackets = false;
                boolean isPath = false;
                String value;

                // Scan for ending bracket...
                for (tempIndex = currIndex; tempIndex <= lastIndex; tempIndex++) {
                    if (infixChars.charAt(tempIndex) == 'P') {
                        isPath = true;
                    }
                    if (infixChars.charAt(tempIndex) == ']') {
                        // Step past the ']' so both the substring and the new currIndex include
                        // it.
                        tempIndex++;
                        hasBrackets = true;
                        break;
                    }
                }

                // Grab value...
                value = infixChars.substring(currIndex, tempIndex);

                // Emit token and advance to next token if successful...
                if (hasBrackets) {

                    token = new CABCalcToken();
                    // "[1,2,3]" becomes an Array whose parts are "1", "2" and "3", with tokenValue
                    // left unset; "[P1]" becomes a FieldPath whose value keeps both brackets.
                    token.setTokenType(isPath ? CABCalcTokenType.FieldPath : CABCalcTokenType.Array);

                    // Array?
                    if (token.getTokenType() == CABCalcTokenType.Array) {
                        // Trims [ and ] from both ends of the string, then splits the remaining string by comma.
                        token.setTokenArrayValue(value.substring(1, value.length()-1).split(","));
                    } else {
                        // Field path value.  If we are in the middle of an aggregate then the field path becomes an aggregate field path.
                        if (prevAggregateToken != null) {
                            // parseInfixExpression sets prevAggregateToken when it pushes an
                            // aggregate keyword, before asking for the next token, so in
                            // "sum([P1])" the "[P1]" arrives as AggregateFieldPath.
                            token.setTokenType(CABCalcTokenType.AggregateFieldPath);
                        }
                        token.setTokenValue(value);
                    }
                    currIndex = tempIndex;
                }
                else {
                    // Without a ']' the reported value runs from the '[' to the end of the text.
                    throw new CABCalcParseException("Missing ending bracket", currIndex, value);
                }

            }
            else if (infixChars.charAt(currIndex) == '"') {

                // String literal token...
                int tempIndex;
                boolean hasQuotes = false;
                String value;

                // Scan for ending quote...
                for (tempIndex = currIndex + 1; tempIndex <= lastIndex; tempIndex++) {
                    if (infixChars.charAt(tempIndex) == '"') {
                        // Step past the closing quote so currIndex resumes after it.
                        tempIndex++;
                        hasQuotes = true;
                        break;
                    }
                }

                // Grab value...
                value = infixChars.substring(currIndex, tempIndex - 1);

                // Emit token and advance to next token if successful...
                if (hasQuotes) {

                    token = new CABCalcToken();
                    token.setTokenType(CABCalcTokenType.String);
                    token.setTokenValue(value.substring(1));
                    currIndex = tempIndex;

                }
                else {
                    throw new CABCalcParseException("Missing ending quote", currIndex, value);
                }

            }
            else if (infixChars.charAt(currIndex) == ',') {

                // Comma token...
                token = new CABCalcToken();
                token.setTokenValue(",");
                token.setTokenType(CABCalcTokenType.Comma);
                token.setPrecedence((short) 1);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                currIndex++;

            }
            else if (Character.isDigit(infixChars.charAt(currIndex)) || infixChars.charAt(currIndex) == '.') {

                // Numeric literal token...
                boolean isDecimal;
                boolean isInvalid;
                int tempIndex;
                String value;

                // Scan for decimal...
                for (isDecimal = false, isInvalid = false, tempIndex = currIndex; tempIndex <= lastIndex; tempIndex++) {
                    if (infixChars.charAt(tempIndex) == '.') {
                        if (isDecimal) {
                            isInvalid = true;
                            break;
                        }
                        isDecimal = true;
                    } else {
                        if (!Character.isDigit(infixChars.charAt(tempIndex))) {
                            break;
                        }
                    }
                }

                // Grab value...
                value = infixChars.substring(currIndex, tempIndex);

                // Emit token and advance to next token if successful...
                if (!isInvalid) {

                    token = new CABCalcToken();
                    token.setTokenType(isDecimal ? CABCalcTokenType.Decimal : CABCalcTokenType.Integer);
                    token.setTokenValue(value);
                    currIndex = tempIndex;

                }
                else {
                    throw new CABCalcParseException("Invalid decimal", currIndex, value);
                }

            }
            else if (Character.isLetter(infixChars.charAt(currIndex))) {

                // Letters...

                int tempIndex;
                String value;

                // Scan for end of alnum token...
                for (tempIndex = currIndex + 1; tempIndex <= lastIndex; tempIndex++) {
                    if (!Character.isLetterOrDigit(infixChars.charAt(tempIndex))) {
                        break;
                    }
                }

                // Grab lowercased value and advance to next token...
                value = infixChars.substring(currIndex, tempIndex);
                // Lowercasing makes keywords case-insensitive, so "SUM" and "Sum" both become Sum,
                // and function names reach the output lowercased.
                value = value.toLowerCase();
                currIndex = tempIndex;

                // Emit token...
                token = new CABCalcToken();
                token.setTokenValue(value);

                // Logical Operators (AlnumOps)
                if (token.getTokenValue().equals("eq")) {
                    token.setTokenType(CABCalcTokenType.Equals);
                    token.setPrecedence((short) 3);
                }
                else if (token.getTokenValue().equals("ne")) {
                    token.setTokenType(CABCalcTokenType.NotEquals);
                    token.setPrecedence((short) 3);
                }
                else if (token.getTokenValue().equals("gt")) {
                    token.setTokenType(CABCalcTokenType.GreaterThan);
                    token.setPrecedence((short) 4);
                }
                else if (token.getTokenValue().equals("ge")) {
                    token.setTokenType(CABCalcTokenType.GreaterThanOrEqual);
                    token.setPrecedence((short) 4);
                }
                else if (token.getTokenValue().equals("lt")) {
                    token.setTokenType(CABCalcTokenType.LessThan);
                    token.setPrecedence((short) 4);
                }
                else if (token.getTokenValue().equals("le")) {
                    token.setTokenType(CABCalcTokenType.LessThanOrEqual);
                    token.setPrecedence((short) 4);
                }
                else if (token.getTokenValue().equals("and")) {
                    token.setTokenType(CABCalcTokenType.And);
                    token.setPrecedence((short) 2);
                }
                else if (token.getTokenValue().equals("or")) {
                    token.setTokenType(CABCalcTokenType.Or);
                    token.setPrecedence((short) 1);
                }
                else if (token.getTokenValue().equals("sum")) {
                    token.setTokenType(CABCalcTokenType.Sum);
                    token.setPrecedence((short) 8);
                }
                else if (token.getTokenValue().equals("min")) {
                    token.setTokenType(CABCalcTokenType.Min);
                    token.setPrecedence((short) 8);
                }
                else if (token.getTokenValue().equals("max")) {
                    token.setTokenType(CABCalcTokenType.Max);
                    token.setPrecedence((short) 8);
                }
                else if (token.getTokenValue().equals("avg")) {
                    token.setTokenType(CABCalcTokenType.Avg);
                    token.setPrecedence((short) 8);
                }
                else if (token.getTokenValue().equals("count")) {
                    token.setTokenType(CABCalcTokenType.Count);
                    token.setPrecedence((short) 8);
                }
                else {
                    // Any other word becomes a Function named by its lowercased text; like an
                    // aggregate, it is pushed and then emitted after its argument group closes.
                    token.setTokenType(CABCalcTokenType.Function);
                    token.setPrecedence((short) 8);
                }

                // Functions and aggregates get no associativity.
                if (token.getTokenType() != CABCalcTokenType.Function && !token.isAggregate()) {
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                }

            }
            else {
                // Invalid token, we should throw a parse exception...
                throw new CABCalcParseException("Unknown character", currIndex, null);
            }

        }

        // Recorded even when null, so after the end of input the next scan starts with no previous
        // token.
        prevToken = token;
        return token;
    }

    /**
     * Entry point for parsing an infix expression into an array of tokens. This
     * implementation uses the standard Shunting Yard algorithm.
     */
    public List<CABCalcToken> parseInfixExpression(String infixExpression) throws CABCalcParseException {

        prevToken = null; // Always set to null at the beginning
        prevAggregateToken = null;
        // Resets currIndex and lastIndex, and the fresh stack below drops anything left over from
        // an earlier parse.
        setInfixExpression(infixExpression);
        stack = new Stack<>();

        CABCalcToken token, o1;
        List<CABCalcToken> output = new ArrayList<>();

        // nextToken runs lazily, one token per iteration, so a change this loop makes to
        // prevAggregateToken affects how the following characters are classified.
        while ((token = nextToken()) != null) {

            if (token.isOperand()) {
                output.add(token);
            }
            else if (token.getTokenType() == CABCalcTokenType.Function || token.isAggregate()) {
                // Entering an aggregate function...
                if (token.isAggregate()) {
                    // Kept until the next right paren, turning field paths scanned in between into
                    // AggregateFieldPath.
                    prevAggregateToken = token;
                }
                // A function name waits beneath its '(' and is emitted when the ')' that removes
                // that '(' is processed, so it follows its arguments: "max([P1],[P2])" gives [P1]
                // [P2] max.
                stack.push(token);
            }
            else if (token.getTokenType() == CABCalcTokenType.Comma) {
                // Commas are skipped.
            }
            else if (token.isOperator()) {
                // Stack.peek throws EmptyStackException rather than returning null, so draining to
                // the bottom leaves the loop through the catch, and the token is then pushed.
                try {
                    // Pops while the top outranks the new operator, or ties with it when the new
                    // one is left associative: "1+2*3" gives 1 2 3 * +, and "8-3-2" gives 8 3 - 2
                    // -.
                    while ((o1 = stack.peek()) != null && ((o1.getPrecedence() > token.getPrecedence())
                        || (token.getAssociativity() == CABCalcAssociativity.LeftAssociative && token.getPrecedence() == o1.getPrecedence()))) {
                        o1 = stack.pop();
                        if (o1.getTokenType() != CABCalcTokenType.LeftParen)
                            output.add(o1);
                    }
                }
                catch (EmptyStackException ex1) {
                    // moving on...
                }
                stack.push(token);
            }
            else if (token.getTokenType() == CABCalcTokenType.LeftParen) {
                stack.push(token);
            }
            else if (token.getTokenType() == CABCalcTokenType.RightParen) {
                try {
                    // Outputs everything above the nearest '(' and then drops that '('; emptying
                    // the stack without finding one lands in the catch below.
                    while ((o1 = stack.pop()).getTokenType() != CABCalcTokenType.LeftParen) {
                        output.add(o1);
                    }
                    // A Function or aggregate sitting directly under the '(' owns this group, so
                    // it goes to the output right after its arguments.
                    if (!stack.isEmpty() && (stack.peek().getTokenType() == CABCalcTokenType.Function || stack.peek().isAggregate())) {
                        output.add(stack.pop());
                    }

                    // Back out of aggregate context if this the end of the aggregate paren section.
                    if (prevAggregateToken != null) {
                        prevAggregateToken = null;
                    }
                }
                catch (EmptyStackException ex1) {
                    // The reported position is just past the ')' because nextToken has already
                    // advanced currIndex.
                    throw new CABCalcParseException("Unbalanced parentheses", currIndex, null);
                }
            }
        }

        try {
            // Moves the remaining operators and functions to the output, top first; a leftover '('
            // is dropped without an error, and the empty-stack exception ends the loop.
            while ((o1 = stack.pop()) != null) {
                if (o1.getTokenType() != CABCalcTokenType.LeftParen)
                    output.add(o1);
            }
        }
        catch (EmptyStackException ex1) {
            // moving on...
        }

        return output;
    }

    /**
     * Must run before nextToken is called directly; for an empty string lastIndex becomes -1, so
     * nextToken returns null at once.
     */
    public void setInfixExpression(String infixChars) {
        this.infixChars = infixChars;
        currIndex = 0;
        lastIndex = infixChars.length() - 1;
    }
}
