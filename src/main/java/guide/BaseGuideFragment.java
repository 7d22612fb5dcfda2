package guide;

import com.brirodor.smslater.ui.guide.NewGuideActivity;

import app.ui.BaseFragment;

/**
 * Base of the guide steps hosted by NewGuideActivity. Each step knows its index in the provider's
 * key list and the length of that list (arguments set by NewGuideFragmentProvider). "Previous"
 * shows the step before it; "skip" passes over this step to the next one, and on the last step
 * asks whether to leave the guide.
 */
public abstract class BaseGuideFragment extends BaseFragment {
    public static final String ARG_STEP_INDEX = "guideStepIndex";
    public static final String ARG_STEP_COUNT = "guideStepCount";

    private int getStepIndex() {
        return getArguments() == null ? 0 : getArguments().getInt(ARG_STEP_INDEX, 0);
    }

    private int getStepCount() {
        return getArguments() == null ? 0 : getArguments().getInt(ARG_STEP_COUNT, 0);
    }

    protected void goPrevious() {
        NewGuideActivity host = (NewGuideActivity) getActivity();
        if (host != null && getStepIndex() > 0) {
            host.showGuide(getStepIndex() - 1);
        }
    }

    protected void skipGuide() {
        NewGuideActivity host = (NewGuideActivity) getActivity();
        if (host == null) {
            return;
        }
        if (getStepIndex() + 1 < getStepCount()) {
            host.showGuide(getStepIndex() + 1);
        } else {
            host.showSkipAllDialog();
        }
    }
}
