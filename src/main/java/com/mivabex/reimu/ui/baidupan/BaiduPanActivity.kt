/*
 * Drives the Baidu Pan mobile web page in a WebView to save a list of files passed in the intent.
 * The page callbacks collect two values: a bdstoken from a report request, and a Base64 logid from
 * the BAIDUID cookie. Once both exist, insertJs runs insertJquery and then starts the save task.
 * Each file goes to the page's saveFile function in turn, and results come back through the PanJs
 * object registered as "app" and are appended to a SaveDialog. The injected and isStartSave flags
 * limit injection to once per page and saving to one run.
 */
package com.mivabex.reimu.ui.baidupan

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.mivabex.reimu.R
import com.alibaba.android.arouter.facade.annotation.Route
import com.mivabex.reimu.Constants
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.toJsonStr
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.repo.bean.BDLink
import com.mivabex.reimu.repo.bean.BaiduFileInfo
import com.mivabex.reimu.ui.common.activity.BrowserActivity
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.utils.FlurryUtil
import com.mivabex.reimu.widgets.dialog.SaveDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 百度网盘选择保存的相关文件
 */
@Route(path = Constants.RouterPath.BAIDU_PAN)
class BaiduPanActivity : BrowserActivity() {

    private var home = "https://pan.baidu.com/wap/home"
    private var saveJsScript = ""
    /**
     * Reset at every page start so insertJs can inject again into the new page.
     */
    private var injected = false
    private lateinit var saveDialog:SaveDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        saveDialog = SaveDialog(this)
        webView?.loadUrl(home)
        initSaveScript()
        // The injected script reaches PanJs.saveResult through the name "app".
        webView?.addJavascriptInterface(PanJs(), "app")
        webView?.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // bdstoken 在流量上报请求参数中
                if (request?.url?.path == "/api/report/user") {
                    // shouldInterceptRequest runs off the main thread, which is why appendTip and
                    // insertJs post their work to the WebView.
                    initBDSToken(request.url)
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // 只在当前webview中加载http(s)链接
                request?.url?.let {
                    val scheme = it.scheme!!
                    if (scheme.startsWith("http")
                    ) {
                        view?.loadUrl(request.url.toString())
                    }
                }
                // Returning true for every request cancels the default navigation, so links with
                // non-http schemes are simply dropped.
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // 页面刷新后，需要再次注入
                injected = false
                initSaveScript()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<Toolbar>(R.id.browser_toolbar).title = view?.title
                if (url!= null && url.contains("pan.baidu.com")) {
                    // Stops here when the page has no cookies.
                    val cm = CookieManager.getInstance().getCookie(view?.url)
                        ?: return
                    initLogid(cm)
                }
            }
        }
    }

    private fun initSaveScript(){
        val script = assets.open("save.js").use { it.readBytes() }
        saveJsScript = String(script)
        // Read from assets again on each page start, because a new page loses what was evaluated
        // into the previous one.
        webView?.evaluateJavascript("javascript:${saveJsScript}",null)
    }

    private fun initBDSToken(uri: Uri) {
        // A report without a bdstoken query parameter (before the login) is skipped.
        bdstoken = uri.getQueryParameter("bdstoken") ?: return
        appendTip(getString(R.string.init_script))
        insertJs()
    }

    private fun initLogid(cookies: String) {
        if (cookies.isEmpty()) {
            return
        }
        // Takes the BAIDUID cookie value up to the next semicolon or the end of the cookies.
        val logidReg = "(?<=BAIDUID=)[^;\\s]*".toRegex()
        val logidVal = logidReg.find(cookies)?.value
        if (logidVal != null) {
            // Example: a cookie value of AB12 becomes QUIxMg==; NO_WRAP keeps the result free of
            // line breaks.
            val ret = Base64.encode(logidVal.toByteArray(), Base64.NO_WRAP)
            logid = String(ret)
            insertJs()
        }
    }

    private var logid = ""
    private var bdstoken = ""
    private fun insertJs() {
        // Both values are needed, and they arrive in either order from the report request and from
        // onPageFinished, so each source calls this method and only the second call gets through.
        if (logid.isEmpty() || bdstoken.isEmpty() || injected) {
            return
        }
        webView?.post {
            webView?.evaluateJavascript(
                "javascript:insertJquery();"
            ) {
                // Set whatever the result is, so a failed injection is not retried until the next
                // page start; only a non-null result starts saving.
                injected = true
                if (it != null) {
                    startSaveTask()
                }
            }
        }
    }

    inner class PanJs {
        @JavascriptInterface
        fun saveResult(
            success: Boolean,
            fileName: String,
            errorMsg: String,
            finish: Boolean
        ) {
            // JavascriptInterface methods are called off the main thread, so the dialog update is
            // posted.
            webView?.post {
                saveDialog.appendContent(if (success) {
                    String.format(getStr(R.string.baidupan_save_suc_tip),fileName)
                } else {
                    String.format(getStr(R.string.baidupan_save_fail_tip),fileName,errorMsg)
                })
                if (finish) {
                    appendTip(getString(R.string.baidupan_auto_finish))
                    // The dialog and the activity close 5 seconds after the result that carries
                    // finish.
                    webView?.postDelayed({
                        saveDialog.dismiss()
                        finish()
                    }, 5000L)
                }
            }
        }
    }

    /**
     * Shows the dialog on first use; posting makes this callable from any thread.
     */
    fun appendTip(tip:String){
        webView?.post {
            if (!saveDialog.isShowing){
                saveDialog.show()
            }
            saveDialog.appendContent(tip)
        }
    }

    /**
     * Never reset, so a page reload after saving has begun does not start a second run.
     */
    private var isStartSave = false
    // 依次保存传入的文件，每个间隔2秒
    fun startSaveTask() {
        if (isStartSave) {
            return
        }
        isStartSave = true
        FlurryUtil.log("saveFile")
        appendTip(String.format(getStr(R.string.save_dir_format), AppConfig.panDir.ifEmpty { "/" }))
        // Every item's md5, md5s, size and name must be non-null, or the loop below throws.
        val data: ArrayList<BaiduFileInfo>? = intent.getParcelableArrayListExtra("data")
        if (data == null || data.isEmpty()) {
            toast(R.string.empty_badidu_file_list)
            finish()
            return
        }
        appendTip(String.format(getStr(R.string.total_file_count_format), data.size))
        lifecycleScope.launch {
            data.forEachIndexed { index, item ->
                saveFile(item.md5!!, item.md5s!!, item.size!!, item.name!!, index == data.lastIndex)
                // Spaces files 2 seconds apart; together with the 500 ms delay in saveFile, file
                // i's script runs about i×2 s + 0.5 s after launch.
                delay(2000L)
            }
        }
    }

    private fun saveFile(
        md5: String,
        block: String,
        size: String,
        fileName: String,
        finish: Boolean
    ) {
        // Example: an empty panDir becomes "/" and "/apps" becomes "/apps/".
        var dir = AppConfig.panDir
        if (!dir.endsWith("/")) {
            dir = "${dir}/"
        }
        val bdLink = BDLink(bdstoken, logid, md5, block, size, fileName)
        // finish is true only for the last file in the list.
        webView?.postDelayed({
            webView?.evaluateJavascript(
                "javascript:saveFile('${dir}',${bdLink.toJsonStr()},$finish);", null
            )
        }, 500L)
    }
}
