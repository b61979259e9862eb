/*
 * Base Compose activity with a runtime permission helper: it checks a permission and, if needed,
 * asks for it and reports the answer, telling a retryable denial from a permanent one.
 */
package com.belvetec.ang.ui.base

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.belvetec.ang.enums.PermissionType
import com.belvetec.ang.handler.hotspotRuntimePermission

abstract class HelperBaseComponentActivity : BaseComponentActivity() {

    private var pendingPermission: String? = null
    private var pendingGranted: (() -> Unit)? = null
    private var pendingDenied: ((Boolean) -> Unit)? = null

    /** Registered at construction, as the Activity Result API requires (before STARTED). */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val permission = pendingPermission
            val onGranted = pendingGranted
            val onDenied = pendingDenied
            pendingPermission = null
            pendingGranted = null
            pendingDenied = null
            if (granted) {
                onGranted?.invoke()
            } else if (permission != null) {
                onDenied?.invoke(!shouldShowRequestPermissionRationale(permission))
            }
        }

    /**
     * Calls [onGranted] at once if the permission for [type] is held; otherwise asks for it and
     * calls [onGranted] or [onDenied]. `permanentlyDenied` is true when the system will no longer
     * show the request (no rationale is to be shown after the denial).
     */
    fun checkAndRequestPermissionWithResult(
        type: PermissionType,
        onGranted: () -> Unit,
        onDenied: (permanentlyDenied: Boolean) -> Unit
    ) {
        val permission = when (type) {
            PermissionType.LOCATION_HOTSPOT -> hotspotRuntimePermission(Build.VERSION.SDK_INT)
        }
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            onGranted()
            return
        }
        pendingPermission = permission
        pendingGranted = onGranted
        pendingDenied = onDenied
        permissionLauncher.launch(permission)
    }
}
