/*
 * Checks the Bluetooth LE transport rules. BleFrames cuts a message into frames, and its Assembler
 * rebuilds the message only from an unbroken run that starts at the first frame. BleWire packs the
 * link hello and relay-style peer envelopes, so a secure session handshake and message can cross
 * it. It refuses an envelope from a web session and packets that were cut short or altered.
 */
package ai.mitarex.app.core

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class BleRulesTest {
  @Test fun framesReassembleOnlyInOrder() {
    val message = ByteArray(100) { it.toByte() }
    // A 100-byte message at a 20-byte frame limit is expected to give 8 frames, so part of every
    // frame goes to framing rather than message bytes.
    val frames = BleFrames.encode(message, 20, id = 7)
    assertEquals(8, frames.size)
    val assembler = BleFrames.Assembler()
    // A frame that arrives before any first frame yields null rather than an error.
    assertNull(assembler.feed(frames[1]))
    // Frames 0 to 6 still add up after the stray frame 1, so that frame left nothing behind in the
    // assembler.
    frames.dropLast(1).forEach { assertNull(assembler.feed(it)) }
    assertArrayEquals(message, assembler.feed(frames.last()))
    // After a completed message, frame 0 starts a new one, and skipping to frame 2 is a gap inside
    // a started message, which throws.
    assembler.feed(frames[0])
    assertThrows(IllegalStateException::class.java) { assembler.feed(frames[2]) }
    assertThrows(IllegalArgumentException::class.java) { BleFrames.encode(message, 6) }
    // Even an empty message is expected to give one frame.
    assertEquals(1, BleFrames.encode(ByteArray(0), 20).size)
  }

  @Test fun wirePacksHelloAndSessionMessages() {
    val hello = """{"type":"hello","v":1,"maxFrameBytes":180}"""
    assertEquals(hello, BleWire.decode(BleWire.encode(hello)))

    val phone = SessionCrypto(SessionCrypto.random(64)); val device = SessionCrypto(SessionCrypto.random(64))
    val initiator = SecureSession(phone, "bluetooth"); val responder = SecureSession(device, "bluetooth")
    // Wraps a session wire message in a peer envelope addressed by the wire's own from and to.
    fun envelope(wire: JSONObject) = JSONObject().put("type", "peer").put("from", wire.getString("from")).put("to", wire.getString("to")).put("payload", wire.toString()).toString()
    // Sends an envelope through BleWire.encode and decode, then unwraps the session message from
    // its payload.
    fun across(wire: JSONObject) = JSONObject(JSONObject(BleWire.decode(BleWire.encode(envelope(wire)))).getString("payload"))
    // Begin, reply and welcome each cross the wire codec, which completes the handshake before the
    // encrypted message is sent.
    initiator.receive(across(responder.receive(across(initiator.begin(device.publicKey))).reply!!))
    assertEquals("over the air", responder.receive(across(initiator.encrypt(device.publicKey, "over the air"))).text)

    val web = SecureSession(phone, "web").begin(device.publicKey)
    // A session begun with the web label is expected to be refused by BleWire.encode.
    assertThrows(IllegalArgumentException::class.java) { BleWire.encode(envelope(web)) }
    val packet = BleWire.encode(envelope(initiator.encrypt(device.publicKey, "x")))
    // Dropping the last 17 bytes of a packet must be refused.
    assertThrows(IllegalArgumentException::class.java) { BleWire.decode(packet.copyOf(packet.size - 17)) }
    // A packet whose first two bytes are replaced is refused as well.
    assertThrows(IllegalArgumentException::class.java) { BleWire.decode(byteArrayOf(0xa7.toByte(), 4) + packet.copyOfRange(2, packet.size)) }
  }
}
