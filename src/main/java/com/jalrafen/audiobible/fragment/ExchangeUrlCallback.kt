/*
 * After a menu action's URL is exchanged, builds a new action from the original and applies the
 * returned URL. It then performs that action with the authentication state given at construction,
 * and errors are ignored.
 */
package com.jalrafen.audiobible.fragment

import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.manager.ManagerHelper

internal class ExchangeUrlCallback(private val menuAction: DynamicMenuAction, private val fragment: DynamicMenuFragment, private val authState: DynamicMenuFragment.AuthenticationState) : ManagerHelper.CallbackUIWithResult<String> {
    override fun onSuccess(url: String?) {
        val action = DynamicMenuAction(menuAction)
        action.handelUrlEchanged(url)
        fragment.performAction(action, authState)
    }

    override fun onError(nErrorCode: Int, error: String) {
    }
}
