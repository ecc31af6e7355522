/*
 * Checks the first start: the start URL is loaded and is served with the seeded index.html from
 * the assets, and a path outside the site folder is left to the network.
 */
package com.calnonor.calculator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsTheSeededSite() {
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView()
        assertEquals(WebUpdateManager.START_URL, shadowOf(webView).lastLoadedUrl)
        val seeded = RuntimeEnvironment.getApplication().assets.open("www/index.html").bufferedReader().readText()
        assertEquals(seeded, webView.served(WebUpdateManager.START_URL))
        // Same host, but /other/ lies outside SITE_PATH.
        assertNull(webView.served("https://${WebUpdateManager.ASSET_DOMAIN}/other/index.html"))
    }
}
