package com.jalrafen.billing

import android.content.Context

/**
 * NullStore
 *
 * Store that does nothing; initialization and restore are reported
 * as finished right away.
 */
class NullStore : BaseStore() {
    /**
     * Reports initialization at once, so listeners waiting on it are not left waiting.
     */
    override fun initialize() {
        notifyStoreInitialized()
    }

    override fun stop() {
        // do nothing
    }

    override fun getStoreName(): String {
        return "TheNullStore"
    }

    override fun refreshPrices(skus: List<String>, resetCheck: Boolean) {

    }

    /**
     * Restore finishes immediately whatever bForceRestore is; no transactions are ever restored.
     */
    override fun restoreTransactions(bForceRestore: Boolean) {
        notifyRestoreFinished()
    }

    override fun requestPurchase(product: Product, sku: String, context: Context) {

    }
}
