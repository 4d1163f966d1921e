package ai.mitarex.app.start

import ai.mitarex.stubs.DeviceStandIn
import ai.mitarex.stubs.RelayServer
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start (README): Robolectric is Android. It starts the relay and device stand-ins on
 * free ports, launches MainActivity, and then does only the web layer's part: each input line
 * {"pluginId","methodName","options"} is posted to the bridge, and each reply and each session or
 * change event sent back to the web view is printed. Lines for the stand-in device: `token` prints
 * a new pair token, `device send <text>` sends a message to the phone. `quit` or end of input stops
 * the activity as Android would.
 */
object Start {
  @JvmStatic fun main(args: Array<String>) {
    exitProcess(if (JUnitCore.runClasses(PhoneApp::class.java).wasSuccessful()) 0 else 1)
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PhoneApp {
  @Test fun run() {
    val relay = RelayServer().open()
    val device = DeviceStandIn(relay.url).start()
    val web = WebLayer().start()
    println("relay ${relay.url}")
    println("device ${device.publicKey} pair token ${device.pairToken()}")
    web.post("DeviceSession", "addListener", JSONObject().put("eventName", "session"))
    web.post("Appearance", "addListener", JSONObject().put("eventName", "change"))
    val lines = LinkedBlockingQueue<String>()
    Thread { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }.apply { isDaemon = true }.start()
    println("ready")
    fun printReceived() = web.received().forEach { println(if (it.optString("methodName") != "addListener") "reply $it" else "event $it") }
    while (true) {
      printReceived()
      val line = lines.poll()?.trim() ?: run { web.pump(50); null } ?: continue
      try {
        when {
          line == "quit" -> { web.pump(1000); printReceived(); break }
          line == "token" -> println("pair token ${device.pairToken()}")
          line.startsWith("device send ") -> device.paired.keys.forEach { device.send(it, line.removePrefix("device send ")) }
          line.startsWith("{") -> JSONObject(line).let { web.post(it.getString("pluginId"), it.getString("methodName"), it.optJSONObject("options") ?: JSONObject()) }
          line.isNotEmpty() -> println("unknown line: $line")
        }
      } catch (error: Exception) {
        println("error ${error.message}")
      }
    }
    web.stop()
    device.stop()
    relay.stop()
  }
}
