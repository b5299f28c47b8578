/*
 * Opens the scan-test screen from the settings buttons and sends it key events the way a scanner
 * in keyboard mode does. It checks that digits appear in the result view as they are typed. It
 * then checks that after Enter the next scan replaces the previous code rather than adding to it.
 */
package com.lorrovia.valuetilitiesmobile

import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import com.lorrovia.valuemobile.ui.ScanTestActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class ScanTestTest : AppTest() {
    @Test
    fun scannedTextShowsAndNextScanReplacesIt() {
        val scan = SettingsButtons.open(ScanTestActivity::class.java, "Scan test").setup().get()
        val field = scan.findViewById<EditText>(com.lorrovia.valuemobile.R.id.scanText)
        val result = scan.findViewById<TextView>(com.lorrovia.valuemobile.R.id.scanResultView)
        assertEquals("Scan test", scan.supportActionBar!!.title)
        // A scanner in keyboard mode types the code into the focused field, then Enter.
        fun type(keys: String) = keys.map { if (it == '\n') KeyEvent.KEYCODE_ENTER else KeyEvent.KEYCODE_0 + (it - '0') }.forEach {
            scan.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
            scan.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        }
        type("6001234")
        assertEquals("6001234", result.text.toString())
        // Enter selects the code, so the next scan replaces it.
        type("\n9780201\n")
        assertEquals("9780201", field.text.toString())
        assertEquals("9780201", result.text.toString())
    }
}
