/*
 * Robolectric checks of the net layer's local parts: where the session is kept on the test JVM,
 * sign-in/refresh/sign-out against a local server standing in for the auth host, the write
 * outbox and the app-lock session binding.
 */
package app.renvatia.net

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.renvatia.security.AppLockLifecycle
import app.renvatia.ui.AppLock
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The plain Application class is used, so the tests wire up what they need, such as the lock
 * lifecycle and the cache watch, by hand.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetCoreTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so each test gets its own MockWebServer.
     */
    private val server = MockWebServer()

    @Before fun start() {
        server.start()
        // A debuggable build may point the auth host elsewhere: here, at the local server.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }
    /**
     * Idling the main looper after sign-out runs any work that sign-out posted there, before the
     * server goes away.
     */
    @After fun stop() {
        RenvaTiaAuth.signOut(app)
        shadowOf(Looper.getMainLooper()).idle()
        server.shutdown()
    }

    /**
     * This builds the login reply the auth host sends; the refresh token is derived from the
     * access token, as "r-" + access.
     */
    private fun tokens(access: String, expiresIn: Long) = MockResponse().setBody(JSONObject()
        .put("accessToken", access).put("refreshToken", "r-$access").put("expiresIn", expiresIn)
        .put("plan", "free")
        .put("user", JSONObject().put("userId", "u1").put("handle", "ann").put("email", "a@x.example"))
        .toString())

    @Test fun sessionSurvivesAndRefreshesAndSignsOut() = runBlocking {
        RenvaTiaAuth.setApiBase(app, server.url("/").toString())

        server.enqueue(tokens("a1", 3600))
        // The login is trimmed before it is sent, as the request body checked below shows.
        assertEquals("ann", RenvaTiaAuth.signIn(app, " ann ", "pw").getOrThrow())
        val login = server.takeRequest()
        assertEquals("/v1/auth/login", login.path)
        assertEquals("ann", JSONObject(login.body.readUtf8()).getString("login"))
        assertTrue(RenvaTiaAuth.isSignedIn(app))
        assertEquals("u1", RenvaTiaAuth.userId(app))
        assertEquals("a1", RenvaTiaAuth.accessToken(app))
        // The app-lock session picks up the account only after the main looper runs its queued
        // work.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("u1", AppLock.session.accountId)

        // A 401 on refresh ends the session and remembers its owner.
        server.enqueue(tokens("a4", 10))
        // takeRequest drains the login request, so the 401 is the only reply left for the refresh.
        RenvaTiaAuth.signIn(app, "ann", "pw"); server.takeRequest()
        server.enqueue(MockResponse().setResponseCode(401).setBody("{}"))
        assertNull(RenvaTiaAuth.accessToken(app))
        assertFalse(RenvaTiaAuth.isSignedIn(app))
        assertEquals("u1", RenvaTiaAuth.expiredOwner(app))
    }

    @Test fun outboxKeepsTheLatestWritePerKey() = runBlocking {
        RenvaTiaAuth.setApiBase(app, server.url("/").toString())
        server.enqueue(tokens("o1", 3600))
        RenvaTiaAuth.signIn(app, "ann", "pw").getOrThrow()
        WriteOutbox.add(app, "note:1", "PUT", "/api/day-notes/1", JSONObject().put("content", "a"))
        WriteOutbox.add(app, "note:1", "PUT", "/api/day-notes/1", JSONObject().put("content", "b"))
        WriteOutbox.add(app, "tick:x", "PATCH", "/api/checklist", JSONObject())
        // Two writes with the same key collapse into one entry, and the later body replaces the
        // earlier one.
        assertEquals(2, WriteOutbox.entries.value.size)
        // waiting selects entries by key prefix.
        assertEquals("b", JSONObject(WriteOutbox.waiting(app, "note:").single().body).getString("content"))
        WriteOutbox.remove(app, "tick:x")
        assertEquals(listOf("note:1"), WriteOutbox.entries.value.map { it.key })
        // A missing host counts as unreachable, so the write is kept; a server error such as 500
        // does not count.
        assertTrue(WriteOutbox.unreachable(java.net.UnknownHostException()))
        assertFalse(WriteOutbox.unreachable(ApiClient.ApiException(500, "x", "x")))
        // The outbox state lives on the WriteOutbox object, so it is emptied here for later tests.
        WriteOutbox.remove(app, "note:1")
    }

    @Test fun appLockRelocksAfterLeavingButNotForAPicker() = runBlocking {
        RenvaTiaAuth.setApiBase(app, server.url("/").toString())
        server.enqueue(tokens("l1", 3600))
        RenvaTiaAuth.signIn(app, "ann", "pw").getOrThrow()
        shadowOf(Looper.getMainLooper()).idle()
        AppLockLifecycle(app).install()
        ApiCache.watch(app)
        assertEquals("u1", AppLock.session.accountId)
        // A signed-in account cannot enter until the lock is opened with the session's ticket.
        assertFalse(AppLock.canEnter("u1"))
        AppLock.open(AppLock.session.ticket()!!)
        assertTrue(AppLock.canEnter("u1"))

        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup()
        // Pausing and stopping, then starting and resuming, stands for leaving the app and coming
        // back.
        activity.pause().stop()
        activity.start().resume()
        assertFalse("left with LockAfter.Leave: locked again", AppLock.canEnter("u1"))

        AppLock.open(AppLock.session.ticket()!!)
        // A picker begun with id p1 makes the same round trip keep the lock open, and
        // finishPicker("p1") ends it.
        assertTrue(AppLock.beginPicker("p1"))
        activity.pause().stop()
        activity.start().resume()
        assertTrue(AppLock.finishPicker("p1"))
        assertTrue(AppLock.canEnter("u1"))
    }
}
