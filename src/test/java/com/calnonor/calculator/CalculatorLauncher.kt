/*
 * Drives the activity through two starts and prints what its WebView serves, with no assertions.
 * The first start runs without a network. goOnline then marks the network usable, and recreate()
 * starts a new activity, whose update thread is awaited for up to 90 seconds.
 */
package com.calnonor.calculator

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: Robolectric is the Android host. The first start, before the network is up, shows the seeded site;
 * the next start, online, checks for an update and reloads the page when one is applied.
 * Run: mvn -q test -Dtest=CalculatorLauncher -Dcalnonor.remote.base=http://127.0.0.1:8765/calculator
 */
@RunWith(RobolectricTestRunner::class)
class CalculatorLauncher {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var webView = controller.get().webView()
        println("Shown: ${shadowOf(webView).lastLoadedUrl}\n${webView.served(WebUpdateManager.START_URL)}")

        goOnline()
        // recreate() replaces the activity and its WebView, so the view is looked up again.
        webView = controller.recreate().get().webView()
        val reloaded = webView.awaitReload(90_000)
        println("Online, after the update check (reloaded: $reloaded):\n${webView.served(WebUpdateManager.START_URL)}")
    }
}
