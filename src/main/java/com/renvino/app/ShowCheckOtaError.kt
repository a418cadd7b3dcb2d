/*
 * Shows and returns an update-check failure dialog with the exception's message, or "Network
 * error" when that is null.
 */
package com.renvino.app

import android.app.AlertDialog

fun showCheckOtaError(activity: MainActivity, e: Exception): AlertDialog =
    AlertDialog.Builder(activity)
        .setTitle("Update Check Failed")
        .setMessage(e.message ?: "Network error")
        .setPositiveButton("OK", null)
        .show()
