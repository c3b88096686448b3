/*
 * Function object that, when invoked, passes its package to PAAManager.reportToServer.
 */
package com.jalrafen.audiobible.network

internal class ReportErrorAction(private val serverPackage: PAAServerPackage) :
    () -> Unit {
    override operator fun invoke() {
        PAAManager.reportToServer(serverPackage)
    }
}
