/*
 * Shows a help web page in a full-screen WebView and reports the outcome through the
 * SmarthelpPresenter singleton. onCreate reads the page URL and a view type from the launching
 * Intent, calls the presenter's closeCsPoll, builds the views, configures the WebView and starts
 * loading behind a rotating spinner. The spinner stays until showSuccess swaps in the WebView, or
 * until a load or SSL error swaps in a failure panel whose retry button reloads the same URL. The
 * back key, the API 33+ back callback and the on-screen back button all call closeActivity, which
 * reports a user give-up. A file chooser request from the page is held as a pending callback and
 * answered from onActivityResult.
 */
package com.caltanix.sdk.support.smarthelp.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.support.CGShowHelpViewInterface;
import com.caltanix.sdk.support.smarthelp.info.CSSmartHelpBaseInfo;
import com.caltanix.sdk.support.smarthelp.presenter.SmarthelpPresenter;
import com.caltanix.sdk.support.smarthelp.presenter.SmarthelpRegisterMethod;
import com.caltanix.sdk.support.smarthelp.protocol.SmarthelpWebViewBridgeApplicationProtocolImpl;
import com.caltanix.sdk.support.smarthelp.protocol.SmarthelpWebViewBridgeNetworkProtocolImpl;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.language.model.SmarthelpLanguageModel;
import com.caltanix.sdk.utils.notch.DisplayMarginSize;
import com.caltanix.sdk.utils.notch.NotchUtils;
import com.caltanix.sdk.utils.view.UIUtils;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webview.SimpleBridgeWebViewClientListener;
import com.caltanix.sdk.webviewutil.CGSWebViewLogUtil;

import java.util.Arrays;

public class SmarthelpActivity extends Activity {

    private static final String TAG = "SmarthelpActivity";
    private CGSWebView cgsWebView;
    private SmarthelpRegisterMethod registerMethod;
    private LinearLayout loading;
    private ImageView iv_ing;
    private RelativeLayout refresh;
    private LinearLayout webview_show_fail;
    private LinearLayout retry;
    private TextView retry_tv;
    private TextView network_fail_text;
    private ImageView back;

    /**
     * Spinner animation running on iv_ing, or null when none runs, so endAnim can be called any
     * number of times.
     */
    private ObjectAnimator objectAnimator = null;

    /**
     * Pending file chooser callback from the page; set in onShowFileChooser and cleared once
     * onActivityResultAboveL has answered it.
     */
    ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code that ties the chooser launch to its result; a result with any other code
     * reaches only cgsWebView.onActivityResult.
     */
    int FILE_CHOOSER_RESULT_CODE = 1008;
    private String url;
    /**
     * Upload size cap handed to the WebView: 25 * 1024 * 1024 = 26,214,400 bytes.
     */
    private static final long fileSizeLimit = 25 * 1024 * 1024;
    /**
     * Corner radius for the retry button, scaled through UIUtils.getScaleTextPixels before use.
     */
    private static final int radius = 40;
    /**
     * Passed back with every success and give-up report; getSerializableExtra yields null when the
     * extra is absent.
     */
    private CGShowHelpViewInterface.CGSmartHelpViewType viewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflate = LayoutInflater.from(this);
        int layoutId = ResourceUtils.getLayoutId(this, "activity_smarthelp");
        View inflateView = inflate.inflate(layoutId, null);
        setContentView(inflateView);

        // Stored in a field so that the retry button can reload the same address later.
        url = getIntent().getStringExtra("smart_help_web_url");

        viewType = (CGShowHelpViewInterface.CGSmartHelpViewType) getIntent().getSerializableExtra("smart_help_is_faq");

        SmarthelpPresenter.getInstance().closeCsPoll();

        hideNavigationBar();

        // Order matters: loadUrl calls showLoading, which needs the views from initView, and
        // loadUrl does nothing until initWebView has set cgsWebView.
        initView(inflateView);
        onBackInvoked();

        initWebView(inflateView);
        loadUrl();

    }

    /**
     * Used on creation and by the retry button. Only the spinner is switched on here; the failure
     * panel keeps its state until webViewShowSuccess or webViewShowFail changes it.
     */
    public void loadUrl() {
        if (cgsWebView != null) {
            cgsWebView.loadUrl(url);
            showLoading();
        }
    }

    /**
     * Public entry that swaps the spinner for the page and reports success with viewType. This
     * class never calls it itself, so without this call or an error the spinner stays up.
     */
    public void showSuccess() {
        webViewShowSuccess();
        SmarthelpPresenter.getInstance().sendTriggeredSuccess(viewType);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * On API 33 and later this registers a default-priority back callback that leads to
     * closeActivity; earlier levels reach it through onBackPressed.
     */
    public void onBackInvoked() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    closeActivity();
                }
            });
        }
    }

    /**
     * finish only schedules the close, so both presenter calls still run within this call. The
     * give-up report is sent on every close, including one after a successful load.
     */
    public void closeActivity() {
        finish();
        SmarthelpPresenter.getInstance().sendTriggeredFailedUserGiveUp(viewType);
        SmarthelpPresenter.getInstance().closeView();
    }

    private void initView(View rootView) {
        loading = rootView.findViewById(ResourceUtils.getId(this, "ll_body"));
        iv_ing = rootView.findViewById(ResourceUtils.getId(this, "iv_ing"));
        refresh = rootView.findViewById(ResourceUtils.getId(this, "refresh"));
        webview_show_fail = rootView.findViewById(ResourceUtils.getId(this, "webview_show_fail"));
        retry = rootView.findViewById(ResourceUtils.getId(this, "retry"));
        retry_tv =  rootView.findViewById(ResourceUtils.getId(this,"retry_tv"));
        network_fail_text =  rootView.findViewById(ResourceUtils.getId(this,"network_fail_text"));
        // Retry button background built in code: a rounded rectangle filled with the info's
        // backgroundColor, or with the fixed fallback color when the info is null or its color is
        // empty. A non-empty string that Color.parseColor cannot read makes it throw
        // IllegalArgumentException, and onCreate fails.
        GradientDrawable gd = new GradientDrawable();//创建drawable
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(UIUtils.getScaleTextPixels(radius));
        CSSmartHelpBaseInfo info = SmarthelpPresenter.getInstance().getInfo();
        if (info != null && !TextUtils.isEmpty(info.backgroundColor)) {
            gd.setColor(Color.parseColor(info.backgroundColor));
        } else {
            gd.setColor(Color.parseColor("#1886FB"));
        }
        retry.setBackground(gd);
        back = rootView.findViewById(ResourceUtils.getId(this, "back"));
        // When IS_CHINA is set, the labels come from string resources; otherwise they come from
        // the presenter's language model, and a null model leaves whatever text the layout set.
        if (ContextConstantUtils.IS_CHINA) {
            retry_tv.setText(ResourceUtils.getStringId(this, "dd_retry"));
            network_fail_text.setText(ResourceUtils.getStringId(this, "dd_network_fail"));
        } else {
            SmarthelpLanguageModel resourceLanguage = SmarthelpPresenter.getInstance().getResourceLanguage();
            if (resourceLanguage != null) {
                retry_tv.setText(resourceLanguage.getRetry());
                network_fail_text.setText(resourceLanguage.getNetworkError());
            }
        }
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrl();
            }
        });
        // The back button is visible only while the failure panel shows, because
        // webViewShowSuccess hides it.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
                finish();
            }
        });

        // When insets are dispatched, the cutout sizes from NotchUtils are divided by screen
        // density and added to the back button's margins. Example: a 96 px top cutout at density 3
        // adds 32 to a topMargin of 10, giving 42. The int cast truncates, so 10 + 100 / 3 = 43.33
        // becomes 43. A null DisplayMarginSize leaves the margins unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(back, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                DisplayMarginSize displayMargin = NotchUtils.getDisplayMargin(SmarthelpActivity.this);
                if (displayMargin != null) {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    float scale = dm.density;
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) back.getLayoutParams();
                    int marginStart = (int) (layoutParams.getMarginStart() + displayMargin.getLeft() / scale);
                    int marginEnd = (int) (layoutParams.getMarginEnd() + displayMargin.getRight() / scale);
                    int topMargin = (int) (layoutParams.topMargin + displayMargin.getTop() / scale);
                    int marginBottom = (int) (layoutParams.bottomMargin + displayMargin.getBootom() / scale);
                    layoutParams.setMarginStart(marginStart);
                    layoutParams.setMarginEnd(marginEnd);
                    layoutParams.topMargin = topMargin;
                    layoutParams.bottomMargin = marginBottom;
                    back.setLayoutParams(layoutParams);
                }

                // Insets are returned unconsumed, so the rest of the hierarchy still receives
                // them.
                return insets;
            }
        });

    }

    /**
     * Hides the status and navigation bars now, and hides them again whenever the system changes
     * them. API 30 and later use the decor view's inset listener for this; older levels use the
     * system UI visibility change listener.
     */
    private void hideNavigationBar() {

        View decorView = getWindow().getDecorView();

        hideSystemUI();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {

                    hideSystemUI();
                    // Passes the insets to the view's default handling so that normal layout still
                    // applies them.
                    return view.onApplyWindowInsets(insets);
                }
            });
        } else {

            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    hideSystemUI();
                }
            });
        }
    }

    private void hideSystemUI() {

        // Sticky immersive mode lets a swipe show the bars only briefly, and the listeners set up
        // in hideNavigationBar hide them again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * The null check on loading keeps this harmless if it is called before initView.
     */
    private void showLoading() {
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
            startAnim(iv_ing);
        }
    }

    /**
     * Also called from onDestroy, so the animator is ended even when the screen is being torn
     * down.
     */
    private void closeLoading() {
        if (loading != null) {
            loading.setVisibility(View.GONE);
            endAnim();
        }
    }

    /**
     * Shared by both error callbacks: it shows the back button and the retry panel and hides the
     * WebView. It dereferences cgsWebView, so it must run only while the WebView exists.
     */
    private void webViewShowFail() {
        closeLoading();
        back.setVisibility(View.VISIBLE);
        refresh.setVisibility(View.VISIBLE);
        webview_show_fail.setVisibility(View.VISIBLE);
        cgsWebView.setVisibility(View.GONE);
    }

    /**
     * The exact reverse of webViewShowFail: only the WebView stays visible, and the back button
     * and panels are hidden.
     */
    private void webViewShowSuccess() {
        closeLoading();
        back.setVisibility(View.GONE);
        refresh.setVisibility(View.GONE);
        webview_show_fail.setVisibility(View.GONE);
        cgsWebView.setVisibility(View.VISIBLE);
    }

    private void startAnim(View view) {

        // One full turn every 3000 ms, restarting from 0 with no repeat limit until endAnim ends
        // it. Each call creates a new animator and overwrites the field.
        objectAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        objectAnimator.setDuration(3000);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.RESTART);
        objectAnimator.start();
    }

    private void endAnim() {

        if (objectAnimator != null) {
            // end() jumps to the final value and stops; nulling the field makes later endAnim
            // calls no-ops.
            objectAnimator.end();
            objectAnimator = null;
        }
    }

    private void initWebView(View rootView) {
        cgsWebView = rootView.findViewById(ResourceUtils.getId(this, "web_view"));
        cgsWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        //add activity
        if (Build.VERSION.SDK_INT >= 35) {
            cgsWebView.setActivity(this);
        } else {
            cgsWebView.addActivity(this);
            cgsWebView.setScreenOrientationListener();
        }
        cgsWebView.setFileSizeLimit(fileSizeLimit);

        // Non-production runtimes turn on the WebView library's debug logging and remote debugging
        // of web contents; production keeps both off.
        CGSWebViewLogUtil.setIsDebug(!RuntimeConstantsUtils.isProduction());
        if (!RuntimeConstantsUtils.isProduction()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Called on the class rather than on cgsWebView, so it is a static setting of CGSWebView.
        CGSWebView.setFunctionalModule("SmartHelp");

        // JavaScript and DOM storage are on for the page. Pages loaded from file URLs cannot reach
        // other files or other origins, HTTP content inside HTTPS pages is blocked, and
        // LOAD_NO_CACHE makes every load, including a retry, ignore the HTTP cache.
        cgsWebView.getSettings().setJavaScriptEnabled(true);
        cgsWebView.getSettings().setSaveFormData(false);
        cgsWebView.getSettings().setSavePassword(false);
        cgsWebView.getSettings().setSupportZoom(true);
        cgsWebView.getSettings().setTextZoom(100);
        cgsWebView.getSettings().setDomStorageEnabled(true);
        cgsWebView.getSettings().setBuiltInZoomControls(true);
        cgsWebView.getSettings().setDisplayZoomControls(false);
        cgsWebView.getSettings().setLoadWithOverviewMode(true);
        cgsWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        cgsWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        cgsWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        cgsWebView.getSettings().setUseWideViewPort(true);
        cgsWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        cgsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        cgsWebView.getSettings().setAllowFileAccess(true);
        cgsWebView.getSettings().setAllowContentAccess(true);
        cgsWebView.getSettings().setBlockNetworkImage(false);
        cgsWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        cgsWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        //~ bridge
        cgsWebView.setCgsWebViewBridgeApplicationProtocol(new SmarthelpWebViewBridgeApplicationProtocolImpl());
        // Both bridge protocol objects are attached here, before registerMethod and before the
        // first loadUrl.
        cgsWebView.setCgsWebViewBridgeNetworkProtocol(new SmarthelpWebViewBridgeNetworkProtocolImpl());
        //~ weberror listener
        cgsWebView.setBridgeWebViewClientListener(new SimpleBridgeWebViewClientListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 返回false表示继续正常加载。
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 返回false表示继续正常加载。
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            // Logs the error code, the description and the failing URL as an error-level rum
            // entry, then switches to the failure panel.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).errorCode(errorCode).logs(TAG + ".onReceivedError:" + description + " " + failingUrl).build());
                webViewShowFail();
            }

            // Cancels the request, so the page is not shown over a certificate error. It logs the
            // primary error code and then switches to the failure panel.
            @Override
            public boolean onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).errorCode(error.getPrimaryError()).logs("LOG_TAG.onReceivedError:" + error).build());
                handler.cancel();
                webViewShowFail();
                return true;
            }

        });
        cgsWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            //WebView调用文件选择器
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is kept until the chooser returns. Returning true tells the WebView
                // that the chooser was opened and the callback will be answered later.
                uploadMessageAboveL = filePathCallback;
                String[] types = fileChooserParams.getAcceptTypes();
                openImageChooserActivity(types);
                return true;
            }
        });

        registerMethod = new SmarthelpRegisterMethod(this);
        registerMethod.registerMethod(cgsWebView);
    }

    public void openImageChooserActivity(String[] types) {

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).methodName("openImageChooserActivity").logs(TAG + ".openImageChooserActivity start:" + Arrays.toString(types)).build());
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (types != null && types.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        startActivityForResult(Intent.createChooser(intent, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * 将文件选择结果回传给WebView
     */
    public void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        // Ignores results for other request codes, and also returns when no callback is pending,
        // such as a second result for the same request.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return;
        }
        Uri[] results = null;
        // A cancelled or empty result leaves results null, and passing null tells the WebView that
        // no file was chosen, so the page can start another request.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            // A multi-select result fills the array from the clip items; for example, three items
            // give three URIs. If a data string is also present, it replaces that array with a
            // single entry.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null)
                results = new Uri[]{Uri.parse(dataString)};
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).methodName("openImageChooserActivity").logs(TAG + ".onActivityResultAboveL :" + Arrays.toString(results)).build());
        // Answering the callback and then clearing it means each chooser request is completed only
        // once.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // cgsWebView sees every activity result first; the local chooser handler then receives the
        // same arguments.
        if (cgsWebView != null) {
            cgsWebView.onActivityResult(requestCode, resultCode, data);
        }
        onActivityResultAboveL(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the spinner. The WebView is then cleared, stripped of child views and destroyed,
        // and the field is nulled so that loadUrl and onActivityResult skip it afterwards.
        closeLoading();
        if (cgsWebView != null) {
            cgsWebView.clearCache(true);
            cgsWebView.clearHistory();
            cgsWebView.removeAllViews();
            cgsWebView.destroy();
            cgsWebView = null;
        }
    }
}
