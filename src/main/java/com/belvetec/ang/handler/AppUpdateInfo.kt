package com.belvetec.ang.handler

/**
 * Information about an available app update.
 *
 * @param versionCode  Numeric version code of the new APK.
 * @param versionName  Human-readable version label.
 * @param apkUrl       Download URL for the .apk file.
 * @param sha256       Expected SHA-256 digest of the APK.
 * @param notes        Optional release notes (may be null).
 */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val notes: String?,
)
