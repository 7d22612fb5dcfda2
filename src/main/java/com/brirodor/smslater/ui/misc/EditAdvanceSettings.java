/*
 * A bare BaseActivity subclass that returns null from getPermissions and adds nothing else.
 */
package com.brirodor.smslater.ui.misc;

import com.brirodor.base.BaseActivity;

public class EditAdvanceSettings extends BaseActivity {

  @Override
  protected String[] getPermissions() {
    return null;
  }
}
