/*
 * Ties a per-account biometric key to the server: enroll creates a P-256 signing key in the
 * Android Keystore, proves possession by signing a server challenge after a biometric prompt, and
 * saves the returned keyId in shared preferences under the current user id. Unlock then signs a
 * fresh challenge with the same key. The Keystore alias and the preferences entry are the shared
 * state, and forget clears both together. keyId, unlock and enroll all discard the stored record
 * whenever the key is gone, has been invalidated, or the server rejects it.
 */
package app.renvatia.net

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Биометрия взрослого. Закрытый EC-ключ не покидает Keystore и требует
 * биометрию на каждую подпись, а сервер хранит только публичную половину.
 *
 * Ключи разделены по userId: у каждого аккаунта свой Keystore alias и своя
 * запись keyId в prefs.
 */
object AdultBiometric {

    fun available(ctx: Context): Boolean {
        // Devices before Android 11 (R) always report false, as does any exception from the system
        // service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return runCatching {
            // Because runCatching is inline, this return exits available directly with false when
            // the manager is absent.
            val bm = ctx.getSystemService(BiometricManager::class.java) ?: return false
            bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        }.getOrDefault(false)
    }

    /** alias закрытого ключа привязан к userId, чтобы ключи разных аккаунтов
     *  не пересекались. */
    private fun alias(userId: String) = "adult-bio-$userId"

    /**
     * Создаёт пару EC P-256 в Keystore; сначала пробует StrongBox, при неудаче
     * создаёт ключ без него. Приватная часть требует биометрию на каждую операцию.
     * Возвращает открытый ключ в DER (X.509 SubjectPublicKeyInfo).
     */
    private fun generate(userId: String): ByteArray {
        // One generator serves both attempts. An exception from the fallback attempt propagates to
        // the caller.
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        val result = runCatching {
            kpg.initialize(generateSpec(userId, true)); kpg.generateKeyPair()
        }
        // If the StrongBox attempt throws, for example on hardware without StrongBox, the key is
        // created under the same alias without it.
        val keyPair = result.getOrElse {
            kpg.initialize(generateSpec(userId, false)); kpg.generateKeyPair()
        }
        // The encoded form is what enroll sends to the server as Base64.
        return keyPair.public.encoded
    }

    private fun generateSpec(userId: String, strongBox: Boolean): KeyGenParameterSpec {
        val builder = KeyGenParameterSpec.Builder(alias(userId), KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // With strongBox false the spec is otherwise identical, so both paths produce the same
        // alias, curve, digest and authentication rules.
        if (strongBox) {
            builder.setIsStrongBoxBacked(true)
        }
        return builder.build()
    }

    private fun signer(userId: String): Signature {
        val ks = keystore()
        // A missing alias, or an entry that is not a private key, becomes biometric_not_set.
        val priv = ks.getKey(alias(userId), null) as? PrivateKey
            ?: throw IllegalStateException("biometric_not_set")
        val sig = Signature.getInstance("SHA256withECDSA")
        // initSign can throw KeyPermanentlyInvalidatedException once a new biometric is enrolled,
        // because the key was built with setInvalidatedByBiometricEnrollment. unlock relies on
        // that exception.
        sig.initSign(priv)
        return sig
    }

    /**
     * A Keystore instance must be loaded before any lookup. For AndroidKeyStore, null is the
     * parameter used.
     */
    private fun keystore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** Серверный keyId ключа этого аккаунта или null, если биометрия не настроена.
     *  Если закрытого ключа в Keystore уже нет, запись стирается и возвращается null. */
    fun keyId(ctx: Context): String? {
        // With no signed-in user there is nothing to look up, and nothing is erased.
        val uid = RenvaTiaAuth.userId(ctx) ?: return null
        val id = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(uid, null)
            ?: return null
        // If the alias check itself fails, the key counts as missing, so the record is erased just
        // as if the key were gone.
        val alive = runCatching { keystore().containsAlias(alias(uid)) }.getOrDefault(false)
        if (!alive) { forget(ctx); return null }
        return id
    }

    /**
     * Показывает системный BiometricPrompt и после успешной проверки подписывает
     * [challenge] закрытым ключом. Возвращает подпись в Base64.
     *
     * @param title       заголовок диалога.
     * @param cancelText  текст негативной кнопки.
     */
    private suspend fun prompt(ctx: Context, signature: Signature,
                               challenge: String,
                               title: String,
                               cancelText: String): String =
        suspendCancellableCoroutine { cont ->
            val cancel = CancellationSignal()
            // Cancelling the coroutine dismisses the system prompt through the shared
            // CancellationSignal.
            cont.invokeOnCancellation { cancel.cancel() }
            val signalTrigger = object : android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    // The isActive checks here, at 118 and at 129 ensure only the first outcome
                    // resumes the continuation. Outcomes are error, success, the negative button,
                    // or coroutine cancellation.
                    if (!cont.isActive) return
                    val code = when (errorCode) {
                        android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT -> "biometric_lockout"
                        android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_CANCELED -> "cancelled"
                        android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> "cancelled"
                        else -> "biometric_failed"
                    }
                    cont.resumeWithException(IllegalStateException(code))
                }
                override fun onAuthenticationSucceeded(result: android.hardware.biometrics.BiometricPrompt.AuthenticationResult?) {
                    if (!cont.isActive) return
                    runCatching {
                        // The challenge string is signed as its UTF-8 bytes. signature.sign works
                        // only because this Signature was authorised by the authentication that
                        // just succeeded.
                        signature.update(challenge.toByteArray())
                        val sig = signature.sign()
                        cont.resume(Base64.encodeToString(sig, Base64.NO_WRAP))
                    }.onFailure { cont.resumeWithException(it) }
                }
            }
            val prompt = android.hardware.biometrics.BiometricPrompt.Builder(ctx)
                .setTitle(title)
                .setNegativeButton(cancelText, ctx.mainExecutor) { _, _ ->
                    if (cont.isActive) {
                        cont.resumeWithException(IllegalStateException("cancelled"))
                    }
                }
                .build()
            // Wrapping the Signature in a CryptoObject is what lets the per-use key sign after
            // this particular authentication.
            prompt.authenticate(android.hardware.biometrics.BiometricPrompt.CryptoObject(signature),
                cancel, ctx.mainExecutor, signalTrigger)
        }

    /**
     * Регистрация: запрашивает у сервера challenge, создаёт новую пару ключей,
     * подписывает challenge после биометрии и отправляет открытый ключ вместе
     * с подписью. При ошибке после создания ключа он удаляется.
     */
    suspend fun enroll(ctx: Context, series: String, title: String, cancelText: String) {
        // available already returns false below R. The explicit check also lets the compiler
        // accept the R-level calls that follow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !available(ctx))
            throw IllegalStateException("biometric_unavailable")
        val userId = RenvaTiaAuth.userId(ctx)
            ?: throw IllegalStateException("signed_out")
        val challenge = AdultApi.enrollChallenge(ctx)
        // The old pair and its keyId are removed first, so generate reuses the alias with a clean
        // state.
        forget(ctx, userId)                          // удаляем прошлую пару, если была
        val pub = generate(userId)
        try {
            val signature = signer(userId)
            val blob = prompt(ctx, signature, challenge, title, cancelText)
            val encoded = Base64.encodeToString(pub, Base64.NO_WRAP)
            // The server receives the public key, the challenge and its signature, and returns the
            // keyId stored below.
            val keyId = AdultApi.enrollKey(ctx, series, encoded, challenge, blob)
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(userId, keyId).apply()
        } catch (e: Exception) {
            // Any failure after key creation, including the user cancelling, deletes the fresh key
            // and keyId, and then the exception is rethrown.
            forget(ctx, userId)
            throw e
        }
    }

    /**
     * Разблокировка: подписывает выданный сервером challenge закрытым ключом.
     * Если Keystore инвалидировал ключ (сменилась биометрия), ключ и его keyId
     * стираются и бросается `biometric_changed`.
     */
    suspend fun unlock(ctx: Context, title: String, cancelText: String) {
        val userId = RenvaTiaAuth.userId(ctx)
            ?: throw IllegalStateException("signed_out")
        // keyId also checks that the alias still exists, and clears a stale record before this
        // throws.
        val keyId = keyId(ctx)
            ?: throw IllegalStateException("biometric_not_set")
        // Only invalidation is translated here. biometric_not_set from signer propagates
        // unchanged.
        val signature = try {
            signer(userId)
        } catch (_: KeyPermanentlyInvalidatedException) {
            forget(ctx, userId)
            throw IllegalStateException("biometric_changed")
        }
        try {
            // The lambda turns each challenge string into a Base64 signature by showing the prompt
            // with the Signature prepared above.
            AdultApi.unlockSigned(ctx, keyId) { challenge ->
                prompt(ctx, signature, challenge, title, cancelText)
            }
        } catch (e: ApiClient.ApiException) {
            // Сервер не знает этот ключ — чистим локальную запись этого аккаунта.
            if (e.code == "bio_key_unknown") forget(ctx, userId)
            throw e
        }
    }

    /** Registers a new key of this device for the signed-in account (see [enroll]); the server
     *  takes it once the factor is turned on (AdultApi.enroll). */
    suspend fun register(ctx: Context, title: String, cancelText: String) = enroll(ctx, "", title, cancelText)

    /** Forgets this device's key of the signed-in account. */
    fun unregister(ctx: Context) = forget(ctx)

    /**
     * Proves this device's key after a fingerprint: signs a fresh challenge for it and returns
     * "keyId:nonce:signature".
     */
    suspend fun authenticate(ctx: Context, title: String, cancelText: String): String {
        val userId = RenvaTiaAuth.userId(ctx) ?: throw IllegalStateException("signed_out")
        val keyId = keyId(ctx) ?: throw IllegalStateException("biometric_not_set")
        val nonce = (ApiClient.get(ctx, "/api/play/xxx/biometric/challenge?key=$keyId") as org.json.JSONObject).getString("nonce")
        val signature = try {
            signer(userId)
        } catch (_: KeyPermanentlyInvalidatedException) {
            forget(ctx, userId)
            throw IllegalStateException("biometric_changed")
        }
        return "$keyId:$nonce:" + prompt(ctx, signature, nonce, title, cancelText)
    }

    /** Удаляет ключ [userId] из Keystore и его keyId из prefs, не трогая
     *  другие аккаунты. */
    fun forget(ctx: Context, userId: String? = RenvaTiaAuth.userId(ctx)) {
        // A null user id, whether passed or defaulted when signed out, makes this a no-op.
        if (userId == null) return
        // Keystore deletion errors are ignored, so the preferences entry is still removed.
        runCatching { keystore().deleteEntry(alias(userId)) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(userId).apply()
    }

    /**
     * Each entry maps a user id to the server keyId, so accounts never share a record.
     */
    private const val PREFS = "adult_bio"   // { userId -> keyId }
}
