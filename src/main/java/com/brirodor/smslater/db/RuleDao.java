package com.brirodor.smslater.db;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirodor.smslater.domain.Rule;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * manager Rule List
 */
public class RuleDao {
    /**
     * Reassigned on every loadRules call.
     */
    private static SettingsStore cache;

    /**
     * The TypeToken keeps the element type, so Gson builds Rule objects rather than generic maps.
     */
    public static final Type ruleListType = new TypeToken<ArrayList<Rule>>() {
    }.getType();

    private static final Gson gson = new Gson();

    /**
     * count rules
     *
     * @param context application Context
     * @return count
     */
    public static int countRules(Context context) {
        List rules = getRules(context);
        if (rules == null) {
            return 0;
        }
        return rules.size();
    }

    /**
     * get rule list
     *
     * @param context application context
     * @return List object
     */
    public static List<Rule> getRules(Context context) {
        return loadRules(context, "user.rules");
    }

    /**
     * load rule list from database
     *
     * @param context Context
     * @param key     the key in database
     * @return List object, could be null
     */
    public static List<Rule> loadRules(Context context, String key) {
        cache = SettingsStore.getInstance(context);
        String json = cache.getValue(key);
        List<Rule> data = null;
        // A missing or blank value yields null, not an empty list, and countRules reports that as
        // 0.
        if (json != null && json.trim().length() > 0) {
            data = gson.fromJson(json, ruleListType);
        }
        if (data != null) {
            Collections.sort(data, new Comparator<Rule>() {
                @Override
                public int compare(Rule o1, Rule o2) {
                    boolean e1 = o1.isEnable();
                    boolean e2 = o2.isEnable();
                    if (e1 != e2) {
                        // Enabled rules sort before disabled ones. Within each group, newer
                        // updateTime comes first, and equal update times fall back to newer
                        // createTime.
                        return (e2 ? 1 : 0) - (e1 ? 1 : 0);
                    }
                    // most recently updated first
                    return o1.getUpdateTime() != o2.getUpdateTime() ?
                            Long.compare(o2.getUpdateTime(), o1.getUpdateTime()) :
                            Long.compare(o2.getCreateTime(), o1.getCreateTime());
                }
            });
        }
        return data;
    }
}
