// Stand-in for the car-mounted device, a peer on the relay (RelayServer). It owns its relay room,
// makes pair tokens in SessionCrypto.verifyToken's format, admits a phone that joins with a token's
// admission or that it has paired, runs the secure session as responder, answers pair-request and
// the JSON-RPC calls of the app from its own state, and streams its liveState to each phone that
// it has a secure session with: first as encrypted data, then, after a status-key, as status frames.
// Its Bluetooth LE side (ble* members) is what its GATT service does: STATUS and RX reads, frames
// written to RX and sent back as TX notifications, the link hello, the secure session over
// Bluetooth, ble-session, ble-pair-request (in pairing mode), ble-ping and the same JSON-RPC calls.
package ai.mitarex.stubs

import ai.mitarex.app.core.SecureSession
import ai.mitarex.app.core.SessionCrypto
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class DeviceStandIn(private val relay: String, val name: String = "Mitarex v0") {
  val identity = SessionCrypto(SessionCrypto.random(64))
  val publicKey get() = identity.publicKey
  private val session = SecureSession(identity, "web")
  private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "device-stand-in").apply { isDaemon = true } }
  private val http = OkHttpClient()
  private var socket: WebSocket? = null
  private val ready = CountDownLatch(1)
  private var sequence = 0L
  private val invitations = mutableSetOf<String>()
  private val connections = mutableMapOf<String, String>()
  private val challenges = mutableMapOf<String, String>()
  private val streams = mutableMapOf<String, Stream>()
  private val bootId = UUID.randomUUID().toString()

  /** Phones paired with this device, by identity: what their pair-request said. */
  val paired = mutableMapOf<String, JSONObject>()
  /** Plain messages and JSON-RPC method names received, in order. */
  val received = mutableListOf<String>()
  val calls = mutableListOf<String>()
  /** The device's parameters, as liveState shows them. */
  val params = JSONObject().put("IsMetric", true)

  private class Stream(val id: String) {
    var sequence = 0L
    var state: JSONObject? = null
    var status: JSONObject? = null
    var statusCounter = 0L
  }

  fun start(): DeviceStandIn {
    val room = "${relay.trimEnd('/')}/room/v1/$publicKey/$publicKey"
    socket = http.newWebSocket(Request.Builder().url(room).build(), object : WebSocketListener() {
      override fun onMessage(webSocket: WebSocket, text: String) { worker.execute { runCatching { relayMessage(JSONObject(text)) } } }
    })
    check(ready.await(15, TimeUnit.SECONDS)) { "Device could not open its relay room" }
    worker.scheduleWithFixedDelay({ runCatching { streams.keys.toList().forEach(::sendLiveState) } }, 1, 1, TimeUnit.SECONDS)
    return this
  }

  fun stop() {
    worker.shutdownNow()
    socket?.close(1000, "Device off")
  }

  /** A one-time pair token for a phone. */
  fun pairToken(): String = onWorker {
    val invitation = UUID.randomUUID().toString()
    invitations += invitation
    fun segment(value: JSONObject) = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(value.toString().toByteArray())
    val signed = segment(JSONObject().put("alg", "ML-DSA-65").put("key", identity.signingPublicKey)) + "." +
      segment(JSONObject().put("type", "pair").put("to", publicKey).put("jti", invitation).put("iat", System.currentTimeMillis() / 1000))
    signed + "." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(identity.sign(signed.toByteArray(Charsets.US_ASCII)))
  }

  /** Sends a plain message to a phone over the secure session. */
  fun send(phone: String, text: String) = onWorker { sendText(phone, text) }

  private fun <T> onWorker(block: () -> T): T = worker.submit(block).get(15, TimeUnit.SECONDS)

  private fun admission(invitation: String) = hex(MessageDigest.getInstance("SHA-256").digest(invitation.toByteArray()))

  private fun relaySend(message: JSONObject) { socket?.send(message.toString()) }

  private fun relayMessage(message: JSONObject) {
    when (message.optString("type")) {
      "challenge" -> {
        val signed = "mitarex-room-auth-pq-v1\n$publicKey\n$publicKey\n${message.getString("challenge")}\n"
        relaySend(JSONObject().put("type", "authenticate").put("key", identity.signingPublicKey)
          .put("signature", SessionCrypto.b64(identity.sign(signed.toByteArray()))))
      }
      "ready" -> ready.countDown()
      "join" -> {
        val phone = message.getString("from")
        val allowed = phone in paired || invitations.any { admission(it) == message.optString("admission") }
        if (allowed) connections[phone] = message.getString("connection")
        relaySend(JSONObject().put("type", if (allowed) "admit" else "remove").put("connection", message.getString("connection")))
      }
      "leave" -> if (connections[message.getString("from")] == message.optString("connection")) {
        connections.remove(message.getString("from")); streams.remove(message.getString("from"))
        session.forget(message.getString("from"))
      }
      "peer" -> {
        if (message.has("delivery")) relaySend(JSONObject().put("type", "ack").put("delivery", message.getLong("delivery")))
        val phone = message.getString("from")
        val wire = JSONObject(message.getString("payload"))
        if (message.optString("to") != publicKey || wire.optString("from") != phone) return
        val result = session.receive(wire)
        result.reply?.let { sendWire(phone, it) }
        result.text?.let { receiveText(phone, it) }
      }
    }
  }

  private fun sendWire(phone: String, wire: JSONObject) {
    val connection = connections[phone] ?: return
    relaySend(JSONObject().put("type", "peer").put("from", publicKey).put("to", phone)
      .put("payload", wire.toString()).put("connection", connection).put("sequence", ++sequence))
  }

  private fun sendText(phone: String, text: String) = sendWire(phone, session.encrypt(phone, text))

  private fun receiveText(phone: String, text: String) {
    val message = runCatching { JSONObject(text) }.getOrNull()
    when {
      message?.optString("type") == "pair-request" -> pairRequest(phone, message)
      message?.optString("jsonrpc") == "2.0" -> sendText(phone, rpc(phone, message).toString())
      message?.optString("type") == "event" && message.optString("name") == "session" -> if (phone in paired) startStream(phone)
      else -> received += text
    }
    if (phone in paired && phone !in streams) startStream(phone)
  }

  // A new stream starts with its full state as encrypted data, then goes on as status frames.
  private fun startStream(phone: String) {
    streams[phone] = Stream(UUID.randomUUID().toString())
    sendLiveState(phone)
    sendStatusKey(phone)
  }

  private fun rpc(phone: String, message: JSONObject): JSONObject {
    val method = message.optString("method")
    calls += method
    val reply = JSONObject().put("jsonrpc", "2.0").put("id", message.opt("id"))
    try {
      check(phone in paired) { "Pair this phone first" }
      reply.put("result", call(phone, method, message.optJSONObject("params") ?: JSONObject()))
    } catch (error: NoSuchMethodException) {
      reply.put("error", JSONObject().put("code", -32601).put("message", "Method not found: $method"))
    } catch (error: Exception) {
      reply.put("error", JSONObject().put("code", -32000).put("message", error.message ?: "Device error"))
    }
    return reply
  }

  private fun pairRequest(phone: String, request: JSONObject) {
    val token = SessionCrypto.verifyToken(request.getString("pairToken"), publicKey)
    check(token.getString("type") == "pair" && request.getString("publicKey") == phone && invitations.remove(token.getString("jti")))
    paired[phone] = request
    sendText(phone, JSONObject().put("type", "pair-response").put("publicKey", publicKey)
      .put("name", name).put("device-type", "mitarex-v0").toString())
  }

  /** The JSON-RPC methods; an unknown one throws NoSuchMethodException. */
  private fun call(phone: String, method: String, params: JSONObject): Any = when (method) {
    "echo" -> params
    "getTimeChallenge" -> JSONObject().put("challenge", hex(SessionCrypto.random(16)).also { challenges[phone] = it })
    "syncTime" -> {
      check(params.getString("challenge") == challenges.remove(phone)) { "Unknown time challenge" }
      JSONObject().put("success", 1).put("offsetMs", params.getLong("unixTimeMs") - System.currentTimeMillis())
    }
    "saveParams" -> {
      val updates = params.getJSONObject("params_to_update")
      JSONObject().also { saved -> updates.keys().forEach { this.params.put(it, updates.get(it)); saved.put(it, "ok") } }
    }
    "searchNavigation" -> {
      val query = params.getString("query").trim().lowercase()
      JSONObject().put("suggestions", JSONArray(places.filter { query in it.getString("name").lowercase() || query in it.getString("address").lowercase() }
        .map { JSONObject().put("mapbox_id", it.getString("id")).put("name", it.getString("name")).put("full_address", it.getString("address")) }))
    }
    "retrieveNavigationLocation" -> places.first { it.getString("id") == params.getString("mapboxId") }
      .let { JSONObject().put("latitude", it.getDouble("latitude")).put("longitude", it.getDouble("longitude")) }
    "setNavDestination" -> {
      this.params.put("NavDestination", JSONObject().put("latitude", params.getDouble("latitude")).put("longitude", params.getDouble("longitude"))
        .put("name", params.getString("name")).put("address", params.optString("address")))
      route = Route(position, NavPointOf(params))
      JSONObject().put("success", 1)
    }
    "clearNavDestination" -> {
      this.params.remove("NavDestination"); route = null
      JSONObject().put("success", 1)
    }
    "claimNavigationRequest" -> navigationRequests[params.getString("requestId")]?.takeIf { it.lease == null }?.let { request ->
      request.lease = hex(SessionCrypto.random(16))
      JSONObject().put("accepted", true).put("lease", request.lease).put("path", request.path).put("authorization", "Bearer $bearer")
    } ?: JSONObject().put("accepted", false)
    "writeNavigationResponse" -> {
      val id = params.getString("requestId")
      val request = navigationRequests[id]?.takeIf { it.lease == params.getString("lease") } ?: error("Unknown navigation lease")
      check(params.getInt("offset") == request.body.size() && params.getInt("total") == (request.total ?: params.getInt("total"))) { "Navigation chunk out of order" }
      request.total = params.getInt("total")
      request.body.write(SessionCrypto.unb64(params.getString("chunk")))
      check(request.body.size() <= params.getInt("total")) { "Navigation response is longer than its total" }
      val done = request.body.size() == params.getInt("total")
      if (done) {
        check(hex(MessageDigest.getInstance("SHA-256").digest(request.body.toByteArray())) == params.getString("digest")) { "Navigation response digest mismatch" }
        navigationRequests.remove(id)
        navigationResponses[id] = JSONObject().put("status", params.getInt("status"))
          .put("body", java.util.zip.GZIPInputStream(request.body.toByteArray().inputStream()).readBytes().toString(Charsets.UTF_8))
      }
      JSONObject().put("nextOffset", request.body.size()).put("done", done)
    }
    "releaseNavigationRequest" -> {
      val request = navigationRequests[params.getString("requestId")]?.takeIf { it.lease == params.getString("lease") } ?: error("Unknown navigation lease")
      request.lease = null; request.total = null; request.body.reset()
      releases += params.getString("requestId")
      JSONObject().put("released", true)
    }
    "getNavigationRoute" -> {
      val current = route?.takeIf { it.revision == params.getString("revision") } ?: error("Unknown route revision")
      val offset = params.getInt("offset")
      val next = minOf(offset + 3072, current.gzip.size)
      JSONObject().put("revision", current.revision).put("offset", offset).put("total", current.gzip.size).put("nextOffset", next)
        .put("done", next == current.gzip.size).put("chunk", SessionCrypto.b64(current.gzip.copyOfRange(offset, next)))
    }
    else -> throw NoSuchMethodException(method)
  }

  private data class NavPointOf(val latitude: Double, val longitude: Double) {
    constructor(value: JSONObject) : this(value.getDouble("latitude"), value.getDouble("longitude"))
    fun json(): JSONObject = JSONObject().put("latitude", latitude).put("longitude", longitude)
  }

  // The route is the straight line from where the device was to the destination, as gzipped GeoJSON.
  private class Route(val origin: NavPointOf, val destination: NavPointOf) {
    val length = distance(origin, destination)
    val gzip: ByteArray = java.io.ByteArrayOutputStream().also { out ->
      java.util.zip.GZIPOutputStream(out).use {
        it.write(JSONObject().put("type", "Feature").put("properties", JSONObject()).put("distance", length).put("duration", length / SPEED)
          .put("geometry", JSONObject().put("type", "LineString").put("coordinates", JSONArray()
            .put(JSONArray().put(origin.longitude).put(origin.latitude)).put(JSONArray().put(destination.longitude).put(destination.latitude))))
          .toString().toByteArray())
      }
    }.toByteArray()
    val revision = hex(MessageDigest.getInstance("SHA-256").digest(gzip))
  }

  companion object {
    /** Driving speed in m/s. */
    const val SPEED = 13.9
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    private fun distance(a: NavPointOf, b: NavPointOf): Double {
      val north = (b.latitude - a.latitude) * 111_320.0
      val east = (b.longitude - a.longitude) * 111_320.0 * Math.cos(Math.toRadians(a.latitude))
      return Math.hypot(north, east)
    }
  }

  private val bleSession = SecureSession(identity, "bluetooth")
  private val assembler = ai.mitarex.app.core.BleFrames.Assembler()
  private var bleFrameBytes = 20
  private var bleNotify: ((ByteArray) -> Unit)? = null
  private val bonded = mutableSetOf<String>()
  /** The Bluetooth address it advertises under. */
  val bleAddress = "02:4D:49:54:41:52"
  /** Switch (README): in pairing mode a new phone may pair over Bluetooth. */
  var pairingMode = false
    set(value) { onWorker { field = value } }
  /** Bluetooth messages the device received, by type. */
  val bleReceived: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

  fun bleStatus(): ByteArray = onWorker {
    JSONObject().put("v", 1).put("publicKey", publicKey).put("pairingMode", pairingMode).toString().toByteArray()
  }

  /** The link security read: 1 once the central that reads it is bonded with this device. */
  fun bleSecurity(central: String, bondedNow: Boolean): ByteArray = onWorker {
    if (bondedNow) bonded += central
    byteArrayOf(if (central in bonded) 1 else 0)
  }

  /** A central subscribed to TX: frames for it go to [notify]. */
  fun bleConnected(notify: (ByteArray) -> Unit) = onWorker { assembler.reset(); bleFrameBytes = 20; bleNotify = notify }

  fun bleDisconnected() = onWorker { bleNotify = null; assembler.reset(); bleSession.clear() }

  /** A frame written to RX. */
  fun bleWrite(frame: ByteArray) {
    worker.execute {
      runCatching {
        val message = assembler.feed(frame) ?: return@runCatching
        bleMessage(JSONObject(ai.mitarex.app.core.BleWire.decode(message)))
      }
    }
  }

  private fun bleSend(text: String) {
    val notify = bleNotify ?: return
    ai.mitarex.app.core.BleFrames.encode(ai.mitarex.app.core.BleWire.encode(text), bleFrameBytes).forEach(notify)
  }

  private fun bleSendText(phone: String, text: String) = bleSend(JSONObject().put("type", "peer").put("from", publicKey)
    .put("to", phone).put("payload", bleSession.encrypt(phone, text).toString()).toString())

  private fun bleMessage(message: JSONObject) {
    if (message.optString("type") == "hello") {
      bleFrameBytes = minOf(message.getInt("maxFrameBytes"), 180)
      return bleSend(JSONObject().put("type", "hello").put("v", 1).put("publicKey", publicKey).put("deviceType", "mitarex-v0")
        .put("name", name).put("maxFrameBytes", 180).toString())
    }
    val phone = message.getString("from")
    if (message.optString("type") != "peer" || message.optString("to") != publicKey) return
    val result = bleSession.receive(JSONObject(message.getString("payload")))
    result.reply?.let { bleSend(JSONObject().put("type", "peer").put("from", publicKey).put("to", phone).put("payload", it.toString()).toString()) }
    val text = result.text ?: return
    val body = runCatching { JSONObject(text) }.getOrNull()
    bleReceived += body?.optString("type")?.ifEmpty { body.optString("method") } ?: text
    when (body?.optString("type")) {
      "ble-session" -> bleSendText(phone, if (phone in paired) JSONObject().put("type", "ble-session").put("requestId", body.getString("requestId")).put("ready", true).toString()
        else JSONObject().put("type", "ble-error").put("error", "Pair this phone first").toString())
      "ble-pair-request" -> if (pairingMode && body.getString("publicKey") == phone) {
        paired[phone] = body
        bleSendText(phone, JSONObject().put("type", "pair-response").put("publicKey", publicKey).put("name", name).put("device-type", "mitarex-v0").toString())
      } else bleSendText(phone, JSONObject().put("type", "ble-error").put("error", "Enable pairing on the device").toString())
      "ble-ping" -> bleSendText(phone, JSONObject().put("type", "ble-pong").put("id", body.getString("id")).toString())
      else -> if (body?.optString("jsonrpc") == "2.0") bleSendText(phone, rpc(phone, body).toString()) else received += text
    }
  }

  private class NavigationRequest(val path: String) {
    var lease: String? = null
    var total: Int? = null
    val body = java.io.ByteArrayOutputStream()
  }
  private val navigationRequests = linkedMapOf<String, NavigationRequest>()
  private val bearer = hex(SessionCrypto.random(24))
  /** Navigation responses the phone wrote back, by request id: status and body text. */
  val navigationResponses = java.util.concurrent.ConcurrentHashMap<String, JSONObject>()
  /** Request ids whose lease the phone released. */
  val releases: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

  /** Asks the phone to fetch a place search from the navigation service for the device; returns its id. */
  fun requestNavigation(query: String): String = onWorker {
    hex(SessionCrypto.random(16)).also { navigationRequests[it] = NavigationRequest(
      "/v1/nav/search/searchbox/v1/suggest?q=" + java.net.URLEncoder.encode(query, "UTF-8").replace("+", "%20")) }
  }

  private val places: List<JSONObject> = JSONArray(DeviceStandIn::class.java.getResource("places.json")!!.readText())
    .let { list -> List(list.length()) { list.getJSONObject(it) } }
  private var position = NavPointOf(52.5200, 13.4050)
  private var heading = 0.0
  private var route: Route? = null
  private var lastMove = System.currentTimeMillis()
  /** Switches (README): ignition on drives along the route; alerts on raises an urgent driving alert and an offroad alert. */
  var ignition = false
    set(value) { onWorker { field = value } }
  var alerts = false
    set(value) { onWorker { field = value } }

  // While the ignition is on, the device drives along its route at SPEED.
  private fun move() {
    val now = System.currentTimeMillis()
    val destination = route?.destination
    if (ignition && destination != null) {
      val left = distance(position, destination)
      val step = (SPEED * (now - lastMove) / 1000.0).coerceAtMost(left)
      if (left > 0) {
        heading = (Math.toDegrees(Math.atan2((destination.longitude - position.longitude) * Math.cos(Math.toRadians(position.latitude)),
          destination.latitude - position.latitude)) + 360) % 360
        position = NavPointOf(position.latitude + (destination.latitude - position.latitude) * step / left,
          position.longitude + (destination.longitude - position.longitude) * step / left)
      }
    }
    lastMove = now
  }

  /** What the device reports about itself now. */
  fun liveState(): JSONObject {
    move()
    val now = System.currentTimeMillis()
    val speed = if (ignition && route != null) SPEED else 0.0
    val services = JSONObject()
      .put("deviceState", JSONObject().put("started", ignition))
      .put("gpsLocation", position.json().put("hasFix", true).put("unixTimestampMillis", now).put("speed", speed)
        .put("bearingDeg", heading).put("bearingAccuracyDeg", 5.0))
      .put("carState", JSONObject().put("canValid", true).put("vEgo", speed).put("vEgoCluster", speed).put("vCruiseCluster", 100))
      .put("selfdriveState", JSONObject().put("enabled", ignition).apply {
        if (alerts) put("alertText1", "Take Control Immediately").put("alertText2", "Driver monitoring unavailable")
          .put("alertStatus", "critical").put("alertSize", "full")
      })
    val state = JSONObject().put("bootId", bootId).put("sampledAt", now).put("deviceName", name)
      .put("params", JSONObject(params.toString())).put("services", services)
    navigationRequests.filterValues { it.lease == null }.keys.takeIf { it.isNotEmpty() }?.let { state.put("navigationRequests", JSONArray(it)) }
    if (alerts) state.put("offroadAlerts", JSONArray().put(JSONObject().put("key", "Offroad_TemperatureTooHigh")
      .put("text", "Device temperature too high. Cool down before driving.").put("severity", 1)))
    route?.let { current ->
      state.put("navigation", JSONObject().put("revision", current.revision).put("origin", current.origin.json()))
      val left = distance(position, current.destination)
      if (ignition) services.put("navInstruction", JSONObject()
        .put("maneuverPrimaryText", "Arrive at ${params.getJSONObject("NavDestination").getString("name")}")
        .put("maneuverType", "arrive").put("maneuverModifier", "straight")
        .put("maneuverDistance", left).put("distanceRemaining", left).put("timeRemaining", left / SPEED))
    }
    return state
  }

  // A patch that LiveStateDecoder's merge turns the old state into the new one with.
  private fun changes(old: JSONObject, new: JSONObject): JSONObject {
    val out = JSONObject()
    old.keys().forEach { if (!new.has(it)) out.put(it, JSONObject.NULL) }
    new.keys().forEach { key ->
      val before = old.opt(key); val after = new.get(key)
      if (before is JSONObject && after is JSONObject) changes(before, after).takeIf { it.length() > 0 }?.let { out.put(key, it) }
      else if (before == null || SessionCrypto.canonical(before) != SessionCrypto.canonical(after)) out.put(key, after)
    }
    return out
  }

  private fun nextUpdate(stream: Stream, full: Boolean): JSONObject {
    val state = liveState()
    val previous = stream.state
    val update = JSONObject().put("stream", stream.id).put("sequence", ++stream.sequence)
    if (full || previous == null) update.put("full", true).put("changes", state)
    else update.put("base", stream.sequence - 1).put("changes", changes(previous, state))
    stream.state = state
    return update
  }

  private fun sendLiveState(phone: String) {
    val stream = streams[phone] ?: return
    val event = JSONObject().put("type", "event").put("name", "liveState").put("payload", nextUpdate(stream, false))
    val status = stream.status
    if (status == null) sendText(phone, event.toString()) else sendWire(phone, statusFrame(stream, status, event.toString()))
  }

  private fun sendStatusKey(phone: String) {
    val stream = streams[phone] ?: return
    val key = JSONObject().put("type", "status-key").put("epoch", SessionCrypto.b64(SessionCrypto.random(16)))
      .put("key", SessionCrypto.b64(SessionCrypto.random(32))).put("mac", SessionCrypto.b64(SessionCrypto.random(32)))
      .put("after", 0).put("expires", 3600).put("baseline", nextUpdate(stream, true))
    sendText(phone, key.toString())
    stream.status = key
  }

  // The frame StatusStream checks: AES-GCM under the key, then an HMAC-SHA384 tag cut to 32 bytes.
  private fun statusFrame(stream: Stream, key: JSONObject, text: String): JSONObject {
    val n = ++stream.statusCounter
    val frame = JSONObject().put("v", 1).put("type", "status").put("from", publicKey).put("epoch", key.getString("epoch")).put("n", n)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(SessionCrypto.unb64(key.getString("key")), "AES"),
      GCMParameterSpec(128, ByteBuffer.allocate(12).putLong(0).putInt(n.toInt()).array()))
    cipher.updateAAD(SessionCrypto.canonical(frame).toByteArray())
    frame.put("ciphertext", SessionCrypto.b64(cipher.doFinal(text.toByteArray())))
    val mac = Mac.getInstance("HmacSHA384").apply { init(SecretKeySpec(SessionCrypto.unb64(key.getString("mac")), "HmacSHA384")) }
    return frame.put("tag", SessionCrypto.b64(mac.doFinal(("mitarex-status-v1\n" + SessionCrypto.canonical(frame)).toByteArray()).copyOf(32)))
  }
}
