// Stand-in for the store's mobile API, for the tests and the start (README): the three calls that
// AndroidMobileApi makes, served by the JDK's HTTP server at the telmerex.apiBaseUrl system property.
package app.telmerex.mobile

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class MobileApiStandIn(vararg stores: Store) : AutoCloseable {
    /** [passwords]: each user's password, by e-mail. */
    class Store(val host: String, val name: String, val passwords: Map<String, String>) {
        val channelToken = UUID.randomUUID().toString()
        val orders = mutableListOf<JSONObject>()
    }

    private class Failure(val status: Int, val code: String) : Exception(code)

    private val stores = stores.associateBy { it.host }
    private val sessions = ConcurrentHashMap<String, Store>()

    /** The registered devices, by installationId. */
    val devices = ConcurrentHashMap<String, JSONObject>()

    private val root = URI(System.getProperty("telmerex.apiBaseUrl"))
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", root.port), 0).apply {
        createContext("${root.path}/mobile/auth/login") { it.answer { login(JSONObject(it.body())) } }
        createContext("${root.path}/mobile/push/devices") { exchange ->
            exchange.answer {
                val device = JSONObject(exchange.body())
                exchange.store(device.getString("host"))
                devices[device.getString("installationId")] = device
                JSONObject().put("ok", true)
            }
        }
        createContext("${root.path}/mobile/orders/notifications") { exchange ->
            exchange.answer {
                val query = exchange.requestURI.rawQuery.split('&').associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                val store = exchange.store(query.getValue("host"))
                val since = query["since"].orEmpty()
                synchronized(store) {
                    JSONObject()
                        .put("serverTime", now())
                        .put("orders", JSONArray(store.orders.filter { it.getString("createdAt") > since }))
                }
            }
        }
        start()
    }

    /** Adds an order to the store, created now. */
    fun addOrder(host: String, code: String, customerName: String?, totalCents: Long) {
        val store = stores.getValue(host)
        val id = UUID.randomUUID().toString()
        val order = JSONObject()
            .put("id", id)
            .put("code", code)
            .put("customerName", customerName)
            .put("totalCents", totalCents)
            .put("adminUrl", "https://$host/dashboard/orders/$id")
        // Timed under the lock, so that no poll's serverTime passes an order that it did not return.
        synchronized(store) { store.orders += order.put("createdAt", now()) }
    }

    override fun close() = server.stop(0)

    private fun login(request: JSONObject): JSONObject {
        val store = stores[request.getString("host")] ?: throw Failure(404, "tenant_not_found")
        if (store.passwords[request.getString("email")] != request.getString("password")) throw Failure(401, "invalid_credentials")
        val token = UUID.randomUUID().toString()
        sessions[token] = store
        return JSONObject()
            .put("host", store.host)
            .put("dashboardUrl", "https://${store.host}/dashboard")
            .put("tenant", JSONObject().put("name", store.name))
            .put("tenantSession", JSONObject().put("token", token))
            .put("vendureSession", JSONObject().put("token", UUID.randomUUID().toString()))
            .put("channelToken", store.channelToken)
    }

    /** The store that the bearer token was issued for, which must be the one asked for. */
    private fun HttpExchange.store(host: String): Store {
        val token = requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        return sessions[token]?.takeIf { it.host == host } ?: throw Failure(401, "unauthorized")
    }

    private fun HttpExchange.body() = requestBody.use { it.readBytes().decodeToString() }

    private fun HttpExchange.answer(handle: () -> JSONObject) {
        val (status, json) = try {
            200 to handle()
        } catch (failure: Failure) {
            failure.status to JSONObject().put("message", failure.code)
        }
        val bytes = json.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The store and user that the start offers (README). */
        fun demo() = MobileApiStandIn(
            Store("loja.example", "Loja Exemplo", mapOf("dona@loja.example" to "senha123")),
        )

        // One fixed width, so that the app's string comparisons of times hold.
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        private fun now() = TIME.format(Instant.now())
    }
}
