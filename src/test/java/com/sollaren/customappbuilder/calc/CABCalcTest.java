/*
 * Parses a formula once into tokens with CABCalcParser, then evaluates them with CABCalc against a
 * listener that reads the values map. The tests cover one arithmetic result and a formula that
 * references an unset field.
 */
package com.sollaren.customappbuilder.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** The formula job: a form field's formula is parsed once, then evaluated over the other fields' values. */
public class CABCalcTest {

    /**
     * JUnit builds a new test instance for each test, so this map starts empty every time.
     */
    private final Map<String, Object> values = new HashMap<>();

    private final FieldValuesListener listener = new FieldValuesListener() {
        @Override
        public Object getAggregateValue(CABCalcTokenType functionType, String fieldName, boolean keepZero) {
            // Neither formula here uses an aggregate, so null is never read from this method.
            return null;
        }

        @Override
        public Object getFieldValue(String fieldName, boolean keepZero) {
            // A field absent from the map yields null, which the missing-value test depends on.
            return values.get(fieldName);
        }
    };

    private Object evaluate(String formula) throws CABCalcException {
        List<CABCalcToken> tokens = new CABCalcParser().parseInfixExpression(formula);
        return new CABCalc().evaluateCompiledExpression(tokens, listener, false);
    }

    @Test
    public void formulaOverFieldValuesGivesTheNumber() throws CABCalcException {
        values.put("[P0F1]", new BigDecimal("2.5"));
        values.put("[P0F2]", new BigDecimal("4"));

        Object result = evaluate("[P0F1] * [P0F2] + 1");

        // compareTo ignores scale: 2.5 × 4 + 1 gives 11.0, which equals 11 even though equals
        // would not.
        assertEquals(0, new BigDecimal("11").compareTo(new BigDecimal(result.toString())));
    }

    @Test
    public void missingFieldValueIsReported() throws CABCalcException {
        values.put("[P0F1]", new BigDecimal("2"));
        try {
            // [P0F3] has no entry, so the listener returns null for it.
            evaluate("[P0F1] + [P0F3]");
            fail("a formula over a field with no value must not give a number");
        } catch (CABCalcMissingValueException expected) {
            // the missing path is what the form shows as the error
        }
    }
}
