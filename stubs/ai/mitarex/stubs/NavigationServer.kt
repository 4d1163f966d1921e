// Stand-in for the navigation service at the fixed origin https://api.service.example that
// core/AuthenticatedHttp.kt calls with the device's bearer token: TLS on 127.0.0.1:443
// (okhttp's MockWebServer) with the key that each build makes (build/android-resources.sh:
// target/navigation-key.p12). The JVM maps the name to 127.0.0.1 with -Djdk.net.hosts.file=build/hosts
// and trusts the certificate through -Djavax.net.ssl.trustStore=target/navigation-trust.p12, which
// must exist before the first TLS client is made (password "navigation").
// A /v1/nav/ GET with a bearer token gets a small JSON body computed from the request; without a
// token, 401.
package ai.mitarex.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class NavigationServer {
  private val server = MockWebServer()
  /** Paths asked for, in order. */
  val requests = java.util.Collections.synchronizedList(mutableListOf<String>())

  fun start(): NavigationServer {
    server.useHttps(handshake.sslSocketFactory(), false)
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (request.method != "GET" || !url.encodedPath.startsWith("/v1/nav/")) return MockResponse().setResponseCode(404)
        if (request.getHeader("Authorization")?.matches(Regex("Bearer [A-Za-z0-9_.-]+")) != true) return MockResponse().setResponseCode(401)
        requests += request.path.orEmpty()
        val query = JSONObject().also { json -> url.queryParameterNames.forEach { json.put(it, url.queryParameter(it)) } }
        return MockResponse().setHeader("content-type", "application/json")
          .setBody(JSONObject().put("path", url.encodedPath).put("query", query).toString())
      }
    }
    server.start(InetAddress.getByName("127.0.0.1"), 443)
    return this
  }

  fun stop() = server.shutdown()

  companion object {
    private val handshake: HandshakeCertificates by lazy {
      val trust = System.getProperty("javax.net.ssl.trustStore") ?: error("Start the JVM with -Djavax.net.ssl.trustStore")
      val password = "navigation".toCharArray()
      val store = KeyStore.getInstance("PKCS12").apply { File(trust).resolveSibling("navigation-key.p12").inputStream().use { load(it, password) } }
      val certificate = store.getCertificate("navigation") as X509Certificate
      val key = store.getKey("navigation", password) as PrivateKey
      HandshakeCertificates.Builder().heldCertificate(HeldCertificate(KeyPair(certificate.publicKey, key), certificate)).build()
    }
  }
}
