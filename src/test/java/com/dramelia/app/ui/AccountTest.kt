package com.dramelia.app.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule
    val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnSignInWithoutSession() {
        ui.onNodeWithText("Welcome back").assertIsDisplayed()
        ui.onNodeWithText("Log in").assertIsDisplayed()
    }
}
