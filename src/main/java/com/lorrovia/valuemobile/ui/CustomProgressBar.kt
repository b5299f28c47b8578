package com.lorrovia.valuemobile.ui

import android.app.AlertDialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A modal progress dialog with a message. A second show while it is open only replaces the
 * message; close may be called when nothing is shown.
 */
class CustomProgressBar {

    private var dialog: AlertDialog? = null
    private var messageView: TextView? = null

    fun show(context: Context, message: String) {
        if (dialog?.isShowing == true) {
            messageView?.text = message
            return
        }
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(ProgressBar(context))
        val textView = TextView(context)
        textView.setPadding(padding, 0, 0, 0)
        textView.text = message
        layout.addView(textView)
        messageView = textView

        dialog = AlertDialog.Builder(context)
            .setView(layout)
            .setCancelable(false)
            .create()
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.show()
    }

    fun close() {
        dialog?.dismiss()
        dialog = null
        messageView = null
    }
}
