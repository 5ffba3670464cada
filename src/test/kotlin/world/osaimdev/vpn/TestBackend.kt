/*
 * A JUnit rule that answers the app's Api from a MockWebServer. Before each test it loads default
 * answers, resets the VPN UI state and points the app's Api at the server; after the test it shuts
 * the server down. Each request is keyed as method plus path, logged with its body in calls, and
 * answered from that key's list. Tests replace a route with on before the code under test makes
 * the call.
 */
package world.osaimdev.vpn

import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import world.osaimdev.vpn.data.Api
import world.osaimdev.vpn.vpn.VpnState
import world.osaimdev.vpn.vpn.VpnUi

/** A local server for the app's Api: [on] sets the answers to a call, in turn, the last repeating. */
class TestBackend : ExternalResource() {
    private val server = MockWebServer()
    private val routes = mutableMapOf<String, MutableList<Pair<Int, String>>>()
    /**
     * Thread-safe because the dispatcher appends from MockWebServer's own threads while the test
     * thread counts entries.
     */
    val calls = CopyOnWriteArrayList<String>()
    val app get() = OsaimApp.instance

    fun on(call: String, vararg answers: Pair<Int, String>) { routes[call] = answers.toMutableList() }

    override fun before() {
        on("POST /v1/auth/login", 200 to """{"accessToken":"a1","refreshToken":"r1"}""")
        on("GET /v1/me", 200 to """{"email":"a@b.co","premium":false,"remainingSeconds":3600,"rewardsToday":1,"maxRewardsPerDay":3}""")
        on("GET /v1/vpn/servers", 200 to """[$DE,{"id":4,"name":"Japan","country_code":"JP","premium_only":true,"healthy":true,"locked":true,"available":true}]""")
        on("POST /v1/vpn/connect", 200 to """{"sessionId":"s1","interface":{"address":"10.66.0.2/32","dns":"10.66.0.1"},
            "peer":{"publicKey":"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=","endpoint":"de.vpn-service.example:51820",
            "allowedIps":"0.0.0.0/0","persistentKeepalive":25},"remainingSeconds":3600}""")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val call = "${request.method} ${request.path}"
                calls += "$call ${request.body.readUtf8()}"
                // A call with no route gets 200 and an empty JSON object, so endpoints such as
                // heartbeat or disconnect succeed unless a test sets them.
                val answers = routes[call] ?: mutableListOf(200 to "{}")
                // Answers [A, B] give A, then B on every later call, because a list of one is read
                // but never shortened.
                val (code, body) = if (answers.size > 1) answers.removeAt(0) else answers[0]
                return MockResponse().setResponseCode(code).setBody(body)
            }
        }
        server.start()
        VpnState._ui.value = VpnUi()
        app.api = Api(server.url("/").toString(), app.tokens)
    }

    override fun after() = server.shutdown()

    /** Runs the main looper until [done] holds, while the API calls run on their own threads. */
    fun waitFor(done: () -> Boolean) {
        // 500 rounds with a 10 ms sleep give at least five seconds before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    companion object {
        const val DE = """{"id":1,"name":"Germany","country_code":"DE","premium_only":false,"healthy":true,"locked":false,"available":true}"""
    }
}
