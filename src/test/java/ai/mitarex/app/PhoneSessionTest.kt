/*
 * Tests the phone session's lifecycle, Appearance change events and identity storage. newProcess()
 * is used by the other test files too: it drops the cached DeviceSession, so the next get() builds
 * a new one over the same files directory, as after a restart. The identity test relies on that to
 * show that the key and server URLs survive.
 */
package ai.mitarex.app

import ai.mitarex.app.core.DeviceSession
import ai.mitarex.app.start.RecordingWebView
import ai.mitarex.app.start.WebLayer
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Forgets the process-wide session, as a restart of the app does; its storage stays. */
fun newProcess() {
  // Writing null through a reflective set with a null receiver clears the static "instance" field.
  DeviceSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PhoneSessionTest {
  @Before fun reset() = newProcess()

  private fun session() = DeviceSession.get(RuntimeEnvironment.getApplication())

  /**
   * Rotation recreates the activity without closing the phone session; only stopping the web layer
   * closes it.
   */
  @Test fun lifecycleOpensAndClosesPhoneSessionButRotationIsNoStop() {
    val web = WebLayer().start()
    assertTrue(session().phoneSessionOpen)
    web.rotate()
    assertTrue(session().phoneSessionOpen)
    web.stop()
    assertFalse(session().phoneSessionOpen)
  }

  @Test fun appearanceSendsChangeOnConfigurationChange() {
    val web = WebLayer().start()
    val listener = web.post("Appearance", "addListener", JSONObject().put("eventName", "change"))
    // The pump lets the listener registration finish before the theme changes.
    web.pump(50); web.events()
    web.dark(true)
    web.pump(50)
    val change = web.events().last { it.optString("callbackId") == listener }
    assertEquals(true, change.getJSONObject("data").getBoolean("dark"))
  }

  @Test fun identityIsStoredReloadedResetAndChecked() {
    var web = WebLayer().start()
    assertEquals(false, web.call("DeviceSession", "hasIdentity").getJSONObject("data").getBoolean("exists"))
    val urls = JSONObject().put("relay", "ws://127.0.0.1:1").put("cloud", "")
    val first = web.call("DeviceSession", "initialize", JSONObject().put("serverUrls", urls)).getJSONObject("data").getString("publicKey")
    web.stop()

    newProcess()
    web = WebLayer().start()
    assertEquals(true, web.call("DeviceSession", "hasIdentity").getJSONObject("data").getBoolean("exists"))
    // An initialize without options after the restart must return the stored key instead of
    // creating one.
    assertEquals(first, web.call("DeviceSession", "initialize").getJSONObject("data").getString("publicKey"))
    val stored = JSONObject(RuntimeEnvironment.getApplication().filesDir.resolve("device-session.json").readText())
    assertEquals(urls.toString(), stored.getJSONObject("serverUrls").toString())

    // A call that names a different identity must fail; only the current key is accepted.
    val stale = web.call("DeviceSession", "snapshot", JSONObject().put("identity", "not-the-key"))
    assertFalse(stale.getBoolean("success"))
    assertTrue(web.call("DeviceSession", "snapshot", JSONObject().put("identity", first)).getBoolean("success"))

    // reset must replace the stored identity with a new key.
    val reset = web.call("DeviceSession", "initialize", JSONObject().put("reset", true)).getJSONObject("data").getString("publicKey")
    assertNotEquals(first, reset)
  }
}
