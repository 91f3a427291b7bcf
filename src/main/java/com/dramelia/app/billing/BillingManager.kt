/*
 * Connects to Play Billing, fills offers with one Offer for each entry of the Premium product's
 * subscriptionOfferDetails, and runs a purchase flow for the offer chosen. Call start first:
 * offers stay empty until setup and the product query both succeed. Results come back through
 * onPurchasesUpdated, which passes the purchased ones to onPurchase with the base plan of the
 * offer that launch stored.
 */
package com.dramelia.app.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Play Billing for the Premium subscription: publishes one [Offer] per base plan and hands
 * each purchased purchase to [onPurchase] (purchase token, product id, base plan id).
 */
class BillingManager(
    context: Context,
    private val onPurchase: (String, String, String?) -> Unit,
) : PurchasesUpdatedListener {

    /**
     * This object is the listener, so the result of every purchase flow arrives in
     * onPurchasesUpdated.
     */
    private val client = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    private val _offers = MutableStateFlow<List<Offer>>(emptyList())
    val offers: StateFlow<List<Offer>> = _offers.asStateFlow()

    // The base plan of the flow in progress; a Purchase does not carry it.
    private var launched: Offer? = null

    fun start() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Any other setup code leaves offers empty. The disconnect callback below does
                // nothing, so nothing here reconnects or queries again.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) queryOffers()
            }

            override fun onBillingServiceDisconnected() = Unit
        })
    }

    private fun queryOffers() {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PREMIUM_PRODUCT_ID)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        client.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
            _offers.value = details.flatMap { d ->
                d.subscriptionOfferDetails.orEmpty().map { o ->
                    val phase = o.pricingPhases.pricingPhaseList.last()
                    // Price and period come from the last pricing phase, which follows any
                    // introductory phase. A billing period such as P1Y gives year, while P1M or
                    // any other period not ending in Y gives month.
                    Offer(
                        price = phase.formattedPrice,
                        period = if (phase.billingPeriod.endsWith("Y")) "year" else "month",
                        basePlanId = o.basePlanId,
                        product = d,
                        offerToken = o.offerToken,
                    )
                }
            }
        }
    }

    fun launch(activity: Activity, offer: Offer) {
        // Each launch replaces the stored offer, and onPurchasesUpdated reads whichever offer was
        // stored last.
        launched = offer
        val product = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(offer.product)
            .setOfferToken(offer.offerToken)
            .build()
        client.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(product)).build(),
        )
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // A non-OK code such as USER_CANCELED drops the whole update, and pending purchases are
        // skipped. launched is never cleared, so later updates get the last launched base plan, or
        // null if launch never ran.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        purchases.orEmpty()
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .forEach { onPurchase(it.purchaseToken, it.products.first(), launched?.basePlanId) }
    }

    fun destroy() = client.endConnection()

    companion object {
        const val PREMIUM_PRODUCT_ID = "labu_premium"
    }
}
