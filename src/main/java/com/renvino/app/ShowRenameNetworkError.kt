/*
 * Shows a long rename toast with the exception message after "Network:".
 */
package com.renvino.app

import android.widget.Toast

fun showRenameNetworkError(activity: MainActivity, e: Exception) {
    Toast.makeText(activity, "Network: ${e.message}", Toast.LENGTH_LONG).show()
}
