/*
 * Shows a themed dialog whose Download button passes the URL to activity.downloadAndInstall and
 * whose Later button only dismisses it; a null version appears as null.
 */
package com.renvino.app

import android.app.AlertDialog

fun showUpdateDialog(activity: MainActivity, newVersion: String?, notes: String?, downloadUrl: String?) {
    AlertDialog.Builder(activity)
        .setTitle("Update Available (" + newVersion + ")")
        .setMessage(notes)
        .setPositiveButton("Download") { _, _ ->
            activity.downloadAndInstall(downloadUrl!!)
        }
        .setNegativeButton("Later", null)
        .show()
        .window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
}
