/*
 * Shows an update-check failure dialog naming the HTTP status code of the given response, such as
 * "Server returned 500", and returns the dialog.
 */
package com.renvino.app

import android.app.AlertDialog
import com.renvino.app.data.model.VersionResponse
import retrofit2.Response

fun showCheckOtaUpdateFailed(activity: MainActivity, resp: Response<VersionResponse>): AlertDialog =
    AlertDialog.Builder(activity)
        .setTitle("Update Check Failed")
        .setMessage("Server returned ${resp.code()}")
        .setPositiveButton("OK", null)
        .show()
