/*
 * Tests seeding and the update check against a local HTTP server that serves files written into a
 * temporary remote folder. Each test seeds the site first and publishes a pack manifest naming a
 * version, a build and a file list. It then checks the result string of checkAndApplyUpdate and
 * the files left under webRoot. The expected results are "offline", "current:<version>",
 * "updated:<version>" and "error".
 */
package com.calnonor.calculator

import android.content.Context
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class WebUpdateManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val manager = WebUpdateManager(context)
    /**
     * JUnit makes a new instance per test, so each test starts with its own empty remote folder.
     */
    private val remote = Files.createTempDirectory("remote").toFile()
    private lateinit var server: HttpServer

    private fun site(name: String) = File(manager.webRoot, name)

    private fun asset(name: String) = context.assets.open("www/$name").bufferedReader().readText()

    /**
     * Files go under calculator/, so a request for /calculator/<name> finds them.
     */
    private fun publish(name: String, text: String) =
        File(remote, "calculator/$name").apply { parentFile!!.mkdirs() }.writeText(text)

    private fun publishPack(name: String, version: String, build: String, vararg files: String) =
        publish(name, JSONObject().put("version", version).put("build", build).put("files", JSONArray(files.toList())).toString())

    @Before
    fun seedAndServe() {
        manager.ensureSeededFromAssets()
        // Binds the port of REMOTE_BASE so the manager's requests reach this server; stop(0) after
        // each test frees the port for the next one.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", URL(WebUpdateManager.REMOTE_BASE).port), 0)
        server.createContext("/") { exchange ->
            val file = File(remote, exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            // A missing file answers 404 with length -1, which sends no body.
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1L)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun seedsOnFirstStartAndAgainOnlyWhenTheSeedBuildChanges() {
        assertEquals(asset("index.html"), site("index.html").readText())
        assertEquals(asset("df-web-pack.json"), site("df-web-pack.json").readText())
        site("index.html").writeText("changed")
        manager.ensureSeededFromAssets()
        assertEquals("changed", site("index.html").readText())
        // Storing a different seed build makes the next seed copy the assets again, which drops
        // the local edit.
        context.getSharedPreferences("df_web", Context.MODE_PRIVATE).edit().putString("last_asset_seed_build", "0.9.0+1").commit()
        manager.ensureSeededFromAssets()
        assertEquals(asset("index.html"), site("index.html").readText())
    }

    @Test
    fun offlineWithoutAValidatedNetwork() {
        publishPack("df-web-pack.json", "1.1.0", "1.1.0+2", "index.html")
        // There is no goOnline here, so the check is expected to report offline even though a
        // newer pack is published.
        assertEquals("offline", manager.checkAndApplyUpdate())
    }

    @Test
    fun newerVersionIsDownloadedAndSwappedIn() {
        goOnline()
        publishPack("df-web-pack.json", "1.1.0", "1.1.0+2", "app.js", "css/site.css")
        publish("app.js", "app")
        publish("css/site.css", "css")
        assertEquals("updated:1.1.0", manager.checkAndApplyUpdate())
        assertEquals("app", site("app.js").readText())
        assertEquals("css", site("css/site.css").readText())
        assertEquals("1.1.0", JSONObject(site("df-web-pack.json").readText()).getString("version"))
        // index.html is not listed in the pack, yet the seeded copy survives the swap.
        assertEquals(asset("index.html"), site("index.html").readText())
    }

    @Test
    fun remoteThatIsNotNewerLeavesTheSiteAlone() {
        goOnline()
        publish("index.html", "new")
        // Each pair is expected to count as not newer than the seeded 1.0.0: build 1.0.0+1,
        // version 0.9.0 despite build 9, and build 1.0.0+0.
        for ((version, build) in listOf("1.0.0" to "1.0.0+1", "0.9.0" to "0.9.0+9", "1.0.0" to "1.0.0+0")) {
            publishPack("df-web-pack.json", version, build, "index.html")
            assertEquals("current:1.0.0", manager.checkAndApplyUpdate())
            assertEquals(asset("index.html"), site("index.html").readText())
        }
    }

    @Test
    fun sameVersionWithANewerBuildStampIsUpdated() {
        goOnline()
        publishPack("df-web-pack.json", "1.0.0", "1.0.0+2", "index.html")
        publish("index.html", "rebuilt")
        // The version is unchanged, but the build 1.0.0+2 is expected to make it an update.
        assertEquals("updated:1.0.0", manager.checkAndApplyUpdate())
        assertEquals("rebuilt", site("index.html").readText())
    }

    @Test
    fun failedUpdateLeavesTheSiteWhole() {
        goOnline()
        publishPack("df-web-pack.json", "1.1.0", "1.1.0+2", "index.html", "missing.js")
        publish("index.html", "new")
        // missing.js is never published, so its download gets a 404.
        assertEquals("error", manager.checkAndApplyUpdate())
        assertEquals(asset("index.html"), site("index.html").readText())
        // No web-staging folder may remain afterwards.
        assertFalse(File(context.filesDir, "web-staging").exists())

        site("index.html").delete()
        publishPack("df-web-pack.json", "1.1.0", "1.1.0+2", "app.js")
        publish("app.js", "app")
        // index.html is gone from the site and not in the pack, and the update is expected to fail
        // while keeping the old pack file.
        assertEquals("error", manager.checkAndApplyUpdate())
        assertEquals(asset("df-web-pack.json"), site("df-web-pack.json").readText())
        assertFalse(File(context.filesDir, "web-staging").exists())
    }

    @Test
    fun appVersionJsonServesWhenThereIsNoWebPack() {
        goOnline()
        publishPack("df-app-version.json", "1.1.0", "1.1.0+2", "index.html")
        publish("index.html", "new")
        // Only df-app-version.json is published, so after the web pack's 404 the check is expected
        // to use it instead.
        assertEquals("updated:1.1.0", manager.checkAndApplyUpdate())
        assertEquals("new", site("index.html").readText())
    }

    @Test
    fun appStartAppliesANewerSiteAndReloadsThePage() {
        goOnline()
        publishPack("df-web-pack.json", "1.1.0", "1.1.0+2", "index.html")
        publish("index.html", "new")
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView()
        // The activity's own update thread must reload the page within 10 seconds.
        assertTrue(webView.awaitReload(10_000))
        assertEquals("new", webView.served(WebUpdateManager.START_URL))
    }
}
