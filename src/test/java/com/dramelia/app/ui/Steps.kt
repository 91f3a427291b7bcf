package com.dramelia.app.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule

// Steps the job tests share: a person's taps on MainActivity, and a look at its MainViewModel.

const val PASSWORD = "correct-horse"

/**
 * nanoTime gives each call a new address, because registering an email that is already used is
 * refused.
 */
fun newEmail() = "user${System.nanoTime()}@example.com"

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * This is the activity's own ViewModelStore, so it is the same instance the screen uses.
 */
val AppRule.vm: MainViewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]

/** Waits, running the main looper, until [condition] holds. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/**
 * This is a substring match, because a line may hold more text than the part sought.
 */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.submit(email: String, password: String, button: String = "Log in") {
    // The fields are cleared first, because they keep what an earlier submit typed.
    onNodeWithText("Email").apply { performTextClearance(); performTextInput(email) }
    onNodeWithText("Password").apply { performTextClearance(); performTextInput(password) }
    onNodeWithText(button).performClick()
}

/** Creates a new account on the sign-in screen and waits for the home screen's server list. */
fun ComposeTestRule.signUp(email: String = newEmail()): String {
    onNodeWithText("New here? Create an account").performClick()
    submit(email, PASSWORD, "Create account")
    waitForText("Frankfurt")
    return email
}
