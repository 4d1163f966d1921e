/*
 * Recovers a 32-byte recording key that an owner wrapped for a recipient, using this root's X-Wing
 * recording key. unwrap first checks the access document's version and signature. It then selects
 * exactly one key entry and one grant for the recipient, and decapsulates the grant's KEM
 * ciphertext. From that it derives an AES key bound to owner, key id and recipient, and opens the
 * AES-GCM envelope. publicKey is what an owner needs to address grants to this holder.
 */
package ai.mitarex.app.core

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.pqc.crypto.xwing.XWingPublicKeyParameters
import org.json.JSONObject

class RecordingKeys(root: ByteArray) {
  private val privateKey = PqCrypto.recordingKey(root)
  val publicKey: String
    get() = SessionCrypto.b64(privateKey.publicKey)

  fun unwrap(
    document: JSONObject,
    keyId: String,
    recipient: String,
  ): ByteArray {
    // An empty or oversized keys array fails here, before the signature is checked.
    require(document.getInt("v") == 2 && document.getJSONArray("keys").length() in 1..64) {
      "Invalid access document"
    }
    val owner = document.getString("owner")
    // A copy is edited so that document keeps its signature. The canonical form without the
    // signature field is what gets verified.
    val unsigned = JSONObject(document.toString()).apply { remove("signature") }
    require(
      SessionCrypto.verify(
        owner,
        document.getString("signingKey"),
        SessionCrypto.canonical(unsigned).toByteArray(),
        SessionCrypto.unb64(document.getString("signature")),
      ),
    ) { "Invalid access signature" }
    val matches = (0 until document.getJSONArray("keys").length()).map { document.getJSONArray("keys").getJSONObject(it) }
      .filter { it.getString("id") == keyId }
    // Duplicates fail instead of taking the first match, so two entries with id keyId give size 2
    // and throw.
    require(matches.size == 1) { "Recording key is unavailable" }
    val grants = matches.single().getJSONArray("grants")
    require(grants.length() in 1..32)
    val recipientGrants =
      (0 until grants.length()).map { grants.getJSONObject(it) }
        .filter { it.getString("to") == recipient }
    require(recipientGrants.size == 1) { "Recording access is unavailable" }
    val grant = recipientGrants.single()
    // The grant must repeat owner and keyId, so a grant copied into another key entry or another
    // owner's document fails here.
    require(
      grant.getInt("v") == 2 &&
        grant.getString("alg") == "XWING-HKDF-SHA384-A256GCM" &&
        grant.getString("from") == owner &&
        grant.getString("keyId") == keyId,
    ) { "Invalid recording grant" }
    val sharedSecret = privateKey.decapsulate(SessionCrypto.unb64(grant.getString("kem")))
    val wrappingKey =
      sharedSecret.let {
        try {
          // The default length of 32 gives an AES-256 key. The salt binds owner and key id, and
          // the info binds owner and recipient; for owner A and recipient B the info is "A:B".
          PqCrypto.hkdf(
            it,
            "mitarex-data-access-xwing-v1:$owner:$keyId".toByteArray(),
            "$owner:$recipient".toByteArray(),
          )
        } finally {
          it.fill(0)
        }
      }
    val iv = SessionCrypto.unb64(grant.getString("iv"))
    val ciphertext = SessionCrypto.unb64(grant.getString("ciphertext"))
    // 48 = a 32-byte key plus the 16-byte tag from the 128-bit GCM tag length.
    require(iv.size == 12 && ciphertext.size == 48) { "Invalid recording key envelope" }
    // The AAD is the grant without its ciphertext, plus owner, in canonical form. Changing iv, to
    // or any other grant field makes doFinal fail authentication.
    val aad = JSONObject(grant.toString()).apply { remove("ciphertext"); put("owner", owner) }
    return wrappingKey.let {
      try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(it, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(SessionCrypto.canonical(aad).toByteArray())
        cipher.doFinal(ciphertext).also { plain -> require(plain.size == 32) }
      } finally {
        it.fill(0)
      }
    }
  }

  companion object {
    /**
     * Decodes the value with SessionCrypto.unb64 and applies the same length and coefficient
     * checks as decodeKemPublic.
     */
    fun decodePublic(value: String): XWingPublicKeyParameters = PqCrypto.decodeKemPublic(SessionCrypto.unb64(value))
  }
}
