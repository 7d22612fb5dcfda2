/*
 * Expands template variables of the form #(var_TYPE_{params})# in message text into generated
 * values. replaceVariables finds each match and replaces it through resolveVariable, which
 * dispatches on the type. num gives a random integer from a min/max pair, str a random
 * alphanumeric string with a length between minlen and maxlen, and seq a random item from a
 * comma-separated list. date and time give the current date and time as formatted by TimeUtils.
 * Malformed or missing parameters turn the variable into an empty string.
 */
package com.brirodor.smslater.utils;

import com.brirodor.base.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateVarUtils {
    /**
     * Group 2 is the type and group 3 the parameters. The lazy .*? stops at the first "}", so
     * "#(var_num_{min:1,max:6})#" gives type "num" and parameters "min:1,max:6".
     */
    private static Pattern varPattern = Pattern.compile("(#\\(var_(num|str|seq|date|time)_\\{(.*?)\\}\\)#)");

    private static String minMaxRegex = "\\s*min:\\s*(\\d+)\\s*,\\s*max:\\s*(\\d+)\\s*";
    private static Pattern minMaxPattern = Pattern.compile("\\s*min:\\s*(\\d+)\\s*,\\s*max:\\s*(\\d+)\\s*");

    private static String minLenMaxLenRegex = "\\s*minlen:\\s*(\\d+)\\s*,\\s*maxlen:\\s*(\\d+)\\s*";
    private static Pattern minLenMaxLenPattern = Pattern.compile("\\s*minlen:\\s*(\\d+)\\s*,\\s*maxlen:\\s*(\\d+)\\s*");

    private static String valuesRegex = "\\s*values:\\s*(\\S+)\\s*";
    private static Pattern valuesPattern = Pattern.compile("\\s*values:\\s*(\\S+)\\s*");

    private static String resolveVariable(String varType, String paramString) {
        // if the params is illegal, will return ""
        if (varType.toLowerCase().equals("num")) {
            return randomNumberValue(paramString);
        }
        else if (varType.toLowerCase().equals("str")) {
            return randomStringValue(paramString);
        }
        else if (varType.toLowerCase().equals("seq")) {
            return randomSeqValue(paramString);
        }
        else if (varType.toLowerCase().equals("date")) {
            return TimeUtils.formatTodayCompact();
        }
        else if (varType.toLowerCase().equals("time")) {
            return TimeUtils.formatCurrentTime();
        }
        return "";
    }

    /**
     * Whether the string contains template variables.
     */
    public static boolean isTemplate(String inputStr) {
        if (StringUtils.isEmpty(inputStr)) {
            return false;
        }
        Matcher matcher = varPattern.matcher(inputStr);
        if (!matcher.find()) {
            return false;
        }
        return true;
    }


    private static String randomNumberValue(String paramString) {
        if (StringUtils.isEmpty(paramString)) {
            return "";
        }
        Matcher matcher = minMaxPattern.matcher(paramString);
        if (matcher.matches()) {
            try {
                // The upper argument is max + 1, e.g. min:1,max:6 passes 1 and 7. Digits too long
                // for an int throw, and the catch returns "".
                return String.valueOf(RandomUtils.randomInRange(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) + 1));
            }
            catch(Exception e) {
                return "";
            }
        }

        return "";
    }

    private static String randomSeqValue(String paramString) {
        if (StringUtils.isEmpty(paramString)) {
            return "";
        }
        Matcher matcher = valuesPattern.matcher(paramString);
        // \S+ allows no spaces in the list, so "values:a,b,c" matches but "values: a, b" fails and
        // yields "". The trim below therefore rarely has anything to remove.
        if (matcher.matches()) {
            try {
                String strVals = matcher.group(1);
                String[] arrVals = strVals.split(",");
                if (arrVals != null) {
                    // The array length is passed as the upper argument so the random result is
                    // used directly as an index.
                    return arrVals[RandomUtils.randomInRange(0, arrVals.length)].trim();
                }
            }
            catch(Exception ee){}
        }

        return "";
    }

    private static String randomStringValue(String paramString) {
        if (StringUtils.isEmpty(paramString)) {
            return "";
        }

        Matcher matcher = minLenMaxLenPattern.matcher(paramString);
        if (matcher.matches()) {
            try {
                // commons-lang3 treats the second argument as exclusive, so minlen:4,maxlen:8
                // produces a string of 4 to 8 characters.
                return String.valueOf(org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) + 1));
            }
            catch(Exception e) {
                return "";
            }
        }
        return "";
    }

    public static String replaceVariables(String text) {
        String toReturn = text;
        if (StringUtils.isEmpty(text)) {
            return toReturn;
        }
        if (!isTemplate(text)) {
            return toReturn;
        }
        Matcher matcher = varPattern.matcher(text);
        while (matcher.find()) {
            // varPattern has three groups, so this check always holds.
            if (matcher.groupCount() >=3) {
                String part0 = matcher.group();
                String part1 = matcher.group(2);
                String part2 = matcher.group(3);
                // String.replace changes every copy of the matched text in toReturn. Repeated
                // identical variables therefore all get the first generated value, and later finds
                // of the same text change nothing.
                toReturn = toReturn.replace(part0,resolveVariable(part1,part2));
            }
        }
        return toReturn;
    }
}
