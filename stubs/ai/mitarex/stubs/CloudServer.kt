// Stand-in for the cloud storage service that core/AuthenticatedHttp.kt reaches through
// initialize's serverUrls.cloud: HTTP on 127.0.0.1 (okhttp's MockWebServer). It checks the
// "Authorization: Data …" proof (signature by signingKey, whose identity is identity; method, path
// and body hash of this request; a timestamp within five minutes) and answers 401 when any fails.
// With a good proof it keeps what is PUT or POSTed under its /v1/ path for that identity, gives it
// back on GET and removes it on DELETE (404 when absent).
package ai.mitarex.stubs

import ai.mitarex.app.core.SessionCrypto
import java.net.InetAddress
import java.security.MessageDigest
import kotlin.math.abs
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class CloudServer {
  private val server = MockWebServer()
  private val stored = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
  val url: String get() = "http://127.0.0.1:${server.port}"
  val requestCount: Int get() = server.requestCount

  fun start(): CloudServer {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = answer(request)
    }
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    return this
  }

  fun stop() = server.shutdown()

  private fun proofOwner(request: RecordedRequest, body: ByteArray): String? = runCatching {
    val header = request.getHeader("Authorization") ?: return null
    if (!header.startsWith("Data ")) return null
    val proof = JSONObject(String(SessionCrypto.unb64(header.removePrefix("Data ")), Charsets.UTF_8))
    val signature = SessionCrypto.unb64(proof.getString("signature"))
    val unsigned = JSONObject(proof.toString()).apply { remove("signature") }
    val valid = proof.getInt("v") == 2 && proof.getString("scope") == "mitarex-storage-request-pq-v1" &&
      proof.getString("method") == request.method && proof.getString("path") == request.path &&
      proof.getString("bodyHash") == SessionCrypto.b64(MessageDigest.getInstance("SHA-256").digest(body)) &&
      abs(System.currentTimeMillis() / 1000 - proof.getLong("timestamp")) <= 300 &&
      SessionCrypto.verify(proof.getString("identity"), proof.getString("signingKey"), SessionCrypto.canonical(unsigned).toByteArray(), signature)
    proof.getString("identity").takeIf { valid }
  }.getOrNull()

  private fun answer(request: RecordedRequest): MockResponse {
    val body = request.body.readByteArray()
    val identity = proofOwner(request, body) ?: return MockResponse().setResponseCode(401)
    val path = request.requestUrl?.encodedPath.orEmpty()
    if (!path.startsWith("/v1/")) return MockResponse().setResponseCode(404)
    val key = "$identity$path"
    return when (request.method) {
      "PUT", "POST" -> { stored[key] = body; MockResponse().setResponseCode(200).setHeader("content-type", "application/json").setBody("{}") }
      "GET" -> stored[key]?.let { MockResponse().setResponseCode(200).setHeader("content-type", "application/octet-stream").setBody(Buffer().write(it)) }
        ?: MockResponse().setResponseCode(404)
      "DELETE" -> if (stored.remove(key) != null) MockResponse().setResponseCode(204) else MockResponse().setResponseCode(404)
      else -> MockResponse().setResponseCode(405)
    }
  }
}
