/*
 * Shows a web page in a WebView set up from the params in the launching Intent. Messages the page
 * sends through the JavaScript bridge are logged and re-posted on the EventBus as JSCallEvent; in
 * the other direction, any FinishEvent or EvaluateJavascriptEvent posted while the page is open
 * closes it or runs script in it. The activity registers with the EventBus in onCreate and
 * unregisters in onDestroy, so events reach it only while it exists; if several of these pages are
 * open, each handles every such event.
 */
package com.lanletro.app.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanletro.app.R;
import com.lanletro.app.webview.model.EvaluateJavascriptEvent;
import com.lanletro.app.webview.model.FinishEvent;
import com.lanletro.app.webview.model.InKeH5ActivityParams;
import com.lanletro.app.webview.model.JSCallEvent;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;

import io.flutter.plugins.webviewflutter.MediaChromeClient;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * H5 页面：WebView 加载 url，可选原生标题栏、沉浸式、atom 公参；打开期间监听 EventBus 上的关闭与执行 js 事件
 */
public class InKeH5Activity extends Activity {
    private static final String EXTRA_PARAMS = "inke_h5_params";
    // 页面 js 调用 window.InKeJsBridge.postMessage(message) 发消息给原生
    public static final String JS_BRIDGE_NAME = "InKeJsBridge";

    private WebView mWebView;
    private MediaChromeClient mChromeClient;

    public static void openLink(Context context, InKeH5ActivityParams params) {
        Intent intent = new Intent(context, InKeH5Activity.class);
        intent.putExtra(EXTRA_PARAMS, params);
        // Starting an activity from a context that is not an Activity, such as the Application,
        // requires FLAG_ACTIVITY_NEW_TASK or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InKeH5ActivityParams params = (InKeH5ActivityParams) getIntent().getSerializableExtra(EXTRA_PARAMS);
        // A missing extra falls back to default params: url is null so nothing loads, and every
        // flag is false.
        if (params == null) {
            params = new InKeH5ActivityParams();
        }
        if (params.fitSystemUI) {
            // 全面屏沉浸：内容延伸到透明状态栏下
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_inke_h5);
        findViewById(R.id.h5_title_bar).setVisibility(params.needShowNativeTitleBar ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.h5_title)).setText(params.title);
        findViewById(R.id.h5_back).setOnClickListener(v -> finish());

        mWebView = findViewById(R.id.h5_web_view);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to an outside browser.
        mWebView.setWebViewClient(new WebViewClient());
        mChromeClient = new MediaChromeClient(this);
        mWebView.setWebChromeClient(mChromeClient);
        // Bridge methods are called on a WebView background thread, not the main thread, so
        // JsBridge only logs and posts to the EventBus.
        mWebView.addJavascriptInterface(new JsBridge(), JS_BRIDGE_NAME);
        // Registered before the page loads, so events posted while it is loading already reach
        // this activity.
        EventBus.getDefault().register(this);
        if (!TextUtils.isEmpty(params.url)) {
            mWebView.loadUrl(params.needAtom ? appendAtom(params.url) : params.url);
        }
    }

    private static String appendAtom(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : AtomManager.getInstance().getAtomModel().toNewMap().entrySet()) {
            if (entry.getValue() != null) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * MAIN thread mode delivers on the main thread whichever thread posted, as finish and WebView
     * calls need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFinishEvent(FinishEvent event) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvaluateJavascriptEvent(EvaluateJavascriptEvent event) {
        // The result callback is null, so any value the script returns is discarded.
        mWebView.evaluateJavascript(event.jsCode, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chrome client receives each result as well, after the default handling.
        mChromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to the chrome client too, after the default handling.
        mChromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops events from reaching a WebView that is about to be destroyed.
        EventBus.getDefault().unregister(this);
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * Static, so the object exposed to the page holds no reference to the activity.
     */
    private static class JsBridge {
        @JavascriptInterface
        public void postMessage(String message) {
            IKLog.i("InKeH5Activity", "js message: %s", message);
            EventBus.getDefault().post(new JSCallEvent(message));
        }
    }
}
