/*
 * Shows the battery-optimization step of the guide. Once the layout is inflated and bound, it
 * shows one of two buttons, depending on whether BatteryOptimizer reports the app as exempt.
 * Tapping the first button asks BatteryOptimizer to request the exemption. The check action reads
 * the state again, shows a short toast if the exemption is still missing, and toggles the buttons.
 * GuideBatteryFragment_ViewBinding fills the view fields and wires the clicks, so
 * updateBatteryButtons may run only after ButterKnife.bind.
 */
package com.brirodor.smslater.ui.guide;

import guide.BaseGuideFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.BatteryOptimizer;

public class GuideBatteryFragment extends BaseGuideFragment {


    @BindView(R.id.btn_battery_0)
    TextView btnBattery0;
    @BindView(R.id.btn_battery_1)
    TextView btnBattery1;


    /**
     * Leaves exactly one of the two buttons visible: btnBattery1 when exempt, btnBattery0 when
     * not. Returns without changes while the fragment has no activity, because the check needs
     * one.
     */
    private void updateBatteryButtons() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (BatteryOptimizer.isIgnoringBatteryOptimizations2(activity)) {
            btnBattery0.setVisibility(View.GONE);
            btnBattery1.setVisibility(View.VISIBLE);
        } else {
            btnBattery0.setVisibility(View.VISIBLE);
            btnBattery1.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @OnClick
    public void onClickBattery0(View view) {
        // Only starts the request and does not refresh the buttons, so the new state shows once
        // the user presses check or the view is created again.
        BatteryOptimizer.requestIgnoreBatteryOptimization(getActivity());

    }

    @OnClick
    public void onClickCheck(View view) {
        // The toast is only a hint; the buttons are refreshed below whether or not the exemption
        // was granted.
        if (!BatteryOptimizer.isIgnoringBatteryOptimizations2(getActivity())) {
            Toast.makeText(getActivity(), 2131820812, Toast.LENGTH_SHORT).show();
        }

        updateBatteryButtons();

    }


    @OnClick
    public void onClickSkip(View view) {
        super.skipGuide();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout and bind views using ButterKnife
        View view = inflater.inflate(R.layout.frag_guide_battery, container, false);
        // Binding has to come first, because updateBatteryButtons dereferences the bound fields.
        ButterKnife.bind(this, view);

        updateBatteryButtons();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

}
