/*
 * Lists the token kinds a calc expression can hold: arithmetic, comparison and logical operators,
 * parentheses, literals, field paths, arrays, functions and five aggregates. CABCalcToken's
 * helpers group these into operands, operators and aggregates.
 */
package com.sollaren.customappbuilder.calc;

public enum CABCalcTokenType {
    UnknownTokenType,
    Plus,     // +
    Minus,    // -
    UnaryMinus,  // -
    Mult,     // *
    Div,      // /
    Mod,      // %
    Comma,    // ,

    Equals,         // eq
    NotEquals,      // ne
    GreaterThan,    // gt
    LessThan,       // lt
    GreaterThanOrEqual, // ge
    LessThanOrEqual,    // le

    And, Or,

    TrueLiteral,  FalseLiteral,
    LeftParen, RightParen,

    FieldPath,
    Array,
    Function,
    Integer,
    Decimal,
    String,
    DateVal, TimeVal, DateTimeVal,
    Sum, Min, Max, Avg, Count,
    AggregateFieldPath
}
