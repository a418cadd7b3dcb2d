/*
 * Reports an update check by comparing server and local version codes, then shows either a dialog
 * offering the download or one saying the installed version is current, and returns that dialog.
 */
package com.renvino.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.renvino.app.data.model.VersionResponse

fun showCheckOtaResult(activity: MainActivity, serverCode: Int, localCode: Int, localName: String, body: VersionResponse, downloadUrl: String): AlertDialog =
    if (serverCode > localCode) {
        // Missing release notes leave an empty line, and Download hands the URL to any app that
        // handles ACTION_VIEW.
        AlertDialog.Builder(activity)
            .setTitle("Update Available")
            .setMessage("v$localName \u2192 v${body.versionName}\n\n${body.releaseNotes ?: ""}")
            .setPositiveButton("Download") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
            }
            .setNegativeButton("Later", null)
            .show()
    } else {
        AlertDialog.Builder(activity)
            .setTitle("Up to Date")
            .setMessage("v$localName is the latest version.")
            .setPositiveButton("OK", null)
            .show()
    }
