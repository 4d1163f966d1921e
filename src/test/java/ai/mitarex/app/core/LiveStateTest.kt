/*
 * Checks the two receiving layers of live state. LiveStateDecoder takes a stream's full snapshot,
 * then only deltas based on the last sequence it applied, and a key set to JSON null is removed.
 * StatusStream is built from a status-key message and accepts an AES-GCM status frame only when
 * its truncated HMAC-SHA384 tag verifies. It accepts each counter once and refuses frames once the
 * key has expired.
 */
package ai.mitarex.app.core

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class LiveStateTest {
  /**
   * Without base the update is a full snapshot; with base it is a delta on that sequence.
   */
  private fun update(sequence: Long, changes: JSONObject, base: Long? = null) = JSONObject().put("stream", "s").put("sequence", sequence)
    .put("changes", changes).apply { if (base == null) put("full", true) else put("base", base) }

  @Test fun deltasChainOnTheirBaseOnly() {
    val decoder = LiveStateDecoder()
    val full = JSONObject().put("bootId", "b").put("sampledAt", 1.0).put("params", JSONObject().put("IsMetric", true).put("Old", 1))
    assertEquals(true, decoder.receive("p", "web", update(1, full))!!.getJSONObject("params").getBoolean("IsMetric"))
    // Sequence 3, based on 2, arrives before 2 exists and is dropped with null.
    assertNull(decoder.receive("p", "web", update(3, JSONObject().put("sampledAt", 2.0), base = 2)))
    val merged = decoder.receive("p", "web", update(2, JSONObject().put("sampledAt", 3.0).put("params", JSONObject().put("Old", JSONObject.NULL)), base = 1))!!
    // The delta on base 1 is merged, and Old, set to JSON null, is removed, leaving only IsMetric.
    assertEquals("{\"IsMetric\":true}", merged.getJSONObject("params").toString())
    // Sequence 2 a second time gives null.
    assertNull(decoder.receive("p", "web", update(2, JSONObject().put("sampledAt", 4.0), base = 1)))
    // This also gives null, though its base 2 is now the latest; its sampledAt of 3.0 equals the
    // current state's.
    assertNull(decoder.receive("p", "web", update(3, JSONObject().put("sampledAt", 3.0), base = 2)))
  }

  @Test fun statusFrameNeedsItsTag() {
    val key = ByteArray(32) { 1 }; val mac = ByteArray(32) { 2 }; val epoch = SessionCrypto.b64(ByteArray(16))
    val stream = StatusStream(JSONObject().put("epoch", epoch).put("key", SessionCrypto.b64(key)).put("mac", SessionCrypto.b64(mac))
      .put("after", 0).put("expires", 60), 0)
    // Builds a frame the way the sender must. The header fields, in canonical form, are the GCM
    // associated data, and the 12-byte nonce is 8 zero bytes followed by n big-endian. The tag is
    // HMAC-SHA384 over a label line plus the canonical frame, cut to 32 bytes.
    fun frame(n: Int, text: String): JSONObject {
      val frame = JSONObject().put("v", 1).put("type", "status").put("from", "device").put("epoch", epoch).put("n", n)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ByteBuffer.allocate(12).putLong(0).putInt(n).array()))
        updateAAD(SessionCrypto.canonical(frame).toByteArray())
      }
      frame.put("ciphertext", SessionCrypto.b64(cipher.doFinal(text.toByteArray())))
      // The MAC is taken after the ciphertext is added, so the tag covers it.
      val tag = Mac.getInstance("HmacSHA384").apply { init(SecretKeySpec(mac, "HmacSHA384")) }
        .doFinal(("mitarex-status-v1\n" + SessionCrypto.canonical(frame)).toByteArray()).copyOf(32)
      return frame.put("tag", SessionCrypto.b64(tag))
    }
    val event = """{"type":"event","name":"liveState"}"""
    val bad = frame(1, event).put("tag", SessionCrypto.b64(ByteArray(32)))
    // A frame whose tag was replaced is refused.
    assertThrows(IllegalArgumentException::class.java) { stream.receive(bad, 1) }
    assertEquals(event, stream.receive(frame(1, event), 1))
    // The same counter again is refused as a replay.
    assertThrows(IllegalArgumentException::class.java) { stream.receive(frame(1, event), 1) }
    // A new counter 2 at time 60,000 is still refused; the stream was made at time 0 with expires
    // set to 60.
    assertThrows(IllegalArgumentException::class.java) { stream.receive(frame(2, event), 60_000) }
  }
}
