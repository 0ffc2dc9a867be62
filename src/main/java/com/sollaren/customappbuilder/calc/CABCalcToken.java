/*
 * Mutable token record built by CABCalcParser: its type, its text or array parts, and the
 * precedence and associativity that the shunting-yard loop compares. The is* helpers sort types
 * into operands, operators and aggregates, which decides the branch of the parse loop that handles
 * a token.
 */
package com.sollaren.customappbuilder.calc;

import java.io.Serializable;

public class CABCalcToken implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null on operands, strings, functions and aggregates, because the parser sets it only
     * for operators, parentheses and comma.
     */
    private CABCalcAssociativity associativity;
    /**
     * A higher value binds tighter; it defaults to 0 when never set, the same as a parenthesis.
     */
    private short precedence;
    /**
     * Filled only for Array tokens, whose tokenValue the parser leaves null.
     */
    private String[] tokenArrayValue;
    private CABCalcTokenType tokenType;
    private String tokenValue;

    public CABCalcToken() {
        // do nothing...
    }

    public CABCalcAssociativity getAssociativity() {
        return associativity;
    }

    public short getPrecedence() {
        return precedence;
    }

    /**
     * Returns the stored array itself, so changes made to it show in the token.
     */
    public String[] getTokenArrayValue() {
        return tokenArrayValue;
    }

    public CABCalcTokenType getTokenType() {
        return tokenType;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public boolean isAggregate() {
        return this.tokenType == CABCalcTokenType.Sum
            || this.tokenType == CABCalcTokenType.Min
            || this.tokenType == CABCalcTokenType.Max
            || this.tokenType == CABCalcTokenType.Avg
            || this.tokenType == CABCalcTokenType.Count;
    }

    /**
     * These types go straight to the parser's output; String, Comma, parentheses and the word
     * types are not among them.
     */
    public boolean isOperand() {
        return this.tokenType == CABCalcTokenType.Integer
            || this.tokenType == CABCalcTokenType.Decimal
            || this.tokenType == CABCalcTokenType.FieldPath
            || this.tokenType == CABCalcTokenType.AggregateFieldPath
            || this.tokenType == CABCalcTokenType.Array;
    }

    /**
     * These fourteen types exclude Comma and parentheses; a '-' scanned right after any of them
     * becomes UnaryMinus.
     */
    public boolean isOperator() {
        return this.tokenType == CABCalcTokenType.Plus
            || this.tokenType == CABCalcTokenType.Minus
            || this.tokenType == CABCalcTokenType.UnaryMinus
            || this.tokenType == CABCalcTokenType.Mult
            || this.tokenType == CABCalcTokenType.Div
            || this.tokenType == CABCalcTokenType.Mod
            || this.tokenType == CABCalcTokenType.And
            || this.tokenType == CABCalcTokenType.Or
            || this.tokenType == CABCalcTokenType.Equals
            || this.tokenType == CABCalcTokenType.NotEquals
            || this.tokenType == CABCalcTokenType.GreaterThan
            || this.tokenType == CABCalcTokenType.GreaterThanOrEqual
            || this.tokenType == CABCalcTokenType.LessThan
            || this.tokenType == CABCalcTokenType.LessThanOrEqual;
    }

    public void setAssociativity(CABCalcAssociativity associativity) {
        this.associativity = associativity;
    }

    /**
     * Takes an int but stores a short, so values outside the short range wrap.
     */
    public void setPrecedence(int precedence) {
        this.precedence = (short)precedence;
    }

    public void setTokenArrayValue(String[] tokenArrayValue) {
        this.tokenArrayValue = tokenArrayValue;
    }

    public void setTokenType(CABCalcTokenType tokenType) {
        this.tokenType = tokenType;
    }

    public void setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
    }
}
