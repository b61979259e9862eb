/*
 * Runtime permission groups the app asks for through HelperBaseComponentActivity.
 */
package com.belvetec.ang.enums

enum class PermissionType {
    /** Location (below API 31) or nearby Wi-Fi devices, needed for the local-only hotspot. */
    LOCATION_HOTSPOT
}
