/*
 * AppUpdateManager's download against a local HTTP server: progress with and without a known
 * size, and HTTP errors. Also holds UpdateServer, the local update server the About tests use.
 */
package com.belvetec.ang.handler

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.BuildConfig
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** Serves /update.json and /app.apk on 127.0.0.1 and points the update setting at itself. */
class UpdateServer {
    /**
     * Port 0 lets the system pick a free port, which is read back into base. A backlog of 0 means
     * the system default.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * 200,000 bytes whose pattern repeats every 251 bytes, which is not a power of two. A chunk
     * written at the wrong offset therefore changes the content and fails the byte comparison.
     */
    val apk = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Lowercase hex SHA-256 of apk, two digits per byte, which is the value publish puts in
     * update.json by default.
     */
    val apkSha: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    val base = "http://127.0.0.1:${http.address.port}"
    /**
     * The body served at /update.json. It stays empty until publish is called.
     */
    var json = ""
    /**
     * Read on every /app.apk request, so a test can switch to chunked transfer between two
     * downloads.
     */
    var chunked = false

    init {
        http.createContext("/update.json") { send(it, json.toByteArray(), false) }
        http.createContext("/app.apk") { send(it, apk, chunked) }
        http.start()
        // Runs on construction and points the update setting at this server. Each new instance
        // overwrites the URL written by the previous one.
        MmkvManager.encodeSettings(AppUpdateManager.PREF_UPDATE_URL, "$base/update.json")
    }

    /** Publishes [code] with the given hash; the name is "9.9.$code". */
    fun publish(code: Int, sha: String = apkSha): AppUpdateInfo {
        // The JSON and the returned AppUpdateInfo carry the same values, so a test can compare
        // what the manager parsed with what was published.
        json = """{"versionCode":$code,"versionName":"9.9.$code","apkUrl":"$base/app.apk","sha256":"$sha","notes":"Faster connect"}"""
        return AppUpdateInfo(code, "9.9.$code", "$base/app.apk", sha, "Faster connect")
    }

    /** Stops serving; a second call does nothing. */
    fun stop() { runCatching { http.stop(0) } }

    private fun send(ex: com.sun.net.httpserver.HttpExchange, body: ByteArray, chunked: Boolean) {
        // A length of 0 makes the JDK server use chunked encoding, so the client gets no
        // Content-Length header. Otherwise the exact body size is announced.
        ex.sendResponseHeaders(200, if (chunked) 0 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}

@RunWith(AndroidJUnit4::class)
class AppUpdateManagerTest {
    private val server = UpdateServer()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @After
    fun stop() = server.stop()

    @Test
    fun downloadReportsPercentOrUnknownAndFailsOnHttpError() = runBlocking {
        // One above the built version code, so the published update counts as newer.
        val info = server.publish(BuildConfig.VERSION_CODE + 1)
        val known = mutableListOf<Int>()
        val file = AppUpdateManager.downloadUpdate(context, info) { known += it }
        assertEquals(File(context.cacheDir, "updates"), file.parentFile)
        assertArrayEquals(server.apk, file.readBytes())
        // Progress reports must never go down and must end at 100 once the whole known size has
        // arrived.
        assertEquals(known.sorted(), known)
        assertEquals(100, known.last())

        server.chunked = true
        val unknown = mutableListOf<Int>()
        AppUpdateManager.downloadUpdate(context, info) { unknown += it }
        // With chunked transfer the size is unknown, so every report is expected to be -1.
        assertEquals(listOf(-1), unknown.distinct())

        // No context is registered for /gone.apk, so the server answers 404.
        val missing = info.copy(apkUrl = server.base + "/gone.apk")
        val failure = runCatching { AppUpdateManager.downloadUpdate(context, missing) {} }.exceptionOrNull()
        assertEquals(AppUpdateFailure.DOWNLOAD, (failure as AppUpdateException).failure)
        // After the failed download, the file from the earlier downloads no longer exists, so a
        // failure leaves no stale APK at that path.
        assertFalse(file.exists())
    }
}
