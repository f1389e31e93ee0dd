/*
 * Exercises the wallet crypto module's key transport. generate returns an id and a Base64 X.509
 * RSA public key. The test seals bytes with that key, and decrypt by id returns the plaintext in
 * Base64. Keys serve one decrypt, at most eight may be outstanding, and discard or destroy removes
 * them.
 */
package net.dallevo.walletcrypto

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The module driven by function name, as Expo's runtime calls it. */
@RunWith(RobolectricTestRunner::class)
class DalleVoWalletCryptoModuleTest {
  private val crypto = DalleVoWalletCryptoModule().definition()

  private fun generate(): Pair<String, String> {
    val key = crypto.call("generate") as Map<*, *>
    return key["id"] as String to key["publicKey"] as String
  }

  private fun seal(publicKey: String, plain: ByteArray): String {
    // OAEP with SHA-256 for both digest and MGF1 is set explicitly, since this transformation
    // alone defaults to SHA-1; the module's decrypt matches these parameters.
    val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
    cipher.init(
      Cipher.ENCRYPT_MODE,
      KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))),
      OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
    return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP)
  }

  private fun decryptFails(id: String, data: String) =
    assertThrows(RuntimeException::class.java) { crypto.call("decrypt", id, data) }

  @Test
  fun generateEncryptDecryptDiscard() {
    assertEquals("DalleVoWalletCrypto", crypto.name)
    val (id, publicKey) = generate()
    // decrypt returns the plaintext Base64-encoded without line breaks.
    val opened = crypto.call("decrypt", id, seal(publicKey, "wallet export key".toByteArray())) as String
    assertEquals("wallet export key", String(Base64.decode(opened, Base64.NO_WRAP)))
    val (other, otherKey) = generate()
    assertEquals(true, crypto.call("discard", other))
    decryptFails(other, seal(otherKey, byteArrayOf(1)))
  }

  @Test
  fun aKeyServesOnceAndOnlyWholeCiphertexts() {
    val (id, publicKey) = generate()
    val sealed = seal(publicKey, byteArrayOf(7))
    crypto.call("decrypt", id, sealed)
    // The first decrypt uses up the key, so repeating it fails with the same message as a missing
    // key.
    assertEquals("Export transport unavailable", decryptFails(id, sealed).message)
    val (short, _) = generate()
    // 255 zero bytes are not a whole ciphertext for the key and get a different message.
    assertEquals("Invalid export transport", decryptFails(short, Base64.encodeToString(ByteArray(255), Base64.NO_WRAP)).message)
  }

  @Test
  fun aNinthOutstandingKeyIsRefusedAndDestroyClearsKeys() {
    val keys = (1..8).map { generate() }
    // Eight outstanding keys are allowed; the ninth generate throws.
    assertEquals("Export transport unavailable", assertThrows(IllegalStateException::class.java) { generate() }.message)
    crypto.destroy()
    // After destroy, even the first key's id no longer decrypts.
    decryptFails(keys[0].first, seal(keys[0].second, byteArrayOf(1)))
  }

  /**
   * Destroying after each test leaves no keys behind.
   */
  @After
  fun tearDown() = crypto.destroy()
}
