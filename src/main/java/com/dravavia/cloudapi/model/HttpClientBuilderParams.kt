/*
 * Holds an optional trust manager, SSL socket factory and hostname verifier for TLS.
 */
package com.dravavia.cloudapi.model

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS settings for the HTTP client.
 */
class HttpClientBuilderParams {
    /**
     * Each starts null, meaning not set, until its own setter gives it a value.
     */
    private var x509TrustManager: X509TrustManager? = null
    private var sslSocketFactory: SSLSocketFactory? = null
    private var hostnameVerifier: HostnameVerifier? = null

    fun setX509TrustManager(trustManager: X509TrustManager) {
        x509TrustManager = trustManager
    }

    fun setSslSocketFactory(factory: SSLSocketFactory) {
        sslSocketFactory = factory
    }

    fun setHostnameVerifier(verifier: HostnameVerifier) {
        hostnameVerifier = verifier
    }
}
