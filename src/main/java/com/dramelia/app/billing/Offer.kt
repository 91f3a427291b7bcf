package com.dramelia.app.billing

import com.android.billingclient.api.ProductDetails

/** One base plan of the Premium subscription, as the upgrade sheet shows it. */
data class Offer(
    val price: String,
    /** "month" or "year". */
    val period: String,
    val basePlanId: String,
    internal val product: ProductDetails,
    internal val offerToken: String,
)
