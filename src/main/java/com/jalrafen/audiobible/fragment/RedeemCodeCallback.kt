/*
 * Completes a code redemption. On success it dismisses the progress dialog and has the billing
 * manager restore purchases; on error it shows the error text in an alert.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.app.ProgressDialog

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.manager.ManagerHelper

import org.json.JSONArray

internal class RedeemCodeCallback(private val progressDialog: ProgressDialog,
                                 private val fragment: DynamicMenuFragment) : ManagerHelper.CallbackUIWithResult<JSONArray> {
    override fun onSuccess(result: JSONArray?) {
        progressDialog.dismiss()
        BillingManager.manager().restorePurchases(true)
    }

    override fun onError(nErrorCode: Int, error: String) {
        progressDialog.dismiss()
        // requireActivity throws if the fragment is no longer attached to an activity.
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setTitle("Error processing code")
            .setMessage(error)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
