/*
 * Runs navigation requests against a peer through DeviceSession: place search, resolving a
 * suggestion to coordinates, downloading a route, and setting or clearing the destination. The
 * same search session string is passed to both search and retrieve. A route is pulled as base64
 * chunks by offset until the peer reports done. The bytes are then checked against the revision's
 * SHA-256 and gunzipped into JSON under a size cap. Bad replies end in exceptions from check,
 * checkNotNull or error.
 */
package ai.mitarex.app.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONObject

class NavigationClient(private val session: DeviceSession) {
    suspend fun search(peer: String, query: String, searchSession: String, position: NavPoint?): List<JSONObject> {
        val params = JSONObject().put("query", query).put("session", searchSession).put("language", Locale.getDefault().language)
        // Coordinates are sent only when a position is known, so the peer gets query, session and
        // language alone otherwise.
        if (position != null) params.put("latitude", position.latitude).put("longitude", position.longitude)
        val response = session.call(peer, "searchNavigation", params, 45_000) as JSONObject
        val suggestions = response.getJSONArray("suggestions")
        return (0 until suggestions.length()).map { suggestions.getJSONObject(it) }
    }

    suspend fun retrieve(peer: String, suggestion: JSONObject, searchSession: String): JSONObject {
        // The result copies name and address from the suggestion, the keys navigate later
        // requires. The address falls back to place_formatted when full_address is absent.
        val params = JSONObject().put("mapboxId", suggestion.getString("mapbox_id")).put("session", searchSession)
        val response = session.call(peer, "retrieveNavigationLocation", params, 45_000) as JSONObject
        val point = checkNotNull(NavPoint.parse(response)) { "Invalid destination" }
        return JSONObject().put("latitude", point.latitude).put("longitude", point.longitude)
            .put("name", suggestion.optString("name"))
            .put("address", suggestion.optString("full_address", suggestion.optString("place_formatted")))
    }

    // Fetches the gzipped route in chunks, verifies its SHA-256 against the revision and unpacks it.
    suspend fun route(peer: String, revision: String): JSONObject {
        // Only 64 lowercase hex characters pass, the same form the hex digest below yields, so the
        // final comparison can match.
        require(Regex("[a-f0-9]{64}").matches(revision))
        val encoded = ByteArrayOutputStream(); var offset = 0; var total = -1
        do {
            val params = JSONObject().put("revision", revision).put("offset", offset)
            val response = session.call(peer, "getNavigationRoute", params, 15_000) as JSONObject
            val bytes = Base64.getDecoder().decode(response.getString("chunk"))
            // The first response fixes total, and every later response must repeat it.
            if (total < 0) total = response.getInt("total")
            // Each chunk must start at the requested offset, hold 1 to 3072 bytes and report
            // nextOffset as offset plus its size. For total 5000, chunks of 3072 then 1928 arrive,
            // and the second ends at nextOffset 5000.
            check(total in 1..8_388_608 && response.getInt("total") == total && bytes.size in 1..3072 &&
                response.getString("revision") == revision && response.getInt("offset") == offset &&
                response.getInt("nextOffset") == offset + bytes.size && offset + bytes.size <= total) { "Invalid route transfer" }
            encoded.write(bytes); offset += bytes.size
            // Done must hold exactly when the collected size equals total, so the loop cannot stop
            // short or read past the end.
            check(response.getBoolean("done") == (encoded.size() == total))
        } while (!response.getBoolean("done"))
        val compressed = encoded.toByteArray()
        val actual = MessageDigest.getInstance("SHA-256").digest(compressed).joinToString("") { "%02x".format(it) }
        check(actual == revision) { "Route integrity check failed" }
        val json = ByteArrayOutputStream()
        GZIPInputStream(ByteArrayInputStream(compressed)).use { input ->
            val buffer = ByteArray(8192)
            // The cap counts decompressed bytes, so a small gzip cannot expand beyond 8,388,608
            // bytes.
            while (true) { val n = input.read(buffer); if (n < 0) break; check(json.size() + n <= 8_388_608) { "Route is too large" }; json.write(buffer, 0, n) }
        }
        return JSONObject(json.toString("UTF-8"))
    }

    suspend fun navigate(peer: String, destination: JSONObject) {
        val point = checkNotNull(NavPoint.parse(destination)) { "Invalid destination" }
        val name = destination.getString("name").trim(); val address = destination.getString("address").trim()
        // Lengths are tested after trimming, so a blank name fails.
        check(name.length in 1..256 && address.length <= 1024) { "Invalid destination description" }
        val params = point.json().put("name", name).put("address", address)
        val response = session.call(peer, "setNavDestination", params, 10_000) as JSONObject
        // Any reply without success 1, including a missing key, raises the peer's error text or a
        // default message.
        if (response.optInt("success") != 1) error(response.optString("error", "The device did not accept the destination"))
    }

    suspend fun stop(peer: String) {
        val response = session.call(peer, "clearNavDestination", null, 10_000) as JSONObject
        if (response.optInt("success") != 1) error(response.optString("error", "The device did not stop navigation"))
    }
}
