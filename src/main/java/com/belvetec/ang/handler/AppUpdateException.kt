/*
 * Exception carrying an AppUpdateFailure, which also appears in its message.
 */
package com.belvetec.ang.handler

class AppUpdateException(val failure: AppUpdateFailure) : Exception("App update failed: $failure")
