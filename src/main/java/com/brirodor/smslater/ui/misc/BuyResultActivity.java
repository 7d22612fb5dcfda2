/*
 * Shows a finished purchase and lets the user email its codes to an address typed twice. The order
 * arrives as JSON in the "orderRequest" intent extra and is parsed by bindOrderInfo, which fills
 * the views. onSendEmail checks the addresses, then uses the sending flag and the in-memory
 * sentRecords map before opening the confirm dialog. A confirmed dialog leads to sendEmail, which
 * posts the order on an io thread and handles the reply on the main thread. sentRecords lives only
 * as long as this activity instance, so a recreated screen can send the same code to the same
 * address again.
 */
package com.brirodor.smslater.ui.misc;

import app.text.HashUtils;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.ClipboardUtils;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.EmailUtils;
import com.brirodor.smslater.utils.HttpRequester;
import com.zhaocw.wozhuan3.common.domain.OrderRequest;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class BuyResultActivity extends BaseSubActivity {
  /**
   * One requester shared by every instance; used only by sendEmailRequest, off the main thread.
   */
  private static HttpRequester emailSender = new HttpRequester();

  @Override
  protected int getToolbarId() {
    return R.id.toolbar;
  }

  /**
   * Shared Gson that both parses the incoming extra and serializes the order for the post.
   */
  private static Gson gson = new Gson();

  @BindView(R.id.tvBuyResult1)
  TextView tvBuyResult1;
  @BindView(R.id.tvBuyResultCode)
  TextView tvBuyResultCode;
  @BindView(R.id.tvBuyResult2)
  TextView tvBuyResult2;
  @BindView(R.id.etEmail1)
  EditText etEmail1;
  @BindView(R.id.etEmail2)
  EditText etEmail2;
  @BindView(R.id.rlCode)
  RelativeLayout rlCode;

  /**
   * Parsed in bindOrderInfo; stays null when the intent carries no extras.
   */
  private OrderRequest orderRequest;

  /**
   * Keys are the hash of the code string joined to the hash of the buyer email, and values are the
   * string "true". markAsSent writes the map and isAlreadySent reads it.
   */
  private HashMap sentRecords = new HashMap();

  /**
   * Set before the confirm dialog opens. Cleared on cancel, on success, on error, or when the
   * failure dialog is dismissed, and blocks a second send meanwhile.
   */
  private boolean sending = false;
  /**
   * Monitor for the check-and-set of sending in onSendEmail.
   */
  private Object lock = new Object();

  private ProgressDialog progressDialog;
  /**
   * Subscription of the send in flight; onDestroy disposes it so the reply is not delivered to a
   * destroyed activity.
   */
  private Disposable sendDisposable;
  /**
   * Exceptions from dismiss, for example when the window is already gone, are swallowed.
   */
  private void dismissProgressDialog() {
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Trims first, then removes one trailing comma; "A1,B2, " is copied as "A1,B2".
   */
  public void onCopyCode(View v) {
    ClipboardUtils.copyText(this, stripTrailingComma(orderRequest.getLcKey().trim()));
    Toast.makeText(this, R.string.lbl_codecopied, Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout is set and views bound before super.onCreate, and both come before bindOrderInfo
    // writes into those views.
    setContentView(R.layout.activity_buy_result);
    ButterKnife.bind(this);
    super.onCreate(savedInstanceState);
    bindOrderInfo();
    setTitle(getString(R.string.title_buyresult));
  }

  @Override
  protected void onDestroy() {
    if (sendDisposable != null) {
      sendDisposable.dispose();
      sendDisposable = null;
    }
    super.onDestroy();
  }

  @OnClick(R.id.btnSendCode)
  public void onSendEmail() {
    String email1 = etEmail1.getText().toString().trim().toLowerCase();
    String email2 = etEmail2.getText().toString().trim().toLowerCase();
    // Both must be non-empty, valid for EmailUtils and equal; anything else shows the enter-twice
    // toast.
    if(StringUtils.isNotEmpty(email1) && StringUtils.isNotEmpty(email2) && EmailUtils.isValidEmail(email1) && EmailUtils.isValidEmail(email2) && email1.toLowerCase().equals(email2)) {
      // The email is set before isAlreadySent because the sent key includes its hash.
      orderRequest.setBuyerEmail(email1);
      synchronized (lock) {
        // A code already sent to this address, or a send still pending, only shows the
        // already-sent toast.
        if(isAlreadySent() || sending) {
          Toast.makeText(this, R.string.alreadly_sent, Toast.LENGTH_LONG).show();
        } else {
          sending = true;
          showSendConfirm();
        }
      }
    } else {
      Toast.makeText(this, R.string.enter_email_twice, Toast.LENGTH_LONG).show();
    }
  }

  private void showSendConfirm() {
    // Button index 0 starts the send; any other index clears sending so the user can try again.
    DialogUtils.showConfirmDialogByRes(this, R.string.confirm, R.string.confirm, new DialogUtils.DialogCallback() {
      @Override
      public void onButtonClick(int buttonIndex) {
        if(0 == buttonIndex) {
          sendEmail();
        } else {
          sending = false;
        }
      }
    });
  }

  private void sendEmail() {
    AppLog.logInfo("doRealSendEmail ...");
    // subscribe runs sendEmailRequest on the io thread and emits its reply once; an exception
    // thrown there reaches onError. The emitter never completes, so sending is cleared in onNext
    // or onError rather than in onComplete.
    Observable.create(new ObservableOnSubscribe() {
      @Override
      public void subscribe(ObservableEmitter emitter) throws Exception {
        emitter.onNext(sendEmailRequest());
      }
    }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<String>() {
          @Override
          public void onSubscribe(Disposable d) {
            // Keeps the disposable for onDestroy and shows the progress dialog before the request
            // runs.
            sendDisposable = d;
            showProgressDialog();
          }

          @Override
          public void onNext(String o) {
            AppLog.logDebug(BuyResultActivity.this, "got send code result:" + o);
            dismissProgressDialog();
            // A reply containing "fail" in any case, such as "FAILED", counts as failure. sending
            // stays set until the failure dialog is clicked, which blocks a retry until then.
            if (o == null || o.toLowerCase().contains("fail")) {
              DialogUtils.showConfirmDialogByRes(BuyResultActivity.this, R.string.confirm, R.string.sent_fail, new DialogUtils.DialogCallback() {
                @Override
                public void onButtonClick(int buttonIndex) {
                  sending = false;
                }
              });
            } else {
              try {
                // Only this branch records the pair, so isAlreadySent later returns true for the
                // same code and address.
                markAsSent();
                sending = false;
                Toast.makeText(BuyResultActivity.this, R.string.sent_success, Toast.LENGTH_LONG).show();
              } catch(Exception e) {
                AppLog.logErrorLocal("", e);
              }
            }
          }

          @Override
          public void onError(Throwable e) {
            sending = false;
            showError(e.getMessage());
          }

          @Override
          public void onComplete() {
            sending = false;
          }
        });
  }

  /**
   * Posts the whole order, including the buyer email set in onSendEmail, as JSON to the send-codes
   * URL and returns the raw response.
   */
  private String sendEmailRequest() throws Exception {
    AppLog.logDebug(this, "doSendEmailJob " + orderRequest.getOrderNo() + " start");
    String url = ServerUrls.getSendCodesUrl();
    String response = emailSender.post(this, url, gson.toJson(orderRequest));
    AppLog.logDebug(this, "doSendEmailJob " + orderRequest.getOrderNo() + " done," + response);
    return response;
  }

  /**
   * Puts one code per line: "A,B" becomes "A\nB\n". String.split drops trailing empty parts, so
   * "A,B," gives the same result. A string without a comma is returned unchanged.
   */
  private String formatLcKeys(String lcKeys) {
    if(lcKeys.contains(",")) {
      String[] keyArray = lcKeys.split(",");
      StringBuffer sb = new StringBuffer();
      for(String key : keyArray) {
        sb.append(key + "\n");
      }
      lcKeys = sb.toString();
    }
    return lcKeys;
  }

  private void bindOrderInfo() {
    // With no extras the views stay unfilled and orderRequest stays null.
    if(getIntent() == null || getIntent().getExtras() == null || getIntent().getExtras().size() <=0) {
      return;
    }
    String orderRequestJson = getIntent().getStringExtra("orderRequest");
    orderRequest = gson.fromJson(orderRequestJson, OrderRequest.class);
    tvBuyResult1.setText(Html.fromHtml(String.format(getString(R.string.lbl_buyresult1), orderRequest.getSubject())));
    tvBuyResult2.setText(Html.fromHtml(String.format(getString(R.string.lbl_buyresult2), orderRequest.getOrderNo())));
    tvBuyResultCode.setText(formatLcKeys(orderRequest.getLcKey()));

    // 激活码容器高度调整，约1个码一行
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlCode.getLayoutParams();
    // The container is 40 per ordered code plus 100, so 3 codes give 220. The text view gets count
    // + 1 lines, which is 4 for 3 codes and leaves room for the newline that formatLcKeys appends.
    params.height = orderRequest.getOrderCount() * 40 + 100;
    rlCode.setLayoutParams(params);
    tvBuyResultCode.setLines(orderRequest.getOrderCount() + 1);
    tvBuyResultCode.setMaxLines(orderRequest.getOrderCount() + 1);
  }

  /**
   * Builds the same key as markAsSent; any exception while hashing counts as not sent.
   */
  private boolean isAlreadySent() {
    try {
      String sentKey = HashUtils.getInstance().hash(orderRequest.getLcKey()) + HashUtils.getInstance().hash(orderRequest.getBuyerEmail());
      if("true" == sentRecords.get(sentKey)) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * If hashing fails, the pair is silently left unrecorded.
   */
  private void markAsSent() {
    try {
      String sentKey = HashUtils.getInstance().hash(orderRequest.getLcKey()) + HashUtils.getInstance().hash(orderRequest.getBuyerEmail());
      sentRecords.put(sentKey, "true");
    } catch (Exception e) {
    }
  }

  /**
   * Called from onError with the exception message; a null reason is shown as "null".
   */
  public void showError(String reason) {
    if(progressDialog != null) {
      try {
        progressDialog.dismiss();
      } catch (Exception ignored) {
      }
    }
    Toast.makeText(this, getString(R.string.lbl_orderfailed) + ":" + reason, Toast.LENGTH_LONG).show();
  }

  /**
   * The dialog is indeterminate and cancelable; cancelling only closes it and leaves the request
   * running.
   */
  public void showProgressDialog() {
    progressDialog = ProgressDialog.show(this,
        this.getString(R.string.lbl_sendingemail), this.getString(R.string.lbl_sendingemail), true, true);
  }

  /**
   * Removes at most one trailing comma; null is returned as is.
   */
  private String stripTrailingComma(String src) {
    if(src != null && src.endsWith(",")) {
      src = src.substring(0, src.length() -1);
    }
    return src;
  }
}
