// Stand-in for Google Play's billing service, which is absent under Robolectric. A shadow of
// BillingClient.Builder (listed in robolectric.properties) builds a PlayBilling client instead of
// the one that binds to Play: it connects, answers the product query from stubs/catalog.json (Play's
// own JSON for each product) and answers every purchase flow unpaid, with nothing bought. Only a
// test's own call to payNextPurchase() makes the next flow end in a paid purchase, whose token the
// backend replacement then finds paid.
package stubs

import android.app.Activity
import com.android.billingclient.api.*
import org.json.JSONArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.util.Collections
import java.util.UUID

class PlayBilling(private val listener: PurchasesUpdatedListener) : BillingClient() {
    private var connected = false

    override fun startConnection(listener: BillingClientStateListener) {
        connected = true
        // Connects at once and calls back on the calling thread before startConnection returns,
        // whereas the real client binds to the Play service and reports later.
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    override fun endConnection() { connected = false }
    override fun isReady() = connected
    override fun getConnectionState() = if (connected) ConnectionState.CONNECTED else ConnectionState.CLOSED

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val wanted = (params.zza() as List<*>).map { (it as QueryProductDetailsParams.Product).zza() to it.zzb() }
        val catalog = JSONArray(File("stubs/catalog.json").readText())
        val found = (0 until catalog.length()).map { catalog.getJSONObject(it) }
            .filter { (it.getString("productId") to it.getString("type")) in wanted }
            .map { productDetails.newInstance(it.toString()) }
        listener.onProductDetailsResponse(result(if (connected) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED), found)
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val product = (params.zzh().single() as BillingFlowParams.ProductDetailsParams).zza()
        if (!paidNext) {
            // Without payNextPurchase no purchase screen is shown. The listener hears
            // USER_CANCELED with null purchases, yet the call itself still returns OK.
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            return result(BillingResponseCode.OK)
        }
        paidNext = false
        val token = UUID.randomUUID().toString()
        paid[token] = product.productId
        val purchase = """{"orderId":"GPA.$token","packageName":"${activity.packageName}","productId":"${product.productId}",""" +
            """"purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"purchaseToken":"$token","quantity":1,"acknowledged":false}"""
        // The purchase carries an empty signature, whereas Play signs each purchase's JSON.
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(Purchase(purchase, "")))
        return result(BillingResponseCode.OK)
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not offered by the Play billing stand-in")
    /**
     * Every feature reads as unsupported, and the calls below throw instead of answering as Play
     * does, so acknowledging or querying purchases fails under this stub.
     */
    override fun isFeatureSupported(feature: String) = result(BillingResponseCode.FEATURE_NOT_SUPPORTED)
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = unsupported()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = unsupported()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = unsupported()
    override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) = unsupported()
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = unsupported()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = unsupported()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = unsupported()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = unsupported()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = unsupported()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = unsupported()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = unsupported()
    override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = unsupported()
    override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) = unsupported()
    override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = unsupported()
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = unsupported()

    @Implements(BillingClient.Builder::class)
    class BuilderShadow {
        @RealObject
        private lateinit var builder: BillingClient.Builder
        private var listener: PurchasesUpdatedListener? = null

        @Implementation
        protected fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
            this.listener = listener
            return builder
        }

        @Implementation
        protected fun build(): BillingClient = PlayBilling(requireNotNull(listener) { "Please provide a valid listener" })
    }

    companion object {
        private val productDetails = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }
        private val paid = Collections.synchronizedMap(mutableMapOf<String, String>())
        @Volatile private var paidNext = false

        private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

        /** For tests only: the next purchase flow ends paid. */
        fun payNextPurchase() { paidNext = true }

        /** Whether Play holds [token] as a paid purchase of [productId]. */
        fun isPaid(token: String, productId: String) = paid[token] == productId
    }
}
