/*
 * Talks to the mobile backend over HTTP with JSON bodies. login maps the reply into an
 * AndroidDashboardSession, and registerDevice and orderNotifications then send that session's
 * tenant token as a bearer token, so a login must come first. All three go through request, which
 * uses one connection per call and throws IllegalStateException with a Portuguese message for any
 * non-2xx status.
 */
package app.telmerex.mobile

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object AndroidMobileApi {
    // The build's base, unless the JVM property telmerex.apiBaseUrl points the app elsewhere.
    private val API_ROOT = System.getProperty("telmerex.apiBaseUrl", BuildConfig.MOBILE_API_BASE_URL)
    private const val USER_AGENT = "TelmerexApp-Android/1.0"

    /**
     * The host is normalized and the email trimmed and lowercased, but the password is sent as
     * typed. A missing field in the reply makes getJSONObject or getString throw, so a partial
     * reply fails the login.
     */
    fun login(host: String, email: String, password: String): AndroidDashboardSession {
        val response = request(
            path = "/mobile/auth/login",
            method = "POST",
            body = JSONObject()
                .put("host", normalizeHost(host))
                .put("email", email.trim().lowercase())
                .put("password", password),
        )
        val tenant = response.getJSONObject("tenant")
        val tenantSession = response.getJSONObject("tenantSession")
        val vendureSession = response.getJSONObject("vendureSession")
        return AndroidDashboardSession(
            host = response.getString("host"),
            dashboardUrl = response.getString("dashboardUrl"),
            tenantName = tenant.getString("name"),
            tenantSessionToken = tenantSession.getString("token"),
            vendureSessionToken = vendureSession.getString("token"),
            channelToken = response.getString("channelToken"),
        )
    }

    /**
     * The reply body is ignored, so the only outcome is success or the exception thrown by
     * request.
     */
    fun registerDevice(context: Context, session: AndroidDashboardSession, permission: String) {
        request(
            path = "/mobile/push/devices",
            method = "POST",
            bearerToken = session.tenantSessionToken,
            body = JSONObject()
                .put("host", session.host)
                .put("platform", "android")
                .put("installationId", AndroidInstallId.value(context))
                .put("notificationPermission", permission)
                .put("appVersion", BuildConfig.VERSION_NAME),
        )
    }

    internal fun orderNotifications(session: AndroidDashboardSession, since: String?): AndroidOrderNotificationResponse {
        val query = buildString {
            append("host=")
            append(session.host.encode())
            // since is left out of the query when null or blank, so the server then receives only
            // the host.
            if (!since.isNullOrBlank()) {
                append("&since=")
                append(since.encode())
            }
        }
        val response = request(
            path = "/mobile/orders/notifications?$query",
            method = "GET",
            bearerToken = session.tenantSessionToken,
        )
        // A reply without orders gives an empty list; id, code and createdAt throw when absent,
        // while a missing name or URL becomes null through optString and takeIf, and a missing
        // total reads as 0.
        val rawOrders = response.optJSONArray("orders") ?: org.json.JSONArray()
        val orders = buildList {
            for (index in 0 until rawOrders.length()) {
                val order = rawOrders.getJSONObject(index)
                add(
                    AndroidOrderNotification(
                        id = order.getString("id"),
                        code = order.getString("code"),
                        customerName = order.optString("customerName").takeIf(String::isNotBlank),
                        totalCents = order.optLong("totalCents"),
                        createdAt = order.getString("createdAt"),
                        adminUrl = order.optString("adminUrl").takeIf(String::isNotBlank),
                    ),
                )
            }
        }
        return AndroidOrderNotificationResponse(
            serverTime = response.getString("serverTime"),
            orders = orders,
        )
    }

    private fun request(
        path: String,
        method: String,
        bearerToken: String? = null,
        body: JSONObject? = null,
    ): JSONObject {
        val connection = (URL("$API_ROOT$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 30_000
            readTimeout = 60_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Cache-Control", "no-cache")
            if (bearerToken != null) {
                setRequestProperty("Authorization", "Bearer $bearerToken")
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Writing the body opens the connection and sends the headers, so every request
                // property must be set before this line.
                outputStream.use { stream -> stream.write(body.toString().toByteArray()) }
            }
        }
        try {
            val status = connection.responseCode
            // errorStream may be null; that and an empty body both fall back to "{}", so the
            // message is missing and the generic text is used. A non-JSON body makes the
            // JSONObject constructor throw.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
            val json = JSONObject(response.ifBlank { "{}" })
            if (status !in 200..299) {
                throw IllegalStateException(androidErrorMessage(json.optString("message")))
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    private fun normalizeHost(value: String): String =
        value.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .lowercase()

    private fun String.encode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

    /**
     * Maps a server error code to user-facing text; unknown or empty codes get the generic
     * message.
     */
    private fun androidErrorMessage(code: String): String =
        when (code) {
            "tenant_not_found" -> "Não encontrei uma loja com esse domínio."
            "dashboard_access_unavailable" -> "Seu acesso ao painel ainda não está disponível."
            "invalid_credentials" -> "E-mail ou senha incorretos."
            else -> "Não foi possível continuar agora."
        }
}

/**
 * Quotes and escapes the string as a JSON literal, which the bootstrap script uses as a JavaScript
 * string.
 */
internal fun String.toJsonLiteral(): String = JSONObject.quote(this)

/**
 * URL-encodes the value so characters such as ';' or quotes cannot end the cookie or its enclosing
 * script string.
 */
internal fun String.jsCookieValue(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
