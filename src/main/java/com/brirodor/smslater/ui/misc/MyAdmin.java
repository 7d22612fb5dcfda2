package com.brirodor.smslater.ui.misc;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device-admin component (policy res/xml/device_admin.xml: force-lock). AboutActivity
 * and DeviceAdminHelper name it when they ask for admin rights, lock the screen or remove the
 * admin; the system keeps the admin state.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
