/*
 * Exposes an Expo module that issues single-use RSA-2048 key pairs: "generate" stores the private
 * key under a random id and returns the Base64 public key, while "decrypt" removes that key and
 * performs one OAEP SHA-256 decryption. Keys expire after five minutes via one scheduler thread;
 * destroying the module clears everything.
 */
package net.dallevo.walletcrypto

import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAKeyGenParameterSpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

class DalleVoWalletCryptoModule : Module() {
  private val keys = ConcurrentHashMap<String, PrivateKey>()
  private val expiry: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
  override fun definition() = ModuleDefinition {
    Name("DalleVoWalletCrypto")
    AsyncFunction("generate") {
      // At most eight keys can be live; a ninth call fails until one is decrypted, discarded or
      // expires.
      check(keys.size < 8) { "Export transport unavailable" }
      val generator = KeyPairGenerator.getInstance("RSA")
      generator.initialize(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
      val pair = generator.generateKeyPair()
      val id = UUID.randomUUID().toString()
      keys[id] = pair.private
      // Unused private keys are dropped after five minutes.
      expiry.schedule(Runnable { keys.remove(id) }, 300, TimeUnit.SECONDS)
      mapOf("id" to id, "publicKey" to Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
    }
    AsyncFunction("decrypt") { id: String, data: String ->
      val key = keys.remove(id) ?: error("Export transport unavailable")
      val encrypted = Base64.decode(data, Base64.NO_WRAP)
      // A 2048-bit key always yields 256-byte ciphertext.
      require(encrypted.size == 256) { "Invalid export transport" }
      val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
      cipher.init(
        Cipher.DECRYPT_MODE, key,
        OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
      val bytes = cipher.doFinal(encrypted)
      // The plaintext buffer is zeroed even if encoding throws.
      try { Base64.encodeToString(bytes, Base64.NO_WRAP) } finally { bytes.fill(0) }
    }
    AsyncFunction("discard") { id: String ->
      keys.remove(id)
      // Returns true whether or not the id existed.
      true
    }
    OnDestroy {
      keys.clear()
      expiry.shutdownNow()
    }
  }
}
