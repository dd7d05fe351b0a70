// TLS trust for the wss:// sockets to TVs (webOS): the platform's default trust managers, so a
// TV certificate is accepted only when it chains to a trusted CA.
package tv.belsario.sdkutils

import java.security.KeyStore
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

object CertificateUtils {

    fun getDefaultTrustManagers(): Array<TrustManager> {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers
    }
}
