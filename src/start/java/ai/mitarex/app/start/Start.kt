package ai.mitarex.app.start

import ai.mitarex.stubs.CloudServer
import ai.mitarex.stubs.DeviceStandIn
import ai.mitarex.stubs.NavigationServer
import ai.mitarex.stubs.RelayServer
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's start (README): Robolectric is Android. It starts the relay, cloud, navigation and
 * device stand-ins, launches MainActivity, and then does only the web layer's part: each input line
 * {"pluginId","methodName","options"} is posted to the bridge, and each reply and each session or
 * change event sent back to the web view is printed. Lines for the stand-in device: `token` prints
 * a new pair token, `device send <text>` sends a message to the phone, `device ignition on|off` and
 * `device alerts on|off` flip its switches, `device navigate <query>` puts a navigation request in
 * its live state and `device responses` prints what the phone wrote back; `device pairing on|off`
 * and `device out of range` / `device in range` for its Bluetooth side. The user's part on screen:
 * `allow` or `deny` answers the permission prompt, `tap N` taps row N of the dialog, `disconnect`
 * taps the notification's Disconnect action, `remove task` swipes the app away, `background` /
 * `foreground` leaves the app and comes back. Android's part: `dark on|off` changes the system's
 * night mode and delivers the configuration change to the activity; BackgroundConnectionService
 * runs when the app starts it (its notification title is printed). `car` or `car cluster` starts the car app through the
 * car host's stand-in (CarHost), whose lines are in [CarLines]. `quit` or end of input stops the
 * activity as Android would.
 */
object Start {
  @JvmStatic fun main(args: Array<String>) {
    exitProcess(if (JUnitCore.runClasses(PhoneApp::class.java).wasSuccessful()) 0 else 1)
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, DevicePeripheral::class])
class PhoneApp {
  @Test fun run() {
    val relay = RelayServer().open()
    val cloud = CloudServer().start()
    val navigation = NavigationServer().start()
    val device = DeviceStandIn(relay.url).start()
    val web = WebLayer().start()
    DevicePeripheral.advertise(device, web.activity)
    println("relay ${relay.url}")
    println("cloud ${cloud.url}")
    println("device ${device.publicKey} pair token ${device.pairToken()}")
    web.post("DeviceSession", "addListener", JSONObject().put("eventName", "session"))
    web.post("Appearance", "addListener", JSONObject().put("eventName", "change"))
    val lines = LinkedBlockingQueue<String>()
    Thread { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }.apply { isDaemon = true }.start()
    println("ready")
    val car = CarLines()
    fun printReceived() {
      web.received().forEach { println(if (it.optString("methodName") != "addListener") "reply $it" else "event $it") }
      val service = web.service
      web.runServices()
      if (web.service != service) println(web.service?.let { "service foreground: ${shadowOf(shadowOf(it.get()).lastForegroundNotification).contentTitle}" } ?: "service stopped")
      car.print()
    }
    while (true) {
      printReceived()
      val line = lines.poll()?.trim() ?: run { web.pump(50); null } ?: continue
      try {
        when {
          line == "quit" -> { web.pump(1000); printReceived(); break }
          line == "token" -> println("pair token ${device.pairToken()}")
          line.startsWith("device send ") -> device.paired.keys.forEach { device.send(it, line.removePrefix("device send ")) }
          line.startsWith("device ignition ") -> device.ignition = line.endsWith(" on")
          line.startsWith("device pairing ") -> { device.pairingMode = line.endsWith(" on"); DevicePeripheral.advertise(device, web.activity) }
          line == "device out of range" -> DevicePeripheral.drop(device)
          line == "device in range" -> DevicePeripheral.advertise(device, web.activity)
          line == "dark on" || line == "dark off" -> web.dark(line == "dark on")
          line == "background" -> web.background()
          line == "foreground" -> web.foreground()
          line == "allow" || line == "deny" -> web.answerPermission(line == "allow")
          line.startsWith("tap ") -> web.tap(line.removePrefix("tap ").toInt())
          line == "disconnect" -> web.service?.let { it.withIntent(android.content.Intent(web.activity, ai.mitarex.app.BackgroundConnectionService::class.java).setAction("stop")).startCommand(0, 2) }
          line == "remove task" -> web.service?.get()?.onTaskRemoved(android.content.Intent())
          line.startsWith("device navigate ") -> println("navigation request ${device.requestNavigation(line.removePrefix("device navigate "))}")
          line == "device responses" -> device.navigationResponses.forEach { (id, response) -> println("navigation response $id $response") }
          line.startsWith("device alerts ") -> device.alerts = line.endsWith(" on")
          car.handle(line) -> Unit
          line.startsWith("{") -> JSONObject(line).let { web.post(it.getString("pluginId"), it.getString("methodName"), it.optJSONObject("options") ?: JSONObject()) }
          line.isNotEmpty() -> println("unknown line: $line")
        }
      } catch (error: Exception) {
        println("error ${error.message}")
      }
    }
    car.host?.end()
    web.stop()
    device.stop()
    navigation.stop()
    cloud.stop()
    relay.stop()
  }
}

/**
 * The car host's and driver's lines: `car` / `car cluster` start a session, `type <text>` and
 * `submit <text>` use the search box, `click N` clicks row N, `action <title or N>` clicks an action
 * of the template, `toggle N` flips row N's toggle, `stop navigation` is the host's stop,
 * `scroll <dx> <dy>` and `scale <factor>` move the map, `car map` prints what the map holds,
 * `open q=<text>` sends a navigation intent, `end` ends the session. Each new template of the top
 * screen, trip, navigation start or end and alert is printed.
 */
class CarLines {
  var host: CarHost? = null
    private set
  private val done = object : androidx.car.app.OnDoneCallback {}
  private var template = ""
  private var trips = 0
  private var started = 0
  private var ended = 0
  private var alert: androidx.car.app.model.Alert? = null

  private fun rows(template: androidx.car.app.model.Template): List<androidx.car.app.model.Row> = when (template) {
    is androidx.car.app.model.SearchTemplate -> template.itemList?.items.orEmpty()
    is androidx.car.app.model.ListTemplate -> template.singleList?.items.orEmpty()
    is androidx.car.app.navigation.model.MapWithContentTemplate -> rows(template.contentTemplate)
    else -> emptyList()
  }.filterIsInstance<androidx.car.app.model.Row>()

  private fun actions(template: androidx.car.app.model.Template) = when (template) {
    is androidx.car.app.navigation.model.NavigationTemplate -> template.actionStrip?.actions.orEmpty()
    else -> emptyList()
  }

  /** Handles a car line; false when the line is not one. */
  fun handle(line: String): Boolean {
    val words = line.split(" ", limit = 2)
    if (line == "car map") {
      println("car map ${host?.let { CarHost.describe(it.map) } ?: "no car session"}")
      return true
    }
    if (words[0] == "car") {
      host?.end()
      host = CarHost(cluster = line == "car cluster").start()
      template = ""; trips = 0; started = 0; ended = 0
      return true
    }
    val car = host ?: return false
    val argument = words.getOrElse(1) { "" }
    val template = car.template()
    when (words[0]) {
      "type" -> (template as androidx.car.app.model.SearchTemplate).searchCallbackDelegate.sendSearchTextChanged(argument, done)
      "submit" -> (template as androidx.car.app.model.SearchTemplate).searchCallbackDelegate.sendSearchSubmitted(argument, done)
      "click" -> rows(template)[argument.toInt()].onClickDelegate!!.sendClick(done)
      "toggle" -> rows(template)[argument.toInt()].toggle!!.let { it.onCheckedChangeDelegate.sendCheckedChange(!it.isChecked, done) }
      "action" -> actions(template).let { list -> list.firstOrNull { it.title?.toString() == argument } ?: list[argument.toInt()] }.onClickDelegate!!.sendClick(done)
      "stop" -> car.navigation.navigationManagerCallback!!.onStopNavigation()
      "scroll" -> argument.split(" ").let { car.app.surfaceCallback!!.onScroll(it[0].toFloat(), it[1].toFloat()) }
      "scale" -> car.app.surfaceCallback!!.onScale(-1f, -1f, argument.toFloat())
      "open" -> car.session.onNewIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("google.navigation:$argument")))
      "end" -> { car.end(); host = null }
      else -> return false
    }
    return true
  }

  fun print() {
    val car = host ?: return
    val drawn = CarHost.describe(car.template())
    if (drawn != template) println("car template $drawn")
    template = drawn
    car.navigation.tripsSent.drop(trips).forEach { println("car ${CarHost.describe(it)}") }
    trips = car.navigation.tripsSent.size
    if (car.navigation.navigationStartedCount > started) println("car navigation started")
    if (car.navigation.navigationEndedCount > ended) println("car navigation ended")
    started = car.navigation.navigationStartedCount; ended = car.navigation.navigationEndedCount
    if (car.alerts.showing != alert) println(car.alerts.showing?.let { "car alert ${it.title} | ${it.subtitle}" } ?: "car alert dismissed")
    alert = car.alerts.showing
  }
}
