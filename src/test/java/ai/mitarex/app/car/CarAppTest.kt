package ai.mitarex.app.car

import ai.mitarex.app.newProcess
import ai.mitarex.app.start.CarHost
import ai.mitarex.app.start.RecordingWebView
import ai.mitarex.app.start.WebLayer
import ai.mitarex.stubs.DeviceStandIn
import ai.mitarex.stubs.RelayServer
import android.content.Intent
import android.net.Uri
import androidx.car.app.HostInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.Action
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.navigation.model.NavigationTemplate
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CarAppTest {
  private lateinit var relay: RelayServer
  private lateinit var device: DeviceStandIn
  private val web = WebLayer()
  private var car: CarHost? = null
  private val done = object : OnDoneCallback {}

  @Before fun start() {
    newProcess()
    // Because "shared" and "users" are static, they would otherwise carry one test's controller
    // and count into the next.
    CarController::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
    CarController::class.java.getDeclaredField("users").apply { isAccessible = true }.set(null, 0)
    relay = RelayServer().open()
    device = DeviceStandIn(relay.url).start()
    web.start()
  }

  /**
   * The car host ends first, while the web layer and servers it uses are still up.
   */
  @After fun stop() { car?.end(); web.stop(); device.stop(); relay.stop() }

  private fun pairedCar(intent: Intent = Intent(), cluster: Boolean = false): CarHost {
    val identity = web.call("DeviceSession", "initialize", JSONObject().put("serverUrls", JSONObject().put("relay", relay.url)))
      .getJSONObject("data").getString("publicKey")
    assertTrue(web.call("DeviceSession", "pair", JSONObject().put("identity", identity).put("token", device.pairToken())).getBoolean("success"))
    return CarHost(cluster, intent).start().also { car = it }
  }

  private fun controller(host: CarHost) = MitarexCarSession::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(host.session) as CarController

  /**
   * Templates other than search and list give no rows, and items that are not a Row are dropped.
   */
  private fun rows(host: CarHost): List<Row> = when (val template = host.template()) {
    is SearchTemplate -> template.itemList?.items.orEmpty()
    is ListTemplate -> template.singleList?.items.orEmpty()
    else -> emptyList()
  }.filterIsInstance<Row>()

  private fun click(action: Action) = action.onClickDelegate!!.sendClick(done)

  @Test fun unpairedHomeAsksToPairAndUnknownHostIsRefused() {
    val host = CarHost().start().also { car = it }
    assertFalse(host.validator.isValidHost(HostInfo("com.example.untrusted", 4242)))
    assertEquals("Open Mitarex on your phone and pair a device first.", (host.template() as MessageTemplate).message.toString())
  }

  @Test fun searchSelectGuideAndStop() {
    val host = pairedCar()
    val controller = controller(host)
    assertEquals(device.publicKey, controller.peer)
    // acquire() must return the controller the session already holds; closing it at once releases
    // the extra use.
    assertSame(controller, CarController.acquire(host.context).also { it.close() })
    // The map screen counts as ready once its action strip has two actions and the device link is
    // up. The first action opens search and the second opens settings.
    web.waitFor("the map template") { (host.template() as? NavigationTemplate)?.actionStrip?.actions?.size == 2 && controller.device.connected }

    click((host.template() as NavigationTemplate).actionStrip!!.actions[0])
    web.pump(50)
    (host.template() as SearchTemplate).searchCallbackDelegate.sendSearchTextChanged("main", done)
    web.waitFor("search results") { rows(host).size == 3 }
    assertEquals("Main Street Market", rows(host)[0].title.toString())
    rows(host)[0].onClickDelegate!!.sendClick(done)
    // Picking a result must start navigation exactly once and pop the search screen, leaving one
    // screen on the stack.
    web.waitFor("guidance to start") { host.navigation.navigationStartedCount == 1 && host.screens.stackSize == 1 }
    // The chosen destination is written to the device's NavDestination parameter.
    assertEquals("Main Street Market", device.params.getJSONObject("NavDestination").getString("name"))

    web.waitFor("the route preview") { controller.route.size == 2 && controller.preview != null }
    web.waitFor("the route on the map") { host.map!!.mapboxMap.style?.sources?.get("mitarex-route")?.optJSONObject("data")?.optJSONObject("geometry") != null }
    val style = host.map!!.mapboxMap.style!!
    // Every layer must name a source that exists in the style, and the two image names in the
    // symbol layer's icon-image expression must be registered images.
    style.layers.forEach { layer -> assertTrue(layer.toString(), style.sources.containsKey(layer.getString("source"))) }
    val icons = style.layers.single { it.getString("type") == "symbol" }.getJSONObject("layout").getJSONArray("icon-image")
    assertTrue(listOf(icons.getString(2), icons.getString(3)).all { it in style.images })
    assertEquals("Point", style.sources["mitarex-position"]!!.getJSONObject("data").getJSONObject("geometry").getString("type"))

    // With ignition on, the trip sent to the host must carry the arrival maneuver, and the
    // position source must move.
    device.ignition = true
    web.waitFor("a trip with the maneuver") { host.navigation.tripsSent.lastOrNull()?.steps?.firstOrNull()?.cue?.toString() == "Arrive at Main Street Market" }
    val start = style.sources["mitarex-position"]!!.getJSONObject("data").toString()
    web.waitFor("the position to move") { style.sources["mitarex-position"]!!.getJSONObject("data").toString() != start }
    assertNotNull(host.map!!.widgets.single().bitmap)

    // Stopping from the host must clear the device's destination and end navigation exactly once.
    host.navigation.navigationManagerCallback!!.onStopNavigation()
    web.waitFor("the destination to clear") { !device.params.has("NavDestination") }
    assertEquals(1, host.navigation.navigationEndedCount)
  }

  @Test fun settingsSaveUnitsOnTheDeviceAndUrgentAlertsShow() {
    val host = pairedCar()
    val controller = controller(host)
    // The toggle is used only after the device reports metric units, so switching it off is a real
    // change.
    web.waitFor("device state") { controller.device.metric == true }
    click((host.template() as NavigationTemplate).actionStrip!!.actions[1])
    web.pump(50)
    web.waitFor("the settings") { rows(host).any { it.title.toString() == "Use km/h" } }
    assertEquals("Mitarex v0", rows(host).first().title.toString())
    rows(host).first { it.title.toString() == "Use km/h" }.toggle!!.onCheckedChangeDelegate.sendCheckedChange(false, done)
    // The wait also requires busy to be false, so the save has finished before IsMetric and the
    // error text are checked.
    web.waitFor("the saved units") { controller.device.metric == false && !controller.busy }
    assertEquals(false, device.params.getBoolean("IsMetric"))
    assertEquals("", controller.error)

    device.ignition = true
    device.alerts = true
    web.waitFor("the urgent alert") { host.alerts.showing?.title?.toString() == "Take Control Immediately" }
    device.alerts = false
    web.waitFor("the alert to go") { host.alerts.showing == null }
  }

  @Test fun routeTransferNeedsTheDevicesRevision() {
    val controller = controller(pairedCar())
    web.waitFor("device state") { controller.device.connected }
    // runCatching inside async keeps each failure as a Result, so getCompleted() returns it
    // instead of throwing.
    val unknown = controller.scope.async { runCatching { controller.api.route(controller.peer, "ab".repeat(32)) } }
    val malformed = controller.scope.async { runCatching { controller.api.route(controller.peer, "not-a-revision") } }
    web.waitFor("the answers") { unknown.isCompleted && malformed.isCompleted }
    assertEquals("Unknown route revision", unknown.getCompleted().exceptionOrNull()?.message)
    // A malformed revision fails with IllegalArgumentException, while the 64-character hex string
    // fails with the message "Unknown route revision".
    assertTrue(malformed.getCompleted().exceptionOrNull() is IllegalArgumentException)
  }

  @Test fun queryIntentOpensSearchAndClusterDrawsBareMap() {
    val host = pairedCar(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=library")))
    web.waitFor("search from the intent") { rows(host).size == 1 }
    assertEquals("library", (host.template() as SearchTemplate).initialSearchText)
    // A new geo intent must replace the search that the first intent opened.
    host.session.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=station")))
    web.waitFor("search from the geo intent") { (host.template() as? SearchTemplate)?.initialSearchText == "station" }
    // car is set to null so teardown does not end this host a second time.
    host.end(); car = null

    // The cluster display must show only the app icon action, and a map with the route source but
    // no widgets.
    val cluster = CarHost(cluster = true).start().also { car = it }
    assertEquals(listOf(Action.TYPE_APP_ICON), (cluster.template() as NavigationTemplate).actionStrip!!.actions.map { it.type })
    web.waitFor("the cluster map") { cluster.map!!.mapboxMap.style?.sources?.containsKey("mitarex-route") == true }
    assertTrue(cluster.map!!.widgets.isEmpty())
  }
}
