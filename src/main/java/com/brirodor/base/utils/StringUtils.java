package com.brirodor.base.utils;

import java.nio.charset.Charset;

public class StringUtils {

    // GB2312 area-position codes where each initial letter begins (first-level hanzi, by pinyin)
    private static final int[] GB_LETTER_STARTS = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212,
            3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    private static final char[] GB_LETTERS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o',
            'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z'};

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * True when the string is not empty and holds only digits.
     */
    public static boolean isNumeric(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when Integer.parseInt accepts the string.
     */
    public static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Counts the non-overlapping occurrences of sub in text.
     */
    public static int countOccurrences(String text, String sub) {
        if (isEmpty(text) || isEmpty(sub)) {
            return 0;
        }
        int count = 0;
        int index = text.indexOf(sub);
        while (index >= 0) {
            count++;
            index = text.indexOf(sub, index + sub.length());
        }
        return count;
    }

    public static boolean isChinese(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    /**
     * Each common Chinese character becomes the initial letter of its pinyin (lower case); other
     * characters stay as they are.
     */
    public static String toPinyin(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Charset gb2312 = Charset.forName("GB2312");
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            char letter = c;
            if (isChinese(c)) {
                byte[] bytes = String.valueOf(c).getBytes(gb2312);
                if (bytes.length == 2) {
                    int code = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
                    for (int k = 0; k < GB_LETTERS.length; k++) {
                        if (code >= GB_LETTER_STARTS[k] && code < GB_LETTER_STARTS[k + 1]) {
                            letter = GB_LETTERS[k];
                            break;
                        }
                    }
                }
            }
            sb.append(letter);
        }
        return sb.toString();
    }
}
