/*
 * Keeps one process-wide session between this phone and paired devices over two transports, a
 * relay ("web") and Bluetooth, and reports their state to the UI through a listener and observers.
 * initialize loads or creates the key pair and starts a loop that runs checkRelayHealth every
 * second and tick every fifth second; tick uses the activity, car, hold and background-service
 * flags to open or close each link. Outgoing text goes through send, which picks a transport, runs
 * establish for the secure handshake, encrypts with the per-transport SecureSession and wraps the
 * result in a peer envelope. Incoming frames pass through receive, which decrypts, and then
 * receiveText, which settles pending requests and pairing waiters or emits events. Revision
 * counters let a send that suspended detect that its connection was replaced, and nothing that
 * needs identity works until initialize has run.
 */
package ai.mitarex.app.core

import ai.mitarex.app.BackgroundConnectionService
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class DeviceSession private constructor(private val context: Context) {
  companion object {
    @Volatile private var instance: DeviceSession? = null
    /**
     * Double-checked locking on the volatile field creates at most one instance, and it holds only
     * the application context, so no Activity is kept alive by the singleton.
     */
    @JvmStatic fun get(context: Context): DeviceSession = instance ?: synchronized(this) {
      instance ?: DeviceSession(context.applicationContext).also { instance = it }
    }
  }
  /**
   * SupervisorJob keeps a failed child coroutine from cancelling the others, and every launch here
   * runs on the main dispatcher.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val store = SessionStore(context)
  private var identity: SessionCrypto? = null
  private var recordingKeys: RecordingKeys? = null
  /**
   * Holds exactly the keys "web" and "bluetooth", filled by initialize; getValue on them throws
   * before initialization.
   */
  private val sessions = mutableMapOf<String, SecureSession>()
  /**
   * Keyed "kind:peer", so each transport and peer has at most one handshake in flight.
   */
  private val handshakes = mutableMapOf<String, CompletableDeferred<Unit>>()
  /**
   * rejectPending bumps the counter for a transport, and send fails when the value changed while
   * it waited.
   */
  private val transportRevision = mutableMapOf<String, Int>()
  /**
   * Bumped when a relay room to that peer closes, so a web send captured before the close fails
   * its check.
   */
  private val peerRevision = mutableMapOf<String, Int>()
  /**
   * One lock per transport, so encryption and the wire write of two sends on the same transport
   * never interleave.
   */
  private val sends = mapOf("web" to Mutex(), "bluetooth" to Mutex())
  /**
   * Public key of the chosen peer; an empty string means no peer is selected and no relay room or
   * Bluetooth attempt is made.
   */
  internal var selected = ""
  val selectedPeer get() = selected
  private var peers = JSONObject()
  private var devices = JSONObject()
  /**
   * Called only while the UI is active, whereas observers receive every event.
   */
  var listener: ((JSONObject) -> Unit)? = null
  var connectionChanged: ((String) -> Unit)? = null
  private val activities = SessionActivities()
  private var active = false
  private var backgroundService = false
  private var carActive = false
  // Number of outstanding holdConnection() claims; while any is held the
  // connection stays open after the UI stops.
  private var connectionHolds = 0
  /**
   * Uptime at which the background service first ran without an authorized Bluetooth link; 0 means
   * no countdown is running.
   */
  private var disconnectedAt = 0L
  private val observers = linkedSetOf<(JSONObject) -> Unit>()
  /**
   * Defaults only; initialize and configure replace both from stored or passed server URLs.
   */
  private var relayUrl = "wss://relay.example"
  private var cloudOrigin = "https://cloud.example"
  private var authenticatedHttp: AuthenticatedHttp? = null
  private var relay: RelayLink? = null
  /**
   * The in-flight relay open, so concurrent connect calls wait on it instead of opening a second
   * room.
   */
  private var relayOpening: CompletableDeferred<Unit>? = null
  private var relayReady = false
  private var relayConnectedAt = 0L
  private var pairing = false
  /**
   * Set only after a ble-session reply or a completed pairing; until then send uses Bluetooth only
   * for handshake traffic.
   */
  internal var bleAuthorized = false
  var phoneSessionOpen = false; private set
  /**
   * Guards against a second connectBluetooth while one is running; it is cleared in that method's
   * finally block.
   */
  private var bleBusy = false
  internal var bleRetry: Job? = null
  internal var ble: BleLink? = null
  private var webState = transport("web")
  private var bleState = transport("bluetooth")
  private var bluetoothAttempts = 0
  private var relayAttempts = 0
  private var messagesReceived = 0L
  private var blePingId = ""
  private var blePingSentAt = 0L
  private var lastBleReceive = 0L
  /**
   * Backoff for retryBluetooth, doubled after each scheduled retry up to 5000: 500, 1000, 2000,
   * 4000, 5000, 5000 ms; a successful connection or a return to the foreground resets it to 500.
   */
  private var bleRetryDelay = 500L
  private var webProbe: WebProbe? = null
  /**
   * Outstanding requests by their id; receiveText completes an entry only when both peer and
   * transport match the reply.
   */
  private val pending = mutableMapOf<String, Pending>()
  private val pairings = mutableMapOf<String, CompletableDeferred<JSONObject>>()
  private val liveStates = LiveStateDecoder()
  /**
   * The first lambda forwards a device call over call with a 15 s timeout and fails with
   * IllegalStateException for an unpaired peer; the second performs a GET against the "navigation"
   * service and fails once the HTTP client is gone.
   */
  private val navigationProxy = NavigationProxy({ peer, method, params ->
    check(peers.has(peer)); call(peer, method, params, 15000L) as JSONObject
  }, { path, query -> (authenticatedHttp ?: throw IllegalStateException("Device session closed")).request("navigation", path, "GET", null, query) })
  /**
   * Latest liveState event per peer; snapshot reports only those received within the last 5
   * seconds of wall-clock time.
   */
  private val latest = mutableMapOf<String, JSONObject>()
  private val lastSeen = mutableMapOf<String, Long>()
  // Relay receive times per peer, in monotonic uptime; they feed connection()
  // and the relay health check.
  private val webLastSeen = mutableMapOf<String, Long>()
  /**
   * Uptime of the last clock sync per peer, so syncClock starts at most one sync per peer per
   * minute.
   */
  private val clockSyncs = mutableMapOf<String, Long>()
  private var loop: Job? = null
  /**
   * The 20-second ping interval lets OkHttp notice a dead WebSocket without waiting for traffic.
   */
  private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
  /**
   * True once a key is loaded or merely stored, so callers can tell whether initialize will
   * restore an identity or create one.
   */
  fun hasIdentity() = identity != null || store.exists()
  private data class Pending(val peer: String, val kind: String, val result: CompletableDeferred<Any?>)
  private data class WebProbe(val peer: String, val started: Long)
  val publicKey get() = identity?.publicKey.orEmpty()
  /**
   * Considers Bluetooth only: with an authorized link to a peer whose entry has label "Car" this
   * yields "Connected to Car", a missing label gives "Connected to device", and no authorized link
   * or no peer entry gives "Disconnected".
   */
  val connectionDescription get() = (if (bleAuthorized) peers.optJSONObject(ble?.peer.orEmpty())?.optString("label", "device") else null)?.let { "Connected to $it" } ?: "Disconnected"
  /**
   * Returns an unsubscribe function that removes exactly this observer; adding the same function
   * twice keeps one entry.
   */
  fun observe(observer: (JSONObject) -> Unit): () -> Unit { observers.add(observer); return { observers.remove(observer) } }
  fun setCarActive(value: Boolean) { carActive = value; tick() }
  /**
   * Reuses configure with the current devices and relay URL and with pairing forced off, so
   * selecting a peer also ends pairing mode.
   */
  fun selectPeer(peer: String) {
    if (!peers.has(peer)) throw IllegalStateException("Pair the device on your phone first")
    configure(JSONObject().put("peer", peer).put("selectPeer", true).put("bluetoothDevices", devices).put("pairing", false).put("relay", relayUrl))
  }
  /**
   * Builds the transport state object; peer and error are left out when empty or null.
   */
  private fun transport(kind: String, connected: Boolean = false, connecting: Boolean = false, peer: String = "", error: String? = null) = JSONObject().put("kind", kind).put("connected", connected).put("connecting", connecting).apply { if (peer.isNotEmpty()) put("peer", peer); if (error != null) put("error", error) }
  /**
   * The type is written into the caller's object, which goes to the listener as is; each observer
   * gets its own parsed copy, and iterating a copied list lets an observer unsubscribe while being
   * called.
   */
  internal fun emit(type: String, data: JSONObject = JSONObject()) { val payload = data.put("type", type); if (active) listener?.invoke(payload); observers.toList().forEach { it(JSONObject(payload.toString())) } }

  /**
   * Replaces the stored state for its transport, where any kind other than "web" counts as
   * Bluetooth, and notifies with a copy so later edits to the stored value are not seen by
   * receivers.
   */
  internal fun state(kind: String, connected: Boolean = false, connecting: Boolean = false, peer: String = "", error: String? = null) {
    val value = transport(kind, connected, connecting, peer, error)
    if (kind == "web") webState = value else bleState = value
    emit("transport", JSONObject(value.toString()))
    connectionChanged?.invoke(connectionDescription)
    // A freshly opened Bluetooth connection ⇒ make sure the foreground service
    // is running so the link survives backgrounding.
    if (kind == "bluetooth" && connected) maintainBackgroundService()
  }

  /**
   * Once an identity is loaded and no reset is asked for, only changed server URLs are applied and
   * a snapshot is returned; otherwise the stored document, or an empty one on reset, is loaded,
   * normalised, written back and made live. A reset therefore creates a new 64-byte key and stores
   * empty peers and devices.
   */
  fun initialize(reset: Boolean = false, serverUrls: JSONObject? = null): JSONObject {
    var urls = serverUrls?.let { ServerUrls.parse(it) }
    if (identity != null && !reset) {
      // Settings still follows the live session instead of requiring Mitarex to restart.
      if (urls != null && urls != ServerUrls(relayUrl, cloudOrigin)) {
        // Only a relay URL change drops the relay link; a change of the cloud origin alone just
        // rebuilds the HTTP client.
        persist(urls); if (relayUrl != urls.relay) closeRelay()
        relayUrl = urls.relay; cloudOrigin = urls.cloud; authenticatedHttp = AuthenticatedHttp(identity!!, cloudOrigin)
      }
      return snapshot()
    }
    val stored = if (reset) null else store.read()
    val doc = stored ?: JSONObject()
    urls = urls ?: ServerUrls.parse(doc.optJSONObject("serverUrls"))
    // With no stored document, or on reset, a fresh random key is generated.
    val privateKey = stored?.getString("privateKey")?.let { SessionCrypto.unb64(it) } ?: SessionCrypto.random(64)
    val crypto = SessionCrypto(privateKey)
    val keys = RecordingKeys(SessionCrypto.unb64(crypto.privateKey))
    val savedPeers = doc.optJSONObject("peers") ?: JSONObject()
    val savedDevices = doc.optJSONObject("bluetoothDevices")
    // Written before close() so the store holds the normalised document, with missing devices
    // saved as an empty object, even if later steps fail.
    store.write(JSONObject().put("privateKey", crypto.privateKey).put("peers", savedPeers).put("bluetoothDevices", savedDevices ?: JSONObject()).put("selected", doc.optString("selected")).put("serverUrls", urls.json()))
    // Stops any previous loop, pairings and links before the new identity and fresh secure
    // sessions replace the old ones.
    close()
    identity = crypto; recordingKeys = keys; peers = savedPeers; relayUrl = urls.relay
    cloudOrigin = urls.cloud; authenticatedHttp = AuthenticatedHttp(crypto, cloudOrigin)
    sessions["web"] = SecureSession(crypto, "web"); sessions["bluetooth"] = SecureSession(crypto, "bluetooth")
    devices = savedDevices ?: JSONObject()
    selected = doc.optString("selected")
    // ticks starts at 0, so tick runs immediately and then on iterations 5, 10 and so on, while
    // the health check runs every iteration.
    loop = scope.launch {
      var ticks = 0
      while (isActive) {
        // The relay health check runs every second, a full tick every fifth.
        if (ticks % 5 == 0) tick()
        checkRelayHealth(); delay(1000L); ticks++
      }
    }
    return snapshot()
  }

  /**
   * Throws until initialize has loaded the recording keys.
   */
  fun unwrapRecordingKey(document: JSONObject, keyId: String): ByteArray = (recordingKeys ?: throw IllegalStateException("App identity is not loaded")).unwrap(document, keyId, publicKey)

  /**
   * Every nested object is copied through its string form, so callers cannot modify the session's
   * peers, devices or transport states.
   */
  fun snapshot(): JSONObject {
    val known = JSONObject()
    peers.keys().forEach { known.put(it, connection(it)) }
    return JSONObject().put("publicKey", publicKey).put("selected", selected)
      .put("peers", JSONObject(peers.toString())).put("bluetoothDevices", JSONObject(devices.toString()))
      .put("connections", known).put("web", JSONObject(webState.toString())).put("bluetooth", JSONObject(bleState.toString()))
      .put("events", JSONArray(latest.values.filter { System.currentTimeMillis() - it.getLong("receivedAt") < 5_000L }))
      .put("diagnostics", JSONObject().put("implementation", "kotlin").put("bluetoothAttempts", bluetoothAttempts)
        .put("relayAttempts", relayAttempts).put("messagesReceived", messagesReceived)
        .put("pendingRequests", pending.size).put("active", active)
        .put("phoneSessionOpen", phoneSessionOpen).put("carActive", carActive))
  }

  /**
   * Does nothing before an identity exists; without an argument it stores the URLs currently in
   * use.
   */
  fun persist(urls: ServerUrls = ServerUrls(relayUrl, cloudOrigin)) {
    identity?.let { store.write(JSONObject().put("privateKey", it.privateKey).put("peers", peers).put("bluetoothDevices", devices).put("selected", selected).put("serverUrls", urls.json())) }
  }

  /**
   * Only peers already known are updated and only their label and deviceType; entries for unknown
   * peers in values are ignored.
   */
  fun updatePeers(values: JSONObject) {
    peers.keys().forEach { peer ->
      val incoming = values.optJSONObject(peer) ?: return@forEach
      val known = peers.getJSONObject(peer)
      // A missing optional identity field is not a deletion signal.
      listOf("label", "deviceType").forEach { field ->
        if (incoming.has(field) && !incoming.isNull(field)) known.put(field, incoming.getString(field))
      }
    }
    persist()
  }

  fun configure(options: JSONObject) {
    // The passed peer is used only when selectPeer is true; otherwise the selection stays.
    val newSelected = if (options.optBoolean("selectPeer")) options.optString("peer") else selected
    if (selected != newSelected) {
      // Changing peers leaves the current relay room first.
      relay?.leave(selected); relayReady = false; closeBluetooth(); selected = newSelected
    }
    // Copied so later edits by the caller do not reach the stored devices.
    devices = JSONObject((options.optJSONObject("bluetoothDevices") ?: devices).toString())
    pairing = options.optBoolean("pairing", false)
    // The old relay is closed before the URL is replaced, so no link to the old URL is left.
    if (options.optString("relay", relayUrl) != relayUrl) { closeRelay(); relayUrl = options.optString("relay", relayUrl) }
    // Adopt a relay room that is already connected.
    if (!relayReady && peers.has(selected) && relay?.connected(selected) == true) {
      relayReady = true; relayConnectedAt = SystemClock.elapsedRealtime(); state("web", true)
    }
    // Only a pairing request may interrupt an active connection.
    if (pairing && !bleBusy) closeBluetooth()
    persist(); tick(); emit("snapshot", snapshot())
  }

  // Starts the foreground service that keeps an authorized Bluetooth link alive.
  // It does not call tick(), because state() reaches it from inside connection
  // attempts.
  private fun maintainBackgroundService() {
    // The service is only started for a visible UI with an authorized Bluetooth link and an open
    // phone session.
    if (!active || !bleAuthorized || !phoneSessionOpen) return
    // A failed service start is logged and otherwise ignored.
    try {
      ContextCompat.startForegroundService(context, Intent(context, BackgroundConnectionService::class.java))
      backgroundService = true
    } catch (error: RuntimeException) {
      Log.w("MitarexBluetooth", "Foreground service unavailable: ${error.javaClass.simpleName}")
    }
  }
  fun refreshBackgroundNotification() = maintainBackgroundService()
  /**
   * Called when the service ends; the phone session is closed only if no UI is visible.
   */
  fun backgroundServiceStopped() { backgroundService = false; if (!active && phoneSessionOpen) closePhoneSession() }

  fun activityStarted(owner: Any) { activities.start(owner); setActive(true) }
  fun activityStopped(owner: Any, changingConfiguration: Boolean) {
    if (activities.stop(owner, changingConfiguration)) setActive(false)
  }
  fun activityDestroyed(owner: Any, finishing: Boolean) {
    if (activities.destroy(owner, finishing)) closePhoneSession()
  }

  /**
   * Returning to the foreground cancels a pending retry and resets the backoff so tick can
   * reconnect without waiting.
   */
  private fun setActive(value: Boolean) {
    if (value && !active) { bleRetry?.cancel(); bleRetry = null; bleRetryDelay = 500L }
    active = value
    // Becoming active always reopens the phone session.
    if (value) { phoneSessionOpen = true; maintainBackgroundService() }
    // Without a foreground service or a connection hold, leaving the app
    // closes the phone session.
    if (!value && !backgroundService && connectionHolds == 0) { closePhoneSession(); return }
    tick()
    // A snapshot is only sent on becoming active and only once an identity exists.
    if (value && identity != null) emit("snapshot", snapshot())
  }

  /**
   * Stops the service and cancels pairing waiters, so a pending pair() call ends with
   * cancellation.
   */
  fun closePhoneSession() {
    phoneSessionOpen = false; active = false; backgroundService = false
    context.stopService(Intent(context, BackgroundConnectionService::class.java))
    pairings.values.forEach { it.cancel() }; pairings.clear()
    // An active car session keeps its links open.
    if (!carActive) { closeBluetooth(); closeRelay() }
    tick()
  }

  // Return a one-shot release for every successful claim so natural completion
  // and an accidental repeated call are both safe.
  fun holdConnection(): () -> Unit {
    // Releasing the last hold does not close the phone session; it only calls tick, which closes
    // the links when no UI, car or service needs them.
    connectionHolds += 1
    var released = false
    return {
      if (!released) {
        released = true
        connectionHolds -= 1
        tick()
      }
    }
  }

  /**
   * Called from the loop and after most state changes; it does nothing before initialize.
   */
  internal fun tick() {
    if (identity == null) return
    // With the background service running but no authorized Bluetooth, a 60 s countdown starts: a
    // link lost at uptime 100 s with no visible UI closes the phone session on the first tick at
    // or after 160 s.
    if (bleAuthorized) disconnectedAt = 0L
    else if (backgroundService) {
      if (disconnectedAt == 0L) disconnectedAt = SystemClock.elapsedRealtime()
      if (!active && SystemClock.elapsedRealtime() - disconnectedAt >= 60_000L) { closePhoneSession(); return }
    }
    // A car session, or an open phone session with a hold or the background
    // service, requires the connection even without a visible activity.
    val required = carActive || (phoneSessionOpen && (connectionHolds > 0 || backgroundService))
    // A relay open is launched only when no room is connected and none is opening; errors are
    // swallowed here and show up through the web state set by connect.
    if (active || required) { checkRelayHealth(); if (relayUrl.isNotEmpty() && selected.isNotEmpty() && (relay?.connected(selected) != true) && relayOpening == null) scope.launch { runCatching { connect(relayUrl) } } }
    else if (pairings.isEmpty()) closeRelay()
    if (!active && !required) closeBluetooth()
    // An automatic Bluetooth connect needs a stored device address for the selected paired peer
    // and no retry timer or attempt in progress.
    if ((active || required) && !pairing && !bleAuthorized && !bleBusy && bleRetry == null && peers.has(selected) && devices.has(selected)) scope.launch { runCatching { connectBluetooth(devices.getString(selected), selected, false) } }
    if (bleAuthorized) {
      // Only recover when the live GATT session missed its deadline; do not interrupt a healthy link.
      if (SystemClock.elapsedRealtime() - lastBleReceive > 30_000L) { closeBluetooth(); retryBluetooth(); return }
      // A ping is sent each tick over Bluetooth only; receiveText measures latency from the
      // matching ble-pong.
      scope.launch { runCatching { send(selected, JSONObject().put("type", "ble-ping").put("id", UUID.randomUUID().toString()).toString(), "bluetooth", false) } }
    }
  }

  // Active only while the Mitarex UI (or a car) is using an established relay
  // connection. A probe unanswered for three seconds closes the relay instead
  // of waiting for a WebSocket timeout.
  private fun checkRelayHealth() {
    // Counts as idle when neither UI nor car is active and either the phone session is closed or
    // it has no hold and no background service.
    val idleBackground = !active && !carActive && (!phoneSessionOpen || (connectionHolds <= 0 && !backgroundService))
    if (idleBackground || !relayReady || pairing || pairings.isNotEmpty() || !peers.has(selected)) { webProbe = null; return }
    // A probe for a previously selected peer is discarded.
    if (webProbe?.peer != selected) webProbe = null
    val now = SystemClock.elapsedRealtime()
    val probe = webProbe
    if (probe != null) {
      // Any web text from the peer clears the probe in receiveText; if it is still set 3 s or more
      // after it started, the relay is closed and tick reopens it.
      if (now - probe.started >= 3_000L) { closeRelay(); tick() }
      return
    }
    // Do not add a probe to traffic that was just proven.
    val lastReceive = webLastSeen[selected] ?: relayConnectedAt
    if (now - lastReceive < 5_000L) return
    val started = WebProbe(selected, now)
    webProbe = started
    scope.launch {
      runCatching {
        // Failures of the echo are ignored here; whether the relay is closed depends only on the 3
        // s check on later runs.
        request(started.peer, JSONObject().put("jsonrpc", "2.0").put("method", "echo")
          .put("params", JSONObject().put("s", UUID.randomUUID().toString())), "web", 3_000L, false)
      }
    }
  }
  /**
   * Schedules one delayed tick; while bleRetry is set, tick does not start its own Bluetooth
   * connect.
   */
  internal fun retryBluetooth() {
    val required = carActive || (phoneSessionOpen && (connectionHolds > 0 || backgroundService))
    if (bleRetry != null || bleBusy || bleAuthorized || pairing || !(active || required) || !peers.has(selected) || !devices.has(selected)) return
    // The current delay is used and the doubled value, capped at 5000, is kept for the next retry.
    val retryDelay = bleRetryDelay; bleRetryDelay = (retryDelay * 2L).coerceAtMost(5_000L)
    bleRetry = scope.launch { delay(retryDelay); bleRetry = null; tick() }
  }

  /**
   * Creates the relay link on first use; its callbacks compare against the current link so a
   * replaced link cannot change state.
   */
  private fun relayLink(): RelayLink = relay ?: run {
    RelayLink(scope, http, identity ?: throw IllegalStateException("App identity is not loaded"), relayUrl).also { link ->
      relay = link; link.onMessage = { if (relay === link) receive(it, "web") }
      link.onClose = { peer, error ->
        peerRevision[peer] = (peerRevision[peer] ?: 0) + 1; sessions["web"]?.forget(peer)
        if (ble?.peer != peer) pairings[peer]?.completeExceptionally(IllegalStateException("Room closed"))
        handshakes.remove("web:$peer")?.completeExceptionally(IllegalStateException("Room closed"))
        pending.values.filter { it.kind == "web" && it.peer == peer }.forEach { it.result.completeExceptionally(IllegalStateException("Room closed")) }
        // Ignore closes from a relay link that has since been replaced.
        if (peer == selected && relay === link) { relayReady = false; webLastSeen.remove(peer); webProbe = null; state("web", error = error) }
      }
    }
  }

  suspend fun openRelayRoom(peer: String, invitation: String? = null, handoff: Boolean = false) {
    // Requires an open phone session or an active car session before joining a room.
    if (!phoneSessionOpen && !carActive) throw IllegalStateException("Open Mitarex to connect"); relayLink().join(peer, invitation, handoff)
  }
  fun closeRelayRoom(peer: String) { relay?.leave(peer) }

  /**
   * Opens the relay room for the selected peer at most once at a time; other callers wait on
   * relayOpening and see its result.
   */
  suspend fun connect(url: String) {
    var claimed: CompletableDeferred<Unit>? = null
    try {
      if (url.isEmpty()) throw IllegalArgumentException("Relay is disabled. Use Bluetooth.")
      // Only an open phone or car session may connect.
      if (!phoneSessionOpen && !carActive) throw IllegalStateException("Open Mitarex to connect")
      if (relayUrl != url) { closeRelay(); relayUrl = url }
      // With no peer selected, only the link itself is created.
      if (selected.isEmpty()) { relayLink(); return }
      if (relay?.connected(selected) == true) return
      // Awaiting an in-flight open rethrows its failure to this caller too.
      relayOpening?.let { it.await(); return }
      val opening = CompletableDeferred<Unit>().also { claimed = it; relayOpening = it }
      relayAttempts++; state("web", connecting = true); val peer = selected
      try {
        openRelayRoom(peer)
        // The selection can change while the room opens; the room is then not marked ready for the
        // new peer.
        if (selected == peer) {
          relayReady = true; relayConnectedAt = SystemClock.elapsedRealtime(); webLastSeen.clear(); state("web", connected = true)
        }
        opening.complete(Unit)
        // Announce the session to the device.
        scope.launch { runCatching { send(peer, JSONObject().put("type", "event").put("name", "session").toString(), "web", false) } }
      } catch (error: Exception) { opening.completeExceptionally(error); state("web", error = error.message); throw error }
    } finally { claimed?.let { if (relayOpening === it) relayOpening = null } }
  }

  /**
   * Opens a Bluetooth link and either pairs over it or authorizes it with a ble-session request,
   * then makes it the selected peer; returns the peer key and device address.
   */
  suspend fun connectBluetooth(address: String, expected: String?, pairingSession: Boolean): JSONObject {
    if (!phoneSessionOpen && !carActive) throw IllegalStateException("Open Mitarex to connect"); if (bleBusy) throw IllegalStateException("Bluetooth is already connecting")
    // bleBusy is set before any suspension so a second caller fails fast; closeBluetooth drops an
    // earlier link and rejects its pending requests.
    bleBusy = true; bluetoothAttempts++; closeBluetooth(); val started = SystemClock.elapsedRealtime()
    Log.d("MitarexBluetooth", "Connection attempt $bluetoothAttempts")
    state("bluetooth", connecting = true, peer = expected.orEmpty())
    // lateinit lets the disconnect callback compare against this exact link.
    lateinit var link: BleLink
    link = BleLink(context, { value -> scope.launch { runCatching { receive(JSONObject(value), "bluetooth") } } }) {
      scope.launch {
        // A disconnect of a link that is no longer current is ignored; otherwise pending Bluetooth
        // requests fail and a retry is scheduled.
        if (ble === link) { ble = null; bleAuthorized = false; rejectPending("bluetooth"); state("bluetooth", peer = expected ?: link.peer); retryBluetooth() }
      }
    }.also { ble = it }
    try {
      link.open(address, pairingSession, { peers.has(it) }, expected)
      val peer = link.peer
      if (pairingSession) {
        // The waiter is registered before the request is sent so a fast pair-response is not
        // missed.
        val waiter = CompletableDeferred<JSONObject>(); pairings[peer] = waiter
        try {
          // handshake = true allows this send before the link is authorized.
          send(peer, JSONObject().put("type", "ble-pair-request").put("publicKey", publicKey)
            .put("storagePublicKey", recordingKeys!!.publicKey)
            .put("requestId", UUID.randomUUID().toString()).put("label", "Android app").toString(), "bluetooth", true)
          withTimeout(20_000L) { waiter.await() }
        } finally { pairings.remove(peer) }
      } else {
        if (peers.has(peer)) request(peer, JSONObject().put("type", "ble-session"), "bluetooth", 10_000L, true)
        else throw IllegalStateException("Pair this device before connecting")
      }
      // Re-checked after the suspending steps, because the link may have been replaced, dropped or
      // the peer forgotten meanwhile.
      if (ble !== link || !link.connected || !peers.has(peer)) throw IllegalStateException("Bluetooth connection was replaced")
      // The address is stored for the peer and the peer becomes the selection, so later ticks
      // reconnect to this device.
      bleAuthorized = true; lastBleReceive = SystemClock.elapsedRealtime(); bleRetryDelay = 500L; devices.put(peer, address); selected = peer; persist()
      state("bluetooth", connected = true, peer = peer)
      // Milliseconds are sufficient to identify slow BLE writes without exposing
      // a stable radio-level address or identifier.
      Log.i("MitarexBluetooth", "Authorized after ${SystemClock.elapsedRealtime() - started} ms")
      syncClock(peer)
      return JSONObject().put("publicKey", peer).put("deviceId", address)
    } catch (error: Exception) {
      val elapsed = SystemClock.elapsedRealtime() - started
      Log.w("MitarexBluetooth", "Connection failed after $elapsed ms: ${error.javaClass.simpleName}")
      link.close(); if (ble === link) { ble = null; bleAuthorized = false }
      // State is only reported while a phone or car session still exists.
      if (phoneSessionOpen || carActive) state("bluetooth", peer = expected ?: link.peer, error = error.message ?: "Bluetooth connection failed")
      throw error
    }
    finally { bleBusy = false; if (!pairingSession) retryBluetooth() }
  }

  /**
   * Checks the envelope and its sender, lets the transport's secure session process the payload,
   * sends any handshake reply and passes decrypted text on.
   */
  internal suspend fun receive(body: JSONObject, kind: String) {
    // Bluetooth peer frames addressed to another app are ignored.
    if (kind == "bluetooth" && body.optString("type") == "peer" && body.optString("to") != publicKey) return
    if (body.optString("type") == "error") { emit("error", JSONObject().put("message", body.optString("error"))); return }
    // Frames that fail these checks throw, and the Bluetooth callback swallows the error through
    // runCatching.
    check(body.getString("type") == "peer" && body.getString("to") == publicKey)
    val from = body.getString("from")
    // Over Bluetooth the sender must be the peer the link was opened to.
    if (kind == "bluetooth") check(from == ble?.peer) { "Unexpected Bluetooth sender" }
    val wire = JSONObject(body.getString("payload"))
    // Status payloads are exempt from the recipient check; every other payload must name this app.
    check(wire.getString("from") == from && (wire.optString("type") == "status" || wire.getString("to") == publicKey)) { "Session envelope mismatch" }
    val processed = sessions.getValue(kind).receive(wire)
    processed.reply?.let { sendWire(it, kind) }
    // A frame that completes the handshake releases the establish waiter for this transport and
    // peer.
    if (processed.ready) handshakes["$kind:$from"]?.complete(Unit)
    val text = processed.text ?: return
    receiveText(text, from, kind)
  }

  private suspend fun receiveText(text: String, from: String, kind: String) {
    // Updates counters and receive times before dispatch; only web frames from paired peers count
    // for relay health, and any Bluetooth frame resets the 30 s link deadline.
    messagesReceived++; lastSeen[from] = System.currentTimeMillis(); if (kind == "web" && peers.has(from)) {
      webLastSeen[from] = SystemClock.elapsedRealtime(); if (webProbe?.peer == from) webProbe = null
    }; if (kind == "bluetooth") lastBleReceive = SystemClock.elapsedRealtime()
    emit("activity", JSONObject().put("kind", kind).put("peer", from))
    // Replies carry either id or requestId; a reply whose peer or transport differs from the
    // request is not consumed and falls through to normal handling.
    val message = JSONObject(text); val unifiedId = message.optString("id").ifEmpty { message.optString("requestId") }; pending[unifiedId]?.let { request ->
      if (request.peer != from || request.kind != kind) return@let
      // JSON-RPC nests errors; a plain top-level error string is accepted too.
      if (message.has("error")) request.result.completeExceptionally(IllegalStateException(message.optJSONObject("error")?.optString("message") ?: message.optString("error")))
      else if (message.optString("type") == "ble-session") { check(message.optBoolean("ready")); request.result.complete(true) }
      else if (message.optString("jsonrpc") == "2.0" && message.has("result")) request.result.complete(message.opt("result"))
      // A matched reply is always consumed, even when none of the branches above completed it.
      return
    }; when (message.optString("type")) {
      // Bluetooth latency replies.
      "ble-pong" -> { if (kind == "bluetooth" && message.optString("id") == blePingId) { emit("bleLatency", JSONObject().put("peer", from).put("milliseconds", SystemClock.elapsedRealtime() - blePingSentAt)); blePingId = "" }; syncClock(from); return }
      "ble-error" -> { pairings[from]?.completeExceptionally(IllegalStateException(message.optString("error"))); emit("pairError", message.put("from", from)); syncClock(from); return }
      "event" -> {
        // Live state is only accepted from paired peers.
        val eventName = message.getString("name")
        if (eventName == "liveState" && !peers.has(from)) return
        // The live-state decoder may return null, and the event is then dropped.
        val payload = if (eventName == "liveState") liveStates.receive(from, kind, message.optJSONObject("payload")) ?: return else message.opt("payload")
        val event = JSONObject().put("name", eventName).put("payload", payload).put("from", from).put("receivedAt", System.currentTimeMillis())
        if (eventName == "liveState" && peers.has(from)) {
          latest[from] = event; val statePayload = payload as? JSONObject
          navigationProxy.update(from, statePayload?.optJSONArray("navigationRequests"), scope)
          // A device name reported in live state updates the stored label.
          statePayload?.optString("deviceName")?.takeIf { it.isNotBlank() }?.let { name ->
            if (peers.getJSONObject(from).optString("label") != name) { peers.getJSONObject(from).put("label", name); persist() }
          }
        }
        // Observers get a copy so the stored latest event stays unchanged.
        emit("event", JSONObject(event.toString())); syncClock(from); return
      }
    }; if (message.optString("type") == "pair-response") { val waiter = pairings[from] ?: return; check(message.getString("publicKey") == from); val peer = JSONObject().put("publicKey", from).put("label", message.optString("name").ifEmpty { message.optString("device-type", "Device") }).put("deviceType", message.optString("device-type")); peers.put(from, peer); persist(); waiter.complete(peer); emit("paired", JSONObject().put("peer", peer)); syncClock(from); return }; emit("message", JSONObject().put("from", from).put("text", text).put("kind", kind))
    syncClock(from)
  }
  /**
   * Returns false rather than throwing when there is no route: no relay, a relay send that fails,
   * or a Bluetooth link that is down or connected to another peer.
   */
  private suspend fun sendWire(wire: JSONObject, kind: String): Boolean = JSONObject().put("type", "peer").put("from", publicKey).put("to", wire.getString("to")).put("payload", wire.toString()).let { envelope ->
    if (kind != "bluetooth") relay?.send(envelope) == true else ble?.let { if (it.connected && it.peer == wire.getString("to")) { it.send(envelope.toString()); true } else false } == true
  }
  private suspend fun establish(peer: String, kind: String) {
    // A second caller for the same transport and peer waits up to 15 s for the running handshake
    // instead of starting another.
    val secure = sessions.getValue(kind); if (secure.ready(peer)) return; val key = "$kind:$peer"; handshakes[key]?.let { withTimeout(15_000L) { it.await() }; return }; val waiter = CompletableDeferred<Unit>(); handshakes[key] = waiter
    try {
      val start = secure.begin(peer); if (!sendWire(start, kind)) throw IllegalStateException("Could not start secure session")
      withTimeout(15_000L) { waiter.await() }
    } finally { if (handshakes[key] === waiter) handshakes.remove(key) }
  }
  /**
   * Routes over Bluetooth only when it is not excluded by preferred "web", the link is connected
   * to this peer and is authorized or handshake is true; otherwise web. Returns false when the
   * preferred transport is unavailable or the relay cannot reach the peer.
   */
  suspend fun send(to: String, text: String, preferred: String? = null, handshake: Boolean = false): Boolean {
    if (identity == null) throw IllegalStateException("App identity is not loaded")
    val blePeer = ble; val transport = if (preferred == "web" || blePeer?.peer != to || blePeer?.connected != true || (!bleAuthorized && !handshake)) "web" else "bluetooth"
    if (preferred == "bluetooth" && transport != "bluetooth") return false; if (transport == "web" && relay?.canSend(to) != true) return false
    // Capacity and ciphertext state are only valid for one logical connection.
    val generation = transportRevision[transport] ?: 0; val peerGeneration = peerRevision[to]
    establish(to, transport); val mutex = sends.getValue(transport); mutex.withLock {
      check((transportRevision[transport] ?: 0) == generation) { "Device connection changed" }
      check(transport != "web" || peerGeneration == peerRevision[to]) { "Device room changed" }
      // Ping id and send time are recorded inside the lock, right before the encrypted frame goes
      // out.
      if (transport == "bluetooth") runCatching { JSONObject(text) }.getOrNull()?.takeIf { it.optString("type") == "ble-ping" }?.let { blePingId = it.getString("id"); blePingSentAt = SystemClock.elapsedRealtime() }
      return sendWire(sessions.getValue(transport).encrypt(to, text), transport)
    }
  }

  // IDs belong to their intended peer.
  private suspend fun request(peer: String, body: JSONObject, kind: String, timeoutMs: Long, handshake: Boolean): Any? {
    // A ble-session request carries its id as requestId, every other request as id, matching what
    // receiveText looks up.
    val id = UUID.randomUUID().toString(); body.put(if (body.optString("type") == "ble-session") "requestId" else "id", id)
    // The waiter is registered before sending so a fast reply finds it.
    val waiter = CompletableDeferred<Any?>(); pending[id] = Pending(peer, kind, waiter)
    return try {
      withTimeout(timeoutMs) {
        // The send itself counts against the timeout.
        if (!send(peer, body.toString(), kind, handshake)) throw IllegalStateException("Device transport is not connected")
        waiter.await()
      }
    } catch (_: TimeoutCancellationException) { throw IllegalStateException("${body.optString("method", "Bluetooth session")} timed out") } finally { pending.remove(id) }
  }
  suspend fun call(peer: String, method: String, params: Any?, timeout: Long): Any? {
    // Calls other than startStream use Bluetooth when it is authorized for the peer.
    val streaming = method == "startStream"
    // startStream always uses the relay; other calls use Bluetooth only when the authorized link
    // is to this peer.
    val transport = if (streaming || !bleAuthorized) "web" else if (ble?.peer == peer) "bluetooth" else "web"
    if (streaming && !relayReady) throw IllegalStateException("Connect to the internet for video")
    val body = JSONObject().put("jsonrpc", "2.0").put("method", method)
    if (params != null && params != JSONObject.NULL) body.put("params", params)
    // The timeout is clamped: 0 becomes 100 ms and 600000 becomes 180000 ms.
    return request(peer, body, transport, timeout.coerceIn(100L, 180_000L), false)
  }
  fun connection(peer: String): JSONObject = JSONObject()
    .put("bluetooth", bleAuthorized && ble?.peer == peer)
    // A recent decrypted relay frame marks the internet route as live.
    .put("internet", relayReady && webLastSeen[peer]?.let { SystemClock.elapsedRealtime() - it < 12_000L } == true)
  /** Checks the relay route to a paired peer with a bounded echo request. */
  suspend fun probeInternet(peer: String) {
    // Does nothing when the relay is not ready or the peer is unknown; a missing reply fails after
    // 5 s.
    if (relayReady && peers.has(peer)) request(peer, JSONObject().put("jsonrpc", "2.0").put("method", "echo").put("params", JSONObject().put("s", "car")), "web", 5_000L, false)
  }
  suspend fun pair(token: String): JSONObject {
    // The second dot-separated segment of the token is decoded only to find the peer key, and the
    // whole token is then verified against that key.
    val payload = JSONObject(String(SessionCrypto.unb64(token.split('.')[1]), Charsets.UTF_8)); val peer = payload.getString("to")
    val verified = SessionCrypto.verifyToken(token, peer); check(verified.getString("type") == "pair")
    // The room is joined with the token's jti as invitation before checking for an existing
    // pairing with this peer.
    openRelayRoom(peer, verified.getString("jti")); check(!pairings.containsKey(peer)) { "Pairing is already in progress" }; val waiter = CompletableDeferred<JSONObject>(); pairings[peer] = waiter
    try {
      check(send(peer, JSONObject().put("type", "pair-request").put("publicKey", publicKey)
          .put("storagePublicKey", recordingKeys!!.publicKey)
          .put("pairToken", token).put("label", "Android app").toString(), "web", false))
      // The waiter is completed by a pair-response in receiveText, which also stores the peer.
      return withTimeout(20_000L) { waiter.await() }
    } finally { pairings.remove(peer) }
  }
  /**
   * Cancelling the waiter makes a waiting pair() call end with cancellation.
   */
  fun cancelPair(peer: String) { pairings.remove(peer)?.cancel() }
  suspend fun authenticatedRequest(service: String, path: String, method: String, body: String?): JSONObject {
    val requester = authenticatedHttp ?: throw IllegalStateException("App identity is not loaded"); return requester.request(service, path, method, body)
  }
  /**
   * Leaves the relay room, drops a Bluetooth link to this peer, removes its stored data, clears
   * the selection if it matched and persists.
   */
  fun forget(peer: String) { closeRelayRoom(peer); if (ble?.peer == peer) closeBluetooth(); peers.remove(peer); devices.remove(peer); latest.remove(peer); lastSeen.remove(peer); webLastSeen.remove(peer); if (selected == peer) selected = ""; persist() }

  private fun syncClock(peer: String) {
    if (!peers.has(peer)) return; val now = SystemClock.elapsedRealtime()
    // The default of -60000 lets the first call through; a later call for the same peer within 60
    // s of uptime is skipped.
    if (now - (clockSyncs[peer] ?: -60_000L) < 60_000L) return; clockSyncs[peer] = now
    // Fetches a challenge from the device and answers it with the phone's wall-clock time; any
    // failure is ignored.
    scope.launch { runCatching { val challenge = call(peer, "getTimeChallenge", null, 10_000L) as JSONObject; val sync = JSONObject().put("challenge", challenge.getString("challenge")).put("unixTimeMs", System.currentTimeMillis()); call(peer, "syncTime", sync, 10_000L) } }
  }
  internal fun rejectPending(kind: String) {
    // The revision is bumped first so sends already past establish fail their check, then the
    // transport's session state is cleared.
    transportRevision[kind] = (transportRevision[kind] ?: 0) + 1; sessions[kind]?.clear()
    handshakes.filterKeys { it.startsWith("$kind:") }.values.forEach { it.completeExceptionally(IllegalStateException("$kind connection closed")) }
    handshakes.keys.removeAll { it.startsWith("$kind:") }
    // Pending entries are only failed here; each request removes its own entry in its finally
    // block.
    pending.values.filter { it.kind == kind }.forEach { it.result.completeExceptionally(IllegalStateException("$kind connection closed")) }
  }
  private fun closeRelay() {
    // relay is cleared before closing, so the old link's close callback skips its state update;
    // cancelling relayOpening fails callers waiting in connect.
    val current = relay; relay = null; relayReady = false; webProbe = null; webLastSeen.clear(); current?.close(); relayOpening?.cancel(); relayOpening = null
    rejectPending("web"); state("web")
  }
  private fun closeBluetooth() {
    // ble is cleared before closing, so the link's disconnect callback neither reports nor
    // schedules a retry.
    bleRetry?.cancel(); bleRetry = null; blePingId = ""; val current = ble; ble = null; bleAuthorized = false; current?.close()
    rejectPending("bluetooth"); val peer = current?.peer ?: selected; state("bluetooth", peer = peer)
  }

  /**
   * With no kind, also stops the loop and clears cached events, clock syncs and pairings; "web"
   * closes only the relay and "bluetooth" only Bluetooth.
   */
  fun close(kind: String? = null) {
    if (kind == null) { loop?.cancel(); loop = null; latest.clear(); lastSeen.clear(); clockSyncs.clear(); pairings.values.forEach { it.cancel() }; pairings.clear() }
    if (kind != "bluetooth") closeRelay()
    if (kind != "web") closeBluetooth()
  }
}
