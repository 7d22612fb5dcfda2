/*
 * Drives the VIP screen. refreshVipState reads the license through LicenseManager, toggles the
 * status views, and wires click handlers for the password, contact, info, upgrade, enterprise and
 * unregister entries. All views are looked up on the host activity rather than on the fragment's
 * own view, and this state is rebuilt in onActivityCreated and again on every onResume.
 * Unregistering first shows a confirmation dialog; sendUnregisterRequest then posts a JSON request
 * on an IO thread behind a progress dialog, which showError or handleUnregisterResult dismisses.
 * On a reply containing "ok", the license is reset and a dialog closes the activity.
 */
package app.vip;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.BaseFragment;

import com.google.gson.Gson;
import com.brirodor.base.ui.ShowUrlActivity;
import com.brirodor.base.utils.ClipboardUtils;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.ui.vip.EditVIPActivity;
import com.brirodor.smslater.ui.vip.VipInfoActivity;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.HttpRequester;
import com.brirodor.smslater.utils.LicenseManager;
import com.zhaocw.wozhuan3.common.domain.ILicense;
import com.zhaocw.wozhuan3.common.domain.VipRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class VipFragment extends BaseFragment {
    /**
     * One static requester, shared by every instance of the fragment.
     */
    private static HttpRequester httpRequester = new HttpRequester();
    /**
     * Set by showProgress when a request starts, and dismissed in showError or
     * handleUnregisterResult.
     */
    private ProgressDialog progressDialog;

    /**
     * Posts the given body (here a JSON-encoded VipRequest) to the unregister path appended to the
     * service base URL. It returns the raw response text, and network errors propagate as
     * exceptions.
     */
    private String postUnregister(String deviceId) throws Exception {
        String url = ServerUrls.getSmsServiceUrl(getContext());
        return httpRequester.post(getActivity(), url + "/unregVipAutoReply", deviceId);
    }

    private void sendUnregisterRequest() {
        final VipRequest vipRequest = new VipRequest();
        vipRequest.setDeviceId(App.getDeviceId(getActivity()));
        // The stored password is read before the request, so the result dialog can still show it
        // after the license has been reset.
        final String vipPasswd = SettingsStore.getInstance(getContext()).getValue("DB_VIP_PASSWD");

        final Gson gson = new Gson();
        Observable.create(new ObservableOnSubscribe() {
            public void subscribe(ObservableEmitter voidCObservableEmitter) throws Exception {
                // An exception thrown by the post ends the stream in onError; a successful reply
                // is emitted as a single string.
                String json = postUnregister(gson.toJson(vipRequest));
                voidCObservableEmitter.onNext(json);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onSubscribe(Disposable dispose) {
                // The progress dialog opens on subscription, before the request is sent.
                showProgress();
            }

            public void handleResponse(String s) {
                // A null reply, or one containing "failed", counts as a connection failure; any
                // other text goes on to the "ok" check. Example: "unreg failed" shows the error
                // toast, while "ok" resets the license.
                if (s == null || s.contains("failed")) {
                    showError(getString(R.string.connect_server_failed));
                } else {
                    handleUnregisterResult(s, vipPasswd);
                }
            }

            @Override
            public void onNext(Object s) {
                handleResponse((String) s);

            }

            @Override
            public void onError(Throwable e) {
                // The exception's message becomes the detail text of the failure toast.
                showError(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    public static VipFragment newInstance() {
        VipFragment fragment = new VipFragment();
        return fragment;
    }

    /**
     * Opens the VIP editor with a slide-in transition; the upgrade entry reuses it.
     */
    private void openVipEditor() {
        Intent intent = new Intent(getActivity().getBaseContext(), EditVIPActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    /**
     * Every lookup goes through getActivity(), so this needs the fragment to be attached and the
     * layout from onCreateView to be part of the activity's view tree.
     */
    protected void refreshVipState() {
        RelativeLayout vipState = getActivity().findViewById(R.id.vipState);
        RelativeLayout indicateUnsupport = getActivity().findViewById(R.id.indicateUnsupport);
        // The status block is updated only when both containers are present in the layout.
        if (vipState != null && indicateUnsupport != null) {
            ILicense license = LicenseManager.getLicense(getActivity());
            if (LicenseManager.isLicenseValid(getActivity())) {
                vipState.setVisibility(View.VISIBLE);
                TextView vipStateText = (TextView) getActivity().findViewById(R.id.vipStateText);
                if (vipStateText != null) {
                    vipStateText.setText(LicenseManager.getLicenseLabel(getActivity()));
                }
                // Remaining days are shown only when there is no license object or its type is 3;
                // any other type skips the countdown.
                if (license == null || license.getType() == 3) {
                    TextView licenseLeftTimeText = getActivity().findViewById(R.id.licenseLeftTimeText);
                    if (licenseLeftTimeText != null) {
                        licenseLeftTimeText.setVisibility(View.VISIBLE);
                        licenseLeftTimeText.setText(String.format(getString(R.string.left_days),
                                String.valueOf(LicenseManager.getRemainingDays(getActivity()))));
                    }
                }

                TextView vipExpireTimeText = getActivity().findViewById(R.id.vipExpireTimeText);
                vipExpireTimeText.setVisibility(View.VISIBLE);
                indicateUnsupport.setVisibility(View.GONE);
            } else {
                vipState.setVisibility(View.GONE);
                indicateUnsupport.setVisibility(View.VISIBLE);
            }
        }

        // Listeners are attached again on each refresh; setOnClickListener replaces the previous
        // listener, so handlers do not pile up.
        TextView enterVipPassword = (TextView) getActivity().findViewById(R.id.enterVipPassword);
        if (enterVipPassword != null) {
            enterVipPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity().getBaseContext(), EditVIPActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                }
            });
        }
        TextView vipContactAuthor = (TextView) getActivity().findViewById(R.id.vipContactAuthor);
        if (vipContactAuthor != null) {
            vipContactAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showConfirmDialogByRes(getActivity(), R.string.confirm,
                            R.string.contact_author_prompt, new DialogUtils.DialogCallback() {
                                @Override
                                public void onButtonClick(int which) {
                                    // Only button 0 opens the browser. If no app can handle the
                                    // intent, startActivity throws, and the catch turns that into
                                    // a toast.
                                    if (which == 0) {
                                        // open url in browser
                                        Uri uri1;
                                        uri1 = Uri.parse("https://www.appsite.example/en/");
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri1);
                                        try {
                                            startActivity(it);
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), R.string.noBrowserTips, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                }
            });
        }

        TextView vipInfo = (TextView) getActivity().findViewById(R.id.vipInfo);
        TextView vipInfoA = (TextView) getActivity().findViewById(R.id.vipInfoA);
        // The plain info entry is hidden, but vipInfo and vipInfoA both open VipInfoActivity.
        vipInfo.setVisibility(View.GONE);
        TextView unregisterVip = (TextView) getActivity().findViewById(R.id.unregisterVip);
        if (vipInfoA != null) {
            vipInfoA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity().getBaseContext(), VipInfoActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                }
            });
        }
        vipInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getBaseContext(), VipInfoActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
            }
        });
        if (unregisterVip != null) {
            unregisterVip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showConfirmDialogByRes(getActivity(), R.string.confirm,
                            R.string.unregister_account_annotation, new DialogUtils.DialogCallback() {
                                @Override
                                public void onButtonClick(int which) {
                                    // Only button 0 starts the network request; the server
                                    // round-trip then happens in sendUnregisterRequest.
                                    if (which == 0) {
                                        sendUnregisterRequest();
                                    }
                                }
                            });
                }
            });
        }
        Context context = getActivity().getBaseContext();
        TextView upgradeVip = getActivity().findViewById(R.id.upgradeVip);
        // The upgrade entry changes only for a valid license. Non-lifetime licenses get a visible
        // entry that opens the editor, and lifetime licenses hide it; without a valid license, its
        // visibility stays as laid out.
        if (upgradeVip != null && LicenseManager.isLicenseValid(context)) {
            if (!LicenseManager.isLifetimeLicense(context)) {
                upgradeVip.setVisibility(View.VISIBLE);
                upgradeVip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openVipEditor();
                    }
                });
            } else {
                upgradeVip.setVisibility(View.GONE);
            }
        }
        TextView forEnterprise = (TextView) getActivity().findViewById(R.id.forEnterprise);
        forEnterprise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page variant depends on DeviceUtils.isProEnFamily, and the page opens inside
                // ShowUrlActivity rather than in an external browser.
                String url =
                        DeviceUtils.isProEnFamily(getActivity()) ? "https://appsite.example/en/smslater/#timer-enterprise2" :
                                "https://appsite.example/timer/#timer-enterprise2";
                ShowUrlActivity.start(getActivity(), url);
            }
        });

        TextView seeVipPassword = (TextView) getActivity().findViewById(R.id.seeVipPassword);
        TextView copyVipPassword = (TextView) getActivity().findViewById(R.id.copyVipPassword);
        if (seeVipPassword != null) {
            seeVipPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String vipPasswd = SettingsStore.getInstance(getContext()).getValue("DB_VIP_PASSWD");
                    // With no stored password, the initial-password string resource is shown
                    // instead; the copy handler below uses the same fallback.
                    if (vipPasswd == null) {
                        vipPasswd = getString(R.string.initial_vip_password);
                    }
                    // This dialog is display-only, and its callback ignores which button was
                    // pressed.
                    DialogUtils.showConfirmDialog(getActivity(), getString(R.string.confirm), String.format(getString(R.string.vip_password_is), vipPasswd), new DialogUtils.DialogCallback() {
                        @Override
                        public void onButtonClick(int which) {
                        }
                    });
                }
            });
        }
        if (copyVipPassword != null) {
            copyVipPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String vipPasswd = SettingsStore.getInstance(getContext()).getValue("DB_VIP_PASSWD");
                    if (vipPasswd == null) {
                        vipPasswd = getString(R.string.initial_vip_password);
                    }
                    ClipboardUtils.copyText(getActivity(), vipPasswd);
                    Toast.makeText(getActivity(), 2131822110, Toast.LENGTH_LONG).show();
                }
            });
        }
        // When DeviceUtils.isEntChannel is true, the upgrade entry is hidden even if the license
        // block above made it visible, because this check runs later.
        if (DeviceUtils.isEntChannel(getActivity())) {
            upgradeVip.setVisibility(View.GONE);
        }
        ImageView appIcon = (ImageView) getActivity().findViewById(R.id.appIcon);
        int appIconRes = DeviceUtils.getAppIcon(getActivity());
        appIcon.setImageResource(appIconRes);
    }

    /**
     * Dismisses the progress dialog if one was shown, then prefixes the message with the
     * unregister-failed text. It serves both bad replies and thrown errors.
     */
    public void showError(String msg) {
        if (progressDialog != null)
            progressDialog.dismiss();
        Toast.makeText(getActivity(), getString(R.string.unregister_vip_failed) + ":" + msg, Toast.LENGTH_LONG).show();
    }

    public void showProgress() {
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.me_unregister_vip), getString(R.string.me_unregister_vip), true,
                true);
    }

    /**
     * Matches on substrings: any reply containing "ok" counts as success. Anything else is only
     * written to the debug log and shows the user nothing, though the progress dialog has already
     * been closed.
     */
    public void handleUnregisterResult(String s, String vipPasswd) {
        if (progressDialog != null)
            progressDialog.dismiss();

        try {

            if (s.contains("ok")) {
                // A null or empty password becomes an empty string, so String.format does not
                // print "null" into the message.
                String passwordShow = StringUtils.isEmpty(vipPasswd) ? "" : vipPasswd;
                // The license is reset before the dialog appears, so the refresh in the dialog's
                // callback sees the unlicensed state.
                LicenseManager.resetLicense(getActivity());

                DialogUtils.showConfirmDialog(getActivity(), getActivity().getString(R.string.confirm),
                        String.format(getActivity().getString(R.string.unregister_complete_try_later),
                                passwordShow), new DialogUtils.DialogCallback() {
                            @Override
                            public void onButtonClick(int which) {
                                // Once the user dismisses the dialog, the views are refreshed and
                                // then the host activity is closed.
                                refreshVipState();
                                getActivity().finish();
                            }
                        });
            } else {
                AppLog.logDebug(getActivity(), "unvip result:" + s);
            }
        } catch (Exception e) {
            // Exceptions from formatting, the dialogs or the license reset are logged locally and
            // not shown to the user.
            AppLog.logErrorLocal("", e);
        }
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // First build of the VIP views, once the activity exists; onResume rebuilds them when the
        // user comes back, for example from EditVIPActivity with a new license.
        refreshVipState();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fragment contributes no options menu items.
        setHasOptionsMenu(false);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.activity_vip, viewGroup, false);
    }

    public void onDetach() {
        super.onDetach();
    }

    public void onResume() {
        super.onResume();
        refreshVipState();
    }

    public void onStart() {
        super.onStart();
    }
}
