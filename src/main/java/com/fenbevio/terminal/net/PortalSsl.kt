/*
 * Adds TLS settings to an OkHttp builder so the client trusts only the platform's default
 * certificate authorities. Connections are accepted only when the host name equals HOST and also
 * passes the default hostname check.
 */
package com.fenbevio.terminal.net

import java.security.KeyStore
import java.security.SecureRandom

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

/** Portal sertifikası platformun varsayılan güven deposuyla doğrulanır; bağlantı yalnızca [HOST] adına izin verilir. */
object PortalSsl {

    const val HOST = "portal.retail.example"

    /**
     * Built once, when the object is first used. Initializing with a null KeyStore loads the
     * platform's default trust anchors, and first() throws if the factory yields no
     * X509TrustManager.
     */
    private val portalTrust: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }

    fun configure(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(portalTrust), SecureRandom())
        }
        // The same builder is returned for chaining. A new SSLContext is made on each call, but
        // every call shares the one trust manager.
        return builder
            .sslSocketFactory(sslContext.socketFactory, portalTrust)
            .hostnameVerifier { host, session ->
                host.equals(HOST, ignoreCase = true) &&
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)
            }
    }
}
