/*
 * Wraps a JSON HTTP backend in suspend calls for auth, VPN sessions, ad rewards and billing. Each
 * public call goes through raw, which builds the request with buildRequest, runs it on the IO
 * dispatcher and returns the body text, which the shared json instance then decodes. Tokens live
 * in the shared TokenStore: login writes them, buildRequest reads the access token, refreshTokens
 * replaces both after a 401, and logout or a failed refresh clears them. A non-2xx response
 * becomes an ApiException carrying the server's error field or an http_<code> fallback.
 */
package world.osaimdev.vpn.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Api(private val base: String, private val tokens: TokenStore) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * ignoreUnknownKeys lets responses carry extra fields without failing the decode, and
     * encodeDefaults keeps default-valued properties in request bodies.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val JSON = "application/json".toMediaType()

    private fun buildRequest(path: String, auth: Boolean, method: String, body: String?): Request {
        // Every path starts with '/', so trimming base avoids a double slash: base "x/" plus
        // "/v1/me" gives "x/v1/me".
        val req = Request.Builder().url(base.trimEnd('/') + path)
        if (auth) tokens.access?.let { req.header("Authorization", "Bearer $it") }
        // OkHttp rejects a POST without a body, so a bodiless POST such as disconnect sends "{}",
        // while GET passes null.
        val rb = body?.toRequestBody(JSON)
            ?: if (method == "POST") "{}".toRequestBody(JSON) else null
        return req.method(method, rb).build()
    }

    // Выполняет запрос на IO-потоке; при 401 обновляет токены и повторяет запрос один раз.
    // Тело ответа читается целиком, сам ответ закрывается.
    private suspend fun raw(method: String, path: String, body: String?, auth: Boolean): String =
        withContext(Dispatchers.IO) {
            var resp = http.newCall(buildRequest(path, auth, method, body)).execute()
            // Only authenticated calls that have a refresh token are retried, and only once. A
            // second 401 falls through to the error branch as an ApiException.
            if (resp.code == 401 && auth && tokens.refresh != null) {
                resp.close()                      // закрываем 401 до ретрая
                if (!refreshTokens()) { tokens.clear(); throw ApiException(401, "unauthorized") }
                resp = http.newCall(buildRequest(path, auth, method, body)).execute()
            }
            resp.use { r ->
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) {
                    // If the error body is not an Err object, for example an HTML page, the
                    // message becomes "http_" plus the status code, such as "http_502".
                    val msg = runCatching { json.decodeFromString<Err>(text).error }.getOrElse { "http_${r.code}" }
                    throw ApiException(r.code, msg)
                }
                text
            }
        }

    /**
     * Synchronized so that concurrent 401s on this instance refresh one at a time. It runs
     * blocking on the caller's IO thread.
     */
    @Synchronized private fun refreshTokens(): Boolean {
        val r = tokens.refresh ?: return false
        val req = Request.Builder().url(base.trimEnd('/') + "/v1/auth/refresh")
            .post(json.encodeToString(Refresh(r)).toRequestBody(JSON)).build()
        // A non-2xx refresh returns false, and raw then clears the tokens. A network exception
        // propagates out of raw instead and leaves the tokens in place.
        http.newCall(req).execute().use { if (!it.isSuccessful) return false
            val t = json.decodeFromString<Tokens>(it.body!!.string())
            tokens.access = t.accessToken; tokens.refresh = t.refreshToken
        }
        return true
    }

    private suspend inline fun <reified T> get(p: String): T = json.decodeFromString(raw("GET", p, null, true))
    private suspend inline fun <reified T> post(p: String, b: String? = null, auth: Boolean = true): T =
        json.decodeFromString(raw("POST", p, b, auth))

    // ---- API ----
    suspend fun login(email: String, pw: String, register: Boolean) {
        val path = if (register) "/v1/auth/register" else "/v1/auth/login"
        // auth is false here, so no bearer header is sent and a 401 throws without a refresh. The
        // email is trimmed but the password is not.
        val t: Tokens = json.decodeFromString(raw("POST", path, json.encodeToString(Cred(email.trim(), pw)), false))
        tokens.access = t.accessToken; tokens.refresh = t.refreshToken
    }
    suspend fun logout() {
        // best-effort server-side logout; local credentials are always cleared,
        // even if the request fails.
        runCatching {
            tokens.refresh?.let { raw("POST", "/v1/auth/logout", json.encodeToString(Refresh(it)), false) }
        }
        tokens.clear()
    }
    suspend fun me(): Me = json.decodeFromString(raw("GET", "/v1/me", null, true))
    suspend fun servers(): List<Server> = json.decodeFromString(raw("GET", "/v1/vpn/servers", null, true))
    suspend fun connect(serverId: Int, pub: String) =
        json.decodeFromString<ConnectResp>(raw("POST", "/v1/vpn/connect", json.encodeToString(ConnectReq(serverId, pub)), true))
    suspend fun heartbeat(sid: String, rx: Long, tx: Long) =
        json.decodeFromString<HbResp>(raw("POST", "/v1/vpn/heartbeat", json.encodeToString(HbReq(sid, rx, tx)), true))
    /**
     * The response body is read but discarded; only a failure status matters.
     */
    suspend fun disconnect() { raw("POST", "/v1/vpn/disconnect", null, true) }
    /** Best-effort diagnostic — never throws. */
    suspend fun reportFailure(stage: String, msg: String, serverId: Int?) {
        runCatching {
            // The message is cut to 250 characters before sending.
            raw("POST", "/v1/vpn/report-failure",
                json.encodeToString(Failure(stage, msg.take(250), serverId)), true)
        }
    }
    suspend fun rewardNonce() = json.decodeFromString<Nonce>(raw("POST", "/v1/ads/reward-nonce", null, true))
    suspend fun rewardStatus(nonce: String) =
        json.decodeFromString<RewardStatus>(raw("GET", "/v1/ads/reward-status/$nonce", null, true))
    suspend fun verifyPurchase(token: String) =
        json.decodeFromString<VerifyResp>(raw("POST", "/v1/billing/verify", json.encodeToString(Token(token)), true))
}
