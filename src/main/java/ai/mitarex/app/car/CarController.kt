/*
 * Keeps one shared controller that links a car screen to the selected paired device, counting
 * users so the last close tears it down. Starting it subscribes to session messages and runs two
 * loops: one rebuilds navigation and device state every second, the other probes the peer's
 * internet link every five seconds. Each update reads the newest liveState event and, when its
 * navigation revision changes, fetches a route in the background. Device requests go through a
 * busy flag, and observers are notified after every state change.
 */
package ai.mitarex.app.car

import ai.mitarex.app.core.CarDeviceState
import ai.mitarex.app.core.CarNavigationState
import ai.mitarex.app.core.DeviceSession
import ai.mitarex.app.core.NavPoint
import ai.mitarex.app.core.NavigationClient
import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class CarController private constructor(context: Context) {
  companion object {
    private var shared: CarController? = null
    private var users = 0
    /**
     * The first call builds the controller from the application context and starts it; every call,
     * including the first, adds one user, so each acquire needs a matching close.
     */
    fun acquire(context: Context): CarController = (shared ?: CarController(context.applicationContext).also {
      shared = it
      it.start()
    }).also { users++ }
  }
  val core = DeviceSession.get(context)
  val api = NavigationClient(core)
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * A linked set keeps registration order and ignores an observer added twice.
   */
  private val observers = linkedSetOf<() -> Unit>()
  var state = CarNavigationState.from(null); private set
  internal var device = CarDeviceState.from(null, JSONObject()); private set
  var route = emptyList<NavPoint>(); private set
  var preview: JSONObject? = null; private set
  var destinationName = "Destination"; private set
  var busy = false; private set
  var initialized = false; private set
  var error = ""; private set
  private var unsubscribe: (() -> Unit)? = null
  private var routeKey = ""
  private var routeTask: Job? = null
  private var lastPeer = ""
  val peer get() = core.selectedPeer
  val label: String get() = core.snapshot().optJSONObject("peers")?.optJSONObject(peer)?.optString("label", "Mitarex") ?: "Mitarex"

  fun observe(observer: () -> Unit): () -> Unit {
    observers += observer
    return { observers -= observer }
  }

  /**
   * Iterating over a copy lets an observer unsubscribe from inside its own callback.
   */
  private fun changed() { observers.toList().forEach { it() } }

  fun start() {
    try {
      // Without an identity no loops start and initialized stays false, so the screen only shows
      // this error.
      if (!core.hasIdentity()) { error = "Open Mitarex on your phone and pair a device first."; return }
      core.initialize(); initialized = true
      val peers = core.snapshot().getJSONObject("peers")
      // If the saved peer is no longer paired, the first paired peer is selected instead.
      if (!peers.has(peer) && peers.length() > 0) core.selectPeer(peers.keys().next())
      core.setCarActive(true)
      unsubscribe = core.observe { when (it.optString("type")) { "event", "snapshot", "transport", "paired" -> update() } }
      // Refresh the state every second and probe the selected peer's internet link every five seconds.
      scope.launch { while (isActive) { update(); delay(1_000) } }
      scope.launch { while (isActive) { if (peer.isNotEmpty()) runCatching { core.probeInternet(peer) }; delay(5_000) } }
    } catch (e: Exception) { error = e.message ?: "Could not load the app identity" }
  }

  private fun update() {
    // Switching peers discards the old peer's route, preview and destination name.
    if (lastPeer != peer) { lastPeer = peer; routeKey = ""; routeTask?.cancel(); route = emptyList(); preview = null; destinationName = "Destination" }
    val events = core.snapshot().getJSONArray("events").let { list -> List(list.length()) { list.getJSONObject(it) } }
    // Takes the first liveState event from the selected peer in the order of the snapshot's event
    // list.
    val event = events.firstOrNull { it.optString("from") == peer && it.optString("name") == "liveState" }
    state = CarNavigationState.from(event)
    device = CarDeviceState.from(event, core.connection(peer))
    if (state.fresh && state.destination == null) { routeKey = ""; routeTask?.cancel(); routeTask = null; route = emptyList(); preview = null }
    val current = state.destination
    val revision = event?.optJSONObject("payload")?.optJSONObject("navigation")?.optString("revision", "").orEmpty()
    if (current != null && revision.isNotEmpty()) {
      // Peer "a" with revision "7" gives key "a:7", so the one-second loop fetches the route once
      // per revision instead of on every tick.
      val key = "$peer:$revision"
      if (key != routeKey) {
        routeKey = key; routeTask?.cancel(); route = emptyList(); preview = null
        val deviceId = peer
        // On failure the task waits two seconds and then clears the key, so a later update fetches
        // the route again.
        routeTask = scope.launch {
          try {
            val result = api.route(deviceId, revision)
            // A newer revision or peer switch has replaced the key, so this result is stale and
            // dropped.
            if (key != routeKey) return@launch
            preview = result
            val coordinates = result.getJSONObject("geometry").getJSONArray("coordinates")
            // Coordinates are stored as [longitude, latitude] pairs, hence index 1 then 0; points
            // NavPoint.parse rejects are left out.
            route = (0 until coordinates.length()).mapNotNull { NavPoint.parse(JSONObject().put("latitude", coordinates.getJSONArray(it).getDouble(1)).put("longitude", coordinates.getJSONArray(it).getDouble(0))) }
            error = ""; changed()
          } catch (_: Exception) { if (key == routeKey) { delay(2_000); routeKey = "" } }
        }
      }
    } else if (state.fresh) { routeTask?.cancel(); routeKey = ""; route = emptyList(); preview = null }
    changed()
  }

  fun setMetric(enabled: Boolean) = setBoolean("IsMetric", "Speed units", enabled) { it.metric }

  /**
   * Does nothing while busy or when the device does not report the setting. Otherwise it saves the
   * value, polls every 100 ms for up to five seconds until live state shows it, and fails if the
   * peer changed meanwhile.
   */
  private fun setBoolean(key: String, title: String, enabled: Boolean, current: (CarDeviceState) -> Boolean?) {
    if (busy || current(device) == null) return
    val deviceId = peer
    operation {
      val saved = core.call(deviceId, "saveParams", JSONObject().put("params_to_update", JSONObject().put(key, enabled)), 10_000)
      check((saved as? JSONObject)?.optString(key) == "ok") { "The device did not accept $title" }
      withTimeoutOrNull(5_000) { while (peer == deviceId && current(device) != enabled) delay(100) }
      check(peer == deviceId && current(device) == enabled) { "$title was not confirmed by the device" }
    }
  }
  /**
   * Unlike operation, this throws when busy or when the destination is invalid; the name is kept
   * only if the same peer is still selected.
   */
  suspend fun navigate(destination: JSONObject) { checkNotNull(NavPoint.parse(destination)) { "Invalid destination" }; check(!busy) { "Wait for the current navigation request" }; busy = true; error = ""; changed(); val deviceId = peer; try { api.navigate(deviceId, destination); check(peer == deviceId) { "The selected device changed" }; destinationName = destination.optString("name", "Destination") } finally { busy = false; changed() } }
  /**
   * The local route is cleared only after api.stop succeeds; if it throws, the route stays and the
   * message becomes the error.
   */
  fun stopNavigation() = operation { api.stop(peer); routeTask?.cancel(); routeKey = ""; route = emptyList(); preview = null }

  fun operation(action: suspend () -> Unit) {
    if (busy) return
    busy = true; error = ""; changed()
    // Cancellation is rethrown so it is not shown as an error, while busy is still reset.
    scope.launch { try { action() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "Device request failed" } finally { busy = false; changed() } }
  }

  fun close() {
    // Throws when closed more often than acquired; the last close stops all loops and clears
    // shared so the next acquire builds a new controller.
    check(users > 0); users--
    if (users > 0) return
    unsubscribe?.invoke(); unsubscribe = null; scope.cancel(); core.setCarActive(false); observers.clear(); shared = null
  }
}
