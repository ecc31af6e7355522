/*
 * Serves a web calculator to a WebView from the local folder manager.webRoot and refreshes it
 * after an update. Seeding runs before the first load so the folder has files. The update check
 * runs on a separate thread, and the page reloads only when that check reports an update was
 * applied.
 */
package com.calnonor.calculator

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.net.URLConnection

/**
 * Показывает сайт из [WebUpdateManager.webRoot] по адресу [WebUpdateManager.START_URL]
 * и в фоне проверяет обновление.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the window being created.
        setTheme(R.style.Theme_CalnoNorCalculator)
        super.onCreate(savedInstanceState)

        val manager = WebUpdateManager(this)
        manager.ensureSeededFromAssets()

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val path = request.url.path ?: return null
                // A request on another host or outside SITE_PATH gets null, which leaves it to the
                // WebView's own loading; a missing file below does the same.
                if (request.url.host != WebUpdateManager.ASSET_DOMAIN || !path.startsWith(SITE_PATH)) return null
                // Stripping SITE_PATH turns a request for /calculator/css/site.css into
                // css/site.css under webRoot.
                val file = File(manager.webRoot, path.removePrefix(SITE_PATH))
                if (!file.isFile) return null
                return WebResourceResponse(URLConnection.guessContentTypeFromName(file.name), "UTF-8", file.inputStream())
            }
        }
        setContentView(webView)
        webView.loadUrl(WebUpdateManager.START_URL)

        Thread {
            val result = manager.checkAndApplyUpdate()
            // reload() touches the WebView, so it is posted back to the UI thread.
            if (result.startsWith("updated:")) runOnUiThread { webView.reload() }
        }.start()
    }

    companion object {
        private const val SITE_PATH = "/calculator/"
    }
}
