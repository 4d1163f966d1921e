package ai.mitarex.app

import ai.mitarex.app.core.DeviceSession
import ai.mitarex.app.start.DevicePeripheral
import ai.mitarex.app.start.RecordingWebView
import ai.mitarex.app.start.WebLayer
import ai.mitarex.stubs.DeviceStandIn
import android.Manifest
import android.content.Intent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, DevicePeripheral::class])
class BluetoothTest {
  private val device = DeviceStandIn("ws://127.0.0.1:9")
  private val web = WebLayer()
  private lateinit var identity: String

  @Before fun start() {
    newProcess()
    web.start()
    DevicePeripheral.advertise(device, web.activity)
    // An empty relay URL gives an identity with no relay configured, leaving Bluetooth as the only
    // link.
    identity = web.call("DeviceSession", "initialize", JSONObject().put("serverUrls", JSONObject().put("relay", "")))
      .getJSONObject("data").getString("publicKey")
  }

  @After fun stop() { web.stop(); DevicePeripheral.devices.clear() }

  private fun options() = JSONObject().put("identity", identity)
  private fun session() = DeviceSession.get(RuntimeEnvironment.getApplication())

  /**
   * Polls until an event with this callbackId is recorded, so the !! below is reached only after a
   * match was seen.
   */
  private fun reply(id: String): JSONObject {
    var found: JSONObject? = null
    web.waitFor("the reply") { found = web.events().firstOrNull { it.optString("callbackId") == id }; found != null }
    return found!!
  }

  /** Pairs over Bluetooth through the picker, allowing the permission when asked. */
  private fun pairThroughPicker(): JSONObject {
    device.pairingMode = true
    DevicePeripheral.advertise(device, web.activity)
    // The first test grants the permission itself after its denial, so the prompt is answered only
    // when the permission is still missing.
    val granted = web.activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == 0
    val id = web.post("DeviceSession", "connectBluetooth", options().put("pick", true).put("startPairing", true))
    // The pump lets the posted call reach the permission prompt before the prompt is answered.
    web.pump(50)
    if (!granted) web.answerPermission(allow = true)
    // Tapping fails until the picker lists a scanned entry; runCatching turns each failed tap into
    // another poll.
    web.waitFor("the scanned device in the picker") { runCatching { web.tap(0) }.isSuccess }
    return reply(id)
  }

  @Test fun permissionDeniedRejectsThenPickerPairsTheDevice() {
    val denied = web.post("DeviceSession", "connectBluetooth", options().put("pick", true))
    web.pump(50)
    web.answerPermission(allow = false)
    // A denied prompt rejects the pending call with this message instead of leaving it unanswered.
    assertEquals("Allow Nearby devices permission to connect Bluetooth.", reply(denied).getJSONObject("error").getString("message"))
    // A denial is final for the prompt; the user allows it in the system settings.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    val paired = pairThroughPicker()
    assertTrue(paired.toString(), paired.getBoolean("success"))
    assertEquals(device.publicKey, paired.getJSONObject("data").getString("publicKey"))
    val snapshot = session().snapshot()
    assertTrue(snapshot.getJSONObject("bluetooth").getBoolean("connected"))
    assertEquals("Mitarex v0", snapshot.getJSONObject("peers").getJSONObject(device.publicKey).getString("label"))
    assertEquals(device.bleAddress, snapshot.getJSONObject("bluetoothDevices").getString(device.publicKey))
  }

  @Test fun savedDeviceLinkRunsRequestsPingsAndTheBackgroundService() {
    pairThroughPicker()
    // With pairing mode off and the link closed, the connect below must work from the saved peer
    // alone, without the picker.
    device.pairingMode = false
    web.call("DeviceSession", "close", options().put("kind", "bluetooth"))
    val listener = web.post("DeviceSession", "addListener", JSONObject().put("eventName", "session"))
    val linked = web.call("DeviceSession", "connectBluetooth", options().put("peer", device.publicKey))
    assertTrue(linked.toString(), linked.getBoolean("success"))

    val echo = web.call("DeviceSession", "request", options().put("peer", device.publicKey).put("method", "echo").put("params", JSONObject().put("s", "ble")))
    assertEquals("ble", echo.getJSONObject("data").getJSONObject("result").getString("s"))
    assertTrue("echo" in device.bleReceived)
    // A bleLatency event on the session listener is what this test accepts as proof that the open
    // link is being pinged.
    web.waitFor("a Bluetooth latency event") { web.events().any { it.optString("callbackId") == listener && it.getJSONObject("data").optString("type") == "bleLatency" } }

    web.waitFor("the foreground service") { web.service != null }
    val notification = shadowOf(web.service!!.get()).lastForegroundNotification
    assertEquals("Connected to Mitarex v0", shadowOf(notification).contentTitle.toString())
    val prompt = shadowOf(web.activity).lastRequestedPermission
    assertTrue(prompt.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    web.answerPermission(allow = true)
    web.controller.pause().resume()
    // The same prompt object after pause and resume shows that resuming the activity asks for the
    // notification permission no more than once.
    assertTrue(shadowOf(web.activity).lastRequestedPermission === prompt)

    // The service's stop action must end the phone session and also drop the Bluetooth link.
    web.service!!.withIntent(Intent(web.activity, BackgroundConnectionService::class.java).setAction("stop")).startCommand(0, 2)
    assertFalse(session().phoneSessionOpen)
    assertFalse(session().snapshot().getJSONObject("bluetooth").getBoolean("connected"))
  }

  @Test fun droppedLinkIsRetriedWithBackoffAndTaskRemovalCloses() {
    pairThroughPicker()
    DevicePeripheral.drop(device)
    web.waitFor("the drop") { !session().snapshot().getJSONObject("bluetooth").getBoolean("connected") }
    val attempts = session().snapshot().getJSONObject("diagnostics").getInt("bluetoothAttempts")
    web.waitFor("retries") { session().snapshot().getJSONObject("diagnostics").getInt("bluetoothAttempts") >= attempts + 2 }
    DevicePeripheral.advertise(device, web.activity)
    web.waitFor("the reconnection") { session().snapshot().getJSONObject("bluetooth").getBoolean("connected") }

    web.waitFor("the foreground service") { web.service != null }
    // Removing the app's task must close the phone session even while the foreground service is
    // running.
    web.service!!.get().onTaskRemoved(Intent())
    assertFalse(session().phoneSessionOpen)
  }
}
