/*
 * Blank check: null, empty, or only whitespace; " " counts as blank.
 */
package com.ai.aif.msgframe.common.util;

/**
 * 字符串工具类<br>
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** null、空串或只含空白时为true */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
