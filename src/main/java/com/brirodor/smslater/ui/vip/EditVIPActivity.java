/*
 * Lets the user buy or activate a VIP licence for the scheduled-SMS app. To buy, the user confirms
 * and a price query runs on an io thread. A dialog then collects the period and count, and
 * updateTotal prices them. A second dialog confirms the total, payWithOrder fetches order info,
 * and the Alipay SDK's PayTask runs on a worker thread. Its result comes back through
 * paymentHandler, and onPaymentComplete asks the server for the order status. To activate,
 * onSaveVip2 sends the typed code to a normal or enterprise endpoint, decrypts the reply, applies
 * the registration response and, after the user confirms, applies the licence. The fields
 * priceResponse, totalPrice, subjectName, subjectCode, orderRequest and progressDialog carry state
 * between these asynchronous steps.
 */
package com.brirodor.smslater.ui.vip;

import payment.PayResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.RegResponse;
import com.brirodor.smslater.ui.misc.BuyResultActivity;
import com.brirodor.smslater.utils.AnalyticsLogger;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.Base64Utils;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.EventTracker;
import com.brirodor.smslater.utils.HttpRequester;
import com.brirodor.smslater.utils.LicenseManager;
import com.brirodor.smslater.utils.NetworkUtils;
import com.brirodor.smslater.utils.RegisterManager;
import com.zhaocw.wozhuan3.common.domain.OrderRequest;
import com.zhaocw.wozhuan3.common.domain.PriceRequest;
import com.zhaocw.wozhuan3.common.domain.PriceResponse;
import com.zhaocw.wozhuan3.common.domain.Reg3Req;
import com.zhaocw.wozhuan3.common.domain.VipRequest;
import com.zhaocw.wozhuan3.common.domain.VipResponse;
import com.zhaocw.wozhuan3.common.domain.VipResponseWrapper;

import app.text.CipherUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the views of whichever options dialog was built last, and the state that the purchase and
 * activation callbacks hand to each other on the main thread.
 */
public class EditVIPActivity extends BaseSubActivity {
    private RadioGroup periodGroup;
    private RadioGroup confirmGroup;
    private ProgressDialog progressDialog;
    /**
     * One shared Gson instance serialises every request and parses every server reply in this
     * activity.
     */
    private static Gson gson = new Gson();
    private String subjectName;
    private String subjectCode;
    private RadioButton permanentRadio;
    private RadioButton shortTermRadio;
    private RadioButton defaultRadio;
    private EditText countEdit;
    /**
     * Decimal string written by updateTotal as count times unit price. It stays null until a
     * period is chosen, and isInputValid refuses the purchase while it is null.
     */
    private String totalPrice;
    private TextView totalText;
    /**
     * Set by loadPriceAndPay. Its price map supplies the unit prices used by initPeriodOptions and
     * updateTotal, and its order number is the one passed to payOrder.
     */
    private PriceResponse priceResponse;
    private TextView statusView;
    private TextView entNoteText;
    /**
     * Built by fetchOrderInfo and sent again unchanged by queryOrder. While it is null, queryOrder
     * returns a "failed" string instead of calling the server.
     */
    private OrderRequest orderRequest;
    private TextView firstOptionLabel;
    private TextView secondOptionLabel;
    private TextView thirdOptionLabel;
    private TextView fourthOptionLabel;
    private TextView fifthOptionLabel;
    private static HttpRequester apiClient = new HttpRequester();
    /**
     * Constructed as a field initialiser with no looper argument, so it binds to the thread that
     * creates the activity. That lets the worker thread in startAlipayPayment hand the SDK result
     * back to the UI thread as a what == 1 message.
     */
    private Handler paymentHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // msg.obj is the map returned by payV2; PayResult parses the result status out
                    // of it.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.parse();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Success runs two chained dialogs. Acknowledging the first reveals
                        // statusView and opens the second, and only its confirm button (0) starts
                        // the server-side order check. The null View is fine because
                        // onPaymentComplete never reads its argument.
                        DialogUtils.showConfirmDialogByRes(EditVIPActivity.this,
                                R.string.app_dialog_title_attention, R.string.app_success, new DialogUtils.DialogCallback() {

                                    @Override
                                    public void onButtonClick(int button) {
                                        statusView.setVisibility(View.VISIBLE);
                                        DialogUtils.showConfirmDialogByRes(EditVIPActivity.this,
                                                R.string.app_dialog_title_attention,
                                                R.string.delay_one_second_and_refresh_status,
                                                new DialogUtils.DialogCallback() {

                                                    @Override
                                                    public void onButtonClick(int button) {
                                                        if (button == 0) {
                                                            onPaymentComplete(null);
                                                        }
                                                    }
                                                });

                                    }
                                });

                    } else {
                        // Any other status, including a cancelled payment, ends here with a dialog
                        // whose button does nothing.
                        DialogUtils.showConfirmDialogByRes(EditVIPActivity.this,
                                R.string.app_dialog_title_attention, R.string.app_failed,
                                new DialogUtils.DialogCallback() {

                                    @Override
                                    public void onButtonClick(int button) {
                                    }
                                });

                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before the base class's onCreate runs, and initViews runs after
        // it, so every findViewById call below finds its view.
        setContentView(R.layout.activity_edit_vip);

        super.onCreate(savedInstanceState);
        initViews();
        setTitle(getString(R.string.app_vip_title));
    }

    /**
     * Hides feature rows by build channel and device. The checks are independent, so when several
     * hold, their hidden rows combine; for example, a pro CN family build on a Vivo device loses
     * the second, third, fourth and fifth rows.
     */
    private void initViews() {
        statusView = findViewById(R.id.statusView);
        statusView.setVisibility(View.GONE);

        firstOptionLabel = findViewById(R.id.smssendrowline);
        secondOptionLabel = findViewById(R.id.scheduleSMSRowLine);
        thirdOptionLabel = findViewById(R.id.autoreplysmsline);
        fourthOptionLabel = findViewById(R.id.smsRowLine);
        fifthOptionLabel = findViewById(R.id.proAutoReplyVIPInputItem);
        entNoteText = findViewById(2131298004);

        if (DeviceUtils.isProEnFamily(this)) {
            firstOptionLabel.setVisibility(View.GONE);
            secondOptionLabel.setVisibility(View.GONE);
        }
        if (DeviceUtils.isProEnChannel(this)) {
            fifthOptionLabel.setVisibility(View.GONE);
            thirdOptionLabel.setVisibility(View.GONE);
            fourthOptionLabel.setVisibility(View.GONE);
            findViewById(R.id.scheduleSMSP2).setVisibility(View.GONE);
            findViewById(R.id.autoreplysms).setVisibility(View.GONE);
            findViewById(R.id.limit100x).setVisibility(View.VISIBLE);
        }
        if (DeviceUtils.isProCnFamily(this)) {
            thirdOptionLabel.setVisibility(View.GONE);
            fifthOptionLabel.setVisibility(View.GONE);
            fourthOptionLabel.setVisibility(View.GONE);
        }
        if (DeviceUtils.isVivoDevice(this)) {
            secondOptionLabel.setVisibility(View.GONE);
        }
        if (DeviceUtils.isProCnEntChannel(this)) {
            fourthOptionLabel.setVisibility(View.GONE);
            fifthOptionLabel.setVisibility(View.GONE);
        }

        // The introduction row and the enterprise price note appear only on the CN enterprise
        // channel; every other channel hides the introduction.
        TextView regIntro = findViewById(R.id.regIntro);

        if (DeviceUtils.isProCnEntChannel(this)) {
            regIntro.setVisibility(View.VISIBLE);
            entNoteText.setText(getString(R.string.app_price_ent_info));
        } else {
            regIntro.setVisibility(View.GONE);
        }

    }

    /**
     * Requires priceResponse to be set, because the radio labels are formatted with prices from
     * its map. On the CN enterprise channel the two-year label shows the enterprise price and the
     * permanent option is hidden, leaving only the two-year choice.
     */
    private void initPeriodOptions(View view) {
        shortTermRadio = view.findViewById(R.id.shortTermRadio);
        permanentRadio = view.findViewById(R.id.permanentRadio);
        // set short and long msg period
        shortTermRadio.setText(String.format(getString(R.string.app_two_years_year_price), priceResponse.getPriceMap().get("timer_732_cn")));
        permanentRadio.setText(String.format(getString(R.string.app_ever_year_price), priceResponse.getPriceMap().get("timer_ever_cn")));

        if (DeviceUtils.isProCnEntChannel(this)) {
            // change to two year
            shortTermRadio.setText(String.format(getString(R.string.app_two_years_year_price), priceResponse.getPriceMap().get("timer_732_cn_ent")));
            permanentRadio.setVisibility(View.GONE);
        }

        // Any change of period recomputes the total. periodGroup must already point at the current
        // dialog's group, which showVipOptionsDialog assigns before calling this.
        periodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateTotal();
            }
        });
    }

    /**
     * Pre-checks the confirm radio in the enterprise options dialog so that the dialog opens with
     * a choice selected.
     */
    private void selectDefaultOption(View view) {
        defaultRadio = view.findViewById(R.id.confirmRadio);
        defaultRadio.setChecked(true);
    }


    /**
     * Accepts only when a period is checked, the count is 1 to 10, and the total is above 0 and at
     * most 3000. For example, 3 copies at 98 gives 294 and passes, while a count of 11 fails
     * before any price is read.
     */
    private boolean isInputValid() {
        if (periodGroup.getCheckedRadioButtonId() == -1) {
            return false;
        }

        // An empty or out-of-range count leaves no valid total, so it is refused.
        int count = NumberUtils.toInt(countEdit.getText().toString().trim(), 0);
        if (totalPrice == null || count <= 0 || count > 10) {
            return false;
        }

        // totalPrice comes from a BigDecimal's string form, so it parses as a plain decimal here.
        double totalPriceDouble = Double.parseDouble(totalPrice);

        if (totalPriceDouble <= 0) {
            return false;
        }

        if (totalPriceDouble > 3000) {
            return false;
        }

        return true;
    }


    /**
     * Entry point of the purchase flow, which asks for confirmation before anything touches the
     * network. The View argument is unused.
     */
    public void onBuyStart0(View view) {
        String dialogConfirmBuyMsg = getString(R.string.app_confirm_buy_info);


        // Only a pro CN family build running on a Vivo device gets the alternative confirmation
        // text.
        if (DeviceUtils.isProCnFamily(this) && DeviceUtils.isVivoDevice(this)) {
            dialogConfirmBuyMsg = getString(R.string.app_confirm_buy_info_2);
        }

        DialogUtils.showConfirmDialog(EditVIPActivity.this,
                getString(R.string.app_dialog_title_attention), dialogConfirmBuyMsg,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int button) {
                        if (button == 0) {
                            // Only the confirm button (0) starts the price query; any other button
                            // ends the flow.
                            loadPriceAndPay();
                        }
                    }
                });
    }


    /**
     * Runs queryPrice on an io thread and handles the reply on the main thread. A progress dialog
     * is shown when the subscription starts and hidden when the reply arrives.
     */
    private void loadPriceAndPay() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // With RxJava 2, emitting null from Observable.create becomes an onError call, so
                // a null reply ends in showPaymentError rather than onNext.
                emitter.onNext(queryPrice());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showProgress();
                    }

                    @Override
                    public void onNext(String result) {
                        hideProgress();
                        if (result != null) {
                            priceResponse = gson.fromJson(result, PriceResponse.class);
                            AppLog.logDebug(EditVIPActivity.this, "got alipay query price result:" + result);
                            // An unparsable reply, or a price map that is missing or empty, is
                            // reported as a network error, and no options dialog is opened.
                            if (priceResponse == null || priceResponse.getPriceMap() == null || priceResponse.getPriceMap().size() <= 0) {
                                Toast.makeText(EditVIPActivity.this, R.string.app_network_error, Toast.LENGTH_LONG).show();
                            } else {
                                // Nested confirmations: OK on the period dialog runs isInputValid,
                                // a valid input opens the enterprise options dialog, and OK there
                                // starts payment. Cancel on either dialog ends the flow silently.
                                showVipOptionsDialog(new DialogUtils.DialogCallback() {
                                    @Override
                                    public void onButtonClick(int button) {
                                        if (button == 0) {
                                            boolean validInput = isInputValid();
                                            if (validInput) {

                                                showEntOptionsDialog(
                                                        new DialogUtils.DialogCallback() {
                                                            @Override
                                                            public void onButtonClick(int button) {
                                                                if (button == 0) {
                                                                    // The order number comes from the price reply, so
                                                                    // every purchase attempt uses the order number from
                                                                    // its own price query.
                                                                    payOrder(priceResponse.getOrderNo());
                                                                }
                                                            }
                                                        });
                                            } else {
                                                Toast.makeText(EditVIPActivity.this, R.string.input_not_valid, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                });

                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // showPaymentError also dismisses the progress dialog, so this path needs
                        // no separate hideProgress call.
                        showPaymentError(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Public entry that starts payment for an order number already obtained from the server.
     */
    public void payOrder(String orderId) {
        payWithOrder(orderId);
    }

    /**
     * Fetches signed order info on an io thread. A reply containing "failed" anywhere is treated
     * as a failed order creation; any other reply is handed to the Alipay SDK unchanged as the
     * order string.
     */
    private void payWithOrder(final String orderId) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                emitter.onNext(fetchOrderInfo(orderId));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showProgress();
                    }

                    @Override
                    public void onNext(String result) {
                        hideProgress();
                        AppLog.logInfo("got alipay orderinfo result:" + result);
                        if (result != null && result.indexOf("failed") == -1) {
                            startAlipayPayment(result);
                        } else {
                            Toast.makeText(EditVIPActivity.this, R.string.fail_order_create, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        showPaymentError(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Exceptions from dismiss are swallowed, so hiding the dialog is best effort and never breaks
     * the calling callback.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on the io thread. The count is re-read from the dialog's EditText, and a non-numeric
     * value makes parseInt throw, which reaches the observer's onError. The built request stays in
     * the orderRequest field so that queryOrder can send it again later.
     */
    private String fetchOrderInfo(String orderId) throws Exception {
        orderRequest = new OrderRequest();
        orderRequest.setOrderCount(Integer.parseInt(countEdit.getText().toString().trim()));
        orderRequest.setOrderNo(orderId);
        orderRequest.setSubject(subjectName);
        orderRequest.setSubjectCode(subjectCode);
        orderRequest.setBuyerAppBuild(DeviceUtils.getAppChannel(this));
        orderRequest.setBuyerAppName(getString(R.string.app_name_timer));
        orderRequest.setSubjectType("timer");
        orderRequest.setBuyerAppVersion(App.getVersionName(this));
        orderRequest.setBuyerDeviceId(App.getDeviceId(this));
        orderRequest.setBuyerEmail("");
        orderRequest.setBuyerUsername("");
        orderRequest.setPlatform(1);

        return apiClient.post(this, ServerUrls.getTimerOrderInfoUrl(), gson.toJson(orderRequest));
    }

    /**
     * The literal reply used when no order exists contains "fail", so onPaymentComplete's
     * case-insensitive check routes it to the failed-query dialog.
     */
    private String queryOrder() throws Exception {
        if (orderRequest == null) {
            return "failed,no order yet";
        }
        return apiClient.post(this, ServerUrls.getQueryOrderUrl(), gson.toJson(orderRequest));
    }

    /**
     * Asks for prices of the "timer" subject type for this build's channel; the reply is parsed
     * into priceResponse.
     */
    private String queryPrice() throws Exception {

        PriceRequest priceRequest = new PriceRequest();
        priceRequest.setSubjectType("timer");
        priceRequest.setBuildType(DeviceUtils.getAppChannel(this));

        return apiClient.post(this, ServerUrls.getQueryPriceUrl(), gson.toJson(priceRequest));
    }

    /**
     * payV2 blocks until the payment UI finishes, so it runs on its own thread, and the result map
     * is posted to paymentHandler with what == 1.
     */
    private void startAlipayPayment(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(EditVIPActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                paymentHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Used as the onError handler of the purchase observers. It dismisses any progress dialog and
     * appends the error message to the order-failure text.
     */
    public void showPaymentError(String errorMsg) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        Toast.makeText(EditVIPActivity.this, getString(R.string.fail_order_create) + ":" + errorMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Same as showPaymentError, but with the activation-failure prefix; it is used by the
     * activation path.
     */
    public void showActivateError(String errorMsg) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        Toast.makeText(EditVIPActivity.this, getString(R.string.app_activate_failed) + ":" + errorMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Indeterminate and cancelable by the user. The new dialog replaces the reference kept in
     * progressDialog.
     */
    public void showProgress() {
        progressDialog = ProgressDialog.show(this, getString(R.string.app_pls_wait),
                getString(R.string.app_pls_wait), true, true);
    }

    /**
     * Shown while an activation request is in flight. It is dismissed either by
     * handleActivateResponse or by showActivateError.
     */
    public void showSavingProgress() {
        progressDialog = ProgressDialog.show(this, getString(R.string.app_saving),
                getString(R.string.app_saving), true, true);
    }


    /**
     * Inserts a dash at the cursor in the code field, replacing any selection. Negative selection
     * bounds are clamped to 0, and min/max put reversed bounds in order. For example, a selection
     * from 5 back to 2 becomes replace(2, 5), and a cursor at 7 becomes replace(7, 7), a plain
     * insert.
     */
    public void onClickSlash(View v) {
        EditText timerInputEdt = findViewById(R.id.editVipCodeEditText);
        int selectionStart = timerInputEdt.getSelectionStart();
        int selectionEnd = timerInputEdt.getSelectionEnd();

        selectionStart = selectionStart >= 0 ? selectionStart : 0;
        selectionEnd = selectionEnd >= 0 ? selectionEnd : 0;

        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        timerInputEdt.getText().replace(start, end, "-", 0, 1);
    }

    /**
     * Pro EN family builds open a fixed purchase page in a custom tab with a custom transition;
     * every other build takes the onGotoBuy route.
     */
    public void onGotoBuy2(View v) {
        if (DeviceUtils.isProEnFamily(this)) {
            DeviceUtils.openUrlInCustomTab(this, "https://www.vendor.example/en/app");
            this.overridePendingTransition(R.anim.enter, R.anim.exit);
        } else {
            onGotoBuy(v);
        }

    }


    /**
     * The purchase URL comes from a string resource. If it does not contain the site name tested
     * below, it opens through an ACTION_VIEW intent; otherwise it opens in a custom tab.
     */
    public void onGotoBuy(View v) {
        String url = getString(R.string.app_buy_more_activate_url);
        Uri uri = Uri.parse(url);
        if (!url.contains("vendor.example")) {
            // not on the vendor's own site
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        } else {
            DeviceUtils.openUrlInCustomTab(this, url);
        }
    }

    /**
     * Opens the fixed refund-policy page in a custom tab.
     */
    public void onShowRefundPolicy(View v) {
        String url = "https://vendor.example/helps/help_refund.html";
        Uri uri = Uri.parse(url);
        DeviceUtils.openUrlInCustomTab(this, url);
    }

    /**
     * Asks the server for the order's status on an io thread. A reply containing "fail", checked
     * case-insensitively, shows the failed-query dialog. Any other reply is parsed as an
     * OrderRequest, and parse errors are only logged.
     */
    public void onPaymentComplete(View v) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                emitter.onNext(queryOrder());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showProgress();
                    }

                    @Override
                    public void onNext(String result) {
                        hideProgress();
                        if (result != null && result.toLowerCase().indexOf("fail") == -1) {
                            try {
                                OrderRequest orderResult = gson.fromJson(result, OrderRequest.class);
                                AppLog.logInfo("got alipay query orderinfo result:" + orderResult.getOrderNo());
                                // Only an ipnResult of 1 opens BuyResultActivity, which receives
                                // the raw reply JSON as the "orderRequest" extra; any other value
                                // shows the order-failure dialog.
                                if (orderResult.getIpnResult() == 1) {
                                    Intent intent = new Intent(EditVIPActivity.this,
                                            BuyResultActivity.class);
                                    intent.putExtra("orderRequest", result);
                                    startActivity(intent);
                                } else {
                                    DialogUtils.showConfirmDialogByRes(EditVIPActivity.this,
                                            R.string.app_dialog_title_attention, R.string.fail_order_create, new DialogUtils.DialogCallback() {

                                                @Override
                                                public void onButtonClick(int button) {
                                                }
                                            });

                                }
                            } catch (Exception e) {
                                AppLog.logErrorLocal("", e);
                            }
                        } else {
                            DialogUtils.showConfirmDialogByRes(EditVIPActivity.this,
                                    R.string.app_dialog_title_attention, R.string.alipay_order_result_failtoquery,
                                    new DialogUtils.DialogCallback() {

                                        @Override
                                        public void onButtonClick(int button) {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showPaymentError(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Picks the free-code help page by product family: EN family builds get one page and every
     * other build gets the other.
     */
    public void onGetFreeCode(View v) {
        if (DeviceUtils.isProEnFamily(this)) {
            DeviceUtils.openUrlInCustomTab(this, "https://vendor.example/en/app/get_free_code.html");
        } else {
            DeviceUtils.openUrlInCustomTab(this, "http://vendor.example/helps/free_timer_code.html");
        }
    }


    /**
     * Sends activation to the enterprise or the normal endpoint. The two handlers are identical
     * except for the post method they call.
     */
    public void onSaveVip2(View v) {
        if (DeviceUtils.isProCnEntChannel(this)) {
            onSaveVip2Ent(v);
        } else {
            onSaveVip2Normal(v);
        }
    }


    public void onSaveVip2Ent(View v) {
        AnalyticsLogger.logEvent("clickActivate", "true");
        EditText editText = findViewById(R.id.editVipCodeEditText);
        // The code is trimmed and upper-cased, then must be exactly 19 characters and contain a
        // dash. For example, "abcd-efgh-ijkl-mnop" (4 × 4 + 3 = 19) passes as
        // "ABCD-EFGH-IJKL-MNOP".
        String vipPassword = editText.getText().toString().trim().toUpperCase();

        if (vipPassword.length() != 19 || !vipPassword.contains("-")) {
            Toast.makeText(this, R.string.vip_pwd_not_valid, Toast.LENGTH_LONG).show();
            return;
        }

        // Checked before the code is saved, so with no network nothing is stored and no request is
        // built.
        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
            return;
        }

        // The code is stored on a background thread before the server replies, so it stays stored
        // even if activation later fails.
        savePassword(vipPassword);

        final VipRequest vipRequest = new VipRequest();
        // The request carries the code Base64-encoded, the device id, and the current time in
        // milliseconds.
        vipRequest.setVp(Base64Utils.encodeBase64NoWrap(vipPassword));
        vipRequest.setDeviceId(App.getDeviceId(getBaseContext()));
        vipRequest.setTheTime(System.currentTimeMillis());

        // The registration user is serialised, passed through CipherUtils.crypt with a fixed key,
        // wrapped in a Reg3Req, and embedded as JSON.
        String orderRequestJson = gson.toJson(RegisterManager.buildUser(this));

        Reg3Req reg3Req = new Reg3Req();
        reg3Req.setReqJson(CipherUtils.crypt(orderRequestJson, "regAutoReply"));

        vipRequest.setReg3ReqJson(gson.toJson(reg3Req));

        // The map is created only when absent, so the "fromTimer" flag can be added safely on a
        // new request.
        if (vipRequest.getOtherProps() == null) {
            vipRequest.setOtherProps(new HashMap<String, String>());
        }

        vipRequest.getOtherProps().put("fromTimer", "yes");

        // onNext does not hide the saving dialog itself; handleActivateResponse or
        // showActivateError dismisses it.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                emitter.onNext(postVipRequestEnt(gson.toJson(vipRequest)));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showSavingProgress();
                    }

                    @Override
                    public void onNext(String result) {
                        // A null reply or one containing "failed" is reported as an error;
                        // otherwise the reply is decrypted and applied.
                        if (result != null && result.indexOf("failed") == -1) {
                            handleActivateResponse(result);
                        } else {
                            showActivateError(getString(R.string.accept_vip_response_error));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showActivateError(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Same flow as onSaveVip2Ent, posting to the normal endpoint through postVipRequest.
     */
    public void onSaveVip2Normal(View v) {
        AnalyticsLogger.logEvent("clickActivate", "true");
        EditText editText = findViewById(R.id.editVipCodeEditText);
        String vipPassword = editText.getText().toString().trim().toUpperCase();

        if (vipPassword.length() != 19 || !vipPassword.contains("-")) {
            Toast.makeText(this, R.string.vip_pwd_not_valid, Toast.LENGTH_LONG).show();
            return;
        }

        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
            return;
        }

        savePassword(vipPassword);

        final VipRequest vipRequest = new VipRequest();
        vipRequest.setVp(Base64Utils.encodeBase64NoWrap(vipPassword));
        vipRequest.setDeviceId(App.getDeviceId(getBaseContext()));
        vipRequest.setTheTime(System.currentTimeMillis());

        String orderRequestJson = gson.toJson(RegisterManager.buildUser(this));

        Reg3Req reg3Req = new Reg3Req();
        reg3Req.setReqJson(CipherUtils.crypt(orderRequestJson, "regAutoReply"));

        vipRequest.setReg3ReqJson(gson.toJson(reg3Req));

        if (vipRequest.getOtherProps() == null) {
            vipRequest.setOtherProps(new HashMap<String, String>());
        }

        vipRequest.getOtherProps().put("fromTimer", "yes");

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                emitter.onNext(postVipRequest(gson.toJson(vipRequest)));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showSavingProgress();
                    }

                    @Override
                    public void onNext(String result) {
                        if (result != null && result.indexOf("failed") == -1) {
                            handleActivateResponse(result);
                        } else {
                            showActivateError(getString(R.string.accept_vip_response_error));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showActivateError(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Unwraps the reply in stages: the wrapper's encrypted field goes through CipherUtils.crypt
     * with a fixed key and is parsed as a VipResponse. Its embedded registration JSON is applied
     * through RegisterManager, and its vipResult becomes the licence string.
     */
    public void handleActivateResponse(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        String recaptchaResult = null;
        try {
            VipResponseWrapper vipResponseWrapper = gson.fromJson(result, VipResponseWrapper.class);

            if (vipResponseWrapper != null) {
                String vipResponseJson = CipherUtils.crypt(vipResponseWrapper.getVipResponseEncrypted(),
                        "vipresponse");
                VipResponse vipResponse = gson.fromJson(vipResponseJson, VipResponse.class);

                if (vipResponse != null) {
                    String regRespJson = vipResponse.getRegResponseJson();
                    RegResponse response = gson.fromJson(regRespJson, RegResponse.class);
                    RegisterManager.getInstance().applyResponse(this, response);

                    recaptchaResult = vipResponse.getVipResult();
                }
            }
        } catch (Exception e) {
            // After an exception, recaptchaResult keeps whatever value it had reached. If it is
            // still null, the generic activation error below is shown as well.
            AppLog.logErrorLocal("", e);
            Toast.makeText(this, getString(R.string.app_activate_failed) + ":" + e, Toast.LENGTH_LONG).show();
        }

        // A blank result or the literal "failed" counts as failure; anything else goes to the user
        // for confirmation before the licence is applied.
        if (StringUtils.isNotBlank(recaptchaResult) && !recaptchaResult.equals("failed")) {
            confirmVipActivation(recaptchaResult);
        } else {
            showActivateError("Activate Failed, try again");
        }

    }

    private void confirmVipActivation(final String recaptchaResult) {
        DialogUtils.showConfirmDialogByRes(EditVIPActivity.this,
                R.string.app_dialog_title_attention, R.string.activate_confirmation,
                new DialogUtils.DialogCallback() {

                    @Override
                    public void onButtonClick(int button) {
                        // Only the confirm button (0) applies the licence; Cancel applies nothing.
                        if (button == 0) {
                            activateVip(recaptchaResult);
                        }
                    }
                });
    }

    /**
     * Receives the server's vipResult string, not the typed code. On success it shows a toast,
     * logs the event and closes the activity; an exception from applyLicense is ignored.
     */
    private void activateVip(String vipPassword) {
        try {
            LicenseManager.applyLicense(this, vipPassword);
            Toast.makeText(this, R.string.app_activate_success, Toast.LENGTH_LONG).show();
            EventTracker.logEvent(this, "vipSuccess");
            finish();
        } catch (Exception e) {
        } finally {
            try {
                // Registration is attempted again whether or not the licence was applied, and its
                // own failures are ignored.
                RegisterManager.getInstance().register(this, false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The normal endpoint path is appended to the SMS service base URL.
     */
    private String postVipRequest(String vipJson) throws Exception {
        return apiClient.post(this, ServerUrls.getSmsServiceUrl(this) + "/regAutoReplyVipP2", vipJson);
    }

    /**
     * The enterprise endpoint uses a different base URL, the SMS reply URL, plus its own path.
     */
    private String postVipRequestEnt(String vipJson) throws Exception {
        return apiClient.post(this, ServerUrls.getSmsReplyUrl(this) + "/regAutoReplyVipP2Ent", vipJson);
    }


    /**
     * Saves the code under the key DB_VIP_PASSWD on a new thread, so the UI thread does not wait
     * on storage.
     */
    private void savePassword(final String vipPassword) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SettingsStore.getInstance(EditVIPActivity.this).saveValue("DB_VIP_PASSWD", vipPassword);
            }
        }).start();
    }

    /**
     * Second purchase dialog. It preselects the confirm option and shows the total already
     * computed by updateTotal. OK reports button 0 and Cancel reports button 1.
     */
    private void showEntOptionsDialog(final DialogUtils.DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.app_ent_options_dialog, null);
        confirmGroup = view.findViewById(R.id.vipConfirmGroup);
        selectDefaultOption(view);

        TextView priceText = view.findViewById(2131297573);
        // isInputValid has already required totalPrice to be non-null before this dialog opens.
        priceText.setText(String.valueOf(totalPrice));

        builder.setView(view);
        builder.setTitle(getString(R.string.app_select_confirm_period));

        // Add the buttons
        builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
            // Click listeners already run on the UI thread, where runOnUiThread runs the callback
            // at once.
            public void onClick(DialogInterface dialog, int id) {
                if (callback != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onButtonClick(0);
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (callback != null) {
                    callback.onButtonClick(1);
                }
            }
        });

        // Create the AlertDialog
        Dialog dialog = builder.create();

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                400);
        dialog.show();

    }

    /**
     * Builds the period and count dialog. It assigns periodGroup, totalText and countEdit, which
     * isInputValid, updateTotal and fetchOrderInfo read later, so each call points those fields at
     * the new dialog's views.
     */
    private void showVipOptionsDialog(final DialogUtils.DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.app_vip_options_dialog, null);

        periodGroup = view.findViewById(R.id.vipPeriodGroup);

        totalText = view.findViewById(2131297574);

        countEdit = view.findViewById(R.id.vipCountEditText);
        countEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is ignored and the total is left unchanged. Text that is not a number
                // parses to 0, so it, like any value outside 1 to 10, triggers the warning dialog
                // instead of a recalculation.
                if (s.toString().trim().length() > 0) {
                    int phoneCount = 0;
                    try {
                        phoneCount = Integer.parseInt(s.toString());
                    } catch (Exception e) {
                    }
                    if (phoneCount <= 0 || phoneCount > 10) {
                        DialogUtils.showConfirmDialogByRes(EditVIPActivity.this,
                                R.string.app_dialog_title_attention, R.string.app_phone_count_not_valid,
                                new DialogUtils.DialogCallback() {

                                    @Override
                                    public void onButtonClick(int button) {
                                    }
                                });
                    } else {
                        updateTotal();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Called after countEdit and totalText are assigned, because the period listener it
        // installs runs updateTotal, which reads both.
        initPeriodOptions(view);

        builder.setView(view);
        builder.setTitle(getString(R.string.app_select_vip_period));

        // Add the buttons
        builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                if (callback != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onButtonClick(0);
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                if (callback != null) {
                    callback.onButtonClick(1);
                }
            }
        });

        // Create the AlertDialog
        Dialog dialog = builder.create();

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                400);
        dialog.show();

    }

    /**
     * Multiplies the count by the unit price of the chosen period using BigDecimal. For example, a
     * count of 2 at a price string of "49.5" gives "99.0". Non-numeric count text throws inside
     * the try, which is only logged, so the previous total stays.
     */
    private void updateTotal() {
        try {
            int count = 0;
            count = Integer.parseInt(countEdit.getText().toString().trim());
            // A numeric count outside 1 to 10 is priced as 1, so the displayed total never exceeds
            // ten units.
            count = count > 0 && count <= 10 ? count : 1;

            if (periodGroup.getCheckedRadioButtonId() == shortTermRadio.getId()) {
                // two year
                subjectName = "示例定时短信两年激活码";
                subjectCode = "timer_732_cn";
                totalPrice = String.valueOf(new BigDecimal(count).multiply(new BigDecimal(priceResponse.getPriceMap().get("timer_732_cn"))));
                // The CN enterprise channel replaces both the subject and the price with its
                // two-year enterprise entry.
                if (DeviceUtils.isProCnEntChannel(this)) {
                    subjectName = "示例定时短信企业版两年激活码";
                    subjectCode = "timer_732_cn_ent";
                    totalPrice = String.valueOf(new BigDecimal(count).multiply(new BigDecimal(priceResponse.getPriceMap().get("timer_732_cn_ent"))));
                }
            } else if (periodGroup.getCheckedRadioButtonId() == permanentRadio.getId()) {
                // forever
                subjectName = "示例定时短信永久激活码";
                subjectCode = "timer_ever_cn";
                totalPrice = String.valueOf(new BigDecimal(count).multiply(new BigDecimal(priceResponse.getPriceMap().get("timer_ever_cn"))));
            }
            // With no period checked, neither branch runs and the previous totalPrice is shown
            // again.
            totalText.setText(totalPrice);

        } catch (Exception e) {
            AppLog.logErrorLocal("", e);

        }
    }

    /**
     * Supplies the toolbar id that BaseSubActivity asks for.
     */
    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

}
