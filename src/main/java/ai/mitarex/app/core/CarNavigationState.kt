/*
 * Turns one JSON event into a navigation snapshot, using how old the event is to gate most fields.
 * `from` reads `payload.services` and `payload.params`, and a stale event yields null positions,
 * null destination, no instruction and `started` false.
 */
package ai.mitarex.app.core

import org.json.JSONObject

data class CarNavigationState(
    val fresh: Boolean,
    val started: Boolean,
    val metric: Boolean,
    val position: NavPoint?,
    val lastKnownPosition: NavPoint?,
    val destination: NavPoint?,
    val instruction: JSONObject?,
) {
    companion object {
        fun from(event: JSONObject?, now: Long = System.currentTimeMillis()): CarNavigationState {
            val receivedAt = event?.optLong("receivedAt", 0L) ?: 0L
            // The event is fresh only if its age is 0 to 4999 ms: `now` 10000 and `receivedAt`
            // 6000 gives 4000, which is fresh, while a future `receivedAt` gives a negative age,
            // which is not.
            val fresh = receivedAt > 0 && now - receivedAt in 0L until 5_000L
            val payload = event?.optJSONObject("payload")
            val services = payload?.optJSONObject("services")
            val params = payload?.optJSONObject("params")
            val started = fresh && services?.optJSONObject("deviceState")?.optBoolean("started") == true
            val destination = if (fresh) NavPoint.parse(params?.optJSONObject("NavDestination")) else null
            // A GPS source counts only if the event is fresh, it has a fix, its timestamp is
            // within 10 s of `now` either way, and `NavPoint.parse` accepts it.
            val gpsCandidates = listOf("gpsLocation", "gpsLocationExternal")
                .mapNotNull { services?.optJSONObject(it) }
                .filter { location ->
                    fresh &&
                        location.optBoolean("hasFix") &&
                        kotlin.math.abs(now - location.optLong("unixTimestampMillis")) < 10_000 &&
                        NavPoint.parse(location) != null
                }
            // Use the most recent valid fix; on equal timestamps the first source wins.
            val location = gpsCandidates.maxByOrNull { it.optLong("unixTimestampMillis") }
            val instruction = services?.optJSONObject("navInstruction")
                ?.takeIf {
                    // A missing numeric key reads as NaN, which fails `isFinite`, so the
                    // instruction is dropped.
                    started &&
                        destination != null &&
                        it.has("maneuverPrimaryText") &&
                        listOf("maneuverDistance", "distanceRemaining", "timeRemaining").all { key ->
                            kotlin.math.abs(it.optDouble(key)).isFinite() && it.optDouble(key) >= 0
                        }
                }
            // This field is not gated on freshness: a missing `IsMetric`, `true` or anything
            // printing as "1" means metric.
            val metric = params?.opt("IsMetric").let {
                it == null || it == true || it.toString() == "1"
            }
            return CarNavigationState(
                fresh = fresh,
                started = started,
                metric = metric,
                position = NavPoint.parse(location),
                lastKnownPosition = if (fresh) NavPoint.parse(payload?.optJSONObject("navigation")?.optJSONObject("origin")) else null,
                destination = destination,
                instruction = instruction,
            )
        }
    }
}
