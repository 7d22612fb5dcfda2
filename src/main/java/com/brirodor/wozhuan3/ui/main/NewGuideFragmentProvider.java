package com.brirodor.wozhuan3.ui.main;

import android.os.Bundle;

import com.brirodor.smslater.ui.guide.GuideBatteryFragment;
import com.brirodor.smslater.ui.guide.GuidePermFragment;
import com.brirodor.smslater.ui.guide.GuideProtectFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.BaseFragment;
import guide.BaseGuideFragment;

/**
 * The steps of NewGuideActivity in order. The guide opens at index 1, so index 0 is a slot with
 * no step; then battery, permissions and protection. One fragment is kept per key.
 */
public class NewGuideFragmentProvider {
    private static final String KEY_NONE = "none";
    private static final String KEY_BATTERY = "battery";
    private static final String KEY_PERM = "perm";
    private static final String KEY_PROTECT = "protect";

    private final List<String> keys = Arrays.asList(KEY_NONE, KEY_BATTERY, KEY_PERM, KEY_PROTECT);
    private final Map<String, BaseFragment> fragments = new HashMap<>();

    public List<String> getFragmentKeys() {
        return keys;
    }

    /**
     * Returns null for a key without a step.
     */
    public BaseFragment getFragment(String key) {
        BaseFragment fragment = fragments.get(key);
        if (fragment != null) {
            return fragment;
        }
        if (KEY_BATTERY.equals(key)) {
            fragment = new GuideBatteryFragment();
        } else if (KEY_PERM.equals(key)) {
            fragment = new GuidePermFragment();
        } else if (KEY_PROTECT.equals(key)) {
            fragment = new GuideProtectFragment();
        } else {
            return null;
        }
        Bundle args = new Bundle();
        args.putInt(BaseGuideFragment.ARG_STEP_INDEX, keys.indexOf(key));
        args.putInt(BaseGuideFragment.ARG_STEP_COUNT, keys.size());
        fragment.setArguments(args);
        fragments.put(key, fragment);
        return fragment;
    }
}
