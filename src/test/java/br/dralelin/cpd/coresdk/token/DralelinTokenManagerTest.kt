/*
 * Exercises DralelinTokenManager against the ApiServerStandIn that startApi creates: requesting a
 * token through a listener or a Deferred, reading the stored token, logging out and registering a
 * GCM id. Each test instance builds a new context, server and manager in its property
 * initializers, and @After shuts the server down. Calls that answer through callbacks are awaited
 * with idleUntil, which drives the paused main looper. Assertions therefore run only after the
 * callback fired or after ten seconds passed.
 */
package br.dralelin.cpd.coresdk.token

import br.dralelin.cpd.coresdk.DEVICE
import br.dralelin.cpd.coresdk.PASSWORD
import br.dralelin.cpd.coresdk.R
import br.dralelin.cpd.coresdk.USER
import br.dralelin.cpd.coresdk.data.DralelinDataManager
import br.dralelin.cpd.coresdk.data.models.DralelinToken
import br.dralelin.cpd.coresdk.idleUntil
import br.dralelin.cpd.coresdk.startApi
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DralelinTokenManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * startApi initializes the SDK and repoints baseUrl, so every request in these tests reaches
     * this server on the loopback address.
     */
    private val api = startApi(context)
    private val manager = DralelinTokenManager()

    @After
    fun stopApi() = api.server.shutdown()

    private inner class Listener : OnTokenListener {
        var token: DralelinToken? = null
        var error: String? = null
        // Records isLoggedIn at the moment of the callback. This proves the token is already
        // stored by the time onTokenReady runs.
        var loggedInOnReady = false

        override fun onTokenReady(token: DralelinToken) {
            loggedInOnReady = manager.isLoggedIn(context)
            this.token = token
        }

        override fun onError(error: String) {
            this.error = error
        }
    }

    /**
     * Returns once the listener holds a token or an error, or after idleUntil's ten-second limit;
     * in the timeout case both fields can still be null.
     */
    private fun request(password: String) = Listener().also {
        manager.requestNewToken(context, USER, password, it)
        idleUntil { it.token != null || it.error != null }
    }

    /**
     * Null means onLogoutReady was not called within idleUntil's limit; otherwise the value is
     * whatever the callback reported.
     */
    private fun logout(): Boolean? {
        var result: Boolean? = null
        manager.logout(context, object : OnLogoutComplete {
            override fun onLogoutReady(isSuccessful: Boolean) {
                result = isSuccessful
            }
        })
        idleUntil { result != null }
        return result
    }

    @Test
    fun listenerGetsTheTokenAfterItIsStored() {
        val before = Date().time
        val listener = request(PASSWORD)

        assertNull(listener.error)
        assertTrue(listener.loggedInOnReady)
        assertEquals(listener.token, manager.getToken(context))
        // The server's expires_in is 3600 s, so expiresAt must lie between one hour after the
        // request started (less one second of slack) and one hour after now. For example, before =
        // 1_000_000 gives a lower bound of 4_599_000.
        assertTrue(listener.token!!.expiresAt in before - 1000 + 3600_000..Date().time + 3600_000)
    }

    @Test
    fun listenerGetsTheLoginErrorForAWrongPassword() {
        val listener = request("wrong")

        assertEquals(context.getString(R.string.login_error), listener.error)
        assertFalse(manager.isLoggedIn(context))
    }

    @Test
    fun deferredAnswersTheServerDataAndStoresTheToken() {
        // This overload takes no listener and returns the server's JSON answer, with its success,
        // message and data fields.
        val answer = runBlocking { manager.requestNewToken(context, USER, PASSWORD).await() }

        assertEquals("true", answer.success)
        assertEquals(answer.data!!.access_token, manager.getAccessToken(context))
    }

    @Test
    fun deferredAnswersFalseWithTheErrorBodyForAWrongPassword() {
        val answer = runBlocking { manager.requestNewToken(context, USER, "wrong").await() }

        // The server's 401 body becomes the message, success is the string false, and data stays
        // null.
        assertEquals(listOf("false", "invalid username or password", null), listOf(answer.success, answer.message, answer.data))
        assertFalse(manager.isLoggedIn(context))
    }

    @Test
    fun tokenStateFollowsTheStoredTokenUntilItExpires() {
        DralelinDataManager().saveToken(context, DralelinToken("access", "refresh", "Bearer", Date().time + 60_000))
        assertTrue(manager.isLoggedIn(context))
        assertEquals("access", manager.getToken(context)!!.accessToken)
        assertEquals("access", manager.getAccessToken(context))
        assertEquals("Bearer access", manager.getBearerToken(context))

        // An expiresAt no later than the moment of the check counts as expired, so all three
        // getters return null.
        DralelinDataManager().saveToken(context, DralelinToken("access", "refresh", "Bearer", Date().time))
        assertFalse(manager.isLoggedIn(context))
        assertEquals(listOf(null, null, null), listOf(manager.getToken(context), manager.getAccessToken(context), manager.getBearerToken(context)))
    }

    @Test
    fun logoutDeletesTheTokenOnlyWhenTheServerAcceptsIt() {
        // With no stored token, logout reports false without contacting the server; the request
        // count of three below confirms this.
        assertEquals(false, logout())

        // The server never issued this token and answers 401, so logout reports false and the
        // local token is kept.
        DralelinDataManager().saveToken(context, DralelinToken("unknown", "refresh", "Bearer", Date().time + 60_000))
        assertEquals(false, logout())
        assertTrue(manager.isLoggedIn(context))

        request(PASSWORD)
        assertEquals(true, logout())
        assertFalse(manager.isLoggedIn(context))
        // The refused logout, the token and the accepted logout: nothing was sent without a token.
        assertEquals(3, api.server.requestCount)
    }

    @Test
    fun registerGcmTokenRecordsTheDeviceOnlyWithAStoredToken() {
        // Without a stored token this call sends nothing: the count of two below is the token
        // request plus a single device registration.
        manager.registerGcmToken(context, "skipped")

        request(PASSWORD)
        manager.registerGcmToken(context, "iid-1")
        // registerGcmToken takes no callback, so the test waits until the server has recorded the
        // device.
        idleUntil { api.devices.isNotEmpty() }

        // DEVICE is the Android ID that startApi wrote into Settings.Secure, so this checks that
        // the deviceID sent comes from that setting.
        assertEquals(mapOf(DEVICE to "iid-1"), api.devices)
        assertEquals(2, api.server.requestCount)
    }
}
