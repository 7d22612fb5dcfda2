package app.ui;

import com.brirodor.base.BaseSubActivity;

/**
 * Two separate checks; nothing here requires one to be the inverse of the other.
 */
public interface ActivityGate {

    boolean isBlocked(BaseSubActivity activity);

    boolean isAllowed(BaseSubActivity activity);
}
