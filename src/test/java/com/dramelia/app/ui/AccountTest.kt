/*
 * Drives the sign-in flows of MainActivity against the in-process backend: the start screen
 * without a session, creating an account, refusing bad input before any request, a wrong and then
 * a right password, and picking a server. Assertions read the screen and MainViewModel's state,
 * and some check the server directly through ApiClient.
 */
package com.dramelia.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramelia.app.data.ApiClient
import com.dramelia.app.data.Credentials
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule
    val ui: AppRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnSignInWithoutSession() {
        ui.onNodeWithText("Welcome back").assertExists()
        ui.onNodeWithText("Log in").assertExists()
    }

    @Test
    fun createAccountShowsHomeWithFirstOnlineServerAndSavesCountry() {
        val email = ui.signUp()
        ui.onNodeWithText(email).assertExists()
        ui.onNodeWithText("FREE").assertExists()
        ui.onNodeWithText("Amsterdam", substring = false).assertExists()
        ui.onNodeWithText("New York").assertExists()
        // Amsterdam, the first server, is offline: Frankfurt is the first online one.
        assertEquals(2, ui.vm.state.value.selectedServerId)
        // The country reaches the state only after sign-up finishes, so the test waits for it
        // before reading the profile back through me.
        ui.waitFor { ui.vm.state.value.country == "US" }
        val me = runBlocking { ApiClient.service.me(ui.vm.session.bearer) }
        assertEquals("US", me.country)
    }

    @Test
    fun shortPasswordOrBlankEmailIsRefusedBeforeAnyCall() {
        val email = newEmail()
        ui.onNodeWithText("New here? Create an account").performClick()
        ui.submit(email, "short", "Create account")
        ui.onNodeWithText("Enter an email and a password of at least 8 characters").assertExists()
        ui.submit("", PASSWORD, "Create account")
        ui.onNodeWithText("Enter an email and a password of at least 8 characters").assertExists()
        // Both refusals leave the app on the AUTH screen without calling the server.
        assertEquals(Screen.AUTH, ui.vm.state.value.screen)
        // Nothing was registered: the email is still free.
        runBlocking { ApiClient.service.register(Credentials(email, PASSWORD)) }
    }

    @Test
    fun logInShowsServerErrorForWrongPasswordThenHome() {
        val email = newEmail()
        runBlocking { ApiClient.service.register(Credentials(email, PASSWORD)) }
        ui.submit(email, "wrong-password")
        // The text shown is the server's own 401 message, not a generic one.
        ui.waitForText("Wrong email or password")
        ui.onNodeWithText("Log in").assertExists()
        ui.submit(email, PASSWORD)
        ui.waitForText("Frankfurt")
        ui.onNodeWithText(email).assertExists()
    }

    @Test
    fun pickLocationSelectsItsRow() {
        ui.signUp()
        ui.onNodeWithText("New York").performClick()
        // Tapping a row sets selectedServerId to that server's id, which is 3 for New York.
        assertEquals(3, ui.vm.state.value.selectedServerId)
        assertEquals("New York", ui.vm.state.value.selectedServer?.name)
    }
}
