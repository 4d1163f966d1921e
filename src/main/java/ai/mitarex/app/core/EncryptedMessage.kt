/*
 * Encrypts and decrypts JSON messages with AES-GCM, using the header passed through
 * SessionCrypto.canonical as additional authenticated data. encrypt copies the given header and
 * adds a base64 ciphertext. decrypt rebuilds the header from the message's own fields before
 * checking them.
 */
package ai.mitarex.app.core

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object EncryptedMessage {
    /**
     * Copies the seven header keys; JSONObject.get throws if any is missing.
     */
    fun header(message: JSONObject) =
        JSONObject().also { value -> listOf("v", "type", "from", "to", "transport", "sid", "n").forEach { key -> value.put(key, message.get(key)) } }

    private fun cipher(mode: Int, key: ByteArray, headers: JSONObject, input: ByteArray): ByteArray {
        val counter = headers.get("n").let {
            // Rejects fractional counters: 3.5 becomes 3 as a Long, so the comparison fails.
            require(it is Number && it.toDouble() == it.toLong().toDouble()) { "Invalid message counter" }
            it.toLong()
        }
        // Zero is rejected, and the 0xFFFFF cap keeps the counter inside an Int for the nonce.
        require(counter in 1..0xFFFFF && headers.getInt("v") == 7 && headers.getString("type") == "data") { "Invalid encrypted message" }
        // 12-byte nonce: eight zero bytes followed by the message counter
        val iv = ByteBuffer.allocate(12).putLong(0).putInt(counter.toInt()).array()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            // 128-bit tag; in decrypt mode doFinal throws when the tag does not verify.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(SessionCrypto.canonical(headers).toByteArray(Charsets.UTF_8))
        }.doFinal(input)
    }

    fun encrypt(key: ByteArray, header: JSONObject, text: String): JSONObject =
        JSONObject(header.toString())
            .put("ciphertext", SessionCrypto.b64(cipher(Cipher.ENCRYPT_MODE, key, header, text.toByteArray(Charsets.UTF_8))))

    fun decrypt(key: ByteArray, message: JSONObject): String = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(cipher(
        Cipher.DECRYPT_MODE,
        key,
        header(message),
        SessionCrypto.unb64(message.getString("ciphertext")),
    ))).toString()
}
