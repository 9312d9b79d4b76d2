/*
 * Stand-in for a device part of the phone that Robolectric lacks: the Android Keystore (the
 * "AndroidKeyStore" security provider). It makes EC key pairs for a KeyGenParameterSpec under its
 * alias (in software, kept in memory; StrongBox and user-authentication flags are taken as given)
 * and keeps them as the keystore's entries: looked up, listed and deleted by alias. The private
 * key signs with the platform's SHA256withECDSA. A test installs it with install(); the
 * fingerprint sensor itself is Robolectric's (ShadowBiometricManager, ShadowBiometricPrompt).
 */
package app.renvatia.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

object KeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
  /** The keystore's pairs by alias. */
  private val pairs = Collections.synchronizedMap(mutableMapOf<String, KeyPair>())

  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
  }

  /** Registers the provider (once) and empties the keystore. */
  fun install() {
    if (Security.getProvider(name) == null) Security.addProvider(this)
    pairs.clear()
  }

  class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("a KeyGenParameterSpec is needed")
    }

    override fun generateKeyPair(): KeyPair {
      val s = spec ?: throw IllegalStateException("not initialised")
      val curve = (s.algorithmParameterSpec as? ECGenParameterSpec)?.name ?: "secp256r1"
      return KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()
        .also { pairs[s.keystoreAlias] = it }
    }
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException("no certificates")
    override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in pairs
    override fun engineSize() = pairs.size
    override fun engineIsKeyEntry(alias: String) = alias in pairs
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  }
}
