/*
 * RelayLink keeps one relay WebSocket per peer key, proves identity through a signed challenge,
 * and passes verified JSON frames to onMessage. join opens the socket and starts a consumer
 * coroutine. Listener callbacks launch into the scope and push raw text into that room's bounded
 * channel, which the consumer drains in order. A room keyed by our own public key acts as a host
 * that admits remote members. send writes through the peer's room or through that hosted room.
 * leave tears a room down and reports every affected key through onClose.
 */
package ai.mitarex.app.core

import java.security.MessageDigest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class RelayLink(
    private val scope: CoroutineScope,
    private val http: OkHttpClient,
    private val identity: SessionCrypto,
    private val url: String,
) {
    /**
     * Per-room state. opening completes when the relay reports ready and fails when the room is
     * left; sequence numbers every outgoing frame; members maps a remote key to its connection id
     * and is filled only in a hosted room.
     */
    private class Room(val invitation: String?, val handoff: Boolean) {
        lateinit var socket: WebSocket
        val opening = CompletableDeferred<Unit>()
        /**
         * Capacity 64; a failed trySend in the listener ends the room instead of suspending.
         */
        val incoming = Channel<String>(64)
        var ready = false
        var sequence = 0L
        var job: Job? = null
        val members = linkedMapOf<String, String>()
    }

    var onMessage: (suspend (JSONObject) -> Unit)? = null
    /**
     * Called with a peer or member key and the error text, which is null when a member sent a
     * matching leave.
     */
    var onClose: ((String, String?) -> Unit)? = null
    private val rooms = linkedMapOf<String, Room>()

    suspend fun join(peer: String, invitation: String? = null, handoff: Boolean = false) {
        // When no room exists, rooms[peer]?.handoff is null and never equals a Boolean, so an
        // absent room always falls through to a fresh join. A matching room is reused by awaiting
        // its opening.
        if (rooms[peer]?.invitation == invitation && rooms[peer]?.handoff == handoff) {
            return rooms[peer]!!.opening.await()
        }
        leave(peer)
        val room = Room(invitation, handoff)
        rooms[peer] = room
        // The relay only sees the SHA-256 hex digest of the invitation.
        val admission = invitation?.let {
            MessageDigest.getInstance("SHA-256")
                .digest(it.toByteArray())
                .joinToString("") { b -> "%02x".format(b) }
        }.orEmpty()
        // Path is the trimmed base url, then handoff or room, then /v1/, the peer key and our own
        // public key.
        room.socket = http.newWebSocket(
            Request.Builder().url(
                "${url.trimEnd('/')}/${if (handoff) "handoff" else "room"}/v1/$peer/${identity.publicKey}"
            ).build(),
            object : WebSocketListener() {
                override fun onMessage(socket: WebSocket, text: String) {
                    scope.launch {
                        // Frames from a room that has since been replaced or left are dropped
                        // here.
                        if (rooms[peer] != room) return@launch
                        // A frame over 300,000 characters is treated like a full queue and closes
                        // the room.
                        if (text.length > 300_000 || !room.incoming.trySend(text).isSuccess) {
                            leave(peer, "Relay receive queue is full")
                        }
                    }
                }

                override fun onFailure(
                    socket: WebSocket,
                    error: Throwable,
                    response: Response?,
                ) {
                    scope.launch { if (rooms[peer] == room) leave(peer, error.message) }
                }

                override fun onClosed(socket: WebSocket, code: Int, reason: String) {
                    scope.launch { if (rooms[peer] == room) leave(peer, reason) }
                }

                override fun onClosing(socket: WebSocket, code: Int, reason: String) {
                    // Echoing the close completes the closing handshake so onClosed can follow.
                    socket.close(code, reason)
                }
            },
        )
        room.job = scope.launch {
            try {
                var authenticated = false
                for (text in room.incoming) {
                    val value = JSONObject(text)
                    // Until the relay reports "ready", only the challenge/response handshake is accepted.
                    if (!room.ready) {
                        // Only the first challenge is answered; the signed text joins the protocol
                        // tag, peer, our key, the challenge and the admission hash with newlines.
                        if (value.optString("type") == "challenge" && !authenticated) {
                            authenticated = true
                            val auth = "mitarex-room-auth-pq-v1\n$peer\n" +
                                "${identity.publicKey}\n${value.getString("challenge")}\n$admission"
                            room.socket.send(
                                JSONObject()
                                    .put("type", "authenticate")
                                    .put("key", identity.signingPublicKey)
                                    .put("signature", SessionCrypto.b64(identity.sign(auth.toByteArray())))
                                    .also { if (admission.isNotEmpty()) it.put("admission", admission) }
                                    .toString(),
                            )
                        } else if (value.optString("type") == "ready" && authenticated) {
                            room.ready = true
                            room.opening.complete(Unit)
                        } else throw IllegalStateException("Room authentication failed")
                        continue
                    }
                    if (value.optString("type") == "join") {
                        // Join requests are valid only in our hosted room; elsewhere this check
                        // throws and ends the room.
                        check(peer == identity.publicKey)
                        val allowed = invitation != null &&
                            value.optString("admission") == admission &&
                            room.members.isEmpty()
                        if (allowed) room.members[value.getString("from")] = value.getString("connection")
                        room.socket.send(
                            JSONObject()
                                .put("type", if (allowed) "admit" else "remove")
                                .put("connection", value.getString("connection"))
                                .put("sequence", ++room.sequence)
                                .toString(),
                        )
                        continue
                    }
                    if (value.optString("type") == "leave") {
                        // Only a leave naming the member's recorded connection removes it, so a
                        // leave from an older connection is ignored.
                        if (
                            room.members[value.optString("from")] ==
                            value.optString("connection")
                        ) {
                            room.members.remove(value.getString("from"))
                            onClose?.invoke(value.getString("from"), null)
                        }
                        continue
                    }
                    val from = value.getString("from")
                    // In a hosted room the sender's connection must match its member entry; in any
                    // other room the sender must be the peer itself.
                    check(
                        if (peer == identity.publicKey)
                            room.members[from] == value.optString("connection")
                        else from == peer,
                    ) { "Unexpected room sender" }
                    try {
                        onMessage?.invoke(value)
                    } finally {
                        // The ack is sent in finally, so a delivery is acknowledged even when
                        // onMessage throws; that exception still ends the room.
                        if (value.has("delivery")) {
                            room.socket.send(
                                JSONObject().put("type", "ack")
                                    .put("delivery", value.getLong("delivery")).toString(),
                            )
                        }
                    }
                }
            } catch (error: Exception) {
                if (rooms[peer] == room) leave(peer, error.message)
            }
        }
        try {
            // join waits at most 15,000 ms for ready, then leaves the room on timeout or failure
            // and rethrows.
            withTimeout(15_000) { room.opening.await() }
        } catch (error: Exception) {
            if (rooms[peer] == room) leave(peer, error.message)
            throw error
        }
    }

    fun send(body: JSONObject): Boolean {
        val peer = body.getString("to")
        // Falls back to the hosted room, for example when body goes to a member that has no room
        // of its own.
        val room = rooms[peer] ?: rooms[identity.publicKey] ?: return false
        // Returns false rather than queueing when more than 1,048,576 bytes are already waiting to
        // be written.
        if (!room.ready || room.socket.queueSize() > 1_048_576) return false
        if (room === rooms[identity.publicKey]) {
            // Through the hosted room the frame needs the member's connection id; an unknown
            // recipient returns false.
            body.put("connection", room.members[peer] ?: return false)
        }
        body.put("sequence", ++room.sequence)
        return room.socket.send(body.toString())
    }

    fun connected(peer: String) = rooms[peer]?.ready == true

    fun canSend(peer: String) = connected(peer) ||
        rooms[identity.publicKey]?.let { it.ready && peer in it.members } == true

    fun leave(peer: String, error: String? = null) {
        // Removing first makes late callbacks and the consumer's catch see a mismatch and skip a
        // second leave.
        val room = rooms.remove(peer) ?: return
        room.opening.completeExceptionally(IllegalStateException(error ?: "Room closed"))
        // Closing the channel ends the consumer's loop, and cancel stops it if it is inside
        // onMessage.
        room.incoming.close()
        room.job?.cancel()
        room.socket.cancel()
        room.members.keys.forEach { onClose?.invoke(it, error) }
        onClose?.invoke(peer, error)
    }

    fun close() {
        // Keys are copied because leave removes entries from rooms.
        rooms.keys.toList().forEach { leave(it) }
    }
}
