/*
 * Leads the user to the device's protection or autostart settings and records that this step was
 * seen. Both buttons open the same confirmation dialog. Confirming opens
 * DeviceUtils.openPermissionGuide on devices that DeviceUtils reports as isProCnFamily, and an
 * autostart help page in a custom tab otherwise; both branches set the viewed flag through
 * DeviceUtils. refreshProtectButtons reads that flag to show either the start button or the ok
 * button. It runs on view creation, after confirmation and on every resume.
 */
package com.brirodor.smslater.ui.guide;

import guide.BaseGuideFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.HttpRequester;

public class GuideProtectFragment extends BaseGuideFragment {

    @BindView(R.id.btn_protect_0)
    TextView btnProtect0;

    @BindView(R.id.btn_protect_ok)
    TextView btnProtectOk;

    HttpRequester protectHelper = new HttpRequester();
    Gson gson = new Gson();


    private void showProtectDialog() {
        DialogUtils.showConfirmDialogByRes(getActivity(), R.string.guide_protect_tip, R.string.guide_find_protect_ui,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int code) {
                        // Only button code 0 acts; any other code closes the dialog without
                        // changes.
                        if (code == 0) {
                            if (DeviceUtils.isProCnFamily(getActivity())) {
                                DeviceUtils.openPermissionGuide(getActivity());
                                // The step is marked as viewed right after the guide opens, so the
                                // ok button appears at the next refresh even if the user changes
                                // nothing.
                                DeviceUtils.markGuideProtectViewed(getActivity());
                            } else {
                                openAutostartHelp();
                            }
                            // Refreshes at once; onResume refreshes again when the user returns
                            // from the opened screen.
                            refreshProtectButtons();
                        }
                    }
                });
    }

    private void openAutostartHelp() {
        DeviceUtils.markGuideProtectViewed(getActivity());
        // ServerUrls turns the page name into the full help address for this context.
        String url = ServerUrls.getHelpUrl(getActivity(), "help_autostart.html");
        DeviceUtils.openUrlInCustomTab(getActivity(), url);
    }

    private void refreshProtectButtons() {
        // Returns early while detached, because the DeviceUtils calls below need an activity.
        if (getActivity() == null) {
            return;
        }
        if (DeviceUtils.isGuideProtectViewed(getActivity())) {
            btnProtect0.setVisibility(View.GONE);
            btnProtectOk.setVisibility(View.VISIBLE);
        } else {
            btnProtect0.setVisibility(View.VISIBLE);
            btnProtectOk.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @OnClick
    public void onClickbtnPrevious(View view) {
        super.goPrevious();
    }


    @OnClick
    public void onClickbtnSkip(View view) {
        super.skipGuide();

    }

    @OnClick
    public void onClickbtnProtect0(View view) {
        showProtectDialog();
    }

    @OnClick
    public void onClickbtnProtectOk(View view) {
        // The ok button reopens the same dialog, so the user can revisit the settings after the
        // step is marked.
        showProtectDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout and bind views using ButterKnife
        View view = inflater.inflate(R.layout.frag_guide_protect, container, false);
        ButterKnife.bind(this, view);

        refreshProtectButtons();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Coming back from the settings screen or custom tab resumes the fragment, so the buttons
        // show the flag that was set before leaving.
        refreshProtectButtons();
    }
}
