/*
 * Gives OkHttp two connection specs: a TLS 1.2 spec allowing every enabled cipher suite, and
 * cleartext.
 */
package com.zalroria.newnote

import okhttp3.ConnectionSpec
import okhttp3.TlsVersion

object LegacyTls {
    fun connectionSpecs(): List<ConnectionSpec> {
        val modern = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2)
            .allEnabledCipherSuites()
            .build()
        return listOf(modern, ConnectionSpec.CLEARTEXT)
    }
}
