// Stand-in for the SDK's API server, which can't be reached here: it serves the three calls of
// ApiInterface (v1/token, v1/logout, v1/dispositivo) on the loopback address for one account,
// each answer computed from the request. Tests point DralelinSdk.baseUrl at server.url("/").
package stubs

import com.google.gson.Gson
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ApiServerStandIn(private val username: String, private val password: String) : Dispatcher() {

    val server = MockWebServer().also { it.dispatcher = this }

    /** The iid registered for each deviceID. */
    val devices = ConcurrentHashMap<String, String>()

    private val tokens = Collections.synchronizedSet(mutableSetOf<String>())

    override fun dispatch(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split('&').filter { it.contains('=') }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val route = "${request.method} ${request.path}"
        if (route == "POST /v1/token") {
            if (form["username"] != username || form["password"] != password) {
                return MockResponse().setResponseCode(401).setBody("invalid username or password")
            }
            val accessToken = UUID.randomUUID().toString()
            tokens.add(accessToken)
            return answer("token", mapOf("access_token" to accessToken, "refresh_token" to UUID.randomUUID().toString(),
                "token_type" to "Bearer", "expires_in" to 3600))
        }
        if (route != "POST /v1/logout" && route != "PUT /v1/dispositivo") return MockResponse().setResponseCode(404)
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        if (token !in tokens) return MockResponse().setResponseCode(401).setBody("unknown token")
        if (route == "POST /v1/logout") {
            tokens.remove(token)
            return answer("logout", mapOf("Status" to "logged out"))
        }
        devices[form["deviceID"].orEmpty()] = form["iid"].orEmpty()
        return answer("dispositivo", mapOf("Status" to "registered"))
    }

    private fun answer(action: String, data: Map<String, Any>) = MockResponse().setBody(
        Gson().toJson(mapOf("action" to action, "success" to "true", "message" to "", "data" to data)))
}
