/*
 * Manages one AES key per account in the Android Keystore. The key requires user authentication
 * and is invalidated when biometric enrollment changes. ensureKey creates the key on Android 11+,
 * cipher returns an encrypt-mode GCM cipher over it, and proves checks that this cipher can
 * actually encrypt. Keystore failures become false or null rather than exceptions, and a
 * permanently invalidated key is deleted so ensureKey can recreate it.
 */
package app.renvatia.ui

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** Android Keystore bridge for system biometrics. Keys are invalidated when the
 * biometric enrollment changes. */
internal object AppLockBiometric {
    /**
     * For account "a1" the alias is "app-lock-bio-a1".
     */
    private fun alias(account: String): String = "app-lock-bio-$account"

    /**
     * Loads a fresh keystore on every call, because load(null) is required before any entry can be
     * read.
     */
    private fun store(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun hasKey(account: String): Boolean =
        runCatching { store().containsAlias(alias(account)) }.getOrDefault(false)

    fun cipher(account: String): Cipher? {
        val result = runCatching {
            // This return leaves cipher directly with null when no key exists, which skips the
            // invalidation check below.
            val key = store().getKey(alias(account), null) as? SecretKey ?: return null
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, key)
            }
        }
        // Only a permanently invalidated key is deleted; other init failures keep the entry and
        // just yield null.
        result.exceptionOrNull()
            ?.takeIf { it is KeyPermanentlyInvalidatedException }
            ?.let { forget(account) }
        return result.getOrNull()
    }

    /**
     * Encrypts 16 zero bytes. Because the key requires user authentication, this succeeds only on
     * a cipher the user has authenticated. A null cipher or any exception gives false.
     */
    fun proves(cipher: Cipher?): Boolean = runCatching {
        cipher != null && cipher.doFinal(ByteArray(16)).isNotEmpty()
    }.getOrDefault(false)

    /** Creates the biometric-bound AES key on Android 11+ if it does not exist yet. */
    fun ensureKey(account: String) {
        // Below API 30 no key is ever made, so hasKey stays false there. An existing key is never
        // replaced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || hasKey(account)) return
        // Generation errors are swallowed, so callers need hasKey to learn whether a key now
        // exists.
        runCatching {
            val spec = KeyGenParameterSpec.Builder(
                alias(account),
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            ).apply {
                init(spec)
                generateKey()
            }
        }
    }

    fun forget(account: String) {
        runCatching { store().deleteEntry(alias(account)) }
    }
}
