/*
 * Accepts a string only when Hutool's email validator passes and it holds no single quote or curly
 * brace.
 */
package com.quavirel.mail.util;

import cn.hutool.core.lang.Validator;

public class EmailValidateUtil {

    public static boolean isEmail(String value) {
        return Validator.isEmail(value) && !value.contains("'") && !value.contains("{") && !value.contains("}");
    }

    public static boolean isNotEmail(String value) {
        return !isEmail(value);
    }
}
