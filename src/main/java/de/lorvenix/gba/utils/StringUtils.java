/*
 * Null-tolerant string checks: null counts as empty, and isNotBlank also treats text that is only
 * whitespace as blank.
 */
package de.lorvenix.gba.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
