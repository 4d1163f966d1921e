/*
 * Validates a service, path, method and body, then builds one HTTP request and returns the
 * response as JSON. Checks run in order: path shape, body size, origin, canonical URL, then
 * allowed method and prefix. Only after all of them is the Authorization header built.
 */
package ai.mitarex.app.core

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends authenticated requests to the cloud storage or navigation service.
 *
 * Cloud requests carry a device-signed proof covering method, path, body hash
 * and timestamp; navigation requests pass through a caller-supplied bearer token.
 */
class AuthenticatedHttp(
  private val identity: SessionCrypto,
  private val cloudOrigin: String = "https://cloud.service.example",
  client: OkHttpClient = OkHttpClient()
) {
  /**
   * Redirects are not followed, so a 3xx response comes back as its status code and the request
   * never goes past the checked URL. The 15-second timeout covers the whole call.
   */
  private val http = client.newBuilder().followRedirects(false).followSslRedirects(false)
    .callTimeout(15, TimeUnit.SECONDS).build()
  suspend fun request(
    service: String,
    path: String,
    method: String,
    body: String?,
    navigationAuthorization: String? = null
  ): JSONObject = withContext(Dispatchers.IO) {
    require(path.startsWith("/") && !path.startsWith("//") &&
      path.none { it.isWhitespace() || it == '\\' || it == '#' }) { "Invalid service path" }
    // Counts UTF-8 bytes, not characters, against a 1 MiB limit.
    require((body?.toByteArray()?.size ?: 0) <= 1_048_576) { "Request body is too large" }
    val origin = when (service) {
      "cloud" -> cloudOrigin
      "navigation" -> "https://api.service.example"
      else -> throw IllegalStateException("Unsupported service")
    }
    // An empty cloudOrigin turns cloud requests into this error.
    require(origin.isNotEmpty()) { "Cloud is disabled. Use Bluetooth to access the device." }
    val url = (origin + path).toHttpUrl()
    // OkHttp normalises the URL while parsing, so any rewrite is rejected. For example,
    // "/v1/a/../b" parses to the path "/v1/b", which differs from the input.
    require(
      "${url.encodedPath}${url.encodedQuery?.let { "?$it" } ?: ""}" == path
    ) { "Noncanonical service path" }
    val allowed = if (service == "navigation") {
      method == "GET" && url.encodedPath.startsWith("/v1/nav/")
    } else listOf("GET", "POST", "PUT", "DELETE").contains(method) && url.encodedPath.startsWith("/v1/")
    require(allowed) { "Unsupported authenticated operation" }
    // The proof is signed without its signature field. The signature is then added and the whole
    // proof is base64-encoded into a "Data" header. A null body is hashed as an empty string.
    val auth = if (service == "cloud") {
      val bodyHash = SessionCrypto.b64(
        MessageDigest.getInstance("SHA-256").digest((body ?: "").toByteArray())
      )
      val proof = JSONObject()
        .put("v", 2)
        .put("scope", "mitarex-storage-request-pq-v1")
        .put("identity", identity.publicKey)
        .put("signingKey", identity.signingPublicKey)
        .put("method", method)
        .put("path", path)
        .put("bodyHash", bodyHash)
        .put("timestamp", System.currentTimeMillis() / 1000)
      val canonical = SessionCrypto.canonical(proof).toByteArray()
      proof.put("signature", SessionCrypto.b64(identity.sign(canonical)))
      "Data ${SessionCrypto.b64(SessionCrypto.canonical(proof).toByteArray())}"
    } else navigationAuthorization?.takeIf {
      it.length <= 16_384 && it.matches(Regex("Bearer [A-Za-z0-9_.-]+"))
    } ?: throw IllegalArgumentException("Navigation requires a device-signed request")
    val requestBody = if (method == "GET") null else
      (body ?: "").toRequestBody("application/json".toMediaType())
    val request = Request.Builder().url(url).header("Authorization", auth)
      .method(method, requestBody).build()
    http.newCall(request).execute().use { response ->
      val source = response.body ?: throw IllegalStateException("Empty HTTP response")
      // A content length of −1 (unknown) passes this check, so the loop below also enforces the 12
      // MiB (12,582,912-byte) limit while reading.
      if (source.contentLength() > 12_582_912) {
        throw IllegalArgumentException("Service response is too large")
      }
      val bytes = source.byteStream().use { input ->
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(16_384)
        while (true) {
          val read = input.read(chunk)
          if (read < 0) break
          if (output.size() + read > 12_582_912) {
            throw IllegalArgumentException("Service response is too large")
          }
          output.write(chunk, 0, read)
        }
        output.toByteArray()
      }
      val headers = JSONObject()
      listOf("content-type", "cache-control", "etag", "retry-after")
        .forEach { name -> response.header(name)?.let { headers.put(name, it) } }
      // Non-2xx statuses do not throw; the caller reads the status. Only the four listed headers
      // are kept, and only those that are present.
      JSONObject().put("status", response.code).put("headers", headers)
        .put("body", SessionCrypto.b64(bytes))
    }
  }
}
