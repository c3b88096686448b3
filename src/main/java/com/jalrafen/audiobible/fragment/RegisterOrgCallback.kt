/*
 * Dismisses the given progress dialog when the call finishes, on both success and error, whatever
 * the result.
 */
package com.jalrafen.audiobible.fragment

import android.app.ProgressDialog

import com.jalrafen.audiobible.manager.ManagerHelper

internal class RegisterOrgCallback(private val progressDialog: ProgressDialog) : ManagerHelper.CallbackWithResult<Boolean> {
    override fun onSuccess(result: Boolean?) {
        progressDialog.dismiss()
    }

    override fun onError(nErrorCode: Int, error: String) {
        progressDialog.dismiss()
    }
}
