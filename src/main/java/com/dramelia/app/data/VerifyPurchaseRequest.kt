package com.dramelia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyPurchaseRequest(
    val purchaseToken: String,
    val productId: String,
    // Base plan de la suscripción; opcional.
    val basePlanId: String? = null
)
