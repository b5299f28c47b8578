/*
 * Inflates each generated view binding once and reads every listed view property, so a layout that
 * lost a named view fails the test during inflate. Listing the properties by name also stops
 * compilation if a binding no longer has one.
 */
package com.lorrovia.valuetilitiesmobile

import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import com.lorrovia.valuetilitiesmobile.databinding.*
import org.junit.Assert.assertNotNull
import org.junit.Test

class BindingsTest : AppTest() {
    @Test
    fun everyBindingFindsTheViewsItNames() {
        // Inflating through an AppCompat theme gives the layouts the theme attributes that
        // AppCompat views read during inflation.
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar))
        // inflate throws "Missing required view with ID: ..." when a named view is not in the layout.
        listOf(
            ActivityMainMenuBinding.inflate(inflater).run { listOf(root, menuRecyclerView, logoutButton, myToolbar, userNameView) },
            ActivityMeterCaptureBinding.inflate(inflater).run { listOf(root, currentReadingText, saveButton, villageSpinner, meterImage) },
            ActivityServiceCaptureBinding.inflate(inflater).run { listOf(root, commentText, saveButton, serviceSpinner, linearLayout) },
            RecyclerviewItemRowBinding.inflate(inflater).run { listOf(root, itemName, itemDescription, itemImageView) },
            listOf(SwitchItemBinding.inflate(inflater).root)
        ).flatten().forEach { assertNotNull(it) }
    }
}
