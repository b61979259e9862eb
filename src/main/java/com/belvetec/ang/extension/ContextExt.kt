/*
 * Context extensions for short user feedback.
 */
package com.belvetec.ang.extension

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** Shows a short toast with the given string resource. */
fun Context.toastSuccess(@StringRes message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
