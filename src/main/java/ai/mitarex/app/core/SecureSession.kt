/*
 * Runs encrypted sessions with peers over one transport. A signed hello/welcome handshake with KEM
 * keys gives each direction its own key, and text messages then carry counters. begin stores a
 * pending hello by peer. On the responder side, receive answers a hello with a signed welcome and
 * keeps the derived channel as a candidate keyed by sid; the candidate becomes active when the
 * first data message under it decrypts. On the initiator side, a welcome matching the pending
 * hello activates the channel at once. Public methods are synchronized over the three shared maps,
 * and prune drops pending and candidate entries older than 15 seconds.
 */
package ai.mitarex.app.core

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * now defaults to monotonic milliseconds, and every age and expiry check compares against it, so a
 * supplied clock replaces all timing.
 */
class SecureSession(private val identity: SessionCrypto, private val transport: String, private val now: () -> Long = { System.nanoTime() / 1_000_000 }) {
    // created is refreshed on use and drives eviction and candidate expiry, while started stays
    // fixed for the one-day limit; tx and rx hold the last counters sent and accepted.
    private data class Channel(
        val sid: String,
        val peer: String,
        val send: ByteArray,
        val receive: ByteArray,
        var tx: Long = 0,
        var rx: Long = 0,
        var created: Long,
        val started: Long = created,
        var bytesUsed: Long = 0,
        var status: StatusStream? = null,
    )

    // The signed hello is kept so a welcome's hello digest can be checked, and the ephemeral key
    // is kept to decapsulate the welcome's kem.
    private data class Pending(
        val hello: JSONObject,
        val key: PqCrypto.KemKey,
        val created: Long,
    )

    // reply is a message to send back to the peer, and text is decrypted plaintext.
    data class Result(
        val peer: String,
        val reply: JSONObject? = null,
        val text: String? = null,
        val ready: Boolean = false,
    )

    private val pending = mutableMapOf<String, Pending>()
    private val active = mutableMapOf<String, Channel>()
    private val candidates = mutableMapOf<String, Channel>()

    @Synchronized fun clear() {
        pending.clear()
        active.clear()
        candidates.clear()
    }

    @Synchronized fun forget(peer: String) {
        active.remove(peer)
        pending.remove(peer)
        // candidates are keyed by sid rather than peer, so they are found by scanning.
        candidates.entries.removeIf { it.value.peer == peer }
    }

    // An expired channel reports false here but stays in active.
    @Synchronized fun ready(peer: String): Boolean {
        val channel = active[peer] ?: return false
        return usable(channel)
    }

    // A key is retired after a day, after too many messages or after too many bytes.
    private fun usable(channel: Channel, extra: Int = 0): Boolean =
        now() - channel.started < 24 * 60 * 60 * 1_000 &&
            maxOf(channel.tx, channel.rx) < 1_048_575 &&
            channel.bytesUsed + extra <= 1_073_741_824L

    // Candidates age from derivation time, so one derived at 1000 ms is dropped by the first prune
    // after 16000 ms.
    private fun prune() {
        pending.entries.removeIf { now() - it.value.created > 15_000 }
        candidates.entries.removeIf { now() - it.value.created > 15_000 }
    }

    // When full, the least recently used channel makes room for a new peer.
    private fun activate(channel: Channel) {
        // Refreshing an existing peer never evicts anyone; otherwise, with 128 entries, the one
        // with the smallest created goes.
        if (channel.peer !in active && active.size >= 128) active.entries.minBy { it.value.created }.key.let(active::remove)
        channel.created = now()
        active[channel.peer] = channel
    }

    // The string round trip copies the object, so removing sig leaves the caller's message intact.
    private fun unsigned(value: JSONObject) = JSONObject(value.toString()).apply { remove("sig") }

    private fun bytes(value: Any) = SessionCrypto.canonical(value).toByteArray()

    private fun digest(value: Any) = MessageDigest.getInstance("SHA-384").digest(bytes(value))

    // sign adds sig to value itself and returns it; the verifier rebuilds the same bytes by
    // stripping sig.
    private fun sign(value: JSONObject) = value.put(
        "sig",
        SessionCrypto.b64(identity.sign("mitarex-session-xwing-v1\n".toByteArray() + bytes(value))),
    )

    private fun hello(kind: String, peer: String, kem: ByteArray) = JSONObject()
        .put("v", 7)
        .put("type", kind)
        .put("from", identity.publicKey)
        .put("to", peer)
        .put("transport", transport)
        .put("nonce", SessionCrypto.b64(SessionCrypto.random(32)))
        .put("kem", SessionCrypto.b64(kem))
        .put("key", identity.signingPublicKey)

    @Synchronized fun begin(peer: String): JSONObject {
        SessionCrypto.unbase58(peer)
        prune()
        // The cap of 32 is counted after pruning, and a second begin for the same peer replaces
        // the earlier entry.
        if (pending.size >= 32) error("Too many pending sessions")
        val key = PqCrypto.ephemeral()
        val value = sign(hello("hello", peer, key.publicKey))
        pending[peer] = Pending(value, key, now())
        return value
    }

    // Both directions' keys are bound to the digest of the hello/welcome transcript.
    private fun derive(hello: JSONObject, welcome: JSONObject, shared: ByteArray, initiator: Boolean): Channel {
        // Both sides hash the same two unsigned messages, so they get the same sid, and each
        // side's receive key is the other's send key.
        val transcript = digest(JSONArray().put(unsigned(hello)).put(unsigned(welcome)))
        val first = PqCrypto.hkdf(shared, transcript, "mitarex-session-xwing-v1:initiator".toByteArray())
        val second = PqCrypto.hkdf(shared, transcript, "mitarex-session-xwing-v1:responder".toByteArray())
        return Channel(
            SessionCrypto.b64(transcript),
            if (initiator) welcome.getString("from") else hello.getString("from"),
            if (initiator) first else second,
            if (initiator) second else first,
            created = now(),
        )
    }

    @Synchronized fun encrypt(peer: String, text: String): JSONObject {
        val channel = active[peer] ?: error("Session is not ready")
        // The limit check includes this message's bytes before they are counted. Because the
        // counter is pre-incremented, the first message carries n = 1.
        val size = text.toByteArray().size
        if (!usable(channel, size)) error("Session key usage limit reached")
        channel.bytesUsed += size
        channel.created = now()
        val metadata = JSONObject()
            .put("v", 7)
            .put("type", "data")
            .put("from", identity.publicKey)
            .put("to", peer)
            .put("transport", transport)
            .put("sid", channel.sid)
            .put("n", ++channel.tx)
        return EncryptedMessage.encrypt(channel.send, metadata, text)
    }

    @Synchronized fun receive(message: JSONObject): Result {
        prune()
        val peer = message.getString("from")
        // Status messages skip the context checks below and need an active web channel that
        // already holds a status key.
        if (message.optString("type") == "status") {
            val channel = active[peer] ?: error("Status session is not ready")
            require(transport == "web" && usable(channel))
            val text = (channel.status ?: error("Status key is missing")).receive(message, now())
            return Result(peer, text = text, ready = true)
        }
        require(message.getInt("v") == 7 && message.getString("to") == identity.publicKey &&
            message.getString("transport") == transport && peer != identity.publicKey) { "Invalid session context" }
        SessionCrypto.unbase58(peer)
        return when (message.getString("type")) {
            "data" -> {
                val sid = message.getString("sid")
                // An active channel is used only if its sid matches; otherwise the sid may name a
                // responder candidate awaiting its first data message.
                val channel = active[peer]?.takeIf { it.sid == sid }
                    ?: candidates[sid]
                    ?: error("Unknown session")
                val counter = message.get("n") as? Number
                // Only whole numbers pass, so 3.0 is accepted as 3 and 3.5 is rejected.
                if (counter == null || counter.toDouble() != counter.toLong().toDouble()) {
                    throw IllegalArgumentException("Invalid counter")
                }
                val next = counter.toLong()
                // A counter must be strictly greater than the last accepted one, so repeats and
                // older counters fail, while gaps are allowed.
                require(channel.peer == peer && next > channel.rx && usable(channel)) { "Replayed session counter" }
                val text = EncryptedMessage.decrypt(channel.receive, message)
                val bytes = text.toByteArray().size
                // The byte budget is checked after decryption because the plaintext size is known
                // only then.
                if (!usable(channel, bytes)) error("Session key usage limit reached")
                channel.bytesUsed += bytes
                channel.rx = next
                // Activation promotes a candidate; any other candidates from this peer are then
                // discarded.
                activate(channel)
                candidates.entries.removeIf { it.value.peer == peer }
                val status = runCatching { JSONObject(text) }.getOrNull()
                // A status-key payload installs a status stream, and the caller gets a synthesized
                // liveState event built from its baseline, or null text if none is present.
                if (status?.optString("type") == "status-key") {
                    require(transport == "web")
                    channel.status = StatusStream(status, now())
                    val baseline = status.optJSONObject("baseline")?.let {
                        JSONObject().put("type", "event").put("name", "liveState").put("payload", it).toString()
                    }
                    Result(peer, text = baseline, ready = true)
                } else Result(peer, text = text, ready = true)
            }
            "hello", "welcome" -> {
                require(SessionCrypto.unb64(message.getString("nonce")).size == 32 &&
                    SessionCrypto.unb64(message.getString("kem")).size == if (message.getString("type") == "hello") 1216 else 1120) { "Invalid handshake" }
                val signature = "mitarex-session-xwing-v1\n".toByteArray() + bytes(unsigned(message))
                if (!SessionCrypto.verify(peer, message.getString("key"), signature, SessionCrypto.unb64(message.getString("sig")))) {
                    throw IllegalArgumentException("Invalid handshake signature")
                }
                if (message.getString("type") == "hello") {
                    // The responder keeps no pending entry. The welcome embeds the hello's digest
                    // so the initiator can match it to its own request.
                    if (candidates.size >= 32) error("Too many pending sessions")
                    val encapsulated = PqCrypto.encapsulate(SessionCrypto.unb64(message.getString("kem")))
                    return try {
                        val welcome = sign(hello("welcome", peer, encapsulated.second)
                            .put("hello", SessionCrypto.b64(digest(unsigned(message)))))
                        val channel = derive(message, welcome, encapsulated.first, false)
                        candidates[channel.sid] = channel
                        Result(peer, reply = welcome)
                    } finally {
                        // The shared secret is zeroed whether or not signing and derivation
                        // succeed.
                        encapsulated.first.fill(0)
                    }
                }
                val requested = pending[peer] ?: error("Unsolicited handshake response")
                // The welcome must echo the digest of the hello this side stored.
                require(message.getString("hello") == SessionCrypto.b64(digest(unsigned(requested.hello)))) { "Handshake mismatch" }
                val shared = requested.key.decapsulate(SessionCrypto.unb64(message.getString("kem")))
                try {
                    activate(derive(requested.hello, message, shared, true))
                    // The pending entry is removed only after the channel activates, so a failed
                    // welcome leaves it open until it expires.
                    pending.remove(peer)
                } finally {
                    shared.fill(0)
                }
                Result(peer, ready = true)
            }
            else -> throw IllegalArgumentException("Invalid handshake")
        }
    }
}
