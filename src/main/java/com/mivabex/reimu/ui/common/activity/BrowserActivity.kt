package com.mivabex.reimu.ui.common.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import com.alibaba.android.arouter.facade.annotation.Route
import com.mivabex.reimu.Constants
import com.mivabex.reimu.R
import com.mivabex.reimu.base.view.BaseActivity
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.widgets.h5.H5WebView

/**
 * 内置浏览器，打开 url 指向的网页（网盘链接）
 */
@Route(path = Constants.RouterPath.BROWSER)
open class BrowserActivity : BaseActivity(R.layout.browser_activity) {

    /**
     * Null until onCreate finds the view.
     */
    var webView: H5WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = findViewById(R.id.browser_webView)
        // A page's own http(s) links and redirects load in place, as in BaiduPanActivity; other
        // links go to ActionManager.openUrl as in H5WebView.
        webView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // startsWith("http") matches both http and https. Returning true means the WebView
                // never navigates on its own.
                request!!.url.toString().let { if (it.startsWith("http")) view?.loadUrl(it) else ActionManager.openUrl(it) }
                return true
            }
        }
        // Subclasses that load their own page come without a url.
        intent.getStringExtra("url")?.let { webView?.loadUrl(it) }
    }

    override fun getTitleBar(): View? = findViewById<Toolbar>(R.id.browser_toolbar)

    override fun onBackPressed() {
        // Back walks the page history first and leaves the screen only when there is none.
        if (webView?.canGoBack() == true) webView?.goBack() else super.onBackPressed()
    }
}
