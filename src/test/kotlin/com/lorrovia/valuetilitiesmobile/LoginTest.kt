/*
 * Runs the login screen and the main menu end to end against the office server. The tests open the
 * menu from the launcher intent and reach LoginActivity through the intent started by the menu's
 * Login button. They then type into the fields and wait for server-driven changes to the spinners
 * and dialogs. They check the button changing from Next to Login, the stored session, the menu
 * after the result is handed back, the error dialogs, and that logging out ends the session on the
 * server.
 */
package com.lorrovia.valuetilitiesmobile

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.valuemobile.data.ValueMobileService
import com.lorrovia.valuemobile.ui.LoginActivity
import com.lorrovia.valuetilitiesmobile.ui.VTMainMenuActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    /**
     * Built from the launcher intent, so the menu starts as it does from the home screen.
     */
    private fun openMenu() = Robolectric.buildActivity(VTMainMenuActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns an empty list while the spinner has no adapter, so a wait can poll before the first
     * load.
     */
    private fun Spinner.items() = (0 until (adapter?.count ?: 0)).map { adapter.getItem(it).toString() }

    /** Presses the main menu's Login button and opens the login screen from the intent it starts. */
    private fun openLogin(menu: VTMainMenuActivity): LoginActivity {
        menu.findViewById<Button>(R.id.logoutButton).performClick()
        // nextStartedActivity removes the intent from the queue, so each menu can be used once
        // with this helper.
        val intent = shadowOf(menu).nextStartedActivity
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    @Test
    fun loginThroughCompaniesAndBranchesShowsMenuItems() {
        val menu = openMenu()
        val login = openLogin(menu)
        val user = login.findViewById<EditText>(R.id.userNameText)
        val companies = login.findViewById<Spinner>(R.id.companyNameSpinner)
        val branches = login.findViewById<Spinner>(R.id.branchNameSpinner)
        assertTrue(user.requestFocus())
        user.setText("field1")
        assertEquals("Next", login.text(R.id.loginButton))
        login.findViewById<EditText>(R.id.passwordText).requestFocus() // leaving the user name loads the companies
        // Companies arrive from the server on an IO thread, so the test polls instead of asserting
        // at once.
        waitUntil("companies") { companies.items().isNotEmpty() }
        // default company first; its branches in reverse name order
        assertEquals(listOf("Lakeside Estates", "Hill Utilities"), companies.items())
        waitUntil("branches") { branches.items().isNotEmpty() }
        assertEquals(listOf("North", "Main"), branches.items())
        // Selecting the second company reloads the branches, replacing North and Main with its
        // single branch, Central.
        companies.setSelection(1)
        waitUntil("branches of Hill Utilities") { branches.items() == listOf("Central") }

        login.findViewById<EditText>(R.id.passwordText).setText("secret1")
        assertEquals("Login", login.text(R.id.loginButton))
        login.findViewById<Button>(R.id.loginButton).performClick()
        // A successful login finishes the screen with RESULT_OK; the app then stores the user and
        // the last selected branch, Central.
        waitUntil("login") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(app.isLoggedIn())
        assertEquals("field1", app.getUserName())
        assertEquals("Central", app.getBranchName())
        assertFalse(app.sharedPref.all.values.any { "secret1" in it.toString() }) // no password on disk

        // Delivers the login screen's result to the menu, as returning from that screen would; the
        // menu's labels are read after this.
        shadowOf(menu).receiveResult(login.intent, Activity.RESULT_OK, null)
        assertEquals("User: field1", menu.text(R.id.userNameView))
        assertEquals("Company: Hill Utilities", menu.text(R.id.companyNameView))
        assertEquals("Logout", menu.text(R.id.logoutButton))
        val list = menu.findViewById<RecyclerView>(R.id.menuRecyclerView)
        assertEquals(View.VISIBLE, list.visibility)
        // A RecyclerView creates no rows until it is measured and laid out; the 1000 by 1000 box
        // leaves room for both rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertEquals(listOf("Meters", "Services"), (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.itemName).text.toString() })
    }

    @Test
    fun loginErrorsAreShown() {
        val login = openLogin(openMenu())
        val button = login.findViewById<Button>(R.id.loginButton)
        val companies = login.findViewById<Spinner>(R.id.companyNameSpinner)
        login.findViewById<EditText>(R.id.userNameText).setText("nobody")
        button.performClick() // "Next" loads the companies
        waitUntil("unknown user error") { latestDialogMessage()?.contains("Unknown user nobody") == true }

        login.findViewById<EditText>(R.id.userNameText).setText("field1")
        button.performClick()
        waitUntil("companies") { companies.items().isNotEmpty() }
        login.findViewById<EditText>(R.id.passwordText).setText("wrong")
        button.performClick()
        waitUntil("wrong password") { latestDialogMessage()?.contains("Wrong password for user field1") == true }
        // The error appears both in a dialog and in the status line, while the screen stays open
        // and nobody is logged in.
        assertTrue(login.text(R.id.statusView).contains("Wrong password for user field1"))
        assertFalse(login.isFinishing)
        assertFalse(app.isLoggedIn())

        login() // logged in meanwhile: the screen refuses a second login
        login.findViewById<EditText>(R.id.passwordText).setText("secret1")
        button.performClick()
        waitUntil("already logged in") { latestDialogMessage() == "Already logged in" }
        assertFalse(login.isFinishing)
    }

    @Test
    fun logoutReturnsToLoggedOutStateAndEndsServerSession() {
        login()
        // Keeps the session from before the logout so it can be put back and tried against the
        // server afterwards.
        val session = app.userSession
        val menu = openMenu()
        assertEquals("Logout", menu.text(R.id.logoutButton))
        menu.findViewById<Button>(R.id.logoutButton).performClick()
        waitUntil("logged out") { menu.text(R.id.logoutButton) == "Login" }
        assertFalse(app.isLoggedIn())
        // Logging out raises no dialog.
        assertNull(latestDialogMessage())
        assertEquals("", menu.text(R.id.userNameView))
        assertEquals(View.INVISIBLE, menu.findViewById<View>(R.id.menuRecyclerView).visibility)
        // Restoring the old session and logging out again must fail on the server with "is not
        // valid", which shows the first logout ended that session there.
        app.userSession = session
        val e = runCatching { runBlocking { ValueMobileService.doLogout() } }.exceptionOrNull()
        assertTrue(e?.message, e?.message?.contains("is not valid") == true)
    }
}
