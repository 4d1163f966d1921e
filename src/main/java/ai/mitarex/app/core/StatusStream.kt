/*
 * Authenticates, decrypts and replays-checks a stream of status messages using per-session keys
 * read from a JSON body. StatusStream keeps the epoch, AES key, HMAC key, last accepted sequence
 * number, deadline and plaintext byte count. Each receive call checks the sequence and header,
 * verifies a truncated HMAC tag, then decrypts AES-GCM ciphertext bound to header fields. State
 * advances only after every check passes, so messages must arrive with strictly increasing
 * sequence numbers.
 */
package ai.mitarex.app.core

import ai.mitarex.app.core.SessionCrypto.Companion.canonical
import ai.mitarex.app.core.SessionCrypto.Companion.unb64
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class StatusStream(body: JSONObject, now: Long) {
    private val epoch = body.getString("epoch")
    private val key = unb64(body.getString("key"))
    private val mac = unb64(body.getString("mac"))
    private var counter = body.getLong("after")
    /**
     * expires is in seconds, so 1.5 adds 1500 ms to now.
     */
    private val until = now + (body.getDouble("expires") * 1000).toLong()
    private var used = 0L

    init {
        require(unb64(epoch).size == 16 && key.size == 32 && mac.size == 32)
        // Comparing with the double form rejects fractional values such as 3.5.
        require(body.get("after") is Number && body.getDouble("after") == counter.toDouble() && counter in 0 until 1048576)
        require(body.getDouble("expires").isFinite() && body.getDouble("expires") > 0 && body.getDouble("expires") <= 24 * 3600)
    }

    fun receive(message: JSONObject, now: Long): String {
        val seq = message.getLong("n")
        require(message.get("n") is Number && message.getDouble("n") == seq.toDouble() && seq > counter && seq < 1048576 && now < until)
        require(message.getInt("v") == 1 && message.getString("type") == "status" && message.getString("epoch") == epoch)
        val authored = JSONObject(message.toString())
        authored.remove("tag")
        // The HMAC-SHA384 output is cut to 32 bytes and covers a fixed prefix plus the canonical
        // message without its tag.
        val expected = Mac.getInstance("HmacSHA384").also { it.init(SecretKeySpec(mac, "HmacSHA384")) }.doFinal(("mitarex-status-v1\n" + canonical(authored)).toByteArray()).copyOf(32)
        require(MessageDigest.isEqual(expected, unb64(message.getString("tag")))) { "Invalid status authentication" }
        val aadValue = JSONObject()
        for (field in listOf("v", "type", "from", "epoch", "n")) aadValue.put(field, message.get(field))
        // The nonce is eight zero bytes then seq as a big-endian int, so each accepted seq gives a
        // distinct nonce.
        val iv = ByteBuffer.allocate(12).putLong(0).putInt(seq.toInt()).array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").also { it.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)); it.updateAAD(canonical(aadValue).toByteArray()) }
        val plaintext = cipher.doFinal(unb64(message.getString("ciphertext")))
        require(used + plaintext.size <= 1073741824L) { "Status key usage limit reached" }
        // The strict decoder throws on malformed UTF-8 instead of substituting characters.
        val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plaintext)).toString()
        val event = JSONObject(text)
        require(event.optString("type") == "event" && event.optString("name") == "liveState")
        // A rejected message leaves counter and used unchanged.
        counter = seq
        used += plaintext.size
        return text
    }
}
