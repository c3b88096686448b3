/*
 * Adapts the Google Play Billing client to the BaseStore contract: it connects the client, looks
 * up sku details to start purchase flows, restores owned in-app purchases, refreshes prices, and
 * turns purchase callbacks into BaseStore notifications. initialize must run first, and the
 * purchase, restore and price methods return or log when the client is null or not ready. New
 * purchases go from onPurchasesUpdated through processPurchase to either consumeRental or
 * acknowledgePurchase, and restores reach the same two methods. The flags _bRestoringPurchases and
 * _bQueryingForPrices allow only one restore and one price query at a time, and
 * requestedPurchaseSku carries the sku from requestPurchase to the purchase callback.
 */
package com.jalrafen.googlebilling

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.jalrafen.billing.BaseStore
import com.jalrafen.billing.Product
import com.jalrafen.googlebilling.util.Base64

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

class GoogleStore : BaseStore(), CoroutineScope, PurchasesUpdatedListener {
    override fun getStoreName(): String
        = "GooglePlay"

    /**
     * Each read builds a new Job, so coroutines started by launch do not share one parent job and
     * run on the IO dispatcher unless they switch context.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    private var billingClient: BillingClient? = null

    /** when true, we won't try to restore purchases (sync with google store)
     * again until it is finished with what it is doing. **/
    private var _bRestoringPurchases = false

    /** tracks when we are actively querying the Play Store for price info.
     * when we query for pricing info, the result is asynchronous.  While we
     * are waiting for the results to come back, avoid starting a new query. **/
    private var _bQueryingForPrices = false

    /**
     * Set just before the billing flow starts, then read and cleared in onPurchasesUpdated, so it
     * is null for any purchase update that follows no request made here.
     */
    private var requestedPurchaseSku: String? = null

    /**
     * Counts delayed retries of refreshPrices while the client is not ready; it is capped at 3 and
     * reset to 0 only when a caller passes resetCheck true.
     */
    private var _refreshPricesRetry = 0

    /**
     * Registers this object as the PurchasesUpdatedListener so purchase results arrive in
     * onPurchasesUpdated. The connection is asynchronous, and notifyStoreInitialized fires
     * whatever response code setup returns, so being initialized does not mean the client is
     * ready.
     */
    override fun initialize() {
        /* Instantiate the builder */
        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                notifyStoreInitialized()
            }
        })
    }

    override fun stop() {
        billingClient?.endConnection()
    }

    override fun requestPurchase(
        product: Product,
        sku: String,
        context: Context
    ) {
        // Failures along this path are only logged; no cancel or error notification reaches the
        // caller.
        val billingClient = billingClient ?: return

        if (!billingClient.isReady) {
            logger.error("Error requesting sku details for purchase: billing client not ready")
            return
        }
        val skuDetailsParams: SkuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(sku))
            .setType(BillingClient.SkuType.INAPP)
            .build()

        billingClient.querySkuDetailsAsync(skuDetailsParams) { result: BillingResult, details: MutableList<SkuDetails>? ->
            if (result.responseCode != BillingResponseCode.OK) {
                logger.error("Error requesting sku details for purchase: ${result.debugMessage}")
                return@querySkuDetailsAsync
            }

            // A null or empty details list ends the request silently; only the first entry is
            // used.
            val skuDetails: SkuDetails = details?.getOrNull(0) ?: return@querySkuDetailsAsync

            val purchaseFlowRequest: BillingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                .build()

            // Recorded before the flow starts so onPurchasesUpdated can map the result back to a
            // product.
            requestedPurchaseSku = sku
            // launchBillingFlow has to run on the UI thread, so the callback switches to
            // Dispatchers.Main; the context passed in must be an Activity or the cast throws.
            launch {
                withContext(Dispatchers.Main) {
                    billingClient.launchBillingFlow(context as Activity, purchaseFlowRequest)
                }
            }
        }
    }

    override fun restoreTransactions(bForceRestore: Boolean) {
        // A running restore blocks new ones, even forced ones; bForceRestore only skips the
        // continueWithRestore check.
        if (_bRestoringPurchases || billingClient == null) return
        if (!billingClient!!.isReady) {
            logger.error("Error Google Play Billing not initialized")
            // Reporting the restore as finished before the error lets callers waiting for a
            // restore to end stop waiting.
            notifyRestoreFinished()
            notifyStoreError("Play Store not available.")
            return
        }

        if (bForceRestore || continueWithRestore()) {
            notifyProductRestoreStarted(bForceRestore)
            // The flag is set before the asynchronous query and cleared in the finally block, so
            // an error response or an exception still clears it and still reports the restore as
            // finished.
            _bRestoringPurchases = true

            val productType = BillingClient.SkuType.INAPP
            billingClient?.queryPurchasesAsync(productType) { result: BillingResult, purchases: MutableList<Purchase> ->

                try {
                    if (result.responseCode != BillingResponseCode.OK)
                    {
                        logger.error("Error retrieving purchases: ${result.responseCode} : ${result.debugMessage}")
                        return@queryPurchasesAsync
                    }

                    logger.info("restoring purchases from play store.")

                    for (p in purchases) {
                        logger.info("Restoring ${purchases.size} purchases from the google store.")

                        // Only the first sku of each purchase is used, and purchases without one
                        // are skipped. A rentable product whose rentalSku matches
                        // case-insensitively, for example "Movie_Rent" against "movie_rent", is
                        // consumed; everything else is acknowledged as a restore.
                        p.skus.getOrNull(0)?.let { sku ->
                            logger.info("Restoring: $sku")
                            val prod = getProductFromSku(sku)
                            if (prod.isRentable &&
                                sku.equals(prod.rentalSku, ignoreCase = true)
                            ) {
                                logger.info("Restoring rental purchase - need to mark as consumed.")
                                consumeRental(prod, p)
                            } else {
                                acknowledgePurchase(p, prod, true)
                            }
                        }
                    }
                } finally {
                    _bRestoringPurchases = false
                    notifyRestoreFinished()
                }
            }
        }
    }

    /**
     * Consuming the rental purchase lets the same rental sku be bought again. On success the
     * product is marked rented from the purchase time and its start time is reset to 0, then
     * reported as a purchase of the rental sku, on the restore path as well. A failed consume is
     * only logged.
     */
    private fun consumeRental(
        prod: Product,
        p: Purchase
    ) {
        billingClient?.consumeAsync(
            ConsumeParams.newBuilder()
                .setPurchaseToken(p.purchaseToken).build()
        ) { result: BillingResult, _ ->
            if (result.responseCode == BillingResponseCode.OK) {
                prod.isRented = true
                prod.rentalDateMS = p.purchaseTime
                prod.rentalStartedMS = 0L
                logger.info("Rental marked as consumed.")
                notifyProductPurchase(prod, prod.rentalSku)
            } else {
                logger.info("Failed trying to consume purchase: ${prod.rentalSku} : ${result.debugMessage}")
            }
        }
    }

    override fun refreshPrices(
        skus: List<String>,
        resetCheck: Boolean
    ) {
        // The in-flight check comes first, so a call made during a query is dropped even when
        // resetCheck is true.
        if (_bQueryingForPrices) return

        if (resetCheck) {
            _refreshPricesRetry = 0
        }
        val billingClient = billingClient ?: return
        if (!billingClient.isReady) {
            logger.error("refreshPrices called before billing client initialized.")
            // Retries run on the main looper 5 seconds apart and pass resetCheck false so the
            // counter keeps rising. A first call with resetCheck true while not ready tries again
            // after 5, 10 and 15 seconds, then stops.
            if (_refreshPricesRetry < 3) {
                _refreshPricesRetry++
                Handler(
                    Looper.getMainLooper()
                ).postDelayed({ refreshPrices(skus, false) }, 5000)
            }
            return
        }

        // Set only once the client is ready, and cleared in the finally block whatever the
        // response.
        _bQueryingForPrices = true
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(skus).setType(BillingClient.SkuType.INAPP).build()

        billingClient.querySkuDetailsAsync(skuDetailsParams) { result: BillingResult, details: MutableList<SkuDetails>? ->
            try {
                if (result.responseCode != BillingResponseCode.OK) {
                    logger.info("Error querying for prices: ${result.debugMessage}")
                    return@querySkuDetailsAsync
                }

                logger.info("querying for prices.")

                // Maps each sku to its formatted price string, title, description and type. An
                // empty result sends no notification at all.
                val prodInfo = HashMap<String, Map<String, String>>()
                for (detail in details ?: mutableListOf()) {
                    val price = detail.price

                    val productMap = HashMap<String, String>()
                    productMap["price"] = price
                    productMap["sku"] = detail.sku
                    productMap["title"] = detail.title
                    productMap["description"] = detail.description
                    productMap["type"] = detail.type

                    prodInfo[detail.sku] = productMap
                }
                if (prodInfo.isNotEmpty()) {
                    notifyPricesReceived(prodInfo)
                }
            } finally {
                _bQueryingForPrices = false
            }
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // The product is looked up before the sku is cleared; the OK branch ignores it and works
        // from the skus inside the returned purchases.
        val prod = getProductFromSku(requestedPurchaseSku)
        requestedPurchaseSku = null

        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                processPurchase(billingResult, purchases)
            }
            BillingResponseCode.USER_CANCELED -> {
                notifyProductCanceled(
                    prod,
                    context.getString(R.string.user_purchase_canceled)
                )
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // A forced restore resyncs ownership with the store before the purchase attempt is
                // reported as canceled.
                restoreTransactions(true)
                notifyProductCanceled(
                    prod,
                    context.getString(R.string.purchase_already_owned)
                )
            }
            else -> {
                // Any other response code is reported as a cancel, with the library's debug
                // message as the reason.
                notifyProductCanceled(prod, billingResult.debugMessage)
            }
        }
    }

    /**
     * An unacknowledged purchase is acknowledged first, and the notification is sent from the
     * acknowledge callback without checking its result; an acknowledged one is reported at once.
     * bRestore chooses between a restore notification carrying the encoded receipt and a purchase
     * notification, both using prod.purchaseSku.
     */
    private fun acknowledgePurchase(
        purchase: Purchase,
        prod: Product,
        bRestore: Boolean
    ) {
        if (!purchase.isAcknowledged) {
            val builder = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            launch {
                withContext(Dispatchers.IO) {
                    billingClient?.acknowledgePurchase(builder.build()) {
                        if (bRestore) {
                            notifyProductRestored(
                                prod.purchaseSku,
                                getEncodedReceipt(purchase),
                                false
                            )
                        } else {
                            notifyProductPurchase(prod, prod.purchaseSku)
                        }
                    }
                }
            }
        } else {
            if (bRestore) {
                notifyProductRestored(
                    prod.purchaseSku,
                    getEncodedReceipt(
                        purchase
                    ),
                    false
                )
            } else {
                notifyProductPurchase(prod, prod.purchaseSku)
            }
        }
    }

    /**
     * Only purchases in the PURCHASED state are handled; pending ones wait for a later update or a
     * restore. The receipt is stored and the product marked as bought from the store before the
     * rental or acknowledge branch runs.
     */
    private fun processPurchase(billingResult: BillingResult, purchases: List<Purchase>?) {
        for (p in purchases ?: mutableListOf()) {
            if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                val receipt =
                    getEncodedReceipt(
                        p
                    )
                p.skus.getOrNull(0)?.let { sku ->
                    val prod = getProductFromSku(sku)

                    prod.receipt = receipt
                    prod.setBoughtFromAppStore(true)

                    if (prod.isRentable &&
                        sku.equals(prod.rentalSku, ignoreCase = true)
                    ) {
                        logger.info("Rental successful.")
                        consumeRental(prod, p)
                    } else {
                        logger.info("Purchase successful.")
                        acknowledgePurchase(p, prod, false)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Returns null when the purchase has no sku or JSON building fails. The sku fills both
         * Product and PurchaseName, ProductID takes the store's appID, and DevPayload falls back
         * to the purchase token when the payload is empty.
         */
        fun getEncodedReceipt(p: Purchase): String? {
            p.skus.getOrNull(0)?.let { sku ->
                val orderID = p.orderId
                val packageName = p.packageName
                val purchaseTime = p.purchaseTime
                val pState = p.purchaseState.toLong()
                val devPayload = p.developerPayload
                val purchaseToken = p.purchaseToken

                try {
                    val obj = JSONObject()
                    obj.put("Product", sku)
                    obj.put("Store", "GooglePlay")
                    obj.put("PurchaseTime", purchaseTime)
                    obj.put("PurchaseName", sku)
                    obj.put(
                        "ProductID",
                        BaseStore.getStore().appID
                    )
                    obj.put("DevPayload", devPayload.ifEmpty { purchaseToken })
                    obj.put("purchaseToken", purchaseToken)
                    obj.put("orderID", orderID)
                    obj.put("packageName", packageName)
                    obj.put("purchaseState", pState)

                    // Kotlin's toByteArray uses UTF-8, so the Base64 output encodes the UTF-8
                    // bytes of the JSON text.
                    val json = obj.toString().toByteArray()
                    return Base64.encode(json)

                } catch (ex: JSONException) {
                    BaseStore.getStore().logger.error("Error processing purchase " + ex.localizedMessage)
                }
            }
            return null
        }
    }
}
