/*
 * In-app update back end: reads the update metadata (JSON with versionCode, versionName, apkUrl,
 * sha256 and notes), compares it with this build, remembers a dismissed version, and downloads
 * the APK into the cache directory that the "<package>.cache" FileProvider shares, checking its
 * SHA-256 before handing the file back.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.util.LogUtil
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppUpdateManager {
    private const val TAG = "com.manvpn.android"

    /**
     * Where the metadata is read from unless [PREF_UPDATE_URL] holds another URL: a file on the
     * app's web site, the host the About screen's website row links to.
     */
    const val DEFAULT_UPDATE_URL = "https://www.app-site.example/update.json"

    /** Setting that, when not blank, replaces [DEFAULT_UPDATE_URL] (e.g. a local server in tests). */
    const val PREF_UPDATE_URL = "pref_update_url"

    /** Setting holding the highest version code the user dismissed, as a decimal string. */
    private const val PREF_DISMISSED_VERSION = "pref_update_dismissed_version"

    /** Subdirectory of the cache dir shared by the FileProvider (see res/xml/file_paths.xml). */
    private const val UPDATE_DIR = "updates"
    private const val APK_NAME = "update.apk"
    private const val TIMEOUT_MS = 15_000

    sealed interface CheckResult {
        data class Available(val info: AppUpdateInfo) : CheckResult
        data object UpToDate : CheckResult
        data object Failed : CheckResult
    }

    /**
     * Fetches the metadata. A newer version code than this build's gives [CheckResult.Available],
     * except that an automatic check ([manual] false) passes over versions up to the last one
     * dismissed; any network, HTTP or JSON error gives [CheckResult.Failed].
     */
    suspend fun checkForUpdate(manual: Boolean): CheckResult = withContext(Dispatchers.IO) {
        try {
            val url = MmkvManager.decodeSettingsString(PREF_UPDATE_URL)?.takeIf { it.isNotBlank() }
                ?: DEFAULT_UPDATE_URL
            val conn = open(url)
            val json = try {
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            } finally {
                conn.disconnect()
            }
            val info = AppUpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apkUrl"),
                sha256 = json.getString("sha256"),
                notes = if (json.isNull("notes")) null else json.getString("notes"),
            )
            val dismissed = MmkvManager.decodeSettingsString(PREF_DISMISSED_VERSION)?.toIntOrNull()
            when {
                info.versionCode <= BuildConfig.VERSION_CODE -> CheckResult.UpToDate
                !manual && dismissed != null && info.versionCode <= dismissed -> CheckResult.UpToDate
                else -> CheckResult.Available(info)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.w(TAG, "AppUpdate: check failed", e)
            CheckResult.Failed
        }
    }

    /** Remembers [versionCode] so automatic checks no longer offer it. */
    fun dismissVersion(versionCode: Int) {
        MmkvManager.encodeSettings(PREF_DISMISSED_VERSION, versionCode.toString())
    }

    /**
     * Downloads [info]'s APK to cache/updates/update.apk, calling [onProgress] with the percent
     * done (-1 while the size is unknown) each time it changes. Throws [AppUpdateException] with
     * DOWNLOAD on I/O or HTTP errors and HASH_MISMATCH when the SHA-256 differs from
     * [AppUpdateInfo.sha256]; the file is deleted in both cases and on cancellation.
     */
    suspend fun downloadUpdate(context: Context, info: AppUpdateInfo, onProgress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            val file = File(File(context.cacheDir, UPDATE_DIR), APK_NAME)
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                file.parentFile?.mkdirs()
                val conn = open(info.apkUrl)
                try {
                    val total = conn.contentLengthLong
                    conn.inputStream.use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var done = 0L
                            var lastPercent = Int.MIN_VALUE
                            while (true) {
                                ensureActive()
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                digest.update(buffer, 0, n)
                                done += n
                                val percent = if (total > 0) (done * 100 / total).toInt().coerceAtMost(100) else -1
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    onProgress(percent)
                                }
                            }
                        }
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                file.delete()
                if (e !is IOException) throw e
                LogUtil.w(TAG, "AppUpdate: download failed", e)
                throw AppUpdateException(AppUpdateFailure.DOWNLOAD)
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(info.sha256.trim(), ignoreCase = true)) {
                file.delete()
                LogUtil.w(TAG, "AppUpdate: SHA-256 $actual does not match ${info.sha256}")
                throw AppUpdateException(AppUpdateFailure.HASH_MISMATCH)
            }
            file
        }

    /** Opens a GET connection to [url]; a non-HTTP URL or a reply other than 200 is an IOException. */
    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as? HttpURLConnection ?: throw IOException("Not an HTTP URL: $url")
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        val code = conn.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect()
            throw IOException("HTTP $code from $url")
        }
        return conn
    }
}
