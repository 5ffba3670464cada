/*
 * Connects to Google Play Billing, loads pricing for the one monthly subscription product, starts
 * the purchase flow and sends purchase tokens to the backend for verification. start() must run
 * first: once the connection succeeds, loadProduct fills details and price, and restore re-checks
 * subscriptions already owned. launch() depends on details being loaded. Purchases from both
 * onPurchasesUpdated and restore pass through verify. verify calls the backend on an IO coroutine
 * and reports the outcome through message and onPremiumChanged.
 */
package world.osaimdev.vpn.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import world.osaimdev.vpn.data.Api

/**
 * Google Play Billing wrapper (Premium subscription).
 * Purchases are sent to the backend through [Api.verifyPurchase] for verification.
 */
class BillingManager(
    ctx: Context,
    private val api: Api,
    private val onPremiumChanged: () -> Unit,
) : PurchasesUpdatedListener {

    companion object {
        const val PRODUCT_ID = "osaim_premium_monthly"
    }

    /**
     * price stays null until product details with at least one offer have loaded. message holds
     * the latest user-facing status text, and each event overwrites it.
     */
    val price = MutableStateFlow<PriceInfo?>(null)
    val message = MutableStateFlow<String?>(null)

    private val client: BillingClient = BillingClient.newBuilder(ctx)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .build()

    /**
     * Set only by loadProduct's callback; launch refuses to start a purchase while this is null.
     */
    private var details: ProductDetails? = null
    /**
     * Backend verification calls run on this IO scope, off the billing callback thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun start() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                // Product loading and restore run only after a successful connection.
                if (r.responseCode != BillingClient.BillingResponseCode.OK) {
                    message.value = "Billing unavailable: ${r.debugMessage}"
                    return
                }
                loadProduct()
                restore()
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun loadProduct() {
        val p = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PRODUCT_ID).setProductType(BillingClient.ProductType.SUBS).build()
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(listOf(p)).build()
        ) { _, list ->
            details = list.firstOrNull() ?: return@queryProductDetailsAsync
            val offer = bestOffer() ?: return@queryProductDetailsAsync
            val phases = offer.pricingPhases.pricingPhaseList
            // The last phase is taken as the recurring price, and the intro is the first
            // finite-recurring phase. For example, phases [discount FINITE_RECURRING, monthly
            // INFINITE] give intro = discount price, recurring = monthly price plus its billing
            // period.
            val recurring = phases.last()
            val intro = phases.firstOrNull { it.recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING }
            price.value = PriceInfo(intro?.formattedPrice, recurring.formattedPrice, recurring.billingPeriod)
        }
    }

    // The offer with the most pricing phases (e.g. one that includes an intro phase).
    private fun bestOffer() = details?.subscriptionOfferDetails
        ?.maxByOrNull { it.pricingPhases.pricingPhaseList.size }

    fun launch(activity: Activity) {
        // With no details a message is shown; with no offer it returns without one.
        val d = details ?: return run { message.value = "Product not available" }
        val offer = bestOffer() ?: return
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(d)
                    .setOfferToken(offer.offerToken)
                    .build()
            )
        ).build()
        client.launchBillingFlow(activity, params)
    }

    override fun onPurchasesUpdated(r: BillingResult, purchases: MutableList<Purchase>?) {
        when (r.responseCode) {
            // An OK result with null purchases does nothing.
            BillingClient.BillingResponseCode.OK -> purchases?.forEach { verify(it) }
            BillingClient.BillingResponseCode.USER_CANCELED -> {}
            else -> message.value = "Purchase failed: ${r.debugMessage}"
        }
    }

    private fun restore() {
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { _, list -> list.forEach { verify(it) } }
    }

    private fun verify(p: Purchase) {
        // Any state other than PURCHASED reports "Payment pending" and skips the backend call.
        if (p.purchaseState != Purchase.PurchaseState.PURCHASED) {
            message.value = "Payment pending"
            return
        }
        scope.launch {
            // Any exception, network errors included, becomes a message. onPremiumChanged runs
            // only after a successful response, whether or not premium is active.
            runCatching { api.verifyPurchase(p.purchaseToken) }
                .onSuccess { r ->
                    message.value = if (r.premium) "Premium active" else "Not active: ${r.state}"
                    onPremiumChanged()
                }
                .onFailure { message.value = "Verification failed: ${it.message}" }
        }
    }
}
