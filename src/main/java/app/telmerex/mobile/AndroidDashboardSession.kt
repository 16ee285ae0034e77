/*
 * Holds what a successful login returns and turns it into a script for the dashboard web view. The
 * getter embeds each token as a JSON-quoted literal, writing the Vendure token under three storage
 * keys and the channel token under two, and sets the tenant token as a URL-encoded cookie; any
 * error inside the script is swallowed by the empty catch.
 */
package app.telmerex.mobile

data class AndroidDashboardSession(
    val host: String,
    val dashboardUrl: String,
    val tenantName: String,
    val tenantSessionToken: String,
    val vendureSessionToken: String,
    val channelToken: String,
) {
    // Script that seeds the dashboard web view's local storage and session cookie with the tokens.
    val bootstrapJavaScript: String
        get() = """
            try {
              window.localStorage.setItem('telmerex-dashboard-tenant-session-token', ${tenantSessionToken.toJsonLiteral()});
              window.localStorage.setItem('vendure-session-token', ${vendureSessionToken.toJsonLiteral()});
              window.localStorage.setItem('vendure-auth-token', ${vendureSessionToken.toJsonLiteral()});
              window.localStorage.setItem('vendure-selected-channel-token', ${channelToken.toJsonLiteral()});
              window.localStorage.setItem('activeChannelToken', ${channelToken.toJsonLiteral()});
              window.localStorage.setItem('authToken', ${vendureSessionToken.toJsonLiteral()});
              document.cookie = 'telmerex_session=${tenantSessionToken.jsCookieValue()}; path=/; SameSite=Lax; Secure';
            } catch (error) {}
        """.trimIndent()
}
