/*
 * Decides which stored rules apply to an incoming message and rewrites the message body for the
 * rules that match. matchRules loads rules through RuleDao and runs matchesRule for each enabled
 * one. matchesRule checks, in order, the rule time, the time range, the rule type (sender,
 * content, both or any message), the exclusion lists and the contact or group filters. On a match,
 * static and then dynamic replace rules change the MessageIn body in place, so later rules in the
 * same matchRules call see the rewritten text. The constructor's Context is used for logging, time
 * checks and contact lookups.
 */
package com.brirodor.smslater.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.brirodor.base.utils.ContactUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.AppConstants;
import com.brirodor.smslater.db.RuleDao;
import com.brirodor.smslater.domain.MessageIn;
import com.brirodor.smslater.domain.ReplaceDynamicRule;
import com.brirodor.smslater.domain.ReplaceRule;
import com.brirodor.smslater.domain.Rule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuleMatcher {
    /**
     * One Gson instance is shared by all RuleMatcher objects to parse the dynamic replace rule
     * JSON.
     */
    private static Gson gson = new Gson();

    /**
     * 判断消息是否被规则的排除号码或排除关键词排除
     *
     * @param rule
     * @param fromAddress
     * @param body
     * @return
     */
    private boolean isExcluded(Rule rule, String fromAddress, String body) {
        // byKeyword is only tested when no exclude number matched, so a number hit skips the body
        // scan.
        boolean byNumber = false, byKeyword = false;

        // 先匹配号码
        if (rule.getExcludeNumbers() != null && rule.getExcludeNumbers().length() > 0 && fromAddress != null) {

            // Exclude numbers are space separated; an entry can hold a space written as "__",
            // which decodeSpaces turns back before matching.
            String[] settings = rule.getExcludeNumbers().split(" ");

            if (settings != null && settings.length > 0) {
                for (int i = 0; i < settings.length; i++) {
                    if (settings[i].length() == 0)
                        continue;
                    // Each entry goes through matchNumberPattern, so "*" wildcards work here too,
                    // e.g. "106*" excludes a sender whose stripped number starts with 106.
                    if (matchNumberPattern(fromAddress, RuleMatcher.decodeSpaces(settings[i]))) {
                        byNumber = true;
                        break;
                    }
                }
            }
        }

        if (!byNumber && rule.getExcludeKeywords() != null && rule.getExcludeKeywords().length() > 0 && body != null) {
            String[] excludes = rule.getExcludeKeywords().split(" ");

            if (excludes != null && excludes.length > 0) {
                for (int i = 0; i < excludes.length; i++) {
                    if (excludes[i].length() == 0)
                        continue;
                    // Exclude keywords are plain, case-sensitive substrings of the body, with no
                    // wildcards.
                    if (body.contains(excludes[i])) {
                        byKeyword = true;
                        break;
                    }
                }
            }
        }

        return byNumber || byKeyword;
    }

    /**
     * 执行一个字符串的匹配，支持所有匹配模式
     *
     * @param sourceText
     * @param matchingText
     * @param matchingType
     * @return
     */
    private static boolean matchText(String sourceText, String matchingText, int matchingType) {
        // matchingType 0 is substring, 1 equality, 2 prefix and 3 suffix, and unknown values fall
        // back to substring. Only sourceText is trimmed, except for equality, where both sides
        // are: " 10086 " equals "10086" under type 1.
        switch (matchingType) {
            case 2:
                return sourceText.trim().startsWith(matchingText);

            case 0:
                return sourceText.trim().indexOf(matchingText) != -1;

            case 1:
                return sourceText.trim().equals(matchingText.trim());

            case 3:
                return sourceText.trim().endsWith(matchingText);

            default:
                return sourceText.trim().indexOf(matchingText) != -1;
        }
    }


    // check if a rule matches incoming message by important message content
    private static boolean matchesFromContent(Rule rule, String smsContent) {

        boolean realMatchPerRule2 = false;

        String filterText = rule.getFromContent();
        int matchingType = rule.getFromContentMatchType();

        // Case-insensitive rules lower-case both the filter and the message up front, so every
        // comparison below follows that choice.
        if (rule.isFromContentCaseInsensitive() && filterText != null && smsContent != null) {
            filterText = filterText.toLowerCase();
            smsContent = smsContent.toLowerCase();
        }

        if (filterText != null && filterText.trim().length() > 0 && smsContent != null) {
            // A filter containing a space is a keyword list; a filter without one is a single
            // substring that matches whatever matchingType is set.
            if (filterText.indexOf(" ") != -1) {
                String[] keyWords = filterText.trim().split(" ");
                // 0: 任一关键词匹配即可; 1: 所有关键词都需匹配
                if (matchingType == 0) {
                    for (String key : keyWords) {
                        // Repeated spaces such as "a  b" yield empty pieces, which are skipped so
                        // they cannot match every message.
                        if (key.trim().length() == 0)
                            continue;
                        if (smsContent.trim().indexOf(key) != -1) {
                            realMatchPerRule2 = true;
                            break;
                        }
                    }
                } else if (matchingType == 1) {
                    // Starts true and turns false at the first keyword missing from the message;
                    // it cannot stay true from empty pieces alone, since the trimmed filter is
                    // non-empty.
                    realMatchPerRule2 = true;
                    for (String key : keyWords) {
                        if (key.trim().length() == 0)
                            continue;

                        if (smsContent.trim().indexOf(key) == -1) {
                            realMatchPerRule2 = false;
                            break;
                        }
                    }
                }

            } else {
                if (smsContent.trim().indexOf(filterText) != -1) {
                    realMatchPerRule2 = true;
                }
            }
        }

        return realMatchPerRule2;
    }

    // check if a rule matches incoming message by from number
    private static boolean matchesFromNumber(Rule rule, String fromAddress) {

        boolean realMatchPerFromField = false;

        String filterText = rule.getFrom();
        int matchingType = rule.getFromNumberMatchType();

        if (filterText != null && filterText.trim().length() > 0 && fromAddress != null) {
            // Sender filters with spaces are entry lists: the sender matches when any entry
            // matches through matchText with the rule's number match type, and "__" inside an
            // entry stands for a space.
            if (filterText.indexOf(" ") != -1) {
                String[] keyWords = filterText.trim().split(" ");

                for (String key : keyWords) {
                    if (key.trim().length() == 0)
                        continue;

                    if (matchText(fromAddress, RuleMatcher.decodeSpaces(key), matchingType)) {
                        realMatchPerFromField = true;
                        break;
                    }
                }
            } else {
                // A single entry is compared as stored in the rule, without passing through
                // decodeSpaces.
                if (matchText(fromAddress, rule.getFrom(), matchingType)) {
                    realMatchPerFromField = true;
                }
            }
        }

        return realMatchPerFromField;
    }

    /**
     * Set once by the constructor and passed to logging, TimeUtils, ContactUtils and the replace
     * helpers; matchRules returns no rules while it is null.
     */
    private Context context;
    private boolean matchNumberPattern(String sender, String pattern) {
        // An empty sender never matches, but an empty pattern matches any non-empty sender.
        if(StringUtils.isEmpty(sender)){
            return false;
        }

        if(StringUtils.isEmpty(pattern)){
            return true;
        }

        // "*" becomes ".*" and the whole stripped sender must match, e.g. "95*8" matches "95558"
        // but not "955581". Other characters reach the regex as they are, and a pattern that fails
        // to compile yields false.
        if (pattern.contains("*")) {
            try {
                String regex = pattern.replace("*", ".*");
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(PhoneUtils.stripChinaCountryCode(sender));
                return m.matches();
            } catch (Exception e) {
                return false;
            }
        } else {
            // Without "*", the raw sender only needs to contain the pattern, e.g. "10086" matches
            // "+8610086".
            return sender.contains(pattern);
        }
    }

    /**
     * 检查消息是否匹配某一个规则
     *
     * @param rule
     * @param mi
     * @return
     */
    private boolean matchesRule(Rule rule, MessageIn mi) {
        boolean realMatchPerRule = false;

        String fromAddress = mi.getFromAddress();
        String smsContent = mi.getBody();
        long smsOccurTime = mi.getRecvDate();

        // 如果消息的收到时间早于规则时间，应该认为规则未生效
        long ruleCreateTime = rule.getRuleTime();
        // A message received before the rule's time never matches that rule.
        if (smsOccurTime < ruleCreateTime) {
            AppLog.logDebug(context, "message too old to fwd," + smsOccurTime + "," + rule.getUpdateTime());
            return false;
        }

        // 是否在规则限定的时间范围内，如果不是，此规则也不应该生效
        if (!TimeUtils.matchesRule(context, smsOccurTime, rule)) {
            AppLog.logDebug(context, "message " + mi.getMessageId() + " not in rule " + rule.getDescription()
                    + " timeRange,realMatchRule false:recvTime:" + smsOccurTime);
            return false;
        }

        // modeNone needs a sender match, type 3 any message, modeOne a content match and modeTwo
        // both; a type equal to none of these matches nothing.
        if ((rule.getType() == AppConstants.modeNone) && matchesFromNumber(rule, fromAddress)) {
            realMatchPerRule = true;
        }

        // type 3 matches every message
        if (rule.getType() == 3) {
            realMatchPerRule = true;
        }

        if ((rule.getType() == AppConstants.modeOne) && matchesFromContent(rule, smsContent)) {
            realMatchPerRule = true;
        }

        if ((rule.getType() == AppConstants.modeTwo) && matchesFromNumber(rule, fromAddress)
                && matchesFromContent(rule, smsContent)) {
            realMatchPerRule = true;
        }

        // 是否被排除小号号码排除，如果是，则也应该认为无法匹配此条规则
        if (realMatchPerRule && isExcluded(rule, fromAddress, smsContent)) {
            realMatchPerRule = false;

            AppLog.logDebug(context,"message" + mi.getMessageId() + " in rule " + rule.getDescription()
                    + " excludes");
        }

        // check if matches contact filter
        if (realMatchPerRule) {
            if (rule.isOnlyFwdContacts() && !ContactUtils.isContact(context, mi.getFromAddress())) {
                realMatchPerRule = false;
                AppLog.logDebug(context,"message" + mi.getMessageId() + " not match rule " + rule.getDescription()
                        + ",because  " + mi.getFromAddress() + " not in contacts.");
            }
        }

        // check if matches contact group filter
        if (realMatchPerRule) {
            if (rule.isOnlyFwdContactGroups() && !ContactUtils.isInAnyGroup(context, mi.getFromAddress(), rule.getGroups(), " ")) {
                realMatchPerRule = false;
                AppLog.logDebug(context,"message" + mi.getMessageId() + " not match rule " + rule.getDescription()
                        + ",because  " + mi.getFromAddress() + " not in contact groups.");
            }
        }

        // Replacements run only for a matched rule and change mi itself: the static list comes
        // first, so the dynamic pattern sees the already replaced text.
        if (realMatchPerRule) {
            //check if found replace rules
            if (StringUtils.isNotEmpty(rule.getReplaceRuleJsonString())) {
                AppLog.logDebug(context,"found replace rule for message " + mi.getMessageId());
                applyReplaceRules(context, rule, mi);
            }

            if (StringUtils.isNotEmpty(rule.getReplaceRuleDynamicJsonString())) {
                AppLog.logDebug(context,"found dynamic replace rule for message " + mi.getMessageId());
                applyDynamicReplace(context, rule, mi);
            }
        }

        return realMatchPerRule;
    }

    private void applyDynamicReplace(Context context, Rule rule, MessageIn mi) {
        try {
            // A null parse result is logged and leaves the body unchanged.
            ReplaceDynamicRule replaceDynamicRule = gson.fromJson(rule.getReplaceRuleDynamicJsonString(), ReplaceDynamicRule.class);

            if (replaceDynamicRule == null) {
                AppLog.logDebug(context,"rule json " + rule.getReplaceRuleDynamicJsonString() + " can not convert to obbject.");
            } else {
                String rawBody = mi.getBody();
                // buildWildcardRegex turns the rule's fromPattern into a regex, and
                // replaceDynamicContent fills the rule's to text from the match. A null result
                // means no match, so the body stays as it was.
                Matcher matcher = Pattern.compile(WildcardUtils.buildWildcardRegex("(dynamic_content)", replaceDynamicRule.getFromPattern()))
                        .matcher(rawBody);

                String newBody = WildcardUtils.replaceDynamicContent(matcher, rawBody, replaceDynamicRule.getTo());
                if (newBody != null) {
                    mi.setBody(newBody);
                } else {
                    AppLog.logDebug(context,"mi " + mi.getKey() + " not match pattern " + replaceDynamicRule.getFromPattern());
                }
            }
        } catch (Exception e) {
            // Any parse or regex error is logged, and the message keeps its current body.
            AppLog.logErrorLocal("error when replace dynamic keywords for message:" + mi.getMessageId() + ",pattern:"
                    + rule.getReplaceRuleDynamicJsonString(), e);
        }
    }

    private String replaceText(Context context, String content, String from, String to) {
        return content.replace(from, to);
    }

    private void applyReplaceRules(Context context, Rule rule, MessageIn mi) {
        try {
            // Each from/to pair replaces every literal occurrence in turn, so later pairs see the
            // text earlier ones produced, e.g. "a"→"b" then "b"→"c" turns "ab" into "cc".
            List<ReplaceRule> rules = JsonListUtils.fromReplaceRuleJson(rule.getReplaceRuleJsonString());
            String mc = mi.getBody();
            for (ReplaceRule repaceRule : rules) {
                mc = replaceText(context, mc, repaceRule.getFrom(), repaceRule.getTo());
            }

            // The body is written only after every pair is applied; if any step throws, mi keeps
            // its earlier body.
            mi.setBody(mc);
        } catch (Exception e) {
            AppLog.logErrorLocal("error when replace keywords for message:" + mi.getMessageId(), e);
        }
    }

    /**
     * Turns "__" back into spaces, so "Bank__Alert" becomes "Bank Alert" and entries in
     * space-separated lists can contain spaces; null is returned as it is.
     */
    private static String decodeSpaces(String text2) {
        if (text2 != null && text2.indexOf("__") != -1) {
            return text2.replace("__", " ");
        } else {
            return (text2);
        }
    }

    /**
     * 构造函数
     *
     * @param context
     */
    public RuleMatcher(Context context) {
        this.context = context;
    }

    public List<Rule> matchRules(MessageIn mi) {
        List<Rule> matchedRules = new ArrayList<Rule>();
        // Without a context no rule can be checked, so an empty list is returned.
        if (this.context == null) {
            Log.w("smslater", "context is null,match rule failed");
            return matchedRules ;
        }

        List<Rule> rules = RuleDao.getRules(this.context);
        if (rules == null || rules.size() == 0) {
            Log.w("smslater", "no rules found now,match rule cancelled");
            return matchedRules ;
        }

        // Rules are checked in the order RuleDao returns them, with disabled ones skipped, and
        // each matching rule is added once. Because a match can rewrite mi, this order affects the
        // body that later rules see.
        for (Rule rule : rules) {
            if (!rule.isEnable()) {
                continue;
            }


            if (matchesRule(rule, mi)) {
                matchedRules.add(rule);
            }
        }

        return matchedRules ;
    }
}
