/*
 * Prepares timing rules for sending. shouldDedupe selects one-off rules of types 3, 4, 6 and 8,
 * and normalizeRecipients removes duplicate recipients for those rules; for type 8 it also merges
 * all recipients into one space-separated entry. computeRuleHash yields a SHA-256 hex fingerprint
 * of a rule that ignores its triggerTime and triggerVersion props.
 */
package com.brirodor.smslater.utils;

import com.google.gson.Gson;
import com.brirodor.smslater.domain.TimingRule;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class TimingRuleUtils {

    private TimingRuleUtils() {
    }

    public static boolean shouldDedupe(TimingRule timingRule) {
        int type = timingRule.getType();
        return !timingRule.isRepeatly() && (type == 3 || type == 4
                || type == 6 || type == 8);
    }

    public static List<String> normalizeRecipients(TimingRule timingRule, List<String> recipients) {
        // For rules that are not deduplicated, the caller's own list is returned, not a copy.
        List<String> clean = recipients;
        if (shouldDedupe(timingRule)) {
            // LinkedHashSet keeps first-seen order: [a, b, a] becomes [a, b].
            clean = new ArrayList<>(new LinkedHashSet<>(clean));
        }

        // type 8 sends one message to all recipients joined by spaces
        if (shouldDedupe(timingRule) && timingRule.getType() == 8
                && !clean.isEmpty()) {
            StringBuilder recipientPair = new StringBuilder();
            for (Object recipient : clean) {
                if (recipientPair.length() > 0) {
                    recipientPair.append(' ');
                }
                recipientPair.append(recipient);
            }
            // For example, [a, b] becomes the single entry "a b"; an empty list skips this branch
            // and is returned empty.
            return Collections.singletonList(recipientPair.toString());
        }

        return clean;
    }
    public static String computeRuleHash(TimingRule timingRule) {
        try {
            // A Gson round trip gives a detached copy, so removing the two props does not change
            // the caller's rule.
            TimingRule copy = new Gson().fromJson(new Gson().toJson(timingRule), TimingRule.class);
            copy.getOtherProps().remove("triggerTime");
            copy.getOtherProps().remove("triggerVersion");
            // The digest covers the copy's Gson JSON, so a change to any field Gson serializes
            // changes the hash.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(new Gson().toJson(copy).getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder();
            for (byte value : digest) {
                // Masking to 0..255 and formatting with %02x gives two lowercase hex digits per
                // byte, 64 characters in all.
                hash.append(String.format("%02x", value & 0xff));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is an algorithm every Java platform must provide, so this path is not
            // expected to run.
            throw new IllegalStateException(error);
        }
    }
}
