/*
 * A WebView subclass that serves some of its own traffic and sends navigation elsewhere. Images
 * load through Glide's file cache, and GET, POST and mp4 requests to subdomains of reimu.net are
 * fetched with the shared OkHttp client and returned as WebResourceResponses. Link clicks and
 * popup windows go to ActionManager.openUrl instead of loading here. A one-shot ajaxContent, set
 * through nextAjaxRequestContent, supplies the body for the next intercepted POST. Full-screen
 * video is attached to the root ViewGroup given to the first constructor.
 */
package com.mivabex.reimu.widgets.h5

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Message
import android.util.AttributeSet
import android.view.ActionMode
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.mivabex.reimu.BuildConfig
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.isImageFile
import com.mivabex.reimu.repo.remote.NetClient
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.FlurryUtil
import com.mivabex.reimu.utils.glide.GlideApp

import java.net.URL
import java.util.Locale

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

@SuppressLint("SetJavaScriptEnabled")
class H5WebView : WebView {

    private var formContent: FormRequestContent? = null

    /**
     * One-shot body for the next intercepted POST; both navigation overrides clear it, and so does
     * postWebRequest once it is used.
     */
    private var ajaxContent: AjaxRequestContent? = null

    private var pageFinishedListener: OnPageFinishedListener? = null

    /**
     * Only the Context/ViewGroup constructor sets this, so with the XML constructor full-screen
     * video views are not attached anywhere.
     */
    private var root: ViewGroup? = null
    /**
     * Kept so that onHideCustomView removes the same view that onShowCustomView added.
     */
    private var videoLayout: View? = null

    fun setOnPageFinishedListener(listener: OnPageFinishedListener?) {
        this.pageFinishedListener = listener
    }

    /**
     * Adds a menu item that runs the page's getSelectionStr() and passes the text to
     * ActionManager.parseBaiduFileInfo. Returning false leaves the click unconsumed, so the mode's
     * own callback still sees it.
     */
    private fun resolveActionMode(actionMode: ActionMode): ActionMode {
        actionMode.menu.add("提取文件").setOnMenuItemClickListener {
            evaluateJavascript("javascript:getSelectionStr()") {
                FlurryUtil.saveFile(title)
                // evaluateJavascript returns a JSON value, so a string arrives quoted. Every
                // double quote is removed and the ends are trimmed, so "\" ab12 \"" becomes ab12.
                val code = it.replace("\"", "").trim()
                ActionManager.parseBaiduFileInfo(code)
                actionMode.finish()
            }
            return@setOnMenuItemClickListener false
        }
        return actionMode
    }

    override fun startActionMode(
            callback: ActionMode.Callback?,
            type: Int
    ): ActionMode? {
        // super.startActionMode returns null when the callback declines the mode.
        return super.startActionMode(callback, type)?.let { resolveActionMode(it) }
    }

    /**
     * The one-argument overload is wrapped too, so the extra item appears whichever entry point
     * the platform uses.
     */
    override fun startActionMode(callback: ActionMode.Callback?): ActionMode? {
        return super.startActionMode(callback)?.let { resolveActionMode(it) }
    }

    constructor(context: Context, root: ViewGroup?) : super(context) {
        setLayerType(View.LAYER_TYPE_NONE, null)
        setBackgroundColor(Color.TRANSPARENT)
        initSetting()
        this.root = root
    }

    /**
     * Used for inflation from layout XML, where there is no root for full-screen video.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        setLayerType(View.LAYER_TYPE_NONE, null)
        setBackgroundColor(Color.TRANSPARENT)
        initSetting()
    }


    private fun initSetting() {
        settings.run {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            allowContentAccess = true
        }
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY

        // Remote debugging through Chrome DevTools is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Together with javaScriptCanOpenWindowsAutomatically, this sends window.open and
        // target=_blank to onCreateWindow below instead of loading them in this view.
        settings.setSupportMultipleWindows(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

        webViewClient = object : WebViewClient() {
            // Runs off the UI thread, which is why the helpers below may block on Glide and
            // OkHttp. When they return null, the WebView loads the resource itself.
            override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
            ): WebResourceResponse? {
                val url = request?.url.toString()
                // Image URLs, as judged by isImageFile, go through Glide whatever their host.
                if (url.isImageFile())
                    return getWebViewImageCache(url)
                // The whole host must match, with at least one character before ".reimu.net". So
                // a.reimu.net matches, while reimu.net and a null host (empty string) do not.
                if (".+\\.reimu\\.net".toRegex().matches(request?.url?.host.orEmpty())) {
                    // Matches "mp4" anywhere in the URL, query included, and streams the body
                    // instead of buffering it.
                    if (url.contains("mp4"))
                        return getWebMediaSource(url)
                    // Methods other than GET and POST fall through to default handling.
                    when {
                        request!!.method.toUpperCase(Locale.getDefault()) == "GET" -> {
                            return getWebJsOrCssSource(url)
                        }
                        request.method.toUpperCase(Locale.getDefault()) == "POST" -> {
                            return postWebRequest(url)
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String
            ): Boolean {
                // Clears any pending body so it is not attached to a POST from a later page.
                // Returning true cancels the load in this view after openUrl has handed the URL
                // on.
                ajaxContent = null
                openUrl(url)
                return true
            }

            override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
            ): Boolean {
                ajaxContent = null
                openUrl(request!!.url.toString())
                return true
            }

            // Notifies the listener after the platform's own handling.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                pageFinishedListener?.end(view, url)
            }
        }

        // Popup windows are routed to openUrl and then stopped instead of being shown; each one
        // gets a new web view, as the platform takes no view that has navigated before
        val subWebView = { WebView(context).apply {
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                        view: WebView?,
                        request: WebResourceRequest?
                ): WebResourceResponse? {
                    // shouldInterceptRequest runs off the UI thread, so stopLoading is posted to
                    // this view's thread, where WebView calls must happen.
                    openUrl(request?.url.toString())
                    this@H5WebView.post { view?.stopLoading() }
                    return super.shouldInterceptRequest(view, request)
                }
            }
        } }
        webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
            ): Boolean {
                // Setting webView on the transport and sending the message hands the new view to
                // the platform. Returning true reports that a window was created, although the
                // view is never laid out.
                val result = resultMsg!!.obj as WebView.WebViewTransport
                result.webView = subWebView()
                resultMsg.sendToTarget()
                return true
            }

            // Replaces the platform's default poster, shown before a video starts, with the app's
            // small icon.
            override fun getDefaultVideoPoster(): Bitmap? {
                return BitmapFactory.decodeResource(context.resources, R.drawable.small_icon)
            }

            override fun onShowCustomView(
                    view: View?,
                    callback: CustomViewCallback?
            ) {
                // With a null root, the full-screen view is not shown anywhere.
                super.onShowCustomView(view, callback)
                videoLayout = view
                root?.addView(videoLayout)
            }

            override fun onHideCustomView() {
                super.onHideCustomView()
                // videoLayout is not cleared here; the next onShowCustomView replaces it.
                root?.removeView(videoLayout)
            }
        }
    }

    /**
     * submit().get() blocks until Glide has downloaded or found the cached file. The MIME type
     * comes from the URL extension, so a.png gives image/png. Any exception yields null.
     */
    private fun getWebViewImageCache(url: String) = try {
        WebResourceResponse(
                MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)),
                "UTF-8",
                GlideApp.with(context).asFile().load(url).submit().get().inputStream()
        )
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * The whole body is read into a String and re-encoded as UTF-8, which matches the declared
     * encoding. Status and headers are not passed on, and a failed call returns null.
     */
    private fun getWebJsOrCssSource(url: String): WebResourceResponse? {
        val r = Request.Builder()
                .url(url)
                .get()
                .build()
        var webResource: WebResourceResponse? = null
        try {
            webResource = WebResourceResponse(
                    MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)),
                    "UTF-8",
                    NetClient.provideOkHttpClient().newCall(r).execute().body?.string()
                            ?.byteInputStream(Charsets.UTF_8)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return webResource
    }

    /**
     * The OkHttp body stream is handed to the WebView unread and is left open for it to consume.
     */
    private fun getWebMediaSource(url: String): WebResourceResponse? {
        val r = Request.Builder()
                .url(url)
                .get()
                .build()
        var webResource: WebResourceResponse? = null
        try {
            webResource = WebResourceResponse(
                    MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)),
                    "UTF-8",
                    NetClient.provideOkHttpClient().newCall(r).execute().body?.byteStream()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return webResource
    }

    fun nextAjaxRequestContent(content: AjaxRequestContent?) {
        this.ajaxContent = content
    }

    fun nextFormRequestContent(content: FormRequestContent?) {
        this.formContent = content
    }

    private fun postWebRequest(url: String): WebResourceResponse? {
        // A POST is only intercepted while ajaxContent is set, and its body serves that one POST.
        // Without it, returning null lets the WebView send the request itself.
        val content = ajaxContent ?: return null
        ajaxContent = null
        // The ajax body is parsed as a query string and resent as a form body
        val u = URL("$url${if (url.contains('?')) '&' else '?'}${content.body}")
        // A URL that is not http or https gives null here, so the WebView sends its own request.
        val hurl = u.toHttpUrlOrNull() ?: return null
        val formBuilder = FormBody.Builder()
        // queryParameterNames is a set and queryParameter returns the first value, so a=1&a=2
        // sends only a=1. A name without a value is sent as an empty string.
        hurl.queryParameterNames.forEach {
            formBuilder.add(
                    it,
                    hurl.queryParameter(it) ?: ""
            )
        }
        val body = formBuilder.build()
        val r = Request.Builder()
                .url(u)
                .post(body)
                .build()
        var webResource: WebResourceResponse? = null
        try {
            // The MIME type is taken from the URL extension, so extensionless endpoints get a null
            // type.
            webResource = WebResourceResponse(
                    MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)),
                    "UTF-8",
                    NetClient.provideOkHttpClient().newCall(r).execute().body?.string()
                            ?.byteInputStream(Charsets.UTF_8)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return webResource
    }

    private fun openUrl(url: String) {
        ActionManager.openUrl(url)
    }

    interface OnPageFinishedListener {
        fun end(
                view: WebView?,
                url: String?
        )
    }

    /**
     * Only body is read in this class.
     */
    class AjaxRequestContent(val method: String, val body: String)

    class FormRequestContent(val method: String, val json: String, val enctype: String)
}
