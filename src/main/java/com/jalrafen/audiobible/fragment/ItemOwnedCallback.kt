/*
 * Finishes an ownership check for a menu action. It dismisses the progress dialog, then runs the
 * action as Authenticated when a registered item comes back and as Failed otherwise.
 */
package com.jalrafen.audiobible.fragment

import android.app.ProgressDialog

import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.login.RegisteredItem
import com.jalrafen.audiobible.manager.ManagerHelper

internal class ItemOwnedCallback(private val progressDialog: ProgressDialog,
                                    private val fragment: DynamicMenuFragment,
                                    private val action: DynamicMenuAction) : ManagerHelper.CallbackWithResult<RegisteredItem> {
    override fun onSuccess(item: RegisteredItem?) {
        progressDialog.dismiss()
        if (item != null) {
            // perform the action
            fragment.performAction(action, DynamicMenuFragment.AuthenticationState.Authenticated)
        } else {
            fragment.performAction(action, DynamicMenuFragment.AuthenticationState.Failed)
        }
    }

    /**
     * An error is handled the same as finding no item, so the action still runs in the Failed
     * state.
     */
    override fun onError(nErrorCode: Int, error: String) {
        progressDialog.dismiss()
        fragment.performAction(action, DynamicMenuFragment.AuthenticationState.Failed)
    }
}
