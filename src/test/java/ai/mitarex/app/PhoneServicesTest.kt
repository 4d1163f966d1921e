package ai.mitarex.app

import ai.mitarex.app.core.SessionCrypto
import ai.mitarex.app.start.RecordingWebView
import ai.mitarex.app.start.WebLayer
import ai.mitarex.stubs.CloudServer
import ai.mitarex.stubs.DeviceStandIn
import ai.mitarex.stubs.NavigationServer
import ai.mitarex.stubs.RelayServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PhoneServicesTest {
  private val cloud = CloudServer()
  private lateinit var relay: RelayServer
  private lateinit var device: DeviceStandIn
  private val web = WebLayer()
  private lateinit var identity: String

  @Before fun start() {
    newProcess()
    cloud.start()
    relay = RelayServer().open()
    device = DeviceStandIn(relay.url).start()
    web.start()
    identity = web.call("DeviceSession", "initialize", JSONObject().put("serverUrls", JSONObject().put("relay", relay.url).put("cloud", cloud.url)))
      .getJSONObject("data").getString("publicKey")
  }

  @After fun stop() { web.stop(); device.stop(); relay.stop(); cloud.stop() }

  private fun call(method: String, options: JSONObject) = web.call("DeviceSession", method, options.put("identity", identity))

  private fun cloudRequest(method: String, path: String, body: String? = null) =
    call("authenticatedRequest", JSONObject().put("service", "cloud").put("method", method).put("path", path).put("body", body ?: JSONObject.NULL))

  @Test fun cloudKeepsWhatWasPutForThisIdentity() {
    assertEquals(200, cloudRequest("PUT", "/v1/notes/trip", "{\"km\":12}").getJSONObject("data").getInt("status"))
    val read = cloudRequest("GET", "/v1/notes/trip").getJSONObject("data")
    assertEquals(200, read.getInt("status"))
    // The response body comes back base64-encoded and must match the stored text exactly.
    assertEquals("{\"km\":12}", String(SessionCrypto.unb64(read.getString("body"))))
    assertEquals(204, cloudRequest("DELETE", "/v1/notes/trip").getJSONObject("data").getInt("status"))
    assertEquals(404, cloudRequest("GET", "/v1/notes/trip").getJSONObject("data").getInt("status"))
    // An unchanged request count shows that paths outside /v1, including one that climbs out
    // through "..", are refused before anything is sent to the cloud.
    val sent = cloud.requestCount
    assertFalse(cloudRequest("GET", "/v2/notes/trip").getBoolean("success"))
    assertFalse(cloudRequest("GET", "/v1/a/../../v2").getBoolean("success"))
    assertEquals(sent, cloud.requestCount)
  }

  private fun pair() = assertEquals(true, call("pair", JSONObject().put("token", device.pairToken())).getBoolean("success"))

  @Test fun navigationRequestIsFetchedAndWrittenBack() {
    val navigation = NavigationServer().start()
    try {
      pair()
      val id = device.requestNavigation("city library")
      web.waitFor("the navigation response") { device.navigationResponses.containsKey(id) }
      val response = device.navigationResponses.getValue(id)
      assertEquals(200, response.getInt("status"))
      assertEquals("city library", JSONObject(response.getString("body")).getJSONObject("query").getString("q"))
    } finally {
      navigation.stop()
    }
  }

  /**
   * No navigation server is started in this test, so the fetch fails. The lease must still be
   * released, and no response may be written.
   */
  @Test fun failingFetchReleasesTheLease() {
    pair()
    val id = device.requestNavigation("harbour")
    web.waitFor("the lease to be released") { id in device.releases }
    assertFalse(device.navigationResponses.containsKey(id))
  }
}
