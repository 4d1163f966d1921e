// Stand-in for the relay server (WebSocket rooms) that core/RelayLink.kt reaches, on 127.0.0.1.
// Paths /room/v1/{room}/{key} and /handoff/v1/{room}/{key}: each socket gets a challenge and must
// authenticate with a signature by a key whose identity is {key}. The room's owner ({key} equal to
// {room}) is told of each other member (join) and admits or removes it; the relay then forwards
// messages between the owner and its admitted members and tells the owner when a member leaves.
package ai.mitarex.stubs

import ai.mitarex.app.core.SessionCrypto
import java.net.InetSocketAddress
import java.util.UUID
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class RelayServer(port: Int = 0) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
  private class Client(val socket: WebSocket, val kind: String, val room: String, val key: String) {
    val connection = UUID.randomUUID().toString()
    val challenge = SessionCrypto.b64(SessionCrypto.random(32))
    var authenticated = false
    var admitted = false
    var admission = ""
    var delivery = 0L
    val owner get() = key == room
  }

  private val started = java.util.concurrent.CountDownLatch(1)
  private val lock = Any()
  private val owners = mutableMapOf<String, Client>()
  private val members = mutableMapOf<String, Client>()

  val url: String get() = "ws://127.0.0.1:$port"

  init { isReuseAddr = true }

  private fun send(client: Client, message: JSONObject) {
    if (client.socket.isOpen) client.socket.send(message.toString())
  }

  override fun onOpen(socket: WebSocket, handshake: ClientHandshake) = synchronized(lock) {
    val parts = handshake.resourceDescriptor.trim('/').split('/')
    if (parts.size != 4 || parts[0] !in setOf("room", "handoff") || parts[1] != "v1") {
      socket.close(1008, "Unknown path")
      return
    }
    val client = Client(socket, parts[0], parts[2], parts[3])
    socket.setAttachment(client)
    send(client, JSONObject().put("type", "challenge").put("challenge", client.challenge))
  }

  override fun onMessage(socket: WebSocket, text: String) = synchronized(lock) {
    val client = socket.getAttachment<Client>() ?: return
    val message = runCatching { JSONObject(text) }.getOrNull() ?: return socket.close(1003, "Not JSON")
    if (!client.authenticated) return authenticate(client, message)
    val type = message.optString("type")
    if (type == "ack") return
    if (client.owner) {
      val member = members[message.optString("connection")]?.takeIf { it.kind == client.kind && it.room == client.room }
        ?: return
      when (type) {
        "admit" -> if (!member.admitted) {
          member.admitted = true
          send(member, JSONObject().put("type", "ready"))
        }
        "remove" -> member.socket.close(1008, "Removed from room")
        else -> if (member.admitted) {
          send(member, JSONObject(text).put("from", client.key).put("delivery", ++member.delivery))
        }
      }
    } else if (client.admitted) {
      val owner = owners["${client.kind}/${client.room}"] ?: return
      send(owner, JSONObject(text).put("from", client.key).put("connection", client.connection).put("delivery", ++owner.delivery))
    }
  }

  private fun authenticate(client: Client, message: JSONObject) {
    client.admission = message.optString("admission")
    val signed = "mitarex-room-auth-pq-v1\n${client.room}\n${client.key}\n${client.challenge}\n${client.admission}"
    val valid = message.optString("type") == "authenticate" && SessionCrypto.verify(
      client.key, message.optString("key"), signed.toByteArray(),
      runCatching { SessionCrypto.unb64(message.optString("signature")) }.getOrDefault(ByteArray(0)),
    )
    if (!valid) return client.socket.close(1008, "Room authentication failed")
    client.authenticated = true
    val room = "${client.kind}/${client.room}"
    if (client.owner) {
      owners.put(room, client)?.socket?.close(1000, "Replaced by a newer connection")
      send(client, JSONObject().put("type", "ready"))
      return
    }
    val owner = owners[room] ?: return client.socket.close(1013, "Room owner is offline")
    members[client.connection] = client
    send(owner, JSONObject().put("type", "join").put("from", client.key)
      .put("connection", client.connection).put("admission", client.admission))
  }

  override fun onClose(socket: WebSocket, code: Int, reason: String, remote: Boolean) = synchronized(lock) {
    val client = socket.getAttachment<Client>() ?: return
    val room = "${client.kind}/${client.room}"
    if (client.owner) {
      if (owners[room] !== client) return
      owners.remove(room)
      members.values.filter { it.kind == client.kind && it.room == client.room }.forEach { it.socket.close(1001, "Room closed") }
    } else if (members.remove(client.connection) != null) {
      owners[room]?.let { send(it, JSONObject().put("type", "leave").put("from", client.key).put("connection", client.connection)) }
    }
  }

  override fun onError(socket: WebSocket?, error: Exception) {}

  override fun onStart() = started.countDown()

  /** Starts listening and returns once the port is bound. */
  fun open(): RelayServer {
    start()
    check(started.await(10, java.util.concurrent.TimeUnit.SECONDS)) { "Relay did not start" }
    return this
  }
}
