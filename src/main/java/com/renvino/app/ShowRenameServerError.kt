/*
 * Shows a long toast with the given error text after "Server:".
 */
package com.renvino.app

import android.widget.Toast

fun showRenameServerError(activity: MainActivity, err: String) {
    Toast.makeText(activity, "Server: $err", Toast.LENGTH_LONG).show()
}
