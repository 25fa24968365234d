/*
 * Checks MathUtils.addOrSubtractDecimal on three-decimal strings: results keep three decimals and
 * the right sign, below one and across zero. An operand that is null or not in three-decimal form
 * counts as zero, so 12.5 + 1.000 gives 1.000.
 */
package de.telneria.g_code2grbl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// The positions GRBL reports are added and subtracted as thousandths, without floating point.
public class MathUtilsTest {

    @Test
    public void addOrSubtractDecimalKeepsThreeDecimalsAndTheSign() {
        assertEquals("3.750", MathUtils.addOrSubtractDecimal("1.500", "2.250", '+'));
        assertEquals("-0.500", MathUtils.addOrSubtractDecimal("0.100", "0.600", '-'));
        assertEquals("-0.050", MathUtils.addOrSubtractDecimal("0.000", "0.050", '-'));
        assertEquals("-0.005", MathUtils.addOrSubtractDecimal("0.000", "0.005", '-'));
        assertEquals("-2.005", MathUtils.addOrSubtractDecimal("-1.005", "1.000", '-'));
    }

    @Test
    public void addOrSubtractDecimalCountsAMalformedValueAsZero() {
        assertEquals("1.000", MathUtils.addOrSubtractDecimal("12.5", "1.000", '+'));
        assertEquals("5.000", MathUtils.addOrSubtractDecimal("5.000", null, '-'));
        assertEquals("2.000", MathUtils.addOrSubtractDecimal("2.000", "1.0x0", '+'));
    }
}
