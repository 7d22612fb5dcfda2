/*
 * Shows a web page inside the app. start and startWithTitle put the URL and an optional title into
 * the intent; onCreate reads them, configures the WebView and loads the URL, finishing at once
 * when the URL is blank. A progress bar follows page loads through the WebView and Chrome clients.
 * The page's own title fills the toolbar only when the intent carried no title. Back closes the
 * activity, and onDestroy releases the WebView.
 */
package com.brirodor.base.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.R;

/**
 * 以应用browser打开url
 *
 */
public class ShowUrlActivity extends BaseSubActivity {

    private WebView webView;
    private ProgressBar progressBar;

    private void closeActivity() {
        finish();
    }

    public static void start(Context context, String url) {
        startWithTitle(context, url, null);
    }

    public static void startWithTitle(Context context, String url, String title) {
        Intent intent = new Intent(context, ShowUrlActivity.class);
        intent.putExtra("extra_url", url);
        // The title extra is left out when null, so onReceivedTitle can fall back to the page's
        // title.
        if (title != null) {
            intent.putExtra("extra_title", title);
        }
        context.startActivity(intent);
    }

    private void initWebView(){
        WebSettings settings = webView.getSettings();
        // Enables JavaScript, DOM storage and database storage.
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        // Wide viewport with overview mode makes pages honour their viewport tag and start zoomed
        // out to fit. Pinch zoom is on without the on-screen buttons.
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Media can start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The bar is shown on each page start and hidden again on finish or on error.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs containing "#" are left to the WebView's default handling; every other link
                // is loaded into this same view.
                if (url.contains("#")) {
                    return false;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // This overload applies the same rule to request-based callbacks; a missing URL
                // becomes an empty string.
                String url = request.getUrl() != null ? request.getUrl().toString() : "";
                if (url.contains("#")) {
                    return false;
                }
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                String curTitle = getIntent().getStringExtra("extra_title");
                // An explicit title wins, and the page title is used only when no title extra was
                // passed. An empty title extra therefore blocks both titles.
                if (curTitle == null && title != null) {
                    setTitle(title);
                }
            }
        });
    }

    @Override
    protected int getToolbarId() {
        return R.id.show_url_toolbar;
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity rather than stepping back through the WebView history.
        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.act_simple_browser);
        super.onCreate(savedInstanceState);

        webView = (WebView) findViewById(R.id.full_webview);
        progressBar = (ProgressBar) findViewById(R.id.view_progress_bar);

        initWebView();

        String url = getIntent().getStringExtra("extra_url");
        String title = getIntent().getStringExtra("extra_title");
        // Blank titles are ignored.
        if (title != null && title.trim().length() > 0) {
            setTitle(title);
        }
        if (url != null && url.trim().length() > 0) {
            webView.loadUrl(url);
        } else {
            // Without a URL there is nothing to show, so the activity closes.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Frees the WebView's resources when the activity goes away; the field is cleared so
            // the view is not used afterwards.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
