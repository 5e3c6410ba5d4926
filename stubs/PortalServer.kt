// Stands in for the portal's release server (https://portal.example): an HTTPS server on
// 127.0.0.1:443 that the test JVM reaches through stubs/hosts and trusts through stubs/portal.p12.
// The check answers the release codes it was started with as JSON; every other path answers 200.
package app.syvolor.mobile

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class PortalServer(minimum: Int?, recommended: Int?) : AutoCloseable {
    /** The path and query of each request, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            val body = if (exchange.requestURI.path == "/api/ClientReleases/android/check") {
                JSONObject().putOpt("minimumSupportedVersionCode", minimum)
                    .putOpt("recommendedVersionCode", recommended).toString()
            } else {
                ""
            }.toByteArray()
            exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    override fun close() = server.stop(0)

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        // SunJSSE's SSLContext fails to initialise once Robolectric has installed Conscrypt.
        return SSLContext.getInstance("TLS", "Conscrypt").apply { init(managers, null, null) }
    }
}
