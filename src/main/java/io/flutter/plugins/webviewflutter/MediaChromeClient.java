/*
 * WebChromeClient that hands a page's file-chooser request to MediaFileChooser. The
 * activity-result and permission-result calls the host passes in go straight to the same chooser,
 * which holds the request in between.
 */
package io.flutter.plugins.webviewflutter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 把页面的文件选择交给 MediaFileChooser；宿主页面把 onActivityResult / onRequestPermissionsResult 转给它
 */
public class MediaChromeClient extends WebChromeClient {
    private final MediaFileChooser mChooser;

    public MediaChromeClient(Activity activity) {
        mChooser = new MediaFileChooser(activity);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        String[] types = params.getAcceptTypes();
        mChooser.showMediaFileChooserAboveL(types != null && types.length > 0 ? types[0] : null, callback);
        // Returning true tells WebView that its callback will be answered later, here by the
        // chooser.
        return true;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The boolean comes unchanged from the chooser.
        return mChooser.onActivityResult(requestCode, resultCode, data);
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return mChooser.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
