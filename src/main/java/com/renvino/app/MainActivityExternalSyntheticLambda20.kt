package com.renvino.app

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup

// Forwards the dialog's button click, with the captured views, to MainActivity.
class MainActivityExternalSyntheticLambda20(
    val linearLayout: LinearLayout,
    val radioGroup: RadioGroup,
    val mainActivity: MainActivity,
    val index: Int,
    val editText: EditText,
    val alertDialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.handleSaveClick(linearLayout, radioGroup, mainActivity, index, editText, alertDialog, view)
    }
}
