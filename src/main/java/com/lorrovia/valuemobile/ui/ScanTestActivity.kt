package com.lorrovia.valuemobile.ui

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.lorrovia.valuemobile.R
import com.lorrovia.valuemobile.data.afterTextChanged

/**
 * A scanner in keyboard mode types into the focused field; the text below shows what it typed.
 * Enter selects the text so the next scan replaces it.
 */
class ScanTestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_test)

        setSupportActionBar(findViewById<Toolbar>(R.id.my_toolbar))
        supportActionBar?.title = getString(R.string.scan_test)

        val scanText = findViewById<EditText>(R.id.scanText)
        val scanResultView = findViewById<TextView>(R.id.scanResultView)
        scanText.afterTextChanged { scanResultView.text = it }
        scanText.setOnEditorActionListener { _, _, _ ->
            scanResultView.text = scanText.text.toString()
            scanText.selectAll()
            true
        }
    }
}
