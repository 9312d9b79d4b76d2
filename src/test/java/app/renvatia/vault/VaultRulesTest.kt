/*
 * The rules the vault's jobs rest on, through AdultApi against the server replacement: the PIN and
 * its tries, the session token, fingerprint proofs, shares and the bin, and private uploads.
 */
package app.renvatia.vault

import app.renvatia.Jobs
import app.renvatia.Jobs.ctx
import app.renvatia.music.Lib
import app.renvatia.net.AdultApi
import app.renvatia.net.ApiClient
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every test goes through the shared context ctx and whichever account is signed in at the time,
 * so end() must lock the vault and sign out before the next test starts.
 */
@RunWith(RobolectricTestRunner::class)
class VaultRulesTest {
    @After
    fun end() {
        // The no-argument lock() runs before Jobs.signOut(), so AdultApi.unlocked is not left true
        // for the next test.
        AdultApi.lock()
        Jobs.signOut()
    }

    /** The error code [block] fails with. */
    private fun code(block: suspend () -> Unit): String =
        runCatching { runBlocking { block() } }.exceptionOrNull().let { (it as ApiClient.ApiException).code }

    /** A vault call of the signed-in account with [token]. */
    private suspend fun raw(method: String, path: String, token: String, body: JSONObject? = null) =
        ApiClient.call(ctx, method, path, body, headers = mapOf("x-adult-token" to token)).json()

    /**
     * Unlocks through the plain ApiClient rather than AdultApi, so the token it returns belongs to
     * a second session of the same account that the app does not hold; the session test ends such
     * sessions without touching the app's own.
     */
    private fun unlockToken(pin: String) = runBlocking { ApiClient.post(ctx, "/api/play/xxx/unlock", JSONObject().put("pin", pin)) }.getString("token")

    @Test
    fun theFirstPinMustBeRepeatedAndFiveWrongTriesStopEvenTheRightOne() {
        // The fresh account has no PIN yet, so its first unlock takes the PIN twice: a mismatched
        // repeat is refused as pin_mismatch, and the two-digit "12" is refused as pin_invalid.
        Lib.account()
        assertEquals("pin_mismatch", code { AdultApi.unlock(ctx, "1234", "1243") })
        assertEquals("pin_invalid", code { AdultApi.unlock(ctx, "12", "12") })
        runBlocking { AdultApi.unlock(ctx, "1234", "1234") }
        assertTrue(AdultApi.unlocked)
        AdultApi.lock(ctx)
        // Four wrong tries followed by the right PIN still unlock, so a success resets the count;
        // without that reset the right PIN on the next line would be the fifth try, and the limit
        // would be reached earlier below.
        repeat(4) { assertEquals("pin_wrong", code { AdultApi.unlock(ctx, "0000") }) }
        runBlocking { AdultApi.unlock(ctx, "1234") }
        AdultApi.lock(ctx)
        repeat(5) { assertEquals("pin_wrong", code { AdultApi.unlock(ctx, "0000") }) }
        // After five wrong tries in a row, even the correct PIN is answered rate_limited and the
        // app stays locked.
        assertEquals("rate_limited", code { AdultApi.unlock(ctx, "1234") })
        assertFalse(AdultApi.unlocked)
    }

    @Test
    fun aTokenEndsWithItsLockAndALockedAnswerLocksTheApp() {
        Lib.account()
        runBlocking { AdultApi.unlock(ctx, "1234", "1234") }
        // other is a second live session beside the app's; a made-up token is answered locked just
        // like an ended one.
        val other = unlockToken("1234")
        assertEquals("locked", code { raw("GET", "/api/play/xxx/files", "forged") })
        // Ending only the other session with DELETE leaves the app's session open, as the vault
        // call on the next lines shows.
        runBlocking { ApiClient.call(ctx, "DELETE", "/api/play/xxx/unlock", headers = mapOf("x-adult-token" to other)) }
        assertEquals("locked", code { raw("GET", "/api/play/xxx/files", other) })
        // the app's own token still works; ended everywhere, the app's next call locks it
        assertTrue(runBlocking { AdultApi.vault(ctx) }.files.isEmpty())
        val third = unlockToken("1234")
        // everywhere=1 ends every session, the app's too; the app only finds out on its next call,
        // which fails as locked and turns AdultApi.unlocked false.
        runBlocking { ApiClient.call(ctx, "DELETE", "/api/play/xxx/unlock?everywhere=1", headers = mapOf("x-adult-token" to third)) }
        assertEquals("locked", code { AdultApi.vault(ctx) })
        assertFalse(AdultApi.unlocked)
    }

    @Test
    fun aFingerprintProofMustSignAFreshChallengeWithATurnedOnKey() {
        Lib.account()
        runBlocking { AdultApi.unlock(ctx, "1234", "1234") }
        // A P-256 key pair is made in the test; its public half is sent as the Base64 of its
        // encoded form.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // Signs the UTF-8 bytes of the given text with SHA256withECDSA and returns the signature
        // in Base64, matching the form of the key.
        fun sign(nonce: String) = Base64.getEncoder().encodeToString(
            Signature.getInstance("SHA256withECDSA").apply { initSign(pair.private); update(nonce.toByteArray()) }.sign())
        val pub = Base64.getEncoder().encodeToString(pair.public.encoded)
        val enroll = runBlocking { AdultApi.enrollChallenge(ctx) }
        // A signature over text other than the challenge is refused, and a new challenge is
        // fetched for the real enrolment.
        assertEquals("bad_signature", code { AdultApi.enrollKey(ctx, "", pub, enroll, sign("other")) })
        val again = runBlocking { AdultApi.enrollChallenge(ctx) }
        val keyId = runBlocking { AdultApi.enrollKey(ctx, "", pub, again, sign(again)) }
        // Sending the same challenge a second time, even correctly signed, is refused, so each
        // challenge counts only once.
        assertEquals("bad_signature", code { AdultApi.enrollKey(ctx, "", pub, again, sign(again)) })
        // registered but not turned on: no unlock
        assertEquals("bio_key_unknown", code { AdultApi.unlockSigned(ctx, keyId) { sign(it) } })
        // Turns the biometric factor on through the raw factors endpoint with the app's own token;
        // single() throws unless headers(ctx) holds exactly one entry.
        runBlocking { raw("POST", "/api/play/xxx/factors", AdultApi.headers(ctx).values.single(), JSONObject().put("factor", "biometric").put("keyId", keyId)) }
        AdultApi.lock(ctx)
        // unlockSigned hands the server's nonce to the lambda; a lambda that signs anything else
        // fails as biometric_failed.
        assertEquals("biometric_failed", code { AdultApi.unlockSigned(ctx, keyId) { sign("not the nonce") } })
        runBlocking { AdultApi.unlockSigned(ctx, keyId) { sign(it) } }
        assertTrue(AdultApi.unlocked)
        // Revoking a device key needs the PIN; once the key is revoked, only the pin factor is
        // left in the list.
        assertEquals("pin_wrong", code { AdultApi.revokeDevice(ctx, keyId, "0000") })
        runBlocking { AdultApi.revokeDevice(ctx, keyId, "1234") }
        assertEquals(listOf("pin"), runBlocking { AdultApi.bioKeys(ctx) }.map { it.factor })
    }

    @Test
    fun sharesFollowTheirAnswersAndAGivenFileGoesToTheBinBeforeItGoes() {
        val friend = Jobs.account()
        val me = Lib.account()
        runBlocking { AdultApi.unlock(ctx, "1234", "1234") }
        runBlocking { app.renvatia.work.Uploads.enqueueAdult(ctx, listOf(Vault.photo("beach.png")), null) }
        Vault.sent()
        val file = Vault.held().files.single()
        // not in Drive's lists, and no private upload without the vault
        assertTrue(runBlocking { ApiClient.get(ctx, "/api/drive?scope=images") }.getJSONArray("files").length() == 0)
        assertEquals("locked", code { ApiClient.post(ctx, "/api/uploads/presign", JSONObject().put("filename", "a.png").put("sizeBytes", 3).put("category", "play/xxx/files")) })
        // Sharing with your own handle is answered user_not_found.
        assertEquals("user_not_found", code { AdultApi.share(ctx, file.id, me) })
        runBlocking { AdultApi.share(ctx, file.id, friend) }
        // The handle written with a leading "@" still names the same user, so this second share is
        // refused as already_shared.
        assertEquals("already_shared", code { AdultApi.share(ctx, file.id, "@$friend") })
        AdultApi.lock(ctx)
        Jobs.signOut()
        Jobs.signIn(friend)
        // The friend's vault has its own first PIN, set here by repeating "4321".
        runBlocking { AdultApi.unlock(ctx, "4321", "4321") }
        val grant = Vault.held().grants.single()
        // The share arrives as a pending incoming grant, and no file shows until it is accepted.
        assertTrue(grant.incoming && grant.status == "pending" && Vault.held().files.isEmpty())
        runBlocking { AdultApi.answer(ctx, grant.id, "accept") }
        // Once a grant is answered, any further answer is refused as bad_action.
        assertEquals("bad_action", code { AdultApi.answer(ctx, grant.id, "decline") })
        assertEquals(file.id, Vault.held().files.single { !it.owned }.id)
        // The receiver of a shared file cannot change its metadata.
        assertEquals("not_owner", code { AdultApi.meta(ctx, file.id, title = "Mine now") })
        // A first remove only hides the file, as the bin does, and restore brings it back; two
        // removes in a row take it out of the list together with its grant.
        runBlocking { AdultApi.action(ctx, file.id, "remove") }
        assertTrue(Vault.held().files.single().hidden)
        runBlocking { AdultApi.action(ctx, file.id, "restore") }
        assertFalse(Vault.held().files.single().hidden)
        runBlocking { AdultApi.action(ctx, file.id, "remove"); AdultApi.action(ctx, file.id, "remove") }
        assertTrue(Vault.held().files.isEmpty() && Vault.held().grants.isEmpty())
    }
}
