/*
 * Exercises SessionCrypto and the classes built on it. It covers a SecureSession handshake and
 * encrypted messages both ways, refusal of replays, tampering and a hello whose key was swapped,
 * and pair token checks against the device key. It also covers canonical JSON text, base58 and
 * base64 key round trips, ServerUrls defaults, and SessionActivities telling a configuration
 * change from a real stop. The token helper builds the dot-joined header, payload and ML-DSA-65
 * signature, each base64url without padding, in the format verifyToken is expected to accept.
 */
package ai.mitarex.app.core

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionCryptoTest {
  /**
   * JUnit 4 makes a new instance for each test, so each test gets fresh identities made from 64
   * random bytes.
   */
  private val phone = SessionCrypto(SessionCrypto.random(64))
  private val device = SessionCrypto(SessionCrypto.random(64))

  private fun segment(value: JSONObject) =
    java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(value.toString().toByteArray())

  private fun token(signer: SessionCrypto, payload: JSONObject): String {
    // The signature covers the bytes of "header.payload" exactly as written, so changing either
    // segment breaks it.
    val signed = segment(JSONObject().put("alg", "ML-DSA-65").put("key", signer.signingPublicKey)) + "." + segment(payload)
    return signed + "." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign(signed.toByteArray()))
  }

  @Test fun handshakeThenEncryptedMessageBothWays() {
    val initiator = SecureSession(phone, "web")
    val responder = SecureSession(device, "web")
    // begin is addressed to the device's public key, and the responder's reply is the welcome that
    // completes the handshake.
    val welcome = responder.receive(initiator.begin(device.publicKey)).reply!!
    assertTrue(initiator.receive(welcome).ready)
    assertEquals("hello device", responder.receive(initiator.encrypt(device.publicKey, "hello device")).text)
    assertEquals("hello phone", initiator.receive(responder.encrypt(phone.publicKey, "hello phone")).text)

    val replayed = initiator.encrypt(device.publicKey, "again")
    responder.receive(replayed)
    // The same encrypted message given a second time must be refused.
    assertThrows(IllegalArgumentException::class.java) { responder.receive(replayed) }
    val tampered = initiator.encrypt(device.publicKey, "text").put("n", 99)
    // Changing n after encryption must fail, but any exception type is accepted here.
    assertThrows(Exception::class.java) { responder.receive(tampered) }
  }

  @Test fun handshakeSignedByAnotherKeyIsRefused() {
    // Replacing the hello's key with another identity's signing key makes the responder refuse it.
    val hello = SecureSession(phone, "web").begin(device.publicKey).put("key", SessionCrypto(SessionCrypto.random(64)).signingPublicKey)
    assertThrows(IllegalArgumentException::class.java) { SecureSession(device, "web").receive(hello) }
  }

  @Test fun pairTokenIsCheckedAgainstItsDevice() {
    val payload = JSONObject().put("type", "pair").put("to", device.publicKey).put("jti", "invitation")
    assertEquals("invitation", SessionCrypto.verifyToken(token(device, payload), device.publicKey).getString("jti"))
    val good = token(device, payload).split('.')
    // The original header and signature are kept but the payload is changed, so the signature no
    // longer matches.
    val tampered = listOf(good[0], segment(JSONObject(payload.toString()).put("jti", "other")), good[2]).joinToString(".")
    assertThrows(IllegalArgumentException::class.java) { SessionCrypto.verifyToken(tampered, device.publicKey) }
    // A token signed by the phone is refused when it is checked against the device key.
    assertThrows(IllegalArgumentException::class.java) { SessionCrypto.verifyToken(token(phone, payload), device.publicKey) }
  }

  @Test fun canonicalTextIgnoresKeyOrder() {
    val one = JSONObject().put("b", 1).put("a", JSONObject().put("y", "x").put("x", JSONArray().put(true).put(2.5)))
    val two = JSONObject().put("a", JSONObject().put("x", JSONArray().put(true).put(2.5)).put("y", "x")).put("b", 1L)
    assertEquals(SessionCrypto.canonical(one), SessionCrypto.canonical(two))
    // Key order and 1 versus 1L do not change the text. Keys are sorted at every level, there is
    // no whitespace, and true and 2.5 keep their forms.
    assertEquals("{\"a\":{\"x\":[true,2.5],\"y\":\"x\"},\"b\":1}", SessionCrypto.canonical(two))
  }

  @Test fun keysAndEncodingsRoundTrip() {
    assertEquals(device.publicKey, SessionCrypto.base58(SessionCrypto.unbase58(device.publicKey)))
    // privateKey encodes what the constructor takes, so rebuilding from it gives the same public
    // key.
    assertEquals(phone.publicKey, SessionCrypto(SessionCrypto.unb64(phone.privateKey)).publicKey)
    assertThrows(IllegalArgumentException::class.java) { SessionCrypto.unbase58("0OIl") }
    // "abc" uses only base58 characters and is still refused.
    assertThrows(IllegalArgumentException::class.java) { SessionCrypto.unbase58("abc") }
    // A signature is refused when the signing key does not belong to the named identity.
    assertFalse(SessionCrypto.verify(device.publicKey, phone.signingPublicKey, byteArrayOf(1), phone.sign(byteArrayOf(1))))
  }

  @Test fun serverUrlsDefaultButKeepAnEmptyService() {
    assertEquals(ServerUrls("wss://relay.example", "https://cloud.example"), ServerUrls.parse(null))
    // An explicit empty cloud URL is kept rather than replaced by the default, while the missing
    // relay URL still gets its default.
    assertEquals(ServerUrls("wss://relay.example", ""), ServerUrls.parse(JSONObject().put("cloud", "")))
  }

  @Test fun activitiesTellRotationFromStop() {
    val activities = SessionActivities()
    val first = Any(); val second = Any()
    activities.start(first)
    // Stopping during a configuration change does not count as a stop, nor does destroying without
    // finishing.
    assertFalse(activities.stop(first, changingConfiguration = true))
    assertFalse(activities.destroy(first, finishing = false))
    activities.start(second)
    // A stop that is not a configuration change counts, and so does destroying while finishing.
    assertTrue(activities.stop(second, changingConfiguration = false))
    assertTrue(activities.destroy(second, finishing = true))
  }
}
