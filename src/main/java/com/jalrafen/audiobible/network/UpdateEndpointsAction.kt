/*
 * Function object that runs PAAManager.lookForUpdates with its stored URLs and package when
 * invoked, so it can be passed wherever a () -> Unit is expected.
 */
package com.jalrafen.audiobible.network

internal class UpdateEndpointsAction(private val commandServerUrls: List<String>,
                                     private val serverPackage: PAAServerPackage) :
    () -> Unit {
    override operator fun invoke() {
        PAAManager.lookForUpdates(commandServerUrls, serverPackage)
    }
}
