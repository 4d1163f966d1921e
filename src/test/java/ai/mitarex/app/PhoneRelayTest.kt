package ai.mitarex.app

import ai.mitarex.app.core.PqCrypto
import ai.mitarex.app.core.RecordingKeys
import ai.mitarex.app.core.RelayLink
import ai.mitarex.app.core.SessionCrypto
import ai.mitarex.app.start.RecordingWebView
import ai.mitarex.app.start.WebLayer
import ai.mitarex.stubs.DeviceStandIn
import ai.mitarex.stubs.RelayServer
import java.util.concurrent.CompletableFuture
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PhoneRelayTest {
  private lateinit var relay: RelayServer
  private lateinit var device: DeviceStandIn
  private lateinit var web: WebLayer
  private lateinit var identity: String

  @Before fun start() {
    newProcess()
    relay = RelayServer().open()
    device = DeviceStandIn(relay.url).start()
    web = WebLayer().start()
    identity = web.call("DeviceSession", "initialize", JSONObject().put("serverUrls", JSONObject().put("relay", relay.url)))
      .getJSONObject("data").getString("publicKey")
  }

  /**
   * Teardown stops the parts in the reverse order of setup.
   */
  @After fun stop() { web.stop(); device.stop(); relay.stop() }

  private fun call(method: String, options: JSONObject = JSONObject()) = web.call("DeviceSession", method, options.put("identity", identity))
  /**
   * The whole reply is the assertion message, so a failed call shows its error.
   */
  private fun data(method: String, options: JSONObject = JSONObject()) = call(method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data")

  /**
   * Pair returns the peer record, and configure with selectPeer makes it the active peer before
   * connect opens the relay link to it.
   */
  private fun pairAndConnect(): String {
    val peer = data("pair", JSONObject().put("token", device.pairToken())).getJSONObject("peer")
    assertEquals("Mitarex v0", peer.getString("label"))
    data("configure", JSONObject().put("options", JSONObject().put("peer", device.publicKey).put("selectPeer", true)))
    data("connect", JSONObject().put("url", relay.url))
    return peer.getString("publicKey")
  }

  private fun sessionEvents(listener: String) = web.events().filter { it.optString("callbackId") == listener }.map { it.getJSONObject("data") }

  @Test fun pairConnectSendAndReceiveLiveState() {
    val listener = web.post("DeviceSession", "addListener", JSONObject().put("eventName", "session"))
    val peer = pairAndConnect()
    assertEquals(device.publicKey, peer)
    assertTrue(data("snapshot").getJSONObject("web").getBoolean("connected"))
    web.waitFor("clock sync") { device.calls.containsAll(listOf("getTimeChallenge", "syncTime")) }
    assertEquals(listOf("getTimeChallenge", "syncTime"), device.calls.filter { it != "echo" })

    assertEquals(true, data("send", JSONObject().put("peer", peer).put("text", "hello device")).getBoolean("sent"))
    web.waitFor("message at the device") { "hello device" in device.received }
    val note = JSONObject().put("type", "note").put("text", "hello phone").toString()
    device.send(identity, note)
    // Events are gathered across polls into one list, so matches seen in an earlier poll still
    // count.
    val events = mutableListOf<JSONObject>()
    web.waitFor("message and live state over the status stream") {
      events += sessionEvents(listener)
      events.any { it.optString("type") == "message" && it.optString("text") == note } &&
        events.count { it.optString("type") == "event" && it.optString("name") == "liveState" } >= 3
    }
    assertEquals("Mitarex v0", events.last { it.optString("name") == "liveState" }.getJSONObject("payload").getString("deviceName"))

    // persist merges deviceType into the stored peer, and the next snapshot must return it.
    data("persist", JSONObject().put("peers", JSONObject().put(peer, JSONObject().put("deviceType", "tici"))))
    assertEquals("tici", data("snapshot").getJSONObject("peers").getJSONObject(peer).getString("deviceType"))
    // Closing the web link must leave the Bluetooth part of the snapshot unchanged, checked by
    // comparing its serialized form before and after.
    val bluetooth = data("snapshot").getJSONObject("bluetooth").toString()
    data("close", JSONObject().put("kind", "web"))
    assertFalse(data("snapshot").getJSONObject("web").getBoolean("connected"))
    assertEquals(bluetooth, data("snapshot").getJSONObject("bluetooth").toString())
    data("forget", JSONObject().put("peer", peer))
    assertFalse(data("snapshot").getJSONObject("peers").has(peer))
  }

  @Test fun requestReturnsResultOrDeviceError() {
    val peer = pairAndConnect()
    val params = JSONObject().put("s", "ping")
    assertEquals(params.toString(), data("request", JSONObject().put("peer", peer).put("method", "echo").put("params", params)).getJSONObject("result").toString())
    // An unknown method must come back as a failed call that carries the device's error message.
    val unknown = call("request", JSONObject().put("peer", peer).put("method", "selfDestruct"))
    assertFalse(unknown.getBoolean("success"))
    assertEquals("Method not found: selfDestruct", unknown.getJSONObject("error").getString("message"))
  }

  @Test fun ownRoomAdmitsOneMemberWithTheInvitation() {
    // Opens a room for the phone's own identity that only a member presenting this invitation may
    // join.
    data("relayRoom", JSONObject().put("peer", identity).put("invitation", "let-me-in"))
    // Each join runs on its own RelayLink with a fresh random key, acting as a separate member.
    // supplyAsync moves the blocking join off the test thread, so waitFor can keep polling.
    fun join(invitation: String): CompletableFuture<Unit> = CompletableFuture.supplyAsync {
      runBlocking { RelayLink(CoroutineScope(Dispatchers.IO), OkHttpClient(), SessionCrypto(SessionCrypto.random(64)), relay.url).join(identity, invitation) }
    }
    val wrong = join("guess")
    web.waitFor("removal") { wrong.isDone }
    // A wrong invitation must end the join with an exception.
    assertTrue(wrong.isCompletedExceptionally)
    val right = join("let-me-in")
    web.waitFor("admission") { right.isDone }
    assertFalse(right.isCompletedExceptionally)
    // The room is closed so the relay holds no open room at teardown.
    data("relayRoom", JSONObject().put("peer", identity).put("close", true))
  }

  /**
   * Builds a grant the way an owner would, then checks that the phone unwraps it only while the
   * signed document is unchanged.
   */
  @Test fun unwrapsRecordingKeyOfSignedDocumentOnly() {
    val owner = SessionCrypto(SessionCrypto.random(64))
    // The phone's stored private key is read from its session file; RecordingKeys derives from it
    // the recording public key that the grant is encapsulated to.
    val root = SessionCrypto.unb64(JSONObject(RuntimeEnvironment.getApplication().filesDir.resolve("device-session.json").readText()).getString("privateKey"))
    val (secret, kem) = PqCrypto.encapsulate(SessionCrypto.unb64(RecordingKeys(root).publicKey))
    // The wrapping key is derived from the shared secret with two byte strings that bind the owner
    // key, the key id and this identity as recipient.
    val wrapping = PqCrypto.hkdf(secret, "mitarex-data-access-xwing-v1:${owner.publicKey}:k1".toByteArray(), "${owner.publicKey}:$identity".toByteArray())
    val grant = JSONObject().put("v", 2).put("alg", "XWING-HKDF-SHA384-A256GCM").put("from", owner.publicKey).put("keyId", "k1")
      .put("to", identity).put("kem", SessionCrypto.b64(kem)).put("iv", SessionCrypto.b64(ByteArray(12) { 7 }))
    val recordingKey = ByteArray(32) { it.toByte() }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.ENCRYPT_MODE, SecretKeySpec(wrapping, "AES"), GCMParameterSpec(128, ByteArray(12) { 7 }))
      // The grant is copied through its string form before "owner" is added, so the associated
      // data is every current grant field plus the owner, and the grant itself stays unchanged.
      updateAAD(SessionCrypto.canonical(JSONObject(grant.toString()).put("owner", owner.publicKey)).toByteArray())
    }
    // The ciphertext is added after the associated data was fixed, so it is the only grant field
    // left out of that data.
    grant.put("ciphertext", SessionCrypto.b64(cipher.doFinal(recordingKey)))
    val document = JSONObject().put("v", 2).put("owner", owner.publicKey).put("signingKey", owner.signingPublicKey)
      .put("keys", JSONArray().put(JSONObject().put("id", "k1").put("grants", JSONArray().put(grant))))
    // The signature covers the canonical document as it stands without a signature field.
    document.put("signature", SessionCrypto.b64(owner.sign(SessionCrypto.canonical(document).toByteArray())))

    val key = data("unwrapRecordingKey", JSONObject().put("document", document).put("keyId", "k1")).getString("key")
    assertEquals(SessionCrypto.b64(recordingKey), key)
    // Only the grant's iv really changes after signing; v and id are written back with their
    // existing values. The call must then fail.
    document.put("v", 2).getJSONArray("keys").getJSONObject(0).put("id", "k1").getJSONArray("grants").getJSONObject(0).put("iv", SessionCrypto.b64(ByteArray(12)))
    assertFalse(call("unwrapRecordingKey", JSONObject().put("document", document).put("keyId", "k1")).getBoolean("success"))
  }
}
