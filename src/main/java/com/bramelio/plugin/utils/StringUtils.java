/*
 * Blank check in which trim drops every character up to U+0020, so tabs and newlines alone count
 * as blank.
 */
package com.bramelio.plugin.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * null、空串或只含空白时为 true
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
