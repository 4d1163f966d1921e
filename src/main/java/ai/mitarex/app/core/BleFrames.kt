/*
 * Splits a message into numbered frames with a 6-byte header and rebuilds it on the receiving
 * side. encode flags the first and last frames and gives all frames one message id. Assembler.feed
 * checks each frame against the expected id and sequence, collects the payloads, and returns the
 * whole message when the last frame arrives.
 */
package ai.mitarex.app.core

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom

object BleFrames {
  const val MAX_MESSAGE = 262_144

  // Frame header: version, flags (1 = first, 2 = last), message id, sequence number.
  fun encode(
    bytes: ByteArray,
    frameBytes: Int,
    id: Int = SecureRandom().nextInt(1 shl 16),
  ): List<ByteArray> {
    require(frameBytes in 7..180 && bytes.size <= MAX_MESSAGE)
    // Each frame carries frameBytes minus 6 payload bytes, so 20 bytes at frameBytes 16 gives two
    // chunks of 10; an empty message still yields one frame flagged both first and last.
    val chunks = bytes.toList().chunked(frameBytes - 6).ifEmpty { listOf(emptyList()) }
    require(chunks.size < 1 shl 16)
    return chunks.mapIndexed { index, chunk ->
      val first = index == 0
      val last = index == chunks.lastIndex
      ByteBuffer.allocate(chunk.size + 6)
        .put(1)
        .put(((if (first) 1 else 0) or (if (last) 2 else 0)).toByte())
        .putShort(id.toShort())
        .putShort(index.toShort())
        .put(chunk.toByteArray())
        .array()
    }
  }

  class Assembler {
    private var id = -1
    private var next = 0
    private var data = ByteArrayOutputStream()

    fun reset() {
      id = -1
      next = 0
      data.reset()
    }

    fun feed(frame: ByteArray): ByteArray? {
      require(frame.size >= 6) { "Short Bluetooth frame" }
      val buffer = ByteBuffer.wrap(frame)
      require(buffer.get() == 1.toByte()) { "Unsupported Bluetooth version" }
      val flags = buffer.get().toInt() and 0xff
      require(flags and 3.inv() == 0)
      val messageId = buffer.short.toInt() and 0xffff
      val sequence = buffer.short.toInt() and 0xffff
      if (flags and 1 != 0) {
        reset()
        require(sequence == 0)
        id = messageId
      }
      // Frames that arrive before any first frame are ignored.
      if (id == -1) return null
      check(id == messageId && next == sequence) {
        reset()
        "Bluetooth frame sequence is not contiguous"
      }
      check(data.size() + frame.size - 6 <= MAX_MESSAGE) {
        reset()
        "Bluetooth message is too large"
      }
      data.write(frame, 6, frame.size - 6)
      next++
      if (flags and 2 == 0) return null
      val bytes = data.toByteArray()
      reset()
      return bytes
    }
  }
}
