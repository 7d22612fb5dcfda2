package com.brirodor.smslater.utils;

import app.ui.ActivityGate;
import com.brirodor.base.BaseSubActivity;

/**
 * The gate's answers come only from LicenseManager. This class keeps no state of its own.
 */
public class SubActivityChecker implements ActivityGate {
    // Singleton instance
    private static SubActivityChecker instance;


    private SubActivityChecker() {
        // Private constructor to prevent instantiation
    }

    //*****单例方法开始*************************************************

    /**
     * Returns the singleton instance of SubActivityChecker.
     * Creates a new instance if none exists.
     *
     * @return The singleton instance
     */
    public static SubActivityChecker getInstance() {
        if (instance == null) {
            instance = new SubActivityChecker();
        }
        return instance;
    }

    /**
     * Checks whether the user has a lifetime license.
     *
     * @param activity The BaseSubActivity instance to check
     * @return true if the user has a lifetime license, false otherwise
     */
    @Override
    public boolean isAllowed(BaseSubActivity activity) {
        return LicenseManager.isLifetimeLicense(activity);
    }

    @Override
    public boolean isBlocked(BaseSubActivity activity) {
        return LicenseManager.isLicenseValid(activity);
    }
}
