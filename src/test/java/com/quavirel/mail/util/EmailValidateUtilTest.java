/*
 * Checks that EmailValidateUtil.isEmail accepts a plain address but rejects the same shape once it
 * contains a single quote, an opening brace or a closing brace.
 */
package com.quavirel.mail.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EmailValidateUtilTest {

    @Test
    void rejectsQuotesAndBracesInOtherwiseValidAddresses() {
        assertTrue(EmailValidateUtil.isEmail("ab@example.com"));
        assertFalse(EmailValidateUtil.isEmail("a'b@example.com"));
        assertFalse(EmailValidateUtil.isEmail("a{b@example.com"));
        assertFalse(EmailValidateUtil.isEmail("ab}@example.com"));
    }
}
