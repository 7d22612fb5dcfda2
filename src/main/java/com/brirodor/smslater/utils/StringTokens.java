/*
 * Splits text into words on runs of whitespace after trimming, e.g. "  a  b " gives [a, b]; null,
 * empty or all-whitespace input gives an empty list and a count of zero.
 */
package com.brirodor.smslater.utils;

import java.util.ArrayList;
import java.util.List;

public class StringTokens {

    private StringTokens() {
    }

    public static int countWords(String input) {
        return splitWords(input).size();
    }

    public static List<String> splitWords(String input) {
        List<String> result = new ArrayList<>();
        if (input == null) return result;

        input = input.trim();
        if (input.length() == 0) return result;

        String[] tokens = input.split("\\s+");
        for (String token : tokens) {
            if (!token.trim().isEmpty()) {
                result.add(token.trim());
            }
        }
        return result;
    }
}
