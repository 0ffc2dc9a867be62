/*
 * Enumerates the two associativity directions, left and right.
 */
package com.sollaren.customappbuilder.calc;

public enum CABCalcAssociativity {
    LeftAssociative,
    RightAssociative
}
