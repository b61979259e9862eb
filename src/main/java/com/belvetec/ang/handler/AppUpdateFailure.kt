/*
 * Stage at which an app update failed: checking, downloading, or hash verification.
 */
package com.belvetec.ang.handler

enum class AppUpdateFailure {
    CHECK,
    DOWNLOAD,
    HASH_MISMATCH
}
