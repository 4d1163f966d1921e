/*
 * Relays peer navigation requests. update takes up to four request ids, filters and throttles
 * them, and launches a coroutine for each accepted id that runs forward. forward claims the
 * request through call, checks the returned path and bearer header, fetches through fetch, gzips
 * the body and sends it back in base64 chunks with a SHA-256 digest. If anything fails after the
 * claim, the lease is released. update and the launched coroutines share attempts and running.
 */
package ai.mitarex.app.core

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class NavigationProxy(
    private val call: suspend (String, String, JSONObject) -> JSONObject,
    private val fetch: suspend (String, String) -> JSONObject,
) {
    /**
     * Maps "peer:id" to a millisecond deadline before which that id is not tried again.
     */
    private val attempts = mutableMapOf<String, Long>()
    private val running = mutableSetOf<String>()
    private fun now() = System.nanoTime() / 1_000_000

    fun update(peer: String, requests: JSONArray?, scope: CoroutineScope) {
        requests ?: return
        // Expired deadlines are pruned first, so the 128-entry cap counts only live ones.
        attempts.entries.removeAll { it.value < now() }
        val alive = MutableList(minOf(requests.length(), 4)) { requests.optString(it) }
        alive.forEach { id ->
            val key = "$peer:$id"
            // Skips malformed ids and ids that are backing off or in flight. Nothing new starts
            // once four are running or 128 are tracked.
            if (!id.matches(idPattern) || key in attempts || key in running ||
                running.size >= 4 || attempts.size >= 128) return@forEach
            running += key
            // A success keeps the id blocked for 100 seconds, while a failure below shortens the
            // block to 10 seconds.
            attempts[key] = now() + 100000L
            scope.launch {
                try {
                    forward(peer, id)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than recorded as a failure, and finally
                    // still clears running.
                    throw e
                } catch (_: Exception) {
                    attempts[key] = now() + 10000L
                } finally {
                    running -= key
                }
            }
        }
    }

    private suspend fun forward(peer: String, id: String) {
        val claim = call(peer, "claimNavigationRequest", JSONObject().put("requestId", id))
        // error throws IllegalStateException, which the handler in update treats as a failed
        // attempt.
        if (!claim.optBoolean("accepted")) error("Request already claimed")
        val lease = claim.getString("lease")
        check(lease.matches(idPattern))
        // Anything thrown while the lease is held triggers a release call and is then rethrown.
        // Release errors are swallowed so the original failure propagates.
        try {
            val path = claim.getString("path")
            require(validPath(path)) { "Unsupported navigation request" }
            val authorization = claim.getString("authorization")
            require(authorization.length <= 16384 && authorization.matches(Regex("Bearer [A-Za-z0-9_.-]+"))) {
                "Invalid navigation proof"
            }
            val response = fetch(path, authorization)
            val status = response.getInt("status")
            require(status in 200..599)

            // Compression runs on the Default dispatcher, and both the raw and the gzipped sizes
            // are capped at MAX_BYTES.
            val body = withContext(Dispatchers.Default) {
                val raw = SessionCrypto.unb64(response.getString("body"))
                require(raw.size <= MAX_BYTES) { "Navigation response is too large" }
                val compressed = ByteArrayOutputStream()
                GZIPOutputStream(compressed).use { it.write(raw) }
                val gzip = compressed.toByteArray()
                require(gzip.size <= MAX_BYTES)
                gzip
            }
            // Lowercase hex digest of the whole gzipped body, sent with every chunk.
            val digest = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
            val chunkSize = 3072  // raw bytes per chunk; 3072 raw bytes encode to 4096 base64 characters
            var offset = 0
            // Gzip output is never empty, so at least one chunk is sent. For example, 7000 bytes
            // go out at offsets 0, 3072 and 6144, with the last chunk holding 856 bytes.
            while (offset < body.size) {
                val next = minOf(offset + chunkSize, body.size)
                val write = call(
                    peer,
                    "writeNavigationResponse",
                    JSONObject()
                        .put("requestId", id)
                        .put("lease", lease)
                        .put("status", status)
                        .put("total", body.size)
                        .put("digest", digest)
                        .put("offset", offset)
                        .put("chunk", Base64.getEncoder().encodeToString(body.copyOfRange(offset, next))),
                )
                // The peer must acknowledge exactly next, and must report done only on the final
                // chunk. Any mismatch aborts the transfer and releases the lease.
                if (write.getInt("nextOffset") != next || write.getBoolean("done") != (next == body.size)) {
                    error("Invalid navigation transfer")
                }
                offset = next
            }
        } catch (error: Throwable) {
            try {
                call(peer, "releaseNavigationRequest", JSONObject().put("requestId", id).put("lease", lease))
            } catch (_: Throwable) {
            }
            throw error
        }
    }

    companion object {
        const val MAX_BYTES = 8 * 1024 * 1024
        private val idPattern = Regex("[a-f0-9]{32}")
        private val pathPattern = Regex(
            "/v1/nav/(?:" +
                "search/searchbox/v1/(?:suggest|retrieve/[a-zA-Z0-9._%=-]{1,512})" +
                "|directions/v5/mapbox/driving-traffic/[-0-9.,;]+" +
                ")\\?[^\\s#\\\\]*",
        )

        /**
         * The whole path must match and be at most 4096 characters. The query after '?' may not
         * contain whitespace, '#' or a backslash.
         */
        fun validPath(path: String) = path.length <= 4096 && pathPattern.matches(path)
    }
}
