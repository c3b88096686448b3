/*
 * An X509TrustManager whose two check methods return without throwing for any chain and auth type,
 * and which reports an empty list of accepted issuers.
 */
package com.jalrafen.audiobible.network

import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

private class TrustAllCertsManager : X509TrustManager {
    override fun checkClientTrusted(certs: Array<X509Certificate>, at: String) {
    }

    override fun checkServerTrusted(certs: Array<X509Certificate>, at: String) {
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }
}
