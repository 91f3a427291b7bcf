/*
 * Checks that a token already saved in Session makes the app start on the home screen, and that a
 * country already in the profile is kept.
 */
package com.dramelia.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramelia.app.data.ApiClient
import com.dramelia.app.data.Credentials
import com.dramelia.app.data.ProfileRequest
import com.dramelia.app.data.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SavedSessionTest {
    private val email = newEmail()

    /**
     * Order 0 runs before the activity starts, so the account, its country DE and the saved token
     * all exist when MainActivity first reads Session.
     */
    @get:Rule(order = 0)
    val savedSession = object : ExternalResource() {
        override fun before() {
            val token = runBlocking { ApiClient.service.register(Credentials(email, PASSWORD)) }.token
            runBlocking { ApiClient.service.updateProfile("Bearer $token", ProfileRequest(country = "DE")) }
            Session(ApplicationProvider.getApplicationContext()).token = token
        }
    }

    @get:Rule(order = 1)
    val ui: AppRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun savedSessionStartsOnHomeKeepingProfileCountry() {
        ui.waitForText(email)
        ui.onNodeWithText("Frankfurt").assertExists()
        // The profile has a country: the device locale (US) does not replace it.
        assertEquals("DE", ui.vm.state.value.country)
        // The server's copy is still DE as well, so nothing overwrote it.
        assertEquals("DE", runBlocking { ApiClient.service.me(ui.vm.session.bearer) }.country)
    }
}
