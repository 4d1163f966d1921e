/*
 * Rebuilds each peer's live state from a stream of full snapshots and delta patches, and drops
 * stale or out-of-order updates. receive first checks the stream id and sequence for each
 * peer-and-kind key. It then merges the changes onto either an empty object or the stored base,
 * and finally checks the peer's bootId and sampledAt. Both maps persist across calls and hold the
 * state that later deltas and samples are judged against.
 */
package ai.mitarex.app.core

import kotlin.math.abs
import org.json.JSONObject

class LiveStateDecoder {
    private data class Base(val stream: String, val sequence: Long, val state: JSONObject)
    /**
     * Keyed by "peer:kind". Holds the last accepted stream, sequence and merged state, which the
     * next delta's base must match.
     */
    private val bases = mutableMapOf<String, Base>()
    /**
     * Per peer: the current boot, its newest sampledAt, and the boots it has replaced.
     */
    private data class Latest(val boot: String, val time: Double, val retired: MutableSet<String>)
    private val latest = mutableMapOf<String, Latest>()

    // Applies a patch recursively: JSON null removes a key, nested objects are merged.
    private fun merge(old: JSONObject, patch: JSONObject): JSONObject {
        /**
         * Works on a copy parsed from text, so the stored base state is never changed in place.
         */
        val out = JSONObject(old.toString())
        val keys = patch.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            when (val value = patch.get(key)) {
                JSONObject.NULL -> out.remove(key)
                is JSONObject -> out.put(key, merge(old.optJSONObject(key) ?: JSONObject(), value))
                else -> out.put(key, value)
            }
        }
        return out
    }

    // Returns the merged state, or null for stale, out-of-order or invalid updates.
    fun receive(peer: String, kind: String, value: JSONObject?): JSONObject? {
        value ?: return null
        val streamId = value.optString("stream")
        val sequence = value.optLong("sequence", -1L)
        val changes = value.optJSONObject("changes") ?: return null
        if (streamId.isEmpty() || sequence < 1L) return null
        val key = "$peer:$kind"
        // Within one stream the sequence must strictly rise: after 5, a sequence of 5 or 4 is
        // dropped. A new stream id skips this check.
        bases[key]?.let { if (it.stream == streamId && sequence <= it.sequence) return null }
        val full = value.optBoolean("full")
        val starting = bases[key]
        // A delta must name the stored sequence as its base: stored 5 accepts base 5, sequence 6
        // but rejects base 4.
        if (!full && (starting == null || starting.stream != streamId || starting.sequence != value.optLong("base", -1L))) return null
        val state = merge(if (full) JSONObject() else starting!!.state, changes)
        val boot = state.optString("bootId")
        val sampled = state.optDouble("sampledAt")
        if (boot.isEmpty() || !abs(sampled).isFinite()) return null
        // The base is saved before the boot checks, so the delta chain continues even when this
        // sample is then rejected.
        bases[key] = Base(streamId, sequence, state)
        val previous = latest[peer]
        if (previous?.retired?.contains(boot) == true || (previous != null && boot == previous.boot && sampled <= previous.time)) return null
        val retired = previous?.retired ?: mutableSetOf()
        // Once a peer switches boot, the old boot joins the shared retired set, and all its later
        // samples are rejected.
        if (previous != null && previous.boot != boot) retired.add(previous.boot)
        latest[peer] = Latest(boot, sampled, retired)
        return JSONObject(state.toString())
    }
}
