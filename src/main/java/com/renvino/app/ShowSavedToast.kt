/*
 * Displays a short toast reading "Saved to server" over the given activity.
 */
package com.renvino.app

import android.widget.Toast

fun showSavedToast(activity: MainActivity) {
    // The activity supplies the context; show() queues the toast for display.
    Toast.makeText(activity, "Saved to server", Toast.LENGTH_SHORT).show()
}
