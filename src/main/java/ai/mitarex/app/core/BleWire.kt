/*
 * Converts JSON signaling messages to a compact binary form for Bluetooth and back. Version 1
 * hello messages pass through as UTF-8 JSON text. Peer messages whose payload is a version 7
 * hello, welcome or data packet become the magic byte, the type index plus one, and both keys
 * decoded from base58, followed by that type's base64 fields. decode tells the two forms apart by
 * the first byte and rebuilds the same JSON.
 */
package ai.mitarex.app.core

import java.nio.ByteBuffer
import org.json.JSONObject

object BleWire {
  private const val MAGIC = 0xa7
  private const val MAX = 256 * 1024
  private val types = listOf("hello", "welcome", "data")

  // Binary packet: magic, type index + 1, sender and recipient keys, then the type's fields.
  fun encode(text: String): ByteArray {
    val signal = JSONObject(text)
    if (signal.optString("type") == "hello" && signal.optInt("v") == 1)
      return text.toByteArray(Charsets.UTF_8)
    require(signal.getString("type") == "peer")
    val packet = JSONObject(signal.getString("payload"))
    val type = types.indexOf(packet.getString("type"))
    require(type >= 0 && packet.getInt("v") == 7 && packet.getString("transport") == "bluetooth")
    require(packet.getString("from") == signal.getString("from") && packet.getString("to") == signal.getString("to"))

    // Raw from and to keys follow the 2-byte header; decode reads each as 32 bytes, so only
    // 32-byte keys round-trip.
    val parts = mutableListOf(
      byteArrayOf(MAGIC.toByte(), (type + 1).toByte()),
      SessionCrypto.unbase58(packet.getString("from")),
      SessionCrypto.unbase58(packet.getString("to")),
    )
    fun add(name: String, expected: Int? = null) {
      val data = SessionCrypto.unb64(packet.getString(name))
      require(if (expected == null) data.size >= 16 else data.size == expected)
      parts += data
    }
    // Data packets (type index 2) carry a 48-byte sid, a 4-byte big-endian counter and at least 16
    // bytes of ciphertext that runs to the end.
    if (type == 2) {
      add("sid", 48)
      val number = packet.getLong("n")
      require(number in 1L..<1_048_576L)
      parts += ByteBuffer.allocate(4).putInt(number.toInt()).array()
      add("ciphertext")
    } else {
      add("nonce", 32)
      // Binary packets carry no lengths, so these sizes must match decode exactly; hello uses a
      // 1,216-byte kem, and welcome uses 1,120 plus an extra 48-byte hello field.
      add("kem", if (type == 0) 1_216 else 1_120)
      add("key", 1_952)
      if (type == 1) add("hello", 48)
      add("sig", 3_309)
    }
    val size = parts.sumOf { it.size }
    require(size <= MAX)
    val output = ByteBuffer.allocate(size)
    parts.forEach(output::put)
    return output.array()
  }

  fun decode(packet: ByteArray): String {
    require(packet.isNotEmpty() && packet.size <= MAX)
    // A first byte other than the magic value is read as plain JSON text.
    if (packet[0].toInt() and 0xff != MAGIC) {
      val text = packet.toString(Charsets.UTF_8)
      val signal = JSONObject(text)
      require(signal.optString("type") == "hello" && signal.optInt("v") == 1)
      return text
    }
    val input = ByteBuffer.wrap(packet)
    input.get()
    val type = (input.get().toInt() and 0xff) - 1
    require(type in types.indices)
    fun take(size: Int): ByteArray {
      require(size <= input.remaining())
      return ByteArray(size).also(input::get)
    }
    val from = SessionCrypto.base58(take(32))
    val to = SessionCrypto.base58(take(32))
    val data = JSONObject().put("v", 7).put("type", types[type]).put("from", from).put("to", to)
      .put("transport", "bluetooth")
    fun take(name: String, size: Int) = data.put(name, SessionCrypto.b64(take(size)))
    if (type == 2) {
      take("sid", 48)
      val number = input.int
      require(number in 1..<1_048_576 && input.remaining() >= 16)
      data.put("n", number)
      take("ciphertext", input.remaining())
    } else {
      take("nonce", 32)
      take("kem", if (type == 0) 1_216 else 1_120)
      take("key", 1_952)
      if (type == 1) take("hello", 48)
      take("sig", 3_309)
    }
    require(!input.hasRemaining())
    return JSONObject().put("type", "peer").put("from", from).put("to", to)
      .put("payload", data.toString()).toString()
  }
}
