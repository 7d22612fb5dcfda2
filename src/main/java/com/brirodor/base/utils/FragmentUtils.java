package com.brirodor.base.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentUtils {

    private FragmentUtils() {
    }

    /**
     * Puts fragment in the container in place of whatever it holds; nothing happens when it is
     * already the current one.
     */
    public static void replaceFragment(FragmentManager fm, Fragment current, Fragment fragment, int containerId) {
        if (current == fragment) {
            return;
        }
        fm.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    public static void switchFragment(FragmentManager fm, Fragment from, Fragment to, int containerId) {
        replaceFragment(fm, from, to, containerId);
    }

    /**
     * Hides from (if any) and shows to, adding it to the container the first time, so the
     * fragment keeps its state when shown again.
     */
    public static void showFragment(FragmentManager fm, Fragment from, Fragment to, int containerId) {
        if (from == to) {
            return;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        if (from != null) {
            transaction.hide(from);
        }
        if (!to.isAdded()) {
            transaction.add(containerId, to);
        } else {
            transaction.show(to);
        }
        transaction.commitAllowingStateLoss();
    }
}
