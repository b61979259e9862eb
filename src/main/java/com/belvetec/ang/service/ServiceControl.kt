/*
 * What the running core service offers to the code that works alongside it (the notification
 * keeper, CoreServiceManager): access to the Service itself.
 */
package com.belvetec.ang.service

import android.app.Service

interface ServiceControl {
    /** The running service, for startForeground/stopForeground and as a Context. */
    fun getService(): Service
}
