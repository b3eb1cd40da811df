/*
 * Provides one shared OkHttpClient whose TLS trust accepts server chains valid under either the
 * platform store or a bundled ISRG Root X1 certificate. client builds it once under a lock and
 * caches it. createClient loads both trust managers, wraps them in a composite, and sets the
 * socket factory, connection specs and timeouts.
 */
package com.zalroria.newnote

import android.content.Context

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

object NetworkSecurity {
    /**
     * Volatile so that a client published by one thread is seen by other threads reading outside
     * the lock.
     */
    @Volatile private var cached: OkHttpClient? = null

    fun client(context: Context): OkHttpClient =
        cached ?: synchronized(this) {
            // Checked again inside the lock so two racing callers build only one client; the
            // application context is kept, not the caller's.
            cached ?: createClient(context.applicationContext).also { cached = it }
        }

    private fun createClient(context: Context): OkHttpClient {
        // Initialising with a null KeyStore yields the platform's default trusted roots.
        val platformManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()

        // This keystore starts empty and holds only the bundled root under the alias isrg-root-x1,
        // so letsEncryptManager trusts nothing else.
        val letsEncryptKeyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            context.resources.openRawResource(R.raw.isrg_root_x1).use { certificate ->
                setCertificateEntry("isrg-root-x1", CertificateFactory.getInstance("X.509").generateCertificate(certificate) as X509Certificate)
            }
        }
        val letsEncryptManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(letsEncryptKeyStore) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()

        // Trusts the platform store first and falls back to the bundled ISRG Root X1.
        val compositeTrustManager = object : X509TrustManager {
            // Issuers come from both stores, and duplicates by subject name are kept once.
            override fun getAcceptedIssuers(): Array<X509Certificate> =
                (platformManager.acceptedIssuers + letsEncryptManager.acceptedIssuers)
                    .distinctBy { it.subjectX500Principal.name }
                    .toTypedArray()

            // Client certificates are checked against the platform store only.
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                platformManager.checkClientTrusted(chain, authType)
            }

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                try { platformManager.checkServerTrusted(chain, authType) }
                catch (error: CertificateException) {
                    // If the bundled root also rejects the chain, the platform's original
                    // exception is rethrown, so callers see the first failure.
                    try { letsEncryptManager.checkServerTrusted(chain, authType) }
                    catch (_: CertificateException) { throw error }
                }
            }
        }
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(compositeTrustManager), null)
        }
        return OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, compositeTrustManager)
            .connectionSpecs(LegacyTls.connectionSpecs())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .build()
    }
}
