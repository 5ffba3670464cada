/*
 * Tests the API client against TestBackend. It covers token storage on login, mapping error bodies
 * to ApiException, one refresh-and-retry on 401, clearing tokens when refresh fails, and logout
 * clearing tokens even when the request fails.
 */
package world.osaimdev.vpn

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.osaimdev.vpn.data.ApiException

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule val backend = TestBackend()
    private val api get() = backend.app.api
    private val tokens get() = backend.app.tokens

    /**
     * Blocks on the call and casts its exception. A call that succeeds leaves null, so the cast
     * fails and the test fails with it.
     */
    private fun failure(call: suspend () -> Unit) = runBlocking { runCatching { call() } }.exceptionOrNull() as ApiException

    @Test fun loginStoresTokens() = runBlocking {
        // The email is sent trimmed, as the body check below expects.
        api.login(" a@b.co ", "pw", register = false)
        assertEquals("a1" to "r1", tokens.access to tokens.refresh)
        assert(backend.calls.single().endsWith("""{"email":"a@b.co","password":"pw"}"""))
    }

    @Test fun errorBodyBecomesApiException() {
        backend.on("GET /v1/vpn/servers", 503 to """{"error":"maintenance"}""")
        val e = failure { api.servers() }
        assertEquals(503 to "maintenance", e.code to e.error)
        // A body that is not JSON falls back to "http_" plus the status code.
        backend.on("GET /v1/vpn/servers", 502 to "<html>")
        assertEquals("http_502", failure { api.servers() }.error)
    }

    @Test fun unauthorizedRefreshesAndRetriesOnce() = runBlocking {
        tokens.access = "old"; tokens.refresh = "r0"
        backend.on("GET /v1/me", 401 to "{}", 200 to """{"email":"a@b.co","premium":true}""")
        backend.on("POST /v1/auth/refresh", 200 to """{"accessToken":"a2","refreshToken":"r2"}""")
        assert(api.me().premium)
        assertEquals("a2" to "r2", tokens.access to tokens.refresh)
        // Recorded calls end with a space and the body; substringBeforeLast(' ') keeps only the
        // method and path.
        assertEquals(listOf("GET /v1/me", "POST /v1/auth/refresh", "GET /v1/me"), backend.calls.map { it.substringBeforeLast(' ') })
    }

    @Test fun failedRefreshClearsTokens() {
        tokens.access = "old"; tokens.refresh = "r0"
        backend.on("GET /v1/me", 401 to "{}")
        backend.on("POST /v1/auth/refresh", 401 to "{}")
        assertEquals(401, failure { api.me() }.code)
        assertFalse(tokens.loggedIn)
    }

    @Test fun logoutClearsTokensEvenWhenTheRequestFails() = runBlocking {
        tokens.access = "a"; tokens.refresh = "r"
        backend.on("POST /v1/auth/logout", 500 to "{}")
        api.logout()
        assertFalse(tokens.loggedIn)
    }
}
