/*
 * Builds a regex from a stored key in which "(dynamic_content)" marks a capturing wildcard, then
 * splices a replacement into the captured part of a match. buildWildcardRegex anchors the pattern
 * at the start or end when keyValue sits at the start or end of storedKey. replaceDynamicContent
 * expects a matcher from that pattern.
 */
package com.brirodor.smslater.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WildcardUtils {
    public static String buildWildcardRegex(String keyValue, String storedKey) {
        int startIndex = storedKey.indexOf(keyValue);
        int endIndex = keyValue.length() + startIndex;
        // Pattern.quote wraps the key in \Q...\E. Replacing the marker with \E(.*)\Q closes the
        // literal, inserts capture group 1 and reopens the literal.
        String regexPattern = Pattern.quote(storedKey).replace("(dynamic_content)", "\\E(.*)\\Q");
        if (startIndex == 0) {
            regexPattern = "(?s)^" + regexPattern + ".*";
        } else if (endIndex == storedKey.length()) {
            regexPattern = "(?s).*" + regexPattern + "$";
        } else {
            regexPattern = "(?s).*" + regexPattern + ".*";
        }
        return regexPattern;
    }

    public static String replaceDynamicContent(Matcher matcher, String input, String replacement) {
        if (matcher != null && matcher.matches()) {
            // Only the text captured by group 1 is replaced, and everything around it is kept.
            // When the matcher is null or does not fully match, the method returns null.
            return input.substring(0, matcher.start(1)) + replacement + input.substring(matcher.end(1));
        }
        return null;
    }
}
