/*
 * Test helpers that stand in for the device and the page loader. goOnline marks the network
 * usable, and webView finds the view MainActivity set as content. served asks that view's client
 * directly for a page's text, and awaitReload pumps the main looper until the update thread's
 * reload arrives.
 */
package com.calnonor.calculator

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Gives the device's active network INTERNET and VALIDATED, as a working connection has. */
fun goOnline() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // Tests call this before the update check; without it they expect the result "offline".
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * setContentView(webView) makes the WebView the content frame's only child, at index 0.
 */
fun MainActivity.webView() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** The page that the WebView's client serves for [url], or null when it leaves the request to the network. */
fun WebView.served(url: String): String? {
    val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    // Calls the client's shouldInterceptRequest directly, so no network is used; a null response
    // gives null, otherwise the body is read as text.
    return shadowOf(this).webViewClient.shouldInterceptRequest(this, request)?.data?.bufferedReader()?.readText()
}

/** Runs the main looper until the WebView is reloaded or [millis] pass; true when it was reloaded. */
fun WebView.awaitReload(millis: Long): Boolean {
    val deadline = System.currentTimeMillis() + millis
    while (shadowOf(this).reloadInvocations == 0 && System.currentTimeMillis() < deadline) {
        Thread.sleep(50)
        // Idling runs the tasks posted with runOnUiThread; without it the reload would never run
        // here.
        shadowOf(Looper.getMainLooper()).idle()
    }
    return shadowOf(this).reloadInvocations > 0
}
