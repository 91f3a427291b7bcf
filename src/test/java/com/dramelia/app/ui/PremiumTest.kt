/*
 * Walks the upgrade sheet. A purchase the billing stub leaves unpaid keeps the plan FREE, and
 * Maybe later closes the sheet. A paid yearly purchase passes server verification and makes the
 * account Premium with a five-device limit.
 */
package com.dramelia.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramelia.app.data.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import stubs.PlayBilling

@RunWith(AndroidJUnit4::class)
class PremiumTest {
    @get:Rule
    val ui: AppRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun unpaidPurchaseChangesNothingMaybeLaterClosesPaidOneTurnsAccountPremium() {
        ui.signUp()
        ui.onNodeWithText("Upgrade to Premium").performClick()
        ui.waitForText("Go Premium")
        ui.onNodeWithText("BEST VALUE").assertExists()
        ui.onNodeWithText("\$4.99 / month").performClick()
        ui.waitForIdle()
        // payNextPurchase was not called, so the monthly purchase stays unpaid and the plan is
        // unchanged.
        assertEquals("FREE", ui.vm.state.value.plan)
        ui.onNodeWithText("Maybe later").performClick()
        ui.onNodeWithText("Go Premium").assertDoesNotExist()

        ui.onNodeWithText("Upgrade to Premium").performClick()
        // Marks the next purchase as paid before the tap, so the yearly purchase passes the
        // server's check.
        PlayBilling.payNextPurchase()
        ui.onNodeWithText("\$39.99 / year").performClick()
        ui.waitFor { ui.vm.state.value.plan == "PREMIUM" }
        ui.onNodeWithText("PREMIUM").assertExists()
        ui.onNodeWithText("Go Premium").assertDoesNotExist()
        ui.waitFor { ShadowToast.getTextOfLatestToast() == "You're Premium \u2014 thank you!" }
        ui.onNodeWithText("Devices").performClick()
        // Premium raises the limit to five, and no device has been registered yet.
        ui.waitForText("0 of 5 used on your Premium plan")
        val me = runBlocking { ApiClient.service.me(ui.vm.session.bearer) }
        assertEquals(5, me.devices?.limit)
    }
}
