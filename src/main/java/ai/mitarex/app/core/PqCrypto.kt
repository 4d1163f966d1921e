/*
 * Builds post-quantum key material from one 64-byte root secret. HKDF-SHA384 derives a separate
 * seed for each key, one for an X-Wing key-encapsulation pair and one for an ML-DSA-65 signing
 * key. An identity is a SHA-256 hash of a fixed prefix plus the signing public key, passed to
 * SessionCrypto.base58. verify checks that binding before it checks the signature. Senders call
 * encapsulate against a checked X-Wing public key, and a KemKey holder recovers the same secret
 * with decapsulate. Temporary seeds are zeroed once the keys are built.
 */
package ai.mitarex.app.core

import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.digests.SHA384Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.bouncycastle.crypto.prng.FixedSecureRandom
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner
import org.bouncycastle.pqc.crypto.xwing.XWingKEMExtractor
import org.bouncycastle.pqc.crypto.xwing.XWingKEMGenerator
import org.bouncycastle.pqc.crypto.xwing.XWingKeyGenerationParameters
import org.bouncycastle.pqc.crypto.xwing.XWingKeyPairGenerator
import org.bouncycastle.pqc.crypto.xwing.XWingPrivateKeyParameters
import org.bouncycastle.pqc.crypto.xwing.XWingPublicKeyParameters

object PqCrypto {
  /**
   * The output is exactly length bytes, so the default gives a 32-byte key. SHA-384 HKDF can emit
   * at most 255*48 = 12240 bytes, and a larger length makes generateBytes throw.
   */
  fun hkdf(
    secret: ByteArray,
    salt: ByteArray,
    info: ByteArray,
    length: Int = 32,
  ): ByteArray =
    ByteArray(length).also {
      HKDFBytesGenerator(SHA384Digest()).apply {
        init(HKDFParameters(secret, salt, info))
        generateBytes(it, 0, length)
      }
    }

  fun derive(
    root: ByteArray,
    context: String,
    length: Int,
  ): ByteArray {
    // The fixed salt is shared by every root-derived key, and context alone tells them apart. For
    // example, "recording:X-Wing" and "identity:ML-DSA-65" yield unrelated 32-byte seeds from the
    // same root.
    require(root.size == 64) { "Identity requires a 64-byte root secret" }
    return hkdf(
      root,
      "mitarex-root-keys-v1".toByteArray(),
      context.toByteArray(),
      length,
    )
  }

  fun identity(publicKey: ByteArray): String {
    // 1952 bytes is the ML-DSA-65 public key size. The NUL separators keep the prefix and
    // algorithm name from running into the key bytes.
    require(publicKey.size == 1952) { "Invalid signing public key" }
    return SessionCrypto.base58(
      MessageDigest.getInstance("SHA-256").digest(
        "asius-identity-v1\u0000ML-DSA-65\u0000".toByteArray() + publicKey,
      ),
    )
  }

  fun verify(
    identity: String,
    publicKey: ByteArray,
    signature: ByteArray,
    message: ByteArray,
  ): Boolean {
    // Sizes (3309 is the ML-DSA-65 signature size) and the identity match are checked first. A
    // valid signature from a key that does not hash to the claimed identity returns false without
    // running ML-DSA.
    if (publicKey.size != 1952 || signature.size != 3309 || identity(publicKey) != identity) {
      return false
    }
    val verifier = MLDSASigner()
    verifier.init(false, MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_65, publicKey))
    verifier.update(message, 0, message.size)
    return verifier.verifySignature(signature)
  }

  /**
   * The seed is derived deterministically, so the same root always gives the same recording key
   * pair. The seed is wiped even if KemKey throws.
   */
  fun recordingKey(root: ByteArray): KemKey =
    derive(root, "recording:X-Wing", 32).let {
      try {
        KemKey(it)
      } finally {
        it.fill(0)
      }
    }

  /**
   * Unlike recordingKey, the seed is random, so each call yields a new key pair.
   */
  fun ephemeral(): KemKey =
    SessionCrypto.random(32).let {
      try {
        KemKey(it)
      } finally {
        it.fill(0)
      }
    }

  fun decodeKemPublic(raw: ByteArray): XWingPublicKeyParameters {
    require(raw.size == 1216) { "Invalid recording public key" }
    // Every 3 bytes pack two 12-bit coefficients, each of which must be below 3329.
    for (offset in 0 until 1152 step 3) {
      val first = (raw[offset].toInt() and 0xff) or ((raw[offset + 1].toInt() and 0x0f) shl 8)
      val second = ((raw[offset + 1].toInt() and 0xff) ushr 4) or ((raw[offset + 2].toInt() and 0xff) shl 4)
      require(first < 3329 && second < 3329) { "Invalid recording public key" }
    }
    return XWingPublicKeyParameters(raw)
  }

  fun encapsulate(publicKey: ByteArray): Pair<ByteArray, ByteArray> {
    // A malformed key throws IllegalArgumentException before any encapsulation. The pair holds the
    // shared secret first, then the encapsulation to send.
    val session = XWingKEMGenerator(SecureRandom()).generateEncapsulated(decodeKemPublic(publicKey))
    try {
      return session.secret to session.encapsulation
    } finally {
      session.destroy()
    }
  }

  class KemKey(seed: ByteArray) {
    private val key: XWingPrivateKeyParameters
    val publicKey: ByteArray

    init {
      require(seed.size == 32) { "Invalid X-Wing seed" }
      val generator = XWingKeyPairGenerator()
      // FixedSecureRandom supplies the seed as the only randomness, so equal seeds give equal key
      // pairs.
      generator.init(XWingKeyGenerationParameters(FixedSecureRandom(seed)))
      val pair = generator.generateKeyPair()
      key = pair.private as XWingPrivateKeyParameters
      publicKey = (pair.public as XWingPublicKeyParameters).encoded
    }

    fun decapsulate(ciphertext: ByteArray): ByteArray {
      // 1120 bytes is the X-Wing ciphertext size. Any other length throws before extraction.
      require(ciphertext.size == 1120) { "Invalid X-Wing ciphertext" }
      return XWingKEMExtractor(key).extractSecret(ciphertext)
    }
  }

  class SigningKey(root: ByteArray) {
    private val key: MLDSAPrivateKeyParameters
    val publicKey: ByteArray
      get() = key.publicKey

    init {
      // The ML-DSA-65 key is expanded from a 32-byte derived seed, so publicKey, and with it
      // identity(publicKey), stays the same for a given root.
      key =
        derive(
          root,
          "identity:ML-DSA-65",
          32,
        ).let {
          try {
            MLDSAPrivateKeyParameters(MLDSAParameters.ml_dsa_65, it)
          } finally {
            it.fill(0)
          }
        }
    }

    fun sign(message: ByteArray): ByteArray {
      val signer = MLDSASigner()
      // true selects signing. The SecureRandom randomizes signing, so signing one message twice
      // gives two different signatures that both verify.
      signer.init(true, ParametersWithRandom(key, SecureRandom()))
      signer.update(message, 0, message.size)
      return signer.generateSignature()
    }
  }
}
