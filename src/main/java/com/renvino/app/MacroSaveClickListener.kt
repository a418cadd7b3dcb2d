/*
 * Stores the views, activity, index and dialog once at construction, and on every click passes
 * them with the clicked view to MainActivity.handleSaveClick, keeping no state of its own.
 */
package com.renvino.app

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup

// Forwards the dialog's button click, with the captured views, to MainActivity.
class MacroSaveClickListener(
    val stepsContainer: LinearLayout,
    val loopGroup: RadioGroup,
    val activity: MainActivity,
    val index: Int,
    val macroName: EditText,
    val dialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.handleSaveClick(stepsContainer, loopGroup, activity, index, macroName, dialog, view)
    }
}
