/*
 * Lets a tab report whether it handled a back press itself.
 */
package com.jalrafen.audiobible.fragment

interface TabFragment {
    fun onBackPressed(): Boolean
}
