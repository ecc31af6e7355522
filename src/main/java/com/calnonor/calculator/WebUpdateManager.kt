/*
 * Keeps a local copy of a web bundle under the app's files directory, first filled from packaged
 * assets and later replaced by files downloaded from REMOTE_BASE. ensureSeededFromAssets wipes the
 * live directory and copies the "www" assets again whenever index.html is missing or the packaged
 * seed build differs from the one stored in shared preferences. checkAndApplyUpdate compares local
 * and remote version metadata, downloads the listed files into a staging directory, and swaps that
 * directory into place by renaming. The old tree is kept as a fallback until the swap succeeds. It
 * reports its outcome as "offline", "error", "current:<version>" or "updated:<version>".
 */
package com.calnonor.calculator

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Сайт хранится в [filesDir]/web/, обновления — скачиваем манифест с [REMOTE_BASE]
 * и перечисленные в нём файлы.
 */
class WebUpdateManager(private val context: Context) {

    /**
     * The live site directory. Reseeding and updating delete and replace it as a whole, so nothing
     * else stored inside it survives either one.
     */
    val webRoot = File(context.filesDir, "web")

    /**
     * Returns early only when index.html is non-empty, the seed build is non-empty, and that build
     * equals the stored one. For example, a stored "1.2+abc" against a packaged "1.2+abd" triggers
     * a full wipe and recopy.
     */
    fun ensureSeededFromAssets() {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val meta = readSeedMeta()
        // Falls back to the version field when build is blank. If both are blank, seedBuild is
        // empty and a resync happens on every call.
        val seedBuild = meta.optString("build").ifBlank { meta.optString("version") }
        val lastSeedBuild = prefs.getString(KEY_LAST_SEED_BUILD, "") ?: ""
        val hasIndex = File(webRoot, "index.html").let { it.exists() && it.length() > 0L }
        val needResync = !hasIndex || seedBuild.isEmpty() || seedBuild != lastSeedBuild
        if (!needResync) return
        // Deleting before copying ensures that files dropped from the packaged bundle do not
        // linger.
        deleteRecursively(webRoot)
        copyAssetDir("www", webRoot)
        // An empty build is never stored, so missing seed metadata keeps forcing a resync.
        if (seedBuild.isNotEmpty()) {
            prefs.edit().putString(KEY_LAST_SEED_BUILD, seedBuild).apply()
        }
    }

    /** Путь из seed-version.json → df-web-pack.json → version.json */
    private fun readSeedMeta(): JSONObject {
        // The first path that opens and parses wins. A missing file or invalid JSON moves on to
        // the next path, and if none work the empty object leads to an empty seedBuild.
        val paths = listOf("seed-version.json", "www/df-web-pack.json", "www/version.json")
        for (path in paths) {
            try {
                context.assets.open(path).use { stream ->
                    return JSONObject(String(stream.readBytes(), Charsets.UTF_8))
                }
            } catch (_: Exception) {
            }
        }
        return JSONObject()
    }

    /**
     * Makes blocking HTTP calls, so it has to run off the Android main thread.
     */
    fun checkAndApplyUpdate(): String {
        if (!isOnline()) {
            Log.w(TAG, "checkAndApplyUpdate: offline (no validated network)")
            return "offline"
        }

        val localMeta = readLocalMeta()
        val remoteMeta = try {
            // fetchJson returns null on HTTP errors, timeouts and bad JSON, so the second manifest
            // is tried in all of those cases.
            fetchJson("$REMOTE_BASE/df-web-pack.json")
                ?: fetchJson("$REMOTE_BASE/df-app-version.json")
                ?: run {
                    Log.e(TAG, "checkAndApplyUpdate: remote pack null")
                    return "error"
                }
        } catch (e: Exception) {
            Log.e(TAG, "checkAndApplyUpdate: fetch failed", e)
            return "error"
        }

        val remoteVer = remoteMeta.optString("version").trim()
        val remoteBuild = remoteMeta.optString("build").trim()
        if (remoteVer.isEmpty()) return "error"

        val localVer = localMeta.optString("version")
        val localBuild = localMeta.optString("build")
        Log.i(TAG, "check: local=$localVer/$localBuild remote=$remoteVer/$remoteBuild")

        // This is the downgrade guard. Versions compare numerically: remote "1.9" against local
        // "1.10" gives 9 - 10 < 0, so the download is skipped. An empty local version, meaning no
        // or unreadable local metadata, bypasses the guard.
        if (localVer.isNotEmpty() && compareVersions(remoteVer, localVer) < 0) {
            Log.i(TAG, "remote version older than local — current (skip download)")
            return "current:$localVer"
        }

        val sameVersion = remoteVer == localVer
        // A remote manifest without a build counts as matching any local build.
        val sameBuild = remoteBuild.isEmpty() || remoteBuild == localBuild
        if (sameVersion && sameBuild && remoteMeta.optJSONArray("files") == null) {
            return "current:$remoteVer"
        }

        // Both builds exist for the same version, so their base-36 suffixes decide. Local "1.0+k"
        // (20) against remote "1.0+10" (36) proceeds to download. If neither build has a suffix,
        // both stamps are 0 and the result is current.
        if (sameVersion && localBuild.isNotEmpty() && remoteBuild.isNotEmpty()) {
            if (buildStamp(localBuild) >= buildStamp(remoteBuild)) {
                Log.i(TAG, "local build >= remote — current (skip download)")
                return "current:$localVer"
            }
        }

        val files = remoteMeta.optJSONArray("files")
        if (files == null || files.length() == 0) {
            if (sameVersion) return "current:$remoteVer"
            Log.e(TAG, "remote has no files list and version differs")
            return "error"
        }

        // Reached mainly when the remote build is empty, which sameBuild treats as a match.
        if (sameVersion && sameBuild) {
            return "current:$remoteVer"
        }

        // Both directories sit next to webRoot in filesDir, so the later renames stay within one
        // parent directory.
        val stagingDir = File(context.filesDir, "web-staging")
        val previousDir = File(context.filesDir, "web-previous")
        // Removes leftovers from an interrupted earlier run.
        deleteRecursively(stagingDir)
        if (!stagingDir.mkdirs()) return "error"

        try {
            for (i in 0 until files.length()) {
                // Leading slashes are stripped so the path resolves under stagingDir. Entries that
                // are empty or contain ".." are skipped rather than failing the update.
                val relPath = files.getString(i).trim().trimStart('/')
                if (relPath.isEmpty() || relPath.contains("..")) continue
                val url = "$REMOTE_BASE/$relPath"
                val dest = File(stagingDir, relPath)
                dest.parentFile?.mkdirs()
                // A single failed download aborts the whole update, and the live site is left
                // untouched.
                if (!downloadFile(url, dest)) {
                    Log.e(TAG, "download failed: $url")
                    deleteRecursively(stagingDir)
                    return "error"
                }
            }

            // Stores the remote metadata when the manifest was not in the file list. This lets
            // readLocalMeta see the new version on the next check.
            val packInStaging = File(stagingDir, "df-web-pack.json")
            if (!packInStaging.exists()) {
                packInStaging.writeText(remoteMeta.toString(), Charsets.UTF_8)
            }

            // Если нужных файлов нет в списке files[], скопируем их из текущей версии.
            for (name in listOf("index.html", "registerSW.js")) {
                val staged = File(stagingDir, name)
                // Only files that are absent or zero-length in staging are filled in from the
                // current site.
                if (staged.exists() && staged.length() > 0L) continue
                val current = File(webRoot, name)
                if (current.exists() && current.length() > 0L) {
                    current.copyTo(staged, overwrite = true)
                    Log.w(TAG, "staging: copied missing $name from current webRoot")
                }
            }

            // Without a non-empty index.html the staged site is rejected.
            if (!File(stagingDir, "index.html").exists() || File(stagingDir, "index.html").length() <= 0L) {
                Log.e(TAG, "staging missing index.html — abort update")
                deleteRecursively(stagingDir)
                return "error"
            }

            // The swap order is: drop the old backup, move live to previous, then move staging to
            // live. Between the two renames webRoot briefly does not exist.
            if (previousDir.exists()) deleteRecursively(previousDir)
            // If webRoot was never created, this step is skipped and staging is renamed straight
            // into place.
            if (webRoot.exists() && !webRoot.renameTo(previousDir)) {
                deleteRecursively(stagingDir)
                return "error"
            }
            if (!stagingDir.renameTo(webRoot)) {
                // Restores the previous tree when the staging rename fails.
                if (previousDir.exists()) previousDir.renameTo(webRoot)
                deleteRecursively(stagingDir)
                return "error"
            }
            // The backup is removed only after the new tree is live.
            deleteRecursively(previousDir)
            return "updated:$remoteVer"
        } catch (e: Exception) {
            deleteRecursively(stagingDir)
            return "error"
        }
    }

    /**
     * The first existing candidate wins even if it is corrupt. In that case the empty object gives
     * an empty local version, and the downgrade guard is skipped.
     */
    private fun readLocalMeta(): JSONObject {
        val candidates = listOf(
            File(webRoot, "df-web-pack.json"),
            File(webRoot, "df-app-version.json"),
            File(webRoot, "version.json"),
        )
        for (f in candidates) {
            if (f.exists()) {
                return try {
                    JSONObject(f.readText(Charsets.UTF_8))
                } catch (_: Exception) {
                    JSONObject()
                }
            }
        }
        return JSONObject()
    }

    private fun fetchJson(url: String): JSONObject? {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_MS
            conn.readTimeout = READ_MS
            conn.requestMethod = "GET"
            // Asks HTTP caches for a fresh copy, so a newly published manifest is seen.
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.instanceFollowRedirects = true
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.e(TAG, "fetchJson HTTP $code for $url")
                conn.disconnect()
                return null
            }
            conn.inputStream.use { stream ->
                JSONObject(String(stream.readBytes(), Charsets.UTF_8))
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchJson failed for $url", e)
            null
        }
    }

    /**
     * Overwrites dest. Returns true only for a 2xx response that produced a non-empty file, so a
     * zero-byte body counts as a failure.
     */
    private fun downloadFile(url: String, dest: File): Boolean {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_MS
            conn.readTimeout = READ_MS
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = true
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.e(TAG, "downloadFile HTTP $code for $url")
                conn.disconnect()
                return false
            }
            conn.inputStream.buffered().use { input ->
                dest.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            dest.length() > 0
        } catch (e: Exception) {
            Log.e(TAG, "downloadFile failed for $url", e)
            false
        }
    }

    /**
     * An entry counts as a directory only when list() returns a non-empty array. Anything else is
     * opened and copied as a file.
     */
    private fun copyAssetDir(assetPath: String, destDir: File) {
        val assetManager = context.assets
        val list = try {
            assetManager.list(assetPath)
        } catch (_: Exception) {
            // When the top-level listing fails, the method returns without creating destDir.
            null
        } ?: return
        if (!destDir.exists()) destDir.mkdirs()
        for (name in list) {
            val childAssetPath = if (assetPath.isEmpty()) name else "$assetPath/$name"
            val children = try {
                assetManager.list(childAssetPath)
            } catch (_: Exception) {
                null
            }
            if (children != null && children.isNotEmpty()) {
                copyAssetDir(childAssetPath, File(destDir, name))
            } else {
                val destFile = File(destDir, name)
                destFile.parentFile?.mkdirs()
                assetManager.open(childAssetPath).use { input ->
                    destFile.outputStream().use { output -> input.copyTo(output) }
                }
            }
        }
    }

    private fun deleteRecursively(dir: File) {
        if (dir.exists()) {
            // Bottom-up order deletes children before their directory. Individual delete failures
            // are ignored.
            dir.walkBottomUp().forEach { it.delete() }
        }
    }

    /** Возвращает отрицательное значение если a < b */
    private fun compareVersions(a: String, b: String): Int {
        // Non-numeric parts count as 0, and missing trailing parts compare as 0. So "1.2" equals
        // "1.2.0", and "1.2-beta" behaves like "1.0".
        val parseParts = { s: String -> s.split('.').map { it.toIntOrNull() ?: 0 } }
        val pa = parseParts(a)
        val pb = parseParts(b)
        val len = maxOf(pa.size, pb.size)
        for (i in 0 until len) {
            // The result is the first non-zero difference, for example "2.10" against "2.9" gives
            // 10 - 9 = 1.
            val diff = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }

    /**
     * Parses the text after the first '+' in base 36, so "2.0+1z" gives 1*36 + 35 = 71. Returns 0
     * when there is no '+', the '+' is the last character, or the suffix is not valid base 36.
     */
    private fun buildStamp(build: String): Long {
        val plus = build.indexOf('+')
        if (plus < 0 || plus >= build.lastIndex) return 0L
        return try {
            build.substring(plus + 1).toLong(36)
        } catch (_: Exception) {
            0L
        }
    }

    private fun isOnline(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: run {
            Log.w(TAG, "isOnline: activeNetwork=null")
            return false
        }
        val caps = cm.getNetworkCapabilities(network) ?: run {
            Log.w(TAG, "isOnline: caps=null")
            return false
        }
        // VALIDATED means the system has confirmed that the network reaches the internet, so a
        // network stuck behind a captive portal counts as offline.
        val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        Log.i(TAG, "isOnline internet=$internet validated=$validated transports=$caps")
        return internet && validated
    }

    companion object {
        private const val TAG = "DFUpdate"
        private const val PREFS = "df_web"
        private const val KEY_LAST_SEED_BUILD = "last_asset_seed_build"

        const val ASSET_DOMAIN = "appassets.androidplatform.net"
        const val START_URL = "https://$ASSET_DOMAIN/calculator/index.html"
        /**
         * Read once, from a JVM system property with a default, when the companion object is
         * initialized. Paths are appended after a "/", so the value should not end with a slash.
         */
        val REMOTE_BASE: String = System.getProperty("calnonor.remote.base", "https://updates.example/calculator")

        /**
         * 15 s converts to 15000 ms for connecting and 60 s to 60000 ms for each read. Both
         * timeouts apply to every manifest and file request.
         */
        private val CONNECT_MS = TimeUnit.SECONDS.toMillis(15).toInt()
        private val READ_MS = TimeUnit.SECONDS.toMillis(60).toInt()
    }
}
