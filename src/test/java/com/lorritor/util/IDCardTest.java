package com.lorritor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IDCardTest {

    @Test
    public void numberNeedsLengthDateAndCheckDigit() {
        assertTrue(IDCard.isValidate("11010519491231002X"));
        assertTrue(IDCard.isValidate("11010519491231002x"));
        assertFalse(IDCard.isValidate("110105194912310021"));
        assertFalse(IDCard.isValidate("11010519490231002X"));
        assertFalse(IDCard.isValidate("1101051949123100"));
        assertFalse(IDCard.isValidate(null));
    }

    @Test
    public void namesAreChineseWithOptionalMiddleDot() {
        assertTrue(IDCard.isChinaName("张三"));
        assertTrue(IDCard.isChinaName("阿依古丽·买买提"));
        assertFalse(IDCard.isChinaName("张"));
        assertFalse(IDCard.isChinaName("Zhang San"));
        assertFalse(IDCard.isChinaName(""));
    }

    @Test
    public void numberIsMaskedInTheMiddle() {
        assertEquals("110105********002X", IDCard.formatIDCardNumber("11010519491231002X"));
    }
}
