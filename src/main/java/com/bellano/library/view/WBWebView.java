/*
 * A WebView with JavaScript, file access, UTF-8 text, a wide viewport and overview mode turned on,
 * which opens links inside itself. When any page finishes loading it sets the loaded flag and
 * tells the single LoadOverListener.
 */
package com.bellano.library.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * @说明：Webview的封装
 */
@SuppressLint("SetJavaScriptEnabled")
public class WBWebView extends WebView {
    /**
     * Only set to true, when a page finishes, and never cleared here, so after the first finished
     * page it stays true through later loads.
     */
    private boolean mHadLoad;// 是否加载了内容
    private LoadOverListener mLoadOver;

    public WBWebView(Context context) {
        this(context, null);
    }

    public WBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false lets this WebView load the URL itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mHadLoad = true;
                if (mLoadOver != null) {
                    mLoadOver.onLoadOver(view, url);
                }
                super.onPageFinished(view, url);
            }

            // Load errors are ignored here and do not change mHadLoad.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

        });
        setFocusableInTouchMode(true);
    }

    /**
     * 是否已经加载完毕
     */
    public boolean getHadLoad() {
        return mHadLoad;
    }


    /**
     * @类名: LoadOverListener
     * @描述: 加载状态的改变的监听
     */
    public interface LoadOverListener {
        void onLoadOver(WebView view, String url);
    }

    /**
     * Replaces any earlier listener; null stops the notifications.
     */
    public void setLoadOverListener(LoadOverListener listener) {
        mLoadOver = listener;
    }
}
