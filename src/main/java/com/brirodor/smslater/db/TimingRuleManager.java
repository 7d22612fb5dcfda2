/*
 * Persists timing rules through SettingsStore under the map "DB_TIMING_RULES": each rule is stored
 * as Gson JSON under its own id, and the entry "DB_TIMING_RULES_IDS" holds a JSON list of ids that
 * decides which rules are listed and in what order. Reads go through loadRuleIds and then getRule
 * for each id. insert and delete change both the id list and the rule entry, while update rewrites
 * only the rule entry. delete and update first call RuleSwitches.bumpGeneration for the rule and
 * log its result as whether an execution was active. restore deletes every stored rule and then
 * inserts the given ones.
 */
package com.brirodor.smslater.db;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.JsonListUtils;
import com.brirodor.smslater.utils.RuleSwitches;

import org.apache.commons.collections4.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TimingRuleManager {
    private final static Gson gson = new Gson();

    /**
     * Rewrites the id list after removing the first occurrence of id; when the id is absent the
     * list is written back unchanged.
     */
    private void removeRuleId(Context context, String id) {
        List<String> ids = loadRuleIds(context);
        ids.remove(id);
        String json = JsonListUtils.toStringListJson(ids);
        SettingsStore.getInstance(context).putMapEntry("DB_TIMING_RULES",
                "DB_TIMING_RULES_IDS", json);
    }

    /**
     * Builds a one-line log summary that records only the content length, never the message text,
     * and prints "null" for a missing rule.
     */
    private String describe(TimingRule rule) {
        if (rule == null)
            return "null";
        return "id=" + rule.getId()
                + ",type=" + rule.getType()
                + ",enable=" + rule.isEnable()
                + ",start=" + rule.getStartDate() + " " + rule.getStartTime()
                + ",repeat=" + rule.isRepeatly()
                + ",contentLength=" + (rule.getContent() == null ? 0 : rule.getContent().length());
    }

    /**
     * Returns an empty list when no id list has been stored yet, so callers can iterate without a
     * null check.
     */
    private List<String> loadRuleIds(Context context) {
        String json = SettingsStore.getInstance(context).getMapValue("DB_TIMING_RULES",
                "DB_TIMING_RULES_IDS");
        List<String> ids = new ArrayList<>();
        if (StringUtils.isNotEmpty(json)) {
            ids = JsonListUtils.fromStringListJson(json);
        }
        return ids;
    }

    /**
     * Appends without checking for duplicates; insert always passes a freshly generated UUID.
     */
    private void addRuleId(Context context, String id) {
        List<String> ids = loadRuleIds(context);
        ids.add(id);
        String json = JsonListUtils.toStringListJson(ids);
        SettingsStore.getInstance(context).putMapEntry("DB_TIMING_RULES",
                "DB_TIMING_RULES_IDS", json);
    }

    public int countAll(Context context) {
        List<TimingRule> all = getAllRules(context);
        return all == null ? 0 : all.size();
    }

    public int countEnabled(Context context) {
        List<TimingRule> all = getRules(context, true);
        return all == null ? 0 : all.size();
    }

    /**
     * The rule must be non-null. The generation bump comes before the storage removal, so an
     * execution started for this rule is invalidated even if the removal later fails.
     */
    public void delete(Context context, TimingRule rule) {
        boolean staleActiveExecution = RuleSwitches.bumpGeneration(rule.getId());
        AppLog.logDebug(context, "timing rule execution invalidated: ruleId=" + rule.getId()
                + ",operation=delete,activeExecution=" + staleActiveExecution);
        removeRuleId(context, rule.getId());
        SettingsStore.getInstance(context).removeMapEntry("DB_TIMING_RULES",
                rule.getId());
        AppLog.logDebug(context, "timing rule deleted: " + describe(rule));
    }

    public boolean insert(Context context, TimingRule rule) {
        if (rule == null)
            return false;

        // Any id the caller set is overwritten, so restored rules get new ids. The execution link
        // and the trigger props are cleared so the new rule starts with no tie to earlier
        // executions.
        rule.setId(UUID.randomUUID().toString());
        rule.setTimingExecutionId(0);
        rule.getOtherProps().remove("triggerTime");
        rule.getOtherProps().remove("triggerVersion");

        addRuleId(context, rule.getId());
        SettingsStore.getInstance(context).putMapEntry("DB_TIMING_RULES",
                rule.getId(), gson.toJson(rule));
        AppLog.logDebug(context, "timing rule inserted: " + describe(rule));
        return true;
    }

    /**
     * Returns null both when no entry exists for the id and when the stored JSON fails to parse;
     * only the parse failure is logged.
     */
    public TimingRule getRule(Context context, String id) {
        String json = SettingsStore.getInstance(context).getMapValue("DB_TIMING_RULES", id);
        if (StringUtils.isNotEmpty(json)) {
            try {
                return gson.fromJson(json, TimingRule.class);
            } catch (JsonSyntaxException e) {
                AppLog.appendDebug("bad json to convert to object:" + json);
            }
        }
        return null;
    }

    public List<TimingRule> getAllRules(Context context) {
        return getRules(context, false);
    }

    /**
     * Ids that have no readable entry are skipped silently, and the result keeps the order of the
     * id list. With queryOnlyEnabled the disabled rules are dropped.
     */
    public List<TimingRule> getRules(Context context, boolean queryOnlyEnabled) {
        List<TimingRule> rules = new ArrayList<>();

        List<String> ids = loadRuleIds(context);
        if (CollectionUtils.isNotEmpty(ids)) {
            for (String id : ids) {
                TimingRule rule = getRule(context, id);
                if (rule != null) {
                    if (!queryOnlyEnabled) {
                        rules.add(rule);
                    } else if (rule.isEnable()) {
                        rules.add(rule);
                    }
                }
            }
        }
        return rules;
    }

    public void restore(Context context, List<TimingRule> newRules, boolean isNormal) {
        List<TimingRule> oldRules = getAllRules(context);
        AppLog.logDebug(context, "timing rules restore start, oldCount=" + (oldRules == null ? 0 : oldRules.size())
                + ", newCount=" + (newRules == null ? 0 : newRules.size())
                + ", licenseOk=" + isNormal);
        // Each old rule is deleted separately, so one failure is logged and the remaining rules
        // are still removed.
        if (CollectionUtils.isNotEmpty(oldRules)) {
            for (TimingRule rule : oldRules) {
                try {
                    delete(context, rule);
                } catch (Exception e) {
                    AppLog.logError(context, "delete old timing rule failed: " + describe(rule), e);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(newRules)) {
            for (TimingRule rule : newRules) {
                try {
                    insert(context, rule);
                    // Without a valid license only the first rule is restored
                    if (!isNormal) {
                        break;
                    }
                } catch (Exception e) {
                    AppLog.logError(context, "insert restored timing rule failed: " + describe(rule), e);
                }
            }
        }
        AppLog.logDebug(context, "timing rules restore end");
    }

    /**
     * The entry is written whether or not the id is in the id list, and getRules only sees ids
     * listed there. A missing id throws instead of returning false.
     */
    public boolean update(Context context, TimingRule rule) {
        if (StringUtils.isEmpty(rule.getId()))
            throw new IllegalArgumentException("bad id to update:" + rule.getId());

        boolean staleActiveExecution = RuleSwitches.bumpGeneration(rule.getId());
        AppLog.logDebug(context, "timing rule execution invalidated: ruleId=" + rule.getId()
                + ",operation=update,activeExecution=" + staleActiveExecution);
        SettingsStore.getInstance(context).putMapEntry("DB_TIMING_RULES",
                rule.getId(), gson.toJson(rule));
        AppLog.logDebug(context, "timing rule updated: " + describe(rule));
        return true;
    }
}
